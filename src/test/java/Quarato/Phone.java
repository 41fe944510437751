package Quarato;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * QuaratoMIDlet started once in MicroEmulator's headless mode, driven by keys and commands as a
 * player drives it.
 */
class Phone {

    static QuaratoMIDlet midlet;

    static synchronized void start() {
        if (midlet != null) return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                "--appclassloader", "system", "Quarato.QuaratoMIDlet"});
        midlet = (QuaratoMIDlet) MIDletBridge.getCurrentMIDlet();
        shown(TitleCanvas.class);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Shows the title unless it is up already. */
    static TitleCanvas title() {
        if (!(current() instanceof TitleCanvas)) midlet.sceneTitle();
        return shown(TitleCanvas.class);
    }

    /** KETTEI on the title. */
    static QuaratoCanvas newGame() {
        title();
        tap(Canvas.FIRE);
        return shown(QuaratoCanvas.class);
    }

    /**
     * Waits for a screen of that kind to be shown, and for a canvas to draw its first frame: its
     * buffer starts all white.
     */
    static <T extends Displayable> T shown(Class<T> screen) {
        await(screen.getSimpleName(), () -> {
            Displayable d = current();
            if (!screen.isInstance(d) || !d.isShown()) return false;
            return !(d instanceof GameCanvas)
                    || count((GameCanvas) d, 0, 0, d.getWidth(), d.getHeight(), p -> p != 0xffffff) > 0;
        });
        return screen.cast(current());
    }

    static int keyCode(int gameAction) {
        return ((Canvas) current()).getKeyCode(gameAction);
    }

    static void hold(int gameAction) {
        display().keyPressed(keyCode(gameAction));
    }

    static void release(int gameAction) {
        display().keyReleased(keyCode(gameAction));
    }

    static void tap(int gameAction) {
        int code = keyCode(gameAction);
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Returns once the canvas has begun a new tick: it reads the keys at the start of each. */
    static void sync(GameCanvas canvas) {
        tap(Canvas.GAME_A);
        await("a tick", () -> (Phone.<Integer>get(canvas, "latchedKeyState") & GameCanvas.GAME_A_PRESSED) == 0);
    }

    static Vector commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector) m.invoke(d);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The shown screen's command of that label, or null. */
    static Command offered(String label) {
        for (Object c : commands(current())) {
            if (((Command) c).getLabel().equals(label)) return (Command) c;
        }
        return null;
    }

    static boolean offers(String label) {
        return offered(label) != null;
    }

    /** Runs the command of that label, which the shown screen must offer. */
    static void command(String label) {
        Displayable d = current();
        Command c = offered(label);
        assertTrue(label + " is not offered", c != null);
        display().commandAction(c, d);
    }

    /** Pixels of the canvas's buffer in the rectangle that pass the test. */
    static int count(GameCanvas canvas, int x, int y, int w, int h, java.util.function.IntPredicate test) {
        int[] rgb = new int[w * h];
        Phone.<Image>get(canvas, "offscreenBuffer").getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int p : rgb) {
            if (test.test(p & 0xffffff)) n++;
        }
        return n;
    }

    /** Text pixels: white, or near it where the font is smoothed. */
    static int white(GameCanvas canvas, int x, int y, int w, int h) {
        return count(canvas, x, y, w, h, p -> (p >> 16) > 0xd0 && (p >> 8 & 0xff) > 0xd0 && (p & 0xff) > 0xd0);
    }

    static int effects(EffectManager manager, int type) {
        int n = 0;
        for (int i = 0; i < EffectManager.MAX; i++) {
            Effect e = manager.getEffect(i);
            if (e.active && e.type == type) n++;
        }
        return n;
    }

    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            return (T) field(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            field(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }
}
