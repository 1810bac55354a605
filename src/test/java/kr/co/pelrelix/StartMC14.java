package kr.co.pelrelix;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric: the manifest's launcher intent is resolved and its activity
 * started as Android starts it. Run alone with: mvn -q test -Dtest=StartMC14
 */
@RunWith(RobolectricTestRunner.class)
public class StartMC14 {

    /** Starts the launcher activity (MC14) through create, start and resume. */
    static MC14 start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry, so the test starts whatever activity the
        // manifest names.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast fails if the launcher is not MC14; setup runs create, start and resume as
        // Android would.
        return (MC14) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void startsOnTheGameSurface() throws Exception {
        MC14 mc14 = start();
        Object surface = mc14.findViewById(R.id.game_gl_surfaceview);
        System.out.println("Started " + mc14.getComponentName().flattenToShortString() + " showing " + surface);
        assertTrue(surface instanceof Cocos2dxGLSurfaceView);
    }
}
