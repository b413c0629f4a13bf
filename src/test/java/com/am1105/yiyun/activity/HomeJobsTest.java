/*
 * Exercises the home screen's four tabs (home, bookshelf, notify, my) and the screens they open.
 * Each test starts from AppTest's home() and checks views by id, toasts and the intents the app
 * starts. Some tests seed state first: through api calls, or through read, which drives the
 * com.syteria reader to create reading history before the shelf or statistics are checked.
 * Downloads, uploads and reader opens finish asynchronously, so those tests poll with until before
 * checking files in BookFileManager's book directory. The update test sets the
 * stubserver.appVersion system property and clears it in finally.
 */
package com.am1105.yiyun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.am1105.yiyun.AppTest;
import com.am1105.yiyun.Screens;
import com.am1105.yiyun.activity.ui.login.LoginActivity;
import com.am1105.yiyun.storage.BookFileManager;
import com.am1105.yiyun.storage.PrefManager;
import com.syteria.reader.QzReaderActivity;
import com.syteria.reader.ReaderOpenTest;

import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** J6-J18: the home screen's four tabs and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends AppTest {

    /**
     * Current text of the TextView with that id; any other kind of view makes the cast throw.
     */
    private static String text(Screens s, String id) {
        return ((TextView) s.view(id)).getText().toString();
    }

    /**
     * Token saved in PrefManager at the moment of the call; the logout and delete tests expect the
     * empty string.
     */
    private static String token() {
        return PrefManager.getInstance().getToken();
    }

    @Test
    public void homeListsBooksByCategoryAndOpensDetail() throws Exception {
        // The first category heading and the first book title are checked on the home tab;
        // clicking that title opens BookDetailActivity for the same book.
        Screens s = home();
        assertEquals("文学小说", text(s, "headerName"));
        assertEquals("灯塔与琥珀钥匙", text(s, "title"));
        s.click("title");
        assertTrue(s.top() instanceof BookDetailActivity);
        assertEquals("灯塔与琥珀钥匙", text(s, "bookName"));
    }

    @Test
    public void searchFindsByWordOfName() throws Exception {
        // A search word from inside the name finds the book: 灯塔 matches the first book, while 潜水艇
        // matches nothing and shows the 暂无数据 toast. The click afterwards still finds a title row
        // and opens its detail.
        Screens s = home().click("search_button").step("query:searchView=灯塔");
        assertEquals("灯塔与琥珀钥匙", text(s, "title"));
        s.step("query:searchView=潜水艇");
        assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
        s.click("title");
        assertTrue(s.top() instanceof BookDetailActivity);
    }

    @Test
    public void detailAddsBookToShelfTab() throws Exception {
        // The shelf tab is opened once before the book is added, so the last check needs the shelf
        // to show the new book on a later visit.
        Screens s = home().click("navigation_bookshelf").click("navigation_home").click("title").click("addBookBtn");
        assertEquals("已加入书架", ShadowToast.getTextOfLatestToast());
        s.back().click("navigation_bookshelf");
        assertEquals("灯塔与琥珀钥匙", text(s, "title"));
    }

    @Test
    public void startDownloadsBookAndOpensReader() throws Exception {
        // The download finishes asynchronously, so until polls until an intent for
        // QzReaderActivity shows up among the started intents.
        Screens s = home().click("title").click("startBtn");
        s.until(() -> opened(s) != null);
        Intent open = opened(s);
        File book = new File(open.getStringExtra("bookPath"));
        // The downloaded file must sit directly in the book directory, end in .epub and be
        // non-empty.
        assertEquals(BookFileManager.getInstance().getBookDir(), book.getParentFile());
        assertTrue(book.getName().endsWith(".epub") && book.length() > 0);
    }

    /** The intent that handed the book to the com.syteria reader, if any. */
    private static Intent opened(Screens s) {
        // Scans the started intents in order and returns the first whose explicit component is
        // QzReaderActivity. Intents without a component are skipped, and null means the reader was
        // not started yet.
        for (Intent i : s.started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(QzReaderActivity.class.getName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void txtBookDownloadsAndOpensInTheOtherReader() throws Exception {
        // 山谷 finds a different book; starting it opens FBReader instead, whose current book is
        // checked by title and by parent directory.
        Screens s = home().click("search_button").step("query:searchView=山谷").click("title").click("startBtn");
        s.until(() -> s.top() instanceof FBReader);
        Book book = ((FBReaderApp) ZLApplication.Instance()).getCurrentBook();
        assertEquals("山谷来信", book.getTitle());
        assertEquals(BookFileManager.getInstance().getBookDir(), new File(book.getPath()).getParentFile());
    }

    /** Reads the detail screen's book in the com.syteria reader over a second (wall clock), a page on, then back to home. */
    private static void read(Screens s) throws Exception {
        // The sleep uses wall-clock time so that at least a second of reading is recorded. Volume
        // down turns one page before the three backs.
        ReaderOpenTest.start(s);
        Thread.sleep(1500);
        s.key(KeyEvent.KEYCODE_VOLUME_DOWN).await(500);
        s.back().back().back(); // the book closes (the app posts the reading), the reader's shelf, the detail screen
    }

    @Test
    public void shelfShowsRecentHistoryThenMyShelfWithProgress() throws Exception {
        Screens s = home();
        // Book 2 is put on the shelf through the API, so the shelf lists the read book first and
        // The Clockmaker's Garden as the second title row, index 1.
        api("app/bookstore/addToBookShelf.json", "token", token(), "bookId", "2");
        read(s.click("title"));
        s.click("navigation_bookshelf");
        assertEquals("灯塔与琥珀钥匙", text(s, "title"));
        assertEquals("The Clockmaker's Garden", ((TextView) s.view("title", 1)).getText().toString());
        // After a page was turned, the progress must no longer read 已读0%, and the download icon is
        // shown for the read book.
        assertNotEquals("已读0%", text(s, "readProgress"));
        assertEquals(View.VISIBLE, s.view("downloadImg").getVisibility());
    }

    @Test
    public void noticeBadgeDropsWhenANoticeIsOpened() throws Exception {
        Screens s = home();
        // The badge starts at 3; opening one notice, whose title matches the row clicked, and
        // going back drops it to 2.
        assertEquals("3", text(s, "tv_msg_count"));
        s.click("navigation_notify");
        String title = text(s, "title");
        s.click("title");
        assertTrue(s.top() instanceof MessageItemActivity);
        assertEquals(title, text(s, "title"));
        s.back();
        assertEquals("2", text(s, "tv_msg_count"));
    }

    @Test
    public void userInfoIsEditedAndShownAgain() throws Exception {
        Screens s = home().click("navigation_my").click("moreBtn");
        assertTrue(s.top() instanceof UserActivity);
        // item(2) picks the third school in the list, 云峰实验学校.
        s.click("cSchoolBtn").item(2);
        assertEquals("云峰实验学校", text(s, "school"));
        // The new name is typed into cNameBtn. Saving returns to FirstActivity, where both the
        // name and the school show the edits.
        s.text("cNameBtn", "李四").click("saveBtn");
        assertTrue(s.top() instanceof FirstActivity);
        assertEquals("李四", text(s, "name"));
        assertEquals("云峰实验学校", text(s, "school"));
    }

    @Test
    public void readingDataShowsTotals() throws Exception {
        Screens s = home();
        read(s.click("title"));
        s.click("navigation_my").click("readDataBtn");
        // One book read through read gives a count of 1, and its title is listed.
        assertEquals("1", text(s, "readBookCount"));
        assertEquals("灯塔与琥珀钥匙", text(s, "title"));
        // the screen shows whole minutes; the server holds the seconds read
        assertTrue(((JSONObject) api("app/myread/getUserReadData.json", "token", token())).getLongValue("totalDuration") >= 1);
    }

    @Test
    public void feedbackAboutAndAgreementPages() throws Exception {
        Screens s = home().click("navigation_my").click("feedbackBtn");
        assertEquals("意见反馈", text(s, "text_home"));
        s.back().click("aboutUsBtn");
        assertEquals("关于我们", text(s, "text_home"));
        // After logging out, the login screen's protacal2 opens the privacy text, which must
        // contain 我们收集的信息.
        s.back().click("loginOutBtn").click("button1").click("protacal2");
        assertTrue(text(s, "message").contains("我们收集的信息"));
    }

    @Test
    public void wifiTransferReceivesABook() throws Exception {
        Screens s = home().click("navigation_my").click("wifiTransfer");
        String address = text(s, "address").replaceFirst("//[^:]+:", "//127.0.0.1:");
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        c.setDoOutput(true);
        // The body is one multipart part with boundary XyZ, field name file and filename
        // notes.txt. The CRLF before the closing --XyZ-- is not part of the content, so the file
        // must hold exactly hello book.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\n"
                    + "Content-Type: text/plain\r\n\r\nhello book\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        File got = new File(BookFileManager.getInstance().getBookDir(), "notes.txt");
        assertEquals("hello book", new String(java.nio.file.Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
        ListView books = s.view("books");
        // The list fills asynchronously: until waits for one row labelled 已接收：notes.txt, and
        // clicking that row opens the same file in FBReader.
        s.until(() -> books.getCount() == 1);
        assertEquals("已接收：notes.txt", text(s, "text1"));
        books.performItemClick(s.view("text1"), 0, 0);
        s.until(() -> s.top() instanceof FBReader);
        assertEquals(got.getPath(), ((FBReaderApp) ZLApplication.Instance()).getCurrentBook().getPath());
    }

    @Test
    public void logoutEndsAtLogin() throws Exception {
        // button1 is the dialog's positive button (android.R.id.button1); confirming logout lands
        // at LoginActivity with the token cleared.
        Screens s = home().click("navigation_my").click("loginOutBtn").click("button1");
        assertTrue(s.top() instanceof LoginActivity);
        assertEquals("", token());
    }

    @Test
    public void deleteAccountEndsAtLogin() throws Exception {
        // Deleting goes through ClearUserSuccessActivity first; only its confirm button leads to
        // LoginActivity, with the token empty.
        Screens s = home().click("navigation_my").click("delAccountBtn").click("button1");
        assertTrue(s.top() instanceof ClearUserSuccessActivity);
        s.click("confirmBtn");
        assertTrue(s.top() instanceof LoginActivity);
        assertEquals("", token());
    }

    @Test
    public void newerVersionBringsUpdateDialogAndDownloadsApk() throws Exception {
        // The property makes the server report version 9.9.9, which the update dialog title must
        // show. It is cleared in finally so later tests see the normal version.
        System.setProperty("stubserver.appVersion", "9.9.9");
        try {
            Screens s = home();
            assertTrue(text(s, "alertTitle").contains("9.9.9"));
            s.click("button1");
            // Confirming the dialog downloads the apk and hands it out in an external intent; the
            // first such intent's data path must be a non-empty .apk file.
            s.until(() -> !s.external.isEmpty());
            File apk = new File(s.external.get(0).getData().getPath());
            assertTrue(apk.getName().endsWith(".apk") && apk.length() > 0);
        } finally {
            System.clearProperty("stubserver.appVersion");
        }
    }
}
