/*
 * Runs the camera path end to end against the Python server that SendSketchTest.startServer
 * launches. The test turns the carousel to the card whose target is 60, photographs the sample,
 * uploads it and checks the stored file and the preview against the photographed image. It then
 * fills the mail form and checks the mail file. Last, it hands bytes that are no image to state 64
 * directly and expects state 69 with no second upload stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;

/** Uploading a photo (64, 65, 69) and mailing it (67, 68) against the server's stand-in. */
public class SendPhotoTest {

    @AfterClass
    public static void stopServer() {
        // The process is kept in SendSketchTest's static field, so destroying it here stops the
        // server this test started.
        SendSketchTest.server.destroy();
    }

    @Test
    public void anUploadedPhotoIsPreviewedAndMailedWithItsReferenceAndARefusedUploadFails() throws Exception {
        int port = SendSketchTest.freePort();
        File store = SendSketchTest.startServer(port);
        Emulator.start("serverURL", "http://127.0.0.1:" + port + "/");
        Emulator.toMainMenu();
        // Set before the camera screens are reached, so the camera picks up this sample file.
        System.setProperty("camera.image", "stubs/camera/sample.png");
        // Turns right at most 10 times until the selected card targets state 60; the cap ends the
        // loop if no card does.
        for (int i = 0; i < 10 && Background.activeTargets[Menu.selectedIndex] != 60; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(61, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(62, 2000);
        // Kept so the stored upload can be compared byte for byte with what was sent.
        byte[] photo = SketchGame.uploadData;
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(66, 2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(65, 5000);
        // The server numbers its files, so the first upload of this fresh folder is upload-1.png.
        assertArrayEquals(photo, Files.readAllBytes(new File(store, "upload-1.png").toPath()));
        // Both images are read as 176 × 144 ARGB arrays, one row of 176 per line, so the preview
        // must equal the photo pixel for pixel.
        int[] preview = new int[176 * 144], photographed = new int[176 * 144];
        UploadTask.getPreview().getRGB(preview, 0, 176, 0, 0, 176, 144);
        SketchGame.loadedImage.getRGB(photographed, 0, 176, 0, 0, 176, 144);
        assertArrayEquals(photographed, preview);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(67, 2000);
        SendSketchTest.type("566633");
        Emulator.press(Emulator.DOWN);
        SendSketchTest.type("231145167");
        Emulator.press(Emulator.DOWN);
        SendSketchTest.type("891123145");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(68, 5000);
        assertTrue(SketchGame.mailSucceeded);
        // The mail file holds the form's fields and the upload name joined and ended by '|'.
        assertEquals("Camera|Eng|local|JOE|upload-1.png|AD@GJ.MP|TW@AD.GJ|",
                new String(Files.readAllBytes(new File(store, "mail-1.txt").toPath()), "UTF-8"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(83, 2000);

        // A file that is no image is refused: handed over as 66 hands the photo to 64.
        SketchGame.uploadData = "not a photo".getBytes();
        // Setting the state directly skips the camera, so the replaced bytes are what gets
        // uploaded.
        AppState.setState(64);
        Emulator.waitFor(69, 5000);
        assertFalse(new File(store, "upload-2.png").exists());
    }
}
