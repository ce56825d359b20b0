import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** The packaged MIDlet running in MicroEmulator in this JVM, on an in-memory record store, with
 * the phone's keys pressed through GameCanvas.keyPressed. MicroEmulator loads the MIDlet's classes
 * itself, so each start has fresh statics, as on a phone, and they are read here by name. */
final class Phone {
    /**
     * Arrow, fire, soft and clear keys use negative key codes. STAR and POUND are the character
     * codes of their keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            CLEAR = -8, STAR = '*', POUND = '#';
    final Object midlet;

    /**
     * Only one MIDlet runs at a time, and start stops the one before.
     */
    private static Phone running;

    private Phone(Object midlet) {
        this.midlet = midlet;
        running = this;
        // Construction blocks until the canvas exists and gameState has left 2, so callers can
        // press keys straight away.
        waitFor(() -> canvas() != null && getInt("GameCanvas", "gameState") != 2);
    }

    /** A fresh emulator and record store running the descriptor at jad. */
    static Phone start(String jad) {
        if (running != null) running.stop();
        // The old MIDlet is kept so that waitForMidlet waits for a different instance, not the one
        // still registered.
        Object old = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {jad});
        return new Phone(waitForMidlet(old));
    }

    /** A copy of the packaged descriptor with more properties, such as "Cheats: true". */
    static String jad(String properties) throws java.io.IOException {
        java.io.File jad = java.io.File.createTempFile("reef", ".jad");
        String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/reef.jad")), "UTF-8");
        // The copy sits in a temporary directory, so the relative jar URL is replaced by the jar's
        // absolute file URI.
        text = text.replace("MIDlet-Jar-URL: reef.jar", "MIDlet-Jar-URL: " + new java.io.File("target/reef.jar").toURI())
                + properties + "\n";
        java.nio.file.Files.write(jad.toPath(), text.getBytes("UTF-8"));
        return jad.getPath();
    }

    static Phone start() {
        return start("target/reef.jad");
    }

    /** Ends this MIDlet through its own exit and starts it again from the emulator's launcher, on
     * the same record store. */
    Phone restart() {
        stop();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone(waitForMidlet(midlet));
    }

    /** Ends the MIDlet through the game's own exit. */
    void stop() {
        running = null;
        if (canvas() == null) return;
        // The frame thread is taken before quit and then joined for up to 20 seconds. A join that
        // times out does not fail.
        Thread loop = (Thread) get(canvas(), "gameThread");
        call("GameCanvas", "quit");
        try {
            if (loop != null) loop.join(20000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        running = null;
    }

    private static Object waitForMidlet(Object old) {
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == old || MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            sleep(20);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    Class<?> type(String name) {
        try {
            // Classes come from the MIDlet's own loader, so the statics are those of the running
            // instance, not of the test classpath.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of class cls. */
    Object get(String cls, String name) {
        try {
            return field(type(cls), name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int getInt(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    /** A field of an object of the game. */
    Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    int getInt(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    void set(Object target, String name, Object value) {
        try {
            // A String target names a class and sets a static field. Any other target has its own
            // field set.
            Class<?> type = target instanceof String ? type((String) target) : target.getClass();
            field(type, name).set(target instanceof String ? null : target, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the game by name: target is an object, or a class name for a static one. */
    Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        // Takes the first declared method with this name and argument count. Inherited methods are
        // not searched. Among overloads with the same count, the choice follows the unspecified
        // order of getDeclaredMethods.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    Object canvas() {
        return get("GameCanvas", "instance");
    }

    Object board() {
        return get("GameCanvas", "board");
    }

    int menuState() {
        return getInt("MenuCursor", "state");
    }

    /** Presses keys, each between two frames, letting two frames run after each. */
    void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // keyPressed runs on the test thread, so the call waits for the loop to sleep between
            // frames.
            between(() -> call(canvas(), "keyPressed", keyCode));
            frames(2);
        }
    }

    /** Runs action while the frame loop sleeps between two frames. */
    void between(Runnable action) {
        Thread loop = (Thread) get(canvas(), "gameThread");
        if (loop == null || !loop.isAlive()) throw new AssertionError("the frame loop has ended");
        while (true) {
            // Waits until the next frame begins, then for the loop thread to sleep. If the counter
            // moved meanwhile, the wait starts over, so the action runs within one gap between
            // frames.
            int frame = frames(0);
            while (loop.getState() != Thread.State.TIMED_WAITING && getInt("GameCanvas", "frameCounter") == frame) {
                Thread.yield();
            }
            if (getInt("GameCanvas", "frameCounter") == frame) break;
        }
        action.run();
    }

    /** From a first start, English and sound on, to the main menu. */
    static Phone mainMenu(String jad) {
        Phone phone = start(jad);
        phone.press(FIRE);
        return phone.soundToMainMenu();
    }

    /** From the sound question, sound on, through the logos to the main menu. */
    Phone soundToMainMenu() {
        Phone phone = this;
        phone.press(FIRE);
        // After the sound answer, either the menu is reached or logo phase 1 shows. Two Fire
        // presses go past the logos.
        phone.waitFor(() -> phone.menuState() == 1 || phone.getInt(phone.get("GameCanvas", "menu"), "phase") == 1);
        phone.press(FIRE, FIRE);
        phone.waitFor(() -> phone.menuState() == 1);
        return phone;
    }

    /** From a first start to a running first level in slot 0, named "A"; fast is the Play menu's
     * second entry. The first level's tip is dismissed. */
    static Phone newGame(String jad, boolean fast) {
        Phone phone = mainMenu(jad);
        phone.press(FIRE);
        if (fast) phone.press(DOWN);
        // '2' enters the name A, as on a phone keypad.
        phone.press(FIRE, FIRE, '2', DOWN, FIRE);
        // Here board state -2 is the first level's tip. Fire dismisses it, and play runs at state
        // 0.
        phone.waitFor(() -> phone.getInt("GameCanvas", "gameState") == 1 && phone.getInt(phone.board(), "state") == -2);
        phone.press(FIRE);
        phone.waitFor(() -> phone.getInt(phone.board(), "state") == 0);
        return phone;
    }

    /** Waits for n whole frames to run and the next to begin, or for the frame loop to end;
     * returns the frame count then. */
    int frames(int n) {
        int start = getInt("GameCanvas", "frameCounter");
        Thread loop = (Thread) get(canvas(), "gameThread");
        // With the counter at 10 and n = 2 this waits for 13, so the frame already under way never
        // counts as one of the n.
        waitFor(() -> getInt("GameCanvas", "frameCounter") >= start + n + 1 || loop == null || !loop.isAlive());
        return getInt("GameCanvas", "frameCounter");
    }

    void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
