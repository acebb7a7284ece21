package unnamed;

import javax.microedition.lcdui.Image;

import comm.game.KGameApp;

/**
 * Plays the game as MicroEmulator would: starts the MIDlet (its constructor runs initGame and
 * main.x), then runs the canvas's frames by hand (update, then paint) and presses its keys.
 */
class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas canvas;
    static final Image screen = Image.createImage(240, 320);

    static void boot() {
        if (canvas == null) {
            new KGameApp();
            canvas = GameCanvas.getInstance();
        }
    }

    /** Declines music, then picks "new game" on the cover and lets the first map come up. */
    static void newGame() {
        boot();
        frames(3);
        press(RIGHT_SOFT);
        frames(30);
        press(FIRE);
        frames(60);
    }

    /** The arguments scripts pass to the test host function t_mark, in order. */
    static final StringBuffer marks = new StringBuffer();

    /** Starts a script's function on a slot of its own, as initGame starts main.x. */
    static void run(String path, String function) {
        ScriptVm vm = GameController.scriptEngine;
        vm.addHandler(-1, "t_mark", new HandlerCallback() {
            public void onAction(ScriptVm engine, int thread, String name) {
                marks.append(engine.popInt(thread));
            }
        });
        int t = vm.load(path);
        vm.start(t);
        vm.resume(t);
        vm.invokeByName(t, function);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.updateScreens();
            canvas.paint(screen.getGraphics());
        }
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
        canvas.keyReleased(keyCode);
        frames(1);
    }

    static BaseScreen top() {
        return (BaseScreen) GameCanvas.screenStack.lastElement();
    }
}
