/*
 * Reads and edits connection groups, which are CONNECTIONGROUP children of LS listener nodes under
 * the SERVER element of an admin XML configuration, and exposes one group's settings to a page.
 * CreateLS, DeleteGroup and EditGroup change the document they are passed in place. formNode and
 * formCertificate load the configuration through init, find a group by listener id and group id,
 * and replace its SSLPARAMS child with a rebuilt copy. An instance is filled by init, which calls
 * initialize, and the getters then read the copied fields.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class ConnectionGroupBean
implements AdminConstants
{

	public ConnectionGroupBean()
	{
	}

	/**
	 * Adds a connection group to the listener whose id equals id and returns 0, or returns -1 when
	 * the duplicate check below rejects ip. The group's security settings follow the listener's
	 * security value.
	 */
	public static int CreateLS(String id, String ip, String servername, String defaultvs, XmlNode doc)
	{
		Iterator ls = doc.findConfig("SERVER").iterate("LS");
		XmlNode node = null;
		String securitystatus = "off";
		String entry = "";
		String matchingip = null;
		while(ls.hasNext())
		{
			node = (XmlNode)ls.next();
			if(node.getString("id", null).equals(id))
			{
				// Remembers the listener's security flag so that the new group gets a default
				// SSLPARAMS node only when it reads exactly "on".
				securitystatus = node.getString("security", null);
				// A duplicate IP is rejected, and so is the wildcard IP once the listener has any group
				for(Iterator cg = node.iterate("CONNECTIONGROUP"); cg.hasNext();)
				{
					XmlNode cgnode = (XmlNode)cg.next();
					matchingip = cgnode.getString("matchingip", null);
					if(matchingip.equals(ip))
						return -1;
					if(ip.equals("0.0.0.0"))
						return -1;
				}

				break;
			}
		}

		entry = id + "_" + ip + "_" + node.getString("port", "");
		XmlNode cgnode = new XmlNode(node, "CONNECTIONGROUP", "", "", 0);
		cgnode.addChild("id", entry, "", 0);
		cgnode.addChild("matchingip", ip, "", 0);
		cgnode.addChild("servername", servername, "", 0);
		cgnode.addChild("defaultvs", defaultvs, "", 0);
		if(securitystatus.equals("on"))
			cgnode.addChild(LSInfoBean.GetDefaultSSLNode(cgnode));
		node.addChild(cgnode);
		return 0;
	}

	/**
	 * Scans every listener, not only the first match, and removes the first group whose id equals
	 * entry under each listener with a matching id. It always returns 0.
	 */
	public static int DeleteGroup(String id, String entry, XmlNode doc)
		throws ServletException
	{
		Iterator ls = doc.findConfig("SERVER").iterate("LS");
		do
		{
			if(!ls.hasNext())
				break;
			XmlNode node = (XmlNode)ls.next();
			if(node.getString("id", null).equals(id))
			{
				for(Iterator cg = node.iterate("CONNECTIONGROUP"); cg.hasNext();)
				{
					XmlNode cgnode = (XmlNode)cg.next();
					if(cgnode.getString("id", null).equals(entry))
					{
						node.removeChild(cgnode);
						// Stops iterating the group list right after removing a child from it.
						break;
					}
				}

			}
		} while(true);
		return 0;
	}

	/**
	 * Overwrites only the servername and defaultvs children of the matching group. Its other
	 * children, including any SSLPARAMS, are left as they are. It always returns 0.
	 */
	public static int EditGroup(String id, String entry, String servername, String defaultvs, XmlNode doc)
		throws ServletException
	{
		Iterator ls = doc.findConfig("SERVER").iterate("LS");
		while(ls.hasNext()) 
		{
			XmlNode node = (XmlNode)ls.next();
			if(node.getString("id", null).equals(id))
			{
				for(Iterator cg = node.iterate("CONNECTIONGROUP"); cg.hasNext();)
				{
					XmlNode cgnode = (XmlNode)cg.next();
					if(cgnode.getString("id", null).equals(entry))
					{
						
						// Walks all children of the group and matches them by element name, so
						// every child named servername or defaultvs is updated.
						for(Iterator cgi = cgnode.iterate(); cgi.hasNext();)
						{
							XmlNode temp = (XmlNode)cgi.next();
							if(temp.getName().equals("servername"))
								temp.setValue(servername);
							if(temp.getName().equals("defaultvs"))
								temp.setValue(defaultvs);
						}

						break;
					}
				}

				break;
			}
		}
		return 0;
	}

	/**
	 * Builds a replacement SSLPARAMS under parentNode that copies every SSL setting from currNode
	 * except the certificate nickname, which becomes name.
	 */
	private static XmlNode UpdateCert(XmlNode currNode, String name, XmlNode parentNode)
	{
		XmlNode sslparams = new XmlNode(parentNode, "SSLPARAMS", "", "", 0);
		sslparams.addChild("servercertnickname", name, "", 0);
		sslparams.addChild("ssl2", currNode.getString("ssl2", null), "", 0);
		sslparams.addChild("ssl2ciphers", currNode.getString("ssl2ciphers", null), "", 0);
		sslparams.addChild("ssl3", currNode.getString("ssl3", null), "", 0);
		sslparams.addChild("ssl3tlsciphers", currNode.getString("ssl3tlsciphers", null), "", 0);
		sslparams.addChild("tls", currNode.getString("tls", null), "", 0);
		sslparams.addChild("tlsrollback", currNode.getString("tlsrollback", null), "", 0);
		sslparams.addChild("clientauth", currNode.getString("clientauth", null), "", 0);
		return sslparams;
	}

	/**
	 * Builds a replacement SSLPARAMS under parentNode according to option. "ssl2Type" rewrites the
	 * SSL2 switch and SSL2 cipher list from args. "ssl3Type" rewrites the SSL3, TLS and rollback
	 * switches and the SSL3/TLS cipher list. "clientauth" rewrites only client authentication.
	 * Each of these copies the remaining values from currNode. "defaultSetting" returns the
	 * default node, and any other option returns null.
	 */
	private static XmlNode UpdateSSLParams(Hashtable args, XmlNode currNode, String option, XmlNode parentNode)
	{
		XmlNode sslnode = null;
		String ssl2 = "off";
		String tlsrollback = "off";
		String ssl3 = "off";
		String tls = "off";
		String sslcipherstring = "";
		if(option.equals("ssl2Type"))
		{
			sslnode = new XmlNode(parentNode, "SSLPARAMS", "", "", 0);
			// A checkbox absent from args counts as "off", so clearing a box turns the protocol
			// off.
			ssl2 = nullToDefault(args.get("ssl2"), "off");
			sslcipherstring = getCipherString(args, SSL2_CIPHER_ARR);
			sslnode.addChild("servercertnickname", currNode.getString("servercertnickname", null), "", 0);
			sslnode.addChild("ssl2", ssl2, "", 0);
			sslnode.addChild("ssl2ciphers", sslcipherstring, "", 0);
			sslnode.addChild("ssl3", currNode.getString("ssl3", null), "", 0);
			sslnode.addChild("ssl3tlsciphers", currNode.getString("ssl3tlsciphers", null), "", 0);
			sslnode.addChild("tls", currNode.getString("tls", null), "", 0);
			sslnode.addChild("tlsrollback", currNode.getString("tlsrollback", null), "", 0);
			sslnode.addChild("clientauth", currNode.getString("clientauth", null), "", 0);
		} else
		if(option.equals("clientauth"))
		{
			sslnode = new XmlNode(parentNode, "SSLPARAMS", "", "", 0);
			// Unlike the other fields, clientauth has no default, so args must hold a "clientauth"
			// entry for this option.
			String clientauth = args.get("clientauth").toString();
			sslnode.addChild("servercertnickname", currNode.getString("servercertnickname", null), "", 0);
			sslnode.addChild("ssl2", currNode.getString("ssl2", null), "", 0);
			sslnode.addChild("ssl2ciphers", currNode.getString("ssl2ciphers", null), "", 0);
			sslnode.addChild("ssl3", currNode.getString("ssl3", null), "", 0);
			sslnode.addChild("ssl3tlsciphers", currNode.getString("ssl3tlsciphers", null), "", 0);
			sslnode.addChild("tls", currNode.getString("tls", null), "", 0);
			sslnode.addChild("tlsrollback", currNode.getString("tlsrollback", null), "", 0);
			sslnode.addChild("clientauth", clientauth, "", 0);
		} else
		if(option.equals("ssl3Type"))
		{
			sslnode = new XmlNode(parentNode, "SSLPARAMS", "", "", 0);
			sslcipherstring = getCipherString(args, SSL3_CIPHER_ARR);
			ssl3 = nullToDefault(args.get("ssl3"), "off");
			tls = nullToDefault(args.get("tls"), "off");
			tlsrollback = nullToDefault(args.get("tlsrollback"), "off");
			sslnode.addChild("servercertnickname", currNode.getString("servercertnickname", null), "", 0);
			sslnode.addChild("ssl2", currNode.getString("ssl2", null), "", 0);
			sslnode.addChild("ssl2ciphers", currNode.getString("ssl2ciphers", null), "", 0);
			sslnode.addChild("ssl3", ssl3, "", 0);
			sslnode.addChild("ssl3tlsciphers", sslcipherstring, "", 0);
			sslnode.addChild("tls", tls, "", 0);
			sslnode.addChild("tlsrollback", tlsrollback, "", 0);
			sslnode.addChild("clientauth", currNode.getString("clientauth", null), "", 0);
		} else
		if(option.equals("defaultSetting"))
			sslnode = LSInfoBean.GetDefaultSSLNode(parentNode);
		return sslnode;
	}

	/**
	 * Loads the configuration, sets the certificate nickname of one group's SSLPARAMS to certname,
	 * and returns the SERVER node. Groups without SSLPARAMS are left unchanged.
	 */
	public static XmlNode formCertificate(HttpServletRequest req, String sroot, String lsid, String matchIpId, String certname)
		throws ServletException
	{
		ConnectionGroupBean cgBean = new ConnectionGroupBean();
		cgBean.init(sroot, req, lsid, matchIpId);
		XmlNode doc = cgBean.root.findConfig("SERVER");
		Iterator ls = doc.iterate("LS");
		do
		{
			if(!ls.hasNext())
				break;
			XmlNode node = (XmlNode)ls.next();
			// The stored listener id is trimmed before the comparison, but lsid is not.
			if(lsid.equals(node.getString("id", null).trim()))
			{
				for(Iterator cg = node.iterate("CONNECTIONGROUP"); cg.hasNext();)
				{
					XmlNode currNode = (XmlNode)cg.next();
					String tempid = currNode.getString("id", "");
					if(tempid.equals(matchIpId))
					{
						XmlNode sslNode = currNode.findConfig("SSLPARAMS");
						if(sslNode != null)
						{
							XmlNode tempn = UpdateCert(sslNode, certname, currNode);
							// Removes the old SSLPARAMS before attaching the rebuilt one, so the
							// group keeps a single SSLPARAMS child.
							currNode.removeChild(sslNode);
							currNode.addChild(tempn);
							break;
						}
					}
				}

			}
		} while(true);
		return doc;
	}

	/**
	 * Works like formCertificate, but the replacement SSLPARAMS comes from UpdateSSLParams with
	 * the request arguments and option.
	 */
	public static XmlNode formNode(Hashtable args, HttpServletRequest req, String sroot, String lsid, String matchIpId, String option)
		throws ServletException
	{
		ConnectionGroupBean cgBean = new ConnectionGroupBean();
		cgBean.init(sroot, req, lsid, matchIpId);
		XmlNode doc = cgBean.root.findConfig("SERVER");
		Iterator ls = doc.iterate("LS");
		do
		{
			if(!ls.hasNext())
				break;
			XmlNode node = (XmlNode)ls.next();
			if(lsid.equals(node.getString("id", null).trim()))
			{
				for(Iterator cg = node.iterate("CONNECTIONGROUP"); cg.hasNext();)
				{
					XmlNode currNode = (XmlNode)cg.next();
					String tempid = currNode.getString("id", "");
					if(tempid.equals(matchIpId))
					{
						XmlNode sslNode = currNode.findConfig("SSLPARAMS");
						if(sslNode != null)
						{
							XmlNode tempn = UpdateSSLParams(args, sslNode, option, currNode);
							currNode.removeChild(sslNode);
							currNode.addChild(tempn);
							break;
						}
					}
				}

			}
		} while(true);
		return doc;
	}

	/**
	 * Lists the ids of all virtual servers, across every VSCLASS, whose comma-separated
	 * connections value names this group's id. It needs initialize to have set root and id.
	 */
	public String[] getAllVSUsingConnection()
	{
		Iterator vsClasses = root.findConfig("SERVER").iterate("VSCLASS");
		Vector v = new Vector();
		String vsName = "";
		String connection = "";
		do
		{
			if(!vsClasses.hasNext())
				break;
			XmlNode vsClassNode = (XmlNode)vsClasses.next();
			Iterator vses = vsClassNode.iterate("VS");
			do
			{
				if(!vses.hasNext())
					break;
				XmlNode vsNode = (XmlNode)vses.next();
				vsName = vsNode.getString("id", "null").trim();
				connection = vsNode.getString("connections", null);
				// Both sides are wrapped in commas so that only whole entries match. For
				// connections "a_1,b_2" the text becomes ",a_1,b_2,", which contains ",b_2," but
				// not ",b_," for id "b_".
				if(connection != null && ("," + connection + ",").indexOf("," + id + ",") != -1)
					v.add(vsName);
			} while(true);
		} while(true);
		return VSBean.getStringArrayFromVector(v);
	}

	public String getCertificateName()
	{
		return certificateName;
	}

	/**
	 * Returns "checked" when sslvalues exactly equals one stored cipher token, including its "+"
	 * or "-" prefix, in the list that name selects. Any other name gives "". For "ssl3Ciphers"
	 * without a match, the code falls through to the ssl2 test and returns "".
	 */
	public String getChecked(String name, String sslvalues)
	{
		if(name.trim().equalsIgnoreCase("ssl3Ciphers"))
		{
			for(int i = 0; i < ssl3CipherArr.length; i++)
				if(sslvalues.equals(ssl3CipherArr[i]))
					return "checked";

		}
		if(name.trim().equalsIgnoreCase("ssl2Ciphers"))
		{
			for(int i = 0; i < ssl2CipherArr.length; i++)
				if(sslvalues.equals(ssl2CipherArr[i]))
					return "checked";

			return "";
		} else
		{
			return "";
		}
	}

	/**
	 * Turns checkbox arguments into a cipher list. A cipher whose argument is "on" (any case) is
	 * written "+name", any other present value is written "-name", and an absent one leaves an
	 * empty slot. A comma separates every position. For ciphers {a,b,c} with a=on, b absent and
	 * c=off the result is "+a,,-c".
	 */
	public static String getCipherString(Hashtable args, String ciphers[])
	{
		String sslcipherstring = "";
		for(int i = 0; i < ciphers.length; i++)
		{
			if(args.get(ciphers[i].trim()) != null)
			{
				if(args.get(ciphers[i].trim()).toString().equalsIgnoreCase("on"))
					sslcipherstring = sslcipherstring + "+" + ciphers[i];
				else
					sslcipherstring = sslcipherstring + "-" + ciphers[i];
			}
			// A comma follows every cipher except the last, whether or not that cipher produced
			// text.
			if(ciphers.length - i != 1)
				sslcipherstring = sslcipherstring + ",";
		}

		return sslcipherstring;
	}

	/**
	 * Treats "yes", "on" or "1", trimmed and in any case, as "on". A null value or any other text
	 * gives "off". The four status getters below follow the same rule.
	 */
	public String getClientStatus()
	{
		if(clientAuth == null)
			return "off";
		if(clientAuth.trim().equalsIgnoreCase("yes") || clientAuth.trim().equalsIgnoreCase("on") || clientAuth.trim().equalsIgnoreCase("1"))
			return "on";
		else
			return "off";
	}

	public String getDefaultVS()
	{
		return defaultvs;
	}

	public String getId()
	{
		return id;
	}

	public String getIp()
	{
		return ip;
	}

	public String getRollbackStatus()
	{
		if(rollbackStatus == null)
			return "off";
		if(rollbackStatus.trim().equalsIgnoreCase("yes") || rollbackStatus.trim().equalsIgnoreCase("on") || rollbackStatus.trim().equalsIgnoreCase("1"))
			return "on";
		else
			return "off";
	}

	public boolean getSecurity()
	{
		return security;
	}

	public String getServername()
	{
		return sname;
	}

	public String getSsl2Cipher()
	{
		return nullToEmpty(ssl2Cipher);
	}

	public String getSsl2Status()
	{
		if(ssl2Status == null)
			return "off";
		if(ssl2Status.trim().equalsIgnoreCase("yes") || ssl2Status.trim().equalsIgnoreCase("on") || ssl2Status.trim().equalsIgnoreCase("1"))
			return "on";
		else
			return "off";
	}

	public String getSsl3Cipher()
	{
		return nullToEmpty(ssl3Cipher);
	}

	public String getSsl3Status()
	{
		if(ssl3Status == null)
			return "off";
		if(ssl3Status.trim().equalsIgnoreCase("yes") || ssl3Status.trim().equalsIgnoreCase("on") || ssl3Status.trim().equalsIgnoreCase("1"))
			return "on";
		else
			return "off";
	}

	public String getTlsStatus()
	{
		if(tlsStatus == null)
			return "off";
		if(tlsStatus.trim().equalsIgnoreCase("yes") || tlsStatus.trim().equalsIgnoreCase("on") || tlsStatus.trim().equalsIgnoreCase("1"))
			return "on";
		else
			return "off";
	}

	public void init(XmlNode doc, String lsid, String matchingId)
		throws ServletException
	{
		root = doc;
		initialize(lsid, matchingId);
	}

	/**
	 * Loads the configuration for sroot and the request. Any Throwable is rethrown as a
	 * ServletException that carries its text, so callers handle only one exception type.
	 */
	public void init(String sroot, HttpServletRequest req, String lsid, String matchingId)
		throws ServletException
	{
		try
		{
			root = AdminConfig.getInstance(sroot, req);
		}
		catch(Throwable e)
		{
			throw new ServletException(e.toString());
		}
		initialize(lsid, matchingId);
	}

	/**
	 * Copies the group's fields from the first group under the listener lsid whose trimmed id
	 * equals entry. Without a match every field stays null. security becomes true only when the
	 * group has SSLPARAMS.
	 */
	public void initialize(String lsid, String entry)
		throws ServletException
	{
		XmlNode doc = root.findConfig("SERVER");
		Iterator ls = doc.iterate("LS");
		do
		{
			if(!ls.hasNext())
				break;
			XmlNode node = (XmlNode)ls.next();
			// Both ids are trimmed here. A listener without an id is compared as the text "null".
			if(lsid.trim().equals(node.getString("id", "null").trim()))
			{
				for(Iterator group = node.iterate("CONNECTIONGROUP"); group.hasNext();)
				{
					XmlNode currNode = (XmlNode)group.next();
					if(entry.equals(currNode.getString("id", null).trim()))
					{
						id = currNode.getString("id", null);
						ip = currNode.getString("matchingip", null);
						defaultvs = currNode.getString("defaultvs", null);
						sname = currNode.getString("servername", null);
						XmlNode sslNode = currNode.findConfig("SSLPARAMS");
						if(sslNode != null)
						{
							security = true;
							certificateName = sslNode.getString("servercertnickname", null);
							ssl2Status = sslNode.getString("ssl2", null);
							ssl2Cipher = sslNode.getString("ssl2ciphers", null);
							ssl3Status = sslNode.getString("ssl3", null);
							ssl3Cipher = sslNode.getString("ssl3tlsciphers", null);
							ssl2CipherArr = tokenizeArr(ssl2Cipher);
							ssl3CipherArr = tokenizeArr(ssl3Cipher);
							tlsStatus = sslNode.getString("tls", null);
							rollbackStatus = sslNode.getString("tlsrollback", null);
							clientAuth = sslNode.getString("clientauth", null);
						}
						// Only the inner group loop ends here, so later listeners with the same id
						// are still searched.
						break;
					}
				}

			}
		} while(true);
	}

	private static String nullToDefault(Object value, String defaultvalue)
	{
		if(value != null)
			return value.toString();
		else
			return defaultvalue;
	}

	private static String nullToEmpty(Object value)
	{
		if(value != null)
			return value.toString();
		else
			return "";
	}

	/**
	 * Splits vals at commas. StringTokenizer skips empty tokens, so "+a,,-c" gives {"+a", "-c"}.
	 * The array is sized by countTokens first, then filled in order.
	 */
	public static String[] tokenizeArr(String vals)
	{
		int i = 0;
		StringTokenizer st = new StringTokenizer(vals, ",");
		String arr[] = new String[st.countTokens()];
		while(st.hasMoreTokens()) 
			arr[i++] = st.nextToken();
		return arr;
	}

	private String id = null;
	private String ip = null;
	private String defaultvs = null;
	private String sname = null;
	private String certificateName = null;
	private String ssl2Status = null;
	private String ssl2Cipher = null;
	private String ssl3Status = null;
	private String ssl3Cipher = null;
	/**
	 * Tokens of the cipher strings, each with its "+" or "-" prefix, which getChecked compares
	 * against.
	 */
	private String ssl3CipherArr[] = null;
	private String ssl2CipherArr[] = null;
	private String tlsStatus = null;
	private String rollbackStatus = null;
	private String clientAuth = null;
	/**
	 * Configuration tree set by init, which initialize and getAllVSUsingConnection search from.
	 */
	private XmlNode root = null;
	private boolean security;

}
