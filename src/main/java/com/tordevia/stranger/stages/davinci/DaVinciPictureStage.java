/*
 * Shows one picture scaled to the baseline height and centered by moving the camera. Each show
 * hides the backpack, plays the find.picture dialog and saves the picture achievement, and a tap
 * on no actor fades back to the previous stage.
 */
package com.tordevia.stranger.stages.davinci;

import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class DaVinciPictureStage extends DaVinciStage {

    private String mFromStage;

    public DaVinciPictureStage(){
        super("davinci.picture", "maps/map_clean.png", "maps/map_clean.png");

        createBackground();

        saveStage = false;
    }

    private void createBackground(){
        Group backgroundGroups = new Group();
        backgroundGroups.setTouchable(Touchable.disabled);

        Image pic = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/hpics_davinci.atlas").findRegion("hpic-davinci"));
        backgroundGroups.addActor(pic);
        // Scales the picture to the baseline height; for a picture 540 high and a baseline of
        // 1080, the factor is 2 and both sides double.
        float factor = Tools.BASELINE_HEIGHT / pic.getHeight();
        pic.setOriginX(pic.getWidth() / 2f);
        pic.setSize(pic.getWidth() * factor, pic.getHeight() * factor);

        addActor(backgroundGroups);

        // Half of the space left to the right of the picture; moving the camera left by it centers
        // the picture, in the same way as in CodeStage.
        float gapX = (getWidth() - pic.getRight()) / 2f;
        getCamera().position.x = getCamera().viewportWidth / 2f - gapX;
    }

    @Override
    public void onShow(String prevStage, String nextStage) {
        super.onShow(prevStage, nextStage);
        HUDStage.getInstance().hideBackpack();

        mFromStage = prevStage;

        // The dialog and the achievement save both run on every show, not only the first.
        startTalking("find.picture");
        GameProgress.saveAchievement(AchievementManager.Achivements.PICTURE_DAVINCI);
    }

    @Override
    public void onHide(String nextStage) {
        super.onHide(nextStage);

        HUDStage.getInstance().showBackpack();
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {

        Vector3 worldCoordinates = new Vector3(screenX, screenY, 0);
        getViewport().unproject(worldCoordinates);

        // Since the picture is untouchable, a tap that hits no actor fades straight back to the
        // stored stage through changeToStageFade.
        if(hit(worldCoordinates.x, worldCoordinates.y, true) == null)
            StageManager.getInstance().changeToStageFade(mFromStage);

        return super.touchDown(screenX, screenY, pointer, button);
    }

}
