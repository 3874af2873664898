/*
 * Builds the fair man's Spine skeleton inside a scene2d group and switches it between an idle
 * cycle, timed talking and a lasting loser state. The constructor's complete-event listener and
 * doIdle form the idle loop together: doIdle adds idle-1 then idle-2, and the listener calls
 * doIdle again when idle-2 or laugh completes. talk schedules a delayed doIdle as a scene2d action
 * on the skeleton, and stopTalk or a later talk cancels it through clearActions. Once angryAndLost
 * or doIdleLoser sets mHasLost, idling and talking use the loser animations from then on.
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

public class FairmanActor extends Group implements Disposable {

    public SpineActor mCurrent;
    /**
     * Set by angryAndLost and doIdleLoser and never cleared in this class; it switches doIdle to
     * idle-loser and talk to talk-lose.
     */
    private boolean mHasLost = false;

    public FairmanActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/fairman.atlas");
        setSize(500, 550);
        // The size is set first because Align.bottom treats x as the horizontal centre: with width
        // 500 the group's left edge lands at 1250 - 250 = 1000 and its bottom at 400.
        setPosition(1250, 400, Align.bottom);
        // Mix entries pair a from-animation with a to-animation and a value of 0.5, covering
        // switches between idle and talk in both moods.
        Array<AnimationMix> array = new Array<>();
        array.add(new AnimationMix("idle-1", "talk", 0.5f));
        array.add(new AnimationMix("idle-2", "talk", 0.5f));
        array.add(new AnimationMix("talk", "idle-1", 0.5f));
        array.add(new AnimationMix("idle-loser", "talk", 0.5f));
        array.add(new AnimationMix("talk", "idle-loser", 0.5f));
        mCurrent = new SpineActor("spine/beethoven/fairman.skel", "idle-1", 0.65f, true, array, atlas);
        // Puts the skeleton at the horizontal middle of the 500-wide group, x = 250.
        mCurrent.setX(getWidth() / 2);

        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                String name = mCurrent.getAnimationName();
                if ("complete".equals(event)) {
                    if ("idle-2".equals(name) || "laugh".equals(name)) {
                        doIdle();
                    }
                }
            }
        });

        addActor(mCurrent);

        doIdle();
    }

    public void doIdle() {
        // Drops any pending delayed doIdle left by talk; this method only adds animations and
        // never calls setAnimation.
        mCurrent.clearActions();
        if (!mHasLost) {
            mCurrent.addAnimation("idle-1", false, 0);
            mCurrent.addAnimation("idle-2", false, 0);
        } else {
            mCurrent.addAnimation("idle-loser", true, 0);
        }
    }

    public void talk(float duration) {
        mCurrent.clearActions();
        if (mHasLost) {
            mCurrent.setAnimation("talk-lose", true);
        } else {
            mCurrent.setAnimation("talk", true);
        }
        // The delay lives on mCurrent, so a later talk or stopTalk that clears its actions cancels
        // this return to idle.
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

    public void angryAndLost() {
        mHasLost = true;
        // mHasLost is set before giving-ticket plays once, so any talk that follows uses
        // talk-lose; idle-loser is added after giving-ticket, set to loop.
        mCurrent.setAnimation("giving-ticket", false);
        mCurrent.addAnimation("idle-loser", true, 0);
    }

    public void doIdleLoser() {
        mHasLost = true;
        mCurrent.setAnimation("idle-loser", true);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
