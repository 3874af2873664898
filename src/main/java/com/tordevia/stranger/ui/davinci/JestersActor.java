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

/**
 * The two jugglers in the gallery, one skeleton each. Both always play the same base animation;
 * the jester's one reports the events.
 */
public class JestersActor extends Group implements Disposable {
    private SpineActor mJester;
    private SpineActor mLester;

    private Callback<Void> mFightCallback;
    private Callback<String> mToClubsCallback;
    private Callback<String> mToBallsCallback;
    // Matches the props the stage shows: "switch_to_clubs" saved means the balls lie on the floor.
    private boolean mClubs;

    public JestersActor(Callback<Void> fightCallback) {
        mFightCallback = fightCallback;
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/jesters.atlas");
        setSize(500, 450);
        // The left edge is at Kelvin's hit spot x 2200, so he turns right to face them.
        setPosition(2450, 200, Align.bottom);

        mClubs = GameProgress.findEvent("switch_to_clubs");
        String juggle = mClubs ? "juggle-clubs" : "juggle-balls";

        mJester = new SpineActor("spine/davinci/jester.skel", juggle, 0.5f, true, atlas);
        mJester.setX(getWidth() / 4);
        addActor(mJester);

        mLester = new SpineActor("spine/davinci/lester.skel", juggle, 0.5f, true, atlas);
        mLester.setX(getWidth() * 3 / 4);
        addActor(mLester);
    }

    public void setToClubsCallback(Callback<String> callback) {
        mToClubsCallback = callback;
    }

    public void setToBallsCallback(Callback<String> callback) {
        mToBallsCallback = callback;
    }

    public void talk(final String name, float talkTime) {
        SpineActor spineActor = "jester".equals(name) ? mJester : mLester;

        spineActor.clearActions();
        spineActor.setAnimation(1, "talk", true);
        spineActor.addAction(Actions.delay(talkTime, Actions.run(new Runnable() {
            @Override
            public void run() {
                stopTalk(name);
            }
        })));
    }

    public void stopTalk(String name) {
        SpineActor spineActor = "jester".equals(name) ? mJester : mLester;

        spineActor.clearActions();
        spineActor.setAnimation(1, "talk-stop", true);
    }

    /**
     * Swaps the balls for the clubs or back. The stage's callback gets the events of the swap,
     * "interaction" being the moment the props change hands.
     */
    public void changeGame() {
        if (mClubs) {
            mClubs = false;
            play("to-balls", "juggle-balls", mToBallsCallback);
        } else {
            mClubs = true;
            play("to-clubs", "juggle-clubs", mToClubsCallback);
        }
    }

    /**
     * Juggles the painted eggs until they break and the jesters start fighting; then the
     * constructor's callback runs. The fight sound loops until the stage stops it.
     */
    public void useEggs() {
        play("eggs", "fight", new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("complete".equals(event)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/jesters-fight", true);
                    mFightCallback.onCallback(null);
                }
            }
        });
    }

    private void play(String animation, String next, Callback<String> callback) {
        mJester.setAnimation(animation, false, callback);
        mJester.addAnimation(next, true, 0);
        mLester.setAnimation(animation, false);
        mLester.addAnimation(next, true, 0);
    }

    @Override
    public void dispose() {
        mJester.dispose();
        mLester.dispose();
    }
}
