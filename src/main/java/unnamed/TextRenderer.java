/*
 * Gives static access to byte "pages" loaded from a packed data file. Addresses keep the page
 * number in the top 12 bits and the offset in the low 20, ids are resolved to addresses through
 * tables at the start of each page, and values are read and written big-endian at those addresses.
 * The class also loads image groups into a cache by walking id lists, using a cursor byte stored
 * in the page itself, and it measures, wraps and draws zero-terminated text with a BitmapFont;
 * texts that start with '&' are swapped for entries of a lazily loaded key=value table. init must
 * run before any id is resolved, and initFont before any text is measured or drawn. The remaining
 * methods are thin wrappers over MainCanvas and GameMidlet, plus six-int clip/translate records
 * that are kept in step with a Graphics.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * All state is static, so the whole program shares one selected font, one page set, one image
 * cache and one string table.
 */
public final class TextRenderer {

    // clip x, clip y, clip width, clip height, translate x, translate y
    public static int[]  clipState = new int[6];
    /**
     * A second buffer with the same six-int layout as clipState.
     */
    public static int[]  savedState   = new int[6];
    public static boolean enabled 		= false;
    public static int currentIndex = -1;
    /**
     * -1 means no font is selected, so the first selectFont call with any index loads its record.
     */
    private static int selectedFont = -1;
    /**
     * True when the selected font record's slot 0 is 0; only then does wrapTextBytes add
     * extraSpacing after each character.
     */
    private static boolean hasSpacing;
    /**
     * Signed value taken from byte 3 of the selected font header, so it can be negative and narrow
     * the measured lines.
     */
    private static int extraSpacing;
    /**
     * Indexed by image index, grown on demand by ensureEntries; each DataTable holds the four ints
     * that defineEntry writes.
     */
    private static DataTable[] fontRecords;
    /**
     * The page array and offset of the selected font's header, from which selectFont reads the
     * spacing and flag bytes.
     */
    private static byte selectedObject[];
    private static int selectedOffset;
    private static int selectedImageIndex;
    private static boolean mapLowerCase;
    private static boolean lowerCase;
    private static boolean upperCase;
    private static boolean mapUpperCase;
    private static boolean styleFlag;
    /**
     * Derived in selectFont from the two lowercase flags.
     */
    private static int ascentOffset;
    private static int descentOffset;
    /**
     * Indexed by the page number taken from an address's top 12 bits; slots are filled by
     * readDataFile and the array is grown by ensurePages.
     */
    public static byte dataPages[][];
    public static int imageCount = 0;
    /**
     * Id of the first string; getString adds an index to it, so strings must sit at consecutive
     * ids.
     */
    public static int stringBaseId = -1;
    /**
     * Each slot holds the Image[] frames of one image group, indexed by image index; init sizes it
     * to imageCount + 1.
     */
    private static Object imageCache[];
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Created only by initFont; every measure, wrap and draw method dereferences it without a null
     * check.
     */
    private static BitmapFont font;
    /**
     * Null until lookupString first needs it and loads "/en.txt".
     */
    private static Hashtable strings;

    static {
        new StringBuffer(25);
        strings = null;
    }

      public static String getAppProperty(String name, String defaultValue)
      {
          // The default is returned only when the MIDlet property is absent, so a property that is
          // present but empty is returned as it is.
          String value;
          if((value = GameMidlet.instance.getAppProperty(name)) != null)
              return value;
          else
              return defaultValue;
      }

      public static int positiveMod(int value, int size)
      {
          // Java's % keeps the sign of the dividend, so a negative result is moved up by one size:
          // value -3 with size 5 gives -3 % 5 = -3, then -3 + 5 = 2. A size of 0 throws
          // ArithmeticException.
          int mod = value % size;
          if(mod < 0) return mod + size;
          else return mod;
      }

	private static void fail(String message) {
		// Throws Error rather than Exception, so catch (Exception) blocks elsewhere will not
		// swallow it.
		throw new Error(message);
	}

    public static void resetState() {
        MainCanvas.requestReload();
    }
    
    public static long getTimerValue() {
        return MainCanvas.lastFrameTime;
    }
    
    public static int getFrameDelta() { return MainCanvas.frameDelta; }

    public static void setScene(Widget state) {
        MainCanvas.getInstance();
        MainCanvas.setScene(state);
    }
    
    public static int getScreenWidth() { return MainCanvas.screenWidth; }

    public static int getScreenHeight() { return MainCanvas.screenHeight; }

    public static int percentOfWidth(int percent) {
        // Multiplying before dividing keeps integer precision: with a width of 240, 33 percent
        // gives 7920 / 100 = 79, while 240 / 100 * 33 would give 66.
        return MainCanvas.screenWidth * percent / 100;
    }

    public static int percentOfHeight(int percent) {
        return MainCanvas.screenHeight * percent / 100;
    }

    public static int getHeldKeys() { return MainCanvas.heldKeys; }

    public static int getPressedKeys() { return MainCanvas.pressedKeys; }

    public static void refresh() {
        MainCanvas.resetInput();
    }

    public static int sizeToIndex(int size) {
        // Maps the powers of two from 16 to 8192 onto 0 to 9, which is log2(size) - 4; 256 gives
        // 4, and any other value, including 0 or a non-power of two such as 100, gives -1.
        int n = -1;
        switch(size)
        {
        case 16:
            n = 0;
            break;

        case 32:
            n = 1;
            break;

        case 64:
            n = 2;
            break;

        case 128:
            n = 3;
            break;

        case 256:
            n = 4;
            break;

        case 512:
            n = 5;
            break;

        case 1024:
            n = 6;
            break;

        case 2048:
            n = 7;
            break;

        case 4096:
            n = 8;
            break;

        case 8192:
            n = 9;
            break;

        default:
            n = -1;
            break;
        }
        return n;
    }

    // Requests the platform to open the url and then shuts the MIDlet down.
    public static boolean openUrl(String url) {
        // Every path through this method ends the MIDlet. A false result from platformRequest
        // leads to a one-second sleep before shutdown, and the method returns whatever
        // platformRequest returned.
        boolean opened;
        try {
            if(!(opened = GameMidlet.instance.platformRequest(url)))
                try {
                    Thread.sleep(1000L);
                }
                catch(java.lang.Exception ignored) {
                }
        } catch (java.lang.Throwable e) {
            // Any Throwable from the request, such as the platform refusing the URL, still shuts
            // the MIDlet down and makes the method return false.
            try {
                if(!GameMidlet.noDestroyApp)
                	GameMidlet.instance.destroyApp(true);
                GameMidlet.instance.notifyDestroyed();
            }
            catch (MIDletStateChangeException ex) {
                ex.printStackTrace();
            }
            return false;
        }
        boolean result = false;
        try
        {
            result = opened;
            // noDestroyApp only skips destroyApp; notifyDestroyed is called either way.
            if(!GameMidlet.noDestroyApp)
            	GameMidlet.instance.destroyApp(true);
            GameMidlet.instance.notifyDestroyed();
        }
        catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the shared array itself, so a caller that changes it also changes the clip that
     * drawLines passes to the font.
     */
    public static int[] getClipState() { return clipState; }

    /**
     * Copies all six slots, so both arrays need a length of at least 6.
     */
    public static void copyState(int[] dest, int[] src) {
        dest[0] = src[0];
        dest[1] = src[1];
        dest[2] = src[2];
        dest[3] = src[3];
        dest[4] = src[4];
        dest[5] = src[5];
    }

    public static void saveClip(Graphics graphics, int[] state) {
        // Does not read the old clip. It undoes the current translation (for example a translation
        // of (10, 20) is moved back by (-10, -20)), sets the clip to the full screen, and writes
        // that full-screen, untranslated state into state.
        int dx = -graphics.getTranslateX();
        int dy = -graphics.getTranslateY();
        state[0] = 0;
        state[1] = 0;
        state[2] = getScreenWidth();
        state[3] = getScreenHeight();
        state[4] = 0;
        state[5] = 0;
        graphics.translate(dx, dy);
        graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

      public static void applyClip(Graphics graphics, int[] dest, int[] src)
      {
          // The offset moves the Graphics translation to the one recorded in src. For example, a
          // current translate x of 5 and an src[4] of 15 give an offset of 10.
          int offsetX        = (src[4] - graphics.getTranslateX());
          int offsetY        = (src[5] - graphics.getTranslateY());

          // dest's clip rectangle is moved by the opposite amount, so it stays over the same
          // screen pixels in the new coordinates, and dest's translation takes up the offset.
          dest[0] -= offsetX;
          dest[1] -= offsetY;
          dest[4] += offsetX;
          dest[5] += offsetY;

          graphics.translate(offsetX, offsetY);

          // The new clip is src's rectangle cut down to the visible screen, and it is stored in
          // dest.
          intersectClip(graphics, dest, src[0], src[1], src[2], src[3]);
      }

public static void restoreClip(Graphics graphics, int[] state) {
    // Translates by the difference between the stored and the current translation, so the result
    // is absolute whatever the Graphics held before.
    graphics.translate(state[4] - graphics.getTranslateX(), state[5] - graphics.getTranslateY());
    graphics.setClip(state[0], state[1], state[2], state[3]);
}

public static void intersectClip(Graphics graphics, int[] target, int clipLeft, int clipTop, int clipWidth, int clipHeight) {
    // The visible screen, in the current translated coordinates, starts at minus the recorded
    // translation and spans one screen size.
    int viewLeft   = - target[4];
    int viewTop    = - target[5];
    int viewRight  = viewLeft + MainCanvas.screenWidth;
    int viewBottom = viewTop + MainCanvas.screenHeight;
    int left, top, width, height;
    if(clipLeft > viewLeft)
        left = clipLeft;
    else left = viewLeft;
    if(clipTop > viewTop)
        top = clipTop;
    else
        top = viewTop;
    // Right and bottom are the smaller of the two rectangles' far edges. For example, with a
    // screen 240 wide and no translation, clipLeft 200 and clipWidth 100 give left 200 and a width
    // of min(300, 240) - 200 = 40.
    width  = Math.min(clipLeft + clipWidth, viewRight) - left;
    height = Math.min(clipTop + clipHeight, viewBottom) - top;
    // A rectangle that does not overlap the screen, or that has a zero or negative size, becomes
    // an empty clip at the view origin, so nothing is drawn.
    if(width <= 0 || height <= 0)
    {
        left   = viewLeft;
        top    = viewTop;
        width  = 0;
        height = 0;
    }
    target[0] = left;
    target[1] = top;
    target[2] = width;
    target[3] = height;
    graphics.setClip(left, top, width, height);
}

            public static void clipRect(Graphics graphics, int[] clipState, int left, int top, int width, int height)
            {
                                      // Intersects the requested rectangle with the clip already
                                      // in clipState before intersectClip also cuts it to the
                                      // screen, so the clip can only shrink. A clip of
                                      // (0,0,100,100) and a request of (50,50,100,100) give
                                      // (50,50,50,50).
                                      int clipLeft  = ((left       > clipState[0]) ? left : clipState[0]);
                                      int clipTop   = ((top        > clipState[1]) ? top : clipState[1]);
                                      int clipRight = (Math.min(((left + width)  ), ((clipState[0] + clipState[2])  )));
                                      int clipDown  = (Math.min(((top  + height) ), ((clipState[1] + clipState[3])  )));
                intersectClip(graphics, clipState, clipLeft, clipTop, clipRight - clipLeft, clipDown - clipTop);
            }

            public static void translateClip(Graphics graphics, int[] state, int dx, int dy)
            {
                 // Moving the origin by (dx, dy) shifts the stored clip by the opposite amount, so
                 // it still covers the same screen pixels, while the recorded translation follows
                 // the Graphics.
                 state[0] = state[0] - dx;
                 state[1] = state[1] - dy;
                 state[4] = state[4] + dx;
                 state[5] = state[5] + dy;
                 graphics.translate(dx, dy);
            }

    private static void ensureEntries(int index)
    {
        // Grows the array to exactly index + 1 and copies the old entries in; it never shrinks.
        if (fontRecords == null || fontRecords.length <= index)
        {
            DataTable buf[] = fontRecords;
            fontRecords = new DataTable[index + 1];

            if (buf != null)
            {
                System.arraycopy(buf, 0, fontRecords, 0, buf.length);
            }
        }
    }

public static void defineEntry(int entryId, int headerId, int imgIndex) {
    ensureEntries(imgIndex);
    // Only the first definition for an image index takes effect; later calls with the same index
    // change nothing.
    if(fontRecords[imgIndex] == null)
    {
        DataTable record = fontRecords[imgIndex] = new DataTable(4, 0);
        // The int at the entry's address + 4 is the id of a further record. Slot 0 is set to 0,
        // which makes selectFont read a spacing header; slots 1 to 3 hold the entry's image index,
        // the resolved record address and the resolved header address.
        int entryAddr    = resolveAddress(entryId);
        int recordId     = getInt(entryAddr + 4);
        record.setInt(0, 0);
        record.setInt(1, getImageIndex(entryId));
        record.setInt(2, resolveAddress(recordId));
        record.setInt(3, resolveAddress(headerId));
    }
}

    public static int getCurrentFont() { return selectedFont; }

    public static void selectFont(int imgIndex) {
        // Selecting the font that is already selected returns at once. defineEntry must have been
        // called for imgIndex first, because the record is read without a null check.
        if(selectedFont != imgIndex)
        {
            selectedFont = imgIndex;
            DataTable record = fontRecords[imgIndex];
            if(hasSpacing = record.getInt(0) == 0)
            {
                // addresses keep the page in the upper 12 bits and the offset in the lower 20 bits
                int addr   = record.getInt(3);
                int page   = (addr & 0xfff00000) >> 20;
                int offset = addr & 0xfffff;
                selectedObject   = dataPages[page];
                selectedOffset   = offset;
                selectedImageIndex  = record.getInt(1);
                // Header byte 3 is the signed per-character spacing and byte 5 holds the flag bits
                // tested below.
                extraSpacing       = selectedObject[selectedOffset + 3];
                byte flags       = selectedObject[selectedOffset + 5];
                mapLowerCase    = (flags & 1) != 0;
                lowerCase        = (flags & 2) != 0;
                upperCase        = (flags & 0x20) != 0;
                mapUpperCase    = (flags & 0x10) != 0;
                styleFlag        = (flags & 4) != 0;
                // Example: mapLowerCase alone gives ascent -78 and descent -44; neither flag gives
                // -130 and -96.
                ascentOffset     = mapLowerCase ? 52 : 0;
                descentOffset    = (lowerCase ? 52 : 0) + ascentOffset;
                ascentOffset    -= 130;
                descentOffset   -= 96;
                // The checks throw Error for contradictory flag pairs, after all the fields above
                // have been set.
                if(upperCase && mapUpperCase)
                    fail("A font can't have both UPPERCASE and MAP_UPPERCASE flags set.");
                if(lowerCase && mapLowerCase)
                    fail("A font can't have both LOWERCASE and MAP_LOWERCASE flags set.");
                if(mapLowerCase && mapUpperCase)
                    fail("A font can't have both MAP_UPPERCASE and MAP_LOWERCASE flags set.");
            } else
            {
                // A record with a non-zero slot 0 has no header, so spacing, image index and the
                // derived offsets are reset.
                selectedObject   = null;
                selectedOffset   = 0;
                extraSpacing       = 0;
                selectedImageIndex  = -1;
                mapLowerCase    = false;
                lowerCase        = false;
                styleFlag      = false;
                ascentOffset     = 0;
                descentOffset    = 0;
            }
        }
    }

    /**
     * Both this and getLineHeight return the font's single height, so every line is the same
     * height.
     */
    public static int getMaxCharHeight() { return font.height; }

    public static int getLineHeight() { return font.height; }

/**
 * Counts raw bytes up to the 0 terminator, without resolving '&' keys. firstLineOnly also stops at '\r' or
 * '\n', and stopAtCleared also stops at 31.
 */
private static int measureStringBytes(byte bytes[], int n, boolean firstLineOnly, boolean stopAtCleared) {
    int i;
    int length = 0;
    // Codes 10 and 13 are the line breaks and 31 is the marker written by clearText. The
    // terminator is not counted: the bytes 'A','B','\n','C',0 give 2 with firstLineOnly set and 4
    // without it.
    for(; (i = bytes[n]) != 0 && (!firstLineOnly || i != 10 && i != 13) && (!stopAtCleared || i != 31); n++)
        length++;
    return length;
}

public static int measureString(int addr, boolean firstLineOnly, boolean stopAtCleared) {
    // Gives a count of bytes, not a pixel width, and does not resolve '&' keys.
    int page = (addr & 0xfff00000) >> 20;
    int n    = addr & 0xfffff;
    return measureStringBytes(dataPages[page], n, firstLineOnly, stopAtCleared);
}

public static int measureLine(int addr, boolean firstLineOnly) {
    // Unlike measureString, this gives a pixel width and resolves '&' keys through getStringChars.
    int page    = (addr & 0xfff00000) >> 20;
    int n       = addr & 0xfffff;
    return measureLineBytes(dataPages[page], n, firstLineOnly);
}

private static int measureLineBytes(byte bytes[], int n, boolean firstLineOnly) {
    return measureText(getStringChars(bytes, n), firstLineOnly);
}

public static void measureSize(int addr, int[] dst) {
    int page = (addr & 0xfff00000) >> 20;
    int n    = addr & 0xfffff;
    measureBounds(dataPages[page], n, dst);
}

private static void measureBounds(byte bytes[], int n, int dest[]) {
    // dest[0] becomes the widest line in pixels and dest[1] the total height. Each '\r' or '\n'
    // adds one line height even when the line is empty, and text after the last break adds one
    // more. "AB\nC" gives two line heights, "AB\n" gives one, and an empty text gives 0 and 0.
    dest[0] = 0;
    dest[1] = 0;
    int width = 0;
    char chr[] = getStringChars(bytes, n);
    int count  = chr.length;
    for(int i = 0; i < count; i++)
    {
        char c;
        // A "\r\n" pair counts as two breaks, so it adds two line heights.
        if((c = chr[i]) != '\n' && c != '\r')
            width += font.charWidth(c);
        else
        {
            if(width > 0)
            {
                dest[0] = Math.max(dest[0], width);
                width = 0;
            }
            dest[1] += getLineHeight();
        }
    }

    if(width > 0)
    {
        dest[0] = Math.max(dest[0], width);
        dest[1] += getLineHeight();
    }
}

public static int drawString(Graphics graphics, int addr, int x, int y, int unused,
                             int flags, int w) {
    // The unused argument is ignored; flags and w go on to drawLines.
    int page = (addr & 0xfff00000) >> 20;
    int n = addr & 0xfffff;
    return drawLines(graphics, dataPages[page], n, x, y, flags, w);
}

public static int drawStringAt(Graphics graphics, int addr, int x, int y, int unused) {
    int page = (addr & 0xfff00000) >> 20;
    int n    = addr & 0xfffff;
    // Passes 0 for flags, so no centring is done.
    return drawLines(graphics, dataPages[page], n, x, y, 0, 0);
}

private static int drawLines(Graphics graphics, byte bytes[], int n, int x, int y,
                             int flags, int w) {
    // 0x10 centres the first line horizontally within w
    if((flags & 0x10) != 0)
        x += w >> 1;
    int startIndex = 0;
    int tailLength = 0;
    int clipState[]  = getClipState();
    int lines      = 1;
    char chr[]     = getStringChars(bytes, n);
    if((flags & 0x10) != 0)
        x -= measureText(chr, true) >> 1;
    for(int i = 0; i < chr.length; i++)
    {
        if(chr[i] == '\r' || chr[i] == '\n')
        {
            // Each segment between breaks is drawn with the clip currently held in clipState, and
            // y then moves down one line height.
            font.drawString(
                graphics,
                chr,
                startIndex,
                i - startIndex,
                x,
                y,
                clipState[0],
                clipState[1],
                clipState[2],
                clipState[3],
                0);
            y += getLineHeight();
            lines++;
            startIndex = i + 1;
        }
    }

    // The count is the number of breaks plus one, so text ending with a break still counts the
    // empty line after it, though only non-empty tails are drawn.
    if((tailLength = chr.length - startIndex) != 0)
        font.drawString(graphics, chr, startIndex, tailLength, x, y, clipState[0], clipState[1], clipState[2], clipState[3], 0);
    return lines;
}

// Breaks the text in place at spaces so that no line is wider than maxWidth; returns the line count.
private static int wrapTextBytes(byte bytes[], int n, int maxWidth) {
    // Key texts are wrapped in the string table by wrapTextAt, which returns without touching the
    // page bytes.
    if(isKeyRef(bytes, n))
        return wrapTextAt(bytes, n, maxWidth);
    int i;
    int count = 1;
    int curW  = 0;
    int lastSpace = -1;
    // The page bytes are edited in place. Each '\r' left by an earlier wrap is turned back into a
    // space first, so calling again with another maxWidth re-flows the text. A '\n' always forces
    // a break.
    while((i = bytes[n]) != 0)
    {
        if(i == 32)
            lastSpace = n;
        else
        if(i == 13)
        {
            lastSpace = n;
            i = bytes[n] = 32;
        } else
        
        if(i == 10)
            lastSpace = n;
        int charW = font.charWidth((char)i);
        // On overflow, or on a '\n', the scan goes back to the last space or break, marks it with
        // 13 (a '\n' is kept as it is), resets the width and measures again from the character
        // after it. With characters 10 wide and maxWidth 30, "AB CD" turns its space into 13 when
        // C would overflow, giving 2 lines.
        if(curW + charW > maxWidth || i == 10)
        {
            if(lastSpace != -1)
            {
                n = lastSpace;
                if(i != 10)
                    bytes[n] = 13;
                curW = 0;
                lastSpace = -1;
                count++;
                n++;
            } else
            {

                // With no space since the last break, wrapping stops here: the rest of the text
                // stays on the current line and the count so far is returned.
                break;
            }
        } else
        {
            // The spacing is added to the running width after each character, while the overflow
            // test adds only the next character's bare width.
            if(hasSpacing)
                curW += extraSpacing;
            curW += charW;
            n++;
        }
    }
    return count;
}

public static int wrapText(int addr, int maxWidth) {
    // Because the breaks are written into the page, later draws of the same address show them; the
    // return value is the line count.
    int n        = addr & 0xfffff;
    int page    = (addr & 0xfff00000) >> 20;
    return wrapTextBytes(dataPages[page], n, maxWidth);
}

    /**
     * With firstLineOnly set only the first line is measured.
     */
    private static int measureText(char chr[], boolean firstLineOnly)
    {
        if(!firstLineOnly)
        {
            return font.stringWidth(chr);
        } else
        {
            int i;
            // Stops at the first '\r' or '\n', and the width is taken of the characters before it.
            for(i = 0; i < chr.length && chr[i] != '\r' && chr[i] != '\n'; i++)
                ;
            return font.stringWidth(chr, 0, i);
        }
    }

	private static void fillBytes(int addr, byte value, int count)
	{
	                   int  page			= ( ((addr & 0xfff00000) )  >> 20);
	                   int  offset  		= (addr & 0xFFFFF);
            		byte   bytes[]  		= dataPages[page];

	    // Writes count bytes starting at the address, with no regard for terminators.
	    for(int  i = 0; i < count; i++)
	    {
	    	bytes[offset  + i] = value;
	    }
	}
	
		/**
		 * Each byte up to the terminator becomes 31 and the terminator stays, so the space keeps
		 * its length while measureString with stopAtCleared gives 0.
		 */
		public static void clearText(int addr) {
			fillBytes(addr, (byte) 31, measureString(addr, false, false));
		}
		
		public static void setChar(int addr, char value) {
			// The (byte) cast keeps only the low 8 bits of the char, so characters above 0xFF lose
			// their high byte.
			setByte(addr, (byte) value);
		}
		
		public static void setByte(int addr, byte value) {
				     int    page			= ( ((addr & 0xfff00000) )  >> 20);
	                 int    offset  		= (addr & 0xFFFFF);
			
			dataPages[page][offset] = value;
		}
		
		public static void setShort(int addr, short value) {
	                   int  page			= ( ((addr & 0xfff00000) )  >> 20);
	                   int  offset  		= (addr & 0xFFFFF);
            		byte   bytes[]  		= dataPages[page];
            			// Big-endian: 0x1234 is stored as 0x12 and then 0x34.
            			bytes[offset]  		= (byte) ((value & 0xff00) >> 8);
            		    bytes[offset + 1]  	= (byte) ((value & 0xff));
			
		}
		
		public static void setInt(int addr, int value) {
                   int  page			= ( ((addr & 0xfff00000) )  >> 20);
                   int  offset  		= (addr & 0xFFFFF);
            		byte   bytes[]  		= dataPages[page];
            			// Big-endian, most significant byte first, matching getInt.
            			bytes[offset]  		= (byte) ((value & 0xFF000000) >> 24);
                        bytes[offset + 1]  	= (byte) ((value & 0xff0000) >> 16);
                        bytes[offset + 2]  	= (byte) ((value & 0xff00 )  >> 8);
                        bytes[offset + 3]   = (byte) ((value & 0xff)) ;
		}
		
			public static int writeDecimal(int addr, int value, int maxDigits, boolean terminate)
			{
                   int  page			= ( ((addr & 0xfff00000) )  >> 20);
                   int  offset  		= (addr & 0xFFFFF);
            		byte   bytes[]  		= dataPages[page];
            		
	                    // zero and negative values take one more place, for '0' or '-'
	                    int     digits  = value <= 0 ? 1 : 0;
	                    int n          = Math.abs(value);
	                    while(n > 0)
	                    {
	                    	digits++;
	                    	n /= 10;
	                    }
	                    // When more places are needed than maxDigits allows, nothing is written
	                    // and the needed count, sign included, is returned; a maxDigits of -1
	                    // means no limit.
	                    if(digits > maxDigits && maxDigits != -1)
	                    	return digits;
	                    // A '-' is written and the digit count is reduced, so the loop below fills
	                    // only the places after it. For -42 the bytes are '-','4','2' and the
	                    // return value is 2, which leaves the sign out.
	                    if(value < 0)
	                    {
	                    	bytes[offset] = 45;
	                    	digits--;
	                    	offset++;
	                    	value = -value;
	                    }
	                    // Digits are written from the last place back to the first, taking value %
	                    // 10 each time; 0 writes a single '0'.
	                    for(int i = digits - 1; i >= 0; i--)
	                    {
	                    	n = value % 10;
	                    	value = value / 10;
	                    	bytes[offset + i] = (byte) (48 + n);
	                    }
			
			        // The terminator goes right after the last digit.
			        if(terminate)
			        	bytes[offset + digits] = 0;
			        return digits;
			}
		
		public static int copyString(int srcAddr,  int dstAddr, int maxLength, boolean terminate)
		{
			    int  page			= ( ((srcAddr & 0xfff00000) )  >> 20);
                   int  srcOffset  		= (srcAddr & 0xFFFFF);
            		byte  srcB[]  		= dataPages[page];
            	   page			= ( ((dstAddr & 0xfff00000) )  >> 20);
                   int  dstOffset  		= (dstAddr & 0xFFFFF);
            		byte   dstB[]  		= dataPages[page];
       		int i;          
            // Copying stops at the source terminator or after maxLength bytes. The terminator is
            // written only while i < maxLength, so copying "ABC" with maxLength 2 writes "AB" with
            // no terminator and returns 2.
            for(i = 0; srcB[srcOffset + i] != 0 && i < maxLength; i++)
            {
            		dstB[dstOffset + i] = srcB[srcOffset + i];
            }

        	if(terminate && i < maxLength)
                		dstB[dstOffset+i] = 0;
        	return i;
		}
		
		public static final byte getByte(int addr) {
			            int page    = ( ((addr & 0xfff00000) )  >> 20);
                   int offset   = (addr & 0xFFFFF);
           
                   	// Signed: bytes of 0x80 and above come back negative.
                   	return dataPages[page][offset];
		}
		
		public static final short getUnsignedByte(int addr) {
			    int page    = ( ((addr & 0xfff00000) )  >> 20);
                   int offset   = (addr & 0xFFFFF);
           
                   	// Masking with 0xff gives 0 to 255.
                   	return (short) (dataPages[page][offset] & 0xff);
		}
		
			public static final short getShort(int addr) {
				// The cast makes 0xFFFE come back as -2.
				return (short) getUnsignedShort(addr);
			}
		
			public static final int getUnsignedShort(int addr) {
  		 				     int page    = ( ((addr & 0xfff00000) )  >> 20);
  		                   int offset   = (addr & 0xFFFFF);
                   			byte bytes[] = dataPages[page];
                     		  		// Big-endian, high byte first, in the range 0 to 65535.
                     		  		return
                     		  		((bytes[offset] & 0xff) << 8 
                     		  		| (bytes[offset + 1] & 0xff)
                     		  		);
		}
		
		public static final int getInt(int addr) {
                   int page    = ( ((addr & 0xfff00000) )  >> 20);
                   int offset   = (addr & 0xFFFFF);
                         byte bytes[] = dataPages[page];
                         return 
                         (
                         ((bytes[offset] & 0xff) << 24)
                 		 | ((bytes[offset + 1] & 0xff) << 16)
                 		 | ((bytes[offset + 2] & 0xff) << 8)
                 		 | ((bytes[offset + 3] & 0xff)) 
                         );
		}
		
		private static String readString(int addr)
		{
			  // Reads up to the terminator; the bytes are decoded with the platform's default
			  // encoding.
			  return readStringLength(addr, Integer.MAX_VALUE);
		}
		
		private static String readStringLength(int addr, int maxLength)
		{
			  byte bytes[] = dataPages[(addr & 0xfff00000) >> 20];
			  int n = addr & 0xfffff;
			  // The length is the smaller of the limit and the byte count up to the terminator.
			  return new String(bytes, n, Math.min(maxLength, measureStringBytes(bytes, n, false, false)));
		}
		
    private static int makeId(int type, int moduleId, int subId)
    {
    	  // Sets bit 31 and packs type into bits 26 to 30, moduleId into bits 16 to 25 and subId
    	  // into the low 16 bits; makeId(0, 0, 0) is 0x80000000.
    	  return  0x80000000 | type << 26 | moduleId << 16 | subId;
    }
		
			// Turns an id into an address through the page's lookup table.
			public static final int resolveAddress(int id) {
				     // Bits 26 to 30 pick the page and bits 16 to 25 a four-byte entry at the
				     // start of that page. The entry holds a 16-bit offset of a table of 16-bit
				     // values and a 16-bit base. Bit 31 is masked off and ignored.
				     int packedAddr = id & 0x7c000000;
                     int lookupIdx  = id & 0x03ff0000;
                     int valueIdx = id & 0xffff;
                     int firstLevel = packedAddr >> 26;
                     int secondLevel = (lookupIdx >> 16) * 4;
                     byte bytes[] = dataPages[firstLevel];
                     int tableOffset = ((bytes[secondLevel] & 0xff) << 8 | bytes[secondLevel + 1] & 0xff);
                     int ptr = ((bytes[secondLevel + 2] & 0xff) << 8 | bytes[secondLevel + 3] & 0xff);
                     // The low 16 bits of the id pick a two-byte value in that table; the address
                     // is the page shifted up 20 bits plus base plus value. Value index 5 reads
                     // the two bytes at tableOffset + 10.
                     int finalIdx = tableOffset + (valueIdx * 2);
                     int result = ((bytes[finalIdx] & 0xff) << 8 | bytes[finalIdx + 1] & 0xff);
                     return (firstLevel << 20)  + (ptr + result);
			}
		
		private static void loadImageGroup(int imgRef) {
		    // Loads nothing when the cache slot is already filled. The int at the entry's address
		    // + 4 is the id of the group record. In that record, byte 0 holds flags, the int at +
		    // 1 is the first frame id (frame n is that id + n), and the unsigned short at + 5 is
		    // the frame count.
		    int idx = getImageIndex(imgRef);
		    if(imageCache[idx] == null)
		    {
		        int entryAddr = resolveAddress(imgRef);
		        int recordId = getInt(entryAddr + 4);
		        int recordAddr = resolveAddress(recordId);
		        int frameCount	= getUnsignedShort(recordAddr + 5);
		        imageCache[idx] = new Image[frameCount];
		        for(int n = 0; n < frameCount; n++)
		        {
		            if(((Image[])imageCache[idx])[n] == null)
		            {
		            	int frameAddr = resolveAddress(getInt(recordAddr + 1) + n);
		                loadFrame((Image[])imageCache[idx], n, frameAddr);
		            }
		        }

		        // Bit 1 is stored back into the page by setImageSize, so the size conversion runs
		        // once per loaded page even when the cached images are released and loaded again.
		        short flags = getUnsignedByte(recordAddr + 0);
		        if((flags & 2) == 0)
		            setImageSize(idx, recordAddr);
		    }
		}
			    private static void setImageSize(int idx, int recordAddr)
			    {
			        // The values Sprite.lookupValue reads at + 9 and + 11 are replaced, through
			        // Sprite.storeValue, by the first frame's width and height divided by them. An
			        // image 128 wide with a value of 4 stores 32.
			        Image frame   = ((Image[])imageCache[idx])[0];
			        int frameSizeX    = Sprite.lookupValue(recordAddr + 9);
			        int frameSizeY    = Sprite.lookupValue(recordAddr + 11);
			        int rowSize   = frame.getWidth()  / frameSizeX;
			        int colSize   = frame.getHeight() / frameSizeY;
			        Sprite.storeValue(recordAddr + 9, (short)rowSize);
			        Sprite.storeValue(recordAddr + 11, (short)colSize);
			        setByte(recordAddr + 0, (byte)(getUnsignedByte(recordAddr + 0) | 2));
			    }

		    private static void loadFrame(Image frames[], int index, int frameAddr)
		    {
		        // Only empty slots are loaded, and an IOException leaves the slot null.
		        if(frames[index] == null)
		            try
		            {
		                frames[index] = Image.createImage(getImagePath(frameAddr));
		            }
		            catch(IOException e) { }
		    }

		        private static final int readType(int n)
		        {
		            // The type is the first two bytes of the record.
		            return getUnsignedShort(n);
		        }

		    private static final int readIndex(int n) {
		        // Takes the low 16 bits of the int at + 2, that is the bytes at + 4 and + 5.
		        return getInt(n + 2) & 0xffff;
		    }

		    private static String getImagePath(int n) {
		        int type = readType(n);
		        int index = readIndex(n);
		        // The path is "/" plus the decimal index plus an extension chosen by type, so
		        // index 12 with the type 29184 gives "/12.png".
		        return "/" + Integer.toString(index) + getImageExtension(type);
		    }

		    private static String getImageExtension(int type) {
		        // Only the two type values below have an extension; any other gives null.
		        switch(type)
		        {
		        case 29184: 
		            return ".png";

		        case 30208: 
		            return ".plte";
		        }
		        return null;
		    }

		    public static final int getImageIndex(int id) {
		    	// The image index is the unsigned short two bytes into the resolved record.
		    	return getUnsignedShort(resolveAddress(id) + 2);
		    }
		    	
		    	public static int isValid(int addr) {
		    		// Returns 1 when bit 0 of the byte at the address is clear, and 0 when it is
		    		// set.
		    		if((getUnsignedByte(addr) & 1) == 0)
		    		{
		    			return 1;
		    		}
		    		
		    		return 0;
		    	}
		    		
		    	public static Image[] getImages(int imgIndex) {
		    		Image[] images = null;
		    		// A negative index gives null, and so does a slot that has not been loaded
		    		// yet; init must have created the cache.
		    		if(imgIndex >= 0)
		    		{
		    			images = (Image[])imageCache[ imgIndex];
		    		}
		    		     
		    		    return images;
		    	}
		    	
		    	public static void releaseImages(int listId) {
		    		int itemAddr;
		    		int imageId;
		    		// The cursor is reset so the walk starts at the list's first item. The first
		    		// acquireRef call returns 0 and is skipped, and each later item's int is an
		    		// image id whose cache slot is cleared. The walk leaves the cursor at the end
		    		// of the list, so resetRef is needed before loadNextRef can walk it again.
		    		resetRef(listId);
		    		do {
		    			if((itemAddr = acquireRef(listId)) > 0)
		    			{
		    				imageId = getInt(itemAddr);
		    				int index = getImageIndex(imageId);
		    				  imageCache[index] = null;
		    			}
		    		}while(itemAddr != -1);
		    		
		    		// Asks the VM to collect the dropped images; the call is only a request.
		    		System.gc();
		    	}
		    	
		    	public static void releaseImage(int imageId) {
		    		int index = getImageIndex(imageId);
		    		imageCache[index] = null;
		    		System.gc();
		    	}
		    	
		    	public static void resetRef(int listId) {
		    	  	 clearRef(listId);
		    	}
		    	
		    	public static boolean loadNextRef(int listId) {
		    		int itemAddr;
		    		 int imageId;
		    		
	    			// Handles one item per call, so a caller can spread the loading over several
	    			// calls until this returns true. The first call after resetRef only starts the
	    			// cursor and loads nothing, and only ids whose record type is 29440 load
	    			// images, through prepareImage.
	    			if((itemAddr = acquireRef(listId)) > 0)
	    			{
	    				imageId = getInt(itemAddr);
	    				  prepareImage(imageId);
	    			}
	    			
	    			// True only once the list's zero item is reached, and on every call after that
	    			// until the cursor is reset.
	    			if(itemAddr == -1)
	    			  	 return true;
	    			else return false;
		    	}
		    	
		    	private static void clearRef(int listId) {
 
		    		// Setting the cursor byte to 0 makes the next acquireRef start the walk again.
		    		int listAddr                  		= resolveAddress(listId);
		    		  
		    		int page = ( ((listAddr & 0xfff00000) )  >> 20);
                     int offset   = (listAddr & 0xFFFFF); 
                     
                      dataPages[page][offset] = 0;
		    	}
		    
		    	// Steps the cursor kept in the list's first byte; 0 on the first call, -1 at the end of the list.
		    	private static int acquireRef(int listId) {
		                   // The cursor lives in the page bytes of the list's own address, so
		                   // releaseImages and loadNextRef on the same list move the same cursor.
		                   int listAddr = resolveAddress(listId);
		                   int page = ( ((listAddr & 0xfff00000) )  >> 20);
		                 int offset   = (listAddr & 0xFFFFF);
		               int cursor = 0;
		               
		               byte bytes[] = dataPages[page];
		                if((cursor = bytes[offset] & 0xff) == 0)
		                {
		                    bytes[offset] = 1;
		                    return 0;
		                }
		                // A cursor value k selects entry listId + k, so list items start at listId + 1.
		                // The list ends at the first item whose int is 0; the cursor is then left
		                // as is, so every later call returns -1 until the cursor is reset.
		                int itemAddr              = resolveAddress(listId + cursor);
		                int v = getInt(itemAddr);
		                if(v != 0)
		                {
		                    bytes[offset]++;
		                    return itemAddr;
		                } else
		                {
		                    return -1;
		                }
	    
		    	}
		    	
		    			public static int countSequence(int id) {
				                        int  times           = 0;
				                        
				                        // Counts consecutive ids, starting at id itself, whose
				                        // resolved int is non-zero. If id and id + 1 hold non-zero
				                        // ints and id + 2 holds 0, the result is 2; a zero at id
				                        // itself gives 0.
				                        while(getInt(resolveAddress(id + times)) != 0)
				                            times++;
				                        return times;
		    		}
		    		
		    		public static void init() {
		    			// Page 0 must be loaded before any id can be resolved. Because
		    			// resolveAddress ignores bit 31, makeId(0, 0, 0) resolves to value 0 of
		    			// table 0 on page 0, whose int at + 0 is the image count and whose int at
		    			// + 8 is the string base id.
		    			loadData(0, "/me.bin");
		    			int addr = resolveAddress(makeId(0, 0, 0));
		    			imageCount = getInt(addr);
		    			stringBaseId = getInt(addr + 4 + 4);
		    			// One slot more than the image count, so an image index equal to the count
		    			// still fits.
		    			imageCache = new Object[imageCount + 1];
		    		}
		    		
		    		public static String getString(int index) {
		    			// Reads raw page bytes; a text starting with '&' is returned with its key,
		    			// not the table entry.
		    			return readString(resolveAddress(stringBaseId + index));
		    		}
		    		
		    		private static void prepareImage(int addr)
		    		{
		    		    // Only the record type 29440 loads an image group; other types are
		    		    // skipped.
		    		    switch(readType(resolveAddress(addr)))
		    		    {
		    		    case 29440: 
		    		        loadImageGroup(addr);
		    		        break;
		    			}
		    		}
		    		
		    		    		public static void initFont() {
		    		    			font = new BitmapFont("/font.gtf.png", "/font.gtf.be");
		    		    		}
		
		    		    		private static void ensurePages(int pgIndex) {
		    		    		    // Grows the array to exactly pgIndex + 1 and keeps the loaded
		    		    		    // pages.
		    		    		    if(dataPages == null || dataPages.length <= pgIndex)
		    		    		    {
		    		    		        byte data[][] = dataPages;
		    		    		        dataPages = new byte[pgIndex + 1][];
		    		    		        if(data != null)
		    		    		            System.arraycopy(data, 0, dataPages, 0, data.length);
		    		    		    }
		    		    		}
		    		    	
		    		    		public static void loadData(int index, String name) {
		    		    			// reload is false, so a page that is already loaded is not
		    		    			// read again.
		    		    			loadDataChecked(index, name, false);
		    		    		}
		    		    		
		    		    		/**
		    		    		 * The slot passed in is only tested for emptiness; a non-null page
		    		    		 * is loaded again only when reload is set. An IOException is
		    		    		 * swallowed and leaves the pages as they were.
		    		    		 */
		    		    		private static void loadDataChecked(int index, String name, boolean reload) {
		    		    		    ensurePages(index);
		    		    		    if(dataPages[index] == null || reload)
		    		    		        try {
			    		    		        readDataFile(loadResource(name), reload);		    		    		        	
		    		    		        } catch(IOException e) { }
		    		    		}
		    		    		
			    		    		private static void readDataFile(DataTable res, boolean reload)
			    		    		    throws IOException {
			    		    		        // The header is an int length, one skipped byte, a
			    		    		        // page-index byte, three skipped bytes and two skipped
			    		    		        // shorts, 13 bytes in all. The page the data lands in
			    		    		        // comes from this header, not from the index passed to
			    		    		        // loadData.
			    		    		        int length       = 0;
			    		    		        int pageIndex    = 0;
			    		    		        try {
			    		    		        	length = readInt(res);
			    		    		        readByteOrFail(res);
			    		    		        pageIndex = 0xff & readByteOrFail(res);
			    		    		        readByteOrFail(res); readByteOrFail(res); readByteOrFail(res); readShort(res); readShort(res);
			    		    		        
			    		    		        // On reload an existing array that is long enough is
			    		    		        // reused, and the bytes past the new length are set to
			    		    		        // zero; otherwise a new array of exactly length bytes
			    		    		        // is made.
			    		    		        if(reload && dataPages.length >= pageIndex && dataPages[pageIndex] != null && dataPages[pageIndex].length >= length)
			    		    		        {
			    		    		            int oldLength = dataPages[pageIndex].length;
			    		    		            for(int k = length; k < oldLength; k++)
			    		    		                dataPages[pageIndex][k] = 0;
		
			    		    		        } else
			    		    		        {
			    		    		            ensurePages(pageIndex);
			    		    		            dataPages[pageIndex] = new byte[length];
			    		    		        }
			    		    		        // readBytes stops at the end of the last part, so a
			    		    		        // short file leaves the rest of the page zero.
			    		    		        readBytes(res, dataPages[pageIndex], 0, length);
			    		    		    
			    		    		        } finally {
			    		    		        // The stream is closed whether the read succeeds or
			    		    		        // throws.
			    		    		        closeResource(res);
			    		    		      }
			    		    		    }
			    		                             
			    		    			// Opens the resource, or its first part "name.0" when it is split into numbered parts.
			    		    			private static DataTable  loadResource(String dataName) {
			    		    				// Slot int 0 holds the next part number, 0 meaning the
			    		    				// resource is not split; object 0 holds the current
			    		    				// stream and object 1 the base name. For a split
			    		    				// resource reading starts at "name.0", and
			    		    				// reopenResource moves on to "name.1", "name.2" and so
			    		    				// on.
			    		    				DataTable res = new DataTable(1, 2);
			    		    			    int nextPart;
			    		    			    InputStream reader;
			    		    			    if((reader = ResourceLoader.open(dataName)) == null)
			    		    			    {
			    		    			        reader = ResourceLoader.open(dataName + ".0");
			    		    			        nextPart = 1;
			    		    			    } else
			    		    			    {
			    		    			        nextPart = 0;
			    		    			    }
			    		    			    
			    		    			    res.setInt(0, nextPart);
			    		    			     res.setObject(0, reader);
			    		    			    res.setObject(1, dataName);
			    		    			    return res;
			    		    			}
			    		    			
			    		    			// Switches to the next numbered part of a split resource.
			    		    			private static boolean reopenResource(DataTable r)
			    		    			{
			    		    			    try
			    		    			    {
			    		    			        int nextPart;
			    		    			     InputStream reader;
			    		    			        // Does nothing for an unsplit resource or when the
			    		    			        // next numbered part cannot be opened. An
			    		    			        // IOException while closing the old stream also
			    		    			        // gives false.
			    		    			        if((nextPart = r.getInt(0)) > 0 && (reader = ResourceLoader.open((String)(r.getObject(1)) + "." + nextPart)) != null)
			    		    			        {
			    		    			            ((InputStream)r.getObject(0)).close();
			    		    			            // The part counter is increased so the next switch
			    		    			            // opens the part after this one.
			    		    			            r.addInt(0, 1);
			    		    			            r.setObject(0, reader);
			    		    			            return true;
			    		    			        }
			    		    			        return false;
			    		    			    }
			    		    			    catch(IOException e)
			    		    			    {
			    		    			        return false;
			    		    			    }
			    		    			}
			    		    			
			    		    			private static void closeResource(DataTable r)
			    		    			{
			    		    			    InputStream in =  (InputStream)r.getObject(0);
			    		    			    try
			    		    			    {
			    		    			        // The slot is cleared only when close succeeds.
			    		    			        in.close();
			    		    			        r.setObject(0, null);
			    		    			    }
			    		    			    catch(IOException e) { }
			    		    			}
			    		    			
			    		    			private static int readByte (DataTable r) throws IOException
			    		    			{
			    		    			 InputStream in = (InputStream)r.getObject(0);
			    		    			    int ret = 0;
			    		    			    // At the end of one part it moves on to the next.
			    		    			    // Unlike readByteOrFail, it returns -1 at the end of
			    		    			    // the last part instead of throwing.
			    		    			    if((ret = in.read()) == -1 && reopenResource(r))
			    		    			    {
			    		    			         in = (InputStream)r.getObject(0);
			    		    			        ret = in.read();
			    		    			    }
			    		    			    return ret;
			    		    			}
			    		    			
			    		    			private static int readByteOrFail(DataTable  r)	throws IOException {
			    		    				InputStream in = (InputStream)r.getObject(0);
			    		    			    int ret = 0;
			    		    			    // Running out of parts throws an IOException carrying
			    		    			    // the resource name.
			    		    			    if((ret = in.read()) == -1)
			    		    			    {
			    		    			        if(!reopenResource(r))
			    		    			            throw new IOException((String)r.getObject(1));
			    		    			         in = (InputStream)r.getObject(0);
			    		    			        ret = in.read();
			    		    			    }
			    		    			    return ret;
			    		    			}
			    		    			
			    		    			private static int readShort(DataTable r) throws IOException
			    		    			{
			    		    			    int ret = 0;
			    		    			     InputStream in = (InputStream)r.getObject(0);
			    		    			    for(int k = 0; k < 2; k++)
			    		    			    {
			    		    			        int v = 0;
			    		    			        if((v = in.read()) == -1)
			    		    			        {
			    		    			            if(!reopenResource(r))
			    		    			                throw new IOException((String)r.getObject(1));
			    		    			             in  = (InputStream)r.getObject(0);
			    		    			            v    = in.read();
			    		    			        }
			    		    			        // Two bytes read big-endian, each able to cross a
			    		    			        // part boundary, give 0 to 65535.
			    		    			        ret = (ret << 8) | v;
			    		    			    }
			    		    			    return ret;
			    		    			}
			    		    			
			    		    			private static int readInt(DataTable r) throws IOException {
			    		    				   int ret = 0;
			    		    				InputStream in = (InputStream)r.getObject(0);
			    		    			int v = 0;

			    		    			    for(int i = 0; i < 4; i++)
			    		    			    {
			    		    			        v = 0;
			    		    			        if((v = in.read()) == -1)
			    		    			        {
			    		    			            if(!reopenResource(r))
			    		    			                throw new IOException((String)r.getObject(1));
			    		    			             in = (InputStream)r.getObject(0);
			    		    			            v    = in.read();
			    		    			        }
			    		    			        // Four bytes read big-endian, so the length header
			    		    			        // 0x00000100 gives 256.
			    		    			        ret = (ret << 8) | v;
			    		    			    }

			    		    			    return ret;
			    		    			}
			    		    			
			    		    			private static int readBytes(DataTable r, byte b[], int offset, int length)
			    		    			    throws IOException
			    		    			{
			    		    			    int i     = 0;
			    		    			    int off = 0;
			    		    			    // Stops at the first -1 from readByte and returns how
			    		    			    // many bytes it stored, which can be fewer than
			    		    			    // length.
			    		    			    while(i != -1 && off < length)
			    		    			        if((i = readByte(r)) != -1)
			    		    			        {
			    		    			            b[offset+off] = (byte)i;
			    		    			            off++;
			    		    			        }
			    		    			    return off;
			    		    			}
			    		    			
			    		    				// Reads "key=value" lines; lines starting with '#' are skipped and "\n" in values becomes a line break.
			    		    				private static void loadStrings(String uri) {
			    		    					    // Each call starts a new table. A missing resource
			    		    					    // prints a message and leaves the table empty, so
			    		    					    // every lookup then returns null.
			    		    					    strings = new Hashtable();
			    		    					    InputStream is = null;
			    		    					    ByteArrayOutputStream baos = null;
			    		    					    try
			    		    					    {
			    		    					        int i;
			    		    					        if((is = uri.getClass().getResourceAsStream(uri)) == null)
			    		    					        {
			    		    					            System.out.println(uri + " is not found!");
			    		    					        } else
			    		    					        {
			    		    					            baos = new ByteArrayOutputStream();
			    		    					            boolean atEnd = false;
			    		    					            do
			    		    					            {
			    		    					                // The end of the stream is treated as one last
			    		    					                // newline, so a final line with no line break is
			    		    					                // still parsed.
			    		    					                if((i = is.read()) == -1)
			    		    					                {
			    		    					                    atEnd = true;
			    		    					                    i        = 10;
			    		    					                }
			    		    					                if(i != 10)
			    		    					                    baos.write(i);
			    		    					                else
			    		    					                {
			    		    					                    // Each line is decoded as UTF-8 and trimmed. Lines
			    		    					                    // starting with '#' and lines without '=' are
			    		    					                    // skipped, the line is split at its first '=', and a
			    		    					                    // repeated key keeps its last value.
			    		    					                    String line= (new String(baos.toByteArray(), "UTF-8")).trim();
			    		    					                    baos.reset();
			    		    					                    if(!line.startsWith("#") && (i = line.indexOf('=')) != -1)
			    		    					                    {
			    		    					                        String key   = line.substring(0, i).trim();
			    		    					                        String value = line.substring(i + 1).trim();
			    		    					                        // The two characters backslash and 'n' in a value
			    		    					                        // become a real line break.
			    		    					                        value = replaceAll(value, "\\n", "\n");
			    		    					                        strings.put(key, value);
			    		    					                    }
			    		    					                }
			    		    					            } while(!atEnd);
			    		    					            is.close();
			    		    					            baos.close();
			    		    					        }
			    		    					    }
			    		    					    catch(Exception e)
			    		    					    {
			    		    					        e.printStackTrace();
			    		    					    } finally {
			    		    					        try
			    		    					        {
			    		    					            if(baos != null)
			    		    					                baos.close();
			    		    					            if(is != null)
			    		    					                is.close();
			    		    					        }
			    		    					        catch(Exception e) { }
			    		    					    }
			    		    				}
			    		    				
			    		    				private static String lookupString(String key) {
			    		    					    // The table is loaded on the first lookup; a missing
			    		    					    // key gives null.
			    		    					    if(strings == null)
			    		    					        loadStrings("/en.txt");
			    		    					    return (String)(strings.get(key));
			    		    					}
			    		    				
			    		    					private static String replaceAll(String s, String key, String replacement) {
			    		    						// Returns s unchanged when the key is longer than s
			    		    						// or the replacement equals the key.
			    		    						if (key.length() > s.length()) { 
			    		    						            return s;
			    		    						         }

			    		    						         if (replacement.equals(key)) { 
			    		    						            return s; 
			    		    						         }

			    		    						         // Vector where to save the offsets of key in s
			    		    						         int[] offsets = new int[s.length()];
			    		    						         int count = 0;

			    		    						         // Create the offset vector
			    		    						         int i = s.indexOf(key);
			    		    						         // Matches are collected from left to right without
			    		    						         // overlap; the offsets array is sized to s, which no
			    		    						         // count of matches can exceed.
			    		    						         while(i >= 0) {
			    		    						            offsets[count++] = i;
			    		    						            i = s.indexOf(key, i + key.length());
			    		    						         } 

			    		    						         char[] data = s.toCharArray();

			    		    						         StringBuffer newString = new StringBuffer(s.length());
			    		    						         int currentOffset = 0;

			    		    						        // The text is rebuilt as the stretch before each
			    		    						        // match, then the replacement, then whatever follows
			    		    						        // the last match. Replacing the two characters
			    		    						        // backslash and 'n' in "a" + that pair + "b" gives
			    		    						        // "a", a line break, then "b".
			    		    						        for(i=0; i<count; i++) {
			    		    						            newString.append(data, currentOffset, offsets[i] - currentOffset);
			    		    						            newString.append(replacement);
			    		    						            currentOffset = offsets[i] + key.length();
			    		    						         }

			    		    						         newString.append(data, currentOffset, data.length - currentOffset);

			    		    						         return newString.toString();
			    		    						}
			    		    				
			    		    					// A text starting with '&' is a key into the loaded string table.
			    		    					private static boolean isKeyRef(byte b[], int n)
			    		    					{
			    		    					    return b[n] == 38;
			    		    					}
			    		    				
			    		    					private static char[] getStringChars(byte b[], int n) {
			    		    					       StringBuffer s =  null;
			    			    		    		    int c = 0;
			    			    		    		    s = new StringBuffer();
			    		    						    int i;
			    		    						    // Each signed byte becomes one char, so multi-byte
			    		    						    // text is not decoded here.
			    		    						    for(i = n; (c = b[i++]) != 0;)
			    		    						        s.append((char)c);

			    		    						    String text = s.toString();
			    		    						    // For a key text the '&' is dropped and the rest is
			    		    						    // looked up in the string table, which is loaded if
			    		    						    // it is not loaded yet.
			    		    						    if(isKeyRef(b, n))
			    		    						        text = lookupString(text.substring(1));
			    		    						    return text.toCharArray();
			    		    						}
			    		    					
			    		    						private static void putString(byte b[], int n, String value) {
			    		    							  StringBuffer s = null;
			    		    				    		    int c = 0;
			    		    							    // Only key texts are affected: the value replaces
			    		    							    // the table entry under the key, and the page bytes
			    		    							    // are left alone. Other texts are ignored.
			    		    							    if(isKeyRef(b, n))
			    		    							    {
			    		    							        s = new StringBuffer();
			    		    							        for(int i = n; (c = b[i++]) != 0;)
			    		    							            s.append((char)c);

			    		    							        strings.put(s.toString().substring(1), value);
			    		    							    }
			    		    						}
					    				
			    		    						// Wraps a looked-up text by inserting line breaks and stores it back under its key.
			    		    						private static int wrapTextAt(byte b[], int n, int maxWidth)
		    		    						{
		    		    						            // Unlike wrapTextBytes, this breaks at any
		    		    						            // character, mid-word included, and adds no
		    		    						            // extraSpacing. A '\n' is put before the character
		    		    						            // that would overflow, and that character's width
		    		    						            // starts the new line. With characters 10 wide and
		    		    						            // maxWidth 30, "ABCD" becomes "ABC\nD" and the
		    		    						            // method returns 2.
		    		    						            char chars[] = getStringChars(b, n);
		    		    						            int breaks[] = new int[chars.length];
		    		    						            int breakCount = 0;
		    		    						            int lines    = 1;
		    		    						            int width    = 0;
		    		    						            for(int i = 0; i < chars.length; i++)
		    		    						            {
		    		    						                int c = chars[i];
		    		    						                // Existing line breaks reset the width, so wrapping
		    		    						                // the same text again at the same width adds no new
		    		    						                // breaks.
		    		    						                if(c == 10)
		    		    						                {
		    		    						                    width = 0;
		    		    						                    lines++;
		    		    						                } else
		    		    						                {
		    		    						                    int w = font.charWidth((char)c);
		    		    						                    if(width + w > maxWidth)
		    		    						                    {
		    		    						                        breaks[breakCount++] = i;
		    		    						                        lines++;
		    		    						                        width = w;
		    		    						                    } else
		    		    						                    {
		    		    						                        width += w;
		    		    						                    }
		    		    						                }
		    		    						            }

		    		    						            StringBuffer wrapped = new StringBuffer(chars.length + breakCount);
		    		    						            wrapped.append(chars);
		    		    						            // Inserting from the last break to the first keeps
		    		    						            // the earlier break positions valid.
		    		    						            for(int i = breakCount - 1; i >= 0; i--)
		    		    						                wrapped.insert(breaks[i], '\n');
		    		    						            // The wrapped text is stored under the key, so later
		    		    						            // getStringChars calls on the same address return it
		    		    						            // with the breaks in place.
		    		    						            putString(b, n, wrapped.toString());
		    		    						            return lines;
		
		    		    					}

}
