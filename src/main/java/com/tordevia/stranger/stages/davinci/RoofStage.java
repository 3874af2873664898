/*
 * Builds the Da Vinci roof scene from a two-part background, an invisible hole hotspot and Kelvin,
 * with a red exit zone that leads to the river stage. Tapping the hole or using items on it starts
 * named dialogues. A dialogue line may name a public method of this class, such as poursTincture
 * or showDyeCommunication, and the talk callback invokes it by reflection. Pouring the tincture
 * saves use_tincture and fades to the gallery stage. onShow and onHide leave the wind ambience
 * running across trips to and from the gallery.
 */
package com.tordevia.stranger.stages.davinci;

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
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class RoofStage extends DaVinciStage {

    private static final String HOLE_KEY = "hole";

    public RoofStage() {
        super("davinci.roof", "maps/map_davinci_roof.png", "maps/map_davinci_roof_shadow.png", "maps/map_davinci_roof_exits.png");

        mMapScales.put(120f, 0.75f);
        mMapScales.put(50f, 0.65f);
        mMapScales.put(0f, 0.65f);

        mExitData.put(GameStage.ColorZone.RED, new ZoneData("stage.river", new Vector2(600, 150), "walk_down"));
        // Kelvin is created before createElements because createOrderElements adds mKidActor to
        // its group, and the background is added first so it draws beneath everything else.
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
        Image image = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_roof_1.atlas").findRegion("bkg_roof-1"));
        image.setSize(image.getWidth() * scale, image.getHeight() * scale);
        backgroup.addActor(image);

        image = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_roof_2.atlas").findRegion("bkg_roof-2"));
        image.setSize(image.getWidth() * scale, image.getHeight() * scale);
        // peek returns the last child added, the first image, so the second image starts at its
        // right edge; for example, a 1024-wide first region on mobile becomes 2048 wide, and the
        // second image starts at x = 2048.
        image.setPosition(backgroup.getChildren().peek().getRight(), 0);
        backgroup.addActor(image);

        // The stage width is the right edge of the last image, so it spans both background pieces.
        setStageWidth(image.getRight());
        addActor(backgroup);
    }

    private void createBackElements() {
        // all scaled actors behind kelvin
        Group backgroup = new Group();
        backgroup.setName("backgroup");

        UserData ud = new UserData();
        ud.addHitDestiny("hit", new Vector2(1160, 530));
        ud.hotspotOffset.set(20, 0);
        // The hole has no texture: a bare Actor whose bounds, x 945 to 1095 and y 480 to 560, form
        // the tap area, while its UserData carries the hit destination and a 20-unit x hotspot
        // offset.
        Actor hole = new Actor();
        hole.setName(HOLE_KEY);
        hole.setBounds(945, 480, 150, 80);
        hole.setUserObject(ud);
        backgroup.addActor(hole);

        addActor(backgroup);
    }

    private void createOrderElements() {
        // all scaled actors ordered depth
        Group ordergroup = new Group();
        ordergroup.addActor(mKidActor);
        // This group is added after the back group, so Kelvin draws over the hole group.
        addActor(ordergroup);
    }

    private void createElements() {
        createBackElements();
        createOrderElements();
    }

    private void createTalkCallbacks() {
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line line) {
                if (line.eventName != null) {
                    try {
                        // The event name must match a public method of this class that takes no
                        // arguments; if the lookup fails, the stack trace is printed and the line
                        // still goes on to its talk animation.
                        ClassReflection.getMethod(RoofStage.class, line.eventName).invoke(RoofStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }
                // A talkTime of zero means no speaking animation, and only kelvin and lise lines
                // are animated here.
                if (line.talkTime != 0) {
                    if ("kelvin".equals(line.actor)) {
                        mKidActor.talk(line.talkTime, line.flip);
                    } else if ("lise".equals(line.actor)) {
                        HUDStage.getInstance().talkLise(line.talkTime);
                    }
                }
            }
        };
        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine nextLines) {
                // A speaker's animation stops only when the next line belongs to someone else or
                // there is no next line, so consecutive lines by one speaker keep talking.
                if ("kelvin".equals(nextLines.actualLine.actor)) {
                    if (nextLines.nextLine == null || !"kelvin".equals(nextLines.nextLine.actor))
                        mKidActor.stopTalk();
                } else if ("lise".equals(nextLines.actualLine.actor)) {
                    if (nextLines.nextLine == null || !"lise".equals(nextLines.nextLine.actor))
                        HUDStage.getInstance().stopTalkLise();
                }
            }
        };

    }

    @Override
    public void onShow(String lastStageName, String destinyName) {
        super.onShow(lastStageName, destinyName);
        if ("davinci.river".equals(lastStageName)) {
            mKidActor.lookToSide(650, 150, true);
        }
        // Arriving from the gallery does not restart the ambience, which matches onHide leaving it
        // playing when heading there.
        if (!"davinci.gallery".equals(lastStageName)) {
            AudioPlayer.getInstance().playMusic("mfx/davinci/amb_windyafternoon", AudioPlayer.MFXType.AMBIENCE, 0.5f);
        }

        // The distant crying voice plays only after use_tincture is saved and before use_file is.
        if (GameProgress.findEvent("use_tincture") && !GameProgress.findEvent("use_file")) {
            AudioPlayer.getInstance().playVoice("vfx/davinci/monalisa/mona.cry.far", true);
        }
    }

    @Override
    public void onHide(String nextStage) {
        super.onHide(nextStage);
        if (!"davinci.gallery".equals(nextStage)) {
            AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_windyafternoon", 0.5f);
        }
        // The crying voice is stopped whatever the next stage is, unlike the ambience.
        AudioPlayer.getInstance().stopVoice("vfx/davinci/monalisa/mona.cry.far");
    }

    @Override
    public void eventExitZone(GameStage.ColorZone zoneType) {
        super.eventExitZone(zoneType);
        if (zoneType == GameStage.ColorZone.RED) {
            StageManager.getInstance().changeToStageFade("davinci.river");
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
        if (HOLE_KEY.equals(hitted.getName())) {
            hitHole();
        }
    }

    @Override
    public void eventUse(Actor active, Actor passive) {
        super.eventUse(active, passive);
        // Tincture, eggs and honey used on the hole each start their own dialogue, and every other
        // pair falls back to stageEventUse.
        if (HOLE_KEY.equals(passive.getName()) && "tincture".equals(active.getName())) {
            useTinctureOnHole();
        } else if (HOLE_KEY.equals(passive.getName()) && "eggs".equals(active.getName())) {
            startTalking("use.eggs.roofhole");
        } else if (HOLE_KEY.equals(passive.getName()) && "honey".equals(active.getName())) {
            startTalking("use.honey.roofhole");
        } else {
            stageEventUse(active, passive);
        }
    }

    private void hitHole() {
        startTalking("hit.roofhole");
    }

    private void useTinctureOnHole() {

        startTalking("use.tincture.roofhole");
    }

    ////////////////////////
    // Talk actions
    ////////////////////////
    public void poursTincture() {
        // The pointer is hidden while the pour plays. The callback receives named animation
        // events: sound-tincture plays the spill sound, and complete ends the sequence.
        mPointerState = PointerState.HIDDEN;
        mKidActor.setSideAnimation("tincture-hole", false, new Callback<String>() {
            @Override
            public void onCallback(String completedAnimation) {
                if ("sound-tincture".equals(completedAnimation)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/spill-water");
                } else if ("complete".equals(completedAnimation)) {
                    // The item is removed and use_tincture is saved before the fade, so a later
                    // return here plays the crying voice in onShow.
                    Backpack.getInstance().remove("tincture");
                    GameProgress.saveEvent("use_tincture");
                    StageManager.getInstance().changeToStageFade("davinci.gallery");
                }
            }
        });
    }

    public void showDyeCommunication() {
        mKidActor.talkOnBracer(new Callback<String>() {
            @Override
            public void onCallback(String completedAnimation) {
                if ("complete".equals(completedAnimation)) {
                    HUDStage hudStage = HUDStage.getInstance();
                    // Lise's HUD portrait is placed 300 units left of the HUD's right edge and 100
                    // up, and only then do her dialogue start and the pointer come back.
                    hudStage.turnOnLise(hudStage.getWidth() - 300, 100);
                    startTalking("kelvin.lise.dye");
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }
}
