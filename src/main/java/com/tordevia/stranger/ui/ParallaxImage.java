/*
 * Image drawn through its own view matrix so it moves at a fraction of the stage camera's
 * movement. draw looks from the camera position scaled by mRatioX and mRatioY along the camera's
 * direction, multiplies the camera projection by that view, draws with the result, then restores
 * the batch's earlier projection.
 */
package com.tordevia.stranger.ui;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class ParallaxImage extends Image {

    private float mRatioX = 1, mRatioY = 1;

    private Matrix4 parallaxCombined = new Matrix4();

    private Matrix4 parallaxView = new Matrix4();

    private Matrix4 prevMatrix = new Matrix4();

    private Vector3 tmp = new Vector3();

    private Vector3 tmp2 = new Vector3();

    public ParallaxImage(TextureRegion region) {
        super(region);
    }

    public ParallaxImage(TextureRegion region, float ratioX, float ratioY) {
        super(region);

        this.mRatioX = ratioX;
        this.mRatioY = ratioY;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        final Camera cam = getStage().getCamera();
        cam.update();

        tmp.set(cam.position);
        // Example: ratio 0.5 with the camera at x=400 views from x=200, so the image shifts half
        // as far as the stage; ratio 1 matches the stage.
        tmp.x *= mRatioX;
        tmp.y *= mRatioY;
        parallaxView.setToLookAt(tmp, tmp2.set(tmp).add(cam.direction), cam.up);
        parallaxCombined.set(cam.projection);
        // The product is stored in parallaxCombined, giving projection times view.
        Matrix4.mul(parallaxCombined.val, parallaxView.val);

        prevMatrix = batch.getProjectionMatrix().cpy();

        batch.setProjectionMatrix(parallaxCombined);

        super.draw(batch, parentAlpha);

        batch.setProjectionMatrix(prevMatrix);

    }

}
