/*
 * Places a small character skeleton at a fixed world spot and lets callers make it talk for a set
 * time. Talking runs on track 1, so the idle-1 loop set at construction continues on track 0. talk
 * loops "talk", and a delayed action later calls stopTalk, which sets a looping "talk-stop".
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

public class EvenActor extends Group implements Disposable{

    private SpineActor mCurrent;

    public EvenActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/even.atlas");
        this.setSize(150, 220);
        this.setPosition(4700, 590, Align.bottom);
        mCurrent = new SpineActor("spine/newton/even.skel",
                "idle-1",
                0.35f,
                true,
                atlas);
        // Centred horizontally in the 150-wide group, at x 75.
        mCurrent.setX(this.getWidth() / 2.0f);
        this.addActor(mCurrent);
    }

    public void talk(float time) {
        // Drops an earlier delayed stop so it cannot cut this talk short.
        mCurrent.clearActions();
        mCurrent.setAnimation(1, "talk", true);
        mCurrent.addAction(Actions.delay(time, Actions.run(new Runnable() {
            @Override
            public void run() {
                stopTalk();
            }
        })));
    }

    public void stopTalk() {
        mCurrent.clearActions();
        // Replaces the talk loop on track 1 only; track 0 is left alone.
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
