/*
 * Drives a skeleton that idles, talks for a given time and can be scared. Each idle pass plays
 * idle-1 followed by idle-2 or idle-3 in turn, and the constructor's listener calls doIdle again
 * when either of those completes, so the cycle keeps going. talk and scare clear pending actions
 * before switching, and both come back to doIdle: talk after a delay, scare on a complete event.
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

public class HeavyActor extends Group implements Disposable {

    public SpineActor mCurrent;
    /**
     * Starts false, so the first doIdle picks idle-3, the second idle-2, the third idle-3 again.
     */
    private boolean switchIdle;

    public HeavyActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/th-pj-1.atlas");
        setSize(250, 250);
        // With width 250 set first, Align.bottom puts the left edge at 3040 - 125 = 2915.
        setPosition(3040, 550, Align.bottom);
        mCurrent = new SpineActor("spine/beethoven/th-pj-1.skel", "idle-1", 0.35f, true, new TextureAtlas[]{atlas});
        mCurrent.setX(getWidth() / 2);

        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                String name = mCurrent.getAnimationName();
                if ("complete".equals(event)) {
                    if ("idle-2".equals(name) || "idle-3".equals(name)) {
                        doIdle();
                    }
                }
            }
        });

        addActor(mCurrent);

        doIdle();
    }

    public void doIdle() {
        String anim = switchIdle ? "idle-2" : "idle-3";
        switchIdle = !switchIdle;
        mCurrent.setAnimation("idle-1", false);
        mCurrent.addAnimation(anim, false, 0);
    }

    public void talk(float duration) {
        mCurrent.clearActions();
        mCurrent.setAnimation("talk", true);
        // The delayed doIdle is an action on mCurrent, so scare or another talk clears it before
        // it can cut in.
        mCurrent.addAction(Actions.delay(duration, Actions.run(new Runnable() {
            @Override
            public void run() {
                doIdle();
            }
        })));
    }

    public void scare() {
        mCurrent.clearActions();
        mCurrent.setAnimation("scared", true, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("complete".equals(event)) {
                    doIdle();
                }
            }
        });
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
