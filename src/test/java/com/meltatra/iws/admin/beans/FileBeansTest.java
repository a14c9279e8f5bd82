/*
 * Tests the beans that read plain files of the server root: GetHostInstance's list of instances,
 * PropFile's property descriptions, DBSwitch's directories, LogsBean's access-log settings, and
 * the page ViewLogBean writes for a log file. Several tests compare openFiles() before and after a
 * read, so each such read must close the files it opens.
 */
package com.meltatra.iws.admin.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.ServletException;

import org.junit.Test;

public class FileBeansTest extends ServerRootTest {

	@Test
	public void instancesUnderTheServerRoot() {
		// Adds a second instance folder; the list order is not relied on, hence the sort.
		new File(sroot, "https-two").mkdir();
		Vector list = GetHostInstance.list(sroot);
		String[] instances = (String[]) list.toArray(new String[0]);
		Arrays.sort(instances);
		assertArrayEquals(new String[] {"https-test", "https-two"}, instances);
	}

	@Test
	public void propFileSplitsTypeDescriptionAndDefault() throws Exception {
		PropFile file = new PropFile();
		file.init(sroot, request, "magnus");
		// Properties are found by name, and types, descriptions and defaults are read at the same
		// index as the name.
		int procs = Arrays.asList(file.getNames()).indexOf("MaxProcs");
		int name = Arrays.asList(file.getNames()).indexOf("ServerName");
		assertEquals("int", file.getTypes()[procs]);
		assertEquals("Number of processes", file.getDescription()[procs]);
		assertEquals("1", file.getDefault()[procs]);
		assertEquals("string", file.getTypes()[name]);
		// A property without a default gives "".
		assertEquals("", file.getDefault()[name]);
	}

	@Test(expected = IOException.class)
	public void propFileRefusesANameOutsideItsFolder() throws Exception {
		// A name that climbs out of the property folder throws IOException instead of reading
		// another file.
		new PropFile().init(sroot, request, "../../../../userdb/dbswitch");
	}

	@Test
	public void dbSwitchReadsTheDirectories() throws Exception {
		DBSwitch dbs = new DBSwitch();
		// Counted before and after init, so init must close every file it opens.
		int open = openFiles();
		dbs.init(sroot, request);
		assertEquals(open, openFiles());
		String[] ids = dbs.get_ids();
		String[] dbsList = dbs.get_dbs();
		assertEquals(2, ids.length);
		for (int i = 0; i < ids.length; i++)
			assertEquals(dbs.get_db(ids[i]), dbsList[i]);
		assertEquals("ldap://people.test:389/o=people", dbs.get_db("people"));
		// An unknown id gives "".
		assertEquals("", dbs.get_db("unknown"));
	}

	@Test
	public void dbSwitchCommandListsTheDirectoriesOfTheCurrentFolder() throws Exception {
		// Runs DBSwitch's main in a new JVM on the same class path, with the fixture's userdb
		// folder as the working directory, and merges its output into sroot/out.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "com.meltatra.iws.admin.beans.DBSwitch")
			.directory(new File(sroot, "userdb")).redirectErrorStream(true).redirectOutput(new File(sroot, "out"))
			.start();
		assertEquals(0, p.waitFor());
		String out = read("out");
		assertTrue(out, out.contains("The key is people The value is ldap://people.test:389/o=people"));
		assertTrue(out, out.contains("The key is default The value is ldap://localhost:389/o=test"));
	}

	@Test
	public void logsBeanReadsTheAccessLogSettings() throws Exception {
		LogsBean bean = new LogsBean();
		int open = openFiles();
		bean.init(sroot, request);
		assertEquals(open, openFiles());
		// The access-log setting comes back unexpanded, as a variable reference.
		assertEquals("$accesslog", bean.getAccesslog());
		assertTrue(bean.isVSLogged());
	}

	@Test
	public void logsBeanRefusesAnInstanceOutsideTheRoot() throws Exception {
		try {
			// An instance name reaching above the server root is refused with ServletException.
			new LogsBean().init(sroot, request("https-test/../../x"));
			fail();
		} catch (ServletException expected) {
		}
	}

	/**
	 * Writes a six-line log: an access-log format line, then five lines naming vs1 or vs2, some
	 * with <, > and & to test escaping. It renders the log through ViewLogBean with the given
	 * type, line count, filter text and filter switch.
	 */
	private String sendLogs(String type, String nlines, String text, boolean useText) throws IOException {
		File log = new File(tmp.getRoot(), "errors");
		FileWriter w = new FileWriter(log);
		w.write("format=%Ses->client.ip%\none vs1 <1>\ntwo vs2\nthree vs1 <3>\nfour vs1 & 4\nfive vs2\n");
		w.close();
		StringWriter out = new StringWriter();
		new ViewLogBean().sendLogs(new PrintWriter(out), "https-test", "class1", log.getPath(), type, nlines, text,
			useText);
		return out.toString();
	}

	@Test
	public void viewLogShowsTheLastMatchingLinesEscaped() throws Exception {
		int open = openFiles();
		// The last two lines containing vs1 are "three" and "four", so "one vs1" is left out.
		String page = sendLogs("error", "2", "vs1", true);
		assertEquals(open, openFiles());
		// The page's form action is the log file's path.
		assertTrue(page, page.contains("action=\"" + new File(tmp.getRoot(), "errors").getPath() + "\""));
		assertTrue(page, page.contains("three vs1 &lt;3&gt;\nfour vs1 &amp; 4\n</pre>"));
		assertFalse(page, page.contains("one vs1"));
		assertTrue(page, page.contains("<TITLE>Error log</TITLE>"));
	}

	@Test
	public void viewLogLeavesOutTheAccessLogFormatLine() throws Exception {
		// 25 exceeds the five log lines, so all of them show, unfiltered since useText is false,
		// and the format line is dropped for the access type.
		String page = sendLogs("access", "25", null, false);
		assertTrue(page, page.contains("</table>\none vs1 &lt;1&gt;\n"));
		assertFalse(page, page.contains("format=%Ses"));
		assertTrue(page, page.contains("five vs2\n</pre>"));
	}

	@Test
	public void viewLogWithoutALogFile() throws Exception {
		StringWriter out = new StringWriter();
		// A path with no file behind it yields a page saying no log file exists, even with a null
		// line count.
		new ViewLogBean().sendLogs(new PrintWriter(out), "https-test", "class1", sroot + "/none", "error", null, "",
			false);
		assertTrue(out.toString().contains("No Log file exists"));
	}
}
