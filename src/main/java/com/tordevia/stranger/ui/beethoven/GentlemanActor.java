/*
 * Shows the gentleman skeleton looping idle-1 then idle-2, restarting doIdle whenever idle-2
 * completes, and plays scared or nagging on request before returning to that loop through a
 * complete callback.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.Callback;

public class GentlemanActor extends Group implements Disposable {

    public SpineActor mCurrent;

    public GentlemanActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/th-pj-3.atlas");
        // No size is set, so the width stays 0 and Align.bottom leaves the left edge at exactly x
        // = 2200; setX(getWidth() / 2) below therefore sets 0.
        setPosition(2200, 540, Align.bottom);
        mCurrent = new SpineActor("spine/beethoven/th-pj-3.skel", "idle-1", 0.35f, true, new TextureAtlas[]{atlas});
        mCurrent.setX(getWidth() / 2);

        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                String name = mCurrent.getAnimationName();
                if ("complete".equals(event)) {
                    if ("idle-2".equals(name)) {
                        doIdle();
                    }
                }
            }
        });

        addActor(mCurrent);

        doIdle();
    }

    public void doIdle() {
        // idle-2 is added after idle-1, and its completion is what the constructor's listener
        // watches to call doIdle again, so these names must match that listener.
        mCurrent.setAnimation("idle-1", false);
        mCurrent.addAnimation("idle-2", false, 0);
    }

    public void scare() {
        // The callback returns to the idle loop on a complete event; nagging below follows the
        // same pattern.
        mCurrent.setAnimation("scared", true, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("complete".equals(event)) {
                    doIdle();
                }
            }
        });
    }

    public void nagging() {
        mCurrent.setAnimation("nagging", true, new Callback<String>() {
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
