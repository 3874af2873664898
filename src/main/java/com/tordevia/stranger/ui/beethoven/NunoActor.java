/*
 * Shows one character as a single Spine skeleton inside a Group and lets callers switch it into a
 * looping talk animation that ends by itself after a delay. The skeleton is centred horizontally
 * in the group.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

public class NunoActor extends Group implements Disposable {

    private SpineActor mCurrent;

    public NunoActor () {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/nuno.atlas");

        setSize(240, 420);
        // With Align.bottom the point is the bottom centre, so the group's corner ends up at x
        // 1730 (1850 minus half of 240), y 220.
        setPosition(1850, 220, Align.bottom);

        mCurrent = new SpineActor(
                "spine/beethoven/nuno.skel",
                "idle", 0.6f, true,
                textureAtlas
        );
        mCurrent.setX(getWidth() / 2f);
        addActor(mCurrent);
    }

    /**
     * Clearing actions first discards a stopTalk still waiting from an earlier call, so the new
     * delay is measured from now.
     */
    public void talk(float delay) {
        mCurrent.clearActions();

        mCurrent.setAnimation(1, "talk", true);
        mCurrent.addAction(Actions.delay(delay, Actions.run(new Runnable() {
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
