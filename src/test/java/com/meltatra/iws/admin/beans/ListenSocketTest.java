/*
 * Exercises LSInfoBean on the fixture server root that ServerRootTest copies fresh for each test.
 * It covers reading listen socket ls2, then creating, editing and deleting ls3 in the tree from
 * AdminConfig.getInstance. It also checks that a duplicate id or ip/port pair is refused, that a
 * form changes one socket, and that default SSL parameters are added and removed. The static
 * methods return 0 on success and -1 on refusal. Each assertion reads the changed nodes back from
 * the tree it passed in.
 */
package com.meltatra.iws.admin.beans;

import static com.meltatra.iws.admin.beans.ClassInfoBeanTest.child;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.meltatra.server.http.util.XmlNode;

import java.util.Hashtable;

import org.junit.Test;

public class ListenSocketTest extends ServerRootTest {

	@Test
	public void initReadsTheListenSocket() throws Exception {
		LSInfoBean bean = new LSInfoBean();
		bean.init(sroot, request, "ls2");
		assertEquals("0.0.0.0", bean.getIp());
		assertEquals("8443", bean.getPortNumber());
		assertEquals("on", bean.getSecurityStatus());
		assertEquals("group2", bean.getDefaultConnection());
		assertArrayEquals(new String[] {"group2"}, bean.getConnection());
	}

	@Test
	public void createEditAndDeleteAListenSocket() throws Exception {
		XmlNode root = AdminConfig.getInstance(sroot, request);
		// With security "on", the new socket's group named id + "_default" (here ls3_default) must
		// carry the server name and an SSLPARAMS child whose certificate nickname is Server-Cert.
		assertEquals(0, LSInfoBean.CreateLS("ls3", "0.0.0.0", "9000", "on", "2", "new.test", "vs1", root));
		XmlNode group = child(child(root, "LS", "ls3"), "CONNECTIONGROUP", "ls3_default");
		assertEquals("new.test", group.getString("servername", null));
		assertEquals("Server-Cert", group.findConfig("SSLPARAMS").getString("servercertnickname", null));

		// Moving to port 9001 with security "off" must also drop SSLPARAMS from the ls3_default
		// group.
		assertEquals(0, LSInfoBean.EditLS("ls3", "0.0.0.0", "9001", "off", "2", root, sroot, request));
		XmlNode ls = child(root, "LS", "ls3");
		assertEquals("9001", ls.getString("port", null));
		assertNull(child(ls, "CONNECTIONGROUP", "ls3_default").findConfig("SSLPARAMS"));

		// Deleting ls3 must leave the fixture's own sockets in place.
		assertEquals(0, LSInfoBean.DeleteLS("ls3", root));
		assertNull(child(root, "LS", "ls3"));
		assertNotNull(child(root, "LS", "ls2"));
	}

	@Test
	public void createRefusesAnIdOrAnAddressInUse() throws Exception {
		XmlNode root = AdminConfig.getInstance(sroot, request);
		assertEquals(-1, LSInfoBean.CreateLS("ls2", "127.0.0.1", "9000", "off", "1", "x", "vs1", root));
		assertEquals(-1, LSInfoBean.CreateLS("ls3", "0.0.0.0", "8443", "off", "1", "x", "vs1", root));
		// Neither refused call may leave a partly created ls3 behind.
		assertNull(child(root, "LS", "ls3"));
	}

	@Test
	public void formNodeChangesTheSecurityOfTheSocketWithThatId() throws Exception {
		// A raw Hashtable stands in for the submitted form, with SROOT naming the server root.
		Hashtable form = new Hashtable();
		form.put("id", "ls2");
		form.put("SROOT", sroot);
		form.put("security", "off");
		// Only the LS whose id matches the form changes: ls2 keeps port 8443, and ls1 keeps the
		// fixture's "off".
		XmlNode server = LSInfoBean.formNode(form, request);
		assertEquals("off", child(server, "LS", "ls2").getString("security", null));
		assertEquals("8443", child(server, "LS", "ls2").getString("port", null));
		assertEquals("off", child(server, "LS", "ls1").getString("security", null));

		// With no security key in the form, ls2 still reads "off" rather than the fixture's "on".
		form.remove("security");
		server = LSInfoBean.formNode(form, request);
		assertEquals("off", child(server, "LS", "ls2").getString("security", null));
	}

	@Test
	public void defaultSslParamsAreAddedOnceAndRemoved() throws Exception {
		XmlNode group = child(child(AdminConfig.getInstance(sroot, request), "LS", "ls1"), "CONNECTIONGROUP", "group1");
		// A second call on the same group must still leave the default values read back below.
		LSInfoBean.AddDefaultSSLParams(group);
		LSInfoBean.AddDefaultSSLParams(group);
		XmlNode ssl = group.findConfig("SSLPARAMS");
		assertEquals(AdminConstants.SSL3STRING, ssl.getString("ssl3tlsciphers", null));
		assertEquals("off", ssl.getString("ssl3", null));
		// The default cipher string must contain neither +rsa_rc4 nor +rsa_des.
		assertEquals(-1, ssl.getString("ssl3tlsciphers", null).indexOf("+rsa_rc4"));
		assertEquals(-1, ssl.getString("ssl3tlsciphers", null).indexOf("+rsa_des"));
		LSInfoBean.RemoveSSLParams(group);
		assertNull(group.findConfig("SSLPARAMS"));
	}
}
