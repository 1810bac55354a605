/*
 * Stand-in for the cocos2d-x engine's Java side (not rebuilt): a handler on the thread that
 * creates it, which the game uses to run work on the UI thread.
 */
package org.cocos2dx.lib;

import android.os.Handler;

public class Cocos2dxHandler extends Handler {

    /**
     * Ignores the activity, unlike cocos2d-x's.
     */
    public Cocos2dxHandler(Cocos2dxActivity activity) {
    }
}
