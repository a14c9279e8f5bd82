package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds cache statistics from the first "server" element of the stats XML; the getters return
 * null arrays until init has completed.
 */
public class CacheStatsBean implements AdminConstants{

    private IWSStatsBean statsBean;
    private XmlNode parentNode = null;
    private String[] pidlist = null;
    private String[] categoryNameList = {"countHits", "countMisses", "countInfoHits", "countInfoMisses",
				   "countContentHits", "countContentMisses"};
    private String[] categoryPresentableNameList = {"Number Of Cache Hits",
						    "Number Of Cache Misses",
						    "Number Of Info Cache Hits",
						    "Number Of Info Cache Misses",
						    "Number Of Content Cache Hits",
						    "Number Of Content Cache Misses"};
    private int[] categoryValueList = null;
    private String[] categoryPercentageList = null;
    private int secondsMaxAge = 0;
    private int maxHeapCacheSize = 0;
    private int maxMmapCacheSize = 0;
    private int noofPids = 0;
    private PrintWriter out = null;
    
    /**
     * Calls clean up on StatsBean
     */

    public void cleanUp() {
	statsBean.cleanUp();
    }
    
    /**
     * Returns all pids
     * @return array of all pids
     */    

    public String[] getAllPids() {
	return pidlist;
    }
    
    /**
     * Returns name of all available categories
     * @return array of all available categories
     */    
    
    public String[] getCategoryNameList() {
	return categoryPresentableNameList;
    }

    /**
     * Returns percentage of all available categories
     * @return percentage of available all categories
     */    
    
    public String[] getCategoryPercentageList() {
	return categoryPercentageList;
    }

    /**
     * Returns values of all available categories
     * @return values of available all categories
     */
    
    public int[] getCategoryValueList() {
	return categoryValueList;
    }

    /**
     * Returns maximum cache age
     * @return maximum cache age
     */
    
    public int getMaxAge() {
	return secondsMaxAge;
    }


    /**
     * Returns maximum Heap cache size
     * @return maximum Heap cache size
     */
    
    public int getMaxHeapCacheSize() {
	return maxHeapCacheSize;
    }

    /**
     * Returns maximum Mmap cache size
     * @return maximum Mmap cache size
     */
    
    public int getMaxMmapCacheSize() {
	return maxMmapCacheSize;
    }

    /**
     * Returns total number of pids
     * @return number of pids
     */
    
    public int getNumberOfPids() {
	return noofPids;
    }
    
    /**
     * Initialises the CacheStatsBean
     * @param request HttpServletRequest object
     * @param pidFilter process id filter
     * @param sRoot server root
     * @param response HttpServletResponse object
     * @return 0 for success, -1 for error
     * @exception ServletException
     */
    
    public int init(HttpServletRequest request, String pidFilter, String sRoot, HttpServletResponse response) throws ServletException {
	Iterator serverStatsIterator, bucketIterator, processIterator;
	XmlNode serverStats;
	XmlNode processStats=null;
	XmlNode bucketParams=null;
    	int noOfProcess=0, z, totalHits=0, categoryValue=0, categoryPercentage=0;

	try {
	    out = response.getWriter();
	    statsBean = new IWSStatsBean();
	    parentNode = statsBean.getStatsXmlNode(request, sRoot);
	    // A null stats node, or any Throwable from getting the writer or the stats, yields -1; out
	    // may already be set by then.
	    if(parentNode == null) {
		statsBean.cleanUp();
		return (-1);	    
	    }
	} catch(Throwable e) {
	    return -1;
	}	    
	
	serverStatsIterator = parentNode.iterate("server");
	if(serverStatsIterator.hasNext()) {
	    serverStats = (XmlNode)serverStatsIterator.next();
	    // First pass only counts the process elements so pidlist can be sized; the node assigned
	    // in the update clause is not used.
	    for(processIterator = serverStats.iterate("process"); processIterator.hasNext(); processStats = (XmlNode)processIterator.next())
		noOfProcess++;
	
	    noofPids = noOfProcess;
	    // One extra slot holds "All" after every pid, e.g. 3 processes give {pid1, pid2, pid3,
	    // "All"}.
	    pidlist = new String[noOfProcess+1];
	    secondsMaxAge = 0;
	    maxHeapCacheSize = 0;
	    maxMmapCacheSize = 0;
	    // Values and percentages are parallel to categoryNameList, so index i matches presentable
	    // name i.
	    categoryValueList = new int[categoryNameList.length];
	    categoryPercentageList = new String[categoryNameList.length];
	    
	    for(int x = 0; x < categoryNameList.length; x++) {
		categoryValueList[x] = 0;
		categoryPercentageList[x] = "0%";
	    }
	    
	    processIterator = serverStats.iterate("process");
	    z = 0;
	    // pidFilter must not be null. "All" sums the buckets of every process; any other value
	    // takes the numbers of the matching pid only.
	    if(pidFilter.equals("All"))
	    {
		while(processIterator.hasNext())
		{
		    processStats = (XmlNode)processIterator.next();
		    pidlist[z] = processStats.getString("pid", "null");
		    bucketIterator = processStats.iterate("cache-bucket");
		    // Only the first cache-bucket of a process is read; a process without one still adds
		    // its pid but no numbers.
		    if(bucketIterator.hasNext())
		    {
			bucketParams = (XmlNode)bucketIterator.next();
			// A missing field comes back as the text "null", so parseInt throws
			// NumberFormatException, which leaves init uncaught.
			secondsMaxAge += Integer.parseInt(bucketParams.getString("secondsMaxAge", "null"));
			maxHeapCacheSize += Integer.parseInt(bucketParams.getString("maxHeapCacheSize", "null"));
			maxMmapCacheSize += Integer.parseInt(bucketParams.getString("maxMmapCacheSize", "null"));
			for(int j = 0; j < categoryNameList.length; j++)
			    categoryValueList[j] += Integer.parseInt(bucketParams.getString(categoryNameList[j], "null"));
		    }
		    z++;
		}

		totalHits = 0;
		// length - 4 keeps only the first two categories, countHits and countMisses, so every
		// percentage is relative to hits plus misses. Example: hits 30, misses 10 and info hits 20
		// give 75%, 25% and 50%; info and content figures can go over 100%.
		for(int k = 0; k < categoryValueList.length - 4; k++)
		    totalHits += categoryValueList[k];

		for(int l = 0; l < categoryPercentageList.length; l++)
		{
		    categoryValue = categoryValueList[l];
		    categoryPercentage = 0;
		    // With no hits or misses the percentage stays 0 instead of dividing by zero.
		    if(totalHits != 0)
			categoryPercentage = (int)(categoryValue * 100L / totalHits);
		    categoryPercentageList[l] = "" + categoryPercentage + "%";
		}
	    } 
	    else
	    {
		// Every pid still goes into pidlist for the selection list. A match replaces rather than
		// adds, so with a repeated pid the last one wins. With no match, all values stay 0 and
		// "0%".
		while(processIterator.hasNext())
		{
		    processStats = (XmlNode)processIterator.next();
		    pidlist[z] = processStats.getString("pid", "null");
		    if(pidFilter.equals(pidlist[z]))
		    {
			bucketIterator = processStats.iterate("cache-bucket");
			if(bucketIterator.hasNext())
			{
			    bucketParams = (XmlNode)bucketIterator.next();
			    secondsMaxAge = Integer.parseInt(bucketParams.getString("secondsMaxAge", "null"));
			    maxHeapCacheSize = Integer.parseInt(bucketParams.getString("maxHeapCacheSize", "null"));
			    maxMmapCacheSize = Integer.parseInt(bucketParams.getString("maxMmapCacheSize", "null"));
			    for(int j = 0; j < categoryNameList.length; j++)
				categoryValueList[j] = Integer.parseInt(bucketParams.getString(categoryNameList[j], "null"));

			    totalHits = 0;
			    for(int k = 0; k < categoryValueList.length - 4; k++)
				totalHits += categoryValueList[k];

			    for(int l = 0; l < categoryPercentageList.length; l++)
			    {
				categoryValue = categoryValueList[l];
				categoryPercentage = 0;
				if(totalHits != 0)
				    categoryPercentage = (int)(categoryValue * 100L / totalHits);
				categoryPercentageList[l] = "" + categoryPercentage + "%";
			    }

			}
		    }
		    z++;
		}
	    }
	
	    // Both loops walk the same process list, so z equals noofPids here and "All" lands in the
	    // extra last slot.
	    pidlist[z] = "All";
	} else {
	    // No server element: returns -1 without touching the fields.
	    statsBean.cleanUp();
	    return(-1);
	}	
	
	statsBean.cleanUp();
	return 0;
    }        
    
    /**
     * Checks whether given parameters are same or not
     * @param param1 first parameter
     * @param param2 second parameter
     * @return "SELECTED" if both parameters are same, else returns ""
     */
    
    public String isSelected(String param1, String param2){
	// Returns the attribute text for marking an option; param1 must not be null.
	String result = "";
	if (param1.equals(param2)) result = "SELECTED";
	return result;
    }

    /**
     * Returns error
     * @param reason reason of error
     * @param url url of request
     */
    
    public final void returnError(String reason, String url){
	// Uses the writer set by init or by the three-argument overload; before either has run, out is
	// null.
	out.println("<script language=\"JavaScript\">");
	out.println("alert('"+escapeJsString(reason)+"');");
	out.println(" window.location='"+escapeJsString(url)+"'");
	out.println("</script>");
    }
    
    /**
     * Encodes a value for use inside a single-quoted JavaScript string literal
     * @param value value to encode
     * @return encoded value
     */

    private static String escapeJsString(String value){
	// A null value becomes the text null, which shows as 'null' inside the quoted literal.
	if (value == null) return "null";
	StringBuffer sb = new StringBuffer(value.length());
	for (int i = 0; i < value.length(); i++) {
	    char c = value.charAt(i);
	    // Quote and backslash would end or alter the literal. < > / & could close the script block
	    // or be read as markup. U+2028 and U+2029 end a line in JavaScript, and chars below 0x20
	    // are control chars.
	    if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
		|| c == '&' || c == '/' || c == '\u2028' || c == '\u2029') {
		String hex = Integer.toHexString(c);
		sb.append("\\u");
		for (int p = hex.length(); p < 4; p++) sb.append('0');
		sb.append(hex);
	    } else {
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Returns error
     * @param reason reason of error
     * @param url url of request
     * @param response HttpServletResponse object
     */
    
    public final void returnError(String reason, String url, HttpServletResponse response){
	try{
	    // If the writer cannot be obtained, the message is printed and output goes to whatever
	    // writer out already held.
	    out = response.getWriter();
	}catch(Exception e){
	    System.out.println("IO Exception caught");
	}
	returnError(reason,url);
    }
    
}
