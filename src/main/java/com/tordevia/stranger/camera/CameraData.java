/*
 * Mutable camera position and zoom for tweens to animate; zoom starts at 1.
 */
package com.tordevia.stranger.camera;

public class CameraData {
    public float positionX;
    public float positionY;
    public float zoom = 1f;
}
