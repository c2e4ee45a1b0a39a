// Stand-in for the game runner's drawing view, a host that is not part of this project: the
// runner draws the game in it; here it only takes its place in the layout.
package uk.selteza.dawnofthescales;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class DemoGLSurfaceView extends GLSurfaceView {
    public DemoGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
