/*
 * Animates the doctor's Spine skeleton with a looping idle-1 and on-demand talk, scared and
 * prescription animations. Nothing in this class returns the skeleton to idle after scared or
 * prescription.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

public class DoctorActor extends Group implements Disposable {

    private SpineActor mCurrent;

    public DoctorActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/doctor.atlas");
        setSize(200, 450);
        setPosition(2750, 340, Align.bottom);

        mCurrent = new SpineActor("spine/beethoven/doctor.skel", "idle-1", 0.55f, true, atlas);
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);
        doIdle();
    }

    public void doIdle() {
        mCurrent.setAnimation("idle-1", true);
    }

    public void talk(final String talkAnimation, float delay) {
        mCurrent.clearActions();
        // A null animation means the default talk-right, which goes back to idle after the delay.
        // A named animation loops and ignores the delay until stopTalk or doIdle is called.
        if (talkAnimation == null) {
            mCurrent.setAnimation("talk-right", true);
            mCurrent.addAction(Actions.delay(delay, Actions.run(new Runnable() {
                @Override
                public void run() {
                    doIdle();
                }
            })));
        } else {
            mCurrent.setAnimation(talkAnimation, true);
        }
    }

    public void stopTalk() {
        // This also cancels the delayed return scheduled by a talk call with a null animation.
        mCurrent.clearActions();
        doIdle();
    }

    public void scared() {
        mCurrent.setAnimation("scared", false);
    }

    public void prescription() {
        mCurrent.setAnimation("giving-prescription", false);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
