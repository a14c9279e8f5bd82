/*
 * Loads the SSL settings of one listen socket from the admin configuration tree and writes edited
 * settings back into it. init finds the LS node with the given id and records its address, port
 * and security flag. When security is on, init also reads the first SSLPARAMS of each virtual
 * server whose connections value equals that id, and a later match overwrites an earlier one.
 * formNode builds a fresh bean through init, compares the submitted form table with what was read,
 * and rebuilds the LS node or each matching SSLPARAMS node only for the group of values that
 * changed. The status getters fold the stored flags into "on" or "off", and getChecked tells a
 * page whether a cipher token appears in the stored lists.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Each formNode call creates its own bean, so the fields hold what init read until formNode
 * overwrites the SSL fields with form values.
 */
public class CipherInfoBean implements AdminConstants {
    /**
     * Configuration tree set by init; formNode edits the SERVER node found beneath it.
     */
    private XmlNode root = null;

    private String lsList[] = null;

    private String ipList[] = null;

    private String portList[] = null;

    private String covsList[] = null;

    /**
     * Stays null until init finds an LS whose id matches; formNode trims it, so it needs such a
     * match.
     */
    private String ip = null;

    private String portNumber = null;

    private static final String IP = "ip";

    private static final String PORT_NUMBER = "portNumber";

    /**
     * Read from servercertnickname only when security is on; otherwise stays empty.
     */
    private String certificateName = "";

    /**
     * Raw stored value, with "null" passed to getString as the fallback when the child is absent;
     * getSsl2Status maps it to on or off.
     */
    private String ssl2Status = "";

    private String ssl2Cipher = "";

    private String ssl3Status = "";

    private String ssl3Cipher = "";

    /**
     * Split from the cipher strings in init and still null unless an SSLPARAMS node was read
     * there; getChecked searches them.
     */
    private String []ssl2CipherArr, ssl3CipherArr;
    
    private String tlsStatus = "";

    private String tlsCipher = "";

    private String clientAuth = "";

    /**
     * Trimmed security value of the matched LS; getSecurityStatus on this decides whether init
     * reads SSL parameters at all.
     */
    private String securityStatus = "";

    private String lsID = "";

    /**
     * during writing set values within jsp pages recive hashTable that contains
     * all parameter from the previes pages.
     * 
     * during writing some values to jsp pages such as ssl2, ssl3, etc check if
     * the object exist then add this value to the tag _checked_ which enable
     * the selection of the corresponding object.
     */

    public static XmlNode formNode(Hashtable ht, HttpServletRequest request)
            throws ServletException {
        // The flags are independent: the first decides whether the LS node is rebuilt, the second
        // whether SSLPARAMS nodes are rebuilt.
        boolean changeSecurity = false;
        boolean changeCipher = false;
        CipherInfoBean ci = new CipherInfoBean();
        // ht must hold id, ip, portNumber, SROOT, security, ssl2, ssl3, tls and clientauth,
        // because a missing key makes toString throw a NullPointerException.
        String lsID = ht.get("id").toString();
        String ip = ht.get(IP).toString();
        String portNum = ht.get(PORT_NUMBER).toString();

        ci.init(ht.get("SROOT").toString(), lsID, request);
        // Compared after trimming, but the untrimmed form value is what gets stored.
        if (!ci.securityStatus.trim().equals(ht.get("security").toString().trim())) {
            ci.securityStatus = ht.get("security").toString();
            changeSecurity = true;
        }

        // The cipher strings are encoded before the comparison so they can be checked against the
        // stored strings in the same +name,-name form.
        String ssl2Cipher = getCipherString(ht, SSL2_CIPHER_ARR);
        String ssl3Cipher = getCipherString(ht, SSL3_CIPHER_ARR);

        // A difference in any of the four flags or the two cipher strings marks the SSL parameters
        // as changed; tlsCipher takes no part in the test.
        if (!ci.ssl2Status.trim().equals(ht.get("ssl2").toString().trim())
                || !ci.ssl3Status.trim().equals(ht.get("ssl3").toString().trim())
                || !ci.tlsStatus.trim().equals(ht.get("tls").toString().trim())
                || !ci.clientAuth.trim().equals(ht.get("clientauth").toString().trim())
                || !ci.ssl2Cipher.trim().equals(ssl2Cipher)
                || !ci.ssl3Cipher.trim().equals(ssl3Cipher))
            changeCipher = true;
        // The bean takes the form values whether or not a change was found, so any SSLPARAMS
        // written below carries them.
        ci.ssl2Status = ht.get("ssl2").toString();
        ci.ssl3Status = ht.get("ssl3").toString();
        ci.tlsStatus = ht.get("tls").toString();
        ci.clientAuth = ht.get("clientauth").toString();
        ci.ssl2Cipher = ssl2Cipher;
        ci.ssl3Cipher = ssl3Cipher;
        // tlsciphers is always written as an empty string.
        ci.tlsCipher = "";

        XmlNode serverRoot = ci.root.findConfig("SERVER");
        for (java.util.Iterator i = serverRoot.iterate("LS"); i.hasNext();) {
            XmlNode orgLsNode = (XmlNode) i.next();

            // The LS is matched by trimmed address and port rather than by id; a node lacking
            // either child compares as the text "null".
            if (ci.ip.trim().equals(orgLsNode.getString(IP, "null").trim())
                    && ci.portNumber.trim().equals(orgLsNode.getString("port", "null").trim())) {
                if (changeSecurity) {
                    // The replacement LS keeps id, ip, port and acceptorthreads from the old node
                    // and takes only security from the form; no other child of the old node is
                    // copied.
                    XmlNode newLs = new XmlNode(ci.root, "LS", "", "", 0);
                    newLs.addChild("id", orgLsNode.getString("id", "null"), "", 0);
                    newLs.addChild(IP, orgLsNode.getString(IP, "null"), "", 0);
                    newLs.addChild("port", orgLsNode.getString("port", "null"), "", 0);
                    newLs.addChild("security", ht.get("security").toString(), "", 0);
                    newLs.addChild("acceptorthreads", orgLsNode
                            .getString("acceptorthreads", "null"), "", 0);
                    serverRoot.removeChild(orgLsNode);
                    serverRoot.addChild(newLs);
                }
                // lsID comes from the LS matched by address and port, and the virtual server
                // search below uses it.
                ci.lsID = orgLsNode.getString("id", "null");
            }
        }
        // Runs after the LS pass because it depends on the lsID set there.
        if (changeCipher) {
            for (java.util.Iterator vsClass = serverRoot.iterate("VSCLASS"); vsClass.hasNext();) {
                XmlNode classNode = (XmlNode) vsClass.next();

                for (java.util.Iterator vsIterator = classNode.iterate("VS"); vsIterator.hasNext();) {
                    XmlNode orgVsNode = (XmlNode) vsIterator.next();

                    if (orgVsNode.getString("connections", "null").trim().equals(
                            ci.lsID.trim())) {

                        java.util.Iterator sslParams = orgVsNode.iterate("SSLPARAMS");
                        // Only the first SSLPARAMS child is replaced, and a virtual server without
                        // one gets none added.
                        if (sslParams.hasNext()) {
                            XmlNode orgsslParams = (XmlNode) sslParams.next();
                            XmlNode newSslParams = new XmlNode(orgVsNode, "SSLPARAMS", "", "", 0);
                            // The certificate nickname is kept from the old node; every other SSL
                            // field comes from the bean.
                            newSslParams.addChild("servercertnickname", orgsslParams.getString(
                                    "servercertnickname", "null"), "", 0);
                            newSslParams.addChild("ssl2", ci.ssl2Status, "", 0);
                            newSslParams.addChild("ssl2ciphers", ci.ssl2Cipher, "", 0);
                            newSslParams.addChild("ssl3", ci.ssl3Status, "", 0);
                            newSslParams.addChild("ssl3tlsciphers", ci.ssl3Cipher, "", 0);
                            newSslParams.addChild("tls", ci.tlsStatus, "", 0);
                            newSslParams.addChild("tlsciphers", ci.tlsCipher, "", 0);
                            newSslParams.addChild("clientauth", ci.clientAuth, "", 0);

                            orgVsNode.removeChild(orgsslParams);
                            orgVsNode.addChild(newSslParams);
                        }
                    }
                }
            }
        }

        // Returns the SERVER node, not the whole tree.
        return serverRoot;
    }

    public String getCertificateName() {
        return certificateName;
    }

    /**
     * Returns "checked" when paramValue exactly equals one stored token from the list named by
     * paramName (ssl3Ciphers or ssl2Ciphers, trimmed, any case), otherwise "". Tokens keep their
     * sign, so with a stored "+a,-b" the value "+a" matches and "a" does not.
     */
    public String getChecked(String paramName, String paramValue) {

        if (paramName.trim().equalsIgnoreCase("ssl3Ciphers")) {
            for (int i = 0; i < ssl3CipherArr.length; i++) {
                if (paramValue.equals(ssl3CipherArr[i])) {
                    return "checked";
                }
            }
        }
        if (paramName.trim().equalsIgnoreCase("ssl2Ciphers")) {
            for (int i = 0; i < ssl2CipherArr.length; i++) {
                if (paramValue.equals(ssl2CipherArr[i])) {
                    return "checked";
                }
            }
        }
        return "";
    }

    /**
     * Writes +name when the form value for a name is on in any case, -name when it is present with
     * any other value, and nothing when it is absent. Names are looked up trimmed but written as
     * given. For names {a,b,c} with a=on, b=off and c absent, the result is "+a,-b,".
     */
    private static String getCipherString(Hashtable ht, String cipherNames[]) {
        String cipher = "";
        for (int i = 0; i < cipherNames.length; i++) {
            if (ht.get(cipherNames[i].trim()) != null) {
                if (ht.get(cipherNames[i].trim()).toString().equalsIgnoreCase("on")) {
                    cipher = cipher + "+" + cipherNames[i];
                } else {
                    cipher = cipher + "-" + cipherNames[i];
                }
            }
            // The test is true for every index but the last, so a comma follows each slot, even
            // one left empty by an absent name.
            if (cipherNames.length - i != 1) {
                cipher = cipher + ",";
            }
        }
        return cipher;
    }

    /**
     * Counts yes, on or 1 as on, trimmed and in any case; null, the text "null" and any other
     * value give off.
     */
    public String getClientStatus() {
        if (clientAuth == null) {
            return "off";
        }
        if (clientAuth.trim().equalsIgnoreCase("yes") || clientAuth.trim().equalsIgnoreCase("on")
                || clientAuth.trim().equalsIgnoreCase("1")) {
            return "on";
        }
        return "off";
    }

    public String getIp() {
        return ip;
    }

    public String getPortNumber() {
        return portNumber;
    }

    /**
     * Same rule as getClientStatus.
     */
    public String getSecurityStatus() {
        if (securityStatus == null) {
            return "off";
        }
        if (securityStatus.trim().equalsIgnoreCase("yes")
                || securityStatus.trim().equalsIgnoreCase("on")
                || securityStatus.trim().equalsIgnoreCase("1")) {
            return "on";
        }
        return "off";
    }

    public String getSsl2Cipher() {
        return ssl2Cipher;
    }

    public String getSsl2Status() {
        if (ssl2Status == null) {
            return "off";
        }
        if (ssl2Status.trim().equalsIgnoreCase("yes") || ssl2Status.trim().equalsIgnoreCase("on")
                || ssl2Status.trim().equalsIgnoreCase("1")) {
            return "on";
        }
        return "off";
    }

    public String getSsl3Cipher() {
        return ssl3Cipher;
    }

    public String getSsl3Status() {
        if (ssl3Status == null) {
            return "off";
        }
        if (ssl3Status.trim().equalsIgnoreCase("yes") || ssl3Status.trim().equalsIgnoreCase("on")
                || ssl3Status.trim().equalsIgnoreCase("1")) {

            return "on";
        }
        return "off";
    }

    public String getTlsCipher() {
        return tlsCipher;
    }

    public String getTlsStatus() {
        if (tlsStatus == null) {
            return "off";
        }
        if (tlsStatus.trim().equalsIgnoreCase("yes") || tlsStatus.trim().equalsIgnoreCase("on")
                || tlsStatus.trim().equalsIgnoreCase("1")) {
            return "on";
        }
        return "off";
    }

    /**
     * Loads the tree, then scans LS nodes for the id and, only if security is on, the virtual
     * servers bound to it.
     */
    public void init(String SROOT, String id, HttpServletRequest request) throws ServletException {
        try {
            // Any Throwable from loading is rethrown as a ServletException carrying only its text.
            root = AdminConfig.getInstance(SROOT, request);
        } catch (Throwable e) {
            throw new ServletException(e.toString());
        }

        // find a server root
        XmlNode server = root.findConfig("SERVER");

        // find the listen socket with the given id
        for (java.util.Iterator ls = server.iterate("LS"); ls.hasNext();) {
            XmlNode n = (XmlNode) ls.next();
            // When no LS matches, ip and portNumber stay null and lsID stays empty.
            if (id.trim().equals(n.getString("id", "null").trim())) {
                securityStatus = n.getString("security", "null").trim();
                lsID = n.getString("id", "null");
                ip = n.getString(IP, "null");
                portNumber = n.getString("port", "null");
                break;
            }
        }
        // Uses the same yes/on/1 rule, so with security off every SSL field keeps its default.
        if (getSecurityStatus().equalsIgnoreCase("on")) {
            for (java.util.Iterator vsClass = server.iterate("VSCLASS"); vsClass.hasNext();) {
                for (java.util.Iterator vsIterator = ((XmlNode) vsClass.next()).iterate("VS"); vsIterator
                        .hasNext();) {
                    // find virtual servers bound to this listen socket
                    XmlNode vsNode = (XmlNode) vsIterator.next();
                    // Every matching virtual server overwrites the fields, so the last one found
                    // decides the values.
                    if (vsNode.getString("connections", "null").trim()
                            .equals(lsID.trim())) {
                        java.util.Iterator ssl = vsNode.iterate("SSLPARAMS");
                        if (ssl.hasNext()) {
                            XmlNode sslParam = (XmlNode) ssl.next();
                            certificateName = sslParam.getString("servercertnickname", "null");
                            ssl2Status = sslParam.getString("ssl2", "null");
                            ssl2Cipher = sslParam.getString("ssl2ciphers", "null");
                            ssl3Status = sslParam.getString("ssl3", "null");
                            ssl3Cipher = sslParam.getString("ssl3tlsciphers", "null");
                            // Split right after reading, so these arrays exist only when an
                            // SSLPARAMS node was found.
                            ssl2CipherArr = tokenizeArr(ssl2Cipher);
                            ssl3CipherArr = tokenizeArr(ssl3Cipher);
                            tlsStatus = sslParam.getString("tls", "null");
                            tlsCipher = sslParam.getString("tlsciphers", "null");
                            clientAuth = sslParam.getString("clientauth", "null");
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the listen socket id from the request parameter id.
     */
    public void init(String SROOT, HttpServletRequest request) throws ServletException {
        init(SROOT, request.getParameter("id"), request);
    }

    /**
     * Splits on commas only, with no trimming; StringTokenizer skips empty tokens, so "+a,-b,"
     * gives two entries.
     */
    private String[] tokenizeArr(String ciphers) {
        StringTokenizer st = new StringTokenizer(ciphers, ",");
        int i = 0;
        String[] a = new String[st.countTokens()];
        while (st.hasMoreTokens()) {
            a[i++] = st.nextToken();
        }

        return a;
    }
}
