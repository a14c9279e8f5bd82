/*
 * Each public static setter creates a fresh bean, fills it through init from the VSCLASS whose id
 * is given, overwrites the fields it changes and passes the bean to populateAndReturn with an
 * action word. populateAndReturn finds the class nodes whose id equals the bean's class name and
 * either rebuilds their VARS or QOSPARAMS or removes the first existing one. AddChild and
 * SaveNodes rebuild or reorder a class's children so they come back as VARS, then VS nodes, then
 * QOSPARAMS. Every setter returns the SERVER node it edited.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Reads and updates the settings of a virtual server class (VSCLASS) in the
 * server configuration: its VARS (docroot and cgi settings) and its
 * QOSPARAMS.
 */
public class ClassInfoBean implements AdminConstants {

    /**
     * Configuration tree set by init; populateAndReturn edits the SERVER node beneath it.
     */
    private XmlNode root = null;

    /**
     * Set to the id only when init finds a matching class; it stays empty otherwise, and
     * populateAndReturn matches classes against it.
     */
    private String className = "";

    /**
     * Read from rootobject and objectfile, and written back unchanged by SaveNodes when the class
     * is rebuilt.
     */
    private String classroot = "";

    private String object = "";

    /**
     * Read from the first VARS child with null as the getString fallback, so a missing child
     * leaves null here.
     */
    private String docRoot = "";

    private String user = "";

    private String group = "";

    private String chroot = "";

    private String nice = "";

    private String dir = "";

    /**
     * init never reads these QoS values; only setQosParams fills them, so on every other path they
     * stay empty.
     */
    private String bps = "";

    private String bw = "";

    private String maxconn = "";

    private String cnx = "";

    /**
     * Strips every VARS, VS and QOSPARAMS child from node, then re-adds them in that order.
     * newNode takes the place of the old VARS when type is vars and it is named VARS, or of the
     * old QOSPARAMS when type is qos and it is named QOSPARAMS. When several VARS or QOSPARAMS
     * existed, only a clone of the last one seen is restored; every VS is restored as a clone.
     * Other children stay where they were.
     */
    public static void AddChild(XmlNode node, XmlNode newNode, String type) {
        java.util.Iterator vars = null, vs = null, qos = null;
        XmlNode varNode = null;
        XmlNode qosNode = null;
        XmlNode vsNode = null;
        Vector vsVector = null;
        XmlNode newNodetmp[] = null;

        // Repeats until findConfig finds no VARS, so none is left before the re-adding step;
        // varNode ends as a clone of the last one removed.
        while (node.findConfig("VARS") != null) {
            vars = node.iterate("VARS");
            while (vars.hasNext()) {
                XmlNode tempVars = (XmlNode) vars.next();
                varNode = (XmlNode) tempVars.clone();
                node.removeChild(tempVars);
            }
        }

        while (node.findConfig("VS") != null) {
            vs = node.iterate("VS");
            while (vs.hasNext()) {
                vsNode = (XmlNode) vs.next();
                if (vsVector == null) {
                    vsVector = new Vector();
                }
                // The clone is taken before removal so the copy survives, and the vector keeps the
                // VS nodes in their original order.
                vsVector.add(vsNode.clone());
                node.removeChild(vsNode);
            }
        }

        while (node.findConfig("QOSPARAMS") != null) {
            qos = node.iterate("QOSPARAMS");
            while (qos.hasNext()) {
                XmlNode tempQos = (XmlNode) qos.next();
                qosNode = (XmlNode) tempQos.clone();
                node.removeChild(tempQos);
            }
        }
        // The new node goes in only when both the type word and its name agree; otherwise the old
        // VARS clone is put back.
        if((type.equals("vars")) && (newNode.getName().equals("VARS"))){
            node.addChild(newNode);
        }
        else if (varNode != null) {
            node.addChild(varNode);
        }

        if (vsVector != null) {
            newNodetmp = getNodeArrayFromVector(vsVector);
            for (int i = 0; i < newNodetmp.length; i++) {
                node.addChild(newNodetmp[i]);
            }
        }

        if((type.equals("qos")) && (newNode.getName().equals("QOSPARAMS"))){
            node.addChild(newNode);
        }
        else if (qosNode != null) {
            node.addChild(qosNode);
        }
    }

    /**
     * Builds a replacement VSCLASS with the old id, the bean's objectfile and rootobject, the old
     * class's first VARS and all its VS nodes, and removes the old class from serverRoot. The
     * caller must add the returned node to serverRoot. QOSPARAMS and any other children are not
     * carried over.
     */
    public static XmlNode SaveNodes(ClassInfoBean ci, XmlNode orgVSClass,
            XmlNode serverRoot) {
        XmlNode newVSClass = new XmlNode(serverRoot, "VSCLASS", "", "", 0);
        newVSClass.addChild("id", orgVSClass.getString("id", ""), "", 0);
        newVSClass.addChild("objectfile", ci.object, "", 0);
        newVSClass.addChild("rootobject", ci.classroot, "", 0);

        XmlNode vars = orgVSClass.findConfig("VARS");
        java.util.Iterator vs = orgVSClass.iterate("VS");
        // The VS nodes are gathered into an array before the old class is removed, so they can be
        // moved under the new one.
        Vector vsVector = new Vector();
        while((vs.hasNext())){
            vsVector.add(vs.next());
        }
        XmlNode[] vsArr = getNodeArrayFromVector(vsVector);
        serverRoot.removeChild(orgVSClass);
        if (vars != null) {
            newVSClass.addChild(vars);
        }
        for (int i = 0; i < vsArr.length; i++) {
            newVSClass.addChild(vsArr[i]);
        }
        return newVSClass;
    }

    public String getBps() {
        return bps;
    }

    public String getBw() {
        return bw;
    }

    public String getChroot() {
        return chroot;
    }

    public String getCnx() {
        return cnx;
    }

    public String getDir() {
        return dir;
    }

    public String getDocroot() {
        return docRoot;
    }

    public String getGroup() {
        return group;
    }

    public String getMaxconn() {
        return maxconn;
    }

    public String getNice() {
        return nice;
    }

    /**
     * Every element must be an XmlNode, or the cast throws ClassCastException.
     */
    private static XmlNode[] getNodeArrayFromVector(Vector a) {
        Object[] tmp = a.toArray();
        XmlNode[] newNodetmp = new XmlNode[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            newNodetmp[i] = (XmlNode) tmp[i];
        }
        return newNodetmp;
    }

    public String getObject() {
        return object;
    }

    public String getRoot() {
        return classroot;
    }

    public String getUser() {
        return user;
    }

    public void init(String SROOT, HttpServletRequest request)
            throws ServletException {
        init(SROOT, request, request.getParameter("id"));
    }

    /**
     * The search stops at the first class with a matching trimmed id, and only its first VARS
     * child is read.
     */
    public void init(String SROOT, HttpServletRequest request, String id)
            throws ServletException {
        try {
            root = AdminConfig.getInstance(SROOT, request);
        } catch (Throwable e) {
            throw new ServletException(e.toString());
        }

        XmlNode server = root.findConfig("SERVER");

        for (java.util.Iterator vsClass = server.iterate("VSCLASS"); vsClass
                .hasNext();) {
            XmlNode n = (XmlNode) vsClass.next();
            if (id.trim().equals(n.getString("id", null).trim())) {
                className = id;
                classroot = n.getString("rootobject", null);
                object = n.getString("objectfile", null);
                for (java.util.Iterator ids = n.iterate("VARS"); ids.hasNext();) {
                    XmlNode nn = (XmlNode) ids.next();
                    docRoot = nn.getString("docroot", null);
                    user = nn.getString("user", null);
                    group = nn.getString("group", null);
                    chroot = nn.getString("chroot", null);
                    nice = nn.getString("nice", null);
                    dir = nn.getString("dir", null);
                    break;

                }
                break;
            }
        }
    }

    /**
     * docroot and cgi rebuild VARS, uncgi removes the first VARS, qos rebuilds the class with new
     * QOSPARAMS, and unqos removes the first QOSPARAMS; any other word changes nothing. Each class
     * whose trimmed id equals className is processed.
     */
    private static XmlNode populateAndReturn(ClassInfoBean ci,
            String parameter) {
        XmlNode serverRoot = ci.root.findConfig("SERVER");
        for (java.util.Iterator vsClass = serverRoot.iterate("VSCLASS"); vsClass
                .hasNext();) {
            XmlNode classNode = (XmlNode) vsClass.next();
            if (classNode.getString("id", null).trim().equals(ci.className.trim())) {
                if (parameter.equals("docroot")) {
                    java.util.Iterator ids = classNode.iterate("VARS");
                    // When the class has no VARS yet, the new node holds docroot alone.
                    XmlNode vars = new XmlNode(classNode, "VARS", "", "", 0);
                    vars.addChild("docroot", ci.getDocroot(), "", 0);
                    if (ids.hasNext()) {
                        VSInfoBean.SaveNodes((XmlNode) ids.next(), vars,
                                new String[] { "docroot" });
                    }
                    // AddChild puts the new VARS in place of the old one and restores VS and
                    // QOSPARAMS after it.
                    AddChild(classNode, vars, "vars");
                } else if (parameter.equals("cgi")) {
                    java.util.Iterator ids = classNode.iterate("VARS");
                    XmlNode vars = new XmlNode(classNode, "VARS", "", "", 0);
                    vars.addChild("user", ci.getUser(), "", 0);
                    vars.addChild("group", ci.getGroup(), "", 0);
                    vars.addChild("chroot", ci.getChroot(), "", 0);
                    vars.addChild("dir", ci.getDir(), "", 0);
                    vars.addChild("nice", ci.getNice(), "", 0);
                    if (ids.hasNext()) {
                        VSInfoBean.SaveNodes((XmlNode) ids.next(), vars,
                                new String[] { "user", "group", "dir", "chroot",
                                        "nice" });
                    }
                    AddChild(classNode, vars, "vars");
                } else if (parameter.equals("uncgi")) {
                    // Removes the whole first VARS node, docroot included, not just the cgi
                    // fields.
                    java.util.Iterator ids = classNode.iterate("VARS");
                    if (ids.hasNext()) {
                        classNode.removeChild((XmlNode) ids.next());
                    }
                } else if (parameter.equals("qos")) {
                    java.util.Iterator ids = classNode.iterate("QOSPARAMS");
                    XmlNode qos = new XmlNode(classNode, "QOSPARAMS", "", "", 0);
                    // An empty bps or a bw of off writes enforcebandwidth off and keeps maxbps
                    // only when it is non-empty. For example, bps=1000 and bw=on give maxbps 1000
                    // with enforcebandwidth on, while bps=1000 and bw=off give maxbps 1000 with
                    // enforcebandwidth off.
                    if (ci.getBps().equals("") || ci.getBw().equals("off")) {
                        if (!ci.getBps().equals(""))
                            qos.addChild("maxbps", ci.getBps(), "", 0);
                        qos.addChild("enforcebandwidth", "off", "", 0);
                    } else {
                        qos.addChild("maxbps", ci.getBps(), "", 0);
                        qos.addChild("enforcebandwidth", ci.getBw(), "", 0);
                    }
                    // Same rule for maxconn and cnx.
                    if (ci.getMaxconn().equals("") || ci.getCnx().equals("off")) {
                        if (!ci.getMaxconn().equals(""))
                            qos.addChild("maxconn", ci.getMaxconn(), "", 0);
                        qos.addChild("enforceconnections", "off", "", 0);
                    } else {
                        qos.addChild("maxconn", ci.getMaxconn(), "", 0);
                        qos.addChild("enforceconnections", ci.getCnx(), "", 0);
                    }

                    XmlNode newV = null;
                    // The old QOSPARAMS is removed first; SaveNodes copies only VARS and VS
                    // anyway, so both branches rebuild the class without it.
                    if (ids.hasNext()) {
                        classNode.removeChild((XmlNode) ids.next());
                        newV = SaveNodes(ci, classNode, serverRoot);
                    } else {
                        newV = SaveNodes(ci, classNode, serverRoot);
                    }
                    newV.addChild(qos);
                    // SaveNodes has already removed the old class, so adding newV leaves one class
                    // with this id.
                    serverRoot.addChild(newV);
                } else if (parameter.equals("unqos")) {
                    java.util.Iterator ids = classNode.iterate("QOSPARAMS");
                    if (ids.hasNext()) {
                        classNode.removeChild((XmlNode) ids.next());
                    }
                }
            }
        }
        return serverRoot;
    }

    /**
     * init runs before the fields are set, and all five cgi fields are replaced by the arguments.
     */
    public static XmlNode setCgiVars(String SROOT, String id, String user,
            String group, String chroot, String nice, String dir,
            HttpServletRequest request) throws javax.servlet.ServletException {
        ClassInfoBean ci = new ClassInfoBean();

        ci.init(SROOT, request, id);
        ci.user = user;
        ci.group = group;
        ci.chroot = chroot;
        ci.nice = nice;
        ci.dir = dir;
        return populateAndReturn(ci, "cgi");
    }

    /**
     * Only docroot is replaced.
     */
    public static XmlNode setDocroot(String SROOT, String id, String docroot,
            HttpServletRequest request) throws javax.servlet.ServletException {
        ClassInfoBean ci = new ClassInfoBean();

        ci.init(SROOT, request, id);
        ci.docRoot = docroot;
        return populateAndReturn(ci, "docroot");
    }

    /**
     * init does not read QoS values, so all four must be passed.
     */
    public static XmlNode setQosParams(String SROOT, String id, String bps,
            String bw, String maxconn, String cnx, HttpServletRequest request)
            throws javax.servlet.ServletException {

        ClassInfoBean ci = new ClassInfoBean();
        ci.init(SROOT, request, id);

        ci.bps = bps;
        ci.bw = bw;
        ci.maxconn = maxconn;
        ci.cnx = cnx;

        return populateAndReturn(ci, "qos");
    }

    /**
     * Removes the whole VARS node of the class, docroot included.
     */
    public static XmlNode unsetCgiVars(String SROOT, String id,
            HttpServletRequest request) throws javax.servlet.ServletException {
        ClassInfoBean ci = new ClassInfoBean();

        ci.init(SROOT, request, id);
        return populateAndReturn(ci, "uncgi");
    }

    public static XmlNode unsetQosParams(String SROOT, String id,
            HttpServletRequest request) throws javax.servlet.ServletException {
        ClassInfoBean ci = new ClassInfoBean();
        ci.init(SROOT, request, id);
        return populateAndReturn(ci, "unqos");
    }
}
