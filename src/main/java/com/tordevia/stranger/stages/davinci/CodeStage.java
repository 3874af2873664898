/*
 * Shows a full-screen code image with one large tap area that plays its description, while a tap
 * on no actor at all returns to the stage that opened this one. onShow records that stage, hides
 * the backpack and, on mobile, the feed label, and onHide restores them. The intro dialog plays
 * only until it is recorded.
 */
package com.tordevia.stranger.stages.davinci;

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
import com.tordevia.stranger.util.Tools;

public class CodeStage extends DaVinciStage {
    private static final String CODE = "code";
    private String mFromStage;

    public CodeStage() {
        // The clean map serves as both map and shadow, and no exits map is passed.
        super("davinci.code", "maps/map_clean.png", "maps/map_clean.png");

        createBackground();
        createElements();

        saveStage = false;
    }

    private void createBackground(){
        Group backgroundGroup = new Group();
        backgroundGroup.setTouchable(Touchable.disabled);

        float scale = Tools.isMobile() ? 2f : 1f;

        Image background1 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/code_bg_1.atlas").findRegion("code_bg-1"));
        background1.setSize(background1.getWidth() * scale, background1.getHeight() * scale);
        backgroundGroup.addActor(background1);

        Image background2 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/code_bg_2.atlas").findRegion("code_bg-2"));
        background2.setSize(background2.getWidth() * scale, background2.getHeight() * scale);
        background2.setX(background1.getRight());
        backgroundGroup.addActor(background2);

        addActor(backgroundGroup);

        // Centers the content when it is narrower than the stage: with a width of 1920 and content
        // ending at 1600, the gap is 320 and the camera x becomes 960 - 160 = 800, the middle of
        // 0..1600.
        getCamera().position.x = getCamera().viewportWidth / 2f - (getWidth() - background2.getRight()) / 2f;
    }

    private void createElements(){
        Actor code = new Actor();
        code.setName(CODE);
        // One tap area covers most of the code image and plays code.description on click.
        code.setBounds(280f, 250f, 1600f, 700f);
        code.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {
                startTalking("code.description");
            }
        });

        addActor(code);
    }

    @Override
    public void onShow(String prevStage, String nextStage) {
        super.onShow(prevStage, nextStage);
        HUDStage.getInstance().hideBackpack();
        
        // Kept so touchDown knows where to return.
        mFromStage = prevStage;

        if(!GameProgress.findDialog("code.show"))
            startTalking("code.show");

        if(Tools.isMobile())
            HUDStage.getInstance().hideFeedLabel();
    }

    @Override
    public void onHide(String nextStage) {
        super.onHide(nextStage);

        HUDStage.getInstance().showBackpack();

        if(Tools.isMobile())
            HUDStage.getInstance().showFeedLabel();
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        Vector3 worldCoordinates = new Vector3(screenX, screenY, 0);
        getViewport().unproject(worldCoordinates);

        // Screen coordinates are unprojected into world space first, and the background group is
        // untouchable, so a null hit means the tap missed the code area; the touch still goes on
        // to super.
        if(hit(worldCoordinates.x, worldCoordinates.y, true) == null)
            postChangeToStage(mFromStage);

        return super.touchDown(screenX, screenY, pointer, button);
    }
}
