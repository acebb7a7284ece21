/*
 * Front-end menu screen run as a state machine on currentState: 7 asks whether to turn music on, 8
 * shows logos and resumes a pending script, 100 is the animated cover menu, 1 picks a save slot, 3
 * and 4 show info and rules text, 5 sets the volume and 6 asks whether to quit. update reads keys
 * and switches states, lateUpdate advances the logo timer and the cover animation, and paint draws
 * the cover backdrop and then the current state's content. loadResources must run before the panel
 * states are drawn. releaseResources drops everything and returns to the cover state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScene extends BaseScreen {
    /**
     * Index of the highlighted cover entry; navigation wraps it within 0..menuCount-1.
     */
    public static byte menuIndex = 0;
    /**
     * Set from the cover sprite's sequence count in loadResources or from pageNames in
     * setPageNames, whichever ran last.
     */
    public static byte menuCount = 0;
    /**
     * Selected save slot, cycled within 0..2 by handleSaveSelect.
     */
    public static byte saveSlot;
    public static String moreGamesUrl;
    public static boolean musicEnabled = true;
    public static boolean hasMoreGames = true;
    /**
     * -1 means no script is waiting; the logo state resumes any other index once and then clears
     * it.
     */
    public static int pendingScriptIndex = -1;
    public byte frameCounter;
    /**
     * Background colour channels filled behind the logos in state 8.
     */
    public static int bgRed, bgGreen, bgBlue;
    int originX = 0;
    int originY = 25;
    int centerX = 0;
    /**
     * The three sprites are null until loadResources runs and again after releaseResources.
     */
    Sprite coverMenu = null;
    Sprite menuBar = null;
    Sprite decorSprite = null;
    Image[] logoImages;
    Image coverTop;
    Image coverBottom;
    Image leftKeyImage;
    Image rightKeyImage;
    Image backImage;
    Image barTrack;
    Image digitsImage;
    Image slashImageRight;
    Image slashImageLeft;
    /**
     * Entry names drawn as text in the bottom bar when the menuBar sprite is not loaded.
     */
    public static String[] pageNames;
    public static String infoText = "";
    public static String rulesText = "";

    public MenuScene() {
        // Centres a 176-pixel-wide layout on the screen, e.g. a width of 240 gives originX
        // 32; narrower than 176 makes it negative.
        originX = (GameController.screenWidth - 176) / 2;
        // centerX is the true screen centre, used to centre text and images regardless of the
        // 176-pixel layout.
        centerX = GameController.screenWidth / 2;
        originY = 25;
        // The screen starts in the music prompt, and prevState stays -1.
        setState(7);
    }

    public void loadResources() {
        // The selection is reset here and menuCount is then recomputed from the sprite loaded
        // below.
        menuIndex = 0;
        menuCount = 0;
        saveSlot = 0;
        decorSprite = GfxUtil.createSprite("/ui/zi4.sprite", "/ui/zi4.png");
        digitsImage = GfxUtil.loadImage("/ui/num5.png");
        slashImageRight = GfxUtil.loadImage("/ui/num1.png");
        slashImageLeft = GfxUtil.loadImage("/ui/num2.png");
        coverTop = GfxUtil.loadImage("/cover/c1.png");
        coverBottom = GfxUtil.loadImage("/cover/c2.png");
        leftKeyImage = GfxUtil.loadImage("/ui/qd.png");
        rightKeyImage = GfxUtil.loadImage("/ui/qx.png");
        // Both cover menu variants share one image; hasMoreGames only picks the sequence file, and
        // so how many entries the menu has.
        if (hasMoreGames) {
            coverMenu = GfxUtil.createSprite("/cover/coverMenu_m.sprite", "/cover/coverMenu.png");
        } else {
            coverMenu = GfxUtil.createSprite("/cover/coverMenu.sprite", "/cover/coverMenu.png");
        }
        menuBar = GfxUtil.createSprite("/cover/coverMenuBar.sprite", "/cover/coverMenuBar.png");
        // every menu entry has a resting sequence followed by a transition sequence
        menuCount = (byte) (coverMenu.getSequenceCount() / 2);
        backImage = GfxUtil.loadImage("/ui/back4.png");
        // The tiling in drawCoverPanel and drawBarTrack divides by this image's width minus 22, so
        // the image must be wider than 22 pixels.
        barTrack = GfxUtil.loadImage("/ui/k1.png");
    }

    public void setLogoImages(Image[] images) {
        logoImages = images;
        // State 8 shows the logo images. It is the only state that ignores the back key in update,
        // so the logo cannot be skipped.
        setState(8);
    }

    public void update() {
        switch (currentState) {
            case 1:
                handleSaveSelect();
                break;
            // Volume steps by 25 and is clamped to 0..100, e.g. 90 + 25 = 115 becomes 100. Each
            // change is applied at once through setVolume.
            case 5:
                if (KeyInput.isPressed(32800)) {
                    GameController.musicVolume -= 25;
                    if (GameController.musicVolume < 0) {
                        GameController.musicVolume = 0;
                    }
                    GameController.setVolume(GameController.musicVolume);
                } else if (KeyInput.isPressed(65664)) {
                    GameController.musicVolume += 25;
                    if (GameController.musicVolume > 100) {
                        GameController.musicVolume = 100;
                    }
                    GameController.setVolume(GameController.musicVolume);
                }
                break;
            // Quit confirmation: only key 262144 acts here, telling the controller to stop; the
            // back key handled below leaves the prompt.
            case 6:
                if (KeyInput.isPressed(262144)) {
                    GameController.getInstance().markStopped();
                }
                break;
            // Music prompt: key 262144 sets volume 50 and starts the cover tune, key 524288 sets
            // volume 0, and either key goes on to the cover menu.
            case 7:
                if (KeyInput.isPressed(262144)) {
                    GameController.musicVolume = 50;
                    GameController.playMusic("/music/fengmian.mid", -1);
                    setState(100);
                } else if (KeyInput.isPressed(524288)) {
                    GameController.musicVolume = 0;
                    setState(100);
                }
                break;
            case 100:
                navigateCover();
                break;
        }
        // Key 524288 returns to the cover menu from every state except the logo state.
        if (currentState != 8) {
            if (KeyInput.isPressed(524288)) {
                setState(100);
            }
        }
    }

    public void lateUpdate() {
        switch (currentState) {
            case 8:
                // after 25 frames the pending script is resumed
                frameCounter = (byte) (frameCounter + 1);
                // Resetting to 0 at 25 keeps the byte counter from overflowing. Clearing
                // pendingScriptIndex means each pending script is resumed once, though the count
                // keeps cycling.
                if (frameCounter >= 25) {
                    if (pendingScriptIndex != -1) {
                        GameController.scriptEngine.resume(pendingScriptIndex);
                        pendingScriptIndex = -1;
                    }
                    frameCounter = 0;
                    break;
                }
                break;
            // In the cover state the bar and menu sprites tick each frame, which finishes the
            // transitions that navigateCover starts.
            case 100:
                updateCoverMenu();
                break;
        }
    }

    public void paint(Graphics graphics) {
        // The two cover images form the backdrop for every state, the second placed directly under
        // the first; states 6, 7 and 8 paint over it with a full-screen fill.
        if (coverTop != null) graphics.drawImage(coverTop, GameController.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        if (coverBottom != null)
            graphics.drawImage(coverBottom, GameController.screenWidth / 2, coverTop.getHeight(), Graphics.TOP | Graphics.HCENTER);
        switch (currentState) {
            case 1:
                drawSaveSlots(graphics);
                break;
            case 3:
                drawInfoPage(graphics);
                break;
            case 4:
                drawRulesPage(graphics);
                break;
            case 5:
                drawVolumePage(graphics);
                break;
            case 6:
                // Quit confirmation on black: the question sits a third of the way down, with the
                // yes label at the bottom left and the no label at the bottom right.
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
                graphics.setColor(16760320);
                graphics.drawString("确定退出游戏?", GameController.screenWidth / 2, GameController.screenHeight / 3, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.setColor(10572544);
                graphics.drawString("是", 5, GameController.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", GameController.screenWidth - 5, GameController.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 7:
                // Music prompt in the same layout, with a second line drawn just below the
                // question.
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
                graphics.setColor(16760320);
                graphics.drawString("是否开启音乐?", GameController.screenWidth / 2, GameController.screenHeight / 3, Graphics.BOTTOM | Graphics.HCENTER);
                graphics.drawString("关闭音乐可使游戏更流畅", GameController.screenWidth / 2, GameController.screenHeight / 3 + 3, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(10572544);
                graphics.drawString("是", 5, GameController.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("否", GameController.screenWidth - 5, GameController.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 8:
                // Logo state: one logo is centred, two are stacked, and any other count shows only
                // the background colour.
                graphics.setColor(bgRed, bgGreen, bgBlue);
                graphics.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
                if (logoImages != null) {
                    if (logoImages.length == 1) {
                        graphics.drawImage(logoImages[0], GameController.screenWidth / 2, GameController.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (logoImages.length == 2) {
                        // Two logo images sit 35/320 of the height above and below the middle. At
                        // height 320 the first ends at y 125 and the second starts at y 195.
                        graphics.drawImage(logoImages[0], GameController.screenWidth / 2, GameController.screenHeight / 2 - 35 * GameController.screenHeight / 320, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawImage(logoImages[1], GameController.screenWidth / 2, GameController.screenHeight / 2 + 35 * GameController.screenHeight / 320, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;
            case 100:
                // The cover state adds only the bottom bar; the cover images drawn above are its
                // backdrop.
                drawBottomBar(graphics);
                break;
        }
    }

    /**
     * Even sequences are resting poses and odd ones transitions, so a move plays the odd sequence
     * next to the current one and updateCoverMenu then lands on the following even one. With 4
     * entries and 8 sequences, pressing 65664 on entry 3 (sequence 6) wraps menuIndex to 0 and
     * plays sequence 7, which then wraps to sequence 0.
     */
    public void navigateCover() {
        // ignore input while a transition sequence is playing
        if (coverMenu != null && coverMenu.getSequence() % 2 != 0) {
            return;
        }
        if (KeyInput.isPressed(65664)) {
            menuIndex = (byte) (menuIndex + 1);
            if (menuIndex > menuCount - 1) menuIndex = 0;
            if (coverMenu != null) {
                int frame = coverMenu.getSequence() + 1;
                coverMenu.setReversed(false);
                if (frame > coverMenu.getSequenceCount() - 1) frame = 0;
                coverMenu.setSequence(frame);
            }
        } else if (KeyInput.isPressed(32800)) {
            // Going backwards plays the sequence below, reversed; from sequence 0 it wraps to the
            // last sequence, 7, then settles on 6 while menuIndex wraps to menuCount - 1.
            menuIndex = (byte) (menuIndex - 1);
            if (menuIndex < 0) menuIndex = (byte) (menuCount - 1);
            if (coverMenu != null) {
                int frame = (byte) (coverMenu.getSequence() - 1);
                coverMenu.setReversed(true);
                if (frame < 0) frame = coverMenu.getSequenceCount() - 1;
                coverMenu.setSequence(frame);
            }
        } else if (KeyInput.isPressed(131136)) {
            // The confirm key loads the cover script into a slot, starts and resumes it, then
            // calls its main function, in that order.
            int slot = GameController.scriptEngine.load("/beginx/cover.x");
            GameController.scriptEngine.start(slot);
            GameController.scriptEngine.resume(slot);
            GameController.scriptEngine.invokeByName(slot, "main");
        }
    }

    /**
     * menuBar has no null check of its own; loadResources and releaseResources set and clear it
     * together with coverMenu.
     */
    public void updateCoverMenu() {
        if (coverMenu != null) {
            menuBar.tick();
            coverMenu.tick();
            // a finished transition sequence moves on to the neighbouring resting sequence
            if (coverMenu.getSequence() % 2 != 0 && coverMenu.isAtBoundary()) {
                // A reversed transition ends on the sequence below it, wrapping from -1 to the
                // last one; a forward transition ends on the sequence above, wrapping past the
                // last to 0.
                if (coverMenu.isReversed()) {
                    int frame = (byte) (coverMenu.getSequence() - 1);
                    if (frame < 0) frame = coverMenu.getSequenceCount() - 1;
                    coverMenu.setSequence(frame);
                } else {
                    int frame = coverMenu.getSequence() + 1;
                    if (frame > coverMenu.getSequenceCount() - 1) frame = 0;
                    coverMenu.setSequence(frame);
                }
            }
        }
    }

    /**
     * Replaces the entry count with the number of names, and null leaves menuCount as it was. A
     * later loadResources recomputes menuCount from the sprite.
     */
    public static void setPageNames(String[] names) {
        pageNames = names;
        if (pageNames != null) {
            menuCount = (byte) pageNames.length;
        }
    }

    public void drawBottomBar(Graphics graphics) {
        // With the bar sprite loaded, both sprites are drawn anchored at the bottom centre;
        // coverMenu is loaded and cleared together with menuBar.
        if (menuBar != null) {
            menuBar.draw(graphics, GameController.screenWidth / 2, GameController.screenHeight);
            coverMenu.draw(graphics, GameController.screenWidth / 2, GameController.screenHeight);
        } else if (pageNames != null) {
            // Text fallback: the current entry's name in the large font with a shadow, in a second
            // colour for three named entries. menuIndex must be a valid index into pageNames. The
            // small font is set back afterwards.
            graphics.setFont(GameCanvas.largeFont);
            int textColor = 16777075;
            if (pageNames[menuIndex].equals("QQ社区") || pageNames[menuIndex].equals("积分排行") ||
                    pageNames[menuIndex].equals("QQ游戏中心")) {
                textColor = 12665144;
            }
            GfxUtil.drawShadowText(graphics, pageNames[menuIndex], GameController.screenWidth / 2, GameController.screenHeight - 6, Graphics.BOTTOM | Graphics.HCENTER, textColor, 658443);
            graphics.setFont(GameCanvas.smallFont);
        }
    }

    /**
     * Keys 8200 and 16896 cycle the three slots, e.g. moving below 0 gives slot 2. Confirming a
     * slot whose save time is empty shows an info message; any other slot is loaded and the map
     * screen is shown. Key 524288 returns to the cover.
     */
    public void handleSaveSelect() {
        if (KeyInput.isPressed(8200)) {
            // saveSlot is decremented in place first, then replaced with 2 if it went negative.
            saveSlot = --saveSlot < 0 ? (byte) 2 : saveSlot;
        } else if (KeyInput.isPressed(16896)) {
            saveSlot = ++saveSlot > 2 ? (byte) 0 : saveSlot;
        } else if (KeyInput.isPressed(131136) || KeyInput.isPressed(262144)) {
            if (MapScene.saveTimes[saveSlot].equals("")) {
                GameCanvas.showInfo(DialogType.infoType, true, "没有存档", 20);
            } else {
                GameCanvas.gameScreen.loadGame(saveSlot);
                GameCanvas.showMapScreen();
            }
        } else if (KeyInput.isPressed(524288)) {
            setState(100);
        }
    }

    /**
     * Three slot rows, 40 pixels tall and 43 apart from originY + 58 (83, 126 and 169 with originY
     * 25). The selected row gets a wider panel, 168 wide from originX + 4, against 158 from
     * originX + 9. Each slot's save time is centred with its bottom 10 pixels above the row's
     * bottom.
     */
    public void drawSaveSlots(Graphics graphics) {
        drawCoverPanel(graphics, 0);
        int[] colors = new int[]{1315860, 3487029};
        for (int slot = 0; slot < 3; slot++) {
            int color;
            if (slot == saveSlot) {
                color = 16760064;
                PlayerMenu.paintFramePanel(graphics, originX + 4, originY + 58 + slot * 43, 168, 40, colors);
            } else {
                color = 8018462;
                PlayerMenu.paintStripedFrame(graphics, originX + 9, originY + 58 + slot * 43, 158, 40, colors);
            }
            graphics.setColor(color);
            graphics.drawString(MapScene.saveTimes[slot], centerX,
                originY + 58 + slot * 43 + 40 - 10, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (leftKeyImage != null) graphics.drawImage(leftKeyImage, 0, GameController.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        if (rightKeyImage != null) graphics.drawImage(rightKeyImage, GameController.screenWidth, GameController.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the shared page frame: a striped panel, a clipped 10-pixel back-image strip at its
     * foot, a bar track tiled across the top and the page's decoration. The track uses the same
     * tiling as drawBarTrack over 160 pixels: a 40-pixel image gives step 18 and 8 segments, so 7
     * middle pieces reach left + 137, a right-anchored piece covers left + 131..149 and the right
     * cap ends at left + 160.
     */
    public void drawCoverPanel(Graphics graphics, int page) {
        int left = originX + 8;
        int top = originY + 30;
        int panelWidth = 160;
        PlayerMenu.paintStripedFrame(graphics, originX + 9, originY + 47, 158, 152,
            new int[]{1315860, 2302755});
        // The clip keeps the back image within the panel's width; the two copies meet at centerX,
        // one ending there and one starting there.
        GfxUtil.setClipAndSave(graphics, originX + 9, originY + 140 + 57, 158, 10);
        GfxUtil.drawImage(graphics, backImage, centerX, originY + 140 + 57, 1, Graphics.TOP | Graphics.RIGHT);
        GfxUtil.drawImage(graphics, backImage, centerX, originY + 140 + 57, 1, Graphics.TOP | Graphics.LEFT);
        GfxUtil.restoreClip(graphics);
        int width = barTrack.getWidth();
        int height = barTrack.getHeight();
        int step = width - 22;
        int segments = (panelWidth - 22) / step + 1;
        GfxUtil.drawImageRegion(graphics, barTrack, left, top, 0, 0, 11, height, 0, Graphics.TOP | Graphics.LEFT);
        for (int seg = 0; seg < segments - 1; seg++) {
            GfxUtil.drawImageRegion(graphics, barTrack, left + 11 + step * seg, top, 11, 0, step, height, 0, Graphics.TOP | Graphics.LEFT);
        }
        GfxUtil.drawImageRegion(graphics, barTrack, left + panelWidth - 11, top, 11, 0, step, height, 0, Graphics.TOP | Graphics.RIGHT);
        GfxUtil.drawImageRegion(graphics, barTrack, left + panelWidth, top, width - 11, 0, 11, height, 0, Graphics.TOP | Graphics.RIGHT);
        // page selects the decoration sequence; the callers pass 0 for saves, 1 for info, 2 for
        // rules and 3 for volume.
        drawDecor(graphics, originX + 38 + 38, originY + 32, page);
    }

    public void drawInfoPage(Graphics graphics) {
        drawCoverPanel(graphics, 1);
        // The text is clipped to the same 145 by 148 box it wraps in, so text that overflows it is
        // cut off.
        GfxUtil.setClipAndSave(graphics, originX + 15, originY + 50, 145, 148);
        GfxUtil.drawWrappedText(graphics, infoText, originX + 15, originY + 50, 145, 148, Graphics.TOP | Graphics.LEFT, GfxUtil.textColor);
        GfxUtil.restoreClip(graphics);
        if (rightKeyImage != null) graphics.drawImage(rightKeyImage, GameController.screenWidth, GameController.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void drawRulesPage(Graphics graphics) {
        drawCoverPanel(graphics, 2);
        GfxUtil.setClipAndSave(graphics, originX + 15, originY + 50, 145, 148);
        GfxUtil.drawWrappedText(graphics, rulesText, originX + 15, originY + 50, 145, 148, Graphics.TOP | Graphics.LEFT, GfxUtil.textColor);
        GfxUtil.restoreClip(graphics);
        if (rightKeyImage != null) graphics.drawImage(rightKeyImage, GameController.screenWidth, GameController.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void drawVolumePage(Graphics graphics) {
        drawCoverPanel(graphics, 3);
        // An inner striped frame holds the volume bar, whose track is 102 pixels wide.
        PlayerMenu.paintStripedFrame(graphics, originX + 16, originY + 57, 144, 128,
            new int[]{1315860, 3487029});
        drawVolumeBar(graphics, originX + 37, originY + 104, 102, GameController.musicVolume);
        if (rightKeyImage != null) graphics.drawImage(rightKeyImage, GameController.screenWidth, GameController.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void drawDecor(Graphics graphics, int x, int y, int sequence) {
        if (decorSprite != null) {
            decorSprite.setSequence(sequence);
            decorSprite.draw(graphics, x, y);
        }
    }

    /**
     * The fill width maps volume 0..100 onto 82 pixels with integer division, e.g. 50 gives 41 and
     * 25 gives 20, as a 4-pixel strip above an 8-pixel one. The number text is the volume followed
     * by "/", e.g. "75/", right-aligned at x + 102, and slash images sit 3 pixels outside each end
     * of the track.
     */
    public void drawVolumeBar(Graphics graphics, int x, int y, int trackWidth, int volume) {
        drawBarTrack(graphics, x, y, trackWidth);
        graphics.setColor(16761398);
        graphics.fillRect(x + 10, y + 3, volume * 82 / 100, 4);
        graphics.setColor(13208576);
        graphics.fillRect(x + 10, y + 7, volume * 82 / 100, 8);
        GfxUtil.drawNumber(graphics, digitsImage, new StringBuffer().append("").append(volume).append("/").toString(), x + 102, y + 19, 7, 7, -1, Graphics.TOP | Graphics.RIGHT);
        GfxUtil.drawNumber(graphics, slashImageLeft, "/", x - 3, y + 5, 7, 7, -1, Graphics.TOP | Graphics.RIGHT);
        GfxUtil.drawNumber(graphics, slashImageRight, "/", x + trackWidth + 3, y + 5, 7, 7, -1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Tiles barTrack across trackWidth: an 11-pixel left cap, middle pieces of image width - 22
     * from x + 11, one more middle piece right-aligned to x + trackWidth - 11 to cover any
     * remainder, and the 11-pixel right cap ending at x + trackWidth. With a 40-pixel image and
     * width 102: step 18, 5 segments, 4 pieces reaching x + 83, then x + 73..91 and the cap at x +
     * 91..102.
     */
    public void drawBarTrack(Graphics graphics, int x, int y, int trackWidth) {
        int width = barTrack.getWidth();
        int height = barTrack.getHeight();
        int step = width - 22;
        int segments = (trackWidth - 22) / step + 1;
        GfxUtil.drawImageRegion(graphics, barTrack, x, y, 0, 0, 11, height, 0, Graphics.TOP | Graphics.LEFT);
        for (int seg = 0; seg < segments - 1; seg++) {
            GfxUtil.drawImageRegion(graphics, barTrack, x + 11 + step * seg, y, 11, 0, step, height, 0, Graphics.TOP | Graphics.LEFT);
        }
        GfxUtil.drawImageRegion(graphics, barTrack, x + trackWidth - 11, y, 11, 0, step, height, 0, Graphics.TOP | Graphics.RIGHT);
        GfxUtil.drawImageRegion(graphics, barTrack, x + trackWidth, y, width - 11, 0, 11, height, 0, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Unregisters the sprites before dropping them, then returns to the cover state with the
     * selection and count reset. pageNames and the texts are kept, and loadResources must run
     * again before any panel page is drawn.
     */
    public void releaseResources() {
        Sprite.unregister(coverMenu);
        coverMenu = null;
        Sprite.unregister(menuBar);
        menuBar = null;
        Sprite.unregister(decorSprite);
        decorSprite = null;
        coverTop = null;
        coverBottom = null;
        backImage = null;
        barTrack = null;
        digitsImage = null;
        slashImageLeft = null;
        slashImageRight = null;
        leftKeyImage = null;
        rightKeyImage = null;
        logoImages = null;
        setState(100);
        menuIndex = 0;
        menuCount = 0;
        saveSlot = 0;
    }
}
