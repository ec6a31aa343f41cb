/**
 * Encodes the sketch thumbnail as a BMP file and sends it in the background: the image goes to
 * the server's upload, then a mail to the addresses of the validated form carries the server's
 * reference for it. StatusCode.code is 5 once sent and 6 on failure; screen 55 waits on it.
 */
public final class ImageEncoder implements Runnable {

    // Mail body language codes, by AppState.language
    private static final String[] languageCodes = {"Eng", "Fra", "Ita", "Deu", "Esp", "Por"};

    private final byte[] file;
    private final String mailHead, addresses;

    /** bgra: width * height pixels of four bytes, B, G, R, A, rows top down. */
    public ImageEncoder(byte[] bgra, int width, int height) {
        StatusCode.code = 0;
        int row = width * 4;
        int size = 54 + row * height;
        // 32-bit BMP: a 14-byte file header and a 40-byte info header, then the rows bottom up.
        // A row of four-byte pixels needs no padding, and BMP keeps the bytes as B, G, R, A.
        file = new byte[size];
        file[0] = 'B';
        file[1] = 'M';
        putInt(2, size);
        putInt(10, 54);
        putInt(14, 40);
        putInt(18, width);
        putInt(22, height);
        file[26] = 1;
        file[28] = 32;
        putInt(34, row * height);
        for (int y = 0; y < height; y++) {
            System.arraycopy(bgra, y * row, file, 54 + (height - 1 - y) * row, row);
        }
        String language = AppState.language >= 0 && AppState.language < languageCodes.length
                ? languageCodes[AppState.language] : "";
        mailHead = "Sketch|" + language + "|" + AppState.sessionKey + "|" + SketchGame.field1Text + "|";
        addresses = SketchGame.field2Text + "|" + SketchGame.field3Text + "|";
        new Thread(this).start();
    }

    // Little-endian, as BMP stores its numbers
    private void putInt(int at, int value) {
        for (int i = 0; i < 4; i++) {
            file[at + i] = (byte) (value >> (8 * i));
        }
    }

    public void run() {
        try {
            String reference = new String(UploadTask.post(AppState.serverURL + "Upload", file));
            UploadTask.post(AppState.serverURL + "Mail", (mailHead + reference + "|" + addresses).getBytes());
            StatusCode.code = 5;
        } catch (Exception ex) {
            StatusCode.code = 6;
        }
    }
}
