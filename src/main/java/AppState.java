import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas, its loop and the state machine. Screens 0-11 belong to GameStage, 20-44 to
 * Animation, 50-69 to SketchGame and 70-100 to Background. A state change asked for during a
 * tick takes effect at its end, before the paint (the last request wins): the new screen's enter
 * runs, then its clock restarts.
 */
public final class AppState extends Canvas implements Runnable {

    /** Ticks a second; timers are counted in these. */
    public static final int unit = 20;
    public static int state = -1;
    /** The screen before the current one. */
    public static int returnScreen;
    /** Ticks since the current screen was entered, and since the start. */
    public static int stateTime, frameCounter;
    /** Milliseconds spent paused in the current screen; elapsedMillis leaves them out. */
    public static long pausedTime;
    private static long stateStart;
    private static int requested = -1;
    /** While set, the screen is not painted (images are being reloaded). */
    public static boolean busy;
    static volatile boolean running;

    public static Display display;
    public static final String[] resourceNames = {"/strings.bin"};
    /** The main text table, and Background's help and credits table. */
    public static final String[] strings = new String[256];
    public static final String[] helpTexts = new String[256];
    /** 0 English, 1 French, 2 Italian, 3 German, 4 Spanish, 5 Portuguese. */
    public static int language;
    /** The 8th argument of drawText for SketchGame's subtitles: -1 draws them plain. */
    public static int subtitlePhase = -1;
    private static int softLeft = -1, softRight = -1;

    /** The edition, from the JAD's "mode": normal, final or other. */
    public static final int modeNormal = 0, modeFinal = 1, modeOther = 2;
    public static int mode = modeOther;
    public static boolean hasDeluxe, hasBonus, hasSlotTwo, hasPriorSave;
    /** The text of screen 95, the image resource of splash 96, the website URL. */
    public static String editionMessage, splashImageName, websiteURL;
    public static String serverURL, sessionKey;

    private static String setting(String name) {
        return EtchASketch.midlet.getAppProperty(name);
    }

    private static boolean flag(String name) {
        return "true".equals(setting(name));
    }

    /** Reads the settings and saved data, then shows the canvas and starts the loop at the splash. */
    static void start() {
        display = Display.getDisplay(EtchASketch.midlet);
        String edition = setting("mode");
        mode = "normal".equals(edition) ? modeNormal : "final".equals(edition) ? modeFinal : modeOther;
        hasDeluxe = flag("hasDeluxe");
        hasBonus = flag("hasBonus");
        hasSlotTwo = flag("hasSlotTwo");
        hasPriorSave = flag("hasPriorSave");
        editionMessage = setting("loadedText");
        splashImageName = setting("imageData");
        websiteURL = setting("sketchImage");
        serverURL = setting("serverURL");
        sessionKey = setting("sessionKey");
        // The SYS record sets the language; without one this is the first run.
        language = -1;
        for (int id = 0; id < 4; id++) {
            RecordStoreManager.loadData(id);
        }
        boolean firstRun = language < 0;
        if (firstRun) {
            language = 0;
        }
        readStrings();
        Animation.loadStages();
        GameStage.loadStages();
        SoundManager.initSound();
        // After the splash and the loader: the edition's message 95 if the JAD gives one, else the
        // first run's language choice 72, else the main menu.
        Background.pendingState = (byte) (editionMessage != null ? 95 : firstRun ? 72 : 70);
        AppState canvas = new AppState();
        canvas.setFullScreenMode(true);
        InputKeys.canvas = canvas;
        display.setCurrent(canvas);
        setState(81);
        running = true;
        new Thread(canvas).start();
    }

    private static void readStrings() {
        RecordStoreManager.readStrings(language, strings, null);
        RecordStoreManager.readStrings(language + 6, helpTexts, null);
    }

    /** Applies the chosen language and saves it. */
    public static void commitChoice() {
        readStrings();
        RecordStoreManager.saveData(0);
    }

    /** Quits the MIDlet. */
    public static void quit() {
        EtchASketch.midlet.destroyApp(true);
        EtchASketch.midlet.notifyDestroyed();
    }

    public static void setState(int next) {
        requested = next;
    }

    /** Milliseconds in the current screen, less the time paused. */
    public static long elapsedMillis() {
        return System.currentTimeMillis() - stateStart - pausedTime;
    }

    /** The soft-key icons, sprite ids or -1 for none. */
    public static void setSoftKeys(int left, int right) {
        softLeft = left;
        softRight = right;
    }

    /** Enters the requested screens in turn, each enter may ask for another. */
    private static void enterRequested() {
        while (requested >= 0) {
            returnScreen = state;
            state = requested;
            requested = -1;
            busy = false;
            if (state <= 11) {
                GameStage.enterState();
            } else if (state < 50) {
                Animation.enterState();
            } else if (state < 70) {
                SketchGame.onEnter();
            } else {
                Background.enterState();
            }
            stateTime = 0;
            pausedTime = 0;
            stateStart = System.currentTimeMillis();
        }
    }

    /** One tick: take the keys, update the screen, then enter a screen that it asked for. */
    static void tick() {
        InputKeys.poll();
        if (state <= 11) {
            GameStage.updateGame();
        } else if (state < 50) {
            Animation.updateFrame();
        } else if (state < 70) {
            SketchGame.update();
        } else {
            Background.handleInput();
        }
        stateTime++;
        frameCounter++;
        enterRequested();
    }

    public void run() {
        enterRequested();
        while (running) {
            long start = System.currentTimeMillis();
            try {
                tick();
                repaint();
                serviceRepaints();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            long wait = 1000 / unit - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (busy || state < 0) {
            return;
        }
        Draw.graphics = g;
        softLeft = softRight = -1;
        if (state <= 11) {
            GameStage.paint(g);
        } else if (state < 50) {
            Animation.paint(g);
        } else if (state < 70) {
            SketchGame.paint(g);
        } else {
            Background.paint(g);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        if (softLeft >= 0) {
            Draw.drawSprite(softLeft, 2, getHeight() - 18, 0, 0);
        }
        if (softRight >= 0) {
            Draw.drawSprite(softRight, getWidth() - 26, getHeight() - 18, 0, 0);
        }
    }

    protected void keyPressed(int keyCode) {
        InputKeys.keyDown(keyCode);
    }

    protected void keyReleased(int keyCode) {
        InputKeys.keyUp(keyCode);
    }
}
