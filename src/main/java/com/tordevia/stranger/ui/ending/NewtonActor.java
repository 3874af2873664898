/*
 * Newton's figure in the ending vault: a 300 by 500 group with the Spine skeleton of his chapter,
 * whose base loop is "static" rather than "idle". talk and stopTalk run the talk overlay on track
 * 1 with a timer that cancels itself. The other calls replace the base clip: a building loop, a
 * finale reposition, a machine reveal, a fight stance and the paired ear covering, and every
 * one-shot clip that queues a follow-up returns to "static".
 */
package com.tordevia.stranger.ui.ending;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

/* Ending - Newton in the vault, same skeleton as in his chapter */
public class NewtonActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public NewtonActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/newton.atlas");

        setSize(300, 500);
        // The bottom middle is at (1350, 130), so the group spans x 1200 to 1500.
        setPosition(1350, 130, Align.bottom);

        mCurrent = new SpineActor("spine/newton/newton.skel", "static", 0.55F, true, textureAtlas);
        mCurrent.setX(getWidth() / 2);

        addActor(mCurrent);
    }

    public void talk(float duration) {
        // This drops any stop timer still pending, so only the newest talk duration counts.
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

    public void buildMachine() {
        // "build" loops until a later call replaces it, for example stayFinale.
        mCurrent.setAnimation("build", true);
    }

    /**
     * The stage may be kept from the building scene, so the finale spot is set here.
     */
    public void stayFinale() {
        // From 1350 to 450 at the same height 130, so the 300-wide group moves from x 1200–1500 to
        // x 300–600.
        setPosition(450, 130, Align.bottom);
        mCurrent.setAnimation("static", true);
    }

    public void showMachine() {
        mCurrent.setAnimation("show-machine", false);
        // "static" is queued behind the one-shot reveal; without it nothing would follow
        // "show-machine".
        mCurrent.addAnimation("static", true, 0);
    }

    public void readyToFight() {
        mCurrent.setAnimation("ready-to-fight", true);
    }

    public void coverEars() {
        // No clip is queued here; only uncoverEars brings "static" back.
        mCurrent.setAnimation("cover-ears", false);
    }

    public void uncoverEars() {
        mCurrent.setAnimation("uncover-ears", false);
        // He returns to "static", the base loop of this skeleton, not to "idle".
        mCurrent.addAnimation("static", true, 0);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
