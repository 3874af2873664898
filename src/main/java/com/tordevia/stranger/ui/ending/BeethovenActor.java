/*
 * Beethoven's figure for the ending: a 300 by 450 group with one Spine skeleton looping "idle".
 * talk sets "talk" on track 1 and arms a timer on the child that calls stopTalk. Both methods
 * clear the child's actions, so only the latest timer can fire.
 */
package com.tordevia.stranger.ui.ending;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

/* Ending - Beethoven in the vault */
public class BeethovenActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public BeethovenActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/beetho-ending.atlas");

        setSize(300, 450);
        // The bottom middle is at (700, 100), so the group spans x 550 to 850.
        setPosition(700, 100, Align.bottom);

        mCurrent = new SpineActor("spine/ending/beetho-ending.skel", "idle", 0.6F, true, textureAtlas);
        mCurrent.setX(getWidth() / 2);

        addActor(mCurrent);
    }

    public void talk(float duration) {
        // Without this, the timer of an earlier, shorter talk would end a later line early.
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
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
