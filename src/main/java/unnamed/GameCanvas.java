/*
 * Runs the whole game front end as a screen state machine on a 240x320 off-screen buffer. The byte
 * field state picks which draw method paint calls, which input handler updateKeys calls, and which
 * animation step updateFrame calls. A thread started in the constructor runs run, which once per
 * frame handles keys, latches new key bits, advances animation, then repaints and waits until the
 * 80 ms frame time is used up. Settings are shared through public fields and the arrays
 * optionValues and saveValues, and are stored through MenuController. Actual play is handed to a
 * XiangqiScreen that exists while state is 99.
 */
package unnamed;

import com.client.chess.Tmpmidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that the same object is both the canvas that receives key events and the
 * body of the frame-loop thread. The two sides share only the synchronized key fields.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Loop flag for run. Once stopLoop clears it, the current frame finishes, then run releases
     * the image cache and the music and calls midlet.quit.
     */
    public boolean running = true;
    /**
     * Mode flags set by the main menu, the title screen and slot loading. hardMode also hides the
     * level row on the options screen and makes the cursor skip it.
     */
    public static boolean storyMode,battleMode,hardMode;

    /**
     * Every screen draws at fixed 240x320 coordinates into this image, and paint then copies it to
     * the real screen at offsetX, offsetY.
     */
    private Image buffer;
    /**
     * Both stay 0 unless centerView finds the screen larger than 240x320 in that direction.
     */
    private int offsetX,offsetY;
    /**
     * Screen selector read by drawState, updateKeys, updateFrame and playStateMusic. The
     * constructor sets it to 16 at once, so the initial 0 reaches only the default branches, which
     * draw and do nothing.
     */
    public byte state = 0;
    public Tmpmidlet midlet;

    /**
     * Frame counter for the challenge panel slide in state 99. Starting at -5, the first entry to
     * state 99 begins at offset -120-12*(-5) = -60. After the slide finishes, updateFrame resets
     * it to 0, so later slides begin at -120.
     */
    private int tick = -5;
    public AudioPlayer music =  new AudioPlayer();
    /**
     * Created just before every switch to state 99. drawState and updateKeys call into it in that
     * state, so it has to be assigned before setState((byte) 99).
     */
    private XiangqiScreen battle;
    /**
     * Holds the three save slots (used flag, time, board, role and so on) that drawSaveSlots and
     * handleLoadInput read after loadSlots.
     */
    private MenuController save;
    //setting
    public int[] saveValues = new int[8];
    public boolean animationOn = true;
    /**
     * Gate for the paid parts. Main-menu entries 1 and 2 and both actions on the challenge screen
     * first ask isUnlocked with an index, and call requestUnlock and do nothing else when it is
     * false.
     */
    public SmsSendCanvas unlock = null;

    //press anykey
    private boolean pressShown;
    /**
     * Counts paints while the prompt is up. The prompt is drawn when pressTimer % 7 is 0, 1 or 2,
     * so it shows for three frames out of every seven.
     */
    private int pressTimer;
    /**
     * Chooses where the settings screen (state 16) returns to. It is false at start-up, so the
     * first settings screen leads to the opening state 1. Main-menu entry 4 sets it, so later
     * visits return to the menu, state 3.
     */
    private boolean fromSettings = false;

    /**
     * The order of steps matters. Full-screen mode is set before centerView so getWidth and
     * getHeight report the full screen. The record store is opened before loadSettings reads from
     * it. The thread is started only after the stored settings are copied into the fields, so the
     * first frame already sees them.
     */
    public GameCanvas(Tmpmidlet midlet) {
        setFullScreenMode(true);
        unlock = new SmsSendCanvas(midlet,this);
        save = new MenuController();
        MenuController.openStore();
        this.midlet = midlet;
        this.centerView();
        // The first screen shown is the music and animation settings screen. With fromSettings
        // still false, confirming there goes on to the opening animation.
        this.setState((byte) 16);
        this.buffer = Image.createImage(240, 320);
        Thread thread = new Thread(this);
        // Order is computer first (1), handicap, level, music (0 on). This must match the array
        // built in saveSettings.
        int[] settings = MenuController.loadSettings();
        // Same order as the array built in saveSettings.
        computerFirst = settings[0] == 1;
        handicap = settings[1];
        level = settings[2];
        // A stored 0 means music on.
        music.enabled = (settings[3] == 0);
        // Mirrors the music flag into the value the settings and options screens draw, so they
        // show the loaded choice right away.
        optionValues[1] = music.enabled? 0:1;
        thread.start();
    }
    /**
     * Twenty-seven endgame names, indexed by battleId = selection + roleIndex * 9. Selection runs
     * 0..8 and roleIndex 0..2, so the largest index is 8 + 18 = 26, the last entry. drawSaveSlots
     * also indexes it with the stored slotEndgame.
     */
    public String[] endgameNames = {"马蹀阏氏","淮阴遇汉","神龟出洛","蝇垂骥尾",
    "春雷惊蛰","尽善克终","垂缰救主","结草衔环",
    "烧牛凿城","群鼠争穴","推强扶弱","四面楚歌",
    "国庶兵强","兵贵拙速","士马如云","计定千里",
    "龙翻潭底","决策九重","镇压远庭","精忠报国",
    "卧薪尝胆","独步出营","背水战胜","群虎争餐",
    "倒转干戈","见危至命","七雄争霸"};
    /**
     * Highlighted save slot, kept in 0..2 by the wraps in handleLoadInput.
     */
    private int saveIndex;
    /**
     * True only when the current battle was built from a save slot. Starting a story or opening
     * the new-game options clears it.
     */
    public boolean battleLoaded;
    /**
     * Chosen role, 0..2. It also picks the starting map place (0, 2 or 5) and, through battleId,
     * which nine-entry block of endgames the challenge screen uses.
     */
    public byte roleIndex;

    /**
     * On the options screen only the lengths are used here. length - 1 is the number of choices in
     * a row, so level wraps over 3 values and first move over 2. The rows themselves are drawn
     * from images.
     */
    private static final String[][] optionLabels = {{"先手选择", "我先来", "电脑先下"},
            {"声 音", "开", "关"}, {"动 画", "开", "关"},
            {"手机水平", "简单", "普通", "困难"},
            {"先手让子", "否", "让九子", "是"}, {"", "0", "1", "2"},
            {"", "0", "1", "2"}, {"", "0", "1", "2"}};

    /**
     * Every switch, including a switch to the state already current, clears the UiUtil image
     * cache. Entering battle state 99 also stops the music. This method never starts music;
     * callers do that themselves.
     */
    public void setState(byte state) {
        this.state = state;
        if(this.state==99)
            music.stop();
        releaseAssets();
    }

    /**
     * Centres the buffer on screens bigger than 240x320. Subtraction binds tighter than >>, so a
     * 480x640 screen gives offsets (480-240)>>1 = 120 and (640-320)>>1 = 160. On a smaller screen
     * the offset stays 0 and the buffer is cut off at the right or bottom.
     */
    private void centerView() {
        int screenW = getWidth();
        int screenH = getHeight();
        if (screenW > 240) {
            offsetX = screenW - 240 >> 1;
        }

        if (screenH > 320) {
            offsetY = screenH - 320 >> 1;
        }
    }

    /**
     * Drawing also advances many animation counters (cloudX, starFrame, animFrame, storyTimer and
     * others), so each repaint moves those animations on by one step as well as drawing.
     */
    public final void paint(Graphics g) {
        Graphics bufferGraphics = this.buffer.getGraphics();
        drawState(bufferGraphics);
        UiUtil.drawImageRegion(g, this.buffer, 0, 0, 240, 320, 0, this.offsetX,offsetY);
    }

    /**
     * Dispatches on state to the screen's draw method, then draws the blinking prompt on top if
     * hideNotify raised it. States without a case draw nothing, so the buffer keeps the previous
     * frame.
     */
    private void drawState(Graphics g) {
        switch (state) {
            case 16:
                this.drawSettings(g);
                break;
            case 20://last screen
                this.drawLast(g);
                break;
            case 11:
                this.drawCentered(g, loadImage("logo1"));
                break;
            case 2:
                this.drawCentered(g, loadImage("logo"));
                break;
            case 1:
                this.drawOpening(g);
                break;
            case 3:
                this.drawMainMenu(g);
                break;
            case 5:
                // State 5 is shared by help and about. aboutSel, toggled by the state-5 key, picks
                // which one is drawn.
                if(aboutSel==0)
                this.drawHelp(g);
                else 	this.drawAbout(g);
                break;
            case 6:
                this.drawAbout(g);
                break;
            case 8:
                this.drawOptions(g);
                break;
            case 10:
                this.drawTitle(g);
                break;
            case 12:
                this.drawChallenge(g);
                break;
            case 99:
                // The challenge panel stays visible under the battle until updateFrame has slid
                // battleOffset down to -240.
                if(battleOffset>-240){
                this.drawChallenge(g);
                }
                this.battle.paint(g);
                break;
            case 14:
                this.drawStory(g);
                break;
            case 13:
                this.drawMap(g);
                break;
            case 15:
                this.drawRoleSelect(g);
                break;
            case 19:
                this.drawSaveSlots(g,1);
                break;
            case 100:
                this.drawMore(g);
                break;
            default:
                break;
        }
        // The counter only advances while the prompt is up, and it is not reset when the prompt is
        // cleared.
        if( pressShown){
            pressTimer ++;
            if(pressTimer%7==0||pressTimer%7==1||pressTimer%7==2){
                g.drawImage(UiUtil.getImage("press"),(240 - UiUtil.getImage("press").getWidth() >> 1),(320 - UiUtil.getImage("press").getHeight() >> 1), 0);
            }
        }
    }

    /**
     * Called from showNotify and when a key dismisses the prompt, to restart the current screen's
     * music. Menu-like states play back.mid, the map and challenge states play mapmove.mid and the
     * story plays optman.mid, those last two only when music is enabled. Role select and battle
     * play nothing, unless the battle is paused or has its menu open.
     */
    private void playStateMusic() {
        switch (this.state) {
            case 1:
            case 3:
            case 5:
            case 6:
            case 8:
            case 19:
                this.music.play("/back.mid", -1);
                break;
            case 12:
            case 13:
                if (this.music.enabled) {
                    this.music.play("/mapmove.mid", -1);
                }
                break;
            case 14:
                if (this.music.enabled) {
                    this.music.play("/optman.mid", -1);
                }
                break;
            case 15:
                break;
            case 99:
                if(battle.pauseIndex>=0||battle.menuOpen)
                    this.music.play("/back.mid",-1);
                break;
            default:
                break;
        }
    }
    /**
     * Centres on (120,160), the middle of the 240x320 buffer.
     */
    private static void drawCentered(Graphics g, Image img) {
        g.drawImage(img, 120 - (img.getWidth()/2), 160 - (img.getHeight()/2), 0);
    }
    /**
     * The type argument picks a half of the "rms" title image. With type 1, as called here, the
     * lower half at source y height/2 is drawn. The highlight frame moves down one frame height
     * per slot from y 66, and each slot's text starts 2 px lower than its frame.
     */
    private void drawSaveSlots(Graphics g,int type) {
        this.drawBackground(g);
        g.drawImage(UiUtil.getImage("kuang2"), (240 - UiUtil.getImage("kuang2").getWidth()) / 2,33, 0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("rms"), 0,type*UiUtil.getImage("rms").getHeight()/2,UiUtil.getImage("rms").getWidth(),UiUtil.getImage("rms").getHeight()/2, 0,(107), 38);
        g.drawImage(UiUtil.getImage("rms_kuang"), 24, (66+((saveIndex)*UiUtil.getImage("rms_kuang").getHeight())), 0);
        g.setColor( 0xFFFFFF);
        g.setFont(UiUtil.largeFont);
        for(int i = 0; i < 3; i++) {
            // saved date of the slot, if it is in use
            if(save.slotUsed[i]) {
                // The first line of a used slot joins the five stored time fields with "/" and
                // then ":".
                g.drawString(save.slotTimes[i][0]+"/"+save.slotTimes[i][1]+"/"+save.slotTimes[i][2]+"/"+save.slotTimes[i][3]+":"+save.slotTimes[i][4],28, 68 + i*(UiUtil.getImage("rms_kuang").getHeight()), 0);
                // A story slot outside battle mode is an endgame, named from endgameNames by its
                // stored index; in battle mode it is a new game. Other slots are labelled by their
                // hard-mode flag.
                if(XiangqiScreen.slotStory[i]){
                    g.drawString("独霸天下",28,68+UiUtil.largeFont.getHeight()+i*(UiUtil.getImage("rms_kuang").getHeight()),0);
                    if(!XiangqiScreen.slotBattleMode[i])
                        g.drawString("残局-"+this.endgameNames[save.slotEndgame[i]],28+UiUtil.largeFont.stringWidth("独霸天下")+4,68+UiUtil.largeFont.getHeight()+i*(UiUtil.getImage("rms_kuang").getHeight()), 0);
                    else g.drawString("新局",28+UiUtil.largeFont.stringWidth("独霸天下")+4,68+UiUtil.largeFont.getHeight()+i*(UiUtil.getImage("rms_kuang").getHeight()), 0);
                }
                else if(save.slotHardMode[i])
                    g.drawString("英雄对决",28,68+UiUtil.largeFont.getHeight()+i*(UiUtil.getImage("rms_kuang").getHeight()), 0);
                else g.drawString("切磋研习",28,68+UiUtil.largeFont.getHeight()+i*(UiUtil.getImage("rms_kuang").getHeight()), 0);
            }
            else {
                g.drawString("<空>",28, 68 + i*(UiUtil.getImage("rms_kuang").getHeight()), 0);
            }
        }
        //底部样式
        g.drawImage(UiUtil.getImage("kuang"), 0, 320 - UiUtil.getImage("kuang").getHeight(),0);
        // Soft-key labels: the top 13-px half of "pause" goes at the bottom left and the lower
        // half at the bottom right, each over its own "kuang" corner image.
        UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
        g.drawImage(UiUtil.getImage("kuang"), (240 -UiUtil.getImage("kuang").getWidth()), 320 - UiUtil.getImage("kuang").getHeight(),0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
    }

    /**
     * Input for the load screen, state 19. Mask 65538 steps the slot forward and 1025 steps it
     * back, each wrapping over three slots. Mask 1056784 loads the highlighted slot into a new
     * battle, and 2097152 returns to the main menu.
     */
    private void handleLoadInput() {
        if(isKeyHeld(65538)){
            saveIndex=++saveIndex%3;
        } else if(isKeyHeld(1025)) {
            // Adding 3 before the modulo keeps the index non-negative: from 0, --saveIndex gives
            // -1 and (3 - 1) % 3 = 2.
            saveIndex= (3+(--saveIndex))%3;
        } else if(isKeyHeld(1056784)){
            // Confirming on an empty slot does nothing.
            if(!this.save.slotUsed[this.saveIndex]){
                return;
            }
            this.battleLoaded = true;
            selection = -1;
            int gameId = -1;
            boolean firstPlayer = true;
            // Only a story slot saved outside battle mode reopens a numbered endgame, with the
            // player not moving first. Every other slot uses game id -1 and the player first.
            if (XiangqiScreen.slotStory[this.saveIndex] && !XiangqiScreen.slotBattleMode[this.saveIndex]) {
                gameId = this.save.slotEndgame[this.saveIndex];
                firstPlayer = false;
            }
            // The -1 assigned a few steps earlier lasts only until this line. The slot's opponent
            // becomes the shared selection and is handed to the battle.
            selection = this.save.slotOpponent[this.saveIndex];
            // The battle is built from the stored board first. The role, avatar, removal count,
            // flip state and mode flags are copied in afterwards, so XiangqiScreen's constructor
            // sees the static fields still holding their previous values.
            this.battle = new XiangqiScreen(this, gameId, firstPlayer, this.save.slotBoard[this.saveIndex]);
            this.battle.opponent = selection;
            this.roleIndex = this.save.slotRole[this.saveIndex];
            this.battle.opponentAvatar = this.save.slotOpponentAvatar[this.saveIndex];
            XiangqiScreen.removalsLeft = this.save.slotRemovalsLeft[this.saveIndex];
            XiangqiScreen.flipped = this.save.slotFlipped[this.saveIndex];
            hardMode = this.save.slotHardMode[this.saveIndex];
            storyMode = XiangqiScreen.slotStory[this.saveIndex];
            battleMode = XiangqiScreen.slotBattleMode[this.saveIndex];
            battleId = this.save.slotEndgame[this.saveIndex];
            // The side to move is written into the new battle's position after construction,
            // overriding whatever the constructor set.
            this.battle.board.position.side = this.save.slotSide[this.saveIndex];
            // Same role-to-place mapping as the role-select screen, so Back from this battle's map
            // lands on the role's first place.
            if (this.roleIndex == 0) {
                this.mapIndex = 0;
            } else if (this.roleIndex == 1) {
                this.mapIndex = 2;
            } else if (this.roleIndex == 2) {
                this.mapIndex = 5;
            }
            // Starts with the challenge panel fully off-screen, so drawState skips drawing it.
            battleOffset=-240;
            setState((byte) 99);
        } else if(isKeyHeld(2097152)){
            setState((byte) 3);
        }
    }
    /**
     * optionIndex is the cursor row: 0..7 on the options screen (state 8) and 0..1 on the settings
     * screen (state 16). optionValues holds the choice drawn for each row, where 0 means on for
     * music and animation.
     */
    public int optionIndex, optionValues[] = new int[8];
    /**
     * Shows the three role icons with the cursor's column highlighted. The portrait and text of
     * chosenRole, which trails roleIndex until the curtain closes, slide in from the left and
     * right by slideX.
     */
    private void drawRoleSelect(Graphics g) {
        drawBackground(g);
        g.drawImage(loadImage("optManTop"),  120, 34, 17);
        g.drawImage(loadImage("roles1"), 120,  77, 17);
        // "roles0" is split into three equal columns. The one for roleIndex is drawn at its own
        // place in the row, so only the chosen icon appears in colour over the "roles1" strip.
        UiUtil.drawImageRegion(g, loadImage("roles0"), loadImage("roles0").getWidth()/3*roleIndex, 0,  loadImage("roles0").getWidth()/3, loadImage("roles0").getHeight(), 0, 120-loadImage("roles0").getWidth()/2+(loadImage("roles0").getWidth()/3)*roleIndex, 77);
        UiUtil.drawImageRegion(g, loadImage("optManIndex"), 0, 0,loadImage("optManIndex").getWidth(),loadImage("optManIndex").getHeight()/2, 0, 120-loadImage("roles0").getWidth()/2+(loadImage("roles0").getWidth()/3)*roleIndex-6, 77-loadImage("optManIndex").getHeight()/2);
        UiUtil.drawImageRegion(g, loadImage("optManIndex"), 0,loadImage("optManIndex").getHeight()/2,loadImage("optManIndex").getWidth(),loadImage("optManIndex").getHeight()/2, 0, 120-loadImage("roles0").getWidth()/2+(loadImage("roles0").getWidth()/3)*roleIndex-6, 77+loadImage("roles0").getHeight());
        // Fully open (slideX 120), the portrait ends at x 120 and its text panel starts at 255 -
        // 120 = 135. At slideX 0 both are off-screen.
        g.drawImage(loadImage("optMan"+chosenRole),-(loadImage("optMan"+chosenRole).getWidth())+slideX , 160, 0);
        switch(chosenRole){
            case 0:
                UiUtil.drawImageRegion(g,loadImage("man_txt"),0,0,100,123,0,255-slideX,160);
                break;
            case 1:
                UiUtil.drawImageRegion(g,loadImage("man_txt"),100,0,100,123,0,255-slideX,160);
                break;
            case 2:
                UiUtil.drawImageRegion(g,loadImage("man_txt"),200,0,100,123,0,255-slideX,160);
                break;
            default:
                break;
        }
        //底部样式
        g.drawImage(UiUtil.getImage("kuang"), 0, 320 -UiUtil.getImage("kuang").getHeight(),0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
        g.drawImage(UiUtil.getImage("kuang"), (240 -UiUtil.getImage("kuang").getWidth()), 320 -UiUtil.getImage("kuang").getHeight(),0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
    }
    /**
     * Input for role select, state 15. Left masks step roleIndex back and right masks step it
     * forward, wrapping over 0..2 and starting the curtain close. Confirm masks fix the role's map
     * place in both mapIndex and selection and go to the map. Back clears the story and map fields
     * and returns to the menu.
     */
    private void handleRoleInput() {
        if(isKeyHeld(4100)||isKeyHeld(4096)){
            sliding=true;
            if(this.roleIndex>0){
                this.roleIndex--;}
            else this.roleIndex =2;
        } else if(isKeyHeld(16392)||isKeyHeld(16384)) {
            sliding=true;
            if(this.roleIndex<2){
                this.roleIndex++;}
            else this.roleIndex=0;
        } else if(isKeyHeld(8208)||isKeyHeld(8192)||isKeyHeld(1048576)){
            if (this.roleIndex == 0) {
                this.mapIndex = 0;
                selection = 0;
            } else if (this.roleIndex == 1) {
                this.mapIndex = 2;
                selection = 2;
            } else if (this.roleIndex == 2) {
                this.mapIndex = 5;
                selection = 5;
            }
            if(music.enabled)
                this.music.play("/mapmove.mid", -1);
            // Forces updateMapMove to choose a new scroll direction toward the role's place on the
            // first map frame.
            needRecenter = true;
            battleOffset=0;
            setState((byte) 13);
        } else if(isKeyHeld(2097152)){
            storyPhase = 0;
            storyX = 0;
            storyTimer = 0;
            storyDone = false;
            this.mapX = 0;
            this.mapY = 0;
            this.markerX = 0;
            this.markerY = 0;
            this.nameClip1 = 0;
            this.nameClip2 = 0;
            this.mapIndex = 0;
            if(music.enabled)
                music.play("/back.mid", -1);
            setState((byte) 3);
        }
    }

    /**
     * Curtain state for role select. slideX runs from 0 (closed) to about 120 (open), and
     * slideSpeed is squared to get the step.
     */
    private boolean sliding;
    private int slideX;
    private byte slideSpeed = 3;
    private byte chosenRole;
    /**
     * While open, each frame first increments slideSpeed, then adds its square: 16, 25, 36, 49,
     * reaching 126 after four frames. A role change sets sliding, and the curtain closes at the
     * last speed, 49 per frame: 126, 77, 28, then -21. At that point chosenRole takes the new
     * role, the speed resets to 3 and the curtain reopens.
     */
    private void animateCurtain() {
        if(sliding){
            if(slideX>0){
                slideX -= slideSpeed*(slideSpeed);
            }else{
                chosenRole = roleIndex;
                slideSpeed = 3;
                slideX=0;
                sliding=false;
            }
        }else if(slideX<120){
            slideX += ++slideSpeed*(slideSpeed);}}
    /**
     * Story sequence state: the phase (0..2), the slide-in distance, the frame timer after
     * arrival, and the arrival flag set by updateStory.
     */
    private byte storyPhase;
    private int storyX;
    private byte storyTimer;
    private boolean storyDone;

    /**
     * Each phase slides a figure in from the right as storyX grows. ((240-storyX)>>1)+50 is 170 at
     * storyX 0 and, since storyX stops at 250, (-10>>1)+50 = 45 at the end. Once arrived, the
     * alternate image flickers for nine frames, then the text box shows that phase's 100-px column
     * of "man_txt". After storyTimer reaches 50 the next phase starts. The last phase opens the
     * map, state 13.
     */
    private void drawStory(Graphics g) {
        g.drawImage(loadImage("bg1"), 0, 0, 0);

        switch(storyPhase) {
            case 0:
                g.drawImage(loadImage("man01"), ((240-storyX) >> 1)+50, 60, 0);
                if(storyDone) {
                    // During the first nine frames after arrival the alternate image covers the
                    // figure except when storyTimer % 3 is 0, and the method returns before the
                    // text box.
                    if(storyTimer < 9) {
                        storyTimer++;
                        if(storyTimer % 3 != 0) g.drawImage(loadImage("man02"),((240-storyX) >> 1)+50, 60, 0);
                        return;
                    }
                    g.drawImage(loadImage("man_kuang"), 44, 155, 0);
                    UiUtil.drawImageRegion(g,loadImage("man_txt"),0,0,100,123,0,66,168);
                    storyTimer++;
                    if(storyTimer >= 50) {
                        storyPhase = 1;
                        storyX = 0;
                        storyTimer = 0;
                        storyDone = false;
                    }
                }
                return;
            case 1:
                g.drawImage(loadImage("man03"), ((240-storyX) >> 1)+50 , 10, 0);
                if(storyDone) {
                    if(storyTimer < 9) {
                        storyTimer++;
                        if(storyTimer % 3 != 0) g.drawImage(loadImage("man04"),((240-storyX) >> 1)+50, 10, 0);
                        return;
                    }
                    g.drawImage(loadImage("man_kuang"), 44, 155, 0);
                    UiUtil.drawImageRegion(g,loadImage("man_txt"),100,0,100,123,0,66,168);
                    storyTimer++;
                    if(storyTimer >= 50) {
                        storyPhase = 2;
                        storyX = 0;
                        storyTimer = 0;
                        storyDone = false;
                    }
                }
                return;
            case 2:
                g.drawImage(loadImage("man05"), 240-storyX >> 1, 10, 0);
                if(storyDone) {
                    if(storyTimer < 9) {
                        storyTimer++;
                        if(storyTimer % 3 != 0) g.drawImage(loadImage("man06"), 240-storyX >> 1, 10, 0);
                        return;
                    }
                    g.drawImage(loadImage("man_kuang"), 44, 155, 0);
                    UiUtil.drawImageRegion(g,loadImage("man_txt"),200,0,100,123,0,66,168);
                    storyTimer++;
                    if(storyTimer >= 50) {
                        setState((byte) 13);
                        if(music.enabled)
                            this.music.play("/mapmove.mid", -1);
                        storyPhase = 0;
                        storyX = 0;
                        storyTimer = 0;
                        storyDone = false;
                    }}
                return;
            default:
                return;
        }}

    /**
     * Any key in mask 3407647 skips to the next phase. Skipping past the last phase goes to role
     * select (state 15) with roleIndex 0, while the timed end in drawStory goes straight to the
     * map.
     */
    private void handleStoryInput() {
        if(isKeyHeld(3407647)){
            storyPhase++;
            storyX = 0;
            storyTimer = 0;
            storyDone = false;
            if(storyPhase > 2) {
                storyPhase = 0;
                storyX = 0;
                storyTimer = 0;
                storyDone = false;
                mapX = 0;
                mapY = 0;
                markerX = 0;
                markerY = 0;
                nameClip1 = 0;
                nameClip2 = 0;
                mapIndex = 0;
                roleIndex = 0;
                setState((byte) 15);
            }
        }
    }

    /**
     * Moves the current figure 50 px per frame: 0, 50, ..., 250, so after five frames the check
     * fails and storyDone is set. This runs from updateFrame before the paint that draws it.
     */
    private void updateStory() {
        switch(storyPhase) {
            case 0:
                if(storyX < 240) {
                    storyX += 50;
                }else {
                    storyDone = true;
                }
                break;
            case 1:
                if(storyX < 240) {
                    storyX += 50;
                }else {
                    storyDone = true;
                }
                break;
            case 2:
                if(storyX < 240) {
                    storyX += 50;
                }else {
                    storyDone = true;
                }break;
            default:
                break;
        }
    }
    /**
     * Top-left of the map image on the buffer. The clamps in updateMapMove keep the target at 0 or
     * below.
     */
    private int mapX,mapY;
    public int mapIndex;
    /**
     * Nine place points in map-image coordinates. The row for mapIndex is what updateMapMove
     * scrolls to the buffer centre, and the array length is the wrap limit for mapIndex.
     */
    private int mapPositions[][]={{60,90},{126,100},{100,200},{80,135},
    {26,173},{235,180},{270,180},{535,240},{530,345}};
    /**
     * markerOffsets holds, per place, where the flag sits relative to its base point (111,123).
     * markerX and markerY are its current offset, moved 10 px per frame toward the entry for
     * mapIndex.
     */
    private int targetX,targetY,markerX,markerY,markerOffsets[][] = new int[9][2];
    /**
     * Horizontal shift added to everything on the challenge panel: 0 shows it in place, and -240
     * puts it fully off the left edge.
     */
    public int battleOffset;
    /**
     * needRecenter makes the next updateMapMove choose the scroll direction afresh. arrivedX and
     * arrivedY report that the map has reached its target on each axis.
     */
    public boolean needRecenter = true,arrivedX,arrivedY;
    private boolean movingLeft,movingUp;
    /**
     * Flag animation counter, advanced in drawMap. updateMapMove resets it once it passes 120, so
     * the byte never wraps negative, which would make the % 5 frame index negative.
     */
    private byte animFrame;
    /**
     * Widths of the three 16-px strips of the place name revealed so far. They grow by 10 px per
     * frame, one strip after another.
     */
    private int nameClip1,nameClip2,nameClip3;
    {
        // Offsets not set here keep Java's default 0, so places 5 and 6 put the flag right on its
        // base point.
        markerOffsets[0][0]=-60;
        markerOffsets[0][1]=-70;
        markerOffsets[1][0]=5;
        markerOffsets[1][1]=-60;
        markerOffsets[2][0]=-23;
        markerOffsets[3][0]=-40;
        markerOffsets[3][1]=-27;
        markerOffsets[4][0]=-85;

        markerOffsets[7][0]=41;
        markerOffsets[7][1]=27;
        markerOffsets[8][0]=31;
        markerOffsets[8][1]=95;
    }
    /**
     * Same roles as needRecenter and the arrived flags, for the flag marker instead of the map.
     */
    public boolean needMarkerRecenter = true,arrivedMarker;
    private boolean markerLeft,markerUp;
    /**
     * Draws the map, then the five-frame flag at base (111,123) plus the marker offset. The place
     * name is drawn only after the map and the flag have both arrived, then the clip is reset to
     * the full buffer for the soft-key bar.
     */
    private void drawMap(Graphics g) {
        g.drawImage(loadImage("map"), mapX, mapY, 0);
        UiUtil.drawImageRegion(g,loadImage("qi"),(loadImage("qi").getWidth()/5)*(++animFrame%5),0,(loadImage("qi").getWidth()/5),loadImage("qi").getHeight(), 0,111+markerX, 120+3+markerY);
        // the place name is revealed once the map and the marker have arrived
        if(arrivedMarker&&arrivedX&&arrivedY){
            g.setClip(120-(loadImage("mapName").getWidth()/2),320-(loadImage("mapName").getHeight()/9)-22,nameClip1,16);
            // The same "mapName" image is drawn three times under three stacked 16-px clips. It is
            // moved up 47 px per mapIndex, so each place brings a different band under the clips.
            g.drawImage(loadImage("mapName"), 120-(loadImage("mapName").getWidth()/2),320-47*(mapIndex+1)-22,0);
            g.setClip(120-(loadImage("mapName").getWidth()/2),320-(loadImage("mapName").getHeight()/9)-22+16,nameClip2,16);
            g.drawImage(loadImage("mapName"), 120-(loadImage("mapName").getWidth()/2),320-47*(mapIndex+1)-22,0);
            g.setClip(120-(loadImage("mapName").getWidth()/2),320-(loadImage("mapName").getHeight()/9)-22+16+16,nameClip3,16);
            g.drawImage(loadImage("mapName"), 120-(loadImage("mapName").getWidth()/2),320-47*(mapIndex+1)-22,0);
        }
        g.setClip(0,0, 240, 320);
        g.drawImage(UiUtil.getImage("kuang"), 0, 320 -UiUtil.getImage("kuang").getHeight(),0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
        g.drawImage(UiUtil.getImage("kuang"),(240 -UiUtil.getImage("kuang").getWidth()), 320 -UiUtil.getImage("kuang").getHeight(),0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
    }

    /**
     * Input for the map, state 13. Nothing is accepted while anything is still moving. Otherwise
     * the arrival flags are cleared on every call, even with no key. updateMapMove runs later in
     * the same frame and, with nothing to move, sets them again before paint, so a still map keeps
     * its name shown.
     */
    private void handleMapInput() {
        if(!arrivedX||!arrivedY||!arrivedMarker)
            return;
        arrivedY=arrivedMarker=arrivedX=false;
        needMarkerRecenter=true;
        if(isKeyHeld(4100)||isKeyHeld(4096)||isKeyHeld(1025)||isKeyHeld(1024)) {
            // selection and mapIndex step together and both wrap over nine places. From 0, (9 +
            // (-1)) % 9 = 8.
            selection  = (9+(--selection))%9;
            nameClip1=nameClip2=nameClip3=0;
            if(mapIndex>0)mapIndex--;
            else mapIndex = mapPositions.length-1;
            needRecenter=true;
        } else if(isKeyHeld(16392)||isKeyHeld(16384)||isKeyHeld(65538)||isKeyHeld(65536)) {
            selection =  (++selection)%9;
            nameClip1=nameClip2=nameClip3=0;
            if(mapIndex<mapPositions.length-1)mapIndex++;
            else  mapIndex =0;
            needRecenter=true;
        } else if(isKeyHeld(8208)||isKeyHeld(8192)||isKeyHeld(1048576)){
            // Confirm opens the challenge screen for the current place with the panel at rest.
            nameClip1=nameClip2=nameClip3=0;
            battleOffset=0;
            setState((byte) 12);
        } else if(isKeyHeld(2097152)){
            storyPhase = 0;
            storyX = 0;
            storyTimer = 0;
            storyDone = false;
            mapX = 0;
            mapY = 0;
            markerX = 0;
            markerY = 0;
            nameClip1 = 0;
            nameClip2 = 0;
            nameClip3 = 0;
            this.mapIndex = 0;
            if(music.enabled)
                music.play("/optman.mid", -1);
            setState((byte) 15);
        }
    }

    /**
     * Grows the name reveal, then scrolls the map 10 px per frame so the selected place lands at
     * the buffer centre. targetX = 120 - x and targetY = 160 - y. Place 0 at (60,90) gives
     * (60,70), clamped to (0,0), and place 7 at (535,240) gives (-415,-80). After that the flag
     * marker is stepped toward its offset.
     */
    private void updateMapMove() {
        if(nameClip1<loadImage("mapName").getWidth())
            nameClip1+=10;
        else if(nameClip2<loadImage("mapName").getWidth())
            nameClip2+=10;
        else if(nameClip3<loadImage("mapName").getWidth())
            nameClip3+=10;
        if(animFrame>120){
            animFrame=0;}
        targetX=240-mapPositions[mapIndex][0]-120;
        targetY=320-mapPositions[mapIndex][1]-160;
        if(targetX>0)
            targetX=0;
        if(targetY>0)
            targetY=0;
        // Stops the target before the map's right or bottom edge would pass inside the 240x320
        // buffer.
        if(targetX-240<=-loadImage("map").getWidth())
            targetX=-loadImage("map").getWidth()+240;
        if(targetY-320<=-loadImage("map").getHeight())
            targetY=-loadImage("map").getHeight()+320;
        // The direction is fixed only when a move starts. The map then keeps stepping the same way
        // until it reaches or passes the target, which sets the arrival flag.
        if(needRecenter){
            if (mapX > targetX)
                movingLeft = true;
            else if (mapX < targetX)
                movingLeft = false;
            if (mapY > targetY)
                movingUp = true;
            else if (mapY < targetY)
                movingUp = false;
            needRecenter=false;}
        if (movingLeft) {
            if (mapX > targetX)
                mapX -= 10;
            else
                arrivedX = true;

        } else {
            if (mapX < targetX)
                mapX += 10;
            else
                arrivedX = true;
        }

        if (movingUp) {
            if (mapY > targetY)
                mapY -= 10;
            else
                arrivedY = true;
        } else {
            if (mapY < targetY)
                mapY += 10;
            else
                arrivedY = true;
        }
        //marker
        if(needMarkerRecenter){
            if(markerX<markerOffsets[mapIndex][0])
                markerLeft=false;
            else if(markerX>markerOffsets[mapIndex][0])
                markerLeft=true;
            if(markerY<markerOffsets[mapIndex][1])
                markerUp=false;
            else if(markerY>markerOffsets[mapIndex][1])
                markerUp=true;
            needMarkerRecenter = false;
        }
        // Unlike the map, the marker is clamped to its target, so the equality test below can
        // become true.
        if (markerLeft)
            markerX=markerX>markerOffsets[mapIndex][0]?(markerX-10):markerOffsets[mapIndex][0];
        else  markerX=markerX<markerOffsets[mapIndex][0]? markerX+10:(markerOffsets[mapIndex][0]);
        if(markerUp)
            markerY=markerY>markerOffsets[mapIndex][1]?(markerY-10):(markerOffsets[mapIndex][1]);
        else markerY=markerY<markerOffsets[mapIndex][1]?(markerY+10):(markerOffsets[mapIndex][1]);
        if((markerX==markerOffsets[mapIndex][0])&&(markerY==markerOffsets[mapIndex][1])){
            arrivedMarker = true;}
    }
    /**
     * Counts digits with a do-while, so 0 still has one digit. It then draws them right to left
     * from x, seven px apart, from the 7x10 cells of "num". For 305 that is 5 at x, 0 at x-7 and 3
     * at x-14.
     */
    private static void drawNumber(Graphics g, int number, int x, int y) {
        int rest = number;
        int len = 0;
        do {
            len++;
            rest /= 10;
        } while(rest != 0);
        rest = number;
        for(int i=0; i<len; i++){
            UiUtil.drawImageRegion(g, UiUtil.getImage("num"),(7)*(rest%10), 0,7,10, 0, x - (7*i), y);
            rest /= 10;
        }
    }
    /**
     * Draws the opponent card for the current place, with every part shifted by battleOffset so it
     * can slide out during the battle entry. The portrait is cell (selection%3, selection/3) of a
     * 57x56 grid, so selection 4 uses source (57,56). The banner comes from image
     * bjz(selection/6), row selection%6. The two stats come from MenuController.getRoleStats and
     * are drawn right-aligned at x 129 and 195.
     */
    private void drawChallenge(Graphics g) {
        drawBackground(g);
        UiUtil.drawImageRegion(g, UiUtil.getImage("roles"), (selection%3)*57, (selection/3)*56, 57, 56, 0, 28+battleOffset, 37);
        UiUtil.drawImageRegion(g, UiUtil.getImage("leitai"), 0, 0, UiUtil.getImage("leitai").getWidth(),14, 0, 28+battleOffset ,95);
        UiUtil.drawImageRegion(g, UiUtil.getImage("bjz"+(selection/6)), 0, (42)*(selection%6), UiUtil.getImage("bjz"+(selection/6)).getWidth(),42, 0, ((240-UiUtil.getImage("bjz"+(selection/6)).getWidth())/2)+battleOffset ,111);
        UiUtil.drawImageRegion(g, UiUtil.getImage("leitai"), 0,14,UiUtil.getImage("leitai").getWidth(),13, 0,  28+battleOffset,166);

        g.drawImage(UiUtil.getImage("tiaozl"),83+battleOffset,168, 0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("leitai"), 0,27,UiUtil.getImage("leitai").getWidth(),14, 0, 28+battleOffset, 183);
        UiUtil.drawImageRegion(g, UiUtil.getImage("ltz"+roleIndex), (selection%3)*53, (selection/3)*14, 53, 14, 0, 61+battleOffset, 183);
        // The prompt image is hidden while the clock's remainder mod 400 is 100 or less, so it
        // blinks at about 2.5 Hz, showing three quarters of the time.
        if(System.currentTimeMillis()%400>100)
            g.drawImage(UiUtil.getImage("xc"), (240-UiUtil.getImage("xc").getWidth())/2+battleOffset, 210,0);
        g.setColor(0xff0000);
        g.setFont(UiUtil.smallFont);
        g.drawString("# 返回",120,298,33);
        g.drawImage(UiUtil.getImage("kuang"), 0, 320 -UiUtil.getImage("kuang").getHeight(),0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("cdx"), 0, 0, 25, 13, 0, 12, 303);
        g.drawImage(UiUtil.getImage("kuang"),(240 -UiUtil.getImage("kuang").getWidth())+(battleOffset), 320 -UiUtil.getImage("kuang").getHeight(), 0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("cdx"), 0, 13, 25, 13,  0, 203+battleOffset, 303);
        for (int j =0;j<2;j++)drawNumber(g, MenuController.getRoleStats(selection)[j],  (83+46+battleOffset+(j*66)),169);
    }
    /**
     * The flag marks the mode row: y 143 for mode 0 and 143 + 24 = 167 for mode 1.
     */
    private void drawTitle(Graphics g) {
        g.setColor(0x7a0002);
        g.fillRect(0,0,240,320);
        UiUtil.drawImageRegion(g, UiUtil.getImage("qpbg"), 0,0,240,320,0,0,0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("qihun"), 0, 0, 192,59, 0, 24, 30);
        UiUtil.drawImageRegion(g, UiUtil.getImage("moshi"), 0, 0, 75,12, 0, 80, 167);
        UiUtil.drawImageRegion(g, UiUtil.getImage("moshi"), 0, 12, 75,12, 0, 80, 143);
        UiUtil.drawImageRegion(g, UiUtil.getImage("flag"), 0, 0, 14,12, 0, 60, 143+mode*24);
        UiUtil.drawImageRegion(g, UiUtil.getImage("qq"), 0, 0, 240,26, 0, 0, 294);
    }
    /**
     * Static and shared: it is the map place on the map and challenge screens, the opponent passed
     * to the battle as opponent, and -1 when a battle starts with no opponent chosen.
     */
    public static int selection = 0;
    /**
     * Title-screen choice, toggled between 0 and 1 in state 10. Mode 1 starts a battle at once and
     * mode 0 opens the story.
     */
    private int mode=0;
    /**
     * Input for state 100. Mask 1056784 ends the frame loop, and 2097152 returns to the main menu
     * with back.mid if music is on.
     */
    private void handleExitInput() {
        if(isKeyHeld(1056784)){
            requestExit();
            return;
        }
        if(isKeyHeld(2097152)){
            if(music.enabled)
                music.play("/back.mid", -1);
            setState((byte) 3);
        }
    }

    /**
     * Rows are 30 px apart starting at y 65. Hard mode hides the level row, so rows is 3 and
     * everything after it moves up one row.
     */
    private void drawOptions(Graphics g) {
        // The header is the top half of "new" when the screen was opened from the main menu
        // (newGame 1), and the whole "new1" image otherwise.
        drawBackground(g);
        g.drawImage(UiUtil.getImage("kuang2"), (240 - UiUtil.getImage("kuang2").getWidth()) / 2, 33, 0);
        if (newGame == 1) {
            UiUtil.drawImageRegion(g, loadImage("new"), 0, 0, loadImage("new").getWidth(), loadImage("new").getHeight() / 2, 0, 120 - loadImage("new").getWidth() / 2, 38);
        } else {
            UiUtil.drawImageRegion(g, loadImage("new1"), 0, 0, loadImage("new1").getWidth(), loadImage("new1").getHeight(), 0, 120 - loadImage("new1").getWidth() / 2, 38);
        }
        g.drawImage(UiUtil.getImage("kuang"), 240 - UiUtil.getImage("kuang").getWidth(), 320 - UiUtil.getImage("kuang").getHeight(), 0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
        g.drawImage(UiUtil.getImage("kuang"), 0, 320 - UiUtil.getImage("kuang").getHeight(), 0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
        // animFrame2 cycles 0..7, so the two arrows around the selected value move 0..3 px outward
        // and back.
        animFrame2++;
        if (animFrame2 >= 8) {
            animFrame2 = 0;
        }
        // Cursor moves reset animTimer to 0 and this increments it before use. The highlight bar
        // is therefore narrow for one frame (timer 1), middle width for two (2 and 3), and full
        // from timer 4 on. It stops at 10 so the byte cannot overflow.
        if (animTimer < 10) {
            animTimer++;
        }
        // the level row is hidden in hard mode, so later rows move up one
        int row = optionIndex;
        if (hardMode && optionIndex > 3) {
            row--;
        }
        if (animTimer / 2 < 1) {
            UiUtil.drawImageRegion(g, UiUtil.getImage("option2"), 0, 0, 52, 30, 0, 34, 60 + 30 * row);
        } else if (animTimer / 2 < 2) {
            UiUtil.drawImageRegion(g, UiUtil.getImage("option2"), 52, 0, 101, 30, 0, 34, 60 + 30 * row);
        } else {
            UiUtil.drawImageRegion(g, UiUtil.getImage("option2"), 153, 0, 173, 30, 0, 34, 60 + 30 * row);
        }
        g.drawImage(loadImage("option1"), 137 - animFrame2 / 2, 65 + 30 * row, 0);
        g.drawImage(loadImage("option"), 197 + animFrame2 / 2, 65 + 30 * row, 0);
        // The first-move row uses different source rows of "choice" in hard mode, with 14-px value
        // cells instead of 13.
        if (hardMode) {
            UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 231, 57, 15, 0, 43, 65);
            UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 246 + 14 * optionValues[0], 57, 14, 0, 140, 65);
        } else {
            UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 0, 57, 15, 0, 43, 65);
            UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 13 * (optionValues[0] + 1) + 2, 57, 13, 0, 140, 65);
        }
        UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 162, 57, 15, 0, 43, 95);
        UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 156 + 13 * (optionValues[1] + 1) + 8, 57, 13, 0, 140, 95);
        UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 216, 57, 15, 0, 43, 125);
        UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 156 + 13 * (optionValues[2] + 1) + 8, 57, 13, 0, 140, 125);
        int rows = 4;
        if (!hardMode) {
            UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 108, 57, 15, 0, 43, 155);
            UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 104 + 13 * (optionValues[3] + 1) + 6, 57, 13, 0, 140, 155);
        } else {
            rows = 3;
        }
        // The handicap row sits right after the level row, or takes its place when hard mode hides
        // it: y 185 normally and 155 in hard mode.
        UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 41, 57, 15, 0, 43, 65 + rows * 30);
        UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 45 + 13 * (optionValues[4] + 1) - 2, 57, 13, 0, 140, 65 + rows * 30);
        // The three pieces-given rows are drawn for any handicap, though the cursor reaches them
        // only when handicap is 2.
        g.drawImage(UiUtil.getImage("pg"), 74, 65 + (rows + 1) * 30 - 2 - 6, 0);
        g.drawImage(UiUtil.getImage("rr"), 78, 65 + (rows + 1) * 30 - 6, 0);
        g.drawImage(UiUtil.getImage("pg"), 74, 65 + (rows + 2) * 30 - 2 - 6, 0);
        g.drawImage(UiUtil.getImage("rn"), 78, 65 + (rows + 2) * 30 - 6, 0);
        g.drawImage(UiUtil.getImage("pg"), 74, 65 + (rows + 3) * 30 - 2 - 6, 0);
        g.drawImage(UiUtil.getImage("rc"), 78, 65 + (rows + 3) * 30 - 6, 0);
        g.drawImage(UiUtil.getImage("ca"), 110, 65 + (rows + 1) * 30 + 2, 0);
        g.drawImage(UiUtil.getImage("ca"), 110, 65 + (rows + 2) * 30 + 2, 0);
        g.drawImage(UiUtil.getImage("ca"), 110, 65 + (rows + 3) * 30 + 2, 0);
        UiUtil.drawFrame(g, UiUtil.getImage("num"), 7, 10, 0, rooksGiven, 158, 65 + (rows + 1) * 30 + 2);
        UiUtil.drawFrame(g, UiUtil.getImage("num"), 7, 10, 0, knightsGiven, 158, 65 + (rows + 2) * 30 + 2);
        UiUtil.drawFrame(g, UiUtil.getImage("num"), 7, 10, 0, cannonsGiven, 158, 65 + (rows + 3) * 30 + 2);
    }

    /**
     * Input for the settings screen, state 16, which has only the music row (0) and the animation
     * row (1). Cursor moves refresh the displayed value from the flag. Left or right toggles the
     * flag of the row under the cursor.
     */
    private void handleSettingsInput() {
        if(isKeyHeld(65538)) {
            // With two rows the cursor just flips: 0 becomes 1 and 1 becomes 0.
            optionIndex = ++optionIndex % 2;
            animTimer =0;
            switch(optionIndex) {
                case 0:
                    optionValues[1] = music.enabled?0:1;
                    break;
                case 1:
                    optionValues[2] = animationOn?0:1;
                    break;
                default :
                    break;
            }
        } else if(isKeyHeld(1025)) {
            animTimer= 0;
            optionIndex = (--optionIndex + 2) % 2;
            switch(optionIndex) {
                case 0:
                    optionValues[1] = music.enabled?0:1;
                    break;
                case 1:
                    optionValues[2] = animationOn?0:1;
                    break;
                default:
                    break;
            }
        } else if(isKeyHeld(4100)){
            switch(optionIndex) {
                case 0 : music.enabled = !music.enabled;
                    optionValues[1] = music.enabled?0:1;
                    break;
                case 1:
                    animationOn =!animationOn;
                    optionValues[2] = animationOn?0:1;
                    break;
                default :
                    break;
            }

        } else if(isKeyHeld(16392)) {
            switch(optionIndex) {
                case 0 : music.enabled = !music.enabled;
                    optionValues[1] = music.enabled?0:1;
                    break;
                case 1:
                    animationOn =!animationOn;
                    optionValues[2] = animationOn?0:1;
                    break;
                default :
                    break;
            }
        }
        // Checked separately rather than as another else-if, so a confirm that arrives in the same
        // frame as a move still applies. Music restarts or stops to match the flag before the
        // screen changes.
        if(isKeyHeld(1048576)){
            if(this.music.enabled) {
                this.music.play("/back.mid", -1);
            } else {this.music.stop();
            }
            setState((byte)(this.fromSettings ? 3 : 1));
        }
    }
    /**
     * Main-menu cursor, 0..6. It is reset to 0 after any confirmed entry, so returning to the menu
     * highlights the first entry.
     */
    private int menuChoice;
    private int cloudX;
    /**
     * Reset to 0 whenever the menu cursor moves or a choice is confirmed. drawMainMenu advances
     * it, so the highlight frame's slide-in starts over on each move.
     */
    private int spinCounter=-1;
    /**
     * Opening-animation state: the title slide (introX), its phase counter, and the slide of the
     * second image (introY). starFrame drives the small three-frame sprite.
     */
    private int introX,starFrame,introPhase,introY;
    /**
     * Set after each frame's drawing and used to work out how long to sleep.
     */
    public long lastFrameTime;
    /**
     * Frame counter for the timed logo states 2 and 11, reset whenever it fires.
     */
    private int phaseTimer;
    /**
     * Where the options screen came from: 1 for main-menu entries 1 and 2, 0 for the challenge
     * screen. It decides whether confirm and Back on that screen save settings and which screen
     * Back returns to.
     */
    public byte newGame;
    /**
     * Endgame number passed to the battle: selection + roleIndex * 9 from the challenge screen, or
     * the stored slotEndgame from a save slot.
     */
    public static int battleId;
    /**
     * One iteration per frame. updateKeys runs before latchKeys, so it sees the bits latched in
     * the previous iteration, and each press is handled by exactly one updateKeys call, one frame
     * after it arrives. serviceRepaints makes the paint finish before the frame time is measured.
     */
    public void run(){
        while(this.running){
            try {
                long frameStart = System.currentTimeMillis();
                updateKeys();
                latchKeys();
                updateFrame();
                this.repaint();
                this.serviceRepaints();
                // Asks for garbage collection whenever less than 204800 bytes are free after a
                // frame.
                if(Runtime.getRuntime().freeMemory() < 204800L)System.gc();
                this.lastFrameTime = System.currentTimeMillis();
                //controll speed
                if(frameStart + 80L > this.lastFrameTime)
                    Thread.sleep((frameStart + 80L) - this.lastFrameTime);
            } catch( InterruptedException ex){
                // Only the sleep throws this. It is logged and the loop carries on with the next
                // frame.
                UiUtil.logException(ex);
            }
        }
        // Runs once, after stopLoop has ended the loop, and ends the application through the
        // midlet.
        releaseAssets();
        if(music != null)
            music.release();
        midlet.quit();
    }

    /**
     * Per-frame animation steps that do not depend on input. Most screens animate inside their
     * draw methods instead, so state 1 and the menu states do nothing here. Logo states 2 and 11
     * last 20 frames, so at least 1.6 s at 80 ms per frame, and then open the settings screen.
     */
    private void updateFrame() {
        switch (this.state) {
            case 1:
                return;
            case 2:
                phaseTimer++;
                if(phaseTimer>=20) {
                    setState((byte) 16);
                    phaseTimer= 0;
                    return;
                }
                break;
            case 11:
                phaseTimer++;
                if(phaseTimer>=20) {
                    setState((byte) 16);
                    phaseTimer = 0;
                    return;
                }
                break;
            case 13:
                this.updateMapMove();
                return;
            case 14:
                this.updateStory();
                return;
            case 15:
                this.animateCurtain();
                return;
            case 99:
                // Slides the challenge panel out to the left behind the battle screen. drawState
                // stops drawing the panel once battleOffset reaches -240.
                if(tick<11&&battleOffset>-240){
                    // Starting from tick 0, the offset jumps to -120 and then drops 12 px per
                    // frame until tick 10 gives -240. Once it is there, tick is reset to 0 on
                    // every later frame of the battle.
                    battleOffset=-120-12*tick;
                    tick++;} else tick=0;
                break;
            default:
                break;
        }}

    /**
     * Called on every state change and once more after the loop ends.
     */
    private static void releaseAssets() {
        UiUtil.clearImageCache();
    }
    /**
     * Options used to set up a battle. handicap indexes the handicap row (0..2), and the three
     * counts are the choices of the pieces-given rows, only kept non-zero while handicap is 2.
     */
    public boolean computerFirst;
    public int handicap,rooksGiven,level,knightsGiven,cannonsGiven;

    /**
     * Set from handicap == 1 when the options screen starts a battle.
     */
    public boolean nineGiven;

    /**
     * Reads a different layout from the stored settings array: [0] computer first (1), [1]
     * handicap, [2] animation (0 on), [3] level, [5] to [7] the pieces given. Index 4 is not read
     * here.
     */
    public void loadSettings() {
        this.computerFirst = this.saveValues[0] == 1;
        this.handicap = this.saveValues[1];
        this.animationOn = (this.saveValues[2] == 0);
        this.level = this.saveValues[3];
        rooksGiven = this.saveValues[5];
        knightsGiven = this.saveValues[6];
        cannonsGiven = this.saveValues[7];}

    /**
     * While the prompt from hideNotify is up, the only input is a key in mask 3407647, which
     * restarts the state's music and clears the prompt. Nothing else is handled that frame.
     * Otherwise input is dispatched by state. Some states handle it inline and others call a
     * handler method.
     */
    private void updateKeys() {
        if (pressShown) {
            if (isKeyHeld(3407647)) {
                playStateMusic();
                pressShown = false;
            }
            return;
        }
        switch (state) {
            case 1:
                // The opening screen accepts a key only after drawOpening has pushed introPhase
                // past 20, which is also when the background switches and the prompt starts
                // blinking.
                if (isKeyHeld(3407647) && introPhase > 20) {
                    phaseTimer = 0;
                    introPhase = 0;
                    storyMode = true;
                    hardMode = false;
                    battleLoaded = false;
                    setState((byte) 14);
                    selection = 0;
                    if (music.enabled) {
                        music.play("/optman.mid", -1);
                    }
                    // Recomputes the buffer offsets in case the screen size has changed since the
                    // constructor.
                    centerView();
                }
                return;
            case 3:
                // Confirm on the main menu acts on menuChoice. Entry 0 starts the story, 1 and 2
                // open new-game options (normal or hard), 3 opens the load screen, 4 the settings,
                // 5 help, and 6 state 100.
                if (isKeyHeld(1056784)) {
                    spinCounter = 0;
                    switch (menuChoice) {
                        case 0:
                            storyMode = true;
                            hardMode = false;
                            battleLoaded = false;
                            setState((byte) 14);
                            selection = 0;
                            if (music.enabled) {
                                music.play("/optman.mid", -1);
                            }
                            break;
                        case 1:
                            // A locked entry only asks for unlocking. The return skips the cursor
                            // reset below, so the menu stays on this entry.
                            if (!unlock.isUnlocked(1)) {
                                unlock.requestUnlock(1);
                                return;
                            }
                            // Options 1 and 2 are identical except for hardMode. saveValues is
                            // filled from the current first-move, animation and music settings
                            // before those fields are reset, so Back from state 8 with newGame 1
                            // can restore them through loadSettings.
                            storyMode = false;
                            optionIndex = 0;
                            newGame = 1;
                            saveValues[0] = computerFirst ? 1 : 0;
                            handicap = 0;
                            saveValues[1] = 0;
                            saveValues[2] = animationOn ? 0 : 1;
                            level = 0;
                            saveValues[3] = 0;
                            saveValues[4] = music.enabled ? 0 : 1;
                            rooksGiven = 0;
                            saveValues[5] = 0;
                            knightsGiven = 0;
                            saveValues[6] = 0;
                            cannonsGiven = 0;
                            saveValues[7] = 0;
                            optionValues[0] = 0;
                            computerFirst = false;
                            optionValues[1] = music.enabled ? 0 : 1;
                            optionValues[2] = animationOn ? 0 : 1;
                            level = 0;
                            optionValues[3] = 0;
                            handicap = 0;
                            optionValues[4] = 0;
                            rooksGiven = 0;
                            optionValues[5] = 0;
                            knightsGiven = 0;
                            optionValues[6] = 0;
                            cannonsGiven = 0;
                            optionValues[7] = 0;
                            hardMode = false;
                            battleLoaded = false;
                            setState((byte) 8);
                            break;
                        case 2:
                            if (!unlock.isUnlocked(2)) {
                                unlock.requestUnlock(2);
                                return;
                            }
                            storyMode = false;
                            optionIndex = 0;
                            newGame = 1;
                            saveValues[0] = computerFirst ? 1 : 0;
                            handicap = 0;
                            saveValues[1] = 0;
                            saveValues[2] = animationOn ? 0 : 1;
                            level = 0;
                            saveValues[3] = 0;
                            saveValues[4] = music.enabled ? 0 : 1;
                            rooksGiven = 0;
                            saveValues[5] = 0;
                            knightsGiven = 0;
                            saveValues[6] = 0;
                            cannonsGiven = 0;
                            saveValues[7] = 0;
                            optionValues[0] = 0;
                            computerFirst = false;
                            optionValues[1] = music.enabled ? 0 : 1;
                            optionValues[2] = animationOn ? 0 : 1;
                            level = 0;
                            optionValues[3] = 0;
                            handicap = 0;
                            optionValues[4] = 0;
                            rooksGiven = 0;
                            optionValues[5] = 0;
                            knightsGiven = 0;
                            optionValues[6] = 0;
                            cannonsGiven = 0;
                            optionValues[7] = 0;
                            hardMode = true;
                            battleLoaded = false;
                            setState((byte) 8);
                            break;
                        case 3:
                            // Slots are reloaded from storage before the load screen draws them.
                            save.loadSlots();
                            setState((byte) 19);
                            break;
                        case 4:
                            // Makes the settings screen return to the menu instead of the opening
                            // animation.
                            fromSettings = true;
                            optionIndex = 0;
                            setState((byte) 16);
                            break;
                        case 5:
                            setState((byte) 5);
                            break;
                        case 6:
                            setState((byte) 100);
                            break;
                        default:
                            break;
                    }
                    menuChoice = 0;
                    return;
                }
                if (isKeyHeld(1025)) {
                    // Adding 7 keeps the index non-negative: from 0 the cursor goes to (-1 + 7) %
                    // 7 = 6, the last entry.
                    menuChoice = (--menuChoice + 7) % 7;
                    spinCounter = 0;
                    return;
                }
                if (isKeyHeld(65538)) {
                    menuChoice = ++menuChoice % 7;
                    spinCounter = 0;
                }
                return;
            case 5:
                if (isKeyHeld(2097152)) {
                    setState((byte) 3);
                    return;
                }
                // Any key in mask 20492 flips between help (0) and about (1).
                if (isKeyHeld(20492)) {
                    aboutSel = ++aboutSel % 2;
                }
                return;
            case 6:
                if (isKeyHeld(2097152)) {
                    setState((byte) 3);
                }
                return;
            case 8:
                // Options screen, state 8. Moves wrap over 5 rows, or 8 when handicap is 2. After
                // a move, rows 0..4 reload their shown value from the field and the field is set
                // from the value again, so both always agree for the row under the cursor.
                if (isKeyHeld(65538)) {
                    // the three rows of pieces given only exist for handicap 2
                    int count = handicap == 2 ? 8 : 5;
                    animTimer = 0;
                    optionIndex = ++optionIndex % count;
                    // Hard mode skips the hidden level row: from row 2 the cursor goes to 3 and
                    // then straight on to 4.
                    if (hardMode && optionIndex == 3) {
                        optionIndex++;
                    }
                    if (optionIndex == 0) {
                        optionValues[0] = computerFirst ? 1 : 0;
                    } else if (optionIndex == 1) {
                        optionValues[1] = music.enabled ? 0 : 1;
                    } else if (optionIndex == 2) {
                        optionValues[2] = animationOn ? 0 : 1;
                    } else if (optionIndex == 3) {
                        optionValues[3] = level;
                    } else if (optionIndex == 4) {
                        optionValues[4] = handicap;
                    }
                    switch (optionIndex) {
                        case 0:
                            computerFirst = optionValues[0] != 0;
                            return;
                        case 1:
                            return;
                        case 2:
                            animationOn = optionValues[2] == 0;
                            return;
                        case 3:
                            level = optionValues[3];
                            return;
                        case 4:
                            handicap = optionValues[4];
                            return;
                        case 5:
                            rooksGiven = optionValues[5];
                            return;
                        case 6:
                            knightsGiven = optionValues[6];
                            return;
                        case 7:
                            cannonsGiven = optionValues[7];
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (isKeyHeld(1025)) {
                    int count = handicap == 2 ? 8 : 5;
                    animTimer = 0;
                    optionIndex = (--optionIndex + count) % count;
                    // Going back in hard mode, row 4 becomes 3 and then 2. Row 0 wraps to 4, or to
                    // 7 when handicap is 2.
                    if (hardMode && optionIndex == 3) {
                        optionIndex--;
                    }
                    if (optionIndex == 0) {
                        optionValues[0] = computerFirst ? 1 : 0;
                    } else if (optionIndex == 1) {
                        optionValues[1] = music.enabled ? 0 : 1;
                    } else if (optionIndex == 2) {
                        optionValues[2] = animationOn ? 0 : 1;
                    } else if (optionIndex == 3) {
                        optionValues[3] = level;
                    } else if (optionIndex == 4) {
                        optionValues[4] = handicap;
                    }
                    switch (optionIndex) {
                        case 0:
                            computerFirst = optionValues[0] != 0;
                            return;
                        case 1:
                            return;
                        case 2:
                            animationOn = optionValues[2] == 0;
                            return;
                        case 3:
                            level = optionValues[3];
                            return;
                        case 4:
                            handicap = optionValues[4];
                            return;
                        case 5:
                            rooksGiven = optionValues[5];
                            return;
                        case 6:
                            knightsGiven = optionValues[6];
                            return;
                        case 7:
                            cannonsGiven = optionValues[7];
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (isKeyHeld(4100)) {
                    // Steps the value back over the row's n = length - 1 choices as (v - 1 + n) %
                    // n. For the level row n is 3, so 0 goes to 2. For the first-move row n is 2,
                    // so 0 goes to 1.
                    optionValues[optionIndex] = (--optionValues[optionIndex] + optionLabels[optionIndex].length - 1) % (optionLabels[optionIndex].length - 1);
                    switch (optionIndex) {
                        case 0:
                            computerFirst = optionValues[0] != 0;
                            return;
                        case 1:
                            // On the options screen the music row acts immediately: value 0 turns
                            // music on and starts back.mid, and any other value turns it off and
                            // stops playback.
                            if (optionValues[1] == 0) {
                                music.enabled = true;
                                if (music.enabled) {
                                    music.play("/back.mid", -1);
                                }
                                return;
                            }
                            music.enabled = false;
                            music.stop();
                            return;
                        case 2:
                            animationOn = optionValues[2] == 0;
                            return;
                        case 3:
                            level = optionValues[3];
                            return;
                        case 4:
                            handicap = optionValues[4];
                            // Picking handicap 2 moves the cursor onto the rooks-given row. Any
                            // other handicap zeroes the pieces given and their displayed values.
                            if (handicap == 2) {
                                optionIndex++;
                            }
                            if (handicap != 2) {
                                rooksGiven = 0;
                                optionValues[5] = 0;
                                knightsGiven = 0;
                                optionValues[6] = 0;
                                cannonsGiven = 0;
                                optionValues[7] = 0;
                            }
                            return;
                        case 5:
                            rooksGiven = optionValues[5];
                            return;
                        case 6:
                            knightsGiven = optionValues[6];
                            return;
                        case 7:
                            cannonsGiven = optionValues[7];
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (isKeyHeld(16392)) {
                    // Steps the value forward modulo the choice count. On the handicap row, 1
                    // becomes 2 and the cursor moves on to the rooks-given row.
                    optionValues[optionIndex] = ++optionValues[optionIndex] % (optionLabels[optionIndex].length - 1);
                    switch (optionIndex) {
                        case 0:
                            computerFirst = optionValues[0] != 0;
                            return;
                        case 1:
                            if (optionValues[1] == 0) {
                                music.enabled = true;
                                if (music.enabled) {
                                    music.play("/back.mid", -1);
                                }
                                return;
                            }
                            music.enabled = false;
                            music.stop();
                            return;
                        case 2:
                            animationOn = optionValues[2] == 0;
                            return;
                        case 3:
                            level = optionValues[3];
                            return;
                        case 4:
                            handicap = optionValues[4];
                            if (handicap == 2) {
                                optionIndex++;
                            }
                            if (handicap != 2) {
                                rooksGiven = 0;
                                optionValues[5] = 0;
                                knightsGiven = 0;
                                optionValues[6] = 0;
                                cannonsGiven = 0;
                                optionValues[7] = 0;
                            }
                            return;
                        case 5:
                            rooksGiven = optionValues[5];
                            return;
                        case 6:
                            knightsGiven = optionValues[6];
                            return;
                        case 7:
                            cannonsGiven = optionValues[7];
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // newGame 0 means the options were reached from the challenge screen: settings are
                // saved and the battle is built against the current selection. Otherwise the
                // battle starts with selection -1 and the challenge panel already off-screen.
                if (isKeyHeld(1048576)) {
                    // handicap 1 is read as the option where nine pieces are given.
                    nineGiven = handicap == 1;
                    if (newGame == 0) {
                        // Coming from the challenge screen, the options are saved and a battle is
                        // built against the place's opponent with phase 0. The panel still shows
                        // and slides away behind it.
                        saveSettings();
                        battleMode = true;
                        battle = new XiangqiScreen(this, -1, true, null);
                        battle.phase = 0;
                        battle.opponent = selection;
                        if (music.enabled) {
                            music.stop();
                        }
                        setState((byte) 99);
                        return;
                    }
                    // New-game path: no opponent is chosen (selection -1), and battleOffset -240
                    // means drawState never paints the challenge panel in this battle.
                    music.stop();
                    selection = -1;
                    battle = new XiangqiScreen(this, -1, true, null);
                    battleOffset = -240;
                    setState((byte) 99);
                    return;
                }
                // Back from the challenge route saves the options and returns to the challenge
                // screen. From the main menu it restores the saveValues snapshot through
                // loadSettings and returns to the menu, so changes made here are dropped.
                if (isKeyHeld(2097152)) {
                    if (newGame == 0) {
                        saveSettings();
                        if (music.enabled) {
                            music.play("/back.mid", -1);
                        } else {
                            music.stop();
                        }
                        setState((byte) 12);
                        return;
                    }
                    if (music.enabled) {
                        music.play("/back.mid", -1);
                    } else {
                        music.stop();
                    }
                    loadSettings();
                    setState((byte) 3);
                }
                return;
            case 10:
                // Title screen, state 10. Mask 66563 toggles the mode, confirm either starts a
                // battle at once (mode 1) or opens the story (mode 0), and 2097152 goes back.
                if (isKeyHeld(66563)) {
                    mode = ++mode % 2;
                    return;
                }
                if (isKeyHeld(1056784)) {
                    if (mode == 1) {
                        music.stop();
                        battle = new XiangqiScreen(this, -1, true, null);
                        setState((byte) 99);
                        return;
                    }
                    setState((byte) 14);
                    return;
                }
                if (isKeyHeld(2097152)) {
                    setState((byte) 3);
                }
                return;
            // Challenge screen, state 12. Mask 1048576 opens the options with newGame 0, resetting
            // level and handicap to 0 each time. Mask 2097152 starts the endgame for this place
            // and role. Mask 524288 returns to the map.
            case 12:
                if (isKeyHeld(1048576)) {
                    if (!unlock.isUnlocked(0)) {
                        unlock.requestUnlock(0);
                        return;
                    }
                    newGame = 0;
                    optionIndex = 0;
                    optionValues[0] = computerFirst ? 1 : 0;
                    optionValues[1] = music.enabled ? 0 : 1;
                    optionValues[2] = animationOn ? 0 : 1;
                    level = 0;
                    optionValues[3] = 0;
                    handicap = 0;
                    optionValues[4] = 0;
                    setState((byte) 8);
                    return;
                }
                if (isKeyHeld(2097152)) {
                    if (!unlock.isUnlocked(0)) {
                        unlock.requestUnlock(0);
                        return;
                    }
                    battleMode = false;
                    // Nine places per role: roleIndex 1 at place 3 gives endgame 3 + 9 = 12.
                    battleId = selection + roleIndex * 9;
                    battle = new XiangqiScreen(this, battleId, false, null);
                    battle.phase = 0;
                    if (music.enabled) {
                        music.stop();
                    }
                    setState((byte) 99);
                    return;
                }
                if (isKeyHeld(524288)) {
                    setState((byte) 13);
                    if (music.enabled) {
                        music.play("/mapmove.mid", -1);
                    }
                }
                return;
            case 13:
                handleMapInput();
                return;
            case 14:
                handleStoryInput();
                return;
            case 15:
                handleRoleInput();
                return;
            case 16:
                handleSettingsInput();
                return;
            case 19:
                handleLoadInput();
                return;
            // Final screen, state 20: mask 1056784 ends the loop and 2097152 returns to the menu.
            case 20:
                if (isKeyHeld(1056784)) {
                    requestExit();
                    return;
                }
                if (isKeyHeld(2097152)) {
                    if (music.enabled) {
                        music.play("/back.mid", -1);
                    }
                    setState((byte) 3);
                }
                return;
            case 99:
                // In battle all key handling belongs to XiangqiScreen, including leaving state 99.
                battle.handleKeys();
                return;
            case 100:
                handleExitInput();
                return;
            default:
                return;
        }
    }

    /**
     * pressedKeys and releasedKeys collect bits from the key-event callbacks between frames.
     * currentKeys holds only the keys pressed since the previous latch, and it is what isKeyHeld
     * tests. heldKeys gains bits on press and loses them on release.
     */
    private int heldKeys;
    public int currentKeys;
    private int releasedNow;
    private int pressedKeys;
    private int releasedKeys;
    // latch the keys gathered since the last frame
    private synchronized void latchKeys() {
        this.currentKeys = this.pressedKeys;
        this.releasedNow = this.releasedKeys;
        this.heldKeys |= this.currentKeys;
        this.heldKeys &= ~this.releasedNow;
        this.pressedKeys = 0;
        this.releasedKeys = 0;
    }

    /**
     * Stores four values: computer first (1 or 0), handicap, level, and music (0 for on). This is
     * the order the constructor reads them back in.
     */
    public void saveSettings() {
        MenuController.saveSettings(new int[]{computerFirst?1:0,handicap,level,music.enabled?0:1});
    }

    public final synchronized void keyPressed(int keyCode) {
        // Bits are OR-ed together, so several presses within one frame are all seen at the next
        // latch.
        this.pressedKeys |= UiUtil.keyToMask(keyCode);
    }
    public final synchronized void keyReleased(int keyCode) {
        this.releasedKeys |= UiUtil.keyToMask(keyCode);
    }
    /**
     * True if any bit of the mask was pressed in the latched frame. A wide mask such as 3407647
     * therefore matches any of several keys.
     */
    public final boolean isKeyHeld(int keyMask) {
        return (this.currentKeys & keyMask) != 0;
    }
    /**
     * Lower-cases the name first, so mixed-case names such as "optMan" + chosenRole and "mapName"
     * reach UiUtil.getImage in lower case.
     */
    private static Image loadImage(String name) {
        return UiUtil.getImage(name.toLowerCase());
    }

    /**
     * Stops the music when the canvas is hidden and shows the "press any key" prompt for its
     * return; showNotify restarts the current state's music.
     */
    public final void hideNotify() {
        System.out.println("hidenotify"+state);
        // Besides showing the prompt, this blocks all other input in updateKeys until a key
        // dismisses it.
        pressShown = true;
        if(music!=null){
            if(music.enabled)
                music.stop();
        }
    }

    /**
     * Restarts the music for the current state. The prompt stays up until a key dismisses it,
     * which calls playStateMusic again.
     */
    public final void showNotify() {
        this.playStateMusic();
    }
    /**
     * Full-screen background shared by most menu screens.
     */
    private static void drawBackground(Graphics g) {
        g.drawImage(UiUtil.getImage("qpbg"), 0, 0, 0);
    }
    /**
     * State 100 screen: a black fill with a caption and two soft-key marks cut from "more".
     */
    private void drawMore(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0,0,240,320);
        UiUtil.drawImageRegion(g,loadImage("more"),54,18,80,11,0,80,154);
        UiUtil.drawImageRegion(g,loadImage("more"),73,90,11,11,0,2,305);
        UiUtil.drawImageRegion(g,loadImage("more"),85,90,11,11,0,227,305);
    }
    /**
     * 0 shows help and 1 shows about. It is only flipped in state 5, not reset on leaving.
     */
    private int aboutSel;
    /**
     * The left arrow shows only when aboutSel is not 0 and the right arrow only when it is not 1,
     * marking which way the other page lies.
     */
    private void drawHelp(Graphics g) {
        drawBackground(g);

        g.drawImage(UiUtil.getImage("kuang2"), (240 - UiUtil.getImage("kuang2").getWidth()) / 2,33, 0);
        g.drawImage(UiUtil.getImage("help"), ((240 - UiUtil.getImage("help").getWidth()) / 2)+3,29, 0);
        g.drawImage(UiUtil.getImage("kuang"), (240 - UiUtil.getImage("kuang").getWidth()), 320 - UiUtil.getImage("kuang").getHeight(),0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
        if(this.aboutSel != 0) {
            g.drawImage(UiUtil.getImage("option1"), (120-UiUtil.getImage("option1").getWidth())-10,  320-UiUtil.getImage("option1").getHeight()-3, 0);
        }

        if(this.aboutSel != 1) {
            g.drawImage(UiUtil.getImage("option"), 120+10,  320-UiUtil.getImage("option1").getHeight()-3, 0);
        }
    }
    private void drawAbout(Graphics g) {
        drawBackground(g);

        g.drawImage(UiUtil.getImage("kuang2"), (240 - UiUtil.getImage("kuang2").getWidth()) / 2,33, 0);
        g.drawImage(UiUtil.getImage("about"), (240 - UiUtil.getImage("about").getWidth()) / 2,28, 0);
        //底部样式
        g.drawImage(UiUtil.getImage("kuang"), (240 - UiUtil.getImage("kuang").getWidth()), 320 - UiUtil.getImage("kuang").getHeight(),0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 13, 25, 13, 0, 203, 303);
        if(this.aboutSel != 0) {
            g.drawImage(UiUtil.getImage("option1"), (120-UiUtil.getImage("option1").getWidth())-10,  320-UiUtil.getImage("option1").getHeight()-3, 0);
        }

        if(this.aboutSel != 1) {
            g.drawImage(UiUtil.getImage("option"), 120+10,  320-UiUtil.getImage("option1").getHeight()-3, 0);
        }
    }
    /**
     * Seven menu rows 26 px apart. Unselected rows use one seventh of "xcd" at y 92 + 26i. The
     * selected row uses the matching seventh of "dcd" 4 px higher, behind the "kk" frame, whose
     * two halves slide inward in steps as spinCounter grows.
     */
    private void drawMainMenu(Graphics g) {
        g.drawImage(loadImage("bg1"), 0, 0, 0);

        UiUtil.drawImageRegion(g,loadImage("tm"),0,0,loadImage("tm").getWidth(),loadImage("tm").getHeight(),0,0,20);
        UiUtil.drawImageRegion(g, UiUtil.getImage("fmq"), (34)*((starFrame/2)%3), 0,34,30, 0,30,27);
        // starFrame cycles 0..100. (starFrame / 2) % 3 shows each of the three 34-px sprite frames
        // for two paints.
        starFrame=starFrame==100?0:starFrame+1;

        for(int i = 0; i < 7; i++) {
            if(menuChoice!=i){
                UiUtil.drawImageRegion(g, loadImage("xcd"), 0, i*(loadImage("xcd").getHeight()/7), loadImage("xcd").getWidth(), loadImage("xcd").getHeight()/7, 0, 120-(loadImage("xcd").getWidth()/2), 92+i*26);
            }
            else{
                // the highlight frame slides in over a few frames
                if(++spinCounter<2){
                    UiUtil.drawImageRegion(g, loadImage("kk"), 0, 0, 129,29, 0, 56, 88+i*26);
                    UiUtil.drawImageRegion(g, loadImage("kk"), 0, 58, 64,29, 0, -40, 88+i*26);
                    UiUtil.drawImageRegion(g, loadImage("kk"), 0, 58, 64,29, 0, 216, 88+i*26);
                }
                else if(++spinCounter<4)
                {
                    UiUtil.drawImageRegion(g, loadImage("kk"), 0, 0, 129,29, 0, 56, 88+i*26);
                    UiUtil.drawImageRegion(g, loadImage("kk"), 0, 58, 64,29, 0, 0, 88+i*26);
                    UiUtil.drawImageRegion(g, loadImage("kk"), 0, 58, 64,29, 0, 176, 88+i*26);
                }
                else if(++spinCounter<6)
                {
                    UiUtil.drawImageRegion(g, loadImage("kk"), 0, 0, 129,29, 0, 56, 88+i*26);
                    UiUtil.drawImageRegion(g, loadImage("kk"), 0, 58, 64,29, 0, 40, 88+i*26);
                    UiUtil.drawImageRegion(g, loadImage("kk"), 0, 58, 64,29, 0, 136, 88+i*26);
                }
                else {
                    UiUtil.drawImageRegion(g, loadImage("kk"), 0, 29, 129,29, 0, 56, 88+i*26);
                }
                UiUtil.drawImageRegion(g, loadImage("dcd"), 0, i*loadImage("dcd").getHeight()/7, loadImage("dcd").getWidth(), loadImage("dcd").getHeight()/7, 0, 120-(loadImage("dcd").getWidth()/2), 88+i*26);
            }
        }
        // Two copies of each cloud image 240 px apart scroll in opposite directions, 8 px per
        // frame, so the band wraps seamlessly when cloudX resets at 240.
        cloudX += 8;
        if(cloudX >= 240) {
            cloudX = 0;
        }
        g.drawImage(loadImage("yun0"), 0-cloudX, 320 -loadImage("yun0").getHeight(), 0);
        g.drawImage(loadImage("yun1"), 0+cloudX, 320 -loadImage("yun1").getHeight(), 0);
        g.drawImage(loadImage("yun0"),  240-cloudX, 320 -loadImage("yun0").getHeight(), 0);
        g.drawImage(loadImage("yun1"), -240+cloudX, 320 -loadImage("yun1").getHeight(), 0);
    }
    /**
     * Phase 0 slides the title in 30 px per frame: introX 1, then 31, 61, ... 211, and 241 clamped
     * to 240, which is eight frames. Phase 1 lasts one frame, and phase 2 slides "fmq1" the same
     * way until introY is clamped at 225. The default case then counts one per frame up to 100 and
     * stays there. From 21 on the background changes, the prompt and clouds appear, and updateKeys
     * accepts a key.
     */
    private void drawOpening(Graphics g) {
        switch(introPhase){
            case 0:
                if (introX != 240) {
                    if (introX <= 0) {
                        introX = 1;
                    }
                    introX += 30;
                    if (introX > 240) {
                        introX = 240;
                        introPhase++;
                    }
                }
                break;
            case 1:
                introPhase++;
                break;
            case 2:
                if (introY != 225) {
                    if (introY <= 0) {
                        introY = 1;
                    }
                    introY += 30;
                    if (introY > 225) {
                        introY = 225;
                        introPhase++;
                    }
                }
                break;
            case 100:
                break;
            default :
                introPhase++;
                break;
        }
        UiUtil.drawImageRegion(g,loadImage(introPhase>20?"bg1":"ss"),0,0,240,320,0,0,0);
        // Anchor 20 is TOP|LEFT in MIDP Graphics, so introX - 240 moves the title from fully
        // off-screen to x 0.
        g.drawImage(loadImage("tm"), introX-240,20, 20);
        UiUtil.drawImageRegion(g, UiUtil.getImage("fmq"), (34)*((starFrame/2)%3), 0,34,30, 0,30+(introX-240),27);
        starFrame=starFrame==100?0:starFrame+1;
        if(introPhase>20&&(System.currentTimeMillis()%400>200))
            g.drawImage(UiUtil.getImage("ry"),120,250, 17);

        if(introPhase>20){
            cloudX += 8;
            if(cloudX >= 240) {
                cloudX = 0;}
            g.drawImage(loadImage("yun0"), 0-cloudX, 320 -loadImage("yun0").getHeight(), 0);
            g.drawImage(loadImage("yun1"), 0+cloudX, 320 -loadImage("yun1").getHeight(), 0);
            g.drawImage(loadImage("yun0"),  240-cloudX, 320 -loadImage("yun0").getHeight(), 0);
            g.drawImage(loadImage("yun1"), -240+cloudX, 320 -loadImage("yun1").getHeight(), 0);}
        else g.drawImage(UiUtil.getImage("fmq1"),240-introY,180, 20);
    }
    /**
     * Final-screen layout: full-screen "last" image, a 200-px caption and two 23-px soft-key marks
     * cut from "more".
     */
    private void drawLast(Graphics g){
        g.drawImage(loadImage("last"),0,0, 0);
        UiUtil.drawImageRegion(g,loadImage("more"),0,0,200,11,0,20,136);
        UiUtil.drawImageRegion(g,loadImage("more"),0,90,23,11,0,2,305);
        UiUtil.drawImageRegion(g,loadImage("more"),24,90,23,11,0,215,305);
    }
    private byte animTimer;
    private byte animFrame2;
    /**
     * Settings screen, state 16. Its two rows sit 60 px apart, so the highlight bar is at y 105
     * for optionIndex 0 and 165 for 1. The music and animation values are drawn at 110 and 170
     * from optionValues[1] and [2].
     */
    private void drawSettings(Graphics g) {
        drawBackground(g);
        animFrame2++;
        if(animFrame2>=8)
            animFrame2=0;
        if(animTimer<10) {
            ++animTimer;
        }

        if(animTimer / 2 < 1) {
            UiUtil.drawImageRegion(g, UiUtil.getImage("option2"), 0, 0, 52, 30, 0, 34, 105+30*optionIndex*2);
        } else if(animTimer / 2 < 2) {
            UiUtil.drawImageRegion(g, UiUtil.getImage("option2"), 52, 0, 101, 30, 0, 34, 105+30*optionIndex*2);
        } else {
            UiUtil.drawImageRegion(g, UiUtil.getImage("option2"), 153, 0, 173, 30, 0, 34, 105+30*optionIndex*2);
        }
        g.drawImage(loadImage("option1"), (137)-(animFrame2/2), 110+30*optionIndex*2, 0);
        g.drawImage(loadImage("option"), 197+(animFrame2/2),110+60*optionIndex,0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 162, 57,15, 0, 43, 110);
        UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 156+13*(optionValues[1]+1)+8, 57, 13, 0, 140, 110);
        UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 216, 57,15, 0, 43, 170);
        UiUtil.drawImageRegion(g, UiUtil.getImage("choice"), 0, 156+13*(optionValues[2]+1)+8, 57, 13, 0, 140, 170);
        //底部样式
        g.drawImage(UiUtil.getImage("kuang"), 0, 320 -UiUtil.getImage("kuang").getHeight(),0);
        UiUtil.drawImageRegion(g, UiUtil.getImage("pause"), 0, 0, 25, 13, 0, 12, 303);
    }

    /**
     * Exit only clears the loop flag. The loop stops at the end of the current frame, and run then
     * does the cleanup and calls midlet.quit.
     */
    private void requestExit() {
        stopLoop();
    }

    private void stopLoop() {
        running = false;
    }
}
