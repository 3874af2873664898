/*
 * Lise's figure in the ending vault: a 250 by 450 group with one Spine skeleton that starts on
 * "idle". talk and stopTalk drive the talk overlay on track 1 with a self-cancelling timer. The
 * other methods replace the base clip: stayFinale moves her to the finale spot, readyToFight loops
 * a stance, and coverEars and uncoverEars form a pair, where only the second queues "idle"
 * afterwards.
 */
package com.tordevia.stranger.ui.ending;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

/**
 * Lise in person, in the vault. Not the HUD call widget ui.LiseActor.
 */
public class LiseActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public LiseActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/lise.atlas");

        setSize(250, 450);
        // (950, 130) is the bottom middle, giving x 825 to 1075.
        setPosition(950, 130, Align.bottom);

        mCurrent = new SpineActor("spine/ending/lise.skel", "idle", 0.5F, true, textureAtlas);
        mCurrent.setX(getWidth() / 2);

        addActor(mCurrent);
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
        // Clearing here also removes a pending timer from talk, so a direct stop is not repeated
        // later.
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    /**
     * The stage may be kept from the building scene, so the finale spot is set here.
     */
    public void stayFinale() {
        // From the constructor's bottom middle 950 to 650, so the 250-wide group moves from x
        // 825–1075 to x 525–775.
        setPosition(650, 110, Align.bottom);
        // This restarts the idle loop, which replaces a fight stance or a covered-ears pose left
        // from earlier.
        mCurrent.setAnimation("idle", true);
    }

    public void readyToFight() {
        mCurrent.setAnimation("ready-to-fight", true);
    }

    public void coverEars() {
        // Nothing is queued after this clip; uncoverEars is the call that leads back to "idle".
        mCurrent.setAnimation("cover-ears", false);
    }

    public void uncoverEars() {
        mCurrent.setAnimation("uncover-ears", false);
        // "idle" is queued to follow "uncover-ears", so she returns to her base loop without
        // another call.
        mCurrent.addAnimation("idle", true, 0);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
