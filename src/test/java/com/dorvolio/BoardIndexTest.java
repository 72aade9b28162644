/*
 * Exercises BoardIndex through its public methods on the full opening, on handicap set-ups, on the
 * endgames read by load and on sparse boards whose cells are written directly. The helpers turn
 * (col, row) pairs into squares and moves, and start() and kings() build boards with red to move
 * and no history. legalMoves() counts moves by trying every from/to pair through playIfLegal.
 * Several tests copy cells before a call and compare them afterwards, which shows the call left
 * the board as it found it.
 */
package com.dorvolio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoardIndexTest {
	private static int sq(int col, int row) {
		return BoardIndex.indexOf(col, row);
	}

	private static int move(int fromCol, int fromRow, int toCol, int toRow) {
		return BoardIndex.makeMove(sq(fromCol, fromRow), sq(toCol, toRow));
	}

	private static BoardIndex start() {
		BoardIndex board = new BoardIndex();
		board.setup(false, 0, 0, 0);
		return board;
	}

	/** Kings on (7, 12) and (col, 3) of an otherwise empty board, red to move. */
	private static BoardIndex kings(int blackKingCol) {
		// A new BoardIndex has empty cells, side 0 and moveCount 0, so only these two kings stand;
		// with blackKingCol 7 they face each other on column 7.
		BoardIndex board = new BoardIndex();
		board.cells[sq(7, 12)] = 9;
		board.cells[sq(blackKingCol, 3)] = 17;
		return board;
	}

	private static int legalMoves(BoardIndex board) {
		int count = 0;
		for (int from = 0; from < 256; from++) {
			for (int to = 0; to < 256; to++) {
				// playIfLegal takes an illegal move back itself, so only successes need undo();
				// off-board squares fail isSelectable, so all 65536 pairs can be tried.
				if (board.playIfLegal(BoardIndex.makeMove(from, to))) {
					board.undo();
					count++;
				}
			}
		}
		return count;
	}

	@Test
	public void startingPositionHasTheFortyFourOpeningMoves() {
		BoardIndex board = start();
		// 44 matches the first moves open to red in xiangqi.
		assertEquals(44, legalMoves(board));
		assertEquals(0, board.side);
		assertEquals(0, board.moveCount);
		assertEquals(-1, board.level);
	}

	@Test
	public void horseLegAndElephantEyeBlock() {
		BoardIndex board = start();
		// The horse on (4, 12) reaches (5, 10) over the empty leg (4, 11), but not (6, 11), whose
		// leg (5, 12) holds the elephant.
		assertTrue(board.isSelectable(move(4, 12, 5, 10)));
		assertFalse(board.isSelectable(move(4, 12, 6, 11)));
		assertTrue(board.isSelectable(move(5, 12, 7, 10)));
		// A red pawn on the leg and a black pawn on the elephant's eye both block, so blocking
		// ignores the blocker's side.
		board.cells[sq(4, 11)] = 15;
		board.cells[sq(6, 11)] = 23;
		assertFalse(board.isSelectable(move(4, 12, 5, 10)));
		assertFalse(board.isSelectable(move(5, 12, 7, 10)));
		assertFalse(board.isSelectable(move(4, 12, 3, 10)));
	}

	@Test
	public void elephantStaysOnItsHalfAndPiecesInThePalace() {
		BoardIndex board = kings(6);
		board.cells[sq(5, 8)] = 11;
		board.cells[sq(8, 10)] = 10;
		// The elephant may not reach row 6, off red's half of rows 8 to 12; the advisor keeps to
		// palace diagonals and the king to single orthogonal palace steps.
		assertFalse(board.isSelectable(move(5, 8, 7, 6)));
		assertTrue(board.isSelectable(move(5, 8, 7, 10)));
		assertTrue(board.isSelectable(move(8, 10, 7, 11)));
		assertFalse(board.isSelectable(move(8, 10, 9, 9)));
		assertFalse(board.isSelectable(move(8, 10, 8, 11)));
		assertTrue(board.isSelectable(move(7, 12, 7, 11)));
		assertFalse(board.isSelectable(move(7, 12, 6, 11)));
		board.cells[sq(7, 12)] = 0;
		board.cells[sq(6, 10)] = 9;
		// From the corner (6, 10), column 5 and row 9 both lie outside the palace of columns 6 to
		// 8 and rows 10 to 12.
		assertFalse(board.isSelectable(move(6, 10, 5, 10)));
		assertFalse(board.isSelectable(move(6, 10, 6, 9)));
	}

	@Test
	public void cannonCapturesOverOneScreenChariotUpToThePieceInItsWay() {
		BoardIndex board = start();
		// The black cannon on (4, 5) is the first piece on column 4, so it screens: the horse
		// beyond it can be taken and squares before it entered, but neither the screen nor the
		// empty (4, 4) past it.
		assertTrue(board.isSelectable(move(4, 10, 4, 3)));
		assertTrue(board.isSelectable(move(4, 10, 4, 6)));
		assertFalse(board.isSelectable(move(4, 10, 4, 5)));
		assertFalse(board.isSelectable(move(4, 10, 4, 4)));
		// Column 12 is off the board.
		assertFalse(board.isSelectable(move(10, 10, 12, 10)));
		assertTrue(board.isSelectable(move(3, 12, 3, 10)));
		assertFalse(board.isSelectable(move(3, 12, 3, 8)));
		// With the pawn on (3, 9) gone, the chariot slides up to the black pawn on (3, 6) and may
		// take it but not pass it.
		board.cells[sq(3, 9)] = 0;
		assertTrue(board.isSelectable(move(3, 12, 3, 6)));
		assertFalse(board.isSelectable(move(3, 12, 3, 5)));
		assertFalse(board.isSelectable(move(3, 12, 4, 12)));
	}

	@Test
	public void pawnGoesSidewaysOnlyPastTheRiver() {
		BoardIndex board = start();
		// Before the river the pawn only steps forward; on (5, 7) it may also step sideways, never
		// back.
		assertTrue(board.isSelectable(move(5, 9, 5, 8)));
		assertFalse(board.isSelectable(move(5, 9, 4, 9)));
		board.cells[sq(5, 9)] = 0;
		board.cells[sq(5, 7)] = 15;
		assertTrue(board.isSelectable(move(5, 7, 4, 7)));
		assertTrue(board.isSelectable(move(5, 7, 6, 7)));
		assertTrue(board.isSelectable(move(5, 7, 5, 6)));
		assertFalse(board.isSelectable(move(5, 7, 5, 8)));
		// Black's forward step is row + 1, and row 6 is still black's own half, so no sideways
		// step.
		board.side = 1;
		assertTrue(board.isSelectable(move(3, 6, 3, 7)));
		assertFalse(board.isSelectable(move(3, 6, 4, 6)));
	}

	@Test
	public void illegalMovesChangeNothing() {
		BoardIndex board = kings(7);
		board.cells[sq(7, 8)] = 13;
		byte[] before = board.cells.clone();
		// Moving the only piece off column 7 leaves the kings facing, which isAttacked counts as
		// an attack.
		assertFalse(board.playIfLegal(move(7, 8, 6, 8)));
		// Row 2 is off the board, and with side 1 the chariot is not the mover's piece; none of
		// the three calls touches cells or moveCount.
		assertFalse(board.playIfLegal(move(7, 8, 7, 2)));
		board.side = 1;
		assertFalse(board.playIfLegal(move(7, 8, 6, 8)));
		assertArrayEquals(before, board.cells);
		assertEquals(0, board.moveCount);
		board.side = 0;
		assertTrue(board.playIfLegal(move(7, 8, 7, 5)));
		assertEquals(1, board.side);
		assertEquals(1, board.moveCount);
	}

	/** Red mates in one by (4, 8) to (4, 3); black has a pawn to move. */
	private static BoardIndex mateInOne() {
		// After (4, 8) to (4, 3) the king on (6, 3) is checked along row 3, (6, 4) is covered from
		// (3, 4), (7, 3) faces the red king and (5, 3) is outside the palace.
		BoardIndex board = kings(6);
		board.cells[sq(3, 4)] = 13;
		board.cells[sq(4, 8)] = 13;
		board.cells[sq(11, 8)] = 23;
		return board;
	}

	@Test
	public void checkMateAndStalemate() {
		BoardIndex board = kings(6);
		board.cells[sq(3, 8)] = 13;
		// This check is not mate, since the king can still step to (6, 4).
		assertTrue(board.playIfLegal(move(3, 8, 3, 3)));
		assertTrue(board.isCheck());
		assertFalse(board.isOver());

		board = mateInOne();
		assertTrue(board.playIfLegal(move(4, 8, 4, 3)));
		assertTrue(board.isCheck());
		assertTrue(board.isOver());

		board = kings(8);
		board.cells[sq(7, 9)] = 13;
		board.cells[sq(8, 5)] = 15;
		board.cells[sq(3, 9)] = 15;
		// The pawn move only hands black the turn: (7, 3) lies on the chariot's file, (8, 4) is
		// attacked by the pawn on (8, 5) and (9, 3) is outside the palace, so isOver holds without
		// check.
		assertTrue(board.playIfLegal(move(3, 9, 3, 8)));
		assertFalse(board.isCheck());
		assertTrue(board.isOver());
	}

	@Test
	public void undoTakesBackCapturesAndPassedTurns() {
		BoardIndex board = start();
		byte[] before = board.cells.clone();
		assertTrue(board.playIfLegal(move(4, 10, 4, 3)));
		assertEquals(0, board.cells[sq(4, 10)]);
		// passTurn stores a null move, so the first undo only flips side and the second puts the
		// horse back on (4, 3).
		board.passTurn();
		assertEquals(0, board.side);
		assertEquals(2, board.moveCount);
		board.undo();
		assertEquals(1, board.side);
		board.undo();
		assertEquals(0, board.moveCount);
		assertEquals(0, board.side);
		assertArrayEquals(before, board.cells);
		board.undo();
		assertEquals(0, board.moveCount);
	}

	@Test
	public void searchFindsMatesOnly() {
		BoardIndex board = mateInOne();
		byte[] before = board.cells.clone();
		int mate = board.search(1);
		// At depth 1 each reply is scored by alphaBeta at depth 0, where the mated black side gets
		// 1 - 1000 = -999, negated to 999.
		assertEquals(999, board.scoreOf(mate));
		assertArrayEquals(before, board.cells);
		assertEquals(0, board.moveCount);
		board.side = 1;
		// Black's every reply is mated, giving 2 - 1000 = -998 at ply 2, so search still returns
		// its best, losing, move.
		int escape = board.search(3);
		assertTrue(escape > 0);
		assertTrue(board.scoreOf(escape) < -900);
		// The opening holds no mate within 3 plies, so search returns 0.
		assertEquals(0, start().search(3));
	}

	@Test
	public void thinkPicksALegalMoveAndLeavesTheBoard() {
		for (int level = 0; level < 3; level++) {
			GameState state = new GameState();
			state.board = start();
			// Black is to move after losing the horse; at depths 2 to 4 the pick must land on (4,
			// 3), taking the cannon, and think must leave the board as it was.
			state.board.playIfLegal(move(4, 10, 4, 3));
			byte[] before = state.board.cells.clone();
			state.think(level);
			assertArrayEquals(before, state.board.cells);
			assertEquals(1, state.board.side);
			assertEquals(1, state.board.moveCount);
			assertEquals(sq(4, 3), BoardIndex.toSquare(state.pick));
			assertTrue(state.board.playIfLegal(state.pick));
		}
	}

	@Test
	public void handicapsComeOffRed() {
		BoardIndex board = new BoardIndex();
		// nine forces all handicaps to two and also clears the pawns on columns 3, 7 and 11,
		// leaving 7 of red's 16 pieces.
		board.setup(true, 0, 0, 0);
		int[] gone = { sq(3, 12), sq(11, 12), sq(4, 12), sq(10, 12), sq(4, 10), sq(10, 10), sq(3, 9), sq(7, 9), sq(11, 9) };
		int red = 0;
		for (int square = 0; square < 256; square++) {
			red += board.cells[square] > 8 && board.cells[square] < 16 ? 1 : 0;
		}
		assertEquals(7, red);
		for (int i = 0; i < gone.length; i++) {
			assertEquals(0, board.cells[gone[i]]);
		}

		// setup rebuilds the board, so the pawn on (3, 9) is back; one chariot and one cannon come
		// off the left side only.
		board.setup(false, 1, 2, 1);
		assertEquals(0, board.cells[sq(3, 12)]);
		assertEquals(13, board.cells[sq(11, 12)]);
		assertEquals(0, board.cells[sq(4, 12)]);
		assertEquals(0, board.cells[sq(10, 12)]);
		assertEquals(0, board.cells[sq(4, 10)]);
		assertEquals(14, board.cells[sq(10, 10)]);
		assertEquals(15, board.cells[sq(3, 9)]);
		assertEquals(23, board.cells[sq(3, 6)]);
	}

	@Test
	public void everyEndgameIsLegalWithRedMating() {
		for (int level = 0; level < 27; level++) {
			BoardIndex board = new BoardIndex();
			board.level = -1;
			board.load(level);
			assertEquals(level, board.level);
			assertEquals(0, board.side);
			int[] count = new int[24];
			for (int square = 0; square < 256; square++) {
				int piece = board.cells[square];
				count[piece]++;
				if (piece != 0) {
					assertTrue(BoardIndex.isOnBoard(square));
					int side = piece >> 4;
					int col = BoardIndex.colOf(square);
					// Black rows are mirrored as 15 - row, so both sides are checked against red's
					// layout.
					int row = side == 0 ? BoardIndex.rowOf(square) : 15 - BoardIndex.rowOf(square);
					int type = piece & 7;
					if (type == 1 || type == 2) {
						assertTrue(col >= 6 && col <= 8 && row >= 10);
						// Advisors need even col + row, the palace corners and centre; elephants
						// need one of seven points such as (5, 12) and (7, 10); pawns must be past
						// the river, or on odd columns before it.
						assertTrue(type == 1 || (col + row) % 2 == 0);
					} else if (type == 3) {
						assertTrue(row >= 8 && row % 2 == 0 && (col + row) % 4 == 1);
					} else if (type == 7) {
						assertTrue(row <= 7 || row <= 9 && col % 2 == 1);
					}
				}
			}
			for (int piece = 9; piece < 24; piece++) {
				// At most five pawns, one king and two of each other type per side.
				assertTrue(count[piece] <= ((piece & 7) == 7 ? 5 : (piece & 7) == 1 ? 1 : 2));
			}
			assertEquals(1, count[9]);
			assertEquals(1, count[17]);
			assertFalse(board.isCheck());
			board.side = 1;
			assertFalse(board.isCheck());
			board.side = 0;
			// Red must mate within 5 plies, shown by a score past 900.
			int mate = board.search(5);
			assertTrue(mate > 0);
			assertTrue(board.scoreOf(mate) > 900);
		}
	}
}
