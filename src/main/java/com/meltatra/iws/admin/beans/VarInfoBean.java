/*
 * Looks up one slave's variables in the cluster configuration and exposes them as a name-to-value
 * table. init loads cluster.xml through AdminConfig and finds the MASTER entry whose hostname and
 * admin port match. It then finds the SLAVE under that master with the given id and copies the
 * children of that slave's first VARS element into slaveVars. getKeys and getVars only read that
 * table, so init must run first. Every failure is reported as a ServletException whose message is
 * a JavaScript snippet that shows a localized alert and redirects the browser.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class VarInfoBean implements AdminConstants {

    private XmlNode root;

    private String slaveId;

    /**
     * Variable name to value, both trimmed; a new table is created by each init call.
     */
    private Hashtable slaveVars;

    /**
     * Config root kept from init so notInCluster can look up its localized message.
     */
    private String sRoot;

    public String[] getKeys() {
        // Keys come out in the Hashtable's enumeration order, which need not match their order in
        // the configuration.
        String[] ret = new String[slaveVars.size()];
        Enumeration e = slaveVars.keys();
        int i = 0;
        while (e.hasMoreElements())
            ret[i++] = e.nextElement().toString();

        return ret;
    }

    public Hashtable getVars() {
        return slaveVars;
    }

    public void init(String rootPath, String hostname, int adminport,
            String slaveid, HttpServletRequest req) throws ServletException {

        slaveVars = new Hashtable();
        try {            
            root = AdminConfig.getInstance(rootPath, req, "cluster.xml");
            sRoot = rootPath;
        } catch (Throwable e) {
            // Any failure while loading, Errors included since Throwable is caught, becomes a
            // script that alerts message ErrorVarsInfoBean1 and sends the browser to cladd.html.
            throw new ServletException(
                    new StringBuffer(" <script language=\"JavaScript\">\n")
                            .append("alert('").append(
                                    AdminConfig.getMessage(rootPath,
                                            "ErrorVarsInfoBean1")).append(
                                    "');").append("\n").append(
                                    " window.location='").append("cladd.html")
                            .append("'").append("</script>").toString());
        }
        Iterator iter = root.findConfig("CLUSTER").iterate("MASTER");
        boolean found = false;
        while (iter.hasNext()) {
            XmlNode node = (XmlNode) iter.next();
            // The hostname test comes first, so adminport is parsed only for masters whose trimmed
            // hostname matches; such a master without a numeric adminport makes parseInt throw
            // NumberFormatException.
            if (((node.getString("hostname", "null").trim()).equals(hostname
                    .trim()))
                    && (Integer.parseInt(node.getString("adminport", "null")
                            .trim()) == adminport)) {
                found = true;
                Iterator ite = node.iterate("SLAVE");
                boolean foundSlave = false;
                while (ite.hasNext()) {
                    node = (XmlNode) ite.next();
                    // Only the stored id is trimmed; slaveid is compared exactly as passed.
                    if (((node.getString("id", "null").trim()).equals(slaveid))) {
                        foundSlave = true;
                        Iterator t = node.iterate("VARS");
                        // Only the first VARS element is read, and each child's element name
                        // becomes the key.
                        if (t.hasNext()) {
                            Iterator i = ((XmlNode) t.next()).iterate();
                            while (i.hasNext()) {
                                XmlNode ptr = (XmlNode) i.next();
                                slaveVars.put((ptr.getName().trim()), ptr
                                        .getValue().trim());
                            }
                        }
                        break;
                    }
                }
                // A matching master that lacks the requested slave ends init with an error, even
                // if a later master would hold it.
                if (foundSlave == false) {
                    throw notInCluster();
                }
            }
        }
        if (found == false) {
            throw notInCluster();
        }

    }

    /* The error for a slave, or a master, that this cluster does not hold */
    private ServletException notInCluster() {
        // Unlike the load error, this script redirects to vars.html; it relies on sRoot, which
        // init sets before any lookup can fail.
        return new ServletException(new StringBuffer(
                " <script language=\"JavaScript\">\nalert('")
                .append(
                        AdminConfig.getMessage(sRoot,
                                "ErrorVarsInfoBean2")).append(
                        "');").append("\n").append(
                        " window.location='").append("vars.html").append(
                        "'").append("</script>").toString());
    }
}
