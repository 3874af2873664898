/*
 * Builds the alchemist's store scene and runs its puzzle logic. The constructor stacks actor
 * groups in draw order: background strip, back props and touch areas, the group holding mKidActor,
 * the front column, then a parallax overlay. eventHit and eventUse route taps and inventory drops
 * by actor and item name to dialog keys or to give and receive sequences. A dialog line can name a
 * public no-argument method of this class, and the talk callback invokes it by reflection. Quest
 * state is read from and written to GameProgress events and dialogs and Backpack items, and the
 * next visit's scene and dialog options depend on it.
 */
package com.tordevia.stranger.stages.davinci;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.PairLine;
import com.tordevia.stranger.model.UserData;
import com.tordevia.stranger.model.ZoneData;
import com.tordevia.stranger.ui.ParallaxImage;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.ui.davinci.AlchemistActor;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class StoreStage extends DaVinciStage {

	/**
	 * These names are set on scene actors and matched in eventHit and eventUse; ALCHEMIST_KEY is
	 * also the speaker id checked in the talk callbacks.
	 */
	private static final String ALCHEMIST_KEY = "alchemist";
	private static final String CAULDRON_KEY = "cauldron";
	private static final String RATSKELETON_KEY = "ratskeleton";
	private static final String RATPOISON_KEY = "ratpoison";
	private static final String SNAKEJAR_KEY = "snakejar";
	private static final String RATBOTTLE_KEY = "ratbottle";
	private static final String RECIPEBOOK_KEY = "recipebook";
	private static final String INCENSE_KEY = "incense";
	
	/**
	 * Assigned in createBackElements and added to mDisposeList by createElements once all groups
	 * are built.
	 */
	public AlchemistActor mAlchemistActor;

	public StoreStage() {
		super("davinci.store", "maps/map_davinci_store.png", "maps/map_davinci_store_shadow.png", "maps/map_davinci_store_exits.png");

		mMapScales.put(120f, 0.85f);
		mMapScales.put(90f, 0.75f);
		mMapScales.put(0f, 0.75f);

		mExitData.put(ColorZone.BLUE, new ZoneData("stage.village", new Vector2(150f, 100f), "walk_left"));

		// Runs before createElements because createOrderElements adds mKidActor to a group.
		createKelvin(900f, 200f);
        
        // Order matters: later groups draw above earlier ones, and createOvers reads the stage
        // width that createBackground sets.
        createBackground();
        createElements();
        createOvers();
        createTalkCallbacks();
	}
	
	private void createBackground(){
		Group backGroup = new Group();
		backGroup.setTouchable(Touchable.disabled);
		// On mobile each background region is drawn at twice its pixel size, so the stage width
		// doubles as well.
		float scale = !Tools.isMobile() ? 1f : 2f;
		TextureAtlas ta1 = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_store_1.atlas");
		Image bg1 = new Image(ta1.findRegion("bkg_store-1"));
		bg1.setSize(bg1.getWidth() * scale, bg1.getHeight() * scale);
		backGroup.addActor(bg1);
		TextureAtlas ta2 = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_store_2.atlas");
		Image bg2 = new Image(ta2.findRegion("bkg_store-2"));
		bg2.setSize(bg2.getWidth() * scale, bg2.getHeight() * scale);
		// bg2 starts at bg1's right edge so the two halves form one strip; on mobile a
		// 1000-pixel-wide bg1 becomes 2000 wide and bg2 starts at x=2000.
		bg2.setPosition(bg1.getRight(), 0);
		backGroup.addActor(bg2);
		
		// The strip's right edge becomes the stage width, which createOvers uses to place the
		// overlay.
		setStageWidth(bg2.getRight());
		
		addActor(backGroup);
	}
	
	private void createBackElements(){
		
		TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/store_elements.atlas");
		TextureAtlas smokeAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/smoke.atlas");
		TextureAtlas bubblesAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bubbles.atlas");
		
		Group backGroup = new Group();
		backGroup.setName("backgroup");
		
		AtlasRegion car = elementsAtlas.findRegion("store_boiler");
		Image boiler = new Image(car);
		// Positioning at the region offsets puts each whitespace-stripped piece back where it sat
		// in the full packed image, so no coordinates are hard-coded.
		boiler.setPosition(car.offsetX, car.offsetY);
		boiler.setTouchable(Touchable.disabled);
		backGroup.addActor(boiler);
		
		UserData alchemistUd = new UserData();
		// The alchemist gets one point under "hit" and a second point shared by the three
		// ingredient item names.
		alchemistUd.addHitDestiny("hit", new Vector2(1100f, 190f));
		alchemistUd.addHitDestiny(new Vector2(950f, 190f), "root", "bone", "feather");
		mAlchemistActor = new AlchemistActor();
		mAlchemistActor.setName(ALCHEMIST_KEY);
		mAlchemistActor.setUserObject(alchemistUd);
		backGroup.addActor(mAlchemistActor);
		
		SpineActor smokeActor = new SpineActor("spine/davinci/smoke.skel", "run", 1f, true, smokeAtlas);
		smokeActor.setPosition(1255f, 600f);
		smokeActor.setEnableMask(true);
		smokeActor.setTouchable(Touchable.disabled);
		backGroup.addActor(smokeActor);
		mDisposeList.add(smokeActor);
		
		car = elementsAtlas.findRegion("store_smokeover-top");
		Image smokeOver = new Image(car);
		smokeOver.setPosition(car.offsetX, car.offsetY);
		smokeOver.setTouchable(Touchable.disabled);
		backGroup.addActor(smokeOver);
		
		car = elementsAtlas.findRegion("store_counter");
		Image counter = new Image(car);
		counter.setPosition(car.offsetX, car.offsetY);
		counter.setTouchable(Touchable.disabled);
		backGroup.addActor(counter);
		
		UserData recipebookUd = new UserData();
		recipebookUd.addHitDestiny("hit", new Vector2(1090f, 190f));
		recipebookUd.hotspotOffset.set(-40f, 0f);
		car = elementsAtlas.findRegion("store_recipebook");
		Image recipebook = new Image(car);
		recipebook.setName(RECIPEBOOK_KEY);
		recipebook.setPosition(car.offsetX, car.offsetY);
		recipebook.setUserObject(recipebookUd);
		backGroup.addActor(recipebook);

		UserData incenseUd = new UserData();
		incenseUd.addHitDestiny("hit", new Vector2(1440f, 240f));
		incenseUd.hotspotOffset.set(30f, 0f);
		car = elementsAtlas.findRegion("store_incensezone");
		Image incense = new Image(car);
		incense.setName(INCENSE_KEY);
		incense.setPosition(car.offsetX, car.offsetY);
		incense.setUserObject(incenseUd);
		// CLEAR gives alpha 0, so the incense area is invisible but stays touchable, because hit
		// testing uses bounds, not color.
		incense.setColor(Color.CLEAR);
		backGroup.addActor(incense);
		
		UserData ratSkeletonUd = new UserData();
		ratSkeletonUd.addHitDestiny("hit", new Vector2(1650f, 240f));
		// Bare Actors draw nothing and only supply touch bounds over props painted into the
		// background.
		Actor ratSkeleton = new Actor();
		ratSkeleton.setName(RATSKELETON_KEY);
		ratSkeleton.setBounds(1390f, 300f, 150f, 100f);
		ratSkeleton.setUserObject(ratSkeletonUd);
		backGroup.addActor(ratSkeleton);
		
		UserData ratPoisonUd = new UserData();
		ratPoisonUd.addHitDestiny("hit", new Vector2(1650f, 240f));
		Actor ratPoison = new Actor();
		ratPoison.setName(RATPOISON_KEY);
		ratPoison.setBounds(1370f, 405f, 200f, 220f);
		ratPoison.setUserObject(ratPoisonUd);
		backGroup.addActor(ratPoison);
		
		UserData snakeJarUd = new UserData();
		snakeJarUd.addHitDestiny("hit", new Vector2(1415f, 240f));
		Actor snakeJar = new Actor();
		snakeJar.setName(SNAKEJAR_KEY);
		snakeJar.setBounds(1540f, 790f, 100f, 100f);
		snakeJar.setUserObject(snakeJarUd);
		backGroup.addActor(snakeJar);
		
		UserData cauldronUd = new UserData();
		cauldronUd.addHitDestiny("hit", new Vector2(1650f, 240f));
		Actor cauldron = new Actor();
		cauldron.setName(CAULDRON_KEY);
		cauldron.setBounds(1815f, 520f, 200f, 200f);
		cauldron.setUserObject(cauldronUd);
		backGroup.addActor(cauldron);
		
		SpineActor bubblesActor = new SpineActor("spine/davinci/bubbles-alchemist.skel", "idle", 1f, true, bubblesAtlas);
		bubblesActor.setPosition(1980f, 340f);
		backGroup.addActor(bubblesActor);
		mDisposeList.add(bubblesActor);
		
		// The jar with the rat appears only after give_rat and before pick_pills, matching what
		// giveRatBottle adds and receivePills removes during play.
		if(GameProgress.findEvent("give_rat") && !GameProgress.findEvent("pick_pills")){
			Group bottle = createRatBottle();
			bottle.setPosition(892f, 463f);
			backGroup.addActor(bottle);
		}
		
		addActor(backGroup);
		
	}
	
	private void createOrderElements(){
		
		Group orderGroup = new Group();
		// The kid sits alone between the back and front groups, so the column draws over him and
		// the counter and props draw under him.
		orderGroup.addActor(mKidActor);
		addActor(orderGroup);
		
	}
	
	private void createFrontElements(){
		
		TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/store_elements.atlas");
		
		Group frontGroup = new Group();
		frontGroup.setName("frontgroup");
		
		AtlasRegion car = elementsAtlas.findRegion("store_column");
		Image column = new Image(car);
		column.setPosition(car.offsetX, car.offsetY);
		column.setTouchable(Touchable.disabled);
		frontGroup.addActor(column);
		
		addActor(frontGroup);
		
	}
	
	private void createElements(){
		
		createBackElements();
		createOrderElements();
		createFrontElements();
		
		mDisposeList.add(mAlchemistActor);
		
	}
	
	private void createOvers(){
		TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/store_elements.atlas");
		
		float parallax = 2f;
		ParallaxImage rightImage = new ParallaxImage(elementsAtlas.findRegion("store_overright"), parallax, 1.0f);
    	// Places the overlay's right edge half a viewport short of stage width times parallax;
    	// with a 3000-wide stage and a 1920 viewport its x is 6000 - 960 - its width.
    	rightImage.setPosition(getStageWidth() * parallax - getWidth() / 2 - rightImage.getWidth() , 0);
    	rightImage.setTouchable(Touchable.disabled);
    	Group overGroup = new Group();
    	overGroup.addActor(rightImage);
    	addActor(overGroup);
	}
	
	private void createTalkCallbacks(){
		// Runs for each spoken line: first the optional scripted method, then the speaker's talk
		// animation.
		mTalkCallback = new Callback<Line>() {
			
			@Override
			public void onCallback(Line line) {
				
				if(line.eventName != null){
					try {
						// getMethod with no parameter types finds only public zero-argument
						// methods, which is why pickupRecipe, giveRatBottle and the others are
						// public. A missing method only prints the stack trace and the line still
						// plays.
						ClassReflection.getMethod(StoreStage.class, line.eventName).invoke(StoreStage.this);
					} catch (ReflectionException e) {
						e.printStackTrace();
					}
				}
				
				// A talkTime of 0 means the line plays without a talk animation.
				if(line.talkTime != 0f){
					if("kelvin".equals(line.actor)){
						mKidActor.talk(line.talkTime, line.flip);
					}
					else if(ALCHEMIST_KEY.equals(line.actor)){
						mAlchemistActor.talk(line.talkTime);
					}
				}
				
			}
		};

		mCancelTalkCallback = new Callback<PairLine>() {
			
			@Override
			public void onCallback(PairLine line) {
				
				// The talk animation stops only when the next line has another speaker or there is
				// none, so back-to-back lines by one speaker animate without a break.
				if("kelvin".equals(line.actualLine.actor) && (line.nextLine == null || !"kelvin".equals(line.nextLine.actor))){
					mKidActor.stopTalk();
				}
				else if(ALCHEMIST_KEY.equals(line.actualLine.actor) && (line.nextLine == null || !ALCHEMIST_KEY.equals(line.nextLine.actor))){
					mAlchemistActor.stopTalk(true);
				}
				
			}
		};
	}
	
	@Override
	public void onShow(String fromStage, String currentStage) {
		super.onShow(fromStage, currentStage);
		AudioPlayer.getInstance().playMusic("mfx/davinci/amb_store", AudioPlayer.MFXType.AMBIENCE, 0.5f);
		// Entering from the village turns the kid to face a point instead of keeping his walking
		// pose.
		if("davinci.village".equals(fromStage)) {
			mKidActor.lookToSide(300f, 100f, true);
		}
    }
    
    @Override
    public void onHide(String currentStage) {
    	super.onHide(currentStage);
    	
    	AudioPlayer.getInstance().stopMusic("mfx/davinci/amb_store", 0.5f);
    }
    
    @Override
    public void eventExitZone(ColorZone colorZone) {
    	super.eventExitZone(colorZone);
    	
    	// BLUE is the only exit registered in the constructor, and it leads back to the village.
    	if(colorZone == ColorZone.BLUE) {
        	StageManager.getInstance().changeToStageFade("davinci.village");
        }
    }

	@Override
	public void eventExitZoneDoubleTap(ColorZone colorZone) {
		// A double tap on an exit behaves exactly like a single one.
		eventExitZone(colorZone);
	}
	
	@Override
	public void eventHit(Actor target) {
		// The superclass handles the tap first; names not listed here add no store-specific
		// reaction.
		super.eventHit(target);
		if(ALCHEMIST_KEY.equals(target.getName())) {
			hitAlchemist();
        }
		else if(RECIPEBOOK_KEY.equals(target.getName())){
			hitRecipeBook();
		}
		else if(INCENSE_KEY.equals(target.getName())){
			hitIncense();
		}
		else if(SNAKEJAR_KEY.equals(target.getName())){
			startTalking("hit.snakejar");
		}
		else if(RATSKELETON_KEY.equals(target.getName())){
			startTalking("hit.ratskeleton");
		}
		else if(RATPOISON_KEY.equals(target.getName())){
			startTalking("hit.ratpoison");
		}
		else if(CAULDRON_KEY.equals(target.getName())){
			startTalking("hit.cauldron");
		}
	}
	
	@Override
	public void eventUse(Actor target, Actor source) {
		// Here source is the scene actor and target is the dragged item's name. Pairs not listed,
		// including any item on the cauldron other than the three ingredients, go to
		// stageEventUse.
		super.eventUse(target, source);
		if(ALCHEMIST_KEY.equals(source.getName()) && "recipe".equals(target.getName()))
			useRecipeOnAlchemist();
		else if(ALCHEMIST_KEY.equals(source.getName()) && "recipe-certified".equals(target.getName()))
			useRecipeSealedOnAlchemist();
		else if(ALCHEMIST_KEY.equals(source.getName()) && "poison".equals(target.getName()))
			useEmptyBottleOnAlchemist();
		else if(ALCHEMIST_KEY.equals(source.getName()) && "poison-rat".equals(target.getName()))
			useRatBottleOnAlchemist();
		else if(ALCHEMIST_KEY.equals(source.getName()) && "root".equals(target.getName()))
			useRootOnAlchemist();
		else if(ALCHEMIST_KEY.equals(source.getName()) && "bone".equals(target.getName()))
			useBoneOnAlchemist();
		else if(ALCHEMIST_KEY.equals(source.getName()) && "feather".equals(target.getName()))
			useFeatherOnAlchemist();
		else if(CAULDRON_KEY.equals(source.getName()) && ("root".equals(target.getName()) || "bone".equals(target.getName()) || "feather".equals(target.getName())))
			startTalking("combine.recipe.elements");
		else
			stageEventUse(target, source);
	}
	
    private void hitAlchemist() {
    	// Checked in priority order: after the dye is collected only the closing line plays, the
    	// first tap plays the intro, and later taps open the options menu.
    	if(GameProgress.findEvent("pick_tincture")) {
    		startTalking("hit.alchemist.afterdye");
    	}
    	else if(!GameProgress.findDialog("hit.alchemist")) {
    		startTalking("hit.alchemist");
    	}
    	else {
    		showAlchemistOptions();
    	}
    }
	 
   public void showAlchemistOptions(){
   	// Option keys are appended in order and shown in that order.
   	Array<String> options = new Array<String>(String.class);
   	if(!GameProgress.findEvent("visit_cemetery")) {
       	options.add("dialog.alchemist.venus");
   		options.add("dialog.alchemist.pills");
   	}
   	
   	if(GameProgress.findDialog("dialog.alchemist.venus")) {
   		options.add("dialog.alchemist.venus");
   	}
   	else {
   		options.add("dialog.alchemist.pills");
   	}
   	   	
   	// The else-if chain lets seal_recipe win over hit.notary, and hit.notary win over pick_recipe.
   	// Each of those branches offers three of the four recipe topics, while the fallback offers all
   	// four.
   	if(GameProgress.findEvent("seal_recipe") && haveAllIngredients()) {
   		options.add("dialog.alchemist.recipe");
       	options.add("dialog.alchemist.duke");
       	options.add("dialog.alchemist.sealed");
   	}
   	else if(GameProgress.findEvent("seal_recipe")) {
   		options.add("dialog.alchemist.recipe");
       	options.add("dialog.alchemist.duke");
       	options.add("dialog.alchemist.dye");
   	}
   	else if(GameProgress.findDialog("hit.notary")) {
   		options.add("dialog.alchemist.recipe");
       	options.add("dialog.alchemist.sealed");
       	options.add("dialog.alchemist.dye");
   	}
   	else if(GameProgress.findEvent("pick_recipe")) {
   		options.add("dialog.alchemist.duke");
       	options.add("dialog.alchemist.sealed");
       	options.add("dialog.alchemist.dye");
   	}
   	else {
   		options.add("dialog.alchemist.recipe");
       	options.add("dialog.alchemist.duke");
       	options.add("dialog.alchemist.sealed");
       	options.add("dialog.alchemist.dye");
   	}
   	   	
   	// The bottle topics appear only while the matching item is absent from the backpack.
   	if(!Backpack.getInstance().contains("poison")) {
   		options.add("dialog.alchemist.emptybottle");
   	}
   	
   	if(!Backpack.getInstance().contains("poison-rat")) {
   		options.add("dialog.alchemist.ratbottle");
   	}
   	
   	// The pills topic appears once the rat is given and the venus dialog is done, until the pills
   	// are taken; otherwise the credit topic takes its place.
   	if(GameProgress.findEvent("give_rat") && GameProgress.findDialog("dialog.alchemist.venus") && !GameProgress.findEvent("pick_pills")) {
   		options.add("dialog.alchemist.pills");
   	}
   	else {
   		options.add("dialog.alchemist.credit");
   	}
   	
   	if(GameProgress.findEvent("pick_pills")) {
   		options.add("dialog.alchemist.rat");
   		options.add("dialog.alchemist.pills");
   	}
   	
   	showOptionDialog("hit.alchemist.options", options.toArray());
   }
    
    private void hitRecipeBook(){
    	if(!GameProgress.findEvent("pick_recipe")){
    		// The pointer stays hidden here; pickupRecipe enables it again when its animation
    		// completes.
    		mPointerState = PointerState.HIDDEN;
    		startTalking("hit.recipebook");
    		mKidActor.setBackAnimation("book-in", true, new Callback<String>() {
    			
    			@Override
    			public void onCallback(String event) {
    				// Only the page-turn event makes a sound, picking one of two page sounds at
    				// even odds.
    				if(!"sound-turn-page".equals(event))
    					return;
    				if(MathUtils.randomBoolean())
    					AudioPlayer.getInstance().playSound("sfx/davinci/turn-page-1");
    				else
    					AudioPlayer.getInstance().playSound("sfx/davinci/turn-page-2");
    			}
    		});
    	}
    	else{
    		startTalking("hit.recipebook.have");
    	}
    }
    
    public void pickupRecipe(){
    	mKidActor.setBackAnimation("book-out", false, new Callback<String>() {
			
			@Override
			public void onCallback(String event) {
				if("sound-rip-page".equals(event)){
					AudioPlayer.getInstance().playSound("sfx/davinci/rip-page");
				}
				else if("complete".equals(event)){
					// The item and event are saved before the fade to the recipe scene, so
					// returning here finds pick_recipe set and hitRecipeBook plays the "have"
					// line.
					Backpack.getInstance().add("recipe");
		    		GameProgress.saveEvent("pick_recipe");
		    		
		    		// mPointerState is static on GameStage, so this is the same field the stage
		    		// methods set to HIDDEN.
		    		GameStage.mPointerState = PointerState.ENABLED;
		    		StageManager.getInstance().changeToStageFade("davinci.recipe");
				}
			}
		});
    }
    
    private void hitIncense(){
    	if(!GameProgress.findEvent("pick_incense"))
    		startTalking("hit.incense");
    	else
    		startTalking("hit.incense.have");
    }
    
    public void pickupIncense(){
    	mPointerState = PointerState.HIDDEN;
    	mKidActor.setSideAnimation("picking-up", false, new Callback<String>() {
			
			@Override
			public void onCallback(String event) {

				if("complete".equals(event)){
					// The incense is granted only on "complete", so an interrupted animation gives
					// nothing and leaves the pointer hidden.
					Backpack.getInstance().add("incense");
					GameProgress.saveEvent("pick_incense");
		    		
		    		GameStage.mPointerState = PointerState.ENABLED;
				}
			}
		});
    }
    
    private void useRecipeOnAlchemist(){
    	startTalking("dialog.alchemist.recipe");
    }
    
    private void useRecipeSealedOnAlchemist(){
    	startTalking("dialog.alchemist.sealed");
    }
    
    private void useEmptyBottleOnAlchemist(){
    	startTalking("dialog.alchemist.emptybottle");
    }
    
    private void useRatBottleOnAlchemist(){
    	startTalking("dialog.alchemist.ratbottle");
    }
    
    /**
     * The rat is added before the jar so the jar draws over it. The whole group is untouchable, so
     * taps pass to the actors beneath.
     */
    private Group createRatBottle(){
    	TextureAtlas elementsAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/store_elements.atlas");
    	TextureAtlas ratAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/rat.atlas");
    	
    	Image jar = new Image(elementsAtlas.findRegion("store_jar"));
		SpineActor rat = new SpineActor("spine/davinci/rat.skel", "jar", 0.35f, true, ratAtlas);
		rat.setPosition(jar.getWidth() / 2, 20f);
		// Each call registers a new rat actor for disposal, once at build time and once per
		// giveRatBottle call.
		mDisposeList.add(rat);
		
		Group bottleGroup = new Group();
		bottleGroup.setName(RATBOTTLE_KEY);
		bottleGroup.setTouchable(Touchable.disabled);
		bottleGroup.setSize(jar.getWidth(), jar.getHeight());
		bottleGroup.addActor(rat);
		bottleGroup.addActor(jar);
		
		return bottleGroup;
    }
    
    public void giveRatBottle(){
    	mPointerState = PointerState.HIDDEN;
    	mAlchemistActor.turnToFront();
    	
    	// The back group is found by the name set in createBackElements, so the new bottle draws
    	// with the back props, under the kid.
    	Group backGroup = (Group)getRoot().findActor("backgroup");
    	Group bottle = createRatBottle();
    	backGroup.addActor(bottle);
    	
    	mKidActor.give(bottle, false, new Vector2(-15f, 55f), new Callback<Void>() {
			
			@Override
			public void onCallback(Void param) {
				mKidActor.setPause(false);
				// The poison-rat item and give_rat event change together in this callback, so on a
				// later visit createBackElements rebuilds the same bottle.
				Backpack.getInstance().remove("poison-rat");
				GameProgress.saveEvent("give_rat");
				GameStage.mPointerState = PointerState.ENABLED;
			}
		});		
    }
    
    public void receivePills() {
    	mPointerState = PointerState.HIDDEN;
    	// The kid first walks to a fixed spot in front of the counter; the giving animation starts
    	// only after he arrives.
    	moveKelvinTo(935f, 200f, new Callback<Void>() {
			
			@Override
			public void onCallback(Void param) {
		    	mKidActor.setBackAnimation("giving", new Callback<String>() {
		    		
		    		@Override
		    		public void onCallback(String event) {
		    			if("interaction".equals(event)) {
		    				// Expects the ratbottle group to be in the scene, which holds while
		    				// give_rat is saved and pick_pills is not.
		    				getRoot().findActor("ratbottle").remove();
		    				mAlchemistActor.receive();
		    			}
		    			else if("complete".equals(event)) {
		    				mAlchemistActor.turnToSide();
		    				Backpack.getInstance().add("pills");
		    				// Saving pick_pills stops the bottle from being rebuilt and opens the
		    				// rat and pills options.
		    				GameProgress.saveEvent("pick_pills");
		    				GameStage.mPointerState = PointerState.ENABLED;
		    			}
		    		}
		    	});
			}
		});
    }
    
    /**
     * A handoff animation with no inventory change; the alchemist reacts on "interaction" and the
     * pointer returns on "complete".
     */
    public void giveToAlchemist(){
    	mPointerState = PointerState.HIDDEN;
    	mKidActor.setBackAnimation("giving", new Callback<String>() {
    		
    		@Override
    		public void onCallback(String event) {
    			if("interaction".equals(event)){
    				mAlchemistActor.receive();
    			}
    			else if("complete".equals(event)){
    				GameStage.mPointerState = PointerState.ENABLED;
    			}
    		}
    	});
    }
    
    public void alchemistTurnToSide(){
    	mAlchemistActor.turnToSide();
    }
    
    /**
     * True only when the seal_recipe event and the dialog.alchemist.sealed dialog are both
     * recorded.
     */
    private boolean isDyeDeal() {
    	if(!GameProgress.findEvent("seal_recipe") || !GameProgress.findDialog("dialog.alchemist.sealed"))
			return false;
		return true;
    }
    
    private void useRootOnAlchemist(){
    	if(!isDyeDeal())
    		startTalking("use.ingredient.alchemist.nodeal");
    	else {
    		// The closing line depends on whether the other two ingredients were already given. If
    		// bone and feather are saved, handing over the root plays alchemist.all.ingredients.
    		if(GameProgress.findEvent("give_bone") && GameProgress.findEvent("give_feather")) {
    			startTalking("alchemist.all.ingredients");
    		}
    		else
    			startTalking("use.root.alchemist");
    		// The item is removed and the event saved in both branches, so the alchemist keeps
    		// every ingredient he accepts.
    		Backpack.getInstance().remove("root");
    		GameProgress.saveEvent("give_root");
    	}
    }
    
    private void useBoneOnAlchemist(){
    	if(!isDyeDeal())
    		startTalking("use.ingredient.alchemist.nodeal");
    	else {
    		// Same scheme as useRootOnAlchemist, with the bone as the ingredient being given.
    		if(GameProgress.findEvent("give_feather") && GameProgress.findEvent("give_root")) {
    			startTalking("alchemist.all.ingredients");
    		}
    		else
    			startTalking("use.bone.alchemist");
    		Backpack.getInstance().remove("bone");
    		GameProgress.saveEvent("give_bone");
    	}
    }
    
    private void useFeatherOnAlchemist(){
    	if(!isDyeDeal())
    		startTalking("use.ingredient.alchemist.nodeal");
    	else {
    		// Same scheme, with the feather as the ingredient being given.
    		if(GameProgress.findEvent("give_bone") && GameProgress.findEvent("give_root")) {
    			startTalking("alchemist.all.ingredients");
    		}
    		else
    			startTalking("use.feather.alchemist");
    		Backpack.getInstance().remove("feather");
    		GameProgress.saveEvent("give_feather");
    	}
    }
    
    public void makeHairDye(){
    	mPointerState = PointerState.HIDDEN;
    	// The kid's giving animation starts only after the alchemist's brewing sequence calls
    	// back.
    	mAlchemistActor.makeHairDye(new Callback<Void>() {
			
			@Override
			public void onCallback(Void param) {
				mKidActor.setBackAnimation("giving", new Callback<String>() {
		    		
		    		@Override
		    		public void onCallback(String event) {
		    			if("complete".equals(event)){
		    				// recipe-certified is swapped for tincture and pick_tincture is saved,
		    				// so later taps on the alchemist play only the after-dye line.
		    				Backpack.getInstance().remove("recipe-certified");
		    				Backpack.getInstance().add("tincture");
		    				GameProgress.saveEvent("pick_tincture");
		    				GameStage.mPointerState = PointerState.ENABLED;
		    			}
		    		}
		    	});
			}
		});
    }
    
    /**
     * True only when all three give_ events are saved; showAlchemistOptions uses it to offer the
     * sealed-recipe topic again.
     */
    private boolean haveAllIngredients() {
    	if(GameProgress.findEvent("give_bone") && GameProgress.findEvent("give_feather") && GameProgress.findEvent("give_root"))
    		return true;
    	return false;
    }
	
}
