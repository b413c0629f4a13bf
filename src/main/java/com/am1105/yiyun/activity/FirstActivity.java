/*
 * Hosts the main bottom-navigation screen and swaps four fragments in one container. onCreate
 * stores j_2 in the static appContext and runs the DemoApplication setup calls. It then runs
 * initView, initEvent and initData in that order, so the navigation listener exists before
 * initData restores the saved tab. Last, it registers refreshReceiver for
 * ACTION_REFRESH_BOOK_SHELF. initData also requests the app version, whose reply comes back to
 * this class's own a callback, and loads notices to put an unread badge on the third tab.
 */
package com.am1105.yiyun.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSONObject;
import com.am1105.yiyun.R;
import com.am1105.yiyun.activity.ui.home.HomeFragment;
import com.am1105.yiyun.activity.ui.my.MyFragment;
import com.am1105.yiyun.activity.ui.notifications.NotificationsFragment;
import com.am1105.yiyun.activity.ui.shelf.BookShelfFragment;
import com.am1105.yiyun.api.AccountApi;
import com.am1105.yiyun.api.ApiUrls;
import com.am1105.yiyun.api.BookApi;
import com.am1105.yiyun.application.DemoApplication;
import com.am1105.yiyun.bean.NotifyBean;
import com.am1105.yiyun.bean.VersionBean;
import com.am1105.yiyun.storage.PrefManager;
import com.am1105.yiyun.util.AppConfig;
import com.am1105.yiyun.util.CommonUtils;
import com.am1105.yiyun.util.JsonParser;
import com.am1105.yiyun.util.VersionUpdateParser;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.xuexiang.xupdate.b_2;

import zuo.biao.library.a.c;
import zuo.biao.library.base.BaseActivity;
import zuo.biao.library.base.BaseBroadcastReceiver;
import zuo.biao.library.d.j;

public class FirstActivity extends BaseActivity implements c {

    /**
     * Each fragment is created once in initData and reused; switchFragment adds it on first use
     * and afterwards only shows or hides it.
     */
    private HomeFragment homeFragment;
    private NotificationsFragment notificationsFragment;
    private MyFragment myFragment;
    private FragmentTransaction fragmentTransaction;
    /**
     * Null until the first switchFragment call, which is why the hide step is skipped that first
     * time.
     */
    private Fragment currentFragment = null;

    private BottomNavigationView bottomNavView;

    private TextView msgCountView;
    private BookShelfFragment bookShelfFragment;
    /**
     * Static and reassigned in every onCreate, so it holds the value from the most recently
     * created FirstActivity.
     */
    public static Context appContext;


    /**
     * Acts only when x() returns true and j.c(action, true) holds. It then reloads the bookshelf
     * fragment for the action that BookDetailActivity sends after a book is added.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if (x() &&  j.c(action, true)) {
                if ("ACTION_REFRESH_BOOK_SHELF".equals(action)) {
                    bookShelfFragment.refresh();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        appContext = j_2;
        DemoApplication.getInstance().initGlide();
        DemoApplication.getInstance().initUpdate();
        DemoApplication.getInstance().markExiting();
        initView();
        initEvent();
        initData();

        // Registered after initData, so bookShelfFragment already exists when the receiver first
        // calls refresh on it.
        BaseBroadcastReceiver.a(j_2, refreshReceiver, new String[]{"ACTION_REFRESH_BOOK_SHELF"});
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, FirstActivity.class);
    }

    /**
     * Each call opens a fresh transaction. The target is added to nav_host_fragment the first time
     * and shown after that, and the previous fragment is hidden rather than removed, so its
     * instance is kept between tab switches.
     */
    private void switchFragment(Fragment targetFragment) {
        fragmentTransaction = m.beginTransaction();

        if (!targetFragment.isAdded()) {
            fragmentTransaction.add(R.id.nav_host_fragment, targetFragment);
        } else {
            fragmentTransaction.show(targetFragment);
        }
        if (currentFragment != null) {
            fragmentTransaction.hide(currentFragment);
        }
        currentFragment = targetFragment;
        fragmentTransaction.commit();
    }

    /**
     * Counts of zero or less hide the badge but still set its text; a count of 3 shows a visible
     * "3".
     */
    public void setMsgCount(int count) {
        msgCountView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        msgCountView.setText(String.valueOf(count));
    }

    public void initView() {
        bottomNavView = findViewById(R.id.nav_view);
    }

    public void initData() {
        homeFragment = HomeFragment.newInstance();
        switchFragment(homeFragment);
        bookShelfFragment = BookShelfFragment.newInstance();
        notificationsFragment = NotificationsFragment.newInstance();
        myFragment = MyFragment.newInstance();
        // -1 means no tab was saved. Any other id goes to setSelectedItemId, which fires the
        // initEvent listener; that listener saves the id again and switches from homeFragment to
        // the matching fragment.
        int navId = PrefManager.getInstance().getNavId();
        if (navId != -1) {
            bottomNavView.setSelectedItemId(navId);
        }
        // 1010 is the request code that this activity's a callback checks before parsing a version
        // reply.
        AccountApi.getAppVersion(1010, this);

        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) bottomNavView.getChildAt(0);
        // The badge layout is inflated without attaching and added to the menu item at index 2,
        // the third tab.
        BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(2);
        View view = LayoutInflater.from(this).inflate(R.layout.view_nav_msg_count, bottomNavigationMenuView, false);
        itemView.addView(view);
        msgCountView = view.findViewById(R.id.tv_msg_count);
        msgCountView.setVisibility(View.GONE);
        // This request goes to ApiUrls.noticeListPath. The number of notices whose isRead is false
        // becomes the badge count; a failed reply or one with no rows never calls setMsgCount, so
        // the badge stays hidden.
        BookApi.getBookChapters(111, new c() {
            @Override
            public void a(int requestCode, String resultJson, Boolean succeed) {
                if (succeed) {
                    NotifyBean notifyBean = JSONObject.parseObject(resultJson, NotifyBean.class);
                    if (notifyBean != null && notifyBean.getData() != null && notifyBean.getData().getRows() != null && notifyBean.getData().getRows().size() != 0) {
                        int readCount = 0;
                        for (NotifyBean.DataDTO.Notify notify : notifyBean.getData().getRows()) {
                            if (!notify.isRead) {
                                readCount++;
                            }
                        }
                        setMsgCount(readCount);
                    }
                }
            }
        });
    }

    public void initEvent() {
        bottomNavView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                // Reselecting the tab that is already selected returns false, so nothing is saved
                // and no fragment switch happens.
                if (bottomNavView.getSelectedItemId() == item.getItemId()) {
                    return false;
                }
                // Saved before switching, so initData can restore this tab on the next launch.
                PrefManager.getInstance().saveNavId(item.getItemId());
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        switchFragment(homeFragment);
                        break;

                    case R.id.navigation_bookshelf:
                        switchFragment(bookShelfFragment);
                        break;

                    case R.id.navigation_notify:
                        switchFragment(notificationsFragment);
                        break;

                    case R.id.navigation_my:
                        switchFragment(myFragment);
                        break;

                }
                return true;
            }
        });
    }

    /**
     * Time of the last back press that did not exit. Its start value of 0 makes the first press
     * show the prompt.
     */
    private long lastBackPressTime = 0;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // A second press within 2000 ms of the recorded one finishes and calls System.exit(0);
            // otherwise the prompt goes to c and the time is recorded. Presses at t=10000 and
            // t=11500 exit, while presses at t=10000 and t=12500 only prompt again.
            long backPressTime = System.currentTimeMillis();
            // 如果两次按下的时间差小于2秒，则退出程序
            if (backPressTime - lastBackPressTime > 2000) {
                c("再按一次退出");
                lastBackPressTime = backPressTime;
            } else {
                finish();
                System.exit(0);
            }
            // Returning true consumes the back key, so the base class's onKeyUp does not run for
            // it.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void a(int requestCode, String resultJson, Boolean succeed) {
        if (requestCode == 1010 && succeed) {
            VersionBean versionBean = JsonParser.parseVersion(resultJson);
            // The b_2 chain runs only when the parsed versionName is newer than the installed one
            // by CommonUtils.isVersionNewer. The download URL is first stored in
            // AppConfig.defaultText. The chain then gets the appVersion.json URL with osType=2 and
            // the current version, and a VersionUpdateParser built from the already parsed
            // versionBean.
            if (versionBean != null && j_2 != null && CommonUtils.isVersionNewer(versionBean.versionName, CommonUtils.getAppVersionName((Context) j_2))) {
                AppConfig.defaultText = versionBean.downloadurl;
                b_2.a(r()).a(ApiUrls.baseUrl + "appVersion.json" + "?osType=2&version=" +CommonUtils.getAppVersionName((Context) j_2)).a(new VersionUpdateParser(versionBean)).b();
            }
        }
    }

    /**
     * Starts SearchActivity with the same intent that BookDetailActivity's search button uses.
     */
    public void openSearch() {
        c(SearchActivity.newIntent(j_2));
    }
}
