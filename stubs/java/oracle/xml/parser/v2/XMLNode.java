package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.PrintStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the vendor XML parser's node type: a DOM node with XPath selection (JDK
 * javax.xml.xpath, evaluated with this node as context, so "a/b" is relative and "/a" starts
 * at the document) and printing (JDK identity transformer).
 */
public interface XMLNode extends Node
{
  default NodeList selectNodes(String xpath) throws XSLException
  {
    try
    {
      return (NodeList)XPathFactory.newDefaultInstance().newXPath()
        .evaluate(xpath, this, XPathConstants.NODESET);
    } catch(XPathExpressionException e)
    {
      throw new XSLException(e.getMessage(), e);
    }
  }

  /** First node the expression selects, or null. */
  default XMLNode selectSingleNode(String xpath) throws XSLException
  {
    try
    {
      return (XMLNode)XPathFactory.newDefaultInstance().newXPath()
        .evaluate(xpath, this, XPathConstants.NODE);
    } catch(XPathExpressionException e)
    {
      throw new XSLException(e.getMessage(), e);
    }
  }

  default void print(PrintStream out) throws IOException
  {
    try
    {
      Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
      t.transform(new DOMSource(this), new StreamResult(out));
      out.println();
      out.flush();
    } catch(TransformerException e)
    {
      throw new IOException(e.getMessage(), e);
    }
  }
}
