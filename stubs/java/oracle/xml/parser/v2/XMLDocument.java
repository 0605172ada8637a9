package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Stand-in for the vendor XML parser's document: a Xerces document whose elements and text
 * nodes are XMLElement and XMLText. DOMParser has Xerces build the tree into this class.
 */
public class XMLDocument extends DocumentImpl implements XMLNode
{
  public Element createElement(String tagName)
  {
    return new XMLElement(this, tagName);
  }

  public Text createTextNode(String data)
  {
    return new XMLText(this, data);
  }
}
