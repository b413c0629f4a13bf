// Stand-in for androidx.lifecycle.ViewModelProvider: one view model per owner and class, made by the factory.
package androidx.lifecycle;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ViewModelProvider {
    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }

    /**
     * Keyed by the owner object itself, so a recreated activity gets a new model here, while
     * androidx keeps models across configuration changes in the owner's ViewModelStore.
     */
    private static final Map<Object, Map<Class<?>, ViewModel>> stores = new WeakHashMap<>();
    private final Object owner;
    private final Factory factory;

    public ViewModelProvider(LifecycleOwner owner) {
        this(owner, new Factory() {
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                try {
                    return modelClass.getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Cannot create an instance of " + modelClass, e);
                }
            }
        });
    }

    public ViewModelProvider(LifecycleOwner owner, Factory factory) {
        this.owner = owner;
        this.factory = factory;
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T get(Class<T> modelClass) {
        Map<Class<?>, ViewModel> store = stores.get(owner);
        if (store == null) {
            store = new HashMap<>();
            stores.put(owner, store);
        }
        ViewModel model = store.get(modelClass);
        if (model == null) {
            model = factory.create(modelClass);
            store.put(modelClass, model);
        }
        return (T) model;
    }
}
