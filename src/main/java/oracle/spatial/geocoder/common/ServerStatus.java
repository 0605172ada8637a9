package oracle.spatial.geocoder.common;

import java.io.Serializable;

/**
 * What LBServer.getStatus() reports.
 */
public class ServerStatus implements Serializable
{
}
