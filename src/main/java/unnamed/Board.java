package unnamed;

/**
 * The engine: an alpha-beta search over the position, deeper at harder levels.
 */
public final class Board {

    private static final int MATE = 10000;
    /** Piece values by kind: king, advisor, bishop, knight, rook, cannon, pawn. */
    private static final int[] VALUES = {0, 0, 20, 20, 40, 90, 45, 10};

    public BoardUtil position;
    /** The move search found; 0 only when the side to move has none. */
    public int bestMove;
    private final int depth;

    /** level is the options screen's 0 easy, 1 normal, 2 hard. */
    public Board(int level) {
        depth = level + 3;
    }

    /** Finds the best move for the side to move, leaving the position as it was. */
    public void search() {
        bestMove = 0;
        alphaBeta(-MATE, MATE, depth, 0);
    }

    private int alphaBeta(int alpha, int beta, int left, int ply) {
        if (left == 0) {
            return evaluate();
        }
        int[] moves = new int[128];
        int count = position.generateMoves(moves);
        // Captures first, the most valuable victims before the rest.
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            int mv = moves[i];
            int score = VALUES[position.squares[BoardUtil.destOf(mv)] & 7];
            int j = i;
            for (; j > 0 && order[j - 1] < score; j--) {
                order[j] = order[j - 1];
                moves[j] = moves[j - 1];
            }
            order[j] = score;
            moves[j] = mv;
        }
        int best = ply - MATE;
        for (int i = 0; i < count; i++) {
            if (!position.makeMove(moves[i])) {
                continue;
            }
            int value = -alphaBeta(-beta, -alpha, left - 1, ply + 1);
            position.undoMove();
            if (value > best) {
                best = value;
                if (ply == 0) {
                    bestMove = moves[i];
                }
                if (value > alpha) {
                    alpha = value;
                    if (alpha >= beta) {
                        break;
                    }
                }
            }
        }
        return best;
    }

    /** Material for the side to move, a pawn over the river counting double. */
    private int evaluate() {
        int score = 0;
        for (int sq = 0; sq < 256; sq++) {
            int piece = position.squares[sq];
            if (piece != 0) {
                int who = piece >> 4;
                int value = VALUES[piece & 7];
                if ((piece & 7) == 7 && !BoardUtil.ownHalf(sq, who)) {
                    value *= 2;
                }
                score += who == position.side ? value : -value;
            }
        }
        return score;
    }
}
