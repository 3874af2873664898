/*
 * Builds and runs the area behind the castle, a scene of a point-and-click adventure with a rat
 * hole, a rope, a sleeping guard, jesters behind bars, a sewer grate and a prisoner in a lake. The
 * constructor stacks layers in draw order: background strips, then the back group of interactive
 * images and actors, then a group holding the player character, then an empty front group, and
 * last a parallax overlay. Taps and item uses arrive through eventHit and eventUse, which dispatch
 * on actor names. Many outcomes start dialogues, and dialogue lines can run public methods of this
 * class by name through reflection. Progress flags saved through GameProgress decide at
 * construction which elements exist or are visible, so a rebuilt stage reflects puzzles already
 * solved.
 */
package com.tordevia.stranger.stages.davinci;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.Method;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.PairLine;
import com.tordevia.stranger.model.UserData;
import com.tordevia.stranger.model.ZoneData;
import com.tordevia.stranger.ui.ParallaxImage;
import com.tordevia.stranger.ui.davinci.JestersJailActor;
import com.tordevia.stranger.ui.davinci.LakeActor;
import com.tordevia.stranger.ui.davinci.MattActor;
import com.tordevia.stranger.ui.davinci.RatActor;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class CastleBackStage extends DaVinciStage {
	/**
	 * Each key is set as the name of an actor and compared in eventHit and eventUse. JAR_KEY and
	 * SOCK_KEY name images that only addJarPoison creates, so looking them up before the poison is
	 * placed finds nothing.
	 */
	private static final String	LOOSE_BAR_KEY = "loose_bar";
	private static final String	BARS_KEY = "bars";
	private static final String	SEWER_KEY = "sewer";
	private static final String	SEWER_OPEN_KEY = "sewer_open";
	private static final String JAR_KEY = "jar";
	private static final String SOCK_KEY = "sock";
	private static final String HOOK_KEY = "hook";
	private static final String RAT_KEY = "rat";
	private static final String PRISONER_KEY = "prisoner";
	private static final String SLEEPING_GUARD_KEY = "sleeping_guard";

	/**
	 * Kept as fields because dialogue callbacks, zone events and puzzle steps drive these actors
	 * after construction; createElements also adds all four to mDisposeList.
	 */
	public JestersJailActor mJestersActor;
	public RatActor mRatActor;
	public LakeActor mLakeActor;
	public MattActor mMattActor;

	public CastleBackStage() {
		// The order of the create calls is the draw order, since each one adds its group to the
		// stage on top of the previous. createKelvin comes first because createOrderElements
		// places mKidActor in its group.
		super("davinci.castleback", "maps/map_davinci_castleback.png",
				"maps/map_davinci_castleback_shadow.png", "maps/map_davinci_castleback_exits.png");
		
		// Keys 120, 70 and 0 map to scale factors 0.85, 0.7 and 0.7, so the two lowest keys share
		// one scale.
		mMapScales.put(120f, 0.85f);
		mMapScales.put(70f, 0.7f);
		mMapScales.put(0f, 0.7f);

		// The red exit zone carries the position (4250, 120) and the animation name walk_right.
		// onShow turns the character toward that same point when arriving from
		// davinci.castlefront.
		mExitData.put(ColorZone.RED, new ZoneData("stage.castle", new Vector2(4250f, 120f), "walk_right"));
		
		createKelvin(900, 200);
		createBackground();
		createElements();
		createOvers();
		createTalkCallbacks();
	}

	/**
	 * Lays three background strips end to end, each starting at the right edge of the one before,
	 * and sets the stage width to the right edge of the last. The stage width therefore equals the
	 * sum of the three scaled widths. The group is untouchable, so it never takes hits meant for
	 * elements drawn above it.
	 */
	private void createBackground() {
		Group group = new Group();
		group.setTouchable(Touchable.disabled);

		// On mobile the strips are drawn at twice their region size. Example: a strip 2048 wide
		// becomes 4096 units, and the stage width doubles with it.
		float scale = Tools.isMobile() ? 2.0f : 1.0f;
		
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_castleback_1.atlas");
		Image image = new Image(atlas.findRegion("bkg_castleback-1"));
		image.setSize(image.getWidth() * scale, image.getHeight() * scale);
		group.addActor(image);
		
		atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_castleback_2.atlas");
		Image image2 = new Image(atlas.findRegion("bkg_castleback-2"));
		image2.setSize(image2.getWidth() * scale, image2.getHeight() * scale);
		image2.setPosition(image.getRight(), 0);
		group.addActor(image2);
		
		atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_castleback_3.atlas");
		Image image3 = new Image(atlas.findRegion("bkg_castleback-3"));
		image3.setSize(image3.getWidth() * scale, image3.getHeight() * scale);
		image3.setPosition(image2.getRight(), 0);
		group.addActor(image3);
		
		setStageWidth(image3.getRight());

		addActor(group);
	}

	/**
	 * Children of the back group draw in insertion order, so later images cover earlier ones: the
	 * hole covers the rat, the bars cover the jesters, and the overlake image covers the prisoner.
	 * Each interactive element gets a UserData whose hit destinies pair an action name with a map
	 * point.
	 */
	private void createBackElements() {
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/castleback_elements.atlas");
		AtlasRegion atlasRegion;
		
		// Create a group for elements that must stay below kid actor
		Group group = new Group();
		// Named so that addJarPoison can find this group later and insert the jar images next to
		// the rat.
		group.setName("backgroup");

		// Rat actor, added before the hole
		UserData data = new UserData();
		// Plain hits use (150, 350), while both poison items share (250, 350). pickUpJarSock and
		// pickUpJarRat walk back to that same point.
		data.addHitDestiny("hit", new Vector2(150, 350));
		data.addHitDestiny(new Vector2(250, 350), "poison", "poison-sock");
		mRatActor = new RatActor();
		mRatActor.setName(RAT_KEY);
		mRatActor.setUserObject(data);
		// mRatActor is created even when pick_rat is saved and the rat is left out of the group,
		// because eventZone and mDisposeList still reference it.
		if (!GameProgress.findEvent("pick_rat")) {
			group.addActor(mRatActor);
		}
		// Hole
		atlasRegion = atlas.findRegion("castleback_overhole");
		Image holeImage = new Image(atlasRegion);
		holeImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
		holeImage.setTouchable(Touchable.disabled);
		group.addActor(holeImage);
		
		// Rope
		if (!GameProgress.findEvent("pick_hook")) {
			data = new UserData();
			data.addHitDestiny("hit", new Vector2(950, 150));
			atlasRegion = atlas.findRegion("castleback_rope");
			Image ropeImage = new Image(atlasRegion);
			ropeImage.setName(HOOK_KEY);
			ropeImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
			ropeImage.setUserObject(data);
			group.addActor(ropeImage);
		}
		
		// Sleeping guard actor, added after the rope
		data = new UserData();
		data.addHitDestiny("hit", new Vector2(1850, 100));
		mMattActor = new MattActor();
		mMattActor.setName(SLEEPING_GUARD_KEY);
		mMattActor.setUserObject(data);
		group.addActor(mMattActor);

		// Jesters under bars
		mJestersActor = new JestersJailActor();
		// The jesters take no hits themselves; taps land on the bars image drawn over them.
		mJestersActor.setTouchable(Touchable.disabled);
		group.addActor(mJestersActor);

		// Bars
		data = new UserData();
		// Hits resolve at (3000, 180), while using the file resolves at (2750, 180).
		data.addHitDestiny("hit", new Vector2(3000, 180));
		data.addHitDestiny("file", new Vector2(2750, 180));
		atlasRegion = atlas.findRegion("castleback_bars");
		Image barsImage = new Image(atlasRegion);
		barsImage.setName(BARS_KEY);
		barsImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
		barsImage.setUserObject(data);
		group.addActor(barsImage);

		// Loose bar
		atlasRegion = atlas.findRegion("castleback_loosebar");
		Image looseBarImage = new Image(atlasRegion);
		looseBarImage.setName(LOOSE_BAR_KEY);
		looseBarImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
		// Shares the bars' UserData but is untouchable, so only the bars image receives taps.
		// useFileOnBars finds it by name to slide it away.
		looseBarImage.setUserObject(data);
		looseBarImage.setTouchable(Touchable.disabled);
		group.addActor(looseBarImage);

		// Overbars
		atlasRegion = atlas.findRegion("castleback_overbars");
		Image overbarsImage = new Image(atlasRegion);
		overbarsImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
		overbarsImage.setTouchable(Touchable.disabled);
		group.addActor(overbarsImage);

		// Sewer
		data = new UserData();
		// The closed grate is the tappable sewer until hitSewer swaps it for the open image below.
		data.addHitDestiny("hit", new Vector2(2970, 145));
		atlasRegion = atlas.findRegion("castleback_sewer");
		Image sewerImage = new Image(atlasRegion);
		sewerImage.setName(SEWER_KEY);
		sewerImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
		sewerImage.setUserObject(data);
		group.addActor(sewerImage);

		// Open Sewer
		data = new UserData();
		data.addHitDestiny("hit", new Vector2(3000, 130));
		atlasRegion = atlas.findRegion("castleback_sewer_open");
		Image sewerOpenImage = new Image(atlasRegion);
		sewerOpenImage.setName(SEWER_OPEN_KEY);
		sewerOpenImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
		// Starts hidden. hitSewer reveals it at the interaction frame, and the block near the end
		// of this method reveals it when open_sewer is already saved.
		sewerOpenImage.setVisible(false);
		sewerOpenImage.setUserObject(data);
		group.addActor(sewerOpenImage);

		// Lake prisoner, added before overlake
		data = new UserData();
		data.addHitDestiny("hit", new Vector2(3828, 180));
		mLakeActor = new LakeActor();
		mLakeActor.setName(PRISONER_KEY);
		mLakeActor.setUserObject(data);
		group.addActor(mLakeActor);

		// Overlake
		atlasRegion = atlas.findRegion("castleback_overlake");
		Image overlakeImage = new Image(atlasRegion);
		overlakeImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
		overlakeImage.setTouchable(Touchable.disabled);
		group.addActor(overlakeImage);

		// Special open sewer
		if (GameProgress.findEvent("open_sewer")) {
			sewerImage.setVisible(false);
			sewerOpenImage.setVisible(true);
		}
		// jestersGoOut saves use_file, so on a later construction the jesters and the loose bar
		// are gone and the bars no longer respond to taps.
		if (GameProgress.findEvent("use_file")) {
			mJestersActor.remove();
			looseBarImage.remove();
			barsImage.setTouchable(Touchable.disabled);
		}

		// Add group to stage
		addActor(group);
	}

	/**
	 * Puts the character in its own group above the back group, so everything in backgroup draws
	 * beneath it.
	 */
	private void createOrderElements() {
		Group group = new Group();
		group.addActor(mKidActor);
		addActor(group);
	}

	private void createFrontElements() {
		// Empty at creation. useMirrorOnSewer and findHiddenPicture find it by this name to add
		// the oversewer image above the character.
		Group group = new Group();
		group.setName("frontgroup");
		addActor(group);
	}

	private void createElements() {
		createBackElements();
		createOrderElements();
		createFrontElements();
		// Actors go into mDisposeList only after all three groups exist. The rat is included even
		// when it was left out of its group.
		mDisposeList.addAll(mJestersActor, mRatActor, mLakeActor, mMattActor);
	}

	private void createOvers() {
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/castleback_elements.atlas");
		// The parallax overlay is placed 2500 units plus half the viewport width to the right and
		// is added to its own group.
		float moveX = 2500 + getWidth() / 2f;
		
		// Example: with a viewport 1280 wide, the overlay starts at x = 2500 + 640 = 3140. Its
		// group is added after every other group, so it draws over all other layers.
		ParallaxImage overleftImage = new ParallaxImage(atlas.findRegion("castleback_overleft"), 2f, 1.0f);
		overleftImage.setPosition(moveX, 0);
		overleftImage.setTouchable(Touchable.disabled);
		Group group = new Group();
		group.addActor(overleftImage);
		addActor(group);
	}

	private void createTalkCallbacks() {
		// For each dialogue line that names an event, a public no-argument method of this class
		// with that name is looked up by reflection and invoked. This is how public methods such
		// as putCheesyBottleOnRat or jestersGoOut can be reached from dialogue data. A name with
		// no matching public method raises ReflectionException, which is only printed, so the talk
		// handling below still runs.
		mTalkCallback = new Callback<Line>() {
			@Override
			public void onCallback(Line data) {
				if (data.eventName != null) {
					try {
						Method method = ClassReflection.getMethod(CastleBackStage.class, data.eventName);
						method.invoke(CastleBackStage.this);
					} catch (ReflectionException e) {
						e.printStackTrace();
					}
				}
				// A talkTime of 0 means no speaking animation. Otherwise the actor name picks the
				// character that animates; jester and lester both go to the jail actor, and
				// unknown names animate nobody.
				if (data.talkTime != 0) {
					if ("kelvin".equals(data.actor)) {
						mKidActor.talk(data.talkTime, data.flip);
					} else if ("jester".equals(data.actor) || "lester".equals(data.actor)) {
						mJestersActor.talk(data.actor, data.talkTime);
					} else if ("prisoner".equals(data.actor)) {
						mLakeActor.talk(data.talkTime);
					} else if ("sleepguard".equals(data.actor)) {
						mMattActor.talk(data.talkTime);
					}
				}
			}
		};

		// Stops a speaker's talk animation only when there is no next line or the next line
		// belongs to someone else, so consecutive lines by one speaker animate without a break.
		// Only the first branch matching the current line's actor runs.
		mCancelTalkCallback = new Callback<PairLine>() {
			@Override
			public void onCallback(PairLine data) {
				if ("kelvin".equals(data.actualLine.actor)
						&& (data.nextLine == null || !"kelvin".equals(data.nextLine.actor))) {
					mKidActor.stopTalk();
				} else if ("lester".equals(data.actualLine.actor)
						&& (data.nextLine == null || !"lester".equals(data.nextLine.actor))) {
					mJestersActor.stopTalk("lester");
				} else if ("jester".equals(data.actualLine.actor)
						&& (data.nextLine == null || !"jester".equals(data.nextLine.actor))) {
					mJestersActor.stopTalk("jester");
				} else if ("prisoner".equals(data.actualLine.actor)
						&& (data.nextLine == null || !"prisoner".equals(data.nextLine.actor))) {
					mLakeActor.stopTalk();
				} else if ("sleepguard".equals(data.actualLine.actor)
						&& (data.nextLine == null || !"sleepguard".equals(data.nextLine.actor))) {
					mMattActor.stopTalk();
				}
			}
		};
	}

	/********************************************************************************
	 * OVERRIDES
	 *********************************************************************************/

	@Override
	public void onShow(String oldStage, String currentStage) {
		super.onShow(oldStage, currentStage);
		
		// Arriving from the castle front leaves the music already playing and only turns the
		// character toward (4250, 120). Any other arrival starts the castle theme and the cricket
		// ambience.
		if ("davinci.castlefront".equals(oldStage)) {
			// Kelvin is near castlefront door
			mKidActor.lookToSide(4250, 120, false);
		} else {
			// Play ambient BG
			AudioPlayer.getInstance().playMusic("mfx/davinci/castle_theme", 0.5f);
			AudioPlayer.getInstance().playMusic("mfx/davinci/amb_cricketsnight", AudioPlayer.MFXType.AMBIENCE, 0.5f);
		}
	}

	@Override
	public void onHide(String newStage) {
		super.onHide(newStage);
		
		// Mirrors onShow: moving on to the castle front leaves both tracks running, while any
		// other destination pauses the theme and stops the ambience.
		if (!"davinci.castlefront".equals(newStage)) {
			// Stop ambient BG
			AudioPlayer.getInstance().pauseMusic("mfx/davinci/castle_theme", 0.5f);
			AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_cricketsnight", 0.5f);
		}
	}

	@Override
	public void eventExitZone(ColorZone colorZone) {
		super.eventExitZone(colorZone);

		// Only the red zone leads anywhere; other colors get just the base handling.
		if (colorZone == ColorZone.RED) {
			StageManager.getInstance().changeToStageFade("davinci.castlefront");
		}
	}
	
	@Override
	public void eventExitZoneDoubleTap(ColorZone color) {
		// A double tap on an exit acts exactly like a single one.
		eventExitZone(color);
	}

	@Override
	public void eventZone(ColorZone color) {
		super.eventZone(color);

		// Entering the blue zone hides the rat in its hole, and a null color, meaning no zone,
		// shows it again. Other colors leave the rat as it is.
		if (color == ColorZone.BLUE) {
			mRatActor.hideOnHole();
		} else if (color == null) {
			mRatActor.showOnHole();
		}
	}

	@Override
	public void eventHit(Actor hitActor) {
		super.eventHit(hitActor);

		// Dispatches on the names assigned in createBackElements. Unnamed or unlisted actors get
		// only the base handling.
		if (RAT_KEY.equals(hitActor.getName())) {
			hitRat();
		} else if (HOOK_KEY.equals(hitActor.getName())) {
			hitHook(hitActor);
		} else if (BARS_KEY.equals(hitActor.getName())) {
			hitBars();
		} else if (SEWER_KEY.equals(hitActor.getName())) {
			hitSewer();
		} else if (SEWER_OPEN_KEY.equals(hitActor.getName())) {
			hitOpenSewer();
		} else if (PRISONER_KEY.equals(hitActor.getName())) {
			hitPrisoner();
		} else if (SLEEPING_GUARD_KEY.equals(hitActor.getName())) {
			hitSleepingGuard();
		}
	}

	@Override
	public void eventUse(Actor usedActor, Actor hitActor) {
		super.eventUse(usedActor, hitActor);

		// Each pair of target name and item name maps to one outcome, and any unlisted pair goes
		// to stageEventUse. Plain poison starts the empty-jar placement at once, while poison-sock
		// only opens a dialogue; the sock placement itself runs through putCheesyBottleOnRat.
		if (RAT_KEY.equals(hitActor.getName()) && "poison".equals(usedActor.getName())) {
			usePoisonOnRat(false);
		} else if (RAT_KEY.equals(hitActor.getName()) && "poison-sock".equals(usedActor.getName())) {
			useCheesyBottleOnRat();
		} else if (SEWER_OPEN_KEY.equals(hitActor.getName()) && "mirror".equals(usedActor.getName())) {
			useMirrorOnSewer();
		} else if (BARS_KEY.equals(hitActor.getName()) && "file".equals(usedActor.getName())) {
			useFileOnBars();
		} else if (SLEEPING_GUARD_KEY.equals(hitActor.getName()) && "hook".equals(usedActor.getName())) {
			useHookOnSleepingGuard();
		} else if (RAT_KEY.equals(hitActor.getName()) && "sock".equals(usedActor.getName())) {
			startTalking("use.sock.rat");
		} else if (RAT_KEY.equals(hitActor.getName()) && "hoe".equals(usedActor.getName())) {
			startTalking("use.hoe.rat");
		} else if (RAT_KEY.equals(hitActor.getName()) && "hook".equals(usedActor.getName())) {
			startTalking("use.hook.rat");
		} else if (RAT_KEY.equals(hitActor.getName()) && "ext-arm".equals(usedActor.getName())) {
			startTalking("use.arm.rat");
		} else if (RAT_KEY.equals(hitActor.getName()) && "honey".equals(usedActor.getName())) {
			startTalking("use.honey.rat");
		} else if (BARS_KEY.equals(hitActor.getName()) && "sock".equals(usedActor.getName())) {
			startTalking("use.sock.jesters");
		} else if (BARS_KEY.equals(hitActor.getName()) && "helicopter".equals(usedActor.getName())) {
			startTalking("use.helicopter.jesters");
		} else if (BARS_KEY.equals(hitActor.getName()) && "meat".equals(usedActor.getName())) {
			startTalking("use.meat.jesters");
		} else if (BARS_KEY.equals(hitActor.getName()) && "incense".equals(usedActor.getName())) {
			startTalking("use.incense.jesters");
		} else if (BARS_KEY.equals(hitActor.getName()) && "honey".equals(usedActor.getName())) {
			startTalking("use.honey.jesters");
		} else if (SEWER_OPEN_KEY.equals(hitActor.getName()) && "hoe".equals(usedActor.getName())) {
			startTalking("use.hoe.sewer");
		} else if (PRISONER_KEY.equals(hitActor.getName()) && "file".equals(usedActor.getName())) {
			startTalking("use.file.prisoner");
		} else {
			stageEventUse(usedActor, hitActor);
		}
	}

	private void hitRat() {
		startTalking("hit.rat");
	}

	private void hitHook(final Actor hook) {
		// The pointer stays hidden for the pick-up animation. In the callback the dialogue starts,
		// the hook goes into the backpack, and pick_hook is saved so the rope is not rebuilt; only
		// then does the pointer return.
		mPointerState = PointerState.HIDDEN;

		mKidActor.pickingUpDown(hook, true, new Vector2(-15, -25), new Callback<Void>() {
			@Override
			public void onCallback(Void data) {
				startTalking("hit.hook");
				Backpack.getInstance().add("hook");
				GameProgress.saveEvent("pick_hook");

				mPointerState = PointerState.ENABLED;
			}
		});
	}

	private void hitSewer() {
		// The sewer only opens once GameProgress records the dialogue hit.jesters.jail.aftercry.1.
		// Before that, the tap only talks.
		if (!GameProgress.findDialog("hit.jesters.jail.aftercry.1")) {
			startTalking("hit.sewer");
			return;
		}

		mPointerState = PointerState.HIDDEN;

		mKidActor.setSideAnimation("touch-floor", false, new Callback<String>() {
			@Override
			public void onCallback(String data) {
				// The images swap at the interaction frame so the grate opens in step with the
				// animation. open_sewer is saved and the pointer restored only at complete.
				if ("interaction".equals(data)) {
					getRoot().findActor(SEWER_KEY).setVisible(false);
					getRoot().findActor(SEWER_OPEN_KEY).setVisible(true);
				} else if ("complete".equals(data)) {
					GameProgress.saveEvent("open_sewer");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	private void hitOpenSewer() {
		// Once the file has been obtained, tapping the open sewer runs the hidden-picture sequence
		// while PICTURE_DAVINCI is not recorded, and otherwise plays a single remark.
		if (GameProgress.findEvent("pick_file")) {
			if (!GameProgress.findAchievement(AchievementManager.Achivements.PICTURE_DAVINCI)) {
				findHiddenPicture();
			} else {
				startTalking("hit.opensewer.afterfile");
			}
			return;
		}

		mPointerState = PointerState.HIDDEN;
		startTalking("hit.opensewer");
		mKidActor.setSideAnimation("watch-sewer", false, new Callback<String>() {
			@Override
			public void onCallback(String data) {
				if ("complete".equals(data)) {
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	private void hitBars() {
		// Picks the jail dialogue by the furthest progress: pick_file wins over use_tincture,
		// which wins over the first sequence. Example: with both flags saved, the afterfile
		// sequence plays.
		if (GameProgress.findEvent("pick_file")) {
			startTalkingSeq("hit.jesters.jail.afterfile", 3);
		} else if (GameProgress.findEvent("use_tincture")) {
			startTalkingSeq("hit.jesters.jail.aftercry", 2);
		} else {
			startTalkingSeq("hit.jesters.jail", 4);
		}
	}

	private void hitPrisoner() {
		startTalkingSeq("hit.prisoner", 4);
	}

	private void hitSleepingGuard() {
		// Once CATCH_CENTAUR is recorded, which saveCentaurAchievement does, the guard answers
		// with one line; before that the hit.sleepguard sequence plays.
		if (GameProgress.findAchievement(AchievementManager.Achivements.CATCH_CENTAUR)) {
			startTalking("hit.sleepguard.aftercatch");
		} else {
			startTalkingSeq("hit.sleepguard", 5);
		}
	}

	private void useCheesyBottleOnRat() {
		startTalking("use.sockpoison.rat.1");
	}

	/**
	 * Public and without arguments, so a dialogue event can invoke it by name; it runs the sock
	 * variant of the jar placement.
	 */
	public void putCheesyBottleOnRat() {
		usePoisonOnRat(true);
	}

	/**
	 * @param withSock if true uses poisoned sock otherwise empty jar
	 */
	private void usePoisonOnRat(final boolean withSock) {
		// The jar appears at the interaction frame, and waitForRat takes over at complete. This
		// method never re-enables the pointer; pickUpJarSock and pickUpJarRat set it back to
		// ENABLED.
		mPointerState = PointerState.HIDDEN;

		mKidActor.setBackAnimation("jar-rathole", new Callback<String>() {
			@Override
			public void onCallback(String data) {
				if ("interaction".equals(data)) {
					addJarPoison(withSock);
				} else if ("complete".equals(data)) {
					waitForRat(withSock);
				}
			}
		});
	}

	/**
	 * Both images go into backgroup. The jar top sits just above the rat, and the sock takes the
	 * rat's current index, which pushes the rat and the jar up one step. Example: with the rat at
	 * 0, the jar top goes to 1; inserting the sock at 0 moves the rat to 1 and the jar to 2,
	 * giving sock, rat, jar.
	 */
	public void addJarPoison(final boolean withSock) {
		// Add jar
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/castleback_elements.atlas");
		AtlasRegion atlasRegion = atlas.findRegion("castleback_jar-top");
		Image spongeImage = new Image(atlasRegion);
		spongeImage.setName(JAR_KEY);
		spongeImage.setTouchable(Touchable.disabled);
		spongeImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);

		Group group = (Group) getRoot().findActor("backgroup");
		group.addActor(spongeImage);
		spongeImage.setZIndex(mRatActor.getZIndex() + 1);

		if (withSock) {
			// Add jar sock
			atlasRegion = atlas.findRegion("castleback_jar-sock");
			spongeImage = new Image(atlasRegion);
			spongeImage.setName(SOCK_KEY);
			spongeImage.setTouchable(Touchable.disabled);
			spongeImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
			group.addActor(spongeImage);
			spongeImage.setZIndex(mRatActor.getZIndex());
		}
	}

	public void waitForRat(final boolean withSock) {
		// postRunnable defers the walk until after the current animation callback returns. The
		// character walks to (550, 260) and settles on the static side animation; then either the
		// rat comes to the jar with its dialogue or the empty-jar line plays.
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				moveKelvinTo(550, 260, new Callback<Void>() {
					@Override
					public void onCallback(Void data) {
						mKidActor.setSideAnimation("static", false, null);

						if (withSock) {
							mRatActor.showOnJar();
							startTalking("use.sockpoison.rat.2");
						} else {
							startTalking("use.emptypoison.rat");
						}
					}
				});
			}
		});
	}

	public void pickUpJarSock() {
		// Walks back to (250, 350), the poison use point, and replays jar-rathole to lift the jar
		// at the interaction frame. The sock image stays in place. At complete it restores the
		// pointer that usePoisonOnRat hid.
		moveKelvinTo(250, 350, new Callback<Void>() {
			@Override
			public void onCallback(Void data) {
				mKidActor.setBackAnimation("jar-rathole", new Callback<String>() {
					@Override
					public void onCallback(String data) {
						if ("interaction".equals(data)) {
							// Remove jar
							getRoot().findActor(JAR_KEY).remove();
						} else if ("complete".equals(data)) {
							mPointerState = PointerState.ENABLED;
						}
					}
				});
			}
		});
	}

	public void pickUpJarRat() {
		// Uses the same walk and animation but removes the jar, the sock and the rat together, so
		// it expects the sock placement to have run. At complete, poison-sock becomes poison-rat
		// in the backpack and pick_rat is saved, so the rat is not rebuilt.
		moveKelvinTo(250, 350, new Callback<Void>() {
			@Override
			public void onCallback(Void data) {
				mKidActor.setBackAnimation("jar-rathole", new Callback<String>() {
					@Override
					public void onCallback(String data) {
						if ("interaction".equals(data)) {
							// Remove jar, sock and rat
							getRoot().findActor(JAR_KEY).remove();
							getRoot().findActor(SOCK_KEY).remove();
							mRatActor.remove();
						} else if ("complete".equals(data)) {
							mKidActor.setSideAnimation("static", true, null);
							startTalking("use.sockpoison.rat.3");
							Backpack.getInstance().remove("poison-sock");
							Backpack.getInstance().add("poison-rat");
							GameProgress.saveEvent("pick_rat");
							mPointerState = PointerState.ENABLED;
						}
					}
				});
			}
		});
	}

	/**
	 * Add Oversewer, kelvin with mirror catching the lights on sewer
	 */
	public void useMirrorOnSewer() {
		// The oversewer image goes into the front group so it draws over the character during
		// mirror-sewer. At complete it is removed, the mirror is exchanged for the file, and
		// pick_file is saved, which changes the next responses of hitBars and hitOpenSewer.
		Group group = (Group) getRoot().findActor("frontgroup");

		// add Oversewer
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/castleback_elements.atlas");
		AtlasRegion atlasRegion = atlas.findRegion("castleback_oversewer");
		final Image oversewerImage = new Image(atlasRegion);
		oversewerImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
		group.addActor(oversewerImage);

		startTalking("use.mirror.sewer");

		mPointerState = PointerState.HIDDEN;

		mKidActor.setSideAnimation("mirror-sewer", false, new Callback<String>() {
			@Override
			public void onCallback(String data) {
				if ("complete".equals(data)) {
					oversewerImage.remove();
					Backpack.getInstance().remove("mirror");
					Backpack.getInstance().add("file");
					GameProgress.saveEvent("pick_file");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	public void useFileOnBars() {
		mPointerState = PointerState.HIDDEN;

		mKidActor.setSideAnimation("file-bar", false, new Callback<String>() {
			@Override
			public void onCallback(String data) {
				// Named animation events drive the sounds and the loose bar. push-bar slides the
				// bar 210 units left over 0.2 seconds and then removes it, and complete hands off
				// to moveKelvinToSide.
				if ("sound-file".equals(data)) {
					AudioPlayer.getInstance().playSound("sfx/davinci/file");
				} else if ("sound-bar".equals(data)) {
					AudioPlayer.getInstance().playSound("sfx/davinci/hit-bar");
				} else if ("push-bar".equals(data)) {
					Image looseBar = (Image) getRoot().findActor(LOOSE_BAR_KEY);
					looseBar.addAction(Actions.sequence(Actions.moveBy(-210, 0, 0.2f), Actions.removeActor()));
				} else if ("complete".equals(data)) {
					moveKelvinToSide();
				}
			}
		});
	}

	public void moveKelvinToSide() {
		// Deferred in the same way as waitForRat. The character walks to (3060, 170), near the
		// bars' hit point, before jesters.free starts.
		Gdx.app.postRunnable(new Runnable() {
			public void run() {
				moveKelvinTo(3060, 170, new Callback<Void>() {
					@Override
					public void onCallback(Void data) {
						startTalking("jesters.free");
						mKidActor.setSideAnimation("static", false, null);
					}
				});
			}
		});
	}

	/**
	 * Jesters move outside and fade, also actors disappear
	 */
	public void jestersGoOut() {
		// The fade's callback does the cleanup: the jesters are removed, the bars are disabled,
		// the file leaves the backpack and use_file is saved, matching what createBackElements
		// reapplies on a rebuild. Then the stage changes to the gallery.
		mJestersActor.goOut();

		HUDStage.getInstance().makeFadeScreen(3f, 0.5f, new Callback<Void>() {
			@Override
			public void onCallback(Void data) {
				mJestersActor.remove();

				// Disable bars next time
				getRoot().findActor("bars").setTouchable(Touchable.disabled);

				// Remove file from backpack
				Backpack.getInstance().remove("file");
				GameProgress.saveEvent("use_file");

				postChangeToStage("davinci.gallery");
			}
		});
	}

	private void useHookOnSleepingGuard() {
		// Three outcomes by progress: the guard has not been talked to yet, CATCH_CENTAUR is not
		// yet recorded, or neither holds, which gives a generic line.
		if (!GameProgress.findDialog("hit.sleepguard.1")) { // Not yet talked
			startTalking("use.hook.sleepguard.notalk");
		} else if (!GameProgress.findAchievement(AchievementManager.Achivements.CATCH_CENTAUR)) {
			startTalking("use.hook.sleepguard");
		} else {
			startTalking("use.generic.3");
		}
	}

	public void saveCentaurAchievement() {
		// Public and without arguments, so the talk callback's reflection lookup can reach it from
		// a dialogue event name.
		GameProgress.saveAchievement(AchievementManager.Achivements.CATCH_CENTAUR);
	}

	private void findHiddenPicture() {
		// Uses the same oversewer overlay as useMirrorOnSewer, but the hidden-picture animation
		// ends by fading to the davinci.picture stage through showHiddenPicture. The pointer is
		// re-enabled right after that stage change is requested.
		mPointerState = PointerState.HIDDEN;

		// Add Oversewer
		Group group = (Group) getRoot().findActor("frontgroup");
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/castleback_elements.atlas");
		AtlasRegion atlasRegion = atlas.findRegion("castleback_oversewer");
		final Image oversewerImage = new Image(atlasRegion);
		oversewerImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
		group.addActor(oversewerImage);

		// Add kelvin animation
		mKidActor.setSideAnimation("hidden-picture", false, new Callback<String>() {
			@Override
			public void onCallback(String data) {
				if ("complete".equals(data)) {
					oversewerImage.remove();
					showHiddenPicture();
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	public void showHiddenPicture() {
		StageManager.getInstance().changeToStageFade("davinci.picture");
	}
}
