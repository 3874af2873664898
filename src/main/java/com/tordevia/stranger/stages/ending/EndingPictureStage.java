/*
 * Shows one picture scaled to the baseline height and centred by the camera. Each showing records
 * the Lupin picture achievement and starts a dialogue. A touch that hits no actor returns to
 * whichever stage opened this one.
 */
package com.tordevia.stranger.stages.ending;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.Tools;

public class EndingPictureStage extends EndingStage {

	/**
	 * It is set in onShow and read by touchDown, so it is null until the stage has been shown.
	 */
	private String mFromStage;

	public EndingPictureStage() {
		super("ending.picture", "maps/map_clean.png", "maps/map_clean.png");
		this.createBackground();
		saveStage = false;
	}

	private void createBackground() {
		Group rootBg = new Group();
		rootBg.setTouchable(Touchable.disabled);

		// create the picture
		TextureAtlas mapAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/hpics_lupin.atlas");
		Image bg = new Image(mapAtlas.findRegion("hpic-lupin"));
		rootBg.addActor(bg);

		// scale the bg
		float scaleFactor = Tools.BASELINE_HEIGHT / bg.getHeight();
		bg.setOriginX(bg.getWidth() / 2f);
		bg.setSize(bg.getWidth() * scaleFactor, bg.getHeight() * scaleFactor);

		// add the background to the stage
		this.addActor(rootBg);

		// update the camera
		float offsetX = getWidth() - bg.getRight();
		// The camera shifts by half the gap between the stage width and the picture's right edge,
		// which centres the picture whether it is wider or narrower than the stage.
		getCamera().position.x = getCamera().viewportWidth / 2f - offsetX / 2f;
	}

	@Override
	public void onShow(String fromStage, String toMap) {
		super.onShow(fromStage, toMap);
		HUDStage.getInstance().hideBackpack();

		// set the from stage to be able to return to it
		mFromStage = fromStage;
		startTalking("find.picture");
		// This runs on every showing, not just the first.
		GameProgress.saveAchievement(AchievementManager.Achivements.PICTURE_LUPIN);
	}

	@Override
	public void onHide(String toMap) {
		super.onHide(toMap);
		HUDStage.getInstance().showBackpack();
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		Vector3 pos = new Vector3(screenX, screenY, 0);
		getViewport().unproject(pos);

		// The background group ignores touches, so a touch on the picture itself counts as empty
		// space.
		if (hit(pos.x, pos.y, true) == null) {
			postChangeToStage(mFromStage);
		}

		return super.touchDown(screenX, screenY, pointer, button);
	}
}
