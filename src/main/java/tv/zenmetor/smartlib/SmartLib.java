package tv.zenmetor.smartlib;

/**
 * The library's entry point; its version is the one CoreEngine logs when it loads.
 */
public final class SmartLib {
    private static final SmartLib instance = new SmartLib();

    private SmartLib() {
    }

    public static SmartLib getInstance() {
        return instance;
    }

    public String getVersion() {
        return "44d4f3d";
    }
}
