/*
 * Downloads the statistics XML of the running server and parses it into an XmlNode tree.
 * getStatsXmlNode takes the instance name from the request, the port from the first LS node of the
 * admin config, and http or https from the request URL, then builds the /stats-xml and DTD URLs.
 * getStatsFiles copies both documents into temporary files, pointing the XML at the local DTD
 * copy. parseStatsXml then parses the XML and keeps its "stats" node. Callers call cleanUp
 * afterwards to delete the two temporary files.
 */
package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlConfig;
import com.meltatra.server.http.util.XmlNode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class IWSStatsBean implements AdminConstants 
{
    
    private XmlNode parentNode = null;

    private URL xmlURL      = null;
    private URL dtdURL      = null; 

    /**
     * Paths of the temporary copies; set by getStatsFiles and read by parseStatsXml and cleanUp.
     */
    private String statsXmlFileName = null;
    private String statsDtdFileName = null;

    private String serverHostName       = null;
    private String serverInstanceName   = null;
    private String protocolName         = null;

    private XmlConfig xConfig = null;
    private XmlNode   rootNode  = null;

    private String  sRoot = null;

    /*
    **************************************
    ***** FUNCTION: cleanUp
    **************************************
    */
    public void cleanUp()
    {
        // Needs getStatsFiles to have set both names; new File(null) throws NullPointerException
        // otherwise.
        File f = null;
        f = new File(statsXmlFileName);
        f.delete();
        f = new File(statsDtdFileName);
        f.delete();
    }



    /*
    **************************************
    ***** FUNCTION:  getProtocolName
    **************************************
    */
    private String getProtocolName(HttpServletRequest request)
    {
        String requestURL = request.getRequestURL().toString();
        String httpsStr = "https:";

      

        // Picks https only when the request URL contains "https:", otherwise http.
        if( requestURL.indexOf(httpsStr) < 0 ) {
            return new String("http");
        } else {
            return new String("https");
        }
        
    }


    /*
    **************************************
    ***** FUNCTION:  getServerInstanceName
    **************************************
    */
    private String getServerInstanceName(HttpServletRequest request)
    {
        // Strips everything up to and including "https-", so "https-myhost" gives "myhost"; the
        // INSTANCE_NAME parameter must be present.
        String tmpStr = request.getParameter("INSTANCE_NAME");
        int length = tmpStr.length();
        int index = tmpStr.indexOf("https-");
		return( tmpStr.substring(index+6,length));
    }


    /*
    **************************************
    ***** FUNCTION:  getServerPortNumber
    **************************************
    */
    private String getServerPortNumber(String instance_name, HttpServletRequest request)
    throws Exception
    {

        XmlNode root = null;

        try {      
             root = AdminConfig.getInstance(sRoot, request);
        } catch( Throwable t) {
            throw new ServletException(t.toString());
        }

        // Sets serverHostName as a side effect; getStatsXmlNode uses it for the URLs, so this call
        // must come before they are built.
        serverHostName = InetAddress.getLocalHost().getHostName();
        XmlNode serverNode = root.findConfig("SERVER");
        Iterator i = serverNode.iterate("LS");
        // Stays "-1" when the config has no LS node; only the first LS node is used.
        String portNumber = new String("-1");
        XmlNode lsNode = null; 
        if(i.hasNext()) {
            lsNode = (XmlNode)i.next();
            portNumber = lsNode.getString("port", "null");
        }
        return portNumber;
    }


    /*
    **************************************
    ***** FUNCTION:  getStatsFiles
    **************************************
    */
    private void getStatsFiles(HttpServletRequest request) throws Exception
    {

        FileOutputStream dtdWriter = null;
        FileOutputStream xmlWriter = null;
        DataInputStream input = null;
        try {
                URLConnection tmpConn = xmlURL.openConnection();
                // Both files go in the same temporary directory, so the bare DTD file name written
                // into the XML resolves next to it.
                File dtd = File.createTempFile("stats", ".dtd");
                File xml = File.createTempFile("stats", ".xml");
                dtdWriter = new FileOutputStream(dtd);
                xmlWriter = new FileOutputStream(xml);
                // deleteOnExit removes the files at JVM exit if cleanUp is never called.
                dtd.deleteOnExit();
                xml.deleteOnExit();

                // The names are stored before downloading, so cleanUp can delete the files even
                // when a later step fails.
                statsXmlFileName = xml.getPath();
                statsDtdFileName = dtd.getPath();
                int length = 0;
                int index = 0;
                String tmpLine = null;
                byte[] newLine = ("\n").getBytes();

                input = new DataInputStream(tmpConn.getInputStream());
                while( (tmpLine = input.readLine()) != null ) {
                    length = tmpLine.length();
                    index = tmpLine.indexOf("iwsstats.dtd");

                    if(index == -1) {
                        xmlWriter.write((tmpLine.getBytes("ISO-8859-1")));
                    } else{
                        // point the xml at the local copy of the dtd
                        xmlWriter.write(tmpLine.substring(0, index).getBytes("ISO-8859-1"));
                        // A line such as <!DOCTYPE stats SYSTEM "iwsstats.dtd"> becomes <!DOCTYPE
                        // stats SYSTEM "stats123.dtd">, using the temp file's name; index + 12
                        // skips the twelve characters of "iwsstats.dtd".
                        xmlWriter.write(dtd.getName().getBytes());
                        xmlWriter.write(tmpLine.substring( (index + 12), length).getBytes("ISO-8859-1"));

                 }
                 // readLine drops line endings, so every line is written back followed by "\n".
                 // readLine makes each byte a char, so ISO-8859-1 gives back the same bytes.
                 xmlWriter.write(newLine);
                }
                input.close();
                xmlWriter.close();

                //get the dtd file.

                URLConnection dtdConn = dtdURL.openConnection();
                int tmpInt = 0;
                input = new DataInputStream(dtdConn.getInputStream());
                // The DTD is copied byte for byte, without changes.
                while((tmpInt = input.read()) != -1) {
                   dtdWriter.write(tmpInt);
                }
                input.close();
                dtdWriter.close();
         } catch (Throwable t) {
            throw new ServletException(t.toString());
        } finally {
            // Streams are closed again here, so a failure part-way through still releases them.
            if (input != null) input.close();
            if (xmlWriter != null) xmlWriter.close();
            if (dtdWriter != null) dtdWriter.close();
        }
    }



    /*
    **************************************
    ***** FUNCTION:  getStatsXmlNode
    **************************************
    */

    public XmlNode getStatsXmlNode(HttpServletRequest request,String sroot)
    throws ServletException,IOException
    {

        sRoot = sroot;
        try { 

             serverInstanceName = getServerInstanceName(request);
             String portNumber = getServerPortNumber(serverInstanceName,request);
             // The protocol follows the incoming request's scheme.
             protocolName = getProtocolName(request);
             xmlURL = new URL(protocolName + "://" + serverHostName + ":" + portNumber + "/stats-xml");
             dtdURL = new URL(protocolName + "://" + serverHostName + ":" + portNumber + "/stats-xml/iwsstats.dtd");

             getStatsFiles(request);
             parseStatsXml();
        } catch(Throwable t) {
           // Every failure, checked or not, reaches the caller as a ServletException carrying only
           // the original's text.
           throw new ServletException(t.toString());
        }

        return parentNode;
    }


    /*
    **************************************
    ***** FUNCTION:  parseStatsXml
    **************************************
    */
    private void parseStatsXml()
    throws Exception
    {
        xConfig = new XmlConfig(statsXmlFileName);
        rootNode = null;

        try {
            // The "stats" node is looked up only after parseConfig has read the file.
            rootNode = xConfig.parseConfig();
        } catch(Throwable t)  {
            throw new ServletException(t.toString());
        }
        parentNode = xConfig.findConfig("stats");

    }

}
