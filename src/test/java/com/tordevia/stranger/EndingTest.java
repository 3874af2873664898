/*
 * Robolectric tests for the last chapter. enter writes the saved scene to the iMachine preferences
 * and opens chapter 3 as the Ending character with the given events already played. Each test then
 * waits on scene keys, screens and saved progress. until polls the current stage's key, and
 * mainStage reads which stage the menu screen is showing, so the credits can be told apart from
 * the menu.
 */
package com.tordevia.stranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.ui.KelvinActor;
import com.tordevia.stranger.screens.MenuScreen;
import com.tordevia.stranger.stages.CreditsStage;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.stages.MenuStage;
import com.tordevia.stranger.stages.ending.EndingStage;
import com.tordevia.stranger.util.AchievementManager.Achivements;
import com.tordevia.stranger.util.GameProgress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The last chapter: the time machine, Lupin's hidden picture and the finale in the vault. */
@RunWith(RobolectricTestRunner.class)
public class EndingTest {
    private Play play;

    /** Opens the chapter in the scene given, with the events given already played. */
    private Play enter(String stage, String... events) {
        play = new Play();
        Gdx.app.getPreferences("iMachine").putString("ending.stage", stage).flush();
        return play.enter(GameCharacter.Ending, 3, events);
    }

    private boolean until(String stage, float seconds) {
        return play.d.until(() -> stage.equals(play.stage().mStageKey), seconds);
    }

    private Class<?> mainStage() {
        // The cast holds only while a MenuScreen is shown, so callers wait for that screen first.
        return ((MenuScreen) play.d.screenShown()).getMainStage().getClass();
    }

    @After
    public void close() {
        if (play != null && !play.d.launcher.isFinishing()) play.d.close();
    }

    @Test
    public void everythingSentEndsInTheVaultFinaleAndTheCredits() {
        // With every item picked and sent, the test taps nothing; the time machine has to start
        // the move to the vault on its own.
        enter("ending.lobby", "text_arrive", "pick_horn", "pick_magnet", "pick_wheel", "send_horn", "send_magnet", "send_wheel");
        assertTrue("the time machine takes Kelvin to the vault", until("ending.vault", 60));
        assertTrue(play.d.untilScreen(MenuScreen.class, 120));
        // A few frames let the menu settle before its main stage is read.
        play.d.frames(5);
        assertEquals(CreditsStage.class, mainStage());
        assertTrue(GameProgress.findEvent("show_end"));
        assertTrue(GameProgress.findAchievement(Achivements.COMPLETE_ENDING));
        // Back on the credits returns the menu to its own main stage.
        play.d.back();
        assertEquals(MenuStage.class, mainStage());
    }

    @Test
    public void theStudioDrawerShowsLupinsPictureAndATapReturns() {
        enter("ending.studio");
        play.touch("drawer");
        assertTrue(until("ending.picture", 20));
        assertTrue(GameProgress.findAchievement(Achivements.PICTURE_LUPIN));
        play.idle(20);
        // A tap near the middle of the screen returns from the picture to the studio.
        play.d.tap(640, 300);
        assertTrue(until("ending.studio", 20));
    }

    @Test
    public void theBracerCallWalksKelvinToTheMachineFromTheLibrarysFarSide() {
        enter("ending.library", "text_arrive");
        // Walking to x 1000 and then tapping at x 400 leaves Kelvin left of x 600, far from the
        // machine near x 3000, so showBracerAlert has to walk the whole floor itself.
        play.walk(1000, 300);
        play.tapWorld(400, 300);
        play.idle(20);
        KelvinActor kid = play.stage().getKid();
        assertTrue("Kelvin stands at the far end of the floor", kid.getX() < 600);
        ((EndingStage) play.stage()).showBracerAlert();
        assertTrue("the stage's own walk reaches the machine", play.d.until(() -> Math.abs(kid.getX() - 3000) < 30, 30));
    }

    @Test
    public void theTimeMachineTakesKelvinToTheNextScene() {
        enter("ending.studio");
        assertTrue(play.exit(2000, 400, "ending.lobby"));
        // Kelvin arrives within 30 units of x 2800, and the pointer is enabled again after the
        // trip.
        assertEquals("Kelvin steps out beside the lobby's machine", 2800, play.stage().getKid().getX(), 30);
        assertEquals(PointerState.ENABLED, GameStage.mPointerState);
    }
}
