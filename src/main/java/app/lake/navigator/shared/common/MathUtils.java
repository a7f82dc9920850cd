package app.lake.navigator.shared.common;

/**
 * Rounds a value to a number of decimals.
 */
public class MathUtils
{
    public static float round(float value, int decimals)
    {
        float factor = (float) Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }
}
