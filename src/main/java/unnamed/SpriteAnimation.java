/*
 * Reads sprite data and draws composed sprite parts. The data is a table of source rectangles, a
 * set of part lists, and frames that reference part lists. readFrames also derives a bounding box
 * for each frame and one for the whole animation. The image is either shared through the static
 * images cache by id, or private when loaded by the name-based constructor. draw blits one part
 * list around an anchor point, with optional mirroring.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteAnimation
{
	/**
	 * Cache indexed by image id, so animations sharing an id load the bitmap once; ids must be
	 * below 30.
	 */
	public static Bitmap[] images = new Bitmap[30];
	private int imageId;
	private int imageIndex;
	public short[][] frames;
	private short[] frameRects;
	private short[][] frameParts;
	private byte[] frameFlags;
	private Bitmap image;
	private short width;
	private short height;
	private String path;
	private short[] frameMinX;
	private short[] frameMaxX;
	private short[] frameMinY;
	private short[] frameMaxY;
	private short[] frameWeights;
	private short minX = 32767;
	private short maxX = -32768;
	private short minY = 32767;
	private short maxY = -32768;

	public SpriteAnimation(int index, DataInputStream dis)
	{
		try
		{
			imageId = dis.readUnsignedShort();
			imageIndex = imageId;
			if(images[imageIndex] == null)
			{
				String name = GameWorld.getString(imageId);
				images[imageIndex] = Bitmap.load(new StringBuffer().append("/").append(name).toString());
			}
			// draw uses width and height to clip source rectangles to the image.
			width = (short)images[imageIndex].getWidth();
			height = (short)images[imageIndex].getHeight();
			readFrames(dis);

		}
		catch(IOException e)
		{
			GameUtils.showCrash("Animation(int,DataInputStream) throw exption.", e);
		}

	}

	/**
	 * Reads baseName + ".bin": a UTF image name, then the frame data. The image, named imageName + ".png", is
	 * loaded only when loadImage is set; otherwise draw uses the shared image at imageIndex.
	 */
	public SpriteAnimation(String baseName, int imageVariant, boolean loadImage)
	{
		try
		{
			StringBuffer sb;
			(sb = new StringBuffer()).append(baseName);
			sb.append(".bin");
			DataInputStream dis;
			String imageName = (dis = GameUtils.openResource(sb.toString())).readUTF();
			readFrames(dis);
			dis.close();
			sb.delete(0, sb.length());
			sb.append(imageName);
			sb.append(".png");
			path = sb.toString();
			if(loadImage) {
				image = Bitmap.load(path, imageVariant);
				width = (short)image.getWidth();
				height = (short)image.getHeight();
			}
		}
		catch(IOException e)
		{
			GameUtils.showCrash("Animation() init error.", e);
		}

	}

	private void readFrames(DataInputStream dis) throws IOException
	{
		// Each rectangle is four ints narrowed to short (source x, y, width, height), stored at
		// index k*4.
		int rectCount = dis.readInt();
		frameRects = new short[rectCount << 2];
		for(int k = 0; k < rectCount; k++)
		{
			frameRects[k << 2] = (short)dis.readInt();
			frameRects[(k << 2) + 1] = (short)dis.readInt();
			frameRects[(k << 2) + 2] = (short)dis.readInt();
			frameRects[(k << 2) + 3] = (short)dis.readInt();
		}

		int count;
		// Each part list has two skipped bytes, an entry count, then four shorts per entry.
		frameParts = new short[count = dis.readUnsignedByte()][];
		for(int j = 0; j < count; j++)
		{
			dis.skipBytes(2);
			int entryCount = dis.readUnsignedByte();
			frameParts[j] = new short[entryCount << 2];
			for(int k = 0; k < entryCount << 2; k++)
			{
				frameParts[j][k] = dis.readShort();
			}

		}

		// Each frame has one skipped byte, a part count, and one low-byte-first short per part;
		// e.g. bytes 0x05, 0x04 give 0x0405. It ends with two shorts whose high bytes go into
		// frameFlags.
		frames = new short[count = dis.readUnsignedByte()][];
		frameFlags = new byte[count << 1];
		for(int frame = 0; frame < count; frame++)
		{
			dis.skipBytes(1);
			int partCount = dis.readUnsignedByte();
			frames[frame] = new short[partCount];
			for(int i = 0; i < partCount; i++)
			{
				int low = dis.readUnsignedByte();
				int high = dis.readUnsignedByte();
				frames[frame][i] = (short)((high << 8) + low);
			}
			frameFlags[frame << 1] = (byte)(dis.readShort() >> 8);
			frameFlags[(frame << 1) + 1] = (byte)(dis.readShort() >> 8);
		}
		frameMinX = new short[frames.length];
		frameMaxX = new short[frames.length];
		frameMinY = new short[frames.length];
		frameMaxY = new short[frames.length];
		// Bounding box of every frame, built from the rectangles of its parts
		for(int frame = 0; frame < frames.length; frame++)
		{
			// Extreme start values let the first valid part set every edge of the box.
			int boxTop = 0x7fffffff;
			int boxBottom = 0x80000000;
			int boxLeft = 0x7fffffff;
			int boxRight = 0x80000000;
			for(int i = 0; i < frames[frame].length; i++)
			{
				frameMinX[frame] = 0;
				frameMaxX[frame] = 0;
				frameMinY[frame] = 0;
				frameMaxY[frame] = 0;
				// The low 10 bits of a frame part choose the part list; the upper 6 bits are its
				// weight.
				int partList = frames[frame][i] & 0x3ff;
				short parts[] = frameParts[partList];

				for(int entry = 0; entry < parts.length; entry += 4)
				{
					// The entry layout is rectangle index (times 4 into frameRects), flags (bit 0
					// flips x, bit 1 flips y), then x and y offsets.
					int rect = (parts[entry] & 0xffff) << 2;
					int flags = parts[entry + 1] & 0xffff;
					short w = frameRects[rect + 2];
					short h = frameRects[rect + 3];
					if(w <= 0 || h <= 0)
					{
						continue;
					}
					boolean flipX = (flags & 1) != 0;
					boolean flipY = (flags & 2) != 0;
					int left = parts[entry + 2];
					int top = parts[entry + 3];
					// A flipped part extends left or up from its offset; e.g. offset 10 with w 16
					// flipped spans -6 to 10.
					if(flipX)
					{
						left -= w;
					}
					if(flipY)
					{
						top -= h;
					}
					int right = left + w;
					int bottom = top + h;
					if(left < boxLeft)
					{
						boxLeft = left;
					}
					if(right > boxRight)
					{
						boxRight = right;
					}
					if(top < boxTop)
					{
						boxTop = top;
					}
					if(bottom > boxBottom)
					{
						boxBottom = bottom;
					}
				}

			}

			frameMinX[frame] = (short)boxLeft;
			frameMaxX[frame] = (short)boxRight;
			frameMinY[frame] = (short)boxTop;
			frameMaxY[frame] = (short)boxBottom;
			// These are the overall extremes across all frames; the 32767/-32768 start values let
			// any frame replace them.
			if(boxLeft < minX)
			{
				minX = (short)boxLeft;
			}
			if(boxRight > maxX)
			{
				maxX = (short)boxRight;
			}
			if(boxTop < minY)
			{
				minY = (short)boxTop;
			}
			if(boxBottom > maxY)
			{
				maxY = (short)boxBottom;
			}
		}

		frameWeights = new short[frames.length];
		for(int frame = 0; frame < frames.length; frame++)
		{
			short weight = 0;
			for(int i = 0; i < frames[frame].length; i++)
			{
				// Masking with 0xffff stops sign extension; e.g. 0x0C05 >> 10 adds 3.
				weight += (frames[frame][i] & 0xffff) >> 10;
			}

			frameWeights[frame] = weight;
		}

	}

	/**
	 * partList indexes frameParts, not frames. flipX and flipY mirror the whole sprite around (x, y).
	 */
	public final void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int partList)
	{
		Bitmap bitmap;
		// For a shared image, width and height are refreshed from the cache entry on each draw.
		if(image == null)
		{
			bitmap = images[imageIndex];
			width = (short)bitmap.getWidth();
			height = (short)bitmap.getHeight();
		} else
		{
			bitmap = image;
		}
		short parts[];
		int length = (parts = frameParts[partList]).length;
		for(int entry = 0; entry < length; entry += 4)
		{
			int rect = (parts[entry] & 0xffff) << 2;
			int flags = parts[entry + 1] & 0xffff;
			short sx = frameRects[rect + 0];
			short sy = frameRects[rect + 1];
			short w = frameRects[rect + 2];
			short h = frameRects[rect + 3];
			// Clips the rectangle to the image; e.g. sx 100, w 40 on a 120-wide image leaves w 20.
			if(sx + w > width)
			{
				w = (short)(width - sx);
			}
			if(sy + h > height)
			{
				h = (short)(height - sy);
			}
			if(w <= 0 || h <= 0)
			{
				continue;
			}
			// The part's own flip combines by XOR with the whole-sprite flip, so a flipped part in
			// a mirrored sprite draws unflipped.
			boolean partFlipX = flipX ^ ((flags & 1) != 0);
			boolean partFlipY = flipY ^ ((flags & 2) != 0);
			int partX;
			// Mirroring reflects the offset around the anchor; e.g. offset 10 gives x-10 instead
			// of x+10.
			if(flipX)
			{
				partX = x - parts[entry + 2];
			} else
			{
				partX = x + parts[entry + 2];
			}
			int partY;
			if(flipY)
			{
				partY = y - parts[entry + 3];
			} else
			{
				partY = y + parts[entry + 3];
			}
			// The part's origin then moves back by its size so it still covers the mirrored span.
			if(partFlipX)
			{
				partX -= w;
			}
			if(partFlipY)
			{
				partY -= h;
			}
			// Only parts entirely off the left or right screen edge are skipped; there is no
			// vertical test.
			if(partX + w >= 0 && partX < Screen.getWidth())
			{
				g.drawRegion(bitmap, sx, sy, w, h, partFlipX, partFlipY, partX, partY, 0x14);
			}
		}

	}

	public final int getFrameMinY(int frame)
	{
		return frameMinY[frame];
	}

	public final int getFrameHeight(int frame)
	{
		// This is the frame's box height; getWidth and getHeight give the same measure over all
		// frames.
		return frameMaxY[frame] - frameMinY[frame];
	}

	public final int getMinX()
	{
		return minX;
	}

	public final int getMinY()
	{
		return minY;
	}

	public final int getMaxX()
	{
		return maxX;
	}

	public final int getMaxY()
	{
		return maxY;
	}

	public final int getWidth()
	{
		return maxX - minX;
	}

	public final int getHeight()
	{
		return maxY - minY;
	}
}
