package oracle.spatial.geocoder.server;

import oracle.spatial.geocoder.common.LBSException;

/**
 * A geocoder failure; callers fill description, subComponent and severityLevel.
 */
public class GeocoderException extends LBSException
{
  public GeocoderException()
  {
    super();
    componentId = LBSException.GEOCODER;
  }

  public String getMessage()
  {
    return description;
  }
}
