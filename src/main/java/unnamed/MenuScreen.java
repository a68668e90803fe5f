/*
 * Builds and runs numbered menu screens on a fixed 176×208 canvas. openMenu(id) clears the item
 * lists and soft keys, fills them for that id, then calls layoutItems, which measures the content,
 * picks the text width and restores or resets the selection and scroll position. Each frame,
 * update(long) reads keys from MainCanvas, moves the selection or the viewport, and turns a
 * soft-key press into requestAction; that call only stores the action and switches to the waiting
 * state, and the next update runs performAction, which can open another menu or call into
 * GameController and GameEngine. Selection and scroll offsets are kept in arrays indexed by menu
 * id, so a list menu reopens where it was left. paint(Graphics) draws what the current state shows
 * inside the tiled border images, and the active flag holds the screen in the return state until
 * resume() is called.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MenuScreen renders every menu in the game. It owns the visual chrome
 * (border frame, soft-key labels, scrollbar), supports both scrolling
 * text and selectable lists, and dispatches actions through {@link GameController}.
 *
 * The menu layout is described as a list of {@link Entity} items built by
 * {@link #openMenu(int)}; navigation logic lives in {@link #update(long)},
 * and rendering in {@link #paint(Graphics)}.
 */
public class MenuScreen {

    // ---- Internal state machine ----
    private static final int STATE_IDLE    = 0;
    /**
     * Set by requestAction and lasts one update, in which the pending action runs; while it lasts,
     * paint shows a centred waiting string instead of the menu.
     */
    private static final int STATE_WAITING = 1;
    /**
     * Entered when an action has cleared active; update leaves it only after resume() sets active
     * again, and paint meanwhile draws just the background and border.
     */
    private static final int STATE_RETURN  = 2;

    // ---- Scroll-mode constants ----
    private static final int SCROLL_SELECT = 0;   // scroll selection pointer (the actions list view, for instance)
    /**
     * In this mode addItem and addEntry record no per-item actions, so view menus have no
     * itemActions entries and their soft keys carry the whole action.
     */
    private static final int SCROLL_VIEW   = 1;   // scroll whole viewport (the read-only text view, for instance)

    // ---- Border configuration ----
    private Image topLeftImage, topImage, topRightImage;
    private Image bottomLeftImage, bottomImage, bottomRightImage;
    private Image arrowImage;
    private Image backgroundImage;

    // ---- GUI colours ----
    private static int borderColor = 0x2DB2FF;
    private static int highlightColor = 0x31D8FF;

    // ---- Scroll animation ----
    private int scrollAccumulator;
    /**
     * The accumulator is shared by both scroll modes and both directions. A fresh up or down press
     * preloads it with this value, so the first step happens on that same frame; holding the key
     * then steps once per delay. With 50 ms frames, a held key moves the selection every fifth
     * frame.
     */
    private static final int SCROLL_REPEAT_DELAY = 250;   // ms between selection steps when held
    private static final int VIEW_SCROLL_DELAY   = 50;    // ms between viewport steps when held
    /**
     * With 50 ms frames, a held key in view mode moves the viewport by one 6 px step on every
     * frame.
     */
    private static final int VIEW_SCROLL_STEP    = 6;     // px per viewport step

    // ---- Layout ----
    private int marginX;
    /**
     * Height of the tallest top border tile. The content viewport starts this far down, and the
     * constructor also reserves a strip of the same height at the bottom when it derives
     * viewHeight.
     */
    private int headerHeight;
    private int contentWidth;
    private int viewHeight;
    private int scrollbarGap;
    /**
     * Width that text is wrapped to and the width of the viewport clip. resetLayout sets the
     * narrow value that leaves room for the scrollbar; layoutItems widens it to contentWidth only
     * when the content fits.
     */
    private int textWidth;

    /**
     * Scrollbar geometry.
     */
    public int scrollbarX;
    public int scrollbarY;
    public int scrollbarWidth;
    public int scrollbarHeight;
    /**
     * thumbOffset and thumbLength are recomputed by updateScroll from the current scroll offset
     * and content height, in pixels along the scrollbar's inner track.
     */
    public int thumbOffset;
    public int thumbLength;

    /**
     * Horizontal centre and anchor used to draw the items.
     */
    private int itemX;
    /**
     * Items are drawn centred on itemX with their top edge at the y passed to draw.
     */
    private int anchor;

    // ---- State ----
    private int state = STATE_IDLE;
    /**
     * Index into the per-menu arrays below. It also switches on menu-specific behaviour in update
     * and paint for menu 20.
     */
    private int menuId;
    /**
     * resetLayout sets this to -1, and each case in openMenu then sets one of the two modes.
     * addItem and addEntry read it, so a case must set it before adding items.
     */
    private int scrollMode;

    // ---- Per-menu memory across openings ----
    private int[] cursorHistory;
    /**
     * Remembered selection per menu id, kept across openings; with 32 slots, every id used must
     * stay below 32. In list menus it is an index into both items and itemActions.
     */
    private int[] selectedIndex;
    /**
     * Remembered scroll offset in pixels per menu id. In list menus it stays within
     * 0..contentHeight - viewHeight, and in view menus within 0..contentHeight - 1 - viewHeight;
     * view menus reset it to 0 on every opening.
     */
    private int[] scrollOffsets;

    /**
     * Sum of all item heights, recomputed by layoutItems. Compared with viewHeight, it decides
     * scrolling, whether the scrollbar is drawn, the text width and the vertical centring in
     * paint.
     */
    private int contentHeight;
    private int maxItemWidth;

    // ---- Item collections ----
    private Vector items;       // Vector<Entity>
    /**
     * Parallel to items in list menus: entry i is {action, arg} for items.elementAt(i), with -1
     * marking a row that has no action of its own.
     */
    private Vector itemActions; // Vector<int[action, param]>

    // ---- Soft keys ----
    private String[] actionLabels;     // label for soft1, soft2
    /**
     * An action code of -1 disables a soft key even when it has a label; the other codes are those
     * handled by performAction.
     */
    private int[] actionCodes;         // action code
    private int[] actionParams;        // numeric parameter

    // ---- Collaborators ----
    private GameEngine world;
    private GameController gameState;
    private MainCanvas keyInput;
    /**
     * Cleared only by action 7 and set again by resume(); while it is false, update stays in
     * STATE_RETURN.
     */
    private boolean active;

    // ---- Pending action ----
    private int pendingAction;
    /**
     * Stored by requestAction and consumed by the next update in STATE_WAITING.
     */
    private int pendingArg;

    // ---- Contact details shown in the contact menus ----
    public static String firstName = null;
    public static String lastName = null;
    public static String nickname = null;
    public static String contactType1 = null;
    public static String contactType2 = null;
    public static String contactType3 = null;
    public static String contactValue1 = null;
    public static String contactValue2 = null;
    public static String contactValue3 = null;
    /**
     * Stored counting from 1. Menu 5 highlights row highlightRank - 1, so a value of 0 or -1
     * highlights nothing.
     */
    private int highlightRank;             // rank highlighted in the leaderboard

    // ---- Construction ----

    public MenuScreen(GameController gameState, MainCanvas keyInput, GameEngine world) {
        active = true;
        this.gameState = gameState;
        this.keyInput = keyInput;
        this.world = world;

        items = null;
        itemActions = null;

        // One slot per menu id for the three per-menu arrays; ids passed to openMenu must be below
        // this count.
        int numSlots = 32;
        cursorHistory = new int[numSlots];
        selectedIndex = new int[numSlots];
        scrollOffsets = new int[numSlots];
        for (int i = 0; i < numSlots; i++) {
            cursorHistory[i] = 0;
            selectedIndex[i] = 0;
            scrollOffsets[i] = 0;
        }

        // Load all the chrome images.
        try {
            topLeftImage = Image.createImage("/ui/menu/topLeft.png");
            topImage = Image.createImage("/ui/menu/top.png");
            topRightImage = Image.createImage("/ui/menu/topRight.png");
            bottomLeftImage = Image.createImage("/ui/menu/bottomLeft.png");
            bottomImage = Image.createImage("/ui/menu/bottom.png");
            bottomRightImage = Image.createImage("/ui/menu/bottomRight.png");
            arrowImage = Image.createImage("/ui/menu/arrowRightOn.png");
            backgroundImage = Image.createImage("/ui/menu/bg.png");
        } catch (Exception e) {
            Log.log("Error loading GUI images - " + e);
        }

        // Both soft keys start empty and disabled: paint does not draw an empty label, and
        // triggerSoftKey ignores it.
        actionLabels = new String[] { "", "" };
        actionCodes = new int[] { -1, -1 };
        actionParams = new int[] { -1, -1 };

        items = new Vector();
        itemActions = new Vector();

        // Viewport geometry
        marginX = 2;
        // Taking the tallest of the three top tiles keeps content from starting under any of them.
        headerHeight = Math.max(
                Math.max(topLeftImage.getHeight(), topImage.getHeight()),
                topRightImage.getHeight());
        scrollbarWidth = 5;
        scrollbarGap = 2;
        // The screen is 176 px wide; with a 2 px margin on each side, the content area is 172 px.
        contentWidth = 176 - marginX * 2;
        // Vertical space left for content: the screen height of 208 minus the height of
        // world.barImage and a header-sized strip at top and bottom. The scrollbar is made as tall
        // as this viewport.
        viewHeight = 208
                - world.barImage.getHeight()
                - headerHeight * 2;

        // The scrollbar sits flush with the right edge of the content area: 2 + 172 - 5 = 169.
        scrollbarX = marginX + contentWidth - scrollbarWidth;
        scrollbarY = headerHeight;
        scrollbarHeight = viewHeight;

        anchor = Graphics.HCENTER | Graphics.TOP;
    }

    // ---- Music ----

    /** Starts the music track that matches the target scene. */
    public void startMusic() {
        if (!gameState.musicEnabled) return;
        // Scenes 15 and 16 load and play track 1, and scene 14 track 2, each with a second
        // argument of 1. Scene 21 leaves the current music alone, and every other scene loads
        // track 0 and plays it with -1.
        if (gameState.targetScene == 15 || gameState.targetScene == 16) {
            gameState.music.load(1);
            gameState.music.play(1, 1);
        } else if (gameState.targetScene == 14) {
            gameState.music.load(2);
            gameState.music.play(2, 1);
        } else if (gameState.targetScene != 21) {
            gameState.music.load(0);
            gameState.music.play(0, -1);
        }
    }

    public void stopMusic() {
        if (!gameState.musicEnabled) return;
        // Scene 21 is skipped here just as in startMusic, so whatever plays during that scene
        // keeps playing.
        if (gameState.targetScene != 21) gameState.music.stop();
    }

    // ---- Menu builder ----

    /**
     * Loads the contents of a menu. Each case configures text layout, soft
     * keys, and one or more {@link MultiLineLabel}s, {@link TextEntry}s or
     * {@link Spacer}s.
     */
    public void openMenu(int id) {
        // layoutItems and the later update and paint calls index the per-menu arrays by this id.
        menuId = id;
        // Clears items, itemActions and both soft keys and resets textWidth to the narrow value.
        // Every label below is therefore wrapped to 165 px as if a scrollbar were present, even
        // when layoutItems later widens the viewport to 172 px.
        resetLayout();

        // An id without a case leaves the lists and soft keys empty; layoutItems then finds no
        // content, and paint draws only the background and border.
        switch (menuId) {

            case 0:
                // Clearing highlightRank here stops a later visit to the leaderboard from marking
                // a row.
                highlightRank = -1;
                scrollMode = SCROLL_SELECT;
                // While a level is active, the first row opens menu 6; otherwise it opens the
                // name-entry menu 20. The remaining rows open menus 1, 5, 2, 7 and 4.
                if (world.levelActive) {
                    this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[18], Overlay.font, textWidth), Overlay.font, borderColor), 0, 6);
                } else {
                    this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[18], Overlay.font, textWidth), Overlay.font, borderColor), 0, 20);
                }
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[2], Overlay.font, textWidth), Overlay.font, borderColor), 0, 1);
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[17], Overlay.font, textWidth), Overlay.font, borderColor), 0, 5);
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[3], Overlay.font, textWidth), Overlay.font, borderColor), 0, 2);
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[4], Overlay.font, textWidth), Overlay.font, borderColor), 0, 7);
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[5], Overlay.font, textWidth), Overlay.font, borderColor), 0, 4);
                // The left soft key runs the highlighted row's action through action 1. The right
                // one opens menu 4, whose left soft key calls gameState.exitGame().
                setSoftKey(0, StringTable.strings[7], 1, -1);
                setSoftKey(1, StringTable.strings[5], 0, 4);
                break;

            case 1: {
                scrollMode = SCROLL_SELECT;
                // The labels show the current on/off state. Actions 5 and 6 rebuild this menu
                // after toggling, so the text refreshes while selectedIndex[1] keeps the cursor on
                // the same row.
                String text = StringTable.strings[13] + ": "
                        + (gameState.soundEnabled ? StringTable.strings[15] : StringTable.strings[16]);
                this.addActionItem(new MultiLineLabel(TextWrapper.wrap(text, Overlay.font, textWidth), Overlay.font, borderColor), 5);
                text = StringTable.strings[14] + ": "
                        + (gameState.musicEnabled ? StringTable.strings[15] : StringTable.strings[16]);
                this.addActionItem(new MultiLineLabel(TextWrapper.wrap(text, Overlay.font, textWidth), Overlay.font, borderColor), 6);
                setSoftKey(0, StringTable.strings[12], 1, -1);
                setSoftKey(1, StringTable.strings[11], 0, 0);
                break;
            }

            case 2:
                scrollMode = SCROLL_SELECT;
                // Each row opens its own text page (24, 26, 28, 27). Menu 28 is itself a list
                // whose pages return to it, while the other pages return here.
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[70], Overlay.font, textWidth), Overlay.font, borderColor), 0, 24);
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[71], Overlay.font, textWidth), Overlay.font, borderColor), 0, 26);
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[72], Overlay.font, textWidth), Overlay.font, borderColor), 0, 28);
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[73], Overlay.font, textWidth), Overlay.font, borderColor), 0, 27);
                setSoftKey(0, StringTable.strings[28], 1, -1);
                setSoftKey(1, StringTable.strings[11], 0, 0);
                break;

            case 4:
                scrollMode = SCROLL_VIEW;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[6], Overlay.font, textWidth), Overlay.font, borderColor));
                // Action 2 calls gameState.exitGame(); the right key goes back to menu 0.
                setSoftKey(0, StringTable.strings[8], 2, -1);
                setSoftKey(1, StringTable.strings[9], 0, 0);
                break;

            case 5: {
                // Leaderboard
                scrollMode = SCROLL_VIEW;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[17], Overlay.font, textWidth), Overlay.font, borderColor));
                this.addItem(new Spacer(8, 8));
                // Scores are read from slot 0 onward, and setting i to 10 ends the loop at the
                // first slot that is not positive, so only the filled top of the table is listed.
                // count stays 0 for an empty table and selects the fallback text.
                int count = 0;
                for (int i = 0; i < 10; i++) {
                    if (gameState.scores[i] > 0) {
                        // highlightRank counts from 1, so with highlightRank 3 the row at i = 2 is
                        // drawn in highlightColor.
                        if (i == highlightRank - 1) {
                            this.addItem(new MultiLineLabel(
                                    TextWrapper.wrap((i + 1) + ". " + gameState.names[i] + " " + gameState.scores[i], Overlay.font, textWidth),
                                    Overlay.font,
                                    highlightColor));
                        } else {
                            this.addItem(new MultiLineLabel(
                                    TextWrapper.wrap((i + 1) + ". " + gameState.names[i] + " " + gameState.scores[i], Overlay.font, textWidth),
                                    Overlay.font,
                                    borderColor));
                        }
                        count++;
                    } else {
                        i = 10;
                    }
                }
                if (count == 0) {
                    this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[69], Overlay.font, textWidth), Overlay.font, borderColor));
                }
                setSoftKey(1, StringTable.strings[11], 0, 0);
                break;
            }

            case 6:
                // This menu always reopens with its first row selected and unscrolled instead of
                // using the remembered position.
                selectedIndex[6] = 0;
                scrollOffsets[6] = 0;
                scrollMode = SCROLL_SELECT;
                // Row 0 resumes the world through action 4; row 1 opens menu 20.
                this.addActionItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[1], Overlay.font, textWidth), Overlay.font, borderColor), 4);
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[0], Overlay.font, textWidth), Overlay.font, borderColor), 0, 20);
                setSoftKey(0, StringTable.strings[7], 1, -1);
                setSoftKey(1, StringTable.strings[11], 0, 0);
                break;

            case 7: {
                scrollMode = SCROLL_VIEW;
                String header = StringTable.strings[19];
                String body;
                // With no shared text, the left soft key runs action 7; otherwise only the right
                // soft key, which returns to menu 0, is set.
                if (GameController.sharedText == "" || GameController.sharedText == null) {
                    body = header + " " + StringTable.strings[20];
                    setSoftKey(0, StringTable.strings[25], 7, -1);
                    setSoftKey(1, StringTable.strings[26], 0, 0);
                } else {
                    body = header + " " + StringTable.strings[21] + " "
                            + firstName + " " + StringTable.strings[22] + " " + lastName;
                    setSoftKey(1, StringTable.strings[26], 0, 0);
                }
                body += "\n";
                body += StringTable.strings[89] + " ";
                body += nickname;
                if (contactType1 != null || contactType2 != null || contactType3 != null) {
                    if (!contactType1.trim().equals("") || !contactType2.trim().equals("") || !contactType3.trim().equals("")) {
                        body += "\n" + StringTable.strings[23] + " " + lastName + "\n";
                        // Each type/value pair is listed only when its type is non-null and not
                        // blank after trim.
                        if (contactType1 != null && !contactType1.trim().equals("")) {
                            body += "\n" + contactType1 + " : " + contactValue1;
                        }
                        if (contactType2 != null && !contactType2.trim().equals("")) {
                            body += "\n" + contactType2 + " : " + contactValue2;
                        }
                        if (contactType3 != null && !contactType3.trim().equals("")) {
                            body += "\n" + contactType3 + " : " + contactValue3;
                        }
                    }
                }
                // Added directly rather than through addItem; in view mode both paths end the same
                // way, with no itemActions entry.
                items.addElement(new MultiLineLabel(TextWrapper.wrap(body, Overlay.font, textWidth), Overlay.font, borderColor));
                break;
            }

            case 8: {
                scrollMode = SCROLL_VIEW;
                String msg = StringTable.strings[24] + " "
                        + StringTable.strings[21] + " "
                        + firstName + " "
                        + StringTable.strings[22] + " "
                        + lastName;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(msg, Overlay.font, textWidth), Overlay.font, borderColor));
                // Menus 8 and 9 are single text pages whose only soft key returns to menu 0.
                setSoftKey(1, StringTable.strings[26], 0, 0);
                break;
            }

            case 9:
                scrollMode = SCROLL_VIEW;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[27], Overlay.font, textWidth), Overlay.font, borderColor));
                setSoftKey(1, StringTable.strings[26], 0, 0);
                break;

            case 13:
                scrollMode = SCROLL_SELECT;
                // All three rows use action 3 and differ only in the argument, which becomes
                // world.heroIndex before gameState.requestRestart(). The right soft key goes back
                // to menu 20.
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[36], Overlay.font, textWidth), Overlay.font, borderColor), 3, 2);
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[37], Overlay.font, textWidth), Overlay.font, borderColor), 3, 0);
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[38], Overlay.font, textWidth), Overlay.font, borderColor), 3, 1);
                setSoftKey(0, StringTable.strings[7], 1, -1);
                setSoftKey(1, StringTable.strings[11], 0, 20);
                break;

            case 14:
                scrollMode = SCROLL_VIEW;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[39], Overlay.font, textWidth), Overlay.font, borderColor));
                this.addItem(new Spacer(4, 4));
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[63], Overlay.font, textWidth), Overlay.font, borderColor));
                // Shows the level score and, in brackets, that score added to world.totalScore.
                this.addItem(new MultiLineLabel(TextWrapper.wrap(
                        world.score + " (" + (world.score + world.totalScore) + ")", Overlay.font, textWidth), Overlay.font, borderColor));
                this.addItem(new Spacer(4, 4));
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[42], Overlay.font, textWidth), Overlay.font, borderColor));
                // The left key requests a retry (action 10). The right key runs action 14, which
                // restarts music track 0 when music is on and then opens menu 0.
                setSoftKey(0, StringTable.strings[43], 10, -1);
                setSoftKey(1, StringTable.strings[26], 14, -1);
                break;

            case 15:
                scrollMode = SCROLL_VIEW;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[44], Overlay.font, textWidth), Overlay.font, borderColor));
                this.addItem(new Spacer(4, 4));
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[63], Overlay.font, textWidth), Overlay.font, borderColor));
                // Here the bracketed figure is world.totalScore alone, not a sum as in menu 14.
                this.addItem(new MultiLineLabel(TextWrapper.wrap(
                        world.score + " (" + world.totalScore + ")", Overlay.font, textWidth), Overlay.font, borderColor));
                this.addItem(new Spacer(4, 4));
                // The string index is 74 + levelsCompleted - 1, so with one level completed it
                // reads entry 74; levelsCompleted must be at least 1 when this menu opens.
                this.addItem(new MultiLineLabel(TextWrapper.wrap(
                        StringTable.strings[84] + " " + StringTable.strings[74 + world.levelsCompleted - 1], Overlay.font, textWidth), Overlay.font, borderColor));
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[45], Overlay.font, textWidth), Overlay.font, borderColor));
                // Action 11 asks for the next level while world.levelActive holds, and opens menu
                // 16 otherwise.
                setSoftKey(0, StringTable.strings[46], 11, -1);
                setSoftKey(1, StringTable.strings[26], 14, -1);
                break;

            case 16:
                // Clearing levelActive here makes the first row of menu 0 lead to menu 20
                // afterwards. The only key offered runs action 15, which records the score.
                world.levelActive = false;
                scrollMode = SCROLL_VIEW;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[68], Overlay.font, textWidth), Overlay.font, borderColor));
                this.addItem(new Spacer(4, 4));
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[63], Overlay.font, textWidth), Overlay.font, borderColor));
                this.addItem(new MultiLineLabel(TextWrapper.wrap(
                        world.totalScore + "", Overlay.font, textWidth), Overlay.font, borderColor));
                this.addItem(new Spacer(4, 4));
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[45], Overlay.font, textWidth), Overlay.font, borderColor));
                setSoftKey(0, StringTable.strings[28], 15, -1);
                break;

            case 20:
                // Name entry
                scrollMode = SCROLL_SELECT;
                // Row 0 is a plain label, so the selection starts on the TextEntry at index 1. The
                // landed test in update never stops on row 0 of this menu.
                selectedIndex[20] = 1;
                // Because scrollMode is already SCROLL_SELECT, addItem also pushes a {-1, -1}
                // action for this label, which keeps itemActions aligned so that index 1 maps to
                // action 13.
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[65], Overlay.font, textWidth), Overlay.font, borderColor));
                // Action 13 reads the text back from items.elementAt(1), so this entry must stay
                // second.
                this.addEntry(new TextEntry(keyInput, gameState.playerName, Overlay.font, borderColor, 250, 12), 13, -1);
                // The left key goes through action 1, which runs the selected row's action 13. The
                // right key has a label but action -1, so triggerSoftKey never fires it.
                setSoftKey(0, StringTable.strings[28], 1, -1);
                setSoftKey(1, StringTable.strings[66], -1, -1);
                break;

            case 21:
                scrollMode = SCROLL_VIEW;
                // Shows levelsCompleted + 1 while both tables below are read at index
                // levelsCompleted; for example, it shows 1 and reads index 0.
                this.addItem(new MultiLineLabel(TextWrapper.wrap(
                        StringTable.strings[62] + " " + (world.levelsCompleted + 1), Overlay.font, textWidth), Overlay.font, borderColor));
                this.addItem(new Spacer(4, 4));
                this.addItem(new MultiLineLabel(TextWrapper.wrap(
                        StringTable.strings[63] + " " + GameEngine.targetScores[world.levelsCompleted], Overlay.font, textWidth), Overlay.font, borderColor));
                this.addItem(new MultiLineLabel(TextWrapper.wrap(
                        StringTable.strings[64] + " " + GameEngine.timeLimits[world.levelsCompleted], Overlay.font, textWidth), Overlay.font, borderColor));
                // Action 4 hands control back to the world through gameState.resumeWorld().
                setSoftKey(0, StringTable.strings[28], 4, -1);
                break;

            case 22:
                // Score entered the leaderboard
                scrollMode = SCROLL_VIEW;
                // highlightRank is set by action 15 just before this menu opens, so this text and
                // the leaderboard reached through the soft key (action 0, arg 5) show the same
                // rank.
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[58], Overlay.font, textWidth), Overlay.font, borderColor));
                this.addItem(new MultiLineLabel(TextWrapper.wrap(
                        StringTable.strings[59] + " " + highlightRank + " " + StringTable.strings[60], Overlay.font, textWidth), Overlay.font, borderColor));
                setSoftKey(0, StringTable.strings[28], 0, 5);
                break;

            case 23:
                // Score did not enter the leaderboard
                scrollMode = SCROLL_VIEW;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[57], Overlay.font, textWidth), Overlay.font, borderColor));
                setSoftKey(0, StringTable.strings[28], 0, 0);
                break;

            case 24:
                scrollMode = SCROLL_VIEW;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[52], Overlay.font, textWidth), Overlay.font, borderColor));
                // Pages 24, 26 and 27 return to menu 2; pages 25, 29 and 30 return to menu 28.
                setSoftKey(1, StringTable.strings[11], 0, 2);
                break;

            case 25:
                scrollMode = SCROLL_VIEW;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[53], Overlay.font, textWidth), Overlay.font, borderColor));
                setSoftKey(1, StringTable.strings[11], 0, 28);
                break;

            case 26:
                scrollMode = SCROLL_VIEW;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[48], Overlay.font, textWidth), Overlay.font, borderColor));
                setSoftKey(1, StringTable.strings[11], 0, 2);
                break;

            case 27:
                scrollMode = SCROLL_VIEW;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[56], Overlay.font, textWidth), Overlay.font, borderColor));
                setSoftKey(1, StringTable.strings[11], 0, 2);
                break;

            case 28:
                scrollMode = SCROLL_SELECT;
                // The rows open pages 25, 29 and 30; the right key goes back to menu 2.
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[49], Overlay.font, textWidth), Overlay.font, borderColor), 0, 25);
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[50], Overlay.font, textWidth), Overlay.font, borderColor), 0, 29);
                this.addEntry(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[51], Overlay.font, textWidth), Overlay.font, borderColor), 0, 30);
                setSoftKey(0, StringTable.strings[28], 1, -1);
                setSoftKey(1, StringTable.strings[11], 0, 2);
                break;

            case 29:
                scrollMode = SCROLL_VIEW;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[54], Overlay.font, textWidth), Overlay.font, borderColor));
                setSoftKey(1, StringTable.strings[11], 0, 28);
                break;

            case 30:
                scrollMode = SCROLL_VIEW;
                this.addItem(new MultiLineLabel(TextWrapper.wrap(StringTable.strings[55], Overlay.font, textWidth), Overlay.font, borderColor));
                setSoftKey(1, StringTable.strings[11], 0, 28);
                break;
        }

        // Must run after the items are added: it measures them, widens the text area if they fit,
        // and restores or resets selection and scroll for this id.
        layoutItems();
    }

    // ---- Per-frame update ----

    public void update(long elapsedTime) {

        // Keys are read only in STATE_IDLE; the waiting state runs the queued action, and the
        // return state only polls active.
        switch (state) {

            case STATE_IDLE:

                // Animate the items of the name-entry menu.
                if (menuId == 20) {
                    // Only menu 20 forwards the frame time to its items; the items of other menus
                    // never receive update calls.
                    for (int i = 0; i < items.size(); i++) {
                        ((Entity) items.elementAt(i)).update(elapsedTime);
                    }
                }

                // A fresh key press steps at once.
                if (keyInput.isPressed(16) || keyInput.isPressed(8)) {
                    scrollAccumulator = SCROLL_REPEAT_DELAY;
                }

                switch (scrollMode) {

                    case SCROLL_SELECT:
                        // An empty list ignores up and down. Otherwise selectedIndex is used
                        // unchecked, so it must be a valid index into this menu's items.
                        if (items.size() > 0) {

                            // KEY_UP — step selection backwards
                            if (keyInput.isHeld(8) || keyInput.isPressed(8)) {
                                scrollAccumulator += elapsedTime;
                                if (scrollAccumulator >= SCROLL_REPEAT_DELAY) {
                                    scrollAccumulator = 0;
                                    // The old row is recoloured before the move, so only one row
                                    // carries highlightColor at a time.
                                    dimItem(selectedIndex[menuId]);
                                    boolean landed = false;
                                    // Steps repeat in the same direction until the index lands on
                                    // a row that is neither a Spacer nor row 0 of menu 20.
                                    while (!landed) {
                                        // When everything fits, the selection simply wraps, from
                                        // index 0 to the last item.
                                        if (contentHeight <= viewHeight) {
                                            if (selectedIndex[menuId] > 0) {
                                                selectedIndex[menuId]--;
                                            } else {
                                                selectedIndex[menuId] = items.size() - 1;
                                            }
                                        } else {
                                            if (selectedIndex[menuId] > 0) {
                                                selectedIndex[menuId]--;
                                                // Ensure the selected item is visible
                                                int offset = 0;
                                                // offset is the top of the newly selected item, the
                                                // sum of the heights above it. The view is moved up
                                                // so that at least one font line shows above that
                                                // top, clamped at 0. With 20 px rows and a 12 px
                                                // font, selecting index 3 gives an offset of 60 and
                                                // caps the scroll at 48.
                                                for (int j = 0; j < selectedIndex[menuId]; j++) {
                                                    offset += ((Entity) items.elementAt(j)).getHeight();
                                                }
                                                if (scrollOffsets[menuId] > offset - Overlay.font.getHeight()) {
                                                    scrollOffsets[menuId] = offset - Overlay.font.getHeight();
                                                    if (scrollOffsets[menuId] < 0) scrollOffsets[menuId] = 0;
                                                }
                                            } else {
                                                // Wrapping from the top jumps to the last item and
                                                // scrolls to the end; the clamp leaves the offset at
                                                // contentHeight - viewHeight whenever the font has a
                                                // positive height.
                                                selectedIndex[menuId] = items.size() - 1;
                                                scrollOffsets[menuId] = contentHeight + Overlay.font.getHeight() - viewHeight;
                                                if (scrollOffsets[menuId] > contentHeight - viewHeight) {
                                                    scrollOffsets[menuId] = contentHeight - viewHeight;
                                                }
                                            }
                                        }
                                        // Skip spacers and the first row of the name-entry menu
                                        landed = !(items.elementAt(selectedIndex[menuId]) instanceof Spacer)
                                                & !(menuId == 20 && selectedIndex[menuId] < 1);
                                    }
                                    // The new row is highlighted, then updateScroll recomputes the
                                    // thumb for the possibly changed offset.
                                    highlightItem(selectedIndex[menuId]);
                                    updateScroll();
                                }
                            }

                            // KEY_DOWN — step selection forwards
                            if (keyInput.isHeld(16) || keyInput.isPressed(16)) {
                                scrollAccumulator += elapsedTime;
                                if (scrollAccumulator >= SCROLL_REPEAT_DELAY) {
                                    scrollAccumulator = 0;
                                    dimItem(selectedIndex[menuId]);
                                    boolean landed = false;
                                    while (!landed) {
                                        if (contentHeight <= viewHeight) {
                                            if (selectedIndex[menuId] < items.size() - 1) {
                                                selectedIndex[menuId]++;
                                            } else {
                                                selectedIndex[menuId] = 0;
                                            }
                                        } else {
                                            if (selectedIndex[menuId] < items.size() - 1) {
                                                selectedIndex[menuId]++;
                                                int offset = 0;
                                                // Here offset is the bottom of the newly selected
                                                // item, summing heights up to and including it. The
                                                // view scrolls down just far enough to show one font
                                                // line below it, clamped to the end; for example, a
                                                // bottom of 180, a 12 px font and a 150 px view give
                                                // an offset of 42.
                                                for (int j = 0; j < selectedIndex[menuId] + 1; j++) {
                                                    offset += ((Entity) items.elementAt(j)).getHeight();
                                                }
                                                if (scrollOffsets[menuId] + viewHeight < offset + Overlay.font.getHeight()) {
                                                    scrollOffsets[menuId] = offset + Overlay.font.getHeight() - viewHeight;
                                                    if (scrollOffsets[menuId] > contentHeight - viewHeight) {
                                                        scrollOffsets[menuId] = contentHeight - viewHeight;
                                                    }
                                                }
                                            } else {
                                                // Wrapping past the last row returns to the first
                                                // row and to the top of the list.
                                                selectedIndex[menuId] = 0;
                                                scrollOffsets[menuId] = 0;
                                            }
                                        }
                                        landed = !(items.elementAt(selectedIndex[menuId]) instanceof Spacer)
                                                & !(menuId == 20 && selectedIndex[menuId] < 1);
                                    }
                                    highlightItem(selectedIndex[menuId]);
                                    updateScroll();
                                }
                            }
                        }
                        break;

                    case SCROLL_VIEW:
                        // View menus scroll only when the content overflows; otherwise up and down
                        // are ignored.
                        if (items.size() > 0 && contentHeight > viewHeight) {

                            // KEY_UP — scroll viewport up
                            if (keyInput.isHeld(8) || keyInput.isPressed(8)) {
                                scrollAccumulator += elapsedTime;
                                if (scrollAccumulator >= VIEW_SCROLL_DELAY) {
                                    scrollAccumulator = 0;
                                    if (scrollOffsets[menuId] > 0) {
                                        scrollOffsets[menuId] -= VIEW_SCROLL_STEP;
                                        if (scrollOffsets[menuId] < 0) scrollOffsets[menuId] = 0;
                                    }
                                    updateScroll();
                                }
                            }

                            // KEY_DOWN — scroll viewport down
                            if (keyInput.isHeld(16) || keyInput.isPressed(16)) {
                                scrollAccumulator += elapsedTime;
                                if (scrollAccumulator >= VIEW_SCROLL_DELAY) {
                                    scrollAccumulator = 0;
                                    // The offset stays within 0..contentHeight - 1 - viewHeight;
                                    // for example, 300 px of content in a 150 px view stops at
                                    // 149.
                                    if (scrollOffsets[menuId] < contentHeight - 1 - viewHeight) {
                                        scrollOffsets[menuId] += VIEW_SCROLL_STEP;
                                        if (scrollOffsets[menuId] > contentHeight - 1 - viewHeight) {
                                            scrollOffsets[menuId] = contentHeight - 1 - viewHeight;
                                        }
                                    }
                                    updateScroll();
                                }
                            }
                        }
                        break;
                }

                // Soft keys
                if (keyInput.isPressed(1) || keyInput.isPressed(4)) {
                    // A press only queues the soft key's action through requestAction; the action
                    // runs on the next update.
                    triggerSoftKey(0);
                }
                if (keyInput.isPressed(2) || keyInput.isPressed(4194304)) {
                    triggerSoftKey(1);
                }
                break;

            case STATE_WAITING:
                // performAction may open a new menu, which rebuilds items and layout before the
                // next paint.
                performAction(pendingAction, pendingArg);
                if (!active) {
                    state = STATE_RETURN;
                } else {
                    state = STATE_IDLE;
                }
                break;

            case STATE_RETURN:
                if (active) state = STATE_IDLE;
                break;
        }
    }

    // ---- Rendering ----

    public void paint(Graphics g) {

        // Each frame clears the full 176×208 screen to black and draws the background image
        // centred, with its bottom just above the bottom border row.
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(backgroundImage, 88, 208 - bottomImage.getHeight() - 1, Graphics.HCENTER | Graphics.BOTTOM);

        switch (state) {

            case STATE_IDLE: {
                // Content viewport
                g.setClip(marginX, headerHeight, textWidth, viewHeight);
                // y accumulates item heights in content coordinates. The clip set just above
                // limits drawing to textWidth, so text never covers the scrollbar strip.
                int y = 0;
                int shift = 0;
                // Short content is centred vertically; for example, 90 px of items in a 150 px
                // view start 30 px lower.
                if (contentHeight < viewHeight) {
                    shift = (viewHeight - contentHeight) / 2;
                }
                for (int i = 0; i < items.size(); i++) {
                    Entity item = (Entity) items.elementAt(i);
                    // Each item's screen top is headerHeight + shift + its running y minus the
                    // scroll offset. Items for which overlaps returns false for the viewport are
                    // not drawn, but their height is still added to y.
                    if (item.overlaps(headerHeight + shift + (y - scrollOffsets[menuId]), headerHeight, viewHeight)) {

                        // Selection arrow alongside the highlighted row
                        if (scrollMode == SCROLL_SELECT
                                && menuId != 20
                                && selectedIndex[menuId] == i) {
                            // The arrow is right-anchored 4 px left of the item's left edge (itemX
                            // minus half the item's width) and centred against one font line. Menu
                            // 20 shows no arrow.
                            g.drawImage(arrowImage,
                                    itemX - item.getWidth() / 2 - 4,
                                    headerHeight + shift + (y - scrollOffsets[menuId])
                                        + (Overlay.font.getHeight() - arrowImage.getHeight()) / 2,
                                    Graphics.RIGHT | Graphics.TOP);
                        }
                        item.draw(g,
                            itemX,
                            headerHeight + shift + (y - scrollOffsets[menuId]),
                            anchor);
                    }
                    y += item.getHeight();
                }

                g.setClip(0, 0, 176, 208);

                // Scrollbar (only when content overflows)
                if (contentHeight > viewHeight) {
                    g.setColor(borderColor);
                    // The frame is scrollbarWidth wide and one pixel shorter than scrollbarHeight;
                    // the thumb is inset 2 px from the frame's top and left and is scrollbarWidth
                    // - 3 px wide.
                    g.drawRect(scrollbarX, scrollbarY, scrollbarWidth, scrollbarHeight - 1);
                    g.setColor(highlightColor);
                    g.fillRect(scrollbarX + 2,
                            scrollbarY + 2 + thumbOffset,
                            scrollbarWidth - 3,
                            thumbLength);
                }

                // Soft-key labels
                g.setFont(Overlay.font);
                g.setColor(borderColor);
                // Empty labels are skipped. The left label starts at half the bottom-left corner's
                // width and the right one ends at the content area's right edge, both resting just
                // above the bottom border row.
                if (actionLabels[0] != "") {
                    g.drawString(actionLabels[0], bottomLeftImage.getWidth() / 2,
                            208 - bottomImage.getHeight() - 1,
                            Graphics.LEFT | Graphics.BOTTOM);
                }
                if (actionLabels[1] != "") {
                    g.drawString(actionLabels[1], marginX + contentWidth,
                            208 - bottomImage.getHeight() - 1,
                            Graphics.RIGHT | Graphics.BOTTOM);
                }
                break;
            }

            case STATE_WAITING:
                g.setColor(borderColor);
                // The shift binds after the subtraction, so the text sits at headerHeight +
                // (viewHeight - font height) / 2; for example, a 150 px view and a 14 px font give
                // 68 px below the header.
                g.drawString(StringTable.strings[10],
                        marginX + (contentWidth >> 1),
                        headerHeight + (viewHeight - g.getFont().getHeight() >> 1),
                        Graphics.HCENTER | Graphics.TOP);
                break;
        }

        // ---- Outer border tiles (drawn over the top/bottom rows) ----

        int x = topLeftImage.getWidth();
        // Top tiles are laid from the left corner's width while x is below the right corner's
        // start. The last tile may run under the right corner, which is drawn afterwards and
        // covers it. With 10 px corners and 8 px tiles, tiles start at 10, 18, ..., 162, and the
        // corner covers 166 to 176.
        int tileW = topImage.getWidth();
        int xEnd = 176 - topRightImage.getWidth();
        g.drawImage(topLeftImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        while (x < xEnd) {
            g.drawImage(topImage, x, 0, Graphics.LEFT | Graphics.TOP);
            x += tileW;
        }
        g.drawImage(topRightImage, 176, 0, Graphics.RIGHT | Graphics.TOP);

        // The bottom row follows the same scheme, anchored to the screen's bottom edge, and is
        // drawn after the content and labels.
        x = bottomLeftImage.getWidth();
        tileW = bottomImage.getWidth();
        xEnd = 176 - bottomRightImage.getWidth();
        g.drawImage(bottomLeftImage, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
        while (x < xEnd) {
            g.drawImage(bottomImage, x, 208, Graphics.LEFT | Graphics.BOTTOM);
            x += tileW;
        }
        g.drawImage(bottomRightImage, 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
    }

    // ---- Action dispatch ----

    /**
     * Records an action and switches to {@link #STATE_WAITING}. The action
     * is executed on the next {@link #update(long)}.
     */
    public void requestAction(int action, int arg) {
        pendingAction = action;
        pendingArg = arg;
        // Calling this again before the next update overwrites the queued action.
        state = STATE_WAITING;
    }

    /**
     * Action codes are shared by soft keys and per-item entries; a code with no case here does
     * nothing.
     */
    private void performAction(int action, int arg) {
        switch (action) {

            case 0: // open a menu
                openMenu(arg);
                break;

            case 1: {
                // run the action of the highlighted item
                int[] selected = (int[]) itemActions.elementAt(selectedIndex[menuId]);
                performAction(selected[0], selected[1]);
                break;
            }

            case 2:
                gameState.exitGame();
                break;

            case 3:
                // The argument becomes world.heroIndex before the restart is requested.
                world.heroIndex = arg;
                gameState.requestRestart();
                break;

            case 4:
                gameState.resumeWorld();
                break;

            case 5: // toggle soundEnabled
                gameState.soundEnabled = !gameState.soundEnabled;
                // Sound channel 0 is started or stopped to match the new flag, then menu 1 is
                // rebuilt so its labels show it.
                if (gameState.soundEnabled) {
                    gameState.sound.start(0);
                } else {
                    gameState.sound.stop(0);
                }
                openMenu(1);
                break;

            case 6: // toggle musicEnabled
                gameState.musicEnabled = !gameState.musicEnabled;
                if (gameState.musicEnabled) {
                    // Turning music on loads track 0 and plays it with -1; turning it off unloads
                    // track 0.
                    gameState.music.load(0);
                    gameState.music.play(0, -1);
                } else {
                    gameState.music.unload(0);
                }
                openMenu(1);
                break;

            case 7:
                // Wait until the callback resumes the menu.
                active = false;
                // With active false, the next update moves to STATE_RETURN, where input is ignored
                // until resume() is called. SmsSender receives this screen inside a MenuRange
                // built with 9 and 8.
                SmsSender.send(new MenuRange(this, 9, 8), firstName, lastName);
                break;

            case 10:
                gameState.requestRetry();
                break;

            case 11:
                if (world.levelActive) {
                    gameState.requestNextLevel();
                } else {
                    openMenu(16);
                }
                break;

            case 13: // name entered
                // A null or empty name leaves menu 20 open; otherwise menu 13 follows.
                gameState.playerName = ((TextEntry) items.elementAt(1)).text;
                if (gameState.playerName != null && gameState.playerName.length() > 0) {
                    openMenu(13);
                }
                break;

            case 14: // back to the main menu
                // When music is enabled, it is stopped and track 0 is loaded and played again
                // before menu 0 opens.
                if (gameState.musicEnabled) {
                    gameState.music.stop();
                    gameState.music.load(0);
                    gameState.music.play(0, -1);
                }
                openMenu(0);
                break;

            case 15: {
                // record the score in the leaderboard
                if (gameState.musicEnabled) {
                    gameState.music.stop();
                    gameState.music.load(0);
                    gameState.music.play(0, -1);
                }
                // rank becomes the first slot whose score world.totalScore strictly beats, so a
                // tie ranks below the existing entry. Scores {500, 300, 200, 0, ...} and a total
                // of 350 give rank 1.
                int rank = 0;
                boolean reached = false;
                while (rank < 10 && !reached) {
                    if (world.totalScore > gameState.scores[rank]) {
                        reached = true;
                    } else {
                        rank++;
                    }
                }
                if (reached) {
                    // Entries from rank onward move down one slot, and slot 9 drops off. The new
                    // score and playerName go in at rank, and highlightRank stores rank + 1, which
                    // is 2 in the example above.
                    for (int i = 9; i > rank; i--) {
                        gameState.scores[i] = gameState.scores[i - 1];
                        gameState.names[i] = gameState.names[i - 1];
                    }
                    gameState.scores[rank] = world.totalScore;
                    gameState.names[rank] = gameState.playerName;
                    highlightRank = rank + 1;
                    openMenu(22);
                } else {
                    // A total that beats none of the ten scores, including a total of 0 against an
                    // empty slot, leads to menu 23.
                    openMenu(23);
                }
                break;
            }
        }
    }

    // ---- Helpers ----

    private void setSoftKey(int n, String label, int action, int arg) {
        actionLabels[n] = label;
        actionCodes[n] = action;
        actionParams[n] = arg;
    }

    private void triggerSoftKey(int n) {
        if (actionLabels[n] != "" && actionCodes[n] >= 0) {
            requestAction(actionCodes[n], actionParams[n]);
        }
    }

    private void updateScroll() {
        if (contentHeight > viewHeight) {
            // The track is scrollbarHeight - 3 px long; offset and length scale the scroll offset
            // and viewHeight by track/contentHeight with integer division. For example, 300 px of
            // content, a 150 px view and scrollbar, and a scroll of 75 give a 36 px offset and a
            // 73 px thumb.
            thumbOffset = scrollOffsets[menuId] * (scrollbarHeight - 3) / contentHeight;
            thumbLength = viewHeight * (scrollbarHeight - 3) / contentHeight;
        } else {
            thumbOffset = 0;
            // Without overflow, the thumb fills the whole track; paint draws no scrollbar in this
            // case.
            thumbLength = scrollbarHeight - 3;
        }
    }

    /**
     * The cast requires every selectable row to be a FontElement; spacers are never selected, so
     * they need not be one.
     */
    private void highlightItem(int index) {
        ((FontElement) items.elementAt(index)).setColor(highlightColor);
    }

    private void dimItem(int index) {
        ((FontElement) items.elementAt(index)).setColor(borderColor);
    }

    private void resetLayout() {
        // These narrow values are in force while openMenu wraps its text; layoutItems adjusts them
        // once the heights are known.
        textWidth = contentWidth - scrollbarWidth - scrollbarGap;
        scrollbarX = marginX + contentWidth - scrollbarWidth;
        itemX = marginX + (textWidth >> 1);
        // setSize(0) empties both vectors while keeping the same Vector objects.
        items.setSize(0);
        itemActions.setSize(0);
        setSoftKey(0, "", -1, -1);
        setSoftKey(1, "", -1, -1);
        scrollMode = -1;
    }

    private void layoutItems() {
        contentHeight = 0;
        maxItemWidth = 0;
        // maxItemWidth is the widest item, found in the same pass as the total height.
        for (int i = 0; i < items.size(); i++) {
            Entity item = (Entity) items.elementAt(i);
            contentHeight += item.getHeight();
            if (item.getWidth() > maxItemWidth) {
                maxItemWidth = item.getWidth();
            }
        }

        // Reserve scrollbar strip when the content overflows
        if (contentHeight <= viewHeight) {
            textWidth = contentWidth;
        } else {
            textWidth = contentWidth - scrollbarWidth - scrollbarGap;
        }
        // When the content fits, the centre moves from 2 + 165 / 2 = 84 to 2 + 172 / 2 = 88, so
        // text wrapped to 165 px is centred in the full 172 px area.
        itemX = marginX + (textWidth >> 1);

        // List menus keep their remembered selection and scroll; the stored row is highlighted at
        // once, so the cursor is visible before any key press.
        if (scrollMode == SCROLL_SELECT) {
            if (items.size() > 0) {
                highlightItem(selectedIndex[menuId]);
            }
            // A negative offset is derived from the current selection
            if (scrollOffsets[menuId] < 0) {
                // The offset becomes the top of the selected item minus one font line, clamped to
                // 0..contentHeight - viewHeight; for example, selecting index 4 of 20 px rows with
                // a 12 px font gives 68.
                if (contentHeight > viewHeight) {
                    int offset = 0;
                    for (int j = 0; j < selectedIndex[menuId]; j++) {
                        offset += ((Entity) items.elementAt(j)).getHeight();
                    }
                    scrollOffsets[menuId] = offset - Overlay.font.getHeight();
                    if (scrollOffsets[menuId] < 0) scrollOffsets[menuId] = 0;
                    if (scrollOffsets[menuId] > contentHeight - viewHeight) {
                        scrollOffsets[menuId] = contentHeight - viewHeight;
                    }
                } else {
                    scrollOffsets[menuId] = 0;
                }
            }
        }
        if (scrollMode == SCROLL_VIEW) {
            // View menus always open scrolled to the top.
            scrollOffsets[menuId] = 0;
        }

        updateScroll();
    }

    // ---- Item helpers ----

    private void addItem(Entity item) {
        // In list menus an item added this way still gets a {-1, -1} action, so itemActions stays
        // aligned with items.
        if (scrollMode != SCROLL_VIEW) {
            addEntry(item, -1, -1);
        } else {
            items.addElement(item);
        }
    }

    private void addActionItem(Entity item, int action) {
        addEntry(item, action, -1);
    }

    private void addEntry(Entity item, int action, int arg) {
        if (scrollMode != SCROLL_VIEW) {
            if (itemActions == null) {
                itemActions = new Vector();
            }
            // The pair is pushed only in non-view modes, so in list menus both vectors grow
            // together, one entry per item.
            int[] entry = new int[] { action, arg };
            itemActions.addElement(entry);
        }
        items.addElement(item);
    }

    // ---- External hook ----

    /**
     * Lets the menu leave the waiting state again.
     */
    public void resume() {
        // Only sets the flag; update returns from STATE_RETURN to STATE_IDLE on its next call.
        active = true;
    }
}
