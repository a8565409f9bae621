package com.raltavio.posesdk;

/**
 * One detected body point in frame coordinates, with its confidence.
 */
public class KeyPoint {
    public float x;
    public float y;
    public float prob;

    public KeyPoint(float x, float y, float prob) {
        this.x = x;
        this.y = y;
        this.prob = prob;
    }
}
