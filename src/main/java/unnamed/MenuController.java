/*
 * Runs the game's front-end menus as a screen state machine held in one shared instance. On each
 * update call, switchScreen applies any change from nextScreen to currentScreen, input is read
 * into step and OK/cancel fields, and the handler for the current screen runs; paint then draws
 * the layers that handler built. On entry, a handler calls buildScreen, which reads a stream of
 * ints to lay out Bounds nodes, register hit zones and note a jump table. resolveForwardScreen and
 * resolveBackScreen read that table when the player confirms or backs out. Selection indices are
 * pushed and popped on a small stack as screen numbers rise and fall, and list items slide in and
 * out with fixed-point motion before a jump is taken.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuController implements Widget {
    /**
     * Action bits in the pressed-key mask. readInput treats the OK bit or the left-alt bit as OK,
     * and the cancel bit or the right-alt bit as cancel; mapKey also produces the left-alt bit
     * from raw code 512.
     */
    private static final int LOGICAL_LEFT_ALT = 0x10000;
    private static final int LOGICAL_RIGHT_ALT = 0x800000;
    private static final int LOGICAL_CANCEL = 0x400000;
    private static final int LOGICAL_OK = 0x200000;

    /**
     * Created on the first getInstance call; every later call returns the same object.
     */
    private static MenuController instance;
    /**
     * Shared hit zones made in initGame with a 1x1 rectangle at (-1,-1). Several builders move
     * them with setRect, so each one sits where the most recent builder placed it.
     */
    public static HitZone sideButtonA;
    public static HitZone sideButtonB;
    public static HitZone cancelButton;
    public static HitZone confirmButton;
    /**
     * Set by interrupt and cleared in update by the left-alt bit. While set, update runs no screen
     * handler and paint draws only the black resume message.
     */
    public boolean resumePending;
    /**
     * Makes the full-screen splash hit zone get registered on the first timed splash screen only;
     * runTimedSplash clears it after registering.
     */
    public boolean introPending;
    /**
     * When true, runSlotPicker refreshes item images even in a frame with no vertical step.
     */
    public boolean forceRefresh;
    public Image splashImage;
    public Image footerImage;
    /**
     * Starts at -1 with nextScreen 1, so the first update switches into screen 1, pushes selection
     * 0 and marks the screen as just entered.
     */
    public int currentScreen;
    public int nextScreen;
    public boolean screenJustEntered;
    /**
     * Set once the loading steps on screen 5 all succeed. It arms the one-second wait on the first
     * successful frame only.
     */
    private boolean delayStarted;
    /**
     * Pressed-key mask from the last readInput; runNameEntry passes it unchanged to the text
     * field.
     */
    public int inputFlags;
    public boolean okPressed;
    public boolean cancelPressed;
    /**
     * Per-frame direction values from readInput, each -1, 0 or 1. scrollStep comes from held keys
     * rather than pressed keys, so it repeats while a key is held.
     */
    public int verticalStep;
    public int horizontalStep;
    public int scrollStep;
    /**
     * Number of update calls on screen 5 in which tryLoadStep returned false; drawProgressBar
     * divides it by loadTotal to get the bar length and the percentage.
     */
    private int loadAttempts;
    private int loadTotal;
    /**
     * Address of the next int in the screen data stream; each readInt advances it by 4 bytes.
     */
    private int readCursor;
    public int selectedIndex;
    /**
     * Saved selection indices, one per forward screen change. popScreen returns 0 when the stack
     * is empty.
     */
    private int[] screenStack;
    private int stackDepth;
    /**
     * Address just past the singleStep flag in the screen data, recorded at the end of
     * buildScreen.
     */
    private int jumpTable;
    /**
     * Item indices to skip in selection and layout. switchScreen empties the list by resetting
     * hiddenCount, so handlers fill it on entry before calling buildScreen.
     */
    private int[] hiddenItems;
    private int hiddenCount;
    /**
     * Read from the screen data. When true, the jump table has one forward entry at +0 and the
     * back entry at +4, whatever the selection.
     */
    private boolean singleStep;
    /**
     * First int of the current screen data. It picks the builder, and the value 9 marks a popup
     * built over the existing layers.
     */
    public int menuType;
    public Bounds backgroundLayer;
    public Bounds overlayLayer;
    public Bounds popupLayer;
    /**
     * Sixteen slots: the country grid uses all sixteen as flag sprites, lists use the first
     * itemCount, and popups use slots 0 and 1 for their two choices.
     */
    private Bounds[] itemNodes;
    private Bounds cursorNode;
    /**
     * Text ids for a row that shows one value at a time. Index 0 set to -1 by releaseResources
     * marks that no such row is built.
     */
    private int[] itemValues;
    public int itemCount;
    private boolean animateIn;
    /**
     * Per list item, [0] is the left sprite and [1] is the right sprite made by createItemNode;
     * both are swapped or re-framed as the selection moves.
     */
    public Bounds[][] itemParts;
    /**
     * Frame of the selected item's left sprite, cycling 0 to 9 in updateSelectionFrame.
     */
    public int blinkFrame;
    /**
     * Current x offsets in fixed point, with the pixel value shifted left by 10 bits. itemTargets
     * holds pixel goals and itemSpeeds the speeds. A -1 at index 0 of the targets means no
     * animated list exists.
     */
    private int[] itemPositions;
    private int[] itemTargets;
    private int[] itemSpeeds;
    /**
     * Which of the four country columns is shown first in the flag grid; it wraps through 0 to 3.
     */
    private int scrollColumn;
    public int cursorRow;
    public int cursorCol;
    /**
     * Latched true by animateItems once every item reaches its target. Handlers wait for it before
     * taking input or jumping.
     */
    public boolean allSettled;
    /**
     * transitionStarted marks the slide-out phase; transitionForward chooses between the forward
     * and back jump once the items settle.
     */
    public boolean transitionStarted;
    public boolean transitionForward;
    private Bounds nameField;
    private Bounds listNode;
    /**
     * Full text height and the visible height inside the padding, set by buildTextMenu and
     * compared by scrollList.
     */
    private int textHeight;
    private int viewHeight;
    private int listStep;
    private Bounds upArrow;
    private Bounds downArrow;
    /**
     * Colour passed to graphics.setColor before the full-screen fill in paint.
     */
    private int backgroundColor;
    /**
     * Background colours indexed by item or slot index; the four entries cover indices 0 to 3.
     */
    private int[] rowColors;
    private Bounds slotNodeA;
    private Bounds slotNodeB;
    /**
     * Step counter for the screens that spread their work over several update calls, one step per
     * call.
     */
    private int subStep;
    private boolean useSamsungSplash;
    /**
     * Set by loadMenuData when the settings store could not be opened or created; together with
     * GameMidlet.needSaveError it keeps screen 5 from moving on.
     */
    public static boolean dataLoadFailed;
    /**
     * Stays non-null after the first successful open, which makes later loadMenuData calls return
     * at once.
     */
    private static SaveFile saveStore;
    private String upsellUrl;
    /**
     * Checked only by buildTextMenu, together with currentScreen 31, to add top padding to the
     * heading.
     */
    public static boolean extraOptionsUnlocked;
    /**
     * When true, paint draws a full-screen overlay and handles its OK and cancel, runSlotPicker
     * ignores input, and buildTextMenu builds nothing.
     */
    public boolean splashDrawn;

    /**
     * Array sizes set hard limits: eight stack entries, eight hidden items, sixteen item nodes and
     * nine animated items.
     */
    private MenuController() {
        resumePending = false;
        introPending = true;
        forceRefresh = false;
        currentScreen = -1;
        nextScreen = 1;
        screenJustEntered = true;
        screenStack = new int[8];
        hiddenItems = new int[8];
        itemNodes = new Bounds[16];
        itemValues = new int[9];
        itemParts = new Bounds[9][2];
        itemPositions = new int[9];
        itemTargets = new int[9];
        itemSpeeds = new int[9];
        rowColors = new int[]{34871, 30312, 354972, 16754176};
        useSamsungSplash = false;
        splashDrawn = false;
    }

    /**
     * Lazily creates the single controller on the first call.
     */
    public static MenuController getInstance() {
        if (instance == null) {
            instance = new MenuController();
        }
        return instance;
    }

    // Maps raw key codes to action bits, except on the name entry screen.
    public final int mapKey(int flag) {
        // Example: raw code 256 becomes 4, which readInput turns into horizontalStep -1. Codes not
        // listed, and every code on screen 25, are returned unchanged.
        if (currentScreen != 25) {
            int mapped;
            switch(flag) {
                case 64:
                    mapped = 1;
                    break;
                case 256:
                    mapped = 4;
                    break;
                case 512:
                    mapped = LOGICAL_LEFT_ALT;
                    break;
                case 1024:
                    mapped = 8;
                    break;
                case 4096:
                    mapped = 2;
                    break;
                default:
                    return flag;
            }
            flag = mapped;
        }
        return flag;
    }

    public final void onKey(int flag, boolean pressed) {
    }

    /**
     * Polls the pressed-key mask once per update. When both directions are pressed, down (bit 2)
     * wins over up (bit 1) and left (bit 4) wins over right (bit 8). For example, a mask of 3
     * gives verticalStep 1.
     */
    public final void readInput() {
        this.inputFlags = TextRenderer.getPressedKeys();
        this.okPressed = (this.inputFlags & LOGICAL_OK) != 0 || (this.inputFlags & LOGICAL_LEFT_ALT) != 0;
        this.cancelPressed = (this.inputFlags & LOGICAL_CANCEL) != 0 || (this.inputFlags & LOGICAL_RIGHT_ALT) != 0;
        this.verticalStep = 0;
        if ((this.inputFlags & 2) != 0) {
            this.verticalStep = 1;
        } else if ((this.inputFlags & 1) != 0) {
            this.verticalStep = -1;
        }

        this.horizontalStep = 0;
        if ((this.inputFlags & 4) != 0) {
            this.horizontalStep = -1;
        } else if ((this.inputFlags & 8) != 0) {
            this.horizontalStep = 1;
        }

        this.scrollStep = 0;
        // Uses held keys, so a held key keeps scrollStep non-zero on every frame; scrollList paces
        // the actual movement with timer 7.
        if ((TextRenderer.getHeldKeys() & 2) != 0) {
            this.scrollStep = 1;
        } else if ((TextRenderer.getHeldKeys() & 1) != 0) {
            this.scrollStep = -1;
        }

    }

    /**
     * Runs on every update while on screen 1. The entry frame loads the data file, reads the app
     * properties and creates the four shared hit zones. Each frame after that polls two resource
     * references, and once both report ready it sets up fonts, colours, UI and strings and picks
     * the next screen.
     */
    private void initGame() {
        if (this.screenJustEntered) {
            TextRenderer.loadData(1, "/data.bin");
            this.useSamsungSplash = false;
            // Sets the flag that makes runTimedSplash go from screen 2 to screen 3 instead of
            // straight to screen 4.
            if (TextRenderer.getAppProperty("Allow-Samsung-Splash", "false").compareTo("true") == 0) {
                this.useSamsungSplash = true;
            }

            TextRenderer.getAppProperty("Allow-Draw-ActiveGroups", "false").compareTo("true");

            // upsellUrl is set only when the property is "true" and the link property is
            // non-empty; otherwise it keeps its previous value.
            String upsellEnabled = TextRenderer.getAppProperty("Glu-Upsell-Enabled", "false");
            if (upsellEnabled.compareTo("true") == 0) {
                String upsellLink = TextRenderer.getAppProperty("Glu-Upsell-Url", "");
                if (!upsellLink.equals("")) {
                    this.upsellUrl = upsellLink;
                }
            }

            // Each zone gets a 1x1 rectangle off the top-left edge until a builder calls setRect;
            // the last argument of create and the first of setState differ for each of the four
            // zones.
            sideButtonA = HitZone.create(-1, -1, 1, 1, 3);
            sideButtonA.setState(4, -1);
            sideButtonB = HitZone.create(-1, -1, 1, 1, 4);
            sideButtonB.setState(5, -1);
            cancelButton = HitZone.create(-1, -1, 1, 1, 5);
            cancelButton.setState(6, -1);
            confirmButton = HitZone.create(-1, -1, 1, 1, 6);
            confirmButton.setState(7, -1);
        }

        // With the short-circuit &&, the second reference is polled only once the first reports
        // ready. Until both are ready nextScreen stays 1, so this block runs again on the next
        // update.
        if (TextRenderer.loadNextRef(-2080178176) && TextRenderer.loadNextRef(-2080178164)) {
            // Denominator for the loading progress on screen 5; drawProgressBar divides by it, so
            // it must stay above zero.
            this.loadTotal = TextRenderer.countSequence(-2080178159) - 1 + 8 + 3 + 1;
            initColors();
            TextRenderer.selectFont(6);
            this.delayStarted = false;
            this.selectedIndex = 0;
            this.backgroundColor = 657930;
            if (Game.rootPanel == null) {
                Game.initUi();
            }

            Game.keyOffset = -2013265920;
            TextRenderer.loadData(2, "/strings_en.bin");
            // The sound prompt (screen 7) appears only when gameType is neither 2 nor 3 and sound
            // is available. Otherwise the sound setting is copied from the canvas and the flow
            // goes straight to splash screen 2.
            if (GameMidlet.gameType != 2 && GameMidlet.gameType != 3 && !GameMidlet.noSound) {
                this.nextScreen = 7;
            } else {
                Game.soundOn = GameCanvas.soundOn;
                this.nextScreen = 2;
            }

        }
    }

    /**
     * Registers two renderer entries, each linking one id to another with a small index.
     */
    private static void initColors() {
        TextRenderer.defineEntry(-2146828288, -2080309248, 5);
        TextRenderer.defineEntry(-2146828287, -2080243712, 6);
    }

    /**
     * The short-circuit chain stops at the first call that returns false. The method returns true
     * only when all four calls succeed in the same update, and each other call adds one to
     * loadAttempts, which moves the progress bar on screen 5.
     */
    private boolean tryLoadStep() {
        if (Game.initPlayers() && GameScreen.loadNextSave() && loadMenuData() && TextRenderer.loadNextRef(-2080178159)) {
            return true;
        }

        ++this.loadAttempts;
        return false;
    }

    /**
     * Always pauses sound.
     */
    public final void interrupt() {
        Game.pauseSound(true);
        // Past the first screen, with the interrupt option on, resumePending holds the game on the
        // resume screen.
        if (GameMidlet.interruptScreen && this.currentScreen > 1) {
            this.resumePending = true;
        }

    }

    /**
     * With the interrupt screen on, sound stays paused here; update restarts it once the player
     * dismisses the resume message with left-alt.
     */
    public final void resume() {
        if (!GameMidlet.interruptScreen) {
            Game.pauseSound(false);
        }

        TextRenderer.refresh();
    }

    /**
     * Order matters: switchScreen runs first, so screenJustEntered and the reset fields apply to
     * this frame's handler. readInput runs after the dispatcher, so the flags it reads are taken
     * after dispatch for this frame.
     */
    public final void update() {
        this.switchScreen();
        InputDispatcher.dispatchEvents();
        this.readInput();
        // While the resume message is up, no handler runs. Left-alt clears it, and on the listed
        // menu screens sound 0 is played again.
        if (GameMidlet.interruptScreen && this.resumePending) {
            if ((TextRenderer.getPressedKeys() & LOGICAL_LEFT_ALT) != 0) {
                this.resumePending = false;
                if (this.currentScreen == 8 || this.currentScreen == 9 || this.currentScreen == 10 || this.currentScreen == 11 || this.currentScreen == 13 || this.currentScreen == 13 || this.currentScreen == 17 || this.currentScreen == 18 || this.currentScreen == 19 || this.currentScreen == 20) {
                    Game.playSound(0, false);
                }
            }
            return;
        }

        // Screens 0 and 16 have no case and do nothing here. Screen 22 stops sound and resets the
        // renderer. Screen 29 calls openUpsell on every update while it stays current.
        switch(this.currentScreen) {
            case 1:
                this.runSplashStep();
                return;
            case 2:
                if (this.useSamsungSplash) {
                    this.runTimedSplash(-2146828286, -2080178167, 3);
                    return;
                }
                this.runTimedSplash(-2146828286, -2080178170, 4);
                return;
            case 3:
                this.runTimedSplash(-2146828284, -2080178170, 4);
                return;
            case 4:
                this.runTimedSplash(-2146828285, -2080178161, 5);
                return;
            case 5:
                this.runTimedSplash(-1, -1, -1);
                return;
            case 6:
                this.runLanguagePrompt();
                return;
            case 7:
                this.runSoundPrompt();
                return;
            case 8:
                this.runSlotPicker();
                return;
            case 9:
                this.runSlotConfirm();
                return;
            case 10:
                this.runItemSelect();
                return;
            case 11:
                this.runItemConfirm();
                return;
            case 12:
                this.runSpecialOption();
                return;
            case 13:
                this.runOptionsMenu();
                return;
            case 14:
                this.runSoundToggle();
                return;
            case 15:
                this.runResetRecords();
                return;
            case 17:
                this.runPracticeRecords();
                return;
            case 18:
                this.runTournamentRecords();
                return;
            case 19:
                this.runHelpTopics();
                return;
            case 20:
                this.runAboutScreen();
                return;
            case 21:
                this.runQuitPrompt();
                return;
            case 22:
                Game.stopSound();
                TextRenderer.resetState();
                return;
            case 23:
                this.runHelpTopic();
                return;
            case 24:
                this.runHelpScreen();
                return;
            case 25:
                this.runNameEntry();
                return;
            case 26:
                this.runCountryPicker();
                return;
            case 27:
                this.runStartEvent();
                return;
            case 28:
                this.runReturnToMenu();
                return;
            case 29:
                this.openUpsell();
                break;
            default:
                break;
        }
    }

    private void runSplashStep() {
        initGame();
    }

    /**
     * Horizontal keys pick a language. Only index 0 loads a string table, and OK then leaves the
     * screen.
     */
    private void runLanguagePrompt() {
        if (this.screenJustEntered) {
            this.buildScreen(-2079981568);
        }

        this.moveSelection(this.horizontalStep);
        if (this.okPressed) {
            Game.languageIndex = this.selectedIndex;
            switch(this.selectedIndex) {
                case 0:
                    Game.keyOffset = -2013265920;
                    TextRenderer.loadData(2, "/strings_en.bin");
                    break;
                default:
                    break;
            }
            this.nextScreen = 7;
            this.nextScreen = 2;
        }

    }

    /**
     * Horizontal choice; index 1 turns sound on, and the flow then goes to splash screen 2.
     */
    private void runSoundPrompt() {
        if (this.screenJustEntered) {
            this.buildScreen(-2079981557);
        }

        this.moveSelection(this.horizontalStep);
        if (this.okPressed) {
            Game.soundOn = this.selectedIndex == 1;
            this.nextScreen = 2;
        }

    }

    /**
     * On entry, builds a background from imageId and arms timer 0 for 3 seconds. Screens 2 to 4
     * advance to next once readyId has loaded and either OK is pressed or the timer has run out.
     * For example, screen 2 goes to 4, or to 3 and then 4 when the flag from initGame is set, and
     * 4 goes to 5. Screen 5 waits in waitForInput instead.
     */
    private void runTimedSplash(int imageId, int readyId, int next) {
        if (this.screenJustEntered) {
            this.initBackground(imageId);
            Game.setTimer(0, 3000L);
            if (this.introPending) {
                // The 240x320 zone covers the whole splash area, so a tap anywhere counts. It is
                // registered once for all the splash screens.
                HitZone splashZone = HitZone.create(0, 0, 240, 320, 7);
                splashZone.setState(10, -1);
                InputDispatcher.register("MENU_SPLASH", new HitZone[]{splashZone});
                InputDispatcher.activate("MENU_SPLASH");
                this.introPending = false;
            }
        }

        if (this.currentScreen == 5) {
            this.waitForInput(imageId);
        } else if (TextRenderer.loadNextRef(readyId) && (this.okPressed || Game.isTimerReady(0))) {
            TextRenderer.releaseImage(imageId);
            this.nextScreen = next;
        }

        // Clears both soft keys on every frame of the splash screens.
        Game.setSoftKeys(-1, -1);
    }

    /**
     * Loading wait for screen 5, run once per update. While tryLoadStep fails nothing else
     * happens. On the first success a one-second timer starts, and on later frames the screen
     * waits for that timer or for OK. It then frees the splash image and goes to screen 8.
     */
    private void waitForInput(int imageId) {
        if (this.tryLoadStep()) {
            if (!this.delayStarted) {
                this.delayStarted = true;
                Game.setTimer(0, 1000L);
                return;
            }

            if (!Game.isTimerReady(0) && !this.okPressed) {
                return;
            }

            if (imageId != -1) {
                TextRenderer.releaseImage(imageId);
            }

            // When both flags are set, the method returns on every frame and nextScreen never
            // changes, so the game stays on the loading screen.
            if (GameMidlet.needSaveError && dataLoadFailed) {
                return;
            }

            // Drops all menu nodes before the main menu, which builds its own layers on entry.
            this.releaseResources();
            this.nextScreen = 8;
        }
    }

    /**
     * Screen 8 acts as the root: the stack is cleared on entry, so backing out of deeper screens
     * restores selections relative to this menu. If none of the three slots has a stored trial
     * count (a value other than -1), item 2 is hidden.
     */
    private void runSlotPicker() {
        if (this.screenJustEntered) {
            this.clearScreenStack();

            boolean anySaved = false;
            for(int i = 0; i < 3; ++i) {
                GameScreen.selectGame(i, true);
                if (GameScreen.readTrialCount() != -1) {
                    anySaved = true;
                    break;
                }
            }

            if (!anySaved) {
                this.pushHidden(2);
            }

            this.buildScreen(GameMidlet.gameType == 2 ? -2079981527 : -2079981549);
            this.backgroundColor = 657930;
            Game.playSound(0, false);
        }

        // While the overlay is shown, this screen takes no input and runs no animation.
        if (!this.splashDrawn) {
            // Two phases. While transitionStarted is true, items slide toward the targets set by
            // resetAnimation, and the jump happens once all have settled. Otherwise the selection
            // moves, and OK starts a forward slide-out.
            if (this.transitionStarted) {
                this.animateItems();
                if (this.allSettled) {
                    if (this.transitionForward) {
                        this.nextScreen = this.resolveForwardScreen();
                    } else {
                        this.nextScreen = this.resolveBackScreen();
                    }
                }

            } else {
                this.moveSelection(this.verticalStep);
                // Image swaps happen only when the selection moved this frame or a refresh is
                // forced, not on every frame.
                if (this.verticalStep != 0 || this.forceRefresh) {
                    this.updateItemStates(this.selectedIndex);
                }

                if (this.allSettled) {
                    if (this.okPressed) {
                        this.transitionStarted = true;
                        this.transitionForward = true;
                        this.resetAnimation();
                    } else if (this.cancelPressed) {
                        this.transitionStarted = true;
                        this.transitionForward = false;
                        // On cancel the settled flag is set directly, so the next frame jumps back
                        // without waiting for a slide-out.
                        this.allSettled = true;
                    }

                }
            }
        }
    }

    /**
     * Screen 9: slots without a stored trial count are hidden, so the list shows only slots with
     * data, and currentItemIndex maps the visible selection back to a slot number.
     */
    private void runSlotConfirm() {
        if (this.screenJustEntered) {
            for(int i = 0; i < 3; ++i) {
                GameScreen.selectGame(i, true);
                if (GameScreen.readTrialCount() == -1) {
                    this.pushHidden(i);
                }
            }

            // Fills the two text buffers with the chosen slot's results, in mode false and mode
            // true, before the screen is built; the block below repeats this on every frame so the
            // texts follow the selection.
            GameScreen.selectGame(this.currentItemIndex(), false);
            TextRenderer.clearText(TextRenderer.resolveAddress(-2080047090));
            GameScreen.saveResult(-2080047090);
            GameScreen.selectGame(this.currentItemIndex(), true);
            TextRenderer.clearText(TextRenderer.resolveAddress(-2080047088));
            GameScreen.saveResult(-2080047088);
            this.buildScreen(-2079981437);
            Game.playSound(0, false);
        }

        GameScreen.selectGame(this.currentItemIndex(), false);
        TextRenderer.clearText(TextRenderer.resolveAddress(-2080047090));
        GameScreen.saveResult(-2080047090);
        GameScreen.selectGame(this.currentItemIndex(), true);
        TextRenderer.clearText(TextRenderer.resolveAddress(-2080047088));
        GameScreen.saveResult(-2080047088);
        if (this.transitionStarted) {
            this.animateItems();
            if (this.allSettled) {
                if (this.transitionForward) {
                    // Selects the chosen slot in mode true before the forward jump.
                    GameScreen.selectGame(this.currentItemIndex(), true);
                    this.nextScreen = this.resolveForwardScreen();
                } else {
                    this.nextScreen = this.resolveBackScreen();
                }
            }

        } else {
            this.moveSelection(this.verticalStep);
            // Background colour follows the real slot index, not the visible position.
            this.backgroundColor = this.rowColors[this.currentItemIndex()];
            this.updateSelectionFrame(this.selectedIndex);
            if (this.allSettled) {
                if (this.okPressed) {
                    this.transitionStarted = true;
                    this.transitionForward = true;
                } else {
                    if (!this.cancelPressed) {
                        return;
                    }

                    this.transitionStarted = true;
                    this.transitionForward = false;
                }

                this.resetAnimation();
            }

        }
    }

    /**
     * Screen 10: both result buffers are refreshed on every frame from selectedIndex, before any
     * input is handled, so the shown texts match the highlighted item.
     */
    private void runItemSelect() {
        GameScreen.selectGame(this.selectedIndex, false);
        TextRenderer.clearText(TextRenderer.resolveAddress(-2080047090));
        GameScreen.saveResult(-2080047090);
        GameScreen.selectGame(this.selectedIndex, true);
        TextRenderer.clearText(TextRenderer.resolveAddress(-2080047088));
        GameScreen.saveResult(-2080047088);
        if (this.screenJustEntered) {
            this.buildScreen(-2079981424);
            Game.playSound(0, false);
        }

        // The background layer is invalidated every frame because the result texts may have
        // changed.
        this.backgroundLayer.invalidate();
        if (this.transitionStarted) {
            this.animateItems();
            if (this.allSettled) {
                if (this.transitionForward) {
                    // Leaves the chosen slot selected in mode false for the next screen.
                    GameScreen.selectGame(this.selectedIndex, false);
                    this.nextScreen = this.resolveForwardScreen();
                } else {
                    this.nextScreen = this.resolveBackScreen();
                }
            }

        } else {
            this.moveSelection(this.verticalStep);
            this.backgroundColor = this.rowColors[this.selectedIndex];
            this.updateSelectionFrame(this.selectedIndex);
            if (this.allSettled) {
                if (this.okPressed) {
                    this.transitionStarted = true;
                    this.transitionForward = true;
                } else {
                    if (!this.cancelPressed) {
                        return;
                    }

                    this.transitionStarted = true;
                    this.transitionForward = false;
                }

                this.resetAnimation();
            }

        }
    }

    /**
     * Screen 11: like screen 10, but confirming a slot that already holds a trial count leads to
     * the popup on screen 12 instead of the jump-table entry.
     */
    private void runItemConfirm() {
        GameScreen.selectGame(this.selectedIndex, false);
        TextRenderer.clearText(TextRenderer.resolveAddress(-2080047090));
        GameScreen.saveResult(-2080047090);
        GameScreen.selectGame(this.selectedIndex, true);
        TextRenderer.clearText(TextRenderer.resolveAddress(-2080047088));
        GameScreen.saveResult(-2080047088);
        if (this.screenJustEntered) {
            this.buildScreen(-2079981400);
            Game.playSound(0, false);
        }

        this.backgroundLayer.invalidate();
        if (this.transitionStarted) {
            this.animateItems();
            if (this.allSettled) {
                if (this.transitionForward) {
                    GameScreen.selectGame(this.selectedIndex, true);
                    // At jump time the count is checked again: -1 means no stored count, so the
                    // forward table entry is used; any other value goes to screen 12.
                    if (GameScreen.readTrialCount() == -1) {
                        this.nextScreen = this.resolveForwardScreen();
                    } else {
                        this.nextScreen = 12;
                    }
                } else {
                    this.nextScreen = this.resolveBackScreen();
                }

            }
        } else {
            this.moveSelection(this.verticalStep);
            this.backgroundColor = this.rowColors[this.selectedIndex];
            this.updateSelectionFrame(this.selectedIndex);
            if (this.allSettled) {
                if (this.okPressed) {
                    this.transitionStarted = true;
                    this.transitionForward = true;
                    // When the slot already has a count, allSettled is set and the method returns
                    // before resetAnimation. The items keep their targets, and the next frame
                    // jumps straight to screen 12.
                    GameScreen.selectGame(this.selectedIndex, true);
                    if (GameScreen.readTrialCount() != -1) {
                        this.allSettled = true;
                        return;
                    }
                } else {
                    if (!this.cancelPressed) {
                        return;
                    }

                    this.transitionStarted = true;
                    this.transitionForward = false;
                }

                this.resetAnimation();
            }

        }
    }

    /**
     * Screen 12 popup: choice 1 clears the slot's trial count to -1 and saves it. Either choice
     * then follows the forward entry, and cancel follows the back entry.
     */
    private void runSpecialOption() {
        if (this.screenJustEntered) {
            this.buildScreen(-2079981387);
            // Tells the next list builder to put items straight at their targets instead of
            // sliding them in from the right; the builders reset it afterwards.
            this.animateIn = true;
        }

        this.moveSelection(this.horizontalStep);
        if (this.okPressed) {
            if (this.selectedIndex == 1) {
                GameScreen.writeTrialCount(-1);
                this.nextScreen = this.resolveForwardScreen();
                // Restores the selection saved on the stack before the next switchScreen runs,
                // which then pops or pushes again depending on the direction of the jump.
                this.selectedIndex = this.popScreen();
                GameScreen.flushSave();
            } else {
                this.nextScreen = this.resolveForwardScreen();
            }
        } else if (this.cancelPressed) {
            this.nextScreen = this.resolveBackScreen();
        }

    }

    private void runOptionsMenu() {
        if (this.screenJustEntered) {
            // Without sound, a different screen description is used and the menu sound is not
            // started.
            if (GameMidlet.noSound) {
                this.buildScreen(-2079981337);
            } else {
                this.buildScreen(-2079981351);
                Game.playSound(0, false);
            }
        }

        if (this.transitionStarted) {
            this.animateItems();
            if (this.allSettled) {
                if (this.transitionForward) {
                    this.nextScreen = this.resolveForwardScreen();
                } else {
                    this.nextScreen = this.resolveBackScreen();
                }
            }

        } else {
            this.moveSelection(this.verticalStep);
            this.updateSelectionFrame(this.selectedIndex);
            if (this.allSettled) {
                if (this.okPressed) {
                    this.transitionStarted = true;
                    this.transitionForward = true;
                } else {
                    if (!this.cancelPressed) {
                        return;
                    }

                    this.transitionStarted = true;
                    this.transitionForward = false;
                }

                this.resetAnimation();
            }
        }
    }

    private void runSoundToggle() {
        if (this.screenJustEntered) {
            // The current sound state is preset before buildScreen because the builder and
            // updateItemHighlight place the highlight from selectedIndex; switchScreen had just
            // reset it to 0.
            this.selectedIndex = Game.soundOn ? 1 : 0;
            this.buildScreen(-2079981325);
        }

        if (this.transitionStarted) {
            this.animateItems();
            if (this.allSettled) {
                if (this.transitionForward) {
                    this.nextScreen = this.resolveForwardScreen();
                } else {
                    this.nextScreen = this.resolveBackScreen();
                }
            }

        } else {
            this.moveSelection(this.verticalStep);
            this.updateSelectionFrame(this.selectedIndex);
            if (this.allSettled) {
                if (this.okPressed) {
                    this.transitionStarted = true;
                    this.transitionForward = true;
                    // The choice is applied on OK, before the slide-out; turning sound off also
                    // stops any playing sound at once.
                    Game.soundOn = this.selectedIndex == 1;
                    if (!Game.soundOn) {
                        Game.stopSound();
                    }
                } else {
                    if (!this.cancelPressed) {
                        return;
                    }

                    this.transitionStarted = true;
                    this.transitionForward = false;
                }

                this.resetAnimation();
            }

        }
    }

    private void runResetRecords() {
        if (this.screenJustEntered) {
            this.buildScreen(-2079981301);
        }

        if (this.transitionStarted) {
            this.animateItems();
            if (this.allSettled) {
                if (this.transitionForward) {
                    this.nextScreen = this.resolveForwardScreen();
                } else {
                    this.nextScreen = this.resolveBackScreen();
                }
            }

        } else {
            this.moveSelection(this.verticalStep);
            this.updateSelectionFrame(this.selectedIndex);
            if (this.allSettled) {
                if (this.okPressed) {
                    this.transitionStarted = true;
                    this.transitionForward = true;
                    // Choice 1 resets all three slots, selecting each in mode true and saving
                    // after each one.
                    if (this.selectedIndex == 1) {
                        for(int i = 0; i < 3; ++i) {
                            GameScreen.selectGame(i, true);
                            GameScreen.copySaveSlot(i);
                            GameScreen.flushSave();
                        }
                    }
                } else {
                    if (!this.cancelPressed) {
                        return;
                    }

                    this.transitionStarted = true;
                    this.transitionForward = false;
                }

                this.resetAnimation();
            }

        }
    }

    private void runPracticeRecords() {
        if (this.screenJustEntered) {
            // Keeps only the bottom stack entry, so backing out later restores the selection that
            // was saved at the base of the stack.
            this.stackDepth = 1;

            // Fills the three record buffers with each slot's values in mode false.
            // runTournamentRecords does the same with mode true.
            for(int i = 0; i < 3; ++i) {
                GameScreen.selectGame(i, false);
                GameScreen.saveResult(-2080047089 + i);
            }

            // Set explicitly because arriving here by a backward change would otherwise leave a
            // popped value.
            this.selectedIndex = 0;
            this.buildScreen(-2079981375);
            Game.playSound(0, false);
        }

        if (this.transitionStarted) {
            this.animateItems();
            if (this.allSettled) {
                if (this.transitionForward) {
                    this.nextScreen = this.resolveForwardScreen();
                } else {
                    this.nextScreen = this.resolveBackScreen();
                }
            }

        } else {
            this.moveSelection(this.verticalStep);
            this.updateSelectionFrame(this.selectedIndex);
            if (this.allSettled) {
                if (this.okPressed) {
                    this.transitionStarted = true;
                    this.transitionForward = true;
                } else {
                    if (!this.cancelPressed) {
                        return;
                    }

                    this.transitionStarted = true;
                    this.transitionForward = false;
                }

                this.resetAnimation();
            }

        }
    }

    /**
     * Screen 18: the same layout as screen 17, but the three result buffers are filled in mode
     * true and no sound is started on entry.
     */
    private void runTournamentRecords() {
        if (this.screenJustEntered) {
            this.stackDepth = 1;

            for(int i = 0; i < 3; ++i) {
                GameScreen.selectGame(i, true);
                GameScreen.saveResult(-2080047089 + i);
            }

            this.selectedIndex = 0;
            this.buildScreen(-2079981363);
        }

        if (this.transitionStarted) {
            this.animateItems();
            if (this.allSettled) {
                if (this.transitionForward) {
                    this.nextScreen = this.resolveForwardScreen();
                } else {
                    this.nextScreen = this.resolveBackScreen();
                }
            }

        } else {
            this.moveSelection(this.verticalStep);
            this.updateSelectionFrame(this.selectedIndex);
            if (this.allSettled) {
                if (this.okPressed) {
                    this.transitionStarted = true;
                    this.transitionForward = true;
                    // For choice 1 the method returns before resetAnimation. With allSettled
                    // already true, the next frame jumps without a slide-out.
                    if (this.selectedIndex == 1) {
                        return;
                    }
                } else {
                    if (!this.cancelPressed) {
                        return;
                    }

                    this.transitionStarted = true;
                    this.transitionForward = false;
                }

                this.resetAnimation();
            }

        }
    }

    /**
     * Screen 19: selection moves and jumps happen at once, with no slide transition.
     */
    private void runHelpTopics() {
        if (this.screenJustEntered) {
            this.buildScreen(-2079981288);
            Game.playSound(0, false);
        }

        this.moveSelection(this.verticalStep);
        this.updateSelectionFrame(this.selectedIndex);
        if (this.okPressed) {
            // Writes two ints at offsets 20 and 24 of the screen data block that runHelpTopic also
            // builds from, so that screen reads the chosen entries.
            int base = TextRenderer.resolveAddress(-2079981272);
            // Index 0 uses the general heading and body ids. Index k above 0 uses the topic bases
            // plus k-1; for example, index 3 picks the base ids plus 2.
            int headingId = Game.adjustKey(-2013265899);
            int bodyId = Game.adjustKey(-2013265812);
            if (this.selectedIndex > 0) {
                headingId = Game.adjustKey(-2013265903) + this.selectedIndex - 1;
                bodyId = Game.adjustKey(-2013265810) + this.selectedIndex - 1;
            }

            TextRenderer.setInt(base + 20, headingId);
            TextRenderer.setInt(base + 24, bodyId);
            // Stores the chosen topic as a game index, so index 0 leaves -1 here.
            GameScreen.gameIndex = this.selectedIndex - 1;
            this.nextScreen = this.resolveForwardScreen();
        } else if (this.cancelPressed) {
            this.nextScreen = this.resolveBackScreen();
        }

    }

    /**
     * Screen 20 places the two side zones at the top and bottom as scroll controls. The text
     * scrolls while a direction key is held, and only cancel leaves.
     */
    private void runAboutScreen() {
        if (this.screenJustEntered) {
            this.buildScreen(-2079981260);
            Game.playSound(0, false);
            sideButtonA.setRect(107, 24, 24, 15);
            sideButtonB.setRect(107, 304, 24, 15);
            InputDispatcher.register("MENU_ABOUT", new HitZone[]{sideButtonA, sideButtonB, Game.rightButton});
            InputDispatcher.activate("MENU_ABOUT");
        }

        this.scrollList(this.scrollStep);
        if (this.cancelPressed) {
            this.nextScreen = this.resolveBackScreen();
        }

    }

    /**
     * Screen 23 shows the help text that runHelpTopics pointed the screen data at; only cancel
     * leaves.
     */
    private void runHelpTopic() {
        if (this.screenJustEntered) {
            this.buildScreen(-2079981272);
        }

        this.scrollList(this.scrollStep);
        if (this.cancelPressed) {
            this.nextScreen = this.resolveBackScreen();
        }

    }

    /**
     * Screen 21: a popup that stops sound on entry; OK and cancel follow the forward and back
     * entries of the jump table.
     */
    private void runQuitPrompt() {
        if (this.screenJustEntered) {
            this.buildScreen(-2079981248);
            this.animateIn = true;
            Game.stopSound();
        }

        this.moveSelection(this.horizontalStep);
        if (this.okPressed) {
            this.nextScreen = this.resolveForwardScreen();
        } else if (this.cancelPressed) {
            this.nextScreen = this.resolveBackScreen();
        }

    }

    /**
     * Screen 24: the forward slide uses the jump table, but backing out picks screen 11 in trial
     * mode and screen 10 otherwise.
     */
    private void runHelpScreen() {
        if (this.screenJustEntered) {
            this.buildScreen(-2079981236);
        }

        if (this.transitionStarted) {
            this.animateItems();
            if (this.allSettled) {
                if (this.transitionForward) {
                    this.nextScreen = this.resolveForwardScreen();
                } else if (GameScreen.isTrialMode()) {
                    this.nextScreen = 11;
                } else {
                    this.nextScreen = 10;
                }
            }

        } else {
            this.moveSelection(this.verticalStep);
            this.updateSelectionFrame(this.selectedIndex);
            if (this.allSettled) {
                if (this.okPressed) {
                    this.transitionStarted = true;
                    this.transitionForward = true;
                } else {
                    if (!this.cancelPressed) {
                        return;
                    }

                    this.transitionStarted = true;
                    this.transitionForward = false;
                }

                this.resetAnimation();
            }
        }
    }

    /**
     * Passes keys to the name field; nameField is null except while the name entry screen is
     * built.
     */
    public final void sendKeyToNameField(int keys) {
        this.nameField.handleKey(keys);
    }

    private void runNameEntry() {
        if (this.screenJustEntered) {
            // Copies the stored name (up to 10 bytes) into the edit buffer before the screen is
            // built, because the builder binds the text field to that buffer.
            int nameAddress = GameScreen.saveAddress();
            TextRenderer.copyString(TextRenderer.resolveAddress(nameAddress), TextRenderer.resolveAddress(-2080047090), 10, true);
            this.buildScreen(-2079981223);
        }

        // Gets raw flags, because mapKey leaves key codes unmapped on this screen.
        this.nameField.handleKey(this.inputFlags);
        if (this.okPressed) {
            // On OK the edited buffer is written back as the name and saved. The field reference
            // is dropped on either exit.
            GameScreen.writeName(TextRenderer.resolveAddress(-2080047090));
            GameScreen.flushSave();
            this.nameField = null;
            this.nextScreen = this.resolveForwardScreen();
        } else if (this.cancelPressed) {
            this.nameField = null;
            this.nextScreen = this.resolveBackScreen();
        }

    }

    private void runCountryPicker() {
        if (this.screenJustEntered) {
            // selectedIndex is preloaded with the stored value from readCountry.
            this.selectedIndex = GameScreen.readCountry();
            this.buildScreen(-2079981215);
        }

        // Cursor movement and frame updates run every frame, before OK and cancel are checked.
        this.updateCursor();
        if (this.okPressed) {
            // The stored country is the row times 4 plus the grid column under the cursor. For
            // example, row 2 with scrollColumn 1 and cursorCol 3 gives column (1+3)%4 = 0, so
            // country 8.
            int column = (this.scrollColumn + this.cursorCol) % 4;
            GameScreen.writeCountry(this.cursorRow * 4 + column);
            GameScreen.flushSave();
            this.nextScreen = this.resolveForwardScreen();
        } else if (this.cancelPressed) {
            this.nextScreen = this.resolveBackScreen();
        }

    }

    /**
     * Screen 27 hands over to gameplay in three update calls: free the menu images, release the
     * menu nodes, then create the game scene and move to screen 28.
     */
    private void runStartEvent() {
        if (this.screenJustEntered) {
            Game.stopSound();
            this.subStep = 0;
        }

        switch(this.subStep) {
            case 0:
                TextRenderer.releaseImages(-2080178159);
                // Garbage collection with a short sleep after freeing images, before the next step
                // allocates again.
                System.gc();

                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }

                Game.setSoftKeys(-1, -1);
                ++this.subStep;
                return;
            case 1:
                this.releaseResources();
                ++this.subStep;
                return;
            case 2:
                TextRenderer.setScene(GameScreen.createScene());
                this.nextScreen = 28;
                break;
            default:
                break;
        }

    }

    /**
     * Screen 28 returns from gameplay: release the scene, reload the menu resources over as many
     * updates as loadNextRef needs, then empty the stack and go to screen 8.
     */
    private void runReturnToMenu() {
        if (this.screenJustEntered) {
            this.subStep = 0;
        }

        switch(this.subStep) {
            case 0:
                GameScreen.releaseScene();
                System.gc();

                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }

                TextRenderer.resetRef(-2080178159);
                Game.setSoftKeys(-1, -1);
                ++this.subStep;
                return;
            case 1:
                if (TextRenderer.loadNextRef(-2080178159)) {
                    ++this.subStep;
                    return;
                }
                break;
            case 2:
                this.stackDepth = 0;
                // Going from 28 to 8 is a backward change, so switchScreen pops; with the stack
                // emptied here the pop returns 0 and the main menu starts on its first item.
                this.nextScreen = 8;
                break;
            default:
                break;
        }

    }

    /**
     * The direction of a change is set by screen numbers. A higher number pushes the current
     * selection and starts the new screen at 0, and a lower number pops the saved one. For
     * example, 8 to 13 saves the main-menu selection, and 13 back to 8 restores it.
     */
    private void switchScreen() {
        if (this.nextScreen != this.currentScreen) {
            if (this.nextScreen < this.currentScreen) {
                this.selectedIndex = this.popScreen();
            } else {
                this.pushScreen(this.selectedIndex);
                this.selectedIndex = 0;
            }
            // Hidden items, the slide state and the blink frame are all reset for the new screen
            // before its handler runs.
            this.hiddenCount = 0;
            this.transitionStarted = false;
            this.blinkFrame = 0;
            this.allSettled = false;
            // screenJustEntered is true for exactly one update call after a change. The next
            // call clears it.
            this.screenJustEntered = true;
            this.currentScreen = this.nextScreen;
            return;
        }

        this.screenJustEntered = false;
    }

    private void pushScreen(int value) {
        // The stack holds eight entries. runSlotPicker, runPracticeRecords, runTournamentRecords and
        // runReturnToMenu reset the depth.
        this.screenStack[this.stackDepth++] = value;
    }

    /**
     * Returns 0 when the stack is empty instead of reading below it.
     */
    private int popScreen() {
        int value = 0;
        if (this.stackDepth > 0) {
            value = this.screenStack[--this.stackDepth];
        }
        return value;
    }

    private void clearScreenStack() {
        this.stackDepth = 0;
    }

    private int resolveForwardScreen() {
        // After buildScreen, jumpTable points at a table of screen numbers. With singleStep
        // there is one forward entry at +0 and the back entry at +4. Otherwise there is one
        // forward entry per item, indexed by currentItemIndex, followed by the back entry.
        if (this.singleStep) {
            return TextRenderer.getInt(this.jumpTable);
        } else {
            return TextRenderer.getInt(this.jumpTable + this.currentItemIndex() * 4);
        }
    }

    /**
     * The back entry sits after the forward entries. Example: on screen 9 with two visible slots
     * and one hidden, visibleItemCount is 3, so the back entry is read at offset 12.
     */
    private int resolveBackScreen() {
        return this.singleStep ? TextRenderer.getInt(this.jumpTable + 4) : TextRenderer.getInt(this.jumpTable + this.visibleItemCount() * 4);
    }

    /**
     * Has room for eight entries; the list is emptied only by switchScreen.
     */
    private void pushHidden(int index) {
        this.hiddenItems[this.hiddenCount++] = index;
    }

    public final boolean isHidden(int index) {
        for(int i = 0; i < this.hiddenCount; ++i) {
            if (index == this.hiddenItems[i]) {
                return true;
            }
        }

        return false;
    }

    /**
     * On screen 9 the visible position is turned into a slot index by counting the slots that are
     * not hidden. Example: with slot 0 hidden and selectedIndex 0, slot 0 is skipped and slot 1
     * makes the count 0, so 1 is returned. It returns -1 when no slot matches.
     */
    private int currentItemIndex() {
        if (this.currentScreen == 9) {
            int count;
            if ((count = this.visibleItemCount()) == 0) {
                return 0;
            }

            int visible = -1;

            for(int i = 0; i < count; ++i) {
                if (!this.isHidden(i)) {
                    ++visible;
                }

                if (this.selectedIndex == visible) {
                    return i;
                }
            }

            return -1;
        }

        return this.selectedIndex;
    }

    /**
     * Returns 0 when no list or value row is built. On screen 9 the builder removed hidden slots
     * from itemCount, so they are added back here to size the jump table.
     */
    private int visibleItemCount() {
        if (this.itemNodes[0] == null && this.itemValues[0] == -1) {
            return 0;
        }

        if (this.currentScreen == 9) {
            return this.itemCount + this.hiddenCount;
        }

        return this.itemCount;
    }

    /**
     * Callers need itemCount above zero, since it is the modulus. Adding count before the modulo
     * keeps the result non-negative: with three items, index 0 and direction -1 give (0-1+3)%3 =
     * 2. The loop steps again whenever it lands on a hidden item.
     */
    public final void moveSelection(int direction) {
        int count = this.itemCount - 0;

        do {
            this.selectedIndex = (this.selectedIndex + direction + count) % count;
        } while (this.isHidden(this.currentItemIndex()));

        // After the move, the highlight targets are updated and the slide advances by one step in
        // the same frame.
        this.updateItemHighlight(this.selectedIndex);
        this.animateItems();
    }

    /**
     * Vertical keys wrap the row through 0 to 3. Horizontal keys move the cursor within columns 0
     * to 3, and pushing past an edge scrolls the strip one column instead, with scrollColumn
     * wrapping. For example, cursorCol 3 and scrollColumn 0 with a right press keep the cursor at
     * 3 and set scrollColumn to 1.
     */
    private void updateCursor() {
        boolean moved = false;
        if (this.verticalStep != 0) {
            this.cursorRow = (this.cursorRow + this.verticalStep + 4) % 4;
        } else if (this.horizontalStep < 0) {
            --this.cursorCol;
            if (this.cursorCol < 0) {
                --this.scrollColumn;
                this.cursorCol = 0;
                moved = true;
                if (this.scrollColumn < 0) {
                    this.scrollColumn = 3;
                }
            }
        } else if (this.horizontalStep > 0) {
            ++this.cursorCol;
            if (this.cursorCol >= 4) {
                ++this.scrollColumn;
                this.cursorCol = 3;
                moved = true;
                if (this.scrollColumn >= 4) {
                    this.scrollColumn = 0;
                }
            }
        }

        // The visible flag grid scrolls horizontally, so each cell's frame is remapped.
        if (moved) {
            for(int row = 0; row < 4; ++row) {
                for(int col = 0; col < 4; ++col) {
                    Bounds node = this.itemNodes[row * 4 + col];
                    int column = (this.scrollColumn + col) % 4;
                    node.getSprite().setFrame(row * 4 + column);
                }
            }
        }

        int column = (this.scrollColumn + this.cursorCol) % 4;
        // The label under the grid shows the name entry for the country now under the cursor.
        this.cursorNode.setContent(Game.adjustKey(-2013265890) + this.cursorRow * 4 + column);
        this.backgroundLayer.invalidate();
    }

    /**
     * Scrolls only when the text is taller than the view and timer 7 has run out; re-arming it for
     * 150 ms sets the repeat rate. The offset is minus step times the line height, so a down step
     * moves the content up by one line.
     */
    public final void scrollList(int step) {
        if (step == 0) {
            return;
        }

        if (this.viewHeight < this.textHeight && Game.isTimerReady(7)) {
            Game.setTimer(7, 150L);
            this.updateArrows(this.listNode.scroll(0, -step * this.listStep));
        }
    }

    /**
     * When the scroll call returns true, one arrow is shown according to whether the scroll
     * position is above zero; when it returns false, both arrows are shown.
     */
    private void updateArrows(boolean scrolled) {
        if (scrolled) {
            if (this.listNode.getScrollY() > 0) {
                this.upArrow.setVisible(true);
                this.downArrow.setVisible(false);
            } else {
                this.upArrow.setVisible(false);
                this.downArrow.setVisible(true);
            }
        } else {
            this.upArrow.setVisible(true);
            this.downArrow.setVisible(true);
        }
    }

    /**
     * Public form of the popup input loop: returns 1 after a forward jump is set, -1 after a back
     * jump, and 0 when neither OK nor cancel was pressed.
     */
    public final int handlePopupInput() {
        this.moveSelection(this.horizontalStep);
        if (this.okPressed) {
            this.nextScreen = this.resolveForwardScreen();
            return 1;
        } else if (this.cancelPressed) {
            this.nextScreen = this.resolveBackScreen();
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * The overlay is twice the screen width, which leaves room for list items whose start
     * positions lie beyond the right edge.
     */
    public final void createLayers() {
        this.releaseResources();
        this.overlayLayer = Bounds.create(0, 0, TextRenderer.getScreenWidth() * 2, TextRenderer.getScreenHeight());
        this.backgroundLayer = Bounds.create(0, 0, TextRenderer.getScreenWidth(), TextRenderer.getScreenHeight());
    }

    /**
     * Also resets the -1 markers at index 0 of the value and animation arrays;
     * updateItemHighlight, animateItems and visibleItemCount test those markers to tell that no
     * list is built. The overlay is not cleared here, since createLayers replaces it.
     */
    public final void releaseResources() {
        this.backgroundLayer = null;
        this.popupLayer = null;

        for(int i = 0; i < this.itemNodes.length; ++i) {
            this.itemNodes[i] = null;
        }

        this.cursorNode = null;
        this.itemValues[0] = -1;
        this.listNode = null;

        for(int i = 0; i < this.itemParts.length; ++i) {
            for(int j = 0; j < this.itemParts[i].length; ++j) {
                this.itemParts[i][j] = null;
            }
        }

        this.itemPositions[0] = -1;
        this.itemTargets[0] = -1;
        this.itemSpeeds[0] = -1;
        this.slotNodeA = null;
        this.slotNodeB = null;
        // Garbage collection plus a 50 ms sleep after dropping the nodes, before new ones are
        // allocated.
        System.gc();

        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }

    }

    /**
     * A screen id of -1 gives layers with no background sprite.
     */
    private void initBackground(int imageId) {
        this.createLayers();
        if (imageId != -1) {
            Bounds panel = Bounds.addPanel(this.backgroundLayer, 0);
            Bounds.addSprite(panel, imageId);
        }

        this.backgroundColor = 16448250;
    }

    public final void buildScreen(int address) {
        // Screen data is a flat stream of ints. It holds the menu type, the builder's own fields,
        // two ints for Game.setSoftKeys, the singleStep flag, and then the jump table. Each builder
        // must read exactly its own fields, including ones it discards, or every later read lands
        // on the wrong int.
        this.readHeader(address);
        this.menuType = this.readInt();
        // A popup (type 9) keeps the previous screen's layers, so paint draws the popup layer over
        // them.
        if (this.menuType != 9) {
            this.createLayers();
        }

        switch(this.menuType) {
            case 0:
                this.buildHelpMenu(this.backgroundLayer);
                break;
            case 1:
                this.buildLanguageMenu(this.backgroundLayer);
                break;
            case 2:
                this.buildNameMenu(this.backgroundLayer);
                break;
            case 3:
                this.buildTextMenu(this.backgroundLayer);
                break;
            case 4:
                this.buildMainMenuItems(this.backgroundLayer);
                break;
            case 5:
                this.buildEventMenu();
                break;
            case 6:
                this.buildCountryMenu(this.backgroundLayer);
                break;
            case 7:
                this.buildProfileMenu(this.backgroundLayer);
                break;
            case 8:
                this.buildVolumeMenu(this.backgroundLayer);
                break;
            case 9:
                this.buildPopupMenu(true);
                break;
            case 10:
                this.buildRecordMenu(this.backgroundLayer);
                break;
            default:
                break;
        }

        // These three reads must come after the builder, because each builder consumes its own
        // fields first.
        Game.setSoftKeys(this.readInt(), this.readInt());
        this.singleStep = this.readInt() == 1;
        this.updateItemHighlight(this.selectedIndex);
        // Now points at the first jump-table entry.
        this.jumpTable = this.readCursor;
    }

    private void readHeader(int address) {
        this.readCursor = TextRenderer.resolveAddress(address);
    }

    private int readInt() {
        int value = TextRenderer.getInt(this.readCursor);
        this.readCursor += 4;
        return value;
    }

    /**
     * Stream layout: a background image id, the item count, then a frame and a text id per item.
     * The selected item aims at 0% of the width and the others at 12%. When not preset by
     * animateIn, item i starts at 100+(count-i)*10 percent; for example, with three items they
     * start at 130, 120 and 110 percent, so earlier items travel farther.
     */
    private void buildMainMenuItems(Bounds parent) {
        Bounds root = Bounds.addPanel(parent, 0);
        Bounds.addSprite(root, this.readInt());
        Bounds logo = Bounds.addSprite(root, -2146828283);
        logo.setAlign(Graphics.TOP | Graphics.HCENTER);
        Bounds listClip = Bounds.addColumn(this.overlayLayer, true);
        Bounds.addSpacer(listClip);
        this.itemCount = this.readInt();

        for(int i = 0; i < this.itemCount; ++i) {
            this.itemTargets[i] = TextRenderer.percentOfWidth(i == this.selectedIndex ? 0 : 12);
            if (this.animateIn) {
                // Shifted left by 10 bits into the fixed-point form that animateItems uses.
                this.itemPositions[i] = this.itemTargets[i] << 10;
            } else {
                this.itemPositions[i] = TextRenderer.percentOfWidth(100 + (this.itemCount - i) * 10) << 10;
                this.itemSpeeds[i] = 600000;
            }

            int imageA = -2146828278;
            int frameA = this.readInt();
            int imageB = -2146828281;
            if (i == this.selectedIndex) {
                imageA = -2146828277;
                imageB = -2146828280;
            } else if (this.isHidden(i)) {
                imageA = -2146828276;
                frameA = 0;
                imageB = -2146828279;
            }

            this.itemNodes[i] = createItemNode(listClip, this.itemPositions[i] >> 10, imageA, frameA, imageB, 0, Game.adjustKey(this.readInt()), this.itemParts[i]);
        }

        this.animateIn = false;
        Bounds.addGap(listClip, 1, 16);
        // Item zones are stacked upward from y 302 in 15-pixel rows; with four items the first
        // starts at 242. Each reports 100 plus its index. The two extra slots hold the right and
        // left soft buttons.
        HitZone[] zones = new HitZone[this.itemCount + 2];

        for(int i = 0; i < zones.length - 2; ++i) {
            zones[i] = HitZone.create(27, 302 - 15 * this.itemCount + 15 * i, 213, 15, 100 + i);
            zones[i].setState(8, -1);
        }

        zones[this.itemCount + 1] = Game.leftButton;
        zones[this.itemCount] = Game.rightButton;
        InputDispatcher.register("MAIN_MENU", zones);
        InputDispatcher.activate("MAIN_MENU");
    }

    /**
     * Builds a row with sprite A, then a panel holding sprite B and the text. Frames are taken
     * modulo each sprite's frame count, so larger numbers wrap. When slots is given, it receives
     * the two sprites for later image and frame changes.
     */
    private static Bounds createItemNode(Bounds parent, int x, int imageA, int frameA, int imageB, int frameB, int textId, Bounds[] slots) {
        Bounds item = Bounds.addRow(parent, false);
        item.setAlign(Graphics.LEFT);
        item.setOffsetX(x);
        Bounds labelA = Bounds.addSprite(item, imageA);
        labelA.getSprite().setFrame(frameA % labelA.getSprite().frameCount);
        if (slots != null) {
            slots[0] = labelA;
        }

        Bounds inner = Bounds.addPanel(item, 0);
        Bounds labelB = Bounds.addSprite(inner, imageB);
        labelB.getSprite().setFrame(frameB % labelB.getSprite().frameCount);
        if (slots != null) {
            slots[1] = labelB;
        }

        Bounds marker = Bounds.addText(inner, textId, 16);
        marker.setFont(6);
        return item;
    }

    /**
     * Stream layout: two ints that are read and ignored, a header text id, the item count, then an
     * image, a frame and a text id for every item. Hidden items still consume their three ints so
     * the stream stays aligned. Shown items are packed into indices i minus skipped.
     */
    private void buildEventMenu() {
        Bounds.addSprite(this.backgroundLayer, backgroundImage());
        Bounds outer = Bounds.addColumn(this.overlayLayer, true);
        Bounds wrap = Bounds.addRow(outer, true);
        Bounds clip = Bounds.addColumn(wrap, false);
        clip.setAlign(Graphics.TOP);
        Bounds.addSpacer(wrap);
        Bounds.addRow(outer, false);
        // Background colour follows the selection at build time.
        this.backgroundColor = this.rowColors[this.selectedIndex];
        this.readInt();
        this.readInt();
        createItemNode(clip, 0, -2146828274, 0, -2146828273, 0, this.readInt(), null);
        Bounds.addSpacer(clip);
        Bounds.addSprite(clip, -2146828272);
        Bounds.addSpacer(clip);
        TextRenderer.selectFont(6);
        // Two full-width boxes show the text buffers that the slot handlers refresh each frame;
        // runSlotConfirm fills them before building.
        this.slotNodeA = Bounds.addBox(clip, TextRenderer.getScreenWidth(), TextRenderer.getLineHeight(), 657930);
        Bounds rowA = Bounds.addRow(this.slotNodeA, true);
        Bounds labelA = Bounds.addText(rowA, Game.adjustKey(-2013265823), 16);
        labelA.setFont(6);
        labelA.setOffsetX(2);
        Bounds.addSpacer(rowA);
        Bounds valueA = Bounds.addText(rowA, -2080047090, 16);
        valueA.setFont(6);
        valueA.setOffsetY(4);
        Bounds.addSpacer(clip);
        this.slotNodeB = Bounds.addBox(clip, TextRenderer.getScreenWidth(), TextRenderer.getLineHeight(), 657930);
        Bounds rowB = Bounds.addRow(this.slotNodeB, true);
        Bounds labelB = Bounds.addText(rowB, Game.adjustKey(-2013265822), 16);
        labelB.setFont(6);
        labelB.setOffsetX(2);
        Bounds.addSpacer(rowB);
        Bounds valueB = Bounds.addText(rowB, -2080047088, 16);
        valueB.setFont(6);
        valueB.setOffsetY(4);
        Bounds.addSpacer(clip);
        this.itemCount = this.readInt();
        int visibleCount = this.itemCount;

        for(int i = 0; i < this.itemCount; ++i) {
            if (this.isHidden(i)) {
                --visibleCount;
            }
        }

        // With only one visible item, an extra spacer is added.
        if (visibleCount == 1) {
            Bounds.addSpacer(clip);
        }

        int skipped = 0;

        // Example: three items with item 0 hidden give item 1 at index 0 and item 2 at index 1,
        // and itemCount becomes 2 afterwards.
        for(int i = 0; i < this.itemCount; ++i) {
            this.itemTargets[i - skipped] = TextRenderer.percentOfWidth(i == this.selectedIndex ? 0 : 12);
            if (this.animateIn) {
                this.itemPositions[i - skipped] = this.itemTargets[i - skipped] << 10;
            } else {
                this.itemPositions[i - skipped] = TextRenderer.percentOfWidth(100 + (this.itemCount - (i - skipped)) * 10) << 10;
                this.itemSpeeds[i - skipped] = 600000;
            }

            int imageA = this.readInt();
            int frameA = this.readInt();
            int textId = Game.adjustKey(this.readInt());
            if (this.isHidden(i)) {
                ++skipped;
            } else {
                this.itemNodes[i - skipped] = createItemNode(outer, this.itemPositions[i - skipped] >> 10, imageA, frameA, -2146828273, 0, textId, this.itemParts[i - skipped]);
            }
        }

        this.animateIn = false;
        this.itemCount -= skipped;
        Bounds.addGap(outer, 1, 16);
        HitZone[] zones = new HitZone[this.itemCount + 2];

        for(int i = 0; i < zones.length - 2; ++i) {
            zones[i] = HitZone.create(27, 302 - 20 * instance.itemCount + 20 * i, 213, 20, 100 + i);
            zones[i].setState(8, -1);
        }

        zones[this.itemCount + 1] = Game.leftButton;
        zones[this.itemCount] = Game.rightButton;
        InputDispatcher.register("MENU_CHOSE_AN_EVENT", zones);
        InputDispatcher.activate("MENU_CHOSE_AN_EVENT");
    }

    /**
     * Header rows show trial or full mode and the current game index, followed by the stored
     * country's flag and name and the player name. Items always slide in from the right to 12% of
     * the width; the animateIn flag is not checked here.
     */
    private void buildProfileMenu(Bounds parent) {
        Bounds root = Bounds.addPanel(parent, Graphics.HCENTER | Graphics.VCENTER);
        Bounds.addSprite(root, backgroundImage());
        Bounds list = Bounds.addColumn(root, true);
        if (GameScreen.isTrialMode()) {
            createItemNode(list, 0, -2146828278, 1, -2146828281, 0, Game.adjustKey(-2013265911), null);
        } else {
            createItemNode(list, 0, -2146828278, 0, -2146828281, 0, Game.adjustKey(-2013265912), null);
        }

        // The frame is computed from gameIndex plus 1, so a gameIndex of -1, as set for help index
        // 0, gives frame 0.
        createItemNode(list, 0, -2146828274, (GameScreen.gameIndex + 1) * 10, -2146828273, GameScreen.gameIndex + 1, Game.adjustKey(-2013265903) + GameScreen.gameIndex, null);
        int country = GameScreen.readCountry();
        int playerAddr = GameScreen.saveAddress();
        Bounds infoRow = Bounds.addRow(list, true);
        Bounds infoColumn = Bounds.addColumn(infoRow, true);
        Bounds.addSpacer(infoColumn);
        Bounds countryRow = Bounds.addRow(infoColumn, false);
        Bounds.addSpacer(countryRow);
        Bounds flag = Bounds.addSprite(countryRow, -2146828264);
        flag.getSprite().setFrame(country);
        Bounds.addSpacer(countryRow);
        Bounds countryName = Bounds.addText(countryRow, Game.adjustKey(-2013265890) + country, 0);
        countryName.setFont(6);
        Bounds.addSpacer(countryRow);
        Bounds.addSpacer(infoColumn);
        Bounds nameRow = Bounds.addRow(infoColumn, false);
        Bounds.addSpacer(nameRow);
        Bounds nameLabel = Bounds.addText(nameRow, Game.adjustKey(-2013265826), 0);
        nameLabel.setFont(6);
        Bounds.addSpacer(nameRow);
        Bounds nameValue = Bounds.addText(nameRow, playerAddr, 0);
        nameValue.setFont(6);
        Bounds.addSpacer(nameRow);
        Bounds.addSpacer(infoColumn);
        Bounds.addSpacer(list);
        this.itemCount = this.readInt();

        for(int i = 0; i < this.itemCount; ++i) {
            this.itemPositions[i] = TextRenderer.percentOfWidth(100 + (this.itemCount - i) * 10) << 10;
            this.itemTargets[i] = TextRenderer.percentOfWidth(12);
            this.itemSpeeds[i] = 600000;
            this.itemNodes[i] = createItemNode(list, this.itemPositions[i] >> 10, -2146828274, 0, -2146828273, 0, Game.adjustKey(this.readInt()), this.itemParts[i]);
        }

        Bounds.addGap(list, 1, 16);
        HitZone[] zones = new HitZone[this.itemCount + 2];

        for(int i = 0; i < zones.length - 2; ++i) {
            zones[i] = HitZone.create(27, 302 - 20 * this.itemCount + 20 * i, 213, 20, 100 + i);
            zones[i].setState(8, -1);
        }

        zones[this.itemCount + 1] = Game.leftButton;
        zones[this.itemCount] = Game.rightButton;
        InputDispatcher.register("PROFILE_MENU", zones);
        InputDispatcher.activate("PROFILE_MENU");
    }

    /**
     * Stream layout: two pairs of title frame and text id, the item count, then one text id per
     * item. Text ids are read even when the frame is -1, which only skips building the row.
     */
    private void buildVolumeMenu(Bounds parent) {
        Bounds root = Bounds.addPanel(parent, Graphics.HCENTER | Graphics.VCENTER);
        Bounds.addSprite(root, -2146828271);
        Bounds list = Bounds.addColumn(root, true);
        int titleA = this.readInt();
        int textA = Game.adjustKey(this.readInt());
        if (titleA != -1) {
            createItemNode(list, 0, -2146828278, titleA, -2146828281, 0, textA, null);
        }

        int titleB = this.readInt();
        int textB = Game.adjustKey(this.readInt());
        if (titleB != -1) {
            createItemNode(list, 0, -2146828274, 0, -2146828273, 0, textB, null);
        }

        this.upArrow = Bounds.addSprite(list, -2146828275);
        this.upArrow.getSprite().setFrame(0);
        Bounds.addSpacer(list);
        this.downArrow = Bounds.addSprite(list, -2146828275);
        this.downArrow.getSprite().setFrame(1);
        Bounds volumeRow = Bounds.addRow(list, false);
        Bounds.addSpacer(volumeRow);
        int volume = Game.getVolume();
        // The volume is written as a two-digit decimal into a text buffer that the text node below
        // displays.
        int volumeAddr = TextRenderer.resolveAddress(-2080047085);
        TextRenderer.clearText(volumeAddr);
        TextRenderer.writeDecimal(volumeAddr, volume, 2, true);
        this.cursorNode = Bounds.addText(volumeRow, -2080047085, 0);
        this.cursorNode.setFont(6);
        Bounds unitLabel = Bounds.addText(volumeRow, Game.adjustKey(-2080047084), 0);
        unitLabel.setFont(6);
        Bounds.addSpacer(volumeRow);
        this.itemCount = this.readInt();

        for(int i = 0; i < this.itemCount; ++i) {
            this.itemPositions[i] = TextRenderer.percentOfWidth(100 + (this.itemCount - i) * 10) << 10;
            this.itemTargets[i] = TextRenderer.percentOfWidth(12);
            this.itemSpeeds[i] = 600000;
            this.itemNodes[i] = createItemNode(list, this.itemPositions[i] >> 10, -2146828274, 0, -2146828273, 0, Game.adjustKey(this.readInt()), this.itemParts[i]);
        }

        Bounds.addGap(list, 1, 16);
        sideButtonA.setRect(107, 33, 24, 15);
        sideButtonB.setRect(107, 254, 24, 15);
        InputDispatcher.register("MENU_VOLUME", new HitZone[]{Game.leftButton, Game.rightButton, sideButtonA, sideButtonB});
        InputDispatcher.activate("MENU_VOLUME");
    }

    /**
     * Stream layout: a text id, a count, and two choice text ids when the count is above zero.
     * Exactly two choices are read whatever the count is, while the count sets the wrap in
     * moveSelection. Screen 7 forces the unframed box.
     */
    private Bounds buildPopupMenu(boolean framed) {
        if (this.currentScreen == 7) {
            framed = false;
        }

        this.popupLayer = Bounds.create(0, 0, TextRenderer.getScreenWidth(), TextRenderer.getScreenHeight());
        Bounds outer = Bounds.addColumn(this.popupLayer, true);
        Bounds.addSpacer(outer);
        Bounds row = Bounds.addRow(outer, false);
        Bounds.addSpacer(row);
        Bounds box;
        if (framed) {
            box = Bounds.addFrame(row, -2146828270);
        } else {
            box = Bounds.addPanel(row, 0);
            box.setSize(5);
        }

        Bounds inner = Bounds.addColumn(box, false);
        Bounds title;
        int font;
        // On screen 12 the text is measured first, so the gap above it matches the text width plus
        // 28 pixels.
        if (this.currentScreen == 12) {
            int textId = Game.adjustKey(this.readInt());
            int textAddr = TextRenderer.resolveAddress(textId);
            int[] size = new int[2];
            TextRenderer.selectFont(6);
            TextRenderer.measureSize(textAddr, size);
            Bounds.addGap(inner, size[0] + 28, 1);
            Bounds text = Bounds.addText(inner, textId, 512);
            text.setPadding(78, 46, 10, 0);
            title = text;
            font = 6;
        } else {
            Bounds label = Bounds.addText(inner, Game.adjustKey(this.readInt()), 0);
            label.setPadding(14, 14, 0, 0);
            if (this.currentScreen == 7) {
                title = label;
                font = 5;
            } else {
                title = label;
                font = 6;
            }
        }

        title.setFont(font);
        this.itemCount = this.readInt();
        if (this.itemCount > 0) {
            Bounds choices = Bounds.addRow(inner, false);
            Bounds.addSpacer(choices);
            this.itemNodes[0] = Bounds.addText(choices, Game.adjustKey(this.readInt()), 0);
            this.itemNodes[0].setFont(5);
            this.itemNodes[0].setTopPadding(4);
            Bounds.addSpacer(choices);
            this.itemNodes[1] = Bounds.addText(choices, Game.adjustKey(this.readInt()), 0);
            this.itemNodes[1].setFont(6);
            this.itemNodes[1].setTopPadding(4);
            Bounds.addSpacer(choices);
        }

        Bounds.addSpacer(row);
        Bounds.addSpacer(outer);
        cancelButton.setRect(60, 155, 50, 25);
        confirmButton.setRect(130, 155, 50, 25);
        // Screen 12's popup is taller, so its choice zones move down 40 pixels.
        if (this.currentScreen == 12) {
            cancelButton.setRect(60, 195, 50, 25);
            confirmButton.setRect(130, 195, 50, 25);
        }

        InputDispatcher.register("MENU_POP", new HitZone[]{Game.leftButton, Game.rightButton, confirmButton, cancelButton});
        InputDispatcher.activate("MENU_POP");
        return box;
    }

    /**
     * Stream layout: two title pairs, a heading id, the item count, then item text ids. The table
     * always lists the three slots and fills each result buffer, in mode true on screen 18 and
     * mode false otherwise.
     */
    private void buildRecordMenu(Bounds parent) {
        Bounds root = Bounds.addPanel(parent, Graphics.HCENTER | Graphics.VCENTER);
        Bounds.addSprite(root, -2146828271);
        Bounds list = Bounds.addColumn(root, true);
        int titleA = this.readInt();
        int textA = Game.adjustKey(this.readInt());
        if (titleA != -1) {
            createItemNode(list, 0, -2146828278, titleA, -2146828281, 0, textA, null);
        }

        int titleB = this.readInt();
        int textB = Game.adjustKey(this.readInt());
        if (titleB != -1) {
            createItemNode(list, 0, -2146828274, 0, -2146828273, 0, textB, null);
        }

        Bounds.addSpacer(list);
        Bounds frame = Bounds.addFrame(list, -2146828270);
        Bounds frameColumn = Bounds.addColumn(frame, true);
        frameColumn.setPadding(0, 0, 14, 14);
        Bounds heading = Bounds.addText(frameColumn, Game.adjustKey(this.readInt()), 16);
        heading.setFont(6);
        Bounds table = Bounds.addRow(frameColumn, false);
        Bounds.addSpacer(table);
        Bounds labelColumn = Bounds.addColumn(table, false);
        Bounds.addSpacer(table);
        Bounds.addSpacer(table);
        Bounds valueColumn = Bounds.addColumn(table, false);
        Bounds.addSpacer(table);
        boolean hideRows = this.currentScreen == 18;

        for(int i = 0; i < 3; ++i) {
            Bounds label = Bounds.addText(labelColumn, Game.adjustKey(-2013265903) + i, 0);
            label.setAlign(Graphics.LEFT);
            label.setFont(6);
            GameScreen.selectGame(i, hideRows);
            GameScreen.saveResult(-2080047089 + i);
            Bounds value = Bounds.addText(valueColumn, -2080047089 + i, 0);
            value.setAlign(Graphics.LEFT);
            value.setFont(6);
        }

        Bounds.addSpacer(list);
        this.itemCount = this.readInt();

        for(int i = 0; i < this.itemCount; ++i) {
            this.itemTargets[i] = TextRenderer.percentOfWidth(i == this.selectedIndex ? 0 : 12);
            if (this.animateIn) {
                this.itemPositions[i] = this.itemTargets[i] << 10;
            } else {
                this.itemPositions[i] = TextRenderer.percentOfWidth(100 + (this.itemCount - i) * 10) << 10;
                this.itemSpeeds[i] = 600000;
            }

            this.itemNodes[i] = createItemNode(list, this.itemPositions[i] >> 10, -2146828274, 0, -2146828273, 0, Game.adjustKey(this.readInt()), this.itemParts[i]);
        }

        this.animateIn = false;
        Bounds.addGap(list, 1, 16);
        HitZone[] hitZones = new HitZone[this.itemCount + 2];

        // Zones are stacked upward from the bottom, 20 pixels each, so zone 0 sits at y 282 and
        // zone 1 at y 262, whatever the item count.
        for(int m = 0; m < hitZones.length - 2; ++m) {
            hitZones[m] = HitZone.create(27, 302 - 20 * (m + 1), 213, 20, 100 + m);
            hitZones[m].setState(10, -1);
        }

        hitZones[this.itemCount + 1] = Game.leftButton;
        hitZones[this.itemCount] = Game.rightButton;
        InputDispatcher.register("RECORD_MENU", hitZones);
        InputDispatcher.activate("RECORD_MENU");
    }

    /**
     * On screen 6 text ids are used as read, without adjustKey. Screens other than 6 and 7
     * register no zones, because the method returns before activate.
     */
    private void buildLanguageMenu(Bounds parent) {
        Bounds panel = Bounds.addPanel(parent, Graphics.HCENTER | Graphics.VCENTER);
        int textA = this.currentScreen != 6 ? Game.adjustKey(this.readInt()) : this.readInt();
        if (this.currentScreen != 6 && this.currentScreen != 7) {
            Bounds.addSprite(panel, -2146828271);
        }

        Bounds list = Bounds.addColumn(panel, true);
        Bounds.addSpacer(list);
        Bounds title = Bounds.addText(list, textA, 16 | 256);
        title.setFont(6);
        Bounds.addSpacer(list);
        this.buildItemRow(list);
        Bounds.addSpacer(list);
        String menuName;
        if (this.currentScreen == 6) {
            cancelButton.setRect(70, 205, 22, 23);
            confirmButton.setRect(147, 205, 22, 23);
            InputDispatcher.register("MENU_ASK_LANGUAGE", new HitZone[]{Game.leftButton, confirmButton, cancelButton});
            menuName = "MENU_ASK_LANGUAGE";
        } else {
            if (this.currentScreen != 7) {
                return;
            }

            cancelButton.setRect(85, 205, 25, 23);
            confirmButton.setRect(130, 205, 25, 23);
            InputDispatcher.register("MENU_ASK_SOUND", new HitZone[]{Game.leftButton, confirmButton, cancelButton});
            menuName = "MENU_ASK_SOUND";
        }

        InputDispatcher.activate(menuName);
    }

    /**
     * Stream layout: two title pairs, a heading id, the item count, and item text ids. Screens 19
     * and 13 show the logo sprite instead of a heading but still read the heading int to keep the
     * stream aligned.
     */
    private void buildHelpMenu(Bounds parent) {
        Bounds panel = Bounds.addPanel(parent, Graphics.HCENTER | Graphics.VCENTER);
        if (this.currentScreen != 28 && this.currentScreen != 27) {
            Bounds.addSprite(panel, -2146828271);
        }

        Bounds list = Bounds.addColumn(panel, true);
        int titleA = this.readInt();
        int textA = Game.adjustKey(this.readInt());
        if (titleA != -1) {
            createItemNode(list, 0, -2146828278, titleA, -2146828281, 0, textA, null);
        }

        int titleB = this.readInt();
        int textB = Game.adjustKey(this.readInt());
        if (titleB != -1) {
            createItemNode(list, 0, -2146828274, 0, -2146828273, 0, textB, null);
        }

        Bounds.addSpacer(list);
        if (this.currentScreen != 19 && this.currentScreen != 13) {
            Bounds heading = Bounds.addText(list, Game.adjustKey(this.readInt()), 16);
            heading.setFont(6);
        } else {
            Bounds.addSprite(list, -2146828283);
            this.readInt();
        }

        Bounds.addSpacer(list);
        this.itemCount = this.readInt();

        for(int i = 0; i < this.itemCount; ++i) {
            this.itemPositions[i] = TextRenderer.percentOfWidth(100 + (this.itemCount - i) * 10) << 10;
            this.itemTargets[i] = TextRenderer.percentOfWidth(12);
            this.itemSpeeds[i] = 600000;
            this.itemNodes[i] = createItemNode(list, this.itemPositions[i] >> 10, -2146828274, 0, -2146828273, 0, Game.adjustKey(this.readInt()), this.itemParts[i]);
        }

        Bounds.addGap(list, 1, 16);
        HitZone[] zones = new HitZone[this.itemCount + 2];

        for(int m = 0; m < zones.length - 2; ++m) {
            zones[m] = HitZone.create(27, 302 - 20 * this.itemCount + 20 * m, 213, 20, 100 + m);
            zones[m].setState(8, -1);
        }

        zones[this.itemCount + 1] = Game.leftButton;
        zones[this.itemCount] = Game.rightButton;
        String menu;
        // One builder serves three screens; the registered zone group name depends on the screen:
        // help, options, or reset for the rest.
        if (this.currentScreen == 19) {
            InputDispatcher.register("HELP_MENU", zones);
            menu = "HELP_MENU";
        } else if (this.currentScreen == 13) {
            InputDispatcher.register("OPTIONS_MENU", zones);
            menu = "OPTIONS_MENU";
        } else {
            InputDispatcher.register("OPTIONS_RESET", zones);
            menu = "OPTIONS_RESET";
        }

        InputDispatcher.activate(menu);
    }

    /**
     * Reads the count, then one text id per item. Hidden items have their id read and dropped,
     * while shown ids are packed into itemValues. The arrow sprites appear only when there is more
     * than one item, and the text node shows the value at selectedIndex.
     */
    private void buildItemRow(Bounds parent) {
        Bounds row = Bounds.addRow(parent, false);
        this.itemCount = this.readInt();
        if (this.itemCount != 0) {
            int valueIndex = 0;

            for(int m = 0; m < this.itemCount; ++m) {
                if (this.isHidden(m)) {
                    this.readInt();
                } else {
                    this.itemValues[valueIndex] = this.currentScreen != 6 ? Game.adjustKey(this.readInt()) : this.readInt();
                    ++valueIndex;
                }
            }

            this.itemCount -= 0;
            Bounds.addSpacer(row);
            if (this.itemCount > 1) {
                Bounds.addSprite(row, -2146828275).getSprite().setFrame(2);
            }

            this.cursorNode = Bounds.addText(row, this.itemValues[this.selectedIndex], 16);
            this.cursorNode.setPadding(0, 7, 1, 1);
            this.cursorNode.setFont(6);
            if (this.itemCount > 1) {
                Bounds.addSprite(row, -2146828275).getSprite().setFrame(3);
            }

            Bounds.addSpacer(row);
        }
    }

    private void buildNameMenu(Bounds parent) {
        Bounds root = Bounds.addPanel(parent, Graphics.HCENTER | Graphics.VCENTER);
        Bounds.addSprite(root, backgroundImage());
        Bounds list = Bounds.addColumn(root, true);
        if (GameScreen.isTrialMode()) {
            createItemNode(list, 0, -2146828278, 1, -2146828281, 0, Game.adjustKey(-2013265911), null);
        } else {
            createItemNode(list, 0, -2146828278, 0, -2146828281, 0, Game.adjustKey(-2013265912), null);
        }

        createItemNode(list, 0, -2146828274, (GameScreen.gameIndex + 1) * 10, -2146828273, GameScreen.gameIndex + 1, Game.adjustKey(-2013265903) + GameScreen.gameIndex, null);
        Bounds.addSpacer(list);
        Bounds heading = Bounds.addText(list, Game.adjustKey(this.readInt()), 16);
        heading.setFont(6);
        Bounds.addSpacer(list);
        // The field edits the same buffer that runNameEntry filled from the stored name and writes
        // back on OK.
        this.nameField = Bounds.addTextField(list, 6, -2080047090, 9, 59);
        this.nameField.setCaret(16777215, 300);
        this.nameField.setSize(this.nameField.size - 60);
        this.backgroundLayer.invalidate();
        Bounds hint = Bounds.addText(list, Game.adjustKey(-2013265892), 16);
        hint.setFont(6);
        hint.setSize(hint.size + 20);
        this.backgroundLayer.invalidate();
        Bounds.addSpacer(list);
        // Twenty-seven key zones in three rows of nine, each 13x15 starting at (58,213) and
        // reporting 700 plus its index. For example, zone 10 is in row 1, column 1, at (71,228).
        // Slots 27 and 28 hold the soft buttons.
        HitZone[] zones = new HitZone[29];

        for(int m = 0; m < zones.length - 2; ++m) {
            int row = m / 9;
            zones[m] = HitZone.create(58 + m % 9 * 13, 213 + row * 15, 13, 15, 700 + m);
            zones[m].setState(13, -1);
        }

        zones[27] = Game.leftButton;
        zones[28] = Game.rightButton;
        InputDispatcher.register("MENU_ENTER_NAME", zones);
        InputDispatcher.activate("MENU_ENTER_NAME");
    }

    private void buildCountryMenu(Bounds parent) {
        Bounds root = Bounds.addPanel(parent, Graphics.HCENTER | Graphics.VCENTER);
        Bounds.addSprite(root, backgroundImage());
        Bounds list = Bounds.addColumn(root, true);
        if (GameScreen.isTrialMode()) {
            createItemNode(list, 0, -2146828278, 1, -2146828281, 0, Game.adjustKey(-2013265911), null);
        } else {
            createItemNode(list, 0, -2146828278, 0, -2146828281, 0, Game.adjustKey(-2013265912), null);
        }

        createItemNode(list, 0, -2146828274, (GameScreen.gameIndex + 1) * 10, -2146828273, GameScreen.gameIndex + 1, Game.adjustKey(-2013265903) + GameScreen.gameIndex, null);
        Bounds.addSpacer(list);
        Bounds heading = Bounds.addText(list, Game.adjustKey(this.readInt()), 16);
        heading.setFont(6);
        Bounds.addSpacer(list);
        Bounds gridRow = Bounds.addRow(list, false);
        Bounds.addSpacer(gridRow);
        Bounds.addSprite(gridRow, -2146828275).getSprite().setFrame(2);
        Bounds.addSpacer(gridRow);
        Bounds grid = Bounds.addColumn(gridRow, false);
        // The cursor starts on the stored country: row is the country divided by 4 and column is
        // the remainder, with the strip unscrolled.
        this.cursorRow = GameScreen.readCountry() / 4;
        this.cursorCol = GameScreen.readCountry() % 4;
        this.scrollColumn = 0;
        if (this.cursorCol >= 4) {
            this.scrollColumn = this.cursorCol + 1 - 4;
            this.cursorCol = 3;
        }

        // Each flag cell shows frame row*4 + column + scrollColumn, and updateCursor later remaps
        // these frames when the strip scrolls.
        for(int m = 0; m < 4; ++m) {
            Bounds row = Bounds.addRow(grid, false);

            for(int n = 0; n < 4; ++n) {
                Bounds flag = Bounds.addSprite(row, -2146828264);
                flag.getSprite().setFrame(m * 4 + n + this.scrollColumn);
                flag.setPadding(3, 3, 3, 3);
                this.itemNodes[m * 4 + n] = flag;
            }
        }

        Bounds.addSpacer(gridRow);
        Bounds.addSprite(gridRow, -2146828275).getSprite().setFrame(3);
        Bounds.addSpacer(gridRow);
        Bounds.addSpacer(list);
        this.cursorNode = Bounds.addText(Bounds.addRow(list, false), Game.adjustKey(-2013265890) + this.cursorRow * 4 + this.scrollColumn + this.cursorCol, 0);
        this.cursorNode.setFont(6);
        Bounds.addSpacer(list);
        Bounds.addSpacer(list);
        // Sixteen cell zones of 41x32 from (37,100), each reporting 400 plus its index; for
        // example, cell 5 is at (78,132). They are followed by the soft buttons and the shared
        // cancel and confirm zones, placed as the left and right arrows.
        HitZone[] zones = new HitZone[20];

        for(int n = 0; n < 16; ++n) {
            int row = n / 4;
            zones[n] = HitZone.create(37 + 41 * (n % 4), 100 + 32 * row, 41, 32, 400 + n);
            zones[n].setState(9, -1);
        }

        zones[16] = Game.rightButton;
        zones[17] = Game.leftButton;
        zones[18] = cancelButton;
        zones[19] = confirmButton;
        cancelButton.setRect(10, 154, 18, 20);
        confirmButton.setRect(214, 154, 18, 20);
        InputDispatcher.register("MAIN_COUNTRY", zones);
        InputDispatcher.activate("MAIN_COUNTRY");
    }

    /**
     * Stream layout: two title pairs, a heading id (read and ignored on screens 20, 27 and 28), a
     * body text id, and a centring flag. The body goes in a clipped scroll pane between an up
     * arrow and a down arrow, and on screens 27 and 28 the pane is framed.
     */
    private void buildTextMenu(Bounds parent) {
        if (this.splashDrawn) {
            return;
        }

        Bounds root = Bounds.addPanel(parent, Graphics.HCENTER | Graphics.VCENTER);
        if (this.currentScreen != 28 && this.currentScreen != 27 && !this.splashDrawn) {
            Bounds.addSprite(root, -2146828271);
        }

        Bounds list = Bounds.addColumn(root, true);
        int titleA = this.readInt();
        int textA = Game.adjustKey(this.readInt());
        if (titleA != -1 && !this.splashDrawn) {
            createItemNode(list, 0, -2146828278, titleA, -2146828281, 0, textA, null);
        }

        int titleB = this.readInt();
        int textB = Game.adjustKey(this.readInt());
        if (titleB != -1 && !this.splashDrawn) {
            createItemNode(list, 0, -2146828274, 0, -2146828273, 0, textB, null);
        }

        if (this.currentScreen != 28 && this.currentScreen != 27 && this.currentScreen != 20) {
            Bounds heading = Bounds.addText(list, Game.adjustKey(this.readInt()), 16);
            heading.setFont(6);
            heading.setPadding(0, 0, TextRenderer.percentOfHeight(1), TextRenderer.percentOfHeight(1));
            if (this.currentScreen == 31 && extraOptionsUnlocked) {
                heading.setTopPadding(10);
                this.backgroundLayer.invalidate();
                this.backgroundLayer.invalidate();
            }
        } else {
            this.readInt();
        }

        this.upArrow = Bounds.addSprite(Bounds.addRow(list, false), -2146828275);
        this.upArrow.getSprite().setFrame(0);
        this.upArrow.setVisible(false);
        Bounds body = Bounds.addSpacer(list);
        body.setPadding(TextRenderer.percentOfWidth(1), TextRenderer.percentOfWidth(1), 0, 0);
        Bounds scrollParent;
        if (this.currentScreen != 28 && this.currentScreen != 27) {
            scrollParent = body;
        } else {
            scrollParent = Bounds.addFrame(body, -2146828270);
        }

        this.listNode = Bounds.addScrollPane(scrollParent, true);
        this.listNode.setClipping(true);
        int padding = TextRenderer.percentOfHeight(5);
        this.listNode.setPadding(TextRenderer.percentOfWidth(5), TextRenderer.percentOfWidth(5), padding, padding);
        int textId = Game.adjustKey(this.readInt());
        boolean centered = this.readInt() != 0;
        Bounds text;
        int align;
        if (centered) {
            text = Bounds.addText(this.listNode, textId, 272);
            align = Graphics.TOP | Graphics.HCENTER;
        } else {
            text = Bounds.addText(this.listNode, textId, 256);
            align = Graphics.TOP | Graphics.LEFT;
        }

        text.setAlign(align);
        text.setFont(6);
        this.downArrow = Bounds.addSprite(Bounds.addRow(list, false), -2146828275);
        this.downArrow.getSprite().setFrame(1);
        this.downArrow.setVisible(true);
        this.backgroundLayer.invalidate();
        // The full text height and the view height inside the padding; scrollList compares the
        // two.
        this.textHeight = text.getHeight();
        this.viewHeight = this.listNode.getHeight() - 2 * padding;
        this.listStep = TextRenderer.getLineHeight();
        // Shrink the view so it shows a whole number of text lines.
        if (TextRenderer.positiveMod(this.listNode.getHeight(), this.listStep) != 0) {
            int visibleSpan = this.listNode.getHeight() - 2 * padding;
            int snapped = visibleSpan / this.listStep * this.listStep;
            this.listNode.setTopPadding(padding + (visibleSpan - snapped));
            this.backgroundLayer.invalidate();
        }

        // When all the text fits, both arrows are hidden and scrollList never moves the pane.
        if (this.textHeight <= this.viewHeight) {
            this.upArrow.setVisible(false);
            this.downArrow.setVisible(false);
        }

        sideButtonA.setRect(107, 33, 24, 15);
        sideButtonB.setRect(107, 304, 24, 15);
        InputDispatcher.register("MENU_TEXT", new HitZone[]{Game.rightButton, sideButtonA, sideButtonB});
        InputDispatcher.activate("MENU_TEXT");
    }

    private static int backgroundImage() {
        return -2146828271;
    }

    /**
     * Handles three cases. A value row shows the text for selectedIndex. A popup gives font 5 to
     * the chosen choice and font 6 to the other. A list sets slide targets: 0% width for the
     * selected item and 12% for the rest, except on screen 11, where every target is 21 pixels.
     */
    private void updateItemHighlight(int index) {
        if (this.itemNodes[0] == null && this.itemValues[0] == -1) {
            return;
        }

        if (this.itemValues[0] != -1) {
            this.cursorNode.setContent(this.itemValues[this.selectedIndex]);
            this.backgroundLayer.invalidate();
        }

        if (this.menuType == 9) {
            if (this.itemNodes[0] != null) {
                if (index == 0) {
                    this.itemNodes[0].setFont(5);
                    this.itemNodes[1].setFont(6);
                    return;
                }
                this.itemNodes[0].setFont(6);
                this.itemNodes[1].setFont(5);
                return;
            }
        } else if (this.itemTargets[0] != -1) {
            for(int i = 0; i < this.itemCount; ++i) {
                if (this.currentScreen == 11) {
                    if (i == 0) {
                        this.itemTargets[i] = 21;
                    } else if (i == 1) {
                        this.itemTargets[i] = 21;
                    } else {
                        this.itemTargets[2] = 21;
                    }
                } else {
                    this.itemTargets[i] = TextRenderer.percentOfWidth(i == index ? 0 : 12);
                }
            }
        }
    }

    // Slides each item towards its target with accelerating speed; positions are 22.10 fixed point.
    private void animateItems() {
        boolean settled = true;
        if (this.itemTargets[0] == -1) {
            return;
        }

        for(int i = 0; i < this.itemCount; ++i) {
            if (this.itemTargets[i] != this.itemPositions[i] >> 10) {
                // Speed grows by 400 per unit of frame delta, and the step is delta times speed
                // shifted right by 10. For example, a delta of 50 from speed 600000 gives speed
                // 620000 and a step of 30273 in fixed point, which is 29 pixels.
                this.itemSpeeds[i] += TextRenderer.getFrameDelta() * 400;
                int step = TextRenderer.getFrameDelta() * this.itemSpeeds[i] >> 10;
                int direction = 1;
                if (this.itemTargets[i] < this.itemPositions[i] >> 10) {
                    direction = -1;
                }

                int next = this.itemPositions[i] + direction * step;
                // A step that would reach or pass the target is clamped onto it and the speed is
                // set to 0; any item still short of its target keeps the list from counting as
                // settled.
                if (this.itemPositions[i] >> 10 < this.itemTargets[i] && next >> 10 >= this.itemTargets[i] || this.itemPositions[i] >> 10 > this.itemTargets[i] && next >> 10 <= this.itemTargets[i]) {
                    next = this.itemTargets[i] << 10;
                    this.itemSpeeds[i] = 0;
                } else {
                    settled = false;
                }

                this.itemPositions[i] = next;
                this.itemNodes[i].setOffsetX(this.itemPositions[i] >> 10);
                this.overlayLayer.invalidate();
            }
        }

        // allSettled only latches to true here; switchScreen and resetAnimation are what set it
        // back to false.
        if (!this.allSettled) {
            this.allSettled = settled;
        }
    }

    /**
     * The selected item's left sprite runs a 10-frame cycle that advances at most once every 50 ms
     * through timer 6; every other item shows frame 0.
     */
    private void updateSelectionFrame(int index) {
        if (this.itemParts == null) {
            return;
        }

        for(int i = 0; i < this.itemCount; ++i) {
            int frame;
            if (i == index) {
                if (Game.isTimerReady(6)) {
                    Game.setTimer(6, 50L);
                    this.blinkFrame = (this.blinkFrame + 1) % 10;
                }
                frame = this.blinkFrame;
            } else {
                frame = 0;
            }
            this.itemParts[i][0].getSprite().setFrame(frame);
        }
    }

    /**
     * Swaps the two sprite images to the selected set or the normal set and keeps the current
     * frame of the left sprite. Hidden items other than the selected one keep the images they were
     * built with.
     */
    private void updateItemStates(int index) {
        for(int i = 0; i < this.itemCount; ++i) {
            int frame = this.itemParts[i][0].getSprite().frame;
            if (i == index) {
                this.itemParts[i][0].setImage(-2146828277);
                this.itemParts[i][0].getSprite().setFrame(frame);
                this.itemParts[i][1].setImage(-2146828280);
            } else {
                if (this.isHidden(i)) {
                    continue;
                }
                this.itemParts[i][0].setImage(-2146828278);
                this.itemParts[i][0].getSprite().setFrame(frame);
                this.itemParts[i][1].setImage(-2146828281);
            }
        }
    }

    /**
     * Sends every item toward the full screen width at the starting speed and clears allSettled,
     * so handlers wait until the slide-out finishes.
     */
    private void resetAnimation() {
        this.allSettled = false;

        for(int i = 0; i < this.itemCount; ++i) {
            this.itemTargets[i] = TextRenderer.percentOfWidth(100);
            this.itemSpeeds[i] = 600000;
        }
    }

    /**
     * Drawing order: the resume message or the overlay screen returns early; screen 28 draws
     * nothing; then the background fill (skipped on 27), the background layer, the item overlay,
     * the country cursor box, any popup, the loading bar on screen 5, and finally the root panel,
     * which is skipped on screens 0 to 5, 27 and 28.
     */
    public final void paint(Graphics graphics) {
        if (GameMidlet.interruptScreen && this.resumePending) {
            graphics.setClip(0, 0, TextRenderer.getScreenWidth(), TextRenderer.getScreenHeight());
            graphics.setColor(0);
            graphics.fillRect(0, 0, TextRenderer.getScreenWidth(), TextRenderer.getScreenHeight());
            int textAddr = TextRenderer.resolveAddress(Game.adjustKey(-2013265743));
            TextRenderer.drawStringAt(graphics, textAddr, TextRenderer.getScreenWidth() / 2 - TextRenderer.measureLine(textAddr, true) / 2, TextRenderer.getScreenHeight() / 2, 0);
            return;
        }

        if (this.splashDrawn) {
            // The two overlay images are loaded once, the first chosen by the language index plus
            // 1; if loading fails, the images stay null and only the fill is drawn.
            if (this.splashImage == null) {
                try {
                    int languageFile = Game.languageIndex + 1;
                    this.splashImage = Image.createImage(new StringBuffer().append("/en").append(languageFile).append(".png").toString());
                    this.footerImage = Image.createImage("/dd.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Game.setSoftKeys(1, 0);
            Game.rootPanel.paint(graphics);
            graphics.setClip(0, 0, TextRenderer.getScreenWidth(), TextRenderer.getScreenHeight());
            graphics.setColor(255, 137, 2);
            graphics.fillRect(0, 0, TextRenderer.getScreenWidth(), TextRenderer.getScreenHeight());
            if (this.splashImage != null) {
                graphics.setClip(0, 0, 240, 124);
                graphics.drawImage(this.splashImage, 0, 0, 0);
                graphics.setClip(0, TextRenderer.getScreenHeight() - 18, 240, 15);
                graphics.drawImage(this.footerImage, 0, TextRenderer.getScreenHeight() - 18, 0);
            }

            graphics.setClip(0, 0, TextRenderer.getScreenWidth(), TextRenderer.getScreenHeight());
            // OK opens the upsell page, as screen 29 does, and cancel calls setSoftKeys(1, 2). Either
            // one closes the overlay.
            if (this.okPressed) {
                this.openUpsell();
            } else {
                if (!this.cancelPressed) {
                    return;
                }
                Game.setSoftKeys(1, 2);
            }

            this.splashDrawn = false;
            return;
        }

        if (this.currentScreen == 28) {
            return;
        }

        if (this.currentScreen != 27) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, 0, TextRenderer.getScreenWidth(), TextRenderer.getScreenHeight());
        }

        if (this.backgroundLayer != null) {
            this.backgroundLayer.paint(graphics);
        }

        if (this.overlayLayer != null) {
            this.overlayLayer.paint(graphics);
        }

        if (this.currentScreen == 26) {
            // Two nested rectangles around the flag at the cursor cell mark the current choice.
            Sprite flag = this.itemNodes[this.cursorRow * 4 + this.cursorCol].getSprite();
            graphics.setColor(657930);
            graphics.drawRect(flag.getX() - 2, flag.getY() - 2, flag.getWidth() + 3, flag.getHeight() + 3);
            graphics.drawRect(flag.getX() - 3, flag.getY() - 3, flag.getWidth() + 5, flag.getHeight() + 5);
        }

        if (this.popupLayer != null) {
            this.popupLayer.paint(graphics);
        }

        if (this.currentScreen == 5) {
            this.drawProgressBar(graphics);
        }

        if (Game.rootPanel != null && this.currentScreen != 1 && this.currentScreen != 28 && this.currentScreen != 27 && this.currentScreen != 0 && this.currentScreen != 2 && this.currentScreen != 3 && this.currentScreen != 4
                && this.currentScreen != 5) {
            Game.rootPanel.paint(graphics);
        }
    }

    /**
     * Example: loadAttempts 6 and loadTotal 24 fill a quarter of the bar and give 25 percent. The
     * text written is a space, then '2', '5' and '%', with a zero byte to end it; 5 percent
     * becomes two spaces, then '5%'.
     */
    private void drawProgressBar(Graphics graphics) {
        int barWidth = TextRenderer.percentOfWidth(90);
        int barY = TextRenderer.percentOfHeight(80);
        graphics.setColor(16777215);
        graphics.fillRect(TextRenderer.getScreenWidth() / 2 - barWidth / 2, barY, barWidth, 8);
        graphics.setColor(16712708);
        graphics.fillRect(TextRenderer.getScreenWidth() / 2 - barWidth / 2, barY, this.loadAttempts * barWidth / this.loadTotal, 8);
        graphics.setColor(263172);
        graphics.drawRect(TextRenderer.getScreenWidth() / 2 - barWidth / 2, barY, barWidth, 8);
        TextRenderer.selectFont(6);
        int percentAddr = TextRenderer.resolveAddress(Game.adjustKey(-2080047090));
        int percent = this.loadAttempts * 100 / this.loadTotal;
        // Leading zeros of the percentage are written as spaces.
        byte hundreds = (byte) (percent / 100 % 10 + 48);
        if (hundreds == 48) {
            hundreds = 32;
        }

        byte tens = (byte) (percent / 10 % 10 + 48);
        if (hundreds == 32 && tens == 48) {
            tens = 32;
        }

        TextRenderer.setByte(percentAddr + 0, hundreds);
        TextRenderer.setByte(percentAddr + 1, tens);
        TextRenderer.setByte(percentAddr + 2, (byte) (percent / 1 % 10 + 48));
        TextRenderer.setByte(percentAddr + 3, (byte) 37);
        TextRenderer.setByte(percentAddr + 4, (byte) 0);
        int labelAddr = TextRenderer.resolveAddress(Game.adjustKey(-2013265919));
        int labelWidth = TextRenderer.measureLine(labelAddr, true);
        int percentWidth = TextRenderer.measureLine(percentAddr, true);
        // The label and the percentage are centred together as one line just above the bar.
        int x = (TextRenderer.getScreenWidth() - labelWidth - percentWidth) / 2;
        int y = barY - TextRenderer.getLineHeight();
        TextRenderer.drawString(graphics, labelAddr, x, y, 0, TextRenderer.currentIndex, labelWidth);
        TextRenderer.drawString(graphics, percentAddr, x + labelWidth, y, 0, TextRenderer.currentIndex, percentWidth);
    }

    /**
     * The store holds three records: a format value in record 0 that must equal 7, the volume in
     * record 1, and a further int in record 2. A missing or mismatched store is deleted and
     * recreated. The method returns true in every case, so a failed store never stalls
     * tryLoadStep.
     */
    private static boolean loadMenuData() {
        if (saveStore != null) {
            return true;
        }

        saveStore = SaveFile.open("menu.sav", false);
        if (!saveStore.isOpen()) {
            createMenuData();
        } else if (saveStore.readInt(0) != 7) {
            saveStore.close();
            SaveFile.delete("menu.sav");
            createMenuData();
        } else {
            int savedVolume = saveStore.readInt(1);
            int volume;
            // With sound on, a saved volume of 0 is raised to 5; with sound off, the volume is
            // forced to 0 and the stored value is not used.
            if (Game.soundOn) {
                if (savedVolume == 0) {
                    savedVolume = 5;
                }
                volume = savedVolume;
            } else {
                volume = 0;
            }
            Game.setVolume(volume);
            saveStore.readInt(2);
            saveStore.close();
        }

        // saveStore is null here only when createMenuData could neither open nor write the store;
        // the message text gets a marker appended and the failure flag is set.
        if (saveStore == null) {
            dataLoadFailed = true;
            MainCanvas.message = new StringBuffer().append(MainCanvas.message).append("          Menu ").toString();
        }

        return true;
    }

    /**
     * Writes the format value, a default volume (5 with sound on, 0 with sound off) and a zero. If
     * any write reported an error, the store is closed, forgotten and deleted, so the next
     * loadMenuData call tries again.
     */
    private static void createMenuData() {
        saveStore = SaveFile.open("menu.sav", true);
        if (saveStore.isOpen()) {
            saveStore.addRecord(0);
            saveStore.writeInt(0, 7);
            saveStore.addRecord(1);
            int volume = 0;
            if (Game.soundOn) {
                volume = 5;
            }
            Game.setVolume(volume);
            saveStore.writeInt(1, volume);
            saveStore.addRecord(2);
            saveStore.writeInt(2, 0);
            if (!saveStore.error) {
                saveStore.close();
                return;
            }
            saveStore.close();
            saveStore = null;
            SaveFile.delete("menu.sav");
        } else {
            saveStore = null;
        }
    }

    /**
     * When gameType is 2, the link is read from the "more" app property, with a built-in default;
     * otherwise the link set in initGame is used.
     */
    private void openUpsell() {
        if (GameMidlet.gameType == 2) {
            this.upsellUrl = TextRenderer.getAppProperty("more",
                    "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
        }
        TextRenderer.openUrl(this.upsellUrl);
    }
}
