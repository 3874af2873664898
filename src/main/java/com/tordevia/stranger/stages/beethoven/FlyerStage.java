/*
 * Full-screen view of a rock-paper-scissors flyer, opened by using the "flyer" item on the kid.
 * Two halves of the artwork sit side by side in a touch-disabled group. Invisible actors placed
 * over the drawn figures each start their own talk line when clicked. onShow saves
 * "read_rps_flyer", records the source stage and hides the backpack, plus the feed label on
 * mobile; onHide shows them again. touchDown returns to the source stage when a touch hits no
 * touchable actor.
 */
package com.tordevia.stranger.stages.beethoven;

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

public class FlyerStage extends BeethovenStage{

    private static final String ROCK_KEY = "rock";
    private static final String PAPER_KEY= "paper";
    private static final String SCISSOR_KEY = "scissor";
    private static final String GUN_KEY = "gun";
    private static final String HORN_KEY = "horn";


    private String mFromStage;

    public FlyerStage() {
        super("beethoven.flyer", "maps/map_clean.png", "maps/map_clean.png");
        createBackground();
		createElements();
        
        saveStage = false;
    }
    
    private void createBackground(){
    	Group lGroup = new Group();
    	lGroup.setTouchable(Touchable.disabled);
    	
    	// On mobile both halves are drawn at twice their region size; elsewhere they keep their
    	// natural size.
    	float lScale = Tools.isMobile() ? 2f : 1f;
    	Image lBackLeft = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/rpspaper_bg_1.atlas")
                .findRegion("rpspaper_bg-1"));
        lBackLeft.setSize(lBackLeft.getWidth() * lScale, lBackLeft.getHeight() * lScale);
        lGroup.addActor(lBackLeft);

        Image lBackRight = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/beethoven/rpspaper_bg_2.atlas")
                .findRegion("rpspaper_bg-2"));
        lBackRight.setSize(lBackRight.getWidth() * lScale, lBackRight.getHeight() * lScale);
        // The right half starts exactly at the left half's right edge, so the two images join into
        // one sheet.
        lBackRight.setX(lBackLeft.getRight());
        lGroup.addActor(lBackRight);

        addActor(lGroup);

        // The camera shifts left by half the unused stage width to the right of the sheet,
        // centring it when the viewport spans the stage width.
        getCamera().position.x = getCamera().viewportWidth / 2 - (getWidth() - lBackRight.getRight()) / 2;
    }

    private void createElements(){
    	Actor lNewspaper = new Actor();
    	// This unnamed actor has no listener and covers 555 to 1555 by 80 to 1080. It catches
    	// touches on the flyer so they are not treated as misses that close the stage. It is added
    	// first, so the hotspots added after it lie above it and still get hit first.
    	lNewspaper.setBounds(555, 80, 1000, 1000);
    	addActor(lNewspaper);
    	
    	Actor lRock = new Actor();
    	lRock.setName(ROCK_KEY);
    	lRock.setBounds(970, 780, 200, 165);
    	lRock.addListener(new ClickListener(){
    		@Override
    		public void clicked(InputEvent event, float x, float y) {
    			startTalking("flyer.rock");
    		}
    	});
    	addActor(lRock);
    	
    	Actor lPaper = new Actor();
    	lPaper.setName(PAPER_KEY);
    	lPaper.setBounds(840, 570, 180, 170);
    	lPaper.addListener(new ClickListener(){
    		@Override
    		public void clicked(InputEvent event, float x, float y) {
    			startTalking("flyer.paper");
    		}
    	});
    	addActor(lPaper);
    	
    	Actor lScissor = new Actor();
    	lScissor.setName(SCISSOR_KEY);
    	lScissor.setBounds(1075, 485, 180, 240);
    	lScissor.addListener(new ClickListener(){
    		@Override
    		public void clicked(InputEvent event, float x, float y) {
    			startTalking("flyer.scissor");
    		}
    	});
    	addActor(lScissor);
    	
    	// This Image has no drawable, so it draws nothing and only serves as a click area like the
    	// plain actors.
    	Image lGun = new Image();
    	lGun.setName(GUN_KEY);
    	lGun.setBounds(620, 150, 260, 305);
    	lGun.addListener(new ClickListener(){
    		@Override
    		public void clicked(InputEvent event, float x, float y) {
    			startTalking("flyer.gun");
    		}
    	});
    	addActor(lGun);
    	
    	Actor lHorn = new Actor();
    	lHorn.setName(HORN_KEY);
    	lHorn.setBounds(1120, 95, 255, 300);
    	lHorn.addListener(new ClickListener(){
    		@Override
    		public void clicked(InputEvent event, float x, float y) {
    			startTalking("flyer.horn");
    		}
    	});
    	addActor(lHorn);
    	
    }

    @Override
    public void onShow(String from, String to) {
        super.onShow(from, to);

        GameProgress.saveEvent("read_rps_flyer");
        mFromStage = from;
        HUDStage.getInstance().hideBackpack();
        if(Tools.isMobile()) HUDStage.getInstance().hideFeedLabel();
    }

    @Override
    public void onHide(String to) {
        super.onHide(to);
        HUDStage.getInstance().showBackpack();
        if(Tools.isMobile()) HUDStage.getInstance().showFeedLabel();
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        Vector3 touchPoint = new Vector3(screenX, screenY, 0);
        getViewport().unproject(touchPoint);

        Actor actor = hit(touchPoint.x, touchPoint.y, true);
        // Touches outside every hotspot and the newspaper area hit nothing, because the background
        // group is touch-disabled, and return to the stage the flyer was opened from.
        if(actor == null) StageManager.getInstance().changeToStageFade(mFromStage);

        return super.touchDown(screenX, screenY, pointer, button);
    }
}
