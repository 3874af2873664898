/*
 * River scene of the Da Vinci area. The constructor sets the map scales, two exit zones and the
 * kid's start point, then builds three layered groups: back elements, the kid with the bridge
 * wall, and an empty front group. The saved pick_pepper and use_hook events decide whether the
 * chili and the hanging hook are built. Hitting the plant picks the pepper once. Hitting the wall
 * either plays a line or, after use_hook, climbs to the roof. The talk callback runs RiverStage
 * methods named by dialogue lines through reflection, and useHookOnWall, which has no direct
 * caller here, is the public method it can reach.
 */
package com.tordevia.stranger.stages.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.PairLine;
import com.tordevia.stranger.model.UserData;
import com.tordevia.stranger.model.ZoneData;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class RiverStage extends DaVinciStage {
    /**
     * These keys are both the actor names set while building and the names checked in eventHit and
     * eventUse.
     */
    private static final String WALL_KEY = "wall";
    private static final String CHILI_PLANT_KEY = "chiliplant";
    private static final String CHILI_KEY = "chili";

    public RiverStage() {
        super("davinci.river", "maps/map_davinci_river.png", "maps/map_davinci_river_shadows.png",
                "maps/map_davinci_river_exits.png");

        // Three scale entries are set, with keys 0 and 50 both mapped to 0.17 and key 120 mapped
        // to 0.42.
        mMapScales.put(120f, 0.42f);
        mMapScales.put(50f, 0.17f);
        mMapScales.put(0f, 0.17f);

        // The exit target points here are the same points onShow uses to turn the kid when
        // arriving from the gallery or the village.
        mExitData.put(ColorZone.RED, new ZoneData("stage.gallery", new Vector2(380, 650), "walk_left"));
        mExitData.put(ColorZone.BLUE, new ZoneData("stage.village", new Vector2(400, 65), "walk_left"));

        // The kid must be created before createElements, because createOrderElements adds
        // mKidActor to its group.
        createKelvin(900, 200);

        createBackground();
        createElements();

        createTalkCallbacks();
    }

    private void createBackground() {
        Group group = new Group();
        group.setTouchable(Touchable.disabled);

        float multiplier = (Tools.isMobile() == false) ? 1 : 2;

        /*
         * Background part 1
         */
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_river_1.atlas");
        Image bkg1 = new Image(atlas.findRegion("bkg_river-1"));
        bkg1.setSize(bkg1.getWidth() * multiplier, bkg1.getHeight() * multiplier);
        group.addActor(bkg1);

        /*
         * Background part 2
         */
        atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_river_2.atlas");
        Image bkg2 = new Image(atlas.findRegion("bkg_river-2"));
        bkg2.setSize(bkg2.getWidth() * multiplier, bkg2.getHeight() * multiplier);
        bkg2.setPosition(bkg1.getRight(), 0);
        group.addActor(bkg2);

        // The stage width ends at the right edge of the second background half, so the scene spans
        // both images.
        setStageWidth(bkg2.getRight());
        addActor(group);
    }

    private void createElements() {
        createBackElements();
        createOrderElements();
        createFrontElements();
    }

    private void createBackElements() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/river_elements.atlas");
        TextureAtlas riverAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/river.atlas");
        TextureAtlas.AtlasRegion region;

        Group group = new Group();
        group.setName("backgroup");

        /*
         * Wall
         */
        UserData userData = new UserData();
        // The wall actor has no image, only bounds and user data. The user data holds two named
        // destinations, hit and hook, five units apart.
        userData.addHitDestiny("hit", new Vector2(660, 625));
        userData.addHitDestiny("hook", new Vector2(665, 625));
        Actor actor = new Actor();
        actor.setName(WALL_KEY);
        actor.setBounds(520, 650, 210, 550);
        actor.setUserObject(userData);
        group.addActor(actor);

        /*
         * River
         */
        SpineActor spineActor = new SpineActor("spine/davinci/river.skel", "animation", 1f, true,
                new TextureAtlas[]{riverAtlas});
        spineActor.setPosition(1050, 270);
        group.addActor(spineActor);
        // Spine actors go into mDisposeList so they are released with the stage.
        mDisposeList.add(spineActor);

        /*
         * River overlay left
         */
        region = atlas.findRegion("river_overriver_l");
        Image image = new Image(region);
        image.setPosition(region.offsetX, region.offsetY);
        image.setTouchable(Touchable.disabled);
        group.addActor(image);

        /*
         * River overlay right
         */
        region = atlas.findRegion("river_overriver_r");
        image = new Image(region);
        image.setPosition(region.offsetX, region.offsetY);
        image.setTouchable(Touchable.disabled);
        group.addActor(image);

        /*
         * Pepper plant
         */
        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(1135, 115));
        region = atlas.findRegion("river_chiliplant");
        image = new Image(region);
        image.setName(CHILI_PLANT_KEY);
        image.setPosition(region.offsetX, region.offsetY);
        image.setUserObject(userData);
        group.addActor(image);

        /*
         * Pepper
         */
        if (!GameProgress.findEvent("pick_pepper")) {
            region = atlas.findRegion("river_chili");
            image = new Image(region);
            image.setName(CHILI_KEY);
            image.setPosition(region.offsetX, region.offsetY);
            image.setTouchable(Touchable.disabled);
            group.addActor(image);
        }

        /*
         * Hook
         */
        if (GameProgress.findEvent("use_hook")) {
            SpineActor hook = new SpineActor("spine/davinci/hook.skel", "idle-in", 1f, true,
                    new TextureAtlas[]{AssetsHandler.getTextureAtlas("gfx/hidef/davinci/hook.atlas")});
            hook.setPosition(630, 694);
            group.addActor(hook);
            mDisposeList.add(hook);
        }

        addActor(group);
    }

    private void createOrderElements() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/river_elements.atlas");
        TextureAtlas.AtlasRegion region;

        Group group = new Group();
        // The kid shares a group with the bridge wall, which is added after it and so is drawn
        // over the kid.
        group.addActor(mKidActor);

        /*
         * Bridge wall
         */
        region = atlas.findRegion("river_bridgewall");
        Image image = new Image(region);
        image.setPosition(region.offsetX, region.offsetY);
        image.setTouchable(Touchable.disabled);
        group.addActor(image);

        addActor(group);
    }

    private void createFrontElements() {
        Group group = new Group();
        // The front group is empty but named, and it sits above the other groups in draw order.
        group.setName("frontgroup");

        addActor(group);
    }

    private void createTalkCallbacks() {
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line param) {
                // A line's eventName must be the name of a public method on RiverStage that takes
                // no arguments. A missing name throws ReflectionException, which is printed while
                // the rest of the callback still runs.
                if (param.eventName != null) {
                    try {
                        ClassReflection.getMethod(RiverStage.class, param.eventName).invoke(RiverStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }

                // A talk time of zero skips the mouth animation. Only lines spoken by kelvin
                // animate the kid.
                if (param.talkTime != 0 && "kelvin".equals(param.actor)) {
                    mKidActor.talk(param.talkTime, param.flip);
                }
            }
        };

        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine param) {
                // The talk animation stops only when a kelvin line ends and the next line is not
                // his, so consecutive kelvin lines play as one.
                if (!"kelvin".equals(param.actualLine.actor)) return;

                if (param.nextLine != null && "kelvin".equals(param.nextLine.actor)) return;
                mKidActor.stopTalk();
            }
        };
    }

    @Override
    public void onShow(String fromStage, String fromMap) {
        super.onShow(fromStage, fromMap);

        AudioPlayer.getInstance().playMusic("mfx/davinci/amb_river", AudioPlayer.MFXType.AMBIENCE, 0.5f);

        if ("davinci.gallery".equals(fromStage)) {
            // Arrival from each neighbour turns the kid toward the point tied to that stage. Any
            // other source leaves the kid's facing unchanged.
            mKidActor.lookToSide(380, 650, true);
        } else if ("davinci.roof".equals(fromStage)) {
            mKidActor.lookToSide(660, 630, false);
        } else if ("davinci.village".equals(fromStage)) {
            mKidActor.lookToSide(400, 65, true);
        }
    }

    @Override
    public void onHide(String fromStage) {
        super.onHide(fromStage);

        // This stops the ambience track started in onShow.
        AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_river", 0.5f);
    }

    @Override
    public void eventExitZone(ColorZone colorZone) {
        super.eventExitZone(colorZone);

        if (colorZone == ColorZone.RED) {
            StageManager.getInstance().changeToStageFade("davinci.gallery");
        } else if (colorZone == ColorZone.BLUE) {
            StageManager.getInstance().changeToStageFade("davinci.village");
        }
    }

    @Override
    public void eventExitZoneDoubleTap(ColorZone colorZone) {
        // A double tap on an exit behaves exactly like a single exit.
        eventExitZone(colorZone);
    }

    @Override
    public void eventHit(Actor hitActor) {
        super.eventHit(hitActor);

        if (CHILI_PLANT_KEY.equals(hitActor.getName())) {
            hitPepper();
        } else if (WALL_KEY.equals(hitActor.getName())) {
            hitWall();
        }
    }

    @Override
    public void eventUse(Actor backpackActor, Actor hitActor) {
        super.eventUse(backpackActor, hitActor);

        if (CHILI_PLANT_KEY.equals(hitActor.getName())) {
            // Any item used on the plant first sets the static animation, then falls through to
            // stageEventUse, because the hook test below cannot match the plant.
            mKidActor.setSideAnimation("static", true, null);
        }

        if (WALL_KEY.equals(hitActor.getName()) && "hook".equals(backpackActor.getName())) {
            // Only the hook on the wall gets its own line here. Every other pair goes to the
            // shared DaVinciStage handling.
            startTalking("use.hook.wall");
        } else {
            stageEventUse(backpackActor, hitActor);
        }
    }

    private void hitPepper() {
        // Once the pepper is picked, a hit only plays a line. The first hit hides the pointer,
        // runs the pickup, then adds the pepper, saves pick_pepper and re-enables input.
        if (GameProgress.findEvent("pick_pepper")) {
            mKidActor.setSideAnimation("static", true, null);
            startTalking("hit.pepper.have");
        } else {
            GameStage.mPointerState = PointerState.HIDDEN;

            mKidActor.pickingUp(getRoot().findActor(CHILI_KEY), true, new Callback<Void>() {
                @Override
                public void onCallback(Void param) {
                    startTalking("hit.pepper");

                    Backpack.getInstance().add("pepper");
                    GameProgress.saveEvent("pick_pepper");

                    GameStage.mPointerState = PointerState.ENABLED;
                }
            });
        }
    }

    private void hitWall() {
        // Before the hook is used the wall just comments. After that, a hit starts the climb
        // animation and fades to the roof, passing 1f to the stage change.
        if (!GameProgress.findEvent("use_hook")) {
            startTalking("hit.wall");
        } else {
            mKidActor.setSideAnimation("climb", false, null);
            StageManager.getInstance().changeToStageFade("davinci.roof", 1f);
        }
    }

    public void useHookOnWall() {
        // The thrown hook is created up front but added to the scene only when the kid's animation
        // reaches play-throw-1.
        final SpineActor spineActor = new SpineActor("spine/davinci/hook.skel", "throw-1", 1f, true,
                new TextureAtlas[]{AssetsHandler.getTextureAtlas("gfx/hidef/davinci/hook.atlas")});
        spineActor.addListener(new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("sound-hook".equals(param)) AudioPlayer.getInstance().playSound("sfx/davinci/hook-roof");
            }
        });
        spineActor.setPosition(630, 694);
        // Input stays hidden until the kid's animation reports complete.
        GameStage.mPointerState = PointerState.HIDDEN;

        mKidActor.setSideAnimation("hook-roof", false, new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("sound-spin-hook".equals(param)) AudioPlayer.getInstance().playSound("sfx/davinci/hook-spin");
                else if ("play-throw-1".equals(param)) ((Group) getRoot().findActor("backgroup")).addActor(spineActor);
                else if ("play-throw-2".equals(param)) {
                    // The second throw plays once and then loops idle-in, which is the state
                    // rebuilt at construction once use_hook is saved.
                    spineActor.setAnimation("throw-2", false);
                    spineActor.addAnimation("idle-in", true, 0f);
                } else if ("complete".equals(param)) {
                    // Removing the hook and saving use_hook together is what lets hitWall send the
                    // kid to the roof.
                    Backpack.getInstance().remove("hook");
                    GameProgress.saveEvent("use_hook");

                    GameStage.mPointerState = PointerState.ENABLED;
                }
            }
        });

        // The hook is added to the dispose list at once, so it is released even if play-throw-1
        // never fires.
        mDisposeList.add(spineActor);
    }
}
