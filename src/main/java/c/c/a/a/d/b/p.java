package c.c.a.a.d.b;

/**
 * Rounds a value to a number of decimals.
 */
public class p
{
    public static float a(float value, int decimals)
    {
        float factor = (float) Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }
}
