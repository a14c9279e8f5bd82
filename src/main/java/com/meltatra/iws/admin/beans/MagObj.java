package com.meltatra.iws.admin.beans;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * The directives of an instance's magnus.conf, each a line "Name value".
 */
public class MagObj implements AdminConstants {

    private Hashtable vars = new Hashtable();

    /**
     * Reads the magnus.conf of the request's instance, the file LogsBean reads. A missing file
     * throws; a later line for the same directive replaces the earlier one.
     */
    public void init(String sroot, HttpServletRequest request) throws IOException {
        String srcFile = sroot + "//" + request.getParameter(PARAM_INSTANCE_NAME) + "//conf_bk//"
            + "magnus.conf";
        BufferedReader br = new BufferedReader(new FileReader(srcFile));
        try {
            String line = br.readLine();
            while (line != null) {
                StringTokenizer st = new StringTokenizer(line);
                if (st.hasMoreTokens()) {
                    String name = st.nextToken();
                    vars.put(name, line.trim().substring(name.length()).trim());
                }
                line = br.readLine();
            }
        } finally {
            br.close();
        }
    }

    /* The value of the directive, "" when there is none */
    public String get_mag_var(String name) {
        if (vars.get(name) == null)
            return "";
        return vars.get(name).toString();
    }
}
