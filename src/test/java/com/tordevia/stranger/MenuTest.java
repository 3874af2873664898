/*
 * Drives the app the way a user would. Each test calls start(), which waits for the menu screen;
 * the test then taps actors by name or by screen point, sends keys or back presses, and steps
 * frames. Results are checked through the main stage of the shown MenuScreen, the "iMachine"
 * preferences and the launcher activity. After each test, close() ends the device unless the app
 * already ended itself.
 */
package com.tordevia.stranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.Games;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.screens.LoadingScreen;
import com.tordevia.stranger.screens.MenuScreen;
import com.tordevia.stranger.screens.StoryScreen;
import com.tordevia.stranger.stages.ChaptersStage;
import com.tordevia.stranger.stages.CreditsStage;
import com.tordevia.stranger.stages.HiddenPicsStages;
import com.tordevia.stranger.stages.MenuStage;
import com.tordevia.stranger.stages.SettingsStage;
import com.tordevia.stranger.util.AchievementManager.Achivements;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.OSManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start-up and the menus, through the launcher as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Set only by start() and read by close(); it stays null if a test fails before start()
     * assigns it.
     */
    private Device device;

    private Device start() {
        device = new Device();
        // If the menu does not appear within the bound of 30, the test fails here rather than on a
        // later tap.
        assertTrue("splash gives way to the menu", device.untilScreen(MenuScreen.class, 30));
        device.frames(5);
        return device;
    }

    @After
    public void close() {
        // The quit and back tests finish the launcher themselves, so closing is skipped for them.
        if (device != null && !device.launcher.isFinishing()) device.close();
    }

    private Preferences prefs() {
        // Every preference the tests check is read from this one store, the same name Play and
        // NewtonTest write to.
        return Gdx.app.getPreferences("iMachine");
    }

    private Class<?> mainStage() {
        // The cast holds only while a MenuScreen is shown, which start() waited for; any other
        // screen throws ClassCastException.
        return ((MenuScreen) device.screenShown()).getMainStage().getClass();
    }

    @Test
    public void menuShowsTheBannerAndALoadedAdKeepsTheRequestedState() {
        start();
        AdView banner = device.launcher.adView;
        assertEquals(View.VISIBLE, banner.getVisibility());
        // One frame passes between hiding and loading, so the check covers a load that arrives
        // after the hide: the loaded callback must not show the banner again.
        device.launcher.showAd(false);
        device.frames(1);
        banner.loadAd(new AdRequest.Builder().build());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void playTurnsTheCarouselAndStartsTheStoryThenTheLoadingScreen() {
        start();
        device.tap("play");
        assertEquals(ChaptersStage.class, mainStage());
        device.frames(5);
        // The carousel cards sit at y 390; a tap 312 pixels right of centre moves to the next
        // card, so ichapter goes from 0 to 1.
        device.tap(Device.WIDTH / 2f + 312, 390);
        device.frames(60);
        assertEquals(1, prefs().getInteger("ichapter"));
        // On a fresh store chapter 1 is locked, so tapping the centre card opens the locked modal
        // instead of the story.
        device.tap(Device.WIDTH / 2f, 390);
        device.frames(20);
        assertNotNull("a locked chapter shows the locked modal", device.find("ok"));
        device.tap("ok");
        device.tap(Device.WIDTH / 2f - 312, 390);
        device.frames(60);
        assertEquals(0, prefs().getInteger("ichapter"));
        device.tap(Device.WIDTH / 2f, 390);
        assertTrue(device.untilScreen(StoryScreen.class, 10));
        // Two taps move through the story screen and on to loading.
        device.tap(640, 360);
        device.tap(640, 360);
        assertTrue(device.untilScreen(LoadingScreen.class, 10));
    }

    @Test
    public void enterTwiceOnAFinishedChapterOpensOneResetModalThatCancelCloses() {
        start();
        GameProgress.character = GameCharacter.Beethoven;
        // Saving show_end marks the chapter as finished, which makes the carousel's enter key ask
        // for a reset.
        GameProgress.saveEvent("show_end");
        device.tap("play");
        device.frames(5);
        device.key(KeyEvent.KEYCODE_ENTER);
        // The second ENTER must not stack a second modal; a single cancel then leaves none open.
        device.key(KeyEvent.KEYCODE_ENTER);
        device.tap("reset_cancel");
        assertFalse(((ChaptersStage) ((MenuScreen) device.screenShown()).getMainStage()).isModalOpen());
    }

    @Test
    public void settingsStoreVolumesLanguageAndSubtitles() {
        start();
        device.tap("settings");
        assertEquals(SettingsStage.class, mainStage());
        java.util.List<com.badlogic.gdx.scenes.scene2d.Actor> sliders = device.findAll("Slider");
        for (int i = 0; i < 3; i++) {
            ((Slider) sliders.get(i)).setValue(0.2f + i / 10f);
        }
        assertEquals(0.2f, prefs().getFloat("mfx_volume"), 0.001f);
        assertEquals(0.3f, prefs().getFloat("sfx_volume"), 0.001f);
        assertEquals(0.4f, prefs().getFloat("vfx_volume"), 0.001f);
        // The first right arrow steps the language from the default to "de", and the labels reload
        // at once.
        device.tap(device.findAll("btn_arrow_r").get(0));
        assertEquals("de", prefs().getString("lang"));
        assertNotNull("menu texts reload in the chosen language", device.find("SPRACHE"));
        device.tap(device.findAll("btn_arrow_r").get(1));
        assertEquals("MANUAL", prefs().getString("subtitlesconfig"));
        device.tap("btn_reset");
        assertNotNull("the reset modal opens", device.find("reset_confirm"));
        // The first back closes the reset modal and the second leaves settings.
        device.back();
        device.back();
        assertEquals(MenuStage.class, mainStage());
    }

    @Test
    public void hiddenPictureShowsOnceItsAchievementIsStored() {
        start();
        device.tap("btn_hiddenpics");
        assertEquals(HiddenPicsStages.class, mainStage());
        device.tap(device.findAll("hidden_pic_locked").get(0));
        // A locked picture opens nothing.
        assertNull(device.find("hpic-beethoven"));
        device.back();
        GameProgress.saveAchievement(Achivements.PICTURE_BEETHOVEN);
        // Opening the stage again after the save shows the picture as unlocked, under a new actor
        // name.
        device.tap("btn_hiddenpics");
        device.tap("hidden_pic_beethoven");
        assertNotNull(device.find("hpic-beethoven"));
        device.back();
        device.back();
        assertEquals(MenuStage.class, mainStage());
    }

    @Test
    public void quitEndsTheApp() {
        start();
        device.tap("quit");
        device.frames(2);
        assertTrue(device.launcher.isFinishing());
    }

    @Test
    public void backOnTheMenuEndsTheApp() {
        start();
        device.back();
        device.frames(2);
        assertTrue(device.launcher.isFinishing());
    }

    @Test
    public void achievementsAreStoredAndReachGooglePlayWhenSignedIn() {
        start();
        // The unlocked list is static, so it is cleared to drop reports made by earlier tests.
        Games.Achievements.unlocked.clear();
        GameProgress.saveAchievement(Achivements.EVERY_TOAST);
        assertTrue(prefs().getString("achievements").contains("EVERY_TOAST"));
        // While signed out, achievements are only stored locally.
        assertTrue(Games.Achievements.unlocked.isEmpty());
        OSManager.getInstance().getAchievementManager().signIn();
        device.frames(2);
        GameProgress.saveAchievement(Achivements.DUCK_FACE);
        assertTrue(prefs().getString("achievements").contains("DUCK_FACE"));
        // Only DUCK_FACE is reported, so signing in does not replay EVERY_TOAST, which was stored
        // earlier.
        assertEquals(java.util.List.of("ACHIEVEMENT_ID_DUCK_FACE"), Games.Achievements.unlocked);
    }

    @Test
    public void creditsOpenFromTheMenuAndBackReturns() {
        start();
        device.tap("btn_c");
        assertEquals(CreditsStage.class, mainStage());
        device.back();
        assertEquals(MenuStage.class, mainStage());
    }

    @Test
    public void googlePlaySignsInShowsAchievementsAndSignsOut() {
        start();
        assertNull(device.find("btn_achivements"));
        device.tap("btn_gplay");
        device.frames(2);
        assertTrue(OSManager.getInstance().getAchievementManager().isSignIn());
        device.tap("settings");
        // Leaving settings rebuilds the menu, so the sign-in button now shows its signed-in label.
        device.back();
        assertEquals("Sign out", ((ImageTextButton) device.find("btn_gplay")).getText().toString());
        device.tap("btn_achivements");
        Intent shown = shadowOf(device.launcher).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.getAction());
        device.tap("btn_gplay");
        device.frames(2);
        assertNull(device.find("btn_achivements"));
        // The default of true makes the check fail if the key was never written.
        assertFalse(prefs().getBoolean("gplaysign", true));
    }
}
