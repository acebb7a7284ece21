/*
 * Sends each arrow, fire and soft key code through the canvas and checks KeyInput. isPressed
 * answers true only on its first query after a press, isHeld stays true until the release, and a
 * digit key sets the same mask as its arrow.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmuRunner.class)
public class KeyInputTest {

    @Test
    public void pressIsSeenOnceHeldUntilReleaseAndDigitSharesTheArrowsMask() {
        Play.boot();
        // Each row holds an arrow key code, its digit character and the mask both must set. The
        // soft keys have no digit, so their code appears twice.
        int[][] pairs = { { Play.UP, '2', 0x2008 }, { Play.DOWN, '8', 0x4200 }, { Play.LEFT, '4', 0x8020 },
                { Play.RIGHT, '6', 0x10080 }, { Play.FIRE, '5', 0x20040 }, { Play.LEFT_SOFT, Play.LEFT_SOFT, 0x40000 },
                { Play.RIGHT_SOFT, Play.RIGHT_SOFT, 0x80000 } };
        for (int i = 0; i < pairs.length; i++) {
            // With k at 0 the arrow code is sent, and with k at 1 the digit, both checked against
            // the row's third column.
            for (int k = 0; k < 2; k++) {
                Play.canvas.keyPressed(pairs[i][k]);
                assertTrue(KeyInput.isPressed(pairs[i][2]));
                assertFalse(KeyInput.isPressed(pairs[i][2]));
                assertTrue(KeyInput.isHeld(pairs[i][2]));
                Play.canvas.keyReleased(pairs[i][k]);
                assertFalse(KeyInput.isHeld(pairs[i][2]));
            }
        }
    }
}
