/*
 * Plays a contestant's Spine animations for a hand game and voices its reactions from animation
 * events. The play methods set one animation, then queue follow-up animations so that each round
 * settles back into a set, win or lose pose. hit is overridden so that input only lands on this
 * group where the skeleton itself reports a hit.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;

public class RPSActor extends Group implements Disposable {

    private SpineActor mCurrent;

    public RPSActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/rps-guy.atlas");

        // No size is set, so the width is 0: the bottom-centre point is the corner itself and the
        // child's x below is 0.
        setPosition(1690, 300, Align.bottom);

        mCurrent = new SpineActor(
                "spine/beethoven/rps-guy.skel",
                "idle",
                0.5f, true,
                textureAtlas
        );
        mCurrent.setX(getWidth() / 2);
        // Turns the skeleton's sound events into voice lines; any other event name is ignored.
        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("sound-win".equals(event)) {
                    AudioPlayer.getInstance().playVoice("vfx/beethoven/rpsplayer/laugh");
                } else if ("sound-lose".equals(event)) {
                    AudioPlayer.getInstance().playVoice("vfx/beethoven/rpsplayer/sock");
                } else if ("sound-angry".equals(event)) {
                    AudioPlayer.getInstance().playVoice("vfx/beethoven/rpsplayer/angry");
                }
            }
        });

        addActor(mCurrent);
    }

    public void contestSet() {
        mCurrent.setAnimation("contest-set", false);
    }

    /**
     * Queues "contest-set" with 3 as the delay argument, so the hand shown by which returns to the
     * ready pose for the next round.
     */
    public void play(String which) {
        mCurrent.setAnimation(which, false);
        mCurrent.addAnimation("contest-set", false, 3f);
    }

    public void playWin(String which) {
        mCurrent.setAnimation(which, false);
        mCurrent.addAnimation("contest-unset", false, 3f);
        mCurrent.addAnimation("face-win", false, 0f);
        mCurrent.addAnimation("idle", true, 0f);
    }

    /**
     * Unlike playWin, nothing loops after "face-lose"; grunt appends "face-lose-3" and the looping
     * idle to whatever is already queued.
     */
    public void playLose(String which) {
        mCurrent.setAnimation(which, false);
        mCurrent.addAnimation("contest-unset", false, 3f);
        mCurrent.addAnimation("face-lose", false, 0f);
    }

    public void grunt() {
        mCurrent.addAnimation("face-lose-3", false, 0f);
        mCurrent.addAnimation("idle", true, 0f);
    }

    @Override
    public Actor hit(float x, float y, boolean touchable) {
        // A group that is not touch-enabled rejects touch hit tests, while non-touch hit tests
        // still pass through.
        if (touchable && getTouchable() != Touchable.enabled) {
            return null;
        }

        // x and y are in this group's coordinates; the child needs them in its own space before
        // testing.
        Vector2 mask1Coor = mCurrent.parentToLocalCoordinates(new Vector2(x, y));

        Actor hit;
        hit = mCurrent.hit(mask1Coor.x, mask1Coor.y, touchable);
        // Returns the group rather than the child, so listeners on this group receive the touch.
        return hit != null ? this : null;
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }

}
