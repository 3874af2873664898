/*
 * Builds and runs a gallery scene on a scene2d stage. The constructor sets map scales and exits,
 * creates the player character, lays out two background images and three actor groups, and
 * installs the dialog callbacks. Taps and item use arrive through eventHit and eventUse, which
 * dispatch by actor name to handlers. Those handlers read GameProgress flags and then start
 * dialogs, option menus or character animations. A dialog line can name a public no-argument
 * method of this class, which the talk callback invokes by reflection. mPointerState is set to
 * HIDDEN while scripted animations play and back to ENABLED when they finish.
 */
package com.tordevia.stranger.stages.davinci;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.tordevia.stranger.camera.CameraTweenAccessor;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.PairLine;
import com.tordevia.stranger.model.UserData;
import com.tordevia.stranger.model.ZoneData;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.ui.davinci.DaVinciActor;
import com.tordevia.stranger.ui.davinci.JestersActor;
import com.tordevia.stranger.ui.davinci.MonaLisaActor;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class GalleryStage extends DaVinciStage {

    /**
     * Actor names, set with setName and compared in eventHit and eventUse; a name and its
     * comparison must stay equal or the actor stops reacting. onShowFromCastleBack looks up "bag"
     * and "clubs" as literals, which equal BAG_KEY and CLUBS_KEY.
     */
    private static final String MONALISA_KEY = "monalisa",
            MIRROR_KEY = "mirror",
            SPREAD_KEY = "spread",
            BAG_KEY = "bag",
            CLUBS_KEY = "clubs",
            BALLS_KEY = "balls",
            JESTERS_KEY = "jesters",
            DAVINCI_KEY = "davinci";

    public MonaLisaActor mMonaLisaActor;
    public JestersActor mJestersActor;
    public DaVinciActor mDaVinciActor;
    public SpineActor mMirrorActor;

    /**
     * createKelvin has to run before createElements, because createOrderElements adds mKidActor to
     * a group. createBackground runs first so the background is added before every other actor,
     * and scene2d draws children in the order they were added.
     */
    public GalleryStage() {
        super("davinci.gallery",
                "maps/map_davinci_gallery.png",
                "maps/map_davinci_gallery_shadow.png",
                "maps/map_davinci_gallery_exits.png");

        // Three entries pair the keys 120, 70 and 0 with scale factors .8, .55 and .55.
        mMapScales.put(120f, .8f);
        mMapScales.put(70f, .55f);
        mMapScales.put(0f, .55f);

        // Each exit colour maps to a ZoneData holding a stage key, a position and an animation
        // name. The two positions, (390, 340) and (300, 260), are the same points onShow uses to
        // turn the kid when arriving from the kitchen or the river.
        mExitData.put(ColorZone.RED, new ZoneData("stage.kitchen",
                new Vector2(390, 340),
                "walk_left"));

        mExitData.put(ColorZone.BLUE, new ZoneData("stage.river",
                new Vector2(300, 260),
                "walk_left"));

        createKelvin(900, 200);
        createBackground();
        createElements();
        createTalkCallbacks();
    }

    private void createBackground() {
        final Group bkgGroup = new Group();
        // Disabling touch on the whole group stops the full-width images from catching taps meant
        // for the actors in front of them.
        bkgGroup.setTouchable(Touchable.disabled);

        // On mobile both images are doubled, so a region 1000 wide is drawn 2000 wide.
        float scale = Tools.isMobile()? 2f: 1f;

        Image bkg = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_gallery_1.atlas").findRegion("bkg_gallery-1"));
        bkg.setSize(bkg.getWidth()*scale, bkg.getHeight()*scale);
        bkgGroup.addActor(bkg);

        Image bkg2 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_gallery_2.atlas").findRegion("bkg_gallery-2"));
        bkg2.setSize(bkg2.getWidth()*scale, bkg2.getHeight()*scale);
        // The second half starts at the right edge of the first, making one continuous strip.
        bkg2.setPosition(bkg.getRight(), 0);
        bkgGroup.addActor(bkg2);

        // The stage width is the right edge of the second image, which is the combined scaled
        // width of both halves.
        setStageWidth(bkg2.getRight());
        addActor(bkgGroup);
    }

    /**
     * Builds the layer drawn behind the kid: Mona Lisa, the mirror, the food table and an
     * invisible hit area for the spread. It must be added before createOrderElements adds the
     * kid's group.
     */
    private void createBackElements() {
        final TextureAtlas mapAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/gallery_elements.atlas");
        final TextureAtlas monalisaAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/monalisa.atlas");
        Group backGroup = new Group();
        backGroup.setName("backgroup");

        final UserData monalisaData = new UserData();
        // Hit destinies are positions stored under a key. The bag below also gets an "eggs-color"
        // key, which matches the item name checked in eventUse.
        monalisaData.addHitDestiny("hit", new Vector2(1500, 400));
        // When the actor fires this callback, the "mona.laugh" talk starts.
        mMonaLisaActor = new MonaLisaActor(new Callback<Void>() {
            @Override
            public void onCallback(Void value) {
                startTalking("mona.laugh");
            }
        });
        mMonaLisaActor.setName(MONALISA_KEY);
        mMonaLisaActor.setUserObject(monalisaData);
        backGroup.addActor(mMonaLisaActor);

        final UserData mirrorData = new UserData();
        mirrorData.addHitDestiny("hit", new Vector2(1500, 380));
        // Shifts the mirror's hotspot 225 units to the left.
        mirrorData.hotspotOffset.set(-225, 0);

        // The mirror starts in its "static-out" animation and ignores touches. Only the
        // "use_tincture" branch below makes it tappable.
        mMirrorActor = new SpineActor("spine/davinci/mirror.skel", "static-out", 0.5f, false, monalisaAtlas);
        mMirrorActor.setName(MIRROR_KEY);
        mMirrorActor.setPosition(1800, 400);
        mMirrorActor.setUserObject(mirrorData);
        mMirrorActor.setTouchable(Touchable.disabled);
        backGroup.addActor(mMirrorActor);

        TextureAtlas.AtlasRegion region = mapAtlas.findRegion("gallery_foodtable");
        Image table = new Image(region);
        // An atlas region's offsets are where the packed, whitespace-stripped image sat inside its
        // full-size source. Using them as the position puts the image where it belongs in the
        // scene.
        table.setPosition(region.offsetX, region.offsetY);
        table.setTouchable(Touchable.disabled);
        backGroup.addActor(table);

        UserData spreadData = new UserData();
        spreadData.addHitDestiny("hit", new Vector2(2190, 290));
        // A bare Actor draws nothing, so the spread is only a 400 by 150 touch area with its
        // lower-left corner at (2320, 310).
        Actor spread = new Actor();
        spread.setName(SPREAD_KEY);
        spread.setBounds(2320, 310, 400, 150);
        spread.setUserObject(spreadData);
        backGroup.addActor(spread);

        // These flags are checked in order. If both are saved, the mirror is first switched to a
        // looping "static-in2" and made tappable, then taken off the stage because it has already
        // been picked up.
        if (GameProgress.findEvent("use_tincture")) {
            mMirrorActor.setAnimation("static-in2", true);
            mMirrorActor.setTouchable(Touchable.enabled);
        }
        if (GameProgress.findEvent("pick_mirror")) {
            mMirrorActor.remove();
        }
        addActor(backGroup);
    }

    /**
     * The kid gets his own group between the back and front groups. Back elements draw behind him
     * and the paint table, rail and bag draw over him.
     */
    private void createOrderElements() {

        Group orderGroup = new Group();
        orderGroup.addActor(mKidActor);

        addActor(orderGroup);
    }

    /**
     * Builds the front layer. The jesters, their bag and the two prop images stay hidden until the
     * "use_file" event is saved.
     */
    private void createFrontElements() {
        final TextureAtlas mapAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/gallery_elements.atlas");
        Group frontGroup = new Group();
        frontGroup.setName("frontgroup");

        TextureAtlas.AtlasRegion region = mapAtlas.findRegion("gallery_painttable");
        Image table = new Image(region);
        table.setPosition(region.offsetX, region.offsetY);
        table.setTouchable(Touchable.disabled);
        frontGroup.addActor(table);

        final UserData davinciData = new UserData();
        davinciData.addHitDestiny("hit", new Vector2(600, 150));
        mDaVinciActor = new DaVinciActor();
        mDaVinciActor.setName(DAVINCI_KEY);
        mDaVinciActor.setUserObject(davinciData);
        frontGroup.addActor(mDaVinciActor);

        region = mapAtlas.findRegion("gallery_rail");
        Image rail = new Image(region);
        rail.setPosition(region.offsetX, region.offsetY);
        rail.setTouchable(Touchable.disabled);
        frontGroup.addActor(rail);

        final UserData bagData = new UserData();
        bagData.addHitDestiny("hit", new Vector2(2660, 135));
        bagData.addHitDestiny("eggs-color", new Vector2(2730, 110));

        region = mapAtlas.findRegion("gallery_jestersbag");
        Image bag = new Image(region);
        bag.setName(BAG_KEY);
        bag.setPosition(region.offsetX, region.offsetY);
        bag.setUserObject(bagData);
        frontGroup.addActor(bag);

        region = mapAtlas.findRegion("gallery_clubs");
        final Image clubs = new Image(region);
        clubs.setName(CLUBS_KEY);
        clubs.setPosition(region.offsetX, region.offsetY);
        clubs.setTouchable(Touchable.disabled);
        frontGroup.addActor(clubs);

        region = mapAtlas.findRegion("gallery_balls");
        final Image balls = new Image(region);
        balls.setName(BALLS_KEY);
        balls.setPosition(region.offsetX, region.offsetY);
        balls.setTouchable(Touchable.disabled);
        // Balls start hidden and clubs shown; the saved flag checked further down can swap them.
        balls.setVisible(false);
        frontGroup.addActor(balls);

        final UserData jestersData = new UserData();
        jestersData.addHitDestiny("hit", new Vector2(2200, 200));

        mJestersActor = new JestersActor(new Callback<Void>() {
            @Override
            public void onCallback(Void value) {
                startInsightFight();
            }
        });
        mJestersActor.setName(JESTERS_KEY);
        // Only the "interaction" event acts here. It swaps the visible clubs for balls and saves
        // "switch_to_clubs" so the swap survives rebuilding the stage.
        mJestersActor.setToClubsCallback(new Callback<String>() {
            @Override
            public void onCallback(String animType) {
                if ("interaction".equals(animType)) {
                    getRoot().findActor(CLUBS_KEY).setVisible(false);
                    getRoot().findActor(BALLS_KEY).setVisible(true);
                    GameProgress.saveEvent("switch_to_clubs");
                }
            }
        });
        // Reverses the swap. The flag is removed only while "use_paint_eggs" is unsaved, so after
        // the eggs are used "switch_to_clubs" stays saved even with clubs showing.
        mJestersActor.setToBallsCallback(new Callback<String>() {
            @Override
            public void onCallback(String animType) {
                if ("interaction".equals(animType)) {
                    getRoot().findActor(BALLS_KEY).setVisible(false);
                    getRoot().findActor(CLUBS_KEY).setVisible(true);
                    if (!GameProgress.findEvent("use_paint_eggs"))
                        GameProgress.removeEvent("switch_to_clubs");
                }
            }
        });
        mJestersActor.setUserObject(jestersData);
        frontGroup.addActor(mJestersActor);

        // Without "use_file" the jester props are hidden. With it, the paths map gets BLUE added
        // as a blocked colour.
        if (!GameProgress.findEvent("use_file")) {
            mJestersActor.setVisible(false);
            bag.setVisible(false);
            balls.setVisible(false);
            clubs.setVisible(false);
        } else {
            getPathsMap().addBlockColor(Color.BLUE);
        }
        // This runs after the "use_file" block, so the saved switch decides which prop is shown on
        // every rebuild.
        if (GameProgress.findEvent("switch_to_clubs")) {
            clubs.setVisible(false);
            balls.setVisible(true);
        }
        addActor(frontGroup);
    }


    private void createElements() {
        createBackElements();
        createOrderElements();
        createFrontElements();

        // Registers the four animated actors in the dispose list. Effects created later (the dye
        // effect and the insight animation) add themselves to the same list.
        mDisposeList.addAll(mDaVinciActor, mMonaLisaActor, mJestersActor, mMirrorActor);
    }

    private void createTalkCallbacks() {
        // Runs for each dialog line. The line's optional event method runs first, then the
        // speaker's talk animation is started for talkTime.
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line actualLine) {
                if (actualLine.eventName != null) {
                    try {
                        // ClassReflection.getMethod finds only public methods, so an eventName
                        // must name a public no-argument method such as jestersChangeGame or
                        // showInsightAnimation. If the lookup or call fails, the trace is printed
                        // and the line still plays.
                        ClassReflection.getMethod(GalleryStage.class, actualLine.eventName).invoke(GalleryStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }
                // A talkTime of 0 marks a line that only triggers its event, so no talk animation
                // starts.
                if (actualLine.talkTime == 0)
                    return;

                if ("kelvin".equals(actualLine.actor)) {
                    mKidActor.talk(actualLine.talkTime, actualLine.flip);
                } else if ("monalisa".equals(actualLine.actor)) {
                    mMonaLisaActor.talk(actualLine.talkTime);
                } else if ("davinci".equals(actualLine.actor)) {
                    mDaVinciActor.talk(actualLine.talkTime);
                } else if ("jester".equals(actualLine.actor) || "lester".equals(actualLine.actor)) {
                    // Jester and Lester share one actor, which takes the speaker name to pick
                    // which of them animates.
                    mJestersActor.talk(actualLine.actor, actualLine.talkTime);
                }
            }
        };
        // Stops a speaker's talk animation only when the next line is missing or belongs to
        // someone else. Back-to-back lines from one speaker keep talking without a restart. The
        // else-if chain stops at most one actor per call.
        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine actualLine) {
                if ("kelvin".equals(actualLine.actualLine.actor)
                        && (actualLine.nextLine == null || !"kelvin".equals(actualLine.nextLine.actor))) {
                    mKidActor.stopTalk();
                } else if ("monalisa".equals(actualLine.actualLine.actor)
                        && (actualLine.nextLine == null || !"monalisa".equals(actualLine.nextLine.actor))) {
                    mMonaLisaActor.stopTalk();
                } else if ("davinci".equals(actualLine.actualLine.actor)
                        && (actualLine.nextLine == null || !"davinci".equals(actualLine.nextLine.actor))) {
                    mDaVinciActor.stopTalk();
                }  else if ("lester".equals(actualLine.actualLine.actor)
                        && (actualLine.nextLine == null || !"lester".equals(actualLine.nextLine.actor))) {
                    mJestersActor.stopTalk("lester");
                }  else if ("jester".equals(actualLine.actualLine.actor)
                        && (actualLine.nextLine == null || !"jester".equals(actualLine.nextLine.actor))) {
                    mJestersActor.stopTalk("jester");
                }
            }
        };
    }


    @Override
    public void onShow(String lastStage, String options) {
        super.onShow(lastStage, options);
        AudioPlayer.getInstance().playMusic("mfx/davinci/gallery_theme", .5f);

        // The kid is turned using the same coordinates as the matching exit's ZoneData position.
        // Arrivals from the castle back or the roof run their own scripted setup instead.
        if ("davinci.river".equals(lastStage)) {
            mKidActor.lookToSide(300, 260, true);
        } else if ("davinci.kitchen".equals(lastStage)) {
            mKidActor.lookToSide(390, 340, true);
        } else if ("davinci.castleback".equals(lastStage)) {
            onShowFromCastleBack();
        } else if ("davinci.roof".equals(lastStage)) {
            onShowFromRoof();
        }

        // The kitchen and the roof are the two stages onHide leaves the ambience running for, so
        // returning from them must not start it again.
        if (!"davinci.kitchen".equals(lastStage)
                && !"davinci.roof".equals(lastStage)) {
            AudioPlayer.getInstance().playMusic("mfx/davinci/amb_windyafternoon", AudioPlayer.MFXType.AMBIENCE, .5f);
        }
        // Coming from the roof, onShowFromRoof has already set Mona up with hairDye, so show is
        // skipped.
        if (!"davinci.roof".equals(lastStage)) {
            mMonaLisaActor.show();
        }
    }

    @Override
    public void onHide(String nextStage) {
        super.onHide(nextStage);
        // The theme is paused, not stopped, while the ambience is stopped only when leaving for a
        // stage other than the kitchen or the roof.
        AudioPlayer.getInstance().pauseMusic("mfx/davinci/gallery_theme", .5f);

        if (!"davinci.kitchen".equals(nextStage)
                && !"davinci.roof".equals(nextStage)) {
            AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_windyafternoon", .5f);
        }
        mMonaLisaActor.hide();
    }

    @Override
    public void eventExitZone(ColorZone colorZone) {
        super.eventExitZone(colorZone);
        if (ColorZone.RED == colorZone) {
            StageManager.getInstance().changeToStageFade("davinci.kitchen");
        } else if (ColorZone.BLUE == colorZone) {
            StageManager.getInstance().changeToStageFade("davinci.river");
        }
    }

    /**
     * A double tap on an exit behaves exactly like a single one.
     */
    @Override
    public void eventExitZoneDoubleTap(ColorZone colorZone) {
        eventExitZone(colorZone);
    }

    @Override
    public void eventHit(Actor actor) {
        super.eventHit(actor);

        if (MONALISA_KEY.equals(actor.getName())) {
            hitMonaLisa();
        } else if (DAVINCI_KEY.equals(actor.getName())) {
            hitDaVinci();
        } else if (MIRROR_KEY.equals(actor.getName())) {
            hitMirror();
        } else if (JESTERS_KEY.equals(actor.getName())) {
            hitJesters();
        } else if (BAG_KEY.equals(actor.getName())) {
            hitJestersBag();
        } else if (SPREAD_KEY.equals(actor.getName())) {
            hitSpread();
        }
    }

    @Override
    public void eventUse(Actor source, Actor target) {
        super.eventUse(source, target);
        if (BAG_KEY.equals(target.getName()) && "eggs-color".equals(source.getName())) {
            useColorEggsOnBag();
        } else if (DAVINCI_KEY.equals(target.getName()) && "meat".equals(source.getName())) {
            startTalking("use.meat.davinci");
        } else if (DAVINCI_KEY.equals(target.getName()) && "honey".equals(source.getName())) {
            startTalking("use.honey.davinci");
        } else if (DAVINCI_KEY.equals(target.getName()) && ("plans".equals(source.getName()) || "plans-recipe".equals(source.getName()))) {
            startTalking("use.blueprints.davinci");
        } else if (DAVINCI_KEY.equals(target.getName()) && "tincture".equals(source.getName())) {
            startTalking("use.tincture.davinci");
        } else if (MONALISA_KEY.equals(target.getName()) && "tincture".equals(source.getName())) {
            startTalking("use.tincture.monalisa");
        } else if (MONALISA_KEY.equals(target.getName()) && MIRROR_KEY.equals(source.getName())) {
            startTalking("use.mirror.monalisa");
        } else if (MONALISA_KEY.equals(target.getName()) && ("honey".equals(source.getName()) || "meat".equals(source.getName()))) {
            startTalking("monalisa.nothanks");
        } else if (JESTERS_KEY.equals(target.getName()) && "eggs".equals(source.getName())) {
            startTalking("use.eggs.jesters");
        } else if (BAG_KEY.equals(target.getName()) && "eggs".equals(source.getName())) {
            startTalking("use.eggs.bag");
        } else {
            stageEventUse(source, target);
        }
    }

    /**
     * The flags take priority in this order: "use_file", then "use_tincture", then the help.3
     * dialog. Seeing dialog.davinci.help.3 changes the sequence argument from 2 to 3.
     */
    private void hitMonaLisa() {
        if (GameProgress.findEvent("use_file")) {
            startTalkingSeq("hit.monalisa.sad", 2);
        } else if (GameProgress.findEvent("use_tincture")) {
            startTalkingSeq("hit.monalisa.crying", 2);
        } else if (GameProgress.findDialog("dialog.davinci.help.3")) {
            startTalkingSeq("hit.monalisa", 3);
        } else {
            startTalkingSeq("hit.monalisa", 2);
        }
    }

    /**
     * After the two flag cases, the first tap plays "hit.davinci". Once GameProgress reports that
     * dialog, later taps open the option menu.
     */
    private void hitDaVinci() {
        if (GameProgress.findEvent("use_file")) {
            startTalking("hit.davinci.monasad");
        } else if (GameProgress.findEvent("use_tincture")) {
            startTalking("hit.davinci.monacrying");
        } else if (!GameProgress.findDialog("hit.davinci")) {
            startTalking("hit.davinci");
        } else {
            showDaVinciOptions();
        }
    }

    /**
     * Public, so a dialog line can reopen this menu by eventName. It always offers two of the
     * three help entries, leaving out help.1 while help.1 is unseen, and help.2 while help.1 is
     * seen but help.2 is not. For example, on a fresh save it offers help.2, help.3, goods, recipe
     * and vitruvian. Vitruvian is also offered again once "use_sheets" is saved.
     */
    public void showDaVinciOptions() {
        Array<String> localTalks = new Array<String>(String.class);
        if (!GameProgress.findDialog("dialog.davinci.help.1")) {
            localTalks.add("dialog.davinci.help.2");
            localTalks.add("dialog.davinci.help.3");
        } else if (!GameProgress.findDialog("dialog.davinci.help.2")) {
            localTalks.add("dialog.davinci.help.1");
            localTalks.add("dialog.davinci.help.3");
        } else {
            localTalks.add("dialog.davinci.help.1");
            localTalks.add("dialog.davinci.help.2");
        }

        if (!GameProgress.findDialog("dialog.gravedigger.bone")) {
            localTalks.add("dialog.davinci.goods");
        }
        if (!GameProgress.findDialog("use.recipe.alchemist")) {
            localTalks.add("dialog.davinci.recipe");
        }
        if (!GameProgress.findDialog("vitruvian.show") || GameProgress.findEvent("use_sheets")) {
            localTalks.add("dialog.davinci.vitruvian");
        }
        showOptionDialog("hit.davinci.options", localTalks.toArray());
    }

    /**
     * The pointer is hidden for the length of the pick-up animation. The mirror leaves the stage
     * at the animation's "pick-on" event, so it vanishes as the kid reaches it.
     */
    private void hitMirror() {
        mPointerState = PointerState.HIDDEN;
        mKidActor.setSideAnimation("pick-up-floor", true, new Callback<String>() {
            @Override
            public void onCallback(String animType) {
                if ("pick-on".equals(animType)) {
                    mMirrorActor.remove();
                } else if ("complete".equals(animType)) {
                    Backpack.getInstance().add("mirror");
                    GameProgress.saveEvent("pick_mirror");
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    private void hitJesters() {
        if (!GameProgress.findDialog("hit.jesters")) {
            startTalking("hit.jesters");
        } else {
            showJestersOptions();
        }
    }

    /**
     * After "use_paint_eggs" the end option is dropped. Before that, the change option offered
     * depends on whether "dialog.jesters.change" has been seen.
     */
    public void showJestersOptions() {
        Array<String> localTalks = new Array<String>(String.class);
        if (GameProgress.findEvent("use_paint_eggs")) {
            localTalks.add("dialog.jesters.change");
            localTalks.add("dialog.jesters.changeagain");
        } else if (GameProgress.findDialog("dialog.jesters.change")){
            localTalks.add("dialog.jesters.change");
            localTalks.add("dialog.jesters.end");
        } else {
            localTalks.add("dialog.jesters.changeagain");
            localTalks.add("dialog.jesters.end");
        }
        showOptionDialog("hit.jesters.options", localTalks.toArray());
    }

    private void hitJestersBag() {
        if (GameProgress.findEvent("use_paint_eggs")) {
            startTalking("hit.jestersbag.aftereggs");
        } else {
            startTalking("hit.jestersbag");
        }
    }

    private void hitSpread() {
        startTalkingSeq("hit.spread", 2);
    }

    /**
     * The exchange needs "switch_to_clubs" saved, which is the state where the balls image is
     * shown. Otherwise only a single line plays.
     */
    private void useColorEggsOnBag() {
        if (!GameProgress.findEvent("switch_to_clubs")) {
            startTalking("use.peggs.balls");
            return;
        }

        mPointerState = PointerState.HIDDEN;
        startTalking("exchange.peggs.balls");

        // At "complete" the coloured eggs leave the backpack and "use_paint_eggs" is saved. That
        // flag changes the bag text, the jester menu, and whether toBalls clears
        // "switch_to_clubs".
        mKidActor.setSideAnimation("eggs-balls", false, new Callback<String>() {
            @Override
            public void onCallback(String animType) {
                if ("complete".equals(animType)) {
                    Backpack.getInstance().remove("eggs-color");
                    GameProgress.saveEvent("use_paint_eggs");
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    /**
     * Repeats at runtime what createFrontElements does on a build with "use_file" saved: it blocks
     * BLUE and reveals the jesters, bag and clubs. This covers a stage that was built before the
     * flag existed. Balls are not shown here.
     */
    private void onShowFromCastleBack() {
        this.getPathsMap().addBlockColor(Color.BLUE);
        mMonaLisaActor.sad();
        mJestersActor.setVisible(true);
        getRoot().findActor("bag").setVisible(true);
        getRoot().findActor("clubs").setVisible(true);
        mKidActor.lookToSide(2120, 420, true);

        mPointerState = PointerState.ENABLED;
    }

    /**
     * A timed cutscene. saveStage is off and the kid is hidden while the camera is held at 1750.
     * After 15 seconds the stage is handed to postChangeToStage with a callback that restores
     * saving, the kid, Da Vinci's idle state and camera chasing.
     */
    private void onShowFromRoof() {
        saveStage = false;
        mKidActor.setVisible(false);
        fixCameraTo(1750);

        // The dye effect removes itself at "complete", and a sound plays at its "sound-split"
        // event. It also joins the dispose list.
        final SpineActor dyeEffect = new SpineActor("spine/davinci/dye.skel", "animation", AssetsHandler.getTextureAtlas("gfx/hidef/davinci/dye.atlas"));
        dyeEffect.setPosition(1825, 765);
        dyeEffect.addListener(new Callback<String>() {
            @Override
            public void onCallback(String animType) {
                if ("sound-split".equals(animType)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/tincture-head");
                } else if ("complete".equals(animType)) {
                    dyeEffect.remove();
                }
            }
        });
        addActor(dyeEffect);
        mDisposeList.add(dyeEffect);

        mMonaLisaActor.hairDye();
        mDaVinciActor.showDye();
        // Enables mirror touches, the same change createBackElements makes on a build with
        // "use_tincture" saved.
        mMirrorActor.setTouchable(Touchable.enabled);
        mMirrorActor.setAnimation("tincture2", false, new Callback<String>() {
            @Override
            public void onCallback(String animType) {
                if ("sound-hit".equals(animType)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/mirror-hit");
                }
            }
        });

        addAction(Actions.delay(15f, Actions.run(new Runnable() {
            @Override
            public void run() {
                postChangeToStage("davinci.roof", new Callback<Void>() {
                    @Override
                    public void onCallback(Void value) {
                        saveStage = true;
                        mDaVinciActor.doIdle();
                        mKidActor.setVisible(true);
                        chaseCamera(true);
                    }
                });
            }
        })));
    }

    /**
     * Called through a dialog eventName. The pointer comes back after a fixed 10 seconds, whatever
     * the jesters' animation length is.
     */
    public void jestersChangeGame() {
        mPointerState = PointerState.HIDDEN;
        mJestersActor.changeGame();
        addAction(Actions.delay(10f, Actions.run(new Runnable() {
            @Override
            public void run() {
                mPointerState = PointerState.ENABLED;
            }
        })));
    }

    /**
     * Hides the pointer while the jesters play their egg animation.
     */
    public void showEggsAnimation(){
        mPointerState = PointerState.HIDDEN;
        mJestersActor.useEggs();
    }

    /**
     * Two timers start together: a stage action sequence and a camera tween on mTweenManager. The
     * theme fades out over 5 seconds and the insight music starts at 4 seconds. Mona is made to
     * laugh at 22 seconds (4 + 18). The camera pan starts at 34 seconds and ends at 37, and then
     * Da Vinci reacts and his line plays.
     */
    public void startInsightFight() {
        AudioPlayer.getInstance().stopMusic("mfx/davinci/gallery_theme", 5f);
        addAction(Actions.sequence(
                Actions.delay(4f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        AudioPlayer.getInstance().playMusic("mfx/davinci/insight", false, 5f);
                    }
                }),
                Actions.delay(18f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        mMonaLisaActor.makeLaugh();
                    }
                })
        ));
        // Camera chasing is switched off so the tween controls the camera position.
        chaseCamera(false);
        Timeline.createSequence()
                .push(Tween.to(cameraData, CameraTweenAccessor.POSITION, 3f).target(1500, 600).delay(34f))
                .setCallback(new TweenCallback() {
                    @Override
                    public void onEvent(int type, BaseTween<?> source) {
                        // Only the COMPLETE event triggers the reaction, which runs once the pan
                        // reaches (1500, 600).
                        if (type == TweenCallback.COMPLETE) {
                            mDaVinciActor.showSurprise();
                            startTalking("davinci.expresion");
                        }
                    }
                })
                .start(mTweenManager);
    }

    /**
     * The "show_end" event and chapter 3 are saved before anything plays, so the progress is kept
     * even if the animation is cut short.
     */
    public void showInsightAnimation() {
        GameProgress.saveEvent("show_end");
        GameProgress.saveUnlockedChapter(3);
        AudioPlayer.getInstance().stopSound("sfx/davinci/jesters-fight");

        final SpineActor insight = new SpineActor("spine/davinci/davinci-insight.skel", "insight", 1f, false,
                AssetsHandler.getTextureAtlas("gfx/hidef/davinci/davinci-insight_1.atlas"),
                AssetsHandler.getTextureAtlas("gfx/hidef/davinci/davinci-insight_2.atlas"));
        insight.setName("remove");
        // Centred horizontally with an offset of 318. With a stage width of 1280, x is 640 - 318 =
        // 322.
        insight.setPosition(getWidth() / 2f - 318, 0);
        insight.setAnimation("insight", false, new Callback<String>() {
            @Override
            public void onCallback(String animType) {
                // After the animation finishes, the insight music fades over 5 seconds and
                // endChapter runs after a 5-second delay.
                if ("complete".equals(animType)) {
                    AudioPlayer.getInstance().stopMusic("mfx/davinci/insight", 5f);
                    addAction(Actions.delay(5f, Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            endChapter();
                        }
                    })));
                }
            }
        });
        // The animation goes onto the HUD stage rather than this one, and it is still added to
        // this stage's dispose list.
        HUDStage.getInstance().addActor(insight);
        mDisposeList.add(insight);
    }

}
