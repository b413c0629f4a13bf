/*
 * A page that shows a URL in an embedded WebView, with close, back, forward, refresh and more
 * buttons that all go through the one onTouch method. The constructor inflates the layout, turns
 * on JavaScript, DOM storage and zoom, attaches a BrowserClient that drives the loading bar and
 * the back and forward buttons, then loads the URL. The more button opens a popup, built on first
 * use, to copy the URL or hand it to another activity; going back tears the WebView down.
 */
package com.syteria.reader.domain.book;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qanzone.readercore.R;
import com.syteria.core.app.ComponentHost;
import com.syteria.core.app.PageNode;
import com.syteria.util.ToastUtil;

public class BrowserView extends PageNode implements View.OnTouchListener{
	
	private LinearLayout contentLayout;
	private WebView webView;
	private ProgressBar loadingBar;
	private String url; 
	
	private ImageView closeButton;
	private ImageView preButton;
	private ImageView nextButton;
	private ImageView moreButton;
	private ImageView refreshButton;

	public BrowserView(ComponentHost host, String url) {
		super(host);
        this.url = url;
		// createContentView must run before initWebView, because it assigns webView, loadingBar
		// and the buttons that initWebView hands to the client; the URL is loaded last so the
		// client is in place for the first page.
		setContentView(createContentView()); // root view
		initWebView();
		webView.loadUrl(url);
	}
	
	private void initWebView() {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.requestFocus();
		webSettings.setSupportZoom(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);
		// The client gets the progress bar as its loading view and the back and forward buttons,
		// so it can show progress and enable or dim them after each page.
		BrowserClient browserClient = new BrowserClient(getContext2(), loadingBar);
		browserClient.setNavButtons(preButton, nextButton);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(browserClient);	
    }
	
	private View createContentView() {
        View rootView = View.inflate(getContext2(), R.layout.layout_broswer_view, null);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.webview_content);
        closeButton = (ImageView) rootView.findViewById(R.id.close);
        preButton = (ImageView) rootView.findViewById(R.id.pre);
        nextButton = (ImageView) rootView.findViewById(R.id.next);
        moreButton = (ImageView) rootView.findViewById(R.id.more);
        refreshButton = (ImageView) rootView.findViewById(R.id.refresh);
        
        loadingBar = (ProgressBar) rootView
                .findViewById(R.id.loadingview);

        closeButton.setOnTouchListener(this);
        preButton.setOnTouchListener(this);
        nextButton.setOnTouchListener(this);
        moreButton.setOnTouchListener(this);
        refreshButton.setOnTouchListener(this);
        
        webView = (WebView) rootView.findViewById(R.id.webview);
        return rootView;
    }
	
	@Override
	protected boolean handleFallbackBack() {
		// On back, the WebView is detached from the layout, destroyed and dropped, and false is
		// returned.
		contentLayout.removeView(webView);
		if(webView!=null){
			webView.destroy();
			webView = null;
		}
		return false;
	}
	
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every button follows one pattern: ACTION_DOWN returns true so that Android keeps sending
        // this gesture's later events here, and the action runs on ACTION_UP; any other action,
        // such as a move or cancel, falls through to return false.
        if (v.getId() == R.id.close) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
            	triggerBack();
                return true;
            }
        } else if(v.getId() == R.id.pre) {
        	 if (event.getAction() == MotionEvent.ACTION_DOWN) {
                 return true;
             } else if (event.getAction() == MotionEvent.ACTION_UP) {
            	 // Back with no history only shows a toast; forward with no history, below, does
            	 // nothing.
            	 if(webView.canGoBack()){
            		 webView.goBack();
            	 }else{
            		 ToastUtil.showToast(getContext2(), "当前已经是第一页了");
            	 }
                 return true;
             }
        } else if(v.getId() == R.id.next) {
       	 if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
           	 if(webView.canGoForward()){
        		 webView.goForward();
        	 }
                return true;
            }
       } else if(v.getId() == R.id.more) {
       	 if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
            	showMorePopup();
                return true;
            }
       } else if(v.getId() == R.id.refresh) {
           	 if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                	webView.reload();
                    return true;
                }
           }else if(v.getId() == R.id.copy_link) {
          	 if (event.getAction() == MotionEvent.ACTION_DOWN) {
                   return true;
               } else if (event.getAction() == MotionEvent.ACTION_UP) {
              	 ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
              	 // Copies the URL the view was opened with, held in url, not the address of a page
              	 // reached by later navigation.
              	 clipboardManager.setText(url);
              	 ToastUtil.showToast(getContext2(), getResources2().getString(R.string.general__web_window_view__copy_notify));
              	 if(menuPopup!=null){
              		 menuPopup.dismiss();
              	 }
                   return true;
               }
          } else if(v.getId() == R.id.other_open) {
          	 if (event.getAction() == MotionEvent.ACTION_DOWN) {
                   return true;
               } else if (event.getAction() == MotionEvent.ACTION_UP) {
            	   if(menuPopup!=null){
            		   menuPopup.dismiss();
            	   }
            	   // Sends that same starting URL to whatever activity handles ACTION_VIEW for it;
            	   // the popup is dismissed first.
            	   Intent intent = new Intent();
            	   intent.setAction("android.intent.action.VIEW");    
            	   Uri content_url = Uri.parse(url);   
            	   intent.setData(content_url);  
            	   getActivity().startActivity(intent);
                   return true;
               }
          } 
        return false;
    }

    private PopupWindow menuPopup;
    
    private void showMorePopup(){
   	 // The popup is built once and reused; its two entries send their touches to onTouch, which is
   	 // why copy_link and other_open are handled there.
   	 if(menuPopup==null){
   		View contentView = View.inflate(getContext2(), R.layout.broswercontroller_popupwindow_view, null);
			
		 TextView copyLinkButton = (TextView) contentView.findViewById(R.id.copy_link);
		 TextView otherOpenButton = (TextView) contentView.findViewById(R.id.other_open);
		 copyLinkButton.setOnTouchListener(this);
		 otherOpenButton.setOnTouchListener(this);
		 menuPopup = new PopupWindow(contentView, 
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 menuPopup.setAnimationStyle(R.style.AnimationPreview);
   		 menuPopup.setFocusable(true);
   		 menuPopup.setOutsideTouchable(true);
   		 // a background is needed for touches outside the popup to dismiss it
   		 menuPopup.setBackgroundDrawable(new BitmapDrawable()); 
   	 }
   	 
   	 // Placed at the horizontal centre of the more button, just below it: with left 600, width 80,
   	 // top 20 and height 60 it appears at x 640, y 80.
   	 menuPopup.showAtLocation(moreButton, Gravity.NO_GRAVITY, 
   				(moreButton.getLeft() + moreButton.getWidth() / 2), moreButton.getTop() + moreButton.getHeight());
   }
}
