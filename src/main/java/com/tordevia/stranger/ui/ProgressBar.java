/*
 * Shows loading progress by posing a Spine skeleton with a single animation, using the progress as
 * animation time, and clips the drawing to the skeleton's bounding polygons through the depth
 * buffer. act updates bounds and world transform, then applies the pose. draw leaves the stage
 * batch, sets the root bone scale and skeleton position from this actor, writes the mask, draws
 * the mesh with its own PolygonSpriteBatch, and restarts the stage batch. dispose frees the two
 * renderers it creates.
 */
package com.tordevia.stranger.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.EarClippingTriangulator;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.ShortArray;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBinary;
import com.esotericsoftware.spine.SkeletonBounds;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonMeshRenderer;
import com.tordevia.stranger.util.MultiAtlasAttachmentLoader;

public class ProgressBar extends Actor implements Disposable {

    private PolygonSpriteBatch mPolygonBatch = new PolygonSpriteBatch();

    private Animation mLoadingAnimation;

    private float mProgress = 0;

    private ShapeRenderer mShapeRenderer = new ShapeRenderer();

    private Skeleton mSkeleton;

    private SkeletonBounds mSkeletonBounds = new SkeletonBounds();

    private SkeletonMeshRenderer mSkeletonRenderer = new SkeletonMeshRenderer();

    public ProgressBar(String internalPath, String animation, float scale, TextureAtlas... atlasArray) {
        SkeletonBinary binary = new SkeletonBinary(new MultiAtlasAttachmentLoader(atlasArray));
        binary.setScale(scale);
        SkeletonData skeletonData = binary.readSkeletonData(Gdx.files.internal(internalPath));
        mSkeleton = new Skeleton(skeletonData);
        mLoadingAnimation = skeletonData.findAnimation(animation);
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        // Bounds and world transform are computed before the animation is applied, so each frame
        // draws the pose and position set on the previous act.
        mSkeletonBounds.update(mSkeleton, true);
        mSkeleton.updateWorldTransform();

        // mProgress is passed as the animation time, so changing progress moves the pose to that
        // time instead of playing forward.
        mLoadingAnimation.apply(mSkeleton, 0, mProgress, true, null, 1, true, false);
    }

    /**
     * Writes the triangulated bounding polygons into depth only, with colour writes off. It then
     * switches to GL_EQUAL so the mesh drawn next passes only where the mask wrote depth.
     */
    private void drawMask(Batch batch) {
        Gdx.gl20.glDepthFunc(GL20.GL_LESS);
        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl20.glDepthMask(true);
        Gdx.gl20.glColorMask(false, false, false, false);

        mShapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        mShapeRenderer.begin(ShapeType.Filled);
        mShapeRenderer.setColor(1f, 0f, 0f, 0.5f);

        Array<FloatArray> polygons = mSkeletonBounds.getPolygons();
        for (int i = 0, n = polygons.size; i < n; i++) {
            FloatArray polygon = polygons.get(i);

            EarClippingTriangulator triangulator = new EarClippingTriangulator();
            ShortArray shortArray = triangulator.computeTriangles(polygon);

            for (int j = 0; j < shortArray.size; j += 3) {
                short index1 = shortArray.get(j);
                short index2 = shortArray.get(j + 1);
                short index3 = shortArray.get(j + 2);

                // Triangle indices count vertices, while the polygon array holds flat x,y pairs,
                // so vertex 3 starts at element 6.
                int index0 = 2 * index1;
                int index1_mult_2 = 2 * index2;
                int index2_mult_2 = 2 * index3;

                float x1 = polygon.get(index0);
                float y1 = polygon.get(index0 + 1);
                float x2 = polygon.get(index1_mult_2);
                float y2 = polygon.get(index1_mult_2 + 1);
                float x3 = polygon.get(index2_mult_2);
                float y3 = polygon.get(index2_mult_2 + 1);

                mShapeRenderer.triangle(x1, y1, x2, y2, x3, y3);
            }
        }

        mShapeRenderer.end();

        Gdx.gl20.glColorMask(true, true, true, true);
        Gdx.gl20.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl20.glDepthFunc(GL20.GL_EQUAL);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // Ending the stage batch flushes its queued sprites before the depth state changes and
        // frees GL state for the PolygonSpriteBatch. The batch is begun again at the end for the
        // caller.
        batch.end();

        Vector2 stagePoint = localToStageCoordinates(new Vector2(0, 0));

        // The batch transform's scale is copied to the root bone, so the skeleton follows whatever
        // scale the batch draws with.
        float scaleX = batch.getTransformMatrix().getScaleX();
        float scaleY = batch.getTransformMatrix().getScaleY();

        Bone bone = mSkeleton.getRootBone();
        bone.setScaleX(scaleX);
        bone.setScaleY(scaleY);
        // The skeleton origin is placed at this actor's local (0,0) in stage coordinates.
        mSkeleton.setX(stagePoint.x);
        mSkeleton.setY(stagePoint.y);

        drawMask(batch);

        mPolygonBatch.setProjectionMatrix(batch.getProjectionMatrix());
        mPolygonBatch.begin();
        mSkeletonRenderer.draw(mPolygonBatch, mSkeleton);
        mPolygonBatch.end();

        // drawMask leaves depth testing on with GL_EQUAL for the mesh draw, so it is only turned
        // off here.
        Gdx.gl20.glDisable(GL20.GL_DEPTH_TEST);

        batch.begin();
    }

    public void setProgress(float progress) {
        // Progress is scaled by about 10/3 and clamped to [0, 3.33]. For example, 0.5 gives
        // 1.6667, 1.2 gives 4.0 clamped to 3.33, and any negative value gives 0.
        mProgress = MathUtils.clamp(progress * 3.3333333f, 0, 3.33f);
    }

    @Override
    public void dispose() {
        mPolygonBatch.dispose();
        mShapeRenderer.dispose();
    }

    /**
     * Colour reads and writes go to the skeleton's colour, so tinting this actor tints the
     * skeleton, not Actor's own colour field.
     */
    @Override
    public Color getColor() {
        return mSkeleton.getColor();
    }

    @Override
    public void setColor(Color color) {
        mSkeleton.getColor().set(color);
    }
}
