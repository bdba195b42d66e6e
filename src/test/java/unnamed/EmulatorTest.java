package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does, in MicroEmulator's headless mode, and plays it through the
 * canvas's keys. Each test gets a freshly started MIDlet and an empty record store.
 */
public abstract class EmulatorTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;
    protected GameCanvas canvas;

    @Before
    public void startGame() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--appclassloader", "system", "--device", "org/microemu/device/resizable/device.xml",
                    "--resizableDevice", "240", "320", "com.client.chess.Tmpmidlet"});
            canvas = waitForCanvas(null);
        } else {
            try {
                RecordStore.deleteRecordStore("xiangqi");
            } catch (Exception ex) {
                // nothing stored yet
            }
            XiangqiScreen.storyWins = new boolean[2][27];
            GameCanvas.selection = 0;
            GameCanvas.hardMode = false;
            restart();
        }
    }

    @After
    public void stopGame() {
        canvas.running = false;
        waitUntil("the MIDlet ended", this::ended);
    }

    /** The MIDlet is destroyed and its frame loop has returned from quit, which starts the launcher. */
    protected boolean ended() {
        if (MIDletBridge.getMIDletContext(canvas.midlet) != null) {
            return false;
        }
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("unnamed.GameCanvas") && frame.getMethodName().equals("run")) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Ends the running MIDlet, if any, and starts it again; the record store is kept. */
    protected void restart() {
        GameCanvas old = canvas;
        if (old != null && old.running) {
            stopGame();
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        canvas = waitForCanvas(old);
    }

    private GameCanvas waitForCanvas(GameCanvas old) {
        waitUntil("the game canvas", () -> {
            Displayable shown = MIDletBridge.getCurrentMIDlet() == null ? null : Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            return shown instanceof GameCanvas && shown != old;
        });
        return (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** From the first screen through the opening and the story to the role choice. */
    protected void toRoles() {
        press(SOFT_LEFT);
        waitForState(1);
        waitUntil("the opening", () -> (Integer) field(canvas, "introPhase") > 20);
        press(FIRE);
        waitForState(14);
        paintScreen();
        press(FIRE, 3);
        waitForState(15);
        paintScreen();
    }

    protected void waitForMap() {
        waitForState(13);
        waitUntil("the map", () -> canvas.arrivedX && canvas.arrivedY && canvas.arrivedMarker);
        paintScreen();
    }

    protected void toMainMenu() {
        toRoles();
        press(SOFT_RIGHT);
        waitForState(3);
    }

    /** Opens main menu row 1 or 2 and its options screen. */
    protected void toOptions(int row) {
        buy(row);
        toMainMenu();
        press(DOWN, row);
        press(FIRE);
        waitForState(8);
        paintScreen();
    }

    /** Opens the challenge screen of a map place for role 0. */
    protected void toChallenge(int place) {
        buy(0);
        toRoles();
        press(FIRE);
        waitForMap();
        for (int i = 0; i < place; i++) {
            press(RIGHT);
            waitForMap();
        }
        press(FIRE);
        waitForState(12);
    }

    /** Plays the mate in one of endgame 0, then opens the end menu. */
    protected void mateWithTheRook(XiangqiScreen battle) {
        pick(0, 1);
        pick(0, 0);
        assertEquals(3, battle.phase);
        assertEquals(1, battle.winner);
        paintScreen();
        press(FIRE);
        assertEquals(0, battle.pauseIndex);
        paintScreen();
    }

    /** Sets purchases to paid, as only a test may. */
    protected void buy(int... ids) {
        for (int id : ids) {
            canvas.unlock.counter.set(id, 1);
        }
    }

    protected Displayable shown() {
        return Display.getDisplay(canvas.midlet).getCurrent();
    }

    /** Presses and releases a key, and returns once the frame loop has handled it. */
    protected void press(int keyCode) {
        int mask = UiUtil.keyToMask(keyCode);
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        waitUntil("key latched", () -> (canvas.currentKeys & mask) != 0);
        waitUntil("key handled", () -> (canvas.currentKeys & mask) == 0);
    }

    protected void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    protected void waitForState(int state) {
        waitUntil("state " + state + ", at " + canvas.state, () -> canvas.state == state);
    }

    /** Paints the current screen into a 240x320 image, as the phone would. */
    protected void paintScreen() {
        canvas.paint(Image.createImage(240, 320).getGraphics());
    }

    protected XiangqiScreen battle() {
        return (XiangqiScreen) field(canvas, "battle");
    }

    /** Waits until the match's opening has ended and the match takes the player's keys. */
    protected XiangqiScreen waitForPlay() {
        waitForState(99);
        waitUntil("the match", () -> (Boolean) field(battle(), "inGame") && battle().introTimer == 0 && !battle().inCheck);
        return battle();
    }

    /** Moves the match's cursor to a screen column and row and presses fire there. */
    protected void pick(int col, int row) {
        XiangqiScreen battle = battle();
        while ((Integer) field(battle, "cursorX") != col) {
            press(RIGHT);
        }
        while ((Integer) field(battle, "cursorY") != row) {
            press(DOWN);
        }
        press(FIRE);
    }

    static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
