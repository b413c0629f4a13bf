// Stand-in for androidx.lifecycle.ViewModelProviders (lifecycle-extensions).
package androidx.lifecycle;

public class ViewModelProviders {
    public static ViewModelProvider of(LifecycleOwner owner) {
        return new ViewModelProvider(owner);
    }

    public static ViewModelProvider of(LifecycleOwner owner, ViewModelProvider.Factory factory) {
        return new ViewModelProvider(owner, factory);
    }
}
