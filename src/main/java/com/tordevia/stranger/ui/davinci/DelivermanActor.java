package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

/**
 * Brings the dead cart to the basement door. The group sits on the cart; the deliverman pushes it
 * from its right.
 */
public class DelivermanActor extends Group implements Disposable {
    private SpineActor mCurrent;
    private SpineActor mCart;

    public DelivermanActor() {
        TextureAtlas stateAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/deliverman.atlas");
        TextureAtlas cartAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/cart.atlas");
        // Off the right of the view while Kelvin hides at the tent.
        setPosition(2300, 405);

        mCart = new SpineActor("spine/davinci/cart.skel", "static-dead", 0.5f, true, cartAtlas);
        addActor(mCart);

        mCurrent = new SpineActor("spine/davinci/deliverman.skel", "push-cart", 0.5f, true, stateAtlas);
        mCurrent.setX(150);
        addActor(mCurrent);
    }

    /**
     * Pushes the cart to where HelperActor keeps it (world x 900) in 7 s, lets go and walks back
     * out to the right. At 16 s, when the stage has the helper fetch the cart, the actor removes
     * itself.
     */
    public void leaveCart() {
        addAction(Actions.sequence(
                Actions.moveTo(900, 405, 7f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        mCurrent.setAnimation("leave-cart", false);
                        mCurrent.addAction(Actions.sequence(
                                Actions.delay(1f),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCurrent.setFlipX(true);
                                        mCurrent.setAnimation("walk", true);
                                    }
                                }),
                                Actions.moveBy(1600, 0, 7f)));
                    }
                }),
                Actions.delay(9f),
                Actions.removeActor()));
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
        mCart.dispose();
    }
}
