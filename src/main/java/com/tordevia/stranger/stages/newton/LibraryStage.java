/*
 * Runs the library scene of a point-and-click game. The constructor builds layered groups of
 * actors: tiled background, back props, a middle group holding Kelvin and the librarian, front
 * props with Newton, then parallax overlays. Clicks and item drops reach eventHit and eventUse,
 * which route by actor name to handlers. Those handlers run animations, update Backpack and save
 * GameProgress events. The saved events are read back when the scene is rebuilt, to hide collected
 * items and to pick dialogs. Dialog lines can name a public method of this class, which the talk
 * callback invokes by reflection, so those hooks must stay public and take no parameters.
 */
package com.tordevia.stranger.stages.newton;

import com.badlogic.gdx.Gdx;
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
import com.tordevia.stranger.ui.newton.LibrarianActor;
import com.tordevia.stranger.ui.newton.NewtonLibActor;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class LibraryStage extends NewtonStage {

	/**
	 * Each key matches a name given to an actor with setName. eventHit and eventUse compare actor
	 * names against these keys, and the talk callbacks compare a line's speaker against NEWTON_KEY
	 * and LIBRARIAN_KEY, so renaming a key changes both sides at once.
	 */
	private static final String NEWTON_KEY = "newton";
	private static final String LIBRARIAN_KEY = "librarian";
	private static final String WOODEN_HAND_KEY = "lupin_hand";
	private static final String STATUE_ZONE_KEY = "lupin_statue";
	private static final String SULFUR_KEY = "sulfur_zone";
	private static final String TRUNK_KEY = "trunk";
	private static final String HORN_KEY = "horn";
	private static final String HIDDEN_PIC = "hidden_pic";
	private static final String MORTAR_KEY = "mortar";
	private static final String BOOKS_KEY = "books";
	private static final String MOREBOOKS_KEY = "morebooks";
	private static final String EVENMOREBOOKS_KEY = "evenmorebooks";
	private static final String CUSHION_KEY = "cushion";
	private static final String MAGNET_KEY = "magnet";
	private static final String PIPE_KEY = "pipe";
	
	/**
	 * Kept as fields because later hooks reach these actors directly: the hidden picture spine is
	 * animated and removed, Newton is re-parented and removed, and both characters get talk calls.
	 */
	public SpineActor mHiddenPicSpine;
	public NewtonLibActor mNewtonActor;
	public LibrarianActor mLibrarianActor;
	
	/**
	 * Both flags are read from GameProgress in onShow, and act uses them to choose the pipe
	 * ambience settings.
	 */
	private boolean mUseFunnel;
	private boolean mUseTrunk;
	
	public LibraryStage() {
		super("newton.library", "maps/map_newton_library.png", "maps/map_newton_library_shadow.png", "maps/map_newton_library_exits.png");
		
		mMapScales.put(120f, 0.80f);
		mMapScales.put(46f, 0.65f);
		mMapScales.put(0f, 0.65f);

		// The red exit zone is paired with the point (1500, 650). Kelvin is created at that same
		// point, and onShow turns him there when arriving from the village.
		mExitData.put(ColorZone.RED, new ZoneData("stage.village", new Vector2(1500, 650), "walk_left"));
		
		createKelvin(1500, 650);
		
		// Order matters here. createBackground sets the stage width that createOvers reads, and
		// scene2d draws children in the order they are added, so the overlays added by createOvers
		// end up on top.
		createBackground();
		createElements();
		createOvers();
		createTalkCallbacks();
	}

	private void createBackground() {
		Group backgroundGroup = new Group();
		backgroundGroup.setTouchable(Touchable.disabled);
		float scale;
		// On mobile every background region is drawn at twice its atlas size, and the stage width
		// grows by the same factor.
		if (!Tools.isMobile()) {
			scale = 1f;
		} else {
			scale = 2f;
		}
		Image bkg_library1 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_library_1.atlas").findRegion("bkg_library-1"));
		bkg_library1.setSize(bkg_library1.getWidth() * scale, bkg_library1.getHeight() * scale);
		backgroundGroup.addActor(bkg_library1);
		Image bkg_library2 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_library_2.atlas").findRegion("bkg_library-2"));
		bkg_library2.setSize(bkg_library2.getWidth() * scale, bkg_library2.getHeight() * scale);
		bkg_library2.setPosition(bkg_library1.getRight(), 0);
		backgroundGroup.addActor(bkg_library2);
		Image bkg_library3 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_library_3.atlas").findRegion("bkg_library-3"));
		bkg_library3.setSize(bkg_library3.getWidth() * scale, bkg_library3.getHeight() * scale);
		bkg_library3.setPosition(bkg_library2.getRight(), 0);
		backgroundGroup.addActor(bkg_library3);

		setStageWidth(bkg_library3.getRight());
		addActor(backgroundGroup);
	}

	/**
	 * Builds the group named "backgroup"; goOutNewton and useMagnetOnCushion look it up by that
	 * name to add actors later. Each interactive actor carries a UserData whose "hit" entry is a
	 * stage point tied to that object.
	 */
	private void createBackElements() {
		TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/library_elements.atlas");
		
		Group backGroup = new Group();
		backGroup.setName("backgroup");
		
		UserData hornUserData = new UserData();
		hornUserData.addHitDestiny("hit", new Vector2(1080, 280));
		AtlasRegion hornRegion = elementsAtlas.findRegion("library_horn");
		Image hornTrigger = new Image(hornRegion);
		hornTrigger.setName(HORN_KEY);
		// Atlas regions store the offset of their trimmed image, so placing each Image at offsetX
		// and offsetY puts it at its spot in the full layout.
		hornTrigger.setPosition(hornRegion.offsetX, hornRegion.offsetY);
		hornTrigger.setUserObject(hornUserData);
		backGroup.addActor(hornTrigger);

		UserData pipaUserData = new UserData();
		pipaUserData.addHitDestiny("hit", new Vector2(1500, 500));
		AtlasRegion pipaRegion = elementsAtlas.findRegion("library_pipezone");
		Image pipaTrigger = new Image(pipaRegion);
		pipaTrigger.setName(PIPE_KEY);
		pipaTrigger.setPosition(pipaRegion.offsetX, pipaRegion.offsetY);
		// Color.CLEAR makes the image fully transparent. It stays touchable, so the pipe still
		// works as an invisible click zone shaped like the region.
		pipaTrigger.setColor(Color.CLEAR);
		pipaTrigger.setUserObject(pipaUserData);
		backGroup.addActor(pipaTrigger);
		
		UserData booksUserData = new UserData();
		booksUserData.addHitDestiny("hit", new Vector2(1850, 600));
		// A bare Actor draws nothing, so the book triggers are invisible rectangles defined only
		// by setBounds.
		Actor booksTrigger = new Actor();
		booksTrigger.setName(BOOKS_KEY);
		booksTrigger.setBounds(1880, 750, 320, 250);
		booksTrigger.setUserObject(booksUserData);
		backGroup.addActor(booksTrigger);

		UserData moreBooksUserData = new UserData();
		moreBooksUserData.addHitDestiny("hit", new Vector2(3000, 350));
		Actor moreBooksTrigger = new Actor();
		moreBooksTrigger.setName(MOREBOOKS_KEY);
		moreBooksTrigger.setBounds(2550, 800, 500, 200);
		moreBooksTrigger.setUserObject(moreBooksUserData);
		backGroup.addActor(moreBooksTrigger);

		UserData evenMoreBooksUserData = new UserData();
		// Both book shelves share the hit point (3000, 350) but have separate bounds and dialog
		// keys.
		evenMoreBooksUserData.addHitDestiny("hit", new Vector2(3000, 350));
		Actor evenMoreBooksTrigger = new Actor();
		evenMoreBooksTrigger.setName(EVENMOREBOOKS_KEY);
		evenMoreBooksTrigger.setBounds(2550, 450, 460, 220);
		evenMoreBooksTrigger.setUserObject(evenMoreBooksUserData);
		backGroup.addActor(evenMoreBooksTrigger);

		UserData mortarUserData = new UserData();
		mortarUserData.addHitDestiny("hit", new Vector2(2900, 330));
		AtlasRegion mortarRegion = elementsAtlas.findRegion("library_mortar");
		Image mortar = new Image(mortarRegion);
		mortar.setName(MORTAR_KEY);
		mortar.setPosition(mortarRegion.offsetX, mortarRegion.offsetY);
		mortar.setUserObject(mortarUserData);
		backGroup.addActor(mortar);

		mHiddenPicSpine = new SpineActor("spine/newton/hidden-pic.skel", "static", 1, true, new TextureAtlas[]{elementsAtlas});
		mHiddenPicSpine.setPosition(2745, 692);
		backGroup.addActor(mHiddenPicSpine);
		
		UserData hiddenPicUserData = new UserData();
		hiddenPicUserData.addHitDestiny("hit", new Vector2(2850, 350));
		// This is the only trigger in this class with hotspotOn set to false.
		hiddenPicUserData.hotspotOn = false;
		Actor hiddenPicTrigger = new Actor();
		hiddenPicTrigger.setName(HIDDEN_PIC);
		// The clickable area is this 75×75 box, not the spine actor itself. The spine only shows
		// the picture, and both are removed together.
		hiddenPicTrigger.setBounds(2640, 1010, 75, 75);
		hiddenPicTrigger.setUserObject(hiddenPicUserData);
		backGroup.addActor(hiddenPicTrigger);
		
		UserData trunkUserData = new UserData();
		trunkUserData.addHitDestiny("hit", new Vector2(3090, 330));
		AtlasRegion trunkRegion = elementsAtlas.findRegion("library_trunk");
		Image trunk = new Image(trunkRegion);
		trunk.setName(TRUNK_KEY);
		trunk.setPosition(trunkRegion.offsetX, trunkRegion.offsetY);
		trunk.setUserObject(trunkUserData);
		backGroup.addActor(trunk);
		
		UserData statueZoneUserData = new UserData();
		statueZoneUserData.addHitDestiny("hit", new Vector2(3850, 480));
		AtlasRegion statueZoneRegion = elementsAtlas.findRegion("library_statuezone");
		Image statueZoneTrigger = new Image(statueZoneRegion);
		statueZoneTrigger.setName(STATUE_ZONE_KEY);
		statueZoneTrigger.setPosition(statueZoneRegion.offsetX, statueZoneRegion.offsetY);
		statueZoneTrigger.setColor(Color.CLEAR);
		statueZoneTrigger.setUserObject(statueZoneUserData);
		backGroup.addActor(statueZoneTrigger);
		
		UserData woodenHandUserData = new UserData();
		woodenHandUserData.addHitDestiny("hit", new Vector2(3610, 540));
		AtlasRegion woodenHandRegion = elementsAtlas.findRegion("library_hand");
		Image handTrigger = new Image(woodenHandRegion);
		handTrigger.setName(WOODEN_HAND_KEY);
		handTrigger.setPosition(woodenHandRegion.offsetX, woodenHandRegion.offsetY);
		handTrigger.setUserObject(woodenHandUserData);
		backGroup.addActor(handTrigger);
		
		UserData cushionUserData = new UserData();
		cushionUserData.addHitDestiny("hit", new Vector2(4030, 340));
		Actor cushionTrigger = new Actor();
		cushionTrigger.setName(CUSHION_KEY);
		cushionTrigger.setBounds(4125, 500, 170, 140);
		cushionTrigger.setUserObject(cushionUserData);
		// The cushion starts hidden, and scene2d hit testing skips invisible actors, so it cannot
		// be clicked until the magnet is taken. hitMagnet or a saved pick_magnet shows it;
		// useMagnetOnCushion hides it again.
		cushionTrigger.setVisible(false);
		backGroup.addActor(cushionTrigger);

		UserData magnetUserData = new UserData();
		magnetUserData.addHitDestiny("hit", new Vector2(4030, 340));
		AtlasRegion magnetRegion = elementsAtlas.findRegion("library_magnet");
		Image magnetTrigger = new Image(magnetRegion);
		magnetTrigger.setName(MAGNET_KEY);
		magnetTrigger.setPosition(magnetRegion.offsetX, magnetRegion.offsetY);
		magnetTrigger.setUserObject(magnetUserData);
		backGroup.addActor(magnetTrigger);
		
		// Collected items
		if (GameProgress.findEvent("pick_horn")) {
			hornTrigger.setVisible(false);
		}
		if (GameProgress.findEvent("pick_mortar")) {
			mortar.setVisible(false);
		}
		if (GameProgress.findEvent("pick_trunk")) {
			trunk.setVisible(false);
		}
		if (GameProgress.findEvent("pick_hand")) {
			handTrigger.setVisible(false);
		}
		if (GameProgress.findEvent("pick_magnet")) {
			magnetTrigger.setVisible(false);
			// Taking the magnet swaps which of the pair shows: the magnet hides and the cushion
			// appears.
			cushionTrigger.setVisible(true);
		}
		if (GameProgress.findAchievement(AchievementManager.Achivements.PICTURE_NEWTON)) {
			// Once the picture achievement is unlocked, both the spine and its trigger leave the
			// scene for good.
			mHiddenPicSpine.remove();
			hiddenPicTrigger.remove();
		}
		
		addActor(backGroup);
	}

	/**
	 * Adding Kelvin (mKidActor) to this middle group, between the back and front groups, makes him
	 * draw above the back props and below the front props. The wall's UserData carries a
	 * yZIndexOffset of 80.
	 */
	private void createOrderElements() {
		TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/library_elements.atlas");
		
		Group orderGroup = new Group();

		UserData hallWallUserData = new UserData();
		hallWallUserData.yZIndexOffset = 80;
		AtlasRegion hallWallRegion = elementsAtlas.findRegion("library_hallwall");
		Image hallwall = new Image(hallWallRegion);
		hallwall.setPosition(hallWallRegion.offsetX, hallWallRegion.offsetY);
		hallwall.setTouchable(Touchable.disabled);
		hallwall.setUserObject(hallWallUserData);
		orderGroup.addActor(hallwall);

		UserData librarianUserData = new UserData();
		librarianUserData.addHitDestiny("hit", new Vector2(3750, 320));
		mLibrarianActor = new LibrarianActor();
		mLibrarianActor.setName(LIBRARIAN_KEY);
		mLibrarianActor.setUserObject(librarianUserData);
		orderGroup.addActor(mLibrarianActor);
		
		orderGroup.addActor(mKidActor);
		addActor(orderGroup);
	}

	/**
	 * Builds the front group, which draws over Kelvin: chair, Newton, table, the invisible sulfur
	 * zone, two pulsing light layers and two particle layers. Newton is added between the chair
	 * and the table, so the table covers him.
	 */
	private void createFrontElements() {
		TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/library_elements.atlas");

		Group frontGroup = new Group();
		frontGroup.setName("frontgroup");

		AtlasRegion chairRegion = elementsAtlas.findRegion("library_chair");
		Image chair = new Image(chairRegion);
		chair.setPosition(chairRegion.offsetX, chairRegion.offsetY);
		chair.setTouchable(Touchable.disabled);
		frontGroup.addActor(chair);
		
		UserData newtonUserData = new UserData();
		newtonUserData.addHitDestiny("hit", new Vector2(1830, 315));
		mNewtonActor = new NewtonLibActor();
		mNewtonActor.setName(NEWTON_KEY);
		mNewtonActor.setUserObject(newtonUserData);
		frontGroup.addActor(mNewtonActor);

		AtlasRegion tableRegion = elementsAtlas.findRegion("library_table");
		Image table = new Image(tableRegion);
		table.setPosition(tableRegion.offsetX, tableRegion.offsetY);
		table.setTouchable(Touchable.disabled);
		frontGroup.addActor(table);

		UserData sulfurZoneUserData = new UserData();
		// The sulfur zone shares Newton's hit point (1830, 315).
		sulfurZoneUserData.addHitDestiny("hit", new Vector2(1830, 315));
		AtlasRegion sulfurZoneRegion = elementsAtlas.findRegion("library_sulfurzone");
		Image sulfurZoneTrigger = new Image(sulfurZoneRegion);
		sulfurZoneTrigger.setName(SULFUR_KEY);
		sulfurZoneTrigger.setPosition(sulfurZoneRegion.offsetX, sulfurZoneRegion.offsetY);
		sulfurZoneTrigger.setUserObject(sulfurZoneUserData);
		sulfurZoneTrigger.setColor(Color.CLEAR);
		frontGroup.addActor(sulfurZoneTrigger);
		
		AtlasRegion backLightRegion = elementsAtlas.findRegion("library_lightback");
		Image backLight = new Image(backLightRegion);
		backLight.setPosition(backLightRegion.offsetX, backLightRegion.offsetY);
		backLight.setTouchable(Touchable.disabled);
		// repeat(-1) loops forever. Each cycle waits 5 s, fades to half alpha over 5 s and fades
		// back in over 5 s, so one pulse takes 15 s.
		backLight.addAction(Actions.repeat(-1, Actions.sequence(Actions.delay(5f),
				Actions.alpha(0.5f, 5f), Actions.fadeIn(5f))));
		backLight.setTouchable(Touchable.disabled);
		frontGroup.addActor(backLight);
		
		SpineActor bkgParticles = new SpineActor("spine/newton/particles-library.skel", "animation", 1f, true, new TextureAtlas[]{elementsAtlas});
		bkgParticles.setPosition(1050, 300);
		bkgParticles.setTouchable(Touchable.disabled);
		frontGroup.addActor(bkgParticles);
		
		AtlasRegion frontLightRegion = elementsAtlas.findRegion("library_lightfront");
		Image frontLight = new Image(frontLightRegion);
		frontLight.setPosition(frontLightRegion.offsetX, frontLightRegion.offsetY);
		frontLight.setTouchable(Touchable.disabled);
		frontLight.addAction(Actions.repeat(-1, Actions.sequence(Actions.delay(5f),
				Actions.alpha(0.5f, 5f), Actions.fadeIn(5f))));
		frontLight.setTouchable(Touchable.disabled);
		frontGroup.addActor(frontLight);
		
		// This is a second copy of the same particle skeleton. A time scale of 1.1 and a different
		// position keep it from moving in step with the first copy.
		SpineActor scaledParticles = new SpineActor("spine/newton/particles-library.skel", "animation", 1f, true, new TextureAtlas[]{elementsAtlas});
		scaledParticles.setTimeScale(1.1f);
		scaledParticles.setPosition(350, 150);
		scaledParticles.setTouchable(Touchable.disabled);
		frontGroup.addActor(scaledParticles);

		// After goOutNewton has saved newton_out, Newton is not shown on later visits.
		if (GameProgress.findEvent("newton_out")) {
			mNewtonActor.setVisible(false);
		}
		
		addActor(frontGroup);
	}

	/**
	 * The call order fixes the drawing order: back, then middle (Kelvin), then front. The two
	 * character actors are also added to the inherited mDisposeList.
	 */
	private void createElements() {
		createBackElements();
		createOrderElements();
		createFrontElements();
		mDisposeList.addAll(mNewtonActor, mLibrarianActor);
	}

	private void createOvers() {
		TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/library_elements.atlas");
		
		// Worked example with a viewport width of 1920 and a stage width of 6000: the left overlay
		// sits at x = 960, the centre one at 960 + 4800 = 5760, and the right one at 12000 − 960 −
		// its own width.
		float x = getWidth() / 2;
		ParallaxImage parallaxImage = new ParallaxImage(elementsAtlas.findRegion("library_overleft"), 2f, 1f);
		parallaxImage.setPosition(x, 0);
		parallaxImage.setTouchable(Touchable.disabled);
		
		x = getWidth() / 2 + 4800;
		ParallaxImage parallaxImage2 = new ParallaxImage(elementsAtlas.findRegion("library_overcenter"), 2f, 1f);
		parallaxImage2.setPosition(x, 0);
		parallaxImage2.setTouchable(Touchable.disabled);
		
		ParallaxImage parallaxImage3 = new ParallaxImage(elementsAtlas.findRegion("library_overright"), 2f, 1f);
		// This x depends on parallaxImage3's width, so the image has to be created before the
		// position is computed.
		x = getStageWidth() * 2 - getWidth() / 2 - parallaxImage3.getWidth();
		parallaxImage3.setPosition(x, 0);
		parallaxImage3.setTouchable(Touchable.disabled);
		
		// This group is added after all the others, so the overlays draw above every element in
		// the scene.
		Group talkFrontGroup = new Group();
		talkFrontGroup.addActor(parallaxImage);
		talkFrontGroup.addActor(parallaxImage2);
		talkFrontGroup.addActor(parallaxImage3);
		
		addActor(talkFrontGroup);
	}

	private void createTalkCallbacks() {
		mTalkCallback = new Callback<Line>() {
			@Override
			public void onCallback(Line actualLine) {
				// getMethod finds only public methods with no parameters, so each eventName must
				// match such a method of LibraryStage. If the lookup fails, the stack trace is
				// printed and the line still goes on to the talk animation below.
				if (actualLine.eventName != null) {
					try {
						ClassReflection.getMethod(LibraryStage.class, actualLine.eventName).invoke(LibraryStage.this);
					} catch (ReflectionException e) {
						e.printStackTrace();
					}
				}
				// A talkTime of zero means no talk animation. Otherwise only the speaker whose
				// name matches (kelvin, newton or librarian) animates, and only Kelvin is given
				// the flip flag.
				if (actualLine.talkTime != 0) {
					if ("kelvin".equals(actualLine.actor)) {
						mKidActor.talk(actualLine.talkTime, actualLine.flip);
					} else if (NEWTON_KEY.equals(actualLine.actor)) {
						mNewtonActor.talk(actualLine.talkTime);
					} else if (LIBRARIAN_KEY.equals(actualLine.actor)) {
						mLibrarianActor.talk(actualLine.talkTime);
					}
				}
			}
		};
		mCancelTalkCallback = new Callback<PairLine>() {
			@Override
			public void onCallback(PairLine lines) {
				// A speaker stops talking only when the next line is missing or belongs to someone
				// else. That keeps the talk animation running across consecutive lines by the same
				// speaker. At most one branch runs.
				if ("kelvin".equals(lines.actualLine.actor) && (lines.nextLine == null
						|| !"kelvin".equals(lines.nextLine.actor))) {
					mKidActor.stopTalk();
				} else if (NEWTON_KEY.equals(lines.actualLine.actor) && (lines.nextLine == null
						|| !NEWTON_KEY.equals(lines.nextLine.actor))) {
					mNewtonActor.stopTalk();
				} else if (LIBRARIAN_KEY.equals(lines.actualLine.actor) && (lines.nextLine == null
						|| !LIBRARIAN_KEY.equals(lines.nextLine.actor))) {
					mLibrarianActor.stopTalk();
				}
			}
		};
	}
	
	@Override
	public void act(float delta) {
		super.act(delta);
		// The pipe ambience is updated only after onShow has seen use_trunk. Until then this
		// method adds nothing beyond super.act.
		if (!mUseTrunk) {
			return;
		}
		if (!mUseFunnel) {
			// Without the funnel, the sound is driven by Kelvin's x with a fourth argument of 0.15
			// and range values of 1000. With the funnel, these become 1 and 2500.
			AudioPlayer.getInstance().updateSurroundMusic("mfx/newton/amb_library_pipe", mKidActor.getX(),
					0, 1f * 0.15f, 1350, 1000, 1350, 1000);
		} else {
			AudioPlayer.getInstance().updateSurroundMusic("mfx/newton/amb_library_pipe", mKidActor.getX(),
					0, 1f, 1350, 2500, 1350, 2500);
		}
	}
	
	@Override
	public void onShow(String prevStageName, String showingStage) {
		// The library ambience starts on every arrival; the pipe ambience starts only when
		// use_trunk is saved.
		AudioPlayer.getInstance().playMusic("mfx/newton/amb_library", AudioPlayer.MFXType.AMBIENCE, 0.5f);
		
		if ("newton.village".equals(prevStageName)) {
			mKidActor.lookToSide(1500, 650, true);
		} else if ("newton.backstreet".equals(prevStageName)) {
			onShowFromBackstreet();
		}
		if (GameProgress.findEvent("use_trunk")) {
			AudioPlayer.getInstance().playMusic("mfx/newton/amb_library_pipe", AudioPlayer.MFXType.AMBIENCE);
			mUseTrunk = true;
		}
		// mUseFunnel is refreshed on every show, while mUseTrunk is only ever set to true here.
		// super.onShow runs last, after this state is in place.
		mUseFunnel = GameProgress.findEvent("use_funnel");
		
		super.onShow(prevStageName, showingStage);
	}
	
	@Override
	public void onHide(String nextStageName) {
		super.onHide(nextStageName);
		// Both ambience tracks are stopped with a 0.5 argument, whether or not the pipe track was
		// started.
		AudioPlayer.getInstance().stopMusic("mfx/newton/amb_library", 0.5f);
		AudioPlayer.getInstance().stopMusic("mfx/newton/amb_library_pipe", 0.5f);
		// When leaving for the backstreet, this undoes what onShowFromBackstreet sets: saving is
		// turned back on, Kelvin is shown again and the camera follows him.
		if ("newton.backstreet".equals(nextStageName)) {
			removeTextLabels();
			saveStage = true;
			mKidActor.setVisible(true);
			chaseCamera(true);
		}
	}
	
	@Override
	public void eventExitZone(ColorZone zone) {
		super.eventExitZone(zone);
		// The red zone leads to newton.village. A double tap on an exit takes the same path.
		if (zone == ColorZone.RED) {
			StageManager.getInstance().changeToStageFade("newton.village");
		}
	}

	@Override
	public void eventExitZoneDoubleTap(ColorZone zone) {
		eventExitZone(zone);
	}
	
	@Override
	public void eventZone(ColorZone zone) {
		super.eventZone(zone);
		// Walking into the blue zone with the magnet in the backpack triggers the inspector dialog
		// through checkHaveMagnet.
		if (zone == ColorZone.BLUE) {
			checkHaveMagnet();
		}
	}
	
	@Override
	public void eventHit(Actor target) {
		// Dispatch is by the target's name, after the base handling, and only the first matching
		// branch runs. Names with no branch here get only the base behaviour.
		super.eventHit(target);
		if (HORN_KEY.equals(target.getName())) {
			hitHorn(target);
		} else if (MORTAR_KEY.equals(target.getName())) {
			hitMortar(target);
		} else if (TRUNK_KEY.equals(target.getName())) {
			hitTrunk(target);
		} else if (STATUE_ZONE_KEY.equals(target.getName())) {
			hitStatue();
		} else if (WOODEN_HAND_KEY.equals(target.getName())) {
			hitWoodenHand(target);
		} else if (NEWTON_KEY.equals(target.getName())) {
			hitNewton();
		} else if (LIBRARIAN_KEY.equals(target.getName())) {
			hitLibrarian();
		} else if (MAGNET_KEY.equals(target.getName())) {
			hitMagnet(target);
		} else if (CUSHION_KEY.equals(target.getName())) {
			hitCushion();
		} else if (SULFUR_KEY.equals(target.getName())) {
			hitSulfur();
		} else if (PIPE_KEY.equals(target.getName())) {
			hitPipe();
		} else if (HIDDEN_PIC.equals(target.getName())) {
			startTalking("hit.hiddenpic");
		} else if (BOOKS_KEY.equals(target.getName())) {
			startTalking("hit.books");
		} else if (MOREBOOKS_KEY.equals(target.getName())) {
			startTalking("hit.morebooks");
		} else if (EVENMOREBOOKS_KEY.equals(target.getName())) {
			startTalking("hit.evenmorebooks");
		}
	}
	
	@Override
	public void eventUse(Actor source, Actor target) {
		super.eventUse(source, target);
		// Branch order matters. The magnet on the cushion is checked before the generic cushion
		// line, so the magnet triggers useMagnetOnCushion and any other item gets
		// "use.anyitem.cushion". Any other pair falls through to stageEventUse.
		if (CUSHION_KEY.equals(target.getName()) && MAGNET_KEY.equals(source.getName())) {
			useMagnetOnCushion();
		} else if (HIDDEN_PIC.equals(target.getName()) && "rake".equals(source.getName())) {
			useRakeOnHiddenPicture();
		} else if (SULFUR_KEY.equals(target.getName()) && isAnyKindOfMortar(source.getName())) {
			useMortarOnSulfur(source);
		} else if (CUSHION_KEY.equals(target.getName())) {
			startTalking("use.anyitem.cushion");
		} else if (NEWTON_KEY.equals(target.getName()) && HORN_KEY.equals(source.getName())) {
			startTalking("use.horn.newton");
		} else if (PIPE_KEY.equals(target.getName()) && HORN_KEY.equals(source.getName())) {
			startTalking("use.horn.pipe");
		} else if (PIPE_KEY.equals(target.getName()) && "funnel".equals(source.getName())) {
			startTalking("use.funnel.libpipe");
		} else if (MAGNET_KEY.equals(target.getName())) {
			startTalking("use.generic.magnet");
		} else {
			stageEventUse(source, target);
		}
	}

	/*
	 * region hit events
	 */
	private void hitHorn(Actor trigger) {
		// Pick-ups share one pattern. The pointer is hidden for the animation, and the backpack,
		// the saved event and the pointer are updated only in the callback. The horn line starts
		// before the pick-up; the trunk line starts in its callback.
		mPointerState = PointerState.HIDDEN;
		startTalking("hit.horn");
		mKidActor.pickingUp(trigger, false, new Vector2(-10, 0), new Callback<Void>() {
			@Override
			public void onCallback(Void result) {
				Backpack.getInstance().add("horn");
				// This saved event is what createBackElements checks to hide the horn when the
				// scene is built again.
				GameProgress.saveEvent("pick_horn");
				mPointerState = PointerState.ENABLED;
			}
		});
	}

	private void hitMortar(Actor trigger) {
		mPointerState = PointerState.HIDDEN;
		mKidActor.pickingUpHigher(trigger, false, new Callback<Void>() {
			@Override
			public void onCallback(Void result) {
				Backpack.getInstance().add("mortar");
				GameProgress.saveEvent("pick_mortar");
				mPointerState = PointerState.ENABLED;
			}
		});
	}
	
	private void hitTrunk(Actor trigger) {
		mPointerState = PointerState.HIDDEN;
		mKidActor.pickingUp(trigger, true, new Vector2(35, 15), new Callback<Void>() {
			@Override
			public void onCallback(Void result) {
				startTalking("hit.trunk");
				Backpack.getInstance().add("trunk");
				GameProgress.saveEvent("pick_trunk");
				mPointerState = PointerState.ENABLED;
			}
		});
	}

	private void hitStatue() {
		startTalking("lib.hit.statue");
	}
	
	private void hitWoodenHand(Actor trigger) {
		mPointerState = PointerState.HIDDEN;
		mKidActor.pickingUpHigher(trigger, true, new Callback<Void>() {
			@Override
			public void onCallback(Void result) {
				Backpack.getInstance().add("wooden-hand");
				GameProgress.saveEvent("pick_hand");
				mPointerState = PointerState.ENABLED;
			}
		});
	}

	private void hitNewton() {
		// After use_trunk, Newton always gives the after-pipe line. Otherwise the first hit plays
		// "hit.newton", and later hits open the options.
		if (GameProgress.findEvent("use_trunk")) {
			startTalking("hit.newton.afterpipe");
		} else if (!GameProgress.findDialog("hit.newton")) {
			startTalking("hit.newton");
		} else {
			showNewtonOptions();
		}
	}

	/**
	 * Public, so a dialog line can call it by name. Exactly one option is offered:
	 * "dialog.newton.helpyou" if that dialog has been seen, otherwise its ".after" variant.
	 */
	public void showNewtonOptions() {
		Array<String> options = new Array<String>(String.class);
		if (GameProgress.findDialog("dialog.newton.helpyou")) {
			options.add("dialog.newton.helpyou");
		} else {
			options.add("dialog.newton.helpyou.after");
		}
		showOptionDialog("hit.newton.options", options.toArray());		
	}
	
	private void hitLibrarian() {
		if (!GameProgress.findDialog("hit.librarian")) {
			startTalking("hit.librarian");
		} else {
			showLibrarianOptions();
		}
	}

	/**
	 * Two options are offered. The first depends on whether "dialog.librarian.newton" has been
	 * seen; the second switches from inspector to book once findMagnetExcuse has saved
	 * find_magnet_excuse.
	 */
	public void showLibrarianOptions() {
		Array<String> options = new Array<String>(String.class);
		if (GameProgress.findDialog("dialog.librarian.newton")) {
			options.add("dialog.librarian.newton");
		} else {
			options.add("dialog.librarian.plotter");
		}
		if (!GameProgress.findEvent("find_magnet_excuse")) {
			options.add("dialog.librarian.inspector");
		} else {
			options.add("dialog.librarian.book");
		}
		showOptionDialog("hit.librarian.options", options.toArray());
	}

	private void hitMagnet(Actor trigger) {
		// The magnet has three states: after magnet_disc it only comments, before
		// use_magnet_excuse it refuses, and otherwise it is picked up.
		if (GameProgress.findEvent("magnet_disc")) {
			startTalking("hit.magnet.afterdisc");
		} else if (!GameProgress.findEvent("use_magnet_excuse")) {
			startTalking("hit.magnet");
		} else {
			mPointerState = PointerState.HIDDEN;
			Actor cushion = getRoot().findActor(CUSHION_KEY);
			// The cushion is shown before the pick-up starts, so it becomes clickable while the
			// animation is still running.
			cushion.setVisible(true);
			mKidActor.pickingUp(trigger, true, new Vector2(25, -15), new Callback<Void>() {
				@Override
				public void onCallback(Void result) {
					Backpack.getInstance().add("magnet");
					GameProgress.saveEvent("pick_magnet");
					mPointerState = PointerState.ENABLED;
				}
			});
		}
	}

	private void hitCushion() {
		startTalking("hit.cushion");
	}

	private void hitSulfur() {
		// Before Newton leaves, this plays a two-line sequence. Afterwards the sulfur can be taken
		// only once, guarded by pick_sulfur.
		if (!GameProgress.findEvent("newton_out")) {
			startTalkingSeq("hit.sulfur", 2);
		} else if (GameProgress.findEvent("pick_sulfur")) {
			startTalking("hit.sulfur.have");
		} else {
			mPointerState = PointerState.HIDDEN;
			startTalking("hit.sulfur.pick");
			mKidActor.setSideAnimation("picking-up-mid", true, new Callback<String>() {
				@Override
				public void onCallback(String result) {
					// The side animation reports named events, and the item is granted only on
					// "pick-off". The pointer is re-enabled at the same moment.
					if ("pick-off".equals(result)) {
						Backpack.getInstance().add("sulfur");
						GameProgress.saveEvent("pick_sulfur");
						mPointerState = PointerState.ENABLED;
					}
				}
			});
		}
	}

	private void hitPipe() {
		if (!GameProgress.findEvent("use_trunk")) {
			startTalking("lib.hit.pipe");
		} else {
			startTalking("lib.hit.pipe.music");
		}
	}
	
	/*
	 * end of region hit events
	 */

	private void onShowFromBackstreet() {
		// The scene is used as a cutscene here: saving is off, Kelvin is hidden and the camera is
		// fixed at 1750. Which dialog plays depends on the pipe flags; with the trunk used but no
		// funnel, no dialog starts.
		saveStage = false;
		mKidActor.setVisible(false);
		fixCameraTo(1750);
		if (GameProgress.findEvent("use_trunk") && GameProgress.findEvent("use_funnel")) {
			startTalking("dialog.pipe.sound");
		} else if (!GameProgress.findEvent("use_trunk")) {
			if (!GameProgress.findDialog("dialog.pipe")) {
				startTalking("dialog.pipe");
			} else {
				startTalking("dialog.pipe.2");
			}
		}
	}

	/**
	 * Public hook. The first runnable moves Newton into the back group (scene2d's addActor
	 * detaches him from the front group), so he draws behind Kelvin. The second removes him and
	 * switches to the backstreet. newton_out is saved right away, before either runnable runs.
	 */
	public void goOutNewton() {
		mNewtonActor.goOut(new Runnable() {
			@Override
			public void run() {
				Group backgroup = (Group)getRoot().findActor("backgroup");
				backgroup.addActor(mNewtonActor);
			}
		}, new Runnable() {
			@Override
			public void run() {
				mNewtonActor.remove();
				showBackstreet();
			}
		});
		GameProgress.saveEvent("newton_out");
	}

	/**
	 * Stops Kelvin and starts the inspector dialog when the magnet is in the backpack.
	 */
	private void checkHaveMagnet() {
		if (Backpack.getInstance().contains("magnet")) {
			mPointerState = PointerState.HIDDEN;
			// The pending hit and walk are cancelled so the dialog starts with Kelvin stopped
			// inside the zone.
			cancelHit();
			mKidActor.cancelWalk();
			startTalking("dialog.inspector.magnet");
		}
	}

	/*
	 * region use events
	 */
	public void shushNewton() {
		mNewtonActor.shush();
	}

	/**
	 * Public hook. The pointer is re-enabled right after the fade to the backstreet is requested.
	 */
	public void showBackstreet() {
		StageManager.getInstance().changeToStageFade("newton.backstreet");
		mPointerState = PointerState.ENABLED;
	}
	
	/**
	 * Puts the magnet back. A new Image named MAGNET_KEY is created, added to the back group and
	 * handed to Kelvin's give animation. In the callback it is placed at its layout position, the
	 * magnet leaves the backpack and pick_magnet is cleared, so a rebuilt scene shows the magnet
	 * again with the cushion hidden.
	 */
	public void useMagnetOnCushion() {
		mPointerState = PointerState.HIDDEN;
		Actor cushion = getRoot().findActor(CUSHION_KEY);
		cushion.setVisible(false);
		// create the magnet event object
		UserData magnetUserData = new UserData();
		magnetUserData.addHitDestiny("hit", new Vector2(4030, 340));
		AtlasRegion magnetRegion = AssetsHandler.getTextureAtlas("gfx/hidef/newton/library_elements.atlas").findRegion("library_magnet");
		final Image magnetTrigger = new Image(magnetRegion);
		magnetTrigger.setName(MAGNET_KEY);
		magnetTrigger.setUserObject(magnetUserData);
		Group back = (Group)getRoot().findActor("backgroup");
		back.addActor(magnetTrigger);
		// drop the object
		mKidActor.give(magnetTrigger, true, new Vector2(20, -10), new Callback<Void>() {
			@Override
			public void onCallback(Void result) {
				magnetTrigger.setPosition(magnetRegion.offsetX, magnetRegion.offsetY);
				// Kelvin is un-paused once the drop finishes.
				mKidActor.setPause(false);
				Backpack.getInstance().remove("magnet");
				GameProgress.removeEvent("pick_magnet");
				mPointerState = PointerState.ENABLED;
			}
		});
	}

	/**
	 * Walks Kelvin to (4030, 340), the same point the magnet and cushion triggers use, and only
	 * then drops the magnet.
	 */
	public void goDropMagnet() {
		mPointerState = PointerState.HIDDEN;
		moveKelvinTo(4030, 340, new Callback<Void>() {
			@Override
			public void onCallback(Void result) {
				useMagnetOnCushion();
			}
		});
	}

	/**
	 * These hooks save the two flags read by showLibrarianOptions and hitMagnet.
	 */
	public void findMagnetExcuse() {
		GameProgress.saveEvent("find_magnet_excuse");
	}

	public void useMagnetExcuse() {
		GameProgress.saveEvent("use_magnet_excuse");
	}
	
	/**
	 * Starts a chain of callbacks: Kelvin's rake animation, then on "play-hidden-picture" the
	 * picture falls, on "complete" he walks to it, and the pick-up then leads to the picture
	 * stage. The pointer stays hidden until "pick-off" in pickUpPicture.
	 */
	private void useRakeOnHiddenPicture() {
		mPointerState = PointerState.HIDDEN;
		mKidActor.setSideAnimation("hidden-picture", false, new Callback<String>() {
			@Override
			public void onCallback(String result) {
				if ("play-hidden-picture".equals(result)) {
					fallPicture();
				}
			}
		});
	}

	public void fallPicture() {
		mHiddenPicSpine.setAnimation("falling", false, new Callback<String>() {
			@Override
			public void onCallback(String result) {
				if ("complete".equals(result)) {
					walkToPicture();
				}
			}
		});
	}

	public void walkToPicture() {
		// postRunnable defers the walk to the next frame on the application thread, so it starts
		// outside the spine callback that triggered it.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				moveKelvinTo(2550, 350, new Callback<Void>() {
					@Override
					public void onCallback(Void result) {
						pickUpPicture();
					}
				});
			}
		});
	}

	public void pickUpPicture() {
		mKidActor.setSideAnimation("pick-up-floor", false, new Callback<String>() {
			@Override
			public void onCallback(String result) {
				if ("pick-on".equals(result)) {
					// On "pick-on", the trigger and the spine are both removed. A later lookup of
					// HIDDEN_PIC in this scene then finds nothing, and createBackElements keeps
					// them out once the achievement exists.
					getRoot().findActor(HIDDEN_PIC).remove();
					mHiddenPicSpine.remove();
				} else if ("pick-off".equals(result)) {
					showHiddenPicture();
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	public void showHiddenPicture() {
		StageManager.getInstance().changeToStageFade("newton.picture");
	}
	
	private void useMortarOnSulfur(final Actor mortar) {
		// Uses the same gating as hitSulfur. Here the pointer comes back on "complete", after the
		// combination has run on "pick-off".
		if (!GameProgress.findEvent("newton_out")) {
			startTalking("hit.sulfur.2");
		} else if (GameProgress.findEvent("pick_sulfur")) {
			startTalking("hit.sulfur.have");
		} else {
			mPointerState = PointerState.HIDDEN;
			mKidActor.setSideAnimation("picking-up-mid", true, new Callback<String>() {
				@Override
				public void onCallback(String result) {
					if ("pick-off".equals(result)) {
						combineMortarAndSulfur(mortar);
					} else if ("complete".equals(result)) {
						mPointerState = PointerState.ENABLED;
					}
				}
			});			
		}
	}

	/**
	 * Worked example: "mortar" becomes "mortar-sulfur"; "mortar-salt" or "mortar-coal" removes
	 * both names and adds "mortar-mix"; "mortar-mix" becomes "gunpowder".
	 */
	public void combineMortarAndSulfur(Actor mortar) {
		Backpack backpack = Backpack.getInstance();
		if (MORTAR_KEY.equals(mortar.getName())) {
			backpack.remove("mortar");
			backpack.add("mortar-sulfur");
			startTalking("combine.sulfur.mortar");
		} else if ("mortar-salt".equals(mortar.getName()) || "mortar-coal".equals(mortar.getName())) {
			backpack.remove("mortar-salt", "mortar-coal");
			backpack.add("mortar-mix");
			startTalking("combine.sulfur.mortar");
		} else if ("mortar-mix".equals(mortar.getName())) {
			backpack.remove("mortar-mix");
			backpack.add("gunpowder");
			startTalking("combine.gunpowder");
		}
		// Both events are saved after the branches, so they are recorded even when the source name
		// matches none of them.
		GameProgress.saveEvent("pick_sulfur");
		GameProgress.saveEvent("mix_mortar");
	}
	
	/*
	 * end of use events region
	 */

}
