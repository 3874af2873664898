/*
 * Builds a bar scene and scripts its opening: two background images set side by side fix the stage
 * width, three looping musicians are placed, and a character walks in from a door before dialogue
 * starts. The constructor order matters, because the walk-in action built in createElements ends
 * by calling startTalking, and mTalkCallback, which createTalkCallbacks sets, turns each dialogue
 * Line into work here. A line's eventName is run by reflection as a public no-argument method of
 * this class, such as makeDrWhoSad, which fades out and changes to "davinci.village". onShow and
 * onHide start and release the bar's music.
 */
package com.tordevia.stranger.stages.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.Tools;

public class BarStage extends DaVinciStage {
    public SpineActor   mDrWhoActor;
    private SpineActor  mGuy1;
    private SpineActor  mGuy2;
    private SpineActor  mGuy3;

    public BarStage() {
        super("davinci.bar", "maps/map_clean.png", "maps/map_clean.png");
        createKelvin(900, 200);
        createBackground();
        createElements();
        createTalkCallbacks();

        saveStage = false;
    }

    /*
    ********************************** CREATING **********************************
    */
    private void createBackground() {
        Group group = new Group();
        // Turning off touch on the group lets input pass through the background art to the actors
        // above it.
        group.setTouchable(Touchable.disabled);
        // Mobile doubles both image sizes, so a 1024-pixel-wide region is drawn 2048 pixels wide.
        float scaling = !Tools.isMobile() ? 1 : 2f;

        TextureAtlas bkgAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_bar_2.atlas");
        Image image = new Image(bkgAtlas.findRegion("bkg_bar-2"));
        image.setSize(image.getWidth() * scaling, image.getHeight() * scaling);
        group.addActor(image);
        // The right edge is taken before the image variable is reused, so the second image starts
        // exactly where the first one ends.
        float firstImageRight = image.getRight();

        bkgAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_bar_3.atlas");
        image = new Image(bkgAtlas.findRegion("bkg_bar-3"));
        image.setSize(image.getWidth() * scaling, image.getHeight() * scaling);
        image.setPosition(firstImageRight, 0);
        group.addActor(image);

        // The stage width is the second image's right edge, which is the sum of both scaled
        // widths.
        setStageWidth(image.getRight());
        addActor(group);
    }

    private void createElements() {
        createGuys();
        createDrWho();

        // Every actor created here is queued in mDisposeList, together with the two door layers
        // added in createDrWho.
        mDisposeList.add(mDrWhoActor);
        mDisposeList.add(mGuy1);
        mDisposeList.add(mGuy2);
        mDisposeList.add(mGuy3);
    }

    private void createGuys() {
        TextureAtlas atlas1 = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/music-guy-1.atlas");
        TextureAtlas atlas2 = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/music-guy-2.atlas");
        TextureAtlas atlas3 = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/music-guy-3.atlas");

        mGuy1 = new SpineActor("spine/beethoven/music-guy-1.skel", "idle-1", 0.3f, true, atlas1);
        mGuy1.setPosition(2385, 256);

        mGuy2 = new SpineActor("spine/beethoven/music-guy-2.skel", "idle-1", 0.3f, true, atlas2);
        mGuy2.setPosition(2240, 313);

        mGuy3 = new SpineActor("spine/beethoven/music-guy-3.skel", "idle-1", 0.3f, true, atlas3);
        mGuy3.setPosition(2105, 315);

        // Children are drawn in the order they are added, so mGuy1 ends up in front and mGuy3 at
        // the back.
        addActor(mGuy3);
        addActor(mGuy2);
        addActor(mGuy1);
    }

    private void createDrWho() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/intro.atlas");
        // The bottom and top door layers share one position, so together they form one door that
        // mDrWhoActor can be drawn between.
        final SpineActor actor1 = new SpineActor("spine/newton/intro-bottom.skel", "static-d", 0.5f, true, atlas);
        final SpineActor actor3 = new SpineActor("spine/newton/intro-top.skel", "static-d", 0.5f, true, atlas);
        actor1.setPosition(1350, 210);
        actor3.setPosition(1350, 210);

        // Opening sound
        actor3.addListener(new Callback<String>() {
            @Override
            public void onCallback(String data) {
                // Animation events arrive as strings, and only "sound-open" plays a sound; any
                // other event is ignored.
                if ("sound-open".equals(data)) {
                    AudioPlayer.getInstance().playSound("sfx/shower_open");
                }
            }
        });

        mDrWhoActor = new SpineActor("spine/davinci/dr-who.skel", "idle", 0.62f, true, atlas);
        mDrWhoActor.setPosition(1150, 300);

        // Sound
        mDrWhoActor.addListener(new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("sound-step-1".equals(data)) {
                    // Each step event picks one of two footstep sounds at random, with separate
                    // pairs for the two feet.
                    String randomSound = MathUtils.randomBoolean() ? "sfx/davinci/dr_who_foot_1" : "sfx/davinci/dr_who_foot_3";
                    AudioPlayer.getInstance().playSound(randomSound);
                }
                else if ("sound-step-2".equals(data)) {
                    String randomSound = MathUtils.randomBoolean() ? "sfx/davinci/dr_who_foot_2" : "sfx/davinci/dr_who_foot_4";
                    AudioPlayer.getInstance().playSound(randomSound);
                }
            }
        });

        // Actions
        mDrWhoActor.addAction(Actions.sequence(
           Actions.delay(1),
           Actions.run(new Runnable() {
                // Timeline: after 1 s the door opens and the walk starts, then the actor moves 200
                // right in 1 s and 100 right, 75 down in 0.5 s, ending at (1450, 225).
                @Override
                public void run() {
                    actor3.setAnimation("open-d", false);
                    mDrWhoActor.setAnimation("walk", true);
                }
           }),
           Actions.moveBy(200, 0, 1),
           Actions.moveBy(100, -75, 0.5f),
           Actions.run(new Runnable() {
               @Override
               public void run() {
                   mDrWhoActor.setAnimation("surprise", false);
                   // "walk2" is queued to loop right after the one-shot "surprise" animation
                   // finishes.
                   mDrWhoActor.addAnimation("walk2", true, 0);
               }
           }),
           Actions.delay(2.16f),
           Actions.moveBy(300, 0, 1.5f),
           Actions.run(new Runnable() {
               @Override
               public void run() {
                   mDrWhoActor.setAnimation("static", true);
                   // Dialogue only starts once the final 300-unit move ends at x 1750, about 6.16
                   // s after the stage is built.
                   startTalking("intro.davinci.bar");
               }
           })
        ));

        // Add to stage
        addActor(actor1);
        addActor(mDrWhoActor);
        addActor(actor3);

        mDisposeList.add(actor1);
        mDisposeList.add(actor3);
    }

    /*
    ********************************** TALK CALLBACK **********************************
    */
    private void createTalkCallbacks() {
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line data) {
                if (data.eventName != null) {
                    try {
                        // The method is looked up with no parameter types and run on this stage;
                        // if no such method exists, the stack trace is printed and the talkTime
                        // handling below still runs.
                        ClassReflection.getMethod(BarStage.class, data.eventName).invoke(BarStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }

                // A talkTime of zero means no talk animation, and actors other than the four names
                // below get none either.
                if (data.talkTime != 0) {
                    if ("drwho".equals(data.actor)) {
                        makeTalkDrWho(data.talkTime);
                    }
                    else if ("musicguy1".equals(data.actor) || "musicguy2".equals(data.actor) || "musicguy3".equals(data.actor)) {
                        makeTalkGuys(data.actor, data.talkTime);
                    }
                }
            }
        };
    }

    public void makeTalkDrWho(float time) {
        // Talking
        mDrWhoActor.setAnimation(1, "talk", true);
        // The timer runs on the stage rather than on the actor; when it fires, the talk overlay is
        // cleared and the base animation resets to "static".
        addAction(Actions.delay(time, Actions.run(new Runnable() {
            @Override
            public void run() {
                mDrWhoActor.clearTrack(1);
                mDrWhoActor.setAnimation("static", true);
            }
        })));
    }

    public void makeTalkGuys(String name, float time) {
        final SpineActor actor;
        if ("musicguy1".equals(name)) {
            actor = mGuy1;
        }
        else if ("musicguy2".equals(name)) {
            actor = mGuy2;
        }
        else {
            actor = mGuy3;
        }
        actor.setAnimation(1, "talk", true);
        actor.addAction(Actions.delay(time, Actions.run(new Runnable() {
            @Override
            public void run() {
                // Unlike makeTalkDrWho, track 1 is not cleared here; it switches to a looping
                // "talk-stop" animation instead.
                actor.setAnimation(1, "talk-stop", true);
            }
        })));
    }

    public void makeDrWhoSad() {
        // "sad" plays once, and a 1 s delay runs before the 0.25 fade, whose callback then changes
        // the stage.
        mDrWhoActor.setAnimation("sad", false);
        addAction(Actions.delay(1, Actions.run(new Runnable() {
            @Override
            public void run() {
                HUDStage.getInstance().makeFadeScreen(.25f, new Callback<Void>() {
                    @Override
                    public void onCallback(Void data) {
                        postChangeToStage("davinci.village");
                    }
                });
            }
        })));
    }

    @Override
    public void onShow(String prevStage, String params) {
        super.onShow(prevStage, params);
        // This runs after the superclass has done its own show handling.
        fixCameraTo(1700);

        // Play theme
        AudioPlayer.getInstance().playMusic("mfx/davinci/bar_theme", 0.5f);
        // The ambience is played on the AMBIENCE channel, so it can play at the same time as the
        // theme.
        AudioPlayer.getInstance().playMusic("mfx/davinci/amb_bar", AudioPlayer.MFXType.AMBIENCE, 0.5f);
    }

    @Override
    public void onHide(String nextStage) {
        super.onHide(nextStage);
        // The theme is paused while the ambience is stopped, each with the same 0.5 argument.
        AudioPlayer.getInstance().pauseMusic("mfx/davinci/bar_theme", 0.5f);
        AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_bar", 0.5f);
    }
}
