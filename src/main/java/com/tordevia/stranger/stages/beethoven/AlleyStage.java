/*
 * Builds and runs one walkable scene: the constructor sets depth scales and the red exit, creates
 * the kid, stacks a background strip and three actor groups, and installs the dialog callbacks.
 * Player input arrives through eventHit and eventUse, which pick a handler by the target actor's
 * name. Most handlers hide the pointer, run an animation or timed action sequence, then update
 * Backpack and GameProgress and re-enable the pointer from a callback. Saved GameProgress events
 * are read while the groups are built, so a scene rebuilt later shows the state that earlier
 * actions left behind. Dialog lines can call this stage's public no-argument methods by name
 * through reflection.
 */
package com.tordevia.stranger.stages.beethoven;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.PairLine;
import com.tordevia.stranger.model.UserData;
import com.tordevia.stranger.model.ZoneData;
import com.tordevia.stranger.ui.ParallaxImage;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.ui.beethoven.FairmanActor;
import com.tordevia.stranger.ui.beethoven.MadameActor;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

/**
 * Actor names serve as dispatch keys, so an actor's setName value must match the key that
 * eventHit, eventUse or findActor compares against.
 */
public class AlleyStage extends BeethovenStage {

	/**
	 * eventHit and eventUse compare target.getName() to these keys, and getRoot().findActor looks
	 * some of them up, so renaming a key changes both the hotspot and its handler.
	 */
	private final static String FAIRMAN_KEY = "fairman";
	private final static String MADAME_KEY = "madame";
	private final static String COBRA_KEY = "cobra";
	private final static String VASE_KEY = "vase";
	private final static String SIGNPRICE_KEY = "signprice";
	private final static String RINGTOSS_KEY = "ringtoss";
	private final static String WATERDRAIN_KEY = "water_drain";
	private final static String STRIKER_KEY = "striker";
	private final static String WHACAMOLE_KEY = "whacamole";
	private final static String WHACSIGN_KEY = "whacsign";
	
	/**
	 * Created in createBackElements and createOrderElements and handed to mDisposeList in
	 * createElements; handlers and dialog-invoked methods drive their animations directly.
	 */
	public FairmanActor mFairmanActor;
	public MadameActor mMadameActor;
	private SpineActor mCobraActor;
	public SpineActor mWaterPipe;
	public SpineActor mConesActor;
	public SpineActor mStrikerMeter;
	
	/**
	 * Written by eventZone and read when the flute is used on the kid, to decide between walking
	 * to the vase and a plain remark.
	 */
	private boolean mInVaseZone;

	/**
	 * createOrderElements puts mKidActor into one of its groups, so createKelvin runs before
	 * createElements.
	 */
	public AlleyStage () {
		// Map config, overwrite constructor's params if need
		super("beethoven.alley", "maps/map_beethoven_alley.png", "maps/map_beethoven_alley_shadow.png", "maps/map_beethoven_alley_exits.png");
		
		// Custom depth scale
		mMapScales.put(120.0f, 0.85f);
		mMapScales.put(62.0f, 0.65f);
		mMapScales.put(0.0f, 0.65f);

		// Add room-exit points here, (color, adjacent stage, kelvin new walking destination)
		mExitData.put(ColorZone.RED, new ZoneData("stage.street", new Vector2(250, 200), "walk_left"));
		
		// Create kelvin
		createKelvin(200, 200);
		
		// Create stage elements
		createBackground();
		// scene2d draws children in the order they were added, so the background is added first to
		// stay behind every element group.
		createElements();
		
		// Prepare callbacks for talking, tutorial dialogs, etc.
		createTalkCallbacks();
	}
	
	/**
	 * Lays three atlas images left to right in one untouchable group, so the background never
	 * catches a tap, and sets the stage width from the last image's right edge.
	 */
	private void createBackground () {
		Group images = new Group();
		images.setTouchable(Touchable.disabled);
		
		// One factor is applied to all three images, so each one still starts exactly where the
		// previous one ends.
		float zoom = Tools.isMobile() ? 2.0f : 1.0f;
		
		Image img = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_alley_1.atlas").findRegion("bkg_alley-1"));
		img.setSize(img.getWidth() * zoom, img.getHeight() * zoom);
		images.addActor(img);
		
		Image img2 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_alley_2.atlas").findRegion("bkg_alley-2"));
		img2.setSize(img2.getWidth() * zoom, img2.getHeight() * zoom);
		// Starts at the first image's scaled right edge at y 0; for example, a first image 1024
		// wide is drawn 2048 wide on mobile, so this one starts at x 2048.
		img2.setPosition(img.getRight(), 0);
		images.addActor(img2);
		
		Image img3 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_alley_3.atlas").findRegion("bkg_alley-3"));
		img3.setSize(img3.getWidth() * zoom, img3.getHeight() * zoom);
		img3.setPosition(img2.getRight(), 0);
		images.addActor(img3);
		
		// The stage width is the sum of the three scaled widths, because each image begins at the
		// previous one's right edge and the first begins at 0.
		setStageWidth(img3.getRight());
		addActor(images);
	}
	
	// Important elements for interactions, items, persons, etc. 
	private void createBackElements () {
		// Builds the back layer of hotspots, characters and props, restoring their state from
		// saved events; the group is named so useCrystalBallOnMadame can add to it later.
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/alley_elements.atlas");
		TextureAtlas atlasCobra = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/cobra.atlas");
		TextureAtlas atlasCones = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/cones.atlas");
		TextureAtlas atlasWaterPipe = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/alley-spines.atlas");
		Group images = new Group();
		images.setName("backgroup");
		
		// Vase
		UserData vaseUserData = new UserData();
		// walkToUseFlute reads this "hit" destination, so the vase must keep a "hit" entry for the
		// flute to be used from the blue zone.
		vaseUserData.addHitDestiny(new Vector2(810, 333), "hit", "flute");
		
		// A bare Actor draws nothing; it exists only so its bounds can take hits and its name can
		// route them.
		Actor vase = new Actor();
		vase.setName(VASE_KEY);
		vase.setBounds(510, 333, 186, 166);
		vase.setUserObject(vaseUserData);
		images.addActor(vase);
		
		// Cobra
		UserData cobraUserData = new UserData();
		cobraUserData.addHitDestiny(new Vector2(750, 263), "hit");
		
		mCobraActor = new SpineActor("spine/beethoven/cobra.skel", "animation", 0.2f, true, atlasCobra);
		mCobraActor.setName(COBRA_KEY);
		mCobraActor.setBounds(605, 300, 70, 170);
		mCobraActor.setUserObject(cobraUserData);
		mCobraActor.setTouchable(Touchable.disabled);
		images.addActor(mCobraActor);
		
		// Restores what useFluteOnVase did: the vase stops taking hits, the cobra becomes
		// touchable and sits 100 higher, the same offset as the moveBy there.
		if (GameProgress.findEvent("play_flute")) {
			vase.setTouchable(Touchable.disabled);
			mCobraActor.setTouchable(Touchable.enabled);
			mCobraActor.setPosition(mCobraActor.getX(), mCobraActor.getY() + 100);
		}
		
		// Once picked up, the cobra leaves the group but stays referenced in mCobraActor and in
		// the dispose list.
		if (GameProgress.findEvent("pick_cobra")) {
			mCobraActor.remove();
		}
		
		// Added after the cobra in the same group, so this overlay is drawn over it.
		AtlasRegion cat = atlas.findRegion("alley_overcobra");
		Image catImg = new Image(cat);
		catImg.setPosition(cat.offsetX, cat.offsetY);
		catImg.setTouchable(Touchable.disabled);
		catImg.setUserObject(new UserData());
		images.addActor(catImg);
		
		// Fairman
		UserData fairmanUserData = new UserData();
		// The ring destination (1700, 225) is the same as the ring toss "use" point, so rings used
		// on either target walk to one spot.
		fairmanUserData.addHitDestiny(new Vector2(1450, 250), "hit", "use");
		fairmanUserData.addHitDestiny(new Vector2(1450, 320), "coins");
		fairmanUserData.addHitDestiny(new Vector2(1700, 225), "small-ring", "big-ring");
		
		mFairmanActor = new FairmanActor();
		mFairmanActor.setName(FAIRMAN_KEY);
		mFairmanActor.setUserObject(fairmanUserData);
		images.addActor(mFairmanActor);
		
		mConesActor = new SpineActor("spine/beethoven/cones.skel", "static", 1.0f, true, atlasCones);
		mConesActor.setPosition(1717, 727);
		images.addActor(mConesActor);
		
		// Fairman loser
		if (GameProgress.findEvent("win_ticket_theater")) {
			mFairmanActor.doIdleLoser();
			mConesActor.setAnimation("static-2", true);
		}
		
		// Signprice
		if (!GameProgress.findEvent("pick_park_sign")) {
			AtlasRegion signprice = atlas.findRegion("alley_signprice");
			
			UserData signpriceUserData = new UserData();
			// The walk point is derived from the region offset, 90 to the left and 200 below where
			// the image is drawn.
			signpriceUserData.addHitDestiny("hit", new Vector2(signprice.offsetX - 90, signprice.offsetY - 200));
			
			Image signpriceImg = new Image(signprice);
			signpriceImg.setName(SIGNPRICE_KEY);
			signpriceImg.setPosition(signprice.offsetX, signprice.offsetY);
			signpriceImg.setUserObject(signpriceUserData);
			images.addActor(signpriceImg);
		}
		
		// WhacASign
		UserData whacSignUserData = new UserData();
		whacSignUserData.addHitDestiny("hit", new Vector2(2200, 400));
		
		Actor whacSign = new Actor();
		whacSign.setName(WHACSIGN_KEY);
		whacSign.setBounds(2291, 457, 194, 231);
		whacSign.setUserObject(whacSignUserData);
		images.addActor(whacSign);
		
		// WhacAMole
		UserData whacaMoleUserData = new UserData();
		whacaMoleUserData.addHitDestiny(new Vector2(2500, 400), "hit", "hammer");
		
		Actor whacaMole = new Actor();
		whacaMole.setName(WHACAMOLE_KEY);
		whacaMole.setBounds(2584, 654, 238, 92);
		whacaMole.setUserObject(whacaMoleUserData);
		images.addActor(whacaMole);
		
		// Madame
		UserData madameUserData = new UserData();
		madameUserData.addHitDestiny(new Vector2(2800, 350), "hit");
		// This overload takes the item name first and a single position; the other takes the
		// position first and any number of names.
		madameUserData.addHitDestiny("crystal-ball", new Vector2(2990, 360));
		madameUserData.addHitDestiny("cards", new Vector2(2810, 310));
		
		mMadameActor = new MadameActor();
		mMadameActor.setName(MADAME_KEY);
		mMadameActor.setUserObject(madameUserData);
		images.addActor(mMadameActor);
		
		// Restores the cards shown after useCardsOnMadame saved give_cards.
		if (GameProgress.findEvent("give_cards")) {
			mMadameActor.showCardsOnTable();
		}
		
		// Ball base
		AtlasRegion ballbase = atlas.findRegion("alley_ballbase");
		Image ballbaseImg = new Image(ballbase);
		ballbaseImg.setPosition(ballbase.offsetX, ballbase.offsetY);
		ballbaseImg.setTouchable(Touchable.disabled);
		images.addActor(ballbaseImg);
		
		// Ball
		if (GameProgress.findEvent("give_crystall_ball")) {
			// The light is added before the ball so the ball draws over it, the same order
			// useCrystalBallOnMadame uses.
			AtlasRegion ballLight = atlas.findRegion("alley_crystalball_light");
			Image ballLightImg = new Image(ballLight);
			ballLightImg.setPosition(ballLight.offsetX, ballLight.offsetY);
			ballLightImg.setTouchable(Touchable.disabled);
			images.addActor(ballLightImg);
			
			AtlasRegion ball = atlas.findRegion("alley_crystalball");
			Image ballImg = new Image(ball);
			ballImg.setPosition(ball.offsetX, ball.offsetY);
			ballImg.setTouchable(Touchable.disabled);
			images.addActor(ballImg);
		}
		
		// Striker
		UserData strikerUserData = new UserData();
		strikerUserData.addHitDestiny(new Vector2(3100, 300), "hit", "hammer");
		strikerUserData.hotspotOffset.set(-35, 35);
		Actor striker = new Actor();
		striker.setName(STRIKER_KEY);
		striker.setBounds(3207, 245, 251, 240);
		striker.setUserObject(strikerUserData);
		images.addActor(striker);
		
		// Drawn with the same atlas as the water pipe; useHammerOnStriker plays its "jump"
		// animation.
		mStrikerMeter = new SpineActor("spine/beethoven/highstriker-meter.skel", "static", 1.0f, false, atlasWaterPipe);
		mStrikerMeter.setPosition(3381, 515);
		images.addActor(mStrikerMeter);
		
		// The drain image only draws and takes no hits; the invisible drainActor below takes them.
		AtlasRegion drain = atlas.findRegion("alley_drain");
		Image drainImg = new Image(drain);
		drainImg.setPosition(drain.offsetX, drain.offsetY);
		drainImg.setTouchable(Touchable.disabled);
		images.addActor(drainImg);
		
		UserData drainUserData = new UserData();
		drainUserData.addHitDestiny("hit", new Vector2(3300, 100));
		drainUserData.addHitDestiny("cocktail", new Vector2(3380, 100));
		// All four jar states share one destination, so any fill level walks to the same spot
		// before the jar dialog.
		drainUserData.addHitDestiny(new Vector2(3270, 100), "jar-gum", "jar-low", "jar-half", "jar-full");
		drainUserData.hotspotOffset.set(-20, 0);
		Actor drainActor = new Actor();
		drainActor.setName(WATERDRAIN_KEY);
		drainActor.setBounds(3456, 50, 152, 356);
		drainActor.setUserObject(drainUserData);
		images.addActor(drainActor);
		
		// Added after the background, so every back element draws above it.
		addActor(images);
	}
	
	/**
	 * Builds the middle layer; the ring toss, the water pipe and the kid are siblings here, which
	 * lets setZIndex calls in the ring and jar handlers move them relative to the kid.
	 */
	private void createOrderElements () {
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/alley_elements.atlas");
		TextureAtlas atlasWaterPipe = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/alley-spines.atlas");
		Group images = new Group();
		
		// Ringtoss
		UserData ringtossUserData = new UserData();
		ringtossUserData.addHitDestiny(new Vector2(1950, 300), "hit");
		// "use" shares the fairman's ring destination, so a ring thrown at either target starts
		// from (1700, 225).
		ringtossUserData.addHitDestiny(new Vector2(1700, 225), "use");
		ringtossUserData.hotspotOffset.set(-80, 0);
		
		AtlasRegion ring = atlas.findRegion("alley_overringtoss");
		Image ringImg = new Image(ring);
		ringImg.setName(RINGTOSS_KEY);
		ringImg.setPosition(ring.offsetX, ring.offsetY);
		ringImg.setUserObject(ringtossUserData);
		images.addActor(ringImg);
		
		// After the win the ring toss image is fully transparent but still touchable, and
		// hitRingToss then chooses its after-win line.
		if (GameProgress.findEvent("win_ticket_theater")) {
			ringImg.setColor(Color.CLEAR);
		}
		
		// The pipe overlaps the drain actor but takes no hits, so taps there reach the drain.
		mWaterPipe = new SpineActor("spine/beethoven/water-pipe.skel", "flow", 1.0f, true, atlasWaterPipe);
		mWaterPipe.setBounds(3510, 150, 150, 250);
		mWaterPipe.setTouchable(Touchable.disabled);
		images.addActor(mWaterPipe);
		
		// Kid shares this group, between the back and the front elements
		images.addActor(mKidActor);
		
		addActor(images);
	}
	
	/**
	 * Builds the front layer, added last so it draws over the kid; its images take no hits and so
	 * never block a tap on what lies behind.
	 */
	private void createFrontElements () {
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/alley_elements.atlas");
		Group images = new Group();
		images.setName("frontgroup");
		
		ParallaxImage catFront = new ParallaxImage(atlas.findRegion("alley_overcat"), 2, 1);
		catFront.setPosition(1500, 0);
		catFront.setTouchable(Touchable.disabled);
		images.addActor(catFront);
		
		ParallaxImage boxes = new ParallaxImage(atlas.findRegion("alley_overboxes"), 2, 1);
		boxes.setPosition(3600, 0);
		boxes.setTouchable(Touchable.disabled);
		images.addActor(boxes);
		
		addActor(images);
	}
	
	private void createElements () {
		createBackElements();
		createOrderElements();
		createFrontElements();
		
		// The six animated or character actors are queued for disposal; the cobra is included even
		// when it was removed from its group.
		mDisposeList.addAll(new Disposable[] {mFairmanActor, mMadameActor, mCobraActor, mConesActor, mWaterPipe, mStrikerMeter});
	}
	
	
	/**
	 * mTalkCallback runs an optional named event for a dialog line and starts the speaker's talk
	 * animation; mCancelTalkCallback ends it when the speaker changes.
	 */
	private void createTalkCallbacks () {
		mTalkCallback = new Callback<Line>() {
			public void onCallback (Line line) {
				// Parse events
				if (line.eventName != null) {
					try {
						// ClassReflection.getMethod with no parameter types finds only a public
						// no-argument method, which is why methods like makeExchangeFairman,
						// winTheaterTicket, madameReadBall, showCobraCommunication and the fillJar
						// ones are public; a failing lookup or call is printed and the line still
						// goes on to its talk step.
						ClassReflection.getMethod(AlleyStage.class, line.eventName).invoke(AlleyStage.this);
					} catch (ReflectionException e) {
						e.printStackTrace();
					}
				}
				
				// People talk
				if (line.talkTime != 0) {
					// A talkTime of 0 means no talk animation; an actor name not in this chain is
					// ignored.
					if ("kelvin".equals(line.actor))
						mKidActor.talk(line.talkTime, line.flip);
					else if ("lise".equals(line.actor))
						HUDStage.getInstance().talkLise(line.talkTime);
					else if (FAIRMAN_KEY.equals(line.actor))
						mFairmanActor.talk(line.talkTime);
					else if (MADAME_KEY.equals(line.actor))
						mMadameActor.talk(line.talkTime);
				}
			}
		};
		
		// Stops the talk animation only when the next line is missing or belongs to someone else,
		// so consecutive lines by one speaker keep talking without a restart.
		mCancelTalkCallback = new Callback<PairLine>() {
			public void onCallback (PairLine line) {
				// People stop talking
				if ("kelvin".equals(line.actualLine.actor) && (line.nextLine == null || !"kelvin".equals(line.nextLine.actor)))
					mKidActor.stopTalk();
				else if ("lise".equals(line.actualLine.actor) && (line.nextLine == null || !"lise".equals(line.nextLine.actor)))
					HUDStage.getInstance().stopTalkLise();
				else if (FAIRMAN_KEY.equals(line.actualLine.actor) && (line.nextLine == null || !FAIRMAN_KEY.equals(line.nextLine.actor)))
					mFairmanActor.stopTalk();
				else if (MADAME_KEY.equals(line.actualLine.actor) && (line.nextLine == null || !MADAME_KEY.equals(line.nextLine.actor)))
					mMadameActor.stopTalk();
			}
		};
	}
	
	/*
	 * Auxiliary methods-functions
	 */
	
	@Override
	public void onShow (String lastStage, String kidTakePosition) {
		// The base stage's show logic runs before the music starts.
		super.onShow(lastStage, kidTakePosition);
		
		// Play stage music
		AudioPlayer.getInstance().playSurroundMusic("mfx/beethoven/alley_theme");
		AudioPlayer.getInstance().playMusic("mfx/beethoven/amb_alley", AudioPlayer.MFXType.AMBIENCE, 0.5f);
		
		// Kid looks to the side
		if ("beethoven.street".equals(lastStage))
			mKidActor.lookToSide(350, 200, true);
	}
	
	@Override
	public void onHide (String nextStage) {
		// The theme is paused while the ambience is stopped, both with the same 0.5 argument.
		super.onHide(nextStage);
		
		AudioPlayer.getInstance().pauseMusic("mfx/beethoven/alley_theme", 0.5f);
		AudioPlayer.getInstance().stopMusic("mfx/beethoven/amb_alley", 0.5f);
	}
	
	@Override
	public void act (float delta) {
		super.act(delta);
		
		// Called every frame with the kid's current x, so the theme tracks where the kid stands.
		AudioPlayer.getInstance().updateSurroundMusic("mfx/beethoven/alley_theme", mKidActor.getX(), 2000, 1500, 3000, 1500);
	}
	
	@Override
	public void eventExitZone (ColorZone zone) {
		super.eventExitZone(zone);
		
		// Red is the only exit zone in this scene and leads to the street stage with a fade.
		if (zone == ColorZone.RED) {
			StageManager.getInstance().changeToStageFade("beethoven.street");
		}
	}
	
	@Override
	public void eventExitZoneDoubleTap (ColorZone zone) {
		// A double tap on an exit behaves exactly like a single one.
		eventExitZone(zone);
	}
	
	@Override
	public void eventZone (ColorZone zone) {
		super.eventZone(zone);
		
		// Any other zone clears the flag, so it holds only while the last zone reported was blue.
		mInVaseZone = zone == ColorZone.BLUE;
	}
	
	/*
	 * Stage events and actions
	 */
	
	@Override
	public void eventHit (Actor target) {
		// The base hit handling runs first; a target whose name matches no key gets nothing more.
		super.eventHit(target);
		
		if (SIGNPRICE_KEY.equals(target.getName()))
			hitSignPrice(target);
		else if (RINGTOSS_KEY.equals(target.getName()))
			hitRingToss();
		else if (FAIRMAN_KEY.equals(target.getName()))
			hitFairman();
		else if (MADAME_KEY.equals(target.getName()))
			hitMadame();
		else if (VASE_KEY.equals(target.getName()))
			hitVase();
		else if (COBRA_KEY.equals(target.getName()))
			hitCobra();
		else if (WHACAMOLE_KEY.equals(target.getName()))
			hitWhacamole();
		else if (WHACSIGN_KEY.equals(target.getName()))
			hitWhacSign();
		else if (STRIKER_KEY.equals(target.getName()))
			hitStriker();
		else if (WATERDRAIN_KEY.equals(target.getName()))
			hitWaterDrain();
	}
	
	@Override
	public void eventUse (Actor item, Actor target) {
		// Specific item and target pairs are tested in order; any unmatched item on the fairman
		// stops at the generic fairman line, and everything else falls to stageEventUse.
		super.eventUse(item, target);

		if (FAIRMAN_KEY.equals(target.getName()) && "coins".equals(item.getName())) {
			useCoinsOnFairman();
		} else if ((RINGTOSS_KEY.equals(target.getName()) || FAIRMAN_KEY.equals(target.getName())) && "small-ring".equals(item.getName())) {
			useSmallRingOnToss();
		} else if ((RINGTOSS_KEY.equals(target.getName()) || FAIRMAN_KEY.equals(target.getName())) && "big-ring".equals(item.getName())) {
			useBigRingOnToss();
		} else if (VASE_KEY.equals(target.getName()) && "flute".equals(item.getName())) {
			useFluteOnVase(target);
		} else if ("kid".equals(target.getName()) && "flute".equals(item.getName())) {
			if (mInVaseZone)
				walkToUseFlute(getRoot().findActor(VASE_KEY));
			else
				startTalking("use.flute.kelvin");
		} else if (MADAME_KEY.equals(target.getName()) && "crystal-ball".equals(item.getName())) {
			useCrystalBallOnMadame();
		} else if (STRIKER_KEY.equals(target.getName()) && "hammer".equals(item.getName())) {
			useHammerOnStriker();
		} else if (MADAME_KEY.equals(target.getName()) && "cards".equals(item.getName())) {
			useCardsOnMadame();
		} else if (WATERDRAIN_KEY.equals(target.getName()) && "cocktail".equals(item.getName())) {
			useCocktailOnDrain();
		} else if (WATERDRAIN_KEY.equals(target.getName()) && ("jar-gum".equals(item.getName()) || "jar-low".equals(item.getName()) || "jar-half".equals(item.getName()) || "jar-full".equals(item.getName()))) {
			useJarOnWaterDrain();
		} else if (RINGTOSS_KEY.equals(target.getName()) && "sign".equals(item.getName())) {
			startTalking("use.ringtoss.parksign");
		} else if (WHACAMOLE_KEY.equals(target.getName()) && "hammer".equals(item.getName())) {
			startTalking("use.mole.hammer");
		} else if (FAIRMAN_KEY.equals(target.getName()) && "sign".equals(item.getName())) {
			startTalking("use.fairman.parksign");
		} else if (FAIRMAN_KEY.equals(target.getName()) && "cobra".equals(item.getName())) {
			startTalking("use.fairman.cobra");
		} else if (FAIRMAN_KEY.equals(target.getName()) && "ticket-theater".equals(item.getName())) {
			startTalking("use.tickettheater.fairman");
		} else if (MADAME_KEY.equals(target.getName()) && "ticket-theater".equals(item.getName())) {
			startTalking("use.madame.teatherticket");
		} else if (MADAME_KEY.equals(target.getName()) && "cobra".equals(item.getName())) {
			startTalking("use.madame.cobra");
		} else if (VASE_KEY.equals(target.getName()) && "hammer".equals(item.getName())) {
			startTalking("use.hammer.vase");
		} else if (WATERDRAIN_KEY.equals(target.getName()) && "jar".equals(item.getName())) {
			startTalking("use.leak.jar");
		} else if (FAIRMAN_KEY.equals(target.getName())) {
			startTalking("use.fairman.generic");
		} else {
			stageEventUse(item, target);
		}
	}
	
	/*
	 * Stage events and actions
	 */
	
	private void hitSignPrice (final Actor signprice) {
		// The pointer stays hidden through the pickup; the callback adds the sign, saves the event
		// that stops createBackElements from rebuilding it, and restores the pointer.
		mPointerState = PointerState.HIDDEN;
		
		mKidActor.pickingUp(signprice, true, new Vector2(0, 17), new Callback<Void>() {
			@Override
			public void onCallback (Void v) {
				Backpack.getInstance().add("sign");
				GameProgress.saveEvent("pick_park_sign");
				mPointerState = PointerState.ENABLED;
			}
		});
	}
	
	private void hitFairman () {
		// Priority: after the win, then holding or having used the small ring, then the full intro
		// once and the option dialog on later taps.
		if (GameProgress.findEvent("win_ticket_theater")) {
			startTalking("hit.fairman.afterwin");
		}
		else if (Backpack.getInstance().contains("small-ring") || GameProgress.findEvent("use_ring_on_cone")) {
			startTalking("hit.fairman.havering");
		} else {
			if (!GameProgress.findDialog("hit.fairman"))
				startTalking("hit.fairman");
			else
				showFairmanOptions();
		}
	}
	
	public void showFairmanOptions () {
		// The list holds exactly one option, free play once the coins have been picked up and paid
		// play before; the String.class type makes toArray return a String array.
		Array<String> options = new Array<String>(String.class);
		
		if (GameProgress.findEvent("pick_coins"))
			options.add("dialog.fairman.freeplay");
		else
			options.add("dialog.fairman.payplay");
		
		showOptionDialog("hit.fairman.options", options.toArray());
	}
	
	private void hitMadame () {
		// Priority: after the flyer, after the cards, then by ball state; for example, ball given
		// and shot, with the crystal ball dialog seen, plays the no-info line once and the plain
		// after-shot line from then on.
		if (GameProgress.findEvent("pick_rpsflyer")) {
			startTalking("hit.madame.afterall");
		}
		else if (GameProgress.findEvent("give_cards")) {
			startTalking("hit.madame.aftercards");
		} else {
			if (!GameProgress.findEvent("give_crystall_ball")) {
				if (!GameProgress.findDialog("hit.madame"))
					startTalking("hit.madame");
				else
					showMadameOptions();
			}
			else if (!GameProgress.findEvent("was_shot")) {
				startTalking("hit.madame.afterball");
			}
			else {
				if (GameProgress.findDialog("use.crystalball.madame") && !GameProgress.findDialog("hit.madame.aftershot.norpsinfo")) {
					startTalking("hit.madame.aftershot.norpsinfo");
				} else {
					startTalking("hit.madame.aftershot");
				}
			}
		}
	}
	
	public void showMadameOptions () {
		showOptionDialog("hit.madame.options");
	}
	
	private void hitRingToss () {
		if (GameProgress.findEvent("win_ticket_theater")) {
			startTalking("hit.ringtoss.afterwin");
		} else {
			startTalking("hit.ringtoss");
		}
	}
	
	private void hitVase () {
		startTalking("hit.vase");
	}
	
	private void hitCobra () {
		// The remark, the backpack entry and the saved event all wait until the pickup animation
		// finishes.
		mPointerState = PointerState.HIDDEN;
		
		mKidActor.pickingUp(mCobraActor, false, new Vector2(28, -25), new Callback<Void>() {
			@Override
			public void onCallback (Void v) {
				startTalking("hit.cobra");
				Backpack.getInstance().add("cobra");
				GameProgress.saveEvent("pick_cobra");
				mPointerState = PointerState.ENABLED;
			}
		});
	}
	
	private void hitWhacamole () {
		startTalkingRnd("hit.whacamole", 2);
	}
	
	private void hitWhacSign () {
		startTalking("hit.whacsign");
	}
	
	private void hitStriker () {
		startTalking("hit.striker");
	}
	
	private void hitWaterDrain () {
		startTalking("hit.leak");
	}
	
	/*
	 * Stage events and actions
	 */
	
	public void makeExchangeFairman () {
		// The sequence steps run one after another: the walk starts at once, 0.7 s later the
		// giving pose, the small ring and pay_ring_toss are applied, and 1.0 s after that the
		// pointer returns, 1.7 s in total.
		mPointerState = PointerState.HIDDEN;
		
		addAction(sequence(Actions.run(new Runnable() {
			@Override
			public void run () {
				moveKelvinTo(1450, 320);
			}
		}), delay(0.7f, run(new Runnable() {
			@Override
			public void run () {
				mKidActor.setBackAnimation("giving", null);
				Backpack.getInstance().add("small-ring");
				GameProgress.saveEvent("pay_ring_toss");
			}
		})), delay(1.0f, run(new Runnable() {
			@Override
			public void run () {
				mPointerState = PointerState.ENABLED;
			}
		}))));
	}
	
	private void useCoinsOnFairman () {
		// Same priority as hitFairman; with no ring and no win, the paid-play line plays directly.
		if (GameProgress.findEvent("win_ticket_theater")) {
			startTalking("use.coins.fairman.afterwin");
		}
		else if (Backpack.getInstance().contains("small-ring") || GameProgress.findEvent("use_ring_on_cone")) {
			startTalking("use.coins.fairman.havering");
		}
		else {
			startTalking("dialog.fairman.payplay");
		}
	}
	
	private void useSmallRingOnToss () {
		// The ring and the saved event are applied at once, before the toss; the animation
		// callback only plays sounds, and the fixed delays set the timing.
		mPointerState = PointerState.HIDDEN;
		
		final Image ringtoss = (Image) getRoot().findActor(RINGTOSS_KEY);
		final UserData userData = (UserData) ringtoss.getUserObject();
		
		Backpack.getInstance().remove("small-ring");
		GameProgress.saveEvent("use_ring_toss");
		
		mKidActor.setBackAnimation("tossing-ring", new Callback<String>(){
			@Override
			public void onCallback (String event) {
				if ("sound-woosh".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/beethoven/woosh");
				} else if ("sound-ring-fail".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/beethoven/ring_fail");
				}
			}
		});
		// After 4.5 s the ring toss is pushed just above the kid, its updateZIndex flag cleared,
		// then 0.5 s later the flag is set again and the laugh plays, 5 s in total.
		addAction(sequence(delay(4.5f), run(new Runnable () {
			@Override
			public void run () {
				userData.updateZIndex = false;
				ringtoss.setZIndex(mKidActor.getZIndex() + 1);
			}
		}),
		delay(0.5f),
		run(new Runnable () {
			@Override
			public void run () {
				userData.updateZIndex = true;
				startTalking("fairman.laugh");
				mPointerState = PointerState.ENABLED;
			}
		})));
	}
	
	private void useBigRingOnToss () {
		// The big ring works only after pay_ring_toss from makeExchangeFairman; otherwise the tap
		// is answered as a plain hit on the fairman.
		if (GameProgress.findEvent("pay_ring_toss")) {
			mPointerState = PointerState.HIDDEN;
			
			Backpack.getInstance().remove("big-ring");
			Image ringtoss = (Image) getRoot().findActor(RINGTOSS_KEY);
			ringtoss.setColor(Color.CLEAR);
			
			mKidActor.setBackAnimation("tossing-ring-large", new Callback<String>() {
				@Override
				public void onCallback (String event) {
					if ("sound-woosh".equals(event)) {
						AudioPlayer.getInstance().playSound("sfx/beethoven/woosh");
					} else if ("conos".equals(event)) {
						// The cones animation starts on the kid animation's "conos" event, so the
						// ring lands in step with the throw.
						mConesActor.setAnimation("ring", false);
					} else if ("complete".equals(event)) {
						startTalking("fairman.impossible");
						mPointerState = PointerState.ENABLED;
					}
				}
			});
			
		} else {
			hitFairman();
		}
	}
	
	public void winTheaterTicket () {
		// After walking to (1150, 280) the fairman reacts; the ticket and win_ticket_theater are
		// applied only on the giving animation's "complete", and that event drives the restored
		// look in createBackElements and createOrderElements.
		mPointerState = PointerState.HIDDEN;
		
		moveKelvinTo(1150, 280, new Callback<Void>() {
			@Override
			public void onCallback (Void v) {
				mFairmanActor.angryAndLost();
				mKidActor.setBackAnimation("giving", new Callback<String>() {
					@Override
					public void onCallback (String event) {
						if ("complete".equals(event)) {
							Backpack.getInstance().add("ticket-theater");
							GameProgress.saveEvent("win_ticket_theater");
							mPointerState = PointerState.ENABLED;
						}
					}
				});
			}
		});
	}
	
	/**
	 * Walks to the vase's "hit" destination, (810, 333) as set in createBackElements, then plays
	 * the flute; the target must carry a UserData with a "hit" entry.
	 */
	private void walkToUseFlute (final Actor printitem) {
		mPointerState = PointerState.HIDDEN;
		
		UserData userData = (UserData) printitem.getUserObject();
		Vector2 hit = userData.getHitDestiny("hit");
		moveKelvinTo(hit.x, hit.y, new Callback<Void>() {
			@Override
			public void onCallback (Void v) {
				useFluteOnVase(printitem);
			}
		});
	}

	public void useFluteOnVase (final Actor printitem) {
		// The vase stops taking hits at once so the flute cannot be used twice, and the flute is
		// removed before the animation plays.
		mPointerState = PointerState.HIDDEN;
		printitem.setTouchable(Touchable.disabled);
		
		Backpack.getInstance().remove("flute");
		GameProgress.saveEvent("play_flute");
		
		mCobraActor.setTouchable(Touchable.enabled);
		// After 4 s the cobra rises 100 over 1 s, the same offset createBackElements applies when
		// play_flute is already saved.
		mCobraActor.addAction(Actions.delay(4.0f, Actions.moveBy(0, 100, 1.0f)));
		
		mKidActor.setSideAnimation("play-flute", false, new Callback<String>() {
			@Override
			public void onCallback (String event) {
				if ("play-flute".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/beethoven/flute");
				} else if ("complete".equals(event)) {
					startTalking("use.flute.vase");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}
	
	private void useCrystalBallOnMadame () {
		// Builds the ball and its light hidden or darkened, hands the ball over, then fades both
		// to white over 1 s and saves the event in the give callback.
		mPointerState = PointerState.HIDDEN;
		
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/alley_elements.atlas");
		Group background = (Group) getRoot().findActor("backgroup");
		
		AtlasRegion ballLight = atlas.findRegion("alley_crystalball_light");
		final Image ballLightImg = new Image(ballLight);
		ballLightImg.setPosition(ballLight.offsetX, ballLight.offsetY);
		ballLightImg.setColor(Color.CLEAR);
		ballLightImg.setTouchable(Touchable.disabled);
		// Added to the named back group, light before ball, matching the order used when the scene
		// is rebuilt with the ball already given.
		background.addActor(ballLightImg);
		
		final Image ballImg = new Image(atlas.findRegion("alley_crystalball"));
		ballImg.setColor(Color.DARK_GRAY);
		ballImg.setTouchable(Touchable.disabled);
		background.addActor(ballImg);
		
		if (!GameProgress.findEvent("was_shot"))
			startTalking("use.crystalball.madame");
		else
			startTalking("use.crystalball.madame.beenshot");
		
		mKidActor.giveHigh(ballImg, true, new Vector2(27, -4), new Callback<Void> () {
			@Override
			public void onCallback (Void v) {
				mKidActor.setPause(false);
				
				ballImg.addAction(Actions.color(Color.WHITE, 1));
				ballLightImg.addAction(Actions.color(Color.WHITE, 1));
				
				Backpack.getInstance().remove("crystal-ball");
				GameProgress.saveEvent("give_crystall_ball");
				
				mPointerState = PointerState.ENABLED;
			}
		});
	}
	
	public void madameReadBall () {
		// The pointer returns on the reading animation's "complete", not when the kid's walk ends.
		mPointerState = PointerState.HIDDEN;
		mMadameActor.readBall(new Callback<String>(){
			@Override
			public void onCallback (String event) {
				if ("ball-start".equals(event)) {
					AudioPlayer.getInstance().playVoice("vfx/beethoven/soothsayer/chant");
				} else if ("complete".equals(event)) {
					mPointerState = PointerState.ENABLED;
				}
			}
		});
		
		// (2800, 350) is Madame's "hit" destination, so the kid stands where a tap on her would
		// have led.
		moveKelvinTo(2800, 350, new Callback<Void> () {
			@Override
			public void onCallback (Void v) {
				mKidActor.setSideAnimation("static", true, null);
			}
		});
	}
	
	private void useCardsOnMadame () {
		// Cards are refused until the ball is given; the card removal and saved event wait for the
		// "pick-off" event, and Madame reacts 0.75 s after the hand-over starts.
		if (!GameProgress.findEvent("give_crystall_ball")) {
			startTalking("use.cards.madame.noball");
		} else {
			mPointerState = PointerState.HIDDEN;
			startTalking("use.cards.madame");
			mKidActor.setSideAnimation("giving-high", true, new Callback<String>() {
				@Override
				public void onCallback (String event) {
					if ("pick-off".equals(event)) {
						Backpack.getInstance().remove("cards");
						GameProgress.saveEvent("give_cards");
					}
				}
			});
			addAction(sequence(delay(0.75f), run(new Runnable() {
				@Override
				public void run () {
					mMadameActor.useCards();
				}
			})));
		}
	}
	
	private void useHammerOnStriker () {
		// The meter jumps and the hammer sound plays on the "play-game" event; the remark and
		// pointer follow "complete".
		mPointerState = PointerState.HIDDEN;
		
		mKidActor.setSideAnimation("hammering-game", true, new Callback<String>() {
			@Override
			public void onCallback (String event) {
				if ("play-game".equals(event)) {
					mStrikerMeter.setAnimation("jump", false);
					AudioPlayer.getInstance().playSound("sfx/beethoven/hammer_cone");
				} else if ("complete".equals(event)) {
					startTalking("use.striker.hammer");
		 			mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	private void useCocktailOnDrain () {
		// The full cocktail is removed at once; the empty one and its event arrive only on
		// "complete".
		mPointerState = PointerState.HIDDEN;
		
		Backpack.getInstance().remove("cocktail");
		
		mKidActor.setSideAnimation("drop-drink", true, new Callback<String>() {
			@Override
			public void onCallback (String event) {
				if ("complete".equals(event)) {
					Backpack.getInstance().add("cocktail-empty");
		 			GameProgress.saveEvent("empty_cocktail");
		 			mPointerState = PointerState.ENABLED;
				}
			}
		});
	}
	
	public void showCobraCommunication () {
		// Lise appears 300 from the HUD's right edge and 100 up, once the bracer animation
		// completes.
		mPointerState = PointerState.HIDDEN;
		
		mKidActor.talkOnBracer(new Callback<String>() {
			@Override
			public void onCallback (String event) {
				if ("complete".equals(event)) {
					HUDStage hudStage = HUDStage.getInstance();
					hudStage.turnOnLise(hudStage.getWidth() - 300, 100);
					startTalking("kelvin.lise.cobra");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}
	
	private void useJarOnWaterDrain () {
		// The fill itself is done by fillJarLow, fillJarHalf and fillJarFull, public no-argument
		// methods that the talk callback can reach by name.
		showOptionDialog("use.jar.drain");
	}
	
	/**
	 * Shared by the three fill levels, which differ only in the resulting item and in how long the
	 * kid pauses at the "stop" event.
	 */
	private void fillJarOnWaterDrain (final String resultInventory, final float time) {
		mPointerState = PointerState.HIDDEN;
		
		// With a jar-gum in the backpack the "water-jar" animation plays; otherwise "drop-water".
		String anim = !Backpack.getInstance().contains("jar-gum") ? "drop-water" :"water-jar";
		// The pipe is a sibling of the kid in the middle group, so one index above the kid draws
		// it over the kid during the fill.
		mWaterPipe.setZIndex(mKidActor.getZIndex() + 1);
		mKidActor.setSideAnimation(anim, true, new Callback<String>() {
			@Override
			public void onCallback (String event) {
				if ("sound-water".equals(event)) {
					AudioPlayer.getInstance().playSound("sfx/beethoven/fill_jar");
				} else if ("stop".equals(event)) {
					mWaterPipe.setEnableMask(true);
					mKidActor.setPause(true);
					// The pause lasts the requested time, for example 1 s for fillJarHalf or 1.5 s
					// for fillJarFull, before the kid resumes and the mask is turned off.
					addAction(Actions.delay(time, Actions.run(new Runnable() {
						public void run () {
							mKidActor.setPause(false);
							mWaterPipe.setEnableMask(false);
						}
					})));
				} else if ("complete".equals(event)) {
					// The achievement check runs before the jar swap; then every jar state is
					// removed so whichever one was held becomes the requested one.
					checkAndSaveToastAchievement();
					
					Backpack.getInstance().remove("jar-gum", "jar-low", "jar-half", "jar-full");
					Backpack.getInstance().add(resultInventory);
				 	GameProgress.saveEvent("fill_beer");
				 	
				 	mPointerState = PointerState.ENABLED;
				}
			}
		});
	}
	
	public void fillJarLow () {
		fillJarOnWaterDrain("jar-low", 0.5f);
	}
	
	public void fillJarHalf () {
		fillJarOnWaterDrain("jar-half", 1f);
	}
	
	public void fillJarFull () {
		fillJarOnWaterDrain("jar-full", 1.5f);
	}
	
	/**
	 * Saves the achievement only when it is not yet saved and all four listed dialogs have been
	 * seen; otherwise nothing changes.
	 */
	public void checkAndSaveToastAchievement () {
		if (
		!GameProgress.findAchievement(AchievementManager.Achivements.EVERY_TOAST) && 
		GameProgress.findDialog("dialog.musicguys.wrongtone") && 
		GameProgress.findDialog("action.jar.low") && 
		GameProgress.findDialog("action.jar.half") &&
		GameProgress.findDialog("action.jar.full")
		) {
			GameProgress.saveAchievement(AchievementManager.Achivements.EVERY_TOAST);
		}
	}
}
