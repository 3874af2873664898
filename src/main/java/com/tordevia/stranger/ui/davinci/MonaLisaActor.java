/*
 * Animates the Mona Lisa as a spine skeleton in a 225 by 380 group, picking sad or crying poses
 * from game progress events. Calls from the scene pick the pose. The constructor maps two skeleton
 * sound events to voice clips and forwards the "sound-laugh" event to the caller's callback.
 * Talking plays on animation track 1 over the base pose. A timed action ends it unless stopTalk or
 * a later talk call clears that action first.
 */
package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;

public class MonaLisaActor extends Group implements Disposable {
    private SpineActor mCurrent;

    /**
     * The callback is called with null each time the skeleton fires "sound-laugh".
     */
    public MonaLisaActor(final Callback<Void> callback) {
        TextureAtlas stateAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/monalisa.atlas");
        setSize(225, 380);
        // Align.bottom makes (1800, 400) the bottom centre, so the group's x is 1800 - 225 / 2 =
        // 1687.5.
        setPosition(1800, 400, Align.bottom);
        mCurrent = new SpineActor("spine/davinci/monalisa.skel", "idle", 0.5f, true, stateAtlas);
        // Puts the skeleton at x 112.5, the horizontal middle of the 225-wide group.
        mCurrent.setX(getWidth() / 2);
        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("sound-gasp".equals(event)) {
                    AudioPlayer.getInstance().playVoice("vfx/davinci/monalisa/mona.gasp");
                } else if ("sound-cry".equals(event)) {
                    AudioPlayer.getInstance().playVoice("vfx/davinci/monalisa/mona.cry");
                } else if ("sound-laugh".equals(event)) {
                    callback.onCallback(null);
                }
            }
        });
        addActor(mCurrent);
    }

    public void talk(float talkTime) {
        String fromAnim = GameProgress.findEvent("use_file") ? "talk-sad" : "talk2";
        // Clearing actions drops a stop scheduled by an earlier talk call, so only the newest
        // talkTime ends the talking.
        mCurrent.clearActions();
        mCurrent.setAnimation(1, fromAnim, true);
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
        // Only track 1 is cleared, so the base pose keeps playing.
        mCurrent.clearTrack(1);
    }

    /**
     * Hiding only stops the crying voice clip; the animation is left as it is.
     */
    public void hide() {
        AudioPlayer.getInstance().stopVoice("vfx/davinci/monalisa/mona.cry");
    }

    public void show() {
        // "use_file" is checked first, so the sad pose wins when both events are recorded.
        if (GameProgress.findEvent("use_file")) {
            sad();
        } else if (GameProgress.findEvent("use_tincture")) {
            crying();
        }
    }

    public void hairDye() {
        mCurrent.setAnimation("tincture2", false);
        // Queued with zero delay, so the crying loop follows the single tincture2 play.
        mCurrent.addAnimation("cry", true, 0f);
    }

    public void crying() {
        mCurrent.setAnimation("cry", true);
    }

    public void sad() {
        mCurrent.setAnimation("sad", true);
    }

    public void makeLaugh() {
        // The talk layer is cleared first so it does not play over the laugh sequence.
        mCurrent.clearTrack(1);
        mCurrent.setAnimation("sad-to-laugh", false);
        mCurrent.addAnimation("laugh-to-neutral", false, 0f);
        mCurrent.addAnimation("neutral", true, 0f);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }

}
