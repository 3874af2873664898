/*
 * Wraps one Spine character in a group anchored bottom-centre at (2230, 350) and switches its talk
 * state on track 1, either after a timed duration or on demand.
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

// Newton
public class JochenActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public JochenActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/jochen.atlas");

        setPosition(2230, 350, Align.bottom);

        mCurrent = new SpineActor("spine/newton/jochen.skel", "idle-1", 0.7F, true, textureAtlas);

        addActor(mCurrent);
    }

    public void talk(float duration) {
        // Clearing cancels the delayed stop of an earlier talk, so a new line is not cut short.
        mCurrent.clearActions();
        mCurrent.setAnimation(1, "talk", true);
        mCurrent.addAction(Actions.delay(duration, Actions.run(new Runnable() {
            @Override
            public void run() {
                stopTalk();
            }
        })));
    }

    public void stopTalk() {
        mCurrent.clearActions();
        // The looping talk-stop replaces talk on track 1.
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
