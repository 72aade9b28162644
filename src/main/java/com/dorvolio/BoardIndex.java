package com.dorvolio;

import java.io.IOException;
import java.io.InputStream;

/**
 * A xiangqi board on a 16x16 index: square = col + (row << 4), the 9x10 board on cols 3..11 and
 * rows 3..12, red at the bottom. Pieces: red 9 king, 10 advisor, 11 elephant, 12 horse,
 * 13 chariot, 14 cannon, 15 pawn; black 17..23 the same. A move is from + (to << 8).
 */
public final class BoardIndex {
	private static final String START = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR";
	private static final String PIECES = "KABNRCP";
	/** Worth of each piece type (code & 7). */
	private static final int[] VALUES = { 0, 0, 20, 20, 40, 90, 45, 10 };
	private static final int[] STEPS = { -16, 16, -1, 1 };
	private static final int[] DIAGONALS = { -17, -15, 15, 17 };
	/** Horse jumps, each followed by the leg that must be empty. */
	private static final int[] HORSE = { -33, -16, -31, -16, 33, 16, 31, 16, -18, -1, 14, -1, 18, 1, -14, 1 };
	private static final int MATE = 1000;

	public byte[] cells = new byte[256];
	/** The side to move: 0 red, 1 black. */
	public int side;
	public int moveCount;
	/** The endgame the board came from, -1 for a set-up game. */
	public int level = -1;
	/** The best move of the last search, whatever its score. */
	int best;

	private int[] history = new int[512];
	private byte[] captured = new byte[512];
	private int[] rootMoves = new int[128];
	private int[] rootScores = new int[128];
	private int rootCount;

	public static boolean isOnBoard(int sq) {
		return sq >= 0 && sq < 256 && colOf(sq) >= 3 && colOf(sq) <= 11 && rowOf(sq) >= 3 && rowOf(sq) <= 12;
	}

	public static int colOf(int sq) {
		return sq & 15;
	}

	public static int rowOf(int sq) {
		return sq >> 4;
	}

	public static int indexOf(int col, int row) {
		return col + (row << 4);
	}

	public static int flip(int sq) {
		return 254 - sq;
	}

	public static int makeMove(int from, int to) {
		return from + (to << 8);
	}

	public static int fromSquare(int move) {
		return move & 255;
	}

	public static int toSquare(int move) {
		return move >> 8;
	}

	public static int sideMask(int side) {
		return 8 << side;
	}

	private static boolean inPalace(int sq) {
		return isOnBoard(sq) && colOf(sq) >= 6 && colOf(sq) <= 8 && (rowOf(sq) <= 5 || rowOf(sq) >= 10);
	}

	/** The half of the board that side starts on. */
	private static boolean onOwnHalf(int sq, int side) {
		return side == 0 ? rowOf(sq) >= 8 : rowOf(sq) <= 7;
	}

	/** Starting position, red to move, with the handicap taken off red. */
	public void setup(boolean nine, int chariots, int horses, int cannons) {
		place(START);
		level = -1;
		if (nine) {
			chariots = 2;
			horses = 2;
			cannons = 2;
			cells[indexOf(3, 9)] = 0;
			cells[indexOf(7, 9)] = 0;
			cells[indexOf(11, 9)] = 0;
		}
		takeOff(chariots, 3, 12);
		takeOff(horses, 4, 12);
		takeOff(cannons, 4, 10);
	}

	/** Removes count pieces (0..2) from (col, row) and its mirror, the left one first. */
	private void takeOff(int count, int col, int row) {
		if (count > 0) {
			cells[indexOf(col, row)] = 0;
		}
		if (count > 1) {
			cells[indexOf(14 - col, row)] = 0;
		}
	}

	/** Endgame level (0..26), one line of /endgames.txt, red to move. */
	public void load(int level) {
		StringBuffer line = new StringBuffer();
		try {
			InputStream in = getClass().getResourceAsStream("/endgames.txt");
			int c;
			int row = 0;
			while ((c = in.read()) != -1 && row <= level) {
				if (c == '\n') {
					row++;
				} else if (row == level) {
					line.append((char) c);
				}
			}
			in.close();
		} catch (IOException e) {
			GraphicsUtil.printError(e);
		}
		place(line.toString());
		this.level = level;
	}

	/** Places a position written as the board part of a FEN, red to move, no history. */
	private void place(String fen) {
		cells = new byte[256];
		int col = 3;
		int row = 3;
		for (int i = 0; i < fen.length(); i++) {
			char c = fen.charAt(i);
			int type = PIECES.indexOf(Character.toUpperCase(c));
			if (c == '/') {
				row++;
				col = 3;
			} else if (c >= '1' && c <= '9') {
				col += c - '0';
			} else if (type >= 0) {
				cells[indexOf(col++, row)] = (byte) (type + (c == Character.toUpperCase(c) ? 9 : 17));
			}
		}
		side = 0;
		moveCount = 0;
	}

	/** Adds the moves of the piece on from by its rules, to squares free of its own side. */
	private int generate(int from, int[] list, int n) {
		int piece = cells[from];
		int own = piece & 24;
		int pieceSide = own >> 4;
		switch (piece & 7) {
		case 1:
			for (int i = 0; i < 4; i++) {
				if (inPalace(from + STEPS[i])) {
					n = add(from, from + STEPS[i], own, list, n);
				}
			}
			break;
		case 2:
			for (int i = 0; i < 4; i++) {
				if (inPalace(from + DIAGONALS[i])) {
					n = add(from, from + DIAGONALS[i], own, list, n);
				}
			}
			break;
		case 3:
			for (int i = 0; i < 4; i++) {
				int to = from + 2 * DIAGONALS[i];
				if (isOnBoard(to) && onOwnHalf(to, pieceSide) && cells[from + DIAGONALS[i]] == 0) {
					n = add(from, to, own, list, n);
				}
			}
			break;
		case 4:
			for (int i = 0; i < 16; i += 2) {
				if (cells[from + HORSE[i + 1]] == 0) {
					n = add(from, from + HORSE[i], own, list, n);
				}
			}
			break;
		case 5:
		case 6:
			for (int i = 0; i < 4; i++) {
				boolean screened = false;
				for (int to = from + STEPS[i]; isOnBoard(to); to += STEPS[i]) {
					if (cells[to] == 0) {
						if (!screened) {
							n = add(from, to, own, list, n);
						}
					} else if ((piece & 7) == 5 || screened) {
						n = add(from, to, own, list, n);
						break;
					} else {
						screened = true;
					}
				}
			}
			break;
		case 7:
			n = add(from, from + (pieceSide == 0 ? -16 : 16), own, list, n);
			if (!onOwnHalf(from, pieceSide)) {
				n = add(from, from - 1, own, list, n);
				n = add(from, from + 1, own, list, n);
			}
			break;
		default:
			break;
		}
		return n;
	}

	private int add(int from, int to, int own, int[] list, int n) {
		if (isOnBoard(to) && (cells[to] & own) == 0) {
			list[n++] = makeMove(from, to);
		}
		return n;
	}

	/** The piece on from belongs to the side to move and may go to to by its rules. */
	public boolean isSelectable(int move) {
		int from = fromSquare(move);
		if (!isOnBoard(from) || (cells[from] & sideMask(side)) == 0) {
			return false;
		}
		int[] list = new int[20];
		int n = generate(from, list, 0);
		for (int i = 0; i < n; i++) {
			if (list[i] == move) {
				return true;
			}
		}
		return false;
	}

	/** Plays the move when it is selectable and leaves the mover's king safe. */
	public boolean playIfLegal(int move) {
		if (!isSelectable(move)) {
			return false;
		}
		play(move);
		if (isAttacked(side ^ 1)) {
			undo();
			return false;
		}
		return true;
	}

	private void play(int move) {
		history[moveCount] = move;
		captured[moveCount] = cells[toSquare(move)];
		cells[toSquare(move)] = cells[fromSquare(move)];
		cells[fromSquare(move)] = 0;
		side ^= 1;
		moveCount++;
	}

	/** Takes the last move back, with any piece it captured. */
	public void undo() {
		if (moveCount == 0) {
			return;
		}
		moveCount--;
		side ^= 1;
		int move = history[moveCount];
		if (move != 0) {
			cells[fromSquare(move)] = cells[toSquare(move)];
			cells[toSquare(move)] = captured[moveCount];
		}
	}

	/** Passes the turn: a null move that undo() takes back. */
	public void passTurn() {
		history[moveCount] = 0;
		moveCount++;
		side ^= 1;
	}

	public boolean isCheck() {
		return isAttacked(side);
	}

	/** The side to move has no legal move. */
	public boolean isOver() {
		return legalMoves(new int[128], true) == 0;
	}

	/** Side's king is attacked or faces the other king on an open file; true with no king. */
	private boolean isAttacked(int side) {
		int own = sideMask(side);
		int enemy = sideMask(side ^ 1);
		int king = 0;
		for (int sq = 0; sq < 256; sq++) {
			if (cells[sq] == (own | 1)) {
				king = sq;
			}
		}
		if (king == 0) {
			return true;
		}
		for (int i = 0; i < 4; i++) {
			int found = 0;
			for (int sq = king + STEPS[i]; isOnBoard(sq) && found < 2; sq += STEPS[i]) {
				if (cells[sq] != 0) {
					// A chariot or the other king first in line, a cannon second.
					if (cells[sq] == (enemy | (found == 0 ? 5 : 6)) || found == 0 && i < 2 && cells[sq] == (enemy | 1)) {
						return true;
					}
					found++;
				}
			}
		}
		for (int i = 0; i < 16; i += 2) {
			int horse = king - HORSE[i];
			if (isOnBoard(horse) && cells[horse] == (enemy | 4) && cells[horse + HORSE[i + 1]] == 0) {
				return true;
			}
		}
		return cells[king + (side == 0 ? -16 : 16)] == (enemy | 7) || cells[king - 1] == (enemy | 7)
				|| cells[king + 1] == (enemy | 7);
	}

	/** Legal moves of the side to move, captures first; with first, stops at the first one. */
	private int legalMoves(int[] list, boolean first) {
		int[] candidates = new int[128];
		int count = 0;
		int own = sideMask(side);
		for (int sq = 0; sq < 256; sq++) {
			if ((cells[sq] & own) != 0) {
				count = generate(sq, candidates, count);
			}
		}
		int n = 0;
		int captures = 0;
		for (int i = 0; i < count; i++) {
			play(candidates[i]);
			boolean legal = !isAttacked(side ^ 1);
			undo();
			if (legal) {
				list[n] = candidates[i];
				if (cells[toSquare(candidates[i])] != 0) {
					list[n] = list[captures];
					list[captures++] = candidates[i];
				}
				if (++n == 1 && first) {
					break;
				}
			}
		}
		return n;
	}

	/** Material from the side to move's view; a pawn past the river counts double. */
	private int evaluate() {
		int score = 0;
		for (int sq = 0; sq < 256; sq++) {
			int piece = cells[sq];
			if (piece != 0) {
				int value = VALUES[piece & 7];
				if ((piece & 7) == 7 && !onOwnHalf(sq, piece >> 4)) {
					value *= 2;
				}
				score += (piece >> 4) == side ? value : -value;
			}
		}
		return score;
	}

	/**
	 * Alpha-beta search of depth plies from the side to move. Returns the best move when its
	 * score is a mate score (beyond +-900), else 0.
	 */
	public int search(int depth) {
		int[] list = new int[128];
		int n = legalMoves(list, false);
		int alpha = -MATE - 1;
		best = 0;
		rootCount = n;
		for (int i = 0; i < n; i++) {
			play(list[i]);
			rootMoves[i] = list[i];
			rootScores[i] = -alphaBeta(depth - 1, -MATE - 1, -alpha, 1);
			undo();
			if (rootScores[i] > alpha) {
				alpha = rootScores[i];
				best = list[i];
			}
		}
		return alpha > 900 || alpha < -900 ? best : 0;
	}

	private int alphaBeta(int depth, int alpha, int beta, int ply) {
		if (depth <= 0) {
			return isOver() ? ply - MATE : evaluate();
		}
		int[] list = new int[128];
		int n = legalMoves(list, false);
		if (n == 0) {
			return ply - MATE;
		}
		for (int i = 0; i < n; i++) {
			play(list[i]);
			int score = -alphaBeta(depth - 1, -beta, -alpha, ply + 1);
			undo();
			if (score >= beta) {
				return score;
			}
			if (score > alpha) {
				alpha = score;
			}
		}
		return alpha;
	}

	/** The score that the last search gave the move, from the side to move's view. */
	public int scoreOf(int move) {
		for (int i = 0; i < rootCount; i++) {
			if (rootMoves[i] == move) {
				return rootScores[i];
			}
		}
		return 0;
	}
}
