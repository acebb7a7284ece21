/*
 * Draws one tile-sized cell of a sprite sheet placed in map space. draw cuts frame number frame
 * out of the sheet in row-major order and draws it with the stored transform. screenX and screenY
 * turn the map offset into screen coordinates using the map view and camera offset. The copy
 * constructor takes every attribute except the offset and lets the sheet and transform be
 * replaced.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteCell implements Renderable {

    //生成地图的层---------s
    private SpriteSheet sheet;
    //附加属性
    private int frame = -1;
    private int transform;
    private int cellWidth;
    private int cellHeight;
    private int offsetX;
    private int offsetY;
    private byte state;
    private byte mode;
    private short layer;
    private byte priority;

    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    public boolean isActive() {
        return getState() != 0;
    }

    public void setMode(byte modes) {
        mode = modes;
        // Mode 0 sinks the cell to layer -11 and mode 2 raises it to 20000, while mode 1 keeps the
        // current layer.
        if (mode == 0) {
            setLayer(-11);
        } else if (mode == 1) {
        } else if (mode == 2) {
            setLayer(20000);
        }

    }

    public void setPriority(byte prioritys) {
        priority = prioritys;
    }

    public SpriteCell(SpriteSheet sheet, int transform) {
        this.sheet = sheet;
        this.transform = transform;
    }

    public SpriteCell(SpriteSheet sheet, SpriteCell o, int transform) {
        this.sheet = sheet;
        this.transform = transform;
        state = o.state;
        mode = o.mode;
        priority = o.priority;
        cellWidth = o.cellWidth;
        cellHeight = o.cellHeight;
        frame = o.frame;
        layer = o.layer;
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public void setCellHeight(int cellHeight) {
        this.cellHeight = cellHeight;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public int getOffsetY() {
        return offsetY;
    }
    //生成地图的层---------e

    public void draw(Graphics g, int x, int y) {
        // Frames count across rows: with 4 columns and 16-pixel cells, frame 6 comes from x 32, y
        // 16.
        ImageUtil.drawRegion(g, sheet.getImage(), x, y, cellWidth * (frame % sheet.getCols()), cellHeight * (frame / sheet.getCols()), cellWidth, cellHeight, transform, Graphics.TOP | Graphics.LEFT);
    }

    public int screenX() {
        // Without a map view, the position is reported as 0.
        if (MapScene.mapView == null) {
            return 0;
        }
        return getOffsetX() - MapScene.mapView.getViewX() + MapScene.cameraOffsetX;
    }

    public int screenY() {
        if (MapScene.mapView == null) {
            return 0;
        }
        return getOffsetY() - MapScene.mapView.getViewY() + MapScene.cameraOffsetY;
    }

    public int bottom() {
        return getOffsetY() + cellHeight;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int z) {
        // The layer is stored as a short, so values outside its range wrap.
        layer = (short) z;
    }
}
