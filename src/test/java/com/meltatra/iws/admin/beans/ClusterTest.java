/*
 * Tests the cluster beans as the admin instance. ClusterInfoBean lists the slaves of master.test
 * with their ids, ports, protocols and instances, and copies config files with a slave's variables
 * substituted. SelectSlaveBean lists the slave ids, and VarInfoBean reads one slave's variables.
 */
package com.meltatra.iws.admin.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.servlet.ServletException;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class ClusterTest extends ServerRootTest {

	private ClusterInfoBean cluster;

	/**
	 * Each test runs with the admin instance's request. init returns 0 for the master host and
	 * port known to the fixture.
	 */
	@Before
	public void adminInstance() throws Exception {
		request = request("https-admserv");
		cluster = new ClusterInfoBean();
		assertEquals(0, cluster.init(sroot, "master.test", 8888, request, new MockHttpServletResponse()));
	}

	@Test
	public void clusterInfoBeanReadsTheSlavesOfTheMaster() throws Exception {
		assertArrayEquals(new String[] {"slave1.test", "slave2.test"}, cluster.getServers());
		assertEquals("slave1", cluster.getSlaveId("slave1.test"));
		assertEquals("slave2.test", cluster.getServerName("slave2"));
		assertEquals("8890", cluster.getPort("slave2.test"));
		assertEquals("https", cluster.getProtocol("slave2.test"));
		assertArrayEquals(new String[] {"https-test", "https-two"}, cluster.getInstance("slave1.test"));
		// Each slave's instances are joined in slave order with duplicates kept: slave1's two,
		// then slave2's https-test again.
		assertArrayEquals(new String[] {"https-test", "https-two", "https-test"}, cluster.getAllInstance());
		assertArrayEquals(new String[] {"https-test"}, cluster.getHostInstance());

		// Port 9999 matches no master, so init returns -1 instead of throwing.
		assertEquals(-1, new ClusterInfoBean().init(sroot, "master.test", 9999, request,
			new MockHttpServletResponse()));
	}

	@Test
	public void copySubstitutesTheSlavesVariables() throws Exception {
		assertArrayEquals(new String[] {"magnus.conf"}, cluster.getContent(sroot, "https-test"));
		File dest = new File(sroot, "slave1");
		dest.mkdir();
		cluster.copy(sroot + "/https-test/config", dest.getPath(), new String[] {"magnus.conf"}, "slave1.test");
		// slave1's SROOT and PORT values, /opt/slave1 and 9090, appear in the copy, while
		// $UNKNOWN, for which slave1 has no variable, is left as written.
		assertEquals("ServerRoot /opt/slave1\nPort \"9090\"\nUser $UNKNOWN\n", read("slave1/magnus.conf"));
		try {
			// A host that is not a slave of the cluster throws ServletException.
			cluster.copy(sroot + "/https-test/config", dest.getPath(), new String[] {"magnus.conf"}, "unknown.test");
			fail();
		} catch (ServletException expected) {
		}
	}

	@Test
	public void selectSlaveBeanListsTheSlaveIds() throws Exception {
		SelectSlaveBean bean = new SelectSlaveBean();
		bean.init(sroot, request);
		assertArrayEquals(new String[] {"slave1", "slave2"}, bean.getSlaves());
	}

	@Test
	public void varInfoBeanReadsASlavesVariables() throws Exception {
		VarInfoBean bean = new VarInfoBean();
		bean.init(sroot, "master.test", 8888, "slave1", request);
		assertEquals("/opt/slave1", bean.getVars().get("SROOT"));
		assertEquals("9090", bean.getVars().get("PORT"));
		// slave1 has exactly two variables, SROOT and PORT.
		assertEquals(2, bean.getKeys().length);
		try {
			new VarInfoBean().init(sroot, "master.test", 8888, "slave9", request);
			fail();
		} catch (ServletException e) {
			// The message wraps, in a JavaScript alert, the same text that getMessage returns for
			// ErrorVarsInfoBean2.
			assertTrue(e.getMessage(), e.getMessage().contains("alert('The slave is not part of this cluster.');"));
		}
	}
}
