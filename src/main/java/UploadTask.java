import javax.microedition.lcdui.Image;

/** Uploads the captured photo in the background. (Declared here; filled in by the sending work.) */
public final class UploadTask {

    public static boolean done;
    public static String mailData;

    public UploadTask(boolean retry, byte[] photo) {
    }

    public static Image getPreview() {
        return null;
    }
}
