package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The NPC's shop (b_toBuy 0 1 1: the level-1 potions), and an equipment shop as b_toBuy opens one. */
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

    @Test
    public void anEquipmentShopChargesForTheCopiesThatFitAndTheyKeepTheItemsStats() {
        ItemTest.village();
        for (int i = 0; i < Item.equipBag.length; i++) {
            if (Item.equipBag[i] == null) {
                Item.equipBag[i] = (Equipment) Item.createItem(1, 2);
            }
        }
        Item.equipBag[Item.equipBag.length - 1] = null;   // room for one
        Item.money = 1000;
        PlayerMenu.bagCategory = 1;    // as b_toBuy 1 1 1 opens it: the level-1 equipment
        GameCanvas.openShop(1, 1, 1);
        Play.press(Play.RIGHT);        // the sell tab and back: the cursor on the first item
        Play.press(Play.LEFT);
        Play.press(Play.FIRE);         // buy
        Play.frames(2);
        Play.press(Play.FIRE);         // Sword, 100
        Play.press(Play.RIGHT);        // two of them
        Play.press(Play.FIRE);
        assertEquals(900, Item.money);
        for (int i = 0; i < Item.equipBag.length; i++) {
            if (Item.equipBag[i].id == 1) {
                assertEquals(10, Item.equipBag[i].baseSoulValue);    // zhuangbei row 1, column 23
            }
        }
        ItemTest.close();
    }
}
