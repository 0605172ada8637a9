package oracle.spatial.geocoder.parser;

import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 * Street types written in a special format, from the special_format elements of street_type in
 * the address format string, e.g.
 * <pre>
 *   &lt;special_format position="P" separateness="S"&gt;&lt;format form="$[ST] 0*"/&gt;&lt;/special_format&gt;
 * </pre>
 * Each special_format gives one FormatExpression built from its format children, which does the
 * matching. Its attributes carry what the street type table carries for a plain street type:
 * position "F" when the type follows the base name, and separateness "S" when the type is output
 * apart from the base name.
 */
public class StreetTypeFormat
{
  FormatExpression[] expressions = null;
  String[] position = null;
  String[] separateness = null;

  public StreetTypeFormat(NodeList specialFormats, AddressFormat addressFormat) throws GeocoderException
  {
    expressions = new FormatExpression[specialFormats.getLength()];
    position = new String[specialFormats.getLength()];
    separateness = new String[specialFormats.getLength()];

    for (int i = 0; i < specialFormats.getLength(); i++)
    {
      XMLElement element = (XMLElement)specialFormats.item(i);

      expressions[i] = new FormatExpression(element.getChildrenByTagName("format"), addressFormat);
      position[i] = element.getAttribute("position");
      separateness[i] = element.getAttribute("separateness");
    }
  }

  /**
   * Returns how many tokens from start the first matching special format covers, or -1. The
   * tokens are not changed.
   */
  public int match(String[] tokens, int start)
  {
    for (int i = 0; i < expressions.length; i++)
    {
      int len = expressions[i].match(tokens, start);

      if (len > 0)
        return len;
    }

    return -1;
  }

  /**
   * Like match, but the matched tokens are replaced by the format's output in tokens[start] and
   * the others emptied, e.g. "HIGHWAY", "9" becomes "HWY 9", "".
   */
  public int matchAndReplace(String[] tokens, int start)
  {
    for (int i = 0; i < expressions.length; i++)
    {
      if (expressions[i].match(tokens, start) > 0)
        return expressions[i].matchAndReplace(tokens, start);
    }

    return -1;
  }

  /**
   * The street type is the text left by matchAndReplace; it is matched again to find its special
   * format. False when no special format matches it.
   */
  public boolean seperateFromBaseName(String streetType)
  {
    int i = find(streetType);

    return (i > -1 && "S".equalsIgnoreCase(separateness[i]));
  }

  public boolean followsBaseName(String streetType)
  {
    int i = find(streetType);

    return (i > -1 && "F".equalsIgnoreCase(position[i]));
  }

  private int find(String streetType)
  {
    for (int i = 0; i < expressions.length; i++)
    {
      if (expressions[i].getMatchedOutput(streetType) != null)
        return i;
    }

    return -1;
  }
}
