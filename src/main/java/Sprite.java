/*
 * Loads a packed binary sprite or font resource into parallel arrays (glyph sizes, cells grouped
 * into cell groups, ranges of groups, palettes and packed pixel data), then decodes glyph pixels
 * through the current palette on demand. Drawing runs range to cell group to glyph: drawRange
 * applies a range entry's offset and flip bits, drawCells places each cell of a group, and
 * drawGlyph fills a rectangle for color glyphs or renders decoded pixels, caching them per palette
 * when cacheImages has been called. Text uses range 0 as its character set: measureText fills
 * static per-character arrays that drawText reads right after, so the two must run in that order.
 * drawWrappedText hands each line to drawText through the static lineStart and lineEnd and resets
 * them to -1 afterward. load must run first; after release, non-color glyphs without a cached
 * Image are skipped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
	/**
	 * Maps flip bits (bit 0 horizontal, bit 1 vertical, plus bit 2) to MIDP Sprite transform
	 * constants for drawRegion: index 1 gives 2 (TRANS_MIRROR), index 2 gives 1
	 * (TRANS_MIRROR_ROT180, a vertical flip), index 3 gives 3 (TRANS_ROT180, both flips).
	 */
	static int[] flipTransforms = { 0, 2, 1, 3, 5, 7, 4, 6 };
	/**
	 * Shared decode target returned by decodeGlyph, so each result must be consumed before the
	 * next decode; it holds 8192 pixels, for example a 128 by 64 glyph.
	 */
	static int[] pixelBuffer = new int[8192];

	private int glyphCount;
	private byte[] offsetX;
	private byte[] offsetY;
	private short[] kernX;
	private short[] kernY;
	private byte[] glyphWidths;
	private byte[] glyphHeights;
	private byte[] glyphKinds;
	private int[] glyphColors;
	private byte[] cellCounts;
	private short[] cellStarts;
	/**
	 * Four bytes per cell (glyph, signed x, signed y, transform), or six bytes when flag 0x400 is
	 * set (glyph, 16-bit little-endian x, 16-bit y, transform).
	 */
	private byte[] cellData;
	private byte[] rangeCounts;
	short[] rangeStarts;
	/**
	 * Five bytes per range entry: cell group at byte 0, signed x offset at 2, signed y offset at
	 * 3, flip bits in the low nibble of byte 4; byte 1 is not read here.
	 */
	byte[] rangeData;
	/**
	 * Up to 16 ARGB palettes; decodeGlyph looks colors up in the one chosen by paletteIndex.
	 */
	int[][] palettes;
	int paletteCount;
	int paletteIndex;
	private boolean hasAlpha;
	private int flags;
	private short encoding;
	/**
	 * Used only by encoding 0x64F0 to split each byte into a palette index and a run length.
	 */
	private int indexMask;
	private int indexShift;
	byte[] pixelData;
	private short[] dataOffsets;
	/**
	 * Four-int bounds buffer, allocated once any cell groups are loaded, that getGroupHeight
	 * reuses.
	 */
	private static int[] scratch = null;

	private static boolean italic = false;
	static int textWidth;
	private static int textHeight;
	private static int charCount;
	/**
	 * Per-character pen positions and range-0 member indices from measureText, capacity 80
	 * characters.
	 */
	private static int[] charX = new int[80];
	private static int[] charY = new int[80];
	private static byte[] charGlyphs = new byte[80];

	/**
	 * Indexed by character code after case folding and remapping; its low byte is the member index
	 * within range 0.
	 */
	short[] charMap;
	/**
	 * spacing[0] is added after each character, spacing[1] is the gap between lines, spacing[2]
	 * the line height, and spacing[3] minus spacing[0] the width of a space.
	 */
	short[] spacing;

	/**
	 * -1 means measure from the start of the string, and lineEnd -1 means to its end.
	 */
	static int lineStart = -1;
	static int lineEnd = -1;

	Image[][] images;

	/**
	 * Header fields are read at fixed offsets 2 to 7 of bytes, not relative to start. Pixel data
	 * is kept only for glyphs from to lastIndex (-1 means the last glyph); any exception is
	 * swallowed, leaving whatever was parsed so far.
	 */
	final void load(byte[] bytes, int start, int from, int lastIndex) {
		try {
			System.gc();

			// header: flags at bytes 2..5, glyph count at bytes 6..7; the cursor skips 8 bytes
			flags = (bytes[2] & 0xFF) + ((bytes[3] & 0xFF) << 8) + ((bytes[4] & 0xFF) << 16)
					+ ((bytes[5] & 0xFF) << 24);
			glyphCount = (bytes[6] & 0xFF) + ((bytes[7] & 0xFF) << 8);
			start += 8;

			if (lastIndex == -1)
				lastIndex = glyphCount - 1;

			// read glyphs
			if (glyphCount > 0) {
				glyphKinds = new byte[glyphCount];
				glyphColors = new int[glyphCount];
				if ((flags & 2) != 0) {
					offsetX = new byte[glyphCount];
					offsetY = new byte[glyphCount];
				}
				if ((flags & 0x20) != 0) {
					kernX = new short[glyphCount];
					kernY = new short[glyphCount];
				}
				glyphWidths = new byte[glyphCount];
				glyphHeights = new byte[glyphCount];
				for (int i = 0; i < glyphCount; i++) {
					// A leading byte 254 marks a solid-color glyph; a 32-bit little-endian color
					// follows.
					if ((bytes[start] & 0xFF) == 254) {
						glyphKinds[i] = 2;
						start++;

						int color = bytes[start++] & 0xFF;
						color += (bytes[start++] & 0xFF) << 8;
						color += (bytes[start++] & 0xFF) << 16;
						color += (bytes[start++] & 0xFF) << 24;

						glyphColors[i] = color;
					} else {
						glyphKinds[i] = 0;
					}

					// With flag 2 the record holds two offset bytes; otherwise flag 0x20 adds four
					// kern bytes. When both flags are set only the offsets are read, so the kern
					// arrays stay zero.
					if ((flags & 2) != 0) {
						offsetX[i] = bytes[start++];
						offsetY[i] = bytes[start++];
					} else if ((flags & 0x20) != 0) {
						kernX[i] = (short) (bytes[start++] & 0xFF);
						kernX[i] |= (bytes[start++] & 0xFF) << 8;
						kernY[i] = (short) (bytes[start++] & 0xFF);
						kernY[i] |= (bytes[start++] & 0xFF) << 8;
					}

					// Width and height are unsigned bytes stored in signed arrays; every reader
					// masks them with 0xFF.
					glyphWidths[i] = bytes[start++];
					glyphHeights[i] = bytes[start++];
				}
			}

			// read cells
			int i = bytes[start++] & 0xFF;
			i += (bytes[start++] & 0xFF) << 8;
			if (i > 0) {
				if ((flags & 0x400) != 0) {
					cellData = new byte[i * 6];
				} else {
					cellData = new byte[i << 2];
				}
				System.arraycopy(bytes, start, cellData, 0, cellData.length);
				start += cellData.length;
			}

			// read cell groups
			i = bytes[start++] & 0xFF;
			i += (bytes[start++] & 0xFF) << 8;
			if (i > 0) {
				cellCounts = new byte[i];
				cellStarts = new short[i];
				for (int j = 0; j < i; j++) {
					cellCounts[j] = bytes[start++];

					// Each group record is four bytes: cell count, one byte not read, then a
					// 16-bit index of the group's first cell.
					start++;
					cellStarts[j] = (short) (bytes[start++] & 0xFF);
					cellStarts[j] += (bytes[start++] & 0xFF) << 8;
				}

				if (scratch == null) {
					scratch = new int[4];
				}

				// After the records, another four bytes per group are skipped without being read.
				start += i << 2;
			}

			// read range data
			i = bytes[start++] & 0xFF;
			i += (bytes[start++] & 0xFF) << 8;
			if (i > 0) {
				rangeData = new byte[i * 5];
				System.arraycopy(bytes, start, rangeData, 0, rangeData.length);
				start += rangeData.length;
			}

			// read ranges
			i = bytes[start++] & 0xFF;
			i += (bytes[start++] & 0xFF) << 8;
			if (i > 0) {
				rangeCounts = new byte[i];
				rangeStarts = new short[i];
				for (int j = 0; j < i; j++) {
					rangeCounts[j] = bytes[start++];

					start++;
					rangeStarts[j] = (short) (bytes[start++] & 0xFF);
					rangeStarts[j] += (bytes[start++] & 0xFF) << 8;
				}
			}

			// Without glyphs, or without flag 0x1000000, no palettes or pixel data exist, and
			// decodeGlyph returns null.
			if (glyphCount <= 0) {
				System.gc();
				return;
			}

			if ((flags & 0x1000000) == 0) {
				return;
			}

			// read color table
			short paletteFormat = (short) (bytes[start++] & 0xFF);
			paletteFormat += (bytes[start++] & 0xFF) << 8;

			paletteCount = bytes[start++] & 0xFF;
			int paletteSize = bytes[start++] & 0xFF;

			// Sixteen slots are allocated whatever paletteCount is.
			palettes = new int[16][];
			for (int j = 0; j < paletteCount; j++) {
				palettes[j] = new int[paletteSize];
				if (paletteFormat == 21781) {
					for (int k = 0; k < paletteSize; k++) {
						int c;
						c = bytes[start++] & 0xFF;
						c += (bytes[start++] & 0xFF) << 8;
						int alpha = 0xFF000000;
						// Bit 15 set means opaque; a clear bit yields a fully transparent entry
						// and marks the sprite as having alpha.
						if ((c & 0x8000) != 32768) {
							alpha = 0;
							hasAlpha = true;
						}
						// Each 5-bit channel moves to the top of its 8-bit channel, so c = 0xFFFF
						// gives 0xFFF8F8F8.
						palettes[j][k] = alpha | ((c & 0x7C00) << 9) | ((c & 0x3E0) << 6) | ((c & 0x1F) << 3);
					}
				}
			}

			encoding = (short) (bytes[start++] & 0xFF);
			encoding += (bytes[start++] & 0xFF) << 8;
			// Counts the bits needed for a palette index: paletteSize 16 gives i = 15, four loop
			// passes, indexShift 4 and indexMask 15; paletteSize 1 gives shift 0 and mask 0.
			if (encoding == 0x64F0) {
				i = paletteSize - 1;
				indexMask = 1;
				indexShift = 0;
				while (i != 0) {
					i = i >> 1;
					indexMask = indexMask << 1;
					indexShift++;
				}
				indexMask--;
			}

			// read glyph data sizes
			if (glyphCount > 0) {
				dataOffsets = new short[glyphCount];
				int dataSize = 0;
				int dp = start;
				int j = 0;
				while (j < from) {
					int t = (bytes[dp] & 0xFF) + ((bytes[dp + 1] & 0xFF) << 8);
					dp += 2;
					dp += t;
					dataOffsets[j++] = -1;
				}
				while (j <= lastIndex) {
					int t = (bytes[dp] & 0xFF) + ((bytes[dp + 1] & 0xFF) << 8);
					dp += 2;
					dataOffsets[j++] = (short) dataSize;
					dp += t;
					dataSize += t;
				}
				while (j < glyphCount) {
					dataOffsets[j++] = -1;
				}

				// copy glyph data
				pixelData = new byte[dataSize];
				for (j = 0; j < glyphCount; j++) {
					int t;
					t = (bytes[start] & 0xFF) + ((bytes[start + 1] & 0xFF) << 8);
					start += 2;
					if (dataOffsets[j] != -1) {
						// Offsets are stored as shorts and read back masked with 0xFFFF, so they
						// address up to 65535 bytes.
						System.arraycopy(bytes, start, pixelData, dataOffsets[j] & 0xFFFF, t);
					}
					start += t;
				}
			}

			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Decodes glyphs from..to with palette paletteNo into cached Images, swapping paletteIndex only
	 * for the duration. paletteNo must be below paletteCount.
	 */
	final void cacheImages(int paletteNo, int from, int to, int unused) {

		if (glyphCount == 0)
			return;

		if (to == -1)
			to = glyphCount - 1;

		if (images == null)
			images = new Image[paletteCount][];
		if (images[paletteNo] == null)
			images[paletteNo] = new Image[glyphCount];

		// decodeGlyph reads the palette through this field, hence the temporary swap.
		int p = paletteIndex;
		paletteIndex = paletteNo;

		System.gc();

		for (int i = from; i <= to; i++) {
			int w, h;

			if (glyphKinds[i] == 2) {
				continue; // Color element, not image
			}

			w = glyphWidths[i] & 0xFF;
			h = glyphHeights[i] & 0xFF;

			if (w != 0 && h != 0) {
				int[] pixels = decodeGlyph(i, 0);
				if (pixels != null) {
					// Checks the decoded pixels so createRGBImage processes alpha only when some
					// pixel is not fully opaque.
					boolean hasAlpha = false;
					int j = w * h;
					for (int k = 0; k < j; k++) {
						if ((pixels[k] & 0xFF000000) != 0xFF000000) {
							hasAlpha = true;
							break;
						}
					}
					images[paletteNo][i] = Image.createRGBImage(pixels, w, h, hasAlpha);
				}
			}
		}

		System.gc();

		paletteIndex = p;

		System.gc();
	}

	/**
	 * Drops the cached Images of each glyph referenced by the group's cells for one palette, so
	 * they are decoded again when next drawn or cached.
	 */
	final void clearImages(int groupIndex, int paletteNo) {
		for (int i = 0, j = (cellCounts[groupIndex] & 0xFF); i < j; ++i) {
			int index = (cellStarts[groupIndex] + i) << 2;
			if ((flags & 0x400) != 0)
				index = (cellStarts[groupIndex] + i) * 6;
			int glyphIdx = cellData[index] & 0xFF;
			if (images != null)
				images[paletteNo][glyphIdx] = null;
		}
	}

	/**
	 * Caches each glyph referenced by the group's cells, one single-glyph cacheImages call per
	 * cell.
	 */
	final void cacheCell(int groupIndex, int paletteNo) {
		for (int i = 0, j = (cellCounts[groupIndex] & 0xFF); i < j; ++i) {
			int index = (cellStarts[groupIndex] + i) << 2;
			if ((flags & 0x400) != 0)
				index = (cellStarts[groupIndex] + i) * 6;
			int k = cellData[index] & 0xFF;
			cacheImages(paletteNo, k, k, -1);
		}
	}

	final void release() {
		palettes = null;
		pixelData = null;
		dataOffsets = null;
		System.gc();
	}

	final int getRangeCount(int rangeIdx) {
		return rangeCounts[rangeIdx] & 0xFF;
	}

	final int getCellCount(int groupIndex) {
		return cellCounts[groupIndex] & 0xFF;
	}

	final int getGroupHeight(int groupIndex) {
		layoutBounds(scratch, groupIndex, 0, 0, 0);
		// Subtraction binds tighter than &, so the height is masked to 0..255.
		return scratch[3] - scratch[1] & 0xFF;
	}

	final int getCellGlyph(int groupIndex, int cellIndex) {
		if ((flags & 0x400) != 0) {
			int index = ((cellStarts[groupIndex]) + cellIndex) * 6;
			return cellData[index] & 0xFF;
		}
		int index = ((cellStarts[groupIndex]) + cellIndex) << 2;
		return cellData[index] & 0xFF;
	}

	/**
	 * Six-byte cells give a signed 16-bit x; four-byte cells give a signed byte.
	 */
	final int getCellX(int groupIndex, int cellIndex) {
		if ((flags & 0x400) != 0) {
			int index = ((cellStarts[groupIndex]) + cellIndex) * 6;
			return (short) ((cellData[index + 1] & 0xFF) | ((cellData[index + 2] & 0xFF) << 8));
		}
		int index = ((cellStarts[groupIndex]) + cellIndex) << 2;
		return cellData[index + 1];
	}

	final int getCellY(int groupIndex, int cellIndex) {
		if ((flags & 0x400) != 0) {
			int index = ((cellStarts[groupIndex]) + cellIndex) * 6;
			return (short) ((cellData[index + 3] & 0xFF) | ((cellData[index + 4] & 0xFF) << 8));
		}
		final int index = ((cellStarts[groupIndex]) + cellIndex) << 2;
		return cellData[index + 2];
	}

	/**
	 * Returns the raw signed byte; callers keep only the low nibble.
	 */
	final int getCellTransform(int groupIndex, int cellIndex) {
		if ((flags & 0x400) != 0) {
			int index = ((cellStarts[groupIndex]) + cellIndex) * 6;
			return cellData[index + 5];
		}
		int index = ((cellStarts[groupIndex]) + cellIndex) << 2;
		return cellData[index + 3];
	}

	final int getCellWidth(int groupIndex, int cellIndex) {
		if ((flags & 0x400) != 0) {
			int index = ((cellStarts[groupIndex]) + cellIndex) * 6;
			int glyphIdx = cellData[index] & 0xFF;
			return glyphWidths[glyphIdx] & 0xFF;
		}
		int index = ((cellStarts[groupIndex]) + cellIndex) << 2;
		int glyphIdx = cellData[index] & 0xFF;
		return glyphWidths[glyphIdx] & 0xFF;
	}

	final int getCellHeight(int groupIndex, int cellIndex) {
		if ((flags & 0x400) != 0) {
			int index = ((cellStarts[groupIndex]) + cellIndex) * 6;
			int glyphIdx = cellData[index] & 0xFF;
			return glyphHeights[glyphIdx] & 0xFF;
		}
		int index = ((cellStarts[groupIndex]) + cellIndex) << 2;
		int glyphIdx = cellData[index] & 0xFF;
		return glyphHeights[glyphIdx] & 0xFF;
	}

	final int getRangeGroup(int rangeIndex, int rangeMemberIndex) {
		int offset = (rangeStarts[rangeIndex] + rangeMemberIndex) * 5;
		return rangeData[offset] & 0xFF;
	}

	/**
	 * Takes the union of all cell rectangles in the group, then places it relative to (x, y),
	 * reflecting about x or y when mirror bit 1 or 2 is set. For a union spanning x 2 to 10 and x
	 * = 100, mirrored gives 90 to 98, unmirrored 102 to 110.
	 */
	final void layoutBounds(int[] bounds, int groupIndex, int x, int y, int mirror) {
		fillBounds(bounds, groupIndex, 0);
		int i, n, nx, ny, w, h;
		n = cellCounts[groupIndex] & 0xFF;
		nx = bounds[0];
		ny = bounds[1];
		w = bounds[2] - bounds[0];
		h = bounds[3] - bounds[1];

		for (i = 1; i < n; i++) {
			fillBounds(bounds, groupIndex, i);

			if (bounds[0] < nx) {
				w += nx - bounds[0];
				nx = bounds[0];
			}
			if (bounds[1] < ny) {
				h += ny - bounds[1];
				ny = bounds[1];
			}
			if ((bounds[2]) > (nx + w)) {
				w = bounds[2] - nx;
			}
			if ((bounds[3]) > (ny + h)) {
				h = bounds[3] - ny;
			}
		}

		if ((mirror & 1) != 0) {
			x = x - (nx + w);
		} else {
			x = x + nx;
		}

		if ((mirror & 2) != 0) {
			y = y - (ny + h);
		} else {
			y = y + ny;
		}

		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = bounds[0] + w;
		bounds[3] = bounds[1] + h;
	}

	private void fillBounds(int[] bounds, int groupIndex, int cellIndex) {
		bounds[0] = getCellX(groupIndex, cellIndex);
		bounds[1] = getCellY(groupIndex, cellIndex);
		bounds[2] = bounds[0] + getCellWidth(groupIndex, cellIndex);
		bounds[3] = bounds[1] + getCellHeight(groupIndex, cellIndex);
	}

	/**
	 * Uses glyph 0's size with the top edge at -1, so an 8 by 10 glyph gives {0, -1, 8, 9}.
	 */
	final void initBounds(int[] bounds, int glyphIdx, int h, int v) {
		bounds[0] = 0;
		bounds[1] = -1;
		bounds[2] = glyphWidths[0] & 0xFF;
		bounds[3] = -1 + (glyphHeights[0] & 0xFF);
	}

	final void drawRange(Graphics g, int rangeIndex, int rangeMemberIndex, int x, int y, int transform) {
		int i = (rangeStarts[rangeIndex] + rangeMemberIndex) * 5;
		int groupIndex = rangeData[i] & 0xFF;
		// Offsets are signed and are subtracted on an axis the incoming transform flips.
		if ((transform & 1) != 0) {
			x = x - rangeData[i + 2];
		} else {
			x = x + rangeData[i + 2];
		}
		if ((transform & 2) != 0) {
			y = y - rangeData[i + 3];
		} else {
			y = y + rangeData[i + 3];
		}
		// XOR composes the range's flips with the caller's, so two horizontal flips cancel.
		transform ^= (rangeData[i + 4] & 0xF);
		drawCells(g, groupIndex, x, y, transform);
	}

	final void drawCells(Graphics graphics, int groupIndex, int x, int y, int transform) {
		int i, n;
		n = cellCounts[groupIndex] & 0xFF;
		for (i = 0; i < n; i++) {
			int h = x;
			int v = y;
			int f = transform;
			int index, glyph, sx, sy, cellTransform;

			// Reads the four-byte layout first and replaces it when cells are six bytes wide.
			index = (cellStarts[groupIndex] + i) << 2;
			cellTransform = cellData[index + 3] & 0xFF;

			if ((flags & 0x400) != 0) {
				index = (cellStarts[groupIndex] + i) * 6;
				cellTransform = cellData[index + 5] & 0xFF;
			}

			glyph = cellData[index] & 0xFF;
			sx = getCellX(groupIndex, i);
			sy = getCellY(groupIndex, i);

			// When flipped, the glyph's right edge lands at x - sx: x = 50, sx = 3, width 8 gives
			// a left edge of 39, spanning 39 to 47.
			if ((f & 1) != 0) {
				h = h - ((glyphWidths[glyph] & 0xFF) + sx);
			} else {
				h = h + sx;
			}

			if ((f & 2) != 0) {
				v = v - ((glyphHeights[glyph] & 0xFF) + sy);
			} else {
				v = v + sy;
			}

			f ^= cellTransform & 0xF;
			drawGlyph(graphics, glyph, h, v, f);
		}
	}

	private void drawGlyph(Graphics g, int glyph, int x, int y, int mirror) {
		Image frame = null;
		int w, h;
		int[] rgb;
		w = glyphWidths[glyph] & 0xFF;
		h = glyphHeights[glyph] & 0xFF;

		if (glyphKinds[glyph] == 2) {
			g.setColor(glyphColors[glyph]);
			// Color glyphs fill their full width in two halves, for example 3 and 4 pixels when w
			// is 7.
			g.fillRect(x, y, w / 2, h);
			g.fillRect(x + w / 2, y, w - w / 2, h);
			return;
		}

		if (images != null) {
			if (images[this.paletteIndex] != null) {
				frame = images[this.paletteIndex][glyph];
			}
		}

		// Without a cached Image, an unmirrored glyph is blitted straight from the buffer, while a
		// mirrored one is first turned into a temporary Image so drawRegion can flip it. Both use
		// the sprite-wide hasAlpha set from the palettes.
		if (frame == null) {
			if ((rgb = decodeGlyph(glyph, 0)) == null) {
				return;
			}
			if (mirror == 0) {
				try {
					g.drawRGB(rgb, 0, w, x, y, w, h, hasAlpha);
				} catch (Exception e) {
				}
				return;
			}
			frame = Image.createRGBImage(rgb, w, h, hasAlpha);
		}

		// Anchor 0 is treated by MIDP as the top-left corner.
		g.drawRegion(frame, 0, 0, w, h, flipTransforms[mirror], x, y, 0);
	}

	private int[] decodeGlyph(int glyphIdx, int frameIndex) {
		if (pixelData == null || dataOffsets == null) {
			return null;
		}

		final int w, h;
		int len;
		w = glyphWidths[glyphIdx] & 0xFF;
		h = glyphHeights[glyphIdx] & 0xFF;

		final int[] buffer = pixelBuffer;
		final int[] palette;
		palette = palettes[paletteIndex];

		if (palette == null) {
			return null;
		}

		final byte[] data = pixelData;

		int dp = dataOffsets[glyphIdx] & 0xFFFF;
		len = w * h;
		int index = 0;
		int j;

		// Example with indexShift 4: byte 0x35 draws palette color 5 for four pixels, since t = 3
		// and the loop runs while t-- >= 0.
		if (encoding == 0x64F0) {
			while (index < len) {
				int value = data[dp++] & 0xFF;

				// low bits pick the color, high bits hold the run length minus one
				int t, o = palette[value & indexMask];
				t = (value >> indexShift);
				while (t-- >= 0) {
					buffer[index++] = o;
				}
			}
		} else if (encoding == 0x56F2) {
			while (index < len) {
				int t = (data[dp++] & 0xFF);
				if (t > 127) {
					t = t - 128;
					while (t-- > 0) {
						buffer[index++] = palette[data[dp++] & 0xFF];
					}
				} else {
					j = palette[data[dp++] & 0xFF];
					while (t-- > 0) {
						buffer[index++] = j;
					}
				}
			}
		} else if (encoding == 0x1600) {
			while (index < len) {
				buffer[index++] = palette[(data[dp] >> 4) & 0xF];
				buffer[index++] = palette[data[dp++] & 0xF];
			}
		} else if (encoding == 0x200) {
			while (index < len) {
				buffer[index++] = (palette[(data[dp] >> 7) & 1]);
				buffer[index++] = (palette[(data[dp] >> 6) & 1]);
				buffer[index++] = (palette[(data[dp] >> 5) & 1]);
				buffer[index++] = (palette[(data[dp] >> 4) & 1]);
				buffer[index++] = (palette[(data[dp] >> 3) & 1]);
				buffer[index++] = (palette[(data[dp] >> 2) & 1]);
				buffer[index++] = (palette[(data[dp] >> 1) & 1]);
				buffer[index++] = (palette[data[dp++] & 1]);
			}
		}

		return buffer;
	}

	final void setPalette(int idx) {
		this.paletteIndex = idx;
	}

	/**
	 * Walks str from start to end (negative values mean the whole string). Control characters and
	 * space produce no glyph: a space advances the pen, a newline ends a line, others are skipped.
	 */
	final void measureText(String str, int start, int end) {
		textWidth = 0;
		textHeight = 0;

		int memberIndex;
		int i, w = 0, ch = 0;
		int[] bounds = new int[4];

		int left, right;
		left = start >= 0 ? start : 0;
		right = end >= 0 ? end : str.length();

		int k = 0;
		for (i = left; i < right; i++) {
			ch = str.charAt(i);
			if (ch <= 0x20) {
				if (ch == ' ')
					w += spacing[3] - spacing[0];
				else if (ch == '\n') {
					if (w > textWidth)
						textWidth = w;
					w = 0;
					textHeight += (spacing[1] + spacing[2]);
				}
				continue;
			}
			// Lowercase ASCII is folded to uppercase; U+2122 maps to 0xA4; Ё and А..Я shift down
			// by 0x200, to 0x201 and 0x210..0x22F; other codes beyond charMap become '?'.
			if ((ch >= 'a') && (ch <= 'z'))
				ch -= 32;

			if ((ch == 0x2122))
				ch = 0xA4;
			else if ((ch == 0x0401) || ((ch >= 0x0410) && (ch <= 0x042F)))
				ch -= 0x0200;
			else if (ch >= charMap.length)
				ch = '?';

			memberIndex = charMap[ch] & 0xFF;
			charX[k] = w;
			charY[k] = textHeight;
			charGlyphs[k++] = (byte) memberIndex;
			int index = (rangeStarts[0] + memberIndex) * 5;
			layoutBounds(bounds, rangeData[index] & 0xFF, 0, 0, rangeData[index + 4] & 0xF);

			// Each advance is the glyph group's union width plus spacing[0], plus one pixel for
			// italic. Two glyphs 5 and 6 wide with spacing 1 give 13, trimmed to 12 below.
			w += bounds[2] - bounds[0] + spacing[0];
			if (italic)
				w++;
		}
		if (w > textWidth)
			textWidth = w;
		if (textWidth > 0)
			textWidth -= spacing[0];

		// Height adds spacing[1] + spacing[2] per newline plus one final line height.
		textHeight += spacing[2];
		charCount = k;
	}

	final void drawText(Graphics g, String str, int x, int y, int anchor, boolean italicText) {
		italic = italicText;
		measureText(str, lineStart, lineEnd);

		// Bits follow the Graphics anchors: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER.
		if ((anchor & 8) != 0) {
			x -= textWidth;
		} else if ((anchor & 1) != 0) {
			x -= textWidth >> 1;
		}
		if ((anchor & 32) != 0) {
			y -= textHeight;
		} else if ((anchor & 2) != 0) {
			y -= textHeight >> 1;
		}

		for (int j = 0; j < charCount; j++) {
			drawRange(g, 0, charGlyphs[j] & 0xFF, x + charX[j], y + charY[j], 0);
			// Italic draws each glyph twice, one pixel apart; clearing the flag affects only later
			// measureText calls.
			if (italicText) {
				drawRange(g, 0, charGlyphs[j] & 0xFF, x + charX[j] + 1, y + charY[j], 0);
				italic = false;
			}
		}
	}

	final int drawWrappedText(Graphics g, String str, int x, int y, int anchor) {
		int i, color, line, n = 0, length = str.length();
		int[] lines = new int[100];
		int[] lineColors = new int[20];

		int fontLineHeight, lineGap, colorCount = 0, customColorUsed = 0;
		String palSelector;

		palSelector = "\\";
		// A backslash and digit at the start of the string, or right after a newline, selects the
		// palette for that line; lines without one inherit the previous line's palette.
		if (str.charAt(0) == palSelector.charAt(0) && str.charAt(1) >= '0' && str.charAt(1) <= '9') {
			lineColors[colorCount++] = str.charAt(1) - '0';
			str = str.substring(2);
			length = str.length();
			customColorUsed = 1;
		} else {
			lineColors[colorCount++] = paletteIndex;
		}

		i = 0;
		for (; i < length; i++) {
			if (str.charAt(i) == '\n') {
				lines[n++] = i;
				if (i + 1 < length && (str.charAt(i + 1) == palSelector.charAt(0) && str.charAt(i + 2) >= '0'
						&& str.charAt(i + 2) <= '9')) {
					lineColors[colorCount++] = str.charAt(i + 2) - '0';
					// Removing the newline and backslash leaves the digit at index i, where the
					// newline was; since a line starts one past the previous end, the digit is
					// skipped just as the newline would be.
					str = str.substring(0, i) + str.substring(i + 2);
					length = str.length();
					customColorUsed = 1;
				} else {
					lineColors[colorCount] = lineColors[colorCount - 1];
					colorCount++;
				}
			}
		}
		lines[n++] = length;

		fontLineHeight = this.spacing[2];
		lineGap = this.spacing[1];
		// Three lines of height 10 with gap 2 give 34.
		int h = fontLineHeight * n + lineGap * (n - 1);
		if ((anchor & 32) != 0) {
			y -= h;
		} else if ((anchor & 2) != 0) {
			y -= h >> 1;
		}

		// Forces TOP (16) and keeps the horizontal bits, so drawText does not shift each line
		// vertically again.
		anchor = 16 | (anchor & 0xD);
		for (line = 0; line < n; line++) {
			lineStart = line > 0 ? lines[line - 1] + 1 : 0;
			lineEnd = lines[line];

			// The palette switches only when some marker appeared, and it stays at the last line's
			// palette after return.
			if (customColorUsed != 0) {
				color = lineColors[line];
				this.paletteIndex = color;
			}
			drawText(g, str, x, y + line * (fontLineHeight + lineGap), anchor, false);
		}

		lineStart = -1;
		lineEnd = -1;

		return h;
	}
}
