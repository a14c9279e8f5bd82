/*
 * Shared names for the admin beans: XML element and attribute names in the server.xml tree,
 * request parameter names, page labels and cipher lists. A class implements the interface so it
 * can use these names unqualified. AclBean walks from SERVER to VSCLASS, then to VS and USERDB
 * elements. AdminConfig uses the parameter names to decide which instance's files to read. Every
 * field of an interface is implicitly public, static and final, so the repeated modifiers change
 * nothing.
 */
package com.meltatra.iws.admin.beans;

/**
 * this class contains all the constants that are used by the various 
 * JSPs and Java Classes. The access to these constants is provided through
 * an interface mechanism
 */
public interface AdminConstants {

	// stuff from lsbean 
	public static final String QUERY_STRING = "query";
	/**
	 * AclBean's init and getAllVSUsingAcl both call findConfig with this name and then look for
	 * VSCLASS and ACLFILE children below the element it finds.
	 */
	public static final String SERVER_ELEMENT = "SERVER";
	public static final String SERVER_LEGACY_ATTR = "legacyls";

	// new XML defines
	public static final String LS_ELEMENT = "LS";
	public static final String LS_ID_ATTR = "id";
	public static final String LS_IP_ATTR = "ip";
	public static final String LS_PORT_ATTR = "port";
	public static final String LS_SEC_ATTR = "security";
	public static final String LS_ACC_ATTR = "acceptorthreads";
	public static final String LS_SNAME_ATTR = "servername";
	/**
	 * Same text as CONN_DEFVS_ATTR, so both names read the same defaultvs attribute.
	 */
	public static final String LS_DEFAULT_ATTR = "defaultvs";

	// connection group tags
	public static final String CONN_ELEMENT = "CONNECTIONGROUP";
	public static final String CONN_ID_ATTR = "id";
	public static final String CONN_IP_ATTR = "matchingip";
	public static final String CONN_DEFVS_ATTR = "defaultvs";
	public static final String CONN_SNAME_ATTR = "servername";

	// virtual server class tags
	public static final String COVS_ELEMENT = "VSCLASS";
	/**
	 * AclBean keeps only the VSCLASS whose id equals the CLASS_NAME request parameter and reads
	 * that class's VS elements. getAllVSUsingAcl walks the VS elements of every class.
	 */
	public static final String COVS_NAME_ATTR = "id";
	public static final String COVS_LSID_ATTR = "listensockets";
	public static final String COVS_CONN_ATTR = "connections";
	public static final String COVS_OBJ_ATTR = "objectfile";
	public static final String COVS_ROOT_ATTR = "rootobject";

	//virtual servers tags
	public static final String VS_ELEMENT = "VS";
	/**
	 * AclBean adds a VS id once for each USERDB child, or once with empty database fields if it
	 * has none. This keeps getVSList, getVSAclId and the getUserdb_ lists index-aligned. A VS with
	 * two USERDB children therefore appears twice in getVSList.
	 */
	public static final String VS_ID_ATTR = "id";
	/**
	 * Holds "connections", the same text as COVS_CONN_ATTR.
	 */
	public static final String VS_LSID_ATTR = "connections";
	public static final String VS_HOSTS_ATTR = "urlhosts";
	public static final String VS_MIME_ATTR = "mime";
	public static final String VS_STATE_ATTR = "state";
	public static final String VS_IP_ATTR = "ip";
	public static final String VS_SNAME_ATTR = "servername";
	/**
	 * getAllVSUsingAcl matches an ACL id against the comma-separated ids of this attribute.
	 */
	public static final String VS_ACL_ATTR = "aclids";
	public static final String VS_ERROR_ATTR = "errorlog";


	// other defines
	public static final String NULL = "null";

	// page displays
	public static final String DISP_LSID = "ID";
	public static final String DISP_LSIP = "IP";
	public static final String DISP_LSPORT = "Port";
	public static final String DISP_LSSSL = "Security";
	public static final String DISP_LSACC = "Acceptors ";
	public static final String DISP_LSSNAME = "Servername";

	public static final String DISP_COVSNAME = "Class Name";
	public static final String DISP_COVSOBJ = "Objset Filename";
	public static final String DISP_COVSLSID = "Listen Sockets";

	/**
	 * Same label text as DISP_LSID and DISP_MIMEID.
	 */
	public static final String DISP_VSID = "ID";
	public static final String DISP_VSLSID = "Connections";
	public static final String DISP_VSHOSTS = "Urlhosts";
	public static final String DISP_VSMIME = "Mime";
	public static final String DISP_STATE = "State";
	public static final String DISP_VSIP = "Bind To";
	public static final String DISP_VSSNAME = "Servername";

	public static final String DISP_MIMEID = "ID";
	public static final String DISP_MIMEFILE = "Filename";

	// mime
	public static final String MIME_ELEMENT = "MIME";
	public static final String MIME_ID_ATTR = "id";
	public static final String MIME_FILE_ATTR = "file";

	// acl
	public static final String ACL_ELEMENT = "ACLFILE";
	/**
	 * AclBean first counts the ACLFILE elements under SERVER. It then fills aclIds and aclFiles
	 * from this attribute and ACL_FILE_ATTR at the same index. getFile(id) returns the file at the
	 * first index whose id matches, or "" when none matches.
	 */
	public static final String ACL_ID_ATTR = "id";
	public static final String ACL_FILE_ATTR = "file";

	// mime types
	public static final String TYPE_ELEMENT = "TYPE";
	public static final String TYPE_TYPE_ATTR = "type";
	public static final String TYPE_ENC_ATTR = "encoding";
	public static final String TYPE_LANG_ATTR = "language";
	public static final String TYPE_EXT_ATTR = "extensions";

	// variables
	public static final String VARS_ELEMENT = "VARS";
	public static final String VARS_DOCROOT = "docroot";
	public static final String VARS_CGI_USER = "user";
	public static final String VARS_CGI_GROUP = "group";
	public static final String VARS_CGI_CHROOT = "chroot";
	public static final String VARS_CGI_NICE = "nice";
	public static final String VARS_CGI_DIR = "dir";
	public static final String VARS_ACCESS = "accesslog";

	// general tags
	public static final String DISP_CGIUSER = "User";
	public static final String DISP_CGIGRP = "Group";
	public static final String DISP_CGICHROOT = "Chroot";
	public static final String DISP_CGINICE = "Nice";
	public static final String DISP_CGIDIR = "Directory";
	public static final String DISP_DEFAULT = "Default";
	public static final String DISP_DOCROOT = "Document Root";
	public static final String DEFAULT = "default";

	// params for extractwar
	public static final String DIR_TO_EXTRACT = "dirToExtract";
	public static final String WAR_FILE_NAME = "warFileName";
	public static final String URI_PATH = "uriPath";
	public static final String SERVER_ROOT = "serverRoot";
	public static final String WEB_APP_XML_FILE = "webAppXmlFile";

	public static final String INSTANCE_NAME = "instanceName";
	public static final String VS_ID = "vsId";

	public static final String SSL_ELEMENT = "SSLPARAMS";
	public static final String SSL_CERT_NAME_ATTR = "servercertnickname";
	public static final String SSL_SSL2_ATTR = "ssl2";
	public static final String SSL_SSL2_CIPHER_ATTR = "ssl2ciphers";
	public static final String SSL_SSL3_ATTR = "ssl3";
	public static final String SSL_SSL3_CIPHER_ATTR = "ssl3tlsciphers";
	public static final String SSL_TLS_ATTR = "tls";
	public static final String SSL_ROLLBACK_ATTR = "tlsrollback";
	public static final String SSL_TLS_CIPHER_ATTR = "tlsciphers";
	public static final String SSL_CLIENT_AUTH_ATTR = "clientauth";

	//static buttons
	public static final String S_ROOT = "SROOT";
	public static final String IP = "ip";

	//params for certificate button
	public static final String PORT_NUMBER = "portNumber";
	public static final String CLASS_NAME = "className";
	public static final String ALL_TYPE = "allType";
	public static final String SSL2_TYPE = "ssl2Type";
	public static final String SSL3_TYPE = "ssl3Type";
	public static final String TLS_TYPE = "tlsType";
	public static final String LS_TYPE = "lsType";
	/**
	 * Same text as SSL_CLIENT_AUTH_ATTR.
	 */
	public static final String CLIENT_AUTH_TYPE = "clientauth";
	public static final String CERT_INFO = "certInfo";
	public static final String DEFAULT_SETTING_TYPE = "defaultSetting";
	public static final String ALL_DEFAULT_SETTING_TYPE = "allDefaultSetting";

	//Params for web apps 
	public static final String WEB_APPS_FILE_ATTR = "webapps_file";
	public static final String WEB_APPS_ENABLE_ATTR = "webapps_enable";
	public static final String WEB_APPS_FILENAME = "webAppFileName";
	public static final String WEB_APPS_ENABLING = "webAppsEnabling";

	/**
	 * The same six names, in the same order, that SSL2STRING lists with a sign prefix.
	 */
	public static final String[] SSL2_CIPHER_ARR = {"rc4", "rc4export",
		"rc2", "rc2export",
	"des", "desede3"};

	/**
	 * Thirteen names, in the same order as the entries of SSL3STRING.
	 */
	public static final String[] SSL3_CIPHER_ARR = {"fortezza", "fortezza_rc4_128_sha",
		"rsa_rc4_128_md5", "rsa_rc4_40_md5",                                     		
		"rsa_3des_sha", "rsa_des_sha", "rsa_rc2_40_md5", "fortezza_null",
		"fips_des_sha", "fips_3des_sha", "rsa_null_md5",
	"rsa_des_56_sha", "rsa_rc4_56_sha"};

	/**
	 * Both names also appear as the last two entries of SSL3_CIPHER_ARR.
	 */
	public static final String[] TLS_CIPHER_ARR = {"rsa_des_56_sha", 
	"rsa_rc4_56_sha"};

	//CLUSTER ELEMENtS
	public static final String CLUSTER_ELEMENT = "CLUSTER";
	public static final String MASTER_ELEMENT = "MASTER";
	public static final String SLAVE_ELEMENT = "SLAVE";
	public static final String ID_ATTR = "id";
	public static final String HOST_NAME_ATTR = "hostname";
	public static final String ADMIN_PORT_ATTR = "adminport";
	public static final String INSTANCE_ATTR = "instance";
	public static final String PROTOCOL_ATTR = "protocol";
	public static final String ROOT_ATTR = "root";
	/**
	 * Same text as INSTANCE_ATTR, so either name reads the same attribute.
	 */
	public static final String PATH_ATTR = "instance";
	public static final String TRANSFER_ATTR = "transfer";
	public static final String SUBSTITUTE_ATTR = "substitute";
	public static final String TYPE_OF_REQUEST = "requestType";
	public static final String ADD = "ADD";
	public static final String MODIFY = "MODIFY";
	public static final String REMOVE = "REMOVE";
	public static final String CL_NSERVER = "CL_NSERVER";
	/**
	 * When the instance parameter equals this value, AdminConfig reads files from the config
	 * folder instead of conf_bk and skips the instance-name check.
	 */
	public static final String HTTPS_ADM = "https-admserv";
	//Extra strings for parsing and displaying

	public static final String QOS_ELEMENT = "QOSPARAMS",
	QOS_ENABLE_ATTR = "qosactive",
	QOS_MET_ATTR = "qosmetricsinterval",
	QOS_RECOMP_ATTR = "qosrecomputeinterval",
	QOS_BPS_ATTR = "maxbps",
	QOS_BW_ATTR = "enforcebandwidth",
	QOS_MAXCONN_ATTR = "maxconn",
	QOS_CONN_ATTR = "enforceconnections";

	/**
	 * AclBean compares each VS child's element name with USERDB_ELEMENT. It reads the id,
	 * database, basedn and certmaps attributes by literal strings that match these values.
	 */
	public static final String 
	USERDB_ELEMENT = "USERDB",
	USERDB_ID_ATTR = "id",
	USERDB_DB_ATTR = "database",
	USERDB_DN_ATTR = "basedn",
	USERDB_CERT_ATTR = "certmaps";

	/**
	 * AdminConfig builds file paths from the INSTANCE_NAME value. For example, instance https-a
	 * with server.xml gives rPath//https-a//conf_bk//server.xml. It refuses names containing a
	 * slash or backslash, as well as "." and "..". CLASS_NAME selects the VSCLASS that AclBean
	 * reads.
	 */
	public static final String PARAM_INSTANCE_NAME = "INSTANCE_NAME",
	PARAM_CLASS_NAME  = "CLASS_NAME",
	PARAM_ORIG_URI = "ORIG_URI",
	LAST_MODIFIED_TIME ="LAST_MODIFIED_TIME";
	/**
	 * Each entry is a name from SSL2_CIPHER_ARR prefixed with a sign. All six carry "-".
	 */
	public static final String SSL2STRING = "-rc4,-rc4export,-rc2,-rc2export,-des,-desede3";
	/**
	 * SSL3STRING prefixes each SSL3_CIPHER_ARR name with a sign; only rsa_3des_sha and
	 * fips_3des_sha carry "+". ANY is the IPv4 unspecified address.
	 */
	public static final String SSL3STRING = "-fortezza,-fortezza_rc4_128_sha,-rsa_rc4_128_md5,-rsa_rc4_40_md5," +
	"+rsa_3des_sha,-rsa_des_sha,-rsa_rc2_40_md5,-fortezza_null,-fips_des_sha,+fips_3des_sha," +
	"-rsa_null_md5,-rsa_des_56_sha,-rsa_rc4_56_sha",
	ANY = "0.0.0.0";

}
