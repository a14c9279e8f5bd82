/*
 * Checks that CipherBean, which finds a listen socket by address and port, and CipherInfoBean,
 * which finds it by id, read the fixture's SSL settings. It also checks that each bean's formNode
 * turns a posted form into a server tree with the settings changed. The form targets listen socket
 * ls2, and its SSL values land on virtual server vs3 of class2.
 */
package com.meltatra.iws.admin.beans;

import static com.meltatra.iws.admin.beans.ClassInfoBeanTest.child;
import static org.junit.Assert.assertEquals;

import com.meltatra.server.http.util.XmlNode;

import java.util.Hashtable;

import org.junit.Test;

public class CipherTest extends ServerRootTest {

	/* What the cipher page posts: the settings and one value for each ticked or cleared box */
	private Hashtable form(String security) {
		Hashtable form = new Hashtable();
		form.put("id", "ls2");
		form.put("ip", "0.0.0.0");
		form.put("portNumber", "8443");
		form.put("SROOT", sroot);
		form.put("security", security);
		form.put("ssl2", "on");
		form.put("ssl3", "on");
		form.put("tls", "off");
		form.put("clientauth", "on");
		form.put("rc4", "on");
		form.put("desede3", "off");
		// Upper-case "ON" is still taken as on: it yields "+rsa_rc4_56_sha" below.
		form.put("rsa_rc4_56_sha", "ON");
		return form;
	}

	private XmlNode vs3Ssl(XmlNode server) {
		// The SSLPARAMS element of vs3 in class2, where formNode writes the protocol switches and
		// cipher lists.
		return child(child(server, "VSCLASS", "class2"), "VS", "vs3").findConfig("SSLPARAMS");
	}

	@Test
	public void cipherBeanReadsAndWritesTheSocketByAddress() throws Exception {
		CipherBean bean = new CipherBean();
		bean.init(sroot, "0.0.0.0", "8443", request);
		assertEquals("on", bean.getSecurityStatus());
		assertEquals("-rc4,+rc2", bean.getSsl2Cipher());
		assertEquals("checked", bean.getChecked("ssl2Ciphers", "+rc2"));
		assertEquals("checked", bean.getChecked("ssl3Ciphers", "-rsa_null_md5"));
		// The ssl3 list holds "-rsa_null_md5", so only that signed form is checked and
		// "+rsa_null_md5" gives "".
		assertEquals("", bean.getChecked("ssl3Ciphers", "+rsa_null_md5"));

		XmlNode server = CipherBean.formNode(form("on"), request);
		XmlNode ssl = vs3Ssl(server);
		assertEquals("Server-Cert", ssl.getString("servercertnickname", null));
		assertEquals("on", ssl.getString("ssl2", null));
		assertEquals("off", ssl.getString("tls", null));
		assertEquals("on", ssl.getString("clientauth", null));
		// Each cipher list keeps one comma-separated slot per cipher in a fixed order, and ciphers
		// the form leaves out stay empty. Here rc4 fills the first slot with "+" and desede3 the
		// sixth with "-", giving five commas.
		assertEquals("+rc4,,,,,-desede3", ssl.getString("ssl2ciphers", null));
		// rsa_rc4_56_sha sits in the thirteenth slot, after twelve empty ones.
		assertEquals(",,,,,,,,,,,,+rsa_rc4_56_sha", ssl.getString("ssl3tlsciphers", null));
		assertEquals("on", child(server, "LS", "ls2").getString("security", null));
	}

	@Test
	public void cipherInfoBeanReadsAndWritesTheSocketById() throws Exception {
		CipherInfoBean bean = new CipherInfoBean();
		bean.init(sroot, "ls2", request);
		assertEquals("8443", bean.getPortNumber());
		assertEquals("+rsa_rc4_128_md5,-rsa_null_md5", bean.getSsl3Cipher());
		assertEquals("checked", bean.getChecked("ssl3Ciphers", "+rsa_rc4_128_md5"));

		// With security "off" the socket is marked off, yet the ssl2 list is still written, and
		// tlsciphers comes out as "".
		XmlNode server = CipherInfoBean.formNode(form("off"), request);
		assertEquals("off", child(server, "LS", "ls2").getString("security", null));
		assertEquals("+rc4,,,,,-desede3", vs3Ssl(server).getString("ssl2ciphers", null));
		assertEquals("", vs3Ssl(server).getString("tlsciphers", null));
	}
}
