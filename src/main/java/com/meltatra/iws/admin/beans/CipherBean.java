package com.meltatra.iws.admin.beans;

import com.meltatra.server.http.util.XmlNode;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Bean class to show Cipher Related Information for Specific Connection.
 */
public class CipherBean implements AdminConstants {

    private XmlNode root = null;
    private String[] lsList = null;
    private String[] ipList  = null;
    private String[] portList = null;
    private String[] covsList = null;
    private String ip = null;
    private String portNumber = null;
    private static final String IP = "ip";
    private static final String PORT_NUMBER = "portNumber";
    private String certificateName = "";
    private String ssl2Status = "";
    private String ssl2Cipher = "";
    private String ssl3Status = "";
    private String ssl3Cipher = "";
    /**
     * Set only when init reads an SSLPARAMS node for a secure listener; getChecked needs them.
     */
    private String[] ssl2CipherArr;
    private String[] ssl3CipherArr;
    private String tlsStatus = "";
    private String tlsCipher = "";
    private String clientAuth = "";
    private String securityStatus = "";
    private String lsID = "";
    
    /**
     * Method to form the updated SERVER XML Node from the submitted values.
     */
    public static XmlNode formNode(Hashtable hashtable, HttpServletRequest request) throws ServletException{
	
	// Reads the current settings through init, compares them with the submitted values, then
	// replaces the LS and SSLPARAMS nodes in the AdminConfig tree. The table must hold ip,
	// portNumber, SROOT, security, ssl2, ssl3, tls and clientauth, or get(...).toString() throws
	// NullPointerException.
	boolean changeInSSL = false;
	boolean changeInSecurity = false;
	CipherBean cipher= new CipherBean();
       
	String ip = (hashtable.get(IP).toString());
	String portNumber = (hashtable.get(PORT_NUMBER).toString());

	cipher.init(hashtable.get("SROOT").toString(), ip, portNumber, request);	
	
	if(!(cipher.securityStatus.trim().equals(((hashtable.get("security").toString())).trim())))
	    {
		cipher.securityStatus = (hashtable.get("security").toString());
		changeInSecurity = true;
	    }
   
	// Built before the comparison below, which needs the same text that is later stored.
	String ssl2Cipher = getCipherString(hashtable,AdminConstants.SSL2_CIPHER_ARR);
	String ssl3Cipher = getCipherString(hashtable,AdminConstants.SSL3_CIPHER_ARR);
	// Exact text comparison, so a different spelling of the same setting, e.g. "1" against "on",
	// still counts as a change.
	if(!(cipher.ssl2Status.trim().equals(((hashtable.get("ssl2").toString())).trim()))
	   || !(cipher.ssl3Status.trim().equals(((hashtable.get("ssl3").toString())).trim()))
	   || !(cipher.tlsStatus.trim().equals(((hashtable.get("tls").toString())).trim()))
	   || !(cipher.clientAuth.trim().equals(((hashtable.get("clientauth").toString())).trim()))
	   || !(cipher.ssl2Cipher.trim().equals(ssl2Cipher))
	   || !(cipher.ssl3Cipher.trim().equals(ssl3Cipher))
)
	    changeInSSL = true;

	cipher.ssl2Status = (hashtable.get("ssl2").toString());
	cipher.ssl3Status = (hashtable.get("ssl3").toString());
	cipher.tlsStatus = (hashtable.get("tls").toString());
	cipher.clientAuth = ((hashtable.get("clientauth").toString()));
	cipher.ssl2Cipher = ssl2Cipher;
	cipher.ssl3Cipher = ssl3Cipher;
	// The TLS cipher list is always written back empty.
	cipher.tlsCipher = "";

	Iterator lsIterator;
	XmlNode serverNode = cipher.root.findConfig("SERVER");
	for(lsIterator = serverNode.iterate("LS"); lsIterator.hasNext();)
	    {
		XmlNode tempNode = (XmlNode)lsIterator.next();
		// Unlike init, this loop does not stop at the first listener matching ip and port.
		if(cipher.ip.trim().equals(tempNode.getString(IP, "null").trim()) && cipher.portNumber.trim().equals(tempNode.getString("port", "null").trim())){
		    if(changeInSecurity){
			// The new LS carries only id, ip, port, security and acceptorthreads; other children
			// of the old node are not copied.
			XmlNode lsNode = new XmlNode(cipher.root,"LS","","",0);
			lsNode.addChild("id",tempNode.getString("id","null"),"",0);
			lsNode.addChild(IP,tempNode.getString(IP,"null")	,"",0);
			lsNode.addChild("port",tempNode.getString("port","null")	,"",0);
			lsNode.addChild("security",hashtable.get("security").toString(),"",0);
			lsNode.addChild("acceptorthreads",tempNode.getString("acceptorthreads","null")	,"",0);
			serverNode.removeChild(tempNode);
			serverNode.addChild(lsNode);
		    }
		    // The listener id selects which virtual servers get new SSL parameters below.
		    cipher.lsID = tempNode.getString("id","null")	;
		}
	    }

	if(changeInSSL){
	    
	    for(Iterator vsClassIterator = serverNode.iterate("VSCLASS"); vsClassIterator.hasNext();)
		{
		    XmlNode vsClassNode = (XmlNode)vsClassIterator.next();
		    for(Iterator vsIterator = vsClassNode.iterate("VS"); vsIterator.hasNext();){
			XmlNode tempNode = (XmlNode)vsIterator.next();
			// Only virtual servers whose connections value equals the listener id are changed;
			// only their first SSLPARAMS is replaced and its certificate nickname is kept.
			if(   (tempNode.getString("connections", "null").trim())
			      .equals(cipher.lsID.trim()))
			    {		
				Iterator sslIterator = tempNode.iterate("SSLPARAMS");
				if(sslIterator.hasNext()){
				    XmlNode sslNode = (XmlNode)sslIterator.next();
				    XmlNode newSslNode = new XmlNode(tempNode,"SSLPARAMS","","",0);
				    newSslNode.addChild("servercertnickname", sslNode.getString("servercertnickname", "null"),"",0);
				    newSslNode.addChild("ssl2", cipher.ssl2Status,"",0);
				    newSslNode.addChild("ssl2ciphers", cipher.ssl2Cipher,"",0);
				    newSslNode.addChild("ssl3", cipher.ssl3Status,"",0);
				    newSslNode.addChild("ssl3tlsciphers", cipher.ssl3Cipher,"",0);
				    newSslNode.addChild("tls", cipher.tlsStatus,"",0);
				    newSslNode.addChild("tlsciphers", cipher.tlsCipher,"",0);
				    newSslNode.addChild("clientauth", cipher.clientAuth,"",0);
				    tempNode.removeChild(sslNode);
				    tempNode.addChild(newSslNode);
				}
							
			    }
		    }	
		}
	}
	return serverNode;	
    }
    	
    
    /**
     * Method to get Certificate Name.
     * @return String containing Certificate Name
     */    
    public String getCertificateName(){
	return certificateName;
    }
	    /**
     * Method to get SSL Cipher Sting.
     * @return String containing SSL Cipher Sting
     */        
    private static String getCipherString(Hashtable hashtable, String[] cipherArr){
	// Each listed cipher present in the table gets "+" when its value is "on" (any case), else
	// "-". The comma is added even for absent entries, e.g. {a, b, c} with a=on, b=off and c
	// absent gives "+a,-b,".
	String returnString = "";
	for(int i=0; i<cipherArr.length;i++){
	    // Put The + and - before the cipher name String....
	    if(hashtable.get(cipherArr[i].trim()) != null){
		if((hashtable.get(cipherArr[i].trim()).toString()).equalsIgnoreCase("on"))
		    returnString+="+"+cipherArr[i];
		else 
		    returnString+="-"+cipherArr[i];
	    }
	    if((cipherArr.length - i)!=1)
		returnString+=",";
	}
	return returnString;
    }
    /**
     * Method to get Client Authorization Status.
     * @return String containing Client Authorization Status
     */  
    public String getClientStatus(){
	// yes, on or 1 in any case mean "on"; anything else, including the text "null", means "off".
	if(clientAuth == null)
	    return "off";
	else if((clientAuth.trim()).equalsIgnoreCase("yes") || (clientAuth.trim()).equalsIgnoreCase("on") || (clientAuth.trim()).equalsIgnoreCase("1"))
	    return "on";
	else
	    return "off";	
    }

    /**
     * Method to get Ip Address.
     * @return String containing ip adreess
     */  
    public String getIp(){
	return ip;
    }

    /**
     * Method to get Port Number.
     * @return String containing Port Number
     */      
    public String getPortNumber(){
	return portNumber;
    }    

    /**
     * Method to get Security Status.
     * @return String containing Security Status
     */      
    public String getSecurityStatus(){
	if(securityStatus == null)
	    return "off";
	else if((securityStatus.trim()).equalsIgnoreCase("yes") || (securityStatus.trim()).equalsIgnoreCase("on") || (securityStatus.trim()).equalsIgnoreCase("1"))
	    return "on";
	else
	    return "off";	
	      
    }

    /**
     * Method to get SSL2 Cipher Sting.
     * @return String containing SSL2 Cipher Sting
     */          
    public String getSsl2Cipher(){
	return ssl2Cipher;
    }
    /**
     * Method to get SSL2 Status.
     * @return String containing SSL2 Status
     */      
    public String getSsl2Status(){
	if(ssl2Status == null)
	    return "off";
	else if((ssl2Status.trim()).equalsIgnoreCase("yes") || (ssl2Status.trim()).equalsIgnoreCase("on") || (ssl2Status.trim()).equalsIgnoreCase("1"))
	    return "on";
	else
	    return "off";		
	      
    }
    /**
     * Method to get SSL3 Cipher Sting.
     * @return String containing SSL3 Cipher Sting
     */          
    public String getSsl3Cipher(){
	return ssl3Cipher;
    }
    /**
     * Method to get SSL3 Status.
     * @return String containing SSL3 Status
     */      
    public String getSsl3Status(){
       	if(ssl3Status == null)
	    return "off";
	else if((ssl3Status.trim()).equalsIgnoreCase("yes") || (ssl3Status.trim()).equalsIgnoreCase("on") || (ssl3Status.trim()).equalsIgnoreCase("1"))
	    return "on";
	else
	    return "off";	
	      
    }
    /**
     * Method to get TLS Cipher Sting.
     * @return String containing TLS Cipher Sting
     */               
    public String getTlsCipher(){
	return tlsCipher;
    }
    /**
     * Method to get TLS Status.
     * @return String containing TLS Status
     */      
    public String getTlsStatus(){
       	if(tlsStatus == null)
	    return "off";
	else if((tlsStatus.trim()).equalsIgnoreCase("yes") || (tlsStatus.trim()).equalsIgnoreCase("on") || (tlsStatus.trim()).equalsIgnoreCase("1"))
	    return "on";
	else
	    return "off";	
    }
    /**
     * Initialisation Method for CipherBean.
     * @param sroot in String is the configuration path of the server    
     * @param ip in String is Servers ip Address
     * @param portNumber in String is Ports Number
     * @param request in HttpServletRequest Object     
     */      
    public void init(String sroot, String ip, String portNumber, HttpServletRequest request) throws ServletException {
	// Set first so formNode can match on them. A null ip or port throws NullPointerException at
	// trim once any LS exists, e.g. when the request parameters are missing.
	this.ip = ip;
	this.portNumber = portNumber;
	try{
	    root = AdminConfig.getInstance(sroot, request);
	}catch(Throwable t){
	    throw new ServletException(t.toString());
	}

	Iterator lsIterator;
	XmlNode tempNode;
	XmlNode serverNode = root.findConfig("SERVER");
	for(lsIterator = serverNode.iterate("LS"); lsIterator.hasNext();)
	    {
		tempNode = (XmlNode)lsIterator.next();
		// Stops at the first listener matching ip and port.
		if(ip.trim().equals(tempNode.getString(IP, "null").trim()) && portNumber.trim().equals(tempNode.getString("port", "null").trim()))
		    {
			securityStatus = tempNode.getString("security","null").trim();		
			lsID = tempNode.getString("id","null");		
			break;
		    }
	    }
	// If no listener matched, securityStatus stays "" and reads as off; the SSL fields then keep
	// their "" defaults and the cipher arrays stay null.
	if(getSecurityStatus().equalsIgnoreCase("on")){
	    Iterator vsClassIterator;
	    for(vsClassIterator = serverNode.iterate("VSCLASS"); vsClassIterator.hasNext();){
		XmlNode vsClassNode = (XmlNode)vsClassIterator.next();
		for(Iterator vsIterator = vsClassNode.iterate("VS"); vsIterator.hasNext();){
		    XmlNode vsNode = (XmlNode)vsIterator.next();
		    
		    // Every matching virtual server overwrites these fields, so the last one found wins.
		    if((vsNode.getString("connections", "null").trim()).equals(lsID.trim()))
			{			
			    Iterator sslIterator = vsNode.iterate("SSLPARAMS");
			    if(sslIterator.hasNext()){
				XmlNode sslNode = (XmlNode)sslIterator.next();
				certificateName = sslNode.getString("servercertnickname", "null"); 
				ssl2Status = sslNode.getString("ssl2", "null");
				// A missing field is stored as the text "null" and tokenizes to the single entry
				// "null".
				ssl2Cipher = sslNode.getString("ssl2ciphers", "null");
				ssl3Status = sslNode.getString("ssl3", "null");
				ssl3Cipher = sslNode.getString("ssl3tlsciphers", "null");
				ssl2CipherArr = tokenizeArr(ssl2Cipher);
				ssl3CipherArr = tokenizeArr(ssl3Cipher);
				tlsStatus = sslNode.getString("tls", "null");
				tlsCipher = sslNode.getString("tlsciphers", "null");
				clientAuth = sslNode.getString("clientauth", "null");
			    }			
			}
		}
	    }
	}
    }
    /**
     * Method to Tokenize the String in Array. 
     * @param tokenString is String to Tokenize.
     * @return String Array containing Tokenized component of String     
     */
    private String[] tokenizeArr(String tokenString){
	// StringTokenizer skips empty fields, so "+a,,-b" gives {"+a", "-b"} and "" gives an empty
	// array.
	StringTokenizer tokenizer = new StringTokenizer(tokenString,",");
	int i=0;
	String[] returnStringArr = new String[tokenizer.countTokens()];
	while(tokenizer.hasMoreTokens()){
	    returnStringArr[i++] = tokenizer.nextToken();
	}
	return returnStringArr;
    }
	/**
     * Method to Initialise the beans using HttpServeletRequest Object.
     * @param sroot in String is the configuration path of the server    
	 * @param request is HttpServletRequest Object     
     */ 
    public void init(String sroot, HttpServletRequest request) throws ServletException {
	init(sroot, request.getParameter(IP), request.getParameter(PORT_NUMBER), request);
    }

    /**
     * Method to get CheckBox Status For SSL3 and SSL2 Cipher.
     * @param name is String having value of ssl2/ssl3.
	 * @param cipherNickName is String Having value of Cipher Nick Names.
     * @return String containing the value "checked" . 
     */
    public String getChecked(String name, String cipherNickName){
	// The cipher nickname must match a stored entry exactly, including its +/- prefix. Throws
	// NullPointerException if init did not fill the arrays.
	if(name.trim().equalsIgnoreCase("ssl3Ciphers")){
	    for(int i=0;i<ssl3CipherArr.length;i++)
		{
		    if(cipherNickName.equals(ssl3CipherArr[i]))
			return "checked";
		}
	    	    
	}
	if(name.trim().equalsIgnoreCase("ssl2Ciphers")){
	    for(int i=0;i<ssl2CipherArr.length;i++){
		if(cipherNickName.equals(ssl2CipherArr[i]))
		    return "checked";
			
	    }
	    return "";
	}
	return "";
    }
}
