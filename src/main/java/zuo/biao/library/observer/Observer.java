package zuo.biao.library.observer;

/**
 * 观察者
 *
 */
public interface Observer {
}
