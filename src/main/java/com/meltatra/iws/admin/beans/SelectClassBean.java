/*
 * Reads the server configuration and collects the server-wide QoS settings. For each VSCLASS node
 * it stores the id and QoS limits in four arrays that share the index used by getClasses. init has
 * to run first: before it, the array getters return null and the s_ getters return empty strings.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class SelectClassBean implements AdminConstants {
    private XmlNode root = null;
    private String qosactive = null;
    private String qosmetric = null;
    private String qosrecompute = null;
    private String[] covslist = null;
    private String[] qos_maxbps = null;
    private String[] qos_bw = null;
    private String[] qos_maxconn = null;
    private String[] qos_cnx = null;
    private String s_qos_maxbps = "";
    private String s_qos_bw = "";
    private String s_qos_maxconn = "";
    private String s_qos_cnx = "";

    public String[] getBps() {
	return qos_maxbps;
    }

    public String[] getBw() {
	return qos_bw;
    }

    public String[] getClasses() {
	return covslist;
    }

    public String[] getCnx() {
	return qos_cnx;
    }

    public String[] getMaxconn() {
	return qos_maxconn;
    }

    public String getQosmetric() {
	return qosmetric;
    }

    public String getQosrecompute() {
	return qosrecompute;
    }

    public String getQosstate() {
	return qosactive;
    }

    public void init(String config_name,
		     HttpServletRequest request) 
	throws ServletException {


	try {
	    // Whatever AdminConfig.getInstance throws is rethrown as a ServletException holding only
	    // its text.
	    root = AdminConfig.getInstance(config_name, request);
	}catch (Throwable t) {
	    throw new ServletException(t.toString());
	}

	XmlNode server = root.findConfig("SERVER");
	qosactive = server.getString("qosactive", "");
	qosmetric = server.getString("qosmetricsinterval", "");
	qosrecompute = server.getString("qosrecomputeinterval", "");
	XmlNode qosparams = server.findConfig("QOSPARAMS");
	// When SERVER has no QOSPARAMS child, these four fields keep their initial empty strings, so
	// the enforcement flags read "" rather than "off".
	if (qosparams != null) {
	    s_qos_maxbps = qosparams.getString("maxbps", "");
	    s_qos_bw = qosparams.getString("enforcebandwidth", "off");
	    s_qos_maxconn = qosparams.getString("maxconn", "");
	    s_qos_cnx = qosparams.getString("enforceconnections", "off");
	}
	Iterator i = server.iterate("VSCLASS");
		
	// The VSCLASS children are walked once to size the arrays and again with a fresh iterator to
	// fill them, because the first iterator is used up.
	int index = 0;
	while (i.hasNext()) {
	    i.next();
	    index++;
	}

	covslist = new String[index];
	qos_maxbps = new String[index];
	qos_bw = new String[index];
	qos_maxconn = new String[index];
	qos_cnx = new String[index];

	index =0;
	i = server.iterate("VSCLASS");		
	while (i.hasNext()) {
	    XmlNode node = (XmlNode) i.next();
	    XmlNode qos = node.findConfig("QOSPARAMS");
	    if (qos != null) {
		qos_maxbps[index] = qos.getString("maxbps","");
		qos_bw[index] = qos.getString("enforcebandwidth","off");
		qos_maxconn[index] = qos.getString("maxconn","");
		qos_cnx[index] = qos.getString("enforceconnections","off");
	    } else {
		qos_maxbps[index] = "";
		qos_bw[index] = "off";
		qos_maxconn[index] = "";
		qos_cnx[index] = "off";
	    }
	    // A class with no id attribute is listed as the literal string "null".
	    covslist[index++] = node.getString("id", "null");
	}
    }

    public String s_getBps() {
	return s_qos_maxbps;
    }

    public String s_getBw() {
	return s_qos_bw;
    }

    public String s_getCnx() {
	return s_qos_cnx;
    }

    public String s_getMaxconn() {
	return s_qos_maxconn;
    }
}
