/*
 * Walks five lists of space-separated strings plus two fixed arrays, splitting each entry and
 * passing its parts to the game's own loaders: GfxUtil for images, sprites and music streams,
 * Archive for scripts, DataTable for rows, and the shared map view for maps. Each assertion
 * carries the resource path as its message, so a failure names the missing or undersized resource.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The shipped resource set, read through the game's own loaders: every path the jobs load, with
 * the ids the scripts and /data tables name, and the sizes and sequence counts the drawing code
 * reads.
 */
@RunWith(EmuRunner.class)
public class ResourceTest {

    // path, then the minimum width and height where the drawing code needs one
    static final String[] IMAGES = {
        "/ui/k1.png 40 18", "/ui/jiao2.png", "/ui/sayHead200.png", "/ui/sayHead300.png", "/ui/sayHead400.png",
        "/cover/c1.png", "/cover/c2.png", "/ui/qd.png", "/ui/qx.png", "/ui/num1.png 84 7", "/ui/num2.png 84 7",
        "/ui/num5.png 84 7", "/ui/back4.png", "/ui/m.png", "/ui/b.png", "/jianbian.png 1 1", "/sea.png", "/ui/lt.png",
        "/moon.png", "/hl.png", "/tilesets/t1.png", "/ui/ld.png", "/ui/ar.png", "/ui/bg1.png", "/ui/headBack.png",
        "/ui/bar0.png 60 6", "/ui/bar1.png 60 6", "/ui/bar2.png 60 6", "/ui/barBack.png", "/ui/sxk.png", "/ui/jiao.png",
        "/ui/k3.png 46 1", "/ui/sc.png 80 17", "/ui/name200.png", "/ui/name300.png", "/ui/smHead200.png",
        "/ui/smHead300.png", "/ui/bigHead200.png", "/ui/bigHead300.png", "/ui/num0.png 144 14", "/ui/num4.png 72 7",
        "/ui/jxnum1.png 240 20", "/ui/jxnum2.png 240 20", "/ui/dxnum1.png 240 20", "/ui/dxnum2.png 240 20",
        "/ui/bjnum1.png 276 24", "/ui/bjnum2.png 276 24", "/ui/dodge.png", "/ui/bl.png", "/ui/icon_k.png",
        "/ui/border1.png", "/ui/back2.png", "/ui/back3.png", "/ui/back5.png", "/ui/tjbk.png", "/ui/k0.png",
        "/ui/k2.png", "/ui/money.png", "/ui/soul.png", "/ui/num3.png", "/ui/bbck.png", "/ui/jr.png", "/ui/fh.png",
    };

    // .sprite, .png, minimum sequence count
    static final String[] SPRITES = {
        "/cover/coverMenu_m /cover/coverMenu 14", "/cover/coverMenu /cover/coverMenu 14",
        "/cover/coverMenuBar /cover/coverMenuBar 1", "/ui/zi4 /ui/zi4 4", "/role /role 8", "/pnpc/npc1 /pnpc/npc1 4",
        "/ui/look /ui/look 4", "/mapspx/box /mapspx/box 3", "/pnpc/fly /pnpc/fly 8", "/aa /aa 8",
        "/mapspx/pingcao /mapspx/pingcao 1", "/mapspx/pao /mapspx/pao 2", "/kt /kt 1", "/yun /yun 1", "/yun2 /yun2 1",
        "/mapspx/arrow1 /mapspx/arrow1 1", "/emjl/foe1 /emjl/foe1 8", "/emjl/foe2 /emjl/foe2 8",
        "/emjl/role200 /emjl/role200 8", "/emjl/role300 /emjl/role300 8", "/ui/fm /ui/fm 10", "/ui/ms /ui/fm 11",
        "/ui/fArrow /ui/fArrow 1", "/ui/font /ui/font 14", "/ui/att_ef /ui/att_ef 1", "/ui/buf /ui/buf 11",
        "/skillSpx/fsg /skillSpx/fsg 1", "/ui/gsw /ui/gsw 1", "/skillSpx/hit /skillSpx/hit 1",
        "/skillSpx/heal /skillSpx/heal 1", "/ui/icon /ui/icon 16", "/ui/title /ui/title 10", "/ui/title2 /ui/title2 1",
        "/ui/jiantou /ui/jiantou 1", "/ui/zi /ui/zi 31", "/ui/viewer /ui/viewer 1", "/ui/baguadi /ui/bagua 1",
        "/ui/bgse /ui/bagua 1", "/ui/bag0 /ui/bagua 1", "/ui/bag1 /ui/bagua 1", "/ui/bag2 /ui/bagua 1",
        "/ui/bag3 /ui/bagua 1", "/ui/bag4 /ui/bagua 1", "/ui/bag5 /ui/bagua 1", "/ui/bag6 /ui/bagua 1",
        "/ui/bag7 /ui/bagua 1", "/ui/bag8 /ui/bagua 1", "/ui/mn /ui/mn 11", "/ui/mc /ui/mc 1",
    };

    // archive, then its scripts
    static final String[] SCRIPTS = {
        "/beginx.pak /beginx/main.x /beginx/cover.x /beginx/sms.x /beginx/battleFaild.x",
        "/npc.pak /npc/bigmap.x /npc/foe.x", "/map/m1.pak /m1/m1.x /m1/ev.x", "/map/m2.pak /m2/m2.x",
    };

    // table, then the rows the scripts and the battle read
    static final String[] TABLES = { "npc 200 300 1001 1002", "jineng 300", "yaopin 1", "zhuangbei 1", "jingjie 1" };

    @Test
    public void everyListedResourceLoadsThroughTheGamesLoaders() throws Exception {
        // boot creates the MIDlet only while Play.canvas is null, so later tests in the same run
        // reuse it.
        Play.boot();
        for (int i = 0; i < IMAGES.length; i++) {
            // An entry without sizes, such as "/ui/jiao2.png", splits into one part and only has
            // to load. "/ui/k1.png 40 18" must also be at least 40 wide and 18 high.
            String[] a = IMAGES[i].split(" ");
            Image image = GfxUtil.loadImage(a[0]);
            assertNotNull(a[0], image);
            if (a.length > 1) {
                // The sizes are minimums, so a larger image passes.
                assertTrue(a[0], image.getWidth() >= Integer.parseInt(a[1]) && image.getHeight() >= Integer.parseInt(a[2]));
            }
        }
        for (int i = 0; i < SPRITES.length; i++) {
            String[] a = SPRITES[i].split(" ");
            // The definition and its image are separate paths, so several definitions can share
            // one sheet, as /ui/bag0 to /ui/bag8 all share /ui/bagua.
            Sprite sprite = GfxUtil.createSprite(a[0], a[1]);
            assertNotNull(a[0], sprite.sheet);
            // For "/ui/zi /ui/zi 31" the sprite must report 31 or more sequences.
            assertTrue(a[0], sprite.getSequenceCount() >= Integer.parseInt(a[2]));
        }
        for (int i = 0; i < SCRIPTS.length; i++) {
            String[] a = SCRIPTS[i].split(" ");
            // Each archive is opened once, all its listed entries are read, and then it is closed.
            Archive archive = Archive.open(a[0]);
            for (int j = 1; j < a.length; j++) {
                byte[] data = archive.readEntryDefault(a[j]);
                // An entry passes only if it reads as a non-null array with at least one byte.
                assertTrue(a[j], data != null && data.length > 0);
            }
            archive.close();
        }
        for (int i = 0; i < TABLES.length; i++) {
            String[] a = TABLES[i].split(" ");
            DataTable table = DataTable.load(a[0]);
            for (int j = 1; j < a.length; j++) {
                // The row ids come from the entry, so "npc 200 300 1001 1002" asks the npc table
                // for four rows.
                assertNotNull(a[0] + " " + a[j], table.getRow(Integer.parseInt(a[j])));
            }
        }
        String[] maps = { "/map/m1.map", "/map/m2.map" };
        for (int i = 0; i < maps.length; i++) {
            // Both maps go through the same shared view object, one after the other.
            TileMap2 map = MapScene.mapView;   // as a_loadMap loads it
            map.loadMap(maps[i]);
            assertEquals(maps[i], 2, map.getLayerCount());   // MapScene reads layer 1 as well
            assertTrue(maps[i], map.getLayer(0).getTiles().length > 0);
            // Tiles are 16 pixels wide here, so a map of 30 columns must report 480 pixels.
            assertEquals(maps[i], 16 * map.getColumns(), map.getPixelWidth());   // read to the end
        }
        String[] music = { "/music/fengmian.mid", "/music/zhandou.mid", "/music/map.mid" };
        for (int i = 0; i < music.length; i++) {
            // Music only has to open as a stream; it is not parsed.
            assertNotNull(music[i], GfxUtil.getResourceStream(music[i]));
        }
    }
}
