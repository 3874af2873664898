/*
 * A talking figure for the davinci stage: a 200 by 400 group holding one looping Spine skeleton
 * that starts on "idle". talk lays the "talk" clip over it and arms a timer that later calls
 * stopTalk, and both methods share the child's action queue. dispose releases only that child.
 */
package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

// The costumer at his stand; he only talks
public class HenriqueActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public HenriqueActor() {
        TextureAtlas stateAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/henrique.atlas");
        setSize(200, 400);
        // Align.bottom makes (2300, 560) the bottom middle, so the group spans x 2200 to 2400.
        setPosition(2300, 560, Align.bottom);

        mCurrent = new SpineActor("spine/davinci/henrique.skel", "idle", 0.45f, true, stateAtlas);
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);
    }

    public void talk(float talkTime) {
        // Clearing first drops the stop timer of an earlier talk, so talk(2) followed one second
        // later by talk(3) stops at 4 s, not at 2 s.
        mCurrent.clearActions();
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
