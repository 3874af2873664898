/*
 * Builds and runs one side-scrolling street scene. The constructor sets map scale breakpoints,
 * exit zones and the kid's start point, then stacks three background tiles and three actor groups,
 * and installs the dialogue callbacks. Player input arrives through eventHit and eventUse, which
 * match actor names and inventory item names to handlers. Those handlers change GameProgress
 * events and Backpack items, and the same events are read back at construction and in onShow to
 * decide which props are visible or animated. Most interactions hide the pointer first and
 * re-enable it in a completion callback. Timed action sequences play the arrival and departure
 * cutscenes.
 */
package com.tordevia.stranger.stages.beethoven;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.Method;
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
import com.tordevia.stranger.ui.beethoven.BradfordActor;
import com.tordevia.stranger.ui.beethoven.DoormanActor;
import com.tordevia.stranger.ui.beethoven.ParkingActor;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.stages.ModalStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class StreetStage extends BeethovenStage {
	/**
	 * These keys are the actor names that eventHit and eventUse compare against. DOORMAN_KEY and
	 * BRADFORD_KEY double as speaker ids in the talk callbacks.
	 */
	private static final String BRADFORD_KEY = "bradford";
	private static final String CANDLE_KEY = "candle";
	private static final String CANDLE_ZONE_KEY = "candle_zone";
	private static final String CHARIOT_KEY = "chariot";
	private static final String CONE_LEFT_KEY = "cone_left";
	private static final String CONE_RIGHT_KEY = "cone_right";
	private static final String CRYSTALBALL_KEY = "crystal_ball";
	private static final String CRYSTALBALL_ZONE_KEY = "crystal_ball_zone";

	private static final String DOORMAN_KEY = "doorman";
	private static final String LIGHTBALL_ON_KEY = "lightball_on";
	private static final String PARKSIGN_KEY = "park_sign";
	private static final String POSTER_KEY = "poster";
	private static final String TRASH_KEY = "trash";
	private static final String VIOLETLIGHT_KEY = "violetlight";

	public BradfordActor mBradfordActor;
	public SpineActor mConeLeftActor;
	public SpineActor mConeRightActor;
	public DoormanActor mDoormanActor;
	public ParkingActor mParkingActor;
	/**
	 * Seconds left until the next horse sound, counted down in act. MathUtils.random(int, int) is
	 * inclusive, so the value is a whole number from 60 to 120.
	 */
	private float sfxHorsesIdle = MathUtils.random(60, 120);

	@SuppressWarnings("unchecked")
	public StreetStage() {
		super("beethoven.street", "maps/map_beethoven_street.png", "maps/map_beethoven_street_shadow.png", "maps/map_beethoven_street_exits.png");

		// Four key/scale pairs read by the parent class; keys 43 and 0 share the same 0.4 scale.
		mMapScales.put(120f, 0.7f);
		mMapScales.put(62f, 0.5f);
		mMapScales.put(43f, 0.4f);
		mMapScales.put(0f, 0.4f);

		// Put exit zones
		getPathsMap().addBlockColor(Color.YELLOW);
		mExitData.put(GameStage.ColorZone.GREEN, new ZoneData("stage.bar", new Vector2(1500, 400), "walk_up"));
		mExitData.put(GameStage.ColorZone.BLUE, new ZoneData("stage.lobby", new Vector2(2940, 675), "walk_up"));
		mExitData.put(GameStage.ColorZone.RED, new ZoneData("stage.alley", new Vector2(4000, 700), "walk_up"));

		// Add childs
		createKelvin(2500, 300);
		// Children are added in call order, so the background tiles are drawn first, then the
		// back, order and front groups on top.
		createBackground();
		createElements();
		createTalkCallbacks();
	}

	private void createBackground() {
		Group group = new Group();
		group.setTouchable(Touchable.disabled);
		// The same regions are drawn at double size on mobile; the stage width below is derived
		// from the scaled sizes.
		float scale = Tools.isMobile() ? 2 : 1;

		Image front1 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_street_1.atlas").findRegion("bkg_street-1"));
		front1.setSize(front1.getWidth() * scale, front1.getHeight() * scale);
		group.addActor(front1);

		Image front2 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_street_2.atlas").findRegion("bkg_street-2"));
		front2.setSize(front2.getWidth() * scale, front2.getHeight() * scale);
		// Each tile starts at the right edge of the previous one, so three tiles of width w end at
		// 3w, and that edge becomes the stage width.
		front2.setPosition(front1.getRight(), 0);
		group.addActor(front2);

		Image front3 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_street_3.atlas").findRegion("bkg_street-3"));
		front3.setSize(front3.getWidth() * scale, front3.getHeight() * scale);
		front3.setPosition(front2.getRight(), 0);

		group.addActor(front3);

		setStageWidth(front3.getRight());
		addActor(group);
	}

	private void createBackElements() {
		TextureAtlas.AtlasRegion ar;
		TextureAtlas at = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/street_elements.atlas");
		Group group = new Group();
		// Named so that hitTrash, findHiddenPicture and hitVioletLight can find this group through
		// getRoot().findActor.
		group.setName("backgroup");

		// Doorman
		UserData ud = new UserData();
		// The destination is registered for "hit" and for the items "use" and "coins"; "coins"
		// matches the useCoinsOnBouncer branch in eventUse.
		ud.addHitDestiny(new Vector2(1500, 400), "hit", "use", "coins");
		mDoormanActor = new DoormanActor();
		mDoormanActor.setName(DOORMAN_KEY);
		mDoormanActor.setUserObject(ud);
		group.addActor(mDoormanActor);

		// On a reload after doormanStepBack has saved its event, the bar zone is reopened and the
		// doorman is put straight into the stepped-back state with setStepBack, instead of the
		// stepBack call used during play.
		if (GameProgress.findEvent("doorman_stepback")) {
			enableBarZone();
			mDoormanActor.setStepBack();
		}

		// Trash
		ar = at.findRegion("street_trash");
		ud = new UserData();
		// The hit destination is relative to the region's atlas offset, so it follows the trash
		// image: 170 to the right and 30 below its offset.
		ud.addHitDestiny("hit", new Vector2(ar.offsetX + 170, ar.offsetY - 30));
		// The cocktail and all three jar fill levels share one walk target; these names match the
		// two trash branches in eventUse.
		ud.addHitDestiny(new Vector2(2075, 450), "cocktail", "jar-low", "jar-half", "jar-full");

		Image image = new Image(ar);
		image.setName(TRASH_KEY);
		image.setPosition(ar.offsetX, ar.offsetY);
		image.setUserObject(ud);
		group.addActor(image);

		// Poster
		ud = new UserData();
		ud.addHitDestiny("hit", new Vector2(2400, 490));
		// Invisible hit area with bounds only. It has no image; the poster is part of the
		// background art.
		Actor actor = new Actor();
		actor.setName(POSTER_KEY);
		actor.setBounds(2489, 715, 142, 167);
		actor.setUserObject(ud);
		group.addActor(actor);

		// Violet light
		ud = new UserData();
		ud.addHitDestiny("hit", new Vector2(3628, 500));
		actor = new Actor();
		actor.setName(VIOLETLIGHT_KEY);
		actor.setBounds(3448, 570, 133, 247);
		actor.setUserObject(ud);
		group.addActor(actor);

		// Lamp-globe hit area. It is named with LIGHTBALL_ON_KEY, while the crystal ball zone is
		// what eventHit routes to hitLightBall.
		ud = new UserData();
		ud.addHitDestiny("hit", new Vector2(3700, 450));
		actor = new Actor();
		actor.setName(LIGHTBALL_ON_KEY);
		actor.setBounds(3540, 510, 100, 100);
		actor.setUserObject(ud);
		group.addActor(actor);

		addActor(group);
	}

	/**
	 * Fills an unnamed middle group with props and the kid. Images with Touchable.disabled are
	 * purely visual, and the named actors are the interactive ones. Sibling order here sets the
	 * initial draw order.
	 */
	private void createOrderElements() {
		TextureAtlas at = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/street_elements.atlas");
		TextureAtlas at_cone = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/cone_street.atlas");

		TextureAtlas.AtlasRegion ar;
		Group group = new Group();

		// Fence
		ar = at.findRegion("street_fence");
		Image image = new Image(ar);
		image.setPosition(ar.offsetX, ar.offsetY);
		image.setTouchable(Touchable.disabled);
		group.addActor(image);

		// Park sign
		TextureAtlas.AtlasRegion parkSignRegion = at.findRegion("street_parksign");
		UserData ud = new UserData();
		// The "sign" item's destination lies 240 to the right of the park sign's atlas offset; the
		// chariot zone below reuses the same point for "sign".
		ud.addHitDestiny(new Vector2(parkSignRegion.offsetX + 240, parkSignRegion.offsetY), "hit", "sign");
		ud.hotspotOffset.set(20, 0);

		image = new Image(parkSignRegion);
		image.setName(PARKSIGN_KEY);
		image.setPosition(parkSignRegion.offsetX, parkSignRegion.offsetY);
		image.setUserObject(ud);
		group.addActor(image);

		// Money sign
		if (GameProgress.findEvent("pick_coins")) {
			ar = at.findRegion("street_moneysign");
			image = new Image(ar);
			image.setPosition(ar.offsetX, ar.offsetY);
			image.setTouchable(Touchable.disabled);
			group.addActor(image);
		}

		// Parking
		mParkingActor = new ParkingActor();
		mParkingActor.setTouchable(Touchable.disabled);
		group.addActor(mParkingActor);

		// Chariot
		ar = at.findRegion("street_chariot");
		image = new Image(ar);
		image.setPosition(ar.offsetX, ar.offsetY);
		image.setTouchable(Touchable.disabled);
		group.addActor(image);

		// Chariot hit zone. It also accepts "sign", which eventUse sends to useParkSign just as it
		// does for the park sign itself.
		ud = new UserData();
		ud.addHitDestiny(new Vector2(600, 250), "hit", "use");
		ud.addHitDestiny(new Vector2(parkSignRegion.offsetX + 240, parkSignRegion.offsetY), "sign");
		Actor actor = new Actor();
		actor.setName(CHARIOT_KEY);
		actor.setBounds(0, 195, 400, 500);
		actor.setUserObject(ud);
		group.addActor(actor);

		// Bluff
		ar = at.findRegion("street_bluff");
		image = new Image(ar);
		image.setPosition(ar.offsetX, ar.offsetY);
		image.setTouchable(Touchable.disabled);
		group.addActor(image);

		// Firefly
		SpineActor lasActor = new SpineActor("spine/beethoven/firefly.skel", "animation", 0.5f, true, at);
		lasActor.setPosition(1780, 940);
		group.addActor(lasActor);
		// The firefly goes into mDisposeList here because, unlike the fields, it is not added in
		// createElements.
		mDisposeList.add(lasActor);

		// Cones
		ud = new UserData();
		ud.addHitDestiny(new Vector2(2902, 375), "hit", "small-ring", "hammer");
		ud.hotspotOffset.set(0, 25);
		mConeLeftActor = new SpineActor("spine/beethoven/cone-street.skel", "static", 0.48f, true, at_cone);
		mConeLeftActor.setName(CONE_LEFT_KEY);
		mConeLeftActor.setBounds(2770, 375, 150, 100);
		mConeLeftActor.setSize(150, 100);
		mConeLeftActor.setUserObject(ud);
		group.addActor(mConeLeftActor);

		// The left cone uses the "_left" event names and the right cone uses the names without a
		// suffix. A ring placed but not yet hammered off is restored as the static-ring animation.
		if (GameProgress.findEvent("use_ring_on_cone_left") && !GameProgress.findEvent("pick_big_ring_left")) {
			mConeLeftActor.setAnimation("static-ring", true);
		}

		ud = new UserData();
		ud.addHitDestiny(new Vector2(3360, 375), "hit", "small-ring", "hammer");
		ud.hotspotOffset.set(0, 25);
		mConeRightActor = new SpineActor("spine/beethoven/cone-street.skel", "static", 0.48f, true, at_cone);
		mConeRightActor.setName(CONE_RIGHT_KEY);
		mConeRightActor.setBounds(3492, 375, 150, 100);
		mConeRightActor.setUserObject(ud);
		group.addActor(mConeRightActor);

		if (GameProgress.findEvent("use_ring_on_cone") && !GameProgress.findEvent("pick_big_ring")) {
			mConeRightActor.setAnimation("static-ring", true);
		}

		// Over cone
		ar = at.findRegion("street_overcone");
		image = new Image(ar);
		image.setPosition(ar.offsetX, ar.offsetY);
		image.setTouchable(Touchable.disabled);
		group.addActor(image);

		// Lamp
		ar = at.findRegion("street_lamp-off");
		image = new Image(ar);
		image.setPosition(ar.offsetX, ar.offsetY);
		image.setTouchable(Touchable.disabled);
		group.addActor(image);

		// Candle
		ud = new UserData();
		// Candle and crystal ball images are not touchable; their separate zone actors below take
		// the hits.
		ud.yZIndexOffset = -100f;

		ar = at.findRegion("street_candle");
		Image candle = new Image(ar);
		candle.setPosition(ar.offsetX, ar.offsetY);
		candle.setName(CANDLE_KEY);
		candle.setTouchable(Touchable.disabled);
		candle.setUserObject(ud);
		group.addActor(candle);

		// The candle zone and the crystal ball zone share the bounds (2420, 515, 100, 100), so the
		// visibility rules at the end of this method keep at most one of them visible.
		ud = new UserData();
		ud.updateZIndex = false;
		ud.addHitDestiny("hit", new Vector2(2582, 386));
		Actor candleZone = new Actor();
		candleZone.setName(CANDLE_ZONE_KEY);
		candleZone.setBounds(2420, 515, 100, 100);
		candleZone.setUserObject(ud);
		group.addActor(candleZone);

		// Crystal ball
		ar = at.findRegion("street_crystalball");

		ud = new UserData();
		ud.yZIndexOffset = -100f;

		Image crystalBall = new Image(ar);
		crystalBall.setPosition(ar.offsetX, ar.offsetY);
		crystalBall.setName(CRYSTALBALL_KEY);
		crystalBall.setTouchable(Touchable.disabled);
		crystalBall.setUserObject(ud);
		group.addActor(crystalBall);

		ud = new UserData();
		ud.updateZIndex = false;
		ud.addHitDestiny("hit", new Vector2(2576, 387));
		Actor crystalBallZone = new Actor();
		crystalBallZone.setName(CRYSTALBALL_ZONE_KEY);
		crystalBallZone.setBounds(2420, 515, 100, 100);
		crystalBallZone.setUserObject(ud);
		group.addActor(crystalBallZone);

		// Lamp
		ar = at.findRegion("street_lamp-on");
		image = new Image(ar);
		image.setPosition(ar.offsetX, ar.offsetY);
		image.setTouchable(Touchable.disabled);
		group.addActor(image);

		// Post
		ar = at.findRegion("street_post");
		image = new Image(ar);
		image.setPosition(ar.offsetX, ar.offsetY);
		image.setTouchable(Touchable.disabled);
		group.addActor(image);

		// Bradford
		ud = new UserData();
		ud.addHitDestiny("hit", new Vector2(2850, 450));
		mBradfordActor = new BradfordActor();
		mBradfordActor.setName(BRADFORD_KEY);
		mBradfordActor.setUserObject(ud);
		// Hidden until onShow finds the into_bar event.
		mBradfordActor.setVisible(false);
		group.addActor(mBradfordActor);

		// scene2d's addActor detaches the kid from any previous parent, so the kid is drawn among
		// these props.
		group.addActor(mKidActor);

		// Case trace. If nothing is picked, the crystal zone is visible and the candle zone
		// hidden. If only the crystal ball is picked, the crystal image and zone are hidden and
		// the candle zone shows. If both are picked, the two images and both zones are hidden.
		if (GameProgress.findEvent("pick_candle")) {
			candle.setVisible(false);
			candleZone.setVisible(false);
		}

		if (GameProgress.findEvent("pick_crystal_ball")) {
			crystalBall.setVisible(false);
			crystalBallZone.setVisible(false);

		} else {
			candleZone.setVisible(false);
		}

		addActor(group);
	}

	/**
	 * Group drawn last, over the kid. It is named "frontgroup" so the trash paper can be lifted
	 * into it during animations.
	 */
	private void createFrontElements() {
		TextureAtlas at = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/street_elements.atlas");
		TextureAtlas.AtlasRegion ar;
		Group group = new Group();
		group.setName("frontgroup");

		// Theater roof
		ar = at.findRegion("street_theaterroof");

		UserData ud = new UserData();
		// The theater roof carries the most negative yZIndexOffset in this class, -500.
		ud.yZIndexOffset = -500f;

		Image image = new Image(ar);
		image.setPosition(ar.offsetX, ar.offsetY);
		image.setTouchable(Touchable.disabled);
		image.setUserObject(ud);
		group.addActor(image);

		// Over lamp
		ParallaxImage parallaxImage = new ParallaxImage(at.findRegion("street_overlamp"), 2.0f, 1.0f);
		parallaxImage.setPosition(3000f, 0);
		parallaxImage.setTouchable(Touchable.disabled);
		group.addActor(parallaxImage);

		// Over chariot
		parallaxImage = new ParallaxImage(at.findRegion("street_overchariot"), 2.0f, 1.0f);
		parallaxImage.setPosition(6000f, 0);
		parallaxImage.setTouchable(Touchable.disabled);
		group.addActor(parallaxImage);

		addActor(group);
	}

	private void createElements() {
		createBackElements();
		createOrderElements();
		createFrontElements();

		// Add elements to dispose list
		mDisposeList.addAll(mConeLeftActor, mConeRightActor, mParkingActor, mDoormanActor, mBradfordActor);
	}

	private void createTalkCallbacks() {
		// Communication callbacks
		mTalkCallback = new Callback<Line>() {
			@Override
			public void onCallback(Line nextLine) {
				// The line's eventName is looked up as a public no-argument method of StreetStage
				// and invoked on this stage. A misspelled name throws ReflectionException, which
				// is only printed, and the line still plays.
				if (nextLine.eventName != null) {
					try {
						Method method = ClassReflection.getMethod(StreetStage.class, nextLine.eventName);
						method.invoke(StreetStage.this);
					} catch (ReflectionException e) {
						e.printStackTrace();
					}
				}

				// A talkTime of 0 skips the mouth animation. The actor id chooses who animates,
				// and an unknown id animates nobody.
				if (nextLine.talkTime != 0) {
					if ("kelvin".equals(nextLine.actor)) {
						mKidActor.talk(nextLine.talkTime, nextLine.flip);
					} else if ("lise".equals(nextLine.actor)) {
						HUDStage.getInstance().talkLise(nextLine.talkTime);
					} else if (DOORMAN_KEY.equals(nextLine.actor)) {
						mDoormanActor.talk(nextLine.talkTime);
					} else if ("parkingman".equals(nextLine.actor)) {
						mParkingActor.talk(nextLine.talkTime);
					} else if (BRADFORD_KEY.equals(nextLine.actor)) {
						mBradfordActor.talk(nextLine.talkTime);
					}
				}
			}
		};

		mCancelTalkCallback = new Callback<PairLine>() {
			@Override
			public void onCallback(PairLine pairLine) {
				// A speaker stops only when the following line belongs to someone else or there is
				// no next line, so consecutive lines by the same speaker keep animating. At most
				// one branch runs per call.
				if ("kelvin".equals(pairLine.actualLine.actor) && (pairLine.nextLine == null || !"kelvin".equals(pairLine.nextLine.actor))) {
					mKidActor.stopTalk();
				} else if ("lise".equals(pairLine.actualLine.actor) && (pairLine.nextLine == null || !"lise".equals(pairLine.nextLine.actor))) {
					HUDStage.getInstance().stopTalkLise();
				} else if (DOORMAN_KEY.equals(pairLine.actualLine.actor) && (pairLine.nextLine == null || !DOORMAN_KEY.equals(pairLine.nextLine.actor))) {
					mDoormanActor.stopTalk();
				} else if ("parkingman".equals(pairLine.actualLine.actor) && (pairLine.nextLine == null || !"parkingman".equals(pairLine.nextLine.actor))) {
					mParkingActor.stopTalk();
				} else if (BRADFORD_KEY.equals(pairLine.actualLine.actor) && (pairLine.nextLine == null || !BRADFORD_KEY.equals(pairLine.nextLine.actor))) {
					mBradfordActor.stopTalk();
				}
			}
		};
	}

	@Override
	public void act(float delta) {
		super.act(delta);

		// Horses
		sfxHorsesIdle -= delta;
		if (sfxHorsesIdle <= 0) {
			AudioPlayer.getInstance().playSound("sfx/beethoven/street_horses");
			sfxHorsesIdle = MathUtils.random(60, 120);
		}

		// Update surround theme
		AudioPlayer.getInstance().updateSurroundMusic("mfx/beethoven/bar_theme_street", mKidActor.getX(), 1000, 1000, 1500, 1000);
	}

	@Override
	public void onShow(String previousStage, String params) {
		super.onShow(previousStage, params);
		AudioPlayer.getInstance().playSurroundMusic("mfx/beethoven/bar_theme_street");
		AudioPlayer.getInstance().playMusic("mfx/beethoven/amb_street", AudioPlayer.MFXType.AMBIENCE, 0.5f);

		// On the first visit the intro cutscene starts and execution continues into the placement
		// code below. On a return from the bar after show_end, only the end dialogue runs: the
		// early return skips kid placement and the Bradford reveal.
		if (!GameProgress.findEvent("show_init")) {
			showInitAnimation();
		} else if ("beethoven.bar".equals(previousStage) && GameProgress.findEvent("show_end")) {
			showEndCommunication();
			return;
		}

		// Places the kid at the exit that leads back to the previous stage.
		if ("beethoven.lobby".equals(previousStage)) {
			mKidActor.lookToFront(2950, 550);
		} else if ("beethoven.alley".equals(previousStage)) {
			mKidActor.lookToFront(4050, 450);
		} else if ("beethoven.bar".equals(previousStage)) {
			mKidActor.lookToSide(1200, 360, true);
		}

		// Show bradford
		if (GameProgress.findEvent("into_bar")) {
			// Once into_bar is set, cyan areas of the paths map are also blocked and Bradford
			// appears. Nothing in this class unblocks cyan again.
			getPathsMap().addBlockColor(Color.CYAN);
			mBradfordActor.setVisible(true);
		}
	}

	@Override
	public void onHide(String nextStage) {
		super.onHide(nextStage);
		// The street theme is paused, while the ambience and the horse sound are stopped.
		AudioPlayer.getInstance().pauseMusic("mfx/beethoven/bar_theme_street", 0.5f);
		AudioPlayer.getInstance().stopMusic("mfx/beethoven/amb_street", 0.5f);
		AudioPlayer.getInstance().stopSound("sfx/beethoven/street_horses");
	}

	@Override
	public void eventExitZone(GameStage.ColorZone colorZone) {
		super.eventExitZone(colorZone);
		if (colorZone == GameStage.ColorZone.RED) {
			StageManager.getInstance().changeToStageFade("beethoven.alley");
		} else if (colorZone == GameStage.ColorZone.BLUE) {
			StageManager.getInstance().changeToStageFade("beethoven.lobby");
		} else if (colorZone == GameStage.ColorZone.GREEN) {
			// GREEN never changes stage directly on a single tap; checkBarAccess decides between
			// refusal, the step-back scene and entering.
			checkBarAccess();
		}
	}

	@Override
	public void eventExitZoneDoubleTap(GameStage.ColorZone colorZone) {
		super.eventExitZoneDoubleTap(colorZone);
		if (colorZone == GameStage.ColorZone.RED) {
			StageManager.getInstance().changeToStageFade("beethoven.alley");
		} else if (colorZone == GameStage.ColorZone.BLUE) {
			StageManager.getInstance().changeToStageFade("beethoven.lobby");
		} else if (colorZone == GameStage.ColorZone.GREEN) {
			// On a double tap, GREEN switches straight to the bar only after the step-back;
			// otherwise only the parent's handling runs.
			if (GameProgress.findEvent("doorman_stepback")) {
				StageManager.getInstance().changeToStageFade("beethoven.bar");
			}
		}
	}

	@Override
	public void eventHit(Actor actor) {
		super.eventHit(actor);

		// The crystal ball zone, not LIGHTBALL_ON_KEY, leads to hitLightBall. Names not listed
		// here get only the parent's handling.
		if (CRYSTALBALL_ZONE_KEY.equals(actor.getName())) {
			hitLightBall();
		} else if (CANDLE_ZONE_KEY.equals(actor.getName())) {
			hitCandle();
		} else if (TRASH_KEY.equals(actor.getName())) {
			hitTrash(actor);
		} else if (VIOLETLIGHT_KEY.equals(actor.getName())) {
			hitVioletLight();
		} else if (LIGHTBALL_ON_KEY.equals(actor.getName())) {
			hitLightBallOn();
		} else if (CONE_LEFT_KEY.equals(actor.getName())) {
			hitConeLeft();
		} else if (CONE_RIGHT_KEY.equals(actor.getName())) {
			hitConeRight();
		} else if (DOORMAN_KEY.equals(actor.getName())) {
			hitDoorman();
		} else if (PARKSIGN_KEY.equals(actor.getName())) {
			hitParkSign();
		} else if (CHARIOT_KEY.equals(actor.getName())) {
			hitChariot();
		} else if (POSTER_KEY.equals(actor.getName())) {
			hitPoster();
		} else if (BRADFORD_KEY.equals(actor.getName())) {
			hitBradford();
		}
	}

	@Override
	public void eventUse(Actor srcActor, Actor dstActor) {
		super.eventUse(srcActor, dstActor);

		// The first matching branch wins. The doorman item branches come before the generic
		// doorman fallback, so hammer, cobra, ticket and coins get their own lines, and any other
		// item used on the doorman gets "use.doorman.generic". Unmatched pairs go to
		// stageEventUse.
		if ((PARKSIGN_KEY.equals(dstActor.getName()) || CHARIOT_KEY.equals(dstActor.getName())) && "sign".equals(srcActor.getName())) {
			useParkSign();
		} else if (CONE_LEFT_KEY.equals(dstActor.getName()) && "small-ring".equals(srcActor.getName())) {
			useRingOnConeLeft();
		} else if (CONE_RIGHT_KEY.equals(dstActor.getName()) && "small-ring".equals(srcActor.getName())) {
			useRingOnConeRight();
		} else if (CONE_LEFT_KEY.equals(dstActor.getName()) && "hammer".equals(srcActor.getName())) {
			useHammerOnConeLeft();
		} else if (CONE_RIGHT_KEY.equals(dstActor.getName()) && "hammer".equals(srcActor.getName())) {
			useHammerOnConeRight();
		} else if (TRASH_KEY.equals(dstActor.getName()) && "cocktail".equals(srcActor.getName())) {
			useCocktailOnTrash();
		} else if (TRASH_KEY.equals(dstActor.getName()) && ("jar-low".equals(srcActor.getName()) || "jar-half".equals(srcActor.getName()) || "jar-full".equals(srcActor.getName()))) {
			useJarOnTrash();
		} else if (DOORMAN_KEY.equals(dstActor.getName()) && "coins".equals(srcActor.getName())) {
			useCoinsOnBouncer();
		} else if (DOORMAN_KEY.equals(dstActor.getName()) && "hammer".equals(srcActor.getName())) {
			startTalking("use.doorman.hammer");
		} else if (DOORMAN_KEY.equals(dstActor.getName()) && "cobra".equals(srcActor.getName())) {
			startTalking("use.doorman.cobra");
		} else if (DOORMAN_KEY.equals(dstActor.getName()) && "ticket-theater".equals(srcActor.getName())) {
			startTalking("use.doorman.teatherticket");
		} else if (VIOLETLIGHT_KEY.equals(dstActor.getName()) && "sign".equals(srcActor.getName())) {
			startTalking("use.signprice.violetlight");
		} else if (LIGHTBALL_ON_KEY.equals(dstActor.getName()) && "hammer".equals(srcActor.getName())) {
			startTalking("use.hammer.lightballon");
		} else if (TRASH_KEY.equals(dstActor.getName()) && "sign".equals(srcActor.getName())) {
			startTalking("use.signprice.trash");
		} else if ((CONE_LEFT_KEY.equals(dstActor.getName()) || CONE_RIGHT_KEY.equals(dstActor.getName())) && "big-ring".equals(srcActor.getName())) {
			startTalking("use.bigring.cone");
		} else if (DOORMAN_KEY.equals(dstActor.getName())) {
			startTalking("use.doorman.generic");
		} else {
			stageEventUse(srcActor, dstActor);
		}
	};

	private void hitLightBall() {
		// Revealing the candle zone makes it take over the shared hit area. The item and the
		// pick_crystal_ball event are saved only when the pick-up animation finishes.
		mPointerState = PointerState.HIDDEN;

		Image image = (Image) getRoot().findActor(CRYSTALBALL_KEY);
		getRoot().findActor(CRYSTALBALL_ZONE_KEY).setVisible(false);
		getRoot().findActor(CANDLE_ZONE_KEY).setVisible(true);

		// The Vector2 is an offset passed to pickingUp; the candle uses -15 and the crystal ball
		// -10.
		mKidActor.pickingUp(image, false, new Vector2(0, -10), new Callback<Void>() {
			@Override
			public void onCallback(Void event) {
				Backpack.getInstance().add("crystal-ball");
				GameProgress.saveEvent("pick_crystal_ball");
				mPointerState = PointerState.ENABLED;
			}
		});
	}

	private void hitLightBallOn() {
		startTalking("hit.lightballon");
	}

	private void hitCandle() {
		mPointerState = PointerState.HIDDEN;

		Image image = (Image) getRoot().findActor(CANDLE_KEY);
		// The candle image stays visible here; only its zone is hidden, and pickingUp receives the
		// image.
		getRoot().findActor(CANDLE_ZONE_KEY).setVisible(false);

		mKidActor.pickingUp(image, false, new Vector2(0, -15), new Callback<Void>() {
			@Override
			public void onCallback(Void event) {
				Backpack.getInstance().add("candle");
				GameProgress.saveEvent("pick_candle");
				mPointerState = PointerState.ENABLED;
			}
		});
	}

	private void hitTrash(final Actor actor) {
		// There are three outcomes: a costume line, the hidden-picture scene when hasTrashPicture
		// allows it, or the paper-ball animation below.
		if (mKidActor.hasCostume()) {
			startTalking("hit.trash.costume");
			return;
		}

		if (hasTrashPicture()) {
			findHiddenPicture(actor);
			return;
		}

		mPointerState = PointerState.HIDDEN;

		// Bring paper to front
		Group front = (Group) getRoot().findActor("frontgroup");
		// The paper is lifted into the front group at once. The sequence then moves it back at 3s,
		// front again at 6s, and the "complete" event puts it back in the back group.
		front.addActor(actor);

		addAction(Actions.sequence(Actions.delay(3, Actions.run(new Runnable() {
			@Override
			public void run() {
				Group back = (Group) getRoot().findActor("backgroup");
				back.addActor(actor);
			}
		})), Actions.delay(3, Actions.run(new Runnable() {
			@Override
			public void run() {
				Group front = (Group) getRoot().findActor("frontgroup");
				front.addActor(actor);
			}
		}))));

		mKidActor.setSideAnimation("paper-ball", false, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("play-pick-up-paper".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/beethoven/pickup_paper");
				} else if ("play-paper-ball".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/beethoven/paper_ball");
				} else if ("complete".equals(event)) {
					// Remove paper from front and put to back
					Group back = (Group) getRoot().findActor("backgroup");
					back.addActor(actor);
					// hasTrashPicture checks the dialogs hit.trashcan.1 and hit.trashcan.2, so
					// having seen either one routes later trash hits to findHiddenPicture.
					startTalkingRnd("hit.trashcan", 2);
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	private void hitVioletLight() {
		mPointerState = PointerState.HIDDEN;
		// The kid's shadow animation starts immediately. The puppet is created 0.5s later with
		// pop-in, idle and pop-out queued, and after 2 more seconds the line plays and the pointer
		// returns.
		addAction(Actions.sequence(Actions.delay(0.5f), Actions.run(new Runnable() {
			@Override
			public void run() {
				SpineActor actor = new SpineActor("spine/beethoven/chinese-shadow.skel", "pop-in", 0.45f, false,
						AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/chinese_shadow.atlas"));
				actor.setFlipX(true);
				actor.addAnimation("idle", false, 0f);
				actor.addAnimation("pop-out", false, 0f);
				actor.setPosition(3610, 625);
				Group back = (Group) getRoot().findActor("backgroup");
				back.addActor(actor);
				mDisposeList.add(actor);
			}
		}), Actions.delay(2), Actions.run(new Runnable() {
			@Override
			public void run() {
				startTalking("hit.violetlight");
				mPointerState = PointerState.ENABLED;
			}
		})));

		mKidActor.setSideAnimation("sombra-china", false, null);
	}

	private void hitConeLeft() {
		// The line reports the ring only while the ring is placed and not yet hammered off, the
		// same condition used at construction.
		if (GameProgress.findEvent("use_ring_on_cone_left") && !GameProgress.findEvent("pick_big_ring_left")) {
			startTalking("hit.cone.ring");
		} else {
			startTalking("hit.cone");
		}
	}

	private void hitConeRight() {
		if (GameProgress.findEvent("use_ring_on_cone") && !GameProgress.findEvent("pick_big_ring")) {
			startTalking("hit.cone.ring");
		} else {
			startTalking("hit.cone");
		}
	}

	private void hitDoorman() {
		// Priority: after the step-back, the after-entry line; with a costume, the step-back
		// scene; otherwise the first hit plays hit.doorman and later hits offer the options.
		if (GameProgress.findEvent("doorman_stepback")) {
			startTalking("hit.doorman.afterentry");
		} else if (mKidActor.hasCostume()) {
			doormanStepBack();
		} else {
			if (!GameProgress.findDialog("hit.doorman")) {
				startTalking("hit.doorman");
			} else {
				showDoormanOptions();
			}
		}
	}

	/**
	 * Display doorman options
	 */
	public void showDoormanOptions() {
		Array<String> options = new Array<String>(String.class);
		// Once dialog.doorman.goinside has been seen, it is the only option; before that, clothes
		// and owner are offered. The Array is typed with String.class so toArray yields a
		// String[].
		if (GameProgress.findDialog("dialog.doorman.goinside")) {
			options.add("dialog.doorman.goinside");
		} else {
			options.add("dialog.doorman.clothes");
			options.add("dialog.doorman.owner");
		}

		showOptionDialog("hit.doorman.options", options.toArray());
	}

	private void hitParkSign() {
		if (GameProgress.findEvent("pick_coins")) {
			startTalking("hit.park_sign.money");
		} else {
			// The no-coins case uses startTalkingRnd with 2; hitBradford uses startTalkingSeq with
			// 4.
			startTalkingRnd("hit.park_sign", 2);
		}
	}

	private void hitChariot() {
		startTalking("hit.chariot");
	}

	private void hitPoster() {
		startTalking("hit.poster");
	}

	private void hitBradford() {
		startTalkingSeq("hit.bradford", 4);
	}

	private void useParkSign() {
		mPointerState = PointerState.HIDDEN;

		TextureAtlas at = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/street_elements.atlas");
		final UserData ud = new UserData();
		ud.yZIndexOffset = -100f;

		// The money sign starts invisible and untouchable and is inserted just above the park sign
		// in the same parent before it is handed over with give.
		final Image image = new Image(at.findRegion("street_moneysign"));
		image.setUserObject(ud);
		image.setVisible(false);
		image.setTouchable(Touchable.disabled);

		// Add money sign to stage
		final Image signSprite = (Image) getRoot().findActor(PARKSIGN_KEY);
		signSprite.getParent().addActor(image);
		image.setZIndex(signSprite.getZIndex() + 1);

		mKidActor.give(image, false, new Vector2(-55, -35), new Callback<Void>() {
			@Override
			public void onCallback(Void event) {
				mKidActor.setPause(false);

				// The attendant's arrival starts the pick.coins line. The pick_coins event is
				// saved by receiveCoins, not here.
				mParkingActor.appear(new Runnable() {
					@Override
					public void run() {
						startTalking("pick.coins");
						mPointerState = PointerState.ENABLED;
					}
				});
			}
		});

		// The sign leaves the backpack immediately, before the give animation finishes.
		Backpack.getInstance().remove("sign");
	}

	/**
	 * Public with no caller in this class, so the talk callback's eventName lookup can reach it,
	 * as it can aristocratLeaves. The coins and pick_coins are recorded at once, while the
	 * hand-over animation is still running.
	 */
	public void receiveCoins() {
		mPointerState = PointerState.HIDDEN;
		mKidActor.setSideAnimation("show-hand", false, null);

		mParkingActor.giveCoins(new Runnable() {
			@Override
			public void run() {
				startTalking("pick.coins.subseq");
				mPointerState = PointerState.ENABLED;
			}
		});

		Backpack.getInstance().add("coins");
		GameProgress.saveEvent("pick_coins");
	}

	public void aristocratLeaves() {
		mParkingActor.leave();
	}

	private void useRingOnConeLeft() {
		mPointerState = PointerState.HIDDEN;

		// An empty Image is passed to giveDownAlt. The ring and the event are recorded
		// immediately, and the cone switches to static-ring in the callback. The right cone passes
		// true where the left passes false.
		final Image image = new Image();
		mKidActor.giveDownAlt(image, false, new Vector2(), new Callback<Void>() {
			@Override
			public void onCallback(Void event) {
				mKidActor.setPause(false);
				startTalking("use.cone.ring");
				mConeLeftActor.setAnimation("static-ring", true);
				mPointerState = PointerState.ENABLED;
			}
		});

		Backpack.getInstance().remove("small-ring");
		GameProgress.saveEvent("use_ring_on_cone_left");
	}

	private void useRingOnConeRight() {
		mPointerState = PointerState.HIDDEN;

		final Image image = new Image();
		mKidActor.giveDownAlt(image, true, new Vector2(), new Callback<Void>() {
			@Override
			public void onCallback(Void event) {
				mKidActor.setPause(false);
				startTalking("use.cone.ring");
				mConeRightActor.setAnimation("static-ring", true);
				mPointerState = PointerState.ENABLED;
			}
		});

		Backpack.getInstance().remove("small-ring");
		GameProgress.saveEvent("use_ring_on_cone");
	}

	private void useHammerOnConeLeft() {
		// The hammer is refused unless a ring sits on this cone and the big ring has not been
		// taken from it yet.
		if (GameProgress.findEvent("pick_big_ring_left") || !GameProgress.findEvent("use_ring_on_cone_left")) {
			mKidActor.deny(true);
			return;
		}

		mPointerState = PointerState.HIDDEN;
		mKidActor.setSideAnimation("hammering", false, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				// The animation events "ring-enlarge" and "ring-pickon" are forwarded to the cone
				// as animation names of the same spelling. The big ring and its event are saved
				// only on "complete".
				if ("ring-enlarge".equals(event) || "ring-pickon".equals(event)) {
					mConeLeftActor.setAnimation(event, false);
				} else if ("sound-hammer-ring".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/beethoven/hammer_cone");
				} else if ("complete".equals(event)) {
					startTalking("use.cone.hammer");
					Backpack.getInstance().add("big-ring");
					GameProgress.saveEvent("pick_big_ring_left");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	private void useHammerOnConeRight() {
		if (GameProgress.findEvent("pick_big_ring") || !GameProgress.findEvent("use_ring_on_cone")) {
			mKidActor.deny(true);
			return;
		}

		mPointerState = PointerState.HIDDEN;
		mKidActor.setSideAnimation("hammering", true, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("ring-enlarge".equals(event) || "ring-pickon".equals(event)) {
					mConeRightActor.setAnimation(event, false);
				} else if ("sound-hammer-ring".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/beethoven/hammer_cone");
				} else if ("complete".equals(event)) {
					startTalking("use.cone.hammer");
					Backpack.getInstance().add("big-ring");
					GameProgress.saveEvent("pick_big_ring");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	private void useCocktailOnTrash() {
		mPointerState = PointerState.HIDDEN;
		// The cocktail is removed before the animation plays, and cocktail-empty is added only on
		// completion.
		Backpack.getInstance().remove("cocktail");
		mKidActor.setBackAnimation("drop-drink", new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("complete".equals(event)) {
					Backpack.getInstance().add("cocktail-empty");
					GameProgress.saveEvent("empty_cocktail");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	private void useJarOnTrash() {
		mPointerState = PointerState.HIDDEN;
		mKidActor.setBackAnimation("drop-water", new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("complete".equals(event)) {
					// All three jar names are removed, so whichever fill level the player holds is
					// swapped for jar-gum.
					Backpack.getInstance().remove("jar-low", "jar-half", "jar-full");
					Backpack.getInstance().add("jar-gum");
					GameProgress.saveEvent("fill_beer");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	private void useCoinsOnBouncer() {
		// Before use_costume, the doorman-specific coins line plays; afterwards a generic line
		// plays.
		if (!GameProgress.findEvent("use_costume")) {
			startTalking("use.doorman.coins");
		} else {
			startTalking("use.generic.3");
		}
	}

	@Override
	public void useCostumeOnKelvin() {
		// The costume cannot be put on while the doorman is on camera.
		if (!mDoormanActor.inCamera()) {
			super.useCostumeOnKelvin();
		} else {
			startTalking("use.costume.frontdoorman");
		}
	}

	/**
	 * Check if player can access inside the bar
	 */
	private void checkBarAccess() {
		// Trace: with no costume, the kid is kept out; with a costume on the first arrival, the
		// step-back scene runs; with a costume after the step-back, the kid enters.
		if (!mKidActor.hasCostume()) {
			startTalking("doorman.keepout");
			mKidActor.setSideAnimation("static", false, null);
		} else if (!GameProgress.findEvent("doorman_stepback")) {
			doormanStepBack();
		} else {
			enterBar();
		}
	}

	private void enterBar() {
		mKidActor.setSideAnimation("open-door", true, null);
		StageManager.getInstance().changeToStageFade("beethoven.bar", 0.5f);
	}

	@SuppressWarnings("unchecked")
	private void enableBarZone() {
		// Unblocks the doorway and moves the GREEN target from (1500, 400) to (980, 450). It is
		// called both when the step-back happens and when the stage is rebuilt after it.
		getPathsMap().removeBlockColor(Color.YELLOW);
		mExitData.put(GameStage.ColorZone.GREEN, new ZoneData("stage.bar", new Vector2(980, 450), "walk_up"));
	}

	/**
	 * Do stepback animation to doorman
	 */
	private void doormanStepBack() {
		startTalking("doorman.stepback");
		mKidActor.setSideAnimation("static", false, null);

		// The saved event is what later switches hitDoorman to the after-entry line, enables
		// double-tap entry and restores this state on reload.
		enableBarZone();
		mDoormanActor.stepBack();
		GameProgress.saveEvent("doorman_stepback");
	}

	// Whether the hidden picture can still be found in the trash
	private boolean hasTrashPicture() {
		// True only after one of the two trashcan dialogs and only until the PICTURE_BEETHOVEN
		// achievement exists.
		return (GameProgress.findDialog("hit.trashcan.1") || GameProgress.findDialog("hit.trashcan.2")) && !GameProgress.findAchievement(AchievementManager.Achivements.PICTURE_BEETHOVEN);
	}

	private void findHiddenPicture(final Actor paper) {
		mPointerState = PointerState.HIDDEN;

		// Bring paper to front
		Group front = (Group) getRoot().findActor("frontgroup");
		// The paper is drawn over the kid during the animation and returns to the back group on
		// "complete", just before the stage changes to beethoven.picture.
		front.addActor(paper);

		mKidActor.setSideAnimation("hidden-picture", false, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("play-pick-up-paper".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/beethoven/pickup_paper");
				} else if ("complete".equals(event)) {
					Group back = (Group) getRoot().findActor("backgroup");
					back.addActor(paper);
					showHiddenPicture();
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	public void showHiddenPicture() {
		StageManager.getInstance().changeToStageFade("beethoven.picture");
	}

	// TIME MACHINE EVENTS
	public void timeMachineAppear(final SpineActor backActor, final SpineActor coreActor, final SpineActor frontActor) {
		AudioPlayer.getInstance().playSound("sfx/time_travel");
		// The parts become visible inside the blink callback, and the core plays appear-beethoven.
		HUDStage.getInstance().showBlinkFx(new Runnable() {
			@Override
			public void run() {
				backActor.setVisible(true);
				frontActor.setVisible(true);
				coreActor.setVisible(true);
				coreActor.setAnimation("appear-beethoven", false);
				AudioPlayer.getInstance().playSound("sfx/beethoven/kelvin_intro");
			}
		});
	}

	public void timeMachineDisappear(final SpineActor backActor, final SpineActor coreActor, final SpineActor frontActor) {
		AudioPlayer.getInstance().playSound("sfx/time_travel");
		HUDStage.getInstance().showBlinkFx(new Runnable() {
			@Override
			public void run() {
				try {
					// The back and front parts leave at once, while the core replays
					// appear-beethoven and removes itself when that finishes. Any exception is
					// only printed.
					backActor.remove();
					frontActor.remove();
					coreActor.setAnimation("appear-beethoven", false, new Callback<String>() {
						@Override
						public void onCallback(String event) {
							if ("complete".equals(event)) {
								coreActor.remove();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Start initial animation showing the initial kelvin introduction
	 */
	private void showInitAnimation() {
		// Timeline from the call: the camera starts panning at 1s and reaches (3500, 600) at 10s,
		// then follows the kid. The machine appears at 8.5s, opens at 12.5s, shows the kid at
		// 17.5s, walks him in three steps from 19s to 19.6s, disappears at 20.6s and starts the
		// "intro" line at 21.6s.
		mPointerState = PointerState.HIDDEN;
		HUDStage.getInstance().showTitle(LanguagesManager.getInstance().getString("location.beethoven"), 4, 3.5f);
		HUDStage.getInstance().showLetterbox(19);

		fixCameraTo(getCamera().viewportWidth / 2);
		mKidActor.setVisible(false);
		// The kid is hidden at the machine's position and is shown only by the timed sequence
		// below.
		mKidActor.setPosition(3700, 295);

		Timeline.createSequence()
				.push(Tween.to(cameraData, CameraTweenAccessor.POSITION, 9).target(3500, 600).delay(1f))
				.setCallback(new TweenCallback() {
					@Override
					public void onEvent(int i, BaseTween<?> baseTween) {
						if (i == TweenCallback.COMPLETE) {
							chaseCamera(true);
						}
					}
				}).start(mTweenManager);

		TextureAtlas at = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/intro.atlas");
		final SpineActor inroBottom = new SpineActor("spine/beethoven/intro-bottom.skel", "static", 0.4f, false, at);
		final SpineActor inroCore = new SpineActor("spine/beethoven/intro-particles.skel", "appear-beethoven", 0.4f, false, at);
		final SpineActor inroTop = new SpineActor("spine/beethoven/intro-top.skel", "static", 0.4f, false, at);

		inroBottom.setFlipX(true);
		inroBottom.setPosition(3700f, 210f);
		inroBottom.setVisible(false);

		inroCore.setFlipX(true);
		inroCore.setPosition(3700f, 210f);
		inroCore.setVisible(false);

		inroTop.setFlipX(true);
		inroTop.setPosition(3700f, 210f);
		inroTop.setVisible(false);

		// Spine events from the top part trigger the open and close sounds.
		inroTop.addListener(new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("sound-open".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/shower_open");
				} else if ("sound-close".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/shower_close");
				}
			}
		});

		try {
			Group group = mKidActor.getParent();
			group.addActor(inroBottom);
			group.addActor(inroCore);
			group.addActor(inroTop);
			// The bottom part goes directly behind the kid; the core and top, added after it, sit
			// higher in the same parent.
			inroBottom.setZIndex(mKidActor.getZIndex() - 1);

			addAction(Actions.sequence(
							Actions.delay(8.5f),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									timeMachineAppear(inroBottom, inroCore, inroTop);
								}
							}),
							Actions.delay(4),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									inroTop.setAnimation("kelvin-scared", false);
									inroTop.addAnimation("open", false, 0f);
								}
							}),
							Actions.delay(5),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									mKidActor.setVisible(true);
								}
							}),
							Actions.delay(1.5f),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									moveKelvinTo(3590, 295);
								}
							}),
							Actions.delay(0.3f),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									moveKelvinTo(3490, 210);
								}
							}),
							Actions.delay(0.3f),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									moveKelvinTo(3300, 210);
								}
							}),
							Actions.delay(1f),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									timeMachineDisappear(inroBottom, inroCore, inroTop);
								}
							}),
							Actions.delay(1f),
							Actions.run(new Runnable() {
								@Override
								public void run() {
									startTalking("intro");
								}
							})
					)
			);

			mDisposeList.addAll(inroBottom, inroCore, inroTop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showIntroCommunication() {
		// show_init is saved here rather than in showInitAnimation, so onShow replays the intro if
		// this has not run yet. Like the other public no-argument methods, it has no caller in
		// this class.
		GameProgress.saveEvent("show_init");
		mKidActor.talkOnBracer(new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("complete".equals(event)) {

					HUDStage.getInstance().turnOnLise(1000f, 100f);
					StreetStage.this.startTalking("kelvin.lise.intro");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	public void startGame() {
		// When GameProgress.showHelp() returns true, nothing is shown. Otherwise desktop gets the
		// help bar, and mobile gets the help modal after 0.5s.
		if (GameProgress.showHelp()) return;

		if (!Tools.isMobile()) {
			HUDStage.getInstance().showNotiBar(HUDStage.NotiBarType.HELP);
		} else {
			addAction(Actions.delay(0.5f, Actions.run(new Runnable() {
				@Override
				public void run() {
					ModalStage.getInstance().showHelpModal();
				}
			})));
		}
	}

	public void showEndCommunication() {
		mPointerState = PointerState.HIDDEN;

		// Reached from onShow on a return from the bar after show_end; the kid faces the side at
		// (3350, 210) before the dialogue.
		mKidActor.lookToSide(3350, 210, true);
		mKidActor.talkOnBracer(new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("complete".equals(event)) {
					HUDStage.getInstance().turnOnLise(1000f, 100f);
					StreetStage.this.startTalking("kelvin.lise.end");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	public void showEndAnimation() {
		// Timeline: the machine opens at once inside the blink, the kid walks in at 2s, the top
		// closes at 5s, the kid and parts vanish at 6s, and endChapter runs at 9s.
		mPointerState = PointerState.HIDDEN;

		TextureAtlas at = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/intro.atlas");
		final SpineActor inroBottom = new SpineActor("spine/beethoven/intro-bottom.skel", "static", 0.4f, false, at);
		final SpineActor inroCore = new SpineActor("spine/beethoven/intro-particles.skel", "appear-beethoven", 0.4f, false, at);
		final SpineActor inroTop = new SpineActor("spine/beethoven/intro-top.skel", "static", 0.4f, false, at);

		inroBottom.setFlipX(true);
		inroBottom.setPosition(3700f, 210f);
		inroBottom.setVisible(false);

		inroCore.setFlipX(true);
		inroCore.setPosition(3700f, 210f);
		inroCore.setVisible(false);

		inroTop.setFlipX(true);
		inroTop.setPosition(3700f, 210f);
		inroTop.setVisible(false);

		inroTop.addListener(new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("sound-open".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/shower_open");
				} else if ("sound-close".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/shower_close");
				}
			}
		});

		// Time machine appear
		AudioPlayer.getInstance().playSound("sfx/time_travel");
		HUDStage.getInstance().showBlinkFx(new Runnable() {
			@Override
			public void run() {
				inroBottom.setVisible(true);
				inroCore.setVisible(true);
				inroTop.setVisible(true);
				inroBottom.setAnimation("open", false);
				inroCore.setAnimation("appear-beethoven", false);
				inroTop.setAnimation("open", false);
			}
		});

		// Child order trace: [..., kid] becomes [..., kid, bottom, core, top] after the adds, and
		// the setZIndex call then puts the bottom part just behind the kid.
		mKidActor.toFront();
		Group group = mKidActor.getParent();
		group.addActor(inroBottom);
		group.addActor(inroCore);
		group.addActor(inroTop);
		inroBottom.setZIndex(mKidActor.getZIndex() - 1);

		addAction(Actions.sequence(
						Actions.delay(2f),
						Actions.run(new Runnable() {
							@Override
							public void run() {
								moveKelvinTo(3670, 300);
							}
						}),
						Actions.delay(3),
						Actions.run(new Runnable() {
							@Override
							public void run() {
								inroTop.setAnimation("close", false);
							}
						}),
						Actions.delay(1f),
						// Time machine disappear
						Actions.run(new Runnable() {
							@Override
							public void run() {
								AudioPlayer.getInstance().playSound("sfx/time_travel");
								HUDStage.getInstance().showBlinkFx(new Runnable() {
									@Override
									public void run() {
										mKidActor.setVisible(false);
										inroBottom.remove();
										inroCore.setAnimation("appear-beethoven", false);
										inroTop.remove();
									}
								});
							}
						}),
						Actions.delay(3f),
						Actions.run(new Runnable() {
							@Override
							public void run() {
								endChapter();
							}
						})
				)
		);

		mDisposeList.addAll(inroBottom, inroCore, inroTop);
	}
}
