/*
 * Runs one turn-based battle as a screen. startBattle stores the enemy ids, the background name
 * and whether escape is allowed, then sets loadStage 0. Each paint call then runs paintLoading,
 * which loads one batch of images, sprites and roles per loadStep and switches to loadStage 1 when
 * loading completes. During the fight, update() sends key input by currentState to the menu
 * handlers, which choose an action, targets, an item or a skill. lateUpdate() advances every role
 * and resolves attacks, skills, escape, victory and defeat. The handlers, the resolution code and
 * the painting share static role vectors, targets, currentActor and targetPairs, and resetBattle
 * hands control back to the game screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle scene. loadStage 0 means loading, drawn step by step by paintLoading; 1 means the battle
 * runs. currentState selects the phase. update() handles input and lateUpdate() runs battle logic.
 * Most battle data is static and reached through getInstance().
 */
public class Main extends BaseScreen {
	/**
	 * Script slot to return to after the battle, or -1 for none. resetBattle resumes it if it is 0
	 * or more and then puts back -1. finishBattle copies it before that reset so it can stop the
	 * same slot after a lost battle.
	 */
	public static int savedSlot = -1;
	/**
	 * Selects the hint in tips. It is advanced once per battle at loadStep 5 and wraps from the
	 * last entry back to 0, so consecutive battles show consecutive hints.
	 */
	public static byte tipIndex;
	/**
	 * Scratch list for the current hint wrapped to screen width. It is created at loadStep 5,
	 * filled and emptied again on every loading frame, and set to null when loading ends.
	 */
	public static Vector loadingLines;
	public static String[] tips = {
			"装备、技能、境界都需要魂气提升强化", "魂气可通过战斗、宝箱、支线获得", "适当的技能强化，可以让游戏更加轻松",
			"境界分为九重，每重又分三层", "法器不但能提升大量属性，还有强力符咒术",
			"适当的境界强化，可以让游戏更加轻松", "飞行可以加快行进速度，并且不遇敌",
			"法器的符咒术在对战的时候可以起大作用", "有境界限制的地方，里面的物品都很超值",
			"适当的装备强化，可以让游戏更加轻松", "法器的符咒术需要怒气，怒气通过战斗获得",
			"提升境界可以领悟被动技能", "战斗的时候别忘了吃药，否则失败就可惜了",
			"带特的药使用时，不消耗回合数" };

	/**
	 * Gates the extra auto mode. If false, msSprite and previewSkill are never created and
	 * handleCommand ignores the key that turns auto mode on.
	 */
	public static boolean extraAllowed = true;
	/**
	 * When true, and extraAllowed is also true, handleCommand replaces the normal action ring with
	 * the previewSkill prompt. startBattle resets it to false, so it never carries over into the
	 * next battle.
	 */
	public static boolean autoFight;
	/**
	 * Skill with id 300 owned by party member 0, built at loadStep 50. For id 300, performSkill
	 * sets the damage to each target's maxHp, and handleCommand fires it at every living enemy.
	 */
	public static Skill previewSkill;

	/**
	 * Shop sub-step: 0 moves the cursor over the grid, and 1 shows the quantity box for
	 * selectedItem. handleShop raises it to 1 on confirm and lowers it back to 0 after buying or
	 * cancelling.
	 */
	public static byte shopStep;

	public static Vector deadRoles;// 战败角色集合
	public static Vector activeRoles;// 存活的敌人角色集合
	public static Vector allyRoles;// 我方角色集合
	/**
	 * A snapshot array that rebuildBattlerList must rebuild after any change to the three vectors.
	 * paintBattlers also reorders it in place by Y, so its order is kept only until the next
	 * frame.
	 */
	public static BattleRole[] allBattlers;// 参加战斗的角色集合

	/**
	 * Lines for the three pages of the reward screen. rewardTab 0 shows this list (experience,
	 * money, soul), 1 shows itemMessages (drops) and 2 shows levelUpMessages. reset empties all
	 * three.
	 */
	public static Vector rewardMessages;
	public static Vector itemMessages;
	public static Vector levelUpMessages;

	/**
	 * Holds two meanings. For a normal attack it is an index into activeRoles. For items and
	 * skills it picks a row of targetPairs. Every handler sets it back to 0 after confirming or
	 * cancelling.
	 */
	public byte targetIndex = 0;// 选择的目标
	/**
	 * Index into actionMenu, wrapping within 0..4. It moves in step with fmSprite, whose sequence
	 * rises or falls by one on each key press.
	 */
	public byte actionIndex = 0;// 选择的动作
	public byte skillIndex = 0;// 选择的技能
	/**
	 * Selects which party member the status panel, the skill list and handleSkillList read from
	 * PlayerMenu.party.
	 */
	public byte actorIndex;// 角色索引
	public static String confirmText;// 确认框文字

	/**
	 * The four panel fields are set at loadStep 90: a full-width strip 68 pixels high along the
	 * bottom of the screen.
	 */
	short panelX;// 战场信息块X坐标
	short panelY;// 战场信息块Y坐标
	short panelWidth;// 战场信息块宽
	short panelHeight;// 战场信息块高
	/**
	 * Set by the selection handlers. performAttack hits only targets[0], while performSkill,
	 * assignSkillEffects and setTargetsState walk the whole array. Null means no selection, and
	 * the arrow and flash drawing check for that.
	 */
	static BattleRole[] targets = null;// 本回合的目标
	/**
	 * The role whose turn it is. reset sets it to null, and the menu handlers and
	 * performAttack/performSkill read it.
	 */
	static BattleRole currentActor = null;// 本回合的行动者
	/**
	 * One BattleRole is created per id at loadStep 20. Index i also picks that enemy's stand
	 * position and slot index.
	 */
	static int[] enemyIds;// 本次战斗中敌人的id
	/**
	 * Maps actionIndex to the state entered on confirm. 1 opens the item bag, 2 the shop, 3 escape
	 * and 4 the skill list. Entry 0 is handled apart and goes to target selection, state 101.
	 */
	private byte[] actionMenu = { 0, 1, 2, 3, 4 };// 动作菜单
	/**
	 * File name under /ui/ loaded as backgroundImage at loadStep 25. setBackgroundName sets it
	 * from startBattle.
	 */
	String backgroundName = "";// 背景名
	public static Image fieldImage;
	public static Image topBarImage;
	public static Image backgroundImage;// 背景图
	public static Image headerBackImage = null;// 状态标签背景
	public static Image barBackImage = null;// 状态条背景
	public static Image headBackImage = null;
	public static Image slotImage = null;// buf槽
	public static Image arrowImage = null;
	public static Image dodgeImage = null;// 闪避
	public static Image[] bigHeadImages = null;// 頭像
	public static Image[] nameImages = null;// 名字
	public static Image[] smallHeadImages = null;// 小头像
	/**
	 * Three fill images indexed 0 for HP, 1 for MP and 2 for rage. paintActorStatus crops each one
	 * to the current fraction of its maximum.
	 */
	public static Image[] barImages = null;// 生命、魔法、怒气
	/**
	 * Digit strips drawn by GfxUtil.drawNumber: the large one with 12 by 14 glyph cells for
	 * levels, the small one with 6 by 7 cells for counts, money and bar values.
	 */
	public static Image digitLargeImage = null;
	public static Image digitSmallImage = null;
	public static Image countImage = null;
	public static Image healDigitImage = null;
	public static Image healDigit2Image = null;
	public static Image dxDigitImage = null;
	public static Image dxDigit2Image = null;
	public static Image bjDigitImage = null;
	public static Image bjDigit2Image = null;
	public static Image panelImage = null;
	public static Image dialogBoxImage = null;
	public static Image progressBarImage = null;
	public static Image cornerImage = null;
	public static Image bottomBarImage = null;
	/**
	 * Strip of 20 by 17 gauge icons. paintBattle picks the source x by role id: 0 for 200, 20 for
	 * 400, 40 for 300 and 60 for everyone else.
	 */
	public static Image actorIcon = null;
	public static Image loadingImage = null;
	public static Image shadowImage = null;
	/**
	 * Action ring. Even sequences are resting positions and odd ones are turning animations.
	 * handleCommand ignores input while an odd one plays, and updateCursors moves on to the next
	 * even one.
	 */
	public static Sprite fmSprite;
	/**
	 * Auto mode ring drawn over fmSprite. Its last sequence is the idle pose, set when it is
	 * created and when auto mode is turned off.
	 */
	public static Sprite msSprite;
	public static Sprite arrowSprite;// 箭头精灵
	public static Sprite fontSprite;// 字库精灵
	public static Sprite attackEffectSprite;// 攻击效果精灵
	public static Sprite bufSprite;// buf精灵
	public static Sprite fsgSprite;
	public static Sprite gswSprite;

	/**
	 * The most recently constructed Main, returned by getInstance. Static code such as the battle
	 * roles reaches the scene through it.
	 */
	private static Main instance;
	/**
	 * Set by startBattle. When false, choosing escape shows a message instead of entering state 3.
	 */
	boolean canRun = true;// 是否可以逃跑

	/**
	 * paintBattle flips the sign of shakeX and shakeY on each frame while shakeCount is below
	 * shakeTotal, then clears all four. Roles and the background are drawn offset by these values.
	 */
	public static byte shakeX;// 屏幕震动X
	public static byte shakeY;// 屏幕震动Y
	public static byte shakeTotal;
	public static byte shakeCount;

	/**
	 * Loading step, advanced by 5 per loading frame. Only some values (5, 10, 15, 20, 25, 30, 50,
	 * 70, 90) load anything, and reaching 110 ends loading. The progress text shows loadStep minus
	 * 10 as a percentage.
	 */
	static byte loadStep;// 加载进度
	/**
	 * Vertical offset of the top bar. It moves 5 pixels per frame between 0, fully shown, and -23,
	 * pushed up to make room for bannerText.
	 */
	int scrollOffset;// 顶部滚动条偏移
	/**
	 * One-frame full-screen white fill. paintBattle draws it last and then clears it.
	 */
	public static boolean flashWhite;// 闪白
	/**
	 * While set, paintBattle draws a square over each target whose boosted flag is set and clears
	 * that flag, so each boost flashes once.
	 */
	public static boolean hitFlash;
	/**
	 * Draws the four corner images for a single frame and then clears itself.
	 */
	public static boolean showCorners;// 角
	/**
	 * Scrolling hint text. While it is non-empty, paintBattle slides the top bar up and scrolls
	 * the text inside it. Null or an empty string slides the bar back.
	 */
	private String bannerText;// 滚动文字
	/**
	 * Current reward page: 0 rewards, 1 items, 2 level-ups. nextRewardTab skips empty pages, and
	 * reaching 3 ends the battle.
	 */
	byte rewardTab;
	/**
	 * Result of the last escape roll. finishBattle reads it to choose between a failed escape, a
	 * plain exit and the defeat script, and then clears it.
	 */
	boolean escaped;
	public static boolean victory;

	/**
	 * Rows of indices into allyRoles or activeRoles, and targetIndex picks one row.
	 * setFormationByItem and setFormationBySkill rebuild it from the current count so that each
	 * index stays below the list size.
	 */
	private static byte[][] targetPairs = { { 0, 1 }, { 0, 2 }, { 1, 2 } };
	public static String bagFullText = "背包已满，请将背包中多余物品炼魂，以便获得背包空间";
	/**
	 * Quantity in the shop's confirm box, kept within 1..99 and put back to 1 after each purchase
	 * or cancel.
	 */
	int buyCount = 1;
	/**
	 * Offsets of the 30 bag or shop slots: 3 columns 26 pixels apart, rows 26 pixels apart. It is
	 * rebuilt on every paint of the bag or shop, and the cursor methods use its length as the slot
	 * count.
	 */
	short[][] gridPositions;
	/**
	 * Slot under the cursor, 0..29, shared by the item bag and the shop. Cancelling either one
	 * puts it back to 0.
	 */
	private short cursorIndex;// 光标索引
	private byte scrollTop = 0;// 开始的行号
	private byte scrollRow;// 光标所在行
	private byte visibleRows = 3;// 可见的行数
	private byte totalRows = 10;// 共有几行
	/**
	 * Medicine under the cursor, read from the bag or shop grid on each input frame.
	 * applySelectedItem uses it together with targets.
	 */
	private static Medicine selectedItem = null;

	Image iconImage;
	Sprite iconSprite;

	/**
	 * First skill row shown. handleSkillList scrolls it so skillIndex stays within
	 * skillVisibleCount rows of it.
	 */
	short skillScrollTop;// 显示的第一项
	byte skillVisibleCount = 4;// 可见
	public Skill[] availableSkills = null;// 当前可用的技能
	/**
	 * Top y coordinate of the bag, shop and skill windows.
	 */
	short panelTop = 50;
	/**
	 * Skill advanced each frame while currentState is 11. A null value leaves that state doing
	 * nothing.
	 */
	static Skill activeSkill;

	/**
	 * Returns the last constructed scene, or null before the first one.
	 */
	public static Main getInstance() {
		return instance;
	}

	// 战斗场景
	public Main() {
		instance = this;
		activeRoles = new Vector();
		allyRoles = new Vector();
		rewardMessages = new Vector();
		itemMessages = new Vector();
		levelUpMessages = new Vector();
	}

	// 释放战斗资源并重置状态
	public void reset() {
		// Undoes one battle's loading. It runs inside resetBattle before the party is revived and
		// control returns to the map.
		targetIndex = 0;
		fieldImage = null;
		backgroundImage = null;
		headerBackImage = null;
		barBackImage = null;
		arrowImage = null;
		headBackImage = null;
		bigHeadImages = null;
		nameImages = null;
		smallHeadImages = null;
		barImages = null;
		digitLargeImage = null;
		digitSmallImage = null;
		slotImage = null;
		panelImage = null;
		dialogBoxImage = null;
		dodgeImage = null;
		healDigitImage = null;
		healDigit2Image = null;
		dxDigitImage = null;
		dxDigit2Image = null;
		bjDigitImage = null;
		bjDigit2Image = null;
		progressBarImage = null;
		bottomBarImage = null;
		actorIcon = null;
		topBarImage = null;
		cornerImage = null;

		// Each sprite is unregistered before the reference is dropped, so Sprite no longer holds
		// it.
		Sprite.unregister(msSprite);
		msSprite = null;
		Sprite.unregister(fmSprite);
		fmSprite = null;
		Sprite.unregister(arrowSprite);
		arrowSprite = null;
		Sprite.unregister(fontSprite);
		fontSprite = null;
		Sprite.unregister(attackEffectSprite);
		attackEffectSprite = null;
		Sprite.unregister(bufSprite);
		bufSprite = null;
		Sprite
				.unregister(fsgSprite);
		fsgSprite = null;
		Sprite.unregister(gswSprite);
		gswSprite = null;
		unloadIcon();
		enemyIds = null;

		// Enemies, living and defeated, were created for this battle and release their own
		// resources. Party members persist in PlayerMenu.party, so below only their gauge, sprite
		// and statuses are reset.
		for (int i = 0; i < activeRoles.size(); i++) {
			BattleRole role = (BattleRole) activeRoles.elementAt(i);
			role.releaseResources();
		}
		activeRoles.removeAllElements();
		for (int i = 0; i < deadRoles.size(); i++) {
			BattleRole role = (BattleRole) deadRoles.elementAt(i);
			role.releaseResources();
		}
		deadRoles.removeAllElements();
		allyRoles.removeAllElements();
		rewardMessages.removeAllElements();
		itemMessages.removeAllElements();
		levelUpMessages.removeAllElements();

		allBattlers = null;
		// Resets the battle-only state of each party member, so the next battle starts with an
		// empty gauge and no statuses.
		for (int i = 0; i < PlayerMenu.party.length; i++) {
			PlayerMenu.party[i].setActionGauge(0);
			PlayerMenu.party[i].setSprite(null);
			PlayerMenu.party[i].clearAllStatus();
		}
		setCurrentActor(null);
		setTargets(null);
		for (int i = 0; i < PlayerMenu.party.length; i++) {
			PlayerMenu.party[i].clearSkillOwners();
		}
		availableSkills = null;
		canRun = true;
		rewardTab = 0;
	}

	// 重新初始化所有角色集合
	public static void rebuildBattlerList() {
		// Allies come first, then living enemies, then the defeated. Example: 3 allies, 2 living
		// and 1 defeated give length 6, with allies at 0..2, enemies at 3..4 and the defeated at
		// 5.
		int allyCount = allyRoles.size();
		int activeCount = activeRoles.size();
		int deadCount = deadRoles.size();
		allBattlers = new BattleRole[allyCount + activeCount + deadCount];
		int start = 0;
		int end = start + allyCount;
		for (int i = start; i < end; i++) {
			allBattlers[i] = (BattleRole) allyRoles.elementAt(i - start);
		}
		start = end;
		end = start + activeCount;
		for (int i = start; i < end; i++) {
			allBattlers[i] = (BattleRole) activeRoles.elementAt(i - start);
		}
		start = end;
		end = start + deadCount;
		for (int i = start; i < end; i++) {
			allBattlers[i] = (BattleRole) deadRoles.elementAt(i - start);
		}
	}

	// 开始战斗
	public void startBattle(int[] enemies, String background, boolean canRun) {
		// Nothing is loaded here. The next paint sees loadStage 0 and loads through paintLoading,
		// starting from whatever loadStep is, which is 0 after a finished load.
		this.canRun = canRun;
		// 初始化敌人资源id
		enemyIds = enemies;
		// 设定背景
		setBackgroundName(background);
		// 重置自动战斗
		autoFight = false;
		// 上一场的胜负与地图上按下的键都不带进这一场
		victory = false;
		KeyInput.lastKeyState = 0;
		// 进入加载阶段
		loadStage = 0;
	}

	/**
	 * Example: setShake(0, 2, 3) draws at y offsets -2, +2, -2 on the next three frames, because
	 * the sign flips before each draw, and then at 0.
	 */
	public static void setShake(int x, int y, int total) {
		shakeX = (byte) x;
		shakeY = (byte) y;
		shakeTotal = (byte) total;
		shakeCount = 0;
	}

	/**
	 * Stops any shake at once. paintBattle also calls it when a shake runs out.
	 */
	public static void clearShake() {
		shakeX = 0;
		shakeY = 0;
		shakeTotal = 0;
		shakeCount = 0;
	}

	/**
	 * Input side of the scene. States not listed here, such as 0 and the resolution states, take
	 * no keys.
	 */
	public void update() {
		switch (currentState) {
		case 1:
			handleItemSelect();
			break;
		case 2:
			this.handleShop();
			break;
		case 4:
			handleSkillList();
			break;
		case 12:
			handleSkillTarget();
			break;
		case 13:
			handleItemUse();
			break;
		case 14:
			nextRewardTab();
			break;
		case 100:
			// With no break, state 100 also runs handleTargetSelect in the same frame with the
			// same key state.
			handleCommand();
			// 继续处理101
		case 101:
			handleTargetSelect();
			break;
		}
	}

	public void lateUpdate() {
		// Battle logic runs only after loading has finished, so nothing moves on the loading
		// screen.
		switch (loadStage) {
		case 1:
			updateBattle();
			break;
		}
	}

	// 逻辑:根据现阶段的当前状态作出对应的反应，当作用结束时切换到下一个状态
	private void updateBattle() {
		// Runs first each frame, so dead enemies are moved and the end-of-battle checks can change
		// currentState before the dispatch below.
		refreshBattlers();

		switch (currentState) {
		case 0:
			// State 0 is the idle state, in which the roles' own advance calls drive the turn.
			doNothing();
			break;
		case 3:
			tryEscape();
			break;
		case 5:
			performAttack();
			break;
		case 6:
			performSkill();
			break;
		case 8:
			settleVictory();
			break;
		case 9:
			settleDefeat();
			break;
		case 10:
			finishBattle();
			break;
		case 11:
			if (activeSkill != null) {
				activeSkill.advance();
			}
			break;
		case 20:
			resetBattle();
			break;
		case 100:
			updateCursors();
			break;
		}
	}

	public void paint(Graphics g) {
		// loadStage picks the loading screen or the battle field. Loading work happens here, one
		// batch per painted frame.
		switch (loadStage) {
		case 0:
			paintLoading(g);
			break;
		case 1:
			paintBattle(g);
			break;
		}
	}

	private void paintLoading(Graphics g) {
		// Each frame paints black, runs the batch for the current loadStep, adds 5, and then draws
		// the progress if the loading image is loaded. Step 0 does nothing, and steps 5 and 10
		// flash white and red fills before the assets exist.
		int screenW = GameController.screenWidth;
		int screenH = GameController.screenHeight;
		int column = PlayerMenu.party.length;
		g.setColor(0);
		g.fillRect(0, 0, screenW, screenH);
		switch (loadStep) {
		case 5:
			tipIndex++;
			// Wraps to 0 after the last hint, so tips.length needs no other check.
			if (tipIndex > tips.length - 1) {
				tipIndex = 0;
			}
			loadingLines = new Vector();
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, screenW, screenH);
			// Clears any escape result left from an earlier battle.
			escaped = false;
			break;
		case 10:
			g.setColor(0x00FF2B00);
			g.fillRect(0, 0, screenW, screenH);
			break;
		case 15:
			// Stops the map music, which comes back in resetBattle. The battle music starts at
			// step 90.
			GameController.closeMusic(false);
			// 加载界面资源
			loadingImage = GfxUtil.loadImage("/ui/ld.png");
			countImage = GfxUtil.loadImage("/ui/num5.png");
			arrowImage = GfxUtil.loadImage("/ui/ar.png");
			break;
		case 20:

			// 创建敌人
			BattleRole[] enemies = new BattleRole[enemyIds.length];
			// 敌方站位
			int[] enemyPosX = new int[] { 55, 30, 30 };
			int[] enemyPosY = new int[] { 165, 110, 220 };
			// One enemy stands at (55, 165). With more than one enemy, slots 0..2 are (30, 125),
			// (55, 175) and (30, 230), measured from the left edge.
			if (enemies.length > 1) {
				enemyPosX = new int[] { 30, 55, 30 };
				enemyPosY = new int[] { 125, 175, 230 };
			}
			for (int i = 0; i < enemyIds.length; i++) {
				enemies[i] = new BattleRole();
				// A random starting gauge, so turn order differs between battles. Enemies use
				// bound 20 and the party uses 30.
				enemies[i].setActionGauge(GfxUtil.randomInt(20));
				enemies[i].initFromId(enemyIds[i]);
				enemies[i].setPosition(enemyPosX[i], enemyPosY[i]);
				// The home position copies the position just set, so roles have a place to return
				// to after moving to attack.
				enemies[i].setHomePosition(enemies[i].positionX, enemies[i].positionY);
				enemies[i].setSlotIndex(i);
				activeRoles.addElement(enemies[i]);
			}

			// 我方站位
			int[] playerPosX = {
					screenW - 55, screenW - 30, screenW - 30 };

			// The party mirrors the enemies: x is measured from the right edge, and y uses 175,
			// 130, 230 when there is more than one member.
			int[] playerPosY = new int[] { 165, 110, 220 };
			if (PlayerMenu.party.length > 1) {
				playerPosY = new int[] { 175, 130, 230 };
			}
			BattleRole[] players = PlayerMenu.party;
			for (int i = 0; i < players.length; i++) {
				players[i].setActionGauge(GfxUtil.randomInt(30));
				players[i].setSprite(GfxUtil.createSprite(
						"/emjl/role" + PlayerMenu.party[i].getId(), "/emjl/role"
								+ PlayerMenu.party[i].getId()));
				players[i].setPosition(playerPosX[i], playerPosY[i]);
				players[i].setHomePosition(PlayerMenu.party[i].positionX, PlayerMenu.party[i].positionY);
				players[i].setSlotIndex(i);
				// Puts each member's animation state back to 0, sequence 0, before the battle
				// starts.
				players[i].setState(0, 0);
				allyRoles.addElement(players[i]);
			}

			// Created before rebuildBattlerList, which reads its size.
			deadRoles = new Vector();
			// 初始化各方角色
			rebuildBattlerList();
			fmSprite = GfxUtil.createSprite("/ui/fm.sprite", "/ui/fm.png");
			if (extraAllowed) {
				msSprite = GfxUtil.createSprite("/ui/ms.sprite", "/ui/fm.png");
				// The auto mode ring starts on its last, idle sequence.
				msSprite.setSequence(msSprite.getSequenceCount() - 1);
			}
			arrowSprite = GfxUtil.createSprite("/ui/fArrow", "/ui/fArrow");
			fontSprite = GfxUtil.createSprite("/ui/font.sprite", "/ui/font.png");
			attackEffectSprite = GfxUtil.createSprite("/ui/att_ef.sprite", "/ui/att_ef.png");
			bufSprite = GfxUtil.createSprite("/ui/buf.sprite", "/ui/buf.png");
			fsgSprite = GfxUtil.createSprite("/skillSpx/fsg.sprite", "/skillSpx/fsg.png");
			gswSprite = GfxUtil.createSprite("/ui/gsw.sprite", "/ui/gsw.png");

			break;
		case 25:
			// 界面图片加载
			backgroundImage = GfxUtil.loadImage("/ui/" + backgroundName + ".png");
			headerBackImage = GfxUtil.loadImage("/ui/back4.png");
			headBackImage = GfxUtil.loadImage("/ui/headBack.png");

			barImages = new Image[3];
			for (int i = 0; i < barImages.length; i++) {
				barImages[i] = GfxUtil.loadImage("/ui/bar" + i + ".png");
			}
			barBackImage = GfxUtil.loadImage("/ui/barBack.png");
			slotImage = GfxUtil.loadImage("/ui/sxk.png");
			panelImage = GfxUtil.loadImage("/ui/jiao.png");
			dialogBoxImage = GfxUtil.loadImage("/ui/jiao2.png");
			progressBarImage = GfxUtil.loadImage("/ui/k1.png");
			break;
		case 30:
			// The arrays are sized to the party here and filled at step 50. Drawing them only
			// starts after loading, so this order is enough.
			nameImages = new Image[column];
			smallHeadImages = new Image[column];
			bigHeadImages = new Image[column];
			bottomBarImage = GfxUtil.loadImage("/ui/k3.png");
			actorIcon = GfxUtil.loadImage("/ui/sc.png");
			// Translucent tile 30 pixels wide. It is at least as tall as the text line plus 8 and
			// as tall as bottomBarImage, so the banner text fits inside it.
			topBarImage = GfxUtil.createAlphaImage(30, Math.max(GameCanvas.fontHeight + 8,
					bottomBarImage.getHeight()), 0, 140);
			break;
		case 50:
			if (extraAllowed) {
				previewSkill = new Skill(PlayerMenu.party[0], 300);
			}
			for (int i = 0; i < nameImages.length; i++) {
				nameImages[i] = GfxUtil.loadImage("/ui/name" + PlayerMenu.party[i].getId() + ".png");
				smallHeadImages[i] = GfxUtil.loadImage("/ui/smHead" + PlayerMenu.party[i].getId()
						+ ".png");
				bigHeadImages[i] = GfxUtil.loadImage("/ui/bigHead"  + PlayerMenu.party[i].getId() + ".png");
			}
			break;
		case 70:
			digitLargeImage = GfxUtil.loadImage("/ui/num0.png");
			digitSmallImage = GfxUtil.loadImage("/ui/num4.png");
			healDigitImage = GfxUtil.loadImage("/ui/jxnum1.png");
			bjDigitImage = GfxUtil.loadImage("/ui/bjnum1.png");
			dxDigitImage = GfxUtil.loadImage("/ui/dxnum1.png");

			healDigit2Image = GfxUtil.loadImage("/ui/jxnum2.png");
			bjDigit2Image = GfxUtil.loadImage("/ui/bjnum2.png");
			dxDigit2Image = GfxUtil.loadImage("/ui/dxnum2.png");
			break;
		case 90:
			// 播放音乐
			GameController.playMusic("/music/zhandou.mid", -1);
			dodgeImage = GfxUtil.loadImage("/ui/dodge.png");
			cornerImage = GfxUtil.loadImage("/ui/bl.png");
			// Panel strip at the bottom of the screen. Example: screen height 320 gives panelY
			// 252.
			panelHeight = 68;
			panelX = 0;
			panelY = (short) (screenH - panelHeight);
			panelWidth = (short) screenW;

			break;
		}
		// The step is raised before drawing, so the progress shown is already that of the next
		// step. Example: after the step 15 batch, loadStep is 20 and "10/" is shown.
		loadStep += 5;
		// Drawing waits until the step 15 batch has loaded loadingImage, so the frames before that
		// show only the fills.
		if (loadingImage != null) {
			int x = (screenW - loadingImage.getWidth()) / 2 - 10;
			int y = screenH * 100 / 320;
			g.drawImage(loadingImage, x, y, Graphics.LEFT | Graphics.TOP);
			GfxUtil.drawNumber(g, countImage, "" + (loadStep - 10) + "/", x + loadingImage.getWidth(), y + 1, 7, 7, 0, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xFFC236);
			// The bar grows 76 pixels over the whole load. Example: loadStep 60 draws 76*50/100 =
			// 38 pixels.
			g.fillRect(x + 9, y + 3, (76) * (loadStep - 10) / 100, 1);
			g.setColor(0xC98C00);
			g.fillRect(x + 9, y + 4, (76) * (loadStep - 10) / 100, 2);
			GfxUtil.wrapText(tips[tipIndex], screenW - 60, loadingLines);
			g.setColor(0xFFBE00);
			for (int i = 0; i < loadingLines.size(); i++) {
				g.drawString(loadingLines.elementAt(i).toString(), screenW / 2, y + 30
						+ i * (GameCanvas.fontHeight + 2), Graphics.HCENTER | Graphics.TOP);
			}
			loadingLines.removeAllElements();
			// Loading ends here. loadStep returns to 0 for the next battle, the loading-only
			// images are dropped, and the field opens in idle state 0.
			if (loadStep == 110) {
				loadStage = 1;
				BattleRole.setBattleRunning(true);
				loadingLines.removeAllElements();
				loadingLines = null;
				setState(0);
				loadStep = 0;
				// 卸载加载界面的资源
				loadingImage = null;
				countImage = null;
			}
		}
	}

	private void paintBattle(Graphics g) {
		// Each frame of an active shake reverses the offsets, so the screen shakes back and forth
		// until shakeCount reaches shakeTotal.
		if (shakeCount < shakeTotal) {
			shakeCount++;
			shakeX = (byte) -shakeX;
			shakeY = (byte) -shakeY;
		} else {
			clearShake();
		}

		// 画背景
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, GameController.screenWidth / 2 + shakeX, -2 + shakeY,
					Graphics.HCENTER | Graphics.TOP);
		}
		// 所有角色
		paintBattlers(g);
		// The party cards are drawn after the roles, so they cover any role that reaches the
		// bottom panel.
		paintBattlerRow(g);
		switch (currentState) {
		case 1:
			paintItemBag(g);
			break;
		case 2:
			paintShop(g);
			break;
		case 4:
			paintSkillList(g);
			break;
		case 14:
			paintRewards(g);
			break;
		case 100:
			paintActorStatus(g);
			paintCursors(g);
			break;
		}
		// 画行动条
		if (topBarImage != null) {
			// The top bar is tiled from topBarImage and clipped to the bottom bar's height while
			// retracted, or to the full tile height while showing banner text.
			int width = topBarImage.getWidth();
			int height = topBarImage.getHeight();
			int y = scrollOffset + bottomBarImage.getHeight();
			// Enough tiles to cover the width. Example: width 240 with 30-pixel tiles gives 9
			// tiles, 270 pixels.
			int block = GameController.screenWidth / width + 1;
			if (scrollOffset == 0) {
				GfxUtil.setClipAndSave(g, 0, 0, GameController.screenWidth, bottomBarImage.getHeight());
			} else {
				GfxUtil.setClipAndSave(g, 0, 0, GameController.screenWidth, height);
			}
			for (int i = 0; i < block; i++) {
				g.drawImage(topBarImage, width * i, 0, Graphics.TOP | Graphics.LEFT);
			}
			if (bannerText != null && !bannerText.equals("")) {
				// Slides up 5 pixels per frame and stops at -23: 0, -5, -10, -15, -20, -23.
				scrollOffset = Math.max(-23, scrollOffset -= 5);
				// 顶部黑框
				g.setColor(0x0);
				g.drawLine(0, y, GameController.screenWidth, y);
				g.drawLine(0, y + height - 1, GameController.screenWidth, y + height - 1);
				GfxUtil.drawScrollText(g, this.bannerText, 10, y + 3, 0, y + 3, GameController.screenWidth, height, -3,
						0xA9FF00);
			} else {
				scrollOffset = Math.min(0, scrollOffset += 5);
			}
			GfxUtil.restoreClip(g);

			// Gauge icons follow scrollOffset, so they slide with the bar.
			int imgY = scrollOffset + 3;

			for (int i = 0; i < allBattlers.length; i++) {
				// Defeated roles (action state 3) get no icon.
				if (allBattlers[i].getActionState() == 3) {
					continue;
				}
				if (allBattlers[i].getId() == 200) {
					// The icon's x scales a gauge of 0..200 across the screen less 28 pixels.
					// Example: gauge 100 on a 240-pixel screen gives x = 100*212/200 = 106.
					GfxUtil
							.drawImageRegion(g, actorIcon, allBattlers[i].getActionGauge()
									* (GameController.screenWidth - 28) / 200, imgY, 0, 0, 20, 17, 0,
									Graphics.LEFT | Graphics.TOP);
				} else if (allBattlers[i].getId() == 300) {
					GfxUtil
							.drawImageRegion(g, actorIcon, allBattlers[i].getActionGauge()
									* (GameController.screenWidth - 28) / 200, imgY, 40, 0, 20, 17, 0,
									Graphics.LEFT | Graphics.TOP);
				} else if (allBattlers[i].getId() == 400) {
					GfxUtil
							.drawImageRegion(g, actorIcon, allBattlers[i].getActionGauge()
									* (GameController.screenWidth - 28) / 200, imgY, 20, 0, 20, 17, 0,
									Graphics.LEFT | Graphics.TOP);
				} else {
					GfxUtil
							.drawImageRegion(g, actorIcon, allBattlers[i].getActionGauge()
									* (GameController.screenWidth - 28) / 200, imgY, 60, 0, 20, 17, 0,
									Graphics.LEFT | Graphics.TOP);
				}
			}
			// 目标行动条箭头
			if ((currentState == 101 || currentState == 12) && targets != null
					&& targets[0].kind == 1) {
				// Arrows under the gauge icons appear only in the target states 101 and 12, and
				// only when the first target's kind is 1.
				for (int i = 0; i < targets.length; i++) {
					g.drawImage(arrowImage, targets[i].getActionGauge()
							* (GameController.screenWidth - 28) / 200 + 10, imgY
							+ actorIcon.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
				}
			}
			// The bottom bar is built from three cuts of bottomBarImage: a 3-pixel left cap,
			// 14-pixel middle pieces from x = 3 and a 29-pixel right cap anchored at the right
			// edge.
			GfxUtil.drawImageRegion(g, bottomBarImage, 0, scrollOffset, 0, 0, 3, bottomBarImage
					.getHeight(), 0, Graphics.LEFT | Graphics.TOP);
			// Example: width 240 gives (240 - 32)/14 + 1 = 15 middle pieces, reaching x = 213. The
			// right cap from 211 covers the rest.
			int times = (GameController.screenWidth - 3 - 29) / 14 + 1;
			for (int i = 0; i < times; i++) {
				GfxUtil.drawImageRegion(g, bottomBarImage, 3 + 14 * i, scrollOffset, 3, 0, 14,
						bottomBarImage.getHeight(), 0, Graphics.LEFT | Graphics.TOP);
			}
			GfxUtil.drawImageRegion(g, bottomBarImage, GameController.screenWidth, scrollOffset, 17, 0, 29,
					bottomBarImage.getHeight(), 0, Graphics.RIGHT | Graphics.TOP);
		}

		// 应该放在所有画面的最顶部
		if (hitFlash && targets != null) {
			// Each boosted target gets a 30 by 30 square centred 30 pixels right of and 20 pixels
			// above its position. The flag is cleared so the square shows for one frame.
			for (int i = 0; i < targets.length; i++) {
				if (targets[i].boosted) {
					g.fillRect(targets[i].positionX + 30 - 15,
							targets[i].positionY - 20 - 15, 30, 30);
					targets[i].boosted = false;
				}
			}
		}
		if (showCorners && cornerImage != null) {
			GfxUtil.drawImage(g, cornerImage, 0, 0, 0,
					Graphics.LEFT | Graphics.TOP);
			GfxUtil
					.drawImage(g, cornerImage, GameController.screenWidth, 0, 2,
							Graphics.RIGHT | Graphics.TOP);
			GfxUtil.drawImage(g, cornerImage, 0, GameController.screenHeight, 1,
					Graphics.LEFT | Graphics.BOTTOM);
			GfxUtil.drawImage(g, cornerImage, GameController.screenWidth,
					GameController.screenHeight, 3, Graphics.RIGHT | Graphics.BOTTOM);
			showCorners = false;
		}

		// Drawn after everything else, so a flash frame covers the whole field.
		if (flashWhite) {
			flashWhite = false;
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
		}
		if (confirmText != null) {
			// The dialog starts at 80/320 of the screen height, which is 80 on a 320-pixel screen.
			// The yes label sits bottom-left and the no label bottom-right, and handleCommand maps
			// confirm and cancel keys to them.
			int y = GameController.screenHeight * 80 / 320;
			int h = 60;
			PlayerMenu.paintCornerFrame(g, dialogBoxImage, null, 0, y,
					GameController.screenWidth, h);
			g.setColor(0xFFC744);
			g.drawString(confirmText, (GameController.screenWidth) / 2, y + 5,
					Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xA15300);
			g.drawString("是", 10, y + h - 5, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("否", GameController.screenWidth - 10, y + h - 5, Graphics.RIGHT
					| Graphics.BOTTOM);
		}
	}

	/**
	 * Drops the shadow image and stops the hit flash drawing.
	 */
	public static void clearEffects() {
		shadowImage = null;
		hitFlash = false;
	}

	public void doNothing() {
	}

	public void setBannerText(String text) {
		this.bannerText = text;
	}

	public void setConfirmText(String text) {
		confirmText = text;
	}

	/**
	 * Waits in state 10 until DialogType.isFinished() is true. A failed escape, where prevState is
	 * 3, returns to state 0 and ends the actor's turn. Victory goes to the rewards, and anything
	 * else leaves the battle.
	 */
	public void finishBattle() {
		// Nothing happens until the message shown by tryEscape, settleVictory or settleDefeat has
		// finished.
		if (DialogType.isFinished()) {
			// A failed escape hands the turn back. The actor returns to pose 0 and ends its turn,
			// and the battle goes on in state 0.
			if (!escaped && prevState == 3) {
				setState(0);
				getCurrentActor().setState(0, 0);
				getCurrentActor().endTurn();
			} else if (victory) {
				setState(14);
			} else {
				// resetBattle resumes savedSlot and clears it; a lost battle then stops that script.
				int fightSlot = savedSlot;
				resetBattle();
				if (!escaped) {
					// Loads the defeat script, starts and resumes it, and calls its main entry.
					// Nothing runs after a successful escape.
					int list = GameController.scriptEngine.load("/beginx/battleFaild.x");
					GameController.scriptEngine.start(list);
					GameController.scriptEngine.resume(list);
					GameController.scriptEngine.invokeByName(list, "main");
					GameController.scriptEngine.stop(fightSlot);
				}
			}
			// Cleared on every outcome, so the next escape attempt or battle starts from false.
			escaped = false;
		}
	}

	public void paintRewards(Graphics g) {
		// rewardTab picks the list and its caption. The item and money pages share one caption.
		Vector messages = null;
		String caption = "";
		if (rewardTab == 0) {
			messages = rewardMessages;
			caption = "获得";
		} else if (rewardTab == 1) {
			messages = itemMessages;
			caption = "获得";
		} else if (rewardTab == 2) {
			messages = levelUpMessages;
			caption = "升级";
		}
		int size = messages.size();
		int unit = GameCanvas.fontHeight + 4;
		// Always an odd number of rows: one caption row, one row per line, and padding. Example: 3
		// lines give 5 rows, and 2 lines also give 5.
		int rows = (size + 2) % 2 == 0 ? size + 3 : size + 2;
		int width = GameCanvas.fontHeight * 6 + 20;
		int top = 50;
		int x = ((GameController.screenWidth - width) / 2);
		PlayerMenu.paintDialogBox(g, panelImage, x, top, width, unit * rows);
		for (int i = 0; i < rows; i++) {
			// Odd rows get a dark stripe, so the rows alternate.
			if (i % 2 != 0) {
				g.setColor(0x353535);
				g.fillRect(x + 2, top + i * unit, width - 4, unit);
			}
		}
		g.setColor(0xFFC744);
		g.drawString(caption, x + width / 2, top + 2, Graphics.HCENTER | Graphics.TOP);
		// The caption is drawn twice, one pixel apart, to look bold.
		g.drawString(caption, x + width / 2 + 1, top + 2,
				Graphics.HCENTER | Graphics.TOP);
		for (int i = 0; i < size; i++) {
			g.setColor(0xBFE62B);
			g.drawString(messages.elementAt(i).toString(), x + 10, top + 2 + (i + 1) * unit,
					Graphics.LEFT | Graphics.TOP);
		}
	}

	public void nextRewardTab() {
		// Each confirm press turns the page and skips empty pages. Example: no items but one
		// level-up goes from 0 straight to 2, and a later press reaches 3, state 20, which resets
		// the battle.
		if (KeyInput.isPressed(131136)) {
			rewardTab++;
			if (rewardTab == 1 && itemMessages.size() == 0) {
				rewardTab++;
			}
			if (rewardTab == 2 && levelUpMessages.size() == 0) {
				rewardTab++;
			}
			if (rewardTab == 3) {
				setState(20);
			}
		}
	}

	public void tryEscape() {
		// The escape succeeds on a roll of 30 or below. State 10 then waits for the message before
		// finishBattle acts on escaped.
		if (GfxUtil.randomRange(0, 100) <= 30) {
			GameCanvas.showInfo(DialogType.infoType, false, "逃跑成功", 20);
			escaped = true;
		} else {
			GameCanvas.showInfo(DialogType.infoType, false, "逃跑失败", 20);
			escaped = false;
		}
		setState(10);
	}

	public void settleVictory() {
		GameCanvas.showInfo(DialogType.infoType, false, "战斗胜利", 20);
		// Totals from all defeated enemies, each scaled by the level ratio and the map's
		// multipliers, are added up before being handed out.
		int gold = 0;// 金钱
		int exp = 0;// 经验
		int soul = 0;// 魂气

		// Rewards are scaled by the level gap between party member 200 and each defeated enemy.
		// The gap is clamped to -5..9, giving a ratio of 150% down to 10%. Example: level 20
		// against level 23 gives gap -3 and 130%, so goldReward 50 yields 65 gold before
		// moneyMultiple.
		byte parLevel = PlayerMenu.findRole(200).level;
		for (int i = 0; i < deadRoles.size(); i++) {
			BattleRole defeated = (BattleRole) deadRoles.elementAt(i);
			int baseRatio = 100;
			int diff = parLevel - defeated.level;
			if (diff < -5) {
				diff = -5;
			} else if (diff >= 10) {
				diff = 9;
			}
			baseRatio = baseRatio - diff * 10;

			gold += (defeated.goldReward * baseRatio / 100 )
					* MapScene.moneyMultiple;
			exp += (defeated.exp * baseRatio / 100)
					* MapScene.expMultiple;
			soul += (defeated.soulReward * baseRatio
					/ 100)
					* MapScene.soulMultiple;
		}
		// Money and soul go to the shared stores once. Experience below goes to each living ally.
		Medicine.addMoney(gold);
		Medicine.addPoints(soul);
		// 升级
		for (int i = 0; i < allyRoles.size(); i++) {
			// Every living ally gains the same total experience. A level rise between before and
			// after adds a level-up line for the third reward page.
			BattleRole battler = (BattleRole) allyRoles.elementAt(i);
			if (battler.hp != 0) {// 死人不加经验
				int before = battler.level;
				battler.gainExp(exp);
				if (battler.level > before) {
					levelUpMessages.addElement(battler.name + "升到" + battler.level + "级");
				}
			}
		}
		// These three lines always fill the first reward page, even when the values are 0.
		rewardMessages.addElement("经验:" + exp);
		rewardMessages.addElement("金钱:" + gold);
		rewardMessages.addElement("魂气:" + soul);

		// 开始给药品
		for (int i = 0; i < deadRoles.size(); i++) {
			BattleRole defeated = (BattleRole) deadRoles.elementAt(i);
			// medicineDrop packs two values. medicineDrop/100 is the drop chance in percent and
			// medicineDrop%100 the medicine table id. Example: 2507 gives a 25% chance of table
			// entry 7.
			if (GfxUtil.randomRange(1, 100) <= defeated.medicineDrop / 100) {
				// A new Medicine is filled from its table id. Item.addItem with 0 decides whether
				// it fits in the medicine bag.
				Medicine m = new Medicine();
				m.loadFromTable(defeated.medicineDrop % 100);
				boolean acquired = Item.addItem(m, 0);
				if (acquired) {
					itemMessages.addElement("药品:" + m.name);
				} else {
					GameCanvas.showInfo(DialogType.infoType, true, "药品背包已满，请将背包中多余物品炼魂，以便获得背包空间", 40);
				}
			}
		}
		// 开始给装备
		for (int i = 0; i < deadRoles.size(); i++) {
			BattleRole defeated = (BattleRole) deadRoles.elementAt(i);
			// Equipment uses the same chance from medicineDrop, with its own roll, but takes its
			// table id from equipmentDrop%100.
			if (GfxUtil.randomRange(1, 100) <= defeated.medicineDrop / 100) {
				Equipment e = new Equipment();
				e.loadFromTable(defeated.equipmentDrop % 100);
				boolean gained = Item.addItem(e, 1);
				if (gained) {
					itemMessages.addElement("装备:" + e.name);
				} else {
					GameCanvas.showInfo(DialogType.infoType, true, "装备背包已满，请将背包中多余物品炼魂，以便获得背包空间"
							, 40);
				}
			}
		}
		// State 10 waits for the victory message, and finishBattle then opens the reward pages
		// because victory is set.
		this.victory = true;
		setState(10);
	}

	public void settleDefeat() {
		// Sets no rewards. finishBattle sees victory false, resets the battle and runs the defeat
		// script.
		GameCanvas.showInfo(DialogType.infoType, false, "胜败乃兵家常事，请大侠重新来过！", 30);
		this.victory = false;
		setState(10);
	}

	// 移除死亡的敌人，判断战斗是否结束
	private void refreshBattlers() {
		// Every role advances its own animation once per frame. An enemy that has reached action
		// state 3 is moved from activeRoles to deadRoles, and allBattlers is rebuilt so it keeps
		// matching.
		for (int i = 0; i < activeRoles.size(); i++) {
			BattleRole battler = (BattleRole) activeRoles.elementAt(i);
			battler.advance();
			if (battler.getActionState() == 3) {
				activeRoles.removeElementAt(i);
				deadRoles.addElement(battler);
				rebuildBattlerList();
				// The next role has moved into i.
				i--;
			}
		}
		for (int i = 0; i < allyRoles.size(); i++) {
			BattleRole battler = (BattleRole) allyRoles.elementAt(i);
			battler.advance();
		}
		for (int i = 0; i < deadRoles.size(); i++) {
			BattleRole battler = (BattleRole) deadRoles.elementAt(i);
			battler.advance();
		}
		// Checked only while battleRunning is true, so victory (state 8) is entered once. Clearing
		// the flag also skips the defeat check below.
		if (activeRoles.size() == 0 && BattleRole.battleRunning) {
			setState(8);
			BattleRole.setBattleRunning(false);
		}
		if (!BattleRole.battleRunning) {
			return;
		}
		// Defeat means every ally is in action state 3. It switches to state 15, shows the splash
		// screen and starts the title screen, without passing through settleDefeat.
		boolean destroyed = true;
		byte totalAllies = ((byte) allyRoles.size());
		for (int i = 0; i < totalAllies; i++) {
			if (((BattleRole) allyRoles.elementAt(i)).getActionState() != 3) {
				destroyed = false;
				break;
			}
		}
		if (destroyed) {
			setState(15);
			GameCanvas.showSplashScreen();
			GameCanvas.titleScreen.start(9);
			BattleRole.setBattleRunning(false);
		}
	}

	private void paintBattlers(Graphics g) {
		BattleRole tmp = null;
		// 按Y坐标做一趟冒泡排序
		for (int i = 1; i < allBattlers.length; i++) {
			// Only one pass is made per frame, but it repeats every frame, so allBattlers ends up
			// sorted by ascending Y and lower roles are drawn later, over higher ones.
			if (allBattlers[i - 1].positionY > allBattlers[i].positionY) {
				tmp = allBattlers[i - 1];
				allBattlers[i - 1] = allBattlers[i];
				allBattlers[i] = tmp;
				tmp = null;
			}
		}
		for (int i = 0; i < allBattlers.length; i++) {
			allBattlers[i].draw(g, allBattlers[i].positionX + shakeX,
					allBattlers[i].positionY + shakeY);
		}
		// In target, skill-target and item-target states, a bobbing arrow is drawn above each
		// target, 5 pixels over the top of its sprite's first part.
		if (((currentState == 101) || (currentState == 12) || (currentState == 13))
				&& (arrowSprite != null) && (targets != null)) {
			arrowSprite.tick();
			for (int j = 0; j < targets.length; j++) {
				arrowSprite.draw(g, targets[j].positionX + shakeX, targets[j].positionY
						+ shakeY - targets[j].getSprite().getPartHeight(0) - 5);
			}
		}
	}

	/**
	 * Counts allies not in action state 3, the defeated state.
	 */
	public int countAliveAllies() {
		int count = 0;
		for (int i = 0; i < allyRoles.size(); i++) {
			if (((BattleRole) allyRoles.elementAt(i)).getActionState() != 3) {
				count++;
			}
		}
		return count;
	}

	private void handleCommand() {
		// No input is taken once no enemies remain. refreshBattlers or updateCursors will end the
		// battle.
		if (activeRoles.size() == 0) {
			return;
		}
		// Keys are ignored while the ring plays an odd, turning sequence, so each press finishes
		// its turn before the next one.
		if (fmSprite.getSequence() % 2 != 0) {
			return;
		}
		if (autoFight && extraAllowed) {
			// In auto mode the banner shows the remaining uses from MapScene.buyLabels[8] and the
			// skill's description.
			if (previewSkill != null) {
				setBannerText("还可使用："
						+ MapScene.buyLabels[8]
						+ "次，" + previewSkill.getDescription());
			}
			if (confirmText != null) {
				// On the purchase prompt, confirm shows the splash screen and starts the title
				// screen with 8, and cancel just closes the prompt.
				if (KeyInput.isPressed(262144) || KeyInput.isPressed(131136)) {
					GameCanvas.showSplashScreen();
					GameCanvas.titleScreen.start(8);
					setConfirmText((String) null);
				} else if (KeyInput.isPressed(524288)) {
					// Cancel only closes the prompt and stays in auto mode.
					setConfirmText((String) null);
				}
			} else {
				if (KeyInput.isPressed(16896)) {
					// Leaves auto mode and puts the auto ring back on its idle, last sequence.
					autoFight = false;
					msSprite.setSequence(msSprite.getSequenceCount() - 1);
					setBannerText((String) null);
				} else if (KeyInput.isPressed(262144) || KeyInput.isPressed(131136)) {
					// With no uses left, the purchase prompt opens and nothing is spent.
					if (MapScene.buyLabels[8] <= 0) {
						setConfirmText("足是否购买秒杀次数？");
						return;
					}
					// One use is spent and saved before the skill fires.
					MapScene.buyLabels[8]--;
					MapScene.saveBuyLabels();
					setBannerText((String) null);
					// previewSkill targets every living enemy. Its effects are queued on them, and
					// the actor enters state 4 with sequence 4, carrying previewSkill as its
					// current skill.
					BattleRole[] battlers = new BattleRole[activeRoles.size()];// 设置攻击目标
					for (int i = 0; i < activeRoles.size(); i++) {
						battlers[i] = (BattleRole) activeRoles.elementAt(i);
					}
					setTargets(battlers);
					assignSkillEffects(previewSkill, currentActor);
					setState(0);
					getCurrentActor().setState(4, 4);
					getCurrentActor().setCurrentSkill(previewSkill);// 设置当前技能
				}
			}
		} else if (KeyInput.isPressed(8200) && extraAllowed) {
			// Turning auto mode on copies the action ring's sequence onto msSprite, so
			// updateCursors can carry on from the same position.
			autoFight = true;
			msSprite.setSequence(fmSprite.getSequence());
		} else if (KeyInput.isPressed(65664)) {
			// Turning right moves actionIndex and the ring sequence up by one. Example: index 0 on
			// sequence 0 becomes index 1 on sequence 1, a turning animation that updateCursors
			// ends on sequence 2.
			actionIndex++;
			actionIndex = actionIndex > 4 ? 0 : actionIndex;
			int currentSequence = fmSprite.getSequence();
			currentSequence++;
			fmSprite.setReversed(false);
			if (currentSequence > fmSprite.getSequenceCount() - 1) {
				currentSequence = 0;
			}
			fmSprite.setSequence(currentSequence);
		} else if (KeyInput.isPressed(32800)) {
			// Turning left sets the ring reversed, so updateCursors steps down to the previous
			// even sequence. Going below sequence 0 wraps to the last one.
			actionIndex--;
			actionIndex = actionIndex < 0 ? 4 : actionIndex;
			byte currentSequence = (byte) fmSprite.getSequence();
			currentSequence--;
			fmSprite.setReversed(true);
			if (currentSequence < 0) {
				currentSequence = (byte) (fmSprite.getSequenceCount() - 1);
			}
			fmSprite.setSequence(currentSequence);
		} else if (KeyInput.isPressed(393280)) {
			// 状态8下攻击会随机打向一名其他我方角色
			if ((currentActor.statusTimers[8] > 0)
					&& (actionMenu[actionIndex] == 0 || actionMenu[actionIndex] == 4 || actionMenu[actionIndex] == 1)
					&& (countAliveAllies() > 1)) {
				// The roll repeats until it picks an ally other than the actor, and
				// countAliveAllies above 1 is checked first. The attack then heads for that ally
				// with the same move as a normal attack.
				int allyIndex = 0;
				while (true) {
					allyIndex = GfxUtil.randomRange(0, allyRoles.size() - 1);
					// The slot index equals the ally's index in allyRoles, because paintLoading calls
					// setSlotIndex(i) in the same order it adds allies.
					if (currentActor.getSlotIndex() != allyIndex) {
						break;
					}
				}
				setTargets(new BattleRole[] { (BattleRole) allyRoles.elementAt(allyIndex) });
				currentActor.setState(7, 1);// 移动
				currentActor.setSpriteVisible(false);
				currentActor.setSubState(1);
				return;
			}
			// Attack first goes to target selection with the enemy at targetIndex preselected.
			if (actionMenu[actionIndex] == 0) {
				setState(101);
				setTargets(new BattleRole[] { (BattleRole) activeRoles.elementAt(targetIndex) });
			} else if (actionMenu[actionIndex] == 3 && !canRun) {
				GameCanvas.showInfo(DialogType.infoType, false, "剧情战斗不可逃跑", 20);
			} else {
				setState(actionMenu[actionIndex]);
			}
			// Entering the skill list resets its cursor and scroll and loads the actor's usable
			// skills into availableSkills.
			if (currentState == 4) {
				skillIndex = 0;
				skillScrollTop = 0;
				availableSkills = currentActor.getSkills(1);
			}
			// The bag and the shop both draw slot icons, so the icon image and sprite are loaded
			// (once) before either opens. The shop also loads its stock.
			if (currentState == 1 || currentState == 2) {
				loadIcon();
			}
			if (currentState == 2) {
				Item.loadShop(0, 30, 30);
			}
		}
		if (KeyInput.isPressed(524288)) {

		}
	}

	private void updateCursors() {
		// Ends the battle if the enemies are gone even while the menu is open, in the same way
		// refreshBattlers does.
		if (activeRoles.size() == 0) {
			setState(8);
			BattleRole.setBattleRunning(false);
			return;
		}
		if (fmSprite != null) {
			fmSprite.tick();
			// When a turning (odd) sequence reaches its boundary, the ring steps on to the next
			// even sequence in its direction. Example: forward 3 goes to 4, reversed 3 goes to 2,
			// and forward from the last sequence wraps to 0.
			if ((fmSprite.getSequence() % 2 != 0) && fmSprite.isAtBoundary()) {
				if (fmSprite.isReversed()) {
					byte seq = (byte) (fmSprite.getSequence() - 1);
					int next = seq;
					if (next < 0) {
						next = fmSprite.getSequenceCount() - 1;
					}
					fmSprite.setSequence(next);
				} else {
					int seq = fmSprite.getSequence() + 1;
					if (seq > fmSprite.getSequenceCount() - 1) {
						seq = 0;
					}
					fmSprite.setSequence(seq);
				}
			}
		}
		if (msSprite != null) {
			msSprite.tick();
			// The auto ring moves from a resting (even) sequence to the next one at its boundary,
			// unless it is on the last, idle sequence.
			if ((msSprite.getSequence() % 2 == 0) && msSprite.isAtBoundary()
					&& msSprite.getSequence() != msSprite.getSequenceCount() - 1) {
				msSprite.setSequence(msSprite.getSequence() + 1);
			}
		}
	}

	private void paintCursors(Graphics g) {
		// Both rings are centred at 190/320 of the screen height. In auto mode only msSprite is
		// drawn; otherwise the action ring is drawn with msSprite on top.
		int x = (GameController.screenWidth) / 2;
		int y = GameController.screenHeight * 190 / 320;
		g.drawImage(headBackImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
		if (autoFight && msSprite != null) {
			msSprite.draw(g, x, y);
		} else if (fmSprite != null) {
			fmSprite.draw(g, x, y);
			if (msSprite != null) {
				msSprite.draw(g, x, y);
			}
		}
	}

	public void handleTargetSelect() {
		int count = activeRoles.size();
		// Left and right cycle through living enemies with wrap-around. Example: 3 enemies and
		// index 0, stepped left, becomes 2.
		if (KeyInput.isPressed(8200)) {
			targetIndex--;
			targetIndex = targetIndex < 0 ? (byte) (count - 1) : targetIndex;
			setTargets(new BattleRole[] { (BattleRole) activeRoles.elementAt(targetIndex) });
		} else if (KeyInput.isPressed(16896)) {
			targetIndex++;
			targetIndex = targetIndex > count - 1 ? 0 : targetIndex;
			setTargets(new BattleRole[] { (BattleRole) activeRoles.elementAt(targetIndex) });
		} else if (KeyInput.isPressed(393280)) {
			// actionMenu entry 0 puts the scene back to idle state 0. The actor's own state
			// machine then carries out the move and the attack.
			setState(actionMenu[actionIndex]);
			setTargets(new BattleRole[] { (BattleRole) activeRoles.elementAt(targetIndex) });
			// Both thresholds share one roll, so doubleHitChance counts on top of tripleHitChance.
			// Example: tripleHitChance 10 and doubleHitChance 25 give a 10% chance of tripleHit and a
			// further 15% chance of doubleHit. performAttack consumes and clears whichever flag
			// was set.
			int randomValue = GfxUtil.randomRange(1, 100);
			if (randomValue <= currentActor.tripleHitChance) {
				currentActor.tripleHit = true;
			} else if (randomValue <= currentActor.doubleHitChance) {
				currentActor.doubleHit = true;
			}
			// The actor starts moving toward the target (state 7, sequence 1) with its sprite
			// hidden, and each confirmed attack adds 2 rage.
			currentActor.setState(7, 1);// 移动
			currentActor.setSpriteVisible(false);
			currentActor.setSubState(1);
			attackEffectSprite.setSequence(0);
			targetIndex = 0;
			currentActor.addRage(2);
		} else if (KeyInput.isPressed(524288)) {
			// Cancel returns to the state that opened target selection and drops the preview
			// targets.
			setState(prevState);
			targetIndex = 0;
			setTargets(null);
		}
	}

	public BattleRole[] getActionTargets(boolean ally) {
		// The result has as many entries as the first row of targetPairs, and row targetIndex
		// fills them. Example: rows {0,1},{0,2},{1,2} with targetIndex 1 give roles 0 and 2.
		// Because of the short-circuit ||, availableSkills is read only when ally is false.
		BattleRole[] battlers = new BattleRole[targetPairs[0].length];
		int i = 0;
		for (i = 0; i < targetPairs[targetIndex].length; i++) {
			if (ally || this.availableSkills[skillIndex].targetType == 1) {
				battlers[i] = (BattleRole) allyRoles.elementAt(targetPairs[targetIndex][i]);
			} else {
				battlers[i] = (BattleRole) activeRoles.elementAt(targetPairs[targetIndex][i]);
			}
		}
		return battlers;
	}

	public void setTargets(BattleRole[] battlers) {
		// Stores the array as given. performAttack, performSkill and the painting read it through
		// the static field.
		targets = battlers;
	}

	public void setCurrentActor(BattleRole battler) {
		currentActor = battler;
	}

	public BattleRole[] getTargets() {
		return targets;
	}

	public static boolean allTargetAnimationsDone() {
		// True only if every target has finished its animation, and also true for an empty array.
		for (int i = 0; i < targets.length; i++) {
			if (!targets[i].isAnimationDone()) {
				return false;
			}
		}
		return true;
	}

	public BattleRole getCurrentActor() {
		return currentActor;
	}

	public static void setFormationByItem(Medicine medicine) {
		// targetType 1 makes single-target rows, 2 makes pairs and anything else makes one
		// all-ally row, each limited to the allies present. Example: with 2 allies, single rows
		// are {0},{1},{0}, so the third choice repeats the first.
		int count = allyRoles.size();
		if (medicine.targetType == 1) {
			if (count >= 3) {
				targetPairs = new byte[][] { { 0 }, { 1 }, { 2 } };
			} else if (count >= 2) {
				targetPairs = new byte[][] { { 0 }, { 1 }, { 0 } };
			} else {
				targetPairs = new byte[][] { { 0 }, { 0 }, { 0 } };
			}
		} else if (medicine.targetType == 2) {
			if (count >= 3) {
				targetPairs = new byte[][] { { 0, 1 }, { 0, 2 }, { 1, 2 } };
			} else if (count >= 2) {
				targetPairs = new byte[][] { { 0, 1 }, { 0, 1 }, { 0, 1 } };
			} else {
				targetPairs = new byte[][] { { 0 }, { 0 }, { 0 } };
			}
		} else {
			if (count >= 3) {
				targetPairs = new byte[][] { { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 } };
			} else if (count >= 2) {
				targetPairs = new byte[][] { { 0, 1 }, { 0, 1 }, { 0, 1 } };
			} else {
				targetPairs = new byte[][] { { 0 }, { 0 }, { 0 } };
			}
		}
	}

	/**
	 * targetCount follows the same 1 = single, 2 = pair, else = all scheme as items. A targetType other
	 * than 0 or 1 leaves the previous table in place.
	 */
	public static void setFormationBySkill(Skill skill, BattleRole attacker) {
		// Ally skills (targetType 1) size the table by allies, and enemy skills (targetType 0) by
		// living enemies.
		if (skill.targetType == 1) {
			int count = allyRoles.size();
			if (skill.targetCount == 1) {
				if (count >= 3) {
					targetPairs = new byte[][] { { 0 }, { 1 }, { 2 } };
				} else if (count >= 2) {
					targetPairs = new byte[][] { { 0 }, { 1 }, { 0 } };
				} else {
					targetPairs = new byte[][] { { 0 }, { 0 }, { 0 } };
				}
			} else if (skill.targetCount == 2) {
				if (count >= 3) {
					targetPairs = new byte[][] { { 0, 1 }, { 0, 2 }, { 1, 2 } };
				} else if (count >= 2) {
					targetPairs = new byte[][] { { 0, 1 }, { 0, 1 }, { 0, 1 } };
				} else {
					targetPairs = new byte[][] { { 0 }, { 0 }, { 0 } };
				}
			} else {
				if (count >= 3) {
					targetPairs = new byte[][] { { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 } };
				} else if (count >= 2) {
					targetPairs = new byte[][] { { 0, 1 }, { 0, 1 }, { 0, 1 } };
				} else {
					targetPairs = new byte[][] { { 0 }, { 0 }, { 0 } };
				}
			}
		} else if (skill.targetType == 0) {
			int count = activeRoles.size();
			if (skill.targetCount == 1) {
				if (count >= 3) {
					targetPairs = new byte[][] { { 0 }, { 1 }, { 2 } };
				} else if (count >= 2) {
					targetPairs = new byte[][] { { 0 }, { 1 }, { 0 } };
				} else {
					targetPairs = new byte[][] { { 0 }, { 0 }, { 0 } };
				}
			} else if (skill.targetCount == 2) {
				if (count >= 3) {
					targetPairs = new byte[][] { { 0, 1 }, { 0, 2 }, { 1, 2 } };
				} else if (count >= 2) {
					targetPairs = new byte[][] { { 0, 1 }, { 0, 1 }, { 0, 1 } };
				} else {
					targetPairs = new byte[][] { { 0 }, { 0 }, { 0 } };
				}
			} else {
				if (count >= 3) {
					targetPairs = new byte[][] { { 0, 1, 2 }, { 0, 1, 2 }, { 0, 1, 2 } };
				} else if (count >= 2) {
					targetPairs = new byte[][] { { 0, 1 }, { 0, 1 }, { 0, 1 } };
				} else {
					targetPairs = new byte[][] { { 0 }, { 0 }, { 0 } };
				}
			}
		}
	}

	public static void assignSkillEffects(Skill skill, BattleRole attacker) {
		// Uses the static targets, so setTargets must run first. Each target gets its own
		// SkillEffect, with delays staggered 0, 7, 14 in target order.
		for (int i = 0; i < targets.length; i++) {
			SkillEffect e = new SkillEffect();
			e.init(skill, attacker, targets[i]);
			e.delay = (byte) (i * 7);
			targets[i].setAnimation(e);
		}
	}

	public void paintItemSlot(Graphics g, int iconId, int x, int y, boolean active, boolean showCount,
			int amount) {
		int w = iconImage.getWidth();
		int h = iconImage.getHeight();
		g.drawImage(iconImage, x, y, Graphics.LEFT | Graphics.TOP);
		// The cursor frame is drawn inside the slot border, inset by one pixel.
		if (active) {
			PlayerMenu.paintFramePanel(g, x + 1, y + 1, w - 3, h - 3, null);
		}
		// A negative iconId draws only the empty slot. The icon and count need amount > 0.
		if (iconId < 0) {
			return;
		}
		if (iconSprite != null && amount > 0) {
			iconSprite.setSequence(iconId);
			iconSprite.draw(g, x + w / 2 - 1, y + h);
		}
		if (showCount && amount > 0) {
			GfxUtil.drawNumber(g, digitSmallImage, "" + amount, x + w - 1, y + h - 8, 6, 7, 0, Graphics.RIGHT
					| Graphics.TOP);
		}
	}

	public void paintBar(Graphics g, int x, int y, int w) {
		// Stretches progressBarImage to width w: an 11-pixel left cap, middle pieces imgWidth-22
		// wide, one last middle piece right-aligned to fill the gap, then the right cap.
		int imgWidth = progressBarImage.getWidth();
		int imgHeight = progressBarImage.getHeight();
		int step = imgWidth - 22;
		// Example: image width 40 and w 100 give step 18 and times 5. Four pieces cover x+11 to
		// x+83, the last piece ends at x+89 and the cap fills x+89 to x+100.
		int times = (w - 22) / step + 1;
		GfxUtil.drawImageRegion(g, progressBarImage, x, y, 0, 0, 11, imgHeight, 0,
				Graphics.LEFT | Graphics.TOP);
		for (int i = 0; i < times - 1; i++) {// 最后一块要考虑宽度进行切割
			GfxUtil.drawImageRegion(g, progressBarImage, x + 11 + step * i, y, 11, 0, step, imgHeight,
					0, Graphics.LEFT | Graphics.TOP);
		}
		GfxUtil.drawImageRegion(g, progressBarImage, x + w - 11, y, 11, 0, step, imgHeight,
				0, Graphics.RIGHT | Graphics.TOP);
		GfxUtil.drawImageRegion(g, progressBarImage, x + w, y, imgWidth - 11, 0,
				11, imgHeight, 0, Graphics.RIGHT | Graphics.TOP);
	}

	public void paintHeaderBackground(Graphics g, int statusX, int statusY, int statusWidth,
			int statusHeight) {
		g.setColor(0x282828);
		g.fillRect(statusX, statusY, statusWidth, statusHeight);
		int tileWidth = headerBackImage.getWidth();
		// Ceiling of statusWidth / tileWidth, so the tiles cover the whole width. Example: 240
		// over 50 gives 5.
		int at = statusWidth % tileWidth == 0 ? statusWidth / tileWidth : statusWidth / tileWidth + 1;
		for (int i = 0; i < at; i++) {
			// Tiles are anchored by their bottom edge one pixel below statusY, so they form a
			// strip above the dark fill.
			GfxUtil.drawImage(g, headerBackImage, statusX + tileWidth * i, statusY + 1, 0,
					Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	public void setBackgroundName(String backgroundName) {
		this.backgroundName = backgroundName;
	}

	public static void setTargetsState(int state, int sequence) {
		// Puts every current target into the same state and sequence, logging each name first.
		for (int i = 0; i < targets.length; i++) {
			Debug.logString("987990: " + "-----  " + targets[i].name);
			targets[i].setState(state, sequence);
		}
	}

	public static void applySelectedItem() {
		// Does nothing without both targets and an item. Otherwise PlayerMenu.useItem applies
		// selectedItem to every target.
		if (targets == null || selectedItem == null) {
			return;
		}
		PlayerMenu.useItem(targets, selectedItem, true);
	}

	public void handleShop() {
		if (shopStep == 0) {
			// Read from the shop stock grid (Item.getBag(3)) on every frame, so selectedItem
			// always follows the cursor.
			selectedItem = (Medicine) Item.getBag(3)[cursorIndex];
			int unit = 1;
			if (KeyInput.isPressed(393280)) {
				if (selectedItem != null) {
					shopStep++;
				}
			} else if (KeyInput.isPressed(8200)) {
				// Up and down move three slots, one grid row, and left and right move one slot.
				moveCursorBack(unit * 3);
			} else if (KeyInput.isPressed(16896)) {
				moveCursorForward(unit * 3);
			} else if (KeyInput.isPressed(32800)) {
				moveCursorBack(unit);
			} else if (KeyInput.isPressed(65664)) {
				moveCursorForward(unit);
			} else if (KeyInput.isPressed(524288)) {
				// Leaving the shop puts the cursor and scroll back to the top, so the next visit
				// starts at slot 0.
				setState(100);
				cursorIndex = 0;
				selectedItem = null;
				scrollTop = 0;
				scrollRow = 0;
			}
		} else if (shopStep == 1) {
			if (KeyInput.isPressed(393280)) {
				if (selectedItem != null) {
					// Example: price 12 with buyCount 5 costs 60. paintShop shows the same
					// product as the total.
					int cost = selectedItem.price * buyCount;
					// Money is checked against the full cost before anything is added to the bag.
					if (Item.money >= cost) {
						// 增加多次药品
						boolean acquired = false;
						// Copies are added one at a time and the loop stops at the first that does
						// not fit. Copies added before a failure remain in the bag and are paid
						// for.
						int i;
						for (i = 0; i < buyCount; i++) {
							acquired = Item.addItem(Item.copyItem(0, selectedItem), 0);
							if (!acquired) {
								break;
							}
						}
						if (acquired) {
							Item.addMoney(-cost);
							GameCanvas.showInfo(DialogType.infoType, true, "购买成功", 20);
						} else {
							Item.addMoney(-selectedItem.price * i);
							GameCanvas.showInfo(DialogType.infoType, false, bagFullText, 40);
						}
						shopStep--;
						buyCount = 1;
					} else {
						GameCanvas.showInfo(DialogType.infoType, true, "金钱不足", 20);
					}
				}
			} else if (KeyInput.isPressed(32800)) {
				// Quantity is kept within 1..99, so left at 1 stays 1 and right at 99 stays 99.
				buyCount = --buyCount > 1 ? buyCount : 1;
			} else if (KeyInput.isPressed(65664)) {
				buyCount = ++buyCount < 100 ? buyCount : 99;
			} else if (KeyInput.isPressed(524288)) {
				shopStep--;
				buyCount = 1;
			}
		}
		if (selectedItem != null) {
			// The banner follows the slot under the cursor and clears on empty slots.
			setBannerText(selectedItem.getDescription());
		} else {
			setBannerText(null);
		}
	}

	public void paintConfirm(Graphics g, int x, int y, String buyText) {
		// The fixed 114 by 81 box shows the quantity between two arrows, a text line such as the
		// total price, and the confirm and cancel labels.
		int width = 114;
		int height = 81;
		PlayerMenu.paintDialogBox(g, panelImage, x, y, width, height);
		PlayerMenu.paintFramePanel(g, x + 45, y + 9, 54, 17, new int[] { 0x141414, 0x353535 });
		GfxUtil.drawNumber(g, digitSmallImage, "" + buyCount, x + 72, y + 14,
				6, 7, 0, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFC33A);
		PlayerMenu.paintArrow(g, x + 60, y + 15, 0xFFC33A, 2);
		PlayerMenu.paintArrow(g, x + 81, y + 15, 0xFFC33A, 3);
		int[] gradients = new int[] { 0x141414, 0x3c3c3c, 0x2d2d2d, 0x000000 };
		PlayerMenu.paintGradientBar(g, x + 2, y + 32, width - 4, GameCanvas.charWidth + gradients.length + 4, gradients);
		g.setColor(0xFFC744);
		g.drawString(buyText, x + width / 2, y + 34, Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xFFC744);
		g.drawString("确定", x + 9, y + height - 6, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("取消", x + width - 9, y + height - 6, Graphics.RIGHT | Graphics.BOTTOM);
	}

	// 商店物品格子
	public void paintShop(Graphics g) {
		int width = 100;
		int height = 116;
		int x = (GameController.screenWidth - width) / 2;
		PlayerMenu.paintDialogBox(g, panelImage, x + 1, panelTop + 8, width - 2, height);
		gridPositions = (short[][]) null;
		if (gridPositions == null) {
			gridPositions = new short[30][2];
			for (int i = 0; i < gridPositions.length; i++) {
				// Slot i sits in column i%3 and row i/3. Example: slot 4 is at (34, 51) from the
				// window origin.
				gridPositions[i][0] = (short) (8 + i % 3 * 26);
				gridPositions[i][1] = (short) (25 + i / 3 * 26);
			}
		}
		// The clip is 76 pixels high, so about three 26-pixel rows show. Rows move up by 26 pixels
		// for each step of scrollTop.
		GfxUtil.setClipAndSave(g, x + 8, panelTop + 25, width, 76);
		for (int i = 0; i < gridPositions.length; i++) {
			boolean active = false;
			if (i == cursorIndex) {
				active = true;
			}
			byte iconId = -1;
			short count = 0;
			Item[] bag = Item.getBag(3);
			if (bag[i] != null) {
				iconId = bag[i].iconId;
				count = bag[i].getCount();
			}
			paintItemSlot(g, iconId, x + gridPositions[i][0], panelTop + gridPositions[i][1] - scrollTop * 26,
					active, false, count);
		}
		GfxUtil.restoreClip(g);
		PlayerMenu.paintScrollBar(g, x + width - 11, panelTop + 28, scrollRow, totalRows, 69);
		paintBar(g, x, panelTop, width);
		fontSprite.setSequence(10);
		fontSprite.draw(g, x + 8, panelTop + 117);
		// Shows the player's money beside the grid, so a purchase can be judged against it.
		GfxUtil.drawNumber(g, digitSmallImage, "" + Item.money, x + 42, panelTop + 108, 6, 7, 0,
				Graphics.LEFT | Graphics.TOP);
		fontSprite.setSequence(13);
		fontSprite.draw(g, x + width / 2 - 12, panelTop + 16);
		if (shopStep == 1) {
			// Shows the same price times buyCount that handleShop charges.
			int total = selectedItem != null ? selectedItem.price * buyCount : 0;
			Debug.logString("总价：" + total);
			paintConfirm(g, x - 7, panelTop + 21, "总价:" + total);
		}
	}

	public void handleItemSelect() {
		// Read from the medicine bag (Item.getBag(0)) each frame, with the same grid movement as
		// the shop.
		selectedItem = (Medicine) Item.getBag(0)[cursorIndex];
		int unit = 1;
		if (KeyInput.isPressed(393280)) {
			if (selectedItem != null) {
				// Confirm builds the target rows for the item's targetType and preselects row
				// targetIndex among allies before entering state 13.
				setFormationByItem(selectedItem);
				setTargets(getActionTargets(true));
				setState(13);
			}
		} else if (KeyInput.isPressed(8200)) {
			moveCursorBack(unit * 3);
		} else if (KeyInput.isPressed(16896)) {
			moveCursorForward(unit * 3);
		} else if (KeyInput.isPressed(32800)) {
			moveCursorBack(unit);
		} else if (KeyInput.isPressed(65664)) {
			moveCursorForward(unit);
		} else if (KeyInput.isPressed(524288)) {
			setState(100);
			cursorIndex = 0;
			selectedItem = null;
			scrollTop = 0;
			scrollRow = 0;
		}
		if (selectedItem != null) {
			setBannerText(selectedItem.getDescription());
		} else {
			setBannerText(null);
		}
	}

	public void handleItemUse() {
		int count = allyRoles.size();
		// Cycles targetIndex through as many rows as there are allies, wrapping at both ends, and
		// rebuilds the ally targets each time.
		if (KeyInput.isPressed(8200)) {
			targetIndex--;
			targetIndex = targetIndex < 0 ? (byte) (count - 1) : targetIndex;
			setTargets(getActionTargets(true));
		} else if (KeyInput.isPressed(16896)) {
			targetIndex++;
			targetIndex = targetIndex > count - 1 ? 0 : targetIndex;
			setTargets(getActionTargets(true));
		} else if (KeyInput.isPressed(393280)) {
			// The item is refused when PlayerMenu.canUseItem says it has no use for these targets.
			// The state and selection stay as they are.
			if (!PlayerMenu.canUseItem(targets, selectedItem)) {
				GameCanvas.showInfo(DialogType.infoType, true, "无需使用此药品", 20);
				return;
			}
			setState(0);
			setTargets(getActionTargets(true));
			// The scene goes idle while the actor plays its item-use state (9, sequence 4) toward
			// the chosen targets.
			currentActor.setState(9, 4);
			targetIndex = 0;
			setBannerText(null);
		} else if (KeyInput.isPressed(524288)) {
			// Cancel goes back to the bag with no targets.
			setState(1);
			targetIndex = 0;
			setTargets(null);
		}
	}

	// 背包药品格子
	public void paintItemBag(Graphics g) {
		int width = 100;
		int height = 110;
		int x = (GameController.screenWidth - width) / 2;
		PlayerMenu.paintDialogBox(g, panelImage, x + 1, panelTop + 8, width - 2, height);
		gridPositions = (short[][]) null;
		if (gridPositions == null) {
			gridPositions = new short[30][2];
			for (int i = 0; i < gridPositions.length; i++) {
				gridPositions[i][0] = (short) (8 + i % 3 * 26);
				gridPositions[i][1] = (short) (25 + i / 3 * 26);
			}
		}
		GfxUtil.setClipAndSave(g, x + 8, panelTop + 25, width, 76);
		for (int i = 0; i < gridPositions.length; i++) {
			boolean active = false;
			if (i == cursorIndex) {
				active = true;
			}
			byte iconId = -1;
			short count = 0;
			Item[] bag = Item.getBag(0);
			if (bag[i] != null) {
				iconId = bag[i].iconId;
				count = bag[i].getCount();
			}
			// The same layout as paintShop, but slot counts are shown because showCount is true.
			paintItemSlot(g, iconId, x + gridPositions[i][0], panelTop + gridPositions[i][1] - scrollTop * 26,
					active, true, count);
		}
		GfxUtil.restoreClip(g);
		PlayerMenu.paintScrollBar(g, x + width - 11, panelTop + 28, scrollRow, totalRows, 69);
		paintBar(g, x, panelTop, width);
		fontSprite.setSequence(13);
		fontSprite.draw(g, x + width / 2 - 12, panelTop + 16);
	}

	public void loadIcon() {
		// Loads only once. unloadIcon, called from reset, drops both the image and the sprite.
		if (iconImage == null) {
			iconImage = GfxUtil.loadImage("/ui/icon_k.png");
			iconSprite = GfxUtil.createSprite("/ui/icon.sprite", "/ui/icon.png");
		}
	}

	public void unloadIcon() {
		iconImage = null;
		iconSprite = null;
	}

	private void moveCursorForward(int unit) {
		cursorIndex += unit;
		// Stepping past slot 29 wraps to 0. The row is the slot divided by 3.
		cursorIndex = cursorIndex > gridPositions.length - 1 ? (short) 0 : cursorIndex;
		scrollRow = (byte) (cursorIndex / 3);
		// Returning to row 0 scrolls to the top, otherwise the window moves one row down when the
		// cursor leaves it. Example: slot 7 (row 2) plus 3 is slot 10, row 3, which is at least 0
		// + 3, so scrollTop becomes 1.
		scrollTop = scrollRow == 0 ? (byte) 0 : scrollTop;
		if (scrollRow >= scrollTop + visibleRows) {
			scrollTop++;
			scrollTop = scrollTop > totalRows - 1 ? (byte) 0 : scrollTop;
		}
	}

	private void moveCursorBack(int unit) {
		cursorIndex -= unit;
		// Stepping below 0 wraps to slot 29, row 9, and scrollTop jumps to totalRows - visibleRows
		// = 7 so the last rows are visible.
		cursorIndex = cursorIndex < 0 ? (short) (gridPositions.length - 1) : cursorIndex;
		scrollRow = (byte) (cursorIndex / 3);
		scrollTop = scrollRow == totalRows - 1 ? (byte) (totalRows - visibleRows) : scrollTop;
		if (scrollRow < scrollTop) {
			scrollTop--;
			scrollTop = scrollTop < 0 ? (byte) (scrollTop - 1) : scrollTop;
		}
	}

	// 普通攻击结算
	public void performAttack() {
		if (currentActor != null && targets != null) {
			int multiple = 1;
			// A critical roll doubles attack before defence is taken off, and shakes the screen
			// vertically.
			if (GfxUtil.randomRange(0, 100) <= currentActor.getTotalCrit()) {
				multiple = 2;
				setShake(0, 2, 3);
				Debug.logString("--------暴击-------------");
			}
			// Damage is attack times the crit multiple minus the target's defence, at least 1. A
			// result of exactly 1 is replaced by a random 8..15. Example: attack 50 against
			// defence 60 floors to 1 and becomes 8..15.
			int damage = Math.max(currentActor.getTotalAttack() * multiple - targets[0].getTotalDefense(), 1);
			if (damage == 1) {
				damage = GfxUtil.randomRange(8, 15);
			}
			if (currentActor.tripleHit) {
				// Example: damage 40 with tripleHitPercent 50 gives 40*50/100*3 = 60. The tripleHit
				// branch wins when both flags are set.
				damage = damage * currentActor.tripleHitPercent / 100 * 3;
				currentActor.tripleHit = false;
			} else if (currentActor.doubleHit) {
				damage = damage * currentActor.doubleHitPercent / 100 * 2;
				currentActor.doubleHit = false;
			}
			// 目标按比例反弹伤害
			if (GfxUtil.randomRange(1, 100) <= targets[0].reflectChance) {
				// With the target's reflect chance, reflectPercent of the damage is taken from the
				// attacker as well. Example: damage 60 with reflectPercent 20 costs the attacker
				// 12 HP.
				int reflected = damage * targets[0].reflectPercent / 100;
				currentActor.addHp(-reflected);
				currentActor.setBubble(-reflected, 1);
			}
			if (currentActor.counterFlag) {
				currentActor.counterFlag = false;
				// When counterFlag is set, only counterPercent of the damage lands. The flag is
				// cleared, so the scaling applies to this one hit.
				int scaled = damage * currentActor.counterPercent / 100;
				targets[0].addHp(-scaled);
				targets[0].setBubble(-scaled, multiple);
			} else {
				targets[0].addHp(-damage);
				targets[0].setBubble(-damage, multiple);
			}
			Debug.logString("hitRole name: " + targets[0].name + "  Id: " + targets[0].getId());
			// Either way the scene goes back to idle state 0 after the hit.
			if (currentActor.kind == 0) {
				Debug.logString("enemy  hp : " + targets[0].hp);
				setState(0);
			} else {
				setState(0);
			}
		}
	}

	// 技能效果结算，effectBits（效果位）的每一位对应一种效果
	public void performSkill() {
		Debug.logString("BattleSystemWin skillHurtLogic===========================");
		if (currentActor != null && targets != null) {
			Debug.logString("1111111111111");
			int value = 0;
			Skill skill = currentActor.getCurrentSkill();
			Debug.logString("attack :" + currentActor.name);
			if (skill != null) {
				// One roll is shared by every chance-gated effect below. It is compared with the
				// same skill.chance each time, so those effects either all apply or none do.
				int roll = GfxUtil.randomRange(1, 100);
				// 伤害
				if ((skill.effectBits & 1) != 0) {
					// Damage is attack times power percent minus defence, per target, with the
					// same 1-to-random 8..15 rule as a normal attack. Example: attack 80, power
					// 150, defence 40 gives 80. Id 300 instead deals the target's full maxHp.
					for (int i = 0; i < targets.length; i++) {
						value = Math.max(1, currentActor.getTotalAttack() * skill.power / 100 - targets[i].getTotalDefense());
						if (value == 1) {
							value = GfxUtil.randomRange(8, 15);
						}
						if (skill.getId() == 300) {
							value = targets[i].maxHp;
						}
						targets[i].addHp(-value);
						targets[i].setBubble(-value, 1);
						Debug.logString("hurtNum : " + value);
					}
				}
				effects: {
					// 复活并按比例恢复生命和灵气
					if ((skill.effectBits & 0x4000) != 0) {
						// A failed roll leaves the labelled block, skipping every later effect
						// including the drain at the end.
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							// Revive first: a target at 0 HP gets 1 HP and action state 0, so the
							// heal loops below, which need HP above 0, include it.
							if (targets[i].hp <= 0) {
								targets[i].addHp(1);
								targets[i].setActionState(0);
							}
						}
						// Heals power percent of max HP and then of max MP. Example: maxHp 500
						// with power 30 restores 150.
						for (int i = 0; i < targets.length; i++) {
							value = targets[i].maxHp * skill.power / 100;
							if (targets[i].hp > 0) {
								targets[i].addHp(value);
								targets[i].setBubble(value, 0);
							}
						}
						for (int i = 0; i < targets.length; i++) {
							value = targets[i].maxMp * skill.power / 100;
							if (targets[i].hp > 0) {
								targets[i].addMp(value);
								targets[i].setBubble(value, 0);
							}
						}
					}
					// The plain HP and MP heals are skipped when the revive bit is set, because
					// the revive already restores both.
					if ((skill.effectBits & 2) != 0 && (skill.effectBits & 0x4000) == 0) {
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							value = targets[i].maxHp * skill.power / 100;
							if (targets[i].hp > 0) {
								targets[i].addHp(value);
								targets[i].setBubble(value, 0);
							}
						}
					}
					if ((skill.effectBits & 4) != 0 && (skill.effectBits & 0x4000) == 0) {
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							value = targets[i].maxMp * skill.power / 100;
							if (targets[i].hp > 0) {
								targets[i].addMp(value);
								targets[i].setBubble(value, 0);
							}
						}
					}
					if ((skill.effectBits & 8) != 0) {
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							// Poison goes on every target, including those at 0 HP, unlike the
							// status effects below.
							targets[i].statusTimers[7] = skill.statusTurns;
							// This reads the raw attack and defense fields, not
							// getTotalAttack/getTotalDefense. Status slot 7 carries this per-turn damage.
							targets[i].poisonDamage = (currentActor.attack - targets[i].defense) * skill.power / 100;
						}
					}
					// The status bits 0x10..0x2000 each set one status slot to statusTurns on
					// living targets, and some also store a power-percent value. 0x10 uses slot 2,
					// with critRate in gaugeBuff.
					if ((skill.effectBits & 0x10) != 0) {
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							if (targets[i].hp > 0) {
								targets[i].statusTimers[2] = skill.statusTurns;
								targets[i].gaugeBuff = targets[i].critRate * skill.power / 100;
							}
						}
					}
					// Slot 5, with critRate times power percent stored in gaugeDebuff.
					if ((skill.effectBits & 0x20) != 0) {
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							if (targets[i].hp > 0) {
								targets[i].statusTimers[5] = skill.statusTurns;
								targets[i].gaugeDebuff = targets[i].critRate * skill.power / 100;
							}
						}
					}
					// Slot 8 is the status that makes handleCommand send the target's next attack,
					// item or skill choice at a random other ally.
					if ((skill.effectBits & 0x40) != 0) {
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							if (targets[i].hp > 0) {
								targets[i].statusTimers[8] = skill.statusTurns;
							}
						}
					}
					// Slot 9, turns only.
					if ((skill.effectBits & 0x80) != 0) {
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							if (targets[i].hp > 0) {
								targets[i].statusTimers[9] = skill.statusTurns;
							}
						}
					}
					// Slot 10, turns only.
					if ((skill.effectBits & 0x100) != 0) {
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							if (targets[i].hp > 0) {
								targets[i].statusTimers[10] = skill.statusTurns;
							}
						}
					}
					// Slot 0, with power percent of attack in attackBuff. Example: attack 120 and
					// power 25 give 30.
					if ((skill.effectBits & 0x200) != 0) {
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							if (targets[i].hp > 0) {
								targets[i].statusTimers[0] = skill.statusTurns;
								targets[i].attackBuff = targets[i].attack * skill.power / 100;
							}
						}
					}
					// Slot 1, with power percent of defense in defBuff.
					if ((skill.effectBits & 0x400) != 0) {
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							if (targets[i].hp > 0) {
								targets[i].statusTimers[1] = skill.statusTurns;
								targets[i].defBuff = targets[i].defense * skill.power / 100;
							}
						}
					}
					// Slot 3, with power percent of attack in attackDebuff.
					if ((skill.effectBits & 0x800) != 0) {
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							if (targets[i].hp > 0) {
								targets[i].statusTimers[3] = skill.statusTurns;
								targets[i].attackDebuff = targets[i].attack * skill.power / 100;
							}
						}
					}
					// Slot 4, with power percent of defense in defDebuff.
					if ((skill.effectBits & 0x1000) != 0) {
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							if (targets[i].hp > 0) {
								targets[i].statusTimers[4] = skill.statusTurns;
								targets[i].defDebuff = targets[i].defense * skill.power / 100;
							}
						}
					}
					// Slot 6, with power percent of dodgeRate stored in critBuff.
					if ((skill.effectBits & 0x2000) != 0) {
						if (roll > skill.chance) {
							break effects;
						}
						for (int i = 0; i < targets.length; i++) {
							if (targets[i].hp > 0) {
								targets[i].statusTimers[6] = skill.statusTurns;
								targets[i].critBuff = targets[i].dodgeRate * skill.power / 100;
							}
						}
					}
					// 按最后一次数值的比例回复攻击者生命
					if ((skill.effectBits & 0x8000) != 0 && roll <= skill.chance) {
						// value holds whatever the last loop that ran left in it, which is the
						// last target's figure. Example: value 80 and power 25 give 20 HP
						// back. If no earlier branch set value it stays 0, and the floor makes the
						// drain 1.
						int drain = Math.max(1, value * skill.power / 100);
						currentActor.addHp(drain);
						currentActor.setBubble(drain, 0);
					}
				}
				// After any skill the scene goes back to idle state 0. When skill is null nothing
				// happens and the state stays 6.
				if (currentActor.kind == 0) {
					Debug.logString("enemy  hp : " + targets[0].hp);
					setState(0);
				} else {
					setState(0);
				}
			}
		}
	}

	public void paintBattlerRow(Graphics g) {
		short y = panelY;
		paintHeaderBackground(g, 0, y, panelWidth, panelHeight);
		int panelW = 68;
		// Each party card is 68 pixels wide and centred in one third of the screen. Example: width
		// 240 gives columns of 80, and cards at x 6, 86 and 166.
		int panelColumnW = GameController.screenWidth / 3;
		for (int i = 0; i < PlayerMenu.party.length; i++) {
			int cardX = (panelColumnW - panelW) / 2 + panelColumnW * i;
			paintRoleCard(g, cardX, y + 12, i);
		}
	}

	public void paintRoleCard(Graphics g, int x, int y, int index) {
		BattleRole[] battlers = PlayerMenu.party;
		g.drawImage(nameImages[index], x - 1, y - 6, Graphics.LEFT | Graphics.TOP);
		String[] text = new String[] { battlers[index].hp + "/" + battlers[index].maxHp,
				battlers[index].mp + "/" + battlers[index].maxMp,
				battlers[index].rage + "/" + battlers[index].maxRage, };
		int maxWidth = 45;
		// Bars are 45 pixels at full value. Example: HP 120 of 200 fills 45*120/200 = 27 pixels.
		int[] widths = new int[] { maxWidth * battlers[index].hp / battlers[index].maxHp,
				maxWidth * battlers[index].mp / battlers[index].maxMp,
				maxWidth * battlers[index].rage / battlers[index].maxRage, };
		int[][] colors = new int[][] { { 0xF8AE05, 0xD46E07, 0x232323 },
				{ 0x05A8F8, 0x007FBE, 0x232323 },
				{ 0xF92254, 0xBE002C, 0x232323 } };
		for (int i = 0; i < text.length; i++) {
			PlayerMenu.paintLinedBar(g, x + 18, y + 1 + i * 13, maxWidth, colors[i], widths[i]);
			GfxUtil.drawNumber(g, digitSmallImage, text[i], x + 18, y - 7 + i * 13, 6, 7, -1,
					Graphics.LEFT | Graphics.TOP);
		}

		// 境界
		GfxUtil.drawNumber(g, digitLargeImage, "" + battlers[index].level, x + 17, y + 34, 12,
				14, -3, Graphics.RIGHT | Graphics.TOP);
		// The level is drawn right-aligned just left of the small head at the card's lower left.
		g.drawImage(smallHeadImages[index], x + 18, y + 33, Graphics.LEFT | Graphics.TOP);

	}

	public void paintBattlerInfo(Graphics g, int x, int y, int index) {
		// The big head is anchored by its bottom edge 96 pixels below y, so it rises above the
		// panel.
		g.drawImage(bigHeadImages[index], x, y + 96, Graphics.LEFT | Graphics.BOTTOM);
		g.drawImage(nameImages[index], x - 2, y - 2, Graphics.LEFT | Graphics.TOP);
		GfxUtil.drawNumber(g, digitLargeImage, "" + PlayerMenu.party[index].level, x + 4, y + 75, 12,
				14, -3, Graphics.LEFT | Graphics.TOP);
	}

	public void paintActorStatus(Graphics g) {
		short y = panelY;
		int x = 0;
		paintHeaderBackground(g, x, y, panelWidth, panelHeight);
		BattleRole battler = PlayerMenu.party[actorIndex];
		byte[] labelIndices = new byte[] { 4, 5, 14 };
		String[] text = new String[] { battler.hp + "/" + battler.maxHp,
				battler.mp + "/" + battler.maxMp,
				battler.rage + "/" + battler.maxRage, };
		paintBattlerInfo(g, 4, y - 26, actorIndex);
		// Each bar image is cropped to the current fraction of its maximum. Example: MP 30 of 120
		// on a 72-pixel bar shows 18 pixels.
		int[] widths = new int[] { barImages[0].getWidth() * battler.hp / battler.maxHp,
				barImages[1].getWidth() * battler.mp / battler.maxMp,
				barImages[2].getWidth() * battler.rage / battler.maxRage, };
		for (int i = 0; i < text.length; i++) {
			g.drawImage(barBackImage, x + 94, y + 9 + i * 21, Graphics.LEFT | Graphics.TOP);
			GfxUtil.drawImageRegion(g, barImages[i], x + 95, y + 10 + i * 21, 0, 0,
					widths[i], barImages[i].getHeight(), 0, Graphics.LEFT | Graphics.TOP);
			GfxUtil.drawNumber(g, digitSmallImage, text[i], x + 173, y + 4 + i * 21, 6, 7, -1,
					Graphics.RIGHT | Graphics.TOP);
			fontSprite.setSequence(labelIndices[i]);
			fontSprite.draw(g, x + 87, y + 13 + i * 21);
		}
		int stateW = 54;
		// A 54-pixel box at the panel's right end holds status icons in three rows of two.
		int boxX = panelWidth - stateW;
		int startX = 8;
		int startY = 3;
		int spaceX = 23;
		int spaceY = 21;
		int count = 3;
		g.setColor(0x363636);
		g.fillRect(boxX, y, stateW, panelHeight);
		g.setColor(0x1d1d1d);
		g.drawLine(boxX, y, boxX, y + panelHeight);
		g.setColor(0x4b4949);
		g.drawLine(boxX + 1, y, boxX + 1, y + panelHeight);
		g.setColor(0x2b2b2b);
		g.drawLine(boxX + 2, y, boxX + stateW, y);
		g.drawLine(boxX + 2, y + panelHeight - 1, boxX + stateW, y
				+ panelHeight - 1);
		// 状态0-10
		byte[] states = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		// Collects the indices of active status timers in ascending order. Only the first six fit
		// the six slots, and unused entries stay -1 so their slots remain empty.
		int stop = 0;
		for (int i = 0; i < battler.statusTimers.length; i++) {
			if (battler.statusTimers[i] > 0) {
				states[stop] = (byte) i;
				stop++;
			}
		}
		for (int i = 0; i < count; i++) {
			g.drawImage(slotImage, boxX + startX, y + startY + spaceY * i,
					Graphics.LEFT | Graphics.TOP);
			// Example: active statuses 0 and 7 fill the left and right slots of the first row with
			// buff sequences 0 and 7.
			if (states[i * 2] != -1) {
				bufSprite.setSequence(states[i * 2]);
				bufSprite.draw(g, boxX + startX + 2, y + startY + 2 + spaceY * i);
			}
			g.drawImage(slotImage, boxX + startX + spaceX, y + startY + spaceY * i,
					Graphics.LEFT | Graphics.TOP);
			if (states[i * 2 + 1] != -1) {
				bufSprite.setSequence(states[i * 2 + 1]);
				bufSprite.draw(g, boxX + startX + 2 + spaceX, y + startY + 2 + spaceY
						* i);
			}
		}

	}

	public void handleSkillList() {
		BattleRole battler = PlayerMenu.party[actorIndex];
		Skill[] skills = battler.getSkills(1);
		// Cancel is checked before the empty-list test, so the player can leave the list even when
		// there are no skills.
		if (KeyInput.isPressed(524288)) {
			setBannerText(null);
			setState(100);
		}
		if (skills == null || skills.length <= 0) {
			return;
		}
		// Confirm builds the target rows for the skill and preselects row targetIndex. The skill
		// becomes the actor's current skill, and state 12 takes over target choice and payment.
		if (KeyInput.isPressed(393280)) {
			int available = getCurrentActor().mp;
			// useCost is the skill's cost. A skill with id 97 or higher pays rage, otherwise MP. Only
			// affordability is checked here; the cost is paid on confirm in handleSkillTarget.
			short cost = availableSkills[skillIndex].useCost;
			String tip = "灵气不足";
			if (availableSkills[skillIndex].getId() >= 97) {
				tip = "怒气不足";
				available = getCurrentActor().rage;
			}
			if (available >= cost) {
				setFormationBySkill(availableSkills[skillIndex], battler);
				setTargets(getActionTargets(false));
				getCurrentActor().setCurrentSkill(availableSkills[skillIndex]);
				setState(12);
				setBannerText(null);
			} else {
				GameCanvas.showInfo(DialogType.infoType, true, tip, 20);
			}
		} else if (KeyInput.isPressed(16896)) {
			// Down stops at the last skill. The window scrolls one row when the cursor passes the
			// four visible rows, and up scrolls back the same way.
			if (skillIndex < skills.length - 1) {
				skillIndex++;
				if (skillIndex >= skillScrollTop + skillVisibleCount) {
					skillScrollTop++;
				}
			}
		} else if (KeyInput.isPressed(8200) && skillIndex > 0) {
			skillIndex--;
			if (skillIndex < skillScrollTop) {
				skillScrollTop--;
			}
		}
	}

	public void paintSkillList(Graphics g) {
		Skill[] skills = PlayerMenu.party[actorIndex].getSkills(1);
		int width = 4 + GameCanvas.charWidth * 4 + 34 + 11;
		int x = GameController.screenWidth / 2 - width / 2;
		short top = panelTop;
		int marginTop = 7;
		int marginBottom = 20;
		int unit = GameCanvas.fontHeight + 4;
		int height = marginTop + unit * skillVisibleCount + marginBottom;
		PlayerMenu.paintDialogBox(g, panelImage, x, top + 8, width, height);
		if (skills != null && skills.length > 0) {
			// Draws skillVisibleCount rows starting at skillScrollTop. Rows past the end of
			// availableSkills keep only the highlight frame, if any.
			for (int row = skillScrollTop; row < skillVisibleCount + skillScrollTop; row++) {
				int color = 0x78663C;
				int borderColor = 0x0C0D06;
				if (skillIndex == row) {
					PlayerMenu.paintFramePanel(g, x + 4, top + 22 + (row - skillScrollTop) * unit,
							GameCanvas.charWidth * 4 + 34, unit, new int[] { 0x141414, 0x353535 });
					color = 0xFFBC21;
				}
				if (row < availableSkills.length) {
					GfxUtil.drawShadowText(g, availableSkills[row].name, x + (width - 7) / 2,
							top + 22 + (row - skillScrollTop) * unit + 2, Graphics.HCENTER | Graphics.TOP, color,
							borderColor);
				}
			}
			PlayerMenu.paintScrollBar(g, x + width - 8, top + 25, skillIndex, availableSkills.length, height - 33);
			paintBar(g, x, top, width);
			fontSprite.setSequence(12);
			fontSprite.draw(g, x + width / 2 - 12, top + 16);
			if (availableSkills != null && availableSkills.length > 0) {
				// Sets the banner to the highlighted skill's description on each frame while the
				// list is shown.
				setBannerText(availableSkills[skillIndex].getDescription());
			}
		}
	}

	public void handleSkillTarget() {
		int count = 0;
		// The index range depends on who the skill targets: living enemies for 0, allies for 1.
		if (availableSkills[skillIndex].targetType == 0) {
			count = activeRoles.size();
		} else if (availableSkills[skillIndex].targetType == 1) {
			count = allyRoles.size();
		}
		if (KeyInput.isPressed(8200)) {
			targetIndex--;
			targetIndex = targetIndex < 0 ? (byte) (count - 1) : targetIndex;
			setTargets(getActionTargets(false));
		} else if (KeyInput.isPressed(16896)) {
			targetIndex++;
			targetIndex = targetIndex > count - 1 ? 0 : targetIndex;
			setTargets(getActionTargets(false));
		} else if (KeyInput.isPressed(393280)) {
			// The cost is paid only here on confirm: rage for skill ids 97 and up, MP below that,
			// matching the check in handleSkillList.
			if (availableSkills[skillIndex].getId() >= 97) {
				getCurrentActor().addRage(-availableSkills[skillIndex].useCost);
			} else {
				getCurrentActor().addMp(-availableSkills[skillIndex].useCost);
			}
			// The scene goes idle while the actor plays state 4 (sequence 4). The actor gains 2
			// rage, and each final target gets its delayed SkillEffect.
			setState(0);
			setTargets(getActionTargets(false));
			currentActor.setState(4, 4);
			currentActor.addRage(2);
			assignSkillEffects(availableSkills[skillIndex], currentActor);
			targetIndex = 0;
		} else if (KeyInput.isPressed(524288)) {
			// Cancel returns to the skill list without paying, and the skill stays set as the
			// actor's current skill.
			setState(prevState);
			targetIndex = 0;
			setTargets(null);
		}
	}

	private void resetBattle() {
		// Runs after the reward pages, after defeat, and after a successful escape.
		reset();
		// 恢复我方角色
		for (int i = 0; i < PlayerMenu.party.length; i++) {
			// Members at 0 HP come back with 1 HP and action state 0, so nobody returns to the map
			// defeated.
			if (PlayerMenu.party[i].hp == 0) {
				PlayerMenu.party[i].addHp(1);
				PlayerMenu.party[i].setActionState(0);
			}
		}
		// Switches back from the battle music to the map's current music.
		GameController.closeMusic(false);
		GameController.playMusic(MapScene.currentMusic, -1);
		actionIndex = 0;
		skillIndex = 0;
		skillScrollTop = 0;
		previewSkill = null;
		setBannerText(null);
		MapScene.restoreEnemyFlag();
		GameCanvas.resetState();
		// Resumes the script that started the battle. After a defeat finishBattle stops it again.
		if (savedSlot >= 0) {
			GameController.scriptEngine.resume(savedSlot);
			savedSlot = -1;
		}
		// This screen is removed and the game screen is pushed with rebuildPending set, so the map
		// rebuilds on its next update.
		GameCanvas.removeScreen(this);
		GameCanvas.gameScreen.rebuildPending = true;
		GameCanvas.pushScreen(GameCanvas.gameScreen);
	}
}
