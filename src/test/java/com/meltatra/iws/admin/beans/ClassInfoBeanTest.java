/*
 * Tests ClassInfoBean reading one VSCLASS and its static setters, each of which returns the
 * changed server tree, and SelectClassBean's QoS summary. The helpers child and names read those
 * trees, and other test classes import child to find elements by id.
 */
package com.meltatra.iws.admin.beans;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meltatra.server.http.util.XmlNode;

import java.util.Iterator;
import java.util.Vector;

import org.junit.Test;

public class ClassInfoBeanTest extends ServerRootTest {

	/**
	 * Returns the first direct child with that tag whose id attribute equals id, else null. A
	 * child with no id is skipped, since id.equals(null) is false.
	 */
	static XmlNode child(XmlNode parent, String name, String id) {
		for (Iterator it = parent.iterate(name); it.hasNext();) {
			XmlNode node = (XmlNode) it.next();
			if (id.equals(node.getString("id", null)))
				return node;
		}
		return null;
	}

	/**
	 * Returns the names of all direct children in order: attribute leaves first, then child
	 * elements. An assertion on it therefore also checks the order of elements.
	 */
	static String[] names(XmlNode node) {
		Vector v = new Vector();
		for (Iterator it = node.iterate(); it.hasNext();)
			v.add(((XmlNode) it.next()).getName());
		return (String[]) v.toArray(new String[0]);
	}

	@Test
	public void initReadsTheClass() throws Exception {
		ClassInfoBean bean = new ClassInfoBean();
		bean.init(sroot, request, "class1");
		assertEquals("obj.conf", bean.getObject());
		assertEquals("default", bean.getRoot());
		assertEquals("/web/docs", bean.getDocroot());
		assertEquals("nobody", bean.getUser());
		// class1 sets no group, and getGroup answers null rather than "".
		assertNull(bean.getGroup());
	}

	@Test
	public void setDocrootThenQosKeepsVarsThenVirtualServersThenQos() throws Exception {
		// setQosParams starts from the tree that setDocroot left, so the new docroot must survive
		// into its result.
		ClassInfoBean.setDocroot(sroot, "class1", "/new/docs", request);
		XmlNode server = ClassInfoBean.setQosParams(sroot, "class1", "2000", "on", "", "on", request);
		XmlNode vsclass = child(server, "VSCLASS", "class1");
		// The three attribute leaves come first, then VARS ahead of both VS elements, with
		// QOSPARAMS appended after them.
		assertArrayEquals(new String[] {"id", "objectfile", "rootobject", "VARS", "VS", "VS", "QOSPARAMS"},
			names(vsclass));
		XmlNode vars = vsclass.findConfig("VARS");
		assertEquals("/new/docs", vars.getString("docroot", null));
		// The user already in class1's VARS is kept when only the docroot is changed.
		assertEquals("nobody", vars.getString("user", null));
		XmlNode qos = vsclass.findConfig("QOSPARAMS");
		// QOSPARAMS holds exactly these three leaves, in this order.
		assertArrayEquals(new String[] {"maxbps", "enforcebandwidth", "enforceconnections"}, names(qos));
		assertEquals("on", qos.getString("enforcebandwidth", null));
		assertEquals("off", qos.getString("enforceconnections", null));
	}

	@Test
	public void cgiVarsAreSetBesideTheDocrootAndUnsetWithTheWholeVars() throws Exception {
		XmlNode vsclass = child(ClassInfoBean.setCgiVars(sroot, "class1", "web", "staff", "/jail", "5", "/cgi",
			request), "VSCLASS", "class1");
		assertEquals("staff", vsclass.findConfig("VARS").getString("group", null));
		// setCgiVars adds group to the existing VARS and keeps its docroot.
		assertEquals("/web/docs", vsclass.findConfig("VARS").getString("docroot", null));

		vsclass = child(ClassInfoBean.unsetCgiVars(sroot, "class1", request), "VSCLASS", "class1");
		// unsetCgiVars removes the whole VARS element, docroot included.
		assertNull(vsclass.findConfig("VARS"));
	}

	@Test
	public void unsetQosParamsRemovesTheClassQos() throws Exception {
		XmlNode vsclass = child(ClassInfoBean.unsetQosParams(sroot, "class1", request), "VSCLASS", "class1");
		assertNull(vsclass.findConfig("QOSPARAMS"));
		// Removing the class's QOSPARAMS leaves its virtual servers in place.
		assertEquals("vs1", child(vsclass, "VS", "vs1").getString("id", null));
	}

	@Test
	public void selectClassBeanReadsTheQosOfTheServerAndOfEachClass() throws Exception {
		SelectClassBean bean = new SelectClassBean();
		bean.init(sroot, request);
		assertEquals("on", bean.getQosstate());
		assertEquals("30", bean.getQosmetric());
		assertEquals("5000", bean.s_getBps());
		assertEquals("off", bean.s_getCnx());
		assertArrayEquals(new String[] {"class1", "class2"}, bean.getClasses());
		// The per-class arrays follow getClasses index for index; class2 has no bandwidth limit,
		// shown as "".
		assertArrayEquals(new String[] {"1000", ""}, bean.getBps());
		assertArrayEquals(new String[] {"off", "off"}, bean.getCnx());
	}
}
