/*
 * Runs one scene of a point-and-click adventure: a cemetery where the player character, held in
 * mKidActor, crosses a hill, a trail and a graveyard, and interacts with a plant, a raven, a
 * gravedigger, a key, a root plant and headstones. The constructor builds layered scene2d groups,
 * restores visible state from saved GameProgress events, and registers callbacks for talk lines
 * and exit zones. Player input arrives through the eventHit, eventUse and eventZone overrides.
 * These start animation chains whose "complete" callbacks update the Backpack, save progress
 * events and re-enable the pointer. Dialogue lines can call the public methods below by name
 * through reflection, so those methods also act as steps in scripted sequences.
 */
package com.tordevia.stranger.stages.davinci;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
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
import com.tordevia.stranger.ui.davinci.GraveDiggerActor;
import com.tordevia.stranger.ui.davinci.RavenActor;
import com.tordevia.stranger.ui.davinci.VenusActor;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

import java.util.NavigableMap;
import java.util.TreeMap;

public class CemeteryStage extends DaVinciStage {

    /**
     * Actor names that eventHit and eventUse compare against, and that getRoot().findActor uses to
     * find the groups and images again after construction.
     */
    private static final String CEMETERYSIGN_KEY = "cemeterysign";
    private static final String VENUS_KEY = "venus";
    private static final String GRAVEDIGGER_KEY = "gravedigger";
    private static final String MOON_KEY = "moon";
    private static final String RAVEN_KEY = "raven";
    private static final String HILLGROUP_KEY = "hillgroup";
    private static final String KEY_KEY = "key";
    private static final String ROOTPLANT_KEY = "rootplant";
    private static final String HEADSTONE_KEY = "headstone";
    private static final String HONEY_KEY = "honey";
    private static final String FEATHER_KEY = "feather";

    /**
     * Three float-to-float lookup tables; the parent reads whichever one mMapScales points at, and
     * onHill, onCemetery and onTrail only swap that reference. Each table needs a 0 key and a 120
     * key so it covers the same range; for example the hill table holds 0.58 from 0 up to 65,
     * while the cemetery table drops to 0.34 below 60.
     */
    private NavigableMap<Float, Float> mMapTrail;
    private NavigableMap<Float, Float> mMapHill = new TreeMap<>();
    private NavigableMap<Float, Float> mMapCemetery;

    /**
     * Public actors that the reflection-invoked sequences reach directly. All six are added to
     * mDisposeList in createElements.
     */
    public VenusActor mVenusActor;
    public GraveDiggerActor mGraveDiggerActor;
    public RavenActor mRavenActor;
    public SpineActor mKeyActor;
    public SpineActor mRootPlantActor;
    public SpineActor mRootActor;

    /**
     * The order of the calls at the end matters. createKelvin must run before createElements,
     * because createOrderElements reparents mKidActor. createBackground must run before
     * createOvers, because createOvers reads the stage width that createBackground sets. The group
     * that each create method adds last is drawn over the groups added before it.
     */
    public CemeteryStage() {
        super("davinci.cemetery", "maps/map_davinci_cemetery.png", "maps/map_davinci_cemetery_shadow.png", "maps/map_davinci_cemetery_exits.png");

        // Hill table: 0.58 at keys 0 and 65, rising to 0.80 at 120.
        mMapHill.put(120f, 0.80f);
        mMapHill.put(65f, 0.58f);
        mMapHill.put(0f, 0.58f);

        // Cemetery table: same upper point as the hill table (0.80 at 120) but a lower floor of
        // 0.34 from 0 to 60.
        mMapCemetery = new TreeMap<>();
        mMapCemetery.put(120f, 0.80f);
        mMapCemetery.put(60f, 0.34f);
        mMapCemetery.put(0f, 0.34f);

        // Trail table: a flat 0.60 between 95 and 120, then 0.58 from 65 down to 0.
        mMapTrail = new TreeMap<>();
        mMapTrail.put(120f, 0.60f);
        mMapTrail.put(95f, 0.60f);
        mMapTrail.put(65f, 0.58f);
        mMapTrail.put(0f, 0.58f);

        // Each exit colour maps to a ZoneData holding a target name, a point and an animation
        // name. These points match the spots onShow uses for the same neighbours, so GREEN's
        // (3270, 580) is also where the kid stands when arriving from castlefront.
        mExitData.put(ColorZone.MAGENTA, new ZoneData("stage.village", new Vector2(300, 150), "walk_left"));
        mExitData.put(ColorZone.GREEN, new ZoneData("stage.castle", new Vector2(3270, 580), "walk_left"));
        mExitData.put(ColorZone.RED, new ZoneData("stage.shack", new Vector2(3800, 550), "walk_right"));

        createKelvin(900, 200);
        createBackground();
        createElements();
        createOvers();
        createTalkCallbacks();
    }

    /**
     * Builds the non-interactive backdrop from three atlas regions placed edge to edge. The stage
     * width becomes the right edge of the third panel.
     */
    private void createBackground() {
        // Regions are doubled in size on mobile. For example, a 1000 px region becomes a 2000 px
        // image there and stays 1000 px on desktop.
        float densityScl = Tools.isMobile()?2:1;
        Group bkgroup = new Group();
        bkgroup.setTouchable(Touchable.disabled);
        Image bk1 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_cemetery_1.atlas").findRegion("bkg_cemetery-1"));
        bk1.setSize(bk1.getWidth() * densityScl, bk1.getHeight() * densityScl);
        bkgroup.addActor(bk1);

        Image bk2 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_cemetery_2.atlas").findRegion("bkg_cemetery-2"));
        bk2.setSize(bk2.getWidth() * densityScl, bk2.getHeight() * densityScl);
        // Each panel starts at the previous panel's right edge. With three 2000 px panels on
        // mobile, the x positions are 0, 2000 and 4000, and setStageWidth receives 6000.
        bk2.setPosition(bk1.getRight(), 0);
        bkgroup.addActor(bk2);

        Image bk3 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_cemetery_3.atlas").findRegion("bkg_cemetery-3"));
        bk3.setSize(bk3.getWidth() * densityScl, bk3.getHeight() * densityScl);
        bk3.setPosition(bk2.getRight(), 0);
        bkgroup.addActor(bk3);

        // createOvers relies on this value, so this call has to happen before createOvers runs.
        setStageWidth(bk3.getRight());

        addActor(bkgroup);
    }

    /**
     * Builds the hill layer: two hill images, a hit-only sign, the moon, the key and the plant
     * actor, all inside the group named HILLGROUP_KEY. onHill and onCemetery later move this group
     * in front of or behind the kid's group. The final section restores the key and plant state
     * from saved events.
     */
    private void createHillElements() {
        TextureAtlas venusAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/venus.atlas");
        float densityScl = Tools.isMobile()?2:1;
        Group hillgroup = new Group();
        hillgroup.setName(HILLGROUP_KEY);
        Image hill1 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_cemetery_hill_1.atlas").findRegion("bkg_cemetery_hill-1"));
        hill1.setSize(hill1.getWidth() * densityScl, hill1.getHeight() * densityScl);
        hill1.setTouchable(Touchable.disabled);
        hillgroup.addActor(hill1);
        Image hill2 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_cemetery_hill_2.atlas").findRegion("bkg_cemetery_hill-2"));
        hill2.setSize(hill2.getWidth() * densityScl, hill2.getHeight() * densityScl);
        hill2.setPosition(hill1.getRight(), 0);
        hill2.setTouchable(Touchable.disabled);
        hillgroup.addActor(hill2);

        // sign
        UserData sign = new UserData();
        // addHitDestiny pairs a name ("hit" or an item name) with a point, which is the spot the
        // parent uses for that interaction on this actor.
        sign.addHitDestiny("hit", new Vector2(550, 400));

        Actor signActor = new Actor();
        signActor.setName(CEMETERYSIGN_KEY);
        signActor.setBounds(300, 500, 200, 150);
        signActor.setUserObject(sign);
        hillgroup.addActor(signActor);

        // moon
        UserData moon = new UserData();
        moon.addHitDestiny("hit", new Vector2(1250, 440));

        Actor moonActor = new Actor();
        moonActor.setName(MOON_KEY);
        moonActor.setBounds(1425, 620, 500, 500);
        moonActor.setUserObject(moon);
        hillgroup.addActor(moonActor);

        // key
        UserData key = new UserData();
        key.addHitDestiny("hit", new Vector2(725, 260));
        // hotspotOffset shifts the key's hotspot by (-450, -35) from its default.
        key.hotspotOffset.set(-450, -35);
        // The key starts in its "static-away" animation and cannot be touched. throwKey, or the
        // restore check below, is what makes it reachable.
        mKeyActor = new SpineActor("spine/davinci/key.skel", "static-away", 0.5f, true, new TextureAtlas[]{venusAtlas});
        mKeyActor.setName(KEY_KEY);
        mKeyActor.setPosition(1220, 330);
        mKeyActor.setUserObject(key);
        // The key accepts touches only once the pepper sequence has run; otherwise eventHit would
        // never see KEY_KEY.
        mKeyActor.setTouchable(Touchable.disabled);
        hillgroup.addActor(mKeyActor);

        // venus
        UserData venus = new UserData();
        // The plant has separate approach points for a plain hit and for each item it reacts to,
        // so the kid stands slightly differently when using pepper or meat-pills.
        venus.addHitDestiny("hit", new Vector2(600, 250));
        venus.addHitDestiny("pepper", new Vector2(600, 200));
        venus.addHitDestiny("meat-pills", new Vector2(500, 250));
        mVenusActor = new VenusActor();
        mVenusActor.setName(VENUS_KEY);
        mVenusActor.setUserObject(venus);
        hillgroup.addActor(mVenusActor);

        // SETTINGS
        if(GameProgress.findEvent("use_pepper") &&
                !GameProgress.findEvent("pick_key")) {
            // The key is visible and clickable only while use_pepper is saved and pick_key is not.
            // After it is picked up, it keeps the "static-away" look set above and stays
            // untouchable.
            mKeyActor.setAnimation("static-in", true);
            mKeyActor.setTouchable(Touchable.enabled);
        }

        // Once the meat-pills event is saved, the plant is always restored asleep.
        // kelvinIntoVenusZone and useHoeOnVenus test the same event.
        if(GameProgress.findEvent("use_meat_pills")) {
            mVenusActor.staySleeping();
        }

        addActor(hillgroup);
    }

    /**
     * Wraps mKidActor in a group named "zgroup". Adding the kid here moves it out of wherever
     * createKelvin placed it. Because this group is added after the hill group and before the
     * front group, the kid draws between them; hitHeadstone later drops the feather into this same
     * group.
     */
    private void createOrderElements() {
        Group zgroup = new Group();
        zgroup.setName("zgroup");

        // kid
        zgroup.addActor(mKidActor);

        addActor(zgroup);
    }

    /**
     * Builds the foreground layer: the root plant, overlay art, two headstones, the hidden honey
     * and feather images, the raven, the gravedigger and the coffin. Images cut from the atlas are
     * placed at their region's offsetX and offsetY, so each region's packed offset becomes its
     * position in the scene.
     */
    private void createFrontElements() {
        TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/cemetery_elements.atlas");
        TextureAtlas rootplantAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/root-plant.atlas");

        Group frontgroup = new Group();
        frontgroup.setName("frontgroup");

        // root
        mRootActor = new SpineActor("spine/davinci/root.skel", "static-in", 1f, true, new TextureAtlas[]{rootplantAtlas});
        // mRootActor shares the root plant's position and starts here. hitRootPlant later moves it
        // into the hill group at the "pick-on" event.
        mRootActor.setPosition(1480, 210);
        frontgroup.addActor(mRootActor);

        // plant
        UserData plant = new UserData();
        plant.addHitDestiny("hit", new Vector2(1310, 200));
        plant.hotspotOffset.set(-50, 50);
        mRootPlantActor = new SpineActor("spine/davinci/root-plant.skel", "static", 1f, true, new TextureAtlas[]{rootplantAtlas});
        mRootPlantActor.setName(ROOTPLANT_KEY);
        mRootPlantActor.setPosition(1480, 210);
        mRootPlantActor.setUserObject(plant);
        frontgroup.addActor(mRootPlantActor);

        // overroot
        TextureAtlas.AtlasRegion overroot = elementsAtlas.findRegion("cemetery_overroot");
        Image overrootImage = new Image(overroot);
        overrootImage.setPosition(overroot.offsetX, overroot.offsetY);
        overrootImage.setTouchable(Touchable.disabled);
        frontgroup.addActor(overrootImage);

        // headstone l
        UserData headstone = new UserData();
        headstone.addHitDestiny("hit", new Vector2(3060, 240));
        // A second "hit" entry tagged with the event name use_honey gives the headstone another
        // approach point, (3060, 195), next to the default one at (3060, 240).
        headstone.addHitDestiny("hit", "use_honey", new Vector2(3060, 195));
        headstone.addHitDestiny("honey", new Vector2(3075, 210));

        TextureAtlas.AtlasRegion headstoneOne = elementsAtlas.findRegion("cemetery_headstone-l");
        Image headstone1 = new Image(headstoneOne);
        headstone1.setName(HEADSTONE_KEY);
        headstone1.setPosition(headstoneOne.offsetX, headstoneOne.offsetY);
        headstone1.setUserObject(headstone);
        frontgroup.addActor(headstone1);

        // honey
        TextureAtlas.AtlasRegion honey = elementsAtlas.findRegion("cemetery_honey");
        Image honeyImage = new Image(honey);
        honeyImage.setName(HONEY_KEY);
        honeyImage.setTouchable(Touchable.disabled);
        honeyImage.setPosition(honey.offsetX, honey.offsetY);
        // The honey and feather images exist from the start but stay hidden and untouchable. Only
        // saved events or the honey and feather sequences make them visible.
        honeyImage.setVisible(false);
        frontgroup.addActor(honeyImage);

        // feather
        TextureAtlas.AtlasRegion feather = elementsAtlas.findRegion("cemetery_feather");
        Image featherImage = new Image(feather);
        featherImage.setName(FEATHER_KEY);
        featherImage.setTouchable(Touchable.disabled);
        featherImage.setPosition(feather.offsetX, feather.offsetY);
        // The feather is never touchable itself. Clicking the headstone is what triggers the
        // feather pickup in hitHeadstone.
        featherImage.setVisible(false);
        frontgroup.addActor(featherImage);

        // headstone r
        TextureAtlas.AtlasRegion headstoneTwo = elementsAtlas.findRegion("cemetery_headstone-r");
        Image headstone2 = new Image(headstoneTwo);
        headstone2.setPosition(headstoneTwo.offsetX, headstoneTwo.offsetY);
        headstone2.setTouchable(Touchable.disabled);
        frontgroup.addActor(headstone2);

        // raven
        UserData raven = new UserData();
        raven.addHitDestiny("hit", new Vector2(2550, 220));
        mRavenActor = new RavenActor();
        mRavenActor.setName(RAVEN_KEY);
        mRavenActor.setUserObject(raven);
        frontgroup.addActor(mRavenActor);

        // gravedigger
        UserData gravedigger = new UserData();
        gravedigger.addHitDestiny("hit", new Vector2(3225, 200));
        mGraveDiggerActor = new GraveDiggerActor();
        mGraveDiggerActor.setName(GRAVEDIGGER_KEY);
        mGraveDiggerActor.setUserObject(gravedigger);
        frontgroup.addActor(mGraveDiggerActor);

        // coffin
        TextureAtlas.AtlasRegion coffin = elementsAtlas.findRegion("cemetery_coffin");
        Image coffinImage = new Image(coffin);
        coffinImage.setPosition(coffin.offsetX, coffin.offsetY);
        coffinImage.setTouchable(Touchable.disabled);
        frontgroup.addActor(coffinImage);

        // SETTINGS
        if(GameProgress.findEvent("pick_root")) {
            // A root that has already been taken shows its dead plant animation on every later
            // visit.
            mRootPlantActor.setAnimation("static-die", true);
        }

        // The feather shows only when the honey has been used and the feather has not yet been
        // picked. This is the same condition hitHeadstone checks.
        if(GameProgress.findEvent("use_honey")) {
            honeyImage.setVisible(true);

            if(!GameProgress.findEvent("pick_feather")) {
                featherImage.setVisible(true);
            }
        }

        addActor(frontgroup);
    }

    /**
     * Builds the three layers in back-to-front order: hill, kid, front. Creation order decides
     * draw order, so swapping these calls changes what covers the kid.
     */
    private void createElements() {
        createHillElements();
        createOrderElements();
        createFrontElements();

        // The spine-backed actors created here are collected in mDisposeList. watchRavenStuck
        // later adds the feathers actor it creates.
        mDisposeList.addAll(mVenusActor, mRavenActor, mGraveDiggerActor, mKeyActor, mRootPlantActor, mRootActor);
    }

    /**
     * Adds two foreground overlay images, each with a ParallaxImage created with arguments 2 and
     * 1, above every other group. Neither overlay accepts touches, so clicks pass through to the
     * scene.
     */
    private void createOvers() {
        TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/cemetery_elements.atlas");

        // Despite the name, this is half the viewport width. The left overlay starts half a screen
        // in.
        float wDiv4 = getWidth() / 2;

        ParallaxImage overLeft = new ParallaxImage(elementsAtlas.findRegion("cemetery_overleft"), 2, 1);
        overLeft.setPosition(wDiv4, 0);
        overLeft.setTouchable(Touchable.disabled);

        ParallaxImage overRight = new ParallaxImage(elementsAtlas.findRegion("cemetery_overright"), 2, 1);
        // The right overlay is placed relative to twice the stage width. For example, with a stage
        // width of 6000, a viewport of 1280 and an overlay 800 wide, x = 12000 - 640 - 800 =
        // 10560.
        overRight.setPosition(getStageWidth() * 2 - getWidth() / 2 - overRight.getWidth(), 0);
        overRight.setTouchable(Touchable.disabled);

        Group overGroup = new Group();
        overGroup.addActor(overLeft);
        overGroup.addActor(overRight);
        addActor(overGroup);
    }

    /**
     * Installs the two dialogue hooks. mTalkCallback runs for each line as it starts, and
     * mCancelTalkCallback runs when a line ends and receives the following line, if any.
     */
    private void createTalkCallbacks() {
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line line) {
                // A line's eventName is looked up as a public, parameterless method of this class
                // and invoked on this stage. That is how dialogue starts sequences such as
                // givePepperToVenus or throwMariosCap.
                if(line.eventName != null) {
                    try {
                        // If no method has that name, the ReflectionException is printed and the
                        // line still goes on to its talk animation below.
                        ClassReflection.getMethod(CemeteryStage.class, line.eventName).invoke(CemeteryStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }

                // A talkTime of 0 means no mouth animation. Otherwise the line's actor name
                // chooses the kid, the HUD character "lise" or the gravedigger; any other name is
                // ignored.
                if(line.talkTime != 0) {
                    if("kelvin".equals(line.actor)) {
                        mKidActor.talk(line.talkTime, line.flip);
                    } else if("lise".equals(line.actor)) {
                        HUDStage.getInstance().talkLise(line.talkTime);
                    } else if(GRAVEDIGGER_KEY.equals(line.actor)) {
                        mGraveDiggerActor.talk(line.talkTime);
                    }
                }
            }
        };

        // Ends a speaker's talk animation when a line finishes.
        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine pair) {
                if("kelvin".equals(pair.actualLine.actor)) {
                    // Talking stops only if the next line is missing or belongs to someone else.
                    // Two lines in a row by the same speaker keep one continuous animation instead
                    // of stopping and restarting it.
                    if(pair.nextLine == null || !"kelvin".equals(pair.nextLine.actor)) {
                        mKidActor.stopTalk();
                    }
                } else if("lise".equals(pair.actualLine.actor)) {
                    if(pair.nextLine == null || !"lise".equals(pair.nextLine.actor)) {
                        HUDStage.getInstance().stopTalkLise();
                    }
                } else if(GRAVEDIGGER_KEY.equals(pair.actualLine.actor)) {
                    if(pair.nextLine == null || !GRAVEDIGGER_KEY.equals(pair.nextLine.actor)) {
                        mGraveDiggerActor.stopTalk();
                    }
                }
            }
        };
    }

    /**
     * Starts the theme and ambience tracks, turns the kid toward the entrance he arrived from, and
     * records the visit. The entry points repeat the ZoneData coordinates; a fromScreen that
     * matches none of the three branches leaves the kid where createKelvin put him.
     */
    @Override
    public void onShow(String fromScreen, String message) {
        super.onShow(fromScreen, message);

        AudioPlayer.getInstance().playMusic("mfx/davinci/cemetery_theme", 0.5f);
        AudioPlayer.getInstance().playMusic("mfx/davinci/amb_cemetery", AudioPlayer.MFXType.AMBIENCE, 0.5f);

        if("davinci.village".equals(fromScreen)) {
            mKidActor.lookToSide(300, 150, true);
        } else if("davinci.castlefront".equals(fromScreen)) {
            mKidActor.lookToSide(3270, 580, false);
        } else if("davinci.shack".equals(fromScreen)) {
            mKidActor.lookToSide(3800, 550, false);
        }

		// The visit_cemetery event is saved on every show. Saving it again after the first visit
		// is expected.
		GameProgress.saveEvent("visit_cemetery");

        // Every arrival resets the layering and scale table to the cemetery case, whatever zone
        // the kid was in when he left.
        onCemetery();
    }

    /**
     * The theme is paused but the ambience is stopped. Both fade over the same 0.5 value that
     * onShow passes when starting them.
     */
    @Override
    public void onHide(String toScreen) {
        super.onHide(toScreen);

        AudioPlayer.getInstance().pauseMusic("mfx/davinci/cemetery_theme", 0.5f);
        AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_cemetery", 0.5f);
    }

    /**
     * Sends each exit colour to its neighbouring stage with a fade. Colours without an exit, such
     * as BLUE or CYAN, do nothing here.
     */
    @Override
    public void eventExitZone(ColorZone colorZone) {
        super.eventExitZone(colorZone);

        if(colorZone == ColorZone.MAGENTA) {
            StageManager.getInstance().changeToStageFade("davinci.village");
        } else if(colorZone == ColorZone.GREEN) {
            StageManager.getInstance().changeToStageFade("davinci.castlefront");
        } else if(colorZone == ColorZone.RED) {
            StageManager.getInstance().changeToStageFade("davinci.shack");
        }
    }

    /**
     * A double tap on an exit behaves exactly like a normal exit.
     */
    @Override
    public void eventExitZoneDoubleTap(ColorZone colorZone){
        eventExitZone(colorZone);
    }

    /**
     * Reacts to the colour zone the kid enters. A null zone means open cemetery ground and
     * switches back to onCemetery. BLUE is the hill area next to the plant: it applies the hill
     * settings and then runs the bite check. YELLOW and CYAN move the raven between its tree and
     * the grave.
     */
    @Override
    public void eventZone(ColorZone colorZone) {
        super.eventZone(colorZone);

        if(colorZone == ColorZone.RED){
            onHill();
        } else if(colorZone == ColorZone.BLUE){
            onHill();
            kelvinIntoVenusZone();
        } else if(colorZone == ColorZone.CYAN){
            onTrail();
        } else if(colorZone == null){
            onCemetery();
        } else if(colorZone == ColorZone.YELLOW) {
            mRavenActor.goTree();
        }
    }

    /**
     * Z-index 1 puts the hill group before the kid's zgroup, so the kid draws over the hill.
     * Z-index 2 in the two methods below puts it after zgroup, so the hill covers the kid. This
     * relies on the group order the constructor builds.
     */
    private void onHill() {
        getRoot().findActor(HILLGROUP_KEY).setZIndex(1);
        mMapScales = mMapHill;
    }

    /**
     * Hill group moves over the kid, and the cemetery table drives mMapScales.
     */
    private void onCemetery() {
        getRoot().findActor(HILLGROUP_KEY).setZIndex(2);
        mMapScales = mMapCemetery;
    }

    /**
     * Same layering as the cemetery, but with the trail table. The raven is also sent back to the
     * grave.
     */
    private void onTrail() {
        getRoot().findActor(HILLGROUP_KEY).setZIndex(2);
        mMapScales = mMapTrail;
        mRavenActor.backToGrave();
    }

    /**
     * Sends a click on a named actor to its handler. Unknown names, and actors without names such
     * as the background, fall through to the parent's handling only.
     */
    @Override
    public void eventHit(Actor target) {
        super.eventHit(target);

        if(MOON_KEY.equals(target.getName())) {
            hitMoon();
        } else if(VENUS_KEY.equals(target.getName())) {
            hitVenus();
        } else if(KEY_KEY.equals(target.getName())) {
            hitKey();
        } else if(ROOTPLANT_KEY.equals(target.getName())) {
            hitRootPlant();
        } else if(HEADSTONE_KEY.equals(target.getName())) {
            hitHeadstone();
        } else if(GRAVEDIGGER_KEY.equals(target.getName())) {
            hitGraveDigger();
        }  else if(RAVEN_KEY.equals(target.getName())) {
            hitRaven();
        } else if(CEMETERYSIGN_KEY.equals(target.getName())) {
            startTalking("hit.cemeterysign");
        }
    }

    /**
     * Matches item-on-target pairs from top to bottom and stops at the first match. The real
     * puzzle actions come first, and the remaining pairs only play a talk line. Any pair not
     * listed, such as pepper on the raven, goes to stageEventUse.
     */
    @Override
    public void eventUse(Actor useActor, Actor targetActor) {
        super.eventUse(useActor, targetActor);

        // The "meat-pills" item counts as a different item from "meat" and "pills". Each of those
        // gets its own talk line further down.
        if(VENUS_KEY.equals(targetActor.getName()) && "meat-pills".equals(useActor.getName())) {
            useMeatPillsOnVenus();
        } else if(VENUS_KEY.equals(targetActor.getName()) && "pepper".equals(useActor.getName())) {
            usePepperOnVenus();
        } else if(HEADSTONE_KEY.equals(targetActor.getName()) && "honey".equals(useActor.getName())) {
            useHoneyOnHeadstone();
        } else if(GRAVEDIGGER_KEY.equals(targetActor.getName()) && "poster".equals(useActor.getName())) {
            usePaintOnGraveDigger();
        } else if(VENUS_KEY.equals(targetActor.getName()) && "hoe".equals(useActor.getName())) {
            useHoeOnVenus();
        } else if(VENUS_KEY.equals(targetActor.getName()) && "meat".equals(useActor.getName())) {
            startTalking("use.meat.venus");
        } else if(VENUS_KEY.equals(targetActor.getName()) && "pills".equals(useActor.getName())) {
            startTalking("use.pills.venus");
        } else if(VENUS_KEY.equals(targetActor.getName()) && "bone".equals(useActor.getName())) {
            startTalking("use.bone.venus");
        } else if(VENUS_KEY.equals(targetActor.getName()) && "honey".equals(useActor.getName())) {
            startTalking("use.honey.venus");
        } else if(VENUS_KEY.equals(targetActor.getName()) && "sock".equals(useActor.getName())) {
            startTalking("use.sock.venus");
        } else if(VENUS_KEY.equals(targetActor.getName()) && ("eggs".equals(useActor.getName()) || "eggs-color".equals(useActor.getName()))) {
            startTalking("use.eggs.venus");
        } else if(GRAVEDIGGER_KEY.equals(targetActor.getName()) && "meat".equals(useActor.getName())) {
            startTalking("use.meat.gravedigger");
        } else if(GRAVEDIGGER_KEY.equals(targetActor.getName()) && "honey".equals(useActor.getName())) {
            startTalking("use.honey.gravedigger");
        } else if(GRAVEDIGGER_KEY.equals(targetActor.getName()) && ("sock".equals(useActor.getName()) || "sheet".equals(useActor.getName()) || "hoe".equals(useActor.getName()))) {
            startTalking("use.borrowed");
        } else if(RAVEN_KEY.equals(targetActor.getName()) && "eggs".equals(useActor.getName())) {
            startTalking("use.eggs.raven");
        } else if(RAVEN_KEY.equals(targetActor.getName()) && "hoe".equals(useActor.getName())) {
            startTalking("use.hoe.raven");
        } else if(RAVEN_KEY.equals(targetActor.getName()) && "hook".equals(useActor.getName())) {
            startTalking("use.hook.raven");
        } else if(RAVEN_KEY.equals(targetActor.getName()) && "ext-arm".equals(useActor.getName())) {
            startTalking("use.arm.raven");
        } else if(RAVEN_KEY.equals(targetActor.getName()) && "meat".equals(useActor.getName())) {
            startTalking("use.meat.raven");
        } else if(RAVEN_KEY.equals(targetActor.getName()) && "honey".equals(useActor.getName())) {
            startTalking("use.honey.raven");
        } else {
            // The fallback covers every item and target pair not handled above.
            stageEventUse(useActor, targetActor);
        }
    }

    private void hitMoon() {
        startTalking("hit.moon");
    }

    /**
     * Picks the line from the most advanced state first: a sleeping plant beats a pepper-fed one,
     * which beats a first look or a repeat look. For example, with both use_pepper and
     * use_meat_pills saved, the "afterpills" line plays.
     */
    private void hitVenus() {
        if(GameProgress.findEvent("use_meat_pills")) {
            startTalking("hit.venus.afterpills");
        } else if(GameProgress.findEvent("use_pepper")) {
            startTalking("hit.venus.afterchili");
        } else if(!GameProgress.findDialog("hit.venus")) {
            startTalking("hit.venus");
        } else {
            startTalking("hit.venus.hand");
        }
    }

    /**
     * Can be invoked from a dialogue line. It hides the pointer while the kid talks into his
     * bracer, then shows the "lise" HUD character and restores the pointer on the "complete"
     * event.
     */
    public void showVenusCommunication() {
        mPointerState = PointerState.HIDDEN;

        mKidActor.talkOnBracer(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if("complete".equals(event)) {
                    HUDStage.getInstance().turnOnLise(1000, 100);
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    /**
     * Picks up the key. The pointer stays hidden until the whole animation finishes.
     */
    private void hitKey() {
        mPointerState = PointerState.HIDDEN;

        startTalking("hit.key");

        // anim kelvin
        mKidActor.setSideAnimation("pick-up-floor", true, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("pick-on".equals(event)) {
                    // The key actor leaves the scene at the animation's "pick-on" event, before
                    // the item reaches the Backpack.
                    mKeyActor.remove();
                } else if ("complete".equals(event)) {
                    // The item and the pick_key event are saved only at "complete". On the next
                    // visit, this event makes createHillElements skip the key.
                    Backpack.getInstance().add("key");
                    GameProgress.saveEvent("pick_key");
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    /**
     * After the root is taken, clicks only play a talk line. The first pick plays the kid's
     * animation, and that animation's events drive the plant, the root actor and the inventory in
     * turn.
     */
    private void hitRootPlant() {
        if(GameProgress.findEvent("pick_root")) {
            startTalking("hit.root.have");
        } else {
            mPointerState = PointerState.HIDDEN;

            // animation kelvin
            mKidActor.setSideAnimation("pick-up-root", true, new Callback<String>() {
                @Override
                public void onCallback(String event) {
                    if ("play-root-plant".equals(event)) {
                        AudioPlayer.getInstance().playSound("sfx/davinci/shake-root");
                        mRootPlantActor.setAnimation("pull", false);
                        mRootPlantActor.addAnimation("die", false, 0);
                    } else if ("pick-on".equals(event)) {
                        // add root
                        Group hillGroup = (Group)getRoot().findActor(HILLGROUP_KEY);
                        // Adding mRootActor to the hill group moves it out of the front group. It
                        // then draws behind the kid, who carries it via setPicking with a (40, 0)
                        // offset.
                        hillGroup.addActor(mRootActor);

                        // picking
                        mKidActor.setPicking(mRootActor, new Vector2(40, 0), "objects");
                    } else if ("pick-off".equals(event)) {
                        // "pick-off" drops the carried root. The item and the pick_root event are
                        // saved only at "complete".
                        mKidActor.removePicking();
                    } else if ("complete".equals(event)) {
                        Backpack.getInstance().add("root");
                        GameProgress.saveEvent("pick_root");
                        mPointerState = PointerState.ENABLED;
                    }
                }
            });
        }
    }

    /**
     * Picks up the feather stuck to the honey when one is there. Otherwise the click only plays a
     * talk line. The condition is the same one createFrontElements uses to show the feather.
     */
    private void hitHeadstone() {
        if(GameProgress.findEvent("use_honey") && !GameProgress.findEvent("pick_feather")) {
            mPointerState = PointerState.HIDDEN;

            final Image feather = (Image)getRoot().findActor(FEATHER_KEY);

            // After half a second, the talk line starts and the feather is moved into the kid's
            // zgroup. pickingUp starts right away, so the delay and the pickup run side by side.
            addAction(Actions.delay(0.5f, Actions.run(new Runnable() {
                @Override
                public void run() {
                    startTalking("hit.feather");

                    Group zgroup = (Group)getRoot().findActor("zgroup");
                    zgroup.addActor(feather);
                    // toBack puts the feather first in zgroup, so it draws behind the kid.
                    feather.toBack();
                }
            })));

            // The pointer returns only when pickingUp reports completion. That is also when the
            // feather and pick_feather are saved.
            mKidActor.pickingUp(feather, false, new Callback<Void>() {
                @Override
                public void onCallback(Void aVoid) {
                    Backpack.getInstance().add("feather");
                    GameProgress.saveEvent("pick_feather");
                    mPointerState = PointerState.ENABLED;
                }
            });
        } else {
            startTalking("hit.headstone");
        }
    }

    /**
     * The first click plays the introduction. Once dialogue "hit.gravedigger" is recorded, later
     * clicks open the option menu instead.
     */
    private void hitGraveDigger() {
        if(!GameProgress.findDialog("hit.gravedigger")) {
            startTalking("hit.gravedigger");
        } else {
            showGravediggerOptions();
        }
    }

    /**
     * Plays one of the "hit.raven" lines chosen at random from two.
     */
    private void hitRaven() {
        startTalkingRnd("hit.raven", 2);
    }

    /**
     * Always offers exactly two choices, each chosen from one of two flags.
     */
    public void showGravediggerOptions() {
        Array<String> options = new Array<String>(String.class);

        // The shovel topic replaces the bone topic only between read_recipe and use_poster. After
        // the bone swap saves use_poster, the bone topic returns.
        if(GameProgress.findEvent("read_recipe") && !GameProgress.findEvent("use_poster")) {
            options.add("dialog.gravedigger.shovel");
        } else {
            options.add("dialog.gravedigger.bone");
        }

        // The raven topic is offered while use_valid_code is saved and use_sheets is not;
        // otherwise the corpse topic is shown.
        if(GameProgress.findEvent("use_valid_code") && !GameProgress.findEvent("use_sheets")) {
            options.add("dialog.gravedigger.raven");
        } else {
            options.add("dialog.gravedigger.corpse");
        }

        showOptionDialog("hit.gravedigger.options", options.toArray());
    }

    /**
     * Can be invoked from a dialogue line. It keeps the pointer hidden until the gravedigger's
     * animation calls back.
     */
    public void showGravediggerButt() {
        mPointerState = PointerState.HIDDEN;

        mGraveDiggerActor.showButt(new Callback<Void>() {
            @Override
            public void onCallback(Void aVoid) {
                mPointerState = PointerState.ENABLED;
            }
        });
    }

    /**
     * Runs when the kid enters the BLUE zone. If the plant is awake, it interrupts any pending
     * hit, plays a bite and a scared face, and walks the kid back to (500, 200). Once
     * use_meat_pills is saved, the zone does nothing extra.
     */
    private void kelvinIntoVenusZone() {
        if(!GameProgress.findEvent("use_meat_pills")) {
            mPointerState = PointerState.HIDDEN;

            // cancelHit stops the interaction the kid was heading to, so he does not keep walking
            // into the plant after being pushed back.
            cancelHit();

            mVenusActor.biteShort();
            mKidActor.scaredFace();

            // The pointer stays hidden for the whole retreat and comes back only when moveKelvinTo
            // reports arrival.
            moveKelvinTo(500, 200, new Callback<Void>() {
                @Override
                public void onCallback(Void aVoid) {
                    mPointerState = PointerState.ENABLED;
                }
            });
        }
    }

    /**
     * Feeds the plant through the kid's "throw-meat" animation. Its events trigger the sound and
     * the plant's two eating stages in order.
     */
    private void useMeatPillsOnVenus() {
        mPointerState = PointerState.HIDDEN;

        startTalking("use.meat-pills.venus");

        // kid
        mKidActor.setSideAnimation("throw-meat", true, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("sound-meat".equals(event)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/woosh-meat");
                } else if ("play-eat-meat".equals(event)) {
                    mVenusActor.eatMeat1();
                } else if ("play-eat-meat-2".equals(event)) {
                    mVenusActor.eatMeat2();
                } else if ("complete".equals(event)) {
                    // The item is removed and the plant marked asleep only at "complete". This
                    // method never sets the pointer back to ENABLED.
                    Backpack.getInstance().remove("meat-pills");
                    GameProgress.saveEvent("use_meat_pills");
                }
            }
        });
    }

    /**
     * Only starts the talk line. The actual feeding is in givePepperToVenus, which a dialogue line
     * can invoke by name.
     */
    private void usePepperOnVenus() {
        startTalking("use.pepper.venus");
    }

    /**
     * First link of the pepper chain. The kid's animation plays one of two bell sounds at random,
     * then hands over to venusEatPepper, which hands over to throwKey.
     */
    public void givePepperToVenus() {
        mPointerState = PointerState.HIDDEN;

        // animation
        mKidActor.setSideAnimation("pepper-venus-in", true, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("sound-pepper".equals(event)) {
                    if (MathUtils.randomBoolean()) {
                        AudioPlayer.getInstance().playSound("sfx/davinci/pepper-bell");
                    } else {
                        AudioPlayer.getInstance().playSound("sfx/davinci/pepper-bell2");
                    }
                } else if ("complete".equals(event)) {
                    venusEatPepper();
                }
            }
        });
    }

    /**
     * While the plant eats, its "play-kelvin" event starts the kid's recoil animation with a hit
     * sound. Its "complete" event releases the key.
     */
    public void venusEatPepper() {
        // animation venus
        mVenusActor.eatPepper(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("play-kelvin".equals(event)) {
                    mKidActor.setSideAnimation("pepper-venus-out", true, new Callback<String>() {
                        @Override
                        public void onCallback(String event) {
                            if ("sound-hit-plant".equals(event)) {
                                AudioPlayer.getInstance().playSound("sfx/davinci/hit-plant");
                            }
                        }
                    });
                } else if ("complete".equals(event)) {
                    throwKey();
                }
            }
        });
    }

    /**
     * Last link of the pepper chain. The key becomes clickable as soon as "chew-puke" starts, but
     * the pepper is removed, use_pepper saved and the pointer restored only when the animation
     * completes.
     */
    public void throwKey() {
        // key
        mKeyActor.setTouchable(Touchable.enabled);
        mKeyActor.setAnimation("chew-puke", false, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("complete".equals(event)) {
                    Backpack.getInstance().remove("pepper");
                    GameProgress.saveEvent("use_pepper");
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    /**
     * The honey image appears at the hand-over event. The raven sequence starts at "complete", and
     * the item and use_honey are updated in the same callback.
     */
    private void useHoneyOnHeadstone() {
        mPointerState = PointerState.HIDDEN;

        mKidActor.setSideAnimation("giving", false, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("pick-off".equals(event)) {
                    getRoot().findActor(HONEY_KEY).setVisible(true);
                } else if ("complete".equals(event)) {
                    watchRavenStuck();
                    Backpack.getInstance().remove("honey");
                    GameProgress.saveEvent("use_honey");
                }
            }
        });
    }

    /**
     * Creates a feathers effect at (2910, 420) and adds it to mDisposeList, because this actor is
     * created outside the constructor. The kid then walks to (2500, 390), and the raven gets stuck
     * in the honey.
     */
    public void watchRavenStuck() {
        TextureAtlas feathersAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/raven.atlas");
        final SpineActor feathersActor = new SpineActor("spine/davinci/feathers.skel", "static-away", 0.35f, true, new TextureAtlas[]{feathersAtlas});
        feathersActor.setPosition(2910, 420);
        addActor(feathersActor);
        mDisposeList.add(feathersActor);

        // The walk is posted so that it starts on a later frame, not inside the animation callback
        // that called this method.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                moveKelvinTo(2500, 390, new Callback<Void>() {
                    @Override
                    public void onCallback(Void aVoid) {
                        mKidActor.setSideAnimation("static", true, null);
                        mRavenActor.goStuckOnHoney(feathersActor, new Runnable() {
                            @Override
                            public void run() {
                                // The feather image is revealed, and the pointer restored, only
                                // after the raven's stuck animation finishes.
                                getRoot().findActor(FEATHER_KEY).setVisible(true);
                                mPointerState = PointerState.ENABLED;
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * The "poster" item used on the gravedigger plays one of two lines, depending on whether the
     * bone topic has already been discussed.
     */
    private void usePaintOnGraveDigger() {
        if (GameProgress.findDialog("dialog.gravedigger.bone")) {
            startTalking("use.painting.gravedigger");
        } else {
            startTalking("use.painting.gravedigger.why");
        }
    }

    /**
     * Can be invoked from a dialogue line. It creates a painting image next to the kid, behind him
     * in draw order. After the kid's give and the gravedigger's receive, it removes the image and
     * starts the "gravedigger.exchange" talk.
     */
    public void givePaintToGraveDigger() {
        mPointerState = PointerState.HIDDEN;

        TextureAtlas inventoryAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/objects_davinci.atlas");
        final Image paint = new Image(inventoryAtlas.findRegion("painting"));
        paint.setTouchable(Touchable.disabled);
        // The image goes into the kid's current parent, which is zgroup, so it shares his layer.
        mKidActor.getParent().addActor(paint);
        paint.toBack();

        mKidActor.give(paint, true, new Vector2(25, 0), new Callback<Void>() {
            @Override
            public void onCallback(Void aVoid) {
                mGraveDiggerActor.receivePaint(new Callback<String>() {
                    @Override
                    public void onCallback(String event) {
                        if ("receive-paint".equals(event)) {
                            paint.remove();
                            // Clears the kid's pause once the gravedigger takes the painting.
                            mKidActor.setPause(false);
                        } else if ("complete".equals(event)) {
                            startTalking("gravedigger.exchange");
                        }
                    }
                });
            }
        });
    }

    /**
     * The gravedigger's sequence takes two steps: the first plays the kid's scared animation and a
     * bone sound, and the second hands over a newly created bone image.
     */
    public void goGetAndGiveBone() {
        mGraveDiggerActor.goAndGiveBone(new Runnable() {
            @Override
            public void run() {
                // kid scared
                mKidActor.setSideAnimation("scared-2", true, null);
                AudioPlayer.getInstance().playSound("sfx/davinci/break-bone");
            }
        }, new Runnable() {
            @Override
            public void run() {
                // give bone
                TextureAtlas inventoryAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/objects_davinci.atlas");
                final Image bone = new Image(inventoryAtlas.findRegion("bone"));
                bone.setTouchable(Touchable.disabled);

                mKidActor.getParent().addActor(bone);
                bone.toBack();

                mKidActor.pickingUp(bone, true, new Callback<Void>(){
                    @Override
                    public void onCallback(Void a){
                        startTalking("gravedigger.givebone");
                        // Swaps poster for bone and saves use_poster. After this swap,
                        // showGravediggerOptions offers the bone topic instead of the shovel
                        // topic.
                        Backpack.getInstance().remove("poster");
                        Backpack.getInstance().add("bone");
                        GameProgress.saveEvent("use_poster");
                        mPointerState = PointerState.ENABLED;
                    }
                });
            }
        });
    }

    /**
     * The hoe does something only on a sleeping plant, and only until the PLUMBING achievement is
     * saved. Before the meat-pills and after the achievement, it only plays a talk line.
     */
    private void useHoeOnVenus() {
        if(!GameProgress.findEvent("use_meat_pills")) {
            startTalking("use.hoe.venus");
        } else if(GameProgress.findAchievement(AchievementManager.Achivements.PLUMBING)) {
            startTalking("use.hoe.sleepingvenus");
        } else {
            useHoeOnSleepVenus();
        }
    }

    /**
     * The kid's "hoe-plant" animation opens the plant's mouth at "open-plant". At "complete" it
     * continues with walkAndExploreVenus.
     */
    private void useHoeOnSleepVenus() {
        mPointerState = PointerState.HIDDEN;

        // animation kelvin
        mKidActor.setSideAnimation("hoe-plant", true, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if("open-plant".equals(event)){

                    mVenusActor.openMouth();
                } else if("complete".equals(event)){
                    walkAndExploreVenus();
                }
            }
        });
    }

    /**
     * Posted to a later frame, like the walk in watchRavenStuck. The kid then walks to (765, 280)
     * and plays "hoe-plant-2", turning his mask on and off at the bounding events. At "complete"
     * the plant's mouth closes and the achievement talk begins.
     */
    public void walkAndExploreVenus(){
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                moveKelvinTo(765, 280, new Callback<Void>() {
                    @Override
                    public void onCallback(Void aVoid) {
                        mKidActor.setSideAnimation("hoe-plant-2", true, new Callback<String>() {
                            @Override
                            public void onCallback(String event) {
                                if ("bounding-on".equals(event)) {
                                    mKidActor.setEnableMask(true);
                                } else if ("bounding-off".equals(event)) {
                                    mKidActor.setEnableMask(false);
                                } else if ("complete".equals(event)) {
                                    mVenusActor.closeMouth();
                                    startTalking("achievement.venus");
                                }
                            }
                        });

                        // Queues "hoe-plant-3" right after "hoe-plant-2" with no delay. The
                        // callback above stays attached to "hoe-plant-2".
                        mKidActor.addSideAnimation("hoe-plant-3", true, 0);
                    }
                });
            }
        });
    }

    /**
     * Can be invoked from a dialogue line. It ends the hoe sequence: at "complete" it saves
     * PLUMBING, which makes useHoeOnVenus refuse to run this sequence again, and restores the
     * pointer.
     */
    public void throwMariosCap(){
        mKidActor.setSideAnimation("hoe-plant-4", true, new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if("complete".equals(event)) {
                    GameProgress.saveAchievement(AchievementManager.Achivements.PLUMBING);
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }
}
