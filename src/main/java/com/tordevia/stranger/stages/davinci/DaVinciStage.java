/*
 * Base stage for the Da Vinci area that subclasses route backpack actions through. Using a recipe
 * item on the kid opens the recipe view, and a few other items on the kid start dialogue.
 * Combining items either swaps a pair for a merged item or only plays a line. Disposing stops
 * every area music and ambience track. Subclasses such as RiverStage call stageEventUse after
 * their own cases, so it serves as the shared fallback for using an item on an actor.
 */
package com.tordevia.stranger.stages.davinci;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;

public class DaVinciStage extends GameStage {
    public DaVinciStage(String name, String map, String shadows) {
        super(name, map, shadows);
    }

    public DaVinciStage(String name, String map, String shadows, String exits) {
        super(name, map, shadows, exits);
    }

    /**
     * The branches are checked in order, and every one needs the target actor to be named kid. All
     * three recipe variants open the same recipe stage with a fade. Any item and target pair not
     * matched here ends in useGeneric.
     */
    public void stageEventUse(Actor backpackActor, Actor actor) {
        if ("kid".equals(actor.getName()) && ("recipe".equals(backpackActor.getName()) ||
                "plans-recipe".equals(backpackActor.getName()) || "recipe-certified".equals(backpackActor.getName()))) {
            StageManager.getInstance().changeToStageFade("davinci.recipe");
        } else if ("kid".equals(actor.getName()) && "pepper".equals(backpackActor.getName())) {
            startTalking("use.pepper.kelvin");
        } else if ("kid".equals(actor.getName()) && "sheet".equals(backpackActor.getName())) {
            startTalking("use.sheet.kelvin");
        } else if ("kid".equals(actor.getName()) && "mirror".equals(backpackActor.getName())) {
            useMirrorOnKelvin();
        } else {
            useGeneric();
        }
    }

    @Override
    public void combineElements(Actor elementA, Actor elementB) {
        // The first four branches use up both items: they remove the pair, add the merged item,
        // save a progress event and play a line. The branches after them only start dialogue and
        // leave the backpack unchanged.
        if (isValidCombination(elementA, elementB, "sock", "poison")) {
            Backpack backpack = Backpack.getInstance();
            // Both source items are removed before the merged one is added, so the backpack never
            // holds the sources and the result at once.
            backpack.remove("sock", "poison");
            backpack.add("poison-sock");

            // The saved event records the combination in GameProgress alongside the new backpack
            // item.
            GameProgress.saveEvent("combine_sock_poison");
            startTalking("combine.sock.poison", false);
        } else if (isValidCombination(elementA, elementB, "incense", "ext-arm")) {
            Backpack backpack = Backpack.getInstance();
            backpack.remove("incense", "ext-arm");
            backpack.add("ext-arm-incense");

            GameProgress.saveEvent("combine_arm_incense");
            startTalking("combine.arm.incense", false);
        } else if (isValidCombination(elementA, elementB, "meat", "pills")) {
            Backpack backpack = Backpack.getInstance();
            backpack.remove("meat", "pills");
            backpack.add("meat-pills");

            GameProgress.saveEvent("combine_meat_pills");
            startTalking("combine.pills.meat", false);
        } else if (isValidCombination(elementA, elementB, "plans", "recipe")) {
            Backpack backpack = Backpack.getInstance();
            backpack.remove("plans", "recipe");
            backpack.add("plans-recipe");

            GameProgress.saveEvent("combine_plans_recipe");
            startTalking("combine.recipe.blueprints", false);
        } else if (isValidCombination(elementA, elementB, "honey", "meat")) {
            startTalking("combine.honey.meat");
        } else if (isValidCombination(elementA, elementB, "eggs", "pills") || isValidCombination(elementA, elementB, "eggs-color", "pills")) {
            startTalking("combine.eggs.pills");
        } else if (isValidCombination(elementA, elementB, "bone", "feather") || isValidCombination(elementA, elementB, "bone", "root") ||
                isValidCombination(elementA, elementB, "root", "feather") || isValidCombination(elementA, elementB, "recipe", "feather") ||
                isValidCombination(elementA, elementB, "recipe", "bone") || isValidCombination(elementA, elementB, "recipe", "root") ||
                isValidCombination(elementA, elementB, "recipe-certified", "feather") || isValidCombination(elementA, elementB, "recipe-certified", "bone") ||
                isValidCombination(elementA, elementB, "recipe-certified", "root")) {
            startTalking("combine.recipe.elements");
        } else if (!elementA.equals(elementB)) {
            startTalking("use.generic.2");
        }
    }

    private void useMirrorOnKelvin() {
        // The pointer is hidden so the player cannot act while the mirror animation runs. Only the
        // complete event restores it.
        GameStage.mPointerState = PointerState.HIDDEN;
        mKidActor.setSideAnimation("mirror-kelvin", mKidActor.isFlip(), new Callback<String>() {
            @Override
            public void onCallback(String param) {
                // The animation callback may fire with other event names, and those are ignored.
                // On complete, the dialogue starts, the achievement is saved and input is
                // re-enabled.
                if ("complete".equals(param)) {
                    startTalking("use.mirror.kelvin");
                    GameProgress.saveAchievement(AchievementManager.Achivements.DUCK_FACE);

                    GameStage.mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    @Override
    public void dispose() {
        super.dispose();
        // Every listed track is stopped whether or not it is playing, so leaving the stage
        // silences all area audio.
        AudioPlayer.getInstance().stopMusic("mfx/davinci/bar_theme", "mfx/davinci/amb_bar", "mfx/davinci/village_theme", "mfx/davinci/insight",
                "mfx/davinci/gallery_theme", "mfx/davinci/cemetery_theme", "mfx/davinci/castle_theme", "mfx/davinci/basement_theme",
                "mfx/davinci/amb_cricketsnight", "mfx/davinci/amb_windyafternoon", "mfx/davinci/amb_torches", "mfx/davinci/amb_store",
                "mfx/davinci/amb_river", "mfx/davinci/amb_cemetery", "mfx/davinci/amb_fireplace");
    }
}
