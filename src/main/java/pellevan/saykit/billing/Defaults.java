package pellevan.saykit.billing;

/**
 * Has only static members, and being abstract it cannot be instantiated.
 */
public abstract class Defaults {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        // Touches Flags so that its static initialization runs here.
        Flags flags = Flags.INSTANCE;
    }
}
