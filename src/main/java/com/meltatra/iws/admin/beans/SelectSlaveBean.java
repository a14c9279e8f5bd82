/*
 * Loads cluster.xml through AdminConfig and lists the id of each SLAVE child of its MASTER node,
 * in document order, for getSlaves. init must run first, and a slave without an id appears as the
 * string "null".
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class SelectSlaveBean implements AdminConstants {
    private XmlNode root = null;
    private String[] covslist = null;

    public String[] getSlaves() {
	return covslist;
    }

    public void init(String config_name,
		     HttpServletRequest request)
	throws ServletException {

	try {
	    root = AdminConfig.getInstance(config_name, 
					   request,
					   "cluster.xml");
	} catch(Throwable t) {
	    throw new ServletException(t.toString());
	}

	XmlNode config = root.findConfig("MASTER");
	Iterator i = config.iterate("SLAVE");

	// Counts first to size the array, then fills it using a new iterator.
	int index = 0;
	while (i.hasNext()) {
	    i.next();
	    index++;
	}

	covslist = new String[index];
	index = 0;
	i = config.iterate("SLAVE");

	while (i.hasNext()) {
	    XmlNode e = (XmlNode) i.next();
	    covslist[index++] = e.getString("id", "null");
	}
    }
}
