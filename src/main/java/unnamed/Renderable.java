/*
 * Lets drawables report their screen position, bottom edge and layer, and draw themselves at given
 * screen coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Renderable {

    public abstract int screenX();

    public abstract int screenY();

    public abstract int bottom();

    public abstract int getLayer();

    public abstract void setLayer(int z);

    public abstract void draw(Graphics g, int screenX, int screenY);

}
