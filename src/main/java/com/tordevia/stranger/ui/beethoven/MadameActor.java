/*
 * Puts Madame and a separate cards skeleton in one group and tracks whether the cards have come
 * out, which decides her idle and talk animations. Before useCards, doIdle adds idle-1 and idle-2,
 * and the listener calls doIdle again when idle-2 completes. Afterwards idle-cards loops, so that
 * listener no longer restarts anything. talk picks talk-infinite or talk-cards and schedules
 * doIdle after the given duration, as an action that stopTalk and later talks clear. useCards
 * plays pick-up-cards on both skeletons together.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.model.AnimationMix;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.Callback;

public class MadameActor extends Group implements Disposable {

    public SpineActor mCurrent;
    private SpineActor mCards;
    /**
     * Set once by useCards and never cleared here; from then on it selects idle-cards and
     * talk-cards.
     */
    private boolean hasUsedCards;

    public MadameActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/madame.atlas");
        setSize(350, 600);
        // Width 350 is set first, which gives a left edge of 3150 - 175 = 2975; both skeletons sit
        // at x = 175.
        setPosition(3150, 395, Align.bottom);
        Array<AnimationMix> array = new Array<>();
        // The switch from the plain idles into talk-infinite uses a mix of 1, twice the 0.5 used
        // for the way back.
        array.add(new AnimationMix("idle-1", "talk-infinite", 1));
        array.add(new AnimationMix("idle-2", "talk-infinite", 1));
        array.add(new AnimationMix("talk-infinite", "idle-1", 0.5f));
        array.add(new AnimationMix("idle-cards", "talk-cards", 0.5f));
        array.add(new AnimationMix("talk-cards", "idle-cards", 0.5f));
        array.add(new AnimationMix("pick-up-cards", "talk-cards", 1));
        mCurrent = new SpineActor("spine/beethoven/madame.skel", "idle-1", 0.75f, true, array, atlas);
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

        mCards = new SpineActor("spine/beethoven/madame-cards.skel", "static-away", 0.75f, true, new TextureAtlas[]{atlas});
        mCards.setX(getWidth() / 2);
        // Added after mCurrent, so the group draws the cards on top of Madame.
        addActor(mCards);

        doIdle();
    }

    public void doIdle() {
        if (!hasUsedCards) {
            // Only adds animations without calling setAnimation, and the completion of idle-2 then
            // feeds the listener's loop.
            mCurrent.addAnimation("idle-1", false, 0);
            mCurrent.addAnimation("idle-2", false, 0);
        } else {
            mCurrent.setAnimation("idle-cards", true);
        }
    }

    public void talk(final float duration) {
        if (!hasUsedCards) {
            talk("talk-infinite", duration);
        } else {
            talk("talk-cards", duration);
        }
    }

    private void talk(String animation, float duration) {
        mCurrent.clearActions();
        mCurrent.setAnimation(animation, true);
        mCurrent.addAction(Actions.delay(duration, Actions.run(new Runnable() {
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

    public void useCards() {
        hasUsedCards = true;
        mCards.setAnimation("pick-up-cards", false);
        // Both pick-up-cards animations start in the same call so the two skeletons stay in step;
        // idle-cards then loops after Madame's.
        mCurrent.setAnimation("pick-up-cards", false);
        mCurrent.addAnimation("idle-cards", true, 0);
    }

    public void showCardsOnTable() {
        mCards.setAnimation("static", true);
    }

    public void readBall(Callback<String> callback) {
        // Nothing here returns her to idle afterwards; the caller's callback receives the events
        // and must call doIdle or another method when done.
        mCurrent.setAnimation("read-ball", false, callback);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
        mCards.dispose();
    }
}
