/*
 * A country's parser offers three operations. parse and parseStreet work on the given
 * GeocoderAddress and report failure through GeocoderException; seedTest returns a boolean.
 */
package oracle.spatial.geocoder.parser;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.server.GeocoderException;

/**
 * A country's address parser, kept by AddressParserPool.
 */
public interface AddressParser
{
  public void parse(GeocoderAddress ga) throws GeocoderException;

  public void parseStreet(GeocoderAddress ga) throws GeocoderException;

  public boolean seedTest();
}
