/*
 * Runs the theater scene of the Beethoven chapter. It builds three background pieces side by side,
 * a named group of invisible hit zones, images and character actors, a group holding the kid, and
 * a foreground group, then reacts to taps, item use and dialog lines. Saved GameProgress events
 * decide at build time and on each show which pieces exist, are visible or can be touched. For
 * example, until "turn_on_lamp" a dark overlay covers the storage area and its props ignore taps,
 * and useCandleLight reverses all of that. A dialog line can name a public no-argument method of
 * this class, and the talk callback calls it by reflection, which is why the event methods further
 * down are public.
 */
package com.tordevia.stranger.stages.beethoven;

import com.badlogic.gdx.graphics.Color;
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
import com.tordevia.stranger.ui.beethoven.ChatguyActor;
import com.tordevia.stranger.ui.beethoven.DoctorActor;
import com.tordevia.stranger.ui.beethoven.GentlemanActor;
import com.tordevia.stranger.ui.beethoven.HeavyActor;
import com.tordevia.stranger.ui.beethoven.JoachimActor;
import com.tordevia.stranger.ui.beethoven.LadyActor;
import com.tordevia.stranger.ui.beethoven.LadyBActor;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class TheaterStage extends BeethovenStage {

    /**
     * Actor names, looked up with findActor and matched in eventHit and eventUse; HEAVY_KEY and
     * DOCTOR_KEY also serve as speaker ids in the talk callbacks.
     */
    private static final String STORAGE_KEY = "overstorage";
    private static final String SPITTOON_KEY = "spittoon";
    private static final String MASK_KEY = "mask";
    private static final String RPSPAPER_KEY = "rps_paper";
    private static final String CLOWN_KEY = "clown";
    private static final String CLOSET_KEY = "closet";
    private static final String ROPE_KEY = "rope";
    private static final String DUMMY_KEY = "dummy";
    private static final String STICK_KEY = "stick";
    private static final String HIGHCLASSZONE_KEY = "highclasszone";
    private static final String CONCERTGOERS_KEY = "concertgoers";
    private static final String COBRAZONE_KEY = "cobrazone";
    private static final String PURSE_STAND_KEY = "purse_stand";
    private static final String PURSE_FALL_KEY = "purse_fall";
    private static final String PEOPLE_KEY = "people";
    private static final String MOP_KEY = "mop";
    private static final String VIOLINIST_KEY = "violinist";
    private static final String HEAVY_KEY = "heavy";
    private static final String DOCTOR_KEY = "doctor";
    private static final String PURSE_KEY = "purse";
    private static final String LAMP_KEY = "lamp";
    private static final String BOARD_KEY = "board";
    /**
     * Names the dark overlay, which exists only while "turn_on_lamp" is not saved, so every lookup
     * of it may return null.
     */
    private static final String LIGHTOFF_KEY = "lightoff";
    /**
     * Names the square hit zone that createTicket adds beside the ticket, so the zone and
     * TICKET_KEY are always created together.
     */
    private static final String TICKETZONE_KEY = "ticketzone";
    private static final String TICKET_KEY = "ticket";

    /**
     * Animated violinist body; the tappable area is the separate VIOLINIST_KEY actor laid over it,
     * and onShow hides both after "into_bar".
     */
    private SpineActor mViolinistActor;

    /**
     * mTicketActor is null until createTicket runs, which happens at build time only when the
     * cobra was used and the ticket not yet picked. Otherwise it happens in throwTicket.
     * mCobraActor stays null until useCobraOnPeople.
     */
    public SpineActor mCobraActor;
    public LadyActor mLadyActor;
    public GentlemanActor mGentlemanActor;
    public HeavyActor mHeavyActor;
    public SpineActor mTicketActor;
    public DoctorActor mDoctorActor;
    public ChatguyActor mChatguyActor;
    public LadyBActor mLadyBActor;
    public JoachimActor mJoachimActor;

    /**
     * Dark tint that act blends into the kid's colour while he stands on the unlit left part of
     * the map.
     */
    private Color inTheDarkColor = new Color(0.19f, 0.21f, 0.24f, 1);


    /**
     * Each create step adds its own group to the stage, so call order is draw order: background,
     * back elements, the kid's group, then overlays. createKelvin runs before createElements,
     * which puts mKidActor into a group.
     */
    public TheaterStage() {
        super("beethoven.theater", "maps/map_beethoven_theater.png",
                "maps/map_beethoven_theater_shadow.png",
                "maps/map_beethoven_theater_exits.png");

        mMapScales.put(120f, 0.75f);
        mMapScales.put(62f, 0.55f);
        mMapScales.put(43f, 0.45f);
        mMapScales.put(0f, 0.45f);

        // The red zone of the exits map carries a target name, a point and an animation name;
        // eventExitZone itself switches to "beethoven.lobby" when red is reached.
        mExitData.put(ColorZone.RED, new ZoneData("stage.lobby",
                new Vector2(3300, 200), "walk_right"));

        createKelvin(2500, 200);
        createBackground();
        createElements();
        createOvers();
        createTalkCallbacks();
    }

    private void createBackground() {
        Group bkgGrp = new Group();
        bkgGrp.setTouchable(Touchable.disabled);

        // Every background piece is doubled on mobile, and the stage width below follows from the
        // scaled sizes.
        float scale = (!Tools.isMobile() ? 1f : 2f);

        TextureAtlas atlas1 = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_theater_1.atlas");
        Image bkg1 = new Image(atlas1.findRegion("bkg_theater-1"));
        bkg1.setSize(bkg1.getWidth() * scale, bkg1.getHeight() * scale);
        bkgGrp.addActor(bkg1);

        TextureAtlas atlas2 = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_theater_2.atlas");
        Image bkg2 = new Image(atlas2.findRegion("bkg_theater-2"));
        bkg2.setSize(bkg2.getWidth() * scale, bkg2.getHeight() * scale);
        // Each piece starts at the right edge of the one before it. With pieces 2048 wide at scale
        // 1, bkg2 starts at 2048, bkg3 at 4096, and the stage width becomes 6144.
        bkg2.setPosition(bkg1.getRight(), 0);
        bkgGrp.addActor(bkg2);

        TextureAtlas atlas3 = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_theater_3.atlas");
        Image bkg3 = new Image(atlas3.findRegion("bkg_theater-3"));
        bkg3.setSize(bkg3.getWidth() * scale, bkg3.getHeight() * scale);
        bkg3.setPosition(bkg2.getRight(), 0);
        bkgGrp.addActor(bkg3);

        // The unlit overlay has no position set, so it sits at 0,0 over the first piece. Because
        // it is added last, it draws above all three.
        if (!GameProgress.findEvent("turn_on_lamp")) {
            TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_theater_1_lightoff.atlas");
            Image bkgDark = new Image(atlas.findRegion("bkg_theater-1-lightoff"));
            bkgDark.setSize(bkgDark.getWidth() * scale, bkgDark.getHeight() * scale);
            bkgDark.setName(LIGHTOFF_KEY);
            bkgGrp.addActor(bkgDark);
        }

        setStageWidth(bkg3.getRight());
        addActor(bkgGrp);
    }

    /**
     * Hit zones here are plain Actors with bounds and no drawing. Their UserData holds hit
     * destinies, a point per key: "hit" for taps, or an item name for using that item. Both
     * argument orders of addHitDestiny appear. Children added later draw above earlier ones, which
     * sets the layering of people, purse and overlays.
     */
    private void createBackElements() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/theater_elements.atlas");
        TextureAtlas violinAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/violinist.atlas");
        Group backElements = new Group();
        // useCobraOnPeople and throwTicket find this group by name to add the cobra and the ticket
        // later.
        backElements.setName("backgroup");

        UserData userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(840, 439));
        // The second destiny is keyed by the item name "candle-light", the same name eventUse
        // checks before calling useCandleLight.
        userData.addHitDestiny("candle-light", new Vector2(990, 439));

        Actor lampActor = new Actor();
        lampActor.setName(LAMP_KEY);
        lampActor.setBounds(940, 489, 125, 273);
        lampActor.setUserObject(userData);
        backElements.addActor(lampActor);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(950, 400));

        Actor ropeActor = new Actor();
        ropeActor.setName(ROPE_KEY);
        ropeActor.setBounds(737, 876, 187, 177);
        ropeActor.setUserObject(userData);
        backElements.addActor(ropeActor);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(900, 500));

        Actor clownActor = new Actor();
        clownActor.setName(CLOWN_KEY);
        clownActor.setBounds(479, 622, 111, 296);
        clownActor.setUserObject(userData);
        backElements.addActor(clownActor);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(1000, 400));

        Actor dummyActor = new Actor();
        dummyActor.setName(DUMMY_KEY);
        dummyActor.setBounds(1076, 623, 101, 204);
        dummyActor.setUserObject(userData);
        backElements.addActor(dummyActor);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(1100, 400));

        Actor closetActor = new Actor();
        closetActor.setName(CLOSET_KEY);
        closetActor.setBounds(1180, 395, 137, 442);
        closetActor.setUserObject(userData);
        backElements.addActor(closetActor);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(1100, 400));

        Actor maskActor = new Actor();
        maskActor.setName(MASK_KEY);
        maskActor.setBounds(1242, 952, 169, 140);
        maskActor.setUserObject(userData);
        backElements.addActor(maskActor);

        // The stick image is built only while "pick_stick" is unsaved, so a STICK_KEY lookup can
        // return null once it has been picked.
        if (!GameProgress.findEvent("pick_stick")) {
            TextureAtlas.AtlasRegion stickRegion = textureAtlas.findRegion("theater_flutefake");
            userData = new UserData();
            userData.addHitDestiny("hit", new Vector2(825, 420));

            Image stickImage = new Image(stickRegion);
            stickImage.setName(STICK_KEY);
            // Atlas region offsets are used as the position, so each cut-out lands where it sat in
            // the full scene.
            stickImage.setPosition(stickRegion.offsetX, stickRegion.offsetY);
            stickImage.setUserObject(userData);
            backElements.addActor(stickImage);
        }

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(1263, 232));

        Actor mopActor = new Actor();
        mopActor.setName(MOP_KEY);
        mopActor.setBounds(1363, 332, 117, 340);
        mopActor.setUserObject(userData);
        backElements.addActor(mopActor);

        mViolinistActor = new SpineActor("spine/beethoven/violinist.skel", "idle-1",
                0.1f, true, violinAtlas);
        mViolinistActor.setPosition(2585, 685);
        backElements.addActor(mViolinistActor);

        mLadyActor = new LadyActor();
        backElements.addActor(mLadyActor);

        mGentlemanActor = new GentlemanActor();
        backElements.addActor(mGentlemanActor);

        userData = new UserData();
        userData.addHitDestiny(new Vector2(2750, 380), "hit");
        // The "cobra" point 3310,400 is shared by heavy, purse, high-class zone and cobra zone,
        // the same four targets eventUse accepts for the cobra.
        userData.addHitDestiny(new Vector2(3310, 400), "cobra");

        mHeavyActor = new HeavyActor();
        mHeavyActor.setName(HEAVY_KEY);
        mHeavyActor.setUserObject(userData);
        backElements.addActor(mHeavyActor);

        TextureAtlas.AtlasRegion pursestandRegion = textureAtlas.findRegion("theater_pursestand");
        Image pursestandImage = new Image(pursestandRegion);
        pursestandImage.setName(PURSE_STAND_KEY);
        pursestandImage.setPosition(pursestandRegion.offsetX, pursestandRegion.offsetY);
        // Both purse images ignore taps, which fall through to the purse zone below. The fallen
        // purse stays hidden until the cobra has been used.
        pursestandImage.setTouchable(Touchable.disabled);
        backElements.addActor(pursestandImage);

        TextureAtlas.AtlasRegion pursefallRegion = textureAtlas.findRegion("theater_pursefall");
        Image pursefallImage = new Image(pursefallRegion);
        pursefallImage.setName(PURSE_FALL_KEY);
        pursefallImage.setPosition(pursefallRegion.offsetX, pursefallRegion.offsetY);
        pursefallImage.setTouchable(Touchable.disabled);
        pursefallImage.setVisible(false);
        backElements.addActor(pursefallImage);

        TextureAtlas.AtlasRegion peopleRegion = textureAtlas.findRegion("theater_overpeople");
        Image peopleImage = new Image(peopleRegion);
        peopleImage.setName(PEOPLE_KEY);
        peopleImage.setPosition(peopleRegion.offsetX, peopleRegion.offsetY);
        peopleImage.setTouchable(Touchable.disabled);
        backElements.addActor(peopleImage);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(2700, 400));
        userData.addHitDestiny(new Vector2(3310, 400), "cobra");

        Actor purseActor = new Actor();
        purseActor.setName(PURSE_KEY);
        purseActor.setBounds(2450, 525, 200, 150);
        purseActor.setUserObject(userData);
        backElements.addActor(purseActor);

        userData = new UserData();
        userData.addHitDestiny(new Vector2(2600, 350), "hit");
        userData.addHitDestiny(new Vector2(3310, 400), "cobra");

        Actor highclasszoneActor = new Actor();
        highclasszoneActor.setName(HIGHCLASSZONE_KEY);
        highclasszoneActor.setBounds(2135, 536, 310, 280);
        highclasszoneActor.setUserObject(userData);
        backElements.addActor(highclasszoneActor);

        // This rebuilds the fallen ticket when the cobra scene already happened in an earlier
        // session but the ticket was never picked up.
        if (GameProgress.findEvent("use_cobra") &&
                !GameProgress.findEvent("pick_ticket_clothes")) {
            mTicketActor = createTicket(backElements);
        }

        userData = new UserData();
        userData.addHitDestiny(new Vector2(2750, 350), "hit");

        Actor violinistActor = new Actor();
        violinistActor.setName(VIOLINIST_KEY);
        violinistActor.setBounds(2525, 680, 125, 140);
        violinistActor.setUserObject(userData);
        backElements.addActor(violinistActor);

        userData = new UserData();
        userData.addHitDestiny(new Vector2(3000, 350), "hit");
        userData.addHitDestiny(new Vector2(3310, 400), "cobra");

        Actor cobrazoneActor = new Actor();
        cobrazoneActor.setName(COBRAZONE_KEY);
        cobrazoneActor.setBounds(3045, 428, 328, 196);
        cobrazoneActor.setUserObject(userData);
        backElements.addActor(cobrazoneActor);

        userData = new UserData();
        userData.addHitDestiny(new Vector2(2350, 350), "hit");
        // The "cocktail" destiny matches the item that eventUse routes to useCocktailOnSpittoon.
        userData.addHitDestiny(new Vector2(2165, 320), "cocktail");

        Actor spittoonActor = new Actor();
        spittoonActor.setName(SPITTOON_KEY);
        spittoonActor.setBounds(2103, 380, 128, 115);
        spittoonActor.setUserObject(userData);
        backElements.addActor(spittoonActor);

        userData = new UserData();
        userData.addHitDestiny(new Vector2(2200, 300), "hit");

        TextureAtlas.AtlasRegion boardRegion = textureAtlas.findRegion("theater_board");
        Image boardImage = new Image(boardRegion);
        boardImage.setName(BOARD_KEY);
        boardImage.setPosition(boardRegion.offsetX, boardRegion.offsetY);
        boardImage.setUserObject(userData);
        backElements.addActor(boardImage);

        // The paper is not touchable and only exists until "pick_rpsflyer". It is taken through a
        // tap on the board, and hitBoard handles its absence.
        if (!GameProgress.findEvent("pick_rpsflyer")) {
            userData = new UserData();
            userData.addHitDestiny("hit", new Vector2(2190, 320));

            TextureAtlas.AtlasRegion rpspaperRegion = textureAtlas.findRegion("theater_rpspaper");
            Image rpspaperImage = new Image(rpspaperRegion);
            rpspaperImage.setName(RPSPAPER_KEY);
            rpspaperImage.setPosition(rpspaperRegion.offsetX, rpspaperRegion.offsetY);
            rpspaperImage.setTouchable(Touchable.disabled);
            rpspaperImage.setUserObject(userData);
            backElements.addActor(rpspaperImage);
        }

        // An unnamed cover image added after the paper, so it draws above it.
        TextureAtlas.AtlasRegion rpsoverRegion = textureAtlas.findRegion("theater_rpsover");
        Image rpsoverImage = new Image(rpsoverRegion);
        rpsoverImage.setPosition(rpsoverRegion.offsetX, rpsoverRegion.offsetY);
        rpsoverImage.setTouchable(Touchable.disabled);
        backElements.addActor(rpsoverImage);

        mLadyBActor = new LadyBActor();
        backElements.addActor(mLadyBActor);

        mJoachimActor = new JoachimActor();
        backElements.addActor(mJoachimActor);

        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(2200, 120));

        // The 530 by 530 concert-goers zone is hidden by onShow until "into_bar" is saved.
        Actor concertGoersActor = new Actor();
        concertGoersActor.setName(CONCERTGOERS_KEY);
        concertGoersActor.setBounds(1460, 80, 530, 530);
        concertGoersActor.setUserObject(userData);
        backElements.addActor(concertGoersActor);

        mChatguyActor = new ChatguyActor();
        backElements.addActor(mChatguyActor);

        userData = new UserData();
        userData.addHitDestiny(new Vector2(3000, 340), "hit");

        mDoctorActor = new DoctorActor();
        mDoctorActor.setName(DOCTOR_KEY);
        mDoctorActor.setUserObject(userData);
        backElements.addActor(mDoctorActor);

        // This applies at load the same purse swap that throwTicket performs live.
        if (GameProgress.findEvent("use_cobra")) {
            pursestandImage.setVisible(false);
            pursefallImage.setVisible(true);
        }

        addActor(backElements);
    }

    /**
     * The kid gets his own group, added after the back group, so he draws above every back element
     * and below the overlays.
     */
    private void createOrderElements() {
        Group orderGrp = new Group();
        orderGrp.addActor(mKidActor);

        addActor(orderGrp);
    }

    private void createElements() {
        createBackElements();
        createOrderElements();

        // In the dark, the six storage props ignore taps and the flute is painted black.
        // useCandleLight turns all of them back on. Only the flute is null-checked, because only
        // it can be missing.
        if (!GameProgress.findEvent("turn_on_lamp")) {
            Image fluteImage = (Image) getRoot().findActor(STICK_KEY);
            if (fluteImage != null) {
                fluteImage.setTouchable(Touchable.disabled);
                fluteImage.setColor(Color.BLACK);
            }

            getRoot().findActor(CLOWN_KEY).setTouchable(Touchable.disabled);
            getRoot().findActor(CLOSET_KEY).setTouchable(Touchable.disabled);
            getRoot().findActor(MASK_KEY).setTouchable(Touchable.disabled);
            getRoot().findActor(ROPE_KEY).setTouchable(Touchable.disabled);
            getRoot().findActor(DUMMY_KEY).setTouchable(Touchable.disabled);
            getRoot().findActor(MOP_KEY).setTouchable(Touchable.disabled);
        }

        // mCobraActor is always null here, so the dispose list can hold nulls at this point; the
        // ticket is listed by createTicket when it is created.
        mDisposeList.addAll(mLadyActor, mGentlemanActor, mHeavyActor, mViolinistActor,
                mCobraActor, mDoctorActor, mChatguyActor,  mLadyBActor,
                mJoachimActor);
    }

    /**
     * The foreground group is added last of all, so the storage parallax and curtain draw over the
     * kid. The storage image is placed at half of getWidth().
     */
    private void createOvers() {
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/theater_elements.atlas");

        float lobbyW = getWidth() / 2;

        ParallaxImage storageImage = new ParallaxImage(textureAtlas.findRegion("theater_overstorage"), 2, 1);
        storageImage.setName(STORAGE_KEY);
        storageImage.setPosition(lobbyW, 0);
        storageImage.setTouchable(Touchable.disabled);

        TextureAtlas.AtlasRegion overRegion = textureAtlas.findRegion("theater_overcurtain");
        Image curtainImage = new Image(overRegion);
        curtainImage.setPosition(overRegion.offsetX, overRegion.offsetY);
        curtainImage.setTouchable(Touchable.disabled);

        // Hidden and black while unlit; useCandleLight shows it and fades it to white over one
        // second.
        if (!GameProgress.findEvent("turn_on_lamp")) {
            storageImage.setVisible(false);
            storageImage.setColor(Color.BLACK);
        }

        Group overGrp = new Group();
        overGrp.addActor(storageImage);
        overGrp.addActor(curtainImage);

        addActor(overGrp);
    }

    /**
     * Builds the two dialog hooks. The first fires for each line, and the second fires when a line
     * ends, with the following line attached.
     */
    private void createTalkCallbacks() {
        mTalkCallback = new Callback<Line>() {

            @Override
            public void onCallback(Line line) {
                // eventName must be a public method of TheaterStage with no parameters, since it
                // is looked up by name and invoked with no arguments. If lookup or invocation
                // fails, the trace is printed and the line still plays.
                if (line.eventName != null) {
                    try {
                        ClassReflection.getMethod(TheaterStage.class, line.eventName)
                                .invoke(TheaterStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }

                // A talkTime of 0 plays the line without a talking animation. "lady" drives
                // mLadyBActor, not mLadyActor, "both" drives Joachim and lady B together, and
                // unknown speakers are ignored.
                if (line.talkTime != 0) {
                    if ("kelvin".equals(line.actor)) {
                        mKidActor.talk(line.talkTime, line.flip);
                    } else if (HEAVY_KEY.equals(line.actor)) {
                        mHeavyActor.talk(line.talkTime);
                    } else if (DOCTOR_KEY.equals(line.actor)) {
                        mDoctorActor.talk(line.expressionName, line.talkTime);
                    } else if ("chatguy".equals(line.actor)) {
                        mChatguyActor.talk(line.talkTime);
                    } else if ("joachim".equals(line.actor)) {
                        mJoachimActor.talk(line.talkTime);
                    } else if ("lady".equals(line.actor)) {
                        mLadyBActor.talk(line.talkTime);
                    } else if ("both".equals(line.actor)) {
                        mJoachimActor.talk(line.talkTime);
                        mLadyBActor.talk(line.talkTime);
                    }
                }
            }

        };

        // Animation stops only when the next line has another speaker or there is none. For
        // kelvin, kelvin, heavy, the first end keeps him talking and the second stops him. Heavy
        // returns to idle instead of stopTalk, and only the first matching branch runs.
        mCancelTalkCallback = new Callback<PairLine>() {

            @Override
            public void onCallback(PairLine line) {
                if ("kelvin".equals(line.actualLine.actor) &&
                        (line.nextLine == null || !"kelvin".equals(line.nextLine.actor))) {
                    mKidActor.stopTalk();
                } else if (HEAVY_KEY.equals(line.actualLine.actor) &&
                        (line.nextLine == null || !HEAVY_KEY.equals(line.nextLine.actor))) {
                    mHeavyActor.doIdle();
                } else if (DOCTOR_KEY.equals(line.actualLine.actor) &&
                        (line.nextLine == null || !DOCTOR_KEY.equals(line.nextLine.actor))) {
                    mDoctorActor.stopTalk();
                } else if ("chatguy".equals(line.actualLine.actor) &&
                        (line.nextLine == null || !"chatguy".equals(line.nextLine.actor))) {
                    mChatguyActor.stopTalk();
                } else if ("joachim".equals(line.actualLine.actor) &&
                        (line.nextLine == null || !"joachim".equals(line.nextLine.actor))) {
                    mJoachimActor.stopTalk();
                } else if ("lady".equals(line.actualLine.actor) &&
                        (line.nextLine == null || !"lady".equals(line.nextLine.actor))) {
                    mLadyBActor.stopTalk();
                } else if ("both".equals(line.actualLine.actor) &&
                        (line.nextLine == null || !"both".equals(line.nextLine.actor))) {
                    mJoachimActor.stopTalk();
                    mLadyBActor.stopTalk();
                }
            }

        };
    }

    /**
     * Before "into_bar" the concert cast shows and the bar cast is hidden. Afterwards the cast
     * swaps, the zones tied to the concert cast are hidden, and cyan is added to the path map's
     * block colours on each such show.
     */
    @Override
    public void onShow(String lastStageName, String args) {
        super.onShow(lastStageName, args);

        if (!GameProgress.findEvent("into_bar")) {
            mLadyBActor.setVisible(false);
            mJoachimActor.setVisible(false);
            mChatguyActor.setVisible(false);
            mDoctorActor.setVisible(false);
            getRoot().findActor(CONCERTGOERS_KEY).setVisible(false);

            // Violin music is started only in the concert state; onHide pauses it on every exit.
            AudioPlayer.getInstance().playMusic("mfx/beethoven/violin_theater", 0.5f);
        } else {
            getPathsMap().addBlockColor(Color.CYAN);

            mLadyBActor.setVisible(true);
            mJoachimActor.setVisible(true);
            mChatguyActor.setVisible(true);
            mDoctorActor.setVisible(true);
            mViolinistActor.setVisible(false);
            mGentlemanActor.setVisible(false);
            mLadyActor.setVisible(false);
            mHeavyActor.setVisible(false);

            getRoot().findActor(PURSE_KEY).setVisible(false);
            getRoot().findActor(HIGHCLASSZONE_KEY).setVisible(false);
            getRoot().findActor(COBRAZONE_KEY).setVisible(false);
            getRoot().findActor(VIOLINIST_KEY).setVisible(false);
            getRoot().findActor(CONCERTGOERS_KEY).setVisible(true);
        }

        // Arriving from the lobby, the kid is turned toward 3200,200, near the red exit.
        if ("beethoven.lobby".equals(lastStageName)) {
            mKidActor.lookToSide(3200, 200, false);
        }

        // Ambience starts only when not coming from the lobby, and onHide stops it only when not
        // going to the lobby. Walking between theater and lobby therefore keeps it playing without
        // a restart.
        if (!"beethoven.lobby".equals(lastStageName)) {
            AudioPlayer.getInstance().playMusic("mfx/amb_general",
                    AudioPlayer.MFXType.AMBIENCE, 0.5f);
        }
    }

    @Override
    public void onHide(String nextStageName) {
        super.onHide(nextStageName);

        AudioPlayer.getInstance().pauseMusic("mfx/beethoven/violin_theater", 0.5f);

        if (!"beethoven.lobby".equals(nextStageName)) {
            AudioPlayer.getInstance().stopMusic("mfx/amb_general", 0.5f);
        }
    }

    /**
     * Each frame while unlit, the kid left of x 2000 gets inTheDarkColor blended into his current
     * colour. The factor comes from Tools.scale over 1400 to 2000 with ends 1 and 0, clamped to
     * 0..1, and the full factor applies from x 1400 leftward.
     */
    @Override
    public void act(float delta) {
        super.act(delta);

        float kelvinX = mKidActor.getX();
        if (!GameProgress.findEvent("turn_on_lamp") && kelvinX < 2000) {
            mKidActor.setColor(Tools.combineColors(mKidActor.getColor(), inTheDarkColor,
                    MathUtils.clamp(Tools.scale(kelvinX, 1400, 2000, 1, 0), 0, 1)));
        }
    }

    /**
     * Reaching the red zone fades to the lobby; a double tap on it takes the same path below.
     */
    @Override
    public void eventExitZone(ColorZone zone) {
        super.eventExitZone(zone);

        if (ColorZone.RED.equals(zone)) {
            StageManager.getInstance().changeToStageFade("beethoven.lobby");
        }
    }

    @Override
    public void eventExitZoneDoubleTap(ColorZone zone) {
        eventExitZone(zone);
    }

    /**
     * After the base handling, the actor's name selects one handler. Named actors not listed here,
     * such as the purse images or the people overlay, do nothing.
     */
    @Override
    public void eventHit(Actor actor) {
        super.eventHit(actor);

        if (STICK_KEY.equals(actor.getName())) {
            hitStick(actor);
        } else if (MOP_KEY.equals(actor.getName())) {
            hitMop();
        } else if (TICKETZONE_KEY.equals(actor.getName())) {
            hitTicketClothes();
        } else if (COBRAZONE_KEY.equals(actor.getName())) {
            hitCobraZone();
        } else if (LAMP_KEY.equals(actor.getName())) {
            hitLamp();
        } else if (SPITTOON_KEY.equals(actor.getName())) {
            hitSpittoon();
        } else if (BOARD_KEY.equals(actor.getName())) {
            hitBoard();
        } else if (HEAVY_KEY.equals(actor.getName())) {
            hitHeavy();
        } else if (CLOWN_KEY.equals(actor.getName())) {
            hitClown();
        } else if (CLOSET_KEY.equals(actor.getName())) {
            hitCloset();
        } else if (ROPE_KEY.equals(actor.getName())) {
            hitRope();
        } else if (DUMMY_KEY.equals(actor.getName())) {
            hitDummy();
        } else if (MASK_KEY.equals(actor.getName())) {
            hitMask();
        } else if (HIGHCLASSZONE_KEY.equals(actor.getName())) {
            hitHighClassZone();
        } else if (PURSE_KEY.equals(actor.getName())) {
            hitPurse();
        } else if (VIOLINIST_KEY.equals(actor.getName())) {
            hitViolinist();
        } else if (DOCTOR_KEY.equals(actor.getName())) {
            hitDoctor();
        } else if (CONCERTGOERS_KEY.equals(actor.getName())) {
            hitConcertGoers();
        }
    }

    /**
     * The first matching item and target pair wins. The cobra works on any of four crowd targets,
     * and everything unmatched goes to stageEventUse.
     */
    @Override
    public void eventUse(Actor item, Actor other) {
        super.eventUse(item, other);

        if (LAMP_KEY.equals(other.getName()) && "candle-light".equals(item.getName())) {
            useCandleLight(other);
        } else if ((COBRAZONE_KEY.equals(other.getName()) || HEAVY_KEY.equals(other.getName())
                || HIGHCLASSZONE_KEY.equals(other.getName()) ||
                PURSE_KEY.equals(other.getName())) && "cobra".equals(item.getName())) {

            useCobraOnPeople();
        } else if (SPITTOON_KEY.equals(other.getName()) && "cocktail".equals(item.getName())) {

            useCocktailOnSpittoon();
        } else if (DUMMY_KEY.equals(other.getName()) && "hat".equals(item.getName())) {

            startTalking("use.hat.dummy");
        } else if (DUMMY_KEY.equals(other.getName()) && "mustache".equals(item.getName())) {

            startTalking("use.mustache.dummy");
        } else if (DUMMY_KEY.equals(other.getName()) && "costume".equals(item.getName())) {

            startTalking("use.costume.dummy");
        } else if (DOCTOR_KEY.equals(other.getName()) && ("cocktail".equals(item.getName())
                || "peanut".equals(item.getName()))) {

            startTalking("use.doctor.inmouth");
        } else if (DOCTOR_KEY.equals(other.getName()) && "coins".equals(item.getName())) {

            startTalking("use.doctor.coins");
        } else {
            stageEventUse(item, other);
        }
    }

    /**
     * The pointer is hidden during the pickup animation and re-enabled in its callback. Saving
     * "pick_stick" keeps createBackElements from rebuilding the stick.
     */
    private void hitStick(final Actor actor) {
        mPointerState = PointerState.HIDDEN;
        mKidActor.pickingUp(actor, false, new Vector2(-5, -15), new Callback<Void>() {

            @Override
            public void onCallback(Void param) {
                startTalking("hit.stick");
                Backpack.getInstance().add("stick");
                GameProgress.saveEvent("pick_stick");
                mPointerState = PointerState.ENABLED;
            }

        });
    }

    /**
     * Once "pick_mustache" is saved, the mop gives a different line; the pickup itself is
     * pickUpMop, called from dialog.
     */
    private void hitMop() {
        if (GameProgress.findEvent("pick_mustache")) {
            startTalking("hit.mop.have");
        } else {
            startTalking("hit.mop");
        }
    }

    /**
     * Reachable as a dialog eventName. It animates a reach with a new empty Image, so no scene
     * actor is removed, then grants the mustache.
     */
    public void pickUpMop() {
        mPointerState = PointerState.HIDDEN;
        mKidActor.pickingUpHigher(new Image(), true, new Callback<Void>() {

            @Override
            public void onCallback(Void param) {
                Backpack.getInstance().add("mustache");
                GameProgress.saveEvent("pick_mustache");
                mPointerState = PointerState.ENABLED;
            }

        });
    }

    /**
     * The zone is disabled before the animation so a second tap cannot restart the pickup. The
     * ticket lookup cannot miss, because createTicket adds it together with the zone.
     */
    private void hitTicketClothes() {
        mPointerState = PointerState.HIDDEN;
        getRoot().findActor(TICKETZONE_KEY).setTouchable(Touchable.disabled);
        mKidActor.pickingUpDown((SpineActor) getRoot().findActor(TICKET_KEY), false,
                new Vector2(0, 0), new Callback<Void>() {

            @Override
            public void onCallback(Void param) {
                Backpack.getInstance().add("ticket-clothes");
                GameProgress.saveEvent("pick_ticket_clothes");
                mPointerState = PointerState.ENABLED;
            }
        });
    }

    private void hitCobraZone() {
        startTalking("hit.cobrazone");
    }

    /**
     * The lamp line depends only on "turn_on_lamp"; the lighting itself happens through the
     * candle-light item in useCandleLight.
     */
    private void hitLamp() {
        if (GameProgress.findEvent("turn_on_lamp")) {
            startTalking("hit.lamp.on");
        } else {
            startTalking("hit.lamp");
        }
    }

    private void hitSpittoon() {
        startTalkingRnd("hit.spittoon", 2);
    }

    /**
     * Three states in order: flyer already taken, cards given so the flyer can be taken, and
     * neither. Taking it adds "flyer", saves the event and then fades to the flyer stage. If the
     * paper image is absent, nothing happens.
     */
    private void hitBoard() {
        if (GameProgress.findEvent("pick_rpsflyer")) {
            startTalking("hit.board.have");
        } else if (GameProgress.findEvent("give_cards")) {
            Image flyerImage = (Image) getRoot().findActor(RPSPAPER_KEY);
            if (flyerImage != null) {
                mPointerState = PointerState.HIDDEN;
                mKidActor.pickingUpHigher(flyerImage, false, new Callback<Void>() {

                    @Override
                    public void onCallback(Void param) {
                        Backpack.getInstance().add("flyer");
                        GameProgress.saveEvent("pick_rpsflyer");
                        mPointerState = PointerState.ENABLED;
                        StageManager.getInstance().changeToStageFade("beethoven.flyer");
                    }

                });
            }
        } else {
            startTalking("hit.board");
        }
    }

    /**
     * The "dialog.heavy.bad" option is offered only until the "doorman.bye" dialog has been seen;
     * otherwise the option list is empty.
     */
    private void hitHeavy() {
        Array<String> options = new Array<String>(String.class);
        if (!GameProgress.findDialog("doorman.bye")) {
            options.add("dialog.heavy.bad");
        }
        
        showOptionDialog("hit.heavy", options.toArray());
    }

    private void hitClown() {
        startTalking("hit.clown");
    }

    private void hitCloset() {
        startTalking("hit.closet");
    }

    private void hitRope() {
        startTalking("hit.rope");
    }

    private void hitDummy() {
        startTalkingRnd("hit.dummy", 2);
    }

    private void hitMask() {
        startTalking("hit.mask");
    }

    private void hitHighClassZone() {
        startTalking("hit.highclass");
    }

    /**
     * Before the cobra, the purse plays a two-part sequence; afterwards a single line about the
     * ticket.
     */
    private void hitPurse() {
        if (!GameProgress.findEvent("use_cobra")) {
            startTalkingSeq("hit.purse", 2);
        } else {
            startTalking("hit.purse.afterticket");
        }
    }

    private void hitViolinist() {
        startTalking("hit.violinist");
    }

    /**
     * Checks run in order: prescription already taken, then bartender dialog not yet seen, then
     * first talk with the doctor, and only after all three have passed does the option dialog
     * open.
     */
    private void hitDoctor() {
        if (GameProgress.findEvent("pick_prescription")) {
            startTalking("hit.doctor.afterprescription");
        } else if (!GameProgress.findDialog("dialog.bartender.evildrink")) {
            startTalkingSeq("hit.doctor.beforeprescription", 2);
        } else if (!GameProgress.findDialog("hit.doctor")) {
            startTalking("hit.doctor");
        } else {
            doctorOptions();
        }
    }

    private void hitConcertGoers() {
        startTalkingSeq("hit.concertgoers", 4);
    }

    // EVENTS //

    public void peopleNagging() {
        mGentlemanActor.nagging();
    }

    public void doctorOptions() {
        showOptionDialog("hit.doctor.options");
    }

    /**
     * The pointer comes back only through the fade action. The overlay fades out over one second,
     * then the pointer is re-enabled, then the overlay is removed from the stage. The flute and
     * storage image fade to white over the same second. The props become touchable at once, and
     * the candle-light is consumed.
     */
    private void useCandleLight(Actor other) {
        mPointerState = PointerState.HIDDEN;
        mKidActor.setBackAnimation("giving", null);

        Actor darkImage = getRoot().findActor(LIGHTOFF_KEY);
        if (darkImage != null) {
            darkImage.addAction(Actions.sequence(Actions.fadeOut(1), Actions.run(new Runnable() {

                @Override
                public void run() {
                    mPointerState = PointerState.ENABLED;
                }

            }), Actions.removeActor()));

            Image fluteImage = (Image) getRoot().findActor(STICK_KEY);
            fluteImage.setTouchable(Touchable.enabled);
            fluteImage.addAction(Actions.color(Color.WHITE, 1));

            Image overImage = (Image) getRoot().findActor(STORAGE_KEY);
            overImage.setVisible(true);
            overImage.addAction(Actions.color(Color.WHITE, 1));

            getRoot().findActor(MOP_KEY).setTouchable(Touchable.enabled);
            getRoot().findActor(CLOWN_KEY).setTouchable(Touchable.enabled);
            getRoot().findActor(CLOSET_KEY).setTouchable(Touchable.enabled);
            getRoot().findActor(MASK_KEY).setTouchable(Touchable.enabled);
            getRoot().findActor(ROPE_KEY).setTouchable(Touchable.enabled);
            getRoot().findActor(DUMMY_KEY).setTouchable(Touchable.enabled);

            Backpack.getInstance().remove("candle-light");
            GameProgress.saveEvent("turn_on_lamp");
        }
    }

    /**
     * The cobra is built hidden and registered for disposal right away. It is added to the back
     * group and handed to giveDown, which animates the kid setting it down. The item is removed
     * and "use_cobra" is saved at once, before the animation finishes.
     */
    private void useCobraOnPeople() {
        mPointerState = PointerState.HIDDEN;

        mCobraActor = new SpineActor("spine/beethoven/cobra-2.skel", "animation", 0.15f, true,
                AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/cobra.atlas"));
        mDisposeList.add(mCobraActor);
        mCobraActor.setFlipX(false);
        mCobraActor.setVisible(false);
        ((Group)getRoot().findActor("backgroup")).addActor(mCobraActor);

        mKidActor.giveDown(mCobraActor, false, new Vector2(0, -25), new Callback<Void>() {

            @Override
            public void onCallback(Void param) {
                mKidActor.setPause(false);
                // Taking the people overlay's z-index puts the cobra just below that overlay, so
                // the crowd image covers it as it crawls 200 to the left and fades over two
                // seconds.
                mCobraActor.setZIndex(getRoot().findActor(PEOPLE_KEY).getZIndex());
                mCobraActor.addAction(Actions.parallel(Actions.fadeOut(2),
                        Actions.moveBy(-200, 10, 1.5f), Actions.scaleTo(0.9f, 0.9f, 1.5f)));
                scarePeople();
            }

        });

        Backpack.getInstance().remove("cobra");
        GameProgress.saveEvent("use_cobra");
    }

    /**
     * Timeline from the call: at 1.5 s the scream and the heavy's scare, and at 3 s the lady's
     * scare and throwTicket. throwTicket adds one more second, so the ticket falls at 4 s, when
     * the gentleman also startles and the pointer returns.
     */
    public void scarePeople() {
        addAction(Actions.sequence(Actions.delay(1.5f), Actions.run(new Runnable() {

                    @Override
                    public void run() {
                        AudioPlayer.getInstance().playSound("sfx/beethoven/theater_scream");
                        mHeavyActor.scare();
                    }
                }),
                Actions.delay(1.5f), Actions.run(new Runnable() {

                    @Override
                    public void run() {
                        mLadyActor.scare();
                        throwTicket();
                    }
                }),
                Actions.delay(1), Actions.run(new Runnable() {

                    @Override
                    public void run() {
                        mGentlemanActor.scare();
                    }
                })));
    }

    /**
     * The ticket is created only after the delay and plays "falling" once. In the same step the
     * pointer is re-enabled and the purse images swap.
     */
    public void throwTicket() {
        addAction(Actions.delay(1, Actions.run(new Runnable() {

            @Override
            public void run() {
                mTicketActor = createTicket((Group)getRoot().findActor("backgroup"));
                mTicketActor.setAnimation("falling", false);

                mPointerState = PointerState.ENABLED;
                getRoot().findActor(PURSE_STAND_KEY).setVisible(false);
                getRoot().findActor(PURSE_FALL_KEY).setVisible(true);
            }

        })));
    }

    /**
     * Shared by load time and the live throw. Both the ticket and its hit zone go into the given
     * group, and the ticket is added to mDisposeList for disposal. The caller stores the returned
     * actor.
     */
    public SpineActor createTicket(Group theaterGroup) {
        SpineActor ticketActor = new SpineActor("spine/beethoven/ticket.skel",
                "static", 0.35f, false,
                AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/ticket.atlas"));
        ticketActor.setName(TICKET_KEY);
        ticketActor.setPosition(2500, 400);
        theaterGroup.addActor(ticketActor);
        mDisposeList.add(ticketActor);

        UserData userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(2580, 340));

        Actor actor = new Actor();
        actor.setName(TICKETZONE_KEY);
        actor.setBounds(2441, 346, 122, 122);
        actor.setUserObject(userData);
        theaterGroup.addActor(actor);

        return ticketActor;
    }

    /**
     * The cocktail leaves the backpack at once, but the empty glass and "empty_cocktail" arrive
     * only on the animation's "complete" state; other states are ignored.
     */
    private void useCocktailOnSpittoon() {
        mPointerState = PointerState.HIDDEN;
        Backpack.getInstance().remove("cocktail");
        mKidActor.setBackAnimation("drop-drink", new Callback<String>() {

            @Override
            public void onCallback(String state) {
                if ("complete".equals(state)) {
                    Backpack.getInstance().add("cocktail-empty");
                    GameProgress.saveEvent("empty_cocktail");
                    mPointerState = PointerState.ENABLED;
                }
            }

        });
    }

    /**
     * The kid walks to 3000,340, the doctor's hit point, before eating.
     */
    public void goEatPeanuts() {
        mPointerState = PointerState.HIDDEN;
        moveKelvinTo(3000, 340, new Callback<Void>() {

            @Override
            public void onCallback(Void param) {
                eatPeanuts();
            }

        });
    }

    /**
     * Chained animations: eating-peanut completes, the peanut is removed and allergy-turning
     * plays, and once that completes, 0.1 s later the allergy costume, a static pose and the
     * doctor dialog follow. finishCallback is declared first so the inner callback can pass it
     * along.
     */
    public void eatPeanuts() {
        final Callback finishCallback = new Callback<String>() {

            @Override
            public void onCallback(String state) {
                if ("complete".equals(state)){
                    addAction(Actions.delay(0.1f, Actions.run(new Runnable() {

                        @Override
                        public void run() {
                           mKidActor.setCostume("allergy");
                           mKidActor.setSideAnimation("static", false, null);
                           startTalking("dialog.doctor.peanut");
                        }

                    })));
                }
            }

        };

        mKidActor.setSideAnimation("eating-peanut", false, new Callback<String>() {

            @Override
            public void onCallback(String state) {
                if ("complete".equals(state)){
                    Backpack.getInstance().remove("peanut");
                    mKidActor.setBackAnimation("allergy-turning", finishCallback);
                }
            }

        });
    }

    public void doctorScared() {
        mDoctorActor.scared();
    }

    /**
     * The pickup starts 3.7 s after the doctor's prescription animation begins, with an empty
     * Image as the picked actor. The pointer state is not changed here.
     */
    public void doctorPrescription() {
        mDoctorActor.prescription();

        addAction((Actions.delay(3.7f, Actions.run(new Runnable() {

            @Override
            public void run() {
                mKidActor.pickingUp(new Image(), false, new Vector2(0, 0), new Callback<Void>() {

                    @Override
                    public void onCallback(Void param) {
                        Backpack.getInstance().add("prescription");
                        GameProgress.saveEvent("pick_prescription");
                    }

                });
            }

        }))));
    }

    /**
     * The screen message stays for 3 s. After 1 s the costume is restored, the doctor idles and
     * the stage switches to the lobby without a fade, passing "allergic" as the argument.
     */
    public void endAllergic() {
        HUDStage.getInstance().showScreenMessage(
                LanguagesManager.getInstance().getString("five.minutes"), 3);

        addAction(Actions.delay(1, Actions.run(new Runnable() {

            @Override
            public void run() {
                mKidActor.setCostume("costume");
                mDoctorActor.doIdle();

                StageManager.getInstance()
                        .changeToStage("beethoven.lobby", "allergic");
            }

        })));
    }
}
