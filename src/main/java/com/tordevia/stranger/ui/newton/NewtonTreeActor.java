/*
 * Shows Newton by the tree as one flipped Spine skeleton in a 300 by 500 group anchored
 * bottom-centre at (1765, 230). Talk plays a named or default talk loop and falls back to idle-1
 * after the delay. The other methods start one-shot animations, and lookAtArrow picks one of two
 * voice lines when its sound event fires.
 */
package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;

/* Newton by the tree */
public class NewtonTreeActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public NewtonTreeActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/newton.atlas");

        setSize(300, 500);
        setPosition(1765, 230, Align.bottom);

        mCurrent = new SpineActor("spine/newton/newton-tree.skel", "idle-1", 0.55F, true, textureAtlas);
        mCurrent.setX(getWidth() / 2);
        mCurrent.setFlipX(true);

        addActor(mCurrent);

        doIdle();
    }

    public void doIdle() {
        mCurrent.setAnimation("idle-1", true);
    }

    /**
     * A null name picks the default talk loop; any other name is played looping as given.
     */
    public void talk(String name, float duration) {
        mCurrent.clearActions();
        if (name == null)
            mCurrent.setAnimation("talk", true);
        else
            mCurrent.setAnimation(name, true);
        // The clearActions call above dropped any earlier pending return to idle, so only this
        // delay returns to idle-1.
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

    public void lookAtArrow() {
        mCurrent.setAnimation("arrow", false, new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("sound-disrupt".equals(param)) {
                    // Chooses between the two voice clips with an even chance.
                    String name = MathUtils.randomBoolean() ? "disrupt_1" : "disrupt_2";
                    AudioPlayer.getInstance().playVoice("vfx/newton/newton/" + name);
                }
            }
        });
    }

    public void standUp() {
        mCurrent.setAnimation("stand-up", false);
    }

    public void sitDown() {
        mCurrent.setAnimation("sit-down", false);
    }

    public void fallApple(Callback<String> listener) {
        // The caller's listener receives the fall animation's events directly.
        mCurrent.setAnimation("fall-2", false, listener);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
