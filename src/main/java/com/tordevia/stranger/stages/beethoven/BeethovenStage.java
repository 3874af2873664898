/*
 * Base for the Beethoven-chapter stages, giving them shared reactions to using and combining
 * backpack items. stageEventUse picks a reaction from the names of the dragged item and its
 * target, which is mostly the kid. combineElements swaps pairs of Backpack items for a new one and
 * saves a GameProgress event. Item animations hide the pointer through mPointerState until their
 * "complete" callback enables it again. Events saved here are read back later: "use_costume" makes
 * createKelvin dress the kid whenever a stage is built.
 */
package com.tordevia.stranger.stages.beethoven;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;

public class BeethovenStage extends GameStage {

	public BeethovenStage(String name, String bg, String background) {
		super(name, bg, background);
	}

	public BeethovenStage(String name, String bgName, String avatarName, String backgroundName){
		super(name, bgName, avatarName, backgroundName);
	}

	@Override
	public void createKelvin(float x, float y) {
		super.createKelvin(x, y);

		// useCostumeOnKelvin saves "use_costume", so stages created after the costume is worn
		// start with the kid already wearing it.
		if(GameProgress.findEvent("use_costume")){
			mKidActor.setCostume("costume");
			mKidActor.setSideAnimation("static", mKidActor.isFlip(), null);
		}
	}

	/**
	 * Branches are tested in order and the first match wins. For example, "small-ring" on "kid"
	 * matches none of the kid branches above it and gets "use.ring.anything", not "use.generic.3".
	 */
	public void stageEventUse(Actor from, Actor to) {
		if("kid".equals(to.getName()) && "flyer".equals(from.getName())){
			StageManager.getInstance().changeToStageFade("beethoven.flyer");
		}else if("kid".equals(to.getName()) && "gumball".equals(from.getName())){
			useGumballOnKelvin();
		}else if("kid".equals(to.getName()) && "costume".equals(from.getName())){
			useCostumeOnKelvin();
		}else if("kid".equals(to.getName()) && "peanut".equals(from.getName())){
			usePeanuts();
		}else if("kid".equals(to.getName()) && "mustache".equals(from.getName())){
			startTalking("use.mustache");
		}else if("kid".equals(to.getName()) && "hat".equals(from.getName())){
			startTalking("use.tophat");
		}else if("kid".equals(to.getName()) && "chewed-gum".equals(from.getName())){
			startTalking("use.chewedgum");
		}else if("kid".equals(to.getName()) && "crystal-ball".equals(from.getName())){
			startTalking("use.crystalball");
		}else if("kid".equals(to.getName()) && "hammer".equals(from.getName())){
			startTalking("use.hammer");
		}else if("kid".equals(to.getName()) && ("cocktail".equals(from.getName()) ||
		         "evil-drink".equals(from.getName()) || "cocktail-evil".equals(from.getName()))){
			startTalking("use.drink");
		}else if("kid".equals(to.getName()) && "flute".equals(from.getName()) ){
			startTalking("use.flute.kelvin");
		}else if("small-ring".equals(from.getName()) && !"cone".equals(to.getName()) && !"ringtoss".equals(to.getName())){
			startTalking("use.ring.anything");
		}else if("kid".equals(to.getName())){
			startTalking("use.generic.3");
		}else{
			useGeneric();
		}
	}

	@Override
	public void combineElements(Actor from, Actor to) {
		if(isValidCombination(from, to, "hat", "mustache")){

			Backpack b = Backpack.getInstance();
			b.remove("hat", "mustache");
			b.add("costume");

			GameProgress.saveEvent("combine_clothes");
			startTalking("combine.hat.mustache", false);
		}else if(isValidCombination(from, to, "cocktail-empty", "evil-drink")){
			Backpack b = Backpack.getInstance();
			b.remove("cocktail-empty", "evil-drink");
			b.add("cocktail-evil");

			GameProgress.saveEvent("combine_drinks");
		}else if(isValidCombination(from, to, "chewed-gum", "jar")){
			Backpack b = Backpack.getInstance();
			b.remove("chewed-gum", "jar");
			b.add("jar-gum");

			GameProgress.saveEvent("fix_beer");
		}else if(isValidCombination(from, to, "small-ring", "chewed-gum")){
			startTalking("combine.chewedgum.ring");
		}else if(isValidCombination(from, to, "cocktail", "evil-drink")){
			startTalking("combine.greendrink.evildrink");
		}else if(!from.equals(to)){
			startTalking("use.generic.2");
		}
	}

	private void useGumballOnKelvin() {
		// The pointer stays hidden and the gumball stays in the backpack until the animation
		// reports "complete"; other callback values are ignored.
		mPointerState = PointerState.HIDDEN;
		mKidActor.setSideAnimation("chewing-gum", mKidActor.isFlip(), new Callback<String>() {
			@Override
			public void onCallback(String value) {
				if("complete".equals(value)){
					Backpack b = Backpack.getInstance();
					b.remove("gumball");
					b.add("chewed-gum");

					GameProgress.saveEvent("chew_gumball");
					mPointerState = PointerState.ENABLED;
				}
			}
		});
	}
	
	public void useCostumeOnKelvin(){
		// The costume leaves the backpack and the event is saved at once, before the changing
		// animation starts.
		mPointerState = PointerState.HIDDEN;
		Backpack.getInstance().remove("costume");
		GameProgress.saveEvent("use_costume");

		mKidActor.setBackAnimation("changing-costume", new Callback<String>() {
			@Override
			public void onCallback(String value) {
				if("complete".equals(value)){
					// After the animation completes, the kid is dressed, faces forward and talks
					// after a 0.1 second delay.
					addAction(Actions.delay(0.1f, Actions.run(new Runnable() {
						@Override
						public void run() {
							setCostumeOnKelvin();

							mKidActor.setSideAnimation("static", false, null);
							startTalking("use.costume");
							mPointerState = PointerState.ENABLED;
						}
					})));
				}
			}
		});
	}
	
	public void setCostumeOnKelvin() {
		// Dresses the kid on every stage StageManager holds that has one, so stages built earlier
		// match too; stages without a kid are skipped.
		for(GameStage stage : StageManager.getInstance().getStages()){
			if(stage.getKid() != null)
				stage.getKid().setCostume("costume");
		}
	}
	
	private void usePeanuts(){
		// Peanuts start the eating scene only on the TheaterStage, and only once any of the three
		// doctor dialogs has been seen; everywhere else they just get the "use.peanuts" line.
		if(this instanceof TheaterStage && (GameProgress.findDialog("dialog.doctor.one") || GameProgress.findDialog("dialog.doctor.two") || GameProgress.findDialog("dialog.doctor.three"))){
			((TheaterStage) this).goEatPeanuts();
		}else{
			startTalking("use.peanuts");
		}
	}

    @Override
    public void dispose() {
        super.dispose();

        // Stops the chapter's ambient and theme tracks by name when the stage is disposed.
        AudioPlayer.getInstance().stopMusic(new String[] {"mfx/amb_general", "mfx/beethoven/bar_theme_street", "mfx/beethoven/amb_street", "mfx/beethoven/violin_lobby",
                                                          "mfx/beethoven/alley_theme", "mfx/beethoven/amb_alley", "mfx/beethoven/violin_theater", "mfx/beethoven/bar_theme",
                                                          "mfx/beethoven/amb_bar", "mfx/beethoven/insight"});
    }
}
