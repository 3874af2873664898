/*
 * Lets the tween engine read and write CameraData fields, either the position as two values or the
 * zoom as one.
 */
package com.tordevia.stranger.camera;

import aurelienribon.tweenengine.TweenAccessor;

public class CameraTweenAccessor implements TweenAccessor<CameraData> {

	public static final int POSITION = 0;
	public static final int ZOOM     = 1;

	@Override
    public int getValues(CameraData target, int tweenType, float[] returnValues) {
        switch (tweenType) {
            case POSITION:
                returnValues[0] = target.positionX;
                returnValues[1] = target.positionY;
                // The returned count tells the engine how many entries of returnValues are in use;
                // unknown tween types report 0.
                return 2;
            case ZOOM:
            	returnValues[0] = target.zoom;
                return 1;
            default:
            	return 0;
        }
    }

	@Override
    public void setValues(CameraData target, int tweenType, float[] newValues) {
        switch (tweenType) {
            case POSITION:
                target.positionX = newValues[0];
                target.positionY = newValues[1];
                break;
            case ZOOM:
            	target.zoom = newValues[0];
            	break;
        }
    }
}
