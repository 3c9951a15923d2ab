package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteAnimation
{
	/**
	 * Images are shared by all instances and keyed by image id, so each id is loaded only once and
	 * must be below 30.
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

	public SpriteAnimation(int i, DataInputStream datainputstream)
	{
		try
		{
			imageId = datainputstream.readUnsignedShort();
			imageIndex = imageId;
			if(images[imageIndex] == null)
			{
				String s = GameWorld.getString(imageId);
				images[imageIndex] = Bitmap.load(new StringBuffer().append("/").append(s).toString());
			}
			width = (short)images[imageIndex].getWidth();
			height = (short)images[imageIndex].getHeight();
			readFrames(datainputstream);

		}
		catch(IOException ioexception)
		{
			GameUtils.showCrash("Animation(int,DataInputStream) throw exption.", ioexception);
		}

	}

	/**
	 * Reads s + ".bin": a UTF image name, then the frame data. The image, named name + ".png", is
	 * loaded only when flag is set; otherwise draw uses the shared image at imageIndex.
	 */
	public SpriteAnimation(String s, int i, boolean flag)
	{
		try
		{
			StringBuffer stringbuffer;
			(stringbuffer = new StringBuffer()).append(s);
			stringbuffer.append(".bin");
			DataInputStream datainputstream;
			String s1 = (datainputstream = GameUtils.openResource(stringbuffer.toString())).readUTF();
			readFrames(datainputstream);
			datainputstream.close();
			stringbuffer.delete(0, stringbuffer.length());
			stringbuffer.append(s1);
			stringbuffer.append(".png");
			path = stringbuffer.toString();
			if(flag) {
				image = Bitmap.load(path, i);
				width = (short)image.getWidth();
				height = (short)image.getHeight();
			}
		}
		catch(IOException ioexception)
		{
			GameUtils.showCrash("Animation() init error.", ioexception);
		}

	}

	/**
	 * Layout: an int rect count with four ints per rect (x, y, w, h). Then a byte count of part
	 * lists, each with 2 skipped bytes, a byte entry count and four shorts per entry. Then a byte
	 * frame count, each frame with a skipped byte, a byte count of 16-bit values and two shorts.
	 */
	private void readFrames(DataInputStream datainputstream) throws IOException
	{
		int i = datainputstream.readInt();
		frameRects = new short[i << 2];
		for(int k = 0; k < i; k++)
		{
			frameRects[k << 2] = (short)datainputstream.readInt();
			frameRects[(k << 2) + 1] = (short)datainputstream.readInt();
			frameRects[(k << 2) + 2] = (short)datainputstream.readInt();
			frameRects[(k << 2) + 3] = (short)datainputstream.readInt();
		}

		int l;
		frameParts = new short[l = datainputstream.readUnsignedByte()][];
		for(int j = 0; j < l; j++)
		{
			datainputstream.skipBytes(2);
			int i1 = datainputstream.readUnsignedByte();
			frameParts[j] = new short[i1 << 2];
			for(int l1 = 0; l1 < i1 << 2; l1++)
			{
				frameParts[j][l1] = datainputstream.readShort();
			}

		}

		frames = new short[l = datainputstream.readUnsignedByte()][];
		frameFlags = new byte[l << 1];
		for(int k1 = 0; k1 < l; k1++)
		{
			datainputstream.skipBytes(1);
			int j1 = datainputstream.readUnsignedByte();
			frames[k1] = new short[j1];
			for(int i2 = 0; i2 < j1; i2++)
			{
				int j2 = datainputstream.readUnsignedByte();
				int k2 = datainputstream.readUnsignedByte();
				// The low byte comes first. For example, bytes 0x05, 0x04 give 0x0405: part list 5
				// in the low 10 bits and a weight of 1 in the upper bits.
				frames[k1][i2] = (short)((k2 << 8) + j2);
			}
			// Only the high byte of each short is kept as a flag.
			frameFlags[k1 << 1] = (byte)(datainputstream.readShort() >> 8);
			frameFlags[(k1 << 1) + 1] = (byte)(datainputstream.readShort() >> 8);
		}
		frameMinX = new short[frames.length];
		frameMaxX = new short[frames.length];
		frameMinY = new short[frames.length];
		frameMaxY = new short[frames.length];
		// Bounding box of every frame, built from the rectangles of its parts
		for(int l1 = 0; l1 < frames.length; l1++)
		{
			int k5 = 0x7fffffff;
			int j5 = 0x80000000;
			int l4 = 0x7fffffff;
			int i4 = 0x80000000;
			for(int i5 = 0; i5 < frames[l1].length; i5++)
			{
				frameMinX[l1] = 0;
				frameMaxX[l1] = 0;
				frameMinY[l1] = 0;
				frameMaxY[l1] = 0;
				// The low 10 bits pick the part list; the upper 6 bits are summed into
				// frameWeights below.
				int i7 = frames[l1][i5] & 0x3ff;
				short aword0[] = frameParts[i7];

				for(int j6 = 0; j6 < aword0.length; j6 += 4)
				{
					// Entry word 0 is a rect index, scaled by 4 because each rect takes four
					// slots.
					int l6 = (aword0[j6] & 0xffff) << 2;
					int k6 = aword0[j6 + 1] & 0xffff;
					short word1 = frameRects[l6 + 2];
					short word2 = frameRects[l6 + 3];
					// Empty rects add nothing to the bounds.
					if(word1 <= 0 || word2 <= 0)
					{
						continue;
					}
					boolean flipX = (k6 & 1) != 0;
					boolean flipY = (k6 & 2) != 0;
					int left = aword0[j6 + 2];
					int top = aword0[j6 + 3];
					// A flipped part extends left or up from its offset, so the box starts one
					// width or height earlier.
					if(flipX)
					{
						left -= word1;
					}
					if(flipY)
					{
						top -= word2;
					}
					int right = left + word1;
					int bottom = top + word2;
					if(left < l4)
					{
						l4 = left;
					}
					if(right > i4)
					{
						i4 = right;
					}
					if(top < k5)
					{
						k5 = top;
					}
					if(bottom > j5)
					{
						j5 = bottom;
					}
				}

			}

			frameMinX[l1] = (short)l4;
			frameMaxX[l1] = (short)i4;
			frameMinY[l1] = (short)k5;
			frameMaxY[l1] = (short)j5;
			if(l4 < minX)
			{
				minX = (short)l4;
			}
			if(i4 > maxX)
			{
				maxX = (short)i4;
			}
			if(k5 < minY)
			{
				minY = (short)k5;
			}
			if(j5 > maxY)
			{
				maxY = (short)j5;
			}
		}

		frameWeights = new short[frames.length];
		for(int i2 = 0; i2 < frames.length; i2++)
		{
			short word4 = 0;
			for(int j3 = 0; j3 < frames[i2].length; j3++)
			{
				word4 += (frames[i2][j3] & 0xffff) >> 10;
			}

			frameWeights[i2] = word4;
		}

	}

	/**
	 * i1 indexes frameParts, not frames. flag and flag1 mirror the whole sprite around (i, j).
	 */
	public final void draw(Graphics g, int i, int j, boolean flag, boolean flag1, int i1)
	{
		Bitmap bitmap;
		if(image == null)
		{
			bitmap = images[imageIndex];
			width = (short)bitmap.getWidth();
			height = (short)bitmap.getHeight();
		} else
		{
			bitmap = image;
		}
		short aword0[];
		int i2 = (aword0 = frameParts[i1]).length;
		for(int k1 = 0; k1 < i2; k1 += 4)
		{
			int j2 = (aword0[k1] & 0xffff) << 2;
			int k2 = aword0[k1 + 1] & 0xffff;
			short l2 = frameRects[j2 + 0];
			short i3 = frameRects[j2 + 1];
			short j3 = frameRects[j2 + 2];
			short k3 = frameRects[j2 + 3];
			// Source rects are clipped to the bitmap size. A rect fully outside the bitmap ends up
			// non-positive and is skipped.
			if(l2 + j3 > width)
			{
				j3 = (short)(width - l2);
			}
			if(i3 + k3 > height)
			{
				k3 = (short)(height - i3);
			}
			if(j3 <= 0 || k3 <= 0)
			{
				continue;
			}
			// A part's own flip bits combine with the sprite flip by XOR, so a flipped part in a
			// mirrored sprite draws unflipped.
			boolean flag3 = flag ^ ((k2 & 1) != 0);
			boolean flag2 = flag1 ^ ((k2 & 2) != 0);
			int mirroredX;
			if(flag)
			{
				mirroredX = i - aword0[k1 + 2];
			} else
			{
				mirroredX = i + aword0[k1 + 2];
			}
			int n1;
			if(flag1)
			{
				n1 = j - aword0[k1 + 3];
			} else
			{
				n1 = j + aword0[k1 + 3];
			}
			if(flag3)
			{
				mirroredX -= j3;
			}
			if(flag2)
			{
				n1 -= k3;
			}
			// Only horizontal off-screen parts are culled; vertical ones are still drawn.
			if(mirroredX + j3 >= 0 && mirroredX < Screen.getWidth())
			{
				g.drawRegion(bitmap, l2, i3, j3, k3, flag3, flag2, mirroredX, n1, 0x14);
			}
		}

	}

	public final int getFrameMinY(int i)
	{
		return frameMinY[i];
	}

	/**
	 * Returns the vertical extent, frameMaxY minus frameMinY.
	 */
	public final int getFrameWidth(int i)
	{
		return frameMaxY[i] - frameMinY[i];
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
