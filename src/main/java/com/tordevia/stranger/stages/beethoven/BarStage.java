/*
 * Builds and runs the bar scene of the Beethoven chapter: it lays out the backdrop, characters and
 * tap hotspots, then sends taps, item uses and dialog events to puzzle handlers that animate
 * actors, move the camera and record progress. The actor names set at build time are the keys that
 * eventHit, eventUse and the talk callbacks match on. Dialog lines can call any public no-argument
 * method of this class by name through reflection. Most handlers hide the pointer first and enable
 * it again only in the last animation callback, so input stays blocked while a sequence runs.
 * GameProgress events and the Backpack hold state between visits, and the constructor reads them
 * to decide which actors to create.
 */
package com.tordevia.stranger.stages.beethoven;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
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
import com.tordevia.stranger.ui.ParallaxImage;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.ui.beethoven.BartenderActor;
import com.tordevia.stranger.ui.beethoven.BeethovenActor;
import com.tordevia.stranger.ui.beethoven.CardmanActor;
import com.tordevia.stranger.ui.beethoven.JamesActor;
import com.tordevia.stranger.ui.beethoven.MusicGuys;
import com.tordevia.stranger.ui.beethoven.RPSActor;
import com.tordevia.stranger.ui.beethoven.RPSDrunkActor;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

import java.util.Locale;

/**
 * The scene has three layered groups (back, middle, front) plus an overlay on top. Puzzle chains
 * run through nested animation callbacks, so each step starts only when the animation before it
 * reports an event.
 */
public class BarStage extends BeethovenStage {

    /**
     * Actor names matched in eventHit and eventUse. BEETHOVEN_KEY, BARTENDER_KEY, CARDMAN_KEY and
     * CHILLGUY_KEY are also compared with the speaker of dialog lines in the talk callbacks, so
     * renaming one changes both tap routing and which actor animates while talking.
     */
    private static final String BEETHOVEN_KEY = "beethoven";
    private static final String BARTENDER_KEY = "bartender";
    private static final String CARDMAN_KEY = "cardman";
    private static final String RPS_KEY = "rps";
    private static final String CARDS_KEY = "cards";
    private static final String TABLE_CARDMAN_KEY = "table_cardman";
    private static final String MUSICGUYS_KEY = "musicguys";
    private static final String CHILLGUY_KEY = "chillguy";
    private static final String PEANUTS_KEY = "peanuts";
    private static final String POSTER_KEY = "poster";
    private static final String DARTBOARD_KEY = "dartboard";

    /**
     * The lowercased constant name builds animation names: GUN gives "gun" for mRpsActor and
     * "rps-gun" for the kid. hasUserWin only counts the three classic pairs, so GUN and HORNS win
     * only in the third round, where playMove judges them separately.
     */
    public enum RPSMOVE {
        ROCK,
        PAPER,
        SCISSORS,
        GUN,
        HORNS
    }

    /**
     * These fields are kept so that handlers and talk callbacks can reach the actors after
     * construction. mCardmanActor and mCardsActor are created only when the progress events allow
     * it, so either can be null.
     */
    public BeethovenActor mBeethovenActor;
    public BartenderActor mBartenderActor;
    public RPSActor mRpsActor;
    public RPSDrunkActor mRpsDrunkActor;
    public MusicGuys mMusicGuys;
    public CardmanActor mCardmanActor;
    public SpineActor mCardsActor;
    public JamesActor mJamesActor;
    /**
     * usePrescriptionOnBartender sets this to true and a cancelled bartender line sets it to
     * false. giveEvilDrink grants the disclaimer achievement only if it is still true.
     */
    public boolean mDontSkipDisclaimer;

    /**
     * Results of the current contest rounds: null means the round has not been played yet and true
     * means the player won it. startRPSContest resets all three, playMove fills them in order, and
     * analyzeContest uses only thirdMove.
     */
    public Boolean thirdMove;
    public Boolean secondMove;
    public Boolean firstMove;

    public BarStage() {
        super("beethoven.bar",
                "maps/map_beethoven_bar.png",
                "maps/map_beethoven_bar_shadow.png",
                "maps/map_beethoven_bar_exits.png");

        getPathsMap().setBaseline(10);

        // The scale entries pair descending keys with shrinking values, from 0.9 at 130 down to
        // 0.45; keys 43 and 0 share the same value.
        mMapScales.put(130f, 0.9f);
        mMapScales.put(120f, 0.8f);
        mMapScales.put(62f, 0.55f);
        mMapScales.put(43f, 0.45f);
        mMapScales.put(0f, 0.45f);

        // Create map objects
        mExitData.put(ColorZone.RED, new ZoneData("stage.street", new Vector2(2660, 400), "walk_up"));

        // The kid must exist before createElements, because createOrderElements adds mKidActor to
        // the middle group. Scene2d draws children in the order they are added, so the background
        // comes first and the overlay last.
        createKelvin(900, 200);
        createBackground();
        createElements();
        createOvers();

        createTalkCallbacks();
    }

    /**
     * Places four backdrop strips left to right, each starting at the right edge of the one
     * before. On mobile each strip is doubled in size: with strips 1024 wide, each becomes 2048
     * and part4 ends at 8192. The group is untouchable, so taps are never hit-tested against the
     * backdrop.
     */
    private void createBackground() {

        Group group = new Group();
        group.setTouchable(Touchable.disabled);

        float resScale = 1;
        if (Tools.isMobile()) resScale = 2;

        // Part 1
        Image part1 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_bar_1.atlas").findRegion("bkg_bar-1"));
        part1.setSize(part1.getWidth() * resScale, part1.getHeight() * resScale);
        group.addActor(part1);

        // Part 2
        Image part2 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_bar_2.atlas").findRegion("bkg_bar-2"));
        part2.setSize(part2.getWidth() * resScale, part2.getHeight() * resScale);
        part2.setPosition(part1.getRight(), 0);
        group.addActor(part2);

        // Part 3
        Image part3 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_bar_3.atlas").findRegion("bkg_bar-3"));
        part3.setSize(part3.getWidth() * resScale, part3.getHeight() * resScale);
        part3.setPosition(part2.getRight(), 0);
        group.addActor(part3);

        // Part 4
        Image part4 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_bar_4.atlas").findRegion("bkg_bar-4"));
        part4.setSize(part4.getWidth() * resScale, part4.getHeight() * resScale);
        part4.setPosition(part3.getRight(), 0);
        group.addActor(part4);

        // The stage width is the right edge of the last strip, so it follows both the atlas sizes
        // and resScale.
        setStageWidth(part4.getRight());

        addActor(group);
    }

    /**
     * Builds the back layer. It is named "backgroup" because hitCards looks it up by that name to
     * move the cards into it. Each interactive actor gets a UserData with a point registered under
     * "hit" and a hotspot offset, and its name routes taps in eventHit.
     */
    private void createBackElements() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bar_elements.atlas");
        Group group = new Group();
        group.setName("backgroup");

        UserData userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(1115, 330));
        userData.hotspotOffset.set(50, -80);
        mBartenderActor = new BartenderActor();
        mBartenderActor.setName(BARTENDER_KEY);
        mBartenderActor.setUserObject(userData);
        group.addActor(mBartenderActor);

        // The counter gets its own UserData with updateZIndex off, and it is named "counter" so
        // that createDrinksActor can find it and set the drink's z-index from it.
        userData = new UserData();
        userData.updateZIndex = false;

        // Counter
        TextureAtlas.AtlasRegion region = atlas.findRegion("bar_counter");
        Image counter = new Image(region);
        counter.setName("counter");
        counter.setPosition(region.offsetX, region.offsetY);
        counter.setTouchable(Touchable.disabled);
        counter.setUserObject(userData);
        group.addActor(counter);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(2200, 200));
        userData.hotspotOffset.set(170, 190);
        mRpsActor = new RPSActor();
        mRpsActor.setName(RPS_KEY);
        mRpsActor.setUserObject(userData);
        group.addActor(mRpsActor);

        mRpsDrunkActor = new RPSDrunkActor();
        mRpsDrunkActor.setTouchable(Touchable.disabled);
        group.addActor(mRpsDrunkActor);

        // The music guys register a second point under the three jar item names, next to the usual
        // "hit" point.
        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(3510, 230));
        userData.addHitDestiny(new Vector2(3525, 270), "jar-low", "jar-half", "jar-full");
        mMusicGuys = new MusicGuys();
        mMusicGuys.setName(MUSICGUYS_KEY);
        mMusicGuys.setUserObject(userData);
        group.addActor(mMusicGuys);

        // The poster and the dartboard have no picture, only bare Actors whose bounds form the tap
        // area. eventHit turns their names into fixed dialog keys.
        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(4700, 300));
        Actor hotSpot = new Actor();
        hotSpot.setName(POSTER_KEY);
        hotSpot.setBounds(4100, 860, 450, 300);
        hotSpot.setUserObject(userData);
        group.addActor(hotSpot);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(4950, 300));
        hotSpot = new Actor();
        hotSpot.setName(DARTBOARD_KEY);
        hotSpot.setBounds(4650, 640, 200, 200);
        hotSpot.setUserObject(userData);
        group.addActor(hotSpot);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(5150, 300));
        mJamesActor = new JamesActor();
        mJamesActor.setName(CHILLGUY_KEY);
        mJamesActor.setUserObject(userData);
        group.addActor(mJamesActor);

        region = atlas.findRegion("bar_table_james");
        Image table = new Image(region);
        table.setPosition(region.offsetX, region.offsetY);
        table.setTouchable(Touchable.disabled);
        group.addActor(table);

        // The arm skeleton is created here and not in createElements, so it goes into the dispose
        // list on its own.
        SpineActor skel = new SpineActor("spine/beethoven/james-arm.skel", "animation", 0.6f, true, AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/james.atlas"));
        skel.setPosition(5450, 350, Align.bottom);
        group.addActor(skel);
        mDisposeList.add(skel);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(5425, 230));
        region = atlas.findRegion("bar_peanuts");
        Image peanuts = new Image(region);
        peanuts.setName(PEANUTS_KEY);
        peanuts.setPosition(region.offsetX, region.offsetY);
        peanuts.setUserObject(userData);
        group.addActor(peanuts);

        addActor(group);
    }

    /**
     * Builds the middle layer: the stool and then the kid. The kid draws above everything in the
     * back layer and the stool, and below the front layer with its tables and Beethoven.
     */
    private void createOrderElements() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bar_elements.atlas");
        Group group = new Group();

        TextureAtlas.AtlasRegion region = atlas.findRegion("bar_stool");
        Image stool = new Image(region);
        stool.setPosition(region.offsetX, region.offsetY);
        stool.setTouchable(Touchable.disabled);
        group.addActor(stool);

        group.addActor(mKidActor);

        addActor(group);
    }

    /**
     * Builds the front layer from progress. The cardman is left out once give_evildrink is
     * recorded, and the cards are left out once pick_cards is recorded. When the cards exist, they
     * show "static-2" and can be tapped only after the evil drink was given.
     */
    private void createFrontElements() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bar_elements.atlas");
        Group group = new Group();

        UserData userData;
        TextureAtlas.AtlasRegion region;

        if (!GameProgress.findEvent("give_evildrink")) {
            userData = new UserData();
            userData.addHitDestiny(new Vector2(2660, -80), "hit", "use");
            userData.hotspotOffset.set(0, -100);
            mCardmanActor = new CardmanActor();
            mCardmanActor.setName(CARDMAN_KEY);
            mCardmanActor.setUserObject(userData);
            group.addActor(mCardmanActor);
        }

        region = atlas.findRegion("bar_table_cardman");
        Image table = new Image(region);
        table.setName(TABLE_CARDMAN_KEY);
        table.setPosition(region.offsetX, region.offsetY);
        table.setTouchable(Touchable.disabled);
        group.addActor(table);

        if (!GameProgress.findEvent("pick_cards")) {

            boolean drinkGived = GameProgress.findEvent("give_evildrink");
            String skelAnimation = (!drinkGived) ? "static" : "static-2";

            userData = new UserData();
            userData.addHitDestiny(new Vector2(3220, -100), "hit");
            userData.hotspotOffset.set(-200, 80);
            mCardsActor = new SpineActor("spine/beethoven/cardman-cards.skel", skelAnimation, 1, true, AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/cardman.atlas"));
            mCardsActor.setName(CARDS_KEY);
            mCardsActor.setBounds(3150, 0, 50, 50);
            mCardsActor.setUserObject(userData);
            group.addActor(mCardsActor);

            // The cards stay untouchable until cardmanTakesEvilDrink enables them, so they cannot
            // be picked up before the drink is given. This also keeps mCardsActor non-null when
            // that method runs.
            if (!drinkGived) mCardsActor.setTouchable(Touchable.disabled);
        }

        userData = new UserData();
        userData.addHitDestiny(new Vector2(4300, 100), "hit");
        userData.hotspotOffset.set(0, -100);
        region = atlas.findRegion("bar_table_beethoven");
        table = new Image(region);
        table.setPosition(region.offsetX, region.offsetY);
        table.setTouchable(Touchable.disabled);
        // The Beethoven actor receives the table image, so the table is not added to the group on
        // its own.
        mBeethovenActor = new BeethovenActor(table);
        mBeethovenActor.setName(BEETHOVEN_KEY);
        mBeethovenActor.setUserObject(userData);
        group.addActor(mBeethovenActor);

        region = atlas.findRegion("bar_beer");
        Image beer = new Image(region);
        beer.setPosition(region.offsetX, region.offsetY);
        beer.setTouchable(Touchable.disabled);
        group.addActor(beer);

        addActor(group);
    }

    /**
     * The back, middle and front groups are built in that order, which sets how they overlap.
     * Every actor stored in a field is then added to the dispose list.
     */
    private void createElements() {
        createBackElements();
        createOrderElements();
        createFrontElements();

        mDisposeList.add(mBartenderActor);
        mDisposeList.add(mRpsActor);
        mDisposeList.add(mRpsDrunkActor);
        mDisposeList.add(mCardmanActor);
        mDisposeList.add(mCardsActor);
        mDisposeList.add(mMusicGuys);
        mDisposeList.add(mBeethovenActor);
        mDisposeList.add(mJamesActor);
    }

    /**
     * Adds the bottle overlay last so it draws over everything else. It sits at half of getWidth()
     * and cannot be touched.
     */
    private void createOvers() {

        float stageWidth = getWidth();
        float x = stageWidth / 2f;

        // Bottles
        ParallaxImage image = new ParallaxImage(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bar_elements.atlas").findRegion("bar_overbottles"), 2, 1);
        image.setPosition(x, 0);
        Group group = new Group();
        group.setTouchable(Touchable.disabled);
        group.addActor(image);
        addActor(group);
    }

    /**
     * Installs the two dialog hooks: one runs for each spoken line, and one runs when a line is
     * cancelled.
     */
    private void createTalkCallbacks() {
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line line) {
                // Looks up a method of BarStage named by the line's event and calls it with no
                // arguments. For example, the event "playRock" calls playRock(). Class method
                // lookup finds only public methods, which is why the dialog-driven methods here
                // are public. An unknown name prints the ReflectionException, and the line still
                // goes on to the talk animation below.
                if (line.eventName != null) {
                    try {
                        ClassReflection.getMethod(BarStage.class, line.eventName).invoke(BarStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }

                // A talkTime of 0 starts no talk animation. The speaker name picks the actor, and
                // speakers not listed are ignored. The music guys receive the speaker name so they
                // can tell which of the three is talking.
                if (line.talkTime != 0) {
                    if ("kelvin".equals(line.actor)) {
                        mKidActor.talk(line.talkTime, line.flip);
                    } else if ("lise".equals(line.actor)) {
                        HUDStage.getInstance().talkLise(line.talkTime);
                    } else if (BARTENDER_KEY.equals(line.actor)) {
                        mBartenderActor.talk(line.talkTime);
                    } else if ("rpsdrunk".equals(line.actor)) {
                        mRpsDrunkActor.talk(line.talkTime);
                    } else if (CARDMAN_KEY.equals(line.actor)) {
                        mCardmanActor.talk(line.talkTime);
                    } else if (BEETHOVEN_KEY.equals(line.actor)) {
                        mBeethovenActor.talk(line.talkTime);
                    } else if ("musicguy1".equals(line.actor) || "musicguy2".equals(line.actor) || "musicguy3".equals(line.actor)) {
                        mMusicGuys.talk(line.actor, line.talkTime);
                    } else if (CHILLGUY_KEY.equals(line.actor)) {
                        mJamesActor.talk(line.talkTime);
                    }
                }
            }
        };

        // The second hook runs with the cancelled line and the line after it, if there is one.
        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine pair) {
                // Any cancelled bartender line clears the flag. Skipping the bartender's reply
                // after the prescription therefore loses the achievement that giveEvilDrink
                // checks.
                if (BARTENDER_KEY.equals(pair.actualLine.actor)) {
                    mDontSkipDisclaimer = false;
                }

                // A speaker's animation stops only when the next line belongs to someone else or
                // there is no next line. Two kelvin lines in a row keep the kid talking without a
                // restart. Only the first matching branch runs.
                if ("kelvin".equals(pair.actualLine.actor) && (pair.nextLine == null || !"kelvin".equals(pair.nextLine.actor))) {
                    mKidActor.stopTalk();
                } else if ("lise".equals(pair.actualLine.actor) && (pair.nextLine == null || !"lise".equals(pair.nextLine.actor))) {
                    HUDStage.getInstance().stopTalkLise();
                } else if (BARTENDER_KEY.equals(pair.actualLine.actor) && (pair.nextLine == null || !BARTENDER_KEY.equals(pair.nextLine.actor))) {
                    mBartenderActor.stopTalk();
                } else if ("rpsdrunk".equals(pair.actualLine.actor) && (pair.nextLine == null || !"rpsdrunk".equals(pair.nextLine.actor))) {
                    mRpsDrunkActor.stopTalk();
                } else if (CARDMAN_KEY.equals(pair.actualLine.actor) && (pair.nextLine == null || !CARDMAN_KEY.equals(pair.nextLine.actor))) {
                    mCardmanActor.stopTalk();
                } else if ("musicguy1".equals(pair.actualLine.actor) && (pair.nextLine == null || !"musicguy1".equals(pair.nextLine.actor))) {
                    mMusicGuys.stopTalk("musicguy1");
                } else if ("musicguy2".equals(pair.actualLine.actor) && (pair.nextLine == null || !"musicguy2".equals(pair.nextLine.actor))) {
                    mMusicGuys.stopTalk("musicguy2");
                } else if ("musicguy3".equals(pair.actualLine.actor) && (pair.nextLine == null || !"musicguy3".equals(pair.nextLine.actor))) {
                    mMusicGuys.stopTalk("musicguy3");
                } else if (BEETHOVEN_KEY.equals(pair.actualLine.actor) && (pair.nextLine == null || !BEETHOVEN_KEY.equals(pair.nextLine.actor))) {
                    mBeethovenActor.stopTalk();
                } else if (CHILLGUY_KEY.equals(pair.actualLine.actor) && (pair.nextLine == null || !CHILLGUY_KEY.equals(pair.nextLine.actor))) {
                    mJamesActor.stopTalk();
                }
            }
        };
    }

    /**
     * Each visit starts the bar theme and the ambience, because onHide pauses the theme and stops
     * the ambience.
     */
    @Override
    public void onShow(String lastStage, final String extras) {
        super.onShow(lastStage, extras);
        AudioPlayer.getInstance().playMusic("mfx/beethoven/bar_theme", 0.5f);
        AudioPlayer.getInstance().playMusic("mfx/beethoven/amb_bar", AudioPlayer.MFXType.AMBIENCE, 0.5f);

        // Coming from the street, the kid is turned toward (2600, 350), which is close to the red
        // exit's destination point (2660, 400).
        if ("beethoven.street".equals(lastStage)) {
            mKidActor.lookToSide(2600, 350, false);
        }

        // The event is saved before the introduction starts, so the introduction plays only once,
        // even if the player leaves while it is running.
        boolean intoBar = GameProgress.findEvent("into_bar");
        if (!intoBar) {
            GameProgress.saveEvent("into_bar");
            showBarCommunication();
        }
    }

    @Override
    public void onHide(String nextStage) {
        super.onHide(nextStage);

        AudioPlayer.getInstance().pauseMusic("mfx/beethoven/bar_theme", 0.5f);

        AudioPlayer.getInstance().stopMusic("mfx/beethoven/amb_bar", 0.5f);
    }

    /**
     * A single tap on the red exit plays the door animation and then changes stage; other zones
     * are left to the superclass.
     */
    @Override
    public void eventExitZone(ColorZone zone) {
        super.eventExitZone(zone);

        if (zone == ColorZone.RED) {
            hitDoor();
        }
    }

    /**
     * A double tap on the red exit changes stage at once, without the door animation.
     */
    @Override
    public void eventExitZoneDoubleTap(ColorZone zone) {
        super.eventExitZoneDoubleTap(zone);

        if (zone == ColorZone.RED) {
            StageManager.getInstance().changeToStageFade("beethoven.street");
        }
    }

    /**
     * The superclass runs first, then the tapped actor's name picks the handler. Names not listed
     * do nothing here.
     */
    @Override
    public void eventHit(Actor actor) {
        super.eventHit(actor);

        if (BARTENDER_KEY.equals(actor.getName())) {
            hitBartender();

        } else if (RPS_KEY.equals(actor.getName())) {
            hitRPSGuy();

        } else if (CARDMAN_KEY.equals(actor.getName())) {
            hitCardman();

        } else if (CARDS_KEY.equals(actor.getName())) {
            hitCards();

        } else if (MUSICGUYS_KEY.equals(actor.getName())) {
            hitMusicGuys();

        } else if (BEETHOVEN_KEY.equals(actor.getName())) {
            hitBeethoven();

        } else if (PEANUTS_KEY.equals(actor.getName())) {
            hitPeanuts();

        } else if (CHILLGUY_KEY.equals(actor.getName())) {
            hitChillGuy();

        } else if (POSTER_KEY.equals(actor.getName())) {
            startTalking("hit.barposter");

        } else if (DARTBOARD_KEY.equals(actor.getName())) {
            startTalking("hit.dartboard");
        }
    }

    /**
     * Branches are checked from the top and the first match wins. Any pair of item and target not
     * listed goes to stageEventUse. Jars used on the music guys pass the item name on, because the
     * jar's fill decides the note.
     */
    @Override
    public void eventUse(Actor use, Actor withActor) {
        super.eventUse(use, withActor);

        if (BARTENDER_KEY.equals(withActor.getName()) && "coins".equals(use.getName())) {
            useCoinsOnBartender();

        } else if (BARTENDER_KEY.equals(withActor.getName()) && "prescription".equals(use.getName())) {
            usePrescriptionOnBartender();

        } else if (BARTENDER_KEY.equals(withActor.getName()) && "beer-chip".equals(use.getName())) {
            useBeerChipOnBartender();

        } else if (CARDMAN_KEY.equals(withActor.getName()) && "cocktail".equals(use.getName())) {
            useCocktailOnCardman();

        } else if (CARDMAN_KEY.equals(withActor.getName()) && "cocktail-evil".equals(use.getName())) {
            useEvilDrinkOnCardman();

        } else if (MUSICGUYS_KEY.equals(withActor.getName()) && ("jar-low".equals(use.getName()) || "jar-half".equals(use.getName()) || "jar-full".equals(use.getName()))) {
            useJarOnMusicGuys(use.getName());

        } else if (BARTENDER_KEY.equals(withActor.getName()) && ("jar".equals(use.getName()) || "jar-gum".equals(use.getName()))) {
            startTalking("dialog.bartender.beer.have");

        } else if (BARTENDER_KEY.equals(withActor.getName()) && "cocktail".equals(use.getName())) {
            startTalking("use.bartender.cocktail");

        } else if (BARTENDER_KEY.equals(withActor.getName()) && "evil-drink".equals(use.getName())) {
            startTalking("use.bartender.evildrink");

        } else if (MUSICGUYS_KEY.equals(withActor.getName()) && ("jar".equals(use.getName()) || "jar-gum".equals(use.getName()))) {
            startTalking("use.emptyjar.party");

        } else if (MUSICGUYS_KEY.equals(withActor.getName()) && "cocktail".equals(use.getName())) {
            startTalking("use.musiguys.cocktail");

        } else if (MUSICGUYS_KEY.equals(withActor.getName()) && "evil-drink".equals(use.getName())) {
            startTalking("use.musiguys.evildrink");

        } else if (CARDMAN_KEY.equals(withActor.getName()) && "evil-drink".equals(use.getName())) {
            startTalking("use.cardman.evildrink");

        } else if (CARDMAN_KEY.equals(withActor.getName()) && "peanut".equals(use.getName())) {
            startTalking("use.cardman.peanut");

        } else if (CARDMAN_KEY.equals(withActor.getName()) && "gumball".equals(use.getName())) {
            startTalking("use.cardman.gumball");

        } else if (RPS_KEY.equals(withActor.getName()) && "cocktail".equals(use.getName())) {
            startTalking("use.rpsdrunk.greendrink");

        } else if (RPS_KEY.equals(withActor.getName()) && "evil-drink".equals(use.getName())) {
            startTalking("use.rpsdrunk.evildrink");

        } else if (RPS_KEY.equals(withActor.getName()) && "peanut".equals(use.getName())) {
            startTalking("use.rpsdrunk.peanuts");

        } else {
            stageEventUse(use, withActor);
        }
    }

    //
    // Events
    //

    private void hitDoor() {
        // The fade is scheduled with a 0.5 delay without waiting for the door animation to finish.
        mKidActor.setSideAnimation("open-door", false, null);
        StageManager.getInstance().changeToStageFade("beethoven.street", 0.5f);
    }

    private void hitBartender() {
        startTalking("hit.bartender");
    }

    private void hitCardman() {
        startTalking("hit.cardman");
    }

    public void showCardmanOptions() {
        showOptionDialog("hit.cardman.options");
    }

    /**
     * While the kid reaches for the cards, the cardman's table is hidden. The cards are moved into
     * "backgroup" (adding an actor to a scene2d group removes it from its old parent), so they
     * draw behind the front layer during the pickup.
     */
    private void hitCards() {
        mPointerState = PointerState.HIDDEN;
        getRoot().findActor(TABLE_CARDMAN_KEY).setVisible(false);
        ((Group) getRoot().findActor("backgroup")).addActor(mCardsActor);

        mKidActor.pickingUpFar(mCardsActor, "cards-group", false, new Vector2(10, -10), new Callback<Void>() {
            @Override
            public void onCallback(Void var) {
                getRoot().findActor(TABLE_CARDMAN_KEY).setVisible(true);

                Backpack.getInstance().add("cards");
                // Saving pick_cards makes createFrontElements skip the cards on later visits.
                GameProgress.saveEvent("pick_cards");
                mPointerState = PointerState.ENABLED;
            }
        });
    }

    private void hitMusicGuys() {
        startTalkingSeq("hit.musicguys", 2);
    }

    /**
     * The pointer stays hidden until the failure path of finishToast or the insight sequence. The
     * dialog and the sitting animation start together. When sitting completes, the camera stops
     * following the kid and, after 3 seconds, pans over 1 second to (4125, 600) before the toast
     * begins.
     */
    private void useJarOnMusicGuys(final String jarName) {
        mPointerState = PointerState.HIDDEN;
        startTalkingSeq("use.mug.musicguys", 2);

        mKidActor.setSideAnimation("sittin-down", true, new Callback<String>() {
            @Override
            public void onCallback(final String str) {

                if ("complete".equals(str)) {
                    chaseCamera(false);

                    Tween.to(cameraData, CameraTweenAccessor.POSITION, 1).delay(3).target(4125, 600).start(mTweenManager)
                            .setCallback(new TweenCallback() {
                                @Override
                                public void onEvent(int type, BaseTween<?> source) {
                                    if (type == COMPLETE) {
                                        makeToast(jarName);
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * Lowers the bar theme to 0.2, and finishToast raises it back to 1 on failure. The music guys
     * report named cues: "first-note" makes Beethoven listen, and "kelvin-note" starts the kid's
     * note animation. That animation's "note-4" event plays the jar, and its "complete" event ends
     * the toast.
     */
    public void makeToast(final String actualJar) {

        AudioPlayer.getInstance().changeMusicVolume("mfx/beethoven/bar_theme", 0.2f, 0.5f);

        mMusicGuys.toast(new Callback<String>() {
            @Override
            public void onCallback(String music) {

                if ("first-note".equals(music)) {
                    mBeethovenActor.hearingNotes();

                } else if ("kelvin-note".equals(music)) {
                    mKidActor.setSideAnimation("note", true, new Callback<String>() {
                        @Override
                        public void onCallback(final String str) {
                            if ("note-4".equals(str)) {
                                playJarNote(actualJar);

                            } else if ("complete".equals(str)) {
                                // Only a half-full jar counts as success. For example, "jar-full"
                                // plays the F#3 sound, calls wrongTone and ends with
                                // finishToast(false).
                                finishToast("jar-half".equals(actualJar));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Maps the jar name to a sound and to Beethoven's reaction. It returns true only for
     * "jar-half"; any other name plays nothing and returns false.
     */
    public boolean playJarNote(String jar) {
        if ("jar-low".equals(jar)) {
            AudioPlayer.getInstance().playSound("sfx/beethoven/note_Bb5");
            mBeethovenActor.wrongTone();

        } else if ("jar-half".equals(jar)) {
            AudioPlayer.getInstance().playSound("sfx/beethoven/note_D");
            mBeethovenActor.rightTone();
            return true;

        } else if ("jar-full".equals(jar)) {
            AudioPlayer.getInstance().playSound("sfx/beethoven/note_F#3");
            mBeethovenActor.wrongTone();
        }
        return false;
    }

    /**
     * On success it starts the insight sequence, which ends the scene. On failure it undoes the
     * camera and pointer changes from useJarOnMusicGuys.
     */
    public void finishToast(final boolean insight) {
        if (insight) {
            showInsightAnimation();

        } else {
            // Failure timing: toastFail runs now, the kid gets up at 1 second, and the camera
            // starts at 1.5 seconds and takes 1 second to return to the kid's x at height 600. At
            // about 2.5 seconds the volume goes back to 1, the wrong-tone dialog starts, the
            // camera follows the kid again and the pointer is enabled.
            mMusicGuys.toastFail();
            addAction(Actions.delay(1, Actions.run(new Runnable() {
                @Override
                public void run() {
                    mKidActor.setSideAnimation("getting-up", true, null);
                }
            })));

            Tween.to(cameraData, CameraTweenAccessor.POSITION, 1).delay(1.5f).target(mKidActor.getX(), 600).start(mTweenManager)
                    .setCallback(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            if (type == COMPLETE) {
                                AudioPlayer.getInstance().changeMusicVolume("mfx/beethoven/bar_theme", 1f, 0.5f);
                                startTalking("dialog.musicguys.wrongtone");
                                chaseCamera(true);
                                mPointerState = PointerState.ENABLED;
                            }
                        }
                    });
        }
    }

    /**
     * The full introduction plays until its dialog is recorded, and every later tap opens the
     * options dialog instead.
     */
    private void hitBeethoven() {
        if (!GameProgress.findDialog("hit.beethoven")) {
            startTalking("hit.beethoven");

        } else {
            showBeethovenOptions();
        }
    }

    public void showBeethovenOptions() {
        showOptionDialog("hit.beethoven.options");
    }

    /**
     * The checks run in priority order: once pick_prescription is recorded, the after-eating line
     * wins even though pick_peanuts is also set. Peanuts can be picked up only while neither event
     * exists.
     */
    private void hitPeanuts() {
        if (GameProgress.findEvent("pick_prescription")) {
            startTalking("hit.peanuts.aftereat");

        } else if (GameProgress.findEvent("pick_peanuts")) {
            startTalking("hit.haveone");

        } else {
            // The dialog and the pickup start together. The pickup is given an empty Image and a
            // zero offset, so only the callback, which adds the item and saves the event, has a
            // lasting effect.
            mPointerState = PointerState.HIDDEN;
            startTalking("hit.peanuts");

            mKidActor.pickingUp(new Image(), true, new Vector2(), new Callback<Void>() {
                @Override
                public void onCallback(Void var) {
                    Backpack.getInstance().add("peanut");
                    GameProgress.saveEvent("pick_peanuts");
                    mPointerState = PointerState.ENABLED;
                }
            });
        }
    }

    private void hitChillGuy() {
        startTalkingSeq("hit.chillguy", 4);
    }

    /**
     * After the chip is won, only a closing line plays. Before was_shot is recorded, a tap plays
     * the introduction dialog. Tapping starts the contest directly only after a lost contest,
     * since analyzeContest saves was_shot when the player loses.
     */
    private void hitRPSGuy() {
        if (GameProgress.findEvent("pick_beer_chip")) {
            startTalking("hit.rpsdrunk.afterwin");

        } else if (!GameProgress.findEvent("was_shot")) {
            startTalking("hit.rpsdrunk");

        } else {
            startRPSContest();
        }
    }

    /**
     * Public so that a dialog event can start the contest. It clears the three results, because
     * playMove uses null to find the next round. The pointer is set to DISABLED rather than HIDDEN
     * for the whole contest.
     */
    public void startRPSContest() {
        firstMove = secondMove = thirdMove = null;
        chaseCamera(false);
        mPointerState = PointerState.DISABLED;

        // Over 1 second, two parallel tweens move camera type 0 to (1900, 550) and camera type 1
        // to 0.75. The options appear only when both finish.
        Tween xTween = Tween.to(cameraData, CameraTweenAccessor.POSITION, 1).target(1900, 550);
        Timeline.createParallel().push(xTween).push(Tween.to(cameraData, CameraTweenAccessor.ZOOM, 1).target(0.75f)).setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (type == COMPLETE) {
                    mKidActor.setSideAnimation("rps-set", false, null);
                    mRpsActor.contestSet();
                    mRpsDrunkActor.contestSet();

                    showOptionDialog("hit.rpsguy", "action.rpsguy.gun", "action.rpsguy.horns");
                }
            }
        }).start(mTweenManager);
    }

    /**
     * Runs the reverse of the opening camera move: type 0 goes back to the kid's x at 600 and type
     * 1 to 1. The result is judged after the move completes.
     */
    public void endRPSContest() {
        mKidActor.setSideAnimation("rps-end", false, null);
        mRpsDrunkActor.contestEnd();

        Tween xTween = Tween.to(cameraData, CameraTweenAccessor.POSITION, 1).target(mKidActor.getX(), 600);
        Timeline.createParallel().push(xTween).push(Tween.to(cameraData, CameraTweenAccessor.ZOOM, 1).target(1f)).setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (type == COMPLETE) {
                    analyzeContest();
                }
            }
        }).start(mTweenManager);
    }

    /**
     * thirdMove is unboxed here, so it must be set. playMove schedules endRPSContest only after
     * filling it. The first two rounds never affect the result.
     */
    public void analyzeContest() {
        if (thirdMove) {
            startTalking("dialog.rpsguy.win");

        } else {
            GameProgress.saveEvent("was_shot");

            // One of the two first-loss dialogs plays, chosen by give_crystall_ball. After either
            // one has been heard, every later loss plays "loseagain".
            if (!GameProgress.findDialog("dialog.rpsguy.lose.noball") && !GameProgress.findDialog("dialog.rpsguy.lose.ball")) {
                if (!GameProgress.findEvent("give_crystall_ball")) {
                    startTalking("dialog.rpsguy.lose.noball");

                } else {
                    startTalking("dialog.rpsguy.lose.ball");
                }
            } else {
                startTalking("dialog.rpsguy.loseagain");
            }
        }

        // The camera and the pointer are restored whatever the result, after the result dialog has
        // started.
        chaseCamera(true);
        mPointerState = PointerState.ENABLED;
    }

    /**
     * Fills the first empty result slot. Example: in round 1 the player picks ROCK and the
     * opponent is drawn from PAPER and SCISSORS. If PAPER comes up, firstMove is false. In round 2
     * userWin is true, so SCISSORS meets PAPER and secondMove is true. With classic moves, round 2
     * always ends the opposite way to round 1, which leaves the score even before round 3.
     */
    private void playMove(final RPSMOVE move) {
        cancelOptionLoop();

        if (firstMove == null) {
            RPSMOVE opp = getOpponentMove(move, null);
            Boolean win = hasUserWin(move, opp);
            firstMove = win;
            mRpsActor.play(opp.name().toLowerCase(Locale.ROOT));

        } else if (secondMove == null) {
            RPSMOVE opp = getOpponentMove(move, (firstMove) ? false : true);
            Boolean win = hasUserWin(move, opp);
            secondMove = win;
            mRpsActor.play(opp.name().toLowerCase(Locale.ROOT));

        } else if (thirdMove == null) {
            // In round 3 the player wins only with GUN or HORNS. A losing move makes the opponent
            // play its winning animation with the special counter move.
            thirdMove = (move == RPSMOVE.GUN || move == RPSMOVE.HORNS) ? true : false;
            RPSMOVE opp = getOpponentSpecialMove(move);
            if (!thirdMove) {
                mRpsActor.playWin(opp.name().toLowerCase(Locale.ROOT));
            } else {
                mRpsActor.playLose(opp.name().toLowerCase(Locale.ROOT));
            }
        }

        String moveAnim = move.name().toLowerCase(Locale.ROOT);
        mKidActor.setSideAnimation("rps-" + moveAnim, false, new Callback<String>() {
            @Override
            public void onCallback(final String animationName) {

                // Only the "complete" event of the kid's move animation moves the contest on.
                if (!"complete".equals(animationName)) return;

                // thirdMove is checked first because after round 3 all three slots are set. After
                // round 3 the score is shown and the contest ends 3 seconds later.
                if (thirdMove != null) {
                    mRpsDrunkActor.scoreThird(thirdMove);
                    addAction(Actions.delay(3, Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            endRPSContest();
                        }
                    })));

                } else if (secondMove != null) {
                    mRpsDrunkActor.scoreSecond(secondMove);

                    // Once read_rps_flyer is recorded, the round-2 options dialog gets only its
                    // key. Otherwise, and after round 1, the two action keys are passed as well.
                    if (GameProgress.findEvent("read_rps_flyer")) {
                        showOptionDialog("hit.rpsguy");
                    } else {
                        showOptionDialog("hit.rpsguy", "action.rpsguy.gun", "action.rpsguy.horns");
                    }
                } else {
                    mRpsDrunkActor.scoreFirst(firstMove);
                    showOptionDialog("hit.rpsguy", "action.rpsguy.gun", "action.rpsguy.horns");
                }
            }
        });

        // The rps-static animation is queued after the move only in rounds 1 and 2. After round 3
        // the kid plays "rps-end" from endRPSContest instead.
        if (thirdMove == null) {
            mKidActor.addSideAnimation("rps-static", false, 3);
        }
    }

    /**
     * With no forced result, the player's move is removed and a random move is drawn, so rounds 1
     * and 2 can never tie. With a forced result, the move that loses or wins against the player's
     * move is returned, and GUN and HORNS fall into the last branch.
     */
    private RPSMOVE getOpponentMove(RPSMOVE userMove, Boolean userWin) {
        if (userWin == null) {
            Array<RPSMOVE> moves = new Array<>();
            moves.addAll(RPSMOVE.ROCK, RPSMOVE.PAPER, RPSMOVE.SCISSORS);
            moves.removeValue(userMove, true);
            // MathUtils.random(int) includes both ends. After a removal the index is 0 or 1; if
            // the move was GUN or HORNS nothing is removed, so the index runs from 0 to 2.
            return moves.get(MathUtils.random(moves.size - 1));

        } else {
            if (userWin) {
                if (userMove == RPSMOVE.PAPER) {
                    return RPSMOVE.ROCK;
                } else if (userMove == RPSMOVE.ROCK) {
                    return RPSMOVE.SCISSORS;
                } else {
                    return RPSMOVE.PAPER;
                }
            } else {
                if (userMove == RPSMOVE.PAPER) {
                    return RPSMOVE.SCISSORS;
                } else if (userMove == RPSMOVE.ROCK) {
                    return RPSMOVE.PAPER;
                } else {
                    return RPSMOVE.ROCK;
                }
            }
        }
    }

    /**
     * The opponent answers all classic moves and HORNS with GUN. Only GUN gets a random classic
     * move back.
     */
    private RPSMOVE getOpponentSpecialMove(RPSMOVE userMove) {
        if (userMove == RPSMOVE.ROCK || userMove == RPSMOVE.PAPER || userMove == RPSMOVE.SCISSORS) {
            return RPSMOVE.GUN;

        } else if (userMove == RPSMOVE.HORNS) {
            return RPSMOVE.GUN;

        } else {
            Array<RPSMOVE> moves = new Array<>();
            moves.addAll(RPSMOVE.ROCK, RPSMOVE.PAPER, RPSMOVE.SCISSORS);
            return moves.get(MathUtils.random(moves.size - 1));
        }
    }

    /**
     * Only the three classic winning pairs count as wins, so any pair that includes GUN or HORNS
     * returns false.
     */
    private boolean hasUserWin(RPSMOVE userMove, RPSMOVE oppMove) {
        return (userMove == RPSMOVE.PAPER && oppMove == RPSMOVE.ROCK) || (userMove == RPSMOVE.ROCK && oppMove == RPSMOVE.SCISSORS) || (userMove == RPSMOVE.SCISSORS && oppMove == RPSMOVE.PAPER);
    }

    /**
     * These wrappers have no arguments so that dialog events can reach playMove through
     * reflection.
     */
    public void playRock() {
        playMove(RPSMOVE.ROCK);
    }

    public void playPaper() {
        playMove(RPSMOVE.PAPER);
    }

    public void playScissors() {
        playMove(RPSMOVE.SCISSORS);
    }

    public void playGun() {
        playMove(RPSMOVE.GUN);
    }

    public void playHorns() {
        playMove(RPSMOVE.HORNS);
    }


    public void rpsGrunt() {
        mRpsActor.grunt();
    }

    /**
     * Walks the kid to (2240, 320). The drunk hands over the chip, and after 0.75 seconds the kid
     * picks it up. Saving pick_beer_chip switches hitRPSGuy to the closing line.
     */
    public void winBeerChip() {
        mPointerState = PointerState.HIDDEN;
        moveKelvinTo(2240, 320, new Callback<Void>() {
            @Override
            public void onCallback(Void var) {
                mRpsDrunkActor.giveChip();
                mKidActor.setSideAnimation("static", false, null);

                addAction(Actions.delay(0.75f, Actions.run(new Runnable() {
                    @Override
                    public void run() {

                        mKidActor.pickingUp(new Image(), false, new Callback<Void>() {
                            @Override
                            public void onCallback(Void var) {
                                Backpack.getInstance().add("beer-chip");
                                GameProgress.saveEvent("pick_beer_chip");
                                mPointerState = PointerState.ENABLED;
                            }
                        });
                    }
                })));
            }
        });
    }

    /**
     * Creates the drink skeleton on the stage root at (906, 521), orders it relative to the
     * counter, and adds it to the dispose list. The name "drink" is what pickUpBeer searches for
     * later.
     */
    private SpineActor createDrinksActor() {
        SpineActor drinks = new SpineActor("spine/beethoven/drinks.skel", "static", 0.36f, true, AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bartender.atlas"));
        drinks.setName("drink");
        drinks.setPosition(906, 521);
        addActor(drinks);
        mDisposeList.add(drinks);

        Image counter = (Image) getRoot().findActor("counter");
        drinks.setZIndex(counter.getZIndex() + 1);
        return drinks;
    }

    /**
     * Builds the list of option keys passed to the coins dialog from progress. On a fresh game it
     * is greendrink.have, greendrink.another, evildrink.have and beer.have. The Array is typed
     * with String.class so that toArray() returns a String[] and not an Object[].
     */
    public void useCoinsOnBartender() {
        Array<String> options = new Array<>(String.class);

        // The green-drink pair depends on whether a cocktail is currently held or empty_cocktail
        // is recorded, and in the first branch also on pick_cocktail.
        if (!Backpack.getInstance().contains("cocktail") && !GameProgress.findEvent("empty_cocktail")) {
            if (GameProgress.findEvent("pick_cocktail")) {
                options.addAll("dialog.bartender.greendrink", "dialog.bartender.greendrink.have");
            } else {
                options.addAll("dialog.bartender.greendrink.have", "dialog.bartender.greendrink.another");
            }
        } else {
            options.addAll("dialog.bartender.greendrink", "dialog.bartender.greendrink.another");
        }

        if (GameProgress.findEvent("pick_evildrink")) {
            options.add("dialog.bartender.evildrink");
        } else {
            options.add("dialog.bartender.evildrink.have");
        }

        if (GameProgress.findEvent("give_beer_chip")) {
            options.add("dialog.bartender.beer");
        } else {
            options.add("dialog.bartender.beer.have");
        }
        showOptionDialog("use.coins.bartender", options.toArray());
    }

    /**
     * When the kid's "pick-off" event fires, the bartender takes the item and the kid pauses for
     * 1.5 seconds. The pointer is enabled again when the giving animation completes.
     */
    public void giveToBartender() {
        mPointerState = PointerState.HIDDEN;
        mKidActor.setSideAnimation("giving", false, new Callback<String>() {
            @Override
            public void onCallback(String animName) {
                if ("pick-off".equals(animName)) {
                    mBartenderActor.receiving();
                    mKidActor.setPause(true);

                    addAction(Actions.sequence(Actions.delay(1.5f), Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            mKidActor.setPause(false);
                        }
                    })));

                } else if ("complete".equals(animName)) {
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    /**
     * The same hand-over as giveToBartender, but the pause is 1 second, it then calls
     * giveGreenDrink, and it does not enable the pointer, which giveGreenDrink does after the
     * pickup.
     */
    public void buyCocktail() {
        mPointerState = PointerState.HIDDEN;
        cancelOptionLoop();

        mKidActor.setSideAnimation("giving", false, new Callback<String>() {
            @Override
            public void onCallback(String animName) {
                if ("pick-off".equals(animName)) {
                    mBartenderActor.receiving();
                    mKidActor.setPause(true);

                    addAction(Actions.sequence(Actions.delay(1), Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            mKidActor.setPause(false);
                            giveGreenDrink();
                        }
                    })));
                }
            }
        });
    }

    /**
     * The drink actor appears when the bartender starts serving. When the serving animation
     * completes, the drink switches to its "drink" animation and the kid picks it up at offset
     * (-80, -30). Only then are the cocktail and pick_cocktail recorded.
     */
    public void giveGreenDrink() {
        final SpineActor drinks = createDrinksActor();

        mBartenderActor.giveDrink("give-drink", new Callback<String>() {
            @Override
            public void onCallback(String animName) {
                if ("complete".equals(animName)) {
                    mBartenderActor.doIdle();
                    drinks.setAnimation("drink", true);

                    mKidActor.pickingUp(drinks, false, new Vector2(-80, -30), new Callback<Void>() {
                        @Override
                        public void onCallback(Void var) {
                            Backpack.getInstance().add("cocktail");
                            GameProgress.saveEvent("pick_cocktail");
                            mPointerState = PointerState.ENABLED;
                        }
                    });
                }
            }
        });
    }

    private void usePrescriptionOnBartender() {
        // The flag is set before the dialog starts, so that cancelling any bartender line in it
        // clears the flag again.
        mDontSkipDisclaimer = true;
        startTalking("use.bartender.prescription");
    }

    /**
     * The achievement is checked when the drink is served, using the flag as it stands after the
     * prescription dialog. The pickup swaps the prescription for "evil-drink" in the backpack and
     * records pick_evildrink.
     */
    public void giveEvilDrink() {
        mPointerState = PointerState.HIDDEN;
        final SpineActor drinks = createDrinksActor();

        if (mDontSkipDisclaimer) {
            GameProgress.saveAchievement(AchievementManager.Achivements.READ_DISCLAIMERS);
        }
        mBartenderActor.giveDrink("give-drink-evil", new Callback<String>() {
            @Override
            public void onCallback(String animName) {
                if ("complete".equals(animName)) {
                    mBartenderActor.doIdle();
                    drinks.setAnimation("drink-evil", true);

                    mKidActor.pickingUp(drinks, false, new Vector2(-80, -30), new Callback<Void>() {
                        @Override
                        public void onCallback(Void var) {
                            Backpack.getInstance().remove("prescription");
                            Backpack.getInstance().add("evil-drink");
                            GameProgress.saveEvent("pick_evildrink");
                            mPointerState = PointerState.ENABLED;
                        }
                    });
                }
            }
        });
    }

    private void useBeerChipOnBartender() {
        startTalking("use.bartender.beerchip");
    }

    /**
     * The beer jar stays on the counter with its "jar-2" animation and the pointer is enabled
     * without any pickup. pickUpBeer must run afterwards to collect it.
     */
    public void giveBeer() {
        mPointerState = PointerState.HIDDEN;
        final SpineActor drinks = createDrinksActor();

        mBartenderActor.giveDrink("give-jar", new Callback<String>() {
            @Override
            public void onCallback(String animName) {
                if ("complete".equals(animName)) {
                    mBartenderActor.doIdle();
                    drinks.setAnimation("jar-2", true);

                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    /**
     * Finds the actor named "drink" that giveBeer left on the counter, so giveBeer must run first.
     * The pickup trades the chip for a jar and records give_beer_chip.
     */
    public void pickUpBeer() {
        mPointerState = PointerState.HIDDEN;
        Actor drinks = getRoot().findActor("drink");

        mKidActor.pickingUp(drinks, false, new Vector2(-80, -30), new Callback<Void>() {
            @Override
            public void onCallback(Void var) {
                Backpack.getInstance().remove("beer-chip");
                Backpack.getInstance().add("jar");
                GameProgress.saveEvent("give_beer_chip");
                mPointerState = PointerState.ENABLED;
            }
        });
    }

    /**
     * Until the cardman's drink dialog has been heard, the item is refused. Otherwise a drink
     * image is drawn just above the cardman while the kid hands it over.
     */
    private void useCocktailOnCardman() {
        if (!GameProgress.findDialog("dialog.cardman.drink")) {
            startTalking("use.cardman.drink.nodeal");

        } else {
            mPointerState = PointerState.HIDDEN;
            final Image drink = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/objects_beethoven.atlas").findRegion("bartender-drink"));
            drink.setTouchable(Touchable.disabled);
            addActor(drink);
            drink.setZIndex(mCardmanActor.getZIndex() + 1);

            mKidActor.give(drink, true, new Vector2(20, -10), new Callback<Void>() {
                @Override
                public void onCallback(Void var) {

                    mCardmanActor.drinkCocktail("drink-martini", new Callback<String>() {
                        @Override
                        public void onCallback(String animation) {
                            // At the cardman's "pick-drink" event the image is removed, the item
                            // is spent, give_cocktail is saved and the kid is unpaused. The
                            // closing dialog and the pointer wait for the animation to complete.
                            if ("pick-drink".equals(animation)) {
                                drink.remove();
                                Backpack.getInstance().remove("cocktail");
                                GameProgress.saveEvent("give_cocktail");
                                mKidActor.setPause(false);
                            } else if ("complete".equals(animation)) {
                                startTalking("use.cardman.drink");
                                mPointerState = PointerState.ENABLED;
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Checks the same dialog gate as the cocktail. Past it, the dialog runs instead of an
     * immediate hand-over, and cardmanTakesEvilDrink is public so that this dialog can reach it.
     */
    private void useEvilDrinkOnCardman() {
        if (!GameProgress.findDialog("dialog.cardman.drink")) {
            startTalking("use.cardman.drink.nodeal");

        } else {
            startTalking("use.cardman.evilcocktail");
        }
    }

    public void cardmanTakesEvilDrink() {
        mPointerState = PointerState.HIDDEN;
        final Image drink = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/objects_beethoven.atlas").findRegion("bartender-drink-evil"));
        drink.setTouchable(Touchable.disabled);
        addActor(drink);
        drink.setZIndex(mCardmanActor.getZIndex() + 1);

        mKidActor.give(drink, true, new Vector2(20, -10), new Callback<Void>() {
            @Override
            public void onCallback(Void var) {
                // The cardman stops taking taps. The cards switch to the state that
                // createFrontElements builds after give_evildrink: "static-2" and touchable.
                mCardmanActor.setTouchable(Touchable.disabled);

                mCardmanActor.drinkCocktail("drink-poison", new Callback<String>() {
                    @Override
                    public void onCallback(String animation) {
                        if ("pick-drink".equals(animation)) {
                            drink.remove();
                            Backpack.getInstance().remove("cocktail-evil");
                            GameProgress.saveEvent("give_evildrink");
                            mKidActor.setPause(false);
                        } else if ("complete".equals(animation)) {
                            mPointerState = PointerState.ENABLED;
                        }
                    }
                });
                mCardsActor.setAnimation("drink-poison", false);
                mCardsActor.addAnimation("static-2", false, 0);
                mCardsActor.setTouchable(Touchable.enabled);
            }
        });
    }

    /**
     * Keeps the pointer hidden until the kid's bracer animation completes. Then Lise is shown in
     * the HUD and the bar introduction dialog starts.
     */
    private void showBarCommunication() {
        mPointerState = PointerState.HIDDEN;

        mKidActor.talkOnBracer(new Callback<String>() {
            @Override
            public void onCallback(String animation) {
                if ("complete".equals(animation)) {
                    HUDStage.getInstance().turnOnLise(1000, 100);
                    startTalking("kelvin.lise.bar");
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    /**
     * Records the ending and unlocks chapter 1 before anything plays. The music switches to the
     * insight track while the bar tracks fade out over 5 seconds, and over 10 seconds the camera
     * moves to (4700, 0) while type 1 goes to 0.75.
     */
    private void showInsightAnimation() {
        // Salvamos los datos
        GameProgress.saveEvent("show_end");
        GameProgress.saveUnlockedChapter(1);

        // Audio
        AudioPlayer player = AudioPlayer.getInstance();
        player.playMusic("mfx/beethoven/insight", false);
        player.stopMusic("mfx/beethoven/bar_theme", 5f);
        player.stopMusic("mfx/beethoven/amb_bar", 5f);

        Tween xTween = Tween.to(cameraData, CameraTweenAccessor.POSITION, 10).target(4700, 0);
        Timeline.createParallel().push(xTween).push(Tween.to(cameraData, CameraTweenAccessor.ZOOM, 10).target(0.75f)).start(mTweenManager);

        // The timing runs on the HUD stage: at 10 seconds the insight skeleton is added to the HUD
        // under the name "remove", and 20 seconds later the screen fades. The fade callback finds
        // that actor by name, removes it, and then changes to the street.
        HUDStage.getInstance().addAction(Actions.sequence(Actions.delay(10), Actions.run(new Runnable() {
            @Override
            public void run() {
                SpineActor insight = new SpineActor("spine/beethoven/beethoven-insight.skel", "writing", 1, true, AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/beethoven-insight_1.atlas"), AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/beethoven-insight_2.atlas"));
                insight.setName("remove");
                insight.setPosition(getWidth() / 2f, 0);
                HUDStage.getInstance().addActor(insight);
                mDisposeList.add(insight);
            }
        }), Actions.delay(20), Actions.run(new Runnable() {
            @Override
            public void run() {
                HUDStage.getInstance().makeFadeScreen(0.5f, new Callback<Void>() {
                    @Override
                    public void onCallback(Void var) {
                        HUDStage.getInstance().getRoot().findActor("remove").remove();
                        postChangeToStage("beethoven.street");
                    }
                });
            }
        })));
    }
}
