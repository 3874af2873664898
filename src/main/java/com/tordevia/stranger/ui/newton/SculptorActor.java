/*
 * A sculptor figure for Newton's tower: a 250 by 450 group with one Spine skeleton looping "work".
 * talk and stopTalk overlay "talk" on track 1, and the timer armed by talk calls stopTalk. move
 * walks the whole group off to the left with a timed move, and backToWork returns it by setting
 * the starting spot and clip again.
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

/* Newton - tower */
public class SculptorActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public SculptorActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/sculptor.atlas");

        // The group is the hit target of the stage, so its size is the touch area.
        setSize(250, 450);
        // The bottom middle is at (1750, 420), so with the 250 width the group spans x 1625 to
        // 1875.
        setPosition(1750, 420, Align.bottom);

        mCurrent = new SpineActor("spine/newton/sculptor.skel", "work", 0.6F, true, textureAtlas);
        mCurrent.setX(getWidth() / 2);

        addActor(mCurrent);
    }

    public void talk(float duration) {
        mCurrent.clearActions();
        // The talk overlay uses track 1, apart from the base clips set without a track number,
        // such as "walk" and "work".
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

    /**
     * Walks 800 to the left for the 8 s the stage waits; backToWork puts him back.
     */
    public void move() {
        mCurrent.setAnimation("walk", true);
        // The whole group moves, at 100 per second, so its bottom middle goes from 1750 to 950
        // after the full 8 s.
        addAction(Actions.moveBy(-800, 0, 8f));
    }

    public void backToWork() {
        // These are the constructor's coordinates, so after a full move he jumps from 950 back to
        // 1750.
        setPosition(1750, 420, Align.bottom);
        // The walk loop from move keeps playing until this call replaces it with "work".
        mCurrent.setAnimation("work", true);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
