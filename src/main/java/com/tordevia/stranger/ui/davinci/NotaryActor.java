/*
 * Animates the notary as a spine skeleton whose idle and talk loops depend on whether it holds a
 * book. readBook sets that flag and hideHand clears it, so doIdle, talk and stopTalk pick the book
 * variants only between those two calls. popOut and popIn slide the whole group between x 2560 and
 * 2450 in half a second.
 */
package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.Callback;

public class NotaryActor extends Group implements Disposable {
    private SpineActor mCurrent;
    /**
     * Chooses between the plain and book variants of the idle and talk animations.
     */
    private boolean hasBook = false;

    public NotaryActor() {

        TextureAtlas stateAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/butler.atlas");
        // No size is set, so width stays 0 and Align.bottom leaves x at 2450, the same point popIn
        // moves back to.
        setPosition(2450, 620, Align.bottom);

        mCurrent = new SpineActor("spine/davinci/butler.skel", "idle-talk", 0.5f, true, stateAtlas);
        // With a zero group width this places the skeleton at x 0.
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);

        doIdle();

    }

    public void doIdle() {
        mCurrent.setAnimation(!hasBook ? "idle-talk" : "idle-book", true);
    }

    public void talk(float talkTime) {
        String talkAnim = !hasBook ? "talk" : "talk-book";
        // Drops a pending return to idle from an earlier talk call, so the newest talkTime decides
        // when talking ends.
        mCurrent.clearActions();
        mCurrent.setAnimation(talkAnim, true);
        mCurrent.addAction(Actions.delay(talkTime,
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        doIdle();
                    }
                })));
    }

    public void stopTalk() {
        mCurrent.clearActions();
        // Returns to whichever idle matches hasBook instead of waiting for the timed action.
        doIdle();
    }

    public void popOut() {
        addAction(Actions.moveTo(2560, 620, 0.5f));
    }

    public void popIn() {
        addAction(Actions.moveTo(2450, 620, 0.5f));
    }

    public void readBook(final Callback<Void> callback) {
        hasBook = true;
        // The caller is told only when this call reports "complete"; other events it receives are
        // ignored.
        mCurrent.setAnimation("book-1", false, new Callback<String>() {

            @Override
            public void onCallback(String event) {
                if ("complete".equals(event)) {
                    callback.onCallback(null);
                }
            }
        });
        // book-read is queued to play once after book-1.
        mCurrent.addAnimation("book-read", false, 0);
    }

    public void sealBook() {
        mCurrent.setAnimation("book-2", false);
        // book-3 is queued after book-2 with a 3 second delay.
        mCurrent.addAnimation("book-3", false, 3f);
    }

    public void hideHand() {
        hasBook = false;
        // hasBook is cleared before the animation, so later idle and talk calls use the plain
        // variants.
        mCurrent.setAnimation("book-4", false);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
