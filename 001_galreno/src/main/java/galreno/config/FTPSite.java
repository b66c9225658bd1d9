/*
 * Holds one FTP site's host, user and password, built from a site element's attributes or from
 * given values, and writes itself back as a site element for the settings file.
 */
package galreno.config;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;

public class FTPSite {
	
	String host = null;
	String userName = null;
	String password = null;
	
	public FTPSite(Element element) {
		this(element.getAttribute("name").trim(),
			 element.getAttribute("user").trim(),
			 element.getAttribute("password").trim());	
	}
	
	public FTPSite( String name, String user, String pass) {
		// The host is kept in upper case, so getHost returns it that way.
		host = name.toUpperCase();
		userName = user;
		password = pass; 
	}	
	
	public String getHost() {
		return host;
	}
	
	public String getUser() {
		return userName;
	}
	
	public String getPassword() {
		return password;
	}
	
	/**
	 * User is written only when non-empty, password whenever non-null, even empty; all values are
	 * XML-escaped.
	 */
	public String getXML() {
		String returnString = "\r\n<site name=\"";
		returnString += StringEscapeUtils.escapeXml(host) + "\"";
		if (userName != null && !userName.equalsIgnoreCase(""))
			returnString += " user=\"" + StringEscapeUtils.escapeXml(userName) + "\"";
		if (password != null)
			returnString += " password=\"" + StringEscapeUtils.escapeXml(password) + "\"";
		returnString += "/>";
		return returnString;
	}
}
