/*
 * An exception that records which service component raised it, a sub-component label, client or
 * server side, a severity, its creation time and an optional nested cause held in detail rather
 * than passed to the superclass. toString joins these with the host name found once at class load,
 * and the printStackTrace overloads print that text followed by the cause's trace when one is
 * held, otherwise the plain superclass trace.
 */
package oracle.spatial.geocoder.common;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class LBSException extends Exception
{
	public static final int UNKNOWN = 0;
  public static final int GEOCODER=1;
  public static final int MAPPER=2;
  public static final int ROUTER=3;
  public static final int YP=4;
  public static final int DISPATCHER=10;

 public int componentId = 0;
 public String subComponent ="";
 public boolean isServer = true;
 public int severityLevel = 0;
 public Date currentTime = null;
 public String description="";
 public Throwable detail=null;
 public static String nodeName="";
	
 /**
  * Looks up the host name once when the class loads; if it cannot be resolved, nodeName stays
  * empty.
  */
 static
 {
 	 nodeName = "";
   if (nodeName==null || nodeName.equals("")) {
   	try {
   		nodeName = InetAddress.getLocalHost().getHostName();
   	}
   	catch (UnknownHostException ex) {
   	}
   }
 }
	
	
  public LBSException(){
  	super();
  	currentTime = new Date();
  }

  public LBSException(String msg){
        super(msg);
        currentTime = new Date();
  }

  public LBSException(String msg, Throwable ex){
        super(msg);
        currentTime = new Date();
        detail = ex;
  }

  public LBSException(int componentId, String msg){
        super(msg);
        this.componentId = componentId;
        currentTime = new Date();
  }

  public LBSException(int componentId, String msg, Throwable ex){
        super(msg);
        this.componentId = componentId;
        currentTime = new Date();
        detail = ex;
  }
  
  /**
   * No message is passed on, so getMessage returns null and toString shows "Message:null".
   */
  public LBSException(int componentId, Throwable ex){
  	  super();
  		this.componentId = componentId;
  		detail = ex;
      currentTime = new Date();
  }
  
  

 public String toString()
 {
  String res = "Message:"+getMessage()+"\n";
 	res +=currentTime.toString()+"\n";
  res +="Machine Node Name: "+LBSException.nodeName+"\n";
  res +="Component: ";
  // An id matching none of the codes below, including UNKNOWN, appends nothing, so "Sub-Component"
  // follows on the same line.
  if (componentId==LBSException.GEOCODER)
  	res+="Geocoder\n";
  else if (componentId==LBSException.MAPPER)
  	res+="Mapper\n";
  else if (componentId==LBSException.ROUTER)
  	res+="Router\n";
  else if (componentId==LBSException.YP)
  	res+="Yellow Pages\n";
  else if (componentId==LBSException.DISPATCHER)
  	res+="Dispatcher\n";
  res+="Sub-Component: "+subComponent+"\n";
  if (isServer)
  	res+="Server Side\n";
  else
  	res+="Client Side\n";
 	res+="Severity: "+severityLevel+"\n";
   
  res+="Description: "+description;
  if (detail!=null)
  	res+="Nested exception is:\n" +detail.toString();
  return res;
 }
 
 public void printStackTrace(PrintStream ps) {
	if (detail == null) {
		super.printStackTrace(ps);
	} else {
		// Holding the stream's lock keeps this text and the cause's trace together against writers
		// that lock the same stream.
		synchronized(ps) {
			ps.println(this);
			detail.printStackTrace(ps);
		}
	}
 }

  public void printStackTrace() {
	printStackTrace(System.err);
 }
 
 public void printStackTrace(PrintWriter pw) {
	if (detail == null) {
		super.printStackTrace(pw);
	} else {
		synchronized(pw) {
			pw.println(this);
			detail.printStackTrace(pw);
		}
	}
 }
 

}
