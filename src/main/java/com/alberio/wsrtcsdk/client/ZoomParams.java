/*
 * Plain holder for the zoom step, step count, zoom range and current zoom.
 */
package com.alberio.wsrtcsdk.client;

public class ZoomParams {
    public float zoomStep;
    public int zoomSteps;
    public float minZoom;
    public float maxZoom;
    public float currentZoom;
}
