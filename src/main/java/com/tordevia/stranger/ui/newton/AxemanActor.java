/*
 * Shows the axeman as a Spine skeleton centred in a fixed 400x480 group placed in world
 * coordinates, cycling four idle animations until told to talk or chop. The skeleton listener
 * restarts the idle chain whenever idle-4 completes, and turns "sound-chop" and "sound-knock"
 * animation events into sounds, played only while the group horizontally overlaps the stage
 * camera. talk loops a talk animation and returns to idle after a delay, which stopTalk cancels
 * early; both clear the skeleton's actions first.
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.model.AnimationMix;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;

public class AxemanActor extends Group implements Disposable{

    /**
     * Public, so outside code can drive the skeleton's animations directly.
     */
    public SpineActor mCurrent;

    public AxemanActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/axeman.atlas");
        this.setSize(400, 480);
        this.setPosition(2620, 270, Align.bottom);

        // Each mix sets a 0.5 second blend for one from/to pair: from any idle into talk or
        // chop-hand, from talk back to idle-1, and from chop-hand into talk.
        Array<AnimationMix> animationMixes = new Array<>();
        animationMixes.add(new AnimationMix("idle-1", "talk", 0.5f));
        animationMixes.add(new AnimationMix("idle-2", "talk", 0.5f));
        animationMixes.add(new AnimationMix("idle-3", "talk", 0.5f));
        animationMixes.add(new AnimationMix("idle-4", "talk", 0.5f));
        animationMixes.add(new AnimationMix("talk", "idle-1", 0.5f));
        animationMixes.add(new AnimationMix("idle-1", "chop-hand", 0.5f));
        animationMixes.add(new AnimationMix("idle-2", "chop-hand", 0.5f));
        animationMixes.add(new AnimationMix("idle-3", "chop-hand", 0.5f));
        animationMixes.add(new AnimationMix("idle-4", "chop-hand", 0.5f));
        animationMixes.add(new AnimationMix("chop-hand", "talk", 0.5f));
        mCurrent = new SpineActor("spine/newton/axeman.skel",
                "idle-1",
                0.65f,
                true,
                animationMixes,
                atlas);
        // Puts the skeleton at the horizontal centre of the group, x 200.
        mCurrent.setX(this.getWidth() / 2.0f);

        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                // Only idle-4 finishing restarts the chain, because idle-1 to idle-3 already have
                // queued successors; a finished chop-hand or a looping talk does not restart it
                // here.
                if ("idle-4".equals(mCurrent.getAnimationName()) && "complete".equals(event)) {
                    doIdle();
                } else if ("sound-chop".equals(event)) {
                    chopSound();
                } else if ("sound-knock".equals(event)) {
                    knockSound();
                }
            }
        });
        this.addActor(mCurrent);
        doIdle();
    }

    public void doIdle() {
        // setAnimation replaces whatever is playing, then the three entries queued with delay 0
        // play in turn, giving idle-1 through idle-4.
        mCurrent.setAnimation("idle-1", false);
        mCurrent.addAnimation("idle-2", false, 0);
        mCurrent.addAnimation("idle-3", false, 0);
        mCurrent.addAnimation("idle-4", false, 0);
    }

    public void talk(float time) {
        // Drops any pending delayed return from an earlier talk, so only the latest time applies.
        mCurrent.clearActions();
        mCurrent.setAnimation("talk", true);
        // Example: talk(3) loops talk for 3 seconds of actor time, then doIdle restarts the chain
        // at idle-1.
        mCurrent.addAction(Actions.delay(time, Actions.run(new Runnable() {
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

    public void chopHand() {
        mCurrent.setAnimation("chop-hand", false);
    }

    public void chopSound() {
        // Chop and knock events from an off-screen axeman play no sound.
        if (!inCamera()) {
            return;
        }

        // Picks one of the two chop samples with even odds.
        if (MathUtils.randomBoolean()) {
            AudioPlayer.getInstance().playSound("sfx/newton/chop_wood_1");
        } else {
            AudioPlayer.getInstance().playSound("sfx/newton/chop_wood_2");
        }
    }

    public void knockSound() {
        if (!inCamera()) {
            return;
        }

        AudioPlayer.getInstance().playSound("sfx/newton/axeman_ouch");
    }

    private boolean inCamera() {
        // Horizontal overlap test against the camera viewport
        Camera camera = this.getStage().getCamera();
        // Visible when the span from x minus half the skeleton width to x plus half the group
        // width touches the viewport. Example: the constructor's bottom-aligned position gives x
        // 2420; a camera at 1000 with width 800 covers 600 to 1400, and 2420 minus half the
        // skeleton width is still past 1400, so no sound.
        return this.getX() + (this.getWidth() / 2.0f) >= camera.position.x - (camera.viewportWidth / 2.0f) &&
                this.getX() - (mCurrent.getWidth() / 2.0f) <= camera.position.x + (camera.viewportWidth / 2.0f);

    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
