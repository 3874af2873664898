/*
 * Runs the doorman's Spine skeleton through an idle cycle that alternates idle-2 and idle-3, a
 * looping talk that returns to idle after a delay, and a step-back move. The completion listener
 * calls doIdle again after idle-2, idle-3 or step-back. doIdle posts its animation change to the
 * application thread instead of applying it inside the listener. setScale is overridden to forward
 * to the skeleton, so scaling the group, including through scale actions, resizes only the
 * skeleton and leaves the group's own scale unchanged.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.model.AnimationMix;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.Callback;

public class DoormanActor extends Group implements Disposable {

    public SpineActor mCurrent;

    public boolean switchIdle;

    public DoormanActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/doorman.atlas");
        setSize(320, 420);
        setPosition(1250, 450, Align.bottom);

        Array<AnimationMix> mixAnims = new Array<>();
        // These mixes blend each idle variant into talk, and talk back into idle, over 0.5
        // seconds.
        mixAnims.add(new AnimationMix("idle", "talk", 0.5f));
        mixAnims.add(new AnimationMix("idle-2", "talk", 0.5f));
        mixAnims.add(new AnimationMix("idle-3", "talk", 0.5f));
        mixAnims.add(new AnimationMix("talk", "idle", 0.5f));

        mCurrent = new SpineActor("spine/beethoven/doorman.skel", "idle", 0.33f, true,
                mixAnims, atlas);
        mCurrent.setX(getWidth() / 2);
        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String data) {
                String currentAnim = mCurrent.getAnimationName();

                if ("complete".equals(data)) {
                    if ("idle-2".equals(currentAnim)
                            || "idle-3".equals(currentAnim)
                            || "step-back".equals(currentAnim)) {
                        doIdle();
                    }
                }
            }
        });

        addActor(mCurrent);
        doIdle();
    }

    public void doIdle() {
        // The flag flips now but is read only when the posted runnable runs, so two calls made
        // before then both see the final value.
        switchIdle = !switchIdle;
        // Animation change is deferred to the next frame
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                String idleAnim = switchIdle ? "idle-2" : "idle-3";
                mCurrent.setAnimation("idle", false);
                mCurrent.addAnimation(idleAnim, false, 0);
            }
        });
    }

    public void talk(float delay) {
        mCurrent.clearActions();
        mCurrent.setAnimation("talk", true);

        mCurrent.addAction(Actions.delay(delay, Actions.run(new Runnable() {
            @Override
            public void run() {
                doIdle();
            }
        })));
    }

    public void stopTalk() {
        mCurrent.clearActions();
        doIdle();
    }

    public void stepBack() {
        // After 0.5 seconds the group rises 50 units while the forwarded scale eases from 1 to
        // 0.9. ScaleToAction starts from the group's own scale, which stays 1 because setScale is
        // overridden.
        addAction(Actions.sequence(
                Actions.delay(0.5f),
                Actions.parallel(
                        Actions.moveBy(0, 50, 0.5f),
                        Actions.scaleTo(0.9f, 0.9f, 0.5f))
        ));

        mCurrent.setAnimation("step-back", false);
    }

    public void setStepBack() {
        // This is the instant form of stepBack. The 50-unit lift is applied to the skeleton
        // instead of the group, and the 0.9 scale goes through the override below.
        mCurrent.setPosition(mCurrent.getX(), mCurrent.getY() + 50);
        setScale(0.9f, 0.9f);
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        mCurrent.setScale(scaleX, scaleY);
    }

    public boolean inCamera() {
        Camera camera = getStage().getCamera();
        // Returns true while the span from x minus half the skeleton width to x plus half the
        // group width overlaps the viewport horizontally. The actor must be on a stage.
        return getX() + getWidth() / 2 >= camera.position.x - camera.viewportWidth / 2 &&
                getX() - mCurrent.getWidth() / 2 <= camera.position.x + camera.viewportWidth / 2;

    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
