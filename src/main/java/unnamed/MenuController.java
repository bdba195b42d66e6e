/*
 * Keeps the game's lasting data in one MIDP record store named "xiangqi", one record per id,
 * opening and closing the store on every read or write. Settings, results and the counts at UNLOCK
 * are fixed-length int records handled by writeInts and readInts. Story progress is 54 bytes
 * mirrored from XiangqiScreen.storyWins. Each save slot is one match serialized by save and parsed
 * by loadSlots, so the two must keep the same field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * The game's record store: settings, three save slots, story progress and the results per place.
 */
public final class MenuController {

    /** Record ids in the store; the slots take SLOTS to SLOTS + 2. */
    private static final int SETTINGS = 1, PROGRESS = 2, RESULTS = 3, SLOTS = 4;
    /**
     * Record id 7, read and written by SmsSendCanvas.Counter; write creates ids past the last
     * record by padding, so a fresh store can take it first.
     */
    static final int UNLOCK = 7;
    /** Wins and losses per map place, two entries a place. */
    private static int[] results = new int[18];

    /**
     * Index 0..2 here is save slot 1..3; loadSlots fills all of these from records SLOTS..SLOTS +
     * 2.
     */
    public boolean[] slotUsed = new boolean[3];
    /** Year, month, day, hour and minute of each save. */
    public int[][] slotTimes = new int[3][5];
    /**
     * The battle id that save took from GameCanvas.battleId.
     */
    public int[] slotEndgame = new int[3];
    public boolean[] slotHardMode = new boolean[3];
    /**
     * GameCanvas.selection at the time of the save.
     */
    public int[] slotOpponent = new int[3];
    public byte[][] slotBoard = new byte[3][];
    public byte[] slotRole = new byte[3];
    public int[] slotOpponentAvatar = new int[3];
    public byte[] slotRemovalsLeft = new byte[3];
    public boolean[] slotFlipped = new boolean[3];
    /** The side to move. */
    public int[] slotSide = new int[3];
    /**
     * Set only by the one-argument constructor; save reads the side to move and the squares from
     * its position.
     */
    private Board board;

    public MenuController() {
    }

    public MenuController(Board board) {
        this.board = board;
    }

    /** Loads the story progress and the results kept from earlier runs. */
    public static void openStore() {
        // A missing or wrong-length record gives 18 zeros, so a first run starts with no wins or
        // losses.
        results = readInts(RESULTS, 18);
        byte[] progress = read(PROGRESS);
        // Byte i goes to storyWins[i / 27][i % 27], so i = 30 is row 1, column 3; with no record
        // the flags keep their values.
        for (int i = 0; progress != null && i < 54; i++) {
            XiangqiScreen.storyWins[i / 27][i % 27] = progress[i] != 0;
        }
    }

    /** Computer first (1), handicap, level, music (0 on); all 0 when nothing is stored yet. */
    public static int[] loadSettings() {
        return readInts(SETTINGS, 4);
    }

    public static void saveSettings(int[] values) {
        writeInts(SETTINGS, values);
    }

    public static void saveProgress() {
        byte[] progress = new byte[54];
        for (int i = 0; i < 54; i++) {
            progress[i] = (byte) (XiangqiScreen.storyWins[i / 27][i % 27] ? 1 : 0);
        }
        write(PROGRESS, progress);
    }

    public static void recordResult(int place, boolean won) {
        // Even entries count wins and odd ones losses, so a loss at place 4 adds to results[9];
        // the whole array is written back each time.
        results[place * 2 + (won ? 0 : 1)]++;
        writeInts(RESULTS, results);
    }

    /** {wins, losses} at a map place. */
    public static int[] getRoleStats(int place) {
        return new int[]{results[place * 2], results[place * 2 + 1]};
    }

    /** Saves the match into slot 1..3, with the game canvas's statics telling which mode it is. */
    public void save(int slot, int role, int avatar) {
        Calendar now = Calendar.getInstance();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The write order is the record format: five time ints, story flag, battle flag, battle
        // id, hard flag, opponent, role byte, avatar, removals byte, flipped flag, side, then the
        // 256 squares, 298 bytes in all.
        try {
            out.writeInt(now.get(Calendar.YEAR));
            // Calendar months count from 0, so January is stored as 1.
            out.writeInt(now.get(Calendar.MONTH) + 1);
            out.writeInt(now.get(Calendar.DAY_OF_MONTH));
            out.writeInt(now.get(Calendar.HOUR_OF_DAY));
            out.writeInt(now.get(Calendar.MINUTE));
            out.writeBoolean(GameCanvas.storyMode);
            out.writeBoolean(GameCanvas.battleMode);
            out.writeInt(GameCanvas.battleId);
            out.writeBoolean(GameCanvas.hardMode);
            out.writeInt(GameCanvas.selection);
            out.writeByte(role);
            out.writeInt(avatar);
            out.writeByte(XiangqiScreen.removalsLeft);
            out.writeBoolean(XiangqiScreen.flipped);
            out.writeInt(board.position.side);
            out.write(board.position.squares);
        } catch (IOException ex) {
            UiUtil.logException(ex);
        }
        // Slot 1 goes to record 4 and slot 3 to record 6.
        write(SLOTS + slot - 1, bytes.toByteArray());
    }

    public void loadSlots() {
        for (int i = 0; i < 3; i++) {
            byte[] data = read(SLOTS + i);
            // A missing record, or an empty one left by write's padding, marks the slot unused.
            slotUsed[i] = data != null && data.length > 0;
            if (!slotUsed[i]) {
                continue;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                for (int j = 0; j < 5; j++) {
                    slotTimes[i][j] = in.readInt();
                }
                // The two mode flags go to XiangqiScreen's static arrays, not to this object.
                XiangqiScreen.slotStory[i] = in.readBoolean();
                XiangqiScreen.slotBattleMode[i] = in.readBoolean();
                slotEndgame[i] = in.readInt();
                slotHardMode[i] = in.readBoolean();
                slotOpponent[i] = in.readInt();
                slotRole[i] = in.readByte();
                slotOpponentAvatar[i] = in.readInt();
                slotRemovalsLeft[i] = in.readByte();
                slotFlipped[i] = in.readBoolean();
                slotSide[i] = in.readInt();
                slotBoard[i] = new byte[256];
                in.readFully(slotBoard[i]);
            } catch (IOException ex) {
                UiUtil.logException(ex);
                // A record too short for the format ends in an EOFException here; fields read
                // before the failure keep their new values.
                slotUsed[i] = false;
            }
        }
    }

    static int[] readInts(int id, int count) {
        int[] values = new int[count];
        byte[] data = read(id);
        // Only a record of exactly count ints is read; anything else, a missing one included,
        // yields all zeros.
        if (data != null && data.length == count * 4) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                for (int i = 0; i < count; i++) {
                    values[i] = in.readInt();
                }
            } catch (IOException ex) {
                UiUtil.logException(ex);
            }
        }
        return values;
    }

    static void writeInts(int id, int[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
        } catch (IOException ex) {
            UiUtil.logException(ex);
        }
        write(id, bytes.toByteArray());
    }

    private static byte[] read(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("xiangqi", true);
            try {
                // Ids past the last record give null rather than an exception.
                return id <= store.getNumRecords() ? store.getRecord(id) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            UiUtil.logException(ex);
            return null;
        }
    }

    private static void write(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("xiangqi", true);
            try {
                // This code never deletes records, so ids run 1..getNumRecords; empty records are
                // added until id exists and setRecord can overwrite it, e.g. writing id 7 to a
                // fresh store creates ids 1..7.
                while (store.getNumRecords() < id) {
                    store.addRecord(new byte[0], 0, 0);
                }
                store.setRecord(id, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            // A failed write is logged and dropped.
            UiUtil.logException(ex);
        }
    }
}
