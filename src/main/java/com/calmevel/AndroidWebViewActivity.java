/*
 * Hosts a WebView over the Unity player and sends page events back to Unity. onCreate builds a
 * hidden WebView inside a full-screen FrameLayout and turns on JavaScript. It also installs a
 * client that lets http and https links load normally but turns links with any other scheme into
 * messages. Those messages reach Unity either through an injected script that reads a form field
 * and calls the UnityInterface bridge, or directly as "scheme:none". Both routes use the receiver
 * names stored by configWebView. updateWebView, called from Unity, posts URL, margin and
 * visibility changes to the UI thread.
 */
package com.calmevel;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class AndroidWebViewActivity extends GoogleBillingActivity {
	private WebView mWebView;
    /**
     * Set once the first URL has been queued; after that, updateWebView loads only URLs whose call
     * passes initialUrl as true.
     */
    private boolean mInitialLoad;

	/**
	 * The margins last applied, starting at 0; updateWebView compares against them so layout
	 * params are rebuilt only when a margin changes.
	 */
	private int mLeftMargin;
	private int mTopMargin;
	private int mRightMargin;
	private int mBottomMargin;
    /**
     * Unity GameObject and method that receive every web message; they are static so they can be
     * set from Unity through configWebView.
     */
    static String mNotifyWebObject;
    static String mProcessWebMethod;
    
    public static void configWebView(String notifyWebObject, String processWebMethod) {
    	mNotifyWebObject = notifyWebObject;
    	mProcessWebMethod = processWebMethod;
    }
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create the WebView 
	    mWebView = new WebView(this);
	    // Focusable in touch mode so HTML input fields can take keyboard focus when tapped.
	    mWebView.setFocusable(true);
	    mWebView.setFocusableInTouchMode(true);
            		
	    // Create a FrameLayout object that will contain our WebView
	    FrameLayout frame = new FrameLayout(this);
		// Add contentView to this layer
		addContentView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	    frame.setFocusable(true);
	    frame.setFocusableInTouchMode(true);
	    frame.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));	    
            		
	    // setup webView
	    WebSettings settings = mWebView.getSettings();
	    settings.setSupportZoom(false);
	    // JavaScript is required because custom-scheme handling loads javascript: URLs that call
	    // the UnityInterface bridge.
	    settings.setJavaScriptEnabled(true);
	    settings.setPluginState(WebSettings.PluginState.ON);
	    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	    
        // handle native URI requests from web page and capture any received POST params
	    mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Returning false lets the WebView load the URL itself; about:blank always takes
            	// this path.
            	boolean result = false;
            	
            	if(!url.equalsIgnoreCase("about:blank")) {
                	Uri uri = Uri.parse(url);
                	if(uri != null) {
                		result = handleUri(uri);
                	}
            	}
            	
                return result;
            } 		
            
            private boolean handleUri(Uri uri) {
            	// true stops the WebView from loading the URL; every scheme other than http and
            	// https ends this way.
            	boolean result = true;
            	
            	String scheme = uri.getScheme();            
            	if(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) { 
            		result = false;
            	} else {
                    String[] queryParts = (uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.getPath()).split("=");
                    if(queryParts != null && queryParts.length == 2) {
	                    // attempt to get the POST var
	                    String htmlElId = queryParts[1];
	                    String js = String.format("document.getElementById(\"%s\").value", htmlElId);
	                    // For scheme "myapp" and id "email", the page runs var val =
	                    // document.getElementById("email").value; then
	                    // UnityInterface.pushMessage('myapp:' + val), so Unity receives e.g.
	                    // "myapp:hello".
	                    js = "javascript:var val =" + js + ";UnityInterface.pushMessage('" + scheme + ":' + val);";
	                    mWebView.loadUrl(js);
	                    return result;
                    } 
                    
                    // Without exactly one key=value pair, Unity gets only the scheme, e.g.
                    // "myapp:none".
                    String uriMessage = String.format("%s:%s", scheme, "none");
                    UnityPlayer.UnitySendMessage(mNotifyWebObject, mProcessWebMethod, uriMessage); 
                }
            	
	            return result;
            }            
        });
	    
	    // unobtrusive way to ensure we have focus for the webview for html input
	    mWebView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                case MotionEvent.ACTION_UP:
	                    // If touch event lands on WebView control,
	                    // keep that control focused
	                    if (!v.hasFocus()) {
	                        v.requestFocus();
	                    }
	                    break;
	            }
	            // Returning false leaves the event to the WebView's own handling; the listener
	            // only moves focus.
	            return false;
	        }
	    });
	    // The constructor ignores its Context, and pushMessage calls through mActivity, so
	    // mActivity is assigned straight after construction.
	    mJSInterface = new JSInterface(this);
	    mJSInterface.mActivity = this;
	    // Exposed to page scripts under the name the injected script calls.
	    mWebView.addJavascriptInterface(mJSInterface, "UnityInterface");
	    
	    // Starts GONE, taking no layout space, until updateWebView asks for it to be shown.
	    mWebView.setVisibility(View.GONE);
    }	
	
    // sends any received html input element data back to the unity layer
    private class JSInterface { 
        public AndroidWebViewActivity mActivity;
        
        /** Instantiate the interface */
        JSInterface(Context c) {
        }
        
        @JavascriptInterface
        public void pushMessage(String message) { 
        	mActivity.ProcessWebViewCustomUri(message);
        }
    }
    private JSInterface mJSInterface;
    

    public void ProcessWebViewCustomUri(String message) {
		UnityPlayer.UnitySendMessage(mNotifyWebObject, mProcessWebMethod, message);
    }
	
	/**
	 * Every view change is posted with runOnUiThread, and a null URL skips loading. Example: the
	 * first call with a URL loads it, while a later call with initialUrl false loads nothing but
	 * still applies margins and visibility.
	 */
	public void updateWebView(String lastRequestedUrl, boolean initialUrl, boolean visibility, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        if(lastRequestedUrl != null && (initialUrl || !mInitialLoad)) { 
		    runOnUiThread(new Runnable() {
		    	@Override
		    	public void run() {
			        mWebView.loadUrl(lastRequestedUrl);
		    	}
	        });
        	mInitialLoad = true;
        }  
        
        // Example: moving the left margin from 0 to 20 stores all four values and posts new params
        // insetting the WebView 20 px from the left.
        if(leftMargin != mLeftMargin || topMargin != mTopMargin || rightMargin != mRightMargin ||bottomMargin !=  mBottomMargin) {
			mLeftMargin = leftMargin;
			mTopMargin = topMargin;
			mRightMargin = rightMargin;
			mBottomMargin = bottomMargin;
			final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
			params.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
			
		    runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	if(mWebView != null) {
		        		mWebView.setLayoutParams(params);
		        	}
		        }
		    });
		}
		
        // WebView is not already in the correct visibility state?
 		if(visibility != (mWebView.getVisibility() == View.VISIBLE)) {
			// Posted only when the requested state differs from the current one. Showing also
			// requests focus so input works at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(visibility) {
						mWebView.setVisibility(View.VISIBLE);
			    		mWebView.requestFocus();
					} else {
						mWebView.setVisibility(View.GONE);
					}
				}
			});
 		}
	}

	public String pollWebViewMessage() {
		return "";
	}

	public void makeTransparentWebViewBackground() {
		// An alpha of 1 out of 255 leaves the black background almost fully see-through.
		mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
	}
}
