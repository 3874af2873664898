package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;

/**
 * Stand-in for the Google Play Games entry points that the game calls.
 */
public class Games {
    public static final Achievements Achievements = new Achievements();
}
