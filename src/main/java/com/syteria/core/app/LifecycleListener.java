package com.syteria.core.app;

// 标记接口：实现它的节点在构造时会注册到自己的上下文中
public interface LifecycleListener {
}
