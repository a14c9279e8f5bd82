/*
 * Collects DNS cache statistics for one server process or for all of them, and holds the results
 * for a page to read. init fetches the stats tree through IWSStatsBean and takes the first server
 * node. It lists every process pid and adds up maxCacheEntries and the hit and miss counts from
 * each process's first dns-bucket, either across all processes or only for the selected pid. It
 * then turns the two counts into whole percentages of their total. The getters return null until
 * init has run.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DNSStatsBean implements AdminConstants 
{

    private IWSStatsBean statsBean;
    private XmlNode parentNode = null;


    /**
     * Holds one pid per process node, followed by a final "All" entry, so its length is the
     * process count plus one.
     */
    private String[] pidlist = null;

    /**
     * Attribute names read from each dns-bucket; index i here matches index i in the label, value
     * and percentage arrays.
     */
    private String[] categoryNameList = {
                                        "countCacheHits",
                                        "countCacheMisses"
                                       };


    private String[] categoryPresentableNameList = {
                                               "Number Of DNS Cache Hits",
                                               "Number Of DNS Cache Misses"
                                           };


    private int[] categoryValueList = null;
    private String[] categoryPercentageList = null;
    /**
     * Holds the sum over all processes for "All", or the selected process's value; it stays 0 if
     * nothing matched.
     */
    private int maxCacheEntries   = 0;
    private int noofPids            = 0;
    private PrintWriter out = null;



    /*
    **************************************
    ***** FUNCTION: cleanUp
    **************************************
    */
    public void cleanUp()
    {
        // Deletes the temporary stats files through the IWSStatsBean that init created, so init
        // must have run first.
        statsBean.cleanUp();
    }


    /*
    **************************************
    ***** FUNCTION: getAllPids
    **************************************
    */
    public String[] getAllPids()
    {
        return pidlist;
    }



    /*
    **************************************
    ***** FUNCTION: getCategoryNameList
    **************************************
    */

    public String[] getCategoryNameList()
    {
        // Returns the display labels, not the attribute names.
        return categoryPresentableNameList;
    }


    /*
    **************************************
    ***** FUNCTION: getCategoryPercentageList
    **************************************
    */
    
    public String[] getCategoryPercentageList()
    {
        return categoryPercentageList;
    }

    /*
    **************************************
    ***** FUNCTION: getCategoryValueList
    **************************************
    */
    public int[] getCategoryValueList()
    {
        return categoryValueList;
    }

    /*
    **************************************
    ***** FUNCTION: getMaxDNSCacheEntries
    **************************************
    */
    public int getMaxDNSCacheEntries()
    {   
        return maxCacheEntries;
    }


    /*
    **************************************
    ***** FUNCTION: getNumberOfPids
    **************************************
    */

    public int getNumberOfPids()
    {
        return noofPids;
    }



    /*
    **************************************
    ***** FUNCTION: init
    **************************************
    */
    public int init(HttpServletRequest request, String  selectedPid , String sRoot,HttpServletResponse response) 
    throws ServletException
    {   

       try {      
             out = response.getWriter();
       
             statsBean = new IWSStatsBean();
             parentNode = statsBean.getStatsXmlNode(request,sRoot);
             // The stats files are removed before returning -1.
             if( parentNode == null ) { statsBean.cleanUp(); return -1; }

        } catch( Throwable t) {
            // Any failure while getting the writer or the stats, including the ServletException
            // from IWSStatsBean, is reported as -1.
            return -1;
        }

    Iterator processiter;
    int pid_index = 0;
    XmlNode processNode = null;
    int i = 0;
    int sum = 0;


    Iterator serverIter = parentNode.iterate("server");
    XmlNode serverNode = null;

    //check if server node exists

    if(serverIter.hasNext()) {
       serverNode = ((XmlNode)serverIter.next());
    }
    else {
       statsBean.cleanUp();
       return -1;
    }

    //get a count of the pids
    processiter = serverNode.iterate("process");
    // This first pass only counts process nodes so pidlist can be sized.
    while(processiter.hasNext()) {
        processNode = (XmlNode)processiter.next();
        sum++;
    }

    noofPids = sum;
    pidlist = new String[sum+1];

    maxCacheEntries = 0;

    categoryValueList = new int[categoryNameList.length];
    categoryPercentageList = new String[categoryNameList.length];

    for(i=0;i<categoryNameList.length;++i) {
        categoryValueList[i] = 0;
        categoryPercentageList[i] = new String("0%");
    }

    int percentage = 0;

 
    /*process the pid list */

    processiter = serverNode.iterate("process");
    pid_index = 0;
    // In "All" mode the counts add up across processes, and the percentages are taken once from
    // the totals.
    if ( selectedPid.equals("All") ) {

        while(processiter.hasNext()) {
            processNode = (XmlNode)processiter.next();
            pidlist[pid_index] = processNode.getString("pid", "null");
            Iterator entry = processNode.iterate("dns-bucket");


            //get the max entries once

            if(entry.hasNext() ) {
                XmlNode dnsNode = (XmlNode)entry.next();
                // A missing attribute gives the default "null", which Integer.parseInt rejects
                // with a NumberFormatException that leaves init.
                maxCacheEntries += Integer.parseInt(dnsNode.getString("maxCacheEntries", "null"));

          
           
                for(i=0;i<categoryNameList.length;++i) {
                    categoryValueList[i] += Integer.parseInt(dnsNode.getString(categoryNameList[i], "null"));
                }

            }

            ++pid_index;

        }


        sum = 0;
        for(i=0;i<categoryValueList.length;++i) {
            sum += categoryValueList[i];
        }

        for(i=0;i<categoryPercentageList.length;++i) {

            percentage = 0;
            if(sum != 0) {
                // Multiplying by 100L keeps large counts from overflowing int. Integer division
                // truncates, so 30 hits and 10 misses give 75% and 25%, while 1 and 2 give 33% and
                // 66%.
                percentage = (int)( (categoryValueList[i]*100L)/sum);
            }

            categoryPercentageList[i] = new String(percentage+"%");
        }


    } else {

        while(processiter.hasNext()) {
            processNode = (XmlNode)processiter.next();
            pidlist[pid_index] = processNode.getString("pid", "null");

            // Every pid is still recorded in pidlist, but only the matching process fills the
            // counts; with no match everything stays at 0 and "0%".
            if( selectedPid.equals(pidlist[pid_index]) ) { 

               Iterator entry = processNode.iterate("dns-bucket");

               if(entry.hasNext() ) {
                   XmlNode dnsNode = (XmlNode)entry.next();
                   maxCacheEntries = Integer.parseInt(dnsNode.getString("maxCacheEntries", "null"));

           
                   for(i=0;i<categoryNameList.length;++i) {
                         categoryValueList[i] = Integer.parseInt(dnsNode.getString(categoryNameList[i], "null"));
                   }

                   sum = 0;
                   for(i=0;i<categoryValueList.length;++i) {
                        sum += categoryValueList[i];
                   }


                   for(i=0;i<categoryPercentageList.length;++i) {
                      percentage = 0;
                      if(sum != 0) {
                          percentage = (int)( (categoryValueList[i]*100L)/sum);
                      }
                      categoryPercentageList[i] = new String(percentage+"%");
                   }
                }
            }

            ++pid_index;
        }
    
    }

    // pid_index equals the process count here, so "All" takes the extra last slot.
    pidlist[pid_index] = new String("All");

    statsBean.cleanUp();
    return 0;

}

/**
 * Returns "SELECTED" when the two strings are equal and "" otherwise, for marking the chosen
 * option in a select list.
 */
public String isSelected(String v1, String v2) {
    String s = "";
    if(v1.equals(v2)) s = "SELECTED";
    return s;
}



//***********************************************************************
//	FUNCTION: returnError
//************************************************************************

    public final void returnError(String msg, String file) 
    {

		// Uses the writer stored by init or by the three-argument overload; it is null before
		// either runs.
		out.println ("<script language=\"JavaScript\">");
		out.println ("alert('" + msg + "');");
		out.println (" window.location='" + file + "'");
		out.println ("</script>");
    }

    public final void returnError(String msg, String file, HttpServletResponse response) 
    {
        try {
             // If getWriter fails, the message is printed to standard output and the previously
             // stored writer is used.
             out = response.getWriter();
        } catch (Exception ex) { System.out.println("IO Exception caught"); }


		returnError(msg, file);
    }

}
