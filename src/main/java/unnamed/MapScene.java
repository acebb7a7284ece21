/*
 * Runs the map screen of the game: it builds each map through the script engine, keeps the scene's
 * actors in Vectors and per-frame arrays, moves the camera, reads the player's keys, tests
 * collisions and paints the map with its overlays and effects. Map scripts drive the scene by
 * calling onAction, which dispatches on the function name's prefix to the a_, b_, c_ and d_
 * handlers. Each handler pops its arguments from the calling thread and may pause that thread,
 * keeping its id in a field such as viewScriptId, cinemaScriptId or pendingMapScriptId until a
 * later frame resumes it. Loading is staged through loadStage: lateUpdate rebuilds the scene, and
 * runScene then updates the camera, refreshes the update and draw lists, sorts actors by layer and
 * advances them. Most state is static and shared with the other screens, and progress goes to
 * record stores in a fixed field order that the save and load methods must keep in step.
 */
package unnamed;

import comm.game.KGameApp;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScene extends BaseScreen implements Drawable, EventHandler,
		HandlerCallback {
	/**
	 * Script thread id of the latest onAction call, or of the thread tryLoadTileScript started; -1
	 * until either runs.
	 */
	public static int threadIndex = -1;

	/** 视图跟踪脚本id **/
	public static int viewScriptId = -1;

	/** 过场动画id **/
	public static int cinemaScriptId = -1;

	/** 地图所在目录 **/
	public static String mapDir = "";

	/** 地图名称与地址 **/
	public static String mapPath = "";

	/** loadingMap中的下一个地图的路径 **/
	public static String nextMapPath = "";

	/** 场景中各种元素 **/
	public Vector sprites = new Vector(); // 静态场景精灵

	/**
	 * NPCs added by a_addNpc, a_addRoamNpc and b_addCartoonNpc; apart from the player, findNpcById
	 * searches only this list.
	 */
	public Vector npcList = new Vector();

	/**
	 * NPCs playing a counted animation from b_playCartoon; updateCartoons removes each one when
	 * its count reaches 0.
	 */
	public Vector cartoonNpcs = new Vector(); // 动画NPC

	/**
	 * EnemyPlayer instances from handle kind 2; they join the update and draw lists after the
	 * boxes.
	 */
	public Vector enemies = new Vector();

	/**
	 * Treasure boxes from b_addBox, advanced by updateBoxes and looked up by id in b_isBoxClose
	 * and b_openBox.
	 */
	public Vector boxes = new Vector();

	/**
	 * Actors from b_addArrow, animated and drawn by draw before the sorted actors; removeOverlay
	 * drops them by id.
	 */
	public Vector overlays = new Vector(); // 动态场景精灵

	/**
	 * SiteInfo entries that tryLoadTileScript consults when the map has no object on a tile.
	 */
	public Vector touchEvents = new Vector();

	/**
	 * Cloud actors from c_addYun that paintScene scrolls left and wraps around.
	 */
	public Vector clouds = new Vector();

	public Vector pendingNpcs = new Vector();

	/** 移动步长 **/
	public static byte moveSpeed = 6;

	/**
	 * controlEnabled gates handleInput in update; savedControl is the copy saveControl takes so
	 * restoreControl can give it back.
	 */
	public static boolean savedControl = true;

	public static boolean controlEnabled = true;

	/**
	 * Set by c_activeBourn and c_activeSkillUp, and stored in each save slot.
	 */
	public static boolean bournActive;

	public static boolean skillUpActive;

	/**
	 * When false, the fly key shows flyDeniedMsg, or a default text when that is empty, instead of
	 * toggling flight; both come from c_setCanFly and are saved per slot.
	 */
	public static boolean canFly = true;

	public static String flyDeniedMsg = "";

	/** 飞行中 **/
	public static boolean flying = false;

	public static boolean sceneReady;

	/**
	 * Set by c_teach and c_teachKey; teachKeyMask is a single bit 1 << n and teachKeyScriptId
	 * holds the thread c_teachKey pauses.
	 */
	public static boolean teachFlag;
	public static String teachKeyName = "";
	public static int teachKeyScriptId = -1;
	public static int teachKeyMask;

	/**
	 * Resource path built by c_playMusic as /music/<name>.mid.
	 */
	public static String currentMusic;

	/**
	 * Quarter-screen image from c_toDark; paintScene tiles it 4 by 4 over the screen.
	 */
	public static Image darkenImage;
	/** 需要重建更新列表 **/
	public boolean rebuildPending = false;

	/** 视图移动到 **/
	public static RouteWalker viewTarget;

	/**
	 * Set by b_hideEnemy and reset to false by clearScene on every map change.
	 */
	public static boolean hideEnemy = false;

	/**
	 * Bounds of the last obstacle hit, as top y, bottom y, left x and right x in map pixels, each
	 * widened by one pixel; isTileWalkable, checkCollision and tryLoadTileScript write it when
	 * they report a block.
	 */
	public static short[] blockedRect = new short[4];

	/**
	 * Tile map shared by all the static helpers; initialize creates it with this scene as its
	 * listener and trigger handler.
	 */
	public static TileMap2 mapView;

	/** 地图主角 **/
	public static RouteWalker player;

	/** 单例 **/
	private static MapScene instance;

	/** 标签 **/
	private static short[] labels = new short[100];

	/** 开启宝箱标志 **/
	private static byte[] boxOpened = new byte[300];

	/** 充值记录 **/
	public static byte[] buyCounts = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };

	/** 已经购买的记录 **/
	public static byte[] buyLabels = { 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0,
			0, 0 };

	/** 货币倍率 **/
	public static byte moneyMultiple = 1;

	/** 经验倍率 **/
	public static byte expMultiple = 1;

	/** 根基倍率 **/
	public static byte soulMultiple = 1;

	/** 是否已购买飞行 **/
	public static byte flyBought;

	/** 角色类型值 **/
	public static byte spriteTypeObject = 1;
	/**
	 * checkCollision handles NPC and box types the same way, as RouteWalkers with one box that
	 * reaches above the cell.
	 */
	public static byte spriteTypeNpc = 2;
	public static byte spriteTypeBox = 3;

	/**
	 * Copy of EnemyPlayer.enabled taken by saveEnemyFlag before a battle turns enemies off.
	 */
	static boolean savedEnemyFlag;

	/**
	 * Camera focus in map pixels, used when viewTarget is null; a_moveViewToMap sets it.
	 */
	private static short viewX;
	private static short viewY;

	/**
	 * Map-pixel rectangle the camera's top-left is kept within. resetScene sets it to the whole
	 * map; a_setCameraAre narrows it and turns on cameraLimited, so paintScene blacks out
	 * everything outside.
	 */
	public static short cameraLeft;
	public static short cameraTop;
	public static short cameraRight;
	public static short cameraBottom;
	public static boolean cameraLimited;

	/** 当前碰撞NPC/Box ID **/
	public static short touchObjId;

	/** 是否更新地图 **/
	public static boolean mapUpdating = true;

	/**
	 * Map-name banner state for paintScene: the height grows by 4 per frame while
	 * mapNameAppearing, holds for 20 frames at full height, then shrinks and clears.
	 */
	public static boolean showingMapName;

	public static boolean mapNameAppearing;

	public static byte mapNameHeight;

	public static byte mapNameHoldTimer;

	public static String mapNameText = "";

	public static Image mapNameBg;

	/**
	 * Turned on by b_setDrawJianbian together with loading jianbianImage; paintScene draws the
	 * strips only when both are set.
	 */
	private boolean drawJianbian; // 是否画渐变

	private boolean unusedB; // 未使用

	public static Image jianbianImage; // 上下边框

	/**
	 * Set by c_addHaicao together with ltImage and bubbles; each is drawn only while not null.
	 */
	public static Sprite grassSprite;

	public static Image ltImage;

	public static Particle[] bubbles;

	/**
	 * seaOffsetY and seaMovingDown make the sea image bob a few pixels around its start line.
	 */
	public static Image seaImage;

	public static byte seaOffsetY;

	public static boolean seaMovingDown = true;

	/**
	 * When true, paintScene covers the whole frame in black after the HUD; c_addSeaIma sets or
	 * clears it and a_toEffect with an odd mode clears it.
	 */
	public static boolean screenBlack;

	/**
	 * Letterbox state: cinemaOpening picks whether the bars grow or shrink, and cinemaBarHeight is
	 * their current height in pixels.
	 */
	boolean cinemaActive;

	boolean cinemaOpening;

	public static int cinemaBarHeight;

	/**
	 * Hidden while the letterbox bars are showing; the menu and back icons draw only when this is
	 * true.
	 */
	public static boolean hudVisible = true;

	public static Image menuImage;
	public static Image backImage;

	public static byte flashCount;

	public static byte flashColorIndex;

	public static int[] flashColors = new int[] { 0xffffff, 0xff2b00 };

	/**
	 * Intro animation from c_drawKaitouSpx; paintScene plays it over black and clears it when it
	 * ends.
	 */
	public static Sprite kaitouSprite = null;

	/**
	 * When set, resetScene centres a map smaller than the screen through cameraOffsetX and
	 * cameraOffsetY; it is cleared on every reset.
	 */
	public static boolean needCameraReset;

	public static int cameraOffsetX;

	public static int cameraOffsetY;

	/**
	 * Spotlight effect from c_drawHollow: hollowX and hollowY are the drawn screen position,
	 * hollowTargetX and hollowTargetY the map-pixel position it tracks.
	 */
	Image hollowImage;

	Image hollowMask;

	short hollowX;

	short hollowY;

	short hollowTargetX;

	short hollowTargetY;

	/** actors updated each frame **/
	Actor[] updateTargets;

	/**
	 * updateTargets followed by the tiles of map layer 1, kept in layer order by sortActors and
	 * drawn by paintActors.
	 */
	Renderable[] sortedActors;

	/** can add enemies **/
	public static boolean canAddEnemies = true;

	/**
	 * Screen shake from b_tremor: shakeX and shakeY are the offset, shakeCount the number of
	 * frames and shakeIndex the frames done.
	 */
	static byte shakeX;

	static byte shakeY;

	static byte shakeCount;

	static byte shakeIndex;

	/**
	 * Thread paused by a_loadMap; resetScene resumes it once the new map is in place.
	 */
	public static int pendingMapScriptId = -1;
	/**
	 * One display time string per save slot, three slots, kept in the rmsIndexName store.
	 */
	public static String[] saveTimes = new String[] { "", "", "" };
	/**
	 * Counter saved in each slot and returned by d_getQQJifen.
	 */
	public static int qqJifen;
	public static boolean paused = false;
	/** 对话时其他按键也可翻页 **/
	public static boolean extendedKeys = false;

	/**
	 * 数一数开启了多少个箱子
	 */
	public static int countOpenedBoxes() {
		// Counts every entry of boxOpened above 0; b_openBox marks a box by storing 1 at its id.
		int cnt = 0;
		for (int i = 0; i < boxOpened.length; i++) {
			byte item = boxOpened[i];
			if (item > 0)
				cnt++;
		}
		return cnt;
	}

	/**
	 * The instance is registered before initialize runs, so getInstance works from then on; each
	 * new MapScene replaces the previous one.
	 */
	public MapScene() {
		instance = this;
		initialize();
	}

	public static MapScene getInstance() {
		return instance;
	}

	/**
	 * Creates the tile map, then restores the data kept outside the save slots: slot times,
	 * purchase labels, send counts and buy counts. Each loader returns false and leaves the
	 * defaults when its store does not open.
	 */
	public void initialize() {
		mapView = new TileMap2();
		mapView.setListener(this);
		mapView.setTriggers(this);

		loadSlotTimes();
		loadBuyLabels();
		loadSendCount();
		loadBuyCounts();
	}

	/**
	 * 保存设备状态值
	 */
	public static void saveControl() {
		savedControl = controlEnabled;
	}

	/**
	 * 恢复设备状态值
	 */
	public static void restoreControl() {
		controlEnabled = savedControl;
	}

	public void update() {
		// 如果状态值为玩家控制（非脚本控制并可以控制），则可以响应玩家输入
		if (controlEnabled) {
			handleInput();
		}
	}

	/**
	 * 处理玩家输入
	 */
	private void handleInput() {
		// Nothing is read without a player or while the player's canControl is false.
		if (player == null || player.canControl() == false)
			return;

		// Only the first held direction counts, in this order. Direction values 0 to 3 match the
		// ones b_faceToPlayer maps to sprite sequences.
		if (KeyInput.isHeld(8200)) {
			player.setState(RouteWalker.STATE_WALK);
			player.direction = 0;
		} else if (KeyInput.isHeld(16896)) {
			player.setState(RouteWalker.STATE_WALK);
			player.direction = 1;
		} else if (KeyInput.isHeld(32800)) {
			player.setState(RouteWalker.STATE_WALK);
			player.direction = 2;
		} else if (KeyInput.isHeld(65664)) {
			player.setState(RouteWalker.STATE_WALK);
			player.direction = 3;
		} else {
			// No direction held, so the player stops through reset(true).
			player.reset(true);
		}

		// Action keys are checked after movement and at most one acts per frame; the ones that
		// open a menu or the big map also set mapUpdating false, so runScene stops while that
		// screen is up.
		if (KeyInput.isPressed(262144)) {
			mapUpdating = false;

			GameCanvas.playerMenu.loadImages();
			GameCanvas.playerMenu.setState(0);
			GameCanvas.showPlayerMenu();
		} else if (KeyInput.isPressed(524288)) {
			// Loads the /beginx/sms.x script, calls its init function and deactivates this screen.
			int sceneId = GameController.scriptEngine
					.load("/beginx/sms.x");
			GameController.scriptEngine.start(sceneId);
			GameController.scriptEngine.resume(sceneId);

			GameController.scriptEngine.invokeByName(sceneId, "init");
			setActive(false);

		} else if (KeyInput.isPressed(256)) {
			// The big map needs the flight purchase; without it only a message is shown and the
			// player is stopped.
			if (flyBought == 0) {
				GameCanvas.showInfo(DialogType.infoType, true, "飞行功能开启后，方可使用大地图", 40);
				player.reset(true);
				return;
			}
			GameCanvas.showBigMap();
			mapUpdating = false;

		} else if (KeyInput.isPressed(2)) {
			mapUpdating = false;

			GameCanvas.playerMenu.loadImages();
			GameCanvas.playerMenu.openTaskTab();
			GameCanvas.showPlayerMenu();
		} else if (KeyInput.isPressed(16)) {

			mapUpdating = false;

			GameCanvas.playerMenu.loadImages();
			GameCanvas.playerMenu.openRealmTab();
			GameCanvas.showPlayerMenu();
		} else if (KeyInput.isPressed(1024)) {
			if (flyBought == 0) {
				GameCanvas.showInfo(DialogType.infoType, true, "请在增值菜单中购买飞行", 40);
				player.reset(true);
				return;
			}
			if (canFly) {
				if (flying) {
					// Landing is refused when canMoveTo reports the current spot as blocked on
					// foot: flying is set back to true and the sprite is not swapped, so the
					// player stays airborne.
					flying = false;
					if (!RouteWalker.canMoveTo(player,
							player.positionX, player.positionY,
							false)) {
						flying = true;
					} else {
						setFlying(flying);
					}
				} else {
					// Taking off has no position check.
					flying = true;
					setFlying(flying);
				}
			} else {
				if (flyDeniedMsg != null && !flyDeniedMsg.equals("")) {
					GameCanvas.showInfo(DialogType.infoType, true,
							flyDeniedMsg, 40);
				} else {
					GameCanvas.showInfo(DialogType.infoType, true, "暂时无法飞行",
							40);
				}
				player.reset(true);
			}
		}
	}

	/**
	 * 加载地图触发脚本
	 */
	public boolean tryLoadTileScript(int row, int column) {
		// Tile scripts are triggered only while the player is walking.
		if (player.getState() != RouteWalker.STATE_WALK)
			return false;

		// Default path, replaced when a map object or touch event is found; when neither is, the
		// method returns false before the path is used.
		String scriptPath = "/脚本.x";
		SiteInfo info;

		// Map objects come first and name a script relative to mapDir; a touch event's info is
		// used as a full path. Example: mapDir /map/ and info door1 give /map/door1.x.
		info = mapView.findObject(row, column);
		if (info != null) {
			scriptPath = mapDir + info.getInfo() + ".x";
		} else {
			info = findTouchEvent(row, column);
			if (info != null) {
				scriptPath = info.getInfo();
			}
		}

		if (info != null) {
			Debug.logString("加载地图通行点： " + info.getInfo());
			// The player stops and the whole tile, widened by one pixel, becomes blockedRect, so
			// the walker is held at its edge while the script runs.
			player.reset(true);

			blockedRect[0] = (short) (row * mapView.getTileHeight() - 1);
			blockedRect[1] = (short) ((row + 1) * mapView.getTileHeight() + 1);
			blockedRect[2] = (short) (column * mapView.getTileWidth() - 1);
			blockedRect[3] = (short) ((column + 1) * mapView.getTileWidth() + 1);

			// The new thread becomes threadIndex and starts at its main function.
			threadIndex = GameController.scriptEngine.load(scriptPath);
			GameController.scriptEngine.start(threadIndex);
			GameController.scriptEngine.resume(threadIndex);
			GameController.scriptEngine.invokeByName(threadIndex, "main");
			return true;
		}

		return false;
	}

	/**
	 * 保存敌人开关
	 */
	public static void saveEnemyFlag() {
		savedEnemyFlag = EnemyPlayer.enabled;
	}

	/**
	 * 恢复敌人开关
	 */
	public static void restoreEnemyFlag() {
		EnemyPlayer.enabled = savedEnemyFlag;
	}

	/**
	 * 更新摄像机坐标
	 */
	public void updateCamera() {
		// Focus point: the followed walker's position, or viewX and viewY when viewTarget is null.
		short px, py;
		if (viewTarget != null) {
			px = viewTarget.positionX;
			py = viewTarget.positionY;
		} else {
			px = viewX;
			py = viewY;
		}

		int dirX = 0;
		int dirY = 0;

		// Target top-left of the view is the focus point minus half the screen. Example: width 240,
		// focus x 100 and bounds 0..640 give -20, raised to 0. The upper limit is 640-240=400.
		int tmpX = px - GameController.screenWidth / 2;
		int tmpY = py - GameController.screenHeight / 2;

		// The clamps run left and top first, then right and bottom, so a narrow range ends on the
		// right and bottom limits.
		tmpX = Math.max(cameraLeft, tmpX);
		tmpY = Math.max(cameraTop, tmpY);

		tmpX = Math.min(cameraRight - GameController.screenWidth, tmpX);
		tmpY = Math.min(cameraBottom - GameController.screenHeight, tmpY);

		// Applied last, so a map smaller than the screen keeps the view at 0 even when the right
		// or bottom limit gives a negative value.
		tmpX = Math.max(tmpX, 0);
		tmpY = Math.max(tmpY, 0);

		// Steps are moveSpeed while far away; within moveSpeed the step is half the gap, rounded
		// down. Example with speed 6 and a gap of 3: steps of 1 and 1, then 0 once the gap is 1,
		// which counts as arrived.
		if (mapView.getViewX() < tmpX) {
			if (Math.abs(mapView.getViewX() - tmpX) < moveSpeed) {
				dirX = Math.abs(mapView.getViewX() - tmpX) / 2;
			} else {
				dirX = moveSpeed;
			}
		} else if (mapView.getViewX() > tmpX) {
			if (Math.abs(mapView.getViewX() - tmpX) < moveSpeed) {
				dirX = -(Math.abs(mapView.getViewX() - tmpX) / 2);
			} else {
				dirX = -moveSpeed;
			}
		}
		if (mapView.getViewY() < tmpY) {
			if (Math.abs(mapView.getViewY() - tmpY) < moveSpeed) {
				dirY = Math.abs(mapView.getViewY() - tmpY) / 2;
			} else {
				dirY = moveSpeed;
			}
		} else if (mapView.getViewY() > tmpY) {
			if (Math.abs(mapView.getViewY() - tmpY) < moveSpeed) {
				dirY = -(Math.abs(mapView.getViewY() - tmpY) / 2);
			} else {
				dirY = -moveSpeed;
			}
		}
		// Arrived: the hollow is placed at its target in screen coordinates, a thread waiting from
		// a_moveViewToNpc or a_moveViewToMap resumes, and moveSpeed goes back to the player's
		// step, or 6 without a player.
		if (dirX == 0 && dirY == 0) {
			hollowX = (short) (hollowTargetX - mapView.getViewX());
			hollowY = (short) (hollowTargetY - mapView.getViewY());

			if (viewScriptId != -1) {
				GameController.scriptEngine.resume(viewScriptId);
				viewScriptId = -1;
			}

			if (player != null) {
				moveSpeed = player.step;
			} else {
				moveSpeed = 6;
			}
			return;
		}

		// While the camera moves, the hollow centre is put at x -56, y 0.
		hollowX = -56;
		hollowY = 0;

		mapView.followView(dirX, dirY);
	}

	/**
	 * A tile is walkable when layer 0 has a cell there and no layer holds an inactive cell; a
	 * missing cell on a higher layer does not block. On a block, blockedRect gets the tile bounds.
	 * Example: 16-pixel tiles, row 2 and column 3 give 31, 49, 47 and 65.
	 */
	public static boolean isTileWalkable(int row,
			int column) {
		if (mapView == null) {
			Debug.logString("地图没有实例化!");
			return false;
		}

		for (int i = 0; i < mapView.getLayerCount(); i++) {
			SpriteCell curBidW = mapView.getLayer(i).getTile(row,
					column);
			if (i == 0 && curBidW == null || curBidW != null
					&& !curBidW.isActive()) {
				blockedRect[0] = (short) (row * mapView.getTileHeight() - 1);
				blockedRect[1] = (short) ((row + 1) * mapView
						.getTileHeight() + 1);
				blockedRect[2] = (short) (column * mapView.getTileWidth() - 1);
				blockedRect[3] = (short) ((column + 1) * mapView
						.getTileWidth() + 1);
				return false;
			}
		}
		return true;
	}

	/**
	 * Tests a player box at the candidate foot point (tmpX, tmpY) against each item of sprList and
	 * returns false at the first overlap, true when nothing is hit or the list is null. The player
	 * box is cellWidth wide, centred on tmpX, and rises cellHeight above tmpY.
	 */
	public static boolean checkCollision(int tmpX, int tmpY, Vector sprList,
			byte type, boolean followUp) {
		if (sprList == null)
			return true;

		Actor actor = null;

		RouteWalker npc = null;

		short[] rect = null;

		int rectCount = 0;

		for (int i = 0; i < sprList.size(); i++) {
			// Objects use every collision box their sprite defines, each offset by the actor's
			// position.
			if (type == spriteTypeObject) {
				actor = (Actor) sprList.elementAt(i);

				rectCount = actor.getSprite().getBoxCount();
				for (int j = 0; j < rectCount; j++) {
					rect = actor.getSprite().getBox(j);

					if (GraphicsUtil.overlaps(tmpX - player.cellWidth
							/ 2, tmpY - player.cellHeight,
							player.cellWidth, player.cellHeight,
							actor.positionX + rect[0],
							actor.positionY + rect[1], rect[2],
							rect[3])) {

						blockedRect[0] = (short) (actor.positionY
								+ rect[1] - 1);
						blockedRect[1] = (short) (actor.positionY
								+ rect[1] + rect[3] + 1);
						blockedRect[2] = (short) (actor.positionX
								+ rect[0] - 1);
						blockedRect[3] = (short) (actor.positionX
								+ rect[0] + rect[2] + 1);
						return false;
					}
				}
			} else if (type == spriteTypeNpc || type == spriteTypeBox) {
				npc = (RouteWalker) sprList.elementAt(i);
				// NPCs and boxes get one box from their cell size that reaches 10 pixels above the
				// cell. Example: a 16 by 24 cell at (100, 200) covers x 92 to 108 and y 166 to
				// 200.
				rect = new short[4];
				rect[0] = (short) -(npc.cellWidth / 2);
				rect[1] = (short) -(npc.cellHeight + 10);
				rect[2] = npc.cellWidth;
				rect[3] = (short) (npc.cellHeight + 10);

				if (GraphicsUtil.overlaps(tmpX - player.cellWidth / 2,
						tmpY - player.cellHeight, player.cellWidth,
						player.cellHeight, npc.positionX + rect[0],
						npc.positionY + rect[1], rect[2], rect[3])) {

					blockedRect[0] = (short) (npc.positionY + rect[1] - 1);
					blockedRect[1] = (short) (npc.positionY + rect[1]
							+ rect[3] + 1);
					blockedRect[2] = (short) (npc.positionX + rect[0] - 1);
					blockedRect[3] = (short) (npc.positionX + rect[0]
							+ rect[2] + 1);

					// Only NPCs with a script react to a touch, and only when followUp is
					// set. The touched id is kept in touchObjId for b_getTouchObjId. The hit
					// blocks movement in every case.
					if (npc.hasScript()) {
						if (followUp) {

							touchObjId = npc.getId();

							Debug.logString("touch NPC id: " + npc.getId());

							player.reset(true);
							npc.runScript("touch");
						}
					}
					return false;
				}
			}
		}
		return true;
	}

	public void lateUpdate() {
		// Stage 2 loads the script at mapPath and stage 0 only rebuilds from nextMapPath. Stage 2
		// has no break, so resumeScene also runs right after loadScene in the same call. Both end
		// in stage 1, which runs one frame per call.
		switch (loadStage) {
		case 2:
			loadScene();
		case 0:
			resumeScene();
			break;
		case 1:
			runScene();
			break;
		}
	}

	public void paint(Graphics g) {
		// Only stage 1 paints the scene; stage 2 shows a black screen and stage 0 draws nothing.
		switch (loadStage) {
		case 1:
			paintScene(g);
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
			break;
		}
	}

	/**
	 * Load map.
	 */
	public void loadScene() {
		resetScene();
		loadMap(mapPath);
		loadStage = 1;
	}

	/**
	 * Resume map.
	 */
	public void resumeScene() {
		resetScene();
		loadStage = 1;
	}

	/**
	 * 重置地图
	 */
	public void resetScene() {
		// Order matters: the old scene is cleared and the map view rebuilt before the camera
		// limits read its pixel size, and the waiting a_loadMap thread is resumed only after that.
		clearScene();
		clearShake();
		cameraOffsetX = cameraOffsetY = 0;
		mapView.reset();
		mapView.loadMap(nextMapPath);

		if (needCameraReset) {
			// Example: a screen 240 wide and a map 160 wide give an offset of 40; a map wider than
			// the screen gives 0.
			cameraOffsetX = Math.max(0, (GameController.screenWidth - mapView.getPixelWidth()) / 2);
			cameraOffsetY = Math.max(0, (GameController.screenHeight - mapView.getPixelHeight()) / 2);
		}
		needCameraReset = false;
		cameraLeft = 0;
		cameraTop = 0;
		cameraRight = (short) mapView.getPixelWidth();
		cameraBottom = (short) mapView.getPixelHeight();
		cameraLimited = false;
		// The camera follows the player again.
		viewTarget = player;

		if (pendingMapScriptId != -1) {
			GameController.scriptEngine.resume(pendingMapScriptId);
			pendingMapScriptId = -1;
		}

		centerCameraOn(player.positionX, player.positionY);

		// Forces rebuildUpdateList on the next frame and lets runScene run again.
		rebuildPending = true;
		mapUpdating = true;

	}

	/**
	 * Per-frame gate of runScene; false skips the frame. No frame is held back: the tile trigger
	 * tryLoadTileScript runs from RouteWalker.canMoveTo, where its blockedRect stops the walker.
	 */
	public boolean sortActorsReady() {
		return true;
	}

	/**
	 * Frame.
	 */
	public void runScene() {
		// Frame order: camera first, then the update and draw lists are rebuilt if flagged, sorted
		// by layer and advanced, and finally cartoon and box animations are checked.
		if (mapUpdating == false)
			return;

		if (sortActorsReady() == false)
			return;

		updateCamera();

		rebuildUpdateList();
		sortActors();
		updateTargetsList();
		updateCartoons();
		updateBoxes();
	}

	/**
	 * Draw frame
	 */
	public void paintScene(Graphics g) {
		// Layers paint back to front: map, camera-limit bars, clouds, bubbles, grass and corner
		// image, edge strips, darkening, hollow, letterbox, sea, map name, HUD, flash, black cover
		// and intro animation; each later layer covers the earlier ones.
		if (mapView != null) {
			if (shakeCount != 0) {
				// Each frame nudges the view by the shake offset with alternating sign: odd frames
				// subtract and even frames add. Example with count 4: -x, +x, -x, +x, ending where
				// it started; the next frame runs clearShake.
				if (shakeIndex < shakeCount) {
					shakeIndex++;
					if (shakeIndex % 2 == 0) {
						mapView.scrollBy(shakeX, shakeY);
					} else {
						mapView.scrollBy(-shakeX, -shakeY);
					}
				} else {
					clearShake();
				}
			}
			mapView.drawMap(g);
		}

		// The camera rectangle in screen coordinates; the four fills black out the strips above,
		// below, left and right of it.
		if (cameraLimited) {
			g.setColor(0);
			g.fillRect(0, 0, GameController.screenWidth, cameraTop
					- mapView.getViewY());
			g.fillRect(0, cameraBottom - mapView.getViewY(), GameController.screenWidth,
					GameController.screenHeight - (cameraBottom - mapView.getViewY()));
			g.fillRect(0, 0, cameraLeft - mapView.getViewX(),
					GameController.screenHeight);
			g.fillRect(cameraRight - mapView.getViewX(), 0, GameController.screenWidth
					- (cameraRight - mapView.getViewX()), GameController.screenHeight);
		}

		for (int i = 0; i < clouds.size(); i++) {
			Actor ld = (Actor) clouds.elementAt(i);
			ld.draw(g, ld.screenX(), ld.screenY());
			// cellWidth is reused as the cloud's speed in pixels per frame; past x -130 the cloud
			// restarts 130 pixels beyond the map's right edge.
			ld.positionX -= ld.cellWidth;

			if (ld.positionX < -130 && mapView != null) {
				ld.positionX = (short) (mapView.getPixelWidth() + 130);
			}
		}

		// Each bubble moves through its own update and restarts once it is above the top of the
		// screen.
		if (bubbles != null) {
			for (int i = 0; i < bubbles.length; i++) {
				bubbles[i].update();
				bubbles[i].draw(g);
				if (bubbles[i].posY < 0)
					bubbles[i].reset();
			}
		}

		if (grassSprite != null) {
			grassSprite.tick();
			grassSprite.draw(g, GameController.screenWidth / 2, GameController.screenHeight);
		}

		if (ltImage != null) {
			g.drawImage(ltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		if (drawJianbian && jianbianImage != null) {
			int size = jianbianImage.getWidth();
			// One more copy than fits whole, so a partly covered edge is still filled. Example:
			// 240 wide with 32-pixel strips gives 8 copies at the top and 8 at the bottom.
			int imgCount = GameController.screenWidth / size + 1;

			for (int i = 0; i < imgCount; i++) {
				g.drawImage(jianbianImage, size * i, 0, Graphics.TOP
						| Graphics.HCENTER);
				GfxUtil.drawImage(g, jianbianImage, size * i,
						GameController.screenHeight, 1, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		if (darkenImage != null) {
			// Sixteen copies of the quarter-size image, four across and four down, cover the
			// screen.
			for (int i = 0; i < 4; i++) {
				g.drawImage(darkenImage, i * darkenImage.getWidth(), 0,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(darkenImage, i * darkenImage.getWidth(),
						darkenImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawImage(darkenImage, i * darkenImage.getWidth(), darkenImage
						.getHeight() * 2, Graphics.TOP | Graphics.LEFT);
				g.drawImage(darkenImage, i * darkenImage.getWidth(), darkenImage
						.getHeight() * 3, Graphics.TOP | Graphics.LEFT);
			}
		}

		paintHollow(g);

		if (cinemaActive) {
			hudVisible = false;

			// Full bar height is 30 per 320 pixels of screen height. Example: height 320 gives 30,
			// reached in 10 frames at 3 pixels each.
			int tmpH = GameController.screenHeight * 30 / 320;

			g.setColor(0x0);

			cinemaBarHeight = cinemaOpening ? Math.min(cinemaBarHeight += 3,
					tmpH) : Math.max(cinemaBarHeight -= 3, 0);
			g.fillRect(0, 0, GameController.screenWidth, cinemaBarHeight);
			g.fillRect(0, GameController.screenHeight - cinemaBarHeight,
					GameController.screenWidth, cinemaBarHeight);

			// At either end the waiting c_toCinema thread resumes; only the closed state turns the
			// HUD back on and ends the effect.
			if (cinemaBarHeight == tmpH || cinemaBarHeight == 0) {

				if (cinemaBarHeight == 0) {
					hudVisible = true;
					cinemaActive = false;
				}

				if (cinemaScriptId != -1) {
					GameController.scriptEngine.resume(cinemaScriptId);
					cinemaScriptId = -1;
				}
			}
		}

		if (seaImage != null) {
			g.setColor(0);
			g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
			// The start line scales with screen width. Example: width 240 gives 32. The image
			// moves one pixel every second frame and turns once it is more than 5 pixels past the
			// line on either side.
			int startY = 43 * GameController.screenWidth / 320;
			int fillHeight = 20;

			if (seaMovingDown) {
				if (GameController.frameCount % 2 == 0)
					seaOffsetY++;

				if (seaOffsetY > startY + 5)
					seaMovingDown = false;
			} else {
				if (GameController.frameCount % 2 == 0)
					seaOffsetY--;

				if (seaOffsetY < startY - 5)
					seaMovingDown = true;
			}
			g.drawImage(seaImage, GameController.screenWidth / 2, seaOffsetY,
					Graphics.TOP | Graphics.HCENTER);

			// Two fixed 20-pixel black bands, one around the start line and one around the start
			// line plus the image height, hide the moving edges.
			g.fillRect(0, startY - 10, GameController.screenWidth, fillHeight);
			g.fillRect(0, startY + seaImage.getHeight() - 10, GameController.screenWidth,
					fillHeight);
		}

		if (showingMapName) {
			// The banner is centred 50 per 320 pixels of screen height down; its full height is
			// the font height plus 10.
			int targetY = 50 * GameController.screenHeight / 320;
			int tmpHeight = GameCanvas.fontHeight + 10;

			if (mapNameBg == null) {
				mapNameBg = GfxUtil.loadImage("/ui/jiao2.png");
			}

			if (mapNameAppearing) {
				mapNameHeight = (byte) Math.min(mapNameHeight += 4, tmpHeight);
			} else {
				mapNameHeight = (byte) Math.max(mapNameHeight -= 4, 0);
			}
			int y = targetY - mapNameHeight / 2;

			PlayerMenu.paintCornerFrame(g, mapNameBg, null,
					-10, y, GameController.screenWidth + 20, mapNameHeight);

			// Text shows only at full height; after 20 such frames the banner starts closing, and
			// at height 0 it resets and drops its background image.
			if (mapNameHeight == tmpHeight) {
				mapNameHoldTimer++;
				g.setColor(0xffc744);
				g.drawString(mapNameText, (GameController.screenWidth) / 2,
						y + 5, Graphics.TOP | Graphics.HCENTER);
			}
			if (mapNameHoldTimer == 20) {
				mapNameAppearing = false;
			}

			if (mapNameHeight == 0) {
				mapNameHoldTimer = 0;
				showingMapName = false;
				mapNameBg = null;
			}
		}

		if (hudVisible) {
			// The icons load once on first use and stay cached in the static fields.
			if (menuImage == null) {
				menuImage = GfxUtil.loadImage("/ui/m.png");
			}
			g.drawImage(menuImage, 2, GameController.screenHeight - 2, Graphics.BOTTOM
					| Graphics.LEFT);

			if (backImage == null) {
				backImage = GfxUtil.loadImage("/ui/b.png");
			}
			g.drawImage(backImage, GameController.screenWidth - 2, GameController.screenHeight
					- 2, Graphics.BOTTOM | Graphics.RIGHT);
		}

		// Fills on even frames only; flashCount counts the remaining flashes.
		if (flashCount > 0 && GameController.frameCount % 2 == 0) {
			g.setColor(flashColors[flashColorIndex]);
			g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);

			flashCount--;
		}

		if (screenBlack) {
			g.setColor(0);
			g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
		}

		if (kaitouSprite != null) {
			g.setColor(0);
			g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
			kaitouSprite.tick();
			kaitouSprite.draw(g, GameController.screenWidth / 2, GameController.screenHeight / 2);

			// Frames 24 and 28 of the intro animation get a white full-screen flash.
			if (kaitouSprite.getFrame() == 24
					|| kaitouSprite.getFrame() == 28) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
			}

			// When the animation ends, the thread paused by c_drawKaitouSpx resumes and the sprite
			// is released.
			if (kaitouSprite.isAtBoundary()
					&& GameCanvas.pendingLogoIndex != -1) {
				GameController.scriptEngine
						.resume(GameCanvas.pendingLogoIndex);
				GameCanvas.pendingLogoIndex = -1;

				Sprite.unregister(kaitouSprite);
				kaitouSprite = null;
			}
		}
	}

	/**
	 * Draws a spotlight: the hole image centred on (hollowX, hollowY), the screen-sized mask to
	 * its left and right both above and below the centre line, and the mask clipped to the image's
	 * column above and below the hole, so everything around the hole gets the mask image.
	 */
	private void paintHollow(Graphics g) {
		if (hollowImage != null) {
			int w = hollowImage.getWidth();
			int h = hollowImage.getHeight();

			g.drawImage(hollowImage, hollowX, hollowY, Graphics.VCENTER
					| Graphics.HCENTER);
			g.drawImage(hollowMask, hollowX - w / 2, hollowY, Graphics.BOTTOM
					| Graphics.RIGHT);
			g.drawImage(hollowMask, hollowX - w / 2, hollowY, Graphics.TOP
					| Graphics.RIGHT);
			g.drawImage(hollowMask, hollowX + w / 2, hollowY, Graphics.BOTTOM
					| Graphics.LEFT);
			g.drawImage(hollowMask, hollowX + w / 2, hollowY, Graphics.TOP
					| Graphics.LEFT);

			GfxUtil.setClipAndSave(g, hollowX - w / 2, 0, w, hollowY - h / 2);
			g.drawImage(hollowMask, hollowX - w / 2, hollowY - h / 2,
					Graphics.BOTTOM | Graphics.LEFT);
			GfxUtil.restoreClip(g);

			GfxUtil.setClipAndSave(g, hollowX - w / 2, hollowY + h / 2, w,
					GameController.screenHeight - hollowY - h / 2);

			g.drawImage(hollowMask, hollowX - w / 2, hollowY + h / 2,
					Graphics.TOP | Graphics.LEFT);

			GfxUtil.restoreClip(g);
		}
	}

	private void updateCartoons() {
		RouteWalker npc;
		// Counts one run each time a listed NPC's sprite reaches an animation boundary; at 0 the
		// NPC leaves the list and any thread waiting from b_playCartoon resumes. Example: 3 runs
		// end on the third boundary.
		for (int i = 0; i < cartoonNpcs.size(); i++) {
			npc = (RouteWalker) cartoonNpcs.elementAt(i);
			if (npc.cartoonRuns == -1 || npc.cartoonRuns <= 0
					|| npc.getSprite().isAtBoundary() == false) {
				continue;
			}
			npc.cartoonRuns--;

			if (npc.cartoonRuns == 0) {
				cartoonNpcs.removeElementAt(i);

				if (npc.pendingScriptIndex != -1) {
					GameController.scriptEngine.resume(npc.pendingScriptIndex);
					npc.pendingScriptIndex = -1;
				}
			}
		}
	}

	private void updateBoxes() {
		RouteWalker npc;
		// Boxes in the opening sequence 1 switch to the open sequence 2 once that animation
		// reaches its boundary.
		for (int i = 0; i < boxes.size(); i++) {
			npc = (RouteWalker) boxes.elementAt(i);
			if (npc != null && npc.getSpriteSequence() == 1
					&& npc.getSprite().isAtBoundary() == true) {
				npc.setSpriteSequence(2);
			}
		}
	}

	private void updateTargetsList() {
		if (updateTargets == null)
			return;

		// Advances each actor once per frame; slots may be null.
		for (int i = 0; i < updateTargets.length; i++) {
			if (updateTargets[i] != null)
				updateTargets[i].advance();
		}
	}

	private void paintActors(Graphics g) {
		if (sortedActors != null) {
			// Drawn in the order sortActors left, so higher layers paint over lower ones.
			for (int i = 0; i < sortedActors.length; i++) {
				if (sortedActors[i] != null)
					sortedActors[i].draw(g, sortedActors[i].screenX(),
							sortedActors[i].screenY());
			}
		}
	}

	private void paintOverlays(Graphics g) {
		// Overlays advance their animation here in the draw pass rather than in runScene.
		for (int i = 0; i < overlays.size(); i++) {
			Actor actor = (Actor) overlays.elementAt(i);
			actor.animate();
			actor.draw(g, actor.screenX(), actor.screenY());
		}
	}

	/**
	 * 按层级对绘制对象做插入排序
	 */
	public void sortActors() {
		// Insertion sort by layer. Layers in 0 to 9999 are refreshed from bottom() first, so they
		// follow the actor's foot line; negative layers and those of 10000 or more keep their set
		// value and stay behind or in front. The array lives across frames, so the inner loop only
		// shifts actors whose layer fell below a neighbour's.
		if (sortedActors == null)
			return;

		Renderable oi;

		for (int i = 1; i < sortedActors.length; i++) {
			if (sortedActors[i].getLayer() >= 0
					&& sortedActors[i].getLayer() < 10000)
				sortedActors[i].setLayer(sortedActors[i].bottom());

			oi = sortedActors[i];
			int j = i - 1;
			// Example: layers 10, 30, 20; at i 2 the 30 shifts right and the 20 lands at index 1.
			if (sortedActors[i].getLayer() < sortedActors[i - 1].getLayer()) {
				do {
					sortedActors[j + 1] = sortedActors[j];
					j--;
				} while (j >= 0 && oi.getLayer() < sortedActors[j].getLayer());
				sortedActors[j + 1] = oi;
			}
		}
	}

	/**
	 * Rebuilds updateTargets and sortedActors only when an add or a reset set rebuildPending,
	 * since both arrays are fixed-size copies of the Vectors.
	 */
	private void rebuildUpdateList() {
		if (rebuildPending == false)
			return;

		Actor npc;

		int sprSize = sprites.size();
		int npcSize = npcList.size();
		int boxSize = boxes.size();
		int enemyCount = enemies.size();

		int updateNum = 0;

		// One extra slot for the player, always at index 0. Example: 3 sprites, 2 NPCs, 1 box and
		// no enemies give 7 slots: player 0, sprites 1-3, NPCs 4-5, box 6.
		updateNum += sprSize + npcSize + boxSize + enemyCount + 1;
		updateTargets = new Actor[updateNum];

		updateTargets[0] = player;

		int tmpcCounter = 1;
		for (int i = tmpcCounter; i < tmpcCounter + sprSize; i++) {
			npc = (Actor) sprites.elementAt(i - tmpcCounter);
			updateTargets[i] = npc;
		}

		tmpcCounter += sprSize;
		for (int i = tmpcCounter; i < tmpcCounter + npcSize; i++) {
			npc = (Actor) npcList.elementAt(i - tmpcCounter);
			updateTargets[i] = npc;
		}

		tmpcCounter += npcSize;
		for (int i = tmpcCounter; i < tmpcCounter + boxSize; i++) {
			npc = (Actor) boxes.elementAt(i - tmpcCounter);
			updateTargets[i] = npc;
		}

		tmpcCounter += boxSize;
		for (int i = tmpcCounter; i < tmpcCounter + enemyCount; i++) {
			npc = (Actor) enemies.elementAt(i - tmpcCounter);
			updateTargets[i] = npc;
		}

		tmpcCounter += enemyCount;
		// Layer 1 tiles join the draw list so they sort together with the actors. Example: 7
		// update targets and 40 tiles give 47 entries. Without layer 1 or its tiles, sortedActors
		// keeps its previous value.
		TileMap layer = mapView.getLayer(1);

		if (layer != null) {
			SpriteCell[] tiles = layer.getTiles();
			if (tiles != null) {
				sortedActors = new Renderable[tmpcCounter + tiles.length];

				for (int i = 0; i < updateTargets.length; i++) {
					sortedActors[i] = updateTargets[i];
				}

				for (int i = updateTargets.length; i < sortedActors.length; i++) {
					sortedActors[i] = tiles[i - updateTargets.length];
				}
			}
		}

		rebuildPending = false;
	}

	/**
	 * Adds an Actor to the overlays.
	 */
	public void addOverlay(Actor a) {
		overlays.addElement(a);
	}

	public void removeOverlay(int id) {
		// Removes every overlay with the id; i steps back after each removal so the element that
		// slid into its place is checked too.
		for (int i = 0; i < overlays.size(); i++) {
			Actor a = (Actor) overlays.elementAt(i);
			if (a != null && a.getId() == id) {
				overlays.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * 增加待动态显示的主要怪物
	 */
	public void addEnemy(EnemyPlayer npc) {
		// Adding marks the lists for a rebuild on the next frame; addNpc and addBox do the same.
		enemies.addElement(npc);
		rebuildPending = true;
	}

	public void addNpc(RouteWalker npc) {
		npcList.addElement(npc);
		rebuildPending = true;
	}

	public void addBox(RouteWalker ls) {
		boxes.addElement(ls);
		rebuildPending = true;
	}

	public RouteWalker findNpcById(int id) {
		// Ids 0 and -1 both mean the player. Other ids are looked up in npcList only, first match,
		// so boxes and enemies are not found here; null when nothing matches.
		if (id == 0 || id == -1)
			return player;

		RouteWalker npc;

		for (int i = 0; i < npcList.size(); i++) {
			npc = (RouteWalker) npcList.elementAt(i);

			if (npc.getId() == id) {
				return npc;
			}
		}
		return null;
	}

	public Actor findById(Vector spr, int id) {
		// Returns the first actor with the id; on a miss it also shows a message on screen before
		// returning null.
		int size = spr.size();
		for (int i = 0; i < size; i++) {
			Actor npc = (Actor) spr.elementAt(i);
			if (npc.getId() == id) {
				return npc;
			}
		}
		GameCanvas.showMessage("未找到指定ID:" + id + "的对象");
		return null;
	}

	public void clearScene() {
		// Drops everything tied to the current map: the per-frame arrays, all scene lists, effect
		// images and sprites, and the music. The player and camera are left for resetScene to set.
		updateTargets = null;
		sortedActors = null;
		jianbianImage = null;
		grassSprite = null;
		drawJianbian = false;
		unusedB = false;
		hideEnemy = false;
		sprites.removeAllElements();
		npcList.removeAllElements();

		enemies.removeAllElements();
		overlays.removeAllElements();
		boxes.removeAllElements();
		touchEvents.removeAllElements();
		pendingNpcs.removeAllElements();
		clouds.removeAllElements();
		bubbles = null;
		ltImage = null;
		darkenImage = null;
		hollowMask = null;
		hollowImage = null;
		Sprite.clearInstances();

		GameController.closeMusic(false);
	}

	/**
	 * 增加一个场景点击事件
	 */
	public void addTouchEvent(int type, int row, int column, String info) {
		SiteInfo e2 = new SiteInfo(type, row, column, info);
		touchEvents.addElement(e2);
	}

	public void removeTouchEvent(int id) {
		// Removes every event whose kind equals id. A removal at j skips the element that slides
		// into j, so the inner pass is repeated once per starting entry to catch those.
		int size = touchEvents.size();
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < touchEvents.size(); j++) {
				if (((SiteInfo) touchEvents.elementAt(j)).getKind() == id)
					touchEvents.removeElementAt(j);
			}
		}
	}

	/**
	 * Returns the touch event in the specified SpriteCell coordinates.
	 */
	public SiteInfo findTouchEvent(int row, int column) {
		SiteInfo obj = null;
		SiteInfo e2;

		// siteX holds the row and siteY the column; the first match wins.
		for (int i = 0; i < touchEvents.size(); i++) {
			e2 = (SiteInfo) touchEvents.elementAt(i);
			if (e2.getSiteY() == column && e2.getSiteX() == row) {
				obj = e2;
				break;
			}
		}

		return obj;
	}

	public void initNewGame() {
		// New game: a fresh player sprite at layer 100, a party of role 200 alone, and the player
		// as the only scene sprite.
		player = new RouteWalker("/role.sprite", "/role.png");
		player.kind = 1;
		player.setLayer(100);

		PlayerMenu.party = null;
		addRole(200);

		viewTarget = player;

		sprites.removeAllElements();
		sprites.addElement(player);

		Notice.clearAll();

		rebuildPending = true;
		// Labels, opened boxes, money, points and all four bags start empty; the bags get
		// Item.maxSlots slots.
		labels = new short[100];
		boxOpened = new byte[300];

		Item.money = 0;
		Item.points = 0;
		Item.materialBag = new Medicine[Item.maxSlots];
		Item.potionBag = new Medicine[Item.maxSlots];
		Item.equipBag = new Equipment[Item.maxSlots];
		Item.shopItems = new Item[Item.maxSlots];

		GameCanvas.pushScreen(this);

		EnemyPlayer.enabled = true;
		// The scene starts under the black cover until a_toEffect with an odd mode or c_addSeaIma
		// clears it; loadStage 1 runs frames without reloading a map.
		screenBlack = true;
		cinemaActive = false;
		cinemaOpening = true;
		hudVisible = true;
		cinemaBarHeight = 0;

		loadStage = 1;
	}

	/**
	 * Overlays paint first, then the sorted actors over them.
	 */
	public void draw(Graphics g) {
		paintOverlays(g);
		paintActors(g);
	}

	/**
	 * 处理脚本指令,脚本入口
	 */
	public void onAction(ScriptVm engine, int iThreadIndex, String funcName) {
		// Arguments come off the thread's stack last to first, so each handler pops in reverse of
		// the script's argument order.
		threadIndex = iThreadIndex;
		Debug.logString("funcName: " + funcName);
		Debug.logString("iThreadIndex: " + iThreadIndex);

		if (funcName.startsWith("a_")) {
			handleNpcScript(engine, iThreadIndex, funcName);
		} else if (funcName.startsWith("b_")) {
			handleDialogScript(engine, iThreadIndex, funcName);
		} else if (funcName.startsWith("c_")) {
			handleCoverScript(engine, iThreadIndex, funcName);
		} else if (funcName.startsWith("d_")) {
			handleSmsScript(engine, iThreadIndex, funcName);
		} else if (funcName.equals("noBattle")) {
		} else if (funcName.equals("print")) {
			String str = engine.popString(iThreadIndex);
			Debug.logString("Print: " + str);
		} else if (funcName.equals("setControl")) {
			// Sets both the flag and its saved copy, so a later restoreControl keeps the script's
			// value.
			controlEnabled = engine.popBoolean(iThreadIndex);
			savedControl = controlEnabled;
		} else if (funcName.equals("getControl")) {
			engine.setResultInt(iThreadIndex, controlEnabled ? 1 : 0);
		} else if (funcName.equals("stopScript")) {
			engine.pause(iThreadIndex);
		} else if (funcName.equals("pause")) {
			engine.sleep(iThreadIndex, engine.popInt(iThreadIndex));
		} else if (funcName.equals("endScript")) {
			engine.stop(iThreadIndex);
		} else if (funcName.equals("returnScript")) {
			// Acts only when d_activeGame left a thread id in currentMusicId: this thread pauses,
			// that one resumes and the engine steps once right away.
			if (GameController.currentMusicId != -1) {
				engine.pause(iThreadIndex);

				GameController.scriptEngine.resume(GameController.currentMusicId);
				GameController.scriptEngine.step();
				GameController.currentMusicId = -1;
			}
		} else if (funcName.equals("loadSceneScript")) {
			// Unlike a_loadMap, this starts the map script at once without rebuilding the scene,
			// and ends the calling thread.
			mapPath = engine.popString(iThreadIndex);
			loadMap(mapPath);
			engine.stop(iThreadIndex);
		} else if (funcName.equals("loadScript")) {
			String scriptName = engine.popString(iThreadIndex);
			// The caller ends before the new script starts at main, so control passes on and does
			// not come back.
			engine.stop(iThreadIndex);
			int sceneId = engine.load(scriptName);
			engine.start(sceneId);
			engine.resume(sceneId);
			engine.invokeByName(sceneId, "main");
		} else if (funcName.equals("clearScript")) {
			engine.unloadOthers(iThreadIndex);
		} else if (funcName.equals("getDevice")) {
			engine.setResultInt(iThreadIndex, 73);
		} else if (funcName.equals("hasPointerEvents")) {
			engine.setResultInt(iThreadIndex, 0);
		} else if (funcName.equals("hasJifen")) {
			engine.setResultInt(iThreadIndex, 1);
		}
	}

	private void handleNpcScript(ScriptVm engine, int iThreadIndex,
			String funcName) {
		if (funcName.equals("a_setNpcPosition")) {
			// Tile to pixel: x is the tile's centre and y its bottom edge. Example: 16-pixel
			// tiles, column 3 and row 4 give (56, 80). Moving the player also snaps the camera
			// onto it.
			int row = (engine.popInt(iThreadIndex) + 1) * mapView.getTileHeight();
			int col = engine.popInt(iThreadIndex) * mapView.getTileWidth()
					+ mapView.getTileWidth() / 2;
			int id = engine.popInt(iThreadIndex);
			RouteWalker npc = findNpcById(id);
			if (npc != null) {
				npc.setPosition(col, row);
				if (id == 0 || id == -1) {
					centerCameraOn(col, row);
				}
			}
		}

		if (funcName.equals("a_setNpcPositionDir")) {
			// Same as a_setNpcPosition with a direction popped first, which is used directly as
			// the sprite sequence.
			int direction = engine.popInt(iThreadIndex);
			int row = (engine.popInt(iThreadIndex) + 1) * mapView.getTileHeight();
			int col = engine.popInt(iThreadIndex) * mapView.getTileWidth()
					+ mapView.getTileWidth() / 2;
			int id = engine.popInt(iThreadIndex);
			RouteWalker npc = findNpcById(id);
			if (npc != null) {
				npc.setPosition(col, row);
				npc.setSpriteSequence(direction);
				if (id == 0 || id == -1) {
					centerCameraOn(col, row);
				}
			}
		} else if (funcName.equals("a_setNpcAction")) {
			int action = engine.popInt(iThreadIndex);
			int id = engine.popInt(iThreadIndex);
			RouteWalker npc = findNpcById(id);
			if (npc != null) {
				npc.setSpriteSequence(action);
			}
		} else if (funcName.equals("a_setNpcRoute")) {
			int tempFlag = engine.popInt(iThreadIndex);
			String route = engine.popString(iThreadIndex);
			int id = engine.popInt(iThreadIndex);
			Debug.logString(route);
			RouteWalker npc = findNpcById(id);
			if (npc != null) {
				// Control is saved before being taken away, so restoreControl can give it back
				// after the route. Without an NPC no route ends to give it back.
				saveControl();
				controlEnabled = false;
				npc.setSolid(false);
				npc.setState(RouteWalker.STATE_ROUTE);
				npc.setRoute(route.toCharArray());
			}

			// With tempFlag 1 the calling thread waits, and its id is kept in the NPC's
			// pendingScriptIndex.
			if (tempFlag == 1 && npc != null) {
				npc.pendingScriptIndex = iThreadIndex;
				GameController.scriptEngine.pause(iThreadIndex);
			}
		}

		if (funcName.equals("a_addRoamNpc")) {
			// Roaming NPCs start walking moveArea at step 4, with pendingRoute keeping the route
			// characters.
			String moveArea = engine.popString(iThreadIndex);
			String script = engine.popString(iThreadIndex);
			String imagePath = engine.popString(iThreadIndex);
			String spritePath = engine.popString(iThreadIndex);
			int y = engine.popInt(iThreadIndex);
			int x = engine.popInt(iThreadIndex);
			int searchId = engine.popInt(iThreadIndex);

			RouteWalker npc = new RouteWalker(spritePath, imagePath);

			npc.kind = 2;
			npc.setId(searchId);
			npc.scriptPath = script;
			npc.setPosition(x * mapView.getTileWidth() + mapView.getTileWidth()
					/ 2, (y + 1) * mapView.getTileHeight());

			if (npc != null) {
				npc.setSolid(false);
				npc.setState(RouteWalker.STATE_ROUTE);
				npc.pendingRoute = moveArea.toCharArray();
				npc.step = 4;
				npc.setRoute(npc.pendingRoute);
				npc.step = 4;
			}
			addNpc(npc);
		} else if (funcName.equals("a_addNpc")) {

			// A standing NPC with a sprite sequence and a touch script, placed at the
			// centre-bottom of its tile.
			int sequence = engine.popInt(iThreadIndex);
			String script = engine.popString(iThreadIndex);
			String imagePath = engine.popString(iThreadIndex);
			String spritePath = engine.popString(iThreadIndex);
			int y = engine.popInt(iThreadIndex);
			int x = engine.popInt(iThreadIndex);
			int id = engine.popInt(iThreadIndex);
			RouteWalker npc = new RouteWalker(spritePath, imagePath);

			npc.kind = 2;

			npc.setId(id);
			npc.setSpriteSequence(sequence);
			npc.scriptPath = script;
			npc.setPosition(x * mapView.getTileWidth() + mapView.getTileWidth()
					/ 2, (y + 1) * mapView.getTileHeight());

			addNpc(npc);
		} else if (funcName.equals("a_hideNpc")) {
			// 1 hides the NPC and any other value shows it. The same flag is passed to setSolid.
			boolean visible = engine.popInt(iThreadIndex) != 1;

			short id = (short) engine.popInt(iThreadIndex);
			RouteWalker npc = findNpcById(id);
			Debug.logString("id: " + id);
			Debug.logString("is: " + visible);

			if (npc != null) {
				npc.setSpriteVisible(visible);
				npc.setSolid(visible);
			} else {
				GameCanvas.showMessage("隐藏NPC：" + id + "不存在！");
			}
		} else if (funcName.equals("a_setNpcCollideRect")) {
			// Width and height are cut to bytes and replace the NPC's cell size, which
			// checkCollision uses for its box.
			byte h = (byte) engine.popInt(iThreadIndex);
			byte w = (byte) engine.popInt(iThreadIndex);
			short id = (short) engine.popInt(iThreadIndex);
			RouteWalker npc = findNpcById(id);
			if (npc != null) {
				npc.cellWidth = w;
				npc.cellHeight = h;
			} else {
				GameCanvas.showMessage("NPC：" + id + "不存在！");
			}
		} else if (funcName.equals("a_moveViewToNpc")) {
			// Speed is multiplied by 6 into moveSpeed. Example: 2 gives 12 pixels per frame until
			// updateCamera arrives and resets it. Mode 1 pauses the thread until then.
			moveSpeed = (byte) ((byte) engine.popInt(iThreadIndex) * 6);
			int mode = engine.popInt(iThreadIndex);

			int searchId = engine.popInt(iThreadIndex);
			RouteWalker npc = findNpcById(searchId);
			if (npc != null) {
				viewTarget = npc;
			}

			if (mode == 1) {
				viewScriptId = iThreadIndex;
				engine.pause(iThreadIndex);
			}

		} else if (funcName.equals("a_moveViewToMap")) {
			// Same speed rule; the focus becomes a tile's centre-bottom in viewX and viewY, and
			// viewTarget is cleared so updateCamera uses them.
			moveSpeed = (byte) ((byte) engine.popInt(iThreadIndex) * 6);
			int mode = engine.popInt(iThreadIndex);

			viewY = (short) ((engine.popInt(iThreadIndex) + 1) * mapView
					.getTileHeight());
			viewX = (short) (engine.popInt(iThreadIndex) * mapView
					.getTileWidth() + mapView.getTileWidth() / 2);
			viewTarget = null;

			if (mode == 1) {
				viewScriptId = iThreadIndex;
				engine.pause(iThreadIndex);
			}

		} else if (funcName.equals("a_setViewToMap")) {
			// Jumps the view at once, with no easing and no limits.
			int row = (engine.popInt(iThreadIndex) + 1) * mapView.getTileHeight();
			int col = engine.popInt(iThreadIndex) * mapView.getTileWidth()
					+ mapView.getTileWidth() / 2;
			centerCameraOn(col, row);
		} else if (funcName.equals("a_setCameraAre")) {
			// Limits are in tiles with the last row and column included. Example: columns 2 to 9
			// on 16-pixel tiles give left 32 and right 160.
			cameraBottom = (short) ((engine.popInt(iThreadIndex) + 1) * mapView
					.getTileHeight());
			cameraRight = (short) ((engine.popInt(iThreadIndex) + 1) * mapView
					.getTileWidth());
			cameraTop = (short) (engine.popInt(iThreadIndex) * mapView
					.getTileHeight());
			cameraLeft = (short) (engine.popInt(iThreadIndex) * mapView
					.getTileWidth());

			cameraLimited = true;
		} else if (funcName.equals("a_getNum")) {
			engine.setResultInt(iThreadIndex, engine.popInt(iThreadIndex));
		} else if (funcName.equals("a_getString")) {
			engine.setResultString(iThreadIndex, engine.popString(iThreadIndex));
		} else if (funcName.equals("a_say")) {
			// The thread is paused before its arguments are read. DialogBox.pendingScriptIndex holds
			// the thread to resume.
			engine.pause(iThreadIndex);

			DialogBox.pendingScriptIndex = iThreadIndex;
			int expression = engine.popInt(iThreadIndex);
			String dialog = engine.popString(iThreadIndex);
			RouteWalker npc = findNpcById(engine.popInt(iThreadIndex));
			if (npc != null)
				npc.attachSprite(GfxUtil.createSprite(
						"/ui/look.sprite", "/ui/look.png"), expression);
			GameCanvas.showSpeech(dialog, npc, expression);
		} else if (funcName.equals("a_loadMap")) {
			// The map is not loaded here. State 0 makes the next lateUpdate() call resetScene, which
			// builds from nextMapPath and then resumes this thread through pendingMapScriptId.
			nextMapPath = engine.popString(iThreadIndex);
			engine.pause(iThreadIndex);
			pendingMapScriptId = iThreadIndex;
			canAddEnemies = true;
			beginMapLoad(nextMapPath);
		} else if (funcName.equals("a_mapCenter")) {
		} else if (funcName.equals("a_toFight")) {
			// The enemy flag is saved and turned off for the battle, and the thread pauses;
			// Main.savedSlot keeps its id.
			saveEnemyFlag();
			EnemyPlayer.enabled = false;
			engine.pause(iThreadIndex);
			int monsterNum = engine.popInt(iThreadIndex);
			int[] allMonster = new int[monsterNum];
			for (int i = 0; i < monsterNum; i++) {
				allMonster[i] = engine.popInt(iThreadIndex);
			}

			// A roll from randomRange(1, 100) picks how many enemies fight. One member: 30 or less
			// gives 2, else 1. Two: cumulative 30, 70, 100 give 1, 2 or 3. Three: 10, 40, 100.
			// Example: two members and a roll of 55 pass 30, stop at 70 and take 2. The first
			// enemyCount popped ids fight.
			int r = GfxUtil.randomRange(1, 100);

			int[] pro = { 30, 40, 30 };
			int enemyCount = 1;

			if (PlayerMenu.party.length == 1) {
				if (r <= 30) {
					enemyCount = 2;
				} else {
					enemyCount = 1;
				}
			} else if (PlayerMenu.party.length == 2) {
				int s = 0;
				for (int i = 0; i < pro.length; i++) {
					s += pro[i];
					if (r <= s) {
						enemyCount = i + 1;
						break;
					}
				}
			} else if (PlayerMenu.party.length == 3) {
				pro = new int[] { 10, 30, 60 };
				int s = 0;
				for (int i = 0; i < pro.length; i++) {
					s += pro[i];
					if (r <= s) {
						enemyCount = i + 1;
						break;
					}
				}
			}

			int[] monster = new int[enemyCount];
			for (int i = 0; i < monster.length; i++) {
				monster[i] = allMonster[i];
			}

			// The battle background name and the can-run flag come after the monster list on the
			// stack.
			String background = engine.popString(iThreadIndex);
			boolean canRun = engine.popBoolean(iThreadIndex);
			// One battle screen is created once and reused for every fight.
			if (GameCanvas.battleScreen == null) {
				GameCanvas.battleScreen = new Main();
			}
			Main.savedSlot = iThreadIndex;
			GameCanvas.battleScreen.startBattle(monster, background, canRun);
			GameCanvas.pushScreen(GameCanvas.battleScreen);
			// The map screen is removed and stops updating. restoreEnemyFlag brings back the
			// enemy flag saved above.
			GameCanvas.removeScreen(this);
			mapUpdating = false;
		} else if (funcName.equals("a_toSceneFight")) {
			saveEnemyFlag();
			EnemyPlayer.enabled = false;
			engine.pause(iThreadIndex);
			// Same battle start without the roll: every popped monster id takes part.
			int monsterNum = engine.popInt(iThreadIndex);
			int[] monster = new int[monsterNum];
			for (int i = 0; i < monsterNum; i++) {
				monster[i] = engine.popInt(iThreadIndex);
			}

			String background = engine.popString(iThreadIndex);
			boolean canRun = engine.popBoolean(iThreadIndex);
			if (GameCanvas.battleScreen == null) {
				GameCanvas.battleScreen = new Main();
			}
			Main.savedSlot = iThreadIndex;
			GameCanvas.battleScreen.startBattle(monster, background, canRun);
			GameCanvas.pushScreen(GameCanvas.battleScreen);
			GameCanvas.removeScreen(this);
			mapUpdating = false;

		} else if (funcName.equals("a_isWin")) {
			engine.setResultBoolean(iThreadIndex, Main.victory);
		} else if (funcName.equals("a_toCue")) {
			// DialogType.pendingScriptIndex keeps the paused thread; flag true shows the info for
			// 200, false for 50.
			engine.pause(iThreadIndex);
			DialogType.pendingScriptIndex = iThreadIndex;
			boolean flag = engine.popBoolean(iThreadIndex);
			String info = engine.popString(iThreadIndex);

			int length = 50;
			if (flag) {
				length = 200;
			}

			GameCanvas.showInfo(DialogType.infoType, flag, info, length);
		} else if (funcName.equals("a_toCue2")) {
			// Shows the same info box for 30 without pausing the thread.
			boolean flag = engine.popBoolean(iThreadIndex);
			String info = engine.popString(iThreadIndex);

			int length = 30;

			GameCanvas.showInfo(DialogType.infoType, flag, info, length);
		} else if (funcName.equals("a_toTest")) {
			initNewGame();
		} else if (funcName.equals("a_setLabel")) {
			int val = engine.popInt(iThreadIndex);
			int index = engine.popInt(iThreadIndex);

			// An index from labels.length (100) up only shows a message and sets nothing.
			if (index >= labels.length) {
				GameCanvas.showMessage("标签越界:" + index + ">=" + labels.length);
				Debug.logString("标签越界:" + index);
			} else {
				Debug.logString("label " + index + "  :  " + val);

				labels[index] = (short) val;
			}
		} else if (funcName.equals("a_getLabel")) {
			int index = engine.popInt(iThreadIndex);

			// Out of range, only the message is shown and the result is left as it was.
			if (index >= labels.length) {
				GameCanvas.showMessage("标签越界:" + index + ">=" + labels.length);
				Debug.logString("标签越界:" + index);
			} else {
				Debug.logString("label " + index + "  :  " + labels[index]);

				engine.setResultInt(iThreadIndex, labels[index]);
			}
		} else if (funcName.equals("a_getNpcPositionX")) {
			int mode = engine.popInt(iThreadIndex);
			int NpcId = engine.popInt(iThreadIndex);
			RouteWalker npc = findNpcById(NpcId);

			int x = 0;
			// Mode 0 returns the tile column, and any other mode the pixel x. A missing NPC gives 0.
			if (npc == null) {
				GameCanvas.showMessage("NPC不存在：" + NpcId);
			} else if (mode == 0) {
				x = npc.getColumn();
			} else {
				x = npc.positionX;
			}
			engine.setResultInt(iThreadIndex, x);

		} else if (funcName.equals("a_getNpcAction")) {
			// A missing NPC gets a message and no result is set.
			int NpcId = engine.popInt(iThreadIndex);
			RouteWalker npc = findNpcById(NpcId);

			if (npc == null) {
				GameCanvas.showMessage("NPC不存在：" + NpcId);
			} else {
				engine.setResultInt(iThreadIndex, npc
						.getSprite().getSequence());
			}

		} else if (funcName.equals("a_getNpcPositionY")) {
			int mode = engine.popInt(iThreadIndex);

			int NpcId = engine.popInt(iThreadIndex);
			RouteWalker npc = findNpcById(NpcId);

			int y = 0;
			if (npc == null) {
				GameCanvas.showMessage("NPC不存在：" + NpcId);
			} else if (mode == 0) {
				y = npc.getRow();
			} else {
				y = npc.positionY;
			}
			engine.setResultInt(iThreadIndex, y);

		} else if (funcName.equals("a_addTask")) {
			// The task text is popped before its id.
			String content = engine.popString(iThreadIndex);
			Notice.addNotice(engine.popInt(iThreadIndex), content);
		} else if (funcName.equals("a_delTask")) {
			Notice.removeNotice(engine.popInt(iThreadIndex));
		} else if (funcName.equals("a_updateTask")) {
			String content = engine.popString(iThreadIndex);
			Notice.setText(engine.popInt(iThreadIndex), content);
		} else if (funcName.equals("a_toEffect")) {
			int selectType = engine.popInt(iThreadIndex);

			// 0 and 1 map to 4 and 5, and other values pass through. Odd modes clear the black
			// screen cover.
			switch (selectType) {
			case 0:
				selectType = 4;
				break;
			case 1:
				selectType = 5;
				break;
			}

			if (selectType % 2 != 0)
				screenBlack = false;

			engine.pause(iThreadIndex);
			ScreenWipe.pendingScriptIndex = iThreadIndex;

			GameCanvas.screenWipe.setMode(selectType);
			GameCanvas.pushScreen(GameCanvas.screenWipe);

		} else if (funcName.equals("a_setNpcLook")) {
			// Pops and discards its three arguments; a_closeNpcLook does the same with one.
			engine.popInt(iThreadIndex);
			engine.popInt(iThreadIndex);
			engine.popInt(iThreadIndex);
		} else if (funcName.equals("a_closeNpcLook")) {
			engine.popInt(iThreadIndex);
		} else if (funcName.equals("a_delEvent")) {
			int type = engine.popInt(iThreadIndex);
			removeTouchEvent(type);
		} else if (funcName.equals("a_addEvent")) {
			// A single touch event; tryLoadTileScript uses its script as a full path.
			String script = engine.popString(iThreadIndex);
			int column = engine.popInt(iThreadIndex);
			int row = engine.popInt(iThreadIndex);
			int type = engine.popInt(iThreadIndex);
			addTouchEvent(type, row, column, script);
		} else if (funcName.equals("a_addEventArea")) {
			String script = engine.popString(iThreadIndex);
			int lastColumn = engine.popInt(iThreadIndex);
			int lastRow = engine.popInt(iThreadIndex);
			int firstColumn = engine.popInt(iThreadIndex);
			int firstRow = engine.popInt(iThreadIndex);
			int type = engine.popInt(iThreadIndex);
			// Rows run from firstRow to lastRow and columns from firstColumn to lastColumn, both
			// inclusive. Example: rows 2 to 4 and columns 5 to 6 add 3 x 2 = 6 events.
			int rowCount = lastRow + 1 - firstRow;
			int columnCount = lastColumn + 1 - firstColumn;
			for (int i = 0; i < columnCount; i++) {
				for (int j = 0; j < rowCount; j++) {
					addTouchEvent(type, firstRow + j, firstColumn + i,
							script);
				}
			}
		}
	}

	private void handleDialogScript(ScriptVm engine, int iThreadIndex,
			String funcName) {
		if (funcName.equals("b_toSelect")) {
			// DialogBox.pendingScriptIndex keeps the paused thread, and b_getSelect reads the
			// selected index on a later call.
			engine.pause(iThreadIndex);
			DialogBox.pendingScriptIndex = iThreadIndex;
			String tips = engine.popString(iThreadIndex);
			GameCanvas.showDialog(tips);
			waitAction();
		} else if (funcName.equals("b_toSelectSay")) {
			// Shows the choice box and a speech line with no speaker together, then sets the
			// dialog box state to 3.
			engine.pause(iThreadIndex);
			DialogBox.pendingScriptIndex = iThreadIndex;
			String tips = engine.popString(iThreadIndex);
			String title = engine.popString(iThreadIndex);

			GameCanvas.showDialog(tips);
			GameCanvas.showSpeech(title, null, 0);
			GameCanvas.dialogBox.state = 3;
		} else if (funcName.equals("b_getSelect")) {
			engine.setResultInt(iThreadIndex,
					GameCanvas.dialogBox.getSelectedIndex());
		} else if (funcName.equals("b_showMapName")) {
			// Starts the map-name banner that paintScene animates.
			mapNameText = engine.popString(iThreadIndex);
			showingMapName = true;
			mapNameHoldTimer = 0;
			mapNameAppearing = true;
		} else if (funcName.equals("b_tremor")) {
			int count = engine.popInt(iThreadIndex);
			int y = engine.popInt(iThreadIndex);
			int x = engine.popInt(iThreadIndex);

			setShake(x, y, count);
		} else if (funcName.equals("b_toBattleLost")) {
			GameCanvas.battleScreen.setState(9);
		} else if (funcName.equals("b_faceToPlayer")) {
			int id = engine.popInt(iThreadIndex);
			RouteWalker npc = findNpcById(id);
			if (npc == null)
				return;

			// XOR with 1 swaps 0 with 1 and 2 with 3, so directions come in opposite pairs. The
			// sprite sequence is chosen from the player's direction.
			npc.direction = (byte) (player.direction ^ 1);
			switch (player.direction) {
			case 0:
				npc.setSpriteSequence(0);
				break;
			case 1:
				npc.setSpriteSequence(2);
				break;
			case 2:
				npc.setSpriteSequence(3);
				break;
			case 3:
				npc.setSpriteSequence(1);
				break;
			}

		} else if (funcName.equals("b_getMoney")) {
			engine.setResultInt(iThreadIndex, Item.money);
		} else if (funcName.equals("b_addMoney")) {
			Item.addMoney(engine.popInt(iThreadIndex));
		} else if (funcName.equals("b_getSoul")) {
			engine.setResultInt(iThreadIndex, Item.points);
		} else if (funcName.equals("b_addSoul")) {
			Item.addPoints(engine.popInt(iThreadIndex));
		} else if (funcName.equals("b_addArrow")) {
			// Builds an overlay actor at pixel coordinates, not tiles, with the arrow sprite for
			// either kind; b_delArrow removes it by id.
			int kind = engine.popInt(iThreadIndex);
			int sequence = engine.popInt(iThreadIndex);
			int y = engine.popInt(iThreadIndex);
			int x = engine.popInt(iThreadIndex);
			int id = engine.popInt(iThreadIndex);
			Sprite sprite = null;

			if (kind == 0) {
				sprite = GfxUtil.createSprite("/mapspx/arrow1.sprite",
						"/mapspx/arrow1.png");
			} else {
				sprite = GfxUtil.createSprite("/mapspx/arrow1.sprite",
						"/mapspx/arrow1.png");
			}

			Actor actor = new Actor();
			actor.setSprite(sprite);
			actor.setId(id);
			actor.setSpriteSequence(sequence);
			actor.positionY = (short) y;
			actor.positionX = (short) x;
			addOverlay(actor);

		} else if (funcName.equals("b_delArrow")) {
			int id = engine.popInt(iThreadIndex);
			removeOverlay(id);
		} else if (funcName.equals("b_getItemNum")) {
			// Type is popped after id, so the script passes type first.
			int id = engine.popInt(iThreadIndex);
			int type = engine.popInt(iThreadIndex);
			engine.setResultInt(iThreadIndex,
					Item.getItemCount(type, id));
		} else if (funcName.equals("b_addItemToBag")) {
			int itemNum = engine.popInt(iThreadIndex);
			int itemId = engine.popInt(iThreadIndex);
			int type = engine.popInt(iThreadIndex);

			// A negative count removes that many items with the id; a positive one adds a copy of
			// one template per item. Example: -3 removes three, 2 adds two copies.
			if (itemNum < 0) {
				itemNum = -itemNum;
				for (int i = 0; i < itemNum; i++) {
					Item.removeItemById(itemId,
							type);
				}
			} else {
				Item a = Item.createItem(type, itemId);
				for (int i = 0; i < itemNum; i++) {
					Item.addItem(Item.copyItem(
							type, a),
							type);
				}
			}
		} else if (funcName.equals("b_setObjPri")) {
			// Only type 0, an NPC, is handled; other types pop their arguments and change nothing.
			int layer = engine.popInt(iThreadIndex);
			int id = engine.popInt(iThreadIndex);
			int type = engine.popInt(iThreadIndex);
			RouteWalker obj = null;

			if (type == 0) {
				obj = findNpcById(id);
				if (obj != null) {
					obj.setLayer(layer);
				} else {
					GameCanvas.showMessage("id:" + id + "  NPC 不存在");
				}
			}
		} else if (funcName.equals("b_addBox")) {
			String scriptPath = engine.popString(iThreadIndex);
			int y = engine.popInt(iThreadIndex);
			int x = engine.popInt(iThreadIndex);
			// The third argument is popped and discarded.
			engine.popInt(iThreadIndex);
			int searchId = engine.popInt(iThreadIndex);

			RouteWalker obj = new RouteWalker("/mapspx/box.sprite",
					"/mapspx/box.png");

			obj.setId(searchId);
			obj.scriptPath = scriptPath;
			obj
					.setPosition(x * mapView.getTileWidth()
							+ mapView.getTileWidth() / 2, (y + 1)
							* mapView.getTileHeight());

			addBox(obj);

			// A box already opened in this save shows the open sequence at once; searchId indexes
			// boxOpened, which a new game sizes at 300.
			if (boxOpened[searchId] > 0) {
				obj.setSpriteSequence(2);
			}
		} else if (funcName.equals("b_getTouchObjId")) {
			engine.setResultInt(iThreadIndex, touchObjId);
		} else if (funcName.equals("b_isBoxClose")) {
			int boxID = engine.popInt(iThreadIndex);
			// Returns 1 while the box shows the closed sequence 0; any other sequence or a missing
			// box gives 0.
			RouteWalker obj = (RouteWalker) findById(boxes, boxID);

			int r = 0;

			if (obj != null) {
				if (obj.getSpriteSequence() == 0) {
					r = 1;
				} else {
					r = 0;
				}
			}
			engine.setResultInt(iThreadIndex, r);

		} else if (funcName.equals("b_openBox")) {
			int boxID = engine.popInt(iThreadIndex);
			RouteWalker obj = (RouteWalker) findById(boxes, boxID);
			if (obj != null) {
				// Frame 1 plays the opening, and updateBoxes moves the box to frame 2 when it
				// ends. The flag in boxOpened is what saveGame stores.
				obj.setSpriteSequence(1);
				boxOpened[boxID] = 1;
				addQQJifen(5, 1);
			}
		} else if (funcName.equals("b_addMp")) {
			// A missing role gets an on-screen message; b_addHp and b_addExp work the same way.
			int a = engine.popInt(iThreadIndex);
			int role = engine.popInt(iThreadIndex);

			BattleRole p = PlayerMenu.findRole(role);
			if (p != null) {
				p.addMp(a);
			} else {
				GameCanvas.showMessage("role ID: " + role + "  不存在");
			}
		} else if (funcName.equals("b_addHp")) {
			int a = engine.popInt(iThreadIndex);
			int role = engine.popInt(iThreadIndex);

			BattleRole p = PlayerMenu.findRole(role);
			if (p != null) {
				p.addHp(a);
			} else {
				GameCanvas.showMessage("role ID: " + role + "  不存在");
			}
		} else if (funcName.equals("b_addExp")) {
			int a = engine.popInt(iThreadIndex);
			int role = engine.popInt(iThreadIndex);

			BattleRole p = PlayerMenu.findRole(role);
			if (p != null) {
				p.gainExp(a);
			} else {
				GameCanvas.showMessage("role ID: " + role + "  不存在");
			}
		} else if (funcName.equals("b_addAllRoleExp")) {
			// Empty party slots are skipped.
			int exp = engine.popInt(iThreadIndex);
			for (int i = 0; i < PlayerMenu.party.length; i++) {
				if (PlayerMenu.party[i] != null) {
					PlayerMenu.party[i].gainExp(exp);
				}
			}
		} else if (funcName.equals("b_addCartoonNpc")) {
			int layer = engine.popInt(iThreadIndex);
			int sequence = engine.popInt(iThreadIndex);

			String script = engine.popString(iThreadIndex);
			String imagePath = engine.popString(iThreadIndex);
			String spritePath = engine.popString(iThreadIndex);
			int y = engine.popInt(iThreadIndex);
			int x = engine.popInt(iThreadIndex);
			int id = engine.popInt(iThreadIndex);
			// Unlike a_addNpc, x and y are pixel positions and the layer is set explicitly.
			RouteWalker npc = new RouteWalker(spritePath, imagePath);

			npc.kind = 2;

			npc.setId(id);
			npc.setLayer(layer);
			npc.setSpriteSequence(sequence);
			npc.scriptPath = script;
			npc.setPosition(x, y);
			addNpc(npc);
		} else if (funcName.equals("b_playCartoon")) {
			int type = engine.popInt(iThreadIndex);
			int delay = engine.popInt(iThreadIndex);

			int frame = engine.popInt(iThreadIndex);
			int y = engine.popInt(iThreadIndex);
			int x = engine.popInt(iThreadIndex);
			int id = engine.popInt(iThreadIndex);
			RouteWalker npc = findNpcById(id);
			if (npc != null) {
				npc.setSpriteSequence(frame);
				npc.setPosition(x, y);
				// cartoonRuns counts animation runs. updateCartoons decrements it at each animation
				// boundary. At 0 it drops the NPC from cartoonNpcs and, when type was 1, resumes
				// this thread. Values above 127 wrap in the byte cast.
				npc.cartoonRuns = (byte) delay;
				npc.searchReversed = (type == 1);
				cartoonNpcs.addElement(npc);

				if (type == 1) {
					npc.pendingScriptIndex = iThreadIndex;
					GameController.scriptEngine.pause(iThreadIndex);
				}
			}
		} else if (funcName.equals("b_setDrawJianbian")) {
			// 1 turns the edge strips on and loads their image; any other value drops both.
			drawJianbian = engine.popInt(iThreadIndex) == 1;
			if (drawJianbian) {
				jianbianImage = GfxUtil.loadImage("/jianbian.png");
			} else {
				jianbianImage = null;
			}
		} else if (funcName.equals("b_toBuy")) {
			int maxLevel = engine.popInt(iThreadIndex);
			int minLevel = engine.popInt(iThreadIndex);
			int kind = engine.popInt(iThreadIndex);

			// The shop category is kept for the player menu before the shop opens for the level
			// range.
			PlayerMenu.bagCategory = (byte) kind;

			GameCanvas.openShop(kind, minLevel, maxLevel);
		} else if (funcName.equals("b_addBattleRole")) {
			int personID = engine.popInt(iThreadIndex);

			// When the party already had someone, the newcomer gets as many levelUp calls as role
			// 200's level. Example: role 200 at level 5 gives five calls.
			BattleRole newRole = addRole(personID);

			if (PlayerMenu.party.length > 1) {
				int level = PlayerMenu.findRole(200).level;

				for (int i = 0; i < level; i++) {
					newRole.levelUp();
				}
			}
		} else if (funcName.equals("b_delBattleRole")) {
			int personID = engine.popInt(iThreadIndex);

			removeRole(personID);
		} else if (funcName.equals("b_upLevel")) {
			int levels = engine.popInt(iThreadIndex);
			int id = engine.popInt(iThreadIndex);
			BattleRole role = PlayerMenu.findRole(id);
			if (role != null) {
				for (int i = 0; i < levels; i++) {
					role.levelUp();
				}
			}
		} else if (funcName.equals("b_allUpLevel")) {
			int upLevelNum = engine.popInt(iThreadIndex);
			for (int i = 0; i < PlayerMenu.party.length; i++) {
				for (int j = 0; j < upLevelNum; j++) {
					PlayerMenu.party[i].levelUp();
				}
			}
		} else if (funcName.equals("b_isAllMaxLevel")) {
			// The result is 1 as soon as a member is below BattleRole.maxLevel, and 0 only when
			// all members are at it.
			for (int i = 0; i < PlayerMenu.party.length; i++) {
				if (PlayerMenu.party[i].level < BattleRole.maxLevel) {
					engine.setResultInt(iThreadIndex, 1);
					return;
				}
			}

			engine.setResultInt(iThreadIndex, 0);
		} else if (funcName.equals("b_aliveAllPlayer")) {
			for (int i = 0; i < PlayerMenu.party.length; i++) {
				PlayerMenu.party[i].restoreAll();
			}
		} else if (funcName.equals("b_wearEquip")) {
			// Builds the equipment from its table id and swaps it onto the role; a missing role is
			// only logged.
			int equipId = engine.popInt(iThreadIndex);
			int roleId = engine.popInt(iThreadIndex);
			BattleRole tmpRole = PlayerMenu.findRole(roleId);
			if (tmpRole != null) {
				Equipment equip = new Equipment();
				equip.loadFromTable(equipId);
				PlayerMenu.swapEquipment(tmpRole, equip);
			} else {
				Debug.logString("床装备失败， 主角  id : " + roleId
						+ " 不存在！");
			}
		} else if (funcName.equals("b_learnSkill")) {
			int skillID = engine.popInt(iThreadIndex);
			int roleID = engine.popInt(iThreadIndex);

			BattleRole role = PlayerMenu.findRole(roleID);

			if (role != null) {
				role.learnSkill(skillID);
			}
		} else if (funcName.equals("b_hideEnemy")) {
			hideEnemy = engine.popBoolean(iThreadIndex);
		} else if (funcName.equals("b_showTouchPad")) {
			// Sets GameCanvas.musicLooping from the popped flag.
			GameCanvas.musicLooping = engine.popBoolean(iThreadIndex);
		} else if (funcName.equals("b_saveRms")) {
			// Writes the whole game into slot index.
			int index = engine.popInt(iThreadIndex);

			Debug.logString("------------: b_saveRms " + index);
			saveGame(index);
		}
	}

	private void handleCoverScript(ScriptVm engine, int iThreadIndex,
			String funcName) {
		if (funcName.equals("c_addMapWin")) {
			GameCanvas.showBigMap();
		} else if (funcName.equals("c_toCover")) {
			GameCanvas.showTitleScreen(0, 7);
		} else if (funcName.equals("c_toLogo")) {
			// MenuScene.pendingScriptIndex keeps the paused thread. The colour comes off as blue,
			// green, red, then a count and that many image paths; imgPage[0] gets the path popped
			// first.
			engine.pause(iThreadIndex);
			MenuScene.pendingScriptIndex = iThreadIndex;

			MenuScene.bgBlue = engine.popInt(iThreadIndex);
			MenuScene.bgGreen = engine.popInt(iThreadIndex);
			MenuScene.bgRed = engine.popInt(iThreadIndex);

			Image[] imgPage = new Image[engine.popInt(iThreadIndex)];
			for (int i = 0; i < imgPage.length; i++) {
				imgPage[i] = GfxUtil.loadImage(engine
						.popString(iThreadIndex));
			}

			GameCanvas.coverScreen.setLogoImages(imgPage);

		} else if (funcName.equals("c_setHelpInfo")) {
			MenuScene.infoText = engine.popString(iThreadIndex);

		} else if (funcName.equals("c_setAboutInfo")) {
			MenuScene.rulesText = engine.popString(iThreadIndex);

			Debug.logString("aboutInfo : " + MenuScene.rulesText);
		} else if (funcName.equals("c_getCoverMenuSelect")) {
			engine.setResultInt(iThreadIndex, MenuScene.menuIndex);
		} else if (funcName.equals("c_isHaveMore")) {
			engine.setResultInt(iThreadIndex, MenuScene.hasMoreGames ? 1
					: 0);
		} else if (funcName.equals("c_isHaveMusic")) {
			engine.setResultInt(iThreadIndex,
					MenuScene.musicEnabled ? 1 : 0);
		} else if (funcName.equals("c_clearCover")) {
			GameCanvas.removeScreen(GameCanvas.coverScreen);
			GameCanvas.coverScreen.releaseResources();
		} else if (funcName.equals("c_setCoverState")) {
			int state = engine.popInt(iThreadIndex);

			GameCanvas.coverScreen.setState(state);
		} else if (funcName.equals("c_setMoreGameState")) {
			MenuScene.moreGamesUrl = engine.popString(iThreadIndex);
			try {
				// Asks the platform to open moreGamesUrl; a ConnectionNotFoundException is only
				// printed.
				KGameApp.instance
						.platformRequest(MenuScene.moreGamesUrl);

			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
			}
		} else if (funcName.equals("c_setCoverItems")) {
			// Filled from the end, so the names keep the script's order with str[0] the first
			// argument.
			String[] str = new String[engine.popInt(iThreadIndex)];
			for (int i = str.length - 1; i >= 0; i--) {
				str[i] = engine.popString(iThreadIndex);
			}
			MenuScene.setPageNames(str);
		} else if (funcName.equals("c_toQQShequ")) {
		} else if (funcName.equals("c_toQQScore")) {
		} else if (funcName.equals("c_learnBourn")) {
			// Creates the first realm from realmIds[0], binds it to the role and subtracts the
			// cost of realms[0] from Item points.
			int roleID = engine.popInt(iThreadIndex);
			BattleRole role = PlayerMenu.findRole(roleID);
			if (role != null) {
				SkillLevel bourn = new SkillLevel(role.realmIds[0]);
				bourn.bindOwner(role);
				Item.addPoints(-role.realms[0].getCost());
			}
		} else if (funcName.equals("c_getBournLevel")) {
			// Gives 0 for a missing role or an empty realm slot.
			int bournID = engine.popInt(iThreadIndex);
			int roleID = engine.popInt(iThreadIndex);
			BattleRole role = PlayerMenu.findRole(roleID);
			if (role != null && role.realms[bournID] != null) {
				engine.setResultInt(iThreadIndex,
						role.realms[bournID].level);
			} else {
				engine.setResultInt(iThreadIndex, 0);
			}
		} else if (funcName.equals("c_multiMoney")) {
			// Slots 0 to 3 of buyLabels hold the money, exp and soul multipliers and the fly
			// purchase; each change is written to the buy store at once, and loadBuyLabels
			// restores them at start.
			moneyMultiple = (byte) engine.popInt(iThreadIndex);
			buyLabels[0] = moneyMultiple;
			saveBuyLabels();
		} else if (funcName.equals("c_multiExp")) {
			expMultiple = (byte) engine.popInt(iThreadIndex);
			buyLabels[1] = expMultiple;
			saveBuyLabels();
		} else if (funcName.equals("c_multiSoul")) {
			soulMultiple = (byte) engine.popInt(iThreadIndex);
			buyLabels[2] = soulMultiple;
			saveBuyLabels();
		} else if (funcName.equals("c_buyFly")) {
			flyBought = 1;
			buyLabels[3] = flyBought;
			saveBuyLabels();
		} else if (funcName.equals("c_toFly")) {
			setFlying(engine.popBoolean(iThreadIndex));
		} else if (funcName.equals("c_setCanFly")) {
			boolean flyAble = false;

			// The message is popped before the flag; a null message becomes empty so handleInput
			// falls back to its default text.
			flyDeniedMsg = engine.popString(iThreadIndex);
			if (flyDeniedMsg == null) {
				flyDeniedMsg = "";
			}
			flyAble = engine.popBoolean(iThreadIndex);

			canFly = flyAble;
		} else if (funcName.equals("c_toCinema")) {
			// The thread waits until paintScene's bars reach full height or zero; the popped flag
			// picks opening or closing.
			cinemaScriptId = iThreadIndex;
			engine.pause(iThreadIndex);
			cinemaActive = true;
			cinemaOpening = engine.popBoolean(iThreadIndex);
		} else if (funcName.equals("c_setIntoMapTag")) {
			LevelSelectScreen.unlocked[engine
					.popInt(iThreadIndex)] = true;
		} else if (funcName.equals("c_getMapIndex")) {
			engine.setResultInt(iThreadIndex,
					LevelSelectScreen.selected);
		} else if (funcName.equals("c_clearBigMap")) {

			if (GameCanvas.bigMapScreen != null) {

				GameCanvas.removeScreen(GameCanvas.bigMapScreen);

				GameCanvas.bigMapScreen.releaseAssets();
			}
		} else if (funcName.equals("c_getOpenBoxNum")) {
			engine.setResultInt(iThreadIndex, countOpenedBoxes());
		} else if (funcName.equals("c_setMenuKey")) {
			int keyIndex = engine.popInt(iThreadIndex);

			// Simulates one press of keyCodes[keyIndex], one player menu update, and the release.
			KeyInput.injected = 1;
			GameCanvas.getInstance().keyPressed(KeyInput.keyCodes[keyIndex]);
			GameCanvas.playerMenu.update();
			GameCanvas.getInstance()
					.keyReleased(KeyInput.keyCodes[keyIndex]);

		} else if (funcName.equals("c_openGameMenu")) {
			mapUpdating = false;
			GameCanvas.playerMenu.loadImages();
			GameCanvas.playerMenu.setState(0);
			GameCanvas.showPlayerMenu();
		} else if (funcName.equals("c_closeGameMenu")) {
			GameCanvas.playerMenu.closeMenu();
		} else if (funcName.equals("c_playMusic")) {
			currentMusic = "/music/" + engine.popString(iThreadIndex)
					+ ".mid";
			GameController.playMusic(currentMusic, -1);
		} else if (funcName.equals("c_teach")) {
			teachFlag = engine.popBoolean(iThreadIndex);
		} else if (funcName.equals("c_teachKey")) {
			teachKeyName = engine.popString(iThreadIndex);
			// Key number n becomes the single-bit mask 1 << n, so 3 gives 8; the thread stays
			// paused with its id in teachKeyScriptId.
			teachKeyMask = 1 << engine.popInt(iThreadIndex);
			engine.pause(iThreadIndex);
			teachKeyScriptId = iThreadIndex;
		} else if (funcName.equals("c_setShowSayHead")) {
			DialogBox.showPortrait = engine.popBoolean(iThreadIndex);
		} else if (funcName.equals("c_activeBourn")) {
			bournActive = engine.popBoolean(iThreadIndex);
		} else if (funcName.equals("c_activeSkillUp")) {
			skillUpActive = engine.popBoolean(iThreadIndex);
		} else if (funcName.equals("c_drawStart")) {
			// GameCanvas.pendingCreditsIndex keeps the paused thread. Flag true builds
			// GameCanvas.transitionPixels at half the screen size.
			engine.pause(iThreadIndex);

			GameCanvas.pendingCreditsIndex = iThreadIndex;

			boolean transition = engine.popBoolean(iThreadIndex);
			if (transition) {
				GameCanvas.transitionPending = true;
				GameCanvas.transitionPixels = GfxUtil
						.createPixels(GameController.screenWidth / 2,
								GameController.screenHeight / 2, 0x0, false);
			} else {
				GameCanvas.transitionPending = false;
			}

			String text = engine.popString(iThreadIndex);
			String bgPath = engine.popString(iThreadIndex);
			GameCanvas.creditsRunning = true;

			// A non-empty path loads that background and the strip image, only when no background
			// is loaded yet.
			if (!bgPath.equals("")) {
				if (GameCanvas.backgroundImage == null) {
					GameCanvas.backgroundImage = GfxUtil
							.loadImage(bgPath);
					GameCanvas.tileImage = GfxUtil
							.loadImage("/jianbian.png");
				}
			}

			GameCanvas.creditLines = new Vector();
			// Text wraps to the width less two tenths. Example: 240 gives 240 - 24 * 2 = 192.
			// Lines start at textBottom, just above the bottom edge.
			GfxUtil.wrapText(text, GameController.screenWidth
					- GameController.screenWidth / 10 * 2,
					GameCanvas.creditLines);
			GameCanvas.textBottom = (short) (GameController.screenHeight - GameCanvas.fontHeight - 2);
			GameCanvas.textY = GameCanvas.textBottom;
		} else if (funcName.equals("c_flash")) {
			// flashCount counts flashes. paintScene fills the screen on even frames only and
			// decrements each time, so 3 gives three flashes over about six frames.
			// flashColorIndex must be 0 or 1.
			flashCount = (byte) engine.popInt(iThreadIndex);
			flashColorIndex = (byte) engine.popInt(iThreadIndex);
		} else if (funcName.equals("c_addSeaIma")) {
			// 1 loads the sea at its start line and any other value removes it; a second value
			// then sets or clears the black cover.
			if (engine.popInt(iThreadIndex) == 1) {
				seaImage = GfxUtil.loadImage("/sea.png");
				seaOffsetY = (byte) (43 * GameController.screenWidth / 320);
			} else {
				seaImage = null;
			}

			screenBlack = engine.popInt(iThreadIndex) == 1;
		} else if (funcName.equals("c_addHaicao")) {

			if (grassSprite == null) {
				grassSprite = GfxUtil.createSprite(
						"/mapspx/pingcao.sprite", "/mapspx/pingcao.png");
			}

			if (ltImage == null) {
				ltImage = GfxUtil.loadImage("/ui/lt.png");
			}

			// Five bubbles, each with its own copy of one sprite, start at the bottom at a random
			// x kept 10 pixels in from each side, with random rise speeds and start delays.
			bubbles = new Particle[5];

			Sprite orb = GfxUtil.createSprite("/mapspx/pao.sprite",
					"/mapspx/pao.png");
			for (int i = 0; i < bubbles.length; i++) {
				bubbles[i] = new Particle(new Sprite(orb));

				bubbles[i].posX = (short) GfxUtil.randomRange(10,
						GameController.screenWidth - 10);
				bubbles[i].posY = (short) GameController.screenHeight;
				bubbles[i].riseSpeed = (byte) GfxUtil.randomRange(5, 10);

				bubbles[i].interval = (byte) GfxUtil.randomRange(0, 30);
				bubbles[i].timer = bubbles[i].interval;
			}
		} else if (funcName.equals("c_toDark")) {
			// 1 builds the quarter-screen image with createAlphaImage for paintScene to tile; any
			// other value removes it.
			if (engine.popInt(iThreadIndex) == 1) {
				darkenImage = GfxUtil.createAlphaImage(
						GameController.screenWidth / 4, GameController.screenHeight / 4, 0x0,
						128);
			} else {
				darkenImage = null;
			}
		} else if (funcName.equals("c_drawMoon")) {
			// The thread pauses only when the image loaded; otherwise it runs on.
			// GameCanvas.pendingLogoIndex keeps the paused thread.
			GameCanvas.logoImage = GfxUtil.loadImage("/moon.png");

			GameCanvas.logoY = 0;
			GameCanvas.logoTimer = 11;

			if (GameCanvas.logoImage != null) {
				engine.pause(iThreadIndex);
				GameCanvas.pendingLogoIndex = iThreadIndex;
				GameCanvas.transitionPixels = GfxUtil
						.createPixels(GameController.screenWidth / 2,
								GameController.screenHeight / 2, 0x0, false);
			}
		} else if (funcName.equals("c_drawKaitouSpx")) {
			// The thread pauses only when the sprite was made; paintScene resumes it when the
			// animation ends.
			kaitouSprite = GfxUtil.createSprite("/kt.sprite",
					"/kt.png");

			if (kaitouSprite != null) {
				engine.pause(iThreadIndex);
				GameCanvas.pendingLogoIndex = iThreadIndex;
			}
		} else if (funcName.equals("c_addYun")) {
			Actor ld = null;
			// 0 picks the first cloud art and any other value the second; the position is a tile's
			// centre-bottom.
			if (engine.popInt(iThreadIndex) == 0) {
				ld = new Actor("/yun.sprite",
						"/yun.png");
			} else {
				ld = new Actor("/yun2.sprite",
						"/yun2.png");
			}
			ld.positionY = (short) ((engine.popInt(iThreadIndex) + 1) * mapView
					.getTileHeight());
			ld.positionX = (short) (engine.popInt(iThreadIndex) * mapView
					.getTileWidth() + mapView.getTileWidth() / 2);
			// cellWidth holds the random scroll speed that paintScene applies each frame.
			ld.cellWidth = (byte) GfxUtil.randomRange(2, 5);
			clouds.addElement(ld);
		} else if (funcName.equals("c_drawHollow")) {
			// The hole starts at a tile's centre-bottom in map pixels with its target equal to it;
			// updateCamera turns the target into screen coordinates whenever the camera is still.
			hollowY = (short) ((engine.popInt(iThreadIndex) + 1) * mapView
					.getTileHeight());
			hollowX = (short) (engine.popInt(iThreadIndex) * mapView
					.getTileWidth() + mapView.getTileWidth() / 2);

			hollowTargetX = hollowX;
			hollowTargetY = hollowY;

			hollowImage = GfxUtil.loadImage("/hl.png");
			hollowMask = GfxUtil.createAlphaImage(GameController.screenWidth,
					GameController.screenHeight, 0x0, 128);
		} else if (funcName.equals("c_moveHollowTo")) {
			// Only the target moves; the drawn hole follows on the next frame where the camera
			// does not move.
			hollowTargetY = (short) ((engine.popInt(iThreadIndex) + 1) * mapView
					.getTileHeight());
			hollowTargetX = (short) (engine.popInt(iThreadIndex) * mapView
					.getTileWidth() + mapView.getTileWidth() / 2);
		}
	}

	private void handleSmsScript(ScriptVm engine, int iThreadIndex,
			String funcName) {
		if (funcName.equals("d_setSmsMenuItems")) {

			// Filled from the end like c_setCoverItems, so str[0] is the first argument.
			String[] str = new String[engine.popInt(iThreadIndex)];

			for (int i = str.length - 1; i >= 0; i--) {
				str[i] = engine.popString(iThreadIndex);
				Debug.logString(i + "  " + str[i]);
			}
			GameCanvas.titleScreen.setMenuItems(str);
		} else if (funcName.equals("d_toSmsMenuWin")) {
			GameCanvas.showSplashScreen();
		} else if (funcName.equals("d_getSmsSelectState")) {
			Debug.logString("-----selectState[SmsWin.select]-------"
					+ SmsWindow.selectStates[SmsWindow.selectIndex]
					+ " SmsWin.select: " + SmsWindow.selectIndex);

			engine.setResultInt(iThreadIndex,
					SmsWindow.selectStates[SmsWindow.selectIndex]);
		} else if (funcName.equals("d_setSmsDescript")) {
			GameCanvas.titleScreen.setDescript(engine
					.popString(iThreadIndex));
		} else if (funcName.equals("d_setUCZifei")) {
		} else if (funcName.equals("d_setDangleZifei")) {
			// SmsWindow.pendingThread keeps the paused thread; the amount, port and product id
			// popped here feed a payment form that replaces the current display and reports to a
			// PaymentListener built on this scene.
			engine.pause(iThreadIndex);
			SmsWindow.pendingThread = iThreadIndex;

			int money = engine.popInt(iThreadIndex);
			String smsPort = engine.popString(iThreadIndex);

			String productID = engine.popString(iThreadIndex);

			PaymentForm pf = new PaymentForm(KGameApp.instance,
					GameCanvas.getInstance(), "APP_ID", "CHANNEL_ID", null, null,
					money, productID, smsPort, "02000000000");
			pf.setListener(new PaymentListener(this));

			Display.getDisplay(KGameApp.instance).setCurrent(pf);
		} else if (funcName.equals("d_setYKLZifei")) {
		} else if (funcName.equals("d_setYKLGameActive")) {
		} else if (funcName.equals("d_activeGame")) {
			// The paused thread's id goes into GameController.currentMusicId, which a later
			// returnScript call resumes.
			engine.pause(iThreadIndex);
			GameController.currentMusicId = iThreadIndex;
			GameCanvas.showSplashScreen();
			GameCanvas.titleScreen.showPage(7);
		}

		else if (funcName.equals("d_gameIsActive")) {
			// Slot 4 of buyLabels is returned as the active flag.
			engine.setResultInt(iThreadIndex, buyLabels[4]);
		} else if (funcName.equals("d_setSmsState")) {
			GameCanvas.titleScreen.setState(engine.popInt(iThreadIndex));
		} else if (funcName.equals("d_setBuyLable")) {
			// Writes any slot by index and saves the whole store at once.
			int value = engine.popInt(iThreadIndex);
			int index = engine.popInt(iThreadIndex);
			buyLabels[index] = (byte) value;
			saveBuyLabels();
		} else if (funcName.equals("d_getBuyLable")) {
			int index = engine.popInt(iThreadIndex);
			engine.setResultInt(iThreadIndex, buyLabels[index]);
		} else if (funcName.equals("d_isSendOK")) {
			engine.setResultInt(iThreadIndex, SmsWindow.sendOk);
		} else if (funcName.equals("d_getSelectOK")) {
			engine.setResultInt(iThreadIndex, SmsWindow.selectOk);
		} else if (funcName.equals("d_getSendCount")) {
			// Send and buy counts are read for the option at SmsWindow.selectIndex.
			engine.setResultInt(iThreadIndex,
					SmsWindow.sendCounts[SmsWindow.selectIndex]);
		} else if (funcName.equals("d_getBuyCount")) {
			engine.setResultInt(iThreadIndex,
					buyCounts[SmsWindow.selectIndex]);
		} else if (funcName.equals("d_resetSendCount")) {
			SmsWindow.resetSendCounts();
		} else if (funcName.equals("d_getQQJifen")) {
			engine.setResultInt(iThreadIndex, qqJifen);
		} else if (funcName.equals("d_getFeeMode")) {
		} else if (funcName.equals("d_sendSms")) {
			engine.pause(iThreadIndex);
			SmsWindow.pendingThread = iThreadIndex;
			GameCanvas.titleScreen.send();
		} else if (funcName.equals("d_addQQJifen")) {
			int index = engine.popInt(iThreadIndex);
			int num = engine.popInt(iThreadIndex);
			addQQJifen(num, index);
		}
	}

	/**
	 * 增加一个新的 角色，并返回该角色。
	 */
	public BattleRole addRole(int index) {
		// Builds the role from its id, then appends it by copying the party into an array one slot
		// longer.
		BattleRole newPerson = new BattleRole();
		newPerson.initFromId(index);

		if (PlayerMenu.party == null) {
			PlayerMenu.party = new BattleRole[1];
			PlayerMenu.party[0] = newPerson;
		} else {
			// The party grows by one each time, and memberCount follows its length.
			BattleRole[] tmpParty = new BattleRole[PlayerMenu.party.length + 1];
			for (int i = 0; i < PlayerMenu.party.length; i++) {
				tmpParty[i] = PlayerMenu.party[i];
			}
			tmpParty[tmpParty.length - 1] = newPerson;
			PlayerMenu.party = tmpParty;
		}

		PlayerMenu.memberCount = (byte) PlayerMenu.party.length;
		return newPerson;
	}

	/**
	 * 删除一个角色。
	 */
	public void removeRole(int personID) {
		// With one member the party is cleared only when that member has the id. Otherwise the
		// first match is cut out and the rest keep their order. Example: ids 200, 201, 202 minus
		// 201 leave 200, 202. No match leaves the party unchanged.
		if (PlayerMenu.party == null) {
			Debug.logString("战斗队伍中为NULL");
		} else {
			if (PlayerMenu.party.length == 1) {
				if (PlayerMenu.party[0].getId() == personID) {
					PlayerMenu.party = null;
					PlayerMenu.memberCount = 0;
				}
				return;
			}

			for (int i = 0; i < PlayerMenu.party.length; i++) {
				if (PlayerMenu.party[i].getId() == personID) {
					BattleRole[] tmpParty = new BattleRole[PlayerMenu.party.length - 1];
					for (int j = 0; j < i; j++) {
						tmpParty[j] = PlayerMenu.party[j];
					}

					for (int j = i + 1; j < PlayerMenu.party.length; j++) {
						tmpParty[j - 1] = PlayerMenu.party[j];
					}

					PlayerMenu.party = tmpParty;
					PlayerMenu.memberCount = (byte) PlayerMenu.party.length;
					break;
				}
			}
		}
	}

	/**
	 * 使地图显示指定坐标位置,通过更新视图窗口左上角位置设置。
	 */
	public static void centerCameraOn(int x, int y) {
		// Sets the view's top-left so (x, y) is centred, with no limits; the next updateCamera
		// eases back inside them.
		if (mapView != null)
			mapView.setView(x - GameController.screenWidth / 2, y - GameController.screenHeight / 2);
	}

	public void waitAction() {

	}

	public static void setShake(int sx, int sy, int count) {
		// Values are cut to bytes, so counts above 127 wrap; shakeIndex restarts at 0.
		shakeX = (byte) sx;
		shakeY = (byte) sy;
		shakeCount = (byte) count;
		shakeIndex = 0;
	}

	public static void clearShake() {
		shakeX = 0;
		shakeY = 0;
		shakeCount = 0;
		shakeIndex = 0;
	}

	public void handle(byte kind, byte sequence, short x, short y,
			String name, int layerMode) {
		// Kind 1 adds a static sprite from /mapspx and kind 2 an enemy while canAddEnemies is set;
		// other kinds do nothing. Both mark the lists for a rebuild.
		switch (kind) {
		case 1:
			Actor sp = new Actor("/mapspx/" + name + ".sprite",
					"/mapspx/" + name + ".png");
			sp.setSpriteSequence(sequence);
			sp.setPosition(x, y);
			sp.getSprite().setVisible(true);

			// layerMode picks the z order: the sprite's y, -1 or 10000.
			if (layerMode == 0) {
				sp.zOrder = sp.positionY;
			} else if (layerMode == 1) {
				sp.zOrder = -1;
			} else if (layerMode == 2) {
				sp.zOrder = 10000;
			}

			sprites.addElement(sp);

			rebuildPending = true;
			break;
		case 2:
			// Enemies are added only while canAddEnemies is set, at the centre-bottom of the tile
			// that holds (x, y).
			if (canAddEnemies) {
				short col = (short) (x / mapView.getTileWidth());
				short row = (short) (y / mapView.getTileHeight());

				EnemyPlayer npc = new EnemyPlayer("/aa.sprite",
						"/aa.png");
				// Every enemy gets id 2000, and the entry name plus .x is its script.
				npc.setId(2000);
				npc.setTilePosition(col, row);
				npc.setHome(col * mapView.getTileWidth()
						+ mapView.getTileWidth() / 2, (row + 1)
						* mapView.getTileHeight());

				npc.scriptPath = name + ".x";

				addEnemy(npc);
			}
			break;
		}
	}

	public void loadMap(String mapPathAndName) {
		mapPath = mapPathAndName;

		// mapDir keeps everything up to and including the last slash. Example: /map/a1.x gives
		// /map/; a path without a slash gives an empty dir. The map script then starts at main.
		mapDir = mapPath.substring(0, mapPath.lastIndexOf('/') + 1);
		int scriptId = GameController.scriptEngine.load(mapPath);
		GameController.scriptEngine.start(scriptId);
		GameController.scriptEngine.resume(scriptId);

		GameController.scriptEngine.invokeByName(scriptId, "main");
	}

	public void beginMapLoad(String mapPathAndName) {
		Debug.logString("mapPathAndName: " + mapPathAndName);

		// Only switches state; the next lateUpdate() call rebuilds from nextMapPath.
		loadStage = 0;
		Debug.logString("----------============ MainLoad");
	}

	private static void saveGameTime() {
		// The store is deleted and written anew, holding only GameController.lastTime.
		RmsStore rmsRecord = new RmsStore();
		RmsStore.deleteStore("rmsGameTime");
		rmsRecord.open("rmsGameTime", 6);
		try {
			rmsRecord.writeLong(GameController.lastTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		rmsRecord.close();
	}

	public static void setFlying(boolean value) {
		// Swaps the player sprite and speed: flying uses step 8, walking uses step 6 and puts the
		// layer back on the foot line.
		flying = value;
		// The sprite sequence is kept across the sprite swap.
		int frm = player.getSpriteSequence();

		if (flying == true) {
			player.setSprite(GfxUtil.createSprite("/pnpc/fly.sprite",
					"/pnpc/fly.png"));
			// The largest short is above the 10000 cut in sortActors, so that layer is left as set
			// and the flying player draws last.
			player.setLayer(Short.MAX_VALUE);
			player.step = 8;
			moveSpeed = 8;
		} else {
			player.setSprite(GfxUtil.createSprite("/role.sprite",
					"/role.png"));
			player.setLayer(player.positionY);
			player.step = 6;
			moveSpeed = 6;
		}

		player.setSpriteSequence(frm);
	}

	public static boolean loadGameTime() {
		// startTime is reset on each call. With no store yet, lastTime becomes now, is saved, and
		// false is returned; otherwise lastTime is read back and true returned.
		GameController.startTime = System.currentTimeMillis();
		RmsStore rmsRecord = new RmsStore();
		if (!rmsRecord.open("rmsGameTime", 1)) {
			GameController.lastTime = System.currentTimeMillis();
			saveGameTime();
			return false;
		}
		try {
			GameController.lastTime = rmsRecord.readLong();
		} catch (Exception e) {
			e.printStackTrace();
		}
		rmsRecord.close();
		return true;
	}

	public static void saveSlotTime(String mapPath, int index) {
		// Stamps slot index with the current formatted time and rewrites all three slot strings;
		// index must be 0 to 2.
		RmsStore rmsRecord = new RmsStore();
		RmsStore.deleteStore("rmsIndexName");
		rmsRecord.open("rmsIndexName", 6);
		try {

			saveTimes[index] = GameController.formatTime(System
					.currentTimeMillis());

			for (int i = 0; i < saveTimes.length; i++) {
				rmsRecord.writeString(saveTimes[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		rmsRecord.close();
	}

	public static boolean loadSlotTimes() {
		// Reads the three strings back; false when the store does not exist, leaving them as they
		// were.
		RmsStore rmsRecord = new RmsStore();
		if (!rmsRecord.open("rmsIndexName", 1)) {

			return false;
		}
		try {
			for (int i = 0; i < saveTimes.length; i++) {
				saveTimes[i] = rmsRecord.readString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		rmsRecord.close();
		return true;
	}

	public static void saveSendCount() {
		// One byte per SmsWindow.sendCounts entry, rewritten whole.
		RmsStore rmsRecord = new RmsStore();
		RmsStore.deleteStore("sendCount");
		rmsRecord.open("sendCount", 6);
		try {
			for (int i = 0; i < SmsWindow.sendCounts.length; i++) {
				rmsRecord.writeByte(SmsWindow.sendCounts[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		rmsRecord.close();
	}

	public static boolean loadSendCount() {
		RmsStore rmsRecord = new RmsStore();
		if (!rmsRecord.open("sendCount", 1)) {

			return false;
		}
		try {
			for (int i = 0; i < SmsWindow.sendCounts.length; i++) {
				SmsWindow.sendCounts[i] = rmsRecord.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		rmsRecord.close();
		return true;
	}

	public static void saveBuyLabels() {
		RmsStore rmsRecord = new RmsStore();
		RmsStore.deleteStore("buy");
		rmsRecord.open("buy", 6);
		try {
			for (int i = 0; i < buyLabels.length; i++) {
				rmsRecord.writeByte(buyLabels[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		rmsRecord.close();
	}

	public static boolean loadBuyLabels() {
		RmsStore rmsRecord = new RmsStore();
		if (!rmsRecord.open("buy", 1)) {

			return false;
		}
		try {
			for (int i = 0; i < buyLabels.length; i++) {
				buyLabels[i] = rmsRecord.readByte();
			}

			// Slots 0 to 3 also refresh the multipliers and the fly flag.
			moneyMultiple = buyLabels[0];
			expMultiple = buyLabels[1];
			soulMultiple = buyLabels[2];
			flyBought = buyLabels[3];
		} catch (Exception e) {
			e.printStackTrace();
		}
		rmsRecord.close();
		return true;
	}

	public static void saveBuyCounts() {
		RmsStore rmsRecord = new RmsStore();
		RmsStore.deleteStore("buyCount");
		rmsRecord.open("buyCount", 6);
		try {
			for (int i = 0; i < buyCounts.length; i++) {
				rmsRecord.writeByte(buyCounts[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		rmsRecord.close();
	}

	public static boolean loadBuyCounts() {
		RmsStore rmsRecord = new RmsStore();
		if (!rmsRecord.open("buyCount", 1)) {
			return false;
		}
		try {
			for (int i = 0; i < buyCounts.length; i++) {
				buyCounts[i] = rmsRecord.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		rmsRecord.close();
		return true;
	}

	public void saveMapTags(RmsStore rs) {
		try {
			// Writes the array length, then one boolean per level.
			int len = LevelSelectScreen.unlocked.length;
			rs.writeInt(len);
			for (int i = 0; i < len; i++) {
				rs.writeBoolean(LevelSelectScreen.unlocked[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadMapTags(RmsStore rs) {
		try {
			// Reads into the existing unlocked array, which is not resized.
			int len = rs.readInt();
			for (int i = 0; i < len; i++) {
				LevelSelectScreen.unlocked[i] = rs.readBoolean();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveGame(int index) {
		// The field order here is the record layout; loadGame reads the same fields in the same
		// order, so a change must be made in both. The slot time is stamped after the record is
		// closed.
		RmsStore rs = new RmsStore();
		RmsStore.deleteStore("rms" + index);
		rs.open("rms" + index, 6);

		try {
			saveLabels(rs);
			saveTasks(rs);
			saveOpenedBoxes(rs);
			rs.writeString(nextMapPath);
			rs.writeString(mapPath);
			saveHero(rs);

			saveRoles(rs);

			saveItems(rs);

			saveMapTags(rs);

			rs.writeBoolean(bournActive);

			rs.writeBoolean(skillUpActive);
			rs.writeBoolean(canFly);
			rs.writeString(flyDeniedMsg);
			rs.writeInt(qqJifen);
		} catch (Exception e) {
			e.printStackTrace();
		}
		rs.close();

		saveSlotTime(mapNameText, index);
	}

	public boolean loadGame(int index) {
		// Slot times reload first; a missing slot returns false before any game state changes.
		loadSlotTimes();

		RmsStore rs = new RmsStore();
		if (!rs.open("rms" + index, 1)) {
			Debug.logString("没有存档");
			return false;
		}

		EnemyPlayer.enabled = true;

		screenBlack = true;
		cinemaActive = false;
		cinemaOpening = true;
		hudVisible = true;
		cinemaBarHeight = 0;

		try {
			// The title cover and its music are released before reading.
			GameCanvas.removeScreen(GameCanvas.coverScreen);
			GameCanvas.coverScreen.releaseResources();
			GameController.closeMusic(false);

			loadLabels(rs);
			loadTasks(rs);
			loadOpenedBoxes(rs);
			nextMapPath = rs.readString();
			mapPath = rs.readString();
			loadHero(rs);

			loadRoles(rs);

			loadItems(rs);
			loadMapTags(rs);
			bournActive = rs.readBoolean();

			skillUpActive = rs.readBoolean();
			canFly = rs.readBoolean();
			flyDeniedMsg = rs.readString();
			qqJifen = rs.readInt();
		} catch (Exception e) {
			e.printStackTrace();
		}
		rs.close();

		screenBlack = true;
		canAddEnemies = true;
		EnemyPlayer.enabled = true;

		// State 2 makes the next lateUpdate() call load mapPath through loadScene.
		loadStage = 2;
		controlEnabled = true;

		return true;
	}

	public void saveItems(RmsStore rs) {
		try {
			rs.writeInt(Item.money);
			rs.writeInt(Item.points);

			Medicine[] potions = Item.potionBag;
			int len = potions.length;

			// Each bag is stored as its length, then per slot a presence byte (1 or 0) followed by
			// the fields. Equipment keeps its level, in the bag and on a role.
			rs.writeInt(len);
			for (int i = 0; i < len; i++) {
				if (potions[i] != null) {
					rs.writeByte(1);
					rs.writeShort(potions[i].getId());
					rs.writeShort(potions[i].getCount());
				} else {
					rs.writeByte(0);
				}
			}

			Medicine[] mater = Item.materialBag;
			len = mater.length;

			rs.writeInt(len);
			for (int i = 0; i < len; i++) {
				if (mater[i] != null) {
					rs.writeByte(1);
					rs.writeShort(mater[i].getId());
					rs.writeShort(mater[i].getCount());
				} else {
					rs.writeByte(0);
				}
			}

			Equipment[] equips = Item.equipBag;
			len = equips.length;
			rs.writeInt(len);
			for (int i = 0; i < len; i++) {
				if (equips[i] != null) {
					rs.writeByte(1);
					rs.writeShort(equips[i].getId());
					rs.writeShort(equips[i].level);
					rs.writeByte(equips[i].iconId);
					rs.writeShort(equips[i].upgradeBase);
					rs.writeShort(equips[i].lifeAtLevel);
					rs.writeShort(equips[i].spiritAtLevel);
					rs.writeShort(equips[i].attackAtLevel);
					rs.writeShort(equips[i].defenseAtLevel);
					rs.writeShort(equips[i].dodgeAtLevel);
					rs.writeShort(equips[i].critAtLevel);
					rs.writeShort(equips[i].soulValue);
					rs.writeShort(equips[i].powerAtLevel);
					rs.writeShort(equips[i].skillId);
					rs.writeShort(equips[i].furyBonus);
				} else {
					rs.writeByte(0);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadItems(RmsStore rs) {
		try {
			Item.money = rs.readInt();
			Item.points = rs.readInt();

			// Bags are recreated at the saved lengths, and absent slots stay null. Medicines are
			// rebuilt from their table id and get their count back.
			int len = rs.readInt();

			Item.potionBag = new Medicine[len];
			for (int i = 0; i < len; i++) {
				int flag = rs.readByte();
				if (flag == 1) {
					short id = rs.readShort();
					short count = rs.readShort();
					Medicine potion = new Medicine();
					potion.loadFromTable(id);
					potion.setCount(count);
					Item.potionBag[i] = potion;
				}
			}

			len = rs.readInt();

			Item.materialBag = new Medicine[len];
			for (int i = 0; i < len; i++) {
				int flag = rs.readByte();
				if (flag == 1) {
					short id = rs.readShort();
					short count = rs.readShort();
					Medicine material = new Medicine();
					material.loadFromTable(id);
					material.setCount(count);
					Item.materialBag[i] = material;
				}
			}

			len = rs.readInt();

			Item.equipBag = new Equipment[len];
			for (int i = 0; i < len; i++) {
				int flag = rs.readByte();
				if (flag == 1) {
					Equipment equip = new Equipment();

					// Equipment starts from its table entry and then takes the saved per-level
					// values, matching saveItems field for field.
					equip.loadFromTable(rs.readShort());
					equip.level = (byte) rs.readShort();
					equip.iconId = rs.readByte();
					equip.upgradeBase = rs.readShort();
					equip.lifeAtLevel = rs.readShort();
					equip.spiritAtLevel = rs.readShort();
					equip.attackAtLevel = rs.readShort();
					equip.defenseAtLevel = rs.readShort();
					equip.dodgeAtLevel = rs.readShort();
					equip.critAtLevel = rs.readShort();
					equip.soulValue = rs.readShort();
					equip.powerAtLevel = rs.readShort();
					equip.skillId = rs.readShort();
					equip.furyBonus = rs.readShort();
					Item.equipBag[i] = equip;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveRoles(RmsStore rs) {
		try {
			// Per role: id, realm ids, realms with presence flags, equipment slots, skill ids,
			// then level and stats, in the order loadRoles reads them.
			int len = PlayerMenu.party.length;
			rs.writeInt(len);

			for (int j = 0; j < len; j++) {
				BattleRole role = PlayerMenu.party[j];
				rs.writeShort(role.getId());
				// The length of realmIds is not stored. loadRoles takes it from initFromId, so
				// the two must agree.
				for (int k = 0; k < role.realmIds.length; k++) {
					rs.writeByte(role.realmIds[k]);
				}

				SkillLevel[] bourns = role.realms;
				if (bourns != null) {
					rs.writeByte(1);
					int bournLen = bourns.length;
					rs.writeInt(bournLen);
					for (int i = 0; i < bournLen; i++) {
						if (bourns[i] != null) {
							rs.writeByte(1);
							rs.writeShort(bourns[i].level);
						} else {
							rs.writeByte(0);
						}
					}
				} else {
					rs.writeByte(0);
				}

				// loadRoles reads exactly seven equipment slots back.
				Equipment[] equips = role.getEquipments();
				for (int i = 0; i < equips.length; i++) {
					if (equips[i] != null) {
						rs.writeByte(1);
						rs.writeShort(equips[i].getId());
						rs.writeShort(equips[i].level);
						rs.writeByte(equips[i].iconId);
						rs.writeShort(equips[i].upgradeBase);
						rs.writeShort(equips[i].lifeAtLevel);
						rs.writeShort(equips[i].spiritAtLevel);
						rs.writeShort(equips[i].attackAtLevel);
						rs.writeShort(equips[i].defenseAtLevel);
						rs.writeShort(equips[i].dodgeAtLevel);
						rs.writeShort(equips[i].critAtLevel);
						rs.writeShort(equips[i].soulValue);
						rs.writeShort(equips[i].powerAtLevel);
						rs.writeShort(equips[i].skillId);
						rs.writeShort(equips[i].furyBonus);
					} else {
						rs.writeByte(0);
					}
				}

				// Skills are saved as ids only.
				Skill[] magic = role.skills;

				if (magic != null) {
					rs.writeByte(1);
					int magicLen = magic.length;
					rs.writeInt(magicLen);
					for (int i = 0; i < magicLen; i++) {
						rs.writeShort(magic[i].getId());
					}
				} else {
					rs.writeByte(0);
				}

				rs.writeByte(role.level);

				rs.writeInt(role.exp);
				rs.writeInt(role.maxExp);
				rs.writeInt(role.hp);
				rs.writeInt(role.maxHp);

				rs.writeInt(role.mp);
				rs.writeInt(role.maxMp);

				rs.writeInt(role.attack);
				rs.writeInt(role.defense);

				rs.writeShort(role.power);
				rs.writeShort(role.dodgeRate);

				rs.writeShort(role.critRate);

				rs.writeShort(role.rage);
				rs.writeShort(role.maxRage);

				rs.writeByte(role.doubleHitChance);
				rs.writeByte(role.doubleHitPercent);
				rs.writeByte(role.tripleHitChance);
				rs.writeByte(role.tripleHitPercent);
				rs.writeByte(role.reflectChance);
				rs.writeByte(role.reflectPercent);
				rs.writeByte(role.counterChance);
				rs.writeByte(role.counterPercent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadRoles(RmsStore rs) {
		try {
			int len = rs.readInt();
			PlayerMenu.party = new BattleRole[len];
			PlayerMenu.memberCount = (byte) len;
			for (int j = 0; j < len; j++) {
				// Each role starts from initFromId and is then overwritten with the saved values.
				short id = rs.readShort();
				BattleRole role = new BattleRole();
				role.initFromId(id);

				for (int k = 0; k < role.realmIds.length; k++) {
					role.realmIds[k] = rs.readByte();
				}

				// Nine realm slots are allocated before the saved ids are bound.
				role.realms = new SkillLevel[9];
				int flag = rs.readByte();
				if (flag == 1) {
					int bournLen = rs.readInt();
					for (int i = 0; i < bournLen; i++) {
						flag = rs.readByte();
						if (flag == 1) {
							new SkillLevel(rs.readShort())
									.bindOwner(role);
						}
					}
				}

				role.equipment = new Equipment[7];

				for (int i = 0; i < role.equipment.length; i++) {
					flag = rs.readByte();
					if (flag == 1) {
						Equipment equip = new Equipment();
						equip.loadFromTable(rs.readShort());
						equip.level = (byte) rs.readShort();
						equip.iconId = rs.readByte();
						equip.upgradeBase = rs.readShort();
						equip.lifeAtLevel = rs.readShort();
						equip.spiritAtLevel = rs.readShort();
						equip.attackAtLevel = rs.readShort();
						equip.defenseAtLevel = rs.readShort();
						equip.dodgeAtLevel = rs.readShort();
						equip.critAtLevel = rs.readShort();
						equip.soulValue = rs.readShort();
						equip.powerAtLevel = rs.readShort();
						equip.skillId = rs.readShort();
						equip.furyBonus = rs.readShort();
						role.equipment[i] = equip;
					}
				}

				// The skill lists restart empty and are rebuilt by learnSkill for each saved id,
				// before level and stats are read.
				role.skills = new Skill[0];
				role.activeSkills = new Skill[0];
				role.passiveSkills = new Skill[0];

				flag = rs.readByte();
				if (flag == 1) {
					int skillLen = rs.readInt();
					for (int i = 0; i < skillLen; i++) {
						role.learnSkill(rs.readShort());
					}
				}

				role.level = rs.readByte();
				role.exp = rs.readInt();
				role.maxExp = rs.readInt();
				role.hp = rs.readInt();
				role.maxHp = rs.readInt();

				role.mp = rs.readInt();
				role.maxMp = rs.readInt();

				role.attack = rs.readInt();
				role.defense = rs.readInt();

				role.power = rs.readShort();
				role.dodgeRate = rs.readShort();

				role.critRate = rs.readShort();

				role.rage = rs.readShort();
				role.maxRage = rs.readShort();

				role.doubleHitChance = rs.readByte();
				role.doubleHitPercent = rs.readByte();
				role.tripleHitChance = rs.readByte();
				role.tripleHitPercent = rs.readByte();
				role.reflectChance = rs.readByte();
				role.reflectPercent = rs.readByte();
				role.counterChance = rs.readByte();
				role.counterPercent = rs.readByte();
				PlayerMenu.party[j] = role;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveHero(RmsStore rs) {
		try {
			// Position, sprite sequence and flying flag.
			rs.writeShort(player.positionX);
			rs.writeShort(player.positionY);

			rs.writeShort(player.getSpriteSequence());
			rs.writeBoolean(flying);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadHero(RmsStore rs) {
		try {
			// A save loaded before any new game still gets a player built as in initNewGame.
			if (player == null) {
				player = new RouteWalker("/role.sprite",
						"/role.png");
				player.kind = 1;
				player.setLayer(100);
			}

			player.positionX = rs.readShort();
			player.positionY = rs.readShort();

			player.setSpriteSequence(rs.readShort());
			flying = rs.readBoolean();
			// setFlying restores the matching sprite and speed and keeps the sequence just read.
			setFlying(flying);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveLabels(RmsStore rs) {
		try {
			// All 100 labels are written with no count, so loadLabels relies on the same length.
			for (int i = 0; i < labels.length; i++) {
				rs.writeShort(labels[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadLabels(RmsStore rs) {
		try {
			for (int i = 0; i < labels.length; i++) {
				labels[i] = rs.readShort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveOpenedBoxes(RmsStore rs) {
		try {
			// Length first, then one byte per box; loadOpenedBoxes recreates the array at that
			// length.
			int len = boxOpened.length;
			rs.writeInt(len);
			for (int i = 0; i < len; i++) {
				rs.writeByte(boxOpened[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadOpenedBoxes(RmsStore rs) {
		try {
			int len = rs.readInt();
			boxOpened = new byte[len];
			for (int i = 0; i < len; i++) {
				boxOpened[i] = rs.readByte();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void saveTasks(RmsStore rs) {
		try {
			// A count, then id, title and content per notice, then a flag and the same three
			// fields for Notice.current.
			rs.writeShort(Notice.notices.size());
			for (int i = 0; i < Notice.notices.size(); i++) {
				Notice notice = (Notice) Notice.notices.elementAt(i);
				rs.writeShort(notice.id);
				rs.writeString(notice.title);
				rs.writeString(notice.content);
			}

			if (Notice.current != null) {
				rs.writeByte(1);
				rs.writeShort(Notice.current.id);
				rs.writeString(Notice.current.title);
				rs.writeString(Notice.current.content);
			} else {
				rs.writeByte(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadTasks(RmsStore rs) {
		try {
			// Notices are cleared, then each is re-added by id and title and gets its text; the
			// current notice is added back the same way.
			Notice.clearAll();
			short len = rs.readShort();
			for (int i = 0; i < len; i++) {
				short id = rs.readShort();

				String name = rs.readString();
				String text = rs.readString();
				Notice.addNotice(id, name);
				Notice.setText(id, text);
			}

			if (rs.readByte() != 0) {
				short id = rs.readShort();

				String name = rs.readString();
				String text = rs.readString();
				Notice.addNotice(id, name);
				Notice.setText(id, text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addQQJifen(int index, int num) {
	}

}
