/*
 * Pushes two probe screens onto a cleared stack. Pushing a screen that is already stacked moves it
 * to the top without adding a second copy. One frame calls update only on the top screen and
 * lateUpdate on the one below it, and pop and remove then empty the stack.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmuRunner.class)
public class ScreenStackTest {

    /**
     * Counts calls instead of drawing, so each frame's dispatch can be read from the counters.
     */
    static class Probe extends BaseScreen {
        int updates, lateUpdates;
        public void update() { updates++; }
        public void lateUpdate() { lateUpdates++; }
        public void paint(Graphics g) { }
    }

    @Test
    public void eachScreenIsStackedOnceAndOnlyTheTopOneIsUpdated() {
        Play.boot();
        Play.frames(3);
        GameCanvas.clearScreens();
        Probe a = new Probe(), b = new Probe();
        GameCanvas.pushScreen(a);
        GameCanvas.pushScreen(b);
        GameCanvas.pushScreen(a);
        assertEquals(2, GameCanvas.screenStack.size());
        assertSame(a, Play.top());
        Play.frames(1);
        assertEquals(1, a.updates);
        assertEquals(0, b.updates);
        assertEquals(1, b.lateUpdates);
        GameCanvas.popScreen();
        assertSame(b, Play.top());
        GameCanvas.removeScreen(b);
        assertTrue(GameCanvas.screenStack.isEmpty());
    }
}
