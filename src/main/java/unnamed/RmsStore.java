package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * A record store holding one record (record 1) of typed values. Mode 1 opens it for reading,
 * mode 6 creates it for writing; the written bytes are stored on close. A null string is written
 * as a false flag and read back as null; any other string as a true flag and its UTF.
 */
public class RmsStore {
    private RecordStore store;
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;
    private DataInputStream in;

    public RmsStore() {
    }

    public static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // No such store yet.
        }
    }

    /**
     * Mode 1 returns false when the store is missing or holds no data.
     */
    public boolean open(String name, int mode) {
        try {
            if (mode == 1) {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
                rs.closeRecordStore();
                if (data == null || data.length == 0)
                    return false;
                in = new DataInputStream(new ByteArrayInputStream(data));
            } else {
                store = RecordStore.openRecordStore(name, true);
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() {
        try {
            if (store != null) {
                byte[] data = bytes.toByteArray();
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        store = null;
        out = null;
        in = null;
    }

    public void writeByte(int v) throws IOException {
        out.writeByte(v);
    }

    public void writeShort(int v) throws IOException {
        out.writeShort(v);
    }

    public void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        out.writeLong(v);
    }

    public void writeBoolean(boolean v) throws IOException {
        out.writeBoolean(v);
    }

    public void writeString(String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null)
            out.writeUTF(s);
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public long readLong() throws IOException {
        return in.readLong();
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public String readString() throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
