/*
 * Runs one match of a two-side game on a 9-by-10 grid, drawing the board, pieces, avatars,
 * overlays and menus, and turning key input into moves that Board.search answers outside hard
 * mode. paint is called once per frame: it counts down the intro, then draws pieces, move
 * highlights, legal-move hints, the cursor or removal marker, and timed overlays, advancing their
 * frame counters and clearing their flags. handleKeys routes input through layers in a fixed
 * order; a board click goes through tryClickSquare, then finishTurn for the reply, and handleTurn
 * decides each ending. tryClickSquare, removePieceForCapture and finishTurn repaint and sleep in a
 * loop until paint clears showZa, showDelete or inCheck, so they depend on paint running while
 * they wait. The static fields flipped, removalsLeft, undoAllowed, the save-slot flags and
 * storyWins are shared by every instance.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class XiangqiScreen {
   /**
    * Holds the position (board.position) and the search result in bestMove.
    */
   public Board board;
   /**
    * Cursor column 0..8 and row 0..9 in screen cells, wrapped by handleKeys.
    * BoardUtil.squareAt(cursorX + 3, cursorY + 3) turns a cell into a board square, so screen cell
    * 0 is file or rank 3 of the board's numbering.
    */
   private int cursorX;
   private int cursorY;
   /**
    * Board square of the piece the player picked; 0 means none, since paint and handleKeys test
    * for > 0.
    */
   private int selectedSquare;
   /**
    * Static count of removals left in this match; reset sets it to 3, and each use of command 1
    * outside hard mode spends one.
    */
   public static byte removalsLeft;
   /**
    * Last move made, highlighted at both ends by paint; 0 means none. Command 0 also stores a
    * suggested move here without playing it.
    */
   private int pendingMove;
   /**
    * 0 while undecided; handleTurn or a hard-mode command 1 sets 1 or 2, and recordResult is
    * passed winner == 1 as a win.
    */
   public int winner;
   /**
    * Pixel origin of the board; each cell is 27 pixels wide and 28 high.
    */
   private int boardOffsetX;
   private int boardOffsetY;
   /**
    * 0 at the start of play, 1 after an engine reply, 3 once the game is over. Phase 2 blocks
    * selection and cursor moves.
    */
   public int phase;
   /**
    * Chooses between the selected and selected2 highlight images.
    */
   private byte subPhase;
   public GameCanvas game;
   private Image boardBackground = null;
   /**
    * Static; set only for plain games where the computer moves first. While true, squares are
    * mirrored between board and screen, and the removable piece codes switch.
    */
   public static boolean flipped = false;
   /**
    * Copied from game.level and passed to Board.
    */
   public int difficulty = 0;
   public boolean menuOpen = false;
   private boolean optionsOpen;
   /**
    * Opponent index; -1 means none. Results and storyWins row 1 are recorded only when it is not
    * -1 in a plain game.
    */
   public int opponent = -1;
   /**
    * Counts engine turns taken by finishTurn; while flipped, undo stays off until it is non-zero.
    */
   public int moveCount = 0;
   /**
    * Static; cleared by reset and set by finishTurn once undo may be offered.
    */
   public static boolean undoAllowed = false;
   private boolean firstPlayer = false;
   private int playerAvatar = 0;
   public int opponentAvatar = 0;
   private MenuController menu;
   public Random rng = new Random();
   /**
    * Indexed [column][row] in screen cells; 1 marks a legal destination of the selected piece,
    * drawn with the tishi image.
    */
   public int[][] hintGrid = new int[9][10];
   /**
    * drawAllPieces draws only when this is true and then clears it.
    */
   private boolean needRedraw = true;
   /**
    * -1 for a plain game; otherwise the endgame number passed to loadEndgame and used to index
    * storyWins row 0.
    */
   public int gameId = -1;
   public Random random;
   /**
    * Chooses between random avatars and the role's avatar and name strip in drawHud.
    */
   private boolean storyMatch;
   /**
    * 0..2, picks one of the bobg backgrounds.
    */
   private byte backgroundIndex;
   private byte blinkTick;
   private boolean inGame;
   /**
    * Frames left in the opening sequence; while it is non-zero, paint keeps inGame false, so
    * handleKeys ignores board input.
    */
   public int introTimer = 35;
   private byte moveAnimTick;
   /**
    * Frame of the removal marker: 0 or 1 from advanceMarkerFrame, or 2 when the marker is over a
    * removable piece.
    */
   private byte selectIndex;
   /**
    * Open while a hard-mode undo waits for an answer; handleKeys checks it before any in-game
    * input.
    */
   private boolean confirmDialog;
   private byte messageIndex;
   /**
    * Index 0 is shown when no removals are left; index 1 when undo is refused or asked for too
    * early.
    */
   private String[] messages = new String[]{"已使用三次，请下局再使用", "只有您开球之后，方可补时"};
   private static boolean messageShown;
   private byte cursorBlink;
   private byte zaFrame;
   private byte checkFrame;
   /**
    * Static per-slot flags for the three save slots, read by drawRecords to label each slot.
    */
   public static boolean[] slotStory = new boolean[3];
   public static boolean[] slotBattleMode = new boolean[3];
   /**
    * Shared by the pause menu (0..6) and the records list (0..2); each switch between them sets it
    * again.
    */
   private int menuSelection = 0;
   /**
    * Check counts per color, capped at 10; drawFireEffect adds images on codes 9 and 17 at 3
    * checks and adds a flame at 5.
    */
   private byte redChecks;
   private byte blackChecks;
   /**
    * Flame animation counters, each kept in 0..7 by drawFireEffect.
    */
   private byte redFireFrame;
   private byte blackFireFrame;
   /**
    * Jitter from the check banner, added only to the board background in drawHud and set back to 0
    * when the banner ends.
    */
   private int shakeX;
   private int shakeY;
   /**
    * Counter for the selected piece's three-frame sprite; it restarts at 100.
    */
   private int fireTick;
   /**
    * Pixel spot of the capture or removal effect, set by tryClickSquare, finishTurn and the marker
    * drawing in paint.
    */
   public int animX;
   public int animY;
   /**
    * -30 during play. The game-over block in paint steps it to -28 so the result tune starts only
    * on the first frame. A value of 0 or more makes paint draw the end menu, where it is the
    * selected option, 0 or 1.
    */
   public int pauseIndex = 0;
   private boolean captured;
   private boolean showZa;
   private boolean showDelete;
   // Each removed piece adds three entries: move number, square and piece code.
   private Vector moveHistory = new Vector();
   /**
    * Screen cell of the latest legal destination found in handleKeys, mirrored when flipped.
    */
   public int targetCol = -1;
   public int targetRow = -1;
   /**
    * Set while a suggested move is shown; the highlights then blink, and finishTurn clears it.
    */
   private boolean instantMove;
   /**
    * Set when a move gives check. paint then runs a 25-frame banner and clears it; until then
    * cursor keys are ignored and finishTurn waits.
    */
   public boolean inCheck;
   /**
    * Square whose piece paint draws as the animated fmq sprite instead of its image. It is set
    * when a piece with a legal move is selected, and set to 0 whenever hints are cleared.
    */
   private int selectedFrom = -1;
   /**
    * Row 0 is indexed by gameId, which is already place + 9 * roleIndex, and row 1 by opponent +
    * 9 * roleIndex; 27 entries hold places 0..8 for roleIndex 0..2.
    */
   public static boolean[][] storyWins = new boolean[2][27];
   /**
    * Command list state: whether it is open, the selected item 0..2, and whether the next select
    * key removes a piece instead of moving one.
    */
   private boolean commandBarOpen;
   private byte commandIndex;
   private boolean placingMode;
   /**
    * Cursor cell from the player's last cursor move. finishTurn moves the cursor to the engine's
    * destination for a pause and then restores it from these.
    */
   private int savedCursorX;
   private int savedCursorY;
   /**
    * Piece images indexed by piece code; an index with no key stays null.
    */
   private static Image[] pieceImages = new Image[24];
   private static final String[] pieceKeys = new String[24];

   static {
      // Codes 9..15 take the r-prefixed keys and 17..23 the b-prefixed ones; the other indices get
      // no image.
      pieceKeys[9] = "rk";
      pieceKeys[10] = "ra";
      pieceKeys[11] = "rb";
      pieceKeys[12] = "rn";
      pieceKeys[13] = "rr";
      pieceKeys[14] = "rc";
      pieceKeys[15] = "rp";
      pieceKeys[17] = "bk";
      pieceKeys[18] = "ba";
      pieceKeys[19] = "bb";
      pieceKeys[20] = "bn";
      pieceKeys[21] = "br";
      pieceKeys[22] = "bc";
      pieceKeys[23] = "bp";

      // Runs once when the class initializes. Any failure is rethrown as a RuntimeException
      // carrying only the message, so class initialization fails.
      try {
         for(int i = 0; i < 24; ++i) {
            pieceImages[i] = pieceKeys[i] == null ? null : UiUtil.getImage(pieceKeys[i]);
         }
      } catch (Exception ex) {
         throw new RuntimeException(ex.getMessage());
      }
   }

   /**
    * When squares is not null, it replaces the contents reset set up, and the intro is skipped.
    */
   public XiangqiScreen(GameCanvas game, int gameId, boolean firstPlayer, byte[] squares) {
      this.random = new Random();
      this.game = game;
      this.gameId = gameId;
      this.firstPlayer = firstPlayer;
      // A plain game with no selected opponent gets two random avatars. Otherwise the opponent
      // avatar is GameCanvas.selection, and the HUD treats the match as a story match.
      if (this.gameId == -1 && GameCanvas.selection == -1) {
         this.storyMatch = false;
         // Math.abs of nextInt() % 9 gives 0..8, a cell of the 3-by-3 avatar sheet. On a clash
         // only one more draw is made.
         this.playerAvatar = Math.abs(this.rng.nextInt() % 9);
         this.opponentAvatar = Math.abs(this.rng.nextInt() % 9);
         if (this.playerAvatar == this.opponentAvatar) {
            this.playerAvatar = Math.abs(this.rng.nextInt() % 9);
         }
      } else {
         this.opponentAvatar = GameCanvas.selection;
         this.storyMatch = true;
         this.playerAvatar = Math.abs(this.rng.nextInt() % 9);
         if (this.playerAvatar == this.opponentAvatar) {
            this.playerAvatar = Math.abs(this.rng.nextInt() % 9);
         }
      }

      // Endgames never start flipped; plain games are flipped when game.computerFirst is true.
      flipped = this.gameId != -1 ? false : this.game.computerFirst;
      this.difficulty = this.game.level;
      // The board, its position and MenuController must exist before reset, which sets up pieces
      // through board.position.
      this.board = new Board(this.difficulty);
      this.board.position = new BoardUtil();
      this.menu = new MenuController(this.board);
      this.reset();
      // Runs after reset so the given squares replace the fresh position, and setting introTimer
      // to 0 cancels the 35 that reset had set.
      if (squares != null) {
         this.introTimer = 0;
         this.board.position.squares = squares;
      }

   }

   /**
    * Returns the match to its start. It is called by the constructor, by the end menu's restart
    * option and by pause menu item 4.
    */
   private void reset() {
      // System time mod 3 picks the background, 0..2.
      this.backgroundIndex = (byte)Math.abs(System.currentTimeMillis() % 3L);
      this.redChecks = 0;
      this.blackChecks = 0;
      removalsLeft = 3;
      this.moveCount = 0;
      undoAllowed = false;
      // Plain games set up a full position from the four GameCanvas settings; endgames load
      // position gameId.
      if (this.gameId == -1) {
         this.board.position.setup(this.game.rooksGiven, this.game.knightsGiven, this.game.cannonsGiven, this.game.nineGiven);
      } else {
         this.board.position.loadEndgame(this.gameId);
      }

      // The cursor and the saved cursor both start at screen cell (7, 7).
      this.savedCursorY = 7;
      this.savedCursorX = 7;
      this.cursorY = 7;
      this.cursorX = 7;
      this.pendingMove = 0;
      this.selectedSquare = 0;
      this.boardOffsetX = 0;
      this.boardOffsetY = 26;
      this.phase = 0;
      this.subPhase = 0;
      this.needRedraw = true;
      this.introTimer = 35;
      this.menuOpen = false;
      this.menuSelection = 0;
      // -30 keeps paint on the board and makes the result tune play once when the game ends.
      this.pauseIndex = -30;
      this.winner = 0;
   }

   /**
    * Draws a frame and advances every animation counter, so timed effects and the waiting loops
    * elsewhere finish only as this runs.
    */
   public final void paint(Graphics g) {
      if (this.pauseIndex >= 0) {
         this.drawEndMenu(g);
      } else {
         this.drawHud(g);
         // Intro phase: pieces are drawn but input stays off until introTimer reaches 0.
         if (this.introTimer != 0) {
            this.inGame = false;
            this.drawAllPieces(g);
            // The intro art appears once introTimer is below 25 and battleOffset is -240. Its two
            // 82-pixel frames swap every four ticks: 24 / 4 = 6 gives frame 0 and 20 / 4 = 5 gives
            // frame 1.
            if (this.introTimer < 25 && this.game.battleOffset == -240) {
               UiUtil.drawImageRegion(g, UiUtil.getImage("st"), 82 * (this.introTimer / 4 % 2), 0, 82, 104, 0, 70, 128);
               // Visible for 300 of every 400 ms.
               if (System.currentTimeMillis() % 400L > 100L) {
                  g.drawImage(UiUtil.getImage("du"), 150, 138, 0);
               }

               // Plays once, at tick 20, if music is on.
               if (this.introTimer == 20 && this.game.music.enabled) {
                  this.game.music.play("/du.amr", 1);
               }
            }

            --this.introTimer;
         } else {
            this.inGame = true;
            // At the start of play, flipped games outside hard mode let finishTurn make the first
            // engine move here and skip the rest of this frame. finishTurn then sets phase 1,
            // which stops this branch on later frames.
            if (this.phase == 0 && !this.game.battleLoaded) {
               this.subPhase = 0;
               if (flipped && !GameCanvas.hardMode) {
                  this.finishTurn();
                  return;
               }
            }

            this.drawAllPieces(g);

            // hintGrid already holds screen cells, so no mirroring is needed here.
            for(int col = 0; col < 9; ++col) {
               for(int row = 0; row < 10; ++row) {
                  if (this.hintGrid[col][row] == 1) {
                     g.drawImage(UiUtil.getImage("tishi"), this.boardOffsetX + col * 27, this.boardOffsetY + row * 28, 20);
                  }
               }
            }

            int from = 0;
            int to = 0;
            // Highlights the last move's source and destination; with no move, the selected piece
            // is highlighted instead.
            if (this.pendingMove > 0) {
               from = BoardUtil.sourceOf(this.pendingMove);
               to = BoardUtil.destOf(this.pendingMove);
               // blinkTick cycles 0..9 and nothing is drawn at 9, so a suggested move blinks off
               // one frame in ten.
               if (this.instantMove) {
                  this.blinkTick = (byte)(++this.blinkTick % 10);
                  if (this.blinkTick <= 8) {
                     this.drawSelection(g, UiUtil.getImage(this.subPhase == 1 ? "selected2" : "selected"), from, 0, 0);
                     this.drawSelection(g, UiUtil.getImage(this.subPhase == 1 ? "selected2" : "selected"), to, 0, 0);
                  }
               } else {
                  this.drawSelection(g, UiUtil.getImage(this.subPhase == 1 ? "selected2" : "selected"), from, 0, 0);
                  this.drawSelection(g, UiUtil.getImage(this.subPhase == 1 ? "selected2" : "selected"), to, 0, 0);
               }
            } else if (this.selectedSquare > 0) {
               if (this.instantMove) {
                  this.blinkTick = (byte)(++this.blinkTick % 10);
                  if (this.blinkTick <= 8) {
                     this.drawSelection(g, UiUtil.getImage(this.subPhase == 1 ? "selected" : "selected2"), this.selectedSquare, 0, 0);
                  }
               } else {
                  this.drawSelection(g, UiUtil.getImage(this.subPhase == 1 ? "selected" : "selected2"), this.selectedSquare, 0, 0);
               }
            }

            // Converts the screen cell to a board square, mirrored when flipped so it matches
            // squares in board.position.
            int cursor = BoardUtil.squareAt(this.cursorX + 3, this.cursorY + 3);
            if (flipped) {
               cursor = BoardUtil.mirrorSquare(cursor);
            }

            // The cursor sprite is the hand image, or the three-frame marker while placingMode is
            // on.
            if (cursor != from && cursor != to && cursor != this.selectedSquare) {
               if (this.placingMode) {
                  this.advanceMarkerFrame();
                  int marked = BoardUtil.squareAt(this.cursorX + 3, this.cursorY + 3);
                  if (flipped) {
                     marked = BoardUtil.mirrorSquare(marked);
                  }

                  byte piece = this.board.position.squares[marked];
                  // Codes 10..15 when flipped, or 18..23 otherwise, are the ones
                  // removePieceForCapture accepts; over such a piece the marker shows its third
                  // frame.
                  if (flipped ? piece != 0 && piece > 9 && piece <= 15 : piece != 0 && piece > 17 && piece <= 23) {
                     this.selectIndex = 2;
                  }

                  // Mirroring again gives back the screen square, so the marker sits on the
                  // cursor. Its pixel spot is kept in animX and animY for the removal effect.
                  int square = flipped ? BoardUtil.mirrorSquare(cursor) : cursor;
                  int x = this.boardOffsetX + (BoardUtil.fileOf(square) - 3) * 27 + 4;
                  int y = this.boardOffsetY + (BoardUtil.rankOf(square) - 3) * 28 + 2;
                  this.animX = x;
                  this.animY = y;
                  // The biao sheet holds three equal frames side by side; the marker sits 2 pixels
                  // lower when moveAnimTick is 0.
                  UiUtil.drawImageRegion(g, UiUtil.getImage("biao"), this.selectIndex * UiUtil.getImage("biao").getWidth() / 3, 0, UiUtil.getImage("biao").getWidth() / 3, UiUtil.getImage("biao").getHeight(), 0, x - 2, y - 2 + (this.moveAnimTick == 0 ? 2 : 0));
               } else {
                  this.drawSelection(g, UiUtil.getImage("shou"), cursor, 5, 10);
               }
            } else if (this.placingMode) {
               this.advanceMarkerFrame();
               int marked = BoardUtil.squareAt(this.cursorX + 3, this.cursorY + 3);
               if (flipped) {
                  marked = BoardUtil.mirrorSquare(marked);
               }

               byte piece = this.board.position.squares[marked];
               if (flipped ? piece != 0 && piece > 9 && piece <= 15 : piece != 0 && piece > 17 && piece <= 23) {
                  this.selectIndex = 2;
               }

               int square = flipped ? BoardUtil.mirrorSquare(cursor) : cursor;
               int x = this.boardOffsetX + (BoardUtil.fileOf(square) - 3) * 27 + 4;
               int y = this.boardOffsetY + (BoardUtil.rankOf(square) - 3) * 28 + 2;
               this.animX = x;
               this.animY = y;
               UiUtil.drawImageRegion(g, UiUtil.getImage("biao"), this.selectIndex * UiUtil.getImage("biao").getWidth() / 3, 0, UiUtil.getImage("biao").getWidth() / 3, UiUtil.getImage("biao").getHeight(), 0, x - 2, y - 2 + (this.moveAnimTick == 0 ? 2 : 0));
            } else {
               this.drawSelection(g, UiUtil.getImage("shou"), cursor, 5, 10);
            }

            // The game-over banner waits until the check banner has finished. The over sheet has
            // two halves, chosen by winner - 1.
            if (this.phase != 2 && this.phase == 3 && !this.inCheck) {
               Image overImage = UiUtil.getImage(GameCanvas.hardMode ? "rrover" : "over");
               // The shift binds after the subtraction, so (240 - width) >> 1 centers the banner;
               // a 200-pixel image lands at x 20.
               UiUtil.drawImageRegion(g, overImage, 0, (overImage.getHeight() >> 1) * (this.winner - 1), overImage.getWidth(), overImage.getHeight() >> 1, 0, 240 - overImage.getWidth() >> 1, 127);
               // From -30 the tune plays on the first game-over frame; the counter then goes to
               // -29 and -28 and stops, so the tune does not replay.
               if (this.pauseIndex == -30 && this.game.music.enabled) {
                  if (this.winner != 1 && !GameCanvas.hardMode) {
                     this.game.music.play("/lose.mid", 1);
                  } else {
                     this.game.music.play("/win.mid", 1);
                  }
               }

               if (this.pauseIndex < -28) {
                  ++this.pauseIndex;
               }
            }

            // The pause menu and records list are drawn over the board.
            if (this.menuOpen) {
               this.drawPauseMenu(g);
            }

            if (this.optionsOpen) {
               this.drawRecords(g, 0);
            }

            // Banner timeline by checkFrame after its increment: 1..5 raised 10 pixels, 6..8
            // lowered 10 pixels, 9..11 centered, 12..20 adding the three second-sheet frames with
            // shake, 21..24 shake only, and at 25 everything is reset.
            if (this.inCheck) {
               // drawDeleteEffect also advances checkFrame and sets it to 0 when it finishes.
               ++this.checkFrame;
               if (this.checkFrame < 6) {
                  g.drawImage(UiUtil.getImage("jiangjun0"), 120 - UiUtil.getImage("jiangjun0").getWidth() / 2, 160 - UiUtil.getImage("jiangjun0").getHeight() / 2 - 10, 0);
               } else if (this.checkFrame < 9) {
                  g.drawImage(UiUtil.getImage("jiangjun0"), 120 - UiUtil.getImage("jiangjun0").getWidth() / 2, 160 - UiUtil.getImage("jiangjun0").getHeight() / 2 + 10, 0);
               } else if (this.checkFrame < 12) {
                  g.drawImage(UiUtil.getImage("jiangjun0"), 120 - UiUtil.getImage("jiangjun0").getWidth() / 2, 160 - UiUtil.getImage("jiangjun0").getHeight() / 2, 0);
               } else if (this.checkFrame < 15) {
                  g.drawImage(UiUtil.getImage("jiangjun0"), 120 - UiUtil.getImage("jiangjun0").getWidth() / 2, 160 - UiUtil.getImage("jiangjun0").getHeight() / 2, 0);
                  UiUtil.drawImageRegion(g, UiUtil.getImage("jiangjun1"), 0, 0 * UiUtil.getImage("jiangjun1").getHeight() / 3, UiUtil.getImage("jiangjun1").getWidth(), UiUtil.getImage("jiangjun1").getHeight() / 3, 0, 120 - UiUtil.getImage("jiangjun1").getWidth() / 2, 160 - UiUtil.getImage("jiangjun1").getHeight() / 3 / 2);
                  // Screen shake of -2..2 pixels, only with animation on.
                  if (this.game.animationOn) {
                     this.shakeX = this.random.nextInt() % 3;
                     this.shakeY = this.random.nextInt() % 3;
                  }
               } else if (this.checkFrame < 18) {
                  g.drawImage(UiUtil.getImage("jiangjun0"), 120 - UiUtil.getImage("jiangjun0").getWidth() / 2, 160 - UiUtil.getImage("jiangjun0").getHeight() / 2, 0);
                  UiUtil.drawImageRegion(g, UiUtil.getImage("jiangjun1"), 0, 1 * UiUtil.getImage("jiangjun1").getHeight() / 3, UiUtil.getImage("jiangjun1").getWidth(), UiUtil.getImage("jiangjun1").getHeight() / 3, 0, 120 - UiUtil.getImage("jiangjun1").getWidth() / 2, 160 - UiUtil.getImage("jiangjun1").getHeight() / 3 / 2);
                  if (this.game.animationOn) {
                     this.shakeX = this.random.nextInt() % 3;
                     this.shakeY = this.random.nextInt() % 3;
                  }
               } else if (this.checkFrame < 21) {
                  g.drawImage(UiUtil.getImage("jiangjun0"), 120 - UiUtil.getImage("jiangjun0").getWidth() / 2, 160 - UiUtil.getImage("jiangjun0").getHeight() / 2, 0);
                  UiUtil.drawImageRegion(g, UiUtil.getImage("jiangjun1"), 0, 2 * UiUtil.getImage("jiangjun1").getHeight() / 3, UiUtil.getImage("jiangjun1").getWidth(), UiUtil.getImage("jiangjun1").getHeight() / 3, 0, 120 - UiUtil.getImage("jiangjun1").getWidth() / 2, 160 - UiUtil.getImage("jiangjun1").getHeight() / 3 / 2);
                  if (this.game.animationOn) {
                     this.shakeX = this.random.nextInt() % 3;
                     this.shakeY = this.random.nextInt() % 3;
                  }
               } else if (this.checkFrame < 25) {
                  g.drawImage(UiUtil.getImage("jiangjun0"), 120 - UiUtil.getImage("jiangjun0").getWidth() / 2, 160 - UiUtil.getImage("jiangjun0").getHeight() / 2, 0);
                  if (this.game.animationOn) {
                     this.shakeX = this.random.nextInt() % 3;
                     this.shakeY = this.random.nextInt() % 3;
                  }
               } else {
                  // Clearing inCheck ends the wait in finishTurn and lets cursor keys work again.
                  this.shakeX = 0;
                  this.shakeY = 0;
                  this.checkFrame = 0;
                  this.inCheck = false;
               }
            }

            // Drawn after the pieces so the capture and removal effects sit on top.
            this.drawCaptureEffect(g);
            if (this.showDelete) {
               this.drawDeleteEffect(g, this.animX - 20, this.animY - 15);
            }

            this.drawCommandBar(g);
            // Centered on (120, 160); a key press in handleKeys clears messageShown.
            if (messageShown) {
               drawLabel(g, messages[this.messageIndex], 120 - UiUtil.largeFont.stringWidth(messages[this.messageIndex]) / 2, 160 - UiUtil.largeFont.getHeight() / 2);
            }

            // Undo question for hard mode, with the two answers in the bottom corners; handleKeys
            // reads one key for each.
            if (this.confirmDialog) {
               drawLabel(g, "是/否允许对家悔棋?", 120 - UiUtil.largeFont.stringWidth("是/否允许对家悔棋?") / 2, 260 - UiUtil.largeFont.getHeight() / 2);
               drawLabel(g, "是", 4, 316 - UiUtil.largeFont.getHeight());
               drawLabel(g, "否", 240 - UiUtil.largeFont.stringWidth("否") - 4, 316 - UiUtil.largeFont.getHeight());
            }

         }
      }
   }

   // Steps the removal marker animation between its first two frames.
   private void advanceMarkerFrame() {
      // The tick runs 0..9: 0..4 give frame 0 and 5..9 give frame 1, so each frame lasts five
      // calls.
      this.moveAnimTick = (byte)(++this.moveAnimTick % 10);
      if (this.moveAnimTick < 5) {
         this.selectIndex = 0;
      } else if (this.moveAnimTick < 10) {
         this.selectIndex = 1;
      }

   }

   /**
    * Text on a rounded box sized from largeFont, with a 2-pixel black border (color 0) and white
    * text (16777215).
    */
   private static void drawLabel(Graphics g, String text, int x, int y) {
      g.setColor(0);
      g.fillRoundRect(x - 2, y - 2, UiUtil.largeFont.stringWidth(text) + 4, UiUtil.largeFont.getHeight() + 4, 5, 5);
      g.setColor(4471868);
      g.fillRoundRect(x, y, UiUtil.largeFont.stringWidth(text), UiUtil.largeFont.getHeight(), 5, 5);
      g.setFont(UiUtil.largeFont);
      g.setColor(16777215);
      g.drawString(text, x, y, 0);
   }

   private void drawDeleteEffect(Graphics g, int x, int y) {
      // Three delZa frames over calls 1..3, 4..7 and 8..11 of checkFrame. At 12 it clears
      // showDelete, which ends the wait in removePieceForCapture.
      ++this.checkFrame;
      if (this.checkFrame < 4) {
         UiUtil.drawImageRegion(g, UiUtil.getImage("delZa"), 0 * UiUtil.getImage("delZa").getWidth() / 3, 0, UiUtil.getImage("delZa").getWidth() / 3, UiUtil.getImage("delZa").getHeight(), 0, x, y);
      } else if (this.checkFrame < 8) {
         UiUtil.drawImageRegion(g, UiUtil.getImage("delZa"), 1 * UiUtil.getImage("delZa").getWidth() / 3, 0, UiUtil.getImage("delZa").getWidth() / 3, UiUtil.getImage("delZa").getHeight(), 0, x, y);
      } else if (this.checkFrame < 12) {
         UiUtil.drawImageRegion(g, UiUtil.getImage("delZa"), 2 * UiUtil.getImage("delZa").getWidth() / 3, 0, UiUtil.getImage("delZa").getWidth() / 3, UiUtil.getImage("delZa").getHeight(), 0, x, y);
      } else {
         this.checkFrame = 0;
         this.showDelete = false;
      }

   }

   /**
    * Draws the command list, stacked upward from the bottom right, only while commandBarOpen is
    * true.
    */
   private void drawCommandBar(Graphics g) {
      if (this.commandBarOpen) {
         for(int item = 0; item < 3; ++item) {
            // Item 0 is hidden in endgames, and handleKeys keeps commandIndex at 1 or 2 there.
            if (this.gameId == -1 || item != 0) {
               // Every x adds battleOffset + 240; at battleOffset -240 the box starts at 240 minus
               // its width.
               g.drawImage(UiUtil.getImage("kuang"), 240 - UiUtil.getImage("kuang").getWidth() + this.game.battleOffset + 240, 320 - UiUtil.getImage("kuang").getHeight() * 3 + item * UiUtil.getImage("kuang").getHeight(), 0);
               // The selected item uses the cd rows from 65 and its own tip images; in hard mode
               // item 1 uses other rows and tip3/tipr0.
               if (this.commandIndex == item) {
                  if (GameCanvas.hardMode && item == 1) {
                     UiUtil.drawImageRegion(g, UiUtil.getImage("cd"), 0, 104 + item * 13, 26, 13, 0, 203 + this.game.battleOffset + 240, 261 + 21 * item);
                     g.drawImage(UiUtil.getImage("tip3"), 0, 120, 20);
                     g.drawImage(UiUtil.getImage("tipr0"), 60, 90, 17);
                  } else {
                     UiUtil.drawImageRegion(g, UiUtil.getImage("cd"), 0, 65 + item * 13, 26, 13, 0, 203 + this.game.battleOffset + 240, 261 + 21 * item);
                     g.drawImage(UiUtil.getImage("tip" + item), 0, 120, 20);
                     g.drawImage(UiUtil.getImage("tipr" + item), 60, 90, 17);
                  }
               } else if (GameCanvas.hardMode && item == 1) {
                  UiUtil.drawImageRegion(g, UiUtil.getImage("cd"), 0, 91 + item * 13, 26, 13, 0, 203 + this.game.battleOffset + 240, 261 + 21 * item);
               } else {
                  UiUtil.drawImageRegion(g, UiUtil.getImage("cd"), 0, 26 + item * 13, 26, 13, 0, 203 + this.game.battleOffset + 240, 261 + 21 * item);
               }
            }
         }

         // Five-frame cursor animation beside the selected item, one frame per call.
         this.cursorBlink = (byte)(++this.cursorBlink % 5);
         UiUtil.drawImageRegion(g, UiUtil.getImage("game_caozu"), UiUtil.getImage("game_caozu").getWidth() / 5 * this.cursorBlink, 0, UiUtil.getImage("game_caozu").getWidth() / 5, UiUtil.getImage("game_caozu").getHeight(), 0, 240 - UiUtil.getImage("kuang").getWidth() + this.game.battleOffset + 240 + 5, 261 + 21 * this.commandIndex - 3);
      }
   }

   /**
    * Once showZa is set, frames 1..3 draw the first part of za and 4..5 the second; frame 6 clears
    * showZa, which ends the wait in tryClickSquare.
    */
   private void drawCaptureEffect(Graphics g) {
      // With animation off the effect is skipped and the flag cleared, so the capture wait in
      // tryClickSquare ends at once.
      if (!this.game.animationOn) {
         this.zaFrame = 0;
         this.showZa = false;
      } else {
         if (this.showZa) {
            ++this.zaFrame;
            if (this.zaFrame < 4) {
               UiUtil.drawImageRegion(g, UiUtil.getImage("za"), 0, 0, 56, UiUtil.getImage("za").getHeight(), 0, this.animX - 14, this.animY - 26);
            } else if (this.zaFrame < 6) {
               UiUtil.drawImageRegion(g, UiUtil.getImage("za"), 62, 0, 68, UiUtil.getImage("za").getHeight(), 0, this.animX - 20, this.animY - 26);
            } else {
               this.zaFrame = 0;
               this.showZa = false;
            }
         }

      }
   }

   /**
    * Save-slot screen; titleRow picks which half of the rms title to show, and rms_kuang marks
    * menuSelection 0..2.
    */
   private void drawRecords(Graphics g, int titleRow) {
      g.setColor(208, 159, 110);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(UiUtil.getImage("kuang2"), (240 - UiUtil.getImage("kuang2").getWidth()) / 2, 33, 0);
      UiUtil.drawImageRegion(g, UiUtil.getImage("rms"), 0, titleRow * UiUtil.getImage("rms").getHeight() / 2, UiUtil.getImage("rms").getWidth(), UiUtil.getImage("rms").getHeight() / 2, 0, 107, 38);
      g.drawImage(UiUtil.getImage("rms_kuang"), 24, 66 + this.menuSelection * UiUtil.getImage("rms_kuang").getHeight(), 0);
      g.setColor(16777215);
      g.setFont(UiUtil.largeFont);

      for(int slot = 0; slot < 3; ++slot) {
         String text;
         int x;
         int y;
         if (this.menu.slotUsed[slot]) {
            // A used slot shows its five slotTimes numbers as a/b/c/d:e, then a second line naming
            // its mode.
            g.drawString(this.menu.slotTimes[slot][0] + "/" + this.menu.slotTimes[slot][1] + "/" + this.menu.slotTimes[slot][2] + "/" + this.menu.slotTimes[slot][3] + ":" + this.menu.slotTimes[slot][4], 28, 68 + slot * UiUtil.getImage("rms_kuang").getHeight(), 0);
            // Story slots add either an endgame name from game.endgameNames or the new-game label
            // beside the story title.
            if (slotStory[slot]) {
               g.drawString("独霸天下", 28, 68 + UiUtil.largeFont.getHeight() + slot * UiUtil.getImage("rms_kuang").getHeight(), 0);
               if (!slotBattleMode[slot]) {
                  text = "残局-" + this.game.endgameNames[this.menu.slotEndgame[slot]];
                  x = 28 + UiUtil.largeFont.stringWidth("独霸天下") + 4;
                  y = 68 + UiUtil.largeFont.getHeight();
               } else {
                  text = "新局";
                  x = 28 + UiUtil.largeFont.stringWidth("独霸天下") + 4;
                  y = 68 + UiUtil.largeFont.getHeight();
               }
            } else if (this.menu.slotHardMode[slot]) {
               text = "英雄对决";
               x = 28;
               y = 68 + UiUtil.largeFont.getHeight();
            } else {
               text = "切磋研习";
               x = 28;
               y = 68 + UiUtil.largeFont.getHeight();
            }
         } else {
            text = "<空>";
            x = 28;
            y = 68;
         }

         // y holds no slot offset until here, where each slot moves down one rms_kuang height.
         g.drawString(text, x, y + slot * UiUtil.getImage("rms_kuang").getHeight(), 0);
      }

      g.drawImage(UiUtil.getImage("kuang"), 0, 320 - UiUtil.getImage("kuang").getHeight(), 0);
      UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
      g.drawImage(UiUtil.getImage("kuang"), 240 - UiUtil.getImage("kuang").getWidth(), 320 - UiUtil.getImage("kuang").getHeight(), 0);
      UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
   }

   /**
    * Seven rows at y 61 + 25n: 61, 86, 111 and 136 are drawn directly, and 161, 186 and 211 come
    * from the loop. The option arrow sits at 61 + menuSelection * 25 for items 0..6.
    */
   private void drawPauseMenu(Graphics g) {
      g.drawImage(UiUtil.getImage("qpbg"), 0, 0, 0);
      g.drawImage(UiUtil.getImage("kuang2"), (240 - UiUtil.getImage("kuang2").getWidth()) / 2, 33, 0);
      UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 25, 13, 25, 13, 0, 107, 38);
      UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 26, UiUtil.getImage("pause").getWidth(), 13, 0, 101, 61);
      UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 104, UiUtil.getImage("pause").getWidth(), 13, 0, 101, 86);
      UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 39, 26, 13, 0, 101, 111);
      UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 117, 26, 13, 0, 101, 136);

      // Item 2..4 gives 101 + 25 * item + 10, which is 161, 186 and 211.
      for(int item = 2; item < 5; ++item) {
         UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 26 + 13 * item, UiUtil.getImage("pause").getWidth(), 13, 0, 101, 101 + 25 * item + 10);
      }

      // Music and animation toggles share a tick/cross icon pair at x 129.
      if (this.game.music.enabled) {
         UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 25, 39, 13, 13, 0, 129, 111);
      } else {
         UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 38, 39, 13, 13, 0, 129, 111);
      }

      if (this.game.animationOn) {
         UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 25, 39, 13, 13, 0, 129, 136);
      } else {
         UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 38, 39, 13, 13, 0, 129, 136);
      }

      g.drawImage(UiUtil.getImage("kuang"), 0, 320 - UiUtil.getImage("kuang").getHeight(), 0);
      UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
      UiUtil.drawImageRegion(g, UiUtil.getImage("option"), 0, 0, 7, 13, 0, 88, 61 + this.menuSelection * 25);
   }

   /**
    * Walks all 256 squares and keeps those BoardUtil.isOnBoard accepts, drawing each positive
    * piece code with its fire effect.
    */
   private void drawAllPieces(Graphics g) {
      // With boardBackground null, needRedraw is forced true, so the pieces are drawn on every
      // call.
      if (this.boardBackground == null) {
         this.needRedraw = true;
      }

      if (this.needRedraw) {
         g.setColor(16777215);

         for(int square = 0; square < 256; ++square) {
            if (BoardUtil.isOnBoard(square)) {
               byte piece;
               if ((piece = this.board.position.squares[square]) > 0) {
                  this.drawPieceAt(g, pieceImages[piece], square);
                  this.drawFireEffect(g, piece, square);
               }
            }
         }

         this.needRedraw = false;
      }
   }

   /**
    * Adds art to codes 9 and 17 from redChecks and blackChecks: 3 or 4 checks add the rkj or bkj
    * image, and 5 or more also add the animated huo flame above it.
    */
   private void drawFireEffect(Graphics g, int piece, int square) {
      int x;
      int y;
      int boardSquare;
      switch(piece) {
      case 9:
         if (this.redChecks >= 3 && this.redChecks < 5) {
            boardSquare = flipped ? BoardUtil.mirrorSquare(square) : square;
            x = this.boardOffsetX + (BoardUtil.fileOf(boardSquare) - 3) * 27 - 4;
            y = this.boardOffsetY + (BoardUtil.rankOf(boardSquare) - 3) * 28 - 4;
            g.drawImage(UiUtil.getImage("rkj"), x, y, 0);
         } else {
            if (this.redChecks < 5) {
               return;
            }

            boardSquare = flipped ? BoardUtil.mirrorSquare(square) : square;
            x = this.boardOffsetX + (BoardUtil.fileOf(boardSquare) - 3) * 27 - 4;
            y = this.boardOffsetY + (BoardUtil.rankOf(boardSquare) - 3) * 28 - 4;
            int frame;
            // While the check banner runs, the flame changes every other call. The counter wraps
            // at 8: 7 gives frame 3 either way, and 8 gives 8 / 2 % 4 = 0 before wrapping to 0.
            if (this.inCheck) {
               frame = ++this.redFireFrame / 2 % 4;
            } else {
               frame = ++this.redFireFrame % 4;
            }

            this.redFireFrame = (byte)(this.redFireFrame % 8);
            UiUtil.drawImageRegion(g, UiUtil.getImage("huo"), UiUtil.getImage("huo").getWidth() / 4 * frame, 0, UiUtil.getImage("huo").getWidth() / 4, UiUtil.getImage("huo").getHeight(), 0, x + 4, y - 24);
            g.drawImage(UiUtil.getImage("rkj"), x, y, 0);
         }
         break;
      case 17:
         // At 3 or 4 checks, code 17 only sets the position for bkj, which is drawn after the if;
         // at 5 or more the flame comes first.
         if (this.blackChecks >= 3 && this.blackChecks < 5) {
            boardSquare = flipped ? BoardUtil.mirrorSquare(square) : square;
            x = this.boardOffsetX + (BoardUtil.fileOf(boardSquare) - 3) * 27 - 4;
            y = this.boardOffsetY + (BoardUtil.rankOf(boardSquare) - 3) * 28 - 4;
         } else {
            if (this.blackChecks < 5) {
               return;
            }

            boardSquare = flipped ? BoardUtil.mirrorSquare(square) : square;
            x = this.boardOffsetX + (BoardUtil.fileOf(boardSquare) - 3) * 27 - 4;
            y = this.boardOffsetY + (BoardUtil.rankOf(boardSquare) - 3) * 28 - 4;
            int frame;
            if (this.inCheck) {
               frame = ++this.blackFireFrame / 2 % 4;
            } else {
               frame = ++this.blackFireFrame % 4;
            }

            this.blackFireFrame = (byte)(this.blackFireFrame % 8);
            UiUtil.drawImageRegion(g, UiUtil.getImage("huo"), UiUtil.getImage("huo").getWidth() / 4 * frame, 0, UiUtil.getImage("huo").getWidth() / 4, UiUtil.getImage("huo").getHeight(), 0, x + 4, y - 24);
         }

         g.drawImage(UiUtil.getImage("bkj"), x, y, 0);
      }

   }

   /**
    * Top strip with the shaken background, both avatars, names and the bottom-left box; every x
    * adds battleOffset.
    */
   private void drawHud(Graphics g) {
      g.drawImage(UiUtil.getImage("qpbg"), 0, 0, 0);
      // shakeX and shakeY from the check banner move only this background.
      UiUtil.drawImageRegion(g, UiUtil.getImage("bobg" + this.backgroundIndex), 0, 0, UiUtil.getImage("bobg" + this.backgroundIndex).getWidth(), UiUtil.getImage("bobg" + this.backgroundIndex).getHeight(), 0, (240 - UiUtil.getImage("bobg" + this.backgroundIndex).getWidth()) / 2 + this.game.battleOffset + 240 + this.shakeX, 5 + this.shakeY);
      g.setColor(255, 255, 0);
      if (!this.storyMatch) {
         // Avatar a is read at column a % 3 and row a / 3 of a 31-by-29 grid; avatar 5 is read at
         // (62, 29).
         UiUtil.drawImageRegion(g, UiUtil.getImage("gametx"), this.playerAvatar % 3 * 31, this.playerAvatar / 3 * 29, 32, 30, 0, 252 + this.game.battleOffset + 6, 8);
      } else {
         UiUtil.drawImageRegion(g, UiUtil.getImage("gametx02"), this.game.roleIndex * 31, 0, 32, 30, 0, 252 + this.game.battleOffset + 6, 8);
      }

      UiUtil.drawImageRegion(g, UiUtil.getImage("gametx"), this.opponentAvatar % 3 * 31, this.opponentAvatar / 3 * 29, 32, 30, 0, 423 + this.game.battleOffset + 6, 8);
      // The loser's avatar is greyed: opponentAvatar when winner is 1, playerAvatar when winner
      // is 2.
      if (this.winner == 1) {
         UiUtil.drawImageRegion(g, UiUtil.getImage("gametxgray"), this.opponentAvatar % 3 * 31, this.opponentAvatar / 3 * 29, 32, 30, 0, 423 + this.game.battleOffset + 6, 8);
      } else if (this.winner == 2) {
         UiUtil.drawImageRegion(g, UiUtil.getImage("gametxgray"), this.playerAvatar % 3 * 31, this.playerAvatar / 3 * 29, 32, 30, 0, 252 + this.game.battleOffset + 6, 8);
      }

      // Story matches show the role's name strip from mingzi, one third of it per roleIndex.
      if (!this.storyMatch) {
         UiUtil.drawImageRegion(g, UiUtil.getImage("name1"), 0, 0, UiUtil.getImage("name1").getWidth(), UiUtil.getImage("name1").getHeight(), 0, 295 + this.game.battleOffset + 6, 11);
      } else {
         UiUtil.drawImageRegion(g, UiUtil.getImage("mingzi"), 0, UiUtil.getImage("mingzi").getHeight() / 3 * this.game.roleIndex, UiUtil.getImage("mingzi").getWidth(), UiUtil.getImage("mingzi").getHeight() / 3, 0, 295 + this.game.battleOffset + 6, 11);
      }

      // Hard mode shows name1 for both sides; otherwise the opponent's name is row opponentAvatar
      // of 16-pixel rows.
      if (GameCanvas.hardMode) {
         UiUtil.drawImageRegion(g, UiUtil.getImage("name1"), 0, 0, UiUtil.getImage("name1").getWidth(), UiUtil.getImage("name1").getHeight(), 0, 370 + this.game.battleOffset + 6, 11);
      } else {
         UiUtil.drawImageRegion(g, UiUtil.getImage("name"), 0, 16 * this.opponentAvatar, 43, 16, 0, 370 + this.game.battleOffset + 6, 11);
      }

      g.drawImage(UiUtil.getImage("kuang"), 0 + this.game.battleOffset + 240, 320 - UiUtil.getImage("kuang").getHeight(), 0);
      UiUtil.drawImageRegion(g, UiUtil.getImage("cd"), 0, 0, 26, 13, 0, 12 + this.game.battleOffset + 240, 303);
      // The right box is drawn only while the command bar is closed, because drawCommandBar draws
      // its items there.
      if (!this.commandBarOpen) {
         g.drawImage(UiUtil.getImage("kuang"), 240 - UiUtil.getImage("kuang").getWidth() + this.game.battleOffset + 240, 320 - UiUtil.getImage("kuang").getHeight(), 0);
         UiUtil.drawImageRegion(g, UiUtil.getImage("cd"), 0, 13, 26, 13, 0, 203 + this.game.battleOffset + 240, 303);
      }
   }

   /**
    * Pixel spot is offset + (file - 3) * 27 - 4 and offset + (rank - 3) * 28 - 4. File 3, rank 3
    * with offsets 0 and 26 gives (-4, 22) before battleOffset + 240 is added.
    */
   private void drawPieceAt(Graphics g, Image image, int square) {
      int boardSquare = flipped ? BoardUtil.mirrorSquare(square) : square;
      int x = this.boardOffsetX + (BoardUtil.fileOf(boardSquare) - 3) * 27 - 4;
      int y = this.boardOffsetY + (BoardUtil.rankOf(boardSquare) - 3) * 28 - 4;
      // The selected piece is replaced by the fmq sprite; fireTick / 2 % 3 changes frame every two
      // calls.
      if (this.selectedFrom == square) {
         int frame = ++this.fireTick / 2 % 3;
         if (this.fireTick == 100) {
            this.fireTick = 0;
         }

         UiUtil.drawImageRegion(g, UiUtil.getImage("fmq"), 34 * frame, 0, 34, 33, 0, -2 + x + this.game.battleOffset + 240, y);
      } else {
         // Draws the pg disc, then the piece image inset 4 pixels across and 3 down.
         g.drawImage(UiUtil.getImage("pg"), x + this.game.battleOffset + 240, y, 20);
         g.drawImage(image, x + this.game.battleOffset + 240 + 4, y + 3, 20);
      }
   }

   /**
    * Places an image on a square like drawPieceAt, using the caller's offsets minus 2 pixels and
    * no battleOffset.
    */
   private void drawSelection(Graphics g, Image image, int square, int offsetX, int offsetY) {
      int boardSquare = flipped ? BoardUtil.mirrorSquare(square) : square;
      g.drawImage(image, this.boardOffsetX + (BoardUtil.fileOf(boardSquare) - 3) * 27 + offsetX - 2, this.boardOffsetY + (BoardUtil.rankOf(boardSquare) - 3) * 28 + offsetY - 2, 20);
   }

   /**
    * Two option rows at y 66 and 96; the arrow sits at 66 + pauseIndex * 30.
    */
   private void drawEndMenu(Graphics g) {
      g.drawImage(UiUtil.getImage("qpbg"), 0, 0, 0);
      g.drawImage(UiUtil.getImage("kuang2"), (240 - UiUtil.getImage("kuang2").getWidth()) / 2, 33, 0);
      UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 25, 0, 25, 13, 0, 107, 38);
      UiUtil.drawImageRegion(g, UiUtil.getImage("option"), 0, 0, 7, 13, 0, 88, 66 + this.pauseIndex * 30);
      UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 26, 51, 13, 0, 101, 66);
      UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 52, 51, 13, 0, 101, 96);
      g.drawImage(UiUtil.getImage("kuang"), 0, 320 - UiUtil.getImage("kuang").getHeight(), 0);
      UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
   }

   // Returns true when the game has ended and sets the winner.
   private boolean handleTurn(boolean engineMoved) {
      // When isMate is true, hard mode picks the winner by side; otherwise engineMoved tells who
      // moved last, and false means the player did, giving winner 1.
      if (this.board.position.isMate()) {
         if (GameCanvas.hardMode) {
            this.winner = this.board.position.side == 1 ? 1 : 2;
         } else {
            this.winner = engineMoved ? 2 : 1;
         }

         // Only a player win marks the endgame (row 0) or opponent (row 1) as done for this
         // role.
         if (this.winner == 1) {
            if (this.gameId != -1) {
               storyWins[0][this.gameId] = true;
            } else if (this.gameId == -1 && this.opponent != -1) {
               storyWins[1][this.opponent + 9 * this.game.roleIndex] = true;
            }
         }

         System.out.println("Can:" + (this.gameId + 9 * this.game.roleIndex));
         System.out.println("Xin:" + (this.opponent + 9 * this.game.roleIndex));
         // When both the endgame and the opponent at the current mapIndex are won for this role,
         // mapIndex and selection advance, wrapping 8 to 0, and GameCanvas is asked to recenter.
         if (storyWins[0][this.game.mapIndex + 9 * this.game.roleIndex] && storyWins[1][this.game.mapIndex + 9 * this.game.roleIndex]) {
            System.out.println("移动棋子");
            this.game.mapIndex = ++this.game.mapIndex % 9;
            GameCanvas.selection = ++GameCanvas.selection % 9;
            this.game.needMarkerRecenter = true;
            this.game.needRecenter = true;
            this.game.arrivedX = false;
            this.game.arrivedY = false;
            this.game.arrivedMarker = false;
         }

         // saveProgress runs after every mate, won or not.
         MenuController.saveProgress();
         return true;
      } else {
         int status;
         // Otherwise a repetition found by repStatus(3) ends the game; repValue is negated after
         // an engine move.
         if ((status = this.board.position.repStatus(3)) > 0) {
            int value = engineMoved ? -this.board.position.repValue(status) : this.board.position.repValue(status);
            // Only a value below -900 gives winner 1; any other value gives 2.
            this.winner = value <= 900 && value < -900 ? 1 : 2;
            return true;
         } else if (this.board.position.moveNum == 100) {
            this.winner = 2;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Plays the player's move with its capture effect, check count and sound. Returns false when
    * isLegalMove or makeMove rejects it.
    */
   private boolean tryClickSquare(int move) {
      if (this.board.position.isLegalMove(move)) {
         // Read before makeMove, while the destination still holds the captured piece.
         byte target = this.board.position.squares[BoardUtil.destOf(move)];
         if (this.board.position.makeMove(move)) {
            this.captured = false;
            if (target > 0) {
               this.captured = true;
               this.showZa = true;
               // The effect goes on the cursor's screen square, which is the clicked destination.
               int square = BoardUtil.squareAt(this.cursorX + 3, this.cursorY + 3);
               this.animX = this.boardOffsetX + (BoardUtil.fileOf(square) - 3) * 27;
               this.animY = this.boardOffsetY + (BoardUtil.rankOf(square) - 3) * 28;

               // Waits for drawCaptureEffect to clear showZa, repainting every 80 ms.
               while(this.showZa) {
                  try {
                     this.game.repaint();
                     Thread.sleep(80L);
                  } catch (InterruptedException ex) {
                     ex.printStackTrace();
                  }
               }
            }

            boolean check = false;
            if (this.board.position.isInCheck()) {
               check = true;
               this.inCheck = true;
               // A check by the player adds to redChecks when flipped and to blackChecks
               // otherwise, capped at 10, for drawFireEffect.
               if (flipped) {
                  if (this.redChecks < 10) {
                     ++this.redChecks;
                  }
               } else if (this.blackChecks < 10) {
                  ++this.blackChecks;
               }
            }

            int mover = this.board.position.side == 1 ? this.playerAvatar : this.opponentAvatar;
            // Sound: jiangjun on check, ci on a capture, down for a quiet move, each only with
            // music on.
            if (check) {
               if (!this.storyMatch && mover == 4) {
                  if (this.game.music.enabled) {
                     this.game.music.play("/jiangjun.mid", 1);
                  }
               } else if (this.game.music.enabled) {
                  this.game.music.play("/jiangjun.mid", 1);
               }
            } else if (!this.captured) {
               if (this.game.music.enabled) {
                  this.game.music.play("/down.mid", 1);
               }
            } else if (!this.storyMatch && mover == 4) {
               if (this.game.music.enabled) {
                  this.game.music.play("/ci.mid", 1);
               }
            } else if (this.game.music.enabled) {
               this.game.music.play("/ci.mid", 1);
            }

            // Clears the selection and keeps the move so it stays highlighted.
            this.selectedSquare = 0;
            this.pendingMove = move;
            return true;
         }
      }

      return false;
   }

   /**
    * Takes the opponent's piece off the cursor square, logs it for undo, waits for the effect,
    * then gives the engine its turn.
    */
   private void removePieceForCapture() {
      int square = BoardUtil.squareAt(this.cursorX + 3, this.cursorY + 3);
      if (flipped) {
         square = BoardUtil.mirrorSquare(square);
      }

      byte piece = this.board.position.squares[square];
      // Only codes 10..15 when flipped and 18..23 otherwise pass; empty squares and codes 9 and 17
      // are left alone.
      if (flipped) {
         if (piece == 0 || piece <= 9 || piece > 15) {
            return;
         }
      } else if (piece == 0 || piece <= 17 || piece > 23) {
         return;
      }

      // changeSide passes the turn, so the removal takes the place of the player's move.
      this.board.position.changeSide();
      // Three strings per removal, read back from the top by undo: moveNum, square, then piece
      // code.
      this.moveHistory.addElement(String.valueOf(this.board.position.moveNum));
      this.moveHistory.addElement(String.valueOf(square));
      this.moveHistory.addElement(String.valueOf(this.board.position.squares[square]));
      this.board.position.squares[square] = 0;
      if (this.game.music.enabled) {
         this.game.music.play("/du.amr", 1);
      }

      this.placingMode = false;
      this.showDelete = true;

      // Waits until drawDeleteEffect clears showDelete.
      while(this.showDelete) {
         try {
            this.game.repaint();
            Thread.sleep(20L);
         } catch (InterruptedException ex) {
            ex.printStackTrace();
         }
      }

      // A false result from finishTurn means the game ended, so phase 3 shows the result.
      if (!this.finishTurn()) {
         this.subPhase = 0;
         this.phase = 3;
         this.needRedraw = true;
      }

   }

   // Lets the engine reply; returns false once the game has ended.
   private boolean finishTurn() {
      // Stops the suggested-move blink.
      this.instantMove = false;

      // Waits for paint to finish the check banner before the position is judged.
      while(this.inCheck) {
         try {
            this.game.repaint();
            Thread.sleep(20L);
         } catch (InterruptedException ex) {
            ex.printStackTrace();
         }
      }

      // First checks whether the player's move ended the game.
      if (this.handleTurn(false)) {
         return false;
      } else {
         // Undo opens after the first engine turn when flipped and at once otherwise, provided
         // phase is not 3.
         if (this.phase != 3 && flipped && this.moveCount != 0 || this.phase != 3 && !flipped) {
            undoAllowed = true;
         }

         ++this.moveCount;
         // search leaves its choice in board.bestMove; only outside hard mode is it played here.
         this.board.search();
         if (!GameCanvas.hardMode) {
            // The captured code is read before makeMove empties the destination's old content.
            byte target = this.board.position.squares[BoardUtil.destOf(this.board.bestMove)];
            boolean moved = this.board.position.makeMove(this.board.bestMove);
            this.pendingMove = this.board.bestMove;
            int dest = BoardUtil.destOf(this.pendingMove);
            if (flipped) {
               dest = BoardUtil.mirrorSquare(dest);
            }

            // The cursor jumps to the engine's destination in screen cells for the pause below;
            // the saved cursor brings it back afterwards.
            this.cursorX = BoardUtil.fileOf(dest) - 3;
            this.cursorY = BoardUtil.rankOf(dest) - 3;
            boolean check = false;
            if (moved) {
               this.captured = false;
               if (target > 0) {
                  this.captured = true;
                  this.showZa = true;
                  int square = BoardUtil.squareAt(this.cursorX + 3, this.cursorY + 3);
                  this.animX = this.boardOffsetX + (BoardUtil.fileOf(square) - 3) * 27;
                  this.animY = this.boardOffsetY + (BoardUtil.rankOf(square) - 3) * 28;
               }
            }

            this.phase = 1;
            this.subPhase = 0;
            this.needRedraw = true;
            // Engine checks count the other way from tryClickSquare: blackChecks when flipped,
            // redChecks otherwise.
            if (this.board.position.isInCheck()) {
               this.inCheck = true;
               check = true;
               if (flipped) {
                  if (this.blackChecks < 10) {
                     ++this.blackChecks;
                  }
               } else if (this.redChecks < 10) {
                  ++this.redChecks;
               }
            }

            // Adds a 2-second pause when avatar 4 captures without check, only with music on.
            if (!check && this.captured && this.opponentAvatar == 4) {
               if (this.game.music.enabled) {
                  try {
                     Thread.sleep(2000L);
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
               }
            }
         }

         // Shows the engine move for 500 ms before the cursor returns.
         this.game.repaint();

         try {
            Thread.sleep(500L);
         } catch (InterruptedException ex) {
            ex.printStackTrace();
         }

         this.cursorX = this.savedCursorX;
         this.cursorY = this.savedCursorY;
         // True while play continues after the engine's turn.
         return !this.handleTurn(true);
      }
   }

   /**
    * Handles one frame of input, and the first matching layer takes it: game-over dismissal,
    * message, undo question, end menu, records list, pause menu, command bar, then the board.
    */
   public final void handleKeys() {
      // After the game ends, this key opens the end menu: pauseIndex 0 switches paint to
      // drawEndMenu, and the back tune starts.
      if (this.phase == 3 && this.game.isKeyHeld(3407647)) {
         this.phase = 0;
         this.pauseIndex = 0;
         if (this.pauseIndex == 0) {
            this.game.music.play("/back.mid", -1);
         }

      } else if (messageShown && this.game.isKeyHeld(3407647)) {
         messageShown = false;
      } else {
         if (this.confirmDialog) {
            // Accepting takes back two plies; a removal logged at moveNum - 1 is undone first by
            // writing its code back to its square.
            if (this.game.isKeyHeld(1048576)) {
               boolean firstUndo = true;

               for(int step = 0; step < 2; ++step) {
                  if (this.moveHistory.size() > 0) {
                     // Example: top entries 12, 85, 20 with moveNum 13 put code 20 back on square
                     // 85, drop the three entries and flip the side; the next step is a plain
                     // undoMove.
                     if (firstUndo && Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 3)) == this.board.position.moveNum - 1) {
                        this.board.position.squares[Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 2))] = (byte)Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 1));

                        for(int entry = 0; entry < 3; ++entry) {
                           this.moveHistory.removeElementAt(this.moveHistory.size() - 1);
                        }

                        firstUndo = false;
                        this.board.position.changeSide();
                        continue;
                     }
                  }

                  this.board.position.undoMove();
               }
            } else if (!this.game.isKeyHeld(2097152)) {
               return;
            }

            // Either answer closes the question and the command bar; any other key leaves it open.
            this.confirmDialog = false;
            this.commandBarOpen = false;
         } else if (this.inGame) {
            // End menu: one key toggles pauseIndex between 0 and 1, and another confirms.
            if (this.pauseIndex >= 0) {
               if (this.game.isKeyHeld(66563)) {
                  this.pauseIndex = ++this.pauseIndex % 2;
               }

               if (this.game.isKeyHeld(1056784)) {
                  // The result is taken before the restart's reset clears winner.
                  boolean won = this.winner == 1;
                  // Option 1 restarts in place; option 0 leaves for state 3 or state 13.
                  if (this.pauseIndex == 1) {
                     if (this.game.music.enabled) {
                        this.game.music.stop();
                     }

                     this.reset();
                  } else {
                     // Plain new games go back to state 3; endgames and opponent games go to
                     // state 13.
                     if (this.gameId == -1 && this.opponent == -1) {
                        if (this.game.music.enabled) {
                           this.game.music.stop();
                           this.game.music.play("/back.mid", -1);
                        }

                        // When newGame is 1, settings are reloaded before going back.
                        if (this.game.newGame == 1) {
                           this.game.loadSettings();
                        }

                        this.game.setState((byte)3);
                     } else {
                        if (this.game.music.enabled) {
                           this.game.music.stop();
                           this.game.music.play("/back.mid", -1);
                        }

                        this.game.setState((byte)13);
                     }
                  }

                  // The result is recorded only for endgames and opponent games, indexed 0..8.
                  if (this.gameId != -1) {
                     MenuController.recordResult(this.gameId % 9, won);
                  } else if (this.gameId == -1 && this.opponent != -1) {
                     MenuController.recordResult(this.opponent % 9, won);
                  }
               }

            } else {
               // Records list: menuSelection wraps over 0..2, so moving up from 0 gives 2.
               if (this.optionsOpen) {
                  if (this.game.isKeyHeld(65538)) {
                     this.menuSelection = ++this.menuSelection % 3;
                  } else if (this.game.isKeyHeld(1025)) {
                     this.menuSelection = (--this.menuSelection + 3) % 3;
                  } else {
                     if (this.game.isKeyHeld(1056784)) {
                        // Saves into slot 1..3 and reloads the slot list so the new entry shows.
                        this.menu.save(this.menuSelection + 1, this.game.roleIndex, this.opponentAvatar);
                        this.menu.loadSlots();
                        return;
                     }

                     if (!this.game.isKeyHeld(2097152)) {
                        return;
                     }

                     // Back returns to the pause menu with its second row, records, selected.
                     this.menuOpen = true;
                     this.optionsOpen = false;
                     this.menuSelection = 1;
                  }
               } else if (this.menuOpen) {
                  // Seven items wrap: moving up from 0 gives (-1 + 7) % 7 = 6.
                  if (this.game.isKeyHeld(65538)) {
                     this.menuSelection = ++this.menuSelection % 7;
                  } else if (this.game.isKeyHeld(1025)) {
                     this.menuSelection = (--this.menuSelection + 7) % 7;
                  } else if (this.game.isKeyHeld(1056784)) {
                     switch(this.menuSelection) {
                     // Item 0 closes the menu and stops the music.
                     case 0:
                        this.menuOpen = false;
                        if (this.game.music.enabled) {
                           this.game.music.stop();
                        }
                        break;
                     // Item 1 opens the records list with the first slot selected.
                     case 1:
                        this.menu.loadSlots();
                        this.optionsOpen = true;
                        this.menuOpen = false;
                        this.menuSelection = 0;
                        break;
                     case 2:
                        // The music setting is saved; the animation setting below is not.
                        this.game.music.enabled = !this.game.music.enabled;
                        if (this.game.music.enabled) {
                           this.game.music.play("/back.mid", -1);
                        } else {
                           this.game.music.stop();
                        }

                        this.game.saveSettings();
                        break;
                     case 3:
                        // With animation off, capture and shake effects are skipped.
                        this.game.animationOn = !this.game.animationOn;
                        break;
                     // Item 4 restarts in place, then records the result for endgames and opponent
                     // games.
                     case 4:
                        this.reset();
                        if (this.game.music.enabled) {
                           this.game.music.stop();
                        }

                        if (this.gameId != -1) {
                           MenuController.recordResult(this.gameId % 9, this.winner == 1);
                        } else if (this.gameId == -1 && this.opponent != -1) {
                           MenuController.recordResult(this.opponent % 9, this.winner == 1);
                        }
                        break;
                     // Item 5 records the result and returns to state 3 with the back tune.
                     case 5:
                        if (this.gameId != -1) {
                           MenuController.recordResult(this.gameId % 9, this.winner == 1);
                        } else if (this.gameId == -1 && this.opponent != -1) {
                           MenuController.recordResult(this.opponent % 9, this.winner == 1);
                        }

                        if (this.game.music.enabled) {
                           this.game.music.stop();
                           this.game.music.play("/back.mid", -1);
                        }

                        if (this.game.newGame == 1) {
                           this.game.loadSettings();
                        }

                        this.game.setState((byte)3);
                        break;
                     // Item 6 records the result and moves to state 100.
                     case 6:
                        if (this.gameId != -1) {
                           MenuController.recordResult(this.gameId % 9, this.winner == 1);
                        } else if (this.gameId == -1 && this.opponent != -1) {
                           MenuController.recordResult(this.opponent % 9, this.winner == 1);
                        }

                        this.game.setState((byte)100);
                        break;
                     default:
                        break;
                     }
                  }
               } else {
                  // In endgames commandIndex cycles 1 and 2 only, so up from 1 gives 2; otherwise
                  // it wraps over 0..2.
                  if (this.commandBarOpen) {
                     if (this.game.isKeyHeld(1025)) {
                        if (this.gameId != -1) {
                           if (this.commandIndex > 1) {
                              --this.commandIndex;
                           } else {
                              this.commandIndex = 2;
                           }

                           return;
                        }

                        this.commandIndex = (byte)((--this.commandIndex + 3) % 3);
                        return;
                     }

                     if (this.game.isKeyHeld(65538)) {
                        if (this.gameId != -1) {
                           if (this.commandIndex < 2) {
                              ++this.commandIndex;
                           } else {
                              this.commandIndex = 1;
                           }

                           return;
                        }

                        this.commandIndex = (byte)(++this.commandIndex % 3);
                        return;
                     }

                     // Each command first needs its unlock, 3, 4 or 5; without it, requestUnlock
                     // runs and the command does nothing else.
                     if (this.game.isKeyHeld(8208)) {
                        switch(this.commandIndex) {
                        // Command 0 runs a search and shows its best move as the blinking
                        // pendingMove without playing it.
                        case 0:
                           if (!this.game.unlock.isUnlocked(3)) {
                              this.game.unlock.requestUnlock(3);
                              return;
                           }

                           this.commandBarOpen = false;
                           this.selectedFrom = 0;

                           for(int col = 0; col < 9; ++col) {
                              for(int row = 0; row < 10; ++row) {
                                 this.hintGrid[col][row] = 0;
                              }
                           }

                           this.board.search();
                           this.pendingMove = this.board.bestMove;
                           this.instantMove = true;
                           return;
                        // In hard mode, command 1 ends the game with the winner chosen by side to
                        // move. Otherwise it spends one removal and turns on placingMode, or shows
                        // message 0 when none are left.
                        case 1:
                           if (!this.game.unlock.isUnlocked(4)) {
                              this.game.unlock.requestUnlock(4);
                              return;
                           }

                           this.selectedFrom = 0;

                           for(int col = 0; col < 9; ++col) {
                              for(int row = 0; row < 10; ++row) {
                                 this.hintGrid[col][row] = 0;
                              }
                           }

                           if (GameCanvas.hardMode) {
                              this.subPhase = 0;
                              this.winner = this.board.position.side == 1 ? 1 : 2;
                              this.phase = 3;
                           } else if (removalsLeft > 0) {
                              --removalsLeft;
                              this.placingMode = true;
                           } else {
                              this.messageIndex = 0;
                              messageShown = true;
                           }

                           this.commandBarOpen = false;
                           return;
                        case 2:
                           // Command 2 is undo. When it is barred or the game is over, the code
                           // after the switch shows message 1 if undoAllowed is false and closes
                           // the bar.
                           if (!undoAllowed || this.phase == 3) {
                              break;
                           }

                           if (this.game.unlock.isUnlocked(5)) {
                              this.game.unlock.counter.set(5, 0);
                              this.selectedFrom = 0;

                              for(int col = 0; col < 9; ++col) {
                                 for(int row = 0; row < 10; ++row) {
                                    this.hintGrid[col][row] = 0;
                                 }
                              }

                              this.commandBarOpen = false;
                              boolean firstUndo = true;
                              if (GameCanvas.hardMode) {
                                 // Hard mode refuses undo up to move 2 with message 1; later it
                                 // asks the other side through confirmDialog.
                                 if (this.board.position.moveNum <= 2) {
                                    this.messageIndex = 1;
                                    messageShown = true;
                                    this.confirmDialog = false;
                                    break;
                                 }

                                 this.confirmDialog = true;
                              } else {
                                 // Two steps of one ply each; when flipped and at move 2 or
                                 // earlier, a step only flips the side.
                                 for(int step = 0; step < 2; ++step) {
                                    if (flipped && this.board.position.moveNum <= 2) {
                                       this.board.position.changeSide();
                                    } else {
                                       if (this.moveHistory.size() > 0) {
                                          // When flipped, the first step restores a removal logged
                                          // at moveNum - 1 in place of an undoMove; any other case
                                          // falls through to undoMove.
                                          if (flipped) {
                                             if (firstUndo && Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 3)) == this.board.position.moveNum - 1) {
                                                this.board.position.squares[Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 2))] = (byte)Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 1));

                                                for(int entry = 0; entry < 3; ++entry) {
                                                   this.moveHistory.removeElementAt(this.moveHistory.size() - 1);
                                                }

                                                firstUndo = false;
                                                this.board.position.changeSide();
                                                continue;
                                             }
                                          } else if (firstUndo && Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 3)) == this.board.position.moveNum - 1) {
                                             // When not flipped, a top removal logged at moveNum -
                                             // 1 makes the first step a plain undoMove. On the
                                             // second step, a removal logged at any other number
                                             // is written back instead.
                                             this.board.position.undoMove();
                                             System.out.println("还原悔棋");
                                             firstUndo = false;
                                             continue;
                                          } else if (!firstUndo && Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 3)) != this.board.position.moveNum - 1) {
                                             System.out.println("还原清子");
                                             this.board.position.squares[Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 2))] = (byte)Integer.parseInt((String)this.moveHistory.elementAt(this.moveHistory.size() - 1));

                                             for(int entry = 0; entry < 3; ++entry) {
                                                this.moveHistory.removeElementAt(this.moveHistory.size() - 1);
                                             }

                                             this.board.position.changeSide();
                                             continue;
                                          } else {
                                             System.out.println("普通悔棋");
                                          }
                                       }

                                       // Plain one-ply take-back.
                                       this.board.position.undoMove();
                                    }
                                 }

                                 if (this.game.music.enabled) {
                                    this.game.music.play("/du.amr", 1);
                                 }
                              }
                              break;
                           }

                           this.game.unlock.requestUnlock(5);
                           return;
                        default:
                           return;
                        }

                        // Every undo path that breaks out of the switch lands here; the message
                        // shows only when undoAllowed is false.
                        if (!undoAllowed) {
                           this.messageIndex = 1;
                           messageShown = true;
                        }

                        this.commandBarOpen = false;
                        return;
                     }

                     // The back key closes the bar without acting.
                     if (this.game.isKeyHeld(2097152)) {
                        this.commandBarOpen = false;
                     }
                  } else {
                     // Outside game over, the back key turns placingMode off or opens the command
                     // bar, with item 1 preselected in endgames.
                     if (this.game.isKeyHeld(2097152) && this.phase != 3) {
                        if (this.placingMode) {
                           this.placingMode = false;
                        } else {
                           if (this.gameId != -1) {
                              this.commandIndex = 1;
                           }

                           this.commandBarOpen = true;
                        }
                     }

                     int dx = 0;
                     int dy = 0;
                     if (this.game.isKeyHeld(8208) && this.phase != 2) {
                        // In placingMode the select key removes the piece under the cursor instead
                        // of selecting.
                        if (this.placingMode) {
                           this.removePieceForCapture();
                           this.game.unlock.counter.set(4, 0);
                           return;
                        }

                        // Each click clears the last-move highlight, the fmq sprite and the hints
                        // before deciding.
                        this.selectedFrom = 0;
                        this.pendingMove = 0;

                        for(int col = 0; col < 9; ++col) {
                           for(int row = 0; row < 10; ++row) {
                              this.hintGrid[col][row] = 0;
                           }
                        }

                        int square = BoardUtil.squareAt(this.cursorX + 3, this.cursorY + 3);
                        if (flipped) {
                           square = BoardUtil.mirrorSquare(square);
                        }

                        // A square holding a piece of the side to move selects it; sideTag(side)
                        // is the bit mask tested against the code.
                        if ((this.board.position.squares[square] & BoardUtil.sideTag(this.board.position.side)) != 0) {
                           this.selectedSquare = square;

                           // Every square is tried as a target, and each legal one is marked in
                           // hintGrid in screen cells. Flipped example: file 4, rank 12 gives
                           // column 8 - 1 = 7 and row 9 - 9 = 0.
                           for(int target = 0; target < 256; ++target) {
                              if (this.board.position.isLegalMove(BoardUtil.moveOf(this.selectedSquare, target))) {
                                 if (!flipped) {
                                    this.selectedFrom = square;
                                    this.targetCol = BoardUtil.fileOf(target) - 3;
                                    this.targetRow = BoardUtil.rankOf(target) - 3;
                                 } else {
                                    this.selectedFrom = square;
                                    this.targetCol = 8 - (BoardUtil.fileOf(target) - 3);
                                    this.targetRow = 9 - (BoardUtil.rankOf(target) - 3);
                                 }

                                 // Keeps marks inside the 9-by-10 grid.
                                 if (this.targetCol >= 0 && this.targetCol <= 8 && this.targetRow >= 0 && this.targetRow <= 9) {
                                    this.hintGrid[this.targetCol][this.targetRow] = 1;
                                 }
                              }
                           }

                           return;
                        }

                        // Otherwise, with a piece selected, a legal move to this square is played
                        // and the engine replies; a false result from finishTurn means the game
                        // ended.
                        if (this.selectedSquare <= 0 || !this.tryClickSquare(BoardUtil.moveOf(this.selectedSquare, square)) || this.finishTurn()) {
                           return;
                        }

                        this.subPhase = 0;
                        this.phase = 3;
                        this.needRedraw = true;
                        return;
                     }

                     // Cursor keys work only during play and not while the check banner runs. Two
                     // key codes map to each direction, and they match only when they are the
                     // whole key state.
                     if (this.phase != 2 && this.inGame && !this.inCheck) {
                        switch(this.game.currentKeys) {
                        case 1:
                        case 1024:
                           dy = -1;
                           break;
                        case 2:
                        case 65536:
                           dy = 1;
                           break;
                        case 4:
                        case 4096:
                           dx = -1;
                           break;
                        case 8:
                        case 16384:
                           dx = 1;
                           break;
                        // This key opens the pause menu and restarts the back tune.
                        case 1048576:
                           this.menuOpen = true;
                           if (this.game.music.enabled) {
                              this.game.music.stop();
                              this.game.music.play("/back.mid", -1);
                           }
                        }

                        // Adding 9 or 10 before the modulo wraps the edges: column 0 moving left
                        // gives (0 - 1 + 9) % 9 = 8.
                        this.cursorX = (this.cursorX + dx + 9) % 9;
                        this.cursorY = (this.cursorY + dy + 10) % 10;
                        // The saved cursor follows the player so that finishTurn can bring the
                        // cursor back here.
                        this.savedCursorX = this.cursorX;
                        this.savedCursorY = this.cursorY;
                     }
                  }

               }
            }
         }
      }
   }
}
