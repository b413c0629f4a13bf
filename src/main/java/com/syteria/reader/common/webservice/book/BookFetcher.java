/*
 * Fetches a book's detail from the store's JSON API and maps it into a Result of BookDetail.
 * Requests go through the overridden execute, which adds headers asking for UTF-8 and gzip; the
 * base fetcher then decodes any gzip body. fetchBookDetail builds the URL and treats a 404 or a
 * status other than "true" as code 1 with no value. Otherwise it fills the detail field by field,
 * using parseBookInfo for the summary and parseToc for the table-of-contents text. STORE_URL
 * prefixes the request URL as well as the returned epub and cover paths.
 */
package com.syteria.reader.common.webservice.book;

import android.text.TextUtils;

import com.syteria.reader.common.JsonUtils;
import com.syteria.reader.common.webservice.HttpFetcher;
import com.syteria.reader.common.webservice.HttpLoader;
import com.syteria.reader.common.webservice.Result;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class BookFetcher extends HttpFetcher {

    /** The reader's store; the system property reader.storeUrl points it elsewhere. */
    public static final String STORE_URL = System.getProperty("reader.storeUrl", "http://203.0.113.10:8090");

    public final String key;
    public final String source;

    public BookFetcher(HttpLoader loader, String key, String source) {
        super(loader);
        // The key is kept in lower case, and a null key throws NullPointerException here.
        this.key = key.toLowerCase();
        this.source = source;
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws Exception {
        request.addHeader("Accept-Charset", "utf-8");
        // Asking for gzip is safe because the base execute replaces a gzip body with its decoded
        // bytes before any parsing.
        request.addHeader("Accept-Encoding", "gzip");
        return super.execute(request);
    }

    public String getDetailUrl(String bookUid) {
        // The book id is percent-encoded, so characters such as spaces or ampersands cannot break
        // the query string.
        return STORE_URL + "/shelfapp/spring/api/book/findById?id=" + android.net.Uri.encode(bookUid);
    }

    public Result<BookDetail> fetchBookDetail(String bookUid) throws Exception {
        HttpResponse response = execute(new HttpGet(getDetailUrl(bookUid)));
        Result<BookDetail> bookDetail = new Result<BookDetail>();
        // On a 404 the body is consumed to release the connection, and the result comes back with
        // code 1 and a null value.
        if (response.getStatusLine().getStatusCode() == 404) {
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
            bookDetail.code = 1;
        } else {
            // getString and getJSONObject throw when their key is missing, so a body without
            // status or data ends in an exception, not an error code.
            JSONObject json = parseJson(response, "GBK");
            String status = json.getString("status");
            // Only the exact string "true" counts as success; any other status returns code 1 with
            // the value left null.
            bookDetail.code = status.equals("true") ? 0 : 1;
            if (bookDetail.code != 0) {
                return bookDetail;
            }
            JSONObject data = json.getJSONObject("data");
            bookDetail.value = new BookDetail();
            bookDetail.value.mBookInfo = parseBookInfo(data);
            bookDetail.value.mSummary = data.optString("content", "");
            // publishinghouse, epub and bookversion are required, while the opt fields fall back
            // to defaults: zero for numbers, an empty string for text, and NaN for paper_price.
            bookDetail.value.mCopyright = data.getString("publishinghouse");
            bookDetail.value.mEpubUri = STORE_URL + "/app" + data.getString("epub");
            bookDetail.value.mEpubSize = data.optLong("epub_size");
            bookDetail.value.mEpubMd5 = data.optString("epub_md5");
            bookDetail.value.mRevision = data.getString("bookversion");
            if (data.has("translators")) {
                String translators = JsonUtils.getString(data, "translators");
                if (!TextUtils.isEmpty(translators)) {
                    // The pattern splits on each run of newlines, each optionally preceded by
                    // carriage returns. For example, "A\r\n\nB" gives ["A", "B"]. Trailing empty
                    // entries are dropped, but a leading newline yields an empty first entry.
                    bookDetail.value.mTranslators = translators.split("\r*\n+");
                }
            }
            if (data.has("illustrators")) {
                String illustrators = JsonUtils.getString(data, "illustrators");
                if (!TextUtils.isEmpty(illustrators)) {
                    bookDetail.value.mIllustrators = illustrators.split("\r*\n+");
                }
            }
            if (data.has("toc")) {
                bookDetail.value.mToc = parseToc(data.getString("toc"));
            }
            if (data.has("tags")) {
                String tags = JsonUtils.getString(data, "tags");
                if (!TextUtils.isEmpty(tags)) {
                    bookDetail.value.mTags = tags.split("\r*\n+");
                }
            }
            bookDetail.value.mWordCount = data.optLong("word_count");
            bookDetail.value.mIdentifier = data.optString("identifier");
            bookDetail.value.mIssued = data.optString("issued");
            bookDetail.value.mPaperPrice = (float) data.optDouble("paper_price");
            bookDetail.value.mMinKernelVersion = data.optString("kernel");
            bookDetail.value.mHasAds = data.optInt("ad", 0) != 0;
            // When ad_duration is absent, the default depends on ads: a book with ad set to 1 gets
            // 1, and a book with no ad field gets -1.
            bookDetail.value.mAdDuration = data.optInt("ad_duration", !bookDetail.value.mHasAds ? -1 : 1);
        }
        return bookDetail;
    }

    // Lines starting with "* ", "** " and "*** " are entries of levels one to three;
    // the same prefix followed by "-" gives the preview of the latest entry of that level.
    private TocEntry[] parseToc(String toc) throws Exception {
        // Each level keeps its latest entry in toc1, toc2 or toc3. Level-two and level-three
        // children build up in children1 and children2. A child list is attached to its parent as
        // an array when the next entry of the parent's level starts, and once more after the loop.
        // For example, "* A", "** B", "*** C", "* D" gives A the children [B] when D starts, gives
        // B the children [C] after the loop, and leaves D with no children assigned.
        String[] lines = toc.split("\n");
        List<TocEntry> result = new LinkedList<TocEntry>();
        List<TocEntry> children1 = new LinkedList<TocEntry>();
        List<TocEntry> children2 = new LinkedList<TocEntry>();
        TocEntry toc1 = null;
        TocEntry toc2 = null;
        TocEntry toc3 = null;
        for (int i = 0; i < lines.length; i++) {
            // Each prefix differs in the character right after its stars, so a line matches at
            // most one branch; lines matching none are skipped.
            if (lines[i].startsWith("* ")) {
                if (children1.size() > 0 && toc1 != null) {
                    toc1.mChildToc = children1.toArray(new TocEntry[0]);
                }
                children1.clear();
                toc1 = new TocEntry();
                toc1.mTitle = lines[i].substring(2);
                result.add(toc1);
            }
            if (lines[i].startsWith("*- ")) {
                // A preview line must follow an entry of its own level.
                assert toc1 != null;
                toc1.mPreview = lines[i].substring(3);
            }
            if (lines[i].startsWith("** ")) {
                if (children2.size() > 0 && toc2 != null) {
                    toc2.mChildToc = children2.toArray(new TocEntry[0]);
                }
                children2.clear();
                toc2 = new TocEntry();
                toc2.mTitle = lines[i].substring(3);
                children1.add(toc2);
            }
            if (lines[i].startsWith("**- ")) {
                assert toc2 != null;
                toc2.mPreview = lines[i].substring(4);
            }
            if (lines[i].startsWith("*** ")) {
                toc3 = new TocEntry();
                toc3.mTitle = lines[i].substring(4);
                children2.add(toc3);
            }
            if (lines[i].startsWith("***- ")) {
                assert toc3 != null;
                toc3.mPreview = lines[i].substring(5);
            }
        }
        if (children2.size() > 0 && toc2 != null) {
            toc2.mChildToc = children2.toArray(new TocEntry[0]);
        }
        if (children1.size() > 0 && toc1 != null) {
            toc1.mChildToc = children1.toArray(new TocEntry[0]);
        }
        return result.toArray(new TocEntry[0]);
    }

    /**
     * id, name, buyTag, price and frontcoverandroid are required and throw if absent. A missing or
     * empty auther gives an empty author array. price arrives as a string, so a non-numeric value
     * throws NumberFormatException.
     */
    private BookSummary parseBookInfo(JSONObject json) throws Exception {
        BookSummary bookInfo = new BookSummary();
        bookInfo.mBookUuid = json.getString("id");
        bookInfo.mTitle = json.getString("name");
        String authers = json.optString("auther");
        bookInfo.mDescription = json.getString("buyTag");
        bookInfo.mAuthors = TextUtils.isEmpty(authers) ? new String[0] : authers.split("\r*\n+");
        bookInfo.mPrice = Float.parseFloat(json.getString("price"));
        bookInfo.mCoverUri = STORE_URL + "/app" + json.getString("frontcoverandroid");
        return bookInfo;
    }

}
