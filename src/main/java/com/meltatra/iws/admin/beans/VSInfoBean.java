/*
 * Reads and edits the part of the server configuration tree that describes one virtual server, a
 * VS node inside a VSCLASS under SERVER. init loads the tree through AdminConfig, and restInit
 * copies the matching VS's attributes, its first VARS child and the server-wide log defaults into
 * the bean's fields. Each static setter or unsetter builds a fresh bean, overwrites the fields it
 * changes and passes an action name to populateAndReturn. populateAndReturn finds the same VS
 * again, rewrites it in the tree and returns the SERVER node. AddChild and SaveNodes keep VARS,
 * USERDB and QOSPARAMS children after the scalar settings, in that order, whenever a VS is
 * rebuilt.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
code for the java bean which takes the attributes/properties for a given virtual server,
edits the required fields, and populates the info on the server.xml.
 */
public class VSInfoBean implements AdminConstants {
    /**
     * Configuration tree loaded by init through AdminConfig.getInstance; populateAndReturn edits
     * this tree in place, so every static entry point works on whatever tree that call returns.
     */
    private XmlNode root = null;
    /**
     * Set only when restInit finds a VS with a matching id; it keeps the id as passed in,
     * untrimmed, and populateAndReturn trims both sides before comparing.
     */
    private String vsId = "";
    /**
     * Raw comma-separated value of the VS's connections attribute, or "" when absent; it stays
     * null if restInit finds no matching VS.
     */
    private String lsid = null;
    private String errorlog = null;
    /**
     * lsid split by tokenizeArr; getURL uses only the first entry.
     */
    private String[] lsIds = null;
    private String[] allVS = null;
        /**
         * aclid split on commas, or a one-element array holding "" when the VS has no aclids
         * value.
         */
        private String[] aclids = null;
        private String aclid = null;
    private String mime = "";
    private String ip  = "";
    private String classname = null;
    /**
     * Defaults to "on" when the VS has no state attribute; SaveNodes writes state back only when
     * it differs from "on", so "on" is never stored explicitly.
     */
    private String state = null;
    /**
     * Comma-separated host list; when it is non-empty, getURL takes its first entry instead of the
     * connection group's server name.
     */
    private String urlhosts = null;
    /**
     * The server-wide logs that this bean's restInit read; the default checks in
     * populateAndReturn compare against them.
     */
    private String server_access_log = "";
    private String server_error_log  = "";
    /**
     * Starts as the server-wide access log and is replaced by the VS's own VARS accesslog when
     * there is one; the "access" and "unaccess" actions compare it with server_access_log.
     */
    private String accesslog = "";
    /**
     * Both web-app fields hold the literal string "null" when the VS has a VARS child without the
     * matching entry, and "" when it has no VARS child at all.
     */
    private String webAppFileName = "";
    private String webAppEnabling = "";
    private String docRoot = "";
        /**
         * Inputs for the "userdb" action; basedn is written only when non-empty, while userdbid
         * and database are always written.
         */
        private String basedn="";
        private String userdbid="";
        private String database="";

        /**
         * CGI settings read from the VS's VARS child; in the "cgi" action each empty one is left
         * out of the rebuilt VARS node, which removes that setting.
         */
        private String user = "";
        private String group = "";
        private String chroot = "";
        private String nice = "";
        private String dir = "";

        /**
         * QOS inputs: bps pairs with bw and maxconn pairs with cnx; each pair is written only when
         * its number is non-empty and its switch is not "off".
         */
        private String bps = "";
        private String bw = "";
        private String maxconn = "";
        private String cnx = "";

        /**
         * Moves the VS's VARS, USERDB and QOSPARAMS children to the end of its child list in that
         * order, so they follow the scalar settings. Each kind is first removed, keeping clones,
         * and then re-added; the outer while loops repeat until findConfig reports none left. One
         * VARS clone is held, every USERDB clone returns in its original order, and only the
         * QOSPARAMS that findConfig returns is taken.
         */
        private static void AddChild(XmlNode value) {
                XmlNode vars = null;
                XmlNode qos = null;
                Vector users = null;
                while (value.findConfig("VARS") != null) {
                        Iterator i = value.iterate("VARS");
                        while (i.hasNext()) {
                                XmlNode vx = (XmlNode)i.next();
                                vars = (XmlNode)vx.clone();
                                value.removeChild(vx);
                        }
                }
                while (value.findConfig("USERDB") != null) {
                        Iterator i = value.iterate("USERDB");
                        while (i.hasNext()) {
                                XmlNode vx = (XmlNode)i.next();
                                if (users == null)
                                        users = new Vector();
                                users.add(vx.clone());
                                value.removeChild(vx);
                        }
                }
                XmlNode vx = value.findConfig("QOSPARAMS");
                if (vx != null) {
                        qos = (XmlNode)vx.clone();
                        value.removeChild(vx);
                }

                if (vars != null) value.addChild(vars);
                if (users != null) {
                        // Converting to an array before re-adding keeps the USERDB children in the
                        // order they were removed.
                        XmlNode[] usersx = getNodeArrayFromVector(users);
                        for (int i = 0;i < usersx.length;i++)
                                value.addChild(usersx[i]);
                }
                if (qos != null) value.addChild(qos);
                if (users != null) users.clear();
        }
        /**
         * Reorders like the one-argument AddChild, but new_node takes the place of its kind when
         * my_name names it: "vars" with a VARS node, "user" with a USERDB node, "qos" with a
         * QOSPARAMS node. A USERDB whose id equals new_node's id is dropped, and its certmaps
         * value is carried over to new_node, so editing a user database keeps its certificate
         * mappings. Example: USERDBs a and b and a new node b give the order VARS, new b with the
         * old b's certmaps, a, QOSPARAMS.
         */
        private static void AddChild(XmlNode value, XmlNode new_node, String my_name) {
                XmlNode vars = null;
                XmlNode qos = null;
                Vector users = null;
                String certs = null;
                while (value.findConfig("VARS") != null) {
                        Iterator i = value.iterate("VARS");
                        while (i.hasNext()) {
                                XmlNode vx = (XmlNode)i.next();
                                vars = (XmlNode)vx.clone();
                                value.removeChild(vx);
                        }
                }
                while (value.findConfig("USERDB") != null) {
                        Iterator i = value.iterate("USERDB");
                        while (i.hasNext()) {
                                XmlNode vx = (XmlNode)i.next();
                                if (users == null) users = new Vector();
                                if (!new_node.getString("id","").equals(vx.getString("id","")))
                                        users.add(vx.clone());
                                else
                                        certs = vx.getString("certmaps",null);
                                value.removeChild(vx);
                        }
                }
                XmlNode vx = value.findConfig("QOSPARAMS");
                if (vx != null) {
                        qos = (XmlNode)vx.clone();
                        value.removeChild(vx);
                }

                /* vars */
                if (my_name.equals("vars") && new_node.getName().equals("VARS"))
                        value.addChild(new_node);
                else
                        if (vars != null) value.addChild(vars);

                /* userdb */
                if (my_name.equals("user") && new_node.getName().equals("USERDB")) {
                        // certmaps is attached before the new node is inserted, so the replacement
                        // keeps the old entry's mapping.
                        if (certs != null) {
                                new_node.addChild("certmaps", certs, "", 0);
                        }
                        // The edited USERDB goes ahead of the untouched ones.
                        value.addChild(new_node);
                        if (users != null) {
                                XmlNode[] usersx = getNodeArrayFromVector(users);
                                for (int i = 0;i < usersx.length;i++)
                                        value.addChild(usersx[i]);
                        }
                } else {
                        if (users != null) {
                                XmlNode[] usersx = getNodeArrayFromVector(users);
                                for (int i = 0;i < usersx.length;i++)
                                        value.addChild(usersx[i]);
                        }
                }

                /* qos */
                if (my_name.equals("qos") && new_node.getName().equals("QOSPARAMS"))
                        value.addChild(new_node);
                else
                        if (qos != null) value.addChild(qos);
                if (users != null) users.clear();
        }
        /**
         * Builds a replacement VS node for the scalar actions acl, error, state, mime, ls and
         * unerror. It copies the old VS's other children by name and value, appends the setting
         * named by my_array[0] from vsdata only if it differs from its default, and then
         * re-attaches the old VARS, USERDB and QOSPARAMS nodes. Example: for {"state"} with state
         * "on", no state child is written, so the VS falls back to "on".
         */
        private static XmlNode SaveNodes(VSInfoBean vsdata,
                                         XmlNode value,XmlNode root, String[] my_array) {
                XmlNode x_node = new XmlNode(root,"VS","","",0);
                SaveNodes(value, x_node, my_array);
                if (my_array[0].equals("state") && !vsdata.getState().equals("on"))
                        x_node.addChild("state",vsdata.getState(),"",0);
                if (my_array[0].equals("mime") && !vsdata.getMime().equals(""))
                        x_node.addChild("mime",vsdata.getMime(),"",0);
                if (my_array[0].equals("aclids") && !vsdata.getAclid().equals(""))
                        x_node.addChild("aclids",vsdata.getAclid(),"",0);
                if (my_array[0].equals("connections") && !vsdata.getLsId().equals(""))
                        x_node.addChild("connections",vsdata.getLsId(),"",0);
                if (my_array[0].equals("errorlog")) {
                        String elog = vsdata.getErrorlog();
                        // errorlog is stored only when it is non-empty and differs from the
                        // server-wide log, so setting it to the server log removes the VS-level
                        // entry.
                        if (!elog.equals(vsdata.server_error_log) && !elog.equals(""))
                                x_node.addChild("errorlog",vsdata.getErrorlog(),"",0);
                }

                // These are the old node objects, not clones, appended after the scalar children
                // so that VARS, USERDB and QOSPARAMS stay last.
                XmlNode vars = value.findConfig("VARS");
                XmlNode qos  = value.findConfig("QOSPARAMS");

                Iterator users = value.iterate("USERDB");
                Vector userdbs = new Vector();
                while (users.hasNext()) userdbs.add(users.next());

                XmlNode[] usersx = getNodeArrayFromVector(userdbs);
                if (vars != null) x_node.addChild(vars);
                for (int i = 0;i < usersx.length;i++)
                        x_node.addChild(usersx[i]);
                if (qos != null) x_node.addChild(qos);
                return x_node;
        }

        /**
         * Copies into holding, by name and value only, each child of newvalue whose name is not in
         * my_array, and returns how many such children were found. count starts at my_array.length
         * and drops once for each entry that differs from the child's name, so it reaches 0 only
         * when no entry matches. Example: with {"docroot"} and children docroot and user, docroot
         * leaves count at 1 and is skipped, user brings it to 0 and is copied, and the result is
         * 1. newvalue needs at least one child, since the first is read with next() before any
         * hasNext() check.
         */
        public static int SaveNodes(XmlNode newvalue, XmlNode holding, String[] my_array) {
                int matched_count = 0;
                Iterator head = newvalue.iterate();
                int count = my_array.length;
                XmlNode temp = (XmlNode)head.next();
                for (int i = 0; i < my_array.length; i++)
                        if (!temp.getName().equals(my_array[i])) count--;
                if (count == 0) {
                        matched_count++;
                        holding.addChild(temp.getName(),temp.getValue(),"",0);
                }
                while (head.hasNext()) {
                        count = my_array.length;
                        temp = (XmlNode)head.next();
                        for (int i = 0; i < my_array.length; i++)
                                if (!temp.getName().equals(my_array[i]))
                                        count--;

                        if (count == 0) {
                                matched_count++;
                                // From the second child on, VARS, USERDB and QOSPARAMS children
                                // count toward the result but are not copied; the VS-level
                                // SaveNodes appends those nodes itself.
                                if (!temp.getName().equals("USERDB") && !temp.getName().equals("VARS")
                                    && !temp.getName().equals("QOSPARAMS"))
                                        holding.addChild(temp.getName(),temp.getValue(),"",0);
                        }
                }
                return matched_count;
        }
    /**
     * Returns the id of the VSCLASS that holds a VS whose trimmed id equals the trimmed vs, or ""
     * when none does; a VSCLASS without an id yields the string "null". Any failure loading the
     * configuration is rethrown as a ServletException carrying only the original's toString text.
     */
    public static String belongsTo(String sroot, String vs, HttpServletRequest request)
        throws ServletException {
        XmlNode new_root = null; String classname = "",temp = "";
        try {
                new_root = AdminConfig.getInstance(sroot,request);
        } catch (Throwable x) {
            throw new ServletException(x.toString());
        }
                Iterator top_properties =
                        new_root.findConfig("SERVER").iterate("VSCLASS");
                while (top_properties.hasNext()) {
                        XmlNode value = (XmlNode)top_properties.next();
                        classname = value.getString("id","null");
                        Iterator vss = value.iterate("VS");
                        while (vss.hasNext()) {
                                temp = (((XmlNode)vss.next()).getString("id","null")).trim();
                                if (temp.equals(vs.trim()))
                                         return classname;
                        }
                }
                return "";
        }
        /**
         * Reports whether any VSCLASS child of value holds a VS whose id is exactly vs_id, so
         * value is expected to be the SERVER node. Unlike belongsTo and populateAndReturn, ids are
         * compared without trimming, so " vs1" does not match "vs1".
         */
        public static boolean checkExists(XmlNode value,String vs_id) {
                boolean exists = false;
                Iterator properties = value.iterate();
                while (properties.hasNext()) {
                        XmlNode vsclasses = (XmlNode)properties.next();
                        if (vsclasses.getName().equals("VSCLASS")) {
                                Iterator vsclass_props = vsclasses.iterate();
                                while (vsclass_props.hasNext()) {
                                        XmlNode vs = (XmlNode)vsclass_props.next();
                                        if (vs.getName().equals("VS") &&
                                        vs.getString("id","null").equals(vs_id)) return true;
                                }
                        }
                }
                return exists;
        }


    /**
     * The "nouserdb" action removes the VS's first USERDB child and moves the remaining special
     * children to the end.
     */
    public static XmlNode disableAcl(String sroot,String vs, HttpServletRequest request)
        throws ServletException {
        VSInfoBean vedit = new VSInfoBean();
        vedit.init(sroot,request,vs,true);
        return populateAndReturn(vedit,"nouserdb");
    }

    /**
     * Replaces the USERDB whose id is my_userdbid, keeping its certmaps, or adds a new one;
     * my_basedn is left out when it is empty.
     */
    public static XmlNode enableAcl(String sroot,String vs_id,String my_userdbid,String my_basedn,String my_database, HttpServletRequest request)
        throws ServletException {
        VSInfoBean vedit = new VSInfoBean();
        vedit.init(sroot,request,vs_id,true);
        vedit.userdbid = my_userdbid;
        vedit.basedn   = my_basedn;
        vedit.database = my_database;
                return populateAndReturn(vedit,"userdb");
    }

    public static XmlNode formNode(HttpServletRequest request, Hashtable mainObj)
        throws ServletException {
        VSInfoBean vedit = new VSInfoBean();
        // mainObj supplies the VS id, its new comma-separated ACL ids and, below, the server root
        // under "SROOT"; an empty aclids value removes the VS's aclids attribute.
        String vs_id = mainObj.get("id").toString(), aclvalue = mainObj.get("aclids").toString();
                vedit.init(mainObj.get("SROOT").toString(),request,vs_id);
        vedit.aclid   = aclvalue;
                return populateAndReturn(vedit,"acl");
    }

        public static XmlNode formNodeLS(Hashtable mainObj, HttpServletRequest request)
        throws ServletException {
        VSInfoBean vedit = new VSInfoBean();
        // The "connections" entry becomes the VS's new listen-socket list; an empty value removes
        // the attribute.
        String vs_id = mainObj.get("id").toString(), connect = mainObj.get("connections").toString();
                vedit.init(mainObj.get("SROOT").toString(),request,vs_id);
        vedit.lsid   = connect;
                return populateAndReturn(vedit,"ls");
        }

    /** makes the actual changes to the server.xml file part corres to the vs id
     * obj file name and status
     **/
        public static XmlNode formWebApps(String sroot,String vs_id,String obj_name,String status, HttpServletRequest request)
        throws ServletException {
        VSInfoBean vedit = new VSInfoBean();
        vedit.init(sroot,request,vs_id,true);
        vedit.webAppFileName = obj_name;
        vedit.webAppEnabling = status;
        // The webapps action puts both entries first in a fresh VARS node, copies the other
        // existing VARS entries after them and swaps that node in for the old VARS.
        return populateAndReturn(vedit,"webapps");
    }

    //simple getters
    public String getAccesslog() { return accesslog; }
    public String getAclid() { return aclid; }
    public String[] getAclids() { return aclids; }
        public String[] getAllVS() { return allVS; }
    public String getBasedn() { return basedn; }
    public String getBps() { return bps; }
    public String getBw() { return bw; }
        public String getChroot() { return chroot; }
    public String getClassname() { return classname; }
       // here c is for connections
    public String getCnx() { return cnx; }
        public String getDatabase() { return database; }
        public String getDir() { return dir; }
    public String getDocroot() { return docRoot; }// gets the doc root
    public String getErrorlog() { return errorlog; }
    public String getFileName() { return webAppFileName; }// details about the web apps
    public String getGroup() { return group; }
    public String getHosts() { return urlhosts; }
    public String getId() { return vsId; }
    public String getLsId() { return lsid; }// just the stored value
    public String[] getLsIds() { return lsIds; }// this is for parsed listen socket ids
    public String getMaxconn() { return maxconn; }
    public String getMime() { return mime; }
    public String getNice() { return nice; }
    /**
     * Copies the Vector's elements into an XmlNode array and then empties the Vector, so the
     * caller's Vector holds nothing afterwards; a non-XmlNode element throws ClassCastException.
     */
    public static XmlNode[] getNodeArrayFromVector(Vector userdbs) {
        Object[] users = userdbs.toArray();
        XmlNode[] usersx = new XmlNode[users.length];
        for (int i = 0;i < users.length;i++)
            usersx[i] = (XmlNode)users[i];
        userdbs.clear();
        return usersx;
    }
    public String getServerAccessLog() { return server_access_log; }
    public String getServerErrorLog() { return server_error_log; }
        public String getState() { return state; }

    public String getURL(String sroot, HttpServletRequest request,String[] allVS)
    {
        String retVal = "",prot = "";
        if (lsid.equals("")) return "http://";
        LSInfoBean lsInfo = new LSInfoBean();
        ConnectionGroupBean connGroup = new ConnectionGroupBean();
        try {
            // belongsToLS maps the first connection id to the listen-socket id that both
            // LSInfoBean and ConnectionGroupBean are loaded with.
            String lsIdx = VSBean.belongsToLS(lsIds[0],sroot,request,allVS);
            lsInfo.init(sroot,request,lsIdx);
            connGroup.init(sroot,request,lsIdx,lsIds[0]);
        } catch (Exception e) {return "";}
        // Any status other than exactly "off" selects https.
        String security = lsInfo.getSecurityStatus();
        String port = lsInfo.getPortNumber();
        String servername = connGroup.getServername();
        // security of the LS to which the VS is associated decides the protocol
        if (security.equals("off"))
            prot = "http://";
        else
            prot = "https://";
        // read from the url hosts rather than the servernames
        if (!urlhosts.equals(""))
            retVal = prot+tokenizeArr(urlhosts)[0]+":"+port;
        else
            retVal = prot+servername+":"+port;

        return retVal;
    }
    public String getUser() { return user; }
    public String getUserdbid() { return userdbid; }
    public String getWebAppsEnabling() { return webAppEnabling; }

    public void init(String sroot,HttpServletRequest request) throws ServletException {
        // The VS id comes from the request's id parameter.
        init(sroot,request,request.getParameter("id"));
    }
    public void init(String sroot,HttpServletRequest request,String vs) throws ServletException {
        init(sroot,request,vs,false);
    }
    /**
     * Every failure from loading the tree or reading the VS, checked or not, surfaces as a
     * ServletException with the original's toString text; all is passed on to restInit as siphon.
     */
    public void init(String sroot,HttpServletRequest request,String vs,boolean all) throws ServletException {
        try {
            this.root = AdminConfig.getInstance(sroot,request);
            restInit(sroot,request,vs,all);
        } catch (Throwable x) {
            throw new ServletException(x.toString());
        }
    }
        /*
     *This function performs the following:
     *The tree is traversed till the VS with the given VS ID is found
     *Now the required changes are done to this part of the XML tree
     *Now this part and the rest of the XML tree are arranged in the same order as given in the
     *configuration file and returned
     */
        public static XmlNode populateAndReturn(VSInfoBean vsdata) {
                // No branch of the two-argument form handles "security", so this only locates the
                // VS and returns the SERVER node without changing it.
                return populateAndReturn(vsdata,"security");
        }
    /**
     * Applies action to the VS whose trimmed id equals vsdata.vsId and returns the SERVER node of
     * vsdata.root, which it edits in place. The webapps, docroot, access and cgi actions and their
     * undo forms rebuild the VS's VARS child. acl, error, state, mime, ls and unerror replace the
     * whole VS node at the end of its VSCLASS. userdb, nouserdb, qos and noqos edit USERDB or
     * QOSPARAMS, and an unknown action or an unmatched id leaves the tree unchanged.
     */
    public static XmlNode populateAndReturn(VSInfoBean vsdata, String action) {
                XmlNode vs = null, vsclass = null,server = null;
                // stays false once a VS has been handled
                boolean no_matches = true;
                server = vsdata.root.findConfig("SERVER");
                Iterator top_properties = server.iterate("VSCLASS");
                while (top_properties.hasNext()) {
                        vsclass = (XmlNode)top_properties.next();
                        Iterator vss = vsclass.iterate("VS");
                        while (vss.hasNext()) {
                                vs = (XmlNode)vss.next();
                                if (vs.getString("id","null").trim().equals(vsdata.vsId.trim())) {
                                        if (action.equals("webapps")) {
                                                Iterator vars = vs.iterate("VARS");
                                                // The new VARS node starts with the two webapps
                                                // entries; only the first existing VARS child is
                                                // copied after them.
                                                XmlNode x_node = new XmlNode(vs,"VARS","","",0);
                                                x_node.addChild("webapps_file",vsdata.getFileName(),"",0);
                                                x_node.addChild("webapps_enable",vsdata.getWebAppsEnabling(),"",0);
                                                if (vars.hasNext())
                                                    SaveNodes((XmlNode)vars.next(),x_node,new String[]{"webapps_file","webapps_enable"});
                                                AddChild(vs,x_node,"vars");
                                        }
                                        else if (action.equals("docroot")) {
                                                Iterator vars = vs.iterate("VARS");
                                                XmlNode x_node = new XmlNode(vs,"VARS","","",0);
                                                x_node.addChild("docroot",vsdata.getDocroot(),"",0);
                                                if (vars.hasNext())
                                                    SaveNodes((XmlNode)vars.next(),x_node,new String[]{"docroot"});
                                                AddChild(vs,x_node,"vars");
                                        }
                                        else if (action.equals("userdb")) {
                                                // Built fresh each time, so an old USERDB with the
                                                // same id loses its other entries apart from
                                                // certmaps, which AddChild carries over.
                                                XmlNode x_node = new XmlNode(vs,"USERDB","","",0);
                                                x_node.addChild("id",vsdata.getUserdbid(),"",0);
                                                x_node.addChild("database",vsdata.getDatabase(),"",0);
                                                if (!vsdata.getBasedn().equals("")) {
                                                        x_node.addChild("basedn",vsdata.getBasedn(),"",0);
                                                }

                                                if (x_node != null) AddChild(vs,x_node,"user");
                                        }
                                        else if (action.equals("nouserdb")) {
                                                // Only the first USERDB is removed; any further
                                                // USERDB children stay and are moved to the end by
                                                // AddChild.
                                                Iterator vars = vs.iterate("USERDB");
                                                if (vars.hasNext())
                                                        vs.removeChild((XmlNode)vars.next());
                                                AddChild(vs);
                                        }
                                        else if (action.equals("unwebapps")) {
                                                Iterator vars = vs.iterate("VARS");
                                                int prop_nox = 0;
                                                XmlNode x_node = new XmlNode(vs,"VARS","","",0);
                                                if (vars.hasNext()) {
                                                    XmlNode temp = (XmlNode)vars.next();
                                                    // prop_nox counts the VARS entries that survive;
                                                    // when it is 0, for example when VARS held only the
                                                    // two webapps entries, no VARS child is re-added and
                                                    // the VS ends up without one.
                                                    prop_nox = SaveNodes(temp,x_node,new String[]{"webapps_enable","webapps_file"});
                                                    vs.removeChild(temp);
                                                }
                                                if (prop_nox != 0) vs.addChild(x_node);
                                                AddChild(vs);
                                        }
                                        else if (action.equals("undocroot")) {
                                                Iterator vars = vs.iterate("VARS");
                                                int prop_nox = 0;
                                                XmlNode x_node = new XmlNode(vs,"VARS","","",0);
                                                if (vars.hasNext()) {
                                                    XmlNode temp = (XmlNode)vars.next();
                                                    prop_nox = SaveNodes(temp,x_node,new String[]{"docroot"});
                                                    vs.removeChild(temp);
                                                }
                                                if (prop_nox != 0) vs.addChild(x_node);
                                                AddChild(vs);
                                        } else if (action.equals("acl")) {
                                                // The rebuilt VS is appended after the old one is
                                                // removed, so the VS moves to the end of its
                                                // VSCLASS's children.
                                                XmlNode x_node = SaveNodes(vsdata,vs,server,new String[]{"aclids"});
                                                vsclass.removeChild(vs);
                                                vsclass.addChild(x_node);
                                        } else if (action.equals("error")) {
                                                XmlNode x_node = SaveNodes(vsdata,vs,server,new String[]{"errorlog"});
                                                vsclass.removeChild(vs);
                                                vsclass.addChild(x_node);
                                        } else if (action.equals("state")) {
                                                XmlNode x_node = SaveNodes(vsdata,vs,server,new String[]{"state"});
                                                vsclass.removeChild(vs);
                                                vsclass.addChild(x_node);
                                        } else if (action.equals("mime")) {
                                                XmlNode x_node = SaveNodes(vsdata,vs,server,new String[]{"mime"});
                                                vsclass.removeChild(vs);
                                                vsclass.addChild(x_node);
                                        } else if (action.equals("access")) {
                                                Iterator vars = vs.iterate("VARS");
                                                XmlNode x_node = new XmlNode(vs,"VARS","","",0);
                                                String test_access = vsdata.getAccesslog();
                                                // When the requested access log is empty or equals
                                                // the server-wide log, nothing changes here, so an
                                                // existing VS-level accesslog stays in place.
                                                if (!test_access.equals(vsdata.server_access_log) && !test_access.equals("")) {
                                                    x_node.addChild("accesslog",vsdata.getAccesslog(),"",0);
                                                    if (vars.hasNext())
                                                        SaveNodes((XmlNode)vars.next(),x_node,new String[]{"accesslog"});
                                                    AddChild(vs,x_node,"vars");
                                                }
                                        } else if (action.equals("unaccess")) {
                                                Iterator vars = vs.iterate("VARS");
                                                int prop_nox = 0;
                                                XmlNode x_node = new XmlNode(vs,"VARS","","",0);
                                                // Skipped when the VS already uses the server-wide
                                                // access log; otherwise accesslog is dropped from
                                                // VARS, and VARS disappears if nothing else is left
                                                // in it.
                                                if (!vsdata.getAccesslog().equals(vsdata.server_access_log)) {
                                                    if (vars.hasNext()) {
                                                        XmlNode temp = (XmlNode)vars.next();
                                                        prop_nox = SaveNodes(temp,x_node,new String[]{"accesslog"});
                                                        vs.removeChild(temp);
                                                    }
                                                    if (prop_nox != 0) vs.addChild(x_node);
                                                    AddChild(vs);
                                                }
                                        } else if (action.equals("unerror")) {
                                                String[] my_array = new String[]{"errorlog"};
                                                // Setting errorlog to the server-wide value makes
                                                // SaveNodes leave errorlog out, so the VS falls back
                                                // to the server default.
                                                vsdata.errorlog = vsdata.server_error_log;
                                                XmlNode x_node = SaveNodes(vsdata,vs,server,my_array);
                                                vsclass.removeChild(vs);
                                                vsclass.addChild(x_node);
                                        } else if (action.equals("ls")) {
                                                XmlNode x_node = SaveNodes(vsdata,vs,server,new String[]{"connections"});
                                                vsclass.removeChild(vs);
                                                vsclass.addChild(x_node);
                                        } else if (action.equals("cgi")) {
                                                // Only non-empty CGI values go into the new VARS,
                                                // and SaveNodes skips all five names in the old
                                                // VARS, so an empty value removes that setting.
                                                XmlNode x_node = new XmlNode(vs,"VARS","","",0);
                                                if (!vsdata.getUser().equals("")) {
                                                        x_node.addChild("user",vsdata.getUser(),"",0); }
                                                if (!vsdata.getGroup().equals("")) {
                                                        x_node.addChild("group",vsdata.getGroup(),"",0); }
                                                if (!vsdata.getChroot().equals("")) {
                                                        x_node.addChild("chroot",vsdata.getChroot(),"",0); }
                                                if (!vsdata.getDir().equals("")) {
                                                        x_node.addChild("dir",vsdata.getDir(),"",0); }
                                                if (!vsdata.getNice().equals("")) {
                                                        x_node.addChild("nice",vsdata.getNice(),"",0); }
                                                Iterator vars = vs.iterate("VARS");
                                                if (vars.hasNext())
                                                SaveNodes((XmlNode)vars.next(),x_node,
                                                new String[]{"user","group","chroot","dir","nice"});
                                                AddChild(vs,x_node,"vars");
                                        } else if (action.equals("nocgi")) {
                                                XmlNode x_node;
                                                Iterator vars = vs.iterate("VARS");
                                                int prop_nox = 0;
                                                x_node = new XmlNode(vs,"VARS","","",0);
                                                if (vars.hasNext()) {
                                                    XmlNode temp = (XmlNode)vars.next();
                                                    prop_nox = SaveNodes(temp,x_node,new String[]{"user","group","chroot","dir","nice"});
                                                    vs.removeChild(temp);
                                                }
                                                if (prop_nox != 0) vs.addChild(x_node);
                                                AddChild(vs);
                                        } else if (action.equals("qos")) {
                                                int prop_nox = 0;
                                                XmlNode x_node = new XmlNode(vs,"QOSPARAMS","","",0);
                                                // Example: bps "1000", bw "on", maxconn "" and cnx
                                                // "on" write only maxbps and enforcebandwidth and
                                                // leave prop_nox at 1; when both pairs are skipped,
                                                // no QOSPARAMS remains, since the old one is removed
                                                // below.
                                                if (!vsdata.getBps().equals("") && !vsdata.getBw().equals("off")) {
                                                    x_node.addChild("maxbps",vsdata.getBps(),"",0);
                                                    x_node.addChild("enforcebandwidth",vsdata.getBw(),"",0);
                                                    prop_nox = prop_nox + 1;
                                                }

                                                if (!vsdata.getMaxconn().equals("") && !vsdata.getCnx().equals("off")) {
                                                    x_node.addChild("maxconn",vsdata.getMaxconn(),"",0);
                                                    x_node.addChild("enforceconnections",vsdata.getCnx(),"",0);
                                                    prop_nox = prop_nox + 1;
                                                }
                                                // The old QOSPARAMS is removed whether or not a new
                                                // one is added.
                                                Iterator u_params = vs.iterate("QOSPARAMS");
                                                if (u_params.hasNext())
                                                    vs.removeChild((XmlNode)u_params.next());

                                                if (prop_nox > 0) AddChild(vs,x_node,"qos");
                                        } else if (action.equals("noqos")) {
                                                Iterator u_params = vs.iterate("QOSPARAMS");
                                                if (u_params.hasNext())
                                                        vs.removeChild((XmlNode)u_params.next());
                                                AddChild(vs);
                                        }
                                // no_matches ends the outer loop, and breaking right after the
                                // edit keeps the vss iterator from being advanced after
                                // removeChild changed the list it walks.
                                no_matches = false;
                                break;
                                }
                                if (!no_matches) break;
                        }
            }
        return server;
    }
        public static XmlNode removeDocroot(String sroot,String vs, HttpServletRequest request) throws ServletException {
                VSInfoBean vedit = new VSInfoBean();
                vedit.init(sroot,request,vs,true);
                // The "undocroot" action removes docroot from VARS, so the next restInit falls
                // back to the docroot from DocRootBean.evaluateDocroot.
                return populateAndReturn(vedit,"undocroot");
        }
    /** initializes the instance of this bean class with the values
     */
    public void restInit(String sroot, HttpServletRequest request, String id) throws Exception {
        restInit(sroot,request,id,false);
    }
    /** reinitializes the instance of this bean class with the values
     */
    public void restInit(String sroot, HttpServletRequest request, String id,boolean siphon) throws Exception {
        // server level globals
        Iterator gvars  = root.findConfig("SERVER").iterate("VARS");

        // nothing happens basically if the same thing does not exist
        while (gvars.hasNext())
            server_access_log = ((XmlNode)gvars.next()).getString("accesslog","");

        MagObj magobj = new MagObj();magobj.init(sroot,request);// here we init the mag obj
        // server_error_log becomes the default for the VS's errorlog and decides whether SaveNodes
        // stores one.
        server_error_log    = magobj.get_mag_var("ErrorLog"); // here we get error log

        Iterator top_properties  = root.findConfig("SERVER").iterate("VSCLASS");

        // accesslog keeps the server-wide value unless the VS's VARS child has its own accesslog.
        accesslog = server_access_log;
        boolean no_matches = true;
        XmlNode x_vsclass = null, x_vs = null;
        // The search stops at the first VS, across all VSCLASS nodes, whose trimmed id equals the
        // trimmed id argument; if none matches, the VS fields keep their initial values, so lsid,
        // errorlog and state stay null.
        while (top_properties.hasNext() && no_matches) {
            x_vsclass = (XmlNode)top_properties.next();
            Iterator vsclass_props = x_vsclass.iterate("VS");
            while (vsclass_props.hasNext() && no_matches) {
            x_vs = (XmlNode)vsclass_props.next();
            if (x_vs.getString("id",null).trim().equals(id.trim())) {
                this.vsId = id;
                lsid   = x_vs.getString("connections","");
                lsIds  = tokenizeArr(lsid);
                                aclid  = x_vs.getString("aclids","");
                                if (aclid == null || aclid == "")
                                        aclids = new String[]{""};
                                else aclids = tokenizeArr(aclid);
                // A VS without its own errorlog reports the server's error log.
                errorlog = x_vs.getString("errorlog",server_error_log);
                state    = x_vs.getString("state","on");
                urlhosts = x_vs.getString("urlhosts","");
                mime     = x_vs.getString("mime","");
                // A VSCLASS without an id gives the string "null" as classname.
                classname = x_vsclass.getString("id","null");

                // docRoot is first derived from the class's document root; a docroot entry in the
                // VS's VARS overrides it below.
                String root_main = AdminConfig.getDocroot(sroot,classname,request);
                docRoot  = DocRootBean.evaluateDocroot(id,classname,root_main,this.root.findConfig("SERVER"));
                // Only the first VARS child is read; without one, the CGI, webapps and
                // docroot-override fields keep their defaults.
                Iterator vars = x_vs.iterate("VARS");
                if (vars.hasNext()) {
                    XmlNode y_vars = (XmlNode)vars.next();
                    webAppFileName   = y_vars.getString("webapps_file","null");
                    webAppEnabling   = y_vars.getString("webapps_enable","null");
                    docRoot  = y_vars.getString("docroot",docRoot);
                    user     = y_vars.getString("user","");
                    group    = y_vars.getString("group","");
                    chroot   = y_vars.getString("chroot","");
                    nice     = y_vars.getString("nice","");
                    dir      = y_vars.getString("dir","");
                    accesslog= y_vars.getString("accesslog",server_access_log);
                }
                no_matches = false;
            }
            }
        }
    }

    /**
     * The "cgi" action writes only the non-empty values, so passing "" for a parameter clears that
     * setting.
     */
    public static XmlNode setCgiVars(String sroot,String vs,String user, String group, String chroot, String nice, String dir, HttpServletRequest request) throws ServletException {
        VSInfoBean vedit = new VSInfoBean();
        vedit.init(sroot,request,vs,true);
        vedit.user = user;vedit.group = group;vedit.chroot = chroot;
        vedit.nice = nice;vedit.dir = dir;
        return populateAndReturn(vedit,"cgi");
    }

    public static XmlNode setDocroot(String sroot,String vs, String docroot, HttpServletRequest request)
        throws ServletException {
        VSInfoBean vedit = new VSInfoBean();
        vedit.init(sroot,request,vs,true);
        // The "docroot" action puts this value first in a rebuilt VARS node, ahead of the other
        // existing entries.
        vedit.docRoot = docroot;
        return populateAndReturn(vedit,"docroot");
    }
    /**
     * Runs "error" and then "access" on the same tree; the second pass finds the VS node rebuilt
     * by the first, so both edits stay, and the SERVER node from the second pass is returned.
     */
    public static XmlNode setLogs(String sroot, String vsId, String my_access,String my_error, HttpServletRequest request)
        throws ServletException {
        VSInfoBean vedit = new VSInfoBean();
        vedit.init(sroot,request,vsId,true);
        vedit.accesslog = my_access;
        vedit.errorlog=my_error;
        populateAndReturn(vedit,"error");
        return populateAndReturn(vedit,"access");
    }

    public static XmlNode setOnlyState(String sroot, String vs, String st, HttpServletRequest request)
        throws ServletException {
        VSInfoBean vedit = new VSInfoBean();
        vedit.init(sroot,request,vs,true);
        // The "state" action stores st unless it is "on", which instead removes the state
        // attribute.
        vedit.state = st;
        return populateAndReturn(vedit,"state");
    }
    public static XmlNode setQosParams(String sroot, String vs, String my_bps, String my_bw,
        String my_connections, String my_cnx, HttpServletRequest request) throws ServletException {
        VSInfoBean vedit = new VSInfoBean();
        vedit.init(sroot,request,vs,true);
        vedit.bps = my_bps;vedit.bw = my_bw;
        vedit.maxconn = my_connections;vedit.cnx = my_cnx;
        // The old QOSPARAMS is removed first, so values that are empty or switched "off" drop
        // their pair entirely.
        return populateAndReturn(vedit,"qos");
    }
        /**
         * Runs "mime" and then "state"; the second rebuild copies the mime child written by the
         * first, so both settings are kept.
         */
        public static XmlNode setState(String sroot,String vs, String st,String mime,
         HttpServletRequest request) throws ServletException {
                VSInfoBean vedit = new VSInfoBean();
                vedit.init(sroot,request,vs,true);
                vedit.state = st;
                vedit.mime = mime;
        populateAndReturn(vedit,"mime");
                return populateAndReturn(vedit,"state");
        }
    /**
     * Splits on commas, dropping empty tokens and not trimming: "a,,b" gives {"a","b"}, "a, b"
     * gives {"a"," b"} and "" gives an empty array.
     */
    public String[] tokenizeArr(String str1) {
        StringTokenizer t = new StringTokenizer(str1,",");
        int i=0;String st[] = new String[t.countTokens()];
        while (t.hasMoreTokens()) {
            st[i++]=t.nextToken();
        }
        return st;
    }
    public static XmlNode unsetCgiVars(String sroot,String vs, HttpServletRequest request) throws ServletException {
        VSInfoBean vedit = new VSInfoBean();
        vedit.init(sroot,request,vs,true);
        // The "nocgi" action removes user, group, chroot, dir and nice from VARS, and drops VARS
        // when nothing else is left in it.
        return populateAndReturn(vedit,"nocgi");
    }
        public static XmlNode unsetLogs(String sroot,String vs, HttpServletRequest request) throws ServletException {
                VSInfoBean vedit = new VSInfoBean();
                vedit.init(sroot,request,vs,true);
        // "unaccess" runs first, then "unerror" rebuilds the VS without errorlog, and the SERVER
        // node from the second pass is returned.
        populateAndReturn(vedit,"unaccess");
                return populateAndReturn(vedit,"unerror");
        }
    public static XmlNode unsetQosParams(String sroot, String vs, HttpServletRequest request)
        throws ServletException {
        VSInfoBean vedit = new VSInfoBean();
        vedit.init(sroot,request,vs,true);
        // The "noqos" action removes the first QOSPARAMS child and moves the remaining special
        // children to the end.
        return populateAndReturn(vedit,"noqos");
    }
        public static XmlNode unsetWebApps(String sroot,String vs, HttpServletRequest request) throws ServletException {
                VSInfoBean vedit = new VSInfoBean();
                vedit.init(sroot,request,vs,true);
                // The "unwebapps" action removes webapps_file and webapps_enable from VARS, and
                // drops VARS when nothing else is left in it.
                return populateAndReturn(vedit,"unwebapps");
        }
}
