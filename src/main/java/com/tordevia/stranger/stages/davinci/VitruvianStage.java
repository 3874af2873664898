/*
 * A puzzle close-up with two rotating discs over a two-part background, plus a lock, a hidden key
 * and an exit image. Once the "use_key" event exists, clicking a disc advances its index (iHand or
 * iHead) and turns the disc to the matching enum angle. Before that, disc clicks start the
 * locked-discs dialogue instead. Leaving, either through the exit image or by touching empty
 * space, goes through validateCode, which records "use_valid_code" only for the LENNON head with
 * the ROBOT hand and then switches to the village stage.
 */
package com.tordevia.stranger.stages.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.Tools;

public class VitruvianStage extends DaVinciStage {

	private static final String KEY = "key";
	private static final String LOCK = "lock";
	private static final String EXIT = "exit";

	/**
	 * Each constant holds the absolute angle in degrees that the hands disc turns to, and
	 * declaration order is the order in which clicks step through them.
	 */
	public enum Hands {
		// rotation angle of the disc
		COMMON(0f), HORN(25f), PEACE(47f), PIRATE(70f), ROBOT(93f), FINGER(113f);

		public float angle;

		Hands(float angle) {
			this.angle = angle;
		}
	}

	public enum Heads {
		// rotation angle of the disc
		COMMON(0f), HIPPIE(60f), MOCK(120f), LENNON(180f), SCREAM(240f), PIRATE(300f);

		public float angle;

		Heads(float angle) {
			this.angle = angle;
		}
	}

	/**
	 * These are ordinals into Hands.values() and Heads.values(), starting at COMMON; the click
	 * handlers wrap them back to 0 after the last constant.
	 */
	public int iHand = 0;
	public int iHead = 0;

	public VitruvianStage() {
		super("davinci.vitruvian", "maps/map_clean.png", "maps/map_clean.png");

		// createBackground must run first because it moves the camera, and createElements reads
		// that camera position to place the exit.
		createBackground();
		createElements();

		saveStage = false;
	}

	private void createBackground() {
		Group rootBg = new Group();
		rootBg.setTouchable(Touchable.disabled);

		// Both background halves are doubled on mobile, so the second half's x position and the
		// camera offset derived from them scale with it.
		float scaleFactor = Tools.isMobile() ? 2.0f : 1.0f;

		// create the first background part
		TextureAtlas bg1Atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/vitruvian_bg_1.atlas");
		Image bg1 = new Image(bg1Atlas.findRegion("vitruvian_bg-1"));
		bg1.setSize(bg1.getWidth() * scaleFactor, bg1.getHeight() * scaleFactor);
		rootBg.addActor(bg1);

		// create the second background part, right of the first one
		TextureAtlas bg2Atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/vitruvian_bg_2.atlas");
		Image bg2 = new Image(bg2Atlas.findRegion("vitruvian_bg-2"));
		bg2.setSize(bg2.getWidth() * scaleFactor, bg2.getHeight() * scaleFactor);
		bg2.setX(bg1.getRight());
		rootBg.addActor(bg2);

		// add the bacground to the root
		this.addActor(rootBg);

		// update the camera
		float offsetX = getWidth() - bg2.getRight();
		// The camera is centred on the whole strip: with a viewport and stage 1280 wide and a
		// strip ending at 1400, offsetX is -120 and x becomes 640 + 60 = 700, the strip's middle.
		getCamera().position.x = getCamera().viewportWidth / 2f - offsetX / 2f;
	}

	private void createElements() {
		TextureAtlas discsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/vitruvian_discs.atlas");
		TextureAtlas topAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/vitruvian_top.atlas");

		// create the disc1 image
		TextureAtlas.AtlasRegion handsRegion = discsAtlas.findRegion("vitruvian_hands");
		Image hands = new Image(handsRegion);
		hands.setName("hands");
		hands.setPosition(handsRegion.offsetX, handsRegion.offsetY);
		// A centred origin makes rotateTo spin the disc about its middle instead of its lower-left
		// corner.
		hands.setOrigin(hands.getWidth() / 2f, hands.getHeight() / 2f);
		hands.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				// The key event is checked at click time, so the discs unlock without rebuilding
				// the stage.
				if (GameProgress.findEvent("use_key")) {
					iHand++;
					if (iHand >= Hands.values().length)
						iHand = 0;
					// The target is absolute, so wrapping from FINGER (113) to COMMON sends the
					// disc back to 0 rather than onward.
					getRoot().findActor("hands").addAction(Actions.rotateTo(Hands.values()[iHand].angle, 0.5f));
					AudioPlayer.getInstance().playSound("sfx/davinci/move_disc");
				} else {
					startTalking("vitruvian.locked.discs");
				}
			}
		});
		addActor(hands);

		// create the disc2 image
		TextureAtlas.AtlasRegion headsRegion = discsAtlas.findRegion("vitruvian_heads");
		Image heads = new Image(headsRegion);
		heads.setName("heads");
		heads.setPosition(headsRegion.offsetX, headsRegion.offsetY);
		heads.setOrigin(heads.getWidth() / 2f, heads.getHeight() / 2f);
		heads.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				if (GameProgress.findEvent("use_key")) {
					iHead++;
					if (iHead >= Heads.values().length)
						iHead = 0;
					getRoot().findActor("heads").addAction(Actions.rotateTo(Heads.values()[iHead].angle, 0.5f));
					AudioPlayer.getInstance().playSound("sfx/davinci/move_disc");
				} else {
					startTalking("vitruvian.locked.discs");
				}
			}
		});
		addActor(heads);

		// create the top image
		TextureAtlas.AtlasRegion topRegion = topAtlas.findRegion("vitruvian_top");
		Image top = new Image(topRegion);
		top.setPosition(topRegion.offsetX, topRegion.offsetY);
		// The top overlay is drawn above the discs but ignores touches, so clicks fall through to
		// the discs beneath it.
		top.setTouchable(Touchable.disabled);
		addActor(top);

		// create the lock image
		TextureAtlas.AtlasRegion lockRegion = topAtlas.findRegion("vitruvian_lock");
		Image lock = new Image(lockRegion);
		lock.setName(LOCK);
		lock.setPosition(lockRegion.offsetX, lockRegion.offsetY);
		lock.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				startTalking("vitruvian.lock");
			}
		});
		addActor(lock);

		// create the key on top of the lock
		TextureAtlas.AtlasRegion keyRegion = topAtlas.findRegion("vitruvian_key");
		Image key = new Image(keyRegion);
		key.setName(KEY);
		key.setPosition(keyRegion.offsetX, keyRegion.offsetY);
		// The key stays untouchable even after onShow makes it visible, so clicks on it still
		// reach the lock below.
		key.setTouchable(Touchable.disabled);
		key.setVisible(false);
		addActor(key);

		// create the exit gate image
		float right = getCamera().position.x + getCamera().viewportWidth / 2f;
		Image back = new Image(discsAtlas.findRegion("vitruvian_exit"));
		back.setName(EXIT);
		back.setPosition(right - back.getWidth() - 50, 100);
		back.addListener(new ClickListener() {
			public void clicked(InputEvent evt, float x, float y) {
				validateCode();
			}
		});
		back.setVisible(false);
		addActor(back);
	}

	/**
	 * Any combination leaves the stage; only the LENNON and ROBOT pair also records the success
	 * event.
	 */
	public void validateCode() {
		Heads iHead = Heads.values()[this.iHead];
		Hands iHand = Hands.values()[this.iHand];
		
		if (iHead.equals(Heads.LENNON) && iHand.equals(Hands.ROBOT)) {
			GameProgress.saveEvent("use_valid_code");
		}
		
		postChangeToStage("davinci.village");
	}

	@Override
	public void onShow(String fromStage, String toMap) {
		super.onShow(fromStage, toMap);
		HUDStage.getInstance().hideBackpack();

		// The intro dialogue plays until GameProgress reports it as seen.
		if (!GameProgress.findDialog("vitruvian.show")) {
			startTalking("vitruvian.show");
		}

		// Without the key event the exit stays hidden, so touching empty space is the only way
		// out.
		if (GameProgress.findEvent("use_key")) {
			getRoot().findActor(KEY).setVisible(true);
			getRoot().findActor(EXIT).setVisible(true);
		}

		// hide the feed label
		if (Tools.isMobile()) {
			HUDStage.getInstance().hideFeedLabel();
		}
	}

	@Override
	public void onHide(String toMap) {
		super.onHide(toMap);
		HUDStage.getInstance().showBackpack();
		if (Tools.isMobile()) {
			HUDStage.getInstance().showFeedLabel();
		}
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		Vector3 pos = new Vector3(screenX, screenY, 0);
		// Screen coordinates are converted to stage coordinates before hit testing, so the test
		// matches the moved camera.
		getViewport().unproject(pos);

		if (hit(pos.x, pos.y, true) == null) {
			validateCode();
		}

		return super.touchDown(screenX, screenY, pointer, button);
	}
}
