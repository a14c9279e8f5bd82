package com.meltatra.iws.admin.beans;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Bean Class to Collect Certificate Information from the Output of a Command.
 */

public class CertificateInfoBean{

    /**
     * One entry per output line of the command; empty if init fails.
     */
    String[] certificateName;
    /**
     * Constructor
     */
    public CertificateInfoBean(){}
    /**
     * Constructor with Initialisation
     * @param commandLine is String hold the Command to execute
     */    
    public CertificateInfoBean(String commandLine){
	init(commandLine);
    }
    /**
     * Method to get Certificate Names Against Specific Trustable Value
     * @param trustValue is String having the value of Trust Flag to search
     * @return Array of String containing the Certificate Names
     */    
    public String[] getNamesOfCertificate(String trustValue){
	// Keeps the text before the first case-insensitive occurrence of trustValue, trimmed, e.g.
	// "Server-Cert   u,u,u" with "u,u,u" gives "Server-Cert". Lines without it are skipped.
	Vector vector = new Vector();
	for(int i=0; i< certificateName.length;i++){
	    String tempString = certificateName[i];
	    int index;
	    if((index = tempString.toUpperCase().indexOf(trustValue.toUpperCase()))!= -1){
		vector.add(tempString.substring(0,index));
	    }	    
	}
	Object[] objectArr = vector.toArray();
	if(objectArr == null)
	    return null;
	String[] returnString = new String[objectArr.length];
	for(int j=0; j< objectArr.length;j++){
	    returnString[j] = objectArr[j].toString().trim();
	}	
	return returnString;
	
    }
    /**
     * Method called for initialisation of Certificate Info Bean
     * @param commandLine in String containing the Command to Execute
     */    
    public void init(String commandLine){
	try {
	    // exec(String) splits the command on whitespace, so an argument with spaces is not kept
	    // together; only standard output is read.
	    Process process = Runtime.getRuntime().exec(commandLine);
	    BufferedOutputStream buff = new BufferedOutputStream(process.getOutputStream());
	    BufferedReader dis = new BufferedReader(new InputStreamReader(process.getInputStream()));
	    String line = null;
	    Vector vector = new Vector();
	    	    // Reads until the process closes its output.
	    	    while((line = dis.readLine())!=null){
		vector.add(line);
	    }
	    dis.close();
	    buff.close();
	    process.getErrorStream().close();
	    process.waitFor();
	    Object[] objectArr = vector.toArray();
	    certificateName = new String[objectArr.length];
	    for(int i=0; i<objectArr.length;i++){
		certificateName[i]=objectArr[i].toString();
	    }
	}catch (Exception ex){
	    System.out.println("Caught Exception");
	    certificateName = new String[0];
	}	
    }

    public static void main(String args[]){
	CertificateInfoBean bean = new CertificateInfoBean("certutil -L -d /u/someuser/work/ns/netsite/httpd/newadmin/java/beans/db");
	bean.getNamesOfCertificate("u,u,u");
    }
}
