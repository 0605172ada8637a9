package oracle.xml.parser.v2;

/**
 * Stand-in for the vendor XML parser's XPath/XSL error: thrown by XMLNode.selectNodes and
 * selectSingleNode when the JDK XPath engine rejects an expression.
 */
public class XSLException extends Exception
{
  public XSLException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
