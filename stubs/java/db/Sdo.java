/*
 * Stand-in for the database's spatial object types and operators (schema MDSYS), as H2 Java
 * functions declared in stubs/sql/mdsys.sql. A geometry is the H2 value
 * ROW(SDO_GTYPE INT, SDO_SRID INT, SDO_ORDINATES DOUBLE PRECISION ARRAY); a point keeps [x, y]
 * as its ordinates. Distances are planar, computed with java.awt.geom.
 */
package db;

import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.h2.value.ExtTypeInfoRow;
import org.h2.value.TypeInfo;
import org.h2.value.Value;
import org.h2.value.ValueArray;
import org.h2.value.ValueDouble;
import org.h2.value.ValueInteger;
import org.h2.value.ValueNull;
import org.h2.value.ValueRow;

public class Sdo
{
  private static final TypeInfo GEOMETRY;
  static
  {
    LinkedHashMap fields = new LinkedHashMap();
    fields.put("SDO_GTYPE", TypeInfo.TYPE_INTEGER);
    fields.put("SDO_SRID", TypeInfo.TYPE_INTEGER);
    fields.put("SDO_ORDINATES", TypeInfo.getTypeInfo(Value.ARRAY, -1, 0, TypeInfo.TYPE_DOUBLE));
    GEOMETRY = TypeInfo.getTypeInfo(Value.ROW, -1, -1, new ExtTypeInfoRow(fields));
  }

  // SDO_NN's distance per tag, read back by SDO_NN_DISTANCE for the same row (H2 evaluates a
  // row's WHERE before its select list, in the session's own thread).
  private static final ThreadLocal distances = ThreadLocal.withInitial(HashMap::new);

  /** SDO_GEOMETRY(gtype, srid, point, elem_info, ordinates): a point gives ordinates [x, y]. */
  public static Value sdoGeometry(Integer gtype, Integer srid, Double[] point, Integer[] elemInfo,
                                  Double[] ordinates)
  {
    Double[] ords = point != null ? new Double[] { point[0], point[1] } : ordinates;
    Value[] values = null;
    if (ords != null)
    {
      values = new Value[ords.length];
      for (int i = 0; i < ords.length; i++)
        values[i] = ValueDouble.get(ords[i].doubleValue());
    }
    return ValueRow.get(GEOMETRY, new Value[] {
      gtype == null ? ValueNull.INSTANCE : ValueInteger.get(gtype.intValue()),
      srid == null ? ValueNull.INSTANCE : ValueInteger.get(srid.intValue()),
      values == null ? ValueNull.INSTANCE : ValueArray.get(TypeInfo.TYPE_DOUBLE, values, null) });
  }

  /** SDO_POINT_TYPE(x, y, z), kept as the array [x, y, z]. */
  public static Double[] sdoPointType(Double x, Double y, Double z)
  {
    return new Double[] { x, y, z };
  }

  public static Integer[] sdoElemInfoArray(Integer... values)
  {
    return values;
  }

  public static Double[] sdoOrdinateArray(Double... values)
  {
    return values;
  }

  public static String[] sdoKeywordArray(String... values)
  {
    return values;
  }

  /** SDO_NN(geometry, point, params[, tag]): always 'TRUE', keeping the distance for the tag. */
  public static String sdoNn(Value geometry, Value point, String params, Integer tag)
  {
    double[] p = ordinates(point);
    ((HashMap)distances.get()).put(tag, Double.valueOf(distance(ordinates(geometry), p[0], p[1])));
    return "TRUE";
  }

  public static String sdoNn(Value geometry, Value point, String params)
  {
    return sdoNn(geometry, point, params, null);
  }

  public static Double sdoNnDistance(Integer tag)
  {
    return (Double)((HashMap)distances.get()).get(tag);
  }

  /** SDO_ANYINTERACT(geometry, point): a polygon contains the point, or a line passes through it. */
  public static String sdoAnyinteract(Value geometry, Value point)
  {
    double[] g = ordinates(geometry);
    double[] p = ordinates(point);
    boolean hit;
    if (((ValueRow)geometry).getList()[0].getInt() % 10 == 3)
    {
      Path2D.Double ring = new Path2D.Double();
      ring.moveTo(g[0], g[1]);
      for (int i = 2; i + 1 < g.length; i += 2)
        ring.lineTo(g[i], g[i + 1]);
      ring.closePath();
      hit = ring.contains(p[0], p[1]) || distance(g, p[0], p[1]) == 0;
    }
    else
      hit = distance(g, p[0], p[1]) == 0;
    return hit ? "TRUE" : "FALSE";
  }

  private static double[] ordinates(Value geometry)
  {
    Value[] list = ((ValueArray)((ValueRow)geometry).getList()[2]).getList();
    double[] result = new double[list.length];
    for (int i = 0; i < list.length; i++)
      result[i] = list[i].getDouble();
    return result;
  }

  // Shortest planar distance from (x, y) to the polyline (or point) through the ordinates.
  private static double distance(double[] ords, double x, double y)
  {
    if (ords.length == 2)
      return Math.hypot(ords[0] - x, ords[1] - y);
    double min = Double.MAX_VALUE;
    for (int i = 0; i + 3 < ords.length; i += 2)
      min = Math.min(min, Line2D.ptSegDist(ords[i], ords[i + 1], ords[i + 2], ords[i + 3], x, y));
    return min;
  }
}
