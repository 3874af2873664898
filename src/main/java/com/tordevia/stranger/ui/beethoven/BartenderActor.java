/*
 * Drives the bartender's Spine skeleton inside a fixed-size group. It cycles idle animations and
 * switches to talk, drink-serving and receiving animations on request. The constructor builds the
 * skeleton with cross-fade mixes, registers a completion listener and starts the idle cycle. The
 * listener calls doIdle again whenever an idle-2 or idle-3 pass finishes, so the idle loop keeps
 * going with no outside calls. talk and receiving first play the matching "-end" animation if they
 * interrupt idle-2 or idle-3. talk also schedules its own return to idle through a delayed action
 * on the skeleton.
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

public class BartenderActor extends Group implements Disposable {

    public SpineActor mCurrent;

    /**
     * Picks the second idle animation in turn. It is false at construction, so the first doIdle
     * picks idle-3, the next picks idle-2, and so on.
     */
    private boolean switchIdle;

    public BartenderActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bartender.atlas");
        setSize(200, 300);
        // Align.bottom anchors the bottom centre at the given point, so the group's x becomes 906
        // - 100 = 806.
        setPosition(906, 521, Align.bottom);

        Array<AnimationMix> animationMixes = new Array<>();
        // Each mix blends the first animation into the second over 0.5 seconds, for example idle-2
        // easing into idle-2-end.
        animationMixes.add(new AnimationMix("idle-1", "talk", 0.5f));
        animationMixes.add(new AnimationMix("idle-2", "idle-2-end", 0.5f));
        animationMixes.add(new AnimationMix("idle-3", "idle-3-end", 0.5f));

        mCurrent = new SpineActor("spine/beethoven/bartender.skel", "idle-1",
                0.36f, true, animationMixes, atlas);
        // Puts the skeleton at the group's horizontal middle, which is 100 for a width of 200.
        mCurrent.setX(getWidth() / 2);

        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String data) {
                String currentAnim = mCurrent.getAnimationName();

                if ("complete".equals(data)) {
                    if ("idle-2".equals(currentAnim)
                            || "idle-3".equals(currentAnim)) {
                        doIdle();
                    }
                }
            }
        });

        addActor(mCurrent);
        doIdle();
    }

    public void doIdle() {
        String idleAnim = switchIdle ? "idle-2" : "idle-3";
        switchIdle = !switchIdle;
        mCurrent.setAnimation("idle-1", false);
        mCurrent.addAnimation(idleAnim, false, 0);
    }

    public void talk(float delay) {
        mCurrent.clearActions();
        // The current name is read before anything changes, so an interrupted idle-2 or idle-3 can
        // finish with its own ending pose before talk loops.
        String currentAnim = mCurrent.getAnimationName();
        if ("idle-2".equals(currentAnim)) {
            mCurrent.setAnimation("idle-2-end", false);
            mCurrent.addAnimation("talk", true, 0);
        } else if ("idle-3".equals(currentAnim)) {
            mCurrent.setAnimation("idle-3-end", false);
            mCurrent.addAnimation("talk", true, 0);
        } else {
            mCurrent.setAnimation("talk", true);
        }

        // Clearing actions above cancels any earlier pending return, so only the latest talk's
        // delay ends the talk.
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

    public void giveDrink(String drinkAnimation, Callback<String> callback) {
        mCurrent.setAnimation(drinkAnimation, false, callback);
    }

    public void receiving() {
        String currentAnim = mCurrent.getAnimationName();
        if ("idle-2".equals(currentAnim)) {
            mCurrent.setAnimation("idle-2-end", false);
            mCurrent.addAnimation("receiving", false, 0);
        } else if ("idle-3".equals(currentAnim)) {
            mCurrent.setAnimation("idle-3-end", false);
            mCurrent.addAnimation("receiving", false, 0);
        } else {
            mCurrent.setAnimation("receiving", false);
        }
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
