/*
 * Runs the maître's skeleton, whose resting state is a looping reading animation, with talking on
 * index 1 and one-off gestures on the main animation. ticket, not-pass and galera-2 share
 * mIdleCallback, which calls doIdle on their complete event. galera and yelling have no callback,
 * so they stay until another method is called.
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

public class MaitreActor extends Group implements Disposable {

    private SpineActor mCurrent;
    /**
     * Created with the instance before the constructor body runs; one instance serves readTicket,
     * notPass and gaveTopHat.
     */
    private Callback<String> mIdleCallback = new Callback<String>() {
        @Override
        public void onCallback(String event) {
            if ("complete".equals(event)) {
                doIdle();
            }
        }
    };

    public MaitreActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/maitre.atlas");
        setSize(200, 340);
        // Width 200 is set first, which gives a left edge of 1250 - 100 = 1150 and puts the
        // skeleton at x = 100.
        setPosition(1250, 430, Align.bottom);
        mCurrent = new SpineActor("spine/beethoven/maitre.skel", "reading", 0.35f, true, new TextureAtlas[]{atlas});
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);
        doIdle();
    }

    public void doIdle() {
        mCurrent.setAnimation("reading", true);
    }

    public void talk(float duration) {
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

    public void readTicket() {
        mCurrent.setAnimation("ticket", false, mIdleCallback);
    }

    public void notPass() {
        mCurrent.setAnimation("not-pass", false, mIdleCallback);
    }

    public void giveTopHat() {
        // No callback, so galera stays until gaveTopHat or another method is called.
        mCurrent.setAnimation("galera", false);
    }

    public void gaveTopHat() {
        mCurrent.setAnimation("galera-2", false, mIdleCallback);
    }

    public void yelling() {
        mCurrent.setAnimation("yelling", false);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
