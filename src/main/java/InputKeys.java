import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

/**
 * The key state. Keys: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 left soft, 6 right soft, 7 cheat,
 * 9/11/13/14 the diagonals on keypad 1/3/7/9. A press is seen for one tick; a held key until it is
 * released. A press that an edge read sees is used up: no later read sees it, pressed or held,
 * until the key is pressed again.
 */
public final class InputKeys {

    public static Displayable canvas;
    public static final Random rng = new Random();
    /** The keys pressed this tick and not yet used, one bit each; non-zero when any is. */
    public static int pressedKeys;
    private static int held;
    private static int pending;

    /** The key bits for a key code: keypad digits first, then the soft keys, then game actions. */
    static int keyBits(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM1: return 1 << 9;
            case Canvas.KEY_NUM2: return 1 << 0;
            case Canvas.KEY_NUM3: return 1 << 11;
            case Canvas.KEY_NUM4: return 1 << 2;
            case Canvas.KEY_NUM5: return 1 << 4;
            case Canvas.KEY_NUM6: return 1 << 3;
            case Canvas.KEY_NUM7: return 1 << 7 | 1 << 13;
            case Canvas.KEY_NUM8: return 1 << 1;
            case Canvas.KEY_NUM9: return 1 << 14;
            case -6: return 1 << 5;
            case -7: return 1 << 6;
            default:
                break;
        }
        try {
            switch (((Canvas) canvas).getGameAction(keyCode)) {
                case Canvas.UP: return 1 << 0;
                case Canvas.DOWN: return 1 << 1;
                case Canvas.LEFT: return 1 << 2;
                case Canvas.RIGHT: return 1 << 3;
                case Canvas.FIRE: return 1 << 4;
                default: return 0;
            }
        } catch (Exception ex) {
            return 0;
        }
    }

    static synchronized void keyDown(int keyCode) {
        int bits = keyBits(keyCode);
        held |= bits;
        pending |= bits;
        // The mail forms take the raw codes for multi-tap typing.
        if (AppState.state == 58 || AppState.state == 67) {
            SketchGame.onTextKey(keyCode);
        }
    }

    static synchronized void keyUp(int keyCode) {
        held &= ~keyBits(keyCode);
    }

    /** Called once a tick, before the update: the presses since the last tick become this tick's. */
    static synchronized void poll() {
        pressedKeys = pending;
        pending = 0;
    }

    /**
     * edge: pressed this tick and not yet used, and uses the press up; otherwise held (a press
     * shorter than a tick counts for its tick), without using it up.
     */
    public static synchronized boolean isPressed(byte key, boolean edge) {
        int bit = 1 << key;
        if (!edge) {
            return ((held | pressedKeys) & bit) != 0;
        }
        if ((pressedKeys & bit) == 0) {
            return false;
        }
        pressedKeys &= ~bit;
        held &= ~bit;
        return true;
    }

    /** Forgets the presses of this tick, those not yet seen and the keys held: each must be pressed again. */
    public static synchronized void clearState() {
        pressedKeys = 0;
        pending = 0;
        held = 0;
    }

    /** 0..n-1, and 0 when n <= 0. */
    public static int randomInt(int n) {
        return n <= 0 ? 0 : (rng.nextInt() >>> 1) % n;
    }
}
