/*
 * Runs wait.x and checks the screen stack and Play.marks at fixed frame counts. Each t_mark
 * appears only after the info box, and then the screen wipe, has left the stack, so each screen
 * resumes the waiting script when it closes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * /vmtest/wait.x in src/test/resources/vmtest.pak (ScriptVmTest tells how it is built):
 *   func main / nop / a_toCue "hi" 0 / t_mark 1 / a_toEffect 1 / t_mark 2 / end
 */
@RunWith(EmuRunner.class)
public class ScreenResumeTest {

    @Test
    public void infoBoxAndScreenWipeResumeTheScriptThatWaitsOnThem() {
        Play.boot();
        Play.frames(3);
        Play.run("/vmtest/wait.x", "main");
        Play.frames(40);
        assertSame(GameCanvas.infoBox, Play.top());
        assertEquals("", Play.marks.toString());
        // After 15 more frames the box is gone, mark 1 is in, and the wipe is on top.
        Play.frames(15);
        assertFalse(GameCanvas.screenStack.contains(GameCanvas.infoBox));
        assertSame(GameCanvas.screenWipe, Play.top());
        assertEquals("1", Play.marks.toString());
        Play.frames(20);
        assertFalse(GameCanvas.screenStack.contains(GameCanvas.screenWipe));
        assertEquals("12", Play.marks.toString());
    }
}
