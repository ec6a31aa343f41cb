/*
 * Each state or visibility change goes through showView, which adds or removes a single viewfinder
 * component on the Swing event thread; the player is its own VideoControl.
 */
package javax.microedition.media;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;
import javax.swing.JComponent;

/**
 * Part of the camera's stand-in (stubs/camera): the capture://video player. Its viewfinder shows
 * the image file over the emulator's screen, in the rectangle that the VideoControl gives, while
 * the player runs and the video is visible (not drawn when the emulator runs headless); its
 * snapshot is the file's bytes as they are now.
 */
final class CapturePlayer implements Player, VideoControl {

    private final File file;
    private int state = UNREALIZED;
    private boolean visible;
    private int x, y, width, height;
    /** The viewfinder on the emulator's screen, or null. */
    private JComponent view;

    CapturePlayer(File file) {
        this.file = file;
    }

    public void realize() {
        state = REALIZED;
    }

    public void prefetch() {
        state = PREFETCHED;
    }

    public void start() {
        state = STARTED;
        showView();
    }

    public void stop() {
        state = PREFETCHED;
        showView();
    }

    public void deallocate() {
    }

    public void close() {
        state = CLOSED;
        showView();
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/raw";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped here, so no player events are ever sent, unlike MMAPI, which reports
     * changes such as start and stop to its listeners.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Object initDisplayMode(int mode, Object canvas) {
        return null;
    }

    public void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setDisplaySize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        showView();
    }

    /**
     * The imageType argument is ignored: the file's bytes come back in whatever format the file
     * has, whereas MMAPI encodes the snapshot in the type asked for.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException ex) {
            throw new MediaException(ex.toString());
        }
    }

    /** Puts the viewfinder on the emulator's screen, or takes it off, as the state asks. */
    private void showView() {
        final boolean show = visible && state == STARTED;
        if (GraphicsEnvironment.isHeadless() || show == (view != null)) {
            return;
        }
        final JComponent old = view;
        view = show ? new JComponent() {
            private Image picture;

            protected void paintComponent(Graphics g) {
                try {
                    if (picture == null) {
                        picture = ImageIO.read(file);
                    }
                    g.drawImage(picture, 0, 0, getWidth(), getHeight(), null);
                } catch (IOException ex) {
                }
            }
        } : null;
        final JComponent added = view;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                Container screen = old != null ? old.getParent() : findScreen(Window.getWindows());
                if (screen == null) {
                    return;
                }
                if (old != null) {
                    screen.remove(old);
                } else {
                    added.setBounds(x, y, width, height);
                    screen.add(added);
                }
                screen.repaint();
            }
        });
    }

    /** The emulator's screen: the Swing component that shows the MIDlet's display. */
    private static Container findScreen(Component[] components) {
        for (int i = 0; i < components.length; i++) {
            if (components[i].getClass().getName().endsWith(".SwingDisplayComponent")) {
                return (Container) components[i];
            }
            if (components[i] instanceof Container) {
                Container found = findScreen(((Container) components[i]).getComponents());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
