/*
 * Runs one Chinese chess game (a 9 by 10 board, red against black) on a single screen. paintBoard
 * draws each frame from the fields and advances every animation counter, and handleInput reads the
 * host's keys and changes those same fields. On the board, the select key either selects an own
 * piece and marks its targets in highlight, or calls tryMoveTo. tryMoveTo is followed by
 * playComputerTurn, which checks checkGameOver, asks core.think for a reply on the shared
 * core.board and checks again. Overlays are flags tested in a fixed order in both methods. Several
 * waits repaint and sleep until paintBoard clears an animation flag, so they rely on painting
 * running while input handling sleeps.
 */
package com.dorvolio;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The in-game board screen: draws the board and its overlays and handles the player's input.
 */
public final class BoardScreen {

    /** Check counters; they drive the glow and fire drawn on each king. */
    private byte redThreats;
    /**
     * Like redThreats, which counts checks given to red's king (piece 9), this counts checks given
     * to black's king (piece 17). Both stop rising at 10 and are cleared by resetBoard.
     */
    private byte blackThreats;

    /** Removed pieces as (move count, square, piece) string triples, used to put them back on undo. */
    private Vector removalRecords = new Vector();
    private Image image = null;
    /** When set, the board is shown from the other side and the computer moves first. */
    public static boolean flipped = false;
    /**
     * Search level copied from the host in the constructor and passed to core.think() both for the
     * computer's move and for the hint.
     */
    public int phoneLevel = 0;
    /** Cursor of the game-over menu; negative while the result banner is shown. */
    public int resultCursor = 0;
    /**
     * Static, so every BoardScreen shares it; resetBoard closes it. While it is set, paintBoard
     * draws the full-screen pause menu and handleInput sends keys to it.
     */
    public static boolean pauseMenuOpen = false;
    /** True while the save slot screen is shown. */
    private boolean inSaveSlots;
    /**
     * Index of a new-game point, or -1. When set, it chooses the row-1 slot in campaignWins and
     * the recordResult index newIndex % 9.
     */
    public int newIndex = -1;
    /**
     * Counts computer turns since the last reset. playComputerTurn reads it before raising it, so
     * with flipped set the computer's opening turn leaves take-back off.
     */
    private int moveNumber = 0;
    /** True once the player may take back a move. */
    public static boolean takeBackAllowed = false;
    public boolean checkGameOver;
    private boolean replay = false;
    /**
     * Red's portrait index 0..8 in a free game; it picks the gametx cell at column pick % 3, row
     * pick / 3.
     */
    private int redPick = 0;
    /**
     * Black's portrait index; in campaign games it is ChessCanvas.selectedIndex. It also picks
     * black's 16 px row in the name sheet and is passed to records.save. A value of 4 adds a
     * two-second pause after a computer capture.
     */
    public int blackPick = 0;
    /**
     * Save slots built on core. drawSaveSlots reads its used, dates, endgames and hardFlags
     * arrays, and refresh() is called before the slot list is shown and after each save.
     */
    private SaveStore records;
    private Random rng = new Random();
    /** Squares the selected piece can move to (1 = target). */
    private int[][] highlight = new int[9][10];
    private boolean needRedraw = true;
    /** Index of the map level being played, or -1 if this is not a map level. */
    public int level = -1;
    /**
     * Used only for the check-banner shake; rng is used only to choose portraits in the
     * constructor.
     */
    private Random animRng;
    /** A campaign game: red shows the hero that the player chose. */
    private boolean campaignGame;
    /**
     * Number appended to "bobg" to choose the background image; resetBoard sets it to 1.
     */
    private byte background;
    /**
     * Blink counter for the last-move and selected markers while selectBlink is set. It runs 1..9
     * then 0, and the markers are hidden only on 9, so one frame in ten.
     */
    private byte selectTick;
    /**
     * False during the intro countdown. Until paintBoard sets it, handleInput returns before the
     * result menu, save slots, pause menu, action bar and board.
     */
    private boolean boardActive;
    /**
     * Frames left of the opening. paintBoard draws only the pieces and decrements it each frame. A
     * screen built from saved cells starts at 0 and skips the intro.
     */
    private int introTicks = 35;
    /**
     * Frame of the removal pointer: 0 for ticks 0..4, 1 for ticks 5..9, and 2 whenever a removable
     * enemy piece is under the cursor.
     */
    private byte pointerFrame;
    private byte pointerTick;
    /**
     * Set in hard mode when a take-back is asked. handleInput then accepts only the yes or no key
     * and ignores everything else.
     */
    private boolean askingUndo;
    /**
     * Which entry of messages is shown: 0 when no removals are left, 1 when a take-back is
     * refused.
     */
    private byte msgIndex;
    private String[] messages = {
            "已使用三次，请下局再使用",
            "只有您下子之后，方可悔棋"
    };
    /**
     * Static. While it is set, paintBoard draws messages[msgIndex] in the screen centre, and
     * handleInput uses the next isKeyPressed(4194079) only to dismiss it.
     */
    private static boolean showMessage;
    /** Frame counter for the selection-menu cursor. */
    private byte cursorAnim;
    /**
     * Counts capture-effect frames: 1..3 draw the first za frame, 4..5 the second, and 6 ends
     * attacking.
     */
    private byte attackFrame;
    /**
     * Shared by the check banner and the removal effect. Each counts it up from 0 and sets it back
     * to 0 when done, at 25 for the banner and at 12 for the removal.
     */
    private byte checkFrame;
    /** The save slots that hold a campaign game. */
    public static boolean[] campaignSlots = new boolean[3];
    /**
     * Per save slot: whether a campaign slot holds a new game rather than an endgame.
     * drawSaveSlots picks the second label of the slot from it.
     */
    public static boolean[] isNewGame = new boolean[3];
    /**
     * Shared by the save slots (0..2) and the pause menu (0..7). Each switch between the two sets
     * it, so it always starts inside the new range.
     */
    private int menuCursor = 0;
    /**
     * Pause entries are drawn at menuX - 5, their on/off marks at menuX + 23 and the cursor at
     * menuX - 18, so 155, 183 and 142 with 160.
     */
    private int menuX = 160;
    private byte redFireFrame;
    private byte blackFireFrame;
    /** Shake offset of the background while the check banner is shown. */
    private int shakeX;
    private int shakeY;
    /**
     * The name and portrait x positions below derive from this. For example, blackSlotX is 183 +
     * 60 = 243 before the pan offset and the 6 px added when drawing.
     */
    private int baseX = 60;
    private int redNameX = 55 + baseX;
    private int blackNameX = 130 + baseX;
    private int redSlotX = 12 + baseX;
    private int blackSlotX = 183 + baseX;
    /**
     * Advances only while the blinking piece is drawn, running 1..9 then 0. The piece is skipped
     * on 0, one frame in ten.
     */
    private int blinkTick;
    /**
     * Pixel position of the last capture or removal, taken from the cursor. The capture effect
     * draws at hitX - 14 or hitX - 20, and the removal effect at (hitX - 20, hitY - 15).
     */
    private int hitX;
    private int hitY;
    /**
     * True after a move that took a piece. It keeps tryMoveTo from playing the plain move sound.
     */
    private boolean capturing;
    /**
     * Set on a capture and cleared by paintBoard when the effect ends. tryMoveTo blocks until it
     * clears.
     */
    private boolean attacking;
    /**
     * Image names indexed by piece code. Red is 9..15 and black 17..23, each in the order k, a, b,
     * n, r, c, p. All other indices stay null.
     */
    private static final String[] pieceCodes = new String[24];

    /** The selected piece's square, 0 when nothing is selected. */
    private int selectedSquare;
    /**
     * 0 while playing, 1 or 2 once the game is over. Outcome 1 counts as a win in recordResult and
     * campaignWins, grays black's portrait and reads banner row 0. Outcome 2 grays red's portrait
     * and reads row 33.
     */
    public int outcome;
    /**
     * Pixel origin of display cell (0, 0). Cells are 27 px wide and 28 px high, so display column
     * 8 starts at 60 + 8 * 27 = 276.
     */
    private int boardX;
    private int boardY;
    /**
     * 0 before the first computer turn, 1 after one, 3 once the game is over. Board keys and the
     * select key are ignored while it is 2.
     */
    private int phase;
    private byte animFrame;
    /** The last move made (from -> to), or 0 when none. */
    private int lastMove;
    /**
     * Cursor in display coordinates (column 0..8, row 0..9). The board square is indexOf(col + 3,
     * row + 3), flipped when flipped is set.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Display position of each target while highlight is being filled; it holds the last target
     * afterwards.
     */
    private int targetCol = -1;
    private int targetRow = -1;
    /**
     * Set when a piece is removed. paintBoard plays the three-frame removal effect and clears it
     * at frame 12, which ends the wait in handleInput.
     */
    private boolean deleting;
    /**
     * Set by the hint so that the suggested move blinks; playComputerTurn clears it.
     */
    private boolean selectBlink;
    /**
     * While it is set, the check banner runs, direction keys are ignored, and playComputerTurn
     * waits before doing anything.
     */
    private boolean checkShown;
    /**
     * Board square of the selected piece that is drawn blinking. The select key sets it only when
     * that piece has at least one target.
     */
    private int blinkSquare = -1;
    /**
     * Row 0 marks map-level wins and row 1 new-game wins, with 27 slots each (9 per map).
     * checkGameOver advances the point once both rows are marked at pointIndex + 9 * mapIndex.
     */
    public static boolean[][] campaignWins = new boolean[2][27];
    /**
     * While it is set, the three-entry bar replaces the right soft-key box, up and down move
     * actionIndex, select runs the entry and back closes the bar.
     */
    private boolean inActionBar;
    /**
     * 0 is the hint, 1 the removal (which in hard mode ends the game) and 2 the take-back. Map
     * levels keep it at 1 or 2.
     */
    private byte actionIndex;
    /** True while the player picks an enemy piece to remove. */
    private boolean pickingTarget;
    /**
     * Cursor position stored on every direction-key pass. playComputerTurn moves the cursor to the
     * computer's target for its pause and then restores this position.
     */
    private int savedCol;
    private int savedRow;
    ChessCanvas host;
    /**
     * Removals left in this game, kept static. resetBoard sets 3 and each removal takes one. Only
     * the unflipped take-back gives one back, up to 3.
     */
    public static byte removalsLeft;
    /**
     * Holds the board (core.board) and the search; think() leaves its chosen move in core.pick.
     */
    public GameState core;

    static {
        pieceCodes[9] = "rk";
        pieceCodes[10] = "ra";
        pieceCodes[11] = "rb";
        pieceCodes[12] = "rn";
        pieceCodes[13] = "rr";
        pieceCodes[14] = "rc";
        pieceCodes[15] = "rp";

        // Each black code is its red counterpart plus 8.
        pieceCodes[17] = "bk";
        pieceCodes[18] = "ba";
        pieceCodes[19] = "bb";
        pieceCodes[20] = "bn";
        pieceCodes[21] = "br";
        pieceCodes[22] = "bc";
        pieceCodes[23] = "bp";
    }
    private static Image[] pieceImages;

    static {
        // Each index holds the image for that piece code, so drawPieces can index by the cell
        // value directly. Any load failure aborts class initialisation with a RuntimeException.
        pieceImages = new Image[24];
        try {
            for (int i = 0; i < 24; i++) {
                if (pieceCodes[i] == null) {
                    pieceImages[i] = null;
                } else {
                    pieceImages[i] = GraphicsUtil.loadImage(pieceCodes[i]);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Builds a game for a map level (level >= 0), a campaign point (ChessCanvas.selectedIndex >=
     * 0) or a free game (both -1). When cells is given, it replaces the starting position.
     * Portraits come from Math.abs(nextInt() % 9), so 0..8. When red matches black, red is drawn
     * only once more, so the two can still be equal.
     */
    public BoardScreen(ChessCanvas host, int level, boolean replay, byte[] cells) {
        this.animRng = new Random();
        this.host = host;
        this.level = level;
        this.replay = replay;
        if (this.level == -1 && ChessCanvas.selectedIndex == -1) {
            campaignGame = false;
            redPick = Math.abs(rng.nextInt() % 9);
            blackPick = Math.abs(rng.nextInt() % 9);
            if (redPick == blackPick) {
                redPick = Math.abs(rng.nextInt() % 9);
            }
        } else {
            // Black's portrait comes from the chosen index. In campaign games paintBoard takes
            // red's picture and name from host.mapIndex instead.
            blackPick = ChessCanvas.selectedIndex;
            campaignGame = true;
            redPick = Math.abs(rng.nextInt() % 9);
            if (redPick == blackPick) {
                redPick = Math.abs(rng.nextInt() % 9);
            }
        }
        // Map levels always show the board unflipped. Free games take the side from
        // host.computerFirst.
        if (this.level != -1) {
            flipped = false;
        } else {
            flipped = this.host.computerFirst;
        }
        this.phoneLevel = this.host.phoneLevel;
        this.core = new GameState();
        this.core.board = new BoardIndex();
        // records is built on this core, so saves read the board this screen plays on.
        this.records = new SaveStore(this.core);
        // resetBoard lays out the position and sets introTicks back to 35, so the saved cells and
        // introTicks = 0 below must come after it.
        resetBoard();
        if (cells != null) {
            introTicks = 0;
            core.board.cells = cells;
        }
    }

    /**
     * Puts all per-game state back: threat counters, removals, take-back, cursor at display cell
     * (7, 7), marks, intro and result countdowns, and outcome. A free game lays out the position
     * with the host's handicaps via setup(), and a map level uses load(level). It is called from
     * the constructor, from replay in the result menu and from restart in the pause menu.
     */
    private void resetBoard() {
        background = 1;
        redThreats = 0;
        blackThreats = 0;
        removalsLeft = 3;
        moveNumber = 0;
        takeBackAllowed = false;
        if (level == -1) {
            core.board.setup(host.nineHandicap, host.chariotHandicap, host.horseHandicap, host.cannonHandicap);
        } else {
            core.board.load(level);
        }
        savedRow = 7;
        savedCol = 7;
        cursorRow = 7;
        cursorCol = 7;
        lastMove = 0;
        selectedSquare = 0;
        // The last game's removals, move targets and marked piece go with it.
        removalRecords.removeAllElements();
        highlight = new int[9][10];
        blinkSquare = 0;
        pickingTarget = false;
        boardX = 60;
        boardY = 26;
        phase = 0;
        animFrame = 0;
        needRedraw = true;
        introTicks = 35;
        pauseMenuOpen = false;
        menuCursor = 0;
        // -30 starts the countdown that paintBoard runs under the result banner before the result
        // menu opens.
        resultCursor = -30;
        outcome = 0;
    }

    /**
     * Draws one frame and advances every animation counter, so all frame timings below count paint
     * calls. Unless the result menu is open, it draws the background, portraits, names and soft
     * keys, then the intro or the board with its marks, cursor and result banner. After those come
     * the pause menu, save slots, check banner, capture and removal effects, message and take-back
     * question, each painted over the ones before.
     */
    protected final void paintBoard(Graphics graphics) {
        // With resultCursor at 0 or above, only the result menu is drawn. Its cursor sits at 66 + 30
        // px per entry.
        if (resultCursor >= 0) {
            graphics.setColor(208, 159, 110);
            graphics.fillRect(0, 0, 360, 360);
            graphics.drawImage(GraphicsUtil.loadImage("kuang2"), (360 - GraphicsUtil.loadImage("kuang2").getWidth()) / 2, 33, 0);
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 25, 0, 25, 13, 0, 167, 38);
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("option"), 0, 0, 7, 13, 0, 88, 66 + this.resultCursor * 30);
            // Entry 0 (y 66) leaves and entry 1 (y 96) plays again, matching handleInput. The
            // cursor at 66 + 30 * resultCursor lands on one of them.
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 0, 26, 51, 13, 0, 101, 66);
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 0, 52, 51, 13, 0, 101, 96);
            graphics.drawImage(GraphicsUtil.loadImage("kuang"), 0, 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 343);
            return;
        }
        graphics.setColor(208, 159, 110);
        graphics.fillRect(0, 0, 360, 360);
        // Centred horizontally, plus the pan and shake offsets. Every top-bar element adds panX +
        // 360, so each sits at its base x when panX is -360.
        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("bobg" + this.background), 0, 0, GraphicsUtil.loadImage("bobg" + this.background).getWidth(), GraphicsUtil.loadImage("bobg" + this.background).getHeight(), 0, (360 - GraphicsUtil.loadImage("bobg" + this.background).getWidth()) / 2 + this.host.panX + 360 + this.shakeX, 5 + this.shakeY);
        graphics.setColor(255, 255, 0);
        if (!this.campaignGame) {
            // gametx is a 3 by 3 sheet with 31 x 29 px steps; for example pick 5 reads column 2,
            // row 1, so source (62, 29).
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("gametx"), this.redPick % 3 * 31, this.redPick / 3 * 29, 32, 30, 0, this.redSlotX + 360 + this.host.panX + 6, 8);
        } else {
            // In campaign games, red's picture is column mapIndex of gametx02.
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("gametx02"), this.host.mapIndex * 31, 0, 32, 30, 0, 372 + this.host.panX + 6, 8);
        }

        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("gametx"), this.blackPick % 3 * 31, this.blackPick / 3 * 29, 32, 30, 0, this.blackSlotX + 360 + this.host.panX + 6, 8);
        // Outcome 1 grays black's portrait and outcome 2 grays red's, by drawing the gray sheet
        // over it.
        if (this.outcome == 1) {
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("gametxgray"), this.blackPick % 3 * 31, this.blackPick / 3 * 29, 32, 30, 0, this.blackSlotX + 360 + this.host.panX + 6, 8);
        } else if (this.outcome == 2) {
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("gametxgray"), this.redPick % 3 * 31, this.redPick / 3 * 29, 32, 30, 0, this.redSlotX + 360 + this.host.panX + 6, 8);
        }

        if (!this.campaignGame) {
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("name1"), 0, 0, GraphicsUtil.loadImage("name1").getWidth(), GraphicsUtil.loadImage("name1").getHeight(), 0, this.redNameX + 360 + this.host.panX + 6, 11);
        } else {
            // mingzi holds three names stacked vertically, and mapIndex chooses which third is
            // drawn.
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("mingzi"), 0, GraphicsUtil.loadImage(
                    "mingzi").getHeight() / 3 * this.host.mapIndex, GraphicsUtil.loadImage("mingzi").getWidth(), GraphicsUtil.loadImage(
                    "mingzi").getHeight() / 3, 0, this.redNameX + 360 + this.host.panX + 6, 11);
        }

        // In hard mode black's name uses the same name1 image as red's in a free game. Otherwise
        // black's 43 x 16 name is row blackPick of the name sheet.
        if (ChessCanvas.hardMode) {
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("name1"), 0, 0, GraphicsUtil.loadImage("name1").getWidth(), GraphicsUtil.loadImage("name1").getHeight(), 0, this.blackNameX + 360 + this.host.panX + 6, 11);
        } else {
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("name"), 0, 16 * this.blackPick, 43, 16, 0, this.blackNameX + 360 + this.host.panX + 6, 11);
        }

        graphics.drawImage(GraphicsUtil.loadImage("kuang"), 0 + this.host.panX + 360, 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("cd"), 0, 0, 26, 13, 0, 12 + this.host.panX + 360, 343);
        // The right soft-key box is left out while the action bar draws its own column there.
        if (!this.inActionBar) {
            graphics.drawImage(GraphicsUtil.loadImage("kuang"), 360 - GraphicsUtil.loadImage("kuang").getWidth() + this.host.panX + 360, 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("cd"), 0, 13, 26, 13, 0, 323 + this.host.panX + 360, 343);
        }

        // During the intro only the pieces are drawn, and boardActive stays false so handleInput
        // ignores the board.
        if (this.introTicks != 0) {
            this.boardActive = false;
            drawPieces(graphics);
            // The st sprite shows only in the last 24 ticks and only once the pan has reached
            // -360. Every 4 ticks it switches between two 67 px frames and moves 6 px left; for
            // example introTicks 20 gives frame 1 at x 170.
            if (this.introTicks < 25 && this.host.panX == -360) {
                GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("st"), 67 * (this.introTicks / 4 % 2), 0, 67, 49, 0, 140 + this.introTicks / 4 * 6, 128);
            }

            --this.introTicks;
            return;
        }

        this.boardActive = true;
        // On the first board frame of a fresh game, a flipped board outside hard mode has the
        // computer open from inside this paint. playComputerTurn sets phase to 1 there, so this
        // happens once.
        if (this.phase == 0 && !this.host.loadedFromSave) {
            this.animFrame = 0;
            if (flipped && !ChessCanvas.hardMode) {
                playComputerTurn();
                return;
            }
        }

        drawPieces(graphics);

        // Target marks are drawn from highlight, which already holds display cells, so no flip is
        // needed here.
        for (int col = 0; col < 9; ++col) {
            for (int row = 0; row < 10; ++row) {
                if (this.highlight[col][row] == 1) {
                    graphics.drawImage(GraphicsUtil.loadImage("tishi"), this.boardX + col * 27, this.boardY + row * 28, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        drawActionBar(graphics);
        int moveFrom = 0;
        int moveTo = 0;
        // A last move, played or hinted, marks its from and to squares. The selected piece is
        // marked only when lastMove is 0.
        if (this.lastMove > 0) {
            moveFrom = BoardIndex.fromSquare(this.lastMove);
            moveTo = BoardIndex.toSquare(this.lastMove);
            // With selectBlink set, both markers are skipped on tick 9, one frame in ten.
            if (this.selectBlink) {
                this.selectTick = (byte) (++this.selectTick % 10);
                if (this.selectTick <= 8) {
                    drawOnCell(graphics, GraphicsUtil.loadImage("selected"), moveFrom, 0, 0);
                    drawOnCell(graphics, GraphicsUtil.loadImage("selected"), moveTo, 0, 0);
                }
            } else {
                drawOnCell(graphics, GraphicsUtil.loadImage("selected"), moveFrom, 0, 0);
                drawOnCell(graphics, GraphicsUtil.loadImage("selected"), moveTo, 0, 0);
            }
        } else if (this.selectedSquare > 0) {
            if (this.selectBlink) {
                this.selectTick = (byte) (++this.selectTick % 10);
                if (this.selectTick <= 8) {
                    drawOnCell(graphics, GraphicsUtil.loadImage("selected2"), this.selectedSquare, 0, 0);
                }
            } else {
                drawOnCell(graphics, GraphicsUtil.loadImage("selected2"), this.selectedSquare, 0, 0);
            }
        }

        // Board square under the cursor. It is compared with moveFrom, moveTo and selectedSquare,
        // which are board squares too.
        int cursor = BoardIndex.indexOf(this.cursorCol + 3, this.cursorRow + 3);
        if (flipped) {
            cursor = BoardIndex.flip(cursor);
        }

        if (cursor != moveFrom && cursor != moveTo && cursor != this.selectedSquare) {
            // While a removal target is being picked, the three-frame biao pointer replaces the
            // hand. Its frame follows pointerTick unless an enemy piece sits under it.
            if (this.pickingTarget) {
                this.pointerTick = (byte) (++this.pointerTick % 10);
                if (this.pointerTick < 5) {
                    this.pointerFrame = 0;
                } else if (this.pointerTick < 10) {
                    this.pointerFrame = 1;
                }

                int cursorSquare = BoardIndex.indexOf(this.cursorCol + 3, this.cursorRow + 3);
                if (flipped) {
                    cursorSquare = BoardIndex.flip(cursorSquare);
                }

                byte piece = this.core.board.cells[cursorSquare];
                if (flipped) {
                    // Kings are excluded by the strict lower bounds, > 9 and > 17. Only red 10..15
                    // when flipped, or black 18..23 otherwise, light frame 2, which matches what
                    // the select key accepts for removal.
                    if (piece != 0 && piece > 9 && piece <= 15) {
                        this.pointerFrame = 2;
                    }
                } else if (piece != 0 && piece > 17 && piece <= 23) {
                    this.pointerFrame = 2;
                }

                // Flipping cursor back gives the display cell the cursor is on. hitX and hitY keep
                // the mark's corner for the removal effect.
                int shown = flipped ? BoardIndex.flip(cursor) : cursor;
                int markX = this.boardX + (BoardIndex.colOf(shown) - 3) * 27 + 4;
                int markY = this.boardY + (BoardIndex.rowOf(shown) - 3) * 28 + 2;
                this.hitX = markX;
                this.hitY = markY;
                GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("biao"), this.pointerFrame * GraphicsUtil.loadImage("biao").getWidth() / 3, 0, GraphicsUtil.loadImage("biao").getWidth() / 3, GraphicsUtil.loadImage("biao").getHeight(), 0, markX - 2, markY - 2);
            } else {
                // The hand is drawn 5 px right and 10 px down of the cell's corner.
                drawOnCell(graphics, GraphicsUtil.loadImage("shou"), cursor, 5, 10);
            }
        } else if (this.pickingTarget) {
            this.pointerTick = (byte) (++this.pointerTick % 10);
            if (this.pointerTick < 5) {
                this.pointerFrame = 0;
            } else if (this.pointerTick < 10) {
                this.pointerFrame = 1;
            }

            int cursorSquare = BoardIndex.indexOf(this.cursorCol + 3, this.cursorRow + 3);
            if (flipped) {
                cursorSquare = BoardIndex.flip(cursorSquare);
            }

            byte piece = this.core.board.cells[cursorSquare];
            if (flipped) {
                if (piece != 0 && piece > 9 && piece <= 15) {
                    this.pointerFrame = 2;
                }
            } else if (piece != 0 && piece > 17 && piece <= 23) {
                this.pointerFrame = 2;
            }

            int shown = flipped ? BoardIndex.flip(cursor) : cursor;
            int markX = this.boardX + (BoardIndex.colOf(shown) - 3) * 27 + 4;
            int markY = this.boardY + (BoardIndex.rowOf(shown) - 3) * 28 + 2;
            this.hitX = markX;
            this.hitY = markY;
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("biao"), this.pointerFrame * GraphicsUtil.loadImage("biao").getWidth() / 3, 0, GraphicsUtil.loadImage("biao").getWidth() / 3, GraphicsUtil.loadImage("biao").getHeight(), 0, markX - 2, markY - 2);
        } else {
            drawOnCell(graphics, GraphicsUtil.loadImage("shou"), cursor, 5, 10);
        }

        // The result banner waits until the check banner has finished. Its row is 33 * (outcome -
        // 1), so outcome 2 reads row 33.
        if (this.phase != 2) {
            if (this.phase == 3 && !this.checkShown) {
                GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage(ChessCanvas.hardMode ? "RRover" : "over"), 0, 33 * (this.outcome - 1), 127, 33, 0, 116, 147);
                // resultCursor starts at -30 and is stepped up to 0, one a frame, so the result tune
                // starts once and the result menu opens after the banner. Outside hard mode only
                // outcome 1 plays the win tune; hard mode always plays it.
                if (this.resultCursor == -30) {
                    if (SoundPlayer.enabled) {
                        if (this.outcome != 1 && !ChessCanvas.hardMode) {
                            this.host.sound.play("/lose.mid", 1);
                        } else {
                            this.host.sound.play("/win.mid", 1);
                        }
                    }
                }

                if (this.resultCursor < 0) {
                    ++this.resultCursor;
                }
            }
        }

        // The pause menu and the save slots each fill the whole 360 x 360 screen, hiding the board
        // drawn above.
        if (pauseMenuOpen) {
            drawPauseMenu(graphics);
        }

        if (this.inSaveSlots) {
            drawSaveSlots(graphics, 0);
        }

        // checkFrame is raised before it is tested, so frames run 1..5 with the banner 10 px high,
        // 6..8 with it 10 px low and 9..11 centred. Frames 12..20 add the three jiangjun1 thirds
        // in turn, and 21..24 show the banner alone. At 25 everything resets and checkShown
        // clears, which releases playComputerTurn's wait.
        if (this.checkShown) {
            ++this.checkFrame;
            if (this.checkFrame < 6) {
                graphics.drawImage(GraphicsUtil.loadImage("jiangjun0"), 180 - GraphicsUtil.loadImage("jiangjun0").getWidth() / 2, 180 - GraphicsUtil.loadImage("jiangjun0").getHeight() / 2 - 10, 0);
            } else if (this.checkFrame < 9) {
                graphics.drawImage(GraphicsUtil.loadImage("jiangjun0"), 180 - GraphicsUtil.loadImage("jiangjun0").getWidth() / 2, 180 - GraphicsUtil.loadImage("jiangjun0").getHeight() / 2 + 10, 0);
            } else if (this.checkFrame < 12) {
                graphics.drawImage(GraphicsUtil.loadImage("jiangjun0"), 180 - GraphicsUtil.loadImage("jiangjun0").getWidth() / 2, 180 - GraphicsUtil.loadImage("jiangjun0").getHeight() / 2, 0);
            } else if (this.checkFrame < 15) {
                graphics.drawImage(GraphicsUtil.loadImage("jiangjun0"), 180 - GraphicsUtil.loadImage("jiangjun0").getWidth() / 2, 180 - GraphicsUtil.loadImage("jiangjun0").getHeight() / 2, 0);
                GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("jiangjun1"), 0, 0 * GraphicsUtil.loadImage("jiangjun1").getHeight() / 3, GraphicsUtil.loadImage("jiangjun1").getWidth(), GraphicsUtil.loadImage("jiangjun1").getHeight() / 3, 0, 180 - GraphicsUtil.loadImage("jiangjun1").getWidth() / 2, 180 - GraphicsUtil.loadImage("jiangjun1").getHeight() / 3 / 2);
                if (this.host.animationOn) {
                    // nextInt() % 3 ranges over -2..2, so the background jitters up to 2 px each
                    // way. This happens only with the animation on.
                    this.shakeX = animRng.nextInt() % 3;
                    this.shakeY = animRng.nextInt() % 3;
                }
            } else if (this.checkFrame < 18) {
                graphics.drawImage(GraphicsUtil.loadImage("jiangjun0"), 180 - GraphicsUtil.loadImage("jiangjun0").getWidth() / 2, 180 - GraphicsUtil.loadImage("jiangjun0").getHeight() / 2, 0);
                GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("jiangjun1"), 0, 1 * GraphicsUtil.loadImage("jiangjun1").getHeight() / 3, GraphicsUtil.loadImage("jiangjun1").getWidth(), GraphicsUtil.loadImage("jiangjun1").getHeight() / 3, 0, 180 - GraphicsUtil.loadImage("jiangjun1").getWidth() / 2, 180 - GraphicsUtil.loadImage("jiangjun1").getHeight() / 3 / 2);
                if (this.host.animationOn) {
                    this.shakeX = animRng.nextInt() % 3;
                    this.shakeY = animRng.nextInt() % 3;
                }
            } else if (this.checkFrame < 21) {
                graphics.drawImage(GraphicsUtil.loadImage("jiangjun0"), 180 - GraphicsUtil.loadImage("jiangjun0").getWidth() / 2, 180 - GraphicsUtil.loadImage("jiangjun0").getHeight() / 2, 0);
                GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("jiangjun1"), 0, 2 * GraphicsUtil.loadImage("jiangjun1").getHeight() / 3, GraphicsUtil.loadImage("jiangjun1").getWidth(), GraphicsUtil.loadImage("jiangjun1").getHeight() / 3, 0, 180 - GraphicsUtil.loadImage("jiangjun1").getWidth() / 2, 180 - GraphicsUtil.loadImage("jiangjun1").getHeight() / 3 / 2);
                if (this.host.animationOn) {
                    this.shakeX = animRng.nextInt() % 3;
                    this.shakeY = animRng.nextInt() % 3;
                }
            } else if (this.checkFrame < 25) {
                graphics.drawImage(GraphicsUtil.loadImage("jiangjun0"), 180 - GraphicsUtil.loadImage("jiangjun0").getWidth() / 2, 180 - GraphicsUtil.loadImage("jiangjun0").getHeight() / 2, 0);
                if (this.host.animationOn) {
                    this.shakeX = animRng.nextInt() % 3;
                    this.shakeY = animRng.nextInt() % 3;
                }
            } else {
                // Zeroing the shake puts the background back in place once the banner ends.
                this.shakeX = 0;
                this.shakeY = 0;
                this.checkFrame = 0;
                this.checkShown = false;
            }
        }

        // With animation off, attacking is cleared on the next frame without drawing, so
        // tryMoveTo's wait ends at once.
        if (this.host.animationOn) {
            if (this.attacking) {
                ++this.attackFrame;
                if (this.attackFrame < 4) {
                    GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("za"), 0, 0, 56, GraphicsUtil.loadImage("za").getHeight(), 0, this.hitX - 14, this.hitY - 26);
                } else if (this.attackFrame < 6) {
                    GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("za"), 62, 0, 68, GraphicsUtil.loadImage("za").getHeight(), 0, this.hitX - 20, this.hitY - 26);
                } else {
                    this.attackFrame = 0;
                    this.attacking = false;
                }
            }
        } else {
            this.attackFrame = 0;
            this.attacking = false;
        }

        // Frames 1..3, 4..7 and 8..11 draw the three thirds of delZa. Frame 12 clears deleting,
        // ending the wait in handleInput. It counts on checkFrame, the same counter the check
        // banner uses.
        if (this.deleting) {
            int effectX = this.hitX - 20;
            int effectY = this.hitY - 15;
            ++this.checkFrame;
            if (this.checkFrame < 4) {
                GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("delZa"), 0 * GraphicsUtil.loadImage("delZa").getWidth() / 3, 0, GraphicsUtil.loadImage("delZa").getWidth() / 3, GraphicsUtil.loadImage("delZa").getHeight(), 0, effectX, effectY);
            } else if (this.checkFrame < 8) {
                GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("delZa"), 1 * GraphicsUtil.loadImage("delZa").getWidth() / 3, 0, GraphicsUtil.loadImage("delZa").getWidth() / 3, GraphicsUtil.loadImage("delZa").getHeight(), 0, effectX, effectY);
            } else if (this.checkFrame < 12) {
                GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("delZa"), 2 * GraphicsUtil.loadImage("delZa").getWidth() / 3, 0, GraphicsUtil.loadImage("delZa").getWidth() / 3, GraphicsUtil.loadImage("delZa").getHeight(), 0, effectX, effectY);
            } else {
                this.checkFrame = 0;
                this.deleting = false;
            }
        }

        // Centred on the screen with the font's width and height.
        if (showMessage) {
            drawLabel(graphics, messages[msgIndex], 180 - GraphicsUtil.font.stringWidth(messages[msgIndex]) / 2, 180 - GraphicsUtil.font.getHeight() / 2);
        }

        // The question sits near the bottom, with the two answers in the bottom corners.
        if (this.askingUndo) {
            drawLabel(graphics, "是/否允许对家悔棋?", 180 - GraphicsUtil.font.stringWidth("是/否允许对家悔棋?") / 2, 300 - GraphicsUtil.font.getHeight() / 2);
            drawLabel(graphics, "是", 4, 356 - GraphicsUtil.font.getHeight());
            drawLabel(graphics, "否", 360 - GraphicsUtil.font.stringWidth("否") - 4, 356 - GraphicsUtil.font.getHeight());
        }
    }

    /**
     * Draws text on a rounded box: a black box 2 px larger on each side, then an inner box of a
     * second colour sized to the text, then the text in white, anchored top-left at (x, y).
     */
    private static void drawLabel(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.fillRoundRect(x - 2, y - 2, GraphicsUtil.font.stringWidth(text) + 4, GraphicsUtil.font.getHeight() + 4, 5, 5);
        graphics.setColor(4471868);
        graphics.fillRoundRect(x, y, GraphicsUtil.font.stringWidth(text), GraphicsUtil.font.getHeight(), 5, 5);
        graphics.setFont(GraphicsUtil.font);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Draws the action bar as a column over the right soft key: one kuang box per entry stacked
     * upward from the bottom, labels from the cd strip at y 301 + 21 * item, and an animated
     * cursor beside the chosen entry. Map levels skip entry 0. A label reads cd row 26 + 13 *
     * item, or 65 + 13 * item when chosen; in hard mode entry 1 reads 104, or 117 when chosen.
     */
    private void drawActionBar(Graphics graphics) {
        if (inActionBar) {
            for (int item = 0; item < 3; ++item) {
                if (!(level != -1 && item == 0)) {
                    graphics.drawImage(GraphicsUtil.loadImage("kuang"), 360 - GraphicsUtil.loadImage("kuang").getWidth() + this.host.panX + 360, 360 - GraphicsUtil.loadImage("kuang").getHeight() * 3 + item * GraphicsUtil.loadImage("kuang").getHeight(), 0);
                    if (this.actionIndex == item) {
                        if (ChessCanvas.hardMode && item == 1) {
                            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("cd"), 0, 104 + item * 13, 26, 13, 0, 323 + this.host.panX + 360, 301 + item * 21);
                        } else {
                            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("cd"), 0, 65 + item * 13, 26, 13, 0, 323 + this.host.panX + 360, 301 + item * 21);
                        }
                    } else if (ChessCanvas.hardMode && item == 1) {
                        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("cd"), 0, 91 + item * 13, 26, 13, 0, 323 + this.host.panX + 360, 301 + item * 21);
                    } else {
                        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("cd"), 0, 26 + item * 13, 26, 13, 0, 323 + this.host.panX + 360, 301 + item * 21);
                    }
                }
            }

            // cursorAnim cycles 0..4, one step per paint, and picks a fifth of the game_caozu
            // strip. The cursor sits 3 px above its entry, so entry 2 gives y 340.
            this.cursorAnim = (byte) (++this.cursorAnim % 5);
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("game_caozu"), GraphicsUtil.loadImage("game_caozu").getWidth() / 5 * this.cursorAnim, 0, GraphicsUtil.loadImage("game_caozu").getWidth() / 5, GraphicsUtil.loadImage("game_caozu").getHeight(), 0, 360 - GraphicsUtil.loadImage("kuang").getWidth() + this.host.panX + 360 + 5, 301 + 21 * this.actionIndex - 3);
            System.out.println(this.cursorAnim);
        }

    }

    /**
     * Draws the full-screen slot list: title, a frame at 66 + menuCursor * frame height, and a
     * line per slot. A used slot shows its save date and its kind; an empty one shows an empty
     * marker. A campaign slot adds the endgame name from host.endgameNames[records.endgames[slot]]
     * or a new-game label. Other used slots show one of two labels chosen by hardFlags.
     */
    private void drawSaveSlots(Graphics graphics, int mode) {
        graphics.setColor(208, 159, 110);
        graphics.fillRect(0, 0, 360, 360);
        graphics.drawImage(GraphicsUtil.loadImage("kuang2"), (360 - GraphicsUtil.loadImage("kuang2").getWidth()) / 2, 33, 0);
        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("rms"), 0, 0 * GraphicsUtil.loadImage("rms").getHeight() / 2, GraphicsUtil.loadImage("rms").getWidth(), GraphicsUtil.loadImage("rms").getHeight() / 2, 0, 167, 38);
        // The frame's height is also the row pitch of the slot text, so the frame always encloses
        // the slot at menuCursor.
        graphics.drawImage(GraphicsUtil.loadImage("rms_kuang"), 24, 66 + this.menuCursor * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
        graphics.setColor(16777215);
        graphics.setFont(GraphicsUtil.font);

        for (int slot = 0; slot < 3; ++slot) {
            if (this.records.used[slot]) {
                // Each used slot shows when it was saved, as year/month/day/hour:minute.
                graphics.drawString(this.records.dates[slot][0] + "/" + this.records.dates[slot][1] + "/" + this.records.dates[slot][2] + "/" + this.records.dates[slot][3] + ":" + this.records.dates[slot][4], 28, 68 + slot * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
                if (campaignSlots[slot]) {
                    graphics.drawString("独霸天下", 28, 68 + GraphicsUtil.font.getHeight() + slot * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
                    if (!isNewGame[slot]) {
                        graphics.drawString("残局-" + this.host.endgameNames[this.records.endgames[slot]], 28 + GraphicsUtil.font.stringWidth("独霸天下") + 4, 68 + GraphicsUtil.font.getHeight() + slot * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
                    } else {
                        graphics.drawString("新局", 28 + GraphicsUtil.font.stringWidth("独霸天下") + 4, 68 + GraphicsUtil.font.getHeight() + slot * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
                    }
                } else if (this.records.hardFlags[slot]) {
                    graphics.drawString("英雄对决", 28, 68 + GraphicsUtil.font.getHeight() + slot * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
                } else {
                    graphics.drawString("切磋研习", 28, 68 + GraphicsUtil.font.getHeight() + slot * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
                }
            } else {
                graphics.drawString("<空>", 28, 68 + slot * GraphicsUtil.loadImage("rms_kuang").getHeight(), 0);
            }
        }

        graphics.drawImage(GraphicsUtil.loadImage("kuang"), 0, 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 0, 0 * 13, 25, 13, 0, 12, 343);
        graphics.drawImage(GraphicsUtil.loadImage("kuang"), 360 - GraphicsUtil.loadImage("kuang").getWidth(), 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 0, 1 * 13, 25, 13, 0, 323, 343);
    }

    /**
     * Eight entries are spaced 25 px apart from y 61: five drawn one by one, then three by the
     * loop. The cursor at 61 + 25 * menuCursor uses the same spacing, so entry 7 sits at y 236.
     */
    private void drawPauseMenu(Graphics graphics) {
        graphics.setColor(208, 159, 110);
        graphics.fillRect(0, 0, 360, 360);
        graphics.drawImage(GraphicsUtil.loadImage("kuang2"), (360 - GraphicsUtil.loadImage("kuang2").getWidth()) / 2, 33, 0);
        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 25, 13, 25, 13, 0, 167, 38);
        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 0, 26, GraphicsUtil.loadImage("pause").getWidth(), 13, 0, this.menuX - 5, 61);
        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 0, 104, GraphicsUtil.loadImage("pause").getWidth(), 13, 0, this.menuX - 5, 86);
        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 0, 39, 26, 13, 0, this.menuX - 5, 111);
        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 0, 117, 26, 13, 0, this.menuX - 5, 136);
        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 0, 130, GraphicsUtil.loadImage("pause").getWidth(), 13, 0, this.menuX - 5, 161);
        // Items 2..4 read pause rows 26 + 13 * item and land at 126 + 25 * item + 10; for example
        // item 2 reads row 52 at y 186, right below entry 4 at 161.
        for (int item = 2; item < 5; ++item) {
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 0, 26 + item * 13, GraphicsUtil.loadImage("pause").getWidth(), 13, 0, this.menuX - 5, 126 + item * 25 + 10);
        }

        // The sound and animation marks sit on entries 2 and 3, the entries that toggle them.
        if (SoundPlayer.enabled) {
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 25, 39, 13, 13, 0, this.menuX + 28 - 5, 111);
        } else {
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 38, 39, 13, 13, 0, this.menuX + 28 - 5, 111);
        }

        if (this.host.animationOn) {
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 25, 39, 13, 13, 0, this.menuX + 28 - 5, 136);
        } else {
            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 38, 39, 13, 13, 0, this.menuX + 28 - 5, 136);
        }

        graphics.drawImage(GraphicsUtil.loadImage("kuang"), 0, 360 - GraphicsUtil.loadImage("kuang").getHeight(), 0);
        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("pause"), 0, 0, 25, 13, 0, 12, 343);
        // The cursor sits 13 px left of the entry labels.
        GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("option"), 0, 0, 7, 13, 0, this.menuX - 5 - 13, 61 + this.menuCursor * 25);
    }

    /**
     * Draws every piece on its display cell, 4 px up and left of the cell corner and shifted by
     * the pan. The selected piece (blinkSquare) is skipped one frame in ten, and kings get glow or
     * fire from the threat counters.
     */
    private void drawPieces(Graphics graphics) {
        this.needRedraw = true;
        if (this.needRedraw) {
            graphics.setColor(16777215);

            // Walks all 256 indices of the padded board array; only squares for which isOnBoard
            // holds and whose cell is positive are drawn.
            for (int square = 0; square < 256; ++square) {
                byte piece;
                if (BoardIndex.isOnBoard(square) && (piece = this.core.board.cells[square]) > 0) {
                    Image sprite = pieceImages[piece];
                    int shown = flipped ? BoardIndex.flip(square) : square;
                    int x = this.boardX + (BoardIndex.colOf(shown) - 3) * 27 - 4;
                    int y = this.boardY + (BoardIndex.rowOf(shown) - 3) * 28 - 4;
                    // Only the piece on blinkSquare blinks; all others are drawn every frame.
                    if (this.blinkSquare != square) {
                        graphics.drawImage(sprite, x + this.host.panX + 360, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        this.blinkTick = ++this.blinkTick % 10;
                        if (this.blinkTick != 0) {
                            graphics.drawImage(sprite, x + this.host.panX + 360, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                    // Kings glow after repeated checks and burn after five or more.
                    if (piece == 9) {
                        // Three or four checks show the glow sprite. Five or more also draw the
                        // four-frame fire 24 px above the king, at half speed by the check
                        // banner's frame count while the banner shows.
                        if (this.redThreats >= 3 && this.redThreats < 5) {
                            int kingSquare = flipped ? BoardIndex.flip(square) : square;
                            int kingX = this.boardX + (BoardIndex.colOf(kingSquare) - 3) * 27 - 4;
                            int kingY = this.boardY + (BoardIndex.rowOf(kingSquare) - 3) * 28 - 4;
                            graphics.drawImage(GraphicsUtil.loadImage("rkj"), kingX, kingY, 0);
                        } else if (this.redThreats >= 5) {
                            int kingSquare = flipped ? BoardIndex.flip(square) : square;
                            int kingX = this.boardX + (BoardIndex.colOf(kingSquare) - 3) * 27 - 4;
                            int kingY = this.boardY + (BoardIndex.rowOf(kingSquare) - 3) * 28 - 4;
                            if (this.checkShown) {
                                this.redFireFrame = (byte) (this.checkFrame / 2 % 4);
                            } else {
                                this.redFireFrame = (byte) (++this.redFireFrame % 4);
                            }

                            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("huo"), GraphicsUtil.loadImage("huo").getWidth() / 4 * this.redFireFrame, 0, GraphicsUtil.loadImage("huo").getWidth() / 4, GraphicsUtil.loadImage("huo").getHeight(), 0, kingX + 4, kingY - 24);
                            graphics.drawImage(GraphicsUtil.loadImage("rkj"), kingX, kingY, 0);
                        }
                    } else if (piece == 17) {
                        if (this.blackThreats >= 3 && this.blackThreats < 5) {
                            int kingSquare = flipped ? BoardIndex.flip(square) : square;
                            int kingX = this.boardX + (BoardIndex.colOf(kingSquare) - 3) * 27 - 4;
                            int kingY = this.boardY + (BoardIndex.rowOf(kingSquare) - 3) * 28 - 4;
                            graphics.drawImage(GraphicsUtil.loadImage("bkj"), kingX, kingY, 0);
                        } else if (this.blackThreats >= 5) {
                            int kingSquare = flipped ? BoardIndex.flip(square) : square;
                            int kingX = this.boardX + (BoardIndex.colOf(kingSquare) - 3) * 27 - 4;
                            int kingY = this.boardY + (BoardIndex.rowOf(kingSquare) - 3) * 28 - 4;
                            if (this.checkShown) {
                                this.blackFireFrame = (byte) (this.checkFrame / 2 % 4);
                            } else {
                                this.blackFireFrame = (byte) (++this.blackFireFrame % 4);
                            }

                            GraphicsUtil.drawRegion(graphics, GraphicsUtil.loadImage("huo"), GraphicsUtil.loadImage("huo").getWidth() / 4 * this.blackFireFrame, 0, GraphicsUtil.loadImage("huo").getWidth() / 4, GraphicsUtil.loadImage("huo").getHeight(), 0, kingX + 4, kingY - 24);
                            graphics.drawImage(GraphicsUtil.loadImage("bkj"), kingX, kingY, 0);
                        }
                    }
                }
            }

            this.needRedraw = false;
        }
    }

    /**
     * Draws image at a board square's display cell, 2 px up and left of the cell corner plus the
     * given offsets. The square is flipped here, so callers pass board squares.
     */
    private void drawOnCell(Graphics graphics, Image image, int square, int offsetX, int offsetY) {
        int shown = flipped ? BoardIndex.flip(square) : square;
        graphics.drawImage(image, boardX + (BoardIndex.colOf(shown) - 3) * 27 + offsetX - 2, boardY + (BoardIndex.rowOf(shown) - 3) * 28 + offsetY - 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Decides whether the game has ended and sets outcome; computerMoved tells whose move was just
     * made. On an end it records map or new-game wins, may move the host to the next point, and
     * flushes the saves. When moveCount is exactly 100 it also ends the game as outcome 2, without
     * a flush. playComputerTurn calls it before the computer thinks (false) and after its move
     * (true).
     */
    private boolean checkGameOver(boolean computerMoved) {
        int best = 0;
        // A positive search(3) result also ends the game, and a win that way is marked like a
        // mate. Its score, negated when the computer moved or, in hard mode, when red is to move,
        // chooses the outcome.
        if (this.core.board.isOver() || (best = this.core.board.search(3)) > 0) {
            if (best > 0) {
                int score = computerMoved || ChessCanvas.hardMode && this.core.board.side == 0 ? -this.core.board.scoreOf(best) : this.core.board.scoreOf(best);
                // Only a score below -900 gives outcome 1. For example, scoreOf(best) = 950 after
                // a computer move becomes -950 and gives 1, while 950 after the player's move
                // stays 950 and gives 2.
                if (score <= 900 && score < -900) {
                    this.outcome = 1;
                } else {
                    this.outcome = 2;
                }
            } else if (ChessCanvas.hardMode) {
                // A mate in hard mode: outcome 1 when side is 1, otherwise 2.
                this.outcome = this.core.board.side == 1 ? 1 : 2;
            } else {
                // A mate outside hard mode: if the computer's move made it, outcome 2, not counted
                // as a win; otherwise 1.
                this.outcome = computerMoved ? 2 : 1;
            }

            if (this.outcome == 1) {
                if (this.level != -1) {
                    // Wins are marked in 27 slots per row: level, which already counts 9 per
                    // mapIndex, or newIndex plus 9 per mapIndex. For example, map 2 point 4 is
                    // slot 22. Row 0 is for map levels and row 1 for new games.
                    campaignWins[0][this.level] = true;
                } else if (this.newIndex != -1) {
                    campaignWins[1][this.newIndex + 9 * this.host.mapIndex] = true;
                }
            }

            System.out.println("Can:" + (this.level + 9 * this.host.mapIndex));
            System.out.println("Xin:" + (this.newIndex + 9 * this.host.mapIndex));
            // Once both rows are marked at the current point, pointIndex and selectedIndex step on
            // modulo 9 (8 becomes 0). The host's offset and arrival flags are then reset for the
            // next point.
            if (campaignWins[0][this.host.pointIndex + 9 * this.host.mapIndex] && campaignWins[1][this.host.pointIndex + 9 * this.host.mapIndex]) {
                System.out.println("移动棋子");
                this.host.pointIndex = ++this.host.pointIndex % 9;
                ChessCanvas.selectedIndex = ++ChessCanvas.selectedIndex % 9;
                this.host.offsetsPending = true;
                this.host.needRecalc = true;
                this.host.arrivedX = false;
                this.host.arrivedY = false;
                this.host.pieceArrived = false;
            }

            SaveStore.flush();
            return true;
        } else {
            // Checked only when the position has not ended; 100 moves ends the game as outcome 2.
            if (this.core.board.moveCount == 100) {
                this.outcome = 2;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Plays the player's move if the board allows it, then runs the capture effect, the check
     * banner and counter or the move sound, and clears the selection. Returns false without
     * changing anything when the move is not selectable or not legal.
     */
    private boolean tryMoveTo(int move) {
        if (this.core.board.isSelectable(move)) {
            // Read before playIfLegal runs, so it holds whatever stood on the target.
            byte captured = this.core.board.cells[BoardIndex.toSquare(move)];
            if (this.core.board.playIfLegal(move)) {
                this.capturing = false;
                if (captured > 0) {
                    this.capturing = true;
                    this.attacking = true;

                    // The cursor's display cell is the target just chosen, so the effect lands
                    // there; for example cursor column 4 gives hitX 60 + 4 * 27 = 168.
                    int square = BoardIndex.indexOf(this.cursorCol + 3, this.cursorRow + 3);
                    this.hitX = this.boardX + (BoardIndex.colOf(square) - 3) * 27;
                    this.hitY = this.boardY + (BoardIndex.rowOf(square) - 3) * 28;
                    // Blocks this thread until paintBoard clears attacking. That happens after six
                    // frames, or on the first frame when the animation is off. The loop only ends
                    // if painting runs elsewhere while this thread sleeps.
                    while (this.attacking) {
                        try {
                            this.host.repaint();
                            Thread.sleep(80L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A check by the player's move raises the counter of the other king (red when
                // flipped, black otherwise), up to 10. A check takes the place of the move sound,
                // and a capture plays no sound here.
                if (this.core.board.isCheck()) {
                    this.checkShown = true;
                    if (flipped) {
                        if (this.redThreats < 10) {
                            ++this.redThreats;
                        }
                    } else if (this.blackThreats < 10) {
                        ++this.blackThreats;
                    }
                } else if (!this.capturing && SoundPlayer.enabled) {
                    this.host.sound.play("/down.mid", 1);
                }

                this.selectedSquare = 0;
                this.lastMove = move;
                return true;
            }
        }

        return false;
    }

    /**
     * Runs the computer's turn. It waits for the check banner, returns false if the position has
     * already ended, allows take-back and thinks. Outside hard mode it then plays core.pick with
     * its capture effect, banner and counter. After that it repaints, pauses 500 ms, puts the
     * cursor back and returns false if the computer's move ended the game. Callers in handleInput
     * then enter phase 3.
     */
    private boolean playComputerTurn() {
        this.selectBlink = false;

        // Repaints every 20 ms so the banner can run to its end, frame 25, which clears
        // checkShown.
        while (this.checkShown) {
            try {
                this.host.repaint();
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Checks first whether the player's last move ended the game.
        if (this.checkGameOver(false)) {
            return false;
        }

        // Take-back is allowed with each computer turn unless the game is over. When flipped, the
        // computer's opening turn (moveNumber 0) does not allow it.
        if (this.phase != 3 && flipped && this.moveNumber != 0) {
            takeBackAllowed = true;
        } else if (this.phase != 3 && !flipped) {
            takeBackAllowed = true;
        }

        ++this.moveNumber;
        this.core.think(this.phoneLevel);
        // In hard mode no move is played here; think() still runs, and then the repaint and pause
        // follow.
        if (!ChessCanvas.hardMode) {
            byte captured = this.core.board.cells[BoardIndex.toSquare(this.core.pick)];
            boolean legal = this.core.board.playIfLegal(this.core.pick);
            this.lastMove = this.core.pick;
            // Moves the cursor to the computer's target for the pause below; flipping turns the
            // board square into display coordinates.
            int target = BoardIndex.toSquare(this.lastMove);
            if (flipped) {
                target = BoardIndex.flip(target);
            }

            this.cursorCol = BoardIndex.colOf(target) - 3;
            this.cursorRow = BoardIndex.rowOf(target) - 3;
            if (legal) {
                this.capturing = false;
                if (captured > 0) {
                    this.capturing = true;
                    this.attacking = true;

                    int square = BoardIndex.indexOf(this.cursorCol + 3, this.cursorRow + 3);
                    this.hitX = this.boardX + (BoardIndex.colOf(square) - 3) * 27;
                    this.hitY = this.boardY + (BoardIndex.rowOf(square) - 3) * 28;
                }
            }

            this.phase = 1;
            this.animFrame = 0;
            this.needRedraw = true;
            if (this.core.board.isCheck()) {
                this.checkShown = true;
                // A check by the computer raises the counter of the player's king: black when
                // flipped, red otherwise.
                if (flipped) {
                    if (this.blackThreats < 10) {
                        ++this.blackThreats;
                    }
                } else if (this.redThreats < 10) {
                    ++this.redThreats;
                }
            } else if (this.capturing && this.blackPick == 4 && SoundPlayer.enabled) {
                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Shows the computer's move before the 500 ms pause.
        this.host.repaint();

        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Returns the cursor to where the player left it.
        this.cursorCol = this.savedCol;
        this.cursorRow = this.savedRow;
        return !this.checkGameOver(true);
    }

    /**
     * Handles one round of input. Overlay keys go through isKeyPressed, and direction keys are
     * read from keysDown by exact value. Several branches block by repainting and sleeping until
     * an animation flag clears. A successful move or removal runs the whole computer turn inside
     * this call.
     */
    protected final void handleInput() {
        // Input is checked in this order: game-over exit while only the banner shows, message,
        // take-back question, board activity, result menu, save slots, pause menu, action bar,
        // then the board. Each overlay consumes the key before the board sees it.
        if (this.phase == 3 && this.resultCursor < 0 && this.host.isKeyPressed(4194079)) {
            // Leaving from the banner skips the result menu and recordResult. It restores settings
            // in gameMode 1 and, the first time, raises unlockLevel from 0 to 1 and saves it.
            if (SoundPlayer.enabled) {
                this.host.sound.stop();
                this.host.sound.play("/back.mid", -1);
            }

            if (this.host.gameMode == 1) {
                this.host.restoreSettings();
            }

            if (ChessCanvas.unlockLevel == 0) {
                ChessCanvas.unlockLevel = 1;
                ChessCanvas.saveProgress();
            }

            this.host.setState((byte) 3);
            return;
        }
        if (showMessage && this.host.isKeyPressed(4194079)) {
            showMessage = false;
            return;
        }
        if (this.askingUndo) {
            // On yes, two steps are taken back. A removal on top of removalRecords is restored in
            // place of one of them.
            if (this.host.isKeyPressed(1048576)) {
                boolean restorePending = true;

                for (int step = 0; step < 2; ++step) {
                    if (removalRecords.size() > 0) {
                        // Each removal pushes three strings: the move count right after its
                        // passTurn(), the square, and the piece that stood there. If the top triple's
                        // count equals moveCount - 1, the latest step was a removal. In that case
                        // the piece is put back and the triple popped in place of one undo.
                        if (restorePending && Integer.parseInt((String) removalRecords.elementAt(removalRecords.size() - 3)) == this.core.board.moveCount - 1) {
                            this.core.board.cells[Integer.parseInt((String) removalRecords.elementAt(removalRecords.size() - 2))] = (byte) Integer.parseInt((String) removalRecords.elementAt(removalRecords.size() - 1));

                            for (int k = 0; k < 3; ++k) {
                                removalRecords.removeElementAt(removalRecords.size() - 1);
                            }

                            restorePending = false;
                            this.core.board.passTurn();
                            continue;
                        }
                        this.core.board.undo();
                    } else {
                        this.core.board.undo();
                    }
                }

                // The question closes on yes or no; while it is open, no other key is handled.
                this.askingUndo = false;
                this.inActionBar = false;
                return;
            }
            if (this.host.isKeyPressed(2097152)) {
                this.askingUndo = false;
                this.inActionBar = false;
            }
            return;
        }
        if (!this.boardActive) {
            return;
        }

        // Game-over menu: play again or leave.
        if (this.resultCursor >= 0) {
            // Two entries, so the cursor toggles between 0 and 1.
            if (this.host.isKeyPressed(66563)) {
                this.resultCursor = ++this.resultCursor % 2;
            }
            if (this.host.isKeyPressed(1056784)) {
                // The result is counted before a replay resets the board.
                if (this.level != -1) {
                    // level % 9 gives the point within its map; for example level 22 gives point
                    // 4.
                    SaveStore.recordResult(this.level % 9, this.outcome == 1);
                } else if (this.newIndex != -1) {
                    SaveStore.recordResult(this.newIndex % 9, this.outcome == 1);
                }
                // Entry 1 plays again on the same screen; resetBoard also puts resultCursor back
                // to -30.
                if (this.resultCursor == 1) {
                    if (SoundPlayer.enabled) {
                        this.host.sound.stop();
                    }
                    resetBoard();
                } else if (this.level == -1 && this.newIndex == -1) {
                    if (SoundPlayer.enabled) {
                        this.host.sound.stop();
                        this.host.sound.play("/back.mid", -1);
                    }
                    if (this.host.gameMode == 1) {
                        this.host.restoreSettings();
                    }
                    this.host.setState((byte) 3);
                } else {
                    if (SoundPlayer.enabled) {
                        this.host.sound.stop();
                        this.host.sound.play("/back.mid", -1);
                    }
                    this.host.setState((byte) 13);
                }
            }
            return;
        }

        // Save slot screen.
        if (this.inSaveSlots) {
            // Wraps over the three slots, so up from slot 0 goes to slot 2.
            if (this.host.isKeyPressed(65538)) {
                this.menuCursor = ++this.menuCursor % 3;
                return;
            }
            if (this.host.isKeyPressed(1025)) {
                this.menuCursor = (--this.menuCursor + 3) % 3;
                return;
            }
            if (this.host.isKeyPressed(1056784)) {
                // save() numbers slots 1..3, so cursor 0 saves slot 1. mapIndex and blackPick are
                // stored with it, and refresh() reloads the list so the new date shows.
                this.records.save(this.menuCursor + 1, this.host.mapIndex, this.blackPick);
                this.records.refresh();
                return;
            }
            // Back returns to the pause menu with its cursor on entry 1, the save entry.
            if (this.host.isKeyPressed(2097152)) {
                pauseMenuOpen = true;
                this.inSaveSlots = false;
                this.menuCursor = 1;
            }
            return;
        }

        // Pause menu.
        if (pauseMenuOpen) {
            // Wraps over the eight entries, so up from 0 goes to 7.
            if (this.host.isKeyPressed(65538)) {
                this.menuCursor = ++this.menuCursor % 8;
                return;
            }
            if (this.host.isKeyPressed(1025)) {
                this.menuCursor = (--this.menuCursor + 8) % 8;
                return;
            }
            if (this.host.isKeyPressed(1056784)) {
                switch (this.menuCursor) {
                    case 0:
                        // Entry 0 resumes play; the back tune the menu started is stopped.
                        pauseMenuOpen = false;
                        if (SoundPlayer.enabled) {
                            this.host.sound.stop();
                            return;
                        }
                        break;
                    case 1:
                        // Opens the slot list with fresh data and its cursor on slot 0.
                        this.records.refresh();
                        this.inSaveSlots = true;
                        pauseMenuOpen = false;
                        this.menuCursor = 0;
                        return;
                    case 2:
                        SoundPlayer.enabled = !SoundPlayer.enabled;
                        if (SoundPlayer.enabled) {
                            this.host.sound.play("/back.mid", -1);
                        } else {
                            this.host.sound.stop();
                        }
                        // The sound choice is saved. The animation choice below is not saved here.
                        this.host.saveSettings();
                        return;
                    case 3:
                        // Affects the check shake, the capture effect and nothing saved.
                        this.host.animationOn = !this.host.animationOn;
                        return;
                    case 4:
                        this.host.setState((byte) 23);
                        return;
                    case 5:
                        // resetBoard closes the menu and sets outcome to 0 before recordResult
                        // runs, so recordResult receives false here.
                        resetBoard();
                        if (SoundPlayer.enabled) {
                            this.host.sound.stop();
                        }
                        if (this.level != -1) {
                            SaveStore.recordResult(this.level % 9, this.outcome == 1);
                            return;
                        }
                        if (this.newIndex != -1) {
                            SaveStore.recordResult(this.newIndex % 9, this.outcome == 1);
                            return;
                        }
                        break;
                    case 6:
                        this.host.setState((byte) 22);
                        return;
                    case 7:
                        // Entry 7 records the game like leaving the result menu, then switches the
                        // host to state 100 and stops the sound.
                        if (this.level != -1) {
                            SaveStore.recordResult(this.level % 9, this.outcome == 1);
                        } else if (this.newIndex != -1) {
                            SaveStore.recordResult(this.newIndex % 9, this.outcome == 1);
                        }
                        this.host.setState((byte) 100);
                        ChessCanvas.stopSound();
                        break;
                    default:
                        break;
                }
            }
            return;
        }

        // In-game action bar: hint, remove a piece, take back.
        if (this.inActionBar) {
            // On map levels entry 0 is hidden, so up and down stay within 1 and 2: up from 1 wraps
            // to 2, and down from 2 wraps to 1.
            if (this.host.isKeyPressed(1025)) {
                if (this.level != -1) {
                    if (this.actionIndex > 1) {
                        this.actionIndex--;
                        return;
                    }
                    this.actionIndex = 2;
                    return;
                }
                this.actionIndex = (byte) ((--this.actionIndex + 3) % 3);
                return;
            }
            if (this.host.isKeyPressed(65538)) {
                if (this.level != -1) {
                    if (this.actionIndex < 2) {
                        this.actionIndex++;
                        return;
                    }
                    this.actionIndex = 1;
                    return;
                }
                this.actionIndex = (byte) (++this.actionIndex % 3);
                return;
            }
            // Runs the chosen entry; every entry also closes the bar.
            if (this.host.isKeyPressed(8208)) {
                switch (this.actionIndex) {
                    case 0: {
                        this.inActionBar = false;
                        // The hint clears the target marks and shows think()'s move through the
                        // last-move markers, and selectBlink makes them blink.
                        this.blinkSquare = 0;
                        for (int col = 0; col < 9; col++) {
                            for (int row = 0; row < 10; row++) {
                                this.highlight[col][row] = 0;
                            }
                        }
                        // Uses the same search level as the computer's own moves.
                        this.core.think(this.phoneLevel);
                        this.lastMove = this.core.pick;
                        this.selectBlink = true;
                        return;
                    }
                    case 1:
                        this.blinkSquare = 0;
                        for (int col = 0; col < 9; col++) {
                            for (int row = 0; row < 10; row++) {
                                this.highlight[col][row] = 0;
                            }
                        }
                        // In hard mode this entry ends the game at once: outcome 1 if side is 1,
                        // otherwise 2.
                        if (ChessCanvas.hardMode) {
                            this.animFrame = 0;
                            this.outcome = this.core.board.side == 1 ? 1 : 2;
                            this.phase = 3;
                        } else if (removalsLeft > 0) {
                            this.pickingTarget = true;
                        } else {
                            this.msgIndex = 0;
                            showMessage = true;
                        }
                        this.inActionBar = false;
                        return;
                    case 2:
                        // A take-back is allowed only after a computer turn and never after the
                        // game has ended.
                        if (takeBackAllowed && this.phase != 3) {
                            this.blinkSquare = 0;
                            for (int col = 0; col < 9; col++) {
                                for (int row = 0; row < 10; row++) {
                                    this.highlight[col][row] = 0;
                                }
                            }
                            this.inActionBar = false;
                            boolean restorePending = true;
                            if (ChessCanvas.hardMode) {
                                // Hard mode asks the other side first and refuses with message 1
                                // while moveCount is 2 or less.
                                if (this.core.board.moveCount <= 2) {
                                    this.msgIndex = 1;
                                    showMessage = true;
                                    this.askingUndo = false;
                                    this.inActionBar = false;
                                    return;
                                }
                                this.askingUndo = true;
                            } else {
                                for (int step = 0; step < 2; step++) {
                                    // When the computer opened, the first two moves are not
                                    // undone; passTurn() is called instead.
                                    if (flipped && this.core.board.moveCount <= 2) {
                                        this.core.board.passTurn();
                                    } else {
                                        if (removalRecords.size() > 0) {
                                            // Flipped: a top triple whose count equals moveCount -
                                            // 1 means the latest step was the removal. The piece
                                            // goes back and passTurn() runs in place of undo();
                                            // any other step is undone.
                                            if (flipped) {
                                                if (restorePending && Integer.parseInt((String) removalRecords.elementAt(removalRecords.size() - 3))
                                                        == this.core.board.moveCount - 1) {
                                                    this.core.board.cells[Integer.parseInt((String) removalRecords.elementAt(removalRecords.size()
                                                            - 2))] = (byte) Integer.parseInt((String) removalRecords.elementAt(removalRecords.size()
                                                            - 1));
                                                    for (int k = 0; k < 3; k++) {
                                                        removalRecords.removeElementAt(removalRecords.size() - 1);
                                                    }
                                                    restorePending = false;
                                                    this.core.board.passTurn();
                                                    continue;
                                                }
                                                this.core.board.undo();
                                                continue;
                                            }
                                            // Unflipped, first step: a matching top triple means
                                            // the latest step was the computer's reply to a
                                            // removal. That reply is undone, and restorePending
                                            // clears so the second step can restore the piece.
                                            if (restorePending && Integer.parseInt((String) removalRecords.elementAt(removalRecords.size() - 3))
                                                    == this.core.board.moveCount - 1) {
                                                this.core.board.undo();
                                                System.out.println("还原悔棋");
                                                restorePending = false;
                                                continue;
                                            }
                                            // Second step: once the counts no longer match that
                                            // way, the removed piece goes back, its triple is
                                            // popped, passTurn() runs and one removal is given
                                            // back, up to 3.
                                            if (!restorePending && Integer.parseInt((String) removalRecords.elementAt(removalRecords.size() - 3))
                                                    != this.core.board.moveCount - 1) {
                                                System.out.println("还原清子");
                                                this.core.board.cells[Integer.parseInt((String) removalRecords.elementAt(removalRecords.size() - 2))] = (byte) Integer.parseInt((String) removalRecords.elementAt(removalRecords.size()
                                                        - 1));
                                                for (int k = 0; k < 3; k++) {
                                                    removalRecords.removeElementAt(removalRecords.size() - 1);
                                                }
                                                this.core.board.passTurn();
                                                if (removalsLeft < 3) {
                                                    removalsLeft++;
                                                }
                                                continue;
                                            }
                                            System.out.println("普通悔棋");
                                        }
                                        this.core.board.undo();
                                    }
                                }
                            }
                        }
                        // Refused take-backs, and hard mode's, end with message 1 when take-back
                        // is not allowed.
                        if (!takeBackAllowed) {
                            this.msgIndex = 1;
                            showMessage = true;
                        }
                        this.inActionBar = false;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (this.host.isKeyPressed(2097152)) {
                this.inActionBar = false;
            }
            return;
        }

        // Back cancels a removal pick or opens the action bar. It is ignored after the game has
        // ended.
        if (this.host.isKeyPressed(2097152) && this.phase != 3) {
            if (this.pickingTarget) {
                this.pickingTarget = false;
            } else {
                // On map levels the bar opens on entry 1, since entry 0 is not drawn there.
                if (this.level != -1) {
                    this.actionIndex = 1;
                }
                this.inActionBar = true;
            }
        }
        int dx = 0;
        int dy = 0;
        // The select key acts on the board unless phase is 2.
        if (this.host.isKeyPressed(8208) && this.phase != 2) {
            if (this.pickingTarget) {
                // Remove the enemy piece under the cursor.
                int target = BoardIndex.indexOf(this.cursorCol + 3, this.cursorRow + 3);
                if (flipped) {
                    target = BoardIndex.flip(target);
                }
                byte piece = this.core.board.cells[target];
                if (flipped) {
                    if (piece != 0 && piece > 9 && piece <= 15) {
                        // passTurn() runs before the count is pushed, so the stored count is the one
                        // after it. The take-back code relies on this when it compares against
                        // moveCount - 1.
                        this.core.board.passTurn();
                        this.removalRecords.addElement(String.valueOf(this.core.board.moveCount));
                        this.removalRecords.addElement(String.valueOf(target));
                        this.removalRecords.addElement(String.valueOf(this.core.board.cells[target]));
                        this.core.board.cells[target] = 0;
                        if (SoundPlayer.enabled) {
                            this.host.sound.play("/del.wav", 1);
                        }
                        // Taken only after a piece is actually removed; picking a non-removable
                        // square consumes the key and keeps picking.
                        removalsLeft--;
                        this.pickingTarget = false;
                        this.deleting = true;
                        // Waits for the removal effect. A removal counts as the player's move, so
                        // the computer replies at once.
                        while (this.deleting) {
                            try {
                                this.host.repaint();
                                Thread.sleep(20L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // A false return means the game ended, so the result banner takes over.
                        if (!this.playComputerTurn()) {
                            this.animFrame = 0;
                            this.phase = 3;
                            this.needRedraw = true;
                            return;
                        }
                        return;
                    }
                } else if (piece != 0 && piece > 17 && piece <= 23) {
                    this.core.board.passTurn();
                    this.removalRecords.addElement(String.valueOf(this.core.board.moveCount));
                    this.removalRecords.addElement(String.valueOf(target));
                    this.removalRecords.addElement(String.valueOf(this.core.board.cells[target]));
                    this.core.board.cells[target] = 0;
                    if (SoundPlayer.enabled) {
                        this.host.sound.play("/del.wav", 1);
                    }
                    removalsLeft--;
                    this.pickingTarget = false;
                    this.deleting = true;
                    while (this.deleting) {
                        try {
                            this.host.repaint();
                            Thread.sleep(20L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!this.playComputerTurn()) {
                        this.animFrame = 0;
                        this.phase = 3;
                        this.needRedraw = true;
                    }
                    return;
                }
                return;
            }
            // Each select press on the board drops the previous marks and last move before acting.
            this.blinkSquare = 0;
            this.lastMove = 0;
            for (int col = 0; col < 9; col++) {
                for (int row = 0; row < 10; row++) {
                    this.highlight[col][row] = 0;
                }
            }
            int square = BoardIndex.indexOf(this.cursorCol + 3, this.cursorRow + 3);
            if (flipped) {
                square = BoardIndex.flip(square);
            }
            byte piece;
            if (((piece = this.core.board.cells[square]) & BoardIndex.sideMask(this.core.board.side)) != 0) {
                // Own piece: select it and mark every square it can move to.
                this.selectedSquare = square;
                for (int to = 0; to < 256; to++) {
                    // Every index is tried as a target, and isSelectable filters them. When
                    // flipped, a target becomes display cell 8 - col and 9 - row; for example
                    // board column 5 (display 2) shows at column 6.
                    if (this.core.board.isSelectable(BoardIndex.makeMove(this.selectedSquare, to))) {
                        if (!flipped) {
                            this.blinkSquare = square;
                            this.targetCol = BoardIndex.colOf(to) - 3;
                            this.targetRow = BoardIndex.rowOf(to) - 3;
                        } else {
                            this.blinkSquare = square;
                            this.targetCol = 8 - (BoardIndex.colOf(to) - 3);
                            this.targetRow = 9 - (BoardIndex.rowOf(to) - 3);
                        }
                        // Only cells inside the 9 by 10 grid are marked.
                        if (this.targetCol >= 0 && this.targetCol <= 8 && this.targetRow >= 0 && this.targetRow <= 9) {
                            this.highlight[this.targetCol][this.targetRow] = 1;
                        }
                    }
                }
                return;
            }
            // On any other square, a selected piece tries to move there. Only a move that
            // succeeded runs the computer's turn, and a false return from it ends the game.
            if (this.selectedSquare > 0 && tryMoveTo(BoardIndex.makeMove(this.selectedSquare, square)) && !playComputerTurn()) {
                System.out.println("333333333333333333");
                this.animFrame = 0;
                this.phase = 3;
                this.needRedraw = true;
                return;
            }
            return;
        }
        // Direction keys work only after the intro and outside the check banner. Each pair of case
        // values moves the cursor the same way, and 1048576 here opens the pause menu and restarts
        // the back tune.
        if (this.phase != 2 && this.boardActive && !this.checkShown) {
            switch (this.host.keysDown) {
                case 1:
                case 1024:
                    dy = -1;
                    break;
                case 2:
                case 65536:
                    dy = 1;
                    break;
                case 4:
                case 4096:
                    dx = -1;
                    break;
                case 8:
                case 16384:
                    dx = 1;
                    break;
                case 1048576:
                    pauseMenuOpen = true;
                    if (SoundPlayer.enabled) {
                        this.host.sound.stop();
                        this.host.sound.play("/back.mid", -1);
                    }
                    break;
                default:
                    break;
            }
            // Wraps at the edges: left from column 0 gives (0 - 1 + 9) % 9 = 8, and rows wrap over
            // 10.
            this.cursorCol = (this.cursorCol + dx + 9) % 9;
            this.cursorRow = (this.cursorRow + dy + 10) % 10;
            // Stored on every pass, even with no key, so savedCol and savedRow always hold the
            // player's last cursor.
            this.savedCol = this.cursorCol;
            this.savedRow = this.cursorRow;
        }
    }
}
