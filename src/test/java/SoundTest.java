import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    /** The title music plays on the main menu while sound is on; turned off, nothing plays. */
    @Test
    public void menuMusicFollowsTheSoundChoice() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.ticks(2);
        assertEquals(Player.STARTED, SoundPlayer.player.getState());
        Emulator.openCard(71);
        Emulator.press(Emulator.RIGHT);
        assertNull(SoundPlayer.player);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(70, 3000);
        Emulator.ticks(2);
        assertNull(SoundPlayer.player);
    }
}
