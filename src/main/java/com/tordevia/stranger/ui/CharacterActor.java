/*
 * Group that hands acting, drawing, position, bounds and hit testing to the SpineActor in
 * mCurrent, plus an optional shadow Image kept centred on that actor. act moves the shadow before
 * advancing it, and draw paints the shadow first so the character lands on top. mCurrent is used
 * without null checks, so it must be set before any of these run.
 */
package com.tordevia.stranger.ui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class CharacterActor extends Group {

    protected SpineActor mCurrent;
    protected Image mShadow;

    @Override
    public void act(float delta) {
        if (mShadow != null) {
            updateShadow();
            mShadow.act(delta);
        }

        mCurrent.act(delta);
    }

    @Override
    public Actor hit(float stageX, float stageY, boolean touchable) {
        if (touchable && getTouchable() != Touchable.enabled) return null;

        Vector2 stagePoint = new Vector2(stageX, stageY);

        // Offsets the point by the current actor's position and returns this group, not the child,
        // on any hit.
        if (mCurrent.hit(stagePoint.x - mCurrent.getX(), stagePoint.y - mCurrent.getY(), touchable) != null) {
            return this;
        } else {
            return null;
        }

    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (mShadow != null && mShadow.isVisible()) {
            mShadow.draw(batch, parentAlpha);
        }

        mCurrent.draw(batch, parentAlpha);
    }

    private void updateShadow() {
        // Example: a shadow 40 wide at scale 1.5 is placed 30 units left of the actor's x.
        mShadow.setPosition(mCurrent.getX() - (mShadow.getWidth() * mShadow.getScaleX()) / 2,
                mCurrent.getY() - (mShadow.getHeight() * mShadow.getScaleY()) / 2);
    }

    @Override
    public float getX() {
        return mCurrent.getX();
    }

    @Override
    public float getY() {
        return mCurrent.getY();
    }

    public Rectangle getBounds() { return mCurrent.getBounds();}

}
