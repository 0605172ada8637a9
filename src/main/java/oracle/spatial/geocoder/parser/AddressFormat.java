package oracle.spatial.geocoder.parser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLText;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *  
 * Class AddressFormat maintains tables and format types needed for parsing 
 * a postal address of a certain country. Tables store the data needed for 
 * dictionary lookup, and format types specify the formats of the fields 
 * in a postal address. 
 */
public class AddressFormat 
{    
  private static oracle.spatial.geocoder.util.Logger log = 
                  Logger.getLogger("oracle.lbs.geocoder.server.AddressFormat");
                          
  public static final int WESTERN_ADDRESS_ORDER  = 0;
  public static final int EASTERN_ADDRESS_ORDER  = 1;    
                          
  private AddressFormatProfile   profile                = null;                                           
  private boolean                isValid                = true;
  /**
   * Null when the format has no unit_seperators attribute; otherwise it always includes space and
   * tab.
   */
  private String                 unitSeperators         = null;
  private KeywordTable           country                = null;
  private KeywordTable           region                 = null;
  private KeywordTable           city                   = null;
  private KeywordTable           streetType             = null;
  private KeywordTable           inLineStreetType       = null;
  private KeywordTable           prefix                 = null;
  private KeywordTable           suffix                 = null;
  private KeywordTable           secUnit                = null;
  private KeywordTable           number                 = null;
  private KeywordTable           ordinal                = null;
  private KeywordTable           localityDictionary     = null;
  private KeywordTable           streetDictionary       = null;
  private KeywordTable           commonDictionary       = null;
  private KeywordTable           poBox                  = null;
  private KeywordTable           placeName              = null;
  private String                 formatString           = null;
  private int                    regionOrder            = -1;
  private int                    addressLineOrder       = 0;
  /**
   * Line orders are indexes of address_line elements, or -1 when the field does not occur.
   */
  private int                    poBoxLineOrder         = -1;
  private int                    placeNameLineOrder     = -1;
  private int                    streetAddressLineOrder = -1;
  private int                    subAreaLineOrder       = -1;
  private int                    cityLineOrder          = -1;
  private int                    regionLineOrder        = -1;
  private int                    postalCodeLineOrder    = -1;
  private int                    countryLineOrder       = -1; 
  /**
   * In-line orders are positions among the recognised fields of one line or of the street address
   * element, or -1 when absent.
   */
  private int                    houseNumberInLineOrder = -1;
  private int                    streetPrefixInLineOrder   = -1;
  private int                    streetBaseNameInLineOrder = -1;
  private int                    streetTypeInLineOrder     = -1;
  private int                    streetSuffixInLineOrder   = -1;
  private int                    secondUnitInLineOrder  = -1;
  private int                    subAreaInLineOrder     = -1;
  private int                    cityInLineOrder        = -1;
  private int                    regionInLineOrder      = -1;
  private int                    postalCodeInLineOrder  = -1;
  private int                    countryInLineOrder     = -1;       
  private boolean                wordMayNoBeSeperated   = false;  
  private boolean                rangeHouseNumberAllowed = false;
  private String                 rangeHouseNumberSeperator = null;
  private boolean                streetTypeIsPartOfBaseName = false;
  private boolean                streetPrefixIsPartOfBaseName = false;
  private boolean                streetSuffixIsPartOfBaseName = false;
  /**
   * Stays true when the format has no region element; parseRegion overwrites it.
   */
  private boolean                regionIsOptional       = true;
  private StreetTypeFormat       streetTypeFormat       = null;  
  private FormatExpression       postalCodeFormat       = null;  
  private FormatExpression       houseNumberFormat      = null;  
  private FormatExpression       streetNameFormat       = null;    
  private FormatExpression       secondUnitFormat       = null;  
  private FormatExpression       poBoxFormat            = null;
  private FormatExpression       cityFormat             = null; // city in special format
  private int                    maxLengthOfCountryName = 0;
  
  /**
   * Constructor that accepts profile as argument
   * @param profile the address format profile
   */
  public AddressFormat(AddressFormatProfile profile)
  {
    // A null profile is logged and then throws, so no partly built object is returned.
    if(profile == null)
    {
      log.error("Null profile");
      this.isValid = false;
      throw new NullPointerException("AF: A");
    }
    
    this.profile = profile;
    this.country = new KeywordTable(profile.getCountryTable());
    this.region  = new KeywordTable(profile.getRegionTable());
    this.city    = new KeywordTable(profile.getCityTable());      
    this.streetType = new KeywordTable(profile.getStreetTypeTable(), 3);
    this.inLineStreetType = new KeywordTable(profile.getInLineStreetTypeTable(), 2);
    this.prefix  = new KeywordTable(profile.getStreetPrefixTable());
    this.suffix  = new KeywordTable(profile.getStreetSuffixTable());
    this.secUnit = new KeywordTable(profile.getSecondUnitTable());    
    this.localityDictionary = new KeywordTable(profile.getLocalityDictionaryTable());
    this.streetDictionary = new KeywordTable(profile.getStreetDictionaryTable());
    this.commonDictionary = new KeywordTable(profile.getCommonDictionaryTable());
    this.poBox  = new KeywordTable(profile.getPoBoxTable());
    this.formatString = profile.getFormatString();
    this.placeName = new KeywordTable(profile.getPlaceNameTable());   
    // Runs last. Its error messages call getCountryName(), which reads the country table, and the
    // format expressions it builds receive this object.
    parseFormatString();                       
  }
  
  /*
   * Parses format string
   */
  private void parseFormatString()
  {
    XMLDocument     tmpDoc = null;          
    String          data = null;
    NodeList        formatNodes = null;
    NodeList        childNodes = null;
    XMLElement      element = null;
    XMLElement      fieldElmt = null;
    String traceStr = "";
            
    if(this.formatString == null)
    {    
      this.isValid = false;
      return;
    }
    try
    {
      data = XMLHelper4Geocoder.UTFEncode(this.formatString);
      tmpDoc = parseString(data);
      traceStr += "A";
      
      // Without an address_format root the format is invalid and every order keeps its default.
      formatNodes = tmpDoc.selectNodes("/address_format");
      traceStr += "B";
            
      if(formatNodes.getLength() == 0)
      {
        this.isValid = false;    
        return;
      }
      traceStr += "C";
      
      element = (XMLElement)formatNodes.item(0);
      traceStr += "D";
      this.unitSeperators = element.getAttribute("unit_seperators");
      traceStr += "E";
      // When separators are given, space and tab are always made part of them by prepending. For
      // example, ",;" becomes tab, space, ",;". A missing or blank attribute is kept as it is.
      if(this.unitSeperators != null && this.unitSeperators.trim().length() != 0)
      {
        if (this.unitSeperators.indexOf(" ") < 0 )
        {    
          this.unitSeperators = " " + this.unitSeperators;
        }
        if (this.unitSeperators.indexOf("\t") < 0 )
        {    
          this.unitSeperators = "\t" + this.unitSeperators;
        }
      }
      traceStr += "F";
     
      fieldElmt = null;
      traceStr += "G";
      formatNodes = tmpDoc.selectNodes("/address_format/address_line");
      traceStr += "H";
      fieldElmt = null;
        
      if(formatNodes.getLength() > 0)
      {
        // The index i of the address_line element is the value stored in the *LineOrder fields.
        for(int i = 0; i < formatNodes.getLength(); i++)
        {        
          element = (XMLElement)formatNodes.item(i);
          traceStr += "I";
          
          if(element == null) 
          {
            continue;
          }
          // A line holding place_name is recorded, and nothing else on that line is read.
          if(element.getChildrenByTagName("place_name").getLength() > 0)
          {
            this.placeNameLineOrder = i;
            continue;
          }
          
          // There is no continue here: a line with po_box is still checked for street_address and
          // for the fields below.
          childNodes = element.getChildrenByTagName("po_box");
          if(childNodes.getLength() > 0)
          {
            this.poBoxLineOrder = i;
            parsePoBoxFormat(childNodes);
          }
          
          childNodes = element.getChildrenByTagName("street_address");
          if(childNodes.getLength() > 0)
          {
            // The street address line is handled only by parseStreetAddressFormat. City, region
            // and the other fields on that same line are not read.
            this.streetAddressLineOrder = i;
            parseStreetAddressFormat(childNodes);
            continue;
          }
          
          // tmpCounter restarts on every line, so an InLineOrder value is a position among the
          // recognised fields of its own line only. Unknown elements take no position.
          int tmpCounter = 0;
          childNodes = element.getChildNodes();
                    
          if(childNodes != null)
          {
            for(int j = 0; j < childNodes.getLength(); j++)
            {              
              // Only text nodes are skipped; every other child node is cast to XMLElement.
              if(childNodes.item(j) instanceof XMLText)
              {
                continue;                
              }
              fieldElmt = (XMLElement)childNodes.item(j);
                            
              // When a field name repeats, the last occurrence sets the orders and the format.
              if(fieldElmt.getNodeName().equals("city"))
              {
                this.cityLineOrder = i;
                this.cityInLineOrder = tmpCounter++;
                parseCityFormat(fieldElmt);
              }
              else if(fieldElmt.getNodeName().equals("sub_area"))
              {
                this.subAreaLineOrder = i;
                this.subAreaInLineOrder = tmpCounter++;
              }
              else if(fieldElmt.getNodeName().equals("region"))
              {
                this.regionLineOrder = i;
                this.regionInLineOrder = tmpCounter++;
                parseRegion(fieldElmt);                
              }
              else if(fieldElmt.getNodeName().equals("postal_code"))
              {
                this.postalCodeLineOrder = i;
                this.postalCodeInLineOrder = tmpCounter++;
                parsePostalCodeFormat(fieldElmt);                
              }
              else if(fieldElmt.getNodeName().equals("country"))
              {
                this.countryLineOrder = i;
                this.countryInLineOrder = tmpCounter++;                
              }  // else if            
            }  // for 
          }  // if 
        } // for formatNodes  
      }  // if
    } catch(ClassCastException e)
    {
      // A ClassCastException escapes the constructor. Parse, IO and XPath errors below only mark
      // the format invalid, so callers must check isValid().
      throw(e);  
    } catch(SAXException e)
    {
      this.isValid = false;    
      log.error(e);  
    } catch(IOException e)
    {
      this.isValid = false;
      log.error(e);    
    } catch(XSLException e)
    {
      this.isValid = false;
      log.error(e);    
    }    
  } // parseFormatString
  
  /*
   * Parses region field
   */
  private void parseRegion(XMLElement fieldElmt)
  {  
    // Only the exact attribute value "yes" makes the region optional, and a missing attribute
    // makes it mandatory. A format with no region element keeps the default, which is optional.
    String optionalAttr = fieldElmt.getAttribute("optional");
    this.regionIsOptional = "yes".equals(optionalAttr) ? true : false;
    // regionOrder is 1 whenever the format has a region element and stays -1 otherwise.
    this.regionOrder = 1;
  }
  
  /*
   * Parses postal code field
   */
  private void parsePostalCodeFormat(XMLElement fieldElmt)
  {
    // All format children are passed together. On failure postalCodeFormat stays null and the
    // format is marked invalid.
    NodeList formatNodes = fieldElmt.getChildrenByTagName("format");
        
    try
    {
      this.postalCodeFormat = new FormatExpression(formatNodes, this);
    } catch(GeocoderException e)
    {
      log.error("Invalid postal code format for " + getCountryName());
      this.isValid = false;      
    }    
  } // parsePostalCodeFormat

  
  /*
    * Parses PO BOX field
    */
   private void parsePoBoxFormat(NodeList poBoxNodes)
   {
     NodeList formatNodes = null;
     Node firstChild = null;
   
     // Only the first po_box element of the line is read.
     firstChild = poBoxNodes.item(0);
     formatNodes = ((XMLElement)firstChild).getChildrenByTagName("format");
 
     try
     {
       this.poBoxFormat = new FormatExpression(formatNodes, this);
     } catch(GeocoderException e)
     {
       log.error("Invalid PO Box format for " + getCountryName());
       this.isValid = false;      
     }    
   } // parsePoBoxFormat
     
   
  /*
   * Parses city field
   */
  private void parseCityFormat(XMLElement fieldElmt)
  {
    XMLElement tmpElmt = null;
    NodeList childNodes = null;
    NodeList formatNodes = null;
    
    // special_format is optional. Without it, or without format children in its first occurrence,
    // cityFormat stays null and getCityInSpecialFormat returns null.
    childNodes = fieldElmt.getChildrenByTagName("special_format");
    if(childNodes.getLength() == 0)
    {
      return;
    }
    tmpElmt = (XMLElement)childNodes.item(0);
    
    formatNodes = tmpElmt.getChildrenByTagName("format");
    if(formatNodes.getLength() == 0)
    {
      return;
    }
        
    try
    {
      this.cityFormat = new FormatExpression(formatNodes, this);
    } catch(GeocoderException e)
    {
      log.error("Invalid city format for " + getCountryName());
      this.isValid = false;      
    }  
  }  // private void parseCityFormat
  
  /*
   * Parses additional street address format
   */
  private void parseStreetAddressFormat(NodeList nodeList) throws XSLException
  {
    NodeList childNodes = null;
    XMLNode childNode = null;
    XMLNode nameChild = null;
     
    if(nodeList == null || nodeList.getLength() == 0)
    {
      return;
    }
    
    childNodes = ((XMLElement)nodeList.item(0)).getChildNodes();
    
    // One counter numbers house_number, each of prefix, base_name, suffix and street_type inside
    // street_name, and second_unit, in document order; street_name itself takes no position. For
    // example, house_number, street_name(prefix, base_name, street_type), second_unit gives 0, 1,
    // 2, 3, 4. Only the first street_address element is read.
    int tmpCounter = 0;
    
    for(int j = 0; j < childNodes.getLength(); j++)
    {
      // Text nodes are included here too. Their node name never equals a field name, so they are
      // passed over.
      childNode = (XMLNode)childNodes.item(j);      
      if(childNode.getNodeName().equals("house_number"))
      {
        this.houseNumberInLineOrder = tmpCounter++;
        
        try
        {
          nodeList = childNode.selectNodes("format");          
          this.houseNumberFormat = new FormatExpression(childNode.selectNodes("format"), this);
        } catch(GeocoderException e)
        {
          log.error(e);
          log.error("Invalid additional street address format for " + 
                     getCountryName());
          this.isValid = false;
          // The first bad format stops parsing, so any fields after it keep their in-line orders
          // at -1.
          return;      
        }        
      }
      else if(childNode.getNodeName().equals("street_name"))
      {
        NodeList nameChildNodes = childNode.getChildNodes();
        
        for(int k = 0; k < nameChildNodes.getLength(); k++)
        {
          nameChild = (XMLNode)nameChildNodes.item(k);
          
          if(nameChild.getNodeName().equals("prefix"))
          {
            this.streetPrefixInLineOrder = tmpCounter++;
          }
          else if(nameChild.getNodeName().equals("base_name"))
          {
            this.streetBaseNameInLineOrder = tmpCounter++;            
          }
          else if(nameChild.getNodeName().equals("suffix"))
          {
            this.streetSuffixInLineOrder = tmpCounter++;
          }
          else if(nameChild.getNodeName().equals("street_type"))
          {
            this.streetTypeInLineOrder = tmpCounter++;
            // The whole special_format node list is handed to StreetTypeFormat, unlike the other
            // fields, which pass format children.
            nodeList = nameChild.selectNodes("special_format");
            
            if (nodeList.getLength() > 0)
            {
              try
              {
                this.streetTypeFormat = new StreetTypeFormat(nodeList, this);                                                      
              } catch(GeocoderException e)
              {
                log.error(e);
                log.error("Invalid special street type format for " + 
                           getCountryName());
                this.isValid = false;      
                return;    
              }               
            }            
          }
          else if(nameChild.getNodeName().equals("special_format"))
          {
            try
            {
              this.streetNameFormat = new FormatExpression(nameChild.selectNodes("format"), this);
            } catch(GeocoderException e)
            {
              log.error(e);
              log.error("Invalid special street name format for " + 
                         getCountryName());
              this.isValid = false;
              return;      
            }                        
          }
        }
      }
      else if(childNode.getNodeName().equals("second_unit"))
      {
        this.secondUnitInLineOrder = tmpCounter++;
        nodeList = childNode.selectNodes("special_format");
        
        if (nodeList.getLength() > 0)
        {
          // Only the first special_format element is used.
          XMLElement tmpElmt = (XMLElement)nodeList.item(0);
          
          try
          {
            this.secondUnitFormat = new FormatExpression(tmpElmt.getChildrenByTagName("format"), this);
          } catch(GeocoderException e)
          {
            log.error(e);
            log.error("Invalid special second unit format for " + 
                       getCountryName());
            this.isValid = false;
            return;
          }  
        }                       
      }       
    }    
  }  
  
  /*
   *  Converts XML string into XML document
   */
  private XMLDocument parseString(String stringToParse) throws IOException,
                                                               SAXException
  {
    DOMParser parser = null;
    ByteArrayInputStream inputStream = null;
    
    parser = new DOMParser();
    // getBytes() encodes with the platform default charset.
    inputStream = new ByteArrayInputStream(stringToParse.getBytes());
    
    // non-validating mode
    parser.setValidationMode(0);
    try
    {
      parser.parse(inputStream);      
    } catch(SAXParseException ex)       
    {
      throw(ex);    
    }     
    return parser.getDocument();    
  }
  
  /*
   * Gets the number of words in a string. The string may have 
   * multiple words seperated by one space.
   */
  private int getWordCount(String text)
  {
    int result = 1;
    int pos = 0;
      
    while ((pos = text.indexOf(' ', pos + 1)) > 0 && pos < text.length() - 1)
    {
      result += 1;
    }

    return result;
  }
  
  //------------------------------------------------------------------------
  // public methods
  //------------------------------------------------------------------------
    
  public boolean isValid()
  {
    // False after any parse or format error. The object still exists, so callers must check this
    // before using it.
    return this.isValid;
  }
  
  public boolean isCountryName(String name)
  {
    return this.country.getKeyword(name) != null;
  }
  
  /*
   * Determines whether street type tables are empty
   */
  public boolean streetTypeTableIsEmpty()
  {
    return (this.streetType.isEmpty() && this.inLineStreetType.isEmpty());
  }
  
  /*
   * Determines whether street prefix table is empty
   */
  public boolean streetPrefixTableIsEmpty()
  {
    return this.prefix.isEmpty();
  }
  
  /*
   * Determines whether street suffix table is empty
   */
  public boolean streetSuffixTableIsEmpty()
  {
    return this.suffix.isEmpty();
  }
  
  /*
   * Determines whether second unit table is empty
   */
  public boolean secondUnitTableIsEmpty()
  {
    return this.secUnit.isEmpty();
  }
  
  /*
   * Determines whether region table is empty
   */
   public boolean regionTableIsEmpty()
  {
    return this.region.isEmpty();
  }
      
  /*
   * Determines whether city table is empty
   */
  public boolean cityTableIsEmpty()
  {
    return this.city.isEmpty();
  }
  
  /*
   * Determines whether street dictionary is empty
   */
  public boolean streetDictionaryIsEmpty()
  {
    return this.streetDictionary.isEmpty();
  }
  
  /*
   * Determines whether dictionary is empty
   */
  public boolean localityDictionaryIsEmpty()
  {
    return this.localityDictionary.isEmpty();
  }
    
  /**
   * Determines whether this address format uses the format:
   * city line is beyond street address line.
   * @return <code>true</code> if this address format uses WESTERN_ADDRESS_ORDER
   */
  public boolean isWesternAddressFormat()
  {
    // Compares raw line indices, so a missing field (-1) counts as coming before every present
    // one. When both fields are missing, or both share a line, neither western nor eastern is
    // reported.
    if(this.cityLineOrder > this.streetAddressLineOrder)
    {
      return true;
    }
    return false;    
  }
  
  /**
   * Determines whether this address format uses the format:
   * street address line is beyond city line.
   * @return <code>true</code> if this address format uses EASTERN_ADDRESS_ORDER
   */
  public boolean isEasternAddressFormat()
  {
    if(this.cityLineOrder < this.streetAddressLineOrder)
    {
      return true;
    }
    return false;    
  }
  
  /**
   * Determines whether this address format holds a postal code within it.
   * @return <code>true</code> if this address format uses postal code.
   */
  public boolean postalCodeIsAllowed()
  {
    return (this.postalCodeInLineOrder > -1);
  }
  
  /**
   * Determines whether this address format holds a sub-area within it.
   * @return <code>true</code> if this address format uses sub-area.
   */
  public boolean subAreaIsAllowed()
  {
    return (this.subAreaLineOrder > -1);
  }
  
  /**
   * Determines whether this address format holds a region within it.
   * @return <code>true</code> if this address format uses region.
   */
  public boolean regionIsAllowed()
  {
    return (this.regionLineOrder > -1);
  }
  
  /**
   * Determines whether the region in this address format is optional.
   * Region, although holds in format, sometimes in postal ddresses is not mentioned.
   * @return <code>true</code> if region is optional in this address format.
   */
  public boolean regionIsOptional()
  {
    return this.regionIsOptional;
  }
  
  /**
   * Determines whether postal code follows city in this address format.
   * @return <code>true</code> if postal code follows city in this address format.
   */
  public boolean postalCodeFollowsCity()
  {
    // Ties on the same line are settled by in-line order. A missing postal code never follows a
    // present city, while a present postal code always follows a missing city.
    if(this.postalCodeLineOrder > this.cityLineOrder)
    {
      return true;
    }
    if(this.postalCodeLineOrder == this.cityLineOrder &&
       this.postalCodeInLineOrder > this.cityInLineOrder)
    {
      return true;
    }   
    return false;
  }
  
  /**
   * Determines whether region follows city in this address format.
   * @return <code>true</code> if region follows city in this address format.
   */
  public boolean regionFollowsCity()
  {
    if(this.regionLineOrder > this.cityLineOrder)
    {
      return true;
    }
    if(this.regionLineOrder == this.cityLineOrder &&
       this.regionInLineOrder > this.cityInLineOrder)
    {
      return true;
    }   
    return false;  
  }
  
  /**
   * Determines whether city follows sub-area in this address format.
   * @return <code>true</code> if city follows sub-area in this address format.
   */
  public boolean cityFollowsSubArea()
  {
    // If the format has no sub_area, any present city counts as following it.
    if(this.cityLineOrder > this.subAreaLineOrder)
    {
      return true;
    }
    if(this.subAreaLineOrder == this.cityLineOrder &&
       this.cityInLineOrder > this.subAreaInLineOrder)
    {
      return true;
    }   
    return false;  
  }
  
  /**
   * Determines whether street name (base name) follows house number in this address format.
   * @return <code>true</code> if street name follows house number in this address format.
   */
  public boolean streetNameFollowsHouseNumber()
  {
    // Both values come from the single counter of the street address element, so this compares
    // positions within that element.
    return (this.streetBaseNameInLineOrder > this.houseNumberInLineOrder);
  }
  
  /**
   * Determines whether second unit follows street address in this address format.
   * @return <code>true</code> if second unit follows street address in this address format.
   */
  public boolean secondUnitFollowsStreetAddress()
  {
    return (this.secondUnitInLineOrder > this.streetBaseNameInLineOrder);
  }
  
  /**
   * Determines whether street type follows street base name in this address format.
   * @return <code>true</code> if street type follows street base name in this address format.
   */
  public boolean streetTypeFollowsBaseName()
  {
    return (this.streetTypeInLineOrder > this.streetBaseNameInLineOrder);
  }
  
  /**
  * Determines whether street type follows the given base name
  */
 public boolean streetTypeFollowsBaseName(String streetType)
 {
   // Column 0 of the street type table holds the position flag. Only F gives true here; B is
   // reported by streetTypeFollowsOrProceedsBaseName. An unknown street type gives false.
   String order = this.streetType.getKeyword(streetType, 0);
   return "F".equals(order);
 }
 
 /**
  * Determines whether street type proceeds or follows 
  * then given base name
  */
 public boolean streetTypeFollowsOrProceedsBaseName(String streetType)
 {
   String order = this.streetType.getKeyword(streetType, 0);
   return "B".equals(order);
 }
 
 /*
  * Determines whether the keyword follows the unit number
  */
 public boolean secUnitKeywordFollowsUnitNumber(String keyword)
 {
   // Column 0 of the second unit table: F means the keyword comes after the unit number. An
   // unknown keyword gives false.
   String order = this.secUnit.getKeyword(keyword, 0);
   return "F".equals(order);
 }
 
 /*
  * Determines whether the given in-line street type
  * follows the base name
  */
 public boolean inLineStreetTypeFollowsBaseName(String streetType)
 { 
   String order = this.inLineStreetType.getKeyword(streetType, 0);
   return "F".equals(order);
 }
 
 /*
  * Determines whether the given in-line street type
  * proceeds the base name
  */
 public boolean inLineStreetTypeProceedsBaseName(String streetType)
 { 
   String order =  this.inLineStreetType.getKeyword(streetType, 0);
   return "P".equals(order);
 }
 
 /*
  * Specifies if words may not be seperated.
  */
 public boolean wordMayNotBeSeperated()
 {
   return this.wordMayNoBeSeperated;
 }
 
 /*
  * Determines whether a street type is marked as
  * seperable ("S") from the base name
  */
 public boolean seperateStreetType(String streetType)
 {
   // Column 1 holds the separability mark.
   String mark =  this.streetType.getKeyword(streetType, 1);
   return "S".equals(mark);
 }
 
 public boolean seperateSpecialStreetType(String streetType)
 {
   // Requires a special street type format. streetTypeFormat is null unless the street_type
   // element had a special_format.
   return this.streetTypeFormat.seperateFromBaseName(streetType);
 }
 
 /**
  * Determines whether a street type follows base name 
  * when it is written in a special format.
  */
 public boolean specialStreetTypeFollowsBaseName(String streetType)
 {
   // Same precondition as seperateSpecialStreetType.
   return this.streetTypeFormat.followsBaseName(streetType);
 }
 
 /**
  * Determines whether an in-line street type is marked as
  * seperable ("S") from the base name
  */
 public boolean seperateInLineStreetType(String streetType)
 {
   String mark =  this.inLineStreetType.getKeyword(streetType, 1);
   return "S".equals(mark);
 }
 
 /** 
  * Gets the valid seperators between words in this particular format.
  * @return A string containing valid word-seperators for this address format.
  */
 public String getUnitSeperators()
 {
   return this.unitSeperators;
 }
      
 /*
  * Returns the name of a street type by an 
  * abbreviation
  */
 public String getStandAloneStreetType(String abbrName)
 {
   // Column 2 holds the output name of the street type.
   return this.streetType.getKeyword(abbrName, 2);
 }
 
 /**
  * Scans the in-line street type table for a keyword that the input starts or ends with, and
  * returns the keyword as written in the table, not the whole input. Only variants with the same
  * word count as the input are tried. An exact match is refused by the length test, so the keyword
  * must be joined to more text. For example, with flag P and variant "ABC", input "ABCDE" returns
  * "ABC" but input "ABC" returns null. The first matching row wins, and a null table gives null.
  */
 public String getInLineStreetType(String inputWord)
 {
   String list[][] = this.inLineStreetType.getTable();
   int wordLength = inputWord.length();
   int wrdCnt = getWordCount(inputWord);
   if (list != null)
   {
   for(int i = 0; i < list.length; i++)
   {
     // Columns 0 to 2 hold the position flag, the separability mark and the output name, so the
     // keyword variants start at column 3.
     for(int j = 3; j < list[i].length; j++)
     {
       // A multi-word variant is compared only with input that has the same number of words.
       if (wrdCnt == getWordCount(list[i][j]))
       {
       //----------------------
       // P (proceeds) 
       //----------------------  
       if (list[i][0].equals("P"))
       {
         if ((inputWord.startsWith(list[i][j])) && (wordLength != list[i][j].length()))
         {
           return list[i][j];
         }
       }
       else
       {     
       //----------------------
       // F (follows)
       //----------------------  
         if ((inputWord.endsWith(list[i][j])) && (wordLength != list[i][j].length()))
         {
           return list[i][j];
         }
       //----------------------
       // B (proceeds or follows)
       //----------------------  
         else if (list[i][0].equals("B"))
         {
           // A B row falls back to a leading match only when the trailing match failed. F rows
           // never match at the start.
           if ((inputWord.startsWith(list[i][j])) && (wordLength != list[i][j].length()))
           {
             return list[i][j];
           }
         }
       }
       } // if length check
     } // for j
   } // for i
   } // if list != null
   return null; 
 }
 
 /**
  * Gets/returns the name of in-line street type by an 
  * abbreviation
  */
 public String getOutputInLineStreetType(String abbrName)
 {
   return this.inLineStreetType.getKeyword(abbrName, 2);
 }
 
 public String getStreetType(String inputWord)
 {
   // Stand-alone street types are looked up exactly first. Only when that fails are in-line types
   // searched by prefix or suffix.
   String streetType = getStandAloneStreetType(inputWord);
   if (streetType == null)
   {   
     return getInLineStreetType(inputWord);
   }
   return streetType;
 }
 
 /** 
  * Tests whether the current token represents a street type.
  * @return The result of the special street type match, 
  *         or -1 if there is no special street type format.
  */
 public int matchSpecialStreetType(String tokens[], int pos)
 {
   // Also returns -1 when pos is past the end of tokens.
   if (this.streetTypeFormat == null ||
       tokens == null ||
       tokens.length <= pos )
   {
   return -1;
   }
   return this.streetTypeFormat.match(tokens, pos);
 }
 
 /**
  * Tests from given position whether the format matches 
  * a prefix of base-name and street type or suffix. If yes, 
  * replaces all matched tokens with replace string.
  */ 
 public int matchAndReplaceSpecialStreetType(String tokens[], int pos)
 {
   if ((this.streetTypeFormat == null) || (tokens == null) || (tokens.length <= pos ))
   {
   return -1;
   }
   return this.streetTypeFormat.matchAndReplace(tokens, pos);
 }
 
 /**
  * Returns the abbreviation of a street prefix by a 2nd word.
  */
 public String getStreetPrefixAbbr(String name)
 {
   return this.prefix.getKeyword(name, 0);
 }
 
 /**
  * Returns the name of a street prefix by an abbreviation.
  */
 public String getStreetPrefixName(String abbr)
 {
   return this.prefix.getKeyword(abbr, 1);
 }
 
 /**
  * Returns the  abbreviation of a street suffix by a 2nd word.
  */
 public String getStreetSuffixAbbr(String name)
 {
   return this.suffix.getKeyword(name, 0);
 }
 
 /**
  * Returns the  name of a street suffix by an abbreviation.
  */
 public String getStreetSuffixName(String abbr)
 {
   return this.suffix.getKeyword(abbr, 1);
 }
 
 /**
  * Returns the abbreviation of a second unit abbr. by a 2nd word.
  */
 public String getSecUnit(String inputWord)
 {
   // Removes digits from the word so that a second unit keyword written together with its number
   // can be looked up on its own; the cleaned word is then looked up in column 1 of the second
   // unit table. Digits that belong to a backslash-u escape (a backslash, then 'u' or 'U', then
   // hex digits) are kept.
   StringBuffer inString = new StringBuffer(inputWord);
   boolean     escaped = false;
   boolean     skipNumeric = false;
   int         escapeCounter = 0;    
   
    // Every character is examined; after a deletion the same index is examined again.
    for (int i = 0; i < inString.length(); i++)
    {
      // Once an escape has turned out not to be hex, every later digit is dropped and escapes are
      // no longer tracked.
      if (skipNumeric)
      {
        if (Character.isDigit(inString.charAt(i)))                                  
        {
          inString.deleteCharAt(i--);
        }
        continue;
      }
      // escapeCounter is the number of characters seen since the backslash: the backslash itself
      // is 0, the 'u' is 1 and the hex digits are 2 to 5.
      if (escaped)
      { 
        escapeCounter++;
      }
      // After four hex digits the escape is complete, so digits that follow count as ordinary
      // digits again.
      if (escapeCounter > 5)
      {
        escaped = false;
        escapeCounter = 0;
      }            
      if (inString.charAt(i) == '\\')
      { 
        escaped = true;
        escapeCounter = 0;
      }
      // A backslash that is not directly followed by 'u' or 'U' does not start an escape.
      if ((inString.charAt(i) != 'u') && (inString.charAt(i) != 'U'))
      {
        if (escapeCounter == 1)
        {
          escaped = false;
          escapeCounter = 0;
        }
      }
      /*
       * if the second escapeCounter is reached, check if
       * remaining characters are HEX digits; if not, treat the string
       * as regular string; do not delete HEX numbers and do
       * not lookup.
       */
      if (escaped)
      {
        // Characters 2 to 5 of an escape must be decimal or hex digits; any other character there
        // means the text was not an escape after all.
        if ((escapeCounter > 1) && (!Character.isDigit(inString.charAt(i))))
        {
          String hexDigits = "ABCDEFabcdef";
          boolean isHexDigit = false;
          for (int j = 0; j < hexDigits.length(); j++)
          {
            if (inString.charAt(i) == hexDigits.charAt(j))
            {
              isHexDigit = true;
              break;
            }
          }
          if (!isHexDigit)
          {  
            escaped = false;
            // Together with the loop increment this resumes at the character right after the 'u',
            // which is then rescanned in skipNumeric mode.
            i = i - escapeCounter + 1;
            skipNumeric = true;
            continue;
          }    
        }     
      }
      
      // Deleting shifts the rest of the buffer left by one position.
      if ((Character.isDigit(inString.charAt(i))) && (!escaped))                                 
      {
        inString.deleteCharAt(i--);
      }        
    }
    inputWord = inString.toString();
    
    return this.secUnit.getKeyword(inputWord, 1);
 }
 
 /**
  * Returns the abbreviation of a region by a 2nd word.
  */
 public String getRegionAbbr(String name)
 {
   return this.region.getKeyword(name, 0);
 }
 
 /**
  * Returns the name of a region by an abbreviation.
  */
 public String getRegionName(String abbr)
 {
   return this.region.getKeyword(abbr, 1);
 }
 
 /**
  * Returns the abbreviation of a city by a 2nd word.
  */
 public String getCityAbbr(String name)
 {
   return this.city.getKeyword(name, 0);
 }
 
 /**
  * Returns the name of a city by an abbreviation.
  */
 public String getCityName(String abbr)
 {
   return this.city.getKeyword(abbr, 1);
 }
 
 /**
  * Gets order of the address line, e.g. 0., 1., 2., ...
  * @return The order of the address line.
  */
 public int getAddressLineOrder()
 {
   return this.addressLineOrder;
 }
 
 /**
  * Gets the maximum length of a country name in this address format.
  * @return The maximum length of a country name in this address format.
  */
 public int getMaxLengthOfCountryName()
 {
   return this.maxLengthOfCountryName;
 }
 
 /**
  * Gets the maximum length of a postal code datatype 
  * in this address format.
  * @return The maximum length of a postal code datatype 
  * in this address format.
  */
 public int getMaxLengthOfPostalCode()
 {
   // Requires a postal_code element in the format; postalCodeFormat is null otherwise.
   return this.postalCodeFormat.getMaxFormatLength();
 }
 
 /**
  * Gets the maximum length of a street name datatype 
  * in additional address format.
  * @return The maximum length of a street name datatype 
  * in additional address format.
  */
 public int getMaxLengthOfStreetNameInAddForm()
 {
   // Requires a special_format in street_name; streetNameFormat is null otherwise.
   return this.streetNameFormat.getMaxFormatLength();
 }
 
 /**
  * Gets the maximum length of a city datatype 
  * in table city.
  * @return The maximum length of a city datatype 
  * in table city.
  */
 public int getMaxLengthOfCity()
 {
   return this.city.getMaxLengthOfKeyword();
 }
 
 /**
  * Gets the maximum length of a region datatype 
  * in table region.
  * @return The maximum length of a region datatype 
  * in table region.
  */
 public int getMaxLengthOfRegion()
 {
   return this.region.getMaxLengthOfKeyword();
 }
 
 /**
  * Gets the maximum length of a house number datatype 
  * in additional address format.
  * @return The maximum length of a house number datatype 
  * in additional address format.
  */
 public int getMaxLengthOfHouseNumber()
 {
   // Requires a house_number element in the street address format.
   return this.houseNumberFormat.getMaxFormatLength();
 }
 
 /**
  * Gets the country name, whose code is input.
  * @return The country name.
  */
 public String getCountry(String countryCode)
 {
   return this.country.getKeyword(countryCode, 2);
 }
 
 /**
  * Gets the extracted portion of the postal code,
  * e.g. 92121-1897 -> 92121.
  * @return The extracted portion of the postal code.
  */
 public String getPostCode(String postCode)
 {
   if (this.postalCodeFormat == null)
   {
     return null;
   }
   return this.postalCodeFormat.getMatchedOutput(postCode);
 }
 
 /**
  * Gets the extracted portion of the postal code,
  * e.g. 92121-1897 -> 1897.
  * @return The extracted portion of the postal code.
  */
 public String getAddonPostCode(String postCode)
 {
   if (this.postalCodeFormat == null)
   {
     return null;
   }
   //----------------------
   // return appendix
   //----------------------
   return this.postalCodeFormat.getMatchedAddonOutput(postCode);
 }
 
  /**
  * Tests whether the current token represents a postal code datatype.
  * @return The result of the postal code match, 
  *         or -1 if there is no postal code format.
  */ 
 public int matchPostCode(String tokens[], int pos)
 {
   if (this.postalCodeFormat == null)
   {
     return -1;
   }
   return this.postalCodeFormat.match(tokens, pos);
 }
 
 /**  
  * Tests whether the current token represents a PO Box datatype.
  * @return The result of the PO Box match and replace, 
  *         or -1 if there are no tokens or no PO Box format.
  */
 public int matchAndReplacePoBox(String[] tokens, int pos)
 {
   if ((tokens == null) || (this.poBoxFormat == null))
   {
     System.out.println("AF.matchAndReplacePoBox(): returning -1");
     return -1;
   }
   return this.poBoxFormat.matchAndReplace(tokens, pos);
 }

 public String getCityInSpecialFormat(String token)
 {
   if (this.cityFormat == null)
   {
     return null;
   }
   return this.cityFormat.getMatchedOutput(token);
 }
 
 public String getHouseNumber(String token)
 {
   if (this.houseNumberFormat == null)
   {
     return null;
   }
   return this.houseNumberFormat.getMatchedOutput(token);
 }
 
 public int matchHouseNumber(String tokens[], int pos)
 {
   // pos must lie inside tokens, otherwise this returns -1.
   if ((tokens == null) || (this.houseNumberFormat == null) || (pos < 0) || (pos >= tokens.length) )
   {
     return -1;
   }
   return this.houseNumberFormat.match(tokens, pos);
 }
 
 /**
  * Tests whether the current token represents a house number datatype; the matched tokens are
  * replaced by the format's output, e.g. "12", "B" becomes "12 B", "".
  * @return The result of the house number match, 
  *         or -1 if there are no tokens or no house number format.
  */
 public int matchAndReplaceHouseNumber(String tokens[], int pos)
 {
   if ((tokens == null) || (this.houseNumberFormat == null) )
   {
     return -1;
   }
   return this.houseNumberFormat.matchAndReplace(tokens, pos);
 }
 
 /**
  * Returns the substring mapped to street name in 
  * additional address format.
  */
 public String getStreetNameInAddForm(String token)
 {
   if (this.streetNameFormat != null)
   {
    return this.streetNameFormat.getMatchedOutput(token);
   }
   return null;
 }

 /** 
  * Tests whether the current token(s) are mapped to street name in addinational address format.
  * @return The result of the street name match, 
  *         or -1 if there are no tokens or no street name format.
  */
 public int matchStreetNameInAddForm(String tokens[], int pos)
 {
   if ((tokens == null) || (this.streetNameFormat == null) )
   {
     return -1;
   }
   return this.streetNameFormat.match(tokens, pos);
 }

 /**
  * Tests whether the current token(s) are mapped to street name; the matched tokens are replaced
  * by the format's output.
  * @return The result of the street name match, 
  *         or -1 if there are no tokens or no street name format.
  */
 public int matchAndReplaceStreetNameInAddForm(String tokens[], int pos)
 {
   if ((tokens == null) || (this.streetNameFormat == null) )
   {
     return -1;
   }
   return this.streetNameFormat.matchAndReplace(tokens, pos);
 }

 /**
  * Tests whether the current string is in form that can use second unit keywords.
  * @return The substring that can use second unit keywords 
  *         if it is in form that can hold second unit keywords.
  */
 public String getSecondUnitInAddForm(String token)
 {
   if(this.secondUnitFormat != null)
   {
    return this.secondUnitFormat.getMatchedOutput(token);
   }
   return null;
 }
 
 /** 
  * Tests whether the current token(s) are mapped to second unit in additional address format.
  * @return The result of the second unit match, 
  *         or -1 if there are no tokens or no second unit format.
  */
 public int matchSecondUnitInAddForm(String tokens[], int pos)
 {
   if ((tokens == null) || (this.secondUnitFormat == null) )
   {
     return -1;
   }
   return this.secondUnitFormat.match(tokens, pos);
 }

 /**
  * Tests whether the current token(s) are mapped to second unit in additional address format; the
  * matched tokens are replaced by the format's output.
  * @return The result of the second unit match, 
  *         or -1 if there are no tokens or no second unit format.
  */
 public int matchAndReplaceSecondUnitInAddForm(String tokens[], int pos)
 {
  if ((tokens == null) || (this.secondUnitFormat == null) )
  {
    return -1;
  }
  return this.secondUnitFormat.matchAndReplace(tokens, pos);
 }
 
 /** 
 * Determines whether a given string matches a place name keyword.
 * Test is case insensitive while place name keywords are uppercase.
 * Input word may be '.' delimited; the delimeter is removed;
 * input word may be '/' or '\' delimited; the delimeter is left
 */
public boolean matchPlaceNameKeyword(String inputWord)
{
  if (this.placeName == null) return false;
  
  // Each space-separated token is uppercased and tried three ways. The first hit returns true, and
  // an input with no tokens gives false.
  StringTokenizer tokenizer = new StringTokenizer(inputWord," ");
  
  while(tokenizer.hasMoreTokens())
  {
    String item = tokenizer.nextToken().toUpperCase();
    
    // exact match
    //
    if (this.placeName.getKeyword(item) != null)
    {
      return true;
    }
    
    // remove '.' and test again
    // Rte. -> Rte
    StringTokenizer st = new StringTokenizer(item, ".");
    // Dots are removed rather than used as separators, so "RTE." and "R.T.E" both become "RTE".
    String output = "";
    while (st.hasMoreTokens())
    { 
      output += st.nextToken();
    }
    if (this.placeName.getKeyword(output) != null)
    {
      return true;
    }
    
    // split by '/' and '\' and test again
    //
    // A/Prefecture -> Prefecture
    //
    st = null;
    // A token made only of dots leaves output empty, so the split falls back to the original
    // token.
    if (output.compareTo("") != 0)
    {
      st = new StringTokenizer(output, "\\/");
    }
    else
    {
      st = new StringTokenizer(item, "\\/");
    }  
    // One matching piece is enough; the other pieces do not need to match.
    while (st.hasMoreTokens())
    {
      output = st.nextToken();
      if (this.placeName.getKeyword(output) != null)
      {
        return true;
      }
    }
  }
  return false;
}
    
 /**
  * Gets the name of the country where this address format is defined.
  * @return The name of the country where this address format is defined.
  */
 public String getCountryName()
 {
   return this.country.getKeyword(2);
 }

  /**
  * Gets the two-character country code of the country        
  * where this address format is defined.
  * @return The two-character country code of the country 
  * where this address format is defined.
  */
 public String getCountryCode2()
 {
   return this.country.getKeyword(0);
 }
 
 /**
  * Gets the three-character country code of the country        
  * where this address format is defined.
  * @return The three-character country code of the country 
  * where this address format is defined.
  */
 public String getCountryCode3()
 {
   return this.country.getKeyword(1);
 }
 
 /**
  * Gets the maximum length of the abbreviation for 
  * locality words, like Avenue, in this address format.
  * @return The maximum length of the abbreviation 
  * for locality words in this address format.
  */
 public int getMaxLengthOfLocalityDictionaryEntry()
 {
   return this.localityDictionary.getMaxLengthOfKeyword();
 }
 
 /**
  * Does dictionary lookup, given an abbreviation for 
  * a locality word.
  * @return The full locality name otherwise <code>null</code>.
  */
 public String lookupLocalityDictionary(String abbr)
 {
   return this.localityDictionary.getKeyword(abbr);
 }
 
 /**
  * Gets the maximum length of the abbreviation for 
  * street address words, like New South Wales.
  * @return The maximum length of the abbreviation 
  * for street address words in this address format.
  */
 public int getMaxLengthOfStreetDictionaryEntry()
 {
   return this.streetDictionary.getMaxLengthOfKeyword();
 }
 
 /**
  * Does dictionary lookup, given an abbreviation 
  * for a street address word, like Monash Freeway.
  * @return The full street address word otherwise <code>null</code>.
  */
 public String lookupStreetDictionary(String abbr)
 {
   return this.streetDictionary.getKeyword(abbr);
 }
 
 /**
  * Gets the maximum length of the abbreviation for 
  * common dictionary entries in this address format.
  * @return The maximum length of the abbreviation 
  * for common dictionary entries in this address format.
  */
 public int getMaxLengthOfCommonDictionaryEntry()
 {
   return this.commonDictionary.getMaxLengthOfKeyword();
 }
 
 /**
  * Does lookup in the common dictionary, given an abbreviation.
  * @return The full word otherwise <code>null</code>.
  */
 public String lookupCommonDictionary(String abbr)
 {
   return this.commonDictionary.getKeyword(abbr);
 }
 
 /**
  * Gets the order of the street address line, e.g. 0., 1., 2., ...
  * @return The order of the street address line.
  */
 public int getStreetAddressLineOrder()
 {
   return this.streetAddressLineOrder;
 }
 
 /**
  * Gets the order of the place name line, e.g. 0., 1., 2., ...
  * @return The order of the place name line.
  */
 public int getPlaceNameLineOrder()
 {
   return this.placeNameLineOrder;
 }
 
 /**
  * Gets the order of region in place e.g. 0, 1, etc.
  * @return The order of region.
  */
 public int getRegionOrder()
 {
   return this.regionOrder;
 }
 
 /**
  * Gets the maximum length of a street type datatype 
  * in table street type.
  * @return The maximum length of a street type datatype 
  * in table street type.
  */
 public int getMaxLengthOfStreetType()
 {
   return this.streetType.getMaxLengthOfKeyword();
 }
 
 /**
  * Gets the maximum length of an in-line street type datatype 
  * in table in-line street type.
  * @return The maximum length of an in-line street type datatype 
  * in table in-line street type.
  */
 public int getMaxLengthOfInLineStreetType()
 {
   return this.inLineStreetType.getMaxLengthOfKeyword();
 }
 
 /**
  * Gets the maximum length of second unit types (FLR, SUITE, OFC, ...).
  * Used table secondUnit.
  */
 public int getMaxLengthOfSecondUnitKeyword()
 {
   return this.secUnit.getMaxLengthOfKeyword();
 }

 /**
  * Gets the maximum length of PO Box abbreviations (e.g. FPO, APO) 
  * in table po_box.
  * @return The maximum length of PO Box abbreviations.
  */
 public int getMaxLengthOfPoBoxKeyword()
 {
   return this.poBox.getMaxLengthOfKeyword();
 }
 
 /**
  * Gets full PO Box keyword, given abbreviation.
  */
 public String getPoBoxKeyword(String abbr)
 {
   return this.poBox.getKeyword(abbr);
 }
 
 /**
  * Gets the line order of PO Box information in this address format.
  * @return The line order of PO Box information in this address format.
  */
 public int getPoBoxLineOrder()
 {
   return this.poBoxLineOrder;
 }
 
 /**
  * Gets the "In-Line" order of the house number in this address format.
  * @return The "In-Line" order of the house number in this address format.
  */
 public int getHouseNumberInLineOrder()
 {
   return this.houseNumberInLineOrder;
 }
 
 /**
  * Gets the "In-Line" order of the second unit information in this address format.
  * @return The "In-Line" order of the second unit information in this address format.
  */
 public int getSecondUnitInLineOrder()
 {
   return this.secondUnitInLineOrder;
 }
 
 /**
  * Gets the "In-Line" order of the street prefix in this address format.
  * @return The "In-Line" order of the street prefix in this address format.
  */
 public int getStreetPrefixInLineOrder()
 {
   return this.streetPrefixInLineOrder;
 }
 
 /**
  * Gets the "In-Line" order of the street base name in this address format.
  * @return The "In-Line" order of the street base name in this address format.
  */
 public int getStreetBaseNameInLineOrder()
 {
   return this.streetBaseNameInLineOrder;
 }

 /**
  * Gets the "In-Line" order of the street suffix in this address format.
  * @return The "In-Line" order of the street suffix in this address format.
  */
 public int getStreetSuffixInLineOrder()
 {
   return this.streetSuffixInLineOrder;
 }

 /**
  * Gets the "In-Line" order of the street type in this address format.
  * @return The "In-Line" order of the street type in this address format.
  */
 public int getStreetTypeInLineOrder()
 {
   return this.streetTypeInLineOrder;
 }
     
 /**
  * Gets the order of the city line in this address format.
  * @return The city line order.
  */
 public int getCityLineOrder()
 {
   return this.cityLineOrder;
 }
 
 /**
  * Gets the "In-Line-Order" order of the city in this address format.
  * @return The "In-Line-Order" order of the city in this address format
  */
 public int getCityInLineOrder()
 {
   return this.cityInLineOrder;
 }

/**
  * Indicates whether region keyword is optional 
  */   
public boolean isRegionOptional()
{
   return this.regionIsOptional;
}
  

/**
  * Gets the order of the region line in this address format.
  * @return The region line order.
  */
 public int getRegionLineOrder()
 {
   return this.regionLineOrder;
 }
 
 /**
  * Gets the "In-Line-Order" order of the region in this address format.
  * @return The "In-Line-Order" order of the region in this address format
  */
 public int getRegionInLineOrder()
 {
   return this.regionInLineOrder;
 }
 
 /**
  * Gets the order of the postal code line in this address format.
  * @return The postal code line order.
  */
 public int getPostalCodeLineOrder()
 {
   return this.postalCodeLineOrder;
 }
 
 /**
  * Gets the "In-Line-Order" order of the postal code in this address format.
  * @return The "In-Line-Order" order of the postal code in this address format
  */
 public int getPostalCodeInLineOrder()
 {
   return this.postalCodeInLineOrder;
 }

 /**
  * Gets the order of the country line in this address format.
  * @return The country line order.
  */
 public int getCountryLineOrder()
 {
   return this.countryLineOrder;
 }

 /**
  * Gets the "In-Line-Order" order of the country in this address format.
  * @return The "In-Line-Order" order of the country in this address format
  */
 public int getCountryInLineOrder()
 {
   return this.countryInLineOrder;
 }
}
