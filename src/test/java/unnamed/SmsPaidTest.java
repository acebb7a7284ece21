package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Only here is the SMS stand-in switched to paid; the stores it writes are dropped afterwards,
 * since the in-memory record stores outlive this test class.
 */
@RunWith(EmuRunner.class)
public class SmsPaidTest {

    @Test
    public void paidFlyPurchaseSetsTheFlagThatAllowsFlyingAndTheBigMapAndOutlivesARestart() {
        Play.newGame();
        SmsSender.paid = true;
        try {
            Play.press(Play.RIGHT_SOFT);
            Play.press(Play.DOWN);
            Play.press(Play.DOWN);
            Play.press(Play.DOWN);
            Play.press(Play.FIRE);
            Play.press(Play.FIRE);
            assertEquals(1, SmsWindow.sendOk);
            assertEquals(1, MapScene.buyCounts[3]);
            assertEquals(1, MapScene.flyBought);
            Play.press(Play.RIGHT_SOFT);
            Play.press(Play.RIGHT_SOFT);
            Play.press('9');
            assertTrue(MapScene.flying);
            Play.press('7');
            assertSame(GameCanvas.bigMapScreen, Play.top());   // the big map opens too
            MapScene.flyBought = 0;
            MapScene.buyLabels[3] = 0;
            MapScene.loadBuyLabels();  // as a restart reads the store
            assertEquals(1, MapScene.flyBought);
        } finally {
            SmsSender.paid = false;
            RmsStore.deleteStore("buy");
            RmsStore.deleteStore("buyCount");
            RmsStore.deleteStore("sendCount");
        }
    }
}
