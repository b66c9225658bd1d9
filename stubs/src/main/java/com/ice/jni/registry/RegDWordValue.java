// Stand-in for the Windows registry library: a DWORD value.
package com.ice.jni.registry;

public class RegDWordValue extends RegistryValue {
	private final int data;

	public RegDWordValue(int data) {
		this.data = data;
	}

	public int getType() {
		return REG_DWORD;
	}

	public int getData() {
		return data;
	}
}
