import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the canvas and its loop once, and quits through AppState.quit. */
public final class EtchASketch extends MIDlet {

    public static EtchASketch midlet;
    /** The application name, from MIDlet-Name. */
    public static String appName;

    protected void startApp() {
        if (midlet == null) {
            midlet = this;
            appName = getAppProperty("MIDlet-Name");
            AppState.start();
        } else {
            AppState.display.setCurrent(InputKeys.canvas);
        }
    }

    protected void pauseApp() {
    }

    /** Declares no checked exception: Background calls it where nothing would catch one. */
    public void destroyApp(boolean unconditional) {
        AppState.running = false;
        SoundManager.stopSound();
    }
}
