/*
 * Holds data only, with no behaviour: mBookInfo carries the list-level fields, and mToc is the
 * root of the nested contents, since each TocEntry holds its own child entries.
 */
package com.syteria.reader.common.webservice.book;

/**
 * Everything the store says about one book.
 */
public class BookDetail extends BookBase {
    public BookSummary mBookInfo;
    public String mSummary;
    public String mCopyright;
    public String mEpubUri;
    public long mEpubSize;
    public String mEpubMd5;
    public String mRevision;
    public String[] mTranslators;
    public String[] mIllustrators;
    public TocEntry[] mToc;
    public String[] mTags;
    public long mWordCount;
    public String mIdentifier;
    public String mIssued;
    public float mPaperPrice;
    public String mMinKernelVersion;
    public boolean mHasAds;
    public int mAdDuration;
}
