/*
 * Tests AdminConfig's cached server.xml trees, its refusal of instance names that resolve outside
 * the server root, and its helpers for document roots, messages and file copies, all against
 * fixture files under sroot. getInstance hands back the same tree object until the file's
 * modification time moves. setTime records the file's present time, so a change already on disk is
 * not parsed again.
 */
package com.meltatra.iws.admin.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.meltatra.server.http.util.XmlNode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.servlet.ServletException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class AdminConfigTest extends ServerRootTest {

	/**
	 * Sets the modification time ten seconds past the old one, so the new time always differs from
	 * the one already recorded, even when the write lands within the file system's time
	 * resolution.
	 */
	private void rewrite(File file, String text) throws IOException {
		long before = file.lastModified();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		file.setLastModified(before + 10000);
	}

	@Test
	public void getInstanceKeepsTheTreeUntilTheFileChanges() throws Exception {
		MockHttpServletRequest admin = request("https-admserv");
		File file = new File(sroot, "https-admserv/config/server.xml");
		XmlNode first = AdminConfig.getInstance(sroot, admin);
		assertEquals("admin-ls", first.findConfig("LS").getString("id", null));
		// The very same object, not merely an equal tree, shows that the second call was served
		// from the cache while the file's time was unchanged.
		assertSame(first, AdminConfig.getInstance(sroot, admin));
		// getXmlLastModified reports the current modification time of the named file in the
		// instance's folder.
		assertEquals(file.lastModified(), AdminConfig.getXmlLastModified(sroot, "server.xml", admin));

		rewrite(file, "<SERVER><LS id=\"changed\"/></SERVER>");
		XmlNode second = AdminConfig.getInstance(sroot, admin);
		// The later modification time makes getInstance parse again, giving a new tree whose LS
		// carries the rewritten id.
		assertNotSame(first, second);
		assertEquals("changed", second.findConfig("LS").getString("id", null));
	}

	@Test
	public void setTimeMarksTheCachedTreeAsCurrent() throws Exception {
		File file = new File(sroot, "https-test/conf_bk/server.xml");
		XmlNode first = AdminConfig.getInstance(sroot, request);
		rewrite(file, "<SERVER/>");
		// Recording the rewritten file's time here makes getInstance treat the cached tree as
		// current, so the old object comes back although the file now holds only an empty SERVER.
		AdminConfig.setTime(sroot + "//https-test//conf_bk//server.xml");
		assertSame(first, AdminConfig.getInstance(sroot, request));
	}

	@Test
	public void instanceNamesOutsideTheServerRootAreRefused() throws Exception {
		// The name climbs out of https-test with "..", landing on another existing instance, and
		// is still refused.
		MockHttpServletRequest outside = request("https-test/../https-admserv");
		try {
			AdminConfig.getInstance(sroot, outside);
			fail();
		} catch (ServletException expected) {
		}
		// getXmlLastModified does not throw for such a name; it answers 0.
		assertEquals(0L, AdminConfig.getXmlLastModified(sroot, "server.xml", outside));
		try {
			AdminConfig.getDocroot(sroot, "class1", outside);
			fail();
		} catch (ServletException expected) {
		}
	}

	@Test
	public void getDocrootReadsTheDocumentRootOfTheClassObjectFile() throws Exception {
		// class1's object file sets the document root as a variable reference, which comes back
		// unexpanded; class2's holds a plain path.
		assertEquals("$docroot", AdminConfig.getDocroot(sroot, "class1", request));
		assertEquals("/srv/plain", AdminConfig.getDocroot(sroot, "class2", request));
	}

	@Test
	public void getMessageReadsMessagesProperties() {
		assertEquals("The slave is not part of this cluster.",
			AdminConfig.getMessage(sroot, "ErrorVarsInfoBean2"));
	}

	@Test
	public void createObjectFileCopiesAFile() throws Exception {
		// The copy's text must equal the source's. A source that does not exist throws
		// IOException.
		AdminConfig.createObjectFile(sroot + "/https-test/conf_bk/obj.conf", sroot + "/copy.conf");
		assertEquals(read("https-test/conf_bk/obj.conf"), read("copy.conf"));
		try {
			AdminConfig.createObjectFile(sroot + "/missing.conf", sroot + "/copy.conf");
			fail();
		} catch (IOException expected) {
		}
	}
}
