/*
 * Loads the cluster.xml layout for one master admin server and rewrites configuration files for
 * its slave hosts. init must run first: it picks the MASTER entry matching the given host name and
 * admin port, fills the host-keyed tables (slave id, admin port, protocol, instance list) plus the
 * id-to-host table, and records the master's own instances. The getters and copy all read that
 * state. copy duplicates config files and passes each copy through processFile, which swaps $KEY
 * tokens for variables that VarInfoBean returns for the slave's id.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClusterInfoBean implements AdminConstants {

	// slave host name -> slave id
	private Hashtable idHash = new Hashtable();

	// slave host name -> instance list
	private Hashtable instanceHash = new Hashtable();

	private String masterHost = "";

	// space separated instances of the master host
	private String masterInstance = "";

	private int masterPort;

	private HttpServletRequest req = null;

	// slave id -> slave host name
	private Hashtable reverseIdHash = new Hashtable();

	private XmlNode root;

	private String sRoot = "";

	// slave host names
	private String[] servers;

	// hash elements
	private Hashtable portHash = new Hashtable();

	// hash elements
	private Hashtable protocolHash = new Hashtable();

	/**
	 * Set by init or by the three-argument returnError; the two-argument returnError writes
	 * through it, so one of those must have run first.
	 */
	private PrintWriter out = null;

	public ClusterInfoBean() {

	}

	/**
	 * Gathers the text after each "$", cuts each at its first double quote to get a key, and
	 * replaces "$key" with that key's table value. Example: line port="$PORT" with PORT mapped to
	 * 8080 gives the token PORT", then the key PORT, then port="8080".
	 */
	public String convertLine(String oLine, Hashtable table) {
		String nLine = oLine;

		StringTokenizer st = new StringTokenizer(nLine, "$", true);

		Vector keyTokens = new Vector();

		while (st.hasMoreElements()) {
			String val = (String) st.nextElement();
			// A trailing "$" with nothing after it yields no key.
			if (val.equals("$") && st.hasMoreElements()) {
				val = (String) st.nextElement();
				keyTokens.add(val);
			}
		}

		Enumeration keyTokenEnum = keyTokens.elements();

		while (keyTokenEnum.hasMoreElements()) {
			String keyToken = keyTokenEnum.nextElement().toString();

			StringTokenizer keyStTokenizer = new StringTokenizer(keyToken,
					"\"");
			// Splitting on the quote keeps only the name, so quoted attribute values end the key
			// at their closing quote.
			String key = keyStTokenizer.nextElement().toString();
			key = key.trim();

			// Keys missing from the table leave the line as it is, because substitute returns the
			// line unchanged for a null value.
			if (table.get(key) == null) {
				nLine = substitute(nLine, key, null);
			} else {
				nLine = substitute(nLine, key, table.get(key).toString());
			}
		}
		return nLine;

	}

	/**
	 * ident is a slave host name; it is mapped to that slave's id through the table filled by
	 * init. Any failure, including an unknown host, is rethrown as a ServletException.
	 */
	public void copy(String srcPath, String desPath, String[] fileNames,
			String ident) throws ServletException {

		try {

			for (int i = 0; i < fileNames.length; i++) {
				AdminConfig.createObjectFile(srcPath + "//" + fileNames[i],
						desPath + "//" + fileNames[i]);
				// Only the copy under desPath is rewritten; the source file keeps its $ tokens.
				processFile(new File(desPath, fileNames[i]), idHash.get(ident)
						.toString());
			}
		} catch (Exception e) {
			throw new ServletException("Runtime Exception " + e.getMessage());
		}
	}

	/**
	 * Concatenates each slave's instances in the order of servers, so init must have succeeded
	 * first.
	 */
	public String[] getAllInstance() {
		Vector b = new Vector();

		String[] a;

		for (int i = 0; i < servers.length; i++) {
			a = getInstance(servers[i]);

			for (int j = 0; j < a.length; j++) {
				b.add(a[j]);
			}
		}
		a = getStringArrayFromVector(b);
		return a;
	}

	public String[] getContent(String instanceRoot, String instName)
			throws ServletException {

		try {

			File fileObj = new File(instanceRoot + "/" + instName + "/config");
			// If the config directory does not exist, list returns null and the catch below
			// reports it as a ServletException.
			String[] d = fileObj.list();

			Vector v = new Vector();

			for (int i = 0; i < d.length; i++) {

				fileObj = new File(instanceRoot + "/" + instName + "/config/"
						+ d[i]);

				// skip directories, clfilter files, and dtd files.
				if (fileObj.isDirectory() || d[i].indexOf("clfilter") != -1
						|| d[i].indexOf(".dtd") != -1) {

					continue;
				}

				v.add(d[i]);

			}

			String[] x = getStringArrayFromVector(v);

			return x;
		} catch (Exception ex) {
			throw new ServletException("IO Exception ");
		}

	}

	public String[] getHostInstance() {
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(masterInstance);

		while (st.hasMoreTokens()) {
			String instance = st.nextToken();
			// The admin server instance is left out; only the master's other instances are
			// returned.
			if (!instance.equals("https-admserv")) {
				v.add(instance);
			}
		}

		String[] x = getStringArrayFromVector(v);

		return x;

	}

	public String[] getInstance(String host) {
		// host must be a slave recorded by init, or the lookup yields null and toString fails.
		String instance = instanceHash.get(host).toString();
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(instance);
		while (st.hasMoreTokens()) {
			String x = st.nextToken();
			if (!x.equals("https-admserv")) {
				v.add(x);
			}
		}

		String[] instances = getStringArrayFromVector(v);
		return instances;
	}

	/**
	 * The list comes only from the instances found under sRoot.
	 */
	private String getMasterInstance(String masterHost, int masterPort)
			throws ServletException {
		String instance = "";
		Vector v = GetHostInstance.list(sRoot);

		for (Enumeration ent = v.elements(); ent.hasMoreElements();) {
			// The double spaces do no harm, because the callers tokenize on whitespace and treat
			// runs of spaces as one gap.
			instance = instance + ent.nextElement().toString() + "  ";
		}

		return instance.trim();

	}

	public String getPort(String name) {
		return portHash.get(name).toString();
	}

	public String getProtocol(String name) {
		return protocolHash.get(name).toString();
	}

	public String getServerName(String id) {
		if (reverseIdHash.get(id) == null) {
			return null;
		} else {
			return reverseIdHash.get(id).toString();
		}
	}

	public String[] getServers() {
		return this.servers;
	}

	public String getSlaveId(String hostName) {
		if (idHash.get(hostName) == null) {
			return null;
		} else {
			return idHash.get(hostName).toString();
		}

	}

	public String[] getSlaveIds() {
		// The order follows the Hashtable, not the order of the slaves in cluster.xml.
		Object[] x = idHash.values().toArray();
		String[] y = new String[x.length];
		for (int i = 0; i < x.length; i++) {
			y[i] = x[i].toString();
		}
		return y;
	}

	private String[] getStringArrayFromVector(Vector v) {
		Object[] a = v.toArray();

		String[] b = new String[a.length];
		for (int i = 0; i < a.length; i++) {
			b[i] = (String) a[i];
		}
		return b;
	}

	/**
	 * Returns -1 when cluster.xml cannot be loaded, when no MASTER matches the host and port, or
	 * when the matching master has no SLAVE entries; otherwise 0.
	 */
	public int init(String sRoot, String masterHost, int masterPort,
			HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		Iterator masters;
		out = res.getWriter();
		this.sRoot = sRoot;
		this.masterHost = masterHost;
		this.masterPort = masterPort;
		this.req = req;

		try {
			root = AdminConfig.getInstance(sRoot, req, "cluster.xml");
		} catch (Throwable ex) {
			return -1;
		}

		masters = root.findConfig("CLUSTER").iterate("MASTER");

		boolean masterFound = false;
		Vector servers = new Vector();

		while (masters.hasNext()) {

			XmlNode master = (XmlNode) masters.next();
			// The result is the same on every pass, since it depends only on sRoot.
			masterInstance = getMasterInstance(masterHost, masterPort);

			// fails on a non-numeric admin port
			Integer.parseInt(master.getString("adminport", "null").trim());

			// The host names are compared after trimming, and the port as a number, so padded
			// values in the XML still match.
			if ((master.getString("hostname", "null").trim()).equals(masterHost
					.trim())
					&& Integer.parseInt(master.getString("adminport", "null")
							.trim()) == masterPort) {
				masterFound = true;
				Iterator slaves = master.iterate("SLAVE");
				while (slaves.hasNext()) {
					XmlNode slave = (XmlNode) slaves.next();

					String server = slave.getString("hostname", "null").trim();
					servers.add(server);

					// Both directions are stored so that getSlaveId and getServerName can each
					// look up in one step.
					idHash.put(server, slave.getString("id", "null").trim());
					reverseIdHash.put(slave.getString("id", "null").trim(),
							server);

					portHash.put(server, slave.getString("adminport", "null")
							.trim());
					protocolHash.put(server, slave.getString("protocol", "null")
							.trim());
					instanceHash.put(server, slave.getString("instance", "null")
							.trim());

				}
			}
		}

		this.servers = getStringArrayFromVector(servers);

		if (masterFound == false || this.servers.length == 0) {
			return -1;
		} else {
			return 0;
		}

	}

	/**
	 * ident is a slave id that selects which variable set VarInfoBean loads.
	 */
	public void processFile(File f, String ident) throws Exception {

		VarInfoBean info = new VarInfoBean();
		info.init(sRoot, masterHost, masterPort, ident, req);
		Hashtable keyValueHash = info.getVars();

		// With no variables there is nothing to substitute, so the file is left untouched.
		if (keyValueHash.isEmpty()) {
			return;
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(
				new FileInputStream(f)));
		String str = "";
		// Read and modify file
		Vector vec = new Vector();
		try {
			while ((str = in.readLine()) != null) {
				vec.add(convertLine(str, keyValueHash));
			}
		} finally {
			in.close();
		}

		// All lines are read into memory before this point, because FileWriter truncates the file
		// when it is opened.
		BufferedWriter bw = new BufferedWriter(new FileWriter(f));
		try {
			for (Enumeration e = vec.elements(); e.hasMoreElements();) {
				String ns = e.nextElement().toString();
				bw.write(ns, 0, ns.length());
				// Lines end with the platform separator, and the last line always ends with one,
				// whatever the original file used.
				bw.newLine();

			}
		} finally {
			bw.close();
		}
	}

	/**
	 * Emits a script that shows message in an alert and then sends the browser to location.
	 */
	public final void returnError(String message, String location) {
		out.println("<script language=\"JavaScript\">");
		out.println("alert('" + message + "');");
		out.println(" window.location='" + location + "'");
		out.println("</script>");
	}

	public final void returnError(String message, String location,
			HttpServletResponse res) {

		try {
			// If the writer cannot be obtained, the error is printed and the earlier writer is
			// used instead.
			out = res.getWriter();
		} catch (Exception ex) {
			System.out.println("IO Exception caught");

		}
		returnError(message, location);
	}

	/**
	 * Replaces only the first "$key" in line. Example: key PORT and value 8080 turn a="$PORT" into
	 * a="8080", since the cut skips the key's length plus one for the "$".
	 */
	public String substitute(String line, String key, String val) {
		if (val == null) {
			return line;
		}
		int v = line.indexOf("$" + key);

		String nline = line.substring(0, v) + val
				+ line.substring(v + key.length() + 1);

		return nline;
	}
}
