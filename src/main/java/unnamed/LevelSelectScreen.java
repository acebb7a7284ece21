/*
 * Lets the player pick among eleven nodes on a background picture: update moves a cursor over
 * unlocked nodes, runs a script or closes the screen, and paint eases the background vertically
 * toward a target before drawing the nodes, cursor and key hints. Node positions are offsets from
 * the background origin. loadAssets must run before paint, and it places the cursor on the highest
 * unlocked node.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelSelectScreen extends BaseScreen {

	private Image background;
	private Image leftKey;
	private Image rightKey;
	private Sprite nodeSprite;
	private Sprite cursorSprite;

	/**
	 * Indexed in step with nodePositions, since paint reads unlocked[i] for every node, so both
	 * must keep the same length.
	 */
	public static boolean[] unlocked = new boolean[11];
	public static byte selected;

	short[][] nodePositions =
	{
			{188,281}, {209,221}, {164,137}, {211,99}, {179,51},
			{112,74}, {32,70}, {55,131}, {48,193},
			{29,274}, {125,254},
	};

	public static short backgroundX;
	public static short backgroundY;

	public static short originX;
	public static short targetY;

	public LevelSelectScreen()
	{
		// For example, a screen width of 320 gives an offset of 40.
		originX = (short) ((GameController.screenWidth - 240) / 2);
		backgroundX = originX;
	}

	private short getNodeX(int i)
	{
		return (short) (backgroundX + nodePositions[i][0]);
	}

	private short getNodeY(int i)
	{
		return (short) (backgroundY + nodePositions[i][1]);
	}

	public void update()
	{
		// While either of these key masks is held, no other key is handled this update.
		if (KeyInput.isPressed(8200) || KeyInput.isPressed(16896))
			return;

		if (KeyInput.isPressed(32800))
		{
			selectNext();
			updateScroll();
		}
		else if (KeyInput.isPressed(65664))
		{
			selectPrevious();
			updateScroll();
		}
		else if (KeyInput.isPressed(262144))
		{
			int index = GameController.scriptEngine.load("/npc/bigmap.x");
			GameController.scriptEngine.start(index);
			GameController.scriptEngine.resume(index);
			GameController.scriptEngine.invokeByName(index, "main");
		}
		else if (KeyInput.isPressed(524288))
		{
			GameCanvas.removeScreen(this);
			MapScene.mapUpdating = true;
			releaseAssets();
		}
	}

	public void selectPrevious()
	{
		// Needs level 0 unlocked, which guarantees the recursion below ends, at worst after
		// wrapping to index 0.
		if (!unlocked[0]) return;

		selected--;
		// Stepping back from 0 wraps to the last index; locked levels are skipped by recursing.
		selected = selected < 0 ? (byte)(unlocked.length - 1) : selected;

		if (!unlocked[selected])
		{
			selectPrevious();
		}
	}

	public void selectNext()
	{
		if (!unlocked[0]) return;

		selected++;
		selected = selected > unlocked.length - 1 ? 0 : selected;
		if (!unlocked[selected])
		{
			selectNext();
		}
	}

	private void updateScroll()
	{
		Debug.logString("X : " + (getNodeX(selected) - 3));
		Debug.logString("Y : " + (getNodeY(selected) - 3));

		// The cursor's 20x20 box, 3 pixels up-left of the node, is tested against a 40-pixel strip
		// starting at the bottom edge; with a screen height of 240 the target becomes -80. Near
		// the top edge the target returns to 0, otherwise it is left unchanged.
		if (GraphicsUtil.overlaps(getNodeX(selected) - 3,getNodeY(selected) - 3,20,20,
									0,GameController.screenHeight,GameController.screenWidth,40))
		{
			targetY = (short)(GameController.screenHeight - 320);
		}
		else if (GraphicsUtil.overlaps(getNodeX(selected) - 3,getNodeY(selected) - 3,20,20,
				0,-2,GameController.screenWidth,40))
		{
			targetY = 0;
		}
	}

	public void lateUpdate()
	{
	}

	public void paint(Graphics g)
	{
		// Each paint moves half the remaining gap: from 0 toward -80 it goes -40, -60, -70, and a
		// gap of 1 stays because 1 / 2 is 0.
		if (backgroundY > targetY)
		{
			backgroundY -= Math.abs(backgroundY - targetY) / 2;
		}
		else if (backgroundY < targetY)
		{
			backgroundY += Math.abs(backgroundY - targetY) / 2;
		}


		g.setColor(0x00);
		g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
		g.drawImage(background, backgroundX, backgroundY, Graphics.TOP | Graphics.LEFT);

		for (int i = 0; i < nodePositions.length; i++)
		{
			if (unlocked[i])
			{
				nodeSprite.setSequence(i);
				nodeSprite.draw(g, getNodeX(i), getNodeY(i));
			}
		}

		cursorSprite.tick();
		cursorSprite.draw(g, getNodeX(selected) - 3, getNodeY(selected) - 3);
		g.drawImage(leftKey, 0, GameController.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(rightKey, GameController.screenWidth, GameController.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void loadAssets()
	{
		background = GfxUtil.loadImage("/ui/bbck.png");
		nodeSprite = GfxUtil.createSprite("/ui/mn", "/ui/mn");
		cursorSprite = GfxUtil.createSprite("/ui/mc", "/ui/mc");
		leftKey = GfxUtil.loadImage("/ui/jr.png");
		rightKey = GfxUtil.loadImage("/ui/fh.png");

		for (int i = unlocked.length - 1; i >= 0 ; i--)
		{
			if (unlocked[i])
			{
				selected = (byte)i;
				break;
			}
		}

		updateScroll();
	}

	public void releaseAssets()
	{
		background = null;
		leftKey = null;
		rightKey = null;
		nodeSprite = null;
		cursorSprite = null;
	}
}
