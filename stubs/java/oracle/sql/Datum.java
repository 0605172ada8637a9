/*
 * Stand-in for the vendor JDBC driver's SQL value: one attribute value with its conversions.
 */
package oracle.sql;

import java.math.BigDecimal;

public class Datum
{
  private Object value;

  public Datum(Object value)
  {
    this.value = value;
  }

  public String stringValue()
  {
    return value.toString();
  }

  public int intValue()
  {
    return new BigDecimal(stringValue().trim()).intValue();
  }

  public long longValue()
  {
    return new BigDecimal(stringValue().trim()).longValue();
  }

  public double doubleValue()
  {
    return Double.parseDouble(stringValue().trim());
  }
}
