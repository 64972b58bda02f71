// Stand-in for MPAndroidChart (com.github.mikephil.charting): the horizontal axis of a LineChart,
// written from the app's calls.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        /**
         * MPAndroidChart also has BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE.
         */
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;
    private float labelRotationAngle;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /** Angle in degrees, clockwise, by which each label is turned. */
    public void setLabelRotationAngle(float angle) {
        this.labelRotationAngle = angle;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }
}
