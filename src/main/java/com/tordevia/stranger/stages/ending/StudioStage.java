/*
 * Builds and runs one ending scene: a two-part background, tappable props split into a back and a
 * front group, the player character, the time machine and the dialogue callbacks. The constructor
 * sets map scales, blocks red areas of the paths map, places the character and then builds the
 * layers in draw order. Taps reach eventHit and item uses reach eventUse, and both pick a handler
 * by actor name. Most handlers hide the pointer, run an animation or a dialogue, update the
 * backpack and saved progress, and then re-enable the pointer. Saved events and an achievement
 * decide at construction whether the wheel, compass and drawer start hidden or revealed.
 */
package com.tordevia.stranger.stages.ending;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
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
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class StudioStage extends EndingStage {

	private static final String WHEEL_KEY = "wheel";
	private static final String COMPASS_KEY = "compass";
	private static final String COMPASS_SHADOW_KEY = "compass_shadow";
	private static final String PAINTINGS_KEY = "paintings";
	private static final String DRAWER_KEY = "drawer";

	public StudioStage () {
		super("ending.studio", "maps/map_ending_studio.png", "maps/map_ending_studio_shadow.png");
		// Four key/scale pairs are stored, and the 65 and 0 keys share the same 0.63 scale.
		mMapScales.put(120f, 0.83f);
		mMapScales.put(90f, 0.68f);
		mMapScales.put(65f, 0.63f);
		mMapScales.put(0f, 0.63f);
		// Red regions of the paths map are blocked; hitTimeMachine lifts this block only for the
		// final walk into the machine.
		getPathsMap().addBlockColor(Color.RED);
		createKelvin(1000f, 200f);
				
		createBackground();
		createElements();
		createTalkCallbacks();
	}	
		
	private void createBackground () {
		Group backgroupGroup = new Group();
		backgroupGroup.setTouchable(Touchable.disabled);
		// On mobile each background region is drawn at twice its size, and the stage width below
		// follows the scaled images.
		float newScale = Tools.isMobile() ? 2f : 1f;
		TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/bkg_studio_1.atlas");
		Image image = new Image(textureAtlas.findRegion("bkg_studio-1"));
		image.setSize(image.getWidth() * newScale, image.getHeight() * newScale);
		backgroupGroup.addActor(image);
		textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/bkg_studio_2.atlas");
		Image image2 = new Image(textureAtlas.findRegion("bkg_studio-2"));
		image2.setSize(image2.getWidth() * newScale, image2.getHeight() * newScale);
		// The second image starts at the first one's right edge, so the stage width becomes the
		// sum of both scaled widths.
		image2.setPosition(image.getRight(), 0);
		backgroupGroup.addActor(image2);
		setStageWidth(image2.getRight());
		addActor(backgroupGroup);
	}
	
	private void createElements () {
		Color screenColor = new Color(194/255f, 183/255f, 145/255f, 1.0f);		
		// Actors added later draw over earlier ones, so this call order gives the layering: back
		// props, then the character, then the machine, then the front props.
		createBackElements();
		createOrderElements();
		createTimeMachine(0.45f, 1900f, 150f, true, screenColor, "ending.lobby");
		createFrontElements();
	}
	
	private void createBackElements () {
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/studio_elements.atlas");
		
		Group backgroup = new Group();
		backgroup.setName("backgroup");
		
		TextureAtlas.AtlasRegion region = atlas.findRegion("studio_overwheelmachine");
		Image image = new Image(region);
		// The atlas region offsets put each trimmed image back at its place in the full scene
		// layout.
		image.setPosition(region.offsetX, region.offsetY);
		image.setTouchable(Touchable.disabled);
		backgroup.addActor(image);
		
		UserData udata = new UserData();
		// Each tappable actor carries a UserData with a "hit" destiny point; for the wheel it is
		// (535, 370).
		udata.addHitDestiny("hit", new Vector2(535, 370));
		region = atlas.findRegion("studio_wheel");
		Image wheel = new Image(region);
		wheel.setName(WHEEL_KEY);
		wheel.setPosition(region.offsetX, region.offsetY);
		wheel.setUserObject(udata);
		backgroup.addActor(wheel);
		
		udata = new UserData();
		udata.addHitDestiny("hit", new Vector2(1300, 50));
		// A plain Actor with no image serves only as a 400 by 150 tap area over the paintings.
		Actor paintings = new Actor();
		paintings.setName(PAINTINGS_KEY);
		paintings.setBounds(1280f, 50f, 400f, 150f);
		paintings.setUserObject(udata);
		backgroup.addActor(paintings);
				
		udata = new UserData();
		udata.addHitDestiny("hit", new Vector2(1600, 320));
		// The drawer starts fully transparent with its hotspot off, but it stays in the group and
		// can still receive hits.
		udata.hotspotOn = false;
		region = atlas.findRegion("studio_drawer");
		Image drawer = new Image(region);
		drawer.setName(DRAWER_KEY);
		drawer.setPosition(region.offsetX, region.offsetY);
		drawer.setUserObject(udata);
		drawer.setColor(Color.CLEAR);
		backgroup.addActor(drawer);

		
		udata = new UserData();
		udata.addHitDestiny("hit", new Vector2(1800, 150));
		Actor machineActor = new Actor();
		machineActor.setName("machine");
		// These bounds match the position (1900, 150) given to createTimeMachine, so the tap area
		// covers the machine.
		machineActor.setBounds(1900f, 150f, 350f, 650f);
		machineActor.setUserObject(udata);
		backgroup.addActor(machineActor);
		
		// Saved progress is restored here: a wheel that was already taken stays hidden.
		if (GameProgress.findEvent("pick_wheel")) {
			wheel.setVisible(false);
		}
		// Once the achievement exists, the drawer is shown opaque and made untouchable, so it
		// cannot be opened again.
		if (GameProgress.findAchievement(AchievementManager.Achivements.PICTURE_LUPIN)) {
			drawer.setColor(Color.WHITE);
			drawer.setTouchable(Touchable.disabled);
		}
		
		addActor(backgroup);
	}
	
	private void createOrderElements () {
		Group group = new Group();			
		// The character sits in its own group between the back and front layers.
		group.addActor(mKidActor);	
		addActor(group);
	}
	
	private void createFrontElements () {
		TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/studio_elements.atlas");
		
		Group frontgroup = new Group();
		frontgroup.setName("frontgroup");
			
		TextureAtlas.AtlasRegion region = atlas.findRegion("studio_frontdesk");
		Image image = new Image(region);
		image.setPosition(region.offsetX, region.offsetY);
		image.setTouchable(Touchable.disabled);
		frontgroup.addActor(image);
		
		region = atlas.findRegion("studio_manual");
		image = new Image(region);
		image.setPosition(region.offsetX, region.offsetY);
		image.setTouchable(Touchable.disabled);
		frontgroup.addActor(image);
		
		region = atlas.findRegion("studio_compass-shadow");
		Image compassShadow = new Image(region);
		compassShadow.setName(COMPASS_SHADOW_KEY);
		compassShadow.setPosition(region.offsetX, region.offsetY);
		compassShadow.setTouchable(Touchable.disabled);
		frontgroup.addActor(compassShadow);
		
		UserData udata = new UserData();
		udata.addHitDestiny("hit", new Vector2(1600, 100));
		region = atlas.findRegion("studio_compass");
		Image compass = new Image(region);
		compass.setName(COMPASS_KEY);
		compass.setPosition(region.offsetX, region.offsetY);
		compass.setUserObject(udata);
		frontgroup.addActor(compass);
		
		region = atlas.findRegion("studio_deskbox");
		image = new Image(region);
		image.setPosition(region.offsetX, region.offsetY);
		image.setTouchable(Touchable.disabled);
		frontgroup.addActor(image);
		
		// A compass that was already picked up is hidden together with its shadow.
		if (GameProgress.findEvent("pick_drafter")) {
			compassShadow.setVisible(false);
			compass.setVisible(false);
		}
		
		addActor(frontgroup);
	}
	
	private void createTalkCallbacks () {
		mTalkCallback = new Callback<Line>() {
			public void onCallback(Line value) {
				if (value.eventName != null) {
					try {
						// Only public methods, inherited ones included, are found by this lookup,
						// so a named event must be a public no-argument method. A lookup failure
						// is only printed, and the talk handling below still runs.
						Method eventMethod = ClassReflection.getMethod(StudioStage.class, value.eventName);
						eventMethod.invoke(StudioStage.this);
					} catch (ReflectionException e) {
						e.printStackTrace();
					}	
				}
				// A talkTime of 0 means no mouth animation; an actor other than the three listed
				// is ignored.
				if (value.talkTime != 0) {
					if ("kelvin".equals(value.actor)) {
						mKidActor.talk(value.talkTime, value.flip);
					} else if ("lise".equals(value.actor)) {
						HUDStage.getInstance().talkLise(value.talkTime);
					} else if ("lupin".equals(value.actor)) {
						mLupinMachine.talk(value.talkTime);
					}
				}
			}
		};
		mCancelTalkCallback = new Callback<PairLine>() {
			public void onCallback(PairLine value) {
				// A speaker's animation stops only when the next line belongs to someone else or
				// no line follows. For example, kelvin followed by kelvin keeps talking, while
				// kelvin followed by lise stops kelvin. Only the first matching branch runs.
				if ("kelvin".equals(value.actualLine.actor) && (value.nextLine == null || !"kelvin".equals(value.nextLine.actor))) {
					mKidActor.stopTalk();
				} else if ("lise".equals(value.actualLine.actor) && (value.nextLine == null || !"lise".equals(value.nextLine.actor))) {
					HUDStage.getInstance().stopTalkLise();
				} else if ("lupin".equals(value.actualLine.actor) && (value.nextLine == null || !"lupin".equals(value.nextLine.actor))) {
					mLupinMachine.stopTalk();
				}
			}
		};
	}
	
	@Override
	public void onShow (String data1, String saveData) {
		super.onShow(data1, saveData);
	
		// Music starts only when data1 is null; the timer is turned on in every case.
		mTimerOn = true;
		if (data1 == null)
			AudioPlayer.getInstance().playMusic("mfx/ending/ending_theme", 0.5f);
	}
	
	@Override
	public void eventHit (final Actor actor) {
		// The base class handles shared hit behaviour first, then the name picks this scene's
		// handler; names not listed do nothing more.
		super.eventHit(actor);
	
		if (WHEEL_KEY.equals(actor.getName())) {
			hitWheel();
		} else if (COMPASS_KEY.equals(actor.getName())) {
			hitCompass(actor);
		} else if ("machine".equals(actor.getName())) {
			hitTimeMachine();
		} else if (PAINTINGS_KEY.equals(actor.getName())) {
			hitPaintings();
		}else if (DRAWER_KEY.equals(actor.getName())) {
			hitDrawer();
		}
	}

	@Override
	public void eventUse (final Actor item, final Actor target) {
		super.eventUse(item, target);

		// Any item used on the paintings first resets the character to a static side pose, then
		// falls through to stageEventUse below.
		if (PAINTINGS_KEY.equals(target.getName()))
			mKidActor.setSideAnimation("static", true, null);

		// Only the cane on the wheel is handled here; every other item and target pair goes to
		// stageEventUse.
		if (WHEEL_KEY.equals(target.getName()) && "cane".equals(item.getName()))
			useCaneOnWheel();
		else
			stageEventUse(item, target);
	}
	
	private void hitWheel () {
		startTalking("hit.wheel");
	}
	
	private void hitCompass (final Actor actor) {
		// After half a second the shadow is hidden and the compass is moved into the back group.
		// addActor removes it from the front group, so it then draws behind the character.
		addAction(Actions.delay(0.5f, Actions.run(new Runnable() {
			public void run() {
				getRoot().findActor(COMPASS_SHADOW_KEY).setVisible(false);
				((Group)getRoot().findActor("backgroup")).addActor(actor);
			}
		})));
		
		// The pointer stays hidden until the pickup animation finishes. The callback then adds the
		// item and saves "pick_drafter", which hides the compass on later visits.
		mPointerState = PointerState.HIDDEN;
		startTalking("hit.drafter");
		mKidActor.pickingUpDown(actor, true, new Vector2(-10, 0), new Callback<Void>() {
			public void onCallback(Void value) {
				Backpack.getInstance().add("drafter");
				GameProgress.saveEvent("pick_drafter");
				mPointerState = PointerState.ENABLED;
			}
		});
	}
	
	private void useCaneOnWheel () {
		mPointerState = PointerState.HIDDEN;
		final Image wheel = (Image)getRoot().findActor(WHEEL_KEY);
		((Group)getRoot().findActor("frontgroup")).addActor(wheel);
		// Animation events drive the scene: two impact sounds, the wheel vanishing at
		// "interaction", and the inventory swap plus the saved event at "complete".
		mKidActor.setSideAnimation("cane-wheel", true, new Callback<String>() {
			public void onCallback(String event) {
				if ("sound-wheel-1".equals(event))
					AudioPlayer.getInstance().playSound("sfx/ending/wheel_impact_1");
				else if ("sound-wheel-2".equals(event))
					AudioPlayer.getInstance().playSound("sfx/ending/wheel_impact_2");
				else if ("interaction".equals(event))
					wheel.setVisible(false);
				else if ("complete".equals(event)) {
					startTalking("use.cane.wheel");
					Backpack.getInstance().add("wheel");
					Backpack.getInstance().remove("cane");
					GameProgress.saveEvent("pick_wheel");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}
	
	private void hitTimeMachine () {
		mPointerState = PointerState.HIDDEN;
		// The red block is lifted so the walk to (2050, 250) is not stopped by it. It is restored
		// on arrival, before the stage change.
		getPathsMap().removeBlockColor(Color.RED);
		moveMachineToBack();
		moveKelvinTo(2050, 250, new Callback<Void>() {
			public void onCallback(Void value) {
				getPathsMap().addBlockColor(Color.RED);
				changeStage("walk");
			}
		});
	}

	private void hitPaintings () {
		mKidActor.setSideAnimation("static", true, null);
		startTalking("hit.paintings");
	}
	
	private void hitDrawer () {
		mPointerState = PointerState.HIDDEN;
		// The drawer becomes visible and untouchable at the "interaction" frame. At "complete" the
		// hidden picture scene opens.
		mKidActor.setBackAnimation("giving", new Callback<String>() {
			public void onCallback(String event) {
				if ("interaction".equals(event)) {
					Image drawer = (Image)getRoot().findActor(DRAWER_KEY);
					drawer.setColor(Color.WHITE);
					drawer.setTouchable(Touchable.disabled);
				} else if ("complete".equals(event)) {
					showHiddenPicture();
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}
	
	/**
	 * Public, so a dialogue line can also call it by name through the reflective talk callback. It
	 * switches with a fade to the "ending.picture" stage.
	 */
	public void showHiddenPicture () {
		StageManager.getInstance().changeToStageFade("ending.picture");
	}

	
}
