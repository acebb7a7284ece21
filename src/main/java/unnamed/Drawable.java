/*
 * Contract for objects that render themselves onto a given Graphics context.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
	void draw(Graphics g);
}
