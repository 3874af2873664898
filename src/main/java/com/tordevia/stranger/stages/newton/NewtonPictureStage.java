/*
 * Shows a single portrait image, scaled to the baseline height and centred horizontally by moving
 * the camera. On show it hides the backpack, remembers the stage it came from, starts the
 * "find.picture" dialogue and records an achievement. On hide it brings the backpack back. A touch
 * that hits no touchable actor fades back to the remembered stage.
 */
package com.tordevia.stranger.stages.newton;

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

public class NewtonPictureStage extends NewtonStage {

	private String mFromStage;

	public NewtonPictureStage() {
		super("newton.picture", "maps/map_clean.png", "maps/map_clean.png");

		createBackground();

		saveStage = false;
	}

	private void createBackground() {
		Group group = new Group();
		// The portrait group ignores touches, so taps on the picture itself also count as misses
		// in touchDown and close the view.
		group.setTouchable(Touchable.disabled);
		Image portrait = new Image(
				AssetsHandler.getTextureAtlas("gfx/hidef/hpics_newton.atlas")
						.findRegion("hpic-newton"));
		group.addActor(portrait);

		// This uniform scale makes the portrait exactly baseline height: a 540-high region against
		// a 1080 baseline gives 2, which doubles both sides.
		float scale = Tools.BASELINE_HEIGHT / portrait.getHeight();
		portrait.setOriginX(portrait.getWidth() / 2);
		portrait.setSize(portrait.getWidth() * scale,
				portrait.getHeight() * scale);

		this.addActor(group);

		// Border is half the width left over beside the portrait. Moving the camera left by it
		// shifts the portrait right by the same amount, leaving equal margins.
		float border = (getWidth() - portrait.getRight()) / 2;
		getCamera().position.x = (getCamera().viewportWidth / 2) - border;
	}

	@Override
	public void onShow(String fromStage, String item) {
		super.onShow(fromStage, item);
		HUDStage.getInstance().hideBackpack();
		// Stored so touchDown knows which stage to fade back to.
		mFromStage = fromStage;
		startTalking("find.picture");
		GameProgress.saveAchievement(AchievementManager.Achivements.PICTURE_NEWTON);

	}

	@Override
	public void onHide(String toStage) {
		super.onHide(toStage);
		HUDStage.getInstance().showBackpack();
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {

		Vector3 coordinates = new Vector3(screenX, screenY, 0);
		getViewport().unproject(coordinates);
		Actor touchTarget = hit(coordinates.x, coordinates.y, true);
		if (touchTarget == null)
			StageManager.getInstance().changeToStageFade(mFromStage);

		return super.touchDown(screenX, screenY, pointer, button);

	}	
}
