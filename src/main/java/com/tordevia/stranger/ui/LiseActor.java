/*
 * Shows the call HUD character from one Spine skeleton, switching between idle, talk and power
 * clips: talk schedules its own return to idle after the given time, and turnOff takes the actor
 * off the stage once the "turn-off" clip completes.
 */
package com.tordevia.stranger.ui;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;

public class LiseActor extends SpineActor {

    public LiseActor() {
        super("spine/lise-call.skel", "idle", 0.4f, false,
                new TextureAtlas[]{AssetsHandler.getTextureAtlas("gfx/hidef/lise.atlas")});
        setName("liseHUD");
    }

    public void talk(float duration) {
        // Drops the delayed stopTalk of an earlier talk, so a new talk is not cut short by the old
        // timer.
        clearActions();
        setAnimation("talk", true);
        addAction(Actions.delay(duration, Actions.run(new Runnable() {
            @Override
            public void run() {
                stopTalk();
            }
        })));
    }

    public void stopTalk() {
        // Clearing here also cancels the pending timer of a running talk, which would otherwise
        // fire later.
        clearActions();
        setAnimation("idle", true);
    }

    public void turnOn() {
        AudioPlayer.getInstance().playSound("sfx/call_open");
        setAnimation("turn-on", false);
        // Queued with delay 0 behind "turn-on", so idle loops once the one-shot clip ends.
        addAnimation("idle", true, 0);
    }

    public void turnOff() {
        AudioPlayer.getInstance().playSound("sfx/call_close");
        setAnimation("turn-off", false, new Callback<String>() {
            @Override
            public void onCallback(String object) {
                // Only the "complete" notification removes the actor; other strings passed to the
                // callback are ignored.
                if ("complete".equals(object)) {
                    remove();
                }
            }
        });
    }
}
