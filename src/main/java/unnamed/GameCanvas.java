/*
 * Drives the game: one thread updates and repaints a stack of screens at a fixed frame delay, and
 * turns key and touch events into the bit mask KeyInput.keyState. Screens sit in screenStack from
 * bottom to top. Each frame only the topmost enabled screen gets update, every screen gets
 * lateUpdate, and every active screen is painted from bottom to top. The loop also runs the script
 * engine before the screens, starts pending MIDI music, and draws a logo fade and a scrolling
 * credits sequence over the stack; when either ends, it resumes the script index waiting on it.
 * While paused, updates stop and only the key tested with mask 0x80000 resumes play.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends Canvas implements Runnable {

    private Thread thread;
    /**
     * Milliseconds the last pass of run took for updating and repainting; used to size the sleep
     * that follows.
     */
    private static long frameTime;
    private static long sleepTime;
    /**
     * Target length of one loop pass in milliseconds; at 80 the loop aims for about 12.5 frames
     * per second.
     */
    public static short frameDelay = 80;
    /**
     * The last element is the top screen, the only one that receives update.
     */
    public static Vector screenStack;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static final byte fontHeight = (byte) smallFont.getHeight();
    /**
     * Pixel width of the one-character sample string in the small font.
     */
    public static final byte charWidth = (byte) smallFont.stringWidth("\u5bbd");
    public static SmsWindow titleScreen;
    public static LevelSelectScreen bigMapScreen;
    public static MenuScene coverScreen;
    public static MapScene gameScreen;
    public static PlayerMenu playerMenu;
    public static DialogBox dialogBox;
    public static DialogType infoBox;
    public static Main battleScreen;
    public static ScreenWipe screenWipe;
    static GameCanvas instance;
    public static byte resumeState;
    public static boolean paused = false;
    /**
     * Sprite whose sequence follows the touch button being pressed and goes back to 0 on release.
     */
    public static Sprite pageMenu;
    public static boolean musicLooping;
    // On-screen touch buttons as {x, y, width, height}
    public static short[][] touchRegions = { { 10, 2, 40, 40 }, { 70, 2, 50, 35 }, { 130, 2, 50, 35 }, { 0, 285, 50, 35 }, { 190, 285, 50, 35 } };
    /**
     * Index into touchRegions of the last press, or -1 when the press hit no region.
     */
    public byte touchIndex;
    public static boolean enabled = true;
    public static int lastKey = 0;
    public static Vector lineBuffer = new Vector();
    /**
     * Script index to resume when the credits end; -1 when no script waits.
     */
    public static int pendingCreditsIndex = -1;
    public static Image backgroundImage;
    /**
     * Pixel buffer for the fade drawn over the credits or the logo; null when no fade is running.
     */
    public static int[] transitionPixels;
    /**
     * When true, ending the credits first runs a fade through transitionPixels instead of stopping
     * at once.
     */
    public static boolean transitionPending;
    public static boolean transitionFade;
    public static short scrollX = 0;
    /**
     * Top of the first credits line; decremented on each painted frame, so the lines scroll up one
     * pixel per frame.
     */
    public static short textY;
    public static short textBottom;
    public static boolean creditsRunning;
    public static Vector creditLines;
    public static Image tileImage;
    public static Image logoImage;
    /**
     * Script index to resume when the logo sequence ends; -1 when no script waits.
     */
    public static int pendingLogoIndex = -1;
    public static short logoY;
    /**
     * Counts down the logo sequence; 11 is the starting fade state and paintLogo resets it to 11
     * when the sequence ends.
     */
    public static byte logoTimer;

    public GameCanvas() {
        instance = this;
        // Full-screen mode is set before getWidth and getHeight are read, so the stored size
        // covers the whole display.
        setFullScreenMode(true);
        GameController.screenWidth = getWidth();
        GameController.screenHeight = getHeight();
        GfxUtil.setClipSize(GameController.screenWidth, GameController.screenHeight);
        screenStack = new Vector();
        // Creates the screens but pushes none; callers choose what to show first.
        initScreens();
    }

    public static GameCanvas getInstance() {
        return instance;
    }

    private void initScreens() {
        initArrays();
        gameScreen = new MapScene();
        playerMenu = new PlayerMenu();
        Debug.logString(new StringBuffer().append("GameManager.screenWidth: ").append(GameController.screenWidth).toString());
        // Centers the 176-pixel-wide menu; on a 240-pixel screen, x is (240 - 176) / 2 = 32.
        playerMenu.setBounds((GameController.screenWidth - 176) / 2, 50, 176, 208);
        dialogBox = new DialogBox();
        infoBox = new DialogType();
        battleScreen = new Main();
        screenWipe = new ScreenWipe();
        titleScreen = new SmsWindow();
    }

    public void initArrays() {
        Item.potionBag = new Medicine[Item.maxSlots];
        Item.materialBag = new Medicine[Item.maxSlots];
        Item.equipBag = new Equipment[Item.maxSlots];
    }

    /**
     * A screen already on the stack is moved to the top rather than added twice: with [A, B, C],
     * pushing A gives [B, C, A]. Null is ignored.
     */
    public static void pushScreen(BaseScreen screen) {
        if (screen == null) return;
        if (screenStack.contains(screen)) {
            screenStack.removeElement(screen);
        }
        screenStack.addElement(screen);
    }

    public static void popScreen() {
        // Popping an empty stack does nothing.
        int size = screenStack.size();
        if (size > 0) screenStack.removeElementAt(size - 1);
    }

    public static void removeScreen(BaseScreen screen) {
        if (screen == null) return;
        if (screenStack.contains(screen)) {
            screenStack.removeElement(screen);
        }
    }

    public static void clearScreens() {
        screenStack.removeAllElements();
    }

    /**
     * Only the first call starts the loop thread; later calls do nothing.
     */
    public void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void pause() {
        // Pausing twice is a no-op. Clearing keyState stops keys held at the moment of pausing
        // from acting later.
        if (paused) return;
        paused = true;
        KeyInput.keyState = 0;
        GameController.closeMusic(false);
    }

    /**
     * Runs when a battle ends, before the map is pushed back: a_toFight stopped map updates, and a
     * key pressed during the battle is not acted on by the map.
     */
    public static void resetState() {
        MapScene.mapUpdating = true;
        KeyInput.lastKeyState = 0;
    }

    public void resume() {
        resumeState = 0;
        paused = false;
        GameController.startMusic();
    }

    /**
     * Runs the script engine, then handles skipping the credits, then updates the screens, in that
     * order every unpaused frame.
     */
    public void updateScreens() {
        GameController.scriptEngine.run(-1);
        if (creditsRunning && KeyInput.isPressed(0x80000)) {
            // With a pending transition, the skip key starts the closing fade, and only once,
            // because the pixels are created only when absent. Without a transition, the credits
            // stop at once.
            if (transitionPending) {
                if (transitionPixels == null) {
                    transitionPixels = GfxUtil.createPixels(GameController.screenWidth / 2, GameController.screenHeight / 2, 0, true);
                    transitionFade = true;
                }
            } else {
                stopCredits();
            }
        }
        // The size is read again on each pass, so a screen pushed during this loop is visited in
        // the same frame.
        for (int i = 0; i < screenStack.size(); i++) {
            BaseScreen screen = (BaseScreen) screenStack.elementAt(i);
            if (i == screenStack.size() - 1 && screen.enabled) screen.update();
            screen.lateUpdate();
        }
    }

    public void keyPressed(int key) {
        // The absolute value is taken, so a negative code and its positive form match the same
        // keyCodes entry.
        int keyCode = Math.abs(key);
        // Bit 0 is cleared on any press and set again on any release by keyReleased.
        KeyInput.keyState &= ~1;
        // The search runs from the end and stops at index 1. Bit i stands for keyCodes[i], and if
        // a code appears twice the higher index wins; for example, a match at index 4 sets bit 16.
        for (int i = KeyInput.keyCodes.length - 1; i > 0; i--) {
            if (KeyInput.keyCodes[i] == keyCode) {
                KeyInput.keyState |= 1 << i;
                KeyInput.lastKeyState = KeyInput.keyState;
                break;
            }
        }
    }

    public void keyReleased(int key) {
        int keyCode = Math.abs(key);
        // Sets bit 0 and clears the bit of the released key, mirroring keyPressed.
        KeyInput.keyState |= 1;
        for (int i = KeyInput.keyCodes.length - 1; i > 0; i--) {
            if (KeyInput.keyCodes[i] == keyCode) {
                KeyInput.keyState &= ~(1 << i);
                break;
            }
        }
    }

    // Maps an on-screen button index to its key code
    public int getKeyForButton(int button) {
        // Indices other than 0 to 9, including -1 after a touch that hit no region, return 0.
        // Touches reach only 0 to 4, since touchRegions has five entries.
        switch (button) {
            case 0:
                return KeyInput.keyCodes[10];
            case 1:
                return KeyInput.keyCodes[1];
            case 2:
                return KeyInput.keyCodes[8];
            case 3:
                return KeyInput.keyCodes[18];
            case 4:
                return KeyInput.keyCodes[19];
            case 5:
                return KeyInput.keyCodes[13];
            case 6:
                return KeyInput.keyCodes[14];
            case 7:
                return KeyInput.keyCodes[15];
            case 8:
                return KeyInput.keyCodes[16];
            case 9:
                return KeyInput.keyCodes[17];
            default:
                return 0;
        }
    }

    public void pointerPressed(int x, int y) {
        // A 2 by 2 box at the touch point is tested against each region in order, and the first
        // overlap wins.
        for (int i = 0; i < touchRegions.length; i++) {
            if (GraphicsUtil.overlaps(x, y, 2, 2, touchRegions[i][0], touchRegions[i][1], touchRegions[i][2], touchRegions[i][3])) {
                touchIndex = (byte) i;
                // Regions 2 and up select the sprite sequence two lower, so region 3 shows
                // sequence 1; regions 0 and 1 leave the sprite unchanged.
                int animIndex = touchIndex - 2;
                if (pageMenu != null && animIndex >= 0 && animIndex < pageMenu.getSequenceCount()) {
                    pageMenu.setSequence(animIndex);
                }
                keyPressed(getKeyForButton(touchIndex));
                return;
            }
        }
        // A release after a miss then sends the key code for index -1, which is 0.
        touchIndex = -1;
    }

    public void pointerReleased(int x, int y) {
        // Releases whatever button the last press chose, wherever the pointer is lifted.
        keyReleased(getKeyForButton(touchIndex));
        if (pageMenu != null) {
            pageMenu.setSequence(0);
        }
    }

    /**
     * Clears to black, then paints active screens from bottom to top, with the logo and credits
     * drawn over them. The info box and a finished screen wipe are removed only after this paint, so
     * they show for one last frame.
     */
    protected void paint(Graphics g) {
        g.setFont(smallFont);
        g.setColor(0);
        g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
        if (!paused) {
            for (int i = 0; i < screenStack.size(); i++) {
                BaseScreen screen = (BaseScreen) screenStack.elementAt(i);
                if (screen.active) screen.paint(g);
            }
            paintLogo(g);
            paintCredits(g);
            if (infoBox != null && DialogType.isFinished()) {
                removeScreen(infoBox);
            }
            if (screenWipe != null && screenStack.contains(screenWipe)) {
                if (screenWipe.finished && screenWipe.reveals) {
                    removeScreen(screenWipe);
                }
            }
        }
        // The paused overlay covers everything.
        if (paused) {
            g.setColor(0);
            g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
            g.setColor(16777215);
            g.drawString("\u6e38\u620f\u6682\u505c", GameController.screenWidth / 2, GameController.screenHeight / 2 - 20, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("\u8fd4\u56de\u6e38\u620f", GameController.screenWidth - 2, GameController.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public static void showMessage(String text) {
        // The wrapped lines are placed in lineBuffer, with the screen width passed for both width
        // arguments.
        GraphicsUtil.wrapText(text, smallFont, GameController.screenWidth, GameController.screenWidth, lineBuffer);
    }

    public void showNotify() {
    }

    public void hideNotify() {
        // The canvas pauses whenever it is hidden. showNotify does nothing, so play continues only
        // after the resume key.
        GameController.pauseGame();
    }

    /**
     * The loop has no normal exit; it ends only through exit() once stopRequested is set.
     */
    public void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            if (!paused) {
                // frameCount advances only while unpaused, so effects timed by it freeze during a
                // pause.
                GameController.frameCount++;
                // Resets at Integer.MAX_VALUE so the frame counter never passes it and modulo
                // tests such as frameCount % 8 keep working.
                if (GameController.frameCount >= Integer.MAX_VALUE) {
                    GameController.frameCount = 0;
                }
                try {
                    // Music starts on the loop thread, and only while pending with a nonzero
                    // volume. If creating or starting the player throws, musicPending stays true,
                    // the player is closed, and the start is retried next frame.
                    if (GameController.musicPending && GameController.musicVolume != 0) {
                        GameController.player = Manager.createPlayer(GfxUtil.getResourceStream(GameController.musicPath), "audio/midi");
                        // Realize must run before prefetch.
                        if (GameController.player.getState() == Player.UNREALIZED) {
                            GameController.player.realize();
                        }
                        if (GameController.player.getState() == Player.REALIZED) {
                            GameController.player.prefetch();
                        }
                        GameController.player.setLoopCount(GameController.loopCount);
                        GameController.player.start();
                        GameController.volumeControl = (VolumeControl) GameController.player.getControl("VolumeControl");
                        GameController.volumeControl.setLevel(GameController.musicVolume);
                        GameController.musicPending = false;
                    }
                } catch (MediaException e) {
                    e.printStackTrace();
                    if (GameController.player != null) {
                        GameController.player.close();
                        GameController.player = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Screens and scripts update only when unpaused; while paused, only the resume key
                // is checked.
                updateScreens();
            } else if (KeyInput.isPressed(0x80000)) {
                GameController.resumeGame();
            }
            // Repaints on every pass, even while paused, so the paused overlay stays on screen.
            repaint();
            frameTime = System.currentTimeMillis() - startTime;
            if (frameTime < frameDelay) {
                try {
                    // Leaves a 2 ms margin: a 30 ms frame sleeps 80 - 30 - 2 = 48 ms, a 79 ms
                    // frame clamps to 0, and a frame of 80 ms or more does not sleep.
                    sleepTime = frameDelay - frameTime - 2L;
                    if (sleepTime < 0L) {
                        sleepTime = 0L;
                    }
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Checked after the sleep, so the frame in progress is still drawn before exit.
            if (GameController.stopRequested) {
                Thread.yield();
                GameController.getInstance().exit();
            }
        }
    }

    public void paintCredits(Graphics g) {
        if (!creditsRunning) return;
        // Map updates stay off for as long as the credits are painted; stopCredits turns them back
        // on.
        MapScene.mapUpdating = false;
        g.setColor(0);
        g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
        int top = 28;
        int startY = top;
        if (backgroundImage != null) {
            if (GameController.frameCount % 8 == 0) {
                // Moves the background left one pixel every eighth frame until its right edge
                // reaches the screen edge. An image 400 pixels wide on a 240-pixel screen stops at
                // -160, and an image narrower than the screen stays at 0.
                scrollX = (short) Math.max(-Math.max(0, backgroundImage.getWidth() - GameController.screenWidth), --scrollX);
            }
            g.drawImage(backgroundImage, scrollX, top, Graphics.TOP | Graphics.LEFT);
            // The text band starts 3 pixels below the background image, or at 28 when there is no
            // image.
            startY = top + backgroundImage.getHeight() + 3;
        }
        // Clips text to the band between startY and textBottom, so lines appear and disappear at
        // its edges.
        GfxUtil.setClipAndSave(g, 0, startY, GameController.screenWidth, textBottom - startY);
        if (creditLines != null) {
            for (int i = 0; i < creditLines.size(); i++) {
                // Lines are fontHeight + 4 pixels apart.
                int lineY = textY + i * (fontHeight + 4);
                g.setColor(16760320);
                g.drawString(creditLines.elementAt(i).toString(), GameController.screenWidth / 2, lineY, Graphics.TOP | Graphics.HCENTER);
                // The credits end once the top of the last line is more than 10 pixels above the
                // band's top, that is, once it has scrolled out of view.
                if (i == creditLines.size() - 1 && lineY < startY - 10) {
                    if (transitionPending) {
                        if (transitionPixels == null) {
                            transitionPixels = GfxUtil.createPixels(GameController.screenWidth / 2, GameController.screenHeight / 2, 0, true);
                            transitionFade = true;
                        }
                    } else {
                        creditsRunning = false;
                    }
                }
            }
        }
        GfxUtil.restoreClip(g);
        if (tileImage != null) {
            int tileWidth = tileImage.getWidth();
            // One extra column covers a partly visible tile at the right edge.
            int columns = GameController.screenWidth / tileWidth + 1;
            for (int col = 0; col < columns; col++) {
                g.drawImage(tileImage, tileWidth * col, startY, Graphics.TOP | Graphics.HCENTER);
                GfxUtil.drawImage(g, tileImage, tileWidth * col, GameController.screenHeight - fontHeight - 2, 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        g.setColor(10572544);
        g.drawString("\u8df3\u8fc7", GameController.screenWidth - 2, GameController.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
        if (transitionPixels != null) {
            // A fade that runs while textY equals textBottom uses transitionFade false. Only a
            // fade with the flag true stops the credits when fadePixels reports it has finished.
            if (textY == textBottom) {
                transitionFade = false;
            }
            if (!GfxUtil.fadePixels(g, transitionPixels, 0, 0, 17, transitionFade)) {
                transitionPixels = null;
                if (transitionFade) {
                    creditsRunning = false;
                }
            }
        }
        // Runs the cleanup and any script resume on the frame the credits end.
        if (!creditsRunning) {
            stopCredits();
        }
        textY--;
    }

    /**
     * Resets all credit state and re-enables map updates. Then it resumes the script waiting at
     * pendingCreditsIndex once; -1 means none is waiting.
     */
    public void stopCredits() {
        creditLines = null;
        creditsRunning = false;
        backgroundImage = null;
        transitionPixels = null;
        transitionPending = false;
        scrollX = 0;
        MapScene.mapUpdating = true;
        if (pendingCreditsIndex != -1) {
            GameController.scriptEngine.resume(pendingCreditsIndex);
            pendingCreditsIndex = -1;
        }
    }

    public void paintLogo(Graphics g) {
        // Nothing is drawn while logoImage is null; setting it starts the sequence.
        if (logoImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
            g.drawImage(logoImage, GameController.screenWidth / 2, logoY, Graphics.TOP | Graphics.HCENTER);
            boolean running = true;
            // At 11, the logo fades with the false flag until fadePixels reports it done. New
            // pixels are then made for the closing fade, and the timer drops to 10.
            if (logoTimer == 11) {
                if (!GfxUtil.fadePixels(g, transitionPixels, 0, 0, 6, false)) {
                    transitionPixels = GfxUtil.createPixels(GameController.screenWidth / 2, GameController.screenHeight / 2, 0, true);
                    logoTimer--;
                }
            } else if (--logoTimer <= 0) {
                logoTimer = 0;
                logoY -= 3;
                running = GfxUtil.fadePixels(g, transitionPixels, 0, 0, 6, true);
            }
            // When the closing fade ends, the logo state is reset for the next run and the waiting
            // script resumes once.
            if (!running) {
                logoImage = null;
                transitionPixels = null;
                logoY = 0;
                logoTimer = 11;
                if (pendingLogoIndex != -1) {
                    GameController.scriptEngine.resume(pendingLogoIndex);
                    pendingLogoIndex = -1;
                }
            }
        }
    }

    public static void showBigMap() {
        if (bigMapScreen == null) bigMapScreen = new LevelSelectScreen();
        // The screen is created once, but its assets are loaded again each time it is shown.
        bigMapScreen.loadAssets();
        pushScreen(bigMapScreen);
    }

    public static void showTitleScreen(int chapter, int part) {
        // Empties the whole screen stack before showing the cover screen.
        clearScreens();
        if (coverScreen == null) coverScreen = new MenuScene();
        GameController.musicPath = "/music/fengmian.mid";
        GameController.playMusic(GameController.musicPath, -1);
        coverScreen.loadResources();
        coverScreen.setState(part);
        pushScreen(coverScreen);
    }

    public static void showSplashScreen() {
        if (titleScreen == null) titleScreen = new SmsWindow();
        titleScreen.reset();
        pushScreen(titleScreen);
    }

    public static void showPlayerMenu() {
        // Enemy updates and the HUD are switched off before the menu covers the map.
        MapScene.saveEnemyFlag();
        EnemyPlayer.enabled = false;
        MapScene.hudVisible = false;
        pushScreen(playerMenu);
    }

    public static void showMapScreen() {
        if (gameScreen == null) gameScreen = new MapScene();
        pushScreen(gameScreen);
    }

    public static void openShop(int type, int minLevel, int maxLevel) {
        // Images are loaded and the menu and title are set to state 9 with the selection at 0
        // before shop items for the level range are loaded and the menu is pushed.
        GameCanvas.playerMenu.loadImages();
        GameCanvas.playerMenu.setState(9);
        PlayerMenu.titleSprite.setSequence(9);
        PlayerMenu.menuIndex = 0;
        Item.loadShop(type, minLevel, maxLevel);
        showPlayerMenu();
    }

    public static void showInfo(int index, boolean skippable, String text, int frames) {
        infoBox.skippable = skippable;
        infoBox.show(text, frames);
        pushScreen(infoBox);
    }

    public static void showDialog(String text) {
        // Options come as one comma-separated string. Each option box is the widest option plus 16
        // pixels wide and at least 20 pixels high.
        String[] options = GfxUtil.splitString(text, ',');
        dialogBox.setOptionSize(GfxUtil.maxStringWidth(options) + 16, Math.max(20, fontHeight + 2));
        // Centers the option column as a block; three options 20 pixels high on a 320-pixel screen
        // start at y = (320 - 60) / 2 = 130.
        dialogBox.setOptionPosition((GameController.screenWidth - dialogBox.optionWidth) / 2, (GameController.screenHeight - dialogBox.optionHeight * options.length) / 2);
        dialogBox.setOptions(options);
        DialogBox.waitFrames = 8;
        DialogBox.state = 2;
        pushScreen(dialogBox);
    }

    public static void showSpeech(String message, RouteWalker speaker, int expression) {
        // The box holds three text lines plus 16 pixels of padding, at full width along the bottom
        // edge; with lineHeight 16 on a 320-pixel screen it is 64 high at y = 256.
        int titleHeight = DialogBox.lineHeight * 3;
        int paddedHeight = titleHeight + 16;
        int topY = GameController.screenHeight - paddedHeight;
        dialogBox.setBounds(0, topY, GameController.screenWidth, paddedHeight, 3);
        dialogBox.setText(message);
        dialogBox.setSpeakerNpc(speaker);
        DialogBox.waitFrames = 8;
        DialogBox.state = 1;
        pushScreen(dialogBox);
    }
}
