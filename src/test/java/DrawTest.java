import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrawTest {

    @Test
    public void helpPagesWrapToTheirColumnAndCentreByTheirLineCount() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.openCard(80);
        // The first page is centred on y 157 (the band 28-286), the next ones on y 160.
        for (int centre = 157; centre <= 160; centre += 3) {
            Emulator.sleep(200);
            int[] rgb = Emulator.screen();
            int left = 240, right = -1, top = 320, bottom = -1;
            for (int y = 28; y < 286; y++) {
                for (int x = 0; x < 240; x++) {
                    int color = rgb[y * 240 + x] & 0xFFFFFF;
                    // The glyphs' own colours: plain white and the title's highlight.
                    if (color == 0xFFFFFF || color == 0xFFE040) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            // Wrapped into the 230-pixel column from x 5, on several lines.
            assertTrue(left >= 4 && right <= 236 && bottom - top > 3 * Draw.metrics[1]);
            // A line more or less in the count than on the screen moves the block 6 pixels.
            assertTrue(Math.abs(top + bottom - 2 * centre) <= 5);
            Emulator.press(Emulator.FIRE);
        }
    }
}
