/*
 * Prepares play for the character in GameProgress and shows progress while its assets load. The
 * constructor loads the character's script, queues that character's assets and builds a stage with
 * a character image, an intro text and a progress label. Each render advances loading through
 * AssetsHandler.update; the label shows the percentage, and when loading finishes the screen is
 * replaced by a new GamePlayScreen.
 */
package com.tordevia.stranger.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.ScreenManager;
import com.tordevia.stranger.util.Tools;

public class LoadingScreen implements Screen {
	private Stage mStage;
	private Label lblLoading;

	public LoadingScreen() {
		final LanguagesManager languagesManager = LanguagesManager.getInstance();
		// The character script is loaded before any getString call below.
		languagesManager.loadScript(GameProgress.character);

		final BitmapFont bitmapFont = AssetsHandler.getBitmapFont("fnt/yanone.fnt");

		AssetsHandler.createChaptersMaps();

		// Stays empty if the character matches none of the four branches, giving a blank intro
		// label.
		String introText = "";

		if (GameProgress.character == GameCharacter.Beethoven) {
			AssetsHandler.loadBeethovenAssets();
			introText = languagesManager.getString("intro.beethoven");
		} else if (GameProgress.character == GameCharacter.Newton) {
			AssetsHandler.loadNewtonAssets();
			introText = languagesManager.getString("intro.newton");
		} else if (GameProgress.character == GameCharacter.DaVinci) {
			AssetsHandler.loadDaVinciAssets();
			introText = languagesManager.getString("intro.davinci");
		} else if (GameProgress.character == GameCharacter.Ending) {
			AssetsHandler.loadEndingAssets();
			introText = languagesManager.getString("intro.ending");
		}

		// The world is at least the baseline size, with its width allowed to grow up to MAX_WIDTH
		// while the height stays at the baseline.
		mStage = new Stage(new ExtendViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, Tools.MAX_WIDTH,
				Tools.BASELINE_HEIGHT));

		final TextureAtlas loadingAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/loading.atlas");
		final AtlasRegion region = loadingAtlas.findRegion(GameProgress.character.regLoading);

		Image imgLoading = new Image(region);
		imgLoading.setPosition(
                mStage.getWidth() / 2 - imgLoading.getWidth() / 2,
                650f);
		mStage.addActor(imgLoading);

		Label lblIntro = new Label(introText, new LabelStyle(bitmapFont, Color.WHITE));
		// Wrapping at a fixed 1200 width with centred alignment makes the whole text block centre
		// on the stage, since x is computed from that width.
		lblIntro.setWidth(1200);
		lblIntro.setWrap(true);
		lblIntro.setAlignment(Align.center);
		lblIntro.setPosition(
                mStage.getWidth() / 2 - lblIntro.getWidth() / 2,
                450f);
		mStage.addActor(lblIntro);

		lblLoading = new Label(languagesManager.getString("loading.progress"), new LabelStyle(bitmapFont, Color.WHITE));
		// The right edge lands 50 units from the stage edge, computed from the label's width for
		// its first text; later setText calls in render do not move it.
		lblLoading.setPosition(mStage.getWidth() - lblLoading.getWidth() - 50, 10f);
		lblLoading.setFontScale(0.9f);
		lblLoading.setAlignment(Align.right);
		mStage.addActor(lblLoading);
	}

	@Override
	public void show() { }

	@Override
	public void render(float delta) {
		// update returns true once everything queued is loaded; the return skips drawing this
		// screen after it has been replaced.
		if (AssetsHandler.update()) {
			ScreenManager.getInstance().changeScreen(new GamePlayScreen());
			return;
		}

		lblLoading.setText(LanguagesManager.getInstance()
                .getString("loading.progress", MathUtils.round(AssetsHandler.getProgress() * 100)));
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

		mStage.act(delta);
		mStage.draw();
	}

	@Override
	public void resize(int width, int height) { }

	@Override
	public void pause() {
        final AudioPlayer audio = AudioPlayer.getInstance();
		// Stops rather than pauses the menu theme; resume does nothing, so it is not restarted
		// here.
		audio.stopMusic("mfx/menu_theme");
	}

	@Override
	public void resume() { }

	@Override
	public void hide() { }

	@Override
	public void dispose() {
		// Only the stage is disposed; the font and atlas come from AssetsHandler and are left to
		// it.
		mStage.dispose();
	}
}
