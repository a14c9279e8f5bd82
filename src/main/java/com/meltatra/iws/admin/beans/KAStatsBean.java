package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p><strong>com.meltatra.iws.admin.beans.KAStatsBean</strong></p>
 * <p>This class has methods that provides the print statistics servlet with the necessory data to render it</p>
 *  HTML..
 */
public class KAStatsBean implements AdminConstants {

	private IWSStatsBean statsBean; // Stats Bean to fetch the Statistics data
	private XmlNode parentNode = null;	// root node 
	private String[] pidlist = null; 	// array of pids , includes 'All' also
	private String[] categoryNameList = { "countHits", "countFlushes"};	// perf-dump attribute names
	private String[] categoryPresentableNameList = { "Number Of KeepAlive Hits" , "Number Of KeepAlive Flushes" }; // presentable names that is to be displayed on the screen.
	private int[] categoryValueList = null;	// values for the categoryNameList element
	private String[] categoryPercentageList = null; // percentage representation of the categoryValueList
	private int maxConnections = 0;    // for max keep alive connections
	private int secondsTimeout = 0;	   // for keep alive timeouts
	private int noofPids = 0; 
	private PrintWriter out = null;
	
    /**
     * <p> Cleans up the object
     */
    public void cleanUp(){
        statsBean.cleanUp();
    }
	
    /**
     * <p> returns all pids including <strong>ALL</strong> additionally
     */
	public String[] getAllPids(){
		return pidlist;
	}	
  
    /**
     * <p> returns the names of perf-dump categories that are to be displayed on the http.
     */
	public String[] getCategoryNameList(){
		return categoryPresentableNameList;
	}
    /**
     * <p> returns the perf-dump cat values - in percentage - to displayed on http.
     */	
	public String[] getCategoryPercentageList(){
		return categoryPercentageList;
	}
	
    /**
     * <p> returns the perf-dump cat values - in the raw form - to displayed on http.
     */	
	public int[] getCategoryValueList(){
		return categoryValueList;
	}
	
    /**
     * <p> returns the keep alive timeout.
     */		
	public int getKeepAliveTimeout(){
		return secondsTimeout;
	}
	
    /**
     * <p> returns the maximum keep alive sockets.
     */		
	public int getMaxKeepAliveSockets(){
		return this.maxConnections;
	}
	
    /**
     * <p> returns the number of pids in the current server.
     */		
	public int getNumberOfPids(){
		return this.noofPids;
	}	

    /**
     * <p> takes the request and intitialises the object with required data
     * <p>@param  rq - HttpServletRequest
     * <p>@param  pid - current pid .
     * <p>@param  sRoot - Server Instance root.
     * <p>@param  rp - HttpServletResponse
     */	
	public int init(HttpServletRequest rq,String pid,String sRoot,HttpServletResponse rp) throws ServletException{
		try{
			out=rp.getWriter(); //get the printstream 

			statsBean = new IWSStatsBean();
			parentNode = statsBean.getStatsXmlNode(rq, sRoot);
			if(parentNode == null){
				statsBean.cleanUp();
				return -1;
			}	
		}catch(Throwable t){
			return -1;
		}
		Iterator it = parentNode.iterate("server");

		if(it.hasNext()){				//get only the first server
			XmlNode serverNode = (XmlNode)it.next();
			it = serverNode.iterate("process");
			int count = 0;				// stores the no of processes
			while(it.hasNext()){		
				it.next();
				++count;
			}
			this.noofPids = count;
			
			pidlist = new String[count+1];

			maxConnections = 0;
			secondsTimeout = 0;
			categoryValueList = new int[categoryNameList.length];
			categoryPercentageList = new String[categoryNameList.length];
			
			for( int i = 0 ; i < categoryNameList.length ; i++ ){
				categoryValueList[i] = 0;
				categoryPercentageList[i] = "0%";
			}

			
			it = serverNode.iterate("process");
			count = 0;
			if(pid.equals("All")){ 				// all pids
				while(it.hasNext()){  			// get all the pids
					XmlNode pn = (XmlNode)it.next();
					pidlist[count] = pn.getString("pid","null");				
					Iterator buckets = pn.iterate("keepalive-bucket");
					if(buckets.hasNext()){		// get the first one , as it is enough
						XmlNode keepAliveNode = (XmlNode)buckets.next();						
						maxConnections = maxConnections + Integer.parseInt(keepAliveNode.getString("maxConnections","null"));
						secondsTimeout = secondsTimeout + Integer.parseInt(keepAliveNode.getString("secondsTimeout","null"));
						for( int i = 0 ; i < categoryNameList.length ; i++ ){
							categoryValueList[i] += Integer.parseInt(keepAliveNode.getString(categoryNameList[i],"null"));
						}
					}	
					
					++count;
				}
				
				// local variable  - will store the total value
				int totalValue = 0 ;
				for( int i = 0 ; i < categoryValueList.length ; i++)
					totalValue += categoryValueList[i];
				
				// now calculate the percentages 
				for( int i = 0 ; i < categoryPercentageList.length ; i++){
					int t = categoryValueList[i];
					int percent = 0;
					if(totalValue != 0)
						percent = (int)(t * 100L / totalValue);
					categoryPercentageList[i] = (new StringBuffer(String.valueOf(percent))).append("%").toString();
				}
				
			} else {  // only the particular pid
				while(it.hasNext()){
					XmlNode pn = (XmlNode)it.next();
					pidlist[count] = pn.getString("pid","null");
					if(pid.equals(pidlist[count])){
						Iterator buckets = pn.iterate("keepalive-bucket");
						if(buckets.hasNext()){		// get the first one , as it is enough
							XmlNode keepAliveNode = (XmlNode)buckets.next();
							maxConnections = Integer.parseInt(keepAliveNode.getString("maxConnections","null"));
							secondsTimeout = Integer.parseInt(keepAliveNode.getString("secondsTimeout","null"));
							for( int i = 0 ; i < categoryNameList.length ; i++ ){	
								categoryValueList[i] = Integer.parseInt(keepAliveNode.getString(categoryNameList[i],"null"));
							}
							
							// local variable  - will store the total value
							int totalValue = 0 ;
							for( int i = 0 ; i < categoryValueList.length ; i++)
								totalValue += categoryValueList[i];
							
							// now calculate the percentages 
							for( int i = 0 ; i < categoryPercentageList.length ; i++){
								int t = categoryValueList[i];
								int percent = 0;
								if(totalValue != 0)
									percent = (int)(t * 100L / totalValue);
								categoryPercentageList[i] = (new StringBuffer(String.valueOf(percent))).append("%").toString();
							}
						}						
					}
					++count;
				}	
			}
			pidlist[count]="All";
			statsBean.cleanUp();
			return 0;
		} else {
			statsBean.cleanUp();
			return -1;
		}
	}
    
    /**
     * <p> returns "SELECTED" if the two values are equal, an empty string otherwise
     * <p>@param  pid - current pid in the iteration ...
     * <p>@param  dblog - the value to compare against.
     */		
	
	public String isSelected(String pid,String dblog){
		String selText = "";
		if(pid.equals(dblog))    	
			selText = "SELECTED";
		return selText;
	}
	
    /**
     * <p> throws a java script alert and relocates the page for the given ULR
     * <p>@param  msg - the message that is to be displayed in the alert
     * <p>@param  url- the url where the user is redirected
     */		
	
	public final void returnError( String msg, String url ){
		out.println("<script language=\"JavaScript\">");
		out.println(""+"alert('"+msg+"');");
		out.println(" window.location='"+url+"'");
		out.println("</script>");
	}
	
    /**
     * <p> throws a java script alert and relocates the page for the given ULR
     * <p>@param  str - the message that is to be displayed in the alert
     * <p>@param  URL - the url where the user is redirected
     * <p>@param  resp - the HttpServletResponse
     */		
    
	public final void returnError( String str, String URL, HttpServletResponse resp ) {
		try {
				out = resp.getWriter();
		} catch (Exception e){
			System.out.println("IO Exception caught");
		}
		returnError(str,URL);
	}	
	
}
