package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

/**
 * The camera's stand-in (stubs/camera), not the phone's MMAPI: this Manager takes the place of
 * MicroEmulator's, which makes no player for a locator. "capture://video" opens a camera whose
 * picture is the image file that the system property camera.image names; unset, or naming no
 * file, there is no camera and the call fails as on a phone without one. Sound streams go to the
 * emulator's own players, as its Manager hands them; any other locator or type gets no player.
 */
public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (!"capture://video".equals(locator)) {
            return null;
        }
        String image = System.getProperty("camera.image");
        if (image == null || !new File(image).isFile()) {
            throw new MediaException("No camera");
        }
        return new CapturePlayer(new File(image));
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        Player player;
        if ("audio/midi".equals(type)) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            SampledAudioPlayer sampled = new SampledAudioPlayer();
            sampled.open(stream, type);
            player = sampled;
        } else {
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
