/*
 * Runs the whole game on one MIDP Canvas that is also the body of its own loop thread. Each pass
 * of run reads the key flags that keyPressed and keyReleased write, handles input for the current
 * state and sub-state, calls updateGame, then repaints synchronously and sleeps out an 80 ms
 * frame. Screen switches go through changeState, which fades to black while state is parked at 100
 * and then enters the target; entering play first shows a loading bar while a Loader thread works.
 * Images load lazily into sprites and gameImages by resource number and are nulled when leaving
 * menus or a game. Most state is static, and the player, rotator, screen size and font are public
 * statics.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable so the same object is both the canvas the system paints and the body of the
 * loop thread that startThread launches.
 */
public final class GameCanvas extends Canvas implements Runnable
{

	/**
	 * Besides the values listed, 0 runs Options and 1 and 2 are startup screens leading to 3. Only
	 * setFade writes 100; enterState, changeState and resumeFromPause write the rest.
	 */
	private static int state; // 3: menu, 4: playing, 5: paused, 6: loading, 100: fading
	/**
	 * Screen inside state 3: 0 carousel, 1 level select, 3 sound, 4 and 5 scrolling text, 6 exit
	 * prompt, 13 link prompt. Written only by changeSubState, after that screen's images and text
	 * are ready.
	 */
	private static int subState;
	/**
	 * Phase inside state 4: 0 live play, 2 pause menu, 3 and 5 after a finished level, 4 after
	 * game over, 8 slot menu. Written only by changePlayState, which also reloads the play images
	 * on every change.
	 */
	private static int playState;
	/**
	 * Screen inside the pause menu: 0 the list, 3 sound, 4 scrolling text, 6 a screen that only
	 * answers back.
	 */
	private static int playSubState;

	/**
	 * Confirmation over the pause menu; while isShowing() is true, pause-menu input goes only to
	 * it.
	 */
	private static Dialog dialog;
	/**
	 * Replaced by a new Player each time changeState(4) runs.
	 */
	public static Player player;
	/**
	 * Created in the constructor after the loop thread has started; the sound screens turn it in
	 * steps of 90 and several transitions start or reset it.
	 */
	public static Rotator rotator;
	/**
	 * Level picked on the level-select screen, copied from menuIndex on confirm.
	 */
	public int selectedIndex = 0;

	/**
	 * Flag of the latest press only. keyPressed overwrites it, and keyReleased and consumeKey
	 * clear it, so at most one press waits at a time.
	 */
	private static int pressedKeys;
	/**
	 * Bit set of keys now down: a press sets its bit and a release clears it.
	 */
	private static int heldKeys;
	/**
	 * Bits of every key pressed since the last resume from pause; only resumeFromPause clears it.
	 */
	private static int tappedKeys;
	/**
	 * Cursor shared by every menu: 0–5 on the carousel and slot grid, 0–6 on level select, 0–3 on
	 * the pause list. The entry paths reset it to 0.
	 */
	private static int menuIndex;
	/**
	 * Runs 0–4; the carousel background is sprites[scrollOffset + 9], so it picks among sprites 9
	 * to 13.
	 */
	private static int scrollOffset;

	public static int offsetX;
	public static int shakeX;
	/**
	 * Width is read from the canvas in the constructor; the height is fixed at 320 there rather
	 * than read.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Loop condition for run; once false the thread leaves its loop and calls quit on the MIDlet.
	 */
	private static boolean running;
	public static Font font;
	/**
	 * Advanced once per loop pass by tickCounter.
	 */
	private static int frameCounter;
	/**
	 * startShake sets these; during live play updateGame steps shakeX back and forth and restores
	 * shakeBaseX when the count runs out.
	 */
	private static boolean shaking;
	private static int shakeStep;
	private static int shakeCount;
	private static int shakeBaseX;
	/**
	 * Fill of the loading bar, 0–200, raised by loadStep each tick while state is 6. loadStep
	 * starts at 10 and grows by 2 per tick once the loader is done.
	 */
	private static int loadProgress;
	private static int loadStep;

	/**
	 * Slot n holds the image from /m/n.png, and null means not loaded. Every loader checks for
	 * null first, so calling one again only fills the gaps.
	 */
	private Image sprites[] = new Image[70];
	/**
	 * Same scheme for /g/n.png. loadGameImages fills slots 0–13 and unloadGameImages clears them
	 * together when a game ends.
	 */
	private Image gameImages[] = new Image[20];

	/**
	 * Text for subState 4 and playSubState 4. It is wrapped to screenWidth - 60 each time one of
	 * those screens is entered.
	 */
	private String productIntro = "\u672c\u4ea7\u54c1\u662f\u4e00\u6b3e\u5854\u9632\u7c7b\u6e38\u620f\u3002\u4f5c\u4e3a\u653b\u51fb\u65b9\u7684\u201c\u62c6\u8fc1\u961f\u201d\u4ece\u53f3\u8fb9\u51fa\u73b0\uff0c\u9632\u5b88\u4eba\u7fa4\u51b3\u7edd\u62c6\u8fc1\u7684\u5c45\u6c11\u3002\u73a9\u5bb6\u901a\u8fc7\u53ec\u5524\u9632\u5b88\u4eba\u5458\u6765\u62b5\u5fa1\u8fdb\u653b\u7684\u62c6\u8fc1\u961f\u3002\u6e38\u620f\u753b\u9762\u5448\u73b0\u7684\u662f\uff0c\u4e00\u7247\u7a7a\u8361\u8361\u7684\u5de5\u5730\u4e0a\uff0c\u4e00\u680b\u56db\u5c42\u697c\u623f\u5728\u5c4f\u5e55\u5de6\u4fa7\uff0c\u5899\u4e0a\u5199\u7740\u5927\u5927\u7684\u201c\u62c6\u201d\uff0c\u623f\u5b50\u5171\u6709100\u7684\u751f\u547d\u503c\uff0c\u5982\u679c\u62c6\u8fc1\u961f\u6301\u7eed\u653b\u51fb\uff0c\u697c\u623f\u751f\u547d\u503c\u4e3a0\u7684\u65f6\u5019\uff0c\u6e38\u620f\u5c31\u7ed3\u675f\u4e86\u3002\u6e38\u620f\u4e2d\u5feb\u901f\u6309\u201c*\u201d\u952e\uff0c\u53ef\u4ee5\u589e\u957f\u697c\u623f\u7684\u751f\u547d\u503c\uff0c\u6309\u201c5\u201d\u952e\uff0c\u53ec\u5524\u961f\u53cb\u3002\u6b64\u5916\u5408\u7406\u7684\u5b89\u6392\u6bcf\u79cd\u4eba\u7269\uff0c\u548c\u53ca\u65f6\u7684\u5bf9\u4eba\u7269\u8fdb\u884c\u5347\u7ea7\uff0c\u662f\u6e38\u620f\u7684\u5173\u952e\u3002\u5de6\u8f6f\u4ef6\u547c\u51fa\u83dc\u5355\u53f3\u8f6f\u4ef6\u8fd4\u56de\u6e38\u620f\uff0c\u5de6/\u53f3\u952e\u6216\u6570\u5b574/6\u952e\u67e5\u53ef\u770b\u6e38\u620f\u573a\u666f\uff0c\u6e38\u620f\u4e2d\u4eba\u7269\u653b\u51fb\u9891\u7387\u8d8a\u5c0f\u653b\u51fb\u901f\u5ea6\u8d8a\u5feb\u3002";

	/**
	 * Text for subState 5, wrapped the same way on entry.
	 */
	private String aboutText = "版本：V 1.0\n中国大陆地区由\n示例游戏公司\n独家发行\nPowered by EXAMPLESOFT\n 客服电话：010-55501234\n客服Email：support@mail.example";

	/**
	 * Wrapped lines, null until the matching screen has been entered once.
	 */
	private String[] introLines = null;
	private String[] aboutLines = null;

	/**
	 * First shown line; moveCursor keeps it between 0 and introLines.length - introVisibleLines.
	 */
	private int introScroll = 0;
	private int introVisibleLines ;
	private int aboutScroll = 0;
	private int aboutVisibleLines ;
	/**
	 * Built during field initialisation, before the constructor body runs.
	 */
	private Options options = new Options(this);

	/**
	 * State to go back to after pause. hideNotify records it unless the game is already paused, so
	 * a second hide keeps the first saved state.
	 */
	private int previousState;
	private int[][] loaderOffsets;
	private int[] loaderOrder ;
	/**
	 * drawLoading advances it each frame and wraps it to 0 when it reaches loaderOrder.length - 1.
	 */
	private int loaderIndex ;
	/**
	 * Position and velocity of the paused-screen prompt. drawPaused moves it 3 px per frame on
	 * each axis and flips the sign at each edge.
	 */
	private int bounceX ;
	private int bounceY ;
	private int bounceDx ;
	private int bounceDy ;
	/**
	 * Set by a carousel key and cleared by drawMainMenu once the nine-frame move ends. While
	 * either is true, run ignores carousel input.
	 */
	private boolean moveRight ;
	private boolean moveLeft ;

	/**
	 * Switches the exit screen from its question to the second prompt. Nothing in this class sets
	 * it back to false.
	 */
	private static boolean showExitDialog;
	/**
	 * Row is menuIndex (six rows) and column is carousel item (seven). Each value is the source y
	 * of a 16-px label strip in sprites[6]. Column 3, the front item, reads 0, 80, 64, 48, 32 and
	 * 16 for rows 0–5.
	 */
	private int[][] spriteOffsets ;
	/**
	 * Same layout for 29-px strips of sprites[5], used only for the front item. Its values are the
	 * 16-px ones scaled by 29/16: 80 becomes 145, 64 becomes 116, and so on.
	 */
	private int[][] largeSpriteOffsets ;
	private int xPath[] ;
	/**
	 * Screen y of each carousel path point, paired by index with xPath.
	 */
	private int yPath[];
	/**
	 * Per-item step along the path during a move, from -9 to 9. It is reset to 0 on the first idle
	 * frame.
	 */
	private int[] swingOffsets ;
	/**
	 * menuIndex as it stood before the current move, so label rows stay fixed until the move ends.
	 */
	private int swingPhase ;
	/**
	 * Source rectangles {x, y, w, h} of five frames, in sprites[16] for the idle pose and in
	 * sprites[17] for the moving pose.
	 */
	private int[][] idleRects ;
	private int[][] moveRects ;

	/**
	 * Per balloon {x, y, dx, dy, type}. x == 0 marks a balloon not drawn, so all ten stay hidden
	 * until the first carousel move.
	 */
	private int[][] balloons ;
	/**
	 * Pools that shuffleBalloons draws from at random for each balloon's velocity and type.
	 */
	private int[] balloonSpeedX ;
	private int[] balloonSpeedY ;
	private int[] balloonTypes ;

	/**
	 * Per drop, x, y and fall speed are kept in the first three columns.
	 */
	private int[][] rainDrops;
	/**
	 * Start columns for drops; rainStartY holds the matching start heights.
	 */
	private int[] rainX;
	private int[] rainStartY;
	/**
	 * Frame index into idleRects and moveRects, kept within 0–4 by drawMainMenu.
	 */
	private int idleFrame;
	/**
	 * Starts at 6 so the carousel answers keys from its first frame.
	 */
	private int idleTimer;

	/**
	 * One flag per level, where 1 means the level can be chosen. Level 0 starts open and each win
	 * opens the next.
	 */
	private static int[] unlocked;
	/**
	 * Index of the level being played. A win moves it up by one, capped at 6, and unlocks that
	 * level.
	 */
	private static int unlockedLevel;
	/**
	 * Arrow animation in the slot menu: handleSlotMenu sets arrowVisible and sets arrowBlink to 0,
	 * then drawSlotMenu plays the steps and hides it.
	 */
	private boolean arrowVisible;
	private int arrowBlink;
	private int[][] arrowFrames;
	private int[][] arrowPlace;
	private int[] arrowIndex;
	/**
	 * Offsets of the six slot cells from the slot panel's top-left corner, top row first.
	 */
	private int[][] menuCursorPos;
	/**
	 * Counts 0–9 and is added to the slot title's y, so the title slides down and jumps back every
	 * ten frames.
	 */
	private int menuCursorBlink;
	/**
	 * Opacity, 0–255, of the black overlay that paint lays over every frame.
	 */
	private static int fadeAlpha;
	/**
	 * State to enter when a fade-out completes; -1 means none.
	 */
	private static int pendingState;
	/**
	 * 0 fades in (alpha falls by 20 per tick); 1 fades out (alpha rises by 20 per tick).
	 */
	private static int fadeMode;

	/**
	 * Runs once when the class loads, before any instance exists, so every screen starts from
	 * these values.
	 */
	static
	{
		new Util();
		dialog = new Dialog();
		scrollOffset = 0;
		// One small proportional font serves every text screen and the text-wrap width checks.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		loadStep = 10;
		// Seven level flags with only the first level open.
		unlocked = new int[] { 1, 0, 0, 0, 0, 0, 0 };
		unlockedLevel = 0;
		// No switch is pending at start.
		pendingState = -1;
	}

	/**
	 * Builds the lookup tables, fixes the screen size, then starts a fade toward state 0 and
	 * launches the loop thread. The switch to 0 itself happens on that thread once the fade is
	 * done.
	 */
	public GameCanvas()
	{
		final int[][] loaderFrames = { {0, 0, 45, 65}, {45, 0, 44, 65}, {89, 0, 42, 65}, {131, 0, 43, 65}, {174, 0, 45, 65},
				{219, 0, 36, 65}, {255, 0, 24, 65}, {279, 0, 36, 65}, {315, 0, 36, 65} };
		this.loaderOffsets = new int[][] { {0, -22}, {1, -22}, {2, -21}, {3, -21}, {4, -22}, {5, -15}, {6, -1}, {7, -1}, {8, -1} };
		this.loaderOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
		this.loaderIndex = 0;
		this.bounceX = screenWidth >> 1;
		this.bounceY = screenHeight >> 1;
		this.bounceDx = 3;
		this.bounceDy = 3;
		this.moveRight = false;
		this.moveLeft = false;
		this.spriteOffsets = new int[][] { {48, 64, 80, 0, 16, 32, 48}, {32, 48, 64, 80, 0, 16, 32}, {16, 32, 48, 64, 80, 0, 16},
				{0, 16, 32, 48, 64, 80, 0}, {80, 0, 16, 32, 48, 64, 80}, {64, 80, 0, 16, 32, 48, 64} };
		this.largeSpriteOffsets = new int[][] { {87, 116, 145, 0, 29, 58, 87}, {58, 87, 116, 145, 0, 29, 58}, {29, 58, 87, 116, 145, 0, 29},
				{0, 29, 58, 87, 116, 145, 0}, {145, 0, 29, 58, 87, 116, 145}, {116, 145, 0, 29, 58, 87, 116} };
		// 56 path points; yPath holds the same number.
		this.xPath = new int[] { 290, 282, 274, 266, 257, 248, 239, 229,
				219, 210, 201, 191, 181, 172, 163, 154, 146, 138, 130, 124,
				118, 113, 108, 104, 101, 99, 98, 97, 98, 99, 101, 104, 108,
				113, 118, 124, 130, 138, 146, 154, 163, 172, 181, 191, 201,
				210, 219, 229, 239, 248, 257, 266, 274, 282, 290, 296 };
		this.yPath = new int[] { 84, 78, 72, 66, 62, 58, 55, 53, 52,
				51, 52, 53, 55, 58, 62, 66, 72, 78, 84, 92, 99, 108, 117, 125, 135, 144, 154, 164, 174, 184, 193, 203, 212, 220, 229, 236, 244, 250, 256, 262, 266, 270,
				273, 275, 276, 277, 276, 275, 273, 270, 266, 262, 256, 250, 244, 236 };
		this.swingOffsets = new int[8];
		this.swingPhase = 0;
		this.idleRects = new int[][] { {0, 0, 81, 150}, {81, 0, 85, 150}, {165, 0, 85, 150}, {250, 0, 87, 150}, {336, 0, 84, 150}};
		this.moveRects = new int[][] { {0, 0, 91, 185}, {91, 0, 91, 185}, {182, 0, 84, 185}, {265, 0, 80, 185}, {346, 0, 80, 185}};
		this.balloons = new int[10][5];
		this.balloonSpeedX = new int[] { -10, -5, -3, -2, -15, -20, -10, -5, -3,
				-2, -15, -20, -10, -5, -3, -2, -15, -20 };
		this.balloonSpeedY = new int[] { 5, -5, 10, -10, 3, -3, 15, -15, 5, -5,
				10, -10, 3, -3, 15, -15, 5, -5, 10, -10, 3, -3, 15, -15 };
		this.balloonTypes = new int[] { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1,
				0, 1, 0, 1, 0, 1 };
		this.rainDrops = new int[10][5];
		this.rainX = new int[] { 0, 85, 170, 255, 0, 85, 170, 255, 0, 85, 170,
				255, 0, 85, 170, 255, 0, 85, 170, 255 };
		// All values are negative, so a respawned drop starts above the top edge and falls into
		// view.
		this.rainStartY = new int[] { -85, -190, -305, -370 };
		this.idleFrame = 0;
		// Starting at 6 means the first carousel key is accepted without waiting.
		this.idleTimer = 6;
		this.arrowBlink = 0;
		// Source rectangles in gameImages[13]: two 38x37 frames, then frames of 23x23, 14x14 and
		// 7x7.
		this.arrowFrames = (new int[][] { {0, 0, 38, 37}, {38, 0, 38, 37},
				{76, 0, 23, 23}, {99, 0, 14, 14}, {76, 23, 7, 7}});
		// Per animation step: column 1 is an arrowFrames row and columns 2 and 3 are x and y
		// offsets from the cursor. Column 0 is 0 in every row.
		this.arrowPlace = new int[][] { {0, 4, -3, -22}, {0, 3, -7, -26},
				{0, 2, -11, -30}, {0, 0, -19, -37}, {0, 1, -19, -37}};
		this.arrowIndex = new int[] { 0, 1, 2, 3, 4 };
		this.menuCursorPos = new int[][] { {40, 28}, {82, 39}, {126, 29},
				{42, 74}, {83, 87}, {131, 72}};
		this.menuCursorBlink = 0;
		// Full-screen mode is set before getWidth, so the width read below is the full-screen
		// width.
		setFullScreenMode(true);
		screenWidth = this.getWidth();
		screenHeight = 320;
		// state still holds its default 0, which is not 100, so this call only starts a fade-out
		// with 0 pending; updateGame completes the switch.
		changeState(0);

		this.startThread();
		rotator = new Rotator();
		Dialog.init();
	}

	/**
	 * Sets running before start so the new thread's first loop check passes.
	 */
	private void startThread()
	{
		System.out.println("<start thread>");
		GameCanvas.running = true;
		new Thread(this).start();
	}

	protected final void hideNotify()
	{
		System.out.println("<hideNotify>");
		// A hide during a fade first finishes the switch it leads to, so the pause resumes there
		// and not in state 100.
		if (state == 100 && pendingState >= 0)
		{
			this.changeState(pendingState);
		}
		// The rotator is reset, the state to return to is saved, and the pause screen (5) is
		// requested.
		rotator.reset(0);
		// Skipped when already paused so that pause never saves itself as the state to return to.
		if (state != 5)
		{
			this.previousState = state;
		}
		// This goes through a fade, so state reads 100 for about 13 ticks before it becomes 5.
		this.changeState(5);  //pause
		System.out.println("<hideNotify>");
	}

	protected final void showNotify()
	{
		System.out.println("<showNotify>");
	}

	/**
	 * Returns true only when the latest press equals key exactly, then clears it so the press acts
	 * once. In chains like consumeKey(4096) || consumeKey(16), a miss leaves pressedKeys for the
	 * next check in the same frame.
	 */
	public static boolean consumeKey(final int key)
	{
		if (GameCanvas.pressedKeys == key) {
			GameCanvas.pressedKeys = 0;
			return true;
		}
		return false;
	}

	/**
	 * Tests the held bit set, so it stays true for every frame the key is down, unlike consumeKey.
	 */
	public static boolean isKeyHeld(final int key)
	{
		return (GameCanvas.heldKeys & key) != 0x0;
	}

	/**
	 * True for any unconsumed press; used where any key moves on.
	 */
	private static boolean hasKeyPressed()
	{
		return GameCanvas.pressedKeys != 0;
	}

	/**
	 * Runs on the event thread and writes the flags the loop thread reads on its next pass. A code
	 * that maps to 0 still overwrites pressedKeys with 0.
	 */
	protected final void keyPressed(final int keyCode)
	{
		try
		{
			// getGameAction throws IllegalArgumentException for an invalid key code, and the catch
			// then leaves every flag unchanged.
			final int mapped = mapKey(keyCode);
			GameCanvas.pressedKeys = mapped;
			GameCanvas.tappedKeys |= mapped;
			GameCanvas.heldKeys |= mapped;
		}
		catch (Exception ex)
		{
			System.out.println("ex  = " + ex);
		}
	}

	/**
	 * Clears the released key's held bit and drops any unconsumed press, whichever key made it.
	 */
	protected final void keyReleased(final int keyCode)
	{
		try
		{
			final int mapped = mapKey(keyCode);
			GameCanvas.heldKeys &= ~mapped;
			GameCanvas.pressedKeys = 0;
		}
		catch (Exception e) {}
	}

	// maps key codes to bit flags
	private int mapKey(final int keyCode) {
		// Digit, * and # codes are checked before getGameAction so keypad keys always map to
		// their own bits. 2/8/4/6/5 give up 1, down 2, left 4, right 8 and fire 16,
		// the same bits as the direction keys.
		if (keyCode == KEY_NUM5) {
			return 16;
		}
		if (keyCode == KEY_NUM0) {
			return 32;
		}
		// Codes -6 and -7 get bits 4096 and 8192, which the menus read as confirm and back.
		if (keyCode == -6) {
			return 4096;
		}
		if (keyCode == -7) {
			return 8192;
		}
		if (keyCode == KEY_NUM2) {
			return 1;
		}
		if (keyCode == KEY_NUM8) {
			return 2;
		}
		if (keyCode == KEY_NUM4) {
			return 4;
		}
		if (keyCode == KEY_NUM6) {
			return 8;
		}
		// Keys 1, 3, 7, 9, * and # each get their own bit, from 64 up to 2048.
		if (keyCode == KEY_NUM1) {
			return 64;
		}
		if (keyCode == KEY_NUM3) {
			return 128;
		}
		if (keyCode == KEY_NUM7) {
			return 256;
		}
		if (keyCode == KEY_NUM9) {
			return 512;
		}
		if (keyCode == KEY_STAR) {
			return 1024;
		}
		if (keyCode == KEY_POUND) {
			return 2048;
		}
		// Remaining codes go through the game actions, onto the same bits as the keypad;
		// anything else returns 0.
		switch (getGameAction(keyCode)) {
			case UP: {
				return 1;
			}
			case DOWN: {
				return 2;
			}
			case LEFT: {
				return 4;
			}
			case RIGHT: {
				return 8;
			}
			case FIRE: {
				return 16;
			}
			default: {
				return 0;
			}
		}
	}

	/**
	 * Two-phase switch. The first call only starts a fade-out and parks state at 100. updateGame
	 * calls it again once the overlay is opaque, and that call starts the fade-in and enters the
	 * state. Alpha rises 20 per tick from 0, passing 255 on the 13th tick, about one second at 80
	 * ms.
	 */
	public final void changeState(final int newState)
	{
		try
		{
			// fade out first; the fade calls back here once it is done
			if (GameCanvas.state != 100)
			{
				setFade(1, newState);
				return;
			}
			// Second phase: fade in from opaque with nothing pending. state stays 100 until the
			// branch below sets it.
			setFade(0, -1);
			System.out.println("<change state:" + newState + ">");
			switch (newState)
			{
				// Entering play frees the menu images and builds a fresh Player. The rest loads on
				// a Loader thread while the loading screen (6) shows, and updateGame enters 4 once
				// Loader.loading is false.
				case 4:
				{
					this.unloadMenuImages();
					GameCanvas.rotator.reset(0);
					if (GameCanvas.rotator.isMoving())
					{
						GameCanvas.rotator.start(0, 100);
					}
					player = new Player();
					if (!Loader.loading)
					{
						final Loader loader = new Loader(this);
						// target and loading are set before the thread starts, so the loop sees
						// loading as true from its first tick.
						Loader.target = newState;
						Loader.loading = true;
						new Thread(loader).start();
						GameCanvas.state = 6;
						break;
					}
					// A loader is already running, so the call returns without switching and
					// leaves state unchanged.
					return;
				}

				default: {
					this.enterState(newState);
					break;
				}
			}
		}
		catch (Exception exception)
		{
			// An error here is printed and state stays wherever the switch had left it.
			exception.printStackTrace();
		}
	}

	/**
	 * Sets state and loads what the new screen draws. It is called only from changeState after a
	 * fade and from updateGame after loading, never directly on input.
	 */
	private void enterState(final int newState)
	{
		GameCanvas.state = newState;
		switch (GameCanvas.state)
		{
			case 0:
			{
				// Loaded here because the state-2 screen draws sprites 3 and 4.
				this.sprites[3] = Util.getImage("/m/3.png");
				this.sprites[4] = Util.getImage("/m/4.png");
				break;
			}
			case 1:
			{
				break;
			}
			case 2:
			{
				return;
			}
			case 3:
			{
				if (GameCanvas.rotator.isMoving())
				{
					GameCanvas.rotator.start(0, 100);
				}

				if (GameCanvas.rotator.directions[1]) GameCanvas.rotator.reset(0);

				// Frees the startup images 0–4 before the menu set is loaded.
				this.sprites[0] = null;
				this.sprites[1] = null;
				this.sprites[2] = null;
				this.sprites[3] = null;
				this.sprites[4] = null;

				loadMenuImages();
				return;
			}
			case 4:
			{
				// The pause list and slot grid both start at their first entry.
				GameCanvas.menuIndex = 0;
				return;
			}
			default: {
				return;
			}
		}
	}

	/**
	 * Loads sprites 5–22 and 24–26, skipping any already present; 23 is not part of the set.
	 * unloadMenuImages clears the same indices.
	 */
	private void loadMenuImages()
	{
		if (this.sprites[5] == null) this.sprites[5] = Util.getImage("/m/5.png");
		if (this.sprites[6] == null) this.sprites[6] = Util.getImage("/m/6.png");
		if (this.sprites[7] == null) this.sprites[7] = Util.getImage("/m/7.png");
		if (this.sprites[8] == null) this.sprites[8] = Util.getImage("/m/8.png");
		if (this.sprites[9] == null) this.sprites[9] = Util.getImage("/m/9.png");
		if (this.sprites[10] == null) this.sprites[10] = Util.getImage("/m/10.png");
		if (this.sprites[11] == null) this.sprites[11] = Util.getImage("/m/11.png");
		if (this.sprites[12] == null) this.sprites[12] = Util.getImage("/m/12.png");
		if (this.sprites[13] == null) this.sprites[13] = Util.getImage("/m/13.png");
		if (this.sprites[14] == null) this.sprites[14] = Util.getImage("/m/14.png");
		if (this.sprites[15] == null) this.sprites[15] = Util.getImage("/m/15.png");
		if (this.sprites[16] == null) this.sprites[16] = Util.getImage("/m/16.png");
		if (this.sprites[17] == null) this.sprites[17] = Util.getImage("/m/17.png");
		if (this.sprites[18] == null) this.sprites[18] = Util.getImage("/m/18.png");
		if (this.sprites[19] == null) this.sprites[19] = Util.getImage("/m/19.png");
		if (this.sprites[20] == null) this.sprites[20] = Util.getImage("/m/20.png");
		if (this.sprites[21] == null) this.sprites[21] = Util.getImage("/m/21.png");
		if (this.sprites[22] == null) this.sprites[22] = Util.getImage("/m/22.png");
		if (this.sprites[24] == null) this.sprites[24] = Util.getImage("/m/24.png");
		if (this.sprites[25] == null) this.sprites[25] = Util.getImage("/m/25.png");
		if (this.sprites[26] == null) this.sprites[26] = Util.getImage("/m/26.png");
	}

	/**
	 * Clears exactly the indices loadMenuImages fills, so the two stay paired.
	 */
	private void unloadMenuImages()
	{
		this.sprites[5] = null;
		this.sprites[6] = null;
		this.sprites[7] = null;
		this.sprites[8] = null;
		this.sprites[9] = null;
		this.sprites[10] = null;
		this.sprites[11] = null;
		this.sprites[12] = null;
		this.sprites[13] = null;
		this.sprites[14] = null;
		this.sprites[15] = null;
		this.sprites[16] = null;
		this.sprites[17] = null;
		this.sprites[18] = null;
		this.sprites[19] = null;
		this.sprites[20] = null;
		this.sprites[21] = null;
		this.sprites[22] = null;
		this.sprites[24] = null;
		this.sprites[25] = null;
		this.sprites[26] = null;
		System.out.println("system message: -- % -- clear image sucess");
	}

	/**
	 * Clears sprites 5, 12, 13, 20–22, 24–26, 34–43 and 45 when a game ends.
	 */
	private void unloadPlayImages()
	{
		this.sprites[5] = null;
		this.sprites[12] = null;
		this.sprites[13] = null;
		this.sprites[20] = null;
		this.sprites[21] = null;
		this.sprites[22] = null;
		this.sprites[24] = null;
		this.sprites[25] = null;
		this.sprites[26] = null;
		this.sprites[34] = null;
		this.sprites[35] = null;
		this.sprites[36] = null;
		this.sprites[37] = null;
		this.sprites[38] = null;
		this.sprites[39] = null;
		this.sprites[40] = null;
		this.sprites[41] = null;
		this.sprites[42] = null;
		this.sprites[43] = null;
		this.sprites[45] = null;
	}

	/**
	 * Loads /g/0.png to /g/13.png into gameImages, skipping any slot already present.
	 */
	public final void loadGameImages()
	{
		if (this.gameImages[0] == null) this.gameImages[0] = Util.getImage("/g/0.png");
		if (this.gameImages[1] == null) this.gameImages[1] = Util.getImage("/g/1.png");
		if (this.gameImages[2] == null) this.gameImages[2] = Util.getImage("/g/2.png");
		if (this.gameImages[3] == null) this.gameImages[3] = Util.getImage("/g/3.png");
		if (this.gameImages[4] == null) this.gameImages[4] = Util.getImage("/g/4.png");
		if (this.gameImages[5] == null) this.gameImages[5] = Util.getImage("/g/5.png");
		if (this.gameImages[6] == null) this.gameImages[6] = Util.getImage("/g/6.png");
		if (this.gameImages[7] == null) this.gameImages[7] = Util.getImage("/g/7.png");
		if (this.gameImages[8] == null) this.gameImages[8] = Util.getImage("/g/8.png");
		if (this.gameImages[9] == null) this.gameImages[9] = Util.getImage("/g/9.png");
		if (this.gameImages[10] == null) this.gameImages[10] = Util.getImage("/g/10.png");
		if (this.gameImages[11] == null) this.gameImages[11] = Util.getImage("/g/11.png");
		if (this.gameImages[12] == null) this.gameImages[12] = Util.getImage("/g/12.png");
		if (this.gameImages[13] == null) this.gameImages[13] = Util.getImage("/g/13.png");
	}

	/**
	 * Clears gameImages 0–13, the range loadGameImages fills.
	 */
	private void unloadGameImages() {
		this.gameImages[0] = null;
		this.gameImages[1] = null;
		this.gameImages[2] = null;
		this.gameImages[3] = null;
		this.gameImages[4] = null;
		this.gameImages[5] = null;
		this.gameImages[6] = null;
		this.gameImages[7] = null;
		this.gameImages[8] = null;
		this.gameImages[9] = null;
		this.gameImages[10] = null;
		this.gameImages[11] = null;
		this.gameImages[12] = null;
		this.gameImages[13] = null;
	}

	/**
	 * Prepares the chosen menu screen and sets subState only at the end, after that screen's
	 * images and text exist.
	 */
	private void changeSubState(final int s)
	{
		switch (s)
		{
			case 0:
			{
				GameCanvas.menuIndex = 0;
				break;
			}
			case 1:
			{
				this.unloadMenuImages();
				// Level select uses its own images, so the carousel set is freed first.
				if (this.sprites[28] == null) this.sprites[28] = Util.getImage("/m/28.png");
				if (this.sprites[29] == null) this.sprites[29] = Util.getImage("/m/29.png");
				if (this.sprites[30] == null) this.sprites[30] = Util.getImage("/m/30.png");
				if (this.sprites[31] == null) this.sprites[31] = Util.getImage("/m/31.png");
				if (this.sprites[32] == null) this.sprites[32] = Util.getImage("/m/32.png");
				if (this.sprites[33] == null) this.sprites[33] = Util.getImage("/m/33.png");
				// Each drop gets a random start column and height and falls 10 px per frame.
				for (int i = 0; i < this.rainDrops.length; ++i)
				{
					this.rainDrops[i][0] = this.rainX[Util.randomIndex( this.rainX.length - 1 )];
					this.rainDrops[i][1] = this.rainStartY[Util.randomIndex( this.rainStartY.length - 1 )];
					this.rainDrops[i][2] = 10;
				}
				GameCanvas.menuIndex = 0;
				break;
			}
			case 4:
			{
				// Eight visible lines of wrapped text, scrolled to the top.
				this.introVisibleLines = 8;
				this.introScroll = 0;
				this.introLines = Util.wrapText(this.productIntro, font, screenWidth - 60);
				break;
			}
			case 5:
			{
				// Six visible lines, scrolled to the top.
				this.aboutVisibleLines = 6;
				this.aboutScroll = 0;
				this.aboutLines = Util.wrapText(this.aboutText, font, screenWidth - 60);
				break;
			}
			case 6:
			{
				if (this.sprites[2] == null)
				{
					this.sprites[2] = Util.getImage("/m/2.png");
				}
				break;
			}
			case 13:
			{
				if (this.sprites[2] == null)
				{
					this.sprites[2] = Util.getImage("/m/2.png");
					break;
				}
				break;
			}
			default: {
				break;
			}
		}
		// Set last for every value, including ones with no setup case.
		GameCanvas.subState = s;
	}

	/**
	 * Used by subState 13. It reads the raw key without consuming it: 4096 opens the web page and
	 * stops the loop, and 8192 returns to the carousel.
	 */
	private void handleSubKey(final int key)
	{
		switch (key)
		{
			case 4096:
			{
				GameCanvas.openWebsite();
				GameCanvas.running = false;
				break;
			}
			case 8192:
			{
				this.changeSubState(0);
				this.changeState(3);
				break;
			}
		}
	}

	/**
	 * Makes sure the play images are loaded on every change, then runs the step for the new phase
	 * and stores playState.
	 */
	private void changePlayState(final int newState)
	{
		if (this.sprites[5] == null) this.sprites[5] = Util.getImage("/m/5.png");
		if (this.sprites[12] == null) this.sprites[12] = Util.getImage("/m/12.png");
		if (this.sprites[13] == null) this.sprites[13] = Util.getImage("/m/13.png");
		if (this.sprites[20] == null) this.sprites[20] = Util.getImage("/m/20.png");
		if (this.sprites[21] == null) this.sprites[21] = Util.getImage("/m/21.png");
		if (this.sprites[22] == null) this.sprites[22] = Util.getImage("/m/22.png");
		if (this.sprites[24] == null) this.sprites[24] = Util.getImage("/m/24.png");
		if (this.sprites[26] == null) this.sprites[26] = Util.getImage("/m/26.png");
		if (this.sprites[34] == null) this.sprites[34] = Util.getImage("/m/34.png");
		if (this.sprites[35] == null) this.sprites[35] = Util.getImage("/m/35.png");
		if (this.sprites[36] == null) this.sprites[36] = Util.getImage("/m/36.png");
		if (this.sprites[37] == null) this.sprites[37] = Util.getImage("/m/37.png");
		if (this.sprites[38] == null) this.sprites[38] = Util.getImage("/m/38.png");
		if (this.sprites[39] == null) this.sprites[39] = Util.getImage("/m/39.png");
		if (this.sprites[40] == null) this.sprites[40] = Util.getImage("/m/40.png");
		if (this.sprites[41] == null) this.sprites[41] = Util.getImage("/m/41.png");
		if (this.sprites[42] == null) this.sprites[42] = Util.getImage("/m/42.png");
		if (this.sprites[43] == null) this.sprites[43] = Util.getImage("/m/43.png");
		if (this.sprites[45] == null) this.sprites[45] = Util.getImage("/m/45.png");

		switch (newState)
		{
			case 0:
			{
				// Live play no longer needs the level-select images.
				this.sprites[28] = null;
				this.sprites[29] = null;
				this.sprites[30] = null;
				this.sprites[31] = null;
				this.sprites[32] = null;
				this.sprites[33] = null;
				break;
			}
			case 5:
			{
				// Worked: winning level 2 sets unlockedLevel to 3 and unlocked[3] to 1; a win at 6
				// leaves it at 6.
				GameCanvas.unlockedLevel++;
				if (GameCanvas.unlockedLevel > 6)
				{
					GameCanvas.unlockedLevel = 6;
				}
				GameCanvas.unlocked[GameCanvas.unlockedLevel] = 1;
				break;
			}
		}
		GameCanvas.playState = newState;
	}

	/**
	 * Counterpart of changeSubState for the pause menu. Entering 4 rewraps the text and scrolls it
	 * to the top.
	 */
	private void setPlaySubState(final int s)
	{
		switch (s)
		{
			case 0:
			{
				GameCanvas.menuIndex = 0;
				break;
			}
			case 4:
			{
				this.introVisibleLines = 8;
				this.introScroll = 0;
				this.introLines = Util.wrapText(this.productIntro, font, screenWidth - 60);
				break;
			}
		}
		GameCanvas.playSubState = s;
	}

	/**
	 * Per-tick logic after input: the play simulation, the loading progress, then the fade, which
	 * may call changeState to finish a switch.
	 */
	private void updateGame()
	{
		switch (GameCanvas.state)
		{
			case 0:
			{
				Options.update();
				break;
			}
			case 4:
			{
				switch (GameCanvas.playState)
				{
					case 0:
					{
						player.update();
						if (GameCanvas.shaking)
						{
							// Worked: with step 4, shakeX goes base+4, base, base+4, base over
							// four ticks, and on the fifth tick it is set back to shakeBaseX.
							if (GameCanvas.shakeCount > 0)
							{
								GameCanvas.shakeCount--;
								GameCanvas.shakeX += GameCanvas.shakeStep;
								GameCanvas.shakeStep = -GameCanvas.shakeStep;
							}
							else
							{
								GameCanvas.shaking = false;
								GameCanvas.shakeX = GameCanvas.shakeBaseX;
							}
						}
						// Finish and game over are both checked each tick. Game over is tested
						// last, so if both hold in the same tick it wins.
						if (player.finished())
						{
							Dialog.reset();
							// Once level 6 is open, a win goes to phase 3, which only offers back;
							// otherwise it goes to phase 5, which advances unlockedLevel.
							if (GameCanvas.unlocked[6] == 1)
							{
								this.changePlayState(3);
							}
							else
							{
								this.changePlayState(5);
							}
						}
						if (player.isGameOver())
						{
							this.changePlayState(4);
							break;
						}
						break;
					}
				}
				break;
			}
			case 6:
			{
				try
				{
					System.gc();
					GameCanvas.loadProgress += GameCanvas.loadStep;
					if (!Loader.loading)
					{
						// Worked: the loader finishes at 100 with step 10. The bar then reads 110,
						// 122, 136, 152, 170, 190, then 212 capped to 200, so it is full after
						// seven ticks.
						GameCanvas.loadStep += 2;
					}
					// At full with loading done, the bar is painted, held 0.5 s, the target is
					// entered and a fade-in starts. While still loading, it drops back one step
					// and waits just short of full.
					if (GameCanvas.loadProgress >= 200)
					{
						GameCanvas.loadProgress = 200;
						if (!Loader.loading)
						{
							this.repaint();
							this.serviceRepaints();
							try
							{
								Thread.sleep(500L);
							}
							catch (InterruptedException ex)
							{
								ex.printStackTrace();
							}
							try
							{
								// enterState is used instead of changeState because state is 6,
								// not 100; changeState would start another fade-out.
								this.enterState(Loader.target);
								setFade(0, -1);
							}
							catch (Exception exception)
							{
								exception.printStackTrace();
							}
							// Reset so the next load starts from an empty bar at the base speed.
							GameCanvas.loadProgress = 0;
							GameCanvas.loadStep = 10;
						}
						else
						{
							GameCanvas.loadProgress -= GameCanvas.loadStep;
						}
					}
					System.gc();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				break;
			}
		}
		final int step = 20;
		switch (GameCanvas.fadeMode)
		{
			case 0:
			{
				GameCanvas.fadeAlpha -= step;
				if (GameCanvas.fadeAlpha <= 0)
				{
					// setFade(0, ...) is always called with -1 in this class, so this branch
					// normally only clamps alpha to 0.
					if (GameCanvas.pendingState >= 0)
					{
						this.changeState(GameCanvas.pendingState);
						GameCanvas.pendingState = -1;
					}
					GameCanvas.fadeAlpha = 0;
					break;
				}
				break;
			}
			case 1:
			{
				GameCanvas.fadeAlpha += step;
				if (GameCanvas.fadeAlpha >= 255)
				{
					// Overlay is opaque: changeState now sees state 100 and enters the target,
					// which also switches the fade to mode 0.
					if (GameCanvas.pendingState >= 0)
					{
						this.changeState(GameCanvas.pendingState);
						GameCanvas.pendingState = -1;
					}
					GameCanvas.fadeAlpha = 255;
					break;
				}
				break;
			}
		}
	}

	/**
	 * Draws the screen for the current state and sub-state, then always lays the fade overlay on
	 * top. State 100 has no case, so only the overlay is drawn during a switch.
	 */
	protected final void paint(final Graphics g)
	{
		switch (GameCanvas.state)
		{

			case 0:
			{
				Options.draw(g);
				break;
			}
			case 1:
			{
				g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				g.setColor( 0xff8323 );
				g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
				g.drawImage( this.sprites[0], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight / 3, Graphics.HCENTER | Graphics.TOP );
				g.drawImage( this.sprites[1], 10, GameCanvas.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT );
				g.drawImage( this.sprites[2], GameCanvas.screenWidth - 10, GameCanvas.screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT );
				break;
			}
			case 2:
			{
				g.setColor( 0xffffff );
				g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
				g.drawImage( this.sprites[3], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
				// Util.blink(3) gates the prompt. Each branch here that blinks also increments
				// Util.frame once per paint.
				if( Util.blink( 3 ) ) g.drawImage( this.sprites[4], 13, 220, Graphics.TOP | Graphics.LEFT );
				++Util.frame;
				break;
			}
			case 3:
			{
				switch (GameCanvas.subState)
				{
					case 0:
					{
						this.drawMainMenu(g);
						break;
					}
					case 1:
					{
						g.setColor( 0x182c6b );
						g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
						for( int i = 0; i < this.rainDrops.length; i++ )
						{
							// Drops move and are drawn first; drops past the bottom are respawned
							// in a second pass, after their last draw.
							this.rainDrops[i][1] += this.rainDrops[i][2];
							g.drawImage( this.sprites[33], this.rainDrops[i][0], this.rainDrops[i][1], Graphics.TOP | Graphics.LEFT );
						}
						for( int i = 0; i < this.rainDrops.length; i++ ) if( this.rainDrops[i][1] >= GameCanvas.screenHeight )
                                this.rainDrops[i][1] = this.rainStartY[Util.randomIndex( this.rainStartY.length - 1 )];

						g.drawImage( this.sprites[28], 35, 30, Graphics.TOP | Graphics.LEFT );
						// The right half is the same image mirrored at the centre line.
						g.drawRegion( this.sprites[28], 0, 0, this.sprites[28].getWidth(), this.sprites[28].getHeight(), Sprite.TRANS_MIRROR, GameCanvas.screenWidth / 2, 30, Graphics.TOP | Graphics.LEFT );
						// The highlight follows menuIndex down the level rows, 29 px apart.
						g.drawImage( this.sprites[30], GameCanvas.screenWidth >> 1, 68 + GameCanvas.menuIndex * 29, Graphics.HCENTER | Graphics.TOP );
						for( int i = 0; i < 7; i++ )
						{
							// Locked levels get the lock image at x 170 on their row.
							if( GameCanvas.unlocked[i] == 0 )
                                Util.drawRegion( g, 0, 0, this.sprites[31].getWidth(), this.sprites[31].getHeight(), 170, 72 + i * 29, 0, this.sprites[31] );
                            // Each label is one seventh of sprites[29], taken from y i*15. Minus
                            // binds tighter than >>, so the x is (screenWidth - width) / 2, which
                            // centres it.
                            Util.drawRegion( g, 0, i * 15, this.sprites[29].getWidth(), this.sprites[29].getHeight() / 7, GameCanvas.screenWidth - this.sprites[29].getWidth() >> 1, 73 + i * 29, 0, this.sprites[29] );
						}
						drawFooter( g, 0, this.sprites[25], this.sprites[24] );
						break;
					}
					case 3:
					{
						this.drawSoundMenu(g);
						break;
					}
					case 4:
					{
						this.drawAboutScreen(g);
						break;
					}
					case 5:
					{
						g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
						// Eight 30-px tiles cover a 240-px width.
						for( int i = 0; i < 8; i++ ) g.drawImage( this.sprites[11], i * 30, 0, Graphics.TOP | Graphics.LEFT );
						g.drawImage( this.sprites[26], 17, 50, Graphics.TOP | Graphics.LEFT );
						g.drawRegion( this.sprites[26], 0, 0, this.sprites[26].getWidth(), this.sprites[26].getHeight(), Sprite.TRANS_MIRROR, GameCanvas.screenWidth / 2, 50, Graphics.TOP | Graphics.LEFT );
						// Title is the 29-px band at y 87 of sprites[5]; the sound and intro
						// screens use the bands at y 29 and 58.
						Util.drawRegion( g, 0, 87, this.sprites[5].getWidth(), 29, ( GameCanvas.screenWidth - this.sprites[5].getWidth() ) / 2, 10, 0, this.sprites[5] );
						g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
						g.setFont( GameCanvas.font );
						g.setColor( 0xd4c46c );
						// Reads aboutVisibleLines entries from aboutScroll on, so it relies on the
						// wrapped text having at least that many lines.
						for( int i = 0; i < this.aboutVisibleLines; i++ ) g.drawString( this.aboutLines[i + this.aboutScroll], 30, 70 + i * 20, Graphics.TOP | Graphics.LEFT );
						if( Util.blink( 3 ) )
						{
							// Up arrow while scrolled down, down arrow until the last page; both
							// blink.
							if( this.aboutScroll > 0 ) Util.drawArrow( g, GameCanvas.screenWidth / 2, 65, 0, 0xd4c46c );
							if( this.aboutScroll != this.aboutLines.length - this.aboutVisibleLines ) Util.drawArrow( g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 70, 1, 0xd4c46c );
						}
						++Util.frame;
						drawFooter( g, 0, null, this.sprites[24] );
						break;
					}
					case 6:
					{
						g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
						g.setColor( 0 );
						g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
						g.drawImage( this.sprites[2], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
						g.setColor( 0xffffff );
						// After the first confirm, this three-line prompt with its two labels
						// replaces the question below.
						if( GameCanvas.showExitDialog )
						{
							final String[] lines = { "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.games.example" };
							for( int i = 0; i < lines.length; i++ ) g.drawString( lines[i], GameCanvas.screenWidth >> 1, 80 + i * 22, Graphics.HCENTER | Graphics.TOP );
							g.drawString( "\u786e\u5b9a", 1, GameCanvas.screenHeight - GameCanvas.font.getHeight() - 8, Graphics.TOP | Graphics.LEFT );
							g.drawString( "\u9000\u51fa", GameCanvas.screenWidth - GameCanvas.font.stringWidth( "\u9000\u51fa" ) - 20, GameCanvas.screenHeight - GameCanvas.font.getHeight() - 8, Graphics.TOP | Graphics.LEFT );
							break;
						}
						g.drawString( "\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP );
						g.drawString( "\u662f", 1, GameCanvas.screenHeight - GameCanvas.font.getHeight() - 8, Graphics.TOP | Graphics.LEFT );
						g.drawString( "\u5426", GameCanvas.screenWidth - GameCanvas.font.stringWidth( "\u5426" ) - 8, GameCanvas.screenHeight - GameCanvas.font.getHeight() - 8, Graphics.TOP | Graphics.LEFT );
						break;
					}
					case 13:
					{
						g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
						g.setColor( 0 );
						g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
						g.drawImage( this.sprites[2], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
						g.setColor( 0xffffff );
						final String[] lines = { "更多精彩游戏","尽在游戏频道", "wap.games.example" };
						for( int i = 0; i < lines.length; i++ ) g.drawString( lines[i], GameCanvas.screenWidth >> 1, 80 + i * 22, Graphics.HCENTER | Graphics.TOP );
						g.drawString( "确定", 1, GameCanvas.screenHeight - GameCanvas.font.getHeight() - 8, Graphics.TOP | Graphics.LEFT );
						g.drawString( "返回", GameCanvas.screenWidth - GameCanvas.font.stringWidth( "返回" ) - 20, GameCanvas.screenHeight - GameCanvas.font.getHeight() - 8, Graphics.TOP | Graphics.LEFT );

						break;
					}
				}
				break;
			}
			case 4:
			{
				g.setFont( GameCanvas.font );
				switch (GameCanvas.playState)
				{
					case 0:
					{
						this.drawHud(g);
						break;
					}
					case 2:
					{
						this.drawHud(g);
						switch (GameCanvas.playSubState)
						{
							case 0:
							{
								this.drawBattleMenu(g);
								break;
							}
							case 3:
							{
								this.drawSoundMenu(g);
								break;
							}
							case 4:
							{
								this.drawAboutScreen(g);
								break;
							}
						}
						break;
					}
					case 3:
					{
						// "back" label with a drop shadow
						final String label = "\u8fd4\u56de";
						g.setFont( GameCanvas.font );
						g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
						g.setColor( 0 );
						// A black copy one pixel right and down under the white copy gives the
						// shadow.
						g.drawString( label, GameCanvas.screenWidth - 5 + 1, GameCanvas.screenHeight - 5 + 1, Graphics.BOTTOM | Graphics.RIGHT );
						g.setColor( 0xffffff );
						g.drawString( label, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT );
						break;
					}
					case 4:
					{
						g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
						g.drawImage( this.gameImages[7], GameCanvas.screenWidth >> 1, 40, Graphics.HCENTER | Graphics.TOP );
						break;
					}
					case 5:
					{
						g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
						int index = 0;
						// Shows the image for the level just cleared: changePlayState(5) has
						// already raised unlockedLevel, so a value of 3 shows gameImages[2].
						if( GameCanvas.unlockedLevel > 0 ) index = GameCanvas.unlockedLevel - 1;
						g.drawImage( this.gameImages[index], GameCanvas.screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP );
						break;
					}
					case 6:
					{
						this.drawHud(g);
						g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
						break;
					}
					case 8:
					{
						this.drawHud(g);
						this.drawSlotMenu(g);
						break;
					}
				}
				break;
			}
			case 5:
			{
				drawPaused(g);
				break;
			}
			case 6:
			{
				this.drawLoading(g);
				break;
			}
		}
		// fade overlay
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		final int alpha = GameCanvas.fadeAlpha;
		// Every pixel is black at the fade's alpha. drawRGB with processAlpha true blends it, so
		// alpha 0 leaves the frame unchanged and 255 hides it.
		final int[] darkPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
		for ( int i = 0; i < GameCanvas.screenWidth * GameCanvas.screenHeight; ++i)
		{
			darkPixels[i] = alpha << 24;
		}
		g.drawRGB(darkPixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
	}

	/**
	 * Draws a plain background and a 4-px bar, 16 px in from each side and 30 px above the bottom.
	 */
	private void drawLoading(final Graphics g)
	{
		try
		{
			g.setFont(GameCanvas.font);
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.setColor(0x642401);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			final int barWidth = GameCanvas.screenWidth - 32;
			final int fw = barWidth - 2;
			g.setColor(0xffffff);
			g.drawRect(16, GameCanvas.screenHeight - 30, barWidth, 4);
			g.setColor(0);
			// Scales 0–200 to the inner width. Worked: a 240-px screen gives fw 206, so progress
			// 100 fills 103 px.
			g.fillRect(17, GameCanvas.screenHeight - 30 + 1, GameCanvas.loadProgress * fw / 200, 3);
			// Stepped once per paint of the loading screen.
			++this.loaderIndex;
			if (this.loaderIndex >= this.loaderOrder.length - 1)
			{
				this.loaderIndex = 0;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Any press leaves pause. The key flags are cleared afterwards so that press does not also act
	 * on the resumed screen.
	 */
	private void resumeFromPause()
	{
		if (hasKeyPressed())
		{
			// Play resumes by setting state to 4 directly, with no fade, no new Player and no
			// loader, so the running game continues. Any other state goes through changeState.
			if (this.previousState == 4)
			{
				GameCanvas.state = 4;
				if (GameCanvas.rotator.isMoving())
				{
					GameCanvas.rotator.start(0, 100);
				}
			}
			else
			{
				this.changeState(this.previousState);
			}
			GameCanvas.pressedKeys = 0;
			GameCanvas.heldKeys = 0;
			GameCanvas.tappedKeys = 0;
		}
	}

	/**
	 * Moves the prompt before drawing it over a black screen with a centred title.
	 */
	private void drawPaused(final Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0xffffff);
		g.drawString("\u6e38\u620f\u6682\u505c", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
		this.bounceX += this.bounceDx;
		this.bounceY += this.bounceDy;
		if (this.bounceX <= 0)
		{
			this.bounceDx = 3;
		}
		// The right limit uses the prompt's own width, and the bottom limit the font height, so
		// the text stays on screen.
		if (this.bounceX >= GameCanvas.screenWidth - GameCanvas.font.stringWidth("\u6309\u4efb\u610f\u952e\u8fd4\u56de"))
		{
			this.bounceDx = -3;
		}
		if (this.bounceY <= 0)
		{
			this.bounceDy = 3;
		}
		if (this.bounceY >= GameCanvas.screenHeight - GameCanvas.font.getHeight())
		{
			this.bounceDy = -3;
		}
		g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", this.bounceX, this.bounceY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Asks the MIDlet to open a web page through platformRequest. A ConnectionNotFoundException is
	 * printed and otherwise ignored; the callers stop the loop right after.
	 */
	private static void openWebsite()
	{
		try
		{
			MyMIDlet.midlet.platformRequest("http://wap.games.example/?from=game");
		}
		catch (ConnectionNotFoundException e)
		{
			System.out.println("\u8bbf\u95ee\u7f51\u7ad9\u51fa\u9519" + e);
		}
	}

	/**
	 * Restarts all ten balloons from (214, 139) with a random velocity and type, so each carousel
	 * move releases a burst.
	 */
	private void shuffleBalloons()
	{
		for (int i = 0; i < this.balloons.length; ++i)
		{
			this.balloons[i][0] = 214;
			this.balloons[i][1] = 139;
			this.balloons[i][2] = this.balloonSpeedX[Util.randomIndex( this.balloonSpeedX.length - 1 )];
			this.balloons[i][3] = this.balloonSpeedY[Util.randomIndex( this.balloonSpeedY.length - 1 )];
			this.balloons[i][4] = this.balloonTypes[Util.randomIndex( this.balloonTypes.length - 1 )];
		}
	}

	/**
	 * Main-menu carousel. Seven items sit on a 56-point path at indices 0, 9, …, 54. A move sets
	 * moveLeft or moveRight, and each frame every item steps one path point, so after nine frames
	 * (swingOffsets at ±9) each item has reached its neighbour's place. The flags then clear and
	 * the offsets return to 0.
	 */
	private void drawMainMenu(final Graphics g)
	{
		g.setColor( 0xffffff );
		g.fillRect( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		// Holds the last stage reached, so the catch can report where drawing failed.
		int debug = 0;
		try
		{
			for (int i = 0; i < 8; ++i)
			{
            	// Eight 30-px tiles of the background picked by scrollOffset.
            	g.drawImage( this.sprites[GameCanvas.scrollOffset + 9], i * 30, 0, Graphics.TOP | Graphics.LEFT );
            }
            debug = 1;
            g.drawImage( this.sprites[14], 0, 0, Graphics.TOP | Graphics.LEFT );
            debug = 3;
            for( int i = 0; i < this.balloons.length; i++ )
            {
            	// A balloon moves by its velocity before it is drawn, one step per paint.
            	if( this.balloons[i][0] != 0 )
                {
	                this.balloons[i][0] += this.balloons[i][2];
	                this.balloons[i][1] += this.balloons[i][3];
	                switch( this.balloons[i][4] )
	                {
		                case 0:
		                {
	                    	g.drawImage( this.sprites[18], this.balloons[i][0], this.balloons[i][1], Graphics.TOP | Graphics.LEFT );
	                    	break;
	                    }
	                    case 1:
	                    {
	                        g.drawImage( this.sprites[19], this.balloons[i][0], this.balloons[i][1], Graphics.TOP | Graphics.LEFT );
	                        break;
	                    }
	                }
            	}
            }
            debug = 4;
            g.drawImage( this.sprites[15], 0, 164, Graphics.TOP | Graphics.LEFT );
            // idleFrame cycles over the five frames of idleRects and moveRects.
            if( this.idleFrame > 4 ) this.idleFrame = 0;
            debug = 5;
            // Idle pose at y 90 and moving pose at y 70; idleFrame advances every paint in either
            // pose.
            if( !this.moveLeft && !this.moveRight ) Util.drawRegion( g, this.idleRects[this.idleFrame][0], this.idleRects[this.idleFrame][1], this.idleRects[this.idleFrame][2], this.idleRects[this.idleFrame][3], 160, 90, 0, this.sprites[16] );
            else Util.drawRegion( g, this.moveRects[this.idleFrame][0], this.moveRects[this.idleFrame][1], this.moveRects[this.idleFrame][2], this.moveRects[this.idleFrame][3], 160, 70, 0, this.sprites[17] );

            ++this.idleFrame;
            // Seven items placed nine path points apart.
            final int[] pathStarts = {0, 9, 18, 27, 36, 45, 54};
            debug = 6;
            for( int i = 0; i < this.spriteOffsets[0].length; i++ )
            {
            	int xIndex = pathStarts[i] + this.swingOffsets[i];
                int yIndex = pathStarts[i] + this.swingOffsets[i];
                // Indexes wrap around the 56-point path. An index below 0 is sent to the last
                // point. The check uses xPath.length for yPath too, so both
                // arrays must keep the same count.
                if( xIndex >= this.xPath.length )
                {
                	// Worked: item 6 starts at 54 when moving right, and on its third frame it
                	// reaches 56 and is drawn at point 0. Item 0 moving left reaches -1 on its
                	// second frame and is drawn at point 55.
                	xIndex = 0;
                    yIndex = 0;
                }
                if( xIndex < 0 )
                {
                	xIndex = this.xPath.length - 1;
                    yIndex = this.xPath.length - 1;
                }
                if( this.moveRight )
                {
                	// The index was taken before this increment, so frames draw offsets 0 to 8;
                	// the settled frame then draws the home point.
                	if( this.swingOffsets[i] < 9 ) this.swingOffsets[i]++;
                    Util.drawRegion( g, 0, 0, this.sprites[8].getWidth(), this.sprites[8].getHeight(), this.xPath[xIndex] + 15, this.yPath[yIndex], 0, this.sprites[8] );
                    // The label strip comes from sprites[6] and sits left of the small icon; its
                    // row stays at swingPhase for the whole move.
                    Util.drawRegion( g, 0, this.spriteOffsets[this.swingPhase][i], this.sprites[6].getWidth(), 16, this.xPath[xIndex] - this.sprites[6].getWidth() + 15, this.yPath[yIndex], 0, this.sprites[6] );
                }
                if( this.moveLeft )
                {
                	if( this.swingOffsets[i] > -9 ) this.swingOffsets[i]--;
                    Util.drawRegion( g, 0, 0, this.sprites[8].getWidth(), this.sprites[8].getHeight(), this.xPath[xIndex] + 15, this.yPath[yIndex], 0, this.sprites[8] );
                    Util.drawRegion( g, 0, this.spriteOffsets[this.swingPhase][i], this.sprites[6].getWidth(), 16, this.xPath[xIndex] - this.sprites[6].getWidth() + 15, this.yPath[yIndex], 0, this.sprites[6] );
                }
                debug = 7;
                if( !this.moveRight && !this.moveLeft )
                {
                	// Item 3 sits at point 27, the front place, and gets the large icon and a
                	// 28-px label. The others get small icons, with labels from the menuIndex row.
                	if( i == 3 )
                    {
                        Util.drawRegion( g, 0, 0, this.sprites[7].getWidth(), this.sprites[7].getHeight(), this.xPath[pathStarts[i]] + 15, this.yPath[pathStarts[i]] + 8, 0, this.sprites[7] );
                        Util.drawRegion( g, 0, this.largeSpriteOffsets[GameCanvas.menuIndex][i], this.sprites[5].getWidth(), 28, this.xPath[pathStarts[i]] - this.sprites[5].getWidth() + 15, this.yPath[pathStarts[i]], 0, this.sprites[5] );
                    }
                    else
                    {
                        Util.drawRegion( g, 0, 0, this.sprites[8].getWidth(), this.sprites[8].getHeight(), this.xPath[pathStarts[i]] + 15, this.yPath[pathStarts[i]], 0, this.sprites[8] );
                        Util.drawRegion( g, 0, this.spriteOffsets[GameCanvas.menuIndex][i], this.sprites[6].getWidth(), 16, this.xPath[pathStarts[i]] - this.sprites[6].getWidth() + 15, this.yPath[pathStarts[i]], 0, this.sprites[6] );
                    }
                    // Settling resets each offset and moves swingPhase to the new menuIndex for
                    // the next move.
                    this.swingOffsets[i] = 0;
                    this.swingPhase = GameCanvas.menuIndex;
                }
            }
        }
        catch( final Exception ex )
		{
			System.out.println( "exxxxx=" + ex + ",debug=" + debug );
		}
		// All items step together, so one offset (index 5, from the six rows of spriteOffsets)
		// shows when the move has finished.
		if( this.swingOffsets[this.spriteOffsets.length - 1] >= 9 ) this.moveRight = false;
		if( this.swingOffsets[this.spriteOffsets.length - 1] <= -9 ) this.moveLeft = false;
		// idleTimer counts idle frames after a move, capped at 6; run takes the next carousel key
		// only once it exceeds 5.
		if( !this.moveRight && !this.moveLeft ) ++this.idleTimer;
		if( this.idleTimer >= 6 ) this.idleTimer = 6;
	}

	/**
	 * Sound screen: tiled background, the 29-px title band at y 29 of sprites[5], and two labels
	 * either side of centre.
	 */
	private void drawSoundMenu(final Graphics g)
	{
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		for( int i = 0; i < 8; i++ ) g.drawImage( this.sprites[13], i * 30, 0, Graphics.TOP | Graphics.LEFT );
		Util.drawRegion( g, 0, 29, this.sprites[5].getWidth(), 29, ( GameCanvas.screenWidth - this.sprites[5].getWidth() ) / 2, 40, 0, this.sprites[5] );
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		// soundOn 1 draws the left label black and the right green; soundOn 0 swaps the colours.
		if( Options.soundOn == 1 )
		{
        	g.setColor( 0, 0, 0 );
			g.drawString( "\u5f00", GameCanvas.screenWidth / 2 - 30, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.LEFT );
			g.setColor( 0, 255, 0 );
			g.drawString( "\u5173", GameCanvas.screenWidth / 2 + 30, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.LEFT );
		}
		if( Options.soundOn == 0 )
		{
        	g.setColor( 0, 255, 0 );
			g.drawString( "\u5f00", GameCanvas.screenWidth / 2 - 30, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.LEFT );
			g.setColor( 0, 0, 0 );
			g.drawString( "\u5173", GameCanvas.screenWidth / 2 + 30, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.LEFT );
		}
		drawFooter( g, 0, null, this.sprites[24] );
	}

	/**
	 * Draws the wrapped productIntro text (introLines) in the same layout as the subState 5
	 * screen, with tiles from sprites[12] and the title band at y 58.
	 */
	private void drawAboutScreen(final Graphics g)
	{
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		for( int i = 0; i < 8; i++ ) g.drawImage( this.sprites[12], i * 30, 0, Graphics.TOP | Graphics.LEFT );
		g.drawImage( this.sprites[26], 17, 50, Graphics.TOP | Graphics.LEFT );
		g.drawRegion( this.sprites[26], 0, 0, this.sprites[26].getWidth(), this.sprites[26].getHeight(), Sprite.TRANS_MIRROR, GameCanvas.screenWidth / 2, 50, Graphics.TOP | Graphics.LEFT );
		Util.drawRegion( g, 0, 58, this.sprites[5].getWidth(), 29, ( GameCanvas.screenWidth - this.sprites[5].getWidth() ) / 2, 10, 0, this.sprites[5] );
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
		g.setFont( GameCanvas.font );
		g.setColor( 0xd4c46c );
		// Reads introVisibleLines entries from introScroll on, so it relies on the wrapped text
		// having at least that many lines.
		for( int i = 0; i < this.introVisibleLines; i++ ) g.drawString( this.introLines[i + this.introScroll], 30, 70 + i * 20, Graphics.TOP | Graphics.LEFT );
		if( Util.blink( 3 ) )
		{
			if( this.introScroll > 0 ) Util.drawArrow( g, GameCanvas.screenWidth / 2, 65, 0, 0xd4c46c );
			if( this.introScroll != this.introLines.length - this.introVisibleLines ) Util.drawArrow( g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 70, 1, 0xd4c46c );
		}
		++Util.frame;
		drawFooter( g, 0, null, this.sprites[24] );
	}

	/**
	 * Draws the playfield through player.draw, then the HUD frames and two digit counters: gold
	 * beside gameImages[10] at the bottom and lives beside gameImages[8] at the top. Errors are
	 * printed so one bad frame does not stop the loop.
	 */
	private void drawHud(final Graphics g)
	{
		try
		{
			player.draw(g);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(this.gameImages[10], 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(this.gameImages[8], 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.gameImages[9], 130, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			// Appending "" turns the number into the digit string that drawDigits takes.
			Util.drawDigits(g, GameCanvas.player.stats.gold + "", 11, 15, this.gameImages[10].getWidth() + 1, GameCanvas.screenHeight - this.gameImages[11].getHeight(),
					this.gameImages[11], false);
			Util.drawDigits(g, GameCanvas.player.lives + "", 11, 15, this.gameImages[8].getWidth() + 1, 5,
					this.gameImages[12], false);
		}
		catch (Exception e)
		{
			System.out.println("gameDefaultDraw error =" + e);
		}
	}

	/**
	 * On confirm after a win, goes to level select, frees the game and play images and resets
	 * Levels, Enemies, Effects, Score and Waves. The game-over screen runs the same steps inline
	 * in run.
	 */
	private void startNewGame()
	{
		if (consumeKey(4096) || consumeKey(16))
		{
			changeSubState(1);
			changeState(3);
			this.unloadGameImages();
			this.unloadPlayImages();
			Levels.reset();
			Enemies.reset();
			Effects.reset();
			Score.clear();
			Waves.reset();
		}
	}

	/**
	 * Slot grid of two rows of three cells. Back returns to live play, and confirm places or
	 * upgrades the unit in the selected slot.
	 */
	private void handleSlotMenu()
	{
		if (consumeKey(8192))
		{
			this.changePlayState(0);
			return;
		}
		if (consumeKey(4096) || consumeKey(16))
		{
			// Maps grid position to slot id and must match slotIds in drawSlotMenu. Positions
			// 0–2 are the top row and 3–5 the bottom.
			final int[] keyMap = { 3, 2, 1, 5, 0, 4 };
			// canPlace gates both actions. An empty slot is placed; a filled slot is upgraded when
			// canUpgrade allows. Either one restarts the arrow animation.
			if (GameCanvas.player.canPlace(keyMap[GameCanvas.menuIndex]))
			{
				if (!GameCanvas.player.isPlaced(keyMap[GameCanvas.menuIndex]))
				{
					GameCanvas.player.place(keyMap[GameCanvas.menuIndex]);
					this.arrowVisible = true;
					this.arrowBlink = 0;
					return;
				}
				if (GameCanvas.player.canUpgrade())
				{
					GameCanvas.player.upgrade(keyMap[GameCanvas.menuIndex]);
					this.arrowVisible = true;
					this.arrowBlink = 0;
					return;
				}
			}
		}
		else if (consumeKey(1))
		{
			// Up moves from the bottom row (3–5) to the cell above; on the top row it does
			// nothing.
			if (GameCanvas.menuIndex <= 2)
			{
				return;
			}
			GameCanvas.menuIndex -= 3;
		}
		else if (consumeKey(2))
		{
			// Down moves from the top row to the cell below; on the bottom row it does nothing.
			if (GameCanvas.menuIndex >= 3)
			{
				return;
			}
			GameCanvas.menuIndex += 3;
		}
		else if (consumeKey(4))
		{
			// Left and right walk all six cells in order, wrapping between 0 and 5 across rows.
			GameCanvas.menuIndex = ((GameCanvas.menuIndex != 0) ? (GameCanvas.menuIndex - 1) : 5);
		}
		else if (consumeKey(8))
		{
			GameCanvas.menuIndex = ((GameCanvas.menuIndex != 5) ? (GameCanvas.menuIndex + 1) : 0);
		}
	}

	/**
	 * Draws the slot panel, cursor, title, filled-cell marks, arrow animation and the current and
	 * next stats of the selected slot.
	 */
	private void drawSlotMenu(final Graphics g)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The panel is centred; each cell position below is relative to its top-left corner.
		g.drawImage(this.sprites[38], GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(0xff0000);
		if (Util.blink(3))
		{
			g.drawImage(this.sprites[39], (GameCanvas.screenWidth - this.sprites[38].getWidth()) / 2 + this.menuCursorPos[GameCanvas.menuIndex][0], (GameCanvas.screenHeight - this.sprites[38].getHeight()) / 2 + this.menuCursorPos[GameCanvas.menuIndex][1], Graphics.TOP | Graphics.LEFT);
		}
		++Util.frame;
		// The selected cell's title is a 64x20 slice of sprites[40] at row menuIndex, lowered by
		// menuCursorBlink.
		Util.drawRegion(g, 0, GameCanvas.menuIndex * 20, 64, 20, (GameCanvas.screenWidth - this.sprites[38].getWidth()) / 2 + 75, (GameCanvas.screenHeight - this.sprites[38].getHeight()) / 2 - 6 + this.menuCursorBlink, 0, this.sprites[40]);
		// Must stay equal to keyMap in handleSlotMenu so that drawing and input agree on each
		// cell's slot.
		final int[] slotIds = { 3, 2, 1, 5, 0, 4 };
		for (int z = 0; z < 6; ++z)
		{
			if (GameCanvas.player.isPlaced(slotIds[z]))
			{
				// For each filled slot, the clip is set to that cell and the shared image
				// sprites[41] is drawn at a fixed panel offset, so only the part under that cell
				// shows.
				g.setClip((GameCanvas.screenWidth - this.sprites[38].getWidth()) / 2 + this.menuCursorPos[z][0], (GameCanvas.screenHeight - this.sprites[38].getHeight()) / 2 + this.menuCursorPos[z][1], this.sprites[39].getWidth(), this.sprites[39].getHeight());
				g.drawImage(this.sprites[41], (GameCanvas.screenWidth - this.sprites[38].getWidth()) / 2 + 48, (GameCanvas.screenHeight - this.sprites[38].getHeight()) / 2 + 34, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Bottom-left badge: sprites[42] when the selected slot is filled, sprites[43] when it is
		// empty.
		if (GameCanvas.player.isPlaced(slotIds[GameCanvas.menuIndex]))
		{
			Util.drawRegion(g, 0, 0, this.sprites[42].getWidth(), this.sprites[42].getHeight(), 10, GameCanvas.screenHeight - this.sprites[42].getHeight() - 10, 0, this.sprites[42]);
		}
		else
		{
			Util.drawRegion(g, 0, 0, this.sprites[43].getWidth(), this.sprites[43].getHeight(), 10, GameCanvas.screenHeight - this.sprites[43].getHeight() - 10, 0, this.sprites[43]);
		}
		++this.menuCursorBlink;
		if (this.menuCursorBlink >= 10)
		{
			this.menuCursorBlink = 0;
		}
		// Worked: arrowBlink 0 to 3 pick arrowPlace rows 0 to 3, which show arrowFrames 4, 3, 2
		// and 0, sizes 7, 14, 23 and 38 px. Each frame is offset up and left from the cursor, plus
		// 20 in y.
		final int rectIndex = this.arrowPlace[this.arrowIndex[this.arrowBlink]][1];
		if (this.arrowVisible)
		{
			Util.drawRegion(g, this.arrowFrames[rectIndex][0], this.arrowFrames[rectIndex][1], this.arrowFrames[rectIndex][2], this.arrowFrames[rectIndex][3], (GameCanvas.screenWidth - this.sprites[38].getWidth()) / 2 + this.menuCursorPos[GameCanvas.menuIndex][0] + this.arrowPlace[this.arrowIndex[this.arrowBlink]][2], (GameCanvas.screenHeight - this.sprites[38].getHeight()) / 2 + this.menuCursorPos[GameCanvas.menuIndex][1] + this.arrowPlace[this.arrowIndex[this.arrowBlink]][3] + 20, 0, this.gameImages[13]);
		}
		++this.arrowBlink;
		// After the fourth frame the arrow hides, and arrowBlink stays at 4 until the next place
		// or upgrade.
		if (this.arrowBlink >= this.arrowIndex.length - 1)
		{
			this.arrowVisible = false;
			this.arrowBlink = this.arrowIndex.length - 1;
		}
		final int[] currentStats = new int[4];
		final int[] nextStats = new int[4];
		final int slot = slotIds[GameCanvas.menuIndex];
		if (GameCanvas.player.isPlaced(slot))
		{
			// Scans the units for the one in this slot. Stored levels start at 0 and are shown
			// plus one.
			for (int i = 0; i < GameCanvas.player.units.size(); ++i)
			{
				final Unit unit = (Unit)GameCanvas.player.units.elementAt(i);
				if (unit.slot == slot)
				{
					currentStats[0] = unit.level;
					currentStats[1] = unit.attack;
					currentStats[2] = unit.speed;
					currentStats[3] = unit.range;
					// Level 5 is the top. nextStats[0] = 100 marks that there is no next level,
					// and the next column then shows "--".
					if (unit.level != 5)
					{
						// The next level's row of Levels.levelData: columns 0, 2, 3 and 11 fill
						// the same positions as level, attack, speed and range in currentStats.
						nextStats[0] = Levels.levelData[slot][unit.level + 1][0];
						nextStats[1] = Levels.levelData[slot][unit.level + 1][2];
						nextStats[2] = Levels.levelData[slot][unit.level + 1][3];
						nextStats[3] = Levels.levelData[slot][unit.level + 1][11];
					}
					else
					{
						nextStats[0] = 100;
					}
				}
			}
		}
		else
		{
			// Empty slot: row 0 is previewed as current and row 1 as next.
			currentStats[0] = Levels.levelData[slot][0][0];
			currentStats[1] = Levels.levelData[slot][0][2];
			currentStats[2] = Levels.levelData[slot][0][3];
			currentStats[3] = Levels.levelData[slot][0][11];
			nextStats[0] = Levels.levelData[slot][1][0];
			nextStats[1] = Levels.levelData[slot][1][2];
			nextStats[2] = Levels.levelData[slot][1][3];
			nextStats[3] = Levels.levelData[slot][1][11];
		}
		// Worked: a unit at stored level 2 shows 3, and its next column shows
		// levelData[slot][3][0] + 1.
		Util.drawDigits(g, currentStats[0] + 1 + "", 11, 15, 88, 203, this.gameImages[12], false);
		Util.drawDigits(g, currentStats[1] + "", 11, 15, 75, 220, this.gameImages[12], false);
		Util.drawDigits(g, currentStats[2] + "", 11, 15, 90, 240, this.gameImages[12], false);
		Util.drawDigits(g, currentStats[3] + "", 11, 15, 68, 258, this.gameImages[12], false);
		if (nextStats[0] != 100)
		{
			Util.drawDigits(g, nextStats[0] + 1 + "", 11, 15, 190, 203, this.gameImages[12], false);
			Util.drawDigits(g, nextStats[1] + "", 11, 15, 180, 220, this.gameImages[12], false);
			Util.drawDigits(g, nextStats[2] + "", 11, 15, 188, 240, this.gameImages[12], false);
			Util.drawDigits(g, nextStats[3] + "", 11, 15, 164, 258, this.gameImages[12], false);
		}
		else
		{
			Util.drawText("--", 190, 203, 0xffffff, 0xffff00, g);
			Util.drawText("--", 180, 220, 0xffffff, 0xffff00, g);
			Util.drawText("--", 188, 240, 0xffffff, 0xffff00, g);
			Util.drawText("--", 164, 258, 0xffffff, 0xffff00, g);
		}
		drawFooter(g, 0, null, this.sprites[24]);
	}

	/**
	 * Four entries are quarter slices of sprites[36], 32 px apart from y 108. The selected one is
	 * redrawn from sprites[35], 2 px up and left, with the sprites[37] cursor beside it, and the
	 * dialog, if showing, goes on top.
	 */
	private void drawBattleMenu(final Graphics g)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.drawImage(this.sprites[34], 40, 50, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(this.sprites[34], 0, 0, this.sprites[34].getWidth(), this.sprites[34].getHeight(), Sprite.TRANS_MIRROR, GameCanvas.screenWidth / 2, 50, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 4; ++i)
		{
			// i << 5 is i * 32, the row spacing shared with the highlight below.
			Util.drawRegion(g, 0, 0 + i * this.sprites[36].getHeight() / 4, this.sprites[36].getWidth(), this.sprites[36].getHeight() / 4, 85, 108 + (i << 5), 0, this.sprites[36]);
		}
		g.drawImage(this.sprites[37], (GameCanvas.screenWidth - this.sprites[35].getWidth()) / 2 - 10, (GameCanvas.screenHeight - this.sprites[35].getHeight()) / 2 + (GameCanvas.menuIndex << 5) + 5, Graphics.TOP | Graphics.LEFT);
		Util.drawRegion(g, 0, 0 + GameCanvas.menuIndex * this.sprites[35].getHeight() / 4, this.sprites[35].getWidth(), this.sprites[35].getHeight() / 4, 83, 106 + (GameCanvas.menuIndex << 5), 0, this.sprites[35]);
		drawFooter(g, 0, null, null);
		if (GameCanvas.dialog.isShowing())
		{
			GameCanvas.dialog.draw(g);
		}
	}

	/**
	 * Resets the clip, then draws leftImage at the bottom left and rightImage at the bottom right,
	 * both 10 px above the bottom edge; a null image is skipped.
	 */
	private static void drawFooter(final Graphics g, final int offsetX, final Image leftImage, final Image rightImage)
	{
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (leftImage != null)
		{
			g.drawImage(leftImage, 0, GameCanvas.screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightImage != null)
		{
			g.drawImage(rightImage, GameCanvas.screenWidth, GameCanvas.screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Starts a four-tick shake measured from the current shakeX, which updateGame restores at the
	 * end.
	 */
	public static void startShake(final int n, final int total)
	{
		GameCanvas.shakeStep = 4;
		GameCanvas.shakeCount = 4;
		GameCanvas.shaking = true;
		GameCanvas.shakeBaseX = GameCanvas.shakeX;
	}

	/**
	 * Mode 0 starts opaque and fades in; mode 1 starts clear and fades out. A pendingState of 0 or
	 * more also parks state at 100, so no screen takes input until the switch.
	 */
	private static void setFade(final int mode, final int pendingState)
	{
		GameCanvas.fadeMode = mode;
		switch (mode)
		{
			case 0:
			{
				GameCanvas.fadeAlpha = 255;
				break;
			}
			case 1:
			{
				GameCanvas.fadeAlpha = 0;
				break;
			}
		}
		GameCanvas.pendingState = pendingState;
		if (pendingState >= 0)
		{
			GameCanvas.state = 100;
		}
	}

	/**
	 * Keys 1 and 4 step back without going below 0; keys 2 and 8 step forward without passing
	 * lastIndex; other keys return idx unchanged. Worked: 20 lines with 8 visible gives lastIndex
	 * 12, so scrolling stops at 12.
	 */
	private static int moveCursor(int idx, final int firstIndex, final int lastIndex, final int key)
	{
		switch (key)
		{
			case 1:
			case 4:
			{
				if (idx > 0)
				{
					--idx;
				}
				else
				{
					idx = 0;
				}
				break;
			}
			case 2:
			case 8:
			{
				if (idx < lastIndex)
				{
					++idx;
				}
				else
				{
					idx = lastIndex;
				}
				break;
			}
		}
		return idx;
	}

	/**
	 * Game loop: input for the current state, then updateGame, a synchronous repaint and a sleep
	 * out to an 80 ms frame. Each pass sits in a try, so one error costs a frame rather than the
	 * loop.
	 */
	public final void run()
	{
		while (GameCanvas.running)
		{
			try
			{
				final long frameStart = System.currentTimeMillis();
				switch (GameCanvas.state)
				{
					case 0:
					{
						// Options receives the raw latest press.
						Options.update(GameCanvas.pressedKeys);
						break;
					}
					case 1:
					{
						// Confirm and back both lead to state 2; they differ only in what they do
						// to the rotator first.
						if (consumeKey(4096) || consumeKey(16))
						{
							rotator.start(0, 100);
							changeState(2);
						}
						else if (consumeKey(8192))
						{
							rotator.setAngle(0);
							changeState(2);
						}
						break;
					}
					case 2:
					{
						// Any key moves on to the menu.
						if (hasKeyPressed())
						{
							changeState(3);
						}
						break;
					}
					case 3:
					{
						switch (GameCanvas.subState)
						{
							case 0:
							{
								// Carousel keys wait until the move animation is over and
								// idleTimer has reached 6.
								if (!GameCanvas.this.moveRight && !GameCanvas.this.moveLeft && GameCanvas.this.idleTimer > 5)
								{
									if (consumeKey(1))
									{
										GameCanvas.menuIndex = ((GameCanvas.menuIndex != 0) ? (GameCanvas.menuIndex - 1) : 5);
										// scrollOffset wraps over five backgrounds while menuIndex
										// wraps over six entries, so the two drift apart.
										GameCanvas.scrollOffset = ((GameCanvas.scrollOffset != 0) ? (GameCanvas.scrollOffset - 1) : 4);
										GameCanvas.this.moveLeft = true;
										GameCanvas.this.shuffleBalloons();
										GameCanvas.this.idleTimer = 0;
									}
									else if (consumeKey(2))
									{
										GameCanvas.menuIndex = ((GameCanvas.menuIndex != 5) ? (GameCanvas.menuIndex + 1) : 0);
										GameCanvas.scrollOffset = ((GameCanvas.scrollOffset != 4) ? (GameCanvas.scrollOffset + 1) : 0);
										GameCanvas.this.moveRight = true;
										GameCanvas.this.shuffleBalloons();
										GameCanvas.this.idleTimer = 0;
									}
									else if (consumeKey(4096) || consumeKey(16))
									{
										// menuIndex picks the screen: 0 level select, 1 exit
										// prompt, 2 web page and stop, 3 aboutText, 4
										// productIntro, 5 sound.
										switch (GameCanvas.menuIndex)
										{
											case 0:
											{
												GameCanvas.this.changeSubState(1);
												break;
											}
											case 1:
											{
												GameCanvas.this.changeSubState(6);
												rotator.reset(0);
												break;
											}
											case 2:
											{
												GameCanvas.openWebsite();
												GameCanvas.running = false;
												break;
											}
											case 3:
											{
												GameCanvas.this.changeSubState(5);
												break;
											}
											case 4:
											{
												GameCanvas.this.changeSubState(4);
												break;
											}
											case 5:
											{
												GameCanvas.this.changeSubState(3);
												break;
											}
										}
									}
								}
								break;
							}
							case 1:
							{
								if (consumeKey(1))
								{
									// Seven levels, wrapping between 0 and 6.
									GameCanvas.menuIndex = ((GameCanvas.menuIndex != 0) ? (GameCanvas.menuIndex - 1) : 6);
								}
								else if (consumeKey(2))
								{
									GameCanvas.menuIndex = ((GameCanvas.menuIndex != 6) ? (GameCanvas.menuIndex + 1) : 0);
								}
								else if (consumeKey(4096) || consumeKey(16))
								{
									// Confirm does nothing on a locked level.
									if (GameCanvas.unlocked[GameCanvas.menuIndex] == 1)
									{
										GameCanvas.unlockedLevel = GameCanvas.menuIndex;
										GameCanvas.this.selectedIndex = GameCanvas.menuIndex;
										// changePlayState(0) runs first so the play images are
										// ready; changeState(4) then fades out and loads the rest.
										GameCanvas.this.changePlayState(0);
										GameCanvas.this.changeState(4);
									}
								}
								else if (consumeKey(8192))
								{
									// changeSubState(1) freed the carousel images, so they are
									// loaded again before going back.
									GameCanvas.this.loadMenuImages();
									GameCanvas.this.changeSubState(0);
								}
								break;
							}
							case 3:
							{
								if (consumeKey(8192))
								{
									GameCanvas.this.changeSubState(0);
								}
								else if (!consumeKey(1) && !consumeKey(2))
								{
									if (consumeKey(4))
									{
										// Left turns the rotator by +90 and sets soundOn to 0;
										// right turns it by -90 and sets soundOn to 1 only when
										// the angle comes to 0.
										final int angle = GameCanvas.rotator.angle() + 90;
										GameCanvas.rotator.setAngle(angle);
										Options.soundOn = 0;
										if (GameCanvas.rotator.isMoving() && !GameCanvas.rotator.directions[0])
										{
											GameCanvas.rotator.start(0, 100);
										}
									}
									else if (consumeKey(8))
									{
										final int angle = GameCanvas.rotator.angle() - 90;
										GameCanvas.rotator.setAngle(angle);
										if (angle == 0)
										{
											Options.soundOn = 1;
										}
									}
								}
								break;
							}
							case 4:
							{
								if (consumeKey(1))
								{
									GameCanvas.this.introScroll = moveCursor(GameCanvas.this.introScroll, 0, GameCanvas.this.introLines.length - GameCanvas.this.introVisibleLines, 1);
								}
								else if (consumeKey(2))
								{
									GameCanvas.this.introScroll = moveCursor(GameCanvas.this.introScroll, 0, GameCanvas.this.introLines.length - GameCanvas.this.introVisibleLines, 2);
								}
								else if (consumeKey(8192))
								{
									GameCanvas.this.changeSubState(0);
								}
								break;
							}
							case 5:
							{
								if (consumeKey(1))
								{
									GameCanvas.this.aboutScroll = moveCursor(GameCanvas.this.aboutScroll, 0, GameCanvas.this.aboutLines.length - GameCanvas.this.aboutVisibleLines, 1);
								}
								else if (consumeKey(2))
								{
									GameCanvas.this.aboutScroll = moveCursor(GameCanvas.this.aboutScroll, 0, GameCanvas.this.aboutLines.length - GameCanvas.this.aboutVisibleLines, 2);
								}
								else if (consumeKey(8192))
								{
									GameCanvas.this.changeSubState(0);
								}
								break;
							}
							case 6:
							{
								// Reads the raw key without consuming it, so each branch below
								// clears the key or acts on it itself.
								final int key = GameCanvas.pressedKeys;
								if (GameCanvas.showExitDialog)
								{
									if (key == 4096)
									{
										GameCanvas.openWebsite();
										GameCanvas.running = false;
									}
									else if (key == 8192)
									{
										GameCanvas.running = false;
									}
									break;
								}
								switch (key)
								{
									case 4096:
									{
										GameCanvas.showExitDialog = true;
										// Cleared so the same press is not read on the next frame
										// as the second prompt's 4096.
										GameCanvas.pressedKeys = 0;
										break;
									}
									case 8192:
									{
										// Back returns to the carousel through a fade.
										GameCanvas.this.changeSubState(0);
										GameCanvas.this.changeState(3);
										if (Options.soundOn == 0)
										{
											rotator.start(0, 100);
										}
										break;
									}
								}
								break;
							}
							case 8:
							{
								if (consumeKey(8192))
								{
									GameCanvas.this.changeSubState(7);
								}
								break;
							}
							case 13:
							{
								// Passes the raw key on unconsumed.
								GameCanvas.this.handleSubKey(GameCanvas.pressedKeys);
								break;
							}
						}
						break;
					}
					case 4:
					{
						switch (GameCanvas.playState)
						{
							case 0:
							{
								// 4096 opens the pause menu and fire opens the slot menu;
								// player.handleInput runs in either case.
								if (consumeKey(4096))
								{
									GameCanvas.this.changePlayState(2);
									GameCanvas.this.setPlaySubState(0);
								}
								else if (consumeKey(16))
								{
									GameCanvas.this.changePlayState(8);
								}
								GameCanvas.player.handleInput();
								break;
							}
							case 2:
							{
								switch (GameCanvas.playSubState)
								{
									case 0:
									{
										// While the dialog shows, only confirm and back are
										// handled.
										if (GameCanvas.dialog.isShowing())
										{
											if (consumeKey(4096) || consumeKey(16))
											{
												// Confirm leaves the game for the carousel; back
												// only closes the dialog.
												Dialog.reset();
												GameCanvas.this.changeSubState(0);
												GameCanvas.this.changeState(3);
												GameCanvas.dialog.close();
											}
											else if (consumeKey(8192))
											{
												GameCanvas.dialog.close();
											}
											break;
										}
										// Up or left moves up the four entries, wrapping from 0 to
										// 3.
										if (consumeKey(1) || consumeKey(4))
										{
											GameCanvas.menuIndex = ((GameCanvas.menuIndex > 0) ? (GameCanvas.menuIndex - 1) : 3);
											break;
										}
										// This block runs when neither down nor right was pressed
										// and always ends in break; the increment after it runs
										// only on down or right.
										if (!consumeKey(2) && !consumeKey(8))
										{
											if (!consumeKey(16) && !consumeKey(4096))
											{
												if (consumeKey(8192))
												{
													GameCanvas.this.changePlayState(0);
												}
												break;
											}
											// Entry 0 resumes play, 1 opens sound, 2 opens the
											// intro text, and 3 asks through the dialog before
											// leaving.
											switch (GameCanvas.menuIndex)
											{
												case 0:
												{
													GameCanvas.this.changePlayState(0);
													break;
												}
												case 1:
												{
													GameCanvas.this.setPlaySubState(3);
													break;
												}
												case 2:
												{
													GameCanvas.this.setPlaySubState(4);
													break;
												}
												case 3:
												{
													GameCanvas.dialog.open(1);
													break;
												}
											}
											break;
										}
										GameCanvas.menuIndex = ((GameCanvas.menuIndex < 3) ? (GameCanvas.menuIndex + 1) : 0);
										break;
									}
									case 3:
									{
										if (consumeKey(8192))
										{
											GameCanvas.this.setPlaySubState(0);
										}
										else if (consumeKey(1) || consumeKey(2))
										{
                                            break;
                                        }
										else if (consumeKey(4))
										{
											final int angle = GameCanvas.rotator.angle() + 90;
											GameCanvas.rotator.setAngle(angle);
											Options.soundOn = 0;
											if (GameCanvas.rotator.isMoving() && !GameCanvas.rotator.directions[0])
											{
												GameCanvas.rotator.start(0, 100);
											}
										}
										else if (consumeKey(8))
										{
											final int angle = GameCanvas.rotator.angle() - 90;
											GameCanvas.rotator.setAngle(angle);
											if (angle == 0)
											{
												Options.soundOn = 1;
											}
										}
										break;
									}
									case 4:
									{
										if (consumeKey(1))
										{
											GameCanvas.this.introScroll = moveCursor(GameCanvas.this.introScroll, 0, GameCanvas.this.introLines.length - GameCanvas.this.introVisibleLines, 1);
										}
										else if (consumeKey(2))
										{
											GameCanvas.this.introScroll = moveCursor(GameCanvas.this.introScroll, 0, GameCanvas.this.introLines.length - GameCanvas.this.introVisibleLines, 2);
										}
										else if (consumeKey(8192))
										{
											GameCanvas.this.setPlaySubState(0);
										}
										break;
									}
									case 6:
									{
										// Up, down, fire and 4096 are each consumed and ignored;
										// only back returns to the list.
										if (!consumeKey(1) && !consumeKey(2) && !consumeKey(16) && !consumeKey(4096) && consumeKey(8192))
										{
											GameCanvas.this.setPlaySubState(0);
										}
										break;
									}
								}
								break;
							}
							case 3:
							{
								// Back ends the game: it returns to the carousel, frees the game
								// and play images and resets the game modules.
								if (consumeKey(8192))
								{
									GameCanvas.this.changeSubState(0);
									GameCanvas.this.changeState(3);
									GameCanvas.this.unloadGameImages();
									GameCanvas.this.unloadPlayImages();
									Levels.reset();
									Enemies.reset();
									Effects.reset();
									Score.clear();
									Waves.reset();
								}
								break;
							}
							case 4:
							{
								// Confirm goes to level select with the same cleanup.
								if (consumeKey(4096) || consumeKey(16))
								{
									GameCanvas.this.changeSubState(1);
									GameCanvas.this.changeState(3);
									GameCanvas.this.unloadGameImages();
									GameCanvas.this.unloadPlayImages();
									Levels.reset();
									Enemies.reset();
									Effects.reset();
									Score.clear();
									Waves.reset();
								}
								break;
							}
							case 5:
							{
								GameCanvas.this.startNewGame();
								break;
							}
							case 6:
							{
								// Fire is consumed here so it does not stay pending.
								consumeKey(16);
								break;
							}
							case 8:
							{
								GameCanvas.this.handleSlotMenu();
								break;
							}
						}
						break;
					}
					case 5:
					{
						GameCanvas.this.resumeFromPause();
						break;
					}
					default: {
						break;
					}
				}
				this.updateGame();
				// serviceRepaints blocks until paint has run, so each pass draws the state it has
				// just updated.
				this.repaint();
				this.serviceRepaints();
				tickCounter();
				final long frameTime = System.currentTimeMillis() - frameStart;
				Thread.yield();
				// Frames are held to 80 ms, about 12 per second; a slow frame still sleeps 1 ms so
				// other threads can run.
				if (frameTime < 80L)
				{
					Thread.sleep(80L - frameTime);
				}
				else
				{
					Thread.sleep(1L);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		((MyMIDlet)MyMIDlet.midlet).quit();
	}

	/**
	 * Keeps frameCounter within 0–10000 by wrapping it to 0 once it passes 10000.
	 */
	private static void tickCounter()
	{
		if (++GameCanvas.frameCounter > 10000)
		{
			GameCanvas.frameCounter = 0;
		}
	}
}
