/*
 * Checks BoardUtil's move rules, check handling, undo, mate, repetition, handicaps and endgame
 * positions, and Board's search. Positions are built by board() on an empty array or by setup and
 * loadEndgame, and legal targets are read back by targets() through isLegalMove. Helpers take
 * screen column 0..8 and row 0..9, which sq shifts by 3 onto the 16 x 16 array.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules of xiangqi and the search. Squares are given as screen column and row, red at the bottom. */
public class BoardUtilTest {

    /**
     * Column 3, row 9 lands on file 6, rank 12: square 198.
     */
    static int sq(int col, int row) {
        return BoardUtil.squareAt(col + 3, row + 3);
    }

    static int move(int fromCol, int fromRow, int toCol, int toRow) {
        return BoardUtil.moveOf(sq(fromCol, fromRow), sq(toCol, toRow));
    }

    /** An empty board with the kings on d9 and f0, the given side to move, and pieces at col, row. */
    static BoardUtil board(int side, int... pieces) {
        BoardUtil p = new BoardUtil();
        // 9 is red's tag 8 plus king 1; 17 is black's king, on another file so the kings don't
        // face unless a test moves one.
        p.squares[sq(3, 9)] = 9;
        p.squares[sq(5, 0)] = 17;
        // Pieces come in triples of code, column, row: 13, 0, 5 is a red rook on 0,5.
        for (int i = 0; i < pieces.length; i += 3) {
            p.squares[sq(pieces[i + 1], pieces[i + 2])] = (byte) pieces[i];
        }
        p.side = side;
        return p;
    }

    /** The squares the piece at col, row may move to, as "col,row". */
    static List<String> targets(BoardUtil p, int col, int row) {
        List<String> found = new ArrayList<>();
        // Rows outside, columns inside, so expected lists must be in row-major order; since
        // isLegalMove refuses self-check, only fully legal moves are found.
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 9; c++) {
                if (p.isLegalMove(move(col, row, c, r))) {
                    found.add(c + "," + r);
                }
            }
        }
        return found;
    }

    static void assertTargets(BoardUtil p, int col, int row, String... expected) {
        assertEquals(java.util.Arrays.asList(expected), targets(p, col, row));
    }

    @Test
    public void kingAndAdvisorsStayInThePalace() {
        // The red advisor on 4,8 can't land on its own king at 3,9; the king loses 2,9 to the
        // palace edge and 3,10 to the board edge.
        BoardUtil p = board(0, 10, 4, 8);
        assertTargets(p, 3, 9, "3,8", "4,9");
        assertTargets(p, 4, 8, "3,7", "5,7", "5,9");
        // Black advisor (18) on the palace corner 5,2 has only 4,1; the black king's 6,0 is
        // outside the palace.
        p = board(1, 18, 5, 2);
        assertTargets(p, 5, 0, "4,0", "5,1");
        assertTargets(p, 5, 2, "4,1");
    }

    @Test
    public void bishopStaysOnItsSideAndNeedsAFreeEye() {
        // The red bishop on 2,5 can't cross to row 3; a black pawn (23) on 3,6 blocks the eye
        // toward 4,7.
        assertTargets(board(0, 11, 2, 5), 2, 5, "0,7", "4,7");
        assertTargets(board(0, 11, 2, 5, 23, 3, 6), 2, 5, "0,7");
    }

    @Test
    public void knightNeedsAFreeLeg() {
        // With the leg 1,8 free the knight reaches 0,7 and 2,7; the leg 2,9 gives 3,8 while 3,10
        // is off the board. A pawn on 1,8 leaves only 3,8.
        assertTargets(board(0, 12, 1, 9), 1, 9, "0,7", "2,7", "3,8");
        assertTargets(board(0, 12, 1, 9, 23, 1, 8), 1, 9, "3,8");
    }

    @Test
    public void rookSlidesAndCannonCapturesOverOneScreen() {
        // The rook takes the black pawn on 0,3 and stops before its own pawn on 2,5.
        BoardUtil p = board(0, 13, 0, 5, 23, 0, 3, 15, 2, 5);
        assertTargets(p, 0, 5, "0,3", "0,4", "1,5", "0,6", "0,7", "0,8", "0,9");
        // The pawn on 0,3 screens the cannon, so it captures on 0,1 but not on 0,3; its own pawn
        // on 2,5 screens nothing to the right.
        p = board(0, 14, 0, 5, 23, 0, 3, 23, 0, 1, 15, 2, 5);
        assertTargets(p, 0, 5, "0,1", "0,4", "1,5", "0,6", "0,7", "0,8", "0,9");
    }

    @Test
    public void pawnGoesSidewaysOnlyPastTheRiverAndNeverBack() {
        // Rows 5..9 are red's half, so on row 5 a red pawn only goes forward, on row 4 also
        // sideways; a black pawn on row 5 has crossed and moves down.
        assertTargets(board(0, 15, 2, 5), 2, 5, "2,4");
        assertTargets(board(0, 15, 2, 4), 2, 4, "2,3", "1,4", "3,4");
        assertTargets(board(1, 23, 2, 5), 2, 5, "1,5", "3,5", "2,6");
    }

    @Test
    public void facingKingsAndSelfCheckAreRefusedAndChangeNothing() {
        // Both kings on file 3 with the rook between them: the rook leaving the file would make
        // them face.
        BoardUtil p = board(0, 13, 3, 5);
        p.squares[sq(5, 0)] = 0;
        p.squares[sq(3, 0)] = 17;
        byte[] before = p.squares.clone();
        assertFalse(p.isLegalMove(move(3, 5, 0, 5)));
        assertFalse(p.makeMove(move(3, 5, 0, 5)));
        assertArrayEquals(before, p.squares);
        assertEquals(0, p.side);
        // Moving along the file keeps the screen in place, so it is accepted.
        assertTrue(p.makeMove(move(3, 5, 3, 1)));
        // A black rook (21) on 3,2 pins the red rook against the red king.
        p = board(0, 13, 3, 5, 21, 3, 2);
        assertFalse(p.makeMove(move(3, 5, 4, 5)));
    }

    @Test
    public void undoTakesBackAMoveAndItsCapture() {
        BoardUtil p = new BoardUtil();
        p.setup(0, 0, 0, false);
        byte[] before = p.squares.clone();
        // The red cannon on 7,7 jumps the black cannon on 7,2 to take the knight on 7,0; 14 is
        // red's cannon code.
        assertTrue(p.makeMove(move(7, 7, 7, 0)));
        assertEquals(14, p.squares[sq(7, 0)]);
        p.undoMove();
        assertArrayEquals(before, p.squares);
        assertEquals(0, p.side);
        assertEquals(0, p.moveNum);
    }

    @Test
    public void mateAndStalemateBothLoseForTheSideToMove() {
        BoardUtil p = new BoardUtil();
        // Endgame 0: red rooks on 0,1 and 1,1 against the black king on 4,0; the rook to 0,0
        // checks along row 0 while the other holds row 1.
        p.loadEndgame(0);
        assertFalse(p.isMate());
        assertTrue(p.makeMove(move(0, 1, 0, 0)));
        assertTrue(p.isInCheck());
        assertTrue(p.isMate());
        // The black king on 3,0 isn't attacked, but 4,0 is covered by the rook on 4,5 and 3,1 by
        // the rook on 0,1, and no move counts as mate.
        p = board(1, 13, 4, 5, 13, 0, 1);
        p.squares[sq(5, 0)] = 0;
        p.squares[sq(3, 0)] = 17;
        p.squares[sq(3, 9)] = 0;
        p.squares[sq(5, 9)] = 9;
        assertFalse(p.isInCheck());
        assertTrue(p.isMate());
    }

    @Test
    public void repetitionIsADrawAndPerpetualCheckLosesForTheChecker() {
        BoardUtil p = new BoardUtil();
        p.setup(0, 0, 0, false);
        // Both left knights hop out and back, so four plies restore the start position.
        int[] shuffle = {move(1, 9, 2, 7), move(1, 0, 2, 2), move(2, 7, 1, 9), move(2, 2, 1, 0)};
        // The start position has no stored key, so the third occurrence comes after ply 9 (plies
        // 1, 5 and 9 leave the same position) and repStatus stays 0 through ply 8.
        for (int i = 0; i < 9; i++) {
            assertEquals(0, p.repStatus(3));
            p.makeMove(shuffle[i % 4]);
        }
        assertEquals(1, p.repStatus(3));
        assertEquals(0, p.repValue(1));

        // A lone red rook against the black king on 3,0, with the red king moved to 5,9.
        p = board(0, 13, 0, 5);
        p.squares[sq(5, 0)] = 0;
        p.squares[sq(3, 0)] = 17;
        p.squares[sq(3, 9)] = 0;
        p.squares[sq(5, 9)] = 9;
        // Rook moves at even indices each check along row 0 or 1; the king steps between 3,0 and
        // 3,1.
        int[] checks = {move(0, 5, 0, 0), move(3, 0, 3, 1), move(0, 0, 0, 1), move(3, 1, 3, 0),
            move(0, 1, 0, 0), move(3, 0, 3, 1), move(0, 0, 0, 1), move(3, 1, 3, 0), move(0, 1, 0, 0), move(3, 0, 3, 1)};
        for (int i = 0; i < checks.length; i++) {
            assertTrue(p.makeMove(checks[i]));
        }
        // After 10 plies red is to move and gave every check in the cycle: 1 + 2, a -1000 for red.
        assertEquals(3, p.repStatus(3));
        assertEquals(-1000, p.repValue(3));
        p.undoMove();
        // One ply back black is to move and the other side checked throughout: 1 + 4, a +1000 for
        // black.
        assertEquals(5, p.repStatus(3));
        assertEquals(1000, p.repValue(5));
    }

    @Test
    public void searchFindsTheMateInOneAndLeavesThePositionAsItWas() {
        BoardUtil p = new BoardUtil();
        p.loadEndgame(0);
        byte[] before = p.squares.clone();
        // Level 0 searches 3 plies, enough for the rook to 0,0; search must undo every trial move.
        Board engine = new Board(0);
        engine.position = p;
        engine.search();
        assertEquals(move(0, 1, 0, 0), engine.bestMove);
        assertArrayEquals(before, p.squares);
        assertEquals(0, p.moveNum);
    }

    @Test
    public void onlyAHarderLevelSeesTheMateInTwo() {
        // Only levels 0 and 2. Endgame 4 sets red's pawn, cannon and advisors against the lone
        // black king.
        for (int level = 0; level <= 2; level += 2) {
            BoardUtil p = new BoardUtil();
            p.loadEndgame(4);
            Board red = new Board(level);
            Board black = new Board(2);
            red.position = p;
            black.position = p;
            // Red, black, red: level 0's 3-ply search ends in evaluate before it sees black left
            // without a move, while level 2's 5 plies see it.
            for (int ply = 0; ply < 3; ply++) {
                Board engine = p.side == 0 ? red : black;
                engine.search();
                assertTrue(p.makeMove(engine.bestMove));
            }
            assertEquals("level " + level, level == 2, p.isMate());
        }
    }

    /**
     * Red codes 9..15 carry the 8 bit; black codes 17..23 carry 16 and not 8.
     */
    static int count(BoardUtil p, int side) {
        int n = 0;
        for (int s = 0; s < 256; s++) {
            n += (p.squares[s] & BoardUtil.sideTag(side)) != 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void handicapsAreTakenFromRedWhichMovesFirst() {
        BoardUtil p = new BoardUtil();
        // One rook given removes only the rook on 0,9: 16 becomes 15.
        p.setup(1, 0, 0, false);
        assertEquals(0, p.squares[sq(0, 9)]);
        assertEquals(15, count(p, 0));
        // Both rooks, knights and cannons: 16 - 6 = 10, and the bishop on 2,9 stays.
        p.setup(2, 2, 2, false);
        assertEquals(10, count(p, 0));
        assertEquals(11, p.squares[sq(2, 9)]);
        // nineGiven gives all six plus the pawns on columns 0, 4 and 8, leaving 7; black keeps 16.
        p.setup(0, 0, 0, true);
        assertEquals(7, count(p, 0));
        assertEquals(16, count(p, 1));
        assertEquals(0, p.side);
    }

    /** Where a piece of each kind may stand, seen from its own side. */
    static boolean allowed(int kind, int col, int row) {
        // Coordinates are seen from the piece's own side, black's mirrored by the caller; a king
        // must be in columns 3..5, rows 7..9.
        switch (kind) {
            case 1:
                return col >= 3 && col <= 5 && row >= 7;
            case 2:
                // An advisor sits on the centre 4,8 or a corner: column 4 exactly when row 8.
                return (col == 4) == (row == 8) && col >= 3 && col <= 5 && row >= 7;
            case 3:
                // A bishop stands on columns 2 and 6 of rows 5 and 9, or columns 0, 4 and 8 of row
                // 7.
                return (row == 5 || row == 7 || row == 9) && col % 2 == 0 && (col % 4 == 2) == (row != 7);
            case 7:
                // A pawn may be anywhere past the river, rows 0..4, but on rows 5..6 only on its
                // starting even columns, as it can't go sideways before crossing.
                return row <= 4 || row <= 6 && col % 2 == 0;
            default:
                return true;
        }
    }

    @Test
    public void everyEndgameIsLegalWithRedToMove() {
        // 27 is the length of ENDGAMES.
        for (int id = 0; id < 27; id++) {
            BoardUtil p = new BoardUtil();
            p.loadEndgame(id);
            int[] kings = new int[2];
            for (int s = 0; s < 256; s++) {
                int piece = p.squares[s];
                if (piece != 0) {
                    int side = piece >> 4;
                    int col = BoardUtil.fileOf(s) - 3;
                    int row = BoardUtil.rankOf(s) - 3;
                    assertTrue("endgame " + id + " square " + col + "," + row,
                            allowed(piece & 7, side == 0 ? col : 8 - col, side == 0 ? row : 9 - row));
                    kings[side] += (piece & 7) == 1 ? 1 : 0;
                }
            }
            assertArrayEquals("endgame " + id, new int[]{1, 1}, kings);
            assertEquals(0, p.side);
            // Red, to move, must start neither in check nor mated.
            assertFalse("endgame " + id, p.isInCheck() || p.isMate());
            p.changeSide();
            // With the side flipped, this checks that red doesn't attack the black king either.
            assertFalse("endgame " + id + " black in check", p.isInCheck());
        }
    }
}
