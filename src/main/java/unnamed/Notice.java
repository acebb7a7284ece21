/*
 * Keeps notices keyed by id in a shared Vector, plus a separate current notice for id 0. addNotice
 * replaces a notice with the same id in place, keeping its position, or appends a new one. setText
 * fills content by id, while removeNotice and clearAll drop notices.
 */
package unnamed;

import java.util.Vector;

public class Notice
{
	public static Vector notices = new Vector();
	public short id;
	public String title = "";
	public String content = "";
	public static Notice current;

	private Notice(int id, String title) {
		this.id = ((short) id);
		this.title = title;
	}

	/**
	 * Content starting with "$" gets the opened-box count put in front: with 37 boxes, "$found"
	 * becomes "37/200，found".
	 */
	public String getText() {
		String str = this.content;
		if (this.content.startsWith("$")) {
			int i = MapScene.countOpenedBoxes();
			str = new StringBuffer().append(i).append("/200，").append(
				this.content.substring(1)).toString();
		}
		return str;
	}

	public static void addNotice(int id, String title) {
		Notice notice;
		if (id == 0) {
			current = new Notice(id, title);
			return;
		}
		Notice newNotice = new Notice(id, title);
		for (int i = 0; i < notices.size(); i++) {
			notice = (Notice) notices.elementAt(i);
			if (notice.id == id) {
				notices.removeElementAt(i);
				notices.insertElementAt(newNotice, i);
				return;
			}
		}
		notices.addElement(newNotice);
	}

	public static void removeNotice(int id) {
		Notice notice;
		for (int i = 0; i < notices.size(); i++) {
			notice = (Notice) notices.elementAt(i);
			if (notice.id == id) {
				notices.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Id 0 writes to current, which addNotice(0, ...) must have created first. Unknown ids are
	 * ignored.
	 */
	public static void setText(int id, String content) {
		if (id == 0) {
			current.content = content;
			return;
		}
		for (int i = 0; i < notices.size(); i++) {
			Notice notice = (Notice) notices.elementAt(i);
			if (notice.id == id) {
				notice.content = content;
				return;
			}
		}
	}

	public static void clearAll() {
		current = null;
		notices.removeAllElements();
	}
}
