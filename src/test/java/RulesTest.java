/*
 * Drives the canvas's private board rules by name through GameHost. Each test starts from a paused
 * canvas on the pattern board, plants gem values or sets fields, calls one rule such as
 * markMatches, fillEmptyCells, swapSelected or findPossibleMove, and reads fields and grids back.
 * Setup fixes level mode 3 and map 1 and zeroes obstacleGrid, so a test that changes mapType or
 * levelMode calls pattern again before the rule. The cursor test instead resumes the loop and
 * sends key presses, pausing between moves to set state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the jobs, called on the running canvas while its loop is stopped (GameHost.pause),
 * on the no-line board of GameHost.pattern.
 */
public class RulesTest {

    /**
     * The tests edit this grid before a call and check it after, so they rely on it being the grid
     * the rules work on.
     */
    private int[][] gems;

    @Before
    public void stopOnAPatternBoard() {
        GameHost.title();
        GameHost.settle();
        // Pausing keeps the loop from changing fields while they are set and the rules run.
        GameHost.pause();
        GameCanvas c = GameHost.canvas;
        // Set before pattern, so the board is built with these values.
        c.levelMode = 3;
        c.mapType = 1;
        GameHost.pattern();
        // A zeroed obstacle grid starts with no blocked cell; markMatches writes 10 into each cell
        // it blocks, as the map test checks.
        GameHost.set("obstacleGrid", new int[8][8]);
        this.gems = GameHost.grid("gemGrid");
    }

    /**
     * Unboxes the rule's Boolean result, so it only suits rules that return one; any other result
     * fails the cast.
     */
    private static boolean call(String method) {
        return ((Boolean) GameHost.call(method)).booleanValue();
    }

    /**
     * Grids are indexed as grid[x][y]: gems[2][5] is column 2, row 5.
     */
    private static int[] cell(int x, int y) {
        return new int[] {x, y};
    }

    @Test
    public void markMatchesMarksLinesOfThreeAcrossAndDownToTheEdges() {
        // The pattern board holds no line, so nothing is marked yet.
        assertFalse(call("markMatches"));
        // Value 2 planted at x 5..7 on row 3 gives a line across to the right edge, and at rows
        // 5..7 of column 0 a line down to the bottom edge.
        int[][] expected = {{5, 3}, {6, 3}, {7, 3}, {0, 5}, {0, 6}, {0, 7}};
        GameHost.plant(2, expected);
        assertTrue(call("markMatches"));
        int[][] marks = GameHost.grid("matchGrid");
        // A total of 6, with each planted cell at 1, leaves no other cell marked.
        int count = 0;
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 8; i++) {
                count += marks[j][i];
            }
        }
        assertEquals(expected.length, count);
        for (int k = 0; k < expected.length; k++) {
            assertEquals(1, marks[expected[k][0]][expected[k][1]]);
        }
    }

    @Test
    public void markMatchesBlocksTheCellsOfEachMap() {
        // The {x, y} cells each of maps 2 to 5 blocks; map 2, for example, blocks the 2x2 corners
        // at x 0..1 and 6..7 on rows 0..1.
        int[][][] blocked = {
            {cell(0, 0), cell(0, 1), cell(1, 0), cell(1, 1), cell(6, 0), cell(6, 1), cell(7, 0), cell(7, 1)},
            {cell(3, 6), cell(3, 7), cell(4, 6), cell(4, 7)},
            {cell(0, 6), cell(0, 7), cell(1, 7), cell(6, 0), cell(7, 0), cell(7, 1)},
            {cell(0, 6), cell(0, 7), cell(1, 7), cell(6, 7), cell(7, 6), cell(7, 7)},
        };
        for (int m = 0; m < blocked.length; m++) {
            // The board is rebuilt for each map; with no line to mark, markMatches still blocks
            // the map's cells by writing -1 into gemGrid and 10 into obstacleGrid.
            GameHost.canvas.mapType = m + 2;
            GameHost.pattern();
            GameHost.set("obstacleGrid", new int[8][8]);
            assertFalse(call("markMatches"));
            int[][] board = GameHost.grid("gemGrid");
            int[][] owned = GameHost.grid("obstacleGrid");
            int count = 0;
            for (int j = 0; j < 8; j++) {
                for (int i = 0; i < 8; i++) {
                    if (board[j][i] == -1) {
                        count++;
                        assertEquals(10, owned[j][i]);
                    }
                }
            }
            // The count must match the map's list, so no extra cell is blocked.
            assertEquals("map " + (m + 2), blocked[m].length, count);
            for (int k = 0; k < blocked[m].length; k++) {
                assertEquals("map " + (m + 2), -1, board[blocked[m][k][0]][blocked[m][k][1]]);
            }
        }
    }

    @Test
    public void markMatchesCountsRedGemsForTheCollectingSide() {
        GameCanvas c = GameHost.canvas;
        // A red gem counts when its cell is already marked as it is visited: two of a line of
        // three in one pass, the third being marked after its visit.
        c.levelMode = 2;
        GameHost.set("redCount", Integer.valueOf(0));
        markRedLine();
        assertEquals(2, GameHost.getInt("redCount"));
        assertTrue(GameHost.getBool("scoreFlag"));

        // In level mode 4 subMode picks the counter: 1 adds to redScore, 2 to redScore2. Each line
        // adds 2, and redScore keeps its 2 through the second pass.
        c.levelMode = 4;
        GameHost.set("redScore", Integer.valueOf(0));
        GameHost.set("redScore2", Integer.valueOf(0));
        GameHost.set("subMode", Integer.valueOf(1));
        markRedLine();
        assertEquals(2, GameHost.getInt("redScore"));
        assertEquals(0, GameHost.getInt("redScore2"));
        GameHost.set("subMode", Integer.valueOf(2));
        markRedLine();
        assertEquals(2, GameHost.getInt("redScore"));
        assertEquals(2, GameHost.getInt("redScore2"));
    }

    /**
     * Rebuilds the pattern board and plants value 4, the value the red counters count, down the
     * last three rows of column 0.
     */
    private void markRedLine() {
        GameHost.pattern();
        GameHost.plant(4, new int[][] {{0, 5}, {0, 6}, {0, 7}});
        assertTrue(call("markMatches"));
    }

    @Test
    public void fillEmptyCellsDropsEachColumnOneCellAndAddsAGemAtTheTop() {
        // A copy taken before the holes keeps the expected values, since the fill changes gems
        // itself.
        int[][] before = GameHost.copy(this.gems);
        assertFalse("a full board", call("fillEmptyCells"));
        // Holes: 0 at column 2 row 5, -1 at column 4 row 2, and 0 at column 4 row 4.
        this.gems[2][5] = 0;
        this.gems[4][2] = -1;
        this.gems[4][4] = 0;
        assertTrue(call("fillEmptyCells"));
        int[][] anim = GameHost.grid("animGrid");
        // Column 2 above the hole shifts down one cell: row 1 takes row 0's gem, up to row 5
        // taking row 4's. Each moved cell gets animation 2, and row 0 gets a new gem from 0 to 6.
        for (int i = 1; i <= 5; i++) {
            assertEquals(before[2][i - 1], this.gems[2][i]);
            assertEquals(2, anim[2][i]);
        }
        assertTrue(this.gems[2][0] >= 0 && this.gems[2][0] <= 6);
        assertEquals(before[2][6], this.gems[2][6]);
        assertEquals(before[2][7], this.gems[2][7]);
        assertTrue("a blocked cell is not pulled down", this.gems[4][3] >= 0);
        assertEquals(before[4][1], this.gems[4][2]);
        // Column 3 has no hole and must stay as it was.
        assertArrayEquals(before[3], this.gems[3]);
    }

    @Test
    public void aSecondSwapSelectedUndoesTheFirst() {
        // Selection at (2,2) and cursor at (3,2) swap the gem with its right neighbour, and
        // animGrid gets 4 at (3,2) and 6 at (2,2).
        GameHost.set("selectedX", Integer.valueOf(2));
        GameHost.set("selectedY", Integer.valueOf(2));
        GameHost.set("cursorX", Integer.valueOf(3));
        GameHost.set("cursorY", Integer.valueOf(2));
        int a = this.gems[2][2];
        int b = this.gems[3][2];
        GameHost.call("swapSelected");
        assertEquals(b, this.gems[2][2]);
        assertEquals(a, this.gems[3][2]);
        assertEquals(4, GameHost.grid("animGrid")[3][2]);
        assertEquals(6, GameHost.grid("animGrid")[2][2]);
        // The same selection and cursor swap the two gems back.
        GameHost.call("swapSelected");
        assertEquals(a, this.gems[2][2]);
        assertEquals(b, this.gems[3][2]);
    }

    @Test
    public void findPossibleMoveTargetsTheGemThatCompletesALine() {
        // planted 2s, then the expected target and whether it is swapped right (h) or down (v)
        Object[][] cases = {
            {GameHost.MOVE, cell(3, 3), "v"},
            {new int[][] {{4, 2}, {4, 3}, {3, 4}}, cell(3, 4), "h"},
            {new int[][] {{5, 1}, {5, 3}, {4, 2}}, cell(4, 2), "h"},
            {new int[][] {{2, 1}, {2, 2}, {2, 4}}, cell(2, 3), "v"},
            {new int[][] {{1, 6}, {2, 6}, {4, 6}}, cell(3, 6), "h"},
        };
        // Case 1, for example, has 2s at (4,2), (4,3) and (3,4): swapping (3,4) right finishes
        // column 4 rows 2..4, so the target is (3,4) with hMatchPending set.
        for (int k = 0; k < cases.length; k++) {
            GameHost.pattern();
            GameHost.plant(2, (int[][]) cases[k][0]);
            int[] target = (int[]) cases[k][1];
            findMove(0, 0);
            assertEquals("case " + k, target[0], GameHost.getInt("targetX"));
            assertEquals("case " + k, target[1], GameHost.getInt("targetY"));
            assertTrue("case " + k, GameHost.getBool(cases[k][2].equals("h") ? "hMatchPending" : "vMatchPending"));
        }
        // A remembered target, one that was just swapped back, is passed over for the next.
        GameHost.pattern();
        // Planting the MOVE and case 2 cells gives two possible targets. With MOVE's target (3,3)
        // remembered, case 2's (4,2) is returned.
        GameHost.plant(2, GameHost.MOVE);
        GameHost.plant(2, (int[][]) cases[2][0]);
        findMove(3, 3);
        assertEquals(4, GameHost.getInt("targetX"));
        assertEquals(2, GameHost.getInt("targetY"));
    }

    /**
     * Clears both flags and the target, stores the remembered target in prevTargetX/Y, zeroes the
     * second remembered pair, then searches.
     */
    private static void findMove(int rememberedX, int rememberedY) {
        GameHost.set("hMatchPending", Boolean.FALSE);
        GameHost.set("vMatchPending", Boolean.FALSE);
        GameHost.set("targetX", Integer.valueOf(0));
        GameHost.set("targetY", Integer.valueOf(0));
        GameHost.set("prevTargetX", Integer.valueOf(rememberedX));
        GameHost.set("prevTargetY", Integer.valueOf(rememberedY));
        GameHost.set("prevTargetX2", Integer.valueOf(0));
        GameHost.set("prevTargetY2", Integer.valueOf(0));
        GameHost.call("findPossibleMove");
    }

    @Test
    public void theCursorStaysInsideEachMapShape() {
        // map, cursor x and y, key, then where the cursor ends
        int[][] moves = {
            {1, 0, 0, -3, 0, 0}, {1, 7, 7, -2, 7, 7},
            {2, 2, 0, -3, 2, 0}, {2, 0, 2, -1, 0, 2}, {2, 5, 1, -4, 5, 1}, {2, 2, 2, -3, 1, 2},
            {3, 3, 5, -2, 3, 5}, {3, 2, 6, -4, 2, 6}, {3, 5, 7, -3, 5, 7}, {3, 2, 5, -2, 2, 6},
            {4, 0, 5, -2, 0, 5}, {4, 6, 1, -1, 6, 1}, {4, 2, 7, -3, 2, 7}, {4, 6, 1, -4, 6, 1},
            {5, 1, 6, -2, 1, 6}, {5, 6, 6, -4, 6, 6}, {5, 2, 7, -3, 2, 7}, {5, 7, 5, -2, 7, 5},
        };
        // Screen 103 is set before resuming so the presses reach the board. Row {2, 2, 0, -3, 2,
        // 0} leaves the cursor at (2,0) because map 2 blocks (1,0), while {2, 2, 2, -3, 1, 2}
        // moves it to (1,2).
        GameHost.set("screen", Integer.valueOf(103));
        GameHost.resume();
        for (int k = 0; k < moves.length; k++) {
            GameHost.pause();
            GameHost.canvas.mapType = moves[k][0];
            GameHost.set("cursorX", Integer.valueOf(moves[k][1]));
            GameHost.set("cursorY", Integer.valueOf(moves[k][2]));
            GameHost.set("selecting", Boolean.TRUE);
            GameHost.set("selectedX", Integer.valueOf(moves[k][1]));
            GameHost.set("selectedY", Integer.valueOf(moves[k][2]));
            GameHost.resume();
            GameHost.press(moves[k][3]);
            assertEquals("move " + k, moves[k][4], GameHost.getInt("cursorX"));
            assertEquals("move " + k, moves[k][5], GameHost.getInt("cursorY"));
            // A cursor that stays put means the move was refused, and the selection on its start
            // cell must then be dropped.
            if (moves[k][4] == moves[k][1] && moves[k][5] == moves[k][2]) {
                assertFalse("move " + k + ": the selection is dropped at the edge", GameHost.getBool("selecting"));
            }
            GameHost.settle();
        }
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndAtTheWidth() throws Exception {
        Method wrap = GameCanvas.class.getDeclaredMethod("wrapText", new Class[] {String.class, int.class});
        wrap.setAccessible(true);
        javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) GameHost.get("font");
        // Widths are given in multiples of w, so 100*w forces no break and 3*w-1 splits "abcdefg"
        // after every third letter, as asserted.
        int w = font.charWidth('\u56fd') + 1;
        assertArrayEquals(new String[] {"ab", "cd"}, (String[]) wrap.invoke(null, new Object[] {"ab\ncd", Integer.valueOf(100 * w)}));
        assertArrayEquals(new String[] {"abc", "def", "g"}, (String[]) wrap.invoke(null, new Object[] {"abcdefg", Integer.valueOf(3 * w - 1)}));
        // A trailing newline adds no empty line, while two newlines give two empty lines.
        assertArrayEquals(new String[] {"ab"}, (String[]) wrap.invoke(null, new Object[] {"ab\n", Integer.valueOf(100 * w)}));
        assertArrayEquals(new String[] {"", ""}, (String[]) wrap.invoke(null, new Object[] {"\n\n", Integer.valueOf(100 * w)}));
    }
}
