/*
 * A WebView client that shows a loading view while a page loads and hides it when the page
 * finishes or fails. It keeps every http or https link inside the same WebView, and after each
 * finished page enables or dims the back and forward buttons given to setNavButtons, according to
 * the WebView history.
 */
package com.syteria.reader.domain.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

public class BrowserClient extends WebViewClient{
	
	private View loadingView;
	private Context context;
	private String lastError;

	public BrowserClient(Context context, View loadingView){
		this.context = context;
		this.loadingView = loadingView;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		webView = view;
		super.onPageStarted(view, url, favicon);
		if(loadingView!=null){
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    // Returning true stops the WebView from handling the link, so a link with any other scheme
	    // is dropped and nothing opens it.
	    if (!url.startsWith("http:") && !url.startsWith("https:")) {
	        return true;
	    }

	    view.loadUrl(url);
	    return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
	    super.onPageFinished(view, url);
	    
	    if(loadingView!=null){
	    	loadingView.setVisibility(View.GONE);
	    }
	    if(backButton!=null){
	    	// A disabled button is drawn at half alpha; the state is only refreshed here, so it
	    	// reflects the history as of the last finished page.
	    	if(view.canGoBack()){
	    		backButton.setEnabled(true);
	    		backButton.setAlpha(1.0f);
	    	}else{
	    		backButton.setEnabled(false);
	    		backButton.setAlpha(0.5f);
	    	}
	    }
	    
	    if(forwardButton!=null){
	    	if(view.canGoForward()){
	    		forwardButton.setEnabled(true);
	    		forwardButton.setAlpha(1.0f);
	    	}else{
	    		forwardButton.setEnabled(false);
	    		forwardButton.setAlpha(0.5f);
	    	}
	    }
	    view.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		if(loadingView!=null){
			loadingView.setVisibility(View.GONE);
		}
		lastError = failingUrl;
	}
	
	private ImageView backButton;
	private ImageView forwardButton;
	private WebView webView;
	public void setNavButtons(ImageView back,ImageView forward){
		backButton = back;
		forwardButton = forward;
	}
}
