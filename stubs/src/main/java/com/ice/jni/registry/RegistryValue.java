// Stand-in for the Windows registry library: a typed registry value.
package com.ice.jni.registry;

public abstract class RegistryValue {
	public static final int REG_SZ = 1;
	public static final int REG_DWORD = 4;

	public abstract int getType();
}
