package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
** A bean that gets all the information to do with document roots.
** Calculates all the required macros.
** @see AdminConstants
*/

public class DocRootBean implements AdminConstants 
{
        // root node of the server
        private XmlNode  root = null;
        
	// list of vsids
	private String[] vsIds;

	// vsclass id
	private String className;

	// docroot filename
	private String docRoot;

	/**
	** Hashtable used to store the docroot files corresponding
	** to each of the vsids.
	*/
	private Hashtable docRootFiles = new Hashtable();
        
        // index of the first macro in the docroot, -1 if there is none
	private int nomacros = 0;
        
        // set when the docroot is exactly the docroot macro
	private int yesmacros = 0;

	/**
	** Evaluates the docroot file and returns the file that corresponds to 
	** the vsid.
	** @param vsid The id of the virtual server
	** @param classname The id of the vsclass
	** @param docRoot  The docroot without the macros
	*/

	public String evaluateDocroot (String vsid, String className, String docRoot)
	{
		// and search in the VS tag specific to the vsid
		return evaluateDocroot (vsid, className, docRoot, root.findConfig ("SERVER"));
	}

	/**
	** Evaluates the docroot file and returns the file that corresponds to 
	** the vsid.
	** @param vsid The id of the virtual server
	** @param classname The id of the vsclass
	** @param docRoot  The docroot without the macros
	** @param serverNode The server node of this instance to prevent
	** 		reparsing of the document for every call.
	*/
	public static String evaluateDocroot (
				String vsid,
				String className,
			   	String docRoot,
				XmlNode serverNode
		)
	{
		/**
		** Tokenize the document root.
		** @fixme Assumes that $ cannot be present in file names.
		*/
		StringTokenizer file = new StringTokenizer (docRoot, "/");
			
		// Splits the path on "/" and each element on "$". Only a piece that follows a "$" is
		// looked up with findInXml; plain text is kept as it is. So "/a/$x/b" with x = "docs"
		// gives "/a/docs/b". A "/" is added after every element and the last one is cut off on
		// return.
		String token = null;

		/**
		** Buffer that stores the entire document root.
		*/
		String buffer;

		// if the docroot starts with a /
		if (docRoot.indexOf("/") == 0)
			buffer = "/";
		else
			buffer = "";
		
		// iterate through the tkns
		while (file.hasMoreTokens()) {
			
			// store the current token in this variable
			token = file.nextToken();
			
			// tokenize it with $ as the delimitr
			StringTokenizer folders = new StringTokenizer (token, "$");

			// iterate through each of the tokens
			while (folders.hasMoreTokens()) {
			
				// get token
				String currToken = folders.nextToken();

				// the first piece of an element is plain text unless the element starts with $
				boolean plain = !token.equals ("") && !token.startsWith ("$");

				// use the macros
                                // get the value of the token from the document
				String attribute = plain ? currToken : findInXml(currToken, vsid, className, serverNode);

				// A macro with no value regains its "$", so an unresolved "$x" stays "$x".
				if (attribute.equals ("")) {

					// if nothing was found give back the same name
					// with $ preceedeing it
					attribute = "$" + currToken;
				}

				// set the token to empty as it has been consumed
				token = "";

				// reset the buffer
				buffer = buffer + attribute;
			}
			// add the same token to the buffer
			buffer = buffer + token  + "/" ;

		}

		// return bufer
		return buffer.substring (0, buffer.length () - 1);


	}

	/**
	** Looks up the value of a macro, first in the VS tag of the vsid
	** and then in the VSCLASS tag of the class.
	** Returns an empty string if the macro is not found.
	*/
	public static String findInXml (String name, String vsid, String className, XmlNode serverNode)
	{
		Iterator vsclasses = serverNode.iterate ("VSCLASS");

		while (vsclasses.hasNext ()) {

			XmlNode vsclass = (XmlNode)vsclasses.next ();

			// Class ids and VS ids are compared with surrounding spaces trimmed.
			if (className.trim().equals(vsclass.getString ("id","null").trim())) {

				Iterator vsids = vsclass.iterate ("VS");

				while (vsids.hasNext ()) {

					XmlNode vs = (XmlNode)vsids.next ();

					if (vsid.trim().equals(vs.getString ("id","null").trim())) {

						// look in the vars of the vs first
						Iterator vsVars = vs.iterate ("VARS");
						// Lookup order is the VS's VARS, then the VS's own attributes, then the
						// class's VARS, then the class's attributes; the first hit wins. The
						// string "null" is the not-found marker, so a value that is literally
						// "null" counts as absent.
						while (vsVars.hasNext ()) {
							String value = ((XmlNode)vsVars.next ()).getString (name, "null");
							if (!value.equals ("null")) {
								return value;
							}
						}

						String vsValue = vs.getString (name, "null");
						if (!vsValue.equals ("null")) {
							return vsValue;
						}
					}
				}

				// then in the vars of the vsclass
				Iterator classVars = vsclass.iterate ("VARS");
				// Reached only when no VS of this class supplied the value.
				while (classVars.hasNext ()) {
					String value = ((XmlNode)classVars.next ()).getString (name, "null");
					if (!value.equals ("null")) {
						return value;
					}
				}

				String classValue = vsclass.getString (name, "null");
				if (!classValue.equals ("null")) {
					return classValue;
				}
			}
		}
		// An empty string means the macro was not found; evaluateDocroot relies on this to keep
		// the original text.
		return "";
	}

	/**
	** Gets the className.
	*/
	public String getClassName ()
	{
		return className;
	}

	/**
	** Gets the name of the docroot file corresponding to
	** the vsid passed in.
	** @param vsid The id of the virtual server for which
	** 	the docroot file is required.
	*/
	public String getFileName (String vsid)
	{
		// An unknown vsid gives an empty string rather than null.
		if (docRootFiles.get(vsid) == null) return "";
		else return docRootFiles.get (vsid).toString ();
	}

	/**
	** Converts a vector to array of strings
	*/

    	private String[] getStringArrayFromVector (Vector v)
    	{
            // convert to arr of obs
            Object [] obArr = v.toArray ();
            String[] st = new String [obArr.length];

            for (int i = 0; i < obArr.length; ++i) {
		st [i] = (String) obArr[i];
            }
            return st;
        }

	/**
	** Gets the vsids for this class 
	*/
	public String[] getVsIds ()
	{
		return vsIds;
	}


        public void init (String sroot, HttpServletRequest request)
		throws ServletException
        {
                // The class to inspect comes from the CLASS_NAME request parameter.
                init (sroot, request, request.getParameter("CLASS_NAME"));
        }
	/**
	** Does the initialization and gets all vsids and their docroot files
	*/

	public void init (String sroot, HttpServletRequest request, String classNameParam)
		throws ServletException
	{
                // get the root node

                try {
	       	 	root = AdminConfig.getInstance(sroot, request);
		} catch (Throwable t) {
			throw new ServletException ( t.toString() );
		}

		// get the file name of the docroot for a class from AdminConfig
                try {
			docRoot = AdminConfig.getDocroot (sroot, classNameParam, request);
                        // nomacros holds the index of the first "$" in the docroot, or -1 if there
                        // is none. yesmacros is set only when the docroot is exactly "$docroot".
                        if ( (nomacros = docRoot.indexOf("$")) != -1)
                        {
                            if ( docRoot.equals("$docroot"))
                            {
                                yesmacros = 1;
                            }
                        }
		} catch (Throwable t) {
			throw new ServletException ( t.toString() );
		}
                
		// server node
		XmlNode serverNode = root.findConfig ("SERVER");

		// get the vsclass id.
		Iterator vsclasses = serverNode.iterate ("VSCLASS");

		// search thru the vs classes
		while (vsclasses.hasNext ()) {

			// get an xml node.
			XmlNode vsclass = (XmlNode)vsclasses.next();

			// search for particular docroot and the vsids
			// associated with that docroot. 
	
			if (classNameParam.trim().equals(vsclass.getString ("id","null").trim())) {

				// variable to hold the current docroot
				String currDoc = "";
				// className and vsIds are set only when a class with this id exists; otherwise
				// both keep their earlier values.
				this.className = classNameParam;

				// get the vars tag
				Iterator vars = vsclass.iterate ("VARS");

				// tag to hold the list of tags
				XmlNode varsTag;

				// iterate through all the vars
				while (vars.hasNext ()) {
					
					// get the next var from the itr
					varsTag = (XmlNode)vars.next ();
					
					// get the value of the docroot
					currDoc = varsTag.getString ("docroot" ,"");
				}

				// get all the vsids of the class
				Iterator vsids = vsclass.iterate ("VS");
			
				// stands for the iteratotr
				XmlNode nextVs; 

				// varible to hold the vsid
				String vid = "";

				// vector to hold the vsids
				Vector vsidVector = new Vector();
			
				// current docroot
				String currDocTryOne = "";
			
				// iterate through all the vs instances
				while (vsids.hasNext ()) {
					
					// get the node
					nextVs = (XmlNode)vsids.next ();

					// get the id of the vs instance
					vid = nextVs.getString ("id","null" );

					// add to the vector
					vsidVector.add (vid);

                                        // Without macros, every VS of the class maps to the same
                                        // docroot, untrimmed.
                                        if ( nomacros == -1 )
                                        {
                                            docRootFiles.put(vid, docRoot);
                                        }

                                        else
                                        {
					// evaluating the docroot now relative to the vs id
					currDocTryOne = evaluateDocroot (vid, classNameParam, docRoot, serverNode);

                                        // A second pass resolves macros whose values themselves
                                        // contain macros. Anything still holding "$" after two
                                        // passes is stored as it is.
                                        if ( currDocTryOne.indexOf("$") != -1)
                                            {
                                                currDocTryOne = evaluateDocroot (vid, classNameParam, currDocTryOne, serverNode);
                                            }





					
					// place in the hashtable
					docRootFiles.put(vid, currDocTryOne.trim());
				}	
                           }

			// get all the vsids to be returned
			Object[] vsidObjList = vsidVector.toArray();

			// string array list
			vsIds = new String [vsidObjList.length];
			
			// convert to string array
			for (int i = 0; i < vsidObjList.length; i++) {
				// vsIds follow the order of the VS nodes in the document.
				vsIds [i] = vsidObjList[i].toString ();
			}
		}
	}
	}

	/*
	** Method that tokenizes the string and returns it as an array
	*/
	private String[] tokenizeArr (String str) 
	{
		// tokens tokenized
		StringTokenizer tokens = new StringTokenizer (str, "/");
		
		int index = 0;

		// store the values
		String[] values = new String [tokens.countTokens ()];		
	
		// iterate thru the tokens
		while (tokens.hasMoreTokens ()) {
			
			values [index++] = tokens.nextToken ();
			
		}
		return values;
	}
}
