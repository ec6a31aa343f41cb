/**
 * Three parallel static arrays hold 400 x, y and direction entries, plus a shared count field.
 */
public final class LevelBuffers {

    public static short positionsX[] = new short[400];
    public static short positionsY[] = new short[400];
    public static byte directions[] = new byte[400];
    public static short count;

}
