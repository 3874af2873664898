package com.tordevia.stranger.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Filled rectangle painted in the actor colour, so colour and fade actions tint it; being a plain
 * actor it is hit inside its bounds.
 */
public class OverlayerActor extends Actor {

    private static Texture sPixel;

    public OverlayerActor(float x, float y, float width, float height, Color color) {
        if (sPixel == null) {
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(Color.WHITE);
            pixmap.fill();
            sPixel = new Texture(pixmap);
            pixmap.dispose();
        }
        setBounds(x, y, width, height);
        setColor(color);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        batch.draw(sPixel, getX(), getY(), getWidth(), getHeight());
        batch.setColor(Color.WHITE);
    }
}
