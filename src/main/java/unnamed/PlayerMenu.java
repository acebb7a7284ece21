/*
 * Runs a tabbed party menu on top of the map. Each frame, update reads KeyInput and moves two
 * counters: currentState picks the page and stage records how deep the player is inside it. paint
 * then draws that page, the option pop-up and the two corner buttons. At stage 0 the tab keys
 * cycle through tabOrder; confirms raise stage, the 524288 mask lowers it, and each page handler
 * gives its own meaning to the stage values. The pages share the static party, Item's bags and
 * counters, and one set of cursors and animation fields, so entering or leaving a page resets the
 * ones it uses. setBounds and loadImages must run before painting; state 10 removes the screen and
 * resetState drops the assets.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * currentState and setState are inherited from BaseScreen. States 0 to 9 pick a page in both
 * update and paint. State 10 makes the end of update tear the screen down. State 6 is only painted
 * and has no update handler.
 */
public class PlayerMenu extends BaseScreen
{
    /**
     * Sub-tab index inside a page: 0 to 2 on the item and save pages, 0 to 1 on the task and shop
     * pages. It is set to -1 when a page is left for the tab bar, and it is static, so every page
     * reads the same value.
     */
    public static byte menuIndex = 0;
    /**
     * Maps a tab position to a state. The table is the identity, so tab n opens state n. Its
     * length of 9 is also the wrap point for the tab keys, which is why state 9 (the shop) can
     * never be reached by cycling tabs.
     */
    private static final byte[] tabOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Save slot cursor, kept between 0 and 2 by the save page; it also indexes MapScene.saveTimes.
     */
    public static byte saveSlot; // 存档槽位
    /**
     * Chooses where the shop update reads the selected item from: 0 uses bag 3 or the bagCategory
     * bag depending on menuIndex, and 1 reads Item.shopItems.
     */
    public static byte sortMode;
    /**
     * Bag index the shop sells from and adds bought copies to; the shop grid also shows this bag
     * on the sell tab.
     */
    public static byte bagCategory;
    /**
     * Position in tabOrder. It doubles as the sequence index for titleSprite and titleLineSprite.
     */
    private static byte tab;
    /**
     * Panel rectangle written by setBounds; centerX is the horizontal middle that the frame images
     * are mirrored around.
     */
    short posX, posY, width, height, centerX;
    private byte memberIndex; // 当前队员
    /**
     * Menu depth. 0 is the tab bar, and higher values are deeper steps inside the current page.
     * Confirm handlers increment it and back handlers decrement it, so every page must bring it
     * back down through the same values it climbed.
     */
    private byte stage;
    /**
     * Static so that the static helpers (paintCharSlot, findRole) can reach it. loadImages sizes
     * nameImages and bigHeadImages from its length, so it must not change length while the menu is
     * loaded.
     */
    public static BattleRole[] party; // 队员
    /**
     * Draw flags for the two corner button images in paint; the team page clears showLeft at stage
     * 1 and sets it again when backing out.
     */
    boolean showLeft = true;
    boolean showRight = true;
    /**
     * Count for selling items for soul and for shop trades. It stays at least 1 and goes back to 1
     * after each completed trade or reset.
     */
    public short quantity = 1; // 物品数量
    /**
     * Soul the current sell would give, written by computeSoulGain and added to Item's points when
     * the sell is confirmed.
     */
    public int soulGain; // 预计获得魂气
    /**
     * Target cursor over party, used by item and skill targeting. For skills it also selects a row
     * of targetGroups, so there it must stay below 3.
     */
    public byte partyIndex = 0;
    public byte realmCursor; // 境界光标
    /**
     * Sprites are static and created by loadImages; resetState unregisters each one and nulls the
     * field, so any paint after a reset and before the next load would find null sprites.
     */
    public static Sprite titleSprite = null; // 标题
    public static Sprite titleLineSprite = null;
    public static Sprite arrowSprite = null; // 箭头
    public static Sprite fontSprite = null;
    public static Sprite labelSprite = null;
    public static Sprite viewerSprite = null;
    public static Sprite iconSprite = null; // 物品图标
    public static Sprite baguaSprite = null;
    public static Sprite bgSprite = null;
    /**
     * Nine realm sprites, one per realm slot; paintRealmCard draws slot i with realmSprites[i],
     * using the realm's level minus one as the sequence.
     */
    public static Sprite[] realmSprites = null;
    /**
     * Instance images are null until loadImages runs and are set back to null by resetState. Only
     * a few paint paths (lineImage, the corner buttons) check for null before drawing.
     */
    Image moneyImage = null; // 铜钱
    Image soulImage = null; // 灵魂
    Image coinImage = null;
    Image borderImage = null;
    Image borderClip = null;
    Image backImage = null;
    Image backImage2 = null;
    Image lineImage = null;
    Image backImage5 = null;
    Image tabImage = null;
    /**
     * These image arrays are static because the static paintCharSlot draws heads, names and level
     * digits from them.
     */
    public static Image barBackImage = null;
    public static Image[] bigHeadImages = null; // 大头
    public static Image[] nameImages = null; // 名字
    /**
     * Three bar fills, indexed in paintCharBars order: hp, mp, then experience.
     */
    public static Image[] barImages = null; // 条
    /**
     * Six digit strips chosen by role in the paint code. Index 0 is level digits, 1 and 2 mark
     * raised and lowered values in the equipment preview, 3 is the money footer, 4 is small
     * counts, and 5 is plain stat values.
     */
    public static Image[] numberImages = null; // 数字
    Image leftButtonImage = null;
    Image rightButtonImage = null;
    Image panelEdgeImage = null;
    Image cursorImage = null;
    Image iconKImage = null;
    Image jiaoImage = null;
    /**
     * Non-zero while a member-switch slide is running. update returns early during it, and each
     * paint moves it toward plus or minus width and snaps it to 0, so the slide only ends if the
     * page keeps being painted.
     */
    short slideOffset; // 移动偏移
    /**
     * Number of member pages; memberIndex wraps within 0 to memberCount - 1.
     */
    public static byte memberCount;
    /**
     * Equipment slot cursor from 0 to 5. It is static because the static filterEquipForSlot reads
     * it to pick candidate items.
     */
    static byte equipSlot; // 装备槽光标
    /**
     * The equip-list open animation runs through four phases in slideState (0 to 3). slideAmount
     * folds the slot column, expandAmount widens the header and expandHeight grows the list box.
     * While expanding is true each value roughly triples per paint; while it is false each shrinks
     * by twice slideSpeed.
     */
    int slideAmount;
    int expandAmount; // 展开量
    int expandHeight; // 展开高度
    int slideState;
    /**
     * Closing speed; paintEquipCard adds 3 on every call and zeroes it whenever a closing phase
     * ends, so each collapse phase starts slowly and accelerates.
     */
    int slideSpeed;
    boolean expanding = true; // 展开模式
    /**
     * Screen offsets of the 30 bag cells relative to posX and posY, built in loadImages and shared
     * by the item and shop grids.
     */
    private static short[][] slotPositions; // 格子坐标
    private short gridCursor; // 格子光标
    /**
     * Scroll state of the bag grid: scrollRow is the first visible row, and visibleRows of
     * rowCount rows fit in the 79 px clip at 26 px per row.
     */
    private byte scrollRow = 0; // 滚动行
    private byte currentRow; // 当前行
    private byte visibleRows = 3;
    private byte rowCount = 6;
    /**
     * Item under the grid cursor, refreshed every frame on the item and shop pages; null means an
     * empty cell.
     */
    private Item selectedItem = null;
    /**
     * Party indices that paintTargetList highlights and that item use and skill healing act on.
     */
    static byte[] selectedTargets = {0}; // 目标
    /**
     * Three rows of party indices built by setTargetGroups; refreshTargets copies row partyIndex
     * into selectedTargets.
     */
    byte[][] targetGroups;
    /**
     * Eight realm button positions: entries 0 to 3 form the left column and 4 to 7 the right
     * column, the split that paintRealmPage uses.
     */
    private static short[][] realmButtons;
    /**
     * Preview SkillLevel for an unlearned realm slot, used only for the study text in
     * paintRealmPage; it is cleared when the pop-up is cancelled or the stage 2 action finishes.
     */
    SkillLevel pendingStudy;
    /**
     * Option pop-up state. menuItems holds option ids, which are also labelSprite frame numbers;
     * subIndex is the cursor inside it; menuX, menuY and menuWidth place the box.
     */
    public boolean menuOpen; // 子菜单开启
    public byte subIndex = 0; // 子菜单光标
    public byte[] menuItems;
    private int menuX;
    private int menuY;
    private int menuWidth;
    /**
     * Text list state for skills, equipment candidates, tasks and exit choices. listCount is the
     * length of the list painted most recently, and listActive gates both cursor movement and the
     * highlight.
     */
    private byte listCursor = 0; // 列表光标
    private byte listCount; // 列表项数
    private boolean listActive;

    /**
     * party must be assigned first, because the name and head arrays are sized from party.length
     * and each entry is loaded from a file name built with that member's getId().
     */
    public void loadImages()
    {
        int playerCount = party.length;
        // The title sprite is kept if it already exists; every other asset is loaded again here.
        // resetState releases them all.
        if (titleSprite == null)
        {
            titleSprite = GfxUtil.createSprite("/ui/title.sprite", "/ui/title.png");
        }
        titleLineSprite = GfxUtil.createSprite("/ui/title2.sprite", "/ui/title2.png");
        arrowSprite = GfxUtil.createSprite("/ui/jiantou.sprite", "/ui/jiantou.png"); // 箭头
        fontSprite = GfxUtil.createSprite("/ui/font.sprite", "/ui/font.png");
        labelSprite = GfxUtil.createSprite("/ui/zi.sprite", "/ui/zi.png");
        viewerSprite = GfxUtil.createSprite("/ui/viewer.sprite", "/ui/viewer.png");
        iconSprite = GfxUtil.createSprite("/ui/icon.sprite", "/ui/icon.png");
        baguaSprite = GfxUtil.createSprite("/ui/baguadi.sprite", "/ui/bagua.png");
        bgSprite = GfxUtil.createSprite("/ui/bgse.sprite", "/ui/bagua.png");
        // All nine realm sprites share bagua.png and differ only in their sprite file, numbered
        // bag0 to bag8 by index.
        realmSprites = new Sprite[9];
        for (int i = 0; i < realmSprites.length; ++i)
        {
            realmSprites[i] = GfxUtil.createSprite("/ui/bag" + i + ".sprite", "/ui/bagua.png");
        }
        borderImage = GfxUtil.loadImage("/ui/border1.png");
        // Tile for paintFrameBox, a quarter of the panel width and 34 px tall; for example, a
        // width of 176 gives 44 px tiles.
        borderClip = GfxUtil.createAlphaImage((width / 4), 34, 0, 149);
        lineImage = GfxUtil.loadImage("/ui/back4.png");
        backImage = GfxUtil.loadImage("/ui/back2.png");
        backImage2 = GfxUtil.loadImage("/ui/back3.png");
        backImage5 = GfxUtil.loadImage("/ui/back5.png");
        barBackImage = GfxUtil.loadImage("/ui/barBack.png");
        tabImage = GfxUtil.loadImage("/ui/tjbk.png");
        barImages = new Image[3];
        nameImages = new Image[playerCount];
        bigHeadImages = new Image[playerCount];
        for (int i = 0; i < barImages.length; i++)
        {
            barImages[i] = GfxUtil.loadImage("/ui/bar" + i + ".png");
        }
        for (int i = 0; i < nameImages.length; i++) // 队员名字和头像
        {
            nameImages[i] = GfxUtil.loadImage("/ui/name" + party[i].getId() + ".png");
            bigHeadImages[i] = GfxUtil.loadImage("/ui/bigHead" + party[i].getId() + ".png");
        }
        coinImage = GfxUtil.loadImage("/ui/k0.png");
        moneyImage = GfxUtil.loadImage("/ui/money.png");// 铜钱图像
        soulImage = GfxUtil.loadImage("/ui/soul.png");
        numberImages = new Image[6];
        for (int i = 0; i < numberImages.length; i++)
        {
            numberImages[i] = GfxUtil.loadImage("/ui/num" + i + ".png");
        }
        leftButtonImage = GfxUtil.loadImage("/ui/qd.png");
        rightButtonImage = GfxUtil.loadImage("/ui/qx.png");
        panelEdgeImage = GfxUtil.loadImage("/ui/k1.png");
        cursorImage = GfxUtil.loadImage("/ui/k2.png");
        iconKImage = GfxUtil.loadImage("/ui/icon_k.png");
        jiaoImage = GfxUtil.loadImage("/ui/jiao.png");

        // Five columns with a 26 px pitch: cell i sits at column i % 5 and row i / 5, so cell 7
        // lands at (70, 82) before posX and posY are added.
        slotPositions = new short[30][2]; // 共30个格子
        for (int i = 0; i < slotPositions.length; i++)
        {
            slotPositions[i][0] = (short) (18 + (i % 5) * 26); // 5列
            slotPositions[i][1] = (short) (56 + (i / 5) * 26);
        }
        // Left buttons sit 15 px left of the panel and right buttons at posX + 147. Rows are 21 px
        // apart starting 42 px below posY, so button 6 is at (posX + 147, posY + 84).
        realmButtons = new short[][]{
                {(short) (posX - 15), (short) (posY + 42)},
                {(short) (posX - 15), (short) (posY + 42 + 21)},
                {(short) (posX - 15), (short) (posY + 42 + 42)},
                {(short) (posX - 15), (short) (posY + 42 + 63)},
                {(short) (posX + 147), (short) (posY + 42)},
                {(short) (posX + 147), (short) (posY + 42 + 21)},
                {(short) (posX + 147), (short) (posY + 42 + 42)},
                {(short) (posX + 147), (short) (posY + 42 + 63)}
        };

    }

    // 重置
    public void resetState()
    {
        // State -1 matches no case in update or paint, so nothing of this page runs until setState
        // is called again.
        setState(-1);
        tab = 0;
        memberIndex = 0;
        stage = 0;
        selectedItem = null;
        quantity = 1;
        menuIndex = 0;
        saveSlot = 0;
        // Clearing listActive makes moveListCursor ignore keys until a page activates its list
        // again.
        setListActive(false);
        listCursor = 0;
        realmCursor = 0;
        slideAmount = 0;
        expandAmount = 0; //展开量
        expandHeight = 0; // 展开高度
        slideState = 0;
        slideSpeed = 0;
        expanding = true;
        // Everything below drops the images and sprites created by loadImages; loadImages must run
        // again before this menu can paint.
        borderImage = null;
        borderClip = null;
        backImage = null;
        backImage2 = null;
        lineImage = null;
        backImage5 = null;
        nameImages = null;
        bigHeadImages = null; // 头像
        barImages = null;
        barBackImage = null;
        coinImage = null;
        moneyImage = null; // 铜钱图像
        soulImage = null;
        numberImages = null;
        leftButtonImage = null;
        rightButtonImage = null;
        panelEdgeImage = null;
        cursorImage = null;
        iconKImage = null;
        jiaoImage = null;
        tabImage = null;
        Sprite.unregister(titleSprite);
        titleSprite = null;
        Sprite.unregister(titleLineSprite);
        titleLineSprite = null;
        Sprite.unregister(arrowSprite);
        arrowSprite = null;
        Sprite.unregister(fontSprite);
        fontSprite = null;
        Sprite.unregister(labelSprite);
        labelSprite = null;
        Sprite.unregister(viewerSprite);
        viewerSprite = null;
        Sprite.unregister(iconSprite);
        iconSprite = null;
        Sprite.unregister(baguaSprite);
        baguaSprite = null;
        Sprite.unregister(bgSprite);
        bgSprite = null;
        // realmSprites must be non-null here, so loadImages has to run between two resets.
        for (int i = 0; i < realmSprites.length; i++)
        {
            Sprite.unregister(realmSprites[i]);
        }
        realmSprites = null;
        slotPositions = null;
    }

    public void resetQuantity()
    {
        quantity = 1;
    }

    /**
     * Jumps straight into tab 5 with the page focused, as a confirm on the tab bar would.
     * openRealmTab does the same for tab 4 but leaves stage as it is.
     */
    public void openTaskTab()
    {
        menuIndex = 0;
        tab = 5;
        titleSprite.setSequence(tab);
        titleLineSprite.setSequence(tab);
        // titleLineSprite and arrowSprite go to their last sequence, as the confirm path in update
        // does for an opened page; update puts them back to tab and 0 once stage returns to 0.
        titleLineSprite.setSequence(titleLineSprite.getSequenceCount() - 1);
        arrowSprite.setSequence(arrowSprite.getSequenceCount() - 1);
        setState(tabOrder[tab]);
        // Goes from 0 to 1 only if stage was 0, putting the task page straight into its sub-tab
        // step.
        stage++;

    }

    public void openRealmTab()
    {
        menuIndex = 0;
        tab = 4;
        titleSprite.setSequence(tab);
        titleLineSprite.setSequence(tab);
        titleLineSprite.setSequence(titleLineSprite.getSequenceCount() - 1);
        arrowSprite.setSequence(arrowSprite.getSequenceCount() - 1);
        // Unlike the confirm path in update, this does not check MapScene.bournActive before
        // opening the realm page.
        setState(tabOrder[tab]);
    }

    /**
     * Order inside one frame: teaching filter, slide guard, pop-up cursor, tab bar at stage 0, the
     * page handler for currentState, the shared back-step, tab-bar resync, and finally teardown
     * when state is 10. Page handlers therefore see stage before the shared back-step changes it.
     */
    public void update()
    {
        if (MapScene.teachFlag)
        {
            // 教学模式下只接受指定按键
            boolean wrongKey = false;
            // Checks each bit i of the key table. When nothing is pressed, wrongKey stays false
            // and the frame runs normally.
            for (int i = 0; i < KeyInput.keyCodes.length; i++)
            {
                if (KeyInput.isPressed(1 << i))
                {
                    // Only a press equal to MapScene.teachKeyMask passes. It resumes the waiting
                    // script once and sets the id to -1, so later presses of the same key do not
                    // resume it again.
                    if (KeyInput.pressedKey == MapScene.teachKeyMask)
                    {
                        KeyInput.lastKeyState = MapScene.teachKeyMask;
                        if (MapScene.teachKeyScriptId != -1)
                        {
                            GameController.scriptEngine.resume(MapScene.teachKeyScriptId);
                            MapScene.teachKeyScriptId = -1;
                        }
                        break;
                    }
                    wrongKey = true;
                }
            }
            // Any other press shows the teaching hint, when one is set, and drops the whole frame.
            if (wrongKey)
            {
                if (MapScene.teachKeyName != null && !MapScene.teachKeyName.equals(""))
                {
                    GameCanvas.showInfo(DialogType.infoType, true, MapScene.teachKeyName, 20);
                }
                return;
            }
        }

        // 移动状态
        if (slideOffset != 0)
        {
            // Input waits until paint has finished moving slideOffset back to 0.
            return;
        }

        // The pop-up cursor moves before the page handler runs, so a handler reading
        // selectedOption in the same frame already sees the moved cursor.
        if (menuOpen)
        {
            updateMenuCursor();
        }

        // State 9 is excluded because the shop page handles its own stage 0 keys.
        if (stage == 0 && currentState != 9)
        {
            if (KeyInput.isPressed(65664))
            {
                // Tab wraps forward: from tab 8, ++tab gives 9, which is not below 9, so it
                // returns to 0. The title sprites follow the tab.
                tab = ++tab >= tabOrder.length ? (byte) 0 : tab;
                titleSprite.setSequence(tab);
                titleLineSprite.setSequence(tab);
                setState(tabOrder[tab]);
            }
            else if (KeyInput.isPressed(32800))
            {
                tab = (byte) (--tab < 0 ? tabOrder.length - 1 : tab);
                titleSprite.setSequence(tab);
                titleLineSprite.setSequence(tab);
                setState(tabOrder[tab]);
            }
            else if (KeyInput.isPressed(393280))
            {
                // The realm page cannot be entered until MapScene.bournActive is set; the message
                // is shown and the frame ends.
                if (currentState == 4 && !MapScene.bournActive)
                {
                    GameCanvas.showInfo(DialogType.infoType, true, "境界暂未开启", 30);
                    return;
                }
                titleLineSprite.setSequence(titleLineSprite.getSequenceCount() - 1);
                arrowSprite.setSequence(arrowSprite.getSequenceCount() - 1);
                // The item, task and save pages begin at sub-tab 0, because backing out left
                // menuIndex at -1.
                if (currentState == 2 || currentState == 5 || currentState == 7)
                {
                    menuIndex = 0;
                }
                // The skill and exit pages start with their list live, so moveListCursor works on
                // the first frame inside them.
                if (currentState == 8 || currentState == 3)
                {
                    setListActive(true);
                    listCursor = 0;
                }
                stage++;
            }
            else if (KeyInput.isPressed(524288))
            {
                // Sets state 10, which the end of this same update call turns into closing the
                // menu.
                setState(10);
            }
        }

        // States 6 and 10 have no case here; state 6 is display only.
        switch (currentState)
        {
            case 0:
                updateTeamPage();
                break;
            case 1:
                updateEquipPage();
                break;
            case 2:
                updateItemPage();
                break;
            case 3:
                updateSkillPage();
                break;
            case 4:
                updateRealmPage();
                break;
            case 5:
                updateTaskPage();
                break;
            case 7:
                updateSaveLoadPage();
                break;
            case 8:
                updateExitPage();
                break;
            case 9:
                updateShopPage();
                break;
            default:
                break;
        }

        // Shared back-step for every page, run after the page handler. Leaving stage 1 resets the
        // page cursors so the next page starts clean.
        if (KeyInput.isPressed(524288))
        {
            if (stage == 1)
            {
                // menuIndex becomes -1, which matches no sub-tab until a page's entry path sets it
                // back to 0.
                menuIndex = -1;
                equipSlot = 0;
                setListActive(false);
                listCursor = 0;
                realmCursor = 0;
                memberIndex = 0;
            }
            else if (stage == 2 && currentState != 8)
            {
                setListActive(false);
                listCursor = 0;
            }
            if (menuOpen)
            {
                // Closing with null keeps menuItems and subIndex, so selectedOption still answers
                // after the pop-up is gone.
                openSubMenu(0, 0, 0, null);
            }
            quantity = 1;
            stage--;
        }
        // Back on the tab bar, the arrow and title line sprites return from the last sequence set
        // on entering a page to the tab-based ones.
        if (stage == 0 && arrowSprite != null)
        {
            arrowSprite.setSequence(0);
            titleLineSprite.setSequence(tab);
        }
        // The teardown order: show the HUD, remove this screen, resume map updates, restore the
        // enemy flag, then drop every asset through resetState last.
        if (currentState == 10)
        {
            MapScene.hudVisible = true;
            GameCanvas.removeScreen(this);
            MapScene.mapUpdating = true;
            MapScene.restoreEnemyFlag();
            resetState();
        }
    }

    public void lateUpdate()
    {
        if (!isVisible())
        {
            return;
        }
    }

    /**
     * Page art is painted first, then the option pop-up over it, then the corner buttons, so the
     * buttons always stay on top.
     */
    public void paint(Graphics g)
    {
        switch (currentState)
        {
            case 0:
                paintPanel(g);
                paintTeamPage(g);
                break;
            case 1:
                paintPanel(g);
                paintEquipPage(g);
                break;
            case 2:
                paintTwoPane(g);
                paintItemPage(g);
                break;
            case 3:
                paintPanel(g);
                paintSkillPage(g);
                break;
            case 4:
                paintRealmPage(g);
                break;
            case 5:
                paintTwoPane(g);
                paintTaskPage(g);
                break;
            case 6:
                paintTextPage(g);
                break;
            case 7:
                paintSavePage(g);
                break;
            case 8:
                paintExitPage(g);
                break;
            case 9:
                paintShopPage(g);
                break;
            default:
                break;
        }
        paintOptionBox(g);
        if (showLeft && leftButtonImage != null)
        {
            g.drawImage(leftButtonImage, posX, posY + height - 12, Graphics.TOP | Graphics.LEFT);
        }
        if (showRight && rightButtonImage != null)
        {
            g.drawImage(rightButtonImage, posX + width, posY + height - 11, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * The team page only switches members and steps back; its stats are drawn from memberIndex in
     * paintTeamPage.
     */
    private void updateTeamPage() // 队伍
    {
        if (stage == 1)
        {
            showLeft = false;
        }
        if (KeyInput.isPressed(65664))
        {
            // Starts a slide of one fifth of the width (a width of 176 gives -35). memberIndex
            // changes at once, and paint drives the rest of the slide.
            slideOffset -= width / 5;
            memberIndex = ++memberIndex > memberCount - 1 ? 0 : memberIndex;
        }
        else if (KeyInput.isPressed(32800))
        {
            slideOffset += width / 5;
            memberIndex = (byte) (--memberIndex < 0 ? memberCount - 1 : memberIndex);
        }
        else if (KeyInput.isPressed(524288) && stage == 1)
        {
            stage--;
            showLeft = true;
        }
    }

    /**
     * Draws the member slot and then three labelled bars 31 px apart. Each bar has a background, a
     * fill clipped to its share and right-aligned text ending at x + 173; for example, row 1 (mp)
     * sits 78 px below row 0's y.
     */
    private void paintCharBars(Graphics g, int x, int y, int idx) // 人物血条显示
    {
        paintCharSlot(g, x, y, idx);
        // fontSprite frames 4, 5 and 6 label the hp, mp and experience rows in turn.
        byte frame = 4;
        String[] values = {
                party[idx].hp + "/" + party[idx].maxHp, // 生命
                party[idx].mp + "/" + party[idx].maxMp,
                "" + (party[idx].expForNextLevel() - party[idx].exp),
        };
        // Each bar is the image width scaled by current/max, so an 80px bar at 30/120 hp draws
        // 20px. maxHp, maxMp and expForNextLevel() must not be 0 or this divides by zero.
        int[] lengths = { // 每个血条的宽度 * 所占比例
                barImages[0].getWidth() * party[idx].hp / party[idx].maxHp,
                barImages[1].getWidth() * party[idx].mp / party[idx].maxMp,
                barImages[2].getWidth() * party[idx].exp / party[idx].expForNextLevel()
        };
        for (int i = 0; i < 3; i++)
        {
            fontSprite.setSequence(frame);
            fontSprite.draw(g, x + 95, y + 45 + i * 31);
            g.drawImage(barBackImage, (x + 94), (y + 46 + i * 31), Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawImageRegion(g, barImages[i],
                    x + 95, y + 47 + i * 31,
                    0, 0,
                    lengths[i], barImages[i].getHeight(),
                    0, Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawNumber(g, numberImages[4], values[i], (x + 173), (y + 39 + i * 31), 6, 7, -1, Graphics.TOP | Graphics.RIGHT);
            frame++;
        }
    }

    private void paintTeamPage(final Graphics g)
    {
        if (slideOffset == 0)
        {
            paintCharBars(g, posX, posY, memberIndex);
        }
        else
        {
            // The step shrinks as the slide nears its end, with a minimum of 10. With width 176
            // and an offset of -35, the offset goes -63, -85, -103, -117, -128, -138, and so on,
            // down to -176 or past it, where it snaps to 0.
            int step = (width - Math.abs(slideOffset)) / 5;
            if (step < 10)
            {
                step = 10;
            }
            // Clipping to the panel keeps the card that is sliding out from being drawn beyond the
            // panel edges.
            g.setClip(posX, posY, width, height);
            // The update code has already moved memberIndex. A negative offset therefore draws the
            // old member leaving to the left and the new one coming in from the right.
            if (slideOffset < 0)
            {
                int prevSlot = memberIndex - 1 < 0 ? memberCount - 1 : memberIndex - 1;
                paintCharBars(g, posX + slideOffset, posY, prevSlot);
                paintCharBars(g, posX + width + slideOffset, posY, memberIndex);
                slideOffset -= step;
                if (slideOffset <= -width)
                {
                    slideOffset = 0;
                }
            }
            else
            {
                // With a positive offset, the member after memberIndex slides out to the right and
                // memberIndex enters from the left.
                int nextSlot = memberIndex + 1 > memberCount - 1 ? 0 : memberIndex + 1;
                paintCharBars(g, posX + slideOffset, posY, nextSlot);
                paintCharBars(g, posX - width + slideOffset, posY, memberIndex);
                slideOffset += step;
                if (slideOffset >= width)
                {
                    slideOffset = 0;
                }
            }
            GfxUtil.restoreClip(g);
        }
        // Two rows of three stat cells with 58 px between columns. An icon of -1 leaves that cell
        // blank, which is the sixth cell here.
        short[][] icons = { // 属性图标
                {0, 2, 3},
                {1, 11, -1}, //-1空
        };
        String[][] values = { // 属性值
                {party[memberIndex].attack + "",
                        party[memberIndex].critRate + "",
                        party[memberIndex].dodgeRate + ""
                },
                {party[memberIndex].defense + "",
                        party[memberIndex].power + "", ""
                }
        };
        for (int row = 0; row < 2; row++)
        {
            for (int col = 0; col < 3; col++)
            {
                if (icons[row][col] != -1)
                {
                    fontSprite.setSequence(icons[row][col]);
                    fontSprite.draw(g, posX + 4 + col * 58, posY + 150 + 1 + row * 16);
                    GfxUtil.drawNumber(g, numberImages[5], values[row][col], posX + 42 + col * 58, posY + 143 + row * 16, 7, 7, -1, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        // Footer: Item.points beside the soul icon on the left and Item.money beside the money
        // icon on the right.
        g.drawImage(coinImage, (posX + 3), (posY + 176), Graphics.TOP | Graphics.LEFT);
        g.drawImage(soulImage, (posX + 13), (posY + 168), Graphics.TOP | Graphics.LEFT);
        GfxUtil.drawNumber(g, numberImages[3], "" + Item.points, (posX + 51), (posY + 180), 7, 7, -1, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(coinImage, (posX + 99), (posY + 176), Graphics.TOP | Graphics.LEFT);
        g.drawImage(moneyImage, (posX + 104), (posY + 173), Graphics.TOP | Graphics.LEFT);
        GfxUtil.drawNumber(g, numberImages[3], "" + Item.money, (posX + 147), (posY + 180), 7, 7, -1, Graphics.TOP | Graphics.HCENTER);
        // 人物位置显示
        if (memberCount == 3)
        {
            viewerSprite.setSequence(memberCount + memberIndex);
        }
        else
        {
            viewerSprite.setSequence(memberCount - 1 + memberIndex);
        }
        viewerSprite.draw(g, posX + width / 2, posY + 129);
    }

    /**
     * idx must be below the party length seen by loadImages, because the head and name arrays were
     * sized then. The head is anchored at its bottom edge 129 px below y, and level digits use -3
     * spacing.
     */
    public static void paintCharSlot(Graphics g, int x, int y, int idx)
    {
        g.drawImage(bigHeadImages[idx], (x + 7), (y + 33 + 96), Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(nameImages[idx], (x + 5), (y + 31), Graphics.TOP | Graphics.LEFT);

        //等级
        GfxUtil.drawNumber(g, numberImages[0], "" + party[idx].level, (x + 11), (y + 108),
                12, 14, -3, Graphics.TOP | Graphics.LEFT);
    }

    // 装备页面
    private void updateEquipPage()
    {
        if (slideOffset != 0)
        {
            return;
        }
        // Read before any branch, for the current member and slot; it is null when the slot is
        // empty, and only the stage 2 upgrade path checks for that.
        Equipment equipped = party[memberIndex].getEquipments()[equipSlot]; // 装备
        if (stage == 1)
        {
            if (KeyInput.isPressed(65664))
            {
                slideOffset -= width / 5;
                memberIndex = ++memberIndex > memberCount - 1 ? 0 : memberIndex;
                // Switching members resets listCursor, so no candidate index carries over to a
                // member with a different list.
                listCursor = 0;
            }
            else if (KeyInput.isPressed(32800))
            {
                slideOffset += width / 5;
                memberIndex = (byte) (--memberIndex < 0 ? memberCount - 1 : memberIndex);
                listCursor = 0;
            }
            else if (KeyInput.isPressed(8200))
            {// 装备槽
                // Slot cursor wraps from 0 to 5 and back; being static, the new slot is what
                // filterEquipForSlot filters on next.
                equipSlot = --equipSlot < 0 ? 5 : equipSlot;
            }
            else if (KeyInput.isPressed(16896))
            {
                equipSlot = ++equipSlot > 5 ? 0 : equipSlot;
            }
            else if (KeyInput.isPressed(393280))
            {
                // With the pop-up open, confirm acts on the option under the cursor. 18 opens the
                // upgrade view only below getSkillCap, 22 starts the equip list animation, and 28
                // changes nothing. The pop-up closes in every case.
                if (menuOpen)
                {
                    if (selectedOption() == 18)
                    {
                        if (equipped.level < equipped.getSkillCap())
                        {
                            stage++;
                        }
                        else
                        {
                            GameCanvas.showInfo(DialogType.infoType, true, "已经强化到顶级", 30);
                        }
                    }
                    else if (selectedOption() == 22)
                    {
                        stage++;
                        // Starting slideAmount at 1 lets paintEquipCard's tripling grow it 1, 3,
                        // 9, 27, clamped to 17, so the slot column folds in four paints.
                        slideAmount = 1;
                        expanding = true;
                    }
                    openSubMenu(posX + 41, posY + 45, 59, null);
                }
                else
                {
                    // An empty slot gets no upgrade option (18), only 22 and 28.
                    byte[] optionIds = {(byte) 18, (byte) 22, (byte) 28};
                    if (party[memberIndex].equipment[equipSlot] == null)
                    {
                        optionIds = new byte[]{(byte) 22, (byte) 28};
                    }
                    openSubMenu(posX + 38, posY + 45, 59, optionIds);
                }
            }
            else if (KeyInput.isPressed(524288))
            {
                if (menuOpen)
                {
                    openSubMenu(posX + 38, posY + 45, 59, null);
                }
                else
                {
                    stage--;
                }
                equipSlot = 0;
            }
        }
        else if (stage == 2)
        {
            // Stage 2 of option 18 is the upgrade screen: confirm tries the upgrade and goes back
            // to stage 1 whatever the outcome, and the back key also returns to stage 1.
            if (selectedOption() == 18) // 强化
            {
                if (KeyInput.isPressed(393280))
                {
                    if (equipped != null)
                    {
                        if (Item.points >= equipped.getUpgradeCost())
                        {
                            // The piece is taken off by category, leveled and equipped again, so
                            // the level change passes through unequip and equip instead of being
                            // edited in place on the worn item.
                            Equipment upgraded = party[memberIndex].unequip(equipped.category);
                            upgraded.levelUp();
                            party[memberIndex].equip(upgraded);
                            GameCanvas.showInfo(DialogType.infoType, true, "强化成功！", 30);
                            Item.addPoints(-upgraded.upgradeBase);
                        }
                        else
                        {
                            GameCanvas.showInfo(DialogType.infoType, true, "魂值不足，无法强化", 30);
                        }
                    }
                    stage--;
                }
                else if (KeyInput.isPressed(524288))
                {
                    stage--;
                }
            }
            else if (selectedOption() == 22) //装备
            {
                // The candidate list only moves after phase 3 of the animation has set listActive.
                moveListCursor();
                if (KeyInput.isPressed(393280))
                {
                    // Candidates are rebuilt from equipBag on every confirm. listCursor is bounded
                    // by listCount from the same list's last paint, and a null result means
                    // nothing fits this slot.
                    Equipment[] candidates = filterEquipForSlot(party[memberIndex], Item.equipBag);
                    if (candidates != null && candidates[listCursor] != null)
                    {
                        short requiredLevel = candidates[listCursor].requiredLevel;
                        if (party[memberIndex].level >= requiredLevel)
                        {
                            // The worn item takes the chosen item's place in the bag.
                            replaceInBag(party[memberIndex], candidates[listCursor]);
                        }
                        else
                        {
                            GameCanvas.showInfo(DialogType.infoType, true, ("等级低于" + (requiredLevel) + "级,无法装备"), 30);
                        }
                    }
                }
                else if (KeyInput.isPressed(524288))
                {
                    // Back does not change stage here; it reverses the animation, and
                    // paintEquipCard lowers stage once slideAmount drops below 0.
                    expanding = false;
                }
            }
        }
    }

    /**
     * Returns seven differences, candidate minus worn, in the order life, spirit, attack, defense,
     * dodge, crit, power. A missing worn item counts as all zeros, and a null candidate gives all
     * zeros. For example, attack 30 against 18 gives +12.
     */
    public int[] diffStats(Equipment candidate, Equipment worn)
    {
        int[] diff = new int[7];
        if (candidate == null)
        {
            return diff;
        }
        diff[0] = candidate.lifeAtLevel - (worn == null ? 0 : worn.lifeAtLevel);
        diff[1] = candidate.spiritAtLevel - (worn == null ? 0 : worn.spiritAtLevel);
        diff[2] = candidate.attackAtLevel - (worn == null ? 0 : worn.attackAtLevel);
        diff[3] = candidate.defenseAtLevel - (worn == null ? 0 : worn.defenseAtLevel);
        diff[4] = candidate.dodgeAtLevel - (worn == null ? 0 : worn.dodgeAtLevel);
        diff[5] = candidate.critAtLevel - (worn == null ? 0 : worn.critAtLevel);
        diff[6] = candidate.powerAtLevel - (worn == null ? 0 : worn.powerAtLevel);
        return diff;
    }

    // 穿上装备并返回换下的装备
    public static Equipment swapEquipment(final BattleRole role, final Equipment equipment)
    {
        // Returns what the role wore in the same category, which may be null. With a null role or
        // item nothing is equipped and null is returned.
        if (role != null && equipment != null)
        {
            final Equipment value = role.getEquipment(equipment.category);
            role.equip(equipment);
            return value;
        }
        return null;
    }

    // 换下的装备放回背包原位置
    public static void replaceInBag(final BattleRole role, final Equipment equipment)
    {
        // The bag slot is found by reference. The old piece, or null if the slot was empty, goes
        // into that same index, so the bag keeps its order.
        final Equipment old = swapEquipment(role, equipment);
        for (int i = 0; i < Item.equipBag.length; ++i)
        {
            if (equipment == Item.equipBag[i])
            {
                Item.equipBag[i] = old;
                break;
            }
        }
    }

    private void paintEquipPage(Graphics g)
    {
        Equipment equipment = null;
        // At stage 0 no slot is selected, so only the member's plain stats are shown.
        if (stage != 0)
        {
            equipment = party[memberIndex].getEquipment(equipSlot);
        }
        // The upgrade view replaces the whole page with the upgrade text and returns before the
        // card is drawn. Option 18 is only offered when the slot holds something.
        if (stage == 2 && selectedOption() == 18)
        {
            paintFrameSection(g, posX, posY + 27, width, 169);
            GfxUtil.drawPanel(g, equipment.getUpgradeDescription(), posX + 2, posY + 32, width - 8, 130, GfxUtil.textColor);
            return;
        }
        if (slideOffset == 0)
        {
            paintEquipCard(g, posX, posY, memberIndex);
        }
        else
        {
            int step = (width - Math.abs(slideOffset)) / 5;
            if (step < 10)
            {
                step = 10;
            }
            g.setClip(posX, posY, width, height);
            if (slideOffset < 0)
            {
                int prevSlot = memberIndex - 1 < 0 ? memberCount - 1 : memberIndex - 1;
                paintEquipCard(g, posX + slideOffset, posY, prevSlot);
                paintEquipCard(g, posX + width + slideOffset, posY, memberIndex);
                slideOffset -= step;
                if (slideOffset <= -width)
                {
                    slideOffset = 0;
                }
            }
            else
            {
                int nextSlot = memberIndex + 1 > memberCount - 1 ? 0 : memberIndex + 1;
                paintEquipCard(g, posX + slideOffset, posY, nextSlot);
                paintEquipCard(g, posX - width + slideOffset, posY, memberIndex);
                slideOffset += step;
                if (slideOffset >= width)
                {
                    slideOffset = 0;
                }
            }
            GfxUtil.restoreClip(g);
        }
        if (memberCount == 3)
        {
            viewerSprite.setSequence(memberCount + memberIndex);
        }
        else
        {
            viewerSprite.setSequence(memberCount - 1 + memberIndex);
        }
        viewerSprite.draw(g, posX + width / 2, posY + 129);
        // Default layout when nothing is focused: maxHp, attack and crit on the first row, maxMp,
        // defense and dodge on the second.
        byte[][] icons = {{4, 0, 2}, {5, 1, 3}};
        int[][] values = {
                {party[memberIndex].maxHp, party[memberIndex].attack, party[memberIndex].critRate},
                {party[memberIndex].maxMp, party[memberIndex].defense, party[memberIndex].dodgeRate}
        };
        // One hint per slot index 0 to 5, shown when a slot is focused and nothing overrides the
        // text below.
        String[] hints = {"此处装备武器", "此处装备衣服",
                "此处装备护腕", "此处装备鞋子",
                "此处装备配饰", "此处装备法宝"};
        String text = "";
        if (stage > 0)
        {
            text = hints[equipSlot];
        }
        // Once the list is open, the focus moves to the highlighted candidate and the strip shows
        // its description.
        if (slideState == 3)
        {
            Equipment[] candidates = filterEquipForSlot(party[memberIndex], Item.equipBag);
            if (candidates != null && candidates.length > 0)
            {
                equipment = candidates[listCursor];
                text = equipment.getDescription();
            }
            else
            {
                text = "没有可换装备";
            }
        }
        int[][] diffs = new int[2][3];
        if (equipment != null)
        {
            // stats holds eight values. The preview replaces changes with diffStats' seven, so
            // maxRage in entry 7 never gets a change added.
            int[] stats = new int[8];
            int[] changes = new int[8];
            stats[0] = party[memberIndex].maxHp;
            stats[1] = party[memberIndex].maxMp;
            stats[2] = party[memberIndex].attack;
            stats[3] = party[memberIndex].defense;
            stats[4] = party[memberIndex].dodgeRate;
            stats[5] = party[memberIndex].critRate;
            stats[6] = party[memberIndex].power;
            stats[7] = party[memberIndex].maxRage;
            Equipment current = party[memberIndex].getEquipment(equipSlot);
            // The preview shows current values plus the difference: attack 40 with a candidate at
            // 30 replacing 18 shows 52.
            if (slideState == 3)
            {
                // 预览更换后的属性
                changes = diffStats(equipment, current);
                for (int i = 0; i < changes.length; i++)
                {
                    stats[i] += changes[i];
                }
            }
            text = equipment.getDescription();
            // The category chooses the cells. Categories 0, 1, 2 and 4 share one layout, 3 puts
            // power (icon 11) in the last cell of row two, and 5 does the same and also shows
            // dodge in place of crit on row one.
            if (equipment.category == 0)
            {
                icons = new byte[][]{{4, 0, 2}, {5, 1, 3}};
                values = new int[][]{{stats[0], stats[2], stats[5]}, {stats[1], stats[3], stats[4]}};
                diffs = new int[][]{{changes[0], changes[2], changes[5]}, {changes[1], changes[3], changes[4]}};
            }
            else if (equipment.category == 1)
            {
                icons = new byte[][]{{4, 0, 2}, {5, 1, 3}};
                values = new int[][]{{stats[0], stats[2], stats[5]}, {stats[1], stats[3], stats[4]}};
                diffs = new int[][]{{changes[0], changes[2], changes[5]}, {changes[1], changes[3], changes[4]}};
            }
            else if (equipment.category == 2)
            {
                icons = new byte[][]{{4, 0, 2}, {5, 1, 3}};
                values = new int[][]{{stats[0], stats[2], stats[5]}, {stats[1], stats[3], stats[4]}};
                diffs = new int[][]{{changes[0], changes[2], changes[5]}, {changes[1], changes[3], changes[4]}};
            }
            else if (equipment.category == 3)
            {
                icons = new byte[][]{{4, 0, 2}, {5, 1, 11}};
                values = new int[][]{{stats[0], stats[2], stats[5]}, {stats[1], stats[3], stats[6]}};
                diffs = new int[][]{{changes[0], changes[2], changes[5]}, {changes[1], changes[3], changes[6]}};
            }
            else if (equipment.category == 4)
            {
                icons = new byte[][]{{4, 0, 2}, {5, 1, 3}};
                values = new int[][]{{stats[0], stats[2], stats[5]}, {stats[1], stats[3], stats[4]}};
                diffs = new int[][]{{changes[0], changes[2], changes[5]}, {changes[1], changes[3], changes[4]}};
            }
            else if (equipment.category == 5)
            {
                icons = new byte[][]{{4, 0, 3}, {5, 1, 11}};
                values = new int[][]{{stats[0], stats[2], stats[4]}, {stats[1], stats[3], stats[6]}};
                diffs = new int[][]{{changes[0], changes[2], changes[4]}, {changes[1], changes[3], changes[6]}};
            }
        }
        for (int row = 0; row < 2; row++)
        {
            for (int col = 0; col < 3; col++)
            {
                if (icons[row][col] != -1)
                {
                    fontSprite.setSequence(icons[row][col]);
                    fontSprite.draw(g, posX + 4 + col * 58, posY + 148 + row * 16);
                    String value = values[row][col] + "";
                    Image digits;
                    // Raised values use numberImages[1] and lowered ones numberImages[2], both
                    // with a trailing "/"; unchanged values use numberImages[5] as plain digits.
                    if (diffs[row][col] > 0)
                    {
                        digits = numberImages[1];
                        value = values[row][col] + "/";
                    }
                    else if (diffs[row][col] < 0)
                    {
                        digits = numberImages[2];
                        value = values[row][col] + "/";
                    }
                    else
                    {
                        digits = numberImages[5];
                    }
                    GfxUtil.drawNumber(g, digits, value, posX + 42 + col * 58, posY + 140 + row * 16, 7, 7, -1, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        // The description strip is charWidth plus 8 px tall (four colours plus 4); with a
        // charWidth of 12 that is 20 px, and the text scrolls inside that clip.
        int[] colors = {1315860, 3947580, 2960685, 0};
        paintGradientBar(g, posX, posY + 168, width, GameCanvas.charWidth + colors.length + 4, colors);
        GfxUtil.setClipAndSave(g, posX, posY + 168, width, GameCanvas.charWidth + colors.length + 4);
        GfxUtil.drawScrollText(g, text, posX + width / 6, posY + 166 + colors.length, posX, posY + 168, width,
                GameCanvas.charWidth + colors.length + 4, -3, 14332246);
        GfxUtil.restoreClip(g);
    }

    /**
     * Draws the equipment card and also advances the equip-list animation as a side effect. The
     * phases therefore step once per paint call, and twice per frame while a slide paints two
     * cards.
     */
    private void paintEquipCard(Graphics g, int x, int y, int idx)
    {
        paintCharSlot(g, x, y, idx);
        if (party[idx] != null)
        {
            Equipment[] equipments = party[idx].getEquipments();
            if (slideState == 0)
            {
                if (stage == 2 && selectedOption() == 22)
                {
                    if (expanding)
                    {
                        // Tripling per paint: 1, 3, 9, 27, clamped to 17. The clamp moves to phase
                        // 1 with expandAmount seeded at 1. A slideAmount of 0 would never grow,
                        // which is why the confirm path seeds it with 1.
                        slideAmount += 2 * slideAmount;
                        if (slideAmount > 17)
                        {
                            slideAmount = 17;
                            expandAmount = 1;
                            slideState = 1;
                        }
                    }
                    else
                    {
                        // Collapse speeds up because slideSpeed rises by 3 on every paint. Once
                        // slideAmount drops below 0, stage returns to 1 and the equip list is
                        // fully closed.
                        slideAmount -= 2 * slideSpeed;
                        if (slideAmount < 0)
                        {
                            slideAmount = 0;
                            stage--;
                        }
                    }
                }
                // While the column is folding, the cursor image is clipped to the panel so its
                // offset copy never spills outside.
                if (slideAmount != 0)
                {
                    GfxUtil.setClipAndSave(g, posX, posY, width, height);
                    g.drawImage(cursorImage, x + 141 + slideAmount * 2, y + 48, Graphics.TOP | Graphics.LEFT);
                    GfxUtil.restoreClip(g);
                }
                else
                {
                    g.drawImage(cursorImage, x + 141 + slideAmount * 2, y + 48, Graphics.TOP | Graphics.LEFT);
                    // Slot 5 is not in the five-row column; when it is focused, its highlight is
                    // drawn beside the cursor image instead.
                    if (stage > 0 && equipSlot == 5)
                    {
                        paintFramePanel(g, x + 142 + slideAmount * 2, y + 49, 34, 50, null);
                    }
                }
                if (slideAmount != 0)
                {
                    paintItemIcon(g, x + 96 + 20, y + 52, equipments[equipSlot]);
                }
                // Rows sit 17 px apart and move up by slideAmount times the row index, so at
                // slideAmount 17 every row lands on row 0's y and the column has folded into one
                // row.
                for (int i = 0; i < 5; i++)
                {
                    int shift = 0;
                    // The focused row's edge starts 2 px further left with a highlight panel, and
                    // its icon moves 1 px left to match.
                    if (stage > 0 && i == equipSlot)
                    {
                        paintTiledEdge(g, x + 94, y + 31 + 17 * i - slideAmount * i, 39);
                        paintFramePanel(g, x + 95, y + 32 + 17 * i - slideAmount * i, 37, 16, null);
                        shift = -1;
                    }
                    else
                    {
                        paintTiledEdge(g, x + 96, y + 31 + 17 * i - slideAmount * i, 39);
                    }
                    paintItemIcon(g, x + shift + 96 + 20, y + 52 + 17 * i - slideAmount * i, equipments[i]);
                }
                // The slot 5 icon sits in its own spot and is only drawn when that slot holds a
                // category 5 item.
                if (equipments[5] != null && equipments[5].category == 5)
                {
                    // Its icon frame is iconId - 3.
                    iconSprite.setSequence(equipments[5].iconId - 3);
                    iconSprite.draw(g, x + 164 + slideAmount * 2, y + 96);
                }
            }
            else if (slideState == 1)
            {
                if (expanding)
                {
                    // Widens the header by tripling 1, 3, 9, 27, 81, clamped to 38, making it 77
                    // px wide; the icon moves right by half the growth so it stays centred.
                    expandAmount += 2 * expandAmount;
                    if (expandAmount > 38)
                    {
                        expandAmount = 38;
                        expandHeight = 1;
                        slideState = 2;
                    }
                }
                else
                {
                    expandAmount -= 2 * slideSpeed;
                    if (expandAmount < 0)
                    {
                        expandAmount = 0;
                        slideState--;
                        slideSpeed = 0;
                    }
                }
                paintTiledEdge(g, x + 96, y + 31, 39 + expandAmount);
                paintItemIcon(g, x + 96 + 20 + expandAmount / 2, y + 52, equipments[equipSlot]);
            }
            else if (slideState == 2)
            {
                if (expanding)
                {
                    // Grows the list box 1, 3, 9, 27, 81, clamped to 71, then enters phase 3 and
                    // activates the list with its cursor on the first candidate.
                    expandHeight += 2 * expandHeight;
                    if (expandHeight > 71)
                    {
                        expandHeight = 71;
                        slideState = 3;
                        setListActive(true);
                        listCursor = 0;
                    }
                }
                else
                {
                    // Shrinking below 0 drops back to phase 1 and turns the list off, so keys stop
                    // moving the cursor during the collapse.
                    expandHeight -= 2 * slideSpeed;
                    if (expandHeight < 0)
                    {
                        expandHeight = 0;
                        slideState--;
                        slideSpeed = 0;
                        setListActive(false);
                        listCursor = 0;
                    }
                }
                paintDialogBox(g, jiaoImage, x + 97, y + 31 + 17 - 15, 75, expandHeight + 15);
                paintTiledEdge(g, x + 96, y + 31, 39 + expandAmount);
                paintItemIcon(g, x + 96 + 20 + expandAmount / 2, y + 52, equipments[equipSlot]);
                Equipment[] candidates = filterEquipForSlot(party[idx], Item.equipBag);
                String[] names = new String[0];
                if (candidates != null)
                {
                    names = new String[candidates.length];
                    for (int i = 0; i < names.length; i++)
                    {
                        names[i] = candidates[i].name;
                    }
                }
                // Centres a three-character column in the 79 px box: a charWidth of 12 gives (79 -
                // 36) / 2 = 21. A font too wide for that falls back to an indent of 2.
                int indent = (79 - GameCanvas.charWidth * 3) / 2;
                if (indent <= 0)
                {
                    indent = 2;
                }
                // The list height follows expandHeight, so the names appear as the box grows.
                paintMenuList(g, posX + 95 + indent, posY + 50, expandHeight - 11, listCursor, names, 16762692, 7890492, posX + 95, 79, posX + 164,
                        posY + 55, expandHeight - 21);
            }
            else if (slideState == 3)
            {
                paintDialogBox(g, jiaoImage, x + 97, y + 31 + 17 - 15, 75, expandHeight + 15);
                paintTiledEdge(g, x + 96, y + 31, 39 + expandAmount);
                paintItemIcon(g, x + 96 + 20 + expandAmount / 2, y + 52, equipments[equipSlot]);
                Equipment[] candidates = filterEquipForSlot(party[idx], Item.equipBag);
                String[] names = new String[0];
                if (candidates != null)
                {
                    names = new String[candidates.length];
                    for (int i = 0; i < names.length; i++)
                    {
                        names[i] = candidates[i].name;
                    }
                }
                int indent = (79 - GameCanvas.charWidth * 3) / 2;
                if (indent <= 0)
                {
                    indent = 2;
                }
                paintMenuList(g, posX + 95 + indent, posY + 50, expandHeight - 11, listCursor, names, 16762692, 7890492, posX + 95, 79, posX + 164,
                        posY + 55, expandHeight - 21);
                // A back press in phase 3 starts the collapse by stepping to phase 2 with
                // slideSpeed at 0.
                if (!expanding)
                {
                    slideState--;
                    slideSpeed = 0;
                }
            }
        }
        // Runs on every call, including while expanding, but each closing phase resets it when it
        // finishes.
        slideSpeed += 3;
    }

    private void paintItemIcon(Graphics g, int x, int y, Item item)
    {
        if (item != null && item.iconId != -1)
        {
            iconSprite.setSequence(item.iconId);
            iconSprite.draw(g, x, y);
        }
    }

    private void updateItemPage() // 物品
    {
        // Stage 1 cycles the three bags; changing bag puts the grid cursor and scroll back at the
        // top.
        if (stage == 1) // 物品菜单
        {
            if (KeyInput.isPressed(393280))
            {
                stage++;
            }
            else if (KeyInput.isPressed(32800))
            {
                menuIndex = --menuIndex < 0 ? (byte) 2 : menuIndex;
                gridCursor = 0;
                scrollRow = 0;
                currentRow = 0;
            }
            else if (KeyInput.isPressed(65664))
            {
                menuIndex = ++menuIndex > 2 ? (byte) 0 : menuIndex;
                gridCursor = 0;
                scrollRow = 0;
                currentRow = 0;
            }
        }
        else if (stage == 2)
        {
            // The item under the cursor is read every frame, so selectedItem is null whenever the
            // cursor sits on an empty cell.
            selectedItem = Item.getBag(menuIndex)[gridCursor];
            if (KeyInput.isPressed(393280))
            {
                if (selectedItem != null)
                {
                    byte[] params = null;
                    // Bag 0 items offer 26 unless their category is 256, 16 or 8. Bag 1 offers 20
                    // and 28, and bag 2 gets no options.
                    if (menuIndex == 0)
                    {
                        if (selectedItem.category != 256 && selectedItem.category != 16 && selectedItem.category != 8)
                        {
                            params = new byte[]{
                                    (byte) 26,
                                    (byte) 20,
                                    (byte) 28};
                        }
                        else
                        {
                            params = new byte[]{
                                    (byte) 20,
                                    (byte) 28};
                        }
                    }
                    else if (menuIndex == 1)
                    {
                        params = new byte[]{
                                (byte) 20,
                                (byte) 28};
                    }
                    // The pop-up opens only for a non-empty cell; bag 2 items pass a null array,
                    // which only records the pop-up position.
                    openSubMenu(centerX - 30, this.posY + 50, 59, params);
                    stage++;
                }
            }
            else if (KeyInput.isPressed(8200))
            {
                stepCursorBack(5);
            }
            else if (KeyInput.isPressed(16896))
            {
                stepCursorForward(5);
            }
            else if (KeyInput.isPressed(32800))
            {
                stepCursorBack(1);
            }
            else if (KeyInput.isPressed(65664))
            {
                stepCursorForward(1);
            }
        }
        else if (stage == 3) // 选择子菜单
        {
            // Options 26 and 20 continue to stage 4; anything else returns to the grid. The pop-up
            // closes afterwards but keeps menuItems, so stage 4 still reads the chosen option.
            if (menuOpen && KeyInput.isPressed(393280))
            {
                if (selectedOption() != 26 && selectedOption() != 20)
                {
                    stage = 2;
                }
                else
                {
                    stage++;
                    if (selectedOption() == 20)
                    {
                        // quantity is 1 after every reset, so the preview starts at one item.
                        computeSoulGain(selectedItem, quantity);
                    }
                    else if (((Medicine) selectedItem).targetType == 3) // 群体
                    {
                        selectedTargets = new byte[party.length];
                        for (int i = 0; i < selectedTargets.length; i++)
                        {
                            selectedTargets[i] = (byte) i;
                        }
                    }
                    else // 个人
                    {
                        selectedTargets = new byte[]{partyIndex};
                    }
                }
                openSubMenu(posX + 50, this.posY + 60, 80, null);
            }
        }
        else if (stage == 4)
        {
            if (selectedOption() == 26)
            {
                if (KeyInput.isPressed(393280))
                {
                    if (selectedItem != null && selectedItem.getCount() > 0)
                    {
                        BattleRole[] target;
                        if (((Medicine) selectedItem).targetType == 3) // 群体
                        {
                            target = party;
                        }
                        else  // 个人
                        {
                            target = new BattleRole[]{party[partyIndex]};
                        }

                        // canUseItem blocks a use that would change nothing, and the frame ends
                        // with the hint.
                        if (!canUseItem(target, selectedItem))
                        {
                            GameCanvas.showInfo(DialogType.infoType, true, "无需使用此药品", 20);
                            return;
                        }

                        // Stays in stage 4 after use, so the same target can be given another
                        // dose; show is false, so no bubbles appear.
                        useItem(target, selectedItem, false);
                    }
                    else
                    {
                        GameCanvas.showInfo(DialogType.infoType, true, "药品不足", 30);
                    }
                }
                else if (KeyInput.isPressed(16896))
                {
                    if (((Medicine) selectedItem).targetType == 3) // 全体
                    {
                        return;
                    }
                    // Target cursor wraps over the party; selectedTargets follows it so the list
                    // highlight moves too.
                    partyIndex = ++partyIndex > party.length - 1 ? (byte) 0 : partyIndex;
                    selectedTargets = new byte[]{partyIndex};
                }
                else if (KeyInput.isPressed(8200))
                {
                    if (((Medicine) selectedItem).targetType == 3) // 全体
                    {
                        return;
                    }
                    partyIndex = (byte) (--partyIndex < 0 ? party.length - 1 : partyIndex);
                    selectedTargets = new byte[]{partyIndex};
                }
                else if (KeyInput.isPressed(524288))
                {
                    // Back resets the target to the first member and returns to the grid.
                    partyIndex = 0;
                    stage = 2;
                }
            }
            else if (selectedOption() == 20)
            {
                if (KeyInput.isPressed(32800))
                {
                    // The quantity is kept between 1 and the owned count. Every change
                    // reprices soulGain.
                    quantity = --quantity > 1 ? quantity : (short) 1;
                    computeSoulGain(selectedItem, quantity);
                }
                else if (KeyInput.isPressed(65664))
                {
                    // The upper bound is the owned count: owning 5 and pressing again at 5 stays
                    // at 5.
                    quantity = ++quantity < selectedItem.getCount() ? quantity : selectedItem.getCount();
                    computeSoulGain(selectedItem, quantity);
                }
                else if (KeyInput.isPressed(393280)) // 确定
                {
                    // soulGain was priced from the current quantity, then that many copies are
                    // removed one call at a time from this bag.
                    Item.addPoints(soulGain);
                    if (selectedItem != null)
                    {
                        for (int i = 0; i < quantity; i++)
                        {
                            Item.removeItem(selectedItem, menuIndex);
                        }
                        resetQuantity();
                    }
                    stage = 2;
                }
            }

            // Cancel leaves stage 4 for the grid whichever option was active.
            if (KeyInput.isPressed(524288)) // 取消
            {
                stage = 2;
            }
        }

    }

    /**
     * soulValue times count, stored and returned: 15 soul per item for 4 items gives 60.
     */
    public int computeSoulGain(final Item item, final int count)
    {
        soulGain = item.soulValue * count;
        return soulGain;
    }

    //前进
    private void stepCursorForward(int offset)
    {
        // Wraps past cell 29 to 0, so jumping 5 from cell 27 lands on 0 rather than 2. The row is
        // the cursor divided by 5. Reaching the row just below the visible window (scrollRow + 3)
        // scrolls by one: cell 12 plus 5 gives row 3 and scrollRow 1.
        gridCursor += offset;
        gridCursor = gridCursor > slotPositions.length - 1 ? 0 : gridCursor;
        currentRow = (byte) (gridCursor / 5);

        scrollRow = currentRow == 0 ? 0 : scrollRow;
        if (currentRow >= scrollRow + visibleRows)
        {
            scrollRow = ++scrollRow > (rowCount - 1) ? 0 : scrollRow;
        }
    }

    //后退
    private void stepCursorBack(int offset)
    {
        // Going below 0 wraps to cell 29. Landing on the last row sets scrollRow to rowCount -
        // visibleRows, which is 3, so rows 3 to 5 are visible; for example, cell 2 minus 5 ends at
        // 29 on row 5.
        gridCursor -= offset;
        gridCursor = (short) (gridCursor < 0 ? slotPositions.length - 1 : gridCursor);
        currentRow = (byte) (gridCursor / 5);

        scrollRow = (byte) (currentRow == (rowCount - 1) ? rowCount - visibleRows : scrollRow);
        if (currentRow < scrollRow)
        {
            scrollRow = (byte) (--scrollRow < 0 ? scrollRow - 1 : scrollRow);
        }
    }

    private void paintItemPage(Graphics g)
    {
        paintTiledEdge(g, (posX + 8), (posY + 30), 160);
        for (int i = 0; i < 3; i++)
        {
            // The highlight panel marks the sub-tab only while choosing bags. The selected bag
            // uses glyph frame i * 2 and the others i * 2 + 1, so bag 1 shows frame 2 when
            // selected and 3 otherwise.
            if (menuIndex == i && stage == 1)
            {
                paintFramePanel(g, (posX + 35) + 38 * i, posY + 33, 30, 13, null);
            }
            paintGlyph(g, posX + 38 + 38 * (i), posY + 33, i == menuIndex ? i * 2 : i * 2 + 1);
        }
        // The 79 px clip holds three 26 px rows, which matches visibleRows.
        GfxUtil.setClipAndSave(g, posX + 10, posY + 54, 143, 79);

        boolean showCount = true;
        // Bag 1 cells show icons without counts.
        if (menuIndex == 1)
        {
            showCount = false;
        }
        for (int i = 0; i < slotPositions.length; i++)
        {
            boolean cur = false;
            if (i == gridCursor && stage == 2)
            {
                cur = true;// 光标
            }
            byte iconId = -1;
            short count = 0; // 物品数量
            Item[] items = Item.getBag(menuIndex);
            if (items[i] != null)
            {
                iconId = items[i].iconId;
                count = items[i].getCount(); // 物品数量
            }
            // Cells move up by 26 px per scrolled row; rows outside the clip are drawn but cut
            // off.
            paintItemSlot(g, iconId, posX + slotPositions[i][0], this.posY + slotPositions[i][1] - scrollRow * 26, cur, showCount, count);
        }
        GfxUtil.restoreClip(g);

        paintScrollBar(g, posX + 158, this.posY + 58, currentRow, rowCount, 69); // 滚动条
        if (stage > 1 && selectedItem != null) // 描述
        {
            GfxUtil.setClipAndSave(g, (posX + 5), this.posY + 143, (width - 10), 53);
            GfxUtil.drawWrappedText(g, selectedItem.getDescription(), (posX + 5), this.posY + 143, (width - 10), 53, Graphics.TOP | Graphics.LEFT, GfxUtil.textColor);
            GfxUtil.restoreClip(g);
        }

        // Stage 4 overlays either the sell quantity box with the soul preview or the target list
        // for a medicine.
        if (stage == 4)
        {
            if (selectedOption() == 20)
            {
                paintQuantityBox(g, posX + 8, this.posY + 52, "获得魂气:" + soulGain);
            }
            else if (selectedOption() == 26)
            {
                paintTargetList(g, posX + 67, this.posY + 30, party, selectedTargets);
            }
        }
    }

    /**
     * A 160 by 84 box with the quantity centred at x + 80 between a left arrow at x + 68 and a
     * right arrow at x + 89, a text line below, and label frames 30 and 28 at the bottom corners.
     * The item sell and shop pages share it.
     */
    public void paintQuantityBox(final Graphics g, final int x, final int y, final String text)
    {
        int width = 160;
        paintDialogBox(g, jiaoImage, x, y, width, 84);
        int len = 69;
        paintFramePanel(g, x + 46, y + 7, len, 17, new int[]{1315860, 3487029});
        GfxUtil.drawNumber(g, numberImages[4], "" + quantity, x + 80, y + 12, 6, 7, 0, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16761658);
        paintArrow(g, x + 68, y + 13, 16761658, 2);
        paintArrow(g, x + 89, y + 13, 16761658, 3);
        int[] cr = new int[]{1315860, 3947580, 2960685, 0};
        paintGradientBar(g, x + 2, (y + 34), width - 4, GameCanvas.charWidth + cr.length + 4, cr);
        g.setColor(16762692);
        g.drawString(text, x + width / 2, y + 36, Graphics.TOP | Graphics.HCENTER);
        if (labelSprite != null)
        {
            labelSprite.setSequence(30);
            labelSprite.draw(g, x + 9, y + 67);
            labelSprite.setSequence(28);
            labelSprite.draw(g, x + 128, y + 67);
        }
    }

    //目标列表
    public void paintTargetList(final Graphics g, final int x, final int y, final BattleRole[] members, final byte[] selected)
    {
        if (members == null)
        {
            return;
        }
        int diff = 7;
        int offset = 20;
        int height = 40;
        int w = 110;
        // Box height is 7 + 40 per member + 20: three members make 147.
        int totalH = diff + height * members.length + offset;
        paintDialogBox(g, jiaoImage, x, y, w, totalH);

        for (int i = 0; i < members.length; ++i)
        {
            // Members whose index appears in selected get the highlight frame.
            for (int j = 0; j < selected.length; ++j)
            {
                if (selected[j] == i)
                {
                    paintFramePanel(g, x + 3, y + 10 + i * height, w - 6, 30, new int[]{1315860, 3487029});
                }
            }
            g.drawImage(nameImages[i], x + 10, y + 7 + i * height, Graphics.TOP | Graphics.LEFT);
            fontSprite.setSequence(4);
            fontSprite.draw(g, x + 28, y + 23 + i * height);
            fontSprite.setSequence(5);
            fontSprite.draw(g, x + 28, y + 23 + i * height + 15);
            GfxUtil.drawNumber(g, numberImages[4], "" + members[i].hp + "/" + members[i].maxHp, (x + 54),
                    y + 12 + i * height, 6, 7, -1, Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawNumber(g, numberImages[4], "" + members[i].mp + "/" + members[i].maxMp, (x + 54),
                    y + 12 + i * height + 15, 6, 7, -1, Graphics.TOP | Graphics.LEFT);
            // Bars are 46 px long, so 150 of 300 hp fills 23. maxHp and maxMp must be non-zero.
            int[] values = new int[]{46 * members[i].hp / members[i].maxHp, 46 * members[i].mp / members[i].maxMp};
            int[][] colorArrays = new int[][]{{16287237, 13913095, 2302755},
                    {370936, 32702, 2302755}
            };
            for (int t = 0; t < 2; t++)
            {
                paintLinedBar(g, x + 54, y + 20 + i * height + t * 15, 46, colorArrays[t], values[t]);
            }
        }
        // The footer strip holds label frames 30 and 28, as in paintQuantityBox.
        paintStripedFrame(g, x + 1, y + totalH - 22, w - 2, 14, new int[]{1315860,
                3947580});
        labelSprite.setSequence(30);
        labelSprite.draw(g, x + 4, y + totalH - 21);
        labelSprite.setSequence(28);
        labelSprite.draw(g, x + 84, y + totalH - 21);
    }

    // 三行的进度条
    public static void paintLinedBar(Graphics g, int startX, int startY, int width, int[] colors, int fill)
    {
        // A bar three pixels tall: the dark background spans the whole width, then the three fill
        // colours are drawn over it from startX for fill pixels.
        g.setColor(723723);
        g.drawLine(startX, startY, startX + width, startY);
        g.drawLine(startX, startY + 1, startX + width, startY + 1);
        g.setColor(4934475);
        g.drawLine(startX, startY + 2, startX + width, startY + 2);
        g.setColor(colors[0]);
        g.drawLine(startX, startY, startX + fill, startY);
        g.setColor(colors[1]);
        g.drawLine(startX, startY + 1, startX + fill, startY + 1);
        g.setColor(colors[2]);
        g.drawLine(startX, startY + 2, startX + fill, startY + 2);
    }


    private void updateSkillPage()
    {
        if (slideOffset != 0)
        {
            return;
        }
        // Uses the skill under listCursor in the member's first skill list; the switch paths set
        // listCursor back to 0 so it never points past a shorter list.
        Skill skill = party[memberIndex].getSkills(0)[listCursor];
        BattleRole role = party[memberIndex];
        if (stage == 1)
        {
            //如果子菜单打开
            if (menuOpen)
            {
                // Option 18 is refused while MapScene.skillUpActive is off. Otherwise the pop-up
                // closes, and every option except 28 moves to stage 2.
                if (KeyInput.isPressed(393280))
                {
                    if (selectedOption() == 18 && !MapScene.skillUpActive)
                    {
                        GameCanvas.showInfo(DialogType.infoType, true, "技能暂时无法强化", 30);
                        return;
                    }
                    openSubMenu(posX + 38, posY + 45, 59, null);
                    if (selectedOption() != 28)
                    {
                        stage++;
                    }
                }
                else if (KeyInput.isPressed(524288))
                {
                    openSubMenu(posX + 38, posY + 45, 59, null);
                }
            }
            else
            {
                // The skill list only moves while the pop-up is closed.
                moveListCursor();
                if (KeyInput.isPressed(65664))
                {
                    slideOffset -= width / 5;
                    memberIndex = ++memberIndex > memberCount - 1 ? 0 : memberIndex;
                    listCursor = 0;
                }
                else if (KeyInput.isPressed(32800))
                {
                    slideOffset += width / 5;
                    memberIndex = (byte) (--memberIndex < 0 ? memberCount - 1 : memberIndex);
                    listCursor = 0;
                }
                else if (KeyInput.isPressed(393280) && skill != null)
                {
                    // Skills with an id of 97 or more (equipment skills) get no options.
                    if (skill.getId() >= 97)
                    {
                        GameCanvas.showInfo(DialogType.infoType, true, "该技能不可强化", 30);
                    }
                    else
                    {
                        byte[] optionIds = {(byte) 18, (byte) 28};
                        // A hotkey 2 skill also offers 26; its target rows are built now and
                        // selectedTargets is filled for the current partyIndex, so the target list
                        // is ready when stage 2 paints.
                        if (skill.hotkey == 2)
                        {
                            optionIds = new byte[]{(byte) 18, (byte) 26, (byte) 28};
                            setTargetGroups(skill);
                            refreshTargets();
                        }
                        openSubMenu(posX + 38, posY + 45, 59, optionIds);
                    }
                }

            }
        }
        else if (stage == 2)
        {
            // Target choice for option 26 cycles partyIndex over the whole party and copies the
            // matching row of targetGroups.
            if (selectedOption() == 26) // 加血
            {
                if (KeyInput.isPressed(16896))
                {
                    partyIndex = ++partyIndex > party.length - 1 ? (byte) 0 : partyIndex;
                    refreshTargets();
                }
                else if (KeyInput.isPressed(8200))
                {
                    partyIndex = (byte) (--partyIndex < 0 ? party.length - 1 : partyIndex);
                    refreshTargets();
                }
                else if (KeyInput.isPressed(524288)) // 返回上一级
                {
                    partyIndex = 0;
                    stage = 1;
                }
            }
            if (KeyInput.isPressed(393280))
            {
                if (skill == null)
                {
                    Debug.logString("技能 ＮＵＬＬ");
                    return;
                }
                if (selectedOption() == 18)
                {
                    int cost = skill.getUpgradeCost();
                    // A skill at level 0 counts as fully upgraded and is never charged.
                    if (skill.level == 0)
                    {
                        GameCanvas.showInfo(DialogType.infoType, true, "已达最高等级", 30);
                    }
                    else if (cost > Item.points)
                    {
                        GameCanvas.showInfo(DialogType.infoType, true, "魂值不足,升级失败", 30);
                    }
                    else
                    {
                        GameCanvas.showInfo(DialogType.infoType, true, "升级成功", 30);
                        Item.addPoints(-cost);
                        skill.upgrade();
                    }
                    stage--;
                }
                else if (selectedOption() == 26)
                {
                    if (role.mp < skill.useCost)
                    {
                        GameCanvas.showInfo(DialogType.infoType, true, "灵气不足", 20);
                        return;
                    }
                    if (skill.hotkey != 2)
                    {
                        Debug.logString("技能类型不对，不是加血类型");
                        return;
                    }
                    // Healing is refused only when every member of the party is at full hp, even
                    // if the chosen targets are not.
                    boolean allFull = true;
                    for (int i = 0; i < party.length; i++)
                    {
                        if (party[i].hp < party[i].maxHp)
                        {
                            allFull = false;
                            break;
                        }
                    }
                    if (allFull)
                    {
                        GameCanvas.showInfo(DialogType.infoType, true, "生命值已满", 20);
                        return;
                    }

                    // useCost is paid once, then each chosen member gains maxHp times power over
                    // 100: 400 max hp at power 25 heals 100. Stage stays at 2 for another cast.
                    role.addMp(-skill.useCost);
                    for (int i = 0; i < selectedTargets.length; i++)
                    {
                        int amount = party[selectedTargets[i]].maxHp * skill.power / 100;
                        party[selectedTargets[i]].addHp(amount);
                    }
                    GameCanvas.showInfo(DialogType.infoType, true, "技能使用成功", 20);
                    return;
                }
            }
            else if (KeyInput.isPressed(524288)) // 取消
            {
                stage = 1;
            }
        }
    }

    // 刷新
    public void refreshTargets()
    {
        // The array is sized from group 0. Within one target count every group has the same length,
        // so copying group partyIndex fits. targetGroups always has three rows, so partyIndex must
        // stay below 3.
        selectedTargets = new byte[targetGroups[0].length];
        for (int i = 0; i < targetGroups[partyIndex].length; i++)
        {
            selectedTargets[i] = targetGroups[partyIndex][i];
        }
    }

    // 针对目标
    public void setTargetGroups(final Skill skill)
    {
        // A targetCount of 1 targets one member, 2 a pair, and any other count the whole party. With fewer
        // members, indices repeat or shrink so each row names only existing members.
        int count = party.length;
        if (skill.targetCount == 1)
        {
            if (count >= 3)
            {
                this.targetGroups = new byte[][]{{0}, {1}, {2}};
            }
            else if (count >= 2)
            {
                this.targetGroups = new byte[][]{{0}, {1}, {0}};
            }
            else
            {
                this.targetGroups = new byte[][]{{0}, {0}, {0}};
            }
        }
        else if (skill.targetCount == 2)
        {
            if (count >= 3)
            {
                this.targetGroups = new byte[][]{{0, 1}, {0, 2}, {1, 2}};
            }
            else if (count >= 2)
            {
                this.targetGroups = new byte[][]{{0, 1}, {0, 1}, {0, 1}};
            }
            else
            {
                this.targetGroups = new byte[][]{{0}, {0}, {0}};
            }
        }
        else
        {
            if (count >= 3)
            {
                this.targetGroups = new byte[][]{{0, 1, 2}, {0, 1, 2}, {0, 1, 2}};
            }
            else if (count >= 2)
            {
                this.targetGroups = new byte[][]{{0, 1}, {0, 1}, {0, 1}};
            }
            else
            {
                this.targetGroups = new byte[][]{{0}, {0}, {0}};
            }
        }
    }

    private void paintSkillPage(Graphics g)
    {
        Skill skill = null;
        // skill stays null for a member with no skills; only the description and upgrade view
        // depend on it.
        if (party[memberIndex].skills.length >= 1)
        {
            skill = party[memberIndex].getSkills(0)[listCursor];
        }
        if (slideOffset == 0)
        {
            paintSkillCard(g, posX, posY, memberIndex);
        }
        else
        {
            int step = (width - Math.abs(slideOffset)) / 5;
            if (step < 10)
            {
                step = 10;
            }
            // The skill card clip is narrower and taller than the team page clip: 28 px trimmed
            // from each side and 20 px added below.
            g.setClip(posX + 28, posY, width - 56, height + 20);
            if (slideOffset < 0)
            {
                int prevSlot = memberIndex - 1 < 0 ? memberCount - 1 : memberIndex - 1;
                paintSkillCard(g, posX + slideOffset, posY, prevSlot);
                paintSkillCard(g, posX + width + slideOffset, posY, memberIndex);
                slideOffset -= step;
                if (slideOffset <= -width)
                {
                    slideOffset = 0;
                }
            }
            else
            {
                int nextSlot = memberIndex + 1 > memberCount - 1 ? 0 : memberIndex + 1;
                paintSkillCard(g, posX + slideOffset, posY, nextSlot);
                paintSkillCard(g, posX - width + slideOffset, posY, memberIndex);
                slideOffset += step;
                if (slideOffset >= width)
                {
                    slideOffset = 0;
                }
            }
            GfxUtil.restoreClip(g);
        }
        if (memberCount == 3)
        {
            viewerSprite.setSequence(memberCount + memberIndex); // 位置
        }
        else
        {
            viewerSprite.setSequence(memberCount - 1 + memberIndex); // 位置
        }
        viewerSprite.draw(g, posX + width / 2, posY + 129);
        if (stage != 0 && skill != null)
        {
            GfxUtil.setClipAndSave(g, posX + 5, posY + 133, width - 10, 63);
            GfxUtil.drawWrappedText(g, skill.getDescription(), posX + 5, posY + 133, width - 10, 63, Graphics.TOP | Graphics.LEFT, GfxUtil.textColor);
            GfxUtil.restoreClip(g);
        }
        if (stage == 2)
        {
            // The upgrade view covers the page with skill.describe() and returns before the target
            // list.
            if (selectedOption() == 18)
            {
                paintFrameSection(g, posX, (posY + 27), width, 169);
                if (skill == null)
                {
                    Debug.logString("技能 null");
                    return;
                }
                GfxUtil.setClipAndSave(g, posX, posY + 30, width, 159);
                GfxUtil.drawWrappedText(g, skill.describe(), posX + 5, posY + 30, width - 10, 153, Graphics.TOP | Graphics.LEFT, GfxUtil.textColor);
                GfxUtil.restoreClip(g);
                return;
            }
            if (selectedOption() == 26) // 加血
            {
                paintTargetList(g, posX + 67, posY + 30, party, selectedTargets); // 目标
            }
        }
    }

    /**
     * Draws the name slot, a list box 75 by 86 and a 77 px header. paintMenuList sets listCount
     * here, and during a slide the current member's card is painted second, so listCount ends up
     * matching that member.
     */
    private void paintSkillCard(final Graphics g, final int x, final int y, final int idx) {
        paintCharSlot(g, x, y, idx);
        paintDialogBox(g, jiaoImage, x + 97, y + 31 + 17 - 15, 75, 86);
        paintTiledEdge(g, x + 96, y + 31, 77);
        fontSprite.setSequence(12);
        fontSprite.draw(g, x + 96 + 26, y + 46);
        Skill[] skills = party[idx].getSkills(0);
        final String[] sk = new String[skills.length];
        for (int i = 0; i < sk.length; ++i) {
            sk[i] = skills[i].name;
        }
        int indent = (79 - GameCanvas.charWidth * 3) / 2;
        if (indent <= 0) {
            indent = 2;
        }
        this.paintMenuList(g, x + 97 + indent, y + 50, 60, this.listCursor, sk, 16762692, 7890492, x + 95, 79, x + 164, y + 55, 50);
    }

    private void updateRealmPage()
    {
        if (stage == 1)
        {
            // Options 18 and 24 move to stage 2 and close the pop-up; option 28 clears the study
            // preview and closes it. The 786432 mask only closes the pop-up.
            if (menuOpen)
            {
                if (KeyInput.isPressed(393280))
                {
                    if (selectedOption() == 18)
                    {
                        stage++;
                        openSubMenu(centerX - 30, posY + 50, 59, null);
                    }
                    else if (selectedOption() == 24)
                    {
                        stage++;
                        openSubMenu(this.posX + 41, posY + 45, 59, null);
                    }
                    // This is a separate if, not an else: since closing keeps menuItems and
                    // subIndex, it still only matches when option 28 was chosen.
                    if (selectedOption() == 28)
                    {
                        pendingStudy = null;
                        openSubMenu(centerX - 30, posY + 50, 59, null);
                    }
                }
                else if (KeyInput.isPressed(786432))
                {
                    openSubMenu(this.posX + 41, posY + 45, 59, null);
                }
            }
            else if (KeyInput.isPressed(16896))
            {
                // realmCursor runs 0 to 8 and wraps.
                realmCursor = ++realmCursor > 8 ? (byte) 0 : realmCursor;
            }
            else if (KeyInput.isPressed(8200))
            {
                realmCursor = --realmCursor < 0 ? (byte) 8 : realmCursor;
            }
            else if (KeyInput.isPressed(65664))
            {
                slideOffset -= width / 5;
                memberIndex = ++memberIndex > memberCount - 1 ? 0 : memberIndex;
            }
            else if (KeyInput.isPressed(32800))
            {
                slideOffset += width / 5;
                memberIndex = (byte) (--memberIndex < 0 ? memberCount - 1 : memberIndex);
            }
            else if (KeyInput.isPressed(393280))
            {
                // A null realm means the slot is not learned yet.
                SkillLevel realm = party[memberIndex].getRealm(realmCursor);
                if (realm != null && realm.isMaxLevel())
                {
                    GameCanvas.showInfo(DialogType.infoType, true, "已达到最高境界", 30);
                    return;
                }
                // 只有学会上一境界才能开启下一境界
                boolean unlocked = false;
                if (realmCursor == 0 || realmCursor > 0 && party[memberIndex].getRealm(realmCursor - 1) != null)
                {
                    unlocked = true;
                }
                if (unlocked)
                {
                    byte[] optionIds;
                    // An unlearned slot builds a preview from realmIds and offers study (24); a
                    // learned one offers upgrade (18). 28 is always last.
                    if (realm == null)
                    {
                        pendingStudy = new SkillLevel(party[memberIndex].realmIds[realmCursor]);
                        optionIds = new byte[]{(byte) 24, (byte) 28};
                    }
                    else
                    {
                        optionIds = new byte[]{(byte) 18, (byte) 28};
                    }
                    openSubMenu(centerX - 30, posY + 50, 59, optionIds);
                }
                else
                {
                    GameCanvas.showInfo(DialogType.infoType, true,
                            "上一境界没有学习，暂不可开启", 30);
                }
            }
        }
        else if (stage == 2 && KeyInput.isPressed(393280))
        {
            if (selectedOption() == 24)
            {
                // A new SkillLevel is built and bound to the member; the preview in pendingStudy
                // is not the one learned. The price is half of getCost(): 300 costs 150.
                SkillLevel realm = new SkillLevel(party[memberIndex].realmIds[realmCursor]);
                int cost = realm.getCost() / 2;
                if (Item.points >= cost)
                {
                    realm.bindOwner(party[memberIndex]);
                    Item.addPoints(-cost);
                    GameCanvas.showInfo(DialogType.infoType, true, "学会：" + realm.name, 30);
                }
                else
                {
                    GameCanvas.showInfo(DialogType.infoType, true, "魂值不足,学习失败", 30);
                }
            }
            else if (selectedOption() == 18)
            {
                // levelUp() returns 0 on success, -1 when already at the top and -2 when soul is
                // short.
                int result = party[memberIndex].getRealm(realmCursor).levelUp();
                if (result == 0)
                {
                    GameCanvas.showInfo(DialogType.infoType, true, "升级成功", 30);
                }
                else if (result == -1)
                {
                    GameCanvas.showInfo(DialogType.infoType, true, "已达最高等级", 30);
                }
                else if (result == -2)
                {
                    GameCanvas.showInfo(DialogType.infoType, true, "魂值不足,升级失败", 30);
                }
            }
            // Both actions end here: the preview is cleared and stage goes back to the slot
            // buttons.
            pendingStudy = null;
            stage--;
        }
    }

    private void paintRealmPage(Graphics g)
    {
        SkillLevel realm = party[memberIndex].getRealm(realmCursor);
        paintFrame(g);
        paintInfoPanel(g, posY + 143, 53);
        if (slideOffset == 0)
        {
            paintRealmCard(g, posX, posY, memberIndex);
        }
        else
        {
            int step = (width - Math.abs(slideOffset)) / 5;
            if (step < 10)
            {
                step = 10;
            }
            g.setClip(posX + 28, posY, width - 56, height + 20);
            if (slideOffset < 0)
            {
                int prevSlot = memberIndex - 1 < 0 ? memberCount - 1 : memberIndex - 1;
                paintRealmCard(g, posX + slideOffset, posY, prevSlot);
                paintRealmCard(g, posX + width + slideOffset, posY, memberIndex);
                slideOffset -= step;
                if (slideOffset <= -width)
                {
                    slideOffset = 0;
                }
            }
            else
            {
                int nextSlot = memberIndex + 1 > memberCount - 1 ? 0 : memberIndex + 1;
                paintRealmCard(g, posX + slideOffset, posY, nextSlot);
                paintRealmCard(g, posX - width + slideOffset, posY, memberIndex);
                slideOffset += step;
                if (slideOffset >= width)
                {
                    slideOffset = 0;
                }
            }
            GfxUtil.restoreClip(g);
        }
        GfxUtil.setClipAndSave(g, posX + 1, posY + 26, width - 2, 117);
        // Each button has a lit frame frames[i] and a plain frame frames[i] + 1. The loop draws
        // eight buttons, so only the first eight table entries are used.
        byte[] frames = {31, 33, 35, 37, 39, 41, 43, 45, 47, 49};
        for (int i = 0; i < 8; i++)
        {
            int shift = 0;
            // The focused button moves 5 px toward the middle: the left column moves right and the
            // right column moves left.
            if (i == realmCursor && stage > 0)
            {
                shift = 5;
                labelSprite.setSequence(frames[i]);
            }
            else
            {
                labelSprite.setSequence(frames[i] + 1);
            }
            int bx;
            short by;
            if (i < 4)
            {
                bx = realmButtons[i][0] + shift;
                by = realmButtons[i][1];
                paintTiledEdge(g, bx, by, 44);
                labelSprite.draw(g, bx + 20, by + 3);
                // The highlight frame sits 6 px in from a left button's edge and 1 px in from a
                // right one.
                bx += 6;
            }
            else
            {
                bx = realmButtons[i][0] - shift;
                by = realmButtons[i][1];
                paintTiledEdge(g, bx, by, 44);
                labelSprite.draw(g, bx + 14, by + 3);
                bx++;
            }
            if (i == realmCursor && stage > 0)
            {
                paintFramePanel(g, bx, by, 37, 18, null);
            }
        }
        GfxUtil.restoreClip(g);
        if (memberCount == 3)
        {
            viewerSprite.setSequence(memberCount + memberIndex);
        }
        else
        {
            viewerSprite.setSequence(memberCount - 1 + memberIndex);
        }
        viewerSprite.draw(g, posX + width / 2, posY + 140);
        // In stage 2, a learned realm shows getInfoText. An unlearned one shows points, half the
        // study cost and the preview description, so pendingStudy must be set, which the confirm
        // path does for unlearned slots.
        if (stage == 2)
        {
            String text;
            if (realm != null)
            {
                text = realm.getInfoText();
            }
            else
            {
                text = "剩余魂器:" + Item.points + "/n"
                        + "*学习消耗魂气:" + pendingStudy.getCost() / 2 + "/n*"
                        + pendingStudy.getDescription();
            }
            // The text covers the page only for options 18 and 24.
            if (selectedOption() == 18 || selectedOption() == 24)
            {
                paintFrameSection(g, posX, posY + 27, width, 169);
                GfxUtil.drawPanel(g, text, posX + 2, posY + 32, width - 8, 130, GfxUtil.textColor);
            }
        }
        else
        {
            // Outside stage 2 the lower panel shows the realm description, or a notice that the
            // slot is not learned.
            String text;
            if (realm != null)
            {
                text = realm.getDescription();
            }
            else
            {
                text = "该境界尚未学习";
            }
            GfxUtil.drawPanel(g, text, posX + 2, posY + 143, width - 10, 53, GfxUtil.textColor);
        }
    }

    /**
     * Each call ticks baguaSprite and, at stage 1, bgSprite, so their animation advances twice per
     * frame while a slide paints two cards.
     */
    private void paintRealmCard(Graphics g, int x, int y, int idx)
    {
        if (baguaSprite != null)
        {
            baguaSprite.tick();
            baguaSprite.draw(g, x + width / 2, posY + 133);
        }
        BattleRole role = party[idx];
        // realms must have no more entries than realmSprites (9). Each learned slot shows frame
        // level - 1.
        for (int i = 0; i < role.realms.length; i++)
        {
            if (role.realms[i] != null)
            {
                realmSprites[i].setSequence(role.realms[i].level - 1);
                realmSprites[i].draw(g, x + width / 2, posY + 133);
            }
        }
        if (stage == 1)
        {
            bgSprite.setSequence(realmCursor);
            bgSprite.tick();
            bgSprite.draw(g, x + width / 2, posY + 133);
        }
        g.drawImage(nameImages[idx], x + 127, posY + 29, Graphics.TOP | Graphics.LEFT);
        GfxUtil.saveClip(g);
        GfxUtil.drawImage(g, tabImage, x + 30, posY + 109, 0, Graphics.TOP | Graphics.LEFT);
        GfxUtil.drawImage(g, tabImage, x + width - 60, posY + 109, 2, Graphics.TOP | Graphics.LEFT);
        // Both footer labels use their lit frames 47 and 49 only when realmCursor is 8; otherwise
        // they use 48 and 50.
        int frameOffset = 1;
        if (realmCursor == 8)
        {
            frameOffset = 0;
        }
        labelSprite.setSequence(47 + frameOffset);
        labelSprite.draw(g, x + 36, posY + 116);
        labelSprite.setSequence(49 + frameOffset);
        labelSprite.draw(g, x + width - 53, posY + 116);
    }

    private void updateTaskPage()
    {
        // Stage 1 picks between two lists; confirm activates the list with its cursor on the first
        // entry.
        if (stage == 1)
        {
            if (KeyInput.isPressed(393280))
            {
                stage++;
                setListActive(true);
                listCursor = 0;
            }
            else if (KeyInput.isPressed(32800))
            {
                menuIndex = --menuIndex < 0 ? (byte) 1 : menuIndex;
            }
            else if (KeyInput.isPressed(65664))
            {
                menuIndex = ++menuIndex > 1 ? (byte) 0 : menuIndex;
            }
        }
        else if (stage == 2)
        {
            moveListCursor();
        }
    }

    private void paintTaskPage(Graphics g)
    {
        paintTiledEdge(g, posX + 8, posY + 30, 160);
        byte[] icons = {6, 8};
        for (int i = 0; i < 2; i++)
        {
            if (menuIndex == i && stage == 1)
            {
                paintFramePanel(g, posX + 50 + 48 * i, posY + 33, 30, 13, null);
            }
            // Tab glyph frames 6 and 8 mark the selected tab, and 7 and 9 the other.
            paintGlyph(g, posX + 53 + 48 * i, posY + 33, i == menuIndex ? icons[i] : icons[i] + 1);
        }
        String[] names = null;
        String text = "";
        // Tab 0 shows only the single Notice.current; tab 1 lists all notices and shows the text
        // of the one under listCursor.
        if (menuIndex == 0)
        {
            if (Notice.current != null)
            {
                names = new String[1];
                names[0] = Notice.current.title;
                text = Notice.current.getText();
            }
        }
        else if (menuIndex == 1)
        {
            int size = Notice.notices.size();
            if (size > 0)
            {
                names = new String[size];
                for (int i = 0; i < size; i++)
                {
                    Notice task = (Notice) Notice.notices.elementAt(i);
                    names[i] = task.title;
                    if (i == listCursor)
                    {
                        text = task.getText();
                    }
                }
            }
        }
        // With no notices, names stays null, paintMenuList returns early and listCount keeps its
        // previous value.
        paintMenuList(g, posX + 17, posY + 54, 80, listCursor, names, 16762692, 7890492, posX + 4, 168, posX + 158, posY + 58, 69);
        GfxUtil.drawPanel(g, text, posX + 2, posY + 140, width - 4, 56, GfxUtil.textColor);
    }

    private void paintTextPage(Graphics g)
    {
        paintFrame(g);
        paintInfoPanel(g, posY + 133 - 100, 163);
        // Display-only page for state 6; it draws MenuScene.rulesText wrapped inside a 143 px clip
        // when the text exists.
        if (MenuScene.rulesText != null)
        {
            GfxUtil.setClipAndSave(g, posX + 10, posY + 143 - 100, width - 20, 143);
            GfxUtil.drawWrappedText(g, MenuScene.rulesText, posX + 10, posY + 143 - 100, width - 20, 143, Graphics.TOP | Graphics.LEFT, GfxUtil.textColor);
            GfxUtil.restoreClip(g);
        }
    }

    private void updateSaveLoadPage()
    {
        // Stage 1 cycles three sub-tabs: 0 saves, 1 loads and 2 sets volume. Changing sub-tab
        // returns the slot cursor to the first slot.
        if (stage == 1)
        {
            if (KeyInput.isPressed(393280))
            {
                stage++;
            }
            else if (KeyInput.isPressed(32800))
            {
                menuIndex = --menuIndex < 0 ? (byte) 2 : menuIndex;
                saveSlot = 0;
            }
            else if (KeyInput.isPressed(65664))
            {
                menuIndex = ++menuIndex > 2 ? (byte) 0 : menuIndex;
                saveSlot = 0;
            }
        }
        else if (stage == 2)
        {
            if (menuIndex == 0 || menuIndex == 1) // 存档读档
            {
                if (KeyInput.isPressed(393280))
                {
                    if (menuIndex == 0)
                    {
                        GameCanvas.gameScreen.saveGame(saveSlot);
                    }
                    else if (menuIndex == 1)
                    {
                        // Loading needs text in the slot's saveTimes entry; after loading, the
                        // menu closes through state 10.
                        if (!MapScene.saveTimes[saveSlot].equals(""))
                        {
                            GameCanvas.gameScreen.loadGame(saveSlot);
                            closeMenu();
                        }
                        else
                        {
                            GameCanvas.showInfo(DialogType.infoType, true, "没有存档", 20);
                        }

                    }
                }
                else if (KeyInput.isPressed(8200))
                {
                    saveSlot = --saveSlot < 0 ? (byte) 2 : saveSlot; // 0~2共3个格子
                }
                else if (KeyInput.isPressed(16896))
                {
                    saveSlot = ++saveSlot > 2 ? (byte) 0 : saveSlot; // 0~2共3个格子
                }
            }
            else if (menuIndex == 2) // 音量
            {
                if (KeyInput.isPressed(32800))
                {
                    // Volume moves in steps of 25 and is clamped to 0 to 100: 75 goes to 100 and
                    // stays there.
                    GameController.musicVolume -= 25;
                    if (GameController.musicVolume < 0)
                    {
                        GameController.musicVolume = 0;
                    }
                    GameController.setVolume(GameController.musicVolume);
                }
                else if (KeyInput.isPressed(65664))
                {
                    GameController.musicVolume += 25;
                    if (GameController.musicVolume > 100)
                    {
                        GameController.musicVolume = 100;
                    }
                    GameController.setVolume(GameController.musicVolume);
                }
            }
        }
    }

    private void paintSavePage(Graphics g) {
        paintWidePane(g);
        paintTiledEdge(g, (posX + 8), (posY + 30), 160);
        if (menuIndex != 2) // 存档 读档
        {
            int[] colors = new int[]{1315860, 3487029};
            for (int i = 0; i < 3; ++i) {
                int color2;
                // Slots are 43 px apart. The focused one at stage 2 gets the wider highlight panel
                // and the lit text colour, and each slot prints its saveTimes text.
                if (i == saveSlot && stage == 2) {
                    color2 = 16760064;
                    paintFramePanel(g, posX + 4, posY + 58 + i * 43, 168, 40, colors);
                }
                else
                {
                    color2 = 8018462;
                    paintStripedFrame(g, posX + 9, posY + 58 + i * 43, 158, 40, colors);
                }
                g.setColor(color2);
                g.drawString(MapScene.saveTimes[i], centerX, posY + 58 + i * 43 + 40 - 10, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        else // 音量
        {
            paintStripedFrame(g, posX + 16, (posY + 57), 144, 128, new int[]{1315860, 3487029});
            if (stage == 2)
            {
                paintFramePanel(g, posX + 17, (posY + 58), 142, 126, new int[]{1315860, 3487029});
            }
            paintVolumeBar(g, posX + 37, (posY + 104), 102, GameController.musicVolume);
        }
        byte[] iconList = new byte[]{12, 14, 16};
        // With music disabled only two tabs are drawn, moved 15 px right so the pair stays
        // centred.
        if (!MenuScene.musicEnabled)
        {
            iconList = new byte[]{12, 14};
        }
        if (iconList.length == 3) {
            for (int i = 0; i < iconList.length; ++i) {
                if (menuIndex == i && stage == 1) {
                    paintFramePanel(g, posX + 35 + 38 * i, posY + 33, 30, 13, null);
                }
                paintGlyph(g, posX + 38 + 38 * i, posY + 33, i == menuIndex ? iconList[i] : iconList[i] + 1);
            }
        } else {
            for (int i = 0; i < iconList.length; ++i) {
                if (menuIndex == i && stage == 1) {
                    paintFramePanel(g, posX + 50 + 38 * i, posY + 33, 30, 13, null);
                }
                paintGlyph(g, posX + 53 + 38 * i, posY + 33, i == menuIndex ? iconList[i] : iconList[i] + 1);
            }
        }
    }

    /**
     * The fill is value times 82 over 100 px wide, so 50 gives 41 px; the value text is
     * right-aligned at x + 102.
     */
    public void paintVolumeBar(final Graphics g, final int x, final int y, final int width, final int value)
    {
        paintTiledEdge(g, x, y, width);
        g.setColor(16761398);
        g.fillRect(x + 10, y + 3, value * 82 / 100, 4);
        g.setColor(13208576);
        g.fillRect(x + 10, y + 7, value * 82 / 100, 8);
        GfxUtil.drawNumber(g, numberImages[5], "" + value + "/", x + 102, y + 19, 7, 7, -1, Graphics.TOP | Graphics.RIGHT);
        GfxUtil.drawNumber(g, numberImages[2], "/", x - 3, y + 5, 7, 7, -1, Graphics.TOP | Graphics.RIGHT);
        GfxUtil.drawNumber(g, numberImages[1], "/", x + width + 3, y + 5, 7, 7, -1, Graphics.TOP | Graphics.LEFT);
    }

    public void updateShopPage()
    {
        // The shop has its own stage 0, because update's tab bar skips state 9. Sub-tab 0 buys and
        // 1 sells, and back closes the whole menu.
        if (stage == 0)
        {
            if (KeyInput.isPressed(32800))
            {
                menuIndex = --menuIndex < 0 ? (byte) 1 : menuIndex;
                scrollRow = 0;
                gridCursor = 0;
            }
            else if (KeyInput.isPressed(65664))
            {
                menuIndex = ++menuIndex > 1 ? (byte) 0 : menuIndex;
                scrollRow = 0;
                gridCursor = 0;
            }
            else if (KeyInput.isPressed(393280))
            {
                stage++;
            }
            else if (KeyInput.isPressed(524288))
            {
                closeMenu();
                return;
            }
        }
        else if (stage == 1)
        {
            // Confirm needs an item under the cursor. The item is refreshed after the cursor keys,
            // so paint sees the cell the cursor just moved to.
            if (KeyInput.isPressed(393280))
            {
                if (selectedItem != null)
                {
                    stage++;
                }
            }
            else if (KeyInput.isPressed(8200))
            {
                stepCursorBack(5);
            }
            else if (KeyInput.isPressed(16896))
            {
                stepCursorForward(5);
            }
            else if (KeyInput.isPressed(32800))
            {
                stepCursorBack(1);
            }
            else if (KeyInput.isPressed(65664))
            {
                stepCursorForward(1);
            }
            // With sortMode 0, buying picks from bag 3 (Item.shopItems) and selling from the
            // bagCategory bag; sortMode 1 uses Item.shopItems for both.
            if (sortMode == 0)
            {
                if (menuIndex == 0)
                {
                    selectedItem = Item.getBag(3)[gridCursor];
                }
                else if (menuIndex == 1)
                {
                    selectedItem = Item.getBag(bagCategory)[gridCursor];
                }
            }
            else if (sortMode == 1)
            {
                selectedItem = Item.shopItems[gridCursor];
            }
            if (KeyInput.isPressed(524288))
            {
                selectedItem = null;
                stage--;
            }
        }
        else if (stage == 2)
        {
            // Buying allows 1 to 99 copies; selling allows 1 up to the owned count.
            if (KeyInput.isPressed(32800))
            {
                if (menuIndex == 0)
                {
                    quantity = --quantity > 1 ? quantity : (short) 1;
                }
                else if (menuIndex == 1)
                {
                    quantity = --quantity > 1 ? quantity : (short) 1;
                }
            }
            else if (KeyInput.isPressed(65664))
            {
                if (menuIndex == 0)
                {
                    quantity = ++quantity < 100 ? quantity : (short) 99;
                }
                else if (menuIndex == 1)
                {
                    quantity = ++quantity < selectedItem.getCount() ? quantity : selectedItem.getCount();
                }
            }
            else if (KeyInput.isPressed(393280))
            {
                if (menuIndex == 0)
                {
                    if (selectedItem != null)
                    {
                        // Total price is price times quantity: 4 copies at 30 cost 120, checked
                        // against Item.money before any copy is added.
                        int cost = selectedItem.price * quantity;
                        if (Item.money >= cost)
                        {
                            boolean added = false;
                            int n;
                            for (n = 0; n < quantity; ++n)
                            {
                                // Each bought copy is made with copyItem for bagCategory and added
                                // one at a time, so n counts how many fitted; if 2 of 4 fit, the
                                // charge is 60.
                                added = Item.addItem(Item.copyItem(bagCategory, selectedItem), bagCategory);
                                if (!added)
                                {
                                    break;
                                }
                            }
                            // All copies cost the whole price; when the bag fills first, only the
                            // copies that fit are paid for.
                            if (added)
                            {
                                Item.addMoney(-cost);
                                GameCanvas.showInfo(DialogType.infoType, true, "购买成功", 20);
                            }
                            else
                            {
                                Item.addMoney(-selectedItem.price * n);
                                GameCanvas.showInfo(DialogType.infoType, false, Main.bagFullText, 40);
                            }
                        }
                        else
                        {
                            GameCanvas.showInfo(DialogType.infoType, true, "金钱不足", 20);
                        }
                    }
                }
                else if (menuIndex == 1 && selectedItem != null)
                {
                    // Selling removes the copies one by one, then pays quantity times sellPrice: 4
                    // at 12 gives 48.
                    for (int j = 0; j < quantity; ++j)
                    {
                        Item.removeItem(selectedItem, bagCategory);
                    }
                    Item.addMoney(quantity * selectedItem.sellPrice);
                    GameCanvas.showInfo(DialogType.infoType, true, "出售成功", 20);
                }
                // Every confirm resets the count and returns to the grid.
                resetQuantity();
                stage--;
            }
        }
    }

    /**
     * Uses paintHeader instead of paintFrame, so the shop has no arrow or title line sprite, and
     * the grid sits 21 px higher than the item page grid.
     */
    public void paintShopPage(final Graphics g) {
        this.paintHeader(g);
        final int textX = this.posX + 3;
        final int textY = this.posY + 140 + 2;
        final int textH = 56;
        this.paintInfoPanel(g, textY - 2, textH);
        paintTiledEdge(g, (this.posX + 8), (this.posY + 9), 160);
        final byte[] tabGlyphs = {51, 53};
        for (int i = 0; i < 2; ++i) {
            if (menuIndex == i && this.stage == 0) {
                paintFramePanel(g, this.posX + 46 + 53 * i, this.posY + 12, 30, 13, null);
            }
            paintGlyph(g, this.posX + 49 + 53 * i, this.posY + 12, (i == menuIndex) ? tabGlyphs[i] : (tabGlyphs[i] + 1));
        }
        GfxUtil.setClipAndSave(g, this.posX + 10, this.posY + 33, 143, 79);
        for (int j = 0; j < slotPositions.length; ++j) {
            boolean selected = false;
            if (j == this.gridCursor && this.stage == 1) {
                selected = true;
            }
            byte iconId = -1;
            short count = 0;
            Item[] bag = Item.getBag(3);
            // Buying shows bag 3 and selling shows the bagCategory bag; counts appear only when
            // selling from a bag other than bag 1.
            if (menuIndex == 1) {
                bag = Item.getBag(bagCategory);
            }
            boolean showCount = false;
            if (menuIndex == 1 && bagCategory != 1) {
                showCount = true;
            }
            if (bag != null && bag[j] != null) {
                iconId = bag[j].iconId;
                count = bag[j].getCount();
            }
            this.paintItemSlot(g, iconId, this.posX + slotPositions[j][0], this.posY + slotPositions[j][1] - 21 - this.scrollRow * 26, selected, showCount, count);
        }
        GfxUtil.restoreClip(g);
        paintScrollBar(g, this.posX + 158, this.posY + 37, this.currentRow, this.rowCount, 60);
        final int[] colors = {1315860, 3947580, 2960685, 0};
        paintGradientBar(g, this.posX + 10, (this.posY + 111), 156, 23, colors);
        if (this.selectedItem != null) {
            GfxUtil.setClipAndSave(g, textX, textY, this.width - 6, textH - 4);
            GfxUtil.drawWrappedText(g, this.selectedItem.getDescription(), textX, textY, this.width - 6, textH - 8, Graphics.TOP | Graphics.LEFT, GfxUtil.textColor);
            GfxUtil.restoreClip(g);
        }
        // The price shown is the buy price on tab 0 and sellPrice on tab 1; at stage 2 the box
        // total is that price times quantity.
        short price = 0;
        if (this.selectedItem != null) {
            if (menuIndex == 0) {
                price = this.selectedItem.price;
            }
            else if (menuIndex == 1) {
                price = this.selectedItem.sellPrice;
            }

        }
        fontSprite.setSequence(9);
        fontSprite.draw(g, this.posX + 19, this.posY + 129);
        GfxUtil.drawNumber(g, numberImages[4], "" + price, this.posX + 19 + 33, this.posY + 120, 6, 7, -1, Graphics.TOP | Graphics.LEFT);
        fontSprite.setSequence(10);
        fontSprite.draw(g, this.posX + 19 + 76, this.posY + 129);
        GfxUtil.drawNumber(g, numberImages[4], "" + Item.money, this.posX + 19 + 76 + 33, this.posY + 120, 6, 7, -1, Graphics.TOP | Graphics.LEFT);
        if (this.stage == 2) {
            int total = price * this.quantity;
            this.paintQuantityBox(g, this.posX + 8, this.posY + 28, "总价:" + total);
        }
    }

    private void updateExitPage()
    {
        // Stage 1 picks between the two entries; stage 2 waits for the 262144 mask before acting.
        if (stage == 1)
        {
            moveListCursor();
            if (KeyInput.isPressed(393280))
            {
                stage++;
            }
        }
        else if (stage == 2 && KeyInput.isPressed(262144))
        {
            if (listCursor == 0) // 返回游戏
            {
                closeMenu();
            }
            else if (listCursor == 1) // 返回主菜单
            {
                // Return to the title: the HUD flag is restored and assets are dropped before all
                // screens are cleared.
                MapScene.hudVisible = true;
                resetState();
                GameCanvas.clearScreens();
                GameCanvas.showTitleScreen(0, 100);
            }
        }
    }

    private void paintExitPage(Graphics g)
    {
        paintWidePane(g);
        paintTiledEdge(g, (posX + 8), posY + 30, 160);
        if (fontSprite != null)
        {
            fontSprite.setSequence(7);
            fontSprite.draw(g, posX + 64, posY + 46);
        }
        String[] opts = {"返回游戏", "返回主菜单"};
        paintMenuList(g, posX + 17, posY + 54, height - 54, listCursor, opts, 16762692, 7890492, posX + 4, 168, posX + 158, posY + 58, 69);
        if (stage == 2)
        {
            paintInfoPanel(g, posY + 133, 63);
            g.setColor(GfxUtil.textColor);
            g.drawString("确定该操作？", centerX, posY + 148, Graphics.TOP | Graphics.HCENTER);
        }

    }

    // 关闭菜单
    public void closeMenu()
    {
        // Sets state 10; update closes the screen at the end of the frame in which it sees that
        // state.
        setState(10);
    }

    /**
     * Draws inside a saved clip. The fill is either a grid of tileImage (width / tileW columns,
     * one extra row to reach the bottom edge) or a flat colour. Then image is repeated along the
     * top edge, and finally dark lines are drawn at both sides. A null image gives a black fill.
     */
    public static void paintFrameBox(final Graphics g, final Image image, final Image tileImage, final int x, final int y, final int width, final int height, final boolean b) {
        GfxUtil.setClipAndSave(g, x, y, width, height);
        if (image != null) {
            if (tileImage != null) {
                final int tileW = tileImage.getWidth();
                final int tileH = tileImage.getHeight();
                final int cols = width / tileW;
                final int rows = height / tileH + 1;
                for (int i = 0; i < cols; ++i) {
                    for (int j = 0; j < rows; ++j) {
                        g.drawImage(tileImage, x + i * tileW, y + j * tileH, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            else {
                g.setColor(3949123);
                g.fillRect(x, y, width, height);
            }
            final int imageW = image.getWidth();
            final int count = width / imageW;
            for (int k = 0; k < count; ++k) {
                g.drawImage(image, x + k * imageW, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            g.setColor(0);
            g.fillRect(x, y, width, height);
        }
        g.setColor(2039583);
        g.drawLine(x, y, x, y + height);
        g.drawLine(x + width - 1, y, x + width - 1, y + height);
        GfxUtil.restoreClip(g);
    }

    //渐变条
    public static void paintGradientBar(Graphics g, int x, int y, int width, int len, int[] colors)
    {
        // Each colour but the last draws one line from the top and a mirrored one from the bottom;
        // the last colour fills the middle. With four colours and len 20, lines go at rows 0 to 2
        // and 20 to 18, and the fill covers rows 4 to 16.
        width--;
        for (int i = 0; i < colors.length - 1; i++)
        {
            g.setColor(colors[i]);
            g.drawLine(x, y + i, x + width, y + i);
            g.drawLine(x, y + len - i, x + width, y + len - i);
        }
        g.setColor(colors[colors.length - 1]);
        g.fillRect(x, y + colors.length, width + 1, len - 2 * colors.length + 1);
    }

    // 层层内缩的填充框
    public static void paintStripedFrame(final Graphics g, final int x, final int y, final int w, final int h, final int[] colors) {
        // Each colour is inset one more pixel on every side: with two colours, the second fills (w
        // - 2) by (h - 2) inside the first.
        for (int i = 0; i < colors.length; ++i) {
            g.setColor(colors[i]);
            g.fillRect(x + i, y + i, w - 2 * i, h - 2 * i);
        }
    }

    /**
     * The panel edge image has 11 px caps, and its middle is tiled. With an image 40 px wide the
     * middle piece is 18 px, and a width of 160 gives (160 - 22) / 18 + 1 = 8. Seven middle pieces
     * are drawn from the left, then one right-aligned piece and the right cap cover the remainder.
     */
    public void paintTiledEdge(final Graphics g, final int x, final int y, final int width)
    {
        final int imageW = panelEdgeImage.getWidth();
        final int imageH = panelEdgeImage.getHeight();
        final int middleW = imageW - 11 - 11;
        final int count = (width - 11 - 11) / middleW + 1;
        // 左右各11像素为端头，中间部分平铺
        GfxUtil.drawImageRegion(g, panelEdgeImage, x, y, 0, 0, 11, imageH, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < count - 1; ++i)
        {
            GfxUtil.drawImageRegion(g, panelEdgeImage, x + 11 + middleW * i, y, 11, 0, middleW, imageH, 0, Graphics.TOP | Graphics.LEFT);
        }
        GfxUtil.drawImageRegion(g, panelEdgeImage, x + width - 11, y, 11, 0, middleW, imageH, 0, Graphics.TOP | Graphics.RIGHT);
        GfxUtil.drawImageRegion(g, panelEdgeImage, x + width, y, imageW - 11, 0, 11, imageH, 0, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Fills the strip and places two copies of backImage2 meeting at centerX above it, plus a
     * divider under it when lineImage is loaded.
     */
    public void paintInfoPanel(final Graphics g, final int y, final int h) {
        g.setColor(1973790);
        g.fillRect(posX, y, width, h);
        g.drawImage(backImage2, centerX, y + 1, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(backImage2, centerX, y + 1, Graphics.BOTTOM | Graphics.LEFT);
        if (lineImage != null) {
            final int lineY = y + h;
            GfxUtil.drawImage(g, lineImage, centerX, lineY, 1, Graphics.TOP | Graphics.RIGHT);
            GfxUtil.drawImage(g, lineImage, centerX, lineY, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void paintPanel(Graphics g)
    {
        paintFrame(g);
        paintInfoPanel(g, (posY + 133), 63);
    }

    /**
     * Frame plus a striped grid area 158 by 92 and a shorter info panel at posY + 140, the layout
     * of the item and task pages.
     */
    public void paintTwoPane(Graphics g)
    {
        paintFrame(g);
        int[] c = new int[]{1315860, 2302755};
        paintStripedFrame(g, (posX + 9), posY + 47, 158, 92, c);
        paintInfoPanel(g, posY + 140, 56);
    }

    /**
     * Frame plus one tall striped area down to the divider, used by the save and exit pages.
     */
    public void paintWidePane(final Graphics g) {
        paintFrame(g);
        paintStripedFrame(g, (posX + 9), posY + 47, 158, 152, new int[]{1315860, 2302755});
        if (lineImage != null) {
            GfxUtil.drawImage(g, lineImage, centerX, posY + 140 + 57, 1, Graphics.TOP | Graphics.RIGHT);
            GfxUtil.drawImage(g, lineImage, centerX, posY + 140 + 57, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Like paintFrame but without the arrow and title line sprites, and with the striped area
     * starting at posY + 26.
     */
    public void paintHeader(final Graphics g) {
        g.drawImage(backImage5, posX, posY, Graphics.BOTTOM | Graphics.LEFT);
        paintFrameBox(g, borderImage, borderClip, posX, posY, width, height - 4, true);
        titleSprite.draw(g, posX, posY + 4);
        paintStripedFrame(g, (posX + 9), posY + 26, 158, 152, new int[]{1315860, 2302755});
        if (lineImage != null) {
            GfxUtil.drawImage(g, lineImage, centerX, posY + 140 + 57, 1, Graphics.TOP | Graphics.RIGHT);
            GfxUtil.drawImage(g, lineImage, centerX, posY + 140 + 57, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Ticks arrowSprite and titleLineSprite on every call, so their animation advances once per
     * paint; titleSprite is drawn last so it sits on top.
     */
    private void paintFrame(Graphics g) // 绘制页面框架
    {
        g.drawImage(backImage5, posX, posY, Graphics.BOTTOM | Graphics.LEFT);
        paintFrameBox(g, borderImage, borderClip, posX, posY, width, height - 4, true);
        g.drawImage(backImage, (centerX), ((posY + 26)), Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(backImage, (centerX), ((posY + 26)), Graphics.BOTTOM | Graphics.LEFT);
        arrowSprite.tick();
        arrowSprite.draw(g, centerX, posY + 24);
        titleLineSprite.tick();
        titleLineSprite.draw(g, centerX, posY + 24);
        titleSprite.draw(g, posX, posY + 4);
    }

    /**
     * A rounded highlight. The optional striped fill is inset 1 px, an outer light outline has cut
     * corners, a dark inner outline sits 1 px in, and eight corner pixels finish the bevel.
     */
    public static void paintFramePanel(final Graphics g, final int x, final int y, final int w, final int h, final int[] colors) {
        if (colors != null) {
            paintStripedFrame(g, x + 1, y + 1, w - 2, h - 2, colors);
        }
        g.setColor(15247900);
        g.drawLine(x + 1, y, x + w - 2, y);
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        g.drawLine(x, y + 1, x, y + h - 2);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        g.setColor(1315860);
        g.drawLine(x + 2, y + 1, x + w - 3, y + 1);
        g.drawLine(x + 2, y + h - 2, x + w - 3, y + h - 2);
        g.drawLine(x + 1, y + 2, x + 1, y + h - 3);
        g.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 3);
        g.setColor(8417819);
        g.drawLine(x, y, x, y);
        g.drawLine(x + 1, y + 1, x + 1, y + 1);
        g.drawLine(x, y + h - 1, x, y + h - 1);
        g.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
        g.drawLine(x + w - 1, y, x + w - 1, y);
        g.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);
        g.drawLine(x + w - 1, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
    }

    /**
     * Reads the array from the last openSubMenu call that had options; it still answers after the
     * pop-up closes.
     */
    public int selectedOption()
    {
        return menuItems[subIndex];
    }

    public void updateMenuCursor()
    {
        if (KeyInput.isPressed(8200))
        {
            // Wraps inside menuItems: with three options, stepping back from 0 gives 2.
            subIndex = (byte) (--subIndex < 0 ? menuItems.length - 1 : subIndex);
        }
        else if (KeyInput.isPressed(16896))
        {
            subIndex = ++subIndex > menuItems.length - 1 ? 0 : subIndex;
        }
    }

    /**
     * Position and width are stored on every call. A non-null array opens the pop-up with the
     * cursor on its first entry. Null only closes it and keeps menuItems and subIndex, so
     * selectedOption still reports the option that was just chosen.
     */
    public void openSubMenu(int x, int y, int width, byte[] items)
    {
        menuX = x;
        menuY = y;
        menuWidth = width;
        if (items != null)
        {
            subIndex = 0;
            menuItems = items;
            menuOpen = true;
        }
        else
        {
            menuOpen = false;
        }
    }

    public void paintOptionBox(Graphics g)
    {
        if (!menuOpen)
        {
            return;
        }
        int step = 19;
        int bx = menuX;
        int by = menuY;
        int bw = menuWidth;
        // Box height is 18 plus 19 per option: three options make 75.
        int bh = 10 + menuItems.length * step + 8;
        paintDialogBox(g, jiaoImage, bx, by, bw, bh);
        for (int i = 0; i < menuItems.length; i++)
        {
            if (subIndex == i)
            {
                paintFramePanel(g, bx + 4, by + 10 + step * i, bw - 8, 17, new int[]{1315860, 3487029});
                // Option ids double as labelSprite frames. The highlighted entry uses frame id
                // and the others use id + 1, so every id needs its plain frame directly after it
                // in the sprite.
                labelSprite.setSequence(menuItems[i]);
            }
            else
            {
                labelSprite.setSequence(menuItems[i] + 1);
            }
            // The label is centred using getFrameWidth of the sequence just set.
            labelSprite.draw(g, bx + (bw - labelSprite.getFrameWidth()) / 2, by + 13 + i * 19);
        }
    }

    /**
     * Fills with two striped layers, draws double top and bottom lines, then places image at the
     * four corners with transforms 1, 3, 0 and 2. image must not be null.
     */
    public static void paintDialogBox(Graphics g, Image image, int x, int y, int w, int h)
    {
        int iw = image.getWidth();
        int ih = image.getHeight();
        paintStripedFrame(g, x + 1, y, w - 2, h, new int[]{723723, 2302755});
        g.setColor(791562);
        g.drawLine(x + 2, y, x + w - 4, y);
        g.drawLine(x + 2, y + h - 1, x + w - 4, y + h - 1);
        g.setColor(5144364);
        g.drawLine(x + 2, y + 1, x + w - 4, y + 1);
        g.drawLine(x + 2, y + h - 2, x + w - 4, y + h - 2);
        GfxUtil.drawImage(g, image, x, y, 1, Graphics.TOP | Graphics.LEFT);
        GfxUtil.drawImage(g, image, x + w - iw, y, 3, Graphics.TOP | Graphics.LEFT);
        GfxUtil.drawImage(g, image, x, y + h - ih, 0, Graphics.TOP | Graphics.LEFT);
        GfxUtil.drawImage(g, image, x + w - iw, y + h - ih, 2, Graphics.TOP | Graphics.LEFT);
    }

    //边框
    public static void paintCornerFrame(final Graphics g, final Image corner, final Image background, final int x, final int y, final int w, final int h) {
        final int width = corner.getWidth();
        final int height = corner.getHeight();
        if (background == null) {
            paintStripedFrame(g, x + 1, y, w - 2, h, new int[]{723723, 2367504});
        }
        else {
            g.drawImage(background, x + 1, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(791562);
        g.drawLine(x + 2, y, x + w - 4, y);
        g.drawLine(x + 2, y + 2, x + w - 4, y + 2);
        g.drawLine(x + 2, y + h - 1, x + w - 4, y + h - 1);
        g.drawLine(x + 2, y + h - 3, x + w - 4, y + h - 3);
        g.setColor(5144364);
        g.drawLine(x + 2, y + 1, x + w - 4, y + 1);
        g.drawLine(x + 2, y + h - 2, x + w - 4, y + h - 2);
        g.setColor(791562);
        g.drawLine(x, y, x, y + h - 1);
        g.drawLine(x + 2, y + 5, x + 2, y + h - 5);
        g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
        g.drawLine(x + w - 3, y + 5, x + w - 3, y + h - 5);
        g.setColor(5144364);
        g.drawLine(x + 1, y, x + 1, y + h - 1);
        g.drawLine(x + w - 2, y, x + w - 2, y + h - 2);
        GfxUtil.drawImage(g, corner, x, y, 1, Graphics.TOP | Graphics.LEFT);
        GfxUtil.drawImage(g, corner, x + w - width, y, 3, Graphics.TOP | Graphics.LEFT);
        GfxUtil.drawImage(g, corner, x, y + h - height, 0, Graphics.TOP | Graphics.LEFT);
        GfxUtil.drawImage(g, corner, x + w - width, y + h - height, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The slot frame is always drawn, and the highlight sits inside it. A negative iconId stops
     * after the frame, and the icon and count appear only for a count above 0.
     */
    public void paintItemSlot(final Graphics g, final int iconId, final int x, final int y, final boolean selected, final boolean showCount, final int count) {
        final int width = iconKImage.getWidth();
        final int height = iconKImage.getHeight();
        g.drawImage(iconKImage, x, y, Graphics.TOP | Graphics.LEFT);
        if (selected) {
            paintFramePanel(g, x + 1, y + 1, width - 3, height - 3, null);
        }
        if (iconId < 0) {
            return;
        }
        if (iconSprite != null && count > 0) {
            iconSprite.setSequence(iconId);
            iconSprite.draw(g, x + width / 2, y + height);
        }
        if (showCount && count > 0) {
            GfxUtil.drawNumber(g, numberImages[4], "" + count, x + width - 1, y + height - 8, 6, 7, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // 滚动条
    public static void paintScrollBar(Graphics g, int x, int y, int position, int total, int length)
    {
        g.setColor(1315860);
        g.fillRect(x, y, 3, length);
        g.setColor(6579300);
        g.fillRect(x, y + length * position / total, 3, length / 7);
        g.setColor(6579300);
        g.drawLine(x + 1, y - 5, x + 1, y - 5);
        g.drawLine(x, y - 4, x + 2, y - 4);
        g.drawLine(x - 1, y - 3, x + 3, y - 3);
        g.drawLine(x - 1, y + length + 3, x + 3, y + length + 3);
        g.drawLine(x, y + length + 4, x + 2, y + length + 4);
        g.drawLine(x + 1, y + length + 5, x + 1, y + length + 5);
    }

    public void paintGlyph(Graphics g, int x, int y, int frame)
    {
        if (labelSprite != null)
        {
            labelSprite.setSequence(frame);
            labelSprite.draw(g, x, y);
        }
    }

    // 小三角箭头，direction 0上 1下 2左 3右
    public static void paintArrow(Graphics g, int x, int y, int color, int direction)
    {
        // Each arrow spans 5 px across 3 rows; direction 3 at (x, y) draws a 5 px column at x
        // narrowing to a single pixel at (x + 2, y + 2).
        g.setColor(color);
        if (direction == 0)
        {
            g.drawLine(x + 2, y, x + 2, y);
            g.drawLine(x + 1, y + 1, x + 3, y + 1);
            g.drawLine(x, y + 2, x + 4, y + 2);
        }
        else if (direction == 1)
        {
            g.drawLine(x, y, x + 4, y);
            g.drawLine(x + 1, y + 1, x + 3, y + 1);
            g.drawLine(x + 2, y + 2, x + 2, y + 2);
        }
        else if (direction == 2)
        {
            g.drawLine(x, y + 2, x, y + 2);
            g.drawLine(x + 1, y + 1, x + 1, y + 3);
            g.drawLine(x + 2, y, x + 2, y + 4);
        }
        else if (direction == 3)
        {
            g.drawLine(x, y, x, y + 4);
            g.drawLine(x + 1, y + 1, x + 1, y + 3);
            g.drawLine(x + 2, y + 2, x + 2, y + 2);
        }
    }

    /**
     * Does nothing when getActionState() is 3. Otherwise it restores healPercent of max plus healBase:
     * 20% of 400 plus 50 gives 130.
     */
    private static void restoreHp(BattleRole role, Medicine medicine, boolean show)
    {
        if (role.getActionState() != 3)
        {
            int amount = medicine.healPercent * role.maxHp / 100 + medicine.healBase;
            role.addHp(amount);
            if (show)
            {
                role.setBubble(amount, 0);
            }
        }
    }

    /**
     * Same formula as restoreHp but on maxMp: 10% of 200 plus 30 gives 50, with the same
     * action-state guard.
     */
    private static void restoreMp(BattleRole role, Medicine medicine, boolean show)
    {
        if (role.getActionState() != 3)
        {
            int amount = medicine.healPercent * role.maxMp / 100 + medicine.healBase;
            role.addMp(amount);
            if (show)
            {
                role.setBubble(amount, 0);
            }
        }
    }

    /**
     * Linear search by getId that skips null entries and returns null when no member matches.
     */
    public static BattleRole findRole(int id)
    {
        for (int i = 0; i < party.length; i++)
        {
            if (party[i] != null && party[i].getId() == id)
            {
                return party[i];
            }
        }
        return null;
    }

    // 判断药品对目标是否有效
    public static boolean canUseItem(BattleRole[] roles, Item item)
    {
        Medicine medicine = (Medicine) item;
        Debug.logString("useType -----------: " + medicine.category);
        boolean handled = false;
        for (int i = 0; i < roles.length; i++)
        {
            BattleRole role = roles[i];
            if ((medicine.category & 4) != 0 && !handled)
            {
                for (int j = 0; j < roles.length; j++)
                {
                    if (roles[i].hp <= 0)
                    {
                        return true;
                    }
                }
            }
            if ((medicine.category & 1) != 0 && (medicine.category & 4) == 0 && !handled)
            {
                for (int j = 0; j < roles.length; j++)
                {
                    BattleRole target = roles[i];
                    if (target.hp < target.maxHp && target.hp > 0)
                    {
                        return true;
                    }
                }
            }
            if ((medicine.category & 2) != 0 && (medicine.category & 4) == 0 && !handled)
            {
                for (int j = 0; j < roles.length; j++)
                {
                    BattleRole target = roles[i];
                    if (target.mp < target.maxMp && target.hp > 0)
                    {
                        return true;
                    }
                }
            }
            if ((medicine.category & 8) != 0 && !handled)
            {
                for (int j = 0; j < roles.length; j++)
                {
                    BattleRole target = roles[i];
                    if (target.statusTimers[9] > 0 && target.hp > 0)
                    {
                        return true;
                    }
                }
            }
            if ((medicine.category & 0x10) != 0 && !handled)
            {
                for (int j = 0; j < roles.length; j++)
                {
                    BattleRole target = roles[i];
                    if (target.statusTimers[8] > 0 && target.hp > 0)
                    {
                        return true;
                    }
                }
            }
            if ((medicine.category & 0x20) != 0 && role.hp > 0)
            {
                return true;
            }
            if ((medicine.category & 0x80) != 0 && !handled)
            {
                for (int j = 0; j < roles.length; j++)
                {
                    BattleRole target = roles[i];
                    if ((target.statusTimers[9] > 0 || target.statusTimers[7] > 0 || target.statusTimers[10] > 0 || target.statusTimers[3] > 0
                            || target.statusTimers[8] > 0 || target.statusTimers[5] > 0) && target.hp > 0)
                    {
                        return true;
                    }
                }
            }
            if ((medicine.category & 0x100) != 0 && !handled)
            {
                for (int j = 0; j < roles.length; j++)
                {
                    BattleRole target = roles[i];
                    if (target.statusTimers[7] > 0 && target.hp > 0)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Applies every category (use) bit to each role in turn, then removes one item from bag 0, however
     * many roles were affected.
     */
    public static void useItem(BattleRole[] roles, Item item, boolean show)
    {
        Medicine medicine = (Medicine) item;
        Debug.logString("useType -----------: " + medicine.category);
        for (int i = 0; i < roles.length; i++)
        {
            BattleRole role = roles[i];
            // Bit 4 revives the role and heals hp; the medicine with id 18 also restores mp.
            if ((medicine.category & 4) != 0)
            {
                role.revive();
                restoreHp(role, medicine, show);
                if (medicine.getId() == 18)
                {
                    restoreMp(role, medicine, show);
                }
            }
            // Every other bit applies only to a role whose hp is above 0 at that moment.
            if ((medicine.category & 1) != 0 && role.hp > 0)
            {
                restoreHp(role, medicine, show);
            }
            if ((medicine.category & 2) != 0 && role.hp > 0)
            {
                restoreMp(role, medicine, show);
            }
            if ((medicine.category & 8) != 0 && role.hp > 0)
            {
                role.clearStun();
            }
            if ((medicine.category & 0x10) != 0 && role.hp > 0)
            {
                role.clearConfusion();
            }
            if ((medicine.category & 0x20) != 0 && role.hp > 0)
            {
                // Bit 0x20 acts on the role Main reports as current, not on the chosen target.
                BattleRole current = Main.getInstance().getCurrentActor();
                if (current != null)
                {
                    current.itemEndsTurn = false;
                }
            }
            if ((medicine.category & 0x80) != 0 && role.hp > 0)
            {
                role.clearAllStatus();
            }
            // Bit 0x100 also needs statusTimers[7] above 0 before clearPoison is called.
            if ((medicine.category & 0x100) != 0 && role.statusTimers[7] > 0 && role.hp > 0)
            {
                role.clearPoison();
            }
        }
        Item.removeItem(medicine, 0);
    }

    /**
     * Sets listActive. That flag lets moveListCursor move
     * listCursor and lets paintMenuList draw the highlight. The option pop-up is a separate thing,
     * controlled by menuOpen through openSubMenu.
     */
    public void setListActive(boolean active)
    {
        this.listActive = active;
    }

    // 列表光标上下移动
    public int moveListCursor()
    {
        // Returns the mask that moved the cursor, or -1. Wrapping uses listCount from the last
        // paint: with 4 entries, moving forward from 3 gives 0.
        if (!listActive)
        {
            return -1;
        }
        if (KeyInput.isPressed(16896))
        {
            listCursor = ++listCursor > this.listCount - 1 ? 0 : listCursor;
            return 16896;
        }
        if (KeyInput.isPressed(8200))
        {
            listCursor = (byte) (--listCursor < 0 ? listCount - 1 : listCursor);
            return 8200;
        }
        return -1;
    }

    public void paintMenuList(Graphics g, int x, int y, int maxHeight, int cursor, String[] items, int selectedColor, int color, int boxX, int boxWidth, int barX, int barY, int barHeight)
    {
        if (items == null)
        {
            return;
        }
        // listCount is only written here, during paint, and moveListCursor reads it during
        // update. So the cursor range always follows the list painted most recently.
        listCount = (byte) items.length;
        // Row pitch is fontHeight + 4. scrollThreshold is one more than the index of the first row
        // that goes past maxHeight; with a pitch of 16 and maxHeight 60, row 3 reaches 64, so it
        // becomes 4.
        int gap = 4 + GameCanvas.fontHeight; // 行距
        int totalHeight = 0;
        int scrollThreshold = 0; // 第一个超出的行
        int scrollOffset = 0; // 滚动偏移
        boolean needScroll = false;
        for (int i = 0; i < listCount; i++)
        {
            totalHeight += gap;
            if (totalHeight > maxHeight && !needScroll)
            {
                needScroll = true;
                scrollThreshold = i + 1;
            }
        }
        // Past the threshold the list scrolls to keep the cursor on row threshold - 2: cursor 5
        // gives 5 - 2 = 3 rows, an offset of -48, and the cursor draws at y + 32.
        int scrollRows = cursor - (scrollThreshold - 2);
        boolean showScrollBar = false;
        if (totalHeight > maxHeight && listCount > 0)
        {
            showScrollBar = true;
            if (scrollRows > 0)
            {
                scrollOffset = -gap * scrollRows;
            }
        }
        if (showScrollBar)
        {
            paintScrollBar(g, barX, barY, cursor, listCount, barHeight);
        }
        // The clip spans the full panel width and starts 5 px above y so the highlight's top edge
        // is not cut.
        GfxUtil.setClipAndSave(g, posX, y - 5, width, maxHeight + 5);
        for (int i = 0; i < items.length; i++)
        {
            // The highlight appears only while listActive, and the selected text moves 2 px left
            // inside it.
            if (i == cursor && listActive)
            {
                paintFramePanel(g, boxX, y + i * gap - 2 + scrollOffset, boxWidth, GameCanvas.fontHeight + 4, new int[]{1315860, 3487029});
                g.setColor(selectedColor);
                g.drawString(items[i], x - 2, y + i * gap + scrollOffset, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.setColor(color);
                g.drawString(items[i], x, y + i * gap + scrollOffset, Graphics.TOP | Graphics.LEFT);
            }
        }
        GfxUtil.restoreClip(g);
    }

    /**
     * The upgrade and study views use this to cover the page with a jiaoImage dialog box.
     */
    public void paintFrameSection(Graphics g, int x, int y, int width, int height)
    {
        paintDialogBox(g, jiaoImage, x, y, width, height);
    }

    /**
     * Keeps bag entries for the static equipSlot that carry this role's id or roleId 500. Returns
     * null, not an empty array, when nothing matches.
     */
    public static Equipment[] filterEquipForSlot(final BattleRole role, final Equipment[] array) {
        if (array == null) {
            return null;
        }
        Vector vector = new Vector();
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != null && (role.getId() == array[i].roleId || array[i].roleId == 500) && array[i].category == equipSlot) {
                vector.addElement(array[i]);
            }
        }

        if (vector.size() <= 0) {
            return null;
        }
        final Equipment[] result = new Equipment[vector.size()];
        for (int j = 0; j < result.length; ++j) {
            result[j] = (Equipment) vector.elementAt(j);
        }
        return result;
    }

    /**
     * centerX is derived here: posX 32 and width 176 give 120. Call this before loadImages, which
     * bakes posX, posY and width into realmButtons and borderClip.
     */
    public void setBounds(int x, int y, int width, int height)
    {
        this.posX = (short) x;
        this.posY = (short) y;
        this.width = (short) width;
        this.height = (short) height;
        this.centerX = (short) (this.posX + this.width / 2);
    }
}
