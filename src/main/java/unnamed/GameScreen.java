/*
 * Base class for the three athletics event screens. It keeps each event's save block inside
 * TextRenderer's data pages and loads and writes that block through one SaveFile per event. It
 * also keeps the best result for full and trial play, and draws the shared views: loading bar,
 * corner wipe, progress panel, results card, banners, yes/no prompts and the pause options menu.
 * Static state is shared by every screen. selectGame must set gameIndex, saveBase and saveKey
 * before any save, record or scene call. A scene is made with createScene, steps through loading
 * with advanceLoad, and leaves through exitGame, which writes the block back before returning to
 * the menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen implements Widget
{
    /**
     * Doubles as the load cursor in loadNextSave, which leaves it at 3 when all events are done.
     */
    public static int gameIndex;
    private static boolean trialMode;

    /**
     * Indices 0 to 2 set both save keys. Any other index returns without touching them, so
     * saveBase and saveKey keep their earlier values. Every call turns wideLayout back off.
     */
    public static void selectGame(int index, boolean trial)
    {
        gameIndex = index;
        trialMode = trial;
        wideLayout = false;
        switch(gameIndex)
        {
            case 0:
                saveBase = -2079916032;
                saveKey = -2080112640;
                return;
            case 1:
                saveBase = -2079916024;
                saveKey = -2080112622;
                return;
            case 2:
                saveBase = -2079915999;
                saveKey = -2080112603;
                return;
            default:
                return;
        }
    }

    public static boolean isTrialMode()
    {
        return trialMode;
    }

    /**
     * An index outside 0 to 2 creates nothing, and current keeps whatever it held before. The new
     * scene's load counters are reset by initSave before it is returned.
     */
    public static GameScreen createScene()
    {
        switch(gameIndex)
        {
            case 0:
                current = new HundredMetersScreen();
                break;

            case 1:
                current = new HammerThrowScreen();
                break;

            case 2:
                current = new SwimmingScreen();
                break;
        }
        current.initSave();
        return current;
    }

    /**
     * totalSteps is counted once here and divides the loading bar and percent each frame, so a key
     * whose sequence counts zero would make drawLoadingScreen divide by zero.
     */
    private void initSave()
    {
        TextRenderer.resetRef(saveKey);
        totalSteps = TextRenderer.countSequence(saveKey);
        loadedSteps = 0;
        nextLevel = 0;
        currentLevel = 0;
    }

    /**
     * Drops the only static reference to the scene and asks the VM for a collection.
     */
    public static void releaseScene()
    {
        current = null;
        System.gc();
    }

    /**
     * Handles one event per call, using gameIndex as the cursor, so the caller repeats until it
     * gets true. Starting at 0: the first call handles event 0, sets gameIndex to 1 and returns
     * false. The second and third calls handle events 1 and 2. The fourth sees gameIndex 3 and
     * returns true. A failed write also returns true.
     */
    public static boolean loadNextSave()
    {
        if (MenuController.dataLoadFailed)
            return true;
        if (gameIndex < 3)
        {
            // Re-selecting the event points saveBase at this event's block before the file is read
            // into it or written from it.
            selectGame(gameIndex, trialMode);
            // Opening without create leaves isOpen false when the file does not exist yet, and
            // that case writes a fresh default file.
            saveFiles[gameIndex] = SaveFile.open(saveFileNames[gameIndex], false);
            if (!saveFiles[gameIndex].isOpen())
            {
                writeSave();
            } else
            if (saveFiles[gameIndex].readByte(0) != 7)
            {
                saveFiles[gameIndex].close();
                SaveFile.delete(saveFileNames[gameIndex]);
                writeSave();
            } else
            {
                // the upper bits of a resolved address select the data page, the lower 20 bits the offset
                int ref = TextRenderer.resolveAddress(saveBase);
                int pageIndex = (ref & 0xfff00000) >> 20;
                int offset = ref & 0xfffff;
                byte data[] = TextRenderer.dataPages[pageIndex];
                // Record 1 overwrites the in-memory block at saveBase, so stored name, records and
                // tail replace the defaults.
                saveFiles[gameIndex].readRecord(1, data, offset);
                saveFiles[gameIndex].close();
            }
            // Only writeSave sets the entry to null. Once dataLoadFailed is set, the check at the
            // top ends every later call at once.
            if (saveFiles[gameIndex] == null)
            {
                MenuController.dataLoadFailed = true;
                // The failing event number is added to the message text, and the null entry stays
                // in saveFiles.
                MainCanvas.message = (new StringBuffer()).append(MainCanvas.message).append("     Game ").append(gameIndex).toString();
                return true;
            } else
            {
                gameIndex++;
                return false;
            }
        } else
        {
            return true;
        }
    }

    /**
     * Builds a fresh file from defaults: marker record 0, then the default block as record 1. On a
     * write error or a failed open, the entry is set to null, which loadNextSave takes as a
     * failure. On a write error the partly written file is also deleted.
     */
    private static void writeSave()
    {
        saveFiles[gameIndex] = SaveFile.open(saveFileNames[gameIndex], true);
        if (saveFiles[gameIndex].isOpen())
        {
            saveFiles[gameIndex].addRecord(0);
            saveFiles[gameIndex].writeByte(0, 7);
            // Fills the block with default contents first, so record 1 below is written from
            // defaults and not from whatever the page held.
            copySaveSlot(gameIndex);
            int ref = TextRenderer.resolveAddress(saveBase);
            int pageIndex = (ref & 0xfff00000) >> 20;
            int offset = ref & 0xfffff;
            byte data[] = TextRenderer.dataPages[pageIndex];
            saveFiles[gameIndex].addRecord(1);
            // The record covers the 34-byte fixed part plus the tail length stored in the block.
            // With a stored tail of 6, 40 bytes are written.
            saveFiles[gameIndex].writeRecord(1, data, offset, 34 + readFooterValue());
            if (!saveFiles[gameIndex].error)
            {
                saveFiles[gameIndex].close();
            } else
            {
                saveFiles[gameIndex].close();
                saveFiles[gameIndex] = null;
                SaveFile.delete(saveFileNames[gameIndex]);
            }
        } else
        {
            saveFiles[gameIndex] = null;
        }
    }

    /**
     * Copies a default block for the given slot onto the block at saveBase, then puts the default
     * name into the name field. A slot outside 0 to 2 uses source address 0.
     */
    public static void copySaveSlot(int slot)
    {
        int srcAddress;
        switch(slot)
        {
            case 0:
                srcAddress = TextRenderer.resolveAddress(-2079916025);
                break;

            case 1:
                srcAddress = TextRenderer.resolveAddress(-2079916000);
                break;

            case 2:
                srcAddress = TextRenderer.resolveAddress(-2079915992);
                break;

            default:
                srcAddress = 0;
                break;
        }
        int destAddress;
        int dstPage;
        byte dstData[];
        int srcOffset;
        int dstOffset;
        destAddress = TextRenderer.resolveAddress(saveBase);
        dstPage = (destAddress & 0xfff00000) >> 20;
        dstData = TextRenderer.dataPages[dstPage];
        // Only the offset of the source is used. The bytes are read from, and written to, the page
        // that holds saveBase.
        srcOffset = srcAddress & 0xfffff;
        dstOffset = destAddress & 0xfffff;
        // 26 + 8 = 34 bytes, the fixed part of the block that writeSave and flushSave always
        // store.
        for (int i = 0; i < 26 + 8; i++)
            dstData[dstOffset + i] = dstData[srcOffset + i];

        // default name "player"
        int nameAddr;
        TextRenderer.setByte(nameAddr = TextRenderer.resolveAddress(-2080047090), (byte)112);
        TextRenderer.setByte(nameAddr + 1, (byte)108);
        TextRenderer.setByte(nameAddr + 2, (byte)97);
        TextRenderer.setByte(nameAddr + 3, (byte)121);
        TextRenderer.setByte(nameAddr + 4, (byte)101);
        TextRenderer.setByte(nameAddr + 5, (byte)114);
        TextRenderer.setByte(nameAddr + 6, (byte)0);
        // Copies at most 10 characters into the name field at saveAddress().
        TextRenderer.copyString(nameAddr, TextRenderer.resolveAddress(saveAddress()), 10, true);
    }

    /**
     * Writes the current block back as record 1 with the same length rule as writeSave. It returns
     * true whatever happens.
     */
    public static boolean flushSave()
    {
        saveFiles[gameIndex].reopen(saveFileNames[gameIndex]);
        int ref = TextRenderer.resolveAddress(saveBase);
        int pageIndex = (ref & 0xfff00000) >> 20;
        int offset = ref & 0xfffff;
        byte data[] = TextRenderer.dataPages[pageIndex];
        saveFiles[gameIndex].writeRecord(1, data, offset, 34 + readFooterValue());
        saveFiles[gameIndex].close();
        return true;
    }

    /**
     * Block layout relative to saveBase: +0 name text, +1 int read by readCountry and
     * written by writeCountry, +2 trial count, +4 record in full mode, +5 record in trial mode, +6
     * length of the variable tail.
     */
    public static int saveAddress()
    {
        return saveBase + 0;
    }

    /**
     * The returned int is used as stored, and no range is checked here.
     */
    public static int readCountry()
    {
        // saveAddress() + 1 is the same slot writeCountry writes.
        return TextRenderer.getInt(TextRenderer.resolveAddress(saveAddress() + 1));
    }

    /**
     * For each of the three known bases, the target is resolveAddress(saveBase), the name field.
     * Any other saveBase writes nothing.
     */
    public static void writeName(int nameAddr)
    {
        switch(saveBase)
        {
            case -2079916032:
                TextRenderer.copyString(nameAddr, TextRenderer.resolveAddress(-2079916032), 10, true);
                break;

            case -2079916024:
                TextRenderer.copyString(nameAddr, TextRenderer.resolveAddress(-2079916024), 10, true);
                break;

            case -2079915999:
                TextRenderer.copyString(nameAddr, TextRenderer.resolveAddress(-2079915999), 10, true);
                break;
        }
    }

    /**
     * A saveBase that matches none of the three events returns without writing.
     */
    public static void writeCountry(int value)
    {
        int countryKey;
        switch(saveBase)
        {
            case -2079916032:
                // In each case countryKey is saveBase + 1. Example: -2079916032 + 1 =
                // -2079916031.
                countryKey = -2079916031;
                break;

            case -2079916024:
                countryKey = -2079916023;
                break;

            case -2079915999:
                countryKey = -2079915998;
                break;

            default:
                return;
        }
        TextRenderer.setInt(TextRenderer.resolveAddress(countryKey), value);
    }

    /**
     * In full mode this returns -1 without reading the block.
     */
    public static int readTrialCount()
    {
        if (isTrialMode())
            return TextRenderer.getInt(TextRenderer.resolveAddress(saveAddress() + 2));
        else
            return -1;
    }

    /**
     * In full mode this does nothing, so the count is only kept for trial play.
     */
    public static void writeTrialCount(int value)
    {
        if (isTrialMode())
            TextRenderer.setInt(TextRenderer.resolveAddress(saveAddress() + 2), value);
    }

    /**
     * Reads the full-mode record from saveBase + 4, or the trial record from saveBase + 5. The
     * result goes into the one shared scoreBuffer, so the same array comes back on every call, and
     * a later call overwrites what an earlier caller holds.
     */
    public static int[] readThresholds()
    {
        int offset = 4;
        if (isTrialMode())
            offset++;
        scoreBuffer[0] = TextRenderer.getInt(TextRenderer.resolveAddress(saveAddress() + offset));
        return scoreBuffer;
    }

    /**
     * Only element 0 is stored, into whichever slot matches the current mode. The two ifs test
     * opposite conditions, so exactly one of them writes.
     */
    public static void writeThresholds(int thresholds[])
    {
        if (!isTrialMode())
            TextRenderer.setInt(TextRenderer.resolveAddress(saveAddress() + 4), thresholds[0]);
        if (isTrialMode())
            TextRenderer.setInt(TextRenderer.resolveAddress(saveAddress() + 5), thresholds[0]);
    }

    /**
     * In trial mode it offers the score to both records. trialMode is switched off so
     * updateThreshold uses the full-mode slot +4, then back on for the trial slot +5. The flag
     * must end true here because the method only runs in trial mode. It returns false in full mode
     * without checking anything.
     */
    public static boolean checkTrialRecord(int score)
    {
        if (isTrialMode())
        {
            trialMode = false;
            boolean fullUpdate = updateThreshold(score);
            trialMode = true;
            boolean trialUpdate = updateThreshold(score);
            if (fullUpdate || trialUpdate)
                return true;
        }
        return false;
    }

    public static boolean updateThreshold(int newValue)
    {
        int thresholds[] = readThresholds();
        boolean isNewRecord = false;
        // For events 0 and 2 a smaller value beats the record, and for event 1 a larger one.
        // Example: with record 1250, a 100-metre value of 1190 counts, while a hammer value of
        // 1190 does not. Any other gameIndex never sets a record.
        if (gameIndex == 0 && newValue < thresholds[0] || gameIndex == 1 && newValue > thresholds[0] || gameIndex == 2 && newValue < thresholds[0])
            isNewRecord = true;
        if (isNewRecord)
        {
            thresholds[0] = newValue;
            writeThresholds(thresholds);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Reads the int at footerAddress() - 1, that is saveBase + 6, the tail length that sets the
     * record size above 34.
     */
    private static int readFooterValue()
    {
        return TextRenderer.getInt(TextRenderer.resolveAddress(footerAddress() - 1));
    }

    /**
     * saveBase + 7, the first slot past the fixed fields listed in saveAddress.
     */
    public static int footerAddress()
    {
        return saveAddress() + 4 + 2 + 1;
    }

    /**
     * Formats the stored record for the current mode as text at the address resolved from
     * resultKey. Each event uses its own formatter.
     */
    public static void saveResult(int resultKey)
    {
        int address = TextRenderer.resolveAddress(resultKey);
        int record = readThresholds()[0];
        switch(gameIndex)
        {
            case 0:
                HundredMetersScreen.formatRecord(address, record);
                break;

            case 1:
                HammerThrowScreen.formatRecord(address, record);
                break;

            case 2:
                SwimmingScreen.formatRecord(address, record);
                break;
        }
    }

    /**
     * Returns what loadNextRef returns for the scene's save key. Each false result also adds one
     * to loadedSteps, which the loading bar measures against totalSteps.
     */
    public final boolean advanceLoad()
    {
        if (!TextRenderer.loadNextRef(saveKey))
        {
            loadedSteps++;
            return false;
        } else
        {
            return true;
        }
    }

    public static void closeSave()
    {
        TextRenderer.releaseImages(saveKey);
    }

    /**
     * Draws a bar 90 percent of the screen wide and 8 pixels high, centred, with its top at 80
     * percent of the height. A label and a percentage are centred together on the line above the
     * bar. In wide layout the whole screen is cleared first. Otherwise only a strip from one line
     * above the bar to just below it is cleared.
     */
    public final void drawLoadingScreen(Graphics graphics)
    {
        int barWidth = TextRenderer.percentOfWidth(90);
        int barHeight = 8;
        int barX = TextRenderer.getScreenWidth() / 2 - barWidth / 2;
        int barY = TextRenderer.percentOfHeight(80);
        TextRenderer.selectFont(6);
        graphics.setColor(0xa0a0a);
        if (wideLayout)
            graphics.fillRect(0, 0, TextRenderer.getScreenWidth(), TextRenderer.getScreenHeight());
        else
            graphics.fillRect(0, barY - TextRenderer.getLineHeight() - 1, TextRenderer.getScreenWidth(), TextRenderer.getLineHeight() + 8 + 3);
        graphics.setColor(0xffffff);
        graphics.fillRect(barX, barY, barWidth, barHeight);
        graphics.setColor(0xff0404);
        // The fill grows with loadedSteps / totalSteps. Example: 3 of 12 steps on a 180-pixel bar
        // fills 3 * 180 / 12 = 45 pixels.
        graphics.fillRect(barX, barY, loadedSteps * barWidth / totalSteps, barHeight);
        graphics.setColor(0x40404);
        graphics.drawRect(barX, barY, barWidth, barHeight);
        TextRenderer.selectFont(6);
        int percentAddr = TextRenderer.resolveAddress(Game.adjustKey(-2080047090));
        // Leading zeros become spaces, so the text keeps a width of four characters. 7 gives "
        // 7%", 45 gives " 45%" and 100 gives "100%". The tens zero is only blanked when the
        // hundreds digit is blank, so 100 keeps both zeros.
        int percent = loadedSteps * 100 / totalSteps;
        byte hundreds = (byte)(percent / 100 % 10 + 48);
        if (hundreds == 48)
            hundreds = 32;
        byte tens = (byte)(percent / 10 % 10 + 48);
        if (hundreds == 32 && tens == 48)
            tens = 32;
        TextRenderer.setByte(percentAddr + 0, hundreds);
        TextRenderer.setByte(percentAddr + 1, tens);
        TextRenderer.setByte(percentAddr + 2, (byte)(percent / 1 % 10 + 48));
        TextRenderer.setByte(percentAddr + 3, (byte)37);
        TextRenderer.setByte(percentAddr + 4, (byte)0);
        int labelAddr = TextRenderer.resolveAddress(Game.adjustKey(-2013265919));
        int labelWidth = TextRenderer.measureLine(labelAddr, true);
        int percentWidth = TextRenderer.measureLine(percentAddr, true);
        // Label and percent are measured separately and drawn side by side, so the pair is centred
        // as one line.
        int labelX = (TextRenderer.getScreenWidth() - labelWidth - percentWidth) / 2;
        int labelY = barY - TextRenderer.getLineHeight();
        TextRenderer.drawString(graphics, labelAddr, labelX, labelY, 0, TextRenderer.currentIndex, labelWidth);
        TextRenderer.drawString(graphics, percentAddr, labelX + labelWidth, labelY, 0, TextRenderer.currentIndex, percentWidth);
    }

    public final void startWipe()
    {
        // A fixed-point level with 10 fractional bits: 100 << 10 = 102400 stands for 100 percent.
        wipeLevel = 100 << 10;
    }

    /**
     * Returns true once the level drops below zero. Example: with a frame delta of 16, each call
     * takes off 3200. After 32 calls the level is exactly 0 and the call still returns false. The
     * 33rd call goes negative, clamps to 0 and returns true.
     */
    public final boolean updateWipe()
    {
        wipeLevel -= 200 * TextRenderer.getFrameDelta();
        if (wipeLevel < 0)
        {
            wipeLevel = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Four black triangles, each with one full screen edge as its base, reach toward the opposite
     * side by progress percent. At 100 they cover the screen. At 0 each shrinks to a line, so as
     * the level falls the covering opens from the centre outward.
     */
    public final void drawWipe(Graphics graphics)
    {
        int width = TextRenderer.getScreenWidth();
        int height = TextRenderer.getScreenHeight();
        int progress = wipeLevel >> 10;
        graphics.setColor(0);
        graphics.fillTriangle(0, height, width, height, width, height - height * progress / 100);
        graphics.fillTriangle(width, height, width, 0, width - width * progress / 100, 0);
        graphics.fillTriangle(width, 0, 0, 0, 0, height * progress / 100);
        graphics.fillTriangle(0, 0, 0, height, width * progress / 100, height);
    }

    /**
     * Draws a panel 9 pixels plus one text line high across the screen. The left half is black and
     * holds a 61-pixel meter with two tick lines and a number. The right half has a title on top
     * and labelAddr right-aligned below. It returns the panel height so the caller can place what
     * follows. total must not be 0, since both the meter fill and the number divide by it.
     */
    public static int drawProgressPanel(Graphics graphics, int barY, int elapsed, int total, int labelAddr, BoundsBox panelBox)
    {
        TextRenderer.selectFont(6);
        int barX = 1;
        int barWidth = 61;
        int barHeight = 7;
        int panelHeight = 7 + 2 + TextRenderer.getLineHeight();
        int screenWidth = TextRenderer.getScreenWidth();
        int halfWidth = screenWidth / 2;
        int textY = (barY + 1) + barHeight;
        graphics.setColor(0);
        graphics.fillRect(0, barY, screenWidth, panelHeight);
        graphics.setColor(0x1517d);
        graphics.fillRect(halfWidth, barY, screenWidth - halfWidth, panelHeight);
        int barLeft = halfWidth / 2 - barWidth / 2;
        int barTop = (barY + 1) + 1;
        graphics.setColor(0xd3570);
        graphics.fillRect(barLeft, barTop, barWidth, barHeight);
        // Capped at the bar width when elapsed runs past total. Example: elapsed 30 of 60 fills 30
        // pixels, and elapsed 90 of 60 would give 91, which is capped to 61.
        int fillWidth = barWidth * elapsed / total;
        if (fillWidth > barWidth)
            fillWidth = barWidth;
        // panelBox is painted inside a clip as wide as the fill, so only the filled part of its
        // graphic shows. The clip state is then handed back through saveClip before the tick lines
        // are drawn.
        TextRenderer.clipRect(graphics, TextRenderer.getClipState(), barLeft, barTop, fillWidth, barHeight);
        panelBox.setPosition(barLeft, barTop);
        panelBox.paint(graphics);
        TextRenderer.saveClip(graphics, TextRenderer.getClipState());
        graphics.setColor(0);
        for (int i = 1; i < 3; i++)
        {
            // barX + i * 20 - 1 cancels to barLeft + 20 * i, so the ticks fall at 20 and 40 pixels
            // into the meter.
            int markerX = barLeft + barX + i * 20 - 1;
            graphics.drawLine(markerX, barTop + 1, markerX, (barTop + barHeight) - 1);
        }

        int currentTextAddr = TextRenderer.resolveAddress(-2080047090);
        // The number text is rebuilt at most once per 500 of timer 1. Between rebuilds the text
        // from the last rebuild stays at the shared address and is drawn again.
        if (Game.isTimerReady(1))
        {
            Game.setTimer(1, 500L);
            // The ratio is scaled to 0 to 1500 and shown as two digits, a point, two digits and a
            // space. Example: elapsed half of total gives 750, shown as "07.50 ".
            int scaleValue = 1500 * elapsed / total;
            TextRenderer.setByte(currentTextAddr + 0, (byte)(scaleValue / 1000 % 10 + 48));
            TextRenderer.setByte(currentTextAddr + 1, (byte)(scaleValue / 100 % 10 + 48));
            TextRenderer.setByte(currentTextAddr + 2, (byte)46);
            TextRenderer.setByte(currentTextAddr + 3, (byte)(scaleValue / 10 % 10 + 48));
            TextRenderer.setByte(currentTextAddr + 4, (byte)(scaleValue / 1 % 10 + 48));
            TextRenderer.setByte(currentTextAddr + 5, (byte)32);
            TextRenderer.setByte(currentTextAddr + 6, (byte)0);
        }
        int unitAddr = TextRenderer.resolveAddress(Game.adjustKey(-2013265789));
        int unitWidth = TextRenderer.measureLine(unitAddr, true);
        int currentTextWidth = TextRenderer.measureLine(currentTextAddr, true);
        // The number and unit are placed so that together they end one pixel left of the screen's
        // middle.
        int currentTextX = halfWidth - currentTextWidth - 1 - unitWidth;
        TextRenderer.drawStringAt(graphics, currentTextAddr, currentTextX, textY, 0);
        TextRenderer.drawStringAt(graphics, unitAddr, currentTextX + currentTextWidth, textY, 0);
        TextRenderer.selectFont(6);
        int titleAddr = TextRenderer.resolveAddress(Game.adjustKey(-2013265791));
        TextRenderer.drawStringAt(graphics, titleAddr, halfWidth + 1, barY + 1, 0);
        TextRenderer.drawStringAt(graphics, labelAddr, screenWidth - TextRenderer.measureLine(labelAddr, true) - 1, textY, 0);
        return panelHeight;
    }

    /**
     * Draws a 190-pixel card centred on the screen: a white strip with badgeBox, a header line
     * chosen by round, then one row per athlete. Each row has the row number, the placing with a
     * suffix, the name and the score. Row selectedIndex is highlighted in red. The three arrays
     * are read by row index and must be at least as long as athleteScores.
     */
    public static void drawResults(Graphics graphics, int athleteScores[], int athletePlacements[], int athleteNames[], int selectedIndex, BoundsBox badgeBox, boolean newRecord, int round)
    {
        TextRenderer.selectFont(6);
        int cardLeft = TextRenderer.getScreenWidth() / 2 - 95;
        // Rows are 20 high with 4-pixel gaps, plus 8 pixels of margin above and below. Example: 4
        // athletes give 4 * 20 + 3 * 4 + 16 = 108.
        int tableHeight = athleteScores.length * 20 + (athleteScores.length - 1) * 4 + 16;
        int cardHeight = 20 + TextRenderer.getLineHeight() + tableHeight;
        int cardTop = TextRenderer.getScreenHeight() / 2 - (cardHeight + 2) / 2;
        graphics.setColor(0);
        // The outline is 190 by cardHeight + 2 pixels. Stepping in by one keeps the fills inside
        // it.
        graphics.drawRect(cardLeft, cardTop, 189, cardHeight + 1);
        cardLeft++;
        cardTop++;
        graphics.setColor(0xffffff);
        graphics.fillRect(cardLeft, cardTop, 188, 20);
        // The badge is centred on the screen and on the middle of the 20-pixel top strip.
        badgeBox.setPosition(TextRenderer.getScreenWidth() / 2 - badgeBox.getWidth() / 2, cardTop + 10 - badgeBox.getHeight() / 2);
        badgeBox.paint(graphics);
        cardTop += 20;
        graphics.setColor(0xa6fb7);
        graphics.fillRect(cardLeft, cardTop, 188, TextRenderer.getLineHeight());
        // The header text key is offset by round + 1, so each round shows its own title.
        int headerTextAddr = TextRenderer.resolveAddress(Game.adjustKey(-2013265787) + round + 1);
        int headerWidth = TextRenderer.measureLine(headerTextAddr, true);
        TextRenderer.drawStringAt(graphics, headerTextAddr, TextRenderer.getScreenWidth() / 2 - headerWidth / 2, cardTop, 0);
        cardTop += TextRenderer.getLineHeight();
        graphics.setColor(0xfadb8);
        graphics.fillRect(cardLeft, cardTop, 188, tableHeight);
        cardTop += 8;
        for (int i = 0; i < athleteScores.length; i++)
        {
            int rowLeft = cardLeft + 6;
            int rowTop = cardTop + i * 24;
            graphics.setColor(i == selectedIndex ? 0xd80b1b : 0);
            graphics.fillRect(rowLeft, rowTop, 24, 20);
            // The row number and the score share this one text buffer. Each is drawn before the
            // buffer is written again.
            int indexAddr = TextRenderer.resolveAddress(-2080047087);
            TextRenderer.setByte(indexAddr + 0, (byte)((i + 1) + 48));
            TextRenderer.setByte(indexAddr + 1, (byte)0);
            int indexWidth = TextRenderer.measureLine(indexAddr, true);
            int indexHeight = TextRenderer.getLineHeight();
            TextRenderer.drawStringAt(graphics, indexAddr, rowLeft + 12 - indexWidth / 2, rowTop + 10 - indexHeight / 2, 0);
            rowLeft += 25;
            int placementAddr = TextRenderer.resolveAddress(Game.adjustKey(-2080047087));
            // Placements are zero-based, so 0 is shown as the digit 1. Only one character is
            // written.
            TextRenderer.setByte(placementAddr + 0, (byte)(athletePlacements[i] + 49));
            TextRenderer.setByte(placementAddr + 1, (byte)0);
            int suffixAddr = TextRenderer.resolveAddress(Game.adjustKey(-2013265767));
            int suffixWidth = TextRenderer.measureLine(suffixAddr, true);
            int textH = TextRenderer.getLineHeight();
            int placementWidth = TextRenderer.measureLine(placementAddr, true);
            // The placing digit and suffix are centred together in a 35-pixel column.
            int startX = rowLeft + (35 - suffixWidth - placementWidth) / 2;
            int startY = rowTop + 9 - textH / 2;
            TextRenderer.drawStringAt(graphics, placementAddr, startX, startY, 0);
            TextRenderer.drawStringAt(graphics, suffixAddr, startX + placementWidth, startY, 0);
            rowLeft += 37;
            graphics.setColor(i % 2 > 0 ? 0x7b8a83 : 0xaeb3b6);
            graphics.fillRect(rowLeft, rowTop, 57, 18);
            // The name key is the base name key plus athleteNames[i].
            int athleteNameAddr = TextRenderer.resolveAddress(Game.adjustKey(-2013265858) + athleteNames[i]);
            int nameWidth = TextRenderer.measureLine(athleteNameAddr, true);
            int nameH = TextRenderer.getLineHeight();
            TextRenderer.drawStringAt(graphics, athleteNameAddr, rowLeft + 28 - nameWidth / 2, rowTop + 9 - nameH / 2, 0);
            rowLeft += 57;
            graphics.setColor(i % 2 > 0 ? 0xbbc5c4 : 0xd8dad9);
            graphics.fillRect(rowLeft, rowTop, 55, 18);
            int scoreAddr = TextRenderer.resolveAddress(-2080047087);
            if (gameIndex == 2)
            {
                // time as m:ss:cc
                int minutes = athleteScores[i] / 60000;
                int msRemainder = athleteScores[i] - minutes * 60000;
                int seconds = msRemainder / 1000;
                int remainingMs = msRemainder;
                TextRenderer.setByte(scoreAddr + 0, (byte)(minutes + 48));
                TextRenderer.setByte(scoreAddr + 1, (byte)58);
                TextRenderer.setByte(scoreAddr + 2, (byte)(seconds / 10 % 10 + 48));
                TextRenderer.setByte(scoreAddr + 3, (byte)(seconds % 10 + 48));
                TextRenderer.setByte(scoreAddr + 4, (byte)58);
                TextRenderer.setByte(scoreAddr + 5, (byte)(remainingMs / 100 % 10 + 48));
                TextRenderer.setByte(scoreAddr + 6, (byte)(remainingMs / 10 % 10 + 48));
                TextRenderer.setByte(scoreAddr + 7, (byte)0);
            }
            if (gameIndex == 1)
                HammerThrowScreen.formatRecord(scoreAddr, athleteScores[i]);
            if (gameIndex == 0)
            {
                // Written as two digits, a point and two digits, from the ten-thousands digit down
                // to the tens. Example: 10530 gives "10.53", and the units digit is dropped.
                TextRenderer.setByte(scoreAddr + 0, (byte)(athleteScores[i] / 10000 % 10 + 48));
                TextRenderer.setByte(scoreAddr + 1, (byte)(athleteScores[i] / 1000 % 10 + 48));
                TextRenderer.setByte(scoreAddr + 2, (byte)46);
                TextRenderer.setByte(scoreAddr + 3, (byte)(athleteScores[i] / 100 % 10 + 48));
                TextRenderer.setByte(scoreAddr + 4, (byte)(athleteScores[i] / 10 % 10 + 48));
                TextRenderer.setByte(scoreAddr + 5, (byte)0);
            }
            int scoreWidth = TextRenderer.measureLine(scoreAddr, true);
            int scoreH = TextRenderer.getLineHeight();
            TextRenderer.drawStringAt(graphics, scoreAddr, rowLeft + 27 - scoreWidth / 2, rowTop + 9 - scoreH / 2, 0);
            graphics.setColor(i == selectedIndex ? 0xd80b1b : 0);
            // A one-pixel line under each row, red under the selected row.
            graphics.fillRect(cardLeft + 6, rowTop + 20 - 1, 174, 1);
        }

        // The record banner blinks: it shows only in the second half of each 1000-unit timer period.
        if (newRecord && TextRenderer.getTimerValue() % 1000L >= 500L)
        {
            TextRenderer.selectFont(6);
            int recordLeft = TextRenderer.getScreenWidth() / 2 - 94;
            int recordHeight = 4 + TextRenderer.getLineHeight();
            int recordY = TextRenderer.getScreenHeight() / 2 - recordHeight / 2;
            graphics.setColor(0xe8ff4c);
            graphics.fillRect(recordLeft, recordY, 188, recordHeight);
            recordY += 2;
            int recordTextAddr = TextRenderer.resolveAddress(Game.adjustKey(-2013265779));
            TextRenderer.drawStringAt(graphics, recordTextAddr, TextRenderer.getScreenWidth() / 2 - TextRenderer.measureLine(recordTextAddr, true) / 2, recordY, 0);
        }
    }

    /**
     * With a box, the box panel sits 50 pixels from the top and the banner starts 15 pixels below
     * it. Without a box, the banner image is centred vertically.
     */
    public final void drawTitle(Graphics graphics, BoundsBox labelBox, int imageIndex)
    {
        TextRenderer.selectFont(5);
        int startY;
        if (labelBox != null)
        {
            int yOffset = 50;
            startY = drawBoxes(graphics, labelBox, null, yOffset) + 15;
        } else
        {
            startY = TextRenderer.getScreenHeight() / 2 - getImageHeight(imageIndex) / 2;
        }
        drawBanner(graphics, imageIndex, startY);
    }

    /**
     * With a box, the banner follows the box panel and the yes/no row sits 15 pixels under the
     * banner. Without one, the banner is centred on the first third of the screen and the yes/no
     * row starts a third of the screen height less 10 below it.
     */
    public final void drawPrompt(Graphics graphics, BoundsBox labelBox, int imageIndex, boolean yesSelected)
    {
        TextRenderer.selectFont(5);
        int startY;
        if (labelBox != null)
        {
            int yOffset = 50;
            int nextY = drawBoxes(graphics, labelBox, null, yOffset);
            startY = drawBanner(graphics, imageIndex, nextY) + 15;
            drawYesNo(graphics, yesSelected, startY);
        } else
        {
            int nextY = drawBanner(graphics, imageIndex, TextRenderer.getScreenHeight() / 3 - getImageHeight(imageIndex) / 2);
            startY = nextY + (TextRenderer.getScreenHeight() / 3 - 10);
            drawYesNo(graphics, yesSelected, startY);
        }
    }

    /**
     * Like drawTitle, except that both boxes are passed to drawBoxes, so frontBox overlaps
     * backBox.
     */
    public final void drawTitlePair(Graphics graphics, BoundsBox backBox, BoundsBox frontBox, int imageIndex)
    {
        int yOffset = 50;
        int nextY = drawBoxes(graphics, backBox, frontBox, yOffset);
        nextY += 15;
        drawBanner(graphics, imageIndex, nextY);
    }

    /**
     * Fills a black band as tall as the larger of the image height and the font's tallest
     * character. It draws the image on the band's centre line and returns the y of the image's
     * bottom. An empty slot gives height 0, so only a band of text height is cleared.
     */
    private int drawBanner(Graphics graphics, int imageIndex, int startY)
    {
        graphics.setColor(0);
        graphics.fillRect(0, startY, TextRenderer.getScreenWidth(), Math.max(getImageHeight(imageIndex), TextRenderer.getMaxCharHeight()));
        int imgHeight = getImageHeight(imageIndex);
        startY += imgHeight / 2;
        int imageWidth = getImageWidth(imageIndex);
        int drawX;
        if (imageWidth > TextRenderer.getScreenWidth())
        {
            // wider than the screen: scroll the image and tile it across
            int scrollSpeed = -17408;
            // The factor -17408 / 2^20 moves the image left about one pixel per 60 timer units.
            // Java's % keeps the sign of the dividend, so drawX stays between 15 - imageWidth and
            // 15. The copies drawn after it leave no gap up to the screen's right edge.
            drawX = (int)((TextRenderer.getTimerValue() * scrollSpeed >> 20) % imageWidth + 15);
            while (drawX < TextRenderer.getScreenWidth())
            {
                drawImageAt(graphics, imageIndex, drawX, startY - imgHeight / 2);
                drawX += getImageWidth(imageIndex);
            }
        } else
        {
            drawImage(graphics, imageIndex, startY);
        }
        // startY was moved to the image centre, so adding half the height gives the bottom edge.
        return startY + getImageHeight(imageIndex) / 2;
    }

    /**
     * Draws a black panel 10 pixels above and below the box. When both boxes are given, frontBox
     * overlaps backBox, shifted right by 2 percent of the width and sized by backBox. With no box,
     * startY comes back unchanged.
     */
    private static int drawBoxes(Graphics graphics, BoundsBox backBox, BoundsBox frontBox, int startY)
    {
        if (backBox != null)
        {
            int panelOffset = 10;
            int panelHeight = 2 * panelOffset + backBox.getHeight();
            graphics.setColor(0);
            graphics.fillRect(0, startY, TextRenderer.getScreenWidth(), panelHeight);
            startY += panelOffset;
            int imageX = (TextRenderer.getScreenWidth() - backBox.getWidth()) / 2;
            backBox.setPosition(imageX, startY);
            backBox.paint(graphics);
            if (frontBox != null)
            {
                frontBox.setPosition(backBox.getX() + TextRenderer.percentOfWidth(2), backBox.getY());
                frontBox.paint(graphics);
            }
            startY += backBox.getHeight();
            startY += panelOffset;
        } else
        if (frontBox != null)
        {
            int panelOffset = 10;
            int panelHeight = 2 * panelOffset + frontBox.getHeight();
            graphics.setColor(0);
            graphics.fillRect(0, startY, TextRenderer.getScreenWidth(), panelHeight);
            startY += panelOffset;
            int imageX = (TextRenderer.getScreenWidth() - frontBox.getWidth()) / 2;
            frontBox.setPosition(imageX, startY);
            frontBox.paint(graphics);
            startY += frontBox.getHeight();
            startY += panelOffset;
        }
        return startY;
    }

    private static int drawYesNo(Graphics graphics, boolean yesSelected, int startY)
    {
        int menuHeight = 20;
        graphics.setColor(0);
        graphics.fillRect(0, startY, TextRenderer.getScreenWidth(), menuHeight);
        TextRenderer.selectFont(yesSelected ? 5 : 6);
        int yesAddr = TextRenderer.resolveAddress(-2013265917);
        int yesX = TextRenderer.getScreenWidth() / 3 - TextRenderer.measureLine(yesAddr, true) / 2;
        int yesY = startY + menuHeight / 2 - TextRenderer.getLineHeight() / 2;
        BitmapFont.setForceBackground(yesSelected);
        TextRenderer.drawStringAt(graphics, yesAddr, yesX, yesY, 0);
        TextRenderer.selectFont(!yesSelected ? 5 : 6);
        int noAddr = TextRenderer.resolveAddress(-2013265916);
        int noX = 2 * TextRenderer.getScreenWidth() / 3 - TextRenderer.measureLine(noAddr, true) / 2;
        int noY = startY + menuHeight / 2 - TextRenderer.getLineHeight() / 2;
        BitmapFont.setForceBackground(!yesSelected);
        TextRenderer.drawStringAt(graphics, noAddr, noX, noY, 0);
        startY += menuHeight;
        BitmapFont.setForceBackground(false);
        return startY;
    }

    /**
     * Clears slots from imageCount - 1 down to 0, so indices handed out by createTextImage are
     * invalid afterwards.
     */
    public final void clearImages()
    {
        for (imageCount--; imageCount >= 0; imageCount--)
            images[imageCount] = null;

        imageCount = 0;
    }

    /**
     * Renders one line of text into a new image 8 pixels wider than the text, with 4 pixels of
     * padding on each side and the text 2 pixels down. It returns the slot index used by the draw
     * and size methods. The array has 7 slots, so at most 7 images fit between calls to
     * clearImages.
     */
    public final int createTextImage(int textKey, int fontIndex)
    {
        TextRenderer.selectFont(fontIndex);
        int addr;
        int lineWidth = TextRenderer.measureLine(addr = TextRenderer.resolveAddress(textKey), false);
        int lineHeight = TextRenderer.getLineHeight();
        int width = 4 + lineWidth + 4;
        int height = lineHeight + 0 + 0;
        images[imageCount] = Image.createImage(width, height);
        Graphics imgGfx;
        (imgGfx = images[imageCount].getGraphics()).setColor(0xa0a0a);
        imgGfx.fillRect(0, 0, width, height);
        TextRenderer.drawStringAt(imgGfx, addr, 4, 2, 0);
        return imageCount++;
    }

    /**
     * startY is the centre line. A full-width strip as tall as the image is filled before the
     * image is drawn centred. An empty slot draws nothing.
     */
    public final void drawImage(Graphics graphics, int imageIndex, int startY)
    {
        Image image = images[imageIndex];
        if (image != null)
        {
            graphics.setColor(0xa0a0a);
            graphics.fillRect(0, startY - image.getHeight() / 2, TextRenderer.getScreenWidth(), image.getHeight());
            graphics.drawImage(image, TextRenderer.getScreenWidth() / 2, startY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Anchor 0 places the image by its top-left corner, unlike drawImage, which centres it.
     */
    public final void drawImageAt(Graphics graphics, int imageIndex, int startX, int startY)
    {
        Image image = images[imageIndex];
        if (image != null)
        {
            graphics.setColor(0xa0a0a);
            graphics.fillRect(startX, startY, image.getWidth(), image.getHeight());
            graphics.drawImage(image, startX, startY, 0);
        }
    }

    /**
     * Returns 0 for an empty slot, so layout code treats a missing image as having no height.
     */
    public final int getImageHeight(int imageIndex)
    {
        Image image = images[imageIndex];
        if (image != null)
            return image.getHeight();
        else
            return 0;
    }

    public final int getImageWidth(int imageIndex)
    {
        Image image = images[imageIndex];
        if (image != null)
            return image.getWidth();
        else
            return 0;
    }

    /**
     * The three ids first hold text keys and are then replaced by the image slots built from them.
     * In full mode the first key is one past the trial key.
     */
    public final void createButtons()
    {
        buttonAId = trialMode ? Game.adjustKey(-2013265783) : Game.adjustKey(-2013265783) + 1;
        buttonBId = Game.adjustKey(-2013265781);
        buttonCId = Game.adjustKey(-2013265780);
        buttonAId = createTextImage(buttonAId, 6);
        buttonBId = createTextImage(buttonBId, 6);
        buttonCId = createTextImage(buttonCId, 6);
    }

    /**
     * Fills the bounds white, then draws three nested outlines inset by 0, 1 and 2 pixels.
     */
    public static void drawBorder(Graphics graphics, Bounds bounds)
    {
        int x = bounds.x;
        int y = bounds.y;
        int width = bounds.getWidth();
        int height = bounds.getHeight();
        graphics.setColor(0xffffff);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xff2700);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(0xffb4a8);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0xffe2e2);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * Setting started makes the next updateOptions call build the first menu screen before it
     * reads any input.
     */
    public final void openOptions()
    {
        context = MenuController.getInstance();
        started = true;
    }

    /**
     * The events' keys: '4' and '6' give left and right, '5' fire, '2' and '8' up and down. While
     * the options menu is up its lists move with left and right, so up and down give both.
     */
    public int mapKey(int flag)
    {
        // While paused, flags 1 and 64 give 5 = 1 | 4, which includes the code 256 gives. Flags 2
        // and 4096 give 10 = 2 | 8, which includes the code 1024 gives. Flags not listed come back
        // unchanged.
        switch(flag)
        {
            case 1:
            case 64:
                return paused ? 5 : 1;
            case 2:
            case 4096:
                return paused ? 10 : 2;
            case 256:
                return 4;
            case 1024:
                return 8;
            case 512:
                return 0x10000;
        }
        return flag;
    }

    /**
     * Does nothing here.
     */
    public void onKey(int flag, boolean pressed)
    {
    }

    /**
     * Opens the options menu over the event, which waits under it with its timers and sound held.
     */
    public final void pause()
    {
        if (!paused)
        {
            paused = true;
            openOptions();
            Game.pauseTimers();
            Game.pauseSound(true);
        }
    }

    /**
     * Runs the options menu for a frame while paused: 1 when the player resumes, -1 when the
     * event has been left on a confirmed quit, 0 while it stays up.
     */
    public final int updatePause()
    {
        int choice = updateOptions();
        if (choice != 0)
        {
            paused = false;
            Game.resumeTimers();
            if (choice < 0)
                exitGame();
        }
        return choice;
    }

    /**
     * The options menu opened by an interruption stays up until the player resumes.
     */
    public void resume()
    {
    }

    /**
     * Runs the pause menu as a state machine on phase. Phase 0 is the main list, 1 a scrolling
     * text page, 2 the sound choice and 3 the leave confirmation. On entry to each phase, started
     * is true and the call only builds that phase's screen. Later calls read input and may switch
     * phase, setting started again. Phase 2 is skipped when the device has no sound, which uses a
     * shorter main list.
     */
    public final int updateOptions()
    {
        switch(phase)
        {
            default:
                break;

            case 0:
                if (started)
                {
                    started = false;
                    if (GameMidlet.noSound)
                        context.buildScreen(-2079981194);
                    else
                        context.buildScreen(-2079981207);
                } else
                {
                    context.readInput();
                    int nav = context.handlePopupInput();
                    // A negative navigation result resumes play and resets the cursor to the first
                    // entry for the next pause.
                    if (nav < 0)
                    {
                        context.releaseResources();
                        context.selectedIndex = 0;
                        return 1;
                    }
                    if (nav > 0)
                    {
                        switch(context.selectedIndex)
                        {
                            case 0:
                                context.releaseResources();
                                return 1;

                            case 1:
                                phase = 1;
                                started = true;
                                break;

                            case 2:
                                // Without sound, the list has no sound entry, so index 2 leads to
                                // the leave confirmation.
                                if (GameMidlet.noSound)
                                    phase = 3;
                                else
                                    phase = 2;
                                started = true;
                                break;

                            case 3:
                                phase = 3;
                                started = true;
                                break;
                        }
                    }
                }
                break;

            case 1:
                if (started)
                {
                    started = false;
                    int screenAddr = TextRenderer.resolveAddress(-2079981272);
                    int titleKey = Game.adjustKey(-2013265903) + gameIndex;
                    int textKey = Game.adjustKey(-2013265810) + gameIndex;
                    // The page's title and text keys are written into the screen description
                    // before it is built, offset by gameIndex so each event gets its own page.
                    TextRenderer.setInt(screenAddr + 20, titleKey);
                    TextRenderer.setInt(screenAddr + 24, textKey);
                    context.buildScreen(-2079981272);
                } else
                {
                    context.readInput();
                    context.scrollList(context.scrollStep);
                    if (context.cancelPressed)
                    {
                        phase = 0;
                        started = true;
                    }
                }
                break;

            case 2:
                if (started)
                {
                    started = false;
                    context.selectedIndex = Game.soundOn ? 1 : 0;
                    context.buildScreen(-2079981312);
                    // The flag is cleared after building, which the popup input check below relies
                    // on.
                    context.screenJustEntered = false;
                } else
                {
                    context.readInput();
                    context.handlePopupInput();
                    // The popup signals a choice by changing nextScreen away from 28. It is set
                    // back to 28 so the next visit waits again. Index 1 means sound on.
                    if (context.nextScreen != 28)
                    {
                        context.nextScreen = 28;
                        Game.soundOn = context.selectedIndex == 1;
                        if (Game.soundOn)
                            Game.playSound(3, false);
                        else
                            Game.stopSound();
                        phase = 0;
                        started = true;
                        // The cursor returns to the sound entry of the main list.
                        context.selectedIndex = 2;
                    }
                }
                break;

            case 3:
                if (started)
                {
                    context.selectedIndex = 0;
                    started = false;
                    context.createLayers();
                    context.buildScreen(-2079981248);
                    context.selectedIndex = 0;
                } else
                {
                    context.readInput();
                    context.moveSelection(context.horizontalStep);
                    if (context.okPressed)
                    {
                        // Index 1 confirms leaving the event, and the caller then runs exitGame.
                        if (context.selectedIndex == 1)
                        {
                            context.releaseResources();
                            return -1;
                        }
                        phase = 0;
                        started = true;
                        // Cancel or a refusal puts the cursor back on the leave entry, index 2
                        // without sound and 3 with it.
                        context.selectedIndex = GameMidlet.noSound ? 2 : 3;
                    } else
                    if (context.cancelPressed)
                    {
                        phase = 0;
                        started = true;
                        context.selectedIndex = GameMidlet.noSound ? 2 : 3;
                    }
                }
                break;
        }
        return 0;
    }

    /**
     * Draws whichever layers the menu has built, bottom to top. The full-screen fill comes only
     * with the background layer, and highlight is drawn under the popup when set.
     */
    public final void drawOptions(Graphics graphics)
    {
        if (context.backgroundLayer != null)
        {
            graphics.setColor(0xf94f3d);
            graphics.fillRect(0, 0, TextRenderer.getScreenWidth(), TextRenderer.getScreenHeight());
            context.backgroundLayer.paint(graphics);
        }
        if (context.overlayLayer != null)
            context.overlayLayer.paint(graphics);
        if (context.popupLayer != null)
        {
            if (highlight != null)
                drawBorder(graphics, highlight);
            context.popupLayer.paint(graphics);
        }
    }

    public void setLevel(int level)
    {
        nextLevel = level;
    }

    /**
     * levelChanged is true only on the update where a new level is committed. It is false again on
     * the next update unless setLevel changed the level again.
     */
    public final void updateLevel()
    {
        if (nextLevel != currentLevel)
        {
            levelChanged = true;
            currentLevel = nextLevel;
        } else
        {
            levelChanged = false;
        }
    }

    /**
     * The block is written back before the save images are released and the scene's images are
     * cleared, then control passes to the menu scene.
     */
    public final void exitGame()
    {
        flushSave();
        closeSave();
        clearImages();
        TextRenderer.setScene(MenuController.getInstance());
    }

    /**
     * Compares the pending and current level, so it has to run before updateLevel makes them
     * equal. Leaving level 80, 90 or 100 stops the sound. Entering 80 plays 5 when flag is set in
     * full mode and 6 otherwise, 90 plays 5, and 100 plays 7 for event 0 and 4 for the others. The
     * parameter gameIndex hides the static field of that name.
     */
    public final void updateMusic(boolean flag, int gameIndex)
    {
        if (nextLevel != currentLevel)
        {
            if (currentLevel == 80 || currentLevel == 90 || currentLevel == 100)
                Game.stopSound();
            if (nextLevel == 80)
            {
                int musicId = flag && !isTrialMode() ? 5 : 6;
                Game.playSound(musicId, false);
            } else
            if (nextLevel == 90)
            {
                Game.playSound(5, false);
            } else
            if (nextLevel == 100)
            {
                int musicId = gameIndex != 0 ? 4 : 7;
                Game.playSound(musicId, false);
            }
        }
    }

    public static Animation difficultyCurve = BoundsBox.createAnimation(new int[] {
        0, 0, 100, 1, 200, 2, 300, 3, 400, 2, 500, 1
    });
    /**
     * When true, the loading screen clears the whole screen. selectGame turns it off.
     */
    public static boolean wideLayout;
    public int buttonAId;
    public int buttonBId;
    public int buttonCId;
    /**
     * Counted up by advanceLoad and measured against totalSteps, which initSave fills.
     */
    private int loadedSteps;
    private int totalSteps;
    private Bounds highlight;
    public int currentLevel;
    public boolean levelChanged;
    public boolean paused;
    /**
     * Set by createScene and cleared by releaseScene.
     */
    private static GameScreen current;
    /**
     * One entry per event, indexed by gameIndex. It is null after a failed write.
     */
    private static SaveFile saveFiles[] = new SaveFile[3];
    private static final String saveFileNames[] = {
        "save_100meters.sav", "save_hammerthrow.sav", "save_swimming.sav"
    };
    /**
     * A single slot, reused by every readThresholds call.
     */
    private static int scoreBuffer[] = new int[1];
    /**
     * Fixed point with 10 fractional bits, from 102400 down to 0.
     */
    private int wipeLevel;
    /**
     * Both keys are set by selectGame for the chosen event. saveBase is the key of the save block,
     * and saveKey drives scene loading and image release.
     */
    private static int saveKey;
    private static int saveBase;
    /**
     * Seven slots filled in order by createTextImage, with imageCount as the next free slot.
     */
    private Image images[] = new Image[7];
    private int imageCount;
    private MenuController context;
    private boolean started;
    /**
     * The pause menu state read by updateOptions. started asks for the current phase's screen to
     * be built on the next call.
     */
    private int phase;
    public int nextLevel;
}
