/*
 * Public holder of a value, its text and a total, with a shared default of 10.
 */
package garmelix.game.unit;

public final class UnitStats {

    public static byte defaultValue = 10;

    public int value;
    public String text;
    public int total;
}
