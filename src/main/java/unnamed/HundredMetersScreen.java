package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The 100 metres: six runners on a straight, the player in lane 4. Each press of the other one of
 * two keys ('4'/left and '6'/right, or the left and right half of the screen) adds speed, which
 * falls away when the presses stop; the computer runners run to times drawn from the difficulty
 * of the round and chance. Distances are in micrometres, speeds in mm/s (so a speed times a frame
 * in ms gives micrometres), times in ms from the signal. States: 0 loading, 1 at the start, 2
 * false start, 3 racing, 4 results, 5 the buttons, 6 the instructions.
 */
public final class HundredMetersScreen extends GameScreen
{
    static final int LANES = 6, PLAYER = 3, FINISH = 100000000;
    // A press adds GAIN; the speed falls by itself with a time constant of DECAY ms.
    static final int GAIN = 900, DECAY = 1500, MIN_SPEED = 2000, MAX_SPEED = 12000;
    // Rounds of a tournament (heat, semi-final, final) and how many runners go through.
    static final int ROUNDS = 3, QUALIFY = 3, FALSE_START_MS = 1500;
    static final int CONFIRM = 0x210000, PAUSE = 0xc00000;
    private static final int TEXT = 0x88010000, PAUSE_LABEL = 1;
    private static final int RUNNER = 0x800A001E, RIVAL = 0x800A001F, BADGE = 0x800A0020, BAR = 0x800A0021;
    // The track: lanes of LANE pixels from TOP; SCALE micrometres to the pixel (16 pixels a metre).
    private static final int TOP = 56, LANE = 26, SCALE = 62500;

    int state, round, clock, signal, speed, slowing, lastKey, place, selected;
    boolean newRecord;
    int times[] = new int[LANES];
    int places[] = new int[LANES];
    int pos[] = new int[LANES];
    private int names[] = new int[LANES];
    private BoundsBox runner, rival, badge, bar;
    private HitZone zones[];

    public HundredMetersScreen()
    {
        int w = TextRenderer.getScreenWidth();
        int h = TextRenderer.getScreenHeight();
        // Soft keys and buttons first: the first zone hit ends the pass, so they win over the halves.
        zones = new HitZone[] {
            Game.rightButton, Game.leftButton, HitZone.create(0, 0, 0, 0, 0), HitZone.create(0, 0, 0, 0, 1),
            HitZone.create(0, 0, 0, 0, 2), HitZone.create(0, 0, w / 2, h, 0), HitZone.create(w / 2, 0, w - w / 2, h, 0)
        };
        for (int i = 2; i < 5; i++)
            zones[i].setState(8, -1);
        zones[5].setState(6, -1);
        zones[6].setState(7, -1);
        InputDispatcher.register(this, zones);
    }

    /**
     * Prints a time as drawResults does for this event. Example: 9870 gives "09.87".
     */
    public static void formatRecord(int address, int value)
    {
        TextRenderer.setByte(address, (byte)(value / 10000 % 10 + 48));
        TextRenderer.setByte(address + 1, (byte)(value / 1000 % 10 + 48));
        TextRenderer.setByte(address + 2, (byte)46);
        TextRenderer.setByte(address + 3, (byte)(value / 100 % 10 + 48));
        TextRenderer.setByte(address + 4, (byte)(value / 10 % 10 + 48));
        TextRenderer.setByte(address + 5, (byte)0);
    }

    public void update()
    {
        InputDispatcher.dispatchEvents();
        if (paused)
        {
            int choice = updatePause();
            if (choice != 0)
            {
                // a touch on the options list must not count as a touch on the buttons below
                MenuController.getInstance().forceRefresh = false;
                if (choice < 0)
                    return;
                InputDispatcher.activate(this);
                Game.setSoftKeys(state < 4 ? -1 : 0, PAUSE_LABEL);
            }
            return;
        }
        int keys = TextRenderer.getPressedKeys();
        if (state > 0 && (keys & PAUSE) != 0)
        {
            interrupt();
            return;
        }
        MenuController menu = MenuController.getInstance();
        if (menu.forceRefresh)
        {
            // a button touched: its zone has put its index in the menu's selection
            menu.forceRefresh = false;
            if (state == 5)
            {
                selected = menu.selectedIndex;
                keys = CONFIRM;
            }
        }
        step(TextRenderer.getFrameDelta(), keys);
        updateMusic(place == 0, gameIndex);
        updateLevel();
    }

    /**
     * Moves the event on by dt ms under the keys pressed in that time.
     */
    void step(int dt, int keys)
    {
        clock += dt;
        switch(state)
        {
            case 0:
                if (advanceLoad())
                {
                    runner = BoundsBox.create(RUNNER);
                    rival = BoundsBox.create(RIVAL);
                    badge = BoundsBox.create(BADGE);
                    bar = BoundsBox.create(BAR);
                    InputDispatcher.activate(this);
                    newRace();
                }
                break;

            case 1:
                // a running key before the signal is a false start
                if ((keys & 12) != 0)
                {
                    state = 2;
                    clock = 0;
                } else
                if (clock >= signal)
                {
                    state = 3;
                    clock = 0;
                    setLevel(100);
                }
                break;

            case 2:
                if (clock >= FALSE_START_MS)
                    toStart();
                break;

            case 3:
                run(dt, keys);
                break;

            case 4:
                // not the running keys, which may still be going as the results come up
                if ((keys & CONFIRM) != 0 && clock > 500)
                    state = 5;
                break;

            case 5:
                if ((keys & 2) != 0)
                    selected = (selected + 1) % 3;
                if ((keys & 1) != 0)
                    selected = (selected + 2) % 3;
                if ((keys & CONFIRM) != 0)
                {
                    // A runs again (the next round, or practice once more) unless the tournament
                    // has ended, B leaves, C shows the instructions.
                    if (selected == 0 && (!isTrialMode() || readTrialCount() >= 0))
                        newRace();
                    else
                    if (selected == 2)
                        state = 6;
                    else
                        exitGame();
                }
                break;

            case 6:
                if ((keys & (CONFIRM | 12)) != 0)
                    state = 5;
                break;
        }
    }

    /**
     * Sets up a race: the round (a fresh tournament starts at 0), the computer runners' times from
     * the difficulty of the round and chance, and their names.
     */
    void newRace()
    {
        round = isTrialMode() ? Math.max(0, readTrialCount()) : -1;
        int level = difficultyCurve.valueAt(100 + round * 100);
        int first = TextRenderer.random.nextInt(11);
        for (int i = 0; i < LANES; i++)
        {
            // 12.6 s at level 0 down to 10.35 s at level 3, and up to a second slower by chance
            times[i] = 12600 - level * 750 + TextRenderer.random.nextInt(1000);
            names[i] = i == PLAYER ? 0 : 1 + (first + i) % 11;
        }
        times[PLAYER] = 0;
        TextRenderer.copyString(TextRenderer.resolveAddress(saveAddress()), TextRenderer.resolveAddress(Game.adjustKey(0x8800003E)), 10, true);
        clearImages();
        createButtons();
        for (int i = 2; i < 5; i++)
            zones[i].setRect(0, 0, 0, 0);
        place = -1;
        newRecord = false;
        setLevel(0);
        Game.setSoftKeys(-1, PAUSE_LABEL);
        toStart();
    }

    /**
     * Back on the blocks, with the signal 2 to 3.5 s away.
     */
    private void toStart()
    {
        for (int i = 0; i < LANES; i++)
            pos[i] = 0;
        lastKey = clock = slowing = 0;
        speed = MIN_SPEED;
        signal = 2000 + TextRenderer.random.nextInt(1500);
        state = 1;
    }

    /**
     * The race after dt more ms: each press of the other key than the last adds speed, the speed
     * falls away, the player's time is taken back to the moment the line was crossed, and the
     * race ends once the last runner is in.
     */
    void run(int dt, int keys)
    {
        for (int key = 4; key <= 8; key += 4)
            if ((keys & key) != 0 && lastKey != key)
            {
                lastKey = key;
                speed += GAIN;
            }
        // a millisecond at a time, the fraction of a mm/s lost kept in slowing, so that the same
        // presses give the same time at any frame rate
        for (int ms = 0; ms < dt; ms++)
        {
            slowing += speed;
            speed = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed - slowing / DECAY));
            slowing %= DECAY;
            pos[PLAYER] += speed;
        }
        if (times[PLAYER] == 0 && pos[PLAYER] >= FINISH)
            times[PLAYER] = Math.max(1, clock - (pos[PLAYER] - FINISH) / speed);
        int last = times[PLAYER];
        for (int i = 0; i < LANES; i++)
            if (i != PLAYER)
            {
                pos[i] = distance(times[i], clock);
                last = last == 0 ? 0 : Math.max(last, times[i]);
            }
        if (last != 0 && clock >= last)
            results();
    }

    /**
     * Where a computer runner who reaches the line at finishTime ms is at time t: 3 s of even
     * acceleration, then the top speed.
     */
    static int distance(int finishTime, int t)
    {
        long run = t < 3000 ? (long)t * t / 6000 : t - 1500;
        return (int)(run * FINISH / (finishTime - 1500));
    }

    /**
     * Ends the race: the places (how many ran faster; equal times share a place), the record
     * checks of the mode and, in a tournament, the next round kept in the save file when the
     * player qualified, else its end (-1).
     */
    void results()
    {
        for (int i = 0; i < LANES; i++)
        {
            places[i] = 0;
            for (int j = 0; j < LANES; j++)
                if (times[j] < times[i])
                    places[i]++;
        }
        place = places[PLAYER];
        newRecord = isTrialMode() ? checkTrialRecord(times[PLAYER]) : updateThreshold(times[PLAYER]);
        writeTrialCount(place < QUALIFY && round < ROUNDS - 1 ? round + 1 : -1);
        flushSave();
        setLevel(newRecord ? 90 : 80);
        int w = TextRenderer.getScreenWidth();
        for (int i = 0; i < 3; i++)
            zones[i + 2].setRect(20, buttonY(i) - 14, w - 40, 28);
        selected = clock = 0;
        state = 4;
        Game.setSoftKeys(0, PAUSE_LABEL);
    }

    private static int buttonY(int i)
    {
        return TextRenderer.getScreenHeight() / 2 + (i - 1) * 40;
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
        } else
        if (state == 6)
        {
            int address = TextRenderer.resolveAddress(Game.adjustKey(0x8800006E) + gameIndex);
            TextRenderer.selectFont(6);
            TextRenderer.wrapText(address, w - 16);
            TextRenderer.drawStringAt(g, address, 8, 8, 0);
        } else
        if (state >= 4)
        {
            // in a tournament the outcome of the round above the results, else the event's name
            drawText(g, state == 4 && round >= 0 ? TEXT + (round == ROUNDS - 1 ? 7 : place < QUALIFY ? 5 : 6) : Game.adjustKey(0x88000011) + gameIndex, 5, 8);
            if (state == 4)
                drawResults(g, times, places, names, PLAYER, badge, newRecord, round);
            else
                for (int i = 0; i < 3; i++)
                {
                    drawImage(g, i == 0 ? buttonAId : i == 1 ? buttonBId : buttonCId, buttonY(i));
                    if (i == selected)
                    {
                        g.setColor(0xff2700);
                        g.drawRect(20, buttonY(i) - 14, w - 41, 27);
                    }
                }
        } else
        {
            drawTrack(g, w);
            // the round (or the event) above, the signals in the middle of the stands
            drawText(g, round < 0 ? Game.adjustKey(0x88000011) + gameIndex : Game.adjustKey(0x88000085) + round + 1, 6, 4);
            if (state < 3 || clock < 1000)
                drawText(g, TEXT + (state == 2 ? 3 : state == 3 ? 2 : clock < signal - 1000 ? 0 : 1), 5, 24);
            drawProgressPanel(g, TOP + LANES * LANE + 8, times[PLAYER] != 0 ? times[PLAYER] : state == 3 ? clock : 0, 15000,
                TextRenderer.resolveAddress(Game.adjustKey(0x8800003E)), bar);
            if (state < 3)
                drawText(g, TEXT + 4, 6, TOP + LANES * LANE + 40);
        }
        Game.rootPanel.paint(g);
    }

    /**
     * The lanes, a line every 10 m and the runners, seen from above, the player 80 pixels from the
     * left edge.
     */
    private void drawTrack(Graphics g, int w)
    {
        int view = pos[PLAYER] - 80 * SCALE;
        g.setColor(0xb5482f);
        g.fillRect(0, TOP, w, LANES * LANE);
        g.setColor(0xffffff);
        for (int i = 0; i <= LANES; i++)
            g.drawLine(0, TOP + i * LANE, w, TOP + i * LANE);
        for (int m = 0; m <= 100; m += 10)
            g.fillRect((m * 1000000 - view) / SCALE, TOP, m % 100 == 0 ? 3 : 1, LANES * LANE);
        for (int i = 0; i < LANES; i++)
        {
            BoundsBox box = i == PLAYER ? runner : rival;
            box.setFrame(pos[i] / 500000);
            box.setPosition((pos[i] - view) / SCALE - box.getWidth(), TOP + i * LANE + (LANE - box.getHeight()) / 2);
            box.paint(g);
        }
    }

    /**
     * Draws a text centred across the screen in the font.
     */
    private static void drawText(Graphics g, int id, int font, int y)
    {
        TextRenderer.selectFont(font);
        int address = TextRenderer.resolveAddress(id);
        TextRenderer.drawStringAt(g, address, (TextRenderer.getScreenWidth() - TextRenderer.measureLine(address, true)) / 2, y, 0);
    }
}
