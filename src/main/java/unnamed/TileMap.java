package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap
{
	private static Bitmap tileSheet;
	private static Graphics canvas;
	private Bitmap[] tileImages;
	private int[] tileColumns;
	public int tileWidth;
	public int tileHeight;
	public int tileImageId;
	private int tileImage2Id;
	public long createdAt;
	public long updatedAt;
	public int columns;
	public int rows;
	public byte[] cellFlags;
	private short[][] cellTiles;
	private int visibleLeft;
	private int visibleTop;
	private int visibleRight;
	private int visibleBottom;
	private boolean dirty;
	private int layerIndex;
	private static Bitmap cachedTileImage = null;
	private static int cachedTileImageId = -1;

	public TileMap(int i)
	{
		layerIndex = i;
	}

	/**
	 * layer.dat starts with an unsigned short count and that many int offsets. Layer n skips
	 * offsets[n-1] bytes past that table, and layer 0 starts right after it.
	 */
	public final void load() throws IOException
	{
		DataInputStream datainputstream;
		int j;
		int ai[] = new int[j = (datainputstream = GameUtils.openResource("/layer.dat")).readUnsignedShort()];
		for(int k = 0; k < j; k++)
		{
			ai[k] = datainputstream.readInt();
		}

		if(layerIndex > 0)
		{
			datainputstream.skip(ai[layerIndex - 1]);
		}
		createdAt = datainputstream.readLong();
		updatedAt = datainputstream.readLong();
		tileImageId = datainputstream.readUnsignedByte();
		tileImage2Id = datainputstream.readUnsignedByte();
		columns = datainputstream.readUnsignedShort();
		rows = datainputstream.readUnsignedShort();
		tileWidth = datainputstream.readUnsignedByte();
		tileHeight = datainputstream.readUnsignedByte();
		// Two cell planes, each holding columns * rows shorts; -1 marks an empty cell.
		cellTiles = new short[2][columns * rows];
		for(int l = 0; l < cellTiles[0].length; l++)
		{
			cellTiles[0][l] = datainputstream.readShort();
		}

		for(int j1 = 0; j1 < cellTiles[1].length; j1++)
		{
			cellTiles[1][j1] = datainputstream.readShort();
		}

		cellFlags = new byte[columns * rows];
		for(int i1 = 0; i1 < cellFlags.length; i1++)
		{
			cellFlags[i1] = datainputstream.readByte();
		}

		datainputstream.close();
		tileImages = new Bitmap[cellTiles.length];
		tileColumns = new int[tileImages.length];
		Bitmap[] bitmaps = tileImages;
		int k1 = tileImageId;
		Bitmap image = cachedTileImage;
		// The tile image is cached between layers that share it
		if(cachedTileImageId != k1)
		{
			String s = new StringBuffer().append("/").append(GameWorld.getString(k1)).toString();
			cachedTileImage = image = Bitmap.load(s);
			cachedTileImageId = k1;
		}
		bitmaps[0] = image;
		tileColumns[0] = tileImages[0].getWidth() / tileWidth;
		// Both planes must use the same tile image; any other id reports a crash.
		if(tileImage2Id == tileImageId)
		{
			tileImages[1] = tileImages[0];
			tileColumns[1] = tileColumns[0];
		} else
		{
			String s1 = "title error. tileImage2Id != tileImageId";
			GameUtils.showCrash(s1, new IllegalArgumentException());
		}
		if(tileSheet == null)
		{
			int l1 = Screen.getWidth();
			int k2 = Screen.getHeight();
			// The static sheet is a wraparound buffer sized once, from the first map's tile size,
			// to the screen plus at least one tile, rounded to whole tiles. For example, width 176
			// with 16-pixel tiles gives (176 + 31) / 16 * 16 = 192.
			tileSheet = Bitmap.create((l1 + (tileWidth << 1) - 1) / tileWidth * tileWidth, (k2 + (tileHeight << 1) - 1) / tileHeight * tileHeight);
			canvas = tileSheet.getGraphics();
		}
		dirty = true;
	}

	public final void draw(Graphics g, int i, int j)
	{
		int k = tileSheet.getWidth();
		int l = tileSheet.getHeight();
		int i1 = Screen.getWidth();
		int j1 = Screen.getHeight();
		// Pixel positions map to cells by dividing by 16.
		int left = i >> 4;
		int top = j >> 4;
		int right = i + i1 >> 4;
		int bottom = j + j1 >> 4;
		if(right >= columns)
		{
			right = columns - 1;
		}
		if(bottom >= rows)
		{
			bottom = rows - 1;
		}
		if(left < 0)
		{
			left = 0;
		}
		if(top < 0)
		{
			top = 0;
		}
		// After a load the whole visible range is redrawn into the sheet.
		if(dirty)
		{
			dirty = false;
			drawCells(left, top, right, bottom);
			visibleLeft = left;
			visibleTop = top;
			visibleRight = right;
			visibleBottom = bottom;
		} else
		{
			// Only the columns and rows that scrolled into view are redrawn
			if(visibleLeft != left || visibleRight != right)
			{
				int from;
				int to;
				// Scrolling left exposes columns before the old range; otherwise the new columns
				// lie after it.
				if(visibleLeft >= left && visibleRight >= right)
				{
					from = left;
					to = visibleLeft - 1;
				} else
				{
					from = visibleRight + 1;
					to = right;
				}
				drawCells(from, top, to, bottom);
				visibleLeft = left;
				visibleRight = right;
			}
			if(visibleTop != top || visibleBottom != bottom)
			{
				int from;
				int to;
				if(visibleTop >= top && visibleBottom >= bottom)
				{
					from = top;
					to = visibleTop - 1;
				} else
				{
					from = visibleBottom + 1;
					to = bottom;
				}
				drawCells(left, from, right, to);
				visibleTop = top;
				visibleBottom = bottom;
			}
		}
		// The view wraps inside the sheet, so it takes one, two or four blits. For example, sheet
		// 192, x 180 and screen 176 give 180 and 164: 12 pixels from 180, then 164 from 0.
		int k3 = i % k;
		int l4 = j % l;
		int i5 = (i + i1) % k;
		int j5 = (j + j1) % l;
		if(i5 > k3)
		{
			if(j5 > l4)
			{
				drawTile(g, k3, l4, i1, j1, 0, 0);
				return;
			}
			drawTile(g, k3, l4, i1, j1 - j5, 0, 0);
			drawTile(g, k3, 0, i1, j5, 0, j1 - j5);
			return;
		}
		if(j5 > l4)
		{
			drawTile(g, k3, l4, i1 - i5, j1, 0, 0);
			drawTile(g, 0, l4, i5, j1, i1 - i5, 0);
			return;
		} else
		{
			drawTile(g, k3, l4, i1 - i5, j1 - j5, 0, 0);
			drawTile(g, k3, 0, i1 - i5, j5, 0, j1 - j5);
			drawTile(g, 0, l4, i5, j1 - j5, i1 - i5, 0);
			drawTile(g, 0, 0, i5, j5, i1 - i5, j1 - j5);
			return;
		}
	}

	private static void drawTile(Graphics g, int i, int j, int k, int l, int i1, int j1)
	{
		g.drawRegion(tileSheet, i, j, k, l, false, false, i1, j1, 0x14);
	}

	private void drawCells(int i, int j, int k, int l)
	{
		int i1 = tileSheet.getWidth();
		int j1 = tileSheet.getHeight();
		int k1 = (i << 4) % i1;
		for(int k3 = 0; k3 < cellTiles.length; k3++)
		{
			for(int l4 = j; l4 <= l; l4++)
			{
				if(l4 < rows)
				{
					int x = k1;
					int y;
					if((y = (l4 << 4) % j1) >= j1)
					{
						y -= j1;
					}
					for(int i5 = i; i5 <= k; i5++)
					{
						short j5;
						if((j5 = cellTiles[k3][l4 * columns + i5]) != -1)
						{
							// Bit 15 flips X, bit 14 flips Y, and the low 10 bits are the tile
							// number, laid out row by row tileColumns wide.
							boolean flag = (j5 & 0x8000) != 0;
							boolean flag1 = (j5 & 0x4000) != 0;
							short tile = (short)(j5 & 0x3ff);
							int k5 = tile % tileColumns[k3] << 4;
							int l5 = tile / tileColumns[k3] << 4;
							canvas.drawRegion(tileImages[k3], k5, l5, tileWidth, tileHeight, flag, flag1, x, y, 0x14);
						}
						// Drawing wraps at the sheet edge, matching the modulo read in draw.
						if((x += tileWidth) >= i1)
						{
							x -= i1;
						}
					}
				}
			}

		}

	}
}
