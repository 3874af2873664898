/*
 * Builds and runs the game's heads-up overlay as a lazily created singleton stage. It holds a
 * pause button on mobile, a sliding backpack panel of inventory icons, a hidden magnifier hotspot
 * and a feedback label, plus short-lived effects such as letterbox bars, titles, flashes, a
 * notification bar and fade screens. Backpack changes arrive through the listener set in the
 * constructor and rebuild the icon table. Icon clicks then either select an item or pass it to the
 * current GameStage to combine with another. Selection state (mItemSelected) and panel state
 * (mBackpackOpen) are shared by click, keyboard and magnifier paths, and children are found again
 * by the names given in the constructor.
 */
package com.tordevia.stranger.stages;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.ui.LiseActor;
import com.tordevia.stranger.ui.MaskedImage;
import com.tordevia.stranger.ui.OverlayerActor;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.DialogsManager;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.LanguagesManager;
import com.tordevia.stranger.util.StageManager;
import com.tordevia.stranger.util.Tools;

public class HUDStage extends Stage {
    /**
     * Actor names resolved later with findActor; the PAUSE actor exists only on mobile, so lookups
     * of it can return null.
     */
    public static String PAUSE_KEY = "PAUSE";
    public static String BACKPACK_KEY = "BACKPACK";
    public static String MAG_KEY = "MAGNIFY";

    /**
     * Name of the inventory Table inside the panel; updateBackpack and openBackpack find it by
     * this name.
     */
    private static final String HUD_TABLE_KEY = "hud_table";
    /**
     * Name of the group that slides in and out when the backpack opens or closes.
     */
    private static final String HUD_PANEL_KEY = "hud_panel";
    /**
     * Set by getInstance and reset to null in dispose, so the next getInstance builds a fresh
     * stage.
     */
    private static HUDStage instance;
    private Group mBackpackGroup;

    private Label mFeedLabel;

    /**
     * Starts fully transparent and only becomes visible while updateBackpack blinks it.
     */
    private Image mBackpackGlow;
    public SpineActor mBackpackActor;
    private LiseActor mLiseActor;
    /**
     * True while the panel is slid out; open and close check it first, so repeated calls do
     * nothing.
     */
    public boolean mBackpackOpen;
    /**
     * Inventory image currently picked, or null when none; set by selectItem and cleared by
     * deselectItem.
     */
    public Image mItemSelected;

    /**
     * One listener shared by every inventory icon. With nothing selected, a click selects the
     * icon. With an item already selected, the click combines the selected item (source) with the
     * clicked icon (target).
     */
    private ClickListener mItemClickListener = new ClickListener() {
        @Override
        public void clicked(final InputEvent event, final float x, final float y) {
            // Clicks are ignored while the current game stage reports itself as not touchable.
            if (StageManager.getInstance().getCurrentStage().isTouchable()) {
                Actor elem = event.getTarget();
                if ( mItemSelected == null) selectItem( elem);
                else combineElements(mItemSelected, elem);
            }
        }
    };

    /**
     * Also shared by all icons; dragging does not move anything, and starting a drag only shows
     * the DRAG hint bar.
     */
    private DragListener mItemDragListener = new DragListener() {
        public void dragStart(InputEvent event, float x, float y,
                int pointer) {
            showNotiBar( NotiBarType.DRAG );
        }
    };

    public HUDStage() {
        // Height is fixed at the baseline, and width may extend up to MAX_WIDTH. The getWidth and
        // getHeight values used below are the viewport's world size at construction time.
        super( new ExtendViewport( Tools.BASELINE_WIDTH,
                                   Tools.BASELINE_HEIGHT,
                                   Tools.MAX_WIDTH,
                                   Tools.BASELINE_HEIGHT
        ));

        // A drag only starts once the pointer moves more than 100 units from where it went down,
        // so a slightly shaky click still counts as a click.
        mItemDragListener.setTapSquareSize(100);

        TextureAtlas atlas = AssetsHandler.getTextureAtlas( "gfx/hidef/hud.atlas" );

        // The pause button is built only on mobile; desktop relies on other input for the exit
        // modal.
        if (Tools.isMobile()) {
            Image pause = new Image( atlas.findRegion(  "hud_pause"  ));
            pause.setName( PAUSE_KEY );
            // Top-left corner with a 50-unit margin: y = stage height - image height - 50.
            pause.setPosition( 50, getHeight() - pause.getHeight() - 50 );

            pause.addListener(new ClickListener(){
                public void clicked(final InputEvent event, final float x, final float y) {
                    ModalStage.getInstance().showExitModal();
                }
            });
            addActor( pause );
        }

        // Backpack group
        mBackpackGroup = new Group();
        // Added before the feedback label and all later effects, so those draw on top of the
        // backpack.
        addActor( mBackpackGroup );

        // Panel image
        MaskedImage panelImage = new MaskedImage( atlas.findRegion(  "hud_panel"  ));

        // Panel table
        Table panelTable = new Table();
        // Offset inside the panel group so the icons sit over the panel image.
        panelTable.setPosition( 75, 30 );
        panelTable.setName( HUD_TABLE_KEY );

        // Panel group
        Group panelGroup = new Group();
        panelGroup.setName( HUD_PANEL_KEY );
        // The panel starts non-touchable at x = width - 120, so only its first 120 units fall
        // inside the stage width. openBackpack slides it left and enables touch only after the
        // slide ends.
        panelGroup.setTouchable( Touchable.disabled );
        panelGroup.setPosition( getWidth() - 120, getHeight() - panelImage.getHeight() - 35 );
        panelGroup.addActor( panelImage );
        panelGroup.addActor( panelTable );
        mBackpackGroup.addActor( panelGroup );

        // Panel glow
        mBackpackGlow = new Image( atlas.findRegion(  "backpack-glow"  ));
        mBackpackGlow.setPosition( getWidth() - 220, getHeight() - 240 );
        // Alpha 0 keeps the glow invisible until an item is added.
        mBackpackGlow.setColor( 1, 1, 1, 0 );
        mBackpackGroup.addActor( mBackpackGlow );

        // Backpack Spine
        mBackpackActor= new SpineActor( "spine/backpack.skel", "pack-close-static", 0.4f, false, new TextureAtlas[]{ atlas } );
        mBackpackActor.setName( BACKPACK_KEY );
        // Mouse or touch toggle, gated only by the game stage being touchable; the keyboard toggle
        // has stricter checks.
        mBackpackActor.addListener(new ClickListener() {
            public void clicked(final InputEvent event, final float x, final float y) {
                if (StageManager.getInstance().getCurrentStage().isTouchable()) {
                    if (!mBackpackOpen) openBackpack();
                    else closeBackpack();
                }
            }
        });

        mBackpackActor.setPosition( getWidth() - 125, getHeight() - 205 );
        mBackpackActor.setSize( 200, 200 );
        mBackpackGroup.addActor( mBackpackActor );

        // Magnifier Cursor
        Actor magnify = new Actor();
        magnify.setName( MAG_KEY );
        magnify.addListener(new ClickListener() {
            public void clicked(final InputEvent event, final float x, final float y) {
                // Acts only when pointer input is enabled and an item is selected. "flyer" and the
                // three recipe names switch to a dedicated stage and deselect while closing the
                // backpack. Any other item, e.g. "key", makes the game stage speak line "desc.key"
                // and keeps it selected.
                if ( ( GameStage.mPointerState == PointerState.ENABLED ) && ( mItemSelected != null ) ) {
                    String name = mItemSelected.getName();
                    if ( "flyer".equals( name )) {
                        StageManager.getInstance().changeToStageFade( "beethoven.flyer" );
                        deselectItem(true);
                    }
                    else if (( "recipe".equals( name ) ) || ( "plans-recipe".equals( name ) ) || ( "recipe-certified".equals( name )) ) {
                        StageManager.getInstance().changeToStageFade( "davinci.recipe" );
                        deselectItem(true);
                    }
                    else {
                        GameStage  game = StageManager.getInstance().getCurrentStage();
                        game.cancelWalk();
                        game.startTalking( "desc." + name );
                    }
                    // The hint text is cleared on every branch.
                    cleanFeedLabel();
                }
            }
        });
        magnify.setBounds( getWidth() - 190, getHeight() - 280, 120, 75 );
        magnify.setTouchable( Touchable.disabled );
        mBackpackGroup.addActor( magnify );

        // Each change in Backpack contents calls updateBackpack; addedItem true also triggers the
        // glow blink.
        Backpack.getInstance().setListener(new Backpack.BackpackListener() {
            public void update(boolean addedItem ) {
                updateBackpack(addedItem);
            }
        });

        // Starts empty; being non-touchable lets clicks reach the actors beneath it.
        mFeedLabel = DialogsManager.getInstance().getLabel( "", DialogsManager.ColorWhite, 12 );
        mFeedLabel.setTouchable( Touchable.disabled );
        mFeedLabel.setBounds( 100, 50, 1000, 100 );
        addActor( mFeedLabel );

        // Lise
        mLiseActor = new LiseActor();

    }

    /**
     * Creates the stage on first use; later calls return the same object until dispose clears it.
     */
    public static HUDStage getInstance() {
        if( instance == null ) instance = new HUDStage();
        return instance;
    }

    // =============================================================================================
    // BACKPACK
    // =============================================================================================

    public void updateBackpack( boolean addedItem ) {
        // The atlas depends on the current character, so every backpack element name must exist as
        // a region in that character's inventory atlas.
        TextureAtlas atlas = AssetsHandler.getTextureAtlas( "gfx/hidef/" + GameProgress.character.atlasInventory );

        if ( addedItem ) {
            // Two blinks: 0.5 s in, 0.5 s out, a 0.25 s pause, then in and out again, 2.25 s in
            // all.
            mBackpackGlow.addAction(
                sequence(
                    fadeIn( 0.5f ),
                    fadeOut( 0.5f ),
                    delay( 0.25f ),
                    fadeIn( 0.5f ),
                    fadeOut( 0.5f )
                )
            );
        }

        // Rebuild the inventory Table
        Actor actor = getRoot().findActor( HUD_TABLE_KEY );
        // Returns quietly if the table cannot be found, leaving the inventory unchanged.
        if ( actor == null ) return;
        Table  inventoryTable = (Table) actor;
        // Removes all old icons; every icon below is freshly built from the current element list.
        inventoryTable.clear();

        // Each element becomes one icon named after it, with both shared listeners and 25 units of
        // right padding. For example, elements [flyer, key] give two icons in that order.
        for ( String element : Backpack.getInstance().getElements()) {
            MaskedImage image = new MaskedImage( atlas.findRegion( element ));
            image.setName( element );
            image.addListener( mItemClickListener );
            image.addListener( mItemDragListener );
            inventoryTable.add( image ).pad(0, 0, 0, 25);
        }
        // Sizes the table to its icons; openBackpack reads this width to decide how far to slide
        // the panel.
        inventoryTable.pack();
    }

    // =============================================================================================
    // COMBINE
    // =============================================================================================

    public void combineElements( Actor source, Actor target ) {
        // Stops any walk before the game stage handles the combination. It then deselects without
        // closing the backpack, so the player can keep using the inventory.
        GameStage game = StageManager.getInstance().getCurrentStage();
        game.cancelWalk();
        game.combineElements( source, target );
        deselectItem( false );
        cleanFeedLabel();
    }

    // =============================================================================================
    // TOOLS
    // =============================================================================================

    @Override
    public boolean keyDown(final int keyCode) {
        if ( keyCode == Input.Keys.I )  {
            toggleBakpack();
        }
        return super.keyDown(keyCode);
    }

    /**
     * Starts with two black 100-unit bars already covering the top and bottom edges. After the
     * delay they slide 100 units outward over 1 s, and the pause button and backpack stay hidden
     * until then.
     */
    public void showLetterbox( float delay ) {
        // Final so the runnable below can reach it; it is null on desktop, hence the checks.
        final Image pauseImage = (Image) getRoot().findActor( PAUSE_KEY );
        if ( pauseImage != null ) pauseImage.setVisible( false );
        mBackpackActor.setVisible(false);

        OverlayerActor top = new OverlayerActor( 0, getHeight() - 100, getWidth(), 100, Color.BLACK );
        top.addAction(
            sequence(
                delay( delay ),
                moveBy( 0, 100, 1 )
            )
        );
        addActor( top );

        OverlayerActor bottom = new OverlayerActor( 0, 0, getWidth(), 100, Color.BLACK );
        // Both bars share the same timing, so restoring the controls from the bottom bar's
        // sequence happens when both have finished moving.
        bottom.addAction(
            sequence(
                delay( delay ),
                moveBy(0, -100, 1),
                run( new Runnable() {
                    public void run() {
                        if ( pauseImage != null ) pauseImage.setVisible( true );
                        mBackpackActor.setVisible( true );
                    }
                })
            )
        );
        addActor( bottom );
    }

    /**
     * Places the title with its right edge 50 units from the stage edge, at y = 110. With inTime 2
     * and outTime 3 it fades in from 2 s to 3 s, holds until 6 s, fades out by 7 s and then
     * removes itself.
     */
    public void showTitle( String content, float inTime, float outTime ) {
        LabelStyle style = new LabelStyle( AssetsHandler.getBitmapFont("fnt/helvetica_bold.fnt"), Color.WHITE );
        Label label = new Label( content, style );
        label.setPosition( getWidth() - label.getWidth() - 50, 110);
        label.setColor( 1, 1, 1, 0 );
        label.addAction(
            sequence(
                delay( inTime ),
                fadeIn( 1 ),
                delay( outTime ),
                fadeOut( 1 ),
                removeActor()
            )
        );
        addActor(label);
    }

    /**
     * White full-screen flash with two pulses. The callback runs at full white of the second
     * pulse, after 0.2 + 0.2 + 0.4 + 0.2 = 1.0 s, so a scene change is hidden. The overlay removes
     * itself at 1.2 s.
     */
    public void showBlinkFx(  Runnable onCallback ) {

        OverlayerActor overlay = new OverlayerActor( 0,0, getWidth(), getHeight(), Color.WHITE );
        overlay.setColor( 1, 1, 1, 0);
        overlay.addAction(
            sequence(
                    fadeIn( 0.2f ),
                    fadeOut( 0.2f ),
                    delay( 0.4f ),
                    fadeIn( 0.2f ),
                    run( onCallback )   ,
                    fadeOut( 0.2f ),
                    removeActor()
            )
        );
        addActor( overlay );

    }

    public void openBackpack() {
        if ( ! mBackpackOpen ) {
            mBackpackOpen = true;
            Table tb = (Table) getRoot().findActor( HUD_TABLE_KEY );
            // The panel slides at least 490 units. A 600-wide table sends it to x = width - 880,
            // while a 300-wide one uses 490 and sends it to width - 770.
            float width = ( tb.getWidth() > 490 ) ? tb.getWidth() : 490;

            Actor panel = getRoot().findActor( HUD_PANEL_KEY );
            // Clearing actions cancels a close slide still in progress, so the two moves never
            // fight.
            panel.clearActions();
            // Touch is enabled on the panel only after the move finishes, so icons cannot be
            // clicked mid-slide.
            panel.addAction(
                sequence(
                    moveTo( (getWidth() - width - 280), panel.getY(), 0.5f ),
                    Actions.addAction( touchable(Touchable.enabled), panel )
                )
            );

            // Plays the opening once, then loops the open idle queued after it with no extra
            // delay.
            mBackpackActor.setAnimation( "pack-open", false );
            mBackpackActor.addAnimation( "pack-open-static", true, 0 );
            AudioPlayer.getInstance().playSound( "sfx/backpack_open" );
        }
    }

    public void closeBackpack() {
        if ( mBackpackOpen ) {
            mBackpackOpen = false;

            Actor panel = getRoot().findActor( HUD_PANEL_KEY );
            // Touch is disabled at once, before the slide back to width - 120 begins.
            panel.setTouchable( Touchable.disabled );
            panel.clearActions();
            panel.addAction(
                moveTo((getWidth() - 120), panel.getY(), 0.5f )
            );

            mBackpackActor.setAnimation( "pack-close", false );
            mBackpackActor.addAnimation( "pack-close-static", true, 0 );
            AudioPlayer.getInstance().playSound( "sfx/backpack_close" );
        }
    }

    private void toggleBakpack()  {

            GameStage game = StageManager.getInstance().getCurrentStage();
            // The keyboard toggle requires pointer input enabled, no dialog line or option menu
            // shown, and a visible backpack group.
            if (( GameStage.mPointerState == PointerState.ENABLED ) && !game.isLineShown() && !game.isOptionShown() && mBackpackGroup.isVisible() ) {

                if ( mBackpackOpen )  closeBackpack();
                else openBackpack();

            }
    }

    // =============================================================================================
    // ITEMS
    // =============================================================================================

    public void selectItem( Actor elem ) {
        // Assumes elem is an Image from the inventory table, because of the cast below.
        TextureAtlas atlas = AssetsHandler.getTextureAtlas( "gfx/hidef/" + GameProgress.character.atlasInventory );
        GameStage game = StageManager.getInstance().getCurrentStage();

        // The kid actor becomes clickable only while an item is selected; deselectItem disables it
        // again.
        if ( game.getKid() != null ) game.getKid().setTouchable( Touchable.enabled );


        String name = elem.getName();
        mItemSelected = (Image) elem;
        // Swaps the icon to its highlighted region, named with a "-f" suffix, e.g. "key" becomes
        // "key-f".
        mItemSelected.setDrawable( new TextureRegionDrawable( atlas.findRegion( name + "-f" ) ) );

        getRoot().findActor( MAG_KEY ).setTouchable( Touchable.enabled );

        // The magnifier animation runs on track 1, apart from the backpack open and close
        // animations set without a track index.
        mBackpackActor.setAnimation( 1, "lupa-open", false );
        mBackpackActor.addAnimation( 1, "lupa-open-static", true, 0 );

        if ( Tools.isMobile() ) {
            LanguagesManager lang = LanguagesManager.getInstance();
            // On mobile the hint reads the "use_in" string filled with the item's localized "inv."
            // name and "...".
            setFeedLabel( lang.getString( "use_in",  lang.getString( "inv." + name ), "..." ));
        }
    }

    public void deselectItem( boolean closeToo ) {
        // When called with nothing selected, only the backpack close (if asked) and the kid's
        // touchability apply.
        TextureAtlas atlas = AssetsHandler.getTextureAtlas( "gfx/hidef/" + GameProgress.character.atlasInventory );
        if ( closeToo ) closeBackpack();

        GameStage game = StageManager.getInstance().getCurrentStage();
        if ( game.getKid() != null ) game.getKid().setTouchable( Touchable.disabled );


        if(  mItemSelected != null ) {
            // Restores the icon's normal region, named exactly after the item.
            mItemSelected.setDrawable( new TextureRegionDrawable( atlas.findRegion( mItemSelected.getName() ) ) );
            mItemSelected = null;

            getRoot().findActor( MAG_KEY ).setTouchable( Touchable.disabled );

            mBackpackActor.setAnimation( 1, "lupa-close", false );
            mBackpackActor.addAnimation( 1, "lupa-close-static", true, 0 );

            // Clears the cursor stage's label, which may still show a hint tied to the selected
            // item.
            CursorStage.getInstance().cleanLabel();
        }
    }

    public Image getItemSelected() {
        return mItemSelected;
    }


    // =============================================================================================
    // FEEDBACK LABEL
    // =============================================================================================

    public void setFeedLabel( String text ) {
        mFeedLabel.setText( text );
    }

    public void cleanFeedLabel() {
        setFeedLabel( "" );
    }

    /**
     * Visibility is separate from text, so hiding keeps the text for when the label is shown
     * again.
     */
    public void hideFeedLabel() {
        mFeedLabel.setVisible( false );
    }

    public void showFeedLabel() {
        mFeedLabel.setVisible( true );
    }

    // =============================================================================================
    // NOTIBAR
    // =============================================================================================

    public enum NotiBarType { HELP, DOUBLE_CLICK, DRAG, ACHIEVEMENT };

    public void showNotiBar( NotiBarType type ) {
        // Only one bar can exist at a time; calls made while one is showing are dropped.
        if ( getRoot().findActor( "notibar" ) == null ) {

            TextureAtlas atlas = AssetsHandler.getTextureAtlas( "gfx/hidef/hud.atlas" );
            String text = "";
            // The bar holds for 5 s by default, 2 s for DRAG. ACHIEVEMENT swaps the icon instead.
            float delay = 5;
            String iconName = "icon_info";

            Group group = new Group();
            group.setName( "notibar" );
            addActor( group );

            Image bar = new Image( atlas.findRegion( "notibar" ));
            // Centred horizontally and placed at y = stage height, just above the top edge, so it
            // starts out of view.
            bar.setPosition( ( getWidth() / 2 ) - (bar.getWidth() / 2), getHeight() );
            bar.setTouchable( Touchable.disabled );
            group.addActor( bar );

            if ( type == NotiBarType.HELP ) {
                text = LanguagesManager.getInstance().getString( "help_showhelp" );
            }
            else if ( type == NotiBarType.DOUBLE_CLICK ) {
                text = LanguagesManager.getInstance().getString( "help_doubleclick" );
            }
            else if ( type == NotiBarType.DRAG ) {
                text =  LanguagesManager.getInstance().getString( "help_drag" );
                delay = 2;
            }
            else if ( type == NotiBarType.ACHIEVEMENT ) {
                text  =  LanguagesManager.getInstance().getString( "achievement_unlocked" );
                iconName = "icon_achievement";
            }
            else {
                delay = 0;
            }


            Image icon = new Image( atlas.findRegion( iconName));
            // Icon and label are placed relative to the bar inside the same group, so they slide
            // with it.
            icon.setPosition( bar.getX()+ 80, bar.getY() + 30 );
            group.addActor( icon );

            Label label = DialogsManager.getInstance().getLabel( text, DialogsManager.ColorWhite, 12 );
            label.setTouchable( Touchable.disabled );
            label.setPosition( ( getWidth() / 2 ) - ( label.getWidth() / 2 ), bar.getY() + 30 );
            group.addActor( label );

            // Slides down by the bar's height over 0.5 s, holds, slides back up and removes the
            // whole group.
            group.addAction(
                sequence(
                    moveBy( 0, -bar.getHeight(), 0.5f ),
                    delay( delay ),
                    moveBy(0, bar.getHeight(), 0.5f ),
                    removeActor()
                )
            );

        }
    }

    // =============================================================================================
    // PUPUP MESSAGE
    // =============================================================================================

    public void showScreenMessage( String message, float time ) {
        final LabelStyle style = new LabelStyle( AssetsHandler.getBitmapFont( "fnt/yanone.fnt" ), Color.WHITE );
        Group group = new Group();

        // A full-screen overlay fades together with the centred label.
        OverlayerActor overlay = new OverlayerActor( 0, 0, getWidth(), getHeight(), Color.CLEAR );
        group.addActor( overlay );

        Label label = new Label( message, style );
        label.setPosition( getWidth() / 2, getHeight() / 2, Align.center );
        label.setColor( new Color( 1, 1, 1, 0 ) );
        group.addActor( label );

        overlay.addAction(
            sequence( fadeIn( 0.5f ), delay( time ), fadeOut( 0.5f ))
        );
        label.addAction(
            sequence( fadeIn( 0.5f ), delay( time ), fadeOut( 0.5f ))
        );

        // Removal at time + 1 matches the end of the 0.5 s fade-in, hold and 0.5 s fade-out.
        group.addAction(
            sequence( delay( time + 1 ), removeActor())
        );

        addActor( group );
    }

    public void showLoading( boolean hideLoadingMessage, float delay, float time, final Callback<Void> listener ) {

        LabelStyle style = new LabelStyle( AssetsHandler.getBitmapFont( "fnt/yanone.fnt" ), Color.WHITE );


        OverlayerActor screen = new OverlayerActor( 0, 0, getWidth(), getHeight(), Color.CLEAR );
        // The empty ClickListener makes the overlay the target for touches on it, so they do not
        // reach actors below during the transition.
        screen.addListener( new ClickListener() );

        // The callback runs when the screen is fully covered, after delay + time. With delay 0 and
        // time 0.5, it fires at 0.5 s and the overlay is removed at 1.0 s.
        screen.addAction(
            sequence(
                delay( delay ),
                fadeIn( time ),
                run( new Runnable() {
                    public void run() {
                        if ( listener != null ) {
                            listener.onCallback( null );
                        }
                    }
                } ),
                fadeOut( time ),
                removeActor()
            )
        );
        addActor( screen );

        // The "loading" text appears only on mobile. Its fade-in and fade-out take as long as the
        // screen's, so both are removed together.
        if ( Tools.isMobile() && !hideLoadingMessage ) {
            Label label = new Label( LanguagesManager.getInstance().getString( "loading" ), style );
            label.setPosition( getWidth() - label.getWidth() - 50, 10 );
            label.setColor( new Color( 1, 1, 1, 0 ) );
            label.addAction(
                sequence(
                    delay( delay ),
                    fadeIn( time ),
                    fadeOut( time ),
                    removeActor()
                )
            );
            addActor( label );
        }
    }

    /**
     * Same as the full form with no initial delay.
     */
    public void showLoading( boolean hideLoadingMessage, float time, final Callback<Void> listener  ) {
        showLoading( hideLoadingMessage, 0, time, listener );
    }

    /**
     * Same cover, callback and uncover as showLoading, without the loading text.
     */
    public void makeFadeScreen(  float delay, float time, final Callback<Void> listener ) {

        OverlayerActor screen = new OverlayerActor( 0, 0, getWidth(), getHeight(), Color.CLEAR );
        screen.addListener( new ClickListener() );

        screen.addAction(
            sequence(
                delay( delay ),
                fadeIn( time ),
                run( new Runnable() {   public void run() { if ( listener != null ) listener.onCallback( null ); } } ),
                fadeOut( time ),
                removeActor()
            )
        );
        addActor( screen );
    }
    public void makeFadeScreen( float time, final Callback<Void> listener ) {
        makeFadeScreen( 0, time, listener);
    }

    // =============================================================================================
    // BACKPACK VISIBILITY
    // =============================================================================================

    public void showBackpack() {
        mBackpackGroup.setVisible( true );
    }

    public void hideBackpack() {
        mBackpackGroup.setVisible( false );
    }

    public Rectangle getBackpackRect() {
        // The left edge is taken half a width left of the actor's x. The corner is converted with
        // stageToScreenCoordinates, whose screen y grows downward.
        Vector2 pos = new Vector2( mBackpackActor.getX() - (mBackpackActor.getWidth() / 2), mBackpackActor.getY() );
        stageToScreenCoordinates( pos );
        return new Rectangle( pos.x, pos.y,  mBackpackActor.getWidth(), mBackpackActor.getHeight() );
    }

    // =============================================================================================
    // LISE
    // =============================================================================================

    public void turnOnLise( float x, float y ) {
        mLiseActor.setPosition( x, y );
        mLiseActor.turnOn();
        // Adding an actor that already has a parent moves it to the end of this stage's children,
        // so Lise draws on top.
        addActor( mLiseActor );
    }

    public void turnOffLise() {
        mLiseActor.turnOff();
    }

    public void talkLise( float duration ) {
        mLiseActor.talk( duration );
    }

    public void stopTalkLise() {
        mLiseActor.stopTalk();
    }

    // =============================================================================================
    // DISPOSER
    // =============================================================================================

    @Override
    public void dispose() {
        // The singleton is cleared first so getInstance will build a new stage. Backpack contents
        // are emptied along with the actors' resources.
        instance = null;

        mBackpackActor.dispose();
        mLiseActor.dispose();
        Backpack.getInstance().clear();

        super.dispose();
    }
}
