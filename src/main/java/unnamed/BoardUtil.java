package unnamed;

/**
 * A xiangqi position and its rules. Squares live in a 256-entry array, 16 x 16, with files 3..11
 * and ranks 3..12 on the board. Red (side 0) starts on ranks 10..12, at the bottom, and moves
 * first. A piece code is its side's tag (8 red, 16 black) plus its kind: 1 king, 2 advisor,
 * 3 bishop, 4 knight, 5 rook, 6 cannon, 7 pawn; 0 is empty.
 */
public final class BoardUtil {

    private static final String START = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR";
    /**
     * One endgame per map place and role, red to move, each one that red can win. Ranks run from
     * black's side (top) to red's; upper case is red, and a digit counts empty squares.
     */
    private static final String[] ENDGAMES = {
            "4k4/RR7/9/9/9/9/9/9/9/3K5",
            "3aka3/9/9/4P4/7R1/9/9/9/9/3K5",
            "2b1k1b2/9/9/9/R8/9/9/9/9/3K5",
            "3k5/9/4P4/6N2/9/9/9/9/9/5K3",
            "3k5/9/9/2P6/9/4C4/9/9/9/3AKA3",
            "3ak1b2/9/9/9/9/1R7/5N3/9/9/3K5",
            "2bakab2/9/9/9/9/R6R1/9/1C7/9/3K5",
            "2bakab2/9/9/9/9/R7R/9/9/9/3K5",
            "3aka3/9/9/9/2P6/6N2/9/9/1R7/5K3",
            "3aka3/9/9/4P4/9/9/2N6/9/1C7/4K4",
            "3k1a3/9/2P6/4P1P2/9/9/9/9/9/4K4",
            "4k4/9/4n4/9/9/9/2P6/7R1/9/3K5",
            "3k1a3/9/4c4/9/P8/9/9/9/4R4/5K3",
            "4k4/9/9/4P4/9/2N3N2/9/9/9/3K5",
            "3ak4/4a4/9/9/9/9/9/2R3R2/9/4K4",
            "2b1k4/4a4/9/6P2/9/3N5/9/C7R/9/3K5",
            "3akab2/9/9/2P6/8R/9/2N6/R8/9/3K5",
            "3aka3/9/9/3P1P3/9/9/9/1C5C1/9/3K5",
            "3k1a3/9/r8/9/9/7R1/2N6/4C4/8R/5K3",
            "3aka3/9/9/2P3P2/9/9/9/9/R8/5K3",
            "4ka3/9/9/3P1P3/9/9/5N3/9/9/3K5",
            "2bakab2/9/9/9/9/9/9/4C4/4R4/3K5",
            "2bakab2/9/9/4P4/9/9/6N2/9/1R7/4K4",
            "2bakab2/9/4n4/9/9/9/9/R7R/9/3K5",
            "3aka2r/9/9/9/R8/6N2/2R6/1C7/9/3K5",
            "2bakab2/9/4c4/9/9/9/9/R7R/2N6/3K5",
            "2bakab2/9/1c5c1/9/9/9/9/R3C3R/2N6/3K5"
    };
    private static final int[] ORTHOGONAL = {-16, 16, -1, 1};
    private static final int[] DIAGONAL = {-17, -15, 15, 17};
    private static final int MAX_PLIES = 512;

    public byte[] squares = new byte[256];
    public int side;
    /** Plies played since the start; also the depth of the move history. */
    public int moveNum;
    private final int[] history = new int[MAX_PLIES];
    private final byte[] captured = new byte[MAX_PLIES];
    private final boolean[] gaveCheck = new boolean[MAX_PLIES];
    private final int[] keys = new int[MAX_PLIES];
    private final int[] scratch = new int[128];

    public static int squareAt(int file, int rank) {
        return (rank << 4) + file;
    }

    public static int fileOf(int sq) {
        return sq & 15;
    }

    public static int rankOf(int sq) {
        return sq >> 4;
    }

    public static boolean isOnBoard(int sq) {
        return sq >= 0 && sq < 256 && fileOf(sq) >= 3 && fileOf(sq) <= 11 && rankOf(sq) >= 3 && rankOf(sq) <= 12;
    }

    /** The half turn of the board. */
    public static int mirrorSquare(int sq) {
        return 254 - sq;
    }

    public static int moveOf(int src, int dst) {
        return src + (dst << 8);
    }

    public static int sourceOf(int mv) {
        return mv & 255;
    }

    public static int destOf(int mv) {
        return mv >> 8;
    }

    public static int sideTag(int side) {
        return 8 << side;
    }

    /** The opening position less the handicap given by red, the side that moves first. */
    public void setup(int rooks, int knights, int cannons, boolean nineGiven) {
        load(START);
        if (nineGiven) {
            rooks = knights = cannons = 2;
            give(squareAt(3, 9), 2);
            squares[squareAt(7, 9)] = 0;
        }
        give(squareAt(3, 12), rooks);
        give(squareAt(4, 12), knights);
        give(squareAt(4, 10), cannons);
    }

    public void loadEndgame(int id) {
        load(ENDGAMES[id]);
    }

    /** Removes the piece at sq, then its twin on the other wing, up to count. */
    private void give(int sq, int count) {
        if (count > 0) {
            squares[sq] = 0;
        }
        if (count > 1) {
            squares[sq + 14 - 2 * fileOf(sq)] = 0;
        }
    }

    private void load(String ranks) {
        squares = new byte[256];
        side = 0;
        moveNum = 0;
        int file = 3;
        int rank = 3;
        for (int i = 0; i < ranks.length(); i++) {
            char c = ranks.charAt(i);
            if (c == '/') {
                file = 3;
                rank++;
            } else if (c >= '1' && c <= '9') {
                file += c - '0';
            } else {
                int kind = "kabnrcp".indexOf(Character.toLowerCase(c)) + 1;
                squares[squareAt(file++, rank)] = (byte) (kind + sideTag(Character.isUpperCase(c) ? 0 : 1));
            }
        }
    }

    /** Whether the side to move may play mv: its own piece, the piece's rules, and no self-check. */
    public boolean isLegalMove(int mv) {
        int src = sourceOf(mv);
        if (mv <= 0 || destOf(mv) > 255 || !isOnBoard(src) || (squares[src] & sideTag(side)) == 0) {
            return false;
        }
        int count = generate(src, side, scratch, 0);
        for (int i = 0; i < count; i++) {
            if (scratch[i] == mv && makeMove(mv)) {
                undoMove();
                return true;
            }
        }
        return false;
    }

    /** Plays mv, or refuses it, changing nothing, when it leaves the mover's king attacked. */
    public boolean makeMove(int mv) {
        int src = sourceOf(mv);
        int dst = destOf(mv);
        byte taken = squares[dst];
        squares[dst] = squares[src];
        squares[src] = 0;
        if (isChecked(side)) {
            squares[src] = squares[dst];
            squares[dst] = taken;
            return false;
        }
        side ^= 1;
        history[moveNum] = mv;
        captured[moveNum] = taken;
        gaveCheck[moveNum] = isChecked(side);
        keys[moveNum] = key();
        moveNum++;
        return true;
    }

    public void undoMove() {
        if (moveNum == 0) {
            return;
        }
        moveNum--;
        int mv = history[moveNum];
        squares[sourceOf(mv)] = squares[destOf(mv)];
        squares[destOf(mv)] = captured[moveNum];
        side ^= 1;
    }

    /** A turn passed without a move. */
    public void changeSide() {
        side ^= 1;
    }

    public boolean isInCheck() {
        return isChecked(side);
    }

    /** The side to move has no move that makeMove accepts: mated or stalemated, and lost. */
    public boolean isMate() {
        int[] moves = new int[128];
        int count = generateMoves(moves);
        for (int i = 0; i < count; i++) {
            if (makeMove(moves[i])) {
                undoMove();
                return false;
            }
        }
        return true;
    }

    /**
     * 0, or once the position has stood recur times with the same side to move and no capture
     * between: 1, plus 2 when every move of the side to move in that cycle gave check, plus 4 when
     * every move of the other side did.
     */
    public int repStatus(int recur) {
        int key = key();
        boolean self = false;
        boolean selfChecks = true;
        boolean otherChecks = true;
        for (int i = moveNum - 1; i >= 0 && captured[i] == 0; i--) {
            if (self) {
                selfChecks &= gaveCheck[i];
                if (i > 0 && keys[i - 1] == key && --recur == 1) {
                    return 1 + (selfChecks ? 2 : 0) + (otherChecks ? 4 : 0);
                }
            } else {
                otherChecks &= gaveCheck[i];
            }
            self = !self;
        }
        return 0;
    }

    /** The score of a repetition for the side to move: perpetual check loses, else a draw. */
    public int repValue(int status) {
        return ((status & 2) != 0 ? -1000 : 0) + ((status & 4) != 0 ? 1000 : 0);
    }

    /** All moves of the side to move by the pieces' rules, self-check not yet tested. */
    int generateMoves(int[] moves) {
        int count = 0;
        for (int sq = 0; sq < 256; sq++) {
            if ((squares[sq] & sideTag(side)) != 0) {
                count = generate(sq, side, moves, count);
            }
        }
        return count;
    }

    private boolean isChecked(int who) {
        int king = 0;
        for (int sq = 0; sq < 256; sq++) {
            if (squares[sq] == sideTag(who) + 1) {
                king = sq;
            }
        }
        if (king == 0) {
            return false;
        }
        // Facing kings: the first piece up the file from the king is the other king.
        int step = who == 0 ? -16 : 16;
        int sq = king + step;
        while (isOnBoard(sq) && squares[sq] == 0) {
            sq += step;
        }
        if (isOnBoard(sq) && squares[sq] == sideTag(1 - who) + 1) {
            return true;
        }
        int[] moves = new int[128];
        for (sq = 0; sq < 256; sq++) {
            if ((squares[sq] & sideTag(1 - who)) != 0) {
                int count = generate(sq, 1 - who, moves, 0);
                for (int i = 0; i < count; i++) {
                    if (destOf(moves[i]) == king) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private int generate(int src, int who, int[] moves, int count) {
        int i;
        int dst;
        switch (squares[src] & 7) {
            case 1:
                for (i = 0; i < 4; i++) {
                    if (inPalace(src + ORTHOGONAL[i])) {
                        count = add(src, src + ORTHOGONAL[i], who, moves, count);
                    }
                }
                break;
            case 2:
                for (i = 0; i < 4; i++) {
                    if (inPalace(src + DIAGONAL[i])) {
                        count = add(src, src + DIAGONAL[i], who, moves, count);
                    }
                }
                break;
            case 3:
                for (i = 0; i < 4; i++) {
                    dst = src + 2 * DIAGONAL[i];
                    if (isOnBoard(dst) && ownHalf(dst, who) && squares[src + DIAGONAL[i]] == 0) {
                        count = add(src, dst, who, moves, count);
                    }
                }
                break;
            case 4:
                for (i = 0; i < 4; i++) {
                    int leg = ORTHOGONAL[i];
                    if (squares[src + leg] == 0) {
                        int across = i < 2 ? 1 : 16;
                        count = add(src, src + 2 * leg + across, who, moves, count);
                        count = add(src, src + 2 * leg - across, who, moves, count);
                    }
                }
                break;
            case 5:
            case 6:
                for (i = 0; i < 4; i++) {
                    dst = src + ORTHOGONAL[i];
                    while (isOnBoard(dst) && squares[dst] == 0) {
                        count = add(src, dst, who, moves, count);
                        dst += ORTHOGONAL[i];
                    }
                    if ((squares[src] & 7) == 6) {
                        // A cannon captures over exactly one piece.
                        dst += ORTHOGONAL[i];
                        while (isOnBoard(dst) && squares[dst] == 0) {
                            dst += ORTHOGONAL[i];
                        }
                    }
                    if (isOnBoard(dst)) {
                        count = add(src, dst, who, moves, count);
                    }
                }
                break;
            default:
                count = add(src, src + (who == 0 ? -16 : 16), who, moves, count);
                if (!ownHalf(src, who)) {
                    count = add(src, src - 1, who, moves, count);
                    count = add(src, src + 1, who, moves, count);
                }
                break;
        }
        return count;
    }

    private int add(int src, int dst, int who, int[] moves, int count) {
        if (isOnBoard(dst) && (squares[dst] & sideTag(who)) == 0) {
            moves[count++] = moveOf(src, dst);
        }
        return count;
    }

    private static boolean inPalace(int sq) {
        return fileOf(sq) >= 6 && fileOf(sq) <= 8 && (rankOf(sq) >= 3 && rankOf(sq) <= 5 || rankOf(sq) >= 10 && rankOf(sq) <= 12);
    }

    /** Red's half is ranks 8..12, black's 3..7. */
    static boolean ownHalf(int sq, int who) {
        return who == 0 ? rankOf(sq) >= 8 : rankOf(sq) <= 7;
    }

    private int key() {
        int key = side;
        for (int sq = 0; sq < 256; sq++) {
            key = key * 31 + squares[sq];
        }
        return key;
    }
}
