/*
 * Plays whole matches through the inherited key helpers: each test buys what it needs, walks to an
 * options screen or map challenge, waits until the match takes keys, then picks squares and
 * asserts piece codes, move counts, phase and winner read from the match screen and its BoardUtil
 * position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Matches played through the game's keys; the purchases are bought by the tests. */
public class MatchTest extends EmulatorTest {

    static int count(BoardUtil position, int piece) {
        int n = 0;
        for (int sq = 0; sq < 256; sq++) {
            n += position.squares[sq] == piece ? 1 : 0;
        }
        return n;
    }

    /**
     * Counts squares with bit 16 set in their code; zero squares never count.
     */
    static int blackPieces(BoardUtil position) {
        int n = 0;
        for (int sq = 0; sq < 256; sq++) {
            n += (position.squares[sq] & 16) != 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void studyMatchWithLevelAndHandicapCapturesAndTheEngineReplies() {
        // Options are set only by key counts, so reordering the option rows breaks the difficulty
        // and emptied-square asserts below.
        toOptions(1);
        press(DOWN, 3);
        press(RIGHT);
        press(DOWN);
        press(RIGHT, 2);
        press(RIGHT);
        paintScreen();
        press(SOFT_LEFT);
        XiangqiScreen battle = waitForPlay();
        BoardUtil position = battle.board.position;
        assertEquals(1, battle.difficulty);
        assertEquals(0, position.squares[BoardUtil.squareAt(3, 12)]);
        assertEquals(13, position.squares[BoardUtil.squareAt(11, 12)]);
        press(FIRE);
        // The hint grid is read column first, as pick takes its arguments, so pick(7, 0) below
        // lands on a square marked 1.
        assertEquals(1, battle.hintGrid[7][0]);
        assertEquals(1, battle.hintGrid[4][7]);
        assertEquals(0, battle.hintGrid[7][1]);
        paintScreen();
        pick(7, 0);
        assertEquals(1, count(position, 20));
        // Checked right after pick with no wait, so the engine's reply must already be counted
        // once FIRE has been handled.
        assertEquals(2, position.moveNum);
        paintScreen();
        press(SOFT_LEFT);
        press(DOWN, 5);
        press(FIRE);
        waitForState(3);
    }

    @Test
    public void computerFirstFlipsTheBoardAndTheEngineOpens() {
        toOptions(1);
        press(RIGHT);
        press(SOFT_LEFT);
        XiangqiScreen battle = waitForPlay();
        assertTrue(XiangqiScreen.flipped);
        // The engine moves first without any key, so the test waits for move 1 in phase 1 before
        // taking its turn.
        waitUntil("the engine's opening", () -> battle.board.position.moveNum == 1 && battle.phase == 1);
        press(FIRE);
        pick(4, 7);
        assertEquals(22, battle.board.position.squares[BoardUtil.squareAt(7, 5)]);
        assertEquals(3, battle.board.position.moveNum);
    }

    @Test
    public void storyFightWinsTheEndgameMarksProgressAndTheMapMovesOn() {
        toChallenge(0);
        // Set beforehand so that the win is seen to land in row 0, not here.
        XiangqiScreen.storyWins[1][0] = true;
        press(SOFT_RIGHT);
        XiangqiScreen battle = waitForPlay();
        assertEquals(0, battle.gameId);
        mateWithTheRook(battle);
        // Unboxing the Byte and widening it to int picks the integer assertEquals.
        assertEquals(1, (byte) (Byte) field(battle, "blackChecks"));
        assertTrue(XiangqiScreen.storyWins[0][0]);
        assertEquals(1, canvas.mapIndex);
        press(FIRE);
        waitForState(13);
        assertEquals(1, MenuController.getRoleStats(0)[0]);
    }

    @Test
    public void storyOptionsPlaysTheOpponentAndTheEndMenuRestarts() {
        toChallenge(0);
        press(SOFT_LEFT);
        waitForState(8);
        press(SOFT_LEFT);
        XiangqiScreen battle = waitForPlay();
        // Through the options screen the match is a full board, not endgame 0, so that endgame is
        // loaded by hand before the mate.
        assertEquals(-1, battle.gameId);
        assertEquals(0, battle.opponent);
        assertEquals(16, blackPieces(battle.board.position));
        battle.board.position.loadEndgame(0);
        mateWithTheRook(battle);
        assertTrue(XiangqiScreen.storyWins[1][0]);
        // The end menu's second row restarts the match: the full board returns and the role's win
        // count stays at 1.
        press(DOWN);
        press(FIRE);
        assertEquals(16, blackPieces(battle.board.position));
        assertEquals(1, MenuController.getRoleStats(0)[0]);
        assertEquals(-30, battle.pauseIndex);
    }

    @Test
    public void heroDuelAlternatesUndoAsksTheOtherPlayerAndResignEnds() {
        buy(4, 5);
        toOptions(2);
        press(SOFT_LEFT);
        XiangqiScreen battle = waitForPlay();
        BoardUtil position = battle.board.position;
        press(FIRE);
        pick(4, 7);
        // Side 1 after the first move: in a duel the second player moves next, not the engine.
        assertEquals(1, position.side);
        pick(7, 2);
        pick(4, 2);
        pick(4, 6);
        pick(4, 5);
        assertEquals(3, position.moveNum);
        press(SOFT_RIGHT);
        press(DOWN, 2);
        press(FIRE);
        assertTrue((Boolean) field(battle, "confirmDialog"));
        paintScreen();
        press(SOFT_LEFT);
        assertEquals(1, position.moveNum);
        press(SOFT_RIGHT);
        press(UP);
        press(FIRE);
        assertEquals(3, battle.phase);
        assertEquals(1, battle.winner);
    }

    @Test
    public void commandBarHintRemovalAndUndo() {
        buy(3, 4, 5);
        toOptions(1);
        press(SOFT_LEFT);
        XiangqiScreen battle = waitForPlay();
        BoardUtil position = battle.board.position;
        press(SOFT_RIGHT);
        paintScreen();
        press(FIRE);
        // The hint stores the best move as pending without playing it, so moveNum stays 0.
        assertNotEquals(0, battle.board.bestMove);
        assertEquals(battle.board.bestMove, field(battle, "pendingMove"));
        assertEquals(0, position.moveNum);
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        assertEquals(2, XiangqiScreen.removalsLeft);
        press(UP, 5);
        paintScreen();
        press(FIRE);
        // Removal takes a black piece and counts as a move, and feature 4 is locked again after
        // its one use.
        assertEquals(15, blackPieces(position));
        assertEquals(1, position.moveNum);
        assertFalse(canvas.unlock.isUnlocked(4));
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        // Undo puts the removed piece back and returns to move 0 with side 0 to move.
        assertEquals(16, blackPieces(position));
        assertEquals(0, position.moveNum);
        assertEquals(0, position.side);
    }

    @Test
    public void pauseMenuResumesTogglesRestartsAndExits() {
        toOptions(1);
        press(SOFT_LEFT);
        XiangqiScreen battle = waitForPlay();
        press(SOFT_LEFT);
        assertTrue(battle.menuOpen);
        paintScreen();
        press(FIRE);
        assertFalse(battle.menuOpen);
        press(FIRE);
        pick(4, 7);
        press(SOFT_LEFT);
        // Pause rows three, four and five in turn: the fourth stored setting, animation off, and a
        // restart of the match.
        press(DOWN, 2);
        press(FIRE);
        assertEquals(1, MenuController.loadSettings()[3]);
        press(DOWN);
        press(FIRE);
        assertFalse(canvas.animationOn);
        press(DOWN);
        press(FIRE);
        assertEquals(0, battle.board.position.moveNum);
        waitForPlay();
        press(SOFT_LEFT);
        // One UP from where the menu opens reaches the row leading to state 100, where FIRE ends
        // the MIDlet.
        press(UP);
        press(FIRE);
        waitForState(100);
        press(FIRE);
        waitUntil("the MIDlet to end", this::ended);
    }
}
