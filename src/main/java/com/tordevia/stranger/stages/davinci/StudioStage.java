/*
 * Builds the studio scene and runs its interactions. The constructor lays out two background
 * images side by side, an empty passageway group, and three element groups: back, a z-ordered
 * group holding the kid, and front. Tapping a named actor routes through eventHit to a handler
 * that starts dialogue or plays a pick-up, which adds a backpack item and saves a progress event.
 * Saved events stop that item from being rebuilt. Taking the blue exit removes the red path block,
 * moves the kid into the passageway group, and slides the basement stage in from below; onHide
 * puts both back when leaving for the basement.
 */
package com.tordevia.stranger.stages.davinci;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.PairLine;
import com.tordevia.stranger.model.UserData;
import com.tordevia.stranger.model.ZoneData;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

/**
 * Each key below names a tappable actor, and eventHit compares tapped actors against these names,
 * so a key and its setName call must stay in step.
 */
public class StudioStage extends DaVinciStage {

	private static final String ARM_KEY = "arm";
	private static final String HELICOPTER_KEY = "helicopter";
	private static final String PAINTING_KEY = "painting";
	private static final String PAINT_TABLE_KEY = "paint_table";
	private static final String PASSAGEWAYGROUP_KEY = "passagewaygroup";
	private static final String PLANS_KEY = "plans";
	private static final String PORTRAIT_KEY = "portrait";
	private static final String TODO_KEY = "todo";
	private static final String WORKTABLE_KEY = "worktable";

	public StudioStage() {
		super("davinci.studio", "maps/map_davinci_studio.png", "maps/map_davinci_studio_shadow.png",
				"maps/map_davinci_studio_exits.png");
		// Four scale entries are registered for this map, and the two lowest keys share the same
		// 0.63 value.
		mMapScales.put(120.0f, 0.83f);
		mMapScales.put(90.0f, 0.68f);
		mMapScales.put(65.0f, 0.63f);
		mMapScales.put(0.0f, 0.63f);
		mExitData.put(ColorZone.BLUE, new ZoneData("stage.basement", new Vector2(480.0f, 480.0f), "walk_down"));
		// Red areas of the path map stay blocked until getIntoStairs removes the block, and onHide
		// adds it again, so the stairs can only be entered through that sequence.
		getPathsMap().addBlockColor(Color.RED);
		createKelvin(900.0f, 200.0f);
		createBackground();
		createPassagewayGroup();
		// Actors are added in build order, and scene2d draws children in the order they were
		// added: background, passageway, back, kid/z-group, then front.
		createElements();
		createTalkCallbacks();
		disposable = false;
	}

	private void createBackground() {
		Group bkgGroup = new Group();
		bkgGroup.setTouchable(Touchable.disabled);
		float atlasScale;
		// On mobile each region is drawn at double size. A 1024-pixel-wide region then covers 2048
		// world units, so the world layout matches desktop.
		if (!Tools.isMobile()) {
			atlasScale = 1.0f;
		} else {
			atlasScale = 2.0f;
		}
		Image image = new Image(
				AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_studio_1.atlas").findRegion(
						"bkg_studio-1"));
		image.setSize(image.getWidth() * atlasScale, image.getHeight() * atlasScale);
		bkgGroup.addActor(image);
		Image image2 = new Image(
				AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_studio_2.atlas").findRegion(
						"bkg_studio-2"));
		image2.setSize(image2.getWidth() * atlasScale, image2.getHeight() * atlasScale);
		// The second image starts at the first image's right edge, so the stage width set below is
		// the sum of both scaled widths.
		image2.setPosition(image.getRight(), 0.0f);
		bkgGroup.addActor(image2);
		setStageWidth(image2.getRight());
		addActor(bkgGroup);
	}

	private void createPassagewayGroup() {
		Group passagewayGroup = new Group();
		passagewayGroup.setName(PASSAGEWAYGROUP_KEY);
		addActor(passagewayGroup);
	}

	/**
	 * Portrait and worktable are invisible Actors whose bounds act as tap areas. Each tappable
	 * element carries a "hit" destination point in its UserData.
	 */
	private void createBackElements() {
		UserData user_data;
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/studio_elements.atlas");
		Group backGroup = new Group();
		backGroup.setName("backgroup");
		user_data = new UserData();
		user_data.addHitDestiny("hit", new Vector2(550.0f, 480.0f));
		Actor background = new Actor();
		background.setName(PORTRAIT_KEY);
		background.setBounds(280.0f, 765.0f, 175.0f, 250.0f);
		background.setUserObject(user_data);
		backGroup.addActor(background);
		AtlasRegion backWindows = atlas.findRegion("studio_overstairs");
		Image image = new Image(backWindows);
		// Packed atlas regions have their empty margins stripped. Placing the image at the
		// region's offsets puts each piece back where it sat in the full-size layout.
		image.setPosition(backWindows.offsetX, backWindows.offsetY);
		image.setTouchable(Touchable.disabled);
		backGroup.addActor(image);
		// The helicopter is built only while its pick-up event is unsaved. Once picked, it is gone
		// the next time this stage is constructed.
		if (!GameProgress.findEvent("pick_helicopter")) {
			user_data = new UserData();
			user_data.addHitDestiny("hit", new Vector2(1240.0f, 450.0f));
			AtlasRegion helicopter = atlas.findRegion("studio_helicopter");
			image = new Image(helicopter);
			image.setName(HELICOPTER_KEY);
			image.setPosition(helicopter.offsetX, helicopter.offsetY);
			image.setUserObject(user_data);
			backGroup.addActor(image);
		}
		user_data = new UserData();
		user_data.addHitDestiny("hit", new Vector2(1500.0f, 370.0f));
		Actor worktable = new Actor();
		worktable.setName(WORKTABLE_KEY);
		worktable.setBounds(1550.0f, 550.0f, 500.0f, 250.0f);
		worktable.setUserObject(user_data);
		backGroup.addActor(worktable);
		user_data = new UserData();
		user_data.addHitDestiny("hit", new Vector2(2150.0f, 320.0f));
		AtlasRegion todolist = atlas.findRegion("studio_todolist");
		image = new Image(todolist);
		image.setName(TODO_KEY);
		image.setPosition(todolist.offsetX, todolist.offsetY);
		image.setUserObject(user_data);
		backGroup.addActor(image);
		addActor(backGroup);
	}

	/**
	 * The kid shares this group with the stage, easel and paint table. Each of these carries a
	 * yZIndexOffset in its UserData: 50 for the stage and 25 for the other two.
	 */
	private void createOrderElements() {
		UserData user_data;
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/studio_elements.atlas");
		Group zGroup = new Group();
		zGroup.setName("zgroup");
		// mKidActor must already exist here, so createKelvin has to run before createElements in
		// the constructor.
		zGroup.addActor(this.mKidActor);
		user_data = new UserData();
		user_data.yZIndexOffset = 50.0f;
		AtlasRegion stage = atlas.findRegion("studio_stage");
		Image image = new Image(stage);
		image.setPosition(stage.offsetX, stage.offsetY);
		image.setTouchable(Touchable.disabled);
		image.setUserObject(user_data);
		zGroup.addActor(image);
		user_data = new UserData();
		user_data.yZIndexOffset = 25.0f;
		AtlasRegion easel = atlas.findRegion("studio_easel");
		image = new Image(easel);
		image.setPosition(easel.offsetX, easel.offsetY);
		image.setTouchable(Touchable.disabled);
		image.setUserObject(user_data);
		zGroup.addActor(image);
		user_data = new UserData();
		user_data.yZIndexOffset = 25.0f;
		user_data.addHitDestiny("hit", new Vector2(1110.0f, 130.0f));
		AtlasRegion paintTable = atlas.findRegion("studio_paintstable");
		image = new Image(paintTable);
		image.setName(PAINT_TABLE_KEY);
		image.setPosition(paintTable.offsetX, paintTable.offsetY);
		image.setUserObject(user_data);
		zGroup.addActor(image);
		addActor(zGroup);
	}

	/**
	 * These elements draw above the kid. Plans and extension arm are built only while their
	 * pick-up events are unsaved.
	 */
	private void createFrontElements() {
		UserData user_data;
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/studio_elements.atlas");
		Group frontGroup = new Group();
		frontGroup.setName("frontgroup");
		AtlasRegion desktop = atlas.findRegion("studio_frontdesk");
		Image image = new Image(desktop);
		image.setPosition(desktop.offsetX, desktop.offsetY);
		image.setTouchable(Touchable.disabled);
		frontGroup.addActor(image);
		if (!GameProgress.findEvent("pick_plans")) {
			user_data = new UserData();
			user_data.addHitDestiny("hit", new Vector2(1650.0f, 100.0f));
			AtlasRegion plans = atlas.findRegion("studio_manual");
			image = new Image(plans);
			image.setName(PLANS_KEY);
			image.setPosition(plans.offsetX, plans.offsetY);
			image.setUserObject(user_data);
			frontGroup.addActor(image);
		}
		AtlasRegion deskBox = atlas.findRegion("studio_frontbox");
		image = new Image(deskBox);
		image.setPosition(deskBox.offsetX, deskBox.offsetY);
		image.setTouchable(Touchable.disabled);
		frontGroup.addActor(image);
		if (!GameProgress.findEvent("pick_extension_arm")) {
			user_data = new UserData();
			user_data.addHitDestiny("hit", new Vector2(2150.0f, 150.0f));
			AtlasRegion extArm = atlas.findRegion("studio_extarm");
			image = new Image(extArm);
			image.setName(ARM_KEY);
			image.setPosition(extArm.offsetX, extArm.offsetY);
			image.setUserObject(user_data);
			frontGroup.addActor(image);
		}
		user_data = new UserData();
		user_data.addHitDestiny("hit", new Vector2(1200.0f, 50.0f));
		Actor painting = new Actor();
		painting.setName(PAINTING_KEY);
		painting.setBounds(1280.0f, 50.0f, 400.0f, 150.0f);
		painting.setUserObject(user_data);
		frontGroup.addActor(painting);
		AtlasRegion frontBoxDesk = atlas.findRegion("studio_deskbox");
		image = new Image(frontBoxDesk);
		image.setPosition(frontBoxDesk.offsetX, frontBoxDesk.offsetY);
		image.setTouchable(Touchable.disabled);
		frontGroup.addActor(image);
		addActor(frontGroup);
	}

	/**
	 * The call order fixes the layering: back elements sit under the kid's group, and front
	 * elements cover it.
	 */
	private void createElements() {
		createBackElements();
		createOrderElements();
		createFrontElements();
	}

	private void createTalkCallbacks() {
		mTalkCallback = new Callback<Line>() {
			@Override
			public void onCallback(Line l) {
				if (l.eventName != null) {
					// ClassReflection.getMethod finds only public methods, which is why prepare
					// and showBasement are public. The invoked method takes no arguments, and any
					// reflection failure is printed while the line still plays.
					try {
						// Dialogue lines can trigger a stage method by name
						ClassReflection.getMethod(StudioStage.class, l.eventName).invoke(StudioStage.this);
					} catch (ReflectionException e) {
						e.printStackTrace();
					}
				}
				// The mouth animation runs only for lines spoken by "kelvin" that have a nonzero
				// talkTime.
				if (l.talkTime != 0.0f && "kelvin".equals(l.actor)) {
					StudioStage.this.mKidActor.talk(l.talkTime, l.flip);
				}
			}
		};
		mCancelTalkCallback = new Callback<PairLine>() {
			@Override
			public void onCallback(PairLine data) {
				// Talking stops only when the current line is the kid's and the next line is
				// missing or belongs to someone else. Consecutive kid lines therefore keep one
				// animation going.
				if (!"kelvin".equals(data.actualLine.actor)) {
					return;
				}
				if (data.nextLine == null || !"kelvin".equals(data.nextLine.actor)) {
					StudioStage.this.mKidActor.stopTalk();
				}
			}
		};
	}

	public void prepare() {
		this.mKidActor.lookToSide(490.0f, 470.0f, true);
	}

	@Override
	public void onShow(String from_stage, String extra) {
		super.onShow(from_stage, extra);
		// showBasement moves this root by (-displacement, 1363) during the transition, so the
		// offset is reset to origin on every show.
		getRoot().setPosition(0.0f, 0.0f);
		mPointerState = PointerState.ENABLED;
		if ("davinci.basement".equals(from_stage)) {
			this.mKidActor.lookToSide(490.0f, 470.0f, true);
		}
		// Coming back from the basement skips restarting the ambience, because onHide never
		// stopped it in that direction.
		if (!"davinci.basement".equals(from_stage)) {
			AudioPlayer.getInstance().playMusic("mfx/amb_general", AudioPlayer.MFXType.AMBIENCE, 0.5f);
		}
	}

	@Override
	public void onHide(String to_stage) {
		super.onHide(to_stage);
		// Going to the basement restores what getIntoStairs changed: the red block comes back and
		// the kid returns to zgroup from the passageway group. The early return leaves the
		// ambience playing.
		if ("davinci.basement".equals(to_stage)) {
			getPathsMap().addBlockColor(Color.RED);
			((Group) getRoot().findActor("zgroup")).addActor(this.mKidActor);
			return;
		}
		AudioPlayer.getInstance().stopMusic("mfx/amb_general", 0.5f);
	}

	@Override
	public void eventExitZone(ColorZone zone) {
		super.eventExitZone(zone);
		// A single tap on the blue exit plays the walk into the stairs, which ends in the sliding
		// transition.
		if (zone == ColorZone.BLUE) {
			getIntoStairs();
		}
	}

	@Override
	public void eventExitZoneDoubleTap(ColorZone zone) {
		super.eventExitZoneDoubleTap(zone);
		// A double tap skips the walk and fades straight to the basement, leaving the red block
		// and the kid's group untouched.
		if (zone == ColorZone.BLUE) {
			StageManager.getInstance().changeToStageFade("davinci.basement");
		}
	}

	private void getIntoStairs() {
		// The pointer stays hidden for the rest of the exit. Nothing in this method or
		// showBasement re-enables it.
		mPointerState = PointerState.HIDDEN;
		getPathsMap().removeBlockColor(Color.RED);
		((Group) getRoot().findActor(PASSAGEWAYGROUP_KEY)).addActor(this.mKidActor);
		moveKelvinTo(190.0f, 220.0f, new Callback<Void>() {
			@Override
			public void onCallback(Void kelvin) {
				StudioStage.this.mKidActor.setSideAnimation("duck-2", false, null);
				StudioStage.this.showBasement();
			}
		});
	}

	/**
	 * The first clamp keeps the reference x of 1400 at least half a viewport from either stage
	 * edge. The second clamp does the same for the current camera x. With a 1280 viewport, a stage
	 * width of 4000 and camera x 2000, the reference stays 1400, the camera value stays 2000, and
	 * the displacement is -600. The basement root starts at (-600, -1363) and both roots move by
	 * (600, 1363) over 3 s, leaving the basement at the origin.
	 */
	public void showBasement() {
		// Place the basement right below the studio and slide both stages up together
		float kidRefPosition = MathUtils.clamp(1400.0f, getCamera().viewportWidth / 2.0f,
				getStageWidth() - (getCamera().viewportWidth / 2.0f));
		float stageDisplacement = kidRefPosition
				- MathUtils.clamp(getCamera().position.x, getCamera().viewportWidth / 2.0f,
						getStageWidth() - (getCamera().viewportWidth / 2.0f));
		GameStage basementStage = StageManager.getInstance().getStage("davinci.basement");
		basementStage.getRoot().setPosition(stageDisplacement, -1363.0f);
		((BasementStage) basementStage).prepare();
		// Two separate Action instances are needed, because a scene2d Action can run on only one
		// actor at a time.
		Action showAction = Actions.moveBy(-stageDisplacement, 1363.0f, 3.0f);
		Action hideAction = Actions.moveBy(-stageDisplacement, 1363.0f, 3.0f);
		StageManager.getInstance().makeTransition(this, hideAction, basementStage, showAction);
	}

	@Override
	public void eventHit(Actor hit_actor) {
		super.eventHit(hit_actor);
		// Names that match none of these keys get only the base-class handling.
		if (HELICOPTER_KEY.equals(hit_actor.getName())) {
			hitHelicopter(hit_actor);
		} else if (WORKTABLE_KEY.equals(hit_actor.getName())) {
			hitWorkTable();
		} else if (ARM_KEY.equals(hit_actor.getName())) {
			hitExtensionArm(hit_actor);
		} else if (PLANS_KEY.equals(hit_actor.getName())) {
			hitPlans(hit_actor);
		} else if (PAINTING_KEY.equals(hit_actor.getName())) {
			hitPainting();
		} else if (TODO_KEY.equals(hit_actor.getName())) {
			hitTodoList();
		} else if (PAINT_TABLE_KEY.equals(hit_actor.getName())) {
			hitPaintTable();
		} else if (PORTRAIT_KEY.equals(hit_actor.getName())) {
			hitPortrait();
		}
	}

	@Override
	public void eventUse(Actor item, Actor target) {
		super.eventUse(item, target);
		// Only eggs and poster have special handling on the paint table. Every other item/target
		// pair falls through to stageEventUse.
		if (PAINT_TABLE_KEY.equals(target.getName()) && "eggs".equals(item.getName())) {
			useEggsOnPaintTable();
		} else if (PAINT_TABLE_KEY.equals(target.getName()) && "poster".equals(item.getName())) {
			startTalking("use.painting.painttable");
		} else {
			stageEventUse(item, target);
		}
	}

	private void hitHelicopter(Actor hit_actor) {
		// Input stays hidden until the pick-up callback runs. Saving "pick_helicopter" there stops
		// createBackElements from building the helicopter again.
		mPointerState = PointerState.HIDDEN;
		this.mKidActor.pickingUp(hit_actor, true, new Vector2(-5.0f, 20.0f), new Callback<Void>() {
			@Override
			public void onCallback(Void kelvin) {
				StudioStage.this.startTalking("hit.helicopter");
				Backpack.getInstance().add("helicopter");
				GameProgress.saveEvent("pick_helicopter");
				GameStage.mPointerState = PointerState.ENABLED;
			}
		});
	}

	private void hitWorkTable() {
		startTalking("hit.worktable");
	}

	private void hitExtensionArm(Actor hit_actor) {
		final Actor actor = hit_actor;
		// Half a second into the pick-up, the item moves from frontgroup to backgroup. Backgroup
		// draws under zgroup, so the kid is then drawn over the item.
		addAction(Actions.delay(0.5f, Actions.run(new Runnable() {
			@Override
			public void run() {
				((Group) StudioStage.this.getRoot().findActor("backgroup")).addActor(actor);
			}
		})));
		mPointerState = PointerState.HIDDEN;
		this.mKidActor.pickingUpDown(hit_actor, true, new Vector2(0.0f, -35.0f), new Callback<Void>() {
			@Override
			public void onCallback(Void kelvin) {
				StudioStage.this.startTalking("hit.arm");
				Backpack.getInstance().add("ext-arm");
				GameProgress.saveEvent("pick_extension_arm");
				GameStage.mPointerState = PointerState.ENABLED;
			}
		});
	}

	private void hitPlans(Actor hit_actor) {
		final Actor actor = hit_actor;
		addAction(Actions.delay(0.5f, Actions.run(new Runnable() {
			@Override
			public void run() {
				((Group) StudioStage.this.getRoot().findActor("backgroup")).addActor(actor);
			}
		})));
		mPointerState = PointerState.HIDDEN;
		this.mKidActor.pickingUpDown(hit_actor, true, new Vector2(10.0f, -25.0f), new Callback<Void>() {
			@Override
			public void onCallback(Void kelvin) {
				StudioStage.this.startTalking("hit.plans");
				Backpack.getInstance().add("plans");
				GameProgress.saveEvent("pick_plans");
				GameStage.mPointerState = PointerState.ENABLED;
			}
		});
	}

	private void hitPainting() {
		// Once the poster has been taken, the painting gives a different line and plays no
		// animation.
		if (GameProgress.findEvent("pick_poster")) {
			startTalking("hit.painting.have");
			return;
		}
		mPointerState = PointerState.HIDDEN;
		this.mKidActor.setSideAnimation("picking-up-poster", true, new Callback<String>() {
			@Override
			public void onCallback(String event) {
				// Only the "complete" animation event grants the poster and re-enables input.
				// Other events from the animation are ignored.
				if ("complete".equals(event)) {
					StudioStage.this.startTalking("hit.painting");
					Backpack.getInstance().add("poster");
					GameProgress.saveEvent("pick_poster");
					GameStage.mPointerState = PointerState.ENABLED;
				}
			}
		});
	}

	private void hitTodoList() {
		startTalking("hit.todolist");
	}

	private void hitPaintTable() {
		startTalking("hit.painttable");
	}

	private void hitPortrait() {
		startTalking("hit.portrait");
	}

	private void useEggsOnPaintTable() {
		// The pointer stays hidden for the whole 16 s painting sequence, and the egg swap happens
		// only when the delayed action fires.
		mPointerState = PointerState.HIDDEN;
		startTalking("use.eggs.painttable");
		// The first segment replaces the current animation. The next three are queued after it
		// with no extra delay.
		this.mKidActor.setSideAnimation("egg-paint", false, null);
		this.mKidActor.addSideAnimation("egg-paint2", false, 0.0f);
		this.mKidActor.addSideAnimation("egg-paint3", false, 0.0f);
		this.mKidActor.addSideAnimation("egg-paint4", false, 0.0f);
		addAction(Actions.delay(16.0f, Actions.run(new Runnable() {
			@Override
			public void run() {
				Backpack.getInstance().remove("eggs");
				Backpack.getInstance().add("eggs-color");
				GameProgress.saveEvent("paint_eggs");
				GameStage.mPointerState = PointerState.ENABLED;
			}
		})));
	}
}
