/*
 * Robolectric tests that drive the DaVinci chapter through Play. Each test writes the saved scene
 * and the dialogs already seen into the iMachine preferences, then opens chapter 2 with the given
 * events already played. It then taps and walks, and draws frames until the game state it expects
 * appears. The shared play field lets close shut the device after every test.
 */
package com.tordevia.stranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.screens.LoadingScreen;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager.Achivements;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DaVinci chapter: the code lock, the way down to the studio and the chapter's end. */
@RunWith(RobolectricTestRunner.class)
public class DaVinciTest {
    private Play play;

    /** Opens the chapter in the scene given, with the dialogs given already seen. */
    private Play enter(String stage, String dialogs, String... events) {
        play = new Play();
        // Both values must be flushed before play.enter so that the chapter loads from them. The
        // dialogs string is a comma-separated list, the same form GameplayTest writes, or empty
        // when nothing was seen.
        Gdx.app.getPreferences("iMachine").putString("davinci.stage", stage).putString("davinci.dialogs", dialogs).flush();
        return play.enter(GameCharacter.DaVinci, 2, events);
    }

    @After
    public void close() {
        // Skips a device that the test has already closed, since its launcher is finishing; pause,
        // stop and destroy then run only once per device.
        if (play != null && !play.d.launcher.isFinishing()) play.d.close();
    }

    private boolean reach(String next) {
        // Waits up to 20 seconds for the scene key, then always draws 30 more frames so that the
        // new scene settles before the next tap. The result is whether the key was reached in
        // time.
        boolean reached = play.d.until(() -> next.equals(play.stage().mStageKey), 20);
        play.idle(30);
        return reached;
    }

    /** Leaves by an exit that slides both scenes together; true when the slide showed both. */
    private boolean slide(float x, float y, String next) {
        // A one-element array lets the lambda record that two transitions ran on some frame, even
        // if they have finished before the next scene key shows.
        boolean[] both = {false};
        float onScreen = play.screen(x, y).x;
        // An exit within 40 screen pixels of either edge is first approached by walking to a point
        // 300 units short of it, on the kid's side. For example, an exit at x 1400 with the kid at
        // x 800 walks the kid to x 1100.
        if (onScreen < 40 || onScreen > Device.WIDTH - 40) play.walk(x + Math.signum(play.stage().getKid().getX() - x) * 300, play.stage().getKid().getY());
        play.tapWorld(x, y);
        // The |= keeps both[0] true once any frame saw two transitions, while the loop goes on
        // waiting for the next scene key.
        play.d.until(() -> (both[0] |= StageManager.getInstance().getTransitions().size == 2) && next.equals(play.stage().mStageKey), 20);
        play.idle(30);
        return both[0] && next.equals(play.stage().mStageKey);
    }

    @Test
    public void jestersTrickEndsTheChapterAndOpensTheEnding() {
        // Starts in the gallery with hit.jesters seen and the four show events played, so touching
        // the jesters offers the trick question.
        enter("davinci.gallery", "hit.jesters", "show_init", "use_file", "switch_to_clubs", "use_paint_eggs");
        play.touch("jesters");
        assertTrue(play.d.until(() -> play.d.find("Show me your best trick!") != null, 20));
        play.d.tap("Show me your best trick!");
        // The trick gets up to 60 seconds to play out and save show_end. After that, chapter 3 is
        // unlocked and a loading screen leads on to the Ending character.
        assertTrue(play.d.until(() -> GameProgress.findEvent("show_end"), 60));
        assertTrue(GameProgress.isChapterUnlocked(3));
        assertTrue(play.d.untilScreen(LoadingScreen.class, 30));
        assertTrue(GameProgress.findAchievement(Achivements.COMPLETE_DAVINCI));
        assertEquals(GameCharacter.Ending, GameProgress.character);
    }

    @Test
    public void vitruvianLockOpensOnlyForTheRightCode() {
        enter("davinci.village", "vitruvian.show", "show_init", "show_deliverman", "use_key");
        play.hit("vitruvian");
        assertTrue(reach("davinci.vitruvian"));
        // Three taps each on heads and on hands make a code that the lock rejects.
        for (int i = 0; i < 3; i++) play.d.tap(play.actor("heads"));
        for (int i = 0; i < 3; i++) play.d.tap(play.actor("hands"));
        // A tap at (20, 20), near the screen's top-left corner, leaves the lock view.
        play.d.tap(20, 20);
        assertTrue(reach("davinci.village"));
        assertTrue("a wrong code gets the door shut", play.d.until(() -> GameProgress.findDialog("wrong.code"), 30));
        assertFalse(GameProgress.findEvent("use_valid_code"));
        play.idle(30);
        play.hit("vitruvian");
        assertTrue(reach("davinci.vitruvian"));
        // After the wrong try, one tap on hands alone is accepted as the right code.
        play.d.tap(play.actor("hands"));
        play.d.tap(20, 20);
        assertTrue(reach("davinci.village"));
        assertTrue(GameProgress.findEvent("use_valid_code"));
    }

    @Test
    public void passagewaySlidesBetweenBasementAndStudio() {
        enter("davinci.basement", "kelvin.lise.corpse", "show_init", "use_valid_code", "use_sheets", "find_passageway");
        assertTrue(slide(1400, 600, "davinci.studio"));
        assertTrue(slide(400, 500, "davinci.basement"));
        // After both slides no transition is left and the scene root is back at y 0, so sliding
        // leaves no offset behind.
        assertEquals(0, StageManager.getInstance().getTransitions().size);
        assertEquals(0, play.stage().getRoot().getY(), 0);
    }

    @Test
    public void villageDoorLeadsToTheBasementOnlyAfterTheSheets() {
        enter("davinci.village", "", "show_init", "show_deliverman", "use_key", "use_valid_code");
        // Without use_sheets the door at (1170, 400) does nothing, and the scene is still the
        // village 20 idle frames later.
        play.tapWorld(1170, 400);
        play.idle(20);
        assertEquals("davinci.village", play.stage().mStageKey);
        GameProgress.saveEvent("use_sheets");
        // Saves the event, then goes to the river and back so the village is entered again before
        // the door is tried.
        assertTrue(play.exit(400, 450, "davinci.river"));
        assertTrue(play.exit(400, 65, "davinci.village"));
        assertTrue(play.exit(1170, 400, "davinci.basement"));
    }

    @Test
    public void sheetOnTheCartTakesKelvinToTheBasement() {
        enter("davinci.village", "", "show_init", "show_deliverman", "use_key", "use_valid_code");
        // The sheet is put straight into the backpack instead of being picked up, then used on the
        // cart.
        Backpack.getInstance().add("sheet");
        play.use("sheet", "cart");
        assertTrue(reach("davinci.basement"));
    }

    @Test
    public void notarySealsTheRecipeAndLetsKelvinGoOn() {
        enter("davinci.castlefront", "", "show_init", "show_plans", "combine_plans_recipe");
        Backpack.getInstance().add("plans-recipe");
        play.touch("castledoor");
        // The option is tapped only once no line is showing, so the wait checks both conditions.
        assertTrue(play.d.until(() -> play.d.find("Can you seal this recipe?") != null && !play.stage().isLineShown(), 30));
        play.d.tap("Can you seal this recipe?");
        assertTrue(play.d.until(() -> play.has("recipe-certified"), 30));
        // idle returning true is read here as Kelvin accepting taps again after the seal, which
        // the backpack opening then confirms.
        assertTrue("Kelvin takes taps again", play.idle(20));
        play.openBackpack();
        assertTrue(HUDStage.getInstance().mBackpackOpen);
    }
}
