/*
 * Hosts bookstore pages in a WebView and reports each page's lifecycle to a ReaderWebListener as
 * numbered event codes. It also turns page-triggered downloads into books on the bookshelf. init
 * must run before any page loads, because the WebViewClient and WebChromeClient it installs call
 * the listener. A download starts in one of two ways: a navigation to a URL containing
 * cmd/download fetches an EPUB through BookDownloader, and a WebView download event runs
 * DownloadTask to save the file to external storage. Results go back to the page through
 * javascript: URLs that call page functions such as downloadLoading and downloadSuccess.
 */
package com.syteria.reader.ui.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syteria.core.async.ThreadUtils;
import com.syteria.reader.common.UrlParams;
import com.syteria.reader.domain.bookshelf.BookshelfManager;
import com.syteria.reader.domain.bookshelf.BookshelfManager.ItemsChangeListener;
import com.syteria.reader.domain.bookshelf.Book;
import com.syteria.reader.domain.online.BookDownloader;
import com.syteria.reader.domain.online.EpubResult;
import com.syteria.reader.domain.source.BookInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CustomWebView extends WebView implements ItemsChangeListener
{
	/**
	 * Set to false when a page finishes without error, and to true once an errored load has fully
	 * settled.
	 */
	private boolean finished;
	private ReaderWebListener listener;
	private boolean titlePending;
	/**
	 * Number of page loads in flight. onPageStarted raises it; onPageFinished and every
	 * intercepted navigation lower it, so it can go negative until the next start resets it to
	 * zero.
	 */
	private int loadingCount;
	/**
	 * Set by onReceivedError and cleared only when loadingCount drops to zero in onPageFinished.
	 * While it is set, onLoadStart and the event-6 notification are skipped.
	 */
	private boolean hasError;
	private String currentUrl;
	/**
	 * Overwritten with downloadBookId whenever a cmd/download URL is intercepted, and used by
	 * DownloadTask to name the files it saves.
	 */
	String bookId;//bookId就是详情页面的书籍id
	/**
	 * Id taken from the last intercepted cmd/download URL. It is put unquoted into the javascript
	 * calls that report progress and success.
	 */
	private String downloadBookId;
	/**
	 * Written from DownloadTask progress values and read later inside a posted runnable.
	 */
	private int downloadProgress;
	
	/**
	 * Both constructors register this view as a BookshelfManager items listener. destroy is the
	 * matching unregister.
	 */
	public CustomWebView(Context context)
	{
		super(context);
		this.setDownloadListener(new DownloadStartListener());
		BookshelfManager.getInstance().addOnItemsChangeListener(this);
	}
	
	public CustomWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.setDownloadListener(new DownloadStartListener());
		BookshelfManager.getInstance().addOnItemsChangeListener(this);
	}
	
	@Override
	public void destroy()
	{
		BookshelfManager.getInstance().removeOnItemsChangeListener(this);
		super.destroy();
	}
	
	/**
	 * Resets the load counters and installs the settings and both clients. Calling it again
	 * replaces the listener and the clients.
	 */
	public void init(ReaderWebListener webListener)
	{
		this.listener = webListener;
		
		this.loadingCount = 0;
		this.hasError = false;
		
		configureSettings();
		
		this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				currentUrl = url;
				if(currentUrl.contains("cmd/download")){
					// The id is the text after the first '=', so a URL ending in id=42 yields 42.
					String[] strs = currentUrl.split("=");//拿到书籍id
					downloadBookId=strs[1];
					bookId=downloadBookId;
	            	// Shows 0% on the page before the fetch starts.
	            	loadUrl("javascript: downloadLoading('0%'," + downloadBookId + ")");
	            	BookDownloader.getInstance().getService().fetchEpub(downloadBookId, new BookDownloader.DownloadListener() {
					public void onSuccess(EpubResult result) {
						String uri = result.getEpubUri();
						// Only the id and the EPUB URI are filled in; the other BookInfo fields
						// are empty strings or null.
						BookInfo bookInfo = new BookInfo("", downloadBookId, uri, "", "", null);
						BookshelfManager.getInstance().addBookFromStore(result, bookInfo,
									TransferModes.TransferMode.Default, null);
					}
			
					public void onError(String exception) {
						// Posting keeps the Toast on the UI thread whichever thread BookDownloader
						// calls back on.
						ThreadUtils.runOnMainThread(new Runnable() {
							public void run() {
								Toast.makeText(getContext(), "连接错误！请稍后再试！", Toast.LENGTH_SHORT).show();
							}
						});
						
					}
				});
				}
				
				// Every intercepted navigation lowers the count; onPageStarted resets a negative
				// value to zero.
				loadingCount--;
				// Returning true tells WebView the URL is handled here. loadInWebView loads it
				// explicitly and sends event 8.
				return loadInWebView(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				Log.e("LOG","start");
				if (loadingCount < 0)
					loadingCount = 0;
				loadingCount++;
				// While an error is pending, no new start is announced.
				if (!hasError) onLoadStart();
				// Cookies are synced on every page start, before listeners see the URL.
				syncCookies(url);
				
				listener.onWebEvent(CustomWebView.this, 1, url);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(final WebView view, final String url)
			{
				String title = view.getTitle();
				// Blank pages return before the decrement, so their start stays counted in
				// loadingCount.
				if ("about:blank".equals(url) || "about:blank".equals(title))
					return;
				
				if (!TextUtils.isEmpty(title))
					titlePending = false;
				
				listener.onWebEvent(CustomWebView.this, 4, title);
				
				loadingCount--;
				if (!hasError)
				{
					finished = false;
					listener.onWebEvent(CustomWebView.this, 6, url);
				}
				
				// Reports the error (event 0 with -1) only after all overlapping loads have
				// finished, then clears the flag so the next load starts clean.
				if (hasError && loadingCount <= 0)
				{
					listener.onWebEvent(CustomWebView.this, 0, -1);
					finished = true;
					hasError = false;
				}
				
				// Event 3 is sent on every non-blank finish, whether or not an error occurred.
				listener.onWebEvent(CustomWebView.this, 3, url);
				
				super.onPageFinished(view, url);
				
				//判断下载成功
				notifyDownloadSuccess(url);
				//判断是否要设为已读
				updateReadButtons(url);
				Log.e("LOG","page Finish:"+loadingCount);
				// Exactly zero is required: a count of 2 finishing once leaves 1, so completion
				// waits for the last load.
				if (loadingCount == 0) onLoadComplete();
			}
			
			@Override
			public void onLoadResource(WebView view, String url)
			{
				Log.e("LOG","loadResource");
				listener.onWebEvent(CustomWebView.this, 2, url);
				// Any URL containing .jpg or .png counts, even in a query string; a match at index
				// 0 is excluded by the > 0 test.
				if (url.indexOf(".jpg") > 0 || url.indexOf(".png") > 0)
				{
					onLoadComplete();
					listener.onWebEvent(CustomWebView.this, 5, view.getUrl());
				}
				super.onLoadResource(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Only marks the error. Counting and reporting happen in onPageFinished.
				hasError = true;
				Toast.makeText(getContext(), "网络连接失败，点击之后重试!", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				// Cancelling makes any certificate error stop the load.
				handler.cancel();
			}
		});
		this.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int newProgress)
			{
				// Integer scaling by 5/3: 60 becomes 100 and 100 becomes 166, so the listener can
				// receive values above 100.
				listener.onWebEvent(CustomWebView.this, 7, newProgress*5/3);
				Log.e("LOG","percent:"+newProgress);
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				if ("about:blank".equals(title))
					return;
				
				Log.e("Qzone", "onReceivedTitle:" + title);
				
				// A received title means the title is no longer pending, the same rule
				// onPageFinished applies.
				titlePending = false;
				
				listener.onWebEvent(CustomWebView.this, 4, title);
				
				super.onReceivedTitle(view, title);
			}
		});
	}
	
	public void setWebViewTitle(String title)
	{
		listener.onWebEvent(CustomWebView.this, 4, title);
	}
	protected void configureSettings()
	{
		Context context = this.getContext();
		WebSettings settings = this.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		
		settings.setDomStorageEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		
		settings.setAppCacheEnabled(true);
		// 1024*1024*50 caps the app cache at 52,428,800 bytes.
		settings.setAppCacheMaxSize(1024*1024*50);
		
		settings.setSupportZoom(true);
		// Exposes a WebViewHelper to page scripts as the global object QanZoneJS.
		this.addJavascriptInterface(new WebViewHelper(this.getContext(), this), "QanZoneJS");
	}
	
	/**
	 * Subclasses can override this to route URLs elsewhere. The return value is passed back as
	 * shouldOverrideUrlLoading's result.
	 */
	protected boolean loadInWebView(WebView view, String url)
	{		
		view.loadUrl(url);
		listener.onWebEvent(this, 8, url);
		return true;
	}	
	
	/**
	 * Reads the cookie for the URL, writes it back and forces a sync; any exception is printed and
	 * ignored.
	 */
	private void syncCookies(String url)
	{
		try
		{
			CookieSyncManager.createInstance(getContext());
			CookieManager cookieManager = CookieManager.getInstance();
			String cookie = cookieManager.getCookie(url);
			cookieManager.setCookie(url, cookie);
			CookieSyncManager.getInstance().sync();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	private void notifyDownloadSuccess(String url){
	    // Only bookContent pages are checked. Their bookid parameter is looked up on the shelf,
	    // and the page is told of success only if a match exists.
	    if(!url.contains("bookContent")) return;
	    String bookId = UrlParams.getParam(url,"bookid");
	    if(BookshelfManager.getInstance().searchBooks(bookId).size()>0){
	    	loadUrl("javascript: downloadSuccess(" + bookId + ")");
	    }
	}
	
	private void updateReadButtons(String url){
	    if(!url.contains("task_list.html") && !url.contains("task_history_list.html")) return;
	    Book[] books = BookshelfManager.getInstance().getAllBooks();
	    // Joined with commas, so books with online ids 7, 8 and 9 give "7,8,9". An empty shelf
	    // still sends an empty string to the page.
	    String idOfIds ="";
	    if (books.length > 0){
	    	for(int i=0;i<books.length;i++){
	    		Book book = books[i];
	    		String id = book.getOnlineId();
	    		if(i == books.length-1){
	    			idOfIds += id;
	    		}else{
	    			idOfIds += id+",";
	    		}
	    	}
	    }
	    loadUrl("javascript: setButtonStatusToRead('" + idOfIds + "')");
	}
	
	//下载文件，并通知网页下载进度和结果
	private class DownloadTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * Content-Length from a separate HttpURLConnection: -1 when the header is absent, and left
		 * at 0 if opening fails. In both cases progress stays at 0.
		 */
		int contentLength;
		 /**
		  * Called through onProgressUpdate, which runs on the UI thread. Unlike the initial '0%'
		  * string, the value is sent unquoted.
		  */
		 protected void onDownloadProgress(Integer... values) {
			//通知webview去调下载进度方法
			 downloadProgress = values[0];
			 ThreadUtils.runOnMainThread(
					 new Runnable(){
						 public void run(){
							 loadUrl("javascript: downloadLoading(" + downloadProgress + "," + downloadBookId + ")");
						 }
			         }
					);
		 }  
		 protected void onDownloadFinished(String fileName){
				// A null name means downloadFile failed.
				if(fileName==null){
					Toast.makeText(getContext(), "连接错误！请稍后再试！", Toast.LENGTH_SHORT).show();
				}
				else{
					//通知webview去调下载成功的方法
					ThreadUtils.runOnMainThread(
							 new Runnable(){
								 public void run(){
									 loadUrl("javascript: downloadSuccess(" + downloadBookId + ")");
								 }
					         }
							);
				}
		 }
		
		 @Override
		protected void onPreExecute() {
			super.onPreExecute();
	    	 Log.e("dev1020","onPreExecute");
		}
		    
		/**
		 * Returns the saved file name, or null on a non-200 response or an exception. An already
		 * existing file is returned without downloading and without progress updates.
		 */
		protected String downloadFile(String... params){
			   String urlString=params[0];//获得这本书籍的下载地址
			   String fileName=urlString.substring(urlString.lastIndexOf("/")+1);
			   // The checks run in order and the last match wins: for book id 42, book.epub
			   // becomes 42.epub, and a name containing both epub and jpg becomes 42.jpg.
			   if(fileName.contains("epub")) fileName=bookId+".epub";
			   if(fileName.contains("jpg")) fileName = bookId+".jpg";
			   if(fileName.contains("png")) fileName = bookId+".png";
			   try {
			     	//获取网络连接
				    HttpURLConnection urlConnection=(HttpURLConnection)new URL(urlString).openConnection();
				    //获取到内容长度
					contentLength=urlConnection.getContentLength();
			   } catch (MalformedURLException e) {
						e.printStackTrace();	   
				} catch (IOException e) {
						e.printStackTrace();
				}
		
			   File path = new File(Environment.getExternalStorageDirectory(), "zwzx"+File.separator+"books");
			   File currentFile = new File(path,fileName);
			   if(currentFile.exists()){
				   return fileName;
			   }
			   // A second request does the actual download. The first connection only supplied the
			   // length.
			   HttpClient client=new DefaultHttpClient();
			   try {
					HttpGet get=new HttpGet(urlString);
					HttpResponse response=client.execute(get);
					if(HttpStatus.SC_OK==response.getStatusLine().getStatusCode()){
					    InputStream is=response.getEntity().getContent();
					    try {
					        saveToFile(fileName, is);
					    } finally {
					        is.close();
					    }
					}else{
						return null;
					}
			 } catch (Exception e) {
					e.printStackTrace();
					return null;//下载不成功；
			 } finally {
					// Runs on every path, including the early null returns.
					client.getConnectionManager().shutdown();
			 }
			 return fileName;
		}
		   
		@Override
		protected String doInBackground(String... params) {
			return downloadFile(params);
		}
		  
		@Override
		protected void onProgressUpdate(Integer... values) {	
			onDownloadProgress(values);
		}
		    
		@Override
		protected void onPostExecute(String result) {
			onDownloadFinished(result);
		}
		
		
		
		/** 
		 * 把下载下来的资料保存在本地 
		 * @param fileNmae 
		 * @param inputStream 
		 */  
		public  void saveToFile(String fileNmae,InputStream inputStream){  
			   // When storage is not mounted, nothing is written or imported.
			   String state = Environment.getExternalStorageState();  
			   if(state.equals(Environment.MEDIA_MOUNTED)){  
				   String dir=Environment.getExternalStorageDirectory()
		            		                .getAbsolutePath()+File.separator+"zwzx"+File.separator+"books";  
				   //如果目录不存在，就新建一个  
				   File file=new File(dir);
				   file.mkdirs();
				   Log.e("dev1019", "创建文件夹了!");
				   
				   File fileL=new File(dir,fileNmae);
				   
				   Log.e("dev1019", "创建文件夹路径"+dir);
				   FileOutputStream outputStream=null;
				   
				   try {
					  outputStream=new FileOutputStream(fileL);  
					  int len;  
					  byte[] buf=new byte[2048];
					  int downloadPer = 0;//已下载大小
					  while((len=inputStream.read(buf))!=-1){  
					      downloadPer += len;
					      // The long cast keeps downloadPer*100 from overflowing past about 21 MB;
					      // 1,500,000 of 3,000,000 bytes gives 50. One value is published per 2 KB
					      // chunk.
					      int per = contentLength > 0 ? (int) ((long) downloadPer*100 / contentLength) : 0;
					      publishProgress(per);
					      outputStream.write(buf,0,len);  
					  }  
					  outputStream.flush();  
				   } catch (FileNotFoundException e) {
					  e.printStackTrace();
				   } catch (IOException e) {
					  e.printStackTrace();
					  // Deletes the partial file and rethrows. downloadFile's catch then turns the
					  // exception into a null result.
					  fileL.delete();
					  throw new RuntimeException(e);
				   } finally {
					  if(outputStream!=null){
						  try {
							  outputStream.close();
						  } catch (IOException e) {
							  e.printStackTrace();
						  }
					  }
				   }
				   // Only EPUB files are imported into the bookshelf; images stay on disk only.
				   if(fileL.getAbsolutePath().endsWith("epub")){
						BookshelfManager bManager=BookshelfManager.getInstance();
						bManager.importBook(fileL.getAbsolutePath());
				   }
			   }							
		}
	}
	/**
	 * Only the URL is used; the MIME type, the disposition and the reported length are ignored.
	 */
	public class DownloadStartListener implements DownloadListener {
		public void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {
		  Log.e("devaaa","开始下载了");
          if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
        	  Toast.makeText(getContext(), "需要SD卡", Toast.LENGTH_SHORT).show();      
		  }else{
			  DownloadTask downloadTask=new DownloadTask();
		      downloadTask.execute(url);
		  }
		}
	}
	private void onLoadStart()
	{
		
	}
	
	private void onLoadComplete()
	{
		
	}

	/**
	 * Empty body, so bookshelf changes do not update the page.
	 */
	@Override
	public void onItemsChanged() {
		
	}
}
