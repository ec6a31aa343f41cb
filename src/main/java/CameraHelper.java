import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera: its viewfinder over the canvas, above the bottom bar (screen 61), and its snapshot.
 * Without a camera, start() shows the error screen 63.
 */
public final class CameraHelper {

    private static Player player;
    private static VideoControl video;

    public static void start() {
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, InputKeys.canvas);
            video.setDisplayLocation(0, 0);
            video.setDisplaySize(240, 286);
            video.setVisible(true);
            player.start();
        } catch (Exception ex) {
            stop();
            SketchGame.errorMessage = AppState.strings[98];
            AppState.setState(63);
        }
    }

    /** The picture the camera sees now, as encoded image bytes. */
    public static byte[] capture() throws MediaException {
        return video.getSnapshot(null);
    }

    public static void stop() {
        if (player != null) {
            player.close();
        }
        player = null;
        video = null;
    }
}
