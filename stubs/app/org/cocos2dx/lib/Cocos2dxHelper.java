/*
 * Stand-in for the cocos2d-x engine's Java side (not rebuilt): the helper that the engine is
 * initialised through. There is no engine behind it, so init has nothing to set up.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {

    public static void init(Context context, Cocos2dxActivity activity) {
    }
}
