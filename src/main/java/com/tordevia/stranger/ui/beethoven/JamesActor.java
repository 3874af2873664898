/*
 * Places James's skeleton, which plays the idle given to its constructor, and sets talking on
 * index 1 for a set time before switching that index to talk-stop.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

public class JamesActor extends Group implements Disposable {

    private SpineActor mCurrent;

    public JamesActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/james.atlas");
        setSize(350, 400);
        // Width 350 is set first, which puts the left edge at 5450 - 175 = 5275 and the skeleton
        // at x = 175.
        setPosition(5450, 350, Align.bottom);
        mCurrent = new SpineActor("spine/beethoven/james.skel", "idle", 0.6f, true, new TextureAtlas[]{atlas});
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);
    }

    public void talk(float duration) {
        mCurrent.clearActions();
        // Index 1 is the only one this class changes, so the constructor's idle is never swapped
        // out here.
        mCurrent.setAnimation(1, "talk", true);
        // After duration seconds stopTalk runs; calling stopTalk sooner clears this pending action
        // first.
        mCurrent.addAction(Actions.delay(duration, Actions.run(new Runnable() {
            @Override
            public void run() {
                stopTalk();
            }
        })));
    }

    public void stopTalk() {
        mCurrent.clearActions();
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
