package com.belritra.recognition;

import android.graphics.Point;

/**
 * The four corners of a code's location in the frame.
 */
public class Quadrilateral {
    /**
     * Final fixes which Point is held, not its coordinates; a Point changed after construction
     * moves the corner.
     */
    public final Point topLeft;
    public final Point topRight;
    public final Point bottomLeft;
    public final Point bottomRight;

    public Quadrilateral(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }
}
