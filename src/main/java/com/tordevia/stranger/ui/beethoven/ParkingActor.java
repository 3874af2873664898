/*
 * Drives a walking character through entry, a coin hand-over and exit, using scene2d actions on
 * the Group while the Spine child supplies the animation. The scale overrides send scale changes
 * to the child, so the scaleTo actions in giveCoins and leave grow the skeleton rather than the
 * group. Callers chain steps through the Runnable callbacks of appear and giveCoins.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

public class ParkingActor extends Group implements Disposable {

    /**
     * Public so other code can drive the skeleton directly; the scale overrides also read and
     * write it.
     */
    public SpineActor mCurrent;

    public ParkingActor () {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/parkingman.atlas");

        setSize(220, 400);
        // Bottom-centre placement puts the group's left edge at x -260 (-150 minus half of 220),
        // which is where appear starts moving from.
        setPosition(-150, 360, Align.bottom);

        mCurrent = new SpineActor(
                "spine/beethoven/parking-man.skel",
                "walking-slower",
                0.33f, true,
                textureAtlas
        );
        mCurrent.setX(getWidth() / 2f);
        addActor(mCurrent);
    }

    /**
     * Loops "talk" for duration seconds, then falls back to "static"; a second call cancels the
     * first call's pending stop.
     */
    public void talk(float duration) {
        mCurrent.clearActions();

        mCurrent.setAnimation("talk", true);
        mCurrent.addAction(Actions.delay(duration, Actions.run(new Runnable() {
            @Override
            public void run() {
                stopTalk();
            }
        })));
    }

    public void stopTalk() {
        mCurrent.clearActions();

        mCurrent.setAnimation("static", true);
    }

    /**
     * Moves 650 units to the right over three seconds and runs callback only after the move
     * finishes; from the starting position the left edge ends at x 390.
     */
    public void appear(Runnable callback) {
        addAction(
                Actions.sequence(
                        Actions.moveBy(650, 0, 3f),
                        Actions.run(callback)
                )
        );
    }

    public void giveCoins(Runnable callback) {
        // The one-shot coin animation plays during the one-second delay; the run action inside the
        // parallel fires as soon as the parallel starts, so walking begins together with the move.
        mCurrent.setAnimation("giving-coins", false);
        addAction(
                Actions.sequence(
                        Actions.delay(1f),
                        Actions.parallel(
                                Actions.moveBy(540, -450, 2.5f),
                                Actions.scaleTo(1.2f, 1.2f, 2.5f),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCurrent.setAnimation("walking-slower", true);
                                    }
                                })
                        ),
                        Actions.run(callback)
                )
        );
    }

    /**
     * Walks down and to the right while scaling up to 1.4 and then removes this group from its
     * parent, so nothing on it runs after that.
     */
    public void leave() {
        addAction(Actions.sequence(
                Actions.parallel(
                        Actions.moveBy(720, -600, 3f),
                        Actions.scaleTo(1.4f, 1.4f, 3f),
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                mCurrent.setAnimation("walking-slower", true);
                            }
                        })
                ),
                Actions.removeActor()
        ));
    }

    /**
     * Forwarded to the skeleton so that scaleTo actions, which read getScaleX/getScaleY and call
     * setScale, act on the child; the group's own scale stays unchanged.
     */
    @Override
    public void setScale(float scaleX, float scaleY) {
        mCurrent.setScale(scaleX, scaleY);
    }

    @Override
    public float getScaleX() {
        return mCurrent.getScaleX();
    }

    @Override
    public float getScaleY() {
        return mCurrent.getScaleY();
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
