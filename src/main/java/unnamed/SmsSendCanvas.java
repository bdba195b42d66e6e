package unnamed;

import com.client.chess.Tmpmidlet;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Buys a locked feature with an SMS. The prompt says what is bought; the left soft key sends the
 * message, the right soft key goes back to the game canvas without buying. Ids: 0 story battles,
 * 1 and 2 the main menu's two modes, 3 hint, 4 piece removal, 5 undo.
 */
public final class SmsSendCanvas extends Canvas implements Runnable {

    private static final String[] FEATURES = {"剧情挑战", "切磋研习", "英雄对决", "提示", "清子", "悔棋"};
    private static final String ADDRESS = "sms://10660000";

    public final Counter counter = new Counter();
    private final Tmpmidlet midlet;
    private final GameCanvas game;
    private int feature;
    private String message;
    private boolean sending;

    public SmsSendCanvas(Tmpmidlet midlet, GameCanvas game) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.game = game;
    }

    public boolean isUnlocked(int id) {
        return counter.get(id) > 0;
    }

    public void requestUnlock(int id) {
        feature = id;
        message = "开通" + FEATURES[id] + "将发送一条短信";
        Display.getDisplay(midlet).setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.setFont(UiUtil.smallFont);
        g.drawString(message, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("发送", 2, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("返回", getWidth() - 2, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    protected void keyPressed(int keyCode) {
        if (sending) {
            return;
        }
        int key = UiUtil.keyToMask(keyCode);
        if (key == 1 << 20) {
            sending = true;
            message = "正在发送...";
            repaint();
            new Thread(this).start();
        } else if (key == 1 << 21) {
            Display.getDisplay(midlet).setCurrent(game);
        }
    }

    /** Sends the message; only a sent message unlocks the feature. */
    public void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(ADDRESS);
            TextMessage text = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            text.setPayloadText(FEATURES[feature]);
            connection.send(text);
            counter.set(feature, 1);
            Display.getDisplay(midlet).setCurrent(game);
        } catch (Throwable ex) {
            message = "发送失败，" + FEATURES[feature] + "未开通";
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
                UiUtil.logException(ex);
            }
            sending = false;
            repaint();
        }
    }

    /** Purchase counts per feature id, kept in the record store; above 0 is unlocked. */
    public static final class Counter {

        private final int[] counts = MenuController.readInts(MenuController.UNLOCK, FEATURES.length);

        public int get(int id) {
            return counts[id];
        }

        public void set(int id, int value) {
            counts[id] = value;
            MenuController.writeInts(MenuController.UNLOCK, counts);
        }
    }
}
