import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EditionTest {

    /** The final edition shows its splash 96, then its message 95, which cannot be left. */
    @Test
    public void finalEditionShowsItsSplashThenKeepsItsMessageUp() throws Exception {
        Emulator.start("mode", "final", "loadedText", "This edition has ended");
        Emulator.waitFor(96, 15000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(95, 5000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(95, AppState.state);
    }
}
