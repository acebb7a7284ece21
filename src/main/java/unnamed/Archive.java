/*
 * Reads entries from a packed resource archive. open parses a 16-byte header and an index that
 * holds every name hash first, then an offset, length and extra value per entry, and leaves the
 * stream open just past the index. readEntry hashes the upper-cased name and skips forward to the
 * entry. When the entry lies behind the current position it calls rewind, which resets or reopens
 * the stream and skips the header and index again. position must follow every skip and read, or
 * later seeks land at the wrong place.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class Archive {

    // 为true时按包索引读取，否则直接读取资源
    public static boolean checkIndex = true;
    public static String lastPath = "";
    // 流是否支持reset，失败后改为重新打开
    private static boolean resetAllowed = true;
    //包文件类型
    protected int magic;
    protected int version;
    protected int flags;
    protected int indexStart;
    protected int dataStart;
    protected int entryCount;
    // 索引块中包含的文件数
    protected int[] nameHashes;
    protected int[] offsets;
    // 文件偏移地址
    protected int[] lengths;
    // 文件大小（字节数）
    protected int[] extras;
    protected boolean compressed;
    protected String path;
    protected InputStream stream;
    // 包文件输入流
    protected int position;
    //缓存
    public static Hashtable cache = new Hashtable();
    static Vector openArchives = new Vector();

    private Archive() {
        //不允许无参构造
    }

    /**
     * Returns null for a path under two characters, a missing resource, or a header with the wrong
     * magic, type or version (closing the stream). On a read error the stream is closed and the
     * error is rethrown.
     */
    public static Archive open(String path)
            throws IOException {
        if (path == null || path.length() < 2) {
            return null;
        }
        InputStream s = GfxUtil.getResourceStream(path);
        if (s == null) {
            return null;
        }
        try {
            // The magic is always read big-endian, before the flags that set the byte order are
            // known.
            int magic = readShort(s, 0);
            int version = readByte(s);
            int flags = readByte(s);
            // Bit 7 picks the byte order (1 is little-endian in readInt), bit 6 marks compression
            // and the low four bits give the type. For example, flags 0xC1 give endian 1,
            // compressed 1 and type 1.
            int endian = (flags & 0x80) >> 7;
            int compressed = (flags & 0x40) >> 6;
            int type = flags & 0xf;
            int indexStart = readInt(s, endian);
            int dataStart = readInt(s, endian);
            int entryCount = readInt(s, endian);

            if (magic != 21059) {
                s.close();
                return null;
            }
            if (type != 1) {
                s.close();
                return null;
            }
            if (version != 1) {
                s.close();
                return null;
            }
            // A negative entryCount makes these allocations throw, and the catch below answers
            // that by closing the stream and rethrowing.
            int[] nameHashes = new int[entryCount];
            int[] offsets = new int[entryCount];
            int[] lengths = new int[entryCount];
            int[] extras = new int[entryCount];
            for (int x = 0; x < entryCount; ++x) {
                nameHashes[x] = readInt(s, endian);
            }

            for (int x = 0; x < entryCount; ++x) {
                offsets[x] = readInt(s, endian);
                lengths[x] = readInt(s, endian);
                extras[x] = readInt(s, endian);
            }

            Archive a = new Archive();
            if (a != null) {
                a.magic = magic;
                a.version = version;
                a.flags = flags;
                a.indexStart = indexStart;
                a.dataStart = dataStart;
                a.entryCount = entryCount;
                a.nameHashes = nameHashes;
                a.offsets = offsets;
                a.lengths = lengths;
                a.extras = extras;
                a.compressed = (compressed == 1);
                a.path = path;
                a.stream = s;
                a.position = 0;
                return a;
            }

            return null;
        } catch (Exception err) {
            s.close();
            throw err;
        }
    }

    /**
     * A null path marks a closed archive, so a repeated close and any later rewind return at once.
     */
    public void close()
            throws IOException {
        if (path == null) {
            return;
        }
        nameHashes = null;
        offsets = null;
        lengths = null;
        extras = null;
        path = null;
        position = 0;
        if (stream != null) {
            stream.close();
        }
        stream = null;
    }

    public void rewind()
            throws IOException {
        if (path == null) {
            return;
        }
        if (stream == null) {
            return;
        }
        // reset is tried without an earlier mark. One failure clears the static resetAllowed, so
        // from then on every archive reopens its resource instead.
        if (resetAllowed) {
            try {
                stream.reset();
            } catch (IOException e) {
                e.printStackTrace();
                resetAllowed = false;
                stream.close();
                stream = GfxUtil.getResourceStream(path);
                if (stream == null) {
                    throw new IOException();
                }
            }
        } else {
            if (stream != null) {
                stream.close();
                stream = null;
            }
            stream = GfxUtil.getResourceStream(path);
            if (stream == null) {
                throw new IOException();
            }
        }
        // Skips the 16-byte header plus 16 index bytes per entry, so 3 entries give 64 bytes,
        // which brings the stream back to data offset 0.
        stream.skip(16 + entryCount * 16);
        position = 0;
    }

    /**
     * Probes linearly from the hash modulo entryCount, wrapping at the end, and decides a match by
     * hash alone. -1 comes back once the probe returns to the start slot.
     */
    public int indexOf(String name) {
        //名称进行文件检索
        int hash;
        name = name.toUpperCase();
        hash = name.hashCode();
        int skey = hash;
        // Clearing the sign bit keeps the start slot non-negative: a hash of -5 becomes
        // 2147483643, which with 10 entries starts at slot 3.
        skey &= 2147483647;
        int start = skey % entryCount;
        int x = start;
        do {
            if (nameHashes[x] == hash) {
                break;
            }
            x = (x + 1) % entryCount;
            if (nameHashes[x] == hash) {
                break;
            }
            if (x == start) {
                return -1;
            }
        } while (true);

        return x;
    }

    /**
     * Uses the static checkIndex, so one setting switches every archive between indexed and direct
     * reads.
     */
    public byte[] readEntryDefault(String name)
            throws IOException {
        return readEntry(name, checkIndex);
    }

    public byte[] readEntry(String name, boolean checkIndex)
            throws IOException {
        if (checkIndex) {
            //进行索引
            int index = indexOf(name);
            System.out.println("name     " + name);
            System.out.println("index     " + index);
            if (index == -1) {
                return null;
            }
            //进行读取
            int offset = offsets[index];
            int length = lengths[index];
            // The stream only moves forward, so an entry before the current position needs a
            // rewind first. A failed rewind is passed on rather than reading at the wrong place.
            int skip = offset - position;
            // For example, from position 100 an offset of 160 skips 60 bytes, while an offset of
            // 40 rewinds to 0 and then skips 40.
            if (skip < 0) {
                try {
                    rewind();
                    stream.skip(offset);
                    position = offset;
                } catch (IOException err) {
                    err.printStackTrace();
                    throw err;
                }
            } else {
                position += skip;
                stream.skip(skip);
            }
            byte data[] = new byte[length];
            // position counts the full length before the read happens, and a short read gives
            // null.
            position += length;
            if (stream.read(data, 0, data.length) != length) {
                return null;
            } else {
                return data;
            }
        } else {
            // Direct mode takes name as a resource path, sizes the buffer by available() and fills
            // it with one read.
            InputStream in = GfxUtil.getResourceStream(name);
            if (in == null) {
                return null;
            }
            byte data[] = new byte[in.available()];
            in.read(data, 0, data.length);
            in.close();
            return data;
        }
    }

    public static int readByte(InputStream i)
            throws IOException {
        int ch = i.read();
        if (ch < 0) {
            throw new EOFException();
        } else {
            return ch;
        }
    }

    public static int readShort(InputStream i, int endian)
            throws IOException {
        int a = i.read();
        int b = i.read();
        // read gives -1 at the end of the stream, so a negative OR means a byte was missing.
        if ((a | b) < 0) {
            throw new EOFException();
        }
        // Endian 0 puts the first byte high: bytes 0x12, 0x34 give 0x1234, while endian 1 gives
        // 0x3412.
        if (endian == 0) {
            return (a & 255) << 8 | (b & 255) << 0;//大端序
        } else {
            return (a & 255) << 0 | (b & 255) << 8;//小端序
        }
    }

    public static int readInt(InputStream i, int endian)
            throws IOException {
        int a = i.read();
        int b = i.read();
        int c = i.read();
        int d = i.read();
        if ((a | b | c | d) < 0) {
            throw new EOFException();
        }
        // Same rule on four bytes: 01 02 03 04 gives 0x01020304 for endian 0 and 0x04030201
        // otherwise.
        if (endian == 0) {
            return (a & 255) << 24 | (b & 255) << 16 | (c & 255) << 8 | (d & 255) << 0;//大端序
        } else {
            return (a & 255) << 0 | (b & 255) << 8 | (c & 255) << 16 | (d & 255) << 24;//小端序
        }
    }
}
