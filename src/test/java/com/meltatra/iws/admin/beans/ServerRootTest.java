package com.meltatra.iws.admin.beans;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Writes the test server root (src/test/resources/serverroot) into a new temp folder before each
 * test, so that no test sees another's files or cached trees, and makes the request that an admin
 * page of the instance https-test gets.
 */
public abstract class ServerRootTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected String sroot;

	protected MockHttpServletRequest request;

	@Before
	public void writeServerRoot() throws Exception {
		File root = tmp.newFolder("serverroot");
		copy(new File(getClass().getResource("/serverroot").toURI()), root);
		sroot = root.getPath();
		request = request("https-test");
	}

	protected static MockHttpServletRequest request(String instance) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addParameter("INSTANCE_NAME", instance);
		return request;
	}

	/* The number of files that this process holds open (Linux) */
	protected static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	protected String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(sroot, path).toPath()), "UTF-8");
	}

	private static void copy(File from, File to) throws IOException {
		File[] files = from.listFiles();
		for (int i = 0; i < files.length; i++) {
			File target = new File(to, files[i].getName());
			if (files[i].isDirectory()) {
				target.mkdir();
				copy(files[i], target);
			} else {
				Files.copy(files[i].toPath(), target.toPath());
			}
		}
	}
}
