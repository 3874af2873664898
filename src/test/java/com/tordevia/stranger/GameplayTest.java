/*
 * Robolectric tests of the gameplay that is shared across chapters, run in Beethoven's chapter 0.
 * They cover walking, hotspots, exits, picking, examining, using and combining items, dialogs with
 * options, the pause modal, saved progress and the chapter's end. street opens the chapter with
 * show_init played and checks that it starts in the street. The last two tests instead seed the
 * iMachine preferences before enter.
 */
package com.tordevia.stranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.ui.KelvinActor;
import com.tordevia.stranger.screens.MenuScreen;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.stages.ModalStage;
import com.tordevia.stranger.util.AchievementManager.Achivements;
import com.tordevia.stranger.util.GameProgress;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gameplay core that every chapter rests on, played in Beethoven's first scenes. */
@RunWith(RobolectricTestRunner.class)
public class GameplayTest {
    private Play play;

    private Play street() {
        // Keeping the Play in the field is what lets close shut this test's device afterwards.
        play = new Play().enter(GameCharacter.Beethoven, 0, "show_init");
        assertEquals("beethoven.street", play.stage().mStageKey);
        return play;
    }

    @After
    public void close() {
        if (play != null && !play.d.launcher.isFinishing()) play.d.close();
    }

    @Test
    public void walkingReachesTheFloorTappedOrItsNearestFreeTile() {
        street();
        KelvinActor kid = play.stage().getKid();
        float x = kid.getX() + 500;
        // A tap 500 units to the right at height 400 must end within 20 units of that point.
        play.tapWorld(x, 400);
        play.idle(20);
        assertEquals(x, kid.getX(), 20);
        assertEquals(400, kid.getY(), 20);
        // A tap at y 900 falls on a wall, so Kelvin stops on the nearest free tile: within 200
        // units of the x tapped, at a y of about 710.
        play.tapWorld(x - 300, 900);
        play.idle(20);
        assertEquals("a tap on a wall walks to the nearest free tile", x - 300, kid.getX(), 200);
        assertEquals(710, kid.getY(), 20);
    }

    @Test
    public void longPressShowsHotspots() {
        street();
        play.d.touch(MotionEvent.ACTION_DOWN, 640, 600);
        // Holding for 120 frames, each drawn after at least a 10 ms sleep, keeps the finger down
        // for at least 1.2 seconds before it is released.
        play.d.frames(120);
        play.d.touch(MotionEvent.ACTION_UP, 640, 600);
        play.d.frames(2);
        assertNotNull(play.stage().getRoot().findActor("hotspot"));
    }

    @Test
    public void exitsLeadToTheirScenesAndADoubleTapSkipsTheWalk() {
        street();
        assertTrue(play.exit(4100, 800, "beethoven.alley"));
        assertTrue(play.exit(150, 500, "beethoven.street"));
        // Two quick taps on the lobby door at (2950, 800) must reach the lobby within 5 seconds.
        play.tapWorld(2950, 800);
        play.tapWorld(2950, 800);
        assertTrue(play.d.until(() -> "beethoven.lobby".equals(play.stage().mStageKey), 5));
    }

    @Test
    public void actorsAnswerAndItemsArePickedExaminedAndUsed() {
        street();
        play.hit("poster");
        assertTrue(GameProgress.getDialogs().size > 0);
        Actor ball = play.actor("crystal_ball");
        float x = ball.getX();
        play.touch("crystal_ball_zone");
        // The ball's x changing shows that it was picked up; it then has to be within 300 units of
        // Kelvin's x.
        assertTrue(play.d.until(() -> ball.getX() != x, 20));
        assertEquals("the picked ball is in Kelvin's hand", play.stage().getKid().getX(), ball.getX(), 300);
        play.idle(40);
        assertTrue(play.has("crystal-ball"));
        play.select("crystal-ball");
        // Tapping the magnifier with an item selected examines it, which shows a line.
        play.d.tap(HUDStage.getInstance().getRoot().findActor(HUDStage.MAG_KEY));
        assertTrue(play.d.until(() -> play.stage().isLineShown(), 5));
        play.idle(30);
        play.exit(4100, 800, "beethoven.alley");
        play.hit("signprice");
        assertTrue(play.has("sign"));
        play.exit(150, 500, "beethoven.street");
        // Giving the sign to the parking man must swap it for coins.
        play.use("sign", "park_sign");
        play.idle(30);
        assertTrue("the sign given to the parking man pays", play.has("coins"));
        assertFalse(play.has("sign"));
    }

    @Test
    public void aLineWaitsForItsEventAndOptionsLoopUntilDismissed() {
        street();
        GameStage stage = play.stage();
        stage.startTalking("hit.doorman");
        assertTrue(play.d.until(stage::isLineShown, 5));
        // Three SPACE presses must not skip a line that waits for an event that has not fired yet.
        stage.keyDown(Input.Keys.SPACE);
        stage.keyDown(Input.Keys.SPACE);
        stage.keyDown(Input.Keys.SPACE);
        assertTrue("the line of an event not yet fired stays", stage.isLineShown());
        assertFalse(stage.isOptionShown());
        assertTrue("the event shows the options", play.d.until(stage::isOptionShown, 5));
        play.d.until(() -> !stage.isLineShown(), 10);
        play.d.tap("Can I go inside?");
        assertTrue(play.d.until(() -> !stage.isOptionShown(), 5));
        assertTrue("the options come back after their dialog", play.d.until(stage::isOptionShown, 20));
        // Walking away while the options are shown hides them and saves the doorman.bye dialog.
        play.tapWorld(stage.getKid().getX() + 300, 400);
        assertFalse(stage.isOptionShown());
        assertTrue(play.d.until(() -> GameProgress.findDialog("doorman.bye"), 5));
    }

    @Test
    public void pauseModalOpensAudioAndHelpAndResumes() {
        street();
        // Back pauses the game, and closing the help screen resumes it.
        play.d.back();
        assertTrue(ModalStage.getInstance().isGamePaused());
        play.d.tap("icon_help");
        assertNotNull(play.d.find("btn_close"));
        play.d.tap("btn_close");
        assertFalse(ModalStage.getInstance().isGamePaused());
        play.d.back();
        // The audio screen shows exactly three sliders. The next two Back presses lead to the exit
        // question, where exit_cancel resumes.
        play.d.tap("icon_audio");
        assertEquals(3, play.d.findAll("Slider").size());
        play.d.back();
        play.d.back();
        play.d.tap("exit_cancel");
        assertFalse(ModalStage.getInstance().isGamePaused());
    }

    @Test
    public void progressResumesInTheSameSceneWithTheSameBackpack() {
        street();
        play.hit("crystal_ball_zone");
        play.exit(4100, 800, "beethoven.alley");
        play.d.back();
        play.d.tap("exit_confirm");
        assertTrue(play.d.untilScreen(MenuScreen.class, 10));
        play.d.close();
        // A fresh Play with no events must resume in the alley with the crystal ball still in the
        // backpack.
        play = new Play().enter(GameCharacter.Beethoven, 0);
        assertEquals("beethoven.alley", play.stage().mStageKey);
        assertTrue(play.has("crystal-ball"));
    }

    @Test
    public void theRightToastEndsTheChapterAndGoesOnToNewton() {
        play = new Play();
        // Each chapter saves its scene, backpack, events and dialogs under its own keys, the lists
        // comma-separated.
        Gdx.app.getPreferences("iMachine").putString("beethoven.stage", "beethoven.bar").putString("beethoven.backpack", "jar-half")
                .putString("beethoven.events", "show_init,pick_coins,use_costume,doorman_stepback,into_bar")
                .putString("beethoven.dialogs", "intro,kelvin.lise.intro,kelvin.lise.bar,hit.doorman.afterentry").flush();
        play.enter(GameCharacter.Beethoven, 0);
        play.use("jar-half", "musicguys");
        // The half jar on the musicians ends the chapter, so within 120 seconds the scene key has
        // to start with newton.
        assertTrue(play.d.until(() -> play.stage() != null && play.stage().mStageKey.startsWith("newton."), 120));
        assertTrue(GameProgress.findEvent(GameCharacter.Beethoven, "show_end"));
        assertTrue(GameProgress.isChapterUnlocked(1));
        assertTrue(GameProgress.findAchievement(Achivements.COMPLETE_BEETHOVEN));
    }

    @Test
    public void twoItemsCombineIntoANewOne() {
        play = new Play();
        Gdx.app.getPreferences("iMachine").putString("beethoven.backpack", "hat,mustache").putString("beethoven.events", "show_init").flush();
        play.enter(GameCharacter.Beethoven, 0);
        play.select("hat");
        // With hat selected, tapping mustache in the HUD combines the two into costume and removes
        // both.
        play.d.tap(HUDStage.getInstance().getRoot().findActor("mustache"));
        play.idle(20);
        assertTrue(play.has("costume"));
        assertFalse(play.has("hat") || play.has("mustache"));
    }
}
