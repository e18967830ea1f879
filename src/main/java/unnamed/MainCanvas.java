/*
 * Runs the game's frame cycle on one canvas. Each frame swaps in the pending screen widget and
 * measures elapsed time. It then applies the queued key events, updates the screen and paints it,
 * either directly or through an off-screen image. Shared static state holds held and newly pressed
 * key bits, the direction per axis and the screen size. Two flag words are also shared: stateFlags
 * (1 hidden, 4 error seen, 8 ending requested) and dirtyFlags (1 full-screen setup pending, 4 size
 * refresh, 8 buffer and clip setup). Key codes come from TextRenderer's table with GameMidlet
 * overrides, and hide and show notifications interrupt and resume the current screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Singleton canvas. Key callbacks only queue events, and the game loop applies them once per
 * frame. gameLoop and paint run in lockstep through wait/notify on this instance; the key
 * callbacks take its monitor too, so the loop never clears the queue while one adds to it.
 */
public final class MainCanvas extends Canvas implements Runnable {

    /**
     * Assigned inside the constructor, so getInstance can discard the result of new.
     */
    private static MainCanvas instance;
    public static String message = "";
    public boolean landscape;
    public long lastKeyTime;
    public int lastKey;
    public int pointerX;
    public int pointerY;
    /**
     * Only non-direction key flags that share a bit with this mask reach the screen's onKey.
     */
    public int actionMask;
    /**
     * Bits of keys currently down, kept across frames. pressedKeys instead holds only the bits
     * pressed since the last paint.
     */
    public static int heldKeys;
    public static int pressedKeys;
    /**
     * Each axis holds -1, 0 or 1, set from the low four flag bits in processEvents.
     */
    private static int dirY;
    private static int dirX;
    /**
     * Capacity of eventQueue. Events that arrive while it is full are dropped until the next frame
     * empties it.
     */
    private static int queueSize = 30;
    /**
     * Each entry is a key flag, with the sign bit set for a press and clear for a release.
     */
    private static int[] eventQueue;
    private static int queueCount;
    public long frameStart;
    private Graphics bufferGraphics;
    private Image bufferImage;
    private static int orientation;
    public static int screenWidth;
    public static int screenHeight;
    public static int keyLeft;
    public static int keyRight;
    public static int keyFire;
    public static int keySoftRight;
    private static Widget pendingScreen;
    private static Widget currentScreen;
    private static int stateFlags;
    private static int dirtyFlags;
    /**
     * Milliseconds between the last two frames. It is never below 1 because of the clock guard in
     * gameLoop.
     */
    public static int frameDelta;
    public static long lastFrameTime;
    public static int frameCount;
    /**
     * Set by showNotify so the next frame skips the long-gap interrupt and resume, since the show
     * already resumed the screen.
     */
    private static boolean resumed;

    /**
     * Creates the canvas on first use. The constructor runs init, which reads the key
     * configuration and sizes the screen.
     */
    public static MainCanvas getInstance() {
        if (instance == null) {
            new MainCanvas();
        }
        return instance;
    }

    private MainCanvas() {
        landscape = false;
        lastKeyTime = 0L;
        lastKey = 0;
        actionMask = 31588351;
        instance = this;
        this.init();
    }

    /**
     * TextRenderer is initialised before loadConfig reads from it. updateSize relies on instance,
     * which the constructor sets before calling init.
     */
    private void init() {
        // Bit 1 makes the first paint run the full-screen setup, which orientation 1 leaves to
        // paint.
        dirtyFlags |= 1;
        TextRenderer.init();
        loadConfig();
        // For any orientation other than 1, full-screen mode is set here. Bit 4 then makes the
        // loop's first frame re-read the size.
        if (orientation != 1) {
            boolean fullScreen;
            if (!GameMidlet.noFullscreen) {
                fullScreen = true;
            } else {
                fullScreen = false;
            }

            this.setFullScreenMode(fullScreen);
            dirtyFlags |= 4;
        }

        stateFlags = 0;
        allocQueue();
        lastFrameTime = System.currentTimeMillis();
        updateSize();
    }

    /**
     * Pending input is cleared first so keys held while hidden are not left down. The screen
     * resumes only if hideNotify set the hidden bit, and nothing runs while sleepEnabled or
     * isGameTypeTwoOrThree is set.
     */
    public final void showNotify() {
        resetInput();

        try {
            if (!GameMidlet.sleepEnabled && !GameMidlet.isGameTypeTwoOrThree) {
                if ((stateFlags & 1) != 0) {
                    stateFlags &= -2;
                    if (currentScreen != null) {
                        currentScreen.resume();
                    }

                    resumed = true;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            stateFlags |= 4;
        }

    }

    /**
     * Acts only on the first hide. Repeated hides call interrupt only once.
     */
    public final void hideNotify() {
        try {
            if (!GameMidlet.sleepEnabled && !GameMidlet.isGameTypeTwoOrThree) {
                if ((stateFlags & 1) == 0) {
                    stateFlags |= 1;
                    if (currentScreen != null) {
                        currentScreen.interrupt();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            stateFlags |= 4;
        }

    }

    private static void allocQueue() {
        eventQueue = new int[queueSize];
    }

    /**
     * Presses are dropped in three cases: codes -3 and -4 on deviceA760, codes -10, -8 and -11
     * with noGreenC, and any code while sleepEnabled or isGameTypeTwoOrThree is set.
     */
    public final synchronized void keyPressed(int keyCode) {
        if (GameMidlet.w958Back) {
            if (keyCode == keyFire) {
                // lastKeyTime moves on every fire press, including ignored ones, so a steady
                // repeat stays filtered. For example, presses at 0, 200 and 400 ms keep only the
                // first.
                long elapsed = System.currentTimeMillis() - lastKeyTime;
                lastKeyTime = System.currentTimeMillis();
                // ignore a repeated fire key within 250 ms
                if (lastKey == keyFire && elapsed < 250L) {
                    return;
                }
            }

            lastKey = keyCode;
        }

        if (!GameMidlet.deviceA760 || keyCode != -3 && keyCode != -4) {
            if (!GameMidlet.sleepEnabled && !GameMidlet.isGameTypeTwoOrThree) {
                if (!GameMidlet.noGreenC || keyCode != -10 && keyCode != -8 && keyCode != -11) {
                    try {
                        int gameAction = 0;

                        try {
                            // A code the device cannot map throws here. Action 0 then leaves only
                            // the code checks in keyToFlag.
                            gameAction = this.getGameAction(keyCode);
                        } catch (IllegalArgumentException ignored) {
                        }

                        int flag = keyToFlag(gameAction, keyCode);
                        if (queueCount < queueSize) {
                            // high bit marks a press event
                            eventQueue[queueCount++] = Integer.MIN_VALUE | flag;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        stateFlags |= 4;
                    }
                }
            }
        }
    }

    /**
     * Releases pass no device or sleep filter, so they are queued in every mode as long as there
     * is queue space. A fire release also restarts the 250 ms window, so a fire press within 250
     * ms of it is ignored.
     */
    public final synchronized void keyReleased(int keyCode) {
        if (GameMidlet.w958Back) {
            if (keyCode == keyFire) {
                lastKeyTime = System.currentTimeMillis();
            }

            lastKey = keyCode;
        }

        try {
            int gameAction = 0;

            try {
                gameAction = this.getGameAction(keyCode);
            } catch (IllegalArgumentException ignored) {
            }

            int flag = keyToFlag(gameAction, keyCode);
            if (queueCount < queueSize) {
                eventQueue[queueCount++] = 0 | flag;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            stateFlags |= 4;
        }

    }

    public final void pointerDragged(int px, int py) {
    }

    /**
     * The press point is stored because pointerReleased reports the release at that point, not
     * where the pointer lifted.
     */
    public final void pointerPressed(int px, int py) {
        InputDispatcher.setPressed(px, py);
        pointerX = px;
        pointerY = py;
    }

    public final void pointerReleased(int px, int py) {
        InputDispatcher.setReleased(pointerX, pointerY);
    }

    /**
     * Lets the current screen remap a flag before it is applied. With no screen, the flag passes
     * unchanged.
     */
    private static int translateKey(int flag) {
        return currentScreen != null ? currentScreen.mapKey(flag) : flag;
    }

    /**
     * Drops queued events and all key and direction state at once.
     */
    public static void resetInput() {
        queueCount = 0;
        pressedKeys = 0;
        heldKeys = 0;
        dirY = 0;
        dirX = 0;
    }

    /**
     * Replays this frame's queue in arrival order, so a press and release in the same frame both
     * count. In that case pressedKeys keeps the bit while heldKeys ends without it.
     */
    private void processEvents() {
        for(int index = 0; index < queueCount; ++index) {
            int flag;
            // Entries with no flag bits, which come from codes keyToFlag does not map, are
            // skipped.
            if ((flag = eventQueue[index] & Integer.MAX_VALUE) != 0) {
                boolean pressed = (eventQueue[index] & Integer.MIN_VALUE) != 0;
                flag = translateKey(flag);
                if (pressed) {
                    pressedKeys |= flag;
                    heldKeys |= flag;
                } else {
                    heldKeys &= ~flag;
                }

                // Only a single low bit matches a direction case. Other combinations of the low
                // four bits change no direction and never reach onKey.
                if ((flag & 15) != 0) {
                    if (pressed) {
                        // The latest press on an axis wins, so pressing 1 and then 2 leaves dirX
                        // at 1.
                        switch(flag & 15) {
                            case 1:
                                dirX = -1;
                                break;
                            case 2:
                                dirX = 1;
                                break;
                            case 4:
                                dirY = -1;
                                break;
                            case 8:
                                dirY = 1;
                        }
                    } else {
                        // only clear a direction when the opposite key is not held
                        switch(flag & 15) {
                            case 1:
                                if ((heldKeys & 2) == 0) {
                                    dirX = 0;
                                }
                                break;
                            case 2:
                                if ((heldKeys & 1) == 0) {
                                    dirX = 0;
                                }
                                break;
                            case 4:
                                if ((heldKeys & 8) == 0) {
                                    dirY = 0;
                                }
                                break;
                            case 8:
                                if ((heldKeys & 4) == 0) {
                                    dirY = 0;
                                }
                        }
                    }
                } else if ((flag & actionMask) != 0) {
                    currentScreen.onKey(flag, pressed);
                }
            }
        }

        // Emptying the queue here makes room for key events arriving before the next frame.
        queueCount = 0;
    }

    /**
     * Configured codes are checked first, so one that equals a digit or star code maps as the
     * configured key. Each digit maps to its own bit: KEY_NUM0 gives 16, KEY_NUM3 gives 1 << 7 =
     * 128 and KEY_NUM9 gives 8192. keyFire and keySoftRight yield the same flag.
     */
    private static int keyToFlag(int gameAction, int keyCode) {
        if (keyCode == keyLeft) {
            return !GameMidlet.softkeyReverse ? 2097152 : 4194304;
        } else if (keyCode == keyRight) {
            return !GameMidlet.softkeyReverse ? 4194304 : 2097152;
        } else if (keyCode == keyFire) {
            return 8388608;
        } else if (keyCode == keySoftRight) {
            return 8388608;
        } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 1 << keyCode - Canvas.KEY_NUM0 + 4;
        } else if (keyCode == Canvas.KEY_STAR) {
            return 16384;
        } else if (keyCode == Canvas.KEY_POUND) {
            return 32768;
        } else {
            // Falls back to the game action only when no code matched. Unknown actions give 0.
            switch(gameAction) {
                case Canvas.UP:
                    return 1;
                case Canvas.LEFT:
                    return 4;
                case Canvas.RIGHT:
                    return 8;
                case Canvas.DOWN:
                    return 2;
                case Canvas.FIRE:
                    return 65536;
                default:
                    return 0;
            }
        }
    }

    /**
     * Only records the screen. gameLoop makes it current at the start of the next frame, so the
     * current screen finishes its update and paint first.
     */
    public static void setScene(Widget screen) {
        pendingScreen = screen;
    }

    /**
     * Checked after the next update. gameType 2 gets an exit GameCanvas, and every other type
     * destroys the MIDlet and ends the loop.
     */
    public static void requestReload() {
        stateFlags |= 8;
    }

    /**
     * The monitor is held for the loop's whole life and given up only inside wait. That is when
     * paint and the key callbacks get to run.
     */
    public final void run() {
        synchronized(this) {
            this.gameLoop();
        }
    }

    private void gameLoop() {
        while(true) {
            frameStart = System.currentTimeMillis();

            long now;
            try {
                try {
                    // After the size refresh, bit 8 makes the next paint redo buffer and clip
                    // setup for the new size.
                    if (dirtyFlags != 0 && (dirtyFlags & 4) != 0) {
                        updateSize();
                        dirtyFlags &= -5;
                        dirtyFlags |= 8;
                    }

                    // The old reference is dropped before System.gc, so the collector can reclaim
                    // that screen if nothing else holds it.
                    if (currentScreen != pendingScreen) {
                        if (currentScreen != null) {
                            currentScreen = null;
                        }

                        System.gc();
                        currentScreen = pendingScreen;
                    }

                    long previous = lastFrameTime;
                    // A clock that stalls or goes backwards counts as 5 ms, so elapsed is always
                    // positive; those 5 ms are waited, so the game clock keeps to the real one.
                    if ((now = System.currentTimeMillis()) <= previous) {
                        now = previous + 5L;
                        Thread.sleep(5L);
                    }

                    int elapsed = (int)(now - previous);
                    // A gap over 2000 ms that showNotify did not cause, such as a 2500 ms stall,
                    // gives the current screen an interrupt and resume. frameDelta still reports
                    // the full gap.
                    if (!resumed && elapsed > 2000) {
                        lastFrameTime = previous;
                        currentScreen.interrupt();
                        currentScreen.resume();
                    }

                    resumed = false;
                    lastFrameTime = now;
                    frameDelta = elapsed;
                    ++frameCount;
                    this.processEvents();
                    System.currentTimeMillis();
                    currentScreen.update();
                    System.currentTimeMillis();
                    if ((stateFlags & 8) != 0) {
                        // gameType 2 replaces GameMidlet.canvas with a MODE_EXIT GameCanvas and
                        // the loop carries on. The canvas is sized to the splash when both splash
                        // dimensions are nonzero, and to the screen otherwise.
                        if (GameMidlet.gameType == 2) {
                            if (GameMidlet.splashWidth != 0 && GameMidlet.splashHeight != 0) {
                                GameMidlet.canvas = new GameCanvas(GameCanvas.MODE_EXIT, GameMidlet.splashWidth, GameMidlet.splashHeight, true);
                            } else {
                                GameMidlet.canvas = new GameCanvas(GameCanvas.MODE_EXIT, screenWidth, screenHeight, true);
                            }
                        } else {
                            // Every other type destroys the app and leaves the loop.
                            // notifyDestroyed runs whether destroyApp returns or throws.
                            try {
                                GameMidlet.instance.destroyApp(true);
                            } catch (MIDletStateChangeException e) {
                                GameMidlet.instance.notifyDestroyed();
                                break;
                            } catch (Throwable e) {
                                GameMidlet.instance.notifyDestroyed();
                                break;
                            }

                            GameMidlet.instance.notifyDestroyed();
                            break;
                        }
                    }

                    // repaint only schedules paint. The finally block below then waits for paint's
                    // notify.
                    this.repaint();
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Errors in a frame are printed and recorded in stateFlags bit 4, and the loop
                    // moves on to the next frame.
                    stateFlags |= 4;
                }
            } finally {
                // wait until paint() has finished the frame; a loop that leaves after destroying
                // the app asked for no paint, so it waits for none
                if ((stateFlags & 8) == 0 || GameMidlet.gameType == 2) {
                    try {
                        this.wait();
                    } catch (InterruptedException ignored) {
                    }
                }

            }

            // When a frame takes over 3000 ms, counting the wait for paint, a hide and show pair
            // runs. Where those notifications apply, this interrupts and resumes the screen and
            // resets input.
            if (GameMidlet.checkTimeEnabled && System.currentTimeMillis() - frameStart > 3000L) {
                this.hideNotify();
                this.showNotify();
            }
        }

    }

    /**
     * Runs under the same monitor as the game loop, so it never overlaps a frame's update.
     */
    public final synchronized void paint(Graphics graphics) {
        Graphics screenGraphics = null;
        Graphics target = graphics;
        System.currentTimeMillis();

        try {
            if (dirtyFlags != 0) {
                if ((dirtyFlags & 8) != 0) {
                    // When the platform does not double-buffer, frames are drawn into a
                    // screen-sized image and copied to the display in the finally block.
                    if (!this.isDoubleBuffered()) {
                        this.bufferImage = Image.createImage(screenWidth, screenHeight);
                        this.bufferGraphics = this.bufferImage.getGraphics();
                    }

                    TextRenderer.saveClip(graphics, TextRenderer.clipState);
                    dirtyFlags &= -9;
                }

                // Deferred full-screen setup for orientation 1. Bit 4 then makes the loop re-read
                // the size.
                if ((dirtyFlags & 1) != 0) {
                    if (orientation == 1 && !GameMidlet.noFullscreen) {
                        boolean fullScreen;
                        if (!GameMidlet.noFullscreen) {
                            fullScreen = true;
                        } else {
                            fullScreen = false;
                        }

                        this.setFullScreenMode(fullScreen);
                        dirtyFlags |= 4;
                    }
                    dirtyFlags &= -2;
                }
            }

            // Splash phase: each pass repaints and sleeps 500 ms, and mode counts the passes. With
            // mode starting at 0, five passes run and the sixth ends the phase. For gameType 2 and
            // 3, a black screen with a short text replaces the image.
            if (GameMidlet.sleepEnabled) {
                updateSize();
                if (GameMidlet.gameType != 2 && GameMidlet.gameType != 3) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (GameMidlet.splashImage == null) {
                        try {
                            GameMidlet.splashImage = Image.createImage("/carrier.png");
                        } catch (Exception ignored) {
                        }
                    }

                    graphics.drawImage(GameMidlet.splashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    if (GameMidlet.mode++ < 5) {
                        try {
                            this.repaint();
                            Thread.sleep(500L);
                        } catch (Exception ignored) {
                        }
                    } else {
                        GameMidlet.sleepEnabled = false;
                        GameMidlet.splashImage = null;
                    }
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    graphics.drawString("...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
                    if (GameMidlet.mode++ < 5) {
                        try {
                            this.repaint();
                            Thread.sleep(500L);
                        } catch (Exception ignored) {
                        }
                    } else {
                        GameMidlet.sleepEnabled = false;
                    }
                }
            } else {
                // With a buffer, the screen draws into it and the display graphics is kept for the
                // final copy.
                if (this.bufferGraphics != null) {
                    target = this.bufferGraphics;
                    screenGraphics = graphics;
                }

                // TextRenderer's clip state is restored before every screen paint. A pending
                // applyClip runs once, and then enabled is cleared.
                TextRenderer.restoreClip(target, TextRenderer.clipState);
                if (TextRenderer.enabled) {
                    TextRenderer.applyClip(target, TextRenderer.clipState, TextRenderer.savedState);
                    TextRenderer.enabled = false;
                }

                if (currentScreen != null) {
                    currentScreen.paint(target);
                    // In landscape the frame is still painted but then covered by a fixed notice.
                    // screenGraphics is cleared so the buffer copy does not draw over the notice.
                    if (landscape) {
                        screenGraphics = null;
                        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        graphics.setColor(16777215);
                        graphics.drawString("本游戏只适用于竖屏", this.getWidth() >> 1, this.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            stateFlags |= 4;
        } finally {
            // Clearing pressedKeys after every paint means each press is seen by exactly one
            // update.
            pressedKeys = 0;
            if (this.bufferGraphics != null && screenGraphics != null) {
                screenGraphics.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // Overlays the message on a 240x100 area at the top left of the display, over the
            // copied buffer.
            if (GameMidlet.needSaveError && MenuController.dataLoadFailed) {
                graphics.setClip(0, 0, 240, 100);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 100);
                graphics.setColor(16777215);
                graphics.drawString(message, 10, 10, 0);
            }

            // wake the game loop waiting for this frame
            notify();
        }

        System.currentTimeMillis();
    }

    /**
     * Reads orientation and four key codes from TextRenderer. Nonzero GameMidlet codes override
     * left, right and the fire key, while keySoftRight always comes from the table.
     */
    private static void loadConfig() {
        orientation = TextRenderer.getInt(636);
        keyLeft = TextRenderer.getShort(618);
        keyRight = TextRenderer.getShort(620);
        keyFire = TextRenderer.getShort(632);
        keySoftRight = TextRenderer.getShort(634);
        if (GameMidlet.leftKeyCode != 0) {
            keyLeft = GameMidlet.leftKeyCode;
        }

        if (GameMidlet.rightKeyCode != 0) {
            keyRight = GameMidlet.rightKeyCode;
        }

        if (GameMidlet.backKeyCode != 0) {
            keyFire = GameMidlet.backKeyCode;
        }

    }

    /**
     * Nonzero GameMidlet sizes override the canvas size, one dimension at a time.
     */
    private static void updateSize() {
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
        if (GameMidlet.screenWidth != 0) {
            screenWidth = GameMidlet.screenWidth;
        }

        if (GameMidlet.screenHeight != 0) {
            screenHeight = GameMidlet.screenHeight;
        }

    }

    /**
     * Width equal to height counts as landscape. That path backs out and resets the current screen,
     * if there is one. Returning to portrait does not reset it.
     */
    public final void sizeChanged(int width, int height) {
        if (width >= height) {
            landscape = true;
            if (currentScreen != null) {
                currentScreen.interrupt();
                currentScreen.resume();
            }
        } else {
            landscape = false;
        }

    }

}
