/**
 * Plays and stops thirteen MIDI resources through a shared SoundPlayer built once by initSound
 * with a byte size for each file. playSound plays only while soundEnabled is true and passes 255
 * repeats for looping or 1 otherwise. stopSound forwards to the player and prints any error
 * instead of throwing it.
 */
public final class SoundManager {

    ////////////////SOUND DATA//////////////////////
    public static final int offsets[] = new int[]{0, 30, 60, 90};
    /**
     * The position in this array is the sound number that playSound receives.
     */
    public static final String soundFiles[] = new String[]{
        "/Intro3.mid",
        "/IntroLevel.mid",
        "/StageOK.mid",
        "/StageBad.mid",
        "/Victory.mid",
        "/Destroyed.mid",
        "/DestroyedEn.mid",
        "/Box.mid",
        "/BlockRebound.mid",
        "/BrickDestroy.mid",
        "/GetPower.mid",
        "/MonsterSpawn.mid",
        "/PowerupSpawn.mid"

    };
    private static final int longSounds[] = new int[]{
        1,
        1,
        1,
        1,
        1,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0

    };
    public static boolean soundEnabled = true;
    /**
     * Follows the file list, 13 entries.
     */
    public static final int soundCount = soundFiles.length;
    public static boolean soundMuted = false;
    private static String statusStrings[] = new String[]{
        "CLOSED",
        "UNREALIZED",
        "REALIZED",
        "PREFETCHED",
        "STARTED"
    };
    public static SoundPlayer player = null;

    //////////////END OF SOUND DATA/////////////////
    
    //init sound subsystem...
    public static void initSound(){
        try {
            // One size for each entry of soundFiles, in the same order; both arrays must change
            // together.
            int[] soundSizes = {5980, 574, 853, 473, 3021, 245, 275, 145, 148, 148, 252, 178, 160};
            player = new SoundPlayer(soundFiles, soundSizes);

        } catch (Exception ex) {
            // If construction fails, the error is printed and player stays null.
            System.out.println("Exception in multiplayer " + ex);
        }
    }
    
    /**
     * loop selects 255 repeats, otherwise 1; nothing plays while soundEnabled is false.
     */
    public static void playSound(byte soundNum, boolean loop) {

        int repeats = (loop) ? 255 : 1;

        if (soundEnabled) {
            SoundPlayer.play(soundNum, repeats);
        }
    }

    public static void stopSound() {
        try {

            // Any exception from stopping is printed, so callers never see it.
            SoundPlayer.stop();
        } catch (Exception ex) {
            System.out.println("Stop sound exception" + ex);
        }
    }
}
