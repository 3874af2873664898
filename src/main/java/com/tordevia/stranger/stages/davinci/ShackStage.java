/*
 * Builds the Da Vinci shack scene: a two-part background, a glowing stove, tap areas for the code,
 * paints and stove, and pickups for the hoe, sock and sheets, with a red exit zone back to the
 * cemetery. Each pickup is built only while its GameProgress event is unsaved, so collected items
 * are gone on later visits. eventHit dispatches taps by actor name and eventUse dispatches item
 * uses. A dialogue line can invoke a public no-argument method such as pickHoe or pickSocks by
 * reflection. A fireplace ambience starts on show, is fed Kelvin's x each frame in act, and stops
 * on hide.
 */
package com.tordevia.stranger.stages.davinci;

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

public class ShackStage extends DaVinciStage {

    private static final String CODE_KEY = "code";
    private static final String STOVE_KEY = "stove";
    private static final String SOCK_KEY = "sock";
    private static final String SHOES_KEY = "shoes";
    private static final String SHEETS_KEY = "sheets";
    private static final String PAINTS_KEY = "paints";
    private static final String HOE_KEY = "hoe";
    private static final String HOE_SHADOW_KEY = "hoe_shadow";

    public ShackStage() {
        super("davinci.shack", "maps/map_davinci_shack.png", "maps/map_davinci_shack_shadow.png", "maps/map_davinci_shack_exits.png");

        mMapScales.put(120f, 0.8f);
        mMapScales.put(80f, 0.65f);
        mMapScales.put(0f, 0.65f);

        //show on someone exit left
        mExitData.put(GameStage.ColorZone.RED, new ZoneData("stage.cemetery", new Vector2(650, 350), "walk_left"));
        // Kelvin must exist before createElements puts mKidActor into the ordered group, and the
        // background is added first so it draws beneath everything else.
        createKelvin(900, 200);
        createBackground();
        createElements();
        createTalkCallbacks();
    }

    private void createBackground() {
        // all unscaled actors left to right
        Group backgroup = new Group();
        backgroup.setTouchable(Touchable.disabled);
        //Bkg
        float scale = !Tools.isMobile() ? 1 : 2;
        Image image = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_shack_1.atlas").findRegion("bkg_shack-1"));
        image.setSize(image.getWidth() * scale, image.getHeight() * scale);
        backgroup.addActor(image);

        image = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_shack_2.atlas").findRegion("bkg_shack-2"));
        image.setSize(image.getWidth() * scale, image.getHeight() * scale);
        // peek gives the last child, the first image, so the second piece starts at its right
        // edge, and the stage width then comes from the second piece's right edge.
        image.setPosition(backgroup.getChildren().peek().getRight(), 0);
        backgroup.addActor(image);

        setStageWidth(image.getRight());
        addActor(backgroup);
    }

    private void createBackElements() {
        // all scaled actors behind kelvin
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/shack_elements.atlas");
        TextureAtlas spineAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/stove-glow.atlas");
        Group backgroup = new Group();
        backgroup.setName("backgroup");

        // The stove glow is a skeletal animation placed over the stove. Unlike the plain images
        // from the shared atlases, it is also added to mDisposeList.
        SpineActor stoveLight = new SpineActor("spine/davinci/stove-glow.skel", "glow", 1, true, spineAtlas);
        stoveLight.setPosition(940, 510);
        backgroup.addActor(stoveLight);
        mDisposeList.add(stoveLight);

        UserData ud = new UserData();
        ud.addHitDestiny("hit", new Vector2(1100, 350));
        // The stove is a bare Actor with no texture whose bounds, x 820 to 1030 and y 380 to 580,
        // form the tap area.
        Actor stove = new Actor();
        stove.setName(STOVE_KEY);
        stove.setBounds(820, 380, 210, 200);
        stove.setUserObject(ud);
        backgroup.addActor(stove);

        ud = new UserData();
        ud.addHitDestiny("hit", new Vector2(550, 200));
        TextureAtlas.AtlasRegion region = textureAtlas.findRegion("shack_code");
        Image image = new Image(region);
        image.setName(CODE_KEY);
        // Atlas regions keep the offset trimmed from their source image, so placing an image at
        // offsetX, offsetY puts it where it sat in the full scene layout.
        image.setPosition(region.offsetX, region.offsetY);
        image.setUserObject(ud);
        backgroup.addActor(image);

        ud = new UserData();
        ud.addHitDestiny("hit", new Vector2(1500, 220));
        // The paints are another textureless tap area, x 1550 to 2000 and y 525 to 825, whose hit
        // destination lies below and to the left of it.
        Actor paints = new Actor();
        paints.setName(PAINTS_KEY);
        paints.setBounds(1550, 525, 450, 300);
        paints.setUserObject(ud);
        backgroup.addActor(paints);

        // The hoe and its shadow are built only until pick_hoe is saved. The shadow is added first
        // and made untouchable, so taps in that area reach the hoe image.
        if (!GameProgress.findEvent("pick_hoe")) {
            region = textureAtlas.findRegion("shack_hoe-shadow");
            image = new Image(region);
            image.setName(HOE_SHADOW_KEY);
            image.setTouchable(Touchable.disabled);
            image.setPosition(region.offsetX, region.offsetY);
            backgroup.addActor(image);

            ud = new UserData();
            ud.addHitDestiny("hit", new Vector2(650, 320));
            ud.hotspotOffset.set(15, 0);
            region = textureAtlas.findRegion("shack_hoe");
            image = new Image(region);
            image.setName(HOE_KEY);
            image.setPosition(region.offsetX, region.offsetY);
            image.setUserObject(ud);
            backgroup.addActor(image);
        }

        // The sock picture has no UserData, and eventHit has no branch for its name. Sock taps are
        // handled through the transparent zone image that follows.
        if (!GameProgress.findEvent("pick_socks")) {
            region = textureAtlas.findRegion("shack_sock");
            image = new Image(region);
            image.setName(SOCK_KEY);
            image.setPosition(region.offsetX, region.offsetY);
            backgroup.addActor(image);
        }

        ud = new UserData();
        ud.addHitDestiny("hit", new Vector2(1210, 270));
        region = textureAtlas.findRegion("shack_sockszone");
        image = new Image(region);
        image.setName(SHOES_KEY);
        // Color.CLEAR makes this zone invisible. It is built on every visit under SHOES_KEY, so
        // eventHit's hitSocks must choose its dialogue by whether pick_socks is already saved.
        image.setColor(Color.CLEAR);
        image.setPosition(region.offsetX, region.offsetY);
        image.setUserObject(ud);
        backgroup.addActor(image);

        // The sheets exist only until pick_sheets is saved, after which hitSheets can no longer be
        // reached.
        if (!GameProgress.findEvent("pick_sheets")) {
            ud = new UserData();
            ud.addHitDestiny("hit", new Vector2(1890, 140));
            region = textureAtlas.findRegion("shack_sheets");
            image = new Image(region);
            image.setName(SHEETS_KEY);
            image.setPosition(region.offsetX, region.offsetY);
            image.setUserObject(ud);
            backgroup.addActor(image);
        }

        addActor(backgroup);
    }

    private void createOrderElements() {
        // all scaled actors ordered depth
        Group ordergroup = new Group();
        // This group is added after the back group, so Kelvin draws over the stove, pickups and
        // tap areas.
        ordergroup.addActor(mKidActor);
        addActor(ordergroup);

    }

    private void createFrontElements() {
        // all unscaled elements front kelvin
        Group frontgroup = new Group();
        // The front group is empty here; it is added last, so any actor placed in it draws over
        // Kelvin.
        frontgroup.setName("frontgroup");
        addActor(frontgroup);
    }

    private void createElements() {
        createBackElements();
        createOrderElements();
        createFrontElements();
    }

    private void createTalkCallbacks() {
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line line) {
                if (line.eventName != null) {
                    try {
                        // The event name must match a public method of this class that takes no
                        // arguments; if the lookup fails, the stack trace is printed and the
                        // line's animation still runs.
                        ClassReflection.getMethod(ShackStage.class, line.eventName).invoke(ShackStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }
                // Only kelvin lines with a non-zero talkTime animate, and lines by any other actor
                // get no animation here.
                if (line.talkTime != 0 && "kelvin".equals(line.actor)) {
                    mKidActor.talk(line.talkTime, line.flip);
                }
            }
        };
        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine nextLines) {
                // Kelvin's talking stops only when the next line is by someone else or there is
                // none, so his consecutive lines run as one animation.
                if ("kelvin".equals(nextLines.actualLine.actor)) {
                    if (nextLines.nextLine == null || !"kelvin".equals(nextLines.nextLine.actor))
                        mKidActor.stopTalk();
                }
            }
        };
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // This runs every frame after the base update, so the fireplace ambience always gets
        // Kelvin's current x.
        AudioPlayer.getInstance().updateSurroundMusic("mfx/davinci/amb_fireplace",
                mKidActor.getX(), 750, 1500, 1150, 1500);
    }

    @Override
    public void onShow(String lastStageName, String destinyName) {
        super.onShow(lastStageName, destinyName);
        AudioPlayer.getInstance().playSurroundMusic("mfx/davinci/amb_fireplace", AudioPlayer.MFXType.AMBIENCE);
        if ("davinci.cemetery".equals(lastStageName)) {
            // This is the same point (650, 350) recorded with the red exit zone in the
            // constructor.
            mKidActor.lookToSide(650, 350, true);
        }
    }

    @Override
    public void onHide(String nextStage) {
        super.onHide(nextStage);
        AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_fireplace", 0.5f);
    }

    @Override
    public void eventExitZone(GameStage.ColorZone zoneType) {
        super.eventExitZone(zoneType);
        if (zoneType == GameStage.ColorZone.RED) {
            StageManager.getInstance().changeToStageFade("davinci.cemetery");
        }
    }

    @Override
    public void eventExitZoneDoubleTap(GameStage.ColorZone zoneType) {
        // A double tap on an exit zone does the same as a single one; the base class double-tap
        // handler is not called.
        eventExitZone(zoneType);
    }

    @Override
    public void eventHit(Actor hitted) {
        super.eventHit(hitted);
        // Names are compared in order, and the sock picture and hoe shadow have no branch, so
        // tapping them does nothing here beyond super.eventHit.
        if (CODE_KEY.equals(hitted.getName())) {
            hitCode();
        } else if (HOE_KEY.equals(hitted.getName())) {
            hitHoe();
        } else if (SHOES_KEY.equals(hitted.getName())) {
            hitSocks();
        } else if (SHEETS_KEY.equals(hitted.getName())) {
            hitSheets(hitted);
        } else if (PAINTS_KEY.equals(hitted.getName())) {
            hitPaints();
        } else if (STOVE_KEY.equals(hitted.getName())) {
            startTalking("hit.stove");
        }
    }

    @Override
    public void eventUse(Actor active, Actor passive) {
        super.eventUse(active, passive);
        // Eggs, meat and feather used on the stove each start a dialogue; every other pair falls
        // back to stageEventUse.
        if (STOVE_KEY.equals(passive.getName()) && "eggs".equals(active.getName())) {
            startTalking("use.eggs.stove");
        } else if (STOVE_KEY.equals(passive.getName()) && "meat".equals(active.getName())) {
            startTalking("use.meat.stove");
        } else if (STOVE_KEY.equals(passive.getName()) && "feather".equals(active.getName())) {
            startTalking("combine.recipe.elements");
        } else {
            stageEventUse(active, passive);
        }
    }

    private void hitCode() {
        // Tapping the code goes straight to the code stage with a fade, with no dialogue first.
        StageManager.getInstance().changeToStageFade("davinci.code");
    }

    private void hitHoe() {
        startTalking("hit.hoe");
    }

    ////////////////////////
    // Talk actions
    ////////////////////////
    public void pickHoe() {
        // The pointer stays hidden until the pickup callback re-enables it.
        mPointerState = PointerState.HIDDEN;
        final Actor hoe = getRoot().findActor(HOE_KEY);
        // findActor searches the root's descendants, so the hoe and shadow inside the back group
        // are found; the shadow waits 0.5 s, then fades out over 0.25 s while the pickup plays.
        getRoot().findActor(HOE_SHADOW_KEY).addAction(
                Actions.delay(0.5f, Actions.fadeOut(0.25f)));
        mKidActor.pickingUp(hoe, true, new Vector2(-10, -60), new Callback<Void>() {
            @Override
            public void onCallback(Void param) {
                // The hoe is added to the backpack and pick_hoe is saved, so the hoe and its
                // shadow are not built on the next visit.
                Backpack.getInstance().add("hoe");
                GameProgress.saveEvent("pick_hoe");
                mPointerState = PointerState.ENABLED;
            }
        });
    }

    private void hitSocks() {
        // Once pick_socks is saved, the always-present sock zone gives the already-have dialogue.
        if (GameProgress.findEvent("pick_socks")) {
            startTalking("hit.socks.have");
        } else {
            startTalking("hit.socks");
        }
    }

    public void pickSocks() {
        mPointerState = PointerState.HIDDEN;
        mKidActor.setSideAnimation("pick-up-sock", true, new Callback<String>() {
            @Override
            public void onCallback(String completedAnimation) {
                // The sock picture is hidden at the interaction event in mid-animation, while the
                // backpack item and the saved event wait for complete.
                if ("interaction".equals(completedAnimation)) {
                    getRoot().findActor(SOCK_KEY).setVisible(false);
                } else if ("complete".equals(completedAnimation)) {
                    Backpack.getInstance().add("sock");
                    GameProgress.saveEvent("pick_socks");
                    mPointerState = PointerState.ENABLED;
                }
            }
        });

    }

    private void hitSheets(final Actor hitted) {
        mPointerState = PointerState.HIDDEN;
        // The sheets are picked up at once on tap; the dialogue starts only after the pickup ends,
        // and the backpack receives the item name sheet.
        mKidActor.pickingUp(hitted, true, new Vector2(-15, -40), new Callback<Void>() {
            @Override
            public void onCallback(Void param) {
                startTalking("hit.sheets");
                Backpack.getInstance().add("sheet");
                GameProgress.saveEvent("pick_sheets");
                mPointerState = PointerState.ENABLED;
            }
        });
    }

    private void hitPaints() {
        startTalking("hit.paints");
    }
}
