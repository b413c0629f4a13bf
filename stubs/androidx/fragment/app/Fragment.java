// Stand-in for androidx.fragment.app.Fragment, on the framework's android.app.Fragment.
package androidx.fragment.app;

import androidx.lifecycle.LifecycleOwner;

public class Fragment extends android.app.Fragment implements LifecycleOwner {
}
