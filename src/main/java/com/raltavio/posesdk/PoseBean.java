package com.raltavio.posesdk;

import java.util.ArrayList;
import java.util.List;

/**
 * One frame's pose as the native engine fills it: the box (x1, y1)-(x2, y2) and the key points.
 */
public class PoseBean {
    public float x1;
    public float y1;
    public float x2;
    public float y2;
    public List<KeyPoint> keyPoints = new ArrayList<>();
}
