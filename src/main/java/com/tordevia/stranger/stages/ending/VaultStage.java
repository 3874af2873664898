/*
 * Runs the vault scene of the ending: it builds a two-part scrolling background and the cast, then
 * plays out scripted scenes. onShow picks one of three entry branches from its type argument.
 * Dialogue lines can carry an eventName, which the talk callback runs as a method on this stage by
 * reflection, so the public scene methods are chained from the dialogue scripts. Animation events
 * also move the scene on: the sound machine's events lead to two full-screen Spine clips on the
 * HUD stage, then Lupin's defeat, and a third clip ends in the credits screen. Actors created here
 * are added to the inherited mDisposeList.
 */
package com.tordevia.stranger.stages.ending;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.PairLine;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.ui.ending.BeethovenActor;
import com.tordevia.stranger.ui.ending.DaVinciActor;
import com.tordevia.stranger.ui.ending.LiseActor;
import com.tordevia.stranger.ui.ending.LupinMachineActor;
import com.tordevia.stranger.ui.ending.NewtonActor;
import com.tordevia.stranger.ui.ending.SoundMachineActor;
import com.tordevia.stranger.screens.MenuScreen;
import com.tordevia.stranger.stages.CreditsStage;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.ScreenManager;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class VaultStage extends EndingStage {

    public BeethovenActor mBeethovenActor;
    public DaVinciActor mDaVinciActor;
    public LiseActor mLiseActor;

    /**
     * Set only in onShowSoundMachine, so it stays null in the lobby and build branches.
     */
    public SoundMachineActor mSoundMachine;
    public NewtonActor mNewtonActor;

    /**
     * Background is created before the characters because scene2d draws children in the order they
     * were added, so the cast appears on top; createBackground also sets the stage width.
     */
    public VaultStage() {
        super("ending.vault", "maps/map_clean.png", "maps/map_clean.png");
        // Three entries keyed by float values, read by the EndingStage superclass.
        mMapScales.put(120F, 0.75F);
        mMapScales.put(95F, 0.65F);
        mMapScales.put(0F, 0.65F);

        createBackground();
        createElements();
        createTalkCallbacks();

        saveStage = false;
    }

    private void createBackground() {
        Group grp = new Group();
        // Disabled so the large background group never takes touch input meant for the actors
        // above it.
        grp.setTouchable(Touchable.disabled);

        // On mobile both background images are drawn at twice their region size.
        float factor = Tools.isMobile() ? 2F : 1F;

        Image img = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/ending/bkg_vault_1.atlas").findRegion("bkg_vault-1"));
        img.setSize(img.getWidth() * factor, img.getHeight() * factor);
        grp.addActor(img);

        img = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/ending/bkg_vault_2.atlas").findRegion("bkg_vault-2"));
        img.setSize(img.getWidth() * factor, img.getHeight() * factor);
        // The second image starts at the right edge of the first. For example, two 1000-pixel
        // regions on mobile become 2000 each, so this one starts at x = 2000.
        img.setPosition(grp.getChild(0).getRight(), 0F);

        grp.addActor(img);

        // Stage width is the right edge of the second image, which is the combined width of both
        // (4000 in the example above).
        setStageWidth(img.getRight());
        addActor(grp);
    }

    private void createElements() {
        Group grp = new Group();
        // This name is looked up in showLupin so the Lupin machine joins the same group as the
        // characters.
        grp.setName("backgroup");
        mBeethovenActor = new BeethovenActor();
        grp.addActor(mBeethovenActor);

        mLiseActor = new LiseActor();
        grp.addActor(mLiseActor);

        mNewtonActor = new NewtonActor();
        grp.addActor(mNewtonActor);

        mDaVinciActor = new DaVinciActor();
        grp.addActor(mDaVinciActor);

        addActor(grp);

        // mSoundMachine is still null here, so the list receives a null entry; the machine created
        // later in onShowSoundMachine is added to this list there.
        mDisposeList.addAll(mBeethovenActor, mLiseActor, mNewtonActor, mDaVinciActor, mSoundMachine);
    }

    private void createTalkCallbacks() {
        // For each spoken line this runs the line's event, if any, and then starts the speaker's
        // talk animation.
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(Line line) {
                if (line.eventName != null) {
                    try {
                        // The method is looked up by name with no arguments and invoked on this
                        // stage. A ReflectionException is only printed, and the talk animation
                        // below still runs.
                        ClassReflection.getMethod(VaultStage.class, line.eventName).invoke(VaultStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }

                // A talkTime of 0 means no talk animation. Only Kelvin receives the flip flag, and
                // actor names that match no branch are ignored.
                if (line.talkTime != 0) {
                    if ("kelvin".equals(line.actor)) {
                        mKidActor.talk(line.talkTime, line.flip);
                    } else if ("lise".equals(line.actor)) {
                        mLiseActor.talk(line.talkTime);
                    } else if ("beethoven".equals(line.actor)) {
                        mBeethovenActor.talk(line.talkTime);
                    } else if ("newton".equals(line.actor)) {
                        mNewtonActor.talk(line.talkTime);
                    } else if ("davinci".equals(line.actor)) {
                        mDaVinciActor.talk(line.talkTime);
                    } else if ("lupin".equals(line.actor)) {
                        // mLupinMachine is assigned in showLupin and mSoundMachine in
                        // onShowSoundMachine, so "lupin" and "spider" lines only work after those
                        // have run.
                        mLupinMachine.talk(line.talkTime);
                    } else if ("spider".equals(line.actor)) {
                        mSoundMachine.talk(line.talkTime);
                    }
                }
            }
        };

        // Stops a speaker's talk animation only when the next line belongs to someone else or
        // there is none. Consecutive lines by the same actor therefore keep one animation running.
        // Only the first matching branch acts.
        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine pair) {
                if ("kelvin".equals(pair.actualLine.actor) && (pair.nextLine == null || !"kelvin".equals(pair.nextLine.actor))) {
                    mKidActor.stopTalk();
                } else if ("lise".equals(pair.actualLine.actor) && (pair.nextLine == null || !"lise".equals(pair.nextLine.actor))) {
                    mLiseActor.stopTalk();
                } else if ("beethoven".equals(pair.actualLine.actor) && (pair.nextLine == null || !"beethoven".equals(pair.nextLine.actor))) {
                    mBeethovenActor.stopTalk();
                } else if ("newton".equals(pair.actualLine.actor) && (pair.nextLine == null || !"newton".equals(pair.nextLine.actor))) {
                    mNewtonActor.stopTalk();
                } else if ("davinci".equals(pair.actualLine.actor) && (pair.nextLine == null || !"davinci".equals(pair.nextLine.actor))) {
                    mDaVinciActor.stopTalk();
                } else if ("lupin".equals(pair.actualLine.actor) && (pair.nextLine == null || !"lupin".equals(pair.nextLine.actor))) {
                    mLupinMachine.stopTalk();
                } else if ("spider".equals(pair.actualLine.actor) && (pair.nextLine == null || !"spider".equals(pair.nextLine.actor))) {
                    mSoundMachine.stopTalk();
                }
            }
        };
    }

    @Override
    public void onShow(String from, String type) {
        super.onShow(from, type);
        // The camera is placed at x = 1150 before any branch runs; onShowSoundMachine later fixes
        // it to the stage centre instead.
        getCamera().position.x = 1150;

        if ("build".equals(type)) {
            onShowBuilding();
        } else if ("machine".equals(type)) {
            onShowSoundMachine();
        } else {
            onShowFromLobby();
        }
    }

    @SuppressWarnings("unused")
    private void onShowFromLobby() {
        startTalking("kelvin.lise.vault.1");
    }

    @SuppressWarnings("unused")
    private void onShowBuilding() {
        startTalking("kelvin.lise.vault.3");
        mBeethovenActor.setPosition(600, 100);
        mLiseActor.setPosition(850, 130);
        mNewtonActor.setPosition(1250, 130);
        // Only x is set for Da Vinci, so his y keeps its earlier value.
        mDaVinciActor.setX(1700);
        mNewtonActor.buildMachine();
        mDaVinciActor.buildMachine();
    }

    public void showLobby() {
        // The stage change runs in the fade's callback, after the 0.5-second fade.
        HUDStage.getInstance().makeFadeScreen(0.5F, new Callback<Void>() {
            @Override
            public void onCallback(Void data) {
                StageManager.getInstance().changeToStage("ending.lobby");
            }
        });
    }

    @SuppressWarnings("unused")
    public void showLobbyFinale() {
        HUDStage.getInstance().makeFadeScreen(0.5F, new Callback<Void>() {
            @Override
            public void onCallback(Void data) {
                // Same as showLobby, but passes "finale" as the type the lobby stage receives.
                StageManager.getInstance().changeToStage("ending.lobby", "finale");
            }
        });
    }

    @SuppressWarnings("unused")
    private void onShowSoundMachine() {
        AudioPlayer.getInstance().stopMusic("mfx/ending/ending_theme", 0.5F);
        AudioPlayer.getInstance().playMusic("mfx/ending/ending_intro", false);

        // Added to the stage root rather than to "backgroup", so it draws above the characters
        // group.
        mSoundMachine = new SoundMachineActor();
        addActor(mSoundMachine);
        mDisposeList.add(mSoundMachine);

        // Beethoven is hidden in this branch while the others switch to their finale poses.
        mBeethovenActor.setVisible(false);
        mLiseActor.stayFinale();
        mDaVinciActor.stayFinale();
        mNewtonActor.stayFinale();

        HUDStage.getInstance().hideBackpack();

        // The camera is fixed to the centre of the stage; everything inside the blink effect's
        // runnable happens when that effect calls it.
        fixCameraTo(getStageWidth() / 2); HUDStage.getInstance().showBlinkFx(new Runnable() {
            @Override
            public void run() {
                createKelvin(1900, 140);
                addActor(mKidActor);
                createTimeMachine(0.43F, 1700, 50, true, null);
                moveMachineToBack();
                moveKelvinTo(1750, 140);
                // Kelvin's walk runs on stage actions: at t = 0 he heads to 1750, at t = 0.5 s to
                // 1650, and at t = 1.0 s the finale dialogue starts with his scared pose.
                addAction(Actions.sequence(Actions.delay(0.5F), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        moveKelvinTo(1650, 80);
                    }
                }), Actions.delay(0.5F), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        startTalking("vault.finale.1");
                        mKidActor.setSideAnimation("scared-4", false, null);
                    }
                })));
            }
        });
    }

    @SuppressWarnings("unused")
    public void newtonShowMachine() {
        mNewtonActor.showMachine();
    }

    @SuppressWarnings("unused")
    public void stayReadyToFight() {
        mNewtonActor.readyToFight();
        mLiseActor.readyToFight();
        // showLupin is called only from the move callback, so Lupin appears after Kelvin reaches
        // (800, 60).
        moveKelvinTo(800, 60, new Callback<Void>() {
            @Override
            public void onCallback(Void data) {
                mKidActor.setSideAnimation("static", true, null);
                showLupin();
            }
        });
    }

    @SuppressWarnings("unused")
    public void showLupin() {
        HUDStage.getInstance().showBlinkFx(new Runnable() {
            @Override
            public void run() {
                startTalking("vault.finale.2");

                // Removes the two actors named "tmback" and "tmtop" before the Lupin machine is
                // placed.
                getRoot().findActor("tmback").remove();
                getRoot().findActor("tmtop").remove();

                Group grp = getRoot().findActor("backgroup");
                // Sound events from the Lupin machine are passed to the inherited lupinSound.
                mLupinMachine = new LupinMachineActor(false, 0.65F, new Callback<String>() {
                    @Override
                    public void onCallback(String data) {
                        lupinSound(data);
                    }
                });
                // Anchored by its bottom centre, so (1850, 100) is where its base stands.
                mLupinMachine.setPosition(1850, 100, Align.bottom);
                grp.addActor(mLupinMachine);
            }
        });
    }

    @SuppressWarnings("unused")
    public void kelvinGiveUp() {
        mKidActor.setSideAnimation("give-up", true, null);
    }

    @SuppressWarnings("unused")
    public void coverEars() {
        mNewtonActor.coverEars();
        mDaVinciActor.coverEars();
        mLiseActor.coverEars();

        mKidActor.setSideAnimation("cover-ears", true, null);
    }

    @SuppressWarnings("unused")
    public void startFight() {
        AudioPlayer.getInstance().playSound("sfx/ending/beethoven_sound");
        // The intro music is lowered to 0.25 volume so the sound machine's playback stands out.
        AudioPlayer.getInstance().changeMusicVolume("mfx/ending/ending_intro", 0.25F, 1);

        // The machine reports progress as strings: "stepback" pushes the Lupin machine back, and
        // "complete" starts the full-screen fight clip. Other values are ignored.
        mSoundMachine.playSound(new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("stepback".equals(data)) {
                    mLupinMachine.stepBack();
                } else if ("complete".equals(data)) {
                    showFightSequence();
                }
            }
        });
    }

    public void showFightSequence() {
        // Added to the HUD stage rather than this one, so the clip stays fixed on screen however
        // the vault camera has moved.
        final SpineActor spineActor = new SpineActor("spine/ending/ending-sequence-1.skel", "chord-2", 1F, false, AssetsHandler.getTextureAtlas("gfx/hidef/ending/ending-sequence-1.atlas"));
        spineActor.setPosition(getWidth() / 2F, 0);
        spineActor.setAnimation("chord-2", false, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("next-frame".equals(data)) {
                    // The next clip is started before this one is removed, so no frame is left
                    // without an overlay.
                    showFightSequence2();
                    spineActor.remove();
                }
            }
        });
        HUDStage.getInstance().addActor(spineActor);

        // Removing the actor only detaches it from its stage, so it is kept in the dispose list
        // for later release.
        mDisposeList.add(spineActor);
    }

    public void showFightSequence2() {
        final SpineActor spineActor = new SpineActor("spine/ending/ending-sequence-2.skel", "animation", 1F, false, AssetsHandler.getTextureAtlas("gfx/hidef/ending/ending-sequence-2.atlas"));
        spineActor.setPosition(getWidth() / 2F, 0);
        spineActor.setAnimation("animation", false, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                if ("next-frame".equals(data)) {
                    // The second clip's "next-frame" event hands control back to this stage for
                    // Lupin's defeat.
                    showLupinMachineDestroy();
                    spineActor.remove();
                }
            }
        });
        HUDStage.getInstance().addActor(spineActor);

        mDisposeList.add(spineActor);
    }

    public void showLupinMachineDestroy() {
        mSoundMachine.shutDown();

        mNewtonActor.uncoverEars();
        mDaVinciActor.uncoverEars();
        mLiseActor.uncoverEars();

        mKidActor.setSideAnimation("uncover-ears", true, null);

        mLupinMachine.destroy();
        startTalking("vault.finale.3");

        // Music timeline from this call: the intro starts a 2-second stop at t = 12.5 s, and the
        // credits music starts at t = 27.5 s (12.5 + 15).
        addAction(Actions.sequence(
           Actions.delay(12.5F), Actions.run(new Runnable() {
                @Override
                public void run() {
                    AudioPlayer.getInstance().stopMusic("mfx/ending/ending_intro", 2F);
                }
            }), Actions.delay(15F), Actions.run(new Runnable() {
                @Override
                public void run() {
                    AudioPlayer.getInstance().playMusic("mfx/ending/ending_credits", 10F);
                }
            })
        ));
    }

    public void kelvinStepFront() {
        // Moves Kelvin to (1100, 60) with no completion callback.
        moveKelvinTo(1100, 60);
    }

    public void kelvinTurnToLise() {
        // The false flag is the same one that keeps Kelvin still after the scared pose in
        // onShowSoundMachine.
        mKidActor.setSideAnimation("static", false, null);
    }

    public void showFinalSequence() {
        // The end event and the ending achievement are saved before the final clip plays.
        GameProgress.saveEvent("show_end");
        GameProgress.saveAchievement(AchievementManager.Achivements.COMPLETE_ENDING);

        // Stops the credits music 7.5 s after this call; the delay runs independently of the clip
        // below.
        addAction(Actions.delay(7.5F, Actions.run(new Runnable() {
            @Override
            public void run() {
                AudioPlayer.getInstance().stopMusic("mfx/ending/ending_credits", 3F);
            }
        })));

        final SpineActor spineActor = new SpineActor("spine/ending/ending-sequence-3.skel", "animation", 1F, false, AssetsHandler.getTextureAtlas("gfx/hidef/ending/ending-sequence-3.atlas"));
        spineActor.setPosition(getWidth() / 2F, 0);
        spineActor.setAnimation("animation", false, new Callback<String>() {
            @Override
            public void onCallback(String data) {
                // Only the clip's "complete" event leads on; it opens the credits.
                if ("complete".equals(data)) {
                    goToCredits();
                }
            }
        });
        HUDStage.getInstance().addActor(spineActor);

        mDisposeList.add(spineActor);
    }

    public void goToCredits() {
        // postRunnable defers the screen switch to the next frame, so the menu screen is not
        // swapped in while the Spine callback is still running.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                MenuScreen menuScreen = new MenuScreen();
                // The menu screen is built with a credits stage as its main stage before the
                // switch, so it opens straight into the credits.
                menuScreen.setMainStage(new CreditsStage(menuScreen));
                ScreenManager.getInstance().changeScreen(menuScreen);
            }
        });
    }
}
