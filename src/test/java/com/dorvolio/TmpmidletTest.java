/*
 * Drives the game MIDlet end to end. start() boots MicroEmulator headless and keeps the
 * ChessCanvas it shows. Every key then goes through press(), which calls the canvas's key handlers
 * directly and polls until the canvas has consumed them. get() reads private fields by reflection
 * to learn the screen state, cursors and menu positions. waitFor() polls each condition every 20
 * ms and fails after 20 s. The remaining helpers chain presses into title, pause-menu and
 * action-bar choices and cursor moves, and several tests also call SaveStore directly to check
 * what was written to the in-memory record store.
 */
package com.dorvolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs played through the real MIDlet in MicroEmulator's headless mode, by its keys. The
 * program keeps static state, so it starts once and the tests run in name order, each but the
 * first starting at the title menu and each ending there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TmpmidletTest {
	/**
	 * Key codes the canvas reads for the four directions, select and the two soft keys; digit keys
	 * are sent as their characters instead, as in press('3').
	 */
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Set once in start() and shared by every test and helper, since the MIDlet stays up for the
	 * whole class.
	 */
	private static ChessCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		// The record store is kept in memory, so saves last only for this run. The system class
		// loader means the classes and static fields the tests touch are the ones the running
		// MIDlet uses.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "360", "360",
				"com.dorvolio.Tmpmidlet" });
		// Polls until the current displayable is the ChessCanvas before casting it.
		waitFor(() -> Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof ChessCanvas);
		canvas = (ChessCanvas) Display.getDisplay((MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	@Test
	public void a_startGoesFromTheSoundQuestionThroughSettingsToTheModeScreen() throws Exception {
		// Soft right on the first screen (state 31) leaves sound off, as the assert after state 16
		// shows; soft left then reaches state 10.
		waitState(31);
		press(SOFT_RIGHT);
		waitState(16);
		assertFalse(SoundPlayer.enabled);
		press(SOFT_LEFT);
		waitState(10);
	}

	@Test
	public void b_campaignPlaysAnEndgameAgainFromTheResultMenuCountsItsWinsAndGoesBackToTheMap() throws Exception {
		press(SELECT);
		waitState(14);
		press(SELECT);
		press(SELECT);
		press(SELECT);
		waitState(15);
		press(SELECT);
		waitState(13);
		// The map piece must have finished moving on both axes before select is pressed, or the
		// press would come too early.
		waitFor(() -> canvas.pieceArrived && canvas.arrivedX && canvas.arrivedY);
		press(SELECT);
		waitState(12);
		press('3');
		waitState(99);
		// An independent board loaded at level 0 gives the position the game should show, to
		// compare cell by cell.
		BoardIndex expected = new BoardIndex();
		expected.load(0);
		BoardIndex board = board();
		assertArrayEquals(expected.cells, board.cells);
		assertEquals(0, board.level);

		BoardScreen session = session();
		// Cloned because resultsOf hands back the live array, which the game raises in place; the
		// copy keeps the counts from before the wins.
		int[] results = SaveStore.resultsOf(0).clone();
		// The copy holds the same position as the screen, so the move search(3) leaves in best is
		// the winning move to play there.
		expected.search(3);
		winToTheResultMenu(expected.best);
		assertTrue(BoardScreen.campaignWins[0][0]);
		// The result menu's second item replays the endgame. Both counts rise by one, the move
		// count returns to 0 and the cells are the starting ones again.
		press(DOWN);
		press(SELECT);
		assertArrayEquals(new int[] { results[0] + 1, results[1] + 1 }, SaveStore.resultsOf(0));
		assertEquals(0, board.moveCount);
		assertArrayEquals(expected.cells, board.cells);

		winToTheResultMenu(expected.best);
		// The first item returns to the map (state 13), and each count is now two above its value
		// before.
		press(SELECT);
		waitState(13);
		assertArrayEquals(new int[] { results[0] + 2, results[1] + 2 }, SaveStore.resultsOf(0));
		waitFor(() -> canvas.pieceArrived && canvas.arrivedX && canvas.arrivedY);
		press(SOFT_RIGHT);
		waitState(15);
		press(SOFT_RIGHT);
		waitState(3);

		// Clearing the flag in memory and reloading through init() shows the win came back from
		// the store.
		BoardScreen.campaignWins[0][0] = false;
		SaveStore.init();
		assertTrue(BoardScreen.campaignWins[0][0]);
	}

	@Test
	public void c_helpDrawsTheKeyHelp() throws Exception {
		title(5);
		waitState(5);
		// Text in the box starting at y = 60 shows the help screen has been drawn.
		waitForWhiteText(60);
		press(SOFT_RIGHT);
		waitState(3);
	}

	@Test
	public void d_settingsSwitchTheSound() throws Exception {
		title(4);
		waitState(16);
		// Steps down until the private optionIndex reaches the sound line; each LEFT there toggles
		// sound, first on, then off.
		while ((Integer) get(canvas, "optionIndex") != 0) {
			press(DOWN);
		}
		press(LEFT);
		assertTrue(SoundPlayer.enabled);
		press(LEFT);
		assertFalse(SoundPlayer.enabled);
		press(SOFT_LEFT);
		waitState(3);
	}

	@Test
	public void e0_optionsSetThePhoneLevelAndTheHandicap() throws Exception {
		title(0);
		waitState(8);
		// Three DOWN presses reach the fourth option, which one RIGHT raises; the next option also
		// gets one RIGHT. Together they give phone level 1 and the reduced piece count checked
		// below.
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		press(SOFT_LEFT);
		waitState(99);
		assertEquals(1, session().phoneLevel);
		int red = 0;
		// Counts the cells across all 256 that hold a code from 9 to 15.
		for (int square = 0; square < 256; square++) {
			red += board().cells[square] > 8 && board().cells[square] < 16 ? 1 : 0;
		}
		assertEquals(7, red);
		leaveGame();
	}

	@Test
	public void e_practiceGameWithTakeBackHintAndRemoval() throws Exception {
		practice(false);
		BoardIndex board = board();
		byte[] start = board.cells.clone();
		play(BoardIndex.makeMove(BoardIndex.indexOf(4, 10), BoardIndex.indexOf(7, 10)));
		// A move count of 2 means the computer has replied, so the turn is back with side 0.
		waitFor(() -> board.moveCount == 2);
		assertEquals(0, board.side);

		BoardScreen session = session();
		// Take-back undoes both the player's move and the reply.
		action(2);
		assertEquals(0, board.moveCount);
		assertArrayEquals(start, board.cells);

		action(0);
		BoardIndex copy = new BoardIndex();
		copy.cells = board.cells.clone();
		// The hint's move, read from the private lastMove, must be legal in the current position,
		// checked on a copy so the game's board is untouched.
		assertTrue(copy.playIfLegal((Integer) get(session, "lastMove")));

		// The removal's sound on, which this machine can't play: its thread must end quietly.
		Throwable[] lost = new Throwable[1];
		// The default handler catches throwables from any thread, including the sound thread; the
		// null check after the removal depends on it.
		Thread.setDefaultUncaughtExceptionHandler((thread, failure) -> lost[0] = failure);
		// Pause item 2 turns sound on (it is chosen again later and sound is then off); item 0
		// follows before the board is used.
		pauseMenu(2);
		pauseMenu(0);
		int chariot = BoardIndex.indexOf(3, 3);
		// The removal targets the cell holding code 21; selecting it in removal mode empties it
		// and leaves 2 removals.
		assertEquals(21, board.cells[chariot]);
		action(1);
		moveCursorTo(chariot);
		press(SELECT);
		waitFor(() -> board.moveCount == 2);
		assertEquals(0, board.cells[chariot]);
		assertEquals(2, BoardScreen.removalsLeft);
		assertNull(lost[0]);
		pauseMenu(2);
		assertFalse(SoundPlayer.enabled);

		// After a restart the take-back finds no removal of the game before.
		pauseMenu(5);
		play(BoardIndex.makeMove(BoardIndex.indexOf(4, 10), BoardIndex.indexOf(7, 10)));
		waitFor(() -> board.moveCount == 2);
		action(2);
		assertEquals(0, board.moveCount);
		assertArrayEquals(start, board.cells);
		leaveGame();
	}

	@Test
	public void f_computerOpensAndASavedGameResumes() throws Exception {
		practice(true);
		BoardIndex board = board();
		waitFor(() -> board.moveCount == 1);
		assertEquals(1, board.side);
		// With the computer opening, the board is shown flipped and side 1 is to move.
		assertTrue(BoardScreen.flipped);

		pause();
		// From the pause menu these presses store the game, after which the pause menu is open
		// again; the resume below proves what was stored.
		press(DOWN);
		press(SELECT);
		press(SELECT);
		press(SOFT_RIGHT);
		assertTrue(BoardScreen.pauseMenuOpen);
		byte[] saved = board.cells.clone();
		leaveGame();

		title(2);
		waitState(19);
		// The third slot's line stands on the screen.
		waitForWhiteText(248);
		press(SELECT);
		waitState(99);
		BoardIndex resumed = board();
		assertArrayEquals(saved, resumed.cells);
		assertEquals(1, resumed.side);
		leaveGame();
	}

	@Test
	public void g_heroDuelMovesBothSidesByHandAndItsActionEndsTheGame() throws Exception {
		BoardIndex board = heroDuelAfterRedsFirstMove();
		assertEquals(1, board.moveCount);
		assertEquals(1, board.side);
		play(BoardIndex.makeMove(BoardIndex.indexOf(10, 5), BoardIndex.indexOf(7, 5)));
		waitFor(() -> board.moveCount == 2);

		BoardScreen session = session();
		// In a hero duel, action item 1 ends the game at once (phase 3), and select returns to the
		// title menu.
		action(1);
		waitFor(() -> (Integer) get(session, "phase") == 3);
		press(SELECT);
		waitState(3);
	}

	@Test
	public void g1_heroDuelEndsWithBlacksWinWhenBlacksMoveLeavesRedNoEscapeFromMate() throws Exception {
		BoardIndex board = heroDuelAfterRedsFirstMove();
		BoardScreen session = session();
		// A bare position with four pieces, set as the board's cells so the next move is played on
		// it.
		byte[] cells = new byte[256];
		cells[BoardIndex.indexOf(7, 12)] = 9;
		cells[BoardIndex.indexOf(6, 3)] = 17;
		cells[BoardIndex.indexOf(3, 11)] = 21;
		cells[BoardIndex.indexOf(10, 4)] = 21;
		board.cells = cells;
		// Black's chariot leaves the red king one move, after which either chariot mates.
		play(BoardIndex.makeMove(BoardIndex.indexOf(10, 4), BoardIndex.indexOf(11, 4)));
		waitFor(() -> (Integer) get(session, "phase") == 3);
		// The session sets outcome 2 and phase 3 itself, while the board's own isOver still
		// reports false.
		assertFalse(board.isOver());
		assertEquals(2, session.outcome);
		press(SELECT);
		waitState(3);
	}

	@Test
	public void h_saveStoreReadsBackSettingsResultsAndEverySlotField() throws Exception {
		SaveStore.saveSettings(new int[] { 1, 2, 2, 1 });
		assertArrayEquals(new int[] { 1, 2, 2, 1 }, SaveStore.loadSettings());

		int[] before = SaveStore.resultsOf(4).clone();
		// A win and a loss are recorded. The live array is zeroed, and init() reloads it. Counts
		// {a, b} come back as {a + 2, b + 1}, so a win raises both entries and a loss only the
		// first.
		SaveStore.recordResult(4, true);
		SaveStore.recordResult(4, false);
		SaveStore.resultsOf(4)[0] = 0;
		SaveStore.resultsOf(4)[1] = 0;
		SaveStore.init();
		assertArrayEquals(new int[] { before[0] + 2, before[1] + 1 }, SaveStore.resultsOf(4));

		GameState core = new GameState();
		core.board = new BoardIndex();
		core.board.load(13);
		// passTurn leaves side 1 to move, which the slot must keep.
		core.board.passTurn();
		ChessCanvas.startIndex = 13;
		ChessCanvas.selectedIndex = 4;
		ChessCanvas.newGame = false;
		ChessCanvas.hardMode = true;
		BoardScreen.removalsLeft = 1;
		BoardScreen.flipped = true;
		// Slot 3 is stored at index 2. The byte 1 and the 7 come back as maps and blackPicks.
		new SaveStore(core).save(3, (byte) 1, 7);
		// The statics are changed after saving, so the flags asserted below must come from the
		// stored record, not from memory.
		ChessCanvas.hardMode = false;
		BoardScreen.flipped = false;
		BoardScreen.campaignSlots[2] = false;
		BoardScreen.isNewGame[2] = true;

		// Constructing SaveStore reads every slot and also sets campaignSlots and isNewGame for
		// the used slot.
		SaveStore slots = new SaveStore();
		assertTrue(slots.used[2]);
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), slots.dates[2][0]);
		assertEquals(13, slots.endgames[2]);
		assertEquals(4, slots.opponents[2]);
		assertEquals(1, slots.maps[2]);
		assertEquals(7, slots.blackPicks[2]);
		assertEquals(1, slots.removalsLeft[2]);
		assertTrue(slots.flips[2]);
		assertTrue(slots.hardFlags[2]);
		assertEquals(13, slots.levels[2]);
		assertEquals(1, slots.sides[2]);
		assertArrayEquals(core.board.cells, slots.boards[2]);
		assertTrue(BoardScreen.campaignSlots[2]);
		assertFalse(BoardScreen.isNewGame[2]);
	}

	@Test
	public void i_keyMaskTable() {
		int[] codes = { -1, -2, -3, -4, -5, -6, -7, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#', 'a' };
		int[] masks = { 1, 2, 4, 8, 16, 1048576, 2097152, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
				262144, 524288, 0 };
		int any = 0;
		for (int i = 0; i < codes.length; i++) {
			assertEquals(masks[i], GraphicsUtil.keyMask(codes[i]));
			any |= masks[i];
		}
		// The union of all the masks must cover every bit of 4194079.
		assertEquals(4194079, any & 4194079);
	}

	@Test
	public void z_exitEndsTheMidlet() throws Exception {
		MIDlet midlet = (MIDlet) MIDletBridge.getCurrentMIDlet();
		// Title item 6 opens the exit screen (state 100). The test passes once the bridge reports
		// a MIDlet other than this one.
		title(6);
		waitState(100);
		press(SOFT_LEFT);
		press(SOFT_RIGHT);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}

	/** Practice game from the title menu, the computer opening or not. */
	private static void practice(boolean computerFirst) throws Exception {
		title(0);
		waitState(8);
		if (computerFirst) {
			// RIGHT on the first option of the options screen makes the computer open.
			press(RIGHT);
		}
		press(SOFT_LEFT);
		waitState(99);
	}

	/** A 英雄对决 from the title menu, red's cannon moved to the centre. */
	private static BoardIndex heroDuelAfterRedsFirstMove() throws Exception {
		title(1);
		waitState(8);
		press(SOFT_LEFT);
		waitState(99);
		BoardIndex board = board();
		play(BoardIndex.makeMove(BoardIndex.indexOf(4, 10), BoardIndex.indexOf(7, 10)));
		return board;
	}

	/** Waits for the white text that the game writes in the 200 by 40 px box at (20, y). */
	private static void waitForWhiteText(int y) throws Exception {
		// The private back buffer is read directly, without waiting for the screen to flush.
		Image shown = (Image) get(canvas, "backBuffer");
		waitFor(() -> {
			int[] pixels = new int[200 * 40];
			// Copies the 200 × 40 region at (20, y) row by row, with 200 pixels per row, into the
			// array.
			shown.getRGB(pixels, 0, 200, 20, y, 200, 40);
			for (int pixel : pixels) {
				// Near white, as the font's smoothed strokes are.
				if ((pixel >> 16 & 0xff) > 0xc0 && (pixel >> 8 & 0xff) > 0xc0 && (pixel & 0xff) > 0xc0) {
					return true;
				}
			}
			return false;
		});
	}

	/** Plays the winning move and waits for the result menu that follows the banner. */
	private static void winToTheResultMenu(int move) throws Exception {
		// Fetched before the move, so the phase checks follow the same session.
		BoardScreen session = session();
		play(move);
		waitFor(() -> (Integer) get(session, "phase") == 3);
		assertEquals(1, session.outcome);
		// A result cursor of 0 marks the menu as shown after the banner.
		waitFor(() -> session.resultCursor == 0);
	}

	private static void pause() throws Exception {
		BoardScreen session = session();
		// Soft left is pressed only once the board takes keys and no check notice is up.
		waitFor(() -> (Boolean) get(session, "boardActive") && !(Boolean) get(session, "checkShown"));
		press(SOFT_LEFT);
	}

	/** The pause menu's item 6 (back to the main menu) and yes. */
	private static void leaveGame() throws Exception {
		pauseMenu(6);
		waitState(22);
		press(SOFT_LEFT);
		waitState(3);
	}

	/** Chooses item of the pause menu, opening it first if it is shut. */
	private static void pauseMenu(int item) throws Exception {
		// Reads the static flag, so an open menu is not toggled shut.
		if (!BoardScreen.pauseMenuOpen) {
			pause();
		}
		while ((Integer) get(session(), "menuCursor") != item) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** Chooses item of the title menu. */
	private static void title(int item) throws Exception {
		// Counts DOWN presses from the first item, so it holds only when the title menu opens with
		// its cursor on item 0.
		waitState(3);
		for (int i = 0; i < item; i++) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** Chooses item of the in-game action bar: hint, removal, take-back. */
	private static void action(int item) throws Exception {
		BoardScreen session = session();
		press(SOFT_RIGHT);
		// actionIndex is a byte field, so it is cast to Byte; an Integer cast would throw
		// ClassCastException.
		while ((Byte) get(session, "actionIndex") != item) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** Plays a move on the board by the cursor and the select key. */
	private static void play(int move) throws Exception {
		moveCursorTo(BoardIndex.fromSquare(move));
		press(SELECT);
		moveCursorTo(BoardIndex.toSquare(move));
		press(SELECT);
	}

	private static void moveCursorTo(int square) throws Exception {
		BoardScreen session = session();
		// On a flipped board the cursor must go to the mirrored square, where the piece is drawn.
		int shown = BoardScreen.flipped ? BoardIndex.flip(square) : square;
		waitFor(() -> (Boolean) get(session, "boardActive") && !(Boolean) get(session, "checkShown"));
		// Cursor coordinates are the board's column and row minus 3; a square with colOf 7 puts
		// the cursor at column 4. Each press moves one step toward the target.
		while ((Integer) get(session, "cursorCol") != BoardIndex.colOf(shown) - 3) {
			press((Integer) get(session, "cursorCol") < BoardIndex.colOf(shown) - 3 ? RIGHT : LEFT);
		}
		while ((Integer) get(session, "cursorRow") != BoardIndex.rowOf(shown) - 3) {
			press((Integer) get(session, "cursorRow") < BoardIndex.rowOf(shown) - 3 ? DOWN : UP);
		}
	}

	/** Presses and releases a key, then waits for the frame that reads it to end. */
	private static void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		// Both the press buffer and the held-key bits must be clear, so consecutive presses are
		// read one at a time.
		waitFor(() -> (Integer) get(canvas, "keyPressBuf") == 0);
		waitFor(() -> canvas.keysDown == 0);
	}

	private static BoardScreen session() throws Exception {
		return (BoardScreen) get(canvas, "session");
	}

	private static BoardIndex board() throws Exception {
		return session().core.board;
	}

	private static void waitState(int state) throws Exception {
		// The state field is a byte, unboxed and widened for the comparison with the int argument.
		waitFor(() -> (Byte) get(canvas, "state") == state);
	}

	private static Object get(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class's own fields, not inherited ones;
		// setAccessible opens private fields.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		// Exceptions thrown by the condition propagate to the test. A timeout fails with an
		// AssertionError.
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}
}
