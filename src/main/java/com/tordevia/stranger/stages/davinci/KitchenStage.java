/*
 * Runs the kitchen scene. It builds layered groups of background art, props, the door, the hoe and
 * the cook. It routes taps and item use to handlers by matching actor names. Saved progress events
 * (close_kitchen, lock_kitchen, enter_kitchen, pick_*) decide both how the scene is rebuilt and
 * which branch each handler takes. Dialog lines can run public methods of the stage by name
 * through reflection. Animated sequences hide the pointer and turn it back on from their
 * completion callbacks.
 */
package com.tordevia.stranger.stages.davinci;

import com.badlogic.gdx.Gdx;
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
import com.badlogic.gdx.utils.reflect.Method;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.PairLine;
import com.tordevia.stranger.model.UserData;
import com.tordevia.stranger.model.ZoneData;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.ui.davinci.CookActor;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

/**
 * The public methods that have no caller in this class, such as pickEggs, pickMeat or
 * enterKitchen, can be named by a dialog line's eventName and run through createTalkCallbacks, so
 * their names act as data and renaming one silently breaks that dialog step.
 */
public class KitchenStage extends DaVinciStage {

    /**
     * Actor names matched in eventHit and eventUse; HOE_KEY is also the backpack item id that
     * lockDoor removes and unlockDoor adds back.
     */
    private static final String DOOR_KEY = "kitchendoor";
    public static final String OVERDOOR_KEY = "overdoor";
    private static final String EGGS_KEY = "eggs";
    private static final String POT_KEY = "pot";
    private static final String POISON_KEY = "poison";
    private static final String HOE_KEY = "hoe";
    private static final String RECIPES_KEY = "kitchenrecipes";
    /**
     * Starts in static-open; createOrderElements switches it to static-closed when close_kitchen
     * is saved, and closeDoor, openDoor and appearCook animate it.
     */
    public SpineActor mDoorSpine;
    public CookActor mCookActor;
    /**
     * Set by unlockDoor and read when openDoor completes, so the first open after an unlock brings
     * the cook in; cookEnterAfterLock clears it.
     */
    public boolean doorWasLocked;

    public KitchenStage() {
        super("davinci.kitchen", "maps/map_davinci_kitchen.png", "maps/map_davinci_kitchen_shadow.png",
                "maps/map_davinci_kitchen_exits.png");

        mMapScales.put(120f, 0.65f);
        mMapScales.put(95f, 0.65f);
        mMapScales.put(70f, 0.5f);
        mMapScales.put(0f, 0.5f);

        // The exit is registered before the elements are built so that createOrderElements can
        // remove it again when close_kitchen is saved.
        addKitchenExit();
        // Must run before createElements, which inserts mKidActor into the order group between the
        // two overdoor images.
        createKelvin(1200f, 350f);
        // Scene2d draws children in the order they are added, so the background goes first, then
        // the back, order and front groups stack on top of it.
        createBackground();
        createElements();
        createTalkCallbacks();
    }

    private void createBackground() {
        Group background = new Group();
        // The background never takes hits, so touches fall through to the props and walk logic.
        background.setTouchable(Touchable.disabled);

        // Mobile draws each background image at twice its region size; both halves share the
        // factor so the seam between them stays aligned.
        float factor = !Tools.isMobile() ? 1f : 2f;

        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_kitchen_1.atlas");
        Image main = new Image(atlas.findRegion("bkg_kitchen-1"));
        main.setSize(main.getWidth() * factor, main.getHeight() * factor);
        background.addActor(main);

        atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_kitchen_2.atlas");
        Image mainExt = new Image(atlas.findRegion("bkg_kitchen-2"));
        mainExt.setSize(mainExt.getWidth() * factor, mainExt.getHeight() * factor);
        // The second half starts at the scaled right edge of the first; for example, a 1000 px
        // region scaled to 2000 on mobile puts it at x = 2000.
        mainExt.setPosition(main.getRight(), 0);
        background.addActor(mainExt);

        // The stage width becomes the combined scaled width of both halves.
        setStageWidth(mainExt.getRight());
        addActor(background);
    }

    /**
     * Holds the glow and the props sitting behind Kelvin; it is added before the order group, so
     * it is drawn beneath him.
     */
    private void createBackElements() {
        TextureAtlas ambAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/kitchen_elements.atlas");
        TextureAtlas glowAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/kitchen-glow.atlas");

        Group backGroup = new Group();
        backGroup.setName("backgroup");

        // Glow
        SpineActor glowActor = new SpineActor("spine/davinci/kitchen-glow.skel", "animation",
                1, true, new TextureAtlas[]{glowAtlas});
        glowActor.setPosition(1330, 545);
        backGroup.addActor(glowActor);
        mDisposeList.add(glowActor);

        // Once pick_poison is saved the poison is never created, so later visits show no bottle
        // and eventHit cannot receive it.
        if (!GameProgress.findEvent("pick_poison")) {
            // Poison
            UserData poisonData = new UserData();
            poisonData.addHitDestiny("hit", new Vector2(1460, 400));

            TextureAtlas.AtlasRegion poisonRegion = ambAtlas.findRegion("kitchen_poison");
            Image poison = new Image(poisonRegion);
            poison.setName(POISON_KEY);
            // Atlas offsets place the trimmed region where it sat on the full scene canvas, the
            // same pattern used for every region image here.
            poison.setPosition(poisonRegion.offsetX, poisonRegion.offsetY);
            poison.setUserObject(poisonData);
            backGroup.addActor(poison);
        }

        // Eggs
        UserData eggsData = new UserData();
        eggsData.addHitDestiny("hit", new Vector2(1320, 390));

        // The eggs have no image of their own; this invisible actor only gives a tappable
        // rectangle over the background art.
        Actor eggs = new Actor();
        eggs.setName(EGGS_KEY);
        eggs.setBounds(1390, 670, 80, 40);
        eggs.setUserObject(eggsData);
        backGroup.addActor(eggs);

        // Recipes Actor
        UserData recipesData = new UserData();
        recipesData.addHitDestiny("hit", new Vector2(1500, 390));

        // Like the eggs, a bare hit rectangle with no drawing.
        Actor recipesActor = new Actor();
        recipesActor.setName(RECIPES_KEY);
        recipesActor.setBounds(1550, 650, 170, 170);
        recipesActor.setUserObject(recipesData);
        backGroup.addActor(recipesActor);

        addActor(backGroup);
    }

    private void createOrderElements() {
        TextureAtlas ambAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/kitchen_elements.atlas");
        TextureAtlas doorsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/doors.atlas");
        TextureAtlas hoeAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/hoe-door.atlas");

        // Child order sets draw order: door, right overdoor, Kelvin, left overdoor, hoe, cook,
        // pot, so Kelvin appears in front of the right part of the doorway and behind the left
        // part.
        Group orderGroup = new Group();

        // Door
        UserData doorData = new UserData();
        doorData.addHitDestiny("hit", new Vector2(1880, 420));
        // Besides the plain hit point, the door has variants keyed by the lock_kitchen and
        // close_kitchen event names and one for the hoe item, so more than one stand point can be
        // registered for this door.
        doorData.addHitDestiny("hit", "lock_kitchen", new Vector2(1940, 420));
        doorData.addHitDestiny("hoe", "close_kitchen", new Vector2(1940, 420));
        doorData.addHitDestiny("hit", "close_kitchen", new Vector2(1830, 420));
        doorData.hotspotOffset.set(-10, 125);

        mDoorSpine = new SpineActor("spine/davinci/door-kitchen.skel", "static-open", 1, true,
                new TextureAtlas[]{doorsAtlas});
        mDoorSpine.setName(DOOR_KEY);
        mDoorSpine.setPosition(2003, 453);
        mDoorSpine.setUserObject(doorData);
        // The door's Spine events drive its sounds, so the open and close sounds stay in step with
        // the animation frames.
        mDoorSpine.addListener(new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("sound-open".equals(param)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/door-open-1");
                } else if ("sound-close".equals(param)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/door-close-1");
                }
            }
        });
        orderGroup.addActor(mDoorSpine);

        // Overdoor right
        TextureAtlas.AtlasRegion overDoorRegion = ambAtlas.findRegion("kitchen_overdoor-r");
        Image overdoor = new Image(overDoorRegion);
        overdoor.setPosition(overDoorRegion.offsetX, overDoorRegion.offsetY);
        overdoor.setTouchable(Touchable.disabled);
        orderGroup.addActor(overdoor);

        // Kelvin is inserted here rather than added to the stage, which is why createKelvin has to
        // run before this method.
        orderGroup.addActor(mKidActor);

        // Overdoor left
        overDoorRegion = ambAtlas.findRegion("kitchen_overdoor-l");
        overdoor = new Image(overDoorRegion);
        overdoor.setName(OVERDOOR_KEY);
        overdoor.setPosition(overDoorRegion.offsetX, overDoorRegion.offsetY);
        overdoor.setTouchable(Touchable.disabled);
        orderGroup.addActor(overdoor);

        // Hoe
        UserData hoeData = new UserData();
        // The hoe's z-index is set by hand in lockDoor and unlockDoor instead.
        hoeData.updateZIndex = false;

        SpineActor hoeActor = new SpineActor("spine/davinci/hoe-door.skel", "static-out", 1, true,
                new TextureAtlas[]{hoeAtlas});
        hoeActor.setName(HOE_KEY);
        hoeActor.setPosition(1935, 601);
        hoeActor.setUserObject(hoeData);
        // The hoe on the door takes no hits; it is only driven through its animations and the
        // knocking event.
        hoeActor.setTouchable(Touchable.disabled);
        hoeActor.addListener(new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("sound-knocking".equals(param)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/knock-kitchen-door");
                }
            }
        });
        orderGroup.addActor(hoeActor);
        mDisposeList.add(hoeActor);

        // Cook
        mCookActor = new CookActor();
        mCookActor.setTouchable(Touchable.disabled);
        orderGroup.addActor(mCookActor);

        // Pot
        UserData outPotData = new UserData();
        outPotData.addHitDestiny("hit", new Vector2(1240, 390));

        TextureAtlas.AtlasRegion outPotRegion = ambAtlas.findRegion("kitchen_overpot");
        Image outPot = new Image(outPotRegion);
        outPot.setName(POT_KEY);
        outPot.setPosition(outPotRegion.offsetX, outPotRegion.offsetY);
        outPot.setUserObject(outPotData);
        orderGroup.addActor(outPot);

        // Update elements if events are saved
        if (GameProgress.findEvent("enter_kitchen"))
            mCookActor.setVisible(false);

        if (GameProgress.findEvent("close_kitchen")) {
            removeKitchenExit();
            mDoorSpine.setAnimation("static-closed", true);
        }

        if (GameProgress.findEvent("lock_kitchen"))
            hoeActor.setAnimation("static-in", true);

        addActor(orderGroup);
    }

    private void createFrontElements() {
        TextureAtlas ambAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/kitchen_elements.atlas");

        Group frontGroup = new Group();
        frontGroup.setName("frontgroup");

        // Wall
        TextureAtlas.AtlasRegion wallRegion = ambAtlas.findRegion("kitchen_wall");
        Image wall = new Image(wallRegion);
        wall.setPosition(wallRegion.offsetX, wallRegion.offsetY);
        wall.setTouchable(Touchable.disabled);
        frontGroup.addActor(wall);

        // Column
        TextureAtlas.AtlasRegion columnRegion = ambAtlas.findRegion("kitchen_column");
        Image column = new Image(columnRegion);
        column.setPosition(columnRegion.offsetX, columnRegion.offsetY);
        column.setTouchable(Touchable.disabled);
        frontGroup.addActor(column);

        addActor(frontGroup);
    }

    private void createElements() {
        createBackElements();
        createOrderElements();
        createFrontElements();

        // Runs after createOrderElements because that is where mCookActor and mDoorSpine are
        // created; earlier, this would add nulls.
        mDisposeList.addAll(mCookActor, mDoorSpine);
    }

    private void createTalkCallbacks() {
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line param) {
                if (param.eventName != null) {
                    try {
                        // Dialog lines name a public method of this stage to run
                        Method eventM = ClassReflection.getMethod(KitchenStage.class, param.eventName);
                        eventM.invoke(KitchenStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }

                // A talkTime of zero means the line has no mouth animation; only Kelvin's talk
                // takes the flip flag.
                if (param.talkTime != 0) {
                    if ("kelvin".equals(param.actor))
                        mKidActor.talk(param.talkTime, param.flip);
                    else if ("cook".equals(param.actor))
                        mCookActor.talk(param.talkTime);
                }
            }
        };

        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine param) {
                // Talking stops only when the next line has a different speaker or there is none.
                // With lines kelvin, kelvin, cook, Kelvin keeps talking through his second line
                // and stops before the cook's.
                if ("kelvin".equals(param.actualLine.actor) &&
                        (param.nextLine == null || !"kelvin".equals(param.nextLine.actor)))
                    mKidActor.stopTalk();
                else if ("cook".equals(param.actualLine.actor) &&
                        (param.nextLine == null || !"cook".equals(param.nextLine.actor)))
                    mCookActor.stopTalk();
            }
        };
    }

    public void addKitchenExit() {
        // The BLUE zone leads to the gallery; a repeated put just replaces the same key.
        mExitData.put(ColorZone.BLUE, new ZoneData("stage.gallery",
                new Vector2(1930, 430), "walk_left"));
    }

    public void removeKitchenExit() {
        // Takes the door's exit out of mExitData while the door is shut; openDoor and appearCook
        // put it back.
        mExitData.remove(ColorZone.BLUE);
    }

    @Override
    public void onShow(String fromStage, String toStage) {
        super.onShow(fromStage, toStage);

        // Arriving from the gallery, Kelvin turns toward the doorway point that the BLUE exit also
        // uses.
        if ("davinci.gallery".equals(fromStage))
            mKidActor.lookToSide(1930, 430, false);

        // Until enter_kitchen is saved every visit replays the lean into the kitchen; after it,
        // the RED colour is blocked in the paths map.
        if (!GameProgress.findEvent("enter_kitchen")) {
            showKelvinLean();
        } else {
            getPathsMap().addBlockColor(Color.RED);
        }

        // Music starts only when not coming from the gallery, and onHide stops it only when not
        // going there, so the ambience keeps playing across kitchen and gallery.
        if (!"davinci.gallery".equals(fromStage))
            AudioPlayer.getInstance().playMusic("mfx/davinci/amb_windyafternoon", AudioPlayer.MFXType.AMBIENCE, 0.5f);
    }

    @Override
    public void onHide(String toStage) {
        super.onHide(toStage);

        if (!"davinci.gallery".equals(toStage))
            AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_windyafternoon", 0.5f);
    }

    @Override
    public void eventExitZone(ColorZone zone) {
        super.eventExitZone(zone);

        if (zone == ColorZone.BLUE)
            StageManager.getInstance().changeToStageFade("davinci.gallery");
    }

    @Override
    public void eventExitZoneDoubleTap(ColorZone zone) {
        // A double tap on an exit acts the same as a single tap.
        eventExitZone(zone);
    }

    @Override
    public void eventHit(Actor actor) {
        super.eventHit(actor);

        // Dispatch by the names set in the create methods; unnamed or unknown actors only get the
        // base handling.
        if (DOOR_KEY.equals(actor.getName()))
            hitDoor();
        else if (POISON_KEY.equals(actor.getName()))
            hitPoison(actor);
        else if (EGGS_KEY.equals(actor.getName()))
            hitEggs();
        else if (POT_KEY.equals(actor.getName()))
            hitPot();
        else if (RECIPES_KEY.equals(actor.getName()))
            hitRecipes();
    }

    @Override
    public void eventUse(Actor targetItem, Actor actor) {
        super.eventUse(targetItem, actor);

        // targetItem is the held item and actor is the scene target; any pair not listed falls
        // through to stageEventUse.
        if (DOOR_KEY.equals(actor.getName()) && HOE_KEY.equals(targetItem.getName()))
            useHoeOnDoor();
        else if (POT_KEY.equals(actor.getName()) && EGGS_KEY.equals(targetItem.getName()))
            startTalking("use.eggs.pot");
        else if (POT_KEY.equals(actor.getName()) && "meat".equals(targetItem.getName()))
            startTalking("use.meat.pot");
        else if (POT_KEY.equals(actor.getName()) && "pepper".equals(targetItem.getName()))
            startTalking("use.eggs.pot");
        else if (POT_KEY.equals(actor.getName()) && "feather".equals(targetItem.getName()))
            startTalking("combine.recipe.elements");
        else
            stageEventUse(targetItem, actor);
    }

    /**
     * The door cycles through three states: locked goes to unlock, closed goes to open, and open
     * goes to close.
     */
    private void hitDoor() {
        if (GameProgress.findEvent("lock_kitchen"))
            unlockDoor();
        else if (GameProgress.findEvent("close_kitchen"))
            openDoor();
        else {
            mPointerState = PointerState.HIDDEN;

            closeDoor(new Callback<Void>() {
                @Override
                public void onCallback(Void param) {
                    // The door remark plays only the first time the door is closed this way; the
                    // pointer comes back either way.
                    if (!GameProgress.findDialog("hit.kitchen.door"))
                        startTalking("hit.kitchen.door");

                    mPointerState = PointerState.ENABLED;
                }
            });
        }
    }

    /**
     * Before lock_kitchen, touching the poison, the eggs or the pot calls the cook in instead of
     * acting.
     */
    private void hitPoison(Actor poison) {
        if (!GameProgress.findEvent("lock_kitchen")) {
            appearCook();
        } else {
            mPointerState = PointerState.HIDDEN;

            startTalking("hit.emptypoison");

            // The item and the pick_poison event are saved only in the pick-up callback;
            // pick_poison keeps the bottle from being rebuilt on later visits.
            mKidActor.pickingUpDown(poison, true, new Vector2(0, -25), new Callback<Void>() {
                @Override
                public void onCallback(Void param) {
                    Backpack.getInstance().add("poison");
                    GameProgress.saveEvent("pick_poison");

                    mPointerState = PointerState.ENABLED;
                }
            });
        }
    }

    /**
     * Same gating as the poison; after the lock, the dialog depends on whether pick_eggs is
     * already saved.
     */
    private void hitEggs() {
        if (!GameProgress.findEvent("lock_kitchen"))
            appearCook();
        else if (GameProgress.findEvent("pick_eggs"))
            startTalking("hit.eggs.have");
        else
            startTalking("hit.eggs");
    }

    public void pickEggs() {
        mPointerState = PointerState.HIDDEN;

        // The eggs are given only on "complete", so the pointer stays hidden for the whole
        // animation and a skipped event would leave it hidden.
        mKidActor.setSideAnimation("picking-up-higher", true, new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("complete".equals(param)) {
                    Backpack.getInstance().add("eggs");
                    GameProgress.saveEvent("pick_eggs");

                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    /**
     * Mirrors hitEggs, with pick_meat deciding the dialog.
     */
    private void hitPot() {
        if (!GameProgress.findEvent("lock_kitchen"))
            appearCook();
        else if (GameProgress.findEvent("pick_meat"))
            startTalking("hit.meat.have");
        else
            startTalking("hit.meat");
    }

    public void pickMeat() {
        mPointerState = PointerState.HIDDEN;

        mKidActor.setSideAnimation("picking-up", true, new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("complete".equals(param)) {
                    Backpack.getInstance().add("meat");
                    GameProgress.saveEvent("pick_meat");

                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    private void hitRecipes() {
        startTalking("hit.kitchenrecipes");
    }

    /**
     * The exit is removed at the "interaction" frame, when the door starts to swing; close_kitchen
     * is saved only at "complete", and then endCallback runs. The caller is responsible for
     * turning the pointer back on.
     */
    private void closeDoor(final Callback<Void> endCallback) {
        mKidActor.setSideAnimation("touch", true, new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("interaction".equals(param)) {
                    removeKitchenExit();

                    mDoorSpine.setAnimation("close", false);
                    mDoorSpine.addAnimation("static-closed", false, 0);
                } else if ("complete".equals(param)) {
                    GameProgress.saveEvent("close_kitchen");
                    endCallback.onCallback(null);
                }
            }
        });
    }

    /**
     * Mirror of closeDoor. On completion a door that had been unlocked hands control to
     * cookEnterAfterLock instead of turning the pointer back on.
     */
    private void openDoor() {
        mPointerState = PointerState.HIDDEN;

        mKidActor.setSideAnimation("touch", true, new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("interaction".equals(param)) {
                    addKitchenExit();

                    mDoorSpine.setAnimation("open", false);
                    mDoorSpine.addAnimation("static-open", false, 0);
                } else if ("complete".equals(param)) {
                    GameProgress.removeEvent("close_kitchen");

                    if (doorWasLocked)
                        cookEnterAfterLock();
                    else
                        mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    public void cookEnterAfterLock() {
        // Clearing the flag first stops a later open from replaying the cook's entry; removing
        // enter_kitchen makes the next onShow replay the lean scene.
        doorWasLocked = false;
        GameProgress.removeEvent("enter_kitchen");

        // postRunnable defers the walk and the cook's entry to the next frame on the render
        // thread, after the current animation callback has returned.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                moveKelvinTo(1440, 370, new Callback<Void>() {
                    @Override
                    public void onCallback(Void param) {
                        mKidActor.setSideAnimation("static", true, null);
                    }
                });

                mCookActor.setOutsideKitchen();
                mCookActor.appearInRoom(new Runnable() {
                    @Override
                    public void run() {
                        startTalking("kitchen.whatdo");
                    }
                });
            }
        });
    }

    public void doorKnock() {
        // Two knocking plays are queued back to back, and each one fires a "sound-knocking" event
        // that plays the knock sound.
        SpineActor hoeActor = (SpineActor) getRoot().findActor(HOE_KEY);
        hoeActor.setAnimation("knocking", false);
        hoeActor.addAnimation("knocking", false, 0);
    }

    private void useHoeOnDoor() {
        mPointerState = PointerState.HIDDEN;

        // A door that is already shut is locked on the spot; an open door is first closed, then
        // Kelvin walks over and locks it.
        if (GameProgress.findEvent("close_kitchen"))
            lockDoor();
        else
            closeDoor(new Callback<Void>() {
                @Override
                public void onCallback(Void param) {
                    moveAndPutHoe();
                }
            });
    }

    public void moveAndPutHoe() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                // 1940, 420 is the same point registered as the hoe destination on the door, so
                // Kelvin ends up where a direct hoe use would place him.
                moveKelvinTo(1940, 420, new Callback<Void>() {
                    @Override
                    public void onCallback(Void param) {
                        lockDoor();
                    }
                });
            }
        });
    }

    public void lockDoor() {
        // At the "hoe-door" event the hoe is set one index below Kelvin in the order group, so
        // Kelvin is drawn over it while it plays "locking". On "complete", the hoe leaves the
        // backpack and lock_kitchen is saved.
        mKidActor.setBackAnimation("hoe-door", new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("hoe-door".equals(param)) {
                    SpineActor hoeActor = (SpineActor) getRoot().findActor(HOE_KEY);
                    hoeActor.setZIndex(mKidActor.getZIndex() - 1);
                    hoeActor.setAnimation("locking", false);
                } else if ("complete".equals(param)) {
                    startTalking("use.hoe.kitchendoor");

                    Backpack.getInstance().remove(HOE_KEY);
                    GameProgress.saveEvent("lock_kitchen");

                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    private void unlockDoor() {
        // Marks the unlock so the next openDoor brings the cook in.
        doorWasLocked = true;
        mPointerState = PointerState.HIDDEN;

        mKidActor.setBackAnimation("hoe-door", new Callback<String>() {
            @Override
            public void onCallback(String param) {
                if ("hoe-door".equals(param)) {
                    SpineActor hoeActor = (SpineActor) getRoot().findActor(HOE_KEY);
                    hoeActor.setAnimation("unlocking", false);
                } else if ("complete".equals(param)) {
                    SpineActor hoeActor = (SpineActor) getRoot().findActor(HOE_KEY);
                    // Index 2 in the order group, which with the children as built puts the hoe
                    // after the door and the right overdoor, behind Kelvin.
                    hoeActor.setZIndex(2);

                    Backpack.getInstance().add(HOE_KEY);
                    // Only lock_kitchen is removed; close_kitchen stays, so the next tap on the
                    // door opens it.
                    GameProgress.removeEvent("lock_kitchen");

                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    private void showKelvinLean() {
        // Any running line is cancelled first; the RED block is lifted, and Kelvin leans in and
        // then loops kitchen-static while the first or the repeat cook dialog plays.
        cancelLineOrOption();

        getPathsMap().removeBlockColor(Color.RED);
        mKidActor.lookToSide(1900, 470, true);
        mKidActor.setSideAnimation("kitchen-in", true, null);
        mKidActor.addSideAnimation("kitchen-static", true, 0);

        if (!GameProgress.findDialog("hit.cook"))
            startTalking("hit.cook");
        else
            startTalking("hit.cook.subsequent");
    }

    public void showCookOptions() {
        Array<String> options = new Array<>(String.class);

        // These are the options left out. Before the horse dialog has been heard both pigeon
        // entries are left out; after it the horse entry is, and the pigeon entry gives way to its
        // repeat form once the pigeon dialog has been heard.
        if (GameProgress.findDialog("dialog.cook.horse")) {
            options.add("dialog.cook.horse");

            if (GameProgress.findDialog("dialog.cook.pigeon"))
                options.add("dialog.cook.pigeon");
            else
                options.add("dialog.cook.pigeonagain");
        } else {
            options.add("dialog.cook.pigeon");
            options.add("dialog.cook.pigeonagain");
        }

        // toArray on a typed Array yields a String[] for showOptionDialog.
        showOptionDialog("hit.cook.options", options.toArray());
    }

    public void showGallery() {
        // Gives dialog lines a way to leave to the gallery by name.
        StageManager.getInstance().changeToStageFade("davinci.gallery");
    }

    public void enterKitchen() {
        mPointerState = PointerState.HIDDEN;

        // enter_kitchen is saved at once, before any movement, so the cook stays hidden on a
        // rebuild even if the sequence is cut short.
        GameProgress.saveEvent("enter_kitchen");

        mKidActor.setSideAnimation("kitchen-out", true, null);
        mCookActor.leaveRoom();

        // Timeline: after 0.5 s Kelvin steps 100 px to the left (from x = 1900 to 1800, say); 5 s
        // later he walks to 1940, 375, and only when he arrives is RED blocked and the pointer
        // turned back on.
        addAction(Actions.sequence(
                Actions.delay(0.5f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        moveKelvinTo(mKidActor.getX() - 100, mKidActor.getY());
                    }
                }),
                Actions.delay(5f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        moveKelvinTo(1940, 375, new Callback<Void>() {
                            @Override
                            public void onCallback(Void param) {
                                getPathsMap().addBlockColor(Color.RED);
                                mPointerState = PointerState.ENABLED;
                            }
                        });
                    }
                })
        ));
    }

    public void appearCook() {
        mPointerState = PointerState.HIDDEN;

        // A closed door is swung open at once, with no Kelvin animation, restoring the exit and
        // clearing close_kitchen so the cook can come through.
        if (GameProgress.findEvent("close_kitchen")) {
            addKitchenExit();

            mDoorSpine.setAnimation("open", false);
            mDoorSpine.addAnimation("static-open", false, 0);

            GameProgress.removeEvent("close_kitchen");
        }

        // Clearing enter_kitchen makes the next visit start again with the lean scene.
        GameProgress.removeEvent("enter_kitchen");

        mCookActor.setOutsideKitchen();
        // The first meeting plays kitchen.leavenow and later ones the subsequent form; the pointer
        // stays hidden through this method.
        mCookActor.appearInRoom(new Runnable() {
            @Override
            public void run() {
                if (!GameProgress.findDialog("kitchen.leavenow"))
                    startTalking("kitchen.leavenow");
                else
                    startTalking("kitchen.leavenow.subsequent");
            }
        });
    }

    public void cookStartYelling() {
        // Thin wrappers so dialog lines can start and stop the cook's yelling by method name.
        mCookActor.startYelling();
    }

    public void cookEndYelling() {
        mCookActor.endYelling();
    }

    public void kelvinOutKitchen() {
        // Once the 0.5 s fade completes, the stage change to the gallery is posted, the cook is
        // reset and the pointer comes back.
        HUDStage.getInstance().makeFadeScreen(0.5f, new Callback<Void>() {
            @Override
            public void onCallback(Void param) {
                postChangeToStage("davinci.gallery");
                resetCookPosition();

                mPointerState = PointerState.ENABLED;
            }
        });
    }

    public void resetCookPosition() {
        // The door is sent to the back of its group, then the cook returns to its own starting
        // position.
        mDoorSpine.toBack();
        mCookActor.resetPosition();
    }
}
