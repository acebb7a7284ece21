/*
 * Loads a tile map from a binary resource and draws it through a view rectangle. loadMap builds
 * the tilesets, each layer's tile bytes and cells, the object list and the trigger calls, then
 * computes the size in pixels and creates a shared renderer. drawMap works out the visible rows
 * and columns from the view, lets the renderer paint, then draws layers and the listener over it.
 * reset clears a loaded map and sizes the view to the screen; until it runs, the view width and
 * height are zero. The renderer is static, so the map loaded or initialized last owns it for every
 * instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap2 {

    private TileMap[] layers;
    private SpriteSheet[] tilesets;
    private byte tileWidth;
    private byte tileHeight;
    private short viewX;
    private short viewY;
    private short viewWidth;
    private short viewHeight;
    private short columns;
    private short rows;
    /**
     * Set only after a load has read its whole resource, as tileWidth * columns.
     */
    private int pixelWidth;
    private int pixelHeight;
    /**
     * Shared by all instances; drawMap skips it while it is null.
     */
    private static TileRenderer renderer;
    /**
     * loadMap appends to this list and reset empties it, so loading twice without reset keeps both
     * maps' objects.
     */
    public Vector objects = new Vector();
    private Drawable listener;
    private EventHandler triggers;

    public void setListener(Drawable listener) {
        this.listener = listener;
    }

    public void setTriggers(EventHandler triggers) {
        this.triggers = triggers;
    }

    public byte getTileWidth() {
        return tileWidth;
    }

    public byte getTileHeight() {
        return tileHeight;
    }

    public TileMap getLayer(int index) {
        return layers[index];
    }

    public int getLayerCount() {
        // Returns -1 before any load or after reset, so no layers can be told apart from zero
        // layers.
        if (layers == null) return -1;
        return layers.length;
    }

    public int getColumns() {
        return columns;
    }

    public short getRows() {
        return rows;
    }

    public short getViewX() {
        return viewX;
    }

    public short getViewY() {
        return viewY;
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public int getPixelHeight() {
        return pixelHeight;
    }

    /**
     * Takes y before x. The first matching object wins, and null means no object sits at that
     * spot.
     */
    public SiteInfo findObject(int y, int x) {
        SiteInfo result = null;
        for (int i = 0; i < objects.size(); i++) {
            SiteInfo info = (SiteInfo) objects.elementAt(i);
            if (info.getSiteX() == x && info.getSiteY() == y) {
                result = info;
                break;
            }
        }
        return result;
    }

    public void followView(int dx, int dy) {
        // Adds the camera offset to the shift, and setView then clamps the result to the map.
        setView(viewX + dx + MapScene.cameraOffsetX, viewY + dy + MapScene.cameraOffsetY);
    }

    public void scrollBy(int dx, int dy) {
        // Unlike setView, this does no clamping, so the view can leave the map.
        viewX += dx;
        viewY += dy;
    }

    public void setView(int x, int y) {
        if (x < 0) {
            viewX = 0;
        } else if (x + viewWidth > pixelWidth) {
            viewX = (short) (pixelWidth - viewWidth);
            if (viewX < 0) viewX = 0;
        } else {
            viewX = (short) x;
        }
        if (y < 0) {
            viewY = 0;
        } else if (y + viewHeight > pixelHeight) {
            viewY = (short) (pixelHeight - viewHeight);
            if (viewY < 0) viewY = 0;
        } else {
            viewY = (short) y;
        }
    }

    /**
     * Null when no tileset has this id.
     */
    private SpriteSheet findTileset(byte id) {
        for (int i = 0; i < tilesets.length; i++) {
            if (tilesets[i].getId() == id) {
                return tilesets[i];
            }
        }
        return null;
    }

    public static void initRenderer(TileMap2 map) {
        renderer = new TileRenderer(map);
        // The clip is the smaller of screen and map in each direction, while the buffer always
        // matches the screen.
        renderer.setClip(0, 0,
                Math.min(GameController.screenWidth, map.getPixelWidth()),
                Math.min(GameController.screenHeight, map.getPixelHeight()));
        renderer.createBuffer(GameController.screenWidth, GameController.screenHeight);
    }

    /**
     * Format: rows, columns, tile width and height, and tilesets (name and id). Then layers: one
     * byte per cell, followed by a tileset id, index and mirror for each cell that is not -1.
     * Then objects and triggers. setTriggers must come before loading a map with triggers. Errors
     * are printed and leave a partial map.
     */
    public void loadMap(String resource) {
        InputStream stream = GfxUtil.getResourceStream(resource);
        DataInputStream dataStream = new DataInputStream(stream);
        try {
            try {
                rows = dataStream.readShort();
                columns = dataStream.readShort();
                tileWidth = dataStream.readByte();
                tileHeight = dataStream.readByte();
                byte tilesetCount = dataStream.readByte();
                // The tileset count is a signed byte.
                tilesets = new SpriteSheet[tilesetCount];
                byte[] tilesetIds = new byte[tilesetCount];
                for (int i = 0; i < tilesets.length; i++) {
                    String name = dataStream.readUTF();
                    tilesetIds[i] = dataStream.readByte();
                    System.out.println(new StringBuffer().append("ID: ").append(tilesetIds[i]).append(" ---------------: ").append(name).toString());
                    Image image = ImageUtil.loadImage(new StringBuffer().append("/tilesets/").append(name).append(".png").toString());
                    tilesets[i] = new SpriteSheet(image, new StringBuffer().append("/tilesets/").append(name).append(".p").toString(), tileWidth, tileHeight);
                    tilesets[i].setId(tilesetIds[i]);
                }
                layers = new TileMap[dataStream.readByte()];
                for (int i = 0; i < layers.length; i++) {
                    // Cells are stored row by row, so index j is row * columns + column.
                    byte[] mapData = new byte[rows * columns];
                    SpriteCell[] tiles = new SpriteCell[mapData.length];
                    for (int j = 0; j < mapData.length; j++) {
                        mapData[j] = dataStream.readByte();
                    }
                    for (int j = 0; j < mapData.length; j++) {
                        // A cell byte of -1 has no tile record in the stream and leaves its
                        // SpriteCell null.
                        if (mapData[j] != -1) {
                            byte tilesetId = dataStream.readByte();
                            short tileIndex = dataStream.readShort();
                            byte mirror = dataStream.readByte();
                            SpriteSheet tileset = findTileset(tilesetId);
                            tiles[j] = new SpriteCell(tileset, tileset.getCell(tileIndex), mirror);
                            // The offset comes from the cell index: with 20 columns and 16-pixel
                            // tiles, j = 45 is column 5, row 2, at (80, 32).
                            tiles[j].setOffset((j % columns) * tileWidth, (j / columns) * tileHeight);
                        }
                    }
                    layers[i] = new TileMap(this);
                    layers[i].setData(mapData);
                    layers[i].setTiles(tiles);
                }
                // Each tileset's cell table is dropped only after every layer has taken its cells;
                // getCell is called only above this point.
                for (int i = 0; i < tilesets.length; i++) {
                    tilesets[i].setCells(null);
                }
                short objectCount = dataStream.readShort();
                for (int i = 0; i < objectCount; i++) {
                    short objKind = dataStream.readShort();
                    short objX = dataStream.readShort();
                    short objY = dataStream.readShort();
                    String objInfo = dataStream.readUTF();
                    objects.addElement(new SiteInfo(objKind, objX, objY, objInfo));
                }
                short triggerCount = dataStream.readShort();
                for (int i = 0; i < triggerCount; i++) {
                    byte triggerKind = dataStream.readByte();
                    byte triggerSequence = dataStream.readByte();
                    short triggerX = dataStream.readShort();
                    short triggerY = dataStream.readShort();
                    String triggerData = dataStream.readUTF();
                    int triggerValue = dataStream.readInt();
                    triggers.handle(triggerKind, triggerSequence, triggerX, triggerY, triggerData, triggerValue);
                }
                System.out.println(new StringBuffer().append("row: ").append(rows).toString());
                System.out.println(new StringBuffer().append("column: ").append(columns).toString());
                // Computed last, so a read error leaves the pixel size and the renderer as they
                // were before the call.
                pixelWidth = tileWidth * columns;
                pixelHeight = tileHeight * rows;
                initRenderer(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable th) {
            try {
                dataStream.close();
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            throw th;
        }
        try {
            dataStream.close();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void drawMap(Graphics g) {
        // Finds the visible range: with viewX 100, 16-pixel tiles and viewWidth 240, columns 6 to
        // 21 are visible, clamped to the last column.
        int startCol = viewX / tileWidth;
        int startRow = viewY / tileHeight;
        int endCol = (viewX + viewWidth) / tileWidth;
        int endRow = (viewY + viewHeight) / tileHeight;
        int firstCol = Math.max(0, startCol);
        int minCol = Math.min(columns - 1, firstCol);
        int firstEnd = Math.max(0, endCol);
        int maxCol = Math.min(columns - 1, firstEnd);
        int firstRow = Math.max(0, startRow);
        int minRow = Math.min(rows - 1, firstRow);
        int firstRowEnd = Math.max(0, endRow);
        int maxRow = Math.min(rows - 1, firstRowEnd);
        // Screen position of the first visible tile; in the example above, 6 * 16 - 100 = -4, so
        // the first column starts 4 pixels left of the edge.
        int baseX = minCol * tileWidth - viewX;
        int baseY = minRow * tileHeight - viewY;
        // clipRect intersects the current clip with the view, so any clip the caller set still
        // applies.
        g.clipRect(0, 0, viewWidth, viewHeight);
        if (renderer != null) {
            renderer.setPosition(getViewX(), getViewY());
            renderer.update();
            renderer.paint(g);
        }
        // The upper bounds are passed one past the last visible row and column, as exclusive
        // limits.
        drawLayers(g, baseX, baseY, minCol, minRow, maxCol + 1, maxRow + 1);
    }

    private void drawLayers(Graphics g, int baseX, int baseY, int minCol, int minRow, int maxCol, int maxRow) {
        if (layers == null) return;
        int x = baseX;
        int y = baseY;
        // With a buffered renderer, layer 0 is already drawn by it
        int startLayer = 1;
        if (renderer == null) startLayer = 0;
        for (int layer = startLayer; layer < layers.length; layer++) {
            if (layers[layer] == null) continue;
            // Each layer starts again at the top row position.
            y = baseY;
            for (int row = minRow; row < maxRow; row++) {
                for (int col = minCol; col < maxCol; col++) {
                    SpriteCell tile = layers[layer].getTile(row, col);
                    if (tile != null && startLayer == 0 && layer == 0) {
                        tile.setOffset(x, y);
                        tile.draw(g, x, y);
                    }
                    x += tileWidth;
                }
                // x returns to the first column at the end of each row, and y moves down one tile.
                x = baseX;
                y += tileHeight;
            }
        }
        // The listener draws after all layers, on top of the tiles.
        if (listener != null) listener.draw(g);
    }

    public void reset() {
        objects.removeAllElements();
        // The renderer is cleared here and created again only by initRenderer at the end of a load
        // that succeeds.
        renderer = null;
        layers = null;
        tilesets = null;
        viewX = 0;
        viewY = 0;
        viewWidth = (short) GameController.screenWidth;
        viewHeight = (short) GameController.screenHeight;
    }
}
