package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key table and key state. Bit i of keyState, of lastKeyState and of every mask stands for
 * keyCodes[i]; GameCanvas.keyPressed/keyReleased keep the bits.
 */
public class KeyInput {

    public static int[] keyCodes;
    // Level bits of the keys that are down; bit 0 is set while no key is down.
    public static int keyState = 1;
    // Press latch: set to keyState by every keyPressed, cleared bit by bit by isPressed.
    public static int lastKeyState;
    public static int pressedKey;
    public static int injected;

    /**
     * Absolute codes, because keyPressed compares Math.abs(key) and no canvas exists yet: the
     * number keys, '*' and '#', then up, down, left, right, fire, left soft and right soft as
     * MicroEmulator's default device sends them (-1..-7).
     */
    public static void init() {
        keyCodes = new int[] { 0, Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
                Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8,
                Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND, 1, 2, 3, 4, 5, 6, 7 };
    }

    /**
     * True once per press: the latched bits of mask are stored in pressedKey and cleared.
     */
    public static boolean isPressed(int mask) {
        if ((lastKeyState & mask) == 0) return false;
        pressedKey = lastKeyState & mask;
        lastKeyState &= ~mask;
        return true;
    }

    public static boolean isHeld(int mask) {
        return (keyState & mask) != 0;
    }
}
