/*
 * Builds and runs the tower scene. The constructor loads a two-part background and places the
 * interactive and decorative actors, then restores their visibility and animations from saved
 * progress events. Player input arrives through eventHit and eventUse, which dispatch on actor
 * names to handlers. Those handlers play Kelvin's side animations and act on animation event
 * strings such as "pick-off", "switch", "interaction" and "complete". The progress events
 * use_rake, fell_disc, use_disc, use_plumb and crooked_statue are written when those animations
 * finish and read again when the stage is built, so live changes and reloads must set the same
 * actor states.
 */
package com.tordevia.stranger.stages.newton;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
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
import com.tordevia.stranger.ui.newton.SculptorActor;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class TowerStage extends NewtonStage
{
    /**
     * Keys given to actors with setName and compared in eventHit, eventUse and the findActor
     * lookups. Changing one value changes every lookup at once, but the atlas region names are
     * separate strings.
     */
    private static final String WINDBOX_KEY = "windbox";
    private static final String SCULPTOR_KEY = "sculptor";
    private static final String BOWL_KEY = "bowl";
    private static final String BOOK_KEY = "book";
    private static final String STATUE_KEY = "statue";
    private static final String DISC_KEY = "disc";
    private static final String STATUE_DISC_KEY = "statue_disc";
    private static final String BOOK_CROOKED_KEY = "book_crooked";
    private static final String STATUE_CROOKED_KEY = "statue_crooked";
    private static final String OVERBORDER_KEY = "overborder";

    /**
     * These fields are created in createFrontElements and then handed to mDisposeList in
     * createElements.
     */
    public SculptorActor mSculptorActor;
    public SpineActor mWheelSpine;
    public SpineActor mPlumbSpine;
    private SpineActor mWindboxSpine;

    public TowerStage()
    {
        super("newton.tower", "maps/map_newton_tower.png", "maps/map_newton_tower_shadow.png", "maps/map_newton_tower_exits.png");

        mMapScales.put(100.0f, 0.68f);
        mMapScales.put(50.0f, 0.5f);
        mMapScales.put(0.0f, 0.5f);

        mExitData.put(ColorZone.RED, new ZoneData("stage.village", new Vector2(700.0f, 550.0f), "walk_down"));

        // Order matters here. createKelvin must run before createElements, because
        // createOrderElements adds mKidActor to a group. The background is added first so scene2d
        // draws it beneath everything added later.
        createKelvin(600.0f, 450.0f);
        createBackground();
        createElements();

        createTalkCallbacks();

        disposable = false;
    }

    private void createBackground()
    {
        Group bkgGroup = new Group();
        // The background group takes no touches, so hits reach the element actors added after it.
        bkgGroup.setTouchable(Touchable.disabled);

        // When Tools.isMobile() is true, every background image is sized at twice its region size,
        // and the stage width is taken from these scaled sizes.
        float scale = Tools.isMobile() ? 2 : 1;

        TextureAtlas bkgAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_tower_1.atlas");
        TextureRegion bkg1Region = bkgAtlas.findRegion("bkg_tower-1");

        Image bkg1 = new Image(bkg1Region);
        bkg1.setSize(bkg1.getWidth()*scale, bkg1.getHeight()*scale);
        bkgGroup.addActor(bkg1);

        bkgAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/bkg_tower_2.atlas");
        TextureRegion bkg2Region = bkgAtlas.findRegion("bkg_tower-2");

        Image bkg2 = new Image(bkg2Region);
        bkg2.setSize(bkg2.getWidth()*scale, bkg2.getHeight()*scale);
        // The second half starts at the right edge of the first. For example, two 1024-wide
        // regions give a stage width of 2048 on desktop and 4096 on mobile.
        bkg2.setPosition(bkg1.getRight(), 0);
        bkgGroup.addActor(bkg2);

        float w = bkg2.getRight();
        setStageWidth(w);

        addActor(bkgGroup);
    }

    private void createOrderElements()
    {
        // Kelvin's group is added before the front elements group, so the statues, overborder and
        // other front pieces are drawn over him.
        Group orderGroup = new Group();
        orderGroup.addActor(mKidActor);
        addActor(orderGroup);
    }

    private void createFrontElements()
    {
        TextureAtlas.AtlasRegion region;

        TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/tower_elements.atlas");
        TextureAtlas windAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/windbox.atlas");
        TextureAtlas plumbAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/plumb.atlas");

        Group elementsGroup = new Group();
        elementsGroup.setName("frontgroup");

        // Sculptor
        UserData sculptorData = new UserData();
        // Stores the point under the "hit" key for the sculptor, and moves its hotspot 100 units
        // down, since scene2d's y axis points up.
        sculptorData.addHitDestiny("hit", new Vector2(1500, 400));
        sculptorData.hotspotOffset.set(0.0f, -100.0f);

        mSculptorActor = new SculptorActor();
        mSculptorActor.setName(SCULPTOR_KEY);
        mSculptorActor.setUserObject(sculptorData);
        elementsGroup.addActor(mSculptorActor);

        // First half of overborder
        region = elementsAtlas.findRegion("tower_overborder_disc-1");
        Image img = new Image(region);
        // Placing an atlas region at offsetX and offsetY puts it back where it sat in its source
        // image before packing stripped the blank space. This lets all the separately packed
        // pieces line up on one scene.
        img.setPosition(region.offsetX, region.offsetY);
        // Purely decorative pieces take no touches, so input falls through to the actors beneath
        // them.
        img.setTouchable(Touchable.disabled);
        elementsGroup.addActor(img);

        // Second half of overborder
        region = elementsAtlas.findRegion("tower_overborder_disc-2");
        img = new Image(region);
        img.setPosition(region.offsetX, region.offsetY);
        img.setTouchable(Touchable.disabled);
        elementsGroup.addActor(img);

        // Overborder
        region = elementsAtlas.findRegion("tower_overborder");
        img = new Image(region);
        // Named so that hitDisc can hide the overborder and dropDisc can show it again.
        img.setName(OVERBORDER_KEY);
        img.setPosition(region.offsetX, region.offsetY);
        img.setTouchable(Touchable.disabled);
        elementsGroup.addActor(img);

        // Left statue
        region = elementsAtlas.findRegion("tower_statue_left");
        img = new Image(region);
        img.setPosition(region.offsetX, region.offsetY);
        img.setTouchable(Touchable.disabled);
        elementsGroup.addActor(img);

        // Right statue
        region = elementsAtlas.findRegion("tower_statue_right");
        img = new Image(region);
        img.setPosition(region.offsetX, region.offsetY);
        img.setTouchable(Touchable.disabled);
        elementsGroup.addActor(img);

        // Main statue
        UserData statueData = new UserData();
        statueData.addHitDestiny("hit", new Vector2(1475, 300));
        // The statue keeps two destinies: "hit" for tapping it and "plumb" as a separate point
        // keyed by that item's name.
        statueData.addHitDestiny("plumb", new Vector2(910, 380));

        region = elementsAtlas.findRegion("tower_statue_center");
        img = new Image(region);
        img.setName(STATUE_KEY);
        img.setPosition(region.offsetX, region.offsetY);
        img.setUserObject(statueData);
        elementsGroup.addActor(img);

        // Bowl zone
        UserData bowlData = new UserData();
        bowlData.addHitDestiny("hit", new Vector2(1475, 300));

        region = elementsAtlas.findRegion("tower_bowlzone");
        img = new Image(region);
        img.setName(BOWL_KEY);
        img.setPosition(region.offsetX, region.offsetY);
        // Color.CLEAR makes the bowl zone invisible while it stays touchable, so it acts as a
        // hidden hit area. Hiding it with setVisible(false) in the crooked state also stops it
        // from being hit.
        img.setColor(Color.CLEAR);
        img.setUserObject(bowlData);
        elementsGroup.addActor(img);

        // Book
        region = elementsAtlas.findRegion("tower_book");
        img = new Image(region);
        img.setName(BOOK_KEY);
        img.setPosition(region.offsetX, region.offsetY);
        img.setTouchable(Touchable.disabled);
        elementsGroup.addActor(img);

        // Crooked statue
        region = elementsAtlas.findRegion("tower_statue_crooked");
        img = new Image(region);
        img.setName(STATUE_CROOKED_KEY);
        img.setPosition(region.offsetX, region.offsetY);
        // The crooked statue and crooked book start hidden. They are shown only by the
        // crooked_statue restore block or by convinceSculptor.
        img.setVisible(false);
        img.setTouchable(Touchable.disabled);
        elementsGroup.addActor(img);

        // Crooked book
        region = elementsAtlas.findRegion("tower_book_crooked");
        img = new Image(region);
        img.setName(BOOK_CROOKED_KEY);
        img.setPosition(region.offsetX, region.offsetY);
        img.setVisible(false);
        img.setTouchable(Touchable.disabled);
        elementsGroup.addActor(img);

        // Disc
        region = elementsAtlas.findRegion("tower_statuedisc");
        img = new Image(region);
        img.setName(STATUE_DISC_KEY);
        img.setPosition(region.offsetX, region.offsetY);
        img.setTouchable(Touchable.disabled);
        // The statue disc stays hidden until use_disc is restored or the disc magnet reaches its
        // "pick-off" event.
        img.setVisible(false);
        elementsGroup.addActor(img);

        // Windbox
        UserData windboxData = new UserData();
        windboxData.addHitDestiny("hit", new Vector2(850, 400));
        windboxData.hotspotOffset.set(0.0f, 30.0f);

        mWindboxSpine = new SpineActor("spine/newton/windbox.skel", "spin", 1, true, windAtlas);
        mWindboxSpine.setName(WINDBOX_KEY);
        // Only the windbox gets explicit bounds of 100 by 100. The wheel is placed at the same
        // point with setPosition alone.
        mWindboxSpine.setBounds(740, 950, 100, 100);
        mWindboxSpine.setUserObject(windboxData);
        elementsGroup.addActor(mWindboxSpine);

        mWheelSpine = new SpineActor("spine/newton/metal-wheel.skel", "static", 1, true, windAtlas);
        mWheelSpine.setPosition(740, 950);
        elementsGroup.addActor(mWheelSpine);

        // Disc zone
        UserData discData = new UserData();
        discData.addHitDestiny("hit", new Vector2(723, 410));

        // The disc zone is invisible and starts untouchable. useRakeOnWindbox or the use_rake
        // restore enables it, and hitDisc disables it again.
        region = elementsAtlas.findRegion("tower_disczone");
        img = new Image(region);
        img.setName(DISC_KEY);
        img.setPosition(region.offsetX, region.offsetY);
        img.setColor(Color.CLEAR);
        img.setTouchable(Touchable.disabled);
        img.setUserObject(discData);
        elementsGroup.addActor(img);

        // Plumb
        mPlumbSpine = new SpineActor("spine/newton/plumb.skel", "static-1", 1, true, plumbAtlas);
        mPlumbSpine.setPosition(1060, 440);
        mPlumbSpine.setVisible(false);
        elementsGroup.addActor(mPlumbSpine);

        // Object's visibility
        if (GameProgress.findEvent("use_rake"))
        {
            mWindboxSpine.setTouchable(Touchable.disabled);
            mWindboxSpine.setAnimation("static-fall", true);

            if (!GameProgress.findEvent("fell_disc"))
            {
                // img still refers to the disc zone image created above, so this enables the disc
                // zone. Adding another image assignment between that block and this one would
                // redirect this call to the wrong actor.
                img.setTouchable(Touchable.enabled);
                mWheelSpine.setAnimation("static-down", true);
            }
            else
            {
                mWheelSpine.setVisible(false);
            }
        }

        if (GameProgress.findEvent("use_disc"))
        {
            // img's parent is elementsGroup, so this finds the statue disc by name in the same
            // group.
            img.getParent().findActor(STATUE_DISC_KEY).setVisible(true);
        }

        // A placed plumb shows "static-rotated" if the disc is also in place, and "static-2"
        // otherwise. This matches the end state that checkPlumbAndMagnet reaches by queuing
        // "rotate".
        if (GameProgress.findEvent("use_plumb"))
        {
            mPlumbSpine.setVisible(true);

            if (GameProgress.findEvent("use_disc"))
            {
                mPlumbSpine.setAnimation("static-rotated", true);
            }
            else
            {
                mPlumbSpine.setAnimation("static-2", true);
            }
        }

        // Applied last so it overrides the earlier blocks. Once the statue is crooked, the book,
        // bowl, statue, statue disc and plumb are hidden even if their events are saved. This
        // block mirrors the final step of convinceSculptor, and the two must stay in sync.
        if (GameProgress.findEvent("crooked_statue"))
        {
            img = (Image) elementsGroup.findActor(BOOK_KEY);
            img.setVisible(false);

            img = (Image) elementsGroup.findActor(BOWL_KEY);
            img.setVisible(false);

            img = (Image) elementsGroup.findActor(STATUE_KEY);
            img.setVisible(false);

            img = (Image) elementsGroup.findActor(BOOK_CROOKED_KEY);
            img.setVisible(true);

            img = (Image) elementsGroup.findActor(STATUE_CROOKED_KEY);
            img.setVisible(true);

            img = (Image) elementsGroup.findActor(STATUE_DISC_KEY);
            img.setVisible(false);

            mPlumbSpine.setVisible(false);
        }

        addActor(elementsGroup);
    }

    private void createElements()
    {
        createOrderElements();
        createFrontElements();

        // Only the Spine and sculptor actors are added to the dispose list; the plain Images are
        // not.
        mDisposeList.addAll(mSculptorActor, mWindboxSpine, mWheelSpine, mPlumbSpine);
    }

    private void createTalkCallbacks()
    {
        // Handles each dialog line. If the line has an eventName, a method of that name is invoked
        // on this stage. ClassReflection.getMethod finds public methods only, and no arguments are
        // passed, so such targets must be public and take no parameters. A failed lookup or
        // invocation only prints the stack trace, and the line still plays.
        mTalkCallback = new Callback<Line>()
        {
            @Override
            public void onCallback(Line data)
            {
                if (data.eventName != null)
                {
                    try
                    {
                        Method method = ClassReflection.getMethod(TowerStage.class, data.eventName);
                        method.invoke(TowerStage.this);
                    }
                    catch (ReflectionException e)
                    {
                        e.printStackTrace();
                    }
                }

                // A nonzero talkTime animates only the speakers "kelvin" and "sculptor"; lines
                // from any other actor name animate no one.
                if (data.talkTime != 0)
                {
                    if ("kelvin".equals(data.actor))
                    {
                        mKidActor.talk(data.talkTime, data.flip);
                    }
                    else if ("sculptor".equals(data.actor))
                    {
                        mSculptorActor.talk(data.talkTime);
                    }
                }
            }
        };

        mCancelTalkCallback = new Callback<PairLine>()
        {
            @Override
            public void onCallback(PairLine data)
            {
                // Stops a speaker's talk animation only when the next line is missing or belongs
                // to someone else. For example, kelvin followed by kelvin keeps talking, while
                // kelvin followed by sculptor, or by no line, stops it.
                if ("kelvin".equals(data.actualLine.actor) && (data.nextLine == null || !"kelvin".equals(data.nextLine.actor)))
                {
                    mKidActor.stopTalk();
                }
                else if ("sculptor".equals(data.actualLine.actor) && (data.nextLine == null || !"sculptor".equals(data.nextLine.actor)))
                {
                    mSculptorActor.stopTalk();
                }
            }
        };
    }

    @Override
    public void onShow(String fromStageName, String enterZoneName)
    {
        // The same ambience path is stopped in onHide.
        AudioPlayer.getInstance().playMusic("mfx/newton/amb_tower", AudioPlayer.MFXType.AMBIENCE, 0.5f);

        // The stage-specific setup runs before super.onShow. Arriving from the woods starts the
        // arrow cutscene instead of positioning Kelvin.
        if ("newton.village".equals(fromStageName))
        {
            mKidActor.lookToSide(600.0f, 450.0f, true);
        }
        else if ("newton.woods".equals(fromStageName))
        {
            onShowFromWoods();
        }

        super.onShow(fromStageName, enterZoneName);
    }

    @Override
    public void onHide(String nextStageName)
    {
        // super.onHide runs first, and only then is the ambience stopped.
        super.onHide(nextStageName);

        AudioPlayer.getInstance().stopMusic("mfx/newton/amb_tower", 0.5f);
    }

    @Override
    public void eventExitZone(ColorZone zone)
    {
        super.eventExitZone(zone);

        // Only the RED zone leads anywhere, and it fades to "newton.village".
        if (zone == ColorZone.RED)
        {
            StageManager.getInstance().changeToStageFade("newton.village");
        }
    }

    @Override
    public void eventExitZoneDoubleTap(ColorZone zone)
    {
        // A double tap on an exit behaves exactly like a single tap.
        eventExitZone(zone);
    }

    @Override
    public void eventHit(Actor targetActor)
    {
        // super.eventHit always runs first. Targets whose names match none of the keys get no
        // tower-specific reaction.
        super.eventHit(targetActor);

        if (WINDBOX_KEY.equals(targetActor.getName()))
        {
            hitWindbox();
        }
        else if (SCULPTOR_KEY.equals(targetActor.getName()))
        {
            hitSculptor();
        }
        else if (DISC_KEY.equals(targetActor.getName()))
        {
            hitDisc();
        }
        else if (STATUE_KEY.equals(targetActor.getName()))
        {
            hitStatue();
        }
        else if (BOWL_KEY.equals(targetActor.getName()))
        {
            hitBowl();
        }
    }

    @Override
    public void eventUse(Actor usedActor, Actor targetActor)
    {
        super.eventUse(usedActor, targetActor);

        // Each branch matches a target name together with an item name, and the first match wins.
        // A disc-magnet works on either the statue or the bowl. A plain "disc" on the bowl only
        // starts dialog. Any pair not listed falls through to stageEventUse.
        if (WINDBOX_KEY.equals(targetActor.getName()) && "rake".equals(usedActor.getName()))
        {
            useRakeOnWindbox();
        }
        else if ((STATUE_KEY.equals(targetActor.getName()) || BOWL_KEY.equals(targetActor.getName())) && "disc-magnet".equals(usedActor.getName()))
        {
            useDiscMagnetOnStatue();
        }
        else if (STATUE_KEY.equals(targetActor.getName()) && "plumb".equals(usedActor.getName()))
        {
            usePlumbOnStatue();
        }
        else if (BOWL_KEY.equals(targetActor.getName()) && "disc".equals(usedActor.getName()))
        {
            startTalking("use.disc.bowl");
        }
        else if (SCULPTOR_KEY.equals(targetActor.getName()) && "horn".equals(usedActor.getName()))
        {
            startTalking("use.horn.sculptor");
        }
        else if (SCULPTOR_KEY.equals(targetActor.getName()) && "plumb".equals(usedActor.getName()))
        {
            startTalking("use.plumb.sculptor");
        }
        else
        {
            stageEventUse(usedActor, targetActor);
        }
    }

    private void hitWindbox()
    {
        startTalking("hit.windbox");
    }

    private void hitSculptor()
    {
        // The crooked state takes priority. Otherwise the first visit plays "hit.sculptor", and
        // once that dialog is recorded, later visits show the option dialog.
        if (GameProgress.findEvent("crooked_statue"))
        {
            startTalking("hit.sculptor.aftercrooked");
        }
        else if (!GameProgress.findDialog("hit.sculptor"))
        {
            startTalking("hit.sculptor");
        }
        else
        {
            showSculptorOptions();
        }
    }

    /**
     * Public and free of parameters, so a dialog line's eventName can reach it through the talk
     * callback's reflection.
     */
    public void showSculptorOptions()
    {
        // The "crooked" option is offered only when both use_disc and use_plumb are saved;
        // otherwise the "convince" option is used.
        if (GameProgress.findEvent("use_disc") && GameProgress.findEvent("use_plumb"))
        {
            showOptionDialog("hit.sculptor.options", "dialog.sculptor.crooked");
        }
        else
        {
            showOptionDialog("hit.sculptor.options", "dialog.sculptor.convince");
        }
    }

    private void hitStatue()
    {
        // There are three statue states: both items placed, only the plumb placed, or neither. A
        // disc placed without the plumb falls to the plain line.
        if (GameProgress.findEvent("use_plumb") && GameProgress.findEvent("use_disc"))
        {
            startTalking("tower.hit.statue.ready");
        }
        else if (GameProgress.findEvent("use_plumb"))
        {
            startTalking("tower.hit.statue.afterplumb");
        }
        else
        {
            startTalking("tower.hit.statue");
        }
    }

    private void hitBowl()
    {
        if (GameProgress.findEvent("use_disc"))
        {
            startTalking("hit.bowl.discmagnet");
        }
        else
        {
            startTalking("hit.bowl");
        }
    }

    private void hitDisc()
    {
        // Hides the pointer and the overborder, and disables the disc zone so the disc cannot be
        // picked twice. Neither the pointer nor the overborder is restored here; dropDisc is the
        // method in this class that brings both back.
        mPointerState = PointerState.HIDDEN;
        getRoot().findActor(OVERBORDER_KEY).setVisible(false);
        getRoot().findActor(DISC_KEY).setTouchable(Touchable.disabled);

        mKidActor.setSideAnimation("disc-pick", false, new Callback<String>()
        {
            @Override
            public void onCallback(String data)
            {
                // The wheel disappears at the animation's "switch" event, which is partway
                // through, while the dialog waits for "complete".
                if ("switch".equals(data))
                {
                    mWheelSpine.setVisible(false);
                }
                else if ("complete".equals(data))
                {
                    startTalking("hit.disc");
                }
            }
        });
    }

    public void dropDisc()
    {
        // After a 0.5 second delay, Kelvin plays "disc-drop". Only on its completion are the
        // overborder shown, fell_disc saved and the pointer re-enabled. The saved fell_disc is
        // what makes a reload hide the wheel.
        addAction(Actions.delay(0.5f, Actions.run(new Runnable()
        {
            @Override
            public void run()
            {
                mKidActor.setSideAnimation("disc-drop", false, new Callback<String>()
                {
                    @Override
                    public void onCallback(String data)
                    {
                        if ("complete".equals(data))
                        {
                            getRoot().findActor(OVERBORDER_KEY).setVisible(true);
                            GameProgress.saveEvent("fell_disc");
                            mPointerState = PointerState.ENABLED;
                        }
                    }
                });
            }
        })));
    }

    private void useRakeOnWindbox()
    {
        // The disc zone is enabled and the windbox disabled right away, before the animation runs,
        // so the rake cannot be used on the windbox again. The item removal and the use_rake event
        // happen only at "complete".
        mPointerState = PointerState.HIDDEN;

        getRoot().findActor(DISC_KEY).setTouchable(Touchable.enabled);
        mWindboxSpine.setTouchable(Touchable.disabled);

        mKidActor.setSideAnimation("rake-windbox", false, new Callback<String>()
        {
            @Override
            public void onCallback(String data)
            {
                if ("interaction".equals(data))
                {
                    // The windbox falls at the "interaction" event, which is partway through
                    // Kelvin's animation.
                    fallWindbox();
                }
                else if ("complete".equals(data))
                {
                    startTalking("use.rake.windbox");
                    Backpack.getInstance().remove("rake");
                    GameProgress.saveEvent("use_rake");
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    public void fallWindbox()
    {
        // Both fall animations play once and do not loop. A reload skips them and uses the
        // "static-fall" and "static-down" poses instead.
        mWheelSpine.setAnimation("fall", false);
        mWindboxSpine.setAnimation("fall", false, new Callback<String>()
        {
            @Override
            public void onCallback(String data)
            {
                if ("sound-crash".equals(data))
                {
                    AudioPlayer.getInstance().playSound("sfx/newton/box_crash");
                }
            }
        });
    }

    private void useDiscMagnetOnStatue()
    {
        mPointerState = PointerState.HIDDEN;

        mKidActor.setSideAnimation("giving", false, new Callback<String>()
        {
            @Override
            public void onCallback(String data)
            {
                // The disc appears on the statue at the "pick-off" moment of the giving animation.
                if ("pick-off".equals(data))
                {
                    Actor statueDiskActor = getRoot().findActor(STATUE_DISC_KEY);
                    statueDiskActor.setVisible(true);
                }
                else if ("complete".equals(data))
                {
                    // When the plumb is already placed, the magnetized disc line is skipped, and
                    // the rotation below is the only reaction.
                    if (!GameProgress.findEvent("use_plumb"))
                    {
                        startTalking("use.magnetizeddisc.bowl");
                    }

                    Backpack.getInstance().remove("disc-magnet");
                    // use_disc is saved before checkPlumbAndMagnet runs, so the check sees this
                    // item as placed. Swapping these two lines would stop the rotation when the
                    // disc is the second item.
                    GameProgress.saveEvent("use_disc");
                    checkPlumbAndMagnet();
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    private void usePlumbOnStatue()
    {
        mPointerState = PointerState.HIDDEN;

        // The plumb is shown and plays "release" at "pick-off". use_plumb is saved before the
        // check, for the same reason as with the disc.
        mKidActor.setSideAnimation("giving", true, new Callback<String>()
        {
            @Override
            public void onCallback(String data)
            {
                if ("pick-off".equals(data))
                {
                    mPlumbSpine.setVisible(true);
                    mPlumbSpine.setAnimation("release", false);
                }
                else if ("complete".equals(data))
                {
                    Backpack.getInstance().remove("plumb");
                    GameProgress.saveEvent("use_plumb");

                    checkPlumbAndMagnet();
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    public void checkPlumbAndMagnet()
    {
        // Both item handlers call this, so whichever item is placed second triggers it. For
        // example, disc first and then plumb: on the plumb's "complete" both events are set, and
        // "rotate" is queued after "release" with no delay.
        if (GameProgress.findEvent("use_disc") && GameProgress.findEvent("use_plumb"))
        {
            mPlumbSpine.addAnimation("rotate", false, 0.0f);
        }
    }

    private void onShowFromWoods()
    {
        // During the cutscene, stage saving is off, Kelvin is hidden and the camera is fixed at x
        // 1200. The callback after the switch to "newton.treeyard" restores all three.
        saveStage = false;
        mKidActor.setVisible(false);
        float animTime = 0.35f;
        final float chaseCamera = 1200;
        fixCameraTo(chaseCamera);
        boolean crooked = GameProgress.findEvent("crooked_statue");

        TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/newton/tower_elements.atlas");
        Image arrowActor = new Image(elementsAtlas.findRegion("tower_arrow"));
        arrowActor.setOrigin(arrowActor.getWidth()/2, arrowActor.getHeight()/2);

        // The crooked statue moves the arrow's target from x 1150 to 1200 and reduces the bounce
        // angle from 35 to 30.
        float targetX = crooked ? 1200 : 1150;
        float targetY = 530;
        float initAngle = -35;
        float bounceAngle = crooked ? 30 : 35;
        float floorY = -70;
        float parabolicFactor = -600;

        // The arrow starts on the floor, offset from the target by triangulateX of the initial
        // angle, and lands offset by the value for the bounce angle. Both use the same factor of
        // -600.
        float initX = Tools.triangulateX(parabolicFactor, initAngle);
        float bounceX = Tools.triangulateX(parabolicFactor, bounceAngle);

        // The arrow flies up to the target, bounces off it and falls back to the floor
        arrowActor.setPosition(targetX + initX, floorY);
        arrowActor.setRotation(initAngle);
        // The arrow flies to the target in 0.35 s. Then, in parallel, it turns to the bounce angle
        // in 0.05 s, falls to the floor in 0.35 s and plays the bounce sound immediately. After
        // the fall ends, the stage switch is posted.
        arrowActor.addAction(Actions.sequence(
            Actions.moveTo(targetX, targetY, animTime),
            Actions.parallel(
                Actions.rotateTo(bounceAngle, 0.05f),
                Actions.moveTo(targetX + bounceX, floorY, animTime),
                Actions.run(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AudioPlayer.getInstance().playSound("sfx/newton/arrow_bounce");
                    }
                })
            ),
            Actions.run(new Runnable()
            {
                @Override
                public void run()
                {
                    postChangeToStage("newton.treeyard", new Callback<Void>()
                    {
                        @Override
                        public void onCallback(Void data)
                        {
                            saveStage = true;
                            mKidActor.setVisible(true);
                            chaseCamera(true);
                        }
                    });
                }
            })
        ));

        Image bookActor = (Image)getRoot().findActor(BOOK_KEY);

        // The crooked book replaces the normal one in the crooked state, because the normal book
        // is hidden then.
        if (crooked)
        {
            bookActor = (Image)getRoot().findActor(BOOK_CROOKED_KEY);
        }

        // addActor puts the arrow on top, and setZIndex then moves it to the book's index. This
        // pushes the book up by one, so the arrow draws just behind the book but above everything
        // that was below it.
        bookActor.getParent().addActor(arrowActor);
        arrowActor.setZIndex(bookActor.getZIndex());
    }

    public void convinceSculptor()
    {
        // The localized text is read once into a final local so the later Runnable can use it.
        final String afterWhileText = LanguagesManager.getInstance().getString("after.while");

        mPointerState = PointerState.HIDDEN;

        // The timeline runs as follows: the sculptor moves, the screen message appears 8 s later
        // for 3 s, the visuals switch to the crooked state 1 s after that, and the pointer returns
        // 2 s later, about 11 s in total.
        addAction(Actions.sequence(
            Actions.run(new Runnable()
            {
                @Override
                public void run()
                {
                    mSculptorActor.move();
                }
            }),
            Actions.delay(8f),
            Actions.run(new Runnable()
            {
                @Override
                public void run()
                {
                    HUDStage.getInstance().showScreenMessage(afterWhileText, 3.0f);
                }
            }),
            Actions.delay(1f),
            Actions.run(new Runnable()
            {
                @Override
                public void run()
                {
                    mSculptorActor.backToWork();

                    // These visibility changes must match the crooked_statue block in
                    // createFrontElements, so the live change and a reload show the same scene.
                    getRoot().findActor(STATUE_KEY).setVisible(false);
                    getRoot().findActor(BOWL_KEY).setVisible(false);
                    getRoot().findActor(BOOK_KEY).setVisible(false);

                    getRoot().findActor(STATUE_CROOKED_KEY).setVisible(true);
                    getRoot().findActor(BOOK_CROOKED_KEY).setVisible(true);

                    getRoot().findActor(STATUE_DISC_KEY).setVisible(false);

                    mPlumbSpine.setVisible(false);
                }
            }),
            Actions.delay(2f),
            Actions.run(new Runnable()
            {
                @Override
                public void run()
                {
                    mPointerState = PointerState.ENABLED;
                }
            })
        ));

        // The event is saved as soon as the method is called, not when the timeline ends, so
        // progress already counts the statue as crooked while the animation plays.
        GameProgress.saveEvent("crooked_statue");
    }
}
