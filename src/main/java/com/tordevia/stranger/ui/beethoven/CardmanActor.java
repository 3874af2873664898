/*
 * Controls the card player's Spine skeleton with an idle-1 then idle-2 cycle that restarts each
 * time idle-2 completes. talk plays on track 1 and stops after a set delay, and named skeleton
 * events trigger sound cues. Card-shuffle sounds play only while the group overlaps the stage
 * camera horizontally, but the choking and grunt voices play wherever the actor is. drinkCocktail
 * swaps in a drink animation with its own listener, which passes every event and the completion to
 * the caller before it handles sounds and the return to idle.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Event;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;

public class CardmanActor extends Group implements Disposable {

    public SpineActor mCurrent;

    public CardmanActor() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/cardman.atlas");
        setSize(300, 500);
        setPosition(3150, 0, Align.bottom);

        mCurrent = new SpineActor("spine/beethoven/cardman.skel", "idle-1", 1.0f, true, atlas);
        mCurrent.setX(getWidth() / 2);
        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String data) {
                String currentAnim = mCurrent.getAnimationName();

                // Data is either "complete" or an event name, so the sound branches are reached
                // only through event strings.
                if ("idle-2".equals(currentAnim) && "complete".equals(data)) {
                    doIdle();
                } else if ("sound-cards".equals(data)) {
                    shuffleSound();
                } else if ("sound-chocking".equals(data)) {
                    AudioPlayer.getInstance().playVoice("vfx/beethoven/shuffler/cardman.choking");
                } else if ("sound-grunt".equals(data)) {
                    AudioPlayer.getInstance().playVoice("vfx/beethoven/shuffler/cardman.grunt");
                }
            }
        });

        addActor(mCurrent);
        doIdle();
    }

    public void doIdle() {
        mCurrent.setAnimation("idle-1", false);
        mCurrent.addAnimation("idle-2", false, 0);
    }

    public void talk(float delay) {
        mCurrent.clearActions();
        mCurrent.setAnimation(1, "talk", true);
        mCurrent.addAction(Actions.delay(delay, Actions.run(new Runnable() {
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

    public void shuffleSound() {
        // Example: a camera at x 1000 with a viewport width of 800 spans 600 to 1400. This group
        // sits at x 3000, so 3000 minus half the skeleton width is past 1400 and no sound plays.
        if (inCamera()) {
            AudioPlayer.getInstance().playSound("sfx/beethoven/shuffler_cards");
        }
    }

    private boolean inCamera() {
        Camera camera = getStage().getCamera();
        // This tests the horizontal direction only. getStage() is dereferenced, so the actor must
        // already be added to a stage.
        return getX() + getWidth() / 2 >= camera.position.x - camera.viewportWidth / 2 &&
                getX() - mCurrent.getWidth() / 2 <= camera.position.x + camera.viewportWidth / 2;
    }

    public void drinkCocktail(final String drinkAnimation, final Callback<String> callback) {
        mCurrent.setAnimation(drinkAnimation, false, new AnimationState.AnimationStateAdapter() {
            @Override
            public void start(AnimationState.TrackEntry entry) {

            }

            @Override
            public void end(AnimationState.TrackEntry entry) {

            }

            @Override
            public void complete(AnimationState.TrackEntry entry) {
                // The caller receives "complete" before the actor decides whether to return to
                // idle. Only drink-martini returns to idle; any other drink animation is left as
                // it ends.
                callback.onCallback("complete");
                if ("drink-martini".equals(drinkAnimation)) {
                    doIdle();
                }
            }

            @Override
            public void event(AnimationState.TrackEntry entry, Event event) {
                String name = event.getData().getName();
                // Every event name reaches the caller, including the two sound events handled
                // below.
                callback.onCallback(name);
                switch (name) {
                    case "sound-sip":
                        AudioPlayer.getInstance().playSound("sfx/beethoven/sip");
                        break;
                    case "sound-fall":
                        AudioPlayer.getInstance().playSound("sfx/beethoven/body_fall");
                        break;
                }
            }
        });
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
