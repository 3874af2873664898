/*
 * Builds the library scene of the ending and handles its clickable objects. Three background
 * images laid side by side fix the stage width. The scene then adds named hit zones and pickable
 * items, a group holding Kelvin, a tinted time machine leading to "ending.studio", foreground
 * props with pulsing lights and particles, and two parallax overlays. Red is added as a block
 * colour on the paths map in the constructor and lifted only while Kelvin walks to the machine.
 * eventHit dispatches by actor name. The diamond and the magnet go into the backpack and are saved
 * as progress events, so a rebuilt stage hides them. The machine walks Kelvin over and switches to
 * "walk". The other zones start a dialogue.
 */
package com.tordevia.stranger.stages.ending;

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
import com.tordevia.stranger.ui.ParallaxImage;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.Tools;

public class LibraryStage extends EndingStage {
    /**
     * The diamond and magnet keys serve both as actor names for findActor and eventHit and as item
     * names added to the backpack.
     */
    private static final String DIAMOND_KEY = "diamond";
    private static final String MAGNET_KEY = "magnet";
    private static final String DIAMOND_ZONE_KEY = "diamond_zone";
    private static final String STATUE_ZONE_KEY = "statue_zone";
    private static final String ARMOR_ZONE_KEY = "armor_zone";
    private static final String SULFUR_ZONE_KEY = "sulfur_zone";
    private static final String BOOK_ZONE_KEY = "book_zone";

    /**
     * Constructor
     */
    public LibraryStage() {
        super("ending.library", "maps/map_ending_library.png", "maps/map_ending_library_shadow.png");

        // The 46 and 0 keys both map to 0.65, so 0.80 is the only other scale in the table.
        mMapScales.put(120f, 0.80f);
        mMapScales.put(46f, 0.65f);
        mMapScales.put(0f, 0.65f);
        // Red stays a blocking colour on the paths map except during hitTimeMachine, which removes
        // it for the walk and adds it back on arrival.
        getPathsMap().addBlockColor(Color.RED);

        // Kelvin must exist before createElements, because createOrderElements adds mKidActor to a
        // group.
        createKelvin(1500, 650);
        createBackground();
        createElements();
        // The overlays come after createBackground, because they read the stage width set there.
        // They are added last, so they draw above all other groups.
        createOvers();
        createTalkCallbacks();
    }

    /**
     * Create background
     */
    private void createBackground() {
        Group group = new Group();
        group.setTouchable(Touchable.disabled);

        // Mobile builds double each region's size. All three images use the same factor, so they
        // still meet edge to edge.
        float scale = Tools.isMobile() ? 2 : 1;

        // Background 1
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/bkg_library_1.atlas");
        Image image = new Image(atlas.findRegion("bkg_library-1"));
        image.setSize(image.getWidth() * scale, image.getHeight() * scale);
        group.addActor(image);

        // Background 2
        atlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/bkg_library_2.atlas");
        image = new Image(atlas.findRegion("bkg_library-2"));
        image.setSize(image.getWidth() * scale, image.getHeight() * scale);
        // Each image is placed at the scaled right edge of the one before it. With widths of 2000,
        // 2000 and 1500, the images start at 0, 2000 and 4000.
        image.setPosition(group.getChild(0).getRight(), 0);
        group.addActor(image);

        // Background 3
        atlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/bkg_library_3.atlas");
        image = new Image(atlas.findRegion("bkg_library-3"));
        image.setSize(image.getWidth() * scale, image.getHeight() * scale);
        // The third image's right edge is the sum of all three widths, 5500 in the example above,
        // and becomes the stage width.
        image.setPosition(group.getChild(1).getRight(), 0);
        group.addActor(image);

        // Set stage width
        setStageWidth(image.getRight());

        addActor(group);
    }

    /**
     * Create elements
     */
    private void createElements() {
        // Time machine color
        Color petrol = new Color(0.6f, 0.5686275f, 0.46666667f, 1);

        // Background elements
        createBackElements();

        // Order elements
        createOrderElements();

        // Create time machine
        createTimeMachine(0.5f, 2800, 100, false, petrol, "ending.studio");

        // Overlap elements
        createFrontElements();
    }

    /**
     * Create overlaps
     */
    private void createOvers() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/library_elements.atlas");
        // The offset is half of this Stage's own width, which is distinct from the stage width set
        // in createBackground.
        float offset = getWidth() / 2;

        // The left overlay starts one half-width in from the left, at x = offset.
        ParallaxImage left = new ParallaxImage(atlas.findRegion("library_overleft"), 2, 1);
        left.setPosition(offset, 0);
        left.setTouchable(Touchable.disabled);

        ParallaxImage right = new ParallaxImage(atlas.findRegion("library_overright"), 2, 1);
        // Example: with a stage width of 4500, an own width of 1280 (offset 640) and an overlay
        // 500 wide, x = 9000 - 640 - 500 = 7860.
        right.setPosition(getStageWidth() * 2 - offset - right.getWidth(), 0);
        right.setTouchable(Touchable.disabled);

        Group group = new Group();
        group.addActor(left);
        group.addActor(right);

        addActor(group);
    }

    /**
     * Create back elements
     */
    private void createBackElements() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/library_elements.atlas");

        Group group = new Group();
        group.setName("backgroup");

        // Armor hit area
        UserData data = new UserData();
        // Each zone is a plain, undrawn Actor whose bounds catch the hit. Its UserData holds a
        // separate point under "hit", here (1100, 300), which lies outside the zone's own bounds.
        data.addHitDestiny("hit", new Vector2(1100, 300));
        Actor actor = new Actor();
        actor.setName(ARMOR_ZONE_KEY);
        actor.setBounds(770, 300, 160, 540);
        actor.setUserObject(data);
        group.addActor(actor);

        // Sulfur hit area
        data = new UserData();
        data.addHitDestiny("hit", new Vector2(1750, 300));
        actor = new Actor();
        actor.setName(SULFUR_ZONE_KEY);
        actor.setBounds(1830, 370, 100, 100);
        actor.setUserObject(data);
        group.addActor(actor);

        // Book hit area
        data = new UserData();
        data.addHitDestiny("hit", new Vector2(2200, 300));
        actor = new Actor();
        actor.setName(BOOK_ZONE_KEY);
        actor.setBounds(1995, 380, 180, 110);
        actor.setUserObject(data);
        group.addActor(actor);

        // Diamond case
        TextureAtlas.AtlasRegion region = atlas.findRegion("library_diamondcase");
        Image image = new Image(region);
        // The atlas offsets restore where the trimmed region sat in its untrimmed image, so each
        // prop lands at its layout position without hard-coded coordinates.
        image.setPosition(region.offsetX, region.offsetY);
        image.setTouchable(Touchable.disabled);
        group.addActor(image);

        // Diamond
        region = atlas.findRegion("library_diamond");
        Image diamond = new Image(region);
        diamond.setName(DIAMOND_KEY);
        diamond.setPosition(region.offsetX, region.offsetY);
        // The diamond image ignores touches, so it is picked through diamondZone below. hitDiamond
        // hides both actors by name.
        diamond.setTouchable(Touchable.disabled);
        group.addActor(diamond);

        // Diamond hit area
        data = new UserData();
        data.addHitDestiny("hit", new Vector2(2925, 350));
        Actor diamondZone = new Actor();
        diamondZone.setName(DIAMOND_ZONE_KEY);
        // The zone spans 2865 to 2985 horizontally, and its "hit" point (2925, 350) lies below it.
        diamondZone.setBounds(2865, 450, 120, 120);
        diamondZone.setUserObject(data);
        group.addActor(diamondZone);

        // Statue hit area
        data = new UserData();
        data.addHitDestiny("hit", new Vector2(3850, 480));
        actor = new Actor();
        actor.setName(STATUE_ZONE_KEY);
        actor.setBounds(3575, 550, 200, 400);
        actor.setUserObject(data);
        group.addActor(actor);

        // Magnet
        data = new UserData();
        data.addHitDestiny("hit", new Vector2(4030, 340));
        region = atlas.findRegion("library_magnet");
        Image magnet = new Image(region);
        magnet.setName(MAGNET_KEY);
        magnet.setPosition(region.offsetX, region.offsetY);
        // Unlike the diamond, the magnet image is itself touchable and carries the UserData.
        // eventHit therefore receives the image, and hitMagnet hands it to pickingUp.
        magnet.setUserObject(data);
        group.addActor(magnet);

        // Time machine
        data = new UserData();
        data.addHitDestiny("hit", new Vector2(2900, 100));
        actor = new Actor();
        actor.setName("machine");
        // This zone, named "machine", spans x 2400 to 2800 and triggers hitTimeMachine. Its "hit"
        // point lies at x 2900, beyond the zone's right edge.
        actor.setBounds(2400, 100, 400, 700);
        actor.setUserObject(data);
        group.addActor(actor);

        // Remove diamond if it's picked
        if (GameProgress.findEvent("pick_diamond")) {
            // Both actors are hidden so the taken diamond is neither drawn nor hittable again when
            // the stage is rebuilt; libGDX hit tests skip invisible actors.
            diamond.setVisible(false);
            diamondZone.setVisible(false);
        }

        // Remove magnet if it's picked
        if (GameProgress.findEvent("pick_magnet")) {
            // The magnet needs no separate zone, so hiding the image removes both its drawing and
            // its hit area.
            magnet.setVisible(false);
        }

        addActor(group);
    }

    /**
     * Create the group of elements to draw in order for Z depth
     */
    private void createOrderElements() {
        Group group = new Group();

        // Kid Actor
        group.addActor(mKidActor);

        addActor(group);
    }

    /**
     * Create front elements
     */
    private void createFrontElements() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/library_elements.atlas");

        Group group = new Group();
        group.setName("frontgroup");

        TextureAtlas.AtlasRegion region;
        Image image;
        SpineActor spine;

        // Chair
        region = atlas.findRegion("library_chair");
        image = new Image(region);
        image.setPosition(region.offsetX, region.offsetY);
        image.setTouchable(Touchable.disabled);
        group.addActor(image);

        // Table
        region = atlas.findRegion("library_table");
        image = new Image(region);
        image.setPosition(region.offsetX, region.offsetY);
        image.setTouchable(Touchable.disabled);
        group.addActor(image);

        // Back light
        region = atlas.findRegion("library_lightback");
        image = new Image(region);
        image.setPosition(region.offsetX, region.offsetY);
        image.setTouchable(Touchable.disabled);
        // The light loops forever on a 15-second cycle: a 5 s hold, a 5 s fade to 0.5 alpha, then
        // a 5 s return to full alpha.
        image.addAction(Actions.repeat(-1, Actions.sequence(
                Actions.delay(5), Actions.alpha(0.5f, 5), Actions.alpha(1, 5)
        )));
        image.setTouchable(Touchable.disabled);
        group.addActor(image);

        // Back particles light
        spine = new SpineActor("spine/newton/particles-library.skel", "animation", 1, true, new TextureAtlas[]{ atlas });
        // The back particle actor is positioned after creation and ignores touches.
        spine.setPosition(1050, 300);
        spine.setTouchable(Touchable.disabled);
        group.addActor(spine);

        // Front light
        region = atlas.findRegion("library_lightfront");
        image = new Image(region);
        image.setPosition(region.offsetX, region.offsetY);
        image.setTouchable(Touchable.disabled);
        // The same 15-second cycle is used as for the back light, and it starts at the same time.
        image.addAction(Actions.repeat(-1, Actions.sequence(
                Actions.delay(5), Actions.alpha(0.5f, 5), Actions.alpha(1, 5)
        )));
        image.setTouchable(Touchable.disabled);
        group.addActor(image);

        // Front particles light
        spine = new SpineActor("spine/newton/particles-library.skel", "animation", 1, true, new TextureAtlas[]{ atlas });
        // This copy of the same particle animation runs 10% faster than the back copy.
        spine.setTimeScale(1.1f);
        spine.setPosition(350, 150);
        spine.setTouchable(Touchable.disabled);
        group.addActor(spine);

        addActor(group);
    }

    /**
     * Create talk callbacks
     */
    private void createTalkCallbacks() {
        // Talk callback
        mTalkCallback = new Callback<Line>() {
            // The reflective call runs before the speaker animates. If no method matches, the
            // exception is printed and the line still plays.
            @Override
            public void onCallback(Line result) {
                // Check for events
                if (result.eventName != null) try {
                    // Only zero-argument public methods can be named, since no parameter types are
                    // passed.
                    ClassReflection.getMethod(LibraryStage.class, result.eventName).invoke(LibraryStage.this);
                } catch (ReflectionException e) {
                    e.printStackTrace();
                }

                // Lines with a talkTime of 0 carry only an event. Lise's animation lives in the
                // HUD stage rather than this stage.
                if (result.talkTime != 0) {
                    if ("kelvin".equals(result.actor))
                        mKidActor.talk(result.talkTime, result.flip);
                    else if ("lise".equals(result.actor))
                        HUDStage.getInstance().talkLise(result.talkTime);
                    else if ("lupin".equals(result.actor))
                        mLupinMachine.talk(result.talkTime);
                }
            }
        };

        // Cancel talk callback
        mCancelTalkCallback = new Callback<PairLine>() {
            // The speaker stops only when the next line is absent or belongs to another speaker,
            // so consecutive lines keep one animation running. Only the first matching branch
            // runs.
            @Override
            public void onCallback(PairLine result) {
                if ("kelvin".equals(result.actualLine.actor) && (result.nextLine == null || !"kelvin".equals(result.nextLine.actor)))
                    mKidActor.stopTalk();
                else if ("lise".equals(result.actualLine.actor) && (result.nextLine == null || !"lise".equals(result.nextLine.actor)))
                    HUDStage.getInstance().stopTalkLise();
                else if ("lupin".equals(result.actualLine.actor) && (result.nextLine == null || !"lupin".equals(result.nextLine.actor)))
                    mLupinMachine.stopTalk();
            }
        };
    }

    @Override
    public void onShow(String currentStageName, String parameters) {
        super.onShow(currentStageName, parameters);

        // The timer flag is switched on every time the stage is shown.
        mTimerOn = true;

        // The theme plays at half volume only when no current stage name is passed in.
        if (currentStageName == null)
            AudioPlayer.getInstance().playMusic("mfx/ending/ending_theme", 0.5f);
    }

    @Override
    public void eventHit(Actor target) {
        // The base handler runs first. Targets with none of these names get no extra handling
        // here, and only the first matching name runs.
        super.eventHit(target);

        if (DIAMOND_ZONE_KEY.equals(target.getName()))
            hitDiamond();
        else if (MAGNET_KEY.equals(target.getName()))
            hitMagnet(target);
        else if ("machine".equals(target.getName()))
            hitTimeMachine();
        else if (SULFUR_ZONE_KEY.equals(target.getName()))
            startTalking("hit.sulfur");
        else if (BOOK_ZONE_KEY.equals(target.getName()))
            startTalking("hit.book");
        else if (STATUE_ZONE_KEY.equals(target.getName()))
            startTalking("hit.statue");
        else if (ARMOR_ZONE_KEY.equals(target.getName()))
            startTalking("hit.armor");
    }

    @Override
    public void eventUse(Actor target, Actor origin) {
        super.eventUse(target, origin);

        // The use event is passed on to stageEventUse after the base handler.
        stageEventUse(target, origin);
    }

    /**
     * Hit diamond
     */
    private void hitDiamond() {
        // The pointer stays hidden until the animation reports "complete".
        mPointerState = PointerState.HIDDEN;

        mKidActor.setBackAnimation("pick-up-diamond", new Callback<String>() {
            @Override
            public void onCallback(String result) {
                // The animation reports named events in order. "pick-on" hides the diamond and its
                // zone, "pick-off" stores the item and saves progress, and "complete" starts the
                // dialogue and re-enables the pointer.
                if ("pick-on".equals(result)) {
                    // Both lookups search from the root by the names set in createBackElements.
                    getRoot().findActor(DIAMOND_KEY).setVisible(false);
                    getRoot().findActor(DIAMOND_ZONE_KEY).setVisible(false);
                } else if ("pick-off".equals(result)) {
                    Backpack.getInstance().add(DIAMOND_KEY);
                    GameProgress.saveEvent("pick_diamond");
                } else if ("complete".equals(result)) {
                    // Talk
                    startTalking("hit.diamond");
                    // This writes the same static pointer state that was set to HIDDEN at the
                    // start of the method.
                    GameStage.mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    /**
     * Hit magnet
     */
    private void hitMagnet(Actor actor) {
        mPointerState = PointerState.HIDDEN;

        // The callback runs once the pick-up ends. It starts the dialogue, stores the magnet,
        // saves the event and re-enables the pointer.
        mKidActor.pickingUp(actor, true, new Vector2(25, -15), new Callback<Void>() {
            @Override
            public void onCallback(Void result) {
                // Talk
                startTalking("hit.magnet");

                // Put magnet in backpack
                Backpack.getInstance().add(MAGNET_KEY);

                // Save magnet
                GameProgress.saveEvent("pick_magnet");

                GameStage.mPointerState = PointerState.ENABLED;
            }
        });
    }

    /**
     * Hit time machine
     */
    private void hitTimeMachine() {
        mPointerState = PointerState.HIDDEN;

        // Red is unblocked so the route to (2600, 200) may cross red areas of the paths map.
        getPathsMap().removeBlockColor(Color.RED);

        // Move the time machine to back
        moveMachineToBack();

        // Kelvin move to machine
        moveKelvinTo(2600, 200, new Callback<Void>() {
            @Override
            public void onCallback(Void result) {
                // The block is restored on arrival, before the stage changes, so the next visit
                // starts blocked again.
                getPathsMap().addBlockColor(Color.RED);

                // The stage switches to "walk" only after Kelvin reaches the machine.
                changeStage("walk");
            }
        });
    }
}
