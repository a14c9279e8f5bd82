/*
 * Renders an HTML page for viewing the tail of a server's access or error log. sendLogs first
 * writes a query form through showForm. It then reads the log file once, keeping a sliding window
 * of the last requested number of lines, optionally limited to lines containing a given text, and
 * prints them inside a pre block. Log lines and the caller's ids, file name and count pass through
 * escapeHtml before output. The Help button's target is built from the location stored with
 * setHelpLocation, so that should be set before sendLogs runs.
 */
package com.meltatra.iws.admin.beans;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class ViewLogBean
{
    /**
     * Base path of the help pages; null until setHelpLocation is called.
     */
    String helpLocation = null;
    
    public ViewLogBean() {

    }

   
   public String getHelpLocation() {
		return helpLocation;
	}

	/**
	 * When useregexp is true, regexp is matched as a plain substring with indexOf, not as a
	 * regular expression. The count nlines defaults to 25; if it does not parse as an integer or
	 * is not positive, the form and header are written but no log lines.
	 */
	public void sendLogs( PrintWriter out, String serverId, String classId, String logfile,
					 String type, String nlines, String regexp, boolean useregexp)
        throws IOException {

        /* ********************* Initialize Request Params ********************* */

        BufferedReader in = null;

        if (nlines == null) {
          nlines = "25";
        }
        // Only the types access and error produce the form; any other type goes straight to the
        // log output.
        if (type.equals("access")) {
          showForm( serverId, classId, out, "Access", logfile, nlines);
        }
        if (type.equals("error")) {
          showForm( serverId, classId, out, "Error", logfile, nlines);
        }

        // A missing file leaves the form already written, prints a notice and returns without the
        // pre block.
        try {
            in = new BufferedReader(new FileReader(logfile));
        } catch (FileNotFoundException e) {
            out.println("No Log file exists");
            return;
        }

        try {
            out.println("<pre>");

            out.println("<hr width=50%>");
            out.println("<table border=1 width=100%><tr><th><b>Last " + escapeHtml(nlines)
                    + " accesses to access with "+escapeHtml(serverId)+":</b></th></tr></table>");
		
            // The value -1 marks an unparsable count, so the num > 0 test below skips reading.
            int num = -1;
            try {
                num = Integer.parseInt(nlines.trim());
            } catch (NumberFormatException e) {
            }
            if (num > 0) {
                String str;
                int nmatch;
                // Sized for num lines; the loops below never let it hold more than num.
                Vector v = new Vector(num);

                /* **************** Read {num} lines from logfile **************** */
                str = in.readLine(); // 1. Moving to the first line
                nmatch = 0;
                while (str != null) {
                    // In access logs, lines containing format= are left out during this first
                    // pass.
                    if (!(type.equals("access") && (str.indexOf("format=") >= 0))) {
                        if (useregexp) {
                            if (str.indexOf(regexp) >= 0) {
                                v.add(str);
                                ++nmatch;
                            }
                        } else {
                            v.add(str);
                            ++nmatch;
                        }
                    }
                    // Stops as soon as num lines are held so that the next loop can slide the
                    // window.
                    if (nmatch >= num)
                        break;
                    str = in.readLine(); // 2. Reading this line and
                                                // moving to the next
                }

               /* **** Finish collecting num lines; collect only matching lines **** */
                if (nmatch >= num) {
                    // Each further kept line drops the oldest and appends the new one. Example:
                    // with num 3 and lines a to e and no filter, the first pass holds a, b, c; d
                    // gives b, c, d and e gives c, d, e, which is what gets printed.
                    str = in.readLine(); 
    		        while(str != null){
                        if (useregexp) {
                            if (str.indexOf(regexp) >= 0) {
                                 v.removeElementAt(0);
                                 v.add(str);
                            }
                        } else {
                                 v.removeElementAt(0);
                                 v.add(str);
                        }
                        str = in.readLine();
                    }
                }

                // nmatch stops growing once it reaches num and is not changed in the second loop,
                // so it equals the vector size; a shorter file prints all its kept lines.
                for (int i = 0; i < nmatch; i++) {
                    out.println(escapeHtml(String.valueOf(v.elementAt(i))));
                }
            }
            out.println("</pre>");
        } finally {
            // Closes the reader even when reading or writing throws.
            in.close();
        }
    }   
    
    public void setHelpLocation(String h)
    {
    	helpLocation = h;
    }

    /**
     * Replaces the five HTML-special characters with entities; a null argument yields the text
     * null through String.valueOf.
     */
    private static String escapeHtml(String s) {
        String str = String.valueOf(s);
        StringBuffer sb = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
 
    /**
     * Writes the page head and a GET form whose action is the log file path. Its hidden fields
     * carry the command, the log type and the server and class ids, and the typed count comes back
     * as parameter num. type is expected to be Access or Error, which picks the lowercase logtype
     * value and the help page anchor.
     */
    public void showForm (String serverId, String classId, PrintWriter out, String type, String logfile, String nlines) {
      String strtype = null;
      String helpFile = null;
      if ( type.equals( "Access" ) ) {
        strtype = "access";
        helpFile = getHelpLocation()+"/useradminHelp.html#access";
      }
      if ( type.equals( "Error" ) ) {
        strtype = "error";
        helpFile = getHelpLocation()+"/useradminHelp.html#error";
      }
      out.println("<HTML>");
      out.println("<HEAD>");
      out.println("<TITLE>" + type + " log</TITLE>");
      out.println("</HEAD>");
      out.println("<BODY BGCOLOR=\"#ffffff\" LINK=\"#666699\" VLINK=\"#666699\" ALINK=\"#333366\" >");
      out.println("<FONT SIZE=\"3\" FACE=\"PrimaSans BT, Verdana, sans-serif\">");
      out.println(
			"<TABLE BORDER=\"0\" BGCOLOR=\"#9999cc\" CELLPADDING=\"5\" CELLSPACING=\"0\" WIDTH=\"100%\">");
      out.println("  <TR>");
      out.println(
			"   <TD NOWRAP><BR><FONT FACE=\"PrimaSans BT, Verdana, sans-serif\" SIZE=\"3\" COLOR=");
      out.println("\"white\"><B>View " + type + " Log</B></FONT></TD>");
      out.println("  </TR>");
      out.println("</TABLE>");
      out.println("<P>");
      out.println("<form method=GET action=\""+escapeHtml(logfile)+"\">");
      out.println("<input type=\"hidden\" name=\"cmd\" value=viewlog>");
      out.println("<input type=\"hidden\" name=\"logtype\" value=" + strtype +  ">");
      out.println("<input type=\"hidden\" name=\"INSTANCE_NAME\" value=\"" + escapeHtml(serverId) +  "\">");
      out.println("<input type=\"hidden\" name=\"CLASS_NAME\" value=\"" + escapeHtml(classId) +  "\">");
      out.println("<pre>");
      out.println("<b>Number of entries:      </b><INPUT type=\"text\" name=\"num\" value=\""+escapeHtml(nlines)+"\" >");
      out.println("</pre>");
      out.println("<center><table border=2 width=100%><tr><td width=33% align=center><input type=submit value=\"   OK   \"></td>");  
      out.println("<td width=34% align=center><input type=reset value=\" Reset \"></td>");
      // The Help button reuses the top window's helpwin if one is open, otherwise it opens a new
      // window on the same help page.
      out.write("<td width=33% align=center><input type=button value=\"  Help  \" ");
      out.write(" onClick=\"if ( top.helpwin ) {  top.helpwin.focus();  top.helpwin.infotopic.location='");
      out.write(helpFile);
      out.write("';} else {window.open('");
  	  out.write(helpFile);
      out.println("', 'infowin_https', 'scrollbars=1,resizable=1,width=500,height=500');}\">");
      out.println("</td>");
      out.println("</tr></table></center>");
      out.println("</form>");
   }

}
