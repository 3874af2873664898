/*
 * Builds and runs the lobby scene of the ending: three background panels laid side by side, click
 * zones and showcase images, the kid actor's group and a time machine. Clicks reach eventHit and
 * item drops reach eventUse; both dispatch on actor names to dialogue keys or to animations whose
 * named callback events update the scene, the backpack and GameProgress. Dialogue lines can call
 * public no-argument methods of this stage by reflection through mTalkCallback, which is how the
 * vault and ending flows can be started from a conversation. The saved events pick_cane and
 * pick_horn decide at construction which showcase images are visible. onShow picks an entry flow
 * from the name of the previous stage.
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
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class LobbyStage extends EndingStage {
    private static final String CANE_ZONE_KEY = "cane_zone";
    private static final String VIOLIN_ZONE_KEY = "violin_zone";
    private static final String HORNCASE_KEY = "horncase";
    private static final String HORNCASE_EMPTY_KEY = "horncase_empty";
    private static final String GUMMACHINE_KEY = "gum_machine";
    private static final String CANE_KEY = "cane";

    {
        // Instance initializers run after the super constructor returns and before the constructor
        // body, so these four pairs are in the inherited mMapScales before createKelvin runs.
        mMapScales.put(120f, 0.75f);
        mMapScales.put(62f, 0.55f);
        mMapScales.put(43f, 0.45f);
        mMapScales.put(0f, 0.45f);
    }

    public LobbyStage() {
        super("ending.lobby", "maps/map_ending_lobby.png", "maps/map_ending_lobby_shadow.png");
        // Red is a blocked colour in the paths map; hitTimeMachine lifts this block only while
        // Kelvin walks to the machine and restores it on arrival.
        getPathsMap().addBlockColor(Color.RED);
        createKelvin(3000f, 200f);
        // Groups are added in call order, so the background group is added first and draws under
        // the element groups added by createElements.
        createBackground();
        createElements();
        createTalkCallbacks();
        // Stays false for the gallery and vault entries; onShow's default branch and startEnding
        // switch it on.
        saveStage = false;
    }

    private void createBackground() {
        Group backgroupGroup = new Group();
        backgroupGroup.setTouchable(Touchable.disabled);
        float factor;
        // Mobile builds draw each panel at twice its region size, and the stage width below scales
        // with it.
        if (!Tools.isMobile()) {
            factor = 1f;
        } else {
            factor = 2f;
        }

        //BACKGROUND 1
        TextureAtlas sourceTexture = AssetsHandler.getTextureAtlas("gfx/hidef/ending/bkg_lobby_1.atlas");
        Image backgroundImage1 = new Image(sourceTexture.findRegion("bkg_lobby-1"));
        backgroundImage1.setSize(backgroundImage1.getWidth() * factor, backgroundImage1.getHeight() * factor);
        backgroupGroup.addActor(backgroundImage1);
        //BACKGROUND 2
        sourceTexture = AssetsHandler.getTextureAtlas("gfx/hidef/ending/bkg_lobby_2.atlas");
        Image backgroundImage2 = new Image(sourceTexture.findRegion("bkg_lobby-2"));
        backgroundImage2.setSize(backgroundImage2.getWidth() * factor, backgroundImage2.getHeight() * factor);
        // Each panel starts at the right edge of the previous one; widths of 1000, 1200 and 900
        // would put panels at x 0, 1000 and 2200 and make the stage 3100 wide.
        backgroundImage2.setPosition(backgroundImage1.getRight(), 0f);
        backgroupGroup.addActor(backgroundImage2);
        //BACKGROUND 3
        sourceTexture = AssetsHandler.getTextureAtlas("gfx/hidef/ending/bkg_lobby_3.atlas");
        Image backgroundImage3 = new Image(sourceTexture.findRegion("bkg_lobby-3"));
        backgroundImage3.setSize(backgroundImage3.getWidth() * factor, backgroundImage3.getHeight() * factor);
        backgroundImage3.setPosition(backgroundImage2.getRight(), 0f);
        backgroupGroup.addActor(backgroundImage3);

        // The stage width is taken from the last panel's right edge, so adding or resizing a panel
        // changes the scrollable width.
        setStageWidth(backgroundImage3.getRight());
        addActor(backgroupGroup);
    }

    private void createElements() {
        Color fogColor = new Color(0.57254905f, 0.50980395f, 0.3137255f, 1f);
        createBackElements();
        createOrderElements();
        // The fog colour built above is passed here; the time machine is created after the kid's
        // group and before the front group.
        createTimeMachine(0.45f, 2900f, 100f, true, fogColor, "ending.library");
        createFrontElements();
    }

    private void createBackElements() {
        Group backGroup = new Group();
        backGroup.setName("backgroup");
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/lobby_elements.atlas");
        //EXTRA CANES
        TextureAtlas.AtlasRegion elementAtlas = textureAtlas.findRegion("lobby_extra-canes");
        Image extraCanes = new Image(elementAtlas);
        // Atlas offsets give where a trimmed region sat in its original image, so placing each
        // element at its offsets puts it back at its spot in the full scene.
        extraCanes.setPosition(elementAtlas.offsetX, elementAtlas.offsetY);
        extraCanes.setTouchable(Touchable.disabled);
        backGroup.addActor(extraCanes);
        //CANE
        elementAtlas = textureAtlas.findRegion("lobby_cane");
        Image cane = new Image(elementAtlas);
        cane.setName(CANE_KEY);
        cane.setPosition(elementAtlas.offsetX, elementAtlas.offsetY);
        // The cane image takes no touches; clicks on it are handled by the invisible cane_zone
        // actor below, so hiding the image never removes the click target.
        cane.setTouchable(Touchable.disabled);
        backGroup.addActor(cane);
        UserData userData = new UserData();
        // Each UserData entry is keyed by interaction: "hit" for plain clicks, and on the horn
        // case also the item name that eventUse handles for it.
        userData.addHitDestiny("hit", new Vector2(675f, 180f));
        // A bare Actor draws nothing; its bounds only define a click area over the painted
        // background.
        Actor actor = new Actor();
        actor.setName(CANE_ZONE_KEY);
        actor.setBounds(625f, 255f, 100f, 230f);
        actor.setUserObject(userData);
        backGroup.addActor(actor);
        //VIOLIN
        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(1700f, 190f));
        actor = new Actor();
        actor.setName(VIOLIN_ZONE_KEY);
        actor.setBounds(1782, 268, 174, 449f);
        actor.setUserObject(userData);
        backGroup.addActor(actor);
        //HORNCASE EMPTY
        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(2000f, 200f));
        elementAtlas = textureAtlas.findRegion("lobby_horncase_empty");
        Image horncase_empty = new Image(elementAtlas);
        horncase_empty.setName(HORNCASE_EMPTY_KEY);
        horncase_empty.setPosition(elementAtlas.offsetX, elementAtlas.offsetY);
        horncase_empty.setUserObject(userData);
        // The empty case starts hidden and is swapped in either here from saved progress or in
        // useDiamondOnHornCase; its own name makes eventHit answer with a different line.
        horncase_empty.setVisible(false);
        backGroup.addActor(horncase_empty);
        //HORNCASE
        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(2000f, 200f));
        userData.addHitDestiny("drafter-diamond", new Vector2(2200f, 220f));
        elementAtlas = textureAtlas.findRegion("lobby_horncase");
        Image horncase = new Image(elementAtlas);
        horncase.setName(HORNCASE_KEY);
        horncase.setPosition(elementAtlas.offsetX, elementAtlas.offsetY);
        horncase.setUserObject(userData);
        backGroup.addActor(horncase);
        //GUM MACHINE
        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(2600f, 197f));
        actor = new Actor();
        actor.setName(GUMMACHINE_KEY);
        actor.setBounds(2690, 287, 148, 374f);
        actor.setUserObject(userData);
        backGroup.addActor(actor);
        //TIME MACHINE
        userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(2800f, 100f));
        actor = new Actor();
        // Matched by this literal name in eventHit rather than by a constant.
        actor.setName("machine");
        actor.setBounds(2900, 100f, 350, 650f);
        actor.setUserObject(userData);
        backGroup.addActor(actor);

        // Restores the scene from saved events, so a cane or horn taken earlier stays gone when
        // the stage is rebuilt.
        if (GameProgress.findEvent("pick_cane")) {
            cane.setVisible(false);
        }
        if (GameProgress.findEvent("pick_horn")) {
            horncase.setVisible(false);
            horncase_empty.setVisible(true);
        }

        addActor(backGroup);
    }

    private void createOrderElements() {
        Group orderGroup = new Group();
        // The kid actor gets its own group, between the back elements and the time machine and
        // front group in drawing order.
        orderGroup.addActor(mKidActor);
        addActor(orderGroup);
    }

    private void createFrontElements() {
        Group frontGroup = new Group();
        // Added last, so anything put in this group would draw above every other group of the
        // stage.
        addActor(frontGroup);
    }

    private void createTalkCallbacks() {
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line event) {
                // A line's event name is the name of a public method of this stage
                if (event.eventName != null) {
                    try {
                        // Only public methods taking no arguments can be found this way, e.g. an
                        // eventName of "showVault" calls showVault(); a failed lookup is only
                        // printed and the talk handling below still runs.
                        ClassReflection.getMethod(LobbyStage.class, event.eventName).invoke(LobbyStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }
                // A talkTime of zero means no talking animation; actor names other than the three
                // listed are ignored.
                if (event.talkTime != 0) {
                    if ("kelvin".equals(event.actor)) {
                        mKidActor.talk(event.talkTime, event.flip);
                    } else if ("lise".equals(event.actor)) {
                        HUDStage.getInstance().talkLise(event.talkTime);
                    } else if ("lupin".equals(event.actor)) {
                        mLupinMachine.talk(event.talkTime);
                    }
                }
            }
        };

        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine event) {
                // A speaker's talking animation stops only when there is no next line or the next
                // line belongs to someone else, so consecutive lines by one speaker keep it
                // running.
                if ("kelvin".equals(event.actualLine.actor) && (event.nextLine == null || !"kelvin".equals(event.nextLine.actor))) {
                    mKidActor.stopTalk();
                } else if ("lise".equals(event.actualLine.actor) && (event.nextLine == null || !"lise".equals(event.nextLine.actor))) {
                    HUDStage.getInstance().stopTalkLise();
                } else if ("lupin".equals(event.actualLine.actor) && (event.nextLine == null || !"lupin".equals(event.nextLine.actor))) {
                    mLupinMachine.stopTalk();
                }
            }
        };
    }

    @Override
    public void onShow(String lastStage, String area) {
        super.onShow(lastStage, area);
        // The previous stage chooses the entry: gallery starts the intro call, vault resumes the
        // conversation with the area it returned, and anything else is normal play.
        if ("ending.gallery".equals(lastStage)) {
            showIntroCommunication();
        } else if ("ending.vault".equals(lastStage)) {
            onShowFromVault(area);
        } else {
            mTimerOn = true;
            saveStage = true;
            // A null previous stage means no stage handed over to this one, so the theme music is
            // started here.
            if (lastStage == null) {
                AudioPlayer.getInstance().playMusic("mfx/ending/ending_theme", 0.5f);
            }
        }
    }

    @Override
    public void eventHit(Actor actor) {
        // The base handler runs before the name dispatch; a name matching none of the branches
        // does nothing more here.
        super.eventHit(actor);
        if (CANE_ZONE_KEY.equals(actor.getName())) {
            hitCane();
        } else if (HORNCASE_KEY.equals(actor.getName())) {
            hitHornCase();
        } else if ("machine".equals(actor.getName())) {
            hitTimeMachine();
        } else if (VIOLIN_ZONE_KEY.equals(actor.getName())) {
            startTalking("hit.violin");
        } else if (GUMMACHINE_KEY.equals(actor.getName())) {
            startTalking("hit.gum_machine");
        } else if (HORNCASE_EMPTY_KEY.equals(actor.getName())) {
            startTalking("hit.showcase.empty");
        }
    }

    @Override
    public void eventUse(Actor item, Actor actor) {
        super.eventUse(item, actor);
        // Specific item and target pairs are tested first; every unmatched pair falls through to
        // stageEventUse.
        if (HORNCASE_KEY.equals(actor.getName()) && "drafter-diamond".equals(item.getName())) {
            useDiamondOnHornCase();
        } else if (HORNCASE_KEY.equals(actor.getName()) && CANE_KEY.equals(item.getName())) {
            startTalking("use.cane.showcase");
        } else if (HORNCASE_KEY.equals(actor.getName()) && "drafter".equals(item.getName())) {
            startTalking("use.drafter.showcase");
        } else if (HORNCASE_KEY.equals(actor.getName()) && "diamond".equals(item.getName())) {
            startTalking("use.diamond.showcase");
        } else if (VIOLIN_ZONE_KEY.equals(actor.getName()) && "drafter-diamond".equals(item.getName())) {
            startTalking("use.drafter-diamond.violin");
        } else {
            stageEventUse(item, actor);
        }
    }

    public void showIntroCommunication() {
        // Waits two seconds, then plays the bracer animation; only its "complete" event shows
        // Lise, 300 units left of the HUD's right edge, and starts the dialogue.
        addAction(Actions.delay(2f, Actions.run(new Runnable() {
            @Override
            public void run() {
                mKidActor.talkOnBracer(new Callback<String>() {
                    @Override
                    public void onCallback(String event) {
                        if ("complete".equals(event)) {
                            HUDStage hudStage = HUDStage.getInstance();
                            hudStage.turnOnLise(hudStage.getWidth() - 300f, 100f);
                            startTalking("kelvin.lise.lupin");
                        }
                    }
                });
            }
        })));
    }

    public void showVault() {
        // Lise is turned off before the fade starts, and the stage switch happens only in the
        // fade's callback.
        HUDStage.getInstance().turnOffLise();
        HUDStage.getInstance().makeFadeScreen(0.25f, 0.5f, new Callback<Void>() {
            @Override
            public void onCallback(Void event) {
                StageManager.getInstance().changeToStage("ending.vault");
            }
        });
    }

    public void showVaultBuilding() {
        HUDStage.getInstance().turnOffLise();
        HUDStage.getInstance().makeFadeScreen(0.25f, 0.5f, new Callback<Void>() {
            @Override
            public void onCallback(Void event) {
                // Same as showVault but passes the area "build" to the vault stage.
                StageManager.getInstance().changeToStage("ending.vault", "build");
            }
        });
    }

    private void onShowFromVault(String origin) {
        HUDStage hudStage = HUDStage.getInstance();
        hudStage.turnOnLise(hudStage.getWidth() - 300f, 100f);
        // The vault reports "finale" as the area for one return path; any other area continues
        // with the second vault conversation.
        if ("finale".equals(origin)) {
            startTalking("kelvin.lise.vault.4");
        } else {
            startTalking("kelvin.lise.vault.2");
        }
    }

    /**
     * Public and argument-free, so a dialogue line's event name can reach it through
     * mTalkCallback.
     */
    public void startEnding() {
        mTimerOn = true;
        saveStage = true;
        Backpack.getInstance().add("text");
        GameProgress.saveEvent("text_arrive");
        HUDStage.getInstance().turnOffLise();
        // The pointer is re-enabled and the backpack shown only once the bracer-down animation
        // reports "complete".
        mKidActor.setSideAnimation("bracer-down", mKidActor.isFlip(), new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("complete".equals(event)) {
                    HUDStage.getInstance().showBackpack();
                    GameStage.mPointerState = PointerState.ENABLED;
                }
            }
        });
        // The intro music is faded out over the given time while the theme starts at half volume.
        AudioPlayer.getInstance().stopMusic("mfx/ending/ending_intro", 5f);
        AudioPlayer.getInstance().playMusic("mfx/ending/ending_theme", 0.5f);
    }

    private void hitCane() {
        // Once the cane is picked the click only plays a dialogue line, so the pickup cannot
        // repeat.
        if (GameProgress.findEvent("pick_cane")) {
            startTalking("hit.cane.have");
            return;
        }
        // Input is hidden for the whole animation; the steps are keyed to its events: "pick-on"
        // hides the image, "pick-off" stores the item and the saved event, "complete" talks and
        // re-enables the pointer.
        mPointerState = PointerState.HIDDEN;
        mKidActor.setBackAnimation("pick-up-kane", new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("pick-on".equals(event)) {
                    // Looks the image up by its name, which is the value of CANE_KEY.
                    getRoot().findActor("cane").setVisible(false);
                } else if ("pick-off".equals(event)) {
                    Backpack.getInstance().add("cane");
                    GameProgress.saveEvent("pick_cane");
                } else if ("complete".equals(event)) {
                    startTalking("hit.cane");
                    GameStage.mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    private void hitHornCase() {
        startTalking("hit.horn");
    }

    private void useDiamondOnHornCase() {
        // Same event pattern as hitCane: sounds at the cut and pop events, the showcase images
        // swapped at "pick-on", and the backpack and progress updated at "pick-off".
        mPointerState = PointerState.HIDDEN;
        mKidActor.setBackAnimation("drafter-glass", new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("sound-cut-glass".equals(event)) {
                    AudioPlayer.getInstance().playSound("sfx/ending/cut-glass");
                } else if ("sound-pop-glass".equals(event)) {
                    AudioPlayer.getInstance().playSound("sfx/ending/glass-pop-out");
                } else if ("pick-on".equals(event)) {
                    getRoot().findActor(HORNCASE_EMPTY_KEY).setVisible(true);
                    getRoot().findActor(HORNCASE_KEY).setVisible(false);
                } else if ("pick-off".equals(event)) {
                    Backpack.getInstance().remove("drafter-diamond");
                    Backpack.getInstance().add("horn");
                    // Saving pick_horn makes createBackElements show the empty case the next time
                    // this stage is built.
                    GameProgress.saveEvent("pick_horn");
                } else if ("complete".equals(event)) {
                    startTalking("use.drafter-diamond.showcase");
                    GameStage.mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    private void hitTimeMachine() {
        mPointerState = PointerState.HIDDEN;
        // The red block is lifted so the walk can reach x 3050 and is put back in the arrival
        // callback before the stage change to the "walk" area.
        getPathsMap().removeBlockColor(Color.RED);
        moveMachineToBack();
        moveKelvinTo(3050f, 200f, new Callback<Void>() {
            @Override
            public void onCallback(Void event) {
                getPathsMap().addBlockColor(Color.RED);
                changeStage("walk");
            }
        });
    }
}
