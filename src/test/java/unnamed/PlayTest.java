/*
 * Tests that play levels in the headless emulator: each starts the game, begins a new game, then
 * sets engine fields such as score, timeLeft, mobiles and hazards by reflection and steps frames
 * to check walking, catching walkers in the asked order, chasers, bonuses, level ends and records.
 * Sprite coordinates from getX and getY carry 8 fraction bits and the map grid has 16-pixel cells.
 * Times are milliseconds, and every step advances the game by 40 ms, so 25 frames make a second.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.call;
import static unnamed.Emulator.get;
import static unnamed.Emulator.set;

import java.util.Vector;

import org.junit.Test;

/** Playing: from "play" through a level to its end, and the rules a level rests on. */
public class PlayTest {

    /**
     * Set anew by each test; every helper below reads through it.
     */
    private Emulator emulator;

    /**
     * Read through the controller on every call instead of being kept.
     */
    private Object engine() {
        return emulator.engine();
    }

    private Object hero() {
        return get(engine(), "player");
    }

    private int engineInt(String name) {
        return ((Number) get(engine(), name)).intValue();
    }

    private int x(Object sprite) {
        // Drops the 8 fraction bits: getX of 12288 gives 12288 >> 8 = 48 pixels.
        return ((Integer) call(sprite, "getX", new Object[0])).intValue() >> 8;
    }

    private int y(Object sprite) {
        return ((Integer) call(sprite, "getY", new Object[0])).intValue() >> 8;
    }

    private int[] sequence() {
        // The walker types the HUD asks for, in order; catching them in this order fills the
        // sequence.
        return (int[]) get(engine(), "collectSequence");
    }

    /** A level with no walkers and no chasers but the ones a test puts there. */
    private void quietLevel(int heroItem) throws Exception {
        // newGame takes the hero item, not the hero number: item 1 gives hero 0.
        emulator = Emulator.start();
        emulator.newGame(heroItem);
        ((Vector) get(engine(), "mobiles")).setSize(0);
        ((Vector) get(engine(), "hazards")).setSize(0);
        set(engine(), "spawnCooldown", Integer.valueOf(1000000));
    }

    /** A walker of the type, with the mark (-1 none), standing dx pixels right of the hero. */
    private Object walker(int type, int mark, int dx) {
        Object walker;
        try {
            // The type's images are loaded before the constructor, which takes the engine, the
            // level map and the type.
            call(emulator.statics("Walker"), "loadImages", new Object[] {Integer.valueOf(type)});
            walker = emulator.statics("Walker").getConstructors()[0].newInstance(new Object[] {engine(), get(engine(), "level"), Integer.valueOf(type)});
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // placeAt gives the walker a start on its route; setPose then moves it to dx pixels right
        // of the hero on the hero's row.
        call(walker, "placeAt", new Object[] {Integer.valueOf(0)});
        call(walker, "setPose", new Object[] {Integer.valueOf(x(hero()) + dx), Integer.valueOf(y(hero())), Integer.valueOf(0), Integer.valueOf(type)});
        set(walker, "overlayIndex", Integer.valueOf(mark));
        ((Vector) get(engine(), "mobiles")).addElement(walker);
        return walker;
    }

    /** Catches the walkers that the HUD asks for, one after another, the first with the mark. */
    private void catchSequence(int firstMark) {
        int[] sequence = sequence();
        for (int i = 0; i < sequence.length; i++) {
            // Each walker stands 6 pixels right of the hero, close enough that Fire catches it;
            // only the first carries the mark.
            walker(sequence[i], i == 0 ? firstMark : -1, 6);
            emulator.press(Emulator.FIRE);
        }
    }

    /** Steps through the 3 s blink after a full sequence, up to the frame that scores it. */
    private void scoreSequence() {
        // 100 frames are 4 s, more than the 3 s blink, which is 75 frames; the test fails if the
        // sequence is still not scored.
        for (int i = 0; i < 100 && ((Boolean) get(engine(), "sequenceComplete")).booleanValue(); i++) {
            emulator.step();
        }
        assertFalse(((Boolean) get(engine(), "sequenceComplete")).booleanValue());
    }

    @Test
    public void newGameTakesANameAndAHeroThenStartsLevelOne() throws Exception {
        emulator = Emulator.start();
        emulator.keys(Emulator.FIRE);
        assertEquals("play opens the name entry", 20, emulator.menuId());
        emulator.keys(Emulator.SOFT1);
        // OK with an empty name stays on the name entry.
        assertEquals("OK with no name stays", 20, emulator.menuId());
        // Two presses of 2 make one letter; the 20 frames after let the entry take it as typed.
        emulator.keys('2', '2');
        emulator.step(20);
        // The name ends as Bj, so Soft2 takes back the letter that 6 typed and 5 types the j.
        emulator.keys('6', Emulator.SOFT2, '5');
        emulator.step(20);
        assertEquals("Bj", get(((Vector) get(emulator.menu(), "items")).elementAt(1), "text"));
        emulator.keys(Emulator.SOFT1);
        assertEquals("Bj", get(emulator.game, "playerName"));
        assertEquals("a name opens the heroes", 13, emulator.menuId());
        // Down twice selects the third hero item, which is hero 1.
        emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        emulator.stepUntil("state", 4, 20);
        // Menu 21 is the level's intro with its target of 30 points and 50 s.
        assertEquals(21, emulator.menuId());
        assertEquals("Уровень 1\n\nОчки 30\nВремя 50\n", emulator.menuText().replaceAll(" \n", "\n"));
        emulator.keys(Emulator.FIRE);
        emulator.stepUntil("state", 5, 20);
        assertEquals("the third item is hero 1", 1, engineInt("heroIndex"));
        assertEquals(0, ((Integer) call(get(engine(), "level"), "getLevel", new Object[0])).intValue());
        // The hero starts at pixel 48,48, cell 3,3 of the 16-pixel grid.
        assertEquals(48, x(hero()));
        assertEquals(48, y(hero()));
        // 50000 ms within 100, so at most a couple of frames have run since the level started.
        assertEquals(50000, engineInt("timeLeft"), 100);
    }

    @Test
    public void theHeroWalksStopsAtWallsAndTheViewFollows() throws Exception {
        quietLevel(1);
        emulator.hold(Emulator.UP, 20);
        // After 20 frames up he stands between 32 and 36, just below the wall row that ends at 32.
        assertTrue("the wall above the road stops him", y(hero()) >= 32 && y(hero()) < 36);
        int y = y(hero());
        // The digit keys walk as the arrows do: 8 down, 4 left.
        emulator.hold('8', 10);
        assertTrue("8 walks down", y(hero()) > y);
        emulator.hold(Emulator.RIGHT, 60);
        assertTrue("Right walks right along the road", x(hero()) > 100);
        // camX grows from 0 once the hero walks far enough right.
        assertTrue("the view follows", ((Integer) get(get(engine(), "camera"), "camX")).intValue() > 0);
        int x = x(hero());
        emulator.hold('4', 10);
        assertTrue("4 walks left", x(hero()) < x);
        emulator.hold(Emulator.DOWN, 60);
        assertTrue("the grass below the road stops him", y(hero()) < 64);
    }

    @Test
    public void walkersWalkTheRouteOnTheRoadAndNewOnesEnterOffScreen() throws Exception {
        emulator = Emulator.start();
        emulator.newGame(0);
        ((Vector) get(engine(), "hazards")).setSize(0);
        Object map = get(engine(), "level");
        Vector mobiles = (Vector) get(engine(), "mobiles");
        int[][] start = new int[mobiles.size()][];
        for (int i = 0; i < start.length; i++) {
            start[i] = new int[] {x(mobiles.elementAt(i)), y(mobiles.elementAt(i))};
        }
        // 1000 frames are 40 s; timeLeft is reset each frame so the level never ends.
        for (int frame = 0; frame < 1000; frame++) {
            set(engine(), "timeLeft", Long.valueOf(50000));
            emulator.step();
            for (int i = 0; i < mobiles.size(); i++) {
                Object walker = mobiles.elementAt(i);
                // Pixel position over 16 gives the grid cell; 0 is road, so every walker must stay
                // on it every frame.
                int cell = ((Integer) call(map, "getGridValue", new Object[] {Integer.valueOf(x(walker) / 16), Integer.valueOf(y(walker) / 16)})).intValue();
                assertEquals("walker " + i + " stands on the road at frame " + frame, 0, cell);
            }
        }
        for (int i = 0; i < start.length; i++) {
            Object walker = mobiles.elementAt(i);
            assertTrue("walker " + i + " has walked", x(walker) != start[i][0] || y(walker) != start[i][1]);
        }
        set(engine(), "spawnCooldown", Integer.valueOf(0));
        mobiles.setSize(0);
        emulator.step();
        assertEquals("a walker enters again", 1, mobiles.size());
        Object newcomer = mobiles.lastElement();
        assertFalse("off screen", ((Boolean) call(get(engine(), "camera"), "overlapsSprite", new Object[] {newcomer})).booleanValue());
    }

    @Test
    public void everyLevelLoadsItsMapAndItsChasers() throws Exception {
        emulator = Emulator.start();
        emulator.newGame(0);
        String[] names = {"Grandma", "PolicemanMob", "Skater", "DogMob"};
        // For each level, the chaser type indices into names, in the order the hazards must be
        // created.
        int[][] chasers = (int[][]) get(engine(), "chaserTypes");
        for (int level = 0; level < 10; level++) {
            // loadLevel replaces the hazards and walkers of the running level, so each pass checks
            // a fresh level.
            call(engine(), "loadLevel", new Object[] {Integer.valueOf(level)});
            Vector hazards = (Vector) get(engine(), "hazards");
            assertEquals(chasers[level].length, hazards.size());
            for (int i = 0; i < hazards.size(); i++) {
                assertEquals("unnamed." + names[chasers[level][i]], hazards.elementAt(i).getClass().getName());
            }
            assertEquals(6, ((Vector) get(engine(), "mobiles")).size());
            // getCell(0,0) reads 1, the wall value the map's corner was loaded with.
            assertEquals("the map's corner reads as the wall it was loaded as", Integer.valueOf(1), call(get(engine(), "level"), "getCell", new Object[] {Integer.valueOf(0), Integer.valueOf(0)}));
            // 50 frames are 2 s in which the loaded level keeps running (state 5).
            emulator.step(50);
            assertEquals("level " + (level + 1) + " runs", 5, emulator.state());
        }
    }

    @Test
    public void fireJoinsTheAskedWalkerAndAWrongOneBreaksTheChain() throws Exception {
        quietLevel(1);
        int asked = sequence()[0];
        Object first = walker(asked, -1, 10);
        // One frame lets the engine mark the walker in reach as highlighted.
        emulator.step();
        assertTrue("a walker in reach has a green ring", ((Boolean) get(first, "highlighted")).booleanValue());
        emulator.press(Emulator.FIRE);
        assertSame("the walker follows the hero", hero(), get(first, "target"));
        assertEquals(1, engineInt("sequenceProgress"));

        // With the types taken as 0 to 11, adding 1 modulo 12 gives a type that is not the asked
        // one, e.g. 11 gives 0.
        Object wrong = walker((sequence()[1] + 1) % 12, -1, 10);
        // The 5 key catches as Fire does, so it tries the wrong walker and breaks the chain.
        emulator.press('5');
        assertEquals("the chain is broken", 0, engineInt("sequenceProgress"));
        assertNull(get(hero(), "linkedSprite"));
        assertNull("the caught walker goes back to the route", get(first, "target"));
        assertNull(get(wrong, "target"));

        ((Vector) get(engine(), "mobiles")).setSize(0);
        // Again a type that is not asked, but mark 0 lets it join anyway.
        Object any = walker((sequence()[0] + 1) % 12, 0, 10);
        emulator.press(Emulator.FIRE);
        assertSame("mark 0 stands for any walker", hero(), get(any, "target"));
    }

    @Test
    public void aFullSequenceBlinksThenScoresByHeroAndMarks() throws Exception {
        quietLevel(1);
        set(engine(), "timeLeft", Long.valueOf(10000));
        catchSequence(2);
        int length = sequence().length;
        int timeLeft = engineInt("timeLeft");
        assertTrue("the sequence is complete", ((Boolean) get(engine(), "sequenceComplete")).booleanValue());
        // 2000 ms are 50 frames, still inside the 3 s blink, and nothing is scored yet.
        emulator.steps(2000);
        assertTrue("it blinks for 3 s", ((Boolean) get(engine(), "sequenceComplete")).booleanValue());
        assertEquals(0, engineInt("score"));
        scoreSequence();
        assertEquals("hero 0 scores 6 a walker", length * 6, engineInt("score"));
        // Mark 2 adds 4000 ms; the tolerance of 40 is one frame of time spent.
        assertEquals("mark 2 gives 4 s", timeLeft + 4000, engineInt("timeLeft"), 40);
        assertNull(get(hero(), "linkedSprite"));
        assertEquals(0, engineInt("sequenceProgress"));

        set(engine(), "score", Integer.valueOf(0));
        catchSequence(3);
        length = sequence().length;
        scoreSequence();
        assertEquals("mark 3 doubles", length * 6 * 2, engineInt("score"));

        set(engine(), "score", Integer.valueOf(0));
        catchSequence(4);
        length = sequence().length;
        scoreSequence();
        assertEquals("mark 4 triples", length * 6 * 3, engineInt("score"));
    }

    @Test
    public void aClockOnTheRoadGivesEightSeconds() throws Exception {
        quietLevel(1);
        Object clock = emulator.dropClockOnHero();
        set(engine(), "timeLeft", Long.valueOf(20000));
        emulator.step();
        assertFalse("the clock is picked up", ((Vector) get(engine(), "bonusItems")).contains(clock));
        assertEquals(28000, engineInt("timeLeft"), 100);
    }

    @Test
    public void aChaserCutsTheChainUnlessAShieldedWalkerIsInIt() throws Exception {
        quietLevel(1);
        int asked = sequence()[0];
        Object caught = walker(asked, -1, 10);
        emulator.press(Emulator.FIRE);
        // The constructor takes the engine and the level map; adding it to hazards lets the engine
        // move it and test it against the chain.
        Object grandma = emulator.statics("Grandma").getConstructors()[0].newInstance(new Object[] {engine(), get(engine(), "level")});
        call(grandma, "setRoute", new Object[] {Integer.valueOf(0)});
        ((Vector) get(engine(), "hazards")).addElement(grandma);
        // Standing on the caught walker cuts the chain at the next frame.
        Emulator.moveOnto(grandma, caught);
        emulator.step();
        assertEquals("grandma breaks the chain", 0, engineInt("sequenceProgress"));
        assertNull(get(hero(), "linkedSprite"));

        call(grandma, "setRoute", new Object[] {Integer.valueOf(9)});
        ((Vector) get(engine(), "mobiles")).setSize(0);
        // A walker of the asked type with mark 1; caught, it keeps the chain whole while the
        // chaser stands on it.
        Object shielded = walker(asked, 1, 10);
        emulator.press(Emulator.FIRE);
        assertEquals(1, engineInt("sequenceProgress"));
        Emulator.moveOnto(grandma, shielded);
        emulator.step();
        assertEquals("mark 1 keeps the chain", 1, engineInt("sequenceProgress"));
        assertSame(shielded, get(hero(), "linkedSprite"));
    }

    @Test
    public void theSkaterCutsTheChainOnItsRoad() throws Exception {
        quietLevel(1);
        call(emulator.statics("Skater"), "loadImages", new Object[0]);
        // The skater's images are loaded first, as for walkers.
        Object skater = emulator.statics("Skater").getConstructors()[0].newInstance(new Object[] {engine(), get(engine(), "level"), Integer.valueOf(0), Integer.valueOf(3)});
        ((Vector) get(engine(), "hazards")).addElement(skater);
        int startX = x(skater);
        emulator.step(5);
        assertTrue("the skater slides along the road", x(skater) != startX);
        // The skater keeps to row 48, the hero's starting road.
        assertEquals(48, y(skater));
        Object caught = walker(sequence()[0], -1, 10);
        emulator.press(Emulator.FIRE);
        Emulator.moveOnto(skater, caught);
        emulator.step();
        assertEquals("the skater breaks the chain", 0, engineInt("sequenceProgress"));
        // Cutting the chain also frees the caught walker from the hero.
        assertNull(get(caught, "target"));
    }

    @Test
    public void timeOutBelowTheTargetFailsTheLevelAndRetryReplaysIt() throws Exception {
        quietLevel(1);
        set(engine(), "score", Integer.valueOf(10));
        set(engine(), "timeLeft", Long.valueOf(80));
        emulator.stepUntil("state", 4, 10);
        // Menu 14 tells the level is lost, starting with string 39.
        assertEquals("the level is lost", 14, emulator.menuId());
        assertTrue(emulator.menuText().startsWith(emulator.string(39)));
        emulator.keys(Emulator.SOFT1);
        emulator.stepUntil("state", 4, 10);
        assertEquals("retry shows the level's intro", 21, emulator.menuId());
        emulator.keys(Emulator.FIRE);
        emulator.stepUntil("state", 5, 10);
        // A retried level starts from zero score and the full 50 s, and no level counts as
        // completed.
        assertEquals(0, engineInt("score"));
        assertEquals(0, engineInt("levelsCompleted"));
        assertEquals(50000, engineInt("timeLeft"), 100);

        set(engine(), "timeLeft", Long.valueOf(40));
        emulator.stepUntil("state", 4, 10);
        // Soft2 on the lost level goes to the main menu instead of retrying.
        emulator.keys(Emulator.SOFT2);
        assertEquals("the other key returns to the menu", 0, emulator.menuId());
    }

    @Test
    public void reachingTheTargetTurnsTimeIntoScoreThenTheNextLevelStarts() throws Exception {
        quietLevel(1);
        emulator.hold(Emulator.RIGHT, 5);
        set(engine(), "score", Integer.valueOf(29));
        set(engine(), "timeLeft", Long.valueOf(5000));
        catchSequence(-1);
        int won = 29 + sequence().length * 6;
        scoreSequence();
        assertEquals(won, engineInt("score"));
        int timeLeft = engineInt("timeLeft");
        emulator.stepUntil("state", 4, 40);
        assertEquals(15, emulator.menuId());
        // Time left becomes score rounded up per 500 ms: 4960 ms gives (4960 + 499) / 500 = 10
        // points.
        assertEquals("each 0.5 s left is a point", won + (timeLeft + 499) / 500, engineInt("score"));
        // totalScore starts at 0, so after the first level it equals that level's score.
        assertEquals(engineInt("score"), engineInt("totalScore"));
        assertTrue("the rank after level 1", emulator.menuText().contains(emulator.string(84) + " " + emulator.string(74)));
        emulator.keys(Emulator.SOFT1);
        emulator.stepUntil("state", 4, 10);
        assertEquals(21, emulator.menuId());
        assertTrue(emulator.menuText().startsWith("Уровень 2"));
        emulator.keys(Emulator.FIRE);
        emulator.stepUntil("state", 5, 10);
        assertEquals(1, ((Integer) call(get(engine(), "level"), "getLevel", new Object[0])).intValue());
        // The second level gives 70 s and starts the score from 0.
        assertEquals(70000, engineInt("timeLeft"), 100);
        assertEquals(0, engineInt("score"));
    }

    @Test
    public void theTenthLevelEndsTheGameAndTheScoreEntersTheRecords() throws Exception {
        quietLevel(1);
        set(engine(), "levelsCompleted", Integer.valueOf(9));
        set(engine(), "totalScore", Integer.valueOf(500));
        set(engine(), "score", Integer.valueOf(40));
        set(engine(), "timeLeft", Long.valueOf(40));
        emulator.stepUntil("state", 4, 10);
        assertEquals("the game is complete", 16, emulator.menuId());
        // The final total is 500 plus the level's 40, 540.
        assertTrue(emulator.menuText().contains("540"));
        emulator.keys(Emulator.SOFT1);
        // The records were empty, so 540 takes the first place under the name B that newGame
        // typed.
        assertEquals("the score enters the records", 22, emulator.menuId());
        assertEquals(540, ((int[]) get(emulator.game, "scores"))[0]);
        assertEquals("B", ((String[]) get(emulator.game, "names"))[0]);
        emulator.keys(Emulator.SOFT1);
        assertEquals(5, emulator.menuId());
        assertTrue(emulator.menuText().contains("1. B 540"));
    }

    @Test
    public void aSoftKeyPausesAndContinueResumesTheSameLevel() throws Exception {
        quietLevel(1);
        emulator.hold(Emulator.RIGHT, 10);
        set(engine(), "score", Integer.valueOf(12));
        // Soft2 during a level pauses it and shows the main menu.
        emulator.keys(Emulator.SOFT2);
        emulator.stepUntil("state", 4, 10);
        assertEquals("the menu", 0, emulator.menuId());
        long timeLeft = ((Long) get(engine(), "timeLeft")).longValue();
        int x = x(hero());
        emulator.keys(Emulator.FIRE);
        assertEquals("play offers continue or a new game", 6, emulator.menuId());
        emulator.keys(Emulator.FIRE);
        emulator.stepUntil("state", 5, 10);
        assertEquals(12, engineInt("score"));
        assertEquals(x, x(hero()));
        // While the menus were open the level's time did not run; resuming may spend a few frames,
        // less than 500 ms.
        assertTrue(((Long) get(engine(), "timeLeft")).longValue() <= timeLeft);
        assertTrue(((Long) get(engine(), "timeLeft")).longValue() > timeLeft - 500);

        // Soft1 pauses too; Fire, Down, Fire then picks new game in menu 6, which asks for the
        // name again.
        emulator.keys(Emulator.SOFT1);
        emulator.stepUntil("state", 4, 10);
        emulator.keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertEquals("new game asks the name again", 20, emulator.menuId());
    }
}
