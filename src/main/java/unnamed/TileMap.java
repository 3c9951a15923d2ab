/*
 * Loads one layer of a tile map from /layer.dat and draws it through a static off-screen sheet
 * used as a wrap-around buffer. load reads the layer's header, two planes of cell tiles and
 * per-cell flags, and fetches the tile image, cached statically across layers with the same id. It
 * also creates the sheet once. draw finds the visible 16-pixel cells and redraws into the sheet
 * only the cells exposed since the last call, or all of them after load. It then copies the sheet
 * to the screen in up to four pieces where the buffer wraps. load must run before draw.
 */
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
	public long spriteMaskLow;
	public long spriteMaskHigh;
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

	public TileMap(int layer)
	{
		layerIndex = layer;
	}

	public final void load() throws IOException
	{
		DataInputStream dis;
		int count;
		int offsets[] = new int[count = (dis = GameUtils.openResource("/layer.dat")).readUnsignedShort()];
		for(int k = 0; k < count; k++)
		{
			offsets[k] = dis.readInt();
		}

		if(layerIndex > 0)
		{
			// Layer 0 follows the offset table directly; layer n starts offsets[n-1] bytes after
			// it.
			dis.skip(offsets[layerIndex - 1]);
		}
		spriteMaskLow = dis.readLong();
		spriteMaskHigh = dis.readLong();
		tileImageId = dis.readUnsignedByte();
		tileImage2Id = dis.readUnsignedByte();
		columns = dis.readUnsignedShort();
		rows = dis.readUnsignedShort();
		tileWidth = dis.readUnsignedByte();
		tileHeight = dis.readUnsignedByte();
		// Each plane holds one short per cell, in row-major order at row*columns+col; -1 marks an
		// empty cell.
		cellTiles = new short[2][columns * rows];
		for(int i = 0; i < cellTiles[0].length; i++)
		{
			cellTiles[0][i] = dis.readShort();
		}

		for(int i = 0; i < cellTiles[1].length; i++)
		{
			cellTiles[1][i] = dis.readShort();
		}

		cellFlags = new byte[columns * rows];
		for(int i = 0; i < cellFlags.length; i++)
		{
			cellFlags[i] = dis.readByte();
		}

		dis.close();
		tileImages = new Bitmap[cellTiles.length];
		tileColumns = new int[tileImages.length];
		Bitmap image = cachedTileImage;
		// The tile image is cached between layers that share it
		if(cachedTileImageId != tileImageId)
		{
			String path = new StringBuffer().append("/").append(GameWorld.getString(tileImageId)).toString();
			cachedTileImage = image = Bitmap.load(path);
			cachedTileImageId = tileImageId;
		}
		tileImages[0] = image;
		tileColumns[0] = tileImages[0].getWidth() / tileWidth;
		// Both planes draw from one image, so a differing second id only produces a crash report.
		if(tileImage2Id == tileImageId)
		{
			tileImages[1] = tileImages[0];
			tileColumns[1] = tileColumns[0];
		} else
		{
			GameUtils.showCrash("title error. tileImage2Id != tileImageId", new IllegalArgumentException());
		}
		if(tileSheet == null)
		{
			int screenW = Screen.getWidth();
			int screenH = Screen.getHeight();
			// The sheet is the screen size rounded up to a tile multiple, plus one tile; e.g.
			// width 176 with 16-pixel tiles: (176+31)/16*16 = 192.
			tileSheet = Bitmap.create((screenW + (tileWidth << 1) - 1) / tileWidth * tileWidth, (screenH + (tileHeight << 1) - 1) / tileHeight * tileHeight);
			canvas = tileSheet.getGraphics();
		}
		// The next draw repaints every visible cell.
		dirty = true;
	}

	public final void draw(Graphics g, int x, int y)
	{
		int sheetW = tileSheet.getWidth();
		int sheetH = tileSheet.getHeight();
		int screenW = Screen.getWidth();
		int screenH = Screen.getHeight();
		// Cells are 16 pixels wide, so x=40 starts at column 2; the range is then clamped to the
		// map.
		int left = x >> 4;
		int top = y >> 4;
		int right = x + screenW >> 4;
		int bottom = y + screenH >> 4;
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
				// When the view scrolls left, it draws the columns from left up to the old left
				// edge; otherwise, from old right+1 to right. E.g. old 2..13, new 3..14 draws
				// column 14 only.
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
		// Sheet positions are world pixels modulo the sheet size, as in drawCells, so the view can
		// wrap past the sheet's edge.
		int startX = x % sheetW;
		int startY = y % sheetH;
		int endX = (x + screenW) % sheetW;
		int endY = (y + screenH) % sheetH;
		// endX > startX means no horizontal wrap. Otherwise, screenW-endX pixels come from startX
		// and the last endX from the sheet's left edge; e.g. sheetW 192, x 180, screenW 176 gives
		// pieces 12 and 164 wide.
		if(endX > startX)
		{
			if(endY > startY)
			{
				drawSheetPart(g, startX, startY, screenW, screenH, 0, 0);
				return;
			}
			drawSheetPart(g, startX, startY, screenW, screenH - endY, 0, 0);
			drawSheetPart(g, startX, 0, screenW, endY, 0, screenH - endY);
			return;
		}
		if(endY > startY)
		{
			drawSheetPart(g, startX, startY, screenW - endX, screenH, 0, 0);
			drawSheetPart(g, 0, startY, endX, screenH, screenW - endX, 0);
			return;
		} else
		{
			drawSheetPart(g, startX, startY, screenW - endX, screenH - endY, 0, 0);
			drawSheetPart(g, startX, 0, screenW - endX, endY, 0, screenH - endY);
			drawSheetPart(g, 0, startY, endX, screenH - endY, screenW - endX, 0);
			drawSheetPart(g, 0, 0, endX, endY, screenW - endX, screenH - endY);
			return;
		}
	}

	private static void drawSheetPart(Graphics g, int sx, int sy, int w, int h, int x, int y)
	{
		g.drawRegion(tileSheet, sx, sy, w, h, false, false, x, y, 0x14);
	}

	private void drawCells(int left, int top, int right, int bottom)
	{
		int sheetW = tileSheet.getWidth();
		int sheetH = tileSheet.getHeight();
		int startX = (left << 4) % sheetW;
		// Plane 0 is drawn first and plane 1 over it; a -1 cell leaves the sheet pixels unchanged.
		for(int plane = 0; plane < cellTiles.length; plane++)
		{
			for(int row = top; row <= bottom; row++)
			{
				if(row < rows)
				{
					int x = startX;
					int y;
					if((y = (row << 4) % sheetH) >= sheetH)
					{
						y -= sheetH;
					}
					for(int col = left; col <= right; col++)
					{
						short cell;
						if((cell = cellTiles[plane][row * columns + col]) != -1)
						{
							// Bits 15 and 14 flip the tile, and the low 10 bits index the image
							// row by row; e.g. tile 13 with 8 columns reads sx 80, sy 16.
							boolean flipX = (cell & 0x8000) != 0;
							boolean flipY = (cell & 0x4000) != 0;
							short tile = (short)(cell & 0x3ff);
							int sx = tile % tileColumns[plane] << 4;
							int sy = tile / tileColumns[plane] << 4;
							canvas.drawRegion(tileImages[plane], sx, sy, tileWidth, tileHeight, flipX, flipY, x, y, 0x14);
						}
						// x wraps at the sheet's right edge, matching the modulo used by draw.
						if((x += tileWidth) >= sheetW)
						{
							x -= sheetW;
						}
					}
				}
			}

		}

	}
}
