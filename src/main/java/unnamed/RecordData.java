/*
 * Holds one saved record's values as private fields, each behind a plain getter and setter, with
 * nothing checked or derived, so whatever is set is returned unchanged.
 */
package unnamed;

/**
 * The values RecordStoreUtil stores, in the order it writes them.
 */
public class RecordData {
   private int version;
   private int id;
   /**
    * The text fields start as empty strings rather than null, so a getter called before its setter
    * returns a usable string; a setter still accepts null, and the getter then returns null.
    */
   private String name = "";
   private String code = "";
   private String label = "";
   private int type;
   private String info = "";
   private String note = "";
   /**
    * Until set, enabled is false and every numeric field is zero.
    */
   private boolean enabled;
   private int count;
   /**
    * Unlike the other numbers this is a long, so its setter keeps a full 64-bit value.
    */
   private long time;

   public int getVersion() {
      return this.version;
   }

   public void setVersion(int version) {
      this.version = version;
   }

   public int getId() {
      return this.id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public String getName() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getCode() {
      return this.code;
   }

   public void setCode(String code) {
      this.code = code;
   }

   public String getLabel() {
      return this.label;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public int getType() {
      return this.type;
   }

   public void setType(int type) {
      this.type = type;
   }

   public String getInfo() {
      return this.info;
   }

   public void setInfo(String info) {
      this.info = info;
   }

   public String getNote() {
      return this.note;
   }

   public void setNote(String note) {
      this.note = note;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public int getCount() {
      return this.count;
   }

   public void setCount(int count) {
      this.count = count;
   }

   public long getTime() {
      return this.time;
   }

   public void setTime(long time) {
      this.time = time;
   }
}
