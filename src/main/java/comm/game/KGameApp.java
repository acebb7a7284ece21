/*
 * MIDlet that hands the platform lifecycle to the shared GameController. Construction gets and
 * initialises it, startApp starts its loop and shows its game manager, and pauseApp pauses the
 * game.
 */
package comm.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameController;

public class KGameApp extends MIDlet {
    public static GameController gameCore;
    public static Display display;
    public static MIDlet midlet;
    public static KGameApp instance;

    public KGameApp() {
        midlet = this;
        instance = this;
        gameCore = GameController.getInstance();
        gameCore.initGame();
        // The Display is looked up only after initGame returns, so the static display field is
        // still unset while initGame runs.
        display = Display.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    protected void pauseApp() {
        gameCore.pauseGame();
    }

    protected void startApp() {
        GameController.startGameLoop();
        display.setCurrent(gameCore.getGameManager());
    }
}
