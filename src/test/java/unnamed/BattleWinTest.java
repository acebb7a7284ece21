package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The NPC's story fight (a_toSceneFight: the chief, 1002) won by the level-1 hero alone. */
@RunWith(EmuRunner.class)
public class BattleWinTest {

    @Test
    public void victoryPaysExpMoneySoulAndDropsAndTheScriptSeesTheWin() {
        Play.newGame();
        ItemTest.talk(1);               // story fight
        Main battle = GameCanvas.battleScreen;
        for (int i = 0; i < 200 && battle.currentState != 100; i++) {
            Play.frames(1);
        }
        BattleRole hero = PlayerMenu.party[0];
        BattleRole chief = (BattleRole) Main.activeRoles.elementAt(0);
        chief.dodgeRate = 0;
        hero.attack = 500;              // one blow
        int money = Item.money, soul = Item.points;
        Play.press(Play.FIRE);          // attack
        Play.press(Play.FIRE);          // the chief
        for (int i = 0; i < 200 && battle.currentState != 14; i++) {
            Play.frames(1);
        }
        assertEquals(14, battle.currentState);
        // level 1 against level 3: 120% of the chief's 40 exp, 80 gold and 30 soul
        assertEquals(money + 96, Item.money);
        assertEquals(soul + 36, Item.points);
        assertEquals(3, hero.level);    // 48 exp: 13 to level 2, 22 to level 3
        assertEquals(13, hero.exp);
        assertEquals(1, Item.getItemCount(0, 2));   // drop code 10002: a sure Ether
        assertEquals(1, Item.getItemCount(1, 2));   // and the helmet
        for (int i = 0; i < 3; i++) {
            Play.press(Play.FIRE);      // rewards, items, level-ups
        }
        Play.frames(20);
        assertSame(GameCanvas.dialogBox, Play.top());   // a_isWin: "You beat the wolf king!"
    }
}
