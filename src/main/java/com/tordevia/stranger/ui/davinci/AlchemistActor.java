/*
 * Shows the alchemist as one Spine actor inside a group and tracks in mFront whether he faces the
 * front or the side, so turn clips only play when the facing really changes. Talk, receive and
 * make-dye all leave him facing front without a turn clip; talk ends after its delay by turning
 * back to the side.
 */
package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.Callback;

public class AlchemistActor extends Group implements Disposable {
    private SpineActor mCurrent;
    // He works side-on behind the counter and turns to the front to talk or take things.
    private boolean mFront = false;

    public AlchemistActor() {
        TextureAtlas stateAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/alchemist.atlas");
        setSize(250, 400);
        // Behind the counter, above his hit spot (1100, 190).
        setPosition(1100, 430, Align.bottom);

        mCurrent = new SpineActor("spine/davinci/alchemist.skel", "idle-side", 0.5f, true, stateAtlas);
        // 125 is half the group width of 250, centring the skeleton's x in the group.
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);
    }

    public void talk(float talkTime) {
        // Cancels the timer of an earlier talk so it cannot fire mid-sentence.
        mCurrent.clearActions();
        // Marked front so the later turnToSide plays "turn-side" instead of being skipped.
        mFront = true;
        mCurrent.setAnimation("talk", true);
        mCurrent.addAction(Actions.delay(talkTime,
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        stopTalk(true);
                    }
                })));
    }

    /**
     * With toSide he turns back to his work, otherwise he stays facing the front.
     */
    public void stopTalk(boolean toSide) {
        mCurrent.clearActions();
        if (toSide) {
            // Because talk set mFront, this plays the turn back to the side.
            turnToSide();
        } else {
            mFront = true;
            mCurrent.setAnimation("idle-front", true);
        }
    }

    public void turnToFront() {
        // Without this check a second call would replay "turn-front" while he already faces front.
        if (!mFront) {
            mFront = true;
            mCurrent.setAnimation("turn-front", false);
            mCurrent.addAnimation("idle-front", true, 0);
        }
    }

    public void turnToSide() {
        if (mFront) {
            mFront = false;
            mCurrent.setAnimation("turn-side", false);
            mCurrent.addAnimation("idle-side", true, 0);
        }
    }

    public void receive() {
        mFront = true;
        mCurrent.setAnimation("receive", false);
        mCurrent.addAnimation("idle-front", true, 0);
    }

    /**
     * The callback runs when "make-dye" completes; he is left facing the front.
     */
    public void makeHairDye(final Callback<Void> callback) {
        mFront = true;
        // The caller is told only on "complete", and always with null.
        mCurrent.setAnimation("make-dye", false, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("complete".equals(event)) {
                    callback.onCallback(null);
                }
            }
        });
        // Queued with delay 0 behind "make-dye", so he loops idle-front after it.
        mCurrent.addAnimation("idle-front", true, 0);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
