/*
 * Hosts the menu behind a main stage that starts as a MenuStage and can be swapped by whoever
 * holds this screen. Each frame it draws that stage and, on desktop, the cursor stage above it.
 * show routes input to the stage, starts the menu theme and checks a clock-based achievement.
 * pause, resume and hide pause, replay and stop that theme.
 */
package com.tordevia.stranger.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.tordevia.stranger.InfamousMachineGame;
import com.tordevia.stranger.stages.CursorStage;
import com.tordevia.stranger.stages.MenuStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.GameProgress;

import java.util.Calendar;

public class MenuScreen implements Screen {
	private Stage mStage;

	private CursorStage mCursorStage;

	public MenuScreen() {
		mCursorStage = CursorStage.getInstance();

		mStage = new MenuStage(this);
	}

	public Stage getMainStage() {
		return mStage;
	}

	/**
	 * Swapping the stage also makes it the input processor, so input moves to the new stage at
	 * once.
	 */
	public void setMainStage(Stage stage) {
		mStage = stage;
		Gdx.input.setInputProcessor(mStage);
	}

	@Override
	public void render(float delta) {
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);
		Gdx.gl20.glClearDepthf(1.0f);
		Gdx.gl20.glClear(GL20.GL_DEPTH_BUFFER_BIT);

		mStage.act(delta);
		mStage.draw();

		if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
			mCursorStage.act(delta);
			mCursorStage.draw();
		}
	}

	@Override
	public void show() {
		InfamousMachineGame.adHandler.showAd(true);
		// Reapplies the current stage as input processor each time the screen is shown, since
		// another screen may have taken input.
		setMainStage(mStage);
		mCursorStage.setDefaultCursor();

		final AudioPlayer audio = AudioPlayer.getInstance();
		audio.playMusic("mfx/menu_theme", 2f);

		checkRealTimeTravelerAchievement();
	}

	@Override
	public void resize(int width, int height) { }

	@Override
	public void pause() {
		final AudioPlayer audio = AudioPlayer.getInstance();
		audio.pauseMusic("mfx/menu_theme");
	}

	@Override
	public void resume() {
		final AudioPlayer audio = AudioPlayer.getInstance();
		audio.playMusic("mfx/menu_theme");
	}

	@Override
	public void hide() {
		AudioPlayer.getInstance().stopMusic("mfx/menu_theme", 2f);
	}

	@Override
	public void dispose() {
		mStage.dispose();
	}

    /**
     * Awards TIME_TRAVELER when the device clock reads earlier than a fixed calendar date; set
     * changes only year, month and day, so the comparison keeps the current time of day.
     */
    private void checkRealTimeTravelerAchievement() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(2016, Calendar.NOVEMBER, 21);
        if (System.currentTimeMillis() < calendar.getTimeInMillis()) {
            GameProgress.saveAchievement(AchievementManager.Achivements.TIME_TRAVELER);
        }
    }
}
