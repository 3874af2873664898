/*
 * Declares the contract for an achievements service: signing in and out, checking sign-in state,
 * showing, recording and clearing achievements, plus init and dispose for its lifecycle. The
 * nested enum lists every achievement key, and each key carries a fixed identifier string for the
 * platform service. saveAchievement takes one of these keys and reports success as a boolean; what
 * counts as success depends on the implementation.
 */
package com.tordevia.stranger.util;

public interface AchievementManager {
	public enum Achivements {
		FRUSTRATED_FIREMAN("ACHIEVEMENT_ID_FRUSTRATED_FIREMAN"),
		EVERY_TOAST("ACHIEVEMENT_ID_EVERY_TOAST"),
		READ_DISCLAIMERS("ACHIEVEMENT_ID_READ_DISCLAIMERS"),
		PICTURE_BEETHOVEN("ACHIEVEMENT_ID_PICTURE_BEETHOVEN"),
		COMPLETE_BEETHOVEN("ACHIEVEMENT_ID_COMPLETE_BEETHOVEN"),
		EVERY_FANFICTION("ACHIEVEMENT_ID_EVERY_FANFICTION"),
		WORST_HIDER("ACHIEVEMENT_ID_WORST_HIDER"),
		PICTURE_NEWTON("ACHIEVEMENT_ID_PICTURE_NEWTON"),
		COMPLETE_NEWTON("ACHIEVEMENT_ID_COMPLETE_NEWTON"),
		DUCK_FACE("ACHIEVEMENT_ID_DUCK_FACE"),
		VITRUVIAN_GUESS("ACHIEVEMENT_ID_VITRUVIAN_GUESS"),
		PLUMBING("ACHIEVEMENT_ID_PLUMBING"),
		CATCH_CENTAUR("ACHIEVEMENT_ID_CATCH_CENTAUR"),
		PICTURE_DAVINCI("ACHIEVEMENT_ID_PICTURE_DAVINCI"),
		COMPLETE_DAVINCI("ACHIEVEMENT_ID_COMPLETE_DAVINCI"),
		PICTURE_LUPIN("ACHIEVEMENT_ID_PICTURE_LUPIN"),
		BLAST_PAST("ACHIEVEMENT_ID_BLAST_PAST"),
		COMPLETE_ENDING("ACHIEVEMENT_ID_COMPLETE_ENDING"),
		PLAY_AGAIN("ACHIEVEMENT_ID_PLAY_AGAIN"),
		TIME_TRAVELER("ACHIEVEMENT_ID_TIME_TRAVELER");
		
		/**
		 * Set once from the constant's declaration and returned unchanged by getGooglePlayID, so
		 * each constant maps to exactly one id string.
		 */
		private String mPlayId;
		
		private Achivements(String id) {
			mPlayId = id;
		}
		
		public String getGooglePlayID() {
			return mPlayId;
		}
	}

	public void showAchivements();
	public void signIn();
	public void signOut();
	
	public void clearAchivements();
	public boolean saveAchievement(Achivements achievementKey);
	
	public boolean isSignIn();
	
	/**
	 * Lifecycle hooks for implementations to set up and release their service connection around
	 * the other calls.
	 */
	public void init();
	public void dispose();
}
