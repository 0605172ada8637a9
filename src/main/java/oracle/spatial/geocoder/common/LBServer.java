/*
 * Remote administration contract for a location server: liveness ping, reset and reload, a status
 * query, and reading or replacing its configuration passed as a string.
 */
package oracle.spatial.geocoder.common;

import java.rmi.RemoteException;

public interface LBServer {
	
	
	
	public String ping() throws RemoteException;
	
	public boolean reset() throws RemoteException, LBSException;
	
	public boolean reload() throws RemoteException, LBSException;
	
	public ServerStatus getStatus() throws RemoteException;
	
	public String getConfig() throws RemoteException;

	public void setConfig(String props) throws RemoteException, LBSException;
		
}
