/*
 * Shows the chat guy's Spine skeleton looping its idle animation, with talk playing on track 1 and
 * stopped by a delayed action after the given delay.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

public class ChatguyActor extends Group implements Disposable {

    private SpineActor mCurrent;

    public ChatguyActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/chatguy-1.atlas");
        // No size is set, so the group is zero-sized and Align.bottom leaves x at 2500; the
        // skeleton is not offset inside it.
        setPosition(2500, 350, Align.bottom);

        mCurrent = new SpineActor("spine/beethoven/chatguy-1.skel", "idle", 0.55f, true, atlas);
        addActor(mCurrent);
        doIdle();
    }

    private void doIdle() {
        mCurrent.setAnimation("idle", true);
    }

    public void talk(float delay) {
        // Clearing actions first cancels any stopTalk still pending from an earlier call.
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
