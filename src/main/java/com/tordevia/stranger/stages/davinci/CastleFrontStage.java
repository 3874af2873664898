/*
 * Builds and runs the castle-front scene of the Da Vinci chapter. It lays out a three-part
 * scrolling background, torches, a beehive with bees, the castle door with a notary behind it, and
 * a guard, with the kid layered between the back and front groups. The constructor reads saved
 * progress events once to restore the hive, bees, ashes and path blocks, and the puzzle methods
 * save those same events as they happen. Hits and item uses arrive through eventHit and eventUse,
 * which dispatch on actor and item names. Dialogue lines can call public no-argument methods of
 * this class by name through reflection, and those methods chain talk, animation and inventory
 * changes. Most sequences set the shared pointer state to HIDDEN at their start and back to
 * ENABLED in an animation or action callback, so input stays off until the sequence ends.
 */
package com.tordevia.stranger.stages.davinci;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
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
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.ui.davinci.GuardActor;
import com.tordevia.stranger.ui.davinci.NotaryActor;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

/**
 * The actor fields are created in createBackElements and createFrontElements and then used by the
 * puzzle sequences and their nested callbacks. The key constants hold the same strings that are
 * given as names to the hotspot actors.
 */
public class CastleFrontStage extends DaVinciStage {
    private static final String BARREL_KEY = "barrel";
    private static final String BEEHIVE_KEY = "beehive";
    private static final String CASTLE_DOOR_KEY = "castledoor";
    private static final String CREST_KEY = "crest";
    private static final String GUARD_KEY = "guard";
    /**
     * The hive's UserData hotspot offset starts at (-20, 600) and is moved to (-375, -75) once the
     * hive has fallen, both live in playBeehive and on reload in createBackElements.
     */
    public SpineActor mBeehiveActor;
    public SpineActor mBeesActor;
    /**
     * Two bee skeletons are drawn at the same point (1860, 300). The incense sequence and the
     * reload path always switch both of them together.
     */
    public SpineActor mBeesLoopActor;
    public SpineActor mDoorSpine;
    public GuardActor mGuardActor;
    public SpineActor mHelicopterActor;
    public NotaryActor mNotaryActor;

    /**
     * Order matters here. The background is added before the element groups so it draws beneath
     * them. createKelvin runs before createElements because createOrderElements puts mKidActor
     * into its group.
     */
    public CastleFrontStage() {
        super("davinci.castlefront", "maps/map_davinci_castlefront.png",
                "maps/map_davinci_castlefront_shadow.png", "maps/map_davinci_castlefront_exits.png");

        mMapScales.put(120f, .8f);
        mMapScales.put(60f, .55f);
        mMapScales.put(0f, .55f);

        // The yellow path colour blocks walking until the guard has seen the plans. moveGuard
        // removes this block live, and this check keeps it off on later loads.
        if (!GameProgress.findEvent("show_plans")) {
            getPathsMap().addBlockColor(Color.YELLOW);
        }

        // The exit points (200, 150) and (4450, 150) match the spots that onShow uses to face the
        // kid when arriving from castleback and cemetery.
        mExitData.put(GameStage.ColorZone.BLUE, new ZoneData("stage.back", new Vector2(200, 150), "walk_left"));
        mExitData.put(GameStage.ColorZone.RED, new ZoneData("stage.cemetery", new Vector2(4450, 150), "walk_right"));

        // The kid starts at the same point as the red exit, which is the cemetery side.
        createKelvin(4450, 150);
        createBackground();
        createElements();
        createTalkCallbacks();
    }

    /**
     * Places the three background slices edge to edge in a group that ignores touches, then sets
     * the stage width from the right edge of the last slice.
     */
    private void createBackground() {
        final Group backGroup = new Group();
        backGroup.setTouchable(Touchable.disabled);

        // Scale factor for the slices. It is 2 on mobile, where each region's size is doubled, and
        // 1 elsewhere.
        float s = 1f;
        if (Tools.isMobile()) {
            s = 2f;
        }

        Image currentImage = null;
        TextureRegion textureRegion = null;

        textureRegion = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_castlefront_1.atlas").findRegion("bkg_castlefront-1");
        currentImage = new Image(textureRegion);
        currentImage.setSize(currentImage.getWidth() * s, currentImage.getHeight() * s);
        backGroup.addActor(currentImage);
        final Image firstImage = currentImage;

        textureRegion = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_castlefront_2.atlas").findRegion("bkg_castlefront-2");
        currentImage = new Image(textureRegion);
        currentImage.setSize(currentImage.getWidth() * s, currentImage.getHeight() * s);
        // Each slice starts at the previous slice's right edge, so the slices tile without gaps or
        // overlap.
        currentImage.setPosition(firstImage.getRight(), 0);
        backGroup.addActor(currentImage);
        final Image secondImage = currentImage;

        textureRegion = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_castlefront_3.atlas").findRegion("bkg_castlefront-3");
        currentImage = new Image(textureRegion);
        currentImage.setSize(currentImage.getWidth() * s, currentImage.getHeight() * s);
        currentImage.setPosition(secondImage.getRight(), 0);
        backGroup.addActor(currentImage);

        // For example, on mobile with three 1024-pixel regions each slice becomes 2048 wide, so
        // the stage width is 6144.
        setStageWidth(currentImage.getRight());

        addActor(backGroup);
    }

    /**
     * Builds the named "backgroup" layer that addIncense and the book methods later look up by
     * name. Actors added later in this group draw on top of earlier ones, so the order of adds is
     * the draw order.
     */
    private void createBackElements() {
        TextureAtlas davinciAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/castlefront_elements.atlas");
        TextureAtlas torchAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/torch.atlas");
        TextureAtlas beehiveAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/beehive.atlas");
        TextureAtlas beesAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bees.atlas");
        TextureAtlas doorAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/doors.atlas");
        final Group backGroup = new Group();
        backGroup.setName("backgroup");

        // All three torches share one skeleton and atlas and differ only in scale, time scale and
        // position. Each one is queued in mDisposeList.
        SpineActor spineActor = new SpineActor("spine/davinci/torch.skel", "normal-blur", 0.6f, true, torchAtlas);
        spineActor.setPosition(1200, 950);
        backGroup.addActor(spineActor);
        mDisposeList.add(spineActor);

        spineActor = new SpineActor("spine/davinci/torch.skel", "normal-blur", 0.5f, true, torchAtlas);
        spineActor.setTimeScale(1.1f);
        spineActor.setPosition(2315, 675);
        backGroup.addActor(spineActor);
        mDisposeList.add(spineActor);

        spineActor = new SpineActor("spine/davinci/torch.skel", "normal-blur", 0.45f, true, torchAtlas);
        spineActor.setPosition(2910, 800);
        backGroup.addActor(spineActor);
        mDisposeList.add(spineActor);

        // Find the crest
        UserData userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(2800, 350));

        Actor actor = new Actor();
        actor.setName("crest");
        actor.setBounds(2500, 990, 150, 160);
        actor.setUserObject(userData);
        backGroup.addActor(actor);

        // Find the barrel
        userData = new UserData();
        // The barrel keeps two destinations. One is for a plain hit and one is keyed by the
        // "ext-arm-incense" item, which eventUse routes to the incense sequence.
        userData.addHitDestiny("hit", new Vector2(1770, 360));
        userData.addHitDestiny("ext-arm-incense", new Vector2(1510, 370));
        TextureAtlas.AtlasRegion atlasRegion = davinciAtlas.findRegion("castlefront_barrelzone");
        Image image = new Image(atlasRegion);
        image.setName("barrel");
        image.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
        // Color.CLEAR makes the image fully transparent. It keeps the region's bounds for hits but
        // draws nothing.
        image.setColor(Color.CLEAR);
        image.setUserObject(userData);
        backGroup.addActor(image);

        // The ashes image is always built but only added further down when use_incense has already
        // been saved. addIncense makes its own copy when the event happens live.
        atlasRegion = davinciAtlas.findRegion("castlefront_ashes");
        Image ashesImage = new Image(atlasRegion);
        ashesImage.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
        ashesImage.setTouchable(Touchable.disabled);

        // All three destinations use the "hit" key. The two entries that carry an extra name use
        // the same strings as the progress events use_helicopter and use_incense.
        UserData beehiveData = new UserData();
        beehiveData.addHitDestiny("hit", new Vector2(1510, 370));
        beehiveData.addHitDestiny("hit", "use_helicopter", new Vector2(1600, 380));
        beehiveData.addHitDestiny("hit", "use_incense", new Vector2(1770, 360));
        beehiveData.hotspotOffset.set(-20, 600);
        mBeehiveActor = new SpineActor("spine/davinci/beehive.skel", "idle", 1, true, beehiveAtlas);
        mBeehiveActor.setName("beehive");
        mBeehiveActor.setPosition(1875, 470);
        mBeehiveActor.setUserObject(beehiveData);
        backGroup.addActor(mBeehiveActor);

        // The helicopter skeleton sits at the hive's position and stays hidden until
        // putHelicopterOnBarrel shows it. Its "play-beehive" animation event starts the hive's
        // fall.
        mHelicopterActor = new SpineActor("spine/davinci/helicopter.skel", "static", 1, true, beehiveAtlas);
        mHelicopterActor.setPosition(1875, 470);
        mHelicopterActor.setVisible(false);
        mHelicopterActor.addListener(new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("play-beehive".equals(data)) {
                    playBeehive();
                }
            }
        });
        backGroup.addActor(mHelicopterActor);

        mBeesLoopActor = new SpineActor("spine/davinci/bees-loop.skel", "idle", 1, true, beesAtlas);
        mBeesLoopActor.setPosition(1860, 300);
        backGroup.addActor(mBeesLoopActor);

        mBeesActor = new SpineActor("spine/davinci/bees.skel", "idle", 1, true, beesAtlas);
        mBeesActor.setPosition(1860, 300);
        backGroup.addActor(mBeesActor);

        // The door starts closed. Its open and close animations send sound events that this
        // listener turns into door sounds.
        mDoorSpine = new SpineActor("spine/davinci/door-castle.skel", "static-close", 1, true, doorAtlas);
        mDoorSpine.setPosition(2600, 530);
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
        backGroup.addActor(mDoorSpine);

        // The notary is added between the right and left over-door pieces, so it draws in front of
        // one piece and behind the other.
        atlasRegion = davinciAtlas.findRegion("castlefront_overdoor-r");
        image = new Image(atlasRegion);
        image.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
        image.setTouchable(Touchable.disabled);
        backGroup.addActor(image);

        mNotaryActor = new NotaryActor();
        backGroup.addActor(mNotaryActor);

        atlasRegion = davinciAtlas.findRegion("castlefront_overdoor-l");
        image = new Image(atlasRegion);
        image.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
        image.setTouchable(Touchable.disabled);
        backGroup.addActor(image);

        // Find the door
        userData = new UserData();
        // The door hotspot is an invisible Actor, like the crest. A hit sends the kid to (2700,
        // 480) before hitDoor runs.
        userData.addHitDestiny("hit", new Vector2(2700, 480));

        actor = new Actor();
        actor.setName("castledoor");
        actor.setBounds(2390, 500, 300, 400);
        actor.setUserObject(userData);
        backGroup.addActor(actor);

        // Restores the state left after the incense sequence: the bees are out, the hive is static
        // and the ashes are visible.
        if (GameProgress.findEvent("use_incense")) {
            mBeesActor.setAnimation("static-out", true);
            mBeesLoopActor.setAnimation("static-out", true);
            mBeehiveActor.setAnimation("static", true);
            backGroup.addActor(ashesImage);
        }

        // Restores the fallen hive, including its moved hotspot and the blue path block that
        // putHelicopterOnBarrel adds live.
        if (GameProgress.findEvent("use_helicopter")) {
            beehiveData.hotspotOffset.set(-375, -75);
            mBeehiveActor.setAnimation("static-fall", true);
            getPathsMap().addBlockColor(Color.BLUE);
        }

        addActor(backGroup);
    }

    /**
     * This group holds only the kid. It is added between the back and front groups, so the kid
     * walks in front of the door, hive and notary but behind the well, the wall and the guard.
     */
    private void createOrderElements() {
        final Group orderGroup = new Group();
        orderGroup.addActor(mKidActor);

        addActor(orderGroup);
    }

    /**
     * Builds the "frontgroup" layer, which draws over the kid. The well and wall ignore touches,
     * and the guard is the only hotspot in this group.
     */
    private void createFrontElements() {
        TextureAtlas davinciAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/castlefront_elements.atlas");
        final Group frontGroup = new Group();
        frontGroup.setName("frontgroup");
        TextureAtlas.AtlasRegion atlasRegion;
        Image image;

        atlasRegion = davinciAtlas.findRegion("castlefront_well");
        image = new Image(atlasRegion);
        image.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
        image.setTouchable(Touchable.disabled);
        frontGroup.addActor(image);

        atlasRegion = davinciAtlas.findRegion("castlefront_wall");
        image = new Image(atlasRegion);
        image.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
        image.setTouchable(Touchable.disabled);
        frontGroup.addActor(image);

        UserData userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(4450, 200));
        // The "show_plans" variant gives the guard a second destination at (4350, 150) beside the
        // plain one at (4450, 200).
        userData.addHitDestiny("hit", "show_plans", new Vector2(4350, 150));
        mGuardActor = new GuardActor();
        mGuardActor.setName("guard");
        mGuardActor.setUserObject(userData);
        frontGroup.addActor(mGuardActor);

        addActor(frontGroup);
    }

    /**
     * Runs the three layer builders in draw order, then queues the long-lived skeleton actors for
     * disposal together with the torches queued earlier.
     */
    private void createElements() {
        createBackElements();
        createOrderElements();
        createFrontElements();

        mDisposeList.addAll(mNotaryActor, mGuardActor, mDoorSpine, mBeesActor, mBeesLoopActor, mHelicopterActor, mBeehiveActor);
    }

    /**
     * Installs the dialogue hooks. One fires for each line as it starts, and the other fires when
     * a line ends, with a view of the line that follows.
     */
    private void createTalkCallbacks() {
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line data) {
                // A line's event name must be a public no-argument method of this class, such as
                // popOutNotary or showNotaryOptions. Renaming one of them breaks that line's event
                // at run time, and the failure only shows as a printed stack trace.
                if (data.eventName != null) {
                    try {
                        ClassReflection.getMethod(CastleFrontStage.class, data.eventName).invoke(CastleFrontStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }

                // Check if the line is a talk
                if (data.talkTime != 0) {
                    // The talk animation runs only when talkTime is non-zero. Only the kid's talk
                    // takes the line's flip flag.
                    if ("kelvin".equals(data.actor)) {
                        mKidActor.talk(data.talkTime, data.flip);
                    } else if ("guard".equals(data.actor)) {
                        mGuardActor.talk(data.talkTime);
                    } else if ("notary".equals(data.actor)) {
                        mNotaryActor.talk(data.talkTime);
                    }
                }
            }
        };

        // A speaker's talk animation stops only when the next line is by someone else or there is
        // no next line. For example, two guard lines in a row keep the guard talking through both,
        // and a guard line followed by a kelvin line stops the guard.
        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine data) {
                if ("kelvin".equals(data.actualLine.actor)) {
                    if (data.nextLine == null || !"kelvin".equals(data.nextLine.actor)) {
                        mKidActor.stopTalk();
                    }
                } else if ("guard".equals(data.actualLine.actor)) {
                    if (data.nextLine == null || !"guard".equals(data.nextLine.actor)) {
                        mGuardActor.stopTalk();
                    }
                } else if ("notary".equals(data.actualLine.actor)) {
                    if (data.nextLine == null || !"notary".equals(data.nextLine.actor)) {
                        mNotaryActor.stopTalk();
                    }
                }
            } // onCallback
        };
    }

    /**
     * Every frame, the kid's x position is passed to the two surround ambiences so their mix
     * follows where the kid stands. The bees ambience is updated even after incense has stopped
     * it.
     */
    @Override
    public void act(float delta) {
        super.act(delta);

        AudioPlayer.getInstance().updateSurroundMusic("mfx/davinci/amb_torches", mKidActor.getX(), 1000, 1500, 3000, 1500);
        AudioPlayer.getInstance().updateSurroundMusic("mfx/davinci/amb_bees", mKidActor.getX(), 1500, 500, 2000, 500);
    }

    @Override
    public void onShow(String oldStage, String data) {
        super.onShow(oldStage, data);

        // The bees ambience only starts while use_incense has not been saved. After that the hive
        // is empty.
        AudioPlayer.getInstance().playSurroundMusic("mfx/davinci/amb_torches", AudioPlayer.MFXType.AMBIENCE);
        if (!GameProgress.findEvent("use_incense")) {
            AudioPlayer.getInstance().playSurroundMusic("mfx/davinci/amb_bees", AudioPlayer.MFXType.AMBIENCE);
        }

        // This pairs with onHide. Moving to castleback leaves the theme and crickets running, so
        // arriving from castleback does not restart them.
        if (!"davinci.castleback".equals(oldStage)) {
            AudioPlayer.getInstance().playMusic("mfx/davinci/castle_theme", .5f);
            AudioPlayer.getInstance().playMusic("mfx/davinci/amb_cricketsnight", AudioPlayer.MFXType.AMBIENCE, .5f);
        }

        // The facing spots repeat the exit points from the constructor, so the kid appears turned
        // toward the side it entered from.
        if ("davinci.cemetery".equals(oldStage)) {
            mKidActor.lookToSide(4450, 150, false);
        } else if ("davinci.castleback".equals(oldStage)) {
            mKidActor.lookToSide(200, 150, true);
        }
    }

    /**
     * The surround ambiences always fade out over 0.5 seconds. The theme is paused and the
     * crickets are stopped unless the next stage is castleback.
     */
    @Override
    public void onHide(String nextStage) {
        super.onHide(nextStage);

        AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_torches", .5f);
        AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_bees", .5f);

        if (!"davinci.castleback".equals(nextStage)) {
            AudioPlayer.getInstance().pauseMusic("mfx/davinci/castle_theme", .5f);
            AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_cricketsnight", .5f);
        }
    }

    /**
     * The red exit leads to the cemetery and the blue exit to castleback. The same stage ids are
     * checked in onShow and onHide.
     */
    @Override
    public void eventExitZone(GameStage.ColorZone zone) {
        super.eventExitZone(zone);

        if (zone == GameStage.ColorZone.RED) {
            StageManager.getInstance().changeToStageFade("davinci.cemetery");
        } else if (zone == GameStage.ColorZone.BLUE) {
            StageManager.getInstance().changeToStageFade("davinci.castleback");
        }
    }

    /**
     * A double tap on an exit behaves the same as a normal exit.
     */
    @Override
    public void eventExitZoneDoubleTap(GameStage.ColorZone zone) {
        eventExitZone(zone);
    }

    /**
     * A red zone event, which is separate from the red exit handled above, starts the bee attack.
     */
    @Override
    public void eventZone(GameStage.ColorZone zone) {
        super.eventZone(zone);

        if (zone == GameStage.ColorZone.RED) {
            kelvinIntoBeeZone();
        }
    }

    /**
     * Dispatches on the names set on the hotspot actors. A name changed in only one place stops
     * that hotspot's reaction without any error.
     */
    @Override
    public void eventHit(Actor actor) {
        super.eventHit(actor);

        if ("beehive".equals(actor.getName())) {
            hitBeehive();
        } else if ("barrel".equals(actor.getName())) {
            hitBarrel();
        } else if ("castledoor".equals(actor.getName())) {
            hitDoor();
        } else if ("guard".equals(actor.getName())) {
            hitGuard();
        } else if ("crest".equals(actor.getName())) {
            startTalking("hit.crest");
        }
    }

    @Override
    public void eventUse(Actor object, Actor target) {
        super.eventUse(object, target);

        // Once the hive lies on the ground, the kid is put back into its static side pose before
        // the use is handled.
        if ("beehive".equals(target.getName())) {
            if (GameProgress.findEvent("use_helicopter")) {
                mKidActor.setSideAnimation("static", false, null);
            }
        }

        // The checks run in order. The first two accept the barrel or the hive as target, so the
        // same item works on either one. Any pairing not listed falls through to stageEventUse.
        if (("barrel".equals(target.getName()) || "beehive".equals(target.getName()))
                && "ext-arm-incense".equals(object.getName())) {
            useArmIncensesOnBarrel();
        } else if (("barrel".equals(target.getName()) || "beehive".equals(target.getName()))
                && "helicopter".equals(object.getName())) {
            useHelicopterOnBarrel();
        } else if ("beehive".equals(target.getName()) && ("hoe".equals(object.getName()) || "bone".equals(object.getName()))) {
            useHoeOrBoneOnBeehive();
        } else if ("guard".equals(target.getName()) && ("plans".equals(object.getName()) || "plans-recipe".equals(object.getName()))) {
            useBlueprintsOnGuard();
        } else if ("beehive".equals(target.getName()) && "incense".equals(object.getName())) {
            startTalking("use.incense.beehive");
        } else if ("beehive".equals(target.getName()) && "ext-arm".equals(object.getName())) {
            startTalking("use.arm.beehive");
        } else if ("beehive".equals(target.getName()) && "hook".equals(object.getName())) {
            startTalking("use.hook.beehive");
        } else if ("guard".equals(target.getName()) && "honey".equals(object.getName())) {
            startTalking("use.honey.guard");
        } else {
            stageEventUse(object, target);
        }
    }

    //
    // Elements
    //
    private void kelvinIntoBeeZone() {
        // The attack only happens while the bees are still present, meaning use_incense is not
        // saved. The pointer is hidden and any pending hit is cancelled, so the kid cannot act
        // during it.
        if (!GameProgress.findEvent("use_incense")) {
            mPointerState = PointerState.HIDDEN;
            cancelHit();
            // Queues attack, a held attack pose, the return, and a looping idle. The callback
            // watches for "complete" on the attack and sends the kid running.
            mBeesActor.setAnimation("attack", false, new Callback<String>() {
                @Override
                public void onCallback(String data) {
                    if ("complete".equals(data)) {
                        kelvinRunAway();
                    }
                }
            });
            mBeesActor.addAnimation("idle-attack", false, 0);
            mBeesActor.addAnimation("attack-back", false, 0);
            mBeesActor.addAnimation("idle", true, 0);
        }
    }

    /**
     * Public so that dialogue lines can call it too. It swaps in the scared walk until the kid
     * arrives, then restores the normal walk and input.
     */
    public void kelvinRunAway() {
        startTalkingRnd("kelvin.chasebees", 2);

        mKidActor.setWalkName("scared-bees");
        // (1450, 300) lies to the left of the bees at x 1860, away from the zone that started the
        // attack.
        moveKelvinTo(1450, 300, new Callback<Void>() {
            @Override
            public void onCallback(Void data) {
                mKidActor.resetWalkName();

                // Enable touch area
                GameStage.mPointerState = PointerState.ENABLED;
            }
        });
    }

    /**
     * The line depends on progress. Before incense the hive is on the wall. After incense but
     * before the helicopter it is too high. After the helicopter it is on the floor and the honey
     * can be picked once.
     */
    private void hitBeehive() {
        if (!GameProgress.findEvent("use_incense")) {
            startTalking("hit.beehive.wall");
        } else {
            if (!GameProgress.findEvent("use_helicopter")) {
                startTalking("hit.beehive.wall.high");
            } else {
                if (GameProgress.findEvent("pick_honey")) {
                    mKidActor.setSideAnimation("static", false, null);
                    startTalking("hit.beehive.floor.have");
                } else {
                    // Input stays hidden until the pick-up animation completes. Then the honey is
                    // added and pick_honey is saved, so a second hit takes the "have" branch
                    // instead of adding honey again.
                    mPointerState = PointerState.HIDDEN;
                    startTalking("hit.beehive.floor");
                    mKidActor.setSideAnimation("pick-up-honey", false, new Callback<String>() {
                        @Override
                        public void onCallback(String data) {
                            if ("complete".equals(data)) {
                                // Kelvin picks up the honey
                                Backpack.getInstance().add("honey");
                                GameProgress.saveEvent("pick_honey");

                                // Enable touch area
                                GameStage.mPointerState = PointerState.ENABLED;
                            }
                        }
                    });
                }
            }
        }
    }

    private void hitBarrel() {
        startTalking("hit.barrel");
    }

    /**
     * After show_plans the guard has one line. Before that, the first visit plays "hit.guard" and
     * later visits play "hit.guard.second", based on whether that dialog has been seen.
     */
    private void hitGuard() {
        if (GameProgress.findEvent("show_plans")) {
            startTalking("hit.guard.afterplans");
        } else {
            if (!GameProgress.findDialog("hit.guard")) {
                startTalking("hit.guard");
            } else {
                startTalking("hit.guard.second");
            }
        }
    }

    /**
     * Input is hidden for the whole knock. The animation's "sound-knock" event plays the knock
     * sound, and "complete" continues to waitKnockDoor.
     */
    private void hitDoor() {
        mPointerState = PointerState.HIDDEN;
        mKidActor.setSideAnimation("knock", false, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("sound-knock".equals(data)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/knock-door");
                } else if ("complete".equals(data)) {
                    waitKnockDoor();
                }
            }
        });
    }

    public void waitKnockDoor() {
        // postRunnable defers the walk to a later frame on the render thread, so it starts after
        // the knock animation's completion callback has returned instead of inside it.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                moveKelvinTo(2755, 430, new Callback<Void>() {
                    @Override
                    public void onCallback(Void data) {
                        mKidActor.setSideAnimation("static", false, null);

                        // Enable touchable
                        GameStage.mPointerState = PointerState.ENABLED;

                        // Once the recipe has been sealed, the notary no longer comes out and only
                        // the "sick" line plays.
                        if (!GameProgress.findEvent("seal_recipe")) {
                            popOutNotary();
                        } else {
                            startTalking("hit.notary.sick");
                        }
                    }
                });
            }
        });
    }

    /**
     * The door opens while the notary pops out, and the line depends on whether "hit.notary" has
     * been seen before.
     */
    public void popOutNotary() {
        mNotaryActor.popOut();
        // Let's open the door
        mDoorSpine.setAnimation("open", false);

        if (!GameProgress.findDialog("hit.notary")) {
            startTalking("hit.notary");
        } else {
            startTalking("hit.notary.again");
        }
    }

    public void popInNotary() {
        mNotaryActor.popIn();

        // The door closes 0.5 seconds after the notary starts popping in.
        addAction(Actions.delay(.5f,
                Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // Close the door
                                    mDoorSpine.setAnimation("close", false);
                                }
                            }
                )));
    }

    /**
     * Builds the notary's choices from the backpack and the dialog history. For example, holding
     * "plans" with no nodye blueprint dialog seen, no "recipe" and no duke dialog gives
     * forgot.nodye, blueprints.dye, forgot.dye, formula, squint.
     */
    public void showNotaryOptions() {
        // The element class makes toArray return a String array that showOptionDialog can take.
        Array<String> options = new Array<String>(String.class);

        // With "plans", the nodye choice reads as "blueprints" only once that dialog has been
        // seen, and otherwise as "forgot". Both dye variants are always added.
        if (Backpack.getInstance().contains("plans")) {
            if (GameProgress.findDialog("dialog.notary.blueprints.nodye")) {
                options.add("dialog.notary.blueprints.nodye");
            } else {
                options.add("dialog.notary.forgot.nodye");
            }

            options.add("dialog.notary.blueprints.dye");
            options.add("dialog.notary.forgot.dye");
        } else if (Backpack.getInstance().contains("plans-recipe")) {
            if (GameProgress.findDialog("dialog.notary.blueprints.nodye") ||
                    GameProgress.findDialog("dialog.notary.blueprints.dye")) {
                options.add("dialog.notary.blueprints.dye");
            } else {
                options.add("dialog.notary.forgot.dye");
            }

            options.add("dialog.notary.blueprints.nodye");
            options.add("dialog.notary.forgot.nodye");
        }

        // The formula choice only shows while the backpack lacks "recipe".
        if (!Backpack.getInstance().contains("recipe")) {
            options.add("dialog.notary.formula");
        }

        // The duke choice replaces squint once the duke dialog has been seen.
        if (GameProgress.findDialog("dialog.notary.duke")) {
            options.add("dialog.notary.duke");
        } else {
            options.add("dialog.notary.squint");
        }

        showOptionDialog("hit.notary.options", options.toArray());
    }

    private void useArmIncensesOnBarrel() {
        startTalking("use.armincense.barrel");
    }

    /**
     * Public so a dialogue line can start it. Input is hidden until addArm's close animation ends,
     * and the hand animation's "complete" event creates the arm.
     */
    public void putIncensesOnBarrel() {
        mPointerState = PointerState.HIDDEN;
        mKidActor.setSideAnimation("extended-hand-1", true, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("complete".equals(data)) {
                    // Start animation to put extensible arm on barrel
                    addArm();
                }
            }
        });
    }

    /**
     * The arm plays "open" and then a queued "close". Because both send "complete", the listener
     * checks the current animation name to tell them apart.
     */
    public void addArm() {
        final SpineActor armActor = new SpineActor("spine/davinci/extended-arm.skel", "static-closed",
                .38f, false,
                AssetsHandler.getTextureAtlas("gfx/hidef/davinci/extended-arm.atlas"));
        armActor.addListener(new Callback<String>() {
            @Override
            public void onCallback(String data) {
                // When the open ends, the incense is placed. When the close ends, the arm is
                // removed, the kid's hand pose changes and input comes back.
                if ("open".equals(armActor.getAnimationName()) && "complete".equals(data)) {
                    addIncense();
                } else if ("close".equals(armActor.getAnimationName()) && "complete".equals(data)) {
                    armActor.remove();

                    mKidActor.setSideAnimation("extended-hand-3", true, null);

                    // Enable touchable
                    GameStage.mPointerState = PointerState.ENABLED;
                }
            }
        });
        armActor.setAnimation("open", false);
        armActor.addAnimation("close", false, 0);
        armActor.setPosition(1550, 560);
        armActor.setColor(new Color(.38f, .27f, .43f, 1f));
        addActor(armActor);
        // The arm is queued for disposal even though it removes itself from the stage after
        // closing.
        mDisposeList.add(armActor);
    }

    /**
     * Places the incense and runs the smoke sequence that drives the bees off. It looks up
     * "backgroup" by name, so it depends on that name set in createBackElements.
     */
    public void addIncense() {
        TextureAtlas davinciAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/castlefront_elements.atlas");
        TextureAtlas smokeAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/smoke.atlas");
        Group bkgGroup = (Group) getRoot().findActor("backgroup");

        TextureAtlas.AtlasRegion atlasRegion = davinciAtlas.findRegion("castlefront_incense");
        final Image incenseActor = new Image(atlasRegion);
        incenseActor.setTouchable(Touchable.disabled);
        incenseActor.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);

        atlasRegion = davinciAtlas.findRegion("castlefront_ashes");
        final Image ashesActor = new Image(atlasRegion);
        ashesActor.setPosition(atlasRegion.offsetX, atlasRegion.offsetY);
        ashesActor.setColor(Color.CLEAR);
        ashesActor.setTouchable(Touchable.disabled);
        // The ashes start fully transparent and are only faded in at the end of the smoke
        // sequence.
        bkgGroup.addActor(ashesActor);

        final SpineActor smokeActor = new SpineActor("spine/davinci/smoke.skel", "appear", 1, false, smokeAtlas);
        smokeActor.addAnimation("disappear", false, 0);
        smokeActor.setEnableMask(true);
        smokeActor.setPosition(1880, 600);
        smokeActor.setColor(new Color(1, 1, 1, 0));
        smokeActor.setTouchable(Touchable.disabled);
        // The timeline is: fade smoke in for 5 seconds, wait 2, make the bees leave and stop their
        // ambience, fade smoke out for 5, then fade the incense out over 1 and the ashes in, and
        // finally remove the smoke. That is about 12 seconds plus the last fade.
        smokeActor.addAction(Actions.sequence(
                Actions.fadeIn(5),
                Actions.delay(2),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_bees", 1);
                        mBeesActor.setAnimation("leaving", false);
                        mBeesLoopActor.setAnimation("leaving", false);
                        mBeehiveActor.setAnimation("static", false);
                    }
                }),
                Actions.fadeOut(5),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        incenseActor.addAction(Actions.sequence(Actions.fadeOut(1), Actions.removeActor()));
                        ashesActor.addAction(Actions.fadeIn(1));
                    }
                }),
                Actions.removeActor()
        ));
        bkgGroup.addActor(smokeActor);
        bkgGroup.addActor(incenseActor);
        mDisposeList.add(smokeActor);

        // The item is removed and use_incense is saved at once, before the smoke sequence ends. A
        // reload during it therefore gets the finished state from createBackElements.
        Backpack.getInstance().remove("ext-arm-incense");
        GameProgress.saveEvent("use_incense");
    }

    /**
     * The line depends on whether the bees have been smoked out first.
     */
    private void useHelicopterOnBarrel() {
        if (GameProgress.findEvent("use_incense")) {
            startTalking("use.helicopter.beehive");
        } else {
            startTalking("use.helicopter.beehive.direct");
        }
    }

    /**
     * Public so dialogue can call it. Input stays hidden until playBeehive's kid animation
     * completes. The blue path block is added here and restored on reload.
     */
    public void putHelicopterOnBarrel() {
        mPointerState = PointerState.HIDDEN;

        getPathsMap().addBlockColor(Color.BLUE);

        TextureAtlas objectAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/objects_davinci.atlas");
        final Image helicopter = new Image(objectAtlas.findRegion("helicopter"));
        helicopter.setTouchable(Touchable.disabled);
        // A temporary helicopter image is put at the back of the kid's parent group for the give
        // animation. It is removed once the spine helicopter is shown.
        mKidActor.getParent().addActor(helicopter);
        helicopter.toBack();

        mKidActor.give(helicopter, true, new Vector2(), new Callback<Void>() {
            @Override
            public void onCallback(Void data) {
                mKidActor.setPause(false);

                mHelicopterActor.setVisible(true);

                helicopter.remove();

                spineHelicopter();
            }
        });
    }

    /**
     * Saves use_helicopter before the animation. After a 0.5-second delay the kid spins the
     * helicopter, and the "play-helicopter" event launches it.
     */
    public void spineHelicopter() {
        Backpack.getInstance().remove("helicopter");
        GameProgress.saveEvent("use_helicopter");

        addAction(Actions.sequence(
                Actions.delay(.5f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        mKidActor.setSideAnimation("helicopter-spin", true, new Callback<String>() {
                            @Override
                            public void onCallback(String data) {
                                if ("play-helicopter".equals(data)) {
                                    playHelicopter();
                                }
                            }
                        });
                    }
                })
        ));
    }

    public void playHelicopter() {
        AudioPlayer.getInstance().playSound("sfx/davinci/helicopter-spin");

        // This listener is added in addition to the "play-beehive" listener from
        // createBackElements. It only plays the collision and hit sounds.
        mHelicopterActor.addListener(new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("sound-collision".equals(data)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/helicopter-beehive");
                } else if ("sound-hit-h".equals(data)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/helicopter-hit");
                }
            }
        });

        // "move" is queued after "move-start". The "play-beehive" event comes from these
        // animations through the earlier listener.
        mHelicopterActor.setAnimation("move-start", false);
        mHelicopterActor.addAnimation("move", false, 0);
    }

    /**
     * Moves the hive's hotspot to where it lands, matching the reload offset in
     * createBackElements. The fall's "play-kelvin" event starts the kid's reaction, whose
     * "complete" gives input back.
     */
    public void playBeehive() {
        // Redefine beehive touchable area
        ((UserData) mBeehiveActor.getUserObject()).hotspotOffset.set(-375, -75);

        mBeehiveActor.setAnimation("fall", false, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("play-kelvin".equals(data)) {
                    mKidActor.setSideAnimation("beehive-fall", true, new Callback<String>() {
                        @Override
                        public void onCallback(String data) {
                            if ("sound-beehive-fall".equals(data)) {
                                AudioPlayer.getInstance().playSound("sfx/davinci/beehive-hit");
                            } else if ("complete".equals(data)) {
                                // Enable touchable
                                GameStage.mPointerState = PointerState.ENABLED;
                            }
                        }
                    });
                } else if ("sound-hit".equals(data)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/beehive-crack");
                }

            }
        });
    }

    /**
     * Hoe and bone share one response, chosen by whether incense has been used.
     */
    private void useHoeOrBoneOnBeehive() {
        if (!GameProgress.findEvent("use_incense")) {
            startTalking("use.elm.beehive.bincense");
        } else {
            startTalking("use.elm.beehive.aincense");
        }
    }

    /**
     * Before show_plans the blueprint dialog plays. After it a shorter follow-up line plays.
     */
    private void useBlueprintsOnGuard() {
        if (GameProgress.findEvent("show_plans")) {
            startTalking("use.blueprint.guard.subsequent");
        } else {
            startTalking("dialog.guard.blueprint");
        }
    }

    /**
     * Builds the guard's two choices. Once "dialog.guard.squint" has been seen it is offered
     * again, and otherwise the rematch entry is offered. The blueprint choice becomes "lost
     * object" after pick_plans.
     */
    public void showGuardOptions() {
        Array<String> options = new Array<String>(String.class);

        if (GameProgress.findDialog("dialog.guard.squint")) {
            options.add("dialog.guard.squint");
        } else {
            options.add("dialog.guard.squintrematch");
        }

        if (GameProgress.findEvent("pick_plans")) {
            options.add("dialog.guard.lostobject");
        } else {
            options.add("dialog.guard.blueprint");
        }

        showOptionDialog("hit.guard.options", options.toArray());
    }

    /**
     * The guard and the kid squint together. Input comes back on the kid's "complete", and the
     * squint voice plays on its sound event.
     */
    public void startSquintingMatch() {
        mPointerState = PointerState.HIDDEN;

        mGuardActor.makeSquinting();
        mKidActor.setSideAnimation("squinting", false, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("sound-squinting".equals(data)) {
                    AudioPlayer.getInstance().playVoice("vfx/davinci/kelvin/squinting");
                } else if ("complete".equals(data)) {
                    // Enable touchable
                    GameStage.mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    /**
     * Hides input and queues the book end pose after the start. This method never re-enables the
     * pointer, while moveGuard sets it back after a one-second delay.
     */
    public void showBlueprints() {
        mPointerState = PointerState.HIDDEN;
        mKidActor.setSideAnimation("book-guard-start", false, null);
        mKidActor.addSideAnimation("book-guard3-end", false, 5);
    }

    /**
     * Removing the yellow block opens the path past the guard, and saving show_plans keeps it open
     * on reload, since the constructor only blocks yellow without that event.
     */
    public void moveGuard() {
        getPathsMap().removeBlockColor(Color.YELLOW);
        mGuardActor.moveToSide();

        GameProgress.saveEvent("show_plans");

        addAction(Actions.delay(1f, Actions.run(new Runnable() {
            @Override
            public void run() {
                // Enable Kelvin touchable
                GameStage.mPointerState = PointerState.ENABLED;
            }
        })));
    }

    public void startSquintingAlone() {
        mPointerState = PointerState.HIDDEN;
        mKidActor.setSideAnimation("squinting", false, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("complete".equals(data)) {
                    // Enable touchable
                    GameStage.mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    /**
     * Places a book image in "backgroup" at the notary's depth, then the kid hands it over. The
     * kid pauses on "pick-off" until the notary's reading callback releases it. Input is not
     * re-enabled here.
     */
    public void notaryReadBook() {
        TextureAtlas objectAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/objects_davinci.atlas");
        final Image bookActor = new Image(objectAtlas.findRegion("book"));
        bookActor.setTouchable(Touchable.disabled);
        Group backGroup = (Group) getRoot().findActor("backgroup");
        backGroup.addActor(bookActor);
        // Setting the book's z index to the notary's index puts it at the notary's slot in the
        // group's draw order.
        bookActor.setZIndex(mNotaryActor.getZIndex());

        mPointerState = PointerState.HIDDEN;
        mKidActor.setSideAnimation("giving-butler", false, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("pick-on".equals(data)) {
                    mKidActor.setPicking(bookActor, new Vector2(-20, -10), "objects");
                } else if ("pick-off".equals(data)) {
                    mKidActor.setPause(true);
                    mNotaryActor.readBook(new Callback<Void>() {
                        @Override
                        public void onCallback(Void obj) {
                            mKidActor.removePicking();
                            mKidActor.setPause(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Five seconds after sealing, the book is handed back. The certified recipe swap and
     * seal_recipe only happen when combine_plans_recipe has been saved.
     */
    public void notarySealBook() {
        mNotaryActor.sealBook();

        addAction(Actions.delay(5, Actions.run(new Runnable() {
            @Override
            public void run() {
                notaryReturnBook();

                if (GameProgress.findEvent("combine_plans_recipe")) {
                    Backpack.getInstance().remove("plans-recipe");
                    Backpack.getInstance().add("recipe-certified");
                    GameProgress.saveEvent("seal_recipe");
                }
            }
        })));
    }

    /**
     * Builds a fresh book for the kid to pick up from the notary. Input comes back when the
     * pick-up animation completes.
     */
    public void notaryReturnBook() {
        TextureAtlas objectAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/objects_davinci.atlas");
        final Image bookActor = new Image(objectAtlas.findRegion("book"));
        bookActor.setTouchable(Touchable.disabled);
        final Group backGroup = (Group) getRoot().findActor("backgroup");
        backGroup.addActor(bookActor);
        bookActor.setZIndex(mNotaryActor.getZIndex());

        mKidActor.setSideAnimation("picking-up-butler", false, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("pick-on".equals(data)) {
                    mNotaryActor.hideHand();
                    // Adding the book again moves it to the end of the group before its z index is
                    // reset to the notary's, so it sits at the notary's depth when the kid takes
                    // it.
                    backGroup.addActor(bookActor);
                    bookActor.setZIndex(mNotaryActor.getZIndex());
                    mKidActor.setPicking(bookActor, new Vector2(-20, -10), "objects");
                } else if ("pick-off".equals(data)) {
                    mKidActor.removePicking();
                } else if ("complete".equals(data)) {
                    // Enable Kelvin touchable
                    GameStage.mPointerState = PointerState.ENABLED;
                }
            }
        });
    }
}
