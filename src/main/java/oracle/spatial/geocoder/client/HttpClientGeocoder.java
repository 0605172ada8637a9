/*
 * Turns geocoder address objects into an XML geocode request, posts it as a form field to an HTTP
 * geocoding service (directly or through a proxy host), and turns the XML reply back into lists of
 * address objects. geocode and batchGeocode both follow the same path: addressToXMLString builds
 * one input_location per address, sendRequest posts the text and reads the whole reply,
 * parseString builds a DOM, and getResult maps each geocode element to a list of matches. The only
 * shared state is the service URL and proxy settings fixed at construction, so one instance can
 * serve repeated calls. Every failure in sending or parsing surfaces as an LBSException wrapping
 * the cause.
 */
package oracle.spatial.geocoder.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.LBSException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

import java.util.Base64;

public class HttpClientGeocoder implements Geocoder{
	
	/**
	 * Used as the full URL when no proxy host is set; with a proxy it becomes the file part of an
	 * http URL aimed at the proxy host.
	 */
	String geocoderURLStr;
	String proxyHost=null;
	int proxyPort = 80;
	/**
	 * When non-null, sendRequest adds a Basic Proxy-Authorization header built from this name and
	 * proxyPassword.
	 */
	String proxyUsername=null;
	String proxyPassword=null;
	
    /**
     * A null proxyHost selects a direct connection; proxyPort only matters when proxyHost is set.
     */
    public HttpClientGeocoder(String geocoderURLStr,String proxyHost,int proxyPort) {
        this.geocoderURLStr = geocoderURLStr;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }
  
  /**
   * return the external geocoder address.
   */  
  public ArrayList geocode(oracle.spatial.geocoder.common.GeocoderAddress inputAddress) throws LBSException {
      
      // The "xml_request=" prefix is the form field name; sendRequest URL-encodes only what
      // follows the first '='.
      String sReq = "xml_request=<?xml version=\"1.0\" standalone=\"yes\"?>"
              + "  <geocode_request vendor=\"elocation\">"
              + "    <address_list>";
        
      sReq = sReq+addressToXMLString(inputAddress);
      
      sReq = sReq + "    </address_list>"
              + "  </geocode_request>";
      
      String sResp=null;
      
      try {
          // The request text is dropped once sent so a large batch request can be reclaimed before
          // the reply is parsed.
          sResp = sendRequest(sReq);
          sReq = null;
      } catch (Exception e) {
          throw new LBSException("Error in sending request to elocation server.",e);
      }

      XMLDocument doc = null;
      try {
		  doc =  parseString(sResp);
      } catch (Exception e) {
          // The raw reply text is put into the message so a malformed service response can be
          // seen.
          throw new LBSException("Cannot parse the response:"+sResp,e);
      }
      sResp = null;
      // getResult yields one inner list per geocode element. With a single input location, the
      // first inner list holds all matches for that address.
      ArrayList result = getResult(doc);
      if(result !=null && result.size()!=0) {
          return (ArrayList)result.get(0);
      }
      // A null or empty result gives an empty list rather than null.
      return new ArrayList();
  }
  
  
  public ArrayList batchGeocode(ArrayList addressList) throws LBSException {
      // Null or empty input returns at once without contacting the service.
      if(addressList == null || addressList.size() == 0) {
          return new ArrayList();
      }

      String sReq = "xml_request=<?xml version=\"1.0\" standalone=\"yes\"?>"
          + "  <geocode_request vendor=\"elocation\">"
          + "    <address_list>";
    
      for(int i=0;i<addressList.size();i++) {
          oracle.spatial.geocoder.common.GeocoderAddress oneAddress = 
              (oracle.spatial.geocoder.common.GeocoderAddress)addressList.get(i);
       
          // Addresses go into the request in list order, each tagged with its id attribute, so
          // answers can be tied back to inputs by id.
          sReq = sReq+addressToXMLString(oneAddress);
      }

      sReq = sReq + "    </address_list></geocode_request>";
      String sResp=null;
	  
      try {
        sResp = sendRequest(sReq);
        sReq = null;
      } catch (Exception e) {
       throw new LBSException("Error in sending request to elocation server.",e);
      }

      XMLDocument doc = null;
      try {
         doc =  parseString(sResp);
      } catch (Exception e) {
         throw new LBSException("Cannot parse the response:"+sResp,e);
      }
      sResp = null;
      ArrayList result = getResult(doc);
      if(result !=null && result.size()!=0) {
          // The outer list has one entry per geocode element in reply order, each entry being that
          // location's list of matches.
          return result;
      }
      
      return new ArrayList();
  }


    /**
     * Posts the request body and returns the reply decoded as UTF-8; I/O errors are printed and
     * rethrown to the caller.
     */
    private String sendRequest(String sReq) throws Exception {
     
      URLConnection connection = null; 
      URL httpServletUrl = null;
      DataOutputStream dos = null;

      // Send a request to the http servlet server       
      try{
          if(proxyHost == null) 
          {
             httpServletUrl = new URL(geocoderURLStr);
          }
          else
          {
             // URL(protocol, host, port, file) puts the request on the proxy host and port with
             // geocoderURLStr as the requested resource.
             httpServletUrl = new URL("http",proxyHost, proxyPort, geocoderURLStr);
          }
          
          connection= httpServletUrl.openConnection();
          connection.setDoInput(true);
          connection.setDoOutput(true);
          // Caching is off so every geocode request reaches the service.
          connection.setUseCaches(false);
          connection.setRequestProperty("Content-Type",
                  "application/x-www-form-urlencoded");
          //basic authentication
          if(proxyUsername != null) 
          {
             String credentials=proxyUsername+":"+proxyPassword;
             // The name and password are joined with ':' and Base64 encoded, as HTTP Basic
             // authentication expects; getBytes uses the platform default charset.
             connection.setRequestProperty("Proxy-Authorization","Basic "+Base64.getEncoder().encodeToString(credentials.getBytes()));
          }
          
          dos = new DataOutputStream( connection.getOutputStream() );
          
          // The XML is form-encoded, so '&', '+' and '%' in it reach the service unchanged.
          int eq = sReq.indexOf('=');
          // Example: in "xml_request=<a/>", indexOf('=') is 11, so substring(0, 12) keeps
          // "xml_request=" as is. Later '=' signs inside the XML attributes are part of the
          // encoded value.
          dos.writeBytes(sReq.substring(0, eq + 1) + URLEncoder.encode(sReq.substring(eq + 1), "UTF-8"));
          dos.flush();
          // The output side is closed before the reply is read, which ends the request body.
          dos.close();
      } catch (IOException e) {
          e.printStackTrace();
          // The stream is closed quietly here, and the original IOException is the one rethrown.
          if (dos != null) try { dos.close(); } catch (IOException x) {}
          throw e;
      }
      
      
      // read the respsonse from the http servlet until end of stream
      boolean condition = true;
      int c;
      DataInputStream res = null;
      ByteArrayOutputStream respBytes = new ByteArrayOutputStream(4096);
      
      try {
         res = new DataInputStream( connection.getInputStream() );
         // The loop has no normal exit; readByte throws EOFException at end of stream, and that
         // exception is the normal return path.
         while (condition) {
             // Bytes are collected until the stream ends, then decoded as UTF-8, the service's
             // encoding.
             c = res.readByte();
             respBytes.write(c);
         }
      } catch (EOFException e) {
    	  // Whole reply bytes are decoded at once, so multi-byte UTF-8 characters split across
    	  // reads still decode correctly.
    	  return respBytes.toString("UTF-8");
      } catch (IOException e) {
          e.printStackTrace();
          throw e;
      } finally {
          // closed on every exit, the normal end of the stream included
          if (res != null) try { res.close(); } catch (IOException e) {}
      }
      
      return "";
    }

  public ArrayList getCountryList() {
      // This client offers no country list; callers always get a new empty list.
      return new ArrayList(0);
  }

  private XMLDocument parseString(String xmlString) throws Exception
  {
      XMLDocument xdoc = null;
      DOMParser xparser = new DOMParser();
      // Encoded back as UTF-8, the encoding the reply was read with (the XML default).
      ByteArrayInputStream bais = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
      // non-validating
      xparser.setValidationMode(0);
      // Validation mode 0 parses without checking the reply against any DTD or schema.
      xparser.parse(bais);
      xdoc = xparser.getDocument();

      return xdoc;
  }
                                 
  /**
   * Returns null for a null document. A root component_error element becomes an LBSException
   * carrying its text. Otherwise returns a list of match lists, one per geocode element.
   */
  private ArrayList getResult(XMLDocument xmlDoc) throws LBSException
  {
    NodeList pNodeList = null;
    XMLElement elem = null;

    if(xmlDoc == null)
    {
       return null;
    }

    try {
          // Absolute path: only a component_error at document root counts as a service error.
          pNodeList = xmlDoc.selectNodes("/component_error");
    } catch (Exception e) {
       throw new LBSException("Geocoder error", e);
    }
    if(pNodeList.getLength() > 0) {
      elem =((XMLElement)(pNodeList.item(0)));
      throw new LBSException(elem.getTextContent());
    }

     
    try {
          pNodeList = xmlDoc.selectNodes("/geocode_response/geocode");
    } catch (Exception e) {
       throw new LBSException("Geocoder error", e);
    }

    int nLocation = pNodeList.getLength();
    ArrayList geoList = new ArrayList(nLocation);



    for(int i=0;i<nLocation;i++) {
      // one geocode element per input_location
      elem = (XMLElement)pNodeList.item(i);
      long id = 0;
      try {
        // A missing or non-numeric id attribute leaves the id at 0.
        id = Long.parseLong(elem.getAttribute("id"));
      } catch (Exception e) {}

      // Get match or matches depending on nmultimatch. When there is no match,
      // add an empty address carrying the id.
      NodeList matchList = elem.getChildrenByTagName("match");
      int nMatch = matchList.getLength();

      ArrayList oneGeoList = null;
      if (nMatch > 0) {
          oneGeoList = new ArrayList(nMatch);
          for(int k=0;k<nMatch; k++) {
              XMLElement matchElem = (XMLElement)matchList.item(k);
              oneGeoList.add(getResponseAddress(matchElem,id));
          }
       } else {
          // With no match elements, a bare address carrying only the id keeps one entry per input
          // location, so batch positions stay aligned.
          oneGeoList = new ArrayList();
          oracle.spatial.geocoder.common.GeocoderAddress addr =
              new oracle.spatial.geocoder.common.GeocoderAddress();
              addr.setId(id);
              oneGeoList.add(addr);
       }
      
       geoList.add(oneGeoList);
    }
    return geoList;
  }
  
  /**
   * Builds one address from a match element: coordinates, match code and match vector from its
   * attributes, and location fields from its first output_address child.
   */
  private oracle.spatial.geocoder.common.GeocoderAddress getResponseAddress( XMLElement matchElement,
                                                                 long id) {
      oracle.spatial.geocoder.common.GeocoderAddress geocodedAddress =
          new oracle.spatial.geocoder.common.GeocoderAddress();
          geocodedAddress.setId(id);
          // DOM getAttribute returns an empty string for an absent attribute. A match the service
          // wrote as "not geocoded" has no longitude or latitude and keeps null coordinates.
          try {
              // If either attribute is empty or not numeric, parseDouble throws, setCoordinates is
              // skipped, and both coordinates stay unset.
              geocodedAddress.setCoordinates(Double.parseDouble(matchElement.getAttribute("longitude")),
                                                  Double.parseDouble(matchElement.getAttribute("latitude")));
          } catch (NumberFormatException e) {}
          int matchCode = 0;
          try {
            // A missing or malformed match_code leaves 0.
            matchCode = Integer.parseInt(matchElement.getAttribute("match_code"));
          } catch (Exception e) {}
      
          geocodedAddress.setMatchCode(matchCode);
    
          // The error_message attribute is kept as the match vector; an absent attribute gives an
          // empty string.
          geocodedAddress.setMatchVector(matchElement.getAttribute("error_message"));
    
          //output_adddress
          XMLElement addELement= (XMLElement)matchElement.getChildrenByTagName("output_address").item(0);
          geocodedAddress.setName(addELement.getAttribute("name"));
          geocodedAddress.setHouseNumber(addELement.getAttribute("house_number"));
          geocodedAddress.setStreet(addELement.getAttribute("street"));
          geocodedAddress.setBuiltUpArea(addELement.getAttribute("builtup_area"));
          geocodedAddress.setOrder1(addELement.getAttribute("order1_area"));
          geocodedAddress.setSubArea(addELement.getAttribute("sub_area"));
          geocodedAddress.setPostalCode(addELement.getAttribute("postal_code"));
    
          geocodedAddress.setSide(addELement.getAttribute("side"));
          
          try {
              // A bad or missing edge_id leaves the edge id at its default; percent below is
              // handled the same way.
              geocodedAddress.edgeId  =  Long.parseLong(addELement.getAttribute("edge_id"));
          }catch(Exception e) {}
    
          try {
             geocodedAddress.percent  =  Double.parseDouble(addELement.getAttribute("percent"));
          }catch(Exception e) {}
    
          return geocodedAddress;
}

    // Escapes characters that would break out of an XML attribute value; null stays null.
    private static String escapeXml(String value) {
      // Null passes through unchanged, so callers that concatenate it get the text "null".
      if (value == null) {
          return null;
      }
      // The '&' replacement runs first so the entities added by the later replacements are not
      // escaped again; "<" becomes "&lt;", not "&amp;lt;".
      return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
              .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Chooses one of three request forms. Unformatted lines are sent as given. A US address
     * becomes two unformatted lines. Any other address becomes a gdf_form element whose attributes
     * are present only for non-null fields.
     */
    private String addressToXMLString(oracle.spatial.geocoder.common.GeocoderAddress address) {
      
      String sReq ="<input_location id=\""+address.getId()+"\">"
              +"  <input_address match_mode=\""+escapeXml(address.getMatchMode())+"\">";
      
      String[] addr_lines = address.getUnformattedAddressLines();
      
      if(addr_lines != null)
      {
          // Explicit address lines take priority over every structured field; only the country is
          // sent alongside them.
          sReq += "<unformatted country=\""+escapeXml(address.getCountry())+"\" >";
          for(int i=0;i < addr_lines.length;i++)
          {
              sReq += "<address_line value=\""+escapeXml(addr_lines[i])+"\" />";
          }
          sReq += "</unformatted>";

      } else if("US".equals(CountryNameTable.getCountryCode2(address.getCountry()))) {
          // A non-empty last line is sent as the second line. Otherwise that line is assembled as
          // "city ,state zip", with empty text standing in for absent parts.
          if(address.lastline != null && address.lastline.length()>0) {
             sReq += "<unformatted country=\"us\">"+
                  ((address.getStreet()!=null)?("<address_line value=\""+escapeXml(address.getStreet())+"\" />"):"")+
                  "<address_line value=\""+escapeXml(address.lastline)+"\" />"+
                  "</unformatted>";
          } else {
              //Think NULL string concat as empty string
              sReq += "<unformatted country=\"us\">"+
                  ((address.getStreet()!=null)?("<address_line value=\""+escapeXml(address.getStreet())+"\" />"):"")+
                  "<address_line value=\""+
                  ((address.getBuiltUpArea()!=null)?escapeXml(address.getBuiltUpArea()):"")+" "+
                  ((address.getOrder1()!=null)?(","+escapeXml(address.getOrder1())):"")+" "+
                  ((address.getPostalCode()!=null)?escapeXml(address.getPostalCode()):"")+"\" />"+
                  "</unformatted>";
          }
      }
      else {
          //We have geographical address broken into lines
          sReq += "<gdf_form "+
                  ((address.getStreet()!=null)?("street=\""+escapeXml(address.getStreet())+"\""):"")+
                  " "+ ((address.getBuiltUpArea()!=null)?("builtup_area=\""+escapeXml(address.getBuiltUpArea())+"\""):"")+
                  " "+ ((address.getSubArea()!=null)?("sub_area=\""+escapeXml(address.getSubArea())+"\""):"")+
                  " "+ ((address.getOrder1()!=null)?("order1_area=\""+escapeXml(address.getOrder1())+"\""):"")+
                  " "+ ((address.getCountry()!=null)?("country=\""+escapeXml(address.getCountry())+"\""):"")+
                  " "+ ((address.getPostalCode()!=null)?("postal_code=\""+escapeXml(address.getPostalCode())+"\""):"")+
                  " />";
      }
      
      // Every form ends with the same closing tags, so each address contributes exactly one
      // input_location.
      sReq+= "</input_address></input_location>";
      
      return sReq;
  }

    
  private ArrayList xmlResponseToAddresses(String strResponse) {
    // Returns null for any response string.
    return null;
  }
}
