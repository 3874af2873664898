package com.tordevia.stranger.ui.newton;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.Callback;

/**
 * Tea seller. He shares the stage's funnel atlas, scale and origin (3610, 100), so his serving and
 * malfunction clips line up with the funnel's clips of the same names.
 */
public class TeaGuyActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public TeaGuyActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/tea-guy.atlas");

        setSize(400, 500);
        setPosition(3610, 100, Align.bottom);

        mCurrent = new SpineActor("spine/newton/tea-guy.skel", "idle", 0.49F, true, textureAtlas);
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

    public void staticOut() {
        mCurrent.setAnimation("static-out", true);
    }

    public void lookToKelvin() {
        mCurrent.setAnimation("idle-kelvin", true);
    }

    public void lookToFront() {
        mCurrent.setAnimation("idle", true);
    }

    /**
     * Nothing is queued after "serving", so its last frame, with the cup on the counter, holds
     * until teaOut.
     */
    public void serving(Callback<String> callback) {
        mCurrent.setAnimation("serving", false, callback);
    }

    /**
     * Only the alpha of the "cup" slot changes; setting a track 0 animation restores it from the
     * setup pose.
     */
    public void setCupVisible(boolean visible) {
        mCurrent.findSlot("cup").getColor().a = visible ? 1 : 0;
    }

    public void teaOut() {
        mCurrent.setAnimation("tea-out", false);
        mCurrent.addAnimation("idle", true, 0);
    }

    /**
     * Both callbacks receive every event of "malfunction", including its "complete"; he then stays
     * in the pose staticOut restores.
     */
    public void malfunction(final Callback<String> talkCallback, final Callback<String> eventCallback) {
        mCurrent.setAnimation("malfunction", false, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                talkCallback.onCallback(event);
                eventCallback.onCallback(event);
            }
        });
        mCurrent.addAnimation("static-out", true, 0);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
