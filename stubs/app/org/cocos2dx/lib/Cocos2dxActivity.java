/*
 * Stand-in for the cocos2d-x engine's Java side (not rebuilt): the activity that the game's
 * activities extend. No renderer and no GL thread; the native engine is not loaded by it.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Empty, unlike cocos2d-x's, whose onCreate starts the engine.
 */
public abstract class Cocos2dxActivity extends Activity {
}
