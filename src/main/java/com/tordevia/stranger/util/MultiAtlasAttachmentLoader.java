/*
 * Resolves Spine skeleton attachments against several texture atlases at once. Region and mesh
 * attachments take the first atlas region whose name matches the attachment path, searching the
 * atlases in the order given to the constructor. When no atlas has the region, they throw a
 * RuntimeException naming both the path and the attachment. Bounding box and path attachments need
 * no texture, so they are built from the name alone.
 */
package com.tordevia.stranger.util;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.Skin;
import com.esotericsoftware.spine.attachments.AttachmentLoader;
import com.esotericsoftware.spine.attachments.BoundingBoxAttachment;
import com.esotericsoftware.spine.attachments.MeshAttachment;
import com.esotericsoftware.spine.attachments.PathAttachment;
import com.esotericsoftware.spine.attachments.RegionAttachment;

public class MultiAtlasAttachmentLoader implements AttachmentLoader {

    /**
     * Search order matters: when two atlases hold a region with the same name, the earlier atlas
     * wins.
     */
    private TextureAtlas[] atlas;

    /**
     * Creates an instance that searches the given atlases in order.
     */
    public MultiAtlasAttachmentLoader(TextureAtlas... atlas) {
        if (atlas == null) {
            throw new IllegalArgumentException("atlas cannot be null.");
        }
        this.atlas = atlas;
    }

    /**
     * Returns null when no atlas has the region, including when the array is empty. The caller
     * raises the error, so its message can name the attachment kind.
     */
    private TextureAtlas.AtlasRegion findRegionInList(String path) {
        TextureAtlas.AtlasRegion region = null;
        for (TextureAtlas atlas : atlas) {
            region = atlas.findRegion(path);
            if (region != null) break;
        }
        return region;
    }

    public RegionAttachment newRegionAttachment(Skin skin, String name, String path) {
        TextureAtlas.AtlasRegion region = findRegionInList(path);
        if (region == null) {
            throw new RuntimeException("Region not found in atlas: " + path + " (region attachment: " + name + ")");
        }
        RegionAttachment attachment = new RegionAttachment(name);
        attachment.setRegion(region);
        return attachment;
    }

    public MeshAttachment newMeshAttachment(Skin skin, String name, String path) {
        TextureAtlas.AtlasRegion region = findRegionInList(path);
        if (region == null) throw new RuntimeException("Region not found in atlas: " + path + " (mesh attachment: " + name + ")");
        MeshAttachment attachment = new MeshAttachment(name);
        attachment.setRegion(region);
        return attachment;
    }

    public BoundingBoxAttachment newBoundingBoxAttachment(Skin skin, String name) {
        return new BoundingBoxAttachment(name);
    }

    public PathAttachment newPathAttachment(Skin skin, String name) {
        return new PathAttachment(name);
    }
}
