/*
 * Builds and runs one scrollable village scene and its puzzle logic. The constructor places three
 * background slices side by side, then props in a back group, the player character in a middle
 * group, an arch in a front group, and parallax overlays on top. Hits and item uses are routed to
 * handlers by comparing actor names with the key constants. Progress events saved through
 * GameProgress decide which props are shown when the stage is built, and handlers save the same
 * events when their animations finish. Dialog lines can call this class's public no-argument
 * methods by name through reflection, so many sequence steps are public.
 */
package com.tordevia.stranger.stages.newton;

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
import com.badlogic.gdx.utils.Disposable;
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
import com.tordevia.stranger.ui.newton.EvenActor;
import com.tordevia.stranger.ui.newton.GolfActor;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class VillageStage extends NewtonStage {
	/**
	 * Actor names used as dispatch keys. eventHit and eventUse compare the touched or receiving
	 * actor's getName() with these, and getRoot().findActor looks props up by the same strings, so
	 * changing a value changes both lookup and routing.
	 */
	private final static String ANIMATRONIC_KEY = "animatronic";
	private final static String ARROWS_KEY = "arrows_wall";
	/**
	 * These two keys are public, so code outside this class can use these zone names; every other
	 * key is private.
	 */
	public final static String BALLOUT_KEY = "ballout_zone";
	public final static String BALL_KEY = "ball_zone";
	private final static String BLOWN_DOOR_KEY = "blown_door";
	private final static String DISC_KEY = "disc";
	private final static String DROPBOX_CLOSED_KEY = "dropbox_closed";
	private final static String DROPBOX_KEY = "dropbox_zone";
	private final static String DROPBOX_OPEN_KEY = "dropbox_open";
	private final static String EVEN_KEY = "even";
	private final static String GOLFER_KEY = "golfer_zone";
	/**
	 * The golf door base image starts under GOLF_DOOR_KEY and is renamed to GOLF_MECH_KEY once
	 * opened. A hit therefore goes to hitGolfDoor the first time and to hitGolfMech afterwards,
	 * and eventUse only accepts items on the mechanism after the rename.
	 */
	private final static String GOLF_DOOR_CLOSED_KEY = "golf_door_closed";
	private final static String GOLF_DOOR_KEY = "golf_door";
	private final static String GOLF_DOOR_OPEN_KEY = "golf_door_open";
	private final static String GOLF_MECH_KEY = "golf_mech";
	private final static String GUNPOWDER_KEY = "gunpowder";
	private final static String TOWER_DOOR_KEY = "tower_door";
	private final static String TOWER_SIGN_KEY = "tower_sign";
	private final static String WINDBOX_GARBAGE_KEY = "windobox_garbage";

	/**
	 * Starting shake strength set by makeExplotion. With the 0.95 decay and threshold 10,
	 * 300·0.95^66 ≈ 10.16 still shakes, while 300·0.95^67 ≈ 9.65 stops, so the effect runs for 67
	 * act calls.
	 */
	private final float INIT_MAGNITUD = 300f;

	// Actors & others
	public EvenActor mEvenActor;
	/**
	 * Set in createBackElements and added to mDisposeList in createElements together with
	 * mEvenActor. It is null until the constructor has run createElements.
	 */
	public GolfActor mGolfActor;

	// >>> ANIMATIONS <<<
	// Tower magnitud
	private float currentMagnitude;
	/**
	 * shakeCamera multiplies currentMagnitude by this once per act call, not per second, so the
	 * shake's length depends on frame count. The shake stops once the value drops below
	 * magnitudeThreshold.
	 */
	private float magnitudeDecreaseFactor = 0.95f;
	private float magnitudeThreshold = 10;

	// SFX
	private float sfxBellsIdle = MathUtils.random(60, 120);

	/**
	 * The order of construction matters. Kelvin must exist before createElements puts mKidActor
	 * into a group. createBackground must set the stage width before createOvers reads
	 * getStageWidth. Groups are drawn in the order they are added, so the background goes first
	 * and the overlays last.
	 */
	public VillageStage() {
		super("newton.village", "maps/map_newton_village.png", "maps/map_newton_village_shadow.png", "maps/map_newton_village_exits.png");

		// >>> SCALES <<<
		mMapScales.put(120f, 0.65f);
		mMapScales.put(80f, 0.5f);
		mMapScales.put(50f, 0.4f);
		mMapScales.put(0f, 0.4f);

		// ZONE DATA
		mExitData.put(ColorZone.GREEN, new ZoneData("stage.treeyard", new Vector2(200, 400), "walk_left"));
		mExitData.put(ColorZone.MAGENTA, new ZoneData("stage.library", new Vector2(1610, 400), "walk_right"));
		mExitData.put(ColorZone.RED, new ZoneData("stage.backstreet", new Vector2(2600, 450), "walk_right"));
		mExitData.put(ColorZone.BLUE, new ZoneData("stage.woods", new Vector2(4650, 125), "walk_right"));

		// INITIAL KELVIN POSITION
		createKelvin(1790, 171);
		createBackground();

		createElements();
		createOvers();

		// Stage callbacks
		createTalkCallbacks();
	}

	private void createBackground() {
		Group background = new Group();
		background.setTouchable(Touchable.disabled);
		
		// On mobile every slice is drawn at twice its region size. For example, a 2048-pixel-wide
		// region occupies 4096 world units, and the stage width scales with it.
		float multiplier;
		if (Tools.isMobile()) {
			multiplier = 2f;
		} else {
			multiplier = 1;
		}
		
		Image bkg1 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_village_1.atlas").findRegion("bkg_village-1"));
		bkg1.setSize(bkg1.getWidth() * multiplier, bkg1.getHeight() * multiplier);
		background.addActor(bkg1);
		Image bkg2 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_village_2.atlas").findRegion("bkg_village-2"));
		bkg2.setSize(bkg2.getWidth() * multiplier, bkg2.getHeight() * multiplier);
		// Each slice starts at the previous slice's right edge, so the three form one strip with
		// no gaps.
		bkg2.setPosition(bkg1.getRight(), 0);
		background.addActor(bkg2);
		Image bkg3 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_village_3.atlas").findRegion("bkg_village-3"));
		bkg3.setSize(bkg3.getWidth() * multiplier, bkg3.getHeight() * multiplier);
		bkg3.setPosition(bkg2.getRight(), 0);
		background.addActor(bkg3);

		// Size
		setStageWidth(bkg3.getRight());

		addActor(background);
	}

	/**
	 * Builds the group named "backgroup", which showInitAnimation later finds by that name. Image
	 * props are placed at their atlas region offsets so they line up with the painted background.
	 * Interactive props carry a UserData of named hit destinations, and later addActor calls draw
	 * above earlier ones. The saved-event block at the end re-applies progress on load.
	 */
	private void createBackElements() {
		TextureAtlas elements = AssetsHandler.getTextureAtlas("gfx/hidef/newton/village_elements.atlas");

		Group backGroup = new Group();
		backGroup.setName("backgroup");

		// >>> SIGN <<<
		// User Data from sign
		UserData userdata = new UserData();
		// Registers a point under the "hit" action for this prop; the other props follow the same
		// pattern with their own points.
		userdata.addHitDestiny("hit", new Vector2(380, 520));

		// A bare Actor with bounds but no image serves as an invisible hotspot over artwork that
		// is already part of the background.
		Actor sign = new Actor();
		sign.setName(TOWER_SIGN_KEY);
		sign.setBounds(190, 550, 140, 150);
		sign.setUserObject(userdata);

		backGroup.addActor(sign);

		// >>> TOWER DOOR <<<
		// User Data from tower door
		userdata = new UserData();
		userdata.addHitDestiny("hit", new Vector2(320, 520));
		// The extra keys "gunpowder" and "hot-coal" are the same item names eventUse accepts on
		// TOWER_DOOR_KEY.
		userdata.addHitDestiny("gunpowder", new Vector2(310, 490));
		userdata.addHitDestiny("hot-coal", new Vector2(280, 515));

		TextureAtlas.AtlasRegion ref = elements.findRegion("village_tdoor");
		Image door = new Image(ref);
		door.setName(TOWER_DOOR_KEY);
		door.setPosition(ref.offsetX, ref.offsetY);
		door.setUserObject(userdata);
		backGroup.addActor(door);

		ref = elements.findRegion("village_gunpowder");
		Image gunpowder = new Image(ref);
		gunpowder.setName(GUNPOWDER_KEY);
		gunpowder.setPosition(ref.offsetX, ref.offsetY);
		// Gunpowder, blown door and garbage start hidden and untouchable; only progress events or
		// the explosion sequence make them visible.
		gunpowder.setTouchable(Touchable.disabled);
		gunpowder.setVisible(false);
		backGroup.addActor(gunpowder);

		ref = elements.findRegion("village_tdoor_blown");
		Image blown_door = new Image(ref);
		blown_door.setName(BLOWN_DOOR_KEY);
		blown_door.setPosition(ref.offsetX, ref.offsetY);
		blown_door.setTouchable(Touchable.disabled);
		blown_door.setVisible(false);
		backGroup.addActor(blown_door);

		ref = elements.findRegion("village_windbox_garbage");
		Image garbage = new Image(ref);
		garbage.setName(WINDBOX_GARBAGE_KEY);
		garbage.setPosition(ref.offsetX, ref.offsetY);
		garbage.setTouchable(Touchable.disabled);
		garbage.setVisible(false);
		backGroup.addActor(garbage);

		// >>> DISC <<<
		// User Data from disc
		userdata = new UserData();
		userdata.addHitDestiny("hit", new Vector2(640, 410));

		ref = elements.findRegion("village_disc");
		Image disc = new Image(ref);
		disc.setName(DISC_KEY);
		disc.setPosition(ref.offsetX, ref.offsetY);
		// The disc starts hidden but keeps the default touchable setting, and it is shown only
		// once "fell_disc" is saved.
		disc.setVisible(false);
		disc.setUserObject(userdata);
		backGroup.addActor(disc);

		// >>> MAILBOX <<<
		ref = elements.findRegion("village_mailbox_closed");
		Image mailbox = new Image(ref);
		mailbox.setName(DROPBOX_CLOSED_KEY);
		mailbox.setPosition(ref.offsetX, ref.offsetY);
		// The drawn mailbox images cannot be touched; hits go to the transparent mailbox zone
		// added below, which owns the UserData.
		mailbox.setTouchable(Touchable.disabled);
		backGroup.addActor(mailbox);

		ref = elements.findRegion("village_mailbox_open");
		Image mailbox_open = new Image(ref);
		mailbox_open.setName(DROPBOX_OPEN_KEY);
		mailbox_open.setPosition(ref.offsetX, ref.offsetY);
		mailbox_open.setTouchable(Touchable.disabled);
		mailbox_open.setVisible(false);
		backGroup.addActor(mailbox_open);

		// User data mailbox
		userdata = new UserData();
		userdata.addHitDestiny("hit", new Vector2(1670, 330));
		// A second "hit" destination is registered together with the event name "open_mailbox",
		// which is the event hitDropBox saves after opening.
		userdata.addHitDestiny("hit", "open_mailbox", new Vector2(1800, 300));

		ref = elements.findRegion("village_mailboxzone");
		Image mailbox_zone = new Image(ref);
		mailbox_zone.setName(DROPBOX_KEY);
		mailbox_zone.setPosition(ref.offsetX, ref.offsetY);
		// Color.CLEAR makes the zone invisible on screen while its image bounds still act as a
		// touch area.
		mailbox_zone.setColor(Color.CLEAR);
		mailbox_zone.setUserObject(userdata);
		backGroup.addActor(mailbox_zone);

		// >>> ARROWS WALL <<<
		// User Data from arrows wall
		userdata = new UserData();
		userdata.addHitDestiny("hit", new Vector2(3600, 400));

		Actor arrowsonwall = new Actor();
		arrowsonwall.setName(ARROWS_KEY);
		arrowsonwall.setBounds(3350, 875, 200, 200);
		arrowsonwall.setUserObject(userdata);

		backGroup.addActor(arrowsonwall);

		// >>> ANIMATRONIC <<<
		// User Data from animatronic
		userdata = new UserData();
		userdata.addHitDestiny("hit", new Vector2(3400, 450));

		Actor animatronic = new Actor();
		animatronic.setName(ANIMATRONIC_KEY);
		animatronic.setBounds(3530, 740, 300, 300);
		animatronic.setUserObject(userdata);

		backGroup.addActor(animatronic);

		// >>> GOLF MILL <<<
		SpineActor mill = new SpineActor("spine/newton/golf-mill.skel", "idle-1", 1, true, AssetsHandler.getTextureAtlas("gfx/hidef/newton/golf-mill.atlas"));
		mill.setPosition(4225, 940);
		backGroup.addActor(mill);
		// The spine mill must be disposed with the stage, so it joins mDisposeList right away.
		mDisposeList.add(mill);

		// >>> EVEN <<<
		// User data from even
		userdata = new UserData();
		userdata.addHitDestiny("hit", new Vector2(4570, 525));

		mEvenActor = new EvenActor();
		mEvenActor.setName(EVEN_KEY);
		mEvenActor.setUserObject(userdata);
		backGroup.addActor(mEvenActor);

		// >>> GOLFER <<<
		userdata = new UserData();
		userdata.addHitDestiny("hit", new Vector2(4100, 410));
		// This hotspot offset is stored alongside the hit destination; the ball zone below uses
		// the same field with (0, -10).
		userdata.hotspotOffset.set(75, 100);

		mGolfActor = new GolfActor();
		mGolfActor.setName(GOLFER_KEY);
		mGolfActor.setUserObject(userdata);
		backGroup.addActor(mGolfActor);

		// >>> GOLF HOLE <<<
		ref = elements.findRegion("village_golfhole");
		Image golfhole = new Image(ref);
		golfhole.setPosition(ref.offsetX, ref.offsetY);
		golfhole.setTouchable(Touchable.disabled);
		backGroup.addActor(golfhole);

		// >>> GOLF DOOR <<<
		// User data from locked door
		userdata = new UserData();
		userdata.addHitDestiny("hit", new Vector2(3490, 470));
		userdata.addHitDestiny("gear", new Vector2(3540, 450));

		ref = elements.findRegion("village_gdoor_base");
		Image golf_base = new Image(ref);
		// Starts under GOLF_DOOR_KEY; hitGolfDoor, or the "open_golfdoor" branch below, renames it
		// to GOLF_MECH_KEY.
		golf_base.setName(GOLF_DOOR_KEY);
		golf_base.setPosition(ref.offsetX, ref.offsetY);
		golf_base.setUserObject(userdata);
		backGroup.addActor(golf_base);

		ref = elements.findRegion("village_gear_big");
		Image golf_big_gear = new Image(ref);
		golf_big_gear.setName("golf_gear_big");
		golf_big_gear.setPosition(ref.offsetX, ref.offsetY);
		golf_big_gear.setTouchable(Touchable.disabled);
		backGroup.addActor(golf_big_gear);

		ref = elements.findRegion("village_gear_small");
		Image golf_small_gear = new Image(ref);
		golf_small_gear.setName("golf_gear_small");
		golf_small_gear.setPosition(ref.offsetX, ref.offsetY);
		golf_small_gear.setTouchable(Touchable.disabled);
		golf_small_gear.setVisible(false);
		backGroup.addActor(golf_small_gear);

		ref = elements.findRegion("village_gdoor_closed");
		Image golf_closed = new Image(ref);
		golf_closed.setName(GOLF_DOOR_CLOSED_KEY);
		golf_closed.setPosition(ref.offsetX, ref.offsetY);
		golf_closed.setTouchable(Touchable.disabled);
		backGroup.addActor(golf_closed);

		ref = elements.findRegion("village_gdoor_open");
		Image golf_open = new Image(ref);
		golf_open.setName(GOLF_DOOR_OPEN_KEY);
		golf_open.setPosition(ref.offsetX, ref.offsetY);
		golf_open.setTouchable(Touchable.disabled);
		golf_open.setVisible(false);
		backGroup.addActor(golf_open);

		// >>> BALL ZONE <<<
		// User data from ball zone
		userdata = new UserData();
		userdata.addHitDestiny("hit", new Vector2(3950, 360));
		userdata.hotspotOffset.set(0, -10);

		ref = elements.findRegion("village_ballzone");
		Image ballzone = new Image(ref);
		ballzone.setName(BALL_KEY);
		ballzone.setPosition(ref.offsetX, ref.offsetY);
		ballzone.setColor(Color.CLEAR);
		// The ball zone starts untouchable, and hitGolfBall and makeTestShot both disable it
		// again.
		ballzone.setTouchable(Touchable.disabled);
		ballzone.setUserObject(userdata);
		backGroup.addActor(ballzone);

		// >>> BALL OUT ZONE <<<
		// User data from ball out zone
		userdata = new UserData();
		userdata.addHitDestiny("hit", new Vector2(1620, 80));

		ref = elements.findRegion("village_balloutzone");
		Image ballout = new Image(ref);
		ballout.setName(BALLOUT_KEY);
		ballout.setPosition(ref.offsetX, ref.offsetY);
		ballout.setColor(Color.CLEAR);
		// The ball-out zone is enabled here only when a saved game has the golfer's shot out and
		// the ball not yet picked up.
		ballout.setTouchable(Touchable.disabled);
		ballout.setUserObject(userdata);
		backGroup.addActor(ballout);

		// Game loaded events
		if (GameProgress.findEvent("open_mailbox")) {
			mailbox.setVisible(false);
			mailbox_open.setVisible(true);
		}

		if (GameProgress.findEvent("open_golfdoor")) {
			// Mirrors the rename in hitGolfDoor so an already opened door routes to hitGolfMech.
			golf_base.setName(GOLF_MECH_KEY);
			golf_closed.setVisible(false);
			golf_open.setVisible(true);
		}

		// Mirrors changeGearOnMachine. On load, though, the big gear is only hidden, not removed.
		if (GameProgress.findEvent("use_gear_on_machine")) {
			golf_big_gear.setVisible(false);
			golf_small_gear.setVisible(true);
			mGolfActor.makeItRush();
		}

		// After the shot there are two states. If the ball has not been picked yet, the golfer
		// holds the shot-out pose and the ball-out zone becomes hittable. If it has been picked,
		// the golfer waits for the ball.
		if (GameProgress.findEvent("golfer_shot_out")) {
			if (!GameProgress.findEvent("pick_ball")) {
				mGolfActor.staticShotOut();
				ballout.setTouchable(Touchable.enabled);
			} else {
				mGolfActor.waitingBall();
			}
		}

		// The gunpowder is visible only between placing it ("use_gunpowder") and the explosion
		// ("exploit_door").
		if (GameProgress.findEvent("use_gunpowder")) {
			if (!GameProgress.findEvent("exploit_door")) {
				gunpowder.setVisible(true);
			}
		}

		// Restores the blown door and registers the CYAN exit to the tower, just as changeDoor
		// does.
		if (GameProgress.findEvent("exploit_door")) {
			door.setVisible(false);
			blown_door.setVisible(true);
			putTowerZone();
		}

		if (GameProgress.findEvent("use_rake")) {
			garbage.setVisible(true);
		}

		// The same condition appears in updateByTowerEvents. The disc stays shown only until
		// "pick_disc".
		if (GameProgress.findEvent("fell_disc") && !GameProgress.findEvent("pick_disc")) {
			disc.setVisible(true);
		}

		addActor(backGroup);
	}

	/**
	 * The character gets its own group between the back and front groups, so props draw behind it
	 * and the arch draws over it.
	 */
	private void createOrderElements() {
		Group group = new Group();
		group.addActor(mKidActor);
		addActor(group);
	}

	private void createFrontElements() {
		TextureAtlas elements = AssetsHandler.getTextureAtlas("gfx/hidef/newton/village_elements.atlas");

		Group frontGroup = new Group();
		frontGroup.setName("frontgroup");

		// >>> ARC <<<
		TextureAtlas.AtlasRegion ref = elements.findRegion("village_arc");
		Image arc = new Image(ref);
		arc.setPosition(ref.offsetX, ref.offsetY);
		arc.setTouchable(Touchable.disabled);
		frontGroup.addActor(arc);

		addActor(frontGroup);
	}

	/**
	 * Order fixes draw order: back props, then the character, then the front arch.
	 */
	private void createElements() {
		createBackElements();
		createOrderElements();
		createFrontElements();

		// The golfer and the second character actor exist only after createBackElements, so they
		// are queued for disposal here.
		mDisposeList.addAll(mGolfActor, mEvenActor);
	}

	/**
	 * Places three parallax overlays; their x positions come from the viewport width and the stage
	 * width. For example, with a 1920-wide viewport the left overlay sits at 950 and the centre
	 * one at 1660. The right one is placed at stageWidth·2 − 960 − its own width.
	 */
	private void createOvers() {
		TextureAtlas elements = AssetsHandler.getTextureAtlas("gfx/hidef/newton/village_elements.atlas");

		// OVER 0
		float posx_over = getWidth() / 2 - 10;
		ParallaxImage overleft = new ParallaxImage(elements.findRegion("village_overleft"), 2, 1);
		overleft.setPosition(posx_over, 0);
		overleft.setTouchable(Touchable.disabled);

		// OVER 1
		posx_over = getWidth() / 2 + 700;
		ParallaxImage overcenter = new ParallaxImage(elements.findRegion("village_overcenter"), 2, 1);
		overcenter.setPosition(posx_over, 0);
		overcenter.setTouchable(Touchable.disabled);

		// OVER 2
		ParallaxImage overright = new ParallaxImage(elements.findRegion("village_overright"), 2, 1);
		posx_over = getStageWidth() * 2 - getWidth() / 2 - overright.getWidth();
		overright.setPosition(posx_over, 0);
		overright.setTouchable(Touchable.disabled);

		Group group = new Group();
		group.addActor(overleft);
		group.addActor(overcenter);
		group.addActor(overright);

		addActor(group);
	}

	/**
	 * Installs the two dialog hooks. One runs for each line shown; the other decides whether a
	 * speaker's talk animation should stop when a line is left.
	 */
	private void createTalkCallbacks() {
		mTalkCallback = new Callback<Line>() {
			@Override
			public void onCallback(Line currentLine) {
				// A line with an eventName calls the public no-argument method of that name on
				// this stage. For example, an eventName of "igniteGunpowder" runs
				// igniteGunpowder(). A name that matches no such method throws
				// ReflectionException, which is printed, and the line still goes on to the talk
				// animation.
				if (currentLine.eventName != null)
					try {
						ClassReflection.getMethod(VillageStage.class, currentLine.eventName).invoke(VillageStage.this);
					} catch (ReflectionException e) {
						e.printStackTrace();
					}

				// With a talkTime of 0 no mouth animation is started. Speaker names other than the
				// four listed also start nothing.
				if (currentLine.talkTime != 0) {

					// Talk animation of the speaking actor
					if ("kelvin".equals(currentLine.actor)) {
						mKidActor.talk(currentLine.talkTime, currentLine.flip);
					} else if ("lise".equals(currentLine.actor)) {
						HUDStage.getInstance().talkLise(currentLine.talkTime);
					} else if ("golfer".equals(currentLine.actor)) {
						mGolfActor.talk(currentLine.talkTime);
					} else if ("even".equals(currentLine.actor)) {
						mEvenActor.talk(currentLine.talkTime);
					}
				}
			}
		};

		// A talk animation is stopped only when the next line has another speaker or there is no
		// next line. With kelvin→kelvin nothing stops; with kelvin→lise, mKidActor.stopTalk runs.
		// Only the first matching branch runs.
		mCancelTalkCallback = new Callback<PairLine>() {
			@Override
			public void onCallback(PairLine pairLine) {
				if ("kelvin".equals(pairLine.actualLine.actor)
						&& (pairLine.nextLine == null || !"kelvin".equals(pairLine.nextLine.actor))) {
					mKidActor.stopTalk();
				} else if ("lise".equals(pairLine.actualLine.actor)
						&& (pairLine.nextLine == null || !"lise".equals(pairLine.nextLine.actor))) {
					HUDStage.getInstance().stopTalkLise();
				} else if ("golfer".equals(pairLine.actualLine.actor)
						&& (pairLine.nextLine == null || !"golfer".equals(pairLine.nextLine.actor))) {
					mGolfActor.stopTalk();
				} else if ("even".equals(pairLine.actualLine.actor)
						&& (pairLine.nextLine == null || !"even".equals(pairLine.nextLine.actor))) {
					mEvenActor.stopTalk();
				}
			}
		};
	}

	@Override
	public void act(float delta) {
		// The base update runs first, and the shake then offsets whatever camera position it
		// produced.
		super.act(delta);
		shakeCamera();

		// SFX of bells
		sfxBellsIdle -= delta;
		// The bell fires once the countdown reaches zero and a new 60–120 second wait is drawn.
		// Large deltas are not carried over into the new wait.
		if (sfxBellsIdle <= 0){
			AudioPlayer.getInstance().playSound("sfx/newton/village_bells");
			sfxBellsIdle = MathUtils.random(60, 120);
		}
		
		// Surround music
		AudioPlayer.getInstance().updateSurroundMusic("mfx/newton/village_theme", mKidActor.getX(), 3000, 2500, 3000, 2000);
	}

	/**
	 * Picks a random angle from 150 to 210 degrees, converted to radians. Its sine lies between
	 * 0.5 and −0.5 and is scaled by the magnitude, then clamped to 0–300. With magnitude 300, 150°
	 * gives a +150 shift, while 200° gives about −103, clamped to 0. The shift is added to the
	 * current camera x, and the magnitude then decays.
	 */
	private void shakeCamera() {
		if (currentMagnitude >= magnitudeThreshold) {
			getCamera().position.set(getCamera().position.x + MathUtils.clamp((float) (Math.sin((float) MathUtils.random(150, 210) / 180.0 * Math.PI) * currentMagnitude), 0, 300), getCamera().position.y, 0);
			currentMagnitude *= magnitudeDecreaseFactor;
		}
	}

	// >>> SHOW & HIDE <<<

	@Override
	public void onShow(String prevStageId, String extraData) {
		super.onShow(prevStageId, extraData);
		AudioPlayer.getInstance().playSurroundMusic("mfx/newton/village_theme");

		// Ambience sounds
		AudioPlayer.getInstance().playMusic("mfx/amb_general", AudioPlayer.MFXType.AMBIENCE, 0.5f);

		// >>> MAP DEPENDENCES <<<
		if (!GameProgress.findEvent("show_init")) {
			showInitAnimation();
		} else {
			if ("newton.treeyard".equals(prevStageId) && GameProgress.findEvent("show_end")) {
				showEndCommunication();
				return;
			}
		}

		if ("newton.treeyard".equals(prevStageId)) {
			mKidActor.lookToSide(200, 400, true);
		} else if ("newton.tower".equals(prevStageId)) {
			// The back group is built once in the constructor, so "use_rake" and "fell_disc" saved
			// after that are only reflected here, on arrival from the tower.
			updateByTowerEvents();
			mKidActor.lookToFront(450, 500);
		} else if ("newton.library".equals(prevStageId)) {
			mKidActor.lookToSide(1610, 400, false);
		} else if ("newton.backstreet".equals(prevStageId)) {
			mKidActor.lookToFront(2600, 450);
		} else if ("newton.woods".equals(prevStageId)) {
			mKidActor.lookToSide(4650, 125, false);
		}
	}

	@Override
	public void onHide(String newStageId) {
		super.onHide(newStageId);
		// The theme is paused rather than stopped, while the ambience and bells are stopped.
		AudioPlayer.getInstance().pauseMusic("mfx/newton/village_theme", 0.5f);
		AudioPlayer.getInstance().stopMusic("mfx/amb_general", 0.5f);
		AudioPlayer.getInstance().stopSound("sfx/newton/village_bells");
	}

	// >>> PUBLIC METHODS <<<

	@Override
	public void eventExitZone(ColorZone colorZone) {
		super.eventExitZone(colorZone);

		if (colorZone == ColorZone.GREEN) {
			StageManager.getInstance().changeToStageFade("newton.treeyard");
		} else if (colorZone == ColorZone.CYAN) {
			StageManager.getInstance().changeToStageFade("newton.tower");
		} else if (colorZone == ColorZone.MAGENTA) {
			StageManager.getInstance().changeToStageFade("newton.library");
		} else if (colorZone == ColorZone.RED) {
			StageManager.getInstance().changeToStageFade("newton.backstreet");
		} else if (colorZone == ColorZone.BLUE) {
			StageManager.getInstance().changeToStageFade("newton.woods");
		}
	}

	@Override
	public void eventExitZoneDoubleTap(ColorZone colorZone) {
		eventExitZone(colorZone);
	}

	@Override
	public void eventHit(Actor actor) {
		super.eventHit(actor);

		if (TOWER_SIGN_KEY.equals(actor.getName())) {
			hitTowerSign();
		} else if (TOWER_DOOR_KEY.equals(actor.getName())) {
			hitTowerDoor();
		} else if (DROPBOX_KEY.equals(actor.getName())) {
			hitDropBox();
		} else if (GOLF_DOOR_KEY.equals(actor.getName())) {
			hitGolfDoor(actor);
		} else if (GOLF_MECH_KEY.equals(actor.getName())) {
			hitGolfMech();
		} else if (GOLFER_KEY.equals(actor.getName())) {
			hitGolfer();
		} else if (BALL_KEY.equals(actor.getName())) {
			hitGolfBall();
		} else if (BALLOUT_KEY.equals(actor.getName())) {
			hitGolfBallOut();
		} else if (DISC_KEY.equals(actor.getName())) {
			hitDisc();
		} else if (EVEN_KEY.equals(actor.getName())) {
			hitEven();
		} else if (ARROWS_KEY.equals(actor.getName())) {
			startTalking("hit.arrowsonwall");
		} else if (ANIMATRONIC_KEY.equals(actor.getName())) {
			startTalking("hit.animatronic");
		}

	}

	@Override
	public void eventUse(Actor usedActor, Actor receiverActor) {
		super.eventUse(usedActor, receiverActor);

		if (GOLF_MECH_KEY.equals(receiverActor.getName()) && "gear-rust".equals(usedActor.getName())) {
			useRustyGearOnMachine();
		} else if (GOLF_MECH_KEY.equals(receiverActor.getName()) && "gear".equals(usedActor.getName())) {
			useGearOnMachine();
		} else if (TOWER_DOOR_KEY.equals(receiverActor.getName()) && "gunpowder".equals(usedActor.getName())) {
			useGunpowderOnDoor();
		} else if (TOWER_DOOR_KEY.equals(receiverActor.getName()) && "hot-coal".equals(usedActor.getName())) {
			useHotCoalOnDoor();
		} else if (GOLFER_KEY.equals(receiverActor.getName()) && "horn".equals(usedActor.getName())) {
			startTalking("use.horn.golfer");
		} else if (GOLFER_KEY.equals(receiverActor.getName()) && "ball".equals(usedActor.getName())) {
			startTalking("use.ball.golfer");
		} else if (GOLF_MECH_KEY.equals(receiverActor.getName()) && ("tongs".equals(usedActor.getName()) || "wooden-hand".equals(usedActor.getName()) || "wooden-finger".equals(usedActor.getName()) || "rake".equals(usedActor.getName()))) {
			startTalking("golfmechanism.break");
		} else {
			stageEventUse(usedActor, receiverActor);
		}

	}

	// >>> PRIVATE METHODS <<<
	private void updateByTowerEvents() {
		Actor garbage, disc;

		if (GameProgress.findEvent("use_rake")) {
			garbage = getRoot().findActor(WINDBOX_GARBAGE_KEY);
			garbage.setVisible(true);
		}

		if (GameProgress.findEvent("fell_disc") && !GameProgress.findEvent("pick_disc")) {
			disc = getRoot().findActor(DISC_KEY);
			disc.setVisible(true);
		}
	}

	private void hitTowerSign() {
		startTalking("hit.towersign");
	}

	private void hitTowerDoor() {
		// Until gunpowder has been placed the door gives a plain line; afterwards it gives a line
		// that mentions the gunpowder.
		if (!GameProgress.findEvent("use_gunpowder")) {
			startTalking("hit.towerdoor");
		} else {
			startTalking("hit.towerdoor.gunpowder");
		}
	}

	/**
	 * The mailbox has three states. If it is closed, a touch animation opens it. If it is open but
	 * the letters are untaken, they are handed over. Otherwise a line says there is nothing more.
	 * The pointer is hidden for each animation and re-enabled only at its "complete" event, when
	 * progress is also saved.
	 */
	private void hitDropBox() {
		if (!GameProgress.findEvent("open_mailbox")) {
			mPointerState = PointerState.HIDDEN;
			mKidActor.setSideAnimation("touch", true, new Callback<String>() {
				@Override
				public void onCallback(String event) {
					if ("interaction".equals(event)) {
						AudioPlayer.getInstance().playSound("sfx/newton/door_open_1");
						startTalking("hit.dropbox.open");
						// Visuals swap at the animation's "interaction" frame, before
						// "open_mailbox" is saved at "complete".
						getRoot().findActor(DROPBOX_CLOSED_KEY).setVisible(false);
						getRoot().findActor(DROPBOX_OPEN_KEY).setVisible(true);
					} else if ("complete".equals(event)) {
						GameProgress.saveEvent("open_mailbox");
						mPointerState = PointerState.ENABLED;
					}
				}
			});
		} else if (!GameProgress.findEvent("pick_letters")) {
			mPointerState = PointerState.HIDDEN;
			mKidActor.setBackAnimation("giving", new Callback<String>() {

				@Override
				public void onCallback(String event) {
					if ("complete".equals(event)) {
						startTalking("hit.dropbox.pick");
						Backpack.getInstance().add("letter");
						GameProgress.saveEvent("pick_letters");
						mPointerState = PointerState.ENABLED;
					}
				}
			});
		} else {
			startTalking("hit.dropbox.enough");
		}
	}

	private void hitGolfDoor(final Actor golfdoor) {
		mPointerState = PointerState.HIDDEN;
		// The rename happens before the animation starts, so any further hit already routes to
		// hitGolfMech. "open_golfdoor" saved at complete lets the constructor redo the rename on
		// load.
		golfdoor.setName(GOLF_MECH_KEY);
		mKidActor.setSideAnimation("touch", true, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("interaction".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/newton/door_open_1");
					getRoot().findActor(GOLF_DOOR_CLOSED_KEY).setVisible(false);
					getRoot().findActor(GOLF_DOOR_OPEN_KEY).setVisible(true);
				} else if ("complete".equals(event)) {
					GameProgress.saveEvent("open_golfdoor");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	private void hitGolfMech() {
		startTalking("hit.golfmechanism");
	}

	private void hitGolfer() {
		// The option dialog is offered until "golfer_shot_out" is saved; after that only the
		// closing line plays.
		if (!GameProgress.findEvent("golfer_shot_out")) {
			showGolferOptions();
		} else {
			startTalking("dialog.golfer.after");
		}
	}

	/**
	 * Public, so a dialog line can call it by name. GameProgress.findDialog for
	 * "dialog.golfer.tower" decides which option set is shown.
	 */
	public void showGolferOptions() {
		if (GameProgress.findDialog("dialog.golfer.tower")) {
			showOptionDialog("hit.golfer", "dialog.golfer.tower");
		} else {
			showOptionDialog("hit.golfer", "dialog.golfer.tower.after");
		}
	}

	private void hitGolfBall() {
		// The ball zone is disabled first so it cannot be hit again while the pick-up plays. The
		// pointer stays hidden here; returnGolfBall is one of the methods that sets it back to
		// ENABLED.
		mPointerState = PointerState.HIDDEN;
		getRoot().findActor(BALL_KEY).setTouchable(Touchable.disabled);
		mKidActor.setSideAnimation("pick-up-floor", true, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("pick-on".equals(event)) {
					mGolfActor.setBallVisible(false);
				} else if ("complete".equals(event)) {
					startTalking("dialog.golfer.picking.ball");
				}
			}
		});
	}

	/**
	 * Walks to (4140, 350) and plays the giving animation. The ball passes to the golfer at the
	 * "pick-on" frame. One second after the animation completes, the golfer analyses the shot and
	 * the pointer returns.
	 */
	public void returnGolfBall() {
		moveKelvinTo(4140, 350, new Callback<Void>() {
			@Override
			public void onCallback(Void object) {
				mKidActor.setSideAnimation("giving", true, new Callback<String>() {
					@Override
					public void onCallback(String event) {
						if ("pick-on".equals(event)) {
							mGolfActor.receiveBall();
						} else if ("complete".equals(event)) {
							addAction(Actions.delay(1, Actions.run(new Runnable() {
								@Override
								public void run() {
									mGolfActor.analyzeShoot();
									mPointerState = PointerState.ENABLED;
								}
							})));
						}
					}
				});
			}
		});
	}

	/**
	 * Picking the ball up saves "pick_ball". That is the event the constructor checks to show the
	 * golfer waiting instead of the shot-out pose.
	 */
	private void hitGolfBallOut() {
		mPointerState = PointerState.HIDDEN;
		getRoot().findActor(BALLOUT_KEY).setTouchable(Touchable.disabled);
		mKidActor.setSideAnimation("pick-up-floor", false, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("pick-on".equals(event)) {
					mGolfActor.setBallVisible(false);
				} else if ("complete".equals(event)) {
					Backpack.getInstance().add("ball");
					GameProgress.saveEvent("pick_ball");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	/**
	 * A hit only comments on the disc; taking it happens in pickDisc, which is public so it can be
	 * called by name.
	 */
	private void hitDisc() {
		startTalking("hit.disc.floor");
	}

	private void hitEven() {
		startTalkingSeq("hit.even", 4);
	}

	/**
	 * The disc actor is removed, not hidden, at the "pick-on" frame, so later lookups by DISC_KEY
	 * return null. Callers check "pick_disc" first.
	 */
	public void pickDisc() {
		mPointerState = PointerState.HIDDEN;
		mKidActor.setSideAnimation("pick-up-floor", false, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("pick-on".equals(event)) {
					getRoot().findActor(DISC_KEY).remove();
				} else if ("complete".equals(event)) {
					Backpack.getInstance().add("disc");
					GameProgress.saveEvent("pick_disc");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	private void useRustyGearOnMachine() {
		startTalking("use.rustygear.golfmechanism");
	}

	/**
	 * Freezes the golfer and the character, stops the camera following, and hides the pointer. The
	 * camera then pans to (3800, 600) over one second before the dialog starts. Following is
	 * switched back on in makeTestShot.
	 */
	private void useGearOnMachine() {
		mGolfActor.stopFinalShot();
		mKidActor.setSideAnimation("static", true, null);
		chaseCamera(false);
		mPointerState = PointerState.HIDDEN;

		Timeline.createParallel()
				.push(Tween.to(cameraData, CameraTweenAccessor.POSITION, 1).target(3800, 600))
				.setCallback(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						if (type == TweenCallback.COMPLETE) {
							startTalking("use.gear.machine");
						}
					}
				}).start(mTweenManager);
	}

	/**
	 * The big gear is swapped for the small one at the "interaction" frame. The item is removed
	 * and "use_gear_on_machine" is saved only at "complete". This is the only place the big gear
	 * is removed, so the null check covers a second run.
	 */
	public void changeGearOnMachine() {
		mKidActor.setBackAnimation("change", new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("interaction".equals(event)) {
					Actor gear = getRoot().findActor("golf_gear_big");
					if (gear != null) {
						gear.remove();
					}
					getRoot().findActor("golf_gear_small").setVisible(true);
					mGolfActor.makeItRush();
				} else if ("complete".equals(event)) {
					Backpack.getInstance().remove("gear");
					GameProgress.saveEvent("use_gear_on_machine");
					moveKelvinAfterChangeGear();
				}
			}
		});
	}

	/**
	 * After a 0.2 second pause the character walks to (4000, 300), and the follow-up line starts
	 * on arrival.
	 */
	public void moveKelvinAfterChangeGear() {
		addAction(Actions.delay(0.2f, Actions.run(new Runnable() {
			@Override
			public void run() {
				moveKelvinTo(4000, 300, new Callback<Void>() {
					@Override
					public void onCallback(Void object) {
						startTalking("gear.machine.after.1");
					}
				});
			}
		})));
	}

	/**
	 * Timeline as pushed: the first pan starts after 4.5 s and reaches x = 2000 at about 6.5 s,
	 * then resets the golfer and keeps the ball zone disabled. t1 waits 2 s more and pans back to
	 * x = 4000 by about 10.5 s. On completion, dialog, camera following and the pointer resume.
	 */
	public void makeTestShot() {
		mGolfActor.shotOut();
		Tween t1 = Tween.to(cameraData, CameraTweenAccessor.POSITION, 2).target(4000, 600).delay(2);
		Timeline.createSequence()
				.push(Tween.to(cameraData, CameraTweenAccessor.POSITION, 2).target(2000, 600).delay(4.5f)
						.setCallback(new TweenCallback() {
							@Override
							public void onEvent(int type, BaseTween<?> source) {
								if (type == TweenCallback.COMPLETE) {
									mKidActor.setSideAnimation("static", false, null);
									mGolfActor.idleNoBall();
									getRoot().findActor(BALL_KEY).setTouchable(Touchable.disabled);
								}
							}
						}))
				.push(t1)
				.setCallback(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						if (type == TweenCallback.COMPLETE) {
							startTalking("gear.machine.after.2");
							chaseCamera(true);
							mPointerState = PointerState.ENABLED;
						}
					}
				})
				.start(mTweenManager);
	}

	/**
	 * The dialog and the giving animation start together. The gunpowder image appears at the
	 * "pick-off" frame. Saving "use_gunpowder" at "complete" switches hitTowerDoor and
	 * useHotCoalOnDoor to their gunpowder branches.
	 */
	private void useGunpowderOnDoor() {
		mPointerState = PointerState.HIDDEN;
		startTalking("use.gunpowder.towerdoor");

		mKidActor.setSideAnimation("giving", true, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("pick-off".equals(event)) {
					// This literal is the same string as GUNPOWDER_KEY.
					getRoot().findActor("gunpowder").setVisible(true);
				} else if ("complete".equals(event)) {
					Backpack.getInstance().remove("gunpowder");
					GameProgress.saveEvent("use_gunpowder");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	private void useHotCoalOnDoor() {
		// Without gunpowder this is only a line. With it the pointer stays hidden through the
		// explosion chain until showExplotionCommunication re-enables it.
		if (!GameProgress.findEvent("use_gunpowder")) {
			startTalking("use.hotcoal.towerdoor.nogunpowder");
		} else {
			mPointerState = PointerState.HIDDEN;
			startTalking("use.hotcoal.towerdoor");
		}
	}

	/**
	 * Public, so it can be called by name; the explosion starts when the tongs animation
	 * completes.
	 */
	public void igniteGunpowder() {
		mKidActor.setSideAnimation("tongs-gunpowder", true, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("complete".equals(event)) {
					makeExplotion();
				}
			}
		});
	}

	public void makeExplotion() {
		// Setting the magnitude starts the shake in act. The door counts as blown as soon as
		// "exploit_door" is saved here, before the visual swap that waits for the spine
		// "change-door" event.
		currentMagnitude = INIT_MAGNITUD; // Trigger camera magnitude shake effect
		Backpack.getInstance().remove("hot-coal");
		GameProgress.saveEvent("exploit_door");

		SpineActor explotion = new SpineActor("spine/newton/explotion.skel", "animation", 0.6f, false, AssetsHandler.getTextureAtlas("gfx/hidef/newton/explotion.atlas"));
		explotion.setPosition(500, 625);
		explotion.setAnimation("animation", false, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("change-door".equals(event))
					changeDoor();
			}
		});
		// The explosion is added to the stage root after every group, so it draws above them, and
		// it is queued for disposal with the stage.
		addActor(explotion);

		mDisposeList.add(explotion);

		AudioPlayer.getInstance().playSound("sfx/newton/explosion");
	}

	/**
	 * While the character plays "burned" and then "wipe-face", the door images are swapped and the
	 * tower exit is registered at once. Lise's talk follows only after wiping completes.
	 */
	public void changeDoor() {
		mKidActor.setSideAnimation("burned", true, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("sound-blink".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/newton/blink");
				} else if ("complete".equals(event)) {
					mKidActor.setBackAnimation("wipe-face", new Callback<String>() {
						@Override
						public void onCallback(String event) {
							if ("complete".equals(event)) {
								showExplotionCommunication();
							}
						}
					});
				}
			}
		});
		getRoot().findActor(TOWER_DOOR_KEY).setVisible(false);
		getRoot().findActor(GUNPOWDER_KEY).setVisible(false);
		getRoot().findActor(BLOWN_DOOR_KEY).setVisible(true);
		putTowerZone();
	}

	/**
	 * Overwrites any existing CYAN entry, so calling it both on load and after the explosion is
	 * harmless. The point matches onShow's facing when arriving from the tower.
	 */
	private void putTowerZone() {
		mExitData.put(ColorZone.CYAN, new ZoneData("stage.tower", new Vector2(450, 500), "walk_up"));
	}

	/**
	 * All four machine pieces are revealed inside the blink effect's callback. The hover board
	 * sound started by the "play-ride-kelvin" spine event is stopped in timeMachineDisappear.
	 */
	public void timeMachineAppear(final SpineActor bottom, final SpineActor particles, final SpineActor kelvin, final SpineActor top) {
		AudioPlayer.getInstance().playSound("sfx/time_travel");

		HUDStage.getInstance().showBlinkFx(new Runnable() {
			@Override
			public void run() {
				bottom.setVisible(true);
				particles.setVisible(true);
				kelvin.setVisible(true);
				top.setVisible(true);

				particles.setAnimation("appear-newton", false);
				kelvin.setAnimation("riding", false);
				top.setAnimation("open", false, new Callback<String>() {
					@Override
					public void onCallback(String event) {
						if ("sound-open".equals(event)) {
							AudioPlayer.getInstance().playSound("sfx/shower_open");
						} else if ("play-ride-kelvin".equals(event)) {
							AudioPlayer.getInstance().playSound("sfx/newton/hover_board", true);
						}
					}
				});
			}
		});
	}

	/**
	 * Bottom, rider and lid are removed at once. The particles replay their animation and remove
	 * themselves when it completes. The real character is shown and the intro talk begins.
	 */
	public void timeMachineDisappear(final SpineActor bottom, final SpineActor particles, final SpineActor kelvin, final SpineActor top) {
		AudioPlayer.getInstance().playSound("sfx/time_travel");
		AudioPlayer.getInstance().stopSound("sfx/newton/hover_board");

		HUDStage.getInstance().showBlinkFx(new Runnable() {
			@Override
			public void run() {
				bottom.remove();
				particles.setAnimation("appear-newton", false, new Callback<String>() {
					@Override
					public void onCallback(String event) {
						if ("complete".equals(event)) {
							particles.remove();
						}
					}
				});
				kelvin.remove();
				top.remove();

				mKidActor.setVisible(true);
				showIntroCommunication();
			}
		});
	}

	/**
	 * Runs the first-visit intro. The camera starts at half the viewport width, waits 1 s, pans
	 * for 4 s to x = 1790, then follows the character. Actions fire the machine's appearance at 5
	 * s, the intro line at 11 s and the disappearance at 16 s. The pieces join "backgroup", so
	 * they draw behind the character and the arch.
	 */
	private void showInitAnimation() {
		mPointerState = PointerState.HIDDEN;

		HUDStage.getInstance().showTitle(LanguagesManager.getInstance().getString("location.newton"), 1, 3.5f);
		HUDStage.getInstance().showLetterbox(15);

		// Initial condition for camera
		fixCameraTo(getCamera().viewportWidth / 2);

		// The character is hidden at its start spot until timeMachineDisappear shows it.
		mKidActor.setSideAnimation("static", true, null);
		mKidActor.setVisible(false);
		mKidActor.setPosition(1790, 171);

		(Timeline.createSequence()
				.push(Tween.to(cameraData, CameraTweenAccessor.POSITION, 4).target(1790, 600).delay(1))
				.setCallback(new TweenCallback() {
					@Override
					public void onEvent(int type, BaseTween<?> source) {
						if (type == TweenCallback.COMPLETE) {
							chaseCamera(true);
						}
					}
				}))
				.start(mTweenManager);

		// Time machine animation
		Group parent = (Group) getRoot().findActor("backgroup");
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/intro.atlas");

		final SpineActor bottom = new SpineActor("spine/newton/intro-bottom.skel", "static", 0.38f, false, atlas);
		final SpineActor particles = new SpineActor("spine/newton/intro-particles.skel", "appear-newton", 0.38f, false, atlas);
		final SpineActor kelvin = new SpineActor("spine/newton/intro-kelvin.skel", "static", 0.38f, false, atlas);
		final SpineActor top = new SpineActor("spine/newton/intro-top.skel", "static", 0.38f, false, atlas);

		kelvin.setSkin("regular");
		bottom.setPosition(1300, 150);
		particles.setPosition(1150, 150);
		kelvin.setPosition(1300, 150);
		top.setPosition(1300, 150);

		bottom.setVisible(false);
		particles.setVisible(false);
		kelvin.setVisible(false);
		top.setVisible(false);

		parent.addActor(bottom);
		parent.addActor(particles);
		parent.addActor(kelvin);
		parent.addActor(top);

		final Runnable appearRun = new Runnable() {
			@Override
			public void run() {
				timeMachineAppear(bottom, particles, kelvin, top);
			}
		};

		Runnable disappearRun = new Runnable() {
			@Override
			public void run() {
				timeMachineDisappear(bottom, particles, kelvin, top);
			}
		};

		addAction(Actions.sequence(Actions.delay(5), Actions.run(appearRun), Actions.delay(6), Actions.run(new Runnable() {
			@Override
			public void run() {
				startTalking("intro.newton");
			}
		}), Actions.delay(5), Actions.run(disappearRun)));

		mDisposeList.addAll(new Disposable[] { bottom, kelvin, particles, top });
	}

	public void showIntroCommunication() {
		// "show_init" is saved before the bracer animation, so onShow will not replay the intro
		// even if this sequence is cut short.
		GameProgress.saveEvent("show_init");
		mKidActor.talkOnBracer(new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("complete".equals(event)) {
					HUDStage.getInstance().turnOnLise(1000, 850);
					startTalking("intro.newton.kelvin.lise");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	public void showExplotionCommunication() {
		mKidActor.talkOnBracer(new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("complete".equals(event)) {
					// Lise is placed 300 units from the HUD's right edge and 100 up, unlike the
					// intro and ending, which use (1000, 850).
					HUDStage.getInstance().turnOnLise(HUDStage.getInstance().getWidth() - 300, 100);
					startTalking("kelvin.lise.explotion");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	/**
	 * Called from onShow with an early return. It stops the theme outright and turns the character
	 * to face from its starting spot before the bracer talk.
	 */
	public void showEndCommunication() {
		mPointerState = PointerState.HIDDEN;
		AudioPlayer.getInstance().stopMusic("mfx/newton/village_theme");
		mKidActor.lookToSide(1790, 171, false);
		mKidActor.talkOnBracer(new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("complete".equals(event)) {
					HUDStage.getInstance().turnOnLise(1000, 850);
					startTalking("end.newton.kelvin.lise");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	/**
	 * The pieces join the character's own group. setZIndex(0) puts the bottom behind the
	 * character, while particles and lid, added later, draw over it. Timeline: blink at 0 s, walk
	 * to (1150, 220) at 2 s, lid closes at 5 s, second blink at 6 s hides the character,
	 * endChapter at 9 s.
	 */
	public void showEndAnimation() {
		mPointerState = PointerState.HIDDEN;
		final TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/intro.atlas");

		final SpineActor bottom = new SpineActor("spine/newton/intro-bottom.skel", "static", 0.38f, false, atlas);
		final SpineActor particles = new SpineActor("spine/newton/intro-particles.skel", "appear-newton", 0.38f, false, atlas);
		final SpineActor top = new SpineActor("spine/newton/intro-top.skel", "static", 0.38f, false, atlas);

		bottom.setPosition(1300, 150);
		particles.setPosition(1150, 150);
		top.setPosition(1300, 150);

		bottom.setVisible(false);
		particles.setVisible(false);
		top.setVisible(false);

		// Unlike the intro, the lid's sounds come from a listener, so the "open" and "close"
		// animations both trigger them.
		top.addListener(new Callback<String>() {
			@Override
			public void onCallback(String event) {
				if ("sound-open".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/shower_open");
				} else if ("sound-close".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/shower_close");
				}
			}
		});

		Group parent = mKidActor.getParent();
		parent.addActor(bottom);
		parent.addActor(particles);
		parent.addActor(top);

		bottom.setZIndex(0);

		AudioPlayer.getInstance().playSound("sfx/time_travel");
		HUDStage.getInstance().showBlinkFx(new Runnable() {
			@Override
			public void run() {
				bottom.setVisible(true);
				particles.setVisible(true);
				top.setVisible(true);

				bottom.setAnimation("open", false);
				particles.setAnimation("appear-newton", false);
				top.setAnimation("open", false);
			}
		});

		addAction(Actions.sequence(Actions.delay(2), Actions.run(new Runnable() {
			@Override
			public void run() {
				moveKelvinTo(1150, 220);
			}
		}), Actions.delay(3), Actions.run(new Runnable() {
			@Override
			public void run() {
				top.setAnimation("close", false);
			}
		}), Actions.delay(1), Actions.run(new Runnable() {
			@Override
			public void run() {
				AudioPlayer.getInstance().playSound("sfx/time_travel");
				HUDStage.getInstance().showBlinkFx(new Runnable() {
					@Override
					public void run() {
						mKidActor.setVisible(false);
						bottom.remove();
						particles.setAnimation("appear-newton", false);
						top.remove();
					}
				});
			}
		}), Actions.delay(3), Actions.run(new Runnable() {
			@Override
			public void run() {
				endChapter();
			}
		})));

		mDisposeList.addAll(new Disposable[] { bottom, particles, top });
	}
}
