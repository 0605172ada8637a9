/*
 * Stand-in for the vendor's GML reader: reads a point from a GML <Point> element
 * (<coordinates>x,y</coordinates> or <pos>x y</pos>).
 */
package oracle.spatial.util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GML
{
  private double[] point;

  private GML(double[] point)
  {
    this.point = point;
  }

  public static GML fromNodeToPoint(Element pointElement)
  {
    NodeList nl = pointElement.getElementsByTagName("coordinates");
    if (nl.getLength() == 0)
      nl = pointElement.getElementsByTagName("pos");
    String[] xy = nl.item(0).getTextContent().trim().split("[,\\s]+");
    return new GML(new double[] {Double.parseDouble(xy[0]), Double.parseDouble(xy[1])});
  }

  public double[] getPoint()
  {
    return point;
  }
}
