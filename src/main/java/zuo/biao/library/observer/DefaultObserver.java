package zuo.biao.library.observer;

/**
 * 默认观察者
 *
 */
public class DefaultObserver implements Observer {

}
