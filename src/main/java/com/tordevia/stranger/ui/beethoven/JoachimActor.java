/*
 * Joachim's skeleton keeps the idle from its constructor while talk and talk-stop are set on index
 * 1. talk hands over to stopTalk after the given delay unless stopTalk or another talk clears the
 * pending action first.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

public class JoachimActor extends Group implements Disposable {

    private SpineActor mCurrent;

    public JoachimActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/joachim.atlas");
        // No size is set, so the width is 0: Align.bottom leaves x at 1900 and the skeleton's x
        // below is 0.
        setPosition(1900, 100, Align.bottom);
        mCurrent = new SpineActor("spine/beethoven/joachim.skel", "idle", 0.63f, true, new TextureAtlas[]{atlas});
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);
    }

    public void talk(float duration) {
        mCurrent.clearActions();
        // Looping talk stays on index 1 until stopTalk sets talk-stop there, also looping.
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
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
