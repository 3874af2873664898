/*
 * Builds the main menu stage. It shows a stretched background, a logo, Play, Settings and Quit
 * buttons with separate labels that shift while pressed, and corner buttons for the hidden
 * pictures and credits that show a hover caption through CursorStage. On Android it also adds a
 * sign-in/sign-out button and an achievements button whose text and visibility follow the
 * achievement manager's sign-in state. Each navigation replaces this stage by passing a new stage
 * to MenuScreen.setMainStage. The main buttons share one listener, which picks the action by actor
 * name. It moves the button's label through the button and label user objects.
 */
package com.tordevia.stranger.stages;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageTextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.tordevia.stranger.screens.MenuScreen;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.OSManager;
import com.tordevia.stranger.util.Tools;

import java.util.Locale;

public class MenuStage extends Stage {
    /**
     * Actor names for the two Android buttons; signOutGooglePlay and updateGooglePlayButtons find
     * the buttons by these names.
     */
    private static final String BTN_GPLAY = "btn_gplay";
    private static final String BTN_ACHIVEMENTS = "btn_achivements";

    public MenuScreen mScreen;

    public MenuStage(MenuScreen mScreen) {
        // Same viewport as HiddenPicsStages: height fixed at BASELINE_HEIGHT, width between
        // BASELINE_WIDTH and MAX_WIDTH.
        super(new ExtendViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, Tools.MAX_WIDTH, Tools.BASELINE_HEIGHT));
        this.mScreen = mScreen;

        createBackground();
        createElements();
    }

    /**
     * Lays out the same two halves as HiddenPicsStages: each is widened to at least half the stage
     * width, the two are placed side by side, and the pair is centred.
     */
    private void createBackground() {
        float halfWidth = getWidth() / 2;
        Group group = new Group();

        Image bg_1 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/menu_bg_1.atlas").findRegion("bg-1"));
        bg_1.setHeight(getHeight());
        if (halfWidth > bg_1.getWidth())
            bg_1.setWidth(halfWidth);
        group.addActor(bg_1);

        Image bg_2 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/menu_bg_2.atlas").findRegion("bg-2"));
        bg_2.setHeight(getHeight());
        if (halfWidth > bg_2.getWidth())
            bg_2.setWidth(halfWidth);
        bg_2.setPosition(bg_1.getRight(), 0);
        group.addActor(bg_2);

        group.setPosition((getWidth() - bg_2.getRight()) / 2, 0);
        addActor(group);
    }

    private void createElements() {
        final LanguagesManager languages = LanguagesManager.getInstance();
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/menu_elements.atlas");
        Label.LabelStyle style = new Label.LabelStyle(AssetsHandler.getBitmapFont("fnt/noveey_100.fnt"), Color.WHITE);

        boolean ios = (Gdx.app.getType() == Application.ApplicationType.iOS);

        // On iOS the logo, Play and Settings sit 100 lower, filling the space left by the Quit
        // button, which is not added there.
        float posLogoY = ios ? 525 : 625;
        float posPlayY = ios ? 320 : 420;
        float posExitY = ios ? 150 : 250;

        // ----- LOGO
        Image logo = new Image(atlas.findRegion("logo"));
        logo.setPosition(getWidth() / 2 - logo.getWidth() / 2, posLogoY);
        addActor(logo);

        // ----- MENU BUTTONS
        // ----- PLAY
        ImageButton play = new ImageButton(new TextureRegionDrawable(atlas.findRegion("btn_play")), new TextureRegionDrawable(atlas.findRegion("btn_play_feed")));
        play.setName("play");
        play.setPosition(getWidth() / 2 - play.getWidth() / 2, posPlayY);
        // mButtonListener is a field initializer, and Java runs it before the constructor body, so
        // it is already assigned when the constructor calls createElements.
        play.addListener(mButtonListener);
        addActor(play);

        // ----- SETTINGS
        ImageButton settings = new ImageButton(new TextureRegionDrawable(atlas.findRegion("btn_setting")), new TextureRegionDrawable(atlas.findRegion("btn_setting_feed")));
        settings.setName("settings");
        settings.setPosition(getWidth() / 2 - settings.getWidth() / 2, posExitY);
        settings.addListener(mButtonListener);
        addActor(settings);

        // ----- QUIT
        ImageButton quit = new ImageButton(new TextureRegionDrawable(atlas.findRegion("btn_quit")), new TextureRegionDrawable(atlas.findRegion("btn_quit_feed")));
        quit.setName("quit");
        quit.setPosition(getWidth() / 2 - quit.getWidth() / 2, 80);
        quit.addListener(mButtonListener);
        // On iOS the Quit button is built but never added to the stage, so it cannot be seen or
        // clicked.
        if (!ios)
            addActor(quit);

        // Play label
        Label lblPlay = new Label(languages.getString("menu.play").toUpperCase(Locale.ROOT), style);
        // The label sits 23 above the button's origin and is 25 narrower, so its centred text is
        // offset from the button's centre.
        lblPlay.setBounds(play.getX(), play.getY() + 23, play.getWidth() - 25, play.getHeight());
        lblPlay.setFontScale(0.9f);
        lblPlay.setAlignment(Align.center);
        lblPlay.setTouchable(Touchable.disabled);
        // The label keeps its resting position as a Vector2; buttonDown and buttonUp always move
        // it relative to this saved point, so repeated presses do not drift.
        lblPlay.setUserObject(new Vector2(lblPlay.getX(), lblPlay.getY()));
        // The button carries its label so the shared listener can reach it; every actor using
        // mButtonListener must hold a Label here.
        play.setUserObject(lblPlay);
        addActor(lblPlay);

        // Settings label
        Label lblSettings = new Label(languages.getString("menu.settings").toUpperCase(Locale.ROOT), style);
        lblSettings.setBounds(settings.getX(), settings.getY() + 23, settings.getWidth() - 25, settings.getHeight());
        lblSettings.setFontScale(0.9f);
        lblSettings.setAlignment(Align.center);
        lblSettings.setTouchable(Touchable.disabled);
        lblSettings.setUserObject(new Vector2(lblSettings.getX(), lblSettings.getY()));
        settings.setUserObject(lblSettings);
        addActor(lblSettings);

        // Quit label
        Label lblQuit = new Label(languages.getString("menu.quit").toUpperCase(Locale.ROOT), style);
        lblQuit.setBounds(quit.getX(), quit.getY() + 23, quit.getWidth() - 25, quit.getHeight());
        lblQuit.setFontScale(0.9f);
        lblQuit.setAlignment(Align.center);
        lblQuit.setTouchable(Touchable.disabled);
        lblQuit.setUserObject(new Vector2(lblQuit.getX(), lblQuit.getY()));
        quit.setUserObject(lblQuit);
        if (!ios)
            addActor(lblQuit);

        // ----- HIDDEN PICS AND CREDITS

        InputListener hover = new InputListener() {
            @Override
            public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                Actor listenerActor = event.getListenerActor();
                // Shows the localized text for the key stored on the hovered button.
                CursorStage.getInstance().setLabel(LanguagesManager.getInstance().getString((String) listenerActor.getUserObject()));
            }

            @Override
            public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                CursorStage.getInstance().cleanLabel();
            }
        };

        ImageButton hidden = new ImageButton(new TextureRegionDrawable(atlas.findRegion("btn_hiddenpics")), new TextureRegionDrawable(atlas.findRegion("btn_hiddenpics_feed")));
        hidden.setPosition(getWidth() - 300, getHeight() - 150);
        hidden.setUserObject("menu.hiddenpics");
        hidden.addListener(hover);
        hidden.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AudioPlayer.getInstance().playSound("sfx/ui_click");
                // Clears the caption before the stage is replaced.
                CursorStage.getInstance().cleanLabel();
                mScreen.setMainStage(new HiddenPicsStages(mScreen));
            }
        });
        addActor(hidden);

        ImageButton credits = new ImageButton(new TextureRegionDrawable(atlas.findRegion("btn_c")), new TextureRegionDrawable(atlas.findRegion("btn_c_feed")));
        credits.setPosition(getWidth() - 150, getHeight() - 155);
        credits.setUserObject("menu.credits");
        credits.addListener(hover);
        credits.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AudioPlayer.getInstance().playSound("sfx/ui_click");
                CursorStage.getInstance().cleanLabel();

                showCredits();
            }
        });
        addActor(credits);

        // The sign-in and achievements buttons exist only on Android.
        if (Gdx.app.getType() == Application.ApplicationType.Android)
            createGooglePlayButtons();
    }

    private void createGooglePlayButtons() {
        BitmapFont font = AssetsHandler.getBitmapFont("fnt/yanone.fnt");
        Label.LabelStyle style = new Label.LabelStyle(font, Color.WHITE);

        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/menu_elements.atlas");

        ImageTextButton gplay = new ImageTextButton("", new ImageTextButton.ImageTextButtonStyle(
                new TextureRegionDrawable(atlas.findRegion("btn_gplay")),
                new TextureRegionDrawable(atlas.findRegion("btn_gplay_feed")), null, font));
        gplay.setName(BTN_GPLAY);
        // The top padding of 125 puts the button text below the button image, and the right
        // padding of 15 shifts it left.
        gplay.getLabelCell().pad(125, 0, 0, 15);
        gplay.setPosition(80, getHeight() - 155);
        gplay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickGooglePlayButton();
            }
        });
        addActor(gplay);

        ImageButton achievements = new ImageButton(new TextureRegionDrawable(atlas.findRegion("btn_gachi")), new TextureRegionDrawable(atlas.findRegion("btn_gachi_feed")));
        achievements.setName(BTN_ACHIVEMENTS);
        achievements.setPosition(90, getHeight() - 380);
        achievements.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                OSManager.getInstance().getAchievementManager().showAchivements();
            }
        });
        addActor(achievements);

        // Sets the button text and the achievements button from the sign-in state.
        updateGooglePlayButtons();
    }

    /**
     * Toggles the sign-in state: when signed out it only calls signIn and changes no buttons here.
     * When signed in, it signs out and resets the buttons at once.
     */
    public void clickGooglePlayButton() {
        AchievementManager manager = OSManager.getInstance().getAchievementManager();
        if (!manager.isSignIn()) {
            manager.signIn();
        } else {
            manager.signOut();
            signOutGooglePlay();
        }
    }

    private void signOutGooglePlay() {
        // Stores "gplaysign" as false in the "iMachine" preferences; flush writes it to storage.
        Preferences prefs = Gdx.app.getPreferences("iMachine");
        prefs.putBoolean("gplaysign", false);
        prefs.flush();

        ImageTextButton signGplay = getRoot().findActor(BTN_GPLAY);
        ImageButton achives = getRoot().findActor(BTN_ACHIVEMENTS);
        signGplay.setText(LanguagesManager.getInstance().getString("menu.gplay.signin"));
        // Leaves the buttons as updateGooglePlayButtons would set them for a signed-out user.
        achives.setVisible(false);
    }

    /**
     * Needs the two buttons made by createGooglePlayButtons, because it finds them by name. Signed
     * in shows the sign-out text and the achievements button; signed out shows the sign-in text
     * and hides it.
     */
    public void updateGooglePlayButtons() {
        LanguagesManager languages = LanguagesManager.getInstance();
        ImageTextButton signGplay = getRoot().findActor(BTN_GPLAY);
        ImageButton achives = getRoot().findActor(BTN_ACHIVEMENTS);
        boolean signedIn = OSManager.getInstance().getAchievementManager().isSignIn();
        signGplay.setText(languages.getString(signedIn ? "menu.gplay.signout" : "menu.gplay.signin"));
        achives.setVisible(signedIn);
    }

    // -------- LISTENER
    private ClickListener mButtonListener = new ClickListener() {
        @Override
        public void clicked(InputEvent event, float x, float y) {
            Actor listenerActor = event.getListenerActor();
            AudioPlayer.getInstance().playSound("sfx/ui_click");

            // Any other name plays the click sound and does nothing else.
            if ("play".equals(listenerActor.getName())) {
                goToChapters();
            } else if ("settings".equals(listenerActor.getName())) {
                mScreen.setMainStage(new SettingsStage(mScreen));
            } else if ("quit".equals(listenerActor.getName())) {
                exitApp();
            }
        }

        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // Every accepted press shifts the label by +7 x and −5 y, so it appears to sink with
            // the button.
            Label label = (Label) event.getListenerActor().getUserObject();
            // The label is moved only when ClickListener accepts the press, so ignored presses
            // leave it in place.
            boolean handled = super.touchDown(event, x, y, pointer, button);
            if (handled)
                buttonDown(label);

            return handled;
        }

        @Override
        public void touchDragged(InputEvent event, float x, float y, int pointer) {
            ImageButton btn = (ImageButton) event.getListenerActor();
            Label label = (Label) btn.getUserObject();
            // isOver turns false once the pointer is dragged off the button, so the label returns
            // to rest and sinks again if the pointer comes back.
            if (!btn.isOver())
                buttonUp(label);
            else
                buttonDown(label);

            super.touchDragged(event, x, y, pointer);
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            Label label = (Label) event.getListenerActor().getUserObject();
            // The label is restored on every release, whether or not the release counts as a
            // click.
            buttonUp(label);

            super.touchUp(event, x, y, pointer, button);
        }
    };

    public void buttonDown(Label button) {
        // For example, a label resting at (100, 443) moves to (107, 438).
        Vector2 old = (Vector2) button.getUserObject();
        button.setPosition(old.x + 7, old.y - 5);
    }

    public void buttonUp(Label button) {
        Vector2 old = (Vector2) button.getUserObject();
        button.setPosition(old.x, old.y);
    }

    public void goToChapters() {
        mScreen.setMainStage(new ChaptersStage(mScreen));
    }

    public void exitApp() {
        Gdx.app.exit();
    }

    public void showCredits() {
        mScreen.setMainStage(new CreditsStage(mScreen));
    }

    @Override
    public boolean keyDown(int keyCode) {
        // Enter opens the chapters and Back quits the app; unlike the gallery, Escape has no
        // action here.
        if (keyCode == Input.Keys.ENTER) {
            goToChapters();
        } else if (keyCode == Input.Keys.BACK) {
            exitApp();
        }
        return super.keyDown(keyCode);
    }
}
