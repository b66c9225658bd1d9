// Stand-in for the Windows registry library (com.ice.jni.registry), which needs Windows:
// this OS has no registry, so every key is missing. Called members only.
package com.ice.jni.registry;

public class Registry {
	public static final RegistryKey HKEY_CLASSES_ROOT = new RegistryKey("HKEY_CLASSES_ROOT");
	public static final RegistryKey HKEY_CURRENT_USER = new RegistryKey("HKEY_CURRENT_USER");

	/** Returns the sub key, or null where it does not exist: here, always. */
	public static RegistryKey openSubkey(RegistryKey topKey, String keyName, int access) {
		return null;
	}
}
