/*
 * Holds the application's settings as static state. readSchemes loads colour schemes and font
 * names from a stream. readConfig builds defaults, overlays values from an XML settings file in a
 * GalreNo folder under the user's home, and starts a session, and writeConfig writes everything
 * back. Settings live in one Properties table as strings, with colours as "r,g,b", while machines
 * and FTP sites are kept in lists whose add methods put the newest entry first. readSchemes must
 * run before readConfig, and readConfig before the other calls, since later methods read the lists
 * and table those two create.
 */
package galreno.config;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import galreno.utils.UIUtilities;

public class AppConfig {
    /**
     * Each reload assigns a new list rather than clearing the old one, so a reference taken
     * earlier keeps the old contents.
     */
    public static ArrayList schemeProps = null;
	public static ArrayList fontProps = null;
	public static ArrayList machineProps = null;
	public static ArrayList ftpProps = null;
	private static Properties properties = null;
	public static String settingsFileName = null;
	/**
	 * Ends with the file separator, so file names are appended directly; for example settings.xml
	 * becomes the home folder, then GalreNo, then settings.xml.
	 */
	private static String filePath = System.getProperty("user.home") + System.getProperty("file.separator") + "GalreNo" + System.getProperty("file.separator");
	private static Document configDoc = null;
	/**
	 * Set anew by each readConfig call and embedded in every session file name.
	 */
	private static String sessionNumber = null;
	private static ArrayList sessionFiles = null;
	
	/**
	 * Each scheme element becomes a ColorScheme at the same index, and each font element adds its
	 * name in upper case to fontProps. A missing fontstyle gives Font.PLAIN, and a non-numeric one
	 * throws NumberFormatException. Both lists are created even when the document has no matching
	 * elements, so they are empty rather than null afterwards.
	 */
	public static void readSchemes(InputStream schemeStream) throws IOException, SAXException {
		DOMParser parser = new DOMParser();
		parser.parse(new InputSource(schemeStream));	
		Document schemesDoc = parser.getDocument();
		schemeProps = new ArrayList();
		NodeList nodes = schemesDoc.getElementsByTagName("scheme");
		int i = 0;
		int count = nodes.getLength();
		if (count > 0) {
			schemeProps = new ArrayList(count);
			ColorScheme objColorScheme = null;
			for (i = 0; i < count; i++) {
				Element scheme = (Element)nodes.item(i);
				int style = Font.PLAIN;
				// The array is passed to ColorScheme in this fixed order: foreground, background,
				// invert, dlgbackground, main.
				String[] colors = new String[5];
				colors[0] = scheme.getAttribute("foreground");
				colors[1] = scheme.getAttribute("background");
				colors[2] = scheme.getAttribute("invert");
				colors[3] = scheme.getAttribute("dlgbackground");
				colors[4] = scheme.getAttribute("main");
				boolean defaultScheme = false;
				// Presence alone marks the default; the attribute's value is ignored, so
				// default="false" still counts.
				if (scheme.hasAttribute("default"))
					defaultScheme = true;
				if (!scheme.getAttribute("fontstyle").equals(""))
					style = Integer.parseInt(scheme.getAttribute("fontstyle"));	
				objColorScheme = new ColorScheme(colors, scheme.getAttribute("name"), defaultScheme, style);
				schemeProps.add(i, objColorScheme);
			}
		}
		
		fontProps = new ArrayList();
		nodes = schemesDoc.getElementsByTagName("font");
		count = nodes.getLength();
		if (count > 0) {
			fontProps = new ArrayList(count);
			for (i = 0; i < count; i++) {
				Element font = (Element) nodes.item(i);
				fontProps.add(i, font.getAttribute("name").toUpperCase());
			}
		}
	}
	
	public static String getPath() {
		return filePath;
	}
	
	/**
	 * Only a first argument ending in ".xml", in any case, replaces settings.xml; anything else is
	 * reported on the console and the default name is kept. The chosen name is appended to
	 * filePath.
	 */
	public static void readConfig(String[] args) throws IOException, SAXException {
		settingsFileName = "settings.xml";
		
		if (args.length <= 0)
			System.out.println("No Settings File specified - using Default");
		else {
			if (!args[0].toLowerCase().endsWith(".xml"))
				System.out.println("Invalid Settings File specification - using Default");
			else
				settingsFileName = args[0];
		}
		boolean exists = (new File(filePath)).exists();
		// If the folder can't be created, a dialog is shown but loading carries on; the later
		// exists check then finds no file.
		if (!exists) {
			exists = (new File(filePath)).mkdirs();
			if(!exists) {
				JOptionPane.showMessageDialog(null, "Unable to create application settings path", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		// Defaults go in first so that any element missing from the file keeps its default value;
		// this also resets the machine and FTP lists to empty.
		getDefaultSettings();
		exists = (new File(filePath + settingsFileName)).exists();
		// Without a settings file the defaults stand and no machines or FTP sites are loaded; a
		// malformed file throws out of this method before the session is set up.
		if (exists) {
			DOMParser parser = new DOMParser();
			//If there is an error in the file the DOMParser will take care of it and throw out an exception.
			parser.parse(new File(filePath + settingsFileName).toURI().toString());
			configDoc = parser.getDocument();
			
			getAppSettings();
			getMachines();
			getFTP();
		}
		// Each call makes a fresh session number and an empty tracked-file list, so files recorded
		// before the call are no longer removed by removeSessionFiles.
		UUIDGenerator gen = new UUIDGenerator(false);
		sessionNumber =  gen.getUUID();
		sessionFiles = new ArrayList();
	}
	
	/**
	 * Writes every setting to settingsFileName plus ".bak" in ISO-8859-1, then deletes the current
	 * file and renames the .bak over it, so a failure while writing leaves the old settings file
	 * in place. Any exception is printed and shown in a dialog, not thrown.
	 */
	public static void writeConfig() {
		try {
			OutputStream fout = new FileOutputStream(filePath + settingsFileName + ".bak");
			OutputStream bout = new BufferedOutputStream(fout);
			OutputStreamWriter out = new OutputStreamWriter(bout, "8859_1");
			out.write("<?xml version=\"1.0\" ");
			out.write("encoding=\"ISO-8859-1\"?>\r\n");
			out.write("<GalreNo>");
			
			// The wrapper element is written only when the list is non-empty, so an empty list
			// leaves no machines element at all; the ftp block below follows the same rule.
			int count = machineProps.size();
			if (count > 0)
				out.write("\r\n<machines>");
	    	for (int i = 0; i < count; i++) {
	    		Machine mach = (Machine)machineProps.get(i);
	    		out.write(mach.getXML());
	    	}
	    	if (count > 0)
				out.write("\r\n</machines>");

	    	count = ftpProps.size();
	    	if (count > 0)
				out.write("\r\n<ftp>");
	    	for (int i = 0; i < count; i++) {
	    		FTPSite site = (FTPSite)ftpProps.get(i);
	    		out.write(site.getXML());
	    	}
	    	if (count > 0)
				out.write("\r\n</ftp>");
			
	    	// The proxy block is written only when at least one of the four proxy values is
	    	// non-empty, as getProxyParms returns null otherwise.
	    	String[] proxyParms = getProxyParms();
			if (proxyParms != null) {
					out.write("\r\n<proxy>");
					out.write("\r\n<proxyServer>"+StringEscapeUtils.escapeXml(proxyParms[0])+"</proxyServer>");
					out.write("\r\n<proxyPort>"+StringEscapeUtils.escapeXml(proxyParms[1])+"</proxyPort>");
					out.write("\r\n<proxyUser>"+StringEscapeUtils.escapeXml(proxyParms[2])+"</proxyUser>");
					// The password is stored Base64-encoded from its bytes in the platform default
					// charset, and getAppSettings decodes it back; an empty password is written as
					// an empty element.
					String encodedPassword = "";
					if (!proxyParms[3].equals("")) {
						encodedPassword = java.util.Base64.getEncoder().encodeToString(proxyParms[3].getBytes());
					}
					out.write("\r\n<proxyPass>"+encodedPassword+"</proxyPass>");
					out.write("\r\n</proxy>");
			}
	    			    	
	    	// Colour values are written as their stored "r,g,b" strings; the scheme name and its
	    	// main colour go on the colors element as attributes.
	    	String[] colorSettings = {"dlgbackground","background", "foreground", "invert"};
	    	out.write("\r\n<colors schemename=\"");
	    	out.write(StringEscapeUtils.escapeXml(properties.getProperty("activeScheme")) + "\" schemecolor=\"");
	    	out.write(properties.getProperty("activeSchemeColor") + "\">");
	    	for (int i = 0; i < colorSettings.length; i++) {
	    		out.write("\r\n<" + colorSettings[i] + ">" + properties.getProperty(colorSettings[i]) +
	    				"</" + colorSettings[i] + ">");
	    	}
	    	out.write("\r\n</colors>");
	
	    	//Font settings
			out.write("\r\n<font name=\"");
			out.write(StringEscapeUtils.escapeXml(properties.getProperty("fontName")) + "\"");
			out.write(" size=\"" + properties.getProperty("fontSize") + "\"");
			out.write(" style=\"" + properties.getProperty("fontStyle") + "\"");
			out.write("></font>");
			
	    	//Other Settings
	    	String[] settings = {"connecttype", "screenSize", "debug", "tabbing", "pole", "mouse", "localEdit", "WebPath","imagePath", "autoUpdate", "eftDevice" };
	    	for (int i = 0; i < settings.length; i++) {
	    		out.write("\r\n<" + settings[i] + ">" + StringEscapeUtils.escapeXml(properties.getProperty(settings[i])) + "</" + 
	    				settings[i] + ">");
	    	}
			out.write("\r\n</GalreNo>");
			out.flush();
			out.close();
			// The old file is deleted before the rename because File.renameTo can fail when the
			// target already exists on some platforms.
			File oldSettings = new File (filePath + settingsFileName);
			File newSettings = new File (filePath + settingsFileName + ".bak");
			if (oldSettings.exists())
				oldSettings.delete();
			newSettings.renameTo(oldSettings);	
		}
		catch (Exception exc) {
			System.err.println(exc.getMessage());
			JOptionPane.showMessageDialog(null, "Could not save configuration settings - " + exc.getMessage() + 
					"\nyour settings will not saved. If the problem\n" +
					"persists please contact Contoso Systems for\ntechnical support.\n", 
					UIUtilities.productName, JOptionPane.ERROR_MESSAGE); 
		}
	}
	
	/**
	 * Builds a new Properties table of defaults, then applies the first scheme marked default, if
	 * any. Without one, no foreground, background, invert or dlgbackground key exists and getColor
	 * returns the caller's fallback. Requires schemeProps from readSchemes, since its size is read
	 * unconditionally.
	 */
	private static void getDefaultSettings() {
		properties = new Properties();
		properties.setProperty("fontName", "Bitstream Vera Sans Mono");
		properties.setProperty("fontSize", "12");
		properties.setProperty("fontStyle", String.valueOf(Font.PLAIN));
		properties.setProperty("screenSize", "0");
		properties.setProperty("connecttype", "1");
		properties.setProperty("debug", "0");
		properties.setProperty("tabbing", "0");
		properties.setProperty("mouse", "0");
		properties.setProperty("localEdit", "0");
		properties.setProperty("pole", "Off");
		properties.setProperty("eftDevice", "Off");
		properties.setProperty("WebPath", UIUtilities.webPath);
		properties.setProperty("autoUpdate", "true");
		properties.setProperty("imagePath", System.getProperty("user.dir") + System.getProperty("file.separator") + "images" + System.getProperty("file.separator"));
		properties.setProperty("activeScheme", "Custom");
		properties.setProperty("activeSchemeColor", "255,255,255");
		ColorScheme objColorScheme = null;
		int count = schemeProps.size();
		for (int i = 0; i < count; i++) {
			objColorScheme = (ColorScheme) schemeProps.get(i);
			if (objColorScheme.isDefault()) {
				setScheme(objColorScheme);
				break;
			}
		}
		properties.setProperty("proxyServer", "");
		properties.setProperty("proxyPort", "");
		properties.setProperty("proxyUser", "");
		properties.setProperty("proxyPass", "");
		machineProps = new ArrayList(0);
		ftpProps = new ArrayList(0);
	}
	
	/** Takes the scheme's colours, font style and name as the active ones. */
	public static void setScheme(ColorScheme objColorScheme) {
		properties.setProperty("foreground", objColorScheme.getColorString("foreground"));
		properties.setProperty("background", objColorScheme.getColorString("background"));
		properties.setProperty("invert", objColorScheme.getColorString("invert"));
		properties.setProperty("dlgbackground", objColorScheme.getColorString("dlgbackground"));
		properties.setProperty("fontStyle", String.valueOf(objColorScheme.getStyle()));
		properties.setProperty("activeScheme", objColorScheme.getName());
		properties.setProperty("activeSchemeColor", objColorScheme.getColorString("main"));
	}
	
	/**
	 * Overlays values from configDoc onto the defaults; each setting comes from the first element
	 * with its name, and an absent or empty one leaves the current value. Any exception ends the
	 * reading silently, keeping whatever was set before it.
	 */
	private static void getAppSettings() {
		try {
			Element element = (Element)configDoc.getElementsByTagName("font").item(0);
			String setting = attribute(element, "name");
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("fontName", setting);
			setting = attribute(element, "size");
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("fontSize", setting);
			setting = attribute(element, "style");
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("fontStyle", setting);
			element = (Element)configDoc.getElementsByTagName("screenSize").item(0);
			setting = text(element);
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("screenSize", setting);
			element =  (Element)configDoc.getElementsByTagName("connecttype").item(0);
			setting = text(element);
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("connecttype", setting);
			element =  (Element)configDoc.getElementsByTagName("debug").item(0);
			setting = text(element);
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("debug", setting);
			element =  (Element)configDoc.getElementsByTagName("tabbing").item(0);
			setting = text(element);
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("tabbing", setting);
			// These five are reset to their defaults before their elements are read below, so a
			// missing element keeps the default.
			properties.setProperty("pole", "Off");
			properties.setProperty("eftDevice", "Off");
			properties.setProperty("WebPath", UIUtilities.webPath);
			properties.setProperty("autoUpdate", "true");
			properties.setProperty("imagePath", System.getProperty("user.dir") + System.getProperty("file.separator") + "images" + System.getProperty("file.separator"));
			element =  (Element)configDoc.getElementsByTagName("mouse").item(0);
			setting = text(element);
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("mouse", setting);
			element =  (Element)configDoc.getElementsByTagName("localEdit").item(0);
			setting = text(element);
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("localEdit", setting);	
			element =  (Element)configDoc.getElementsByTagName("pole").item(0);
			setting = text(element);
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("pole", setting);	
			element =  (Element)configDoc.getElementsByTagName("eftDevice").item(0);
			setting = text(element);
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("eftDevice", setting);	
			element =  (Element)configDoc.getElementsByTagName("WebPath").item(0);
			setting = text(element);
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("WebPath", setting);	
			element =  (Element)configDoc.getElementsByTagName("autoUpdate").item(0);
			setting = text(element);
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("autoUpdate", setting);	
			element =  (Element)configDoc.getElementsByTagName("imagePath").item(0);
			setting = text(element);
			if (!setting.equalsIgnoreCase(""))
				properties.setProperty("imagePath", setting);	
			// When a colors element exists, its schemename and schemecolor attributes set the
			// active scheme if it has any attributes. Each child element's name then becomes a
			// property key with its text, e.g. an invert child holding 0,0,0 sets invert to
			// "0,0,0". Without colors, the empty list skips the loop.
			NodeList nodes = configDoc.getElementsByTagName("colors");
			if (nodes.getLength() != 0) {
				if (nodes.item(0).getAttributes().getLength() > 0) {
					properties.setProperty("activeScheme", ((Element)nodes.item(0)).getAttribute("schemename"));
					properties.setProperty("activeSchemeColor", ((Element)nodes.item(0)).getAttribute("schemecolor"));
				}
				nodes = nodes.item(0).getChildNodes();
			}
			int count = nodes.getLength();
			for (int i = 0; i < count; i++) {
				if (nodes.item(i) instanceof Element) {
					Element color = (Element)nodes.item(i);
					String colorname = text(color);
					if (!colorname.equals(""))
						properties.setProperty(color.getNodeName(), colorname);
				}
			}
			// The other three proxy elements are looked up only when proxyServer exists; if one of
			// them is absent, the outer catch stops the reading there. An element with no child
			// keeps the empty default.
			nodes = configDoc.getElementsByTagName("proxyServer");
			count = nodes.getLength();
			if (count > 0) {
				element = (Element)nodes.item(0);
				if (element.hasChildNodes())
					properties.setProperty("proxyServer", ((Text)element.getFirstChild()).getData().trim());
				nodes = configDoc.getElementsByTagName("proxyPort");
				element = (Element)nodes.item(0);
				if (element.hasChildNodes())
					properties.setProperty("proxyPort", ((Text)element.getFirstChild()).getData().trim());
				nodes = configDoc.getElementsByTagName("proxyUser");
				element = (Element)nodes.item(0);
				if (element.hasChildNodes())
					properties.setProperty("proxyUser", ((Text)element.getFirstChild()).getData().trim());
				nodes = configDoc.getElementsByTagName("proxyPass");
				element = (Element)nodes.item(0);
				if (element.hasChildNodes()) {
					// A password that isn't valid Base64 is ignored and the empty default kept.
					try {	
						String pass = ((Text)element.getFirstChild()).getData().trim();
						if (!pass.equals("")) {
							byte[] b = java.util.Base64.getDecoder().decode(pass);
							properties.setProperty("proxyPass", new String(b));
						}	
					}
					catch (Exception e) {}
				}
			}
		}
		catch (Exception e) {}
	}
	
	/** The element's text; a missing or empty element gives "", which keeps the default. */
	private static String text(Element element) {
		if (element == null || element.getFirstChild() == null)
			return "";
		return ((Text)element.getFirstChild()).getData().trim();
	}
	
	/** The element's attribute; a missing element gives "", which keeps the default. */
	private static String attribute(Element element, String name) {
		return element == null ? "" : element.getAttribute(name).trim();
	}
	
	public static void setProperty(String propertyName, String propertyValue) {
		properties.setProperty(propertyName, propertyValue);
	}
	
	public static String getProperty(String propertyName, String defaultValue) {
		return properties.getProperty(propertyName, defaultValue);
	}
	
	/**
	 * Parses the stored "r,g,b" string, falling back to the given colour formatted the same way;
	 * e.g. Color(255,255,255) becomes "255,255,255". A stored value with fewer than three parts or
	 * with non-numbers throws.
	 */
	public static Color getColor(String colorName, Color defColor) {
		String defaultColor = String.valueOf(defColor.getRed())+","+
			String.valueOf(defColor.getGreen())+","+String.valueOf(defColor.getBlue());
		String[] colorValues = properties.getProperty(colorName, defaultColor).split(",");
		Color retColor = new Color(Integer.parseInt(colorValues[0]), Integer.parseInt(colorValues[1]), 
				Integer.parseInt(colorValues[2]));
		return retColor;
	}
	
	/**
	 * Stores the colour in the same "r,g,b" form that getColor parses; alpha is not kept.
	 */
	public static void setColor(String colorName, Color newColor) {
		String colorRGB = String.valueOf(newColor.getRed())+","+
			String.valueOf(newColor.getGreen())+","+String.valueOf(newColor.getBlue());
		properties.setProperty(colorName, colorRGB);
	}
	
	/**
	 * Null clears all four proxy values. Otherwise the string goes through
	 * UIUtilities.formulateArray with '~' and 4, and entries 0 to 3 become server, port, user and
	 * password; an entry equal to "null" in any case clears that value.
	 */
	public static void updateProxy(String pSettings) {
		if (pSettings == null) {
			properties.setProperty("proxyServer", "");
			properties.setProperty("proxyPort", "");
			properties.setProperty("proxyUser", "");
			properties.setProperty("proxyPass", "");
		}
		else {
			String[] settings = UIUtilities.formulateArray(pSettings, '~', 4);
			if (settings[0].toLowerCase().equals("null"))
				properties.setProperty("proxyServer", "");
			else
				properties.setProperty("proxyServer", settings[0]);
			if (settings[1].toLowerCase().equals("null"))
				properties.setProperty("proxyPort", "");
			else
				properties.setProperty("proxyPort", settings[1]);
			if (settings[2].toLowerCase().equals("null"))
				properties.setProperty("proxyUser", "");
			else
				properties.setProperty("proxyUser", settings[2]);
			if (settings[3].toLowerCase().equals("null"))
				properties.setProperty("proxyPass", "");
			else
				properties.setProperty("proxyPass", settings[3]);
		}
	}
	
	/**
	 * Returns null when all four values are empty, which writeConfig uses to skip the proxy block;
	 * otherwise it returns server, port, user and password in that order.
	 */
	public static String[] getProxyParms() {
		if (properties.getProperty("proxyServer").equals("") &&	properties.getProperty("proxyPort").equals("") &&
			properties.getProperty("proxyUser").equals("") && properties.getProperty("proxyPass").equals(""))
			return null;
		return new String[] { properties.getProperty("proxyServer", ""), properties.getProperty("proxyPort", ""), 
				properties.getProperty("proxyUser", ""), properties.getProperty("proxyPass", "")};
	}
	
	/**
	 * Records the name so removeSessionFiles deletes it later; a name already recorded isn't added
	 * twice. No file is created here.
	 */
	public static String createSessionFile(String prefix, String fileName) {
		String returnFile = getSessionFileName(prefix, fileName);
		if (!sessionFiles.contains(returnFile))
			sessionFiles.add(returnFile);
		return returnFile;
	}
	
	/**
	 * Tries numbers from 1 upward until no file exists; e.g. prefix "rep" and suffix ".txt" give
	 * filePath + "rep_" + sessionNumber + "_1.txt", then "_2.txt" if that exists. The name isn't
	 * recorded, so removeSessionFiles only deletes it if it came through createSessionFile.
	 */
	public static String getSessionFileName(String prefix, String suffix) {
		int fileNum = 1;
		boolean found = false;
		String returnFile = null;
		while (!found) {
			try {
				returnFile = filePath + prefix + "_" + sessionNumber + "_" + fileNum + suffix;
				File existsFile = new File(returnFile);
				if (existsFile.exists()) 
					fileNum += 1;
				else
					found = true;
			}
			catch (Exception exc) {
				fileNum += 1;
			}
		}
		return returnFile;
	}
	
	public static String getSessionNumber() {
		return sessionNumber;
	}
	
	/**
	 * Deletes each recorded file that still exists; the list itself is kept, so a second call
	 * finds nothing left to delete.
	 */
	public static void removeSessionFiles() {
		Iterator iter = sessionFiles.iterator();
		while (iter.hasNext()) {
			String sessionPath = (String)iter.next();
			File deleteFile = new File(sessionPath);
			if (deleteFile.exists())
				deleteFile.delete();
		}
	}

	/**
	 * Case-insensitive match on host; the first match wins, and null is returned when none
	 * matches.
	 */
	public static FTPSite getFTPforHost(String host) {
		FTPSite objFTP = null;
		FTPSite retFTP = null;
    	int count = ftpProps.size();
    	for (int i = 0; i < count; i++) {
    		objFTP = (FTPSite)ftpProps.get(i);
    		if (objFTP.getHost().equalsIgnoreCase(host)) {
    			retFTP = objFTP;
    			break;
    		}
        }
    	return retFTP;
	}
	
	/**
	 * One Machine per machine element, in document order; a file without any leaves an empty list.
	 */
	private static void getMachines() {    	
		machineProps = new ArrayList();
		NodeList nodes = configDoc.getElementsByTagName("machine");
		int count = nodes.getLength();
		if (count == 0)
			return;
		machineProps = new ArrayList(count);
    	for (int i = 0; i < count; i++) {
    		machineProps.add(i, new Machine((Element) nodes.item(i)));
    	}
	}
	
	/**
	 * When the machine at index 0 has this host, its user, port and auto-login are updated only if
	 * user is non-empty, and the list is otherwise untouched. Otherwise a new Machine goes to the
	 * front and older entries with the same host are dropped. A non-numeric port throws
	 * NumberFormatException.
	 */
	public static void addMachine(String host, String user, String port, boolean autoLogin) {
		Machine objMachine = null;
 		if (machineProps.size() > 0) {
			objMachine = (Machine)machineProps.get(0);
			if (objMachine.getHost().equalsIgnoreCase(host)) {
				if (user != null && !user.equalsIgnoreCase("")) {
					objMachine.userName = user;
					if (port != null)
						objMachine.port = Integer.parseInt(port);
					objMachine.autoLogin = autoLogin;	
					machineProps.set(0, objMachine);
				}
				return;
			}
		}
		
 		ArrayList newmachineProps = new ArrayList();
		objMachine = new Machine(host,user,port,autoLogin);
		newmachineProps.add(objMachine);
		for( int i = 0; i < machineProps.size(); i++) {
    		objMachine = (Machine)machineProps.get(i);
    		if (!objMachine.getHost().equalsIgnoreCase(host))
    			newmachineProps.add(objMachine);
    	}
    	machineProps = newmachineProps;
	}
	
	/**
	 * Same case-insensitive first-match lookup as getFTPforHost, returning null when no host
	 * matches.
	 */
	public static Machine getMachineforHost(String host) {
		Machine objMachine = null;
		Machine retMachine = null;
    	int count = machineProps.size();
    	for (int i = 0; i < count; i++) {
    		objMachine = (Machine)machineProps.get(i);
    		if (objMachine.getHost().equalsIgnoreCase(host)) {
    			retMachine = objMachine;
    			break;
    		}
        }
    	return retMachine;
	}
	
	/**
	 * Host names in list order, so the machine added most recently comes first.
	 */
	public static Vector getHosts() {
		Vector hosts = new Vector();
		for( int i = 0; i < machineProps.size(); i++) {
    		Machine objMachine = (Machine)machineProps.get(i);
    		hosts.add(objMachine.getHost());
    	}
		return hosts;
	}
 
	/**
	 * One FTPSite per site element, in document order; a file without any leaves an empty list.
	 */
	private static void getFTP() {
		ftpProps = new ArrayList();
		NodeList nodes = configDoc.getElementsByTagName("site");
		int count = nodes.getLength();
		if (count == 0)
			return;
		ftpProps = new ArrayList(count);
    	for (int i = 0; i < count; i++) {
    		ftpProps.add(i, new FTPSite((Element) nodes.item(i)));
    	}
	}
	
	/**
	 * The new site goes to the front, and existing sites with the same host, compared ignoring
	 * case, are dropped.
	 */
	public static void addFTPSite(String host, String user, String password) {
		FTPSite objFTP = null;
		ArrayList newftpProps = new ArrayList();
		objFTP = new FTPSite(host,user,password);
		newftpProps.add(objFTP);
		for( int i = 0; i < ftpProps.size(); i++) {
    		objFTP = (FTPSite)ftpProps.get(i);
    		if (!objFTP.getHost().equalsIgnoreCase(host))
    			newftpProps.add(objFTP);
    	}
    	ftpProps = newftpProps;
	}
	
	public static Vector getFTPHosts() {
		Vector hosts = new Vector();
		for( int i = 0; i < ftpProps.size(); i++) {
    		FTPSite objFTP = (FTPSite)ftpProps.get(i);
    		hosts.add(objFTP.getHost());
    	}
		return hosts;
	}
}
