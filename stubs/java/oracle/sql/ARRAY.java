/*
 * Stand-in for the vendor JDBC driver's collection value: wraps the java.sql.Array of H2.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class ARRAY implements java.sql.Array
{
  private java.sql.Array array;

  /** A collection of the descriptor's type; null elements give a null collection. */
  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements) throws SQLException
  {
    if (elements != null)
      array = conn.createArrayOf(descriptor.getBaseName(), (Object[])elements);
  }

  public ARRAY(java.sql.Array array)
  {
    this.array = array;
  }

  /** The elements as a typed Java array: String[] for a VARCHAR collection, Double[] for DOUBLE. */
  public Object getArray() throws SQLException
  {
    if (array == null)
      return null;
    Object[] values = (Object[])array.getArray();
    Class type = String.class;   // the element class, or String when no element tells
    for (int i = 0; i < values.length; i++)
      if (values[i] != null)
      {
        type = values[i].getClass();
        break;
      }
    Object[] typed = (Object[])java.lang.reflect.Array.newInstance(type, values.length);
    System.arraycopy(values, 0, typed, 0, values.length);
    return typed;
  }

  public double[] getDoubleArray() throws SQLException
  {
    Object[] values = (Object[])getArray();
    double[] result = new double[values.length];
    for (int i = 0; i < values.length; i++)
      result[i] = ((Number)values[i]).doubleValue();
    return result;
  }

  public String getBaseTypeName() throws SQLException { return array.getBaseTypeName(); }
  public int getBaseType() throws SQLException { return array.getBaseType(); }
  public Object getArray(Map map) throws SQLException { return array.getArray(map); }
  public Object getArray(long index, int count) throws SQLException { return array.getArray(index, count); }
  public Object getArray(long index, int count, Map map) throws SQLException { return array.getArray(index, count, map); }
  public ResultSet getResultSet() throws SQLException { return array.getResultSet(); }
  public ResultSet getResultSet(Map map) throws SQLException { return array.getResultSet(map); }
  public ResultSet getResultSet(long index, int count) throws SQLException { return array.getResultSet(index, count); }
  public ResultSet getResultSet(long index, int count, Map map) throws SQLException { return array.getResultSet(index, count, map); }
  public void free() throws SQLException { if (array != null) array.free(); }
}
