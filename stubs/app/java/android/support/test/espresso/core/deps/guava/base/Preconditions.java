// Stand-in for the test framework's bundled Preconditions (no registry serves android.support.test): the one member the app calls.
package android.support.test.espresso.core.deps.guava.base;

public final class Preconditions {
    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
