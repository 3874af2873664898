/*
 * Runs the gameplay screen once assets are loaded. The constructor loads the backpack, builds the
 * stage set for the character in GameProgress and then enters the saved stage. Each frame the GL
 * buffers are cleared and the game layer is drawn: all transitioning stages if any exist,
 * otherwise the current stage. The HUD, modal and cursor layers are drawn over it, in that order.
 * While the modal stage reports a pause, the game stages and HUD still draw but stop acting.
 * dispose tears down audio, stages, dialogs and gameplay assets.
 */
package com.tordevia.stranger.screens;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.Array;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.stages.CursorStage;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.stages.ModalStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.DialogsManager;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;

/**
 * Main game screen
 */

public class GamePlayScreen extends ScreenAdapter {

	private CursorStage mCursorStage;
	private HUDStage mHUDStage;
	private ModalStage mModalStage;
	private StageManager mStageManager;

	public GamePlayScreen() {
		mCursorStage = CursorStage.getInstance();
		mHUDStage = HUDStage.getInstance();
		mModalStage = ModalStage.getInstance();
		mStageManager = StageManager.getInstance();

		createStages();
	}

	/**
	 * Only the create method matching the character runs; for any other value none runs, yet
	 * initInStage is still called with the saved stage name after the stages are built.
	 */
	private void createStages() {
		GameProgress.loadBackpack();
		StageManager stageManager = StageManager.getInstance();

		if (GameProgress.character == GameCharacter.Beethoven) {
			stageManager.createBeethovenStages();
		} else if (GameProgress.character == GameCharacter.Newton) {
			stageManager.createNewtonStages();
		} else if (GameProgress.character == GameCharacter.DaVinci) {
			stageManager.createDaVinciStages();
		} else if (GameProgress.character == GameCharacter.Ending) {
			stageManager.createEndingStages();
		}

		String inStage = GameProgress.loadInStage();
		stageManager.initInStage(inStage);
	}

	@Override
	public void render(float delta) {
		// Clears colour, then sets the depth clear value to 1.0 before clearing depth, so each
		// frame starts with an empty depth buffer.
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT);

		Gdx.gl20.glClearDepthf(1.0f);
		Gdx.gl20.glClear(GL20.GL_DEPTH_BUFFER_BIT);

		Array<GameStage> transitions = mStageManager.getTransitions();

		// Transition stages replace the current stage entirely and are drawn in list order; the
		// current stage is only drawn when the list is empty.
		if (transitions.size > 0) {
			for (GameStage stage : transitions) {
				if (!mModalStage.isGamePaused()) {
					stage.act();
				}
				stage.draw();
			}
		} else {
			GameStage mainStage = mStageManager.getCurrentStage();

			if (!mModalStage.isGamePaused()) {
				mainStage.act();
			}
			mainStage.draw();
		}

		// The HUD follows the same pause rule as the game stages, but the modal stage acts and
		// draws every frame, and is drawn after the HUD so it appears above it.
		if (!mModalStage.isGamePaused()) {
			mHUDStage.act();
		}
		mHUDStage.draw();
		mModalStage.act();
		mModalStage.draw();

		drawCursor(delta);
	}

	/**
	 * On desktop only; drawn last so the cursor sits above every other stage.
	 */
	private void drawCursor(float delta) {
		if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
			mCursorStage.act();
			mCursorStage.updateGameplay();
			mCursorStage.draw();
		}
	}

	@Override
	public void pause() {
		ModalStage modalStage = ModalStage.getInstance();

		// Shows the exit modal only if the game is not already paused, so a repeated pause does
		// not open it again.
		if (!modalStage.isGamePaused()) {
			modalStage.showExitModal();
		}
	}

	@Override
	public void dispose() {
		// Sounds and voices are stopped before the audio player is disposed, and gameplay assets
		// are unloaded and the Spine cache cleared only after the stages and managers that use
		// them are gone.
		mCursorStage.show();

		AudioPlayer audio = AudioPlayer.getInstance();
		audio.stopAllSounds();
		audio.stopAllVoices();
		audio.dispose();

		mHUDStage.dispose();
		mStageManager.disposeAll();
		DialogsManager.getInstance().dispose();
		ModalStage.getInstance().dispose();
		AssetsHandler.unloadGameplayAssets();
		SpineActor.clearCache();
	}
}
