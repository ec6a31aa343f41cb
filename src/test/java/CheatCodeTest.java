import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatCodeTest {

    /** Without the CHEAT setting, up, down, left, right three times in the credits turn cheats on. */
    @Test
    public void theCodeInTheCreditsTurnsCheatsOn() throws Exception {
        Emulator.start("CHEAT", null);
        Emulator.toMainMenu();
        Emulator.openCard(79);
        int[] code = {Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT};
        for (int i = 0; i < 11; i++) {
            Emulator.press(code[i % 4]);
        }
        assertFalse(Background.cheatEnabled);
        Emulator.press(Emulator.RIGHT);
        assertTrue(Background.cheatEnabled);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(70, 3000);
        assertTrue(Background.cheatEnabled);
    }
}
