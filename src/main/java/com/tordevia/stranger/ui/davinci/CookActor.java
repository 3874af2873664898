package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

public class CookActor extends Group implements Disposable {
    private SpineActor mCurrent;

    public CookActor() {
        TextureAtlas stateAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/cook.atlas");
        setSize(250, 450);
        mCurrent = new SpineActor("spine/davinci/cook.skel", "idle", 0.5f, true, stateAtlas);
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);

        resetPosition();
    }

    public void talk(float talkTime) {
        mCurrent.clearActions();
        // Track 1, so a yell or walk on the base track keeps playing under the talk.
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
     * Puts him, visible, outside the kitchen door, off the right of the room.
     */
    public void setOutsideKitchen() {
        clearActions();
        setVisible(true);
        setPosition(2480, 440, Align.bottom);
        mCurrent.setFlipX(false);
        mCurrent.setAnimation("idle", true);
    }

    /**
     * Walks in through the door to (1750, 400) in 3 s, then onArrived runs.
     */
    public void appearInRoom(Runnable onArrived) {
        mCurrent.setFlipX(false);
        mCurrent.setAnimation("walk", true);
        addAction(Actions.sequence(
                Actions.moveTo(1750 - getWidth() / 2, 400, 3f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        mCurrent.setAnimation("idle", true);
                    }
                }),
                Actions.run(onArrived)));
    }

    /**
     * Walks out to the right in 2.5 s and is hidden, as the stage shows him once "enter_kitchen"
     * is saved.
     */
    public void leaveRoom() {
        mCurrent.setFlipX(true);
        mCurrent.setAnimation("walk", true);
        addAction(Actions.sequence(
                Actions.moveBy(400, 0, 2.5f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        setVisible(false);
                        mCurrent.setFlipX(false);
                        mCurrent.setAnimation("idle", true);
                    }
                })));
    }

    public void startYelling() {
        mCurrent.setAnimation("yell", true);
    }

    public void endYelling() {
        mCurrent.setAnimation("idle", true);
    }

    /**
     * Back at his start, in the doorway at (2080, 440), where he stops Kelvin from coming in.
     */
    public void resetPosition() {
        clearActions();
        setVisible(true);
        setPosition(2080, 440, Align.bottom);
        mCurrent.setFlipX(false);
        mCurrent.setAnimation("idle", true);
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
