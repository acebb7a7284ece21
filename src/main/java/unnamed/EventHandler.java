/*
 * Callback that receives an event's kind, sequence, position, name and layer mode.
 */
package unnamed;

public interface EventHandler {
   void handle(byte kind, byte sequence, short x, short y, String name, int layerMode);
}
