/*
 * Animates a hammering character with an idle-1, idle-2 cycle on the base track and a talk layer
 * on track 1. Its listener queues the idle pair again each time idle-2 completes. Every other
 * event goes to hammerSound. That method plays one of three hammer clips for "sound-hammer-1", but
 * only while the actor overlaps the camera's horizontal view.
 */
package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.Camera;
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

public class WouterActor extends Group implements Disposable {

    public SpineActor mCurrent;

    public WouterActor() {

        TextureAtlas stateAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/wouter.atlas");
        // No size is set, so the group's x stays at 3730 and the skeleton sits at x 0.
        setPosition(3730, 600, Align.bottom);
        // Starting on idle-2 means its first "complete" starts the idle cycle through the
        // listener.
        mCurrent = new SpineActor("spine/davinci/wouter.skel", "idle-2", 0.45f, true, stateAtlas);
        mCurrent.setX(getWidth() / 2);
        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {

                if ("idle-2".equals(mCurrent.getAnimationName()) && "complete".equals(event)) {
                    doIdle();
                } else {
                    // All events except the completion of idle-2 reach here, and hammerSound
                    // ignores the ones that are not hammer events.
                    hammerSound(event);
                }
            }
        });
        addActor(mCurrent);
    }

    public void doIdle() {
        // Queues behind the current animation instead of replacing it, so the idle-2 that just
        // completed leads straight into idle-1.
        mCurrent.addAnimation("idle-1", false, 0f);
        mCurrent.addAnimation("idle-2", false, 0f);
    }

    public void talk(float talkTime) {
        mCurrent.clearActions();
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
        // Ends talking by setting talk-stop to loop on track 1 rather than clearing the track.
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    public void hammerSound(String event) {

        if (inCamera() && "sound-hammer-1".equals(event)) {
            // MathUtils.random(2) returns an int from 0 to 2 inclusive, so each of the three clips
            // has a one-in-three chance.
            float r = MathUtils.random(2);
            if (r == 0) {
                AudioPlayer.getInstance().playSound("sfx/davinci/hammer-1");
            } else if (r == 1) {
                AudioPlayer.getInstance().playSound("sfx/davinci/hammer-2");
            } else {
                AudioPlayer.getInstance().playSound("sfx/davinci/hammer-3");
            }
        }
    }

    // True while the actor overlaps the camera's horizontal view
    private boolean inCamera() {
        Camera camera = getStage().getCamera();
        // Example: camera x 3000 with viewport 1280 gives edges 2360 and 3640, so an actor at x
        // 3730 fails the right-edge test unless half the skeleton width exceeds 90.
        if (getX() + getWidth() / 2 < (camera.position.x - camera.viewportWidth / 2)) {
            return false;
        }

        if (getX() - mCurrent.getWidth() / 2 > (camera.position.x + camera.viewportWidth / 2)) {
            return false;
        }
        return true;
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
