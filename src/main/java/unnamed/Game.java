/*
 * Static game-wide services: eight MIDI players with one current track, the two soft-key panels
 * and their hit zones, and eight deadline timers, the first six of which can be paused. Unless
 * GameMidlet.noSound is set, initPlayers must be called until it returns true before anyPlaying,
 * setVolume or getVolume, since these index the player array directly. initUi lays out the panels
 * and then initialises InputDispatcher.
 */
package unnamed;

public final class Game {
	private static int playerCount = 0;
	/**
	 * Slot i plays the resource TextRenderer.getString(i), because each player's id is its slot
	 * number.
	 */
	private static SoundPlayer[] players = new SoundPlayer[8];
	/**
	 * -1 means no current track.
	 */
	private static int playingIndex = -1;
	private static boolean playingLooped;
	private static int playingIndexSaved;
	public static boolean soundOn;
	public static int languageIndex;
	public static HitZone leftButton;
	public static HitZone rightButton;
	public static Bounds rootPanel;
	public static Bounds rightPanel;
	public static Bounds leftPanel;
	private static long[] timers = new long[8];
	private static long pausedAt = 0;

	/* 每次调用初始化一个播放器, 全部创建完成后返回true */

	public static boolean initPlayers() {
		// Creates one player per call and returns false; the ninth call and every later one return
		// true. With noSound set, the slots stay null but the count still rises.
		if (playerCount < 8) {
			if (!GameMidlet.noSound)
				players[playerCount] = new SoundPlayer(playerCount, 0x10000000 + 4);
			++playerCount;
			return false;
		}
		return true;

	}

	public static void stopSound() {
		if (GameMidlet.noSound)
			return;
		if (playingIndex != -1 && null != players[playingIndex]) {
			players[playingIndex].stop();
			playingIndex = -1;
			playingLooped = false;
		}

	}

	/* 播放音频 */
	// 根据播放器的状态来决定能够播放哪种音频
	public static void playSound(int i, boolean loop) {
		if (GameMidlet.noSound)
			return;
		if (soundOn) {
			// Skips a negative index. Also skips a request for the current track while any player
			// is still playing.
			if ((i == playingIndex && anyPlaying()) || i < 0)
				return;
			stopSound();
			if (playingIndex < 0) {
				// -1 loops without end and 1 plays once, per the MMAPI loop count.
				players[i].play(loop ? -1 : 1);
				playingIndex = i;
				playingLooped = loop;
			}
		}
	}

	/* 暂停音频 */
	public static void pauseSound(boolean pausing) {
		if (GameMidlet.noSound)
			return;
		if (pausing) {
			// Only the index is saved; passing false does nothing.
			playingIndexSaved = playingIndex;
			stopSound();
		}
	}

	/* 判断是否有音频正在播放 */

	// 遍历所有播放器，只要有一个在播放就返回真
	private static boolean anyPlaying() {
		if (GameMidlet.noSound)
			return false;
		for (int i = 0; i < 8; ++i) {
			if (!players[i].isStopped())
				return true;
		}
		return false;
	}

	/* 设置音量, 0为关闭声音 */
	public static void setVolume(int volume) {
		if (GameMidlet.noSound)
			return;
		// Volume is on a 0-10 scale: 7 sets each player to 70, and getVolume returns 70/10 = 7.
		// Zero also turns soundOn off, so playSound then ignores requests.
		for (int i = 0; i < 8; ++i)
			players[i].setVolume(volume * 10);
		soundOn = volume != 0;
	}

	/* 获取当前音量 */
	public static int getVolume() {
		if (GameMidlet.noSound)
			return 0;
		// A never-set volume gives -1/10, which is 0.
		return players[0].getVolume() / 10;
	}

	// 方框的初始化
	public static void initUi() {
		// Builds a column holding a spacer and a row; the row holds the left sprite, a spacer and
		// the right sprite. The tree is laid out before the hit zones read panel positions.
		rootPanel = Bounds.create(0, 0, TextRenderer.getScreenWidth(), TextRenderer.getScreenHeight());
		// 把屏幕分割
		Bounds node = Bounds.addColumn(rootPanel, true);
		Bounds.addSpacer(node);
		node = Bounds.addRow(node, false);
		leftPanel = Bounds.addSprite(node, 0x800A0006);
		leftPanel.getSprite().setFrame(0);
		
		Bounds.addSpacer(node);
		rightPanel = Bounds.addSprite(node, 0x800A0006);
		rightPanel.getSprite().setFrame(0);

		rootPanel.layout();

		// 为左右两个框创建触摸区域
		leftButton = HitZone.create(leftPanel.getX(), leftPanel.getY(), leftPanel.size, leftPanel.size, 1);
		leftButton.setState(2, -1);
		rightButton = HitZone.create(rightPanel.getX(), rightPanel.getY(), rightPanel.size, rightPanel.size, 2);
		rightButton.setState(3, -1);

		// Creates the registry and stack that register and activate need.
		InputDispatcher.init();
	}

	// 设置左右软键框的内容, 负值时隐藏
	public static void setSoftKeys(int leftFrame, int rightFrame) {
		// The swap happens first, so the frame-2 offset below applies to whichever value ends up
		// on the left. Example: left 2 with softKeyOffset 4 shows frame 6.
		if (GameMidlet.softkeyReverse) {
			int oldLeft = leftFrame;
			leftFrame = rightFrame;
			rightFrame = oldLeft;
		}
		if (leftFrame < 0) {
			// 隐藏左框
			leftPanel.setVisible(false);
		} else {
			if (leftFrame == 2)
				leftFrame += softKeyOffset;
			leftPanel.setVisible(true);
			leftPanel.getSprite().setFrame(leftFrame);
		}
		// right

		if (rightFrame < 0) {
			// 隐藏右框
			rightPanel.setVisible(false);
		} else {
			rightPanel.setVisible(true);
			rightPanel.getSprite().setFrame(rightFrame);
		}
	}

	/* 设置定时器[i]的到期时间为当前时间+timeValue */
	public static void setTimer(int i, long timeValue) {
		// Stores an absolute deadline: called at 1000 with 300, timer i is ready from 1300.
		timers[i] = TextRenderer.getTimerValue() + timeValue;
	}

	/* 取得定时器[i]是否已到设置值(setTimer中的timeValue); 暂停时前6个定时器总是false */
	public static boolean isTimerReady(int i) {
		// While paused, only timers 0 to 5 are frozen; 6 and 7 keep running.
		if (pausedAt != 0L && i < 6)
			return false;
		return timers[i] <= TextRenderer.getTimerValue();
	}

	/* 暂停系列定时器 */
	public static void pauseTimers() {
		// A second pause keeps the first pause time.
		if (pausedAt == 0)
			pausedAt = TextRenderer.getTimerValue();
	}

	/* 恢复系列定时器 */
	public static void resumeTimers() {
		// Pushes the first six deadlines back by the paused span: paused at 1000 and resumed at
		// 1500, a deadline of 1200 becomes 1700. With pausedAt 0 the shift is the whole current
		// timer value.
		long time = TextRenderer.getTimerValue() - pausedAt;
		for (int i = 0; i < timers.length; ++i) {
			if (i < 6)
				timers[i] += time;
		}
		pausedAt = 0;
	}

	static {
		TextRenderer.getAppProperty("MIDlet-Version", "1.1.1");
	}

	/*
	 * 按键值偏移
	 */
	public static int keyOffset = 0;
	public static int softKeyOffset = 0;

	public static int adjustKey(int textId) {
		// 0x88000000 means "no offset". Example: keyOffset 0x88000005 and textId 3 give 8.
		return (keyOffset == 0x88000000 ? textId : (keyOffset + textId - 0x88000000));
	}
}
