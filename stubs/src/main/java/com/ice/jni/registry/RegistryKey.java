// Stand-in for the Windows registry library: a key with no values (this OS has no registry).
package com.ice.jni.registry;

public class RegistryKey {
	private final String name;

	RegistryKey(String name) {
		this.name = name;
	}

	public String getDefaultValue() throws RegistryException {
		throw new RegistryException("no value in " + name);
	}

	public RegistryValue getValue(String valueName) throws RegistryException {
		throw new RegistryException("no value " + valueName + " in " + name);
	}

	public void closeKey() {
	}
}
