/*
 * Stand-in for the cocos2d-x engine's Java side (not rebuilt): the renderer that draws the
 * game's scenes. It draws nothing.
 */
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
}
