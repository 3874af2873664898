/*
 * Sets up Ingo's skeleton with mixes into and out of talk, runs a three-step idle cycle and lets
 * callers talk for a fixed time or stop early. doIdle plays idle-1 and then adds idle-2 and
 * idle-3, and the listener calls doIdle again when idle-3 completes, which keeps the cycle going.
 * The delayed doIdle from talk is a scene2d action on mCurrent, so stopTalk or a new talk cancels
 * it with clearActions before returning to idle or restarting the timer.
 */
package com.tordevia.stranger.ui.beethoven;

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

public class IngoActor extends Group implements Disposable {

    public SpineActor mCurrent;

    public IngoActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/ingo.atlas");
        setSize(220, 500);
        // Width 220 is set first, which gives a left edge of 1600 - 110 = 1490 under Align.bottom.
        setPosition(1600, 220, Align.bottom);
        Array<AnimationMix> array = new Array<>();
        // Each idle step has a mix into talk, but only talk to idle-1 has a mix back, matching
        // doIdle always restarting at idle-1.
        array.add(new AnimationMix("idle-1", "talk", 0.5f));
        array.add(new AnimationMix("idle-2", "talk", 0.5f));
        array.add(new AnimationMix("idle-3", "talk", 0.5f));
        array.add(new AnimationMix("talk", "idle-1", 0.5f));
        mCurrent = new SpineActor("spine/beethoven/ingo.skel", "idle-1", 0.65f, false, array, atlas);
        mCurrent.setX(getWidth() / 2);

        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                String name = mCurrent.getAnimationName();
                if ("complete".equals(event)) {
                    // Only the last idle step restarts the cycle; completion of idle-1 or idle-2
                    // does nothing here.
                    if ("idle-3".equals(name)) {
                        doIdle();
                    }
                }
            }
        });

        addActor(mCurrent);

        doIdle();
    }

    public void doIdle() {
        mCurrent.setAnimation("idle-1", false);
        mCurrent.addAnimation("idle-2", false, 0);
        mCurrent.addAnimation("idle-3", false, 0);
    }

    public void talk(float duration) {
        mCurrent.clearActions();
        mCurrent.setAnimation("talk", true);
        mCurrent.addAction(Actions.delay(duration, Actions.run(new Runnable() {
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

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
