package oracle.xml.parser.v2;

import java.util.ArrayList;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the vendor XML parser's element: a Xerces element that is an XMLNode.
 * getAttribute keeps DOM behaviour (empty string when absent).
 */
public class XMLElement extends ElementImpl implements XMLNode
{
  public XMLElement(CoreDocumentImpl ownerDoc, String name)
  {
    super(ownerDoc, name);
  }

  /** Direct child elements with the given tag name, in document order (empty list if none). */
  public NodeList getChildrenByTagName(String name)
  {
    final ArrayList found = new ArrayList();
    for(Node n = getFirstChild(); n != null; n = n.getNextSibling())
    {
      if(n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name))
        found.add(n);
    }
    return new NodeList()
    {
      public Node item(int index)
      {
        return index >= 0 && index < found.size() ? (Node)found.get(index) : null;
      }

      public int getLength()
      {
        return found.size();
      }
    };
  }
}
