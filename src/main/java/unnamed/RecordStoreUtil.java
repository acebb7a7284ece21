/*
 * Persists one RecordData as record 1 of a MIDP record store whose name is built from prefix,
 * group, slot and index. Each call opens the store, creating it if needed, and closes it in a
 * finally block. Failures are printed and swallowed, so loadRecord returns null and saveRecord
 * simply returns. The fields after the version are written only when version < index and read back
 * under the same test, so a load must pass the same index the save used.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreUtil {
   /**
    * Opens with createIfNecessary true, authmode 1 (AUTHMODE_ANY) and writable true; returns null
    * instead of throwing when opening fails.
    */
   private static RecordStore openStore(String prefix, String group, String slot, String extra, int index) {
      RecordStore store = null;

      try {
         String storeName = buildStoreName(prefix, group, slot, extra, index);
         store = RecordStore.openRecordStore(storeName, true, 1, true);
      } catch (Exception exception) {
         exception.printStackTrace();
      }

      return store;
   }

   /**
    * The name is "dcn" + prefix + group + slot + index, with a null or empty slot replaced by
    * "00". Prefix "a", group "b", no slot and index 3 give "dcnab003".
    */
   public static String buildStoreName(String prefix, String group, String slot, String extra, int index) {
      if (slot == null || slot.length() == 0) {
         slot = "00";
      }

      if (extra == null || extra.length() == 0) {
         String defaultExtra = "000";
      }

      StringBuffer buffer = new StringBuffer();
      buffer.append("dcn").append(prefix).append(group).append(slot).append(index);
      return buffer.toString();
   }

   public static RecordData loadRecord(String prefix, String group, String slot, String extra, int index) {
      RecordStore store = openStore(prefix, group, slot, extra, index);
      if (store == null) {
         return null;
      } else {
         try {
            // An empty store yields null; the finally block still closes the store after this
            // return.
            if (store.getNumRecords() == 0) {
               return null;
            } else {
               // Only record 1 is read, into a buffer sized from that record so getRecord fits.
               byte[] record = new byte[store.getRecordSize(1)];
               int length = store.getRecord(1, record, 0);
               ByteArrayInputStream byteStream = new ByteArrayInputStream(record, 0, length);
               DataInputStream dataStream = new DataInputStream(byteStream);
               RecordData data = new RecordData();
               int version = dataStream.readInt();
               data.setVersion(version);
               // The length test skips the body when the record holds only the 4-byte version int.
               // The read order must match saveRecord's write order exactly.
               if (version < index && record.length > 4) {
                  data.setId(dataStream.readInt());
                  data.setName(dataStream.readUTF());
                  data.setCode(dataStream.readUTF());
                  data.setLabel(dataStream.readUTF());
                  data.setType(dataStream.readInt());
                  data.setInfo(dataStream.readUTF());
                  data.setNote(dataStream.readUTF());
                  data.setEnabled(dataStream.readBoolean());
                  data.setCount(dataStream.readInt());
                  data.setTime(dataStream.readLong());
               }

               byteStream.close();
               dataStream.close();
               RecordData recorddata = data;
               return recorddata;
            }
         } catch (Exception exception) {
            exception.printStackTrace();
         } finally {
            try {
               store.closeRecordStore();
            } catch (Exception exception) {
               exception.printStackTrace();
            }
         }

         // Reached only when reading threw, after the store has been closed.
         return null;
      }
   }

   public static void saveRecord(RecordData data, String prefix, String group, String slot, String extra, int index) {
      RecordStore store = openStore(prefix, group, slot, extra, index);
      if (store == null) {
         return;
      }

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataStream = new DataOutputStream(byteStream);
         dataStream.writeInt(data.getVersion());
         // Same condition as in loadRecord; with version >= index only the version int is stored.
         if (data.getVersion() < index) {
            dataStream.writeInt(data.getId());
            dataStream.writeUTF(data.getName());
            dataStream.writeUTF(data.getCode());
            dataStream.writeUTF(data.getLabel());
            dataStream.writeInt(data.getType());
            dataStream.writeUTF(data.getInfo());
            dataStream.writeUTF(data.getNote());
            dataStream.writeBoolean(data.isEnabled());
            dataStream.writeInt(data.getCount());
            dataStream.writeLong(data.getTime());
         }

         byte[] recordData = byteStream.toByteArray();
         // The first save adds the record, which in a new store gets id 1; later saves overwrite
         // record 1 in place.
         if (store.getNumRecords() == 0) {
            store.addRecord(recordData, 0, recordData.length);
         } else {
            store.setRecord(1, recordData, 0, recordData.length);
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      } finally {
         try {
            store.closeRecordStore();
         } catch (RecordStoreNotOpenException exception) {
            exception.printStackTrace();
         } catch (RecordStoreException exception) {
            exception.printStackTrace();
         }
      }
   }
}
