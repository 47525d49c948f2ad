/*
 * Runs a match-three gem game on a MIDP canvas. The constructor starts one background thread,
 * which does all timing, rules and input, while paint only draws the state the thread last left.
 * Each tick of that thread settles the board (bomb animation, clearing, gem fall, swap and
 * swap-back), hands the turn between the player and the computer player in the two versus modes,
 * handles the key stored by keyPressed according to the integer screen code, and then repaints
 * synchronously. The board is held in four parallel 8 by 8 arrays indexed [column][row]: gem
 * types, slide animations, cells marked for clearing, and cell ownership or blocking. Each level
 * picks a random mode and map pair that is not yet recorded in progress, until 20 levels have been
 * played.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Game-loop thread. The constructor creates and starts it as its very last step.
     */
    private Thread thread;
    /**
     * Created again on screen 1 on every tick, and each time screen 108 starts a level.
     */
    private LevelLoader loader;
    /**
     * Screen size used for all layout. The static initializer sets 240 by 320, and the constructor
     * then replaces it with 176 by 208, so drawing always uses the second pair.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static Font font;
    /**
     * Counts the 500 ms splash ticks in run down from 10. When it reaches 0, the loading screen
     * starts.
     */
    private int splashTimer;
    /**
     * Current screen code, read by paint and by the input switch in run. Codes 0 to 9 are the
     * actions and pages reached from the main menu and the pause menu. 98 to 108 are the exit
     * logos, quit dialog, blank splash, sound page, main menu, board, system pause, result, level
     * intro, loading bar and level pick.
     */
    public int screen;
    /**
     * Screen to return to after a system pause. hideNotify fills it and keyPressed restores it.
     */
    private int savedScreen;
    /**
     * Ends the tick loop in run. Only step 1 of the exit logo sequence sets it.
     */
    private boolean exitFlag;
    /**
     * While true, the tick loop only sleeps and repaints. hideNotify sets it; showNotify and the
     * resume key clear it.
     */
    public boolean paused;
    /**
     * True while the exit logo sequence is active. Screen 6 checks it so the logo is loaded only
     * once, and paint draws screen 98 only while it is set.
     */
    private static boolean exitLogoShown;
    /**
     * Which exit image screen 98 shows: 0 for the first logo, 1 for the last one.
     */
    private int exitLogoStep;
    /**
     * Every image from here down is loaded by loadImage during the loading screen or the exit
     * sequence, and any of them stays null if its resource failed to load.
     */
    private Image musicIcon;
    private Image kaiIcon;
    private Image anjiuIcon;
    private Image menuBackground;
    private Image menuUi;
    private Image menuUi1;
    private Image menuWordings;
    private Image arrowIcon1;
    private Image titleImage;
    /**
     * These two are loaded when the splash ends and dropped again on every tick of the main menu.
     */
    private Image loadBackground;
    private Image loadingBar;
    private Image resultBackground;
    private Image gameBackground;
    private Image shuyeIcon1;
    private Image shuyeIcon2;
    private Image qiandaiIcon;
    private Image ui02Icon;
    private Image ui03Icon;
    private Image pauseIcon;
    private Image ui001Icon;
    private Image frameIcon1;
    private Image frameIcon2;
    private Image frameIcon3;
    private Image bombIcon;
    private Image arrowIcon;
    private Image digitsIcon;
    private Image resultWords;
    /**
     * exitLogo and lastLogo are loaded only by the exit sequence, never by the loading screen.
     */
    private Image exitLogo;
    private Image lastLogo;
    /**
     * Ticks spent on the board screen in modes 1 and 2. The limit is 3731, and the top bar grows
     * one pixel per 41 ticks.
     */
    private int elapsedTicks;
    /**
     * Loading-screen step, advanced once per tick. Step 6 loads the menu images, step 9 loads the
     * game images and step 14 leaves for the main menu. paint fills 10 pixels of the bar per step.
     */
    private int loadProgress;
    /**
     * Sound choice being edited, with 0 meaning music on and 1 meaning off. The sound screens copy
     * it into soundOption on every tick.
     */
    private int soundOptionPending;
    private int soundOption;
    /**
     * Main menu entry, from 0 to 6. Confirming entry k opens the screen whose code is also k.
     */
    private int menuSelection;
    /**
     * Pause menu entry, from 0 to 3: back to the board, sound page (8), text page (9) and the quit
     * dialog (99).
     */
    private int gameMenuSelection;
    /**
     * Top-left pixel of the board. With 15-pixel cells, the 8 cells span 120 pixels, and (176 -
     * 120) / 2 = 28 centres the board on the screen width.
     */
    private int boardX;
    private int boardY;
    private int boardSize;
    /**
     * Gem type per cell, indexed [column][row]. Types 1 to 6 have images, 0 is an empty cell
     * waiting for fillEmptyCells, and -1 is a blocked cell that markMatches writes for the current
     * map.
     */
    private int[][] gemGrid;
    /**
     * Slide animation per cell: 2 comes down from the cell above, 4 comes in from the left, 6 from
     * the right, 8 up from below, and 0 means no slide. drawBoard offsets the gem by animTick × 6
     * pixels.
     */
    private int[][] animGrid;
    /**
     * 1 marks a cell that markMatches found in a run of three. drawBoard shows the bomb animation
     * there, and the clearing step in run empties the cell.
     */
    private int[][] matchGrid;
    /**
     * Seven slots indexed by gem type. Slot 0 is never loaded; slots 1 to 6 come from resources
     * named by their own number.
     */
    private Image[] gemImages;
    /**
     * Ticks of the current slide. A fall, swap or swap-back step completes when this reaches 3.
     */
    private int animTick;
    /**
     * Ticks of the bomb animation. Marked cells are emptied once it passes 12, and drawBoard shows
     * frame bombTick / 2.
     */
    private int bombTick;
    /**
     * Cursor cell as [column][row]. Direction keys move it, and on the computer's turn it moves
     * one step per tick toward targetX, targetY.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Cell chosen with the select key. The next cursor move swaps it with the cell the cursor
     * lands on.
     */
    private int selectedX;
    private int selectedY;
    /**
     * First cell of the swap chosen by findPossibleMove. The turn hand-over resets it to (0, 0),
     * which the computer-turn code reads as "nothing found".
     */
    private int targetX;
    private int targetY;
    /**
     * True while a cell is chosen and waits for a direction. commitMove swaps only while this is
     * set.
     */
    private boolean selecting;
    /**
     * True while matched cells play the bomb animation before removal. Board input waits for it,
     * and so does the turn logic.
     */
    private boolean clearing;
    /**
     * True while a swap that formed no line slides back.
     */
    private boolean swapReverting;
    /**
     * True while a swap is animating. It is set by commitMove and cleared after 3 ticks.
     */
    private boolean swapping;
    /**
     * Set by findPossibleMove. hMatchPending makes the computer swap the target with its
     * right-hand neighbour; vMatchPending makes it swap with the cell below.
     */
    private boolean hMatchPending;
    private boolean vMatchPending;
    /**
     * True while empty cells remain. It starts true, so the refill and the line check run from the
     * very first tick.
     */
    private boolean needsRefill;
    /**
     * Set by any key press on the board, and cleared again on every computer tick. Clears made
     * while it is false do not claim cells in mode 1, and do not claim or score for the player in
     * modes 3 and 4.
     */
    private boolean moved;
    /**
     * Level rule, from 1 to 4, with 0 meaning no level is loaded. Mode 1: own every cell in time.
     * Mode 2: collect a count of type-4 gems in time. Mode 3: own more cells than the computer
     * within a number of rounds. Mode 4: collect type-4 gems before the computer does.
     */
    public int levelMode;
    /**
     * Board shape, from 1 to 5. Map 1 is the full square. Maps 2 to 5 block a few corner cells,
     * which are listed in markMatches and are avoided by drawing and by cursor moves.
     */
    public int mapType;
    /**
     * 0 while playing, 1 for a win, 2 for a loss. The board screen moves to the result screen once
     * it is non-zero.
     */
    private int levelResult;
    /**
     * Cell state as [column][row]. 10 means owned in mode 1 or blocked by the map; 8 is owned by
     * the player and 9 by the computer in mode 3. drawBoard draws 10 and 8 with the second
     * 15-pixel frame of ui001Icon and 9 with the third frame.
     */
    private int[][] obstacleGrid;
    /**
     * Number of levels started in this game. Screen 105 turns 20 into 21, which means every mode
     * and map pair has been played.
     */
    public int levelNumber;
    /**
     * Set by screen 108 once a level is picked, and cleared by screen 106.
     */
    private boolean levelStarted;
    /**
     * Set by markMatches when a type-4 gem lies in a line. The clearing step in run then adds one
     * extra point to the mode's score and clears the flag.
     */
    private boolean scoreFlag;
    private int redCount;
    /**
     * Goal for modes 2 and 4. It is drawn from 30 to 39 whenever needTarget is set.
     */
    private int targetCount;
    private boolean needTarget;
    /**
     * Whose turn it is in modes 3 and 4: 1 for the player, 2 for the computer, and 0 before a
     * level sets it.
     */
    private int subMode;
    /**
     * Rounds left in mode 3, starting at 5 to 8. It drops by one after each computer turn.
     */
    private int moveLimit;
    private boolean needMoveLimit;
    /**
     * Cells owned by the computer (9) and by the player (8). They are tallied only when mode 3
     * runs out of rounds.
     */
    private int blueCount;
    private int greenCount;
    /**
     * Type-4 gems collected in mode 4: redScore for the player and redScore2 for the computer.
     */
    private int redScore;
    private int redScore2;
    /**
     * Counts finished clear steps. The turn passes only once the board has settled and lastTurn
     * lags behind this count, so a whole cascade of clears passes the turn once.
     */
    private int turnCounter;
    private int lastTurn;
    /**
     * The last two targets recorded by commitMove. If findPossibleMove finds a candidate equal to
     * either of them, that candidate does not end the scan, so a later candidate is taken if one
     * exists.
     */
    private int prevTargetX;
    private int prevTargetX2;
    private int prevTargetY;
    private int prevTargetY2;
    /**
     * Shared random source, seeded with the clock in the static initializer.
     */
    private static Random rng;
    /**
     * Owned or blocked cells counted during the mode 1 check. It is reset after each full pass
     * over the board.
     */
    private int cellCount;
    /**
     * Asks screen 108 to pick a new level. It stays set while the random pick lands on a pair that
     * was already played.
     */
    private boolean needNewLevel;
    /**
     * Played flags indexed [mode - 1][map - 1]. The 4 × 5 = 20 pairs match the 20 levels of a
     * game.
     */
    public byte[][] progress;
    /**
     * Music state saved while music is stopped for the quit dialog or a system pause. It is later
     * used to decide whether to restart the music.
     */
    protected static boolean musicOn;
    /**
     * Bomb uses left. It is set to 1 on the main menu and for each new level.
     */
    private int bombsLeft;
    /**
     * 10 by 10 frame map around the board: 2 marks the corners, 1 the top and bottom edge pieces,
     * 3 the left and right edge pieces, and 0 the inside.
     */
    private int[][] layout;
    /**
     * First visible line of the text pages. It is reset to 0 whenever a page is opened.
     */
    private int menuScroll;
    // Set by keyPressed on the host's event thread; the exit loop in run spins on it without
    // synchronizing, so without volatile that loop may never see the key.
    private volatile int keyCode;

    public GameCanvas() {
        this.thread = null;
        this.splashTimer = 0;
        this.exitFlag = false;
        this.paused = false;
        this.exitLogoStep = 0;
        this.soundOptionPending = 1;
        this.soundOption = 1;
        this.menuSelection = 0;
        this.gameMenuSelection = 0;
        // With 15-pixel cells, the board runs from x 28 to x 148 and from y 50 to y 170.
        this.boardX = 28;
        this.boardY = 50;
        this.boardSize = 8;
        this.gemGrid = new int[this.boardSize][this.boardSize];
        this.animGrid = new int[this.boardSize][this.boardSize];
        this.matchGrid = new int[this.boardSize][this.boardSize];
        // boardSize - 1 gives 7 slots, so gem types run from 1 to 6 and slot 0 stays empty.
        this.gemImages = new Image[this.boardSize - 1];
        this.cursorX = 2;
        this.cursorY = 2;
        this.needsRefill = true;
        this.levelMode = 0;
        this.mapType = 5;
        this.levelResult = 0;
        this.obstacleGrid = new int[this.boardSize][this.boardSize];
        this.levelNumber = 0;
        this.redCount = 0;
        this.targetCount = 0;
        this.needTarget = true;
        this.subMode = 0;
        this.moveLimit = 0;
        this.needMoveLimit = true;
        this.redScore = 0;
        this.redScore2 = 0;
        this.turnCounter = 0;
        this.lastTurn = 0;
        this.prevTargetX = 0;
        this.prevTargetX2 = 0;
        this.prevTargetY = 0;
        this.prevTargetY2 = 0;
        this.cellCount = 0;
        // One row per level mode (4) and one column per map (5).
        this.progress = new byte[4][5];
        this.bombsLeft = 0;
        this.layout = new int[][]{{2, 1, 1, 1, 1, 1, 1, 1, 1, 2}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 3}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 3}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 3}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 3}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 3}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 3}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 3}, {3, 0, 0, 0, 0, 0, 0, 0, 0, 3}, {2, 1, 1, 1, 1, 1, 1, 1, 1, 2}};
        this.menuScroll = 0;
        this.keyCode = 0;
        this.setFullScreenMode(true);
        // These values overwrite the 240 by 320 set by the static initializer, so every layout
        // calculation uses 176 by 208.
        screenWidth = 176;
        screenHeight = 208;
        // Screen 100 paints nothing, so the canvas stays blank during the splash ticks.
        this.screen = 100;
        // The thread starts only after every field is set, because run reads them from its first
        // tick.
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Loads "/" + name + ".png" from the application resources; for example, "menu_bg" becomes
     * "/menu_bg.png". On an IOException it prints the name and returns null, and the caller stores
     * that null as it is.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        }
        catch (IOException e) {
            System.out.println(name + "is creat error");
            return null;
        }
    }

    /**
     * Drops the references to every menu and game image so the memory can be reclaimed before the
     * last exit logo loads. Gem slot 0 is never loaded, so the loop starts at 1.
     */
    private void releaseImages() {
        this.loadBackground = null;
        this.loadingBar = null;
        this.menuBackground = null;
        this.menuUi = null;
        this.menuUi1 = null;
        this.menuWordings = null;
        this.titleImage = null;
        this.arrowIcon = null;
        this.arrowIcon1 = null;
        int i = 1;
        while (i <= this.gemImages.length - 1) {
            this.gemImages[i] = null;
            i++;
        }
        this.musicIcon = null;
        this.kaiIcon = null;
        this.anjiuIcon = null;
        this.gameBackground = null;
        this.shuyeIcon1 = null;
        this.shuyeIcon2 = null;
        this.qiandaiIcon = null;
        this.ui02Icon = null;
        this.ui03Icon = null;
        this.ui001Icon = null;
        this.frameIcon1 = null;
        this.frameIcon2 = null;
        this.frameIcon3 = null;
        this.digitsIcon = null;
        this.resultBackground = null;
        this.resultWords = null;
        this.bombIcon = null;
        this.pauseIcon = null;
    }

    private static int absValue(int v) {
        return v < 0 ? -v : v;
    }

    /**
     * Draws the board screen in layers. First the background; then, per cell, the tile, its
     * ownership frame, and either a sliding gem, the bomb animation or the still gem. After that
     * come the frame, the map cut-outs, the cursor and the top bar for the level mode. The clip is
     * reset often, because drawGemAt and the sprite-strip draws leave it narrowed.
     */
    private void drawBoard(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(this.gameBackground, 0, 0, 0);
        Graphics g2 = g;
        GameCanvas gc = this;
        // Outer loop over columns and inner loop over rows, so cells are drawn column by column.
        for (int j2 = 0; j2 < gc.animGrid.length; j2++) {
            int y = 0;
            while (y < gc.animGrid[j2].length) {
                // The clip is the cell's own 15-pixel square, so the tile image drawn at the cell
                // shows only its first 15-pixel frame.
                g2.setClip(gc.boardX + j2 * 15, gc.boardY + y * 15, 15, 15);
                g2.drawImage(gc.ui001Icon, gc.boardX + j2 * 15, gc.boardY + y * 15, 0);
                // An owned or blocked cell gets a second copy drawn 15 pixels higher, which shows
                // the tile's second frame in the same clip. Code 9 shifts by 30 pixels to show the
                // third frame.
                if (gc.obstacleGrid[j2][y] == 10 || gc.obstacleGrid[j2][y] == 8) {
                    g2.drawImage(gc.ui001Icon, gc.boardX + j2 * 15, gc.boardY + (y - 1) * 15, 0);
                } else if (gc.obstacleGrid[j2][y] == 9) {
                    g2.drawImage(gc.ui001Icon, gc.boardX + j2 * 15, gc.boardY + (y - 2) * 15, 0);
                }
                // A sliding gem starts one cell away and moves 6 pixels per animTick toward its
                // own cell. For example, code 2 at animTick 1 draws it at -15 + 6 = -9, so 9
                // pixels above the cell.
                if (gc.animGrid[j2][y] == 2) {
                    gc.drawGemAt(g2, gc.gemGrid[j2][y], j2 * 15, (y - 1) * 15 + gc.animTick * 6);
                } else if (gc.animGrid[j2][y] == 4) {
                    gc.drawGemAt(g2, gc.gemGrid[j2][y], (j2 - 1) * 15 + gc.animTick * 6, y * 15);
                } else if (gc.animGrid[j2][y] == 6) {
                    gc.drawGemAt(g2, gc.gemGrid[j2][y], (j2 + 1) * 15 - gc.animTick * 6, y * 15);
                } else if (gc.animGrid[j2][y] == 8) {
                    gc.drawGemAt(g2, gc.gemGrid[j2][y], j2 * 15, (y + 1) * 15 - gc.animTick * 6);
                } else if (gc.matchGrid[j2][y] != 0) {
                    // The bomb strip has 28 by 23 pixel frames. The clip starts 6 pixels left of
                    // and 4 pixels above the cell, so the larger frame is centred on it. The strip
                    // is shifted left by frame × 28, where frame = bombTick / 2; ticks 1 to 12
                    // therefore show frames 0 to 6.
                    g2.setClip(gc.boardX + j2 * 15 - 6, gc.boardY + y * 15 - 4, 28, 23);
                    g2.drawImage(gc.bombIcon, gc.boardX + j2 * 15 - 6 - (gc.bombTick / 2 * 28), gc.boardY + y * 15 - 4, 20);
                } else if (gc.mapType == 1) {
                    gc.drawGemAt(g2, gc.gemGrid[j2][y], j2 * 15, y * 15);
                } else if (gc.mapType == 2) {
                    gc.drawGemAt(g2, gc.gemGrid[j2][y], j2 * 15, y * 15);
                    // Map 2 blocks columns 0-1 and 6-7 in rows 0-1, which are two 30-pixel squares
                    // at the top corners.
                    g2.setClip(gc.boardX, gc.boardY, 30, 30);
                    g2.drawImage(gc.gameBackground, 0, 0, 0);
                    g2.setClip(gc.boardX + 90, gc.boardY, 30, 30);
                    g2.drawImage(gc.gameBackground, 0, 0, 0);
                } else if (gc.mapType == 3) {
                    gc.drawGemAt(g2, gc.gemGrid[j2][y], j2 * 15, y * 15);
                    // Map 3 blocks columns 3-4 in rows 6-7, which is a 30-pixel square starting 45
                    // pixels right of and 90 pixels below the board origin.
                    g2.setClip(gc.boardX + 45, gc.boardY + 90, 30, 30);
                    g2.drawImage(gc.gameBackground, 0, 0, 0);
                } else if (gc.mapType == 4) {
                    gc.drawGemAt(g2, gc.gemGrid[j2][y], j2 * 15, y * 15);
                    // Map 4 blocks column 0 in row 6, columns 0-1 in row 7, columns 6-7 in row 0
                    // and column 7 in row 1. The last rectangle is 30 pixels wide, and its part
                    // beyond the board edge is only background.
                    g2.setClip(gc.boardX, gc.boardY + 90, 15, 15);
                    g2.drawImage(gc.gameBackground, 0, 0, 0);
                    g2.setClip(gc.boardX, gc.boardY + 105, 30, 15);
                    g2.drawImage(gc.gameBackground, 0, 0, 0);
                    g2.setClip(gc.boardX + 90, gc.boardY, 30, 15);
                    g2.drawImage(gc.gameBackground, 0, 0, 0);
                    g2.setClip(gc.boardX + 105, gc.boardY + 15, 30, 15);
                    g2.drawImage(gc.gameBackground, 0, 0, 0);
                } else if (gc.mapType == 5) {
                    gc.drawGemAt(g2, gc.gemGrid[j2][y], j2 * 15, y * 15);
                    // Map 5 blocks columns 0 and 7 in rows 6-7, plus columns 1 and 6 in row 7.
                    g2.setClip(gc.boardX, gc.boardY + 90, 15, 30);
                    g2.drawImage(gc.gameBackground, 0, 0, 0);
                    g2.setClip(gc.boardX + 105, gc.boardY + 90, 15, 30);
                    g2.drawImage(gc.gameBackground, 0, 0, 0);
                    g2.setClip(gc.boardX + 15, gc.boardY + 105, 15, 15);
                    g2.drawImage(gc.gameBackground, 0, 0, 0);
                    g2.setClip(gc.boardX + 90, gc.boardY + 105, 15, 15);
                    g2.drawImage(gc.gameBackground, 0, 0, 0);
                }
                y++;
            }
        }
        // Second pass: the frame around the board from layout, then extra frame pieces around the
        // cut-outs of each map.
        Graphics g3 = g;
        GameCanvas gc2 = this;
        int row = 0;
        g3.setClip(0, 0, screenWidth, screenHeight);
        while (row < gc2.layout.length) {
            int col2 = 0;
            while (col2 < gc2.layout[0].length) {
                // Edge pieces are 6 pixels long. Each top or bottom cell of value 1 draws at
                // column × 6 and again 42 and 72 pixels further along, so the eight edge cells
                // cover the whole run. For example, row 9 puts the bottom edge at boardY - 5 + 9 ×
                // 14, which is y 171.
                if (gc2.layout[row][col2] == 1) {
                    g3.drawImage(gc2.frameIcon1, (gc2.boardX - 5) + (col2 * 6) - 1, gc2.boardY - 5 + (row * 14), 0);
                    g3.drawImage(gc2.frameIcon1, ((gc2.boardX - 5) + ((col2 + 7) * 6)) - 1, gc2.boardY - 5 + (row * 14), 0);
                    g3.drawImage(gc2.frameIcon1, ((gc2.boardX - 5) + ((col2 + 12) * 6)) - 1, gc2.boardY - 5 + (row * 14), 0);
                } else if (gc2.layout[row][col2] == 3) {
                    // Same scheme rotated for the left and right edges: layout columns 0 and 9
                    // place them at x 23 and x 149.
                    g3.drawImage(gc2.frameIcon3, gc2.boardX - 5 + (col2 * 14), (gc2.boardY - 5) + (row * 6) - 1, 0);
                    g3.drawImage(gc2.frameIcon3, gc2.boardX - 5 + (col2 * 14), ((gc2.boardY - 5) + ((row + 7) * 6)) - 1, 0);
                    g3.drawImage(gc2.frameIcon3, gc2.boardX - 5 + (col2 * 14), ((gc2.boardY - 5) + ((row + 12) * 6)) - 1, 0);
                } else if (gc2.layout[row][col2] == 2) {
                    // Corners use row and column swapped, but both are always 0 or 9 here. That
                    // gives the four points (23, 45), (149, 45), (23, 171) and (149, 171).
                    g3.drawImage(gc2.frameIcon2, gc2.boardX - 5 + (row * 14), gc2.boardY - 5 + (col2 * 14), 0);
                }
                col2++;
            }
            row++;
        }
        // Map 1 is the full square and needs no cut-out frame.
        if (gc2.mapType == 1) {
        } else if (gc2.mapType == 2) {
            // Clears the outer frame in the two top corners, then lines the inner edges of the
            // cut-outs with short 5-pixel steps of the edge pieces.
            g3.setClip(gc2.boardX - 6, gc2.boardY - 6, 36, 36);
            g3.drawImage(gc2.gameBackground, 0, 0, 0);
            g3.setClip(gc2.boardX + 90, gc2.boardY - 6, 36, 36);
            g3.drawImage(gc2.gameBackground, 0, 0, 0);
            g3.setClip(0, 0, screenWidth, screenHeight);
            int i = 0;
            while (i < 5) {
                g3.drawImage(gc2.frameIcon1, gc2.boardX + (i * 5) - 1, gc2.boardY + 30 - 5, 0);
                g3.drawImage(gc2.frameIcon1, gc2.boardX + 90 + (i * 5) + 5, gc2.boardY + 30 - 5, 0);
                g3.drawImage(gc2.frameIcon3, gc2.boardX + 30 - 5, gc2.boardY + (i * 5) - 1, 0);
                g3.drawImage(gc2.frameIcon3, gc2.boardX + 90 + 1, gc2.boardY + (i * 5) - 1, 0);
                i++;
            }
            int j = 0;
            while (j < 2) {
                g3.drawImage(gc2.frameIcon2, (gc2.boardX - 5) + ((j * 15) << 1), gc2.boardY + 30 - 5, 0);
                g3.drawImage(gc2.frameIcon2, (gc2.boardX + 90) + ((j * 15) << 1) + 1, gc2.boardY + 30 - 5, 0);
                g3.drawImage(gc2.frameIcon2, (gc2.boardX - 5) + 30 + (j * 66), gc2.boardY - 5, 0);
                j++;
            }
        } else if (gc2.mapType == 3) {
            // Map 3 first hides the bottom frame under its cut-out, then draws the sides and the
            // top of that cut-out.
            g3.setClip(gc2.boardX + 45, gc2.boardY + 120, 30, 6);
            g3.drawImage(gc2.gameBackground, 0, 0, 0);
            g3.setClip(0, 0, screenWidth, screenHeight);
            int i2 = 0;
            while (i2 < 5) {
                g3.drawImage(gc2.frameIcon3, gc2.boardX + 45 + 1, gc2.boardY + 90 + (i2 * 5) + 4, 0);
                g3.drawImage(gc2.frameIcon3, (gc2.boardX + 75) - 5, gc2.boardY + 90 + (i2 * 5) + 4, 0);
                g3.drawImage(gc2.frameIcon1, gc2.boardX + 45 + (i2 * 5) + 2, gc2.boardY + 90 + 1, 0);
                i2++;
            }
            int j2 = 0;
            while (j2 < 2) {
                g3.drawImage(gc2.frameIcon2, gc2.boardX + 45 + (j2 * 24) + 1, gc2.boardY + 90 + 1, 0);
                g3.drawImage(gc2.frameIcon2, gc2.boardX + 45 + (j2 * 24) + 1, gc2.boardY + 120 + 1, 0);
                j2++;
            }
        } else if (gc2.mapType == 4) {
            // Map 4 hides the frame near the two notched corners, then draws stepped edges along
            // the notches.
            g3.setClip(gc2.boardX + 90, gc2.boardY - 6, 36, 21);
            g3.drawImage(gc2.gameBackground, 0, 0, 0);
            g3.setClip(gc2.boardX + 120, gc2.boardY + 15, 6, 15);
            g3.drawImage(gc2.gameBackground, 0, 0, 0);
            g3.setClip(gc2.boardX - 6, gc2.boardY + 105, 36, 21);
            g3.drawImage(gc2.gameBackground, 0, 0, 0);
            g3.setClip(gc2.boardX - 6, gc2.boardY + 90, 21, 15);
            g3.drawImage(gc2.gameBackground, 0, 0, 0);
            g3.setClip(0, 0, screenWidth, screenHeight);
            int i3 = 0;
            while (i3 < 3) {
                g3.drawImage(gc2.frameIcon1, gc2.boardX + (i3 * 5) - 2, gc2.boardY + 90 + 1, 0);
                g3.drawImage(gc2.frameIcon1, gc2.boardX + 15 + (i3 * 5) - 2, gc2.boardY + 105 + 1, 0);
                g3.drawImage(gc2.frameIcon1, gc2.boardX + 90 + (i3 * 5) + 2, gc2.boardY + 15 - 5, 0);
                g3.drawImage(gc2.frameIcon1, gc2.boardX + 105 + (i3 * 5) + 2, gc2.boardY + 30 - 5, 0);
                g3.drawImage(gc2.frameIcon3, gc2.boardX + 15 - 5, gc2.boardY + 90 + (i3 * 5) + 2, 0);
                g3.drawImage(gc2.frameIcon3, gc2.boardX + 30 - 5, gc2.boardY + 105 + (i3 * 5) + 2, 0);
                g3.drawImage(gc2.frameIcon3, gc2.boardX + 90 + 1, gc2.boardY + (i3 * 5) - 2, 0);
                g3.drawImage(gc2.frameIcon3, gc2.boardX + 105 + 1, gc2.boardY + 15 + (i3 * 5) - 2, 0);
                i3++;
            }
            int j3 = 0;
            while (j3 < 2) {
                g3.drawImage(gc2.frameIcon2, (gc2.boardX - 5) + (j3 * 15), gc2.boardY + 90 + 1, 0);
                g3.drawImage(gc2.frameIcon2, (gc2.boardX - 5) + 15 + (j3 * 15), gc2.boardY + 105 + 1, 0);
                g3.drawImage(gc2.frameIcon2, (gc2.boardX - 5) + 30, gc2.boardY + 120 + 1, 0);
                g3.drawImage(gc2.frameIcon2, gc2.boardX + 90 + (j3 * 15) + 1, gc2.boardY + 15 - 5, 0);
                g3.drawImage(gc2.frameIcon2, gc2.boardX + 105 + (j3 * 15) + 1, gc2.boardY + 30 - 5, 0);
                g3.drawImage(gc2.frameIcon2, gc2.boardX + 90 + 1, gc2.boardY - 5, 0);
                j3++;
            }
        } else if (gc2.mapType == 5) {
            // Map 5 hides the frame near both bottom corners, then draws stepped edges along them.
            g3.setClip(gc2.boardX - 6, gc2.boardY + 105, 36, 21);
            g3.drawImage(gc2.gameBackground, 0, 0, 0);
            g3.setClip(gc2.boardX - 6, gc2.boardY + 90, 21, 15);
            g3.drawImage(gc2.gameBackground, 0, 0, 0);
            g3.setClip(gc2.boardX + 90, gc2.boardY + 105, 36, 21);
            g3.drawImage(gc2.gameBackground, 0, 0, 0);
            g3.setClip(gc2.boardX + 105, gc2.boardY + 90, 21, 15);
            g3.drawImage(gc2.gameBackground, 0, 0, 0);
            g3.setClip(0, 0, screenWidth, screenHeight);
            int i4 = 0;
            while (i4 < 3) {
                g3.drawImage(gc2.frameIcon1, gc2.boardX + (i4 * 5) - 2, gc2.boardY + 90 + 1, 0);
                g3.drawImage(gc2.frameIcon1, gc2.boardX + 105 + (i4 * 5) + 2, gc2.boardY + 90 + 1, 0);
                g3.drawImage(gc2.frameIcon1, gc2.boardX + 15 + (i4 * 5) - 2, gc2.boardY + 105 + 1, 0);
                g3.drawImage(gc2.frameIcon1, gc2.boardX + 90 + (i4 * 5) + 2, gc2.boardY + 105 + 1, 0);
                g3.drawImage(gc2.frameIcon3, gc2.boardX + 15 - 5, gc2.boardY + 90 + (i4 * 5) + 2, 0);
                g3.drawImage(gc2.frameIcon3, gc2.boardX + 105 + 1, gc2.boardY + 90 + (i4 * 5) + 2, 0);
                g3.drawImage(gc2.frameIcon3, gc2.boardX + 30 - 5, gc2.boardY + 105 + (i4 * 5) + 2, 0);
                g3.drawImage(gc2.frameIcon3, gc2.boardX + 90 + 1, gc2.boardY + 105 + (i4 * 5) + 2, 0);
                i4++;
            }
            int j4 = 0;
            while (j4 < 2) {
                g3.drawImage(gc2.frameIcon2, (gc2.boardX - 5) + (j4 * 15), gc2.boardY + 90 + 1, 0);
                g3.drawImage(gc2.frameIcon2, (gc2.boardX - 5) + 15 + (j4 * 15), gc2.boardY + 105 + 1, 0);
                g3.drawImage(gc2.frameIcon2, (gc2.boardX - 5) + 30 + (j4 * 66), gc2.boardY + 120 + 1, 0);
                g3.drawImage(gc2.frameIcon2, gc2.boardX + 105 + (j4 * 15) + 1, gc2.boardY + 90 + 1, 0);
                g3.drawImage(gc2.frameIcon2, gc2.boardX + 90 + (j4 * 15) + 1, gc2.boardY + 105 + 1, 0);
                j4++;
            }
        }
        // The clip starts 7 pixels into the cursor cell, so the arrow sits over its right half.
        // Selecting shifts the arrow image 21 pixels up inside the same clip, so a different part
        // of the sprite shows.
        if (gc2.selecting) {
            g3.setClip((gc2.boardX + (gc2.cursorX * 15)) + 7, gc2.boardY + (gc2.cursorY * 15), 15, 15);
            g3.drawImage(gc2.arrowIcon, ((gc2.boardX + (gc2.cursorX * 15)) + 7) - 5, (gc2.boardY + (gc2.cursorY * 15)) - 21, 0);
        } else {
            g3.setClip((gc2.boardX + (gc2.cursorX * 15)) + 7, gc2.boardY + (gc2.cursorY * 15), 15, 15);
            g3.drawImage(gc2.arrowIcon, ((gc2.boardX + (gc2.cursorX * 15)) + 7) - 5, (gc2.boardY + (gc2.cursorY * 15)) - 0, 0);
        }
        g3.setClip(0, 0, screenWidth, screenHeight);
        // Side decorations: anchor 40 pins shuyeIcon2 to the bottom-right corner, and anchor 36
        // puts qiandaiIcon's bottom-left corner 13 pixels above the screen bottom.
        g3.drawImage(gc2.shuyeIcon1, 0, 33, 0);
        g3.drawImage(gc2.shuyeIcon2, screenWidth, screenHeight, 40);
        g3.drawImage(gc2.qiandaiIcon, 0, screenHeight - 13, 36);
        // The top bar is 91 pixels wide and centred, which is 45 pixels either side of the middle.
        g3.setClip((screenWidth / 2) - 45, 0, 91, 12);
        g3.drawImage(gc2.ui02Icon, screenWidth / 2, 0, 17);
        // Modes 1 and 2 overlay the image's lower band, drawn 13 pixels higher and clipped to
        // elapsedTicks / 41 pixels. This forms a time bar that reaches the full 91 pixels at 3731
        // ticks (3731 / 41 = 91).
        if (gc2.levelMode == 1) {
            g3.setClip((screenWidth / 2) - 45, 0, gc2.elapsedTicks / 41, 10);
            g3.drawImage(gc2.ui02Icon, screenWidth / 2, -13, 17);
        } else if (gc2.levelMode == 2) {
            g3.setClip((screenWidth / 2) - 45, 0, gc2.elapsedTicks / 41, 10);
            g3.drawImage(gc2.ui02Icon, screenWidth / 2, -13, 17);
            g3.setClip(82, 11, 15, 15);
            // The type-4 gem image serves as the icon between the collected count on the left and
            // the goal on the right.
            g3.drawImage(gc2.gemImages[4], 82, 11, 0);
            drawDigits(g3, gc2.digitsIcon, gc2.redCount, 53, 14, 0);
            drawDigits(g3, gc2.digitsIcon, gc2.targetCount, 108, 14, 0);
        } else if (gc2.levelMode == 3) {
            // Mode 3 shows the rounds left in the middle of the bar.
            drawDigits(g3, gc2.digitsIcon, gc2.moveLimit, 81, 14, 0);
        } else if (gc2.levelMode == 4) {
            g3.setClip(82, 11, 15, 15);
            g3.drawImage(gc2.gemImages[4], 82, 11, 0);
            // Mode 4 shows how many type-4 gems each side still needs: the player on the left, the
            // computer on the right.
            drawDigits(g3, gc2.digitsIcon, gc2.targetCount - gc2.redScore, 53, 14, 0);
            drawDigits(g3, gc2.digitsIcon, gc2.targetCount - gc2.redScore2, 108, 14, 0);
        }
        // ui03Icon holds two 22-pixel halves. Normally the left slot at x 10 shows the first half,
        // and the right slot at x 144 shows the second half, because the image is drawn at 122 =
        // 144 - 22. On the computer's turn the halves swap. In modes 3 and 4 with subMode 0,
        // neither slot is drawn.
        if ((gc2.levelMode == 3 || gc2.levelMode == 4) && gc2.subMode != 1) {
            if (gc2.subMode == 2) {
                g3.setClip(10, 5, 22, 20);
                g3.drawImage(gc2.ui03Icon, -12, 5, 20);
                g3.setClip(144, 5, 22, 20);
                g3.drawImage(gc2.ui03Icon, 144, 5, 20);
            }
        } else {
            g3.setClip(10, 5, 22, 20);
            g3.drawImage(gc2.ui03Icon, 10, 5, 20);
            g3.setClip(144, 5, 22, 20);
            g3.drawImage(gc2.ui03Icon, 122, 5, 20);
        }
        g3.setClip(0, 0, screenWidth, screenHeight);
        // The number after "x" is the bombs left for this level (see KEY_STAR in the board screen).
        drawOutlinedText(g3, "x", 66, 191, 0xFFFFFF, 0xFF, 0);
        drawOutlinedText(g3, String.valueOf(gc2.bombsLeft), 75, 192, 0xFFFFFF, 0xFF, 0);
    }

    /**
     * Draws lines starting at menuScroll, at x 5 and y 5, one every font height + 2 pixels, and
     * stops after maxVisible + 1 lines. For a 14-pixel font: lineH = 16, 180 / 16 = 11, maxVisible
     * = 10, so 11 lines show. If menuScroll is past the last line, nothing is drawn.
     */
    private void drawTextLines(Graphics g, String[] lines, int startX, int startY, int clipW, int unused) {
        int lineH = font.getHeight() + 2;
        int maxVisible = (180 / lineH) - 1;
        int i = this.menuScroll;
        int len = lines.length;
        while (i < len) {
            g.drawString(lines[i], 5, 5 + ((i - this.menuScroll) * lineH), 0);
            // The line at index menuScroll + maxVisible is the last one drawn.
            if (i != maxVisible + this.menuScroll) {
                i++;
            } else {
                return;
            }
        }
    }

    private void drawLevelScreen(Graphics g) {
        g.drawImage(this.resultBackground, 0, 0, 0);
        if (this.levelMode == 0) {
            g.setColor(0xFFFFFF);
            g.drawString("\u6ca1\u6709\u5b58\u6863", screenWidth / 2, (screenHeight / 2) - 20, 17);
        } else {
            drawOutlinedText(g, "\u7b2c  " + this.levelNumber + "  \u5173", screenWidth / 2, (screenHeight / 2) - 70, 0xFFFFFF, 0xFF, 17);
            if (this.levelMode == 1) {
                String[] lines = wrapText("\u89c4\u5b9a\u65f6\u95f4\u5185\u5c06\u5730\u76d8\u5168\u90e8\u53d8\u6210\u767d\u8272", 84);
                int i = 0;
                while (i < lines.length) {
                    drawOutlinedText(g, lines[i], screenWidth / 2, ((screenHeight / 2) - 10) + (i * 20), 0xFFFFFF, 0xFF, 17);
                    i++;
                }
            } else if (this.levelMode == 2) {
                String[] lines2 = wrapText("\u89c4\u5b9a\u65f6\u95f4\u5185\u6536\u96c6\u591a\u5c11\u4e2a\u7ea2\u8272\u5b9d\u77f3", 84);
                int i3 = 0;
                while (i3 < lines2.length) {
                    drawOutlinedText(g, lines2[i3], screenWidth / 2, ((screenHeight / 2) - 10) + (i3 * 20), 0xFFFFFF, 0xFF, 17);
                    i3++;
                }
            } else if (this.levelMode == 3) {
                String[] lines3 = wrapText("\u4eba\u673a\u5bf9\u6218\uff0c\u51e0\u6b65\u5185\u770b\u8c01\u5730\u76d8\u591a", 84);
                int i5 = 0;
                while (i5 < lines3.length) {
                    drawOutlinedText(g, lines3[i5], screenWidth / 2, ((screenHeight / 2) - 10) + (i5 * 20), 0xFFFFFF, 0xFF, 17);
                    i5++;
                }
            } else if (this.levelMode == 4) {
                String[] lines4 = wrapText("\u4eba\u673a\u5bf9\u6218\uff0c\u770b\u8c01\u5148\u6536\u96c6\u6ee1\u591a\u5c11\u4e2a\u7ea2\u8272\u5b9d\u77f3", 84);
                int i7 = 0;
                while (i7 < lines4.length) {
                    drawOutlinedText(g, lines4[i7], screenWidth / 2, ((screenHeight / 2) - 10) + (i7 * 20), 0xFFFFFF, 0xFF, 17);
                    i7++;
                }
            }
        }
    }

    /**
     * Draws the pause menu over the board. It has four buttons 25 pixels apart, starting 40 pixels
     * above the screen middle, a highlight on gameMenuSelection, and one label per button cut from
     * the wording strip.
     */
    private void drawGameMenu(Graphics g) {
        // The panel is drawn at its own height first.
        g.drawImage(this.pauseIcon, 0, (screenHeight / 2) - 50, 0);
        // A second copy directly below, drawn 4 pixels higher so its top 4 rows are skipped,
        // followed by a 4-pixel strip holding the image's first rows. Together they make a panel
        // twice the image height.
        g.setClip(0, ((screenHeight / 2) - 50) + this.pauseIcon.getHeight(), 240, this.pauseIcon.getHeight());
        g.drawImage(this.pauseIcon, 0, (((screenHeight / 2) - 50) + this.pauseIcon.getHeight()) - 4, 0);
        g.setClip(0, ((screenHeight / 2) - 50) + (this.pauseIcon.getHeight() << 1) - 4, 240, 4);
        g.drawImage(this.pauseIcon, 0, ((screenHeight / 2) - 50) + (this.pauseIcon.getHeight() << 1) - 4, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        int i = 0;
        while (i < 4) {
            g.drawImage(this.menuUi, screenWidth / 2, ((screenHeight / 2) - 40) + (i * 25), 17);
            i++;
        }
        // The highlight image replaces the plain button at the selected slot.
        if (this.gameMenuSelection == 0) {
            g.drawImage(this.menuUi1, screenWidth / 2, (screenHeight / 2) - 40, 17);
        } else if (this.gameMenuSelection == 1) {
            g.drawImage(this.menuUi1, screenWidth / 2, ((screenHeight / 2) - 40) + 25, 17);
        } else if (this.gameMenuSelection == 2) {
            g.drawImage(this.menuUi1, screenWidth / 2, ((screenHeight / 2) - 40) + 50, 17);
        } else if (this.gameMenuSelection == 3) {
            g.drawImage(this.menuUi1, screenWidth / 2, ((screenHeight / 2) - 40) + 75, 17);
        }
        // Each 16-pixel clip shows a different band of the wording strip. For the first button,
        // the clip starts at y + 3 while the strip starts at y - 15, so strip rows 18 to 33 show.
        // The later buttons show rows 50-65, 66-81 and 114-129.
        g.setClip((screenWidth - this.menuWordings.getWidth()) / 2, ((screenHeight / 2) - 40) + 3, this.menuWordings.getWidth(), 16);
        g.drawImage(this.menuWordings, screenWidth / 2, ((screenHeight / 2) - 40) - 15, 17);
        g.setClip((screenWidth - this.menuWordings.getWidth()) / 2, (((screenHeight / 2) - 40) + 3) + 25, this.menuWordings.getWidth(), 16);
        g.drawImage(this.menuWordings, screenWidth / 2, (((screenHeight / 2) - 40) - 15) + 25 - 32, 17);
        g.setClip((screenWidth - this.menuWordings.getWidth()) / 2, (((screenHeight / 2) - 40) + 3) + 50, this.menuWordings.getWidth(), 16);
        g.drawImage(this.menuWordings, screenWidth / 2, (((screenHeight / 2) - 40) - 15) + 50 - 48, 17);
        g.setClip((screenWidth - this.menuWordings.getWidth()) / 2, (((screenHeight / 2) - 40) + 3) + 75, this.menuWordings.getWidth(), 16);
        g.drawImage(this.menuWordings, screenWidth / 2, (((screenHeight / 2) - 40) - 15) + 75 - 96, 17);
    }

    /**
     * Draws the current screen and changes no game state, so the ticks in run decide everything
     * shown. The anchors used are 17 for top centre, 20 for top left, 3 for full centre, 36 for
     * bottom left and 40 for bottom right.
     */
    protected final void paint(Graphics g) {
        g.setFont(font);
        switch (this.screen) {
            case 1: {
                drawLevelScreen(g);
                break;
            }
            // Sound page for screens 3, 8 and 101. The button image has two 19-pixel frames.
            // Option 0 shows the second frame in the upper slot and the first in the lower; option
            // 1 shows the reverse, which marks the chosen line.
            case 3: 
            case 8: 
            case 101: {
                g.drawImage(this.menuBackground, 0, 0, 0);
                g.drawImage(this.musicIcon, 0, (screenHeight / 2) - 17, 0);
                if (this.soundOption == 0) {
                    g.setClip((screenWidth / 2) - 20, (screenHeight / 2) - 10, 22, 19);
                    g.drawImage(this.anjiuIcon, (screenWidth / 2) - 20, ((screenHeight / 2) - 10) - 19, 20);
                    g.setClip((screenWidth / 2) - 20, (screenHeight / 2) + 18, 22, 19);
                    g.drawImage(this.anjiuIcon, (screenWidth / 2) - 20, (screenHeight / 2) + 18, 20);
                } else if (this.soundOption == 1) {
                    g.setClip((screenWidth / 2) - 20, (screenHeight / 2) - 9, 22, 19);
                    g.drawImage(this.anjiuIcon, (screenWidth / 2) - 20, (screenHeight / 2) - 9, 20);
                    g.setClip((screenWidth / 2) - 20, (screenHeight / 2) + 17, 22, 19);
                    g.drawImage(this.anjiuIcon, (screenWidth / 2) - 20, ((screenHeight / 2) + 17) - 19, 20);
                }
                // The upper label shows the first 15-pixel frame of kaiIcon. The lower label
                // shifts the image up 15 pixels to show the second frame.
                g.setClip((screenWidth / 2) - 16, (screenHeight / 2) - 6, 13, 15);
                g.drawImage(this.kaiIcon, (screenWidth / 2) - 16, (screenHeight / 2) - 6, 20);
                g.setClip((screenWidth / 2) - 16, (screenHeight / 2) + 18, 13, 16);
                g.drawImage(this.kaiIcon, (screenWidth / 2) - 16, ((screenHeight / 2) + 18) - 15, 20);
                g.setColor(0xFFFFFF);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("\u786e\u5b9a", 2, screenHeight - 2, 36);
                break;
            }
            // Text page for screens 4 and 9: wrapped to the screen width minus 20, scrolled by
            // menuScroll, with a back label at the bottom right.
            case 4: 
            case 9: {
                g.drawImage(this.menuBackground, 0, 0, 0);
                g.setColor(0xFFFFFF);
                String helpText = "\u6e38\u620f\u7b80\u4ecb\uff1a\n\u672c\u6e38\u620f\u67094\u79cd\u6e38\u620f\u6a21\u5f0f\u548c5\u79cd\u6e38\u620f\u5730\u56fe\uff0c\u6bcf\u4e00\u5173\u90fd\u662f\u968f\u673a\u751f\u6210\u30024\u79cd\u6a21\u5f0f\u5305\u62ec\uff1a \u4e00\u5b9a\u65f6\u95f4\u5185\u5730\u76d8\u53d8\u8272\u3001\u4e00\u5b9a\u65f6\u95f4\u5185\u6536\u96c6\u591a\u5c11\u4e2a\u67d0\u5143\u7d20\u3001\u4eba\u673a\u5bf9\u6218\uff0c\u51e0\u6b65\u5185\u770b\u8c01\u5730\u76d8\u591a\u3001\u4eba\u673a\u5bf9\u6218\uff0c\u770b\u8c01\u5148\u6536\u96c6\u6ee1\u591a\u5c11\u4e2a\u67d0\u7279\u6b8a\u5143\u7d20\u3002\n\n\u6e38\u620f\u5b58\u6863\uff1a\n\u6bcf\u6b21\u73a9\u5bb6\u8fdb\u884c\u65b0\u6e38\u620f\uff0c\u5b58\u6863\u4f1a\u91cd\u65b0\u5f00\u59cb\u8bb0\u5f55\u73a9\u5bb6\u6240\u73a9\u5173\u5361\uff0c\u5982\u679c\u60f3\u73a9\u4e4b\u524d\u5b58\u6863\u8bf7\u9009\u62e9\u7ee7\u7eed\u6e38\u620f\u9009\u9879\u3002\n\n\u6e38\u620f\u64cd\u4f5c\uff1a\n\u65b9\u5411\u952e\u62162\u30014\u30016\u30018\u952e\u79fb\u52a8\n\u4e2d\u5fc3\u952e\u62165\u952e\u9009\u62e9\n*\u952e\u662f\u70b8\u5f39,\u6bcf\u5173\u53ea\u80fd\u75281\u6b21\u54e6\u3002\n\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a\u6216\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88";
                String[] wrappedLines = wrapText(helpText, screenWidth - 20);
                drawTextLines(g, wrappedLines, 5, 5, 180, 0);
                g.drawString("\u8fd4\u56de", screenWidth - 2, screenHeight - 2, 40);
                // scroll arrows at the bottom
                int bx = (screenWidth / 2) - 5;
                int by = screenHeight - 10;
                g.setColor(0xFFFFFF);
                g.drawLine(bx, by, bx, by);
                g.drawLine(bx - 1, by + 1, bx, by + 1);
                g.drawLine(bx - 2, by + 2, bx, by + 2);
                g.drawLine(bx - 3, by + 3, bx, by + 3);
                g.drawLine(bx - 3, by + 4, bx, by + 4);
                g.drawLine(bx - 3, by + 5, bx, by + 5);
                g.drawLine(bx - 3, by + 6, bx, by + 6);
                int rx = (screenWidth / 2) + 5;
                int ry = screenHeight - 10;
                g.setColor(0xFFFFFF);
                g.drawLine(rx, ry + 6, rx, ry + 6);
                g.drawLine(rx, ry + 5, rx + 1, ry + 5);
                g.drawLine(rx, ry + 4, rx + 2, ry + 4);
                g.drawLine(rx, ry + 3, rx + 3, ry + 3);
                g.drawLine(rx, ry + 2, rx + 3, ry + 2);
                g.drawLine(rx, ry + 1, rx + 3, ry + 1);
                g.drawLine(rx, ry, rx + 3, ry);
                break;
            }
            // Second text page (screen 5), drawn the same way as the help text.
            case 5: {
                g.drawImage(this.menuBackground, 0, 0, 0);
                g.setColor(0xFFFFFF);
                String verText = "\n\u7248\u672c\u53f71.0\n\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd:000-00000000\n\u5ba2\u670d\u90ae\u7bb1:support@mail.example";
                String[] verLines = wrapText(verText, screenWidth - 20);
                drawTextLines(g, verLines, 5, 5, 180, 0);
                g.drawString("\u8fd4\u56de", screenWidth - 2, screenHeight - 2, 40);
                break;
            }
            // Pause menu over a frozen board.
            case 7: {
                drawBoard(g);
                drawGameMenu(g);
                break;
            }
            // Exit sequence: exitLogoStep picks which logo to draw, and a missing image leaves the
            // previous frame as it was.
            case 98: {
                if (exitLogoShown) {
                    switch (this.exitLogoStep) {
                        case 0: {
                            if (this.exitLogo != null) {
                                g.drawImage(this.exitLogo, 0, 0, 0);
                            }
                            break;
                        }
                        case 1: {
                            if (this.lastLogo != null) {
                                g.drawImage(this.lastLogo, 0, 0, 0);
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 99: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", screenWidth / 2, screenHeight / 2, 17);
                g.drawString("\u786e\u5b9a", 1, screenHeight - 1, 36);
                g.drawString("\u8fd4\u56de", screenWidth - 1, screenHeight - 1, 40);
                break;
            }
            // Blank splash: nothing is drawn until the loading screen starts.
            case 100: {
                break;
            }
            // Main menu. The wording strip holds one 16-pixel label per entry, and shifting it up
            // by menuSelection × 16 inside a 16-pixel clip shows the chosen one; entry 3, for
            // example, shows rows 48 to 63.
            case 102: {
                g.drawImage(this.menuBackground, 0, 0, 0);
                g.drawImage(this.titleImage, screenWidth / 2, (screenHeight / 2) - 55, 17);
                g.drawImage(this.menuUi, screenWidth / 2, (screenHeight / 2) + 65, 3);
                g.setClip((screenWidth / 2) - 26, (screenHeight / 2) + 58, 54, 16);
                g.drawImage(this.menuWordings, screenWidth / 2, ((screenHeight / 2) + 58) - (this.menuSelection << 4), 17);
                // The arrow image drawn at x 0 in a clip starting at x 20 shows its columns 20 to
                // 36. At x 140 in a clip at x 140 it shows columns 0 to 16. This gives the two
                // sides of the selector.
                g.setClip(20, (screenHeight / 2) + 58, 17, 18);
                g.drawImage(this.arrowIcon1, 0, (screenHeight / 2) + 61, 0);
                g.setClip(140, (screenHeight / 2) + 58, 17, 18);
                g.drawImage(this.arrowIcon1, 140, (screenHeight / 2) + 61, 0);
                break;
            }
            case 103: {
                drawBoard(g);
                break;
            }
            // Shown while a system pause holds the game; any key leaves it through keyPressed.
            case 104: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", screenWidth / 2, (screenHeight / 2) - 25, 17);
                break;
            }
            // Result screen. With anchor 3 (centre), the 26-pixel clip just above the screen
            // middle shows the upper half of the image for a loss (2). Moving the image 26 pixels
            // up shows its lower half for a win (1).
            case 105: {
                g.drawImage(this.resultBackground, 0, 0, 0);
                g.setClip((screenWidth / 2) - 53, (screenHeight / 2) - 26, 107, 26);
                if (this.levelResult == 2) {
                    g.drawImage(this.resultWords, screenWidth / 2, screenHeight / 2, 3);
                    return;
                }
                if (this.levelResult != 1) {
                    return;
                }
                g.drawImage(this.resultWords, screenWidth / 2, (screenHeight / 2) - 26, 3);
                return;
            }
            // Intro for the next level. After level 20 (levelNumber 21) only a closing text is
            // shown; otherwise the level number and the rule of the mode appear, as on screen 1.
            case 106: {
                g.drawImage(this.resultBackground, 0, 0, 0);
                if (this.levelNumber == 21) {
                    drawOutlinedText(g, "\u6e38  \u620f  \u7ed3  \u675f", screenWidth / 2, (screenHeight / 2) - 40, 0xFFFFFF, 0xFF, 17);
                } else {
                    drawOutlinedText(g, "\u7b2c  " + this.levelNumber + "  \u5173", screenWidth / 2, (screenHeight / 2) - 70, 0xFFFFFF, 0xFF, 17);
                    if (this.levelMode == 1) {
                        String[] lines5 = wrapText("\u89c4\u5b9a\u65f6\u95f4\u5185\u5c06\u5730\u76d8\u5168\u90e8\u53d8\u6210\u767d\u8272", 84);
                        int i9 = 0;
                        while (i9 < lines5.length) {
                            drawOutlinedText(g, lines5[i9], screenWidth / 2, ((screenHeight / 2) - 10) + (i9 * 20), 0xFFFFFF, 0xFF, 17);
                            i9++;
                        }
                    } else if (this.levelMode == 2) {
                        String[] lines6 = wrapText("\u89c4\u5b9a\u65f6\u95f4\u5185\u6536\u96c6\u591a\u5c11\u4e2a\u7ea2\u8272\u5b9d\u77f3", 84);
                        int i11 = 0;
                        while (i11 < lines6.length) {
                            drawOutlinedText(g, lines6[i11], screenWidth / 2, ((screenHeight / 2) - 10) + (i11 * 20), 0xFFFFFF, 0xFF, 17);
                            i11++;
                        }
                    } else if (this.levelMode == 3) {
                        String[] lines7 = wrapText("\u4eba\u673a\u5bf9\u6218\uff0c\u51e0\u6b65\u5185\u770b\u8c01\u5730\u76d8\u591a", 84);
                        int i13 = 0;
                        while (i13 < lines7.length) {
                            drawOutlinedText(g, lines7[i13], screenWidth / 2, ((screenHeight / 2) - 10) + (i13 * 20), 0xFFFFFF, 0xFF, 17);
                            i13++;
                        }
                    } else if (this.levelMode == 4) {
                        String[] lines8 = wrapText("\u4eba\u673a\u5bf9\u6218\uff0c\u770b\u8c01\u5148\u6536\u96c6\u6ee1\u591a\u5c11\u4e2a\u7ea2\u8272\u5b9d\u77f3", 84);
                        int i15 = 0;
                        while (i15 < lines8.length) {
                            drawOutlinedText(g, lines8[i15], screenWidth / 2, ((screenHeight / 2) - 10) + (i15 * 20), 0xFFFFFF, 0xFF, 17);
                            i15++;
                        }
                        return;
                    } else {
                        return;
                    }
                }
                break;
            }
            // Loading bar. The image's top band is drawn as the empty bar, then its band 15 pixels
            // lower is clipped to loadProgress × 10 pixels as the filled part. Step 9, for
            // example, fills 90 of the 135 pixels.
            case 107: {
                g.drawImage(this.loadBackground, 0, 0, 0);
                g.setClip(20, 195, 135, 11);
                g.drawImage(this.loadingBar, 20, 195, 0);
                g.setClip(20, 195, this.loadProgress * 10, 11);
                g.drawImage(this.loadingBar, 20, 180, 0);
                break;
            }
            // Plain loading text shown while screen 108 picks the next level.
            case 108: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString("\u52a0\u8f7d\u4e2d...", screenWidth / 2, screenHeight / 2, 17);
                break;
            }
        }
    }

    // Lets gems fall into the lowest empty cell of each column and spawns new ones at the top.
    private boolean fillEmptyCells() {
        boolean filled = false;
        for (int j = 0; j < this.gemGrid.length; j++) {
            // Scans each column from the bottom up. At the lowest empty cell, every cell from
            // there to the top is marked as sliding down and takes the gem from the cell above;
            // row 0 gets a new random gem, and the column is then finished for this call. So one
            // call moves each column down by at most one row, and run calls it every 3 ticks until
            // it returns false.
            for (int i = this.gemGrid[j].length - 1; i >= 0; i--) {
                this.animGrid[j][i] = 0;
                if (this.gemGrid[j][i] == 0) {
                    filled = true;
                    for (int k = i; k >= 0; k--) {
                        this.animGrid[j][k] = 2;
                        if (k == 0) {
                            // New gems are |nextInt % 7|, which gives 0 to 6. A 0 is simply
                            // another empty cell, which the next call fills. randomizeBoard, by
                            // contrast, uses only types 1 to 5.
                            this.gemGrid[j][k] = absValue(rng.nextInt() % (this.boardSize - 1));
                        } else {
                            // A blocked cell (-1) above the gap gets a random gem first, so the
                            // blocked marker is not pulled down. markMatches writes the marker
                            // back later.
                            if (this.gemGrid[j][k - 1] == -1) {
                                this.gemGrid[j][k - 1] = absValue(rng.nextInt() % (this.boardSize - 1));
                            }
                            this.gemGrid[j][k] = this.gemGrid[j][k - 1];
                        }
                    }
                    break;
                }
            }
        }
        // True when at least one column had an empty cell. run keeps needsRefill set while this is
        // true.
        return filled;
    }

    // Applies the blocked cells of the current map and marks every run of three equal gems.
    private boolean markMatches() {
        boolean matched = false;
        int i = 0;
        while (i < this.gemGrid.length) {
            int down = 0;
            while (down < this.gemGrid[i].length) {
                // The map's blocked cells are written again on every pass of the loop. Any gem
                // that fillEmptyCells moved into them is therefore replaced by -1 before the line
                // checks read those cells.
                if (this.mapType == 2) {
                    this.obstacleGrid[0][0] = 10;
                    this.obstacleGrid[0][1] = 10;
                    this.obstacleGrid[1][0] = 10;
                    this.obstacleGrid[1][1] = 10;
                    this.obstacleGrid[6][0] = 10;
                    this.obstacleGrid[6][1] = 10;
                    this.obstacleGrid[7][1] = 10;
                    this.obstacleGrid[7][0] = 10;
                    this.gemGrid[0][0] = -1;
                    this.gemGrid[0][1] = -1;
                    this.gemGrid[1][0] = -1;
                    this.gemGrid[1][1] = -1;
                    this.gemGrid[6][0] = -1;
                    this.gemGrid[6][1] = -1;
                    this.gemGrid[7][1] = -1;
                    this.gemGrid[7][0] = -1;
                } else if (this.mapType == 3) {
                    this.obstacleGrid[3][7] = 10;
                    this.obstacleGrid[3][6] = 10;
                    this.obstacleGrid[4][7] = 10;
                    this.obstacleGrid[4][6] = 10;
                    this.gemGrid[3][7] = -1;
                    this.gemGrid[3][6] = -1;
                    this.gemGrid[4][7] = -1;
                    this.gemGrid[4][6] = -1;
                } else if (this.mapType == 4) {
                    this.obstacleGrid[0][6] = 10;
                    this.obstacleGrid[0][7] = 10;
                    this.obstacleGrid[1][7] = 10;
                    this.obstacleGrid[6][0] = 10;
                    this.obstacleGrid[7][0] = 10;
                    this.obstacleGrid[7][1] = 10;
                    this.gemGrid[0][6] = -1;
                    this.gemGrid[0][7] = -1;
                    this.gemGrid[1][7] = -1;
                    this.gemGrid[6][0] = -1;
                    this.gemGrid[7][0] = -1;
                    this.gemGrid[7][1] = -1;
                } else if (this.mapType == 5) {
                    this.obstacleGrid[0][7] = 10;
                    this.obstacleGrid[0][6] = 10;
                    this.obstacleGrid[1][7] = 10;
                    this.obstacleGrid[6][7] = 10;
                    this.obstacleGrid[7][7] = 10;
                    this.obstacleGrid[7][6] = 10;
                    this.gemGrid[0][7] = -1;
                    this.gemGrid[0][6] = -1;
                    this.gemGrid[1][7] = -1;
                    this.gemGrid[6][7] = -1;
                    this.gemGrid[7][7] = -1;
                    this.gemGrid[7][6] = -1;
                }
                // Vertical check: the cell and its neighbours above and below in the same column.
                // Runs longer than three are covered by overlapping windows; a run in rows 2 to 5,
                // for example, matches at centres 3 and 4, which marks all four cells.
                if (down > 0 && down < this.gemGrid[i].length - 1 && this.gemGrid[i][down] == this.gemGrid[i][down - 1] && this.gemGrid[i][down] == this.gemGrid[i][down + 1]) {
                    this.matchGrid[i][down - 1] = 1;
                    this.matchGrid[i][down] = 1;
                    this.matchGrid[i][down + 1] = 1;
                    matched = true;
                }
                // Horizontal check: the same cell row in the columns on either side.
                if (i > 0 && i < this.gemGrid.length - 1 && this.gemGrid[i][down] == this.gemGrid[i - 1][down] && this.gemGrid[i][down] == this.gemGrid[i + 1][down]) {
                    this.matchGrid[i - 1][down] = 1;
                    this.matchGrid[i][down] = 1;
                    this.matchGrid[i + 1][down] = 1;
                    matched = true;
                }
                // Type-4 gems marked in mode 2 count toward redCount. In mode 4 they count for
                // whichever side's turn it is.
                if (this.levelMode == 2 && this.gemGrid[i][down] == 4 && this.matchGrid[i][down] == 1) {
                    this.scoreFlag = true;
                    this.redCount++;
                }
                if (this.levelMode == 4 && this.gemGrid[i][down] == 4 && this.matchGrid[i][down] == 1) {
                    if (this.subMode == 1) {
                        this.scoreFlag = true;
                        this.redScore++;
                    }
                    if (this.subMode == 2) {
                        this.scoreFlag = true;
                        this.redScore2++;
                    }
                }
                down++;
            }
            i++;
        }
        // True when any line was marked. run stores this as clearing, which starts the bomb
        // animation.
        return matched;
    }

    /**
     * Swaps the gems of the selected cell and the cursor cell, and gives each cell a slide code
     * from the side the other gem came from. With the cursor one column right of the selection,
     * the cursor cell gets 4 (from the left) and the selection gets 6 (from the right). Cells that
     * are not adjacent get no slide code but are still swapped. Calling it again on the same cells
     * swaps them back. It also clears both pending flags of the computer's move.
     */
    private void swapSelected() {
        if (this.cursorX - this.selectedX == -1) {
            if (this.cursorY - this.selectedY == 0) {
                this.animGrid[this.cursorX][this.cursorY] = 6;
                this.animGrid[this.selectedX][this.selectedY] = 4;
            }
        } else if (this.cursorX - this.selectedX == 0) {
            if (this.cursorY - this.selectedY == -1) {
                this.animGrid[this.cursorX][this.cursorY] = 8;
                this.animGrid[this.selectedX][this.selectedY] = 2;
            } else if (this.cursorY - this.selectedY == 1) {
                this.animGrid[this.cursorX][this.cursorY] = 2;
                this.animGrid[this.selectedX][this.selectedY] = 8;
            }
        } else if (this.cursorX - this.selectedX == 1 && this.cursorY - this.selectedY == 0) {
            this.animGrid[this.cursorX][this.cursorY] = 4;
            this.animGrid[this.selectedX][this.selectedY] = 6;
        }
        int gem = this.gemGrid[this.selectedX][this.selectedY];
        this.gemGrid[this.selectedX][this.selectedY] = this.gemGrid[this.cursorX][this.cursorY];
        this.gemGrid[this.cursorX][this.cursorY] = gem;
        this.hMatchPending = false;
        this.vMatchPending = false;
    }

    // Looks for a swap that would form a line; used by the computer player.
    private void findPossibleMove() {
        // Scans every cell for four shapes: a pair in a column, a pair in a row, and two equal
        // gems with a one-cell gap in a row or in a column. For each shape it looks for a third
        // gem of the same type that one swap would bring into line. For example, if column 3 holds
        // the same type in rows 4 and 5 and cell (2, 6) also holds it, the target is (2, 6) with
        // hMatchPending, and swapping it rightward completes rows 4 to 6 of column 3.
        int j = 0;
        while (j < this.gemGrid.length) {
            int i = 0;
            while (i < this.gemGrid[j].length - 1) {
                markMatches();
                // Pair in column j at rows i - 1 and i. The third gem may sit diagonally next to
                // either end in an adjacent column (swap sideways), or two rows past either end in
                // the same column (swap along the column).
                if (i > 0 && i < this.gemGrid[j].length - 1 && this.gemGrid[j][i] == this.gemGrid[j][i - 1]) {
                    if (j >= 1 && i + 1 < this.boardSize && this.gemGrid[j][i] == this.gemGrid[j - 1][i + 1]) {
                        this.hMatchPending = true;
                        this.targetX = j - 1;
                        this.targetY = i + 1;
                        // If the candidate equals neither of the last two recorded targets, the
                        // scan returns with targetX, targetY and the pending flag set. Otherwise
                        // it continues.
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    } else if (j >= 1 && i >= 2 && this.gemGrid[j][i] == this.gemGrid[j - 1][i - 2]) {
                        this.hMatchPending = true;
                        this.targetX = j - 1;
                        this.targetY = i - 2;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    } else if (j + 1 < this.boardSize && i + 1 < this.boardSize && this.gemGrid[j][i] == this.gemGrid[j + 1][i + 1]) {
                        this.hMatchPending = true;
                        this.targetX = j;
                        this.targetY = i + 1;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    } else if (j + 1 < this.boardSize && i >= 2 && this.gemGrid[j][i] == this.gemGrid[j + 1][i - 2]) {
                        this.hMatchPending = true;
                        this.targetX = j;
                        this.targetY = i - 2;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    } else if (i >= 3 && this.gemGrid[j][i] == this.gemGrid[j][i - 3]) {
                        this.vMatchPending = true;
                        this.targetX = j;
                        this.targetY = i - 3;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    } else if (i + 2 < this.boardSize && this.gemGrid[j][i] == this.gemGrid[j][i + 2]) {
                        this.vMatchPending = true;
                        this.targetX = j;
                        this.targetY = i + 1;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    }
                } else if (j > 0 && j < this.gemGrid.length - 1 && this.gemGrid[j][i] == this.gemGrid[j - 1][i]) {
                    if (j + 1 < this.boardSize && i + 1 < this.boardSize && this.gemGrid[j][i] == this.gemGrid[j + 1][i + 1]) {
                        this.vMatchPending = true;
                        this.targetX = j + 1;
                        this.targetY = i;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    } else if (j + 1 < this.boardSize && i >= 1 && this.gemGrid[j][i] == this.gemGrid[j + 1][i - 1]) {
                        this.vMatchPending = true;
                        this.targetX = j + 1;
                        this.targetY = i - 1;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    } else if (j >= 2 && i + 1 < this.boardSize && this.gemGrid[j][i] == this.gemGrid[j - 2][i + 1]) {
                        this.vMatchPending = true;
                        this.targetX = j - 2;
                        this.targetY = i;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    } else if (j >= 2 && i >= 1 && this.gemGrid[j][i] == this.gemGrid[j - 2][i - 1]) {
                        this.vMatchPending = true;
                        this.targetX = j - 2;
                        this.targetY = i - 1;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    } else if (j >= 3 && this.gemGrid[j][i] == this.gemGrid[j - 3][i]) {
                        this.hMatchPending = true;
                        this.targetX = j - 3;
                        this.targetY = i;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    } else if (j + 2 < this.boardSize && this.gemGrid[j][i] == this.gemGrid[j + 2][i]) {
                        this.hMatchPending = true;
                        this.targetX = j + 1;
                        this.targetY = i;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    }
                } else if (j > 1 && j < this.gemGrid.length - 1 && this.gemGrid[j][i] == this.gemGrid[j - 2][i]) {
                    if (j >= 2 && i >= 1 && this.gemGrid[j][i] == this.gemGrid[j - 1][i - 1]) {
                        this.vMatchPending = true;
                        this.targetX = j - 1;
                        this.targetY = i - 1;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    } else if (j >= 2 && i + 1 < this.boardSize && this.gemGrid[j][i] == this.gemGrid[j - 1][i + 1]) {
                        this.vMatchPending = true;
                        this.targetX = j - 1;
                        this.targetY = i;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    }
                } else if (i > 1 && i < this.gemGrid[j].length - 1 && this.gemGrid[j][i] == this.gemGrid[j][i - 2]) {
                    if (i >= 2 && j >= 1 && this.gemGrid[j][i] == this.gemGrid[j - 1][i - 1]) {
                        this.hMatchPending = true;
                        this.targetX = j - 1;
                        this.targetY = i - 1;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    } else if (i >= 2 && j + 1 < this.boardSize && this.gemGrid[j][i] == this.gemGrid[j + 1][i - 1]) {
                        this.hMatchPending = true;
                        this.targetX = j;
                        this.targetY = i - 1;
                        if (this.prevTargetX != this.targetX || this.prevTargetY != this.targetY) {
                            if (this.prevTargetX2 != this.targetX || this.prevTargetY2 != this.targetY) {
                                return;
                            }
                        }
                    }
                }
                i++;
            }
            j++;
        }
    }

    /**
     * Empties every cell holding gem type 2; the bomb key uses this. The refill then drops new
     * gems into those cells.
     */
    private void clearType2Gems() {
        int j = 0;
        while (j < this.gemGrid.length) {
            int i = 0;
            while (i < this.gemGrid[j].length) {
                if (this.gemGrid[j][i] == 2) {
                    this.gemGrid[j][i] = 0;
                }
                i++;
            }
            j++;
        }
    }

    /**
     * Starts the swap between the selection and the cursor, once a direction key or the computer
     * has moved the cursor. Without a selection it does nothing. While a clear is running it
     * returns right after the swap. Otherwise it records targetX, targetY as a previous target,
     * but only when both coordinates differ from the stored one; findPossibleMove reads these.
     */
    private void commitMove() {
        if (!this.selecting) {
            return;
        }
        this.swapping = true;
        this.selecting = false;
        swapSelected();
        if (this.clearing) {
            return;
        }
        if (this.prevTargetX != this.targetX && this.prevTargetY != this.targetY) {
            this.prevTargetX = this.targetX;
            this.prevTargetY = this.targetY;
        }
        if (this.prevTargetX2 != this.targetX && this.prevTargetY2 != this.targetY) {
            this.prevTargetX2 = this.targetX;
            this.prevTargetY2 = this.targetY;
        }
    }

    /**
     * Splits text into lines by counting every character as the width of one fixed reference
     * character plus 1 pixel, without measuring each character. A character is added before the
     * width test, so a line ends with the character that passes maxWidth. At 12 pixels per
     * character and maxWidth 84, seven characters reach 84, and the eighth makes 96 and closes an
     * 8-character line.
     */
    private static String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        int textLen = text.length();
        int x = 0;
        String currentLine = "";
        int lineWidth = font.charWidth('\u56fd') + 1;
        int j = 0;
        while (j < textLen) {
            char c = text.charAt(j);
            // A newline ends the current line early and is not kept in it.
            if (c == '\n') {
                lines.addElement(currentLine);
                x = 0;
                currentLine = "";
                j++;
            } else {
                currentLine = currentLine + c;
                x += lineWidth;
                if (x > maxWidth) {
                    x = 0;
                    lines.addElement(currentLine);
                    currentLine = "";
                    j++;
                } else if (j == textLen - 1) {
                    x = 0;
                    lines.addElement(currentLine);
                    currentLine = "";
                    j++;
                } else {
                    j++;
                }
            }
        }
        String[] result = new String[lines.size()];
        int j2 = 0;
        while (j2 < lines.size()) {
            result[j2] = (String) lines.elementAt(j2);
            j2++;
        }
        lines.removeAllElements();
        return result;
    }

    /**
     * Draws str eight times, offset by one pixel in every direction around (x, y), in colour 255,
     * which is RGB 0x0000FF. It then draws str once at (x, y) in textColor, giving a one-pixel
     * outline. The same anchor is passed to every drawString.
     */
    private static void drawOutlinedText(Graphics g, String str, int x, int y, int textColor, int color2, int anchor) {
        g.setColor(255);
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x - 1, y + 1, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x + 1, y - 1, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Draws a gem at px, py relative to the board origin, clipped to the 120-pixel board so that
     * sliding gems never spill outside it. Types below 1 (empty 0 or blocked -1) and types without
     * an image slot (7 and up) draw nothing.
     */
    private void drawGemAt(Graphics g, int type, int px, int py) {
        if (type < 1) {
            return;
        }
        if (type >= this.gemImages.length) {
            return;
        }
        g.setClip(this.boardX, this.boardY, 15 * this.boardSize, 15 * this.boardSize);
        g.drawImage(this.gemImages[type], this.boardX + px, this.boardY + py, 20);
    }

    /**
     * Draws num as two 8 by 10 pixel cells at (dx, 14). Inside each cell's clip, the digit strip
     * is shifted left in 8-pixel steps, so digit k is the frame starting at column 8k. The right
     * cell's clip already sits 8 pixels further right, so its shift is one frame shorter. For 37,
     * the strip is drawn at dx - 24 in the left cell (frame 3) and at dx - 48 in the right cell
     * (column 56, frame 7).
     */
    private static void drawDigits(Graphics g, Image img, int num, int dx, int unused1, int unused2) {
        if (num < 10) {
            g.setClip(dx, 14, 8, 10);
            g.drawImage(img, dx, 14, 0);
            g.setClip(dx + 8, 14, 8, 10);
            // Below 10, the left cell shows frame 0, the leading zero.
            g.drawImage(img, dx - (8 * (num - 1)), 14, 0);
        } else {
            g.setClip(dx, 14, 8, 10);
            g.drawImage(img, dx - (8 * (num / 10)), 14, 0);
            g.setClip(dx + 8, 14, 8, 10);
            g.drawImage(img, dx - (8 * ((num % 10) - 1)), 14, 0);
        }
    }

    /**
     * Returns |nextInt()| mod bound, which is 0 to bound - 1. A bound of 0 or less returns the
     * absolute value unreduced. randomInt(10) + 30, for example, gives 30 to 39.
     */
    private static int randomInt(int bound) {
        int r = absValue(rng.nextInt());
        if (!(bound > 0)) return r;
        r %= bound;
        return r;
    }

    /**
     * Fills every cell with gem types 1 to 5 and sets no blocked cells; markMatches writes those
     * for the map on its first call.
     */
    private void randomizeBoard() {
        int j = 0;
        while (j < this.gemGrid.length) {
            int i2 = 0;
            while (i2 < this.gemGrid[0].length) {
                this.gemGrid[j][i2] = randomInt(5) + 1;
                i2++;
            }
            j++;
        }
    }

    /**
     * Game loop. There are 10 splash ticks of 500 ms, then one tick per pass and a 50 ms sleep
     * after it: rules first, then animations, turn hand-over and per-screen input, then a
     * synchronous repaint. When exitFlag is set, it moves to the exit-key loop.
     */
    public final void run() {
        // Ten passes of 500 ms keep the blank splash up for about five seconds.
        this.splashTimer = 10;
        while (true) {
            if (this.splashTimer > 0) {
                this.splashTimer--;
                // On the last splash tick, the loading-screen images are loaded and the loading
                // screen starts.
                if (this.splashTimer <= 0) {
                    this.loadBackground = loadImage("load_bg");
                    this.loadingBar = loadImage("loading_03");
                    this.screen = 107;
                }
                sleepMs(500);
                repaintNow();
            } else {
                // Each pass sleeps 50 ms, so the 3731-tick limits of modes 1 and 2 last about
                // three minutes.
                while (!this.exitFlag) {
                    if (this.paused) {
                        sleepMs(50);
                    } else {
                        // a single cursor step of the computer player ends this block for the tick
                        turnLogic:
                        if (!this.clearing && !this.needsRefill) {
                            GameCanvas c3 = this;
                            // Mode 1 counts owned or blocked cells over the whole board on every
                            // settled tick.
                            if (this.levelMode == 1) {
                                if (c3.screen == 103) {
                                    c3.elapsedTicks++;
                                }
                                int col = 0;
                                while (col < c3.animGrid.length) {
                                    int row2 = 0;
                                    while (row2 < c3.animGrid[col].length) {
                                        if (c3.obstacleGrid[col][row2] != 0) {
                                            c3.cellCount++;
                                        }
                                        // At the last cell, the count covers the whole board. All
                                        // 64 cells before tick 3731 win; fewer cells at or after
                                        // tick 3731 lose. Both branches reset the count for the
                                        // next pass.
                                        if (col == c3.animGrid.length - 1 && row2 == c3.animGrid[col].length - 1) {
                                            if (c3.cellCount < c3.boardSize * c3.boardSize) {
                                                if (c3.elapsedTicks >= 3731) {
                                                    c3.levelResult = 2;
                                                }
                                                c3.cellCount = 0;
                                            } else if (c3.cellCount >= c3.boardSize * c3.boardSize) {
                                                if (c3.elapsedTicks < 3731) {
                                                    c3.levelResult = 1;
                                                }
                                                c3.cellCount = 0;
                                            }
                                        }
                                        row2++;
                                    }
                                    col++;
                                }
                            }
                            if (c3.levelMode == 2) {
                                if (c3.screen == 103) {
                                    c3.elapsedTicks++;
                                }
                                // The goal is drawn once per level, on the first settled tick.
                                if (c3.needTarget) {
                                    c3.targetCount = randomInt(10) + 30;
                                    c3.needTarget = false;
                                }
                                // A win needs the goal reached by tick 3731; missing it at 3731
                                // loses.
                                if (c3.redCount >= c3.targetCount && c3.elapsedTicks <= 3731) {
                                    c3.levelResult = 1;
                                } else if (c3.redCount < c3.targetCount && c3.elapsedTicks >= 3731) {
                                    c3.levelResult = 2;
                                }
                            }
                            if (c3.levelMode == 3) {
                                // First settled tick of a mode 3 level: 5 to 8 rounds, and the
                                // player moves first.
                                if (c3.needMoveLimit) {
                                    c3.moveLimit = randomInt(4) + 5;
                                    c3.needMoveLimit = false;
                                    c3.subMode = 1;
                                }
                                if (c3.subMode == 2) {
                                    // Keys are dropped during the computer's turn, before and
                                    // after its step.
                                    c3.keyCode = 0;
                                    // A new target is searched for only when no swap is animating.
                                    if (!c3.swapping) {
                                        c3.findPossibleMove();
                                        // (0, 0) is the value the hand-over leaves, read here as
                                        // no move found. Type-2 gems then become type 1, and the
                                        // search runs again on the changed board.
                                        if (c3.targetX == 0 && c3.targetY == 0) {
                                            int col3 = 0;
                                            while (col3 < c3.gemGrid.length) {
                                                int row6 = 0;
                                                while (row6 < c3.gemGrid[col3].length) {
                                                    if (c3.gemGrid[col3][row6] == 2) {
                                                        c3.gemGrid[col3][row6] = 1;
                                                    }
                                                    row6++;
                                                }
                                                col3++;
                                            }
                                            c3.findPossibleMove();
                                        }
                                    }
                                    // The cursor walks one cell per tick, columns first and then
                                    // rows. Each step ends the block for that tick, so the move is
                                    // visible.
                                    if (c3.targetX < c3.cursorX) {
                                        c3.cursorX--;
                                        break turnLogic;
                                    } else if (c3.targetX > c3.cursorX) {
                                        c3.cursorX++;
                                        break turnLogic;
                                    } else if (c3.targetY < c3.cursorY) {
                                        c3.cursorY--;
                                        break turnLogic;
                                    } else if (c3.targetY > c3.cursorY) {
                                        c3.cursorY++;
                                        break turnLogic;
                                    } else if (c3.hMatchPending && c3.cursorX == c3.targetX && c3.cursorY == c3.targetY) {
                                        c3.selecting = !c3.selecting;
                                        c3.selectedX = c3.cursorX;
                                        c3.selectedY = c3.cursorY;
                                        c3.cursorX++;
                                        c3.commitMove();
                                        c3.hMatchPending = false;
                                    } else if (c3.vMatchPending && c3.cursorX == c3.targetX && c3.cursorY == c3.targetY) {
                                        c3.selecting = !c3.selecting;
                                        c3.selectedX = c3.cursorX;
                                        c3.selectedY = c3.cursorY;
                                        c3.cursorY++;
                                        c3.commitMove();
                                        c3.vMatchPending = false;
                                    }
                                    // moved is cleared so that clears made on the computer's turn
                                    // never count as the player's.
                                    c3.keyCode = 0;
                                    c3.moved = false;
                                }
                                // Out of rounds: count the owned cells. The player wins only with
                                // strictly more cells than the computer, so a tie loses.
                                if (c3.moveLimit == 0) {
                                    c3.greenCount = 0;
                                    c3.blueCount = 0;
                                    int col4 = 0;
                                    while (col4 < c3.animGrid.length) {
                                        int row8 = 0;
                                        while (row8 < c3.animGrid[col4].length) {
                                            if (c3.obstacleGrid[col4][row8] == 8) {
                                                c3.greenCount++;
                                            }
                                            if (c3.obstacleGrid[col4][row8] == 9) {
                                                c3.blueCount++;
                                            }
                                            row8++;
                                        }
                                        col4++;
                                    }
                                    if (c3.greenCount > c3.blueCount) {
                                        c3.levelResult = 1;
                                    }
                                    if (c3.greenCount <= c3.blueCount) {
                                        c3.levelResult = 2;
                                    }
                                }
                            }
                            if (c3.levelMode == 4) {
                                // First settled tick of a mode 4 level: the goal is drawn, and the
                                // player moves first.
                                if (c3.needTarget) {
                                    c3.targetCount = randomInt(10) + 30;
                                    c3.needTarget = false;
                                    c3.subMode = 1;
                                }
                                if (c3.subMode == 2) {
                                    c3.keyCode = 0;
                                    if (!c3.swapping) {
                                        c3.findPossibleMove();
                                        if (c3.targetX == 0 && c3.targetY == 0) {
                                            int col3A = 0;
                                            while (col3A < c3.gemGrid.length) {
                                                int row6A = 0;
                                                while (row6A < c3.gemGrid[col3A].length) {
                                                    if (c3.gemGrid[col3A][row6A] == 2) {
                                                        c3.gemGrid[col3A][row6A] = 1;
                                                    }
                                                    row6A++;
                                                }
                                                col3A++;
                                            }
                                            c3.findPossibleMove();
                                        }
                                    }
                                    if (c3.targetX < c3.cursorX) {
                                        c3.cursorX--;
                                        break turnLogic;
                                    } else if (c3.targetX > c3.cursorX) {
                                        c3.cursorX++;
                                        break turnLogic;
                                    } else if (c3.targetY < c3.cursorY) {
                                        c3.cursorY--;
                                        break turnLogic;
                                    } else if (c3.targetY > c3.cursorY) {
                                        c3.cursorY++;
                                        break turnLogic;
                                    } else if (c3.hMatchPending && c3.cursorX == c3.targetX && c3.cursorY == c3.targetY) {
                                        c3.selecting = !c3.selecting;
                                        c3.selectedX = c3.cursorX;
                                        c3.selectedY = c3.cursorY;
                                        c3.cursorX++;
                                        c3.commitMove();
                                        c3.hMatchPending = false;
                                    } else if (c3.vMatchPending && c3.cursorX == c3.targetX && c3.cursorY == c3.targetY) {
                                        c3.selecting = !c3.selecting;
                                        c3.selectedX = c3.cursorX;
                                        c3.selectedY = c3.cursorY;
                                        c3.cursorY++;
                                        c3.commitMove();
                                        c3.vMatchPending = false;
                                    }
                                    c3.keyCode = 0;
                                    c3.moved = false;
                                }
                                // The first side to reach targetCount wins while the other is
                                // still below it. If both are at or above it, this sets no result.
                                if (c3.targetCount <= c3.redScore && c3.redScore2 < c3.targetCount) {
                                    c3.levelResult = 1;
                                } else if (c3.targetCount <= c3.redScore2 && c3.redScore < c3.targetCount) {
                                    c3.levelResult = 2;
                                }
                            }
                        }
                        GameCanvas c7 = this;
                        if (c7.clearing) {
                            c7.bombTick++;
                            // After 13 ticks, about 650 ms at 50 ms each, the marked cells are
                            // emptied.
                            if (c7.bombTick > 12) {
                                c7.bombTick = 0;
                                // Each finished clear step counts toward handing over the turn.
                                c7.turnCounter++;
                                int col6 = 0;
                                while (col6 < c7.gemGrid.length) {
                                    int row10 = 0;
                                    while (row10 < c7.gemGrid[col6].length) {
                                        if (c7.matchGrid[col6][row10] == 1) {
                                            c7.gemGrid[col6][row10] = 0;
                                            c7.matchGrid[col6][row10] = 0;
                                            // Mode 1: cells cleared after the player's first key
                                            // become owned (10).
                                            if (c7.levelMode == 1 && c7.moved) {
                                                c7.obstacleGrid[col6][row10] = 10;
                                            }
                                            // Mode 3 on the board screen: the player's clears own
                                            // cells as 8, but only after a key press; the
                                            // computer's clears own them as 9.
                                            if (c7.levelMode == 3 && c7.screen == 103) {
                                                if (c7.subMode == 1) {
                                                    if (c7.moved) {
                                                        c7.obstacleGrid[col6][row10] = 8;
                                                    }
                                                } else if (c7.subMode == 2) {
                                                    c7.obstacleGrid[col6][row10] = 9;
                                                }
                                            }
                                        }
                                        // The scoreFlag set by markMatches adds one point and is
                                        // cleared at the first cell visited. So each clear step
                                        // adds at most one such point per flag.
                                        if (c7.levelMode == 2 && c7.scoreFlag) {
                                            c7.redCount++;
                                            c7.scoreFlag = false;
                                        }
                                        if (c7.levelMode == 4 && c7.scoreFlag) {
                                            if (c7.subMode == 1 && c7.moved) {
                                                c7.redScore++;
                                                c7.scoreFlag = false;
                                            }
                                            if (c7.subMode == 2) {
                                                c7.redScore2++;
                                                c7.scoreFlag = false;
                                            }
                                        }
                                        row10++;
                                    }
                                    col6++;
                                }
                                // Once the marked cells are empty, the fall starts at once, and
                                // needsRefill keeps board input off until it ends.
                                c7.clearing = false;
                                c7.needsRefill = c7.fillEmptyCells();
                            }
                        }
                        // Fall, swap and swap-back all advance the shared animTick. Each step
                        // completes at 3 ticks, moving 6 pixels per tick.
                        if (c7.needsRefill || c7.swapping || c7.swapReverting) {
                            c7.animTick++;
                        }
                        // One row of fall per 3 ticks. When nothing is left to fill, the board is
                        // checked for new lines, which starts the next clear of a cascade.
                        if (c7.needsRefill && c7.animTick >= 3) {
                            c7.animTick = 0;
                            c7.needsRefill = c7.fillEmptyCells();
                            if (!c7.needsRefill) {
                                c7.clearing = c7.markMatches();
                            }
                        }
                        // A swap is kept only if markMatches finds a line. Otherwise swapSelected
                        // runs again and the gems slide back.
                        if (c7.swapping && c7.animTick >= 3) {
                            c7.animTick = 0;
                            c7.swapping = false;
                            // A fresh animGrid drops the slide codes of the finished swap.
                            c7.animGrid = new int[c7.boardSize][c7.boardSize];
                            c7.clearing = c7.markMatches();
                            if (!c7.clearing) {
                                c7.swapReverting = true;
                                c7.swapSelected();
                            }
                        }
                        if (c7.swapReverting && c7.animTick >= 3) {
                            c7.animGrid = new int[c7.boardSize][c7.boardSize];
                            c7.animTick = 0;
                            c7.swapReverting = false;
                        }
                        // Only after the board has settled, and only once per change of
                        // turnCounter, so a cascade of clears passes the turn once. Passing to the
                        // computer resets both previous targets and the target to (0, 0). Passing
                        // back to the player costs a round in mode 3.
                        if (!c7.clearing && !c7.needsRefill && c7.lastTurn != c7.turnCounter) {
                            c7.lastTurn = c7.turnCounter;
                            if (c7.subMode == 1) {
                                c7.prevTargetX = 0;
                                c7.prevTargetY = 0;
                                c7.prevTargetX2 = 0;
                                c7.prevTargetY2 = 0;
                                c7.targetX = 0;
                                c7.targetY = 0;
                                c7.subMode = 2;
                            } else if (c7.subMode == 2) {
                                if (c7.levelMode == 3) {
                                    c7.moveLimit--;
                                }
                                c7.subMode = 1;
                            }
                        }
                        GameCanvas self = this;
                        // Per-screen input and actions. -6, -5 and KEY_NUM5 confirm; -7 goes back;
                        // -1 and -2 pair with KEY_NUM2 and KEY_NUM8 (up and down); -3 and -4 pair
                        // with KEY_NUM4 and KEY_NUM6 (left and right).
                        switch (self.screen) {
                            // New game: clears the level count and the played pairs, then asks
                            // screen 108 for a level.
                            case 0: {
                                self.levelNumber = 0;
                                self.needNewLevel = true;
                                self.levelResult = 0;
                                self.progress = new byte[4][5];
                                self.obstacleGrid = new int[self.boardSize][self.boardSize];
                                self.screen = 108;
                                break;
                            }
                            // Runs LevelLoader.load on every tick while this screen shows, then
                            // waits for confirm.
                            case 1: {
                                self.loader = new LevelLoader(self);
                                self.loader.load();
                                switch (self.keyCode) {
                                    case -6: 
                                    case -5: 
                                    case KEY_NUM5: {
                                        // If levelMode is still 0, there is no level to play, and
                                        // confirm returns to the main menu.
                                        if (self.levelMode == 0) {
                                            self.screen = 102;
                                            break;
                                        }
                                        // Starts the level from scratch: new gems, no owned cells,
                                        // zeroed scores and timers, cleared computer targets, and
                                        // a fresh goal and round count on the next settled tick.
                                        self.randomizeBoard();
                                        self.obstacleGrid = new int[self.boardSize][self.boardSize];
                                        self.levelResult = 0;
                                        self.moved = false;
                                        self.elapsedTicks = 0;
                                        self.redCount = 0;
                                        self.redScore = 0;
                                        self.redScore2 = 0;
                                        self.prevTargetY2 = 0;
                                        self.prevTargetX2 = 0;
                                        self.prevTargetY = 0;
                                        self.prevTargetX = 0;
                                        self.lastTurn = 0;
                                        self.turnCounter = 0;
                                        self.needTarget = true;
                                        self.needMoveLimit = true;
                                        self.screen = 103;
                                        break;
                                    }
                                }
                                self.keyCode = 0;
                                break;
                            }
                            case 2: {
                                // Asks the platform to open a fixed web address, ignores any
                                // failure, then exits the application.
                                try {
                                    mainMIDP.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
                                }
                                catch (Exception e) {
                                }
                                mainMIDP.exitApp();
                                break;
                            }
                            case 3: 
                            case 8: 
                            case 101: {
                                // soundOptionPending is copied in on every tick, so up and down
                                // show at once. Confirm applies the choice to the music.
                                self.soundOption = self.soundOptionPending;
                                switch (self.keyCode) {
                                    case -6: 
                                    case -5: 
                                    case KEY_NUM5: {
                                        if (self.soundOption == 0) {
                                            MusicPlayer.enabled = true;
                                            musicOn = true;
                                            MusicPlayer.play("0.mid");
                                        } else if (self.soundOption == 1) {
                                            MusicPlayer.enabled = false;
                                            musicOn = false;
                                            MusicPlayer.stop();
                                        }
                                        // Opened from the pause menu (8), it returns there;
                                        // otherwise it returns to the main menu.
                                        if (self.screen == 8) {
                                            self.screen = 7;
                                        } else {
                                            self.screen = 102;
                                        }
                                        self.keyCode = 0;
                                        break;
                                    }
                                    case -2: 
                                    case KEY_NUM8: {
                                        self.soundOption = 1;
                                        self.soundOptionPending = self.soundOption;
                                        self.keyCode = 0;
                                        break;
                                    }
                                    case -1: 
                                    case KEY_NUM2: {
                                        self.soundOption = 0;
                                        self.soundOptionPending = self.soundOption;
                                        self.keyCode = 0;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 4: 
                            case 9: {
                                // -7 returns to the pause menu from screen 9 and to the main menu
                                // from screen 4.
                                switch (self.keyCode) {
                                    case -7: {
                                        if (self.screen == 9) {
                                            self.screen = 7;
                                            break;
                                        }
                                        self.screen = 102;
                                        break;
                                    }
                                    case -2: 
                                    case KEY_NUM8: {
                                        // Down adds one line each press; up stops at 0.
                                        ++self.menuScroll;
                                        break;
                                    }
                                    case -1: 
                                    case KEY_NUM2: {
                                        if (self.menuScroll <= 0) {
                                            self.menuScroll = 0;
                                        } else {
                                            --self.menuScroll;
                                        }
                                    }
                                }
                                self.keyCode = 0;
                                break;
                            }
                            case 5: {
                                switch (self.keyCode) {
                                    case -7: {
                                        self.screen = 102;
                                    }
                                }
                                break;
                            }
                            case 6: {
                                // Loads the exit logo once and shows it on screen 98.
                                if (!exitLogoShown) {
                                    self.exitLogo = GameCanvas.loadImage("logo/exit");
                                    exitLogoShown = true;
                                    self.keyCode = 0;
                                    self.screen = 98;
                                }
                                break;
                            }
                            case 7: {
                                switch (self.keyCode) {
                                    case -6: 
                                    case -5: 
                                    case KEY_NUM5: {
                                        if (self.gameMenuSelection == 0) {
                                            self.screen = 103;
                                            self.keyCode = 0;
                                            break;
                                        }
                                        if (self.gameMenuSelection == 1) {
                                            self.screen = 8;
                                            self.keyCode = 0;
                                            break;
                                        }
                                        if (self.gameMenuSelection == 2) {
                                            self.screen = 9;
                                            self.menuScroll = 0;
                                            self.keyCode = 0;
                                            break;
                                        }
                                        // Quit dialog: the music state is saved in musicOn and the
                                        // music is stopped.
                                        if (self.gameMenuSelection != 3) break;
                                        musicOn = MusicPlayer.enabled;
                                        MusicPlayer.enabled = false;
                                        MusicPlayer.stop();
                                        self.screen = 99;
                                        self.keyCode = 0;
                                        break;
                                    }
                                    case -1: 
                                    case KEY_NUM2: {
                                        // Up and down wrap around the four entries, 0 to 3.
                                        --self.gameMenuSelection;
                                        if (self.gameMenuSelection < 0) {
                                            self.gameMenuSelection = 3;
                                        }
                                        self.keyCode = 0;
                                        break;
                                    }
                                    case -2: 
                                    case KEY_NUM8: {
                                        ++self.gameMenuSelection;
                                        if (self.gameMenuSelection > 3) {
                                            self.gameMenuSelection = 0;
                                        }
                                        self.keyCode = 0;
                                    }
                                }
                                break;
                            }
                            case 98: {
                                // Repaints once more before handling the key, so the logo shows as
                                // soon as this screen starts.
                                self.repaintNow();
                                switch (self.exitLogoStep) {
                                    case 0: {
                                        // -6 moves on to the last logo, first releasing every
                                        // other image to free memory for it. -7 cancels and
                                        // returns to the main menu.
                                        if (self.keyCode == -6) {
                                            self.releaseImages();
                                            self.lastLogo = GameCanvas.loadImage("logo/last");
                                            self.exitLogoStep = 1;
                                            self.keyCode = 0;
                                            break;
                                        }
                                        if (self.keyCode != -7) break;
                                        exitLogoShown = false;
                                        self.exitLogo = null;
                                        self.screen = 102;
                                        self.keyCode = 0;
                                        break;
                                    }
                                    case 1: {
                                        // Step 1 ends the tick loop. After that, only the exit
                                        // loop below reads keys.
                                        self.exitFlag = true;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 99: {
                                // -7 returns to the pause menu and -6 to the main menu. Either one
                                // restarts the music if it was on before the dialog.
                                switch (self.keyCode) {
                                    case -7: {
                                        self.screen = 7;
                                        if (!musicOn) break;
                                        MusicPlayer.enabled = true;
                                        MusicPlayer.play("0.mid");
                                        break;
                                    }
                                    case -6: {
                                        self.screen = 102;
                                        if (!musicOn) break;
                                        MusicPlayer.enabled = true;
                                        MusicPlayer.play("0.mid");
                                    }
                                }
                                self.keyCode = 0;
                                break;
                            }
                            case 102: {
                                // Every tick on the menu resets the bomb count and drops the
                                // loading-screen images.
                                self.bombsLeft = 1;
                                if (self.loadBackground != null) {
                                    self.loadBackground = null;
                                }
                                if (self.loadingBar != null) {
                                    self.loadingBar = null;
                                }
                                switch (self.keyCode) {
                                    case -6: 
                                    case -5: 
                                    case KEY_NUM5: {
                                        // Each entry opens the screen whose code equals it.
                                        // Entries 4 and 5 also start their text at the top.
                                        switch (self.menuSelection) {
                                            case 0: {
                                                self.screen = 0;
                                                self.keyCode = 0;
                                                break;
                                            }
                                            case 1: {
                                                self.screen = 1;
                                                self.keyCode = 0;
                                                break;
                                            }
                                            case 2: {
                                                self.screen = 2;
                                                self.keyCode = 0;
                                                break;
                                            }
                                            case 3: {
                                                self.screen = 3;
                                                self.keyCode = 0;
                                                break;
                                            }
                                            case 4: {
                                                self.screen = 4;
                                                self.menuScroll = 0;
                                                self.keyCode = 0;
                                                break;
                                            }
                                            case 5: {
                                                self.screen = 5;
                                                self.menuScroll = 0;
                                                self.keyCode = 0;
                                                break;
                                            }
                                            case 6: {
                                                self.screen = 6;
                                                self.keyCode = 0;
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    // Left-type keys step back and right-type keys step forward,
                                    // wrapping between 0 and 6.
                                    case -3: 
                                    case KEY_NUM2: 
                                    case KEY_NUM4: {
                                        --self.menuSelection;
                                        if (self.menuSelection < 0) {
                                            self.menuSelection = 6;
                                        }
                                        self.keyCode = 0;
                                        break;
                                    }
                                    case -4: 
                                    case KEY_NUM6: 
                                    case KEY_NUM8: {
                                        ++self.menuSelection;
                                        if (self.menuSelection > 6) {
                                            self.menuSelection = 0;
                                        }
                                        self.keyCode = 0;
                                    }
                                }
                                break;
                            }
                            case 103: {
                                // No board input while a clear or a fall is running.
                                if (self.clearing || self.needsRefill) break;
                                if (self.keyCode != 0) {
                                    self.moved = true;
                                }
                                // A result sends the game to the result screen, but this tick's
                                // key is still handled.
                                if (self.levelResult != 0) {
                                    self.screen = 105;
                                }
                                switch (self.keyCode) {
                                    case -6: {
                                        self.screen = 7;
                                        self.keyCode = 0;
                                        break;
                                    }
                                    case -5: 
                                    case KEY_NUM5: {
                                        // Select toggles; the next direction key then swaps.
                                        self.selecting = !self.selecting;
                                        self.selectedX = self.cursorX;
                                        self.selectedY = self.cursorY;
                                        self.keyCode = 0;
                                        break;
                                    }
                                    // Right moves one column unless the next cell is off the board
                                    // or blocked by the map. At such an edge, the selection is
                                    // dropped first, so commitMove swaps nothing. Map 2 stops at
                                    // column 5 in rows 0-1. Map 3 keeps column 2 in rows 6-7. Map
                                    // 4 stops at 5 in row 0 and at 6 in row 1. Map 5 stops at 6 in
                                    // row 6 and at 5 in row 7.
                                    case -4: 
                                    case KEY_NUM6: {
                                        GameCanvas c10 = self;
                                        if (self.mapType != 1) {
                                            if (c10.mapType == 2) {
                                                if (c10.cursorY < 2) {
                                                    if (c10.cursorX == 5) {
                                                        c10.selecting = false;
                                                    }
                                                    if (c10.cursorX >= 5) {
                                                        c10.cursorX = 5;
                                                    } else {
                                                        c10.cursorX++;
                                                    }
                                                } else {
                                                    if (c10.cursorX == c10.boardSize - 1) {
                                                        c10.selecting = false;
                                                    }
                                                    if (c10.cursorX >= c10.boardSize - 1) {
                                                        c10.cursorX = c10.boardSize - 1;
                                                    } else {
                                                        c10.cursorX++;
                                                    }
                                                }
                                            } else if (c10.mapType == 3) {
                                                if (c10.cursorY >= 6) {
                                                    if (c10.cursorX == 2 || c10.cursorX == c10.boardSize - 1) {
                                                        c10.selecting = false;
                                                    }
                                                    if (c10.cursorX >= 2 && c10.cursorX <= 4) {
                                                        c10.cursorX = 2;
                                                    } else if (c10.cursorX >= c10.boardSize - 1) {
                                                        c10.cursorX = c10.boardSize - 1;
                                                    } else {
                                                        c10.cursorX++;
                                                    }
                                                } else {
                                                    if (c10.cursorX == c10.boardSize - 1) {
                                                        c10.selecting = false;
                                                    }
                                                    if (c10.cursorX >= c10.boardSize - 1) {
                                                        c10.cursorX = c10.boardSize - 1;
                                                    } else {
                                                        c10.cursorX++;
                                                    }
                                                }
                                            } else if (c10.mapType == 4) {
                                                if (c10.cursorY == 0) {
                                                    if (c10.cursorX == 5) {
                                                        c10.selecting = false;
                                                    }
                                                    if (c10.cursorX >= 5) {
                                                        c10.cursorX = 5;
                                                    } else {
                                                        c10.cursorX++;
                                                    }
                                                } else if (c10.cursorY == 1) {
                                                    if (c10.cursorX == 6) {
                                                        c10.selecting = false;
                                                    }
                                                    if (c10.cursorX >= 6) {
                                                        c10.cursorX = 6;
                                                    } else {
                                                        c10.cursorX++;
                                                    }
                                                } else {
                                                    if (c10.cursorX == c10.boardSize - 1) {
                                                        c10.selecting = false;
                                                    }
                                                    if (c10.cursorX >= c10.boardSize - 1) {
                                                        c10.cursorX = c10.boardSize - 1;
                                                    } else {
                                                        c10.cursorX++;
                                                    }
                                                }
                                            } else if (c10.mapType == 5) {
                                                if (c10.cursorY == 6) {
                                                    if (c10.cursorX == c10.boardSize - 2) {
                                                        c10.selecting = false;
                                                    }
                                                    if (c10.cursorX >= c10.boardSize - 2) {
                                                        c10.cursorX = c10.boardSize - 2;
                                                    } else {
                                                        c10.cursorX++;
                                                    }
                                                } else if (c10.cursorY == 7) {
                                                    if (c10.cursorX == c10.boardSize - 3) {
                                                        c10.selecting = false;
                                                    }
                                                    if (c10.cursorX >= c10.boardSize - 3) {
                                                        c10.cursorX = c10.boardSize - 3;
                                                    } else {
                                                        c10.cursorX++;
                                                    }
                                                } else {
                                                    if (c10.cursorX == c10.boardSize - 1) {
                                                        c10.selecting = false;
                                                    }
                                                    if (c10.cursorX >= c10.boardSize - 1) {
                                                        c10.cursorX = c10.boardSize - 1;
                                                    } else {
                                                        c10.cursorX++;
                                                    }
                                                }
                                            }
                                        } else {
                                            if (c10.cursorX == c10.boardSize - 1) {
                                                c10.selecting = false;
                                            }
                                            if (c10.cursorX >= c10.boardSize - 1) {
                                                c10.cursorX = c10.boardSize - 1;
                                            } else {
                                                c10.cursorX++;
                                            }
                                        }
                                        self.commitMove();
                                        self.keyCode = 0;
                                        break;
                                    }
                                    // Left, under the same rule. Map 2 stops at column 2 in rows
                                    // 0-1. Map 3 keeps column 5 in rows 6-7. Maps 4 and 5 stop at
                                    // column 1 in row 6 and at 2 in row 7.
                                    case -3: 
                                    case KEY_NUM4: {
                                        GameCanvas c11 = self;
                                        if (self.mapType != 1) {
                                            if (c11.mapType == 2) {
                                                if (c11.cursorY < 2) {
                                                    if (c11.cursorX == 2) {
                                                        c11.selecting = false;
                                                    }
                                                    if (c11.cursorX <= 2) {
                                                        c11.cursorX = 2;
                                                    } else {
                                                        c11.cursorX--;
                                                    }
                                                } else {
                                                    if (c11.cursorX == 0) {
                                                        c11.selecting = false;
                                                    }
                                                    if (c11.cursorX <= 0) {
                                                        c11.cursorX = 0;
                                                    } else {
                                                        c11.cursorX--;
                                                    }
                                                }
                                            } else if (c11.mapType == 3) {
                                                if (c11.cursorY >= 6) {
                                                    if (c11.cursorX == 5 || c11.cursorX == 0) {
                                                        c11.selecting = false;
                                                    }
                                                    if (c11.cursorX <= 5 && c11.cursorX >= 3) {
                                                        c11.cursorX = 5;
                                                    } else if (c11.cursorX <= 0) {
                                                        c11.cursorX = 0;
                                                    } else {
                                                        c11.cursorX--;
                                                    }
                                                } else {
                                                    if (c11.cursorX == 0) {
                                                        c11.selecting = false;
                                                    }
                                                    if (c11.cursorX <= 0) {
                                                        c11.cursorX = 0;
                                                    } else {
                                                        c11.cursorX--;
                                                    }
                                                }
                                            } else if (c11.mapType == 4) {
                                                if (c11.cursorY == 6) {
                                                    if (c11.cursorX == 1) {
                                                        c11.selecting = false;
                                                    }
                                                    if (c11.cursorX <= 1) {
                                                        c11.cursorX = 1;
                                                    } else {
                                                        c11.cursorX--;
                                                    }
                                                } else if (c11.cursorY == 7) {
                                                    if (c11.cursorX == 2) {
                                                        c11.selecting = false;
                                                    }
                                                    if (c11.cursorX <= 2) {
                                                        c11.cursorX = 2;
                                                    } else {
                                                        c11.cursorX--;
                                                    }
                                                } else {
                                                    if (c11.cursorX == 0) {
                                                        c11.selecting = false;
                                                    }
                                                    if (c11.cursorX <= 0) {
                                                        c11.cursorX = 0;
                                                    } else {
                                                        c11.cursorX--;
                                                    }
                                                }
                                            } else if (c11.mapType == 5) {
                                                if (c11.cursorY == 6) {
                                                    if (c11.cursorX == 1) {
                                                        c11.selecting = false;
                                                    }
                                                    if (c11.cursorX <= 1) {
                                                        c11.cursorX = 1;
                                                    } else {
                                                        c11.cursorX--;
                                                    }
                                                } else if (c11.cursorY == 7) {
                                                    if (c11.cursorX == 2) {
                                                        c11.selecting = false;
                                                    }
                                                    if (c11.cursorX <= 2) {
                                                        c11.cursorX = 2;
                                                    } else {
                                                        c11.cursorX--;
                                                    }
                                                } else {
                                                    if (c11.cursorX == 0) {
                                                        c11.selecting = false;
                                                    }
                                                    if (c11.cursorX <= 0) {
                                                        c11.cursorX = 0;
                                                    } else {
                                                        c11.cursorX--;
                                                    }
                                                }
                                            }
                                        } else {
                                            if (c11.cursorX == 0) {
                                                c11.selecting = false;
                                            }
                                            if (c11.cursorX <= 0) {
                                                c11.cursorX = 0;
                                            } else {
                                                c11.cursorX--;
                                            }
                                        }
                                        self.commitMove();
                                        self.keyCode = 0;
                                        break;
                                    }
                                    // Up, under the same rule. Maps 3 and 5 have cut-outs only at
                                    // the bottom, so only row 0 limits them. Map 2 stops at row 2
                                    // outside columns 2-5, and map 4 stops at row 1 in column 6
                                    // and at row 2 in column 7.
                                    case -1: 
                                    case KEY_NUM2: {
                                        GameCanvas c12 = self;
                                        if (self.mapType != 1) {
                                            if (c12.mapType != 3 && c12.mapType != 5) {
                                                if (c12.mapType == 2) {
                                                    if (c12.cursorX >= 2 && c12.cursorX <= 5) {
                                                        if (c12.cursorY == 0) {
                                                            c12.selecting = false;
                                                        }
                                                        if (c12.cursorY <= 0) {
                                                            c12.cursorY = 0;
                                                        } else {
                                                            c12.cursorY--;
                                                        }
                                                    } else {
                                                        if (c12.cursorY == 2) {
                                                            c12.selecting = false;
                                                        }
                                                        if (c12.cursorY <= 2) {
                                                            c12.cursorY = 2;
                                                        } else {
                                                            c12.cursorY--;
                                                        }
                                                    }
                                                } else if (c12.mapType == 4) {
                                                    if (c12.cursorX == 6) {
                                                        if (c12.cursorY == 1) {
                                                            c12.selecting = false;
                                                        }
                                                        if (c12.cursorY <= 1) {
                                                            c12.cursorY = 1;
                                                        } else {
                                                            c12.cursorY--;
                                                        }
                                                    } else if (c12.cursorX == 7) {
                                                        if (c12.cursorY == 2) {
                                                            c12.selecting = false;
                                                        }
                                                        if (c12.cursorY <= 2) {
                                                            c12.cursorY = 2;
                                                        } else {
                                                            c12.cursorY--;
                                                        }
                                                    } else {
                                                        if (c12.cursorY == 0) {
                                                            c12.selecting = false;
                                                        }
                                                        if (c12.cursorY <= 0) {
                                                            c12.cursorY = 0;
                                                        } else {
                                                            c12.cursorY--;
                                                        }
                                                    }
                                                }
                                            } else {
                                                if (c12.cursorY == 0) {
                                                    c12.selecting = false;
                                                }
                                                if (c12.cursorY <= 0) {
                                                    c12.cursorY = 0;
                                                } else {
                                                    c12.cursorY--;
                                                }
                                            }
                                        } else {
                                            if (c12.cursorY == 0) {
                                                c12.selecting = false;
                                            }
                                            if (c12.cursorY <= 0) {
                                                c12.cursorY = 0;
                                            } else {
                                                c12.cursorY--;
                                            }
                                        }
                                        self.commitMove();
                                        self.keyCode = 0;
                                        break;
                                    }
                                    // Down, under the same rule. Map 3 stops at row 5 in columns
                                    // 3-4. Map 4 stops at row 5 in column 0 and at 6 in column 1.
                                    // Map 5 stops at row 5 in columns 0 and 7 and at 6 in columns
                                    // 1 and 6.
                                    case -2: 
                                    case KEY_NUM8: {
                                        GameCanvas c13 = self;
                                        if (self.mapType != 1) {
                                            if (c13.mapType == 2) {
                                                if (c13.cursorY == c13.boardSize - 1) {
                                                    c13.selecting = false;
                                                }
                                                if (c13.cursorY >= c13.boardSize - 1) {
                                                    c13.cursorY = c13.boardSize - 1;
                                                } else {
                                                    c13.cursorY++;
                                                }
                                            } else if (c13.mapType == 3) {
                                                if (c13.cursorX == 3 || c13.cursorX == 4) {
                                                    if (c13.cursorY == 5) {
                                                        c13.selecting = false;
                                                    }
                                                    if (c13.cursorY >= 5) {
                                                        c13.cursorY = 5;
                                                    } else {
                                                        c13.cursorY++;
                                                    }
                                                } else {
                                                    if (c13.cursorY == c13.boardSize - 1) {
                                                        c13.selecting = false;
                                                    }
                                                    if (c13.cursorY >= c13.boardSize - 1) {
                                                        c13.cursorY = c13.boardSize - 1;
                                                    } else {
                                                        c13.cursorY++;
                                                    }
                                                }
                                            } else if (c13.mapType == 4) {
                                                if (c13.cursorX == 0) {
                                                    if (c13.cursorY == 5) {
                                                        c13.selecting = false;
                                                    }
                                                    if (c13.cursorY >= 5) {
                                                        c13.cursorY = 5;
                                                    } else {
                                                        c13.cursorY++;
                                                    }
                                                } else if (c13.cursorX == 1) {
                                                    if (c13.cursorY == 6) {
                                                        c13.selecting = false;
                                                    }
                                                    if (c13.cursorY >= 6) {
                                                        c13.cursorY = 6;
                                                    } else {
                                                        c13.cursorY++;
                                                    }
                                                } else {
                                                    if (c13.cursorY == c13.boardSize - 1) {
                                                        c13.selecting = false;
                                                    }
                                                    if (c13.cursorY >= c13.boardSize - 1) {
                                                        c13.cursorY = c13.boardSize - 1;
                                                    } else {
                                                        c13.cursorY++;
                                                    }
                                                }
                                            } else if (c13.mapType == 5) {
                                                if (c13.cursorX == 0 || c13.cursorX == 7) {
                                                    if (c13.cursorY == 5) {
                                                        c13.selecting = false;
                                                    }
                                                    if (c13.cursorY >= 5) {
                                                        c13.cursorY = 5;
                                                    } else {
                                                        c13.cursorY++;
                                                    }
                                                } else if (c13.cursorX == 1 || c13.cursorX == 6) {
                                                    if (c13.cursorY == 6) {
                                                        c13.selecting = false;
                                                    }
                                                    if (c13.cursorY >= 6) {
                                                        c13.cursorY = 6;
                                                    } else {
                                                        c13.cursorY++;
                                                    }
                                                } else {
                                                    if (c13.cursorY == c13.boardSize - 1) {
                                                        c13.selecting = false;
                                                    }
                                                    if (c13.cursorY >= c13.boardSize - 1) {
                                                        c13.cursorY = c13.boardSize - 1;
                                                    } else {
                                                        c13.cursorY++;
                                                    }
                                                }
                                            }
                                        } else {
                                            if (c13.cursorY == c13.boardSize - 1) {
                                                c13.selecting = false;
                                            }
                                            if (c13.cursorY >= c13.boardSize - 1) {
                                                c13.cursorY = c13.boardSize - 1;
                                            } else {
                                                c13.cursorY++;
                                            }
                                        }
                                        self.commitMove();
                                        self.keyCode = 0;
                                        break;
                                    }
                                    case KEY_STAR: {
                                        // One bomb per level. The same count is drawn next to the
                                        // bombs label on the board.
                                        if (self.bombsLeft == 0) break;
                                        --self.bombsLeft;
                                        self.clearType2Gems();
                                        self.clearing = true;
                                        self.needsRefill = true;
                                        // markMatches runs at once and clearing takes its result,
                                        // while needsRefill starts the fall into the emptied
                                        // cells.
                                        self.clearing = self.markMatches();
                                        self.keyCode = 0;
                                    }
                                }
                                break;
                            }
                            case 105: {
                                // Finishing level 20 turns the count into 21, which marks the end
                                // of the game.
                                if (self.levelNumber == 20) {
                                    self.levelNumber = 21;
                                }
                                switch (self.keyCode) {
                                    case -6: 
                                    case -5: 
                                    case KEY_NUM5: {
                                        // Confirm after a loss returns to the main menu; after a
                                        // win it asks screen 108 for the next level.
                                        if (self.levelResult == 2) {
                                            self.screen = 102;
                                        } else if (self.levelResult == 1) {
                                            self.needNewLevel = true;
                                            self.screen = 108;
                                        }
                                    }
                                }
                                self.keyCode = 0;
                                break;
                            }
                            case 106: {
                                // The level state is reset on every tick while the intro shows, so
                                // the level always starts fresh.
                                self.levelStarted = false;
                                self.randomizeBoard();
                                self.obstacleGrid = new int[self.boardSize][self.boardSize];
                                self.levelResult = 0;
                                self.moved = false;
                                self.elapsedTicks = 0;
                                self.redCount = 0;
                                self.redScore = 0;
                                self.redScore2 = 0;
                                self.prevTargetY2 = 0;
                                self.prevTargetX2 = 0;
                                self.prevTargetY = 0;
                                self.prevTargetX = 0;
                                self.lastTurn = 0;
                                self.turnCounter = 0;
                                self.needTarget = true;
                                self.needMoveLimit = true;
                                switch (self.keyCode) {
                                    case -6: 
                                    case -5: 
                                    case KEY_NUM5: {
                                        // After the last level, confirm returns to the main menu
                                        // instead of the board.
                                        if (self.levelNumber == 21) {
                                            self.screen = 102;
                                        } else {
                                            self.screen = 103;
                                        }
                                    }
                                }
                                self.keyCode = 0;
                                break;
                            }
                            case 107: {
                                ++self.loadProgress;
                                // Step 1 restarts the music if it was on.
                                if (self.loadProgress == 1) {
                                    if (!musicOn) break;
                                    MusicPlayer.enabled = true;
                                    MusicPlayer.play("0.mid");
                                    break;
                                }
                                if (self.loadProgress == 6) {
                                    self.menuBackground = GameCanvas.loadImage("menu_bg");
                                    self.menuUi = GameCanvas.loadImage("menu_ui");
                                    self.menuUi1 = GameCanvas.loadImage("menu_ui1");
                                    self.menuWordings = GameCanvas.loadImage("menu_wz");
                                    self.titleImage = GameCanvas.loadImage("Title");
                                    self.arrowIcon = GameCanvas.loadImage("jiantou");
                                    self.arrowIcon1 = GameCanvas.loadImage("jiantou1");
                                    break;
                                }
                                if (self.loadProgress == 9) {
                                    // Gem images come from resources named "1" to "6".
                                    int index = 1;
                                    while (index <= self.gemImages.length - 1) {
                                        self.gemImages[index] = GameCanvas.loadImage(String.valueOf(index));
                                        ++index;
                                    }
                                    self.musicIcon = GameCanvas.loadImage("music");
                                    self.kaiIcon = GameCanvas.loadImage("kai");
                                    self.anjiuIcon = GameCanvas.loadImage("anjiu");
                                    self.gameBackground = GameCanvas.loadImage("game_bg");
                                    self.shuyeIcon1 = GameCanvas.loadImage("shuye_01");
                                    self.shuyeIcon2 = GameCanvas.loadImage("shuye_02");
                                    self.qiandaiIcon = GameCanvas.loadImage("qiandai");
                                    self.ui02Icon = GameCanvas.loadImage("UI_02");
                                    self.ui03Icon = GameCanvas.loadImage("UI_03");
                                    self.ui001Icon = GameCanvas.loadImage("ui001");
                                    self.frameIcon1 = GameCanvas.loadImage("kuang1");
                                    self.frameIcon2 = GameCanvas.loadImage("kuang2");
                                    self.frameIcon3 = GameCanvas.loadImage("kuang3");
                                    self.digitsIcon = GameCanvas.loadImage("shuzi");
                                    self.resultBackground = GameCanvas.loadImage("result_bg");
                                    self.resultWords = GameCanvas.loadImage("result_wenzi");
                                    self.bombIcon = GameCanvas.loadImage("bomb");
                                    self.pauseIcon = GameCanvas.loadImage("zanting");
                                    break;
                                }
                                // Step 14, about 0.7 s after loading starts at 50 ms per tick,
                                // leaves for the main menu.
                                if (self.loadProgress != 14) break;
                                GameCanvas.sleepMs(10);
                                self.screen = 102;
                                break;
                            }
                            case 108: {
                                if (!self.levelStarted) {
                                    if (self.levelNumber < 21) {
                                        if (self.needNewLevel) {
                                            self.bombsLeft = 1;
                                            // Random mode 1 to 4 and map 1 to 5. A pair already
                                            // recorded in progress is rejected, and the pick
                                            // repeats on the next tick. With 20 pairs and levels
                                            // ending after 20, each pair is played at most once
                                            // per game.
                                            self.levelMode = GameCanvas.randomInt(4) + 1;
                                            self.mapType = GameCanvas.randomInt(5) + 1;
                                            self.needNewLevel = false;
                                            if (self.progress[self.levelMode - 1][self.mapType - 1] == 0) {
                                                self.progress[self.levelMode - 1][self.mapType - 1] = 1;
                                                self.levelNumber++;
                                                self.levelStarted = true;
                                                self.loader = new LevelLoader(self);
                                                self.loader.prepare();
                                            } else {
                                                self.needNewLevel = true;
                                            }
                                        }
                                    } else {
                                        // After 20 levels, the intro screen shows the closing text
                                        // instead of a new level.
                                        self.needNewLevel = false;
                                        self.screen = 106;
                                    }
                                }
                                if (self.levelStarted) {
                                    self.screen = 106;
                                }
                                break;
                            }
                        }
                        // Each tick ends with a 50 ms sleep.
                        sleepMs(50);
                    }
                    // Repaints after every tick, paused or not. serviceRepaints makes the next
                    // tick wait until the paint has finished.
                    this.repaintNow();
                }
                // Spins on keyCode. -6 opens the same web address and exits; -7 only exits.
                while (this.exitFlag) {
                    if (this.keyCode == -6) {
                        try {
                            mainMIDP.midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
                        }
                        catch (Exception e) {
                        }
                        try {
                            if (mainMIDP.midlet != null) {
                                mainMIDP.exitApp();
                            }
                        }
                        catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        this.keyCode = 0;
                    }
                    if (this.keyCode != -7) continue;
                    try {
                        if (mainMIDP.midlet != null) {
                            mainMIDP.exitApp();
                        }
                    }
                    catch (Exception e3) {
                        e3.printStackTrace();
                    }
                    this.keyCode = 0;
                }
                return;
            }
        }
    }

    /**
     * Sleeps for the given milliseconds. An interrupt only prints its stack trace and cuts the
     * sleep short.
     */
    private static void sleepMs(int time) {
        try {
            Thread.sleep(time);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a repaint and waits for paint to finish, so what is shown always matches the state of
     * the tick just run.
     */
    private void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Stores the key for run to read on its next tick. Keys pressed during a fall, swap or
     * swap-back are dropped.
     */
    public final void keyPressed(int key) {
        this.keyCode = key;
        if (this.needsRefill || this.swapping || this.swapReverting) {
            this.keyCode = 0;
        }
        // Loading screens and level selection ignore input. needNewLevel stays set while the pause
        // page shows over a level pick, and that page still takes its key.
        if (this.screen == 100 || this.screen == 107 || (this.needNewLevel && this.screen != 104) || this.screen == 108) {
            return;
        }
        if (this.screen == 0 && this.splashTimer > 1) {
            this.splashTimer = 1;
        }
        // The rest applies only to the system-pause screen, where any key resumes the game.
        if (this.screen != 104) return;
        this.keyCode = KEY_NUM0;
        if (this.keyCode != KEY_NUM0) return;
        // Requests a garbage collection, then restores the saved screen, restarts the music if it
        // was on and repaints before clearing paused.
        System.gc();
        this.screen = this.savedScreen;
        if (musicOn) {
            MusicPlayer.enabled = true;
            MusicPlayer.play("0.mid");
        }
        this.repaintNow();
        this.paused = false;
    }

    /**
     * Called when the canvas leaves the display. It remembers the screen and the music state, but
     * not when already on 104, so 104 is never saved as the screen to return to. It then stops the
     * music and pauses the loop on screen 104.
     */
    protected final void hideNotify() {
        if (this.screen != 104) {
            this.savedScreen = this.screen;
            musicOn = MusicPlayer.enabled;
        }
        this.screen = 104;
        MusicPlayer.enabled = false;
        MusicPlayer.stop();
        this.paused = true;
    }

    /**
     * Lets the loop run again. The screen stays 104 until a key press restores the saved screen.
     */
    protected final void showNotify() {
        this.paused = false;
        this.repaintNow();
    }

    static {
        // Defaults set before any instance exists; the constructor replaces them with 176 by 208.
        screenWidth = 240;
        screenHeight = 320;
        // Small plain system font, shared by wrapText and all text drawing.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        exitLogoShown = false;
        // Seeded with the current time, so boards and level picks differ between runs.
        rng = new Random(new Date().getTime());
        musicOn = false;
    }
}
