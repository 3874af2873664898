package com.tordevia.stranger.ui.ending;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

/**
 * Da Vinci of the ending, used in the gallery and in the vault. Neither stage places him in the
 * gallery, so the constructor spot is the gallery one; the vault moves him itself.
 */
public class DaVinciActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public DaVinciActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/davinci-ending.atlas");

        setSize(300, 500);
        setPosition(1750, 200, Align.bottom);

        mCurrent = new SpineActor("spine/ending/davinci-ending.skel", "idle", 0.55F, true, textureAtlas);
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
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    public void idleGallery() {
        mCurrent.setAnimation("idle-gallery", true);
    }

    public void alert() {
        mCurrent.setAnimation("alert", false);
        mCurrent.addAnimation("alert-idle", true, 0);
    }

    public void lookToFront() {
        mCurrent.setAnimation("idle-front", true);
    }

    public void lookToSide() {
        mCurrent.setAnimation("idle-side", true);
    }

    public void buildMachine() {
        mCurrent.setAnimation("build", true);
    }

    /**
     * The stage may be kept from the building scene, so the finale spot is set here.
     */
    public void stayFinale() {
        setPosition(1000, 150, Align.bottom);
        mCurrent.setAnimation("idle", true);
    }

    public void coverEars() {
        mCurrent.setAnimation("cover-ears", false);
    }

    public void uncoverEars() {
        mCurrent.setAnimation("uncover-ears", false);
        mCurrent.addAnimation("idle", true, 0);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
