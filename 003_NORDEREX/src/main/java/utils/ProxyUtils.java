/*
 * Finds the HTTP proxy settings of the user's default browser and returns them as a
 * BrowserProxyInfo, or null when they cannot be read. On Windows the registry shows whether
 * Firefox handles http links. If it does not, Internet Explorer's settings are read from the
 * registry. Otherwise, and on every other system, Firefox's profiles.ini locates the first
 * profile, and that profile's prefs.js is scanned line by line for the proxy type, host and port.
 * Helper methods read registry values as strings and pull quoted or numeric values out of
 * user_pref lines.
 */
package utils;

import com.ice.jni.registry.RegDWordValue;
import com.ice.jni.registry.RegStringValue;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;
import com.ice.jni.registry.RegistryValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Proxy utilities
 */
public class ProxyUtils
{      
	/**
	 * Get the proxy information of the default browser
	 * @return proxy information of the default browser
	 */
    public static BrowserProxyInfo getBrowserProxyInfo()
    {    	
    	if(System.getProperty("os.name").toLowerCase().startsWith("windows"))
		{
			return getWindowsBrowserProxyInfo();
		}
    	else
    	{
    		return getFireFoxProxyInfo();
    	}
    }
    
    /**
     * Get the windows internet explorer proxy information
     * @return proxy information
     */
    private static BrowserProxyInfo getWindowsBrowserProxyInfo()
    {
    	String browserType="IE";
    	
	    try
	    {
		    // The default command of the http protocol handler names the browser that opens web
		    // links; if it contains "firefox" anywhere, in any case, Firefox is selected.
		    RegistryKey defaultOpen = Registry.openSubkey(Registry.HKEY_CLASSES_ROOT, "\\http\\shell\\open\\command\\", 0);
		    if(defaultOpen!=null)
		    {
		    	String browserOpen = defaultOpen.getDefaultValue();
		    	if(browserOpen!=null && browserOpen.toLowerCase().indexOf("firefox")!=-1)
		    	{
		    		browserType="FIREFOX";
		    	}
		    	defaultOpen.closeKey();
		    }
	    }
	    catch(Exception exc)
	    {
	    	return null;
	    }
	    
	    if(browserType.equals("FIREFOX"))
	    {
	    	// Window default browser is firefox
	    	return getFireFoxProxyInfo();
	    }
	    
    	BrowserProxyInfo proxyInfo = new BrowserProxyInfo();
    	// Type 0 stands for no proxy and stays unless ProxyEnable reads 1, which sets type 1 and
    	// reads ProxyServer.
    	proxyInfo.setType(0);
    	
    	try
	    {
		    RegistryKey key = Registry.openSubkey(Registry.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\", 0);
		    if(key!=null)
		    {
		    	String value = getRegistryValue(key, "ProxyEnable");
		    	if(value.equalsIgnoreCase("1"))
	    		{
		    		proxyInfo.setType(1);
		    		String proxyServer = getRegistryValue(key, "ProxyServer");
		    		
		    		if(proxyServer!=null)
		    		{
		    			// Per-protocol entries ("http=host:port;https=host:port") give the http one.
		    			for (String entry : proxyServer.split(";"))
		    				if (entry.toLowerCase().startsWith("http="))
		    					proxyServer = entry.substring("http=".length());
		    			// Splits at the last colon: "proxy:8080" gives host "proxy" and port 8080;
		    			// a value with no colon makes substring throw, and the catch below turns
		    			// that into null.
		    			int i = proxyServer.lastIndexOf(":");
		    			String port = proxyServer.substring(i+1);
		    			proxyInfo.setHttpHost(proxyServer.substring(0, i));
		    			proxyInfo.setHttpPort(Integer.parseInt(port));
		    		}
	    		}
		    key.closeKey();
		    }
	    }
	    catch(Exception exc)
	    {
	    	return null;
	    }
	    
	    return proxyInfo;
    }
    
    /**
     * Returns DWORD data as decimal text, so a DWORD of 1 reads as "1", and returns string data as
     * it is; other value types give null.
     */
    private static String getRegistryValue(RegistryKey key, String keyName) throws Exception
    {
    	RegistryValue keyValue = key.getValue(keyName);
    	if (keyValue.getType() == RegistryValue.REG_DWORD)
		{
			return String.valueOf(((RegDWordValue)keyValue).getData());
		}
		else if (keyValue.getType() == RegistryValue.REG_SZ)
		{
			return ((RegStringValue)keyValue).getData();
		}
    	return null;
    }
    
    /**
     * Get the Firefox proxy information
     * @return proxy information
     */
    private static BrowserProxyInfo getFireFoxProxyInfo()
    {
		try
		{
			File profile = null;
			String appPath = null;
			// On Windows the AppData shell folder holds the Firefox profiles folder; elsewhere it
			// is .mozilla/firefox under the home directory.
			if (System.getProperty("os.name").toLowerCase().startsWith("windows"))
			{
				RegistryKey key = Registry.openSubkey(Registry.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\", 0);
				if(key!=null)
			    {
					appPath = getRegistryValue(key, "AppData");
					if(appPath!=null)
					appPath += "\\mozilla\\firefox\\";
			    }
			}
			else
			{
				appPath=System.getProperty("user.home") + "/.mozilla/firefox/";
			}
			
			// profiles.ini lists the profiles; without it there is no profile to read and the
			// result is null.
			profile = new File(appPath +"profiles.ini");
			
			if(!profile.exists())
			{
				return null;
			}

			
			FileInputStream fileinputstream = new FileInputStream(profile);
			InputStreamReader inputstreamreader = new InputStreamReader(fileinputstream, "ISO-8859-1");
			BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
			String line = "";
			boolean foundProfile=false;
			boolean isFileRelative=false;
			String path = null;


			// Parse the profile settings.
			while((line = bufferedreader.readLine())!=null)
			{

				// Only the section named [Profile0] is read, compared trimmed and
				// case-insensitively; any later section header ends the scan.
				if(line.trim().toLowerCase().equals("[profile0]"))
				{
					foundProfile=true;
				}
				else if(foundProfile==true && line.trim().startsWith("["))
				{
					// the next section belongs to another profile
					break;
				}
				else if(foundProfile==true)
				{
					if(line.toLowerCase().startsWith("isrelative=") || line.toLowerCase().startsWith("path="))
					{   
						if(line.toLowerCase().startsWith("isrelative="))
						{
							try
							{
								// Any nonzero IsRelative marks the path as relative to the Firefox
								// folder; an unparsable value counts as absolute.
								int relativeValue = Integer.parseInt(line.substring("isrelative=".length()));
								isFileRelative=relativeValue!=0;
							}
							catch(Exception ex)
							{
								isFileRelative=false;
							}
						}
						if(line.toLowerCase().startsWith("path="))
						{
							path= line.substring("path=".length());
						}
						// Stops early only for a relative path; an absolute path keeps being read
						// to the end of its section, where a later path line replaces it.
						if(path!=null && isFileRelative==true)
						{
							break;
						}
					}

				}

			}
			bufferedreader.close();
			

			// Parse the settings file.
			File settingsFile = null;

			// A relative path is joined to the Firefox folder, so "/home/u/.mozilla/firefox/" plus
			// "abc.default" gives ".../abc.default/prefs.js"; an absolute path is used as written.
			if(isFileRelative==true)
			{
				settingsFile = new File(appPath+path+System.getProperty("file.separator")+"prefs.js");
			}
			else
			{
				settingsFile = new File(path+System.getProperty("file.separator")+"prefs.js");
			}
			
			if(settingsFile!=null && settingsFile.exists())
			{
				BrowserProxyInfo proxyInfo = new BrowserProxyInfo();
				// Version 6 selects the Linux default-type rule and the Windows default-port and
				// default-type rules in parseMozillaFile, but not the Windows 4.x rule.
				parseMozillaFile(settingsFile, proxyInfo,  6);
				return proxyInfo;
			}
			else
			{
				throw new Exception("cannot find settings");
			}
		}
		catch(Exception exc)
		{
			return null;
		}
    }
    
    /**
     * Parse the Mozilla profile settings(prefs.js)
     * @param file profile file
     * @param proxyInfo proxy information
     * @param version FireFox version
     * @throws Exception
     */
    protected static void parseMozillaFile(File file, BrowserProxyInfo proxyInfo, float version) throws Exception
    {
      // host, proxyType and httpPort start at null or -1 so the rules after the loop can tell
      // which preferences prefs.js left unset; each preference found is also copied into proxyInfo
      // at once.
      BufferedReader bufferedreader=null;
      String host=null;
      int proxyType=-1;
      int httpPort=-1;
      
      try
      {
        bufferedreader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
        String line;
        while((line = bufferedreader.readLine()) !=null)
        {
          // Only user_pref lines count; isKeyword compares the quoted key, so "network.proxy.http"
          // does not match the "network.proxy.http_port" line and the two branches stay apart.
          if(line.startsWith("user_pref"))
          {
    
            // Parse the proxy type.
            if(isKeyword(line, "network.proxy.type"))
            {
              proxyType=parseInt(line);
              proxyInfo.setType(proxyType);
            }
            // Parse the host name for HTTP proxy server
            else if(isKeyword(line, "network.proxy.http"))
            {
              host = parseString(line);
              proxyInfo.setHttpHost(host);
            }
            // Parse the port for HTTP proxy server
            else if(isKeyword(line, "network.proxy.http_port"))
            {
              httpPort = parseInt(line);
              proxyInfo.setHttpPort(httpPort);
            }
            
          } //~ end if(line.startsWith("user_pref"))
        } //~ end while((line = bufferedreader.readLine()) !=null) {
        
      }
      catch (IOException ex)
      {
          if (bufferedreader != null) {
              try {bufferedreader.close();} catch (IOException ioex) {}
          }
      } 
      bufferedreader.close();
      
      
      // Without a network.proxy.type line, Linux with version 4 or later treats the proxy as off
      // (type 0) and skips the rules below.
      if (proxyType == -1 && System.getProperty("os.name").equals("Linux") && version >= 4.0f)
      {
    	  proxyInfo.setType(0);
          return;
      }
        
      if (proxyType == -1 && System.getProperty("os.name").indexOf("Windows")!=-1 && version >= 4.0f && version < 5.0f) 
      {
    	   // proxy not set - means proxy type is 0
    	  proxyInfo.setType(0);
    	  return;
      }
            
      // The 8080 default and the type-0 default below both need Windows and version 6 or later.
      if (host != null && httpPort == -1 && System.getProperty("os.name").indexOf("Windows")!=-1 && version >= 6.0f)
      {
	  	// Host set without a port: fall back to 8080
	  	proxyInfo.setHttpPort(8080);
      }
      
      // proxy not set
      if (System.getProperty("os.name").indexOf("Windows")!=-1 && version >= 6.0f && proxyType == -1)
      {
          proxyType = 0;
          proxyInfo.setType(0);
      }
    }
    
    private static boolean isKeyword(String line, String keyword)
    {
        // The key must come right after the first "(" with its quotes, as in
        // user_pref("network.proxy.type", 1); a space after the parenthesis makes the match fail.
        int i = line.indexOf("(");

        if(i != -1)
            return line.substring(i+1, line.length()).startsWith("\"" + keyword + "\"");
        else
            return false;
    }
    
    private static String parseValue(String line)
    {
        // Takes the text between the first comma and the last ")":
        // user_pref("network.proxy.http_port", 3128); gives "3128"; with no comma, or nothing
        // between the two, the result is null.
        int commaIndex = line.indexOf(",");

        if(commaIndex != -1)
        {
            int closeIndex = line.lastIndexOf(")");
            if(closeIndex != -1 && commaIndex+1 < closeIndex)
            {
                return line.substring(commaIndex+1, closeIndex).trim();
            }
        }

        return null;
    }

    private static int parseInt(String line)
    {
        String value = parseValue(line);        
        
        if(value!=null)
        {
            try
            {
                // Returning -1 for a missing or non-numeric value matches the unset marker that
                // parseMozillaFile starts with.
                return Integer.parseInt(value);
            }
            catch(Exception exc)
            {
                return -1;
            }
        }
        else
        {
            return -1;
        }
    }
    
    private static String parseString(String line)
    {
        String value = parseValue(line);
        // Only a value wrapped in double quotes counts as a string: a quoted "proxy" gives proxy
        // without the quotes, while an unquoted value gives null.
        if(value!=null && value.length()>1 && value.startsWith("\"") && value.endsWith("\""))
        {
            return value.substring(1, value.length()-1);
        }
        else
        {
            return null;
        }
    }
}
