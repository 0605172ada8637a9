/*
 * Parses the geocoder configuration XML, given as a parsed document, a string or a file. It builds
 * one GeocoderConfig per geocoder element and one AddressParserConfig per addressparser element
 * directly under the GeocoderConfig root, each in document order. The file constructor also stores
 * the static rootPath and, before building any entry, applies the logging element to the global
 * Logger. Because rootPath is static, the document and string constructors pass whatever path the
 * latest file constructor stored, or null if none ran. A GeocoderException from any entry ends
 * construction, so no partial list is returned.
 */
package oracle.spatial.geocoder.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Properties;

import oracle.spatial.geocoder.parser.AddressParserConfig;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

//-----------------------------------------------------------------
//--Class       : GeocoderConfigList 
//--Description : DOMParser 를 사용 해 지오캐더의 설정을 읽습니다.
//----------------------------------------------------------------- 
@SuppressWarnings("serial")
public class GeocoderConfigList implements Serializable {

    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.GeocoderConfigList");

    /**
     * Raw lists: the first holds GeocoderConfig objects and the second AddressParserConfig
     * objects.
     */
    public ArrayList geocoderConfigList = null;
    public ArrayList addressParserConfigList = null;

    /**
     * Lets callers reach the whole parsed document after construction; null after the no-argument
     * and capacity constructors.
     */
    public XMLDocument configXML = null;
    public String configFile = null;

    /**
     * Shared by every instance and replaced on each file-constructor call. It is joined to
     * relative names without a separator, so it needs a trailing one: "/app/" gives
     * /app/WEB-INF/log/geocoder.log, while "/app" gives /appWEB-INF/log/geocoder.log.
     */
    static String rootPath =  null;
    
    public GeocoderConfigList() {
        geocoderConfigList = new ArrayList();
        addressParserConfigList = new ArrayList();
    }

    /**
     * Only the geocoder list is created, so addressParserConfigList stays null until a caller
     * assigns it.
     */
    public GeocoderConfigList(int capacity) {
        geocoderConfigList = new ArrayList(capacity);
    }
    
	//==========================================      
	//==     Constructor 
	//==========================================     
    /*
     * Constructs a GeocoderConfigList object by parsing geocoder configuration XML.
     */
    public GeocoderConfigList(XMLDocument configXML) throws GeocoderException, XSLException, IOException {
        this.configXML = configXML;
        // The absolute path matches only geocoder elements that are children of the root
        // GeocoderConfig element; deeper ones are skipped.
        NodeList nlist = configXML.selectNodes("/GeocoderConfig/geocoder");
        geocoderConfigList = new ArrayList(nlist.getLength());
        for (int i = 0; i < nlist.getLength(); i++) {
            XMLNode geocoderNode = (XMLNode) nlist.item(i);
            // A missing country or database element throws GeocoderException here, which stops the
            // loop and the constructor.
            GeocoderConfig geocoderConfig =
                new GeocoderConfig((XMLNode) nlist.item(i));
            geocoderConfigList.add(geocoderConfig);
        }

        nlist = configXML.selectNodes("/GeocoderConfig/addressparser");
        addressParserConfigList = new ArrayList(nlist.getLength());
        for (int i = 0; i < nlist.getLength(); i++) {
            AddressParserConfig aConfig =
                new AddressParserConfig(
                    (XMLNode) nlist.item(i),
                    rootPath);
            addressParserConfigList.add(aConfig);
        }
    }
	
    /*
     * Constructs a GeocoderConfigList object by parsing geocoder configuration
     */
    //------------------------------------------------------------------
    //--method name : Constructs 
    //--Parameter   : String containing geocoder configuration xml
    //-----------------------------------------------------------------
    public GeocoderConfigList(String xmlStr) throws GeocoderException, XSLException, SAXException, IOException { 
        // A malformed string makes parseString print the error position and rethrow, before any
        // list is built.
        XMLDocument configXML = parseString(xmlStr);
        this.configXML = configXML;
        NodeList nlist = configXML.selectNodes("/GeocoderConfig/geocoder");
        geocoderConfigList = new ArrayList(nlist.getLength());
        for (int i = 0; i < nlist.getLength(); i++) {
            GeocoderConfig geocoderConfig =
                new GeocoderConfig((XMLNode) nlist.item(i));
            geocoderConfigList.add(geocoderConfig);
        }
        nlist = configXML.selectNodes("/GeocoderConfig/addressparser");
        addressParserConfigList = new ArrayList(nlist.getLength());
        for (int i = 0; i < nlist.getLength(); i++) {
            AddressParserConfig aConfig =
                new AddressParserConfig(
                    (XMLNode) nlist.item(i),
                    rootPath);
            addressParserConfigList.add(aConfig);
        }
    }
	
	//--------------------------------------------------------------------------------
	//--method name : Constructs 
	//--Parameter   : File (geocoder configuration XML file), rootPath
	//-------------------------------------------------------------------------------- 
    public GeocoderConfigList(File f, String rootPath) throws GeocoderException, 
                XSLException, SAXException, IOException { 
        // Stored before parsing because getLoggingInfo builds its default log path from the static
        // field.
        GeocoderConfigList.rootPath = rootPath;
        XMLDocument configXML;

        // A missing file throws before any parsing; only the description is set on this exception.
        if (!f.exists()) {
            GeocoderException ge = new GeocoderException();
            ge.description = "ConfigFile not found!";
            throw ge;
        } else {
            configXML = parseFile(f);
            // Logging is configured from this file before any entry is built; the document and
            // string constructors skip this step.
            getLoggingInfo(configXML);
        }
        this.configXML = configXML;
        NodeList nlist = configXML.selectNodes("/GeocoderConfig/geocoder");
        geocoderConfigList = new ArrayList(nlist.getLength());
        for (int i = 0; i < nlist.getLength(); i++) {
            GeocoderConfig geocoderConfig =
                new GeocoderConfig((XMLNode) nlist.item(i));
            geocoderConfigList.add(geocoderConfig);
        }
        nlist = configXML.selectNodes("/GeocoderConfig/addressparser");
        addressParserConfigList = new ArrayList(nlist.getLength());
        for (int i = 0; i < nlist.getLength(); i++) {
            AddressParserConfig aConfig =
                new AddressParserConfig(
                    (XMLNode) nlist.item(i),
                    rootPath);
            addressParserConfigList.add(aConfig);
        }
    }
  
    //-----------------------------------------
    //--method name : parseString
    //--Parameter   : xmlStr
    //--return      : 문서 객체를 반환합니다.
    //-----------------------------------------
    private static XMLDocument parseString(String xmlStr) 
                     throws IOException, SAXException {
        DOMParser parser = new DOMParser();
        // Read as characters, so no charset comes between the text and the parser.
        StringReader reader = new StringReader(xmlStr);
        
        parser.setValidationMode(0);
        try {
            parser.parse(reader);
            return parser.getDocument();
        } catch (SAXParseException e) {
            System.out.println(xmlError(e));
            throw e;
        }
    }
    
    //-----------------------------------------
    //--method name : parseFile
    //--Parameter   : f 
    //--return      : 문서 객체를 반환합니다.
    //-----------------------------------------
    private static XMLDocument parseFile(File f) throws IOException, SAXException {
        DOMParser parser = new DOMParser();
        FileInputStream in = new FileInputStream(f);
            if (in == null) {
                log.error(f.getName() + " not found.");
                return null;
            }
            // The finally closes the stream whether parsing succeeds or throws.
            try {
                parser.setValidationMode(0);
                parser.parse(in);
                return parser.getDocument();
            } finally {
                in.close();
            }
    }
    //-----------------------------------------
    //--method name : xmlError
    //--Parameter   : e 
    //--return      : xml parser message return
    //-----------------------------------------
    private static String xmlError(SAXParseException e) {
        int lineNumber = e.getLineNumber();
        int columnNumber = e.getColumnNumber();
        String systemId = e.getSystemId();
        String strMsg = e.getMessage();
        return "XML parse error in file " + systemId +
            "\n" + "at line " + lineNumber + ", character " +
            columnNumber + "\n" + strMsg;
    }
	//-----------------------------------------
    //--method name : getLoggingInfo
    //-----------------------------------------
    private static void getLoggingInfo(XMLDocument doc) {
    	// getElementsByTagName searches the whole document, so only the first logging element
    	// found anywhere is read; log_output elements are likewise gathered from anywhere, not
    	// only from inside it.
    	NodeList logElems = doc.getElementsByTagName("logging");
        if (logElems != null && logElems.getLength() > 0) {
        	// set global logging config information
        	Properties props = new Properties();
        	XMLElement logElem = (XMLElement)logElems.item(0);
            // A non-empty log_level wins over level when both are present.
            if (logElem.getAttribute("log_level").length() > 0) {
            	props.put("log_level", logElem.getAttribute("log_level"));
            	log.info("setting logging level to " + logElem.getAttribute("log_level"));
            } else if (logElem.getAttribute("level") != null) {
            	props.put("log_level", logElem.getAttribute("level"));
            	log.info("setting logging level to " + logElem.getAttribute("level"));
            }
        	if (logElem.getAttribute("log_thread_name") != null) {
        		props.put("log_thread_name", logElem.getAttribute("log_thread_name"));
        	}
        	if (logElem.getAttribute("log_time") != null) {
        		props.put("log_time", logElem.getAttribute("log_time"));
        	}
        	
        	// set global logging output streams
        	NodeList logOutputs = doc.getElementsByTagName("log_output");
        	if (logOutputs != null && logOutputs.getLength() > 0) {
        		// Position decides set versus add: the first entry replaces the global output and
        		// later ones are added, so if the first cannot be opened the next is only added.
        		for (int i = 0; i < logOutputs.getLength(); i++) {
        			PrintStream ps = null;
        			XMLElement logOutput = (XMLElement)logOutputs.item(i);
        			String name = logOutput.getAttribute("name");
        			// System.out and System.err match in any letter case; any other name is opened
        			// as a file path, and FileOutputStream overwrites an existing file.
        			if (name.equalsIgnoreCase("System.out")) {
        				ps = System.out;
        			} else if (name.equalsIgnoreCase("System.err")) {
        				ps = System.err;
        			} else {
        				try {
        					FileOutputStream fos = new FileOutputStream(name);
                            ps = new PrintStream(fos);
        				} catch (Exception ex) {
        					// A stream that cannot be opened is logged and skipped, and the loop
        					// goes on with the remaining outputs.
        					ps = null;
        					log.error("could not create log output stream for " + name);
        				}
        			}
        			if (ps != null) {
    					if (i == 0) {
   							Logger.setGlobalOutputStream(ps);
        				} else {
       						Logger.addGlobalOutputStream(ps);
        				}
        			}
        		}
        	} else { // use default log file if no other output stream is configured
        		PrintStream ps = null;
        		// Used only when a logging element exists but no log_output element does; with no
        		// logging element the global Logger is left unchanged.
        		String name = rootPath + "WEB-INF" + File.separator + "log" + File.separator + "geocoder.log";
				try {
					FileOutputStream fos = new FileOutputStream(name);
                    ps = new PrintStream(fos);
				} catch (Exception ex) {
					ps = null;
					log.error("could not create log output stream for " + name);
				}
				if (ps != null) {
					Logger.setGlobalOutputStream(ps);
				}
        	}

            // apply logging configuration
        	Logger.readGlobalConfig(props);
        }
    }
 
}
