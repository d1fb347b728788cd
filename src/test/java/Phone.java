import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the suite's MIDlet in the headless emulator and presses its keys as a player does. */
final class Phone {
    static final int NONE = -1979;
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Starts MainMidlet as the suite does and waits for BlockCanvas to be current. */
    static void start() throws Exception {
        Headless.main(new String[] {"--device", "device/moveit.xml", "--rms", "memory",
                "--appclassloader", "system", "MainMidlet"});
        waitFor(() -> current() instanceof BlockCanvas, "BlockCanvas current");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return MainMidlet.midlet == null ? null : Display.getDisplay(MainMidlet.midlet).getCurrent();
    }

    /** Starts the MIDlet, answers the sound prompt and skips the splash and the loader's wait. */
    static void toMenu(boolean sound) throws Exception {
        start();
        press(sound ? SOFT_RIGHT : SOFT_LEFT, FIRE);
        waitForState(16);
        press(FIRE);
        waitForState(3);
    }

    /** Presses each key and, in play, holds it until a frame has read it, as a player does. */
    static void press(int... codes) throws Exception {
        for (int code : codes) {
            display().keyPressed(code);
            settle();
            if (state() == 5) {
                waitFor(() -> ((Integer) get("keyBits")) == 0, "a frame to read the key");
            }
            display().keyReleased(code);
            settle();
        }
    }

    /** Waits until everything queued on the event thread so far has run. */
    static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MainMidlet.midlet).callSerially(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread stuck");
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check check, String what) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for BlockCanvas to reach a screen state. */
    static void waitForState(int state) throws Exception {
        waitFor(() -> state() == state, "screen state " + state + ", at " + state());
    }

    static int state() throws Exception {
        return ((Integer) get("screenState")).intValue();
    }

    private static Field field(String name) throws Exception {
        Field f = BlockCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Reads a field of the game: a static, or one of the given canvas. */
    static Object get(BlockCanvas canvas, String name) throws Exception {
        return field(name).get(canvas);
    }

    /** Reads a field of the game: a static, or one of the current canvas. */
    static Object get(String name) throws Exception {
        return get(MainMidlet.canvas, name);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(MainMidlet.canvas, value);
    }

    /** Empties the board and stops the rows from advancing, so a test can lay out its own cells. */
    static int[][] emptyBoard() throws Exception {
        set("dropTimer", 1000000);
        int[][] board = (int[][]) get("board");
        for (int[] row : board) {
            java.util.Arrays.fill(row, NONE);
        }
        return board;
    }

    /** The particles still flying. */
    static int countParticles() throws Exception {
        int n = 0;
        for (int x : (int[]) get("particleX")) {
            n += x == NONE ? 0 : 1;
        }
        return n;
    }

    /** The first record of a record store, or null when the store does not exist. */
    static byte[] record(String store) throws Exception {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null || !java.util.Arrays.asList(stores).contains(store)) {
            return null;
        }
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getNumRecords() == 0 ? null : rs.enumerateRecords(null, null, false).nextRecord();
        } finally {
            rs.closeRecordStore();
        }
    }
}
