package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

public class DaVinciActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public DaVinciActor() {
        TextureAtlas stateAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/davinci.atlas");
        setSize(250, 500);
        // At his easel, right of his hit spot (600, 150) and inside the view of the camera pan to
        // x 1500 that ends with showSurprise.
        setPosition(820, 170, Align.bottom);

        mCurrent = new SpineActor("spine/davinci/davinci.skel", "idle", 0.5f, true, stateAtlas);
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);
    }

    public void doIdle() {
        mCurrent.setAnimation("idle", true);
    }

    public void talk(float talkTime) {
        mCurrent.clearActions();
        // Track 1, so the surprise or dye pose on the base track stays under the talk.
        mCurrent.setAnimation(1, "talk", true);
        mCurrent.addAction(Actions.delay(talkTime,
                Actions.run(new Runnable() {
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
     * Reacts to the dye falling on Mona Lisa and stays shocked until doIdle.
     */
    public void showDye() {
        mCurrent.setAnimation("dye", false);
        mCurrent.addAnimation("dye-idle", true, 0);
    }

    public void showSurprise() {
        mCurrent.setAnimation("surprise", false);
        mCurrent.addAnimation("idle", true, 0);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
