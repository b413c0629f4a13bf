// Stand-in for androidx.lifecycle.MutableLiveData (a(T) = setValue, as the app calls it).
package androidx.lifecycle;

public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void a(T value) {
        super.a(value);
    }
}
