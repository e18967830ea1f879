/*
 * Runs a startup sequence on its own thread for a fixed-size portrait screen, or an exit screen
 * when built in exit mode. In game mode it shows the game logo with a star rating for about 1.5 s,
 * optionally asks whether to turn sound on, then plays a logo animation before handing control
 * back to the midlet through startGame. The run loop moves through these phases by polling boolean
 * flags. keyPressed, pointerPressed, paint, hideNotify and showNotify change the same flags from
 * the UI thread. A landscape canvas blocks input and animation until the screen is portrait again.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Layout size passed in by the caller; only the landscape check at the end of paint uses the
	 * live getWidth()/getHeight().
	 */
	private int width, height;
	/**
	 * Set by the sound prompt keys and read by createPlayer and startPlayer; static, so it keeps
	 * its value across canvas instances.
	 */
	public static boolean soundOn = false;
	/**
	 * Phase flags polled by run: showingLogo, then soundPrompt, then animating. keyPressed flips
	 * soundPrompt and animating from the UI thread.
	 */
	private boolean animating = false, showingLogo = true, soundPrompt;
	public boolean largeScreen;
	/**
	 * starCount comes from the "star" app property (0 if absent) and sets how many rating stars
	 * are drawn filled. soundFormat comes from "sound" and selects 0 = MIDI, 1 = WAV or 2 = MP3.
	 */
	private int starCount, soundFormat = 0;
	private Player player;
	private Image bgImage, smallLogo, gameLogo, soundAskImage, starImage, logoTop,
			logoBottom;
	/**
	 * Holds 6 images on large screens and 3 on small ones; animationScript kinds index into it,
	 * and logos[2] also sets the star-row width in loadImages.
	 */
	public Image[] logos;
	private static Image moreGameImage;
	/**
	 * starsX/starsY/starSpacing place the rating row; logoOffset, logoGap and bgOffsetY are
	 * per-height shifts set in loadImages and used by drawAnimation.
	 */
	private int starsX, starsY, starSpacing, logoOffset, logoGap, bgOffsetY = 0;
	/**
	 * Copied from GameMidlet.softkeyReverse in the constructor; keyPressed and drawExitScreen both
	 * read it, so key mapping and button labels swap together.
	 */
	private static boolean leftRightSwapped = false;
	private boolean exitMode, exitToUrl;
	public static boolean paused = false;
	private boolean gameStarted = false;
	public static int MODE_GAME = 0;
	public static int MODE_EXIT = 1;
	private int mode;
	private boolean landscapeBlocked = false;
	/**
	 * Created and started in the constructor; stopThread only clears the reference.
	 */
	private volatile Thread thread;
	/**
	 * Time stamp of the previous large-screen frame; 0 means no frame has run yet, so the pacing
	 * check is skipped.
	 */
	public long lastFrameTime = 0;
	private static int framePeriod = 40;
	/**
	 * Static index of the current frame: a row of animationScript on large screens, or an entry of
	 * logos on small ones.
	 */
	public static int frameIndex = 0;
	/**
	 * Default x centres of the three animation columns; loadImages overwrites them for known
	 * screen heights.
	 */
	public int[] columnX = { 35, 88, 140 };
	public int[] bounces = { 16, 14, 5, 1, -3, -2, 2 };

	/**
	 * Used as markers when a column's kind is 5. [0] draws logoTop, [1] draws logos[5] whole, [2]
	 * draws logoBottom, and [3] draws nothing for that column.
	 */
	public int[] slideOffsets = { 18, 15, -2, 0 };
	/**
	 * Each row is one frame: (kind, y offset) pairs for columns 0, 1 and 2, then the delay in ms
	 * at index 6. Kind -1 skips the column, 5 selects a sliding piece, 3 and 4 draw logos[3] or
	 * logos[4] at column 0 or 2, and any other kind draws logos[kind] at its own column.
	 */
	public int[][] animationScript = { { 2, bounces[6], 0, bounces[6], 1, bounces[6], 500 },
			{ 2, bounces[2], 0, bounces[2], 1, bounces[2], framePeriod },
			{ 2, bounces[1], 0, bounces[1], 1, bounces[1], framePeriod },
			{ 2, bounces[0], 0, bounces[0], 1, bounces[0], framePeriod, 2 },
			{ -1, slideOffsets[0], -1, slideOffsets[0], -1, slideOffsets[0], framePeriod },
			{ -1, slideOffsets[0], 5, slideOffsets[0], -1, slideOffsets[0], framePeriod },
			{ -1, slideOffsets[0], 5, slideOffsets[1], -1, slideOffsets[0], framePeriod },
			{ -1, slideOffsets[0], 5, slideOffsets[2], -1, slideOffsets[0], framePeriod },
			{ -1, slideOffsets[0], 5, slideOffsets[3], -1, slideOffsets[0], framePeriod },
			{ -1, slideOffsets[0], 5, slideOffsets[0], -1, slideOffsets[0], framePeriod },
			{ -1, slideOffsets[0], 5, slideOffsets[1], 5, slideOffsets[0], framePeriod, 1 },
			{ -1, slideOffsets[0], 5, slideOffsets[2], 5, slideOffsets[1], framePeriod },
			{ 5, slideOffsets[0], 5, slideOffsets[3], 5, slideOffsets[2], framePeriod },
			{ 5, slideOffsets[1], 5, slideOffsets[0], 5, slideOffsets[3], framePeriod },
			{ 5, slideOffsets[2], 5, slideOffsets[1], 5, slideOffsets[0], framePeriod },
			{ 5, slideOffsets[3], 5, slideOffsets[2], 5, slideOffsets[1], framePeriod },
			{ 5, slideOffsets[0], 5, slideOffsets[3], 5, slideOffsets[2], framePeriod },
			{ 5, slideOffsets[1], 5, slideOffsets[0], 5, slideOffsets[3], framePeriod },
			{ 5, slideOffsets[2], 2, bounces[0], 5, slideOffsets[0], framePeriod },
			{ 5, slideOffsets[3], 2, bounces[1], 5, slideOffsets[1], framePeriod },
			{ 5, slideOffsets[0], 2, bounces[2], 5, slideOffsets[2], framePeriod },
			{ 5, slideOffsets[1], 2, bounces[3], 5, slideOffsets[3], framePeriod },
			{ 5, slideOffsets[2], 2, bounces[4], 5, slideOffsets[0], framePeriod },
			{ 5, slideOffsets[3], 2, bounces[5], 5, slideOffsets[1], framePeriod },
			{ 3, bounces[0], 2, bounces[6], 5, slideOffsets[2], framePeriod },
			{ 3, bounces[1], 2, bounces[6], 5, slideOffsets[3], framePeriod },
			{ 3, bounces[2], 2, bounces[6], 5, slideOffsets[0], framePeriod },
			{ 3, bounces[3], 2, bounces[6], 5, slideOffsets[1], framePeriod },
			{ 3, bounces[4], 2, bounces[6], 5, slideOffsets[2], framePeriod },
			{ 3, bounces[5], 2, bounces[6], 5, slideOffsets[3], framePeriod },
			{ 4, bounces[0], 2, bounces[6], 3, bounces[6], framePeriod },
			{ 4, bounces[1], 2, bounces[6], 3, bounces[6], framePeriod },
			{ 4, bounces[2], 2, bounces[6], 3, bounces[6], framePeriod },
			{ 4, bounces[6], 2, bounces[6], 3, bounces[6], 1000 } };
	/**
	 * Width of one full-width character in the default font; buttons and their touch zones are
	 * three of these wide.
	 */
	public static int charWidth = Font.getDefaultFont().charWidth('退');
	public static int fontHeight = Font.getDefaultFont().getHeight();

	/**
	 * Parses the "star" and "sound" properties with Integer.parseInt, so a non-numeric value
	 * throws out of the constructor. Exit mode clears all startup flags, so run goes straight to
	 * its exit-screen loop.
	 */
	public GameCanvas(int mode, int width, int height, boolean sound) {
		setFullScreenMode(!GameMidlet.noFullscreen);
		this.mode = mode;
		this.width = width;
		this.height = height;
		leftRightSwapped = GameMidlet.softkeyReverse;
		if (mode == MODE_GAME) {
			soundPrompt = sound;
			String value = GameMidlet.instance.getAppProperty("star");
			this.starCount = (value == null) ? 0 : Integer.parseInt(value.trim());
			value = GameMidlet.instance.getAppProperty("sound");
			this.soundFormat = (value == null) ? this.soundFormat : Integer.parseInt(value.trim());
			// Screens at least 208 px tall get the scripted animation and sound; for example,
			// height 176 gets the three-image slideshow.
			largeScreen = (this.height >= 208);
			loadImages();
		} else {
			if (mode == MODE_EXIT) {
				exitMode = true;
				showingLogo = false;
				soundPrompt = false;
				animating = false;
			}
		}
		// The canvas makes itself current before the thread starts, so the first repaint reaches
		// the screen.
		Display.getDisplay(GameMidlet.instance).setCurrent(this);
		thread = new Thread(this);
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	public final void pointerPressed(int x, int y) {
		// Touches only count in the bottom strip (fontHeight + 10 px) and map to the soft keys.
		// For example, with charWidth 12 the left zone is x < 36, matching the 3-character
		// buttons.
		if ((soundPrompt || exitMode) && y > height - fontHeight - 10) {
			if (x < charWidth * 3)
				keyPressed(MainCanvas.keyLeft);
			else if (x > width - charWidth * 3) {
				keyPressed(MainCanvas.keyRight);
			}
		}
	}

	public final void pointerReleased(int x, int y) {
	}

	public final void keyPressed(int key) {
		if (landscapeBlocked)
			return;
		// These key codes are ignored outright.
		if (key == -11 || key == -10 || key == -8)
			return;
		// With the pause screen enabled, key 5 or code 103 only resumes and does nothing else.
		if (GameMidlet.gplusPauseScreen && paused && (key == Canvas.KEY_NUM5 || key == 103)) {
			paused = false;
			return;
		}
		// soft keys are mapped to 1000 (confirm) and 1001 (cancel)
		if (leftRightSwapped) {
			// Both signs of the soft key codes are accepted. When swapped, the left key becomes
			// cancel (1001) and the right key confirm (1000).
			if (key == MainCanvas.keyLeft || key == -MainCanvas.keyLeft) {
				key = 1001;
			} else if (key == MainCanvas.keyRight || key == -MainCanvas.keyRight) {
				key = 1000;
			}
		} else if (key == MainCanvas.keyLeft || key == -MainCanvas.keyLeft) {
			key = 1000;
		} else if (key == MainCanvas.keyRight || key == -MainCanvas.keyRight) {
			key = 1001;
		}
		if (key == 1001) {
			// The prompt is checked before exit mode and returns early. Clearing soundPrompt with
			// animating set lets run leave its prompt loop and enter the animation loop.
			if (soundPrompt) {
				soundOn = false;
				animating = true;
				soundPrompt = false;
				return;
			}
			// Clearing exitMode ends run's exit loop, so finish closes the midlet without opening
			// a URL.
			if (exitMode) {
				exitMode = false;
				exitToUrl = false;
			}
		} else if (key == 1000 || key == Canvas.KEY_NUM5 || getGameAction(key) == Canvas.FIRE) {
			if (soundPrompt) {
				soundOn = true;
				animating = true;
				soundPrompt = false;
				return;
			}
			if (exitMode) {
				exitMode = false;
				// exitToUrl makes finish open the "exit" property URL before destroying the
				// midlet.
				exitToUrl = true;
			}
		}
	}

	public final void paint(Graphics g) {
		if (showingLogo) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			// Shift binds looser than minus, so the logo is centred in the top half. For example,
			// height 320 with logo height 60 gives y = (160 - 60) >> 1 = 50.
			g.drawImage(gameLogo, width - gameLogo.getWidth() >> 1,
					height / 2 - gameLogo.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			if (starCount > 0) {
				g.drawImage(largeScreen ? logos[2] : smallLogo, starsX, starsY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(largeScreen ? logos[2] : smallLogo, width >> 1, starsY, Graphics.HCENTER | Graphics.TOP);
			}
			if (starCount > 0) {
				// Vertically centres the star on the rating logo.
				int starY = starsY
						+ (((largeScreen ? logos[2] : smallLogo).getHeight() - starImage
								.getHeight()) >> 1);
				// starImage holds two star cells side by side. Stars below starCount show the left
				// cell and the rest the right cell; with starCount 3, stars 0-2 use offset 0 and
				// stars 3-4 use half the image width.
				for (int i = 0; i < 5; i++) {
					drawStar(starsX + (largeScreen ? logos[2] : smallLogo).getWidth()
							+ starSpacing + i * (starSpacing + (starImage.getWidth() >> 1)),
									starY, i >= starCount ? starImage.getWidth() >> 1 : 0, 0, g);
				}
			}
		} else if (soundPrompt) {
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			g.drawImage(gameLogo, width - gameLogo.getWidth() >> 1,
					height / 2 - gameLogo.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			if (starCount > 0) {
				g.drawImage(largeScreen ? logos[2] : smallLogo, starsX, starsY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(largeScreen ? logos[2] : smallLogo, width >> 1, starsY, Graphics.HCENTER | Graphics.TOP);
			}
			if (starCount > 0) {
				int starY = starsY
						+ (((largeScreen ? logos[2] : smallLogo).getHeight() - starImage
								.getHeight()) >> 1);
				for (int i = 0; i < 5; i++) {
					drawStar(starsX + (largeScreen ? logos[2] : smallLogo).getWidth()
							+ starSpacing + i * (starSpacing + (starImage.getWidth() >> 1)),
									starY, i >= starCount ? starImage.getWidth() >> 1 : 0, 0, g);
				}
			}
			g.drawImage(soundAskImage, 0, height - soundAskImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		} else if (exitMode) {
			drawExitScreen(g, width, height, false, false);
		} else {
			// Small screens draw the whole current logos entry centred instead of the scripted
			// columns.
			if (animating) {
				g.setColor(0);
				g.fillRect(0, 0, width, height);
				if (largeScreen) {
					drawAnimation(g);
				} else {
					g.drawImage(logos[frameIndex],
							width - logos[frameIndex].getWidth() >> 1,
							height - logos[frameIndex].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.setColor(0);
				// After the animation the screen is only cleared; in gplusNoPause mode each such
				// paint calls startGame.
				g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
				if (GameMidlet.gplusNoPause)
					startGame();
			}
			if (GameMidlet.gplusPauseScreen && paused) {
				g.setColor(0);
				g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
				g.setColor(0xFFFFFF);
				g.drawString("按5键继续", width >> 1, height >> 1, Graphics.HCENTER | Graphics.TOP);
			}
		}
		// Uses the live canvas size and paints over everything above. It sets landscapeBlocked,
		// which keyPressed and run both check, and stops the player; run recreates the player
		// after rotation because player is then null.
		if (getWidth() > getHeight()) {
			g.setColor(0);
			g.setClip(0, 0, getWidth(), getHeight());
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			g.drawString("本游戏只适用于竖屏", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
			landscapeBlocked = true;
			stopPlayer();
		} else {
			landscapeBlocked = false;
		}
	}

	/**
	 * Clearing player makes the animation loop create a fresh one on its next large-screen frame,
	 * for example after a pause.
	 */
	private void stopPlayer() {
		if (player != null) {
			try {
				player.stop();
				player.close();
			} catch (Exception ignored) {
			}
			player = null;
		}
	}

	private synchronized void stopThread() {
		if (thread != null) {
			thread = null;
		}
	}

	public final void run() {
		int counter = 0;
		try {
			// Three repaints 500 ms apart: after the third sleep ++counter reaches 3, so the logo
			// phase ends after about 1.5 s.
			while (showingLogo) {
				repaint();
				Thread.sleep(500L);
				showingLogo = (++counter < 3);
				// Without a prompt the animation starts directly; otherwise keyPressed sets
				// animating when the prompt is answered.
				if ((!showingLogo) && (!soundPrompt)) {
					animating = true;
				}
			}
			while (soundPrompt) {
				repaint();
				Thread.sleep(200L);
			}
			while (animating) {
				if (landscapeBlocked) {
					Thread.sleep(100L);
				} else {
					if (paused) {
						// Sound stops during a pause and restarts from a new player when the pause
						// ends.
						stopPlayer();
						Thread.sleep(100L);
					} else if (largeScreen) {
						if (player == null) {
							createPlayer();
							startPlayer();
						}
						repaint();
						// Sleeps for the current row's delay before advancing, so paint keeps
						// drawing this row during the sleep.
						Thread.sleep(animationScript[frameIndex][6]);
						frameIndex += 1;
						if (lastFrameTime != 0L) {
							long elapsed = System.currentTimeMillis() - lastFrameTime;
							// Tops up the sleep so at least framePeriod ms separate consecutive
							// frame stamps.
							if (elapsed < framePeriod)
								Thread.sleep(framePeriod - elapsed);
						}
						lastFrameTime = System.currentTimeMillis();
						if (frameIndex >= animationScript.length)
							animating = false;
					} else {
						repaint();
						// Small screens show each logo for one second; three logos make three
						// seconds.
						Thread.sleep(1000L);
						frameIndex += 1;
						if (frameIndex >= logos.length)
							animating = false;
					}
				}
			}
			stopPlayer();
			// Holds back finish while paused, then keeps the exit screen up until a key clears
			// exitMode.
			while (paused) {
				repaint();
				Thread.sleep(100L);
			}
			while (exitMode) {
				repaint();
				Thread.sleep(500L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on normal completion and after any exception, so the sequence always ends in
			// startGame or midlet exit.
			finish();
		}
	}

	/**
	 * Can be reached from run's finally and from showNotify; startGame's gameStarted guard blocks
	 * a second start in game mode.
	 */
	public final void finish() {
		stopThread();
		if (mode == MODE_GAME) {
			startGame();
		} else if (mode == MODE_EXIT) {
			if (exitToUrl) {
				try {
					String url = GameMidlet.instance.getAppProperty("exit");
					// A missing or empty "exit" property falls back to the built-in address;
					// failures opening it are ignored and the midlet is still destroyed.
					if ((null == url) || ("".equals(url)))
						url = "http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel";
					else
						url = url.trim();
					GameMidlet.instance.platformRequest(url);
				} catch (Exception ignored) {
				}
			}
			GameMidlet.instance.notifyDestroyed();
		}
	}

	private void startGame() {
		try {
			// Refuses to start while paused. With gplusNoPause the flag is cleared again, so later
			// calls from paint are not blocked.
			if ((!this.gameStarted) && (!paused)) {
				this.gameStarted = true;
				if (GameMidlet.gplusNoPause) {
					this.gameStarted = false;
				}
				GameMidlet.isGameTypeTwoOrThree = false;
				paused = false;
				// Images and the player are released before startApp runs, and GameMidlet.canvas
				// is cleared afterwards.
				releaseImages();
				GameMidlet.instance.startApp();
				GameMidlet.canvas = null;
			}
		} catch (Exception ignored) {
		}
	}

	private void loadImages() {
		// Any load failure ends the method silently and leaves the later images and layout fields
		// unset.
		try {
			starImage = Image.createImage("/star.png");
			gameLogo = Image.createImage("/gameLogo.png");
			if (soundPrompt) {
				soundAskImage = Image.createImage("/soundAsk.png");
			}
			logos = new Image[largeScreen ? 6 : 3];
			for (int i = 0; i < logos.length; i++) {
				logos[i] = Image.createImage("/logo" + i + ".png");
			}
			int w = width, h = height;
			if (largeScreen) {
				bgImage = Image.createImage("/bg.png");
				logoTop = Image.createImage("/logo51.png");
				logoBottom = Image.createImage("/logo52.png");
				// Per-height layout; columnX holds x positions of the three columns. Heights not
				// listed keep the defaults and zero offsets, and 208 or 220 changes only when the
				// width is 208.
				switch (height) {
					case 240 :
						columnX[0] = 89;
						columnX[1] = 162;
						columnX[2] = 232;
						logoOffset = 15;
						logoGap = 5;
						break;
					case 268 :
						columnX[0] = 49;
						columnX[1] = 120;
						columnX[2] = 190;
						logoOffset = 32;
						logoGap = 12;
						bgOffsetY = -26;
						break;
					case 640 :
						columnX[0] = 68;
						columnX[1] = 178;
						columnX[2] = 285;
						logoOffset = 200;
						logoGap = 180;
						break;
					case 208 :
					case 220 :
						if (width == 208) {
							columnX[0] = 51;
							columnX[1] = 102;
							columnX[2] = 154;
						}
						break;
					case 420 :
					case 320 :
						columnX[0] = 49;
						columnX[1] = 120;
						columnX[2] = 190;
						logoOffset = 58;
						logoGap = 38;
						break;
					case 360 :
						columnX[0] = 210;
						columnX[1] = 318;
						columnX[2] = 426;
						logoOffset = 70;
						logoGap = 50;
						break;
				}
			} else {
				smallLogo = Image.createImage("/logoo.png");
			}
			starSpacing = 2;
			// Centres the logo-plus-stars row and clamps to 0 when it is too wide. For example,
			// width 240, star width 20 and logo width 60 give (240 - 60 - 60 - 2) >> 1 = 59.
			starsX = (w - 5 * (starSpacing + starImage.getWidth() / 2) - logos[2].getWidth()
					- starSpacing >> 1);
			starsY = h >> 1;
			if (starsX < 0)
				starsX = 0;
		} catch (Exception ignored) {
		}
	}

	private void createPlayer() {
		// A format other than 0, 1 or 2 leaves player null, so realize throws and is caught.
		if ((soundOn) && (largeScreen)) {
			try {
				switch (soundFormat) {
					case 0 :
						player = Manager.createPlayer(
								getClass().getResourceAsStream("/sound1.mid"), "audio/midi");
						break;
					case 1 :
						player = Manager.createPlayer(
								getClass().getResourceAsStream("/sound1.wav"), "audio/x-wav");
						break;
					case 2 :
						player = Manager.createPlayer(
								getClass().getResourceAsStream("/sound1.mp3"), "audio/mpeg");
						break;
				}
				// Realizing and prefetching here lets startPlayer begin playback with resources
				// already acquired.
				player.realize();
				player.prefetch();
			} catch (Exception ignored) {
			}
		}
	}

	private void startPlayer() {
		if ((soundOn) && (largeScreen)) {
			try {
				if (player != null) {
					VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
					if (vc != null)
						vc.setLevel(90);
					player.start();
					Thread.yield();
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Drops image references before the game starts so their memory can be reclaimed, and stops
	 * the sound.
	 */
	private void releaseImages() {
		gameLogo = null;
		soundAskImage = null;
		starImage = null;
		bgImage = null;
		if (logos != null) {
			for (int i = 0; i < logos.length; i++) {
				logos[i] = null;
			}
			logos = null;
		}
		logoTop = null;
		logoBottom = null;
		smallLogo = null;
		stopPlayer();
	}

	private void drawAnimation(Graphics g) {
		if (largeScreen) {
			g.drawImage(bgImage, 0, bgOffsetY, 0);
			// paint can run after run's final increment; this guard avoids indexing past the last
			// row and ends the animation.
			if (frameIndex >= animationScript.length) {
				animating = false;
				return;
			}
			for (int i = 0; i < 3; i++) {
				if (animationScript[frameIndex][(i * 2)] != 0xFFFFFFFF) {
					int x = columnX[i];
					if (animationScript[frameIndex][(i * 2)] == 3)
						x = columnX[0];
					else if (animationScript[frameIndex][(i * 2)] == 4)
						x = columnX[2];
					// Kind 5 builds a logo from its halves. For example, row {5,18,5,-2,5,15}
					// draws logoTop at column 0, logoBottom one pixel left of column 1, and
					// logos[5] whole at column 2.
					if (animationScript[frameIndex][(i * 2)] != 5) {
						g.drawImage(logos[animationScript[frameIndex][(i * 2)]], x,
								100 + animationScript[frameIndex][(i * 2 + 1)] + logoOffset, Graphics.HCENTER | Graphics.VCENTER);
					} else {
						Image img;
						int anchor;
						int offY;
						// Shifts the half-logos of columns 1 and 2 one pixel left; column 0 is not
						// shifted.
						int[] offX = { 0, -1, -1 };
						if (animationScript[frameIndex][(i * 2 + 1)] == slideOffsets[0]) {
							img = logoTop;
							anchor = Graphics.HCENTER | Graphics.TOP;
							offY = 73 + logoGap;
							x += offX[i];
						} else {
							if (animationScript[frameIndex][(i * 2 + 1)] == slideOffsets[1]) {
								img = logos[animationScript[frameIndex][(i * 2)]];
								anchor = Graphics.HCENTER | Graphics.VCENTER;
								offY = 100 + logoOffset;
							} else {
								if (animationScript[frameIndex][(i * 2 + 1)] != slideOffsets[2])
									continue;
								img = logoBottom;
								anchor = Graphics.HCENTER | Graphics.TOP;
								offY = 72 + logoGap;
								x += offX[i];
							}
						}
						g.drawImage(img, x, offY, anchor);
					}
				}
			}
		}
	}

	private void drawStar(int starX, int starY, int srcX, int srcY, Graphics g) {
		// Clips to one half-width cell and shifts the image left by srcX so only that cell shows,
		// then restores a full-canvas clip.
		g.setClip(starX, starY, starImage.getWidth() >> 1, starImage.getHeight());
		g.drawImage(starImage, starX - srcX, starY - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, width, height);
	}

	private static void drawExitScreen(Graphics g, int width, int height, boolean hideButton,
			boolean askExit) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		// Loaded once and kept in a static field.
		if (moreGameImage == null) {
			try {
				moreGameImage = Image.createImage("/moreGame.png");
			} catch (Exception ignored) {
			}
		}
		// Centred in the area above the bottom 32 px.
		g.drawImage(moreGameImage, width - moreGameImage.getWidth() >> 1,
				height - moreGameImage.getHeight() - 32 >> 1, Graphics.TOP | Graphics.LEFT);
		if (askExit) {
			g.setColor(0xFFFFFF);
			g.drawString("确认退出", width - g.getFont().stringWidth("确认退出") >> 1, 20, Graphics.TOP | Graphics.LEFT);
		}
		int h = fontHeight;
		int r = 4, green = 4, b = 4;
		// Draws a 2 px separator from both edges toward the middle in rising grey, then fills the
		// rest white. For width 240 the step is 255/116 + 1 = 3, so at i = 87 red passes 255 and
		// columns 87-152 turn white.
		for (int i = 4; i <= width / 2 - 4; i++) {
			g.setColor((r << 16) + (green << 8) + b);
			g.fillRect(i, height - h - 4 - 2 - 6 - 6, 1, 2);
			g.fillRect(width - i - 1, height - h - 4 - 2 - 6 - 6, 1, 2);
			r += 255 / (width / 2 - 4) + 1;
			green += 255 / (width / 2 - 4) + 1;
			b += 255 / (width / 2 - 4) + 1;
			if (r > 255) {
				g.setColor(0xFFFFFF);
				g.fillRect(i, height - h - 4 - 2 - 6 - 6, width / 2 - i << 1, 2);
				break;
			}
		}
		// Each rounded button is three charWidths wide. Two-character labels start half a
		// charWidth in and one-character labels a full charWidth in, so each label sits centred.
		if (!hideButton) {
			g.setColor(0x5F9A20);
			g.fillRoundRect(4, height - h - 6 - 4, charWidth * 3, h + 4, 8, 8);
			g.fillRoundRect(width - 4 - charWidth * 3, height - h - 4 - 6, charWidth * 3, h + 4, 8,
					8);
			g.setColor(0xFFFFFF);
			// The label pair swaps sides with leftRightSwapped, matching keyPressed's soft-key
			// mapping.
			if (leftRightSwapped) {
				g.drawString(askExit ? "否" : "退出", 4 + (askExit ? charWidth : charWidth / 2),
						height - h - 8, Graphics.TOP | Graphics.LEFT);
				g.drawString(askExit ? "是" : "确定",
						width - 4
								- (askExit ? 2 * charWidth : 2 * charWidth + charWidth / 2),
								height - h - 8, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(askExit ? "是" : "确定", 4 + (askExit ? charWidth : charWidth / 2),
						height - h - 8, Graphics.TOP | Graphics.LEFT);
				g.drawString(askExit ? "否" : "退出",
						width - 4
								- (askExit ? 2 * charWidth : 2 * charWidth + charWidth / 2),
								height - h - 8, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void hideNotify() {
		if (GameMidlet.gplusNoPause)
			return;
		// Only the animation phase pauses; run then stops the player and waits.
		if (!animating)
			return;
		paused = true;
	}

	public final void showNotify() {
		// With the pause screen active outside alt mode, pause stays set until key 5 or code 103
		// clears it.
		if ((!GameMidlet.gplusPauseScreen) || (GameMidlet.isAltMode)) {
			paused = false;
		}
		// If the animation was hidden at or past its last frame, it ends here at once. For
		// example, a large screen with 34 rows finishes once frameIndex is 33 or more.
		if ((!GameMidlet.isAltMode)
				&& (((largeScreen) && (animationScript != null)
				&& (frameIndex >= animationScript.length - 1))
				|| ((!largeScreen) && (logos != null) && (frameIndex >= logos.length - 1))))
			finish();
	}
}
