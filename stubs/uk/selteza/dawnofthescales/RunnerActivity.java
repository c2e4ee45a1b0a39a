// Stand-in for the game runner's activity, a host that is not part of this project: it shows the
// runner's screen and hands the extension the activity and a Handler on the UI thread.
package uk.selteza.dawnofthescales;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class RunnerActivity extends Activity {
    public static Activity CurrentActivity;
    public static Handler ViewHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        CurrentActivity = this;
        ViewHandler = new Handler(Looper.getMainLooper());
    }
}
