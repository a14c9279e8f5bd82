/*
 * Tests the list beans VSBean, DocRootBean, MimeBean, AclBean and WebAppsBean over the fixture
 * server root, with CLASS_NAME set to class1 before each test. Lists come back in fixture order.
 * Per-virtual-server arrays run parallel to the bean's own virtual server list, holding "" where a
 * server lacks the value.
 */
package com.meltatra.iws.admin.beans;

import static com.meltatra.iws.admin.beans.ClassInfoBeanTest.child;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltatra.server.http.util.XmlNode;

import org.junit.Before;
import org.junit.Test;

public class VirtualServerListsTest extends ServerRootTest {

	/**
	 * Beans that read the class from the request use class1. getAllVS() still spans every class,
	 * while getAllVS("class2") gives only vs3.
	 */
	@Before
	public void className() {
		request.addParameter("CLASS_NAME", "class1");
	}

	@Test
	public void vsBeanListsSocketsAndVirtualServers() throws Exception {
		VSBean bean = new VSBean();
		bean.init(sroot, request);
		assertArrayEquals(new String[] {"ls1", "ls2"}, bean.getListenSockets());
		assertArrayEquals(new String[] {"8080", "8443"}, bean.getPorts());
		assertArrayEquals(new String[] {"ls2"}, bean.getSecureLSList());
		assertArrayEquals(new String[] {"vs1", "vs2"}, bean.getAllDefaultVS());
		assertArrayEquals(new String[] {"vs1", "vs2", "vs3"}, bean.getAllVS());
		assertArrayEquals(new String[] {"vs3"}, bean.getAllVS("class2"));
		// The two getAllVSUsingLS overloads, with and without the request, must agree in form:
		// each returns the virtual servers whose group sits on that socket.
		assertArrayEquals(new String[] {"vs1"}, bean.getAllVSUsingLS("ls1", sroot, request));
		assertArrayEquals(new String[] {"vs2"}, bean.getAllVSUsingLS("ls2", sroot));
		// Connection group group2 maps back to its listen socket, ls2.
		assertEquals("ls2", VSBean.belongsToLS("group2", sroot, request, bean.getListenSockets()));
	}

	@Test
	public void defaultVirtualServersLeaveOutAGroupWithoutOne() throws Exception {
		XmlNode ls = child(AdminConfig.getInstance(sroot, request), "LS", "ls1");
		// Adds group3 to ls1's group list in the shared tree with no default virtual server; the
		// default list must not gain an empty or null entry for it.
		XmlNode group = new XmlNode(ls, "CONNECTIONGROUP", "", "", 0);
		group.addChild("id", "group3", "", 0);
		ls.addChild(group);
		VSBean bean = new VSBean();
		bean.init(sroot, request);
		assertArrayEquals(new String[] {"vs1", "vs2"}, bean.getAllDefaultVS());
	}

	@Test
	public void sortKeepsTheTagAlongArrayPaired() {
		// The one-array sort puts ids in ascending order and keeps duplicates.
		String[] ids = {"vs3", "vs1", "vs2", "vs1"};
		VSBean.sort(ids);
		assertArrayEquals(new String[] {"vs1", "vs1", "vs2", "vs3"}, ids);
		String[] names = {"b", "c", "a"};
		String[] files = {"2", "3", "1"};
		// Sorts names over indexes 0 through 2, with false meaning descending, and moves each
		// files entry with its name: c/3, b/2, a/1.
		VSBean.sort(names, files, 0, 2, false);
		assertArrayEquals(new String[] {"c", "b", "a"}, names);
		assertArrayEquals(new String[] {"3", "2", "1"}, files);
	}

	@Test
	public void docRootBeanEvaluatesEachVirtualServersDocroot() throws Exception {
		DocRootBean bean = new DocRootBean();
		bean.init(sroot, request);
		assertArrayEquals(new String[] {"vs1", "vs2"}, bean.getVsIds());
		assertEquals("/web/docs", bean.getFileName("vs1"));
		// vs2's "/web/$id" is expanded with its own id to "/web/vs2".
		assertEquals("/web/vs2", bean.getFileName("vs2"));

		bean = new DocRootBean();
		// This overload reads the given class instead of CLASS_NAME.
		bean.init(sroot, request, "class2");
		assertEquals("/srv/plain", bean.getFileName("vs3"));
	}

	@Test
	public void macrosThatNothingDefinesAreKept() throws Exception {
		DocRootBean bean = new DocRootBean();
		bean.init(sroot, request);
		// A macro that nothing defines ($nothing) stays as written, while $id is expanded even
		// when joined to preceding text, as in pre$id.
		assertEquals("/a/$nothing/vs1", bean.evaluateDocroot("vs1", "class1", "/a/$nothing/$id"));
		assertEquals("/home/user/prevs1", bean.evaluateDocroot("vs1", "class1", "/home/user/pre$id"));
	}

	@Test
	public void mimeBeanListsMimeFilesAndEachVirtualServersFile() throws Exception {
		MimeBean bean = new MimeBean();
		bean.init(sroot, request);
		assertArrayEquals(new String[] {"mime1", "mime2"}, bean.getAllMimeIds());
		assertArrayEquals(new String[] {"vs1", "vs2"}, bean.getVSList());
		// Holds each virtual server's mime id, in the same order as getVSList.
		assertArrayEquals(new String[] {"mime1", "mime2"}, bean.getVSMimeList());
		assertEquals("other.types", bean.getFile("mime2"));
	}

	@Test
	public void aclBeanListsAclFilesUserDatabasesAndUsers() throws Exception {
		AclBean bean = new AclBean();
		bean.init(sroot, request);
		assertArrayEquals(new String[] {"acl1", "acl2"}, bean.getAllAclIds());
		assertEquals("other.acl", bean.getFile("acl2"));
		assertArrayEquals(new String[] {"vs1", "vs2"}, bean.getVSList());
		// vs2 has no ACL or user database, so its slots hold "" in each parallel array.
		assertArrayEquals(new String[] {"acl1", ""}, bean.getVSAclId());
		assertArrayEquals(new String[] {"ldap", ""}, bean.getUserdb_database());
		assertArrayEquals(new String[] {"map1", ""}, bean.getUserdb_certmap());
		assertArrayEquals(new String[] {"vs1"}, bean.getAllVSUsingAcl("acl1"));
	}

	@Test
	public void webAppsBeanReadsEachVirtualServersWebAppsAndQos() throws Exception {
		WebAppsBean bean = new WebAppsBean();
		bean.init(sroot, request);
		assertArrayEquals(new String[] {"vs1", "vs2"}, bean.getVsIds());
		assertEquals("web-apps.xml", bean.getFileName("vs1"));
		assertTrue(bean.getWebAppsEnabling("vs1"));
		// vs1's QoS has maxbps 100 and a connection flag of "on"; vs2 has no QoS and gets "".
		assertArrayEquals(new String[] {"100", ""}, bean.getBps());
		assertArrayEquals(new String[] {"on", ""}, bean.getCnx());
	}
}
