/*
 * Holds only an empty companion singleton, with no other state or behaviour.
 */
package tv.zenmetor.smartlib.engine.system;

public final class DiversityHandler {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {}
    }
}
