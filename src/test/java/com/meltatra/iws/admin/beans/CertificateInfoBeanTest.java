/*
 * Builds a fresh certificate database in the temp folder, adds one self-signed certificate named
 * Test-Cert with trust flags "u,u,u", and checks that CertificateInfoBean, given a listing
 * command, returns nicknames that match the flags exactly.
 */
package com.meltatra.iws.admin.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs NSS's certutil (Debian package libnss3-tools) on a database made in a temp folder.
 */
public class CertificateInfoBeanTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs certutil with the given arguments, with its error output merged into a file in the temp
	 * folder, and fails the test unless the exit code is 0.
	 */
	private void certutil(String[] args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "certutil";
		System.arraycopy(args, 0, command, 1, args.length);
		Process p = new ProcessBuilder(command).redirectErrorStream(true)
			.redirectOutput(new File(tmp.getRoot(), "certutil.out")).start();
		assertEquals(0, p.waitFor());
	}

	@Test
	public void certificatesAreFoundByTheirTrustFlags() throws Exception {
		File db = tmp.newFolder("db");
		File noise = new File(tmp.getRoot(), "noise");
		byte[] bytes = new byte[2048];
		// Random bytes handed to certutil with -z as noise for key generation, so the run does not
		// stop to ask for keyboard input.
		new Random().nextBytes(bytes);
		FileOutputStream out = new FileOutputStream(noise);
		out.write(bytes);
		out.close();
		certutil(new String[] {"-N", "-d", db.getPath(), "--empty-password"});
		certutil(new String[] {"-S", "-x", "-n", "Test-Cert", "-s", "CN=test.example", "-t", "u,u,u", "-d",
			db.getPath(), "-z", noise.getPath()});

		CertificateInfoBean bean = new CertificateInfoBean("certutil -L -d " + db.getPath());
		assertArrayEquals(new String[] {"Test-Cert"}, bean.getNamesOfCertificate("u,u,u"));
		assertEquals(0, bean.getNamesOfCertificate("CT,C,C").length);
		// A command that cannot be run gives an empty array rather than an exception.
		assertEquals(0, new CertificateInfoBean("no-such-certutil -L").getNamesOfCertificate("u,u,u").length);
	}
}
