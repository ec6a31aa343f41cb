/** The state of the last background send: 5 sent, 6 failed, anything else still running. */
public final class StatusCode {

    public static int code;

    /** Starts a fresh wait: the code reads as still running until a send sets it. */
    public static void reset() {
        code = 0;
    }
}
