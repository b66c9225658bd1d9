// Stand-in for the Windows registry library: a string value.
package com.ice.jni.registry;

public class RegStringValue extends RegistryValue {
	private final String data;

	public RegStringValue(String data) {
		this.data = data;
	}

	public int getType() {
		return REG_SZ;
	}

	public String getData() {
		return data;
	}
}
