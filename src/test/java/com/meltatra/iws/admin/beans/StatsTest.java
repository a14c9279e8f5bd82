package com.meltatra.iws.admin.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.server.http.util.XmlNode;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The statistics beans against stubs/StatsServer.java, the stand-in for the running server's
 * statistics pages, serving src/test/resources/stats/stats.xml.
 */
public class StatsTest extends ServerRootTest {

	private static int port;

	private MockHttpServletResponse response = new MockHttpServletResponse();

	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int free = socket.getLocalPort();
		socket.close();
		return free;
	}

	@BeforeClass
	public static void startStatsServer() throws Exception {
		port = freePort();
		String stats = new File(StatsTest.class.getResource("/stats/stats.xml").toURI()).getPath();
		Class.forName("StatsServer").getMethod("main", new Class[] {String[].class})
			.invoke(null, new Object[] {new String[] {String.valueOf(port), stats}});
	}

	/* The instance https-stats whose first listen socket is at that port */
	private void instanceAt(int lsPort) throws Exception {
		File conf = new File(sroot, "https-stats/conf_bk");
		conf.mkdirs();
		FileWriter w = new FileWriter(new File(conf, "server.xml"));
		w.write("<SERVER><LS id=\"ls1\" ip=\"0.0.0.0\" port=\"" + lsPort + "\" security=\"off\"/></SERVER>");
		w.close();
		request = request("https-stats");
		request.setRequestURI("/https-admserv/bin/stats/cache.jsp");
	}

	@Before
	public void statsInstance() throws Exception {
		instanceAt(port);
	}

	@Test
	public void cacheStatsOfAllProcesses() throws Exception {
		CacheStatsBean bean = new CacheStatsBean();
		assertEquals(0, bean.init(request, "All", sroot, response));
		assertArrayEquals(new String[] {"101", "102", "All"}, bean.getAllPids());
		assertArrayEquals(new int[] {40, 20, 20, 5, 8, 2}, bean.getCategoryValueList());
		assertArrayEquals(new String[] {"66%", "33%", "33%", "8%", "13%", "3%"}, bean.getCategoryPercentageList());
		assertEquals(60, bean.getMaxAge());
		assertEquals(4000, bean.getMaxMmapCacheSize());
	}

	@Test
	public void connectionQueueStats() throws Exception {
		ConnectionStatsBean bean = new ConnectionStatsBean();
		assertEquals(0, bean.init(request, "All", sroot, response));
		assertEquals(2, bean.getNumberOfPids());
		assertEquals(30, bean.getTotalConnections());
		assertEquals(200, bean.getMaxQueued());
		assertEquals(7, bean.getPeakQueued());
		assertEquals(3, bean.getCountQueued());
	}

	@Test
	public void dnsCacheStats() throws Exception {
		DNSStatsBean bean = new DNSStatsBean();
		assertEquals(0, bean.init(request, "All", sroot, response));
		assertArrayEquals(new int[] {30000004, 10000002}, bean.getCategoryValueList());
		assertArrayEquals(new String[] {"74%", "25%"}, bean.getCategoryPercentageList());
		assertEquals(200, bean.getMaxDNSCacheEntries());
	}

	@Test
	public void keepAliveStatsOfOneProcess() throws Exception {
		KAStatsBean bean = new KAStatsBean();
		assertEquals(0, bean.init(request, "102", sroot, response));
		assertArrayEquals(new String[] {"101", "102", "All"}, bean.getAllPids());
		assertArrayEquals(new int[] {5, 15}, bean.getCategoryValueList());
		assertArrayEquals(new String[] {"25%", "75%"}, bean.getCategoryPercentageList());
		assertEquals(200, bean.getMaxKeepAliveSockets());
		assertEquals(30, bean.getKeepAliveTimeout());
	}

	@Test
	public void requestStatsOfAllVirtualServersAndOfOne() throws Exception {
		VSStatsBean bean = new VSStatsBean();
		assertEquals(0, bean.init(request, "All", sroot, response));
		assertArrayEquals(new String[] {"vs1", "vs2", "All"}, bean.getAllVS());
		assertEquals(30, bean.getTotalRequests());
		assertEquals(3000, bean.getBytesReceived());
		assertEquals(3000004000L, bean.getBytesSent());
		assertEquals(22, bean.getCategoryValueList()[0]);
		assertEquals("73%", bean.getCategoryPercentageList()[0]);

		bean = new VSStatsBean();
		assertEquals(0, bean.init(request, "vs2", sroot, response));
		assertEquals(10, bean.getTotalRequests());
		assertEquals("70%", bean.getCategoryPercentageList()[0]);
		assertEquals("30%", bean.getCategoryPercentageList()[11]);
	}

	private int statsFiles() {
		String[] names = new File(System.getProperty("java.io.tmpdir")).list();
		int count = 0;
		for (int i = 0; i < names.length; i++)
			if (names[i].startsWith("stats") && (names[i].endsWith(".xml") || names[i].endsWith(".dtd")))
				count++;
		return count;
	}

	@Test
	public void statisticsFilesErrorsAndAnAbsentServer() throws Exception {
		int before = statsFiles();
		IWSStatsBean stats = new IWSStatsBean();
		XmlNode node = stats.getStatsXmlNode(request, sroot);
		assertEquals("stats", node.getName());
		assertEquals("https-stats", node.findConfig("server").getString("id", null));
		assertEquals(before + 2, statsFiles());
		stats.cleanUp();
		assertEquals(before, statsFiles());

		CacheStatsBean bean = new CacheStatsBean();
		bean.returnError("can't read </script>", "cache.jsp", response);
		assertTrue(response.getContentAsString(),
			response.getContentAsString().contains("alert('can\\u0027t read \\u003c\\u002fscript\\u003e');"));

		instanceAt(freePort());
		assertEquals(-1, new CacheStatsBean().init(request, "All", sroot, new MockHttpServletResponse()));
	}

	@Test
	public void aSecureAdminPageFetchesTheStatisticsOverHttps() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		instanceAt(server.getLocalPort());
		request.setScheme("https");
		final int[] first = new int[1];
		Thread peer = new Thread() {
			public void run() {
				try {
					Socket socket = server.accept();
					first[0] = socket.getInputStream().read();
					socket.close();
					server.close();
				} catch (Exception e) {
				}
			}
		};
		peer.start();
		assertEquals(-1, new CacheStatsBean().init(request, "All", sroot, response));
		peer.join();
		assertEquals("the first byte of a TLS handshake", 0x16, first[0]);
	}
}
