/*
 * Moves a flipped Newton skeleton around the yard by driving the enclosing group with scene2d
 * actions. findsYou and goOut start him just off the left edge of the current camera view and walk
 * him along, while confontedYou walks him by an offset; each sequence runs the caller's runnables
 * at fixed points. Scale is redirected to the skeleton for both reads and writes, so scale actions
 * on the group act on the skeleton. reset restores the starting pose and position.
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.Callback;

/* Newton - yard */
public class NewtonYardActor extends Group implements Disposable {
    public SpineActor mCurrent;

    public NewtonYardActor() {
        TextureAtlas coreAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/newton.atlas");

        setPosition(800, 520);

        mCurrent = new SpineActor("spine/newton/newton.skel", "static", 0.5f, true, coreAtlas);
        mCurrent.setFlipX(true);

        addActor(mCurrent);
    }

    public void reset() {
        mCurrent.setAnimation("static", false);
        setPosition(800, 520);
    }

    public void talk(float duration) {
        mCurrent.clearActions();
        // Talk plays on track 1 and loops until the delayed stopTalk replaces it with talk-stop.
        mCurrent.setAnimation(1, "talk", true);
        mCurrent.addAction(Actions.delay(duration, Actions.run(new Runnable() {
            @Override
            public void run() {
                stopTalk();
            }
        })));
    }

    public void stopTalk() {
        mCurrent.clearActions();
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    public void findsYou(float x, float y, float duration, final Runnable onFinish) {
        Stage stage = getStage();
        Camera camera = stage.getCamera();
        float rightOffset = -150;
        // Starts 150 left of the view's left edge: a camera at x 1500 with width 1280 gives an
        // edge of 860, so the group starts at 710, y 450.
        setPosition(camera.position.x - camera.viewportWidth / 2 + rightOffset, 450);
        mCurrent.setAnimation("walk", true);

        // After a one-second pause he walks to (x, y) over duration, switches to a looping static
        // pose, then calls onFinish.
        addAction(Actions.sequence(Actions.delay(1.0F), Actions.moveTo(x, y, duration), Actions.run(new Runnable() {
            @Override
            public void run() {
                mCurrent.setAnimation("static", true);
            }
        }), Actions.run(onFinish)));
    }

    public void confontedYou(float x, float y, float duration, final Runnable onFinish) {
        mCurrent.setAnimation("walk", true);
        // This is a relative move: x and y are offsets from the group's current position, not a
        // target.
        addAction(Actions.sequence(Actions.moveBy(x, y, duration), Actions.run(new Runnable() {
            @Override
            public void run() {
                mCurrent.setAnimation("static", false);
            }
        }), Actions.run(onFinish)));
    }

    public void goOut(final Runnable onWalkedAway, final Runnable onExit) {
        Stage stage = getStage();
        Camera camera = stage.getCamera();
        float rightOffset = -150;
        float leftBorder = camera.position.x - camera.viewportWidth / 2;

        mCurrent.setAnimation("walk", true);
        setPosition(leftBorder + rightOffset, 450);
        // Walks to x 2300, then to (2950, 610) while shrinking to 0.8, calls onWalkedAway, then
        // walks to (3600, 100) while shrinking to 0.65, calls onExit and finally detaches this
        // group from its parent.
        addAction(Actions.sequence(
                Actions.delay(1.0F),
                Actions.moveTo(2300, 450, 2.5F),
                Actions.parallel(Actions.moveTo(2950, 610, 2), Actions.scaleTo(0.8F, 0.8F, 2)),
                Actions.run(onWalkedAway),
                Actions.parallel(Actions.moveTo(3600, 100, 2), Actions.scaleTo(0.65F, 0.65F, 2)),
                Actions.run(onExit),
                Actions.removeActor(this)
        ));
    }

    public void yelling(Callback<String> callback) {
        mCurrent.setAnimation("yelling", false, callback);
    }

    /**
     * Scale reads and writes both go to the skeleton, so a scaleTo on the group starts from and
     * updates the skeleton's scale; these calls leave the group's own scale fields untouched.
     */
    @Override
    public void setScale(float scaleX, float scaleY) {
        mCurrent.setScale(scaleX, scaleY);
    }

    @Override
    public float getScaleX() {
        return mCurrent.getScaleX();
    }

    @Override
    public float getScaleY() {
        return mCurrent.getScaleY();
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
