/*
 * Prints values or messages to standard output only while the static enabled flag is set.
 */
package unnamed;

// 杂项
public final class Debug {

    public static boolean enabled = false;

    public static void logByte(byte value) {
        if (enabled) {
            System.out.println(value);
        }
    }

    public static void logString(String msg) {
        if (enabled) {
            System.out.println(msg);
        }
    }
}
