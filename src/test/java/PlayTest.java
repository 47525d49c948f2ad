/*
 * Each test lets GameHost.board stop the loop on a known board and sets the canvas's private
 * fields by reflection. The loop then judges the level through result(), which reads levelResult
 * once page 105 shows: 1 is a win and 2 a loss. replay() puts the same level back on its board, so
 * one test can run several cases in a row without a new game. Grids are indexed [x][y]. In
 * obstacleGrid, 10 marks a cell turned in mode 1, and in mode 3 a cell of 8 counts for the player
 * against the computer's 9.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A level from the title menu to its result: new game, play, the bomb, the four modes and the
 * result page. GameHost.board stops the loop on a board of a known mode and map, and the test
 * lets it run on with resume.
 */
public class PlayTest {

    /**
     * gemGrid is indexed [x][y], as plant writes cells given as {x, y}, so each inner array
     * compared here is one column.
     */
    private static void assertBoard(int[][] expected) {
        int[][] gems = GameHost.grid("gemGrid");
        for (int j = 0; j < 8; j++) {
            assertArrayEquals("column " + j, expected[j], gems[j]);
        }
    }

    /** Lets the paused loop run on until the result page and returns levelResult. */
    private static int result() {
        // The caller has paused the loop and set its fields, so the level is judged only after
        // this resume.
        GameHost.resume();
        GameHost.waitFor("screen", 105);
        return GameHost.getInt("levelResult");
    }

    /** Stops the loop and puts the level back on its board for the next case. */
    private static void replay() {
        // The loop is paused first, so it cannot judge the level again while these fields are
        // reset. Screen 103 is the board, and levelResult 0 means not yet decided.
        GameHost.pause();
        GameHost.set("screen", Integer.valueOf(103));
        GameHost.set("levelResult", Integer.valueOf(0));
        GameHost.set("elapsedTicks", Integer.valueOf(0));
        GameHost.set("obstacleGrid", new int[8][8]);
    }

    @Test
    public void aNewGamePicksAFirstLevelAndSelectStartsItsBoard() {
        GameHost.title();
        GameHost.press(-5, 106);
        GameCanvas c = GameHost.canvas;
        assertEquals(1, c.levelNumber);
        assertTrue(c.levelMode >= 1 && c.levelMode <= 4);
        assertTrue(c.mapType >= 1 && c.mapType <= 5);
        // progress is indexed [mode - 1][map - 1]; after the first pick exactly one pair is
        // marked, and it is the picked one.
        int used = 0;
        for (int m = 0; m < 4; m++) {
            for (int t = 0; t < 5; t++) {
                used += c.progress[m][t];
            }
        }
        assertEquals(1, used);
        assertEquals(1, c.progress[c.levelMode - 1][c.mapType - 1]);
        GameHost.press(-5, 103);
    }

    @Test
    public void aSwapWithoutALineIsSwappedBackAndOneWithALineIsCleared() {
        GameHost.board(1, 1);
        GameHost.plant(2, GameHost.MOVE);
        int[][] before = GameHost.copy(GameHost.grid("gemGrid"));
        // Cursor (5,5) is far from the planted 2s, so a swap there makes no line on the pattern
        // board.
        GameHost.set("cursorX", Integer.valueOf(5));
        GameHost.set("cursorY", Integer.valueOf(5));
        GameHost.resume();
        // Select starts a selection and -4 swaps to the right. With no line the swap runs back, so
        // the board is unchanged and turnCounter stays 0, but the cursor still ends on column 6.
        GameHost.press(-5);
        assertTrue(GameHost.getBool("selecting"));
        GameHost.press(-4);
        GameHost.settle();
        assertEquals(6, GameHost.getInt("cursorX"));
        assertBoard(before);
        assertEquals(0, GameHost.getInt("turnCounter"));

        // GameHost.MOVE: the 2 at (3,3) down into row 4
        GameHost.pause();
        GameHost.set("cursorX", Integer.valueOf(3));
        GameHost.set("cursorY", Integer.valueOf(3));
        GameHost.set("elapsedTicks", Integer.valueOf(0));
        GameHost.resume();
        // The number keys do the same: 5 selects and 8 swaps down, moving the 2 at (3,3) into row
        // 4.
        GameHost.press(53);
        GameHost.press(56);
        GameHost.settle();
        assertTrue(GameHost.getInt("turnCounter") >= 1);
        int[][] owned = GameHost.grid("obstacleGrid");
        for (int j = 1; j <= 3; j++) {
            assertEquals("cleared cells count as turned in mode 1", 10, owned[j][4]);
        }
        // The refilled cells are not fixed by the test, so only their range, 1 to 6, is checked.
        int[][] gems = GameHost.grid("gemGrid");
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                assertTrue(gems[j][i] >= 1 && gems[j][i] <= 6);
            }
        }
    }

    @Test
    public void theBombEmptiesEveryType2GemOncePerLevel() {
        GameHost.board(3, 1);
        GameHost.plant(2, new int[][] {{1, 1}, {6, 1}});
        int[][] before = GameHost.copy(GameHost.grid("gemGrid"));
        GameHost.resume();
        // Key 42, the star key, fires the bomb, which empties each type-2 cell: here the two
        // planted at (1,1) and (6,1).
        GameHost.press(42);
        GameHost.settle();
        assertEquals(0, GameHost.getInt("bombsLeft"));
        int[][] gems = GameHost.grid("gemGrid");
        // each emptied cell takes the gem above it, and a new gem falls in at the top
        before[1][1] = before[1][0];
        before[6][1] = before[6][0];
        before[1][0] = gems[1][0];
        before[6][0] = gems[6][0];
        assertBoard(before);
        // assertBoard takes the new top gems from the board itself, so this checks only that they
        // are not empty.
        assertTrue(gems[1][0] >= 1 && gems[6][0] >= 1);

        GameHost.pause();
        // A fresh 2 at (1,1) would be cleared if the bomb were still armed, but bombsLeft is
        // already 0.
        GameHost.grid("gemGrid")[1][1] = 2;
        before = GameHost.copy(GameHost.grid("gemGrid"));
        GameHost.resume();
        // with no bomb left the loop leaves the key alone, so press cannot wait for it
        GameHost.canvas.keyPressed(42);
        GameHost.sleep(100);
        GameHost.settle();
        assertBoard(before);
    }

    @Test
    public void modeOneIsWonWithEveryCellTurnedAndLostWhenTheTimeRunsOut() {
        GameHost.board(1, 1);
        // the loop is paced: a second of play is about 20 ticks, so the limit lasts minutes
        GameHost.resume();
        GameHost.sleep(1000);
        GameHost.pause();
        // Anything from 1 to 40 passes: above 0 shows the loop runs, and 40 leaves room over the
        // about 20 ticks the pacing gives.
        int ticks = GameHost.getInt("elapsedTicks");
        assertTrue("ticks in one second: " + ticks, ticks > 0 && ticks <= 40);
        // With every cell at 10, the board counts as all turned, so the next pass wins.
        GameHost.set("obstacleGrid", fullyTurned());
        assertEquals(1, result());
        replay();
        GameHost.grid("obstacleGrid")[0][0] = 10;
        // With one turned cell the board is unfinished. From 3720 the loss comes only at 3731 or
        // later, and the result-page test loses at 3731 itself. The limit is therefore 3731 ticks,
        // about 186 seconds at 20 ticks a second.
        GameHost.set("elapsedTicks", Integer.valueOf(3720));
        assertEquals(2, result());
        assertTrue(GameHost.getInt("elapsedTicks") >= 3731);
    }

    @Test
    public void modeTwoIsWonAtItsRedGemTargetAndLostWhenTheTimeRunsOut() {
        GameHost.board(2, 1);
        GameHost.resume();
        // needTarget turns false once the loop has drawn the red-gem target for this board.
        GameHost.waitFor("needTarget", false);
        GameHost.pause();
        int target = GameHost.getInt("targetCount");
        assertTrue(target >= 30 && target <= 39);
        // redCount at the target wins; one short of it, with the clock near its limit, loses.
        GameHost.set("redCount", Integer.valueOf(target));
        assertEquals(1, result());
        replay();
        GameHost.set("redCount", Integer.valueOf(target - 1));
        GameHost.set("elapsedTicks", Integer.valueOf(3720));
        assertEquals(2, result());
    }

    @Test
    public void modeThreeComputerMakesItsMoveAndMoreCellsWinWhenTheMovesRunOut() {
        GameHost.board(3, 1);
        GameHost.plant(2, GameHost.MOVE);
        // the player's turn has just ended: the computer's starts with no remembered targets
        GameHost.set("needMoveLimit", Boolean.FALSE);
        // moveLimit 5 and subMode 2 hand the turn to the computer. subMode going back to 1 marks
        // its move made, and the moves left drop to 4.
        GameHost.set("moveLimit", Integer.valueOf(5));
        GameHost.set("subMode", Integer.valueOf(2));
        GameHost.set("targetX", Integer.valueOf(0));
        GameHost.set("targetY", Integer.valueOf(0));
        GameHost.resume();
        GameHost.waitFor("subMode", 1);
        GameHost.settle();
        // The planted 2s are the board's one move, so the computer must play them, and the line it
        // clears is (1..3, 4).
        int[][] owned = GameHost.grid("obstacleGrid");
        for (int j = 1; j <= 3; j++) {
            assertEquals("the computer's line is its own", 9, owned[j][4]);
        }
        assertEquals(4, GameHost.getInt("moveLimit"));

        replay();
        // With no moves left the owned cells are counted: one 8 and no 9 wins, and one of each
        // below is a tie.
        GameHost.set("moveLimit", Integer.valueOf(0));
        GameHost.grid("obstacleGrid")[0][0] = 8;
        assertEquals(1, result());
        replay();
        GameHost.grid("obstacleGrid")[0][0] = 8;
        GameHost.grid("obstacleGrid")[0][1] = 9;
        assertEquals("a tie is lost", 2, result());
    }

    @Test
    public void modeFourIsWonByTheFirstSideToTheTarget() {
        GameHost.board(4, 1);
        GameHost.set("needTarget", Boolean.FALSE);
        GameHost.set("targetCount", Integer.valueOf(30));
        GameHost.set("subMode", Integer.valueOf(1));
        GameHost.set("redScore", Integer.valueOf(30));
        GameHost.set("redScore2", Integer.valueOf(29));
        // redScore reaching the target first wins, and redScore2 reaching it first loses.
        assertEquals(1, result());
        replay();
        GameHost.set("redScore", Integer.valueOf(29));
        GameHost.set("redScore2", Integer.valueOf(30));
        assertEquals(2, result());
        replay();
        // replay leaves redScore2 at 30 from the case before, so setting redScore to 30 puts both
        // sides on the target.
        GameHost.set("redScore", Integer.valueOf(30));
        GameHost.resume();
        GameHost.sleep(100);
        assertEquals("both at the target: no result", 0, GameHost.getInt("levelResult"));
        assertEquals(103, GameHost.getInt("screen"));
    }

    @Test
    public void theResultPageGoesOnAfterAWinBackAfterALossAndEndsAfterLevelTwenty() {
        GameHost.board(1, 1);
        GameCanvas c = GameHost.canvas;
        // every pair but mode 3 on map 4 has been played
        for (int m = 0; m < 4; m++) {
            for (int t = 0; t < 5; t++) {
                c.progress[m][t] = 1;
            }
        }
        // progress[2][3] is mode 3 on map 4, the only pair left unplayed, so the next pick must be
        // it.
        c.progress[2][3] = 0;
        c.levelNumber = 5;
        GameHost.set("obstacleGrid", fullyTurned());
        assertEquals(1, result());
        // After a win, select on the result page picks the next level, moving levelNumber from 5
        // to 6.
        GameHost.press(-5, 106);
        assertEquals(6, c.levelNumber);
        assertEquals(3, c.levelMode);
        assertEquals(4, c.mapType);

        GameHost.press(-5, 103);
        replay();
        // The pick made levelMode 3, so it is set back to 1 for the time limit. At 3731 ticks the
        // level is lost at once, and select then goes back to the title menu.
        c.levelMode = 1;
        GameHost.set("elapsedTicks", Integer.valueOf(3731));
        assertEquals(2, result());
        GameHost.press(-5, 102);

        GameHost.board(1, 1);
        // Winning level 20 moves levelNumber to 21, which page 106 shows as the end of the game.
        c.levelNumber = 20;
        GameHost.set("obstacleGrid", fullyTurned());
        assertEquals(1, result());
        GameHost.press(-5, 106);
        assertEquals("the game-over page", 21, c.levelNumber);
        GameHost.press(-5, 102);
        // a pause on the title menu after the game-over page is left with one key
        c.hideNotify();
        c.keyPressed(53);
        assertEquals(102, GameHost.getInt("screen"));
    }

    /**
     * Every cell is at 10, the mark that a cleared cell gets in mode 1.
     */
    private static int[][] fullyTurned() {
        int[][] owned = new int[8][8];
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                owned[j][i] = 10;
            }
        }
        return owned;
    }
}
