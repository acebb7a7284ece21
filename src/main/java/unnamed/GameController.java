/*
 * Boots the game and owns its shared music and screen state. initGame must run first. It loads the
 * game time and sets up key input. It then builds a fresh script VM and creates the canvas once.
 * Next it registers every name in scriptFunctionNames with GameCanvas.gameScreen as handler. Last
 * it loads /beginx/main.x, starts and resumes that thread and invokes its "main". The static music
 * fields are shared by all callers: playMusic, setVolume and closeMusic work on the same player,
 * volumeControl and musicPending. startGameLoop, pauseGame and resumeGame forward to the canvas.
 */
package unnamed;

import comm.game.KGameApp;

import java.util.Calendar;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameController
{
	/**
	 * Set only by getInstance, on its first call.
	 */
	private static GameController instance;
	/**
	 * Created at most once by initGame, so a second initGame keeps the same canvas. startGameLoop,
	 * pauseGame and resumeGame use it without a null check, so initGame must run before them.
	 */
	private static GameCanvas gameManager;
	/**
	 * Default path, kept until playMusic records a new one.
	 */
	public static String musicPath = "/music/fengmian.mid";
	public static boolean musicPending = false;
	public static int frameCount;
	public static ScriptVm scriptEngine;
	public static int currentMusicId = -1;
	public static int screenWidth;
	public static int screenHeight;
	public static Player player;
	public static VolumeControl volumeControl;
	public static byte loopCount = -1;
	/**
	 * Holds the last nonzero level given to setVolume. It is reset to 0 when closeMusic releases
	 * the player.
	 */
	public static byte musicVolume;
	public static long startTime;
	public static long lastTime;
	/**
	 * Set by markStopped and never cleared in this class.
	 */
	public static boolean stopRequested = false;
	private static String[] scriptFunctionNames = {
		"d_setBuyLable",
		"d_getBuyLable",
		"d_getSelectOK",
		"d_isSendOK",
		"d_setDangleZifei",
		"d_setUCZifei",
		"d_getQQJifen",
		"d_sendSms",
		"d_getSendCount",
		"d_resetSendCount",
		"d_getFeeMode",
		"d_getBuyCount",
		"d_setSmsMenuItems",
		"d_toSmsMenuWin",
		"d_getSmsSelectState",
		"d_setSmsDescript",
		"d_setSmsState",
		"d_setYKLZifei",
		"d_setYKLGameActive",
		"d_activeGame",
		"d_gameIsActive",
		"d_addQQJifen",
		"c_flash",
		"c_addYun",
		"c_drawHollow",
		"c_moveHollowTo",
		"c_setCanFly",
		"c_addSeaIma",
		"c_isHaveMore",
		"c_setCoverState",
		"c_toLogo",
		"c_isHaveMusic",
		"c_closeGameMenu",
		"c_drawStart",
		"c_drawMoon",
		"c_drawKaitouSpx",
		"c_setCoverItems",
		"c_setHelpInfo",
		"c_setAboutInfo",
		"c_addMapWin",
		"c_buyFly",
		"c_openGameMenu",
		"c_playMusic",
		"c_addHaicao",
		"c_teach",
		"c_teachKey",
		"c_toDark",
		"c_setShowSayHead",
		"c_activeBourn",
		"c_activeSkillUp",
		"c_toFly",
		"c_toCinema",
		"c_setIntoMapTag",
		"c_getMapIndex",
		"c_clearBigMap",
		"c_getBournLevel",
		"c_getOpenBoxNum",
		"c_setMenuKey",
		"c_setMoreGameState",
		"c_toCover",
		"c_getCoverMenuSelect",
		"c_clearCover",
		"c_setCoverState",
		"c_learnBourn",
		"c_multiMoney",
		"c_multiExp",
		"c_multiSoul",
		"c_toQQShequ",
		"c_toQQScore",
		"b_playCartoon",
		"b_setDrawJianbian",
		"b_toBuy",
		"b_addBattleRole",
		"b_wearEquip",
		"b_learnSkill",
		"b_hideEnemy",
		"b_delBattleRole",
		"b_allUpLevel",
		"b_getMoney",
		"b_addMoney",
		"b_getSoul",
		"b_addSoul",
		"b_addArrow",
		"b_delArrow",
		"b_addItemToBag",
		"b_setObjPri",
		"b_addAllRoleExp",
		"b_isAllMaxLevel",
		"b_faceToPlayer",
		"b_tremor",
		"b_showMapName",
		"b_toSelect",
		"b_getSelect",
		"b_getItemNum",
		"b_addMp",
		"b_addHp",
		"b_addExp",
		"b_upLevel",
		"b_aliveAllPlayer",
		"a_addEvent",
		"a_delEvent",
		"a_closeNpcLook",
		"a_setNpcLook",
		"b_toSelectSay",
		"b_addBox",
		"b_getTouchObjId",
		"b_isBoxClose",
		"b_toBattleLost",
		"b_saveRms",
		"a_toEffect",
		"a_updateTask",
		"a_addTask",
		"a_delTask",
		"a_getNpcPositionX",
		"a_getNpcPositionY",
		"b_openBox",
		"b_addCartoonNpc",
		"b_showTouchPad",
		"a_setLabel",
		"a_getLabel",
		"a_toTest",
		"a_toCue",
		"a_toCue2",
		"a_isWin",
		"a_toFight",
		"a_toSceneFight",
		"a_hideNpc",
		"a_setViewToMap",
		"a_addRoamNpc",
		"a_setCameraAre",
		"a_moveViewToMap",
		"a_moveViewToNpc",
		"a_setNpcRoute",
		"a_setNpcPosition",
		"a_setNpcPositionDir",
		"a_loadMap",
		"a_addEventArea",
		"a_setNpcCollideRect",
		"a_mapCenter",
		"a_addNpc",
		"a_say",
		"a_setNpcAction",
		"a_getNpcAction",
		"a_getNum",
		"a_getString",
		"setControl",
		"getControl",
		"returnScript",
		"hasPointerEvents",
		"hasJifen",
		"stopScript",
		"pause",
		"endScript",
		"loadScript",
		"loadSceneScript",
		"print",
		"clearScript",
		"noBattle",
		"getDevice"
	};

	private GameController()
	{
	}

	/**
	 * Lazily creates the single instance; later calls return that same object.
	 */
	public static GameController getInstance()
	{
		if (instance == null) {
			instance = new GameController();
		}
		return instance;
	}

	/**
	 * The order matters. The VM must exist before its handlers are registered, and handlers are
	 * registered before main.x is loaded and its "main" invoked, so the script's first calls can
	 * reach them. It always returns true.
	 */
	public boolean initGame()
	{
		// 游戏循环时间
		MapScene.loadGameTime();
		// 按键
		KeyInput.init();
		// 脚本引擎
		scriptEngine = new ScriptVm();
		scriptEngine.reset();
		if (gameManager == null) {
			gameManager = new GameCanvas();
		}
		// 注册函数
		this.registerScriptFunctions();
		// 加载脚本线程
		MapScene.threadIndex = scriptEngine.load("/beginx/main.x");
		// 启动线程
		scriptEngine.start(MapScene.threadIndex);
		// 恢复线程，待调用
		scriptEngine.resume(MapScene.threadIndex);
		// 游戏入口
		scriptEngine.invokeByName(MapScene.threadIndex, "main");
		return true;
	}

	/**
	 * Registers each name with -1 as the first argument and the game screen as the handler. The
	 * table is set to null afterwards, so a second call would throw a NullPointerException on
	 * scriptFunctionNames.length.
	 */
	private void registerScriptFunctions()
	{
		for (int i = 0; i < scriptFunctionNames.length; i++) {
			// 注册函数
			scriptEngine.addHandler(-1, scriptFunctionNames[i],
				GameCanvas.gameScreen);
		}
		scriptFunctionNames = null;
	}

	public GameCanvas getGameManager()
	{
		return gameManager;
	}

	public static void startGameLoop()
	{
		gameManager.startThread();
	}

	/**
	 * Pauses the canvas only when a title screen exists, it is not on the screen stack, and
	 * MapScene.paused is false. MapScene.paused is cleared in every case, so setting it skips
	 * exactly one pause.
	 */
	public static void pauseGame()
	{
		if ((GameCanvas.titleScreen != null)
			&& (!GameCanvas.screenStack.contains(
				GameCanvas.titleScreen)) && (!MapScene.paused)) {
			gameManager.pause();
		}
		MapScene.paused = false;
	}

	public static void resumeGame()
	{
		gameManager.resume();
	}

	/**
	 * Releases the music before destroying the app; any exception is printed and swallowed.
	 */
	public void exit() {
		try {
			closeMusic(true);
			KGameApp.instance.destroyApp(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void markStopped() {
		stopRequested = true;
	}

	/**
	 * Formats the current clock; time is never read. MONTH is zero-based, hence the +1. Nothing is
	 * zero-padded: March 5 at 14:07 gives "3/5 14:7".
	 */
	public static String formatTime(long time)
	{
		Calendar calendar = Calendar.getInstance();
		return new StringBuffer().append(calendar.get(Calendar.MONTH) + 1).append("/").append(
			calendar.get(Calendar.DAY_OF_MONTH)).append(" ").append(
			calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(calendar.get(Calendar.MINUTE))
			.toString();
	}

	/**
	 * A null or empty path is ignored. The old player is stopped if started, deallocated once
	 * prefetched (as a stopped player is), then closed. This only records the path and loops
	 * and sets musicPending; loops outside -128..127 wrap when cast to byte.
	 */
	public static void playMusic(String path, int loops) {
		if ((path == null) || (path.equals("")))
			return;
		if (player != null) {
			try {
				if (player.getState() == Player.STARTED) {
					player.stop();
				}
				if (player.getState() == Player.PREFETCHED) {
					player.deallocate();
				}
				player.close();
				player = null;
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
		GameController.musicPath = path;
		GameController.loopCount = (byte) loops;
		GameController.musicPending = true;
	}

	/**
	 * Does nothing without a player; start errors are printed, not thrown.
	 */
	public static void startMusic() {
		try {
			if (player != null)
				player.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Level 0 means off and closes the music with release. Any other level is kept as a byte, so
	 * 200 wraps to -56. It is applied at once when a VolumeControl exists; otherwise musicPending
	 * is set.
	 */
	public static void setVolume(int level) {
		if (level != 0) {
			musicVolume = (byte) level;
			if (volumeControl != null)
				volumeControl.setLevel(level);
			else {
				musicPending = true;
			}
		}
		else {
			closeMusic(true);
		}
	}

	/**
	 * With release, the player is stopped if started and deallocated once prefetched, then closed
	 * and dropped along with volumeControl and musicVolume. Without release it is only stopped and
	 * can be started again by startMusic. musicPending is cleared even when there is no player,
	 * cancelling a request recorded by playMusic.
	 */
	public static void closeMusic(boolean release) {
		try {
			if (player != null)
			{
				if (release) {
					if (player.getState() == Player.STARTED) {
						player.stop();
					}
					if (player.getState() == Player.PREFETCHED) {
						player.deallocate();
					}
					player.close();
					player = null;
					volumeControl = null;
					musicVolume = 0;
				} else {
					player.stop();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		musicPending = false;
	}
}
