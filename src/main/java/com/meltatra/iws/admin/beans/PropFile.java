/*
 * Loads a named .properties file from the admin HTML directory under a server root. It splits each
 * entry into four index-aligned arrays of names, types, descriptions and defaults. init must run
 * before the getters, which return null until then. Entries come in Properties.propertyNames
 * order, which is hash order rather than file order.
 */
package com.meltatra.iws.admin.beans;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class PropFile implements AdminConstants {
    Vector vec_names = new Vector();
    Vector vec_types = new Vector();
    Vector vec_descs = new Vector();
    Vector vec_default = new Vector();
    String[] names = null;
    String[] types = null;
    String[] descs = null;
    String[] defaults = null;

    /*
       Each property value has the form type:description[:default].
    */

    public void init(String config_name,
		     HttpServletRequest request,
		     String name)
	throws IOException {

	String basedir = config_name + "/bin/https/httpadmin/html/";
	String filename = basedir +
	    name + ".properties";

	// Canonical paths resolve "..", so a name such as "../x" that lands outside basedir fails the
	// prefix test before the file is opened. The trailing separator stops a sibling directory such
	// as "html2" from passing as "html".
	String basePath = new File(basedir).getCanonicalPath();
	if (!basePath.endsWith(File.separator))
	    basePath = basePath + File.separator;
	if (!new File(filename).getCanonicalPath().startsWith(basePath))
	    throw new IOException("Invalid property file name: " + name);
		
	Properties p = new Properties();
	FileInputStream in = null;
	try {
	    in = new FileInputStream(filename);
	    p.load(in);
	} catch (Throwable e) {
	    // Any failure reaches the caller as an IOException carrying only the original's toString
	    // text, and the finally still closes the stream.
	    throw new IOException(e.toString());
	} finally {
	    if (in != null) in.close();
	}

	Enumeration e = p.propertyNames();
	while (e.hasMoreElements()) {
	    String e_name = e.nextElement().toString();
	    vec_names.add(e_name);
	    String value = p.getProperty(e_name);
	    // Each value needs at least one colon, because indexOf gives -1 otherwise and substring
	    // throws. For example, "int:Port number:80" gives type "int", description "Port number"
	    // and default "80", while "a:b:c:d" gives description "b:c" and default "d".
	    int first = value.indexOf(":");
	    vec_types.add(value.substring(0, first));
	    int second = value.lastIndexOf(":");
	    if (second != first) {
		vec_descs.add(value.substring(first + 1, second));
		vec_default.add(value.substring(second + 1, 
						value.length()));
	    } else {
		// With a single colon, as in "text:Name", first equals last, so the default is the empty
		// string.
		vec_descs.add(value.substring(first + 1, value.length()));
		vec_default.add("");
	    }
	}

	names = getStringArrayFromVector(vec_names);
	types = getStringArrayFromVector(vec_types);
	descs = getStringArrayFromVector(vec_descs);
	defaults = getStringArrayFromVector(vec_default);
		
	vec_names.clear();
	vec_types.clear();
	vec_descs.clear();
	vec_default.clear();
    }

    public String[] getDefault() {
	return defaults;
    }

    public String[] getDescription() {
	return descs;
    }

    public String[] getNames() {
	return names;
    }

    private static String[] getStringArrayFromVector(Vector list) {
	Object[] temp = list.toArray();
	String[] ret = new String[temp.length];
	for (int i =0; i < temp.length; i++)
	    ret[i] = (String)temp[i];
	list.clear();
	return ret;
    }

    public String[] getTypes() {
	return types;
    }
}
