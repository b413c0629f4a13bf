// Stand-in for androidx.lifecycle.MutableLiveData.
package androidx.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void setValue(T value) {
        // Posts when off the main thread, where AndroidX's setValue throws.
        super.setValue(value);
    }
}
