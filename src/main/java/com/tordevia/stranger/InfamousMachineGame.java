/*
 * Runs the game. create registers tween accessors and then hands control to ScreenManager,
 * starting with a splash screen. render advances audio tweens before the current screen draws. The
 * constructors either set up OSManager or store the ad handler in a static field, and dispose
 * shuts down the screens, assets, the SpineActor cache and the achievement manager.
 */
package com.tordevia.stranger;

import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.tordevia.AdHandler;
import com.tordevia.stranger.camera.CameraData;
import com.tordevia.stranger.camera.CameraTweenAccessor;
import com.tordevia.stranger.music.FadeMusic;
import com.tordevia.stranger.music.MusicTweenAccessor;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.screens.SplashScreen;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.ConfigManager;
import com.tordevia.stranger.util.OSManager;
import com.tordevia.stranger.util.ScreenManager;

public class InfamousMachineGame extends Game {

	public static AdHandler adHandler;

	public InfamousMachineGame(AchievementManager achievementManager, ConfigManager configManager) {
		OSManager.getInstance().initialize(achievementManager, configManager);
	}
	
	/**
	 * Leaves OSManager alone, yet dispose later reads its achievement manager.
	 */
	public InfamousMachineGame(AdHandler iActivityRequestHandler) {
		adHandler = iActivityRequestHandler;
	}

	@Override
	public void create () {
		//prevent android back button
		Gdx.input.setCatchBackKey(true);
		// Accessors must be registered before any tween on CameraData or FadeMusic starts.
		Tween.registerAccessor(CameraData.class, new CameraTweenAccessor());
		Tween.registerAccessor(FadeMusic.class, new MusicTweenAccessor());
		ScreenManager sm = ScreenManager.getInstance();
		sm.initialize(this);

		SplashScreen ss = new SplashScreen();
		sm.pushScreen(ss);
	}

	@Override
	public void render () {
		// Delta is capped at about 1/30 s, so a 0.5 s stall advances the audio tween by only
		// 0.0333 s.
		AudioPlayer.getInstance().updateTween(Math.min(Gdx.graphics.getDeltaTime(), 0.033333335f));
		super.render();
	}

	@Override
	public void dispose () {
		ScreenManager.getInstance().dispose();
		AssetsHandler.dispose();
		SpineActor.clearCache();

		// The launcher initializes OSManager before it starts the game.
		OSManager.getInstance().getAchievementManager().dispose();
	}
}
