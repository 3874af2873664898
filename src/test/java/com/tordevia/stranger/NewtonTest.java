/*
 * Tests the Newton chapter from points partway through it. enter() first writes the scene key, the
 * backpack and the played events into the preferences as comma-separated lists, and then has Play
 * open chapter 1 from the carousel. Each test then uses items on scene actors and checks the
 * stored events, the backpack contents and the state of the chapter.
 */
package com.tordevia.stranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager.Achivements;
import com.tordevia.stranger.util.GameProgress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Newton chapter: the gunpowder mix, the blown tower door and the apple's fall. */
@RunWith(RobolectricTestRunner.class)
public class NewtonTest {
    private Play play;

    /** Opens the chapter in the scene given, holding the items given, with the events given already played. */
    private Play enter(String stage, String items, String events) {
        play = new Play();
        // This is written after new Play() has reached the menu and before the chapter opens, so
        // the chapter starts in this scene holding these items.
        Gdx.app.getPreferences("iMachine").putString("newton.stage", stage).putString("newton.backpack", items)
                .putString("newton.events", events).flush();
        return play.enter(GameCharacter.Newton, 1);
    }

    @After
    public void close() {
        if (play != null && !play.d.launcher.isFinishing()) play.d.close();
    }

    @Test
    public void robinsArrowOffTheCrookedStatueEndsTheChapterAndOpensDaVinci() {
        enter("newton.woods", "horn", "show_init,newton_out,newton_alert,hideon_yard,use_rake,fell_disc,use_disc,use_plumb,crooked_statue");
        play.use("horn", "robin");
        // The arrow ends the chapter, which switches the character and opens a stage keyed
        // "davinci."; the wait is bounded at 120.
        assertTrue(play.d.until(() -> play.stage() != null && play.stage().mStageKey.startsWith("davinci."), 120));
        assertTrue(GameProgress.findEvent(GameCharacter.Newton, "show_end"));
        assertTrue(GameProgress.isChapterUnlocked(2));
        assertTrue(GameProgress.findAchievement(Achivements.COMPLETE_NEWTON));
        assertEquals(GameCharacter.DaVinci, GameProgress.character);
    }

    @Test
    public void theMortarTakesEachIngredientOnTheWayToGunpowder() {
        enter("newton.village", "mortar,sulfur,saltpeter,coal", "show_init");
        String mortar = "mortar";
        // Each pair gives the ingredient to tap and the item it turns into: mortar plus sulfur
        // gives mortar-sulfur, plus saltpeter gives mortar-mix, plus coal gives gunpowder.
        for (String[] step : new String[][] {{"sulfur", "mortar-sulfur"}, {"saltpeter", "mortar-mix"}, {"coal", "gunpowder"}}) {
            play.select(mortar);
            play.d.tap(HUDStage.getInstance().getRoot().findActor(step[0]));
            play.idle(20);
            assertTrue(step[1], play.has(step[1]));
            // Both inputs are used up, so only the new item remains.
            assertFalse(play.has(mortar) || play.has(step[0]));
            mortar = step[1];
        }
        assertTrue(GameProgress.findEvent("mix_mortar"));
    }

    @Test
    public void theTowerOpensOnlyOnceItsDoorIsBlown() {
        enter("newton.village", "hot-coal", "show_init,use_gunpowder");
        // The exit at scene point 450, 650 refuses the walk while the door stands.
        assertFalse(play.exit(450, 650, "newton.tower"));
        play.use("hot-coal", "tower_door");
        assertTrue(play.d.until(() -> GameProgress.findEvent("exploit_door"), 30));
        // Waits until the player can act after the blast, before trying the exit again.
        play.idle(60);
        assertTrue(play.exit(450, 650, "newton.tower"));
    }
}
