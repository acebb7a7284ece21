package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 短信购买窗口 (GameCanvas.titleScreen). The scripts fill it (d_setSmsMenuItems, d_setSmsDescript)
 * and open it (d_toSmsMenuWin); the battle opens one item directly with start, d_activeGame
 * opens page 7.
 *
 * States (d_setSmsState sets them too): 0 menu, 1 confirm the item selectIndex, 2 sending,
 * 3 result, 7 activation (confirm the item 4, the flag d_gameIsActive reads).
 *
 * Confirming runs function "buy" + selectIndex of /beginx/sms.x. That function sends with
 * d_sendSms, which calls send(), reads d_isSendOK and grants the purchase itself (d_setBuyLable,
 * b_aliveAllPlayer, returnScript). Closing item 9 (revive after a party wipe) unpaid leads on to
 * the defeat path.
 */
public class SmsWindow extends BaseScreen {

	public static int selectIndex;
	// Per item: 1 once its last send was paid.
	public static byte[] selectStates = new byte[15];
	public static int selectOk;
	public static int sendOk;
	// Allocated here: MapScene's constructor loads it before the window exists.
	public static byte[] sendCounts = new byte[15];
	// The script thread paused by d_sendSms or d_setDangleZifei; resumed once, then -1.
	public static int pendingThread = -1;

	private String[] menuItems;
	String descript;
	private int cursor;
	// Opened by start or showPage: leaving the item closes the window instead of going back to the menu.
	private boolean direct;
	private Image corner = GfxUtil.loadImage("/ui/jiao2.png");
	private Image leftKeyImage = GfxUtil.loadImage("/ui/qd.png");
	private Image rightKeyImage = GfxUtil.loadImage("/ui/qx.png");

	public static void resetSendCounts() {
		for (int i = 0; i < sendCounts.length; i++) {
			sendCounts[i] = 0;
		}
	}

	public void reset() {
		setState(0);
		cursor = 0;
		direct = false;
		selectOk = 0;
		sendOk = 0;
	}

	public void setMenuItems(String[] items) {
		menuItems = items;
	}

	public void setDescript(String text) {
		descript = text;
	}

	public void showPage(int page) {
		if (page == 7) {
			selectIndex = 4;
			direct = true;
			descript = "游戏尚未激活，是否激活游戏，继续冒险？";
		}
		setState(page);
	}

	public void start(int item) {
		selectIndex = item;
		direct = true;
		if (item == 9) {
			descript = "全体队员阵亡，是否购买复活，继续战斗？";
		} else if (item == 8) {
			descript = "秒杀次数已用完，是否购买秒杀次数？";
		}
		setState(1);
	}

	/**
	 * Sends for selectIndex through the SMS stand-in and stores the answer.
	 */
	public void send() {
		sendOk = SmsSender.send(selectIndex) ? 1 : 0;
		selectOk = sendOk;
		selectStates[selectIndex] = (byte) sendOk;
		sendCounts[selectIndex]++;
		MapScene.saveSendCount();
		if (sendOk == 1) {
			MapScene.buyCounts[selectIndex]++;
			MapScene.saveBuyCounts();
		}
		setState(3);
		if (pendingThread != -1) {
			GameController.scriptEngine.resume(pendingThread);
			pendingThread = -1;
		}
	}

	private void back() {
		if (direct) {
			close();
		} else {
			setState(0);
		}
	}

	private void close() {
		GameCanvas.removeScreen(this);
		GameCanvas.gameScreen.setActive(true);
		// The battle waits in state 15 after a party wipe: unpaid goes on to the defeat, as
		// b_toBattleLost does; paid (the party revived by the script) goes on fighting.
		if (direct && selectIndex == 9) {
			GameCanvas.battleScreen.setState(sendOk == 1 ? 0 : 9);
		}
		// The activation page left unconfirmed: the script parked by d_activeGame goes on (its
		// returnScript never came) and finds the game still inactive.
		if (GameController.currentMusicId != -1) {
			GameController.scriptEngine.resume(GameController.currentMusicId);
			GameController.currentMusicId = -1;
		}
	}

	public void update() {
		int count = menuItems == null ? 0 : menuItems.length;
		switch (currentState) {
		case 0:
			if (count > 0 && KeyInput.isPressed(0x2008)) {
				cursor = cursor > 0 ? cursor - 1 : count - 1;
			} else if (count > 0 && KeyInput.isPressed(0x4200)) {
				cursor = cursor < count - 1 ? cursor + 1 : 0;
			} else if (count > 0 && KeyInput.isPressed(0x60040)) {
				selectIndex = cursor;
				setState(1);
			} else if (KeyInput.isPressed(0x80000)) {
				close();
			}
			break;
		case 1:
		case 7:
			if (KeyInput.isPressed(0x60040)) {
				setState(2);
				int slot = GameController.scriptEngine.load("/beginx/sms.x");
				GameController.scriptEngine.start(slot);
				GameController.scriptEngine.resume(slot);
				GameController.scriptEngine.invokeByName(slot, "buy" + selectIndex);
			} else if (KeyInput.isPressed(0x80000)) {
				back();
			}
			break;
		case 2:
			if (KeyInput.isPressed(0x80000)) {
				back();
			}
			break;
		case 3:
			if (KeyInput.isPressed(0xE0040)) {
				back();
			}
			break;
		}
	}

	public void lateUpdate() {
	}

	public void paint(Graphics g) {
		int w = GameController.screenWidth;
		int h = GameController.screenHeight;
		int x = (w - 176) / 2;
		int y = (h - 208) / 2;
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		PlayerMenu.paintCornerFrame(g, corner, null, x, y, 176, 208);
		int textY = y + 12;
		switch (currentState) {
		case 0:
			for (int i = 0; menuItems != null && i < menuItems.length; i++) {
				if (i == cursor) {
					PlayerMenu.paintFramePanel(g, x + 8, textY - 3, 160, 18, new int[] { 1315860, 3487029 });
				}
				GfxUtil.drawShadowText(g, menuItems[i], w / 2, textY, 17, i == cursor ? 16759841 : 7890492, 789766);
				textY += 20;
			}
			break;
		case 1:
		case 7:
			String title = currentState == 7 ? "激活游戏"
					: (menuItems != null && selectIndex < menuItems.length ? menuItems[selectIndex] : null);
			if (title != null) {
				GfxUtil.drawShadowText(g, title, w / 2, textY, 17, 16759841, 789766);
				textY += 20;
			}
			break;
		case 2:
			GfxUtil.drawShadowText(g, "正在发送…", w / 2, y + 96, 17, 16759841, 789766);
			break;
		case 3:
			GfxUtil.drawShadowText(g, sendOk == 1 ? "购买成功" : "发送失败，未购买", w / 2, y + 96, 17, 16759841, 789766);
			break;
		}
		if (currentState == 0 || currentState == 1 || currentState == 7) {
			GfxUtil.setClipAndSave(g, x + 10, textY, 156, y + 200 - textY);
			GfxUtil.drawWrappedText(g, descript, x + 10, textY, 156, y + 200 - textY, 20, GfxUtil.textColor);
			GfxUtil.restoreClip(g);
		}
		if (leftKeyImage != null && currentState != 2) g.drawImage(leftKeyImage, 0, h, 36);
		if (rightKeyImage != null) g.drawImage(rightKeyImage, w, h, 40);
	}
}
