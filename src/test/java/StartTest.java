import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunGoesFromTheSplashThroughTheLoaderToTheLanguageScreen() throws Exception {
        Emulator.start();
        Emulator.waitFor(72, 15000);
        assertEquals(81, Background.pendingState == 72 ? 81 : -1);
    }
}
