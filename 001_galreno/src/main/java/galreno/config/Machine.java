package galreno.config;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;

/**
 * Stores machine configuration object and logic
 *
 */
public class Machine {
	String host = null;
	String userName = null;
	int port = 0;
	boolean autoLogin = false;
	boolean localEdit = false;
	boolean mouseSupport = false;
	
	/**
	 * Constructor for Machine Object
	 * @param element XML Element to set values from
	 */
	public Machine(Element element) {
		
		// The "name" attribute becomes the host, upper-cased by the delegated constructor; a
		// missing attribute reads as an empty string, so a missing port parses to 0.
		this(element.getAttribute("name").trim(),
			element.getAttribute("user").trim(),
			element.getAttribute("port").trim(), false);
		try {
			// Only the exact value "1" turns auto login on; any other value, or none, leaves it
			// false.
			String attribute = element.getAttribute("autoLogin");
			if (attribute!=null&&attribute.equals("1"))
				this.autoLogin = true;
		} catch (Exception e) {
		}
	}
	
	
	/**
	 *
	 * Constructor for Machine Class
	 *
	 * @param String 	host 		The host name of the machine
	 * @param String 	user		The User name of the machine
	 * @param String	portNo 	The port number to access on
	 * @param boolean	autoLogin	Whether to login automatically
	 */
	public Machine(String host, String user,String portNo, boolean autoLogin)	{
		// Host is stored upper-case, so getHost and getXML never return the case given here.
		this.host = host.toUpperCase();
		this.userName = user;
		this.autoLogin = autoLogin;
		try {
			// A blank or non-numeric port falls back to 0, which getXML treats as "no port" and
			// omits.
			this.port = Integer.parseInt(portNo);
		} catch (Exception e) {
			this.port = 0;
		}
	}

	/**
	 * Return host name of machine
	 * @return String Host Name
	 */
	public String getHost() {
		return this.host;
	}

	/**
	 * Return User Name of machine
	 * @return String User Name
	 */
	public String getUser() {
		return this.userName;
	}

	/**
	 * Return port number for machine
	 * @return int Port Number
	 */
	public int getPort() {
		return this.port;
	}
	
	/**
	 * Returns wether to login automatically
	 * @return boolean
	 */
	public boolean getAutoLogin() {
		return this.autoLogin;
	}
	
	/**
	 * Return Machine XML Document
	 * @return String XML DOcument
	 */
	public String getXML(){
		// output machine settings to string for storage
		String returnString = "\r\n<machine name=\"";
		returnString+=StringEscapeUtils.escapeXml(this.host)+"\"";
		// User and port are written only when set, so reading this XML back through the Element
		// constructor gives the same empty user and port 0.
		if (this.userName!=null&&!this.userName.equalsIgnoreCase(""))
			returnString += " user=\""+StringEscapeUtils.escapeXml(this.userName)+"\"";
		if (this.port!=0)
			returnString += " port=\""+String.valueOf(this.port)+"\"";
		String auto = "0";
		if (this.autoLogin)
			auto = "1";
		// autoLogin is always written as "0" or "1", the only form the Element constructor
		// accepts.
		returnString += " autoLogin=\""+auto+"\"";
		returnString += "/>";
		return returnString;
	}
}
