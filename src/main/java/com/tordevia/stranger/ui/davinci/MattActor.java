/*
 * A figure lying down, built as a 300 by 250 group with one Spine skeleton looping "sleeping".
 * talk overlays "talk" on track 1 and stops by itself after the given seconds through stopTalk. A
 * direct stopTalk also cancels that pending stop.
 */
package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

// The sleeping guard; he talks in his sleep
public class MattActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public MattActor() {
        TextureAtlas stateAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/matt.atlas");
        // The bottom middle is set next at 2050, so this 300 width spans x 1900 to 2200.
        setSize(300, 250);
        // Right of his hit spot (1850, 100).
        setPosition(2050, 150, Align.bottom);

        // "sleeping" is the base loop, and the talk clips go to track 1 on top of it.
        mCurrent = new SpineActor("spine/davinci/matt.skel", "sleeping", 0.5f, true, stateAtlas);
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);
    }

    public void talk(float talkTime) {
        mCurrent.clearActions();
        // talk(0) still goes through the delay, so "talk-stop" follows on the next action update,
        // not at once.
        mCurrent.setAnimation(1, "talk", true);
        mCurrent.addAction(Actions.delay(talkTime,
                Actions.run(new Runnable() {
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
