/*
 * Keeps a wrap-around cache of map layer 0 in an off-screen image, where tile (col, row) always
 * occupies pixel (col * tileWidth % bufferWidth, row * tileHeight % bufferHeight). The constructor
 * reads the map sizes, and createBuffer must run before update or paint. update compares the tile
 * under the position from setPosition with the last one. It redraws the whole buffer on the first
 * call or after a large jump, and otherwise redraws only the newly exposed column and row strips.
 * paint unwraps the cache onto the screen by drawing it at four offsets, skipping any that miss
 * the setClip rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 基于缓冲的瓦片地图渲染器。
 * 预先将底层图层的瓦片绘制到缓冲区中，以提高渲染效率。
 */
public class TileRenderer {

    /** 渲染位置 */
    int posX;
    int posY;

    /** 上一次渲染位置 */
    int lastX;
    int lastY;

    /** 上一次渲染所基于的瓦片坐标 */
    int lastTileX;
    int lastTileY;

    /** 用于渲染的缓冲图像 */
    Image buffer;

    /** 缓冲区宽度 */
    int bufferWidth;

    /** 缓冲区高度 */
    int bufferHeight;

    /** 缓冲区可容纳的瓦片列数 */
    int tilesAcross;

    /** 缓冲区可容纳的瓦片行数 */
    int tilesDown;

    /** 缓冲图像对应的 Graphics 实例 */
    Graphics bufferGraphics;

    /** 渲染裁剪区域X */
    int clipX;

    /** 渲染裁剪区域Y */
    int clipY;

    /** 渲染裁剪区域宽度 */
    int clipWidth;

    /** 渲染裁剪区域高度 */
    int clipHeight;

    /** 瓦片地图数据源，TileMap2 的实例 */
    TileMap2 source;

    /** 瓦片宽度 */
    int tileWidth;

    /** 瓦片高度 */
    int tileHeight;

    /** 地图列数 */
    int mapColumns;

    /** 地图行数 */
    int mapRows;

    /**
     * 初始化渲染器，根据瓦片地图设置地图尺寸和瓦片尺寸。
     */
    public void init() {
        mapColumns = source.getColumns();
        mapRows = source.getRows();

        tileWidth = source.getTileWidth();
        tileHeight = source.getTileHeight();

        // -1 means nothing has been drawn yet, which makes the next update redraw the full buffer.
        lastTileX = -1;
        lastTileY = -1;

        lastX = -1;
        lastY = -1;
    }

    /**
     * 创建渲染器实例。
     *
     * @param mapData 瓦片地图实例。
     */
    public TileRenderer(TileMap2 mapData) {
        source = mapData;
        init();
    }

    /**
     * 设置渲染位置。
     *
     * @param tx 新的X坐标。
     * @param ty 新的Y坐标。
     */
    public void setPosition(int tx, int ty) {
        posX = tx;
        posY = ty;
    }

    /**
     * 设置渲染裁剪区域。
     *
     * @param dx 左上角X坐标。
     * @param dy 左上角Y坐标。
     * @param dw 宽度。
     * @param dh 高度。
     */
    public void setClip(int dx, int dy, int dw, int dh) {
        clipX = dx;
        clipY = dy;
        clipWidth = dw;
        clipHeight = dh;
    }

    /**
     * 创建用于渲染的缓冲图像。
     *
     * @param width  缓冲宽度。
     * @param height 缓冲高度。
     */
    public void createBuffer(int width, int height) {
        // One spare column and row beyond the view, plus one more when the size is not a tile
        // multiple: 176 pixels of 16-pixel tiles gives 176 / 16 + 1 = 12 columns (192 pixels),
        // while 180 pixels gives 13.
        tilesAcross = (width / tileWidth) + 1;
        if (width % tileWidth != 0) tilesAcross++;
        tilesDown = (height / tileHeight) + 1;
        if (height % tileHeight != 0) tilesDown++;
        bufferWidth = tilesAcross * tileWidth;
        bufferHeight = tilesDown * tileHeight;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setColor(0x000000);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * 更新缓冲区，根据当前位置重新绘制需要更新的瓦片区域。
     */
    public void update() {
        int n = posX / tileWidth;
        int i1 = posY / tileHeight;
        int m = lastX / tileWidth;
        int j1 = lastY / tileHeight;
        // Inside the same tile as last time, nothing needs redrawing; only the pixel position is
        // recorded.
        if (n == lastTileX && i1 == lastTileY) {
            lastX = posX;
            lastY = posY;
            return;
        }
        // The first update after init, or a move of a full buffer width or height in tiles, leaves
        // nothing reusable, so the whole area from the current tile onward is redrawn.
        if ((lastTileX == -1 && lastTileY == -1)
                || Math.abs(n - m) >= tilesAcross
                || Math.abs(i1 - j1) >= tilesDown) {
            redrawRegion(n, i1, n + tilesAcross, i1 + tilesDown);
        } else {
            // k1 and k2 are the lower and higher of the old and new tile columns, and j2 and l2
            // are the same for rows.
            int k1 = posX >= lastX ? m : n;
            int j2 = posY >= lastY ? j1 : i1;
            int k2 = n + m - k1;
            int l2 = i1 + j1 - j2;
            // Column strip, spanning tilesDown rows from the current row. Moving right from column
            // 5 to 6 with 12 columns gives columns 17 up to 18, the column entering on the right;
            // moving left from 6 to 5 gives column 5.
            int i3 = lastX < posX ? k1 + tilesAcross : k1;
            int j3 = (i3 - k1) + k2;
            // Movement inside one column gives an empty range, which is widened to the
            // leading-edge column; it stays empty when x did not change.
            if (i3 == j3) {
                if (posX > lastX) i3--;
                else if (posX < lastX) j3++;
            }
            int k3 = lastY <= posY ? l2 : j2;
            redrawRegion(i3, k3, j3, k3 + tilesDown);
            // Row strip over columns k2 up to k1 + tilesAcross. Moving down from row 3 to 4 covers
            // row 4 + tilesDown - 1, and moving up from 4 to 3 covers row 3.
            int l3 = k2;
            int i4 = k1 + tilesAcross;
            int j4 = lastY < posY ? j2 + tilesDown : j2;
            int k4 = lastY < posY ? l2 + tilesDown : l2;
            if (j4 == k4) {
                if (posY > lastY) j4--;
                else if (posY < lastY) k4++;
            }
            redrawRegion(l3, j4, i4, k4);
        }
        lastTileX = n;
        lastTileY = i1;
        lastX = posX;
        lastY = posY;
    }

    /**
     * 重绘指定区域的瓦片到缓冲区。
     *
     * @param startCol 起始列。
     * @param startRow 起始行。
     * @param endCol   结束列（不含）。
     * @param endRow   结束行（不含）。
     */
    public void redrawRegion(int startCol, int startRow, int endCol, int endRow) {
        // Ranges are clamped to the map, and a range with no columns or rows draws nothing.
        if (startCol < 0) startCol = 0;
        if (startRow < 0) startRow = 0;
        if (endCol > mapColumns) endCol = mapColumns;
        if (endRow > mapRows) endRow = mapRows;
        if (startCol == endCol || startRow == endRow) return;
        for (int row = startRow; row < endRow; row++) {
            for (int col = startCol; col < endCol; col++) {
                // Wraps into the ring: with 16-pixel tiles and a 192-pixel buffer, column 13 lands
                // at 208 % 192 = 16.
                int bufferX = (col * tileWidth) % bufferWidth;
                int bufferY = (row * tileHeight) % bufferHeight;

                // 只绘制底层图层（index=0）
                TileMap tileMap = source.getLayer(0);
                byte tw = source.getTileWidth();
                byte th = source.getTileHeight();

                // Each slot is cleared to black first, so an empty cell does not keep the tile
                // previously cached there; the clip is reopened to the whole buffer before the
                // tile is drawn.
                bufferGraphics.setColor(0x000000);
                bufferGraphics.setClip(bufferX, bufferY, tw, th);
                bufferGraphics.fillRect(bufferX, bufferY, tw, th);

                bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                SpriteCell sprite = tileMap.getTile(row, col);
                if (sprite != null) {
                    sprite.setOffset(bufferX, bufferY);
                    sprite.draw(bufferGraphics, bufferX, bufferY);
                }
            }
        }
    }

    /**
     * 绘制缓冲图像到指定的Graphics对象。
     *
     * @param g 绘制时使用的Graphics对象。
     */
    public void paint(Graphics g) {
        // xOffset is where the screen's left edge falls inside the ring, shifted by the camera.
        // With bufferWidth 192, posX 200 and camera offset 0, xOffset is 8, xMid 184 and xMidRight
        // 8. The buffer drawn at -8 shows slots 8 to 191 at screen 0 to 183, and drawn at 184 it
        // shows slots 0 to 7 from screen 184. Rows work the same way.
        int xOffset = (posX % bufferWidth) - MapScene.cameraOffsetX;
        int yOffset = (posY % bufferHeight) - MapScene.cameraOffsetY;
        int xMid = bufferWidth - xOffset;
        int xMidRight = bufferWidth - xMid;
        int yMid = bufferHeight - yOffset;
        int yMidBottom = bufferHeight - yMid;
        drawPart(g, 0, 0, xMid, yMid, -xOffset, -yOffset);
        drawPart(g, xMid, 0, xMidRight, yMid, xMid, -yOffset);
        drawPart(g, 0, yMid, xMid, yMidBottom, -xOffset, yMid);
        drawPart(g, xMid, yMid, xMidRight, yMidBottom, xMid, yMid);
    }

    /**
     * 当指定区域与裁剪区域相交时，绘制缓冲图像。
     *
     * @param g  Graphics对象。
     * @param regionX      区域X起始。
     * @param regionY      区域Y起始。
     * @param regionWidth  区域宽度。
     * @param regionHeight 区域高度。
     * @param destX        目标X坐标。
     * @param destY        目标Y坐标。
     */
    public void drawPart(Graphics g, int regionX, int regionY, int regionWidth, int regionHeight, int destX, int destY) {
        // The trimmed width and height only decide whether to draw. The whole buffer is drawn with
        // its top-left at destX, destY.
        if (regionX < clipX) {
            regionWidth -= clipX - regionX;
            regionX = clipX;
        }
        if (regionY < clipY) {
            regionHeight -= clipY - regionY;
            regionY = clipY;
        }
        if (regionX + regionWidth > clipX + clipWidth) regionWidth = (clipX + clipWidth) - regionX;
        if (regionY + regionHeight > clipY + clipHeight) regionHeight = (clipY + clipHeight) - regionY;
        // A quadrant with zero size, or one lying wholly outside the clip rectangle, is skipped.
        if (regionWidth <= 0 || regionHeight <= 0) return;
        g.drawImage(buffer, destX, destY, Graphics.TOP | Graphics.LEFT);
    }
}
