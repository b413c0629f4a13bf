/*
 * Builds a tree of page nodes inside one Activity and routes that Activity's callbacks through it.
 * Each node keeps its children in a list and also in a stack whose last entry is the top. Create,
 * pause, destroy and similar callbacks go parent-first to every child, while start/stop, back
 * presses and key events follow only the stack. Children attach through the parent's default host,
 * which forwards back, up and can-go-back requests up the host chain. Menu focus is a chain of
 * weak references that ends at a node pointing to itself.
 */
package com.syteria.core.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syteria.core.util.TaskQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

public class PageNode {

    // 此节点所属的Host
    private NodeHost host;

    // 此节点所属的Activity
    private final Activity activity;

    // 此节点的默认Host
    private final NodeHost defaultHost;

    /**
     * Every attached child, in addChild order. Only children passed to bringToFront also sit in
     * childStack, and only those are started, stopped or offered back and key events.
     */
    private final ArrayList<PageNode> children;

    // 此节点的栈
    private final LinkedList<PageNode> childStack;

    // 当前获得焦点的节点的弱引用
    private WeakReference<PageNode> activeChildRef;

    // 此节点的上下文
    private final PageContext context;

    // 此节点的任务队列
    private final TaskQueue taskQueue;

    // 此节点绑定的视图
    private View contentView;

    // 此节点是否处于启动后状态
    private boolean active;

    // 下次启动是否为第一次启动
    private boolean firstStart;

    /**
     * The context is built first because the Activity is read from its base context. The default
     * host comes after it, since DefaultHost.getScope returns that context.
     */
    public PageNode(ComponentHost owner) {
        host = null;
        children = new ArrayList<PageNode>();
        childStack = new LinkedList<PageNode>();
        taskQueue = new TaskQueue();
        activeChildRef = null;
        contentView = null;
        active = false;
        firstStart = true;

        context = new PageContext(owner, this);
        activity = (Activity) context.getBaseContext();
        defaultHost = createDefaultHost();

        // A node implementing LifecycleListener registers itself as a local component, so lookups
        // on its own context find it first.
        if (this instanceof LifecycleListener) {
            getContext2().addLocalComponent((LifecycleListener) this);
        }
    }

    public PageNode(ComponentHost owner, int contentLayoutResId) {
        this(owner);
        setContentLayout(contentLayoutResId);
    }

    public final ManagedContextWrapper getContext2() {
        return context;
    }

    public final NodeHost getHost() {
        return host;
    }

    /**
     * Attaching calls enter only when the host chain reaches a root. Example: a child added to P
     * gets P's default host, which is never a root, so the walk moves to P's own host and enters
     * if that host is a root; if P is unattached the walk ends at null and nothing enters.
     * Detaching always calls exit, and setting the same host again does nothing.
     */
    public final void setHost(NodeHost value) {
        if (host != value) {
            host = value;
            if (host != null) {
                NodeHost h = value;
                while (h != null) {
                    if (h.isRoot()) {
                        enter();
                        break;
                    } else {
                        h = h.getParent2();
                    }
                }
            } else {
                exit();
            }
        }
    }

    public final Activity getActivity() {
        return activity;
    }

    public final View getContentView() {
        return contentView;
    }

    public final void setContentLayout(int contentLayoutResId) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View contentView = layoutInflater.inflate(contentLayoutResId, null);
        setContentView(contentView);
    }

    public final void setContentView(View contentView) {
        this.contentView = contentView;
    }

    public final Resources getResources2() {
        return getActivity().getResources();
    }

    /**
     * Runs the task now and returns true while active; otherwise queues it and returns false. The
     * queue is drained at the end of the next activate.
     */
    public final boolean runWhenActive(Runnable task) {
        if (isActive()) {
            task.run();
            return true;
        } else {
            taskQueue.add(task);
            return false;
        }
    }

    public final boolean isActive() {
        return active;
    }

    protected boolean acceptsFocus() {
        return true;
    }

    /**
     * Follows the focus chain and is true only when it reaches a node that points to itself and
     * accepts focus. Having no chain gives false.
     */
    public final boolean isFocused() {
        PageNode child = getActiveChild();
        if (child == this) {
            return acceptsFocus();
        } else {
            if (child != null) {
                return child.isFocused();
            } else {
                return false;
            }
        }
    }

    /**
     * Does nothing once the Activity is finishing; otherwise uses the Activity's own back
     * handling.
     */
    public final void triggerBack() {
        if (getActivity().isFinishing()) {
            return;
        }
        getActivity().onBackPressed();
    }

    /**
     * An attached node asks its host, and a DefaultHost passes the request on to its node's host.
     * A node without a host tries to take menu focus itself.
     */
    public final void handleBackRequest() {
        if (host != null) {
            host.handleBack(this);
        } else {
            dispatchMenu();
        }
    }

    /**
     * Routed like handleBackRequest, but a hostless node navigates up only when it already holds
     * focus.
     */
    public final void requestUp() {
        if (host != null) {
            host.handleUp(this);
        } else {
            if (isFocused()) {
                dispatchUp();
            }
        }
    }

    /** Goes back from this node as the back key would: its own handler, then its stack. */
    public final boolean goBack() {
        return isActive() && dispatchBackPressed();
    }

    public final boolean goUp() {
        return tryNavigateUp();
    }

    /**
     * A hostless node can't be popped. Otherwise its host decides, which for a DefaultHost means
     * the parent's canGoBackFrom.
     */
    public final boolean canPop() {
        if (host != null) {
            return host.canGoBack(this);
        } else {
            return false;
        }
    }

    /**
     * Moves the child to the top of the stack, and removing it first keeps it from appearing
     * twice. Children attached elsewhere are ignored. The child starts now only if this node is
     * active; otherwise the next activate starts it.
     */
    public final void bringToFront(PageNode child) {
        assert(child != null);
        if (child == null || !isSameHost(child)) {
            return;
        }
        childStack.remove(child);
        childStack.add(child);
        if (active) {
            if (!child.isActive()) {
                child.activate();
            }
        }
    }

    /**
     * Takes the child off the stack and stops it if it is running. A child not on this node's
     * default host is ignored.
     */
    public final void detachFromStack(PageNode child) {
        assert(child != null);
        if (child == null || !isSameHost(child)) {
            return;
        }
        childStack.remove(child);
        if (!child.isActive()) {
            assert(active == true);
            return;
        }
        child.deactivate();
    }

    /**
     * True exactly when the child was attached through this node's default host, as addChild does.
     */
    public final boolean isSameHost(PageNode child) {
        if (child.getHost() == defaultHost) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Depth-first: true for a direct child or for a node anywhere under a child's subtree.
     */
    public final boolean hasDescendant(PageNode child) {
        if (isSameHost(child)) {
            return true;
        }
        for (PageNode _child : children) {
            if (_child.hasDescendant(child)) {
                return true;
            }
        }
        return false;
    }

    public final int getChildCount() {
        return children.size();
    }

    public final PageNode getChild(int index) {
        return children.get(index);
    }

    /**
     * Rejects duplicates with false. The child is attached, and entered if the tree is rooted, but
     * it stays off the stack and inactive until bringToFront.
     */
    public final boolean addChild(PageNode child) {
        if (children.contains(child)) {
            return false;
        }
        children.add(child);
        child.setHost(defaultHost);
        return true;
    }

    /**
     * The child is stopped and unstacked before setHost(null) calls its exit, so a running child
     * gets onStop before onExit.
     */
    public final boolean removeChild(PageNode child) {
        if (!children.contains(child)) {
            return false;
        }
        detachFromStack(child);
        children.remove(child);
        child.setHost(null);
        return true;
    }

    public final View inflate2(int layoutResId, ViewGroup root) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(layoutResId, root);
        return view;
    }

    public final View findView(int id) {
        View view = null;
        View contentView = getContentView();
        if (contentView != null) {
            view = contentView.findViewById(id);
        }
        if (view == null) {
            view = getActivity().findViewById(id);
        }
        return view;
    }

    public final Drawable getDrawable2(int id) {
        Resources resources = getResources2();
        return resources.getDrawable(id);
    }

    public final String getString2(int id) {
        Resources resources = getResources2();
        return resources.getString(id);
    }

    /**
     * Each onActivity entry ignores callbacks from any Activity but this node's own. It then
     * dispatches parent-first to every child, whether active or not.
     */
    protected final void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity != getActivity()) {
            return;
        }

        dispatchActivityResult(requestCode, resultCode, data);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private final void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
        for (PageNode child : children) {
            child.dispatchActivityResult(requestCode, resultCode, data);
        }
    }

    protected final void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
        if (activity != getActivity()) {
            return;
        }

        dispatchConfigurationChanged(newConfig);
    }

    protected void onConfigurationChanged(Configuration newConfig) {
    }

    private final void dispatchConfigurationChanged(Configuration newConfig) {
        onConfigurationChanged(newConfig);
        for (PageNode child : children) {
            child.dispatchConfigurationChanged(newConfig);
        }
    }

    protected final void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        if (activity != getActivity()) {
            return;
        }

        dispatchCreate(savedInstanceState);
    }

    protected void onCreate(Bundle savedInstanceState) {
    }

    private final void dispatchCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState);
        for (PageNode child : children) {
            child.dispatchCreate(savedInstanceState);
        }
    }

    /**
     * Pause callbacks run through the whole tree before the stack is stopped. Deactivate asserts
     * the node is active, so a pause is expected only after a resume.
     */
    protected final void onActivityPause(Activity activity) {
        if (activity != getActivity()) {
            return;
        }

        dispatchPause();
        deactivate();
    }

    protected void onStart(boolean firstStart) {
    }

    protected void onStop() {
    }

    /**
     * A parent enters before its children; exit runs the reverse, children first.
     */
    private final void enter() {
        onEnter();
        for (PageNode child : children) {
            child.enter();
        }
    }

    protected void onEnter() {
    }

    private final void exit() {
        for (PageNode child : children) {
            child.exit();
        }
        onExit();
    }

    protected void onExit() {
    }

    protected void onPause() {
    }

    private final void dispatchPause() {
        onPause();
        for (PageNode child : children) {
            child.dispatchPause();
        }
    }

    /**
     * Resume callbacks run first; then the node and its stacked children start and queued tasks
     * run.
     */
    protected final void onActivityResume(Activity activity) {
        if (activity != getActivity()) {
            return;
        }

        dispatchResume();
        activate();
    }

    protected void onResume() {
    }

    protected void onDestroy() {
    }

    private final void dispatchResume() {
        onResume();
        for (PageNode child : children) {
            child.dispatchResume();
        }
    }

    protected final void onActivityDestroy(Activity activity) {
        if (activity != getActivity()) {
            return;
        }

        dispatchDestroy();
    }

    private final void dispatchDestroy() {
        onDestroy();
        for (PageNode child : children) {
            child.dispatchDestroy();
        }
    }

    protected final void onActivityHiddenChanged(Activity activity, boolean hidden) {
        if (activity != getActivity()) {
            return;
        }

        dispatchVisibilityChanged(hidden);
    }

    protected void onVisibilityChanged(boolean hidden) {
    }

    private final void dispatchVisibilityChanged(boolean hidden) {
        onVisibilityChanged(hidden);
        for (PageNode child : children) {
            child.dispatchVisibilityChanged(hidden);
        }
    }

    protected final boolean onActivityBackPressed(Activity activity) {
        if (activity != getActivity()) {
            return false;
        }

        if (!isActive()) {
            return false;
        }

        return dispatchBackPressed();
    }

    protected boolean handleBackPressed() {
        return false;
    }

    /**
     * A back press goes to this node's own handler first, then to stacked children from the top
     * down, and last to the focus-based fallback. Key events run in the other order, children
     * before the node's own handler.
     */
    private final boolean dispatchBackPressed() {
        if (handleBackPressed()) {
            return true;
        }

        LinkedList<PageNode> list = this.childStack;
        for (ListIterator<PageNode> iterator = list.listIterator(list.size()); iterator.hasPrevious(); ) {
            PageNode child = iterator.previous();

            if (child.dispatchBackPressed()) {
                return true;
            }
        }

        return handleFallbackBack();
    }

    protected final boolean onActivityKeyDown(Activity activity, int keyCode, KeyEvent event) {
        if (activity != getActivity()) {
            return false;
        }

        if (!isActive()) {
            return false;
        }

        return dispatchKeyDown(keyCode, event);
    }

    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    protected final boolean dispatchKeyDown(int keyCode, KeyEvent event) {
        // The menu key's down event is consumed at every level and reaches neither the children
        // nor onKeyDown; the menu action happens on key up.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        LinkedList<PageNode> list = this.childStack;
        for (ListIterator<PageNode> iterator = list.listIterator(list.size()); iterator.hasPrevious(); ) {
            PageNode child = iterator.previous();

            if (child.dispatchKeyDown(keyCode, event)) {
                return true;
            }
        }

        return onKeyDown(keyCode, event);
    }

    protected final boolean onActivityKeyUp(Activity activity, int keyCode, KeyEvent event) {
        if (activity != getActivity()) {
            return false;
        }

        if (!isActive()) {
            return false;
        }

        return dispatchKeyUp(keyCode, event);
    }

    protected boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    protected final boolean dispatchKeyUp(int keyCode, KeyEvent event) {
        // Menu key up toggles: without focus it tries to take menu focus, and with focus it
        // navigates up from the focused node.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!isFocused()) {
                return dispatchMenu();
            } else {
                return dispatchUp();
            }
        }

        LinkedList<PageNode> list = this.childStack;
        for (ListIterator<PageNode> iterator = list.listIterator(list.size()); iterator.hasPrevious(); ) {
            PageNode child = iterator.previous();

            if (child.dispatchKeyUp(keyCode, event)) {
                return true;
            }
        }

        return onKeyUp(keyCode, event);
    }

    protected final boolean requestMenu() {
        return dispatchMenu();
    }

    /**
     * activeChildRef points either to a child on the focus path or to this node, which ends the
     * chain. It is weak, so a collected child breaks the chain and isFocused turns false.
     */
    private final PageNode getActiveChild() {
        return (activeChildRef != null) ? activeChildRef.get() : null;
    }

    /**
     * False by default, so a node takes menu focus only if a subclass allows it.
     */
    protected boolean acceptsMenu() {
        return false;
    }

    /**
     * Already being focused counts as handled. Otherwise the topmost stacked child that takes
     * focus becomes the active child; failing that, this node takes focus if acceptsMenu allows.
     * Example: with stack [B, C] and only C accepting the menu, C points to itself and this node
     * points to C.
     */
    private final boolean dispatchMenu() {
        if (isFocused()) {
            return true;
        }

        LinkedList<PageNode> list = this.childStack;
        for (ListIterator<PageNode> iterator = list.listIterator(list.size()); iterator.hasPrevious(); ) {
            PageNode child = iterator.previous();

            if (child.dispatchMenu()) {
                activeChildRef = new WeakReference<PageNode>(child);
                return true;
            }
        }

        if (acceptsMenu()) {
            activeChildRef = new WeakReference<PageNode>(this);
            return true;
        }

        return false;
    }

    protected final boolean tryNavigateUp() {
        if (isFocused()) {
            return dispatchUp();
        } else {
            return false;
        }
    }

    protected boolean handleFallbackBack() {
        if (isFocused()) {
            return dispatchUp();
        } else {
            return false;
        }
    }

    protected boolean handleNavigateUp() {
        return false;
    }

    /**
     * Callers check isFocused first, so the chain is complete. It walks to the node that points to
     * itself and returns that node's handleNavigateUp.
     */
    private final boolean dispatchUp() {
        PageNode child = getActiveChild();
        if (child != this) {
            return child.dispatchUp();
        } else {
            return handleNavigateUp();
        }
    }

    /**
     * By default a child may go back only when this node itself can be popped from its host.
     */
    protected boolean canGoBackFrom(PageNode child) {
        return canPop();
    }

    /**
     * The node is marked active before onStart, so runWhenActive called inside onStart runs at
     * once. firstStart is true only on the first call. Stacked children start bottom to top after
     * the parent, and queued tasks run last.
     */
    private final void activate() {
        assert (active == false);
        active = true;

        onStart(firstStart);
        firstStart = false;

        for (PageNode child : childStack) {
            if (!child.isActive()) {
                child.activate();
            }
        }

        taskQueue.runAll();
    }

    /**
     * Mirror of activate: stacked children stop top to bottom, then the node is marked inactive
     * and onStop runs.
     */
    private final void deactivate() {
        assert (active == true);

        for (ListIterator<PageNode> iterator = childStack.listIterator(childStack.size()); iterator.hasPrevious(); ) {
            PageNode child = iterator.previous();

            child.deactivate();
        }

        active = false;

        onStop();
    }

    /**
     * Called from the PageNode constructor, so an override runs before the subclass's own fields
     * are initialized.
     */
    protected NodeHost createDefaultHost() {
        return new DefaultHost();
    }

    /**
     * Host given to children by addChild. Back and up requests are forwarded as coming from this
     * node to its own host, or handled here when it has none. getParent2 links to that host so
     * setHost can walk the chain.
     */
    protected class DefaultHost implements NodeHost {

        @Override
        public ComponentHost getScope() {
            return context;
        }

        @Override
        public NodeHost getParent2() {
            return host;
        }

        @Override
        public boolean handleBack(PageNode child) {
            if (host != null) {
                return host.handleBack(PageNode.this);
            } else {
                return dispatchMenu();
            }
        }

        @Override
        public boolean handleUp(PageNode child) {
            if (host != null) {
                return host.handleUp(PageNode.this);
            } else {
                if (isFocused()) {
                    return dispatchUp();
                } else {
                    return false;
                }
            }
        }

        @Override
        public boolean canGoBack(PageNode child) {
            return canGoBackFrom(child);
        }

        @Override
        public boolean isRoot() {
            return false;
        }
    }
}
