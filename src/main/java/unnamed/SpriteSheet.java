package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class SpriteSheet
{
	private SpriteCell[] cells;
	private Image image;
	private String dataPath;
	private int cellHeight;
	private byte id = 0;

	private int cellWidth;

	private int cols;

	private int rows;

	public SpriteSheet(Image image, String path, int cellWidth, int cellHeight) {
		this.dataPath = path;
		this.image = image;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.loadCells();
	}

	/**
	 * Integer division drops partial edge cells: a 100x50 image with 32x16 cells gives 3 cols and
	 * 3 rows, 9 cells. The resource supplies three bytes per cell in row-major order: state, mode,
	 * priority. On IOException the remaining cells stay null. The stream is closed either way.
	 */
	private void loadCells() {
		this.rows = (this.image.getHeight() / this.cellHeight);
		this.cols = (this.image.getWidth() / this.cellWidth);
		DataInputStream stream = new DataInputStream(
			GfxUtil.getResourceStream(this.dataPath));
		this.cells = new SpriteCell[this.rows * this.cols];
		try
		{
			for (int i = 0; i < this.rows; i++)
				for (int j = 0; j < this.cols; j++) {
					// Row-major index, matching the order of the bytes in the resource.
					int k = i * this.cols + j;
					this.cells[k] = new SpriteCell(this, 0);
					this.cells[k].setFrame(k);
					SpriteCell cell = this.cells[k];
					cell.setCellWidth(this.cellWidth);
					cell.setCellHeight(this.cellHeight);
					cell.setState(stream.readByte());
					cell.setMode(stream.readByte());
					cell.setPriority(stream.readByte());
				}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		try {
			stream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public SpriteCell getCell(int index)
	{
		return this.cells[index];
	}

	public int getId() {
		return this.id;
	}

	public void setId(byte id) {
		this.id = id;
	}

	public Image getImage() {
		return this.image;
	}

	public int getCols() {
		return this.cols;
	}

	public void setCells(SpriteCell[] cells)
	{
		this.cells = cells;
	}
}
