package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The NPC's shop (b_toBuy 0 1 1: the level-1 potions). */
@RunWith(EmuRunner.class)
public class ShopTest {

    @Test
    public void shopSellsAtTheListedPrice() {
        ItemTest.village();
        int money = Item.money;
        ItemTest.talk(0);
        Play.press(Play.FIRE);         // buy
        Play.frames(2);
        Play.press(Play.RIGHT);        // Ether, 30
        Play.press(Play.FIRE);
        Play.press(Play.RIGHT);        // two of them
        Play.press(Play.FIRE);
        assertEquals(money - 60, Item.money);
        assertEquals(2, Item.getItemCount(0, 2));
        ItemTest.close();
    }
}
