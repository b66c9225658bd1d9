// Stand-in for the Windows registry library: the error of a missing key or value.
package com.ice.jni.registry;

public class RegistryException extends Exception {
	public RegistryException(String message) {
		super(message);
	}
}
