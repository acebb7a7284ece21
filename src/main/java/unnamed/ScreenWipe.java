/*
 * Plays one of eight full-screen transitions chosen by setMode, setting finished when done. Even
 * modes cover the screen and odd modes uncover it, which reveals records. In modes 0 and 1 a grid
 * of black squares grows or shrinks, and in modes 2 and 3 an arc sweeps. lateUpdate advances the
 * grid and arc modes each frame, while the fade modes 4 to 7 advance inside paint through a
 * half-size pixel mask, black for 4 and 5, white for 6 and 7. Once finished, paint resumes the
 * waiting script in pendingScriptIndex.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 转场效果对象
 *
 *
 */
public class ScreenWipe extends BaseScreen {
	private byte mode;
	public boolean finished;
	public boolean reveals;
	/**
	 * Static, so one waiting script is shared by every instance.
	 */
	public static int pendingScriptIndex = -1;

	public void setMode(int mode) {
		this.mode = (byte) mode;
		finished = false;
		switch (this.mode) {
		case 0:
			// Existing arrays are reused, so mode 1 right after a finished mode 0 starts from the
			// full squares that mode 0 left.
			if (cellX == null) {
				cellX = new short[rows][columns];
				cellY = new short[rows][columns];
				for (int i = 0; i < rows; i++)
					for (int j = 0; j < columns; j++) {
						// Each square starts as a zero-size point at the centre of its 24-pixel
						// cell, such as (12,12) for the first.
						cellX[i][j] = (short) (24 / 2 + 24 * j);
						cellY[i][j] = (short) (24 / 2 + 24 * i);
					}

				cellSize = 0;
			}
			reveals = false;
			break;
		case 1:
			if (cellX == null) {
				cellX = new short[rows][columns];
				cellY = new short[rows][columns];
				for (int i = 0; i < rows; i++)
					for (int j = 0; j < columns; j++) {
						cellX[i][j] = (short) (24 * j);
						cellY[i][j] = (short) (24 * i);
					}
				// Mode 1 starts with full 24-pixel squares at each cell corner.
				cellSize = 24;
			}
			reveals = true;
			break;
		case 2:
			arcStart = 0;
			arcAngle = 0;
			reveals = false;
			break;
		case 3:
			arcStart = 0;
			arcAngle = 360;
			reveals = true;
			break;
		case 4:
			color = 0;
			// The mask is built once and kept while non-null; mode 7 right after mode 6 reuses the
			// mask made for 6.
			if (mask == null) {
				// The mask is half the screen size.
				mask = GfxUtil.createPixels((GameController.screenWidth / 2),
						(GameController.screenHeight / 2), color, true);
			}
			reveals = false;
			break;
		case 5:
			color = 0;
			if (mask == null) {
				mask = GfxUtil.createPixels((GameController.screenWidth / 2),
						(GameController.screenHeight / 2), color, false);
			}
			reveals = true;
			break;
		case 6:
			color = 0x00ffffff;
			if (mask == null) {
				mask = GfxUtil.createPixels((GameController.screenWidth / 2),
						(GameController.screenHeight / 2), color, true);
			}
			reveals = false;
			break;
		case 7:
			color = 0x00ffffff;
			if (mask == null) {
				mask = GfxUtil.createPixels((GameController.screenWidth / 2),
						(GameController.screenHeight / 2), color, false);
			}
			reveals = true;
			break;
		}

	}

	/**
	 * All progress happens in lateUpdate and paint.
	 */
	public void update() {
	}

	/**
	 * The fade modes have nothing to step here; paint drives them.
	 */
	public void lateUpdate() {
		switch (mode) {
		case 0:
			expandCells();
			break;
		case 1:
			shrinkCells();
			break;
		case 2:
			rotateIn();
			break;
		case 3:
			sweepArcs();
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		}
	}

	public void paint(Graphics g) {
		switch (mode) {
		case 0:
		case 1:
			paintCells(g);
			break;
		case 2:
		case 3:
			paintArc(g);
			break;
		case 4:
		case 6:
			paintFadeOut(g);
			break;
		case 5:
		case 7:
			paintFadeIn(g);
			break;
		}
		// The waiting script is resumed on the first paint after finishing, and only once because
		// pendingScriptIndex is cleared.
		if (finished && (pendingScriptIndex != -1)) {
			GameController.scriptEngine.resume(pendingScriptIndex);
			pendingScriptIndex = -1;
		}
	}

	byte cellSize;
	/**
	 * The extra column and row cover a partial cell at the edge: a 240-pixel width gives 11
	 * columns reaching 264.
	 */
	int columns = (GameController.screenWidth / 24) + 1;
	int rows = (GameController.screenHeight / 24) + 1;
	public short[][] cellX;
	public short[][] cellY;

	public void expandCells() {
		if (finished)
			return;
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns; j++) {
				cellX[i][j]--;
				cellY[i][j]--;
			}
		// Moving 1 up and left while growing by 2 keeps each square centred; size goes from 0 to
		// 24 in 12 frames.
		cellSize += 2;

		if (cellSize == 24)
			finished = true;
	}

	public void paintCells(Graphics g) {
		g.setColor(0);
		if (finished) {
			if (!reveals)
				g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
			return;
		}

		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns; j++) {
				g.fillRect(cellX[i][j], cellY[i][j], cellSize, cellSize);
			}

	}

	public void shrinkCells() {
		if (finished) {
			return;
		}

		for (int i = 0; i < rows; i++)
			for (int j = 0; j < columns; j++) {
				cellX[i][j]++;
				cellY[i][j]++;
			}
		cellSize -= 2;

		// Dropping the arrays makes the next grid mode rebuild them from scratch.
		if (cellSize == 0) {
			finished = true;
			cellX = null;
			cellY = null;
		}
	}

	public short arcStart;
	public short arcAngle;

	public void rotateIn() {
		if (finished)
			return;
		// 18 frames of 20 degrees reach exactly 360.
		arcAngle += 20;
		if (arcAngle == 360)
			finished = true;
	}

	public void sweepArcs() {
		if (finished)
			return;
		// Start and span move together, so the arc shrinks from 360 to 0 over 18 frames.
		arcStart += 20;
		arcAngle -= 20;
		if (arcStart == 360)
			finished = true;
	}

	public void paintArc(Graphics g) {
		g.setColor(0);
		GfxUtil.fillCircle(g, (GameController.screenWidth / 2), (GameController.screenHeight / 2),
				400, arcStart, arcAngle);
	}

	int[] mask;
	int color;

	public void paintFadeOut(Graphics g) {
		if (finished) {
			g.setColor(color);
			g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
			return;
		}

		// fadePixels returns false when the fade is done; after that each frame fills the screen
		// with the fade colour.
		finished = !GfxUtil.fadePixels(g, mask, 0, 0, 17, true);
	}

	public void paintFadeIn(Graphics g) {
		if (finished)
			return;
		finished = !GfxUtil.fadePixels(g, mask, 0, 0, 17, false);
		if (finished) {
			// The mask is dropped so the next fade mode builds a new one.
			mask = null;
		}

	}
}
