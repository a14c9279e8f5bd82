package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlConfig;
import com.meltatra.server.http.util.XmlNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * All state is static and shared by every caller, so one request's cached trees and times are seen
 * by all others.
 */
public class AdminConfig implements AdminConstants {
	
	/* Cache the properties for the messages.properties file */
	private static Properties prop = null;
	
	/* cache the admin server files */
	private static Hashtable xHash = null;
	
	/* The cache contains the last modified time for each of the * / config / files  */
	private static Hashtable xTime = new Hashtable();
	
	/* Cache the document root for AdminClasses */
	private static Hashtable objDocroot = null;
	
	/* Private constructor.. So that no one can make instances of this class */
	private AdminConfig() {
		
	}
	
	/**
	 * Copies rPath into objPath. Any failure, including a missing source file, surfaces as an
	 * IOException carrying the cause's text.
	 */
	public final static void createObjectFile(String rPath, String objPath)
	throws IOException {
		
		int available = 0;
		int readLength = 0;
		byte temp[] = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		try {
			fis=new FileInputStream(rPath);
			fos=new FileOutputStream(objPath);
			/* available - the max number of bytes that can be read at a time */
			while((available=fis.available()) > 0) {
				temp = new byte[available];
				readLength = fis.read(temp,0,available);
				fos.write(temp,0,readLength);
			}
		}catch(Throwable _e) {
			throw new IOException(_e.toString());
		} finally {
			if (fis != null) fis.close();
			if (fos != null) fos.close();
		}
	}
	
	/**
	 * The document root is cached by object-file path for the life of the class, so later edits to
	 * that file are not seen. The default "$id/docs" is used when no line mentions document-root.
	 */
	public static String getDocroot(String fPath, String objPath, HttpServletRequest request) 
	throws IOException, ServletException 
	{
		/* get the doc root for the different instance */
		if (objDocroot == null) {
			objDocroot = new Hashtable();
		}
		
		String iName = request.getParameter(PARAM_INSTANCE_NAME);
		if (!isInstanceName(iName)) {
			throw new ServletException("Invalid instance name");
		}
		ClassInfoBean classInfo = new ClassInfoBean();
		classInfo.init(fPath, request, objPath);
		String oname = classInfo.getObject();
		String dRoot = fPath + "//" + iName + "//conf_bk//" + oname;
		
		String ret = (String)objDocroot.get(dRoot);
		if (ret == null) {
			ret = "$id/docs";
			BufferedReader bfr = new BufferedReader(new FileReader(dRoot));
			String str = bfr.readLine();
			while (str!=null) {
				int tempEnd = str.length();
				int tempStart = str.indexOf("document-root");
				if (tempStart == -1) {
					str = bfr.readLine();
					continue;
				}
				// Only the first line containing "document-root" is parsed; the break below ends
				// the scan. Given NameTrans fn="document-root" root="/usr/bin", skipping 13
				// characters then 5 after "root=" leaves "/usr/bin" with its quotes. The step
				// below drops the first quote and the last character, giving /usr/bin.
				str = str.substring(13+tempStart, tempEnd);
			/*
			  File Syntax :
			  <Object name=default>
			  ......
			  NameTrans fn="document-root" root="/usr/bin"
			  ......
			  </Object>
			   * 
			   */
				tempEnd = str.length();
				tempStart = str.indexOf("root=");
				if (tempStart != -1) {
					ret = str.substring(5 + tempStart, tempEnd);
					tempEnd = ret.length();
					tempStart = ret.indexOf("\"");
					if (tempStart != -1) {
						ret = ret.substring(tempStart + 1, tempEnd - 1);
					}
				}
				break;
			}
			bfr.close();
			
			/* Put the doc root for this instance in the cache */
			objDocroot.put(dRoot,ret);
			return ret;
		}
		else
			return ret;
		
	}
	
	public static XmlNode getInstance(String rPath, HttpServletRequest request) 
	throws ServletException {
		return getInstance(rPath,request,"server.xml");
	}
	
	/* Caching the xml node for the corresponding server configuration */
	public static XmlNode getInstance(String rPath, HttpServletRequest request, String fileName) 
	throws ServletException {
		long lTime = 0;
		XmlNode xNode = null;
		String iName = "";
		String path = "";
		iName = request.getParameter(PARAM_INSTANCE_NAME);
		// The instance parameter must be present. The admin server instance reads from config,
		// while any other instance must pass the name check and reads from conf_bk.
		if (iName.equals(HTTPS_ADM)) {
			path = rPath + "//" + iName + "//config//" + fileName;
		} else {
			if (!isInstanceName(iName)) {
				throw new ServletException("Invalid instance name");
			}
			path = rPath + "//" + iName + "//conf_bk//" + fileName;
		}
		
		/* Caching Algorithm :
		 * If you are getting a request for a file which is not in the currently hashed admin files then read the file and set it in the hash
		 * If you are reading a file which has a later time then you need to change the hashtable. For this you need another hashatble which
		 * gives you the last accessed Time. 
		 */
		if (xHash == null) {
			xHash = new Hashtable();
		}
		
		/* See whats the time that you got last and if the modification of this file is greateer than the on in hash then read this file */
		xNode = (XmlNode)xHash.get(path);
		Long xAFile = (Long)xTime.get(path);
		long xLTime;
		if (xAFile==null)
			xLTime=0;
		else 
			xLTime = xAFile.longValue();
		
		// A fresh XmlConfig is built on every call only to read the file's modification time. The
		// file is parsed again only when it is not cached or is newer than the stored time.
		XmlConfig xConfig = new XmlConfig(path);
		lTime = xConfig.getLastModified();
		
		if (xNode == null || lTime > xLTime) {
			try {
				xNode = xConfig.parseConfig();
				xHash.put(path,xNode);
				// The stored time is the file's modification time, not the time it was read, so
				// the comparison above detects changes made after parsing.
				xTime.put(path,new Long(lTime));
			}catch(Throwable _e) {
				throw new ServletException(_e.toString());
			}
		}
		
		return xNode;
	}
	
	public static String getMessage(String rPath, String msg) {
		try {
			// Loaded once from the first rPath that holds the file; later rPath values are ignored.
			// prop is set only after a whole load, so a failed load is tried again by the next call.
			if (prop == null) {
				Properties loaded = new Properties();
				String inProp = rPath + "/bin/https/httpadmin/html/" + "messages.properties";
				FileInputStream fProp = new FileInputStream(inProp);
				try {
					loaded.load(fProp);
				} finally {
					fProp.close();
				}
				prop = loaded;
			}
		}catch(Throwable _e) {
			return "Error in loading message file";
		}
		return prop.getProperty(msg);
	}
	
	public static XmlNode getRoot() {
		return null;
	}
	
	/**
	 * Returns 0 for a rejected instance name. File.lastModified also gives 0 when the file does
	 * not exist.
	 */
	public static long getXmlLastModified(String rPath, String fileName, HttpServletRequest request) {
		String path = "";
		String iName = "";
		iName = request.getParameter(PARAM_INSTANCE_NAME);
		if (iName.equals(HTTPS_ADM)) {
			path = rPath + "//" + iName + "//config//" + fileName;
		} else {
			if (!isInstanceName(iName)) {
				return 0L;
			}
			path = rPath + "//" + iName + "//conf_bk//" + fileName;
		}
		
		return (new File(path)).lastModified();
	}
	
	/* An instance name is a single folder name below the server root */
	private static boolean isInstanceName(String name) {
		if (name == null) {
			return true;
		}
		return name.indexOf('/') == -1 && name.indexOf('\\') == -1
			&& !name.equals(".") && !name.equals("..");
	}
	
	public synchronized void setRoot(XmlNode root) {
	}
	
	/**
	 * Stores the file's current modification time under fName. A cached tree under the same path
	 * then counts as current until the file changes again. fName must be built exactly like the
	 * path in getInstance to hit that entry.
	 */
	public synchronized static void setTime(String fName) {
		Long tempNum;
		File temp = new File(fName);
		tempNum = new Long(temp.lastModified());
		xTime.put(fName,tempNum);
	}
}
