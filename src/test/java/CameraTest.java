import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The camera (SketchGame 60-63, 66) against the camera's stand-in, from the main menu's card. */
public class CameraTest {

    @BeforeClass
    public static void startAtTheMainMenu() throws Exception {
        // Nothing listens there: the upload that 64 starts fails, and 69 leads back to the menu.
        Emulator.start("serverURL", "http://127.0.0.1:1/");
        Emulator.toMainMenu();
    }

    /** Chooses the camera card, with the camera's picture from image, or with no camera. */
    static void openCamera(String image) throws Exception {
        if (image == null) {
            System.clearProperty("camera.image");
        } else {
            System.setProperty("camera.image", image);
        }
        Emulator.waitFor(70, 5000);
        for (int i = 0; i < 10 && Background.activeTargets[Menu.selectedIndex] != 60; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void aPhotoIsCapturedPreviewedAndHandedToTheUpload() throws Exception {
        openCamera("stubs/camera/sample.png");
        Emulator.waitFor(61, 3000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(62, 2000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(61, 2000);
        assertNull(SketchGame.uploadData);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(62, 2000);
        int[] pixel = new int[1];
        SketchGame.loadedImage.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x78aae6, pixel[0] & 0xffffff);
        assertEquals(176, SketchGame.loadedWidth);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(66, 2000);
        // 64 starts the upload; it fails at once, and only 64 leads to 69.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(69, 5000);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void backFromTheViewfinderReturnsToTheMenu() throws Exception {
        openCamera("stubs/camera/sample.png");
        Emulator.waitFor(61, 3000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(70, 3000);
    }

    @Test
    public void withNoCameraTheErrorScreenShowsTheMessage() throws Exception {
        openCamera(null);
        Emulator.waitFor(63, 3000);
        assertEquals(AppState.strings[98], SketchGame.errorMessage);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(70, 3000);
    }
}
