/*
 * Parses a binary sprite description from a resource into part and sequence tables, plays its
 * frame sequences on a millisecond clock, and draws the current frame by blitting each of its
 * image rectangles. Sprites with the same sheet name or image path share parsed arrays and images
 * through a static registry, which construction searches before reading anything. Typical use is
 * construct, setSequence to pick an animation, tick each update, then draw at a position; draw and
 * the size queries read the part chosen by the current sequence and frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	/**
	 * Indexed as [partFlags][sequenceTransform]; draw uses the entry as a part's combined flags
	 * when its sequence has a nonzero transform, so both indices must lie in 0 to 7.
	 */
	public static final int[][] transformTable = {
		{0,1,2,3,4,5,6,7},
		{1,0,3,2,5,4,7,6},
		{2,3,0,1,6,7,4,5},
		{3,2,1,0,7,6,5,4},
		{4,6,5,7,0,2,1,3},
		{5,7,4,6,1,3,0,2},
		{6,4,7,5,2,0,3,1},
		{7,5,6,4,3,1,2,0}
	};

	public static final int[][] cornerTable = {
		{6,5,2,1},{7,4,3,0},{4,7,0,3},{5,6,1,2},
		{1,2,5,6},{0,3,4,7},{3,0,7,4},{2,1,6,5}
	};

	String sheetName;
	String imagePath;
	/**
	 * One row per sequence: [0] row length, [1] frame count, [2] type, [3] transform, then per
	 * frame a part id, or a part id and a delay when type is 1.
	 */
	short[][] sequences;
	int sequenceCount;
	/**
	 * One row per part: [0] row length, [1] rect count, [2] box count, [3] point count, [4] to [7]
	 * bounds, then rects and boxes of four shorts each and points of two.
	 */
	short[][] parts;
	int partCount;
	short[][] imageRects;
	int imageCount;
	int sequenceIndex;
	int frameIndex;
	Image sheet;
	Image[] images;
	int[] imageIds;
	boolean multiImage;
	String baseName;
	String extension;
	int frameInterval;
	int offsetX;
	int offsetY;
	boolean visible = true;
	long lastTick;
	boolean timing;
	boolean paused;
	boolean looping = true;
	boolean atEnd;
	int posX;
	int posY;
	private boolean reversed;

	public void setLooping(boolean loop)
	{
		this.looping = loop;
		this.atEnd = false;
	}

	private static Vector instances = new Vector();

	public static void clearInstances()
	{
		instances.removeAllElements();
	}

	public static boolean unregister(Sprite sprite)
	{
		if (sprite == null) return false;
		for (int i = 0; i < instances.size(); i++) {
			if (instances.elementAt(i) == sprite) {
				instances.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	public static void register(Sprite sprite)
	{
		instances.addElement(sprite);
	}

	/**
	 * Takes parsed data from the first registered sprite with the same sheetName and image data
	 * from the first with the same imagePath; arrays are shared by reference, so changes through
	 * one sprite show in the others.
	 */
	public Sprite(String sheetName, String imagePath)
	{
		this.sheetName = sheetName;
		this.imagePath = imagePath;

		boolean sheetLoaded = false;
		boolean imageLoaded = false;

		for (int i = 0; i < instances.size(); i++) {
			if (sheetLoaded && imageLoaded) break;
			Sprite s = (Sprite)instances.elementAt(i);

			if (!sheetLoaded && s.sheetName.equals(sheetName)) {
				sheetLoaded = true;
				sequences = s.sequences;
				sequenceCount = s.sequenceCount;
				parts = s.parts;
				partCount = s.partCount;
				imageRects = s.imageRects;
				imageCount = s.imageCount;
				images = s.images;
				imageIds = s.imageIds;
				multiImage = s.multiImage;
				baseName = s.baseName;
				extension = s.extension;
				frameInterval = s.frameInterval;
			}

			if (!imageLoaded && s.imagePath.equals(imagePath)) {
				imageLoaded = true;
				if (multiImage) {
					baseName = s.baseName;
					extension = s.extension;
					images = s.images;
					imageIds = s.imageIds;
				} else {
					sheet = s.sheet;
				}
			}
		}

		// Only a sprite that loaded something itself is registered, so lookups keep finding the
		// first loader.
		if (!imageLoaded || !sheetLoaded) {
			register(this);
		}

		// Passing the current sheet keeps an image already taken from a matching path, since load
		// ends by calling setImage with this argument.
		if (!sheetLoaded) {
			load(sheetName, sheet);
		}

		if (!imageLoaded) {
			if (multiImage) {
				// Splits at the last dot, so "/a/b.png" gives baseName "/a/b" and extension
				// ".png"; a path without a dot keeps the whole path and an empty extension.
				for (int i = imagePath.length() - 1; i >= 0; i--) {
					if (imagePath.charAt(i) == '.') {
						extension = imagePath.substring(i);
						baseName = imagePath.substring(0, i);
						break;
					}
				}
				if (extension == null) {
					baseName = imagePath;
					extension = "";
				}
				images = new Image[imageCount];
				imageIds = new int[imageCount];
			} else {
				try {
					setImage(Image.createImage(imagePath));
				} catch (IOException e) {
					System.out.println("can't load spx image\n" + imagePath);
				}
			}
		}
	}

	/**
	 * Copies sequence, part and rectangle rows into new arrays, each trimmed to the length stored
	 * in its first element, but shares the sheet image with the source.
	 */
	public Sprite(Sprite src)
	{
		sequenceCount = src.sequenceCount;
		partCount = src.partCount;
		imageCount = src.imageCount;

		sequences = new short[sequenceCount][];
		parts = new short[partCount][];
		imageRects = new short[imageCount][];

		for (int i = 0; i < sequenceCount; i++) {
			short len = src.sequences[i][0];
			sequences[i] = new short[len];
			System.arraycopy(src.sequences[i], 0, sequences[i], 0, len);
		}
		for (int i = 0; i < partCount; i++) {
			short len = src.parts[i][0];
			parts[i] = new short[len];
			System.arraycopy(src.parts[i], 0, parts[i], 0, len);
		}
		// A multi-image sheet has no imageRects to copy.
		for (int i = 0; src.imageRects != null && i < imageCount; i++) {
			int len = 4;
			imageRects[i] = new short[len];
			System.arraycopy(src.imageRects[i], 0, imageRects[i], 0, len);
		}

		sequenceIndex = src.sequenceIndex;
		frameIndex = src.frameIndex;
		sheet = src.sheet;
		offsetX = src.offsetX;
		offsetY = src.offsetY;
		visible = src.visible;
		lastTick = src.lastTick;
		timing = src.timing;
		paused = src.paused;
	}

	/**
	 * Reads the big-endian stream in order: header, image rectangles unless each image is a
	 * separate file, parts, then sequences. Any read or format error is caught and printed,
	 * leaving the fields filled so far in place.
	 */
	public void load(String resourcePath, Image image)
	{
		try {
			InputStream is = GfxUtil.getResourceStream(resourcePath);
			DataInputStream dis = new DataInputStream(is);

			// "SPRX" header
			int magic = dis.readInt();
			if (magic != 0x53505258) throw new Exception("invalid SpriteX format\n");

			int version = dis.readByte();
			if (version != 0x22) throw new Exception("version no matching\n");

			// Bit 0x01 must be set; bit 0x02 marks images as separate files, which skips the
			// rectangle table and changes how draw finds each image.
			int endian = dis.readByte();
			if ((endian & 0x01) != 1) throw new Exception("byte sequence error\n");
			if ((endian & 0x02) != 0) multiImage = true;

			imageCount = dis.readInt();
			if (!multiImage) {
				imageRects = new short[imageCount][4];
				for (int i = 0; i < imageCount; i++) {
					imageRects[i][0] = dis.readShort();
					imageRects[i][1] = dis.readShort();
					imageRects[i][2] = dis.readShort();
					imageRects[i][3] = dis.readShort();
				}
			}

			partCount = dis.readInt();
			parts = new short[partCount][];
			for (int i = 0; i < partCount; i++) {
				int rectCount = dis.readInt();
				int boxCount = dis.readInt();
				int pointCount = dis.readInt();
				// Eight header shorts plus four per rect, four per box and two per point; for
				// example 2 rects, 1 box and 1 point give 8 + 8 + 4 + 2 = 22.
				int totalLen = 8 + rectCount * 4 + boxCount * 4 + pointCount * 2;
				parts[i] = new short[totalLen];
				parts[i][0] = (short)totalLen;
				parts[i][1] = (short)rectCount;
				parts[i][2] = (short)boxCount;
				parts[i][3] = (short)pointCount;
				parts[i][4] = dis.readShort();
				parts[i][5] = dis.readShort();
				parts[i][6] = dis.readShort();
				parts[i][7] = dis.readShort();
				int idx = 8;
				for (int j = 0; j < rectCount; j++) {
					parts[i][idx] = dis.readShort();
					parts[i][1 + idx] = dis.readShort();
					parts[i][2 + idx] = dis.readShort();
					parts[i][3 + idx] = dis.readShort();
					idx += 4;
				}
				for (int j = 0; j < boxCount; j++) {
					parts[i][idx] = dis.readShort();
					parts[i][1 + idx] = dis.readShort();
					parts[i][2 + idx] = dis.readShort();
					parts[i][3 + idx] = dis.readShort();
					idx += 4;
				}
				for (int j = 0; j < pointCount; j++) {
					parts[i][idx] = dis.readShort();
					parts[i][1 + idx] = dis.readShort();
					idx += 2;
				}
			}

			sequenceCount = dis.readInt();
			sequences = new short[sequenceCount][];
			for (int i = 0; i < sequenceCount; i++) {
				int frameCount = dis.readInt();
				byte type = dis.readByte();
				int totalLen;
				// Type 1 stores a part id and a delay per frame, other types only a part id, so 3
				// frames take 4 + 6 = 10 shorts for type 1 and 4 + 3 = 7 otherwise.
				if (type == 1) {
					totalLen = 4 + frameCount * 2;
				} else {
					totalLen = 4 + frameCount;
				}
				sequences[i] = new short[totalLen];
				sequences[i][0] = (short)totalLen;
				sequences[i][1] = (short)frameCount;
				sequences[i][2] = type;
				sequences[i][3] = (short)dis.readInt();
				int idx = 4;
				if (type == 1) {
					for (int j = 0; j < frameCount; j++) {
						sequences[i][idx] = dis.readShort();
						sequences[i][idx + 1] = dis.readShort();
						idx += 2;
					}
				} else {
					for (int j = 0; j < frameCount; j++) {
						sequences[i][idx] = dis.readShort();
						idx++;
					}
				}
			}

			setImage(image);
			this.visible = true;
			is.close();
		} catch (Exception e) {
			System.out.println(resourcePath);
			e.printStackTrace();
		}
	}

	public String getSheetName() {
		return sheetName;
	}

	public boolean isRunning() {
		return !paused;
	}

	public void setImage(Image image) {
		sheet = image;
	}

	public void setVisible(boolean enable) {
		visible = enable;
	}

	public final boolean isVisible() {
		return visible;
	}

	public void setSequence(int index)
	{
		// Setting the sequence already playing changes nothing, so callers may set it every update
		// without restarting the animation.
		if (index == sequenceIndex) return;
		if (index < 0 || index >= sequenceCount)
			throw new IndexOutOfBoundsException("" + sequenceCount);
		sequenceIndex = index;
		timing = false;
		if (reversed) {
			frameIndex = (short)(getFrameCount() - 1);
		} else {
			frameIndex = 0;
		}
		setLooping(true);
	}

	public int getSequence() {
		return sequenceIndex;
	}

	public int getSequenceCount() {
		return sequenceCount;
	}

	public int getFrame() {
		return frameIndex;
	}

	public int getSequenceTransform() {
		return sequences[sequenceIndex][3];
	}

	public void nextFrame()
	{
		// Looping wraps: with 4 frames, forward from 3 goes to 0 and reversed from 0 goes to 3.
		// Clearing timing makes the next advance restart the delay count from its own time.
		if (looping) {
			if (reversed) {
				frameIndex--;
				if (frameIndex < 0) frameIndex = getFrameCount() - 1;
			} else {
				frameIndex = (frameIndex + 1) % getFrameCount();
			}
			timing = false;
			atEnd = false;
			return;
		}
		// Without looping the index stops at the first or last frame and atEnd is set instead of
		// moving.
		if (reversed) {
			if (frameIndex > 0) {
				frameIndex--;
				atEnd = false;
			} else {
				atEnd = true;
			}
		} else {
			if (frameIndex < getFrameCount() - 1) {
				frameIndex++;
				atEnd = false;
			} else {
				atEnd = true;
			}
		}
	}

	/**
	 * The first call after a frame change only records now; later calls move one frame once
	 * elapsed time reaches the frame's delay for type 1 sequences, or frameInterval otherwise. At
	 * most one frame advances per call.
	 */
	public void advance(long now)
	{
		if (!isRunning()) return;

		if (isWideFormat()) {
			if (!timing) {
				timing = true;
				lastTick = now;
			}
			int delay = getFrameDelay();
			if ((now - lastTick) >= delay) {
				nextFrame();
				lastTick = now;
			}
		} else {
			if (!timing) {
				timing = true;
				lastTick = now;
			}
			if ((now - lastTick) >= frameInterval) {
				nextFrame();
				lastTick = now;
			}
		}
	}

	public void tick()
	{
		if (!isRunning()) return;
		advance(System.currentTimeMillis());
	}

	/**
	 * Type 1 rows hold pairs, so frame 2's part id is read from element 4 + 4 = 8 instead of 6.
	 */
	public int getPartId(int index)
	{
		if (!isWideFormat())
			return sequences[sequenceIndex][4 + index];
		return sequences[sequenceIndex][4 + (index << 1)];
	}

	public int getCurrentPart() {
		if (!isWideFormat())
			return sequences[sequenceIndex][4 + frameIndex];
		return sequences[sequenceIndex][4 + (frameIndex << 1)];
	}

	public int getFrameCount() {
		return sequences[sequenceIndex][1];
	}

	public boolean isWideFormat() {
		return sequences[sequenceIndex][2] == 1;
	}

	public int getFrameDelay() {
		return sequences[sequenceIndex][4 + (frameIndex << 1) + 1];
	}

	/**
	 * Copies from the current part's box list, which follows its rects: with 2 rects, box 1 starts
	 * at 8 + 8 + 4 = 20. Returns null when index is at or past the box count.
	 */
	public short[] getBox(int index)
	{
		short[] rect = new short[4];
		int part = getCurrentPart();
		short boxCount = parts[part][2];
		short rectCount = parts[part][1];
		if (index >= boxCount) return null;
		if (boxCount != 0) {
			System.arraycopy(parts[part], 8 + rectCount * 4 + index * 4, rect, 0, rect.length);
		}
		return rect;
	}

	public int getBoxCount() {
		return parts[getCurrentPart()][2];
	}

	/**
	 * Edges are inclusive, so rectangles that only touch count: a 10-wide box at x 0 and one at x
	 * 10 overlap.
	 */
	public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return (y2 + h2) >= y1 && y2 <= (y1 + h1) && (x2 + w2) >= x1 && x2 <= (x1 + w1);
	}

	public int getMinX() {
		return parts[getCurrentPart()][6] + offsetX;
	}

	public int getMaxX() {
		return parts[getCurrentPart()][7] + offsetX;
	}

	public int getFrameWidth() {
		return getMaxX() - getMinX();
	}

	public int getPartWidth(int index) {
		return parts[getPartId(index)][7] - parts[getPartId(index)][6];
	}

	public int getPartHeight(int index) {
		return parts[getPartId(index)][5] - parts[getPartId(index)][4];
	}

	/**
	 * Draws the current frame at dstX, dstY less posX and posY. Each rect entry holds an image
	 * index, x and y offsets and flags; entries whose bounding box misses the clip are skipped.
	 */
	public void draw(Graphics g, int dstX, int dstY)
	{
		if (g == null) throw new NullPointerException();
		if (!visible) return;

		dstX -= posX;
		dstY -= posY;

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int transform = getSequenceTransform();

		if (transform == 0) {
			int part = getCurrentPart();
			short rectCount = parts[part][1];
			int idx = 8;
			for (int i = 0; i < rectCount; i++, idx += 4) {
				if (multiImage) {
					short imgIdx = parts[part][idx];
					int x = dstX + parts[part][1 + idx];
					int y = dstY + parts[part][2 + idx];
					short flags = parts[part][3 + idx];
					int srcX = 0;
					int srcY = 0;
					int srcW = images[imgIdx].getWidth();
					int srcH = images[imgIdx].getHeight();
					int relX, relY;
					// Flag bit 0x04 swaps width and height for the bounding box used in the clip
					// test.
					if ((flags & 0x04) != 0) {
						relX = srcH;
						relY = srcW;
					} else {
						relX = srcW;
						relY = srcH;
					}
					if (overlaps(x, y, relX, relY, clipX, clipY, clipW, clipH)) {
						drawPart(g, images[imgIdx], srcX, srcY, srcW, srcH, flags, x, y, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					short imgIdx = parts[part][idx];
					int x = dstX + parts[part][1 + idx];
					int y = dstY + parts[part][2 + idx];
					short flags = parts[part][3 + idx];
					short srcX = imageRects[imgIdx][0];
					short srcY = imageRects[imgIdx][1];
					short srcW = imageRects[imgIdx][2];
					short srcH = imageRects[imgIdx][3];
					short relX, relY;
					if ((flags & 0x04) != 0) {
						relX = srcH;
						relY = srcW;
					} else {
						relX = srcW;
						relY = srcH;
					}
					if (overlaps(x, y, relX, relY, clipX, clipY, clipW, clipH)) {
						drawPart(g, sheet, srcX, srcY, srcW, srcH, flags, x, y, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else {
			// mirror/rotate every part around the sprite origin
			int part = getCurrentPart();
			short rectCount = parts[part][1];
			int idx = 8;
			for (int i = 0; i < rectCount; i++, idx += 4) {
				if (multiImage) {
					short imgIdx = parts[part][idx];
					int x = dstX + parts[part][1 + idx];
					int y = dstY + parts[part][2 + idx];
					short flags = parts[part][3 + idx];
					int srcX = 0;
					int srcY = 0;
					int srcW = images[imgIdx].getWidth();
					int srcH = images[imgIdx].getHeight();
					int relX, relY;
					if ((flags & 0x04) != 0) {
						relX = srcH;
						relY = srcW;
					} else {
						relX = srcW;
						relY = srcH;
					}
					// px and py are the negated offsets; for transform 2 with offset 5, width 10
					// and dstX 100, the part moves from 105..115 to 100 - (10 + 5) = 85, covering
					// 85..95.
					int px = dstX - x;
					int py = dstY - y;
					// Combines the part's own flags with the sequence transform, so every flag
					// value used must have a table row.
					short newFlags = (short)transformTable[flags][transform];
					switch (transform) {
						case 1: y = dstY - (relY - py); break;
						case 2: x = dstX - (relX - px); break;
						case 3: x = dstX - (relX - px); y = dstY - (relY - py); break;
						// Transforms 4 to 7 swap the axes: the y offset sets the new x and the x
						// offset sets the new y.
						case 4: x = dstX - py; y = dstY - px; break;
						case 5: x = dstX - (relY - py); y = dstY - px; break;
						case 6: x = dstX - py; y = dstY - (relX - px); break;
						case 7: x = dstX - (relY - py); y = dstY - (relX - px); break;
					}
					int rotW, rotH;
					if ((newFlags & 0x04) != 0) {
						rotW = srcH;
						rotH = srcW;
					} else {
						rotW = srcW;
						rotH = srcH;
					}
					if (overlaps(x, y, rotW, rotH, clipX, clipY, clipW, clipH)) {
						drawPart(g, images[imgIdx], srcX, srcY, srcW, srcH, newFlags, x, y, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					short imgIdx = parts[part][idx];
					int x = dstX + parts[part][1 + idx];
					int y = dstY + parts[part][2 + idx];
					short flags = parts[part][3 + idx];
					short srcX = imageRects[imgIdx][0];
					short srcY = imageRects[imgIdx][1];
					short srcW = imageRects[imgIdx][2];
					short srcH = imageRects[imgIdx][3];
					short relX, relY;
					if ((flags & 0x04) != 0) {
						relX = srcH;
						relY = srcW;
					} else {
						relX = srcW;
						relY = srcH;
					}
					int px = dstX - x;
					int py = dstY - y;
					short newFlags = (short)transformTable[flags][transform];
					switch (transform) {
						case 1: y = dstY - (relY - py); break;
						case 2: x = dstX - (relX - px); break;
						case 3: x = dstX - (relX - px); y = dstY - (relY - py); break;
						case 4: x = dstX - py; y = dstY - px; break;
						case 5: x = dstX - (relY - py); y = dstY - px; break;
						case 6: x = dstX - py; y = dstY - (relX - px); break;
						case 7: x = dstX - (relY - py); y = dstY - (relX - px); break;
					}
					short rotW, rotH;
					if ((newFlags & 0x04) != 0) {
						rotW = srcH;
						rotH = srcW;
					} else {
						rotW = srcW;
						rotH = srcH;
					}
					if (overlaps(x, y, rotW, rotH, clipX, clipY, clipW, clipH)) {
						drawPart(g, sheet, srcX, srcY, srcW, srcH, newFlags, x, y, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	public static void drawPart(Graphics g, Image img, int srcX, int srcY, int w, int h,
	                            int transform, int dstX, int dstY, int anchor)
	{
		GfxUtil.drawImageRegion(g, img, dstX, dstY, srcX, srcY, w, h, transform, anchor);
	}

	/**
	 * True on the last frame going forward or frame 0 in reverse, whether or not the sprite loops
	 * or atEnd is set.
	 */
	public boolean isAtBoundary()
	{
		if (reversed) {
			if (getFrame() == 0) return true;
		} else {
			if (getFrame() == getFrameCount() - 1) return true;
		}
		return false;
	}

	public void setReversed(boolean rev) {
		reversed = rev;
	}

	public boolean isReversed() {
		return reversed;
	}
}
