package com.dorvolio;

/**
 * The computer player: searches its board for the side to move.
 */
public final class GameState {
	public BoardIndex board;
	/** The move the last think() chose, 0 when there is none. */
	public int pick;

	/** Leaves the best move for the side to move in pick, deeper with level (0..2). */
	public void think(int level) {
		board.search(level + 2);
		pick = board.best;
	}
}
