/*
 * Stand-in for the vendor JDBC driver's result set type. Result sets from OracleDriver's
 * connections implement it (see OracleProxy): getArray gives an oracle.sql.ARRAY, and a read
 * with no current row fails with "Exhausted Resultset".
 */
package oracle.jdbc;

public interface OracleResultSet extends java.sql.ResultSet
{
}
