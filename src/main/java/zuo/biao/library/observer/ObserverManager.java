/*
 * Holds a list of observers where addObserver skips one already present by equals, and
 * removeObserver deletes the first equal entry.
 */
package zuo.biao.library.observer;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理观察者
 *
 */
public class ObserverManager {

	private SparseArray<Object> tags;
	public ObserverManager() {
		observers = new ArrayList<Observer>();
		tags = new SparseArray<Object>();
	}


	List<Observer> observers;

	public void addObserver( Observer observer) {
		if (observers.contains(observer) == false) {
			observers.add(observer);
		}
	}

	public void removeObserver( Observer observer) {
		observers.remove(observer);
	}

}
