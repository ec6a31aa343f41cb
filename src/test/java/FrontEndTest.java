/*
 * Drives one emulated run of the program through its front-end screens, with the tests sharing the
 * emulator's state and running in name order, a_ to g_. Test a goes from the first-run screens to
 * the main menu, state 70. Each later test opens a card from the menu and waits for 70 again,
 * except g, which quits and so has to stay last. Test b changes the sound, palette and language
 * options, which the tests after it inherit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The front end's jobs, one after another in one run of the program, each from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {

    /**
     * Runs once for the class, so every test uses the same started emulator.
     */
    @BeforeClass
    public static void firstRun() throws Exception {
        Emulator.start();
    }

    /** Pages with fire until the screen is left; returns the number of pages seen. */
    static int pageThrough(int state) throws Exception {
        // Counts fire presses while the state stays on the screen, so the count equals the number
        // of pages only if the last press leaves it. The cap of 40 ends the loop on a screen that
        // never changes, returning 40.
        int pages = 0;
        while (AppState.state == state && pages < 40) {
            Emulator.press(Emulator.FIRE);
            pages++;
        }
        return pages;
    }

    @Test
    public void a_firstRunChoosesLanguageAndSoundThenShowsTheMenu() throws Exception {
        // Waits up to 15 s for state 72. By then the text tables must be filled, which the two
        // asserts check.
        Emulator.waitFor(72, 15000);
        assertNotNull(AppState.strings[60]);
        assertNotNull(AppState.helpTexts[1]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(85, 3000);
        // Down then fire picks the second row on screen 85, which leaves sound off, as asserted
        // below.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(70, 5000);
        assertFalse(SoundManager.soundEnabled);
        assertEquals(Background.cardTargets.length, Menu.itemCount);
    }

    @Test
    public void b_optionsAreKeptInTheSysRecordAcrossARestart() throws Exception {
        // Test a left sound off, so one right on screen 71 turns it on.
        Emulator.openCard(71);
        Emulator.press(Emulator.RIGHT);
        assertTrue(SoundManager.soundEnabled);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(86, 3000);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(71, 3000);
        Emulator.press(Emulator.DOWN, 2);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(72, 3000);
        // Keeps text 64 as shown before the language changes, so the check after choosing another
        // language proves the table was reloaded.
        String english = AppState.strings[64];
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(71, 3000);
        assertFalse(english.equals(AppState.strings[64]));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(70, 3000);
        // A restart reads the record back.
        Background.paletteChoice = 0;
        AppState.language = -1;
        SoundManager.soundEnabled = false;
        // The three fields are reset first so that the asserts prove the values came from record 0
        // and not from memory.
        RecordStoreManager.loadData(0);
        // 2 and 1 are the rows picked above: two downs on screen 86 and one down on screen 72.
        assertEquals(2, Background.paletteChoice);
        assertEquals(1, AppState.language);
        assertTrue(SoundManager.soundEnabled);
    }

    @Test
    public void c_helpShowsEveryPageThenReturns() throws Exception {
        Emulator.openCard(80);
        // One fire per help layout, and the last one must leave state 80.
        assertEquals(Background.helpLayouts.length, pageThrough(80));
        Emulator.waitFor(70, 3000);
    }

    @Test
    public void d_creditsPageThroughWithoutCheats() throws Exception {
        Emulator.openCard(79);
        // With CHEAT: NO, the code and one arrow more leave cheats off.
        int[] code = {Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT};
        // i % 4 walks UP, DOWN, LEFT, RIGHT three times for i = 0 to 11, and i = 12 adds one more
        // UP, giving 13 presses.
        for (int i = 0; i < 13; i++) {
            Emulator.press(code[i % 4]);
        }
        assertFalse(Background.cheatEnabled);
        // The credits need exactly one fire per page layout, and the cheat flag stays off
        // throughout.
        assertEquals(Background.pageLayouts.length, pageThrough(79));
        assertFalse(Background.cheatEnabled);
        Emulator.waitFor(70, 3000);
    }

    @Test
    public void e_recordsShowEachGamesScores() throws Exception {
        Emulator.openCard(92);
        // Fire on the first row opens state 93 and on the second row state 94. Soft right backs
        // out to 92 each time, and once more to 70.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(93, 3000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(92, 3000);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(94, 3000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(92, 3000);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(70, 3000);
    }

    @Test
    public void g_exitAsksThenThanksThenQuits() throws Exception {
        Emulator.openCard(84);
        // Right then fire picks the second answer. State 97 then follows, and its fire clears
        // AppState.running.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(97, 3000);
        Emulator.press(Emulator.FIRE);
        assertFalse(AppState.running);
    }
}
