/*
 * Gathers, for one virtual-server class in the server configuration, the ids of its virtual
 * servers together with each server's web-application settings and quality-of-service parameters.
 * init loads the configuration through AdminConfig, finds the VSCLASS whose id matches the class
 * name, and walks its VS children in order. As it goes it fills vsIds, two maps keyed by VS id and
 * four QoS vectors. The getters then read those results, and the QoS getters empty their vector as
 * they copy it.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class WebAppsBean implements AdminConstants {

    private String[] vsIds;

    private XmlNode root = null;
    
    private String className;

    private Hashtable webAppsFiles = new Hashtable(); // KEY:id VALUE:file
    private Hashtable webAppsEnable = new Hashtable(); // KEY:id VALUE:enable

    /**
     * Four parallel lists with one entry per QOSPARAMS element, or one empty entry for a VS
     * without any; with at most one QOSPARAMS per VS, index k lines up with vsIds[k].
     */
    private Vector qosbps = new Vector();
    private Vector qosbw = new Vector();
    private Vector qosmaxconn = new Vector();
    private Vector qoscnx = new Vector();

    public String[] getBps() {
        return getStringArrayFromVector(qosbps);
    }

    public String[] getBw() {
        return getStringArrayFromVector(qosbw);
    }

    public String getClassName() {
        return className;
    }

    public String[] getCnx() {
        return getStringArrayFromVector(qoscnx);
    }

    
    /**
     * Returns an empty string for an unknown id; the key must match the id as init stored it,
     * untrimmed.
     */
    public String getFileName(String vs) {
        if (webAppsFiles.get(vs) == null) {
            return "";
        }
        return webAppsFiles.get(vs).toString();
    }

    public String[] getMaxconn() {
        return getStringArrayFromVector(qosmaxconn);
    }

    /**
     * Copies into a String array and then clears v, so each QoS getter returns the values only on
     * its first call after init and an empty array afterwards.
     */
    private static String[] getStringArrayFromVector(Vector v) {
        String[] ret;
        Object[] obj = v.toArray();
        ret = new String[obj.length];
        for (int i = 0; i < obj.length; i++) {
            ret[i] = (String) obj[i];
        }
        v.clear();
        return ret;
    }

    public String[] getVsIds() {
        return vsIds;
    }
    

    /**
     * A missing entry, or the value OFF, FALSE or 0 compared case-insensitively after trimming,
     * means disabled; any other value counts as enabled.
     */
    public boolean getWebAppsEnabling(String vs) {
        if (webAppsEnable.get(vs.trim()) == null) {
            return false;
        }
        String tmp = webAppsEnable.get(vs.trim()).toString();
        if (tmp.trim().equalsIgnoreCase("OFF")
                || tmp.trim().equalsIgnoreCase("FALSE")
                || tmp.trim().equalsIgnoreCase("0")) {
            return false;
        }
        return true;
    }


    /**
     * Takes the class name from the CLASS_NAME request parameter; if that is absent, className is
     * null and no class matches.
     */
    public void init(String confRoot, HttpServletRequest req) throws ServletException {
      init(confRoot, req, req.getParameter("CLASS_NAME"));
    }
    
    /**
     * init adds to the maps and vectors without clearing them, so a second call on the same bean
     * appends to the earlier results. If no class matches, vsIds and className keep their previous
     * values, which are null on a new bean.
     */
    public void init(String confRoot, HttpServletRequest req, String className)
            throws ServletException {
        try {
            root = AdminConfig.getInstance(confRoot, req);
        } catch (Throwable e) {
            // Only the loading failure's toString text is passed on.
            throw new ServletException(e.toString());
        }

        XmlNode node;

        for (Iterator iter = root.findConfig("SERVER").iterate("VSCLASS"); iter
                .hasNext();) {
            node = (XmlNode) iter.next();

            // Both sides are trimmed for the comparison, but className is stored as passed.
            if (className != null && (className.trim().equals(node.getString("id", "null").trim()))) {
	        this.className = className;
                Iterator it = node.iterate("VS");

                Vector vsidVector = new Vector();

                while (it.hasNext()) {
                    node = (XmlNode) it.next();
                    String vss = node.getString("id", "null");
                    vsidVector.add(vss);

                    Iterator varsIter = node.iterate("VARS");
                    // A VS without VARS still gets empty entries, so lookups by its id find a
                    // value.
                    if (varsIter.hasNext() == false) {
                        webAppsFiles.put(vss, "");
                        webAppsEnable.put(vss, "");
                    }
                    // If a VS has several VARS elements, the last one's values overwrite the
                    // earlier ones.
                    while (varsIter.hasNext()) {
                        XmlNode tmpNode = (XmlNode) varsIter.next();

                        String file = tmpNode.getString("webapps_file", "");
                        String enable = tmpNode.getString("webapps_enable", "");
                        webAppsFiles.put(vss, file.trim());
                        webAppsEnable.put(vss, enable.trim());
                    }

                    Iterator qosIter = node.iterate("QOSPARAMS");
                    // Empty placeholders keep one QoS entry per VS when QOSPARAMS is absent.
                    if (!qosIter.hasNext()) {
                        qosbps.add("");
                        qosbw.add("");
                        qosmaxconn.add("");
                        qoscnx.add("");
                    }
                    while (qosIter.hasNext()) {
                        XmlNode tmpNode = (XmlNode) qosIter.next();

                        String bps = tmpNode.getString("maxbps", "");
                        String bw = tmpNode.getString("enforcebandwidth", "");
                        String maxconn = tmpNode.getString("maxconn", "");
                        String cnx = tmpNode.getString("enforceconnections", "");

                        qosbps.add(bps.trim());
                        qosbw.add(bw.trim());
                        qosmaxconn.add(maxconn.trim());
                        qoscnx.add(cnx.trim());
                    }

                }

                // construct the array of strings
                Object[] obj = vsidVector.toArray();
                vsidVector = null; // for gc

                // vsIds follows the document order of the VS elements.
                vsIds = new String[obj.length];
                for (int k = 0; k < obj.length; k++) {
                    vsIds[k] = obj[k].toString();
                }
            }
        }
    }
}
