package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * A table read from /data/<name>.txt: UTF-8 text, one row per line, cells separated by TAB,
 * lines starting with '#' are comments. Rows are looked up by column 0.
 */
public class DataTable {
    private String[][] data = new String[0][];

    /**
     * Errors are printed and leave an empty table.
     */
    public static DataTable load(String name) {
        DataTable table = new DataTable();
        try {
            InputStream in = GfxUtil.getResourceStream("/data/" + name + ".txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            Vector rows = new Vector();
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0)
                    end = text.length();
                String line = text.substring(start, end);
                start = end + 1;
                if (line.endsWith("\r"))
                    line = line.substring(0, line.length() - 1);
                if (line.length() == 0 || line.charAt(0) == '#')
                    continue;
                rows.addElement(GfxUtil.splitString(line, '\t'));
            }
            table.data = new String[rows.size()][];
            rows.copyInto(table.data);
        } catch (Exception e) {
            System.out.println("DataTable " + name + ": " + e);
        }
        return table;
    }

    /**
     * Ids are sparse (200, 300...), so the row is searched by its column 0. Returns null when no
     * row has that id.
     */
    public String[] getRow(int id) {
        for (int i = 0; i < data.length; i++) {
            if (Integer.parseInt(data[i][0]) == id)
                return data[i];
        }
        return null;
    }

    public String[][] getData() {
        return data;
    }

    public int getRowCount() {
        return data.length;
    }

    public void close() {
        data = null;
    }
}
