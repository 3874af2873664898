/*
 * Plays Bradford's Spine skeleton, looping idle then idle-2 on the default track. talk and
 * talk-stop run on track 1, so speech plays over the idle. The completion listener restarts the
 * cycle after each idle-2, and talk schedules stopTalk after the given delay.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.Callback;

public class BradfordActor extends Group implements Disposable {

    public SpineActor mCurrent;

    public BradfordActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bradford.atlas");
        setSize(200, 380);
        setPosition(2600, 450, Align.bottom);

        mCurrent = new SpineActor("spine/beethoven/bradford.skel", "idle", 0.35f, false, atlas);
        mCurrent.setX(getWidth() / 2);
        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("complete".equals(data)) {
                    // Only idle-2 completions restart the cycle; completions of any other
                    // animation are ignored.
                    if ("idle-2".equals(mCurrent.getAnimationName())) {
                        doIdle();
                    }
                }
            }
        });

        addActor(mCurrent);
        doIdle();
    }

    public void doIdle() {
        mCurrent.setAnimation("idle", false);
        mCurrent.addAnimation("idle-2", false, 0);
    }

    public void talk(float delay) {
        mCurrent.clearActions();
        // Clearing actions first drops any stopTalk still pending from an earlier talk call.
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
