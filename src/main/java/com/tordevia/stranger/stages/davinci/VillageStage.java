/*
 * Builds and runs the village scene of the DaVinci chapter. The constructor lays out the
 * background strips, the back, order and front element groups, the parallax overlays and the
 * dialogue callbacks. Progress events saved in GameProgress decide how the scene looks when it is
 * built and shown, and which scripted sequence runs: "show_init", "show_deliverman", "use_key",
 * "use_valid_code" and "use_sheets". Each cutscene sets the pointer to HIDDEN, then chains scene2d
 * delay actions, spine animation callbacks and movement callbacks, and sets the pointer back to
 * ENABLED at its end. Taps and item uses arrive through eventHit and eventUse, which dispatch on
 * actor names. Exit zones switch to neighbouring stages through StageManager.
 */
package com.tordevia.stranger.stages.davinci;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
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
import com.tordevia.stranger.ui.davinci.DelivermanActor;
import com.tordevia.stranger.ui.davinci.HelperActor;
import com.tordevia.stranger.ui.davinci.HenriqueActor;
import com.tordevia.stranger.ui.davinci.WouterActor;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class VillageStage extends DaVinciStage {

    /**
     * These keys are the actor names that eventHit and eventUse compare against. An actor is only
     * dispatched if it was given one of these names with setName.
     */
    private static final String DOOR_KEY = "basementdoor";
    private static final String VITRUVIAN_KEY = "vitruvian";
    public static final String BLACKSMITH_KEY = "blacksmith";
    public static final String STORE_SIGN_KEY = "storesign";
    public static final String CART_KEY = "cart";
    private static final String CART_TOP_KEY = "carttop";

    /**
     * Written only by eventZone. It is true while the latest zone reported is RED, which is the
     * store exit zone. useSheets on the kid requires it, so the sheets can only be used from that
     * spot.
     */
    private boolean mInTrojanZone;

    /**
     * The basement door spine is animated by most sequences in this class. It is registered in
     * mDisposeList together with the three character actors.
     */
    public SpineActor mDoorSpine;
    public HelperActor mHelperActor;
    public WouterActor mWouterActor;
    public HenriqueActor mHenriqueActor;

    public VillageStage() {
        // Passes the stage name and three map image paths to DaVinciStage: the map, its shadow
        // variant and its exits variant.
        super("davinci.village", "maps/map_davinci_village.png",
            "maps/map_davinci_village_shadow.png", "maps/map_davinci_village_exits.png");
        
        mMapScales.put(120F, 0.7F);
        mMapScales.put(80F, 0.5F);
        mMapScales.put(0F, 0.5F);
        // Each exit colour maps to a target stage name, an arrival point and a walk animation. The
        // actual stage change happens in eventExitZone. YELLOW is added only in onShow, and only
        // once "use_sheets" has been saved.
        mExitData.put(ColorZone.GREEN, new ZoneData("stage.river", new Vector2(500, 400), "walk_left"));
        mExitData.put(ColorZone.RED, new ZoneData("stage.store", new Vector2(4430, 500), "walk_right"));
        mExitData.put(ColorZone.BLUE, new ZoneData("stage.cemetery", new Vector2(4800, 280), "walk_right"));

        // The kid is created before createElements, because createOrderElements adds mKidActor to
        // its group.
        createKelvin(900, 200);

        // The background must come first. It is the first actor added, so it is drawn behind
        // everything else. It also sets the stage width that createOvers reads through
        // getStageWidth.
        createBackground();
        createElements();
        createOvers();
        createTalkCallbacks();
    }

    private void createBackground() {
        Image bg;
        float scaleX;

        Group bgGroup = new Group();
        bgGroup.setTouchable(Touchable.disabled);

        // On mobile every strip is scaled by two in both directions. For example, a
        // 2000-pixel-wide region becomes 4000 pixels wide, and the stage width doubles with it.
        if (!Tools.isMobile()) {
            scaleX = 1f;
        } else {
            scaleX = 2f;
        }

        TextureAtlas bk1Atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_village_1.atlas");
        bg = new Image(bk1Atlas.findRegion("bkg_village-1"));
        bg.setSize(bg.getWidth() * scaleX, bg.getHeight() * scaleX);
        bgGroup.addActor(bg);

        TextureAtlas bk2Atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_village_2.atlas");
        bg = new Image(bk2Atlas.findRegion("bkg_village-2"));
        bg.setSize(bg.getWidth() * scaleX, bg.getHeight() * scaleX);
        // peek returns the child added last. Each strip therefore starts at the right edge of the
        // previous one, which lays the three strips end to end from x = 0.
        bg.setPosition(bgGroup.getChildren().peek().getRight(), 0);
        bgGroup.addActor(bg);
        
        TextureAtlas bk3Atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_village_3.atlas");
        bg = new Image(bk3Atlas.findRegion("bkg_village-3"));
        bg.setSize(bg.getWidth() * scaleX, bg.getHeight() * scaleX);
        bg.setPosition(bgGroup.getChildren().peek().getRight(), 0);
        bgGroup.addActor(bg);

        // The stage width is the right edge of the third strip, which equals the sum of the three
        // scaled strip widths.
        setStageWidth(bgGroup.getChildren().peek().getRight());

        addActor(bgGroup);
    }

    private void createBackElements() {
        TextureAtlas ele = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/village_elements.atlas");
        TextureAtlas doorsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/doors.atlas");
        TextureAtlas.AtlasRegion region;
        Image img;
        UserData userData;
        Group backGroup;

        backGroup = new Group();
        backGroup.setName("backgroup");

        // The vitruvian zone has two destinies, one keyed "hit" and one keyed "key", placed 50
        // pixels apart on x.
        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(1230, 400));
        userData.addHitDestiny("key", new Vector2(1180, 400));
        userData.hotspotOffset.set(10, -5);

        region = ele.findRegion("village_vitruvianzone");
        img = new Image(region);
        img.setName(VITRUVIAN_KEY);
        img.setPosition(region.offsetX, region.offsetY);
        // Color.CLEAR makes the image invisible, but it keeps the default touchable state. The
        // region therefore works as a hidden tap area named VITRUVIAN_KEY.
        img.setColor(Color.CLEAR);
        img.setUserObject(userData);
        backGroup.addActor(img);

        mHelperActor = new HelperActor();
        mHelperActor.setTouchable(Touchable.disabled);
        backGroup.addActor(mHelperActor);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(1170, 400));
        userData.hotspotOffset.set(-75, 200);

        mDoorSpine = new SpineActor("spine/davinci/door-basement.skel", "static-closed", 1f, true, doorsAtlas);
        mDoorSpine.setName(DOOR_KEY);
        mDoorSpine.setPosition(1316, 413);
        mDoorSpine.setUserObject(userData);
        // Receives the spine event names of the door animation and plays the open or close sound
        // for "sound-open" or "sound-close". Any other event name is ignored.
        mDoorSpine.addListener(new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("sound-open".equals(data)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/door-open-1");
                } else if ("sound-close".equals(data)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/door-close-1");
                }
            }
        });
        // The door is added after the helper, so it is drawn over the helper. The overdoor image
        // that follows is drawn over both of them.
        backGroup.addActor(mDoorSpine);

        region = ele.findRegion("village_overdoor");
        img = new Image(region);
        img.setPosition(region.offsetX, region.offsetY);
        img.setTouchable(Touchable.disabled);
        backGroup.addActor(img);

        mWouterActor = new WouterActor();
        backGroup.addActor(mWouterActor);

        mHenriqueActor = new HenriqueActor();
        backGroup.addActor(mHenriqueActor);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(3560, 520));

        // A bare Actor draws nothing. Its 300 by 300 bounds serve only as a tap area, and eventHit
        // recognises it by name.
        Actor actor = new Actor();
        actor.setName(BLACKSMITH_KEY);
        actor.setBounds(3640, 600, 300, 300);
        actor.setUserObject(userData);
        backGroup.addActor(actor);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(4100, 490));

        actor = new Actor();
        actor.setName(STORE_SIGN_KEY);
        actor.setBounds(4200, 700, 150, 150);
        actor.setUserObject(userData);
        backGroup.addActor(actor);

        // The scene depends on progress at build time. With a valid code but no sheets used, the
        // cart is placed and BLUE is blocked in the paths map. Once the sheets are used, the door
        // starts open and the helper is removed. Without "use_valid_code", the door keeps its
        // static-closed animation and the helper stays.
        if (GameProgress.findEvent("use_valid_code")) {
            if (!GameProgress.findEvent("use_sheets")) {
                mHelperActor.createCartOnStage();
                getPathsMap().addBlockColor(Color.BLUE);
            } else {
                mDoorSpine.setAnimation("static-open", true);
                mHelperActor.remove();
            }
        }

        addActor(backGroup);
    }

    private void createOrderElements() {
        TextureAtlas ele = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/village_elements.atlas");
        TextureAtlas.AtlasRegion region;
        Image img;
        UserData userData;

        Group orderGroup = new Group();

        userData = new UserData();
        // The tent carries a yZIndexOffset of 50. It shares this group with mKidActor.
        userData.yZIndexOffset = 50;

        region = ele.findRegion("village_tent");
        img = new Image(region);
        img.setPosition(region.offsetX, region.offsetY);
        img.setTouchable(Touchable.disabled);
        img.setUserObject(userData);
        orderGroup.addActor(img);

        orderGroup.addActor(mKidActor);

        addActor(orderGroup);
    }

    private void createFrontElements() {
        Image img;
        TextureAtlas.AtlasRegion region;
        TextureAtlas ele = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/village_elements.atlas");
        Group frontGroup;

        frontGroup = new Group();
        frontGroup.setName("frontgroup");

        region = ele.findRegion("village_carttop");
        img = new Image(region);
        // The cart top starts hidden. hideOnCart looks it up by the literal name "carttop" and
        // shows it. This group is added after the order group, so the cart top is drawn over the
        // kid while he climbs in.
        img.setName(CART_TOP_KEY);
        img.setPosition(region.offsetX, region.offsetY);
        img.setTouchable(Touchable.disabled);
        img.setVisible(false);
        frontGroup.addActor(img);

        region = ele.findRegion("village_standover");
        img = new Image(region);
        img.setPosition(region.offsetX, region.offsetY);
        img.setTouchable(Touchable.disabled);
        frontGroup.addActor(img);

        addActor(frontGroup);
    }

    private void createElements() {
        createBackElements();
        createOrderElements();
        createFrontElements();

        // The tardis spines from showInitAnimation are added to the same dispose list later.
        mDisposeList.addAll(mDoorSpine, mHelperActor, mWouterActor, mHenriqueActor);
    }

    private void createOvers() {
        Image img;
        TextureAtlas ele = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/village_elements.atlas");
        Group store1Group = new Group();

        // For example, with a viewport 1280 wide, the left overlay starts at 640 + 2500 = 3140.
        float overPos = getWidth() / 2 + 2500;

        img = new ParallaxImage(ele.findRegion("village_overleft"), 2, 1);
        img.setPosition(overPos, 0);
        img.setTouchable(Touchable.disabled);

        store1Group.addActor(img);

        img = new ParallaxImage(ele.findRegion("village_overright"), 2, 1);
        // Puts the right overlay's right edge half a viewport short of twice the stage width. For
        // example, a stage width of 6000, a viewport of 1280 and an image 800 wide give 12000 -
        // 640 - 800 = 10560.
        img.setPosition(getStageWidth() * 2 - getWidth() / 2 - img.getWidth(), 0);
        img.setTouchable(Touchable.disabled);

        store1Group.addActor(img);

        addActor(store1Group);
    }

    private void createTalkCallbacks() {
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line line) {
                // A dialogue line can name a no-argument method of this class, which is looked up
                // and invoked by reflection before any talk animation starts. If the lookup or the
                // call fails, the stack trace is printed and the talk handling below still runs.
                if (line.eventName != null) {
                    try {
                        ClassReflection.getMethod(VillageStage.class, line.eventName).invoke(VillageStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }
                // A talkTime of 0 skips the mouth animation. The speaker string picks the actor.
                // Lines with the speaker "blacksmith" go to mWouterActor, and lines with the
                // speaker "costumer" go to mHenriqueActor. Any other speaker gets no animation.
                if (line.talkTime != 0) {
                    if ("kelvin".equals(line.actor)) {
                        mKidActor.talk(line.talkTime, line.flip);
                    } else if ("lise".equals(line.actor)) {
                        HUDStage.getInstance().talkLise(line.talkTime);
                    } else if (BLACKSMITH_KEY.equals(line.actor)) {
                        mWouterActor.talk(line.talkTime);
                    } else if ("costumer".equals(line.actor)) {
                        mHenriqueActor.talk(line.talkTime);
                    }
                }
            }
        };

        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine line) {
                // Talking stops only when the next line is null or belongs to another speaker.
                // This way consecutive lines by one speaker keep one continuous talk animation.
                if ("kelvin".equals(line.actualLine.actor)) {
                    if (line.nextLine == null || !"kelvin".equals(line.nextLine.actor)) {
                        mKidActor.stopTalk();
                    }
                } else if ("lise".equals(line.actualLine.actor)) {
                    if (line.nextLine == null || !"lise".equals(line.nextLine.actor)) {
                        HUDStage.getInstance().stopTalkLise();
                    }
                } else if (BLACKSMITH_KEY.equals(line.actualLine.actor)) {
                    if  (line.nextLine == null || !BLACKSMITH_KEY.equals(line.nextLine.actor)) {
                        mWouterActor.stopTalk();
                    }
                } else if ("costumer".equals(line.actualLine.actor)) {
                    if  (line.nextLine == null || !"costumer".equals(line.nextLine.actor)) {
                        mHenriqueActor.stopTalk();
                    }
                }
            }
        };
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Every frame, the surround music for the village theme is updated with the kid's x
        // position. The four numeric arguments are passed unchanged.
        AudioPlayer
            .getInstance()
            .updateSurroundMusic("mfx/davinci/village_theme", mKidActor.getX(),
                3000, 2500, 3000, 2000);
    }

    @Override
    public void onShow(String oldScreen, String prevScreen) {
        super.onShow(oldScreen, prevScreen);

        AudioPlayer.getInstance().playSurroundMusic("mfx/davinci/village_theme");
        AudioPlayer.getInstance().playMusic("mfx/davinci/amb_cricketsnight", AudioPlayer.MFXType.AMBIENCE, 0.5f);

        // The intro plays on a first entry with no previous screen while "show_init" is unsaved.
        // "show_init" is only saved after returning from the bar, so the intro replays until then.
        // The return also skips the "use_sheets" check below.
        if (oldScreen == null && !GameProgress.findEvent("show_init")) {
            showInitAnimation();
            return;
        } else if ("davinci.vitruvian".equals(oldScreen)) {
            onShowFromVitruvian();
        } else if ("davinci.river".equals(oldScreen)) {
            mKidActor.lookToSide(550, 450, true);
        } else if ("davinci.store".equals(oldScreen)) {
            mKidActor.lookToSide(4430, 500, false);
        } else if ("davinci.cemetery".equals(oldScreen)) {
            mKidActor.lookToSide(4800, 280, false);
        } else if ("davinci.basement".equals(oldScreen)) {
            // Coming back from the basement brings back the kid's shadow, which hideOnCart turned
            // off with the spine event "shadow-off".
            mKidActor.showShadow();
            mKidActor.lookToSide(1180, 380, false);
        } else if ("davinci.bar".equals(oldScreen)){
            showIntroCommunication();
        }

        // After the sheets are used, the door stops reacting to taps and the YELLOW zone becomes
        // an exit to the basement. This runs on every show except the intro path.
        if (GameProgress.findEvent("use_sheets")) {
            mDoorSpine.setTouchable(Touchable.disabled);
            mExitData.put(ColorZone.YELLOW, new ZoneData("stage.basement", new Vector2(1170, 400), "walk_right"));
        }
    }

    @Override
    public void onHide(String nextScreen) {
        super.onHide(nextScreen);
        // The theme is paused and the ambience is stopped, each with 0.5 as the last argument.
        AudioPlayer.getInstance().pauseMusic("mfx/davinci/village_theme", 0.5f);
        AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_cricketsnight", 0.5f);
    }
    
    @Override
    public void eventExitZone(ColorZone zoneColor) {
        super.eventExitZone(zoneColor);

        if (zoneColor == ColorZone.GREEN) {
            StageManager.getInstance().changeToStageFade("davinci.river");
        } else if (zoneColor == ColorZone.RED) {
            StageManager.getInstance().changeToStageFade("davinci.store");
        } else if (zoneColor == ColorZone.BLUE) {
            StageManager.getInstance().changeToStageFade("davinci.cemetery");
        } else if (zoneColor == ColorZone.YELLOW) {
            StageManager.getInstance().changeToStageFade("davinci.basement");
        }
    }

    @Override
    public void eventExitZoneDoubleTap(ColorZone zoneColor) {
        // A double tap on an exit zone behaves exactly like a single entry into it.
        eventExitZone(zoneColor);
    }

    @Override
    public void eventZone(ColorZone zoneColor) {
        super.eventZone(zoneColor);

        // Every zone event overwrites the flag, so leaving RED for any other colour clears it.
        mInTrojanZone = zoneColor == ColorZone.RED;
    }

    @Override
    public void eventHit(Actor target) {
        super.eventHit(target);

        // Names that match none of these keys get only the base class handling from
        // super.eventHit.
        if (DOOR_KEY.equals(target.getName())) {
            hitDoor();
        } else if (VITRUVIAN_KEY.equals(target.getName())) {
            hitVitruvian();
        } else if (CART_KEY.equals(target.getName())) {
            hitCart();
        } else if (BLACKSMITH_KEY.equals(target.getName())) {
            hitBlacksmith();
        } else if (STORE_SIGN_KEY.equals(target.getName())) {
            hitStoreSign();
        }
    }

    @Override
    public void eventUse(Actor item, Actor target) {
        super.eventUse(item, target);

        if ("kid".equals(target.getName())
                && "sheet".equals(item.getName())) {
            // Using the sheets on the kid starts the cart sequence only inside the RED zone and
            // after a valid code. In every other case it plays a refusal line.
            if (mInTrojanZone && GameProgress.findEvent("use_valid_code")) {
                walkToUseSheets();
            } else {
                startTalking("use.sheet.kelvin");
            }
        } else if (CART_KEY.equals(target.getName())
                && "sheet".equals(item.getName())) {
            useSheetsOnCart();
        } else if (VITRUVIAN_KEY.equals(target.getName())
                && "key".equals(item.getName())) {
            useKeyOnVitruvian();
        } else if (DOOR_KEY.equals(target.getName())
                && "key".equals(item.getName())) {
            startTalking("use.key.basementdoor");
        } else {
            // Any item and target pair not handled here falls through to the shared handler.
            stageEventUse(item, target);
        }
    }

    private void showInitAnimation() {
        // The pointer stays hidden through the whole intro. showIntroCommunication enables it
        // again after the bar stage sends the player back.
        mPointerState = PointerState.HIDDEN;

        HUDStage.getInstance().showTitle(LanguagesManager.getInstance().getString("location.davinci"), 1, 3.5f);
        HUDStage.getInstance().showLetterbox(42);
        // The camera starts fixed at 3600. After a one-second delay it tweens over 8 seconds to
        // (900, 600), and only when that tween completes does it start following the kid.
        fixCameraTo(3600);

        mKidActor.setSideAnimation("static", true, null);
        mKidActor.setVisible(false);
        mKidActor.setPosition(900, 220);

        Timeline.createSequence()
            .push(Tween.to(cameraData, CameraTweenAccessor.POSITION, 8).target(900, 600).delay(1))
            .setCallback(new TweenCallback() {
                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    if (type == TweenCallback.COMPLETE) {
                        chaseCamera(true);
                    }
                }
            })
            .start(mTweenManager);

        // The tardis body goes into the back group among the scene elements. Its over layer is
        // added straight to the stage, so it is drawn above all groups added earlier.
        Group backGroup = (Group) getRoot().findActor("backgroup");

        TextureAtlas tardisAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/tardis.atlas");
        final SpineActor tardisSpine = new SpineActor("spine/davinci/tardis.skel", "static-close", 0.65f, true, tardisAtlas);
        tardisSpine.setPosition(990, 200);
        tardisSpine.setVisible(false);
        backGroup.addActor(tardisSpine);

        final SpineActor tardisOverSpine = new SpineActor("spine/davinci/tardis-over.skel", "animation", 0.65f, true, tardisAtlas);
        tardisOverSpine.setPosition(990, 200);
        tardisOverSpine.setVisible(false);
        addActor(tardisOverSpine);

        // Counted from the start of the intro: at 9 s the blink shows both tardis layers, at 10 s
        // the door opens, at 11.5 s the kid appears and walks, at 13 s he looks scared and talks,
        // and at 20 s the fade moves the game to the bar stage.
        addAction(Actions.sequence(
            Actions.delay(9),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    AudioPlayer.getInstance().playSound("sfx/time_travel");
                    HUDStage.getInstance().showBlinkFx(new Runnable() {
                        @Override
                        public void run() {
                            tardisOverSpine.setVisible(true);
                            tardisSpine.setVisible(true);
                        }
                    });
                }
            }),
            Actions.delay(1),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    tardisSpine.setAnimation("open", false);
                }
            }),
            Actions.delay(1.5f),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    mKidActor.setVisible(true);
                    moveKelvinTo(1290, 210);
                }
            }),
            Actions.delay(1.5f),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    mKidActor.setSideAnimation("scared-4", false, null);
                    startTalking("intro.davinci");
                }
            }),
            Actions.delay(7),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    HUDStage.getInstance().makeFadeScreen(0.25f, new Callback<Void>() {
                        @Override
                        public void onCallback(Void data) {
                            postChangeToStage("davinci.bar");
                            tardisSpine.remove();
                            tardisOverSpine.remove();
                        }
                    });
                }
            })
        ));

        // Both spines are added to the dispose list, even though the last step of the sequence
        // removes them from the stage.
        mDisposeList.addAll(tardisSpine, tardisOverSpine);
    }

    private void showIntroCommunication() {
        // Saving "show_init" here is what stops onShow from replaying the intro on later entries.
        GameProgress.saveEvent("show_init");

        mKidActor.talkOnBracer(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("complete".equals(event)) {
                    HUDStage hudStage = HUDStage.getInstance();

                    // Lise appears 300 pixels left of the HUD's right edge, 100 pixels up. The
                    // pointer is enabled only after the bracer animation reports "complete".
                    hudStage.turnOnLise(hudStage.getWidth() - 300, 100);
                    startTalking("intro.davinci.lise");

                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    private void onShowFromVitruvian() {
        // "use_key" is saved by useKeyOnVitruvian. Without it, returning from the vitruvian stage
        // does nothing special.
        if (GameProgress.findEvent("use_key")) {
            mPointerState = PointerState.HIDDEN;

            mKidActor.lookToSide(1150, 400, true);
            mKidActor.setSideAnimation("knock", true, new Callback<String>() {
                @Override
                public void onCallback(String eventLabel) {
                    if ("sound-knock".equals(eventLabel)) {
                        AudioPlayer.getInstance().playSound("sfx/davinci/knock-door");
                    } else if ("complete".equals(eventLabel)) {
                        hideOnTentAfterKnock();
                    }
                }
            });
        }
    }

    public void hideOnTentAfterKnock() {
        // postRunnable defers the walk to the next frame, outside the spine callback that
        // triggered it, which is running the knock animation's "complete" event.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                moveKelvinTo(380, 210, new Callback<Void>() {
                    @Override
                    public void onCallback(Void data) {
                        mKidActor.setSideAnimation("hide", true, null);
                        // The stored code result decides which door check plays once the kid is
                        // hidden at the tent.
                        if (GameProgress.findEvent("use_valid_code")) {
                            helperCheckDoorSuccess();
                        } else {
                            helperCheckDoorFail();
                        }
                    }
                });
            }
        });
    }

    public void helperCheckDoorFail() {
        mDoorSpine.setAnimation("open", false);
        
        // The timeline is 0.5 s to the failed password check, then 4 s more to close the door,
        // play the "wrong.code" line and give the pointer back.
        addAction(Actions.sequence(
             Actions.delay(0.5f),
             Actions.run(new Runnable() {
                 @Override
                 public void run() {
                     mHelperActor.checkPasswordWrong();
                 }
             }),
             Actions.delay(4.0f),
             Actions.run(new Runnable() {
                 @Override public void run() {
                     mDoorSpine.setAnimation("close", false);

                     mKidActor.setSideAnimation("hide-3", true, null);
                     startTalking("wrong.code");
                     mPointerState = PointerState.ENABLED;
                 }
             })
        ));
    }

    public void helperCheckDoorSuccess() {
        // BLUE is blocked while the cart stands in front of the door. hideOnCart removes the block
        // again.
        getPathsMap().addBlockColor(Color.BLUE);
        mDoorSpine.setAnimation("open", false);
        // Times from the start: the check at 0.5 s, the close at 2.5 s, open-wide with the empty
        // cart at 4.5 s, and the wide close with the pointer back at 11.5 s.
        addAction(Actions.sequence(
            Actions.delay(0.5f),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                   mHelperActor.checkPassword();
                }
            }),
            Actions.delay(2.0f),
            Actions.run(new Runnable() {
                @Override public void run() {
                    mDoorSpine.setAnimation("close", false);
                }
            }),
            Actions.delay(2.0f),
            Actions.run(new Runnable() {
                @Override public void run() {
                    mDoorSpine.setAnimation("open-wide", false);
                    mHelperActor.getOutEmptyCart();
                }
            }),
            Actions.delay(7.0f),
            Actions.run(new Runnable() {
                @Override public void run() {
                    // The achievement is saved only if the "code.show" dialog was never seen,
                    // which means the code was guessed without being shown.
                    if (!GameProgress.findDialog("code.show")) {
                        GameProgress.saveAchievement(AchievementManager.Achivements.VITRUVIAN_GUESS);
                    }

                    mDoorSpine.setAnimation("close-wide", false);

                    mKidActor.setSideAnimation("hide-3", true, null);

                    mPointerState = PointerState.ENABLED;
                }
            })
        ));
    }

    private void hitDoor() {
        startTalking("hit.basementdoor");
    }

    private void hitVitruvian() {
        // There are three cases. After a valid code, a fixed line plays. Before the deliveryman
        // scene has played, a hint line plays. Between the two, the tap opens the vitruvian stage.
        if (GameProgress.findEvent("use_valid_code")) {
            startTalking("hit.vitruvian.aftercart");
        } else {
            if (!GameProgress.findEvent("show_deliverman")) {
                startTalking("hit.vitruvian");
            } else {
                StageManager.getInstance().changeToStageFade("davinci.vitruvian");
            }
        }
    }

    private void hitCart() {
        startTalkingSeq("hit.cart",2);
    }

    private void hitBlacksmith() {
        startTalkingSeq("hit.blacksmith",4);
    }

    private void hitStoreSign() {
        startTalking("hit.storesign");
    }

    public void hideOnTentAfterCart() {
        mPointerState = PointerState.HIDDEN;

        // The kid hides at the same tent spot (380, 210) that hideOnTentAfterKnock uses, and the
        // deliveryman scene starts only after he arrives.
        moveKelvinTo(380, 210, new Callback<Void>() {
            @Override
            public void onCallback(Void data) {
                mKidActor.setSideAnimation("hide", true, null);
                showDeliverman();
            }
        });
    }

    public void showDeliverman() {
        Group backGroup = (Group) getRoot().findActor("backgroup");

        // The deliveryman actor is created on each call. It is not added to mDisposeList.
        DelivermanActor deliveryman = new DelivermanActor();
        deliveryman.leaveCart();
        backGroup.addActor(deliveryman);

        // At 15 s the door opens wide, at 16 s the helper takes the cart, and at 25 s the door
        // closes. The "show_deliverman" save at the end is what lets a later vitruvian tap change
        // stage.
        addAction(Actions.sequence(
            Actions.delay(15),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    mDoorSpine.setAnimation("open-wide", false);
                }
            }),
            Actions.delay(1),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    mHelperActor.getInDeadCart();
                }
            }),
            Actions.delay(9),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    mDoorSpine.setAnimation("close-wide", false);

                    mKidActor.setSideAnimation("hide-3", true, null);
                    startTalking("hide.tent");

                    GameProgress.saveEvent("show_deliverman");
                    mPointerState = PointerState.ENABLED;
                }
            })
        ));
    }

    // USE SHEET
    private void walkToUseSheets() {
        mPointerState = PointerState.HIDDEN;

        // The kid first walks to (1150, 400), which is next to the door destiny, and then goes on
        // with the same steps as using the sheets on the cart directly.
        moveKelvinTo(1150, 400, new Callback<Void>() {
            @Override
            public void onCallback(Void data) {
                useSheetsOnCart();
            }
        });
    }

    public void useSheetsOnCart() {
        mPointerState = PointerState.HIDDEN;

        // The knock animation plays a sound on each "sound-knock" event. Its "complete" event
        // starts moveToCart.
        mKidActor.setSideAnimation("knock", true, new Callback<String>() {
            @Override
            public void onCallback(String eventLabel) {
                if ("sound-knock".equals(eventLabel)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/knock-door");
                } else if ("complete".equals(eventLabel)) {
                    moveToCart();
                }
            }
        });
    }

    public void moveToCart() {
        // As in hideOnTentAfterKnock, the walk is posted to the next frame instead of starting
        // inside the animation callback.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                moveKelvinTo(765, 400, new Callback<Void>() {
                    @Override
                    public void onCallback(Void data) {
                        hideOnCart();
                    }
                });
            }
        });
    }

    public void hideOnCart() {
        startTalking("use.sheet.cart");
        // Lifts the BLUE block set when the cart was placed, either in createBackElements or in
        // helperCheckDoorSuccess.
        getPathsMap().removeBlockColor(Color.BLUE);

        // The cast relies on the front group's "carttop" actor being an Image, as created in
        // createFrontElements.
        final Image frontCartImg = (Image) getRoot().findActor("carttop");
        frontCartImg.setVisible(true);

        mKidActor.setSideAnimation("hide-cart", true, new Callback<String>() {
            @Override
            public void onCallback(String eventLabel) {
                if ("shadow-off".equals(eventLabel)) {
                    mKidActor.hideShadow();
                } else if ("sound-hide-cart".equals(eventLabel)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/hide-cart-1");
                } else if ("sound-hide-cart-2".equals(eventLabel)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/hide-cart-2");
                }
            }
        });

        mHelperActor.resetHelper();

        // At 10 s the door opens wide. At 11 s the helper takes the kid, and its callback hides
        // both the kid and the cart top. At 18 s the basement transition starts.
        addAction(Actions.sequence(
            Actions.delay(10),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    mDoorSpine.setAnimation("open-wide", false);
                }
            }),
            Actions.delay(1),
            Actions.run(new Runnable() {
                public void run() {
                    mHelperActor.getInKelvin(new Runnable() {
                        @Override
                        public void run() {
                            mKidActor.setVisible(false);
                            frontCartImg.setVisible(false);
                        }
                    });
                }
            }),
            Actions.delay(7),
            Actions.run(new Runnable() {
                @Override
                public void run() {
                    showBasement();
                }
            })
        ));

        // The sheet is removed and "use_sheets" is saved as soon as the sequence is scheduled, not
        // when it finishes.
        Backpack.getInstance().remove("sheet");
        GameProgress.saveEvent("use_sheets");
    }

    public void showBasement() {
        HUDStage.getInstance().makeFadeScreen(0.5f, new Callback<Void>() {
            @Override
            public void onCallback(Void data) {
                // Inside the fade, the door is set open and the kid is made visible again before
                // the stage change. This is the same look that createBackElements builds once
                // "use_sheets" is saved.
                mDoorSpine.setAnimation("static-open", true);

                mKidActor.setVisible(true);

                postChangeToStage("davinci.basement");
            }
        });
    }

    // USE_KEY
    private void useKeyOnVitruvian() {
        mPointerState = PointerState.HIDDEN;

        // The "pick-off" spine event plays the unlock sound. On "complete", the key is consumed,
        // "use_key" is saved and the pointer is enabled. That saved event makes the next return
        // from the vitruvian stage run the knock scene.
        mKidActor.setSideAnimation("giving-high", false, new Callback<String>() {
            @Override
            public void onCallback(String eventLabel) {
                if ("pick-off".equals(eventLabel)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/key-unlock");
                } else if ("complete".equals(eventLabel)) {
                    startTalking("use.key.vitruvian");

                    Backpack.getInstance().remove("key");

                    GameProgress.saveEvent("use_key");
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }
}
