/*
 * Walks the screens outside a match from a fresh start: the first-run settings screen, the story
 * role and map screens, each main-menu row, and the key prompt shown when the canvas returns after
 * being hidden.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The screens outside a match, played from the start. */
public class MenusTest extends EmulatorTest {

    @Test
    public void settingsScreenTogglesAndStoredSettingsApplyAtStart() {
        // With an empty record store the game opens on the settings screen, state 16, and only
        // then reaches state 1.
        assertEquals(16, canvas.state);
        paintScreen();
        press(RIGHT);
        assertFalse(canvas.music.enabled);
        press(DOWN);
        press(LEFT);
        assertFalse(canvas.animationOn);
        press(SOFT_LEFT);
        waitForState(1);
        paintScreen();

        // restart keeps the record store, so these stored values are applied at the next start, as
        // the three asserts show.
        MenuController.saveSettings(new int[]{1, 0, 2, 1});
        restart();
        assertFalse(canvas.music.enabled);
        assertTrue(canvas.computerFirst);
        assertEquals(2, canvas.level);
    }

    @Test
    public void storyRolesMapChallengeAndBack() {
        toRoles();
        press(RIGHT);
        press(FIRE);
        waitForMap();
        assertEquals(2, canvas.mapIndex);
        press(RIGHT);
        waitForMap();
        assertEquals(3, GameCanvas.selection);
        press(FIRE);
        waitForState(12);
        paintScreen();
        // The '#' key, not a soft key, leaves the challenge screen for the map.
        press('#');
        waitForMap();
        press(SOFT_RIGHT);
        waitForState(15);
        press(SOFT_RIGHT);
        waitForState(3);
        paintScreen();
    }

    @Test
    public void mainMenuRows() {
        toMainMenu();
        // Rows are reached by counting DOWNs from the top: five, four, three and none, then one UP
        // to the row leading to state 100.
        press(DOWN, 5);
        press(FIRE);
        waitForState(5);
        paintScreen();
        press(RIGHT);
        paintScreen();
        press(SOFT_RIGHT);
        waitForState(3);
        press(DOWN, 4);
        press(FIRE);
        waitForState(16);
        press(SOFT_LEFT);
        waitForState(3);
        press(DOWN, 3);
        press(FIRE);
        waitForState(19);
        paintScreen();
        press(SOFT_RIGHT);
        waitForState(3);
        press(FIRE);
        waitForState(14);
        press(FIRE, 3);
        press(SOFT_RIGHT);
        waitForState(3);
        press(UP);
        press(FIRE);
        waitForState(100);
        paintScreen();
        press(SOFT_RIGHT);
        waitForState(3);
        press(UP);
        press(FIRE);
        waitForState(100);
        press(FIRE);
        waitUntil("the MIDlet to end", this::ended);
    }

    @Test
    public void hiddenAndShownAgainPromptsForAKey() {
        Display.getDisplay(canvas.midlet).setCurrent(new Form("call"));
        // Showing another Displayable hides the canvas, which raises the key prompt; the first key
        // afterwards only clears it, so optionIndex moves on the second.
        waitUntil("hidden", () -> (Boolean) field(canvas, "pressShown"));
        Display.getDisplay(canvas.midlet).setCurrent(canvas);
        paintScreen();
        press(DOWN);
        assertFalse((Boolean) field(canvas, "pressShown"));
        assertEquals(0, canvas.optionIndex);
        press(DOWN);
        assertEquals(1, canvas.optionIndex);
    }
}
