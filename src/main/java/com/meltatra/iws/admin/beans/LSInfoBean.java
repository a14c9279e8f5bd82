package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * This class provides functionality to access configuration information
 * for listen sockets and their connection groups.
 */

public class LSInfoBean implements AdminConstants {

    private XmlNode root = null;
    private String lsId = "";
    private String ip = "";
    private String port = "";
    private String securityStatus = "";
    private String acc = "";
    private String default_conn = "";
    private Vector conn_vec = new Vector();

    /**
     * Adds a default SSLPARAMS entry to the specfied connection group.
     * if SSLPARAMS already exists, does nothing.
     *
     * @param root  XmlNode object to add SSLPARAMS to.
     * @throws ServletException Constant value that represents an internal server error of some kind.
     */

    public static void AddDefaultSSLParams(XmlNode root)
            throws ServletException {
        XmlNode node = root.findConfig("SSLPARAMS");

        if (node == null)
            root.addChild(GetDefaultSSLNode(root));
    }

    /**
     * Creates a listen socket node and default connection group node from the given info.
     *
     * @param id              New listen socket ID.
     * @param ip              New listen socket IP address.
     * @param port            New listen socket port.
     * @param security        Security on or off.
     * @param acceptorThreads Acceptor threads
     * @param servername      DNS name.
     * @param default_con     Default Virtual Server name.
     * @param root            Root node.
     * @return int  to indicates success or error.
     */

    public static int CreateLS(String id, String ip, String port, String security,
            String acceptorThreads, String servername,
            String default_con, XmlNode root) {
        XmlNode xn = root.findConfig("SERVER");
        Iterator it = xn.iterate();

        while (it.hasNext()) {
            XmlNode xn1 = (XmlNode) (it.next());

            if (xn1.getName().equals("LS") && xn1.getString("id", "null").equals(id)) {
                // ID already exists

                return -1;
            }

            if (xn1.getString("ip", "null").equals(ip) && xn1.getString("port", "null").equals(port)) {
                // Listen socket already exists

                return -1;
            }
        }

        // Add LS

        XmlNode node = new XmlNode(root, "LS", "", "", 0);

        node.addChild("id", id, "", 0);
        node.addChild("ip", ip, "", 0);
        node.addChild("port", port, "", 0);
        node.addChild("security", security, "", 0);
        node.addChild("acceptorthreads", acceptorThreads, "", 0);

        // Add default connection group

        XmlNode connGroupNode = new XmlNode(node, "CONNECTIONGROUP", "", "", 0);

        connGroupNode.addChild("id", id + "_default", "", 0);
        connGroupNode.addChild("matchingip", "default", "", 0);
        connGroupNode.addChild("servername", servername, "", 0);
        connGroupNode.addChild("defaultvs", default_con, "", 0);

        if (security.equals("on"))
            connGroupNode.addChild(GetDefaultSSLNode(connGroupNode));

        node.addChild(connGroupNode);

        // Insert into tree

        xn.addChild(node);

        return 0;
    }

    /**
     * Removes a listen socket.
     *
     * @param id   ID of listen socket to delete.
     * @param root Root node.
     * @return int  always 0.
     */

    public static int DeleteLS(String id, XmlNode root) {
        XmlNode xn = root.findConfig("SERVER");
        Iterator it = xn.iterate();

        while (it.hasNext()) {
            XmlNode xn1 = (XmlNode) (it.next());

            if (xn1.getName().equals("LS") && xn1.getString("id", "null").equals(id)) {
                xn.removeChild(xn1);
                break;
            }
        }

        return 0;
    }

    /**
     * Edits a listen socket node from the given info.
     *
     * @param id          ID of listen socket to edit.
     * @param ip          New listen socket  IP address.
     * @param port        New listen socket port.
     * @param security    Security on or off.
     * @param acc         Acceptor threads
     * @param root        Root node.
     * @return int  value for the purpose of recognizing status of various actions.
     * <p>@param  rq - HttpServletRequest
     * <p>@param  instance - Server Instance root.
     * @throws ServletException Constant value that represents an internal server error of some kind.
     */

    public static int EditLS(String id, String ip, String port, String security,
            String acc, XmlNode root, String instance,
            HttpServletRequest rq) throws ServletException {
        XmlNode xn = root.findConfig("SERVER");
        Iterator it = xn.iterate("LS");
        Vector saveNodeList = null;

        while (it.hasNext()) {
            XmlNode xn1 = (XmlNode) it.next();

            if (xn1.getString("id", "null").equals(id)) {

                // Found node to change, store connection groups

                Iterator it2 = xn1.iterate("CONNECTIONGROUP");

                while (it2.hasNext()) {

                    // clone connection group nodes

                    XmlNode tn = (XmlNode) it2.next();

                    if (saveNodeList == null)
                        saveNodeList = new Vector();

                    saveNodeList.add(tn.clone());
                }

                // Remove node

                xn.removeChild(xn1);
                break;
            }
        }

        // Add new node
        XmlNode node = new XmlNode(root, "LS", "", "", 0);

        node.addChild("id", id, "", 0);
        node.addChild("ip", ip, "", 0);
        node.addChild("port", port, "", 0);
        node.addChild("security", security, "", 0);
        node.addChild("acceptorthreads", acc, "", 0);

        if (saveNodeList != null) {
            XmlNode arr[] = VSInfoBean.getNodeArrayFromVector(saveNodeList);

            for (int i = 0; i < arr.length; i++) {
                if (security.equals("off"))
                    RemoveSSLParams(arr[i]);
                else
                    AddDefaultSSLParams(arr[i]);

                node.addChild(arr[i]);
            }
        }

        xn.addChild(node);

        return 0;
    }

    /**
     * Get the a default SSL child node.
     *
     * @param parent Parent of SSLPARAMS node.
     * @return XmlNode
     */

    public static XmlNode GetDefaultSSLNode(XmlNode parent) {
        XmlNode xn = new XmlNode(parent, "SSLPARAMS", "", "", 0);
        xn.addChild("servercertnickname", "Server-Cert", "", 0);
        xn.addChild("ssl2", "off", "", 0);
        xn.addChild("ssl2ciphers", "-rc4,-rc4export,-rc2,-rc2export,-des,-desede3", "", 0);
        xn.addChild("ssl3", "off", "", 0);
        xn.addChild("ssl3tlsciphers", "-fortezza,-fortezza_rc4_128_sha,-rsa_rc4_128_md5,"
                + "-rsa_rc4_40_md5,+rsa_3des_sha,-rsa_des_sha,-rsa_rc2_40_md5,-fortezza_null,"
                + "-fips_des_sha,+fips_3des_sha,-rsa_null_md5,-rsa_des_56_sha,-rsa_rc4_56_sha", "", 0);
        xn.addChild("tls", "on", "", 0);
        xn.addChild("tlsrollback", "off", "", 0);
        xn.addChild("clientauth", "off", "", 0);

        return xn;
    }

    /**
     * Removes the SSLPARAMS child node if it already exists.
     *
     * @param parent Parent of SSLPARAMS node.
     * @throws ServletException Constant value that represents an internal server error of some kind.
     */

    public static void RemoveSSLParams(XmlNode parent)
            throws ServletException {
        XmlNode node = parent.findConfig("SSLPARAMS");

        if (node != null)
            parent.removeChild(node);
    }

    /**
     * Populates a node to write the changes back the stage directory.
     *
     * @param hashtable hashtable object
     * @param rq        HTTPServlet Request
     * @return XmlNode  object representing the node to which changes will be written.
     */

    public static XmlNode formNode(Hashtable hashtable, HttpServletRequest rq) throws ServletException {
        XmlNode newnode = null;
        LSInfoBean ls = new LSInfoBean();
        String id = hashtable.get("id").toString();

        ls.init(hashtable.get("SROOT").toString(), rq, id);

        if (hashtable.get("ip") != null)
            ls.ip = hashtable.get("ip").toString();

        if (hashtable.get("portNumber") != null)
            ls.port = hashtable.get("portNumber").toString();

        if (hashtable.get("security") != null)
            ls.securityStatus = hashtable.get("security").toString();

        XmlNode cnode = ls.root.findConfig("SERVER");
        Iterator it = cnode.iterate("LS");

        XmlNode lsnode = null;

        while (it.hasNext()) {
            lsnode = (XmlNode) it.next();

            if (ls.lsId.trim().equals(lsnode.getString("id", "null").trim()))
                break;
        }

        if (lsnode == null)
            return cnode;

        if (ls.lsId.trim().equals(lsnode.getString("id", "null").trim())) {
            newnode = new XmlNode(ls.root, "LS", "", "", 0);

            newnode.addChild("id", lsnode.getString("id", "null"), "", 0);
            newnode.addChild("ip", lsnode.getString("ip", "null"), "", 0);
            newnode.addChild("port", lsnode.getString("port", "null"), "", 0);
            newnode.addChild("security", ls.securityStatus, "", 0);
            newnode.addChild("acceptorthreads", lsnode.getString("acceptorthreads", "null"), "", 0);
            cnode.removeChild(lsnode);
            cnode.addChild(newnode);
        }

        return cnode;
    }

    /**
     * Get connection.
     *
     * @return String array
     */

    public String[] getConnection() {
        return getNodeArrayFromVector(new Vector(conn_vec));
    }

    /**
     * Get default connection.
     *
     * @return String
     */

    public String getDefaultConnection() {
        return default_conn;
    }

    /**
     * Get IP.
     *
     * @return String
     */

    public String getIp() {
        return ip;
    }

    /**
     * Get Ls Id.
     *
     * @return String
     */

    public String getLsId() {
        return lsId;
    }

    /**
     * Get Node Array From Vector.
     *
     * @param vec Vector object.
     * @return String array
     */

    public static String[] getNodeArrayFromVector(Vector vec) {
        Object arr[] = vec.toArray();
        String retval[] = new String[arr.length];

        for (int i = 0; i < arr.length; i++)
            retval[i] = (String) arr[i];

        vec.clear();
        return retval;
    }

    /**
     * Get PortNumber.
     *
     * @return String
     */

    public String getPortNumber() {
        return port;
    }

    /**
     * Get Security Status.
     *
     * @return String
     */

    public String getSecurityStatus() {
        if (securityStatus == null)
            return "off";

        if (securityStatus.trim().equalsIgnoreCase("yes") || securityStatus.trim().equalsIgnoreCase("on") || securityStatus.trim().equalsIgnoreCase("1"))
            return "on";

        return "off";
    }

    /**
     * Initialize.
     *
     * @param sroot server Instance root.
     * @param root   Xml Node object.
     * @param id     Ls ID.
     * @return void
     */

    public void init(String sroot, XmlNode root, String id) {
        this.root = root;
        initialize(id);
    }

    /**
     * Initialize.
     *
     * @param sroot server Instance root.
     * @param rq     HttpServlet Request object.
     * @return void
     * @throws ServletException Constant value that represents an internal server error of some kind.
     */

    public void init(String sroot, HttpServletRequest rq)
            throws ServletException {
        init(sroot, rq, rq.getParameter("id"));
        return;
    }

    /**
     * Initialize.
     *
     * @param sroot server Instance root.
     * @param rq     HttpServlet Request object.
     * @param id     LS ID.
     * @return void
     * @throws ServletException Constant value that represents an internal server error of some kind.
     */

    public void init(String sroot, HttpServletRequest rq, String id)
            throws ServletException {
        try {
            root = AdminConfig.getInstance(sroot, rq);
        } catch (Throwable t) {
            throw new ServletException(t.toString());
        }

        initialize(id);

        return;
    }

    /**
     * To initiate the Process.
     *
     * @param id LS ID.
     * @return void
     */

    private void initialize(String id) {
        XmlNode xroot = root.findConfig("SERVER");
        Iterator it = xroot.iterate("LS");

        while (it.hasNext()) {
            XmlNode cnode = (XmlNode) it.next();

            if (!id.trim().equals(cnode.getString("id", "null").trim()))
                continue;

            lsId = id;
            securityStatus = cnode.getString("security", "null").trim();
            ip = cnode.getString("ip", "null");
            port = cnode.getString("port", "null");

            Iterator cg = cnode.iterate("CONNECTIONGROUP");

            while (cg.hasNext()) {
                XmlNode cnd = (XmlNode) cg.next();
                String cid = cnd.getString("id", null);

                conn_vec.add(cid);

                if (cnd.getString("matchingip", null).equals("default"))
                    default_conn = cid;
            }
        }

        return;
    }
}
