/*
 * Tests ConnectionGroupBean on the CONNECTIONGROUP elements of https-test's listen sockets:
 * reading a group's address, name, default virtual server and SSL settings, and creating, editing
 * and deleting groups. It also covers formNode and formCertificate, which return the changed tree.
 * CreateLS, EditGroup and DeleteGroup change the tree they are given, as the test sees their
 * effects through nodes it looked up earlier.
 */
package com.meltatra.iws.admin.beans;

import static com.meltatra.iws.admin.beans.ClassInfoBeanTest.child;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.server.http.util.XmlNode;

import java.util.Hashtable;

import org.junit.Test;

public class ConnectionGroupBeanTest extends ServerRootTest {

	/**
	 * Returns the SSLPARAMS element of the named group under the named listen socket.
	 */
	private XmlNode sslparams(XmlNode server, String ls, String group) {
		return child(child(server, "LS", ls), "CONNECTIONGROUP", group).findConfig("SSLPARAMS");
	}

	@Test
	public void initReadsTheGroupAndItsSslSettings() throws Exception {
		ConnectionGroupBean bean = new ConnectionGroupBean();
		bean.init(sroot, request, "ls2", "group2");
		assertEquals("default", bean.getIp());
		assertEquals("secure.test", bean.getServername());
		assertEquals("vs2", bean.getDefaultVS());
		assertTrue(bean.getSecurity());
		assertEquals("Server-Cert", bean.getCertificateName());
		assertEquals("off", bean.getSsl2Status());
		assertEquals("on", bean.getSsl3Status());
		assertEquals("on", bean.getTlsStatus());
		assertEquals("off", bean.getClientStatus());
		// getChecked takes the list key and a signed cipher. A cipher is checked only when the
		// list holds it with that sign, so "+rc4" gives "" because group2 holds "-rc4".
		assertEquals("checked", bean.getChecked("ssl3Ciphers", "+rsa_rc4_128_md5"));
		assertEquals("checked", bean.getChecked("ssl2Ciphers", "+rc2"));
		assertEquals("", bean.getChecked("ssl2Ciphers", "+rc4"));

		// Setting up a second bean on another group leaves the first bean's values as they were.
		new ConnectionGroupBean().init(sroot, request, "ls1", "group1");
		assertEquals("secure.test", bean.getServername());
		assertEquals("checked", bean.getChecked("ssl3Ciphers", "+rsa_rc4_128_md5"));
	}

	@Test
	public void createEditAndDeleteAGroup() throws Exception {
		XmlNode root = AdminConfig.getInstance(sroot, request);
		assertEquals(0, ConnectionGroupBean.CreateLS("ls2", "192.0.2.7", "other.test", "vs3", root));
		XmlNode group = child(child(root, "LS", "ls2"), "CONNECTIONGROUP", "ls2_192.0.2.7_8443");
		assertEquals("192.0.2.7", group.getString("matchingip", null));
		assertEquals("off", group.findConfig("SSLPARAMS").getString("ssl3", null));

		// EditGroup changes the node found above in place, so the same reference shows the new
		// servername and defaultvs.
		ConnectionGroupBean.EditGroup("ls2", "ls2_192.0.2.7_8443", "renamed.test", "vs2", root);
		assertEquals("renamed.test", group.getString("servername", null));
		assertEquals("vs2", group.getString("defaultvs", null));

		// After DeleteGroup, lookup by that id finds nothing.
		ConnectionGroupBean.DeleteGroup("ls2", "ls2_192.0.2.7_8443", root);
		assertNull(child(child(root, "LS", "ls2"), "CONNECTIONGROUP", "ls2_192.0.2.7_8443"));
	}

	@Test
	public void createRefusesAMatchingIpInUseOrTheWildcard() throws Exception {
		XmlNode root = AdminConfig.getInstance(sroot, request);
		// Returns -1 for "default", an address already matched within ls1, and for the wildcard
		// 0.0.0.0.
		assertEquals(-1, ConnectionGroupBean.CreateLS("ls1", "default", "x", "vs1", root));
		assertEquals(-1, ConnectionGroupBean.CreateLS("ls1", "0.0.0.0", "x", "vs1", root));
	}

	@Test
	public void formNodeAndFormCertificateChangeTheSslSettings() throws Exception {
		Hashtable args = new Hashtable();
		args.put("ssl3", "on");
		args.put("tlsrollback", "on");
		args.put("rsa_3des_sha", "on");
		args.put("rsa_null_md5", "off");
		// The last argument picks what formNode applies. "ssl3Type" writes the protocol switches
		// and the ssl3/TLS list and leaves ssl2ciphers as they were.
		XmlNode ssl = sslparams(ConnectionGroupBean.formNode(args, request, sroot, "ls2", "group2", "ssl3Type"),
			"ls2", "group2");
		// tls is absent from the form and comes out "off".
		assertEquals("off", ssl.getString("tls", null));
		assertEquals("on", ssl.getString("tlsrollback", null));
		// rsa_3des_sha takes the fifth slot and rsa_null_md5 the eleventh of thirteen; ciphers not
		// posted stay empty.
		assertEquals(",,,,+rsa_3des_sha,,,,,,-rsa_null_md5,,", ssl.getString("ssl3tlsciphers", null));
		assertEquals("-rc4,+rc2", ssl.getString("ssl2ciphers", null));

		args.put("clientauth", "on");
		// "clientauth" applies the client-auth switch from the form.
		ssl = sslparams(ConnectionGroupBean.formNode(args, request, sroot, "ls2", "group2", "clientauth"), "ls2", "group2");
		assertEquals("on", ssl.getString("clientauth", null));

		// formCertificate sets only the nickname: clientauth, set by the previous call, stays on,
		// so each call starts from the tree the last one left.
		ssl = sslparams(ConnectionGroupBean.formCertificate(request, sroot, "ls2", "group2", "My-Cert"), "ls2", "group2");
		assertEquals("My-Cert", ssl.getString("servercertnickname", null));
		assertEquals("on", ssl.getString("clientauth", null));

		// "defaultSetting" resets the group: ssl2ciphers goes back to SSL2STRING and clientauth to
		// off, though the form still says on.
		ssl = sslparams(ConnectionGroupBean.formNode(args, request, sroot, "ls2", "group2", "defaultSetting"), "ls2", "group2");
		assertEquals(AdminConstants.SSL2STRING, ssl.getString("ssl2ciphers", null));
		assertEquals("off", ssl.getString("clientauth", null));
	}

	@Test
	public void virtualServersUsingAGroup() throws Exception {
		ConnectionGroupBean bean = new ConnectionGroupBean();
		bean.init(sroot, request, "ls1", "group1");
		// Of the fixture's virtual servers, only vs1 uses group1.
		assertArrayEquals(new String[] {"vs1"}, bean.getAllVSUsingConnection());
	}
}
