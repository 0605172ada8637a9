/*
 * At init, builds one address parser pool plus a forward geocoder and a reverse geocoder for each
 * configured country, keyed by two-letter code. The configuration is read from
 * WEB-INF/conf/geocodercfg.xml under the web root. For each request, xml_request is converted to
 * GeocoderAddress inputs, and each input is routed by whether it has coordinates. Every input adds
 * exactly one list to the results, so the response lines up with the inputs. GET goes through the
 * same path as POST.
 */
package oracle.spatial.geocoder.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.spatial.geocoder.Geocoder;
import oracle.spatial.geocoder.client.ThinClientGeocoder;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.util.Logger;

/**
 * The HTTP geocoding service: answers the form parameter xml_request (a geocode_request) with a
 * geocode_response, one geocode element per input_location. Configured by
 * WEB-INF/conf/geocodercfg.xml: one geocoder per geocoder element, keyed by its country.
 */
@SuppressWarnings("serial")
public class GeocoderServlet extends HttpServlet
{
    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.GeocoderServlet");

    AddressParserPool parserPool = null;
    /**
     * Both tables are filled in init and afterwards only read by doPost. A later geocoder element
     * with the same country code replaces the earlier entry.
     */
    Hashtable geocoders = new Hashtable();
    Hashtable reverseGeocoders = new Hashtable();

    public void init() throws ServletException
    {
        // A trailing separator is added so the config file path and the root handed to
        // GeocoderConfigList join correctly.
        String rootPath = getServletContext().getRealPath("/");
        if (!rootPath.endsWith(File.separator))
            rootPath += File.separator;
        try
        {
            GeocoderConfigList configList = new GeocoderConfigList(
                new File(rootPath + "WEB-INF" + File.separator + "conf" + File.separator + "geocodercfg.xml"), rootPath);
            parserPool = new AddressParserPool(configList.addressParserConfigList);
            for (int i = 0; i < configList.geocoderConfigList.size(); i++)
            {
                GeocoderConfig cfg = (GeocoderConfig)configList.geocoderConfigList.get(i);
                // This is the same getCountryCode2 call doPost applies to request countries, so
                // configuration and requests produce the same keys.
                String country = CountryNameTable.getCountryCode2(cfg.country);
                // THIN_CLIENT configs go through ThinClientGeocoder; every other type uses
                // GenericGeocoder with the shared parser pool.
                if (cfg.type == GeocoderConfig.THIN_CLIENT)
                    geocoders.put(country, new ThinClientGeocoder(cfg));
                else
                    geocoders.put(country, new GenericGeocoder(cfg, parserPool));
                // Each configured country gets a reverse geocoder, whatever its type.
                reverseGeocoders.put(country, new ReverseGeocoder(cfg));
                log.info("geocoder for " + country + " on " + cfg.dbConnString);
            }
        }
        catch (Exception e)
        {
            log.fatal(e);
            // Any configuration failure is logged and then aborts initialization of the servlet.
            throw new ServletException(e);
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        doPost(request, response);
    }

    /**
     * An input with coordinates is reverse geocoded; any other is parsed and geocoded. An input
     * with no result, or no geocoder for its country, gets a placeholder with match code 100.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // This has to run before getParameter reads the form; otherwise non-ASCII address text is
        // decoded with the container's default encoding.
        request.setCharacterEncoding("UTF-8");
        ArrayList results = null;
        try
        {
            // null when the request cannot be parsed; reverse(null) reports it
            ArrayList addresses = XMLHelper4Geocoder.convert(request.getParameter("xml_request"));
            if (addresses != null)
            {
                results = new ArrayList(addresses.size());
                for (int i = 0; i < addresses.size(); i++)
                {
                    GeocoderAddress address = (GeocoderAddress)addresses.get(i);
                    // A blank country means the US, as in the stored procedures; an unknown one
                    // finds no geocoder.
                    if (address.country == null || address.country.trim().length() == 0)
                        address.country = "US";
                    // Both branches below need a non-null code. An input whose code comes back
                    // null gets only the placeholder.
                    address.country = CountryNameTable.getCountryCode2(address.country);
                    ArrayList matches = null;
                    // Coordinates take precedence: an input with both coordinates and address text
                    // is reverse geocoded, and its text is not used.
                    if (address.country != null && address.coordinates != null)
                    {
                        ReverseGeocoder rg = (ReverseGeocoder)reverseGeocoders.get(address.country);
                        GeocoderAddress match = (rg == null) ? null : rg.reverseGeocode(address);
                        if (match != null)
                        {
                            matches = new ArrayList(1);
                            matches.add(match);
                        }
                    }
                    else if (address.country != null)
                    {
                        Geocoder geocoder = (Geocoder)geocoders.get(address.country);
                        // The address is parsed only when a geocoder exists for the country. If
                        // parse returns null, geocoding is skipped and the input ends with the
                        // placeholder.
                        if (geocoder != null && parserPool.parse(address) != null)
                            matches = geocoder.geocode(address);
                    }
                    // Match code 100 carrying only the input's id marks an input that produced
                    // nothing. Examples are an unconfigured country, a reverse geocode that
                    // returned null, or an empty match list.
                    if (matches == null || matches.size() == 0)
                    {
                        matches = new ArrayList(1);
                        GeocoderAddress placeholder = new GeocoderAddress();
                        placeholder.id = address.id;
                        placeholder.matchCode = 100;
                        matches.add(placeholder);
                    }
                    results.add(matches);
                }
            }
        }
        catch (Exception e)
        {
            log.error(e);
            // A failure on any one input fails the whole request, and no response body is written.
            throw new ServletException(e);
        }
        response.setContentType("text/xml; charset=UTF-8");
        response.getWriter().write(XMLHelper4Geocoder.reverse(results));
    }
}
