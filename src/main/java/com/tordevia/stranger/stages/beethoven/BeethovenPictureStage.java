/*
 * Shows a full-screen close-up picture over a blank map. The backpack is hidden while the picture
 * is shown. On show it starts the "find.picture" talk and saves the picture achievement. onShow
 * records the stage it came from, and touchDown fades back to that stage when a touch hits no
 * touchable actor.
 */
package com.tordevia.stranger.stages.beethoven;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class BeethovenPictureStage extends BeethovenStage {
	private String mFromStage;

	public BeethovenPictureStage() {
		super("beethoven.picture", "maps/map_clean.png", "maps/map_clean.png");
		createBackground();

		saveStage = false;
	}

	private void createBackground() {
		Group lGroup = new Group();
		// The group ignores touches, so a touch on the picture finds no actor and closes the stage
		// like a touch on empty space.
		lGroup.setTouchable(Touchable.disabled);
		addActor(lGroup);

		TextureRegion lTexturePicture = AssetsHandler.getTextureAtlas("gfx/hidef/hpics_beethoven.atlas").findRegion("hpic-beethoven");
		final Image lBackground = new Image(lTexturePicture);
		lGroup.addActor(lBackground);
		// Height is scaled to Tools.BASELINE_HEIGHT, and width uses the same factor to keep the
		// aspect ratio.
		float lScale = Tools.BASELINE_HEIGHT / lBackground.getHeight();
		lBackground.setOriginX(lBackground.getWidth() / 2);
		lBackground.setSize(lBackground.getWidth() * lScale, lBackground.getHeight() * lScale);

		// Half of the stage width left to the right of the picture; moving the camera left by it
		// centres the picture when the viewport spans the stage width.
		float lMargin = (getWidth() - lBackground.getRight()) / 2;
		getCamera().position.x = getCamera().viewportWidth / 2 - lMargin;
	}

	@Override
	public void onShow(String from, String to) {
		super.onShow(from, to);
		HUDStage.getInstance().hideBackpack();

		mFromStage = from;

		startTalking("find.picture");
		GameProgress.saveAchievement(AchievementManager.Achivements.PICTURE_BEETHOVEN);
	}

	@Override
	public void onHide(String to) {
		super.onHide(to);
		HUDStage.getInstance().showBackpack();
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		Vector3 touchPoint = new Vector3(screenX, screenY, 0);
		getViewport().unproject(touchPoint);

		Actor actor = hit(touchPoint.x, touchPoint.y, true);
		// The touch is still passed to super after the stage change is requested.
		if(actor == null) StageManager.getInstance().changeToStageFade(mFromStage);

		return super.touchDown(screenX, screenY, pointer, button);
	}
}
