/*
 * Plays a paragraph's audio through the shared SimpleAudioPlayer, streaming network URLs directly
 * and first copying book resources into MediaCache. lastUrl holds the paragraph text whose audio
 * last prepared, so asking for that one again resumes instead of reloading; an error or completion
 * clears it so the next request starts over.
 */
package com.syteria.reader.ui.reading;

import android.webkit.URLUtil;

import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.kernel.QzAudioInfo;
import com.syteria.reader.domain.audio.SimpleAudioPlayer;
import com.syteria.reader.ui.reading.multicallout.MediaCache;
import com.syteria.reader.ui.reading.paraaudios.ParaAudioItem;

public class ParagraphAudioController extends PageNode implements MediaCache.MediaCacheListener {

    private String lastUrl = "";
    private ReadingFeature pageHost;
    private ParaAudioItem paraAudio;

    public ParagraphAudioController(ComponentHost host, final ReadingFeature pageHost, ReadingView readingView) {
        super(host);
        this.pageHost = pageHost;
    }

    public void play(ParaAudioItem audio) {
        this.paraAudio = audio;
        String url = audio.getText();

        // Text that isn't a network URL is treated as a path inside the book, opened from the page
        // and cached before playing.
        if (!lastUrl.equals(url)) {
            if (URLUtil.isNetworkUrl(url)) {
                loadAudio(true, url);
            } else {
                QzAudioInfo audioInfo = new QzAudioInfo();
                audioInfo.mAudioStream = pageHost.getPageDrawable().openStream(url);
                audioInfo.mAudioPath = url;
                MediaCache.getInstance().requestMedia(pageHost.getBook().getBookId(), audioInfo, getContext2()
                        , this);
            }
        } else {
            SimpleAudioPlayer.getInstance(getContext2()).resume();
        }
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onLoadFailed() {

    }

    @Override
    public void onCacheReady() {
        // Plays from the local cache file, so isOnline is false.
        loadAudio(false, MediaCache.getInstance().getCachePath());
    }

    private void loadAudio(boolean isOnline, String url) {
        SimpleAudioPlayer.getInstance(getContext2()).play(paraAudio.getText(), url, new SimpleAudioPlayer.PlayerCallback() {
            @Override public void onPrepared2() {
                // The key is the paragraph text, not the url passed in, so a cached clip and its
                // later resume still match.
                lastUrl = paraAudio.getText();
            }

            @Override public void onError2() {
                lastUrl = "";
            }

            @Override public void onCompleted() {
                lastUrl = "";
            }
        }, isOnline);
    }
}
