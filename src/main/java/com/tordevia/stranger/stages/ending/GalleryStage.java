/*
 * Builds the gallery scene of the ending and runs its opening dialogue. The constructor sets the
 * map scales and creates Kelvin first. It then lays two background images side by side, which fix
 * the stage width. After that it adds a back group with the painting and DaVinci, a group holding
 * Kelvin, and a time machine leading to "ending.lobby". Dialogue lines arrive through
 * mTalkCallback, which may call a public method of this class named by the line and then animates
 * the speaker; mCancelTalkCallback stops a speaker when the next line is not theirs.
 */
package com.tordevia.stranger.stages.ending;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.PairLine;
import com.tordevia.stranger.ui.ending.DaVinciActor;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.Tools;

public class GalleryStage extends EndingStage {
    public DaVinciActor mDaVinciActor;

    /**
     * Constructor
     */
    public GalleryStage() {
        super("ending.gallery", "maps/map_ending_gallery.png", "maps/map_ending_gallery_shadow.png");

        // The 46 and 0 keys both map to 0.65, so 0.80 is the only other scale in the table.
        mMapScales.put(120f, 0.80f);
        mMapScales.put(46f, 0.65f);
        mMapScales.put(0f, 0.65f);

        // Kelvin must exist before createElements, because createOrderElements adds mKidActor to a
        // group.
        createKelvin(1400, 200);
        // Groups are added to the stage in call order, so the background draws beneath the back
        // elements, Kelvin and the time machine.
        createBackground();
        createElements();
        createTalkCallbacks();
    }

    /**
     * Create background
     */
    private void createBackground() {
        Group group = new Group();
        // The whole background ignores touches, so hits reach only the actors added later.
        group.setTouchable(Touchable.disabled);

        // Mobile builds double each region's size, so a region 1000 wide is drawn 2000 wide; both
        // images use the same factor, so they still meet edge to edge.
        float scale = Tools.isMobile() ? 2 : 1;

        // Background 1
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/bkg_gallery_1.atlas");
        Image image = new Image(atlas.findRegion("bkg_gallery-1"));
        image.setSize(image.getWidth() * scale, image.getHeight() * scale);
        group.addActor(image);

        // Background 2
        atlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/bkg_gallery_2.atlas");
        image = new Image(atlas.findRegion("bkg_gallery-2"));
        image.setSize(image.getWidth() * scale, image.getHeight() * scale);
        // The second image starts at the first image's scaled right edge, so with a first image
        // 2000 wide it sits at x 2000. Its right edge, measured after it is placed, becomes the
        // stage width.
        image.setPosition(group.getChild(0).getRight(), 0);
        group.addActor(image);

        // Set stage width
        setStageWidth(image.getRight());

        addActor(group);
    }

    /**
     * Create elements
     */
    private void createElements() {
        // Background elements
        createBackElements();

        // Order elements
        createOrderElements();

        // Create time machine
        createTimeMachine(0.45f, 1200, 180, false, "ending.lobby");

        // Dispose elements
        mDisposeList.addAll(new Disposable[]{ mDaVinciActor });
    }

    /**
     * Create back elements
     */
    private void createBackElements() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/gallery_elements.atlas");

        Group group = new Group();
        group.setName("backgroup");

        // Painting
        Image image = new Image(atlas.findRegion("gallery_painting"));
        image.setPosition(1800, 300);
        // Only the painting is made untouchable here; DaVinci keeps the default touch setting.
        image.setTouchable(Touchable.disabled);
        group.addActor(image);

        // Davinci
        mDaVinciActor = new DaVinciActor();
        // DaVinci starts in the gallery idle pose before the scene is shown.
        mDaVinciActor.idleGallery();
        group.addActor(mDaVinciActor);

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
     * Create talk callbacks
     */
    private void createTalkCallbacks() {
        // Talk callback
        mTalkCallback = new Callback<Line>() {
            // The reflective call runs before the speaker animates, so an event can change a pose
            // before the talking starts. If no method matches, the exception is printed and the
            // line still plays.
            @Override
            public void onCallback(Line result) {
                // Check for events
                if (result.eventName != null) try {
                    // getMethod is given no parameter types, so only zero-argument public methods
                    // such as davinciLookFront can be named by a line.
                    ClassReflection.getMethod(GalleryStage.class, result.eventName).invoke(GalleryStage.this);
                } catch (ReflectionException e) {
                    e.printStackTrace();
                }

                // Lines with a talkTime of 0 carry only an event. An actor other than kelvin,
                // davinci or lupin animates nobody.
                if (result.talkTime != 0) {
                    if ("kelvin".equals(result.actor))
                        mKidActor.talk(result.talkTime, result.flip);
                    else if ("davinci".equals(result.actor))
                        mDaVinciActor.talk(result.talkTime);
                    else if ("lupin".equals(result.actor))
                        mLupinMachine.talk(result.talkTime);
                }
            }
        };

        // Cancel talk callback
        mCancelTalkCallback = new Callback<PairLine>() {
            // The speaker stops only when the next line is absent or belongs to someone else.
            // Consecutive lines from the same speaker therefore keep one talk animation running,
            // and only the first matching branch runs.
            @Override
            public void onCallback(PairLine result) {
                if ("kelvin".equals(result.actualLine.actor) && (result.nextLine == null || !"kelvin".equals(result.nextLine.actor)))
                    mKidActor.stopTalk();
                else if ("davinci".equals(result.actualLine.actor) && (result.nextLine == null || !"davinci".equals(result.nextLine.actor)))
                    mDaVinciActor.stopTalk();
                else if ("lupin".equals(result.actualLine.actor) && (result.nextLine == null || !"lupin".equals(result.nextLine.actor)))
                    mLupinMachine.stopTalk();
            }
        };
    }

    @Override
    public void onShow(String currentStageName, String parameters) {
        // The base onShow runs before the pointer is hidden and the dialogue starts.
        super.onShow(currentStageName, parameters);

        // The pointer and backpack are hidden for the opening dialogue; nothing in this class
        // restores them.
        mPointerState = PointerState.HIDDEN;
        HUDStage.getInstance().hideBackpack();

        // Talk
        startTalking("kelvin.davinci.goodjob");
    }

    @Override
    public void showLupinFalling() {
        // The base behaviour runs first; the music and the alert reactions are added on top.
        super.showLupinFalling();

        // Play music
        AudioPlayer.getInstance().playMusic("mfx/ending/ending_intro", false);

        mDaVinciActor.alert();

        // Kid alert davinci
        mKidActor.setSideAnimation("alert", true, null);
        // "alert" is set first, then "alert-2" and "alert-idle" are appended with zero delay.
        mKidActor.addSideAnimation("alert-2", false, 0f);
        mKidActor.addSideAnimation("alert-idle", true, 0f);
    }

    /**
     * This is public so a dialogue line can name it as its event and have mTalkCallback invoke it.
     */
    public void davinciLookFront() {
        mDaVinciActor.lookToFront();
    }

    /**
     * This is public so a dialogue line can name it as its event and have mTalkCallback invoke it.
     */
    public void davinciLookSide() {
        mDaVinciActor.lookToSide();
    }
}
