/*
 * Draws and measures text either with a small MIDP system font or with a bitmap font whose glyphs
 * are cut from one atlas image, described by a binary index resource. The static useSystemFont
 * flag, read in the constructor, picks the mode. A non-null font field then sends charWidth and
 * drawString down the system path. Otherwise each character is found by binary search in a code
 * table that is sorted at load time. Bitmap glyphs are drawn by clipping to the glyph rectangle
 * and painting the whole atlas shifted into place. The offsets and the background flag are static,
 * so every instance shares them.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
	/**
	 * This flag is static, so it applies to every instance, and each constructor resets it to
	 * false. When it is true, drawBackground fills grey behind each glyph or string.
	 */
	private static boolean forceBackground = false;
	/**
	 * Must be set before construction to choose the mode. charWidth and drawString also read it,
	 * so with it true and no system font they measure 0 and draw nothing.
	 */
	public static boolean useSystemFont = true;
	public static int baseOffsetY = 0;
	/**
	 * Both offsets are added into height. The system path adds baseOffsetX to the bottom pad, and
	 * the bitmap path adds both directly. baseOffsetY also shifts the top pad or the glyph y.
	 */
	public static int baseOffsetX = 0;

	public static void setForceBackground(boolean force) {
		forceBackground = force;
	}

	/* 类初始化 */
	public BitmapFont(String imagePath, String glyphDataPath) {
		forceBackground = false;
		if (!useSystemFont) {
			loadFont(imagePath, glyphDataPath);
		} else
			initFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), true, 0, 0, 0xFFFFFF);
	}

	/**
	 * Non-null only after initFont; its presence selects the system-font path in charWidth and
	 * drawString.
	 */
	private Font font; // 内核字体资源
	private int color;

	public int baseline; // 基准线
	/**
	 * Added to y at the start of drawString. Only initFont sets it, so it stays 0 for bitmap
	 * fonts.
	 */
	private int originY;
	public int height; // 高度
	private int spacing; // 间距

	private Image image; // 字体图片对象
	private int glyphCount; // 字，字符个数

	/**
	 * loadFont sorts this ascending so that binarySearch can find codes; entries line up with
	 * charIndex.
	 */
	private int[] charCodes; // int型的Unicode字符.
	private int[] charIndex; // int型的字符在图片的索引. 0=不存在, <0=外部字符. (-extraIndex-1), >0=内部字符.
								// (inernalIndex+1) , 所以用0判断是否存在.
	// 内嵌字
	private short[] imageX; // 字符在字体图片上的x坐标
	private short[] imageY; // 字符在字体图片上的y坐标
	/**
	 * Per-glyph arrays are indexed by the internal index, which is the positive charIndex value
	 * minus one, and are filled in file order.
	 */
	private byte[] glyphW;
	private byte[] glyphH; // 字符宽, 高
	private byte[] glyphLeft;
	private byte[] glyphTop; // 字符渲染偏移量
	private byte[] advance; // 字符宽
	// 外挂字
	private byte[] extraLeft; // 外挂渲染的偏移
	/**
	 * Extra glyphs only move the pen: drawString never draws an image for them, and charWidth adds
	 * no spacing.
	 */
	private byte[] extraAdvance; // 外挂宽度

	/** 指定内核字体 */
	private void initFont(Font font, boolean b, int padBottom, int padTop, int rgb) {
		// Example: padTop 0, baseOffsetY 2 and a font 14 high with baseline 11 give originY 2 and
		// baseline 13. height also gains padBottom plus baseOffsetX.
		padTop += baseOffsetY;
		padBottom += baseOffsetX;
		this.font = font;
		color = rgb;
		originY = padTop;
		height = padBottom + padTop + font.getHeight();
		baseline = padTop + font.getBaselinePosition();
		font.charWidth('W');
	}

	/* 读取字体索引文件，用于定位每个字的渲染 */
	private void loadFont(String imagePath, String glyphDataPath) {
		try {
			image = Image.createImage(imagePath);
			// Index layout: four skipped bytes, baseline, height, signed spacing, one skipped
			// byte, then the internal and extra glyph counts as unsigned shorts.
			DataInputStream in = new DataInputStream(glyphDataPath.getClass().getResourceAsStream(glyphDataPath));
			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			baseline = in.readUnsignedByte();
			height = in.readUnsignedByte();
			height = height + baseOffsetY + baseOffsetX;
			spacing = in.readByte();
			in.readByte();
			int numCharKernels = in.readUnsignedShort(); // 字符内核数, 内部字数
			int numCharExtras = in.readUnsignedShort(); // 字符加数, 外部字数
			glyphCount = numCharKernels + numCharExtras;
			charCodes = new int[glyphCount];
			charIndex = new int[glyphCount];
			imageX = new short[numCharKernels];
			imageY = new short[numCharKernels];
			glyphW = new byte[numCharKernels];
			glyphH = new byte[numCharKernels]; // 字符宽, 高
			glyphLeft = new byte[numCharKernels];
			glyphTop = new byte[numCharKernels]; // 字符渲染偏移量
			advance = new byte[numCharKernels]; // 字符宽
			extraLeft = new byte[numCharExtras]; // 外部渲染偏移量
			extraAdvance = new byte[numCharExtras]; // 外部宽
			// 读取字典.
			char[] kernelCode = in.readUTF().toCharArray(); // 字符内核
			for (int i = 0; i < numCharKernels; ++i) {
				imageX[i] = in.readShort();
				imageY[i] = in.readShort();
				glyphW[i] = in.readByte();
				glyphH[i] = in.readByte();
				glyphLeft[i] = in.readByte();
				glyphTop[i] = in.readByte();
				advance[i] = in.readByte();
				in.readByte();
			} // 从图片上根据字数索引找到字符
			// Extra glyphs come as a second UTF string, followed by two bytes each: left offset
			// and advance.
			char[] extraCode = in.readUTF().toCharArray(); // 字符外部嵌入
			for (int i = 0; i < numCharExtras; ++i) {
				extraLeft[i] = in.readByte();
				extraAdvance[i] = in.readByte();
			}
			in.close();
			// 按照Unicode编码排序.
			int i = 0, kernelPos = 0, extraPos = 0;
			// Merges the two code lists into charCodes. The result is ascending only if each
			// string already is, and on equal codes the extra glyph goes first. Example: internal
			// "AC" and extra "B" give codes A, B, C with charIndex 1, -1, 2.
			while (i < glyphCount) {
				if (extraPos != numCharExtras
						&& (kernelPos >= numCharKernels || kernelCode[kernelPos] >= extraCode[extraPos])) {
					charIndex[i] = -extraPos - 1;
					charCodes[i++] = extraCode[extraPos++];
					continue;
				}

				charIndex[i] = kernelPos + 1;
				charCodes[i++] = kernelCode[kernelPos++];
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 二分法查找
	private static int binarySearch(int[] a, int lookFor, int andMask, int upperBound) {
		// A negative mask compares all bits, and a negative upperBound searches the whole array.
		// The array must be ascending under the mask. Returns the index of a match, any one if
		// codes repeat, or -1.
		if (andMask < 0)
			andMask = -1;
		if (upperBound < 0)
			upperBound = a.length - 1;

		int pos = 0, val = lookFor &= andMask;

		while (pos <= upperBound) {
			int idx = (pos + upperBound) >> 1, k = a[idx] & andMask;

			if (val < k) {
				upperBound = idx - 1;
			} else if (val <= k) {
				return idx;
			} else {
				pos = idx + 1;
			}
		}

		return -1;
	}

	// 通过ASCII或Unicode编码二分法查找字库图片的位置，并存在索引数组中
	private int lookupGlyph(char c) {
		// 0=不存在, <0=外部字符. (-extraIndex-1), >0=内部字符. (inernalIndex+1) , 所以用0判断是否存在.
		int idx = binarySearch(charCodes, c, -1, glyphCount - 1);
		// A missing character maps to 0, which callers treat as zero width and nothing drawn.
		return idx >= 0 ? charIndex[idx] : 0;
	}

	/* 根据字的unicode码返回字符宽度 */
	/*
	 * charToDraw the unicode to draw
	 */
	public final int charWidth(char charToDraw) {
		// The system font measures directly; the control characters below are special only in
		// bitmap mode.
		if (font != null) {
			return font.charWidth(charToDraw);
		}

		if (useSystemFont) {
			return 0;
		}

		if (charToDraw == '\1') {
			return 0;
		}

		if (charToDraw == '\2') {
			return 1;
		}

		int width = 0,
			i = lookupGlyph(charToDraw);
		if (i > 0) {
			// Example: advance 6 and spacing 1 give 7.
			width = advance[i - 1] + spacing; // 内部
		} else if (i < 0) {
			width = extraAdvance[-1 - i]; // 外部
		}
		return width;
	}
 
	/*
	 * 这儿的chars是个字符数组
	 */
	public final int stringWidth(char chars[], int offset, int length) {
		int width = 0;
		// Sums charWidth from chars[offset] to chars[offset+length-1]. The range must lie inside
		// the array, and length 0 gives 0.
		for (int i = offset, end = offset + length; i < end; ++i) {
			width += charWidth(chars[i]);
		}

		return width;
	}

	/*
	 * 整个字符数组渲染后的像素宽度
	 */
	public final int stringWidth(char chars[]) {
		return stringWidth(chars, 0, chars.length);
	}

	/*
	 * 绘制chars中从offset开始的len个字符, 渲染到(x, y).
	 * clipLeft/clipTop与clippedWidth/clippedHeight为剪切区域, 宽高为负时不限制.
	 * anchor为对齐方式. 数组中的'\1'不占宽度, '\2'占1像素.
	 */
	public final void drawString(Graphics g, char chars[], int offset, int len, int x, int y, int clipLeft,
			int clipTop, int clippedWidth, int clippedHeight, int anchor) {
		// The caller's clip is saved because the bitmap path sets a clip for each glyph; it is
		// restored after the try block.
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		int oldClipWidth = g.getClipWidth();
		int oldClipHeight = g.getClipHeight();
		try {
			y += originY;
			int clippedY;
			int clippedX;
			if (font != null) {
				int textWidth = stringWidth(chars, offset, len);
				// In this branch BOTTOM and BASELINE can both apply.
				if ((anchor & Graphics.HCENTER) > 0)
					x -= textWidth >> 1;
				else if ((anchor & Graphics.RIGHT) > 0)
					x -= textWidth;

				if ((anchor & Graphics.BOTTOM) > 0)
					y -= height;
				if ((anchor & Graphics.BASELINE) > 0)
					y -= baseline;
				else if ((anchor & Graphics.VCENTER) > 0)
					y -= height >> 1;

				int savedColor = color;
				// When the first element equals this code, the fixed text is drawn instead. The
				// colour is swapped for this call only and restored below.
				if (chars[0] == 0x7C0B) { // 更多游戏
					chars = "更多游戏".toCharArray();
					color = 0xFCFF;
				}
				g.setFont(font);
				// Width is measured again because chars may have been replaced above. The box
				// reaches one pixel past the text on each side.
				drawBackground(g, x - 1, y - 1, stringWidth(chars, offset, len) + 2, height + 2, forceBackground);
				// Four black copies shifted one pixel left, right, up and down, with the coloured
				// text drawn on top, give a one-pixel outline.
				g.setColor(0);
				g.drawChars(chars, offset, len, x - 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawChars(chars, offset, len, x + 1, y, Graphics.TOP | Graphics.LEFT);
				g.drawChars(chars, offset, len, x, y - 1, Graphics.TOP | Graphics.LEFT);
				g.drawChars(chars, offset, len, x, y + 1, Graphics.TOP | Graphics.LEFT);
				g.setColor(color);
				g.drawChars(chars, offset, len, x, y, Graphics.TOP | Graphics.LEFT);
				color = savedColor;
			} else if (!useSystemFont) {
				// 计算输出区域.
				// 考虑文字对其方式， 计算文字绘制的起点位置
				int textWidth = stringWidth(chars, offset, len);
				// Unlike the system branch, the vertical anchors here are exclusive: BOTTOM wins
				// over BASELINE, which wins over VCENTER. Example: width 40 with HCENTER moves x
				// left by 20.
				if ((anchor & Graphics.HCENTER) != 0) {
					x -= textWidth >> 1;
				} else if ((anchor & Graphics.RIGHT) != 0)
					x -= textWidth;

				if ((anchor & Graphics.BOTTOM) != 0)
					y -= height;
				else if ((anchor & Graphics.BASELINE) != 0)
					y -= baseline;
				else if ((anchor & Graphics.VCENTER) > 0)
					y -= height >> 1;

				int end = offset + len; // 最后不渲染的字符坐标
				// render.
				y += baseOffsetY;
				for (int i = offset; i < end; ++i) {
					// 控制字符1不占宽度, 控制字符2占1像素
					if (chars[i] == '\1') {
						continue;
					} else if (chars[i] == '\2') {
						x += 1;
						continue;
					}

					// 寻找当前字符渲染位置.
					int k = lookupGlyph(chars[i]);
					if (k > 0) { // render glyph.
						k--;
						int w = glyphW[k];
						int h = glyphH[k];
						int dx = glyphLeft[k];
						int dy = glyphTop[k];
						int adv = advance[k];
						dx += x;
						dy += y;

						// Example: dx 10, w 8, clipLeft 12, clippedWidth 4 give clip x 12 and width
						// min(18,16)-12 = 4. A negative clipped size leaves that side unlimited.
						clippedX = Math.max(dx, clipLeft);// 计算剪切区域
						clippedY = Math.max(dy, clipTop);
						int clippedW, clippedH;
						if (clippedWidth < 0)
							clippedW = dx + w;
						else
							clippedW = Math.min(dx + w, clipLeft + clippedWidth);
						if (clippedHeight < 0)
							clippedH = dy + h;
						else
							clippedH = Math.min(dy + h, clipTop + clippedHeight);
						clippedW -= clippedX;
						clippedH -= clippedY;

						// A glyph wholly outside the clip rectangle is not drawn, but the pen
						// still advances below.
						if (clippedW > 0 && clippedH > 0) {// 渲染.
							g.setClip(clippedX, clippedY, clippedW, clippedH);
							drawBackground(g, clippedX, clippedY, clippedW, clippedH, forceBackground);
							// The whole atlas is drawn shifted so that the glyph at (imageX,
							// imageY) lands at (dx, dy), and the clip set above hides the rest.
							// Anchor 0 is treated as TOP|LEFT.
							g.drawImage(image, dx - imageX[k], dy - imageY[k], 0);
						}

						x += adv + spacing;
					} else if (k < 0) { // draw a extra glyph.
						k = -1 - k;
						x += extraAdvance[k];
					}
				}
			}
		} catch (Exception ex) {
			// On an exception the clip is never restored.
			throw new RuntimeException("GluFont.draw(): " + ex.toString());
		}
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}

	private void drawBackground(Graphics g, int clippedX, int clippedY, int clippedW, int clippedH,
			boolean force) {
		// Fills grey when forced or when TextRenderer reports font 5.
		if (force || TextRenderer.getCurrentFont() == 5) {
			g.setColor(0x888888);
			g.fillRect(clippedX, clippedY, clippedW, clippedH);
		}
	}
}
