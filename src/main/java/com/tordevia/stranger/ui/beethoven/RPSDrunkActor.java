/*
 * Animates a second contestant who cycles through idle animations, talks, raises and lowers a
 * score sign and hands over a chip. A listener added in the constructor restarts the idle pair
 * whenever "idle-2" completes, which keeps the idle cycle running without a looping animation. The
 * sign and chip animations switch the skeleton's mask on and off from their own events, and they
 * return to the idle cycle when they complete.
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

public class RPSDrunkActor extends Group implements Disposable {

    public SpineActor mCurrent;

    public RPSDrunkActor () {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/rps-guy-2.atlas");

        setSize(180, 210);
        // The group spans x 1860 to 2040 (1950 minus and plus half of 180) with its bottom at y
        // 490.
        setPosition(1950, 490, Align.bottom);

        mCurrent = new SpineActor(
                "spine/beethoven/rps-guy-2.skel",
                "idle-1",
                0.5f, false,
                textureAtlas
        );
        mCurrent.setX(getWidth() / 2f);
        // Reads the current animation name so that completions of any other animation, such as
        // "idle-1" or "lift-sign", do not restart the idle.
        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                String current = mCurrent.getAnimationName();
                if ("complete".equals(event) && "idle-2".equals(current)) {
                    doIdle();
                }
            }
        });
        addActor(mCurrent);

        doIdle();
    }

    public void doIdle() {
        // Queues "idle-2" right after "idle-1"; its completion then reaches the constructor's
        // listener, which calls this method again.
        mCurrent.setAnimation("idle-1", false);
        mCurrent.addAnimation("idle-2", false, 0);
    }

    /**
     * After delay seconds the idle cycle resumes; a new call cancels the previous call's pending
     * return to idle.
     */
    public void talk(float delay) {
        mCurrent.clearActions();

        mCurrent.setAnimation("talking", true);
        mCurrent.addAction(Actions.delay(delay, Actions.run(new Runnable() {
            @Override
            public void run() {
                doIdle();
            }
        })));
    }

    public void stopTalk() {
        mCurrent.clearActions();

        doIdle();
    }

    public void contestSet() {
        // Only "activate-mask" is handled and nothing happens on completion, so the raised sign
        // stays up until contestEnd.
        mCurrent.setAnimation("lift-sign", false, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("activate-mask".equals(event)) {
                    mCurrent.setEnableMask(true);
                }
            }
        });
    }

    public void scoreFirst(boolean own) {
        // Each of the three score slots shows the "O" attachment when own is true and the "X"
        // attachment otherwise.
        mCurrent.setAttachment("score-1", own ? "rps-guy-O" : "rps-guy-X");
    }

    public void scoreSecond(boolean own) {
        mCurrent.setAttachment("score-2", own ? "rps-guy-O" : "rps-guy-X");
    }

    public void scoreThird(boolean own) {
        mCurrent.setAttachment("score-3", own ? "rps-guy-O" : "rps-guy-X");
    }

    public void contestEnd() {
        // The mask stays enabled from contestSet until the "desactivate-mask" event of this
        // animation.
        mCurrent.setAnimation("drop-sign", false, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("desactivate-mask".equals(event)) {
                    mCurrent.setEnableMask(false);
                } else if ("complete".equals(event)) {
                    doIdle();
                }
            }
        });
    }

    public void giveChip() {
        // Toggles the mask on and off within one animation and then returns to the idle cycle on
        // "complete"; the "give-chip" event is received but ignored.
        mCurrent.setAnimation("give-chip", false, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("activate-mask".equals(event)) {
                    mCurrent.setEnableMask(true);
                } else if ("desactivate-mask".equals(event)) {
                    mCurrent.setEnableMask(false);
                } else if ("give-chip".equals(event)) {

                } else if ("complete".equals(event)) {
                    doIdle();
                }
            }
        });
    }

    @Override
    public void dispose () {
        mCurrent.dispose();
    }
}
