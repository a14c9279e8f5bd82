/*
 * Tests XmlConfig parsing. Attributes become leaf children placed ahead of the element children,
 * and DTD attribute defaults are applied. A SYSTEM DTD resolves beside the XML file, and XML that
 * is not well formed throws.
 */
package com.meltatra.iws.admin.beans;

import static com.meltatra.iws.admin.beans.ClassInfoBeanTest.names;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.meltatra.server.http.util.XmlConfig;
import com.meltatra.server.http.util.XmlNode;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the text into the test's temp folder and returns the file's path for XmlConfig.
	 */
	private String write(String name, String text) throws Exception {
		File file = new File(tmp.getRoot(), name);
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		return file.getPath();
	}

	@Test
	public void attributesAreLeavesAheadOfTheElementsAndTheDtdResolvesBesideTheFile() throws Exception {
		// The DTD's default gives LS a security leaf that the file lacks. It comes after the
		// written attributes id and port and before the NAME element.
		write("conf.dtd", "<!ATTLIST LS security CDATA \"off\">");
		XmlConfig config = new XmlConfig(write("server.xml", "<!DOCTYPE SERVER SYSTEM \"conf.dtd\">\n"
			+ "<SERVER>\n  <LS id=\"ls1\" port=\"80\">\n    <NAME> www </NAME>\n  </LS>\n  <VS id=\"vs1\"/>\n</SERVER>"));
		XmlNode root = config.parseConfig();
		assertArrayEquals(new String[] {"LS", "VS"}, names(root));
		XmlNode ls = config.findConfig("LS");
		assertArrayEquals(new String[] {"id", "port", "security", "NAME"}, names(ls));
		assertEquals("off", ls.getString("security", null));
		// NAME's surrounding whitespace is trimmed, and findConfig on the root does not reach a
		// grandchild such as NAME.
		assertEquals("www", ls.getString("NAME", null));
		assertNull(root.findConfig("NAME"));
	}

	@Test
	public void aFileThatIsNotXmlIsAnError() throws Exception {
		try {
			// The unclosed LS makes the document malformed, so parseConfig must throw.
			new XmlConfig(write("server.xml", "<SERVER><LS></SERVER>")).parseConfig();
			fail();
		} catch (Exception expected) {
		}
	}
}
