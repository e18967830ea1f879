package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The hammer throw event, seen from above: the thrower turns the hammer round the circle, presses
 * in time with the turns build its speed, fire lets it go. Angles are in thousandths of a degree
 * counted anticlockwise from straight up the field; distances in cm. The player (athlete 0) and
 * five computer throwers have ATTEMPTS throws each and keep the best. States: 0 loading, 1 the
 * attempt's banner, 2 turning, 3 the hammer in flight, 4 its mark, 5 the standings and buttons,
 * 6 the instructions.
 */
public final class HammerThrowScreen extends GameScreen
{
    // Throwers, attempts each, rounds of a tournament (heat, semi-final, final) and the places
    // that go through to the next round.
    static final int ATHLETES = 6, ATTEMPTS = 3, ROUNDS = 3, QUALIFY = 3;
    // A press within BEAT degrees of the low point of the turn (180) gains up to GAIN speed, any
    // other press, or a second one in the same turn, loses MISS; a turn without a press loses
    // IDLE. Speed runs from 0 to 100.
    static final int BEAT = 40, GAIN = 15, MISS = 10, IDLE = 5, START_SPEED = 20;
    // A release more than WINDOW degrees from straight up lands outside the SECTOR degrees the
    // sector opens to either side: a foul.
    static final int WINDOW = 60, SECTOR = 17;
    private static final int TEXT = 0x88020000, BUFFER = 0x88020003, RADIUS = 36;
    private static final int FIELD = 0x800A0032, THROWER = 0x800A0033, HAMMER = 0x800A0034;

    int state, stateTime, round, attempt, speed, angle, throwCm, place, selected;
    boolean turnPressed, newRecord;
    int best[] = new int[ATHLETES];
    private int order[] = new int[ATHLETES];
    private int nameBase, title, recordImage;
    private BoundsBox field, thrower, hammer;

    public HammerThrowScreen()
    {
        int w = TextRenderer.getScreenWidth();
        int h = TextRenderer.getScreenHeight();
        InputDispatcher.register("HAMMER_PLAY", new HitZone[] {
            Game.rightButton, zone(0, 0, w / 2, h - 30, 6), zone(w / 2, 0, w - w / 2, h - 30, 10)
        });
        InputDispatcher.register("HAMMER_RESULTS", new HitZone[] {
            Game.rightButton, zone(0, h - 74, w / 3, 28, 6), zone(w / 3, h - 74, w / 3, 28, 10), zone(w - w / 3, h - 74, w / 3, 28, 7)
        });
        TextRenderer.copyString(TextRenderer.resolveAddress(saveAddress()), TextRenderer.resolveAddress(0x8800003E), 10, true);
    }

    private static HitZone zone(int x, int y, int w, int h, int state)
    {
        HitZone zone = HitZone.create(x, y, w, h, 0);
        zone.setState(state, -1);
        return zone;
    }

    /**
     * Prints a distance in cm as metres with two decimals and the unit. Example: 7845 gives
     * "78.45m".
     */
    public static void formatRecord(int address, int value)
    {
        int n = TextRenderer.writeDecimal(address, value / 100, -1, false);
        TextRenderer.setByte(address + n, (byte)46);
        TextRenderer.setByte(address + n + 1, (byte)(value / 10 % 10 + 48));
        TextRenderer.setByte(address + n + 2, (byte)(value % 10 + 48));
        // text 132, the unit of distances
        TextRenderer.copyString(TextRenderer.resolveAddress(Game.adjustKey(0x88000084)), address + n + 3, 4, true);
    }

    /**
     * The speed after a press at the given angle (degrees) of the turn: the nearer the low point
     * the more it gains; outside the beat, or pressed again in the same turn, it loses.
     */
    static int timing(int speed, int degrees, boolean again)
    {
        int off = Math.abs(degrees - 180);
        speed += again || off >= BEAT ? -MISS : GAIN - off * GAIN / BEAT;
        return Math.max(0, Math.min(100, speed));
    }

    /**
     * The distance in cm of a release at the given speed and angle (degrees): the square of the
     * speed, up to 85 m, less up to a half as the release strays from straight up; 0 for a foul.
     */
    static int distance(int speed, int degrees)
    {
        int off = degrees > 180 ? degrees - 360 : degrees;
        if (off < -WINDOW || off > WINDOW)
            return 0;
        int full = speed * speed * 85 / 100;
        return full - full * off * off / (2 * WINDOW * WINDOW);
    }

    /**
     * A computer thrower's best of ATTEMPTS throws: each a foul one time in six, else 54 m and 5 m
     * more a level of difficulty, and up to 16 m by chance.
     */
    static int computerBest(int level)
    {
        int best = 0;
        for (int i = 0; i < ATTEMPTS; i++)
            if (TextRenderer.random.nextInt(6) > 0)
                best = Math.max(best, 5400 + level * 500 + TextRenderer.random.nextInt(1600));
        return best;
    }

    /**
     * The turning speed in degrees a second: 180 to 720 with the speed, scaled by the JAD's
     * Glu-HammerThrowSpeed in percent when it is not 0.
     */
    static int turnRate(int speed)
    {
        int rate = 180 + speed * 54 / 10;
        return GameMidlet.hammerThrowSpeed != 0 ? rate * GameMidlet.hammerThrowSpeed / 100 : rate;
    }

    /**
     * Playing: '4'/'6' and left/right turn, '5'/fire releases. Standings: '4', '5' and '6' (and
     * the buttons' touch zones) pick buttons A, B and C. Paused: the lists of the options menu
     * move with left and right, so up and down give both.
     */
    public int mapKey(int flag)
    {
        if (state >= 5 && !paused && (flag & 0x700) != 0)
            return flag;
        return super.mapKey(flag);
    }

    public void update()
    {
        InputDispatcher.dispatchEvents();
        if (paused)
        {
            if (updatePause() > 0)
                showControls();
            return;
        }
        int keys = TextRenderer.getPressedKeys();
        if (state == 0)
        {
            if (advanceLoad())
            {
                field = BoundsBox.create(FIELD);
                thrower = BoundsBox.create(THROWER);
                hammer = BoundsBox.create(HAMMER);
                round = Math.max(0, readTrialCount());
                writeTrialCount(round);
                startRound();
            }
            return;
        }
        if ((keys & 0xc00000) != 0 && state != 6)
        {
            interrupt();
            return;
        }
        int dt = Math.min(TextRenderer.getFrameDelta(), 200);
        stateTime += dt;
        switch(state)
        {
            case 1:
                if (stateTime > 1000)
                    setState(2);
                break;

            case 2:
                // a press counts at the angle the hammer had when it came, before this frame
                // turns it on
                if ((keys & 12) != 0)
                {
                    speed = timing(speed, angle / 1000, turnPressed);
                    turnPressed = true;
                }
                if ((keys & 0x10000) != 0)
                {
                    release();
                    break;
                }
                angle += turnRate(speed) * dt;
                if (angle >= 360000)
                {
                    angle -= 360000;
                    if (!turnPressed)
                        speed = Math.max(0, speed - IDLE);
                    turnPressed = false;
                }
                break;

            case 3:
                if (stateTime > 1000)
                    setState(4);
                break;

            case 4:
                if (stateTime > 1500 || stateTime > 300 && (keys & 0x10000) != 0)
                {
                    if (++attempt < ATTEMPTS)
                        setState(1);
                    else
                        finish();
                }
                break;

            case 5:
                if ((keys & 4) != 0)
                    selected = Math.max(round >= 0 ? 0 : 1, selected - 1);
                if ((keys & 8) != 0)
                    selected = Math.min(2, selected + 1);
                if ((keys & 0x700) != 0)
                    selected = (keys & 256) != 0 ? 0 : (keys & 512) != 0 ? 1 : 2;
                if ((keys & 0x210700) != 0)
                    choose();
                break;

            case 6:
                if ((keys & 0xe10700) != 0)
                    state = 5;
                break;
        }
        updateMusic(place == 0, gameIndex);
        updateLevel();
    }

    /**
     * Button A throws the next round (or practice once more) unless the tournament has ended, B
     * goes back to the menu, C shows the instructions.
     */
    private void choose()
    {
        if (selected == 0 && round >= 0)
            startRound();
        else
        if (selected == 2)
        {
            TextRenderer.wrapText(TextRenderer.resolveAddress(Game.adjustKey(0x8800006E) + gameIndex), TextRenderer.getScreenWidth() - 20);
            state = 6;
        } else
        if (selected == 1)
            exitGame();
    }

    /**
     * Sets up a round: the computer throwers' bests from the difficulty of the round (practice:
     * the lowest) and chance, the player's first attempt.
     */
    void startRound()
    {
        int level = difficultyCurve.valueAt(isTrialMode() ? 100 + round * 100 : 0);
        // the computer throwers' names: athletes 1-31, the next five for each round
        nameBase = isTrialMode() ? round * (ATHLETES - 1) : TextRenderer.random.nextInt(32 - ATHLETES);
        title = isTrialMode() ? Game.adjustKey(0x88000085) + 1 + round : Game.adjustKey(0x88000011) + gameIndex;
        best[0] = 0;
        for (int i = 1; i < ATHLETES; i++)
            best[i] = computerBest(level);
        attempt = 0;
        place = -1;
        newRecord = false;
        setState(1);
        setLevel(100);
    }

    private void setState(int next)
    {
        state = next;
        stateTime = 0;
        if (next == 1)
        {
            speed = START_SPEED;
            angle = 90000;
            turnPressed = false;
            showControls();
        }
    }

    /**
     * Lets the hammer go: the throw is measured and the best of the player's attempts kept.
     */
    void release()
    {
        throwCm = distance(speed, angle / 1000);
        best[0] = Math.max(best[0], throwCm);
        setState(3);
    }

    /**
     * Ends the round: the standings, the record checks of the mode and, in a tournament, the next
     * round kept in the save file when the player qualified, else its end (-1).
     */
    void finish()
    {
        // the place of each thrower from 0: how many threw further; the player wins a tie
        for (int i = 0; i < ATHLETES; i++)
        {
            int n = 0;
            for (int j = 0; j < ATHLETES; j++)
                if (best[j] > best[i] || best[j] == best[i] && j < i)
                    n++;
            order[n] = i;
            if (i == 0)
                place = n;
        }
        newRecord = isTrialMode() ? checkTrialRecord(best[0]) : updateThreshold(best[0]);
        if (isTrialMode())
        {
            round = place < QUALIFY && round < ROUNDS - 1 ? round + 1 : -1;
            writeTrialCount(round);
        }
        flushSave();
        clearImages();
        createButtons();
        recordImage = createTextImage(Game.adjustKey(0x8800008D), 5);
        selected = round >= 0 ? 0 : 1;
        setLevel(newRecord ? 90 : 80);
        setState(5);
        InputDispatcher.activate("HAMMER_RESULTS");
    }

    private void showControls()
    {
        InputDispatcher.activate(state == 5 ? "HAMMER_RESULTS" : "HAMMER_PLAY");
        Game.setSoftKeys(-1, 1);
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
            drawOptions(g);
        else
        if (state >= 5)
            drawStandings(g, w, h);
        else
            drawField(g, w, h);
        Game.rootPanel.paint(g);
    }

    private void drawField(Graphics g, int w, int h)
    {
        int cx = w / 2;
        int cy = h - 100;
        field.setPosition(0, 0);
        field.paint(g);
        // the sector, the beat (blue) and release (yellow) arcs round the circle
        g.setColor(0xffffff);
        for (int side = -1; side <= 1; side += 2)
            g.drawLine(cx, cy, cx + dx(cy, side * SECTOR * 1000), cy + dy(cy, side * SECTOR * 1000));
        g.setColor(0x3060d0);
        g.fillArc(cx - RADIUS - 6, cy - RADIUS - 6, 2 * RADIUS + 12, 2 * RADIUS + 12, 270 - BEAT, 2 * BEAT);
        g.setColor(0xe0c020);
        g.fillArc(cx - RADIUS - 6, cy - RADIUS - 6, 2 * RADIUS + 12, 2 * RADIUS + 12, 90 - WINDOW, 2 * WINDOW);
        g.setColor(0x909090);
        g.fillArc(cx - RADIUS + 6, cy - RADIUS + 6, 2 * RADIUS - 12, 2 * RADIUS - 12, 0, 360);
        // the hammer: on its wire while turning, then along the line of the throw to its mark
        int len = RADIUS;
        int at = angle;
        if (state >= 3)
        {
            at = (angle / 1000 > 180 ? angle - 360000 : angle) * SECTOR / WINDOW;
            int mark = RADIUS + (throwCm > 0 ? throwCm : distance(speed, 0)) * (cy - RADIUS - 20) / 9000;
            len += state == 3 ? (mark - RADIUS) * stateTime / 1000 : mark - RADIUS;
        } else
        {
            g.setColor(0);
            g.drawLine(cx, cy, cx + dx(len, at), cy + dy(len, at));
        }
        thrower.setPosition(cx - thrower.getWidth() / 2, cy - thrower.getHeight() / 2);
        thrower.paint(g);
        hammer.setPosition(cx + dx(len, at) - hammer.getWidth() / 2, cy + dy(len, at) - hammer.getHeight() / 2);
        hammer.paint(g);
        // the attempt, the best so far and the speed
        TextRenderer.selectFont(6);
        int line = TextRenderer.getLineHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, line + 4);
        int buffer = TextRenderer.resolveAddress(BUFFER);
        TextRenderer.setByte(buffer, (byte)(attempt + 49));
        TextRenderer.setByte(buffer + 1, (byte)47);
        TextRenderer.setByte(buffer + 2, (byte)(ATTEMPTS + 48));
        TextRenderer.setByte(buffer + 3, (byte)0);
        int x = 4 + drawText(g, TextRenderer.resolveAddress(TEXT + 1), 4, 2);
        drawText(g, buffer, x, 2);
        formatRecord(buffer, best[0]);
        drawText(g, buffer, w - 4 - TextRenderer.measureLine(buffer, true), 2);
        g.setColor(0);
        g.fillRect(0, h - 56, w, line + 4);
        x = 4 + drawText(g, TextRenderer.resolveAddress(TEXT + 2), 4, h - 54);
        g.setColor(0xffffff);
        g.drawRect(x, h - 53, w - x - 8, line - 2);
        g.setColor(speed > 80 ? 0xff4020 : 0x40ff40);
        g.fillRect(x + 1, h - 52, (w - x - 9) * speed / 100, line - 3);
        if (state == 1 || state == 4)
        {
            int address = TextRenderer.resolveAddress(state == 1 ? title : TEXT);
            if (state == 4 && throwCm > 0)
                formatRecord(address = buffer, throwCm);
            g.setColor(0);
            g.fillRect(0, h / 3 - 4, w, line + 8);
            drawText(g, address, (w - TextRenderer.measureLine(address, true)) / 2, h / 3);
        }
    }

    private void drawStandings(Graphics g, int w, int h)
    {
        TextRenderer.selectFont(6);
        int line = TextRenderer.getLineHeight();
        int buffer = TextRenderer.resolveAddress(BUFFER);
        if (state == 6)
        {
            g.setColor(0xffffff);
            g.fillRect(6, 16, w - 12, h - 60);
            drawText(g, TextRenderer.resolveAddress(Game.adjustKey(0x8800006E) + gameIndex), 10, 20);
            return;
        }
        int address = TextRenderer.resolveAddress(title);
        g.setColor(0xa6fb7);
        g.fillRect(20, 16, w - 40, line + 4);
        drawText(g, address, (w - TextRenderer.measureLine(address, true)) / 2, 18);
        for (int r = 0; r < ATHLETES; r++)
        {
            int i = order[r];
            int y = 24 + line + r * 24;
            g.setColor(i == 0 ? 0xd80b1b : r % 2 > 0 ? 0x7b8a83 : 0xaeb3b6);
            g.fillRect(20, y, w - 40, 20);
            TextRenderer.setByte(buffer, (byte)(r + 49));
            TextRenderer.setByte(buffer + 1, (byte)0);
            drawText(g, buffer, 26, y + 10 - line / 2);
            drawText(g, TextRenderer.resolveAddress(Game.adjustKey(0x8800003E) + (i == 0 ? 0 : nameBase + i)), 44, y + 10 - line / 2);
            int score = buffer;
            if (best[i] > 0)
                formatRecord(buffer, best[i]);
            else
                score = TextRenderer.resolveAddress(TEXT);
            drawText(g, score, w - 26 - TextRenderer.measureLine(score, true), y + 10 - line / 2);
        }
        if (newRecord && TextRenderer.getTimerValue() % 1000L >= 500L)
            drawImage(g, recordImage, 36 + line + ATHLETES * 24);
        for (int i = 0; i < 3; i++)
        {
            int button = i == 0 ? buttonAId : i == 1 ? buttonBId : buttonCId;
            int x = w * (2 * i + 1) / 6 - getImageWidth(button) / 2;
            if (i > 0 || round >= 0)
                drawImageAt(g, button, x, h - 70);
            if (i == selected)
            {
                g.setColor(0xff2700);
                g.drawRect(x - 3, h - 73, getImageWidth(button) + 5, getImageHeight(button) + 5);
            }
        }
    }

    /**
     * Returns the width of the text drawn.
     */
    private static int drawText(Graphics g, int address, int x, int y)
    {
        TextRenderer.drawStringAt(g, address, x, y, 0);
        return TextRenderer.measureLine(address, true);
    }

    private static int dx(int len, int at)
    {
        return (int)(-len * Math.sin(Math.toRadians(at / 1000.0)));
    }

    private static int dy(int len, int at)
    {
        return (int)(-len * Math.cos(Math.toRadians(at / 1000.0)));
    }
}
