/*
 * Builds a scrolling credits screen: a table of localized credit lines and five animated spine
 * actors share one group, which a vertical-only scroll pane shows and advances each frame unless
 * the screen is touched. The close image in the top-right corner, or either of two key codes,
 * calls exitCredits, which gives the menu screen a new menu stage as its main stage. The spine
 * actors are kept as fields so dispose can release them after the stage itself.
 */
package com.tordevia.stranger.stages;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.screens.MenuScreen;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.Tools;

public class CreditsStage extends Stage {

    private MenuScreen mScreen;

    private ScrollPane mScroll;

    private SpineActor mBeethovenActor;
    private SpineActor mDaVinciActor;
    private SpineActor mLupinActor;
    private SpineActor mNewtonActor;
    private SpineActor mLiseActor;

    public CreditsStage(MenuScreen screen) {
        // Minimum and maximum height are both the baseline, so the world height stays fixed while
        // the width may grow up to the maximum; getWidth() below therefore depends on the window's
        // aspect ratio when the stage is built.
        super(new ExtendViewport(Tools.BASELINE_WIDTH, Tools.BASELINE_HEIGHT, Tools.MAX_WIDTH, Tools.BASELINE_HEIGHT));

        mScreen = screen;

        TextureAtlas menuAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/menu_elements.atlas");
        TextureAtlas gameAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/loading.atlas");

        BitmapFont font = AssetsHandler.getBitmapFont("fnt/yanone.fnt");
        Label.LabelStyle style = new Label.LabelStyle(font, Color.WHITE);

        LanguagesManager lang = LanguagesManager.getInstance();

        Table table = new Table();

        // The large padding above and below the header leaves empty space before the first credit
        // line scrolls in.
        table.add(new Image(gameAtlas.findRegion("header_credits"))).padTop(600.0f).padBottom(350.0f).colspan(2).row();

        table.add(new Label("[#d668d9ff]Infamous Machine v1.3", style)).colspan(2).row();

        // Keys credits.1 to credits.108 are each split on ':'. One part becomes a row spanning
        // both columns; two parts become a right-aligned left label and a right label, each 600
        // wide, 40 apart. Three or more parts add no row, so that line is skipped. Java's split
        // drops trailing empty strings, so "Music:" gives one part and is shown whole, colon
        // included.
        for (int i = 1; i <= 108; i++) {
            String textCredits = lang.getString("credits." + i);
            String[] texts = textCredits.split(":");

            if (texts.length == 1) {
                table.add(new Label(textCredits, style)).colspan(2).row();
            } else if (texts.length == 2) {
                Label l1 = new Label(texts[0], style);
                l1.setAlignment(Align.right);
                Label l2 = new Label(texts[1], style);

                table.add(l1).padRight(20.0f).width(600.0f);
                table.add(l2).padLeft(20.0f).width(600.0f).row();
            }
        }

        // Key 109 is drawn at half scale and wraps within a width of at least 1200, spanning both
        // columns.
        Label l = new Label(lang.getString("credits.109"), style);
        l.setFontScale(0.5f);
        l.setAlignment(Align.center);
        l.setWrap(true);
        table.add(l).minWidth(1200.0f).fill().colspan(2).row();

        for (int i = 110; i <= 111; i++) {
            table.add(new Label(lang.getString("credits." + i), style)).colspan(2).row();
        }

        Actor spacer = new Actor();
        // 1200 wide to match the two 600-wide columns.
        spacer.setSize(1200.0f, 900.0f);
        table.add(spacer).colspan(2).row();// Space to see the spine actors at the bottom

        // A new table has zero size until packed; its width and height are read just below for
        // centering and for the group size.
        table.pack();
        // Centered across the stage width; y 0 puts the table's bottom at the group's bottom.
        table.setPosition(getWidth() / 2 - table.getWidth() / 2, 0.0f);

        // Actors
        float x = getWidth() / 2;

        mBeethovenActor = new SpineActor("spine/ending/beetho-ending.skel",
                "credits",
                0.65f,
                true,
                new TextureAtlas[]{AssetsHandler.getTextureAtlas("gfx/hidef/credits/beetho-ending.atlas")});
        mBeethovenActor.setBounds(x - 550.0f, 10700f + 3500.0f, 100.0f, 350.0f);

        mDaVinciActor = new SpineActor("spine/ending/davinci-ending.skel",
                "credits",
                0.5f,
                true,
                new TextureAtlas[]{AssetsHandler.getTextureAtlas("gfx/hidef/credits/davinci-ending.atlas")});
        mDaVinciActor.setFlipX(true);
        mDaVinciActor.setBounds(x + 500.0f, 13000.0f, 100.0f, 350.0f);

        mLiseActor = new SpineActor("spine/ending/lise.skel",
                "credits",
                0.45f,
                true,
                new TextureAtlas[]{AssetsHandler.getTextureAtlas("gfx/hidef/credits/lise.atlas")});
        mLiseActor.setFlipX(true);
        mLiseActor.setBounds(x - 550.0f, 5300f + 4200.0f, 100.0f, 350.0f);

        mNewtonActor = new SpineActor("spine/newton/newton.skel",
                "credits",
                0.45f,
                true,
                new TextureAtlas[]{AssetsHandler.getTextureAtlas("gfx/hidef/credits/newton.atlas")});
        mNewtonActor.setBounds(x + 500.0f, 7900.0f, 100.0f, 350.0f);

        mLupinActor = new SpineActor("spine/ending/lupin-ending.skel",
                "credits3",
                0.6f,
                true,
                new TextureAtlas[]{AssetsHandler.getTextureAtlas("gfx/hidef/credits/lupin-machine.atlas")});
        mLupinActor.setFlipX(true);
        mLupinActor.setBounds(x, 500.0f, 100.0f, 350.0f);


        Group group = new Group();
        // The scroll pane takes a plain Group's extent from its set size, so the group copies the
        // table's size to define how far the pane can scroll.
        group.setSize(table.getWidth(), table.getHeight());
        group.addActor(table);
        group.addActor(mBeethovenActor);
        group.addActor(mDaVinciActor);
        group.addActor(mLupinActor);
        group.addActor(mNewtonActor);
        group.addActor(mLiseActor);

        mScroll = new ScrollPane(group);
        mScroll.setFillParent(true);
        mScroll.setScrollingDisabled(true, false);

        addActor(mScroll);

        // With scroll focus, mouse-wheel events reach the pane without a click on it first.
        setScrollFocus(mScroll);

        Image closeImage = new Image(menuAtlas.findRegion("btn_close"));
        // Top-right corner, 50 units in from both edges of the stage size at construction.
        closeImage.setPosition(getWidth() - closeImage.getWidth() - 50.0f, getHeight() - closeImage.getHeight() - 50.0f);
        closeImage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // When the base listener rejects the press, such as a button it does not track,
                // false is returned before any tint change, so the image stays gray.
                if (!super.touchDown(event, x, y, pointer, button)) return false;
                event.getTarget().setColor(Color.WHITE);
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                // While dragging, the image is white only while the pointer is still over it and
                // gray once it leaves, showing whether releasing will count as a click.
                Actor actor = event.getTarget();
                if (actor.hit(x, y, true) != null) {
                    actor.setColor(Color.WHITE);
                } else {
                    actor.setColor(Color.GRAY);
                }
                super.touchDragged(event, x, y, pointer);
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                event.getTarget().setColor(Color.GRAY);
                super.touchUp(event, x, y, pointer, button);
            }

            @Override
            public void clicked(InputEvent event, float x, float y) {
                AudioPlayer.getInstance().playSound("sfx/ui_click");

                exitCredits();
            }
        });
        closeImage.setColor(Color.GRAY);

        addActor(closeImage);
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        // The step is 2.5 units per act call, not scaled by delta, so the speed follows the frame
        // rate: 60 frames per second gives 150 units per second. Scrolling pauses while the
        // pointer is down so it does not fight a drag.
        if (mScroll != null && !Gdx.input.isTouched()) {
            mScroll.setScrollY(mScroll.getScrollY() + 2.5f);
        }
    }

    @Override
    public boolean keyDown(int keyCode) {
        // Either code leaves the credits; the event is still passed to the base stage.
        if (keyCode == 131 || keyCode == 4) {
            exitCredits();
        }
        return super.keyDown(keyCode);
    }

    public void exitCredits() {
        mScreen.setMainStage(new MenuStage(mScreen));
    }

    @Override
    public void dispose() {
        // Stage disposal does not call each actor's dispose, so every spine actor is released
        // here.
        super.dispose();

        mBeethovenActor.dispose();
        mDaVinciActor.dispose();
        mLupinActor.dispose();
        mNewtonActor.dispose();
        mLiseActor.dispose();
    }
}
