/*
 * Tests whether a point lies inside a polygon, using a single shared instance. setPoints copies
 * the vertices into parallel coordinate arrays, which containsPoint then reads. setPoints must
 * therefore run first, and every caller sees the polygon that was set last.
 */
package com.landatro.doctormrb.utils;

import android.graphics.PointF;
import android.util.Log;

import java.util.List;

public class LassoUtils {

    private static final LassoUtils INSTANCE = new LassoUtils();
    private final String TAG = this.getClass().getSimpleName();

    private LassoUtils() {
        Log.v(TAG, "LassoUtils()");
    }

    public static LassoUtils getInstance() {
        return INSTANCE;
    }

    private float[] xCoords;
    private float[] yCoords;
    private int n;

    /**
     * 设置指定的Point
     *
     * @param vertices
     */
    public void setPoints(List<PointF> vertices) {
        n = vertices.size();
        xCoords = new float[n];
        yCoords = new float[n];
        for (int i = 0; i < n; i++) {
            xCoords[i] = vertices.get(i).x;
            yCoords[i] = vertices.get(i).y;
        }
    }

    /**
     * 判定指定点(xTest,yTest)是否在多边形内（射线法）
     *
     * @param xTest
     * @param yTest
     * @return
     */
    public boolean containsPoint(float xTest, float yTest) {
        boolean inside = false;
        // Ray casting: each edge whose y-range straddles yTest is interpolated at yTest, and a
        // crossing left of xTest toggles inside; the straddle test keeps the divisor nonzero. For
        // the square (0,0),(2,0),(2,2),(0,2), only the x=0 edge toggles for (1,1), so the result
        // is true.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            if (((yCoords[i] < yTest) && (yCoords[j] >= yTest))
                    || ((yCoords[j] < yTest) && (yCoords[i] >= yTest))) {
                if (xCoords[i] + (yTest - yCoords[i]) / (yCoords[j] - yCoords[i]) * (xCoords[j] - xCoords[i]) < xTest) {
                    if (!inside) {
                        inside = true;
                    } else {
                        inside = false;
                    }
                }
            }
        }
        return inside;
    }
}
