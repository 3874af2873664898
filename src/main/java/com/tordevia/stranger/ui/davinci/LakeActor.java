/*
 * A talking figure for the davinci stage: a 200 by 350 group with one Spine skeleton looping
 * "idle". talk switches track 1 to "talk" and queues a delayed call to stopTalk on the child.
 * stopTalk, whether it is called by that timer or directly, sets "talk-stop".
 */
package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

// The prisoner in the lake cell, drawn under the overlake image
public class LakeActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public LakeActor() {
        TextureAtlas stateAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/lake.atlas");
        // With the bottom middle at 3650 set next, this 200 width spans x 3550 to 3750 and starts
        // 230 above the floor.
        setSize(200, 350);
        // Left of his hit spot (3828, 180).
        setPosition(3650, 230, Align.bottom);

        mCurrent = new SpineActor("spine/davinci/lake.skel", "idle", 0.5f, true, stateAtlas);
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);
    }

    public void talk(float talkTime) {
        mCurrent.clearActions();
        mCurrent.setAnimation(1, "talk", true);
        // The delay runs on the child, so the clearActions calls in talk and stopTalk are what
        // cancel it.
        mCurrent.addAction(Actions.delay(talkTime,
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        stopTalk();
                    }
                })));
    }

    /**
     * Called directly, this cancels the timer armed by talk, so that timer cannot set "talk-stop"
     * a second time.
     */
    public void stopTalk() {
        mCurrent.clearActions();
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
