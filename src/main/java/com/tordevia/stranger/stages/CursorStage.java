/*
 * Draws a custom pointer image and text label that follow the pointer, from one lazily created
 * shared stage. act moves both to the pointer's world position each frame. updateGameplay picks
 * the cursor and label by checking, in order, whether the modal stage has paused the game, what
 * the HUD stage hits, then what the current game stage hits or which exit zone holds the pointer,
 * falling back to the default cursor.
 */
package com.tordevia.stranger.stages;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.tordevia.stranger.model.ZoneData;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.DialogsManager;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

import java.util.Locale;

public class CursorStage extends Stage {

    private static CursorStage instance;

    /**
     * Initialized before the constructor body runs, so the cursor atlas must already be loaded
     * when getInstance first creates the stage.
     */
    private Image mCursorImage = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/cursor.atlas").findRegion("default"));
    private Label mCursorLabel;

    private CursorStage() {
        super(new ExtendViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, Tools.MAX_WIDTH, Tools.BASELINE_HEIGHT));

        addActor(mCursorImage);

        mCursorLabel = DialogsManager.getInstance().getLabel("", DialogsManager.ColorWhite, 3);
        mCursorLabel.setBounds(0.0f, 0.0f, 500.0f, 100.0f);
        mCursorLabel.setFontScale(0.8f);
        addActor(mCursorLabel);
    }

    public static CursorStage getInstance() {
        if (instance == null) {
            instance = new CursorStage();
        }
        return instance;
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        int x = Gdx.input.getX();
        int y = Gdx.input.getY();

        // A reading of exactly (0, 0) is treated as no pointer yet, placing the cursor at the
        // window centre, for example (960, 540) in a 1920 by 1080 window.
        if (x == 0 && y == 0) {
            x = getViewport().getScreenWidth() / 2;
            y = getViewport().getScreenHeight() / 2;
        }

        Vector3 worldCursor = new Vector3(x, y, 0.0f);
        // Window coordinates have y pointing down; unproject turns them into this stage's world
        // coordinates with y up.
        getViewport().unproject(worldCursor);

        // Set cursor position
        mCursorImage.setPosition(worldCursor.x - 50.0f, worldCursor.y - 50.0f);

        // Subtracting half of the label's 500 width centres the text on the pointer, 135 units
        // below it.
        mCursorLabel.setPosition(worldCursor.x - 250.0f, worldCursor.y - 135.0f);
    }

    public void updateGameplay() {
        int x = Gdx.input.getX();
        int y = Gdx.input.getY();

        ModalStage modal = ModalStage.getInstance();
        if (modal.isGamePaused()) {
            setCursor(CursorType.DEFAULT);
            return;
        }

        // The HUD is tested first, so a named HUD element wins over any game actor beneath it.
        boolean updated = updateHUD(x, y);
        if (!updated) {
            updated = updateGame(x, y);
            if (!updated) {
                setCursor(CursorType.DEFAULT, getLabelName(""));
            }
        }
    }

    private boolean updateHUD(float screenX, float screenY) {
        LanguagesManager lang = LanguagesManager.getInstance();
        HUDStage hud = HUDStage.getInstance();

        Vector2 hudCoordinates = new Vector2(screenX, screenY);
        hud.screenToStageCoordinates(hudCoordinates);
        Actor hudActor = hud.hit(hudCoordinates.x, hudCoordinates.y, true);

        // Only named hits count; an unnamed HUD actor lets the game stage be tested instead.
        if (hudActor != null && hudActor.getName() != null) {
            if (HUDStage.BACKPACK_KEY.equals(hudActor.getName()) || HUDStage.PAUSE_KEY.equals(hudActor.getName())) {
                setCursor(CursorType.HIGHLIGHT, "");
            } else if (HUDStage.MAG_KEY.equals(hudActor.getName())) {
                Image iconActive = hud.getItemSelected();
                if (iconActive != null) {
                    setCursor(CursorType.HIGHLIGHT, lang.getExamineLabel(iconActive.getName()));
                } else {
                    setCursor(CursorType.HIGHLIGHT, getLabelName(lang.getItemName(hudActor.getName())));
                }
            } else {
                setCursor(CursorType.HIGHLIGHT, getLabelName(lang.getItemName(hudActor.getName())));
            }
            return true;
        }

        return false;
    }

    private boolean updateGame(float screenX, float screenY) {
        LanguagesManager lang = LanguagesManager.getInstance();
        GameStage game = StageManager.getInstance().getCurrentStage();

        if (game != null) {
            // Returning true keeps the caller from replacing this default cursor with a labelled
            // one while a line or option choice covers the screen.
            if (game.isOptionShown() || game.isLineShown()) {// Modal to continue blank screen or choose option
                setCursor(CursorType.DEFAULT);
                return true;
            }

            Vector2 gameCoordinates = new Vector2(screenX, screenY);
            game.screenToStageCoordinates(gameCoordinates);
            Actor gameActor = game.hit(gameCoordinates.x, gameCoordinates.y, true);

            // Unless the game gives this actor priority, it is made untouchable for a second hit
            // test that finds what lies behind it, then made touchable again; if nothing is behind
            // it, it stays the target.
            if (gameActor != null && "kid".equals(gameActor.getName()) && !game.hasKelvinPriority()) {
                gameActor.setTouchable(Touchable.disabled);
                Actor newHit = game.hit(gameCoordinates.x, gameCoordinates.y, true);
                gameActor.setTouchable(Touchable.enabled);

                if (newHit != null) {
                    gameActor = newHit;
                }
            }

            if (gameActor != null && gameActor.getName() != null) {
                setCursor(CursorType.HIGHLIGHT, getLabelName(lang.getCursorName(gameActor.getName())));

                return true;
            } else {
                // An exit zone supplies its own cursor region name and a label used as given,
                // without getLabelName.
                ZoneData exit = game.getExitZone(gameCoordinates.x, gameCoordinates.y);
                if (exit != null && exit.name != null) {
                    setCursor(exit.cursorName, exit.name);
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * With an item selected, the label is the use text for that item on this target; otherwise it
     * is the capitalized name.
     */
    private String getLabelName(String name) {
        LanguagesManager lang = LanguagesManager.getInstance();

        Image iconActive = HUDStage.getInstance().getItemSelected();
        if (iconActive != null) {
            return lang.getUseLabel(iconActive.getName(), name);
        }
        return Tools.capitalize(name);
    }

    public void setCursor(String name, String label) {
        mCursorImage.setDrawable(new TextureRegionDrawable(AssetsHandler.getTextureAtlas("gfx/hidef/cursor.atlas").findRegion(name)));
        mCursorLabel.setText(label);
    }

    public void setCursor(CursorType cursor, String label) {
        setCursor(cursor.name().toLowerCase(Locale.ROOT), label);
    }

    public void setCursor(CursorType cursor) {
        setCursor(cursor, "");
    }

    public void setDefaultCursor() {
        setCursor(CursorType.DEFAULT);
    }

    public void setLabel(String label) {
        mCursorLabel.setText(label);
    }

    public void cleanLabel() {
        mCursorLabel.setText("");
    }

    public void hide() {
        mCursorImage.setVisible(false);
        mCursorLabel.setVisible(false);
    }

    public void show() {
        mCursorImage.setVisible(true);
        mCursorLabel.setVisible(true);
    }

    /**
     * Each constant's lower-case name must match a region in the cursor atlas.
     */
    private enum CursorType {
        DEFAULT,
        HIGHLIGHT
    }

}
