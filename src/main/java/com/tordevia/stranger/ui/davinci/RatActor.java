/*
 * Animates a rat that walks its skeleton left or right inside a fixed group while the walk loop
 * plays, then settles back into idle-1. hideOnHole moves it 120 right and showOnHole 120 left.
 * Both do nothing once showOnJar has set trapOnJar, and nothing in the class clears that flag. The
 * moves are applied to the skeleton, not the group, so the group's own position stays fixed.
 */
package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;

public class RatActor extends Group implements Disposable {

    public SpineActor mCurrent;

    /**
     * Set only by showOnJar and never reset here, so the hole moves stop for good after it.
     */
    private boolean trapOnJar = false;

    public RatActor() {
        TextureAtlas ratAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/rat.atlas");
        setSize(180, 100);
        // Bottom-centre alignment gives the group x = 250 - 180 / 2 = 160.
        setPosition(250, 450, Align.bottom);
        mCurrent = new SpineActor("spine/davinci/rat.skel", "idle-1", 0.5f, true, ratAtlas);
        mCurrent.setX(getWidth() / 2);
        addActor(mCurrent);
    }

    public void hideOnHole() {

        if (!trapOnJar) {
            mCurrent.setAnimation("walk", true);
            // Nothing stops overlapping calls: two quick calls add two moveBy actions that run
            // together, so the skeleton moves 240.
            mCurrent.addAction(Actions.sequence(
                    Actions.moveBy(120, 0, 0.5f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after the 0.5 second move, switching walk back to idle.
                            mCurrent.setAnimation("idle-1", true);
                        }
                    })));
        }
    }

    public void showOnHole() {

        if (!trapOnJar) {
            mCurrent.setAnimation("walk", true);
            mCurrent.addAction(Actions.sequence(
                    Actions.moveBy(-120, 0, 0.5f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            mCurrent.setAnimation("idle-1", true);
                        }
                    })));
        }
    }

    public void showOnJar() {
        trapOnJar = true;

        mCurrent.setAnimation("walk", true);
        // Runs even when trapOnJar is already set, moving 95 left over 0.4 seconds each time.
        mCurrent.addAction(Actions.sequence(
                Actions.moveBy(-95, 0, 0.4f),
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        mCurrent.setAnimation("idle-1", true);
                    }
                })));
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
