/** Encodes the sketch thumbnail and sends it. (Declared here; filled in by the sending work.) */
public final class ImageEncoder {

    public ImageEncoder(byte[] bgra, int width, int height) {
    }
}
