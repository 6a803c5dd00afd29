/*
 * Plain public-field holder for a preview's rotation, x/y scale, x/y offset and tag.
 */
package com.alberio.wsrtcsdk.client;

public class PreviewParams {
    public float rotation;

    public float scaleX;
    public float scaleY;

    public float offsetX;
    public float offsetY;

    public String tag;
}
