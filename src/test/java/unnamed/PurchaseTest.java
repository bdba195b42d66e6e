/*
 * Checks that a locked feature opens the SMS purchase prompt and stays locked when sending fails,
 * and that a bought one-use feature works once and then locks again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Features behind an SMS purchase; the emulator has no SMS service, so every send fails. */
public class PurchaseTest extends EmulatorTest {

    @Test
    public void lockedFeatureAsksForAnSmsThatFailsAndStaysLocked() {
        toMainMenu();
        press(DOWN);
        press(FIRE);
        // Feature 1, on main-menu row two, is locked, so FIRE brings up the SMS prompt instead of
        // its screen.
        waitUntil("the SMS prompt", () -> shown() instanceof SmsSendCanvas);
        SmsSendCanvas sms = (SmsSendCanvas) shown();
        sms.paint(Image.createImage(240, 320).getGraphics());
        sms.keyPressed(SOFT_LEFT);
        // Sending fails in the emulator, the feature stays locked, and after returning to the game
        // FIRE opens the prompt again.
        waitUntil("the send to fail", () -> ((String) field(sms, "message")).startsWith("发送失败"));
        assertFalse(canvas.unlock.isUnlocked(1));
        sms.keyPressed(SOFT_RIGHT);
        waitUntil("the game", () -> shown() == canvas);
        press(FIRE);
        assertEquals(3, canvas.state);
        press(FIRE);
        waitUntil("the SMS prompt again", () -> shown() instanceof SmsSendCanvas);
    }

    @Test
    public void boughtFeatureOpensAndAOneUseFeatureLocksAgainAfterUse() {
        buy(5);
        toOptions(1);
        press(SOFT_LEFT);
        XiangqiScreen battle = waitForPlay();
        press(FIRE);
        pick(4, 7);
        assertEquals(2, battle.board.position.moveNum);
        // Feature 5 undoes back to move 0 and is then locked again.
        press(SOFT_RIGHT);
        press(DOWN, 2);
        press(FIRE);
        assertEquals(0, battle.board.position.moveNum);
        assertFalse(canvas.unlock.isUnlocked(5));
    }
}
