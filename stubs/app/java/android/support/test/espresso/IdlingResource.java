// Stand-in for the test framework's IdlingResource interface (no registry serves android.support.test): the members the app's test sync calls.
package android.support.test.espresso;

public interface IdlingResource {
    String getName();

    boolean isIdleNow();

    void registerIdleTransitionCallback(ResourceCallback callback);

    interface ResourceCallback {
        void onTransitionToIdle();
    }
}
