/*
 * Re-decodes command-line arguments as UTF-8 when Windows reports code page 65001 but the JVM
 * decoded them with another encoding, by turning each string back into bytes in that encoding.
 */
package org.brarilio;

import java.io.UnsupportedEncodingException;

public class Helper {
	/**
	 * Works correctly only when invoked from Windows java launcher.
	 */
	public static void fixCmdLineArgsEnc(String[] args) {
        String jnu = System.getProperty("sun.jnu.encoding");
        String acp = System.getProperty("windows.acp");
        if (jnu == null || acp == null)
        	return;
        // Work is needed only for this mismatch, e.g. acp=65001 with jnu=Cp1252; when jnu is
        // already UTF-8 the arguments are left alone.
        if (!acp.equals("65001") || jnu.equalsIgnoreCase("UTF-8") || jnu.equalsIgnoreCase("UTF8"))
        	return;
        System.err.println("Reencode args, jnu=" + jnu + ", acp=" + acp);
        for (int i = 0; i < args.length; i++) {
        	try {
	        	byte[] bstr = args[i].getBytes(jnu);
	        	String ustr = new String(bstr, "UTF-8");
	        	args[i] = ustr;
        	} catch (UnsupportedEncodingException e) {
        		// The failing argument is reported and kept unchanged, and the loop goes on with
        		// the next one.
        		System.err.println("Failed reencoding arg; " + args[i]);
        	}
        }
	}
}
