/*
 * Covers the first launch. A consent screen appears on SplashActivity and leads to login once the
 * user agrees. A saved token goes straight home, and disagreeing closes the app.
 */
package com.am1105.yiyun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.am1105.yiyun.AppTest;
import com.am1105.yiyun.Screens;
import com.am1105.yiyun.activity.newui.SplashActivity;
import com.am1105.yiyun.activity.ui.login.LoginActivity;
import com.am1105.yiyun.storage.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void firstRunAsksConsentOnceThenLogin() {
        Screens s = Screens.launch();
        assertTrue(s.top() instanceof SplashActivity);
        assertEquals(View.VISIBLE, s.view("protocolLayout").getVisibility());
        // protacal opens the agreement text; back returns to the consent screen, where agreeing
        // moves on to LoginActivity.
        s.click("protacal");
        assertTrue(((TextView) s.view("message")).getText().toString().contains("注册和使用本应用"));
        s.back().click("agreeBtn");
        assertTrue(s.top() instanceof LoginActivity);

        // A second launch in the same test goes straight to login, so the earlier agreement was
        // remembered.
        Screens again = Screens.launch();
        assertTrue(again.top() instanceof LoginActivity);
    }

    @Test
    public void savedTokenGoesHome() throws Exception {
        assertTrue(home().top() instanceof FirstActivity);
    }

    @Test
    public void disagreeingCloses() {
        Screens s = Screens.launch().click("disagreeBtn");
        // Disagreeing finishes the activity, so no activity is on top, and the stored start
        // protocol value stays 0.
        assertEquals(null, s.top());
        assertEquals(0, PrefManager.getInstance().getStartProtocol());
    }
}
