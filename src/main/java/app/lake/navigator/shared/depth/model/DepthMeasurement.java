package app.lake.navigator.shared.depth.model;

/**
 * A measured water depth in metres and the day it was measured ("yyyy-MM-dd", may be null).
 */
public class DepthMeasurement
{
    public float depth;
    public String date;

    public DepthMeasurement(float depth, String date)
    {
        this.depth = depth;
        this.date = date;
    }
}
