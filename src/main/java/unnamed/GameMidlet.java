/*
 * Reads the application properties into static flags, sizes and key codes, then routes the MIDlet
 * lifecycle calls using those values. readSettings must run before startApp, as the Beijing
 * constructor does, because startApp relies on isGameTypeTwoOrThree, noSound and the splash sizes.
 * startApp takes one of three paths. Game types 2 and 3 get a GameCanvas in game mode, and
 * isAltMode gets one in exit mode. Otherwise the first start sets up fonts, installs the
 * subclass's first screen into MainCanvas and starts MainCanvas on its own thread, and later
 * starts call showNotify. pauseApp pairs with that path by calling hideNotify, and other classes
 * such as BitmapFont receive some settings as static fields.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet
{

    public GameMidlet()
    {
    }

    /**
     * A non-numeric value in any parsed property throws NumberFormatException out of this method,
     * and the settings after it are not read.
     */
    public final void readSettings()
    {
        String s;
        // Whichever of readSettings or startApp runs first sets the shared instance, and later
        // calls keep it.
        if(instance == null)
            instance = this;
        String gameTypeValue;
        // If the property is missing, the type defaults to 1. The value is trimmed first, so " 2 "
        // parses as 2.
        if((gameTypeValue = TextRenderer.getAppProperty("Glu_Game_Type", null)) != null)
            gameType = Integer.parseInt(gameTypeValue.trim());
        else
            gameType = 1;
        // Any type other than 1, 2 or 3 changes neither mode, sleepEnabled nor the splash flag.
        switch(gameType)
        {
        case 1: // '\001'
            mode = 0;
            sleepEnabled = true;
            break;

        case 2: // '\002'
        case 3: // '\003'
            isGameTypeTwoOrThree = true;
            break;
        }
        String t = TextRenderer.getAppProperty("Glu-ISCheckTime", null);
        checkTimeEnabled = isTrue(t);
        noGreenC = isTrue(TextRenderer.getAppProperty("Glu-No-Green-C", null));
        gplusNoPause = isTrue(TextRenderer.getAppProperty("Glu-Gplus-No-Pause", null));
        gplusPauseScreen = isTrue(TextRenderer.getAppProperty("Glu-Gplus-Pause-Screen", null));
        noFullscreen = isTrue(TextRenderer.getAppProperty("Glu-No-Fullscreen", null));
        noSound = isTrue(TextRenderer.getAppProperty("Glu-No-Sound", null));
        softkeyReverse = isTrue(TextRenderer.getAppProperty("Glu-Softkey-Reverse", null));
        noDestroyApp = isTrue(TextRenderer.getAppProperty("Glu-No-DestroyApp", null));
        deviceA760 = isTrue(TextRenderer.getAppProperty("Device-A760", null));
        needSaveError = isTrue(TextRenderer.getAppProperty("Glu-Need-Save-Error", null));
        // These two settings are read but their values are not kept
        isTrue(TextRenderer.getAppProperty("Glu-Need-Key-Pan", null));
        isTrue(TextRenderer.getAppProperty("Glu-ArcBug", null));
        interruptScreen = isTrue(TextRenderer.getAppProperty("Glu-Interrupt-Screen", null));
        w958Back = isTrue(TextRenderer.getAppProperty("Glu-W958Back", null));
        // For every type except 1, sleepEnabled is overwritten here. For example, type 2 without
        // Glu-Need-Sleep-After-Gplus ends with sleepEnabled false.
        if(gameType != 1)
        {
            sleepAfterGplus = isTrue(TextRenderer.getAppProperty("Glu-Need-Sleep-After-Gplus", null));
            sleepEnabled = sleepAfterGplus;
            mode = 0;
        }
        BitmapFont.useSystemFont = isTrue(TextRenderer.getAppProperty("Glu-Font-No-Graphic", null));
        // These values are parsed only when present and non-empty, and they are not trimmed. When
        // a value is skipped, the field keeps its earlier value, which starts at 0.
        if((s = getAppProperty("Glu-splash-Width")) != null && !"".equals(s))
            splashWidth = Integer.parseInt(s);
        if((s = getAppProperty("Glu-splash-Height")) != null && !"".equals(s))
            splashHeight = Integer.parseInt(s);
        if((s = getAppProperty("Glu-Left-Key-Code")) != null && !"".equals(s))
            leftKeyCode = Integer.parseInt(s);
        if((s = getAppProperty("Glu-Right-Key-Code")) != null && !"".equals(s))
            rightKeyCode = Integer.parseInt(s);
        if((s = getAppProperty("Glu-Back-Key-Code")) != null && !"".equals(s))
            backKeyCode = Integer.parseInt(s);
        if((s = getAppProperty("Glu-Screen-Width")) != null && !"".equals(s))
            screenWidth = Integer.parseInt(s);
        if((s = getAppProperty("Glu-Screen-Height")) != null && !"".equals(s))
            screenHeight = Integer.parseInt(s);
        if((s = getAppProperty("Enter-Name-Time-Out")) != null && !"".equals(s))
            enterNameTimeOut = Integer.parseInt(s);
        // Only null is checked here, so an empty value throws. Missing values default to a Y
        // offset of 1, an X offset of 0 and a speed of 0.
        s = getAppProperty("Glu-FontYAdjust");
        BitmapFont.baseOffsetY = s != null ? Integer.parseInt(s) : 1;
        s = getAppProperty("Glu-FontHAdjust");
        BitmapFont.baseOffsetX = s != null ? Integer.parseInt(s) : 0;
        s = getAppProperty("Glu-HammerThrowSpeed");
        hammerThrowSpeed = s != null ? Integer.parseInt(s) : 0;
    }

    // Accepts "true" (any case) or "1"
    public static boolean isTrue(String value)
    {
        // Null gives false, and so do "yes" and " 1", since only "1" exactly or a lowercase match
        // of "true" passes.
        return value != null && ("true".equals(value.toLowerCase()) || "1".equals(value));
    }

    /**
     * The platform calls this on the first start and on every resume, so each path must handle
     * being entered again.
     */
    public final void startApp()
        throws MIDletStateChangeException
    {
        manager = MainCanvas.getInstance();
        if(instance == null)
            instance = this;
        if(isGameTypeTwoOrThree)
        {
            // The first call only builds the canvas and returns without setting it as current.
            // Sound is on unless Glu-No-Sound is set.
            if(canvas == null)
            {
                // Both splash sizes must be nonzero. For example, a width of 240 with a height of
                // 0 falls back to the screen size.
                if(splashWidth != 0 && splashHeight != 0)
                    canvas = new GameCanvas(GameCanvas.MODE_GAME, splashWidth, splashHeight, !noSound);
                else
                    canvas = new GameCanvas(GameCanvas.MODE_GAME, TextRenderer.getScreenWidth(), TextRenderer.getScreenHeight(), !noSound);
                return;
            }
            if(GameCanvas.paused)
                 GameCanvas.paused = false;
            // The splash counts as done once frameIndex reaches the last index of animationScript
            // on large screens, or of logos otherwise, and a null array never counts as done. For
            // example, with 3 logos, frameIndex 2 calls finish(), while frameIndex 1 shows the
            // canvas again.
            boolean splashDone = canvas.largeScreen ? canvas.animationScript != null && GameCanvas.frameIndex >= canvas.animationScript.length - 1 : canvas.logos != null && GameCanvas.frameIndex >= canvas.logos.length - 1;
            if(splashDone)
            {
                 canvas.finish();
                return;
            } else
            {
                Display.getDisplay(this).setCurrent(canvas);
                return;
            }
        }
        // This path builds the canvas the same way but in exit mode, and on resume it simply shows
        // the canvas again.
        if(isAltMode)
        {
            if(canvas == null)
            {
                if(splashWidth != 0 && splashHeight != 0)
                    canvas = new GameCanvas(GameCanvas.MODE_EXIT, splashWidth, splashHeight, !noSound);
                else
                    canvas = new GameCanvas(GameCanvas.MODE_EXIT, TextRenderer.getScreenWidth(), TextRenderer.getScreenHeight(), !noSound);
                return;
            }
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        // The static firstStart makes sure the fonts are set up and the MainCanvas thread is
        // started only once, and the fonts come before the first screen is created. Later resumes
        // reach MainCanvas through showNotify instead.
        if(firstStart)
        {
            firstStart = false;
            TextRenderer.initFont();
            MainCanvas.setScene(createFirstScreen());
            Display.getDisplay(this).setCurrent(MainCanvas.getInstance());
            new Thread(MainCanvas.getInstance()).start();
        } else
        {
            MainCanvas.getInstance().showNotify();
        }
    }

    public final void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        MainCanvas.getInstance();
        // The current displayable is cleared whatever the unconditional flag says.
        Display.getDisplay(this).setCurrent(null);
        System.gc();
    }

    public final void pauseApp()
    {
        // This pairs with the showNotify call that startApp makes on resume.
        MainCanvas.getInstance().hideNotify();
    }

    /**
     * Called at most once, on the first start that is neither a type 2 or 3 game nor alt mode.
     */
    public abstract Widget createFirstScreen();

    public static boolean unusedFlagA = false;
    public static boolean unusedFlagB = false;
    public static boolean unusedFlagC = false;
    public static boolean checkTimeEnabled = false;
    public static boolean noGreenC = false;
    public static boolean deviceA760 = false;
    public static boolean gplusNoPause = false;
    public static boolean noFullscreen = false;
    public static boolean noSound = false;
    public static boolean gplusPauseScreen = false;
    public static boolean softkeyReverse = false;
    public static boolean sleepAfterGplus = false;
    public static boolean noDestroyApp = false;
    public static boolean needSaveError = false;
    public static boolean interruptScreen = false;
    public static int splashWidth = 0;
    public static int splashHeight = 0;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int leftKeyCode = 0;
    public static int rightKeyCode = 0;
    public static int backKeyCode = 0;
    public static int enterNameTimeOut = 0;
    public static boolean w958Back = false;
    /**
     * This stays 0 until readSettings runs, which then sets it to at least the default of 1.
     */
    public static int gameType = 0;
    public static boolean sleepEnabled = false;
    public static boolean isGameTypeTwoOrThree = false;
    public static boolean isAltMode = false;
    /**
     * This is shared by both splash paths in startApp and is created on the first call only.
     */
    public static GameCanvas canvas = null;
    public MainCanvas manager;
    public static GameMidlet instance;
    public static boolean firstStart = true;
    public static Image splashImage;
    public static int mode;
    public static int hammerThrowSpeed = 0;

}
