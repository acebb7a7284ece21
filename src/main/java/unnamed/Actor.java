/*
 * Map entity with pixel coordinates and an optional Sprite. Positions are kept as shorts. Tile and
 * screen conversions read the tile size, view origin and camera offset from the static MapScene
 * and its mapView, so mapView must be set before the tile methods run. Every sprite call is
 * skipped when no sprite is attached.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Actor implements Renderable {
    protected boolean solid = true;
    protected short id;
    protected Sprite sprite;
    public short zOrder;
    public short kind;
    public short positionX;
    public short positionY;
    public byte cellWidth = 14;
    public byte cellHeight = 5;

    public Actor() {
    }

    public Actor(String spritePath, String imagePath) {
        sprite = GfxUtil.createSprite(spritePath, imagePath);
    }

    public boolean isSolid() {
        return solid;
    }

    public void setSolid(boolean flag) {
        solid = flag;
    }

    public void setId(int id) {
        // The id and coordinates are stored as short, so values outside -32768..32767 wrap.
        this.id = (short) id;
    }

    public short getId() {
        return id;
    }

    public void setSprite(Sprite icon) {
        sprite = icon;
    }

    public Sprite getSprite() {
        return sprite;
    }

    public void setPosition(int x, int y) {
        this.positionX = (short) x;
        this.positionY = (short) y;
    }

    // places the actor centred horizontally on the tile, standing on its bottom edge
    public void setTilePosition(int column, int row) {
        // With 16 by 16 tiles, setTilePosition(3, 2) gives x = 48 + 8 = 56 and y = 3 * 16 = 48.
        setPosition(column * MapScene.mapView.getTileWidth() + MapScene.mapView.getTileWidth() / 2,
                (row + 1) * MapScene.mapView.getTileHeight());
    }

    public int getRow() {
        // Integer division maps a pixel to its tile: with 16-pixel tiles, y 47 is row 2, while a y
        // exactly on a tile's top edge, such as 48, counts as the next row.
        return positionY / MapScene.mapView.getTileHeight();
    }

    public int getColumn() {
        return positionX / MapScene.mapView.getTileWidth();
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public void animate() {
        if (sprite != null) {
            sprite.tick();
        }
    }

    public void draw(Graphics graphics, int x, int y) {
        if (sprite != null) {
            sprite.draw(graphics, x, y);
        }
    }

    public void advance() {
        if (sprite != null) {
            sprite.tick();
        }
    }

    public void setSpriteVisible(boolean visible) {
        if (sprite != null) {
            sprite.setVisible(visible);
        }
    }

    public boolean isSpriteVisible() {
        if (sprite == null) {
            return false;
        }
        return sprite.isVisible();
    }

    public void setSpriteSequence(int sequence) {
        if (sprite != null) {
            sprite.setSequence(sequence);
        }
    }

    public int getSpriteSequence() {
        if (sprite != null) {
            return sprite.getSequence();
        }
        // -1 means that no sprite is attached.
        return -1;
    }

    /**
     * Converts map x to screen x by subtracting the view's left edge and adding the camera offset,
     * e.g. 100 - 40 + 8 = 68; it returns 0 when there is no map view.
     */
    public int screenX() {
        if (MapScene.mapView == null) {
            return 0;
        }
        return positionX - MapScene.mapView.getViewX() + MapScene.cameraOffsetX;
    }

    public int screenY() {
        if (MapScene.mapView == null) {
            return 0;
        }
        return positionY - MapScene.mapView.getViewY() + MapScene.cameraOffsetY;
    }

    /**
     * The y coordinate is the actor's foot line, where setTilePosition places it, so this returns
     * the same value as getPositionY.
     */
    public int bottom() {
        return getPositionY();
    }

    public int getLayer() {
        return zOrder;
    }

    public void setLayer(int layer) {
        zOrder = (short) layer;
    }
}
