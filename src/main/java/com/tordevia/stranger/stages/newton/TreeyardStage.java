/*
 * Builds a side-scrolling yard scene and runs its puzzle logic. The constructor stacks groups in
 * draw order: a two-part backdrop, a back group of hotspots and characters, the kid's own group, a
 * front group of props, and a touch-disabled overhead parallax layer. The base stage reports input
 * through eventHit, eventUse and the exit-zone methods, which match on actor names. The handlers
 * start dialogs, play pick-up animations and record GameProgress events, and updateByEvents reads
 * those events on every onShow to set visibility, touchability and the green exit. Dialog lines
 * can also call this class's public no-argument methods by name through reflection.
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
import com.badlogic.gdx.utils.Disposable;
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
import com.tordevia.stranger.ui.newton.GardenerActor;
import com.tordevia.stranger.ui.newton.NewtonTreeActor;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveBy;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.removeActor;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

public class TreeyardStage extends NewtonStage {
    /**
     * These names are set on the actors with setName and matched again in eventHit, eventUse and
     * getRoot().findActor, so renaming one breaks those lookups. NEWTON_KEY and GARDENER_KEY are
     * also compared against a dialog line's actor field.
     */
    private static final String GARDENER_KEY = "gardener";
    private static final String NEWTON_KEY = "newton";
    private static final String SALTBAGS_KEY = "saltbags";
    private static final String RAKE_KEY = "rake";
    private static final String MAILBOX_KEY = "mailbox";
    private static final String MAILFLAG_KEY = "mailflag";
    private static final String DOORLEFTC_KEY = "doorleftc";
    private static final String DOORRIGHTC_KEY = "doorrightc";
    private static final String DOORRIGHTO_KEY = "doorrighto";
    private static final String APPLE_KEY = "apple";
    private static final String STONE_KEY = "stone";
    private static final String STONE_SHADOW_KEY = "stone_shadow";
    private static final String ARROWS_KEY = "arrows";
    private static final String ARROW_OVER_KEY = "arrow_over";

    /**
     * Public so other code can reach them. They are created in createBackElements and
     * createFrontElements, and createElements puts all three on mDisposeList.
     */
    public SpineActor mAppleSpine;
    public GardenerActor mGardenerActor;
    public NewtonTreeActor mNewtonActor;

    public TreeyardStage() {
        super("newton.treeyard", "maps/map_newton_treeyard.png",
                "maps/map_newton_treeyard_shadow.png", "maps/map_newton_treeyard_exits.png");

        // Three scale entries keyed by float; the two lowest keys share the same 0.52 scale.
        mMapScales.put(120f, 0.75f);
        mMapScales.put(60f, 0.52f);
        mMapScales.put(0f, 0.52f);

        // The red exit always exists. The green exit is added only by enableDoorAccess and removed
        // by disableDoorAccess.
        mExitData.put(ColorZone.RED, new ZoneData("stage.village", new Vector2(3200f, 400f), "walk_right"));
        createKelvin(3200f, 400f);
        // Each create call adds its group to the stage in turn, so this order is the draw order:
        // backdrop, back elements, kid, front elements, then overs on top. createOvers also relies
        // on the stage width that createBackground sets.
        createBackground();
        createElements();
        createOvers();

        createTalkCallbacks();

        disposable = false;
    }

    /**
     * Lays two atlas halves side by side and doubles their size on mobile. For example, halves
     * 2000 and 1500 wide become 4000 and 3000 on mobile. The right half then starts at x 4000 and
     * the stage width becomes 7000.
     */
    private void createBackground() {
        Group args = new Group();
        // The backdrop group is touch-disabled, so hits never resolve to the background images.
        args.setTouchable(Touchable.disabled);

        float scale = Tools.isMobile() ? 2 : 1;

        TextureAtlas.AtlasRegion background1 = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_treeyard_1.atlas").findRegion("bkg_treeyard-1");
        Image leftPart = new Image(background1);
        leftPart.setSize(leftPart.getWidth() * scale, leftPart.getHeight() * scale);
        args.addActor(leftPart);

        TextureAtlas.AtlasRegion background2 = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_treeyard_2.atlas").findRegion("bkg_treeyard-2");
        Image rightPart = new Image(background2);
        rightPart.setSize(rightPart.getWidth() * scale, rightPart.getHeight() * scale);
        rightPart.setPosition(leftPart.getRight(), 0);
        args.addActor(rightPart);

        // Later code reads this width, for example createOvers through getStageWidth.
        setStageWidth(rightPart.getRight());
        addActor(args);
    }

    /**
     * The group is named "backgroup" because shootWinnerArrow and addNewtonWalk find it by that
     * name to add actors behind the kid.
     */
    private void createBackElements() {
        TextureAtlas treeyard = AssetsHandler.getTextureAtlas("gfx/hidef/newton/treeyard_elements.atlas");
        TextureAtlas newton = AssetsHandler.getTextureAtlas("gfx/hidef/newton/newton.atlas");
        Group background = new Group();
        background.setName("backgroup");

        // Each interactive actor carries a UserData holding named points. The mailbox alone also
        // has a "letter" point next to its "hit" point.
        UserData mailboxUserData = new UserData();
        mailboxUserData.addHitDestiny("hit", new Vector2(600f, 450f));
        mailboxUserData.addHitDestiny("letter", new Vector2(475f, 400f));
        TextureAtlas.AtlasRegion mailzone = treeyard.findRegion("treeyard_mailzone");
        Image mailbox = new Image(mailzone);
        mailbox.setName(MAILBOX_KEY);
        mailbox.setPosition(mailzone.offsetX, mailzone.offsetY);
        // Color.CLEAR makes the zone draw fully transparent. It still receives hits, because
        // touchability does not depend on alpha.
        mailbox.setColor(Color.CLEAR);
        mailbox.setUserObject(mailboxUserData);
        background.addActor(mailbox);

        TextureAtlas.AtlasRegion mailflag = treeyard.findRegion("treeyard_mailflag");
        Image mailflagImage = new Image(mailflag);
        mailflagImage.setName(MAILFLAG_KEY);
        mailflagImage.setPosition(mailflag.offsetX, mailflag.offsetY);
        // The flag starts hidden and untouchable. It is shown when use_letters exists, either here
        // or in useLettersOnMailbox, and hidden again by newtonHaveLetters.
        mailflagImage.setTouchable(Touchable.disabled);
        mailflagImage.setVisible(false);
        background.addActor(mailflagImage);

        // Both closed door halves share one UserData instance, so a hit on either half gives the
        // same point. eventHit also routes both halves to hitDoor.
        UserData doorsUserData = new UserData();
        doorsUserData.addHitDestiny("hit", new Vector2(350f, 370f));
        TextureAtlas.AtlasRegion doorLeftClose = treeyard.findRegion("treeyard_door_leftc");
        Image doorLeftCloseImage = new Image(doorLeftClose);
        doorLeftCloseImage.setName(DOORLEFTC_KEY);
        doorLeftCloseImage.setPosition(doorLeftClose.offsetX, doorLeftClose.offsetY);
        doorLeftCloseImage.setUserObject(doorsUserData);
        background.addActor(doorLeftCloseImage);

        TextureAtlas.AtlasRegion doorRightClose = treeyard.findRegion("treeyard_door_rightc");
        Image doorRightCloseImage = new Image(doorRightClose);
        doorRightCloseImage.setName(DOORRIGHTC_KEY);
        doorRightCloseImage.setPosition(doorRightClose.offsetX, doorRightClose.offsetY);
        doorRightCloseImage.setUserObject(doorsUserData);
        background.addActor(doorRightCloseImage);

        // The open right half starts hidden. enableDoorAccess swaps it in for the closed right
        // half, and disableDoorAccess swaps it back.
        TextureAtlas.AtlasRegion doorRightOpen = treeyard.findRegion("treeyard_door_righto");
        Image doorRightOpenImage = new Image(doorRightOpen);
        doorRightOpenImage.setName(DOORRIGHTO_KEY);
        doorRightOpenImage.setPosition(doorRightOpen.offsetX, doorRightOpen.offsetY);
        doorRightOpenImage.setTouchable(Touchable.disabled);
        doorRightOpenImage.setVisible(false);
        background.addActor(doorRightOpenImage);

        // The apple zone and the sitting stone use the same hit point, 2150,325.
        UserData appleUserData = new UserData();
        appleUserData.addHitDestiny("hit", new Vector2(2150f, 325f));
        TextureAtlas.AtlasRegion applezone = treeyard.findRegion("treeyard_applezone");
        Image apple = new Image(applezone);
        apple.setName(APPLE_KEY);
        apple.setPosition(applezone.offsetX, applezone.offsetY);
        apple.setColor(Color.CLEAR);
        apple.setUserObject(appleUserData);
        background.addActor(apple);

        UserData stoneUserData = new UserData();
        stoneUserData.addHitDestiny("hit", new Vector2(2150f, 325f));
        TextureAtlas.AtlasRegion sitStone = treeyard.findRegion("treeyard_sitstone");
        Image sitStoneImage = new Image(sitStone);
        sitStoneImage.setName(STONE_KEY);
        sitStoneImage.setPosition(sitStone.offsetX, sitStone.offsetY);
        sitStoneImage.setUserObject(stoneUserData);
        background.addActor(sitStoneImage);

        TextureAtlas.AtlasRegion sitStoneShadow = treeyard.findRegion("treeyard_sitstone_shadow");
        Image sitStoneShadowImage = new Image(sitStoneShadow);
        sitStoneShadowImage.setName(STONE_SHADOW_KEY);
        sitStoneShadowImage.setPosition(sitStoneShadow.offsetX, sitStoneShadow.offsetY);
        // The shadow starts hidden. updateByEvents shows it once newton_out is recorded, and
        // newtonHaveLetters fades it out.
        sitStoneShadowImage.setTouchable(Touchable.disabled);
        sitStoneShadowImage.setVisible(false);
        background.addActor(sitStoneShadowImage);

        UserData newtonUserData = new UserData();
        newtonUserData.addHitDestiny("hit", new Vector2(2150f, 300f));
        // updateByEvents sets Newton's visibility from progress events on every show.
        mNewtonActor = new NewtonTreeActor();
        mNewtonActor.setName(NEWTON_KEY);
        mNewtonActor.setUserObject(newtonUserData);
        background.addActor(mNewtonActor);

        // The apple animation starts on "static". shootWinnerArrow switches it to "fall".
        mAppleSpine = new SpineActor("spine/newton/newton-apple.skel", "static", 0.55f, true, newton);
        mAppleSpine.setPosition(1765, 230);
        mAppleSpine.setFlipX(true);
        background.addActor(mAppleSpine);

        // The arrows zone is invisible and starts untouchable. It becomes touchable once a
        // use_horn event exists, or when shootLooseArrow runs.
        UserData arrowsUserData = new UserData();
        arrowsUserData.addHitDestiny("hit", new Vector2(2600f, 400f));
        TextureAtlas.AtlasRegion arrowszone = treeyard.findRegion("treeyard_arrowzone");
        Image arrowsImage = new Image(arrowszone);
        arrowsImage.setName(ARROWS_KEY);
        arrowsImage.setPosition(arrowszone.offsetX, arrowszone.offsetY);
        arrowsImage.setColor(Color.CLEAR);
        arrowsImage.setTouchable(Touchable.disabled);
        arrowsImage.setUserObject(arrowsUserData);
        background.addActor(arrowsImage);

        // Arrows stuck in the ground are inserted into this image's group at its z-index. That
        // pushes the image up one slot, so each arrow draws just beneath it.
        TextureAtlas.AtlasRegion overarrow = treeyard.findRegion("treeyard_overarrow");
        Image arrowOver = new Image(overarrow);
        arrowOver.setName(ARROW_OVER_KEY);
        arrowOver.setPosition(overarrow.offsetX, overarrow.offsetY);
        arrowOver.setTouchable(Touchable.disabled);
        background.addActor(arrowOver);

        // Restores the mailbox flag and the arrows hotspot from saved progress when the stage is
        // built.
        if (GameProgress.findEvent("use_letters"))
            mailflagImage.setVisible(true);

        if (GameProgress.findEvent("use_horn"))
            arrowsImage.setTouchable(Touchable.enabled);

        addActor(background);
    }

    /**
     * The kid sits in a group between the back and front groups, so front props draw over the kid
     * and back elements draw under.
     */
    private void createOrderElements() {
        Group orderGroup = new Group();
        orderGroup.addActor(mKidActor);
        addActor(orderGroup);
    }

    private void createFrontElements() {
        TextureAtlas treeyard = AssetsHandler.getTextureAtlas("gfx/hidef/newton/treeyard_elements.atlas");
        Group frontGroup = new Group();
        frontGroup.setName("frontgroup");

        // The gardener is removed from the stage by updateByEvents once newton_out is recorded.
        UserData gardenerUserData = new UserData();
        gardenerUserData.addHitDestiny("hit", new Vector2(2600f, 190f));
        mGardenerActor = new GardenerActor();
        mGardenerActor.setName(GARDENER_KEY);
        mGardenerActor.setUserObject(gardenerUserData);
        frontGroup.addActor(mGardenerActor);

        UserData saltBagsUserData = new UserData();
        saltBagsUserData.addHitDestiny("hit", new Vector2(2500f, 170f));
        TextureAtlas.AtlasRegion saltbags = treeyard.findRegion("treeyard_saltbags");
        Image saltbagsImage = new Image(saltbags);
        saltbagsImage.setName(SALTBAGS_KEY);
        saltbagsImage.setPosition(saltbags.offsetX, saltbags.offsetY);
        saltbagsImage.setUserObject(saltBagsUserData);
        frontGroup.addActor(saltbagsImage);

        TextureAtlas.AtlasRegion sticks = treeyard.findRegion("treeyard_gardensticks");
        Image sticksImage = new Image(sticks);
        sticksImage.setPosition(sticks.offsetX, sticks.offsetY);
        sticksImage.setTouchable(Touchable.disabled);
        frontGroup.addActor(sticksImage);

        // The rake starts hidden. updateByEvents shows it only after newton_out and before
        // pick_rake.
        UserData rakeUserData = new UserData();
        rakeUserData.addHitDestiny("hit", new Vector2(2250f, 100f));
        TextureAtlas.AtlasRegion rake = treeyard.findRegion("treeyard_rake");
        Image rakeImage = new Image(rake);
        rakeImage.setName(RAKE_KEY);
        rakeImage.setPosition(rake.offsetX, rake.offsetY);
        rakeImage.setUserObject(rakeUserData);
        rakeImage.setVisible(false);
        frontGroup.addActor(rakeImage);

        addActor(frontGroup);
    }

    /**
     * Redraws arrows already shot, one per use_horn event, capped at 3. The loop variable y is
     * used as the rotation, and every arrow sits at height 495. Arrow 1 keeps 2250 and 65°, arrow
     * 2 uses 2300 and 70°, and arrow 3 uses 2200 and 60°. These match shootLooseArrow's landing
     * spots, so with 5 recorded events three arrows appear and with 0 none do.
     */
    private void createArrows() {
        int arrows = Math.min(GameProgress.countEvent("use_horn"), 3);
        float x = 2250, y = 65;
        for (int i=1; i<=arrows; i++) {
            if (i == 2) {
                x = 2300;
                y = 70;
            } else if (i == 3) {
                x = 2200;
                y = 60;
            }
            TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/treeyard_elements.atlas");
            Image arrow = new Image(elementsAtlas.findRegion("treeyard_arrow"));
            arrow.setOrigin(arrow.getWidth()/2, arrow.getHeight()/2);
            arrow.setPosition(x, 495);
            arrow.setRotation(y);
            arrow.setTouchable(Touchable.disabled);
            // This needs arrowOver already on the stage, which is why createElements calls
            // createArrows after createBackElements.
            Image arrowOver = getRoot().findActor(ARROW_OVER_KEY);
            arrowOver.getParent().addActor(arrow);
            arrow.setZIndex(arrowOver.getZIndex());
        }
    }

    private void createElements() {
        createBackElements();
        createOrderElements();
        createFrontElements();
        createArrows();
        // Only these three actors are registered at build time. The walking Newton and insight
        // actors are added to the list when they are created.
        mDisposeList.addAll(new Disposable[] { mGardenerActor, mNewtonActor, mAppleSpine });
    }

    /**
     * Places three overhead parallax pieces. Half the viewport width is the horizontal offset for
     * the left and center pieces.
     */
    private void createOvers() {
        TextureAtlas treeyard = AssetsHandler.getTextureAtlas("gfx/hidef/newton/treeyard_elements.atlas");
        float extraParallax = (getWidth() / 2);
        TextureAtlas.AtlasRegion overLeftAtlasRegion = treeyard.findRegion("treeyard_overleft");
        ParallaxImage overLeft = new ParallaxImage(overLeftAtlasRegion, 2, 1f);
        overLeft.setPosition(extraParallax, 0);
        TextureAtlas.AtlasRegion overCenterAtlasRegion = treeyard.findRegion("treeyard_overcenter");
        ParallaxImage overCenter = new ParallaxImage(overCenterAtlasRegion, 2, 1);
        overCenter.setPosition(extraParallax + 1500, 0);
        ParallaxImage overRight = new ParallaxImage(treeyard.findRegion("treeyard_overright"), 2, 1);
        // The right piece is aligned so its right edge sits at twice the stage width minus the
        // same half-viewport offset. For a 7000-wide stage, a 1920 viewport and an 800-wide piece,
        // that gives 14000 − 960 − 800 = 12240.
        overRight.setPosition(getStageWidth() * 2 - extraParallax - overRight.getWidth(), 0);
        Group overGroup = new Group();
        overGroup.setTouchable(Touchable.disabled);
        overGroup.addActor(overLeft);
        overGroup.addActor(overCenter);
        overGroup.addActor(overRight);
        addActor(overGroup);
    }

    /**
     * One callback per dialog line. It first runs an optional stage method named by the line, then
     * starts the speaker's talk animation.
     */
    private void createTalkCallbacks() {
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line line) {
                if (line.eventName != null)
                    try {
                        // getMethod finds only public methods, invoked with no arguments. So
                        // newtonHaveLetters, shootLooseArrow, shootWinnerArrow, showNewtonOptions
                        // and the other public no-argument methods can be reached from dialog
                        // data, and renaming one or making it private leaves only the printed
                        // stack trace.
                        ClassReflection.getMethod(TreeyardStage.class, line.eventName).invoke(TreeyardStage.this);
                    } catch (ReflectionException re) {
                        re.printStackTrace();
                    }

                // A talkTime of 0 means the line runs its event but starts no mouth animation.
                if (line.talkTime == 0)
                    return;

                if ("kelvin".equals(line.actor)) {
                    mKidActor.talk(line.talkTime, line.flip);
                } else if (NEWTON_KEY.equals(line.actor)) {
                    mNewtonActor.talk(line.expressionName, line.talkTime);
                } else if (GARDENER_KEY.equals(line.actor)) {
                    mGardenerActor.talk(line.talkTime);
                }
            }
        };

        // A speaker's talk animation stops only when the next line belongs to someone else or
        // there is no next line. Consecutive lines by one speaker keep the animation going without
        // a restart.
        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine line) {
                if ("kelvin".equals(line.actualLine.actor) && (line.nextLine == null || !"kelvin".equals(line.nextLine.actor))) {
                    mKidActor.stopTalk();
                } else if (NEWTON_KEY.equals(line.actualLine.actor) && (line.nextLine == null || !NEWTON_KEY.equals(line.nextLine.actor))) {
                    mNewtonActor.stopTalk();
                } else if (GARDENER_KEY.equals(line.actualLine.actor) && (line.nextLine == null || !GARDENER_KEY.equals(line.nextLine.actor))) {
                    mGardenerActor.stopTalk();
                }
            }
        };
    }

    /**
     * updateByEvents runs before the arrival-specific handling, so the arrival code sees the
     * actors already set for current progress. super.onShow comes last.
     */
    @Override
    public void onShow(String from, String data) {
        AudioPlayer.getInstance().playMusic("mfx/newton/amb_treeyard", AudioPlayer.MFXType.AMBIENCE, 0.5f);

        updateByEvents(from);

        if ("newton.village".equals(from)) {
            mKidActor.lookToSide(3200, 400, false);
        } else if ("newton.frontyard".equals(from)) {
            // Coming from the frontyard also checks the hider achievement.
            onShowFromFrontyard();
        } else if ("newton.tower".equals(from)) {
            // Coming from the tower resolves the shooting contest, win or loss, based on
            // crooked_statue.
            onShowFromTower();
        }

        super.onShow(from, data);
    }

    @Override
    public void onHide(String to) {
        // Stops the same ambience path that onShow started.
        super.onHide(to);

        AudioPlayer.getInstance().stopMusic("mfx/newton/amb_treeyard", 0.5f);
    }

    @Override
    public void eventExitZone(ColorZone colorZone) {
        super.eventExitZone(colorZone);
        // GREEN leads to the frontyard and RED to the village. mExitData holds a green entry only
        // while the door is open.
        if (colorZone == ColorZone.GREEN) {
            StageManager.getInstance().changeToStageFade("newton.frontyard");
        } else if (colorZone == ColorZone.RED) {
            StageManager.getInstance().changeToStageFade("newton.village");
        }
    }

    /**
     * A double tap on an exit behaves exactly like a single exit event.
     */
    @Override
    public void eventExitZoneDoubleTap(ColorZone colorZone) {
        eventExitZone(colorZone);
    }

    /**
     * Dispatches by actor name after the base handling. Actors whose names match nothing here get
     * only the base behaviour.
     */
    @Override
    public void eventHit(Actor actor) {
        super.eventHit(actor);

        if (MAILBOX_KEY.equals(actor.getName())) {
            hitMailbox();
        } else if (DOORLEFTC_KEY.equals(actor.getName()) || DOORRIGHTC_KEY.equals(actor.getName())) {
            hitDoor();
        } else if (SALTBAGS_KEY.equals(actor.getName())) {
            hitSaltBags();
        } else if (RAKE_KEY.equals(actor.getName())) {
            hitRake(actor);
        } else if (GARDENER_KEY.equals(actor.getName())) {
            hitGardener();
        } else if (NEWTON_KEY.equals(actor.getName())) {
            hitNewton();
        } else if (ARROWS_KEY.equals(actor.getName())) {
            hitArrows();
        } else if (APPLE_KEY.equals(actor.getName())) {
            hitAppleTree();
        } else if (STONE_KEY.equals(actor.getName())) {
            hitStone();
        }
    }

    /**
     * Tests pairs of target name and used item name in order, and the first match wins. Any pair
     * not listed falls through to stageEventUse.
     */
    @Override
    public void eventUse(Actor used, Actor actor) {
        super.eventUse(used, actor);

        if (MAILBOX_KEY.equals(actor.getName()) && "letter".equals(used.getName())) {
            useLettersOnMailbox();
        } else if (SALTBAGS_KEY.equals(actor.getName()) && isAnyKindOfMortar(used.getName())) {
            useMortarOnSaltbags(used);
        } else if (GARDENER_KEY.equals(actor.getName()) && "letter".equals(used.getName())) {
            startTalking("use.letters.gardener");
        } else if (APPLE_KEY.equals(actor.getName()) && ("rake".equals(used.getName()) || "ball".equals(used.getName()))) {
            startTalking("use.on.apple");
        } else if (APPLE_KEY.equals(actor.getName()) && "gunpowder".equals(used.getName())) {
            startTalking("use.gunpowder.apple");
        } else if (NEWTON_KEY.equals(actor.getName()) && "horn".equals(used.getName())) {
            startTalking("use.horn.newton");
        } else if ((DOORLEFTC_KEY.equals(actor.getName()) || DOORRIGHTC_KEY.equals(actor.getName())) && "gunpowder".equals(used.getName())) {
            startTalking("use.gunpowder.gate");
        } else {
            stageEventUse(used, actor);
        }
    }

    /**
     * Sets scene state from saved progress. newton_out shows Newton, locks the stone, shows its
     * shadow, removes the gardener for good and shows the rake unless it was picked. newton_alert
     * then opens the door, and Newton idles only if hideon_yard is set, otherwise he is hidden.
     * Without newton_alert, arriving from the frontyard seats Newton and closes the door. Arriving
     * from anywhere else leaves the door as it was.
     */
    private void updateByEvents(String from) {
        if (!GameProgress.findEvent("newton_out")) {
            mNewtonActor.setVisible(false);
        } else {
            mNewtonActor.setVisible(true);
            getRoot().findActor(STONE_KEY).setTouchable(Touchable.disabled);
            getRoot().findActor(STONE_SHADOW_KEY).setVisible(true);
            mGardenerActor.remove();
            if (!GameProgress.findEvent("pick_rake"))
                getRoot().findActor(RAKE_KEY).setVisible(true);
        }

        if (GameProgress.findEvent("newton_alert")) {
            enableDoorAccess();
            if (GameProgress.findEvent("hideon_yard")) {
                mNewtonActor.doIdle();
            } else {
                mNewtonActor.setVisible(false);
            }
        } else if ("newton.frontyard".equals(from)) {
            mNewtonActor.sitDown();
            disableDoorAccess();
        }
    }

    private void hitMailbox() {
        if (!GameProgress.findEvent("use_letters")) {
            startTalking("hit.mailbox");
        } else {
            startTalking("hit.mailbox.full");
        }
    }

    private void hitDoor() {
        startTalking("hit.newtondoor");
    }

    /**
     * Before newton_out the bags only give a line. After the saltpeter is taken they give a
     * different line. Otherwise the pointer is hidden during a floor pick-up, and the saltpeter is
     * added and recorded on the animation's "pick-off" event.
     */
    private void hitSaltBags() {
        if (!GameProgress.findEvent("newton_out")) {
            mKidActor.setSideAnimation("static", true, null);
            startTalking("hit.saltpeter");
        } else if (GameProgress.findEvent("pick_saltpeter")) {
            startTalking("hit.saltpeter.have");
        } else {
            mPointerState = PointerState.HIDDEN;
            mKidActor.setSideAnimation("pick-up-floor", true, new Callback<String>() {
                @Override
                public void onCallback(String data) {
                    if ("pick-off".equals(data)) {
                        Backpack.getInstance().add("saltpeter");
                        GameProgress.saveEvent("pick_saltpeter");
                        mPointerState = PointerState.ENABLED;
                    }
                }
            });
        }
    }

    /**
     * The rake image is detached at the animation's "switch" event, so it leaves the scene
     * mid-pick. The item, the pick_rake event and the pointer are restored only on "complete".
     */
    private void hitRake(final Actor rake) {
        mPointerState = PointerState.HIDDEN;
        mKidActor.setSideAnimation("pick-up-rake", true, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("switch".equals(data)) {
                    rake.remove();
                } else if ("complete".equals(data)) {
                    Backpack.getInstance().add("rake");
                    GameProgress.saveEvent("pick_rake");
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    private void hitGardener() {
        startTalkingSeq("hit.gardener", 3);
    }

    /**
     * The first hit plays the intro dialog. Once that dialog is recorded, every later hit opens
     * the option menu.
     */
    private void hitNewton() {
        if (!GameProgress.findDialog("hit.newton.tree")) {
            startTalking("hit.newton.tree");
        } else {
            showNewtonOptions();
        }
    }

    /**
     * Builds the menu keys in display order. The first key is planets if that dialog was seen,
     * otherwise encourage. Then come the mail keys, plus optics once letters were used. For
     * example, with letters used, no hideon_yard and the mail dialog unseen, the keys are [planets
     * or encourage, optics, mail.nomore, mail.more].
     */
    public void showNewtonOptions() {
        Array<String> keys = new Array<String>(String.class);
        if (GameProgress.findDialog("dialog.newton.planets")) {
            keys.add("dialog.newton.planets");
        } else {
            keys.add("dialog.newton.encourage");
        }
        if (!GameProgress.findEvent("use_letters")) {
            keys.add("dialog.newton.mail");
            keys.add("dialog.newton.mail.more");
            keys.add("dialog.newton.mail.nomore");
        } else if(GameProgress.findEvent("hideon_yard")) {
            keys.add("dialog.newton.optics");
            keys.add("dialog.newton.mail");
            keys.add("dialog.newton.mail.more");
        } else {
            keys.add("dialog.newton.optics");
            keys.add("dialog.newton.mail.nomore");
            if (GameProgress.findDialog("dialog.newton.mail"))
                keys.add("dialog.newton.mail");
            else
                keys.add("dialog.newton.mail.more");
        }
        showOptionDialog("hit.newton.tree.options", keys.toArray());
    }

    private void hitArrows() {
        startTalking("hit.arrows");
    }

    private void hitAppleTree() {
        startTalkingSeq("hit.apple", 3);
    }

    private void hitStone() {
        startTalking("hit.sittinrock");
    }

    /**
     * Checks in priority order: Newton already alerted, then letters already in the box. Otherwise
     * the pointer is hidden while the kid plays the giving animation.
     */
    private void useLettersOnMailbox() {
        if (GameProgress.findEvent("newton_alert")) {
            startTalking("use.letters.mailbox.yard");
        } else if (GameProgress.findEvent("use_letters")) {
            startTalking("use.letters.mailbox.full");
        } else {
            mPointerState = PointerState.HIDDEN;
            mKidActor.setBackAnimation("giving", new Callback<String>() {
                @Override
                public void onCallback(String data) {
                    getRoot().findActor(MAILFLAG_KEY).setVisible(true);
                    // use_letters raises the mailbox flag. newtonHaveLetters later removes this
                    // event when it records newton_alert.
                    GameProgress.saveEvent("use_letters");

                    mPointerState = PointerState.ENABLED;
                }
            });
        }
    }

    /**
     * Uses the same gating as hitSaltBags. Here the combine happens at "pick-off" and the pointer
     * comes back only at "complete".
     */
    private void useMortarOnSaltbags(final Actor mortar) {
        if (!GameProgress.findEvent("newton_out")) {
            startTalking("hit.saltpeter");
        } else if (GameProgress.findEvent("pick_saltpeter")) {
            startTalking("hit.saltpeter.have");
        } else {
            mPointerState = PointerState.HIDDEN;
            mKidActor.setSideAnimation("pick-up-floor", true, new Callback<String>() {
                @Override
                public void onCallback(String data) {
                    if ("pick-off".equals(data)) {
                        combineMortarAndSalt(mortar);
                    } else if ("complete".equals(data)) {
                        mPointerState = PointerState.ENABLED;
                    }
                }
            });
        }
    }

    /**
     * Public, so dialog events can call it by name. The backpack changes by mortar state: mortar
     * becomes mortar-salt, sulfur or coal mortar becomes mortar-mix with both names removed, and
     * mortar-mix becomes gunpowder.
     */
    public void combineMortarAndSalt(Actor used) {
        Backpack backpack = Backpack.getInstance();
        if ("mortar".equals(used.getName())) {
            backpack.remove("mortar");
            backpack.add("mortar-salt");
            startTalking("combine.saltpeter.mortar");
        } else if ("mortar-sulfur".equals(used.getName()) || "mortar-coal".equals(used.getName())) {
            backpack.remove("mortar-sulfur", "mortar-coal");
            backpack.add("mortar-mix");
            startTalking("combine.saltpeter.mortar");
        } else if ("mortar-mix".equals(used.getName())) {
            backpack.remove("mortar-mix");
            backpack.add("gunpowder");
            startTalking("combine.gunpowder");
        }

        // Both events are saved whichever branch ran, including when the used name matched none of
        // them.
        GameProgress.saveEvent("pick_saltpeter");
        GameProgress.saveEvent("mix_mortar");
    }

    private void onShowFromFrontyard() {
        mKidActor.lookToSide(350, 400, true);

        checkAndSaveHiderAchievement();
    }

    private void onShowFromTower() {
        if (GameProgress.findEvent("crooked_statue")) {
            showNewtonWin();
        } else {
            showNewtonLoose();
        }
    }

    /**
     * Disables stage saving, hides the kid and pins the camera at x 2200. The first loss after
     * newton_out plays the three-line arrow dialog; otherwise the arrow is shot straight away.
     */
    private void showNewtonLoose() {
        saveStage = false;
        mKidActor.setVisible(false);
        fixCameraTo(2200);
        if (GameProgress.findEvent("newton_out") && !GameProgress.findDialog("newton.tree.arrow.3")) {
            startTalking("newton.tree.arrow.1", "newton.tree.arrow.2", "newton.tree.arrow.3");
        } else {
            shootLooseArrow();
        }
    }

    /**
     * Public with no arguments, so dialog lines can trigger it. The check keeps the achievement
     * from being saved twice.
     */
    public void saveArrowsAchievement() {
        if (!GameProgress.findAchievement(AchievementManager.Achivements.EVERY_FANFICTION))
            GameProgress.saveAchievement(AchievementManager.Achivements.EVERY_FANFICTION);
    }

    /**
     * Requires three specific dialogs to have been seen, and the achievement not yet saved.
     */
    private void checkAndSaveHiderAchievement() {
        if (!GameProgress.findAchievement(AchievementManager.Achivements.WORST_HIDER)
                && GameProgress.findDialog("newton.confronted")
                && GameProgress.findDialog("newton.hide.telescope")
                && GameProgress.findDialog("newton.hide.flamingo")) {
            GameProgress.saveAchievement(AchievementManager.Achivements.WORST_HIDER);
        }
    }

    /**
     * Chooses the landing slot from the capped use_horn count. A count of 0 or 1 gives x 2250 at
     * 65°, 2 gives 2300 at 70°, and 3 or more gives 2200 at 60°. These are the same spots
     * createArrows uses.
     */
    public void shootLooseArrow() {
        int arrows = Math.min(GameProgress.countEvent("use_horn"), 3);
        float x = 2250, y = 65;
        if (arrows == 2) {
            x = 2300;
            y = 70;
        } else if (arrows >= 3) {
            x = 2200;
            y = 60;
        }
        // The arrow drops 1200 units, from 1695 to 495. It starts offset by Tools.triangulateX of
        // that drop and the arrow's angle, so it slides in along a slanted path.
        float dx = Tools.triangulateX(1200, y);
        // Uses the same condition as showNewtonLoose: no wait when that dialog path applies,
        // otherwise a 1 second pause before the fall.
        float delay = (GameProgress.findEvent("newton_out") && !GameProgress.findDialog("newton.tree.arrow.3")) ? 0 : 1f;
        TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/treeyard_elements.atlas");
        Image arrow = new Image(elementsAtlas.findRegion("treeyard_arrow"));
        arrow.setOrigin(arrow.getWidth()/2, arrow.getHeight()/2);
        arrow.setPosition(x + dx, 1695);
        arrow.setRotation(y);
        arrow.setTouchable(Touchable.disabled);
        // Sequence: wait, fall for 0.35 s, play the landing sound and have Newton look, wait 2 s,
        // then move to the woods. The callback undoes showNewtonLoose by restoring saving, the
        // kid, camera chasing and the pointer.
        arrow.addAction(sequence(delay(delay), moveTo(x, 495, 0.35f), run(new Runnable() {
            @Override
            public void run() {
                AudioPlayer.getInstance().playSound("sfx/newton/arrow_floor");
                mNewtonActor.lookAtArrow();
            }
        }), delay(2),run(new Runnable() {
            @Override
            public void run() {
                postChangeToStage("newton.woods", new Callback<Void>() {
                    @Override
                    public void onCallback(Void data) {
                        saveStage = true;
                        mKidActor.setVisible(true);
                        chaseCamera(true);
                        mPointerState = PointerState.ENABLED;
                    }
                });
            }
        })));
        // Once an arrow is shot, the arrows hotspot becomes hittable even before use_horn is
        // reloaded on the next build.
        getRoot().findActor(ARROWS_KEY).setTouchable(Touchable.enabled);
        Image arrowOver = getRoot().findActor(ARROW_OVER_KEY);
        arrowOver.getParent().addActor(arrow);
        arrow.setZIndex(arrowOver.getZIndex());
    }

    /**
     * Hides the kid and pins the camera like the loss path, then plays the win dialog.
     */
    private void showNewtonWin() {
        mKidActor.setVisible(false);
        fixCameraTo(2200);
        startTalking("newton.tree.win");
    }

    /**
     * Flies an arrow from 2600,1200 to 1750,1100 in 0.35 s. Then it starts the apple's "fall"
     * animation and Newton's fallApple, and removes the arrow. Newton's "sound-hit" event plays
     * the hit sound, and "complete" starts the insight animation.
     */
    public void shootWinnerArrow() {
        TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/treeyard_elements.atlas");
        Image arrow = new Image(elementsAtlas.findRegion("treeyard_arrow"));
        arrow.setOrigin(arrow.getWidth()/2, arrow.getHeight()/2);
        arrow.setPosition(2600, 1200);
        arrow.setRotation(10);
        arrow.setTouchable(Touchable.disabled);
        arrow.addAction(sequence(moveTo(1750, 1100, 0.35f), run(new Runnable() {
            @Override
            public void run() {
                mAppleSpine.setAnimation("fall", false);
                mNewtonActor.fallApple(new Callback<String>() {
                    @Override
                    public void onCallback(String data) {
                        if ("sound-hit".equals(data)) {
                            AudioPlayer.getInstance().playSound("sfx/newton/apple_hit");
                        } else if ("complete".equals(data)) {
                            showInsightAnimation();
                        }
                    }
                });
                AudioPlayer.getInstance().playSound("sfx/newton/arrow_floor");
            }
        }), removeActor()));
        ((Group) getRoot().findActor("backgroup")).addActor(arrow);
    }

    /**
     * The pointer stays hidden for 4 s. Newton stands, his shadow fades over 1 s after a 1.5 s
     * wait, and at 2 s the tree actor is hidden and a walking copy appears. The progress changes
     * happen at once, so a later updateByEvents treats Newton as alerted.
     */
    public void newtonHaveLetters() {
        mPointerState = PointerState.HIDDEN;
        mNewtonActor.standUp();
        getRoot().findActor(STONE_SHADOW_KEY).addAction(delay(1.5f, fadeOut(1)));
        addAction(sequence(delay(2), run(new Runnable() {
            @Override
            public void run() {
                mNewtonActor.setVisible(false);
                addNewtonWalk();
            }
        }), delay(2), run(new Runnable() {
            @Override
            public void run() {
                mPointerState = PointerState.ENABLED;
            }
        })));

        getRoot().findActor(MAILFLAG_KEY).setVisible(false);
        GameProgress.removeEvent("use_letters");
        GameProgress.saveEvent("newton_alert");
    }

    /**
     * The walking copy moves 1600 left over 4 s, from x 1850 to 250. It then opens the door and
     * removes itself. It goes on mDisposeList because it holds its own spine resources.
     */
    public void addNewtonWalk() {
        SpineActor walking = new SpineActor("spine/newton/newton.skel", "walk", 0.55f, true, AssetsHandler.getTextureAtlas("gfx/hidef/newton/newton.atlas"));
        walking.setPosition(1850, 250);
        walking.addAction(sequence(moveBy(-1600, 0, 4), run(new Runnable() {
            @Override
            public void run() {
                enableDoorAccess();
            }
        }), removeActor()));
        ((Group) getRoot().findActor("backgroup")).addActor(walking);

        mDisposeList.add(walking);
    }

    /**
     * Hides the closed right half, since hidden actors take no hits. It locks the left half, shows
     * the open half and registers the green exit.
     */
    public void enableDoorAccess() {
        getRoot().findActor(DOORLEFTC_KEY).setTouchable(Touchable.disabled);
        getRoot().findActor(DOORRIGHTC_KEY).setVisible(false);
        getRoot().findActor(DOORRIGHTO_KEY).setVisible(true);
        mExitData.put(ColorZone.GREEN, new ZoneData("stage.frontyard", new Vector2(300f, 450f), "walk_left"));
    }

    /**
     * The exact reverse of enableDoorAccess, including dropping the green exit.
     */
    private void disableDoorAccess() {
        getRoot().findActor(DOORLEFTC_KEY).setTouchable(Touchable.enabled);
        getRoot().findActor(DOORRIGHTC_KEY).setVisible(true);
        getRoot().findActor(DOORRIGHTO_KEY).setVisible(false);
        mExitData.remove(ColorZone.GREEN);
    }

    /**
     * Progress is saved before the animation plays. The actor goes on the HUD stage, not this one,
     * which is why the end callback finds it by the name "remove" on the HUD root before changing
     * to the village.
     */
    public void showInsightAnimation() {
        GameProgress.saveEvent("show_end");
        GameProgress.saveUnlockedChapter(2);
        SpineActor insightActor = new SpineActor("spine/newton/newton-insight.skel", "final-2", 1, false, AssetsHandler.getTextureAtlas("gfx/hidef/newton/newton-insight_1.atlas"), AssetsHandler.getTextureAtlas("gfx/hidef/newton/newton-insight_2.atlas"));
        insightActor.setName("remove");
        insightActor.setPosition(getWidth()/2, 0f);
        insightActor.setAnimation("final-2", false, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("end".equals(data)) {
                    HUDStage.getInstance().makeFadeScreen(0.5f, new Callback<Void>() {
                        @Override
                        public void onCallback(Void data) {
                            HUDStage.getInstance().getRoot().findActor("remove").remove();
                            postChangeToStage("newton.village");
                        }
                    });
                }
            }
        });
        HUDStage.getInstance().addActor(insightActor);
        mDisposeList.add(insightActor);
    }
}
