/*
 * Shows Newton seated in the library as one grey-tinted Spine skeleton, centred in a 300 by 500
 * group anchored bottom-centre at (2200, 190). Talk loops sit-talk and returns to sit-idle after a
 * delay. goOut plays get-up and, once it completes, moves and shrinks the whole group in two
 * stages, calling the caller's runnables between and after them.
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.Callback;

/* Newton */
public class NewtonLibActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public NewtonLibActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/newton.atlas");

        setSize(300, 500);
        setPosition(2200, 190, Align.bottom);

        mCurrent = new SpineActor("spine/newton/newton.skel", "sit-idle", 0.6F, true, textureAtlas);
        mCurrent.setX(getWidth() / 2);
        // Setting each colour channel to 0.47 darkens the skeleton without changing its alpha.
        mCurrent.setColor(new Color(0.47f, 0.47f, 0.47f, 1));

        addActor(mCurrent);

        doIdle();
    }

    public void doIdle() {
        mCurrent.setAnimation("sit-idle", true);
    }

    public void talk(float duration) {
        mCurrent.clearActions();
        mCurrent.setAnimation("sit-talk", true);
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

    public void goOut(final Runnable onWalkedAway, final Runnable onExit) {
        mCurrent.setAnimation("get-up", false, new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("complete".equals(param)) {
                    // Moves to (1600, 620) while scaling to 0.8 over 2.5 s, runs onWalkedAway,
                    // then moves to x 1340 over 1.25 s and runs onExit; the group is not removed
                    // afterwards.
                    NewtonLibActor.this.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(1600, 620, 2.5F), Actions.scaleTo(0.8F, 0.8F, 2.5F)), Actions.run(onWalkedAway), Actions.moveTo(1340, 620, 1.25F), Actions.run(onExit)));
                }
            }
        });

        // Walk is queued behind the non-looping get-up, so the character walks while the move
        // actions run.
        mCurrent.addAnimation("walk", true, 0);
    }

    public void shush() {
        mCurrent.setAnimation("sit-chst", false);
    }

    @Override
    public void setScale(float scaleX, float scaleY) {
        // Scale goes to the skeleton instead of the group, so the scaleTo in goOut shrinks the
        // skeleton.
        mCurrent.setScale(scaleX, scaleY);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
