import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Uploads the captured photo to the server's upload in the background. On success done is set,
 * mailData holds the server's reference for the upload (the mail form sends it) and getPreview()
 * returns the photo; on failure StatusCode.code is 6.
 */
public final class UploadTask implements Runnable {

    public static boolean done;
    public static String mailData;
    private static Image preview;

    private final byte[] photo;

    public UploadTask(boolean retry, byte[] photo) {
        done = false;
        mailData = null;
        preview = null;
        StatusCode.code = 0;
        this.photo = photo;
        new Thread(this).start();
    }

    public void run() {
        try {
            String reference = new String(post(AppState.serverURL + "Upload", photo));
            preview = Image.createImage(photo, 0, photo.length);
            mailData = reference;
            done = true;
        } catch (Exception ex) {
            StatusCode.code = 6;
        }
    }

    public static Image getPreview() {
        return preview;
    }

    /** POSTs body to url and returns the reply's body; a reply other than 200 throws. */
    static byte[] post(String url, byte[] body) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
        try {
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();
            int code = connection.getResponseCode();
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("Http Response Code:" + code);
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                reply.write(b);
            }
            in.close();
            return reply.toByteArray();
        } finally {
            connection.close();
        }
    }
}
