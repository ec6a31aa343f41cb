import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class WebsiteTest {

    /** The website card asks first: no returns to the menu; yes hands the URL on and quits. */
    @Test
    public void websiteConfirmDeclinesOrOpensAndQuits() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.openCard(91);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(70, 5000);
        Emulator.openCard(91);
        Emulator.press(Emulator.FIRE);
        assertFalse(AppState.running);
    }
}
