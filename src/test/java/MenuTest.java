import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void carouselTurnsRoundAndListRowsMoveToggleAndOpen() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        // Entering the main menu starts its music: presses made meanwhile fall into one tick.
        Emulator.sleep(1000);
        // Turning left from the first card wraps round to the last ones: six turns reach Options.
        Emulator.press(Emulator.LEFT, 6);
        assertEquals(4, Menu.selectedIndex);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(71, 5000);
        // Left/right cycle the values of the sound row, and the options screen follows them.
        Emulator.press(Emulator.RIGHT);
        assertFalse(SoundManager.soundEnabled);
        Emulator.press(Emulator.RIGHT);
        assertTrue(SoundManager.soundEnabled);
        // Up from the first row wraps to the last one, Language, and fire opens it.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(72, 3000);
    }
}
