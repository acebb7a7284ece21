/*
 * Stores a map's tiles as one row-major SpriteCell array, with the column count taken from
 * mapInfo. setTiles must be called before getTile or getTiles.
 */
package unnamed;

import java.util.Vector;

public class TileMap {
    private TileMap2 mapInfo;
    private SpriteCell[] tiles;
    private byte[] data;

    public TileMap(TileMap2 mapInfo) {
        this.mapInfo = mapInfo;
    }

    public SpriteCell getTile(int row, int col) {
        // Row 2, column 3 on a 10-column map reads index 23.
        return tiles[(row * mapInfo.getColumns()) + col];
    }

    public SpriteCell[] getTiles() {
        Vector v = new Vector();
        // Empty cells are skipped, so the result holds only the tiles that are set.
        for (int i = 0; i < tiles.length; i++) {
            if (tiles[i] != null) {
                v.addElement(tiles[i]);
            }
        }
        SpriteCell[] result = new SpriteCell[v.size()];
        for (int i = 0; i < v.size(); i++) {
            result[i] = (SpriteCell) v.elementAt(i);
        }
        return result;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setTiles(SpriteCell[] tiles) {
        this.tiles = tiles;
    }
}
