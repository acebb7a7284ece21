/*
 * Shows a paged, typewriter-style dialogue box with an optional speaker name plate and portrait,
 * and an optional list of choices. setText splits off the speaker, turns '/digit' colour codes
 * into a per-character colour table and sizes the text into lines. Each paint in a text state
 * reveals one more character through drawText, while update routes key presses by state (1 text, 2
 * choices, 3 text then choices) to handleAdvance or handleSelect. Those methods set state 4, which
 * paint turns into closing: it resumes any pending script, removes this screen and calls reset.
 * Most of this state is static, so it is shared by every instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DialogBox extends BaseScreen {
	public static Sprite cursor;
	public static RouteWalker speakerNpc;
	public static boolean showPortrait = true;
	/**
	 * Horizontal step per character is the font character width plus one pixel of spacing;
	 * lineHeight likewise adds two pixels between rows.
	 */
	public static final byte charWidth = (byte) (GameCanvas.charWidth + 1);
	public static final byte lineHeight = (byte) (GameCanvas.fontHeight + 2);
	private short x;
	private short y;
	private short width;
	private short height;
	/**
	 * Lines per page. revealCount is how many lines of the current page are shown or being typed
	 * (1 up to pageSize), and pageIndex is the index of the page's first line.
	 */
	private static byte pageSize;
	private static byte revealCount;
	private static byte pageIndex;
	public static int pendingScriptIndex = -1;
	/**
	 * Characters revealed so far on each line, indexed by line number; drawText only ever grows
	 * the last revealed line.
	 */
	private static byte[] lineProgress;
	private static char[] text = new char[0];
	private static String speaker;
	public static Image[] headImages = new Image[3];
	private static byte charsPerLine = 8;
	private static byte lineCount;
	private byte padding = 8;
	public static byte waitFrames;
	/**
	 * RGB values chosen by the digit of a '/digit' code in the text; index 0 is also the colour
	 * used until the first code.
	 */
	public static final int[] colors = { 16762692, 16776960, 65535, 65280, 16711935,
			12632256, 16777215, 0 };
	/**
	 * Colour index for each character of the stripped text: -1 until the first code, then the most
	 * recent code carried forward.
	 */
	private byte[] colorIndexes;
	/**
	 * 0 idle, 1 text, 2 choices, 3 text followed by choices, 4 closing; previousState keeps the
	 * value that 4 replaced.
	 */
	public static byte previousState;
	public static byte state;
	public static boolean waitShown;
	public static boolean active2;
	public static String selectedOption;
	byte sideRows;
	byte barCount;
	public static boolean closed;
	public static Image frameImage;
	public static Image ornamentImage;
	public static Image backgroundImage;
	int ornamentX;
	int ornamentY;
	int ornamentStep;
	int ornamentHeight;
	/**
	 * Choice strings shared statically; setOptions refills the Vector and reset empties it.
	 */
	public static Vector options = new Vector();

	private short optionX;
	private short optionY;
	public short optionWidth;
	public short optionHeight;

	private byte selectedIndex;

	static boolean textDone;

	/**
	 * Must run after the constructor has loaded ornamentImage. ornamentStep is the name plate
	 * width, and barCount is how many 5-pixel bar pieces follow the 10-pixel left corner: with a
	 * character width of 12, ornamentStep is 72 and barCount is (72 - 20) / 5 + 1 = 11.
	 */
	public void setBounds(int x, int y, int width, int height, int pageLines) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
		pageSize = (byte) pageLines;
		ornamentStep = GameCanvas.charWidth * 6;
		barCount = (byte) ((ornamentStep - 20) / 5 + 1);
		ornamentHeight = GameCanvas.fontHeight + 6;
		int i = GameCanvas.fontHeight + 6;
		if (i > ornamentImage.getHeight()) {
			// Example: a font height of 16 gives 22; with an 18-pixel-high image, 22 % 18 = 4, so
			// sideRows is 3 and the plate height becomes 3 * 2 + 16 = 22. When the image is tall
			// enough, sideRows keeps its previous value.
			sideRows = (byte) (i % ornamentImage.getHeight() / 2 + 1);
			ornamentHeight = sideRows * 2 + 16;
		}

		ornamentX = this.x;
		ornamentY = this.y - ornamentHeight;
	}

	public void setText(String data) {
		closed = false;
		active2 = true;
		textDone = false;
		// Characters per line from the inner width: a width of 176 with charWidth 12 gives (176 -
		// 16) / 12 = 13.
		charsPerLine = (byte) ((width - padding * 2) / charWidth);
		// The full-width colon is tried first. Text before the first colon found becomes the
		// speaker; with no colon there is no name plate.
		int i = data.indexOf('：');
		if (i == -1)
			i = data.indexOf(':');
		if (i != -1) {
			speaker = data.substring(0, i);
			data = data.substring(i + 1, data.length());
		} else {
			speaker = null;
		}
		StringBuffer buffer = new StringBuffer(data);
		int length;
		int marks[] = new int[length = buffer.length()];
		// Walk backward so deleting a '/' and its digit never shifts characters not yet read. Both
		// removed positions are marked -2, the digit's value goes on the character after them (a
		// code at the very end colours nothing), and everything else gets -1.
		for (int i1 = length - 1; i1 >= 0; i1--) {
			marks[i1] = -1;
			if (buffer.charAt(i1) == '/') {
				buffer.deleteCharAt(i1);
				marks[i1] = -2;
				if (i1 + 1 < length) {
					marks[i1 + 1] = -2;
					if (i1 + 2 < length)
						marks[i1 + 2] = buffer.charAt(i1) - '0';
					buffer.deleteCharAt(i1);
				}
			}
		}

		// Positions of removed characters are dropped so the marks line up with the stripped text;
		// for "ab/3cd" the kept marks are -1, -1, 3, -1.
		Vector keptMarks = new Vector();
		for (int i1 = 0; i1 < length; i1++) {
			if (marks[i1] != -2)
				keptMarks.addElement(new Integer(marks[i1]));
		}

		colorIndexes = new byte[keptMarks.size()];
		byte color = -1;
		// Carrying each code forward turns the example into -1, -1, 3, 3, so both "c" and "d" use
		// colors[3].
		for (int i1 = 0; i1 < colorIndexes.length; i1++) {
			colorIndexes[i1] = ((Integer) keptMarks.elementAt(i1)).byteValue();
			if (colorIndexes[i1] != -1) {
				color = colorIndexes[i1];
			} else {
				colorIndexes[i1] = color;
			}
		}

		text = buffer.toString().toCharArray();
		// Ceiling division: 27 characters at 13 per line make 3 lines, the last holding one
		// character.
		lineCount = (byte) (text.length / charsPerLine);
		if (text.length % charsPerLine != 0)
			lineCount++;
		// Typing starts on the first line, with a single line revealed.
		revealCount = 1;
		pageIndex = 0;
		lineProgress = new byte[lineCount];
	}

	public DialogBox() {
		frameImage = GfxUtil.loadImage("/ui/jiao2.png");
		ornamentImage = GfxUtil.loadImageCached("/ui/k1.png");
		for (int i = 0; i < headImages.length; i++)
			if (headImages[i] == null)
				headImages[i] = GfxUtil.loadImage("/ui/sayHead" + (i + 2)
						+ "00.png");
	}

	/**
	 * Draws every revealed character of the current page, then advances the typing by one
	 * character on the last revealed line. Once that line is full, the next call reveals one more
	 * line, up to pageSize. textDone becomes true when the final character of the whole text is
	 * drawn, or when no line is revealed.
	 */
	public void drawText(Graphics g) {
		g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
		int i;
		if ((i = Math.min(pageIndex + revealCount, lineCount)) <= pageIndex
				|| text == null) {
			textDone = true;
			return;
		}
		// The colour persists across characters and lines; a -1 entry leaves it unchanged.
		int color = colors[0];
		int row = pageIndex;
		for (int rowIndex = 0; row < i; row++) {
			for (int col = 0; col < lineProgress[row]; col++) {
				if (row * charsPerLine + col < colorIndexes.length
						&& colorIndexes[row * charsPerLine + col] != -1)
					color = colors[colorIndexes[row * charsPerLine + col]];
				g.setColor(color);
				g.drawChar(text[row * charsPerLine + col],
						x + padding + col * charWidth, y + padding + rowIndex
								* lineHeight, Graphics.TOP | Graphics.LEFT);
				// Stopping at the final character without advancing lineProgress keeps the index
				// inside text even when the last line is shorter than charsPerLine or was filled
				// by a skip.
				if (row * charsPerLine + col >= text.length - 1) {
					textDone = true;
					return;
				}
			}

			rowIndex++;
		}

		lineProgress[i - 1]++;
		if (lineProgress[i - 1] >= charsPerLine) {
			lineProgress[i - 1] = charsPerLine;
			revealCount = (byte) Math.min(revealCount + 1, pageSize);
		}
	}

	public void update() {
		// During the pause, each tick uses up one frame, clears KeyInput.lastKeyState and ignores
		// input; a closed box ignores input the same way.
		if (waitFrames > 0 || closed) {
			waitFrames--;
			KeyInput.lastKeyState = 0;
			return;
		}
		switch (state) {
		case 1:
			handleAdvance();
			break;
		case 2:
			handleSelect();
			break;
		case 3:
			// In state 3, presses go to the text until it is done, and to the choices only after
			// paint has started the wait and set waitShown.
			if (!textDone)
				handleAdvance();
			else if (waitShown)
				handleSelect();
			break;
		}
	}

	private void handleAdvance() {
		boolean flag2 = false;
		// Any one of these key masks counts as a press; extendedKeys accepts two more.
		if (MapScene.extendedKeys) {
			if (KeyInput.isPressed(0x20040) || KeyInput.isPressed(0x4200)
					|| KeyInput.isPressed(0x2008)
					|| KeyInput.isPressed(0x8020)
					|| KeyInput.isPressed(0x10080) || KeyInput.isPressed(0x40000)
					|| KeyInput.isPressed(0x80000))
				flag2 = true;
		} else if (KeyInput.isPressed(0x20040) || KeyInput.isPressed(0x4200)
				|| KeyInput.isPressed(0x2008) || KeyInput.isPressed(0x8020)
				|| KeyInput.isPressed(0x10080))
			flag2 = true;
		if (!flag2)
			return;
		if (textDone) {
			if (state == 3) {
				waitFrames = 8;
			} else {
				previousState = state;
				state = 4;
			}
			return;
		}
		try {
			// Index of the last revealed line. On a short final page it can lie past the text, and
			// then the press does nothing.
			int i1 = pageIndex + revealCount - 1;
			if (i1 < 0 || i1 >= lineCount)
				return;
			if (revealCount == pageSize && lineProgress[i1] >= charsPerLine) {
				if (pageIndex + pageSize < lineCount) {
					pageIndex += pageSize;
					revealCount = 1;
				}
			} else if (revealCount != pageSize) {
				// Skip: every line of the page is revealed and filled at once. If the page already
				// shows pageSize lines but its last line is still typing, neither branch runs and
				// the press is ignored.
				revealCount = pageSize;
				int i2 = Math.min(pageIndex + revealCount, lineCount);
				int j2 = pageIndex;
				while (j2 < i2) {
					lineProgress[j2] = charsPerLine;
					j2++;
				}
			}
		} catch (Exception e) {
			GameCanvas.showMessage(e.toString());
		}
	}

	/**
	 * One key mask moves the highlight forward and wraps to 0 past the end. Another moves it back
	 * and wraps to the last option. A third stores the highlighted string in selectedOption and
	 * requests closing through state 4.
	 */
	private void handleSelect() {
		if (KeyInput.isPressed(0x4200)) {
			selectedIndex++;
			if (selectedIndex >= options.size())
				selectedIndex = 0;
		} else if (KeyInput.isPressed(0x2008)) {
			selectedIndex--;
			if (selectedIndex < 0)
				selectedIndex = (byte) (options.size() - 1);
		} else if (KeyInput.isPressed(0x20040)) {
			selectedOption = (String) options.elementAt(selectedIndex);
			previousState = state;
			state = 4;
		}
	}

	/**
	 * Returns the shared state to idle (state 0), so update and paint do nothing until a new
	 * dialogue is set up. closed and textDone are left to the caller, and speakerNpc.attachSprite
	 * is passed null before the reference is dropped.
	 */
	public static void reset() {
		text = null;
		options.removeAllElements();
		active2 = false;
		charsPerLine = 0;
		speaker = null;
		lineCount = 0;
		lineProgress = new byte[0];
		revealCount = 0;
		pageIndex = 0;
		waitShown = false;
		backgroundImage = null;
		if (speakerNpc != null) {
			speakerNpc.attachSprite(null, 0);
			speakerNpc = null;
		}
		state = 0;
	}

	public void lateUpdate() {
		switch (state) {
		default:
			return;
		}
	}

	public void paint(Graphics g) {
		if (closed) {
			return;
		}
		switch (state) {
		case 1:
			try {
				if (text != null)
					paintDialog(g);
			} catch (Exception e) {
				GameCanvas.showMessage("dug:" + e.toString());
			}
			break;
		case 2:
			paintOptions(g);
			break;
		case 3:
			paintDialog(g);
			if (textDone) {
				if (!waitShown) {
					// On the first paint after the text finishes, choices ignore keys for 8 update
					// ticks.
					waitFrames = 8;
					waitShown = true;
				}
				paintOptions(g);
			}
			break;
		}
		// State 4 set by input is torn down here. pendingScriptIndex is handed to the script engine
		// once and then cleared.
		if (state == 4) {
			closed = true;
			if (pendingScriptIndex != -1) {
				GameController.scriptEngine.resume(pendingScriptIndex);
				pendingScriptIndex = -1;
			}
			GameCanvas.removeScreen(this);
			reset();
			textDone = false;
		}
	}

	private void paintOptions(Graphics g) {
		// The frame fits every row plus 8 pixels. Each row is optionHeight high, and the selected
		// row gets an inset panel and a different text colour.
		int optionCount = options.size();

		// 背景框
		PlayerMenu.paintCornerFrame(g, frameImage, backgroundImage, optionX - 2, optionY - 1, optionWidth + 4,
				optionCount * optionHeight + 8);

		// 遍历 Vector，绘制每个选项
		for (int i = 0; i < optionCount; i++) {
			String option = (String) options.elementAt(i);

			if (i == selectedIndex) {
				// 已选中项：绘制选择框
				PlayerMenu.paintFramePanel(g, optionX + 3, optionY + 4 + i * optionHeight, optionWidth - 6,
						optionHeight - 2, new int[] { 1315860, 3487029 });
				GfxUtil.drawShadowText(g, option, optionX + optionWidth / 2 + 1, optionY + i * optionHeight + 5, Graphics.TOP | Graphics.HCENTER,
						16759841, 789766);
			} else {
				GfxUtil.drawShadowText(g, option, optionX + optionWidth / 2 + 1, optionY + i * optionHeight + 5, Graphics.TOP | Graphics.HCENTER,
						7890492, 789766);
			}
		}
	}

	private void paintDialog(Graphics g) {
		PlayerMenu.paintCornerFrame(g, frameImage, backgroundImage, this.x,
				y, width, height);
		drawText(g);
		if (speaker != null) {
			if (showPortrait) {
				// The portrait is chosen by exact speaker name, with two spellings accepted for
				// two of the names; any other speaker gets only the name plate.
				if (speaker.equals("梦魅")
						|| speaker.equals("夢魅")) {
					// Anchored bottom-right, the portrait sits above the box's top-right corner.
					g.drawImage(headImages[0], this.x + width - 2, y,
							Graphics.BOTTOM | Graphics.RIGHT);
				} else if (speaker.equals("崔牛")) {
					g.drawImage(headImages[1], this.x + width, y, Graphics.BOTTOM | Graphics.RIGHT);
				} else if (speaker.equals("姜诗")
						|| speaker.equals("姜詩")) {
					g.drawImage(headImages[2], this.x + width, y, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			// The name plate geometry matches setBounds: six characters wide, font height plus 6
			// high, and directly above the box.
			int nameBoxWidth = GameCanvas.charWidth * 6;
			int nameBoxHeight = GameCanvas.fontHeight + 6;
			int nameBoxX = this.x;
			int nameBoxY = y - nameBoxHeight;
			g.setColor(2174750);
			g.fillRect(nameBoxX + 1, nameBoxY + 2, nameBoxWidth - 2,
					nameBoxHeight - 2);
			// Border pieces come from fixed regions of ornamentImage. Two-pixel side strips repeat
			// sideRows times, 5-pixel top and bottom bars repeat barCount times, and the 10 by 8
			// corners are drawn last over the ends.
			for (int i = 0; i < sideRows; i++) {
				GfxUtil.drawImageRegion(g, ornamentImage, ornamentX + 0, ornamentY + 8 + i * 2, 0, 8, 10, 2, 0, Graphics.TOP | Graphics.LEFT);
				GfxUtil
						.drawImageRegion(g, ornamentImage, ornamentX
								+ ornamentStep, ornamentY + 8 + i * 2, 29, 8, 10, 2, 0, Graphics.TOP | Graphics.RIGHT);
			}

			for (int i = 0; i < barCount; i++) {
				GfxUtil.drawImageRegion(g, ornamentImage, ornamentX + 10
						+ i * 5, ornamentY + 0, 10, 0, 5, 3, 0, Graphics.TOP | Graphics.LEFT);
				GfxUtil.drawImageRegion(g, ornamentImage, ornamentX + 10
						+ i * 5, ornamentY + ornamentHeight, 10, 15, 5, 3, 0, Graphics.BOTTOM | Graphics.LEFT);
			}

			GfxUtil.drawImageRegion(g, ornamentImage, ornamentX, ornamentY, 0,
					0, 10, 8, 0, Graphics.TOP | Graphics.LEFT);
			GfxUtil.drawImageRegion(g, ornamentImage, ornamentX + ornamentStep,
					ornamentY, 29, 0, 10, 8, 0, Graphics.TOP | Graphics.RIGHT);
			GfxUtil.drawImageRegion(g, ornamentImage, ornamentX, ornamentY
					+ ornamentHeight, 0, 10, 10, 8, 0, Graphics.BOTTOM | Graphics.LEFT);
			GfxUtil.drawImageRegion(g, ornamentImage, ornamentX
					+ ornamentStep, ornamentY + ornamentHeight, 29, 10, 10, 8,
					0, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(12576299);
			g
					.drawString(speaker, nameBoxX + nameBoxWidth / 2,
							nameBoxY + 3, Graphics.TOP | Graphics.HCENTER);
		}
		// When set, the cursor sprite advances its animation and is drawn near the box's
		// bottom-right corner on every paint.
		if (cursor != null) {
			cursor.tick();
			cursor.draw(g, this.x + width - 10, y + height - 8);
		}
	}

	public void setSpeakerNpc(RouteWalker npc) {
		speakerNpc = npc;
	}

	public void setOptionPosition(int x, int y) {
		optionX = (short) x;
		optionY = (short) y;
	}

	public void setOptionSize(int width, int height) {
		optionWidth = (short) width;
		optionHeight = (short) height;
	}

	public byte getSelectedIndex() {
		return selectedIndex;
	}

	public void setOptions(String[] options) {
		closed = false;
		active2 = true;
		selectedIndex = 0;
		// selectedIndex has already been reset when null is rejected, and the previous options
		// remain.
		if (options == null) {
			GameCanvas.showMessage("addSelect wrong :null");
			return;
		}
		if (this.options != null) {
			this.options.removeAllElements();
		} else {
			this.options = new Vector();
		}
		// Copies the array into the shared Vector, keeping order and duplicates.
		for (int i2 = 0, j2 = options.length; i2 < j2; i2++) {
			this.options.addElement(options[i2]);
		}
	}
}
