/*
 * Checks what survives a MIDlet restart: matches are saved into slots through the pause menu's
 * records, restart keeps the record store, and loadFirstSlot brings slot 1 back through the main
 * menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the record store keeps across a restart of the MIDlet. */
public class SavingTest extends EmulatorTest {

    @Test
    public void aSavedMatchLoadsAfterARestartAndPlayGoesOn() {
        toOptions(1);
        press(SOFT_LEFT);
        XiangqiScreen battle = waitForPlay();
        press(FIRE);
        pick(4, 7);
        // A copy, since the live squares keep changing once play goes on.
        byte[] saved = battle.board.position.squares.clone();
        saveInto(1);
        MenuController slots = (MenuController) field(battle, "menu");
        assertTrue(slots.slotUsed[0]);
        paintScreen();

        restart();
        battle = loadFirstSlot();
        // The reloaded board matches the copy and the player can move on from it.
        assertArrayEquals(saved, battle.board.position.squares);
        assertEquals(0, battle.board.position.side);
        assertFalse(GameCanvas.hardMode);
        pick(4, 6);
        pick(4, 5);
        assertEquals(15, battle.board.position.squares[BoardUtil.squareAt(7, 8)]);
        assertEquals(2, battle.board.position.moveNum);
    }

    @Test
    public void aLoadedEndgameSavedIntoAnotherSlotKeepsItsEndgame() {
        toChallenge(1);
        press(SOFT_RIGHT);
        waitForPlay();
        saveInto(1);

        // These static flags outlive restart, so they are cleared to show that the story and
        // endgame come from the slot alone.
        GameCanvas.storyMode = false;
        GameCanvas.battleMode = false;
        GameCanvas.battleId = 0;
        restart();
        XiangqiScreen battle = loadFirstSlot();
        assertEquals(1, battle.gameId);
        saveInto(2);
        MenuController slots = (MenuController) field(battle, "menu");
        assertTrue(slots.slotUsed[1]);
        // Saving the loaded match into slot 2 keeps its endgame 1 and its story flag.
        assertEquals(1, slots.slotEndgame[1]);
        assertTrue(XiangqiScreen.slotStory[1]);
        assertFalse(XiangqiScreen.slotBattleMode[1]);
    }

    @Test
    public void storyWinsLossesAndProgressSurviveARestart() {
        toChallenge(0);
        press(SOFT_RIGHT);
        mateWithTheRook(waitForPlay());
        press(FIRE);
        waitForMap();
        press(FIRE);
        waitForState(12);
        press(SOFT_RIGHT);
        waitForPlay();
        press(SOFT_LEFT);
        press(DOWN, 5);
        press(FIRE);
        waitForState(3);
        assertArrayEquals(new int[]{1, 1}, MenuController.getRoleStats(0));

        // storyWins is cleared before restart so that its asserted entry must come back from the
        // record store.
        XiangqiScreen.storyWins = new boolean[2][27];
        restart();
        assertArrayEquals(new int[]{1, 1}, MenuController.getRoleStats(0));
        assertTrue(XiangqiScreen.storyWins[0][0]);
        toRoles();
        press(FIRE);
        waitForMap();
        press(FIRE);
        waitForState(12);
        paintScreen();
    }

    /** Saves the match into slot 1..3 through the pause menu's records. */
    private void saveInto(int slot) {
        // The pause menu's second row opens the records; slot minus one DOWNs choose the slot.
        press(SOFT_LEFT);
        press(DOWN);
        press(FIRE);
        press(DOWN, slot - 1);
        press(FIRE);
    }

    /** Loads slot 1 from the main menu and waits for its match. */
    private XiangqiScreen loadFirstSlot() {
        // The main menu's fourth row opens the slot list, state 19; FIRE loads its first entry.
        toMainMenu();
        press(DOWN, 3);
        press(FIRE);
        waitForState(19);
        paintScreen();
        press(FIRE);
        return waitForPlay();
    }
}
