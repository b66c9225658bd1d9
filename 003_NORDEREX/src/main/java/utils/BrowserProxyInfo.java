package utils;

/**
 * The proxy settings of a browser: type 1 is a manual proxy, anything else none.
 */
public class BrowserProxyInfo {

	/**
	 * A new object is 0, meaning no proxy.
	 */
	private int type = 0;
	private String httpHost = null;
	/**
	 * -1 here, and a null host, mean the value was never set.
	 */
	private int httpPort = -1;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getHttpHost() {
		return httpHost;
	}

	public void setHttpHost(String httpHost) {
		this.httpHost = httpHost;
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	}
}
