/*
 * Builds listen-socket and virtual-server lists for the admin pages from the server configuration
 * tree. The request-based init loads the tree and fills the listen-socket arrays and the default
 * virtual-server vector, while the XmlNode overload only sets the tree. The getAllVS variants and
 * getAllVSUsingLS walk the tree on each call, and each list they return through
 * getStringArrayFromVector comes back sorted.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class VSBean implements AdminConstants {
    /**
     * The configuration that this bean's init stored; the virtual-server lists read it.
     */
    private XmlNode root = null;
    private String[] lsList = null;
    private String[] ipList = null;
    private String[] portList = null;
    private String[] covsList = null;
    private String[] secList = null;
    private Vector defaultvs = null;

    /**
     * Loads each listed socket with LSInfoBean and scans its connection ids. The break leaves only
     * the inner loop, so when several sockets hold the id the last one in ls_ids is returned; ""
     * means none held it.
     */
    public static String belongsToLS(String connection_id, 
				     String config, 
				     HttpServletRequest request,
				     String[] ls_ids)
	throws ServletException {

	String result = "";
	for (int i = 0; i < ls_ids.length; i++) {
	    LSInfoBean ls = new LSInfoBean();
	    ls.init(config, request, ls_ids[i]);
	    String[] connection = ls.getConnection();
	    for (int j = 0; j < connection.length; j++) {
		if (connection[j].equals(connection_id)) {
		    result = ls_ids[i];
		    break;
		}
	    }  
	}

	return result;
    }

    /**
     * Returns the defaults gathered by the request-based init, sorted and with duplicates kept;
     * that init must have run first.
     */
    public String[] getAllDefaultVS() {
	return getStringArrayFromVector(defaultvs);
    }

    public String[] getAllVS() {
	XmlNode server = root.findConfig("SERVER");
	Vector v = new Vector();
	Iterator vscs = server.iterate("VSCLASS");
	while (vscs.hasNext()) {
	    XmlNode vsc = (XmlNode) vscs.next();
	    Iterator vss = vsc.iterate("VS");
	    while (vss.hasNext()) {
		XmlNode vs = (XmlNode) vss.next();
		v.add(vs.getString("id","null").trim());
	    }
	}

	return getStringArrayFromVector(v);
    }

    /**
     * Only the first VSCLASS whose id equals class_id is read, and an unknown id yields an empty
     * array.
     */
    public String[] getAllVS(String class_id) {
	XmlNode server = root.findConfig("SERVER");
	Vector v = new Vector();
	Iterator vscs = server.iterate("VSCLASS");
	while (vscs.hasNext()) {
	    XmlNode vsc = (XmlNode) vscs.next();
	    if (vsc.getString("id", null).equals(class_id)) {
		Iterator vss = vsc.iterate("VS");
		while (vss.hasNext()) {
		    XmlNode vs = (XmlNode) vss.next();
		    v.add(vs.getString("id",null).trim());
		}
		break;
	    }
	}

	return getStringArrayFromVector(v);
    }

    /**
     * Resolves the socket's connection groups against the already loaded root instead of reloading
     * through the request.
     */
    public String[] getAllVSUsingLS(String ls_id, String config) 
	throws ServletException {

	XmlNode server = root.findConfig("SERVER");
	Iterator vscs = server.iterate("VSCLASS");
	Vector v = new Vector();
	String[] groups = null;
	LSInfoBean ls = new LSInfoBean();
	ls.init(config, root, ls_id);
	groups =  ls.getConnection();
	while (vscs.hasNext()) {
	    XmlNode vsc = (XmlNode) vscs.next();
	    Iterator vss = vsc.iterate("VS");
	    while (vss.hasNext()) {
		XmlNode vs = (XmlNode) vss.next();
		String vs_id = vs.getString("id","null").trim();

		String connection =  vs.getString("connections", null);

		// A VS is added once when one of the comma-separated ids in its connections is one of
		// the socket's connection groups.
		for (int j = 0; j < groups.length; j++) {
		    // Wrapping both sides in commas matches whole ids only. With connections "g1,g2",
		    // group "g2" finds ",g2," in ",g1,g2,", but group "g" does not match; a space, as in
		    // "g1, g2", also stops "g2" from matching.
		    if (connection != null 
			&& ("," + connection + ",").indexOf("," + groups[j] + ",") != -1) {
			v.add(vs_id);
			break;
		    }
		}
	    }
	}
			
	return getStringArrayFromVector(v);
    }

    public String[] getAllVSUsingLS(String ls_id, 
					   String config, 
					   HttpServletRequest request)
	throws ServletException {

	XmlNode server = root.findConfig("SERVER");
	Iterator vscs = server.iterate("VSCLASS");
	Vector v = new Vector();
	String[] groups = null;
	LSInfoBean ls = new LSInfoBean();
	ls.init(config, request, ls_id);
	groups =  ls.getConnection();
	while (vscs.hasNext()) {
	    XmlNode vsc = (XmlNode) vscs.next();
	    Iterator vss = vsc.iterate("VS");
	    while (vss.hasNext()) {
		XmlNode vs = (XmlNode) vss.next();
		String vs_id = vs.getString("id","null").trim();

		String connection =  vs.getString("connections", null);

		for (int j = 0; j < groups.length; j++) {
		    if (connection != null 
			&& ("," + connection + ",").indexOf("," + groups[j] + ",") != -1) {
			v.add(vs_id);
			break;
		    }
		}
	    }
	}
			
	return getStringArrayFromVector(v);
    }

    public String[] getIps() {
	return ipList;
    }

    public String[] getListenSockets() {
	return lsList;
    }

    public String[] getPorts() {
	return portList;
    }

    public String[] getSecureLSList() {
	return secList;
    }

    /**
     * Each element must be a String or the cast throws ClassCastException. The copy is sorted
     * ascending by String.compareTo, so "vs10" comes before "vs2".
     */
    public static String[] getStringArrayFromVector(Vector list) {
	Object[] temp = list.toArray();
	String[] ret = new String[temp.length];
	for (int i =0; i < temp.length; i++)
	    ret[i] = (String)temp[i];
	VSBean.sort(ret);
	return ret;
    }

    /**
     * Sets the root without calling initialize, so the list getters keep their previous
     * values.
     */
    public void init(String config_name, XmlNode config) {
	root = config;
    }

    public void init(String config_name,
		     HttpServletRequest request)
	throws ServletException {


	try {
	    root = AdminConfig.getInstance(config_name, request);
	} catch(Throwable t) {
	    throw new ServletException(t.toString());
	}
		
	initialize();
    }

    /**
     * Needs root set. It counts the LS children, then refills the arrays with a new iterator, so
     * lsList[i], ipList[i] and portList[i] describe the same socket, with absent attributes stored
     * as "null".
     */
    private void initialize() {

	int index = 0;
	XmlNode server = root.findConfig("SERVER");
	Iterator i = server.iterate("LS");
	while (i.hasNext()) {
	    i.next();
	    index++;
	}
		
	lsList = new String[index];
	ipList = new String[index];
	portList = new String[index];
		
	Vector secure = new Vector();
	index =0;
		
	defaultvs = new Vector();
		
	i = server.iterate("LS");		
	while (i.hasNext()) {
	    XmlNode listen_socket = (XmlNode) i.next();
	    String lsid = listen_socket.getString("id", "null");
	    lsList[index] = lsid;
	    ipList[index] = listen_socket.getString("ip", "null");
	    portList[index++] = listen_socket.getString("port", "null");
	    // Only an exact, case-sensitive "on" marks a socket secure, and secList keeps document
	    // order without sorting.
	    if(listen_socket.getString("security", "null").equals("on"))
		secure.add(lsid);
			
	    Iterator ii = listen_socket.iterate("CONNECTIONGROUP");
	    while (ii.hasNext()) {
		XmlNode elem = (XmlNode) ii.next();
		// Each connection group with a defaultvs contributes one entry.
		if (elem.getString("defaultvs", null) != null)
		    defaultvs.add(elem.getString("defaultvs", null));
	    }
	}
		
	Object[] temp = secure.toArray();
	secList = new String[temp.length];
	for ( int j = 0; j < temp.length; j++) {
	    secList[j] = temp[j].toString();
	}
    }

    /**
     * Returns the option attribute "SELECTED" when the values are equal and "" otherwise;
     * configValue must not be null.
     */
    public String isSelected (String configValue, String paramValue) {
	String test = "";
	if (configValue.equals(paramValue))
	    test = "SELECTED";
	return test;
    }
	
    public static void sort(String[] myArray) { 
	sort(myArray, null, 0, myArray.length - 1, true); 
    }
	    
    /**
     * Recursive quicksort over myArray[lowerIndex..upperIndex] with the middle element as pivot.
     * When ascending is false the comparisons are reversed, and each swap is repeated in
     * tagAlongArray so a parallel array stays aligned.
     */
    public static void sort(String[] myArray, 
			    String[] tagAlongArray, 
			    int lowerIndex, 
			    int upperIndex, 
			    boolean ascending) {

        // This guard checks the whole array, not the range; a one-element range still ends because
        // neither recursive condition holds.
        if (myArray == null || myArray.length < 2)	
            return;

	int lIndex = lowerIndex;
	int uIndex = upperIndex;
	String midValue = null;
	String tempValue = null;

        midValue = myArray[(lIndex + uIndex)/2];
	do {
	    if (ascending) {
		while(lIndex < upperIndex && 
		      midValue.compareTo(myArray[lIndex]) > 0)
		    lIndex++;
		while(uIndex > lowerIndex && 
		      midValue.compareTo(myArray[uIndex]) < 0)
		    uIndex--;
	    } else {
		while(lIndex < upperIndex && 
		      midValue.compareTo(myArray[lIndex]) < 0)
		    lIndex++;
		while(uIndex > lowerIndex && 
		      midValue.compareTo(myArray[uIndex]) > 0)
		    uIndex--;
	    }
	    // Trace for {"c","a","b"}: with pivot "a", uIndex stops at 1 and the swap gives
	    // {"a","c","b"}. The indices then cross, and only range 1..2 recurses, producing
	    // {"a","b","c"}.
	    if(lIndex < uIndex) {
		tempValue = myArray[lIndex];
		myArray[lIndex] = myArray[uIndex];
		myArray[uIndex] = tempValue;
		if(tagAlongArray != null) {
		    tempValue = tagAlongArray[lIndex];
		    tagAlongArray[lIndex] = tagAlongArray[uIndex];
		    tagAlongArray[uIndex] = tempValue;
		}
	    }
	    if(lIndex <= uIndex) {
		lIndex++;
		uIndex--;
	    }
        } while(lIndex <= uIndex);

        if(lowerIndex < uIndex) 
            sort(myArray, tagAlongArray, lowerIndex, uIndex, ascending);
        if(lIndex < upperIndex) 	    
            sort(myArray, tagAlongArray, lIndex, upperIndex, ascending);
    }

    /**
     * Splits on the space character only, so "a  b" gives {"a","b"} but tabs stay inside tokens;
     * an empty string gives a zero-length array.
     */
    public static String[] tokenizeArr(String hostnames){
	StringTokenizer tokens = new StringTokenizer(hostnames, " ");
	int ii = 0;
	String[] temp = new String[tokens.countTokens()];
	while (tokens.hasMoreTokens()) 
	    temp[ii++] = tokens.nextToken();
	return temp;
    }
}
