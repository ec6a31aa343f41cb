import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays SoundManager's MIDI resources through MMAPI, one sound at a time. */
public final class SoundPlayer {

    private static byte[][] sounds;
    /** The player of the sound now playing, or null. */
    static Player player;

    /** Reads every file; sizes are the expected lengths in bytes. */
    public SoundPlayer(String[] files, int[] sizes) throws Exception {
        sounds = new byte[files.length][];
        byte[] chunk = new byte[512];
        for (int i = 0; i < files.length; i++) {
            InputStream in = getClass().getResourceAsStream(files[i]);
            ByteArrayOutputStream out = new ByteArrayOutputStream(sizes[i]);
            for (int n; (n = in.read(chunk)) > 0;) {
                out.write(chunk, 0, n);
            }
            in.close();
            sounds[i] = out.toByteArray();
        }
    }

    /** Stops what plays and starts sound index; 255 repeats loop it until stopped. */
    public static void play(int index, int repeats) {
        stop();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), "audio/midi");
            player.setLoopCount(repeats == 255 ? -1 : repeats);
            player.start();
        } catch (Exception ex) {
            System.out.println("Sound " + index + ": " + ex);
        }
    }

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
