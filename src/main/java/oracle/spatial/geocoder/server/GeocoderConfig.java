/*
 * Reads one geocoder entry of the configuration XML into public fields that callers read directly.
 * The XML constructor stores the node and prints a deep copy of it to standard output, with every
 * database password attribute removed. It then requires a country element with a name and a
 * database element, and throws GeocoderException with severity 50 when any of them is absent. The
 * connection attributes are kept as given and are also combined into a JDBC URL by getConnStr. The
 * data_source element and the optional parameters element then adjust the defaults that the field
 * initializers set.
 */
package oracle.spatial.geocoder.server;

import java.io.IOException;
import java.io.Serializable;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;

//-----------------------------------------------------
//--Class	의 개요 설명==> GeoCoder.xml 의 값 설정
//----------------------------------------------------- 
public class GeocoderConfig implements Serializable {

    /**
     * type holds one of these two values.
     */
    public static final int THICK_CLIENT = 0;
    public static final int THIN_CLIENT = 1;
    //-------------------속성값 초기화 start
    public int debug = 0;  // debug_level
    /**
     * Becomes false only for a seed_test value equal to false in any letter case; any other value,
     * such as "no", keeps it true.
     */
    public boolean seedTest = true;  // seed_test
    public String country = null;	// 설정할 국가 코드
    public int type = THICK_CLIENT; // geocoder 유형 입니다, 0 = thick client, 1 = "thin client".
    /**
     * Built by getConnStr from the database attributes; null for mode kprb or for any mode
     * getConnStr does not match.
     */
    public String dbConnString = null;	// JDBC Connection String
    public String dbHost = null;	// JDBC Host
    public String dbSid = null;  	// JDBC SID
    public String dbMode = null;	// JDBC Mode
    public String dbPort = null;	// JDBC PORT
    public String dbUser = null;    	// JDBC USER
    public String dbPassword = null;    // JDBC PW
    public String dataSource = null;    // 데이터 소스 이름의 앞 3 글자 (대문자)
    public boolean cacheAdmin = false;  // 관리 영역 데이터를 캐시할 지 여부 입니다.
    public boolean cachePostalCode = false;  // 포스트 코드를 캐시할 지 여부 입니다.
    /**
     * The XML path clamps parsed values into 30..100, while the two-argument constructor stores
     * its argument as given.
     */
    public int fuzzyStrDist = 100;	//  fuzzy-string 일치의 최소 점수(%) 30-100 사이
    public int fuzzyLeadingCharMatch = 3; // fuzzy-string 매칭 시 앞에서 일치해야 하는 글자 수 (최소 1)
    /**
     * Keeps the node exactly as passed in, password attribute included; null after the
     * two-argument constructor.
     */
    public XMLNode configXML = null; 	// GeoCoder.xml 을 담는다.
    //----------------------속성값 초기화 END

    
    public GeocoderConfig(int fuzzyStrDist,int fuzzyLeadingCharMatch)  {
    	// No clamping here, so 10 stays 10; every other field keeps its initializer, including a
    	// null country and configXML.
    	this.fuzzyStrDist = fuzzyStrDist;
    	this.fuzzyLeadingCharMatch = fuzzyLeadingCharMatch;
    }
    
    
	//-----------------------------------------------------------------
	//--method name	: constructor
	//--Parameter	: xml
	//--return	: 지오캐더를 초기화
	//----------------------------------------------------------------- 
    public GeocoderConfig(XMLNode configXML)
            throws GeocoderException, XSLException, IOException {
            	
        this.configXML = configXML;
        // Printed from a copy without the database password.
        XMLElement shown = (XMLElement) configXML.cloneNode(true);
        NodeList shownDbs = shown.getElementsByTagName("database");
        // Only the deep copy loses the attribute, so the original node read below still yields the
        // password.
        for (int i = 0; i < shownDbs.getLength(); i++) ((XMLElement) shownDbs.item(i)).removeAttribute("password");
        shown.print(System.out);
        XMLElement elem = (XMLElement) configXML;
        if (elem == null) {
            GeocoderException e = new GeocoderException();
            e.subComponent = "Geocoder Configuration XML";
            e.severityLevel = 50;
            e.description = "null element, skip this geocoder";
            throw e;
        }

        // GeoCoder.xml THIN_CLIENT VALUE 설정
        String typeStr = elem.getAttribute("type");
        // Only THIN_CLIENT in any letter case switches type; any other value leaves THICK_CLIENT.
        if (typeStr != null) {
            if (typeStr.equalsIgnoreCase("THIN_CLIENT")) {
                type = THIN_CLIENT;
            }
        }
        // GeoCoder.xml COUNTRY 설정
        XMLElement countryElem = (XMLElement) configXML.selectSingleNode("country");
        if (countryElem == null) {
            GeocoderException e = new GeocoderException();
            e.subComponent = "Geocoder Configuration XML";
            e.severityLevel = 50;
            e.description = "null country, skip this geocoder";
            throw e;
        }
        country = countryElem.getAttribute("name");
        if (country != null) {
            country = country.toUpperCase();
        } else {
            GeocoderException e = new GeocoderException();
            e.subComponent = "Geocoder Configuration XML";
            e.severityLevel = 50;
            e.description = "null Country name, skip this geocoder";
            throw e;
        }
        // GeoCoder.xml DBCONNECTION 설정

        XMLElement dbConElem = (XMLElement) configXML.selectSingleNode("database");
        if (dbConElem == null) {
            GeocoderException e = new GeocoderException();
            e.subComponent = "Geocoder Configuration XML";
            e.severityLevel = 50;
            e.description = "null JDBC Connection, skip this geocoder";
            throw e;
        }
        dbMode = dbConElem.getAttribute("mode");
        dbPort = dbConElem.getAttribute("port");
        dbHost = dbConElem.getAttribute("host");
        dbSid = dbConElem.getAttribute("sid");
        // For mode thin, host h, port 1521 and sid S this gives jdbc:oracle:thin:@h:1521:S.
        dbConnString =
                getConnStr(dbConElem.getAttribute("mode"),
                        dbConElem.getAttribute("host"),
                        dbConElem.getAttribute("port"),
                        dbConElem.getAttribute("sid"));
        dbUser = dbConElem.getAttribute("user");
        dbPassword = dbConElem.getAttribute("password");

        // GeoCoder.xml data source
        XMLElement dsElem = (XMLElement) configXML.selectSingleNode("data_source");
        if (dsElem == null) {
               // A missing element yields the placeholder "???" rather than null.
               dataSource = "???";
        } else {
                dataSource = dsElem.getAttribute("name");
                if (dataSource != null) {
                    // Only the first three characters are kept, so "abcdef" becomes "ABC". A
                    // shorter name is kept whole, so "us" becomes "US".
                    dataSource = dataSource.substring(0, Math.min(3, dataSource.length())).toUpperCase();
                }
        }
        // GeoCoder.xml parameters
        XMLElement paramElem = (XMLElement) configXML.selectSingleNode("parameters");
        // Without a parameters element every tuning field keeps its initializer: no caching,
        // distance 100, three leading characters, debug 0 and seed test on.
        if (paramElem != null) {
        	String cacheAdminStr = paramElem.getAttribute("cache_admin");
        	if (cacheAdminStr != null) {  // "true" 이면 사용
        			// Only "true" in any letter case turns caching on; "yes" or "1" leave it
        			// false, and the cache_postcode check below follows the same rule.
        			if (cacheAdminStr.equalsIgnoreCase("true")) {
        				cacheAdmin = true;
        			}
        	}
        	String cachePostalCodeStr = paramElem.getAttribute("cache_postcode"); // "true" 이면 사용
        	if (cachePostalCodeStr != null) {
            	if (cachePostalCodeStr.equalsIgnoreCase("true")) {
            		cachePostalCode = true;
            	}
        	}        
        	
        	String fdsStr = paramElem.getAttribute("fuzzy_string_distance");// An integer "30-100"
            if (fdsStr != null) {
            	try {
            		// "150" becomes 100 and "10" becomes 30; a non-numeric value makes parseInt
            		// throw before the assignment, so the field keeps its earlier value, 100 by
            		// default.
            		fuzzyStrDist = Integer.parseInt(fdsStr);
                	if (fuzzyStrDist > 100) {
                		fuzzyStrDist = 100;
                	}
              		if (fuzzyStrDist < 30) {
           		 		fuzzyStrDist = 30;
            		}
            	} catch (Exception e) {
            		
            	}
            }
            String fzcmStr = paramElem.getAttribute("fuzzy_leading_char_match"); // An integer ">= 1"
            if (fzcmStr != null) {
            	try {
            		// "0" or "-2" give 1; there is no upper bound, and an unparsable value keeps
            		// the default 3.
            		fuzzyLeadingCharMatch = Integer.parseInt(fzcmStr);
            		if (fuzzyLeadingCharMatch < 1) {
            			fuzzyLeadingCharMatch = 1;
            		}
            	} catch (Exception e) {
            		
            	}
            }
 
            String debugStr = paramElem.getAttribute("debug_level");// An integer
            if (debugStr != null) {
            	try {
            		// Any integer is accepted with no range check; an unparsable value leaves 0.
            		debug = Integer.parseInt(debugStr);
            	} catch (Exception e) {
            		
            	}
            }
            
            String seedStr = paramElem.getAttribute("seed_test");// "false" 이면 사용 안함
            if (seedStr != null) {
            	try {
            		if(seedStr.toLowerCase().equals("false")) {
            			seedTest = false;
            		} else {
            			seedTest = true;
            		}
            	} catch (Exception e) {
            		
            	}
            }

        }
    }
	//------------------------------------
	//--method name	: isThinClient
	//--Parameter	: X
	//--return	: true / false
	//------------------------------------
	public boolean isThinClient() {
    		// True only when the XML constructor saw a THIN_CLIENT type attribute.
    		return (type == GeocoderConfig.THIN_CLIENT);
	}
    /**
     * Matches mode case-sensitively. Null or "default" gives the bare URL jdbc:oracle:oci8:@ and
     * ignores host, port and sid; "thin" gives host:port:sid; "oci8" or "oci" wrap them in a TCP
     * connect descriptor; "kprb" and any other mode, such as "Thin", give null.
     */
    protected static String getConnStr(String mode, String host, String port, String sid) {
        String connStr = null;
        if (mode == null || mode.equals("default")) {
            connStr = new StringBuffer("jdbc:oracle:oci8:@").toString();
        } else if (mode.equals("thin")) {
            connStr =
                    new StringBuffer("jdbc:oracle:thin:@").append(host).append(":").append(port).append(
                            ":").append(sid).toString();
        } else if (mode.equals("oci8") || mode.equals("oci")) {
            // For host h, port 1521 and sid S this gives jdbc:oracle:oci8:@(DESCRIPTION =
            // (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = h)(PORT = 1521)))(CONNECT_DATA =
            // (SID = S))).
            connStr =
                    new StringBuffer("jdbc:oracle:oci8:@").append("(DESCRIPTION = ").append(
                            "(ADDRESS_LIST = ").append("(ADDRESS = (PROTOCOL = TCP)(HOST = ").append(
                            host).append(")(PORT = ").append(port).append(")))").append(
                            "(CONNECT_DATA = ").append("(SID = ").append(sid).append(")))").toString();
        } else if (mode.equals("kprb")) {
            connStr = null;
        }
        return connStr;
    }
}
