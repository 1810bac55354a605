/*
 * Stand-in for the cocos2d-x engine's Java side (not rebuilt): the game surface of the layout.
 * It takes a renderer but starts no GL thread, so nothing is drawn on it.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
    }
}
