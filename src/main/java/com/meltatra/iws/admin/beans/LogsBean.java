/*
 * Scans the instance's backup magnus.conf, named by the INSTANCE_NAME request parameter, for the
 * first line containing $accesslog, and records whether that line also has %vsid%. init must run
 * before the getters, which otherwise return the defaults "default" and false.
 */
package com.meltatra.iws.admin.beans;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class LogsBean implements AdminConstants {

    private String accesslog = "default";
    private String errorlog = "default";
    private boolean vslog = false;
    String srcFile = null;

    public String getAccesslog() {
        return accesslog;
    }

    public String getErrorlog() {
        return errorlog;
    }

    public boolean isVSLogged() {
        return vslog;
    }

    public LogsBean() {
    }

    public void init(String rootdir, HttpServletRequest rq) throws ServletException, IOException {
        String serverName = rq.getParameter("INSTANCE_NAME");
        // Rejects a name with any ".." path segment; a null name passes this check.
        if (!isInstanceNameWithinRoot(serverName))
            throw new ServletException("Invalid instance name: " + serverName);
        srcFile = rootdir + "//" + serverName + "//conf_bk//" + "magnus.conf";

        BufferedReader br = new BufferedReader(new FileReader(srcFile));
        try {
            String inputLine = br.readLine();

            while (inputLine != null) {
                if (inputLine.indexOf("$accesslog") != -1) {
                    accesslog = "$accesslog";

                    // Only the first matching line decides vslog, because the loop breaks right
                    // after.
                    if (inputLine.indexOf("%vsid%") == -1)
                        vslog = false;
                    else
                        vslog = true;

                    break;
                }

                inputLine = br.readLine();
            }
        } finally {
            // Closing in finally releases the file even when readLine throws.
            br.close();
        }
    }

    private static boolean isInstanceNameWithinRoot(String name) {
        if (name == null)
            return true;
        // The regex splits on both / and \, so "a\..\b" yields the segment "..", and the trim also
        // catches " .. ".
        String[] parts = name.split("[/\\\\]");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].trim().equals(".."))
                return false;
        }
        return true;
    }
}
