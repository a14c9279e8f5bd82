/*
 * Lists the entries in the given server root whose names start with "https-", excluding
 * "https-admserv", in the order the directory listing returns them.
 */
package com.meltatra.iws.admin.beans;

import java.io.File;
import java.util.Vector;

public class GetHostInstance
{
	public static String admdir = "https-admserv";

	public static Vector list(String sroot)
	{
		Vector HostInstances = new Vector();

        	File aFile = new File(sroot);
        	String[] files = aFile.list();
		for (int i=0 ; i<files.length ; i++)
		{
			if ( (files[i].startsWith("https-")) && (!files[i].equals("https-admserv")))
				HostInstances.add(files[i]);
		}
		return HostInstances;
	}
}
