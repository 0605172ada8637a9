/*
 * Part of the stand-in for the vendor JDBC driver: wraps H2's Connection, Statement and
 * ResultSet objects. SQL text is rewritten from the Oracle form before H2 sees it (":N" binds
 * become "?", bound by position; "x.GEOMETRY.attr" becomes "(x.GEOMETRY).attr"; string literals
 * are left alone), getArray returns oracle.sql.ARRAY, and a read with no current row fails with
 * "Exhausted Resultset".
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.ARRAY;

class OracleProxy implements InvocationHandler
{
  private static final Pattern SQL = Pattern.compile(
      "('(?:[^']|'')*')|:(\\d+)|\\b(\\w+\\.GEOMETRY)\\.(\\w+)", Pattern.CASE_INSENSITIVE);

  // H2's error code for a read with no current row
  private static final int NO_DATA_AVAILABLE = 2000;

  private Object target;

  private OracleProxy(Object target)
  {
    this.target = target;
  }

  static Object wrap(Object o)
  {
    Class type;
    if (o instanceof CallableStatement) type = CallableStatement.class;
    else if (o instanceof PreparedStatement) type = PreparedStatement.class;
    else if (o instanceof Statement) type = Statement.class;
    else if (o instanceof ResultSet) type = OracleResultSet.class;
    else if (o instanceof Connection) type = Connection.class;
    else return o;
    return Proxy.newProxyInstance(OracleProxy.class.getClassLoader(), new Class[] { type },
                                  new OracleProxy(o));
  }

  static String rewrite(String sql)
  {
    Matcher m = SQL.matcher(sql);
    StringBuffer out = new StringBuffer();
    while (m.find())
    {
      String replacement = m.group(1) != null ? m.group(1)
                         : m.group(2) != null ? "?"
                         : "(" + m.group(3) + ")." + m.group(4);
      m.appendReplacement(out, Matcher.quoteReplacement(replacement));
    }
    m.appendTail(out);
    return out.toString();
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    if (name.equals("equals"))
      return Boolean.valueOf(proxy == args[0]);
    if (args != null && args.length > 0 && args[0] instanceof String
        && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")
            || name.equals("nativeSQL")))
      args[0] = rewrite((String)args[0]);
    Object result;
    try
    {
      result = method.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      Throwable cause = e.getCause();
      if (cause instanceof SQLException && ((SQLException)cause).getErrorCode() == NO_DATA_AVAILABLE)
        throw new SQLException("Exhausted Resultset");
      throw cause;
    }
    if (result instanceof java.sql.Array && name.equals("getArray"))
      return new ARRAY((java.sql.Array)result);
    return wrap(result);
  }
}
