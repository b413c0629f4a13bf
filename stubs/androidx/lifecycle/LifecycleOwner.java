// Stand-in for androidx.lifecycle.LifecycleOwner: an activity or fragment whose LiveData observers live as long as it.
package androidx.lifecycle;

public interface LifecycleOwner {
}
