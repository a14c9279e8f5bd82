package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Bean Class for Collecting the Information Related To Mime Node.
 */

public class MimeBean implements AdminConstants {
    /**
     * All arrays are null until init; vslist and vsMimeList stay null when no VSCLASS id equals
     * CLASS_NAME.
     */
    private XmlNode root = null;
    private String[] vslist= null;
    private String[] vsMimeList = null;
    private String[] mimeTypes = null;
    private String[] mimeIds = null;
    /**
     * Method to get the Array of MIME File IDs.
     * @return String Array containing all the Mime File IDs.
     */    
    public String[] getAllMimeIds(){
	return mimeIds;
    }
	/**
     * Method to get the Array of MIME File Names.
     * @return String Array containing all the Mime File names.
     */    
    public String[] getAllMimeTypes(){
	return mimeTypes;
    }
	/**
     * Method to Get the MIME File name with it's ID.
	 * @param id is String Having the Value of File ID
     * @return String containing MIME File name for specific File ID passed.
     */    
    public String getFile(String id){
	// mimeIds and mimeTypes are parallel; returns the file of the first id that matches, or "" if
	// none does.
	for(int i =0; i< getAllMimeIds().length;i++){
	    
	    if(mimeIds[i].equals(id))
		return mimeTypes[i];
	}
	return "";
    }
    
    /**
     * Method to get the Array of Virtual Server Names.
     * @return String Array containing all the VS Names.
     */    
    public String[] getVSList(){
	return vslist;
    }
	/**
     * Method to get the Array of MIME ID String Associated with Virtual Server.
     * @return String Array containing all the MIME ID associated with VS.
     */    
    public String[] getVSMimeList(){
	return vsMimeList;
    }
    /**
     * Bean Initialisation Method.
	 * @param sroot is String holding the value of Servers Root.
	 * @param request is HttpServeletRequest Obect
     */    
    public void init(String sroot, HttpServletRequest request) throws ServletException {
	try{
	    root = AdminConfig.getInstance(sroot, request);
	}catch(Throwable t){
	    throw new ServletException(t.toString());
	}
	XmlNode serverNode = root.findConfig("SERVER");
	Iterator vsClassIterator;
	int vsCount = 0;
	int i = 0;
	// A missing CLASS_NAME matches no class, since equals(null) is false.
	String className = request.getParameter("CLASS_NAME");
	for(vsClassIterator = serverNode.iterate("VSCLASS"); vsClassIterator.hasNext();){
	    XmlNode vsClassNode = (XmlNode)vsClassIterator.next();
	    if(vsClassNode.getString("id","null").equals(className)){
		// Counting pass to size the arrays; the fill pass walks the same list, so i stays in
		// range.
		for(Iterator vsIterator = vsClassNode.iterate("VS"); vsIterator.hasNext();){
		    vsIterator.next();
		    vsCount++;
		}
		vslist = new String[vsCount];
		vsMimeList = new String[vsCount];
		Iterator vsIterator;
		for(vsIterator = vsClassNode.iterate("VS"); vsIterator.hasNext();){
		    XmlNode vsNode = (XmlNode)vsIterator.next();
		    vslist[i] = vsNode.getString("id","null");
		    vsMimeList[i++] = vsNode.getString("mime","null");
		}
		// Only the first class with a matching id is used.
		break;
	    }
	}

	Iterator mimeIterator;
	int mimeCount =0;
	for(mimeIterator = serverNode.iterate("MIME"); mimeIterator.hasNext();){
	    mimeIterator.next();
	    mimeCount++;
	}
	mimeTypes = new String[mimeCount];
	mimeIds = new String[mimeCount];
	i=0;
        for(mimeIterator = serverNode.iterate("MIME"); mimeIterator.hasNext();){
	    XmlNode mimeNode = (XmlNode)mimeIterator.next();
	    // A missing id or file is stored as the text "null".
	    mimeIds[i] = mimeNode.getString("id", "null");
	    mimeTypes[i++] = mimeNode.getString("file","null");
	}
    }
    /**
     * Method to evaluate whether the two Strings are equal or not.
	 * @param selected is String Containing the value which needs to be checked.
	 * @param filename is String Holding the value against which comparison need to be done.
	 * @return String containing the value 'SELECTED'.
     */
    public String isSelected(String selected, String filename){
	String returnString = "";
	// selected must not be null.
	if(selected.equals(filename))
	    returnString = "SELECTED";
	return returnString;
    }

}
