/** Plays SoundManager's MIDI files. (Declared here; filled in by the sound work.) */
public final class SoundPlayer {

    public SoundPlayer(String[] files, int[] sizes) {
    }

    public static void play(int index, int repeats) {
    }

    public static void stop() {
    }
}
