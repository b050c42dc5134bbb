/*
 * Runs the whole pinball screen: a loop in run() sleeps 50 ms and calls repaint, and each paint()
 * first refreshes KeyInput, then routes input through updateState and draws through a switch on
 * mode; within mode 0, phase selects the game stage and subState selects what fills the HUD strip
 * at the top. loadTables builds a level from the binary table resource into sprites, Marker
 * entities, the ClothSimulation table, waypoint strands with their ButtonState records, and
 * per-entity event rows. The TriggerListener callbacks and triggerDefaultEvents, which runs on
 * every game frame, test those rows with checkConditions and carry them out with applyEvent, which
 * changes scores, sprite states, timers and HUD scripts. runSequence and updateScreenTimer step
 * the HUD scripts, and high scores persist through RecordStorage. startLoading switches to mode 4
 * so that run() loads data while a helper thread keeps repainting.
 */
package unnamed;

import game.Pinball;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class PinballCanvas extends BaseCanvas implements Runnable, TriggerListener {

    /**
     * Shared by every instance and loaded only once, because the constructor skips loading when it
     * is already set; its ascent plus descent becomes Layout.lineHeight, which nearly every text
     * layout here multiplies by a line count.
     */
    public static Font2 font;
    /**
     * Every sprite of the level, in the order the table resource lists them. Conditions 2 and
     * actions 7 and 43 index it directly by position, findSprite scans it by spriteId, and slot 0
     * supplies the map size.
     */
    public Sprite[] sprites;
    /**
     * Indexed by the constraint index that table.addLink or addRing returned, so entities[e],
     * onEnter[e], onHit[e] and onExit[e] all describe the same table constraint; onTrigger passes
     * that index back in.
     */
    public Marker[] entities;
    /**
     * Stays null while loadTables reads the first shapes and is created only when a shape row
     * carries flag 3; segment shapes read before that point are not added to any table.
     */
    public ClothSimulation table;
    /**
     * Loop condition of run(); once it is false, the loop ends after its current 50 ms sleep.
     */
    public boolean running;
    /**
     * 页面在x方向上偏移值，用于控制窗口展示的游戏界面
     */
    public int offsetX;
    /**
     * 页面在y方向上的偏移值，用于控制窗口展示的游戏画面
     */
    public int offsetY;
    /**
     * 游戏背景地图的宽度值
     */
    public int mapWidth;
    /**
     * 游戏背景地图的高度值
     */
    public int mapHeight;
    /**
     * Type-4 sprite; engageFlippers and releaseFlippers move it only between states 0 and 1 and
     * leave any other state alone.
     */
    public Sprite leftFlipper;
    /**
     * Type-5 sprite in slot 0 and type-11 sprite in slot 1; engageFlippers(false) and
     * releaseFlippers(false) always move both together.
     */
    public Sprite[] rightFlippers = new Sprite[2];
    /**
     * Ball sprite whose screenX and screenY drive clampView; while ball.active is true,
     * stepPhysics and updateTimers do nothing. releaseImages sets it to null and startLevel
     * creates it again.
     */
    public TimedSprite ball;
    public boolean debugMode = false;
    /**
     * HUD animation drawn at the top centre. drawHeader and drawBanner take their done flags from
     * its drawFrame result, and loseBall switches it to sequence 8 after saving the old sequence
     * in savedHudCode.
     */
    public SpriteAnimation hud;
    /**
     * Page of paintStatus: 0 shows the ball number and score, 1 shows the stage text and total
     * wear.
     */
    public int statusStep;
    /**
     * Frame counter for the current HUD script step, compared against holdTime; phase 2 and
     * paintIntro reuse it for their own waits and reset it themselves.
     */
    public int statusTimer;
    /**
     * Each element is one HUD script: an Object[] of alternating opcode strings and argument
     * tables, taken from the first action list of each event row of entity -1253848971.
     * startSequence indexes it by script number in file order.
     */
    public Vector scripts = new Vector();
    /**
     * Read position inside the current script; nextSequenceArg returns the element here and moves
     * on by one slot, so each step consumes exactly two slots.
     */
    public int argIndex;
    /**
     * Opcode of the current HUD script step. paintHud and updateScreenTimer both switch on it, and
     * startLevel sets it to 23 before any script runs so that the header animation shows at once.
     */
    public byte scriptOp;
    /**
     * What the HUD strip shows: 0 script output, 1 stage progress, 4 stage selector, 5 slot reel,
     * 6 code game, 7 prompt, 8 stage name. Change it only through showScreen so that
     * previousScreen is kept.
     */
    public byte subState;
    /**
     * Screen that showScreen replaced; several finished mini-games return to it.
     */
    public byte previousScreen;
    /**
     * Frames spent in subState 1; updateScreenTimer leaves that screen after 50.
     */
    public int transitionTime = 0;
    /**
     * Index into scripts of the running HUD script; runSequence does nothing while it is negative
     * or past the end of the list.
     */
    public byte scriptIndex;
    /**
     * Script index before the last startSequence call; phase 6 restarts it after a drain during
     * bonus time.
     */
    public byte previousScriptIndex;
    /**
     * hud sequence saved by loseBall, restored when the drain banner in result stage 7 has
     * finished.
     */
    public int savedHudCode;
    /**
     * Set by drawBanner once the drain banner is done; paintResult then moves from stage 7 to
     * stage 0.
     */
    public boolean resultDone;
    public String messageText;
    /**
     * Text block built by showMessage; paintHint draws it and updateScreenTimer pages through its
     * lines.
     */
    public TextBlock message;
    /**
     * Frames the current message page has been shown; at 50, updateScreenTimer turns the page.
     */
    public int messageTimer;
    /**
     * True once the hud animation of an opcode-23 step has finished, which lets its hold count
     * start.
     */
    public boolean messageDone;
    /**
     * True after the last page of an opcode-24 message has been shown, which starts its hold
     * count.
     */
    public boolean messageShown;
    /**
     * Frames a script step stays after it is done; a negative value keeps the step until something
     * else starts a script.
     */
    public int holdTime;
    /**
     * Index into player.delays whose remaining seconds paintTimer shows for opcodes 25 and 45.
     */
    public byte messageIndex;
    /**
     * Per entity, the action lists that run for rows whose condition list in onExit passes or is
     * null; each row index is one slot.
     */
    public Object[][][] onEnter;
    /**
     * Per entity, the condition lists that triggerEvents tests row by row to choose between
     * onEnter and onHit.
     */
    public Object[][][] onExit;
    /**
     * Per entity, the action lists that run for rows whose condition list in onExit failed.
     */
    public Object[][][] onHit;
    /**
     * Action lists of row type 1, with one element per readEvents call that had rows. Element i
     * pairs with element i of soundEvents because both are appended together.
     */
    public Vector triggers;
    /**
     * Condition lists that match triggers element by element; triggerEvents with kind 1 tests
     * every element on each game frame.
     */
    public Vector soundEvents;
    /**
     * These three tables mirror onEnter, onExit and onHit for waypoint paths. They are indexed by
     * the path's position in the table resource and run when a ButtonState reports a change.
     */
    public Object[][][] onSwitchOn;
    public Object[][][] onSwitchOff;
    public Object[][][] onSwitchHit;
    /**
     * Mode before the last setMode call; handleSelector and handlePauseMenu return to it.
     */
    public byte previousMode;
    /**
     * Top-level screen that paint and updateState select on. 0 is the running table; 4 is the
     * loading screen, during which run() loads data instead of repainting.
     */
    public byte mode = 0;
    /**
     * Group number set by action 0 through setGate, which also clears gateValue and spawnTier;
     * conditions 0 and 15 compare against it.
     */
    public byte gateIndex;
    /**
     * Set by action 15, and to 20 by slot pick 1. Conditions 9 and 16 test it, and paintHud picks
     * the opcode-25 message from it.
     */
    public byte gateValue;
    /**
     * Set by action 16 and tested by conditions 10 and 17.
     */
    public byte spawnTier;
    /**
     * Option chosen in the exit dialog: 0 ends the application, 1 reloads the menus.
     */
    public byte exitChoice;
    /**
     * Stage of a game in mode 0: 0 play; 1, 8 and 11 waiting for launch; 2 game over; 3 name
     * entry; 4 match bonus; 5 ball-lost tally; 6 resume after a bonus-time drain; 9 the ready tour
     * of the table.
     */
    public byte phase;
    public byte introStage;
    /**
     * Shared cursor for checkConditions and applyEvent. Each resets it to 0 before walking its
     * list, so neither may be called from inside the other's loop.
     */
    private short eventArg;
    public byte altState;
    public byte canvasState;
    public byte pauseState;
    public byte menuStage;
    public byte exitStage;
    public byte loadState;
    public byte confirmState;
    /**
     * Duration of the last run() iteration in milliseconds, including its 50 ms sleep.
     */
    public long lastFrameMs;
    /**
     * Strip of digit images that drawImageText cuts apart; when it is null, numbers are drawn as
     * font text instead.
     */
    public Image numberImage;
    public Image commaImage;
    /**
     * Width of one digit cell in numberImage; paintHud also uses it to reserve room for the
     * timers.
     */
    public int digitWidth;
    public int digitHeight;
    public int commaWidth;
    /**
     * Free-camera coordinates, moved 6 pixels per run() iteration while a pan flag is set;
     * updateGame places the ball from them.
     */
    public int panY;
    public int panX;
    public boolean soundEnabled = true;
    public boolean focused = true;
    public Image cover;
    private Image[] logoImages;
    public SpriteAnimation transitionSprite;
    private int[] logoDurations;
    /**
     * Index of the splash logo being shown; reaching the logo count ends the splash.
     */
    private byte introFrame;
    private byte introTick;
    /**
     * Keeps the repaint thread started by startLoading alive; finishLoading clears it.
     */
    public boolean loaderRunning;
    /**
     * Chooses what loadInBackground loads and where finishLoading goes next: 0 loads a level and
     * opens mode 0, 1 loads the menus and opens mode 2, 2 loads the menus and opens mode 6, 3
     * loads the menus and then submits the score online.
     */
    public byte loadTarget;
    public boolean bobDown;
    public TextBlock hintText;
    public TextBlock helpText;
    /**
     * Horizontal text inset in pixels, used by dialogs and the name prompt.
     */
    public int margin = 6;
    public byte dialogStage;
    /**
     * Stage of the ball-lost tally in paintResult; loseBall starts it at 7 for the drain banner.
     */
    public byte resultStage;
    public String randomCode;
    /**
     * Frame counter for each match-bonus stage in paintCountdown.
     */
    public int countdownTick;
    public int resultTick;
    /**
     * First high-score row shown on ranking page 1; it steps by two.
     */
    public int scrollIndex;
    public int scrollTick;
    /**
     * Ranking page: 0 shows the heading, 1 shows the rows.
     */
    public int rankPage;
    /**
     * Edge that animateTable is sliding the view towards during the ready tour.
     */
    public byte slideState;
    public int slideTimer;
    public int labelTimer;
    public int targetSpriteIndex;
    public Marker[] markers;
    /**
     * Frames the intro text has been shown; loading of target 2 starts once it reaches 50.
     */
    public int fadeTimer;
    public MenuScreen menu;
    public AppBackdrop backdrop;
    public TurnController player;
    /**
     * Twenty slots that loadTables fills with -1; each root waypoint path then stores its id at
     * its own position.
     */
    public int[] wayPointFlags = new int[20];
    /**
     * Fifteen values read from the shape row with flag 1. startLevel uses them as three groups of
     * five, each a position pair followed by three more values, for one pinned particle and two
     * free particles.
     */
    public int[] levelCodes;
    /**
     * Number of strands the table was created for; it also sizes ballIds.
     */
    public int pathCount;
    /**
     * Fixed-point position given to body 0 while the free camera moves it; it is taken from the
     * body when the free camera starts.
     */
    public int cameraX = MathUtil.toFixed(225);
    public int cameraY = MathUtil.toFixed(375);
    /**
     * Velocity handed to body 0 when the free camera ends; scaled and shifted while key 1048576 is
     * held together with the camera keys.
     */
    public Vector2 launchVelocity = new Vector2(MathUtil.ONE * 5, MathUtil.ONE * 5);
    /**
     * Fixed-point plunger position; action 31 returns the ball there, and the launch animation is
     * drawn a few pixels up and to the left of it in screen space.
     */
    public final int plungerX = MathUtil.toFixed(118);
    public final int plungerY = MathUtil.toFixed(198);
    /**
     * Sprites of types 14 to 20, stored in slots 0 to 6.
     */
    public Sprite[] specials;
    /**
     * One entry per waypoint path, created only for root paths; entries for linked paths stay
     * null, so the callers check for null.
     */
    public ButtonState[] buttonStates;
    /**
     * Indexed by the strand number that addStrand returned; holds that path's ButtonState.limit,
     * which onTriggerExtra then uses as the index into buttonStates.
     */
    public int[] ballIds;
    public static String[] texts;
    public boolean promptDone;
    public Sprite timerSprite;
    public boolean selectPending;
    /**
     * Up to three entities with flag 5. handleInput switches their constraint kind to -1 while key
     * 1048576 is held and back to 3 on release.
     */
    public Marker[] holdMarkers;
    public int holdCount;
    public Image[] images;
    public SpriteAnimation overlaySprite;
    public AppPrompt promptBox;
    /**
     * Four sprites found by fixed sprite ids in loadTables; slot 0 starts in state 4.
     */
    public Sprite[] switches;
    /**
     * Static flags flipped by updateBlink: blinkOn changes about every six frames, pulseOn about
     * every two.
     */
    public static boolean blinkOn;
    public static boolean pulseOn;
    public int blinkStep;
    public int pulseStep;
    /**
     * Score saved when the game-over message ends; finishLoading submits it for target 3.
     */
    public int finalScore;
    public static PinballCanvas instance;
    public long now;
    public long frameStart;
    /**
     * True while play is halted by the settings overlay; most handlers of key 65536 check it first
     * so that one press is not handled twice.
     */
    public boolean interrupted;
    public boolean panLeft;
    public boolean panRight;
    public boolean panUp;
    public boolean panDown;
    /**
     * Fill colour of the HUD strip.
     */
    public int backColor;
    /**
     * Vertical bob of the arrow drawn by paintGame, moving between 0 and 5 pixels.
     */
    public int bobOffset;
    /**
     * Scroll offset for drawScrollingText; handleMenuSelect clears it on every selection move.
     */
    private int textOffset;
    public boolean loaded;
    public byte selectedRow;
    public byte selectStage;
    /**
     * Eight scores in falling order, with their names in the same slots; filled from the record
     * store or from defaultScores.
     */
    public int[] highScores;
    public String[] highScoreNames;
    /**
     * Added to selectedRow to limit how far handleOptions moves down the list of eight.
     */
    public int baseRank;
    /**
     * Fallback table that resetHighScores uses when no saved names exist.
     */
    public final int[] defaultScores;
    /**
     * Set by checkHighScore and cleared by paintCountdown before the game-over phase;
     * saveHighScore writes only while it is set.
     */
    public boolean newHighScore;
    /**
     * 1-based rank from checkHighScore; saveHighScore writes at insertIndex - 1.
     */
    public int insertIndex;
    /**
     * The three letters of the name being entered, starting as three copies of the alphabet's
     * first letter.
     */
    public StringBuffer nameBuffer;
    /**
     * Which of the three letters handleNameEntry edits.
     */
    public int nameCursor;
    /**
     * Position in the 27-character alphabet of the letter under the cursor.
     */
    public int charIndex;
    public int currentChar;
    public int cursorTimer;
    /**
     * Whether the letter under the cursor is drawn on this frame.
     */
    public boolean cursorOn;
    public static String pinballUrl;
    public static String onlineUrl;
    /**
     * True unless the first online app property is missing, "0" or empty; handleMenuSelect skips
     * menu item 4 when it is false.
     */
    public boolean onlineEnabled;
    public byte textStage;
    public byte textTimer;
    public boolean textBlink;
    public int pickIndex;
    /**
     * Nine symbols; each code value from 0 to 8 picks one.
     */
    public final String[] codeSymbols;
    /**
     * Six random code values from chooseCodes.
     */
    public int[] codeValues;
    /**
     * Number of code symbols shown so far; it grows by one every 20 frames.
     */
    public int revealCount;
    /**
     * Position of a value that occurs three or more times, as found by hasMatch.
     */
    public int matchIndex;
    public byte codeStage;
    public int stepTimer;
    public int holdTimer;
    public byte bannerStage;
    public int bannerTimer;
    public String promptText;
    /**
     * Sound handle created by createBallStart and replaced in showNotify.
     */
    public SoundHandle sound;
    public SoundHandle pendingSound;
    public SoundHandle[] sounds;
    /**
     * Current group of the drop animation, from 0 to 10.
     */
    public int dropIndex;
    /**
     * Frames since the last group step; groups advance every third frame.
     */
    public int dropTimer;
    /**
     * Steps waited at either end before the sweep reverses.
     */
    public int dropPause;
    /**
     * Sweep direction of animateDrop.
     */
    public boolean dropForward;

    /**
     * Loads resources in dependency order. The font comes first because Layout.lineHeight must
     * exist before any text is laid out. Texts, saved scores and app properties follow, then the
     * logos, which call setMode(5) before menu exists; that works because setMode does nothing
     * extra for mode 5. menu and player are built before loadSettings and the sound handle, and
     * instance is set last.
     */
    public PinballCanvas() {
        backColor = 6752007;
        textOffset = 0;
        highScores = new int[8];
        highScoreNames = new String[8];
        defaultScores = new int[]{50000000, 20000000, 10000000, 7000000, 5000000, 3000000, 2000000, 1000000};
        // Default name made of three copies of the alphabet's first letter; resetName rebuilds the
        // same value for each new entry.
        nameBuffer = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)
                + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)
                + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1));
        cursorOn = true;
        codeSymbols = new String[]{"J", "Q", "K", "JJ", "QQ", "KK", "JJJ", "QQQ", "KKK"};
        revealCount = 1;
        dropForward = true;
        // Only the first instance reads the font resource; later instances reuse the static font
        // and its line height.
        if (font == null) {
            font = new Font2(new DataInputStream(getClass().getResourceAsStream("/res/font.ssf")));
            Layout.lineHeight = font.ascent + font.descent;
        }
        // Eleven lines per page, recomputed on every construction from the shared line height.
        Layout.pageHeight = 11 * Layout.lineHeight;
        loadLanguage();
        loadHighScores();
        loadProperties();
        KeyInput.reset();
        loadLogo();
        menu = new MenuScreen(this);
        player = new TurnController(this);
        loadSettings();
        createBallStart();
        System.gc();
        instance = this;
    }

    private final void loadLanguage() {
        texts = new ResourceStringLoader().loadStrings("/res/txt.lang");
    }

    /**
     * Maps each id to texts[id] in order, so the result has the same length as ids. texts must
     * already be loaded, and an id outside texts throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] lookupTexts(int[] ids) {
        String[] result = new String[ids.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = texts[ids[i]];
        }
        return result;
    }

    @Override
    public final void paint(Graphics g) {
        now = System.currentTimeMillis();
        frameStart = now;
        KeyInput.update();
        try {
            if (super.paintSystem(g)) {
                return;
            }
            updateState();
            switch (mode) {
                case 0:
                    paintGame(g);
                    break;
                case 1:
                    // The settings overlay in mode 1 draws the table backdrop and clears the HUD
                    // strip before the menu draws on top; the strip is 51 pixels tall when
                    // subState 7 uses the taller prompt area, otherwise 27.
                    backdrop.paint(g);
                    g.setColor(backColor);
                    if (subState != 7) {
                        g.setClip(0, 0, 128, 27);
                        g.fillRect(0, 0, 128, 27);
                    } else {
                        g.setClip(0, 0, 128, 51);
                        g.fillRect(0, 0, 128, 51);
                    }
                    menu.paintSettings(g);
                    break;
                case 2:
                    menu.paintInfo(g);
                    break;
                case 3:
                    menu.paintMessage(g, exitChoice);
                    break;
                case 4:
                    menu.paintState(g);
                    // Once the progress bar reaches 100 and loadInBackground has set loaded, a
                    // level (target 0) waits for a key by setting loadState 2; other targets
                    // finish at once.
                    if (menu.loadProgress >= 100 && loaded) {
                        if (loadTarget == 0) {
                            loadState = 2;
                        } else {
                            finishLoading();
                        }
                    }
                    break;
                case 5:
                    paintSplash(g);
                    break;
                case 6:
                    menu.adjustLayout(g);
                    break;
                case 7:
                    menu.paintHelp(g);
                    break;
                case 8:
                    menu.paintAboutMenu(g);
                    break;
                case 9: {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    final TextBlock sampleText = new TextBlock(texts[ResourceIds.SOUND_QUESTION], 128 - margin * 2,
                            Layout.lineHeight, 10, Layout.font, true, MenuScreen.font);
                    sampleText.setStyle((byte) 3, 16777215, 0, 0);
                    sampleText.paint(g, margin, (160 - sampleText.lines.length * Layout.lineHeight) / 2);
                    menu.drawButton(g, texts[ResourceIds.YES_TEXT], texts[ResourceIds.NO_TEXT], 3, 113, 148);
                    break;
                }
                case 10:
                    menu.paintScores(g);
                    break;
                // Intro text, 85 pixels wide at x 21; once fadeTimer passes 50, the menus start
                // loading as target 2.
                case 11: {
                    final TextBlock helpText = new TextBlock(texts[ResourceIds.INTRO_TEXT], 85, Layout.lineHeight, 10,
                            Layout.font, true, font);
                    helpText.setStyle((byte) 3, 16777215, 0, 0);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    helpText.paint(g, 21, (160 - helpText.lines.length * Layout.lineHeight) / 2);
                    if (fadeTimer < 50) {
                        fadeTimer++;
                        break;
                    }
                    startLoading((byte) 2);
                    break;
                }
                case 12:
                    menu.paintOptionsMenu(g);
                    break;
                // Transition screen: when transitionSprite reports its last frame, splash mode
                // starts; the loop then paints every other row of the 27-pixel band at y 115 in a
                // second colour, which gives stripes.
                case 13: {
                    g.setClip(0, 0, 128, 160);
                    g.setColor(6752007);
                    g.fillRect(0, 0, 128, 160);
                    g.setColor(0);
                    g.fillRect(0, 115, 128, 27);
                    if (transitionSprite != null && transitionSprite.drawFrame(g, 64, 115)) {
                        setMode((byte) 5);
                    }
                    for (int i = 0; i < 27; i++) {
                        if (i % 2 == 0) {
                            g.setClip(0, 0, 128, 160);
                            g.setColor(6291456);
                            g.fillRect(0, 115 + i, 128, 1);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Restores the full-screen clip for the next frame and for the cheat label.
            g.setClip(0, 0, 128, 160);
        } catch (final Exception e) {
            log("paint error!!!");
            e.printStackTrace();
        }
        // Debug label, drawn at y 70 only while player.cheat is on.
        g.setColor(65467);
        g.setFont(Font.getFont(64, 0, 8));
        if (player != null && player.cheat) {
            g.drawString("CHEAT", 0, 70, 0);
        }
    }

    /**
     * Input step of paint(), run before drawing on each frame. In mode 0 it dispatches on phase,
     * otherwise on mode, and several branches return right after a mode change so nothing else
     * reads that frame's keys.
     */
    private final void updateState() {
        switch (mode) {
            case 0:
                switch (phase) {
                    case 0:
                        // Flipper and cheat input needs the ball, which exists only after
                        // startLevel; the stage selector in subState 4 reads the arrow keys as
                        // well.
                        if (ball != null) {
                            handleInput();
                        }
                        if (subState == 4) {
                            handleSelectorInput();
                        }
                        break;
                    case 1:
                    case 8:
                    case 11:
                        handleTitleInput();
                        break;
                    case 2:
                    case 4:
                    case 5:
                        // In these phases only key 65536 does anything, opening settings;
                        // interrupted stops a held key from reopening them.
                        if (KeyInput.isPressed(65536) && !interrupted) {
                            interrupted = true;
                            setMode((byte) 1);
                        }
                        break;
                    case 3:
                        if (KeyInput.isPressed(65536) && !interrupted) {
                            interrupted = true;
                            setMode((byte) 1);
                            return;
                        }
                        // Letter editing begins only after paintIntro has reached stage 2.
                        if (introStage == 2) {
                            handleNameEntry();
                        }
                        break;
                    case 9:
                        handlePauseInput();
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                menu.handleNavigation();
                return;
            case 2:
                handleMenuSelect();
                return;
            case 3:
                handlePauseMenu();
                return;
            case 4:
                // A loaded level waits here for key 1048576 after paint() has set loadState 2.
                if (loadState == 2 && KeyInput.isPressed(1048576)) {
                    finishLoading();
                    return;
                }
                break;
            case 5:
                return;
            case 6:
                if (confirmState == 1) {
                    handleStart();
                    return;
                }
                break;
            case 7:
                handleSelector();
                return;
            case 8:
                handleSelector();
                return;
            // Either answer to the sound question sets soundEnabled and moves on to mode 6.
            case 9:
                if (KeyInput.isPressed(65536)) {
                    soundEnabled = true;
                    setMode((byte) 6);
                    if (sound != null) {
                        return;
                    }
                    break;
                }
                if (KeyInput.isPressed(131072)) {
                    soundEnabled = false;
                    setMode((byte) 6);
                    if (sound != null) {
                        return;
                    }
                }
                break;
            case 10:
                handleOptions();
                break;
            case 11:
                // Key 1048576 starts loading early; otherwise loading starts once fadeTimer
                // reaches 50.
                if (KeyInput.isPressed(1048576)) {
                    startLoading((byte) 2);
                }
                if (fadeTimer < 50) {
                    fadeTimer++;
                    return;
                }
                startLoading((byte) 2);
                return;
            case 12:
                menu.handleSelect();
                return;
            default:
                break;
        }
    }

    /**
     * Builds a level on the run() thread through loadInBackground. resetLevelState must come
     * first: it replaces player and sets table to null, which lets loadTables create a fresh
     * table. The backdrop is made after the tables and initialised after the ball exists, and the
     * particles come last because they use both the table and the levelCodes read with it.
     */
    private final void startLevel() throws Exception {
        resetLevelState();
        loadTables();
        backdrop = new AppBackdrop(this);
        showMessage(texts[ResourceIds.READY_TEXT]);
        // Phase 9 is the ready tour: paintGame slides the view with animateTable and runs
        // animateDrop until handlePauseInput sees key 1048576.
        phase = 9;
        slideState = 0;
        dropIndex = 0;
        dropTimer = 0;
        dropPause = 0;
        dropForward = true;
        createBall();
        backdrop.init();
        // Each group of five levelCodes is a position pair plus three more values, all converted
        // to fixed point; group 0 becomes a pinned particle, groups 1 and 2 become free particles.
        table.addPinnedParticle(new Vector2(MathUtil.toFixed(levelCodes[0]), MathUtil.toFixed(levelCodes[1])),
                MathUtil.toFixed(levelCodes[2]), MathUtil.toFixed(levelCodes[3]), MathUtil.toFixed(levelCodes[4]));
        table.addFreeParticle(new Vector2(MathUtil.toFixed(levelCodes[5]), MathUtil.toFixed(levelCodes[6])),
                MathUtil.toFixed(levelCodes[7]), MathUtil.toFixed(levelCodes[8]), MathUtil.toFixed(levelCodes[9]));
        table.addFreeParticle(new Vector2(MathUtil.toFixed(levelCodes[10]), MathUtil.toFixed(levelCodes[11])),
                MathUtil.toFixed(levelCodes[12]), MathUtil.toFixed(levelCodes[13]), MathUtil.toFixed(levelCodes[14]));
        // Shows the header animation straight away, before any script step has run.
        scriptOp = 23;
        if (hud != null) {
            hud.setSequence(0);
        }
        // Static debug drawing switches of ClothSimulation; only velocities stay on.
        ClothSimulation.showBounds = false;
        ClothSimulation.showLabels = false;
        ClothSimulation.showVelocities = true;
        ClothSimulation.showOverlay = false;
    }

    /**
     * Drops image and sprite references before a load so that the garbage collector can reclaim
     * them. startLoading calls it, and the hud's owner loses its animation too, so it no longer
     * refers to the released hud.
     */
    private final void releaseImages() {
        numberImage = null;
        cover = null;
        ball = null;
        if (hud != null) {
            hud.owner.animation = null;
        }
        hud = null;
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i].image = null;
            }
        }
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }
        images = null;
        overlaySprite = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Reads the whole level from /res/table.cdb in one pass: the entity count, a table of images,
     * each sprite with its collision shapes and their event rows, and then the waypoint paths,
     * which a second pass assembles into strands. All previous tables are replaced first; any read
     * error is printed and leaves the level partly built.
     */
    private final void loadTables() {
        ballIds = null;
        buttonStates = null;
        onEnter = null;
        onHit = null;
        onExit = null;
        onSwitchOn = null;
        onSwitchHit = null;
        onSwitchOff = null;
        triggers = null;
        soundEvents = null;
        // triggers and soundEvents must exist before readEvents appends to them.
        triggers = new Vector();
        soundEvents = new Vector();
        // Fixed capacities: 15 level codes, 7 special sprites, 3 hold markers and 4 switches.
        levelCodes = new int[15];
        specials = new Sprite[7];
        holdMarkers = new Marker[3];
        holdCount = 0;
        switches = null;
        switches = new Sprite[4];
        try {
            DataInputStream dios = new DataInputStream(getClass().getResourceAsStream("/res/table.cdb"));
            // Sizes the entity and event arrays; every constraint index the table returns must
            // stay below this count.
            int entityCount = dios.readInt();
            onEnter = new Object[entityCount][][];
            onHit = new Object[entityCount][][];
            onExit = new Object[entityCount][][];
            entities = new Marker[entityCount];
            // Each image is loaded once by name into the Hashtable; sprites then refer to images
            // by their position in this list.
            short imageCount = dios.readShort();
            byte[] imageTypes = new byte[imageCount];
            String[] imageNames = new String[imageCount];
            Hashtable imagesByName = new Hashtable();
            for (int i1 = 0; i1 < imageCount; i1++) {
                imageTypes[i1] = dios.readByte();
                imageNames[i1] = dios.readUTF();
                AppBackdrop.loadImage(imagesByName, imageNames[i1]);
            }
            short spriteCount = dios.readShort();
            sprites = new Sprite[spriteCount];
            for (int i1 = 0; i1 < spriteCount; i1++) {
                int spriteId = dios.readInt();
                byte imageIndex = dios.readByte();
                // imageIndex selects both the image type byte and the name used to fetch the
                // loaded image.
                Sprite s = new Sprite(spriteId, imageTypes[imageIndex], (Image) imagesByName.get(imageNames[imageIndex]), this);
                // The first sprite is the background. Its image size becomes the map size, or 240
                // by 415 when it has no image, and clampView and animateTable use these bounds.
                if (i1 == 0) {
                    if (s.image != null) {
                        mapHeight = s.image.getHeight();
                        mapWidth = s.image.getWidth();
                    } else {
                        mapHeight = 415;
                        mapWidth = 240;
                    }
                }
                // Type-12 sprites also get an image attached by name.
                if (s.type == 12) {
                    AppBackdrop.attachImage(s, imageNames[imageIndex]);
                }
                switch (s.type) {
                    case 14:
                        specials[0] = s;
                        break;
                    case 15:
                        specials[1] = s;
                        break;
                    case 16:
                        specials[2] = s;
                        break;
                    case 17:
                        specials[3] = s;
                        break;
                    case 18:
                        specials[4] = s;
                        break;
                    case 19:
                        specials[5] = s;
                        break;
                    case 20:
                        specials[6] = s;
                        break;
                    case 30:
                        timerSprite = s;
                        break;
                    default:
                        break;
                }
                // Collidable sprites start in state 2, the state that handlePauseInput restores
                // later.
                if (s.isCollidable()) {
                    s.setState((byte) 2);
                }
                // A shift from 0 to 3 gives a tick of 1, 2, 4 or 8 (shift 2 gives 4); shifts above
                // 3 fall back to a tick of 2.
                byte scaleShift = dios.readByte();
                if (scaleShift <= 3) {
                    s.tick = 1 << scaleShift;
                } else {
                    s.tick = 2;
                }
                // Position read as two shorts and passed together with the tick.
                s.setPosition(dios.readShort(), dios.readShort(), s.tick);
                switch (s.type) {
                    case 4:
                        leftFlipper = s;
                        break;
                    case 5:
                        rightFlippers[0] = s;
                        break;
                    case 11:
                        rightFlippers[1] = s;
                        break;
                    default:
                        break;
                }
                // Four sprites picked by fixed ids become the switches; the first starts in state
                // 4.
                switch (s.spriteId) {
                    case -1887189736:
                        switches[0] = s;
                        switches[0].setState((byte) 4);
                        break;
                    case -1245321673:
                        switches[2] = s;
                        break;
                    case 130922410:
                        switches[1] = s;
                        break;
                    case 1932273751:
                        switches[3] = s;
                        break;
                    default:
                        break;
                }
                // Each shape is an id, a kind byte (0 segment, 1 ring), a flag byte and its event
                // rows.
                byte shapeCount = dios.readByte();
                short left = 0;
                short top = 0;
                short width = 0;
                short height = 0;
                for (int ci = 0; ci < shapeCount; ci++) {
                    int e = 0;
                    int id = dios.readInt();
                    switch (dios.readByte()) {
                        case 0: {
                            short x1 = dios.readShort();
                            short y1 = dios.readShort();
                            short x2 = dios.readShort();
                            short y2 = dios.readShort();
                            // Before the table exists, a segment is not added. Its two corners are
                            // kept instead, with width and height holding the second corner rather
                            // than a size, and e stays 0, so the segment's Marker lands in slot 0.
                            // The flag-3 case below then creates the table from these corners.
                            if (table != null) {
                                e = table.addLink(new Vector2(MathUtil.toFixed(x1), MathUtil.toFixed(y1)),
                                        new Vector2(MathUtil.toFixed(x2), MathUtil.toFixed(y2)));
                                break;
                            }
                            // the table is created later from these first bounds
                            left = x1;
                            width = x2;
                            top = y1;
                            height = y2;
                            break;
                        }
                        case 1: {
                            short cx = dios.readShort();
                            short cy = dios.readShort();
                            // The stored value is halved before use, so 20 gives a ring of radius
                            // 10.
                            int radius = dios.readShort() >> 1;
                            e = table.addRing(new Vector2(MathUtil.toFixed(cx), MathUtil.toFixed(cy)),
                                    MathUtil.toFixed(radius));
                            break;
                        }
                        default:
                            break;
                    }
                    entities[e] = new Marker(id, this, e);
                    // Flag byte: 1 activates the constraint and reads the 15 levelCodes as decimal
                    // strings; 2 only activates; 3 creates the table and adds the bounds segment;
                    // 4 and 5 set constraint kinds 2 and 3, and 5 also registers a hold marker.
                    switch (dios.readByte()) {
                        case 1:
                            table.setConstraintActive(e, true);
                            for (int k = 0; k < levelCodes.length; k++) {
                                levelCodes[k] = Integer.parseInt(dios.readUTF());
                            }
                            break;
                        case 2:
                            table.setConstraintActive(e, true);
                            break;
                        case 3:
                            pathCount = dios.readByte();
                            TimedSprite.speedTier = dios.readByte();
                            // The table is sized by the entity count and by the strand count read
                            // just before. The bounds segment from the earlier shape is added now,
                            // and e becomes its index so that the event rows below attach to it.
                            table = new ClothSimulation(1, entityCount, 1, 2, pathCount, this);
                            e = table.addLink(new Vector2(MathUtil.toFixed(left), MathUtil.toFixed(top)),
                                    new Vector2(MathUtil.toFixed(width), MathUtil.toFixed(height)));
                            // One slot per strand for the ButtonState lookup in onTriggerExtra.
                            ballIds = new int[pathCount];
                            // togglePause flips a static pause state; here it runs once, right
                            // after the table is created.
                            ClothSimulation.togglePause();
                            break;
                        case 4:
                            table.setConstraintKind(e, (byte) 2);
                            break;
                        case 5:
                            table.setConstraintKind(e, (byte) 3);
                            holdMarkers[holdCount] = entities[e];
                            holdCount++;
                            break;
                        default:
                            break;
                    }
                    // Event rows always follow the flag byte, even for shapes with flag 0.
                    readEvents(e, dios, 0);
                }
                sprites[i1] = s;
            }
            // Waypoint section. Each path has a 13-int header in wpi[i][0] (id, root marker, start
            // value, end value, up to eight linked ids, own index), fixed-point x,y coordinates in
            // wpi[i][1], and per-point values in wpa[i].
            short wip = dios.readShort();
            onSwitchOn = new Object[wip][][];
            onSwitchOff = new Object[wip][][];
            onSwitchHit = new Object[wip][][];
            buttonStates = new ButtonState[wip];
            int[][][] wpi = new int[wip][2][];
            int[][] wpa = new int[wip][];
            byte[] btype = new byte[wip];
            for (int i = 0; i < wip; i++) {
                wpi[i][0] = new int[13];
                int id = dios.readInt();
                wpi[i][0][0] = id;
                wpi[i][0][12] = i;
                // One byte per path is read and discarded.
                dios.readByte();
                byte rootFlag = dios.readByte();
                // A root flag of 0 marks a root path and is stored as 0; any other flag is stored
                // as -1, and that path serves only as a link target.
                if (rootFlag == 0) {
                    wpi[i][0][1] = rootFlag;
                } else {
                    wpi[i][0][1] = -1;
                }
                wpi[i][0][2] = Integer.parseInt(dios.readUTF());
                wpi[i][0][3] = Integer.parseInt(dios.readUTF());
                // The eight linked ids are kept only for root paths; for other paths the strings
                // are still read so that the stream stays aligned.
                for (int j = 0; j < 8; j++) {
                    if (wpi[i][0][1] == 0) {
                        wpi[i][0][j + 4] = Integer.parseInt(dios.readUTF());
                    } else {
                        wpi[i][0][j + 4] = -1;
                        dios.readUTF();
                    }
                }
                // Path type byte: later, 1 and 2 switch off strand state channels 1 and 0.
                btype[i] = dios.readByte();
                // The event rows of path i go into the onSwitch tables at index i.
                readEvents(i, dios, 1);
                int pointCount = dios.readInt();
                if (pointCount == 0) {
                    log("wayPoint export error " + id);
                }
                // long paths keep only every fifth point
                if (pointCount > 20) {
                    wpi[i][1] = new int[pointCount / 5 * 2];
                    wpa[i] = new int[pointCount / 5];
                } else {
                    wpi[i][1] = new int[pointCount * 2];
                    wpa[i] = new int[pointCount];
                }
                // Values ramp linearly from the start value to the end value. With start 0, end 10
                // and five slots, the step is 10 / 5 = 2, giving 0, 2, 4 and 6, with the end value
                // 10 forced into the last slot.
                int sx = MathUtil.toFixed(wpi[i][0][2]);
                int sy = MathUtil.toFixed(wpi[i][0][3]);
                int diff = MathUtil.divide(sy - sx, MathUtil.toFixed(wpa[i].length));
                for (int j = 0; j < wpa[i].length; j++) {
                    if (j == 0) {
                        wpa[i][j] = sx;
                    } else if (j == wpa[i].length - 1) {
                        wpa[i][j] = sy;
                    } else {
                        wpa[i][j] = wpa[i][j - 1] + diff;
                    }
                }
                // Both shorts of every point are always read to keep the stream aligned; for long
                // paths only every fifth point is stored.
                int internal_i = 0;
                for (int j = 0; j < pointCount; j++) {
                    if (pointCount > 20) {
                        if (j % 5 == 0) {
                            // The fifth-point candidates can outnumber the slots: with 23 points,
                            // j = 0, 5, 10 and 15 fill the 8 coordinates, and j = 20 is read and
                            // dropped.
                            if (internal_i < wpi[i][1].length - 1) {
                                wpi[i][1][internal_i] = MathUtil.toFixed(dios.readShort());
                                internal_i++;
                                wpi[i][1][internal_i] = MathUtil.toFixed(dios.readShort());
                                internal_i++;
                            } else {
                                dios.readShort();
                                dios.readShort();
                            }
                        } else {
                            dios.readShort();
                            dios.readShort();
                        }
                    } else {
                        wpi[i][1][internal_i] = MathUtil.toFixed(dios.readShort());
                        internal_i++;
                        wpi[i][1][internal_i] = MathUtil.toFixed(dios.readShort());
                        internal_i++;
                    }
                }
            }
            // Cleared before the strand pass so that slots of non-root paths keep -1.
            for (int k = 0; k < wayPointFlags.length; k++) {
                wayPointFlags[k] = -1;
            }
            int indexCount = 0;
            // Second pass: each root path becomes one strand, built from its own coordinates and
            // values followed by those of each linked path, in the order of its eight link ids.
            // Linked paths never get a strand of their own.
            for (int i = 0; i < wpi.length; i++) {
                int arrayID = 0;
                int a = 0;
                // Scratch buffers prefilled with -1 hold up to 200 values and 400 coordinates;
                // entries still at -1 mark the unused tail.
                int[] points = new int[200];
                int[] indices = new int[400];
                for (int k = 0; k < indices.length; k++) {
                    indices[k] = -1;
                }
                for (int k = 0; k < points.length; k++) {
                    points[k] = -1;
                }
                if (wpi[i][0][1] == 0) {
                    wayPointFlags[i] = wpi[i][0][0];
                    buttonStates[wpi[i][0][12]] = new ButtonState(wpi[i][0][0], wpi[i][0][12]);
                    for (int j = 0; j < wpi[i][1].length; j++) {
                        indices[a] = wpi[i][1][j];
                        a++;
                    }
                    for (int j = 0; j < wpa[i].length; j++) {
                        points[arrayID] = wpa[i][j];
                        arrayID++;
                    }
                    // append the linked paths
                    for (int j = 0; j < 8; j++) {
                        if (wpi[i][0][j + 4] != -1) {
                            for (int k = 0; k < wpi.length; k++) {
                                if (wpi[k][0][0] == wpi[i][0][j + 4]) {
                                    for (int l = 0; l < wpi[k][1].length; l++) {
                                        indices[a] = wpi[k][1][l];
                                        a++;
                                    }
                                    for (int l = 0; l < wpa[k].length; l++) {
                                        points[arrayID] = wpa[k][l];
                                        arrayID++;
                                    }
                                }
                            }
                        }
                    }
                    // The coordinate count decides the value count: each point has two
                    // coordinates, so 10 coordinates keep 5 values.
                    int count = 0;
                    for (int k = 0; k < indices.length; k++) {
                        if (indices[k] != -1) {
                            count++;
                        }
                    }
                    int[] trimmed = new int[count];
                    int[] trimmedPoints = new int[count / 2];
                    for (int k = 0; k < trimmed.length; k++) {
                        trimmed[k] = indices[k];
                    }
                    for (int k = 0; k < trimmedPoints.length; k++) {
                        trimmedPoints[k] = points[k];
                    }
                    // addStrand returns the strand number. ballIds maps it to the path's
                    // ButtonState limit, and stamp keeps it so that action 9 can address the
                    // strand later.
                    int buttonId = table.addStrand(trimmed, trimmedPoints);
                    ballIds[buttonId] = buttonStates[wpi[i][0][12]].limit;
                    buttonStates[wpi[i][0][12]].stamp = buttonId;
                    // indexCount counts root paths in the order their strands were added and
                    // serves as the strand number here.
                    switch (btype[i]) {
                        case 1:
                            table.setStrandState(indexCount, 1, false);
                            break;
                        case 2:
                            table.setStrandState(indexCount, 0, false);
                            break;
                        default:
                            break;
                    }
                    indexCount++;
                }
            }
            dios.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void createBall() {
        ball = new TimedSprite(-1, -1, (byte) 7, this);
    }

    /**
     * Advances the table one step per frame unless the ball is active; while the table is paused,
     * key 32 steps it once per press.
     */
    private final void stepPhysics() {
        if (!ball.active) {
            if (!table.isPaused()) {
                table.step();
                return;
            }
            if (KeyInput.isPressed(32)) {
                table.step();
            }
        }
    }

    @Override
    public final void run() {
        try {
            while (running) {
                long time = System.currentTimeMillis();
                if (!isSuspended()) {
                    switch (mode) {
                        case 0:
                            // Only one pan direction applies per iteration, checked in the order
                            // left, right, up, down, each moving 6 pixels.
                            if (player.freeCamera) {
                                if (panLeft) {
                                    panX -= 6;
                                    break;
                                }
                                if (panRight) {
                                    panX += 6;
                                    break;
                                }
                                if (panUp) {
                                    panY -= 6;
                                    break;
                                }
                                if (panDown) {
                                    panY += 6;
                                }
                            }
                            break;
                        case 4:
                            // loadInBackground sets loaded, so each startLoading call leads to one
                            // load.
                            if (!loaded) {
                                loadInBackground();
                            }
                            break;
                        default:
                            break;
                    }
                }
                if (mode != 4) {
                    repaint();
                }
                Thread.sleep(50L);
                lastFrameMs = System.currentTimeMillis() - time;
            }
        } catch (Exception e) {
            log("run error!!!");
            e.printStackTrace();
        }
    }

    /**
     * Per-frame game logic, called by paintGame in phase 0 while play is not interrupted and the
     * ball is in play. The physics step comes before the view is clamped and before the frame's
     * default events are evaluated, so conditions see positions from this step; delay timers tick
     * only while the ball is not active.
     */
    private final void updateGame() {
        if (ball != null) {
            // moves counts up to 5 while muted; streak counts to 5 while ready, then clears ready
            // and resets the kind of every marker to 0.
            if (player.muted && player.moves < 5) {
                player.moves++;
            }
            if (player.ready) {
                if (player.streak < 5) {
                    player.streak++;
                } else {
                    player.streak = 0;
                    player.ready = false;
                    if (markers != null) {
                        for (int i = 0; i < markers.length; i++) {
                            markers[i].kind = 0;
                        }
                    }
                }
            }
            if (player.freeCamera) {
                ball.setPosition(panY, panX);
            }
            stepPhysics();
            ball.updateSpeedTier();
            clampView();
            triggerDefaultEvents();
            if (ball != null && !ball.active) {
                updateTimers();
            }
        }
        updateScreenTimer();
        updateBlink();
        Sprite s;
        // When player.done is set and the sprite with this id is visible, the stage selector
        // opens; action 31 sets done and hides that sprite.
        if (player != null && player.done && (s = findSprite(-1754547419)) != null && s.visible) {
            player.done = false;
            showScreen((byte) 4);
        }
    }

    @Override
    public final void hideNotify() {
        if (mode == 0 || mode == 1 && (pauseState == 0 || pauseState == 2)) {
            interrupted = true;
            setMode((byte) 1);
        }
    }

    @Override
    public final void showNotify() {
        try {
            if (soundEnabled && (!interrupted && mode == 3 || mode == 2 || mode == 6 || mode == 8 || mode == 7
                    || mode == 12 || mode == 10 || mode == 99)) {
                try {
                    if (sound != null) {
                        sound.player.realize();
                        sound.player.prefetch();
                    }
                    sound = null;
                    pendingSound = null;
                    if (sound == null) {
                        sound = new SoundHandle();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void keyPressed(int keycode) {
        super.keyPressed(keycode);
        KeyInput.pressKey(Math.abs(keycode));
    }

    @Override
    public final void keyReleased(int keycode) {
        super.keyReleased(keycode);
        KeyInput.releaseKey(Math.abs(keycode));
    }

    /**
     * Game-frame input, checked in this order: the cheat toggle, pause, the cheat-only free
     * camera, both flipper sides, hold markers and the cheat stage keys. Several branches return
     * early and skip everything after them.
     */
    private final void handleInput() {
        // The four-key sequence toggles cheat mode, which the CHEAT label in paint() shows.
        if (KeyInput.matchSequence(new int[]{32, 128, 128, 32})) {
            player.cheat = !player.cheat;
        }
        // Key 65536 toggles pause: while interrupted it returns to mode 0, otherwise it sets
        // interrupted and opens settings.
        if (KeyInput.isPressed(65536)) {
            if (interrupted) {
                interrupted = false;
                setMode((byte) 0);
                return;
            }
            interrupted = true;
            setMode((byte) 1);
            return;
        }
        // Starting the free camera pauses the table and takes body 0's position; ending it
        // unpauses the table and hands launchVelocity to body 0.
        if (player.cheat && KeyInput.isPressed(32768)) {
            if (!player.freeCamera) {
                player.freeCamera = true;
                ClothSimulation.togglePause();
                cameraX = table.getBodyPosition(0).x;
                cameraY = table.getBodyPosition(0).y;
            } else {
                player.freeCamera = false;
                ClothSimulation.togglePause();
                setLaunchVelocity(launchVelocity);
            }
        }
        if (player.freeCamera) {
            // With key 1048576 held, the arrow keys edit launchVelocity (factors 0.9 and 1.1, or 4
            // units up or down); otherwise they move body 0 by 4 units sideways or 2 units
            // vertically.
            if (KeyInput.isHeld(1048576)) {
                if (KeyInput.isHeld(4)) {
                    launchVelocity.extend(MathUtil.parse("0.9"));
                }
                if (KeyInput.isHeld(8)) {
                    launchVelocity.extend(MathUtil.parse("1.1"));
                }
                if (KeyInput.isHeld(1)) {
                    launchVelocity.addY(-MathUtil.ONE * 4);
                }
                if (KeyInput.isHeld(2)) {
                    launchVelocity.addY(MathUtil.ONE * 4);
                }
            } else {
                if (KeyInput.isHeld(4)) {
                    cameraX -= MathUtil.ONE * 4;
                }
                if (KeyInput.isHeld(8)) {
                    cameraX += MathUtil.ONE * 4;
                }
                if (KeyInput.isHeld(1)) {
                    cameraY -= MathUtil.ONE * 2;
                }
                if (KeyInput.isHeld(2)) {
                    cameraY += MathUtil.ONE * 2;
                }
                table.moveBody(0, new Vector2(cameraX, cameraY));
                ball.updateSpeedTier();
            }
        }
        // A random 0 or 1, used only when mirrored with a centre key held, to pick which side
        // reacts this frame.
        int isOdd = Math.abs(player.random.nextInt()) % 2;
        // Left side: keys 4, 1048576 and 512. Normally it drives the pinned particles and the left
        // flipper; when mirrored it drives free sliding and the right flippers.
        if (!KeyInput.isHeld(4) && !KeyInput.isHeld(1048576) && !KeyInput.isHeld(512)) {
            if (!player.mirrored) {
                table.slidePinnedParticles(false);
                releaseFlippers(true);
            } else {
                table.setFreeSliding(false);
                releaseFlippers(false);
            }
        } else {
            // Mirrored with a centre key held and a 0 from the coin: the pinned particles and the
            // left flipper engage, and the method returns, skipping the right side, the hold
            // markers and the cheat keys this frame.
            if (player.mirrored && (KeyInput.isHeld(1048576) || KeyInput.isHeld(512)) && isOdd == 0) {
                if (!player.mirrored) {
                    table.setFreeSliding(true);
                    engageFlippers(false);
                    return;
                }
                table.slidePinnedParticles(true);
                engageFlippers(true);
                return;
            }
            if (!player.mirrored) {
                table.slidePinnedParticles(true);
                engageFlippers(true);
            } else {
                table.setFreeSliding(true);
                engageFlippers(false);
            }
        }
        // Right side: keys 8, 1048576 and 512, with the same swap when mirrored.
        if (!KeyInput.isHeld(8) && !KeyInput.isHeld(1048576) && !KeyInput.isHeld(512)) {
            if (!player.mirrored) {
                table.setFreeSliding(false);
                releaseFlippers(false);
            } else {
                table.slidePinnedParticles(false);
                releaseFlippers(true);
            }
        } else {
            // Mirrored with a centre key held and a 1 from the coin: the left block has already
            // engaged free sliding and the right flippers, and the method returns here without
            // updating hold markers.
            if (player.mirrored && (KeyInput.isHeld(1048576) || KeyInput.isHeld(512)) && isOdd == 1) {
                return;
            }
            if (!player.mirrored) {
                table.setFreeSliding(true);
                engageFlippers(false);
            } else {
                table.slidePinnedParticles(true);
                engageFlippers(true);
            }
        }
        // Hold markers follow key 1048576: while it is held they get constraint kind -1 and Marker
        // kind 1; on release they get back kind 3, the value loadTables gave them, and Marker kind
        // 0.
        if (KeyInput.isHeld(1048576)) {
            for (int n = 0; n < holdMarkers.length; n++) {
                if (holdMarkers[n] != null) {
                    table.setConstraintKind(holdMarkers[n].constraintIndex, (byte) -1);
                    holdMarkers[n].kind = 1;
                }
            }
        } else {
            for (int n = 0; n < holdMarkers.length; n++) {
                if (holdMarkers[n] != null) {
                    table.setConstraintKind(holdMarkers[n].constraintIndex, (byte) 3);
                    holdMarkers[n].kind = 0;
                }
            }
        }
        // Cheat-only sequences: one reapplies the current stage unless it is 4, the other advances
        // current from 0 to 4 and wraps to 0.
        if (player.cheat) {
            if (KeyInput.matchSequence(new int[]{32, 128, 2048, 8192})) {
                if (player.current != 4) {
                    player.switchState((byte) player.current);
                    return;
                }
            } else if (KeyInput.matchSequence(new int[]{8192, 2048, 128, 32})) {
                if (player.current < 4) {
                    player.setCurrent((byte) (player.current + 1));
                    return;
                }
                player.setCurrent((byte) 0);
            }
        }
    }

    /**
     * Ready-tour input for phase 9: key 65536 opens settings and key 1048576 ends the tour. Ending
     * it resets the ball and view, puts collidable sprites back into state 2 after animateDrop
     * changed them, returns to stage 0, and switches to phase 8 with the high-score pages and
     * script 26. promptDone is cleared so that the launch animation plays from its start.
     */
    private final void handlePauseInput() {
        if (KeyInput.isPressed(65536)) {
            if (!interrupted) {
                interrupted = true;
                setMode((byte) 1);
            }
            return;
        }
        if (KeyInput.isPressed(1048576)) {
            phase = 8;
            scrollIndex = 0;
            scrollTick = 0;
            rankPage = 0;
            showMessage(texts[ResourceIds.HIGH_SCORES_TEXT]);
            startSequence((byte) 26);
            ball.resetPosition();
            ball.updateSpeedTier();
            clampView();
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null && sprites[i].isCollidable()) {
                    sprites[i].setState((byte) 2);
                }
            }
            player.setCurrent((byte) 0);
            promptDone = false;
        }
    }

    /**
     * Launch input for phases 1, 8 and 11: key 1048576 starts the ball, unpauses the table and
     * switches to phase 0, then releases that key's mask in KeyInput.
     */
    private final void handleTitleInput() {
        if (KeyInput.isPressed(65536)) {
            if (!interrupted) {
                interrupted = true;
                setMode((byte) 1);
            }
            return;
        }
        if (KeyInput.isPressed(1048576)) {
            resumeGame();
            phase = 0;
            KeyInput.releaseMask(1048576);
        }
    }

    /**
     * Raises one side, either the left flipper alone or both right flippers; only sprites in state
     * 0 change, so other states set by events are kept.
     */
    private final void engageFlippers(boolean left) {
        if (left) {
            Sprite flipper = leftFlipper;
            if (flipper != null && flipper.state == 0) {
                flipper.state = 1;
            }
            return;
        }
        for (int i = 0; i < rightFlippers.length; i++) {
            Sprite flipper = rightFlippers[i];
            if (flipper != null && flipper.state == 0) {
                flipper.state = 1;
            }
        }
    }

    /**
     * Reverse of engageFlippers: only state 1 returns to 0.
     */
    private final void releaseFlippers(boolean left) {
        if (left) {
            Sprite flipper = leftFlipper;
            if (flipper != null && flipper.state == 1) {
                flipper.state = 0;
            }
            return;
        }
        for (int i = 0; i < rightFlippers.length; i++) {
            Sprite flipper = rightFlippers[i];
            if (flipper != null && flipper.state == 1) {
                flipper.state = 0;
            }
        }
    }

    /**
     * Scrolls the view so that the ball sits near screen point (64, 80), keeping offsetX between
     * 128 - mapWidth and 0 and offsetY between 160 - mapHeight and 27, below the HUD strip. For
     * example, with mapWidth 240, offsetX 0 and ball.screenX 100, the sum 100 exceeds 64, so
     * offsetX becomes -36, which is still above the limit of -112.
     */
    private final void clampView() {
        if (ball != null) {
            if (ball.screenX + offsetX > 64) {
                if (offsetX - (ball.screenX + offsetX - 64) > 128 - mapWidth) {
                    offsetX -= ball.screenX + offsetX - 64;
                } else {
                    offsetX = 128 - mapWidth;
                }
            }
            if (ball.screenX + offsetX < 64) {
                if (offsetX < 0) {
                    offsetX += 64 - (ball.screenX + offsetX);
                }
                if (offsetX > 0) {
                    offsetX = 0;
                }
            }
            // Vertically, the view first moves by the full excess and is then clamped to 160 -
            // mapHeight, which is -255 for a 415-pixel map.
            if (ball.screenY + offsetY > 80) {
                if (offsetY > 160 - mapHeight) {
                    offsetY -= ball.screenY + offsetY - 80;
                }
                if (offsetY < 160 - mapHeight) {
                    offsetY = 160 - mapHeight;
                }
            }
            // Moving up works the same way against the top limit of 27.
            if (ball.screenY + offsetY < 80) {
                if (offsetY < 27) {
                    offsetY += 80 - (ball.screenY + offsetY);
                }
                if (offsetY > 27) {
                    offsetY = 27;
                }
            }
        }
    }

    /**
     * Draws the HUD strip. It clears the strip in backColor (51 pixels tall for the subState-7
     * prompt), draws the content for subState, or for subState 0 the content for the current
     * script opcode, and finishes with the cover overlay.
     */
    private final void paintHud(Graphics g) {
        g.setColor(backColor);
        if (subState != 7) {
            g.setClip(0, 0, 128, 27);
            g.fillRect(0, 0, 128, 27);
        } else {
            g.setClip(0, 0, 128, 51);
            g.fillRect(0, 0, 128, 51);
        }
        switch (subState) {
            case 0:
                if (scriptIndex >= 0) {
                    switch (scriptOp) {
                        case -98:
                            paintLabel(g);
                            break;
                        case 23:
                            drawHeader(g);
                            break;
                        case 24:
                            paintHint(g);
                            break;
                        case 25: {
                            String text = "";
                            // Opcode 25 picks its text from gateValue: 10, 20, and 30 or 31 select
                            // message entries, while other values leave the text empty and the
                            // timers still draw.
                            switch (gateValue) {
                                case 10:
                                    text = lookupTexts(ResourceIds.MESSAGES)[9];
                                    break;
                                case 20:
                                    text = lookupTexts(ResourceIds.MESSAGES)[0];
                                    break;
                                case 30:
                                case 31:
                                    text = lookupTexts(ResourceIds.MESSAGES)[2];
                                    break;
                                default:
                                    break;
                            }
                            // The text width leaves four digit widths plus both margins free for
                            // the timers that paintTimer draws at each edge.
                            drawCenteredLines(g, text, 128 - digitWidth * 4 - margin * 2, 27, (byte) 3);
                            paintTimer(g);
                            break;
                        }
                        case 26:
                            drawNumber(g, player.jackpot);
                            break;
                        case 27:
                            paintStatus(g);
                            break;
                        case 36:
                            paintScore(g);
                            break;
                        case 44:
                            drawNumber(g, player.timeBonus);
                            break;
                        case 45: {
                            drawHeader(g);
                            paintTimer(g);
                            // Opcode 45 adds the player's level as a percentage, boxed in a second
                            // colour 2.5 digit widths from the left edge and one line height down.
                            int x = digitWidth * 2 + digitWidth / 2;
                            int y = 2 + Layout.lineHeight - 2;
                            int width = font.stringWidth((player.level + "%").toCharArray());
                            g.setColor(6291456);
                            g.fillRect(x, y, width, Layout.lineHeight);
                            TextBlock t = new TextBlock(player.level + "%", 128 - digitWidth * 5, Layout.lineHeight, 2,
                                    Layout.font, true, font);
                            t.setStyle((byte) 0, 16777215, 0, 0);
                            t.paint(g, (128 - (128 - digitWidth * 5)) / 2, y + 2);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 1:
                paintStageProgress(g);
                break;
            case 4:
                paintSelector(g);
                break;
            case 5:
                paintLabel(g);
                break;
            case 6:
                paintCodeEntry(g);
                break;
            case 7:
                paintPrompt(g);
                break;
            case 8:
                // Stage-name screen: counts player.cooldown up to 50 and then returns to the
                // previous screen.
                drawCenteredLines(g, lookupTexts(ResourceIds.STAGE_NAMES)[player.current], 128, 27, (byte) 3);
                if (player.cooldown < 50) {
                    player.cooldown++;
                    break;
                }
                showScreen(previousScreen);
                break;
            default:
                break;
        }
        paintOverlay(g);
    }

    /**
     * 开始一个新的脚本
     *
     * @param index 脚本编号
     */
    public final void startSequence(byte index) {
        // Remembers the old index for phase 6, restarts at the first argument, and runs the first
        // step immediately instead of waiting a frame.
        previousScriptIndex = scriptIndex;
        scriptIndex = index;
        argIndex = 0;
        runSequence();
    }

    public final void showScreen(byte screen) {
        // 防止子状态刷重复设置
        if (subState == screen) {
            return;
        }
        previousScreen = subState;
        subState = screen;
        transitionTime = 0;
    }

    /**
     * Executes one HUD script step. It reads an opcode string and its argument table (int[][] for
     * opcode 36, byte[][] otherwise), resets the step's timers and flags, and sets up what
     * paintHud draws and how long updateScreenTimer holds it. Reaching the end of a script starts
     * the script again from its first step.
     */
    private final void runSequence() {
        if (scriptIndex < 0 || scripts == null || scripts.size() <= 0) {
            return;
        }
        if (scriptIndex >= scripts.size()) {
            return;
        }
        Object[] sequence = (Object[]) scripts.elementAt(scriptIndex);
        statusTimer = 0;
        holdTime = 0;
        messageDone = false;
        messageShown = false;
        if (sequence == null) {
            return;
        }
        // end of sequence: start it again
        if (argIndex >= sequence.length) {
            startSequence(scriptIndex);
            return;
        }
        scriptOp = Byte.parseByte((String) nextSequenceArg(sequence));
        int[][] nums = null;
        byte[][] value = null;
        if (scriptOp != 36) {
            value = (byte[][]) nextSequenceArg(sequence);
        } else {
            nums = (int[][]) nextSequenceArg(sequence);
        }
        switch (scriptOp) {
            // 23 plays a hud animation and holds for value[0][1] frames after it ends.
            case 23: {
                byte animation = value[0][0];
                holdTime = value[0][1];
                if (hud != null) {
                    hud.setSequence(animation);
                }
                break;
            }
            // 24 shows a message entry, or for -1 the stage text followed by the number 2, and
            // holds after the last page.
            case 24: {
                String[] txt = lookupTexts(ResourceIds.MESSAGES);
                if (value[0][0] != -1) {
                    showMessage(txt[value[0][0]]);
                } else {
                    showMessage(texts[ResourceIds.STAGE_TEXT] + " " + 2);
                }
                holdTime = value[0][1];
                break;
            }
            // 25 selects the timer that paintTimer shows and switches the hud animation when its
            // third value is not -1.
            case 25:
                messageIndex = value[0][0];
                holdTime = value[0][1];
                if (value[0][2] != -1 && hud != null) {
                    hud.setSequence(value[0][2]);
                }
                break;
            // 26, 27 and 44 only set the hold time; 27 also restarts the status pages.
            case 26:
            case 27:
            case 44:
                holdTime = value[0][0];
                if (scriptOp == 27) {
                    labelTimer = 0;
                    statusStep = 0;
                }
                break;
            // 28 jumps to another script, or restarts this one when the target is negative; the
            // jump runs that script's first step immediately.
            case 28: {
                byte next = value[0][0];
                if (next >= 0) {
                    startSequence(next);
                    break;
                }
                startSequence(scriptIndex);
                break;
            }
            // 36 shows a fixed number through paintScore, read from an int table.
            case 36:
                if (nums != null) {
                    player.displayValue = nums[0][0];
                    holdTime = nums[0][1];
                }
                break;
            case 45:
                messageIndex = value[0][0];
                holdTime = value[0][1];
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame timing of the HUD strip. In subState 0 a step advances after its hold count, which
     * starts only once its animation (23) or message (24) has finished; for example, a holdTime of
     * 30 advances on the 31st frame. In subState 1 it returns after 50 frames to the previous
     * screen, or to 0 when that screen was 4, 5 or 8.
     */
    private final void updateScreenTimer() {
        switch (subState) {
            case 0:
                switch (scriptOp) {
                    case 23:
                        if (messageDone && holdTime >= 0) {
                            if (statusTimer < holdTime) {
                                statusTimer++;
                                break;
                            }
                            runSequence();
                        }
                        break;
                    case 24:
                        if (messageShown) {
                            if (holdTime >= 0) {
                                if (statusTimer < holdTime) {
                                    statusTimer++;
                                    break;
                                }
                                runSequence();
                            }
                            break;
                        }
                        // Multi-line messages turn a page every 50 frames, and messageShown is set
                        // when nextPage reports the last page; a single-page message is done at
                        // once.
                        if (message != null) {
                            if (message.lines.length > 1) {
                                if (messageTimer < 50) {
                                    messageTimer++;
                                    break;
                                }
                                boolean lastPage = message.scroller.nextPage();
                                messageTimer = 0;
                                if (lastPage) {
                                    messageShown = true;
                                }
                                break;
                            }
                            messageShown = true;
                        }
                        break;
                    case 25:
                    case 26:
                    case 27:
                    case 36:
                    case 44:
                    case 45:
                        if (holdTime >= 0) {
                            if (statusTimer < holdTime) {
                                statusTimer++;
                                break;
                            }
                            runSequence();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                if (transitionTime < 50) {
                    transitionTime++;
                    return;
                }
                if (previousScreen != 4 && previousScreen != 5 && previousScreen != 8) {
                    showScreen(previousScreen);
                    return;
                }
                showScreen((byte) 0);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the element at argIndex and moves past it; the caller must make sure the script
     * still has that many elements.
     */
    private final Object nextSequenceArg(Object[] sequence) {
        Object obj = sequence[argIndex];
        argIndex++;
        return obj;
    }

    /**
     * Draws message in the strip, with a 51-pixel clip in phase 7 and 27 otherwise. Two lines
     * start at y 2 (14 in phase 7), three or more lines are centred, and a single line is centred
     * alone, for example at (27 - 12) / 2 = 7 for 12-pixel lines.
     */
    private final void paintHint(Graphics g) {
        if (message != null) {
            int clipHeight = phase == 7 ? 51 : 27;
            g.setClip(0, 0, 128, clipHeight);
            if (message.lines.length > 1 && message.lines.length < 3) {
                if (phase != 7) {
                    message.paint(g, 0, 2);
                } else {
                    message.paint(g, 0, 14);
                }
            } else if (message.lines.length >= 3) {
                message.paint(g, 0, (clipHeight - message.lines.length * Layout.lineHeight) / 2 + 1);
            } else {
                message.paint(g, 0, (clipHeight - Layout.lineHeight) / 2);
            }
            g.setClip(0, 0, 128, 160);
        }
    }

    /**
     * 绘制目前得分
     */
    private final void paintScore(Graphics g) {
        // Shows displayValue for opcode 36 and the score otherwise, centred by measureNumber;
        // without numberImage, drawImageText draws font text, placed higher in the strip.
        g.setClip(0, 0, 128, 160);
        if (numberImage != null) {
            String text;
            int xpos;
            if (scriptOp == 36) {
                text = "" + player.displayValue;
                xpos = measureNumber(player.displayValue, 2);
            } else if (scriptOp == 27) {
                text = "" + player.score;
                xpos = measureNumber(player.score, 2);
            } else {
                text = "" + player.score;
                xpos = measureNumber(player.score, 2);
            }
            drawImageText(g, numberImage, text, (128 - xpos) / 2, (27 - digitHeight) / 2, digitWidth, digitHeight, 2,
                    (byte) 0, false);
            return;
        }
        String text;
        int xpos;
        if (scriptOp == 36) {
            text = "" + player.displayValue;
            xpos = measureNumber(player.displayValue, 2);
        } else if (scriptOp == 27) {
            text = "" + player.score;
            xpos = measureNumber(player.score, 2);
        } else {
            text = "" + player.score;
            xpos = measureNumber(player.score, 2);
        }
        drawImageText(g, numberImage, text, (128 - xpos) / 2, (27 - Layout.lineHeight - 10) / 2, digitWidth,
                digitHeight, 2, (byte) 0, false);
    }

    /**
     * Draws value centred in the strip, only when numberImage exists.
     */
    private final void drawNumber(Graphics g, int value) {
        g.setClip(0, 0, 128, 160);
        if (numberImage != null) {
            final String text = "" + value;
            final int xstart = measureNumber(value, 2);
            drawImageText(g, numberImage, text, (128 - xstart) / 2, (27 - digitHeight) / 2, digitWidth, digitHeight,
                    2, (byte) 0, false);
        }
    }

    private final boolean drawHeader(Graphics g) {
        g.setClip(0, 0, 128, 27);
        if (hud != null) {
            // messageDone follows the result of the hud animation's drawFrame; with no hud, the
            // step counts as done and the status page is drawn instead.
            messageDone = hud.drawFrame(g, 64, 0);
        } else {
            messageDone = true;
            paintStatus(g);
        }
        return messageDone;
    }

    /**
     * Shows the remaining whole seconds of player.delays[messageIndex] at both edges of the strip:
     * a 60000 ms timer with 12500 ms elapsed shows 47. With no timer, the text is empty.
     */
    private final void paintTimer(Graphics g) {
        g.setClip(0, 0, 128, 160);
        String text = "";
        int xlength = 0;
        if (player.delays[messageIndex] != null) {
            DelayedAction timer = player.delays[messageIndex];
            text = "" + (timer.duration - timer.elapsed) / 1000L;
            xlength = measureNumber((int) ((timer.duration - timer.elapsed) / 1000L), 2);
        }
        if (numberImage != null) {
            drawImageText(g, numberImage, text, 0, (27 - digitHeight) / 2, digitWidth, digitHeight, 2, (byte) 0,
                    false);
            drawImageText(g, numberImage, text, 128 - xlength, (27 - digitHeight) / 2, digitWidth, digitHeight, 2,
                    (byte) 0, false);
            return;
        }
        final int width = font.stringWidth(text.toCharArray());
        g.setClip(0, 0, 128, 160);
        drawTextBlock(g, text, add(128 - width, 0), add((27 - Layout.lineHeight) / 2, 0), 16777215, 0, true, 128, 1,
                Layout.font, 0, true);
        drawTextBlock(g, text, add(0, 0), add((27 - Layout.lineHeight) / 2, 0), 16777215, 0, true, 128, 1,
                Layout.font, 0, true);
    }

    // digits are cut out of one strip image, commas are added every three digits
    private final void drawImageText(Graphics g, Image img, String newText, int x, int y, int w, int h, int spacing,
            byte align, boolean raw) {
        // A string starting with a minus sign draws nothing.
        if (newText.startsWith("-")) {
            return;
        }
        int drawX = x;
        int digitEnd = 1;
        int length = newText.length();
        int firstGroup = groupSize(newText);
        if (img != null) {
            // The single digit 0 is drawn as the first cell of the strip.
            if (newText.equals("0")) {
                g.setClip(x, y, w, h);
                g.drawImage(img, x, y, 0);
            } else {
                for (int i = 0; i < length; i++) {
                    int digit = Integer.parseInt(newText.substring(i, digitEnd));
                    // Each digit is a w-pixel cell of the strip, so the image is shifted left by w
                    // * digit and clipped to [drawX, drawX + w). For w 6, digit 3 and drawX 20,
                    // the image starts at x 2 and the clip shows strip pixels 18 to 23, which is
                    // cell 3.
                    int stripX = drawX - w * digit;
                    g.setClip(stripX + w * digit, y, w, h);
                    g.drawImage(img, stripX, y, 0);
                    digitEnd++;
                    // Each digit advances the pen by spacing + w - 1 pixels, for example 7 pixels
                    // for w 6 and spacing 2.
                    drawX += spacing + w - 1;
                    // A comma follows the first group and then every third digit, but never the
                    // last digit: for "1234567" the first group is 1 digit, so commas follow the
                    // 1st and 4th digits, giving 1,234,567.
                    if (i + 1 < length && i + 1 >= firstGroup && (i + 1 - firstGroup) % 3 == 0) {
                        g.setClip(0, 0, 128, 160);
                        g.drawImage(commaImage, drawX, y + digitHeight - commaWidth, 0);
                        drawX += commaWidth;
                    }
                }
            }
        } else {
            // Without the strip, the number is drawn as text, comma-grouped by formatNumber unless
            // raw is set.
            g.setClip(0, 0, 128, 160);
            if (!raw) {
                drawTextBlock(g, formatNumber(Integer.parseInt(newText)), x, y + (21 - Layout.lineHeight) / 2,
                        16777215, 0, true, 128, 1, Layout.font, align, true);
            } else {
                drawTextBlock(g, newText, x, y + (21 - Layout.lineHeight) / 2, 16777215, 0, true, 128, 1,
                        Layout.font, align, true);
            }
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Width estimate for the digit strip: len * (digitWidth + space) plus one commaWidth per
     * comma. Seven digits give 2 commas and six digits give 1; with digitWidth 6, space 2 and
     * commaWidth 3, 1234567 measures 7 * 8 + 2 * 3 = 62. Without the strip, it measures the
     * formatted text in the font.
     */
    private final int measureNumber(int value, int space) {
        if (numberImage != null) {
            final int len = ("" + value).length();
            if (len > 3) {
                int commas;
                if (len % 3 == 0) {
                    commas = len / 3 - 1;
                } else {
                    commas = len / 3;
                }
                return len * (digitWidth + space) + commas * commaWidth;
            }
            return len * (digitWidth + space);
        }
        return font.stringWidth(formatNumber(value).toCharArray());
    }

    /**
     * Size of the leading digit group, from 1 to 3: "12345" gives 2 and "123456" gives 3.
     */
    public final int groupSize(String text) {
        final int p = text.length() % 3;
        if (p == 0) {
            return 3;
        }
        return p;
    }

    public final void log(String message) {
        System.out.println(message);
    }

    /**
     * Reads the event rows of one table constraint (kind 0) or one waypoint path (kind 1). Each
     * row starts with a type byte: type 0 holds enter actions, hit actions and the condition list
     * that chooses between them; type 1 holds trigger actions, a list that is read and dropped,
     * and trigger conditions. The tables are installed only when the row count is above 0, and
     * each such call appends one element to both triggers and soundEvents.
     */
    private final void readEvents(int index, DataInputStream stream, int kind) {
        try {
            if (kind == 0) {
                Marker entity = entities[index];
                if (entity != null) {
                    short count = stream.readShort();
                    Object[][] enterActions = new Object[count][];
                    Object[][] hitActions = new Object[count][];
                    Object[][] exitConditions = new Object[count][];
                    Object[][] triggerActions = new Object[count][];
                    Object[][] triggerConditions = new Object[count][];
                    for (int i = 0; i < count; i++) {
                        byte rowType = stream.readByte();
                        // this entity only carries the HUD script sequences
                        if (entity.id != -1253848971) {
                            if (rowType == 0) {
                                enterActions[i] = readAction(stream);
                                hitActions[i] = readAction(stream);
                                exitConditions[i] = readAction(stream);
                            } else if (rowType == 1) {
                                triggerActions[i] = readAction(stream);
                                readAction(stream);
                                triggerConditions[i] = readAction(stream);
                            }
                        } else {
                            Object[] script = readAction(stream);
                            scripts.addElement(script);
                            readAction(stream);
                            readAction(stream);
                        }
                    }
                    if (count > 0) {
                        onEnter[index] = enterActions;
                        onExit[index] = exitConditions;
                        onHit[index] = hitActions;
                        triggers.addElement(triggerActions);
                        soundEvents.addElement(triggerConditions);
                    }
                } else {
                    // With no entity in this slot, the rows are consumed as pairs of lists with no
                    // type byte.
                    short count = stream.readShort();
                    for (int i = 0; i < count; i++) {
                        readAction(stream);
                        readAction(stream);
                    }
                }
            } else if (kind == 1) {
                short count = stream.readShort();
                Object[][] enterActions = new Object[count][];
                Object[][] hitActions = new Object[count][];
                Object[][] exitConditions = new Object[count][];
                Object[][] triggerActions = new Object[count][];
                Object[][] triggerConditions = new Object[count][];
                for (int i = 0; i < count; i++) {
                    byte rowType = stream.readByte();
                    if (rowType == 0) {
                        enterActions[i] = readAction(stream);
                        hitActions[i] = readAction(stream);
                        exitConditions[i] = readAction(stream);
                    } else if (rowType == 1) {
                        triggerActions[i] = readAction(stream);
                        readAction(stream);
                        triggerConditions[i] = readAction(stream);
                    }
                }
                if (count > 0) {
                    onSwitchOn[index] = enterActions;
                    onSwitchOff[index] = exitConditions;
                    onSwitchHit[index] = hitActions;
                    triggers.addElement(triggerActions);
                    soundEvents.addElement(triggerConditions);
                }
            }
        } catch (Exception e) {
            log("readEvent error");
            e.printStackTrace();
        }
    }

    /**
     * Reads one list: a count byte, then for each action an opcode byte stored as its decimal
     * string and an argument type. Types 0 to 3 carry a rows-and-columns pair followed by bytes,
     * decimal strings parsed to ints, ints or shorts; type 4 has no data and leaves the slot null.
     * A count of 0 or less returns null. For example, opcode 2 with type 1, one row, one column
     * and "500" becomes {"2", {{500}}}.
     */
    private final Object[] readAction(DataInputStream stream) {
        try {
            byte actionCount = stream.readByte();
            if (actionCount <= 0) {
                return null;
            }
            // pairs of opcode text and argument table
            Object[] actions = new Object[actionCount * 2];
            for (int i = 0; i < actionCount; i++) {
                byte b = stream.readByte();
                actions[i * 2] = "" + b;
                byte argType = stream.readByte();
                if (argType != 4) {
                    byte k = stream.readByte();
                    byte j = stream.readByte();
                    switch (argType) {
                        case 0: {
                            byte[][] bytes = new byte[k][];
                            for (int l = 0; l < k; l++) {
                                bytes[l] = readBytes(stream, j);
                            }
                            actions[i * 2 + 1] = bytes;
                            break;
                        }
                        case 1: {
                            int[][] nums = new int[k][j];
                            for (int l = 0; l < k; l++) {
                                for (int m = 0; m < j; m++) {
                                    nums[l][m] = Integer.parseInt(stream.readUTF());
                                }
                            }
                            actions[i * 2 + 1] = nums;
                            break;
                        }
                        case 2: {
                            int[][] nums = new int[k][];
                            for (int l = 0; l < k; l++) {
                                int[] ms = new int[j];
                                for (int m = 0; m < j; m++) {
                                    ms[m] = stream.readInt();
                                }
                                nums[l] = ms;
                            }
                            actions[i * 2 + 1] = nums;
                            break;
                        }
                        case 3: {
                            short[][] shs = new short[k][];
                            for (int l = 0; l < k; l++) {
                                short[] ss = new short[j];
                                for (int m = 0; m < j; m++) {
                                    ss[m] = stream.readShort();
                                }
                                shs[l] = ss;
                            }
                            actions[i * 2 + 1] = shs;
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
            return actions;
        } catch (Exception e) {
            log("readAction error");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * readFully throws EOFException when the stream ends before size bytes have been read.
     */
    public static final byte[] readBytes(DataInputStream stream, int size) throws Exception {
        byte[] buffer = new byte[size];
        stream.readFully(buffer, 0, size);
        return buffer;
    }

    /**
     * For kind 0 it only fills the player's queues: for each row of the constraint (source 0) or
     * path (source 1), a passing or missing condition list queues the row in queue one and a
     * failing list queues it in queue two. For kind 1 it runs every trigger group itself, queuing
     * only rows whose conditions exist and pass.
     */
    private final void triggerEvents(int index, byte kind, int source) {
        if (kind == 0) {
            if (source == 0) {
                Marker entity = entities[index];
                Object[][] conditionLists;
                // Constraints whose Marker kind is not 0, such as held hold markers, queue
                // nothing.
                if (entity.kind == 0 && (conditionLists = onExit[index]) != null) {
                    int length = conditionLists.length;
                    for (int i = 0; i < length; i++) {
                        Object[] conditions;
                        if ((conditions = conditionLists[i]) != null) {
                            if (checkConditions(conditions)) {
                                player.enqueueOne(i);
                            } else {
                                player.enqueueTwo(i);
                            }
                        } else {
                            player.enqueueOne(i);
                        }
                    }
                }
                return;
            }
            if (source == 1) {
                Object[][] conditionLists;
                if ((conditionLists = onSwitchOff[index]) != null) {
                    int length = conditionLists.length;
                    for (int i = 0; i < length; i++) {
                        Object[] conditions;
                        if ((conditions = conditionLists[i]) != null) {
                            if (checkConditions(conditions)) {
                                player.enqueueOne(i);
                            } else {
                                player.enqueueTwo(i);
                            }
                        } else {
                            player.enqueueOne(i);
                        }
                    }
                }
                return;
            }
        } else if (kind == 1 && soundEvents != null) {
            // index is ignored here: every group in soundEvents is tested on each call, with queue
            // three cleared for each group and its 20 slots scanned afterwards.
            for (int i = 0; i < soundEvents.size(); i++) {
                player.resetQueueThree();
                Object[][] conditionLists;
                if ((conditionLists = (Object[][]) soundEvents.elementAt(i)) != null) {
                    int length = conditionLists.length;
                    for (int row = 0; row < length; row++) {
                        Object[] conditions;
                        if ((conditions = conditionLists[row]) != null && checkConditions(conditions)) {
                            player.enqueueThree(row);
                        }
                    }
                    for (int queueIndex = 0; queueIndex < 20; queueIndex++) {
                        int listener;
                        if ((listener = player.queueThree[queueIndex]) != -1) {
                            applyEvent(i, kind, false, listener, source);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every condition in the list must hold: each opcode string is followed by its argument table,
     * and the first failing test returns false, while an empty list passes. Byte-table tests
     * compare element [0][0]; int-table tests check every row and pass when the table is null.
     */
    private final boolean checkConditions(Object[] conditions) {
        eventArg = 0;
        while (eventArg < conditions.length) {
            byte opCode = Byte.parseByte((String) conditions[eventArg]);
            eventArg++;
            byte[][] bs;
            int[][] is;
            switch (opCode) {
                // 0 requires gateIndex to equal the value and 15 requires it to differ; 9 and 16
                // do the same for gateValue, 10 and 17 for spawnTier.
                case 0:
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    if (gateIndex != bs[0][0]) {
                        return false;
                    }
                    break;
                case 1:
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    if (player.current != bs[0][0]) {
                        return false;
                    }
                    break;
                // 2 looks up sprites by array position; file states 0 to 3 map to sprite states 2
                // to 5, other values are compared unchanged, and a position out of range fails.
                case 2:
                    is = (int[][]) conditions[eventArg];
                    eventArg++;
                    if (is != null) {
                        for (int i = 0; i < is.length; i++) {
                            int spriteId = is[i][0];
                            byte targetState = (byte) is[i][1];
                            if (spriteId < 0 || spriteId >= sprites.length) {
                                return false;
                            }
                            switch (targetState) {
                                case 0:
                                    targetState = 2;
                                    break;
                                case 1:
                                    targetState = 3;
                                    break;
                                case 2:
                                    targetState = 4;
                                    break;
                                case 3:
                                    targetState = 5;
                                    break;
                                default:
                                    break;
                            }
                            Sprite sprite = sprites[spriteId];
                            if (sprite == null) {
                                return false;
                            }
                            if (sprite.state != targetState) {
                                return false;
                            }
                        }
                    }
                    break;
                // 3 compares a Marker's kind and 8 compares its value, with the Marker found by
                // id; a missing Marker fails.
                case 3:
                    is = (int[][]) conditions[eventArg];
                    eventArg++;
                    if (is != null) {
                        for (int i = 0; i < is.length; i++) {
                            Marker s = findEntity(is[i][0]);
                            if (s == null) {
                                return false;
                            }
                            if (is[i][1] != s.kind) {
                                return false;
                            }
                        }
                    }
                    break;
                // 4 passes when the ButtonState's count for the given ball is at least the wanted
                // number; a null ButtonState fails.
                case 4:
                    is = (int[][]) conditions[eventArg];
                    eventArg++;
                    if (is != null) {
                        for (int i = 0; i < is.length; i++) {
                            ButtonState state = buttonStates[is[i][0]];
                            if (state == null) {
                                return false;
                            }
                            int ball = is[i][1];
                            int wanted = is[i][2];
                            if (wanted > state.getCount(ball)) {
                                return false;
                            }
                        }
                    }
                    break;
                // 5 and 6 compare a sprite's frame and its raw state, with the sprite found by
                // spriteId.
                case 5:
                    is = (int[][]) conditions[eventArg];
                    eventArg++;
                    if (is != null) {
                        for (int i = 0; i < is.length; i++) {
                            Sprite s = findSprite(is[i][0]);
                            if (s == null) {
                                return false;
                            }
                            if (is[i][1] != s.frame) {
                                return false;
                            }
                        }
                    }
                    break;
                case 6:
                    is = (int[][]) conditions[eventArg];
                    eventArg++;
                    if (is != null) {
                        for (int i = 0; i < is.length; i++) {
                            Sprite s = findSprite(is[i][0]);
                            if (s == null) {
                                return false;
                            }
                            if (is[i][1] != s.state) {
                                return false;
                            }
                        }
                    }
                    break;
                // 7: a value of 0 needs bonus time off; any other value needs it on.
                case 7:
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    if (bs != null) {
                        if (bs[0][0] == 0) {
                            if (player.bonusActive) {
                                return false;
                            }
                        } else if (!player.bonusActive) {
                            return false;
                        }
                    }
                    break;
                case 8:
                    is = (int[][]) conditions[eventArg];
                    eventArg++;
                    if (is != null) {
                        for (int i = 0; i < is.length; i++) {
                            Marker s = findEntity(is[i][0]);
                            if (s == null) {
                                return false;
                            }
                            if (is[i][1] != s.value) {
                                return false;
                            }
                        }
                    }
                    break;
                case 9:
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    if (gateValue != bs[0][0]) {
                        return false;
                    }
                    break;
                case 10:
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    if (spawnTier != bs[0][0]) {
                        return false;
                    }
                    break;
                // 11 asks delay timer f whether pr and v are in range; a missing timer fails.
                case 11:
                    is = (int[][]) conditions[eventArg];
                    eventArg++;
                    if (is != null) {
                        int f = is[0][0];
                        int pr = is[0][1];
                        int v = is[0][2];
                        if (player.delays[f] == null || !player.delays[f].inRange(pr, v)) {
                            return false;
                        }
                    }
                    break;
                // 12 tests a ButtonState edge: 0 rising, 1 falling, 2 any change; a missing
                // ButtonState passes this test.
                case 12:
                    is = (int[][]) conditions[eventArg];
                    eventArg++;
                    if (is != null) {
                        ButtonState button = buttonStates[is[0][0]];
                        if (button == null) {
                            break;
                        }
                        switch (is[0][1]) {
                            case 0:
                                if (!button.isRising()) {
                                    return false;
                                }
                                break;
                            case 1:
                                if (!button.isFalling()) {
                                    return false;
                                }
                                break;
                            case 2:
                                if (!button.isChanged()) {
                                    return false;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // 13: a value of 0 needs player.hasPair() to be true; other values need it to be
                // false.
                case 13:
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    if (bs[0][0] == 0) {
                        if (!player.hasPair()) {
                            return false;
                        }
                    } else if (player.hasPair()) {
                        return false;
                    }
                    break;
                case 15:
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    if (gateIndex == bs[0][0]) {
                        return false;
                    }
                    break;
                case 16:
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    if (gateValue == bs[0][0]) {
                        return false;
                    }
                    break;
                case 17:
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    if (spawnTier == bs[0][0]) {
                        return false;
                    }
                    break;
                // 18 sets a minimum level and 19 a maximum; both bounds are inclusive.
                case 18: {
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    byte level = bs[0][0];
                    if (player.level < level) {
                        return false;
                    }
                    break;
                }
                case 19: {
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    byte level = bs[0][0];
                    if (player.level > level) {
                        return false;
                    }
                    break;
                }
                // 20 needs cooldown to equal the value; 21 tests locked the same way 7 tests bonus
                // time.
                case 20: {
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    byte timeId = bs[0][0];
                    if (player.cooldown != timeId) {
                        return false;
                    }
                    break;
                }
                case 21: {
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    byte timeId = bs[0][0];
                    if (timeId == 0) {
                        if (player.locked) {
                            return false;
                        }
                    } else if (!player.locked) {
                        return false;
                    }
                    break;
                }
                // 22 fails only when the timer exists and has fewer whole seconds left than
                // bs[0][1]: 30000 ms with 12000 elapsed leaves 18, which fails a limit of 20.
                case 22: {
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    byte timeId = bs[0][0];
                    if (player.delays[timeId] != null
                            && (player.delays[timeId].duration - player.delays[timeId].elapsed) / 1000L < bs[0][1]) {
                        return false;
                    }
                    break;
                }
                // 23 tests the special flag the same way 7 tests bonus time.
                case 23:
                    bs = (byte[][]) conditions[eventArg];
                    eventArg++;
                    if (bs != null) {
                        if (bs[0][0] == 0) {
                            if (player.special) {
                                return false;
                            }
                        } else if (!player.special) {
                            return false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Entry point for constraint and path events. Queues one and two are cleared and triggerEvents
     * fills them; then, for kind 0, each of the 20 slots runs its pass row and then its fail row,
     * in slot order. For kind 1 the rows have already run inside triggerEvents.
     */
    private final void applyEvents(int index, byte kind, int source) {
        player.resetQueueOneAndTwo();
        triggerEvents(index, kind, source);
        if (kind == 0) {
            for (int i = 0; i < 20; i++) {
                int listener;
                if ((listener = player.queueOne[i]) != -1) {
                    applyEvent(index, kind, false, listener, source);
                }
                int elseListener;
                if ((elseListener = player.queueTwo[i]) != -1) {
                    applyEvent(index, kind, true, elseListener, source);
                }
            }
        }
    }

    /**
     * Runs one row's action list. Kind 0 takes the pass list (hit false) or the fail list of a
     * constraint (source 0) or path (source 1); kind 1 takes group index of triggers. Each handled
     * opcode consumes exactly one argument slot, even when it ignores the argument, so the
     * opcode/argument pairing stays intact. An exception ends the list and is logged with the
     * cursor position.
     */
    private final void applyEvent(int index, byte kind, boolean hit, int slot, int source) {
        try {
            Object[][] actionLists = null;
            Marker entity = entities[index];
            if (kind == 0) {
                if (source == 0) {
                    if (!hit) {
                        actionLists = onEnter[index];
                    } else {
                        actionLists = onHit[index];
                    }
                } else if (source == 1) {
                    if (!hit) {
                        actionLists = onSwitchOn[index];
                    } else {
                        actionLists = onSwitchHit[index];
                    }
                }
            } else if (kind == 1 && triggers != null) {
                actionLists = (Object[][]) triggers.elementAt(index);
            }
            if (actionLists != null && actionLists.length > 0) {
                eventArg = 0;
                Object[] actions = null;
                if (kind == 0) {
                    actions = actionLists[slot];
                } else if (kind == 1) {
                    actions = actionLists[slot];
                }
                if (actions == null) {
                    return;
                }
                while (eventArg < actions.length) {
                    byte opcode = 0;
                    try {
                        opcode = Byte.parseByte((String) actions[eventArg]);
                        eventArg++;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    int[][] is;
                    byte[][] bs;
                    switch (opcode) {
                        case 0:
                            // 0 changes gateIndex and clears gateValue and spawnTier.
                            bs = (byte[][]) actions[eventArg];
                            eventArg++;
                            setGate(bs[0][0]);
                            break;
                        // 1 awards a jackpot of 100000 plus 10000 per count, so a count of 3 gives
                        // 130000, and keeps the amount for the HUD.
                        case 1: {
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            ButtonState button;
                            if (is != null && (button = buttonStates[is[0][0]]) != null) {
                                player.jackpot = 100000 + button.getCount(is[0][1]) * 10000;
                                addScore(player.jackpot);
                            }
                            break;
                        }
                        case 2:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                addScore(is[0][0]);
                            }
                            break;
                        // 3 acts only on rows whose first value is 3: the sprite found by id gets
                        // state 0, 1 or 2 mapped to 2, 3 or 4.
                        case 3:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                for (int i = 0; i < is.length; i++) {
                                    int actionId = is[i][0];
                                    int spriteId = is[i][1];
                                    byte stateId = (byte) is[i][2];
                                    switch (stateId) {
                                        case 0:
                                            stateId = 2;
                                            break;
                                        case 1:
                                            stateId = 3;
                                            break;
                                        case 2:
                                            stateId = 4;
                                            break;
                                        default:
                                            break;
                                    }
                                    switch (actionId) {
                                        case 3:
                                            findSprite(spriteId).setState(stateId);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        // 4 sets Marker kinds by id. It reuses entity, so a later opcode 17 in the
                        // same list sees the last Marker found here rather than the constraint's
                        // own Marker.
                        case 4:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                for (int i = 0; i < is.length; i++) {
                                    if ((entity = findEntity(is[i][0])) != null) {
                                        entity.kind = (byte) is[i][1];
                                    }
                                }
                            }
                            break;
                        // 5 starts a HUD script and runs its first step immediately.
                        case 5:
                            bs = (byte[][]) actions[eventArg];
                            eventArg++;
                            startSequence(bs[0][0]);
                            break;
                        case 6:
                            bs = (byte[][]) actions[eventArg];
                            eventArg++;
                            if (bs[0][0] == 0) {
                                player.mirrored = false;
                            } else {
                                player.mirrored = true;
                            }
                            break;
                        // 7 sets sprite states by array position, mapping 0 to 5 onto 2 to 7.
                        case 7:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                for (int i = 0; i < is.length; i++) {
                                    int spriteId = is[i][0];
                                    byte state = (byte) is[i][1];
                                    if (spriteId >= 0 && spriteId < sprites.length) {
                                        switch (state) {
                                            case 0:
                                                state = 2;
                                                break;
                                            case 1:
                                                state = 3;
                                                break;
                                            case 2:
                                                state = 4;
                                                break;
                                            case 3:
                                                state = 5;
                                                break;
                                            case 4:
                                                state = 6;
                                                break;
                                            case 5:
                                                state = 7;
                                                break;
                                            default:
                                                break;
                                        }
                                        sprites[spriteId].setState(state);
                                    }
                                }
                            }
                            break;
                        // 8 turns a constraint on when the second value is 0 and off otherwise.
                        case 8:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                for (int i = 0; i < is.length; i++) {
                                    int k = is[i][0];
                                    if (is[i][1] == 0) {
                                        table.setConstraintActive(k, true);
                                    } else {
                                        table.setConstraintActive(k, false);
                                    }
                                }
                            }
                            break;
                        // 9 sets channels 0 and 1 of the path's strand, found through stamp: 0
                        // passes false, 1 passes true, and 2 leaves the channel unchanged.
                        case 9:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                for (int i = 0; i < is.length; i++) {
                                    ButtonState button = buttonStates[is[i][0]];
                                    if (button == null) {
                                        continue;
                                    }
                                    if (is[i][1] != 2) {
                                        if (is[i][1] == 0) {
                                            table.setStrandState(button.stamp, 0, false);
                                        } else {
                                            table.setStrandState(button.stamp, 0, true);
                                        }
                                    }
                                    if (is[i][2] != 2) {
                                        if (is[i][2] == 0) {
                                            table.setStrandState(button.stamp, 1, false);
                                        } else {
                                            table.setStrandState(button.stamp, 1, true);
                                        }
                                    }
                                }
                            }
                            break;
                        // 10 opens the slot reel screen at its first stage and advances the
                        // player's progress.
                        case 10:
                            eventArg++;
                            showScreen((byte) 5);
                            textStage = 0;
                            textTimer = 0;
                            player.advanceProgress();
                            break;
                        case 11:
                            eventArg++;
                            player.skipNext = true;
                            break;
                        case 12:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                for (int i = 0; i < is.length; i++) {
                                    ButtonState b = buttonStates[is[i][0]];
                                    if (b != null) {
                                        b.countHit(is[i][1]);
                                    }
                                }
                            }
                            break;
                        case 13:
                            eventArg++;
                            player.locked = true;
                            break;
                        // 14 starts each listed timer for the given number of seconds, creating it
                        // when missing; 19 only restarts existing timers, 20 sets elapsed to zero,
                        // and 38 extends the duration.
                        case 14:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                for (int i = 0; i < is.length; i++) {
                                    if (player.delays[is[i][0]] != null) {
                                        player.delays[is[i][0]].start(is[i][1] * 1000);
                                    } else {
                                        player.delays[is[i][0]] = new DelayedAction(this);
                                        player.delays[is[i][0]].start(is[i][1] * 1000);
                                    }
                                }
                            }
                            break;
                        case 15:
                            bs = (byte[][]) actions[eventArg];
                            eventArg++;
                            gateValue = bs[0][0];
                            break;
                        case 16:
                            bs = (byte[][]) actions[eventArg];
                            eventArg++;
                            spawnTier = bs[0][0];
                            break;
                        // 17 sends the ball on a scripted move. The release velocity is parsed
                        // from the integers' decimal strings, an optional HUD script starts, the
                        // constraint with id 992264944 adds an offset of 14 and 30, and all
                        // markers get kind 1.
                        case 17:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                int sequence = is[0][0];
                                int targetX = is[0][1];
                                int targetY = is[0][2];
                                String velocityX = "" + is[0][3];
                                String velocityY = "" + is[0][4];
                                targetSpriteIndex = is[0][5];
                                int frames = is[0][6];
                                ball.releaseVelocity = new Vector2(MathUtil.parse(velocityX), MathUtil.parse(velocityY));
                                if (sequence > -1) {
                                    startSequence((byte) sequence);
                                }
                                int offsetLeft = 0;
                                int offsetTop = 0;
                                if (entity != null) {
                                    switch (entity.id) {
                                        case 992264944:
                                            offsetLeft = 14;
                                            offsetTop = 30;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                ball.activate(frames, targetX, targetY, offsetLeft, offsetTop);
                                if (markers != null) {
                                    for (int m = 0; m < markers.length; m++) {
                                        markers[m].kind = 1;
                                    }
                                }
                            }
                            break;
                        case 18:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                ball.resume();
                            }
                            break;
                        case 19:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                int timerId = is[0][0];
                                long msCount = is[0][1] * 1000;
                                if (player.delays[timerId] != null) {
                                    player.delays[timerId].start(msCount);
                                }
                            }
                            break;
                        case 20: {
                            bs = (byte[][]) actions[eventArg];
                            eventArg++;
                            byte timerId = bs[0][0];
                            if (player.delays[timerId] != null) {
                                player.delays[timerId].elapsed = 0L;
                            }
                            break;
                        }
                        // 21 fills the current stage and shows the progress screen unless the
                        // stage is 4.
                        case 21:
                            eventArg++;
                            player.fillProgress();
                            if (player.current != 4) {
                                showScreen((byte) 1);
                                transitionTime = 0;
                            }
                            break;
                        // 22 adds 500000 times (charge + 1), for example 1500000 at charge 2, and
                        // then raises the charge.
                        case 22:
                            eventArg++;
                            addScore(500000 + 500000 * player.charge);
                            player.increaseCharge();
                            break;
                        case 29:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                for (int i = 0; i < is.length; i++) {
                                    int button = is[i][0];
                                    ButtonState b;
                                    if (button != -1 && (b = buttonStates[button]) != null) {
                                        b.resetCount(is[i][1]);
                                    }
                                }
                            }
                            break;
                        case 30:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                for (int i = 0; i < is.length; i++) {
                                    int l = is[i][0];
                                    if (l != -1 && (entity = findEntity(l)) != null) {
                                        entity.value = 0;
                                    }
                                }
                            }
                            break;
                        // 31 returns the ball to the plunger: done is set, the sprite is hidden,
                        // and the table is paused for the next launch; updateGame later opens the
                        // stage selector.
                        case 31: {
                            eventArg++;
                            player.done = true;
                            Sprite sprite = findSprite(-1754547419);
                            if (sprite != null) {
                                sprite.visible = false;
                            }
                            if (ball != null) {
                                ball.finished = false;
                                ball.applyPosition(new Vector2(plungerX, plungerY));
                            }
                            if (!table.isPaused()) {
                                ClothSimulation.togglePause();
                            }
                            break;
                        }
                        case 32:
                            eventArg++;
                            player.switchState((byte) player.current);
                            break;
                        case 33:
                            eventArg++;
                            if (!player.locked) {
                                player.cooldown = 0;
                            }
                            break;
                        // 34 pays 100000 per whole second left on a timer, so 12 seconds left
                        // gives 1200000.
                        case 34: {
                            bs = (byte[][]) actions[eventArg];
                            eventArg++;
                            DelayedAction action;
                            if (bs != null && (action = player.delays[bs[0][0]]) != null) {
                                player.timeBonus = (int) (100000L * ((action.duration - action.elapsed) / 1000L));
                                addScore(player.timeBonus);
                            }
                            break;
                        }
                        case 35:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                player.addEnergy(is[0][0]);
                            }
                            break;
                        case 38:
                            bs = (byte[][]) actions[eventArg];
                            eventArg++;
                            if (player.delays[bs[0][0]] != null) {
                                player.delays[bs[0][0]].duration += (long) (bs[0][1] * 1000);
                            }
                            break;
                        case 39:
                            eventArg++;
                            loseBall();
                            break;
                        case 40: {
                            bs = (byte[][]) actions[eventArg];
                            eventArg++;
                            byte soundId = bs[0][0];
                            if (sounds != null && sounds[soundId] != null) {
                            }
                            break;
                        }
                        case 41:
                            bs = (byte[][]) actions[eventArg];
                            eventArg++;
                            player.chooseNext(bs[0][0]);
                            break;
                        case 42:
                            eventArg++;
                            break;
                        case 43:
                            is = (int[][]) actions[eventArg];
                            eventArg++;
                            if (is != null) {
                                for (int i = 0; i < is.length; i++) {
                                    Sprite sprite;
                                    if (is[i][0] >= 0 && is[i][0] < sprites.length
                                            && (sprite = sprites[is[i][0]]) != null) {
                                        sprite.setFrame(is[i][1], is[i][2], is[i][3]);
                                    }
                                }
                            }
                            break;
                        case 46:
                            bs = (byte[][]) actions[eventArg];
                            eventArg++;
                            if (bs != null) {
                                if (bs[0][0] == 0) {
                                    player.special = false;
                                } else {
                                    player.special = true;
                                }
                            }
                            break;
                        // 47 moves to the next stage among 0 to 3, wrapping to 0, unless total
                        // wear has reached 8; then it switches to stage 4, or back to stage 0 when
                        // already on 4.
                        case 47:
                            eventArg++;
                            if (player.totalWear() >= 8) {
                                if (player.current != 4) {
                                    player.switchState((byte) 4);
                                } else {
                                    player.switchState((byte) 0);
                                }
                            } else if (player.current + 1 < 4) {
                                player.switchState((byte) (player.current + 1));
                            } else {
                                player.switchState((byte) 0);
                            }
                            break;
                        // 48 raises the bonus multiplier that paintResult uses, up to 10.
                        case 48:
                            eventArg++;
                            if (player.step < 10) {
                                player.step++;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            log("doEvent error " + eventArg);
            e.printStackTrace();
        }
    }

    /**
     * Linear search by Marker id; returns the first match, or null.
     */
    public final Marker findEntity(int id) {
        if (entities != null) {
            for (int i = 0; i < entities.length; i++) {
                Marker entity = entities[i];
                if (entity != null && entity.id == id) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Linear search by spriteId that reads every slot, so the array must be fully populated, as
     * loadTables leaves it.
     */
    public final Sprite findSprite(int id) {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i].spriteId == id) {
                    return sprites[i];
                }
            }
        }
        return null;
    }

    /**
     * Evaluates every kind-1 trigger group once per game frame; the index is not used for kind 1.
     */
    private final void triggerDefaultEvents() {
        applyEvents(-1, (byte) 1, 0);
    }

    /**
     * Records the old mode in previousMode, so that back navigation returns there, and lets the
     * menu prepare the new screen; modes without a case only switch.
     */
    public final void setMode(byte newMode) {
        previousMode = mode;
        mode = newMode;
        switch (mode) {
            case 1:
                menu.openSettings();
                break;
            case 2:
                menu.startGame();
                return;
            case 3:
                menu.openPause();
                return;
            case 4:
                menu.initItems();
                return;
            case 6:
                menu.openOptions();
                return;
            case 7:
                menu.openHelp();
                return;
            case 8:
                menu.openAbout();
                return;
            case 10:
                menu.resetScroll();
                return;
            case 12:
                return;
            default:
                break;
        }
    }

    /**
     * Starting a new gate clears the two values that depend on it.
     */
    private final void setGate(byte value) {
        gateIndex = value;
        gateValue = 0;
        spawnTier = 0;
    }

    /**
     * Ticks only the first three delay timers, once per frame.
     */
    private final void updateTimers() {
        for (int i = 0; i < 3; i++) {
            if (player.delays[i] != null) {
                player.delays[i].tick();
            }
        }
    }

    /**
     * Lays out and paints one text block and returns its line count. When shadowOn is false, the
     * shadow value is negated before it is passed to setStyle; alignments other than 0, 1 and 3
     * keep the block's default style.
     */
    public static final int drawTextBlock(Graphics g, String text, int x, int y, int color, int shadow,
            boolean shadowOn, int width, int maxLines, Font systemFont, int align, boolean wrap) {
        TextBlock block = new TextBlock(text, width, Layout.lineHeight, maxLines, systemFont, wrap, font);
        // 讯息的Shadow
        if (!shadowOn) {
            shadow = -shadow;
        }
        switch (align) {
            case 0:
                block.setStyle((byte) 0, shadow, color, 0);
                break;
            case 1:
                block.setStyle((byte) 1, shadow, color, 0);
                break;
            case 3:
                block.setStyle((byte) 3, shadow, color, 0);
                break;
            default:
                break;
        }
        block.paint(g, x, y);
        return block.lines.length;
    }

    /**
     * Lays out text in the given font and paints it in a single colour; returns the line count.
     */
    public static final int drawFormatted(Graphics g, String text, int x, int y, int color, boolean flag, int width,
            int maxLines, Font systemFont, byte align, boolean wrap, Font2 textFont) {
        TextBlock block = new TextBlock(text, width, Layout.lineHeight, maxLines, systemFont, wrap, textFont);
        block.setStyle(align, color, -1, 0);
        block.paint(g, x, y);
        return block.lines.length;
    }

    /**
     * Styles 0 and 1 draw single-colour text with alignment 3, and style 2 adds the shadow colour
     * colors[1]; unknown styles draw nothing and return 1.
     */
    public final int drawChoice(Graphics g, String text, int xpos, int ypos, byte style, int[] colors,
            int fixedWidth, int maxLines, boolean wordWrap) {
        int lines = 1;
        switch (style) {
            case 0:
                lines = drawFormatted(g, text, xpos, ypos, colors[0], false, fixedWidth, maxLines, Layout.font,
                        (byte) 3, wordWrap, font);
                break;
            case 1:
                lines = drawFormatted(g, text, xpos, ypos, colors[0], true, fixedWidth, maxLines, Layout.font,
                        (byte) 3, wordWrap, font);
                break;
            case 2:
                lines = drawTextBlock(g, text, xpos, ypos, colors[0], colors[1], true, fixedWidth, maxLines,
                        Layout.font, 3, wordWrap);
                break;
            default:
                break;
        }
        return lines;
    }

    /**
     * Exit dialog: once exitStage is 1, key 65536 acts on exitChoice (0 ends the application, 1
     * reloads the menus and clears interrupted), and key 131072 returns to the previous mode.
     */
    private final void handlePauseMenu() {
        if (exitStage == 1) {
            if (KeyInput.isPressed(65536)) {
                switch (exitChoice) {
                    case 0:
                        Pinball.pinball.destroyApp(true);
                        break;
                    case 1:
                        startLoading((byte) 1);
                        interrupted = false;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (KeyInput.isPressed(131072)) {
                setMode(previousMode);
            }
        }
    }

    /**
     * Flips soundEnabled.
     */
    public final void toggleSound() {
        if (soundEnabled) {
            soundEnabled = false;
        } else {
            soundEnabled = true;
        }
        if (!soundEnabled) {
            if (pendingSound != null) {
                return;
            }
        } else if ((mode == 2 || mode == 6 || mode == 8 || mode == 7 || mode == 12 || mode == 10)
                && sound != null) {
            return;
        }
    }

    /**
     * A press of key 1048576 skips to the next splash logo.
     */
    private final void updateAnimation() {
        if (KeyInput.isPressed(1048576)) {
            introFrame++;
            introTick = 0;
        }
    }

    /**
     * Handles a drained ball, releasing flippers and particles first. Outside bonus time a ball is
     * used up: the tally starts with the drain banner (stage 7), the table is paused and the hud
     * shows sequence 8. During bonus time, phase 6 restarts play with script 43 and no ball is
     * lost. special is cleared in both cases.
     */
    public final void loseBall() {
        player.ballLost = true;
        table.setFreeSliding(false);
        releaseFlippers(false);
        table.slidePinnedParticles(false);
        releaseFlippers(true);
        if (!player.bonusActive) {
            // 降低球的数目
            player.difficulty--;
            player.ballNumber++;
            showMessage(texts[ResourceIds.BALL_LOST_TEXT]);
            phase = 5;
            resultStage = 7;
            resultTick = 0;
            if (!table.isPaused()) {
                ClothSimulation.togglePause();
            }
            if (hud != null) {
                savedHudCode = hud.sequence;
                hud.setSequence(8);
            }
            resultDone = false;
        } else {
            phase = 6;
            startSequence((byte) 43);
        }
        player.special = false;
    }

    /**
     * togglePause flips the state, so it is called only when the table is paused.
     */
    private final void resumeGame() {
        ball.start();
        player.ballLost = false;
        if (table.isPaused()) {
            ClothSimulation.togglePause();
        }
    }

    /**
     * Gives body 0 the velocity and leaves free-camera mode; the caller toggles the pause itself.
     */
    public final void setLaunchVelocity(Vector2 velocity) {
        table.setBodyVelocity(0, velocity);
        player.freeCamera = false;
    }

    /**
     * The guess prompt text may use three lines and any other message two; all messages are styled
     * with alignment 3.
     */
    private final void showMessage(String text) {
        messageText = text;
        message = null;
        if (!messageText.equals(texts[ResourceIds.GUESS_TEXT])) {
            message = new TextBlock(messageText, 128, Layout.lineHeight, 2, Layout.font, true, font);
        } else {
            message = new TextBlock(messageText, 128, Layout.lineHeight, 3, Layout.font, true, font);
        }
        message.setStyle((byte) 3, 0, 16777215, 0);
    }

    /**
     * Outside the prompt screen, draws cover at the left edge and again right-aligned at the right
     * edge, one pixel down.
     */
    private final void paintOverlay(Graphics g) {
        if (cover != null && subState != 7) {
            g.setClip(0, 0, 128, 160);
            g.drawImage(cover, add(0, 0), add(1, 0), 0);
            g.drawImage(cover, add(128 - cover.getWidth(), 0), add(1, 0), 0);
            return;
        }
        if (cover == null && subState != 7) {
            g.setClip(0, 0, 128, 160);
            g.setColor(backColor);
            g.fillRect(0, 0, 0, 27);
            g.fillRect(128, 0, 0, 27);
        }
    }

    /**
     * Draws mode 0 by phase; phase 0 first runs updateGame and the bonus-time countdown. Every
     * phase draws the backdrop, and the bobbing arrow comes last.
     */
    private final void paintGame(Graphics g) {
        g.setClip(0, 0, 128, 160);
        switch (phase) {
            case 0:
                if (!interrupted && !player.ballLost) {
                    updateGame();
                    if (player != null) {
                        // Bonus time lasts one frame per energy unit, so 500 units give 500 frames
                        // with bonusActive set. The timer sprite shows state 3 above 50 units,
                        // state 4 for the last 50, and state 2 once empty.
                        if (player.energy > 0) {
                            player.energy--;
                            player.bonusActive = true;
                            if (timerSprite != null) {
                                if (player.energy > 50) {
                                    timerSprite.setState((byte) 3);
                                } else {
                                    timerSprite.setState((byte) 4);
                                }
                            }
                        } else {
                            player.bonusActive = false;
                            if (timerSprite != null) {
                                timerSprite.setState((byte) 2);
                            }
                        }
                    }
                }
                backdrop.paint(g);
                // While waiting for launch with the table paused, the plunger animation plays;
                // when it ends, the ball is marked finished and the table is unpaused.
                if (player.waitingForLaunch && table.isPaused() && !ball.finished) {
                    if (promptDone) {
                        ball.finished = true;
                        if (table.isPaused()) {
                            ClothSimulation.togglePause();
                        }
                        player.waitingForLaunch = false;
                    } else if (ball.animation != null) {
                        ball.animation.setSequence(2);
                        promptDone = ball.animation.drawFrame(g,
                                add(MathUtil.toInt(plungerX) - 4 + offsetX - 1, 0),
                                add(MathUtil.toInt(plungerY) - 4 + offsetY, 0));
                    }
                }
                paintHud(g);
                break;
            case 1:
                backdrop.paint(g);
                paintHud(g);
                // Launch prompt: sequence 3 plays once, then sequence 4 repeats until the launch
                // key is pressed.
                if (promptDone) {
                    if (ball.animation != null) {
                        ball.animation.setSequence(4);
                        ball.animation.drawFrame(g, add(MathUtil.toInt(plungerX) - 4 + offsetX - 1, 0),
                                add(MathUtil.toInt(plungerY) - 4 + offsetY, 0));
                    }
                    break;
                }
                if (ball.animation != null) {
                    ball.animation.setSequence(3);
                    promptDone = ball.animation.drawFrame(g, add(MathUtil.toInt(plungerX) - 4 + offsetX - 1, 0),
                            add(MathUtil.toInt(plungerY) - 4 + offsetY, 0));
                }
                break;
            case 2:
                backdrop.paint(g);
                g.setClip(0, 0, 128, 27);
                g.setColor(backColor);
                g.fillRect(0, 0, 128, 27);
                paintHint(g);
                // Game over: after 50 frames the score is checked. A new record goes to name
                // entry; otherwise the online or offline menus load.
                if (statusTimer < 50) {
                    statusTimer++;
                } else {
                    finalScore = player.score;
                    checkHighScore();
                    if (newHighScore) {
                        showMessage(texts[ResourceIds.NEW_RECORD_TEXT]);
                        introStage = 0;
                        statusTimer = 0;
                        resetName();
                        phase = 3;
                    } else if (Layout.online) {
                        startLoading((byte) 3);
                    } else {
                        startLoading((byte) 1);
                    }
                }
                paintOverlay(g);
                break;
            case 3:
                backdrop.paint(g);
                paintIntro(g);
                paintOverlay(g);
                break;
            case 4:
                backdrop.paint(g);
                paintCountdown(g);
                break;
            case 5:
                backdrop.paint(g);
                paintResult(g);
                paintOverlay(g);
                break;
            // Phase 6 lasts one frame: it restarts the script that ran before the drain and
            // resumes the ball.
            case 6:
                backdrop.paint(g);
                g.setClip(0, 0, 128, 27);
                g.setColor(backColor);
                g.fillRect(0, 0, 128, 27);
                phase = 0;
                startSequence(previousScriptIndex);
                resumeGame();
                paintOverlay(g);
                break;
            case 8:
                backdrop.paint(g);
                paintHighScores(g);
                if (promptDone) {
                    if (ball.animation != null) {
                        ball.animation.setSequence(4);
                        ball.animation.drawFrame(g, add(MathUtil.toInt(plungerX) - 4 + offsetX - 1, 0),
                                add(MathUtil.toInt(plungerY) - 4 + offsetY, 0));
                    }
                    break;
                }
                if (ball.animation != null) {
                    ball.animation.setSequence(3);
                    promptDone = ball.animation.drawFrame(g, add(MathUtil.toInt(plungerX) - 4 + offsetX - 1, 0),
                            add(MathUtil.toInt(plungerY) - 4 + offsetY, 0));
                }
                break;
            case 9:
                backdrop.paint(g);
                g.setClip(0, 0, 128, 27);
                g.setColor(backColor);
                g.fillRect(0, 0, 128, 27);
                paintHint(g);
                paintOverlay(g);
                animateTable();
                animateDrop();
                break;
            case 11:
                backdrop.paint(g);
                paintHud(g);
                break;
            default:
                break;
        }
        g.setClip(0, 0, 128, 160);
        // The arrow bobs between 0 and 5 pixels above y 151, one pixel per frame.
        menu.drawArrow(g, 0, 151 - bobOffset, 3);
        if (bobDown) {
            if (bobOffset < 5) {
                bobOffset++;
                return;
            }
            bobDown = false;
            return;
        }
        if (bobOffset > 0) {
            bobOffset--;
            return;
        }
        bobDown = true;
    }

    /**
     * Phase 8 high scores: page 0 shows the heading for 50 frames, page 1 shows two ranks per 50
     * frames. With eight entries, scrollIndex goes 0, 2, 4, 6 and then back to the heading, since
     * 6 is not below 5.
     */
    private final void paintHighScores(Graphics g) {
        g.setClip(0, 0, 128, 27);
        g.setColor(backColor);
        g.setColor(0);
        g.fillRect(0, 0, 128, 27);
        g.setClip(0, 0, 128, 160);
        int y = 2;
        switch (rankPage) {
            case 0:
                paintHint(g);
                if (scrollTick < 50) {
                    scrollTick++;
                    break;
                }
                scrollTick = 0;
                rankPage = 1;
                break;
            case 1:
                for (int l = 0; l < 2; l++) {
                    // The row width comes from a sample row, so all scores end at the same x.
                    int rowWidth = font.stringWidth("8.MMM  99,999,999".toCharArray());
                    int startX = (128 - rowWidth) / 2;
                    String rank = (scrollIndex + l + 1) + ". " + highScoreNames[scrollIndex + l];
                    String rankScore = "";
                    String digits = "" + highScores[scrollIndex + l];
                    int groups = groupSize(digits);
                    for (int i = 0; i < digits.length(); i++) {
                        rankScore = rankScore + digits.substring(i, i + 1);
                        // Same grouping as formatNumber: 50000000 becomes 50,000,000.
                        if (i + 1 >= groups && (i + 1 - groups) % 3 == 0 && i + 1 < digits.length()) {
                            rankScore = rankScore + ",";
                        }
                    }
                    drawFormatted(g, rank, startX, y, 0, true, 128 - startX, 10, Layout.font, (byte) 0, true, font);
                    int scoreLength = font.stringWidth(rankScore.toCharArray());
                    drawFormatted(g, rankScore, rowWidth + startX - scoreLength, y, 0, true,
                            128 - (rowWidth + startX - scoreLength), 10, Layout.font, (byte) 0, true, font);
                    y += Layout.lineHeight;
                }
                if (scrollTick < 50) {
                    scrollTick++;
                    break;
                }
                scrollTick = 0;
                if (scrollIndex < highScores.length - 3) {
                    scrollIndex += 2;
                    break;
                }
                scrollIndex = 0;
                scrollTick = 0;
                rankPage = 0;
                showMessage(texts[ResourceIds.HIGH_SCORES_TEXT]);
                break;
            default:
                break;
        }
        paintOverlay(g);
    }

    /**
     * Loads two logo images, each shown for 90 frames, and starts splash mode; an IO error is
     * printed.
     */
    private final void loadLogo() {
        try {
            logoImages = new Image[]{Image.createImage("/res/logo.png"), Image.createImage("/res/logo1.png")};
        } catch (final IOException io) {
            io.printStackTrace();
        }
        // 显示logo的时间参数
        logoDurations = new int[]{90, 90};
        setMode((byte) 5);
    }

    /**
     * Shows each logo on its own background colour for its frame count or until skipped; after the
     * last logo it frees the images and moves to the intro text in mode 11.
     */
    private final void paintSplash(Graphics g) {
        updateAnimation();
        if (logoImages != null) {
            if (introFrame >= logoImages.length) {
                logoImages = null;
                setMode((byte) 11);
                transitionSprite = null;
                return;
            }
            int[] bgColors = {6752007, 16646144};
            g.setColor(bgColors[introFrame]);
            g.fillRect(0, 0, 128, 160);
            final int x = (128 - logoImages[introFrame].getWidth()) / 2;
            final int y = (160 - logoImages[introFrame].getHeight()) / 2;
            g.drawImage(logoImages[introFrame], x, y, 0);
            if (introTick >= logoDurations[introFrame]) {
                introFrame++;
                introTick = 0;
                return;
            }
            introTick++;
        }
    }

    /**
     * Frees images, starts a thread that repaints every 50 ms while loaderRunning is set, and
     * switches to mode 4 so that run() calls loadInBackground; finishLoading stops the thread.
     */
    private final void startLoading(byte target) {
        loaded = false;
        loadTarget = target;
        releaseImages();
        menu.releaseImages();
        // keeps repainting while the loader works
        new Thread() {
            public PinballCanvas canvas;

            {
                // Set in the initializer, before start(), so the loop does not exit on its first
                // check.
                canvas = PinballCanvas.this;
                loaderRunning = true;
            }

            @Override
            public final void run() {
                while (canvas.loaderRunning) {
                    try {
                        canvas.repaint();
                        canvas.serviceRepaints();
                        sleep(50L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        setMode((byte) 4);
    }

    /**
     * Marquee text: characters whose start lies strictly inside the window are drawn, and the rest
     * are only measured by drawChar with no Graphics; the text moves 2 pixels left per call. When
     * nothing was visible, the offset resets to -(width / 2) + 10, which puts the first character
     * 10 pixels inside the right edge, for example at x + 90 for width 100.
     */
    public final void drawScrollingText(Graphics g, int x, int y, int width, int height, String text,
            int spacing) {
        final char[] charArray = text.toCharArray();
        int currentPosition = 0;
        int shown = 0;
        for (int c = 0; c < charArray.length; c++) {
            int startX = x + (width >> 1) - textOffset;
            if (startX + currentPosition > x && startX + currentPosition < x + width) {
                currentPosition += font.drawChar(g, charArray[c], startX + currentPosition,
                        y + Layout.lineHeight / 2) + font.spacing;
                shown++;
            } else {
                currentPosition += font.drawChar(null, charArray[c], startX + currentPosition,
                        y + Layout.lineHeight / 2) + font.spacing;
            }
        }
        // restart the scroll shown no character is visible any more
        if (shown == 0) {
            textOffset = -(width >> 1) + 10;
        } else {
            textOffset += 2;
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * Main menu: in menuStage 1, keys 4 and 1 move up and keys 8 and 2 move down over items 0 to 6
     * with wrap, and a confirming key sets menuStage 2. The chosen item acts only once
     * menu.frameReady is set.
     */
    private final void handleMenuSelect() {
        if (menuStage == 1) {
            if (!KeyInput.isPressed(4) && !KeyInput.isPressed(1)) {
                if (!KeyInput.isPressed(8) && !KeyInput.isPressed(2)) {
                    if (KeyInput.isPressed(1048576) || KeyInput.isPressed(65536)) {
                        menuStage = 2;
                        selectPending = true;
                    }
                } else {
                    // Item 3 is always skipped and item 4 is skipped when online is off: moving
                    // down from 2 lands on 4, or on 5 offline, and moving up from 5 offline lands
                    // on 2.
                    if (menu.selectedIndex < 6) {
                        menu.selectedIndex++;
                    } else {
                        menu.selectedIndex = 0;
                    }
                    if (menu.selectedIndex == 3) {
                        menu.selectedIndex = 4;
                    }
                    if (!onlineEnabled && menu.selectedIndex == 4) {
                        menu.selectedIndex = 5;
                    }
                    textOffset = 0;
                }
            } else {
                if (menu.selectedIndex > 0) {
                    menu.selectedIndex--;
                } else {
                    menu.selectedIndex = 6;
                }
                if (!onlineEnabled && menu.selectedIndex == 4) {
                    menu.selectedIndex = 3;
                }
                if (menu.selectedIndex == 3) {
                    menu.selectedIndex = 2;
                }
                textOffset = 0;
            }
        }
        if (selectPending && menu.frameReady) {
            menu.frameReady = false;
            selectPending = false;
            switch (menu.selectedIndex) {
                case 0:
                    startLoading((byte) 0);
                    break;
                case 1:
                    // With online high scores, the list is fetched on a new thread while mode 99
                    // waits; otherwise the local list opens.
                    if (Layout.online) {
                        setMode((byte) 99);
                        try {
                            new Thread() {
                                @Override
                                public final void run() {
                                    PinballCanvas.this.connectOnline();
                                    PinballCanvas.this.highScoreEntry.view.setState(RankingScreen.STATE_CONFIRM);
                                }
                            }.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    setMode((byte) 10);
                    break;
                case 2:
                    setMode((byte) 7);
                    break;
                case 3:
                    setMode((byte) 12);
                    break;
                case 5:
                    setMode((byte) 8);
                    break;
                case 6:
                    setMode((byte) 3);
                    exitChoice = 0;
                    break;
                default:
                    break;
            }
            textOffset = 0;
        }
    }

    /**
     * Help and about screens: key 131072 on the first stage requests a return, which is taken once
     * the menu frame is ready; scrolling keys go to whichever text is open.
     */
    private final void handleSelector() {
        if ((canvasState == 1 || altState == 1) && KeyInput.isPressed(131072)) {
            altState = 2;
            canvasState = 2;
            selectPending = true;
        }
        if (selectPending && menu.frameReady) {
            selectPending = false;
            menu.frameReady = false;
            setMode(previousMode);
        }
        if (mode == 7) {
            if (hintText != null) {
                hintText.handleKey((byte) 1);
            }
        } else if (mode == 8 && helpText != null) {
            helpText.handleKey((byte) 1);
        }
    }

    /**
     * Start screen: key 1048576 requests the main menu, which opens once the menu frame is ready.
     */
    private final void handleStart() {
        if (KeyInput.isPressed(1048576)) {
            selectPending = true;
        }
        if (selectPending && menu.frameReady) {
            menu.frameReady = false;
            selectPending = false;
            setMode((byte) 2);
        }
    }

    /**
     * Runs on the run() thread; loaded becomes true even when startLevel fails, so the loading
     * screen still completes.
     */
    private final void loadInBackground() {
        loaded = false;
        switch (loadTarget) {
            case 0:
                try {
                    startLevel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
            case 3:
                menu.loadImages();
                break;
            case 2:
                menu.loadImages();
                break;
            default:
                break;
        }
        loaded = true;
    }

    /**
     * Leaves the loading screen for the screen that loadTarget selects; target 3 submits
     * finalScore on its own thread. Clearing loaderRunning stops the repaint thread.
     */
    public final void finishLoading() {
        menu.loadProgress = 0;
        switch (loadTarget) {
            case 0:
                setMode((byte) 0);
                if (sound != null) {
                }
                break;
            case 1:
                setMode((byte) 2);
                if (sound != null) {
                }
                break;
            case 2:
                confirmState = 0;
                setMode((byte) 6);
                break;
            case 3:
                setMode((byte) 99);
                new Thread() {
                    @Override
                    public final void run() {
                        PinballCanvas.this.submitScore(PinballCanvas.this.finalScore, 100);
                    }
                }.start();
                if (sound != null) {
                }
                break;
            default:
                break;
        }
        loaderRunning = false;
        menu.collectGarbage();
    }

    /**
     * Score list: key 131072 requests the main menu, and keys 1 and 2 move the row while
     * selectedRow + baseRank stays below 8.
     */
    private final void handleOptions() {
        if (selectStage == 1) {
            if (KeyInput.isPressed(131072)) {
                selectPending = true;
                selectStage = 2;
            } else if (KeyInput.isPressed(1)) {
                if (selectedRow > 0) {
                    selectedRow--;
                }
            } else if (KeyInput.isPressed(2) && selectedRow + baseRank < 8) {
                selectedRow++;
            }
        }
        if (selectPending && menu.frameReady) {
            selectPending = false;
            menu.frameReady = false;
            setMode((byte) 2);
        }
    }

    /**
     * Restores the default scores, all named "AAA".
     */
    private final void resetHighScores() {
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = defaultScores[i];
            highScoreNames[i] = "AAA";
        }
    }

    /**
     * insertIndex ends as the 1-based rank of the first lower score: 6000000 against the defaults
     * beats the 5000000 in slot 4, giving 5. When nothing is beaten it ends at 8 and newHighScore
     * keeps its value.
     */
    private final void checkHighScore() {
        insertIndex = 0;
        for (int i = 0; i < highScores.length; i++) {
            insertIndex++;
            if (player.score > highScores[i]) {
                newHighScore = true;
                return;
            }
        }
    }

    /**
     * Shifts the entries at and below the rank down one slot, dropping the last, then writes the
     * new entry: for insertIndex 5, slots 7, 6 and 5 take the entries from slots 6, 5 and 4, and
     * slot 4 gets the new score.
     */
    private final void saveHighScore(String name) {
        if (newHighScore) {
            for (int i = highScores.length - 1; i > insertIndex - 1; i--) {
                highScores[i] = highScores[i - 1];
                highScoreNames[i] = highScoreNames[i - 1];
            }
            // 载入分数到陈列表上
            highScores[insertIndex - 1] = player.score;
            highScoreNames[insertIndex - 1] = name;
            saveHighScores();
        }
    }

    /**
     * Writes all eight pairs to the "highScore" store under keys "point" and "name" plus the slot
     * number; a record store error ends the write.
     */
    private final void saveHighScores() {
        RecordStorage write = new RecordStorage();
        try {
            write.open("highScore");
            // 写入名称与数值
            for (int i = 0; i < highScores.length; i++) {
                write.put("point" + i, "" + highScores[i]);
                write.put("name" + i, highScoreNames[i]);
            }
            write.close();
        } catch (RecordStoreNotFoundException e) {
            return;
        } catch (RecordStoreFullException e) {
            return;
        } catch (RecordStoreException e) {
            return;
        } finally {
            write.close();
        }
    }

    /**
     * Name-entry intro: stage 0 shows the record message for 20 frames, stage 1 the score for 30
     * frames, and stage 2 the prompt, the rank and the three letters spaced two W widths apart.
     * The letter under the cursor blinks on a 0-to-10 frame counter.
     */
    private final void paintIntro(Graphics g) {
        g.setClip(0, 0, 128, 27);
        g.setColor(backColor);
        g.fillRect(0, 0, 128, 27);
        switch (introStage) {
            case 0:
                paintHint(g);
                if (statusTimer < 20) {
                    statusTimer++;
                    return;
                }
                introStage = 1;
                statusTimer = 0;
                return;
            case 1:
                paintScore(g);
                if (statusTimer < 30) {
                    statusTimer++;
                    return;
                }
                introStage = 1;
                statusTimer = 0;
                introStage = 2;
                return;
            case 2: {
                TextBlock text = new TextBlock(texts[ResourceIds.ENTER_NAME_TEXT], 128 - margin * 2,
                        Layout.lineHeight, 1, Layout.font, true, font);
                text.setStyle((byte) 0, 0, 16777215, 0);
                text.paint(g, margin, 2);
                String text2 = insertIndex + ". ";
                drawFormatted(g, text2, 64, 2 + Layout.lineHeight, 0, true, 64, 1, Layout.font, (byte) 0, true, font);
                int dx = font.stringWidth(text2.toCharArray());
                for (int c = 0; c < nameBuffer.length(); c++) {
                    if (c != nameCursor) {
                        drawFormatted(g, String.valueOf(nameBuffer.charAt(c)), 64 + dx, 2 + Layout.lineHeight, 0,
                                true, 64 - dx, 1, Layout.font, (byte) 0, true, font);
                    } else {
                        if (cursorOn) {
                            drawFormatted(g, String.valueOf(nameBuffer.charAt(c)), 64 + dx, 2 + Layout.lineHeight, 0,
                                    true, 64 - dx, 1, Layout.font, (byte) 0, true, font);
                        }
                        if (cursorOn) {
                            if (cursorTimer < 10) {
                                cursorTimer++;
                            } else {
                                cursorOn = false;
                            }
                        } else if (cursorTimer > 0) {
                            cursorTimer--;
                        } else {
                            cursorOn = true;
                        }
                    }
                    dx += font.stringWidth("W".toCharArray()) * 2;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Keys 2 and 1 cycle the letter under the cursor through the 27 characters with wrap; keys 8
     * and 4 move the cursor round the three positions and find charIndex again for the letter
     * there. Key 1048576 saves the name and loads the online or offline menus.
     */
    private final void handleNameEntry() {
        if (KeyInput.isPressed(2)) {
            if (charIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1) {
                charIndex++;
            } else {
                charIndex = 0;
            }
            nameBuffer.setCharAt(nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(charIndex));
        } else if (KeyInput.isPressed(1)) {
            if (charIndex > 0) {
                charIndex--;
            } else {
                charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1;
            }
            nameBuffer.setCharAt(nameCursor, "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(charIndex));
        }
        if (KeyInput.isPressed(8)) {
            if (nameCursor < nameBuffer.length() - 1) {
                nameCursor++;
            } else {
                nameCursor = 0;
            }
            currentChar = nameBuffer.charAt(nameCursor);
            for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length(); i++) {
                if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(i)) {
                    charIndex = i;
                    break;
                }
            }
        } else if (KeyInput.isPressed(4)) {
            if (nameCursor > 0) {
                nameCursor--;
            } else {
                nameCursor = nameBuffer.length() - 1;
            }
            currentChar = nameBuffer.charAt(nameCursor);
            for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length(); i++) {
                if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(i)) {
                    charIndex = i;
                    break;
                }
            }
        }
        if (KeyInput.isPressed(1048576)) {
            saveHighScore(nameBuffer.toString());
            if (Layout.online) {
                startLoading((byte) 3);
                return;
            }
            startLoading((byte) 1);
        }
    }

    /**
     * Returns to the default name, with the cursor and letter index at the start.
     */
    private final void resetName() {
        nameBuffer = new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)
                + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)
                + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1));
        // 重设名字写入的编号值
        nameCursor = 0;
        charIndex = 0;
    }

    /**
     * A missing "name0" entry means nothing has been saved yet, so the defaults are used; record
     * store errors leave the arrays as they are.
     */
    private final void loadHighScores() {
        RecordStorage read = new RecordStorage();
        try {
            read.open("highScore");
            if (read.get("name0") == null) {
                // 没有读到档案，设定预设的分数
                resetHighScores();
            } else {
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = read.getInt("point" + i, 0);
                    highScoreNames[i] = read.get("name" + i);
                }
            }
            read.close();
        } catch (RecordStoreNotFoundException e) {
            return;
        } catch (RecordStoreFullException e) {
            return;
        } catch (RecordStoreException e) {
            return;
        }
    }

    /**
     * Opens the "cameraType" store and initialises its record with "0".
     */
    private final void loadSettings() {
        RecordStorage read = new RecordStorage();
        try {
            read.open("cameraType");
            read.initRecord("0");
            read.close();
        } catch (RecordStoreNotFoundException e) {
            return;
        } catch (RecordStoreFullException e) {
            return;
        } catch (RecordStoreException e) {
            return;
        } finally {
            read.close();
        }
    }

    /**
     * Match bonus after the last ball. Stage 0 shows the score and label for 20 frames. Stage 1
     * draws a new random two-digit code on each frame for 50 frames, then compares the final code
     * with every adjacent digit pair of the score. Stage 2 blinks the code for 50 frames; a match
     * awards a ball and phase 11, otherwise the game-over phase begins.
     */
    private final void paintCountdown(Graphics g) {
        g.setClip(0, 0, 128, 27);
        g.setColor(backColor);
        g.fillRect(0, 0, 128, 27);
        Random generator = new Random();
        switch (dialogStage) {
            case 0: {
                if (numberImage != null) {
                    drawHeaderLabel(g, 2, (27 - digitHeight) / 2, false);
                } else {
                    drawHeaderLabel(g, 2, (27 - Layout.lineHeight - 10) / 2, false);
                }
                String text = texts[ResourceIds.MATCH_TEXT];
                int textWidth = font.stringWidth(text.toCharArray());
                drawFormatted(g, text, 128 - textWidth - 2, 2 + (27 - Layout.lineHeight) / 2, 0, true,
                        128 - (128 - textWidth - 2), 10, Layout.font, (byte) 0, true, font);
                if (countdownTick < 20) {
                    countdownTick++;
                    break;
                }
                countdownTick = 0;
                dialogStage = 1;
                break;
            }
            case 1: {
                String second = "" + Math.abs(generator.nextInt() % 10);
                String first = "" + Math.abs(generator.nextInt() % 10);
                randomCode = second + first;
                if (numberImage != null) {
                    drawHeaderLabel(g, 2, (27 - digitHeight) / 2, false);
                } else {
                    drawHeaderLabel(g, 2, (27 - Layout.lineHeight - 10) / 2, false);
                }
                int codeWidth = measureNumber(Integer.parseInt(randomCode), 2);
                int valueLength = randomCode.length();
                int commas;
                if (valueLength % 3 == 0) {
                    commas = valueLength / 3 - 1;
                } else {
                    commas = valueLength / 3;
                }
                if (numberImage != null) {
                    int imageLength = valueLength * (digitWidth + 2) + commas * commaWidth;
                    drawImageText(g, numberImage, randomCode, 128 - imageLength - 2, (27 - digitHeight) / 2,
                            digitWidth, digitHeight, 2, (byte) 0, false);
                } else {
                    drawImageText(g, numberImage, randomCode, 128 - codeWidth - 2,
                            (27 - Layout.lineHeight - 10) / 2, digitWidth, digitHeight, 2, (byte) 0, true);
                }
                if (countdownTick < 50) {
                    countdownTick++;
                    break;
                }
                countdownTick = 0;
                dialogStage = 2;
                // the bonus is won when the two digits appear in the score
                String scoreText = "" + player.score;
                // For example, score 1234567 and code 45 match at position 3.
                for (int i = 0; i < scoreText.length() - 1; i++) {
                    if (randomCode.equals(scoreText.substring(i, i + 2))) {
                        player.codeMatched = true;
                        break;
                    }
                }
                paintOverlay(g);
                return;
            }
            case 2:
                if (player.codeMatched) {
                    if (player.codeBlink) {
                        if (numberImage != null) {
                            drawHeaderLabel(g, 2, (27 - digitHeight) / 2, false);
                        } else {
                            drawHeaderLabel(g, 2, (27 - Layout.lineHeight - 10) / 2, false);
                        }
                        int valueLength = randomCode.length();
                        int commas;
                        if (valueLength % 3 == 0) {
                            commas = valueLength / 3 - 1;
                        } else {
                            commas = valueLength / 3;
                        }
                        int codeWidth = valueLength * (digitWidth + 2) + commas * commaWidth;
                        if (numberImage == null) {
                            codeWidth = font.stringWidth(randomCode.toCharArray());
                        }
                        if (numberImage != null) {
                            drawImageText(g, numberImage, randomCode, 128 - codeWidth - 2, (27 - digitHeight) / 2,
                                    digitWidth, digitHeight, 2, (byte) 0, false);
                        } else {
                            drawImageText(g, numberImage, randomCode, 128 - codeWidth - 2,
                                    (27 - Layout.lineHeight - 10) / 2, digitWidth, digitHeight, 2, (byte) 0, true);
                        }
                    }
                } else {
                    if (numberImage != null) {
                        drawHeaderLabel(g, 2, (27 - digitHeight) / 2, false);
                    } else {
                        drawHeaderLabel(g, 2, (27 - Layout.lineHeight - 10) / 2, false);
                    }
                    int codeWidth = measureNumber(Integer.parseInt(randomCode), 2);
                    int valueLength = randomCode.length();
                    int commas;
                    if (valueLength % 3 == 0) {
                        commas = valueLength / 3 - 1;
                    } else {
                        commas = valueLength / 3;
                    }
                    if (numberImage == null) {
                        codeWidth = font.stringWidth(randomCode.toCharArray());
                    }
                    if (numberImage != null) {
                        int imageLength = valueLength * (digitWidth + 2) + commas * commaWidth;
                        drawImageText(g, numberImage, randomCode, 128 - imageLength - 2, (27 - digitHeight) / 2,
                                digitWidth, digitHeight, 2, (byte) 0, false);
                    } else {
                        drawImageText(g, numberImage, randomCode, 128 - codeWidth - 2,
                                (27 - Layout.lineHeight - 10) / 2, digitWidth, digitHeight, 2, (byte) 0, true);
                    }
                }
                if (countdownTick < 50) {
                    countdownTick++;
                    if (countdownTick % 2 == 0) {
                        player.codeBlink = false;
                        break;
                    }
                    player.codeBlink = true;
                    break;
                }
                if (player.codeMatched) {
                    // 给予额外奖励球
                    player.difficulty++;
                    phase = 11;
                    ball.finished = true;
                    ball.resetPosition();
                    ball.updateSpeedTier();
                    clampView();
                    break;
                }
                phase = 2;
                showMessage(texts[ResourceIds.GAME_OVER_TEXT]);
                statusTimer = 0;
                newHighScore = false;
                break;
            default:
                break;
        }
        paintOverlay(g);
    }

    /**
     * Same grouping as formatNumber, applied to a digit string.
     */
    private final String groupDigits(String num) {
        String result = "";
        int groups = groupSize(num);
        for (int i = 0; i < num.length(); i++) {
            result = result + num.substring(i, i + 1);
            if (i + 1 >= groups && (i + 1 - groups) % 3 == 0 && i + 1 < num.length()) {
                result = result + ",";
            }
        }
        return result;
    }

    /**
     * Ball-lost tally: stage 7 waits for the drain banner and stage 0 shows the message. Stages 1,
     * 3 and 4 show the combo, loop and stage bonuses for 20 frames each, with stage 1 moving
     * straight on to stage 3. Stage 5 shows the multiplier, and stage 6 shows the total for 50
     * frames before adding it.
     */
    private final void paintResult(Graphics g) {
        g.setClip(0, 0, 128, 27);
        g.setColor(backColor);
        g.fillRect(0, 0, 128, 27);
        switch (resultStage) {
            case 0:
                paintHint(g);
                if (resultTick < 20) {
                    resultTick++;
                    return;
                }
                resultTick = 0;
                resultStage = 1;
                return;
            case 1: {
                String t = player.combo + " " + texts[ResourceIds.BUMPER_TEXT];
                String num = groupDigits("" + player.combo * 2500);
                drawFormatted(g, t, 2, 2, 0, true, 124, 10, Layout.font, (byte) 3, true, font);
                drawText(g, num, 2, 2 + Layout.lineHeight, 124);
                if (resultTick < 20) {
                    resultTick++;
                    return;
                }
                resultTick = 0;
                resultStage = 3;
                return;
            }
            case 2: {
                String t2 = player.placed + " " + texts[ResourceIds.RAMP_TEXT];
                String num2 = groupDigits("" + player.placed * 5000);
                drawFormatted(g, t2, 2, 2, 0, true, 124, 10, Layout.font, (byte) 3, true, font);
                drawText(g, num2, 2, 2 + Layout.lineHeight, 124);
                if (resultTick < 20) {
                    resultTick++;
                    return;
                }
                resultTick = 0;
                resultStage = 3;
                return;
            }
            case 3: {
                String t3 = player.progress + " " + texts[ResourceIds.LOOP_TEXT];
                String num3 = groupDigits("" + player.progress * 10000);
                drawFormatted(g, t3, 2, 2, 0, true, 124, 10, Layout.font, (byte) 3, true, font);
                drawText(g, num3, 2, 2 + Layout.lineHeight, 124);
                if (resultTick < 20) {
                    resultTick++;
                    return;
                }
                resultTick = 0;
                resultStage = 4;
                return;
            }
            case 4: {
                String t4 = player.actions + " " + texts[ResourceIds.STAGE_TEXT];
                String num4 = groupDigits("" + player.actions * 25000);
                drawFormatted(g, t4, 2, 2, 0, true, 124, 10, Layout.font, (byte) 3, true, font);
                drawText(g, num4, 2, 2 + Layout.lineHeight, 124);
                if (resultTick < 20) {
                    resultTick++;
                    return;
                }
                resultTick = 0;
                resultStage = 5;
                showMessage("X" + player.step);
                return;
            }
            case 5:
                paintHint(g);
                if (resultTick < 20) {
                    resultTick++;
                    return;
                }
                resultTick = 0;
                resultStage = 6;
                return;
            case 6: {
                String t5 = texts[ResourceIds.TOTAL_BONUS_TEXT];
                // The total is the sum of the three bonuses times step: combo 4, progress 2,
                // actions 1 and step 3 give (10000 + 20000 + 25000) * 3 = 165000.
                String total = ""
                        + (player.combo * 2500 + player.progress * 10000 + player.actions * 25000)
                        * player.step;
                String num5 = groupDigits(total);
                drawFormatted(g, t5, 2, 2, 0, true, 124, 10, Layout.font, (byte) 3, true, font);
                drawText(g, num5, 2, 2 + Layout.lineHeight, 124);
                if (resultTick < 50) {
                    resultTick++;
                    return;
                }
                addScore(Integer.parseInt(total));
                player.resetTurn();
                // With balls left (difficulty above 0), play continues in phase 11 with the ball
                // reset; otherwise the match bonus starts.
                if (player.difficulty > 0) {
                    phase = 11;
                    ball.finished = true;
                    ball.resetPosition();
                    ball.updateSpeedTier();
                    clampView();
                    return;
                }
                phase = 4;
                dialogStage = 0;
                countdownTick = 0;
                player.codeMatched = false;
                return;
            }
            case 7:
                drawBanner(g);
                if (resultDone) {
                    resultStage = 0;
                    if (hud != null) {
                        hud.setSequence(savedHudCode);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the score at (x, y) through drawImageText, as digits or as text.
     */
    private final void drawHeaderLabel(Graphics g, int x, int y, boolean raw) {
        if (numberImage != null) {
            final String r = "" + player.score;
            drawImageText(g, numberImage, r, x, y, digitWidth, digitHeight, 2, (byte) 0, raw);
            return;
        }
        final String v = "" + player.score;
        drawImageText(g, numberImage, v, x, y, digitWidth, digitHeight, 2, (byte) 0, raw);
    }

    private final void drawText(Graphics g, String s, int x, int y, int width) {
        drawFormatted(g, s, x, y, 0, true, width, 10, Layout.font, (byte) 3, true, font);
    }

    /**
     * A new TurnController replaces all per-game state, and table is cleared so that loadTables
     * builds a new one; the game starts in phase 1 with subState 0.
     */
    private final void resetLevelState() {
        player = null;
        player = new TurnController(this);
        table = null;
        showScreen((byte) 0);
        phase = 1;
    }

    /**
     * Reads two app properties: the first enables menu item 4 unless it is missing, "0" or empty,
     * and the second enables online scores when present.
     */
    private final void loadProperties() {
        try {
            if (Pinball.pinball != null) {
                pinballUrl = Pinball.pinball.getAppProperty("URL_ECAP_GMG");
            }
            if (pinballUrl != null) {
                if (pinballUrl.equals("0")) {
                    onlineEnabled = false;
                } else if (pinballUrl.equals("")) {
                    onlineEnabled = false;
                } else {
                    onlineEnabled = true;
                }
            } else {
                onlineEnabled = false;
            }
            onlineUrl = Pinball.pinball.getAppProperty("URL_HS_ONLINE");
            if (onlineUrl == null) {
                Layout.online = false;
            } else {
                setOnlineUrl(onlineUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
            onlineEnabled = false;
        }
    }

    /**
     * The score is capped at 99999999: 99950000 plus 100000 ends at the cap, and once there,
     * further awards are ignored.
     */
    public final void addScore(int points) {
        if (player.score < 99999999) {
            player.score += points;
            if (player.score > 99999999) {
                player.score = 99999999;
            }
        }
    }

    /**
     * Ready tour: slides 2 pixels per frame to the top limit (27), then to the left (0), bottom
     * (160 - mapHeight) and right (128 - mapWidth) limits, pausing 15 frames at each; slideState
     * runs 0, 2, 1, 3 and back to 0.
     */
    private final void animateTable() {
        switch (slideState) {
            case 0:
                if (offsetY < 27) {
                    if (offsetY + 2 < 27) {
                        offsetY += 2;
                        return;
                    }
                    offsetY = 27;
                    return;
                }
                if (slideTimer < 15) {
                    slideTimer++;
                    return;
                }
                slideTimer = 0;
                slideState = 2;
                return;
            case 1:
                if (offsetY > 160 - mapHeight) {
                    if (offsetY - 2 > 160 - mapHeight) {
                        offsetY -= 2;
                        return;
                    }
                    offsetY = 160 - mapHeight;
                    return;
                }
                if (slideTimer < 15) {
                    slideTimer++;
                    return;
                }
                slideTimer = 0;
                slideState = 3;
                return;
            case 2:
                if (offsetX < 0) {
                    if (offsetX + 2 < 0) {
                        offsetX += 2;
                        return;
                    }
                    offsetX = 0;
                    return;
                }
                if (slideTimer < 15) {
                    slideTimer++;
                    return;
                }
                slideTimer = 0;
                slideState = 1;
                return;
            case 3:
                if (offsetX > 128 - mapWidth) {
                    if (offsetX - 2 > 128 - mapWidth) {
                        offsetX -= 2;
                        return;
                    }
                    offsetX = 128 - mapWidth;
                    return;
                }
                if (slideTimer < 15) {
                    slideTimer++;
                    return;
                }
                slideTimer = 0;
                slideState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Status pages: 0 shows the ball label, ball number and score, and 1 shows the stage text and
     * total wear. Outside opcode 25 they alternate, 91 frames and 31 frames; under opcode 25, page
     * 0 stays.
     */
    private final void paintStatus(Graphics g) {
        if (statusStep == 0) {
            TextBlock label = new TextBlock(texts[ResourceIds.BALL_TEXT], 128, Layout.lineHeight, 1, Layout.font,
                    true, font);
            label.setStyle((byte) 0, 16777215, 0, 0);
            label.paint(g, 1, 2);
            int labelWidth = font.stringWidth(texts[ResourceIds.BALL_TEXT].toCharArray());
            TextBlock ballText = new TextBlock("" + player.ballNumber, labelWidth, Layout.lineHeight, 1, Layout.font,
                    true, font);
            ballText.setStyle((byte) 3, 16777215, 0, 0);
            ballText.paint(g, 1, 2 + Layout.lineHeight);
            int scoreWidth = measureNumber(player.score, 2);
            drawImageText(g, numberImage, "" + player.score, 1 + labelWidth + (128 - labelWidth - 1 - scoreWidth) / 2,
                    2, digitWidth, digitHeight, 2, (byte) 0, false);
        } else if (statusStep == 1) {
            TextBlock stages = new TextBlock(texts[ResourceIds.STAGE_TEXT] + "\n" + player.totalWear(), 128,
                    Layout.lineHeight, 2, Layout.font, true, font);
            stages.setStyle((byte) 3, 16777215, 0, 0);
            stages.paint(g, 0, 2);
        }
        if (scriptOp != 25) {
            if (statusStep == 0) {
                if (labelTimer < 90) {
                    labelTimer++;
                    return;
                }
                labelTimer = 0;
                statusStep = 1;
                return;
            }
            if (statusStep == 1) {
                if (labelTimer < 30) {
                    labelTimer++;
                    return;
                }
                labelTimer = 0;
                statusStep = 0;
            }
        } else {
            statusStep = 0;
        }
    }

    /**
     * Shows the stage name and fill percentage; stage 4 sets transitionTime to 50 so that
     * updateScreenTimer leaves this screen on the next frame.
     */
    private final void paintStageProgress(Graphics g) {
        if (player.current != 4) {
            drawTwoLines(g, lookupTexts(ResourceIds.STAGE_NAMES)[player.current], (byte) 3,
                    player.fill[player.current] + "%", (byte) 3);
            return;
        }
        transitionTime = 50;
    }

    /**
     * Drain banner: the hud animation plays until it ends, or without a hud the fallback text
     * shows for 50 frames counted in player.timer.
     */
    private final void drawBanner(Graphics g) {
        g.setClip(0, 0, 128, 160);
        if (hud != null) {
            resultDone = hud.drawFrame(g, 64, 0);
            return;
        }
        drawCenteredLines(g, texts[ResourceIds.DRAINED_TEXT], 128, 27, (byte) 3);
        if (player.timer < 50) {
            player.timer++;
            return;
        }
        player.timer = 0;
        resultDone = true;
    }

    /**
     * Two single-line blocks, at y 2 and one line height lower.
     */
    private final void drawTwoLines(Graphics g, String l1, byte m1, String l2, byte m2) {
        TextBlock t = new TextBlock(l1, 128, Layout.lineHeight, 1, Layout.font, true, font);
        t.setStyle(m1, 16777215, 0, 0);
        t.paint(g, 0, 2);
        TextBlock t2 = new TextBlock(l2, 128, Layout.lineHeight, 1, Layout.font, true, font);
        t2.setStyle(m2, 16777215, 0, 0);
        t2.paint(g, 0, 2 + Layout.lineHeight);
    }

    /**
     * Up to three lines centred vertically, at y = (height - lines * lineHeight) / 2 since the 2
     * added and subtracted cancel; two 12-pixel lines in 27 pixels start at y 1. The horizontal
     * offset centres a width narrower than 128.
     */
    private final int drawCenteredLines(Graphics g, String s, int width, int height, byte align) {
        final TextBlock block = new TextBlock(s, width, Layout.lineHeight, 3, Layout.font, true, font);
        block.setStyle(align, 16777215, 0, 0);
        int y = 2 + (height - block.lines.length * Layout.lineHeight) / 2;
        y -= 2;
        block.paint(g, (128 - width) / 2, y);
        return block.lines.length;
    }

    /**
     * Stage selector: arrows at both edges with the name between them; the last stage reads "? ?
     * ?" until attempts reach 8.
     */
    private final void paintSelector(Graphics g) {
        menu.drawArrow(g, 0, 2 + (27 - Layout.lineHeight) / 2, 1);
        menu.drawArrow(g, 119, 2 + (27 - Layout.lineHeight) / 2, 0);
        String stageName = lookupTexts(ResourceIds.STAGE_NAMES)[player.selectedStage];
        if (player.selectedStage >= ResourceIds.STAGE_NAMES.length - 1 && player.attempts < 8) {
            stageName = "? ? ?";
        }
        drawCenteredLines(g, stageName, 110, 27, (byte) 3);
    }

    /**
     * Keys 4 and 8 cycle the selected stage with wrap; key 1048576 asks the backdrop to select it.
     */
    private final void handleSelectorInput() {
        if (KeyInput.isPressed(4)) {
            if (player.selectedStage > 0) {
                player.selectedStage--;
                return;
            }
            player.selectedStage = (byte) (ResourceIds.STAGE_NAMES.length - 1);
            return;
        }
        if (KeyInput.isPressed(8)) {
            if (player.selectedStage < ResourceIds.STAGE_NAMES.length - 1) {
                player.selectedStage++;
                return;
            }
            player.selectedStage = 0;
            return;
        }
        if (KeyInput.isPressed(1048576)) {
            backdrop.selectStage();
        }
    }

    /**
     * Slot reel: stage 0 picks a random item from 0 to 5 on every frame for 50 frames, and a pick
     * of 2 becomes 3. Stage 1 blinks the last pick every 6 frames for 50 frames and then awards
     * it: 0 code game, 1 mirrored bonus, 2 guessing prompt, 3 100000 points, 4 10000 points, 5
     * extra ball.
     */
    private final void paintLabel(Graphics g) {
        final String[] slotItems = lookupTexts(ResourceIds.SLOT_TEXTS);
        slotItems[1] = lookupTexts(ResourceIds.MESSAGES)[0];
        switch (textStage) {
            case 0:
                pickIndex = Math.abs(player.random.nextInt() % 6);
                if (pickIndex == 2) {
                    pickIndex++;
                }
                drawCenteredLines(g, slotItems[pickIndex], 128, 27, (byte) 3);
                if (textTimer < 50) {
                    textTimer++;
                    return;
                }
                textTimer = 0;
                textStage = 1;
                return;
            case 1: {
                String text = slotItems[pickIndex];
                if (pickIndex == 3) {
                    text = text + "\n100000";
                } else if (pickIndex == 4) {
                    text = slotItems[3] + "\n" + 10000;
                }
                if (textBlink) {
                    drawCenteredLines(g, text, 128, 27, (byte) 3);
                }
                if (textTimer < 50) {
                    textTimer++;
                    if (textTimer % 6 == 0) {
                        textBlink = !textBlink;
                        return;
                    }
                    break;
                }
                textTimer = 0;
                switch (pickIndex) {
                    case 0:
                        chooseCodes();
                        showScreen((byte) 6);
                        return;
                    // Mirrored bonus: gateValue 20, script 5, a 60-second timer 0, two collidable
                    // sprites set to state 4, and 500 energy units of bonus time.
                    case 1: {
                        player.mirrored = true;
                        gateValue = 20;
                        ball.resume();
                        showScreen(previousScreen);
                        startSequence((byte) 5);
                        if (player.delays[0] == null) {
                            player.delays[0] = new DelayedAction(this);
                        }
                        player.delays[0].start(60000L);
                        Sprite s = findSprite(-1883203538);
                        if (s != null && s.isCollidable()) {
                            s.setState((byte) 4);
                        }
                        Sprite s2 = findSprite(119441239);
                        if (s2 != null && s2.isCollidable()) {
                            s2.setState((byte) 4);
                        }
                        player.addEnergy(500);
                        return;
                    }
                    case 2:
                        promptBox = new AppPrompt(this, 128, 51);
                        bannerStage = 0;
                        bannerTimer = 0;
                        showScreen((byte) 7);
                        promptText = texts[ResourceIds.GUESS_TEXT];
                        return;
                    case 3:
                        addScore(100000);
                        ball.resume();
                        showScreen(previousScreen);
                        return;
                    case 4:
                        addScore(10000);
                        ball.resume();
                        showScreen(previousScreen);
                        return;
                    case 5:
                        player.difficulty++;
                        ball.resume();
                        showScreen(previousScreen);
                        return;
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    /**
     * Draws six random values from 0 to 8 for the code game and resets its counters.
     */
    private final void chooseCodes() {
        codeValues = new int[6];
        revealCount = 1;
        codeStage = 0;
        stepTimer = 0;
        holdTimer = 0;
        for (int c = 0; c < codeValues.length; c++) {
            codeValues[c] = Math.abs(player.random.nextInt() % 9);
        }
    }

    /**
     * Code game. Stage 0 reveals one symbol every 20 frames in two rows of three at x 0, 42 and
     * 85, then waits 20 frames and checks hasMatch. Stage 1 blinks the matched symbols for 50
     * frames and adds 1000000. Stage 2 blinks the amount for 50 frames and resumes play.
     */
    private final void paintCodeEntry(Graphics g) {
        switch (codeStage) {
            case 0:
                for (int i = 0; i < revealCount; i++) {
                    int j = i;
                    int ypos = 2;
                    if (i >= 3) {
                        ypos = 2 + Layout.lineHeight;
                        j -= 3;
                    }
                    drawFormatted(g, codeSymbols[codeValues[i]], j * 128 / 3, ypos, 0, true, 42, 1, Layout.font,
                            (byte) 3, true, font);
                }
                if (revealCount < codeValues.length) {
                    if (stepTimer < 20) {
                        stepTimer++;
                        return;
                    }
                    stepTimer = 0;
                    revealCount++;
                    return;
                }
                if (stepTimer < 20) {
                    stepTimer++;
                    return;
                }
                stepTimer = 0;
                if (hasMatch()) {
                    codeStage = 1;
                    return;
                }
                showScreen((byte) 0);
                if (ball != null) {
                    ball.resume();
                    return;
                }
                break;
            case 1:
                for (int i = 0; i < codeValues.length; i++) {
                    int k = i;
                    int ypos = 2;
                    if (i >= 3) {
                        ypos = 2 + Layout.lineHeight;
                        k -= 3;
                    }
                    if (!codeSymbols[codeValues[matchIndex]].equals(codeSymbols[codeValues[i]])) {
                        drawFormatted(g, codeSymbols[codeValues[i]], k * 128 / 3, ypos, 0, true, 42, 1, Layout.font,
                                (byte) 3, true, font);
                    } else if (textBlink) {
                        drawFormatted(g, codeSymbols[codeValues[i]], k * 128 / 3, ypos, 0, true, 42, 1, Layout.font,
                                (byte) 3, true, font);
                    }
                }
                if (textBlink) {
                    if (stepTimer < 5) {
                        stepTimer++;
                    } else {
                        textBlink = false;
                    }
                } else if (stepTimer > 0) {
                    stepTimer--;
                } else {
                    textBlink = true;
                }
                if (holdTimer < 50) {
                    holdTimer++;
                    return;
                }
                textBlink = true;
                holdTimer = 0;
                stepTimer = 0;
                codeStage = 2;
                addScore(1000000);
                return;
            case 2: {
                final String score = formatNumber(1000000);
                final int scoreLength = font.stringWidth(score.toCharArray());
                final String a = "1000000";
                if (textBlink) {
                    drawImageText(g, numberImage, a, (128 - scoreLength) / 2, 3, digitWidth, digitHeight, 2,
                            (byte) 0, false);
                }
                if (textBlink) {
                    if (stepTimer < 5) {
                        stepTimer++;
                    } else {
                        textBlink = false;
                    }
                } else if (stepTimer > 0) {
                    stepTimer--;
                } else {
                    textBlink = true;
                }
                if (holdTimer < 50) {
                    holdTimer++;
                    return;
                }
                if (ball != null) {
                    ball.resume();
                }
                showScreen((byte) 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * True when some value occurs at least three times (itself and two others), with matchIndex
     * set to its first position; for {1, 4, 1, 7, 1, 2}, position 0 matches positions 2 and 4.
     */
    private final boolean hasMatch() {
        if (codeValues != null) {
            for (int i = 0; i < codeValues.length; i++) {
                int matched = 0;
                for (int j = 0; j < codeValues.length; j++) {
                    // 当数字相等并且不是同个位置
                    if (i != j && codeValues[i] == codeValues[j]) {
                        matched++;
                    }
                    if (matched >= 2) {
                        matchIndex = i;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Guess prompt: stage 0 shows the question for 50 frames, stage 1 lets promptBox paint, and
     * stage 2, set by setPromptText, shows the result for 50 frames and then resumes play.
     */
    private final void paintPrompt(Graphics g) {
        switch (bannerStage) {
            case 0:
                drawCenteredLines(g, promptText, 128, 51, (byte) 3);
                if (bannerTimer < 50) {
                    bannerTimer++;
                    return;
                }
                bannerTimer = 0;
                bannerStage = 1;
                return;
            case 1:
                if (promptBox != null) {
                    promptBox.paint(g);
                    return;
                }
                break;
            case 2: {
                int height = 51;
                if (promptBox.success) {
                    height++;
                }
                drawCenteredLines(g, promptText, 128, height, (byte) 3);
                if (bannerTimer < 50) {
                    bannerTimer++;
                    return;
                }
                if (ball != null) {
                    ball.resume();
                }
                showScreen((byte) 0);
                promptBox = null;
                break;
            }
            default:
                break;
        }
    }

    /**
     * A win shows the win text with 1000000, otherwise a message entry is shown; either way the
     * prompt moves to stage 2.
     */
    public final void setPromptText(boolean charge) {
        if (charge) {
            promptText = texts[ResourceIds.WIN_TEXT] + " " + 1000000;
        } else {
            promptText = texts[ResourceIds.MESSAGES[1]];
        }
        bannerStage = 2;
        bannerTimer = 0;
    }

    /**
     * Creates the shared SoundHandle if none exists.
     */
    private final void createBallStart() {
        if (sound == null) {
            sound = new SoundHandle();
        }
    }

    /**
     * Ready-tour light sweep over eleven groups of sprite ids, where spritesToReveal is
     * spritesToHide shifted by two places. Each frame sets the current group to state 3; every
     * third frame it also returns the group two steps behind to state 2 and advances. At each end
     * it waits 5 steps and reverses.
     */
    private final void animateDrop() {
        final int[][] spritesToHide = {{2086102086, 514760283}, {1112766080, 466468292},
                {-1929716083, 1254163693, -1228483711, -2101971854, 1744933491},
                {-889925721, -1739546368, -1034380103, -7839875, 665701194, -745722321, 450905588, 1257707645,
                        -304033317, -147788756, -1398538425, 776458563, 1631594430},
                {-549195409, 1695229090, 1742225546, -1614917326, -101911295, 368455117, -2036735807, -265488262,
                        1056170036, 1953110996, -317472135, -1203556626, -1949391416, -1731811860},
                {-1639730685, 251060080, -2141463394, -1122074770},
                {61598907, 1274797391, 815343926, 253168475, 633430414, -100717211}, {1890870863, 50590204},
                {-109494576, -688946196}, new int[0], new int[0]};
        final int[][] spritesToReveal = {new int[0], new int[0], {2086102086, 514760283}, {1112766080, 466468292},
                {-1929716083, 1254163693, -1228483711, -2101971854, 1744933491},
                {-889925721, -1739546368, -1034380103, -7839875, 665701194, -745722321, 450905588, 1257707645,
                        -304033317, -147788756, -1398538425, 776458563, 1631594430},
                {-549195409, 1695229090, 1742225546, -1614917326, -101911295, 368455117, -2036735807, -265488262,
                        1056170036, 1953110996, -317472135, -1203556626, -1949391416, -1731811860},
                {-1639730685, 251060080, -2141463394, -1122074770},
                {61598907, 1274797391, 815343926, 253168475, 633430414, -100717211}, {1890870863, 50590204},
                {-109494576, -688946196}};
        int[] spriteIDs;
        if (dropForward) {
            spriteIDs = spritesToHide[dropIndex];
        } else if (dropIndex >= 2) {
            spriteIDs = spritesToHide[dropIndex - 2];
        } else {
            // Moving backwards at index 0 or 1, the group index wraps to 9 or 10.
            spriteIDs = spritesToHide[dropIndex - 2 + spritesToHide.length];
        }
        for (int id = 0; id < spriteIDs.length; id++) {
            Sprite s = findSprite(spriteIDs[id]);
            if (s != null) {
                s.setState((byte) 3);
            }
        }
        if (dropTimer < 2) {
            dropTimer++;
            return;
        }
        dropTimer = 0;
        if (dropForward) {
            spriteIDs = spritesToReveal[dropIndex];
        } else if (dropIndex >= spritesToReveal.length - 2) {
            spriteIDs = spritesToReveal[dropIndex - spritesToReveal.length + 2];
        } else {
            spriteIDs = spritesToReveal[dropIndex + 2];
        }
        for (int id = 0; id < spriteIDs.length; id++) {
            Sprite s = findSprite(spriteIDs[id]);
            if (s != null) {
                s.setState((byte) 2);
            }
        }
        if (dropForward) {
            if (dropIndex < spritesToHide.length - 1) {
                dropIndex++;
                return;
            }
            if (dropPause < 5) {
                dropPause++;
                return;
            }
            dropPause = 0;
            dropForward = false;
            return;
        }
        if (dropIndex > 0) {
            dropIndex--;
            return;
        }
        if (dropPause < 5) {
            dropPause++;
            return;
        }
        dropPause = 0;
        dropForward = true;
    }

    public static final int add(int value, int offset) {
        return value + offset;
    }

    private final void updateBlink() {
        // blinkOn stays on about 6 frames and off about 6; pulseOn about 2 and 2.
        if (blinkOn) {
            if (blinkStep < 5) {
                blinkStep++;
            } else {
                blinkOn = false;
            }
        } else if (blinkStep > 0) {
            blinkStep--;
        } else {
            blinkOn = true;
        }
        if (pulseOn) {
            if (pulseStep < 1) {
                pulseStep++;
                return;
            }
            pulseOn = false;
            return;
        }
        if (pulseStep > 0) {
            pulseStep--;
            return;
        }
        pulseOn = true;
    }

    /**
     * Collision callback: a valid constraint index runs its kind-0 rows, and other indexes are
     * ignored.
     */
    public final void onTrigger(byte eventType, int triggerId, int entityId) {
        if (entityId >= 0 && entityId <= entities.length - 1) {
            applyEvents(entityId, (byte) 0, 0);
        }
    }

    /**
     * Strand callback: ballIds turns the strand index into a ButtonState index. eventType 0
     * records the previous value; eventType 1 records the current value and runs the path's rows
     * when isChanged reports a change.
     */
    public final void onTriggerExtra(byte eventType, int triggerId, int entityId, int value) {
        int buttonIndex = ballIds[entityId];
        ButtonState button = buttonStates[buttonIndex];
        if (button != null) {
            if (button.index == 1635723971) {
                log("");
            }
            if (eventType == 0) {
                button.previous = value;
            } else if (eventType == 1) {
                button.current = value;
            }
        }
        if (eventType == 1 && button != null && button.isChanged()) {
            applyEvents(buttonIndex, (byte) 0, 1);
        }
    }

    /**
     * Inserts commas every three digits from the right: 1234567 gives 1,234,567, and 999 stays
     * 999.
     */
    public final String formatNumber(int points) {
        String result = "";
        String number = "" + points;
        int groups = groupSize(number);
        for (int i = 0; i < number.length(); i++) {
            result = result + number.substring(i, i + 1);
            if (i + 1 >= groups && (i + 1 - groups) % 3 == 0 && i + 1 < number.length()) {
                result = result + ",";
            }
        }
        return result;
    }

    /**
     * Moves the score list selection back to the top row.
     */
    public final void resetState() {
        selectedRow = 0;
    }

    public final void showMainMenu() {
        setMode((byte) 2);
    }

    public final Image getBackground() {
        return menu.menuBackImage;
    }

    public final Image getOverlay() {
        return null;
    }
}
