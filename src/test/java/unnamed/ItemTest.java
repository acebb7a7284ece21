package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Items as the player meets them in the village (m1.x): the NPC's gifts (3 potions, a tonic, a
 * sword, 500 gold, 200 soul, the mage 300) and the player menu's item and equipment pages. The
 * tests share one game and look at changes, not totals.
 */
@RunWith(EmuRunner.class)
public class ItemTest {

    static void hold(int key, int frames) {
        Play.canvas.keyPressed(key);
        Play.frames(frames);
        Play.canvas.keyReleased(key);
        Play.frames(1);
    }

    /** Walks right into the NPC and picks option: 0 shop, 2 task, 3 gifts. */
    static void talk(int option) {
        hold(Play.RIGHT, 12);
        for (int i = 0; i < 20 && DialogBox.state != 2; i++) {
            Play.press(Play.FIRE);
        }
        Play.frames(10);
        for (int i = 0; i < option; i++) {
            Play.press(Play.DOWN);
        }
        Play.press(Play.FIRE);
        Play.frames(60);
    }

    /** Opens the player menu on a tab (0 team .. 8 exit), still on the tab bar. */
    static void openTab(int tab) {
        Play.press(Play.LEFT_SOFT);
        for (int i = 0; i < tab; i++) {
            Play.press(Play.RIGHT);
        }
    }

    static void close() {
        while (GameCanvas.screenStack.contains(GameCanvas.playerMenu)) {
            Play.frames(50);
            Play.press(Play.RIGHT_SOFT);
        }
    }

    static void village() {
        if (PlayerMenu.party == null) {
            Play.newGame();
            talk(3);
        }
    }

    @Test
    public void potionHealsAHurtMemberAndIsRefusedOnAHealthyOne() {
        village();
        BattleRole hero = PlayerMenu.party[0], mage = PlayerMenu.party[1];
        mage.hp = 10;
        Medicine potion = Item.potionBag[0];
        int count = potion.getCount();
        openTab(2);
        Play.press(Play.FIRE);         // bags
        Play.press(Play.FIRE);         // grid: the potion
        Play.press(Play.FIRE);         // options: use
        Play.press(Play.FIRE);         // target: the hero
        Play.press(Play.FIRE);         // at full HP: refused
        assertEquals(count, potion.getCount());
        assertEquals(hero.maxHp, hero.hp);
        Play.frames(50);
        Play.press(Play.DOWN);         // the mage
        Play.press(Play.FIRE);
        assertEquals(110, mage.hp);
        assertEquals(count - 1, potion.getCount());
        close();
    }

    @Test
    public void upgradeSpendsSoulRaisesTheWearerAndIsRefusedWhenSoulIsShort() {
        village();
        BattleRole hero = PlayerMenu.party[0];
        openTab(1);
        Play.press(Play.FIRE);         // slots: weapon
        Play.press(Play.FIRE);         // options: equip
        Play.press(Play.FIRE);         // the bag's weapons
        Play.frames(10);
        Play.press(Play.FIRE);         // wear the sword
        Play.press(Play.RIGHT_SOFT);
        Play.frames(20);
        Equipment sword = hero.getEquipment(0);
        int attack = hero.attack, soul = Item.points;
        Play.press(Play.FIRE);         // options: upgrade
        Play.press(Play.FIRE);         // the upgrade page
        Play.press(Play.FIRE);
        assertEquals(2, sword.level);
        assertEquals(soul - 70, Item.points);
        assertEquals(attack + 2, hero.attack);
        Play.frames(50);
        Item.points = 10;
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(2, sword.level);
        assertEquals(10, Item.points);
        assertEquals(attack + 2, hero.attack);
        close();
    }

    @Test
    public void takingAnItemOffTakesBackItsRageAndLeavesASkillTheWearerKnew() {
        village();
        BattleRole hero = PlayerMenu.party[0];
        Equipment amulet = (Equipment) Item.createItem(1, 6);
        amulet.furyBonus = 30;
        amulet.skillId = (short) hero.skills[0].getId();    // one of the hero's own
        int rage = hero.maxRage, skills = hero.skills.length;
        hero.equip(amulet);
        assertEquals(rage + 30, hero.maxRage);
        assertEquals(skills, hero.skills.length);
        hero.unequip(amulet.category);
        assertEquals(rage, hero.maxRage);
        assertEquals(skills, hero.skills.length);
    }
}
