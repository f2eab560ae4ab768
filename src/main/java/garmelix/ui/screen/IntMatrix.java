/*
 * Holds a public two-dimensional int array; the constructor ignores its owner.
 */
package garmelix.ui.screen;

public final class IntMatrix
{
  public int[][] cells;
  
  public IntMatrix(HeroIncrease owner) {}
}
