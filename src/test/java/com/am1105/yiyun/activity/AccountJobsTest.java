/*
 * Drives the account screens end to end under Robolectric. Each test launches the app through
 * Screens, types into views found by id and clicks them, then checks the top activity, the latest
 * toast, view state or the token kept by PrefManager. Before each test the start protocol is
 * marked as shown and a phone number is taken from newPhone. Most tests register that phone
 * through the AppTest helper first, then log in, register or reset the password through the UI.
 */
package com.am1105.yiyun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.am1105.yiyun.AppTest;
import com.am1105.yiyun.Screens;
import com.am1105.yiyun.activity.ui.login.LoginActivity;
import com.am1105.yiyun.storage.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** J2-J5, J19: logins, register, forgot password, expired token. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTest {
    /**
     * Set anew before every test; the same number is registered on the server side and typed into
     * the forms.
     */
    private String phone;

    /**
     * Runs before each test, so every launch begins with the start protocol already marked as
     * shown.
     */
    @Before
    public void consented() throws Exception {
        PrefManager.getInstance().markStartProtocolShown();
        phone = newPhone();
    }

    /**
     * Reads the current text of the view with that id on the top screen; the cast throws
     * ClassCastException if the id belongs to a view that is not a TextView.
     */
    private String text(Screens s, String id) {
        return ((TextView) s.view(id)).getText().toString();
    }

    @Test
    public void smsLoginWithCountdown() throws Exception {
        register(phone, "secret1");
        // Typing the phone and asking for a code starts the countdown, so the label reads 60秒 at
        // once and the button stops taking clicks.
        Screens s = Screens.launch().text("username", phone).click("getSmsBtn");
        assertEquals("60秒", text(s, "cutdownText"));
        assertFalse(s.view("getSmsBtn").isClickable());
        // Waits 61000 ms, one second past the 60 shown at the start, so the countdown has ended:
        // the label reads 重新获取 and the button is clickable again.
        s.await(61000);
        assertEquals("重新获取", text(s, "cutdownText"));
        assertTrue(s.view("getSmsBtn").isClickable());
        // The received code goes into the password field through a Screens step; the agreement
        // tick must be set before login is accepted.
        s.step("code:password");
        s.click("protacalBtn").click("login");
        assertTrue(s.top() instanceof FirstActivity);
        // A successful login leaves a non-empty token saved in PrefManager.
        assertNotEquals("", PrefManager.getInstance().getToken());
    }

    @Test
    public void loginRefusesEmptyPhoneWrongCodeAndMissingTick() throws Exception {
        register(phone, "secret1");
        // With the phone field empty, asking for a code only shows the eleven-digit hint.
        Screens s = Screens.launch().click("getSmsBtn");
        assertEquals("请输入11位手机号", ShadowToast.getTextOfLatestToast());
        // Phone and code are filled in but the tick is not set, so login is refused with the
        // agreement toast before any code is checked.
        s.text("username", phone).text("password", "000000").click("login");
        assertEquals("请先查看隐私协议和用户协议并勾选", ShadowToast.getTextOfLatestToast());
        // Now a code is requested and the tick is set, but the wrong code 000000 keeps
        // LoginActivity on top and the toast mentions 验证码.
        s.click("getSmsBtn").text("password", "000000").click("protacalBtn").click("login");
        assertTrue(s.top() instanceof LoginActivity);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("验证码"));
    }

    @Test
    public void loginButtonNeedsElevenDigitPhoneAndSixCharacterCode() {
        // Seven digits are not enough: the button stays disabled even after the tick and the
        // click. Refilling with eleven digits enables it with the same six-character code.
        Screens s = Screens.launch().text("username", "1380000").text("password", "123456");
        s.click("protacalBtn").click("login");
        assertFalse(s.view("login").isEnabled());
        s.text("username", "13800000000");
        assertTrue(s.view("login").isEnabled());
    }

    @Test
    public void passwordLogin() throws Exception {
        register(phone, "secret1");
        // psdLogin switches the form to password mode, which shows forgetPsd and sets the
        // loginType label to offer code login again.
        Screens s = Screens.launch().click("psdLogin");
        assertEquals(View.VISIBLE, s.view("forgetPsd").getVisibility());
        assertEquals("验证码登录", text(s, "loginType"));
        s.text("username", phone).text("psdInput", "secret1").click("protacalBtn").click("login");
        assertTrue(s.top() instanceof FirstActivity);
    }

    @Test
    public void passwordLoginSendsPasswordOutsideUrl() throws Exception {
        register(phone, "secret1");
        // Collects every URI passed to the JVM-wide default CookieHandler, which HttpURLConnection
        // consults for each request. The list is copy-on-write because requests may run on other
        // threads.
        final List<URI> urls = new CopyOnWriteArrayList<>();
        CookieHandler previous = CookieHandler.getDefault();
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                urls.add(uri);
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        try {
            Screens s = Screens.launch().click("psdLogin");
            s.text("username", phone).text("psdInput", "secret1").click("protacalBtn").click("login");
            assertTrue(s.top() instanceof FirstActivity);
        } finally {
            // Restores the earlier handler even when an assert inside fails, so later tests do not
            // see the recording handler.
            CookieHandler.setDefault(previous);
        }
        // A non-empty list proves the login went through the handler; the next check then shows
        // the password appears in none of the recorded URLs.
        assertFalse(urls.isEmpty());
        assertFalse(urls.toString().contains("secret1"));
    }

    @Test
    public void registerWithSchoolAndCode() {
        Screens s = Screens.launch().click("regist");
        assertTrue(s.top() instanceof RegistActivity);
        // item(1) picks the second entry of the list opened by scholls, and the school label then
        // reads 青石岭中学.
        s.text("name", "张三").click("scholls").item(1);
        assertEquals("青石岭中学", text(s, "school"));
        s.text("phone", phone).click("getSmsBtn").step("code:sms");
        s.text("psd", "secret1").click("protacalBtn").click("regist");
        assertTrue(s.top() instanceof FirstActivity);
        // The my tab shows the profile after registration, so name and school are checked as they
        // come back.
        s.click("navigation_my");
        assertEquals("张三", text(s, "name"));
        assertEquals("青石岭中学", text(s, "school"));
    }

    @Test
    public void registerKeepsNameWithAmpersand() {
        // A name with an ampersand must survive registration and come back unchanged on the my
        // tab.
        Screens s = Screens.launch().click("regist").text("name", "Tom & Jerry").click("scholls").item(1);
        s.text("phone", phone).click("getSmsBtn").step("code:sms");
        s.text("psd", "secret1").click("protacalBtn").click("regist").click("navigation_my");
        assertEquals("Tom & Jerry", text(s, "name"));
    }

    @Test
    public void registeredPhoneShowsTipAndGoesBackToLogin() throws Exception {
        register(phone, "secret1");
        // The phone is already registered, so asking for a code shows registTip. Its login button
        // goes back to LoginActivity with the phone already filled in.
        Screens s = Screens.launch().click("regist").text("phone", phone).click("getSmsBtn");
        assertEquals(View.VISIBLE, s.view("registTip").getVisibility());
        s.click("login");
        assertTrue(s.top() instanceof LoginActivity);
        assertEquals(phone, text(s, "username"));
    }

    @Test
    public void forgotPasswordThenNewPasswordLogsIn() throws Exception {
        register(phone, "secret1");
        // forgetPsd is only visible in password mode, so psdLogin has to be clicked first.
        Screens s = Screens.launch().click("psdLogin").click("forgetPsd");
        assertTrue(s.top() instanceof ForgetPsdActivity);
        s.text("phone", phone).click("getSmsBtn").step("code:sms");
        // The reset screen reuses the regist id for its submit button; success shows 密码修改成功 and
        // returns to LoginActivity.
        s.text("psd", "newpass2").click("regist");
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(s.top() instanceof LoginActivity);
        s.text("username", phone).text("psdInput", "newpass2").click("protacalBtn").click("login");
        assertTrue(s.top() instanceof FirstActivity);
    }

    @Test
    public void expiredTokenGoesBackToLogin() {
        // An invalid saved token makes the launch end at LoginActivity, and the stored token is
        // cleared to the empty string.
        PrefManager.getInstance().saveToken("not-a-token");
        Screens s = Screens.launch();
        assertTrue(s.top() instanceof LoginActivity);
        assertEquals("", PrefManager.getInstance().getToken());
    }
}
