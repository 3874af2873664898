/*
 * Builds the woods scene, with its layered scenery, archers, Robin, the axeman, the dog, the fence
 * and the pick-up zones, and routes taps, item uses and dialog events to puzzle steps. The
 * constructor builds everything in a fixed order: Kelvin, then the background, the back, order and
 * front groups, then the arrows, the overlay and the talk callbacks. Saved GameProgress events are
 * read at build time to restore each prop's animation, touchability and path blocking. Each puzzle
 * step hides the pointer, chains actor animation callbacks or tweens, then saves an event and
 * re-enables the pointer. Dialog lines can call public no-argument methods of this class by name
 * through reflection.
 */
package com.tordevia.stranger.stages.newton;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.tordevia.stranger.camera.CameraTweenAccessor;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.PairLine;
import com.tordevia.stranger.model.UserData;
import com.tordevia.stranger.model.ZoneData;
import com.tordevia.stranger.ui.ParallaxImage;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.ui.newton.ArcherActor;
import com.tordevia.stranger.ui.newton.AxemanActor;
import com.tordevia.stranger.ui.newton.DogActor;
import com.tordevia.stranger.ui.newton.RobinActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class WoodsStage extends NewtonStage {

	/**
	 * Public so other code can drive these actors directly; all of them are also registered in
	 * mDisposeList by createElements.
	 */
	public SpineActor mScissorsActor;
	public SpineActor mSawActor;
	public RobinActor mRobinActor;
	public DogActor mDogActor;
	public SpineActor mFenceActor;
	public AxemanActor mAxemanActor;
	private ArcherActor mArcherOneActor;
	private ArcherActor mArcherTwoActor;
	private SpineActor mHandActor;

	/**
	 * Actor names used to find the arrow targets, zones and props with getRoot().findActor, and to
	 * dispatch taps and item uses in eventHit and eventUse.
	 */
	private static final String TARGET_ONE = "target_one";
	private static final String TARGET_TWO = "target_two";
	private static final String ROBIN_KEY = "robin";
	private static final String CHIPS_KEY = "chips";
	private static final String FINGERZONE_KEY = "finger_zone";
	private static final String BONFIRE_KEY = "bonfire";
	private static final String AXEMAN_KEY = "axeman";
	private static final String DOG_KEY = "dog";
	private static final String OVERFENCE_KEY = "overfence_key";
	private static final String FENCE_KEY = "fence";
	private static final String SCISSORS_KEY = "scissors";
	/**
	 * Name given to the wooden hand spine actor; hitFinger removes it through the literal
	 * "finger", so the two must stay equal.
	 */
	private static final String FINGER_KEY = "finger";

	/**
	 * True only while the last zone reported by eventZone was BLUE; it decides whether using the
	 * horn on Kelvin walks him to Robin or only plays a remark.
	 */
	private boolean mInTournamentZone;

	public WoodsStage() {
		super("newton.woods", "maps/map_newton_woods.png", "maps/map_newton_woods_shadow.png", "maps/map_newton_woods_exits.png");

		// Map scale entries: keys 120, 100, 70 and 0 map to 0.7, 0.63, 0.42 and 0.42.
		mMapScales.put(120f, 0.7f);
		mMapScales.put(100f, 0.63f);
		mMapScales.put(70f, 0.42f);
		mMapScales.put(0f, 0.42f);

		// Yellow path pixels block walking until the dog is out; createFrontElements and pickBall
		// remove this block.
		getPathsMap().addBlockColor(Color.YELLOW);

		mExitData.put(ColorZone.RED, new ZoneData("stage.village", new Vector2(200f, 100f), "walk_left"));

		// Kelvin must exist before createElements, because createOrderElements adds mKidActor to
		// its group.
		createKelvin(300f, 80f);

		// Groups are added in this order, so it is also the draw order: background, back props,
		// Kelvin, front props, then the overlay.
		createBackground();
		createElements();
		createOvers();

		createTalkCallbacks();
	}

	/**
	 * Lays three scenery images left to right, each placed at the right edge of the one before. On
	 * mobile every image is drawn at twice its region size, so the stage width becomes the sum of
	 * the doubled widths.
	 */
	private void createBackground() {
		Group stageGroup = new Group();
		stageGroup.setTouchable(Touchable.disabled);

		float bkgScale = Tools.isMobile() ? 2f : 1f;

		TextureAtlas atlas1 = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_woods_1.atlas");
		Image rockyHillImage = new Image(atlas1.findRegion("bkg_woods-1"));
		rockyHillImage.setSize(rockyHillImage.getWidth() * bkgScale, rockyHillImage
				.getHeight() * bkgScale);
		stageGroup.addActor(rockyHillImage);

		TextureAtlas atlas2 = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_woods_2.atlas");
		Image woodsHillImage = new Image(atlas2.findRegion("bkg_woods-2"));
		woodsHillImage.setSize(woodsHillImage.getWidth() * bkgScale, woodsHillImage.getHeight
				() * bkgScale);
		woodsHillImage.setPosition(rockyHillImage.getRight(), 0f);
		stageGroup.addActor(woodsHillImage);

		TextureAtlas atlas3 = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_woods_3.atlas");
		Image backImage = new Image(atlas3.findRegion("bkg_woods-3"));
		backImage.setSize(backImage.getWidth() * bkgScale, backImage.getHeight() * bkgScale);
		backImage.setPosition(woodsHillImage.getRight(), 0f);
		stageGroup.addActor(backImage);

		// The stage width ends at the right edge of the last image, so it follows the mobile
		// scaling too.
		setStageWidth(backImage.getRight());

		addActor(stageGroup);
	}

	/**
	 * Builds the group behind Kelvin: archers, Robin, the arrow target overlays, the invisible tap
	 * zones, the axeman, the wooden hand, the bonfire with its embers, the saw, the scissors and
	 * the fence. Each tappable actor carries a UserData whose hit destinies give the points Kelvin
	 * walks to before an interaction. After that, saved events set the hand, fence and scissors to
	 * their later states.
	 */
	private void createBackElements() {

		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/woods_elements.atlas");
		TextureAtlas axemanAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/axeman.atlas");
		TextureAtlas dogAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/dog.atlas");

		Group back = new Group();
		back.setName("backgroup");

		// The archer scales and positions match those of the arrow actors in createArrows and
		// shootArcherOne/Two, so the arrows line up with their archers.
		mArcherOneActor = new ArcherActor("archer-1", 0.335f, 1452f, 533f);
		back.addActor(mArcherOneActor);

		mArcherTwoActor = new ArcherActor("archer-2", 0.48f, 1550, 420f);
		back.addActor(mArcherTwoActor);

		UserData robinData = new UserData();
		robinData.addHitDestiny("hit", new Vector2(1300f, 150f));

		mRobinActor = new RobinActor();
		mRobinActor.setName(ROBIN_KEY);
		mRobinActor.setUserObject(robinData);
		back.addActor(mRobinActor);

		// Target overlays are found by name in createArrows and the shoot methods; the arrows are
		// inserted at the overlay's z-index, which puts them behind it.
		TextureAtlas.AtlasRegion overlayRegion1 = atlas.findRegion("woods_overtarget1");
		Image overlayImage1 = new Image(overlayRegion1);
		overlayImage1.setName(TARGET_ONE);
		overlayImage1.setTouchable(Touchable.disabled);
		overlayImage1.setPosition(overlayRegion1.offsetX, overlayRegion1.offsetY);
		back.addActor(overlayImage1);

		TextureAtlas.AtlasRegion overlayRegion2 = atlas.findRegion("woods_overtarget2");
		Image overlayImage2 = new Image(overlayRegion2);
		overlayImage2.setName(TARGET_TWO);
		overlayImage2.setTouchable(Touchable.disabled);
		overlayImage2.setPosition(overlayRegion2.offsetX, overlayRegion2.offsetY);
		back.addActor(overlayImage2);

		UserData chipData = new UserData();
		chipData.addHitDestiny("hit", new Vector2(2360f, 130f));

		// The finger zone is an invisible, untouchable hit area; it only becomes tappable once the
		// hand has been placed on the wood and the finger is still on the ground.
		TextureAtlas.AtlasRegion fingerzoneRegion = atlas.findRegion("woods_fingerzone");
		Image fingerzoneImage = new Image(fingerzoneRegion);
		fingerzoneImage.setName(FINGERZONE_KEY);
		fingerzoneImage.setColor(Color.CLEAR);
		fingerzoneImage.setTouchable(Touchable.disabled);
		fingerzoneImage.setPosition(fingerzoneRegion.offsetX, fingerzoneRegion.offsetY);
		fingerzoneImage.setUserObject(chipData);
		back.addActor(fingerzoneImage);

		UserData chipsZoneData = new UserData();
		chipsZoneData.addHitDestiny("hit", new Vector2(2360f, 140f));

		// The chips zone stays touchable but is drawn fully transparent, so it works as an
		// invisible hit area.
		TextureAtlas.AtlasRegion chipsZoneRegion = atlas.findRegion("woods_chipszone");
		Image chipsZoneImage = new Image(chipsZoneRegion);
		chipsZoneImage.setName(CHIPS_KEY);
		chipsZoneImage.setPosition(chipsZoneRegion.offsetX, chipsZoneRegion.offsetY);
		chipsZoneImage.setUserObject(chipsZoneData);
		chipsZoneImage.setColor(Color.CLEAR);
		back.addActor(chipsZoneImage);

		UserData axemanData = new UserData();
		axemanData.addHitDestiny("hit", new Vector2(2400f, 160f));
		axemanData.addHitDestiny("wooden-hand", new Vector2(2500f, 160f));
		// axemanData carries a second destiny for the wooden hand and a 75-unit horizontal hotspot
		// offset.
		axemanData.hotspotOffset.set(75f, 0f);

		mAxemanActor = new AxemanActor();
		mAxemanActor.setName(AXEMAN_KEY);
		mAxemanActor.setUserObject(axemanData);
		back.addActor(mAxemanActor);

		// Starts as "static-out" (no hand on the wood); the saved-state check below switches it to
		// "static-in".
		mHandActor = new SpineActor("spine/newton/wooden-finger.skel", "static-out", 0.65f, true, axemanAtlas);
		mHandActor.setName(FINGER_KEY);
		mHandActor.setPosition(2620f, 270f);
		back.addActor(mHandActor);

		UserData bonfireData = new UserData();
		bonfireData.addHitDestiny("hit", new Vector2(3170f, 360f));

		TextureAtlas.AtlasRegion bonfireRegion = atlas.findRegion("woods_bonfire");
		Image bonfireImage = new Image(bonfireRegion);
		bonfireImage.setName(BONFIRE_KEY);
		bonfireImage.setPosition(bonfireRegion.offsetX, bonfireRegion.offsetY);
		bonfireImage.setUserObject(bonfireData);
		back.addActor(bonfireImage);

		SpineActor emberActor = new SpineActor("spine/newton/embers.skel", "animation", 1f, true,
				AssetsHandler.getTextureAtlas("gfx/hidef/newton/embers.atlas"));
		emberActor.setPosition(3085f, 390f);
		back.addActor(emberActor);
		// The embers are never stored in a field, so they are registered for disposal here instead
		// of in createElements.
		mDisposeList.add(emberActor);

		// Saw and scissors share one position and both start "static-away"; useBallOnDog plays
		// "hit-fence" on both when the fence breaks.
		mSawActor = new SpineActor("spine/newton/dog-saw.skel", "static-away", 0.8f, true, dogAtlas);
		mSawActor.setPosition(4600f, 122f);
		back.addActor(mSawActor);

		mScissorsActor = new SpineActor("spine/newton/dog-scissor.skel", "static-away", 0.8f, true, dogAtlas);
		mScissorsActor.setPosition(4600f, 122f);
		back.addActor(mScissorsActor);

		UserData hitScissorsData = new UserData();
		hitScissorsData.addHitDestiny("hit", new Vector2(4040f, 55f));

		// Scissors zone starts untouchable; it is enabled only after the dog breaks the fence and
		// only while the scissors are still there.
		TextureAtlas.AtlasRegion scizzorzoneRegion = atlas.findRegion("woods_scissorszone");
		Image scissorsImage = new Image(scizzorzoneRegion);
		scissorsImage.setName(SCISSORS_KEY);
		scissorsImage.setColor(Color.CLEAR);
		scissorsImage.setTouchable(Touchable.disabled);
		scissorsImage.setPosition(scizzorzoneRegion.offsetX, scizzorzoneRegion.offsetY);
		scissorsImage.setUserObject(hitScissorsData);
		back.addActor(scissorsImage);

		mFenceActor = new SpineActor("spine/newton/fence.skel", "static", 1f, true,
				AssetsHandler.getTextureAtlas("gfx/hidef/newton/fence.atlas"));
		mFenceActor.setPosition(4430f, 50f);
		back.addActor(mFenceActor);

		UserData fenceData = new UserData();
		fenceData.addHitDestiny("hit", new Vector2(4300f, 50f));
		// The "wooden-finger" destiny gives a separate approach point for using the finger on the
		// fence.
		fenceData.addHitDestiny("wooden-finger", new Vector2(4560f, 30f));

		TextureAtlas.AtlasRegion fencezoneRegion = atlas.findRegion("woods_fencezone");
		Image fenceImage = new Image(fencezoneRegion);
		fenceImage.setName(FENCE_KEY);
		fenceImage.setColor(Color.CLEAR);
		fenceImage.setPosition(fencezoneRegion.offsetX, fencezoneRegion.offsetY);
		fenceImage.setUserObject(fenceData);
		back.addActor(fenceImage);


		// Restores the hand placed on the wood: shown "static-in" with the zone tappable only
		// between use_hand and pick_finger.
		if (GameProgress.findEvent("use_hand") && !GameProgress.findEvent("pick_finger")) {
			mHandActor.setAnimation("static-in", true);
			fingerzoneImage.setTouchable(Touchable.enabled);
		}

		if (GameProgress.findEvent("use_finger")) {
			mFenceActor.setAnimation("up-static", true);
		}

		// This check comes after the use_finger check, so once dog_out is saved the crashed fence
		// replaces the repaired one.
		if (GameProgress.findEvent("dog_out")) {
			mFenceActor.setAnimation("static-crashed", true);
			if (!GameProgress.findEvent("pick_scissors")) {
				mScissorsActor.setAnimation("static-in", true);
				scissorsImage.setTouchable(Touchable.enabled);
			}
		}

		addActor(back);
	}

	/**
	 * Puts Kelvin in his own group between the back and front groups, so back props draw behind
	 * him and front props over him.
	 */
	private void createOrderElements() {

		Group order = new Group();

		order.addActor(mKidActor);

		addActor(order);
	}

	/**
	 * Builds the group in front of Kelvin: the dog and the over-fence overlay. If the dog is
	 * already out, the dog is hidden and the yellow path block is lifted.
	 */
	private void createFrontElements() {

		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/woods_elements" +
				".atlas");

		Group front = new Group();
		front.setName("frontgroup");

		UserData dogData = new UserData();
		dogData.addHitDestiny("hit", new Vector2(2850f, 100f));
		dogData.hotspotOffset.set(0f, 50f);

		mDogActor = new DogActor();
		mDogActor.setName(DOG_KEY);
		mDogActor.setUserObject(dogData);
		front.addActor(mDogActor);

		TextureAtlas.AtlasRegion overlayRegion1 = atlas.findRegion("woods_overfence");
		Image overlayImage1 = new Image(overlayRegion1);
		overlayImage1.setName(OVERFENCE_KEY);
		overlayImage1.setPosition(overlayRegion1.offsetX, overlayRegion1.offsetY);
		// Hidden by default; useBallOnDog shows it only while the camera pans during the dog
		// sequence.
		overlayImage1.setVisible(false);
		front.addActor(overlayImage1);

		if (GameProgress.findEvent("dog_out")) {
			getPathsMap().removeBlockColor(Color.YELLOW);
			mDogActor.setVisible(false);
		}

		addActor(front);
	}

	/**
	 * createArrows must run after createBackElements, because it looks up the target overlays by
	 * name and adds arrows to their parent group.
	 */
	private void createElements() {
		createBackElements();
		createOrderElements();
		createFrontElements();
		createArrows();

		mDisposeList.addAll(mArcherOneActor, mArcherTwoActor, mRobinActor, mAxemanActor, mDogActor,
				mFenceActor, mHandActor, mScissorsActor, mSawActor);
	}

	/**
	 * Adds a single parallax overlay, placed horizontally at half of getWidth(), in a group added
	 * last so it draws above everything else.
	 */
	private void createOvers() {
		float overlayX = getWidth() / 2f;

		ParallaxImage left1Overlay = new ParallaxImage(AssetsHandler.getTextureAtlas("gfx/hidef/newton/woods_elements.atlas").findRegion("woods_overleft"), 2f, 1f);
		left1Overlay.setPosition(overlayX, 0f);
		left1Overlay.setTouchable(Touchable.disabled);

		Group overlay = new Group();
		overlay.addActor(left1Overlay);

		addActor(overlay);
	}

	/**
	 * Sets the two dialog hooks. mTalkCallback runs for each line: it first calls the method named
	 * by the line's eventName, then starts the speaker's talk animation. mCancelTalkCallback stops
	 * a speaker's talking only when the next line is by someone else.
	 */
	private void createTalkCallbacks() {

		mTalkCallback = new Callback<Line>() {
			@Override
			public void onCallback(Line value) {

				if (value.eventName != null) {
					try {
						// The event name is looked up as a public method of WoodsStage with no
						// parameters and invoked on this stage. That is why pickCoal, pickBall,
						// putHandOnWood and the option methods must stay public and take no
						// arguments. A failed lookup is only printed, and the line still proceeds.
						ClassReflection.getMethod(WoodsStage.class, value.eventName).invoke
								(WoodsStage.this);
					} catch (ReflectionException e) {
						e.printStackTrace();
					}
				}

				// A zero talk time means the line has no mouth animation; the event above still
				// runs first.
				if (value.talkTime == 0f) {
					return;
				}
				if ("kelvin".equals(value.actor)) {
					mKidActor.talk(value.talkTime, value.flip);
				} else if ("robin".equals(value.actor)) {
					mRobinActor.talk(value.talkTime);
				} else if ("axeman".equals(value.actor)) {
					mAxemanActor.talk(value.talkTime);
				} else if ("dog".equals(value.actor)) {
					// The dog has no timed talk; any dog line with a talk time just makes it
					// growl.
					mDogActor.makeGrowl();
				}
			}
		};

		mCancelTalkCallback = new Callback<PairLine>() {
			@Override
			public void onCallback(PairLine value) {
				// Stopping only when the next line is by another speaker avoids a stop-and-restart
				// between consecutive lines by the same actor. At most one branch runs, since the
				// actual line has a single actor.
				if ("kelvin".equals(value.actualLine.actor) && (value.nextLine == null || !
						"kelvin".equals(value.nextLine.actor))) {
					mKidActor.stopTalk();
				} else if ("robin".equals(value.actualLine.actor) && (value.nextLine == null || !
						"robin".equals(value.nextLine.actor))) {
					mRobinActor.stopTalk();
				} else if ("axeman".equals(value.actualLine.actor) && (value.nextLine == null ||
						!"axeman".equals(value.nextLine.actor))) {
					mAxemanActor.stopTalk();
				}
			}
		};
	}

	/**
	 * Restores arrows from earlier horn uses, one pair per recorded use of the horn, capped at
	 * three. For example, four uses give index 3 and add pairs with "arrow-1-static",
	 * "arrow-2-static" and "arrow-3-static". Each arrow is moved to its target's z-index, which
	 * places it just behind the overlay.
	 */
	private void createArrows() {
		int index = Math.min(GameProgress.countEvent("use_horn"), 3);

		for (int i = 1; i <= index; i++) {
			String arrowAnim = "arrow-" + i + "-static";

			Image target1 = (Image) getRoot().findActor(TARGET_ONE);
			Image target2 = (Image) getRoot().findActor(TARGET_TWO);

			TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/archers.atlas");

			SpineActor rArrowActor = new SpineActor("spine/newton/arrow-1.skel", arrowAnim, 0.335f, true, atlas);
			rArrowActor.setPosition(1452f, 533f);
			target1.getParent().addActor(rArrowActor);
			rArrowActor.setZIndex(target1.getZIndex());

			SpineActor lArrowActor = new SpineActor("spine/newton/arrow-2.skel", arrowAnim, 0.48f, true, atlas);
			lArrowActor.setPosition(1550f, 420f);
			target2.getParent().addActor(lArrowActor);
			lArrowActor.setZIndex(target2.getZIndex());

			mDisposeList.addAll(rArrowActor, lArrowActor);
		}
	}

	@Override
	public void act(float delta) {
		// Surround music volume is updated every frame from Kelvin's x position, so the woods
		// theme changes as he walks along the stage.
		super.act(delta);

		AudioPlayer.getInstance().updateSurroundMusic("mfx/newton/woods_theme", mKidActor.getX(), 1000f, 2500f, 1500f, 2500f);
	}

	@Override
	public void onShow(String origin, String target) {
		super.onShow(origin, target);

		AudioPlayer.getInstance().playSurroundMusic("mfx/newton/woods_theme");
		// The ambience starts here at 0.5 and onHide stops it, while the woods theme is only
		// paused there.
		AudioPlayer.getInstance().playMusic("mfx/newton/amb_woods", AudioPlayer.MFXType.AMBIENCE, 0.5f);

		if ("newton.village".equals(origin)) {
			mKidActor.lookToSide(300f, 80f, true);
		} else if ("newton.treeyard".equals(origin) && !GameProgress.findDialog
				("robin.shootarrow.3")) {
			startTalking("robin.shootarrow.1", "robin.shootarrow.2", "robin.shootarrow.3");
		}
	}

	@Override
	public void onHide(String target) {
		super.onHide(target);

		AudioPlayer.getInstance().pauseMusic("mfx/newton/woods_theme", 0.5f);
		AudioPlayer.getInstance().stopMusic("mfx/newton/amb_woods", 0.5f);
	}

	@Override
	public void eventExitZone(ColorZone colour) {
		// Only RED leads anywhere, to the village; any other colour just falls through after the
		// base handling.
		super.eventExitZone(colour);
		if (colour == ColorZone.RED) {
			StageManager.getInstance().changeToStageFade("newton.village");
		}
	}

	@Override
	public void eventExitZoneDoubleTap(ColorZone colour) {
		// A double tap on an exit behaves the same as a single one.
		eventExitZone(colour);
	}

	@Override
	public void eventZone(ColorZone colour) {
		super.eventZone(colour);
		// Leaving the blue zone for any other colour clears the flag.
		mInTournamentZone = colour == ColorZone.BLUE;
	}

	@Override
	public void eventHit(Actor hitTarget) {
		super.eventHit(hitTarget);
		if (ROBIN_KEY.equals(hitTarget.getName())) {
			hitRobin();
		} else if (CHIPS_KEY.equals(hitTarget.getName())) {
			hitChips();
		} else if (FINGERZONE_KEY.equals(hitTarget.getName())) {
			hitFinger();
		} else if (BONFIRE_KEY.equals(hitTarget.getName())) {
			hitBonfire();
		} else if (AXEMAN_KEY.equals(hitTarget.getName())) {
			hitAxeman();
		} else if (DOG_KEY.equals(hitTarget.getName())) {
			hitDog();
		} else if (FENCE_KEY.equals(hitTarget.getName())) {
			hitFence();
		} else if (SCISSORS_KEY.equals(hitTarget.getName())) {
			hitScissors(hitTarget);
		}
	}

	@Override
	public void eventUse(Actor tool, Actor target) {
		super.eventUse(tool, target);
		if (DOG_KEY.equals(target.getName()) && "ball".equals(tool.getName())) {
			useBallOnDog();
		} else if (ROBIN_KEY.equals(target.getName()) && "horn".equals(tool.getName())) {
			useHornOnRobin();
		} else if (BONFIRE_KEY.equals(target.getName()) && "tongs".equals(tool.getName())) {
			useTongsOnBonfire();
		} else if (AXEMAN_KEY.equals(target.getName()) && "wooden-hand".equals(tool.getName())) {
			useHandOnAxeman();
		} else if (FENCE_KEY.equals(target.getName()) && "wooden-finger".equals(tool.getName())) {
			useFingerOnFence();
		} else if ("kid".equals(target.getName()) && "horn".equals(tool.getName())) {
			if (mInTournamentZone) {
				walkToUseHorn();
			} else {
				startTalking("use.horn.kelvin");
			}
		} else if (ROBIN_KEY.equals(target.getName()) && "saltpeter".equals(tool.getName())) {
			startTalking("use.saltpeter.robin");
		} else if (AXEMAN_KEY.equals(target.getName()) && "horn".equals(tool.getName())) {
			startTalking("use.horn.axeman");
		} else if (DOG_KEY.equals(target.getName()) && "letter".equals(tool.getName())) {
			startTalking("use.letters.dog");
		} else if (DOG_KEY.equals(target.getName()) && "gunpowder".equals(tool.getName())) {
			startTalking("use.gunpowder.dog");
		} else if (BONFIRE_KEY.equals(target.getName()) && ("rake".equals(tool.getName()) ||
				CHIPS_KEY.equals(tool.getName()))) {
			startTalking("use.bonfire.fire");
		} else if (BONFIRE_KEY.equals(target.getName()) && "gunpowder".equals(tool.getName())) {
			startTalking("use.gunpowder.reckless");
		} else if (BONFIRE_KEY.equals(target.getName()) && "wooden-hand".equals(tool.getName())) {
			startTalking("use.hand.bonfire");
		} else if (FENCE_KEY.equals(target.getName()) && "wooden-hand".equals(tool.getName())) {
			startTalking("use.hand.fence");
		} else {
			stageEventUse(tool, target);
		}
	}

	private void hitRobin() {
		showRobinOptions();
	}

	/**
	 * Public so a dialog line can reopen the options. The option set changes once the
	 * "dialog.robin.hood" dialog has been recorded.
	 */
	public void showRobinOptions() {
		if (!GameProgress.findDialog("dialog.robin.hood")) {
			showOptionDialog("hit.robin", "dialog.robin.hood.after");
		} else {
			showOptionDialog("hit.robin", "dialog.robin.hood");
		}
	}

	/**
	 * Disabling the zone first stops a second tap from repeating the pick-up. The hand actor is
	 * removed at the "pick-on" frame of Kelvin's animation; the finger goes into the backpack and
	 * the event is saved at "pick-off".
	 */
	private void hitFinger() {
		mPointerState = PointerState.HIDDEN;

		getRoot().findActor(FINGERZONE_KEY).setTouchable(Touchable.disabled);

		mKidActor.setSideAnimation("pick-up-floor", true, new Callback<String>() {
			@Override
			public void onCallback(String name) {
				if ("pick-on".equals(name)) {
					getRoot().findActor("finger").remove();
				} else if ("pick-off".equals(name)) {
					Backpack.getInstance().add("wooden-finger");
					GameProgress.saveEvent("pick_finger");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	private void hitChips() {
		// Once pick_chips is saved, further taps only give a remark, so chips can be picked up
		// just once.
		if (GameProgress.findEvent("pick_chips")) {
			startTalking("hit.chips.have");
		} else {
			mPointerState = PointerState.HIDDEN;

			// An empty Image is passed as the picked object, so the pick-up animation shows
			// nothing in Kelvin's hand.
			mKidActor.pickingUpDown(new Image(), false, new Callback<Void>() {
				@Override
				public void onCallback(Void value) {
					startTalking("hit.chips");

					Backpack.getInstance().add(CHIPS_KEY);
					GameProgress.saveEvent("pick_chips");

					mPointerState = PointerState.ENABLED;
				}
			});
		}
	}

	private void hitBonfire() {
		if (!GameProgress.findEvent("pick_coal")) {
			startTalking("hit.bonfire");
		} else {
			startTalking("hit.bonfire.onfire");
		}
	}

	/**
	 * Public so a bonfire dialog line can call it by name. The saved pick_coal then switches
	 * hitBonfire to its other remark.
	 */
	public void pickCoal() {
		mPointerState = PointerState.HIDDEN;

		mKidActor.pickingUpFloor(new Image(), false, new Callback<Void>() {
			@Override
			public void onCallback(Void value) {
				Backpack.getInstance().add("coal");
				GameProgress.saveEvent("pick_coal");

				mPointerState = PointerState.ENABLED;
			}
		});
	}

	private void hitAxeman() {
		// Once the dog is out, this remark overrides both the first-meeting dialog and the option
		// menu.
		if (GameProgress.findEvent("dog_out")) {
			startTalking("hit.axeman.dogout");
			return;
		}
		if (!GameProgress.findDialog("hit.axeman")) {
			startTalking("hit.axeman");
		} else {
			showAxemanOptions();
		}
	}

	/**
	 * Public so dialog lines can reopen the menu. Once "dialog.axeman.tools" has been recorded, it
	 * replaces the Brian branch.
	 */
	public void showAxemanOptions() {
		if (GameProgress.findDialog("dialog.axeman.tools")) {
			showOptionDialog("hit.axeman.options", "dialog.axeman.tools");
		} else {
			showOptionDialog("hit.axeman.options", "dialog.axeman.brian");
		}
	}

	private void hitDog() {
		startTalking("hit.dog");
	}


	/**
	 * The broken state is checked first, because after dog_out both events can be saved.
	 */
	private void hitFence() {
		if (GameProgress.findEvent("dog_out")) {
			startTalking("hit.fence.broken");
		} else if (GameProgress.findEvent("use_finger")) {
			startTalking("hit.fence.repaired");
		} else {
			startTalking("hit.fence");
		}
	}

	/**
	 * Disabling the zone prevents a repeat pick-up. The scissors are attached to Kelvin's
	 * "objects" slot at "pick-on" and detached at "pick-off"; the item and event are saved only on
	 * "complete".
	 */
	private void hitScissors(final Actor scissors) {
		mPointerState = PointerState.HIDDEN;

		scissors.setTouchable(Touchable.disabled);

		mScissorsActor.setAnimation("static-in", false);

		mKidActor.setSideAnimation("picking-up-down", true, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("pick-on".equals(event)) {
					mKidActor.setPicking(mScissorsActor, new Vector2(), "objects", "scissor");
				} else if ("pick-off".equals(event)) {
					mKidActor.removePicking();
				} else if ("complete".equals(event)) {
					Backpack.getInstance().add("scissor");
					GameProgress.saveEvent("pick_scissors");

					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	/**
	 * Runs two things in parallel: the dog fetches the ball while a camera timeline pans right and
	 * back. On fetch, the dog callback saves dog_out, breaks the fence 0.3 s later, enables the
	 * scissors zone and removes the ball.
	 */
	private void useBallOnDog() {
		mPointerState = PointerState.HIDDEN;

		getRoot().findActor(OVERFENCE_KEY).setVisible(true);

		mKidActor.setSideAnimation("ball-dog", true, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("sound-ball".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/newton/woosh");
				}
			}
		});
		mDogActor.goGetBall(new Callback<Void>() {
			@Override
			public void onCallback(Void value) {
				getRoot().findActor(SCISSORS_KEY).setTouchable(Touchable.enabled);

				addAction(Actions.delay(0.3f, Actions.run(new Runnable() {
					@Override
					public void run() {
						mFenceActor.setAnimation("crash", false);

						AudioPlayer.getInstance().playSound("sfx/newton/fence_crash");
					}
				})));

				mScissorsActor.setAnimation("hit-fence", false);
				mSawActor.setAnimation("hit-fence", false);

				Backpack.getInstance().remove("ball");
				GameProgress.saveEvent("dog_out");
			}
		});

		// Camera following is turned off so the tweens can move cameraData; the timeline's
		// completion turns it back on.
		chaseCamera(false);

		// The timeline waits 1.5 s, pans 900 units right over 1.5 s, waits 2.5 s, pans back over
		// 1.5 s, then pauses 0.6 s, for 7.6 s in all. The return tween is built first and then
		// pushed after the outgoing one.
		final Tween t1 = Tween.to(cameraData, CameraTweenAccessor.POSITION, 1.5f).targetRelative(-900f, 0f).delay(2.5f);

		Timeline tl = Timeline.createSequence().push(Tween.to(cameraData, CameraTweenAccessor.POSITION, 1.5f).targetRelative
				(900f, 0f).delay(1.5f)).push(t1).pushPause(0.6f).setCallback(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				// On completion the overlay is hidden and pickBall decides the ending from whether
				// dog_out has been saved by then.
				if (type == TweenCallback.COMPLETE) {
					getRoot().findActor(OVERFENCE_KEY).setVisible(false);
					chaseCamera(true);
					pickBall();
				}
			}
		});
		tl.start(mTweenManager);
	}

	/**
	 * Public and also called after the camera pan. With dog_out saved it lifts the yellow path
	 * block and plays the crash remark; otherwise Kelvin picks the ball back up, hiding the dog's
	 * ball at "pick-on".
	 */
	public void pickBall() {
		if (GameProgress.findEvent("dog_out")) {
			startTalking("dog.crash.fence");

			getPathsMap().removeBlockColor(Color.YELLOW);

			mPointerState = PointerState.ENABLED;
		} else {
			startTalking("use.ball.dog");
			mKidActor.setSideAnimation("pick-up-floor", true, new Callback<String>() {
				@Override
				public void onCallback(String event) {
					if ("pick-on".equals(event)) {
						mDogActor.setBallVisible(false);
					} else if ("complete".equals(event)) {
						mPointerState = PointerState.ENABLED;
					}
				}
			});
		}
	}

	/**
	 * Walks to (1300, 150), Robin's hit destiny, before blowing the horn, so the scene plays from
	 * the same spot as using the horn on Robin directly.
	 */
	private void walkToUseHorn() {
		mPointerState = PointerState.HIDDEN;

		moveKelvinTo(1300f, 150f, new Callback<Void>() {
			@Override
			public void onCallback(Void value) {
				useHornOnRobin();
			}
		});
	}

	/**
	 * Public, so it can also be called by name from dialog. Each call saves use_horn, whose count
	 * createArrows reads. If crooked_statue is saved, the woods theme fades out over 3 s and the
	 * insight music plays. The archers shoot when the horn animation completes.
	 */
	public void useHornOnRobin() {
		mPointerState = PointerState.HIDDEN;

		mKidActor.setSideAnimation("horn-kelvin", true, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("sound-horn".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/newton/horn");
				} else if ("complete".equals(event)) {
					shootArchers();
				}
			}
		});
		GameProgress.saveEvent("use_horn");
		if (GameProgress.findEvent("crooked_statue")) {
			AudioPlayer.getInstance().stopMusic("mfx/newton/woods_theme", 3f);
			AudioPlayer.getInstance().playMusic("mfx/newton/insight", false);
		}
	}

	/**
	 * Timeline of the shot: archer one at once, archer two after 1 s, Robin after 2 s. About 9 s
	 * after the start, the position is saved and the stage changes to the tower.
	 */
	public void shootArchers() {
		mRobinActor.setToShoot();

		addAction(Actions.sequence(
				Actions.run(new Runnable() {
					@Override
					public void run() {
						shootArcherOne();
					}
				}),
				Actions.delay(1f),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						shootArcherTwo();
					}
				}),
				Actions.delay(1f),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						mRobinActor.shoot();
					}
				}),
				Actions.delay(7f),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						savePosition();

						postChangeToStage("newton.tower");
					}
				})
		));
	}

	/**
	 * The index returned by the archer's shoot picks the arrow animation "arrow-N", which plays
	 * without looping. The arrow goes behind the target overlay, as in createArrows, and is
	 * registered for disposal.
	 */
	public void shootArcherOne() {
		int it = mArcherOneActor.shoot();

		Image target1 = (Image) getRoot().findActor(TARGET_ONE);
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/archers.atlas");
		SpineActor rArrowActor = new SpineActor("spine/newton/arrow-1.skel", "arrow-" + it, 0.335f, false, atlas);
		rArrowActor.setPosition(1452f, 533f);
		target1.getParent().addActor(rArrowActor);
		rArrowActor.setZIndex(target1.getZIndex());
		mDisposeList.add(rArrowActor);
	}

	public void shootArcherTwo() {
		int it = mArcherTwoActor.shoot();

		Image target2 = (Image) getRoot().findActor(TARGET_TWO);
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/archers.atlas");
		SpineActor lArrowActor = new SpineActor("spine/newton/arrow-2.skel", "arrow-" + it, 0.48f, false, atlas);
		lArrowActor.setPosition(1550f, 420f);
		target2.getParent().addActor(lArrowActor);
		lArrowActor.setZIndex(target2.getZIndex());
		mDisposeList.add(lArrowActor);
	}

	/**
	 * This callback has no event filter, so the tongs are swapped for the hot coal on the first
	 * event the animation reports.
	 */
	private void useTongsOnBonfire() {
		mPointerState = PointerState.HIDDEN;

		mKidActor.setSideAnimation("tongs-hot-coal", false, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				Backpack.getInstance().remove("tongs");
				Backpack.getInstance().add("hot-coal");
				GameProgress.saveEvent("pick_hot_coal");

				mPointerState = PointerState.ENABLED;
			}
		});
	}

	/**
	 * Public so a dialog line can call it by name after useHandOnAxeman. It enables the finger
	 * zone, plays Kelvin's change animation and, 0.25 s after it completes, walks him to (2250,
	 * 80). The hand's chop animation finishes the step: on complete, the follow-up dialog plays
	 * and the pointer hidden by useHandOnAxeman is re-enabled. The saved use_hand restores this
	 * state on the next build.
	 */
	public void putHandOnWood() {
		getRoot().findActor(FINGERZONE_KEY).setTouchable(Touchable.enabled);

		mKidActor.setBackAnimation("change", new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("complete".equals(event)) {
					addAction(Actions.delay(0.25f, Actions.run(new Runnable() {
						@Override
						public void run() {
							moveKelvinTo(2250f, 80f, new Callback<Void>() {
								@Override
								public void onCallback(Void value) {
									mKidActor.setSideAnimation("static", true, null);
								}
							});
						}
					})));
				}
			}
		});

		mHandActor.setAnimation("chop-hand", false, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("complete".equals(event)) {
					startTalking("use.hand.axeman.post");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
		mAxemanActor.chopHand();
		Backpack.getInstance().remove("wooden-hand");
		GameProgress.saveEvent("use_hand");
	}

	private void useHandOnAxeman() {
		// The pointer stays hidden through the dialog; putHandOnWood re-enables it when the chop
		// animation completes.
		mPointerState = PointerState.HIDDEN;

		startTalking("use.hand.axeman");
	}

	/**
	 * The fence plays "up" at once, while the item removal, the saved use_finger (which restores
	 * "up-static" on rebuild) and the pointer re-enable wait for Kelvin's change animation to
	 * complete.
	 */
	private void useFingerOnFence() {
		mPointerState = PointerState.HIDDEN;

		mFenceActor.setAnimation("up", false);

		mKidActor.setBackAnimation("change", new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("complete".equals(event)) {
					Backpack.getInstance().remove("wooden-finger");
					GameProgress.saveEvent("use_finger");

					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}
}
