package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * A class which handles the manipulation and storage of information
 * about acl
 */
public class AclBean implements AdminConstants {

	/**
	 * The tree that this bean's init read. getAllVSUsingAcl reads it, so init must have run
	 * before that call.
	 */
	private XmlNode root = null;
	
	//sections for the virtual servers
	private String []vslist = null;
	private String [] vsAclList = null;
	//are these required
	private String []vsAclId = null;
	private String []vsAclBasedn = null;
	private String []vsAclCert = null;
	private String []vsAclDatabase = null;
	
	// acl files section 
	private String[] aclFiles = null;
	private String[] aclIds = null;
	private int aclcount = 0;

	private Vector vec_vslist = new Vector();
	private Vector vec_aclid = new Vector();
	//local vectors for each vs
	private Vector vec_dbid = new Vector();
	private Vector vec_dbdatabase = new Vector();
	private Vector vec_dbbasedn = new Vector();
	private Vector vec_dbcertmap = new Vector();

	/**
	 * Stays null until an init finds at least one ACL file, and it is never cleared by a later
	 * init that finds none.
	 */
	public String[] getAllAclFiles() {
		return aclFiles;
	}

	public String[] getAllAclIds() {
		return aclIds;
	}

	/**
	 * Lists the ids of every VS, across all classes, whose aclids attribute contains aclId.
	 */
	public String[]getAllVSUsingAcl(String aclId) {
		Iterator servIt = root.findConfig(SERVER_ELEMENT).iterate(COVS_ELEMENT);
		XmlNode classInst = null;
		Vector vec_allVS = new Vector();

		//go through all the COVS tags - overall class
		while (servIt.hasNext()) {
			classInst = (XmlNode)servIt.next();
			//walk the VS elements of this class
			Iterator vsClassInstances = classInst.iterate(VS_ELEMENT);

			while(vsClassInstances.hasNext()) {
				//get the VS element and its attributes
				XmlNode vsInstance = (XmlNode)vsClassInstances.next();
				String sVSname = vsInstance.getString("id", NULL).trim();
				String acllistString = vsInstance.getString("aclids", NULL);

				if (acllistString!=null) {
					// aclId must be one of the comma-separated ids of the attribute.
					if (("," + acllistString + ",").indexOf("," + aclId + ",") != -1)
						vec_allVS.add(sVSname);
				}
			}
		}
		return getStringArrayFromVector(vec_allVS);
	}

	public int getCount() {
		return aclcount;
	}

	
	/**
	 * Returns "" when the id is unknown or there are no ACL files. With aclcount 0 the loop never
	 * reads the null arrays.
	 */
	public String getFile(String id) {
		for(int i=0; i<aclcount; i++)
			if( aclIds[i].equals(id)) {
				return aclFiles[i];
			}
		return "";
	}
	
	/**
	 * get a String array from a vector.
	 * Should be moved into a utility package 
	 */
	private static String[] getStringArrayFromVector(Vector vec) {
		Object conObj[] = vec.toArray();

		String []retArray = new String[conObj.length];

		for(int i=0; i<conObj.length; i++) {
			retArray[i] = (String)conObj[i];
		} //end for

		vec.clear();
		return retArray;
	}

	/**
	 * The six vectors are parallel: index k in each describes the same row. Read all six after one
	 * init so the rows stay aligned.
	 */
	public String[] getUserdb_basedn() {
		return getStringArrayFromVector(vec_dbbasedn);
		
	}

	public String[] getUserdb_certmap() {
		return getStringArrayFromVector(vec_dbcertmap);
		
	}

	public String[] getUserdb_database() {
		return getStringArrayFromVector(vec_dbdatabase);
		
	}

	public String[] getUserdb_id() {
		return getStringArrayFromVector(vec_dbid);
		
	}

	public String[] getVSAclId() {
		return getStringArrayFromVector(vec_aclid);
		
	}

	public String[] getVSList() {
		return getStringArrayFromVector(vec_vslist);
		
	}

	/**
	 * Rows are appended to the vectors and never reset. Calling init twice without draining the
	 * getters doubles the rows.
	 */
	public void init(String rPath, HttpServletRequest request) 
	throws ServletException {
		int i = 0;
		try {
			root = AdminConfig.getInstance(rPath, request);
			
		}catch(Throwable _e) {
			throw new ServletException(_e.toString());
		}

		XmlNode instance = root.findConfig(SERVER_ELEMENT);
		XmlNode classInst = null;
		Iterator servIt = null;
		String className = null;

		className = request.getParameter(PARAM_CLASS_NAME);

		for(servIt = instance.iterate(COVS_ELEMENT); servIt.hasNext();) {
			classInst = (XmlNode)servIt.next();
			String covsclass = classInst.getString("id", NULL);

			// A missing CLASS_NAME parameter matches no class and leaves the VS vectors empty.
			if (covsclass.equals(className)) {
				// now read the vses for this class
				vslist = new String[i];
				vsAclList = new String[i];
				vsAclBasedn = new String[i];
				vsAclId = new String[i];
				vsAclCert = new String[i];
				vsAclDatabase = new String[i];

				for( Iterator vsit = classInst.iterate(VS_ELEMENT); vsit.hasNext(); ) {
					boolean added = false;
					XmlNode vsTag = (XmlNode)vsit.next();
					Iterator userdbit = vsTag.iterate();
					// Adds one row per USERDB child, repeating the VS id and aclids on each. A VS
					// with two USERDB children gives two rows.
					while (userdbit.hasNext())
					{
						XmlNode enablesubtag = (XmlNode)userdbit.next();
						
						if (enablesubtag.getName().equals(USERDB_ELEMENT)) {
							vec_dbid.add(enablesubtag.getString("id", ""));
							vec_dbdatabase.add(enablesubtag.getString("database",""));
							vec_dbbasedn.add(enablesubtag.getString("basedn",""));
							vec_dbcertmap.add(enablesubtag.getString("certmaps",""));
							vec_vslist.add(vsTag.getString("id", NULL));
							vec_aclid.add(vsTag.getString("aclids", ""));
				
							added = true;
						}
					}
					
					// A VS with no USERDB child still gets one row, with empty database fields, so
					// all six vectors keep the same length.
					if (!added) {
						vec_vslist.add(vsTag.getString("id", NULL));
						vec_aclid.add(vsTag.getString("aclids", ""));
						vec_dbid.add("");
						vec_dbdatabase.add("");
						vec_dbbasedn.add("");
						vec_dbcertmap.add("");
					}
				}
			}
		}
		/* Start The Acl Part */
		//Count the ACL Files 
		Iterator itemp = instance.iterate(ACL_ELEMENT);

		// The first pass only counts, to size the arrays. The fill pass below walks the same
		// ACLFILE children in the same order.
		int count_acl = 0;
		while(itemp.hasNext()) {
			itemp.next();
			count_acl++;
		}
		aclcount = count_acl;

		// With no ACLFILE elements the arrays keep their previous value, which is null on a new
		// bean.
		if (aclcount == 0) {
			return;
		}


		aclFiles = new String[count_acl];
		aclIds = new String[count_acl];

		//fill the arrays
		int ii = 0;
		for (Iterator it1 = instance.iterate(ACL_ELEMENT); it1.hasNext(); ) {
			XmlNode item = (XmlNode)it1.next();
			aclIds[ii] = item.getString(ACL_ID_ATTR, NULL);
			aclFiles[ii++] = item.getString(ACL_FILE_ATTR, NULL);
		}
	}
	
	/**
	 * Returns "SELECTED" when the two match, else "". index must not be null.
	 */
	public String isSelected(String index, String id) {
		String val = "";
		if(index.equals(id))
			val="SELECTED";
		return val;
	}
}
