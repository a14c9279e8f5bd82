/*
 * Collects connection-queue statistics for a stats page. init gets a stats XML tree through
 * IWSStatsBean, takes the first server element, and records each process pid. It then adds up the
 * queue counters of every connection-queue-bucket, either across all processes or only for the
 * process whose pid matches. The getters return those totals, and returnError writes a script that
 * shows an alert and then navigates to a URL.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectionStatsBean
implements AdminConstants
{

	/**
	 * Fills in the category names the page shows. The counters start at zero, and the value and
	 * percentage lists stay null.
	 */
	public ConnectionStatsBean()
	{
		parentNode = null;
		pidlist = null;
		categoryNameList = (new String[] {
			"countQueued", "peakQueued"
		});
		categoryPresentableNameList = (new String[] {
			"Number Of Connections Queued", "Number Of Peak Connections Queued"
		});
		categoryValueList = null;
		categoryPercentageList = null;
		countTotalConnections = 0;
		maxQueued = 0;
		countQueued = 0;
		peakQueued = 0;
		noofPids = 0;
		out = null;
	}

	public void cleanUp()
	{
		statsBean.cleanUp();
	}

	public String[] getAllPids()
	{
		return pidlist;
	}

	public String[] getCategoryNameList()
	{
		return categoryPresentableNameList;
	}

	public String[] getCategoryPercentageList()
	{
		return categoryPercentageList;
	}

	public int[] getCategoryValueList()
	{
		return categoryValueList;
	}

	public int getCountQueued()
	{
		return countQueued;
	}

	public int getMaxQueued()
	{
		return maxQueued;
	}

	public int getNumberOfPids()
	{
		return noofPids;
	}

	public int getPeakQueued()
	{
		return peakQueued;
	}

	public int getTotalConnections()
	{
		return countTotalConnections;
	}

	/**
	 * Returns 0 after summing the statistics. It returns -1 when the stats tree cannot be
	 * obtained, when an exception is thrown while getting the writer or the tree, or when the tree
	 * has no server element. The IWSStatsBean is cleaned up on every return except the exception
	 * case.
	 */
	public int init(HttpServletRequest request, String pid, String sRoot, HttpServletResponse response)
		throws ServletException
	{
		try
		{
			out = response.getWriter();
			statsBean = new IWSStatsBean();
			parentNode = statsBean.getStatsXmlNode(request, sRoot);
			if(parentNode == null) {
				statsBean.cleanUp();
				return -1;
			}
		}
		catch(Throwable ex)
		{
			return -1;
		}
		Iterator itr = parentNode.iterate("server");
		if(itr.hasNext())
		{
			XmlNode serverNode = (XmlNode)itr.next();
			// Counts the processes first, so that pidlist can be sized before it is filled.
			int i = 0;
			for(Iterator processes = serverNode.iterate("process"); processes.hasNext();)
			{
				processes.next();
				i++;
			}

			noofPids = i;
			// One slot per process plus a final "All" entry. For pids 101 and 102 the list ends as
			// {"101", "102", "All"}.
			pidlist = new String[noofPids + 1];
			countTotalConnections = 0;
			maxQueued = 0;
			Iterator processes = null;
			int count = 0;
			// With "All", the counters of every bucket of every process are summed. Otherwise
			// every pid is still recorded, but only buckets of the process whose pid equals pid
			// are added.
			if(pid.equals("All"))
				for(processes = serverNode.iterate("process"); processes.hasNext();)
				{
					XmlNode processNode = (XmlNode)processes.next();
					pidlist[count] = processNode.getString("pid", "null");
					for(Iterator buckets = processNode.iterate("connection-queue-bucket"); buckets.hasNext();)
					{
						XmlNode bucketNode = (XmlNode)buckets.next();
						countTotalConnections += Integer.parseInt(bucketNode.getString("countTotalConnections", "null"));
						maxQueued += Integer.parseInt(bucketNode.getString("maxQueued", "null"));
						peakQueued += Integer.parseInt(bucketNode.getString("peakQueued", "null"));
						countQueued += Integer.parseInt(bucketNode.getString("countQueued", "null"));
					}

					count++;
				}
			else
				for(processes = serverNode.iterate("process"); processes.hasNext();)
				{
					XmlNode processNode = (XmlNode)processes.next();
					pidlist[count] = processNode.getString("pid", "null");
					if(pid.equals(pidlist[count]))
					{
						for(Iterator buckets = processNode.iterate("connection-queue-bucket"); buckets.hasNext();)
						{
							XmlNode bucketNode = (XmlNode)buckets.next();
							countTotalConnections += Integer.parseInt(bucketNode.getString("countTotalConnections", "null"));
							maxQueued += Integer.parseInt(bucketNode.getString("maxQueued", "null"));
							peakQueued += Integer.parseInt(bucketNode.getString("peakQueued", "null"));
							countQueued += Integer.parseInt(bucketNode.getString("countQueued", "null"));
						}

					}
					count++;
				}

			// After the loop, count equals noofPids, so "All" fills the last slot.
			pidlist[count] = "All";
		} else
		{
			statsBean.cleanUp();
			return -1;
		}
		statsBean.cleanUp();
		return 0;
	}

	/**
	 * Returns "SELECTED" when the two values are equal and "" otherwise, for marking an option in
	 * a select list.
	 */
	public String isSelected(String selectValue, String showValue)
	{
		String selected = "";
		if(selectValue.equals(showValue))
			selected = "SELECTED";
		return selected;
	}

	/**
	 * Writes to the writer that init or the three-argument overload stored in out.
	 */
	public final void returnError(String error, String url)
	{
		out.println("<script language=\"JavaScript\">");
		out.println("alert('" + error + "');");
		out.println(" window.location='" + url + "'");
		out.println("</script>");
	}

	/**
	 * Rebinds out to this response's writer before writing. If getWriter throws, it prints a
	 * message and writes through the previous writer.
	 */
	public final void returnError(String error, String url, HttpServletResponse response)
	{
		try
		{
			out = response.getWriter();
		}
		catch(Exception w)
		{
			System.out.println("IO Exception caught");
		}
		returnError(error, url);
	}

	private IWSStatsBean statsBean;
	private XmlNode parentNode;
	private String pidlist[];
	private String categoryNameList[];
	private String categoryPresentableNameList[];
	private int categoryValueList[];
	private String categoryPercentageList[];
	private int countTotalConnections;
	private int maxQueued;
	private int countQueued;
	private int peakQueued;
	private int noofPids;
	private PrintWriter out;
}
