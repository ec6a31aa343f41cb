/*
 * Mails a sketch end to end against a Python server process that stores what it receives in a
 * temporary folder. startServer, freePort and type are shared with SendPhotoTest, and server holds
 * the one running process, destroyed after the class. The test first submits an invalid address
 * and fixes it, then checks the mail file and compares the sent BMP with the slot's thumbnail. It
 * then stops the server and expects the failure state 57 with no second upload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

/** Sending a sketch by mail (screens 54-59) against the server's stand-in in stubs/server. */
public class SendSketchTest {

    /**
     * Static so that SendPhotoTest can start and stop its own server through the same field.
     */
    static Process server;

    /** Starts the stand-in on a free port, storing in a fresh folder, and returns the folder. */
    static File startServer(int port) throws Exception {
        File store = Files.createTempDirectory("store").toFile();
        // Arguments are the port and the store folder; inheritIO sends the server's output to the
        // test log.
        server = new ProcessBuilder("python3", "stubs/server/server.py", "" + port, store.getPath()).inheritIO().start();
        // Polls up to 50 times at 100 ms, about 5 s, until a connection is accepted. If none is,
        // the folder is returned anyway and the later waits fail.
        for (int i = 0; i < 50; i++) {
            try {
                new java.net.Socket("127.0.0.1", port).close();
                break;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        return store;
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS choose a free port, and closing the socket releases it for the server
        // to bind.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** Presses keypad digits; a digit repeated in a row cycles its letters (multi-tap). */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // MIDP numeric key codes are consecutive, so KEY_NUM0 plus the digit's value gives its
            // key, e.g. '5' to KEY_NUM5.
            Emulator.press(Canvas.KEY_NUM0 + digits.charAt(i) - '0');
        }
    }

    /** From the slot screen through the slot menu's send row to the mail form, typing the name JOE. */
    static void openFormAndTypeName() throws Exception {
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(58, 2000);
        type("566633");
    }

    @Test
    public void aValidFormMailsTheDrawnThumbnailAnInvalidAddressIsRefusedAndAStoppedServerFails() throws Exception {
        int port = freePort();
        File store = startServer(port);
        Emulator.start("serverURL", "http://127.0.0.1:" + port + "/");
        Emulator.toMainMenu();
        Emulator.press(Emulator.FIRE);
        // Fire on the first carousel card leads to the slot screen, state 52.
        Emulator.waitFor(52, 3000);
        openFormAndTypeName();
        Emulator.press(Emulator.DOWN);
        type("2345678");
        Emulator.press(Emulator.DOWN);
        type("891123145");
        // This first try is refused with state 59, and fire returns to the form with the text
        // kept.
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(59, 2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(58, 2000);
        // Back to the first address: delete it and type AD@GJ.MP.
        Emulator.press(Emulator.UP);
        // Seven lefts delete the seven letters typed above, one per digit since none repeats.
        Emulator.press(Emulator.LEFT, 7);
        type("231145167");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(54, 2000);
        // From 54, fire sends the mail, and state 56 means the server accepted it.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(56, 5000);
        assertEquals("Sketch|Eng|local|JOE|upload-1.bmp|AD@GJ.MP|TW@AD.GJ|",
                new String(Files.readAllBytes(new File(store, "mail-1.txt").toPath()), "UTF-8"));
        BufferedImage sent = ImageIO.read(new File(store, "upload-1.bmp"));
        int[] drawn = new int[74 * 94];
        // The sent BMP must match the current slot's 74 × 94 thumbnail with alpha masked off.
        // Pixel i is compared at (i % 74, i / 74).
        SketchGame.slotThumbnails[SketchGame.currentSlot].getRGB(drawn, 0, 74, 0, 0, 74, 94);
        assertEquals(74, sent.getWidth());
        for (int i = 0; i < drawn.length; i++) {
            assertEquals(drawn[i] & 0xffffff, sent.getRGB(i % 74, i / 74) & 0xffffff);
        }
        Emulator.sleep(1500);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(52, 2000);

        // waitFor makes sure the process is gone before the next send, so that send fails with 57
        // and nothing new is stored.
        server.destroy();
        server.waitFor();
        openFormAndTypeName();
        Emulator.press(Emulator.DOWN);
        type("231145167");
        Emulator.press(Emulator.DOWN);
        type("891123145");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(54, 2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(57, 5000);
        assertTrue(new File(store, "upload-1.bmp").exists() && !new File(store, "upload-2.bmp").exists());
    }
}
