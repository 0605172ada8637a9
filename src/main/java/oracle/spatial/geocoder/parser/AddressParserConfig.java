package oracle.spatial.geocoder.parser;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

/**
 * <p>Title: AddressParserConfig</p>
 *
 * <p>Description: AddressParserConfig is the class to store Geocoder parser
 * configuration information read from the configuration XML.<br><br>
 *
 * profile_path -- The parser profile path. Parser configuration is done through
 * the profile file, which is a XML file and has extension of .ppr('*.ppr').
 * profile_path is the path where these profile files are stored.<br><br>
 *
 * if profile_path is not set, the parser profiles are looked up in
 * WEB-INF/parser_profiles under the given base dir<br><br>
 *
 */

public class AddressParserConfig implements Serializable
{
  /**
   * Defaults stay in effect when the parameters element or an attribute is absent, or when a value
   * cannot be parsed.
   */
  int debug = 0;
  boolean seedTest = true;
  String profilePath = null;
  String dbConnString = null;
  String dbUser = null;
  String dbPassword = null;
  boolean cacheAdmin = false;
  int fuzzyStrDist = 100;	// max fuzzy match distance
  int fuzzyLeadingCharMatch = 3;

  XMLNode configXML = null;
  
  /**
   *Constructor to parse the parser configuration properties
   * @param configXML XMLNode
   * @param baseDir String, base dir used when no profile_path is configured
   * @throws GeocoderException
   */
  public AddressParserConfig(XMLNode configXML, String baseDir) throws GeocoderException, XSLException, IOException
  {
    this.configXML = configXML;  

    XMLElement element = (XMLElement)configXML;

    if( element == null)
    {
      GeocoderException ge = new GeocoderException();
      ge.subComponent    = "AddressParser Configuration XML";
      ge.severityLevel   = 50;
      ge.description = "null element, skip this AddressParser";
      throw ge;
    }
    configXML.print(System.out);

    // May be null or blank; in that case a path is derived from baseDir below.
    profilePath       = (element.getAttribute("profile_path"));

    XMLElement parameterElement = (XMLElement)configXML.selectSingleNode("parameters");

    if(parameterElement != null)
    {

      String value = null;

      value = parameterElement.getAttribute("debug_level");

      if(value != null)
      {
        try
        {
          // A non-numeric debug_level is ignored, and the default of 0 stays.
          debug = Integer.parseInt(value);
        }
        catch(Exception exp)
        {
          ;
        }
      }

      value = parameterElement.getAttribute("seed_test");

      if(value != null)
      {

        try
        {
          // Only "false", in any letter case, turns the seed test off; any other value turns it
          // on.
          if (value.toLowerCase().equals("false"))
              seedTest = false;
          else
             seedTest = true;
        }
        catch(Exception exp)
        {
          ;
        }
      }
    }

    // A non-blank profile_path always takes precedence over baseDir.
    if (profilePath != null && profilePath.trim().length() > 0)
        return; // OK, we have profile path

    if (baseDir != null)
    {
      // baseDir is concatenated as is, so it must already end with a separator; e.g. "/app/" gives
      // "/app/WEB-INF/parser_profiles". The trailing separator is added later by getProfilePath.
      profilePath = baseDir + "WEB-INF" + File.separator + "parser_profiles";
    }
  }

  public String getDbConnString()
  {
    return dbConnString;
  }

  public String getUser()
  {
    return dbUser;
  }

  public String getPassword()
  {
    return dbPassword;
  }

  /**
   * Callers append profile file names directly, so a separator is added when missing; e.g. "/p"
   * becomes "/p/".
   */
  public String getProfilePath() // make sure it ends with File.separator
  {
    if (profilePath != null)
    {
        if (profilePath.endsWith(File.separator))
            return profilePath;
        else
            return (profilePath + File.separator);
    }

    // if the profile path is not set, really nothing can be done
    return null;
  }

  /**
   * True when no usable profile path exists; AddressParserPool then builds no profile parser for
   * this config.
   */
  public boolean isPureIntegerateParserConfig()
  {
    if (profilePath == null || profilePath.trim().length() == 0)
        return true;
    else
        return false;
  }

  /**
   * Null or "default" yields a local OCI URL that ignores host, port and sid. Unrecognized driver
   * types yield null.
   */
  protected static String getConnStr(String driverType,
                                      String host, String port, String sid)
  {
      if (driverType == null || driverType.equals("default"))
          return "jdbc:oracle:oci8:@";
      else if(driverType.equals("thin"))
          return ("jdbc:oracle:thin:@" + host + ":" + port + ":" + sid);
      else if (driverType.equals("oci8") || driverType.equals("oci"))
              return
                "jdbc:oracle:oci8:@(DESCRIPTION = (ADDRESS_LIST = (ADDRESS = (PROTOCOL = TCP)(HOST = " +
                host + ")(PORT = " + port + ")))" +
                "(CONNECT_DATA = (SID = " + sid + ")))";
      else if (driverType.equals("kprb"))
              return null;
      else return null;
  }

}
