/*
 * Drives the whole game screen from one background thread. Each frame, `run()` does four things in
 * order: it handles input for the current byte `state`, latches the key bits gathered since the
 * last frame, advances that state's timers and animations, and then repaints at a steady 80 ms
 * pace. `paint()` switches on the same `state` to draw one screen into a fixed 360x360 back
 * buffer, which it copies to the display at a centering offset. Screen changes go through
 * `setState`, except two logo steps that assign `state` directly. Key events from the system
 * thread are OR-ed into buffers under the canvas lock and swapped into `keysDown` once per frame.
 * Settings are kept through `SaveStore`, an unlock level lives in its own record store, and a
 * payment screen sends an HTTP order and turns the returned status code into messages.
 */
package com.dorvolio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start its own thread on `run()`. `paint()` and
 * `run()` both read and write the fields below, so a change to one state's fields usually needs
 * matching edits in both switches.
 */
public final class ChessCanvas extends Canvas implements Runnable {
	/**
	 * The main loop keeps going while this is true. `openUrl()` and the second back press on the
	 * state-100 screen clear it; then `run()` clears the image cache and calls
	 * `midlet.exitAfterDelay()`.
	 */
	private boolean running = true;
	/**
	 * Set to false whenever one of the first two title-menu entries starts a game.
	 */
	public static boolean pendingSave;
	/** The campaign game started anew, not from one of its endgames. */
	public static boolean newGame;
	/**
	 * Every screen is drawn here first and then copied in one piece, so a 360-pixel layout works
	 * on any display that passes the width check in `paint`.
	 */
	private Image backBuffer;
	/**
	 * Horizontal offset of the back buffer on screen, computed by `updateLayout`. It stays 0
	 * unless the display is wider than 360.
	 */
	private int visBaseX;
	private int visBaseY;
	/**
	 * Current screen id. Both the input switch and the timer switch in `run()` dispatch on it, and
	 * so does `paint()`, so a new screen needs a case in each.
	 */
	private byte state = 0;
	private Tmpmidlet midlet;
	/**
	 * Frame counter for the board's slide-in in state 99, where `panX = -180 - 18 * slideInStep`.
	 * Starting at -5 gives -90 on the first frame. Step 10 gives -360, after which the loop stops
	 * moving the panel.
	 */
	private int slideInStep = -5;
	public SoundPlayer sound;
	private TextPanel textPanel;
	private BoardScreen session;
	private SaveStore saveStore;
	public static boolean hardMode;
	private TextPanel textBox = new TextPanel();
	private static final int SETTING_COUNT = 8;
	/**
	 * Snapshot of the player's settings taken when a title-menu game starts: computer-first,
	 * handicap mode, animation, phone level, sound, and the three piece counts. `restoreSettings`
	 * copies it back.
	 */
	private int[] settingValues = new int[SETTING_COUNT];
	public boolean animationOn = true;
	/**
	 * On the state-100 screen, the first confirm sets this and switches to the second panel. A
	 * later confirm opens the web page, and back while it is set ends the loop.
	 */
	private boolean confirmPending = false;
	private boolean showMore = false;
	/**
	 * Set by `hideNotify`. While it is true, `run()` skips all normal input and only waits for a
	 * key to restart the current screen's music, and `paint()` overlays the blinking press prompt.
	 */
	private boolean paused;
	/**
	 * Counts painted frames while paused. The prompt is drawn when `pressTimer % 7` is 0, 1 or 2,
	 * so it shows on three frames out of every seven.
	 */
	private int pressTimer;
	/** The settings screen was opened from the title menu, so it leads back there. */
	private boolean settingsFromTitle = false;
	/**
	 * State saved by `hideNotify` so `showNotify` can return to it.
	 */
	private byte hiddenState = 0;
	/**
	 * `showNotify` leaves `state` alone when it equals this value. The constructor sets it to 30,
	 * and the logo sequence moves it to 16 when it ends.
	 */
	private byte restoreState = 0;
	/**
	 * Twenty-seven names, matching the range 0 to 26 of `selectedIndex + mapIndex * 9`.
	 * `drawSaveSlots` indexes it with the slot's saved endgame number.
	 */
	public String[] endgameNames = {
		"\u9a6c\u8e40\u960f\u6c0f", "\u6dee\u9634\u9047\u6c49", "\u795e\u9f9f\u51fa\u6d1b",
		"\u8747\u5782\u9aa5\u5c3e", "\u6625\u96f7\u60ca\u86f0", "\u5c3d\u5584\u514b\u7ec8",
		"\u5782\u7f30\u6551\u4e3b", "\u7ed3\u8349\u8854\u73af", "\u70e7\u725b\u51ff\u57ce",
		"\u7fa4\u9f20\u4e89\u7a74", "\u63a8\u5f3a\u6276\u5f31", "\u56db\u9762\u695a\u6b4c",
		"\u56fd\u5eb6\u5175\u5f3a", "\u5175\u8d35\u62d9\u901f", "\u58eb\u9a6c\u5982\u4e91",
		"\u8ba1\u5b9a\u5343\u91cc", "\u9f99\u7ffb\u6f6d\u5e95", "\u51b3\u7b56\u4e5d\u91cd",
		"\u9547\u538b\u8fdc\u5ead", "\u7cbe\u5fe0\u62a5\u56fd", "\u5367\u85aa\u5c1d\u80c6",
		"\u72ec\u6b65\u51fa\u8425", "\u80cc\u6c34\u6218\u80dc", "\u7fa4\u864e\u4e89\u9910",
		"\u5012\u8f6c\u5e72\u6208", "\u89c1\u5371\u81f3\u547d", "\u4e03\u96c4\u4e89\u9738"
	};
	/**
	 * Highlighted save slot, 0 to 2. Up and down wrap around it with modulo 3.
	 */
	private int rmsSelection;
	public boolean loadedFromSave;
	private int introStep;
	private int endStep;
	private int endPause;
	/**
	 * Chosen map, 0 to 2. It picks the map's first point (0, 2 or 5), the `ltz` strip on the role
	 * panel, and the offset that builds `startIndex`.
	 */
	public byte mapIndex;
	/**
	 * Slide position of the character card in state 15. Each frame adds `slideSpeed` squared after
	 * incrementing the speed. From 0 with speed 3, the steps are 16, 25, 36 and 49, and the total
	 * of 126 passes 120 after four frames.
	 */
	private int slideX;
	/**
	 * Reset to 3 each time a slide-out ends, so the next slide-in starts slowly again.
	 */
	private byte slideSpeed = 3;
	/**
	 * Set when the map choice changes. The card then slides back out, and only at `slideX` 0 does
	 * `optManIndex` switch to the new map's card.
	 */
	private boolean slideActive;
	private byte optManIndex;
	private byte introIndex;
	private int introX;
	private byte introTimer;
	private boolean introDone;
	/**
	 * Index into `pointCoords` of the map point the marker is on. The map screen steps it together
	 * with `selectedIndex` and wraps it over all nine points.
	 */
	public int pointIndex;
	/**
	 * Pixel position of each of the nine points on the map image. `updateMapMove` scrolls the map
	 * to put the chosen point near the middle of the 360x360 view.
	 */
	private int[][] pointCoords = { { 108, 316 }, { 224, 257 }, { 344, 263 }, { 334, 196 },
		{ 355, 92 }, { 450, 157 }, { 528, 252 }, { 474, 404 }, { 175, 374 } };
	/**
	 * Current scroll of the map image. It moves 10 pixels per frame toward `mapTargetX` and
	 * `mapTargetY`.
	 */
	private int mapX;
	private int mapY;
	private int mapTargetX;
	private int mapTargetY;
	/**
	 * Offset of the marker from its base position (160, 140). It is used for points the map cannot
	 * be scrolled to center.
	 */
	private int pieceOffX;
	private int pieceOffY;
	private byte pieceFrame;
	private byte inkFrame;
	/**
	 * Visible widths of the upper and lower lines of the point's name. Each grows 10 pixels per
	 * frame, and the lower line starts only after the upper one is full.
	 */
	private int upperClipW;
	private int lowerClipW;
	/**
	 * Scroll direction is recomputed only when this is set, meaning after a new point is chosen.
	 * Fixing the direction lets the 10-pixel steps stop once the target is passed instead of
	 * stepping back and forth around a target that is not a multiple of 10.
	 */
	public boolean needRecalc = true;
	private boolean movingRight;
	private boolean movingDown;
	/**
	 * Same one-time direction choice as `needRecalc`, but for the marker offsets of points 0–3 and
	 * 5.
	 */
	public boolean offsetsPending = true;
	/**
	 * The map screen reads keys and draws the point's name and result marks only when all three
	 * arrival flags are true.
	 */
	public boolean pieceArrived;
	public boolean arrivedX;
	public boolean arrivedY;
	private boolean slideLeft;
	private boolean slideUp;
	/**
	 * Horizontal shift of the whole role panel. At 0 it is fully visible; at -360 it is off
	 * screen, and `paint()` stops drawing it under the board.
	 */
	public int panX = 0;
	/**
	 * Opponent index 0 to 8 on the campaign map. It is set to -1 for games started from the
	 * settings or from a save before the saved value is loaded.
	 */
	public static int selectedIndex = 0;
	private int modeIndex = 0;
	private int optionIndex = 0;
	/**
	 * Shown value of each settings row. For sound and animation, 0 means on. The focus-move code
	 * reloads rows 0–4 from the live fields.
	 */
	private int[] optionValues = new int[SETTING_COUNT];
	/**
	 * One row per settings line. The first string is the row label and the rest are its choices,
	 * so `length - 1` is the modulus for cycling. Row 3 has four entries, so its value cycles 0,
	 * 1, 2.
	 */
	private static final String[][] optionLabels = {
		{ "\u5148\u624b\u9009\u62e9", "\u6211\u5148\u6765", "\u7535\u8111\u5148\u4e0b" },
		{ "\u58f0 \u97f3", "\u5f00", "\u5173" }, { "\u52a8 \u753b", "\u5f00", "\u5173" },
		{ "\u624b\u673a\u6c34\u5e73", "\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be" },
		{ "\u5148\u624b\u8ba9\u5b50", "\u5426", "\u8ba9\u4e5d\u5b50", "\u662f" }, { "", "0", "1", "2" },
		{ "", "0", "1", "2" }, { "", "0", "1", "2" } };
	public boolean computerFirst = false;
	/** The handicap option: none, nine pieces, or the chariots, horses and cannons counted below. */
	private int handicapMode = 0;
	/**
	 * Piece counts for the handicap rows 5–7. They can be nonzero only while `handicapMode` is 2;
	 * choosing any other mode resets all three to 0.
	 */
	public int chariotHandicap;
	public int horseHandicap;
	public int cannonHandicap;
	public boolean nineHandicap;
	public int phoneLevel = 0;
	/**
	 * Restarted at 0 on every focus move and counted up to 10. It picks the highlight frame: 0–1
	 * the first frame, 2–3 the second, and 4 or more the third.
	 */
	private byte blinkTimer;
	/**
	 * Cycles 0 to 7 each painted frame. The left and right arrows move by `blinkFrame / 2`, so
	 * they pulse by up to 3 pixels.
	 */
	private byte blinkFrame;
	private int choiceIndex;
	/**
	 * Title-menu row 0 to 6. It is reset to 0 after any confirm, so returning to the menu starts
	 * at the top.
	 */
	private int menuIndex = 0;
	/**
	 * Cloud scroll shared by state 1 and `drawIntroScene`. It advances 8 per frame and wraps at
	 * 360.
	 */
	private int scrollX = 0;
	/**
	 * Frame count for the selected title row's frame animation. It is restarted at 0 by every menu
	 * move or confirm.
	 */
	private int blinkPhase = -1;
	private long lastFrameTime;
	private int introTick;
	/**
	 * 1 for games started from the title menu, 0 for the campaign's settings reached from the role
	 * screen. It decides where settings confirm and back lead, and whether the snapshot is
	 * restored after a game.
	 */
	public byte gameMode;
	public static int startIndex;
	/**
	 * Keys currently held. It gains new presses and loses releases at each per-frame latch.
	 */
	private int keysHeld = 0;
	/**
	 * Keys pressed since the previous latch. `isKeyPressed` tests only this, so a press is acted
	 * on during exactly one frame's input pass.
	 */
	public int keysDown = 0;
	private int keysReleasedPrev = 0;
	private int keyPressBuf = 0;
	private int keyReleaseBuf = 0;
	/**
	 * Nine texts indexed by `selectedIndex`. One is loaded into `textBox` when the role panel
	 * opens.
	 */
	private static final String[] introTexts = {
		"   \u7531\u5176\u6bcd\u4eb2\u6276\u517b\u957f\u5927\uff0c\u72ec\u7acb\u81ea\u4e3b\u3002\u5bf9\u8c61\u68cb\u6709\u7740\u72ec\u7279\u7684\u89c1\u89e3\uff0c\u6c38\u8fdc\u4e0d\u670d\u8f93\u3002 \n\n\u64c2\u53f0\uff1a\u5f00\u6e20\u5f15\u6c34",
		"   \u535a\u5b66\u591a\u624d\uff0c\u4f46\u75db\u6068\u5f53\u4eca\u4e16\u4e8b\uff0c\u72ec\u81ea\u9690\u5c45\u4e8e\u5c71\u91ce\u3002\u68cb\u827a\u9ad8\u8d85\uff0c\u66fe\u4f20\u4e0e\u68cb\u4ed9\u5bf9\u5f08\u8fc7\u4e09\u5929\u4e09\u591c\uff0c\u4f46\u7ed3\u5c40\u5374\u4e0d\u4e3a\u4eba\u77e5\u3002\n\n\u64c2\u53f0\uff1a\u8fb9\u5352\u6210\u529f",
		"   \u5f90\u5929\u50b2\u624b\u4e0b\u4e00\u5927\u5c06\uff0c\u6b66\u529f\u9ad8\u8d85\uff0c\u6709\u4e07\u4eba\u4e0d\u6321\u4e4b\u52c7\uff0c\u5e38\u4e0e\u5f90\u5929\u50b2\u5bf9\u5f08\u68cb\u5c40\u3002 \n\n\u64c2\u53f0\uff1a\u8fd0\u7b79\u51b3\u80dc",
		"   \u5218\u738b\u5e9c\u7684\u738b\u7237\uff0c\u4e3a\u4eba\u548c\u7766\uff0c\u5bf9\u4eba\u53ef\u4eb2\uff0c\u5728\u8c61\u68cb\u754c\u6709\u7740\u4e00\u5b9a\u7684\u540d\u58f0\u3002 \n\n\u64c2\u53f0\uff1a\u58eb\u5352\u661f\u6563",
		"   \u7edd\u4e16\u7f8e\u5973\uff0c\u6e29\u67d4\u53ef\u7231\uff0c\u8d24\u6dd1\u5927\u65b9\u3002\u9999\u51cc\u4ece\u5c0f\u5c31\u68cb\u827a\u7cbe\u6e5b\uff0c\u79f0\u53ea\u8981\u6709\u4eba\u80fd\u591f\u6218\u80dc\u5979\uff0c\u76f8\u8c8c\u4e0d\u662f\u592a\u4e11\u4e4b\u4eba\uff0c\u5c31\u53ef\u4ee5\u767b\u95e8\u8fce\u5a36\u5979\u3002\u4e0d\u5c11\u7537\u5b50\u6155\u5176\u7f8e\u8272\u7eb7\u7eb7\u767b\u95e8\u5e94\u6218\uff0c\u4f46\u90fd\u88ab\u5979\u6253\u8d25\u3002 \n\n\u64c2\u53f0\uff1a\u56db\u4e03\u5e76\u5217",
		"   \u5f90\u5929\u50b2\u624b\u4e0b\u4e00\u5927\u5c06\uff0c\u6df1\u601d\u719f\u8651\uff0c\u9887\u5177\u8c0b\u7565\uff0c\u5e38\u4e8e\u5f90\u5929\u50b2\u5bf9\u5f08\u68cb\u5c40\u3002 \n\n\u64c2\u53f0\uff1a\u7ffb\u6c5f\u6405\u6d77",
		"   \u4efb\u804c\u9547\u8fdc\u5c06\u519b\uff0c\u4e3a\u4eba\u7c97\u4e2d\u6709\u7ec6\uff0c\u7a7a\u95f2\u65f6\u95f4\u5e38\u4e8e\u624b\u4e0b\u5bf9\u5f08\u68cb\u5c40\u3002 \n\n\u64c2\u53f0\uff1a \u53cc\u8776\u7ffb\u98ce",
		"   \u4e3a\u4eba\u7c97\u66b4\uff0c\u4f46\u6027\u683c\u5341\u5206\u8c6a\u723d\uff0c\u53ea\u8981\u670b\u53cb\u51fa\u4e8b\u4e00\u5b9a\u9f0e\u529b\u76f8\u52a9\u3002\u53f2\u4e0b\u7684\u4e00\u624b\u597d\u68cb\uff0c\u68cb\u8def\u6781\u5177\u529f\u51fb\u6027\u3002 \n\n\u64c2\u53f0\uff1a\u8c6a\u5e05\u5fc3\u670d",
		"   \u7ad9\u5728\u68cb\u754c\u9876\u5cf0\uff0c\u4f20\u8bf4\u4e2d\u8c1c\u4e00\u6837\u7684\u4eba\u7269\uff0c\u5f88\u5c11\u6709\u4eba\u80fd\u89c1\u5230\u4ed6\u4e00\u9762\u3002 \n\n\u64c2\u53f0\uff1a\u767b\u9ad8\u5c65\u9669"
	};
	/**
	 * Payment screen phase. 0 shows the offer, 1 shows progress and sends the request on the next
	 * frame, 3 is success, 7 offers a retry, and 2, 99 and 100–103 show the `payMessages` lines.
	 */
	private static int payStatus;
	/**
	 * Counts frames painted on the payment screen.
	 */
	private static int drawTick;
	/**
	 * Value of the `status=` field in the last payment response, up to the first carriage return.
	 * It selects the branch in `requestPayment`.
	 */
	private static String statusCode = "";
	/**
	 * Fixed query parameters appended to the order request.
	 */
	private static final String paySender = "SENDER_ID";
	private static final String payCpId = "CP_ID";
	private static final String payServiceId = "CP_SERVICE_ID";
	private static final String payChannelId = "CHANNEL_ID";
	private static final String savedCode = "";
	/**
	 * Message lines for failed or refused orders. `paint()` draws entries 1 to 3.
	 */
	private static String[] payMessages = { "", "", "", "" };
	/**
	 * When this is 1, the first two title-menu entries open the payment screen instead of the
	 * settings. It is saved by `saveProgress` and read by `loadProgress`.
	 */
	public static int unlockLevel = 0;
	private static boolean paidOk;
	private static boolean payRecorded;
	private boolean soundAccepted;
	/**
	 * `introFirst`, `fadeIn` and `askSound` mark the phases of the large-screen logo. First comes
	 * a 20-frame fade, then the sound question, then the scripted animation, then a hold until the
	 * jingle ends.
	 */
	private boolean introFirst = true;
	private boolean fadeIn = true;
	private boolean askSound = true;
	/**
	 * Frame counter of the logo screen. On 128-pixel screens it alone drives the sequence.
	 */
	private int logoTick;
	private Image logoImage;
	private Image soundAskImage;
	private Image bgImage = null;
	private Image[] logoImages;
	private static int screenW;
	private static int screenH;
	/**
	 * Centers of the three logo slots. `initLogoImages` recomputes them from the screen width.
	 */
	private int[] logoX = { 48, 120, 190 };
	/**
	 * Vertical offsets for the letters rising into place and settling. The `animScript` rows take
	 * values from this array.
	 */
	private int[] logoDy = { 16, 14, 5, 1, -3, -2, 2 };
	/**
	 * Offsets that double as frame tags for the jumping image. `drawAnimFrame` compares a row's
	 * offset against these values to choose which picture to draw.
	 */
	private int[] jumpDy;
	private int logoY;
	private static int frameDelay = 40;
	/**
	 * One row per logo frame, played from `animIndex`. An image value of -1 leaves that slot
	 * empty.
	 */
	private int[][] animScript;
	/**
	 * Current row of `animScript`. It is static and reset to 0 when the logo sequence ends.
	 */
	private static int animIndex = 0;
	private Image jumpImage;
	private Image jumpImageAlt;
	/**
	 * Set for 128-pixel-wide screens, which get a three-image logo sequence instead of the
	 * scripted animation.
	 */
	private boolean smallScreen;
	/**
	 * MIME type passed to `Manager.createPlayer`, chosen by the `type` argument of `playSound`.
	 */
	private static String[] soundMimeTypes = { "audio/x-tone-seq", "audio/midi", "audio/x-wav" };
	/**
	 * Name of the jingle `playSound` last started. A repeat call with the same name does nothing,
	 * and `stopSound` clears it.
	 */
	private static String currentSound = "";

	/**
	 * Builds the logo script, then sets up the canvas. It switches to full screen, prepares the
	 * save store, centers the layout, loads the unlock level, and enters state 30 so the first
	 * paint loads the logo images. It then creates the back buffer, sound and text panels, and
	 * reads the stored settings. The thread is started only after all of this, because `run()`
	 * reads these fields from its first frame.
	 */
	public ChessCanvas(Tmpmidlet midlet) {
		jumpDy = new int[] { 18, 15, -2, 0 };
		logoY = 72;
		// Each row: (logo image, y offset) for the three logo slots, then the frame delay
		animScript = new int[][] {
			{ 2, logoDy[6], 0, logoDy[6], 1, logoDy[6], 500 },
			{ 2, logoDy[2], 0, logoDy[2], 1, logoDy[2], frameDelay },
			{ 2, logoDy[1], 0, logoDy[1], 1, logoDy[1], frameDelay },
			{ 2, logoDy[0], 0, logoDy[0], 1, logoDy[0], frameDelay, 2 },
			{ -1, jumpDy[0], -1, jumpDy[0], -1, jumpDy[0], frameDelay },
			{ -1, jumpDy[0], 5, jumpDy[0], -1, jumpDy[0], frameDelay },
			{ -1, jumpDy[0], 5, jumpDy[1], -1, jumpDy[0], frameDelay },
			{ -1, jumpDy[0], 5, jumpDy[2], -1, jumpDy[0], frameDelay },
			{ -1, jumpDy[0], 5, jumpDy[3], -1, jumpDy[0], frameDelay },
			{ -1, jumpDy[0], 5, jumpDy[0], -1, jumpDy[0], frameDelay },
			{ -1, jumpDy[0], 5, jumpDy[1], 5, jumpDy[0], frameDelay, 1 },
			{ -1, jumpDy[0], 5, jumpDy[2], 5, jumpDy[1], frameDelay },
			{ 5, jumpDy[0], 5, jumpDy[3], 5, jumpDy[2], frameDelay },
			{ 5, jumpDy[1], 5, jumpDy[0], 5, jumpDy[3], frameDelay },
			{ 5, jumpDy[2], 5, jumpDy[1], 5, jumpDy[0], frameDelay },
			{ 5, jumpDy[3], 5, jumpDy[2], 5, jumpDy[1], frameDelay },
			{ 5, jumpDy[0], 5, jumpDy[3], 5, jumpDy[2], frameDelay },
			{ 5, jumpDy[1], 5, jumpDy[0], 5, jumpDy[3], frameDelay },
			{ 5, jumpDy[2], 2, logoDy[0], 5, jumpDy[0], frameDelay },
			{ 5, jumpDy[3], 2, logoDy[1], 5, jumpDy[1], frameDelay },
			{ 5, jumpDy[0], 2, logoDy[2], 5, jumpDy[2], frameDelay },
			{ 5, jumpDy[1], 2, logoDy[3], 5, jumpDy[3], frameDelay },
			{ 5, jumpDy[2], 2, logoDy[4], 5, jumpDy[0], frameDelay },
			{ 5, jumpDy[3], 2, logoDy[5], 5, jumpDy[1], frameDelay },
			{ 3, logoDy[0], 2, logoDy[6], 5, jumpDy[2], frameDelay },
			{ 3, logoDy[1], 2, logoDy[6], 5, jumpDy[3], frameDelay },
			{ 3, logoDy[2], 2, logoDy[6], 5, jumpDy[0], frameDelay },
			{ 3, logoDy[3], 2, logoDy[6], 5, jumpDy[1], frameDelay },
			{ 3, logoDy[4], 2, logoDy[6], 5, jumpDy[2], frameDelay },
			{ 3, logoDy[5], 2, logoDy[6], 5, jumpDy[3], frameDelay },
			{ 4, logoDy[0], 2, logoDy[6], 3, logoDy[6], frameDelay },
			{ 4, logoDy[1], 2, logoDy[6], 3, logoDy[6], frameDelay },
			{ 4, logoDy[2], 2, logoDy[6], 3, logoDy[6], frameDelay },
			{ 4, logoDy[6], 2, logoDy[6], 3, logoDy[6], 1000 } };
		this.jumpImage = null;
		this.jumpImageAlt = null;
		this.setFullScreenMode(true);
		saveStore = new SaveStore();
		SaveStore.init();
		this.midlet = midlet;
		updateLayout();
		loadProgress();
		unlockLevel = 2;
		// State 30 with `restoreState` 30 means a hide and show before the logo loads does not
		// replace `state`.
		this.setState((byte) 30);
		this.restoreState = 30;
		// Fixed to 360x360, the only width `paint()` draws for.
		backBuffer = Image.createImage(360, 360);
		sound = new SoundPlayer();
		textPanel = new TextPanel();
		Thread thread = new Thread(this);
		// Settings arrive in the order `saveSettings` writes them: computer-first flag, handicap
		// mode, phone level, then 0 for sound on.
		int[] stored = SaveStore.loadSettings();
		this.computerFirst = stored[0] == 1;
		handicapMode = stored[1];
		this.phoneLevel = stored[2];
		SoundPlayer.enabled = stored[3] == 0;
		// Settings rows store 0 for on, so the enabled flag is inverted here.
		this.optionValues[1] = SoundPlayer.enabled ? 0 : 1;
		thread.start();
	}

	/**
	 * Every screen change resets `choiceIndex`, so each screen starts on its first choice, and
	 * calls `GraphicsUtil.clearCache()`. Entering the board (99) stops the music unless the board
	 * is coming back with its pause menu open.
	 */
	public final void setState(byte newState) {
		choiceIndex = 0;
		state = newState;
		if (state == 99 && !BoardScreen.pauseMenuOpen) {
			sound.stop();
		}
		GraphicsUtil.clearCache();
	}

	// Centers the 360x360 play area on larger screens.
	private void updateLayout() {
		int width = getWidth();
		int height = getHeight();
		if (width > 360) {
			// Half the spare width. For example, a 480-wide display gives (480 - 360) >> 1 = 60.
			visBaseX = width - 360 >> 1;
		}
		if (height > 360) {
			visBaseY = height - 360 >> 1;
		}
	}

	/**
	 * Draws the current state into the back buffer, adds the pause prompt when hidden, then copies
	 * the buffer to the screen at the layout offset.
	 */
	protected final void paint(Graphics g) {
		int w = getWidth();
		// Any width other than 360 shows only the centered message, because all layout below
		// assumes exactly 360 pixels.
		if (w != 360) {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(16777215);
			g.drawString("\u8be5\u6e38\u620f\u4e0d\u652f\u6301\u6a2a\u5c4f\uff01", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		} else {
			Graphics g2 = backBuffer.getGraphics();
			switch (state) {
			// Splash screen. The bar image sits at y 0, then 16, then 72 as `introTick` grows.
			// From tick 16 to 46 the blinking image appears. Two cloud layers scroll along the
			// bottom throughout.
			case 1:
				GraphicsUtil.drawRegion(g2, loadImage("logo0"), 0, 0, 360, 360, 0, 0, 0);
				if (introTick < 2) {
					g2.drawImage(loadImage("tiao"), 0, 0, 0);
				} else if (introTick < 4) {
					g2.drawImage(loadImage("tiao"), 0, 16, 0);
				} else if (introTick < 7) {
					g2.drawImage(loadImage("tiao"), 0, 72, 0);
				} else if (introTick < 10) {
					g2.drawImage(loadImage("tiao"), 0, 72, 0);
				} else if (introTick < 13) {
					g2.drawImage(loadImage("tiao"), 0, 72, 0);
				} else if (introTick < 16) {
					g2.drawImage(loadImage("tiao"), 0, 72, 0);
				} else if (introTick < 47) {
					g2.drawImage(loadImage("tiao"), 0, 72, 0);
					// `scrollX` moves in steps of 8 and wraps at 360, so it lands on a multiple of
					// 80 only at 0, 80, 160, 240 and 320. The image is therefore hidden on five of
					// every 45 frames.
					if (scrollX % 80 != 0) {
						g2.drawImage(loadImage("ry"), 360 - loadImage("ry").getWidth() >> 1, 190, 0);
					}
				}

				// Each cloud image is drawn twice, 360 apart. Their wrap points line up, so `yun0`
				// drifts left and `yun1` drifts right with no gap.
				scrollX += 8;
				if (scrollX >= 360) {
					scrollX = 0;
				}

				g2.drawImage(loadImage("yun0"), 0 - scrollX, 360 - loadImage("yun0").getHeight(), 0);
				g2.drawImage(loadImage("yun1"), 0 + scrollX, 360 - loadImage("yun1").getHeight(), 0);
				g2.drawImage(loadImage("yun0"), 360 - scrollX, 360 - loadImage("yun0").getHeight(), 0);
				g2.drawImage(loadImage("yun1"), -360 + scrollX, 360 - loadImage("yun1").getHeight(), 0);
				break;
			// Logo shown for 20 frames; the timer switch then moves to the settings.
			case 2:
				drawCentered(g2, loadImage("logo"));
				break;
			case 3:
				drawTitleMenu(g2);
				break;
			// With `choiceIndex` 0, draws the controls panel filled from the title menu's help
			// entry. Otherwise it shows the about page.
			case 5:
				if (choiceIndex != 0) {
					drawAbout(g2);
				} else {
					g2.setColor(208, 159, 110);
					g2.fillRect(0, 0, 360, 360);
					g2.drawImage(GraphicsUtil.loadImage("kuang2"), (360 - GraphicsUtil.loadImage("kuang2").getWidth()) / 2, 33, 0);
					g2.drawImage(GraphicsUtil.loadImage("help"), (360 - GraphicsUtil.loadImage("help").getWidth()) / 2 + 3, 29, 0);
					g2.drawImage(GraphicsUtil.loadImage("kuang"), 360 - GraphicsUtil.loadImage("kuang").getWidth(), 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
					GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("pause"), 0, 13, 25, 13, 0, 323, 343);
					if (choiceIndex != 0) {
						g2.drawImage(GraphicsUtil.loadImage("option1"), 180 - GraphicsUtil.loadImage("option1").getWidth() - 10, 360 - GraphicsUtil.loadImage("option1").getHeight() - 3, 0);
					}

					if (choiceIndex != 1) {
						g2.drawImage(GraphicsUtil.loadImage("option"), 190, 360 - GraphicsUtil.loadImage("option1").getHeight() - 3, 0);
					}
					textPanel.paint(g2);
				}
				break;
			case 6:
				drawAbout(g2);
				break;
			// Settings screen. Row i sits at y 65 + 30 * i, with label and value cut from the
			// `choice` strip. The highlight bar sits at y 60 + 30 * row.
			case 8:
				g2.setColor(208, 159, 110);
				g2.fillRect(0, 0, 360, 360);
				g2.drawImage(GraphicsUtil.loadImage("kuang2"), (360 - GraphicsUtil.loadImage("kuang2").getWidth()) / 2, 33, 0);
				// Title-menu games show the top half of the `new` header image; campaign settings
				// show `new1` in full.
				if (gameMode == 1) {
					GraphicsUtil.drawRegion(g2, loadImage("new"), 0, 0, loadImage("new").getWidth(), loadImage("new").getHeight() / 2, 0, 180 - loadImage("new").getWidth() / 2, 38);
				} else {
					GraphicsUtil.drawRegion(g2, loadImage("new1"), 0, 0, loadImage("new1").getWidth(), loadImage("new1").getHeight(), 0, 180 - loadImage("new1").getWidth() / 2, 38);
				}

				g2.drawImage(GraphicsUtil.loadImage("kuang"), 360 - GraphicsUtil.loadImage("kuang").getWidth(), 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("pause"), 0, 13, 25, 13, 0, 323, 343);
				g2.drawImage(GraphicsUtil.loadImage("kuang"), 0, 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 343);
				++blinkFrame;
				if (blinkFrame >= 8) {
					blinkFrame = 0;
				}

				if (blinkTimer < 10) {
					++blinkTimer;
				}

				// The phone-level row is hidden in hard mode, so rows below it move up
				int offset = optionIndex;
				if (hardMode && optionIndex > 3) {
					--offset;
				}

				// `blinkTimer / 2` picks the highlight frame: 0 uses the first 52 pixels, 1 the
				// next piece, and 2 or more the last. Because the timer stops at 10, the last
				// frame stays after about four frames.
				if (blinkTimer / 2 <= 0) {
					GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("option2"), 0, 0, 52, 30, 0, 94, 60 + offset * 30);
				} else if (blinkTimer / 2 < 2) {
					GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("option2"), 52, 0, 101, 30, 0, 94, 60 + offset * 30);
				} else {
					GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("option2"), 153, 0, 173, 30, 0, 94, 60 + offset * 30);
				}

				g2.drawImage(loadImage("option1"), 197 - blinkFrame / 2, 65 + offset * 30, 0);
				g2.drawImage(loadImage("option"), 257 + blinkFrame / 2, 65 + offset * 30, 0);
				// Hard mode shows a different label for the first row, with 14-pixel value cells
				// starting at y 246. The normal label uses 13-pixel cells.
				if (hardMode) {
					GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 231, 57, 15, 0, 103, 65);
					GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 246 + 14 * optionValues[0], 57, 14, 0, 200, 65);
				} else {
					GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 0, 57, 15, 0, 103, 65);
					GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 13 * (optionValues[0] + 1) + 2, 57, 13, 0, 200, 65);
				}

				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 162, 57, 15, 0, 103, 95);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 156 + 13 * (optionValues[1] + 1) + 8, 57, 13, 0, 200, 95);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 216, 57, 15, 0, 103, 125);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 156 + 13 * (optionValues[2] + 1) + 8, 57, 13, 0, 200, 125);
				// Screen row of the handicap line: 4 normally, 3 in hard mode, where the
				// phone-level row is not drawn. In the normal layout the handicap row sits at y
				// 185 and the chariot count at 65 + 5 * 30 + 2 = 217.
				offset = 4;
				if (!hardMode) {
					GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 108, 57, 15, 0, 103, 155);
					GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 104 + 13 * (optionValues[3] + 1) + 6, 57, 13, 0, 200, 155);
				} else {
					offset = 3;
				}

				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 41, 57, 15, 0, 103, 65 + offset * 30);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 45 + 13 * (optionValues[4] + 1) - 2, 57, 13, 0, 200, 65 + offset * 30);
				// The three piece rows are always drawn below the handicap row, showing the
				// current counts even when those rows cannot be focused.
				g2.drawImage(GraphicsUtil.loadImage("rr"), 130, 65 + (offset + 1) * 30 - 2 - 6, 0);
				g2.drawImage(GraphicsUtil.loadImage("rn"), 130, 65 + (offset + 2) * 30 - 2 - 6, 0);
				g2.drawImage(GraphicsUtil.loadImage("rc"), 130, 65 + (offset + 3) * 30 - 2 - 6, 0);
				g2.drawImage(GraphicsUtil.loadImage("ca"), 166, 65 + (offset + 1) * 30 + 2, 0);
				g2.drawImage(GraphicsUtil.loadImage("ca"), 166, 65 + (offset + 2) * 30 + 2, 0);
				g2.drawImage(GraphicsUtil.loadImage("ca"), 166, 65 + (offset + 3) * 30 + 2, 0);
				GraphicsUtil.drawDigits(g2, GraphicsUtil.loadImage("num"), 7, 10, 0, chariotHandicap, 214, 65 + (offset + 1) * 30 + 2);
				GraphicsUtil.drawDigits(g2, GraphicsUtil.loadImage("num"), 7, 10, 0, horseHandicap, 214, 65 + (offset + 2) * 30 + 2);
				GraphicsUtil.drawDigits(g2, GraphicsUtil.loadImage("num"), 7, 10, 0, cannonHandicap, 214, 65 + (offset + 3) * 30 + 2);
				break;
			// Mode choice. The flag marker moves 24 pixels per `modeIndex` from y 143.
			case 10:
				g2.setColor(7995394);
				g2.fillRect(0, 0, 360, 360);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("qpbg"), 0, 0, 360, 360, 0, 0, 0);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("qihun"), 0, 0, 192, 59, 0, 24, 30);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("moshi"), 0, 0, 75, 12, 0, 80, 167);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("moshi"), 0, 12, 75, 12, 0, 80, 143);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("flag"), 0, 0, 14, 12, 0, 60, 143 + modeIndex * 24);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("qq"), 0, 0, 360, 26, 0, 0, 334);
				break;
			case 11:
				drawCentered(g2, loadImage("logo1"));
				break;
			case 12:
				drawRoleSelect(g2);
				break;
			// Campaign map. The marker frame advances every paint through `++pieceFrame % 3`; it
			// is a byte, and `updateMapMove` resets it above 120 so it never wraps negative.
			case 13:
				g2.drawImage(loadImage("map"), mapX, mapY, 0);
				GraphicsUtil.drawRegion(g2, loadImage("qi"), loadImage("qi").getWidth() / 3 * (++pieceFrame % 3), 0, loadImage("qi").getWidth() / 3, loadImage("qi").getHeight(), 0, 160 + pieceOffX, 140 + pieceOffY);
				// Once the marker has arrived, the point shows its result. Both entries of
				// `campaignWins` set gives the ink stamp. One set gives one half of the `blood`
				// image, and none gives the other half. The index is `pointIndex + 9 * mapIndex`,
				// for example 4 + 9 = 13 on map 1.
				if (pieceArrived && arrivedX && arrivedY) {
					if (BoardScreen.campaignWins[0][pointIndex + 9 * mapIndex] && BoardScreen.campaignWins[1][pointIndex + 9 * mapIndex]) {
						// The ink stamp's first half shows alone for four frames, then both
						// halves. `inkFrame` stops at 80 to stay within its byte range.
						if (inkFrame < 4) {
							GraphicsUtil.drawRegion(g2, loadImage("ink"), 0, 0, loadImage("ink").getWidth() / 2, loadImage("ink").getHeight(), 0, 160 + pieceOffX + 15, 140 + pieceOffY + 90);
							++inkFrame;
						} else {
							GraphicsUtil.drawRegion(g2, loadImage("ink"), 0, 0, loadImage("ink").getWidth() / 2, loadImage("ink").getHeight(), 0, 160 + pieceOffX + 15, 140 + pieceOffY + 90);
							GraphicsUtil.drawRegion(g2, loadImage("ink"), loadImage("ink").getWidth() / 2, 0, loadImage("ink").getWidth() / 2, loadImage("ink").getHeight(), 0, 160 + pieceOffX + 15, 140 + pieceOffY + 94);
							if (inkFrame < 80) {
								++inkFrame;
							}
						}
					} else if (BoardScreen.campaignWins[0][pointIndex + 9 * mapIndex] || BoardScreen.campaignWins[1][pointIndex + 9 * mapIndex]) {
						GraphicsUtil.drawRegion(g2, loadImage("blood"), 0, 7, loadImage("blood").getWidth(), loadImage("blood").getHeight() / 2, 0, 160 + pieceOffX + 15 - 15, 140 + pieceOffY + 50);
					} else {
						GraphicsUtil.drawRegion(g2, loadImage("blood"), 0, 0, loadImage("blood").getWidth(), loadImage("blood").getHeight() / 2, 0, 160 + pieceOffX + 15 - 15, 140 + pieceOffY + 50);
					}
				}

				g2.drawImage(loadImage("mapKK"), 0, 0, 0);
				if (pieceArrived && arrivedX && arrivedY) {
					// Two clip windows reveal the name in two steps. The upper line's width
					// follows `upperClipW`, then the lower 15-pixel line follows `lowerClipW`. The
					// name image is shifted up 34 pixels per point index so the chosen point's
					// name falls inside.
					g2.setClip(180 - loadImage("mapName").getWidth() / 2, 360 - loadImage("mapName").getHeight() / 9 - 22, upperClipW, 19);
					g2.drawImage(loadImage("mapName"), 180 - loadImage("mapName").getWidth() / 2, 360 - 34 * (pointIndex + 1) - 22, 0);
					g2.setClip(180 - loadImage("mapName").getWidth() / 2, 360 - loadImage("mapName").getHeight() / 9 - 22 + 19, lowerClipW, 15);
					g2.drawImage(loadImage("mapName"), 180 - loadImage("mapName").getWidth() / 2, 360 - 34 * (pointIndex + 1) - 22, 0);
				}

				// Clip reset so the frame and soft-key hints after it are drawn over the whole
				// buffer.
				g2.setClip(0, 0, 360, 360);
				g2.drawImage(GraphicsUtil.loadImage("kuang"), 0, 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 343);
				g2.drawImage(GraphicsUtil.loadImage("kuang"), 360 - GraphicsUtil.loadImage("kuang").getWidth(), 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("pause"), 0, 13, 25, 13, 0, 323, 343);
				break;
			// Three character cards in turn. Each slides in by `introX`, then alternates its
			// second image for 9 frames, then shows its text box until `introTimer` reaches 50.
			// After the third card the map (state 13) opens with its music.
			case 14:
				g2.drawImage(loadImage("introduce_di"), 0, 0, 0);
				switch (introIndex) {
				case 0:
					g2.drawImage(loadImage("man01"), 360 - introX, 10, 0);
					if (introDone) {
						// The second image is skipped when `introTimer % 3` is 0, so it shows on
						// two of every three frames during the 9-frame burst.
						if (introTimer < 9) {
							++introTimer;
							if (introTimer % 3 != 0) {
								g2.drawImage(loadImage("man02"), 360 - introX, 10, 0);
							}
						} else {
							g2.drawImage(loadImage("man_kuang"), 117, 155, 0);
							GraphicsUtil.drawRegion(g2, loadImage("man_txt"), 0, 0, 84, 99, 0, 135, 175);
							++introTimer;
							if (introTimer >= 50) {
								introIndex = 1;
								introX = 0;
								introTimer = 0;
								introDone = false;
							}
						}
					}
					break;
				case 1:
					g2.drawImage(loadImage("man03"), -loadImage("man03").getWidth() + introX, 10, 0);
					if (introDone) {
						if (introTimer < 9) {
							++introTimer;
							if (introTimer % 3 != 0) {
								g2.drawImage(loadImage("man04"), -loadImage("man03").getWidth() + introX, 10, 0);
							}
						} else {
							g2.drawImage(loadImage("man_kuang"), 6, 155, 0);
							GraphicsUtil.drawRegion(g2, loadImage("man_txt"), 86, 0, 81, 99, 0, 23, 175);
							++introTimer;
							if (introTimer >= 50) {
								introIndex = 2;
								introX = 0;
								introTimer = 0;
								introDone = false;
							}
						}
					}
					break;
				case 2:
					g2.drawImage(loadImage("man05"), 360 - introX, 10, 0);
					if (introDone) {
						if (introTimer < 9) {
							++introTimer;
							if (introTimer % 3 != 0) {
								g2.drawImage(loadImage("man06"), 360 - introX, 10, 0);
							}
						} else {
							g2.drawImage(loadImage("man_kuang"), 117, 155, 0);
							GraphicsUtil.drawRegion(g2, loadImage("man_txt"), 168, 0, 82, 99, 0, 135, 175);
							++introTimer;
							if (introTimer >= 50) {
								setState((byte) 13);
								if (SoundPlayer.enabled) {
									sound.play("/mapmove.mid", -1);
								}
								introIndex = 0;
								introX = 0;
								introTimer = 0;
								introDone = false;
							}
						}
					}
				}
				break;
			// Map choice. The `roles0` strip is split into thirds, and the third matching
			// `mapIndex` is highlighted with corner marks. The character card slides in from the
			// left by `slideX`, while its text box slides in from the right at x 390 - `slideX`.
			case 15:
				g2.setColor(208, 159, 110);
				g2.fillRect(0, 0, 360, 360);
				g2.drawImage(loadImage("optManTop"), 180, 34, Graphics.TOP | Graphics.HCENTER);
				g2.drawImage(loadImage("roles1"), 180, 77, Graphics.TOP | Graphics.HCENTER);
				GraphicsUtil.drawRegion(g2, loadImage("roles0"), loadImage("roles0").getWidth() / 3 * mapIndex, 0, loadImage("roles0").getWidth() / 3, loadImage("roles0").getHeight(), 0, 180 - loadImage("roles0").getWidth() / 2 + loadImage("roles0").getWidth() / 3 * mapIndex, 77);
				GraphicsUtil.drawRegion(g2, loadImage("optManIndex"), 0, 0, loadImage("optManIndex").getWidth(), loadImage("optManIndex").getHeight() / 2, 0, 180 - loadImage("roles0").getWidth() / 2 + loadImage("roles0").getWidth() / 3 * mapIndex - 6, 77 - loadImage("optManIndex").getHeight() / 2);
				GraphicsUtil.drawRegion(g2, loadImage("optManIndex"), 0, loadImage("optManIndex").getHeight() / 2, loadImage("optManIndex").getWidth(), loadImage("optManIndex").getHeight() / 2, 0, 180 - loadImage("roles0").getWidth() / 2 + loadImage("roles0").getWidth() / 3 * mapIndex - 6, 77 + loadImage("roles0").getHeight());
				// Draws the card of `optManIndex`, not `mapIndex`, so the old card slides out
				// before the new one appears.
				g2.drawImage(loadImage("optMan" + optManIndex), -loadImage("optMan" + optManIndex).getWidth() + slideX, 160, 0);
				switch (optManIndex) {
				case 0:
					GraphicsUtil.drawRegion(g2, loadImage("man_txt"), 0, 0, 84, 99, 0, 390 - slideX, 160);
					break;
				case 1:
					GraphicsUtil.drawRegion(g2, loadImage("man_txt"), 86, 0, 81, 99, 0, 390 - slideX, 160);
					break;
				case 2:
					GraphicsUtil.drawRegion(g2, loadImage("man_txt"), 168, 0, 82, 99, 0, 390 - slideX, 160);
				}

				g2.drawImage(GraphicsUtil.loadImage("kuang"), 0, 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 343);
				g2.drawImage(GraphicsUtil.loadImage("kuang"), 360 - GraphicsUtil.loadImage("kuang").getWidth(), 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("pause"), 0, 13, 25, 13, 0, 323, 343);
				break;
			// Short settings screen with sound and animation rows 60 pixels apart from y 110,
			// using the same highlight animation as state 8.
			case 16:
				g2.setColor(208, 159, 110);
				g2.fillRect(0, 0, 360, 360);
				++blinkFrame;
				if (blinkFrame >= 8) {
					blinkFrame = 0;
				}

				if (blinkTimer < 10) {
					++blinkTimer;
				}

				if (blinkTimer / 2 <= 0) {
					GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("option2"), 0, 0, 52, 30, 0, 94, 105 + 60 * optionIndex);
				} else if (blinkTimer / 2 < 2) {
					GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("option2"), 52, 0, 101, 30, 0, 94, 105 + 60 * optionIndex);
				} else {
					GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("option2"), 153, 0, 173, 30, 0, 94, 105 + 60 * optionIndex);
				}

				g2.drawImage(loadImage("option1"), 197 - blinkFrame / 2, 110 + 60 * optionIndex, 0);
				g2.drawImage(loadImage("option"), 257 + blinkFrame / 2, 110 + 60 * optionIndex, 0);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 162, 57, 15, 0, 103, 110);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 156 + 13 * (optionValues[1] + 1) + 8, 57, 13, 0, 200, 110);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 216, 57, 15, 0, 103, 170);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("choice"), 0, 156 + 13 * (optionValues[2] + 1) + 8, 57, 13, 0, 200, 170);
				g2.drawImage(GraphicsUtil.loadImage("kuang"), 0, 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 343);
				break;
			case 17:
				drawIntroScene(g2);
				break;
			// Save-slot list used for loading.
			case 19:
				drawSaveSlots(g2, 1);
				break;
			// More-games page with its soft-key labels.
			case 20:
				g2.setColor(0);
				g2.fillRect(0, 0, 360, 360);
				g2.drawImage(loadImage("last"), 180, 180, Graphics.VCENTER | Graphics.HCENTER);
				GraphicsUtil.drawRegion(g2, loadImage("more"), 0, 0, 200, 11, 0, 80, 156);
				GraphicsUtil.drawRegion(g2, loadImage("more"), 0, 90, 23, 11, 0, 2, 345);
				GraphicsUtil.drawRegion(g2, loadImage("more"), 24, 90, 23, 11, 0, 335, 345);
				break;
			// Payment screen: plain text on black, chosen by `payStatus`.
			case 21:
				g2.setClip(0, 0, 360, 360);
				g2.setColor(0);
				g2.fillRect(0, 0, 360, 360);
				g2.setColor(16777215);
				if (payStatus == 7) {
					g2.drawString("\u8fde\u63a5\u5931\u8d25\uff01", 0, GraphicsUtil.font.getHeight(), 0);
					g2.drawString("\u518d\u8bd5\uff1f", 0, GraphicsUtil.font.getHeight() << 1, 0);
				} else if (payStatus == 0) {
					g2.drawString("\u6c38\u4e45\u5f00\u542f\u672c\u6e38\u620f", 0, GraphicsUtil.font.getHeight(), 0);
					g2.drawString("\u8d44\u8d398\u5143\uff0c\u591a\u79cd\u6e38\u620f", 0, GraphicsUtil.font.getHeight() << 1, 0);
					g2.drawString("\u6a21\u5f0f\u4f9b\u6311\u6218\uff0c\u4e00\u6b21\u6fc0", 0, GraphicsUtil.font.getHeight() * 3, 0);
					g2.drawString("\u6d3b\u5373\u53ef\u7ec8\u751f\u4f7f\u7528\uff0c\u9700", 0, GraphicsUtil.font.getHeight() << 2, 0);
					g2.drawString("\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c", 0, GraphicsUtil.font.getHeight() * 5, 0);
					g2.drawString("\u5982\u60a8\u66fe\u6fc0\u6d3b\u8fc7\u672c\u6a21\u5f0f\uff0c", 0, GraphicsUtil.font.getHeight() * 6, 0);
					g2.drawString("\u5219\u6b64\u6b21\u6fc0\u6d3b\u4e0d\u6263\u8d39\u3002", 0, GraphicsUtil.font.getHeight() * 7, 0);
					g2.drawString("", 0, 0, 0);
				} else if (payStatus == 1) {
					g2.drawString("\u6fc0\u6d3b\u4e2d\u8bf7\u7a0d\u540e..", 0, GraphicsUtil.font.getHeight(), 0);
				} else if (payStatus == 3) {
					// After a 1300 response, `paidOk` is true and the charged text is shown; after
					// 1301 the other text is shown.
					if (paidOk) {
						g2.drawString("\u6e38\u620f\u6fc0\u6d3b\u6210\u529f\uff0c\u8bf7", 0, GraphicsUtil.font.getHeight(), 0);
						g2.drawString("\u7ee7\u7eed\u6e38\u620f\uff0c\u672c\u6e38\u620f", 0, GraphicsUtil.font.getHeight() << 1, 0);
						g2.drawString("\u6536\u8d3910\u5143!", 0, GraphicsUtil.font.getHeight() * 3, 0);
						g2.drawString("\uff08\u72b6\u6001\u7801\uff1a1300\uff09", 0, GraphicsUtil.font.getHeight() << 2, 0);
					} else {
						g2.drawString("\u6fc0\u6d3b\u6210\u529f\uff0c\u672c\u6b21\u6fc0\u6d3b\u4e0d", 0, GraphicsUtil.font.getHeight(), 0);
						g2.drawString("\u6263\u8d39\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002", 0, GraphicsUtil.font.getHeight() << 1, 0);
						g2.drawString("\uff08\u72b6\u6001\u7801\uff1a1301\uff09", 0, GraphicsUtil.font.getHeight() * 3, 0);
					}
				} else {
					g2.drawString(payMessages[1], 0, 30, 0);
					g2.drawString(payMessages[2], 0, 60, 0);
					g2.drawString(payMessages[3], 0, 90, 0);
				}

				// The confirm label is hidden while a request is pending (1) or a message is shown
				// (2). Failure (7) shows the retry label in its place, and back is hidden only
				// while pending.
				if (payStatus != 7 && payStatus != 2 && payStatus != 1) {
					g2.drawString("\u786e\u5b9a", 0, 360 - GraphicsUtil.font.getHeight(), 0);
				} else if (payStatus == 7) {
					g2.drawString("\u91cd\u8bd5", 0, 360 - GraphicsUtil.font.getHeight(), 0);
				}

				if (payStatus != 1) {
					g2.drawString("\u8fd4\u56de", 360 - (GraphicsUtil.font.getHeight() << 1), 360 - GraphicsUtil.font.getHeight(), 0);
				}

				++drawTick;
				break;
			// Confirmation before leaving the board for the title menu.
			case 22:
				g2.setClip(0, 0, 360, 360);
				g2.setColor(0);
				g2.fillRect(0, 0, 360, 360);
				g2.setColor(16777215);
				g2.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 180, 180, Graphics.TOP | Graphics.HCENTER);
				g2.drawString("\u662f", 0, 358, Graphics.BOTTOM | Graphics.LEFT);
				g2.drawString("\u5426", 358, 358, Graphics.BOTTOM | Graphics.RIGHT);
				break;
			case 23:
				g2.setColor(208, 159, 110);
				g2.fillRect(0, 0, 360, 360);
				g2.drawImage(GraphicsUtil.loadImage("help"), (360 - GraphicsUtil.loadImage("help").getWidth()) / 2 + 3, 12, 0);
				g2.drawImage(GraphicsUtil.loadImage("kuang"), 360 - GraphicsUtil.loadImage("kuang").getWidth(), 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
				GraphicsUtil.drawRegion(g2, GraphicsUtil.loadImage("pause"), 0, 13, 25, 13, 0, 323, 343);
				break;
			// Loads the logo images on the first frame, then assigns 31 directly rather than
			// through `setState`.
			case 30:
				initLogoImages();
				state = 31;
				break;
			// Logo sequence. Small screens run on `logoTick` alone: frames 1–20 show the game logo
			// on black, 21–40 and 41–70 show two images on white, and after 70 the images are
			// dropped and the settings screen opens.
			case 31:
				if (smallScreen) {
					++logoTick;
					g2.setClip(0, 0, screenW, screenH);
					System.out.println("sound_index= " + logoTick);
					if (logoTick > 70) {
						logoImage = null;
						logoImages[4] = null;
						logoImages[2] = null;
						setState((byte) 16);
						restoreState = 16;
						animIndex = 0;
					} else if (logoTick > 40) {
						g2.setColor(16777215);
						g2.fillRect(0, 0, screenW, screenH);
						g2.drawImage(logoImages[4], screenW / 2, screenH / 2 - 10, Graphics.VCENTER | Graphics.HCENTER);
					} else if (logoTick > 20) {
						g2.setColor(16777215);
						g2.fillRect(0, 0, screenW, screenH);
						g2.drawImage(logoImages[2], screenW / 2, screenH / 2 - 10, Graphics.VCENTER | Graphics.HCENTER);
					} else if (logoTick > 0) {
						g2.setColor(0);
						g2.fillRect(0, 0, screenW, screenH);
						g2.drawImage(logoImage, screenW / 2, screenH / 2 - 20, Graphics.VCENTER | Graphics.HCENTER);
					}
				} else {
					// Large screens run the phases fade, sound question, scripted animation, then
					// hold.
					g2.setClip(0, 0, screenW, screenH);
					if (fadeIn) {
						g2.setColor(0);
						g2.fillRect(0, 0, screenW, screenH);
						g2.drawImage(logoImage, screenW / 2, screenH / 2 - 20, Graphics.VCENTER | Graphics.HCENTER);
						if (fadeIn) {
							++logoTick;
							if (logoTick > 20) {
								fadeIn = false;
								logoTick = 0;
							}
						}
					} else if (this.askSound) {
						g2.setColor(0);
						g2.fillRect(0, 0, screenW, screenH);
						g2.drawImage(logoImage, screenW / 2, screenH / 2 - 20, Graphics.VCENTER | Graphics.HCENTER);
						logoTick++;
						g2.setColor(16711680);
						g2.drawImage(soundAskImage, 0, screenH, Graphics.BOTTOM | Graphics.LEFT);
					} else if (introFirst) {
						// The script advances one row per frame. On reaching the last row (33 of
						// 34), the hold phase starts with `logoTick` at 0.
						if (++animIndex >= animScript.length - 1) {
							introFirst = false;
							logoTick = 0;
						}

						drawAnimFrame(g2);
					} else {
						// Hold phase. It keeps drawing the last row for at least 20 frames.
						g2.setColor(0);
						g2.fillRect(0, 0, g2.getClipWidth(), g2.getClipHeight());
						drawAnimFrame(g2);
						logoTick++;
						// Leave the logo once the jingle is over or sound was declined
						if (logoTick > 20 && (!soundAccepted || SoundPlayer.player.getState() == Player.PREFETCHED)) {
							// Leaves for the settings screen and releases the logo images so they
							// can be collected.
							setState((byte) 16);
							restoreState = 16;
							logoImage = null;
							soundAskImage = null;
							bgImage = null;
							logoImages = null;
							jumpImage = null;
							jumpImageAlt = null;
							animIndex = 0;
						}
					}
				}
				break;
			// Board screen. The role panel is still drawn behind the board until `panX` reaches
			// -360.
			case 99:
				if (panX > -360) {
					drawRoleSelect(g2);
				}

				session.paintBoard(g2);
				break;
			// Two-step exit or more-games page. `showMore` switches to the second panel after the
			// first confirm.
			case 100:
				if (showMore) {
					g2.setColor(0);
					g2.fillRect(0, 0, 360, 360);
					g2.drawImage(loadImage("last"), 180, 180, Graphics.VCENTER | Graphics.HCENTER);
					GraphicsUtil.drawRegion(g2, loadImage("more"), 54, 36, 77, 48, 0, 141, 156);
					GraphicsUtil.drawRegion(g2, loadImage("more"), 0, 90, 23, 11, 0, 2, 345);
					GraphicsUtil.drawRegion(g2, loadImage("more"), 48, 90, 23, 11, 0, 335, 345);
				} else {
					g2.setColor(0);
					g2.fillRect(0, 0, 360, 360);
					GraphicsUtil.drawRegion(g2, loadImage("more"), 54, 18, 80, 11, 0, 140, 174);
					GraphicsUtil.drawRegion(g2, loadImage("more"), 73, 90, 11, 11, 0, 2, 345);
					GraphicsUtil.drawRegion(g2, loadImage("more"), 85, 90, 11, 11, 0, 347, 345);
				}
			}

			// Pause prompt, blinking on three of every seven frames.
			if (paused) {
				++pressTimer;
				if (pressTimer % 7 == 0 || pressTimer % 7 == 1 || pressTimer % 7 == 2) {
					g2.drawImage(GraphicsUtil.loadImage("press"), 360 - GraphicsUtil.loadImage("press").getWidth() >> 1, 360 - GraphicsUtil.loadImage("press").getHeight() >> 1, 0);
				}
			}

			// The only draw to the real display.
			GraphicsUtil.drawRegion(g, backBuffer, 0, 0, 360, 360, 0, visBaseX, visBaseY);
		}
	}

	/**
	 * Places `img` with its center on (180, 180).
	 */
	private static void drawCentered(Graphics g, Image img) {
		g.drawImage(img, 180 - img.getWidth() / 2, 180 - img.getHeight() / 2, 0);
	}

	/**
	 * Save list with three rows, each `rms_kuang` tall. Used slots show the saved date fields as
	 * d0/d1/d2/d3:d4 and a second line naming the mode. Campaign slots also show their endgame
	 * name, or the new-game label.
	 */
	private void drawSaveSlots(Graphics g, int slot) {
		g.setColor(208, 159, 110);
		g.fillRect(0, 0, 360, 360);
		g.drawImage(GraphicsUtil.loadImage("kuang2"), (360 - GraphicsUtil.loadImage("kuang2").getWidth()) / 2, 33, 0);
		// Uses the lower half of the `rms` header image.
		GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("rms"), 0, 1*GraphicsUtil.loadImage("rms").getHeight() / 2, GraphicsUtil.loadImage("rms").getWidth(), GraphicsUtil.loadImage("rms").getHeight() / 2, 0, 167, 38);
		g.drawImage(GraphicsUtil.loadImage("rms_kuang"), 24, 66 + rmsSelection * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
		g.setColor(0xffffff);
		g.setFont(GraphicsUtil.font);

		int i;
		for (i = 0; i < 3; ++i) {
			if (!saveStore.used[i]) {
				g.drawString("<\u7a7a>", 28, 68 + i * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
			} else {
				g.drawString(saveStore.dates[i][0] + "/" + saveStore.dates[i][1] + "/" + saveStore.dates[i][2] + "/" + saveStore.dates[i][3] + ":" + saveStore.dates[i][4], 28, 68 + i * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
				if (BoardScreen.campaignSlots[i]) {
					g.drawString("\u72ec\u9738\u5929\u4e0b", 28, 68 + GraphicsUtil.font.getHeight() + i * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
					// `isNewGame` decides between the endgame name from `endgameNames` and the
					// new-game label.
					if (!BoardScreen.isNewGame[i]) {
						g.drawString("\u6b8b\u5c40-" + endgameNames[saveStore.endgames[i]], 28 + GraphicsUtil.font.stringWidth("\u72ec\u9738\u5929\u4e0b") + 4, 68 + GraphicsUtil.font.getHeight() + i * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
					} else {
						g.drawString("\u65b0\u5c40", 28 + GraphicsUtil.font.stringWidth("\u72ec\u9738\u5929\u4e0b") + 4, 68 + GraphicsUtil.font.getHeight() + i * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
					}
				} else if (saveStore.hardFlags[i]) {
					g.drawString("\u82f1\u96c4\u5bf9\u51b3", 28, 68 + GraphicsUtil.font.getHeight() + i * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
				} else {
					g.drawString("\u5207\u78cb\u7814\u4e60", 28, 68 + GraphicsUtil.font.getHeight() + i * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
				}
			}
		}

		g.drawImage(GraphicsUtil.loadImage("kuang"), 0, 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
		GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 343);
		g.drawImage(GraphicsUtil.loadImage("kuang"), 360 - GraphicsUtil.loadImage("kuang").getWidth(), 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
		GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("pause"), 0, 13, 25, 13, 0, 323, 343);
	}

	/**
	 * Opening scene staged by `introStep`, which the timer raises to 33. The first image moves in
	 * over steps 0–5. The second image drops in over steps 6–11, with a two-frame spark at 10–13.
	 * From step 16 to 25 the third image flashes on and off every two steps. The clouds and frame
	 * are always drawn on top.
	 */
	private void drawIntroScene(Graphics g) {
		g.drawImage(GraphicsUtil.loadImage("ss"), 0, 0, 0);
		if (introStep < 2) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), -(GraphicsUtil.loadImage("changmao01").getWidth() - 43), -(GraphicsUtil.loadImage("changmao01").getHeight() - 54), 0);
		} else if (introStep < 4) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), -(GraphicsUtil.loadImage("changmao01").getWidth() - 119), -(GraphicsUtil.loadImage("changmao01").getHeight() - 168), 0);
		} else if (introStep < 6) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
		} else if (introStep < 8) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 314, -GraphicsUtil.loadImage("changmao01").getHeight() + 39, 0);
		} else if (introStep < 10) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 250, -GraphicsUtil.loadImage("changmao01").getHeight() + 146, 0);
		} else if (introStep < 12) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 176, -GraphicsUtil.loadImage("changmao01").getHeight() + 266, 0);
			GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("huohua"), 0, 0, GraphicsUtil.loadImage("huohua").getWidth(), GraphicsUtil.loadImage("huohua").getHeight() / 2, 0, 59, 122);
		} else if (introStep < 14) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 176, -GraphicsUtil.loadImage("changmao01").getHeight() + 266, 0);
			GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("huohua"), 0, GraphicsUtil.loadImage("huohua").getHeight() / 2, GraphicsUtil.loadImage("huohua").getWidth(), GraphicsUtil.loadImage("huohua").getHeight() / 2, 0, 59, 122);
		} else if (introStep < 16) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 176, -GraphicsUtil.loadImage("changmao01").getHeight() + 266, 0);
		} else if (introStep < 18) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 176, -GraphicsUtil.loadImage("changmao01").getHeight() + 266, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao03"), 0, 0, 0);
		} else if (introStep < 20) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 176, -GraphicsUtil.loadImage("changmao01").getHeight() + 266, 0);
		} else if (introStep < 22) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 176, -GraphicsUtil.loadImage("changmao01").getHeight() + 266, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao03"), 0, 0, 0);
		} else if (introStep < 24) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 176, -GraphicsUtil.loadImage("changmao01").getHeight() + 266, 0);
		} else if (introStep < 26) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 176, -GraphicsUtil.loadImage("changmao01").getHeight() + 266, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao03"), 0, 0, 0);
		} else if (introStep < 28) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 176, -GraphicsUtil.loadImage("changmao01").getHeight() + 266, 0);
		} else if (introStep < 30) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 176, -GraphicsUtil.loadImage("changmao01").getHeight() + 266, 0);
		} else if (introStep < 32) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 176, -GraphicsUtil.loadImage("changmao01").getHeight() + 266, 0);
		} else if (introStep < 34) {
			g.drawImage(GraphicsUtil.loadImage("changmao01"), 0, 0, 0);
			g.drawImage(GraphicsUtil.loadImage("changmao02"), 176, -GraphicsUtil.loadImage("changmao01").getHeight() + 266, 0);
			g.setClip(0, 0, 360, 360);
		}

		// Shares `scrollX` with the splash screen, so the clouds continue where they were.
		scrollX += 8;
		if (scrollX >= 360) {
			scrollX = 0;
		}

		g.drawImage(GraphicsUtil.loadImage("yun0"), 0 - scrollX, 360 - GraphicsUtil.loadImage("yun0").getHeight(), 0);
		g.drawImage(GraphicsUtil.loadImage("yun1"), 0 + scrollX, 360 - GraphicsUtil.loadImage("yun1").getHeight(), 0);
		g.drawImage(GraphicsUtil.loadImage("yun0"), 360 - scrollX, 360 - GraphicsUtil.loadImage("yun0").getHeight(), 0);
		g.drawImage(GraphicsUtil.loadImage("yun1"), -360 + scrollX, 360 - GraphicsUtil.loadImage("yun1").getHeight(), 0);
		g.drawImage(GraphicsUtil.loadImage("mapKK"), 0, 0, 0);
	}

	/**
	 * One map-screen frame. It widens the name reveal, works out the scroll that centers the
	 * chosen point, steps the map 10 pixels toward it, and moves the marker to its offset. Arrival
	 * is reported through the three flags the map's input and drawing wait for.
	 */
	private void updateMapMove() {
		if (upperClipW < GraphicsUtil.loadImage("mapName").getWidth()) {
			upperClipW += 10;
		} else if (lowerClipW < GraphicsUtil.loadImage("mapName").getWidth()) {
			lowerClipW += 10;
		}

		// `pieceFrame` is a byte that `paint()` increments. Resetting it here keeps it below 128,
		// so `% 3` never goes negative.
		if (pieceFrame > 120) {
			pieceFrame = 0;
		}

		// Scroll that puts the point at the view center: 360 - x - 180. For point 0 at (108, 316)
		// this gives X 72, clamped below to 0, and Y -136.
		mapTargetX = 360 - pointCoords[pointIndex][0] - 180;
		mapTargetY = 360 - pointCoords[pointIndex][1] - 180;
		if (mapTargetX > 0) {
			mapTargetX = 0;
		}

		if (mapTargetY > 0) {
			mapTargetY = 0;
		}

		// Clamps the scroll so the map's right and bottom edges never move inside the 360-pixel
		// view.
		if (mapTargetX - 360 <= -GraphicsUtil.loadImage("map").getWidth()) {
			mapTargetX = -GraphicsUtil.loadImage("map").getWidth() + 360;
		}

		if (mapTargetY - 360 <= -GraphicsUtil.loadImage("map").getHeight()) {
			mapTargetY = -GraphicsUtil.loadImage("map").getHeight() + 360;
		}

		// Direction is fixed once per new target; the steps below then run until the target is
		// reached or passed.
		if (needRecalc) {
			if (mapX > mapTargetX) {
				movingRight = true;
			} else if (mapX < mapTargetX) {
				movingRight = false;
			}

			if (mapY > mapTargetY) {
				movingDown = true;
			} else if (mapY < mapTargetY) {
				movingDown = false;
			}

			needRecalc = false;
		}

		// A 10-pixel step can overshoot a target that is not a multiple of 10. The arrival flag
		// then goes true with the map up to 9 pixels past it.
		if (movingRight) {
			if (mapX > mapTargetX) {
				mapX -= 10;
			} else {
				arrivedX = true;
			}
		} else if (mapX < mapTargetX) {
			mapX += 10;
		} else {
			arrivedX = true;
		}

		if (movingDown) {
			if (mapY > mapTargetY) {
				mapY -= 10;
			} else {
				arrivedY = true;
			}
		} else if (mapY < mapTargetY) {
			mapY += 10;
		} else {
			arrivedY = true;
		}

		// Points 0–3 and 5 bring the marker offset back to 0 using the one-time direction flags.
		// The others use fixed offsets: point 4 moves only Y to -80, point 6 moves to (20, -20),
		// point 7 moves Y to 80, and point 8 moves Y to 50.
		switch (pointIndex) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
			if (offsetsPending) {
				if (pieceOffX < 0) {
					slideLeft = false;
				} else if (pieceOffX > 0) {
					slideLeft = true;
				}

				if (pieceOffY < 0) {
					slideUp = false;
				} else if (pieceOffY > 0) {
					slideUp = true;
				}

				offsetsPending = false;
			}

			// All offset targets are multiples of 10, and offsets move only in steps of 10 from
			// multiples of 10, so each target is hit exactly.
			if (slideLeft) {
				if (pieceOffX > 0) {
					pieceOffX -= 10;
				} else {
					pieceOffX = 0;
				}
			} else if (pieceOffX < 0) {
				pieceOffX += 10;
			} else {
				pieceOffX = 0;
			}

			if (slideUp) {
				if (pieceOffY > 0) {
					pieceOffY -= 10;
				} else {
					pieceOffY = 0;
				}
			} else if (pieceOffY < 0) {
				pieceOffY += 10;
			} else {
				pieceOffY = 0;
			}

			// The marker counts as arrived only when both offsets are back at 0.
			if (pieceOffX != 0 || pieceOffY != 0) {
				break;
			}

			pieceArrived = true;
			break;
		case 4:
			if (pieceOffY > -80) {
				pieceOffY -= 10;
			} else if (pieceOffY < -80) {
				pieceOffY += 10;
			} else {
				pieceArrived = true;
			}
			break;
		case 6:
			if (pieceOffX < 20) {
				pieceOffX += 10;
			} else if (pieceOffX > 20) {
				pieceOffX -= 10;
			}

			if (pieceOffY > -20) {
				pieceOffY -= 10;
			} else if (pieceOffY < -20) {
				pieceOffY += 10;
			}

			if (pieceOffX != 20 || pieceOffY != -20) {
				break;
			}

			pieceArrived = true;
			break;
		case 7:
			if (pieceOffY < 80) {
				pieceOffY += 10;
			} else if (pieceOffY > 80) {
				pieceOffY -= 10;
			} else {
				pieceArrived = true;
			}
			break;
		case 8:
			if (pieceOffY < 50) {
				pieceOffY += 10;
			} else if (pieceOffY > 50) {
				pieceOffY -= 10;
			} else {
				pieceArrived = true;
			}
		}
	}

	/**
	 * Draws `num` with its last digit at `rightEdge`, using 7x10 glyphs cut from the `num` strip
	 * at x 7 * digit.
	 */
	private static void drawNumber(Graphics g, int num, int rightEdge, int y) {
		int digits = 0;
		int tmp = num;

		// The do-while counts at least one digit, so 0 still draws a single 0.
		do {
			++digits;
			tmp /= 10;
		} while (tmp != 0);

		tmp = num;

		// Draws least significant digit first, moving left by 7 each time. For 305, it draws 5 at
		// `rightEdge`, 0 at -7 and 3 at -14.
		for (int i = 0; i < digits; ++i) {
			GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("num"), 7 * (tmp % 10), 0, 7, 10, 0, rightEdge - i * 7, y);
			tmp /= 10;
		}
	}

	/**
	 * Opponent panel for `selectedIndex`, drawn shifted by `panX` so it can slide away under the
	 * board.
	 */
	private void drawRoleSelect(Graphics g) {
		g.setColor(208, 159, 110);
		g.fillRect(0, 0, 360, 360);
		// Portraits are a 3-column sheet of 57x56 cells. Index 4 reads column 1, row 1, at (57,
		// 56).
		GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("roles"), selectedIndex % 3 * 57, selectedIndex / 3 * 56, 57, 56, 0, 28 + panX, 37);
		GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("leitai"), 0, 0, GraphicsUtil.loadImage("leitai").getWidth(), 14, 0, 28 + panX, 95);
		// Banners come six to an image, in 48-pixel rows. Index 7 uses `bjz1`, row 1.
		GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("bjz" + selectedIndex / 6), 0, 48 * (selectedIndex % 6), GraphicsUtil.loadImage("bjz" + selectedIndex / 6).getWidth(), 48, 0, (360 - GraphicsUtil.loadImage("bjz" + selectedIndex / 6).getWidth()) / 2 + panX, 111);
		GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("leitai"), 0, 14, GraphicsUtil.loadImage("leitai").getWidth(), 13, 0, 28 + panX, 166);
		g.drawImage(GraphicsUtil.loadImage("tiaozl"), 83 + panX, 168, 0);
		GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("leitai"), 0, 27, GraphicsUtil.loadImage("leitai").getWidth(), 14, 0, 28 + panX, 183);
		GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("ltz" + String.valueOf(mapIndex)), selectedIndex % 3 * 53, selectedIndex / 3 * 14, 53, 14, 0, 61 + panX, 183);
		g.drawImage(GraphicsUtil.loadImage("xc"), (360 - GraphicsUtil.loadImage("xc").getWidth()) / 2 + panX, 199, 0);
		g.drawImage(GraphicsUtil.loadImage("kuang"), 360 - GraphicsUtil.loadImage("kuang").getWidth() + panX, 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
		GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("pause"), 0, 13, 25, 13, 0, 323 + panX, 343);
		// Draws the two result counts for this opponent from `SaveStore.resultsOf`, right-aligned
		// at x 129 and 195 plus `panX`.
		drawNumber(g, SaveStore.resultsOf(selectedIndex)[0], 83 + panX + 46, 169);
		drawNumber(g, SaveStore.resultsOf(selectedIndex)[1], 83 + panX + 112, 169);
		textBox.paint(g);
	}

	/**
	 * About page with the same frame and choice arrows as the help screen.
	 */
	private void drawAbout(Graphics g) {
		g.setColor(208, 159, 110);
		g.fillRect(0, 0, 360, 360);
		g.drawImage(GraphicsUtil.loadImage("kuang2"), (360 - GraphicsUtil.loadImage("kuang2").getWidth()) / 2, 33, 0);
		g.drawImage(GraphicsUtil.loadImage("about"), (360 - GraphicsUtil.loadImage("about").getWidth()) / 2, 39, 0);
		g.drawImage(GraphicsUtil.loadImage("kuang"), 360 - GraphicsUtil.loadImage("kuang").getWidth(), 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
		GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("pause"), 0, 13, 25, 13, 0, 323, 343);
		if (choiceIndex != 0) {
			g.drawImage(GraphicsUtil.loadImage("option1"), 180 - GraphicsUtil.loadImage("option1").getWidth() - 10, 360 - GraphicsUtil.loadImage("option1").getHeight() - 3, 0);
		}

		if (choiceIndex != 1) {
			g.drawImage(GraphicsUtil.loadImage("option"), 190, 360 - GraphicsUtil.loadImage("option1").getHeight() - 3, 0);
		}
	}

	/**
	 * Title menu with seven rows 26 pixels apart. Each row is one seventh of the `xcd` strip, and
	 * the selected row uses the matching band of `dcd` inside an animated frame.
	 */
	private void drawTitleMenu(Graphics g) {
		g.drawImage(GraphicsUtil.loadImage("logo0"), 0, 0, 0);

		for (int i = 0; i < 7; ++i) {
			if (menuIndex != i) {
				GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("xcd"), 0, i * (GraphicsUtil.loadImage("xcd").getHeight() / 7), GraphicsUtil.loadImage("xcd").getWidth(), GraphicsUtil.loadImage("xcd").getHeight() / 7, 0, 180 - GraphicsUtil.loadImage("xcd").getWidth() / 2, 92 + i * 26);
			} else {
				// `blinkPhase` advances only while the selected row is drawn. The frame's side
				// pieces close in from x -40/336 to 0/296 to 40/256 over phases 0–5; from phase 6
				// a single closed frame is shown.
				if (++blinkPhase < 2) {
					GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("kk"), 0, 0, 129, 29, 0, 116, 88 + i * 26);
					GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("kk"), 0, 58, 64, 29, 0, -40, 88 + i * 26);
					GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("kk"), 0, 58, 64, 29, 0, 336, 88 + i * 26);
				} else if (blinkPhase < 4) {
					GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("kk"), 0, 0, 129, 29, 0, 116, 88 + i * 26);
					GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("kk"), 0, 58, 64, 29, 0, 0, 88 + i * 26);
					GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("kk"), 0, 58, 64, 29, 0, 296, 88 + i * 26);
				} else if (blinkPhase < 6) {
					GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("kk"), 0, 0, 129, 29, 0, 116, 88 + i * 26);
					GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("kk"), 0, 58, 64, 29, 0, 40, 88 + i * 26);
					GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("kk"), 0, 58, 64, 29, 0, 256, 88 + i * 26);
				} else {
					GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("kk"), 0, 29, 129, 29, 0, 116, 88 + i * 26);
				}

				GraphicsUtil.drawRegion(g, GraphicsUtil.loadImage("dcd"), 0, i * GraphicsUtil.loadImage("dcd").getHeight() / 7, GraphicsUtil.loadImage("dcd").getWidth(), GraphicsUtil.loadImage("dcd").getHeight() / 7, 0, 180 - GraphicsUtil.loadImage("dcd").getWidth() / 2, 88 + i * 26);
			}
		}
	}

	/**
	 * Game loop. Each pass handles input for the current state (or, when paused, waits for a
	 * resume key), latches the new key bits, advances per-state timers, repaints and waits for the
	 * paint, then sleeps out the rest of an 80 ms frame.
	 */
	public final void run() {
		while (running) {
			try {
				// Taken before any work so the sleep at the end accounts for input, timers and
				// painting together.
				long frameStart = System.currentTimeMillis();
				// Input below reads `keysDown` as latched at the end of the previous pass, so each
				// press is acted on one frame after it arrives.
				if (paused) {
					// After the app was hidden, a key press resumes the music of the current screen
					if (isKeyPressed(4194079)) {
						// Restarts the track that belongs to the screen being resumed. Screens not
						// listed stay silent.
						switch (state) {
						case 1:
						case 3:
						case 5:
						case 6:
						case 8:
						case 17:
						case 19:
							sound.play("/back.mid", -1);
							break;
						case 12:
						case 13:
							if (SoundPlayer.enabled) {
								sound.play("/mapmove.mid", -1);
							}
							break;
						case 14:
							if (SoundPlayer.enabled) {
								sound.play("/optman.mid", -1);
							}
							break;
						case 15:
							if (SoundPlayer.enabled) {
								sound.play("/optmap.mid", -1);
							}
							break;
						case 99:
							// On the board, the music comes back only if the role panel has not
							// slid away, or if the pause menu is open.
							if (panX < 0 && !BoardScreen.pauseMenuOpen) {
								break;
							}
							sound.play("/back.mid", -1);
							break;
						}
						// Any key in the mask clears the pause, even on screens with no music.
						paused = false;
					}
				} else {
					switch (state) {
					case 1:
						// Skipping needs `introTick` above 16, so the splash plays its opening
						// steps first.
						if (isKeyPressed(4194079) && introTick > 16) {
							introTick = 0;
							setState((byte) 3);
							updateLayout();
						}
						break;
					case 3:
						if (isKeyPressed(1056784)) {
							blinkPhase = 0;
							switch (menuIndex) {
							case 0:
								{
									// When `unlockLevel` is 1, the payment screen opens instead of
									// the settings.
									if (unlockLevel == 1) {
										setState((byte) 21);
										break;
									}
									// Stores the current settings in `settingValues`, then resets
									// every row to its default for the new game. `restoreSettings`
									// later brings back the stored values. This entry and the next
									// differ only in `hardMode`.
									pendingSave = false;
									optionIndex = 0;
									gameMode = 1;
									settingValues[0] = this.computerFirst ? 1 : 0;
									handicapMode = 0;
									settingValues[1] = 0;
									settingValues[2] = animationOn ? 0 : 1;
									phoneLevel = 0;
									settingValues[3] = 0;
									settingValues[4] = SoundPlayer.enabled ? 0 : 1;
									chariotHandicap = 0;
									settingValues[5] = 0;
									horseHandicap = 0;
									settingValues[6] = 0;
									cannonHandicap = 0;
									settingValues[7] = 0;
									optionValues[0] = 0;
									this.computerFirst = false;
									optionValues[1] = SoundPlayer.enabled ? 0 : 1;
									optionValues[2] = animationOn ? 0 : 1;
									phoneLevel = 0;
									optionValues[3] = 0;
									handicapMode = 0;
									optionValues[4] = 0;
									chariotHandicap = 0;
									optionValues[5] = 0;
									horseHandicap = 0;
									optionValues[6] = 0;
									cannonHandicap = 0;
									optionValues[7] = 0;
									hardMode = false;
									loadedFromSave = false;
									setState((byte) 8);
									break;
								}
							case 1:
								{
									if (unlockLevel == 1) {
										setState((byte) 21);
										break;
									}
									pendingSave = false;
									optionIndex = 0;
									gameMode = 1;
									settingValues[0] = this.computerFirst ? 1 : 0;
									handicapMode = 0;
									settingValues[1] = 0;
									settingValues[2] = animationOn ? 0 : 1;
									phoneLevel = 0;
									settingValues[3] = 0;
									settingValues[4] = SoundPlayer.enabled ? 0 : 1;
									chariotHandicap = 0;
									settingValues[5] = 0;
									horseHandicap = 0;
									settingValues[6] = 0;
									cannonHandicap = 0;
									settingValues[7] = 0;
									optionValues[0] = 0;
									this.computerFirst = false;
									optionValues[1] = SoundPlayer.enabled ? 0 : 1;
									optionValues[2] = animationOn ? 0 : 1;
									phoneLevel = 0;
									optionValues[3] = 0;
									handicapMode = 0;
									optionValues[4] = 0;
									chariotHandicap = 0;
									optionValues[5] = 0;
									horseHandicap = 0;
									optionValues[6] = 0;
									cannonHandicap = 0;
									optionValues[7] = 0;
									hardMode = true;
									loadedFromSave = false;
									setState((byte) 8);
									break;
								}
							case 2:
								// Reloads slot data before the save list is drawn.
								saveStore.refresh();
								setState((byte) 19);
								break;
							case 3:
								setState((byte) 20);
								stopSound();
								break;
							case 4:
								// Tells the settings screen's confirm to return here instead of
								// going to the mode screen.
								settingsFromTitle = true;
								setState((byte) 16);
								break;
							case 5:
								// Controls text for the help screen, drawn by `textPanel` in the
								// given box.
								textPanel.setText("2\u952e:\u2191   4\u952e:\u2190 \n6\u952e:\u2192    8\u952e:\u2193 \n5\u952e:\u786e\u5b9a \n\u5bfc\u822a\u952e:\u2191\u2193\u2190 \u2192\n\u4e2d\u952e:\u786e\u5b9a \n\u5de6\u8f6f\u952e:\u83dc\u5355/\u786e\u5b9a \n\u53f3\u8f6f\u952e:\u8fd4\u56de", 20, 60, 200, 222, 5);
								textPanel.setColor(16777215);
								textPanel.setFont(GraphicsUtil.panelFont);
								setState((byte) 5);
								break;
							case 6:
								setState((byte) 100);
								stopSound();
								break;
							default:
								break;
							}
							// Runs after every confirm, including the branches that left early for
							// the payment screen.
							menuIndex = 0;
						} else if (isKeyPressed(1025)) {
							// Wraps upward: from 0, (-1 + 7) % 7 gives 6.
							menuIndex = (--menuIndex + 7) % 7;
							blinkPhase = 0;
						} else if (isKeyPressed(65538)) {
							menuIndex = ++menuIndex % 7;
							blinkPhase = 0;
						}
						break;
					case 5:
						if (isKeyPressed(2097152)) {
							setState((byte) 3);
						} else if (isKeyPressed(20492)) {
							choiceIndex = ++choiceIndex % 2;
						}
						break;
					case 6:
						if (isKeyPressed(2097152)) {
							setState((byte) 3);
						}
						break;
					case 8:
						if (isKeyPressed(65538)) {
							// The three piece-count rows can be focused only when handicap mode 2
							// is chosen; otherwise the focus cycles over rows 0–4.
							int maxCount = handicapMode == 2 ? SETTING_COUNT : 5;
							blinkTimer = 0;
							optionIndex = ++optionIndex % maxCount;
							// Hard mode skips the phone-level row. Moving down from 2 lands on 4,
							// and moving up from 4 lands on 2 through the matching check below.
							if (hardMode && optionIndex == 3) {
								++optionIndex;
							}
							// Reloads the focused row's shown value from the live field, then the
							// switch writes it back. The row therefore always shows what is in
							// effect.
							if (optionIndex == 0) {
								optionValues[0] = this.computerFirst ? 1 : 0;
							} else if (optionIndex == 1) {
								optionValues[1] = SoundPlayer.enabled ? 0 : 1;
							} else if (optionIndex == 2) {
								optionValues[2] = animationOn ? 0 : 1;
							} else if (optionIndex == 3) {
								optionValues[3] = phoneLevel;
							} else if (optionIndex == 4) {
								optionValues[4] = handicapMode;
							}

							switch (optionIndex) {
							case 0:
								this.computerFirst = optionValues[0] != 0;
								break;
							case 2:
								animationOn = optionValues[2] == 0;
								break;
							case 3:
								phoneLevel = optionValues[3];
								break;
							case 4:
								handicapMode = optionValues[4];
								break;
							case 5:
								chariotHandicap = optionValues[5];
								break;
							case 6:
								horseHandicap = optionValues[6];
								break;
							case 7:
								cannonHandicap = optionValues[7];
								break;
							default:
								break;
							}
						} else if (isKeyPressed(1025)) {
							int maxCount = handicapMode == 2 ? SETTING_COUNT : 5;
							blinkTimer = 0;
							optionIndex = (--optionIndex + maxCount) % maxCount;
							if (hardMode && optionIndex == 3) {
								--optionIndex;
							}
							if (optionIndex == 0) {
								optionValues[0] = this.computerFirst ? 1 : 0;
							} else if (optionIndex == 1) {
								optionValues[1] = SoundPlayer.enabled ? 0 : 1;
							} else if (optionIndex == 2) {
								optionValues[2] = animationOn ? 0 : 1;
							} else if (optionIndex == 3) {
								optionValues[3] = phoneLevel;
							} else if (optionIndex == 4) {
								optionValues[4] = handicapMode;
							}

							switch (optionIndex) {
							case 0:
								this.computerFirst = optionValues[0] != 0;
								break;
							case 2:
								animationOn = optionValues[2] == 0;
								break;
							case 3:
								phoneLevel = optionValues[3];
								break;
							case 4:
								handicapMode = optionValues[4];
								break;
							case 5:
								chariotHandicap = optionValues[5];
								break;
							case 6:
								horseHandicap = optionValues[6];
								break;
							case 7:
								cannonHandicap = optionValues[7];
								break;
							default:
								break;
							}
						} else if (isKeyPressed(4100)) {
							// Steps the value down with wraparound over `length - 1` choices. For
							// row 3, with three choices, 0 becomes 2.
							optionValues[optionIndex] = (--optionValues[optionIndex] + optionLabels[optionIndex].length - 1) % (optionLabels[optionIndex].length - 1);

							switch (optionIndex) {
							case 0:
								this.computerFirst = optionValues[0] != 0;
								break;
							case 1:
								// Sound takes effect at once: turning it on starts the background
								// track.
								if (optionValues[1] == 0) {
									SoundPlayer.enabled = true;
									sound.play("/back.mid", -1);
								} else {
									SoundPlayer.enabled = false;
									sound.stop();
								}
								break;
							case 2:
								animationOn = optionValues[2] == 0;
								break;
							case 3:
								phoneLevel = optionValues[3];
								break;
							case 4:
								handicapMode = optionValues[4];
								// Choosing mode 2 moves focus onto the first count row. Any other
								// mode zeroes all three counts so no stale handicap is left.
								if (handicapMode == 2) {
									++optionIndex;
								}

								if (handicapMode != 2) {
									chariotHandicap = 0;
									optionValues[5] = 0;
									horseHandicap = 0;
									optionValues[6] = 0;
									cannonHandicap = 0;
									optionValues[7] = 0;
								}
								break;
							case 5:
								chariotHandicap = optionValues[5];
								break;
							case 6:
								horseHandicap = optionValues[6];
								break;
							case 7:
								cannonHandicap = optionValues[7];
								break;
							default:
								break;
							}
						} else if (isKeyPressed(16392)) {
							// Steps the value up with the same wraparound, for example 2 becomes 0
							// on a three-choice row.
							optionValues[optionIndex] = ++optionValues[optionIndex] % (optionLabels[optionIndex].length - 1);

							switch (optionIndex) {
							case 0:
								this.computerFirst = optionValues[0] != 0;
								break;
							case 1:
								if (optionValues[1] == 0) {
									SoundPlayer.enabled = true;
									sound.play("/back.mid", -1);
								} else {
									SoundPlayer.enabled = false;
									sound.stop();
								}
								break;
							case 2:
								animationOn = optionValues[2] == 0;
								break;
							case 3:
								phoneLevel = optionValues[3];
								break;
							case 4:
								handicapMode = optionValues[4];
								if (handicapMode == 2) {
									++optionIndex;
								}

								if (handicapMode != 2) {
									chariotHandicap = 0;
									optionValues[5] = 0;
									horseHandicap = 0;
									optionValues[6] = 0;
									cannonHandicap = 0;
									optionValues[7] = 0;
								}
								break;
							case 5:
								chariotHandicap = optionValues[5];
								break;
							case 6:
								horseHandicap = optionValues[6];
								break;
							case 7:
								cannonHandicap = optionValues[7];
								break;
							default:
								break;
							}
						} else if (isKeyPressed(1048576)) {
							// Handicap mode 1 becomes the nine-piece flag read by the game.
							nineHandicap = handicapMode == 1;
							// Campaign settings save the choices and start a new game against
							// `selectedIndex`. Title-menu games start with no opponent and with
							// `panX` already -360, so no role panel is drawn under the board.
							if (gameMode == 0) {
								saveSettings();
								if (SoundPlayer.enabled) {
									sound.play("/back.mid", -1);
								} else {
									sound.stop();
								}
								newGame = true;
								session = new BoardScreen(this, -1, true, null);
								session.phoneLevel = 0;
								session.newIndex = selectedIndex;
								if (SoundPlayer.enabled) {
									sound.stop();
								}
								setState((byte) 99);
							} else {
								sound.stop();
								setState((byte) 99);
								selectedIndex = -1;
								session = new BoardScreen(this, -1, true, null);
								panX = -360;
							}
						} else if (isKeyPressed(2097152)) {
							// Back from campaign settings saves and returns to the role panel.
							// Back from a title-menu game's settings restores the stored snapshot
							// and returns to the title.
							if (gameMode == 0) {
								saveSettings();
								if (SoundPlayer.enabled) {
									sound.play("/back.mid", -1);
								} else {
									sound.stop();
								}
								setState((byte) 12);
							} else {
								if (SoundPlayer.enabled) {
									sound.play("/back.mid", -1);
								} else {
									sound.stop();
								}
								restoreSettings();
								setState((byte) 3);
							}
						}
						break;
					case 10:
						// Mode screen: switches between two modes; confirm starts a board or the
						// character cards.
						if (isKeyPressed(66563)) {
							modeIndex = ++modeIndex % 2;
						} else if (isKeyPressed(1056784)) {
							if (modeIndex == 1) {
								sound.stop();
								setState((byte) 99);
								session = new BoardScreen(this, -1, true, null);
							} else {
								setState((byte) 14);
							}
						} else if (isKeyPressed(2097152)) {
							setState((byte) 3);
						}
						break;
					case 12:
						// Role panel. One key opens campaign settings with defaults. Another
						// starts the endgame at `startIndex = selectedIndex + mapIndex * 9`, so
						// map 1 with opponent 4 gives 13.
						if (isKeyPressed(512)) {
							gameMode = 0;
							optionIndex = 0;
							optionValues[0] = this.computerFirst ? 1 : 0;
							optionValues[1] = SoundPlayer.enabled ? 0 : 1;
							optionValues[2] = animationOn ? 0 : 1;
							phoneLevel = 0;
							optionValues[3] = 0;
							handicapMode = 0;
							optionValues[4] = 0;
							setState((byte) 8);
						} else if (isKeyPressed(2048)) {
							newGame = false;
							startIndex = selectedIndex + mapIndex * 9;
							session = new BoardScreen(this, startIndex, false, null);
							session.phoneLevel = 0;
							if (SoundPlayer.enabled) {
								sound.stop();
							}
							setState((byte) 99);
						} else if (isKeyPressed(2097152)) {
							setState((byte) 13);
							if (SoundPlayer.enabled) {
								sound.play("/mapmove.mid", -1);
							}
						} else if (isKeyPressed(65538)) {
							// Scrolls the opponent text in the panel.
							textBox.show();
						} else if (isKeyPressed(1025)) {
							textBox.hide();
						}
						break;
					case 13:
						// Keys count only once the map and marker have stopped. The flags are
						// cleared on every such frame; `updateMapMove` sets them again in the same
						// frame while nothing moves. After a point change they stay false until
						// the new target is reached.
						if (pieceArrived && arrivedX && arrivedY) {
							arrivedX = false;
							arrivedY = false;
							pieceArrived = false;
							offsetsPending = true;
							// The nested tests check the previous-point keys first, then
							// next-point keys, then open-panel keys, then back.
							if (!isKeyPressed(4100) && !isKeyPressed(4096) && !isKeyPressed(1025) && !isKeyPressed(1024)) {
								if (!isKeyPressed(16392) && !isKeyPressed(16384) && !isKeyPressed(65538) && !isKeyPressed(65536)) {
									if (!isKeyPressed(8208) && !isKeyPressed(8192) && !isKeyPressed(1048576)) {
										if (isKeyPressed(2097152)) {
											introIndex = 0;
											introX = 0;
											introTimer = 0;
											introDone = false;
											mapX = 0;
											mapY = 0;
											pieceOffX = 0;
											pieceOffY = 0;
											upperClipW = 0;
											lowerClipW = 0;
											pointIndex = 0;
											if (SoundPlayer.enabled) {
												sound.play("/optman.mid", -1);
											}
											setState((byte) 15);
										}
									} else {
										// Opens the role panel for the current opponent with its
										// text loaded and the name reveal reset for the next
										// visit.
										upperClipW = 0;
										lowerClipW = 0;
										textBox.clear();
										panX = 0;
										setState((byte) 12);
										textBox.setText(introTexts[selectedIndex], 20, 130, 200, 110, 0);
										textBox.setFont(GraphicsUtil.panelFont);
										textBox.setColor(0xffffff);
										inkFrame = 0;
									}
								} else {
									// `selectedIndex` and `pointIndex` step together, each
									// wrapping over the nine points of the map.
									selectedIndex = ++selectedIndex % 9;
									upperClipW = 0;
									lowerClipW = 0;
									if (pointIndex < pointCoords.length - 1) {
										++pointIndex;
									} else {
										pointIndex = 0;
									}
									needRecalc = true;
									inkFrame = 0;
								}
							} else {
								// Upward wrap: from 0, (-1 + 9) % 9 gives 8, and `pointIndex`
								// jumps to the last point.
								selectedIndex = (--selectedIndex + 9) % 9;
								upperClipW = 0;
								lowerClipW = 0;
								if (pointIndex > 0) {
									--pointIndex;
								} else {
									pointIndex = pointCoords.length - 1;
								}
								needRecalc = true;
								inkFrame = 0;
							}
						}
						break;
					case 14:
						// Skips to the next card. After the third card, the map position is reset
						// and the map choice screen opens with its music.
						if (isKeyPressed(4194079)) {
							++introIndex;
							introX = 0;
							introTimer = 0;
							introDone = false;
							if (introIndex > 2) {
								introIndex = 0;
								introX = 0;
								introTimer = 0;
								introDone = false;
								mapX = 0;
								mapY = 0;
								pieceOffX = 0;
								pieceOffY = 0;
								upperClipW = 0;
								lowerClipW = 0;
								pointIndex = 0;
								mapIndex = 0;
								setState((byte) 15);
								if (SoundPlayer.enabled) {
									sound.play("/optmap.mid", -1);
								}
							}
						}
						break;
					case 15:
						// Left and right cycle `mapIndex` over 0–2 and start the card's slide-out.
						if (isKeyPressed(4100) || isKeyPressed(4096)) {
							slideActive = true;
							if (mapIndex > 0) {
								--mapIndex;
							} else {
								mapIndex = 2;
							}
						} else if (isKeyPressed(16392) || isKeyPressed(16384)) {
							slideActive = true;
							if (mapIndex < 2) {
								++mapIndex;
							} else {
								mapIndex = 0;
							}
						} else if (isKeyPressed(8208) || isKeyPressed(8192) || isKeyPressed(1048576)) {
							// Each map starts on its own first point: 0, 2 or 5. `selectedIndex`
							// is set to the same value.
							if (mapIndex == 0) {
								pointIndex = 0;
								selectedIndex = 0;
							} else if (mapIndex == 1) {
								pointIndex = 2;
								selectedIndex = 2;
							} else if (mapIndex == 2) {
								pointIndex = 5;
								selectedIndex = 5;
							}
							if (SoundPlayer.enabled) {
								sound.play("/mapmove.mid", -1);
							}
							needRecalc = true;
							panX = 0;
							setState((byte) 13);
						} else if (isKeyPressed(2097152)) {
							introIndex = 0;
							introX = 0;
							introTimer = 0;
							introDone = false;
							mapX = 0;
							mapY = 0;
							pieceOffX = 0;
							pieceOffY = 0;
							upperClipW = 0;
							lowerClipW = 0;
							pointIndex = 0;
							if (SoundPlayer.enabled) {
								sound.play("/back.mid", -1);
							}
							setState((byte) 3);
						}
						break;
					case 16:
						// Two-row settings. Up and down move the focus, and left and right simply
						// toggle the focused flag.
						if (isKeyPressed(65538)) {
							optionIndex = ++optionIndex % 2;
							blinkTimer = 0;
							switch (optionIndex) {
							case 0:
								optionValues[1] = SoundPlayer.enabled ? 0 : 1;
								break;
							case 1:
								optionValues[2] = animationOn ? 0 : 1;
							}
						} else if (isKeyPressed(1025)) {
							blinkTimer = 0;
							optionIndex = (--optionIndex + 2) % 2;
							switch (optionIndex) {
							case 0:
								optionValues[1] = SoundPlayer.enabled ? 0 : 1;
								break;
							case 1:
								optionValues[2] = animationOn ? 0 : 1;
							}
						} else if (isKeyPressed(4100)) {
							switch (optionIndex) {
							case 0:
								SoundPlayer.enabled = !SoundPlayer.enabled;
								optionValues[1] = SoundPlayer.enabled ? 0 : 1;
								break;
							case 1:
								animationOn = !animationOn;
								optionValues[2] = animationOn ? 0 : 1;
							}
						} else if (isKeyPressed(16392)) {
							switch (optionIndex) {
							case 0:
								SoundPlayer.enabled = !SoundPlayer.enabled;
								optionValues[1] = SoundPlayer.enabled ? 0 : 1;
								break;
							case 1:
								animationOn = !animationOn;
								optionValues[2] = animationOn ? 0 : 1;
							}
						}

						// Confirm restarts or stops music to match the sound flag, then moves on.
						if (isKeyPressed(1048576)) {
							if (SoundPlayer.enabled) {
								sound.play("/back.mid", -1);
							} else {
								sound.stop();
							}
							// From the start, on to the mode screen; from the title's settings, back to it.
							setState(settingsFromTitle ? (byte) 3 : (byte) 10);
						}
						break;
					case 17:
						// The opening can be skipped only after `introStep` reaches 32.
						if (isKeyPressed(4194079) && introStep >= 32) {
							introStep = 0;
							endStep = 0;
							endPause = 0;
							setState((byte) 1);
						}
						break;
					case 19:
						if (isKeyPressed(65538)) {
							rmsSelection = ++rmsSelection % 3;
						} else if (isKeyPressed(1025)) {
							rmsSelection = (--rmsSelection + 3) % 3;
						} else if (isKeyPressed(1056784)) {
							// Loading a used slot rebuilds the board from its saved data. A
							// campaign slot that was not a new game passes its endgame index. All
							// other session settings are copied back from `SaveStore`, and the
							// marker point is set from the saved map.
							if (saveStore.used[rmsSelection]) {
								System.out.println("\u8bfb\u53d6\u6e38\u620f");
								loadedFromSave = true;
								setState((byte) 99);
								selectedIndex = -1;
								int roleIdx = -1;
								boolean isNew = true;
								if (BoardScreen.campaignSlots[rmsSelection] && !BoardScreen.isNewGame[rmsSelection]) {
									roleIdx = saveStore.endgames[rmsSelection];
									isNew = false;
								}
								// Replaces the -1 set above with the saved opponent before the
								// session is built.
								selectedIndex = saveStore.opponents[rmsSelection];
								session = new BoardScreen(this, roleIdx, isNew, saveStore.boards[rmsSelection]);
								session.newIndex = selectedIndex;
								mapIndex = saveStore.maps[rmsSelection];
								session.blackPick = saveStore.blackPicks[rmsSelection];
								BoardScreen.removalsLeft = saveStore.removalsLeft[rmsSelection];
								BoardScreen.flipped = saveStore.flips[rmsSelection];
								hardMode = saveStore.hardFlags[rmsSelection];
								session.core.board.level = saveStore.levels[rmsSelection];
								session.core.board.side = saveStore.sides[rmsSelection];
								if (mapIndex == 0) {
									pointIndex = 0;
								} else if (mapIndex == 1) {
									pointIndex = 2;
								} else if (mapIndex == 2) {
									pointIndex = 5;
								}
								panX = -360;
							}
						} else if (isKeyPressed(2097152)) {
							setState((byte) 3);
						}
						break;
					case 20:
						if (isKeyPressed(1056784)) {
							openUrl();
						} else if (isKeyPressed(2097152)) {
							if (SoundPlayer.enabled) {
								sound.play("/back.mid", -1);
							}
							setState((byte) 3);
						}
						break;
					case 21:
						// Payment runs in two frames. Confirm only sets status 1, so the progress
						// text is painted first; the next frame's call then sends the blocking
						// request on this thread.
						switch (payStatus) {
						case 0:
							if (isKeyPressed(1056784) && payStatus == 0) {
								requestPayment();
							}
							if (isKeyPressed(2097152)) {
								setState((byte) 3);
							}
							break;
						case 1:
							if (isKeyPressed(2097152)) {
								payStatus = 0;
							}

							try {
								requestPayment();
								break;
							} catch (Exception e) {
								payStatus = 103;
								break;
							}
						case 2:
							if (isKeyPressed(2097152)) {
								setState((byte) 3);
								payStatus = 0;
							}
							break;
						case 3:
							if (isKeyPressed(2097152)) {
								payStatus = 0;
							}
							break;
						// Retry sets status 1, so the next frame sends the request again.
						case 7:
							if (isKeyPressed(2097152)) {
								payStatus = 0;
							}
							if (isKeyPressed(1056784)) {
								payStatus = 1;
							}
							break;
						default:
							break;
						}
						break;
					case 22:
						// Leaving the board records the result for the played opponent, taken as
						// `level % 9` or else `newIndex % 9`. An outcome of 1 is passed as true.
						// It then resets hard mode, restarts the music, restores the snapshot for
						// title-menu games and drops the session.
						if (isKeyPressed(1056784)) {
							setState((byte) 3);
							if (session.level != -1) {
								SaveStore.recordResult(session.level % 9, session.outcome == 1);
							} else if (session.newIndex != -1) {
								SaveStore.recordResult(session.newIndex % 9, session.outcome == 1);
							}
							hardMode = false;
							if (SoundPlayer.enabled) {
								sound.stop();
								sound.play("/back.mid", -1);
							}
							if (gameMode == 1) {
								restoreSettings();
							}
							BoardScreen.pauseMenuOpen = false;
							session = null;
						} else if (isKeyPressed(2097152)) {
							setState((byte) 99);
						}
						break;
					case 23:
						if (isKeyPressed(2097152)) {
							setState((byte) 99);
						}
						break;
					case 31:
						// Answering the sound question ends that phase and starts the scripted
						// animation. Accepting also starts the jingle through `playSound` with the
						// MIDI type.
						if (askSound) {
							if (isKeyPressed(1048576)) {
								SoundPlayer.enabled = true;
								optionValues[1] = 0;
								soundAccepted = true;
								introFirst = true;
								askSound = false;
								playSound("sound1", false, 1);
							} else if (isKeyPressed(2097152)) {
								SoundPlayer.enabled = false;
								optionValues[1] = 1;
								soundAccepted = false;
								introFirst = true;
								askSound = false;
							}
						}
						break;
					case 99:
						// The board handles its own keys while it is shown.
						session.handleInput();
						break;
					case 100:
						if (isKeyPressed(1056784)) {
							// The first confirm only switches panels; a second confirm opens the
							// web page.
							if (!confirmPending) {
								confirmPending = true;
								showMore = true;
							} else {
								openUrl();
							}
						} else if (isKeyPressed(2097152)) {
							if (!confirmPending) {
								if (SoundPlayer.enabled) {
									sound.play("/back.mid", -1);
								}
								if (BoardScreen.pauseMenuOpen) {
									setState((byte) 99);
								} else {
									setState((byte) 3);
								}
							} else {
								running = false;
							}
						}
						break;
					default:
						break;
					}
				}

				// Latch the keys gathered since the last frame, locked against the key events
				synchronized (this) {
					keysDown = keyPressBuf;
					keysReleasedPrev = keyReleaseBuf;
					// Held keys gain new presses and lose releases. Held 01 with press 10 and
					// release 01 gives 10.
					keysHeld = (keysHeld | keysDown) & ~keysReleasedPrev;
					keyPressBuf = 0;
					keyReleaseBuf = 0;
				}
				// Timers move once per frame, after input, so a state entered this frame also gets
				// its first timer step now.
				switch (state) {
				case 1:
					// Capped at 40, so the skip test (> 16) stays true and the value stays within
					// the splash's steps.
					if (introTick < 40) {
						++introTick;
					}
					break;
				case 2:
					++introTick;
					if (introTick >= 20) {
						setState((byte) 16);
						introTick = 0;
					}
					break;
				case 11:
					++introTick;
					if (introTick >= 20) {
						setState((byte) 16);
						introTick = 0;
					}
					break;
				case 13:
					updateMapMove();
					break;
				case 14:
					// Cards move in 50-pixel steps. Since 350 is below all three limits, each card
					// ends at `introX` 400 after eight frames before `introDone` is set.
					switch (introIndex) {
					case 0:
						if (introX < 400) {
							introX += 50;
						} else {
							introDone = true;
						}
						break;
					case 1:
						if (introX < 380) {
							introX += 50;
						} else {
							introDone = true;
						}
						break;
					case 2:
						if (introX < 370) {
							introX += 50;
						} else {
							introDone = true;
						}
					}
					break;
				case 15:
					// Slide-out subtracts speed squared until `slideX` is 0 or below, then shows
					// the new map's card and restarts the slide-in at speed 3.
					if (slideActive) {
						if (slideX > 0) {
							slideX -= slideSpeed * slideSpeed;
						} else {
							optManIndex = mapIndex;
							slideSpeed = 3;
							slideX = 0;
							slideActive = false;
						}
					} else if (slideX < 120) {
						slideSpeed = (byte) (slideSpeed + 1);
						slideX += slideSpeed * slideSpeed;
					}
					break;
				case 17:
					// The opening runs 33 steps, then two pauses of 21 frames each. That is 75
					// frames, about 6 seconds at 80 ms per frame, before the splash.
					if (introStep < 33) {
						++introStep;
					} else if (endPause < 20) {
						++endPause;
					} else {
						++endStep;
						endPause = 0;
						if (endStep > 1) {
							setState((byte) 1);
							endStep = 0;
						}
					}
					break;
				case 99:
					// Moves the role panel 18 pixels left per frame until `panX` reaches -360.
					// From then on the step is held at 0.
					if (slideInStep < 11 && panX > -360) {
						panX = -180 - 18 * slideInStep;
						++slideInStep;
					} else {
						slideInStep = 0;
					}
					break;
				default:
					break;
				}

				repaint();
				serviceRepaints();
				// 307200 bytes is 300 KB of free heap.
				if (Runtime.getRuntime().freeMemory() < 307200L) {
					System.gc();
				}

				lastFrameTime = System.currentTimeMillis();
				// Sleeps the rest of an 80 ms frame. A pass that took 30 ms sleeps 50 ms; a slower
				// pass does not sleep at all.
				if (frameStart + 80L > lastFrameTime) {
					Thread.sleep(frameStart + 80L - lastFrameTime);
				}
			} catch (InterruptedException e) {
				// An interrupted sleep is logged and the loop continues.
				GraphicsUtil.printError(e);
			}
		}
		// Runs once the loop ends, then asks the midlet to exit.
		GraphicsUtil.clearCache();
		midlet.exitAfterDelay();
	}

	/**
	 * Copies back the values stored when a title-menu game began. The sound entry is left out, so
	 * sound stays as it is.
	 */
	public final void restoreSettings() {
		computerFirst = settingValues[0] == 1;
		handicapMode = settingValues[1];
		animationOn = settingValues[2] == 0;
		phoneLevel = settingValues[3];
		chariotHandicap = settingValues[5];
		horseHandicap = settingValues[6];
		cannonHandicap = settingValues[7];
	}

	/**
	 * Stores the four values in the order the constructor reads them. Sound is stored as 0 when
	 * on.
	 */
	public final void saveSettings() {
		SaveStore.saveSettings(new int[] { computerFirst ? 1 : 0, handicapMode, phoneLevel, SoundPlayer.enabled ? 0 : 1 });
	}

	/**
	 * Runs on the system event thread. The lock keeps this OR from racing the per-frame latch, and
	 * several presses between frames merge into one mask.
	 */
	protected final synchronized void keyPressed(int keyCode) {
		keyPressBuf |= GraphicsUtil.keyMask(keyCode);
	}

	/**
	 * Same as `keyPressed`, for releases.
	 */
	protected final synchronized void keyReleased(int keyCode) {
		keyReleaseBuf |= GraphicsUtil.keyMask(keyCode);
	}

	/**
	 * True if any bit of `mask` was pressed since the last latch. Held keys do not count.
	 */
	public final boolean isKeyPressed(int mask) {
		return (keysDown & mask) != 0;
	}

	/**
	 * Shorthand for `GraphicsUtil.loadImage`.
	 */
	private static Image loadImage(String name) {
		return GraphicsUtil.loadImage(name);
	}

	/**
	 * Called when the canvas leaves the screen. It remembers the state, stops music, and pauses
	 * input until a key is pressed.
	 */
	protected final void hideNotify() {
		System.out.println("hidenotify" + state);
		this.hiddenState = state;
		if (SoundPlayer.enabled) {
			this.sound.stop();
		}
		this.paused = true;
	}

	/**
	 * Returns to the state saved on hide, unless the current state equals `restoreState`. A board
	 * comes back with its pause menu open.
	 */
	protected final void showNotify() {
		if (state != this.restoreState) {
			state = this.hiddenState;
			if (this.hiddenState == 99) {
				BoardScreen.pauseMenuOpen = true;
			}
		}
	}

	/**
	 * Asks the platform to open the page. The loop stops whether or not that succeeds.
	 */
	private void openUrl() {
		String url = "http://portal.example/gamecms/go/jpgd";
		try {
			midlet.platformRequest(url);
		} catch (ConnectionNotFoundException ce) {
			ce.printStackTrace();
			System.out.println("Open URL fail");
		}
		this.running = false;
	}

	/**
	 * The first call with status 0 only sets 1 so the progress text can paint. The next call sends
	 * the order and sets `payStatus` from the response's status code: 1300 and 1301 unlock the
	 * game, listed codes fill `payMessages`, and unknown codes give 99.
	 */
	private static void requestPayment() {
		if (payStatus == 0) {
			payStatus = 1;
			return;
		}
		HttpConnection conn = null;
		InputStream in = null;
		String requestArgument = "http://billing.example/bizcontrol/OrderSingleGame?sender=" + paySender + "&cpId=" + payCpId + "&cpServiceId=" + payServiceId + "&channelId=" + payChannelId;
		String hostUrl = null;
		// Send the request through the CMWAP gateway and pass the real host in X-Online-Host
		int position = requestArgument.indexOf("//");
		// The text between `//` and the next `/` becomes `hostUrl`. The path and query from that
		// `/` onward are appended to the gateway address, and the host goes in `X-Online-Host`.
		if (position != -1) {
			int slash = requestArgument.indexOf('/', position + 2);
			if (slash != -1) {
				hostUrl = requestArgument.substring(position + 2, slash);
				requestArgument = "http://10.0.0.172:80" + requestArgument.substring(slash);
			} else {
				hostUrl = requestArgument.substring(position + 2);
				requestArgument = "http://10.0.0.172:80";
			}
		}

		try {
			// Opened for reading with timeouts enabled; the POST has an empty body, as the zero
			// Content-Length says.
			conn = (HttpConnection) Connector.open(requestArgument, Connector.READ, true);
			if (hostUrl != null) {
				conn.setRequestProperty("X-Online-Host", hostUrl);
			}

			conn.setRequestMethod("POST");
			conn.setRequestProperty("accept", "application/vnd.oma.dd+xml, */*");
			conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Length", "0");
			conn.setRequestProperty("Content-Language", "en-US");
			int response = conn.getResponseCode();
			if (response == HttpConnection.HTTP_OK) {
				in = conn.openInputStream();
			}

			// Reads exactly the reported length, looping because a single read may return fewer
			// bytes.
			int len = (int) conn.getLength();
			if (len > 0) {
				int actual = 0;
				int bytesread = 0;
				byte[] data = new byte[len];

				while ((actual != len) && (bytesread != -1)) {
					bytesread = in.read(data, actual, len - actual);
					actual += bytesread;
				}

				String contents = new String(data);
				String hRet = contents.substring(contents.indexOf("hRet=") + 5);
				hRet.substring(0, hRet.indexOf("\r"));
				// The status is the text after `status=` up to the first carriage return.
				String status = contents.substring(contents.indexOf("status=") + 7);
				statusCode = status.substring(0, status.indexOf("\r"));
			}

			if (statusCode.equals("1500") && !savedCode.equals("")) {
				statusCode = savedCode;
			}

			payStatus = 7;
			// 1300 stores a purchase flag in the first byte of record 1 of the `buyGame` store.
			// That store is opened without creation, so an error there is only printed. The game
			// is then unlocked and the unlock level saved.
			if (statusCode.equals("1300")) {
				paidOk = true;
				payRecorded = true;
				byte[] rec = new byte[2];

				try {
					RecordStore rs = RecordStore.openRecordStore("buyGame", false);
					rec[0] = payRecorded ? (byte) 1 : 0;
					rs.setRecord(1, rec, 0, 1);
					rs.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}

				payStatus = 3;
				unlockLevel = 2;
				saveProgress();
			} else if (statusCode.equals("1301")) {
				paidOk = false;
				payRecorded = true;
				unlockLevel = 2;
				payStatus = 3;
				saveProgress();
			} else if (statusCode.equals("1316")) {
				payMessages[payMessages.length - 3] = "\u8bf7\u786e\u8ba4\u60a8\u5df2\u7ecf";
				payMessages[payMessages.length - 2] = "\u5b9a\u8d2d\u4e86\u5305\u6708\u5957\u9910";
				payMessages[payMessages.length - 1] = "\u72b6\u6001\u7801\uff1a1316";
				payStatus = 2;
			} else if (statusCode.equals("115")) {
				payMessages[payMessages.length - 3] = "\u60a8\u8fd8\u6ca1\u6709\u8ba2\u8d2d\u672c";
				payMessages[payMessages.length - 2] = "\u4e1a\u52a1\uff0c\u8bf7\u5148\u8ba2\u8d2d";
				payMessages[payMessages.length - 1] = "\u72b6\u6001\u7801\uff1a115";
				payStatus = 2;
			} else if (statusCode.equals("118")) {
				payMessages[payMessages.length - 3] = "\u60a8\u5df2\u7ecf\u8ba2\u8d2d\u672c";
				payMessages[payMessages.length - 2] = "\u4e1a\u52a1";
				payMessages[payMessages.length - 1] = "\u72b6\u6001\u7801\uff1a118";
				payStatus = 2;
			} else if (statusCode.equals("139")) {
				payMessages[payMessages.length - 3] = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0";
				payMessages[payMessages.length - 2] = "\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1";
				payMessages[payMessages.length - 1] = "\u72b6\u6001\u7801\uff1a139";
				payStatus = 2;
			} else if (statusCode.equals("140")) {
				payMessages[payMessages.length - 3] = "\u60a8\u6ca1\u6709\u70b9\u64ad\u672c";
				payMessages[payMessages.length - 2] = "\u4e1a\u52a1";
				payMessages[payMessages.length - 1] = "\u72b6\u6001\u7801\uff1a140";
				payStatus = 2;
			} else if (statusCode.equals("141")) {
				payMessages[payMessages.length - 3] = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0";
				payMessages[payMessages.length - 2] = "\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1";
				payMessages[payMessages.length - 1] = "\u72b6\u6001\u7801\uff1a141";
				payStatus = 2;
			} else if (statusCode.equals("1832")) {
				payMessages[payMessages.length - 3] = "\u6b64\u4e1a\u52a1\u672a\u4e0a\u7ebf\uff0c";
				payMessages[payMessages.length - 2] = "\u656c\u8bf7\u671f\u5f85";
				payMessages[payMessages.length - 1] = "\u72b6\u6001\u7801\uff1a1832";
				payStatus = 2;
			} else if (statusCode.equals("1836")) {
				payMessages[payMessages.length - 3] = "\u6b64\u4e1a\u52a1\u5f85\u6d4b\u8bd5";
				payMessages[payMessages.length - 2] = "\u72b6\u6001\u7801\uff1a1836";
				payMessages[payMessages.length - 1] = "";
				payStatus = 2;
			} else if (statusCode.equals("1874")) {
				payMessages[payMessages.length - 3] = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0";
				payMessages[payMessages.length - 2] = "\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1";
				payMessages[payMessages.length - 1] = "\u72b6\u6001\u7801\uff1a1874";
				payStatus = 2;
			} else if (statusCode.equals("1875")) {
				payMessages[payMessages.length - 3] = "\u65e0\u6cd5\u83b7\u53d6\u60a8\u7684\u624b";
				payMessages[payMessages.length - 2] = "\u673a\u53f7\u8bf7\u7a0d\u5019\u518d\u8bd5";
				payMessages[payMessages.length - 1] = "\u72b6\u6001\u7801\uff1a1875";
				payStatus = 2;
			} else if (statusCode.equals("1877")) {
				payMessages[payMessages.length - 3] = "\u8bf7\u4f7f\u7528\u624b\u673a\u8bbf\u95ee";
				payMessages[payMessages.length - 2] = "\u72b6\u6001\u7801\uff1a1877";
				payMessages[payMessages.length - 1] = "";
				payStatus = 2;
			} else if (statusCode.equals("1500")) {
				payMessages[payMessages.length - 3] = "\u8bf7\u4ece\u6b63\u89c4\u6e20\u9053";
				payMessages[payMessages.length - 2] = "\u4e0b\u8f7d\u672c\u4e1a\u52a1";
				payMessages[payMessages.length - 1] = "\u72b6\u6001\u7801\uff1a1500";
				payStatus = 2;
			} else {
				// Unknown codes go into entry 0 with status 99.
				payMessages[payMessages.length - 4] = "\u9519\u8bef\u53f7:" + statusCode;
				payStatus = 99;
			}

			if (in != null) {
				in.close();
			}

			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			// Any exception during the request shows a three-line message about the phone's
			// network setup. A failed close afterwards changes the status to 100 or 101.
			payMessages[payMessages.length - 3] = "\u8bf7\u786e\u8ba4\u60a8\u5df2\u7ecf";
			payMessages[payMessages.length - 2] = "\u6b63\u786e\u5730\u914d\u7f6e\u4e86";
			payMessages[payMessages.length - 1] = "\u624b\u673a\u7684\u4e0a\u7f51\u65b9\u5f0f";
			payStatus = 2;

			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
					payStatus = 100;
				}
			}

			if (conn != null) {
				try {
					conn.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
					payStatus = 101;
				}
			}
		}
	}

	/**
	 * Writes `unlockLevel` as a 4-byte int into record 1 of `goldfufei`, creating the store if
	 * needed and adding the record when the store is empty. Errors are ignored.
	 */
	public static void saveProgress() {
		byte[] b = null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(unlockLevel);
			b = baos.toByteArray();
			baos.close();
			dos.close();

		} catch (Exception e) {
		}

		try {
			RecordStore rs = RecordStore.openRecordStore("goldfufei", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, b, 0, b.length);
			} else {
				rs.addRecord(b, 0, b.length);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Reads the int from record 1 of `goldfufei` into `unlockLevel`. It returns false, leaving the
	 * field unchanged, when the store is empty or reading fails.
	 */
	private static boolean loadProgress() {
		byte[] data = null;

		try {
			RecordStore rs = RecordStore.openRecordStore("goldfufei", true);

			if (rs.getNumRecords() > 0) {
				data = rs.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				unlockLevel = dis.readInt();
				dis.close();
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Draws one `animScript` row over the centered background. Each of the three slots takes an
	 * (image, dy) pair from columns 2i and 2i + 1, and the row's last columns are not read here.
	 */
	private void drawAnimFrame(Graphics g) {
		g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		g.drawImage(this.bgImage, screenW / 2, screenH / 2, Graphics.VCENTER | Graphics.HCENTER);
		for (int i = 0; i < 3; i++) {
			// Image 3 always uses the left slot's x and image 4 the right slot's x, whatever slot
			// holds them.
			if (this.animScript[animIndex][i << 1] != -1) {
				int x = this.logoX[i];
				if (this.animScript[animIndex][i << 1] == 3) {
					x = this.logoX[0];
				} else if (this.animScript[animIndex][i << 1] == 4) {
					x = this.logoX[2];
				}
				// Image 5 is the jumping piece, and its dy value works as a frame tag. `jumpDy[0]`
				// draws `jumpImage`, `jumpDy[1]` draws logo 5, `jumpDy[2]` draws `jumpImageAlt`,
				// and `jumpDy[3]` draws nothing. Slots 1 and 2 shift the jump images 1 pixel left.
				if (this.animScript[animIndex][i << 1] == 5) {
					int[] offsets = new int[3];
					offsets[1] = -1;
					offsets[2] = -1;
					if (this.animScript[animIndex][(i << 1) + 1] == this.jumpDy[0]) {
						g.drawImage(this.jumpImage, x + offsets[i], this.logoY + 55, Graphics.TOP | Graphics.HCENTER);
					} else if (this.animScript[animIndex][(i << 1) + 1] == this.jumpDy[1]) {
						g.drawImage(this.logoImages[this.animScript[animIndex][i << 1]], x, this.logoY + 28 + 55, Graphics.VCENTER | Graphics.HCENTER);
					} else if (this.animScript[animIndex][(i << 1) + 1] == this.jumpDy[2]) {
						g.drawImage(this.jumpImageAlt, x + offsets[i], this.logoY + 55, Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					// Other images are centered at `logoY + 83 + dy`; with `logoY` 72 and dy 16
					// that is y 171.
					g.drawImage(this.logoImages[this.animScript[animIndex][i << 1]], x, this.animScript[animIndex][(i << 1) + 1] + this.logoY + 28 + 55, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
	}

	/**
	 * Reads the screen size and loads the logo images for it. 128-wide screens get three images
	 * and the simple sequence. 240-wide and other screens get their own background and
	 * sound-question images, plus six letter images and two jump frames.
	 */
	private void initLogoImages() {
		screenW = getWidth();
		screenH = getHeight();
		if (screenW == 128) {
			this.smallScreen = true;

			try {
				this.logoImages = new Image[6];
				this.logoImage = Image.createImage("/logo/gameLogo.png");
				this.logoImages[2] = Image.createImage("/logo/logo2.png");
				this.logoImages[4] = Image.createImage("/logo/logo4.png");
			} catch (Exception e) {
			}
		} else {
			try {
				this.logoImage = Image.createImage("/logo/gameLogo.png");
				if (screenW == 240) {
					this.bgImage = Image.createImage("/logo/bg.png");
					this.soundAskImage = Image.createImage("/logo/soundAsk.png");
				} else {
					this.bgImage = Image.createImage("/logo/z_bg.png");
					this.soundAskImage = Image.createImage("/logo/z_soundAsk.png");
				}

				this.logoImages = new Image[6];

				for (int i = 0; i < 6; i++) {
					this.logoImages[i] = Image.createImage("/logo/logo" + i + ".png");
				}

				this.jumpImage = Image.createImage("/logo/logo51.png");
				this.jumpImageAlt = Image.createImage("/logo/logo52.png");
			} catch (Exception e) {
				System.out.println("there is a error when init");
			}

			// Slot spacing is 70 on a 360-wide screen, giving centers 108, 180 and 250, and 53
			// elsewhere.
			int logoSpacing = screenW == 360 ? 70 : 53;

			this.logoX[0] = screenW / 2 - (logoSpacing + 2);
			this.logoX[1] = screenW / 2;
			this.logoX[2] = screenW / 2 + logoSpacing;
			// The logo row is placed 80 pixels above the screen's vertical middle.
			this.logoY = screenH / 2 - 80;
		}
	}

	/**
	 * Starts `/name.mid` with the MIME type at index `type`, unless that name is already the
	 * current sound. The old player is closed first. `currentSound` is updated only after the new
	 * player has started.
	 */
	private void playSound(String name, boolean loop, int type) {
		if (!currentSound.equals(name)) {
			stopSound();
			try {
				InputStream is = this.getClass().getResourceAsStream(("/" + name + ".mid"));
				if (is != null) {
					SoundPlayer.player = Manager.createPlayer(is, soundMimeTypes[type]);
					SoundPlayer.player.realize();
					// With `loop`, the clip repeats without end (-1).
					if (loop) {
						SoundPlayer.player.setLoopCount(-1);
					}
				}
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs only if a player exists; a missing resource leaves it null after `stopSound`.
			try {
				if (SoundPlayer.player != null) {
					SoundPlayer.player.realize();
					SoundPlayer.player.prefetch();
					SoundPlayer.player.start();
					currentSound = name;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops, frees and closes the shared player, then clears it and `currentSound` so the next
	 * `playSound` builds a new one. Errors are ignored.
	 */
	public static void stopSound() {
		try {
			if (SoundPlayer.player != null) {
				SoundPlayer.player.stop();
				SoundPlayer.player.deallocate();
				SoundPlayer.player.close();
				SoundPlayer.player = null;
				currentSound = "";
				System.gc();
			}
		} catch (Exception e) {
		}
	}
}
