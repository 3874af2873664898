/*
 * Shows a gardener skeleton that alternates idle-rake and idle2-rake indefinitely, with a talk
 * mode that loops talk for a given time. The listener queues the pair again each time idle2-rake
 * completes. The doIdle flag chooses between cutting in immediately and queuing behind the current
 * animation.
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.Callback;

public class GardenerActor extends Group implements Disposable {

    public SpineActor mCurrent;

    public GardenerActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/gardener.atlas");
        this.setSize(300, 450);
        this.setPosition(3050, 150, Align.bottom);
        mCurrent = new SpineActor("spine/newton/gardener.skel",
                "idle-rake",
                0.6f,
                true,
                atlas);
        mCurrent.setX(this.getWidth() / 2.0f);

        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                // Only idle2-rake finishing extends the chain, and with queued set the next
                // idle-rake waits behind it rather than replacing it.
                if ("idle2-rake".equals(mCurrent.getAnimationName()) && "complete".equals(event)) {
                    doIdle(true);
                }
            }
        });

        this.addActor(mCurrent);
        doIdle(false);
    }

    public void doIdle(boolean queued) {
        // With false, whatever is playing is replaced at once, as when leaving talk; with true,
        // idle-rake is appended.
        if (!queued) {
            mCurrent.setAnimation("idle-rake", false);
        } else {
            mCurrent.addAnimation("idle-rake", false, 0);
        }
        mCurrent.addAnimation("idle2-rake", false, 0);
    }

    public void talk(float time) {
        mCurrent.clearActions();
        mCurrent.setAnimation("talk", true);
        // Example: talk(2) loops talk for 2 seconds, then restarts idle-rake immediately.
        mCurrent.addAction(Actions.delay(time, Actions.run(new Runnable() {
            @Override
            public void run() {
                doIdle(false);
            }
        })));
    }

    public void stopTalk() {
        // Cancels a pending delayed doIdle so it cannot fire later and interrupt a new talk.
        mCurrent.clearActions();
        doIdle(false);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
