// Stand-in for androidx.fragment.app.FragmentManager, on the framework's.
package androidx.fragment.app;

/**
 * Wraps a framework FragmentManager; beginTransaction wraps its transaction.
 */
public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }
}
