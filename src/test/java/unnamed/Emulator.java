package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts ClickMan in MicroEmulator's headless mode with the project's descriptor and drives it
 * as GameLoop does: MainCanvas.update, then paint, keys through MainCanvas.keyPressed/keyReleased.
 * MicroEmulator loads the MIDlet in a class loader of its own, so its objects are reached by reflection.
 */
final class Emulator {

    /**
     * Negative codes are for the arrow, fire and soft keys. Digit keys are passed as their
     * character, such as '2'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    final Object midlet;
    final Object canvas;
    final Object game;
    /**
     * Frames are painted into this 176 x 208 image, which no test reads.
     */
    private final Graphics graphics = Image.createImage(176, 208).getGraphics();

    private Emulator(Object midlet) {
        this.midlet = midlet;
        // The MIDlet's classes come from another loader, so their fields are read by name.
        this.canvas = get(midlet, "canvas");
        this.game = get(canvas, "gameController");
    }

    /** Starts the MIDlet; the emulator's own game loop runs it. */
    static Emulator startRunning(String... descriptorOverrides) throws Exception {
        ArrayList args = new ArrayList();
        args.add("--propertiesjad");
        args.add(descriptor(descriptorOverrides));
        args.add("ru.lanvetia.click.MIDlet");
        // Arguments: the descriptor, then the MIDlet class to start.
        Headless.main((String[]) args.toArray(new String[0]));
        return new Emulator(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet, takes the frames over from its game loop and steps to the main menu. */
    static Emulator start(String... descriptorOverrides) throws Exception {
        Emulator emulator = startRunning(descriptorOverrides);
        emulator.takeOver();
        // empty record stores, before GameController loads the game
        MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        // A fresh in-memory manager for each start keeps tests apart. restart keeps the same one,
        // so what was saved is read back.
        stores.init(common());
        common().setRecordStoreManager(stores);
        emulator.stepUntil("state", 4, 400);
        return emulator;
    }

    /** Starts the MIDlet again in the same emulator, with the same record stores. */
    Emulator restart() throws Exception {
        common().initMIDlet(true);
        Emulator emulator = new Emulator(MIDletBridge.getCurrentMIDlet());
        emulator.takeOver();
        emulator.stepUntil("state", 4, 400);
        return emulator;
    }

    private static Common common() {
        return (Common) get(Common.class, "instance");
    }

    /** The project's descriptor with some properties set anew, in a file of its own. */
    private static String descriptor(String[] overrides) throws Exception {
        // With no overrides, the project's own descriptor is used as it is.
        if (overrides.length == 0) {
            return "clickman.jad";
        }
        java.io.File file = java.io.File.createTempFile("clickman", ".jad");
        file.deleteOnExit();
        String text = new String(java.nio.file.Files.readAllBytes(new java.io.File("clickman.jad").toPath()), "UTF-8");
        for (int i = 0; i < overrides.length; i++) {
            // Each override reads "Key: value". Any line starting with "Key:" is dropped and the
            // override is appended. Example: "No-SMS: 1" replaces any No-SMS line.
            text = text.replaceAll("(?m)^" + overrides[i].substring(0, overrides[i].indexOf(':') + 1) + ".*\n", "") + overrides[i] + "\n";
        }
        java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file.getPath();
    }

    /** Holds the game loop at its render latch, so that only the test steps the frames. */
    void takeOver() throws Exception {
        Thread loop = (Thread) get(midlet, "gameThread");
        // Waits up to 500 * 20 ms = 10 s for the state to leave 0.
        for (int i = 0; i < 500 && state() == 0; i++) {
            // the loop starts once the canvas is shown
            Thread.sleep(20);
        }
        // After the reset the loop blocks at the latch, so it draws no frames of its own while the
        // test steps.
        call(call(statics("GameLoop"), "getRenderLock", new Object[0]), "reset", new Object[0]);
        for (int i = 0; i < 500 && loop.getState() != Thread.State.WAITING; i++) {
            Thread.sleep(20);
        }
        assertTrue("the game loop stops at its latch", loop.getState() == Thread.State.WAITING);
    }

    /** One frame of 40 ms, as GameLoop runs it. */
    void step() {
        // Always 40 ms, whatever time has passed, so each run steps the same frames.
        call(canvas, "update", new Object[] {Long.valueOf(40)});
        call(canvas, "paint", new Object[] {graphics});
    }

    void step(int frames) {
        for (int i = 0; i < frames; i++) {
            step();
        }
    }

    /**
     * Rounds down: 2000 ms is 50 frames, and 30 ms is none.
     */
    void steps(long millis) {
        step((int) (millis / 40));
    }

    /** Steps until the named int field of GameController has the value. */
    void stepUntil(String field, int value, int maxFrames) {
        // The value is checked before each step, so no frame is run if it already matches.
        for (int i = 0; i < maxFrames && ((Integer) get(game, field)).intValue() != value; i++) {
            step();
        }
        assertTrue(field + " reaches " + value, ((Integer) get(game, field)).intValue() == value);
    }

    /** A key press and release, one frame each. */
    void press(int key) {
        call(canvas, "keyPressed", new Object[] {Integer.valueOf(key)});
        step();
        call(canvas, "keyReleased", new Object[] {Integer.valueOf(key)});
        step();
    }

    /** Presses the keys, then steps past the menu's action. */
    void keys(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
        // Two more frames let the menu act on the last key.
        step(2);
    }

    void hold(int key, int frames) {
        call(canvas, "keyPressed", new Object[] {Integer.valueOf(key)});
        step(frames);
        call(canvas, "keyReleased", new Object[] {Integer.valueOf(key)});
        step();
    }

    Object menu() {
        return get(game, "menu");
    }

    Object engine() {
        return get(game, "world");
    }

    int menuId() {
        return ((Integer) get(menu(), "menuId")).intValue();
    }

    int state() {
        return ((Integer) get(game, "state")).intValue();
    }

    /** The text of the menu's items, one line each. */
    String menuText() {
        StringBuffer text = new StringBuffer();
        java.util.Vector items = (java.util.Vector) get(menu(), "items");
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item.getClass().getName().endsWith("MultiLineLabel")) {
                String[] lines = (String[]) get(item, "lines");
                for (int j = 0; j < lines.length; j++) {
                    text.append(lines[j]).append(' ');
                }
            } else if (!item.getClass().getName().endsWith("Spacer")) {
                text.append(get(item, "text"));
            }
            text.append('\n');
        }
        return text.toString();
    }

    String string(int index) {
        return ((String[]) get(statics("StringTable"), "strings"))[index];
    }

    /** From the main menu: play, a name, a hero, then OK on the level's intro; the level runs. */
    void newGame(int heroItem) {
        keys(FIRE);
        // Two presses of '2' give the name "B". The 20 frames let the entry take the letter before
        // OK.
        keys('2', '2');
        step(20);
        keys(SOFT1);
        // Each Down moves one item down the hero list.
        for (int i = 0; i < heroItem; i++) {
            keys(DOWN);
        }
        keys(FIRE);
        // State 4 is a menu, here the level's intro. State 5 is the running level.
        stepUntil("state", 4, 20);
        keys(FIRE);
        stepUntil("state", 5, 20);
    }

    /** Puts a sprite where another one stands. */
    static void moveOnto(Object sprite, Object other) {
        call(sprite, "setPosition", new Object[] {call(other, "getX", new Object[0]), call(other, "getY", new Object[0])});
    }

    /** Lays a time bonus on the road where the hero stands; the next frame picks it up. */
    Object dropClockOnHero() throws Exception {
        // Takes the first public constructor, with the engine and the controller as arguments.
        Object clock = statics("BonusItem").getConstructors()[0].newInstance(new Object[] {engine(), game});
        moveOnto(clock, get(engine(), "player"));
        ((java.util.Vector) get(engine(), "bonusItems")).addElement(clock);
        return clock;
    }

    /** A class of the MIDlet's own loader, to reach its static members. */
    Class statics(String name) {
        try {
            // Classes must come through the MIDlet's loader. The same names on the test class path
            // are different classes.
            return midlet.getClass().getClassLoader().loadClass("unnamed." + name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object target, String name) {
        try {
            // A Class as target means a static field, read with no instance.
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        // Superclasses are searched too, so inherited private fields are found. A field in a
        // subclass hides one of the same name above it.
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new AssertionError("no field " + name);
    }

    static Object call(Object target, String name, Object[] args) {
        // Methods are matched by name and argument count only. The first match found is used, so
        // overloads with the same count cannot be told apart.
        for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                    try {
                        methods[i].setAccessible(true);
                        return methods[i].invoke(target instanceof Class ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Runtime exceptions from the game are rethrown as they are, so the test
                        // sees the game's own exception.
                        if (e.getCause() instanceof RuntimeException) {
                            throw (RuntimeException) e.getCause();
                        }
                        throw new AssertionError(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}
