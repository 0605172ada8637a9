package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;

import org.apache.xerces.util.DefaultErrorHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Stand-in for the vendor XML parser's DOM parser, over Xerces' DOMParser: non-deferred,
 * non-namespace DOM built into XMLDocument, so every element is an XMLElement and every text
 * node an XMLText.
 */
public class DOMParser
{
  private org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();

  public DOMParser()
  {
    try
    {
      parser.setFeature("http://xml.org/sax/features/namespaces", false);
      parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
      parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                         XMLDocument.class.getName());
    } catch(SAXException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  /** 0 parses without DTD validation; any other value validates. */
  public void setValidationMode(int mode)
  {
    try
    {
      parser.setFeature("http://xml.org/sax/features/validation", mode != 0);
    } catch(SAXException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  /** Warnings and errors are printed to out; fatal errors are printed and thrown. */
  public void setErrorStream(PrintStream out)
  {
    try
    {
      parser.setProperty("http://apache.org/xml/properties/internal/error-handler",
                         new DefaultErrorHandler(new PrintWriter(out, true)));
    } catch(SAXException e)
    {
      throw new IllegalStateException(e.toString());
    }
  }

  public void setEntityResolver(EntityResolver resolver)
  {
    parser.setEntityResolver(resolver);
  }

  public void parse(InputStream in) throws IOException, SAXException
  {
    parser.parse(new InputSource(in));
  }

  public void parse(Reader in) throws IOException, SAXException
  {
    parser.parse(new InputSource(in));
  }

  public XMLDocument getDocument()
  {
    return (XMLDocument)parser.getDocument();
  }
}
