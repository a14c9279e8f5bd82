/*
 * Tests how VSInfoBean reads and rewrites virtual servers in the fixture tree. Each static setter
 * takes the server root, a virtual server id and the request, and returns the server node. The vs
 * helper then finds the rebuilt VS under its class. Recurring rules: a value equal to the default
 * or to the server-wide one is left out, and an empty value writes no attribute. Removing one
 * child such as VARS, USERDB or QOSPARAMS keeps the others, and VARS goes entirely once it holds
 * nothing.
 */
package com.meltatra.iws.admin.beans;

import static com.meltatra.iws.admin.beans.ClassInfoBeanTest.child;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meltatra.server.http.util.XmlNode;

import org.junit.Test;

public class VSInfoBeanTest extends ServerRootTest {

	/**
	 * Virtual servers sit under their VSCLASS: vs1 and vs2 in class1, vs3 in class2.
	 */
	private XmlNode vs(XmlNode server, String classId, String vsId) {
		return child(child(server, "VSCLASS", classId), "VS", vsId);
	}

	@Test
	public void initReadsTheVirtualServer() throws Exception {
		VSInfoBean bean = new VSInfoBean();
		// getAccesslog is vs1's own /logs/vs1, while getServerAccessLog comes from the
		// server-level VARS as /logs/access.
		bean.init(sroot, request, "vs1");
		assertEquals("/logs/errors", bean.getErrorlog());
		assertEquals("/web/docs", bean.getDocroot());
		assertArrayEquals(new String[] {"group1"}, bean.getLsIds());
		assertArrayEquals(new String[] {"acl1"}, bean.getAclids());
		assertEquals("on", bean.getState());
		assertEquals("www.test", bean.getHosts());
		assertEquals("mime1", bean.getMime());
		assertEquals("class1", bean.getClassname());
		assertEquals("web-apps.xml", bean.getFileName());
		assertEquals("/logs/vs1", bean.getAccesslog());
		assertEquals("/logs/access", bean.getServerAccessLog());

		// vs2 has its own error log, and its docroot comes back with the $id macro unexpanded.
		bean = new VSInfoBean();
		bean.init(sroot, request, "vs2");
		assertEquals("/logs/vs2-errors", bean.getErrorlog());
		assertEquals("off", bean.getState());
		assertEquals("/web/$id", bean.getDocroot());
	}

	@Test
	public void setStateRebuildsTheVirtualServerKeepingItsVarsAndUserdb() throws Exception {
		// Rebuilding vs1 with state "off" and mime2 must carry over its connections, VARS, USERDB
		// and QOSPARAMS.
		XmlNode vs = vs(VSInfoBean.setState(sroot, "vs1", "off", "mime2", request), "class1", "vs1");
		assertEquals("off", vs.getString("state", null));
		assertEquals("mime2", vs.getString("mime", null));
		assertEquals("group1", vs.getString("connections", null));
		assertEquals("web-apps.xml", vs.findConfig("VARS").getString("webapps_file", null));
		assertEquals("map1", vs.findConfig("USERDB").getString("certmaps", null));
		assertNotNull(vs.findConfig("QOSPARAMS"));
	}

	@Test
	public void stateOnIsLeftOutAsTheDefault() throws Exception {
		// "on" is the default state, so the attribute is absent rather than stored as "on".
		XmlNode vs = vs(VSInfoBean.setOnlyState(sroot, "vs2", "on", request), "class1", "vs2");
		assertNull(vs.getString("state", null));
		assertEquals("/web/$id", vs.findConfig("VARS").getString("docroot", null));
	}

	@Test
	public void aclsAndConnectionsAreReplaced() throws Exception {
		// An empty aclids removes the attribute. The comma-separated connections list is stored
		// exactly as given.
		java.util.Hashtable form = new java.util.Hashtable();
		form.put("id", "vs1");
		form.put("aclids", "");
		form.put("connections", "group1,group2");
		form.put("SROOT", sroot);
		// formNode takes the request first, while formNodeLS takes the form first.
		assertNull(vs(VSInfoBean.formNode(request, form), "class1", "vs1").getString("aclids", null));
		assertEquals("group1,group2",
			vs(VSInfoBean.formNodeLS(form, request), "class1", "vs1").getString("connections", null));
	}

	@Test
	public void webAppsAreSetAndUnset() throws Exception {
		// Setting the web-apps file must not touch docroot in the same VARS, and unsetting removes
		// only webapps_file.
		XmlNode vars = vs(VSInfoBean.formWebApps(sroot, "vs2", "apps.xml", "off", request), "class1", "vs2")
			.findConfig("VARS");
		assertEquals("apps.xml", vars.getString("webapps_file", null));
		assertEquals("/web/$id", vars.getString("docroot", null));
		vars = vs(VSInfoBean.unsetWebApps(sroot, "vs2", request), "class1", "vs2").findConfig("VARS");
		assertNull(vars.getString("webapps_file", null));
		assertEquals("/web/$id", vars.getString("docroot", null));
	}

	@Test
	public void docrootIsSetAndRemoved() throws Exception {
		// setDocroot replaces docroot alone, so accesslog stays. removeDocroot on vs1 keeps VARS
		// because webapps_file is still in it.
		XmlNode vs = vs(VSInfoBean.setDocroot(sroot, "vs1", "/vs1/docs", request), "class1", "vs1");
		assertEquals("/vs1/docs", vs.findConfig("VARS").getString("docroot", null));
		assertEquals("/logs/vs1", vs.findConfig("VARS").getString("accesslog", null));
		vs = vs(VSInfoBean.removeDocroot(sroot, "vs1", request), "class1", "vs1");
		assertNull(vs.findConfig("VARS").getString("docroot", null));
		assertEquals("web-apps.xml", vs.findConfig("VARS").getString("webapps_file", null));

		// For vs2 the test expects the whole VARS element to disappear once docroot is removed.
		vs = vs(VSInfoBean.removeDocroot(sroot, "vs2", request), "class1", "vs2");
		assertNull(vs.findConfig("VARS"));
	}

	@Test
	public void userDatabaseIsEnabledKeepingCertmapsAndDisabled() throws Exception {
		// The empty basedn is not written. The certmaps value of the earlier USERDB survives the
		// switch to ldap2.
		XmlNode vs = vs(VSInfoBean.enableAcl(sroot, "vs1", "default", "", "ldap2", request), "class1", "vs1");
		XmlNode userdb = vs.findConfig("USERDB");
		assertEquals("ldap2", userdb.getString("database", null));
		assertNull(userdb.getString("basedn", null));
		assertEquals("map1", userdb.getString("certmaps", null));
		// Disabling drops USERDB only; QOSPARAMS stays.
		vs = vs(VSInfoBean.disableAcl(sroot, "vs1", request), "class1", "vs1");
		assertNull(vs.findConfig("USERDB"));
		assertNotNull(vs.findConfig("QOSPARAMS"));
	}

	@Test
	public void cgiVarsAreSetAndUnset() throws Exception {
		// Only the non-empty CGI value (user) is written. Unsetting removes it and leaves
		// unrelated VARS entries such as accesslog.
		XmlNode vs = vs(VSInfoBean.setCgiVars(sroot, "vs1", "web", "", "", "", "/cgi", request), "class1", "vs1");
		assertEquals("web", vs.findConfig("VARS").getString("user", null));
		assertNull(vs.findConfig("VARS").getString("group", null));
		vs = vs(VSInfoBean.unsetCgiVars(sroot, "vs1", request), "class1", "vs1");
		assertNull(vs.findConfig("VARS").getString("user", null));
		assertEquals("/logs/vs1", vs.findConfig("VARS").getString("accesslog", null));
	}

	@Test
	public void qosIsWrittenOnlyForEnforcedLimits() throws Exception {
		// A limit is written only when its flag is "on": maxbps 300 is kept, and maxconn 20 with
		// "off" is not. An empty maxbps then leaves no QOSPARAMS at all.
		XmlNode vs = vs(VSInfoBean.setQosParams(sroot, "vs2", "300", "on", "20", "off", request), "class1", "vs2");
		XmlNode qos = vs.findConfig("QOSPARAMS");
		assertEquals("300", qos.getString("maxbps", null));
		assertNull(qos.getString("maxconn", null));
		vs = vs(VSInfoBean.setQosParams(sroot, "vs2", "", "on", "20", "off", request), "class1", "vs2");
		assertNull(vs.findConfig("QOSPARAMS"));
		// Unsetting QoS on vs1 keeps its USERDB.
		vs = vs(VSInfoBean.unsetQosParams(sroot, "vs1", request), "class1", "vs1");
		assertNull(vs.findConfig("QOSPARAMS"));
		assertNotNull(vs.findConfig("USERDB"));
	}

	@Test
	public void logsEqualToTheServerOnesAreLeftOut() throws Exception {
		// /logs/errors equals the server-wide error log (it is what vs1 reports), so no errorlog
		// attribute is written. The access log differs from the server's, so it is kept.
		XmlNode vs = vs(VSInfoBean.setLogs(sroot, "vs2", "/logs/vs2-access", "/logs/errors", request), "class1", "vs2");
		assertNull(vs.getString("errorlog", null));
		assertEquals("/logs/vs2-access", vs.findConfig("VARS").getString("accesslog", null));

		vs = vs(VSInfoBean.unsetLogs(sroot, "vs1", request), "class1", "vs1");
		assertNull(vs.findConfig("VARS").getString("accesslog", null));
		assertNull(vs.getString("errorlog", null));

		// The server-level accesslog is a child node, so removeChild drops it from the tree. The
		// next call is expected to see that change, leaving vs3 with no VARS.
		XmlNode vars = AdminConfig.getInstance(sroot, request).findConfig("SERVER").findConfig("VARS");
		vars.removeChild(vars.findConfig("accesslog"));
		assertNull(vs(VSInfoBean.unsetLogs(sroot, "vs3", request), "class2", "vs3").findConfig("VARS"));
	}

	@Test
	public void urlClassAndExistence() throws Exception {
		VSBean ls = new VSBean();
		ls.init(sroot, request);
		VSInfoBean bean = new VSInfoBean();
		bean.init(sroot, request, "vs1");
		assertEquals("http://www.test:8080", bean.getURL(sroot, request, ls.getListenSockets()));
		bean.init(sroot, request, "vs2");
		assertEquals("https://secure.test:8443", bean.getURL(sroot, request, ls.getListenSockets()));

		// belongsTo trims the id, so " vs3 " is found in class2, and an unknown id gives "" rather
		// than null. checkExists searches every class under SERVER.
		assertEquals("class2", VSInfoBean.belongsTo(sroot, " vs3 ", request));
		assertEquals("", VSInfoBean.belongsTo(sroot, "none", request));
		XmlNode server = AdminConfig.getInstance(sroot, request).findConfig("SERVER");
		assertTrue(VSInfoBean.checkExists(server, "vs3"));
		assertFalse(VSInfoBean.checkExists(server, "none"));
	}
}
