/** The state of the last background send: 5 sent, 6 failed, anything else still running. */
public final class StatusCode {

    public static int code;

    public static void poll() {
    }
}
