/*
 * Animates the Venus plant: an idle-1, idle-2, idle-3 cycle plus one-shot biting, eating and mouth
 * animations that the scene triggers. The cycle restarts when idle-3, bite-short or chew-puke
 * completes. Skeleton sound events map to plant sound effects. Once the "use_pepper" event exists,
 * every animation method except eatPepper also clears the "stripe" slot's attachment. Hit testing
 * answers only where the skeleton itself is hit.
 */
package com.tordevia.stranger.ui.davinci;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;

public class VenusActor extends Group implements Disposable {

    public SpineActor mCurrent;

    public VenusActor() {
        TextureAtlas plantAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/davinci/venus.atlas");
        // No size is set, so the group's x stays at 1220 and the skeleton sits at its origin.
        setPosition(1220, 330, Align.bottom);

        mCurrent = new SpineActor("spine/davinci/venus.skel", "idle-1", 0.5f, true, plantAtlas);
        addActor(mCurrent);

        // Replaces the constructor's idle-1 loop with the three-part cycle before the listener is
        // attached.
        doIdle();

        mCurrent.addListener(new Callback<String>() {
            @Override
            public void onCallback(String event) {
                if ("sound-bite-short".equals(event) || "sound-bite-large".equals(event)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/plant-bite");
                } else if ("sound-belch".equals(event)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/plant-belch");
                } else if ("sound-puke".equals(event)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/plant-puke");
                } else if ("sound-growl".equals(event)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/plant-growl");
                } else if ("sound-sleep".equals(event)) {
                    AudioPlayer.getInstance().playSound("sfx/davinci/plant-sleep");
                }

                // This check runs for every event, after the sound mapping. chew-puke ends
                // eatPepper back in idle, while eatMeat2 ends in the sleeping loop, which is not
                // listed, so the plant stays asleep.
                String curAnim = mCurrent.getAnimationName();
                if (("idle-3".equals(curAnim) || "bite-short".equals(curAnim) || "chew-puke".equals(curAnim))
                        && "complete".equals(event)) {
                    doIdle();
                }
            }
        });

    }

    private void removeStripe() {
        if (GameProgress.findEvent("use_pepper")) {
            // A null attachment leaves the stripe slot with nothing drawn.
            mCurrent.findSlot("stripe").setAttachment(null);
        }
    }

    public void doIdle() {

        mCurrent.setAnimation("idle-1", false);
        mCurrent.addAnimation("idle-2", false, 0);
        mCurrent.addAnimation("idle-3", false, 0);

        removeStripe();
    }

    public void biteShort() {
        mCurrent.setAnimation("bite-short", false);
        removeStripe();
    }

    public void eatPepper(final Callback<String> callback) {
        // The caller's callback receives the events of this call.
        mCurrent.setAnimation("bite-large", false, callback);
        mCurrent.addAnimation("chew-puke", false, 0);
    }

    public void eatMeat1() {
        mCurrent.setAnimation("eat-meat", false);
        removeStripe();
    }

    public void eatMeat2() {
        mCurrent.setAnimation("eat-meat-2", false);
        mCurrent.addAnimation("chew-sleep", false, 0);
        mCurrent.addAnimation("sleeping", true, 0);

        removeStripe();
    }

    public void staySleeping() {
        mCurrent.setAnimation("sleeping", true);
        removeStripe();
    }

    public void openMouth() {
        mCurrent.setAnimation("mouth-open", false);
        removeStripe();
    }

    public void closeMouth() {
        mCurrent.setAnimation("mouth-close", false);
        removeStripe();
    }

    // Hits only where the spine skeleton itself is hit
    @Override
    public Actor hit(float x, float y, boolean touchable) {
        // When touchable is false the Touchable setting is ignored, and only the skeleton test
        // below decides.
        if (touchable && getTouchable() != Touchable.enabled) return null;

        // Converts the parent's coordinates into the skeleton's local space before testing it.
        Vector2 localCoord = mCurrent.parentToLocalCoordinates(new Vector2(x, y));
        if (mCurrent.hit(localCoord.x, localCoord.y, touchable) != null) {
            // Returns the group rather than the skeleton, so the group's listeners receive the
            // touch.
            return this;
        } else {
            return null;
        }
    }

    @Override
    public void dispose() {
        mCurrent.dispose();
    }
}
