/*
 * Parses geocode_request XML into GeocoderAddress objects and writes their matches back as a
 * geocode_response string. On input, convert(String) parses text into a DOM without validation,
 * then convert(Document) walks each input_location and createGCAddrFromLocationNode fills one
 * address from coordinate attributes, an input_address element or a GML Point. On output, reverse
 * wraps one geocode element per input, each built by outputSingleInputAddressResult. That method
 * then passes its text through UTFEncode, which rewrites unsafe characters inside quoted attribute
 * values as numeric character references. All methods are static and share no state.
 */
package oracle.spatial.geocoder.common;

import java.io.StringReader;
import java.util.ArrayList;

import oracle.spatial.util.GML;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLHelper4Geocoder
{
	/**
	 * converts DOMDocument of a regular geocode_request into an (ArrayList of (GeocoderAddress) ) object
	 * @param dom, request DOMDocument
	 * @return ArrayList of (GeocoderAddress) object
	 */
	public static ArrayList convert (Document dom) throws LBSException
	{
		ArrayList result = new ArrayList();

		try {
			// The root must be geocode_request; any other root yields an empty list, not an error.
			// The cast needs a document from the Oracle parser, which convert(String) produces.
			NodeList listNode = ((XMLDocument) dom).selectNodes("/geocode_request");
			if (listNode.getLength()<1)
				return result;
			XMLElement geoReq = ((XMLElement)listNode.item(0));
			String getTimeZone = geoReq.getAttribute("get_timezone");
			// Only the value true, in any letter case, turns time zones on; a missing or other
			// value leaves getTZ false. The flag only adds a requireTimeZone call on top of any
			// per-address get_timezone.
			boolean getTZ = getTimeZone==null || !(getTimeZone.equalsIgnoreCase("true"))?
				false:true;

			listNode = ((XMLDocument)dom).selectNodes("/geocode_request/address_list/input_location");
			// One address is produced per input_location in document order, so result index i
			// matches the i-th input.
			for(int i=0;i<listNode.getLength(); i++){
				GeocoderAddress add = createGCAddrFromLocationNode((XMLNode) listNode.item(i));
				if (getTZ){
					add.requireTimeZone();
				}
				result.add(add);
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			// Any failure, including a failed cast, becomes a single LBSException; the cause is
			// printed to standard error but not attached.
			throw new LBSException (LBSException.GEOCODER, "error parsing geocode request.");
		}
		return result;
	}

	/**
	* converts a String containing a geocode_request into an ArrayList
	* @param xmlString: String contains a geocode_request
	* @return ArrayList of (GeocoderAddress) object, or null if the string cannot be parsed
	*/
	public static ArrayList convert(String xmlString) throws LBSException
	{

		DOMParser parser = new DOMParser();

		XMLDocument dom = null;
		StringReader r = null;
		try {

			// Validation is off, and the resolver returns an empty stream for every external
			// entity, so an entity pointing at a file or URL is read as empty text instead of
			// being fetched.
			parser.setErrorStream(System.err);
			parser.setValidationMode(0);
			parser.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			r = new StringReader(xmlString);
			parser.parse(r);
			dom = parser.getDocument();

		} catch (Exception e) {
			e.printStackTrace();
			// A parse failure returns null rather than throwing, so callers must handle null;
			// reverse(null) writes the error_code 500 response.
			return null;
		}

		finally {
			// The reader is closed whether or not parsing succeeded; errors from close are
			// ignored.
			if (r!=null)
				try {r.close();} catch(Exception e){};
		}

		// A parsed document still goes through convert(Document), which can throw LBSException.
		return convert(dom);
	}

	/**
	 * Copies an input_address element onto add. The first child form found, in the order us_form1,
	 * us_form2, gdf_form, us_unformatted, unformatted, gen_form, wins, and only its first element
	 * is read. With none of them, the gdf-style attributes are read from addrEl itself. Fields a
	 * form does not set keep their earlier values.
	 */
	public static void fillGCAddrFromAddrElement (GeocoderAddress add , long id, int multimatch_number, XMLElement addrEl)
	{
		NodeList listNode = null;

		add.setId(id);
		add.setNMultiMatch(multimatch_number);
		add.setMatchMode(addrEl.getAttribute("match_mode"));

		String getTimeZone = addrEl.getAttribute("get_timezone");
		if (getTimeZone!=null && getTimeZone.equalsIgnoreCase("true") ){
			add.requireTimeZone();
		}

		listNode = addrEl.getChildrenByTagName("us_form1");
		if ( listNode!=null && listNode.getLength()>0){

			XMLElement child = ((XMLElement)listNode.item(0));
			// us_form1 fixes the country and keeps city, state and zip unsplit in lastline, while
			// us_form2 below maps separate city, state and zip_code attributes to builtUpArea,
			// order1 and postalCode.
			add.setCountry("UNITED STATES");
			add.setName(child.getAttribute("name"));
			add.setStreet(child.getAttribute("street"));
			add.setIntersectStreet(child.getAttribute("intersecting_street"));
			add.lastline = child.getAttribute("lastline");

		}else if ( ( listNode = addrEl.getChildrenByTagName("us_form2") )!=null &&
			listNode.getLength()>0){

			XMLElement child = ((XMLElement)listNode.item(0));
			add.setCountry("UNITED STATES");
			add.setName(child.getAttribute("name"));
			add.setStreet(child.getAttribute("street"));
			add.setIntersectStreet(child.getAttribute("intersecting_street"));
			add.setBuiltUpArea(child.getAttribute("city"));
			add.setOrder1(child.getAttribute("state"));
			add.setPostalCode(child.getAttribute("zip_code"));

		}else if ( ( listNode = addrEl.getChildrenByTagName("gdf_form") )!=null &&
			listNode.getLength()>0){

			XMLElement child = ((XMLElement)listNode.item(0));

			add.setName(child.getAttribute("name"));
			add.setStreet(child.getAttribute("street"));
			add.setIntersectStreet(child.getAttribute("intersecting_street"));
			add.setBuiltUpArea(child.getAttribute("builtup_area"));
			add.setOrder8(child.getAttribute("order8_area"));
			add.setOrder2(child.getAttribute("order2_area"));
			add.setOrder1(child.getAttribute("order1_area"));
			add.setPostalCode(child.getAttribute("postal_code"));
			add.setPostalAddonCode(child.getAttribute("postal_addon_code"));
			add.setCountry(child.getAttribute("country"));

		}else if ( ( listNode = addrEl.getChildrenByTagName("us_unformatted") )!=null &&
			listNode.getLength()>0){
			XMLElement child = ((XMLElement)listNode.item(0));

			NodeList addrLineNode = child.getChildrenByTagName("address_line");
			String [] address_line = new String[addrLineNode.getLength()];
			for (int i=0; i< addrLineNode.getLength(); i++){
				// Each address_line contributes its value attribute in document order; with no
				// address_line children the array is empty, not null.
				address_line[i] = ((XMLElement)addrLineNode.item(i)).getAttribute("value");
			}
			add.setUnformattedAddressLines(address_line);
			add.country = "UNITED STATES";

		}else if ( ( listNode = addrEl.getChildrenByTagName("unformatted") )!=null &&
			listNode.getLength()>0){

			XMLElement child = ((XMLElement)listNode.item(0));
			// Unlike us_unformatted, the country comes from the element and an intersecting street
			// may be given.
			add.country = child.getAttribute("country");
			add.setIntersectStreet(child.getAttribute("intersecting_street"));
			NodeList addrLineNode = child.getChildrenByTagName("address_line");
			String [] address_line = new String[addrLineNode.getLength()];
			for (int i=0; i< addrLineNode.getLength(); i++){
				address_line[i] = ((XMLElement)addrLineNode.item(i)).getAttribute("value");
			}
			add.setUnformattedAddressLines(address_line);

		}else if ( ( listNode = addrEl.getChildrenByTagName("gen_form") )!=null &&
			listNode.getLength()>0){

			XMLElement child = ((XMLElement)listNode.item(0));

			add.setName(child.getAttribute("name"));
			add.setStreet(child.getAttribute("street"));
			add.setIntersectStreet(child.getAttribute("intersecting_street"));
			add.setSubArea(child.getAttribute("sub_area"));
			add.setBuiltUpArea(child.getAttribute("city"));
			// gen_form maps city to builtUpArea and region to order1, and adds sub_area, which
			// gdf_form lacks.
			add.setOrder1(child.getAttribute("region"));
			add.setPostalCode(child.getAttribute("postal_code"));
			add.setPostalAddonCode(child.getAttribute("postal_addon_code"));
			add.setCountry(child.getAttribute("country"));

		}else {

			add.setName(addrEl.getAttribute("name"));
			add.setStreet(addrEl.getAttribute("street"));
			add.setIntersectStreet(addrEl.getAttribute("intersecting_street"));
			add.setBuiltUpArea(addrEl.getAttribute("builtup_area"));
			add.setOrder8(addrEl.getAttribute("order8_area"));
			add.setOrder2(addrEl.getAttribute("order2_area"));
			add.setOrder1(addrEl.getAttribute("order1_area"));
			add.setPostalCode(addrEl.getAttribute("postal_code"));
			add.setPostalAddonCode(addrEl.getAttribute("postal_addon_code"));
			add.setCountry(addrEl.getAttribute("country"));
		}


	}

	/**
	 * Sets add's coordinates from a GML Point, taking point[0] then point[1]. If the element
	 * cannot be read as a point, the exception is swallowed and the coordinates stay as they were;
	 * id and multimatch count are set either way.
	 */
	public static void fillGCAddrFromPointElement (GeocoderAddress add, long id,
			int multimatch_number, XMLElement addrEl)
	{
		GML gml = null;
		double [] point = null;
		try {
			gml = GML.fromNodeToPoint(addrEl);
			point = gml.getPoint();

			add.setCoordinates(point[0], point[1]);
		}catch (Exception e){
			// ignore it
		}

		add.setId(id);
		add.setNMultiMatch(multimatch_number);

	}

	/**
	 * Builds one GeocoderAddress from an input_location element. Valid longitude and latitude
	 * attributes take priority: the address is returned at once with only id, country and
	 * coordinates set, and no children are read. Otherwise an input_address child is used before a
	 * Point child.
	 */
	public static GeocoderAddress createGCAddrFromLocationNode (XMLNode node)
	{
		GeocoderAddress add = new GeocoderAddress();
		NodeList listNode = null;
		long id = 0;

		try
		{
			// A missing or non-numeric id falls back to 0.
			id = Long.parseLong(((Element)node).getAttribute("id"));
		}catch (NumberFormatException e){
			id = 0;
		}

		String longitude =  ((Element)node).getAttribute("longitude");
		String latitude =  ((Element)node).getAttribute("latitude");
		add.country = ((Element)node).getAttribute("country");

		if ( longitude!=null && latitude!=null){
			add.coordinates = new double[2];
			// Both values must parse; for example, longitude 12.5 with latitude abc resets
			// coordinates to null and falls through to the child elements.
			try {
				add.coordinates[0] = Double.parseDouble(longitude);
				add.coordinates[1] = Double.parseDouble(latitude);
				add.id = id;
				return add;
			}catch(NumberFormatException e){
				add.coordinates = null;
			}
		}

		int multimatch_number = -1;
		try
		{
			// Stays -1 when the attribute is absent or not an integer.
			multimatch_number = Integer.parseInt(((Element)node).getAttribute ("multimatch_number"));
		}catch (NumberFormatException e){
		}

		if ( (listNode = ((XMLElement)node).getChildrenByTagName("input_address"))!=null
			&& listNode.getLength()>0){
			fillGCAddrFromAddrElement(add, id, multimatch_number, ((XMLElement)listNode.item(0)) );
		}else if ( (listNode = ((XMLElement)node).getChildrenByTagName("Point"))!=null
			&& listNode.getLength()>0){
			fillGCAddrFromPointElement(add, id, multimatch_number, ((XMLElement)listNode.item(0)) );
		}

		return add;
	}

	/**
	 * take in a collection and call outputSingleInputAddressResult() to ouput
	 * the single result
	 *
	 * @param list, either a list of (GeocoderAddress) objects
	 *  or a list of (ArrayList) objects(lists of (GeocoderAddress) objects)
	 * @return string: result of geocode_response
	 */
	public static String reverse (ArrayList list)
	{
		String xmlString_Header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geocode_response>\n";
		StringBuffer xmlString = new StringBuffer (512);
		ArrayList matchedList = null;
		xmlString.append (xmlString_Header);
		// A null list gives error 500, and an empty list gives error 100. Otherwise the type of
		// the first element decides whether the list holds one input's matches or one match list
		// per input. A first element of any other type yields an empty geocode_response.
		if (list==null)
		{
			xmlString.append("  <WMTException version=\"1.0.0\" error_code=\"500\">\nEmpty request\n  </WMTException>\n");
		} else if (list.size() == 0) {
			xmlString.append("  <WMTException version=\"1.0.0\" error_code=\"100\">\nNo match\n  </WMTException>\n");
		}
		else if (list.get(0) instanceof GeocoderAddress) {
			xmlString.append(outputSingleInputAddressResult (list));
		}
		else if (list.get(0) instanceof ArrayList)
		{
			// Each inner list becomes its own geocode element, in list order.
			for (int ii=0; ii< list.size(); ii++){
				matchedList = (ArrayList) list.get(ii);
				xmlString.append(outputSingleInputAddressResult (matchedList));
			}
		}

		xmlString.append("</geocode_response>\n");

		return xmlString.toString();
	}


	/**
	*
	* Convert all invalid XML characters inside quoted values to corresponding UTF code
 	*
	* @param s String to be converted
	* @return String converted string
	*/
	public static String UTFEncode(String s)
	{
		if (s==null)
			return s;
		StringBuffer buffer = new StringBuffer(s.length());
		char c;

		boolean inQuote = false;

		for(int i=0;i<s.length(); i++)
		{
			c = s.charAt(i);
			// Every '"' toggles the quoted state, so encoding applies only between a pair of
			// quotes, and a literal quote inside a value would end it early;
			// outputSingleInputAddressResult writes those as &#34; through quoteRef.
			if (c=='"')
			{
				buffer.append(c);
				if (inQuote){
					inQuote = false;
				}else
					inQuote = true;
				continue;
			}

			// Inside a quoted value, each character outside isSafe is written as a decimal
			// character reference, e.g. '<' becomes "&#60;". A bare '&' is encoded too, but one
			// that already starts a reference like "&#38;" is kept so it is not encoded twice.
			if (inQuote && (!isSafe(c) || (c=='&' && !andSignIsPartOfUTFCode(s, i))))
				buffer.append("&#"+(((int)c)+ ";")) ;
			else
				buffer.append(c);
		}
		return new String(buffer);
	}

	/**
	 * True only for '&' followed by '#', at least one digit and a closing ';'. "&#38;" passes,
	 * while "&#;" and a trailing "&#38" without ';' do not.
	 */
	private static boolean andSignIsPartOfUTFCode(String str, int i)
	{
		// At least four characters from i are needed: '&', '#', one digit and ';'.
		if (str.length() <= i+3)
			return false;
		if (str.charAt(i+1)!='#')
			return false;
		int j=i+2;
		while (j<str.length() && str.charAt(j)<='9' && str.charAt(j)>='0')
			j++;
		if (j==i+2 || j==str.length() || str.charAt(j)!=';')
			return false;
		return true;
	}

	// do not encode ';' to make UTF encoding work
	private static boolean isSafe(char c)
	{
		// Only ASCII letters, digits and the listed punctuation pass; '<', '>' and non-ASCII
		// characters such as 'é' are encoded, the last as "&#233;". '&' passes here so that
		// UTFEncode's own check decides it.
		return (c>='a' && c<='z') || (c>='A' && c<='Z') ||
			(c>='0' && c<='9') ||
			c=='&' || c=='-' || c=='_' || c=='.' || c=='*' ||
			c=='#' || c==' ' || c=='\t' || c==';' || c=='$' || c==',' ||
			c==']' || c=='[' || c=='\'';
	}

	// writes each '"' as "&#34;", which UTFEncode keeps; null stays null
	private static String quoteRef(String s)
	{
		return s==null? null: s.replace("\"", "&#34;");
	}

	// replaces every '&' that does not already start "&#38;" with "&#38;"
	public static String replaceANDSign(String xml)
	{
		if (xml==null)
			return null;
		int i, oldi;
		oldi = -1;
		i = -1;

		// After a replacement, i points at the inserted "&#38;", so the next search starts past
		// its '&'. For example "a&b&#38;c" becomes "a&#38;b&#38;c".
		while ( (i=xml.indexOf("&", i+1))>=0 )
		{
			// indexOf gives the first "&#38;" after the previous '&'; only when that lies exactly
			// at i does this '&' already start one and stay unchanged.
			if (xml.indexOf("&#38;", oldi+1) != i && i >= 0) {
				String head = xml.substring(0, i);
				String tail = xml.substring( i+1 );
				xml = head + "&#38;" + tail;
			}
			oldi = i;
		}
		return xml;
	}

	/**
	 * take in the matches for a single input address,
	 * output the geocode_response
	 * @param addresses, list of (GeocoderAddress) matches
	 * @return outputAddress
	 */
	private static String outputSingleInputAddressResult (ArrayList addresses)
	{
		StringBuffer xmlString = new StringBuffer (512);
		// addresses must be non-empty, since its first element supplies the geocode id. A first
		// match whose matchCode is 100 yields an empty geocode with match_count 0, whatever the
		// list size.
		GeocoderAddress firstMatch = ((GeocoderAddress)addresses.get(0));
		if (firstMatch.matchCode==100){
			xmlString.append("<geocode id=\""+firstMatch.id+"\" match_count=\""+0+"\" />"+"\n");
			return xmlString.toString();
		}
		xmlString.append ("<geocode id=\"" + firstMatch.id + "\" match_count=\"" + addresses.size() + "\">\n");

		GeocoderAddress add = null;
		// Sequence numbers count from 0, so three matches give sequences 0, 1 and 2 under
		// match_count 3.
		for (int i=0; i<addresses.size(); i++){
			add = ((GeocoderAddress)addresses.get(i));
			// An address without coordinates gets a fixed error_message. A geocoded one prints
			// errorMessage, which must then be non-null.
			if (add.coordinates==null){
				xmlString.append ("<match sequence=\"" + i +
					"\" match_code=\"" + add.matchCode + "\"" +
					"  error_message=\"not geocoded\">\n"
					);
			}else {
				xmlString.append ("<match sequence=\"" + i +
					"\" longitude=\"" + add.coordinates[0] + "\"" +
					" latitude=\"" + add.coordinates[1] + "\" match_code=\"" + add.matchCode + "\"" +
					"  error_message=\"" + add.errorMessage.toString() + "\">\n"
					);
			}

			// Null text fields become empty strings, but country, side, percent and edge_id are
			// printed as they are. A '"' in a text value is written as "&#34;" so it cannot end the
			// attribute.
			xmlString.append ("<output_address " +
				"name=\"" + quoteRef(add.name==null? "": add.name) + "\"" +
				" house_number=\"" + quoteRef(add.houseNumber==null? "": add.houseNumber) + "\"" +
				" street=\"" + quoteRef(add.street==null? "": add.street) + "\"" +
				" builtup_area=\"" + quoteRef(add.builtUpArea==null? "": add.builtUpArea) + "\"" +
				" order1_area=\"" + quoteRef(add.order1==null? "": add.order1) + "\"" +
				" order8_area=\"" + quoteRef(add.order8==null? "": add.order8) + "\"" +
				" country=\"" + quoteRef(add.country) + "\"" +
				" postal_code=\"" +quoteRef(add.postalCode==null? "": add.postalCode) + "\"" +
				" postal_addon_code=\"" +quoteRef(add.postalAddonCode==null? "": add.postalAddonCode) + "\"" +
				" side=\"" + add.side + "\"" +
				" percent=\"" + add.percent + "\"" +
				" edge_id=\"" + add.edgeId + "\"" +
				((add.timeZone!=null && add.timeZone.length()>0)?
					" timezone=\""+add.timeZone+"\" GMT_offset=\""+add.gmtOffset+"\"":"")+
				" />\n"
				);

			xmlString.append ("</match>\n") ;
		}

		xmlString.append ("</geocode>\n");

		String result = xmlString.toString();

		// Only this geocode fragment goes through UTFEncode, so characters such as '<' or 'é' in
		// attribute values become numeric references while text outside quotes is left alone; the
		// header and wrapper written by reverse are not encoded.
		return UTFEncode(result);
	}

}
