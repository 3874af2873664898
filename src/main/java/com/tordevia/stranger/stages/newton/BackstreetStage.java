/*
 * Builds and runs one side-scrolling scene: the constructor lays out three background images side
 * by side, invisible tap zones, character and machine actors, the player character and a
 * foreground overlay, then installs the dialogue callbacks. Taps and item uses arrive through
 * eventHit and eventUse, which dispatch on actor names to handlers that start dialogue, play
 * animations and record progress through GameProgress and Backpack. Those saved events gate later
 * branches, and they also restore what is visible whenever the scene is built again. Dialogue
 * lines can name a method of this class that is then called by reflection. Once both "use_trunk"
 * and "use_funnel" are saved, the scene switches to the library stage.
 */
package com.tordevia.stranger.stages.newton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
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
import com.tordevia.stranger.ui.newton.DouglasActor;
import com.tordevia.stranger.ui.newton.JochenActor;
import com.tordevia.stranger.ui.newton.TeaGuyActor;
import com.tordevia.stranger.ui.newton.TisoActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class BackstreetStage extends NewtonStage {
    /**
     * These strings serve as actor names set on the zones and items; eventHit and eventUse compare
     * against them. TRUNK_KEY and FUNNEL_KEY also double as item names and hit-destiny keys.
     */
    private static final String TRUNK_KEY = "trunk";
    private static final String TEA_KEY = "tea_zone";
    private static final String FUNNEL_KEY = "funnel";
    private static final String MUSICIANS_KEY = "musicians";
    private static final String FUNNEL_MACHINE_KEY = "funnel_machine";
    private static final String ELBOWPIPE_KEY = "elbowpipe_zone";
    private static final String INLETPIPE_KEY = "inletpipe_zone";

    /**
     * These are assigned in createBackElements during construction and are called from the
     * dialogue and event handlers below.
     */
    public TeaGuyActor mTeaGuyActor;
    public JochenActor mJochenActor;
    public TisoActor mTisoActor;
    public DouglasActor mDouglasActor;
    private SpineActor mFunnelActor;

    /**
     * The order matters: createKelvin must run before createElements because createOrderElements
     * adds mKidActor. Groups are then added back to front, background first and overlay last, so
     * each later group draws over the earlier ones.
     */
    public BackstreetStage() {
        super("newton.backstreet", "maps/map_newton_backstreet.png", "maps/map_newton_backstreet_shadow.png",
                "maps/map_newton_backstreet_exits.png");
        mMapScales.put(120f, 0.8f);
        mMapScales.put(80f, 0.55f);
        mMapScales.put(0f, 0.55f);
        // Only RED is registered, and eventExitZone handles only RED as well.
        mExitData.put(ColorZone.RED, new ZoneData("stage.village", new Vector2(400, 100), "walk_down"));

        createKelvin(500, 150);
        createBackground();
        createElements();
        createOvers();
        createTalkCallbacks();
    }

    private void createBackground() {
        Group background = new Group();
        background.setTouchable(Touchable.disabled);

        // On mobile every background image is drawn at twice its region size, so a 1000-wide
        // region becomes 2000 wide.
        float parallax = Tools.isMobile() ? 2.0f : 1.0f;

        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_backstreet_1.atlas");
        TextureAtlas.AtlasRegion region = atlas.findRegion("bkg_backstreet-1");
        Image image1 = new Image(region);
        image1.setSize(image1.getWidth() * parallax, image1.getHeight() * parallax);
        background.addActor(image1);

        atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_backstreet_2.atlas");
        region = atlas.findRegion("bkg_backstreet-2");
        Image image2 = new Image(region);
        image2.setSize(image2.getWidth() * parallax, image2.getHeight() * parallax);
        // Each image starts at the right edge of the previous one. With three images 1000 wide on
        // desktop, the stage width set below becomes 3000; on mobile it becomes 6000.
        image2.setPosition(image1.getRight(), 0);
        background.addActor(image2);

        atlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_backstreet_3.atlas");
        region = atlas.findRegion("bkg_backstreet-3");
        Image image3 = new Image(region);
        image3.setSize(image3.getWidth() * parallax, image3.getHeight() * parallax);
        image3.setPosition(image2.getRight(), 0);
        background.addActor(image3);


        setStageWidth(image3.getRight());
        addActor(background);
    }

    private void createBackElements() {
        TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/backstreet_elements.atlas");
        TextureAtlas guyAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/tea-guy.atlas");

        Group backGroup = new Group();
        backGroup.setName("backgroup");

        // neck for music.

        TextureAtlas.AtlasRegion region = elementsAtlas.findRegion("backstreet_neck");
        Image neck = new Image(region);
        neck.setName(TRUNK_KEY);
        // The atlas region offsets are used as scene coordinates, so each element lands where it
        // sits in the packed artwork.
        neck.setPosition(region.offsetX, region.offsetY);
        // The neck stays hidden until the trunk has been used on the elbow pipe. Either
        // useTrunkOnPipe shows it, or the "use_trunk" check below restores it on rebuild.
        neck.setVisible(false);
        backGroup.addActor(neck);

        UserData elbowData = new UserData();
        // The keys are "hit" and the item names that eventUse pairs with this zone ("trunk" here),
        // each with its own target point in scene coordinates.
        elbowData.addHitDestiny("hit", new Vector2(1000, 350));
        elbowData.addHitDestiny(TRUNK_KEY, new Vector2(850, 350));
        region = elementsAtlas.findRegion("backstreet_elbowzone");
        Image elbowZone = new Image(region);
        elbowZone.setName(ELBOWPIPE_KEY);
        elbowZone.setPosition(region.offsetX, region.offsetY);
        // A clear colour makes the zone invisible while it stays visible to scene2d and so still
        // receives touches. setVisible(false) is kept for removing a zone from play.
        elbowZone.setColor(Color.CLEAR);
        elbowZone.setUserObject(elbowData);
        backGroup.addActor(elbowZone);

        // funnel for music.

        region = elementsAtlas.findRegion("backstreet_funnel");
        Image funnel = new Image(region);
        funnel.setName(FUNNEL_KEY);
        funnel.setPosition(region.offsetX, region.offsetY);
        funnel.setVisible(false);
        backGroup.addActor(funnel);


        UserData inletData = new UserData();
        inletData.addHitDestiny("hit", new Vector2(1600, 350));
        inletData.addHitDestiny(FUNNEL_KEY, new Vector2(1720, 350));
        region = elementsAtlas.findRegion("backstreet_inletzone");
        Image inletZone = new Image(region);
        inletZone.setName(INLETPIPE_KEY);
        inletZone.setPosition(region.offsetX, region.offsetY);
        inletZone.setColor(Color.CLEAR);
        inletZone.setUserObject(inletData);
        backGroup.addActor(inletZone);

        mJochenActor = new JochenActor();
        backGroup.addActor(mJochenActor);

        mTisoActor = new TisoActor();
        backGroup.addActor(mTisoActor);

        UserData douglasData = new UserData();
        douglasData.addHitDestiny("hit", new Vector2(1700, 280));
        douglasData.hotspotOffset.set(0, -100);

        mDouglasActor = new DouglasActor();
        // The musicians are targeted through DouglasActor, so its name and user data carry the
        // shared hit point.
        mDouglasActor.setName(MUSICIANS_KEY);
        mDouglasActor.setUserObject(douglasData);
        backGroup.addActor(mDouglasActor);
        mTeaGuyActor = new TeaGuyActor();
        backGroup.addActor(mTeaGuyActor);

        UserData guyData = new UserData();
        guyData.addHitDestiny("hit", new Vector2(3000, 150));
        region = elementsAtlas.findRegion("backstreet_teazone");
        Image guyZone = new Image(region);
        guyZone.setName(TEA_KEY);
        guyZone.setPosition(region.offsetX, region.offsetY);
        guyZone.setColor(Color.CLEAR);
        guyZone.setUserObject(guyData);
        backGroup.addActor(guyZone);

        // The funnel machine's spine skeleton takes its textures from the tea-guy atlas. It starts
        // on "idle" and is switched to "serving" or "malfunction" by servingTea and
        // breakTeaMachine.
        mFunnelActor = new SpineActor("spine/newton/funnel.skel", "idle", 0.49f, false, new TextureAtlas[]{guyAtlas});
        mFunnelActor.setPosition(3610, 100);
        backGroup.addActor(mFunnelActor);


        UserData funnelData = new UserData();
        funnelData.addHitDestiny("hit", new Vector2(4100, 120));
        funnelData.addHitDestiny("chips", new Vector2(4130, 190));
        funnelData.hotspotOffset.set(50, 0);
        region = elementsAtlas.findRegion("backstreet_funnelzone");
        Image funnelZone = new Image(region);
        funnelZone.setName(FUNNEL_MACHINE_KEY);
        funnelZone.setPosition(region.offsetX, region.offsetY);
        funnelZone.setColor(Color.CLEAR);
        funnelZone.setUserObject(funnelData);
        backGroup.addActor(funnelZone);

        // These checks replay saved progress onto a freshly built scene. For example, once
        // "break_tea_machine" is saved, the tea guy starts in his static-out pose and his tap zone
        // is hidden.
        if (GameProgress.findEvent("break_tea_machine")) {
            mTeaGuyActor.staticOut();
            guyZone.setVisible(false);
        }

        // After the funnel has been picked, both the machine actor and its zone are hidden. During
        // the pickup itself, hitFunnel only makes the zone untouchable.
        if (GameProgress.findEvent("pick_funnel")) {
            mFunnelActor.setVisible(false);
            funnelZone.setVisible(false);
        }

        if (GameProgress.findEvent("use_trunk")) {
            neck.setVisible(true);
        }

        if (GameProgress.findEvent("use_funnel")) {
            funnel.setVisible(true);
        }

        addActor(backGroup);
    }

    /**
     * Kelvin gets his own group, added after the back group and before the overlay group, so he
     * draws in front of the street elements and behind the foreground overlay.
     */
    private void createOrderElements() {

        Group orderGroup = new Group();
        orderGroup.addActor(mKidActor);
        addActor(orderGroup);
    }

    private void createElements() {
        createBackElements();
        createOrderElements();
        // The spine-based actors are registered so the base stage can dispose them. The plain
        // Images are not added to this list.
        mDisposeList.addAll(mTeaGuyActor, mDouglasActor, mJochenActor, mTisoActor, mFunnelActor);
    }

    private void createOvers() {
        float depthRight = 2f;

        // The overlay is placed 1000 units right of half the width, so a width of 1280 puts it at
        // x = 1640.
        float baseX = getWidth() / 2f + 1000;

        TextureAtlas overAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/backstreet_elements.atlas");
        TextureAtlas.AtlasRegion region = overAtlas.findRegion("backstreet_overleft");
        ParallaxImage over = new ParallaxImage(region, depthRight, 1.0f);
        over.setPosition(baseX, 0);
        // The overlay is decorative; making it untouchable lets taps pass through to the zones
        // behind it.
        over.setTouchable(Touchable.disabled);
        Group overGroup = new Group();
        overGroup.addActor(over);
        addActor(overGroup);
    }

    private void createTalkCallbacks() {
        // Each dialogue line may run a named stage method and then animate its speaker's mouth. A
        // talkTime of zero skips the animation, and an actor name not listed here is ignored.
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line line) {
                if (line.eventName != null) {
                    try {
                        // getMethod is called without parameter types, so eventName must match a
                        // public no-argument method of this class, such as showTeaGuyOptions,
                        // servingTea or checkMusicOnLibrary. A lookup or invocation failure is
                        // printed and the rest of the line is still handled.
                        ClassReflection.getMethod(BackstreetStage.class, line.eventName).invoke(BackstreetStage.this);
                    } catch (ReflectionException ignored) {
                        ignored.printStackTrace();
                    }
                }

                if (line.talkTime != 0) {
                    if ("kelvin".equals(line.actor)) {
                        mKidActor.talk(line.talkTime, line.flip);
                    } else if ("teaguy".equals(line.actor)) {
                        mTeaGuyActor.talk(line.talkTime);
                    } else if ("douglas".equals(line.actor)) {
                        mDouglasActor.talk(line.talkTime);
                    } else if ("jochen".equals(line.actor)) {
                        mJochenActor.talk(line.talkTime);
                    } else if ("tiso".equals(line.actor)) {
                        mTisoActor.talk(line.talkTime);
                    }
                }
            }
        };

        // When a line ends, its speaker's talk animation stops only if the next line belongs to
        // someone else or there is none. Consecutive lines by the same actor therefore keep
        // talking without a restart.
        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine line) {

                if ("kelvin".equals(line.actualLine.actor) &&
                        (line.nextLine == null || !"kelvin".equals(line.nextLine.actor))) {
                    mKidActor.stopTalk();
                } else if ("teaguy".equals(line.actualLine.actor) &&
                        (line.nextLine == null || !"teaguy".equals(line.nextLine.actor))) {
                    mTeaGuyActor.stopTalk();
                } else if ("douglas".equals(line.actualLine.actor) &&
                        (line.nextLine == null || !"douglas".equals(line.nextLine.actor))) {
                    mDouglasActor.stopTalk();
                } else if ("jochen".equals(line.actualLine.actor) &&
                        (line.nextLine == null || !"jochen".equals(line.nextLine.actor))) {
                    mJochenActor.stopTalk();
                } else if ("tiso".equals(line.actualLine.actor) &&
                        (line.nextLine == null || !"tiso".equals(line.nextLine.actor))) {
                    mTisoActor.stopTalk();
                }
            }
        };
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // This runs every frame, so the ambience is always fed Kelvin's current x position.
        AudioPlayer.getInstance().updateSurroundMusic("mfx/newton/amb_backstreet", mKidActor.getX(), 1800, 2000, 2400, 2000);
    }

    @Override
    public void onShow(String previousStageName, String currentStageName) {
        super.onShow(previousStageName, currentStageName);

        AudioPlayer.getInstance().playSurroundMusic("mfx/newton/amb_backstreet", AudioPlayer.MFXType.AMBIENCE);

        // Arriving from the village places Kelvin at the same point createKelvin used, facing
        // sideways.
        if ("newton.village".equals(previousStageName)) {
            mKidActor.lookToSide(500, 150, true);
        }
    }

    @Override
    public void onHide(String nextStageName) {
        super.onHide(nextStageName);
        // The ambience started in onShow is paused when the stage is left, using a 0.5 argument.
        AudioPlayer.getInstance().pauseMusic("mfx/newton/amb_backstreet", 0.5f);
    }

    @Override
    public void eventExitZone(ColorZone zone) {
        super.eventExitZone(zone);

        if (zone == ColorZone.RED) {
            StageManager.getInstance().changeToStageFade("newton.village");
        }
    }

    @Override
    public void eventExitZoneDoubleTap(ColorZone zone) {
        // A double tap on an exit behaves exactly like a single tap.
        eventExitZone(zone);
    }

    @Override
    public void eventHit(Actor sprite) {
        // The base handling runs first, then the actor name selects one handler. Any other name,
        // including null, falls through with no extra action.
        super.eventHit(sprite);
        if (MUSICIANS_KEY.equals(sprite.getName())) {
            hitMusicians();
        } else if (FUNNEL_MACHINE_KEY.equals(sprite.getName())) {
            hitFunnel();
        } else if (TEA_KEY.equals(sprite.getName())) {
            hitTeaGuy();
        } else if (ELBOWPIPE_KEY.equals(sprite.getName())) {
            hitElbowPipe();
        } else if (INLETPIPE_KEY.equals(sprite.getName())) {
            hitInletPipe();
        }
    }

    @Override
    public void eventUse(Actor sprite, Actor targetSprite) {
        super.eventUse(sprite, targetSprite);
        // Matching pairs trigger actions; known wrong pairings get their own dialogue, such as the
        // horn on either pipe or the trunk and funnel on each other's pipe. Anything else goes to
        // stageEventUse. Checks run in order, so the horn-on-pipe branch wins before any later
        // pipe branch.
        if (FUNNEL_MACHINE_KEY.equals(targetSprite.getName()) && "chips".equals(sprite.getName())) {
            useChipsOnFunnel();
        } else if (ELBOWPIPE_KEY.equals(targetSprite.getName()) && TRUNK_KEY.equals(sprite.getName())) {
            useTrunkOnPipe();
        } else if (INLETPIPE_KEY.equals(targetSprite.getName()) && FUNNEL_KEY.equals(sprite.getName())) {
            useFunnelOnPipe();
        } else if ((ELBOWPIPE_KEY.equals(targetSprite.getName()) || INLETPIPE_KEY.equals(targetSprite.getName())) && "horn".equals(sprite.getName())) {
            startTalking("use.horn.pipe");
        } else if (ELBOWPIPE_KEY.equals(targetSprite.getName()) && FUNNEL_KEY.equals(sprite.getName())) {
            startTalking("use.funnel.elbowpipe");
        } else if (INLETPIPE_KEY.equals(targetSprite.getName()) && TRUNK_KEY.equals(sprite.getName())) {
            startTalking("use.trunk.inletpipe");
        } else if (MUSICIANS_KEY.equals(targetSprite.getName()) && "letter".equals(sprite.getName())) {
            startTalking("use.letters.musicians");
        } else if (MUSICIANS_KEY.equals(targetSprite.getName()) && "horn".equals(sprite.getName())) {
            startTalking("use.horn.musicians");
        } else if (FUNNEL_MACHINE_KEY.equals(targetSprite.getName()) && ("saltpeter".equals(sprite.getName()) || "mortar-mix".equals(sprite.getName()))) {
            startTalking("use.mix.funnel");
        } else if (FUNNEL_MACHINE_KEY.equals(targetSprite.getName()) && "horn".equals(sprite.getName())) {
            startTalking("use.horn.funnel");
        } else {
            stageEventUse(sprite, targetSprite);
        }
    }

    /**
     * The funnel can only be taken after the tea machine has broken; before that, tapping just
     * produces a remark.
     */
    private void hitFunnel() {
        if (!GameProgress.findEvent("break_tea_machine")) {
            startTalking("hit.funnel");
            return;
        }

        // The pointer is hidden for the pickup animation and re-enabled only in the pickup
        // callback, so other taps are ignored until the funnel is in the backpack.
        mPointerState = PointerState.HIDDEN;
        startTalking("hit.funnel.pick");

        mKidActor.pickingUpHigh(mFunnelActor, "bone", false, new Vector2(-70, 20), new Callback<Void>() {
            @Override
            public void onCallback(Void obj) {
                // The zone is only made untouchable here. The "pick_funnel" event saved next is
                // what hides it and the machine when the scene is rebuilt.
                getRoot().findActor(FUNNEL_MACHINE_KEY).setTouchable(Touchable.disabled);
                Backpack.getInstance().add("funnel");
                GameProgress.saveEvent("pick_funnel");
                mPointerState = PointerState.ENABLED;
            }
        });
    }

    private void hitMusicians() {
        startTalkingSeq("hit.musicians", 4);
    }

    private void hitTeaGuy() {
        // Branches are checked in priority order: after the tea has been drunk, then after the
        // first tea-guy dialogue has been seen, otherwise the first-time line.
        if (GameProgress.findEvent("drink_tea")) {
            startTalking("hit.teaguy.another");
        } else if (GameProgress.findDialog("hit.teaguy")) {
            startTalking("hit.teaguy.subsequent");
        } else {
            startTalking("hit.teaguy");
        }
    }

    private void hitElbowPipe() {
        if (!GameProgress.findEvent("use_trunk")) {
            startTalking("hit.elbowpipe");
        } else {
            startTalking("hit.elbowpipe.aftertrunk");
        }
    }

    private void hitInletPipe() {
        if (!GameProgress.findEvent("use_funnel")) {
            startTalking("hit.inletpipe");
        } else {
            startTalking("hit.inletpipe.afterfunnel");
        }
    }

    /**
     * Offers two options. The first depends on whether the tea has been drunk; the second shows
     * "dialog.teaguy.machine" if that dialogue was already seen, otherwise
     * "dialog.teaguy.machine.work".
     */
    public void showTeaGuyOptions() {
        Array<String> dialogs = new Array<>(String.class);
        if (!GameProgress.findEvent("drink_tea")) {
            dialogs.add("dialog.teaguy.nochance");
        } else {
            dialogs.add("dialog.teaguy.no");
        }

        if (GameProgress.findDialog("dialog.teaguy.machine")) {
            dialogs.add("dialog.teaguy.machine");
        } else {
            dialogs.add("dialog.teaguy.machine.work");
        }
        showOptionDialog("hit.teaguy.options", dialogs.toArray());
    }

    public void showLibrary() {
        // Kelvin's position is saved before the switch to the library.
        savePosition();
        StageManager.getInstance().changeToStageFade("newton.library");
    }

    public void teaGuyTurnToKelvin() {
        mTeaGuyActor.lookToKelvin();
    }

    public void teaGuyTurnToFront() {
        mTeaGuyActor.lookToFront();
    }

    public void servingTea() {
        // Once chips are in the funnel, asking for tea breaks the machine instead of serving,
        // which is the step that makes the funnel collectable.
        if (GameProgress.findEvent("use_chips")) {
            breakTeaMachine();
            return;
        }

        // Serving is driven by the tea guy's animation events: a sound plays on "sound-serving"
        // and drinkTea starts on "complete". Meanwhile the funnel machine plays its own "serving"
        // animation.
        mPointerState = PointerState.HIDDEN;
        mTeaGuyActor.serving(new Callback<String>() {
            @Override
            public void onCallback(String eventName) {
                if("sound-serving".equals(eventName)){
                    AudioPlayer.getInstance().playSound("sfx/newton/tea_machine");
                } else if("complete".equals(eventName)){
                    drinkTea();
                }

            }
        });

        mFunnelActor.setAnimation("serving", false);
    }

    public void drinkTea() {
        // The drinking animation's events control the props. On "pick-on" the tea guy's cup is
        // hidden while Kelvin holds it; on "pick-off" it reappears and the tea dialogue starts; on
        // "complete" the tea guy plays his out animation.
        mKidActor.setSideAnimation("tea", true, new Callback<String>() {
            @Override
            public void onCallback(String eventName) {
                if("sound-sip".equals(eventName)){
                    AudioPlayer.getInstance().playSound("sfx/newton/sip");
                } else if("sound-tea-grossed".equals(eventName)){
                    AudioPlayer.getInstance().playSound("sfx/newton/tea-grossed");
                } else if("pick-on".equals(eventName)){
                    mTeaGuyActor.setCupVisible(false);
                } else if("pick-off".equals(eventName)){
                    mTeaGuyActor.setCupVisible(true);
                    startTalkingSeq("dialog.tea", 3);
                } else if("complete".equals(eventName)){
                    mTeaGuyActor.teaOut();
                }

            }
        });

        // The event is saved as soon as the animation starts, not when it completes. That unlocks
        // useChipsOnFunnel and changes the tea-guy dialogue options.
        GameProgress.saveEvent("drink_tea");
    }

    private void useChipsOnFunnel() {
        // Chips are refused until the tea has been drunk; the item stays in the backpack.
        if (!GameProgress.findEvent("drink_tea")) {
            startTalking("use.chips.funnel.beforedrink");
            return;
        }

        mPointerState = PointerState.HIDDEN;
        startTalking("use.chips.funnel");

        // The chips are removed and "use_chips" is saved only when the giving animation completes.
        // The next servingTea will then take the breakTeaMachine branch.
        mKidActor.setSideAnimation("giving", false, new Callback<String>() {
            @Override
            public void onCallback(String eventName) {
                if("complete".equals(eventName)){
                    Backpack.getInstance().remove("chips");
                    GameProgress.saveEvent("use_chips");
                    mPointerState = PointerState.ENABLED;
                }
            }
        });

    }

    private void breakTeaMachine() {
        // The running dialogue is cancelled first so the breakdown lines from the "talk" event are
        // not mixed with it.
        cancelTalk();
        mPointerState = PointerState.HIDDEN;
        // The first callback reacts to the tea guy's "talk" event; the second plays the breaking
        // sound and re-enables the pointer once the animation completes.
        mTeaGuyActor.malfunction(new Callback<String>() {
                                     @Override
                                     public void onCallback(String eventName) {
                                         if("talk".equals(eventName)){
                                             startTalking("teaguy.breaks");
                                         }
                                     }
                                 },
                new Callback<String>() {
                    @Override
                    public void onCallback(String eventName) {
                        if("sound-serving".equals(eventName)){
                            AudioPlayer.getInstance().playSound("sfx/newton/tea_machine_break");
                        } else if("complete".equals(eventName)){
                            mPointerState = PointerState.ENABLED;
                        }
                    }
                });

        mFunnelActor.setAnimation("malfunction", false);
        // Hiding the tea zone removes the tea guy from play at once, matching what
        // createBackElements does on rebuild once "break_tea_machine" is saved.
        Actor teaSensor = getRoot().findActor(TEA_KEY);
        teaSensor.setVisible(false);

        GameProgress.saveEvent("break_tea_machine");
    }

    /**
     * The trunk leaves the backpack immediately. At the animation's "flamingo-neck" event the neck
     * becomes visible and "use_trunk" is saved, and on "complete" checkMusicOnLibrary decides
     * whether the scene moves on.
     */
    private void useTrunkOnPipe() {
        mPointerState = PointerState.HIDDEN;
        Backpack.getInstance().remove("trunk");
        mKidActor.setBackAnimation("flamingo-neck-pipe", new Callback<String>() {
            @Override
            public void onCallback(String eventName) {
                if("flamingo-neck".equals(eventName)){
                    getRoot().findActor(TRUNK_KEY).setVisible(true);
                    GameProgress.saveEvent("use_trunk");
                } else if("complete".equals(eventName)){
                    checkMusicOnLibrary();
                }
            }
        });
    }

    /**
     * This mirrors useTrunkOnPipe with the funnel, using the "change" animation's "interaction"
     * event to show the funnel and save "use_funnel".
     */
    private void useFunnelOnPipe() {
        mPointerState = PointerState.HIDDEN;
        Backpack.getInstance().remove("funnel");
        mKidActor.setBackAnimation("change", new Callback<String>() {
            @Override
            public void onCallback(String eventName) {
                if("interaction".equals(eventName)){
                    getRoot().findActor(FUNNEL_KEY).setVisible(true);
                    GameProgress.saveEvent("use_funnel");
                } else if("complete".equals(eventName)){
                    checkMusicOnLibrary();
                }
            }
        });
    }

    /**
     * This is the shared completion step for both pipe uses, and it is the only place their hidden
     * pointer comes back. With one item placed the pointer is re-enabled; with both placed the
     * scene switches to the library instead.
     */
    public void checkMusicOnLibrary() {
        if (GameProgress.findEvent("use_trunk") && GameProgress.findEvent("use_funnel")) {
            StageManager.getInstance().changeToStageFade("newton.library");
        } else {
            mPointerState = PointerState.ENABLED;
        }
    }


}
