/*
 * Stand-in for the vendor's spatial geometry class: only the members the geocoder calls.
 */
package oracle.spatial.geometry;

public class JGeometry implements Cloneable
{
  private double[] ordinates;

  public JGeometry(double[] ordinates)
  {
    this.ordinates = ordinates;
  }

  public double[] getOrdinatesArray()
  {
    return ordinates;
  }

  public Object clone()
  {
    return new JGeometry(ordinates == null ? null : ordinates.clone());
  }
}
