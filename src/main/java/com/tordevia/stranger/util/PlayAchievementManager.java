/*
 * Implements the achievement interface on Google Play Games through a GameHelper. Sign-in and
 * sign-out are posted to the libGDX application thread with postRunnable. Unlocking and showing
 * achievements run at once, and do nothing unless the helper reports a signed-in user. The
 * achievement list opens as an activity started from the Android application that owns the API
 * client.
 */
package com.tordevia.stranger.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.google.android.gms.games.Games;

public class PlayAchievementManager implements AchievementManager {
    public GameHelper mGameHelper;

    public PlayAchievementManager(GameHelper mGameHelper) {
        this.mGameHelper = mGameHelper;
    }

    @Override
    public boolean isSignIn() {
        return mGameHelper.isSignedIn();
    }

    @Override
    public void init() {

    }

    @Override
    public void signIn() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                mGameHelper.beginUserInitiatedSignIn();
            }
        });
    }

    @Override
    public void signOut() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                mGameHelper.signOut();
            }
        });
    }

    @Override
    public boolean saveAchievement(Achivements achievement) {
        if (mGameHelper.isSignedIn()) {
            // Unlocks by the achievement's Google Play ID, through the helper's API client.
            Games.Achievements.unlock(mGameHelper.getApiClient(), achievement.getGooglePlayID());
        }
        return false;
    }

    @Override
    public void showAchivements() {
        if (mGameHelper.isSignedIn()) {
            ((AndroidApplication)mGameHelper.getApiClient().getContext()).startActivityForResult(Games.Achievements.getAchievementsIntent(mGameHelper.getApiClient()), 101);
        }
    }

    @Override
    public void clearAchivements() {

    }

    @Override
    public void dispose() {

    }
}
