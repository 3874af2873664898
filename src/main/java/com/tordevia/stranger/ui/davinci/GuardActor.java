/*
 * Shows the guard as one Spine actor in a group, placing him by whether the "show_plans" progress
 * event is recorded. talk plays on track 1 and switches it to "talk-stop" after its timer;
 * moveToSide walks him to the spot the second placement uses.
 */
package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.GameProgress;

public class GuardActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public GuardActor() {
        TextureAtlas stateAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/guard.atlas");
        setSize(200, 450);
        // Once the plans have been shown he stands where moveToSide leaves him (250 left, 60 up).
        if (!GameProgress.findEvent("show_plans")) {
            // Bottom centre at (4250, 180); the group corner is at x 4250 - 100 = 4150.
            setPosition(4250, 180, Align.bottom);
        } else {
            // 4000 = 4250 - 250 and 240 = 180 + 60, the same offset moveToSide walks, so a reload
            // matches where he was left.
            setPosition(4000, 240, Align.bottom);
        }

        mCurrent = new SpineActor("spine/davinci/guard.skel", "idle", 0.5f, true, stateAtlas);
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);
    }

    public void talk(float talkTime) {
        // Cancels the delayed stopTalk of an earlier talk.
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
        mCurrent.setAnimation(1, "talk-stop", true);
    }

    public void makeSquinting() {
        mCurrent.setAnimation("squinting", false);
        // Idle is queued with delay 0 behind the one-shot "squinting".
        mCurrent.addAnimation("idle", true, 0);
    }

    /**
     * Walks out of the way in 1 s; the stage gives the pointer back after that second.
     */
    public void moveToSide() {
        mCurrent.setAnimation("walk", true);
        // Relative move, so it lands at (4000, 240) only when started from the first placement.
        addAction(Actions.sequence(
                Actions.moveBy(-250, 60, 1f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // Walk loops until the move ends, then idle replaces it.
                        mCurrent.setAnimation("idle", true);
                    }
                })));
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
