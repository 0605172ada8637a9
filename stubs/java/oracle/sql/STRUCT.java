/*
 * Stand-in for the vendor JDBC driver's object-type value: the attribute values in type order.
 */
package oracle.sql;

public class STRUCT
{
  private Object[] attributes;

  public STRUCT(Object[] attributes)
  {
    this.attributes = attributes;
  }

  /** One Datum per attribute, null where the attribute is null. */
  public Datum[] getOracleAttributes()
  {
    Datum[] result = new Datum[attributes.length];
    for (int i = 0; i < attributes.length; i++)
      if (attributes[i] != null)
        result[i] = new Datum(attributes[i]);
    return result;
  }
}
