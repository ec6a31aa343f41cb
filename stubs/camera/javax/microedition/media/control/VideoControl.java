package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Part of the camera's stand-in (stubs/camera): the MMAPI video control, with the members that
 * the camera code calls. MicroEmulator 2.0.4 has no javax.microedition.media.control.VideoControl.
 */
public interface VideoControl extends Control {

    /** The video is drawn straight onto a Canvas, over what it paints. */
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    /** The picture now seen, encoded as an image file; null asks for the default encoding. */
    byte[] getSnapshot(String imageType) throws MediaException;
}
