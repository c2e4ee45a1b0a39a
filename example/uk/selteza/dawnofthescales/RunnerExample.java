package uk.selteza.dawnofthescales;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the game runner: starts RunnerActivity, creates one WebViewEmbed and, as the game thread,
 * calls the WebView_* functions named in the calls file (-Dcalls=FILE), one a frame.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = RunnerExample.Browser.class)
public class RunnerExample {

    /** The browser's part that Robolectric's WebView leaves out: page callbacks and history. */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        @Override
        @Implementation
        protected void loadUrl(String url) {
            // Robolectric's WebView only records the URL. Firing the client's start and finish
            // callbacks here lets the extension see a fully loaded page.
            performSuccessfulPageLoadClientCallbacks();
            // This entry is what WebView_Navigate back and forward move through.
            pushEntryToHistory(url);
            super.loadUrl(url);
        }

        @Override
        @Implementation
        protected void loadData(String data, String mimeType, String encoding) {
            // HTML loads get the page callbacks but add no history entry.
            performSuccessfulPageLoadClientCallbacks();
            super.loadData(data, mimeType, encoding);
        }
    }

    /** Starts the runner's activity on the UI thread, as the runner does before any call. */
    public static void startRunner() {
        // The activity is posted rather than built here, because this thread plays the game
        // thread. The frame lets the UI thread run it, so CurrentActivity and ViewHandler are set
        // before any call.
        new Handler(getMainLooper()).post(() -> Robolectric.buildActivity(RunnerActivity.class).setup());
        frame();
    }

    /** One frame: the UI thread runs what was posted and the clock moves 16 ms. */
    public static void frame() {
        // 16 ms is one frame at 60 per second; tasks due by then run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Runs a task on the UI thread and returns its answer. */
    public static <T> T onUiThread(java.util.concurrent.Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        new Handler(getMainLooper()).post(future);
        frame();
        // get() waits for the task, and a throw inside it comes back as an ExecutionException.
        return future.get();
    }

    /** A tapped link: what the view's client answers, and the Intent that the activity started. */
    public static String link(String url) throws Exception {
        WebView view = WebViewEmbed.mWebView;
        boolean taken = onUiThread(() -> shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        // getNextStartedActivity takes the Intent off the queue, so a link that started nothing
        // shows null.
        return "override " + taken + ", started " + shadowOf(WebViewEmbed.activity).getNextStartedActivity();
    }

    /** One touch event, dispatched to the view on the UI thread: whether the view took it. */
    public static boolean touch(int action, float x, float y) throws Exception {
        WebView view = WebViewEmbed.mWebView;
        long now = SystemClock.uptimeMillis();
        return onUiThread(() -> view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0)));
    }

    /** A finger goes down, moves and lifts on the view: whether the move was taken by it. */
    public static boolean drag(float x1, float y1, float x2, float y2) throws Exception {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        boolean taken = touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
        return taken;
    }

    /** Calls the function that the line names, as the runner calls an extension by name. */
    public static Object call(WebViewEmbed extension, String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        // The first public method with that name is used; the word count is not checked against
        // its parameters.
        for (Method method : WebViewEmbed.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[0])) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // A String last parameter takes the whole rest, spaces included, so
                // "WebView_SetHTML <p>hello there</p>" passes the HTML whole.
                String[] next = i == types.length - 1 && types[i] == String.class
                        ? new String[] {rest} : rest.split(" ", 2);
                // Only String and double parameters are read. A missing number hands parseDouble
                // an empty word, which throws.
                args[i] = types[i] == String.class ? next[0] : Double.parseDouble(next[0]);
                rest = next.length > 1 ? next[1] : "";
            }
            return method.invoke(extension, args);
        }
        throw new IllegalArgumentException("no function " + words[0]);
    }

    @Test
    public void run() throws Exception {
        startRunner();
        WebViewEmbed extension = new WebViewEmbed();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // link and drag split on single spaces, so a double space gives an empty word that
            // fails to parse.
            String[] words = line.split(" ");
            Object result;
            if (words[0].equals("link")) {
                result = link(words[1]);
            } else if (words[0].equals("drag")) {
                result = drag(Float.parseFloat(words[1]), Float.parseFloat(words[2]),
                        Float.parseFloat(words[3]), Float.parseFloat(words[4])) ? "move taken" : "move let through";
            } else {
                result = call(extension, line);
            }
            System.out.println(line + " -> " + result);
            // The frame lets the UI thread run what the call posted before the next line.
            frame();
        }
    }
}
