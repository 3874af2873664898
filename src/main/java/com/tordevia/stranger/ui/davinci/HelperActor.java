package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.model.UserData;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.stages.davinci.VillageStage;
import com.tordevia.stranger.util.AssetsHandler;

/**
 * Da Vinci's helper behind the basement door, with the cart he takes in and out. Both skeletons
 * move on their own inside the group; the cart he leaves out stands in the group's parent, where
 * taps reach it while the helper takes none.
 */
public class HelperActor extends Group implements Disposable {
    private SpineActor mCurrent;
    private SpineActor mCart;

    // Local x of each spot; the group's left edge is at 1150, so the cart rests at world x 900
    private static final float HELPER_HOME_X = 100;
    private static final float HELPER_CART_X = -100;
    private static final float CART_HOME_X = -50;
    private static final float CART_REST_X = -250;

    public HelperActor() {
        TextureAtlas stateAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/helper.atlas");
        TextureAtlas cartAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/cart.atlas");
        setSize(200, 400);
        // Behind the basement door, which hides him while it is closed.
        setPosition(1250, 405, Align.bottom);

        mCart = new SpineActor("spine/davinci/cart.skel", "static-empty", 0.5f, true, cartAtlas);
        mCart.setX(CART_HOME_X);
        mCart.setVisible(false);
        // Named as the village's cart hotspot, at the cart's size and with a walk target beside it
        mCart.setName(VillageStage.CART_KEY);
        mCart.setSize(260, 130);
        UserData userData = new UserData();
        userData.addHitDestiny("hit", new Vector2(1080, 400));
        userData.hotspotOffset.set(0, 65);
        mCart.setUserObject(userData);
        addActor(mCart);

        mCurrent = new SpineActor("spine/davinci/helper.skel", "idle", 0.5f, true, stateAtlas);
        mCurrent.setX(HELPER_HOME_X);
        addActor(mCurrent);
    }

    /**
     * The empty cart he left out, as after getOutEmptyCart.
     */
    public void createCartOnStage() {
        mCart.setAnimation("static-empty", true);
        mCart.setVisible(true);
        standCartOut();
    }

    private void standCartOut() {
        mCart.setPosition(getX() + CART_REST_X, getY());
        getParent().addActorBefore(this, mCart);
    }

    public void checkPasswordWrong() {
        mCurrent.setAnimation("check-wrong", false);
        mCurrent.addAnimation("idle", true, 0);
    }

    public void checkPassword() {
        mCurrent.setAnimation("check-ok", false);
        mCurrent.addAnimation("idle", true, 0);
    }

    /**
     * Pushes the empty cart out in 2 s and walks back in 2 s, within the 7 s the door is open.
     */
    public void getOutEmptyCart() {
        mCart.setX(CART_HOME_X);
        mCart.setAnimation("static-empty", true);
        mCart.setVisible(true);
        mCart.addAction(Actions.sequence(
                Actions.moveTo(CART_REST_X, 0, 2f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        standCartOut();
                    }
                })));

        mCurrent.setAnimation("push-cart", true);
        mCurrent.addAction(Actions.sequence(
                Actions.moveTo(HELPER_CART_X, 0, 2f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        mCurrent.setFlipX(true);
                        mCurrent.setAnimation("walk", true);
                    }
                }),
                Actions.moveTo(HELPER_HOME_X, 0, 2f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        mCurrent.setFlipX(false);
                        mCurrent.setAnimation("idle", true);
                    }
                })));
    }

    /**
     * The helper at home and the empty cart out, whatever was playing.
     */
    public void resetHelper() {
        mCurrent.clearActions();
        mCart.clearActions();
        mCurrent.setPosition(HELPER_HOME_X, 0);
        mCurrent.setFlipX(false);
        mCurrent.setAnimation("idle", true);
        createCartOnStage();
    }

    /**
     * Fetches the cart with Kelvin hidden in it: onLoaded runs when he reaches the cart (2 s),
     * then he pulls it in (2 s).
     */
    public void getInKelvin(Runnable onLoaded) {
        fetchCart("static-kelvin", onLoaded);
    }

    /**
     * Fetches the cart the deliverman left; DelivermanActor removes its own cart at this moment,
     * 16 s after leaveCart.
     */
    public void getInDeadCart() {
        mCart.setAnimation("static-dead", true);
        mCart.setVisible(true);
        fetchCart("static-dead", null);
    }

    private void fetchCart(final String cartAnimation, final Runnable onLoaded) {
        addActorAt(0, mCart);
        mCart.setPosition(CART_REST_X, 0);
        mCurrent.setFlipX(false);
        mCurrent.setAnimation("walk", true);
        mCurrent.addAction(Actions.sequence(
                Actions.moveTo(HELPER_CART_X, 0, 2f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        mCart.setAnimation(cartAnimation, true);
                        if (onLoaded != null) {
                            onLoaded.run();
                        }
                        mCurrent.setAnimation("pull-cart", true);
                        mCart.addAction(Actions.moveTo(CART_HOME_X, 0, 2f));
                    }
                }),
                Actions.moveTo(HELPER_HOME_X, 0, 2f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        mCart.setVisible(false);
                        mCurrent.setAnimation("idle", true);
                    }
                })));
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
        mCart.dispose();
    }
}
