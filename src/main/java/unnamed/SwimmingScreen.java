package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The swimming event: 100 m over two lengths of a 50 m pool, the player in lane 1 against three
 * computer swimmers. Strokes come from alternating presses of two keys, air from a third, the
 * turn from a fourth. Distances are in mm, speeds in mm/s, times in ms of race time. States: 0
 * loading, 1 waiting for the start, 2 racing, 3 finished (the others come in), 4 results, 5 the
 * buttons, 6 the instructions.
 */
public final class SwimmingScreen extends GameScreen
{
    static final int LENGTH = 50000, RACE = 100000, PLAYER = 1, TURN_ZONE = 3000;
    // A stroke closer than FAST to the one before, or with the same key, loses speed; one further
    // than SLOW gains little. Without strokes the speed falls off towards MIN_SPEED.
    static final int FAST = 250, SLOW = 700, MIN_SPEED = 300, MAX_SPEED = 2200, AIR = 7000, LOW_AIR = 2500;
    // Rounds of a tournament, and how many of the four swimmers go through to the next one.
    static final int ROUNDS = 3, QUALIFY = 2;
    private static final int TEXT = 0x88030000, BUFFER = 0x8405000E;
    private static final int SWIMMER = 0x800A0046, RIVAL = 0x800A0047, BADGE = 0x800A0048;

    int state, round, raceTime, finishTime, speed, slowing, moved, pos, air, lastStroke, lastSide, verdict, place, selected, title;
    boolean turned, newRecord;
    int times[] = new int[4];
    private int names[] = new int[4];
    private BoundsBox swimmer, rival, badge;
    private HitZone zones[];

    public SwimmingScreen()
    {
        int w = TextRenderer.getScreenWidth();
        int y = TextRenderer.getScreenHeight() - 100;
        zones = new HitZone[] {
            HitZone.create(0, y, w / 3, 70, 0), HitZone.create(w - w / 3, y, w / 3, 70, 1),
            HitZone.create(w / 3, y, w / 3, 35, 2), HitZone.create(w / 3, y + 35, w / 3, 35, 3), Game.leftButton,
            Game.rightButton
        };
        zones[0].setState(6, -1);
        zones[1].setState(7, -1);
        zones[2].setState(4, -1);
        zones[3].setState(10, -1);
        InputDispatcher.register("SWIMMING", zones);
    }

    /**
     * Prints a time as drawResults does for this event, m:ss:cc. Example: 65432 gives "1:05:43".
     */
    public static void formatRecord(int address, int value)
    {
        int seconds = value % 60000;
        TextRenderer.setByte(address, (byte)(value / 60000 + 48));
        TextRenderer.setByte(address + 1, (byte)58);
        TextRenderer.setByte(address + 2, (byte)(seconds / 10000 % 10 + 48));
        TextRenderer.setByte(address + 3, (byte)(seconds / 1000 % 10 + 48));
        TextRenderer.setByte(address + 4, (byte)58);
        TextRenderer.setByte(address + 5, (byte)(seconds / 100 % 10 + 48));
        TextRenderer.setByte(address + 6, (byte)(seconds / 10 % 10 + 48));
        TextRenderer.setByte(address + 7, (byte)0);
    }

    /**
     * Racing: '4'/left and '6'/right stroke, '2'/up breathes, '5'/fire (and the left soft key)
     * turns and confirms; the rest as every event has it.
     */
    public int mapKey(int flag)
    {
        return flag == 0x200000 && !paused ? 0x10000 : super.mapKey(flag);
    }

    public void update()
    {
        InputDispatcher.dispatchEvents();
        if (paused)
        {
            if (updatePause() > 0)
            {
                InputDispatcher.activate("SWIMMING");
                Game.setSoftKeys(0, 1);
            }
            return;
        }
        int keys = TextRenderer.getPressedKeys();
        int dt = Math.min(TextRenderer.getFrameDelta(), 200);
        if (state > 0 && (keys & 0xc00000) != 0)
        {
            interrupt();
            return;
        }
        switch(state)
        {
            case 0:
                if (advanceLoad())
                {
                    swimmer = BoundsBox.create(SWIMMER);
                    rival = BoundsBox.create(RIVAL);
                    badge = BoundsBox.create(BADGE);
                    InputDispatcher.activate("SWIMMING");
                    newRace();
                }
                break;

            case 1:
                if ((keys & 0x10000) != 0)
                {
                    state = 2;
                    setLevel(100);
                }
                break;

            case 2:
                if ((keys & 4) != 0)
                    stroke(4);
                if ((keys & 8) != 0)
                    stroke(8);
                if ((keys & 1) != 0)
                    breathe();
                if ((keys & 0x10000) != 0 && pos < LENGTH && pos >= LENGTH - TURN_ZONE)
                    turned = true;
                swim(dt);
                break;

            case 3:
                swim(dt);
                if (raceTime > finishTime + 2000)
                    results();
                break;

            case 4:
                if ((keys & 0x10000) != 0)
                    state = 5;
                break;

            case 5:
                if ((keys & 2) != 0)
                    selected = (selected + 1) % 3;
                if ((keys & 1) != 0)
                    selected = (selected + 2) % 3;
                if ((keys & 0x10000) != 0)
                {
                    // A races again (the next round, or practice once more) unless the tournament
                    // has ended, B goes back to the menu, C shows the instructions.
                    if (selected == 2)
                        state = 6;
                    else
                    if (selected == 0 && (!isTrialMode() || readTrialCount() >= 0))
                        newRace();
                    else
                        exitGame();
                }
                break;

            case 6:
                if ((keys & 0x10000) != 0)
                    state = 5;
                break;
        }
        updateMusic(place == 0, gameIndex);
        updateLevel();
    }

    /**
     * Sets up a race: the round (a fresh tournament starts at 0), the computer swimmers' times
     * from the difficulty of the round and chance, the player at the block.
     */
    void newRace()
    {
        clearImages();
        round = readTrialCount();
        if (isTrialMode() && round < 0)
        {
            round = 0;
            writeTrialCount(0);
            flushSave();
        }
        int level = difficultyCurve.valueAt(isTrialMode() ? 100 + round * 100 : 0);
        int first = TextRenderer.random.nextInt(10);
        for (int i = 0; i < 4; i++)
        {
            times[i] = 64000 - level * 3000 - TextRenderer.random.nextInt(4001);
            names[i] = i == PLAYER ? 0 : 21 + (first + i) % 10;
        }
        TextRenderer.copyString(TextRenderer.resolveAddress(saveAddress()), TextRenderer.resolveAddress(0x8800003E), 10, true);
        title = createTextImage(isTrialMode() ? Game.adjustKey(0x88000085) + round + 1 : Game.adjustKey(0x88000011) + gameIndex, 5);
        createButtons();
        raceTime = finishTime = pos = slowing = moved = lastStroke = lastSide = 0;
        speed = 1500;
        air = AIR;
        verdict = -1;
        place = -1;
        selected = 0;
        turned = false;
        state = 1;
        setLevel(0);
        Game.setSoftKeys(0, 1);
    }

    /**
     * A stroke with the other key than the last one, FAST..SLOW ms after it, gains speed; too fast
     * or the same key again loses speed; too slow gains little. Out of air no stroke gains.
     */
    void stroke(int side)
    {
        int interval = raceTime - lastStroke;
        lastStroke = raceTime;
        int gain;
        if (side == lastSide || interval < FAST)
        {
            gain = -300;
            verdict = 3;
        } else
        if (interval > SLOW)
        {
            gain = 100;
            verdict = 4;
        } else
        {
            gain = 450;
            verdict = 5;
        }
        lastSide = side;
        if (air == 0)
        {
            gain = Math.min(gain, 0);
            verdict = 6;
        }
        speed = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed + gain));
    }

    /**
     * Fills the air again; lifting the head costs a quarter of the speed.
     */
    void breathe()
    {
        air = AIR;
        speed = Math.max(MIN_SPEED, speed - speed / 4);
    }

    /**
     * Moves the race on by dt ms, a millisecond at a time with the fractions of a mm/s and of a mm
     * kept in slowing and moved, so that the same strokes give the same time at any frame rate: air
     * runs out, the water slows the player, the turn at the wall keeps the speed and pushes off
     * when it was asked for in the last TURN_ZONE mm, else it costs two thirds. The finish time is
     * the millisecond the player crossed the line.
     */
    void swim(int dt)
    {
        for (int ms = 0; ms < dt; ms++)
        {
            raceTime++;
            air = Math.max(0, air - 1);
            slowing += speed;
            speed = Math.max(MIN_SPEED, speed - slowing / 1500);
            slowing %= 1500;
            int before = pos;
            moved += speed;
            pos += moved / 1000;
            moved %= 1000;
            if (before < LENGTH && pos >= LENGTH)
                speed = turned ? Math.min(MAX_SPEED, speed + 500) : Math.max(MIN_SPEED, speed / 3);
            if (state == 2 && pos >= RACE)
            {
                finishTime = raceTime;
                state = 3;
            }
        }
    }

    /**
     * The place of swimmer i, from 0: how many swam faster. Equal times share a place.
     */
    int placeOf(int i)
    {
        int n = 0;
        for (int j = 0; j < 4; j++)
            if (times[j] < times[i])
                n++;
        return n;
    }

    /**
     * Ends the race: the player's place, the record checks of the mode and, in a tournament, the
     * next round kept in the save file when the player qualified, else the end of it (-1).
     */
    void results()
    {
        times[PLAYER] = finishTime;
        place = placeOf(PLAYER);
        newRecord = isTrialMode() ? checkTrialRecord(finishTime) : updateThreshold(finishTime);
        writeTrialCount(place < QUALIFY && round < ROUNDS - 1 ? round + 1 : -1);
        flushSave();
        setLevel(newRecord ? 90 : 80);
        state = 4;
    }

    public void interrupt()
    {
        if (state > 0)
            pause();
    }

    public void paint(Graphics g)
    {
        int w = TextRenderer.getScreenWidth();
        int h = TextRenderer.getScreenHeight();
        g.setColor(0x0a0a0a);
        g.fillRect(0, 0, w, h);
        if (state == 0)
        {
            drawLoadingScreen(g);
            return;
        }
        if (paused)
        {
            drawOptions(g);
            Game.rootPanel.paint(g);
            return;
        }
        // the pool: four lanes of 36 pixels between the walls at 8 and w - 8
        TextRenderer.selectFont(6);
        int length = w - 16;
        for (int i = 0; i < 4; i++)
        {
            int y = 24 + i * 36;
            g.setColor(i == PLAYER ? 0x2a9fd8 : 0x1f7fc0);
            g.fillRect(8, y, length, 36);
            g.setColor(0xffffff);
            g.drawLine(8, y, w - 8, y);
            int at = i == PLAYER ? pos : (int)((long)RACE * raceTime / times[i]);
            at = Math.min(at, RACE);
            int x = at < LENGTH ? 8 + at * length / LENGTH : w - 8 - (at - LENGTH) * length / LENGTH;
            BoundsBox box = i == PLAYER ? swimmer : rival;
            box.setPosition(Math.max(8, Math.min(w - 8 - box.getWidth(), x - box.getWidth() / 2)), y + 18 - box.getHeight() / 2);
            box.paint(g);
        }
        g.setColor(0xffe000);
        int zoneX = 8 + (LENGTH - TURN_ZONE) * length / LENGTH;
        g.drawLine(zoneX, 24, zoneX, 168);
        // time, air and speed
        formatRecord(TextRenderer.resolveAddress(BUFFER), state == 2 ? raceTime : finishTime);
        TextRenderer.drawStringAt(g, TextRenderer.resolveAddress(BUFFER), 8, 4, 0);
        if (state > 1)
        {
            drawBar(g, 176, air, AIR, air < LOW_AIR ? 0xff2020 : 0x40c0ff, 0);
            drawBar(g, 196, speed, MAX_SPEED, 0x40ff40, 1);
        }
        if (state == 2 && pos >= LENGTH - TURN_ZONE && pos < LENGTH && !turned)
            drawText(g, 2, w / 2, 4);
        else
        if (state == 2 && verdict >= 0)
            drawText(g, verdict, w / 2, 4);
        // the touch pads
        for (int i = 0; i < 4; i++)
        {
            HitZone zone = zones[i];
            g.setColor(0x303a60);
            g.fillRect(zone.x + 2, zone.y + 2, zone.width - 4, zone.extent - 4);
            drawText(g, 8 + i, zone.x + zone.width / 2, zone.y + zone.extent / 2 - TextRenderer.getLineHeight() / 2);
        }
        if (state == 1)
        {
            drawImage(g, title, 186);
            drawText(g, 7, w / 2, 200);
        }
        if (state == 4)
            drawResults(g, sorted(0), sorted(1), sorted(2), sorted(3)[0], badge, newRecord, isTrialMode() ? round : -1);
        if (state == 5)
        {
            g.setColor(0x0a0a0a);
            g.fillRect(0, h / 2 - 60, w, 120);
            for (int i = 0; i < 3; i++)
            {
                int y = h / 2 + (i - 1) * 40;
                drawImage(g, i == 0 ? buttonAId : i == 1 ? buttonBId : buttonCId, y);
                if (i == selected)
                {
                    g.setColor(0xff2700);
                    g.drawRect(20, y - 14, w - 41, 27);
                }
            }
        }
        if (state == 6)
        {
            int address = TextRenderer.resolveAddress(Game.adjustKey(0x8800006E) + gameIndex);
            TextRenderer.wrapText(address, w - 16);
            g.setColor(0x0a0a0a);
            g.fillRect(0, 20, w, h - 60);
            TextRenderer.drawStringAt(g, address, 8, 30, 0);
        }
        Game.rootPanel.paint(g);
    }

    /**
     * The rows of the results in order of the times: 0 the times, 1 the places, 2 the names, 3
     * (first entry) the row of the player.
     */
    private int[] sorted(int column)
    {
        int order[] = {0, 1, 2, 3};
        for (int i = 1; i < 4; i++)
            for (int j = i; j > 0 && times[order[j]] < times[order[j - 1]]; j--)
            {
                int k = order[j];
                order[j] = order[j - 1];
                order[j - 1] = k;
            }
        int rows[] = new int[4];
        for (int i = 0; i < 4; i++)
        {
            rows[i] = column == 0 ? times[order[i]] : column == 1 ? placeOf(order[i]) : names[order[i]];
            if (column == 3 && order[i] == PLAYER)
                rows[0] = i;
        }
        return rows;
    }

    private static void drawBar(Graphics g, int y, int value, int full, int colour, int label)
    {
        int w = TextRenderer.getScreenWidth();
        drawText(g, label, 30, y);
        g.setColor(0xffffff);
        g.drawRect(60, y + 2, w - 69, 10);
        g.setColor(colour);
        g.fillRect(61, y + 3, (w - 70) * value / full, 9);
    }

    /**
     * Draws text n of this event's texts centred on x.
     */
    private static void drawText(Graphics g, int n, int x, int y)
    {
        int address = TextRenderer.resolveAddress(TEXT + n);
        TextRenderer.drawStringAt(g, address, x - TextRenderer.measureLine(address, true) / 2, y, 0);
    }
}
