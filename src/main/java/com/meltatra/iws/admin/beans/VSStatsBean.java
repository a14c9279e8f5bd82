/*
 * Fetches server statistics through IWSStatsBean and turns the request-bucket counters of one or
 * all virtual servers into totals, per-category counts and integer percentages. init returns 0 on
 * success and -1 when no statistics are available. The returnError methods write through the
 * writer that init obtained.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VSStatsBean implements AdminConstants {
    private IWSStatsBean statsBean;
    private XmlNode parentNode = null;
    private String[] vslist = null;
    /**
     * These are the attribute names read from each request-bucket; the next array holds the label
     * for the same index, and getCategoryNameList returns those labels.
     */
    private String[] categoryNameList = {"count2xx", "count3xx",
					 "count4xx", "count5xx",
					 "countOther" , "count200",
					 "count302", "count304", "count400",
					 "count401", "count403", "count404" };
    private String[] categoryPresentableNameList = {
	"Number Of 2xx Requests", "Number Of 3xx Requests",
	"Number Of 4xx Requests", "Number Of 5xx Requests",
	"Number Of Other Requests",  "Number Of 200 Requests",
	"Number Of 302 Requests", "Number Of 304 Requests",
	"Number Of 400 Requests", "Number Of 401 Requests",
	"Number Of 403 Requests", "Number Of 404 Requests" };

    private int[] categoryValueList = null;
    private String[] categoryPercentageList = null;

    private int totalRequests = 0;
    private long bytesReceived = 0;
    private long bytesSent = 0;
    private int noofVS = 0;
    private PrintWriter out = null;

    /**
     * Delegates to statsBean, which exists only after init has run.
     */
    public void cleanUp() {
	statsBean.cleanUp();
    }

    public String[] getAllVS() {
	return vslist;
    }

    public long getBytesReceived() {
	return bytesReceived;
    }

    public long getBytesSent() {
	return bytesSent;
    }

    public String[] getCategoryNameList() {
	return categoryPresentableNameList;
    }

    public String[] getCategoryPercentageList() {
	return categoryPercentageList;
    }

    public int[] getCategoryValueList() {
	return categoryValueList;
    }

    public int getNumberOfVS() {
	return noofVS;
    }

    public int getTotalRequests() {
	return totalRequests;
    }

    public int init(HttpServletRequest request,
		    String selectedVS,
		    String config_name,
		    HttpServletResponse response)
	throws ServletException {

	try {
	    out = response.getWriter();

	    statsBean = new IWSStatsBean();

	    parentNode = 
		statsBean.getStatsXmlNode(request,
					  config_name);
	    if (parentNode == null) {
		statsBean.cleanUp();
		return -1;
	    }

	} catch (Throwable t) {
	    // Any throwable while getting the writer or the statistics also ends in -1, with no
	    // exception reaching the caller.
	    return -1;
	}

	Iterator iter = parentNode.iterate("server");
	XmlNode servNode = null;
	Iterator vsIter = null;
	XmlNode vsNode = null;
	Iterator stateIter = null;
	XmlNode stateNode = null;

	// Only the first server element is read; without one, init releases statsBean and returns -1.
	if (iter.hasNext()) {
	    servNode = (XmlNode)iter.next();
	    int noofVS = 0;
	    vsIter = servNode.iterate("virtual-server");
		
	    while (vsIter.hasNext()) {
		vsIter.next();
		noofVS++;
	    }

	    this.noofVS = noofVS;

	    // Store the stats data here.
	    vslist = new String[noofVS+1];
	    // vslist has one slot more than there are virtual servers, and that slot later holds
	    // "All". The totals are reset so that a repeated init starts from zero.
	    totalRequests  = 0;
	    bytesReceived  = 0;
	    bytesSent = 0;
	    categoryValueList = new int[categoryNameList.length];
	    categoryPercentageList =  
		new String[categoryNameList.length];
	    for (int i = 0; i < categoryNameList.length; i++) {
		categoryValueList[i] = 0;
		categoryPercentageList[i] = "0%";
	    }
		
	    vsIter = servNode.iterate("virtual-server");
	    int i = 0;
		
	    // All virtual servers or a single one.
	    if (selectedVS.equals("All")) {
		while (vsIter.hasNext()) {
		    vsNode = (XmlNode)vsIter.next();
		    /* Get the ID of  virtual server */
		    vslist[i] = vsNode.getString("id", "null");
			
		    /* Get the reference of request bucket */
		    stateIter = vsNode.iterate("request-bucket");
		    // Only the first request-bucket of each server counts. A missing counter falls back to
		    // "null", and parseInt or parseLong then throws NumberFormatException out of init.
		    if (stateIter.hasNext()) {
			stateNode = (XmlNode)stateIter.next();
			totalRequests +=
			    Integer.parseInt(
					     stateNode.getString("countRequests", "null"));
			bytesReceived += 
			    Long.parseLong(
					     stateNode.getString("countBytesReceived", "null"));
			bytesSent += 
			    Long.parseLong(
					     stateNode.getString("countBytesTransmitted",
								 "null"));
			for (int j = 0; j < categoryNameList.length; j++)
			    categoryValueList[j] +=  
				Integer.parseInt(stateNode.getString(categoryNameList[j],
								     "null"));
		    }
		    i++;
		}
		for (int j = 0; j < categoryPercentageList.length; j++) {
		    int val = categoryValueList[j];
		    int perVal = 0;
		    if (totalRequests != 0)
			perVal =  (int)((val*100L)/totalRequests);
		    categoryPercentageList[j] = perVal+"%";
		}
	    } else {  // Else virtual-server details
		while (vsIter.hasNext()) {
		    vsNode = (XmlNode)vsIter.next();
		    /* Get the ID of  virtual server */
		    vslist[i] = vsNode.getString("id", "null");
		    // The matching server's values replace the totals rather than adding to them. If no id
		    // matches, counts stay zero and every percentage stays "0%".
		    if (selectedVS.equals(vslist[i])) {
			/* Get the reference of request bucket */
			stateIter = vsNode.iterate("request-bucket");
			if (stateIter.hasNext()) {
			    stateNode = (XmlNode)stateIter.next();
			    totalRequests = 
				Integer.parseInt(
						 stateNode.getString("countRequests", "null"));
			    bytesReceived =  
				Long.parseLong(
						 stateNode.getString("countBytesReceived", "null"));
				
			    bytesSent = 
				Long.parseLong(
						 stateNode.getString("countBytesTransmitted",
								     "null"));
				
			    for (int j = 0; j < categoryNameList.length; j++) {
				categoryValueList[j] =
				    Integer.parseInt(stateNode.getString(categoryNameList[j],
									 "null"));
			    }
				
			    for (int j = 0; j < categoryPercentageList.length; j++) {
				int val = categoryValueList[j];
				int perVal = 0;
				if (totalRequests != 0)
				    perVal = (int)((val*100L)/totalRequests);
				categoryPercentageList[j] = perVal+"%";
			    }
			}
		    }
		    i++;
		}

	    }

	    // Both branches advance i once per server, so i equals noofVS here and "All" fills the
	    // spare last slot.
	    vslist[i] = "All";
	    /* Cleanup the Resources */
	    statsBean.cleanUp();
	    System.gc();
	    return 0;
	} else {
	    statsBean.cleanUp();
	    return -1;
	}
    }

    public String isSelected (String configValue, String paramValue) {
	String test = "";
	if (configValue.equals(paramValue))
	    test = "SELECTED";
	return test;
    }

    /**
     * Writes a script that shows error in an alert and then moves the browser to link; out must
     * already be set by init or the overload below.
     */
    public final void returnError(String error, String link) {
	out.println("<script language=\"JavaScript\">");
	out.println("alert('" + error + "');");
	out.println(" window.location='" + link + "'");
	out.println("</script>");
    }

    public final void returnError(String error, 
				  String link,
				  HttpServletResponse response) {
	// If getWriter fails, the message goes only to standard output and the previously stored
	// writer is used.
	try {
	    out = response.getWriter();
	}catch (Exception e){
	    System.out.println("IO Exception caught");
	}
	returnError(error, link);
    }

}
