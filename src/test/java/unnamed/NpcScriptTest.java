package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The village map's NPC (id 10, standing at column 7, row 4) and its roaming wolves, with the
 * script host calls that act on NPCs and labels (/vmtest/host.x, see ScriptVmTest).
 */
@RunWith(EmuRunner.class)
public class NpcScriptTest {

    @Test
    public void callsOnAnAbsentNpcOrLabelLetTheScriptGoOnAndAnEvenRouteEnds() {
        Play.newGame();
        RouteWalker npc = GameCanvas.gameScreen.findNpcById(10);
        int x = npc.positionX;
        Play.run("/vmtest/host.x", "main");
        Play.frames(40);
        assertEquals("1", Play.marks.toString());      // the script waited for the walk, then went on
        assertEquals(x - 16, npc.positionX);            // "L1": one tile left
        assertTrue(MapScene.controlEnabled);
    }

    @Test
    public void aWolfDoesNotPlanAStepThroughAWallOnItsLeft() {
        if (PlayerMenu.party == null) {
            Play.newGame();
        }
        EnemyPlayer wolf = (EnemyPlayer) GameCanvas.gameScreen.enemies.elementAt(0);
        // the wall covers columns 16..18 of rows 6..8; column 15 and 19 are grass
        wolf.setPosition(19 * 16 + 8, 7 * 16 + 8);
        wolf.setHome(17 * 16 + 8, 7 * 16 + 8);
        assertFalse(wolf.canMoveTo(15 * 16 + 8, 7 * 16 + 8));
        wolf.setPosition(19 * 16 + 8, 10 * 16 + 8);   // the same step on open grass
        wolf.setHome(17 * 16 + 8, 10 * 16 + 8);
        assertTrue(wolf.canMoveTo(15 * 16 + 8, 10 * 16 + 8));
    }
}
