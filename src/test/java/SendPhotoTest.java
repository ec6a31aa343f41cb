import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Test;

/** Uploading a photo (64, 65, 69) and mailing it (67, 68) against the server's stand-in. */
public class SendPhotoTest {

    @AfterClass
    public static void stopServer() {
        SendSketchTest.server.destroy();
    }

    /** Hands the photo over and starts its upload, as screen 66 does after the camera's capture. */
    static void upload(byte[] photo) {
        SketchGame.uploadData = photo;
        AppState.setState(64);
    }

    @Test
    public void anUploadedPhotoIsPreviewedAndMailedWithItsReferenceAndARefusedUploadFails() throws Exception {
        int port = SendSketchTest.freePort();
        File store = SendSketchTest.startServer(port);
        Emulator.start("serverURL", "http://127.0.0.1:" + port + "/");
        Emulator.toMainMenu();
        BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(5, 7, 0xff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        byte[] photo = png.toByteArray();
        SketchGame.loadedImage = Image.createImage(photo, 0, photo.length);
        upload(photo);
        Emulator.waitFor(65, 5000);
        assertArrayEquals(photo, Files.readAllBytes(new File(store, "upload-1.png").toPath()));
        Image preview = UploadTask.getPreview();
        int[] pixel = new int[1];
        preview.getRGB(pixel, 0, 1, 5, 7, 1, 1);
        assertEquals(0xff0000, pixel[0] & 0xffffff);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(67, 2000);
        SendSketchTest.type("566633");
        Emulator.press(Emulator.DOWN);
        SendSketchTest.type("231145167");
        Emulator.press(Emulator.DOWN);
        SendSketchTest.type("891123145");
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(68, 5000);
        assertTrue(SketchGame.uploadSucceeded);
        assertEquals("Camera|Eng|local|JOE|upload-1.png|AD@GJ.MP|TW@AD.GJ|",
                new String(Files.readAllBytes(new File(store, "mail-1.txt").toPath()), "UTF-8"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(83, 2000);

        upload("not a photo".getBytes());
        Emulator.waitFor(69, 5000);
        assertFalse(new File(store, "upload-2.png").exists());
    }
}
