/*
 * Builds one text snapshot of the game with state() just after saving and compares it with a
 * snapshot taken after continuing. The snapshot holds money, soul, three labels, opened chests,
 * player position, tasks, each role's stats, skills, realm and weapon, and the potion bag. A value
 * the save does not carry back shows up as a string mismatch.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A save to a slot from the player menu, then a new game, then "continue" on the cover: the
 * saved game comes back.
 */
@RunWith(EmuRunner.class)
public class SaveLoadTest {

    /**
     * labels is read by reflection, with setAccessible lifting Java's access check. Only its first
     * three entries go into the text.
     */
    static String state() throws Exception {
        Field f = MapScene.class.getDeclaredField("labels");
        f.setAccessible(true);
        short[] labels = (short[]) f.get(null);
        StringBuffer b = new StringBuffer();
        // The labels follow a string, so they are joined as text with no separator: values 1, 0
        // and 2 read as "102".
        b.append(Item.money + " gold " + Item.points + " soul, labels " + labels[0] + labels[1] + labels[2]);
        b.append(", chests " + MapScene.countOpenedBoxes() + ", at " + MapScene.player.positionX + "," + MapScene.player.positionY);
        for (int i = 0; i < Notice.notices.size(); i++) {
            Notice task = (Notice) Notice.notices.elementAt(i);
            b.append("\ntask " + task.title + ": " + task.getText());
        }
        for (int i = 0; i < PlayerMenu.party.length; i++) {
            BattleRole r = PlayerMenu.party[i];
            b.append("\nrole " + r.getId() + " lv" + r.level + " hp " + r.hp + "/" + r.maxHp + " mp " + r.mp + "/" + r.maxMp
                    + " atk " + r.attack + " def " + r.defense + " crit " + r.critRate);
            for (int k = 0; k < r.skills.length; k++) b.append(" skill " + r.skills[k].getId());
            if (r.realms[0] != null) b.append(" realm " + r.realms[0].name);
            Equipment e = r.getEquipment(0);
            if (e != null) b.append(" wears " + e.name + " lv" + e.level + " atk " + e.attackAtLevel + " crit " + e.critAtLevel);
        }
        for (int i = 0; i < Item.potionBag.length; i++) {
            if (Item.potionBag[i] != null) b.append("\nbag " + Item.potionBag[i].name + " x" + Item.potionBag[i].getCount());
        }
        return b.toString();
    }

    /**
     * Expects the menu to be closed on the map. Opening on tab 0 and pressing left lands on the
     * exit page.
     */
    static void toCover() {
        ItemTest.openTab(0);
        Play.press(Play.LEFT);         // exit page
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);         // back to the cover
        Play.press(Play.FIRE);
        Play.press(Play.LEFT_SOFT);    // confirm
        Play.frames(20);
    }

    @Test
    public void slotGivesBackPartyMoneySoulBagsTasksLabelsAndChests() throws Exception {
        Play.newGame();
        ItemTest.hold(Play.DOWN, 10);  // the chest: 100 gold and a potion
        Play.frames(80);
        ItemTest.hold(Play.UP, 8);
        ItemTest.talk(3);              // gifts
        ItemTest.talk(2);              // a task
        // The mage's hp is changed so that the load has to restore a value other than the one a
        // new game gives.
        PlayerMenu.party[1].hp = 50;
        ItemTest.openTab(1);           // wear the sword and upgrade it
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.frames(10);
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT_SOFT);
        Play.frames(20);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.frames(50);
        // Each RIGHT_SOFT returns to the tab bar so RIGHT can move tabs. Three steps from
        // equipment (1) reach the realm tab (4), and three more reach the save page (7).
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);        // realm: learn the first
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.frames(50);
        Play.press(Play.RIGHT_SOFT);
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);
        Play.press(Play.RIGHT);        // save page, slot 1
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        // Taken right after saving, so it records exactly what went into slot 1.
        String saved = state();
        // Confirms the session reached the state the test depends on (realm learned, sword at
        // level 2) before anything is compared.
        assertTrue(saved, saved.indexOf("realm Earth I wears Sword lv2 atk 10 crit 3") > 0);
        ItemTest.close();

        toCover();
        Play.press(Play.FIRE);         // new game
        Play.frames(60);
        // A new game must differ from the snapshot, or the final equality would show nothing.
        assertFalse(saved.equals(state()));
        toCover();
        Play.press(Play.RIGHT);        // continue
        Play.frames(20);
        Play.press(Play.FIRE);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        Play.frames(60);
        // After continue, the map screen must be on top, not the cover or the menu.
        assertSame(GameCanvas.gameScreen, Play.top());
        assertEquals(saved, state());
    }
}
