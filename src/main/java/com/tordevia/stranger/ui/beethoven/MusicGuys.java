/*
 * Stages a trio of musician skeletons that idle, talk and play a three-note sequence. The three
 * SpineActor instances are never added as children, so this actor's act and draw forward time and
 * rendering to them by hand. After construction each guy cycles through its idle animations on its
 * own. A toast runs guy 1, guy 2 and guy 3 in turn, each started by an event in the previous guy's
 * "note" animation, and reports progress through one callback. The mFirstNote flag is shared
 * between toast and the first guy's event handler.
 */
package com.tordevia.stranger.ui.beethoven;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Disposable;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Event;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;

public class MusicGuys extends Actor implements Disposable {
    private SpineActor mGuy3;
    private SpineActor mGuy2;
    private SpineActor mGuy1;

    /**
     * Set to true after the first "note-1" event of a toast; toast resets it so "first-note" is
     * reported once per toast even if the event fires again.
     */
    public boolean mFirstNote;

    public MusicGuys () {
        // The bounds run from x 3600 to 4100 and enclose the three guys placed between x 3705 and
        // 3985.
        setBounds(3600, 250, 500, 450);

        mGuy1 = new SpineActor(
                "spine/beethoven/music-guy-1.skel",
                "singing",
                0.3f, true,
                AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/music-guy-1.atlas")
        );
        mGuy1.setPosition(3985, 256);

        mGuy2 = new SpineActor(
                "spine/beethoven/music-guy-2.skel",
                "singing",
                0.3f, true,
                AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/music-guy-2.atlas")
        );
        mGuy2.setPosition(3840, 313);

        mGuy3 = new SpineActor(
                "spine/beethoven/music-guy-3.skel",
                "singing",
                0.3f, true,
                AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/music-guy-3.atlas")
        );
        mGuy3.setPosition(3705, 315);

        doIdle();
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        // The guys are not children of this actor, so without these calls their animations and
        // actions would never advance.
        mGuy1.act(delta);
        mGuy2.act(delta);
        mGuy3.act(delta);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Drawn back to front: guy 1 is drawn last and so appears over guy 2 and guy 3.
        mGuy3.draw(batch, parentAlpha);
        mGuy2.draw(batch, parentAlpha);
        mGuy1.draw(batch, parentAlpha);
    }

    public void doIdle() {
        doIdle(mGuy1);
        doIdle(mGuy2);
        doIdle(mGuy3);
    }

    /**
     * Loops forever by having the completion of "idle-2" call this method again. Any later
     * setAnimation on the same guy replaces this chain, and toastFail is the only path shown that
     * restarts it.
     */
    public void doIdle (final SpineActor spineActor) {
        spineActor.setAnimation("idle-1", false, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                // The callback may receive other event names; only completion moves the chain on.
                if ("complete".equals(event)) {
                    spineActor.setAnimation("idle-2", false, new Callback<String>() {
                        @Override
                        public void onCallback(String event2) {
                            if ("complete".equals(event2)) {
                                doIdle(spineActor);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Any name other than "musicguy1" or "musicguy2", null included, selects guy 3. The talk
     * animation loops on index 1 until stopTalk runs after delay seconds.
     */
    public void talk(final String name, float delay) {
        SpineActor spineActor;
        if ("musicguy1".equals(name)) {
            spineActor = mGuy1;
        } else if ("musicguy2".equals(name)) {
            spineActor = mGuy2;
        } else {
            spineActor = mGuy3;
        }

        // Cancels a stopTalk still pending from an earlier talk call, so a new talk is not cut
        // short by the old timer.
        spineActor.clearActions();

        spineActor.setAnimation(1, "talk", true);
        spineActor.addAction(Actions.delay(delay, Actions.run(new Runnable() {
            @Override
            public void run() {
                stopTalk(name);
            }
        })));
    }

    public void stopTalk (String name) {
        SpineActor spineActor;
        if ("musicguy1".equals(name)) {
            spineActor = mGuy1;
        } else if ("musicguy2".equals(name)) {
            spineActor = mGuy2;
        } else {
            spineActor = mGuy3;
        }

        // Drops a pending delayed stopTalk so it cannot fire a second time after this call.
        spineActor.clearActions();

        spineActor.setAnimation(1, "talk-stop", true);
    }

    /**
     * Events passed to the callback, in order: "first-note" on the first "note-1", "kelvin-note"
     * from guy 3's "kelvin" event, then "complete" when guy 3's note animation ends.
     */
    public void toast (final Callback<String> callback) {
        mFirstNote = false;

        toastGuy1(callback);
    }

    private void toastGuy1 (final Callback<String> callback) {
        mGuy1.setAnimation("note", false, new AnimationState.AnimationStateAdapter() {
            @Override
            public void start(AnimationState.TrackEntry entry) {

            }

            @Override
            public void end(AnimationState.TrackEntry entry) {

            }

            @Override
            public void complete(AnimationState.TrackEntry entry) {

            }

            @Override
            public void event(AnimationState.TrackEntry entry, Event event) {
                // "note-1" plays the G sound each time it fires; "music-guy-2" hands the sequence
                // on to the second guy.
                if ("note-1".equals(event.getData().getName())) {
                    if (!mFirstNote) {
                        callback.onCallback("first-note");
                        mFirstNote = true;
                    }
                    AudioPlayer.getInstance().playSound("sfx/beethoven/note_G");
                } else if ("music-guy-2".equals(event.getData().getName())) {
                    toastGuy2(callback);
                }
            }
        });
    }

    /**
     * Reports nothing to the callback itself; it plays the E-flat sound on "note-2" and starts guy
     * 3 on "music-guy-3".
     */
    public void toastGuy2 (final Callback<String> callback) {
        mGuy2.setAnimation("note", false, new AnimationState.AnimationStateAdapter() {
            @Override
            public void start(AnimationState.TrackEntry entry) {

            }

            @Override
            public void end(AnimationState.TrackEntry entry) {

            }

            @Override
            public void complete(AnimationState.TrackEntry entry) {

            }

            @Override
            public void event(AnimationState.TrackEntry entry, Event event) {
                if ("note-2".equals(event.getData().getName())) {
                    AudioPlayer.getInstance().playSound("sfx/beethoven/note_Eb");
                } else if ("music-guy-3".equals(event.getData().getName())) {
                    toastGuy3(callback);
                }
            }
        });
    }

    /**
     * Finishes the sequence: its completion is the only place "complete" reaches the toast
     * callback.
     */
    public void toastGuy3 (final Callback<String> callback) {
        mGuy3.setAnimation("note", false, new AnimationState.AnimationStateAdapter() {
            @Override
            public void start(AnimationState.TrackEntry entry) {

            }

            @Override
            public void end(AnimationState.TrackEntry entry) {

            }

            @Override
            public void complete(AnimationState.TrackEntry entry) {
                callback.onCallback("complete");
            }

            @Override
            public void event(AnimationState.TrackEntry entry, Event event) {
                if ("note-3".equals(event.getData().getName())) {
                    AudioPlayer.getInstance().playSound("sfx/beethoven/note_F");
                } else if ("kelvin".equals(event.getData().getName())) {
                    callback.onCallback("kelvin-note");
                }
            }
        });
    }

    /**
     * All three play "fail", but only guy 3's completion restarts the idle loops, and it restarts
     * them for all three guys at once.
     */
    public void toastFail() {
        mGuy1.setAnimation("fail", false);
        mGuy2.setAnimation("fail", false);
        mGuy3.setAnimation("fail", false, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("complete".equals(event)) {
                    doIdle();
                }
            }
        });
    }

    @Override public void dispose() {
        mGuy1.dispose();
        mGuy2.dispose();
        mGuy3.dispose();
    }
}
