/*
 * Stand-in for the vendor JDBC driver's collection type descriptor: looks the named array type
 * (an H2 domain such as MDSYS.SDO_KEYWORDARRAY) up in the database and keeps its element type.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ArrayDescriptor
{
  private String baseName;

  public ArrayDescriptor(String typeName, Connection conn) throws SQLException
  {
    Statement st = conn.createStatement();
    ResultSet rs = st.executeQuery("select cast(null as " + typeName + ") from dual");
    String type = rs.getMetaData().getColumnTypeName(1);   // e.g. "CHARACTER VARYING ARRAY"
    st.close();
    baseName = type.substring(0, type.lastIndexOf(" ARRAY"));
  }

  public static ArrayDescriptor createDescriptor(String typeName, Connection conn) throws SQLException
  {
    return new ArrayDescriptor(typeName, conn);
  }

  String getBaseName()
  {
    return baseName;
  }
}
