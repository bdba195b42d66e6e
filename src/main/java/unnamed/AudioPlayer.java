package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's music and sound resources, one at a time. Where the phone can't play a type,
 * it stays silent and the game goes on.
 */
public final class AudioPlayer {

    /** The music setting; nothing plays while it is off. */
    public boolean enabled = true;
    private Player player;

    /**
     * Plays resource in place of what was playing; loopCount -1 loops for ever.
     */
    public void play(String resource, int loopCount) {
        stop();
        if (!enabled) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), resource.endsWith(".amr") ? "audio/amr" : "audio/midi");
            player.setLoopCount(loopCount);
            player.start();
        } catch (Throwable ex) {
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable ex) {
                UiUtil.logException(ex);
            }
            player = null;
        }
    }

    public void release() {
        stop();
    }
}
