package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConnectionStatsBean
implements AdminConstants
{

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

	public int init(HttpServletRequest request, String pid, String serverName, HttpServletResponse response)
		throws ServletException
	{
		try
		{
			out = ((ServletResponse)response).getWriter();
			statsBean = new IWSStatsBean();
			parentNode = statsBean.getStatsXmlNode(request, serverName);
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
		String hostname = null;
		if(itr.hasNext())
		{
			XmlNode curr = (XmlNode)itr.next();
			int i = 0;
			for(Iterator itrx = curr.iterate("process"); itrx.hasNext();)
			{
				itrx.next();
				i++;
			}

			noofPids = i;
			pidlist = new String[noofPids + 1];
			countTotalConnections = 0;
			maxQueued = 0;
			Iterator itr1 = null;
			int count = 0;
			if(pid.equals("All"))
				for(itr1 = curr.iterate("process"); itr1.hasNext();)
				{
					XmlNode curr1 = (XmlNode)itr1.next();
					pidlist[count] = curr1.getString("pid", "null");
					for(Iterator itr2 = curr1.iterate("connection-queue-bucket"); itr2.hasNext();)
					{
						XmlNode curr2 = (XmlNode)itr2.next();
						countTotalConnections += Integer.parseInt(curr2.getString("countTotalConnections", "null"));
						maxQueued += Integer.parseInt(curr2.getString("maxQueued", "null"));
						peakQueued += Integer.parseInt(curr2.getString("peakQueued", "null"));
						countQueued += Integer.parseInt(curr2.getString("countQueued", "null"));
					}

					count++;
				}
			else
				for(itr1 = curr.iterate("process"); itr1.hasNext();)
				{
					XmlNode curr1 = (XmlNode)itr1.next();
					pidlist[count] = curr1.getString("pid", "null");
					if(pid.equals(pidlist[count]))
					{
						for(Iterator itr2 = curr1.iterate("connection-queue-bucket"); itr2.hasNext();)
						{
							XmlNode curr2 = (XmlNode)itr2.next();
							countTotalConnections += Integer.parseInt(curr2.getString("countTotalConnections", "null"));
							maxQueued += Integer.parseInt(curr2.getString("maxQueued", "null"));
							peakQueued += Integer.parseInt(curr2.getString("peakQueued", "null"));
							countQueued += Integer.parseInt(curr2.getString("countQueued", "null"));
						}

					}
					count++;
				}

			pidlist[count] = "All";
		} else
		{
			statsBean.cleanUp();
			return -1;
		}
		statsBean.cleanUp();
		itr = null;
		return 0;
	}

	public String isSelected(String selectValue, String showValue)
	{
		String selected = "";
		if(selectValue.equals(showValue))
			selected = "SELECTED";
		return selected;
	}

	public final void returnError(String error, String url)
	{
		out.println("<script language=\"JavaScript\">");
		out.println("alert('" + error + "');");
		out.println(" window.location='" + url + "'");
		out.println("</script>");
	}

	public final void returnError(String error, String url, HttpServletResponse response)
	{
		try
		{
			out = ((ServletResponse)response).getWriter();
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
