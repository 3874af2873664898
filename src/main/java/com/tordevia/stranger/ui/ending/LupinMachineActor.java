package com.tordevia.stranger.ui.ending;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.Callback;

/**
 * Lupin's machine. It lands with "appear" as soon as it is built; every event of every animation,
 * "complete" included, goes to the callback given to the constructor. Callers place it with
 * Align.bottom.
 */
public class LupinMachineActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public LupinMachineActor(boolean flip, float scale, Callback<String> callback) {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/lupin-machine.atlas");

        setSize(500, 700);

        mCurrent = new SpineActor("spine/ending/lupin-ending.skel", "appear", scale, false, textureAtlas);
        mCurrent.setX(getWidth() / 2);
        mCurrent.setFlipX(flip);
        mCurrent.addListener(callback);
        mCurrent.addAnimation("idle", true, 0);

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

    /**
     * Nothing follows "prepare-shoot"; the stage leaves 4 s later.
     */
    public void prepareShoot() {
        mCurrent.setAnimation("prepare-shoot", false);
    }

    public void yell() {
        mCurrent.setAnimation("yell", false);
        mCurrent.addAnimation("idle", true, 0);
    }

    public void enough() {
        mCurrent.setAnimation("enough", false);
        mCurrent.addAnimation("idle", true, 0);
    }

    /**
     * Each call pushes the machine 40 further from the side it faces.
     */
    public void stepBack() {
        mCurrent.setAnimation("step-back", false);
        mCurrent.addAnimation("idle", true, 0);
        addAction(Actions.moveBy(mCurrent.isFlipX() ? -40 : 40, 0, 0.3f));
    }

    public void destroy() {
        mCurrent.setAnimation("destroy", false);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
