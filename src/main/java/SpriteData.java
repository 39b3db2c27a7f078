/*
 * Parses a packed sprite resource from a byte array into parallel arrays of tiles, cells, frames
 * and sequences, palettes and encoded pixel streams, then turns tiles into images and draws or
 * measures them. load must run first, because its flag word decides which sections exist and later
 * methods read the same flags to choose record sizes. buildImages decodes tiles through
 * decodePixels into cached Image arrays per palette or mode, and drawTile decodes on each call
 * when no cached image exists. Drawing descends from drawFrame through drawCell and drawCellPart
 * to drawTile, adding offsets and XOR-ing flip bits at each level, and fillFrameRect, fillCellRect
 * and fillCell compute bounds the same way.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteData
{
	SpriteData() {}
	
	/**
	 * pixelBuffer is sized from these two values (240 * 192 = 46080 ints), so every tile decoded
	 * by decodePixels must fit in that area.
	 */
	private static final int MAX_TILE_WIDTH = 240;
	private static final int MAX_TILE_HEIGHT = 192;
	/**
	 * When set in flags, each tile record carries two extra bytes, source x and y, ahead of width
	 * and height.
	 */
	private static final int FIELD_SRC_POS = 1 << 1;
	/**
	 * When set, cell part x and y are read as 16-bit values instead of signed bytes, and
	 * fillCellRect builds whole-cell bounds by uniting the parts instead of reading cellData.
	 */
	private static final int FIELD_BIG_VALUES = 1 << 10;
	/**
	 * When set, frame records are 7 bytes (sprite, duration, 16-bit x, 16-bit y, flag byte)
	 * instead of 5 bytes (sprite, duration, signed x, signed y, flag byte). In both, the flag
	 * byte's low four bits are flip bits and its top two bits extend the sprite index.
	 */
	static final int FIELD_BIG_FRAMES = 1 << 18;
        
        boolean ghostMode = false;	/* Draw decoded pixels semi-transparent */
	int ghostAlpha;			/* alpha of ghostMode, fixed at 0xAA there */

	short pixelFormat;		/* [ushort] */
	int tileCount;			/* [ushort] */
	int transparentColor;		/* default transparent color */
	/**
	 * For format 0x64F0 each stream byte holds a palette index in its low indexShift bits and a
	 * run count in the remaining high bits; indexMask selects the index bits.
	 */
	int indexMask;			/* calculated on load */
	int indexShift;			/* calculated on load */

	/**
	 * Allocated only when FIELD_SRC_POS is set; drawTile reads them to cut a tile out of a packed
	 * image.
	 */
	byte[] srcX;			/* [tile][ubyte] */
	byte[] srcY;			/* [tile][ubyte] */
	byte[] tileWidth;		/* [tile][ubyte] */
	byte[] tileHeight;		/* [tile][ubyte] */

	byte[] cellFrameCount;		/* [cell][ubyte] */
	short[] cellStart;		/* [cell][ushort] */
	/**
	 * Prefix sums of per-cell box counts, one entry longer than the cell count: cell ce owns boxes
	 * cellPrefix[ce] up to cellPrefix[ce + 1] - 1.
	 */
	short[] cellPrefix;
	/**
	 * Four bytes per box: signed x, signed y, unsigned width, unsigned height.
	 */
	byte[] cellBoxes;
	/**
	 * Four signed bytes per cell (x, y, width, height), used as whole-cell bounds when
	 * FIELD_BIG_VALUES is clear.
	 */
	byte[] cellData;
	/**
	 * Slot 0 holds the low byte of a tile or sub-cell index. Slot 3 holds a flag byte: its top two
	 * bits extend that index, bit 0x10 marks a sub-cell and its low four bits are flip bits.
	 */
	short[] cellInfo;			/* [cellstart][4][ushort] */

	byte[] sequence;			/* [frame][ubyte] */
	short[] sequenceStart;		/* [frame][ushort] */
	byte[] frameData;			/* [seqstart][5][ubyte] */

	/**
	 * Entries are ARGB ints; a palette size byte of 0 is read as 256.
	 */
	int[][] palettes;			/* [palette][color][int32] */
	int paletteCount;
	int paletteSize;
	public int paletteIndex;
	/**
	 * Set during load when any palette entry is not fully opaque, and passed to drawRGB so decoded
	 * pixels keep their alpha.
	 */
	boolean hasAlpha;

	/**
	 * In tile mode this holds the per-tile streams end to end. With flag 0x20000000 it holds one
	 * encoded image whose palette bytes buildImages overwrites.
	 */
	byte[] pixelStream;			/* raw encoded image tiles streams */
	int[] streamOffsets;		/* decode offsets for image tiles */
	/**
	 * Indexed [palette][tile]; with flag 0x20000000 each palette row holds a single image covering
	 * all tiles.
	 */
	Image[][] images;

	Image[][] modeImages;		/* special mode images (0=blend / 1=shadow) */
	public int blendColor;

	public boolean isBlending;

	int flags;
	public boolean isTinted;

	public boolean isShadow;

	/**
	 * Static, so all instances share one decode buffer and its contents are valid only until the
	 * next decodePixels call.
	 */
	static int[] pixelBuffer;

	/**
	 * A value of zero or more makes decodePixels skip its flipping step.
	 */
	int flipOverride = -1;

	/**
	 * Reads the sections in a fixed order: tiles (flag 0x1), cells (0x100), frames (0x10000),
	 * palettes with tile streams (0x1000000), then a packed image (0x20000000). The data must hold
	 * the present sections in that order, with multi-byte values little-endian. Does nothing when
	 * GameActor.isTampered() returns true. Any exception, such as reading past the end of
	 * packData, is printed and stops parsing, leaving the fields filled only up to that point.
	 */
	final void load(byte[] packData, int pos)
	{
		if( GameActor.isTampered() )
		{
			return;
		}
		
		try
		{
		System.gc();
		// The two bytes at pos are skipped before the 32-bit flag word.
		pos += 2;
		flags = (packData[pos++] & 0xff) + ((packData[pos++] & 0xff) << 8)
			+ ((packData[pos++] & 0xff) << 16) + ((packData[pos++] & 0xff) << 24);
		
		// *** TILES *** -----------------------------------------

		if ((flags & 0x1) != 0)
		{
			// Each tile record is 2 bytes (width, height), or 4 when FIELD_SRC_POS adds source x
			// and y first.
			tileCount = (packData[pos++] & 0xff) + ((packData[pos++] & 0xff) << 8);
			
			if (tileCount > 0)
			{
				if ((flags & FIELD_SRC_POS) != 0)
				{
					srcX = new byte[tileCount];
					srcY = new byte[tileCount];
				}
				tileWidth = new byte[tileCount];
				tileHeight = new byte[tileCount];
				for (int t = 0; t < tileCount; t++)
				{
					if((flags & FIELD_SRC_POS) != 0)
					{
						srcX[t] = packData[pos++];
						srcY[t] = packData[pos++];
					}
					tileWidth[t] = packData[pos++];
					tileHeight[t] = packData[pos++];
				}
			}
		}

		// *** CELLS *******************************************************************		

		if ((flags & 0x100) != 0)
		{
			int cellInfoCount;
                        
			if ((cellInfoCount = ((packData[pos++] & 0xff) +
				((packData[pos++] & 0xff) << 8))) > 0)
				
			{
				// Four shorts per cell part. Casting a byte to short sign-extends it, so 0xC0 is
				// stored as -64, and readers mask slots 0 and 3 with 0xff to get back 192.
				cellInfo = new short[cellInfoCount << 2];
				for (int ci = 0; ci < cellInfoCount; ci++)
				{
					cellInfo[ci << 2] = (short)(packData[pos++]);
					if ((flags & FIELD_BIG_VALUES) != 0)
					{
						cellInfo[(ci << 2) + 1] = (short)((packData[pos++] & 0xff) +
							((packData[pos++] & 0xff) << 8));
						cellInfo[(ci << 2) + 2] = (short)((packData[pos++] & 0xff) +
							((packData[pos++] & 0xff) << 8));
					}
					else
					{
						cellInfo[(ci << 2) + 1] = (short)(packData[pos++]);
						cellInfo[(ci << 2) + 2] = (short)(packData[pos++]);
					}
					cellInfo[(ci << 2) + 3] = (short)(packData[pos++]);
				}
			}
			
			int cellBoxCount;
			if ((cellBoxCount = ((packData[pos++] & 0xff) +
				((packData[pos++] & 0xff) << 8))) > 0)
			{
				// Boxes are copied raw at four bytes each and decoded by fillCellRect.
				cellBoxes = new byte[cellBoxCount << 2];
				System.arraycopy(packData, pos, cellBoxes, 0, cellBoxes.length);
				pos += cellBoxes.length;
			}
                        
			int cellCount;
			if ((cellCount = ((packData[pos++] & 0xff) +
				((packData[pos++] & 0xff) << 8))) > 0)
			{
				cellFrameCount = new byte[cellCount];
				cellStart = new short[cellCount];
				int sum = 0;
				cellPrefix = new short[cellCount + 1];
				cellPrefix[0] = 0;
				for (int ce = 0; ce < cellCount; ce++)
				{
					// Each cell record is 5 bytes: part count, a skipped byte, a 16-bit index of
					// the first part in cellInfo, and a box count.
					cellFrameCount[ce] = packData[pos++];
					pos++; // skipped byte
					cellStart[ce] = (short)((packData[pos++] & 0xff) +
						((packData[pos++] & 0xff) << 8));
					// The running sum builds cellPrefix; for example box counts 2, 0, 3 give
					// prefixes 0, 2, 2, 5.
					sum += packData[pos++];
					cellPrefix[ce + 1] = (short)sum;
				}
				// After the cell records come four bytes of precomputed bounds per cell.
				cellData = new byte[cellCount << 2];
				System.arraycopy(packData, pos, cellData, 0, cellData.length);
				pos += cellData.length;
			}

		}
                
                // *** FRAMES *******************************************************************		
		
		if ((flags & 0x10000) != 0)
		{
			int frameCount;
			if ((frameCount = ((packData[pos++] & 0xff) +
				((packData[pos++] & 0xff) << 8))) > 0)
			{
				if ((flags & FIELD_BIG_FRAMES) != 0)
				{
					// Frame records are copied raw and decoded when drawn or measured.
					frameData = new byte[frameCount * 7];
				}
				else
				{
					frameData = new byte[frameCount * 5];
				}

				System.arraycopy(packData, pos, frameData, 0, frameData.length);
				pos += frameData.length;
			}

			int seqCount;
			if ((seqCount = ((packData[pos++] & 0xff) +
				((packData[pos++] & 0xff) << 8))) > 0)
			{
				// Each sequence record is 4 bytes: frame count, an unused byte, and a 16-bit index
				// of its first frame record.
				sequence = new byte[seqCount];
				sequenceStart = new short[seqCount];
				for (int sq = 0; sq < seqCount; sq++)
				{
					sequence[sq] = packData[pos++];
					pos++;		// unused byte
					sequenceStart[sq] = (short)((packData[pos++] & 0xff) +
						((packData[pos++] & 0xff) << 8));
				}
			}
		}

		// *** PALETTES AND IMAGE(S) *** -----------------------------------------
                
		if ((flags & 0x1000000) != 0 )
		{
			// Selects how 16-bit palette entries expand to ARGB: 0x4444 for 4 bits per channel,
			// 0x5515 for 5-5-5 colour with a 1-bit alpha.
			int rgbVersion = ((packData[pos++] & 0xff) + ((packData[pos++] & 0xff) << 8));
			paletteCount = packData[pos++] & 0xff;

			paletteSize = packData[pos++] & 0xff;
			if (paletteSize == 0)
			{
				paletteSize = 256;
			}

			palettes = new int[paletteCount][];
			int c, v;

			for (int p = 0; p < paletteCount; p++)
			{
				palettes[p] = new int[paletteSize];
								
				if (rgbVersion == 0x4444)
				{
					for (c = 0; c < paletteSize; c++)
					{
						v = (packData[pos++] & 0xff) +
							((packData[pos++] & 0xff) << 8);
							
						if ((v & 0xF000) != 0xF000)
							hasAlpha = true;
	
						// Each 4-bit channel is repeated into both nibbles of its byte; for
						// example v = 0xF84C becomes 0xFF8844CC.
						palettes[p][c] =
							((v & 0xF000) << 16) |
							((v & 0xF000) << 12) |
							((v & 0xF00) << 12) |
							((v & 0xF00) << 8) |
							((v & 0xF0) << 8) |
							((v & 0xF0) << 4) |
							((v & 0xF) << 4) |
							(v & 0xF);
					}
	
					// decodePixels compares decoded entries with this value to leave transparent
					// pixels unchanged when blending, tinting or shadowing.
					transparentColor = 0x00F000F0;
				}
				else if (rgbVersion == 0x5515)
				{
					for (c = 0; c < paletteSize; c++)
					{
						v = (packData[pos++] & 0xff) +
							((packData[pos++] & 0xff) << 8);
							
						int color = 0xFF000000;

						if ((v & 0x8000) != 0x8000)
						{
							color = 0x00000000;
							hasAlpha = true;
						}
							
						// Alpha is all or nothing, and each 5-bit channel moves to the top of its
						// byte with three zero low bits; for example v = 0xFC00 becomes
						// 0xFFF80000.
						palettes[p][c] = color |
							((v & 0x7C00) << 9) |
							((v & 0x3E0) << 6) |
							((v & 0x1F) << 3);
					}
							
					transparentColor = 0x00F800F8;
				}
			}

			pixelFormat = (short)(((packData[pos++] & 0xff) +
				((packData[pos++] & 0xff) << 8)));
				
			if (pixelFormat == 0x64F0)
			{
				// Counts the bits needed for an index up to paletteSize - 1. For 256 entries the
				// shift is 8 and the mask 255, so each byte is one pixel. For 16 entries the shift
				// is 4 and the mask 15. For 1 entry both are 0, so the whole byte is the run
				// count.
				int iMask = paletteSize - 1;
				indexMask = 1;
				indexShift = 0;
				while (iMask != 0)
				{
					iMask >>= 1;
					indexMask <<= 1;
					indexShift++;
				}
				indexMask--;
			}

			// Each tile stream is preceded by a 16-bit length. The first pass only sums lengths to
			// size pixelStream and record each tile's offset, and the second pass copies the bytes
			// in.
			if (tileCount > 0)
			{
				streamOffsets = new int[tileCount];
				int length, offset = 0, ptr = pos;

				for (int t = 0; t < tileCount; t++)
				{
					length = (packData[ptr++] & 0xff) +
						((packData[ptr++] & 0xff) << 8);
					streamOffsets[t] = offset;
					ptr += length;
					offset += length;
				}
	
				pixelStream = new byte[offset];

				for (int t = 0; t < tileCount; t++)
				{
					length = (packData[pos++] & 0xff) +
						((packData[pos++] & 0xff) << 8);
					System.arraycopy(packData, pos,
						pixelStream, streamOffsets[t], length);
					pos += length;
				}
			}
		}
		
		if ((flags & 0x20000000) != 0)
		{
			// The packed image section holds a 16-bit size, the image bytes, palette count and
			// size, and then each palette's colour record and alpha record.
			int frameSize = (packData[pos++] & 0xff) + ((packData[pos++] & 0xff) << 8);

			pixelStream = new byte[frameSize];
			System.arraycopy(packData, pos, pixelStream, 0, frameSize);
			pos += frameSize;
			
			paletteCount = packData[pos++] & 0xff;

			paletteSize = packData[pos++] & 0xff;
			if (paletteSize == 0)
			{
				paletteSize = 256;
			}

			// Bytes per palette, colour record plus alpha record; with 16 entries that is 52 + 20
			// = 72.
			int paletteSum = (paletteSize * 3 + 4) + paletteSize + 4;
			
			pixelData = new byte[paletteCount * paletteSum];
			System.arraycopy(packData, pos, pixelData, 0, paletteCount * paletteSum);
		}

		System.gc();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Drops the encoded data once images are built; after this decodePixels returns null, so
	 * drawTile draws nothing for tiles that have no cached image.
	 */
	final void clear()
	{
		pixelStream = null;
		streamOffsets = null;
		
		if ((flags & 0x20000000) != 0)
		{
			pixelData = null;
		}
		System.gc();
	}

	/**
	 * A lastTile of -1 means through the last tile. A copyPalette of zero or more makes this
	 * palette's row share the Image references of an already built row instead of decoding.
	 * palette must be below paletteCount, and below 2 while isBlending or isShadow is set, because
	 * it also indexes modeImages.
	 */
	final void buildImages(int palette, int firstTile, int lastTile, int copyPalette)
	{
		if (lastTile == -1)
		{
			lastTile = tileCount - 1;
		}

		if (images == null)
			images = new Image[paletteCount][];
		if ((isBlending || isShadow) && modeImages == null)
			modeImages = new Image[2][];

		if ((flags & 0x1000000) != 0)
		{
			if (images[palette] == null)
			images[palette] = new Image[tileCount];
			if ((isBlending || isShadow) && modeImages[palette] == null)
				modeImages[palette] = new Image[tileCount];
                                
			if (copyPalette >= 0)
			{
				for (int t = firstTile; t <= lastTile; t++)
				{
					images[palette][t] = images[copyPalette][t];
				}
			}
			else
			{
				// decodePixels reads palettes[paletteIndex], so the requested palette is selected
				// for the loop and the caller's choice restored afterwards.
				int oldIndex = paletteIndex;
				paletteIndex = palette;
				System.gc();

				for (int t = firstTile; t <= lastTile; t++)
				{
					int w = tileWidth[t] & 0xff;
					int h = tileHeight[t] & 0xff;
					// Zero-size tiles and failed decodes leave their entries null, so drawTile
					// later decodes them directly.
					if (w <= 0 || h <= 0)
						continue;

					int[] buffer = null;

					if ((buffer = decodePixels(t, 0)) == null)
					{
						continue;
					}

					// See if image needs alpha preserved constructor
					boolean alpha = false;

					// createRGBImage keeps per-pixel alpha only when asked, so the scan stops at
					// the first pixel that is not fully opaque.
					int count = w * h;
					for (int k = 0; k < count; k++)
					{
						if ((buffer[k] & 0xff000000) != 0xFF000000)
						{
							alpha = true;
							break;
						}
					}
					
					if (!isBlending && !isShadow)
						images[palette][t] = Image.createRGBImage(buffer, w, h, alpha);
					else
						modeImages[palette][t] = Image.createRGBImage(buffer, w, h, alpha);
				}

				System.gc();
				paletteIndex = oldIndex;
			}
		}

		if ((flags & 0x20000000) != 0)
		{
			if (images[palette] == null)
				images[palette] = new Image[1];
				
			// Copies the selected palette's colour and alpha records over fixed offsets of the
			// image bytes before createImage decodes them. For palette 1 with 16 entries, 52 bytes
			// go from source offset 72 to 41, and 20 bytes go from source offset 124 to 101.
			int paletteSum = paletteSize * 3 + 4;
			int alphaSum = paletteSize + 4;
			// patch in palette
			System.arraycopy(pixelData,
				palette * (paletteSum + alphaSum),
				pixelStream, 38 + 3, paletteSum);

			System.arraycopy(pixelData,
				palette * (paletteSum + alphaSum) + paletteSum,
				pixelStream, 38 + paletteSum + 8 + 3, alphaSum);

			images[palette][0] =
				Image.createImage(pixelStream, 0, pixelStream.length);
		}

		System.gc();
	}

	/**
	 * Mode 0 sets isBlending and mode 1 sets isShadow around buildImages, so decodePixels tints
	 * the pixels with blendColor and the results go into modeImages[mode]. mode also serves as the
	 * palette index. The flag is cleared again afterwards, so a caller must set it itself when
	 * drawing from these images. Other modes do nothing.
	 */
	final void buildModeImages(int mode, int firstTile, int lastTile, int extra)
	{
		// the mode also selects the palette and the mode image set
		if (mode == 0)
		{
			isBlending = true;
			blendColor = GameActor.GHOST_ALPHAS[0];
			buildImages(mode, firstTile, lastTile, -1);
			isBlending = false;
		}
		else if (mode == 1)
		{
			isShadow = true;
			blendColor = GameActor.GHOST_ALPHAS[0];
			buildImages(mode, firstTile, lastTile, -1);
			isShadow = false;
		}
	}

	byte[] pixelData;
        
    /**
     * Reads byte 1 of the frame record; for example sequenceStart 10 and frame 2 with 5-byte
     * records give offset 60, so byte 61 is read.
     */
    final int getFrameDuration(int sequence, int frame)
    {
        if ((flags & FIELD_BIG_FRAMES) != 0)
        {
            return frameData[(sequenceStart[sequence] + frame) * 7 + 1] & 0xff;
        }
        else
            return frameData[(sequenceStart[sequence] + frame) * 5 + 1] & 0xff;
    }
    
    final int getFrameCount(int index)
    {
        return sequence[index] & 0xff;
    }
        
	/**
	 * Part p of cell c is entry cellStart[c] + p of cellInfo, four shorts each.
	 */
	final short getCellX(int cellIndex, int spriteIndex)
	{
		int index = ((cellStart[cellIndex] + spriteIndex) << 2);
		return cellInfo[index + 1];
	}

	final short getCellY(int cellIndex, int spriteIndex)
	{
		int index = ((cellStart[cellIndex] + spriteIndex) << 2);
		return cellInfo[index + 2];
	}

	final int getCellWidth(int cellIndex, int spriteIndex)
	{
		int index = ((cellStart[cellIndex] + spriteIndex) << 2);
		// The tile index has 10 bits: the low byte from slot 0 plus the top two bits of the flag
		// byte moved to bits 8 and 9. For example 0x05 with flags 0xC0 gives 0x305.
		int spr = ((cellInfo[index] & 0xff) |
				((cellInfo[index + 3] & 0xff & 0xC0) << 2));
		return tileWidth[spr] & 0xff;
	}
	
	final int getCellHeight(int cellIndex, int spriteIndex)
	{
		int index = ((cellStart[cellIndex] + spriteIndex) << 2);
		int spr = ((cellInfo[index] & 0xff) |
				((cellInfo[index + 3] & 0xff & 0xC0) << 2));
		return tileHeight[spr] & 0xff;
	}
                
	/**
	 * Writes bounds as r[0..3] = left, top, right, bottom. Bit 1 of trans flips horizontally and
	 * bit 2 vertically: a flipped axis adds the frame's offset, an unflipped one subtracts it, and
	 * the frame's own flip bits are XORed in before measuring its cell.
	 */
	final void fillFrameRect(short[] r, int seqIndex, int frameIndex, int box,
		int trans, int x, int y)
	{
		int offset = (((flags & FIELD_BIG_FRAMES) != 0) ?
			((sequenceStart[seqIndex] + frameIndex) * 7) :
			((sequenceStart[seqIndex] + frameIndex) * 5));
		int sprite = (frameData[offset] & 0xff);
		sprite |= (((flags & FIELD_BIG_FRAMES) != 0 ?
			(frameData[offset + 6] & 0xC0) : (frameData[offset + 4] & 0xC0)) << 2);
		int posx, posy;

		if ((flags & FIELD_BIG_FRAMES) != 0)
		{
			if ((trans & 1) != 0)
				posx = x + ((frameData[offset + 2] & 0xff) +
					(frameData[offset + 3] << 8));
			else
				posx = x - ((frameData[offset + 2] & 0xff) +
					(frameData[offset + 3] << 8));

			if ((trans & 2) != 0)
				posy = y + ((frameData[offset + 4] & 0xff) +
					(frameData[offset + 5] << 8));
			else
				posy = y - ((frameData[offset + 4] & 0xff) +
					(frameData[offset + 5] << 8));
		}
		else
		{
			if ((trans & 1) != 0)
				posx = x + frameData[offset + 2];
			else
				posx = x - frameData[offset + 2];

			if ((trans & 2) != 0)
				posy = y + frameData[offset + 3];
			else
				posy = y - frameData[offset + 3];
		}

		if ((flags & FIELD_BIG_FRAMES) != 0)
		{
			fillCellRect(r, sprite, box,
				trans ^ (frameData[offset + 6] & 0x0f), posx, posy);
		}
		else
		{
			fillCellRect(r, sprite, box,
				trans ^ (frameData[offset + 4] & 0x0f), posx, posy);
		}
	}

	final void fillCellRect(short[] r, int cellIndex, int box,
		int trans, int x, int y)
	{
		int sx0, sy0, w, h;

		// A box of -1 asks for the bounds of the whole cell, while any other value selects one box
		// of the cell.
		if (box != -1)
		{
			int boxIndex = cellPrefix[cellIndex] + box;
			// A box index past the cell's last box yields an all-zero rectangle.
			if (cellPrefix[cellIndex + 1] <= boxIndex)
			{
				r[3] = r[2] = r[1] = r[0] = 0;
				return;
			}

			int sIdx = boxIndex << 2;
			sx0 = cellBoxes[sIdx++];
			sy0 = cellBoxes[sIdx++];
			w = cellBoxes[sIdx++] & 0xff;
			h = cellBoxes[sIdx] & 0xff;

			// With x = 0, a box at 3 with width 10 gives 3..13 unflipped; flipped, sx0 is 13,
			// giving -13..-3, the mirror image.
			if ((trans & 1) != 0)
				sx0 = x + (sx0 + w);
			else
				sx0 = x - sx0;

			if ((trans & 2) != 0)
				sy0 = y + (sy0 + h);
			else
				sy0 = y - sy0;

			r[0] = (short)(-sx0);
			r[1] = (short)(-sy0);
			r[2] = (short)(r[0] + w);
			r[3] = (short)(r[1] + h);
		}
		else
		{
			if ((flags & FIELD_BIG_VALUES) != 0)
			{
				// The union starts from an empty box at the origin, so the result always contains
				// (0, 0). fillCell overwrites r with each part's bounds, which are folded into
				// sx0, sy0, w and h before r is rewritten at the end.
				sx0 = sy0 = w = h = 0;
				int count = cellFrameCount[cellIndex] & 0xff;
				for (int c = 0; c < count; c++)
				{
					fillCell(r, cellIndex, c);
					if (r[0] < sx0)
					{
						w = sx0 + w - r[0];
						sx0 = r[0];
					}
					if (r[1] < sy0)
					{
						h = sy0 + h - r[1];
						sy0 = r[1];
					}
					if (r[2] > sx0 + w)
						w = r[2] - sx0;
					if (r[3] > sy0 + h)
						h = r[3] - sy0;
				}

				if ((trans & 1) != 0)
					sx0 = x + (sx0 + w);
				else
					sx0 = x - sx0;

				if ((trans & 2) != 0)
					sy0 = y + (sy0 + h);
				else
					sy0 = y - sy0;

				r[0] = (short)(-sx0);
				r[1] = (short)(-sy0);
				r[2] = (short)(r[0] + w);
				r[3] = (short)(r[1] + h);
			}
			else
			{
				// The precomputed cell bounds are shifted by x and y only; flip bits are not
				// applied on this path.
				int sIdx = cellIndex << 2;
				sx0 = cellData[sIdx++]; sy0 = cellData[sIdx++];
				w = cellData[sIdx++]; h = cellData[sIdx];

				r[0] = (short)(sx0 - x);
				r[1] = (short)(sy0 - y);
				r[2] = (short)(r[0] + w);
				r[3] = (short)(r[1] + h);
			}
		}
	}

	final void fillCell(short[] r, int cellIndex, int spriteIndex)
	{
		int cIdx = (cellStart[cellIndex] + spriteIndex) << 2;
		int sprField = cellInfo[cIdx + 3] & 0xff;
		int sprite = (cellInfo[cIdx] & 0xff) |
				((sprField & 0xC0) << 2);

		// A sub-cell part reports the whole bounds of that sub-cell at the origin, without the
		// part's own x and y.
		if((sprField & 0x10) != 0)
		{
			fillCellRect(r, sprite, -1, 0, 0, 0);
			return;
		}

		r[0] = getCellX(cellIndex, spriteIndex);
		r[1] = getCellY(cellIndex, spriteIndex);
		r[2] = (short)(r[0] + getCellWidth(cellIndex, spriteIndex));
		r[3] = (short)(r[1] + getCellHeight(cellIndex, spriteIndex));
	}
	
	/**
	 * Writes a rectangle at the origin with the tile's width and height.
	 */
	final void fillTile(short[] r, int tile, int offset)
	{
		r[0] = r[1] = 0;
		r[2] = (short)(tileWidth[tile] & 0xff);
		r[3] = (short)(tileHeight[tile] & 0xff);
	}

	/**
	 * With 7-byte records the frame offset moves x and y; with 5-byte records it moves posx and
	 * posy, which are subtracted from x and y when calling drawCell. In both cases an unflipped
	 * offset of 4 moves the drawn cell 4 to the right. posx and posy are then passed down
	 * unchanged.
	 */
	final void drawFrame(Graphics g, int sequence, int frame,
                int x, int y, int trans, int posx, int posy)
	{
	        int offset = (((flags & FIELD_BIG_FRAMES) != 0) ?
	                ((sequenceStart[sequence] + frame) * 7) :
	                ((sequenceStart[sequence] + frame) * 5));
	        int sprite = (frameData[offset] & 0xff);
	        sprite |= (((flags & FIELD_BIG_FRAMES) != 0 ?
	                (frameData[offset + 6] & 0xC0) : (frameData[offset + 4] & 0xC0)) << 2);
	
	        if ((flags & FIELD_BIG_FRAMES) != 0)
	        {
	            if ((trans & 1) != 0)
	                x -= ((frameData[offset + 2] & 0xff) +
	                        (frameData[offset + 3] << 8));
	            else
	                x += ((frameData[offset + 2] & 0xff) +
	                        (frameData[offset + 3] << 8));
	
	            if ((trans & 2) != 0)
	                y -= ((frameData[offset + 4] & 0xff) +
	                        (frameData[offset + 5] << 8));
	            else
	                y += ((frameData[offset + 4] & 0xff) +
	                        (frameData[offset + 5] << 8));
	        }
	        else
	        {
	            if ((trans & 1) != 0)
	                posx += frameData[offset + 2];
	            else
	                posx -= frameData[offset + 2];
	
	            if ((trans & 2) != 0)
	                posy += frameData[offset + 3];
	            else
	                posy -= frameData[offset + 3];
	        }
	
	        if ((flags & FIELD_BIG_FRAMES) != 0)
		         drawCell(g, sprite, x - posx, y - posy, trans ^ (frameData[offset + 6] & 0xf),
		                 posx, posy);
		else
		         drawCell(g, sprite, x - posx, y - posy, trans ^ (frameData[offset + 4] & 0xf),
		                 posx, posy);
	}
	
	/**
	 * Parts are drawn in stored order, so later parts paint over earlier ones.
	 */
	final void drawCell(Graphics g, int cellIndex, int x, int y,
	        int trans, int posx, int posy)
	{
	        final int limit = cellFrameCount[cellIndex] & 0xff;
	        for (int c = 0; c < limit; c++)
	        {
	            drawCellPart(g, cellIndex, c, x, y, trans, posx, posy);
	        }
	}
	
	final void drawCellPart(Graphics g, int cellIndex, int spriteIndex,
                int x, int y, int trans, int posx, int posy)
	{
		int sIndex = (cellStart[cellIndex] + spriteIndex) << 2;
		int sprField = cellInfo[sIndex + 3] & 0xff;
		int sprite = (cellInfo[sIndex] & 0xff) |
				((sprField & 0xC0) << 2);
                
		// Under a flip, the part offset is subtracted so the part lands mirrored around the cell
		// origin.
		if ((trans & 1) != 0)
			x -= cellInfo[sIndex + 1];
		else
			x += cellInfo[sIndex + 1];

		if ((trans & 2) != 0)
			y -= cellInfo[sIndex + 2];
		else
			y += cellInfo[sIndex + 2];

		// Draw sub cell pattern
		if ((sprField & 0x10) != 0)
		{
		    // Sub-cells recurse with the part's flip bits XORed into the inherited ones, so two
		    // flips cancel.
		    drawCell(g, sprite, x, y, trans ^ (sprField & 0xf), posx, posy);
		    return;
		}

		// Draw single tile
		if ((trans & 1) != 0)
		    x -= tileWidth[sprite] & 0xff;
		if ((trans & 2) != 0)
		    y -= tileHeight[sprite] & 0xff;
		// When Prefs.flipEnabled is set, the following tile index is drawn instead.
		if (Prefs.flipEnabled)
		    sprite++;

		drawTile(g, sprite, x, y, trans ^ (sprField & 0xf));
	}

	final void drawTile(Graphics g, int tileIndex, int left, int top, int trans)
	{
		int w = tileWidth[tileIndex] & 0xff;
		int h = tileHeight[tileIndex] & 0xff;
		if (w <= 0 || h <= 0)
			return;

		Image img = null;
		int[] buffer = null;
																																							
		// In blend mode a missing mode image draws nothing. Otherwise a missing image falls
		// through to decoding the tile on the spot with the requested flips.
		if (isBlending)
			img = modeImages[0][tileIndex];
		else if (isShadow)
			img = modeImages[1][tileIndex];
		else if (images != null && images[paletteIndex] != null)
		{
			if ((flags & 0x20000000) != 0)
			{
				img = images[paletteIndex][0];
			}
			else
			{
				img = images[paletteIndex][tileIndex];
			}
		}

		if (isBlending && img == null)
			return;

		if (img == null)
		{
			if ((buffer = decodePixels(tileIndex, trans)) == null)
				return;

			// Negative left or top is clipped by moving into the buffer and shrinking the area,
			// while the scan length stays the full width. For example w = 10, top = -2 and left =
			// -3 give an offset of 23, height reduced by 2 and width 7.
			if (w + left <= 0 || h + top <= 0) return;

			int offs = 0, areaW = w;
			if (top < 0)
			{
				offs = 0 - (top * w);
				h += top;
				top = 0;
			}
			if (left < 0)
			{
				offs -= left;
				w += left;
				left = 0;
			}

			g.drawRGB(buffer, offs, areaW, left, top, w, h, hasAlpha);

			return;
		}
		else
		{
			int fw = img.getWidth();
			int fh = img.getHeight();
			int srcLeft = 0;
			int srcTop = 0;

			// packed images hold all tiles in one image
			if ((flags & 0x20000000) != 0)
			{
				// In packed mode the tile is a region of the single image, found through srcX and
				// srcY.
				srcLeft = srcX[tileIndex] & 0xff;
				srcTop = srcY[tileIndex] & 0xff;

				fw = tileWidth[tileIndex] & 0xff;
				fh = tileHeight[tileIndex] & 0xff;
			}

			// Anchor 0 is taken as top-left.
			if ((trans & 1) != 0)
			{
				// Both flips map to TRANS_ROT180, horizontal alone to TRANS_MIRROR, and vertical
				// alone to TRANS_MIRROR_ROT180, which equals a vertical flip.
				if ((trans & 2) != 0)
					g.drawRegion(img, srcLeft, srcTop, fw, fh, Sprite.TRANS_ROT180, left, top, 0);
				else
					g.drawRegion(img, srcLeft, srcTop, fw, fh, Sprite.TRANS_MIRROR, left, top, 0);
			}
			else
			{
				if ((trans & 2) != 0)
					g.drawRegion(img, srcLeft, srcTop, fw, fh, Sprite.TRANS_MIRROR_ROT180, left, top, 0);
				else
					g.drawRegion(img, srcLeft, srcTop, fw, fh, Sprite.TRANS_NONE, left, top, 0);
			}
		}
	}

	// Decodes a tile into the shared pixel buffer, flipped as requested
	final int[] decodePixels(int tileIndex, int trans)
	{		
		// Returns null when GameActor.isTampered() is true, after clear(), or when the selected
		// palette is missing. Otherwise it returns the shared static buffer, whose first width *
		// height entries are valid until the next call.
		if (GameActor.isTampered())
		{
			return null;
		}
                
		if (pixelStream == null || streamOffsets == null)
			return null;

		int TILE_WIDTH = tileWidth[tileIndex] & 0xff;
		int TILE_HEIGHT = tileHeight[tileIndex] & 0xff;

		if (pixelBuffer == null)
			pixelBuffer = new int[MAX_TILE_WIDTH * MAX_TILE_HEIGHT];

		int[] buffer = pixelBuffer;
		int[] color = null;
		if ((color = palettes[paletteIndex]) == null)
			return null;

		byte[] data = pixelStream;
		int iptr = streamOffsets[tileIndex];
		int ptr = 0, count = TILE_WIDTH * TILE_HEIGHT, code, codeCount, correct = 0;

		// Each byte gives a palette index and a run: (byte >> indexShift) + 1 pixels of that
		// colour. For example, with 16 entries 0x35 writes color[5] four times.
		if (pixelFormat == 0x64F0)
		{
			if (ghostMode)
			{
				while (ptr < count)
				{
					codeCount = (data[iptr++] & 0xFF);
					code = color[codeCount & indexMask];
					codeCount >>= indexShift;
					
					// Masking with 0xAAFFFFFF clears alpha bits, so a fully opaque colour ends
					// with alpha 0xAA.
					do { buffer[ptr++] = code & 0xAAFFFFFF; }
					while (--codeCount >= 0);
				}
			}
			else if (isBlending)
			{
				while (ptr < count)
				{
					codeCount = (data[iptr++] & 0xFF);
					code = color[codeCount & indexMask];
					codeCount >>= indexShift;

					do
					{
						if (code != transparentColor)
							buffer[ptr++] = (code & 0x0000FFFF) |
								(blendColor << 16) | (blendColor << 24);
						else
							buffer[ptr++] = code;
					} while (--codeCount >= 0);
				}
			}
			else if (isTinted)
			{
				while (ptr < count)
				{
					codeCount = (data[iptr++] & 0xFF);
					code = color[codeCount & indexMask];
					codeCount >>= indexShift;

					do
					{
						if (code != transparentColor)
							buffer[ptr++] = (code & 0x00FFFFFF) |
								0xFF | (blendColor << 24);
						else
							buffer[ptr++] = code;
					} while (--codeCount >= 0);
				}
			}
			else
			{
				while (ptr < count)
				{
					codeCount = (data[iptr++] & 0xFF);
					code = color[codeCount & indexMask];
					codeCount >>= indexShift;

					do { buffer[ptr++] = code; }
					while (--codeCount >= 0);
				}
			}
		}
		else if (pixelFormat == 0x27F1)
		{
			ptr = 0;
			count = TILE_WIDTH * TILE_HEIGHT;
			while (ptr < count)
			{
				code = (data[iptr++] & 0xFF);
				// A byte above 0x7F starts a run of (byte - 0x80) copies of the next byte's
				// colour; otherwise the byte is itself one pixel's index. For example 0x83 0x07
				// writes color[7] three times.
				if (code > 0x7F)
				{
					correct = color[data[iptr++] & 0xFF];
					code -= 0x80;
					while (code-- > 0) { buffer[ptr++] = correct; }
				}
				else buffer[ptr++] = color[code];
			}
		}
		else if (pixelFormat == 0x5702)
		{
			if (isShadow)
			{			
				ptr = 0;
				count = TILE_WIDTH * TILE_HEIGHT;
				while (ptr < count)
				{
					code = (data[iptr++] & 0xFF);
					// Here the meaning is reversed: a byte above 0x7F is followed by (byte - 0x80)
					// literal indexes, and otherwise the byte counts copies of the single index
					// that follows. For example 0x82 a b gives two pixels, and 0x05 c gives five
					// pixels of c.
					if (code > 0x7F)
					{
						code -= 0x80;
						while (code-- > 0)
						{
							if ((correct = color[(data[iptr++] & 0xFF)])
								!= transparentColor)
							{
								buffer[ptr++] = (correct & 0x0000FFFF) |
									(blendColor << 16) | (blendColor << 24);
							}
							else
								buffer[ptr++] = correct;
						}
					}
					else
					{
						correct = color[(data[iptr++] & 0xFF)];
						while (code-- > 0)
						{
							if (correct != transparentColor)
							{
								buffer[ptr++] = (correct & 0x0000FFFF) |
									(blendColor << 16) | (blendColor << 24);
							}
							else
								buffer[ptr++] = correct;
						}
					}

				}
			}
			else if (isBlending)
			{			
				ptr = 0;
				count = TILE_WIDTH * TILE_HEIGHT;
				while (ptr < count)
				{

					code = (data[iptr++] & 0xFF);
					if (code > 0x7F)
					{
						code -= 0x80;
						while (code-- > 0)
						{
							if ((correct = color[(data[iptr++] & 0xFF)])
								!= transparentColor)
							{
								// Blending ORs blendColor into the low (blue) byte and into alpha,
								// whereas the shadow branch above ORs it into red and alpha.
								buffer[ptr++] = (correct & 0x00FFFFFF) |
									blendColor | (blendColor << 24);
							}
							else
								buffer[ptr++] = correct;
						}
					}
					else
					{
						correct = color[(data[iptr++] & 0xFF)];
						while (code-- > 0)
						{
							if (correct != transparentColor)
							{
								buffer[ptr++] = (correct & 0x00FFFFFF) |
									blendColor | (blendColor << 24);
							}
							else
								buffer[ptr++] = correct;
						}
					}

				}
			}
			else
			{			
				ptr = 0;
				count = TILE_WIDTH * TILE_HEIGHT;
				while (ptr < count)
				{

					code = (data[iptr++] & 0xFF);
					if (code > 0x7F)
					{
						code -= 0x80;
						while (code-- > 0)
						{
							buffer[ptr++] = color[(data[iptr++] & 0xFF)];
						}
					}
					else
					{
						correct = color[(data[iptr++] & 0xFF)];
						while (code-- > 0)
						{
							buffer[ptr++] = correct;
						}
					}

				}
			}
		}
		else if (pixelFormat == 0x1600)
		{
			correct = 0;
			count = TILE_WIDTH * TILE_HEIGHT;
			while (correct < count)
			{
				// Two 4-bit indexes per byte, high nibble first; the 2-bit and 1-bit formats below
				// also read the most significant bits first.
				buffer[correct++] = color[(data[iptr] >> 4) & 0x0F];
				buffer[correct++] = color[data[iptr] & 0x0F];
				iptr++;
			}
		}
		else if (pixelFormat == 0x0400)
		{
			correct = 0;
			count = TILE_WIDTH * TILE_HEIGHT;
			while (correct < count)
			{
				buffer[correct++] = color[(data[iptr] >> 6) & 0x03];
				buffer[correct++] = color[(data[iptr] >> 4) & 0x03];
				buffer[correct++] = color[(data[iptr] >> 2) & 0x03];
				buffer[correct++] = color[data[iptr] & 0x03];
				iptr++;
			}
		}
		else if (pixelFormat == 0x0200)
		{
			correct = 0;
			count = TILE_WIDTH * TILE_HEIGHT;
			while (correct < count)
			{
				for (int shift = 7; shift >= 0; shift--)
				{
					buffer[correct++] = color[(data[iptr] >> shift) & 0x01];
				}
				iptr++;
			}
		}
		else if (pixelFormat == 0x5602)
		{
			correct = 0;
			count = TILE_WIDTH * TILE_HEIGHT;
			while (correct < count)
			{
				buffer[correct++] = color[((int)data[iptr++] & 0xFF)];
			}
		}
		
		if (flipOverride < 0)
		{	
		        // Horizontal flip swaps columns from both ends inward in each row; for width 5 it
		        // swaps 0 with 4 and 1 with 3, and column 2 stays. The vertical flip below swaps
		        // whole rows the same way.
		        if ((trans & 1) != 0)
		        {
		            int areaX = TILE_WIDTH - 1;
		            for (int col = 0; col < areaX; col++, areaX--)
				{
					for (int row = 0; row < count; row += TILE_WIDTH)
					{
						correct = buffer[row + col];
						buffer[row + col] = buffer[row + areaX];
						buffer[row + areaX] = correct;
					}
				}
		        }
		        if ((trans & 2) != 0)
		        {
		            int areaY = (TILE_HEIGHT - 1) * TILE_WIDTH;
		            for (int row = 0; row < areaY; row += TILE_WIDTH, areaY -= TILE_WIDTH)
				{
					for (int col = 0; col < TILE_WIDTH; col++)
					{
						correct = buffer[row + col];
						buffer[row + col] = buffer[areaY + col];
						buffer[areaY + col] = correct;
					}
				}
		        }
		}

	return buffer;
    }

	/**
	 * For each entry whose colour is not 0xFF00FF, the old low (blue) byte becomes the alpha and
	 * the colour is replaced by color's RGB. For example 0xFF1020C0 with color 0x00FF00 becomes
	 * 0xC000FF00.
	 */
	final void setPaletteRgb(int pIndex, int color)
	{
		hasAlpha = true;
		int nc = (color & 0xffffff);
                
		for (int c = 0; c < palettes[pIndex].length; c++)
		{
			if ((palettes[pIndex][c] & 0x00ffffff) != 0x00ff00ff)
			{
				palettes[pIndex][c] = (palettes[pIndex][c] << 24) | nc;
			}
		}
	}

	final void setPaletteAlpha(int pIndex, int alpha)
	{
		int a = (alpha & 0xff);
                
		for (int c = 0; c < palettes[pIndex].length; c++)
		{
			// The arithmetic shift gives zero only for alpha 0, so fully transparent entries and
			// 0xFF00FF colours keep their values. For example alpha 0x80 turns 0xFF112233 into
			// 0x80112233.
			if ((palettes[pIndex][c] & 0x00ffffff) != 0x00ff00ff &&
				(palettes[pIndex][c] >> 24) != 0)
			{
				palettes[pIndex][c] = ((a & 0xff) << 24) | (palettes[pIndex][c] & 0xffffff);
			}
		}
	}
}
