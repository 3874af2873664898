/*
 * Creates, caches and switches the game's scene stages by string key, and picks which stage
 * classes a key maps to from the character stored in GameProgress. Stages are built on first
 * request and kept in mGameStages. Those flagged disposable are also tracked in a recency queue,
 * so only the last few stay loaded. A switch calls onHide on the outgoing stage and onShow on the
 * incoming one, passing the previous key and an optional layer key. The fade variants route the
 * switch through the HUD loading overlay, and makeTransition animates two stages before the
 * switch.
 */
package com.tordevia.stranger.util;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Queue;
import com.tordevia.stranger.enums.GameCharacter;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.PixelsMap;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.stages.beethoven.AlleyStage;
import com.tordevia.stranger.stages.beethoven.BarStage;
import com.tordevia.stranger.stages.beethoven.BeethovenPictureStage;
import com.tordevia.stranger.stages.beethoven.FlyerStage;
import com.tordevia.stranger.stages.beethoven.LobbyStage;
import com.tordevia.stranger.stages.beethoven.StreetStage;
import com.tordevia.stranger.stages.beethoven.TheaterStage;
import com.tordevia.stranger.stages.davinci.BasementStage;
import com.tordevia.stranger.stages.davinci.CastleBackStage;
import com.tordevia.stranger.stages.davinci.CastleFrontStage;
import com.tordevia.stranger.stages.davinci.CemeteryStage;
import com.tordevia.stranger.stages.davinci.CodeStage;
import com.tordevia.stranger.stages.davinci.DaVinciPictureStage;
import com.tordevia.stranger.stages.davinci.GalleryStage;
import com.tordevia.stranger.stages.davinci.KitchenStage;
import com.tordevia.stranger.stages.davinci.RecipeStage;
import com.tordevia.stranger.stages.davinci.RiverStage;
import com.tordevia.stranger.stages.davinci.RoofStage;
import com.tordevia.stranger.stages.davinci.ShackStage;
import com.tordevia.stranger.stages.davinci.StoreStage;
import com.tordevia.stranger.stages.davinci.StudioStage;
import com.tordevia.stranger.stages.davinci.VitruvianStage;
import com.tordevia.stranger.stages.ending.EndingPictureStage;
import com.tordevia.stranger.stages.ending.VaultStage;
import com.tordevia.stranger.stages.newton.BackstreetStage;
import com.tordevia.stranger.stages.newton.FrontyardStage;
import com.tordevia.stranger.stages.newton.LibraryStage;
import com.tordevia.stranger.stages.newton.NewtonPictureStage;
import com.tordevia.stranger.stages.newton.TowerStage;
import com.tordevia.stranger.stages.newton.TreeyardStage;
import com.tordevia.stranger.stages.newton.VillageStage;
import com.tordevia.stranger.stages.newton.WoodsStage;

import java.util.NavigableMap;

public class StageManager {
    private static StageManager instance;

    /**
     * Cache of built stages by key. A key can map to null when a create method did not recognise
     * it, so code reading the values must check for null, as disposeAll does.
     */
    private ObjectMap<String, GameStage> mGameStages = new ObjectMap<String, GameStage>();
    /**
     * Key of mCurrentStage, passed to the next stage's onShow as the key of the stage being left.
     */
    private String mStageKey;
    private GameStage mCurrentStage;
    /**
     * Keys of disposable stages, most recently shown first; eviction in changeToStage takes from
     * the back.
     */
    private Queue<String> mStagesBuffer = new Queue<String>(4);

    /**
     * Holds the outgoing and incoming stages while makeTransition's actions run, and is emptied
     * once the new stage takes over.
     */
    public Array<GameStage> mTransitionStages = new Array<GameStage>();

    public static StageManager getInstance() {
        if(instance == null) instance = new StageManager();
        return instance;
    }

    public GameStage getCurrentStage() {
        return mCurrentStage;
    }

    /**
     * Copies the cached values into a new Array, null entries included.
     */
    public Array<GameStage> getStages() { return mGameStages.values().toArray(); }

    public void createBeethovenStages() {

    }

    /**
     * Preloads stages into the cache. createStage picks classes by the current character, so these
     * keys resolve only while GameProgress.character matches; otherwise a null entry is cached
     * under the key.
     */
    public void createNewtonStages() {
        createStage("newton.tower");
        createStage("newton.treeyard");
    }

    public void createDaVinciStages() {
        createStage("davinci.bar");
        createStage("davinci.basement");
        createStage("davinci.studio");
    }

    public void createEndingStages() {

    }

    public void initInStage(String stageKey) {
        // Re-enables pointer input through a static flag shared by all stages before the first
        // stage shows.
        GameStage.mPointerState = PointerState.ENABLED;

        GameStage stage = mGameStages.get(stageKey);
        // An unknown key for the current character builds and caches a null stage, which is then
        // skipped.
        if (stage == null) stage = createStage(stageKey);

        if (stage != null) {
            // Records the stage as most recently used; eviction happens only in changeToStage.
            if (stage.disposable) mStagesBuffer.addFirst(stageKey);
            this.mStageKey = stageKey;
            mCurrentStage = stage;
            mCurrentStage.onShow(null, null);
        }
    }

    public void changeToStage(String stageKey, final String layerKey) {
        // Captured before mStageKey is overwritten, so the new stage learns which stage it was
        // entered from.
        final String oldStageKey = mStageKey;
        GameStage stage = mGameStages.get(stageKey);
        if (stage == null) stage = createStage(stageKey);
        // An unrecognised key leaves the current stage showing and unchanged.
        if (stage == null) return;

        if (stage.disposable) {
            // Removing first, compared by equals since identity is false, moves an already
            // buffered key to the front instead of adding a duplicate.
            mStagesBuffer.removeValue(stageKey, false);
            mStagesBuffer.addFirst(stageKey);
        }

        // Keep at most three disposable stages loaded; drop the least recently used one
        if (mStagesBuffer.size > 3) {
            // Example: with buffer [c, b, a] and a new disposable key d, the buffer becomes [d, c,
            // b, a], then a is removed from the cache and disposed, leaving three. The stage being
            // left sits second at most, so it is never the one evicted.
            mGameStages.remove(mStagesBuffer.removeLast()).dispose();
        }

        // onHide gets the destination key before the swap; onShow then gets the old key and the
        // layer key.
        if (mCurrentStage != null) mCurrentStage.onHide(stageKey);
        mStageKey = stageKey;
        mCurrentStage = stage;
        mCurrentStage.onShow(oldStageKey, layerKey);
    }

    public void changeToStage(String stageKey) {
        changeToStage(stageKey, null);
    }

    public void changeToStageFade(final String stageKey, final String layerKey, float delay) {
        // The first argument tells the HUD whether the target key is already in the cache.
        // changeToStage runs only when the HUD invokes the callback.
        HUDStage.getInstance().showLoading(mGameStages.containsKey(stageKey), delay, 0.5f, new Callback<Void>() {
            @Override
            public void onCallback(Void data) {
                changeToStage(stageKey, layerKey);
            }
        });
    }

    public void changeToStageFade(String stageKey, float delay) {
        changeToStageFade(stageKey, null, delay);
    }

    public void changeToStageFade(String stageKey) {
        changeToStageFade(stageKey, null, 0);
    }

    /**
     * Any character other than the three named, null included, falls through to the ending stages.
     */
    private GameStage createStage(String stageKey) {
        if (GameProgress.character == GameCharacter.Beethoven) return createBeethovenStage(stageKey);
        else if (GameProgress.character == GameCharacter.Newton) return createNewtonStage(stageKey);
        else if (GameProgress.character == GameCharacter.DaVinci) return createDaVinciStage(stageKey);
        else return createEndingStage(stageKey);
    }

    private GameStage createBeethovenStage(String stageKey) {
        GameStage newStage = null;
        if ("beethoven.street".equals(stageKey)) newStage = new StreetStage();
        else if ("beethoven.lobby".equals(stageKey)) newStage = new LobbyStage();
        else if ("beethoven.alley".equals(stageKey)) newStage = new AlleyStage();
        else if ("beethoven.theater".equals(stageKey)) newStage = new TheaterStage();
        else if ("beethoven.bar".equals(stageKey)) newStage = new BarStage();
        else if ("beethoven.flyer".equals(stageKey)) newStage = new FlyerStage();
        else if ("beethoven.picture".equals(stageKey)) newStage = new BeethovenPictureStage();

        // Stores the result even when it is null, so containsKey reports the key as known
        // afterwards.
        mGameStages.put(stageKey, newStage);
        return newStage;
    }

    private GameStage createNewtonStage(String stageKey) {
        GameStage newStage = null;
        if ("newton.village".equals(stageKey)) newStage = new VillageStage();
        else if ("newton.library".equals(stageKey)) newStage = new LibraryStage();
        else if ("newton.backstreet".equals(stageKey)) newStage = new BackstreetStage();
        else if ("newton.treeyard".equals(stageKey)) newStage = new TreeyardStage();
        else if ("newton.woods".equals(stageKey)) newStage = new WoodsStage();
        else if ("newton.frontyard".equals(stageKey)) newStage = new FrontyardStage();
        else if ("newton.tower".equals(stageKey)) newStage = new TowerStage();
        else if ("newton.picture".equals(stageKey)) newStage = new NewtonPictureStage();

        mGameStages.put(stageKey, newStage);
        return newStage;
    }

    private GameStage createDaVinciStage(String stageKey) {
        GameStage newStage = null;
        // Fully qualified names are needed where the davinci and ending stages share simple names
        // with the imported classes of other chapters.
        if ("davinci.bar".equals(stageKey)) newStage = new com.tordevia.stranger.stages.davinci.BarStage();
        else if ("davinci.village".equals(stageKey)) newStage = new com.tordevia.stranger.stages.davinci.VillageStage();
        else if ("davinci.gallery".equals(stageKey)) newStage = new GalleryStage();
        else if ("davinci.kitchen".equals(stageKey)) newStage = new KitchenStage();
        else if ("davinci.river".equals(stageKey)) newStage = new RiverStage();
        else if ("davinci.basement".equals(stageKey)) newStage = new BasementStage();
        else if ("davinci.studio".equals(stageKey)) newStage = new StudioStage();
        else if ("davinci.store".equals(stageKey)) newStage = new StoreStage();
        else if ("davinci.cemetery".equals(stageKey)) newStage = new CemeteryStage();
        else if ("davinci.vitruvian".equals(stageKey)) newStage = new VitruvianStage();
        else if ("davinci.shack".equals(stageKey)) newStage = new ShackStage();
        else if ("davinci.code".equals(stageKey)) newStage = new CodeStage();
        else if ("davinci.castlefront".equals(stageKey)) newStage = new CastleFrontStage();
        else if ("davinci.castleback".equals(stageKey)) newStage = new CastleBackStage();
        else if ("davinci.recipe".equals(stageKey)) newStage = new RecipeStage();
        else if ("davinci.roof".equals(stageKey)) newStage = new RoofStage();
        else if ("davinci.picture".equals(stageKey)) newStage = new DaVinciPictureStage();

        mGameStages.put(stageKey, newStage);
        return newStage;
    }

    private GameStage createEndingStage(String stageKey) {
        GameStage newStage = null;
        if ("ending.gallery".equals(stageKey)) newStage = new com.tordevia.stranger.stages.ending.GalleryStage();
        else if ("ending.vault".equals(stageKey)) newStage = new VaultStage();
        else if ("ending.lobby".equals(stageKey)) newStage = new com.tordevia.stranger.stages.ending.LobbyStage();
        else if ("ending.library".equals(stageKey)) newStage = new com.tordevia.stranger.stages.ending.LibraryStage();
        else if ("ending.studio".equals(stageKey)) newStage = new com.tordevia.stranger.stages.ending.StudioStage();
        else if ("ending.picture".equals(stageKey)) newStage = new EndingPictureStage();

        mGameStages.put(stageKey, newStage);
        return newStage;
    }

    /**
     * Both actions start at once, each on its own stage. Only newAction is followed by the switch,
     * so the switch waits for newAction and not for oldAction. newStage.mStageKey must match the
     * key the stage is cached under, or changeToStage would build a fresh stage.
     */
    public void makeTransition(final GameStage oldStage, Action oldAction, final GameStage newStage, Action newAction) {
        mTransitionStages.add(oldStage);
        mTransitionStages.add(newStage);

        oldStage.addAction(oldAction);
        newStage.addAction(Actions.sequence(newAction, Actions.run(new Runnable() {
            @Override
            public void run() {
                // Hides the current stage and shows newStage with the old key and no layer key.
                changeToStage(newStage.mStageKey);
                mTransitionStages.clear();
            }
        })));
    }

    public Array<GameStage> getTransitions() { return mTransitionStages; }

    public GameStage getStage(String stageKey) {
        return mGameStages.get(stageKey);
    }

    public PixelsMap getPixelsMap() {
        // Needs a current stage, so call it only after initInStage or changeToStage has shown one.
        return mCurrentStage.getPathsMap();
    }

    public PixelsMap getShadowsMap(String stageKey) {
        // Reads the cache without creating anything, so the key must already be built and
        // non-null; the same holds for getMapScales.
        return getStage(stageKey).getShadowsMap();
    }

    public NavigableMap<Float, Float> getMapScales(String stageKey) {
        return getStage(stageKey).getMapScales();
    }

    /**
     * Null entries are skipped. Afterwards both the cache and the recency queue are empty.
     */
    public void disposeAll() {
        for(GameStage stage : mGameStages.values()) {
            if (stage != null) stage.dispose();
        }
        mGameStages.clear();
        mStagesBuffer.clear();
    }
}
