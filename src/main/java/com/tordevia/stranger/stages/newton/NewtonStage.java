/*
 * Base for the stages of this chapter, giving them shared replies to using and combining backpack
 * items and a shared teardown of the chapter's music. Combining runs one else-if chain where the
 * first matching pair wins. The upper branches change the backpack, record a progress event and
 * speak, while the later ones only speak. The mortar recipes go from the empty mortar to a
 * one-ingredient mortar, then to mortar-mix with a second ingredient, then to gunpowder with a
 * third.
 */
package com.tordevia.stranger.stages.newton;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.GameProgress;

public class NewtonStage extends GameStage {

	public NewtonStage(String id, String backgroundMap, String mapName) {
		super(id, backgroundMap, mapName);
	}

	public NewtonStage(String id, String backgroundMap, String mapName,
			String depthMap) {
		super(id, backgroundMap, mapName, depthMap);
	}

	/**
	 * Lines are picked in order, so the rake, tongs, hot coal and wooden hand get their own line
	 * even when used on the kid. Only the horn has a kid-specific line, other items on the kid get
	 * a generic kid line, and everything else falls to useGeneric.
	 */
	public void stageEventUse(Actor source, Actor target) {

		if ("kid".equals(target.getName()) && "horn".equals(source.getName())) {
			this.startTalking("use.horn.kelvin");
		} else if ("rake".equals(source.getName())) {
			this.startTalking("use.rake.generic");
		} else if ("tongs".equals(source.getName())) {
			this.startTalking("use.tongs.generic");
		} else if ("hot-coal".equals(source.getName())) {
			this.startTalking("use.hotcoal.generic");
		}
		else if ("wooden-hand".equals(source.getName())) {
			this.startTalking("use.hand.generic");
		}
		else if ("kid".equals(target.getName()))
			this.startTalking("use.generic.3");
		else
			this.useGeneric();

	}

	@Override
	public void combineElements(Actor source, Actor target) {

		// Each recipe branch takes both items out, adds the product, saves the "mix_mortar" event
		// and starts its own dialogue.
		if (isValidCombination(source, target, "mortar", "saltpeter")) {
			Backpack backpack = Backpack.getInstance();
			backpack.remove("mortar", "saltpeter");
			backpack.add("mortar-salt");
			GameProgress.saveEvent("mix_mortar");
			startTalking("combine.saltpeter.mortar", false);
		} else if (isValidCombination(source, target, "mortar", "coal")) {
			Backpack backpack = Backpack.getInstance();
			backpack.remove("mortar", "coal");
			backpack.add("mortar-coal");
			GameProgress.saveEvent("mix_mortar");
			startTalking("combine.coal.mortar", false);
		} else if (isValidCombination(source, target, "mortar", "sulfur")) {
			Backpack backpack = Backpack.getInstance();
			backpack.remove("mortar", "sulfur");
			backpack.add("mortar-sulfur");
			GameProgress.saveEvent("mix_mortar");
			startTalking("combine.sulfur.mortar", false);
		} else if (isValidCombination(source, target, "mortar-salt","coal")) {
			Backpack backpack = Backpack.getInstance();
			backpack.remove("mortar-salt", "coal");
			backpack.add("mortar-mix");
			GameProgress.saveEvent("mix_mortar");
			startTalking("combine.coal.mortar", false);
		} else if (isValidCombination(source, target, "mortar-salt","sulfur")) {
			Backpack backpack = Backpack.getInstance();
			backpack.remove("mortar-salt", "sulfur");
			backpack.add("mortar-mix");
			GameProgress.saveEvent("mix_mortar");
			startTalking("combine.sulfur.mortar", false);
		} else if (isValidCombination(source, target, "mortar-coal", "saltpeter")) {
			Backpack backpack = Backpack.getInstance();
			backpack.remove("mortar-coal", "saltpeter");
			backpack.add("mortar-mix");
			GameProgress.saveEvent("mix_mortar");
			startTalking("combine.saltpeter.mortar", false);

		} else if (isValidCombination(source, target, "mortar-coal", "sulfur")) {
			Backpack backpack = Backpack.getInstance();
			backpack.remove("mortar-coal", "sulfur");
			backpack.add("mortar-mix");
			GameProgress.saveEvent("mix_mortar");
			startTalking("combine.sulfur.mortar", false);
		} else if (isValidCombination(source, target, "mortar-sulfur", "coal")) {
			Backpack backpack = Backpack.getInstance();
			backpack.remove("mortar-sulfur", "coal");
			backpack.add("mortar-mix");
			GameProgress.saveEvent("mix_mortar");
			startTalking("combine.coal.mortar", false);

		} else if (isValidCombination(source, target, "mortar-sulfur", "saltpeter")) {
			Backpack backpack = Backpack.getInstance();
			backpack.remove("mortar-sulfur", "saltpeter");
			backpack.add("mortar-mix");
			GameProgress.saveEvent("mix_mortar");
			startTalking("combine.saltpeter.mortar", false);
		} else if (isValidCombination(source, target, "mortar-mix", "saltpeter")) {
			Backpack backpack = Backpack.getInstance();
			backpack.remove("mortar-mix", "saltpeter");
			backpack.add("gunpowder");
			GameProgress.saveEvent("mix_mortar");
			startTalking("combine.gunpowder", false);
		} else if (isValidCombination(source, target, "mortar-mix", "sulfur")) {
			Backpack backpack = Backpack.getInstance();
			backpack.remove("mortar-mix", "sulfur");
			backpack.add("gunpowder");
			GameProgress.saveEvent("mix_mortar");
			startTalking("combine.gunpowder", false);
		} else if (isValidCombination(source, target, "mortar-mix", "coal")) {
			Backpack backpack = Backpack.getInstance();
			backpack.remove("mortar-mix", "coal");
			backpack.add("gunpowder");
			GameProgress.saveEvent("mix_mortar");
			startTalking("combine.gunpowder", false);
		} else if (isValidCombination(source, target, "disc", "magnet")) {
			Backpack backpack = Backpack.getInstance();
			backpack.remove("disc");
			backpack.add("disc-magnet");
			GameProgress.saveEvent("magnet_disc");
			startTalking("combine.magnet.disc", false);
		}

		else if (isMortarCombination(source, target, "chips")) {
			this.startTalking("combine.chips.mortar");
		} else if (isValidCombination(source, target, "gunpowder", "hot-coal"))
			this.startTalking("combine.gunpowder.hotcoal");
		else if (isValidCombination(source, target, "hot-coal", "mortar")
				|| isValidCombination(source, target, "hot-coal", "mortar-coal")
				|| isValidCombination(source, target, "hot-coal", "mortar-salt")
				|| isValidCombination(source, target, "hot-coal", "mortar-sulfur")
				|| isValidCombination(source, target, "hot-coal", "mortar-mix"))
			this.startTalking("combine.hotcoal.mortar");

		else if (isValidCombination(source, target, "sulfur", "saltpeter")
				|| isValidCombination(source, target, "sulfur", "coal")
				|| isValidCombination(source, target, "coal", "saltpeter"))
			this.startTalking("combine.gunpowder.nomortar");
		else if (isValidCombination(source, target, "disc-magnet","magnet"))
			this.startTalking("combine.magnet.discmagnet");
		else if (isValidCombination(source, target, "disc-magnet","plumb"))
			this.startTalking("combine.plumb.discmagnet");
		else if (isValidCombination(source, target, "plumb","magnet"))
			this.startTalking("combine.plumb.magnet");
		else if (!source.equals(target))
			this.startTalking("use.generic.2");

	}

	/**
	 * True when item is paired with any of the five mortar states, so chips get one reply whatever
	 * stage the mortar is at.
	 */
	private boolean isMortarCombination(Actor source, Actor target, String item) {
		return isValidCombination(source, target, item, "mortar") || isValidCombination(source, target, item, "mortar-coal")
				|| isValidCombination(source, target, item, "mortar-salt")
				|| isValidCombination(source, target, item, "mortar-sulfur") || isValidCombination(source, target, item, "mortar-mix");
	}
	
	/**
	 * Name-only counterpart of the list in isMortarCombination: true just for the five mortar item
	 * names, false for null or anything else.
	 */
	public boolean isAnyKindOfMortar (String item) {
		return "mortar".equals(item) || "mortar-coal".equals(item) || "mortar-salt".equals(item) || "mortar-sulfur".equals(item) || "mortar-mix".equals(item);
	}

	@Override
	public void dispose() {

		super.dispose();

		// Stopped after the parent dispose so no theme or ambience of the chapter keeps playing
		// once the stage is gone.
		AudioPlayer.getInstance().stopMusic("mfx/amb_general",
				"mfx/newton/village_theme", "mfx/newton/woods_theme",
				"mfx/newton/frontyard_theme", "mfx/newton/insight",
				"mfx/newton/amb_treeyard", "mfx/newton/amb_backstreet",
				"mfx/newton/amb_library", "mfx/newton/amb_library_pipe",
				"mfx/newton/amb_woods", "mfx/newton/amb_tower");

	}

}
