/*
 * Builds the hidden-pictures gallery: a stretched two-part background, a back button with its
 * label, and a centred 1600×1000 group with a title and four thumbnails in a two-by-two grid. Each
 * thumbnail shows its picture or a shared locked region, depending on whether its achievement was
 * unlocked when the stage was built. Clicking an unlocked thumbnail calls showPicture, which adds
 * a black overlay and the full picture inside a group named PIC_KEY. Clicking the picture, or
 * pressing Escape or Back, removes that group through hidePicture. With no picture open, Back
 * returns to a new MenuStage.
 */
package com.tordevia.stranger.stages;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.tordevia.stranger.ui.OverlayerActor;
import com.tordevia.stranger.screens.MenuScreen;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.Tools;

import java.util.Locale;

public class HiddenPicsStages extends Stage {
    /**
     * Name of the picture group; showPicture sets it, and hidePicture and isPictureOpen look it
     * up, so all three must use the same key.
     */
    private static final String PIC_KEY = "pic";

    private MenuScreen mScreen;

    public HiddenPicsStages(MenuScreen mScreen) {
        // Because the maximum height equals the minimum, the world height stays at BASELINE_HEIGHT
        // while the width may grow from BASELINE_WIDTH up to MAX_WIDTH, so getWidth() below can
        // differ between screens.
        super(new ExtendViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, Tools.MAX_WIDTH, Tools.BASELINE_HEIGHT));

        this.mScreen = mScreen;

        createBackground();
        createElements();
    }

    private void createBackground() {
        // The two halves are only ever widened to half the stage width, never shrunk. For example,
        // on a 2400-wide stage a 1000-wide bg-1 becomes 1200 wide.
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
        // bg-2 starts where bg-1 ends, so the group's width is bg_2.getRight().
        bg_2.setPosition(bg_1.getRight(), 0);
        group.addActor(bg_2);

        // Centres the pair horizontally. If both halves stay 1300 wide on a 2400-wide stage, the
        // right edge is 2600 and x = (2400 − 2600) / 2 = −100, so the overflow is cropped equally
        // on both sides.
        group.setPosition((getWidth() - bg_2.getRight()) / 2, 0);
        addActor(group);
    }

    private void createElements() {
        final LanguagesManager languages = LanguagesManager.getInstance();
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/menu_settings.atlas");
        TextureAtlas menuAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/menu_hiddenpics.atlas");
        Label.LabelStyle style = new Label.LabelStyle(AssetsHandler.getBitmapFont("fnt/noveey_100.fnt"), Color.WHITE);

        ImageButton back = new ImageButton(new TextureRegionDrawable(atlas.findRegion("btn_back")), new TextureRegionDrawable(atlas.findRegion("btn_back_feed")));
        back.setPosition(0, 100);
        back.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AudioPlayer.getInstance().playSound("sfx/ui_click");
                backToMain();
            }
        });
        addActor(back);

        Label lblBack = new Label(languages.getString("menu.back").toUpperCase(Locale.ROOT), style);
        lblBack.setFontScale(0.7f);
        lblBack.setAlignment(Align.left);
        lblBack.setSize(140, back.getHeight());
        // The label is not touchable, so touches on it fall through to the back button underneath.
        lblBack.setTouchable(Touchable.disabled);
        lblBack.setPosition(110, 105);
        addActor(lblBack);

        // ----- GROUP
        Group group = new Group();
        group.setSize(1600, 1000);
        // Only the children take hits, so touches on the empty parts of the 1600×1000 area pass to
        // the actors behind it.
        group.setTouchable(Touchable.childrenOnly);
        // Centres the group; its children's coordinates below are local to it.
        group.setPosition(getWidth() / 2 - group.getWidth() / 2, (getHeight() / 2) - group.getHeight() / 2);

        Label lblTitle = new Label(languages.getString("menu.hiddenpics").toUpperCase(Locale.ROOT), style);
        lblTitle.setPosition(group.getWidth() / 2 - lblTitle.getWidth() / 2, 900);
        group.addActor(lblTitle);

        TextureAtlas.AtlasRegion belLocketRegion = menuAtlas.findRegion("hidden_pic_locked");
        // The region is chosen once, at construction, so an achievement unlocked while this stage
        // is shown does not change the thumbnail until the stage is rebuilt.
        TextureAtlas.AtlasRegion bethovenRegion = GameProgress.findAchievement(AchievementManager.Achivements.PICTURE_BEETHOVEN) ? menuAtlas.findRegion("hidden_pic_beethoven") : belLocketRegion;
        Image beethoven = new Image(bethovenRegion);
        // Left column: right edge 20 left of the centre line. The right column starts 20 right of
        // it, leaving a 40-unit gap.
        beethoven.setPosition(group.getWidth() / 2 - beethoven.getWidth() - 20, 500);
        beethoven.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // The achievement is checked again at click time, so a locked thumbnail plays no
                // sound and opens nothing.
                if (GameProgress.findAchievement(AchievementManager.Achivements.PICTURE_BEETHOVEN)) {
                    AudioPlayer.getInstance().playSound("sfx/ui_click");
                    showPicture("beethoven");
                }
            }
        });
        group.addActor(beethoven);

        TextureAtlas.AtlasRegion recLocketRegion = menuAtlas.findRegion("hidden_pic_locked");
        TextureAtlas.AtlasRegion recRegion = GameProgress.findAchievement(AchievementManager.Achivements.PICTURE_NEWTON) ? menuAtlas.findRegion("hidden_pic_newton") : recLocketRegion;
        Image newton = new Image(recRegion);
        newton.setPosition(group.getWidth() / 2 + 20, 500);
        newton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (GameProgress.findAchievement(AchievementManager.Achivements.PICTURE_NEWTON)) {
                    AudioPlayer.getInstance().playSound("sfx/ui_click");
                    showPicture("newton");
                }
            }
        });
        group.addActor(newton);

        TextureAtlas.AtlasRegion davLocketRegion = menuAtlas.findRegion("hidden_pic_locked");
        TextureAtlas.AtlasRegion davRegion = GameProgress.findAchievement(AchievementManager.Achivements.PICTURE_DAVINCI) ? menuAtlas.findRegion("hidden_pic_davinci") : davLocketRegion;
        Image davinci = new Image(davRegion);
        // Bottom-left cell; it is sized from beethoven's width, so both left-column images share
        // the same right edge only when their widths match.
        davinci.setPosition(group.getWidth() / 2 - beethoven.getWidth() - 20, 100);
        davinci.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (GameProgress.findAchievement(AchievementManager.Achivements.PICTURE_DAVINCI)) {
                    AudioPlayer.getInstance().playSound("sfx/ui_click");
                    showPicture("davinci");
                }
            }
        });
        group.addActor(davinci);

        TextureAtlas.AtlasRegion lupLocketRegion = menuAtlas.findRegion("hidden_pic_locked");
        TextureAtlas.AtlasRegion lupRegion = GameProgress.findAchievement(AchievementManager.Achivements.PICTURE_LUPIN) ? menuAtlas.findRegion("hidden_pic_lupin") : lupLocketRegion;
        Image lupin = new Image(lupRegion);
        lupin.setPosition(group.getWidth() / 2 + 20, 100);
        lupin.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (GameProgress.findAchievement(AchievementManager.Achivements.PICTURE_LUPIN)) {
                    AudioPlayer.getInstance().playSound("sfx/ui_click");
                    showPicture("lupin");
                }
            }
        });
        group.addActor(lupin);

        addActor(group);
    }

    public void showPicture(String name) {
        Group g = new Group();
        g.setName(PIC_KEY);
        // The overlay spans the whole stage behind the picture.
        g.addActor(new OverlayerActor(0, 0, getWidth(), getHeight(), Color.BLACK));
        // The atlas path and the region name are both built from name, so each picture needs an
        // atlas "hpics_<name>" holding a region "hpic-<name>".
        TextureAtlas atlas = AssetsHandler.getTextureAtlas("gfx/hidef/hpics_" + name + ".atlas");
        Image pic = new Image(atlas.findRegion("hpic-"+ name));
        // The scale makes the drawn height equal BASELINE_HEIGHT, the fixed world height. For
        // example, a picture 540 high with a BASELINE_HEIGHT of 1080 gets multi = 2.
        float multi = (Tools.BASELINE_HEIGHT / pic.getHeight());
        // With the origin at the horizontal centre, scaling widens the image equally left and
        // right of its centre. The vertical origin stays at 0, so the image grows upward from y =
        // 0.
        pic.setOriginX(pic.getWidth() / 2);
        pic.setScale(multi);
        // Centres the unscaled width; because scaling is about that centre, the scaled image stays
        // centred.
        pic.setX(getWidth() / 2 - pic.getWidth() / 2);
        g.addActor(pic);

        // Only the picture closes the view; the listener is not on the overlay.
        pic.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                AudioPlayer.getInstance().playSound("sfx/ui_click");
                hidePicture();
            }
        });

        addActor(g);
    }

    public void hidePicture() {
        // findActor searches the whole actor tree and returns the first actor named PIC_KEY, then
        // detaches that group.
        getRoot().findActor(PIC_KEY).remove();
    }

    private boolean isPictureOpen() {
        return getRoot().findActor(PIC_KEY) != null;
    }

    public void backToMain() {
        mScreen.setMainStage(new MenuStage(mScreen));
    }

    @Override
    public boolean keyDown(int keyCode) {
        // Escape and Back close an open picture first; only a press with nothing open leaves the
        // gallery.
        if (keyCode == Input.Keys.ESCAPE || keyCode == Input.Keys.BACK) {
            if (isPictureOpen())
                hidePicture();
            else
                backToMain();
        }

        // The key is still passed to the stage's normal key handling after the handling above.
        return super.keyDown(keyCode);
    }
}
