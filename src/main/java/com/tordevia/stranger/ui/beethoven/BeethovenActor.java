/*
 * Draws Beethoven at his table as two Spine layers with the supplied table image between them. The
 * layers are not children of this actor, so act and draw forward to them by hand. The front layer
 * cycles an idle chain: its completion listener restarts the chain after "idle-3" or "annoyed",
 * and talk and wrong-tone return to it as well. Tone reactions change both layers; hearing and
 * right-tone clips are not sent back to idle here.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Event;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;

public class BeethovenActor extends Actor implements Disposable {

    public SpineActor mFront;
    private SpineActor mBack;
    private Image mImgTable;

    public BeethovenActor(Image imgTable) {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/beethoven.atlas");
        // With Align.bottom the bottom centre lands at (4700, 120), so the actor's corner is at x
        // 4700 - 150 = 4550, y 120.
        setSize(300, 400);
        setPosition(4700, 120, Align.bottom);

        mBack = new SpineActor("spine/beethoven/beethoven-back.skel", "static", 0.3f,
                true, atlas);
        // The layers get absolute coordinates of their own, so moving this actor later does not
        // move what is drawn.
        mBack.setPosition(4700, 120);

        mImgTable = imgTable;

        mFront = new SpineActor("spine/beethoven/beethoven-front.skel", "idle-1", 0.3f, true,
                atlas);
        mFront.setPosition(4700, 120);
        mFront.addListener(new AnimationState.AnimationStateAdapter() {
            @Override
            public void start(AnimationState.TrackEntry entry) {

            }

            @Override
            public void end(AnimationState.TrackEntry entry) {

            }

            @Override
            public void complete(AnimationState.TrackEntry entry) {
                // Restarting after the last idle clip makes idle-1, idle-2, idle-3 repeat;
                // "annoyed" hands back to the same cycle.
                if ("idle-3".equals(mFront.getAnimationName())
                        || "annoyed".equals(mFront.getAnimationName())) {
                    doIdle();
                }
            }

            @Override
            public void event(AnimationState.TrackEntry entry, Event event) {

            }
        });

        doIdle();
    }

    @Override
    public void act(float delta) {
        // Without these calls the layers would never advance, since the stage only acts on this
        // actor.
        super.act(delta);
        mBack.act(delta);
        mFront.act(delta);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The table is drawn between the back and front layers
        mBack.draw(batch, parentAlpha);
        // The table image is only drawn here; its own act is never called by this class.
        mImgTable.draw(batch, parentAlpha);
        mFront.draw(batch, parentAlpha);
    }

    public void doIdle() {
        // Replaces whatever the front layer plays, then queues idle-2 and idle-3 with delay 0
        // behind it.
        mFront.setAnimation("idle-1", false);
        mFront.addAnimation("idle-2", false, 0);
        mFront.addAnimation("idle-3", false, 0);
    }

    public void annoyed() {
        mFront.setAnimation("annoyed", false);
    }

    public void talk(float delay) {
        // Cancels the delayed doIdle of an earlier talk so the new duration counts from now.
        mFront.clearActions();
        mFront.setAnimation("talk", true);

        mFront.addAction(Actions.delay(delay, Actions.run(new Runnable() {
            @Override
            public void run() {
                doIdle();
            }
        })));
    }

    public void stopTalk() {
        mFront.clearActions();
        doIdle();
    }

    public void hearingNotes() {
        // Both layers get the same clip name so back and front stay in step.
        mBack.setAnimation("hearing-music", false);
        mFront.setAnimation("hearing-music", false);
    }

    public void wrongTone() {
        AudioPlayer.getInstance().playVoice("vfx/beethoven/beethoven/grunt");
        mBack.setAnimation("wrong-tone", false);
        // Only the front layer returns to idle on completion; the back layer stays on "wrong-tone"
        // until rightTone sets it to "static".
        mFront.setAnimation("wrong-tone", false, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("complete".equals(data)) {
                    doIdle();
                }
            }
        });
    }

    public void rightTone() {
        mBack.setAnimation("static", false);
        mFront.setAnimation("right-tone", false, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                // The voice is keyed to the "sound-exclamation" event inside the clip, not to its
                // start or end.
                if ("sound-exclamation".equals(data)) {
                    AudioPlayer.getInstance().playVoice("vfx/beethoven/beethoven/exclamation");
                }
            }
        });
    }

    @Override
    public void dispose() {
        // The table image is passed in by the caller and is not disposed here.
        mBack.dispose();
        mFront.dispose();
    }

}
