package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The battle's purchase offers (SmsWindow.start 9 and 8) with the SMS stand-in as shipped: unpaid.
 */
@RunWith(EmuRunner.class)
public class SmsBattleTest {

    static void fight(Main battle, int state) {
        Play.run("/npc/foe.x", "touch");
        for (int i = 0; i < 300 && battle.currentState != state; i++) {
            Play.frames(1);
        }
    }

    @Test
    public void partyWipeOfferLeadsOnToDefeatAndTheOneHitKillOfferGrantsNoUses() {
        Play.newGame();
        SmsWindow win = GameCanvas.titleScreen;
        Main battle = GameCanvas.battleScreen;
        fight(battle, 0);
        int touch = Main.savedSlot;    // foe.x, which started the fight
        for (int i = 0; i < PlayerMenu.party.length; i++) {
            PlayerMenu.party[i].addHp(-PlayerMenu.party[i].hp);
        }
        Play.frames(5);
        assertSame(win, Play.top());
        assertEquals(15, battle.currentState);
        assertEquals(9, SmsWindow.selectIndex);
        assertEquals(1, win.currentState);
        Play.press(Play.FIRE);         // buy9: unpaid, no revive
        assertEquals(3, win.currentState);
        assertEquals(0, PlayerMenu.party[0].hp);
        Play.press(Play.FIRE);         // closing goes on to the defeat (state 9, settled to 10)
        assertFalse(GameCanvas.screenStack.contains(win));
        assertEquals(10, battle.currentState);
        assertFalse(Main.victory);
        Play.frames(100);
        assertSame(GameCanvas.gameScreen, Play.top());
        assertTrue(GameController.scriptEngine.scripts[touch].stopped);   // the lost fight stopped it

        fight(battle, 100);            // the party's turn
        Play.press(Play.UP);           // one-hit kill, with no uses left
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);         // yes to the offer
        assertSame(win, Play.top());
        assertEquals(8, SmsWindow.selectIndex);
        Play.press(Play.FIRE);         // buy8: unpaid
        Play.press(Play.FIRE);
        assertSame(battle, Play.top());
        assertEquals(100, battle.currentState);
        assertEquals(0, MapScene.buyLabels[8]);
    }
}
