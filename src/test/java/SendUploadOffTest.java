import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sketch-Upload: OFF hides the slot menu's send row. */
public class SendUploadOffTest {

    @Test
    public void theSlotMenuHasNoSendRow() throws Exception {
        Emulator.start("Sketch-Upload", "OFF");
        Emulator.toMainMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(52, 3000);
        Emulator.press(Emulator.FIRE);
        // Up from the first row wraps to the last one shown: replay, not send.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(53, 2000);
        assertEquals(2, Menu.itemCount);
    }
}
