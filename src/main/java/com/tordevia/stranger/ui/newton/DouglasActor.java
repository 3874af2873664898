/*
 * Shows a character skeleton in a fixed group, looping idle-1 on track 0 with talking layered on
 * track 1. talk loops "talk" on track 1 for the given seconds, then a delayed action calls
 * stopTalk, which switches that track to a looping "talk-stop" while the idle keeps playing.
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

public class DouglasActor extends Group implements Disposable {

    private SpineActor mCurrent;

    public DouglasActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/douglas.atlas");
        this.setSize(560, 550);
        this.setPosition(2080, 320, Align.bottom);
        mCurrent = new SpineActor("spine/newton/douglas.skel",
                "idle-1",
                0.7f,
                true,
                atlas);
        // 40 units right of the group's horizontal centre, x 320.
        mCurrent.setX(this.getWidth() / 2.0f + 40);
        this.addActor(mCurrent);
    }

    public void talk(float time) {
        // Clears an earlier pending stopTalk, so a new talk gets its full time.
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
        // Called directly, it also cancels any pending delayed stop.
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
