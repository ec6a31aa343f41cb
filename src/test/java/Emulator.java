import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import javax.microedition.lcdui.Image;

/**
 * Runs the MIDlet in MicroEmulator's headless runtime, in this JVM (each test class gets a JVM of
 * its own), and drives it as a user would: key presses on the canvas, then a look at the screen.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the program with the project's JAD, each pair of settings replacing or adding one. */
    static void start(String... settings) throws Exception {
        StringBuilder jad = new StringBuilder(new String(java.nio.file.Files.readAllBytes(new File("EtchASketch.jad").toPath()), "UTF-8"));
        for (int i = 0; i < settings.length; i += 2) {
            int at = jad.indexOf("\n" + settings[i] + ":");
            if (at >= 0) {
                jad.delete(at + 1, jad.indexOf("\n", at + 1) + 1);
            }
            if (settings[i + 1] != null) {
                jad.append(settings[i]).append(": ").append(settings[i + 1]).append('\n');
            }
        }
        File file = File.createTempFile("eas", ".jad");
        file.deleteOnExit();
        Writer out = new FileWriter(file);
        out.write(jad.toString());
        out.close();
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
            "EtchASketch", "--propertiesjad", file.getPath()};
        System.setProperty("java.awt.headless", "true");
        new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        }.start();
        waitFor(81, 10000);
    }

    static AppState canvas() {
        return (AppState) InputKeys.canvas;
    }

    /** Presses a key until the loop has taken it, then releases it for a tick. */
    static void press(int keyCode) throws InterruptedException {
        canvas().keyPressed(keyCode);
        ticks(2);
        canvas().keyReleased(keyCode);
        ticks(1);
    }

    /** Waits for n ticks of the loop, or while it has stopped, 5 seconds at most. */
    static void ticks(int n) throws InterruptedException {
        int end = AppState.frameCounter + n;
        long until = System.currentTimeMillis() + 5000;
        while (AppState.frameCounter < end && System.currentTimeMillis() < until) {
            Thread.sleep(5);
        }
    }

    static void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** From the main menu, turns the carousel to the card that opens the screen, and opens it. */
    static void openCard(int screen) throws Exception {
        waitFor(70, 5000);
        for (int i = 0; i < 10 && Background.activeTargets[Menu.selectedIndex] != screen; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(screen, 3000);
    }

    /** Waits until the program shows the screen, and fails if it does not in time. */
    static void waitFor(int state, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (AppState.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + state + " expected, showing " + AppState.state);
            }
            Thread.sleep(20);
        }
    }

    static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /**
     * Paints the current screen into an image, as the canvas would, on the display's event thread
     * so that it does not cross a real paint, and returns its pixels.
     */
    static int[] screen() throws InterruptedException {
        final Image image = Image.createImage(240, 320);
        final boolean[] done = {false};
        AppState.display.callSerially(new Runnable() {
            public void run() {
                canvas().paint(image.getGraphics());
                done[0] = true;
            }
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
        }
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** From the first run's language screen to the main menu, taking the defaults. */
    static void toMainMenu() throws Exception {
        waitFor(72, 15000);
        press(FIRE);
        waitFor(85, 3000);
        press(FIRE);
        waitFor(70, 5000);
    }
}
