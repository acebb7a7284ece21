/*
 * Boots the game, lets three frames pass and checks the cover screen's state before and after the
 * right soft key, along with the music volume.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmuRunner.class)
public class StartTest {

    @Test
    public void mainScriptAsksForMusicThenShowsTheCover() {
        Play.boot();
        Play.frames(3);
        assertSame(GameCanvas.coverScreen, Play.top());
        assertEquals(7, GameCanvas.coverScreen.currentState);
        // The right soft key moves the cover from state 7 to 100 and leaves the music volume at 0.
        Play.press(Play.RIGHT_SOFT);
        assertEquals(100, GameCanvas.coverScreen.currentState);
        assertEquals(0, GameController.musicVolume);
    }
}
