package com.dorvolio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * What outlives a game, in the phone's record stores: the settings, the campaign's progress and
 * results per opponent, and three save slots.
 */
public final class SaveStore {
	/** Games and wins per opponent. */
	private static int[][] results = new int[9][2];

	public boolean[] used = new boolean[3];
	/** When each slot was saved: year, month, day, hour, minute. */
	public int[][] dates = new int[3][5];
	public int[] endgames = new int[3];
	public int[] opponents = new int[3];
	public byte[] maps = new byte[3];
	public int[] blackPicks = new int[3];
	public byte[] removalsLeft = new byte[3];
	public boolean[] flips = new boolean[3];
	public boolean[] hardFlags = new boolean[3];
	public int[] levels = new int[3];
	/** The side to move of each saved game. */
	public int[] sides = new int[3];
	public byte[][] boards = new byte[3][];
	private GameState core;

	public SaveStore() {
		refresh();
	}

	public SaveStore(GameState core) {
		this.core = core;
		refresh();
	}

	/** Reads the three slots again. */
	public void refresh() {
		for (int i = 0; i < 3; i++) {
			DataInputStream in = read("slot" + (i + 1));
			used[i] = in != null;
			if (in == null) {
				continue;
			}
			try {
				for (int k = 0; k < 5; k++) {
					dates[i][k] = in.readInt();
				}
				endgames[i] = in.readInt();
				opponents[i] = in.readInt();
				maps[i] = in.readByte();
				blackPicks[i] = in.readInt();
				removalsLeft[i] = in.readByte();
				flips[i] = in.readBoolean();
				hardFlags[i] = in.readBoolean();
				levels[i] = in.readInt();
				sides[i] = in.readInt();
				BoardScreen.isNewGame[i] = in.readBoolean();
				boards[i] = new byte[256];
				in.readFully(boards[i]);
				BoardScreen.campaignSlots[i] = opponents[i] != -1;
			} catch (IOException e) {
				used[i] = false;
				GraphicsUtil.printError(e);
			}
		}
	}

	/** Stores the game of this store's core in slot 1..3. */
	public void save(int slot, byte mapIndex, int blackPick) {
		Calendar now = Calendar.getInstance();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(now.get(Calendar.YEAR));
			out.writeInt(now.get(Calendar.MONTH) + 1);
			out.writeInt(now.get(Calendar.DAY_OF_MONTH));
			out.writeInt(now.get(Calendar.HOUR_OF_DAY));
			out.writeInt(now.get(Calendar.MINUTE));
			out.writeInt(ChessCanvas.startIndex);
			out.writeInt(ChessCanvas.selectedIndex);
			out.writeByte(mapIndex);
			out.writeInt(blackPick);
			out.writeByte(BoardScreen.removalsLeft);
			out.writeBoolean(BoardScreen.flipped);
			out.writeBoolean(ChessCanvas.hardMode);
			out.writeInt(core.board.level);
			out.writeInt(core.board.side);
			out.writeBoolean(ChessCanvas.newGame);
			out.write(core.board.cells);
		} catch (IOException e) {
			GraphicsUtil.printError(e);
		}
		write("slot" + slot, bytes);
	}

	/** The settings {computerFirst, playMode, phoneLevel, sound off}, all 0 when none are stored. */
	public static int[] loadSettings() {
		int[] settings = new int[4];
		DataInputStream in = read("settings");
		try {
			for (int i = 0; in != null && i < 4; i++) {
				settings[i] = in.readInt();
			}
		} catch (IOException e) {
			GraphicsUtil.printError(e);
		}
		return settings;
	}

	public static void saveSettings(int[] settings) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < 4; i++) {
				out.writeInt(settings[i]);
			}
		} catch (IOException e) {
			GraphicsUtil.printError(e);
		}
		write("settings", bytes);
	}

	/** Reads back the campaign's progress and the results per opponent. */
	public static void init() {
		DataInputStream in = read("progress");
		if (in == null) {
			return;
		}
		try {
			for (int i = 0; i < 54; i++) {
				BoardScreen.campaignWins[i / 27][i % 27] = in.readBoolean();
			}
			for (int i = 0; i < 9; i++) {
				results[i][0] = in.readInt();
				results[i][1] = in.readInt();
			}
		} catch (IOException e) {
			GraphicsUtil.printError(e);
		}
	}

	/** Stores the campaign's progress and the results per opponent. */
	public static void flush() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < 54; i++) {
				out.writeBoolean(BoardScreen.campaignWins[i / 27][i % 27]);
			}
			for (int i = 0; i < 9; i++) {
				out.writeInt(results[i][0]);
				out.writeInt(results[i][1]);
			}
		} catch (IOException e) {
			GraphicsUtil.printError(e);
		}
		write("progress", bytes);
	}

	/** Counts a game against opponent role (0..8), and a win when won. */
	public static void recordResult(int role, boolean won) {
		results[role][0]++;
		if (won) {
			results[role][1]++;
		}
		flush();
	}

	/** {games, wins} against opponent role. */
	public static int[] resultsOf(int role) {
		return results[role];
	}

	/** The record of a store, null when it holds none. */
	private static DataInputStream read(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			byte[] record = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return record == null ? null : new DataInputStream(new ByteArrayInputStream(record));
		} catch (Exception e) {
			GraphicsUtil.printError(e);
			return null;
		}
	}

	private static void write(String name, ByteArrayOutputStream bytes) {
		try {
			byte[] record = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, record, 0, record.length);
			} else {
				store.addRecord(record, 0, record.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			GraphicsUtil.printError(e);
		}
	}
}
