/*
 * Builds the basement scene: two background images set the stage width, then layered groups hold
 * tap areas, props and Kelvin, with an exit to the village and, once unlocked, one to the studio.
 * Taps arrive through eventHit and the exit-zone events, which start dialogs or moves, and dialog
 * lines can call public methods of this class by name through the talk callback. Opening the
 * passageway slides the shelf and saves the find_passageway event, which the constructor reads to
 * start with the shelf already moved. Entering the hole moves Kelvin behind the back props,
 * unblocks the red path pixels and slides this stage and the studio together, and onHide and
 * onShow undo those changes.
 */
package com.tordevia.stranger.stages.davinci;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.ReflectionException;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Line;
import com.tordevia.stranger.model.PairLine;
import com.tordevia.stranger.model.UserData;
import com.tordevia.stranger.model.ZoneData;
import com.tordevia.stranger.ui.ParallaxImage;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class BasementStage extends DaVinciStage{
    /**
     * Actor names double as keys: eventHit dispatches on them and findActor looks actors up by
     * them, so renaming an actor here cuts it off from its handler.
     */
    private static final String CART_KEY            =           "cart";
    private static final String CORPSE_KEY          =           "corpse";
    private static final String PASSAGEWAYGROUP_KEY =           "passagewaygroup";
    private static final String SHELF_KEY           =           "shelf";
    private static final String BOOKS_KEY           =           "books";
    private static final String SECRET_BOOK_KEY     =           "secret_book";
    private static final String BOTTLEEYE_KEY     =           "bottleeye";
    private static final String DIAGRAMS_KEY      =           "diagrams";

    public BasementStage(){
        super("davinci.basement", "maps/map_davinci_basement.png", "maps/map_davinci_basement_shadow.png", "maps/map_davinci_basement_exits.png");

        mMapScales.put(120f, 0.8f);
        mMapScales.put(70f, 0.65f);
        mMapScales.put(50f, 0.5f);
        mMapScales.put(0f, 0.5f);

        // At construction only the blue exit exists; the red exit to the studio is added later, by
        // createBackElements or openPassageway, once the passageway is found.
        mExitData.put(ColorZone.BLUE, new ZoneData("stage.village", new Vector2(300f, 480f), "walk_left"));

        // Red pixels of the paths map stay blocked until getIntoHole removes the block, and onHide
        // adds it back when leaving for the studio.
        getPathsMap().addBlockColor(Color.RED);

        // Each create method adds its group after the previous ones, so this call order is also
        // the draw order, from background at the back to the overs in front; createKelvin runs
        // ahead of createOrderElements, which adds mKidActor to its group.
        createKelvin(900f,200f);
        createBackground();
        createPassagewayGroup();
        createElements();
        createOvers();
        createTalkCallbacks();

        disposable = false;
    }

    private void createBackground(){
        Group group = new Group();
        group.setName("background");
        group.setTouchable(Touchable.disabled);

        // On mobile each image is drawn at twice its region size, so a region 1000 wide spans 2000
        // units.
        float scale = Tools.isMobile() ? 2f : 1f;

        Image background1 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_basement_1.atlas").findRegion("bkg_basement-1"));
        background1.setSize(background1.getWidth() * scale, background1.getHeight() * scale);
        group.addActor(background1);

        Image background2 = new Image(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/bkg_basement_2.atlas").findRegion("bkg_basement-2"));
        background2.setSize(background2.getWidth() * scale, background2.getHeight() * scale);
        background2.setPosition(background1.getRight(), 0f);
        group.addActor(background2);

        // background2 starts at background1's right edge, so the stage width is the sum of both
        // scaled widths.
        setStageWidth(background2.getRight());

        addActor(group);
    }

    /**
     * Added straight after the background, so whatever is put in this group draws behind every
     * prop; getIntoHole moves Kelvin in here.
     */
    private void createPassagewayGroup(){
        Group passagewayGroup = new Group();
        passagewayGroup.setName(PASSAGEWAYGROUP_KEY);
        addActor(passagewayGroup);
    }

    private void createBackElements(){
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/basement_elements.atlas");
        Group backGroup = new Group();
        backGroup.setName("backgroup");

        // Invisible Actors with bounds only serve as tap areas, and each carries a UserData
        // holding a point under the hit key.
        UserData bottleeyeData = new UserData();
        bottleeyeData.addHitDestiny("hit", new Vector2(500f, 50f));
        Actor bottleeye = new Actor();
        bottleeye.setName(BOTTLEEYE_KEY);
        bottleeye.setBounds(0f, 0f, 300f, 350f);
        bottleeye.setUserObject(bottleeyeData);
        backGroup.addActor(bottleeye);

        UserData diagramsData = new UserData();
        diagramsData.addHitDestiny("hit", new Vector2(1200f, 425f));
        Actor diagrams = new Actor();
        diagrams.setName(DIAGRAMS_KEY);
        diagrams.setBounds(990f, 535f, 150f, 350f);
        diagrams.setUserObject(diagramsData);
        backGroup.addActor(diagrams);

        TextureAtlas.AtlasRegion overholeRegion = textureAtlas.findRegion("basement_overhole");
        Image overhole = new Image(overholeRegion);
        overhole.setPosition(overholeRegion.offsetX, overholeRegion.offsetY);
        overhole.setTouchable(Touchable.disabled);
        backGroup.addActor(overhole);

        // The shelf picture and both book tap areas share shelfGroup, so a move of the group by
        // -180 carries their tap areas along with the image.
        Group shelfGroup = new Group();
        shelfGroup.setName(SHELF_KEY);
        backGroup.addActor(shelfGroup);

        TextureAtlas.AtlasRegion shelfRegion = textureAtlas.findRegion("basement_shelf");
        Image shelf = new Image(shelfRegion);
        shelf.setPosition(shelfRegion.offsetX, shelfRegion.offsetY);
        shelf.setTouchable(Touchable.disabled);
        shelfGroup.addActor(shelf);

        UserData booksData = new UserData();
        booksData.addHitDestiny("hit", new Vector2(1120f, 425f));
        // Books get a second point tied to the find_passageway event, the same 1200, 425 that the
        // diagrams use.
        booksData.addHitDestiny("hit", "find_passageway", new Vector2(1200f, 425f));
        Actor books = new Actor();
        books.setName(BOOKS_KEY);
        books.setBounds(1185f, 605f, 75f, 75f);
        books.setUserObject(booksData);
        shelfGroup.addActor(books);

        UserData secretBookData = new UserData();
        secretBookData.addHitDestiny("hit", new Vector2(1180f, 425f));
        Actor secretBook = new Actor();
        secretBook.setName(SECRET_BOOK_KEY);
        secretBook.setBounds(1270f, 605f, 75f, 75f);
        secretBook.setUserObject(secretBookData);
        shelfGroup.addActor(secretBook);

        TextureAtlas.AtlasRegion overshelfRegion = textureAtlas.findRegion("basement_overshelf");
        Image overshelf = new Image(overshelfRegion);
        overshelf.setPosition(overshelfRegion.offsetX, overshelfRegion.offsetY);
        overshelf.setTouchable(Touchable.disabled);
        backGroup.addActor(overshelf);

        // If the passageway was found on an earlier visit, the end state of openPassageway is
        // rebuilt at once: red exit present, shelf already 180 left, secret book removed and
        // diagrams hidden.
        if(GameProgress.findEvent("find_passageway")){
            mExitData.put(ColorZone.RED, new ZoneData("stage.studio", new Vector2(1400f, 425f), "walk_left"));

            shelfGroup.setX(shelfGroup.getX() - 180f);
            secretBook.remove();
            diagrams.setVisible(false);
        }

        addActor(backGroup);
    }

    private void createOrderElements(){
        TextureAtlas textureAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/basement_elements.atlas");
        Group orderGroup = new Group();
        orderGroup.setName("zgroup");
        // Kelvin shares this group with the cart, table and corpse, and onHide puts him back here
        // after getIntoHole took him out.
        orderGroup.addActor(mKidActor);

        UserData cartData = new UserData();
        cartData.addHitDestiny("hit", new Vector2(500f, 300f));
        TextureAtlas.AtlasRegion cartRegion = textureAtlas.findRegion("basement_cart");
        Image cart = new Image(cartRegion);
        cart.setName(CART_KEY);
        cart.setPosition(cartRegion.offsetX, cartRegion.offsetY);
        cart.setUserObject(cartData);
        orderGroup.addActor(cart);

        UserData tableData = new UserData();
        tableData.yZIndexOffset = 75f;
        TextureAtlas.AtlasRegion tableRegion = textureAtlas.findRegion("basement_table");
        Image table = new Image(tableRegion);
        table.setPosition(tableRegion.offsetX, tableRegion.offsetY);
        table.setTouchable(Touchable.disabled);
        table.setUserObject(tableData);
        orderGroup.addActor(table);

        UserData corpseData = new UserData();
        corpseData.addHitDestiny("hit", new Vector2(1410f, 310f));
        Actor corpse = new Actor();
        corpse.setName(CORPSE_KEY);
        corpse.setBounds(725f, 300f, 600f, 200f);
        corpse.setUserObject(corpseData);
        orderGroup.addActor(corpse);

        addActor(orderGroup);
    }

    private void createFrontElements(){
        Group frontGroup = new Group();
        frontGroup.setName(PASSAGEWAYGROUP_KEY);
        addActor(frontGroup);
    }

    private void createElements(){
        createBackElements();
        createOrderElements();
        createFrontElements();
    }

    private void createOvers(){
        ParallaxImage overRight = new ParallaxImage(AssetsHandler.getTextureAtlas("gfx/hidef/davinci/basement_elements.atlas").findRegion("basement_overright"), 2f, 1f);
        // Placed at twice the stage width minus half the stage width, minus the image width, minus
        // 150; the result depends on getStageWidth, so this must run after createBackground.
        overRight.setPosition(getStageWidth() * 2 - getWidth() / 2 - overRight.getWidth() - 150f, 0f);
        overRight.setTouchable(Touchable.disabled);
        Group overGroup = new Group();
        overGroup.addActor(overRight);
        addActor(overGroup);
    }

    private void createTalkCallbacks(){
        // Runs for each spoken line; it first invokes the no-argument method named by eventName on
        // this stage, and since ClassReflection.getMethod finds only public methods, such targets
        // must be public. A failed lookup is only printed and the line still plays.
        mTalkCallback = new Callback<Line>() {
            @Override
            public void onCallback(final Line line) {
                if(line.eventName != null){
                    try {
                        ClassReflection.getMethod(BasementStage.class, line.eventName).invoke(BasementStage.this);
                    } catch (ReflectionException e) {
                        e.printStackTrace();
                    }
                }

                // A talkTime of 0 means no mouth animation; otherwise Kelvin talks on this stage
                // and Lise on the HUD, and any other actor gets none.
                if(line.talkTime != 0)
                {
                    if("kelvin".equals(line.actor))
                        mKidActor.talk(line.talkTime, line.flip);
                    else if("lise".equals(line.actor))
                        HUDStage.getInstance().talkLise(line.talkTime);
                }
            }
        };

        // Talking stops only when the next line belongs to someone else or there is none, so a run
        // of lines by one speaker keeps going without restarting; with kelvin, kelvin, lise,
        // Kelvin stops after his second line.
        mCancelTalkCallback = new Callback<PairLine>() {
            @Override
            public void onCallback(PairLine result) {
                 if("kelvin".equals(result.actualLine.actor)
                         && (result.nextLine == null || !"kelvin".equals(result.nextLine.actor)))
                 {
                     mKidActor.stopTalk();
                 }
                 else if("lise".equals(result.actualLine.actor)
                         && (result.nextLine == null || !"lise".equals(result.nextLine.actor))){
                     HUDStage.getInstance().stopTalkLise();
                 }
            }
        };
    }

    public void prepare() {
        // Turns Kelvin toward 1400, 425, the same point the red exit data uses.
        mKidActor.lookToSide(1400f, 425f, true);
    }

    @Override
    public void onShow(String prevStage, String nextStage) {
        super.onShow(prevStage, nextStage);

        AudioPlayer.getInstance().playMusic("mfx/davinci/basement_theme", 0.5f);

        // showStudio hands makeTransition a moveBy for this stage, so the root may come back
        // offset by (-gapX, -1363); resetting it keeps the basement on screen when returning.
        getRoot().setPosition(0, 0);

        mPointerState = PointerState.ENABLED;

        // The facing point depends on where Kelvin came from; any other previous stage leaves him
        // as he is.
        if ("davinci.village".equals(prevStage))
            mKidActor.lookToSide(400f, 430f, true);
        else if("davinci.studio".equals(prevStage))
            mKidActor.lookToSide(1400f, 425f, true);

        // The corpse intro runs on each visit until the kelvin.lise.corpse dialog is recorded.
        if(!GameProgress.findDialog("kelvin.lise.corpse"))
            showCorpseCommunication();

        // Coming from the studio, the ambience is still playing because onHide did not stop it
        // when leaving for the studio.
        if(!"davinci.studio".equals(prevStage))
            AudioPlayer.getInstance().playMusic("mfx/amb_general", AudioPlayer.MFXType.AMBIENCE, 0.5f);
    }

    @Override
    public void onHide(String nextStage) {
        super.onHide(nextStage);

        AudioPlayer.getInstance().pauseMusic("mfx/davinci/basement_theme", 0.5f);

        // Leaving for the studio undoes getIntoHole: normal walk name, red pixels blocked again
        // and Kelvin back in zgroup, ready for the next visit.
        if("davinci.studio".equals(nextStage)){
            mKidActor.resetWalkName();
            getPathsMap().addBlockColor(Color.RED);
            ((Group) getRoot().findActor("zgroup")).addActor(mKidActor);
        } else{
            AudioPlayer.getInstance().stopMusic("mfx/amb_general", 0.5f);
        }
    }

    @Override
    public void eventExitZone(ColorZone zone) {
        super.eventExitZone(zone);

        // A single tap on the red zone plays the crawl through the hole, while a double tap goes
        // straight to the studio.
        if(zone == ColorZone.RED)
            getIntoHole();
        else if(zone == ColorZone.BLUE)
            StageManager.getInstance().changeToStageFade("davinci.village");
    }

    @Override
    public void eventExitZoneDoubleTap(ColorZone zone) {
        super.eventExitZoneDoubleTap(zone);

        if(zone == ColorZone.RED){
            StageManager.getInstance().changeToStageFade("davinci.studio");
        } else if (zone == ColorZone.BLUE) {
            StageManager.getInstance().changeToStageFade("davinci.village");
        }
    }

    @Override
    public void eventHit(Actor actor) {
        super.eventHit(actor);

        // Taps are matched by actor name; an actor whose name is not listed gets only the base
        // handling.
        if(CART_KEY.equals(actor.getName()))
            hitCart();
        else if(CORPSE_KEY.equals(actor.getName()))
            hitCorpse();
        else if(SECRET_BOOK_KEY.equals(actor.getName()))
            hitSecretBook();
        else if(BOOKS_KEY.equals(actor.getName()))
            hitBooks();
        else if(DIAGRAMS_KEY.equals(actor.getName()))
            hitDiagrams();
        else if(BOTTLEEYE_KEY.equals(actor.getName()))
            startTalking("hit.bottleeye");
    }

    @Override
    public void eventUse(Actor useActor, Actor itemActor) {
        super.eventUse(useActor, itemActor);

        stageEventUse(useActor, itemActor);
    }

    private void hitCart(){
        startTalking("hit.basement.cart");
    }

    private void hitCorpse(){
        startTalkingRnd("hit.corpse", 2);
    }

    private void hitSecretBook(){
        startTalking("hit.secretbook");
    }

    private void hitBooks(){
        startTalking("hit.books");
    }

    private void hitDiagrams(){
        startTalking("hit.bodydiagrams");
    }

    public void openPassageway(){
        // The secret book is only hidden here, whereas a construction after the event is saved
        // removes it.
        getRoot().findActor(SECRET_BOOK_KEY).setVisible(false);

        mExitData.put(ColorZone.RED, new ZoneData("stage.studio", new Vector2(1400f, 425f), "walk_left"));

        mPointerState = PointerState.HIDDEN;

        mKidActor.setSideAnimation("touch", true, new Callback<String>() {
            @Override
            public void onCallback(String result) {
                // At the interaction frame the shelf slides 180 left over 2 seconds with a swing
                // curve, the same offset createBackElements applies directly.
                if("interaction".equals(result)){
                    getRoot().findActor(DIAGRAMS_KEY).setVisible(false);

                    AudioPlayer.getInstance().playSound("sfx/davinci/shelf-slide");
                    getRoot().findActor(SHELF_KEY).addAction(Actions.moveBy(-180f, 0, 2f, Interpolation.swing));
                } else if("complete".equals(result)){
                    // The event is saved only on complete, so if the animation never completes,
                    // the next construction shows the shelf in its old place.
                    GameProgress.saveEvent("find_passageway");
                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

    private void getIntoHole(){
        // The pointer is not re-enabled on this path; onShow sets it back to ENABLED on the next
        // visit.
        mPointerState = PointerState.HIDDEN;

        // Lifting the red block lets Kelvin walk to 1075, 700, and findActor on the root returns
        // the passagewaygroup from createPassagewayGroup, the first child with that name, so he is
        // drawn behind the shelf and hole overlay.
        getPathsMap().removeBlockColor(Color.RED);
        ((Group) getRoot().findActor(PASSAGEWAYGROUP_KEY)).addActor(mKidActor);

        // The duck-walk name stays in effect until onHide calls resetWalkName.
        mKidActor.setWalkName("duck-walk");
        mKidActor.setSideAnimation("duck", false, new Callback<String>() {
            @Override
            public void onCallback(String result) {
                if("complete".equals(result))
                    moveIntoHole();
            }
        });
    }

    public void moveIntoHole(){
        // postRunnable runs the walk on a later frame instead of inside the animation callback.
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                moveKelvinTo(1075f, 700f, new Callback<Void>() {
                    @Override
                    public void onCallback(Void result) {
                        showStudio();
                    }
                });
            }
        });
    }

    public void showStudio(){
        float cw = getCamera().viewportWidth / 2f;
        // With a viewport of 1920 (cw 960), a stage 3000 wide and the camera at 1500, the target
        // 490 clamps to 960 and the camera to 1500, so gapX is -540.
        float gapX = MathUtils.clamp(490f, cw, getStageWidth() - cw) - MathUtils.clamp(getCamera().position.x, cw, getStageWidth() - cw);

        GameStage dest = StageManager.getInstance().getStage("davinci.studio");
        // The studio root starts at (gapX, 1363) and both stages move by (-gapX, -1363) over 3
        // seconds, so the studio ends at the origin; the cast needs that stage to be a
        // StudioStage.
        dest.getRoot().setPosition(gapX, 1363f);
        ((StudioStage)dest).prepare();

        StageManager.getInstance().makeTransition(this, Actions.moveBy(-gapX, -1363f, 3f),
                dest, Actions.moveBy(-gapX, -1363f, 3f));
    }

    public void showCorpseCommunication(){
        // The pointer stays hidden through the bracer animation; on complete Lise appears 300 from
        // the HUD's right edge and 100 up, and then the dialog starts.
        mPointerState = PointerState.HIDDEN;

        mKidActor.talkOnBracer(new Callback<String>() {
            @Override
            public void onCallback(String result) {
                if("complete".equals(result)){
                    HUDStage hudStage = HUDStage.getInstance();
                    hudStage.turnOnLise(hudStage.getWidth() - 300f, 100f);

                    startTalking("kelvin.lise.corpse");

                    mPointerState = PointerState.ENABLED;
                }
            }
        });
    }

}
