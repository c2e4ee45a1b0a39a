/*
 * Embeds an Android WebView over the game activity and drives it through methods that return
 * double or String. Each public WebView_ method stores its arguments in static fields, mostly the
 * tempvar1 and tempvar2 mailboxes or the position, size and option fields, then posts a Runnable
 * to RunnerActivity.ViewHandler; the matching WebViewXxx method acts on mWebView when that task
 * runs. WebView_Init must run first because it fills activity, viewHandler, vg and rootView.
 * Cookie, cache, scroll, transparency and initial-scale options are read when WebView_Create
 * builds the view. isWebViewCreated and isWebViewLoaded track the lifecycle, and the WebViewClient
 * keeps isWebViewLoaded and WebView_Title current.
 */
package uk.selteza.dawnofthescales;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class WebViewEmbed {
    /**
     * Static, so every instance of this class shares one activity, handler, view and layout.
     */
    public static Activity activity;
    public static ViewGroup vg;
    public static Handler viewHandler;
    public static WebView mWebView;
    public static WebViewClient mWebViewClient;
    public static View rootView;
    public static DemoGLSurfaceView glView;
    public static LinearLayout webViewLayout;

    public static String WebView_URL;
    public static int WebView_X, WebView_Y, WebView_Width, WebView_Height;
    public static String WebView_Title;
    public static String WebView_Home;

    /**
     * Set to 1 only by the creation task in WebView_Create and reset to 0 by WebViewDestroy; every
     * posted method that checks it does nothing to the view while it is 0.
     */
    public static int isWebViewCreated;
    public static int isWebViewVisible;
    public static int isWebViewLoaded;
    /**
     * String mailbox between callers and posted tasks: it carries a URL, HTML, a navigation word
     * or a fetched URL. It is volatile so a caller spinning on it sees the task's write.
     */
    public static volatile String tempvar2;
    /**
     * Number mailbox: it carries the zoom amount, the hide flag, a visibility answer, or the
     * result codes of create and destroy.
     */
    public static double  tempvar1;
    /**
     * Instance fields, unlike the rest, written by the touch listener attached in WebView_Create.
     */
    public float mDownPosX;
    public float mDownPosY;
    public float mUpPosX;
    public float mUpPosY;
    public float MOVE_THRESHOLD_DP;
    public static boolean enablecookies;
    public static boolean enablecache;
    public static boolean enablescrollbars;
    public static boolean enablescrolling;
    public static boolean SetTransparent;
    /**
     * Zero after WebView_Init; passed to setInitialScale only when the view is built.
     */
    public static int initialscale;
    /**
     * Only the value 1 lets shouldOverrideUrlLoading hand links to an outside activity.
     */
    public static int openlinksexternally;
    public static LinearLayout.LayoutParams webviewparams;

    /**
     * Both strings are lowercased before the search, so "X.PHP?REF=1" contains "php?ref=". A null
     * str throws NullPointerException.
     */
    public static boolean containsIgnoreCase(String str, String substr)
    {
        return str.toLowerCase().contains(substr.toLowerCase());
    }

    public String testMe() {
        return "Access to test method succeeded";

    }

    /**
     * Must precede every other call, since the other methods use the activity, handler and views
     * it fetches. The argument is truncated by the int cast, so 1.9 becomes 1. Options go back to
     * their defaults: scrolling and scrollbars on, cookies, cache and transparency off.
     * isWebViewCreated is left as it was.
     */
    public double WebView_Init(double openlinksext)
    {
        openlinksexternally = (int)openlinksext;
        activity = RunnerActivity.CurrentActivity;
        initialscale = 0;
        rootView = activity.findViewById(android.R.id.content);
        glView = activity.findViewById(R.id.demogl);
        viewHandler = RunnerActivity.ViewHandler;
        vg = RunnerActivity.CurrentActivity.findViewById(R.id.ad);
        mWebView = null;
        tempvar2 = "";
        tempvar1 = 0;
        WebView_Title = "";
        WebView_Home = "";
        isWebViewLoaded = 0;
        enablescrolling = true;
        enablescrollbars = true;
        enablecookies = false;
        enablecache = false;
        SetTransparent = false;
        return 1;  
    }
    public double WebView_Destroy()
    {
        // Zeroed first so the 1 that WebViewDestroy writes can be told apart; the value returned
        // is whatever tempvar1 holds when the method returns.
        tempvar1 = 0;
        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewDestroy();
            }

        });
        for (int i=2; i <= 1000; i++) 
        {

        }

        return tempvar1;
    }

    public double WebView_Goto(String URL)
    {
        // WebViewGoto reads tempvar2 when it runs, not the value at the moment of posting.
        tempvar2 = URL;
        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewGoto();
            }

        });
        return 1;  
    }

    /**
     * The title is "Loading Please Wait.." after WebView_Create, the page title after
     * onPageFinished, and an error text after WebViewDestroy.
     */
    public String WebView_GetTitle()
    {
        return WebView_Title;
    }

    /**
     * Returns the stored request, not the view's measured position.
     */
    public double WebView_GetX()
    {
        return WebView_X;
    }
    public double WebView_GetY()
    {
        return WebView_Y;
    }
    public double WebView_IsCreated() {
        if (isWebViewCreated > 0) return 1;
        return 0;
    }
    public double WebView_Move(double xpos, double ypos)
    {
        // The int casts truncate fractions to whole pixels; the task rebuilds the layout from all
        // four stored fields, so the size is kept.
        WebView_X = (int )xpos;
        WebView_Y = (int )ypos;
        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewMove();
            }

        });
        return 1;  
    }
    public double WebView_Resize(double width, double height)
    {
        WebView_Width =  (int )width;
        WebView_Height =  (int )height;
        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewResize();
            }

        });
        return 1;  
    }

    public double WebView_Navigate(String forwardbackhome)
    {
        // WebViewNavigate accepts "back", "forward" or "home" and then writes "2", which ends the
        // wait below.
        tempvar2 = forwardbackhome;

        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewNavigate();
            }

        });
        // wait until the UI thread has handled the request
        while (tempvar2.equals(forwardbackhome))
        {
        }

        return 1;  
    }

    public double WebView_Reload()
    {
        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewReload();
            }

        });
        return 1;
    }

    /**
     * Clamps the factor to the range zoomBy accepts before posting. For example, 250 becomes 100 and
     * 0 becomes the smallest float above 0.01.
     */
    public double WebView_Zoom(double amount)
    {
        tempvar1 = amount;
        if (amount < Math.nextUp(0.01f))
        {
            tempvar1 = Math.nextUp(0.01f);
        } else   
        if (amount > 100)
            tempvar1 = 100;
        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewZoom();
            }

        });
        return 1;
    }
    public double WebView_ZoomIn()
    {
        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewZoomIn();
            }

        });
        return 1;
    }
    public double WebView_ZoomOut()
    {
        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewZoomOut();
            }

        });
        return 1;
    }

    /**
     * "imking" is the sentinel. WebViewGetURL replaces it with the page URL, or with "" when no
     * view exists or no page has committed yet, which ends the wait.
     */
    public String WebView_GetURL()
    {
        tempvar2 = "imking";
        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewGetURL();
            }

        });
        // wait until the UI thread has stored the URL
        while (tempvar2.equals("imking"))
        { 
        }

        return tempvar2;
    }

    public double WebView_Hide(double show)
    {
        // WebViewHide shows the view for 0 and hides it for 1; any other value leaves visibility
        // unchanged.
        tempvar1 = show;
        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewHide();
            }

        });
        for (int i=2; i <= 1000; i++) 
        {

        }

        return 1;
    }

    public double WebView_IsVisible()
    {
        // 2 marks "no answer yet". The loop checks up to 1000 times for WebViewGetVisible to write
        // 0 or 1, and if none has arrived by then, 2 is returned.
        tempvar1 = 2;
        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewGetVisible();
            }

        });
        for (int i=1; i <= 1000; i++) 
        {

            if (tempvar1 == 2)
            {
            }else 
            
                break;
        }

        return tempvar1;
    }
    public double WebView_IsLoaded()
    {
            // 1 after onPageFinished; 0 from onPageStarted or from any load started by this class.
            return isWebViewLoaded;
    }

    public double WebView_SetHTML(String HTMLcode)
    {
        // WebViewSetHTML loads this string as a page and then clears tempvar2.
        tempvar2 = HTMLcode;
        viewHandler.post(new Runnable() {
            @Override
            public void run() {
                WebViewSetHTML();
            }

        });
        for (int i=2; i <= 1000; i++) 
        {

        }

        return 1;
    }

    public double WebView_SetInitialScale(double percentage)
    {
        // Only stored; it reaches the view when WebView_Create builds it. The cast truncates, so
        // 75.9 becomes 75.
        initialscale = (int) percentage;
        return 1;
    }

    public double WebView_GetWidth()
    {
        // Reads mWebView directly on the caller's thread; while it is null, as after WebView_Init,
        // this throws NullPointerException. The same holds for WebView_GetHeight.
        return mWebView.getWidth();
    }
    public double WebView_GetHeight()
    {
            return mWebView.getHeight();
    }

    /**
     * Stored for the next creation, and applied to the live view on the UI thread as well, but only
     * while a page has finished loading.
     */
    public double WebView_SetScrollBars(double enable)
    {
        if (enable > 0)
        {
            enablescrollbars = true;
        } else {
            enablescrollbars = false;
        }
        if (isWebViewLoaded == 1)
        {
            viewHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.setVerticalScrollBarEnabled(enablescrollbars);
                    mWebView.setHorizontalScrollBarEnabled(enablescrollbars);
                }
            });
        }
        return 1;
    }
    public double WebView_SetCookies(double enable)
    {
        if (enable > 0)
        {
            enablecookies = true;
        } else {
            enablecookies = false;
        }
        if (isWebViewLoaded == 1)
        {
            viewHandler.post(new Runnable() {
                @Override
                public void run() {
                    // CookieManager is one shared instance, so setAcceptCookie affects every
                    // WebView in the app; the third-party setting applies to mWebView only.
                    final CookieManager cookie = CookieManager.getInstance();
                    cookie.setAcceptCookie(enablecookies);
                    cookie.setAcceptThirdPartyCookies(mWebView, enablecookies);
                }
            });
        }

        return 1;
    }
    public double WebView_SetTransparent(double enable)
    {
            // This and the next two setters only store the option; WebView_Create reads them when
            // it builds the view.
            SetTransparent = enable > 0;
            return 1;
    }
    public double WebView_SetScrolling(double enable)
    {
        enablescrolling = enable > 0;
        return 1;
    }
    public double WebView_SetCache(double enable)
    {
        enablecache = enable > 0;
        return 1;
    }

    public double WebView_SetHome(String URL)
    {
            // Loaded by WebViewNavigate when asked for "home".
            WebView_Home = URL;
            return 1;
    }

    public String WebView_GetHome()
    {
            return WebView_Home;
    }

    public void WebViewDestroy()
    {
        if (isWebViewCreated > 0)
        {
            // The layout is detached from vg before the WebView is destroyed.
            vg.removeView(webViewLayout);
            webViewLayout = null;
            mWebView.clearFocus();
            mWebView.setVisibility(View.GONE);
            mWebView.destroy();
        }
        // The flags are reset even when no view existed. The error title stays until the next
        // WebView_Create, and tempvar1 = 1 marks completion.
        isWebViewCreated = 0;
        isWebViewVisible = 0;
        isWebViewLoaded = 0;
        WebView_Title = "GMSWebview: Error No Webview Found";
        tempvar1 = 1;
    }


    public void WebViewHide()
    {
        // 0 shows the view and 1 hides it, and only when a view exists. Focus is cleared before
        // hiding, and tempvar1 is set back to 2 in every case.
        if ((isWebViewCreated > 0) & (tempvar1 == 0.0))
        {
                mWebView.setVisibility(View.VISIBLE);
                isWebViewVisible = 1;
                mWebView.requestLayout();
        }else  if ((isWebViewCreated > 0) & (tempvar1 == 1.0))
            {
                mWebView.clearFocus();
                mWebView.setVisibility( View.INVISIBLE);
                isWebViewVisible = 0;
            }
            tempvar1 = 2;
    }
    public void WebViewGetVisible()
    {
        // Answers 1 only for a created view that is VISIBLE; INVISIBLE or GONE both give 0.
        if (isWebViewCreated <= 0)
            {
                tempvar1 = 0;
            } else if (mWebView.getVisibility() == View.VISIBLE)
            {
                tempvar1 = 1;
            } else 
                tempvar1 = 0;
    }
       

    public void WebViewGoto()
    {
        if ((isWebViewCreated > 0) & (tempvar2 != ""))
            {
                // Cleared before loading so WebView_IsLoaded reports 0 until onPageFinished. The
                // URL is kept in WebView_URL, which shouldOverrideUrlLoading compares against.
                isWebViewLoaded = 0;
                WebView_URL = tempvar2;
                mWebView.loadUrl(WebView_URL);

            }
    }


    public void WebViewSetHTML()
    {
        if ((isWebViewCreated > 0) & (tempvar2 != ""))
            {
                isWebViewLoaded = 0;
                // loadData treats the string as a text/html document, with null passed for the
                // encoding.
                mWebView.loadData(tempvar2, "text/html", null);
            }
            // Cleared whether or not anything was loaded.
            tempvar2 = "";
    }

    public void WebViewMove()
    {
        if (isWebViewCreated > 0)
            {
                // This local shadows the static webviewparams. Width, height and both margins come
                // from the stored fields, so a move keeps the size; WebViewResize does the same,
                // so a resize keeps the position.
                LinearLayout.LayoutParams webviewparams = new LinearLayout.LayoutParams(WebView_Width, WebView_Height);
                webviewparams.leftMargin = WebView_X;
                webviewparams.topMargin = WebView_Y;

                mWebView.setLayoutParams(webviewparams);
                mWebView.requestLayout();
            }
    }

    public void WebViewResize()
    {
        if (isWebViewCreated > 0)
            {
                LinearLayout.LayoutParams webviewparams = new LinearLayout.LayoutParams(WebView_Width, WebView_Height);
                webviewparams.leftMargin = WebView_X;
                webviewparams.topMargin = WebView_Y;

                mWebView.setLayoutParams(webviewparams);
                mWebView.requestLayout();
            }
    }

    public void WebViewReload()
    {
        if (isWebViewCreated > 0)
            {
            mWebView.reload();
            }
    }

    public void WebViewZoomIn()
    {
        // Unlike most posted methods there is no isWebViewCreated check, so mWebView must already
        // exist; the same applies to WebViewZoomOut, WebViewZoom and WebViewSetInitialScale.
        mWebView.zoomIn();
    }
    public void WebViewZoomOut()
    {
        mWebView.zoomOut();
    }
    public void WebViewZoom()
    {
        // tempvar1 is the amount that WebView_Zoom clamped, read when this task runs.
        mWebView.zoomBy((float) tempvar1);
    }

    public void WebViewSetInitialScale()
    {

        mWebView.setInitialScale(initialscale);

    }

    public void WebViewNavigate()
    {
        
        // back and forward move only when history allows it; any other word does nothing. Home
        // loads WebView_Home and clears the loaded flag.
        if ((isWebViewCreated > 0) & (tempvar2 != ""))
            {
                if (tempvar2.equals("back"))
                {
                    if (mWebView.canGoBack())
                    {
                        mWebView.goBack();
                    }
                } else if (tempvar2.equals("forward"))
                {
                    if (mWebView.canGoForward())
                    {
                        mWebView.goForward();
                    }
                } else if (tempvar2.equals("home"))
                {
                    isWebViewLoaded = 0;
                    WebView_URL = WebView_Home;
                    mWebView.loadUrl(WebView_URL);
                }
            }
            // Written whatever happened above, which releases the wait in WebView_Navigate.
            tempvar2 = "2";
    }

    public void WebViewGetURL()
    {
        if (isWebViewCreated > 0)
            {
                String url = mWebView.getUrl();
                tempvar2 = url == null ? "" : url;
            } else 
            
                tempvar2 = "";
    }


    /**
     * When the view already exists, it is shown again with the new URL and the call returns 998.
     * Otherwise the view is built in a posted task. In that case the return value is whatever
     * tempvar1 holds when the method returns, which may be the value before the task sets 2 or 3.
     */
    public  double WebView_Create(String URL, double width, double height, double x, double y)
    {
        WebView_URL = URL;
        WebView_Width = (int) width;
        WebView_Height = (int) height;
        WebView_X = (int) x;
        WebView_Y = (int) y;
        WebView_Title = "Loading Please Wait..";
        isWebViewLoaded = 0;

        if (isWebViewCreated > 0)
        {
            viewHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.loadUrl(WebView_URL);
                }
            });
            tempvar1 = 998; // signals the view existed: shown again and the URL loaded
        } else 
        {
            viewHandler.post(new Runnable() {
                @Override
                public void run() {

                    // A width of 0 becomes the full display width; a height of 0 is kept as is.
                    if (WebView_Width == 0)
                    {
                        WebView_Width = activity.getWindowManager().getDefaultDisplay().getWidth();
                    }

                    webViewLayout = new LinearLayout(activity);

                    webViewLayout.setOrientation(LinearLayout.VERTICAL);
                    // The outer layout fills vg; params1 sizes and places the WebView inside it.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(WebView_Width, WebView_Height);
                    // An x of 999 ignores both offsets and sets tempvar1 to 2. Otherwise x and y
                    // become left and top margins and tempvar1 is 3. For example, x = 50, y = 80
                    // gives margins 50 and 80 and result 3.
                    if (WebView_X == 999)
                    {
                        tempvar1 = 2;
                        params1.bottomMargin = 0;
                        params1.leftMargin = 0;
                    } else 
                    {
                        tempvar1 = 3;
                        params1.leftMargin = WebView_X;
                        params1.topMargin = WebView_Y;
                    }


                    rootView.setFocusable(true);
                    rootView.setFocusableInTouchMode(true);
                    
                    mWebView = new WebView(activity);
                    final CookieManager cookie = CookieManager.getInstance();
                    cookie.setAcceptCookie(enablecookies);
                    cookie.setAcceptThirdPartyCookies(mWebView, enablecookies);
                    // JavaScript and zoom are on for every view built here. The cache option picks
                    // LOAD_DEFAULT or LOAD_NO_CACHE.
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.getSettings().setSupportZoom(true);
                    if (enablecache)
                    {
                        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                      
                    } else 
                    {
                        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                     
                    }


                    mWebView.setVerticalScrollBarEnabled(enablescrollbars);
                    mWebView.setHorizontalScrollBarEnabled(enablescrollbars);
                    mWebView.setInitialScale(initialscale);
                    mWebView.getSettings().setUseWideViewPort(true);

                    // A transparent background is paired with a software layer.
                    if (SetTransparent)
                    {
                        mWebView.setBackgroundColor(Color.TRANSPARENT);
                            mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                    }



                    // Scroll Listener
                    mWebView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // 20 is compared with raw event coordinates, so the threshold is
                                // in pixels. A touch that lifts within 20 of where it went down on
                                // both axes counts as a tap.
                                MOVE_THRESHOLD_DP = 20F ;

                                switch( event.getAction() ) {

                                    case MotionEvent.ACTION_DOWN:
                                        mDownPosX = event.getX();
                                        mDownPosY = event.getY();
                                        break;

                                    case MotionEvent.ACTION_UP:
                                        mUpPosX = event.getX();
                                        mUpPosY = event.getY();
                                        if (Math.abs(mUpPosX - mDownPosX) < MOVE_THRESHOLD_DP
                                                && Math.abs(mUpPosY - mDownPosY) < MOVE_THRESHOLD_DP ) {

                                            if (isWebViewLoaded == 1)
                                            {

                                            }

                                        }
                                        break;
                                }
                                // Returning false leaves the touch to the WebView. With scrolling
                                // off, only ACTION_MOVE is consumed, so drags are blocked while
                                // taps and lifts still reach the page.
                                if (enablescrolling)
                                {
                                    return false;
                                } else 
                                {
                                    return event.getAction() == MotionEvent.ACTION_MOVE;
                                }
                            }

                        });


                    mWebView.loadUrl(WebView_URL);
                                    mWebView.setWebViewClient(new WebViewClient() {
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    WebView_Title = "GMSWebview Please Wait...";
                                    if (!url.equals(WebView_URL) & isWebViewLoaded == 1 & openlinksexternally == 1 &
                                            !url.contains("android_asset") & !(containsIgnoreCase(url, "mobioffers.php") |
                                            (containsIgnoreCase(url, "php?ref=") |
                                            containsIgnoreCase(url, "php?app=")) & containsIgnoreCase(url, "php/mob"))
                                        )
                                    {
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        activity.startActivity(i);
                                        // Returning true stops the WebView from loading the URL
                                        // itself; returning false lets it load in place.
                                        return true;
                                    } else 
                                    {
                                        return false;
                                    }
                                }
                                public void onPageFinished(WebView view, String url)
                                {
                                    // onPageFinished fills the title and loaded flag that
                                    // WebView_GetTitle and WebView_IsLoaded return.
                                    WebView_Title = view.getTitle();
                                    isWebViewLoaded = 1;
                                }
                                public void onPageStarted(WebView view, String url, Bitmap favicon)
                                {
                                    isWebViewLoaded = 0;
                                    WebView_Title = "GMSWebview Loading...";
                                }
                            });

                            // The flags are set inside the posted task, so WebView_IsCreated
                            // reports 0 until this task has run.
                            isWebViewCreated = 1;
                            isWebViewVisible = 1;
                            vg.addView(webViewLayout, params);
                            webViewLayout.addView(mWebView, params1);

                }

            });
        }


        return tempvar1;
    }

}
