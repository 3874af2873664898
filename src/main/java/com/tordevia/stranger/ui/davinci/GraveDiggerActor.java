/*
 * Shows the grave digger as one Spine actor in a group. Talk plays on track 1 over the base-track
 * pose and ends in "talk-stop" after its timer. One-shot clips on the base track notify the caller
 * on completion and then loop idle; goAndGiveBone chains two clips, starting "give-bone" only from
 * the completion of "get-bone".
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

public class GraveDiggerActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public GraveDiggerActor() {
        TextureAtlas stateAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/gravedigger.atlas");
        setSize(220, 420);
        // Right of his hit spot (3225, 200), so Kelvin turns right to face him.
        setPosition(3420, 210, Align.bottom);

        mCurrent = new SpineActor("spine/davinci/gravedigger.skel", "idle", 0.5f, true, stateAtlas);
        // 110 is half the group width of 220, centring the skeleton's x.
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);
    }

    public void talk(float talkTime) {
        // Cancels the delayed stopTalk of an earlier talk.
        mCurrent.clearActions();
        mCurrent.setAnimation(1, "talk", true);
        mCurrent.addAction(Actions.delay(talkTime,
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        stopTalk();
                    }
                })));
    }

    public void stopTalk() {
        mCurrent.clearActions();
        // Track 1 switches to looping "talk-stop" rather than being emptied, so the base track is
        // left alone.
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    public void showButt(final Callback<Void> callback) {
        mCurrent.setAnimation("butt", false, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                // Only the completion reaches the caller, as null.
                if ("complete".equals(event)) {
                    callback.onCallback(null);
                }
            }
        });
        // Idle is queued with delay 0 behind "butt" on the base track.
        mCurrent.addAnimation("idle", true, 0);
    }

    /**
     * Every event of "receive-paint" goes to the caller: "receive-paint" when he takes the
     * painting, then "complete".
     */
    public void receivePaint(Callback<String> callback) {
        // The callback is handed over unfiltered, so the caller must pick the events it wants.
        mCurrent.setAnimation("receive-paint", false, callback);
        mCurrent.addAnimation("idle", true, 0);
    }

    /**
     * scared runs when "get-bone" completes, giveBone when "give-bone" completes.
     */
    public void goAndGiveBone(final Runnable scared, final Runnable giveBone) {
        // No idle is queued after "get-bone"; "give-bone" is started directly from its completion.
        mCurrent.setAnimation("get-bone", false, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("complete".equals(event)) {
                    // scared runs before "give-bone" is set, so both happen in the same completion
                    // call.
                    scared.run();
                    mCurrent.setAnimation("give-bone", false, new Callback<String>() {
                        @Override
                        public void onCallback(String event2) {
                            if ("complete".equals(event2)) {
                                giveBone.run();
                            }
                        }
                    });
                    // Queued behind "give-bone", so after the bone is handed over he loops idle.
                    mCurrent.addAnimation("idle", true, 0);
                }
            }
        });
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
