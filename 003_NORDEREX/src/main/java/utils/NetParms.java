/*
 * Collects the local host's network settings into a four-slot string array: address, subnet mask,
 * default gateway, and DNS servers joined by "~". getNetworkInfo picks an interface and its
 * address, and turns the prefix length into a mask through getSubNet. It reads the gateway from
 * netstat output through getGateway and lists the nameservers from the system resolver
 * configuration.
 */
package utils;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Iterator;
import java.util.List;

import sun.net.dns.ResolverConfiguration;

public class NetParms {

	public static String[] getNetworkInfo() throws Exception {
	    NetworkInterface networkInterface;
	    String[] networkparms = new String[4];
	    try {
	      // Prefers the interface that owns the local host's address; a failed lookup falls back
	      // to the first interface enumerated.
	      networkInterface = NetworkInterface.getByInetAddress(Inet4Address.getLocalHost());
	    } catch (Exception exc) {
	      networkInterface = null;
	    }
	    if (networkInterface == null) {
	      networkInterface = NetworkInterface.getNetworkInterfaces().nextElement();
	    }
	    if (networkInterface == null)
	    {
	    	return new String[] {null,null,null,null};
	    }
	    List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
	    Iterator<InterfaceAddress> addressIterator = addresses.iterator();
	    InterfaceAddress lastAddress = null;
	    
	    // Each IPv4 address overwrites slots 0 and 1, so the last IPv4 address in the list wins;
	    // lastAddress tracks the last address of any kind.
	    while(addressIterator.hasNext())
	    {
	    	InterfaceAddress ia =addressIterator.next();
	    	if (ia == null)
	    		break;
	    	lastAddress=ia;
	    	if (ia.getAddress() instanceof Inet4Address)
	    	{
	    		// substring(1) drops the slash that InetAddress.toString puts before the literal
	    		// address when no host name is attached.
	    		networkparms[0] = lastAddress.getAddress().toString().substring(1);
	    		networkparms[1] = String.valueOf(lastAddress.getNetworkPrefixLength());
	    	}
	    		
	    }
	    // With no IPv4 address on the interface, the last listed address of any kind fills slots 0
	    // and 1 instead.
	    if (networkparms[0]==null && lastAddress!=null)
	    {
	    	networkparms[0] = lastAddress.getAddress().toString().substring(1);
	    	networkparms[1] = String.valueOf(lastAddress.getNetworkPrefixLength());
	    }
	   
	    networkparms[1]=getSubNet(networkparms[1]);
	    networkparms[2]= getGateway();
	    List<String> nameservers = ResolverConfiguration.open().nameservers(); 
	    
	    for ( Object dns : nameservers)
	    {
	    	if (networkparms[3]==null)
	    		networkparms[3] = String.valueOf(dns);
	    	else
	    		networkparms[3] = networkparms[3] + "~" + String.valueOf(dns);
	    }
	    
	    return networkparms;
	}
	 

	private static String getSubNet(String length)
	{
		// Only prefixes 8, 16, 24 and 128 map to a mask; a prefix of 20, for example, gives null.
		switch(Integer.valueOf(length))
		{
		case 8:
			return "255.0.0.0";
		case 16:
			return "255.255.0.0";
		case 24:
			return "255.255.255.0";
		case 128:
			return "ffff:ffff:ffff:ffff:ffff:ffff:ffff:ffff";
		}
		return null;
	}
	
	@SuppressWarnings("deprecation")
	private static String getGateway()
	{
		String _255 = "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
	    String exIP = "(?:" + _255 + "\\.){3}" + _255;
	    java.util.regex.Pattern pat = java.util.regex.Pattern.compile("^\\s*(?:0\\.0\\.0\\.0\\s*){1,2}(" + exIP+").*");
	    Process proc=null;
	    try
	    {
	    	 proc = Runtime.getRuntime().exec("netstat -rn");
	    }
	    catch (Exception e)
	    {
	    	return null;
	    }

	    java.io.InputStream inputstream = proc.getInputStream();
	    java.io.InputStreamReader inputstreamreader = new java.io.InputStreamReader(inputstream);
	    java.io.BufferedReader bufferedreader = new java.io.BufferedReader(inputstreamreader);
	    String line;

	    try
	    {
	      // The default route line carries the gateway address
	      while ((line=bufferedreader.readLine()) != null)
	        {
	          java.util.regex.Matcher m = pat.matcher(line);

	      if (m.matches())
	        {
	         return m.group(1);
	        }
	        }
	      return null;
	    }
	    catch (Exception e)
	    {
	      return null;
	    }
	    finally
	    {
	      // ends netstat and closes its streams
	      proc.destroy();
	    }
	}
	
}
