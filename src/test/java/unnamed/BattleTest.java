package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Roaming-wolf fights on the village map (/npc/foe.x: a_toFight, can run), each from a wolf
 * walking into the hero. Every test plays the hero's next turn with the wolves kept idle.
 */
@RunWith(EmuRunner.class)
public class BattleTest {

    /** The hero's turn in a fight, starting one from the map when none runs. */
    static Main heroTurn() {
        if (PlayerMenu.party == null) {
            Play.newGame();
        }
        Main battle = GameCanvas.battleScreen;
        for (int i = 0; i < 200 && Play.top() != GameCanvas.gameScreen && battle.currentState != 100; i++) {
            Play.frames(1);             // a fight ending, or the wolves' turns
        }
        if (Play.top() == GameCanvas.gameScreen) {
            EnemyPlayer foe = (EnemyPlayer) GameCanvas.gameScreen.enemies.elementAt(0);
            if (foe.respawnTimer > 0) {
                foe = (EnemyPlayer) GameCanvas.gameScreen.enemies.elementAt(1);
            }
            int x = MapScene.player.positionX, y = MapScene.player.positionY;
            foe.setPosition(x, y);      // its last step onto the hero: the touch starts the fight
            foe.setTarget(x, y);
            foe.moveToTarget();
            for (int i = 0; i < 100 && !(Play.top() == battle && battle.loadStage == 1); i++) {
                Play.frames(1);
            }
            for (int i = 0; i < Main.activeRoles.size(); i++) {
                ((BattleRole) Main.activeRoles.elementAt(i)).power = 0;   // idle
            }
        }
        for (int i = 0; i < 200 && battle.currentState != 100; i++) {
            Play.frames(1);
        }
        assertEquals(100, battle.currentState);
        return battle;
    }

    static void command(Main battle, int index) {
        while (battle.actionIndex != index) {
            Play.press(Play.RIGHT);
            Play.frames(4);
        }
        Play.press(Play.FIRE);
    }

    /** Picks run on the hero's turn (30% get away); true when the map comes back. */
    static boolean runAway() {
        Main battle = heroTurn();
        command(battle, 3);
        for (int i = 0; i < 100 && Play.top() != GameCanvas.gameScreen && battle.currentState != 100; i++) {
            Play.frames(1);
        }
        return Play.top() == GameCanvas.gameScreen;
    }

    @Test
    public void attackLowersTheWolfsHp() {
        Main battle = heroTurn();
        BattleRole hero = PlayerMenu.party[0];
        BattleRole wolf = (BattleRole) Main.activeRoles.elementAt(0);
        int hp = wolf.hp;
        wolf.dodgeRate = 0;
        hero.critRate = -1;                // no critical hit
        command(battle, 0);             // attack
        Play.press(Play.FIRE);          // the first wolf
        Play.frames(30);
        assertEquals(hp - (20 - 3), wolf.hp);     // attack - defence
        assertEquals(100, heroTurn().currentState);
    }

    @Test
    public void slashCostsMpAndHitsAtItsPowerPercent() {
        Main battle = heroTurn();
        BattleRole hero = PlayerMenu.party[0];
        BattleRole wolf = (BattleRole) Main.activeRoles.elementAt(0);
        int hp = wolf.hp, mp = hero.mp;
        command(battle, 4);             // skill
        Play.press(Play.FIRE);          // Slash: 5 MP, 150% attack
        Play.press(Play.FIRE);          // the first wolf
        Play.frames(30);
        assertEquals(mp - 5, hero.mp);
        assertEquals(hp - (20 * 150 / 100 - 3), wolf.hp);
        assertEquals(100, heroTurn().currentState);
    }

    @Test
    public void theBattleShopsQuickPotionHealsAndKeepsTheTurn() {
        Main battle = heroTurn();
        BattleRole hero = PlayerMenu.party[0];
        Item.money = 100;
        hero.hp = 10;
        command(battle, 2);             // shop: the level-30 potions
        Play.press(Play.FIRE);          // Quick Potion, 60
        Play.press(Play.FIRE);          // buy one
        assertEquals(40, Item.money);
        assertEquals(1, Item.getItemCount(0, 7));
        Play.frames(30);
        Play.press(Play.RIGHT_SOFT);
        command(battle, 1);             // items
        Play.press(Play.FIRE);          // the Quick Potion
        Play.press(Play.FIRE);          // on the hero
        Play.frames(10);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(-1, Item.getItemCount(0, 7));  // none left
        assertEquals(100, battle.currentState);     // use bit 0x20: still the hero's turn
        assertSame(hero, battle.getCurrentActor());
    }

    @Test
    public void aFailedEscapeGivesTheTurnBack() {
        for (int tries = 0; tries < 20; tries++) {
            runAway();
            if (Play.top() == GameCanvas.battleScreen) {
                assertEquals(100, GameCanvas.battleScreen.currentState);
                return;
            }
        }
        fail("never failed to escape");
    }

    @Test
    public void anEscapeAfterAWinShowsNoRewardsAndTheScriptSeesNoWin() {
        Main battle = heroTurn();
        BattleRole hero = PlayerMenu.party[0];
        int attack = hero.attack;
        hero.attack = 500;              // one blow a wolf
        for (int i = 0; i < Main.activeRoles.size(); i++) {
            BattleRole wolf = (BattleRole) Main.activeRoles.elementAt(i);
            wolf.exp = 0;               // no level-ups or drops, for the other tests
            wolf.medicineDrop = 0;
            wolf.dodgeRate = 0;
        }
        while (battle.currentState == 100) {
            command(battle, 0);
            Play.press(Play.FIRE);
            for (int i = 0; i < 200 && battle.currentState != 100 && battle.currentState != 14; i++) {
                Play.frames(1);
            }
        }
        assertEquals(14, battle.currentState);
        for (int i = 0; i < 10 && Play.top() == battle; i++) {
            Play.press(Play.FIRE);      // the reward pages
        }
        hero.attack = attack;
        hero.defDebuff = 5;             // a defence debuff that outlasts the next fight
        hero.statusTimers[4] = 100;
        boolean away = false;
        for (int tries = 0; tries < 50 && !away; tries++) {
            away = runAway();
            assertTrue(battle.currentState != 14);
        }
        assertSame(GameCanvas.gameScreen, Play.top());
        assertFalse(Main.victory);      // what a_isWin answers
        assertEquals(hero.defense, hero.getTotalDefense());       // the fight's end cleared it
    }
}
