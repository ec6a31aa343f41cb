/** The camera viewfinder and snapshot. (Declared here; filled in by the camera work.) */
public final class CameraHelper {

    public static void start() {
    }

    public static byte[] capture() {
        return null;
    }

    public static void stop() {
    }
}
