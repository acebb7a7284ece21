/*
 * Read-only holder for a site's kind, x and y position and info text. The constructor narrows each
 * int to short, so values outside the short range wrap, and toString omits kind.
 */
package unnamed;

public class SiteInfo {
   private short kind;
   private short siteX;
   private short siteY;
   private String info = "";

   public SiteInfo(int kind, int siteX, int siteY, String info) {
      this.siteX = (short)siteX;
      this.siteY = (short)siteY;
      this.info = info;
      this.kind = (short)kind;
   }

   public short getKind() {
      return this.kind;
   }

   public short getSiteX() {
      return this.siteX;
   }

   public short getSiteY() {
      return this.siteY;
   }

   public String getInfo() {
      return this.info;
   }

   public String toString() {
      return "siteX:" + this.siteX + " siteY:" + this.siteY + " info:" + this.info;
   }
}
