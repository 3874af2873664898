/*
 * Builds and runs one walkable scene of the game: the constructor sets the stage id and map
 * images, then adds a background strip, a group of interactive actors, a group holding the player
 * character and a front overlay. Input arrives through eventHit, eventUse, eventZone and the
 * exit-zone handlers, which pick a private handler by actor name (and item name). Handlers play
 * animations and dialogue, change the Backpack and save GameProgress events, and
 * createBackElements and onShow read those same events to rebuild the scene in its saved state.
 * Handlers that run several animation steps set the shared static pointer state to HIDDEN and set
 * it back to ENABLED in their last callback. Dialogue lines can call public no-argument methods of
 * this class by name through reflection.
 */
package com.tordevia.stranger.stages.beethoven;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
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
import com.tordevia.stranger.ui.beethoven.IngoActor;
import com.tordevia.stranger.ui.beethoven.MaitreActor;
import com.tordevia.stranger.ui.beethoven.NunoActor;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

import java.util.NavigableMap;

public class LobbyStage extends BeethovenStage {
    private static final String EMERGENCY_KEY = "emergency";

    private static final String MAITRE_KEY = "maitre";

    private static final String FLUTE_KEY = "flute";

    private static final String FAKEFLUTE_KEY = "fake_flute";

    private static final String SHOWCASE_KEY = "showcase_closed";

    private static final String SHOWCASE_OPEN_KEY = "showcase_open";

    private static final String HAMMER_KEY = "hammer";

    private static final String GUM_KEY = "gum";

    private static final String GUMMACHINE_KEY = "gum_machine";

    private static final String VIOLIN_KEY = "violin";

    private static final String CANDLES_KEY = "candles";

    private static final String CANDLESFEED_KEY = "candles_feed";

    private static final String CLOAKROOM_KEY = "cloakroom";

    private static final String PORTRAIT_LEFT_KEY = "portrait_left";

    private static final String PORTRAIT_RIGHT_KEY = "portrait_right";

    private static final String INGO_KEY = "ingo";

    private static final String NUNO_KEY = "nuno";

    /**
     * Created in createBackElements and added to the dispose list in createElements. onShow hides
     * it once "into_bar" is recorded, and the talk callbacks drive its mouth for lines whose actor
     * is "maitre".
     */
    public MaitreActor mMaitreActor;

    /**
     * Created hidden in createBackElements; onShow makes it visible only after "into_bar" has been
     * recorded. The talk callbacks animate it for "ingo" lines.
     */
    public IngoActor mIngoActor;

    /**
     * Same life cycle as mIngoActor: hidden at creation, shown by onShow after "into_bar",
     * animated by the talk callbacks for "nuno" lines.
     */
    public NunoActor mNunoActor;

    /**
     * The order of calls matters. createKelvin must run before createElements, because
     * createOrderElements adds mKidActor to its own group. Groups are drawn in the order they are
     * added, so background, back elements, the player and front elements stack in that order from
     * back to front.
     */
    public LobbyStage() {
        super("beethoven.lobby", "maps/map_beethoven_lobby.png", "maps/map_beethoven_lobby_shadow.png", "maps/map_beethoven_lobby_exits.png");
        // Four key/scale pairs go into mMapScales. The 0 key adds an entry for the lowest keys,
        // and it uses the same 0.45 scale as the 43 key.
        this.mMapScales.put(Float.valueOf(120.0F), Float.valueOf(0.75F));
        this.mMapScales.put(Float.valueOf(62.0F), Float.valueOf(0.55F));
        this.mMapScales.put(Float.valueOf(43.0F), Float.valueOf(0.45F));
        this.mMapScales.put(Float.valueOf(0.0F), Float.valueOf(0.45F));
        // Each exit colour gets a target stage id, a Vector2 position and an animation name.
        // eventExitZone and eventExitZoneDoubleTap also react to these same two colours.
        mExitData.put(GameStage.ColorZone.RED, new ZoneData("stage.theater", new Vector2(390.0F, 140.0F), "walk_left"));
        mExitData.put(GameStage.ColorZone.GREEN, new ZoneData("stage.street", new Vector2(3500.0F, 200.0F), "walk_right"));
        // Places the player character at x 3000, y 200 before any element group is built.
        createKelvin(3000.0F, 200.0F);
        createBackground();
        createElements();
        createTalkCallbacks();
    }

    /**
     * Lays three atlas images side by side into one untouchable group and sets the stage width to
     * the right edge of the last one. For example, panels 1000, 1200 and 1300 wide give a stage
     * width of 3500 on desktop and 7000 on mobile, where every size is doubled.
     */
    private void createBackground() {
        Group bkg = new Group();
        float scale;
        // A disabled group is skipped by scene2d hit detection, together with its children, so
        // taps on the background reach the interactive actors instead.
        bkg.setTouchable(Touchable.disabled);
        // Mobile doubles the size of each panel; desktop keeps the atlas region size.
        if (!Tools.isMobile()) {
            scale = 1.0F;
        } else {
            scale = 2.0F;
        }
        TextureAtlas lobbyBack = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_lobby_1.atlas");
        Image backImg = new Image(lobbyBack.findRegion("bkg_lobby-1"));
        backImg.setSize(backImg.getWidth() * scale, backImg.getHeight() * scale);
        bkg.addActor((Actor)backImg);
        lobbyBack = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_lobby_2.atlas");
        Image backImg2 = new Image(lobbyBack.findRegion("bkg_lobby-2"));
        backImg2.setSize(backImg2.getWidth() * scale, backImg2.getHeight() * scale);
        // Starting each panel at the previous panel's right edge makes them abut with no gap or
        // overlap, whatever the scale.
        backImg2.setPosition(backImg.getRight(), 0.0F);
        bkg.addActor((Actor)backImg2);
        lobbyBack = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/bkg_lobby_3.atlas");
        Image backImg3 = new Image(lobbyBack.findRegion("bkg_lobby-3"));
        backImg3.setSize(backImg3.getWidth() * scale, backImg3.getHeight() * scale);
        backImg3.setPosition(backImg2.getRight(), 0.0F);
        bkg.addActor((Actor)backImg3);
        // The stage width comes from the last panel's right edge, so it follows both the panel
        // sizes and the mobile scale.
        setStageWidth(backImg3.getRight());
        // Added first, so it is drawn behind every group added later.
        addActor((Actor)bkg);
    }

    /**
     * Builds every tappable object of the scene into one group named "backgroup", which
     * useHammerOnGlass looks up later. Each actor gets a name that eventHit and eventUse match,
     * plus a UserData. In the UserData, addHitDestiny pairs a walk-to position with "hit" and/or
     * the item names that eventUse accepts for that target. Which variant of the flute, showcase,
     * broken glass and hammer appears depends on GameProgress events saved by the handlers below.
     */
    private void createBackElements() {
        TextureAtlas atlasElements = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/lobby_elements.atlas");
        Group groupBack = new Group();
        groupBack.setName("backgroup");
        UserData userData = new UserData();
        userData.addHitDestiny(new Vector2(700.0F, 200.0F), "hit");
        // A bare Actor with bounds draws nothing and acts only as an invisible tap area; several
        // hotspots below use the same pattern.
        Actor actorCandlesFeed = new Actor();
        actorCandlesFeed.setName("candles_feed");
        actorCandlesFeed.setBounds(449.0F, 237.0F, 138.0F, 498.0F);
        actorCandlesFeed.setUserObject(userData);
        groupBack.addActor(actorCandlesFeed);
        userData = new UserData();
        userData.addHitDestiny(new Vector2(620.0F, 200.0F), "hit");
        // The cloakroom accepts "ticket-clothes" at the same position, 1485,215, as the maitre's
        // ticket entry, and eventUse sends both targets to useTicketClothesOnMaitre.
        userData.addHitDestiny(new Vector2(1485.0F, 215.0F), "ticket-clothes");
        // An Image with no drawable also renders nothing and serves only as an invisible tap area.
        Image imgCloakroom = new Image();
        imgCloakroom.setName("cloakroom");
        imgCloakroom.setBounds(726.0F, 316.0F, 216.0F, 428.0F);
        imgCloakroom.setUserObject(userData);
        groupBack.addActor((Actor)imgCloakroom);
        userData = new UserData();
        // Listing "coins" next to "hit" lets the coins item be used on the machine, which eventUse
        // sends to useCoinsOnMachine.
        userData.addHitDestiny(new Vector2(2600.0F, 197.0F), "hit", "coins");
        Actor actorMachine = new Actor();
        actorMachine.setName("gum_machine");
        actorMachine.setBounds(2690.0F, 287.0F, 148.0F, 374.0F);
        actorMachine.setUserObject(userData);
        groupBack.addActor(actorMachine);
        userData = new UserData();
        userData.addHitDestiny(new Vector2(1700.0F, 190.0F), "hit");
        Actor actorViolin = new Actor();
        actorViolin.setName("violin");
        actorViolin.setBounds(1782.0F, 268.0F, 174.0F, 449.0F);
        actorViolin.setUserObject(userData);
        groupBack.addActor(actorViolin);
        // Once "swap_flute" is saved, the flute is replaced by the stick named "fake_flute". Both
        // use the same 2055,190 walk target, but only the flute accepts the "stick" item.
        if (!GameProgress.findEvent("swap_flute")) {
            TextureAtlas.AtlasRegion regFlute = atlasElements.findRegion("lobby_flute");
            userData = new UserData();
            userData.addHitDestiny(new Vector2(2055.0F, 190.0F), "hit", "stick");
            Image imgFlute = new Image(regFlute);
            imgFlute.setName("flute");
            // The region's packing offsets serve as the scene position, which puts the trimmed
            // image where it sat in the full-size source. The other atlas-based elements are
            // placed the same way.
            imgFlute.setPosition(regFlute.offsetX, regFlute.offsetY);
            imgFlute.setUserObject(userData);
            groupBack.addActor((Actor)imgFlute);
        } else {
            userData = new UserData();
            userData.addHitDestiny(new Vector2(2055.0F, 190.0F), "hit");
            TextureAtlas.AtlasRegion regStick = atlasElements.findRegion("lobby_stick");
            Image imgStick = new Image(regStick);
            imgStick.setName("fake_flute");
            imgStick.setPosition(regStick.offsetX, regStick.offsetY);
            imgStick.setUserObject(userData);
            groupBack.addActor((Actor)imgStick);
        }
        userData = new UserData();
        TextureAtlas.AtlasRegion regShowcase = atlasElements.findRegion("lobby_showcase-closed");
        // The walk target is derived from the image: 250 below its offset. With an offsetY of 450,
        // for example, the player walks to y 200 at the showcase's x.
        userData.addHitDestiny("hit", new Vector2(regShowcase.offsetX, regShowcase.offsetY - 250.0F));
        userData.hotspotOn = false;
        Image imgShowcase = new Image(regShowcase);
        imgShowcase.setName("showcase_closed");
        imgShowcase.setPosition(regShowcase.offsetX, regShowcase.offsetY);
        imgShowcase.setUserObject(userData);
        groupBack.addActor((Actor)imgShowcase);
        // The open showcase always exists but starts hidden and untouchable. hitShowcase and
        // useStickOnShowcase reveal it when the closed one goes away.
        TextureAtlas.AtlasRegion regShowcaseBack = atlasElements.findRegion("lobby_showcase-open");
        Image imgShowcase2 = new Image(regShowcaseBack);
        imgShowcase2.setName("showcase_open");
        imgShowcase2.setVisible(false);
        imgShowcase2.setTouchable(Touchable.disabled);
        imgShowcase2.setPosition(regShowcaseBack.offsetX, regShowcaseBack.offsetY);
        groupBack.addActor((Actor)imgShowcase2);
        // When "open_showcase" was saved on an earlier visit, only the open version remains, so
        // eventHit can no longer match "showcase_closed".
        if (GameProgress.findEvent("open_showcase")) {
            imgShowcase.remove();
            imgShowcase2.setVisible(true);
        }
        // The maitre takes coins at 1600,250 and either ticket at 1485,215; eventUse decides which
        // handler runs.
        userData = new UserData();
        userData.addHitDestiny(new Vector2(1600.0F, 250.0F), "hit", "coins");
        userData.addHitDestiny(new Vector2(1485.0F, 215.0F), "ticket-theater", "ticket-clothes");
        this.mMaitreActor = new MaitreActor();
        this.mMaitreActor.setName("maitre");
        this.mMaitreActor.setUserObject(userData);
        groupBack.addActor((Actor)this.mMaitreActor);
        // updateZIndex is turned off only for the counter among these actors. Being added after
        // the maitre, it is drawn over him.
        userData = new UserData();
        userData.updateZIndex = false;
        TextureAtlas.AtlasRegion regCounter = atlasElements.findRegion("lobby_counter");
        Image imgCounter = new Image(regCounter);
        imgCounter.setPosition(regCounter.offsetX, regCounter.offsetY);
        imgCounter.setTouchable(Touchable.disabled);
        imgCounter.setUserObject(userData);
        groupBack.addActor((Actor)imgCounter);
        // The portraits hang high on the wall, at y near 870, so their walk targets sit down on
        // the floor near y 190.
        userData = new UserData();
        userData.addHitDestiny(new Vector2(1600.0F, 190.0F), "hit");
        Actor actorPortraitLeft = new Actor();
        actorPortraitLeft.setName("portrait_left");
        actorPortraitLeft.setBounds(992.0F, 874.0F, 338.0F, 326.0F);
        actorPortraitLeft.setUserObject(userData);
        groupBack.addActor(actorPortraitLeft);
        userData = new UserData();
        userData.addHitDestiny(new Vector2(1700.0F, 190.0F), "hit");
        Actor actorPortraitRight = new Actor();
        actorPortraitRight.setName("portrait_right");
        actorPortraitRight.setBounds(1974.0F, 862.0F, 340.0F, 338.0F);
        actorPortraitRight.setUserObject(userData);
        groupBack.addActor(actorPortraitRight);
        userData = new UserData();
        // "candle" is accepted here; eventUse sends it to useCandleOnCandelabrum.
        userData.addHitDestiny(new Vector2(3445.0F, 477.0F), "hit", "candle");
        Actor actorCandles = new Actor();
        actorCandles.setName("candles");
        actorCandles.setBounds(3115.0F, 457.0F, 276.0F, 464.0F);
        actorCandles.setUserObject(userData);
        groupBack.addActor(actorCandles);
        userData = new UserData();
        userData.addHitDestiny(new Vector2(3165.0F, 464.0F), "hit");
        userData.hotspotOffset.set(15.0F, 0.0F);
        Actor actorEmergency = new Actor();
        actorEmergency.setName("emergency");
        actorEmergency.setBounds(2935.0F, 594.0F, 148.0F, 228.0F);
        actorEmergency.setUserObject(userData);
        groupBack.addActor(actorEmergency);
        // Restores the broken glass from a saved event. It is untouchable, so taps still reach the
        // emergency box beneath it.
        if (GameProgress.findEvent("broke_emergency_glass")) {
            TextureAtlas.AtlasRegion brokenGlassReg = atlasElements.findRegion("lobby_brokenglass");
            Image imgBrokenGlass = new Image(brokenGlassReg);
            imgBrokenGlass.setName("brokenglass");
            imgBrokenGlass.setPosition(brokenGlassReg.offsetX, brokenGlassReg.offsetY);
            imgBrokenGlass.setTouchable(Touchable.disabled);
            groupBack.addActor((Actor)imgBrokenGlass);
        }
        // The hammer is created only until "pick_hammer" is saved, which hitHammer does once it is
        // picked up.
        if (!GameProgress.findEvent("pick_hammer")) {
            TextureAtlas.AtlasRegion regHammer = atlasElements.findRegion("lobby_hammer");
            userData = new UserData();
            // The walk target is derived from the region offset: an offset of (2800, 400), for
            // example, gives (2945, 240).
            userData.addHitDestiny("hit", new Vector2(regHammer.offsetX + 145.0F, regHammer.offsetY - 160.0F));
            Image imgHammer = new Image(regHammer);
            imgHammer.setName("hammer");
            imgHammer.setPosition(regHammer.offsetX, regHammer.offsetY);
            imgHammer.setUserObject(userData);
            groupBack.addActor((Actor)imgHammer);
        }
        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(1350.0F, 170.0F));
        // Ingo and Nuno start hidden; onShow reveals them once "into_bar" is recorded, at the same
        // time it hides the maitre.
        this.mIngoActor = new IngoActor();
        this.mIngoActor.setName("ingo");
        this.mIngoActor.setUserObject(userData);
        this.mIngoActor.setVisible(false);
        groupBack.addActor(this.mIngoActor);
        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(2150.0F, 200.0F));
        this.mNunoActor = new NunoActor();
        this.mNunoActor.setName("nuno");
        this.mNunoActor.setUserObject(userData);
        this.mNunoActor.setVisible(false);
        groupBack.addActor(this.mNunoActor);
        addActor((Actor)groupBack);
    }

    /**
     * Puts the player in a group between the back and front groups, so interactive objects are
     * drawn behind him and the fence and overlay in front of him.
     */
    private void createOrderElements() {
        Group orderGroup = new Group();
        orderGroup.addActor((Actor)this.mKidActor);
        addActor((Actor)orderGroup);
    }

    /**
     * The fence and the candle overlay are untouchable, so although they are drawn over the player
     * they never catch taps meant for the objects behind them.
     */
    private void createFrontElements() {
        TextureAtlas atlasElements = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/lobby_elements.atlas");
        Group frontGroup = new Group();
        TextureAtlas.AtlasRegion fenceReg = atlasElements.findRegion("lobby_fence");
        Image imgFence = new Image(fenceReg);
        imgFence.setPosition(fenceReg.offsetX, fenceReg.offsetY);
        imgFence.setTouchable(Touchable.disabled);
        frontGroup.addActor((Actor)imgFence);
        ParallaxImage overCandles = new ParallaxImage(atlasElements.findRegion("lobby_overcandles"), 2.0F, 1.0F);
        overCandles.setPosition(5500.0F, -200.0F);
        overCandles.setTouchable(Touchable.disabled);
        frontGroup.addActor((Actor)overCandles);
        addActor((Actor)frontGroup);
    }

    /**
     * The call order sets the drawing order of the three groups. The three character actors go
     * into mDisposeList as Disposables; the flame actor is added later by useCandleOnCandelabrum.
     */
    private void createElements() {
        createBackElements();
        createOrderElements();
        createFrontElements();
        this.mDisposeList.addAll(new Disposable[] { this.mMaitreActor, this.mIngoActor, this.mNunoActor });
    }

    private void createTalkCallbacks() {
        // Runs for every dialogue line. A non-null eventName is looked up as a public no-argument
        // method of this class and invoked, so "kelvinLookUp" on a line calls kelvinLookUp(). Only
        // public methods such as kelvinLookUp, launchGum and pickupGum can be reached this way. A
        // failed lookup only prints the stack trace, and the talk animation step still runs.
        this.mTalkCallback = new Callback<Line>() {
            public void onCallback(Line line) {
                if (line.eventName != null)
                    try {
                        ClassReflection.getMethod(LobbyStage.class, line.eventName, new Class[0]).invoke(LobbyStage.this, new Object[0]);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                // A talkTime of zero skips the mouth animation. An actor name outside these four
                // animates nobody.
                if (line.talkTime != 0.0F)
                    if ("kelvin".equals(line.actor)) {
                        LobbyStage.this.mKidActor.talk(line.talkTime, line.flip);
                    } else if ("maitre".equals(line.actor)) {
                        LobbyStage.this.mMaitreActor.talk(line.talkTime);
                    } else if ("ingo".equals(line.actor)) {
                        LobbyStage.this.mIngoActor.talk(line.talkTime);
                    } else if ("nuno".equals(line.actor)) {
                        LobbyStage.this.mNunoActor.talk(line.talkTime);
                    }
            }
        };
        // Runs when a line ends. The speaker's talk animation stops only when no line follows or
        // the next line belongs to someone else. For example, maitre followed by maitre keeps him
        // talking, while maitre followed by kelvin stops him.
        this.mCancelTalkCallback = new Callback<PairLine>() {
            public void onCallback(PairLine pair) {
                if ("kelvin".equals(pair.actualLine.actor)) {
                    if (pair.nextLine == null || !"kelvin".equals(pair.nextLine.actor))
                        LobbyStage.this.mKidActor.stopTalk();
                } else if ("maitre".equals(pair.actualLine.actor)) {
                    if (pair.nextLine == null || !"maitre".equals(pair.nextLine.actor)) {
                        LobbyStage.this.mMaitreActor.stopTalk();
                    }
                } else if ("ingo".equals(pair.actualLine.actor)) {
                    if (pair.nextLine == null || !"ingo".equals(pair.nextLine.actor)) {
                        LobbyStage.this.mIngoActor.stopTalk();
                    }
                } else if ("nuno".equals(pair.actualLine.actor) &&
                        (pair.nextLine == null || !"nuno".equals(pair.nextLine.actor))) {
                    LobbyStage.this.mNunoActor.stopTalk();
                }
            }
        };
    }

    /**
     * super.onShow runs first so the base stage is ready before this stage adjusts the music, the
     * player's facing and the cast.
     */
    public void onShow(String fromStage, String data) {
        super.onShow(fromStage, data);
        // The violin music plays only until "into_bar" is recorded; act keeps updating it every
        // frame.
        if (!GameProgress.findEvent("into_bar"))
            AudioPlayer.getInstance().playSurroundMusic("mfx/beethoven/violin_lobby");
        // Ambience is not restarted when arriving from the theater, because onHide leaves it
        // running when leaving for the theater.
        if (!"beethoven.theater".equals(fromStage))
            AudioPlayer.getInstance().playMusic("mfx/amb_general", AudioPlayer.MFXType.AMBIENCE, 0.5F);
        if ("beethoven.street".equals(fromStage)) {
            this.mKidActor.lookToSide(3450.0F, 200.0F, false);
        } else if ("beethoven.theater".equals(fromStage)) {
            // A player still in the "open-door" animation set by hitDoor keeps it, instead of
            // being turned to face the room.
            if (!"open-door".equals(this.mKidActor.getAnimationName()))
                this.mKidActor.lookToSide(400.0F, 150.0F, true);
            // Only the "allergic" data from the theater adds the delayed line in
            // onShowFromAllergic.
            if ("allergic".equals(data))
                onShowFromAllergic();
        }
        // After "into_bar", the cyan colour is blocked on the paths map, the maitre is hidden and
        // the two other characters appear. Hit and talk handlers switch to their "nomaitre" text
        // by the same event.
        if (GameProgress.findEvent("into_bar")) {
            getPathsMap().addBlockColor(Color.CYAN);
            this.mMaitreActor.setVisible(false);
            this.mIngoActor.setVisible(true);
            this.mNunoActor.setVisible(true);
        }
    }

    /**
     * The violin is paused, not stopped, so onShow can resume it.
     */
    public void onHide(String toStage) {
        super.onHide(toStage);
        AudioPlayer.getInstance().pauseMusic("mfx/beethoven/violin_lobby", 0.5F);
        // Ambience keeps playing only when going to the theater, which matches the check in
        // onShow.
        if (!"beethoven.theater".equals(toStage))
            AudioPlayer.getInstance().stopMusic("mfx/amb_general", 0.5F);
    }

    public void act(float delta) {
        super.act(delta);
        // The player's current x is fed to the surround music every frame, with y passed as 0.
        AudioPlayer.getInstance().updateSurroundMusic("mfx/beethoven/violin_lobby", this.mKidActor.getX(), 0.0F, 1500.0F, 200.0F, 3500.0F);
    }

    /**
     * Walking into RED always runs hitDoor, which plays the door animation and fades to the
     * theater. GREEN fades straight to the street.
     */
    public void eventExitZone(GameStage.ColorZone colorZone) {
        super.eventExitZone(colorZone);
        if (colorZone == GameStage.ColorZone.RED) {
            hitDoor();
        } else if (colorZone == GameStage.ColorZone.GREEN) {
            StageManager.getInstance().changeToStageFade("beethoven.street");
        }
    }

    public void eventExitZoneDoubleTap(GameStage.ColorZone colorZone) {
        super.eventExitZoneDoubleTap(colorZone);
        // A double tap on RED changes stage only once "give_ticket_theater" is saved; before that,
        // RED does nothing here.
        if (colorZone == GameStage.ColorZone.RED && GameProgress.findEvent("give_ticket_theater")) {
            StageManager.getInstance().changeToStageFade("beethoven.theater");
        } else if (colorZone == GameStage.ColorZone.GREEN) {
            StageManager.getInstance().changeToStageFade("beethoven.street");
        }
    }

    public void eventZone(GameStage.ColorZone colorZone) {
        super.eventZone(colorZone);
        // Only BLUE is handled; kelvinIntoTheaterZone turns the player back unless the theater
        // ticket has been given.
        if (colorZone == GameStage.ColorZone.BLUE)
            kelvinIntoTheaterZone();
    }

    /**
     * Chooses the handler by the actor names set in createBackElements and swapStickByFlute, so
     * renaming an actor there requires the same change here. A name that matches nothing gets only
     * the base handling from super.
     */
    public void eventHit(Actor target) {
        super.eventHit(target);
        if ("maitre".equals(target.getName())) {
            hitMaitre();
        } else if ("showcase_closed".equals(target.getName())) {
            hitShowcase(target);
        } else if ("flute".equals(target.getName())) {
            hitFlute(target);
        } else if ("fake_flute".equals(target.getName())) {
            hitFakeFlute();
        } else if ("hammer".equals(target.getName())) {
            hitHammer(target);
        } else if ("gum_machine".equals(target.getName())) {
            hitGumMachine();
        } else if ("candles".equals(target.getName())) {
            hitCandles();
        } else if ("violin".equals(target.getName())) {
            hitViolin();
        } else if ("emergency".equals(target.getName())) {
            hitEmergency();
        } else if ("cloakroom".equals(target.getName())) {
            hitCloakroom();
        } else if ("candles_feed".equals(target.getName())) {
            hitCandlesFeed();
        } else if ("portrait_right".equals(target.getName())) {
            hitPortraitRight();
        } else if ("portrait_left".equals(target.getName())) {
            hitPortraitLeft();
        } else if ("ingo".equals(target.getName())) {
            hitIngo();
        } else if ("nuno".equals(target.getName())) {
            hitNuno();
        }
    }

    /**
     * Branches are tested top to bottom and the first match wins, so order matters. For example,
     * hammer on the maitre gives "use.maitre.hammer" before the generic maitre branch can catch
     * it, and the generic maitre branch must stay after every specific maitre pair. Pairs that
     * match no branch go to stageEventUse.
     */
    public void eventUse(Actor item, Actor target) {
        super.eventUse(item, target);
        if ("maitre".equals(target.getName()) && "ticket-theater".equals(item.getName())) {
            useTicketTheaterOnMaitre();
        } else if (("maitre".equals(target.getName()) || "cloakroom".equals(target.getName())) && "ticket-clothes".equals(item.getName())) {
            useTicketClothesOnMaitre();
        } else if ("gum_machine".equals(target.getName()) && "coins".equals(item.getName())) {
            useCoinsOnMachine();
        } else if ("flute".equals(target.getName()) && "stick".equals(item.getName())) {
            useStickOnFlute(target);
        } else if ("showcase_closed".equals(target.getName()) && "stick".equals(item.getName())) {
            useStickOnShowcase();
        } else if ("candles".equals(target.getName()) && "candle".equals(item.getName())) {
            useCandleOnCandelabrum(target);
        } else if ("emergency".equals(target.getName()) && "hammer".equals(item.getName())) {
            useHammerOnGlass(target);
        } else if ("emergency".equals(target.getName()) && "evil-drink".equals(item.getName())) {
            startTalking("use.evildrink.emergency");
        } else if ("maitre".equals(target.getName()) && "coins".equals(item.getName())) {
            startTalking("use.maitre.coins");
        } else if ("maitre".equals(target.getName()) && "hammer".equals(item.getName())) {
            startTalkingRnd("use.maitre.hammer", 2);
        } else if ("maitre".equals(target.getName()) && "flute".equals(item.getName())) {
            startTalking("use.flute.maitre");
        } else if (("violin".equals(target.getName()) ||
                "gum_machine".equals(target.getName()) ||
                "showcase_closed".equals(target.getName()) ||
                "flute".equals(target.getName())) && "hammer".equals(item.getName())) {
            startTalking("use.hammer.dungeon");
        } else if (("candles_feed".equals(target.getName()) || "candles".equals(target.getName())) && "candle-light".equals(item.getName())) {
            startTalking("use.litcandle.candles");
        } else if ("candles_feed".equals(target.getName()) && "candle".equals(item.getName())) {
            startTalking("use.candle.candlesfeed");
        } else if ("fake_flute".equals(target.getName()) && "flute".equals(item.getName())) {
            startTalking("use.flute.stick");
        } else if ("maitre".equals(target.getName())) {
            startTalking("use.maitre.generic");
        } else {
            stageEventUse(item, target);
        }
    }

    /**
     * After either ticket has been given, the maitre only gives the cloakroom line; before that,
     * the "hit.maitre" key is used with a count of 4.
     */
    private void hitMaitre() {
        if (GameProgress.findEvent("give_ticket_clothes") || GameProgress.findEvent("give_ticket_theater")) {
            startTalking("hit.maitre.cloakroom");
        } else {
            startTalkingSeq("hit.maitre", 4);
        }
    }

    /**
     * The stage change starts together with the door animation, and onShow checks the "open-door"
     * animation name on return from the theater.
     */
    private void hitDoor() {
        this.mKidActor.setSideAnimation("open-door", false, null);
        StageManager.getInstance().changeToStageFade("beethoven.theater", 0.5F);
    }

    /**
     * Hides the pointer, plays the reach animation, and after 0.5 s plays the door sound, removes
     * the closed showcase, reveals the open one and re-enables the pointer. The event is saved at
     * once rather than after the delay; createBackElements reads it to build the open state on
     * later visits.
     */
    private void hitShowcase(final Actor target) {
        GameStage.mPointerState = PointerState.HIDDEN;
        this.mKidActor.setBackAnimation("giving", null);
        addAction(Actions.delay(0.5F, Actions.run(new Runnable() {
            public void run() {
                AudioPlayer.getInstance().playSound("sfx/beethoven/showcase_door");
                target.remove();
                LobbyStage.this.getRoot().findActor("showcase_open").setVisible(true);
                GameStage.mPointerState = PointerState.ENABLED;
            }
        })));
        GameProgress.saveEvent("open_showcase");
    }

    /**
     * The flute is passed as both swap arguments. Unlike swapStickByFlute, no Backpack change or
     * event happens here, so the flute stays in place and 1.2 s later the maitre yells and speaks.
     * The pointer comes back in the swap callback.
     */
    private void hitFlute(final Actor target) {
        GameStage.mPointerState = PointerState.HIDDEN;
        this.mKidActor.swap(target, target, true, new Vector2(12.0F, 15.0F), new Callback<Void>() {
            public void onCallback(Void p) {
                GameStage.mPointerState = PointerState.ENABLED;
            }
        });
        addAction(Actions.delay(1.2F, Actions.run(new Runnable() {
            public void run() {
                LobbyStage.this.mMaitreActor.yelling();
                LobbyStage.this.startTalking("maitre.flute");
            }
        })));
    }

    private void hitFakeFlute() {
        startTalking("hit.fakeflute");
    }

    /**
     * The callback adds the hammer to the Backpack and saves "pick_hammer", so createBackElements
     * leaves it out on later builds.
     */
    private void hitHammer(final Actor target) {
        GameStage.mPointerState = PointerState.HIDDEN;
        this.mKidActor.pickingUp(target, false, new Vector2(0.0F, 30.0F), new Callback<Void>() {
            public void onCallback(Void p) {
                Backpack.getInstance().add("hammer");
                GameProgress.saveEvent("pick_hammer");
                GameStage.mPointerState = PointerState.ENABLED;
            }
        });
    }

    private void hitGumMachine() {
        startTalking("hit.gum_machine.1");
    }

    private void hitCandles() {
        startTalking("hit.candles");
    }

    private void hitViolin() {
        startTalkingSeq("hit.violin", 2);
    }

    /**
     * Picks the line by whether "broke_emergency_glass" has been saved by useHammerOnGlass.
     */
    private void hitEmergency() {
        if (GameProgress.findEvent("broke_emergency_glass")) {
            startTalking("hit.emergency.broken");
        } else {
            startTalking("hit.emergency");
        }
    }

    /**
     * Once "into_bar" is recorded the maitre is hidden, so this handler and the three after it
     * switch to other text.
     */
    private void hitCloakroom() {
        if (!GameProgress.findEvent("into_bar")) {
            startTalking("hit.cloakroom");
        } else {
            startTalking("hit.cloakroom.nomaitre");
        }
    }

    private void hitCandlesFeed() {
        if (!GameProgress.findEvent("into_bar")) {
            startTalking("hit.candles_feed");
        } else {
            startTalking("use.generic.3");
        }
    }

    private void hitPortraitLeft() {
        if (!GameProgress.findEvent("into_bar")) {
            startTalking("hit.portraitleft");
        } else {
            startTalking("hit.portraitleft.nomaitre");
        }
    }

    private void hitPortraitRight() {
        if (!GameProgress.findEvent("into_bar")) {
            startTalking("hit.portraitright");
        } else {
            startTalking("hit.portraitright.nomaitre");
        }
    }

    private void hitIngo() {
        startTalkingSeq("hit.ingo", 4);
    }

    private void hitNuno() {
        startTalkingSeq("hit.nuno", 4);
    }

    /**
     * Public so that a dialogue line can trigger it by name through the reflective talk callback.
     */
    public void kelvinLookUp() {
        this.mKidActor.setSideAnimation("talk-high", false, null);
    }

    /**
     * After the gum has been picked, only a line is spoken. Otherwise the timeline starts when the
     * "giving" animation reports "pick-off": the coin sound plays and the player is unpaused. At
     * +0.5 s the gumball appears and the player walks to 2630,160. At +1.0 s pickupGum runs, and
     * its callback re-enables the pointer.
     */
    private void useCoinsOnMachine() {
        if (GameProgress.findEvent("pick_gum")) {
            startTalking("hit.gum_machine.afterpick");
            return;
        }
        GameStage.mPointerState = PointerState.HIDDEN;
        this.mKidActor.setSideAnimation("giving", true, new Callback<String>() {
            public void onCallback(String event) {
                if ("pick-off".equals(event)) {
                    AudioPlayer.getInstance().playSound("sfx/beethoven/coin_gumball");
                    LobbyStage.this.mKidActor.setPause(false);
                    LobbyStage.this.addAction(Actions.sequence(Actions.delay(0.5F, Actions.run(new Runnable() {
                                        public void run() {
                                            LobbyStage.this.launchGum();
                                            LobbyStage.this.moveKelvinTo(2630.0F, 160.0F);
                                        }
                                    })), Actions.delay(0.5F, Actions.run(new Runnable() {
                                        public void run() {
                                            LobbyStage.this.pickupGum();
                                        }
                                    }))));
                }
            }
        });
    }

    /**
     * Public so dialogue can call it. The gumball image is placed in the machine's parent one
     * z-index above it and fades in from alpha 0 over 0.25 s. Its name "gum" is what pickupGum
     * searches for, so this must run first.
     */
    public void launchGum() {
        Actor actorGum = getRoot().findActor("gum_machine");
        TextureAtlas atlasElements = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/lobby_elements.atlas");
        TextureAtlas.AtlasRegion reg = atlasElements.findRegion("lobby_gumball");
        Image imgGum = new Image(reg);
        imgGum.setName("gum");
        imgGum.setColor(1.0F, 1.0F, 1.0F, 0.0F);
        imgGum.setPosition(reg.offsetX, reg.offsetY);
        imgGum.addAction(Actions.fadeIn(0.25F));
        actorGum.getParent().addActor((Actor)imgGum);
        imgGum.setZIndex(actorGum.getZIndex() + 1);
    }

    /**
     * findActor returns the first actor named "gum", which exists only after launchGum. The
     * callback stores the gumball, saves "pick_gum", which blocks further purchases in
     * useCoinsOnMachine, and re-enables the pointer.
     */
    public void pickupGum() {
        Image imageGum = (Image)getRoot().findActor("gum");
        this.mKidActor.pickingUp(imageGum, true, new Callback<Void>() {
            public void onCallback(Void data) {
                Backpack.getInstance().add("gumball");
                GameProgress.saveEvent("pick_gum");
                GameStage.mPointerState = PointerState.ENABLED;
            }
        });
    }

    /**
     * The line starts at once and the hand-over 1 s later. On "pick-off" the maitre reads the
     * ticket. On "complete" the ticket leaves the Backpack and "give_ticket_theater" is saved,
     * which opens the BLUE zone and the RED double-tap exit. The pointer then comes back.
     */
    private void useTicketTheaterOnMaitre() {
        GameStage.mPointerState = PointerState.HIDDEN;
        startTalking("use.maitre.teatherticket");
        addAction(Actions.delay(1.0F, Actions.run(new Runnable() {
                            public void run() {
                                LobbyStage.this.mKidActor.setSideAnimation("giving-delay", false, new Callback<String>() {
                                            public void onCallback(String data) {
                                                if ("pick-off".equals(data)) {
                                                    LobbyStage.this.mMaitreActor.readTicket();
                                                } else if ("complete".equals(data)) {
                                                    Backpack.getInstance().remove("ticket-theater");
                                                    GameProgress.saveEvent("give_ticket_theater");
                                                    GameStage.mPointerState = PointerState.ENABLED;
                                                }
                                            }
                                        });
                            }
                        })));
    }

    /**
     * The ticket is removed before any animation. After the give callback, the action sequence
     * runs: +1 s unpause the player, +4 s start the pick-up of the hat, +4.7 s the maitre's
     * gaveTopHat. The sequence does not wait for the pick-up callback, which adds the hat, saves
     * "give_ticket_clothes" and re-enables the pointer.
     */
    private void useTicketClothesOnMaitre() {
        GameStage.mPointerState = PointerState.HIDDEN;
        Backpack.getInstance().remove("ticket-clothes");
        this.mKidActor.give(new Image(), false, new Vector2(), new Callback<Void>() {
            public void onCallback(Void data) {
                LobbyStage.this.startTalking("use.maitre.clothingticket");
                LobbyStage.this.mMaitreActor.giveTopHat();
                LobbyStage.this.addAction(Actions.sequence(Actions.delay(1.0F), Actions.run(new Runnable() {
                                    public void run() {
                                        LobbyStage.this.mKidActor.setPause(false);
                                    }
                                }), Actions.delay(3.0F), Actions.run(new Runnable() {
                                    public void run() {
                                        LobbyStage.this.mKidActor.pickingUp(new Image(), false, new Callback<Void>() {
                                                    public void onCallback(Void data) {
                                                        Backpack.getInstance().add("hat");
                                                        GameProgress.saveEvent("give_ticket_clothes");
                                                        GameStage.mPointerState = PointerState.ENABLED;
                                                    }
                                                });
                                    }
                                }), Actions.delay(0.7F), Actions.run(new Runnable() {
                                    public void run() {
                                        LobbyStage.this.mMaitreActor.gaveTopHat();
                                    }
                                })));
            }
        });
    }

    /**
     * Public. The stick image is created hidden, named "fake_flute" and placed one z-index above
     * the flute, so the swap animation can exchange the two. The stick leaves the Backpack before
     * the animation. The callback adds the flute and saves "swap_flute", which makes
     * createBackElements build the stick from then on. Callers hide the pointer beforehand, and
     * the callback restores it.
     */
    public void swapStickByFlute(final Actor stickActor) {
        TextureAtlas atlasElements = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/lobby_elements.atlas");
        UserData userData = new UserData();
        userData.addHitDestiny(new Vector2(2055.0F, 190.0F), "hit");
        Image imgStick = new Image(atlasElements.findRegion("lobby_stick"));
        imgStick.setName("fake_flute");
        imgStick.setVisible(false);
        imgStick.setUserObject(userData);
        stickActor.getParent().addActor((Actor)imgStick);
        imgStick.setZIndex(stickActor.getZIndex() + 1);
        Backpack.getInstance().remove("stick");
        this.mKidActor.swap(stickActor, imgStick, true, new Vector2(12.0F, 15.0F), new Callback<Void>() {
                    public void onCallback(Void data) {
                        Backpack.getInstance().add("flute");
                        GameProgress.saveEvent("swap_flute");
                        GameStage.mPointerState = PointerState.ENABLED;
                    }
                });
        // The maitre's line is scheduled on the maitre actor, so its 1.2 s delay runs alongside
        // the swap animation.
        this.mMaitreActor.addAction(Actions.delay(1.2F, Actions.run(new Runnable() {
                            public void run() {
                                LobbyStage.this.startTalking("maitre.flute.afterswitch");
                            }
                        })));
    }

    private void useStickOnFlute(final Actor fakeFlute) {
        GameStage.mPointerState = PointerState.HIDDEN;
        swapStickByFlute(fakeFlute);
    }

    /**
     * Opens the showcase after 0.5 s by hiding the closed one, not removing it. When the "giving"
     * animation completes, the walk is posted to the next frame; the player goes to the flute's
     * 2055,190 spot and then swapStickByFlute runs. That needs an actor named "flute", which
     * exists only while "swap_flute" is unsaved. The pointer stays hidden until the swap callback.
     */
    private void useStickOnShowcase() {
        GameStage.mPointerState = PointerState.HIDDEN;
        addAction(Actions.delay(0.5F, Actions.run(new Runnable() {
                            public void run() {
                                AudioPlayer.getInstance().playSound("sfx/beethoven/showcase_door");
                                LobbyStage.this.getRoot().findActor("showcase_closed").setVisible(false);
                                LobbyStage.this.getRoot().findActor("showcase_open").setVisible(true);
                            }
                        })));
        this.mKidActor.setBackAnimation("giving", new Callback<String>() {
                    public void onCallback(String data) {
                        if ("complete".equals(data))
                            Gdx.app.postRunnable(new Runnable() {
                                        public void run() {
                                            LobbyStage.this.moveKelvinTo(2055.0F, 190.0F, new Callback<Void>() {
                                                        public void onCallback(Void data) {
                                                            LobbyStage.this.swapStickByFlute(LobbyStage.this.getRoot().findActor("flute"));
                                                        }
                                                    });
                                        }
                                    });
                    }
                });
        GameProgress.saveEvent("open_showcase");
    }

    /**
     * The candle leaves the Backpack first. A flame spine actor is created hidden at alpha 0, one
     * z-index above the candelabrum, and added to mDisposeList so the stage disposes it.
     * lightCandle receives the flame, and its callback adds "candle-light", saves "light_candle"
     * and re-enables the pointer.
     */
    private void useCandleOnCandelabrum(final Actor candles) {
        GameStage.mPointerState = PointerState.HIDDEN;
        Backpack.getInstance().remove("candle");
        TextureAtlas flameAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/candle_light.atlas");
        SpineActor actorFlame = new SpineActor("spine/beethoven/candle-light.skel", "candle-light", 0.4F, true, new TextureAtlas[] { flameAtlas });
        actorFlame.setVisible(false);
        actorFlame.setColor(new Color(1.0F, 1.0F, 1.0F, 0.0F));
        candles.getParent().addActor((Actor)actorFlame);
        actorFlame.setZIndex(candles.getZIndex() + 1);
        this.mDisposeList.add(actorFlame);
        this.mKidActor.lightCandle((Actor)actorFlame, new Callback<Void>() {
                    public void onCallback(Void p) {
                        LobbyStage.this.startTalking("use.candle.candlestick");
                        Backpack.getInstance().add("candle-light");
                        GameProgress.saveEvent("light_candle");
                        GameStage.mPointerState = PointerState.ENABLED;
                    }
                });
    }

    private void useHammerOnGlass(final Actor emergency) {
        // Once the achievement is recorded, further hammer uses only produce a line.
        if (GameProgress.findAchievement(AchievementManager.Achivements.FRUSTRATED_FIREMAN)) {
            startTalking("use.emergency.hammer.nomore");
            return;
        }
        GameStage.mPointerState = PointerState.HIDDEN;
        // The broken-glass image is created, at alpha 0, only on the first break. Later breaks
        // reuse the one built by createBackElements, which the "interaction" fade then targets by
        // name.
        if (!GameProgress.findEvent("broke_emergency_glass")) {
            TextureAtlas atlasElements = AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/lobby_elements.atlas");
            TextureAtlas.AtlasRegion brokenGlassReg = atlasElements.findRegion("lobby_brokenglass");
            final Image imgBrokenGlass = new Image(brokenGlassReg);
            imgBrokenGlass.setName("brokenglass");
            imgBrokenGlass.setPosition(brokenGlassReg.offsetX, brokenGlassReg.offsetY);
            imgBrokenGlass.setTouchable(Touchable.disabled);
            imgBrokenGlass.setColor(new Color(1.0F, 1.0F, 1.0F, 0.0F));
            ((Group)getRoot().findActor("backgroup")).addActor((Actor)imgBrokenGlass);
            imgBrokenGlass.setZIndex(emergency.getZIndex() + 1);
        }
        GameProgress.saveEvent("broke_emergency_glass");
        // Read after saveEvent, so this use is included in the count compared with 3. For example,
        // counts of 1 and 2 give the normal line, while 3 or more give the achievement line and
        // save the achievement, which the check at the top then blocks.
        final int countBroken = GameProgress.countEvent("broke_emergency_glass");
        this.mKidActor.setSideAnimation("hammering-glass", false, new Callback<String>() {
                    public void onCallback(String event) {
                        if ("interaction".equals(event)) {
                            LobbyStage.this.getRoot().findActor("brokenglass").addAction(Actions.fadeIn(0.5F));
                            AudioPlayer.getInstance().playSound("sfx/beethoven/hammer_glass");
                        } else if ("complete".equals(event)) {
                            if (countBroken >= 3) {
                                LobbyStage.this.startTalking("use.hammer.achievement");
                                GameProgress.saveAchievement(AchievementManager.Achivements.FRUSTRATED_FIREMAN);
                            } else {
                                LobbyStage.this.startTalking("use.emergency.hammer");
                            }
                            GameStage.mPointerState = PointerState.ENABLED;
                        }
                    }
                });
    }

    /**
     * Entering BLUE without the theater ticket cancels the pending hit and pushes the player back;
     * with the ticket nothing happens here.
     */
    private void kelvinIntoTheaterZone() {
        if (!GameProgress.findEvent("give_ticket_theater")) {
            cancelHit();
            kelvinNotPass();
        }
    }

    /**
     * The pointer returns only when the player reaches 1400,150. The maitre's gesture and line
     * start at the same time as the walk.
     */
    private void kelvinNotPass() {
        GameStage.mPointerState = PointerState.HIDDEN;
        this.mKidActor.scaredFace();
        moveKelvinTo(1400.0F, 150.0F, new Callback<Void>() {
                    public void onCallback(Void data) {
                        GameStage.mPointerState = PointerState.ENABLED;
                    }
                });
        this.mMaitreActor.notPass();
        startTalking("maitre.notpass");
    }

    /**
     * After the 3 s line the pointer is set to ENABLED, although nothing in this method hides it.
     */
    private void onShowFromAllergic() {
        this.mKidActor.lookToSide(400.0F, 150.0F, true);
        addAction(Actions.delay(3.0F, Actions.run(new Runnable() {
                            public void run() {
                                LobbyStage.this.startTalking("kelvin.after.peanut");
                                GameStage.mPointerState = PointerState.ENABLED;
                            }
                        })));
    }
}
