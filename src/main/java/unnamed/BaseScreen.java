/*
 * Base for screens driven by a frame loop. Subclasses draw in paint and run logic in update and
 * lateUpdate, while this class keeps visibility and activity flags and a small state machine whose
 * setState records the state it replaces.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    /**
     * Both states start at -1 before any setState call.
     */
    protected short prevState = -1;
    protected short currentState = -1;
    protected short loadStage = 0;
    protected boolean visible = true;
    public boolean enabled = true;
    public boolean active = true;

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setState(int state) {
        prevState = currentState;
        currentState = (short) state;
    }

    public abstract void paint(Graphics graphics);

    public abstract void update();

    public abstract void lateUpdate();
}
