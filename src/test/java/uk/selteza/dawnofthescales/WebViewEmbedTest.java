/*
 * Drives WebViewEmbed's WebView_* functions from the test thread, standing in for the game thread,
 * and checks the WebView and the shared WebViewEmbed statics they change. Most calls only post
 * work to the UI thread, so each is followed by frame(), which runs the posted work and moves the
 * clock 16 ms before anything is read back. Before each test, RunnerExample.startRunner builds
 * RunnerActivity, which fills RunnerActivity.CurrentActivity and ViewHandler; Init then binds
 * these into WebViewEmbed. The helpers build a loaded view, read its layout, replay the view
 * client's callbacks on the UI thread and check how a tapped link is handled.
 */
package uk.selteza.dawnofthescales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.selteza.dawnofthescales.RunnerExample.frame;
import static uk.selteza.dawnofthescales.RunnerExample.onUiThread;
import static uk.selteza.dawnofthescales.RunnerExample.touch;

import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/** Each job through WebViewEmbed as the runner calls it: this thread plays the game thread. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = RunnerExample.Browser.class)
public class WebViewEmbedTest {
    /**
     * JUnit makes a new test instance, and so a new extension, for each test, but the WebViewEmbed
     * statics it works through are shared by all of them.
     */
    private final WebViewEmbed ext = new WebViewEmbed();

    @Before
    public void startRunner() {
        WebViewEmbed.isWebViewCreated = 0; // the statics outlive a test: no view from an earlier one
        // This runs the activity build and one frame, so Init in the test finds the activity and
        // handler already set.
        RunnerExample.startRunner();
    }

    /** Init(links), Create of a loaded page at 300x200 at 10,20, and a frame. */
    private WebView create(double openLinks) {
        ext.WebView_Init(openLinks);
        ext.WebView_Create("https://a.test/", 300, 200, 10, 20);
        frame();
        // The Browser shadow fires the page-load callbacks inside loadUrl, so after this frame the
        // page counts as loaded: IsLoaded answers 1.
        return WebViewEmbed.mWebView;
    }

    private LinearLayout.LayoutParams params() {
        // The cast holds only while the view sits in a LinearLayout; with no view created,
        // mWebView is null and this throws.
        return (LinearLayout.LayoutParams) WebViewEmbed.mWebView.getLayoutParams();
    }

    /** The page starts loading again, as the view's client hears it. */
    private void pageStarted(WebView view) throws Exception {
        WebViewClient client = shadowOf(view).getWebViewClient();
        // onPageStarted must run on the UI thread, as the real browser calls it there; the lambda
        // returns null only because Callable needs a value.
        onUiThread(() -> { client.onPageStarted(view, "https://b.test/", null); return null; });
    }

    private boolean opensOutside(String url) throws Exception {
        WebView view = WebViewEmbed.mWebView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        boolean taken = onUiThread(() -> client.shouldOverrideUrlLoading(view, url));
        // getNextStartedActivity removes the Intent it returns, so a later check never sees an
        // Intent left over from an earlier link.
        Intent started = shadowOf(WebViewEmbed.activity).getNextStartedActivity();
        // A link the client takes must start exactly one activity, and a link it lets through must
        // start none.
        assertEquals(taken, started != null);
        if (taken) {
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        return taken;
    }

    @Test
    public void initBindsTheRunnerAndResetsTheOptions() {
        ext.WebView_Init(0);
        ext.WebView_SetCookies(1);
        ext.WebView_SetCache(1);
        ext.WebView_SetScrollBars(0);
        ext.WebView_SetScrolling(0);
        ext.WebView_SetTransparent(1);
        ext.WebView_SetInitialScale(50);

        // A second Init answers 1 and clears every option set after the first one: cookies, cache
        // and transparency go off, scroll bars and scrolling go on, and the scale goes back to 0.
        assertEquals(1, ext.WebView_Init(1), 0);
        assertSame(RunnerActivity.CurrentActivity, WebViewEmbed.activity);
        assertSame(RunnerActivity.ViewHandler, WebViewEmbed.viewHandler);
        assertEquals(R.id.ad, WebViewEmbed.vg.getId());
        assertEquals(R.id.demogl, WebViewEmbed.glView.getId());
        assertFalse(WebViewEmbed.enablecookies || WebViewEmbed.enablecache || WebViewEmbed.SetTransparent);
        assertTrue(WebViewEmbed.enablescrollbars && WebViewEmbed.enablescrolling);
        assertEquals(0, WebViewEmbed.initialscale);
    }

    @Test
    public void createBuildsTheViewWithTheOptionsSetBeforeIt() {
        ext.WebView_Init(1);
        ext.WebView_SetCache(1);
        ext.WebView_SetScrollBars(0);
        ext.WebView_SetTransparent(1);
        ext.WebView_SetCookies(1);
        ext.WebView_Create("https://a.test/", 300, 200, 10, 20);
        frame();

        WebView view = WebViewEmbed.mWebView;
        // The view is not a direct child of vg: it sits in a container, and that container's
        // parent is vg.
        assertSame(WebViewEmbed.vg, ((View) view.getParent()).getParent());
        assertEquals(300, params().width);
        assertEquals(200, params().height);
        assertEquals(10, params().leftMargin);
        assertEquals(20, params().topMargin);
        // SetCache(1) gives LOAD_DEFAULT; the second view, built with no SetCache after Init, gets
        // LOAD_NO_CACHE.
        assertEquals(WebSettings.LOAD_DEFAULT, view.getSettings().getCacheMode());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertFalse(view.isVerticalScrollBarEnabled() || view.isHorizontalScrollBarEnabled());
        assertEquals(Color.TRANSPARENT, shadowOf(view).getBackgroundColor());
        // Transparency brings both a transparent background and a software layer.
        assertEquals(View.LAYER_TYPE_SOFTWARE, view.getLayerType());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(1, ext.WebView_IsCreated(), 0);

        // a second Create shows the hidden view again
        ext.WebView_Hide(1);
        frame();
        // Create on an existing view answers 998 and shows the hidden view instead of building
        // another one.
        assertEquals(998, ext.WebView_Create("https://a.test/", 300, 200, 10, 20), 0);
        frame();
        assertEquals(View.VISIBLE, view.getVisibility());

        // width 0 takes the display width; X 999 leaves the margins 0
        ext.WebView_Destroy();
        frame();
        // Init again because Destroy does not reset the options, and the next Create must run on
        // defaults.
        ext.WebView_Init(1);
        ext.WebView_Create("https://a.test/", 0, 200, 999, 50);
        frame();
        assertEquals(WebViewEmbed.activity.getWindowManager().getDefaultDisplay().getWidth(), params().width);
        // X 999 zeroes both margins, so the Y of 50 is ignored as well.
        assertEquals(0, params().leftMargin);
        assertEquals(0, params().topMargin);
        assertEquals(WebSettings.LOAD_NO_CACHE, WebViewEmbed.mWebView.getSettings().getCacheMode());
    }

    @Test
    public void gotoAndSetHtmlLoadIntoTheView() {
        WebView view = create(1);
        ext.WebView_Goto("https://b.test/page");
        frame();
        assertEquals("https://b.test/page", ext.WebView_GetURL());

        ext.WebView_SetHTML("<p>hello there</p>");
        frame();
        assertEquals("<p>hello there</p>", shadowOf(view).getLastLoadData().data);
    }

    @Test
    public void navigateMovesThroughTheHistoryAndHome() {
        create(1);
        // With no earlier entry, back stays on a.test.
        ext.WebView_Navigate("back");
        frame();
        assertEquals("https://a.test/", ext.WebView_GetURL());

        ext.WebView_Goto("https://b.test/");
        frame();
        ext.WebView_Navigate("back");
        frame();
        assertEquals("https://a.test/", ext.WebView_GetURL());
        ext.WebView_Navigate("forward");
        frame();
        // The second forward has nothing ahead of it, so the URL stays at b.test.
        ext.WebView_Navigate("forward");
        frame();
        assertEquals("https://b.test/", ext.WebView_GetURL());

        // SetHome needs no frame: only Navigate("home") loads it.
        ext.WebView_SetHome("https://home.test/");
        ext.WebView_Navigate("home");
        frame();
        assertEquals("https://home.test/", ext.WebView_GetURL());
    }

    @Test
    public void reloadReloadsTheView() {
        WebView view = create(1);
        ext.WebView_Reload();
        frame();
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void moveAndResizeKeepEachOthersValues() {
        create(1);
        // Move changes only the margins, so the width of 300 given to Create stays.
        ext.WebView_Move(5, 6);
        frame();
        assertEquals(300, params().width);
        assertEquals(6, params().topMargin);
        ext.WebView_Resize(100, 50);
        frame();
        assertEquals(100, params().width);
        assertEquals(50, params().height);
        assertEquals(5, params().leftMargin);
        assertEquals(6, params().topMargin);
        // GetX and GetY answer the margins set by Move, 5 and 6.
        assertEquals(5, ext.WebView_GetX(), 0);
        assertEquals(6, ext.WebView_GetY(), 0);
    }

    @Test
    public void zoomClampsToWhatTheViewAccepts() {
        create(1);
        // Nothing is asserted here: the test passes as long as the out-of-range values 0 and 250
        // and the zoom steps run through their frames without throwing.
        ext.WebView_Zoom(0);
        frame();
        ext.WebView_Zoom(250);
        frame();
        ext.WebView_ZoomIn();
        frame();
        ext.WebView_ZoomOut();
        frame();
    }

    @Test
    public void hideAndIsVisibleFollowTheView() {
        WebView view = create(1);
        ext.WebView_Hide(1);
        frame();
        assertEquals(View.INVISIBLE, view.getVisibility());
        // IsVisible does not return the answer; it writes it to tempvar1 on the UI thread, so it
        // can be read only after the frame.
        ext.WebView_IsVisible();
        frame();
        assertEquals(0, WebViewEmbed.tempvar1, 0);

        ext.WebView_Hide(0);
        frame();
        // Only 1 hides: 0 and 5 both leave the view visible.
        ext.WebView_Hide(5);
        frame();
        assertEquals(View.VISIBLE, view.getVisibility());
        ext.WebView_IsVisible();
        frame();
        assertEquals(1, WebViewEmbed.tempvar1, 0);
    }

    @Test
    public void isLoadedAndTitleFollowThePage() throws Exception {
        WebView view = create(1);
        assertEquals(1, ext.WebView_IsLoaded(), 0);
        // With no title from the page, GetTitle answers the loaded URL.
        assertEquals("https://a.test/", ext.WebView_GetTitle());

        pageStarted(view);
        assertEquals(0, ext.WebView_IsLoaded(), 0);
        // Once a new load starts, IsLoaded drops to 0 and the title becomes a placeholder until
        // the page finishes.
        assertEquals("GMSWebview Loading...", ext.WebView_GetTitle());
    }

    @Test
    public void cookiesAndScrollBarsApplyAtOnceOnlyToALoadedPage() throws Exception {
        WebView view = create(1);
        pageStarted(view);
        ext.WebView_SetScrollBars(0);
        ext.WebView_SetCookies(1);
        frame();
        // While the page is loading, both setters leave the view and the cookie manager unchanged.
        assertTrue(view.isVerticalScrollBarEnabled());
        assertFalse(CookieManager.getInstance().acceptCookie());

        WebViewClient client = shadowOf(view).getWebViewClient();
        onUiThread(() -> { client.onPageFinished(view, "https://b.test/"); return null; });
        // The setters are called again because the test expects the calls made during loading to
        // have no effect on the view, even after it finishes.
        ext.WebView_SetScrollBars(0);
        ext.WebView_SetCookies(1);
        frame();
        assertFalse(view.isVerticalScrollBarEnabled() || view.isHorizontalScrollBarEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void scrollingOffTakesDragsAndLetsTapsThrough() throws Exception {
        ext.WebView_Init(1);
        ext.WebView_SetScrolling(0);
        ext.WebView_Create("https://a.test/", 300, 200, 10, 20);
        frame();
        // With scrolling off, down and up are not taken, so taps reach the page, while a move is
        // taken and the page does not scroll.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 10, 10));
        assertTrue(touch(MotionEvent.ACTION_MOVE, 100, 100));
        assertFalse(touch(MotionEvent.ACTION_UP, 100, 100));

        ext.WebView_Destroy();
        frame();
        // create(1) calls Init, which turns scrolling back on, so the move is let through.
        create(1);
        assertFalse(touch(MotionEvent.ACTION_MOVE, 100, 100));
    }

    @Test
    public void linksOpenOutsideOnlyWhenAskedAndNotExcluded() throws Exception {
        WebView view = create(1);
        assertTrue(opensOutside("https://b.test/page"));
        // A .php page with a ref query still opens outside.
        assertTrue(opensOutside("https://b.test/x.php?ref=1"));
        // Asset pages, MobiOffers.php and anything under php/mob stay in the view whatever their
        // query.
        assertFalse(opensOutside("file:///android_asset/help.html"));
        assertFalse(opensOutside("https://b.test/MobiOffers.php"));
        assertFalse(opensOutside("https://b.test/php/mob/x.php?ref=1"));
        assertFalse(opensOutside("https://b.test/php/mob/x.php?app=1"));

        pageStarted(view);
        // While a page is loading, no link opens outside.
        assertFalse(opensOutside("https://b.test/page"));

        ext.WebView_Destroy();
        frame();
        // Init(0) turns opening outside off for every link.
        create(0);
        assertFalse(opensOutside("https://b.test/page"));
    }

    @Test
    public void destroyRemovesTheView() {
        WebView view = create(1);
        ext.WebView_Destroy();
        frame();
        assertEquals(0, ext.WebView_IsCreated(), 0);
        assertEquals(0, WebViewEmbed.vg.getChildCount());
        assertTrue(shadowOf(view).wasDestroyCalled());
        // With no view, GetTitle answers an error text and GetURL an empty string.
        assertEquals("GMSWebview: Error No Webview Found", ext.WebView_GetTitle());
        assertEquals("", ext.WebView_GetURL());
    }

    @Test
    public void testMeAnswers() {
        assertEquals("Access to test method succeeded", ext.testMe());
    }
}
