// Stand-in for JIDE's licence check (com.jidesoft.utils.Lm), which is not in jide-oss: it always
// refuses, and the jide-oss classes the product uses work without it.
package com.jidesoft.utils;

public class Lm {

	public static void verifyLicense(String companyName, String projectName, String licenseKey) {
		System.err.println("JIDE licence for " + projectName + " not verified: running unlicensed");
	}
}
