package unnamed;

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
     * Absolute codes, because keyPressed compares Math.abs(key) and no canvas exists yet: 1-10 are
     * KEY_NUM0..9, 11 '*', 12 '#', then up, down, left, right, fire, left soft and right soft as
     * MicroEmulator's default device sends them (-1..-7).
     */
    public static void init() {
        keyCodes = new int[] { 0, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 1, 2, 3, 4, 5, 6, 7 };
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
