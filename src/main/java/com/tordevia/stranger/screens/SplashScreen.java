/*
 * Shows the splash image while the generic assets load, then moves to the menu. The constructor
 * hides the system cursor, loads the menu language file, starts asset loading, migrates stored
 * preferences and builds the image and a loading bar. Each render polls AssetsHandler and slides
 * the bar from the left in step with progress; when loading completes a new MenuScreen replaces
 * this one.
 */
package com.tordevia.stranger.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.tordevia.stranger.ui.OverlayerActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.ScreenManager;
import com.tordevia.stranger.util.Tools;

public class SplashScreen implements Screen {
	private Stage mStage;
	private TextureAtlas mTextureAtlas;
	private OverlayerActor loadingBar;

	public SplashScreen() {
		mStage = new Stage(new ExtendViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, Tools.MAX_WIDTH,
				Tools.BASELINE_HEIGHT));

		// Loaded directly rather than through AssetsHandler, so this screen owns the atlas and
		// disposes it itself.
		mTextureAtlas = new TextureAtlas("gfx/hidef/splash.atlas");

		final Pixmap pix = new Pixmap(2, 2, Pixmap.Format.RGBA8888);
		pix.setColor(new Color(2)); // almost fully transparent cursor
		pix.fill();

		// Replaces the system cursor with the 2x2 pixmap, hotspot at its centre pixel (1, 1).
		Gdx.graphics.setCursor(Gdx.graphics.newCursor(pix, 1, 1));
		pix.dispose();

		LanguagesManager languagesManager = LanguagesManager.getInstance();
		languagesManager.loadDefaultFile("menu");

		// AssetsHandler must be initialised before generic assets are queued; render then drives
		// that loading.
		AssetsHandler.init();
		AssetsHandler.loadGenericAssets();

		checkVersion();

		final AtlasRegion region = mTextureAtlas.findRegion("splash_blyts");
		final Image imgSplash = new Image(region);

		// Scales the image to fill the baseline height while keeping its aspect: an image half
		// that height gets ratio 2 in both axes, and is then centred horizontally.
		float ratio = Tools.BASELINE_HEIGHT / imgSplash.getHeight();
		imgSplash.setSize(imgSplash.getWidth() * ratio, imgSplash.getHeight() * ratio);
		imgSplash.setPosition((mStage.getWidth() - imgSplash.getWidth()) / 2, 0);
		mStage.addActor(imgSplash);

		// A full-width, 7-unit-tall half-transparent white bar at y 90 that starts one full stage
		// width to the left, entirely off-screen.
		loadingBar = new OverlayerActor(-mStage.getWidth(), 90, mStage.getWidth(), 7, new Color(1f, 1f, 1f, 0.5f));
		mStage.addActor(loadingBar);
	}

	@Override
	public void show() { }

	/**
	 * A missing key reads as 0, so both a fresh install and any stored value below 18 are raised
	 * to 18; volumes are reset only when the stored value is exactly 1, and flush writes the
	 * change at once.
	 */
	public void checkVersion() {
		final Preferences prefs = Gdx.app.getPreferences("iMachine");
		Long version = prefs.getLong("version");

		if (version < 18L) {
			if (version == 1) AudioPlayer.getInstance().resetVolumes();
			prefs.putLong("version", 18L);
			prefs.flush();
		}
	}

	@Override
	public void render(float delta) {
		if (AssetsHandler.update()) { // loading generic assets complete
			ScreenManager.getInstance().changeScreen(new MenuScreen());
			// Returning stops this screen from drawing again after it has been replaced.
			return;
		}

		// Progress 0 puts the bar a full stage width left, progress 1 puts it at x=0; at 0.25 on
		// a 1280 wide stage x is -960.
		loadingBar.setX(mStage.getWidth() * (AssetsHandler.getProgress() - 1));

		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

		mStage.act(delta);
		mStage.draw();
	}

	@Override
	public void resize(int width, int height) { }

	@Override
	public void pause() { }

	@Override
	public void resume() { }

	@Override
	public void hide() { }

	@Override
	public void dispose() {
		mStage.dispose();
		mTextureAtlas.dispose();
	}
}
