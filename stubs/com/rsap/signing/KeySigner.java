// Stand-in for the zip signing library: signs a zip as a JAR (v1 signature) with the test key
// testkey.p12 beside this file (password "testkey"), through the JDK's JarSigner.
package com.rsap.signing;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

public class KeySigner {
	public static void signWithTestKey(Context context, String in, String out) throws Exception {
		char[] password = "testkey".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream key = KeySigner.class.getResourceAsStream("testkey.p12")) {
			store.load(key, password);
		}
		KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) store.getEntry("testkey",
				new KeyStore.PasswordProtection(password));
		JarSigner signer = new JarSigner.Builder(entry.getPrivateKey(),
				CertificateFactory.getInstance("X.509").generateCertPath(
						Arrays.asList(entry.getCertificateChain()))).build();
		try (ZipFile zip = new ZipFile(in); OutputStream signed = new FileOutputStream(out)) {
			signer.sign(zip, signed);
		}
	}
}
