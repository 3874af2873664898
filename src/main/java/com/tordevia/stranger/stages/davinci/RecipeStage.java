/*
 * Recipe close-up opened from DaVinciStage when a recipe item is used on the kid. The constructor
 * builds a two-part background and three invisible click zones for feather, root and bone, which
 * start hint dialogue. It also adds cross marks and a seal that are hidden at first. Each onShow
 * reads progress events to decide which marks to reveal, hides the backpack, and remembers the
 * stage it came from. A tap that lands on no touchable actor fades back to that stage.
 */
package com.tordevia.stranger.stages.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class RecipeStage extends DaVinciStage {
    /**
     * These names are given to the actors in createElements and looked up again with findActor in
     * onShow, so the two places must use the same string.
     */
    private static final String FEATHER = "feather", ROOT = "root", BONE = "bone", CROSS_BONE = "cross_bone",
            CROSS_FEATHER = "cross_feather", CROSS_ROOT = "cross_root", SEAL = "seal";
    /**
     * This field is set in onShow and read by touchDown to go back to the calling stage.
     */
    private String mFromStage;

    public RecipeStage() {
        super("davinci.recipe", "maps/map_clean.png", "maps/map_clean.png");

        createBackground();
        createElements();

        saveStage = false;
    }

    private void createBackground() {
        Group group = new Group();
        // The background is not touchable, so a tap on bare background finds no actor in touchDown
        // and counts as a tap outside the recipe.
        group.setTouchable(Touchable.disabled);

        // Mobile doubles each image's size. For example, a region 1024 wide is stretched to 2048.
        float multiplier = (Tools.isMobile() == false) ? 1 : 2;

        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/recipe_bg_1.atlas");
        Image bkg1 = new Image(atlas.findRegion("recipe_bg-1"));
        bkg1.setSize(bkg1.getWidth() * multiplier, bkg1.getHeight() * multiplier);
        group.addActor(bkg1);

        atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/recipe_bg_2.atlas");
        Image bkg2 = new Image(atlas.findRegion("recipe_bg-2"));
        bkg2.setSize(bkg2.getWidth() * multiplier, bkg2.getHeight() * multiplier);
        // The second half starts at the right edge of the first, so the two images join into one
        // wide picture.
        bkg2.setX(bkg1.getRight());
        group.addActor(bkg2);

        addActor(group);

        // This shifts the camera left by half the space to the right of the picture, which centres
        // the picture. For example, with a viewport and stage width of 1920 and a right edge of
        // 1800, x is 960 - 60 = 900.
        getCamera().position.x = getCamera().viewportWidth / 2f - (getWidth() - bkg2.getRight()) / 2f;
    }

    private void createElements() {
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/recipe_elements.atlas");
        TextureAtlas.AtlasRegion region;

        /*
         * Feather
         */
        Actor actor = new Actor();
        actor.setName(FEATHER);
        // The three zones have no image, only bounds. Each is an 800 by 200 band, stacked top to
        // bottom for feather, root and bone.
        actor.setBounds(640, 630, 800, 200);
        actor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                startTalking("recipe.feather");
            }
        });
        addActor(actor);

        /*
         * Root
         */
        actor = new Actor();
        actor.setName(ROOT);
        actor.setBounds(620, 400, 800, 200);
        actor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                startTalking("recipe.root");
            }
        });
        addActor(actor);

        /*
         * Bone
         */
        actor = new Actor();
        actor.setName(BONE);
        actor.setBounds(600, 170, 800, 200);
        actor.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                startTalking("recipe.bone");
            }
        });
        addActor(actor);

        /*
         * X Feather sign
         */
        region = atlas.findRegion("recipe_x-feather");
        Image image = new Image(region);
        image.setName(CROSS_FEATHER);
        // The region's packed offsets place the mark at its spot over the background.
        image.setPosition(region.offsetX, region.offsetY);
        // Marks and the seal ignore touch, so taps on them reach the click zone underneath or
        // count as a tap outside.
        image.setTouchable(Touchable.disabled);
        image.setVisible(false);
        addActor(image);

        /*
         * X Root sign
         */
        region = atlas.findRegion("recipe_x-root");
        image = new Image(region);
        image.setName(CROSS_ROOT);
        image.setPosition(region.offsetX, region.offsetY);
        image.setTouchable(Touchable.disabled);
        image.setVisible(false);
        addActor(image);

        /*
         * X Bone sign
         */
        region = atlas.findRegion("recipe_x-bone");
        image = new Image(region);
        image.setName(CROSS_BONE);
        image.setPosition(region.offsetX, region.offsetY);
        image.setTouchable(Touchable.disabled);
        image.setVisible(false);
        addActor(image);

        /*
         * Seal
         */
        region = atlas.findRegion("recipe_seal");
        image = new Image(region);
        image.setName(SEAL);
        image.setPosition(region.offsetX, region.offsetY);
        image.setTouchable(Touchable.disabled);
        image.setVisible(false);
        addActor(image);
    }

    @Override
    public void onShow(String fromStage, String fromMap) {
        super.onShow(fromStage, fromMap);

        HUDStage.getInstance().hideBackpack();

        this.mFromStage = fromStage;

        // The read event is saved only on the first visit.
        if (!GameProgress.findEvent("read_recipe")) {
            GameProgress.saveEvent("read_recipe");
        }

        // Each mark appears once the matching ingredient has been handed over. Marks are shown
        // here but never hidden again.
        if (GameProgress.findEvent("give_feather")) {
            getRoot().findActor(CROSS_FEATHER).setVisible(true);
        }

        if (GameProgress.findEvent("give_root")) {
            getRoot().findActor(CROSS_ROOT).setVisible(true);
        }

        if (GameProgress.findEvent("give_bone")) {
            getRoot().findActor(CROSS_BONE).setVisible(true);
        }

        if (GameProgress.findEvent("seal_recipe")) {
            getRoot().findActor(SEAL).setVisible(true);
        }

        // On mobile the feed label is hidden while the recipe is open, and onHide shows it again.
        if (Tools.isMobile() == true) {
            HUDStage.getInstance().hideFeedLabel();
        }
    }

    @Override
    public void onHide(String fromStage) {
        super.onHide(fromStage);

        // The backpack hidden in onShow is brought back on leaving.
        HUDStage.getInstance().showBackpack();

        if (Tools.isMobile() == true) {
            HUDStage.getInstance().showFeedLabel();
        }
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Screen coordinates are unprojected to world space, so the hit test matches actor bounds
        // even when the camera has moved.
        Vector3 worldCoords = new Vector3(screenX, screenY, 0);
        getViewport().unproject(worldCoords);
        Actor actor = hit(worldCoords.x, worldCoords.y, true);
        // A null hit means the tap missed every touchable actor, which closes the recipe. The
        // event is still passed to super so that click listeners keep working.
        if (actor == null) StageManager.getInstance().changeToStageFade(mFromStage);

        return super.touchDown(screenX, screenY, pointer, button);
    }
}
