/*
 * JUnit tests that start the game in a headless emulator, press keys frame by frame through
 * Emulator and check the open menu's id, its text and fields of GameController read by reflection.
 * Each test starts its own emulator; start gives it empty in-memory record stores and steps until
 * the controller's state is 4. Emulator.keys presses each key for a frame, releases it for a frame
 * and then steps two more frames, so an assertion right after it sees the menu the keys led to.
 * Several tests write straight into the controller's live scores and names arrays, and one
 * restarts the MIDlet in the same emulator to read back what exit saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.DOWN;
import static unnamed.Emulator.FIRE;
import static unnamed.Emulator.SOFT1;
import static unnamed.Emulator.SOFT2;
import static unnamed.Emulator.UP;
import static unnamed.Emulator.call;
import static unnamed.Emulator.get;
import static unnamed.Emulator.set;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The menus around the game: settings, records, help, exit, saving, registration. */
public class MenuTest {

    /**
     * Set anew by each test; the helpers below read through it, so they work only after
     * Emulator.start has run.
     */
    private Emulator emulator;

    /**
     * The field must hold a Boolean; a name that no class in the chain declares fails the test
     * with an AssertionError instead of reading as false.
     */
    private boolean flag(String name) {
        return ((Boolean) get(emulator.game, name)).booleanValue();
    }

    /**
     * menuText ends each line of a multi-line label with a space before the newline, so removing "
     * \n" lets the expected strings end their lines plainly.
     */
    private String text() {
        return emulator.menuText().replaceAll(" \n", "\n");
    }

    /**
     * Calls the menu's openMenu with the id directly, skipping the keys; used to reach menu 16,
     * the finished game, without playing ten levels.
     */
    private void open(int menu) {
        call(emulator.menu(), "openMenu", new Object[] {Integer.valueOf(menu)});
    }

    @Test
    public void settingsSwitchSoundAndMusicOnAndOff() throws Exception {
        emulator = Emulator.start();
        // From the main menu, Down then Fire opens settings, menu 1, with the sound item selected.
        emulator.keys(DOWN, FIRE);
        assertEquals(1, emulator.menuId());
        assertEquals("Звук: вкл\nМузыка: вкл\n", text());
        // Fire flips the selected switch at once, and the labels follow the controller's flags.
        emulator.keys(FIRE);
        assertFalse(flag("soundEnabled"));
        assertEquals("Звук: выкл\nМузыка: вкл\n", text());
        emulator.keys(DOWN, FIRE);
        assertFalse(flag("musicEnabled"));
        assertEquals("Звук: выкл\nМузыка: выкл\n", text());
        emulator.keys(FIRE);
        assertTrue(flag("musicEnabled"));
        // Up moves back to the sound item; Soft2 then leaves settings for the main menu.
        emulator.keys(UP, FIRE);
        assertTrue(flag("soundEnabled"));
        assertEquals("Звук: вкл\nМузыка: вкл\n", text());
        emulator.keys(SOFT2);
        assertEquals(0, emulator.menuId());
    }

    /** Picks up a clock where the hero stands, with a player that records its calls in slot 1 (the clock's sound). */
    private java.util.List pickUpAClock() throws Exception {
        // Collects the name of every method the game calls on the proxy player; final so the
        // lambda can add to it.
        final java.util.List calls = new java.util.ArrayList();
        // Player is loaded through the MIDlet's own class loader, so the proxy implements the same
        // Player type the game's sound code uses, not the test loader's copy.
        Class player = emulator.midlet.getClass().getClassLoader().loadClass("javax.microedition.media.Player");
        ((Object[]) get(get(emulator.game, "sound"), "players"))[1] = java.lang.reflect.Proxy.newProxyInstance(
                player.getClassLoader(), new Class[] {player}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    // Methods returning int get 0, because a null would fail when the caller
                    // unboxes it; all others get null.
                    return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                });
        // The clock lies on the hero, and one frame lets the engine pick it up and play slot 1 if
        // sound is on.
        emulator.dropClockOnHero();
        emulator.step();
        return calls;
    }

    @Test
    public void soundEffectsPlayOnlyWhileSoundIsOn() throws Exception {
        emulator = Emulator.start();
        emulator.newGame(0);
        emulator.hold(Emulator.RIGHT, 5);
        assertTrue("sound on: the effect plays", pickUpAClock().contains("start"));
        // Soft1 leaves the running level for the menus, state 4.
        emulator.keys(SOFT1);
        emulator.stepUntil("state", 4, 10);
        // Down, Fire opens settings and Fire turns the sound off; Soft2 returns to the main menu,
        // Up selects play, and Fire twice takes the continue item, so the same level runs again.
        emulator.keys(DOWN, FIRE, FIRE, SOFT2, UP, FIRE, FIRE);
        emulator.stepUntil("state", 5, 10);
        assertFalse(flag("soundEnabled"));
        assertFalse("sound off: it does not", pickUpAClock().contains("start"));
    }

    @Test
    public void recordsShowTheTopTenOrNoRecordsYet() throws Exception {
        emulator = Emulator.start();
        emulator.keys(DOWN, DOWN, FIRE);
        assertEquals(5, emulator.menuId());
        assertEquals("Рекорды\n\nРекордов пока нет.\n", text());
        emulator.keys(SOFT2);
        assertEquals(0, emulator.menuId());
        // These are the controller's live arrays, so writing them changes what the records page
        // shows the next time it opens.
        int[] scores = (int[]) get(emulator.game, "scores");
        String[] names = (String[]) get(emulator.game, "names");
        scores[0] = 100;
        names[0] = "Ann";
        scores[1] = 50;
        names[1] = "Bob";
        // The main menu still has the records item selected, so Fire alone reopens the page, now
        // listing only the two filled places.
        emulator.keys(FIRE);
        assertEquals("Рекорды\n\n1. Ann 100\n2. Bob 50\n", text());
    }

    @Test
    public void aFinishedGameEntersTheRecordsInRankOrder() throws Exception {
        emulator = Emulator.start();
        int[] scores = (int[]) get(emulator.game, "scores");
        String[] names = (String[]) get(emulator.game, "names");
        scores[0] = 100;
        names[0] = "Ann";
        scores[1] = 50;
        names[1] = "Bob";
        set(emulator.game, "playerName", "Cid");
        set(emulator.engine(), "totalScore", Integer.valueOf(70));
        // Menu 16 ends the game; Soft1 there enters totalScore 70 under the name Cid.
        open(16);
        emulator.keys(SOFT1);
        assertEquals(22, emulator.menuId());
        // 70 lies between 100 and 50, so it takes place 2 (menu 22) and Bob moves down to place 3.
        assertEquals("Поздравляем!\nВы заняли 2 место в таблице рекордов.\n", text());
        assertEquals(100, scores[0]);
        assertEquals(70, scores[1]);
        assertEquals(50, scores[2]);
        assertEquals("Cid", names[1]);
        assertEquals("Bob", names[2]);
        emulator.keys(SOFT1);
        assertEquals("OK shows the records", 5, emulator.menuId());

        // All ten places are filled with 1000 down to 991, so 990 ranks below the tenth: menu 23
        // opens and the last place keeps 991.
        for (int i = 0; i < 10; i++) {
            scores[i] = 1000 - i;
        }
        set(emulator.engine(), "totalScore", Integer.valueOf(990));
        open(16);
        emulator.keys(SOFT1);
        assertEquals("below the tenth place", 23, emulator.menuId());
        assertEquals(991, scores[9]);
    }

    @Test
    public void helpPagesOpenAndReturnAndALongPageScrolls() throws Exception {
        emulator = Emulator.start();
        emulator.keys(DOWN, DOWN, DOWN, FIRE);
        assertEquals(2, emulator.menuId());
        // The four help items open menus 24, 26, 28 and 27 in order; texts holds the StringTable
        // index each page starts with, and -1 marks page 28, which is a list of sub-pages.
        int[] pages = {24, 26, 28, 27};
        int[] texts = {52, 48, -1, 56};
        for (int i = 0; i < 4; i++) {
            emulator.keys(FIRE);
            assertEquals(pages[i], emulator.menuId());
            if (texts[i] >= 0) {
                // The string's newlines become spaces and only its first 10 characters are
                // compared, since menuText joins a label's wrapped lines with spaces.
                assertTrue(emulator.menuText().startsWith(emulator.string(texts[i]).replace('\n', ' ').substring(0, 10)));
            }
            if (pages[i] == 28) {
                // The sub-pages 25, 29 and 30 start with strings 53, 54 and 55; after Soft2
                // returns to page 28, Down selects the next one.
                int[] subPages = {25, 29, 30};
                for (int j = 0; j < 3; j++) {
                    emulator.keys(FIRE);
                    assertEquals(subPages[j], emulator.menuId());
                    assertTrue(emulator.menuText().startsWith(emulator.string(53 + j).substring(0, 5)));
                    emulator.keys(SOFT2, DOWN);
                    assertEquals(28, emulator.menuId());
                }
            }
            emulator.keys(SOFT2);
            assertEquals(2, emulator.menuId());
            emulator.keys(DOWN);
        }

        emulator.keys(FIRE);
        assertEquals(24, emulator.menuId());
        Object menu = emulator.menu();
        // Scrolling only happens when the page's content is taller than its view.
        assertTrue("how to play is longer than the view",
                ((Integer) get(menu, "contentHeight")).intValue() > ((Integer) get(menu, "viewHeight")).intValue());
        emulator.hold(DOWN, 20);
        // scrollOffsets is indexed by menu id, so entry 24 is this page's offset.
        int offset = ((int[]) get(menu, "scrollOffsets"))[24];
        assertTrue("Down scrolls", offset > 0);
        assertTrue("the scroll bar follows", ((Integer) get(menu, "thumbOffset")).intValue() > 0);
        emulator.hold(UP, 20);
        // Up for the same 20 frames brings the offset below what Down reached.
        assertTrue("Up scrolls back", ((int[]) get(menu, "scrollOffsets"))[24] < offset);
    }

    @Test
    public void exitAsksAndYesSavesAndCloses() throws Exception {
        emulator = Emulator.start();
        // Up from the first main menu item reaches exit, menu 4.
        emulator.keys(UP, FIRE);
        assertEquals(4, emulator.menuId());
        assertEquals("Выйти из игры?\n", text());
        emulator.keys(SOFT2);
        assertEquals("no returns", 0, emulator.menuId());
        emulator.keys(SOFT2);
        assertEquals("the soft key opens it too", 4, emulator.menuId());
        // Kept to show that Yes replaces the current MIDlet.
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        emulator.keys(SOFT1);
        assertNotSame("yes closes the MIDlet", midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        // Opened with createIfNecessary false, so the store must already exist in the in-memory
        // manager that start installed; exit wrote one record into it.
        RecordStore store = RecordStore.openRecordStore("ClickManStorage", false);
        assertEquals("and saves", 1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void whatExitSavesTheNextStartRestoresAndTheGameContinues() throws Exception {
        emulator = Emulator.start();
        // Down, Fire, Fire turns the sound off in settings; Soft2 returns and Up puts the
        // selection back on play for newGame.
        emulator.keys(DOWN, FIRE, FIRE, SOFT2, UP);
        emulator.newGame(0);
        emulator.hold(Emulator.RIGHT, 5);
        set(emulator.engine(), "score", Integer.valueOf(40));
        set(emulator.engine(), "timeLeft", Long.valueOf(40));
        emulator.stepUntil("state", 4, 10);
        // Soft1 on the result goes to the second level's intro, and Fire starts it.
        emulator.keys(SOFT1);
        emulator.stepUntil("state", 4, 10);
        emulator.keys(FIRE);
        emulator.stepUntil("state", 5, 10);
        emulator.hold(Emulator.RIGHT, 5);
        ((int[]) get(emulator.game, "scores"))[0] = 77;
        ((String[]) get(emulator.game, "names"))[0] = "Ann";
        emulator.keys(SOFT1);
        emulator.stepUntil("state", 4, 10);
        // Soft1 pauses to the main menu; Up, Fire opens the exit question and Soft1 answers yes,
        // which saves.
        emulator.keys(UP, FIRE, SOFT1);

        // restart keeps the emulator's record stores, so the new controller loads what exit saved.
        emulator = emulator.restart();
        assertFalse("the sound switch", flag("soundEnabled"));
        assertTrue("the music switch", flag("musicEnabled"));
        assertEquals(77, ((int[]) get(emulator.game, "scores"))[0]);
        assertEquals("Ann", ((String[]) get(emulator.game, "names"))[0]);
        // The name newGame typed by pressing 2 twice.
        assertEquals("B", get(emulator.game, "playerName"));
        Object engine = emulator.engine();
        // The won first level counts; the second level was left before it ended. newGame's first
        // hero item is hero 2.
        assertEquals(1, ((Integer) get(engine, "levelsCompleted")).intValue());
        assertEquals(2, ((Integer) get(engine, "heroIndex")).intValue());
        assertEquals(40, ((Integer) get(engine, "totalScore")).intValue());
        emulator.keys(FIRE);
        // A saved game with a level won makes play offer continue, menu 6.
        assertEquals("a game at level 2 can be continued", 6, emulator.menuId());
        emulator.keys(FIRE);
        emulator.stepUntil("state", 5, 10);
        // getLevel counts from 0, so 1 is the second level.
        assertEquals(1, ((Integer) call(get(engine, "level"), "getLevel", new Object[0])).intValue());
    }

    @Test
    public void leavingTheScreenDuringALevelReturnsToTheMenu() throws Exception {
        emulator = Emulator.start();
        emulator.newGame(0);
        // Hiding the canvas during a level sets state 7; showing it again restarts the game loop,
        // which takeOver must then hold again before the test steps frames.
        call(emulator.canvas, "hideNotify", new Object[0]);
        assertEquals(7, emulator.state());
        call(emulator.canvas, "showNotify", new Object[0]);
        emulator.takeOver();
        emulator.stepUntil("state", 4, 10);
        assertEquals(0, emulator.menuId());
        // In the menus, hiding and showing again leaves state 4 after a frame.
        call(emulator.canvas, "hideNotify", new Object[0]);
        call(emulator.canvas, "showNotify", new Object[0]);
        emulator.takeOver();
        emulator.step();
        assertEquals(4, emulator.state());
    }

    @Test
    public void registrationOffersTheSmsAndTellsWhenItIsNotSent() throws Exception {
        emulator = Emulator.start();
        // The fifth main menu item opens registration, menu 7, whose first soft key is labelled as
        // the send action.
        emulator.keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(7, emulator.menuId());
        String text = emulator.menuText();
        assertTrue(text, text.startsWith("Регистрация игры. Чтобы"));
        assertTrue(text, text.contains("Стоимость: 1 USD"));
        assertTrue(text, text.contains("Наши другие игры: отправьте код на номер 4444"));
        assertTrue(text, text.contains("Click Race : RACE 1234"));
        assertEquals("Отправить", ((String[]) get(emulator.menu(), "actionLabels"))[0]);
        emulator.keys(SOFT1);
        // The send result does not come from a frame step, so the loop sleeps 20 ms between
        // frames, up to 100 times (about 2 s), until menu 8 appears.
        for (int i = 0; i < 100 && emulator.menuId() != 8; i++) {
            Thread.sleep(20);
            emulator.step();
        }
        assertEquals("the SMS is not sent here", 8, emulator.menuId());
        assertEquals("SMS не отправлено. Отправьте его сами: Отправьте код CLICK 1234 на номер 4444\n", text());
        emulator.keys(SOFT2);
        assertEquals(0, emulator.menuId());
    }

    @Test
    public void withNoSmsTheCodeIsShownWithNoSendKey() throws Exception {
        // Both properties replace their lines in a temporary copy of the descriptor; the long
        // payment text has to wrap.
        emulator = Emulator.start("No-SMS: 1", "Payment-Text: 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0");
        emulator.keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(7, emulator.menuId());
        assertTrue(emulator.menuText().startsWith("Регистрация игры. Отправьте код CLICK 1234 на номер 4444"));
        // The first item's width may not pass textWidth, the width left beside the scroll bar.
        assertTrue("the text fits beside the scroll bar", ((Integer) get(((java.util.Vector) get(emulator.menu(), "items")).elementAt(0), "width")).intValue()
                <= ((Integer) get(emulator.menu(), "textWidth")).intValue());
        // With No-SMS set the send label is empty, so Soft1 leaves menu 7 open.
        assertEquals("", ((String[]) get(emulator.menu(), "actionLabels"))[0]);
        emulator.keys(SOFT1);
        assertEquals(7, emulator.menuId());
    }
}
