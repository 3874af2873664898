/*
 * Image clipped by a scissor box at full screen height that ends at the screen x matching 120
 * stage units short of the stage's right edge, so nothing is drawn to the right of that point.
 */
package com.tordevia.stranger.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.HdpiUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class MaskedImage extends Image {

    public MaskedImage(TextureRegion region) {
        super(region);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Ending the batch flushes earlier sprites so they are not clipped; the second end below
        // flushes this image while the scissor is on.
        batch.end();

        Vector2 size = getStage().stageToScreenCoordinates(new Vector2(getStage().getWidth() - 120, 0));

        Gdx.gl20.glEnable(GL20.GL_SCISSOR_TEST);
        HdpiUtils.glScissor(
                0,
                0,
                (int) size.x,
                Gdx.graphics.getHeight()

        );

        batch.begin();
        super.draw(batch, parentAlpha);
        batch.end();
        Gdx.gl20.glDisable(GL20.GL_SCISSOR_TEST);

        batch.begin();
    }
}
