/*
 * Builds the lobby lady skeleton mirrored horizontally and plays talk on index 1 for a given time
 * before setting talk-stop there. stopTalk cancels the pending switch and sets talk-stop at once.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

public class LadyBActor extends Group implements Disposable {

    private SpineActor mCurrent;

    public LadyBActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/lady.atlas");
        // No size is set, so Align.bottom leaves x at 1600 and getWidth() / 2 below is 0.
        setPosition(1600, 100, Align.bottom);
        mCurrent = new SpineActor("spine/beethoven/lobby-lady.skel", "idle", 0.62f, true, new TextureAtlas[]{atlas});
        mCurrent.setX(getWidth() / 2);
        mCurrent.setFlipX(true);
        addActor(mCurrent);
    }

    public void talk(float duration) {
        mCurrent.clearActions();
        mCurrent.setAnimation(1, "talk", true);
        // stopTalk clears actions before setting talk-stop, so stopping by hand also removes this
        // delayed call.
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
