/*
 * The sound machine of the ending: a 500 by 500 group with one Spine skeleton looping "idle" at
 * (1300, 100). talk and stopTalk overlay "talk" on track 1 with a delayed stop. playSound runs a
 * one-shot clip and reports its events to the caller, and shutDown replaces the base clip with a
 * one-shot "shut-down".
 */
package com.tordevia.stranger.ui.ending;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.Callback;

/**
 * The machine built in the vault ("spider" in the dialogues), shown only in the finale.
 */
public class SoundMachineActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public SoundMachineActor() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/sound-machine.atlas");

        setSize(500, 500);
        // As the bottom middle, 1300 puts the 500-wide group at x 1050 to 1550.
        setPosition(1300, 100, Align.bottom);

        mCurrent = new SpineActor("spine/ending/sound-machine.skel", "idle", 0.5F, true, textureAtlas);
        mCurrent.setX(getWidth() / 2);

        addActor(mCurrent);
    }

    public void talk(float duration) {
        mCurrent.clearActions();
        // The earlier clearActions removes a stop timer from a previous talk before the new one is
        // armed.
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
     * The callback gets each "stepback" event of the blast and one "complete" at its end.
     */
    public void playSound(Callback<String> callback) {
        // No clip is queued after "play-sound", so it ends without returning to "idle"; shutDown
        // is the next call that replaces it.
        mCurrent.setAnimation("play-sound", false, callback);
    }

    public void shutDown() {
        // Nothing is queued after "shut-down" either.
        mCurrent.setAnimation("shut-down", false);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
