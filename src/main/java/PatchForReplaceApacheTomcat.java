/*
 * Runs as a console installer that either swaps the server setup under an existing installation
 * for a new one (-n) or undoes an earlier run (-r). main parses flag/value pairs, takes
 * directories from system properties or prompts, and probes a local socket to confirm the server
 * is down. It then runs its steps in a fixed order: the WEB-INF archive, the strApachePath tree,
 * the strTomcatPath archive, removal of the strJrunPath tree, the start/stop scripts, the recorded
 * paths, the fix-pack archives and the configuration edits. Replaced files and trees are copied
 * under strVICPath/backup/vpatch_<n>, along with a list of newly created files and a
 * backuppath.txt of the chosen directories, which -r reads back. Paths and progress pass between
 * steps through static fields. A failing step calls HandleError with its rollback level, which
 * undoes the work done so far and exits.
 */
import com.ice.tar.TarEntry;
import com.ice.tar.TarInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import sun.io.MalformedInputException;

public class PatchForReplaceApacheTomcat{
	/**
	 * Names of system properties that can supply a directory without a prompt.
	 */
	private String STR_INFOHOME_ENV = "INFOHOME";
	private String STR_APACHEHOME_ENV = "APACHE_HOME";
	private String STR_JRUNHOME_ENV = "JRUN_HOME";
	private String STR_TOMCATHOME_ENV = "TOMCAT_HOME";
	private String STR_OVERWRITER_CONFIRM = " exists with read only attribute. Would you like to replace it?(Y/N default is N) , \n enter exit to quit the installation.";
	private String STR_INPUT_VIC = "Please enter the physical path to the infospc directory of your Netcool Reporter installation (e.g. /opt/netcool/reporter/apache/htdocs/infospc), enter exit to quit the installation  \n";
	private static String STR_SHUTDOWN_SERVER = "Please exit all Reporter applications and then shut down Reporter Server.\n";
	private String STR_INPUT_AGAIN = "   directory does not exist \n";
	private String STR_INVALID_MESSAGE = " is not a valid vic directory \n";
	private String STR_INVALID_APACHE_MESSAGE = " is not a valid Apache directory \n";
	private String STR_INVALID_STARTREPORTER_MESSAGE = " is not a valid startreporter directory \n";
	private String STR_INVALID_JRUN_MESSAGE = " is not a valid JRun directory \n";
	private String STR_INPUT_APACHE = "Please enter the install location of Apache, enter exit to quit the installation \n";
	private String STR_INPUT_REPORTERHOME = "Please enter the document directory of your Netcool Reporter installation, " +
			"that is to say, the directory that you entered when installing Netcool Reporter (e.g. /opt/netcool/reporter)" +
			", enter exit to quit the installation ";
	private String STR_INPUT_STARTREPORTER = "Please enter the install location of startreporter, enter exit to quit the installation \n";
	private String STR_INPUT_NT_STARTREPORTER = "Please enter the physical path to the directory where your Netcool Reporter 2.2 is located in start menu. For example, " +
			"C:\\Documents and Settings\\Administrator\\Start Menu\\Programs\\Netcool Reporter 2.2, enter exit to quit the installation \n";
	private String STR_INPUT_JRUN = "Please enter the install location of JRun, enter exit to quit the installation \n";
	private String STR_INPUT_NEW_TOMCAT = "Please enter the directory under which Tomcat will be installed,(Example: /opt/netcool/reporter/tomcat) " ;
	private String STR_EXIT = "exit";
	/**
	 * All backups go under strVICPath + separator + this name + separator + "vpatch_" + patch
	 * number, with optional subfolders per step.
	 */
	private static String STR_BACKUP_PATH = "backup";
	private static String strReporterHome = "";
	private String STR_REPORTERHOME_ENV = "REPORTER_HOME";
	private String STR_INVALID_REPORTERHOME_MESSAGE = " is not a valid  Netcool Reporter directory";
	/**
	 * Default separator. main replaces it with the file.separator property before any path is
	 * built. The check methods compare against it when they trim a trailing separator.
	 */
	private static String STR_SYSTEM_SEPE = "/";
	private String strSepeClasspath = "-classpath";
	/**
	 * Scratch script names. SERVICEBAT is written to and run from the working directory, and TMPSH
	 * inside the vpatch backup folder. Each is deleted after it runs.
	 */
	private static String SERVICEBAT = "service.bat";
	private static String TMPSH = "tmp.sh";
	private static String STR_UNINSTALL_JRUN = "Do you want to un-install JRun 3.0? (Y/N), or enter exit to quit the installation.";
	
	
	
	private static String  STR_HAVE_INSTALLED_APACHE = "Have you already installed Apache 2.0.59 ? (Y/N), or enter exit to quit the installation.\n";
	private static String  STR_AFTER_INSTALL_APACHE = "Please install Apache 2.0.59 after this installation is finished, and follow %INFOHOME%/Reporter_Tomcat_configure.txt to configure Apache 2.0.59 and  Tomcat 5.5. \n(C)ontinue, or enter exit to quit the installation.\n";
	/**
	 * Set by the Windows-only prompts. Every read of these four flags is guarded by isNT, so their
	 * defaults never matter on other systems. In -r mode processReadPath sets the two service
	 * flags from backuppath.txt.
	 */
	private boolean hadApache = true;
	private boolean removeJrun = true;
	private boolean jrunIsService = false;
	private boolean tomcatIsService = false;
	private static String  STR_TOMCAT_AS_SERVICE = "Would you like to install Tomcat as a service? (Y/N), or enter exit to quit the installation.";
	private String  STR_JRUN_AS_SERVICE = "Has your JRun been installed as a service? (Y/N), or enter exit to quit the installation.";
	
	
	/**
	 * Call counter for replaceCurrLine. It is static and shared, and it is reset to 0 on every
	 * non-recursive return.
	 */
	private static int cnt = 0;
	/**
	 * Port probed by stopServer. initINT_PORT overwrites it from Universal.conf and falls back to
	 * this value. configUnixApacheFile and modifyWebXml write it into files.
	 */
	private int INT_PORT = 6889;
	private static String STR_COMPLETED = "This setup process is completed.";
	/**
	 * main replaces this with a message naming the actual log file once that path is known.
	 */
	private static String STR_FAIL = "The setup process is not completed. \nPlease review the log file in the <Netcool/Reporter INFOHOME>/backup/vpatch_<patch number> directory.";
	private static String STR_BACKUP = "Starting back up ....... ";
	private static String STR_START = "Starting install .......";
	private static String STR_JRUN30 = "JRun 3.0";
	private static String STR_TOMCAT55 = "Tomcat 5.5";
	private static String STR_START_TOMCAT = "Starting install Tomcat .......";
	private static String STR_START_INSTALL_APACHE = "Starting install Apache .......";
	private static String STR_START_WEBINF = "Starting install WEB-INF .......";
	private static String STR_START_JRUN = "Starting handule JRun .......";
	private static String STR_START_BACKUP_PATH = "Starting backup path .......";
	private static String STR_START_APACHE = "Starting configure Apache .......";
	private static String STR_START_FP = "Starting install the vic files";
	private static String STR_START_CONF = "Processing configuration file .......";
	private static String STR_COPY = "Starting copy .......";
	private static String STR_DELETE_APACHE = "Starting delete Apache.......";
	private static String STR_DELETE_JRUN = "Starting delete JRun.......";
	private static String STR_RB = "Starting rollback .......";
	private String  STR_ROLLBACK = "Rollback file ";
	
	
	private static String STR_UNZIP = "Starting unzip file .......";
	private String  STR_BACKUP_FILE = "Backing up file  ";
	private static String STR_COPY_FILE = "Copying file  ";
	/**
	 * Directories chosen during the prompts, or in -r mode read back from backuppath.txt. main
	 * sets and tests several of them directly between instance calls.
	 */
	private static String strVICPath = "";
	private static String strWEBINFPath = "";
	private static String strApachePath = "";
	private static String strJrunPath = "";
	private static String strTomcatPath = "";
	/**
	 * strServerAdmin, strUser and strGroup are read from the existing httpd.conf before that tree
	 * is deleted, then substituted into the new files.
	 */
	private static String strServerAdmin = "";
	private static String BUILD_NO = "";
	private static String strUser = "";
	private static String strGroup = "";
	private static String strStartreporterPath = "";
	private static BufferedReader stdin = new BufferedReader(new InputStreamReader(	System.in));
	private static String STR_ARGS = "Please enter the correct command \n";
	/**
	 * Script path from -c. It and the archive paths from -w, -a and -s stay null when their flag
	 * is absent, and main then skips that step.
	 */
	private static String STR_CONF_PATCH = null;
	/**
	 * Fix-pack flag to archive path. The archives are applied in command-line order.
	 */
	private static Map patchMap = new LinkedHashMap();
	private static String STR_WEBINF_PATCH = null;
	private static String STR_APACHE_PATCH = null;
	private static String STR_TOMCAT_PATCH = null;
	/**
	 * Relative entry names of the archive each step applied, assigned when the step begins.
	 * Restores look these names up in the backup folder.
	 */
	private Vector vecJRun = null;
	private Vector vecTomcat = null;
	private Vector vecWEBINF = null;
	/**
	 * One Vector per fix-pack archive, in the order applied. Unlike the fields around it, it is
	 * never null; it stays empty until processFPPatch adds a list.
	 */
	private List vecVICList = new ArrayList();
	private Vector vecApache = null;
	private Vector vecStartreporter = null;
	/**
	 * Relative names of configuration files edited by processConf. main creates it before anything
	 * else, and the same name can appear more than once.
	 */
	private static Vector vecConf = null;
	/**
	 * strDate prefixes every log line with the start time. strTempDate is a compact stamp used in
	 * log file names.
	 */
	private static String strDate = null;
	private static String strTempDate = null;
	/**
	 * True once System.err points at the log file. showProgress and HandleError then write a copy
	 * there.
	 */
	private static boolean bWLog = false;
	private static boolean isNT = false;
	/**
	 * Patch numbers from -n (install) and -r (rollback). checkParamValid exits unless exactly one
	 * of them is given.
	 */
	private static String STR_N_PATCHNUMBER = null;
	private static String STR_R_PATCHNUMBER = null;
	private static String STR_R_ARGS = "Please enter the correct command, when the '-r' is used, the command is like java PatchForReport22 -r 28782 \n";
	private static String STR_N_ARGS = "Please enter the correct command, when the '-n' is used, the command is like java PatchForReport22 -v vicpatch.jar -n 28782 \n";
	private static String STR_ROLLBACK_VIC = "Starting rollback the vic files .......";
	private static String STR_ROLLBACK_STARTREPORTER = "Starting rollback the startreporter and stopreporter files .......";
	private static String STR_ROLLBACK_CONF = "Starting rollback the conf files .......";
	private static String STR_ROLLBACK_JRUN = "Starting rollback the JRun files.......";
	private static String STR_ROLLBACK_APACHE = "Starting rollback the Apache files.......";
	private static String STR_ROLLBACK_TOMCAT = "Starting rollback the Tomcat files.......";
	private static String STR_ROLLBACK_WEBINF = "Starting rollback the WEB-INF files.......";
	private static String STR_INSTALLATION_SUCCESS ="Install successfully!";
    private static String STR_ROLLBACK_SUCCESS ="Rollback successfully!";
	private boolean debug = false;
	private static String STR_JRUNADMINSERVER = "JRun Admin Server";
	private static String STR_JRUNDEFAULTSERVER = "JRun Default Server";
	
	/**
	 * Holds the absolute paths of files that did not exist before an archive was extracted, one
	 * per line. Rollback deletes them along with any folders left empty.
	 */
	private String STR_NEWFILE = "newFileList.txt";
	
	/**
	 * Rollback levels passed to HandleError, which rise with each later step in main.
	 * rollbackDurInstall undoes each step whose level is at most the one given, so DONT_ROLLBACK
	 * undoes nothing.
	 */
	private static final int DONT_ROLLBACK = 0;
	private static final int ROLLBACK_ONE = 1;
	private static final int ROLLBACK_TWO = 2;
	private static final int ROLLBACK_THREE = 3;
	private static final int ROLLBACK_FOUR = 4;
	private static final int ROLLBACK_FIVE = 5;
	private static final int ROLLBACK_SIX = 6;
	private static final int ROLLBACK_SEVEN = 7;

	public PatchForReplaceApacheTomcat() {
	}

	/**
	 * Reads the vic (infospc) path from the INFOHOME property or from the user, and validates it.
	 */
	private void checkVICPath( String strInputAgain) throws Exception {
		// A non-empty property value is used once: the property is then set to "". If that value
		// fails validation, the recursive call therefore reaches readInput and prompts instead of
		// retrying the same value.
		if( (strVICPath = System.getProperty(STR_INFOHOME_ENV))!=null &&strVICPath.length()!=0 ){
			System.setProperty(STR_INFOHOME_ENV, "");
		}else{
			strVICPath = readInput(strInputAgain, STR_INPUT_VIC);
		}
		if(strVICPath !=null){
			// Drops one trailing separator so later concatenations such as strVICPath + separator
			// + "Universal.conf" never double it. For example, "/a/infospc/" becomes "/a/infospc".
			if(strVICPath.endsWith(STR_SYSTEM_SEPE) ){
				strVICPath = strVICPath.substring(0, (strVICPath.length()-1));
			}
			File fVIC = new File(strVICPath);
			// Valid means the folder holds a Universal.conf file and a websqlbr/user folder
			// (checkValid with bjrun false). Each failure recurses with the bad path plus a reason
			// shown before the prompt. The recursion ends only on a valid path or when readInput
			// exits on "exit".
			if( fVIC.isDirectory() ){
				if( !checkValid(strVICPath,false))
				{
					checkVICPath(strVICPath+STR_INVALID_MESSAGE);
				}
			}else{
				checkVICPath(strVICPath + STR_INPUT_AGAIN);
			}
		}
	}

	/**
	 * Uses the same property-then-prompt retry as checkVICPath, but only a typed value has its
	 * trailing separator removed. Valid means bin/stopadmin is a file and docs is a folder.
	 */
	private void checkReporterHome( String strInputAgain) throws Exception {
		if( (strReporterHome = System.getProperty(STR_REPORTERHOME_ENV))!=null &&strReporterHome.length()!=0 ){
			System.setProperty(STR_REPORTERHOME_ENV, "");
		}else{
			strReporterHome = readInput(strInputAgain, STR_INPUT_REPORTERHOME);
			if(strReporterHome !=null &&strReporterHome.endsWith(STR_SYSTEM_SEPE) ){
				strReporterHome = strReporterHome.substring(0, (strReporterHome.length()-1));
			}
		}
		if(strReporterHome !=null){
			File fReporterHome = new File(strReporterHome);
			if( fReporterHome.isDirectory() ){
				if( !checkIsReporterHome(strReporterHome))
				{
					checkReporterHome(strReporterHome+STR_INVALID_REPORTERHOME_MESSAGE);
				}
			}else{
				checkReporterHome(strReporterHome + STR_INPUT_AGAIN);
			}
		}
	}
	private boolean checkIsReporterHome(String strInstallpath) throws Exception{
		File fStopadmin = null;
		File fDocs = null;
		fStopadmin = new File(strInstallpath+"/bin/stopadmin");
		fDocs = new File(strInstallpath+"/docs");
		if(fStopadmin==null || !fStopadmin.isFile()){
			return false;
		}
		if( fDocs==null ||!fDocs.isDirectory()){
			return false;
		}
		return true;
	}
	
    /**
     * Used in -r mode. It keeps asking until hasExistPatch finds a usable backup folder for the
     * number. Each new answer is also stored in STR_R_PATCHNUMBER, so the log, processReadPath and
     * processRollback all use the corrected number.
     */
    private void processInitOldBuildNo(String patchNumber ) throws Exception{
    	String prompt = null;
    	while(!hasExistPatch(patchNumber)){
    		prompt = "The patch with the number of '" + patchNumber + "' doesn't exist, " + "\n"+
				"would you like to enter another patch number or enter exit to quit the installation? ";
    		STR_R_PATCHNUMBER = patchNumber = readInput(null, prompt);
    		if(patchNumber.equalsIgnoreCase("exit")){
    			exitSys();
    		}
    	}
    }
	
	/**
	 * Builds the default target. On Windows it is a fixed folder at the root of strVICPath's drive
	 * letter. Elsewhere the last component of strApachePath is replaced by "tomcat", e.g.
	 * "/opt/r/apache" gives "/opt/r/tomcat", so strApachePath must already be set.
	 */
	private void checkTomcatPath(String strInputAgain) throws Exception{
		String tmp = "";
		if(isNT){
			tmp = strVICPath.substring(0,1)+":"+STR_SYSTEM_SEPE+"apache-tomcat-5.5.26";
		}else{
//			remove the tail Apache, and add Tomcat in stead
			tmp = strApachePath.substring(0,strApachePath.lastIndexOf(STR_SYSTEM_SEPE))+STR_SYSTEM_SEPE+"tomcat";
		}
		if( (strTomcatPath = System.getProperty(STR_TOMCATHOME_ENV))!=null &&strTomcatPath.length()!=0 ){
			System.setProperty(STR_TOMCATHOME_ENV, "");
		}else{
			// An empty answer selects the default. The folder is then created if missing, with no
			// content check, because processTomcatPatch extracts into it later.
			strTomcatPath = readInput(strInputAgain, STR_INPUT_NEW_TOMCAT+"\nDefault value is \""+tmp+"\", \nenter exit to quit the installation \n");
			if(strTomcatPath.trim().length()==0)
				strTomcatPath = tmp;
			if(strTomcatPath !=null &&strTomcatPath.endsWith(STR_SYSTEM_SEPE) ){
				strTomcatPath = strTomcatPath.substring(0, (strTomcatPath.length()-1));
			}
		}
		if(strTomcatPath !=null){
			File fTomcat = new File(strTomcatPath);
			if( !fTomcat.isDirectory() ){
				fTomcat.mkdirs();
			}
		}	
	}
	
	/**
	 * Yes keeps hadApache and asks the user to confirm the web server is stopped. No clears it,
	 * which makes main skip checkApachePath and processNTApachePatch and makes processBackupPath
	 * record NO_APACHE2059. Any other answer repeats the question.
	 */
	private void checkNTApache(String strInputAgain,String strInput) throws Exception{
		String answer = readInput(strInputAgain, strInput);
		if("y".equalsIgnoreCase(answer)||"yes".equalsIgnoreCase(answer)){
			hadApache = true;
			checkNTApacheContinue(null,"Please Note: You must stop your web server before proceeding.(C)ontinue, or enter exit to quit the installation.");
		}else if("n".equalsIgnoreCase(answer)||"no".equalsIgnoreCase(answer)){
			hadApache = false;
			checkNTApacheContinue(null,STR_AFTER_INSTALL_APACHE);
		}else{
			checkNTApache("Invalid input!",strInput);
		}
	}
	
	
	/**
	 * Only "c" or "continue" (any case) returns. Every other answer repeats the prompt, and "exit"
	 * ends the program inside readInput.
	 */
	private void checkNTApacheContinue(String strInputAgain,String strInput) throws Exception{
		String answer = readInput(strInputAgain, strInput);
		if("c".equalsIgnoreCase(answer)||"continue".equalsIgnoreCase(answer)){
		}else{
			checkNTApacheContinue("Invalid input!",strInput);
		}
	}
	
	/**
	 * tomcatIsService decides whether processTomcatPatch installs the service, whether
	 * backuppath.txt records it, and whether rollback removes it.
	 */
	private void checkNTTomcat(String strInputAgain,String strInput) throws Exception{
		String answer = readInput(strInputAgain, strInput);
		if("Y".equalsIgnoreCase(answer)||"yes".equalsIgnoreCase(answer)){
			tomcatIsService = true;
		}else if("N".equalsIgnoreCase(answer)||"no".equalsIgnoreCase(answer)){
			tomcatIsService = false;
		}else{
			checkNTTomcat("Invalid input!",strInput);
		}
	}
	
	/**
	 * Yes also asks whether the strJrunPath server runs as services. No leaves jrunIsService
	 * false, makes main skip checkJrunPath and processJRunPatch, and records NO_JRUN for rollback.
	 */
	private void checkNTJRun(String strInputAgain,String strInput) throws Exception{
		String answer = readInput(strInputAgain, strInput);
		if("Y".equalsIgnoreCase(answer)||"yes".equalsIgnoreCase(answer)){
			removeJrun = true;
			checkNTJRunService(null,STR_JRUN_AS_SERVICE);
		}else if("N".equalsIgnoreCase(answer)||"no".equalsIgnoreCase(answer)){
			removeJrun = false;
		}else{
			checkNTJRun("Invalid input!",strInput);
		}
	}
	
	
	/**
	 * jrunIsService makes processJRunPatch remove both services before the tree is deleted, and
	 * makes rollback recreate them after restoring it.
	 */
	private void checkNTJRunService(String strInputAgain,String strInput) throws Exception{
		String answer = readInput(strInputAgain, strInput);
		if("y".equalsIgnoreCase(answer)||"yes".equalsIgnoreCase(answer)){
			jrunIsService = true;
		}else if("n".equalsIgnoreCase(answer)||"no".equalsIgnoreCase(answer)){
			jrunIsService = false;
		}else{
			checkNTJRunService("Invalid input!",strInput);
		}
	}
	
	
	
	/**
	 * Same property-then-prompt retry as checkVICPath. Valid means conf/httpd.conf exists as a
	 * file under the folder.
	 */
	private void checkApachePath(String strInputAgain) throws Exception {
		if( (strApachePath = System.getProperty(STR_APACHEHOME_ENV))!=null &&strApachePath.length()!=0 ){
			System.setProperty(STR_APACHEHOME_ENV, "");
		}else{
			strApachePath = readInput(strInputAgain, STR_INPUT_APACHE);
			if(strApachePath !=null &&strApachePath.endsWith(STR_SYSTEM_SEPE) ){
				strApachePath = strApachePath.substring(0, (strApachePath.length()-1));
			}
		}
		if(strApachePath !=null){
			File fApache = new File(strApachePath);
			if( fApache.isDirectory() ){
				if( !checkValidForApache(strApachePath))
				{
					checkApachePath(strApachePath+STR_INVALID_APACHE_MESSAGE);
				}
			}else{
				checkApachePath(strApachePath + STR_INPUT_AGAIN);
			}
		}
	}	
	
	/**
	 * Same retry again. Valid means the folder has a servlets subfolder (checkValid with bjrun
	 * true).
	 */
	private void checkJrunPath(String strInputAgain) throws Exception {
		if( (strJrunPath = System.getProperty(STR_JRUNHOME_ENV))!=null &&strJrunPath.length()!=0 ){
			System.setProperty(STR_JRUNHOME_ENV, "");
		}else{
			strJrunPath = readInput(strInputAgain, STR_INPUT_JRUN);
			if(strJrunPath!=null&&strJrunPath.endsWith(STR_SYSTEM_SEPE) ){
				strJrunPath = strJrunPath.substring(0, (strJrunPath.length()-1));
			}
		}
		if(strJrunPath !=null){
			File fJrun = new File(strJrunPath);
			if( fJrun.isDirectory() ){
				if( !checkValid(strJrunPath,true))
				{
					checkJrunPath(strJrunPath+STR_INVALID_JRUN_MESSAGE);
				}
			}else{
				checkJrunPath(strJrunPath + STR_INPUT_AGAIN);
			}
		}
	}
	


	/**
	 * bjrun selects which pair must exist: the folder and its servlets subfolder, or a
	 * Universal.conf file and a websqlbr/user folder inside it.
	 */
	private boolean checkValid(String strInstallpath,boolean bjrun) {
		File fUniv = null;
		File fUser = null;
		if(bjrun){
			fUniv = new File(strInstallpath);
			fUser = new File(strInstallpath+STR_SYSTEM_SEPE+"servlets");
			if(fUniv==null || !fUniv.isDirectory()){
				return false;
			}
			if(fUser==null || !fUser.isDirectory()){
				return false;
			}
		}else{
			fUniv = new File(strInstallpath+STR_SYSTEM_SEPE+"Universal.conf");
			fUser = new File(strInstallpath+STR_SYSTEM_SEPE+"websqlbr"+STR_SYSTEM_SEPE+"user");
			if(fUniv==null || !fUniv.isFile()){
				return false;
			}
			if( fUser==null ||!fUser.isDirectory()){
				return false;
			}
		}
		return true;
	}

	private boolean checkValidForApache(String strInstallpath) {
		File fApache = null;
		File fHttpd = null;

		fApache = new File(strInstallpath);
		fHttpd = new File(strInstallpath+STR_SYSTEM_SEPE+"conf"+STR_SYSTEM_SEPE+"httpd.conf");
		if(fApache.isDirectory()){
			if(fHttpd.isFile()){
			}else{
				return false;
			}
		}else{
			return false;
		}
		return true;
	}
	/**
	 * Valid means an existing folder that holds a subfolder with the fixed name used here.
	 */
	private boolean checkValidForNTStartreporter(String strInstallpath) {
		File fInstallPath = null;
		File fReporterServer = null;
		fInstallPath = new File(strInstallpath);
		fReporterServer = new File(strInstallpath+STR_SYSTEM_SEPE+"Reporter Server");
		if(fInstallPath.isDirectory()){
			return fReporterServer.isDirectory();
		}else{
			return false;
		}
	}
	private boolean checkValidForUnixStartreporter(String strInstallpath) {
		File fBin = null;
		File fStartreporter = null;
		fBin = new File(strInstallpath);
		fStartreporter = new File(strInstallpath+STR_SYSTEM_SEPE+"startreporter");
		if(fBin.isDirectory()){
			return fStartreporter.isFile();
		}else{
			return false;
		}
	}
	
	/**
	 * Arguments must come as flag/value pairs, so an odd count prints usage and exits before any
	 * value is read. For example, a lone "-r" is rejected here instead of indexing past the array.
	 */
	private boolean checkParamValid(String[] args) {
		boolean hasFP = false;
		boolean hasS = false;
		boolean hasW = false;
		boolean hasA = false;
		boolean hasN = false;
		boolean hasC = false;
		boolean hasR = false;
		boolean result = false;
		if (args != null) {
			int iParam = args.length;
			if ((iParam % 2) != 0) {
				System.out.println(STR_ARGS);
				System.exit(-1);
			}
		} else {
			System.out.println(STR_ARGS);
			System.exit(-1);
		}
		String strTempParam;
		// Each known flag consumes the next argument as its value. An unrecognised token consumes
		// nothing, so the token after it is tested as a flag on the next pass.
		for (int iArgs = 0; iArgs < args.length; iArgs++) {
			strTempParam = args[iArgs];
			if ("-n".equalsIgnoreCase(strTempParam)) {
				iArgs=iArgs+1;
				STR_N_PATCHNUMBER = args[iArgs];
				hasN = true;
			}else if ("-s".equalsIgnoreCase(strTempParam)) {
				iArgs = iArgs + 1;
				STR_TOMCAT_PATCH = args[iArgs];
				hasS = true;
			}else if ("-w".equalsIgnoreCase(strTempParam)) {
				iArgs = iArgs + 1;
				STR_WEBINF_PATCH = args[iArgs];
				hasW = true;
			}else if ("-a".equalsIgnoreCase(strTempParam)) {
				iArgs = iArgs + 1;
				STR_APACHE_PATCH = args[iArgs];
				hasA = true;
			}else if ("-c".equalsIgnoreCase(strTempParam)) {
				iArgs = iArgs + 1;
				STR_CONF_PATCH = args[iArgs];
				hasC = true;
			}else if ("-r".equalsIgnoreCase(strTempParam)) {
				iArgs = iArgs + 1;
				STR_R_PATCHNUMBER = args[iArgs];
				hasR = true;
			}else if (strTempParam!=null&&strTempParam.indexOf("-fptomcat") != -1) {
				// Any token containing "-fptomcat" is a fix-pack key. For example, "-fptomcat1
				// a.jar -fptomcat2 b.jar" yields two archives applied in that order. Repeating a
				// key replaces its archive but keeps its first position.
				patchMap.put(strTempParam, args[iArgs+1]);
				iArgs = iArgs + 1;
				hasFP = true;
			}
		}
		// -r must stand alone, and -n needs at least one archive or script flag; with neither,
		// usage is printed. Every failing case exits, so the method returns true or never returns.
		// For example, "-n 5 -s t.zip" passes while "-n 5" alone exits.
		if(hasR){
			if(hasFP||hasS||hasW||hasA||hasN||hasC){
				System.out.println(STR_R_ARGS);
				System.exit(-1);
			}else{
				result = true;
			}
		}else if(hasN){
			if(hasFP||hasS||hasW||hasA||hasC){
				result = true;
			}else{
				System.out.println(STR_N_ARGS);
				System.exit(-1);
			}
		}else{
			System.out.println(STR_N_ARGS);
			System.exit(-1);
		}
		return result;		
	}

	/**
	 * Lists file entries without extracting them. ".gz" archives are read as gzip-compressed tar,
	 * and anything else is opened with JarFile. For ".jar" files, names ending ".MF" or ".LIST"
	 * are left out, the same entries dump skips when writing.
	 */
	private Vector unzipJar(String jarpath) throws Exception {
		Vector fileList = null;
		if(jarpath!=null && jarpath.endsWith(".gz")){
			fileList = getTarFileNameList(jarpath);
		}else{
			JarFile jarFile = null;
			jarFile = new JarFile(jarpath);
			Enumeration enumeration = jarFile.entries();
			JarEntry entry;
			fileList = new Vector();
			while (enumeration.hasMoreElements()) {
				entry = (JarEntry) enumeration.nextElement();
				if (!entry.isDirectory()) {
					String name = entry.getName();
					debug(name + "---filename");
					if (jarpath.endsWith(".jar")) {
						if (!name.endsWith(".MF") && !name.endsWith(".LIST")) {
							fileList.add(name);
						}
					} else {
						fileList.add(name);
					}
				}
			}
			jarFile.close();
		}
		return fileList;
	}
	
	/**
	 * Reads the tar stream entry by entry and keeps only non-folder names; nothing is written to
	 * disk.
	 */
	private Vector getTarFileNameList(String jarpath) throws Exception{
		Vector fileList = new Vector();
		TarInputStream tin = new TarInputStream(new GZIPInputStream(new FileInputStream(new File(jarpath))));
		TarEntry tarEntry = tin.getNextEntry();
		while (tarEntry != null){
			if(!tarEntry.isDirectory()){
			String name = tarEntry.getName();
			fileList.add(name);
			}
			tarEntry = tin.getNextEntry();
		}
		tin.close();
		return fileList;
	}

	/**
	 * Copies one file into vpatch_<n>, or into its subVpatch subfolder when that is non-empty,
	 * under the same relative name. With boverwrite false an existing backup is kept, so the first
	 * copy, taken before the file was changed, survives later steps and reruns. Names starting
	 * with ".." are never backed up.
	 */
	private void backupFile(String strInfoFile, String strFileName, File ffrom,boolean boverwrite,String subVpatch)	throws Exception {
		File fTo = null;
		if(!"".equalsIgnoreCase(subVpatch)){
			fTo = new File(strInfoFile+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+subVpatch+STR_SYSTEM_SEPE + strFileName);
		}else{
			fTo = new File(strInfoFile+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE + strFileName);
		}
		if((!boverwrite&&fTo.exists())||strFileName.startsWith("..")){
		}else{
			showProgress(STR_BACKUP_FILE + ffrom.getName() + ".......");
			copyFile(ffrom,fTo);
		}
	}
	
	/**
	 * Creates the target's parent folders, then streams the bytes through a 5120-byte buffer,
	 * overwriting any existing target.
	 */
	private void copyFile(File ffrom, File fto) throws Exception {
		if(!fto.exists()	&&	ffrom.isDirectory()){
			fto.mkdirs();
		}
		File fDir = new File(fto.getParent());
		if(!fDir.exists()) fDir.mkdirs();
		FileInputStream input = new FileInputStream(ffrom);
		FileOutputStream output = new FileOutputStream(fto);
		byte[] b = new byte[5120];
		int len;
		while ((len = input.read(b)) != -1) {
			output.write(b, 0, len);
           }
		   output.flush();
		   output.close();
		   input.close();
	}

	/**
	 * Restores one backup: ffrom is the backed-up copy, written back to strInfoFile + separator +
	 * strFileName.
	 */
	private void rollbackFile(String strInfoFile, String strFileName, File ffrom)	throws Exception {
		showProgress(STR_ROLLBACK + ffrom.getName());
		File fTo = new File(strInfoFile +	STR_SYSTEM_SEPE	+ strFileName);
		copyFile(ffrom, fTo);
	}

	/**
	 * strbackup is the folder to restore into; copies are looked up under vpatch_<n> or its
	 * subVpatch subfolder. Names without a copy, such as files the archive newly created, are
	 * skipped and left to deleteNewFiles. Exceptions are reported and swallowed, so
	 * rollbackDurInstall goes on with the remaining steps.
	 */
	private void rollback(String strbackup, Vector vecFiles,String subVpatch) {
		try {
			if ((vecFiles != null)) {
				if(!"".equalsIgnoreCase(subVpatch)){
					for (int isize = 0; isize < vecFiles.size(); isize++) {
						String strFileName = strVICPath+STR_SYSTEM_SEPE +STR_BACKUP_PATH + STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER +STR_SYSTEM_SEPE+subVpatch+STR_SYSTEM_SEPE+vecFiles.elementAt(isize);
						System.out.println(strFileName + "---From");
						File fvec = new File(strFileName);
						if (fvec.exists())
							rollbackFile(strbackup,vecFiles.elementAt(isize)+"",fvec);
					}
				}else{
					for (int isize = 0; isize < vecFiles.size(); isize++) {
						String strFileName = strVICPath+STR_SYSTEM_SEPE +STR_BACKUP_PATH + STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER +STR_SYSTEM_SEPE +vecFiles.elementAt(isize);
						System.out.println(strFileName + "---From");
						File fvec = new File(strFileName);
						if (fvec.exists())
							rollbackFile(strbackup,vecFiles.elementAt(isize)+"",fvec);
					}
				}
			}
		} catch (Exception e) {
			showProgress(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Reads newFileList.txt from the vpatch folder; a missing list means there is nothing to
	 * delete.
	 */
	private void deleteNewFiles() {
		try {
			showProgress("Start delete new files .......");
			//把列表的记录拿出来
			File listFile = new File(strVICPath+STR_SYSTEM_SEPE +STR_BACKUP_PATH + STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER +STR_SYSTEM_SEPE + STR_NEWFILE);
			FileReader fr =null;
			BufferedReader br =null;
			if(listFile.exists()){
				fr = new FileReader(listFile);
				br = new BufferedReader(fr);
				boolean isEnd = true;
				String line = null;
				while(isEnd){
					line = br.readLine();
					if(line==null){
						isEnd = false;
						continue;
					}
					// Appending a separator makes the first cut yield the path itself, and each
					// later cut moves one folder up. Anything that is a file (list() gives null)
					// or an empty folder is deleted. For example, "/a/b/c.txt" deletes the file,
					// then "/a/b" and "/a" if now empty, and stops after "".
					line=line+STR_SYSTEM_SEPE;
					int i = line.lastIndexOf(STR_SYSTEM_SEPE);
					while(i!=-1){
						line=line.substring(0,i);
						File file = new File(line);
						String[] files = file.list();
						if(file.exists()&&(files==null||files.length==0)){
							showProgress("Delete file  "+file.getName());
							file.delete();
						}
						i = line.lastIndexOf(STR_SYSTEM_SEPE);
					}
				}
				
			}
			if(br!=null) br.close();
			if(fr!=null) fr.close();
		} catch (Exception e) {
			showProgress(e.getLocalizedMessage());
    	}
	}

	/**
	 * Extracts the archive under strpath; a null archive does nothing. ".gz" files go through
	 * untar, and any other file is opened as a ZipFile whose non-folder entries are written by
	 * dump.
	 */
	private void copyFiles(String strpath, String strZipfile)  throws Exception {
		if(strZipfile==null){return;}
		if(strZipfile!=null &&strZipfile.endsWith(".gz")){
			untar(strpath,strZipfile);
		}else{
			ZipFile zf = null;
			zf = new ZipFile(strZipfile);
			Enumeration list = zf.entries();
			while (list.hasMoreElements()) {
    			ZipEntry ze = (ZipEntry) list.nextElement();
    			if (!ze.isDirectory()) {
    				dump(strpath, zf, ze);			
    			}
    		}
			zf.close();
		}
	
	}
	
	/**
	 * Entries are written under destDir with their stored relative names, creating parent folders
	 * as needed. Existing files are overwritten directly, without the read-only prompt that dump
	 * uses.
	 */
	private void untar(String destDir,String tarFileName) throws Exception{
		File dest = new File(destDir);
		if(!dest.exists())
			dest.mkdirs();
		TarInputStream tin = new TarInputStream(new GZIPInputStream(new FileInputStream(new File(tarFileName))));
		File destPath = null;
		TarEntry tarEntry = tin.getNextEntry();
		while (tarEntry != null){
			destPath = new File(dest.toString()+File.separatorChar+tarEntry.getName());
			if(tarEntry.isDirectory()){
				if(!destPath.exists())
					destPath.mkdirs();
			}else{
				showProgress(STR_COPY_FILE + tarEntry.getName());
				File fdirectory = new File(dest.toString()+File.separatorChar+tarEntry.getName());
				fdirectory = new File(fdirectory.getParent());
				if (!fdirectory.exists()) {
					fdirectory.mkdirs();
				}
				FileOutputStream fout = new FileOutputStream(destPath);
				tin.copyEntryContents(fout);
				fout.close();	
			}
			tarEntry = tin.getNextEntry();
		}
		tin.close();
	}

	/**
	 * Decides whether a target may be written: true if it does not exist or is writable. For a
	 * read-only file the user must answer Y or N. N returns false and leaves the file alone; Y
	 * deletes it so the following write creates it afresh.
	 */
	private boolean checkReadOnly(File fileprop) throws Exception {
		String strContinue;
		if (!fileprop.exists())
			return true;
		if (fileprop.canWrite()) {
			return true;
		} else {
			strContinue = readInput(null,fileprop.getName() + STR_OVERWRITER_CONFIRM);
			if (strContinue != null) {
				while ((!strContinue.equalsIgnoreCase("Y"))	&&(!strContinue.equalsIgnoreCase("N")))
					{
					 strContinue = readInput("Invalid input!",
							fileprop.getName() + STR_OVERWRITER_CONFIRM);
					}
			} else
				strContinue = "N";

		}
		if (strContinue.equalsIgnoreCase("N"))
			return false;
		else {
			try {
				fileprop.delete();
			} catch (Exception e) {
			}
		}
		return true;
	}

	/**
	 * Returns true both when an entry is written and when it is skipped (manifest-like names in a
	 * ".jar", or a read-only file the user keeps). It returns false only when writing fails after
	 * that check.
	 */
	private boolean dump(String strbackup,ZipFile zf, ZipEntry ze) throws Exception {
		
			InputStream istr = zf.getInputStream(ze);
			BufferedInputStream bis = new BufferedInputStream(istr);
			boolean bskip;String name = ze.getName();
			if (zf.getName().endsWith(".jar")
					&& (name.endsWith(".MF") || name.endsWith(".LIST"))){
				bis.close();
				return true;
			}
			File fdirectory = new File(strbackup+STR_SYSTEM_SEPE+ze.getName());
			bskip = checkReadOnly(fdirectory);
			if (!bskip){bis.close();return true;}
			try {
				fdirectory = new File(fdirectory.getParent());
				if (!fdirectory.exists()) {
					fdirectory.mkdirs();
				}
	
				FileOutputStream fos = new FileOutputStream(strbackup+STR_SYSTEM_SEPE 	+ ze.getName());
				// Copies exactly getSize() bytes, reading at most 1024 at a time and never past
				// what remains. For example, 2500 bytes go as 1024, 1024 and 452.
				int sz = (int) ze.getSize();
				int N = 1024;
				byte[] buf = new byte[N];
				int ln;
				showProgress(STR_COPY_FILE + ze.getName());
				while (sz > 0 && (ln = bis.read(buf, 0, Math.min(N, sz))) != -1) {
						fos.write(buf, 0, ln);
						sz -= ln;
				}
				bis.close();
				fos.flush();
				fos.close();
				return true;
			} catch (Exception e) {
			showProgress("Error[Get the file from zip]: "+e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Prepares vpatch_<n> and the subVpatch folder. Then, for each name under strbackup, it either
	 * backs up the existing file or appends the file's path to newFileList.txt in the vpatch root.
	 * The list is opened in append mode across calls, so all steps share one list for rollback.
	 * Returns true or throws.
	 */
	private boolean backupFiles(String strbackup, Vector vecFiles,String subVpatch) throws Exception {
		File vPatchDir = new File(strVICPath+STR_SYSTEM_SEPE +STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER);
		if (!vPatchDir.exists()) vPatchDir.mkdirs();
		if(!"".equalsIgnoreCase(subVpatch)){
			File subVpatchDir = new File(strVICPath+STR_SYSTEM_SEPE +STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+subVpatch);
			if (!subVpatchDir.exists()) subVpatchDir.mkdirs();
		}
		if ((vecFiles != null)&&(vecFiles.size()>0)) {
			FileWriter fw = null;
			BufferedWriter bw = null;
			File newFile = new File(vPatchDir.getPath()+STR_SYSTEM_SEPE + STR_NEWFILE);
			if(!newFile.exists()){
				newFile.createNewFile();
				fw = new FileWriter(newFile);
				bw = new BufferedWriter(fw);
			}else{
				fw = new FileWriter(newFile.getPath(),true);
				bw = new BufferedWriter(fw);
			}

			
			for (int isize = 0; isize < vecFiles.size(); isize++) {
				String strFileName = strbackup+STR_SYSTEM_SEPE +vecFiles.elementAt(isize);
				File fvec = new File(strFileName);
				if (fvec.exists()){
					backupFile(strVICPath,vecFiles.elementAt(isize)+"",fvec,false,subVpatch);
				}else{
					bw.write(fvec.getPath());
					bw.newLine();
				}
			}
			if(bw!=null){
				bw.close();
			}
			if(fw!=null){
				fw.close();
			}
		}
		return true;
	}
	/*
	 * 可删除文件或文件夹
	 * 参数f-被判断的文件或目录
	 * 返回:成功删除则返回true,不能删除则返回false;
	 */
	private  boolean delAllDir(File f) {
		// Deletes a file, or deletes a folder's contents depth-first and then the folder once it
		// is empty. Any exception stops the walk and returns false.
		try
		{ 
		if(f.isFile())
		{
			showProgress("Deleting file  "+f.getName());
			f.delete(); 
			}
		else if(f.isDirectory())
		{			 
			String[ ] files=f.list(); 
			for(int i=0;i<files.length;i++)
			{
			delAllDir(new File(f.getAbsolutePath()+STR_SYSTEM_SEPE+files[i]));
			}
			files=f.list();
			if(files.length==0){
					f.delete(); 
				} 
			}
		return true;
		}
		catch(Exception e)
		{return false;}
		}
	
	/*
	 * 可删除指定目录下所有文件或文件夹，并删除空文件夹
	 * 参数f-被判断的目录,skipDir-被跳过的目录
	 * 返回:成功删除则返回true,反之返回false;
	 */
	 private boolean delAllDir(File f,String skipDir)
	    {
	     // Works like the one-argument form, but a folder named skipDir, at any depth including f
	     // itself, is kept with its contents. Its parents stay too, because they are not empty.
	     // For example, skipDir "infospc" keeps htdocs/infospc and therefore htdocs.
	     try
	       {
	      if(f.isFile())
	       {
	              showProgress("Deleting file  "+f.getName());
	        f.delete(); 
	        }
	      else if(f.isDirectory()&&!f.getName().equals(skipDir))
	       {           
	        String[ ] files=f.list(); 
	        for(int i=0;i<files.length;i++)
	        {
	         delAllDir(new File(f.getAbsolutePath()+STR_SYSTEM_SEPE+files[i]),skipDir);
	         }
	        files=f.list();
	        if(files.length==0){
	         f.delete();
	        } 
	       }   
	     return true;
	       }
	     catch(Exception e)
	       {return false;}
	    }
	 
		/*
		 * 可删除指定目录下所有文件或文件夹，并删除空文件夹
		 * 参数f-被判断的目录,skipDir、skipDir2-被跳过的目录
		 * 返回:成功删除则返回true,反之返回false;
		 */
		 private boolean delAllDir(File f,String skipDir,String skipDir2)
		    {
		     // Same walk with two protected folder names, used to clear strApachePath while
		     // keeping its infospc and WEB-INF folders.
		     try
		       {
		      if(f.isFile())
		       {
		              showProgress("Deleting file  "+f.getName());
		        f.delete(); 
		        }
		      else if(f.isDirectory()&&!f.getName().equals(skipDir)&&!f.getName().equals(skipDir2))
		       {           
		        String[ ] files=f.list(); 
		        for(int i=0;i<files.length;i++)
		        {
		         delAllDir(new File(f.getAbsolutePath()+STR_SYSTEM_SEPE+files[i]),skipDir,skipDir2);
		         }
		        files=f.list();
		        if(files.length==0){
		         f.delete();
		        } 
		       }   
		     return true;
		       }
		     catch(Exception e)
		       {return false;}
		    }
	
	/**
	 * One reader over System.in for every call, so answers typed or piped ahead are kept. Typing
	 * exit, in any case, ends the program here, so callers never see that value. At end of input,
	 * readLine returns null and trim throws.
	 */
	private String readInput(String strInputAgain, String str_prompt)	throws Exception	{
		// strInputAgain carries the reason the previous answer was refused and is shown before the
		// prompt.
		String strTempInput = null;
		if (strInputAgain != null)
			showProgress(strInputAgain);
		showProgress(str_prompt);
		strTempInput = stdin.readLine();
		strTempInput = strTempInput.trim();
		if (STR_EXIT.equalsIgnoreCase(strTempInput)) {
			exitSys();
		}
		return strTempInput;
	}

	/**
	 * Reads the port first, then tries to connect to it on the local host. A refused connection
	 * counts as the server being down and returns true. A successful connection returns false,
	 * which main treats as a server still running. An unknown host or other I/O error ends the
	 * program through HandleError without rollback.
	 */
	private boolean stopServer(){
		initINT_PORT(strVICPath);
		Socket echoSocket = null;
		try {
			try {
			  echoSocket = new Socket(InetAddress.getLocalHost(),INT_PORT);
			}catch (UnknownHostException e) {
			  HandleError("Error[stopServer:Unknown Host! ]: "+e.getLocalizedMessage(),DONT_ROLLBACK);
			  return false;
			}catch (ConnectException e) {
				  return true;
			}finally{
				if(echoSocket!=null){
					echoSocket.close();
				}
			}
			return false;
		}catch (IOException e) {
			HandleError("Error[stopServer:IOException]:  "+e.getLocalizedMessage(),DONT_ROLLBACK);
			return false;
		}
	}
	
	/**
	 * Takes the first line that starts with "infosrvport=" (ignoring case and leading spaces) and
	 * parses the rest, e.g. "InfoSrvPort= 7001" gives 7001. A missing file, a missing line or a
	 * non-number resets INT_PORT to 6889.
	 */
	private void initINT_PORT(String infohome){
		BufferedReader rdr = null;
		String infosrvPort = "";
		try {
			rdr = new BufferedReader(new FileReader(infohome
					+ STR_SYSTEM_SEPE + "Universal.conf"));
			String currentLine = null;
			while ((currentLine = rdr.readLine()) != null) {
				if (currentLine.trim().toLowerCase().startsWith("infosrvport=")) {
					infosrvPort = currentLine.substring(
							currentLine.toLowerCase().indexOf("infosrvport=")
									+ "infosrvport=".length()).trim();
					break;
				}
			}
			rdr.close();
			INT_PORT = Integer.parseInt(infosrvPort);
		} catch (Exception e) {
			INT_PORT = 6889;
		}
	}
	
	/**
	 * Rolls back before printing, so restore progress appears ahead of the error text. exitSys
	 * then leaves rollback.txt in place and exits with -1.
	 */
	private void HandleError(String strError, int rollbackLevel) {
		rollbackDurInstall(rollbackLevel);
		System.out.println(strError);
		if (bWLog == true) {
			System.err.println(strDate + strError);
		}
		exitSys();
	}

	/**
	 * Every message goes to standard output. Once logging is on, a copy prefixed with the start
	 * time also goes to System.err, which createLogFile has pointed at the log file.
	 */
	private void showProgress(String strMessage) {
		
		System.out.println(strMessage);
		if (bWLog == true) {
			System.err.println(strDate + strMessage);
		}
	}

	/**
	 * Both stamps come from one Date with minute precision. strDate is bracketed with a trailing
	 * tab for log lines; strTempDate has no spaces or separators, for file names.
	 */
	private void getDate() {
		Date date = new Date();
		SimpleDateFormat sdf = null;
		sdf = new SimpleDateFormat("[yyyy/MM/dd HH:mm]\t");
		strDate = sdf.format(date);
		sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
		strTempDate = sdf.format(date);
	}

    /**
     * Loads Universal.conf from strVICPath as a properties file on every call; a missing key gives
     * null.
     */
    private String getUniversalVal(String key) throws Exception{
        InputStream is = new FileInputStream(new File(strVICPath+STR_SYSTEM_SEPE +"Universal.conf"));
        Properties p = new Properties();
        p.load(is);
        is.close();
        String val = p.getProperty(key);
        p.clear();
        return val;
    }
    
    /**
     * Only the first line starting with "weburl=" (any case) is examined, and any "https" in it
     * makes the result true.
     */
    private boolean isSSL(String infohome) throws Exception{
		BufferedReader rdr = null;
        boolean isSSL = false;
		rdr = new BufferedReader(new FileReader(infohome
				+ STR_SYSTEM_SEPE + "Universal.conf"));
		String currentLine = null;
		while ((currentLine = rdr.readLine()) != null) {
			if (currentLine.trim().toLowerCase().startsWith("weburl=")) {
                if (currentLine.indexOf("https") != -1) {
                    isSSL = true;
                }
				break;
			}
		}
		rdr.close();
		return isSSL;
    }
    
    /**
     * The last line of httpd.conf that starts with flag wins, and the rest of that line, trimmed,
     * is returned; "" if none. The test is on the raw line, so indented or commented directives do
     * not match.
     */
    private String getValueFromHttpd(String flag) throws Exception{
    	BufferedReader rdr = null;
    	String retStr = "";
		rdr = new BufferedReader(new FileReader(strApachePath
				+ STR_SYSTEM_SEPE + "conf"+STR_SYSTEM_SEPE+"httpd.conf"));
		String currentLine = null;
		while ((currentLine = rdr.readLine()) != null) {
			if (currentLine.startsWith(flag)) {
				retStr = currentLine.substring(flag.length()).trim();
			}
		}
		rdr.close();
		return retStr;
    }
    
	/**
	 * Returns the trimmed line after the first line containing "Web Server Port", or "" if there
	 * is none. Unix reads docs/FinalInstallInfo.txt under strReporterHome; Windows reads the same
	 * file directly in strVICPath.
	 */
	private String getWebPort() throws Exception {
		BufferedReader rdr = null;
		String port = "";
		if (!isNT) {
			rdr = new BufferedReader(new FileReader(strReporterHome+ STR_SYSTEM_SEPE + "docs"+ STR_SYSTEM_SEPE + "FinalInstallInfo.txt"));
		} else {
			rdr = new BufferedReader(new FileReader(strVICPath+ STR_SYSTEM_SEPE + "FinalInstallInfo.txt"));
		}
		String currentLine = null;
		boolean flag = false;
		while ((currentLine = rdr.readLine()) != null) {
			if (currentLine.indexOf("Web Server Port") != -1) {
				flag = true; continue;
			}
			if (flag) {
				port = currentLine.trim(); break;
			}
		}
		rdr.close();
		return port;
	}
    
    /**
     * Static because main calls it before any instance exists. This and the OS tests below are
     * case-insensitive substring checks on os.name.
     */
    private static boolean isNT(){
        String osName = System.getProperty("os.name");        
        return osName != null && osName.toLowerCase().indexOf("windows") != -1;
    }

    private boolean isSolaris(){
        String osName = System.getProperty("os.name");        
        return osName != null && osName.toLowerCase().indexOf("sun") != -1;
    }
    private boolean isLinux(){
        String osName = System.getProperty("os.name");        
        return osName != null && osName.toLowerCase().indexOf("linux") != -1;
    }
    private boolean isAIX(){
        String osName = System.getProperty("os.name");        
        return osName != null && osName.toLowerCase().indexOf("aix") != -1;
    }
    private boolean isHPUX(){
        String osName = System.getProperty("os.name");        
        return osName != null && osName.toLowerCase().indexOf("hp") != -1;
    }
    
    /**
     * Reads server/ftpserver (".bat" on Windows). From the first line containing "java", it takes
     * the second-to-last space-separated word, e.g. "java -cp x Srv 2121 run" gives "2121".
     */
    private String getLtrport(String infohome) throws Exception{
    	BufferedReader rdr = null;
    	String ltrport = "";
    	String filename = "ftpserver.bat";
    	if(!isNT){
    		filename = "ftpserver";
    	}
		rdr = new BufferedReader(new FileReader(infohome+STR_SYSTEM_SEPE+"server"+STR_SYSTEM_SEPE+filename));
		String currentLine = null;
		while ((currentLine = rdr.readLine()) != null){
			if(currentLine.trim().toLowerCase().indexOf("java")!=-1){
            	String[] tmp = currentLine.split(" ");
            	ltrport = tmp[tmp.length-2];
				break;
			}
		}
		rdr.close();
		return ltrport;
    }
    
    /**
     * Fills placeholders in the files directly inside conf, bin and cgi-bin, not their subfolders,
     * then fixes permissions and library links through addLn.
     */
    private void configUnixApache() throws Exception{
    	File dirFile = new File(strApachePath+STR_SYSTEM_SEPE+"conf");
    	configUnixApacheFile(dirFile);
    	dirFile = new File(strApachePath+STR_SYSTEM_SEPE+"bin");
    	configUnixApacheFile(dirFile);
    	dirFile = new File(strApachePath+STR_SYSTEM_SEPE+"cgi-bin");
    	configUnixApacheFile(dirFile);
    	addLn();
    }
    
    /**
     * The script goes into the vpatch folder of whichever patch number is set; with neither set,
     * it lands in the working directory.
     */
    private void addLn() throws Exception{
		showProgress("Starting handule link files .....");
		String backupPath = "";
		if(STR_N_PATCHNUMBER!=null){
			backupPath = strVICPath+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE;
		}else if(STR_R_PATCHNUMBER!=null){
			backupPath = strVICPath+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_R_PATCHNUMBER+STR_SYSTEM_SEPE;
		}
    	
    	    	
    	File newFile = new File(backupPath+TMPSH);
    	StringBuffer content = new StringBuffer();
    	content.append("#!/bin/sh\n");
    	content.append("cd "+strApachePath+" \n");
    	content.append("chmod -R 755 * \n");
        // Only the systems matched by isSolaris, isLinux or isAIX get the link block, and the
        // isAIX case skips the libexpat links. Each link is removed if present before it is
        // recreated, so a rerun does not stop on an existing link.
        if(isSolaris()||isLinux()||isAIX()){
        	content.append("cd "+strApachePath+STR_SYSTEM_SEPE+"lib"+" \n");
        	content.append("if [ -r libapr-0.so ]\n");
        	content.append("then rm libapr-0.so \n");
        	content.append("fi\n");
        	content.append("ln -s libapr-0.so.0.9.12 libapr-0.so\n");
        	content.append("if [ -r libapr-0.so.0 ]\n");
        	content.append("then rm libapr-0.so.0 \n");
        	content.append("fi\n");
        	content.append("ln -s libapr-0.so.0.9.12 libapr-0.so.0\n");
        	content.append("if [ -r libaprutil-0.so ]\n");
        	content.append("then rm libaprutil-0.so \n");
        	content.append("fi\n");
        	content.append("ln -s libaprutil-0.so.0.9.12 libaprutil-0.so\n");
        	content.append("if [ -r libaprutil-0.so.0 ]\n");
        	content.append("then rm libaprutil-0.so.0 \n");
        	content.append("fi\n");
        	content.append("ln -s libaprutil-0.so.0.9.12 libaprutil-0.so.0\n");
        	if(!isAIX()){
        		content.append("if [ -r libexpat.so ]\n");
        		content.append("then rm libexpat.so \n");
        		content.append("fi\n");
        		content.append("ln -s libexpat.so.0.1.0 libexpat.so\n");
        		content.append("if [ -r libexpat.so.0 ]\n");
        		content.append("then rm libexpat.so.0 \n");
        		content.append("fi\n");
        		content.append("ln -s libexpat.so.0.1.0 libexpat.so.0\n");	
        	}
        }
    	writeToFile(newFile,content.toString());		
		// exec returns at once, so the fixed sleeps give chmod and then the script time to run
		// before the script file is deleted.
		Runtime.getRuntime().exec("chmod 755 " + backupPath+TMPSH);
		Thread.sleep(5000);
		Runtime.getRuntime().exec(backupPath+TMPSH);
		Thread.sleep(5000);
		if(newFile.exists()) newFile.delete();
    }
    
    /**
     * Same script-and-sleep pattern as addLn, but it only runs chmod -R 755 over path and waits
     * longer after the script.
     */
    private void addChmod755(String path) throws Exception{
    	String backupPath = "";
		if(STR_N_PATCHNUMBER!=null){
			backupPath = strVICPath+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE;
		}else if(STR_R_PATCHNUMBER!=null){
			backupPath = strVICPath+STR_SYSTEM_SEPE+STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_R_PATCHNUMBER+STR_SYSTEM_SEPE;
		}
    	
    	    	
    	File newFile = new File(backupPath+TMPSH);
    	StringBuffer content = new StringBuffer();
    	content.append("cd "+path+" \n");
    	content.append("chmod -R 755 * \n");
    	writeToFile(newFile,content.toString());		
		Runtime.getRuntime().exec("chmod 755 " + backupPath+TMPSH);
		Thread.sleep(5000);
		Runtime.getRuntime().exec(backupPath+TMPSH);
		Thread.sleep(10000);
		if(newFile.exists()) newFile.delete();
    }
    
    /**
     * hostname and webPort are read once per folder. Placeholder tokens get values from
     * Universal.conf, FinalInstallInfo.txt, the saved httpd.conf settings and INT_PORT. A file is
     * rewritten only if at least one token occurred in it.
     */
    private void configUnixApacheFile(File dirFile) throws Exception{
    	String hostname = getUniversalVal("infosrv");
    	String webPort = getWebPort();
    	File[] files = dirFile.listFiles();
    	for(int i=0;i<files.length;i++){
    		// The try covers a single file, so an undecodable or unreadable file is left as it is
    		// and the loop moves on to the next file.
    		try {
				if(!files[i].isDirectory()){
					boolean need = false;
					BufferedReader filebr = new BufferedReader(new FileReader(files[i]));
					String line = null;
					StringBuffer content = new StringBuffer();
					while ((line = filebr.readLine()) != null) {
						if(line.indexOf("__SERVER_NAME__")!=-1){
							need = true;
							line = line.replaceAll("__SERVER_NAME__",hostname);
							// A line holding the server-name token is uncommented by dropping one
							// leading '#'.
							if(line.startsWith("#")){
								line = line.substring(1);
							}
						}
						if(line.indexOf("__INSTALL_PATH__")!=-1){
							need = true;
							line = line.replaceAll("__INSTALL_PATH__",strApachePath);
						}
						if(line.indexOf("__SERVER_PORT__")!=-1){
							need = true;
							line = line.replaceAll("__SERVER_PORT__",webPort);
                            // In httpd.conf, a port line is commented out instead when weburl uses
                            // https.
                            if (isSSL(strVICPath) && "httpd.conf".equalsIgnoreCase(files[i].getName())) {
                                line = "#"+line;
                            }
						}
						if(line.indexOf("__SERVER_USER__")!=-1){
							need = true;
							line = line.replaceAll("__SERVER_USER__",strUser);
						}
						if(line.indexOf("__SERVER_GROUP__")!=-1){
							need = true;
							line = line.replaceAll("__SERVER_GROUP__",strGroup);
						}
						if(line.indexOf("__EMAIL_ADDR__")!=-1){
							need = true;
							line = line.replaceAll("__EMAIL_ADDR__",strServerAdmin);
						}
						if(line.indexOf("__INFOSRVPORT__")!=-1){
							need = true;
							line = line.replaceAll("__INFOSRVPORT__",String.valueOf(INT_PORT));
						}
						content.append(line);
						content.append("\n");
					}
					filebr.close();
					if(need){
						showProgress("Modify file " + files[i].getName());
						writeToFile(files[i],content.toString());	
					}
					content = null;
				}
			} catch (MalformedInputException e) {
			} catch (IOException e) {
			}

    	}
    }
    
  
    /**
     * Fills web.xml placeholders from Universal.conf, FinalInstallInfo.txt, the ftpserver script,
     * cluster.conf and INT_PORT. One trailing "/" is removed from webURL and INFOHOME before use.
     */
    private void modifyWebXml() throws Exception{
		showProgress("Modify file  web.xml");
		File file = new File(strWEBINFPath+STR_SYSTEM_SEPE+"web.xml");
		BufferedReader filebr = new BufferedReader(new FileReader(file));
		String line = null;
		String hostname = getUniversalVal("infosrv");
		String webURL = getUniversalVal("webURL");
		if(webURL!=null && webURL.endsWith("/")){
			webURL = webURL.substring(0,webURL.length()-1);
		}
		String INFOHOME = getUniversalVal("INFOHOME");
		if(INFOHOME!=null && INFOHOME.endsWith("/")){
			INFOHOME = INFOHOME.substring(0,INFOHOME.length()-1);
		}
		String webPort = getWebPort();
		String ltrport = getLtrport(strVICPath);
		
        // The locale splits at its last "_", so "en_US" gives language "en" and country "US".
        String local =getLocale(strVICPath);
//        en_US
        String country = local.substring(local.lastIndexOf("_")+1);
        String language = local.substring(0, local.lastIndexOf("_"));
        
		StringBuffer content = new StringBuffer();
		while ((line = filebr.readLine()) != null) {
			if(line.indexOf("__HOSTNAME__")!=-1){
				line = line.replaceAll("__HOSTNAME__",hostname);
			}
			if(line.indexOf("__INFOHOME__")!=-1){
				line = line.replaceAll("__INFOHOME__",INFOHOME);
			}
			if(line.indexOf("_VIADORURL_")!=-1){
				line = line.replaceAll("_VIADORURL_",webURL);
			}
			if(line.indexOf("__LTRPORT__")!=-1){
				line = line.replaceAll("__LTRPORT__",ltrport);
			}
			if(line.indexOf("__COUNTRY__")!=-1){
				line = line.replaceAll("__COUNTRY__",country);
			}
			if(line.indexOf("__LANGUAGE__")!=-1){
				line = line.replaceAll("__LANGUAGE__",language);
			}
			if(line.indexOf("__SERVER_PORT__")!=-1){
				line = line.replaceAll("__SERVER_PORT__",webPort);
			}
			if(line.indexOf("__INFOSRVPORT__")!=-1){
				line = line.replaceAll("__INFOSRVPORT__",String.valueOf(INT_PORT));
			}
			content.append(line);
			content.append("\n");
		}
		filebr.close();
		writeToFile(file,content.toString());	
    }
    
    
    /**
     * WEB-INF is placed beside the infospc folder, e.g. "/r/htdocs/infospc" gives
     * "/r/htdocs/WEB-INF". Nothing is backed up here; rollback level ONE deletes the whole WEB-INF
     * folder instead.
     */
    private void processWEBINFPatch(String jarName){
		try {
	        strWEBINFPath = strVICPath.substring(0,strVICPath.lastIndexOf(STR_SYSTEM_SEPE))+STR_SYSTEM_SEPE+"WEB-INF";
			File f = new File(strWEBINFPath);
			if(!f.isDirectory()){
				f.mkdirs();
			}
	        vecWEBINF = new Vector();
	        showProgress(STR_START_WEBINF);
			showProgress(STR_UNZIP);
			if (jarName != null) {
				vecWEBINF = unzipJar(jarName);
			}
			showProgress(STR_COPY);
			copyFiles(strWEBINFPath, jarName);
			modifyWebXml();
        } catch (Exception e) {
			showProgress(e.getLocalizedMessage());
			showProgress(STR_RB);			
			HandleError(STR_FAIL,ROLLBACK_ONE);
		}
    }
    
    /**
     * The httpd.conf values are read before the tree is deleted, because configUnixApacheFile
     * later writes them into the new files. The whole tree except infospc and WEB-INF is copied to
     * vpatch/apache, deleted, replaced from the archive and configured. Rollback restores from
     * that copy.
     */
    private void processUnixApachePatch(String jarName){
		try {
			strServerAdmin = getValueFromHttpd("ServerAdmin");
			strUser = getValueFromHttpd("User");
			strGroup = getValueFromHttpd("Group");
			vecApache = new Vector();
			showProgress(STR_BACKUP);
			String apacheBackupPath = strVICPath+STR_SYSTEM_SEPE +STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+"apache";
			copyFile2(new File(strApachePath),new File(apacheBackupPath),"infospc","WEB-INF");
			showProgress(STR_DELETE_APACHE);
			delAllDir(new File(strApachePath),"infospc","WEB-INF");
			showProgress(STR_START_INSTALL_APACHE);	
			showProgress(STR_UNZIP);
			if (jarName != null) {
				vecApache = unzipJar(jarName);
			}
			showProgress(STR_COPY);
			copyFiles(strApachePath, jarName);
			showProgress(STR_START_APACHE);
			configUnixApache();
		} catch (Exception e) {
			showProgress(e.getLocalizedMessage());
			showProgress(STR_RB);			
			HandleError(STR_FAIL,ROLLBACK_TWO);
		}

    }
    
    /**
     * With Windows services, both are removed first. Then the whole strJrunPath tree is copied to
     * vpatch/jrun and deleted. The null exclusion name means every entry is copied.
     */
    private void processJRunPatch() {
		try {
			vecJRun = new Vector();
			showProgress(STR_START_JRUN);
			
			if(isNT&&jrunIsService){
				removeJrunAdminService();
				removeJrunDefaultService();
			}
			
			showProgress(STR_BACKUP);
			String jrunBackupPath = strVICPath+STR_SYSTEM_SEPE +STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+"jrun";
			copyFile2(new File(strJrunPath),new File(jrunBackupPath),null);
			showProgress(STR_DELETE_JRUN);
			delAllDir(new File(strJrunPath));
		} catch (Exception e) {
			showProgress(e.getLocalizedMessage());
			showProgress(STR_RB);
			HandleError(STR_FAIL,ROLLBACK_FOUR);
		}
    }
    
    /**
     * Writes the key=value lines that processReadPath reads back in -r mode, e.g.
     * "tomcatPath=/r/tomcat", or "jrunPath=NO_JRUN" when Windows kept that tree. The service flags
     * are written only when true.
     */
    private void processBackupPath(){
		try {
			showProgress(STR_START_BACKUP_PATH);
			File backupPathFile = new File(strVICPath+STR_SYSTEM_SEPE +STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+"backuppath.txt");
			StringBuffer content = new StringBuffer();
			content.append("tomcatPath="+strTomcatPath);
			content.append("\n");
			if(isNT&&tomcatIsService){
				content.append("tomcatIsService=true");
				content.append("\n");
			}
			String tmp = strApachePath;
			if(isNT&&!hadApache){
				tmp = "NO_APACHE2059";
			}
			content.append("apachePath="+tmp);
			content.append("\n");
			tmp = strJrunPath;
			if(isNT&&!removeJrun){
				tmp ="NO_JRUN";
			}
			content.append("jrunPath="+tmp);
			content.append("\n");
			
			if(isNT&&removeJrun&&jrunIsService){
				content.append("jrunIsService=true");
				content.append("\n");
			}
			
			content.append("startreporterPath="+strStartreporterPath);
			content.append("\n");
			content.append("WEBINFPath="+strWEBINFPath);
			content.append("\n");
			writeToFile(backupPathFile,content.toString());
		} catch (Exception e) {
			showProgress(e.getLocalizedMessage());
			showProgress(STR_RB);			
			HandleError(STR_FAIL,ROLLBACK_FIVE);
		}
    }
    
    private void rollbackUnixApache(){
		try {
			String apacheBackupPath = strVICPath+STR_SYSTEM_SEPE +STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+"apache";
			copyFile(new File(apacheBackupPath),new File(strApachePath),null);
			
		} catch (Exception e) {
			showProgress(e.getLocalizedMessage());
		}
    }
    
    /**
     * Copies the vpatch/jrun backup over strJrunPath, then resets permissions with addChmod755.
     */
    private void rollbackJrun(){
		try {
			String jrunBackupPath = strVICPath+STR_SYSTEM_SEPE +STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+STR_SYSTEM_SEPE+"jrun";
			copyFile(new File(jrunBackupPath),new File(strJrunPath),null);
			addChmod755(strJrunPath);
		} catch (Exception e) {
			showProgress(e.getLocalizedMessage());
		}
    }
    
    /**
     * Only the files the archive contains are backed up into vpatch/apache, plus conf/httpd.conf,
     * which modifyNTHttpdConf rewrites. Adding httpd.conf to vecApache also makes rollback restore
     * it.
     */
    private void processNTApachePatch(String jarName) {
		try {
			vecApache = new Vector();
			showProgress(STR_START_APACHE);
			showProgress(STR_UNZIP);
			if (jarName != null) {
				vecApache = unzipJar(jarName);
			}
			showProgress(STR_BACKUP);
			vecApache.add("conf/httpd.conf");		
			backupFiles(strApachePath,	vecApache, "apache");
			showProgress(STR_COPY);
			copyFiles(strApachePath, jarName);
			modifyNTHttpdConf();
		} catch (Exception e) {
			showProgress(e.getLocalizedMessage());
			showProgress(STR_RB);
			HandleError(STR_FAIL,ROLLBACK_TWO);
		}

    }
    
	/**
	 * Copies lines up to the first line that names either settings block. That line and everything
	 * after it are replaced by the new block. If no such line exists, the block is appended after
	 * the last line.
	 */
	private void modifyNTHttpdConf() throws Exception{
		showProgress("Modify file  httpd.conf");
		File file = new File(strApachePath+STR_SYSTEM_SEPE+"conf"+STR_SYSTEM_SEPE+"httpd.conf");
		BufferedReader filebr = new BufferedReader(new FileReader(file));
		String line = null;
		String loadModuleStr = "LoadModule jk_module modules/mod_jk-apache-2.0.59.so\n";
		StringBuffer content = new StringBuffer();
		boolean hasSetting = false;
		String tmpContent = "#\n# Tomcat Settings\n#\n"+
		loadModuleStr+
		"<IfModule mod_jk.c>\n"+
		"JkWorkersFile \""+strTomcatPath+STR_SYSTEM_SEPE+"conf"+STR_SYSTEM_SEPE+"infospc_workers.properties\"\n"+
		"JkLogFile  \""+strTomcatPath+STR_SYSTEM_SEPE+"logs"+STR_SYSTEM_SEPE+"mod_jk.log\"\n"+
		"JkLogLevel error\n"+
		"JkMount /*.jsp ajp13\n"+
		"JkMount /servlet/* ajp13\n"+
		"JkMount /examples/* ajp13\n"+
		"</IfModule>\n"+
		"# Tomcat Settings end";
		while ((line = filebr.readLine()) != null) {
			if(line.indexOf("JRun Settings")!=-1||line.indexOf("Tomcat Settings")!=-1){
				hasSetting = true;
				line = tmpContent;
				content.append(line);
				break;
			}
			content.append(line);
			content.append("\n");
		}
		filebr.close();
		if(!hasSetting){
			content.append(tmpContent);
		}
		writeToFile(file,content.toString());		
	}
	/**
	 * No backup is made; rollback level THREE deletes the whole strTomcatPath tree instead. After
	 * extraction, Windows edits four files and other systems one, then both edit server.xml. The
	 * Windows service is installed after the edits, and on Unix permissions are reset last.
	 */
	private void processTomcatPatch(String jarName){
		try {
	        vecTomcat = new Vector();
	        showProgress(STR_START_TOMCAT);
			showProgress(STR_UNZIP);
			if (jarName != null) {
				vecTomcat = unzipJar(jarName);
			}
			showProgress(STR_COPY);
			copyFiles(strTomcatPath, jarName);
			if(isNT){
				modifyNTSetclasspath();
				modifyNTService();
				modifyNTWorkers();
				modifyNTApacheConnectTomcat();
			}else{
				modifyUnixSetclasspath();
			}
			modifyServerXml();
			if(isNT&&tomcatIsService){
				createTomcatService();
			}
			
			if(!isNT){
				addChmod755(strTomcatPath);
			}
		} catch (Exception e) {
			showProgress(e.getLocalizedMessage());
			showProgress(STR_RB);
			HandleError(STR_FAIL,ROLLBACK_THREE);
		}
    }
	
	/**
	 * Writes a one-line SERVICEBAT in the working directory, runs it, waits a fixed 5 s because
	 * exec does not wait, then deletes it. The three methods below follow the same steps.
	 */
	private void removeJrunAdminService() throws Exception{
		showProgress("Deleting service  " + STR_JRUNADMINSERVER);
		String line = strJrunPath+STR_SYSTEM_SEPE+"bin"+STR_SYSTEM_SEPE+
		"jrun.exe  -remove \""+STR_JRUNADMINSERVER+"\" -quiet";
		produceServiceBat(line);		
		Runtime.getRuntime().exec(SERVICEBAT);
		Thread.sleep(5000);	
		File f = new File(SERVICEBAT);
    	 if (f.exists()){
    		 f.delete();
    	 }
	}
	private void removeJrunDefaultService() throws Exception{
		showProgress("Deleting service  " + STR_JRUNDEFAULTSERVER);
		String line = strJrunPath+STR_SYSTEM_SEPE+"bin"+STR_SYSTEM_SEPE+
		"jrun.exe  -remove \""+STR_JRUNDEFAULTSERVER+"\" -quiet";
		produceServiceBat(line);		
		Runtime.getRuntime().exec(SERVICEBAT);
		Thread.sleep(5000);
		File f = new File(SERVICEBAT);
    	 if (f.exists()){
    		 f.delete();
    	 }
	}
	private void createJrunDefaultService() throws Exception{
		showProgress("Installing service  " + STR_JRUNDEFAULTSERVER);
		String line1 = strJrunPath+STR_SYSTEM_SEPE+"bin"+STR_SYSTEM_SEPE+
		"jrun.exe -install \""+STR_JRUNDEFAULTSERVER+"\" default "+strJrunPath+STR_SYSTEM_SEPE+"lib";
		produceServiceBat(line1);	
		Runtime.getRuntime().exec(SERVICEBAT);
		Thread.sleep(5000);
		File f = new File(SERVICEBAT);
    	 if (f.exists()){
    		 f.delete();
    	 }
	}
	private void createJrunAdminService() throws Exception{
		showProgress("Installing service  " + STR_JRUNADMINSERVER);
		String line1 = strJrunPath+STR_SYSTEM_SEPE+"bin"+STR_SYSTEM_SEPE+
		"jrun.exe -install \""+STR_JRUNADMINSERVER+"\" admin "+strJrunPath+STR_SYSTEM_SEPE+"lib";
		produceServiceBat(line1);	
		Runtime.getRuntime().exec(SERVICEBAT);
		Thread.sleep(5000);
		File f = new File(SERVICEBAT);
    	 if (f.exists()){
    		 f.delete();
    	 }
	}
	
	/**
	 * PUSHD switches into the bin folder first, so the second line runs the service.bat found
	 * there rather than the generated file of the same name in the working directory.
	 */
	private void removeTomcatService() throws Exception{
		showProgress("Deleting service  " + "ITNR Tomcat");
		String line1 = "PUSHD "+strTomcatPath+STR_SYSTEM_SEPE+"bin";	
		String line2 = "service.bat remove IBMInformationCtrTomcat5";
		produceServiceBat(line1,line2);
		Runtime.getRuntime().exec(SERVICEBAT);
		Thread.sleep(5000);
		File f = new File(SERVICEBAT);
    	 if (f.exists()){
    		 f.delete();
    	 }
	}
	
	private void createTomcatService() throws Exception{
		showProgress("Installing service  " + "ITNR Tomcat");
        String line1 = "PUSHD "+strTomcatPath+STR_SYSTEM_SEPE+"bin";			
		String line2 = "service.bat install IBMInformationCtrTomcat5";
		produceServiceBat(line1,line2);
		Runtime.getRuntime().exec(SERVICEBAT);
		Thread.sleep(5000);
		File f = new File(SERVICEBAT);
    	 if (f.exists()){
    		 f.delete();
    	 }
	}
	
	/**
	 * The first DOCBASEXX on each line becomes the parent of strVICPath, e.g. "/r/htdocs/infospc"
	 * gives "/r/htdocs".
	 */
	private void modifyServerXml() throws Exception{
		showProgress("Modify file  server.xml");
		File file = new File(strTomcatPath+STR_SYSTEM_SEPE+"conf"+STR_SYSTEM_SEPE+"server.xml");
		BufferedReader filebr = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuffer content = new StringBuffer();
		while ((line = filebr.readLine()) != null) {
			if (line.indexOf("DOCBASEXX")!=-1){
				int index = line.indexOf("DOCBASEXX");
				line = line.substring(0,index)+strVICPath.substring(0,strVICPath.lastIndexOf(STR_SYSTEM_SEPE))+line.substring(index+"DOCBASEXX".length());
			}
			content.append(line);
			content.append("\n");
		}
		filebr.close();
		writeToFile(file,content.toString());	
	}
	
	/**
	 * XXJRE_HOME becomes a JRE_HOME assignment pointing at strVICPath/tools/jre. XXCLASSPATH
	 * becomes a CLASSPATH with the packages folder, one jar inside it, and two jars given relative
	 * to the script's current directory.
	 */
	private void modifyUnixSetclasspath() throws Exception{
		showProgress("Modify file setclasspath.sh");
		File file = new File(strTomcatPath+STR_SYSTEM_SEPE+"bin"+STR_SYSTEM_SEPE+"setclasspath.sh");
		BufferedReader filebr = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuffer content = new StringBuffer();
		while ((line = filebr.readLine()) != null) {
			if (line.indexOf("XXJRE_HOME")!=-1){
				line = line.replaceAll("XXJRE_HOME","JRE_HOME="+strVICPath+STR_SYSTEM_SEPE+"tools"+STR_SYSTEM_SEPE+"jre");
			}
			if (line.indexOf("XXCLASSPATH")!=-1){
				String classpath = "CLASSPATH=:"+strVICPath+"/packages:"+strVICPath+"/packages/taglibs-i18n.jar:"+
				"../common/lib/jsp-api.jar:../common/lib/servlet-api.jar";
				
				line = line.replaceAll("XXCLASSPATH",classpath);
			}
			content.append(line);
			content.append("\n");
		}
		filebr.close();
		writeToFile(file,content.toString());	
	}

	/**
	 * replaceCurrLine inserts the path literally. String.replaceAll would treat backslashes and
	 * '$' in a Windows path as special characters in the replacement.
	 */
	private void modifyNTSetclasspath() throws Exception{
		showProgress("Modify file setclasspath.bat");
		File file = new File(strTomcatPath+STR_SYSTEM_SEPE+"bin"+STR_SYSTEM_SEPE+"setclasspath.bat");
		BufferedReader filebr = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuffer content = new StringBuffer();
		while ((line = filebr.readLine()) != null) {
			if (line.indexOf("__INFOHOME__")!=-1){
				line = replaceCurrLine(line,"__INFOHOME__",strVICPath,false);
			}
			content.append(line);
			content.append("\n");
		}
		filebr.close();
		writeToFile(file,content.toString());	
	}
	
	/**
	 * Replaces every occurrence by replacing the first and recursing on the result. cnt counts the
	 * calls for one line and resets when a call finds nothing to do. The 51st call returns the
	 * line as it stands, capping each line at 50 replacements. Trace for "X;X" with X→"a": call 1
	 * gives "a;X", call 2 "a;a", call 3 finds none and resets cnt.
	 */
	private String replaceCurrLine(String oldLine,String oldString,String newString,boolean isTolowerCase) throws Exception{
		int max = 50;
		cnt ++;
		if(cnt>max){
			cnt = 0;
			return oldLine;
		}
		if(oldLine==null||oldLine.trim().length()==0
				||oldString==null||oldString.trim().length()==0
				||newString==null||oldString.equals(newString)){
			cnt = 0;
			return oldLine;
		}
		String targetLine = null;
		int oldStringIndex = -1;
		// isTolowerCase makes the search case-insensitive. Either way, the replaced span has
		// oldString's length.
		if(isTolowerCase){
			oldStringIndex = oldLine.toLowerCase().indexOf(oldString.toLowerCase());
		}else{
			oldStringIndex = oldLine.indexOf(oldString);
		}
		
		if(oldStringIndex==-1){
			cnt = 0 ;
			return oldLine;
		}
		String preString = oldLine.substring(0,oldStringIndex);
		String endString = oldLine.substring(oldStringIndex+oldString.length());
		targetLine = preString+newString+endString;
		return replaceCurrLine(targetLine,oldString,newString,isTolowerCase);
	}

	/**
	 * Literal __INFOHOME__ substitution, as in modifyNTSetclasspath.
	 */
	private void modifyNTService() throws Exception{
		showProgress("Modify file service.bat");
		File file = new File(strTomcatPath+STR_SYSTEM_SEPE+"bin"+STR_SYSTEM_SEPE+"service.bat");
		BufferedReader filebr = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuffer content = new StringBuffer();
		while ((line = filebr.readLine()) != null) {
			if(line.indexOf("__INFOHOME__")!=-1){
				line = replaceCurrLine(line,"__INFOHOME__",strVICPath,false);
			}
			content.append(line);
			content.append("\n");
		}
		filebr.close();
		writeToFile(file,content.toString());		
	}
	
	/**
	 * Only the server-name token is filled, using infosrv from Universal.conf.
	 */
	private void modifyNTWorkers() throws Exception{
		showProgress("Modify file infospc_workers.properties");
		File file = new File(strTomcatPath+STR_SYSTEM_SEPE+"conf"+STR_SYSTEM_SEPE+"infospc_workers.properties");
		BufferedReader filebr = new BufferedReader(new FileReader(file));
		String line = null;
		String hostname = getUniversalVal("infosrv");
		StringBuffer content = new StringBuffer();
		while ((line = filebr.readLine()) != null) {
			if(line.indexOf("__SERVER_NAME__")!=-1){
				line = line.replaceAll("__SERVER_NAME__",hostname);
			}
			content.append(line);
			content.append("\n");
		}
		filebr.close();
		writeToFile(file,content.toString());		
	}
	
	/**
	 * Same literal __INFOHOME__ substitution for the connector batch file.
	 */
	private void modifyNTApacheConnectTomcat() throws Exception{
		showProgress("Modify file ApacheConnectTomcat.bat");
		File file = new File(strTomcatPath+STR_SYSTEM_SEPE+"util"+STR_SYSTEM_SEPE+"Apache_TomcatConnector"+STR_SYSTEM_SEPE+"ApacheConnectTomcat.bat");
		BufferedReader filebr = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuffer content = new StringBuffer();
		while ((line = filebr.readLine()) != null) {
			if(line.indexOf("__INFOHOME__")!=-1){
				line = replaceCurrLine(line,"__INFOHOME__",strVICPath,false);
			}
			content.append(line);
			content.append("\n");
		}
		filebr.close();
		writeToFile(file,content.toString());		
	}
	
	/**
	 * Lines of the -c script are sorted by keyword into five lists. The lists are applied group by
	 * group in a fixed order (addClasspath, replaceLine, replaceAddLine, addLine, replaceWord),
	 * whatever their order in the file. Values take the form file!!a or file!!a!!b, with file
	 * relative to strVICPath, and lines with other prefixes are ignored. Any failure rolls back at
	 * level SEVEN.
	 */
	private void processConf(String confName) {
		try {
			BufferedReader filebr = new BufferedReader(new FileReader(confName));
			String strContent = null;
			Vector vecClasspath = new Vector();
			Vector vecReplace = new Vector();
			Vector vecReplaceAdd = new Vector();
			Vector vecAdd = new Vector();
			Vector vecReplaceWord = new Vector();
			while ((strContent = filebr.readLine()) != null) {
				if (strContent.startsWith("addClasspath")) {
					vecClasspath.add(removeEquals(strContent));
				}else if (strContent.startsWith("replaceLine")) {
					vecReplace.add(removeEquals(strContent));
				}else if (strContent.startsWith("replaceAddLine")) {
					vecReplaceAdd.add(removeEquals(strContent));
				}else if (strContent.startsWith("addLine")) {
					vecAdd.add(removeEquals(strContent));
				}else if (strContent.startsWith("replaceWord")) {
					vecReplaceWord.add(removeEquals(strContent));
				}
			}
			filebr.close();
			if (vecClasspath.size() != 0) {
				for (int i = 0; i < vecClasspath.size(); i++) {
					String strClasspath = (String) vecClasspath.get(i);
					processClasspath(strClasspath);
				}
			}
			if (vecReplace.size() != 0) {
				for (int i = 0; i < vecReplace.size(); i++) {
					String strReplace = (String) vecReplace.get(i);
					processReplace(strReplace,false);
				}
			}	
			if (vecReplaceAdd.size() != 0) {
				for (int i = 0; i < vecReplaceAdd.size(); i++) {
					String strReplace = (String) vecReplaceAdd.get(i);
					processReplace(strReplace,true);
				}
			}
			if (vecAdd.size() != 0) {
				for (int i = 0; i < vecAdd.size(); i++) {
					String strAdd = (String) vecAdd.get(i);
					processAdd(strAdd);
				}
			}	
			if (vecReplaceWord.size() != 0) {
				for (int i = 0; i < vecReplaceWord.size(); i++) {
					String strRpWord = (String) vecReplaceWord.get(i);
					processReplaceWord(strRpWord);
				}
			}
		} catch (Exception e) {
			showProgress(e.getLocalizedMessage());
			showProgress(STR_RB);
			HandleError(STR_FAIL,ROLLBACK_SEVEN);
		}
	}

	/**
	 * Returns the text after the first "=", trimmed, e.g. "addLine = f!!k!!v" gives "f!!k!!v".
	 * With no "=", the whole line is trimmed.
	 */
	private String removeEquals(String strRemove) {
		int ilocal;
		if (strRemove != null) {
			ilocal = strRemove.indexOf("=");
			return strRemove.substring(ilocal + 1).trim();
		}
		return "";
	}

	/**
	 * The value has the form "file!!entry". On each line holding both "-classpath " and "java ",
	 * entry is appended to the token after -classpath unless that token already contains it, e.g.
	 * "a.jar" with ":c.jar" becomes "a.jar:c.jar". The line is rebuilt from space-separated
	 * tokens, so runs of spaces collapse and a trailing space is added.
	 */
	private void processClasspath(String strclasspath) throws Exception {
		String strFileName;
		int iLocalclasspath = strclasspath.indexOf("!!");
		strFileName = strclasspath.substring(0, iLocalclasspath);
		// The file is recorded in vecConf and backed up before it changes. An earlier backup of
		// the same file is kept.
		vecConf.add(strFileName);
		String strFindClasspath = strclasspath.substring(iLocalclasspath + 2);
		File ffrom = new File(strVICPath + STR_SYSTEM_SEPE + strFileName);
		backupFile(strVICPath, strFileName, ffrom,false,"");
		showProgress(STR_START_CONF+"   " + strFileName);
		Vector vecContent = new Vector();
		BufferedReader filebr = new BufferedReader(new FileReader(	strVICPath + STR_SYSTEM_SEPE + strFileName));
		String strContent = null;
		while ((strContent = filebr.readLine()) != null) {
			if (strContent.indexOf("-classpath ") != -1
					&& strContent.indexOf("java ") != -1) {
				StringBuffer buf = new StringBuffer(1024); 
				StringTokenizer tokens = new StringTokenizer(strContent, " ");
		        while (tokens.hasMoreTokens()) 
		        {
		          String myToken = tokens.nextToken();
		          buf.append(myToken).append(" ");
		          if(myToken.equalsIgnoreCase(strSepeClasspath)) {
		        	 myToken = tokens.nextToken();
		        	 if (myToken.indexOf(strFindClasspath) >= 0) {
		        		 buf.append(myToken).append(" ");
		        		 continue;
		        	 } 
		        	 // For a quoted classpath token the closing quote is dropped before the entry
		        	 // is appended, and put back after it.
		        	 String quote = "";
		        	 if(myToken.startsWith("\"")&&myToken.endsWith("\"")){
		        		 myToken=myToken.substring(0,myToken.length()-1);
		        		 quote = "\"";
		        	 }
		             buf.append(myToken).append(strFindClasspath).append(quote).append(" ");
		          }
		        }
		        strContent = buf.toString();
			}
			vecContent.add(strContent);
		}
		filebr.close();
		// Overwrites the original file with the edited lines.
		writeFile(ffrom, vecContent);
	}

	/**
	 * The value has the form "file!!prefix!!line". Every line starting with prefix is replaced by
	 * the whole new line. With toAdd set (replaceAddLine), the new line is appended when nothing
	 * matched.
	 */
	private void processReplace(String strReplace,boolean toAdd) throws Exception {
		String strFileName;
		strFileName = strReplace.substring(0, strReplace.indexOf("!!"));
		vecConf.add(strFileName);
		File ffrom = new File(strVICPath + STR_SYSTEM_SEPE + strFileName);
		backupFile(strVICPath, strFileName, ffrom,false,"");
		strReplace = strReplace.substring(strReplace.indexOf("!!") + 2);
		String searchChar = strReplace.substring(0, strReplace.indexOf("!!"));
		String rePlaceChar = strReplace.substring(strReplace.indexOf("!!") + 2);
		showProgress(STR_START_CONF+"  " + strFileName);
		Vector vecContent = new Vector();
		BufferedReader filebr = new BufferedReader(new FileReader(	strVICPath + STR_SYSTEM_SEPE + strFileName));
		String strContent = null;
		boolean bReplace = false;
		while ((strContent = filebr.readLine()) != null) {
			if (strContent.startsWith(searchChar)){
				strContent = rePlaceChar;
				bReplace = true;
				}
			vecContent.add(strContent);
		}
		if(!bReplace&&toAdd){
			vecContent.add(rePlaceChar);
		}
		filebr.close();
		writeFile(ffrom, vecContent);
	}
	

	/**
	 * The value has the form "file!!word!!replacement". Only the first occurrence on each line is
	 * replaced, literally, e.g. "a=b b" with "b" to "c" gives "a=c b".
	 */
	private void processReplaceWord(String strReplace) throws Exception {
		String strFileName;
		strFileName = strReplace.substring(0, strReplace.indexOf("!!"));
		vecConf.add(strFileName);
		File ffrom = new File(strVICPath + STR_SYSTEM_SEPE + strFileName);
		backupFile(strVICPath, strFileName, ffrom,false,"");
		strReplace = strReplace.substring(strReplace.indexOf("!!") + 2);
		String searchChar = strReplace.substring(0, strReplace.indexOf("!!"));
		String rePlaceChar = strReplace.substring(strReplace.indexOf("!!") + 2);
		Vector vecContent = new Vector();
		BufferedReader filebr = new BufferedReader(new FileReader(strVICPath+"/" + strFileName));
		String strContent = null;
		while ((strContent = filebr.readLine()) != null) {
			if (strContent.indexOf(searchChar)!=-1){
				strContent = strContent.substring(0, strContent.indexOf(searchChar))+rePlaceChar+strContent.substring(strContent.indexOf(searchChar)+searchChar.length());
				}
			vecContent.add(strContent);
		}
		filebr.close();
		writeFile(ffrom, vecContent);
	}
	
	/**
	 * The value has the form "file!!prefix!!line", and the line is appended only if no existing
	 * line starts with prefix. Backup and rewrite happen only in that case. An unchanged file
	 * therefore gets no backup even though vecConf lists it, and rollback finds nothing to restore
	 * for it.
	 */
	private void processAdd(String strAdd) throws Exception {
		String strFileName;
		strFileName = strAdd.substring(0, strAdd.indexOf("!!"));
		vecConf.add(strFileName);
		strAdd = strAdd.substring(strAdd.indexOf("!!") + 2);
		String searchChar = strAdd.substring(0, strAdd.indexOf("!!"));
		String rePlaceChar = strAdd.substring(strAdd.indexOf("!!") + 2);
		Vector vecContent = new Vector();
		BufferedReader filebr = new BufferedReader(new FileReader(	strVICPath + STR_SYSTEM_SEPE + strFileName));
		String strContent = null;boolean bExists = false;
		while ((strContent = filebr.readLine()) != null) {
			if (strContent.startsWith(searchChar)){
				bExists = true;
				}
			vecContent.add(strContent);
		}
		filebr.close();
		if(!bExists){
			showProgress(STR_START_CONF+"  " + strFileName);
			vecContent.add(rePlaceChar);
			File ffrom = new File(strVICPath + STR_SYSTEM_SEPE + strFileName);
			backupFile(strVICPath, strFileName, ffrom,false,"");
            writeFile(ffrom, vecContent);
		}
	}
	
	/**
	 * Writes one element per line with the platform line separator. The file is truncated first
	 * and always ends with a line break.
	 */
	private void writeFile(File filename, Vector vec) throws Exception {
		FileWriter fout = new FileWriter(filename);
		BufferedWriter bw = new BufferedWriter(fout);
		String strContent;
		for (int iwrite = 0; iwrite < vec.size(); iwrite++) {
			strContent = vec.elementAt(iwrite) + "";
			bw.write(strContent);
			bw.newLine();
		}
		bw.close();
		fout.close();
	}
	
	/**
	 * Keys are copied into an array to keep the map's insertion order. Each archive's list goes
	 * into vecVICList before backup and copy, so a failure part-way still rolls that archive back.
	 * When two archives touch one file, backupFile keeps the first copy, so restoring in reverse
	 * order ends with the file as it was before the fix-packs.
	 */
	private void processFPPatch(Map patchMap) {
		try {	
			String[] fps = new String[patchMap.size()];
			Iterator it = patchMap.keySet().iterator();
			int j = 0;
			while(it.hasNext()){
				fps[j++] = (String)it.next();
			}
			showProgress(STR_START_FP);
			for(int i=0;i<fps.length;i++){
				Vector vecVIC = new Vector();
				showProgress(STR_UNZIP);
				String jarName = (String)patchMap.get(fps[i]);
				if (jarName != null) {
					vecVIC = unzipJar(jarName);
				}
				vecVICList.add(vecVIC);
				showProgress(STR_BACKUP);
				backupFiles(strVICPath,vecVIC,"");
				showProgress(STR_COPY);
				copyFiles(strVICPath,jarName);
			}
		} catch (Exception e) {
			showProgress(e.getLocalizedMessage());
			showProgress(STR_RB);
			HandleError(STR_FAIL,ROLLBACK_SIX);
		}
	}
	/**
	 * On Windows, the files of the old shortcut subfolder are listed relative to the start-menu
	 * folder and backed up into vpatch/startreporter. The subfolder is then deleted and a new
	 * shortcut created. Elsewhere, the startreporter and stopreporter scripts are backed up,
	 * rewritten and given one extra line each. Failure rolls back at level FIVE.
	 */
	private void processStartreporter(){
		try {
			showProgress("Starting handle the startreporter and stopreporter files......");
			vecStartreporter = new Vector();
			showProgress(STR_BACKUP);
			if(isNT){
				File jrunDir = new File(strStartreporterPath+STR_SYSTEM_SEPE+STR_JRUN30);
				if(jrunDir.isDirectory()){
					File[] jrunFiles = jrunDir.listFiles();
					for(int i=0;i<jrunFiles.length;i++){
						vecStartreporter.add(STR_JRUN30+STR_SYSTEM_SEPE+jrunFiles[i].getName());
					}
				}
				backupFiles(strStartreporterPath, vecStartreporter,"startreporter");
				//delete JRun shortcut files
				showProgress("Starting delete the JRun shortcut files ...... ");
				delAllDir(new File(strStartreporterPath+STR_SYSTEM_SEPE+STR_JRUN30));
				//create tomcat shortcut in start menu
				showProgress("Starting create the Tomcat shortcut .......");
				createShortcut();
			}else{
				vecStartreporter.add("startreporter");
				vecStartreporter.add("stopreporter");
				backupFiles(strStartreporterPath, vecStartreporter,"startreporter");
				modifyStartreporter();
				File file = new File(strStartreporterPath + STR_SYSTEM_SEPE
						+ "startreporter");
				addFileNewLine(file,
					"Netcool/Reporter 2.2 - Apache Web Server", 3,
					". $APACHE_HOME/bin/envvars");
				modifyStopreporter();
				file = new File(strStartreporterPath + STR_SYSTEM_SEPE
						+ "stopreporter");
				addFileNewLine(
						file,
						"Failed to stop Tomcat server",
						3,
						"  echo \"The Tomcat server has been already stopped.\"");
			}
		} catch (Exception e) {
			showProgress(e.getLocalizedMessage());
			showProgress(STR_RB);
			HandleError(STR_FAIL,ROLLBACK_FIVE);
		}
				
	}

	/**
	 * Creates the target folder, then runs the generated batch file from the working directory. It
	 * waits a fixed 50 s, because exec does not wait, before deleting the file.
	 */
	private void createShortcut() throws Exception{
		//produce newShortcut.bat
		produceNewShortcutBat();
		File tomcatShortcutDir = new File(strStartreporterPath+STR_SYSTEM_SEPE+STR_TOMCAT55);
		if(!tomcatShortcutDir.exists()){
			tomcatShortcutDir.mkdirs();
		}
		Runtime.getRuntime().exec("newShortcut.bat");
		Thread.sleep(50000);		
		File f = new File("newShortcut.bat");
    	 if (f.exists()){
    		 f.delete();
    	 }
	}	
	
	/**
	 * Both forms overwrite SERVICEBAT in the working directory; the two-line form joins its lines
	 * with "\n".
	 */
	private void produceServiceBat(String line) throws Exception{
		StringBuffer content = new StringBuffer();
		content.append(line);
		File newFile = new File(SERVICEBAT);
		writeToFile(newFile,content.toString());
	}	
	
	private void produceServiceBat(String line1,String line2) throws Exception{
		StringBuffer content = new StringBuffer();
		content.append(line1);
		content.append("\n");
		content.append(line2);
		File newFile = new File(SERVICEBAT);
		writeToFile(newFile,content.toString());
	}
	
	/**
	 * Builds newShortcut.bat from the template file "shortcut" in the working directory, filling
	 * the first occurrence of each token per line; lines end in "\r\n". __TOMCATPATH__ becomes the
	 * bin path with a trailing separator, so "__TOMCATPATH__startup.bat" turns into
	 * ".../bin/startup.bat".
	 */
	private void produceNewShortcutBat() throws Exception{
		File file = new File("shortcut");
		BufferedReader filebr = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuffer content = new StringBuffer();
		while ((line = filebr.readLine()) != null) {
			if (line.indexOf("__TOMCATSHORCUTPATH__")!=-1){
				int index = line.indexOf("__TOMCATSHORCUTPATH__");
				line = line.substring(0,index)+strStartreporterPath+STR_SYSTEM_SEPE+STR_TOMCAT55+line.substring(index+"__TOMCATSHORCUTPATH__".length());
			}
			if (line.indexOf("__TOMCATPATH__")!=-1){
				int index = line.indexOf("__TOMCATPATH__");
				line = line.substring(0,index)+strTomcatPath+STR_SYSTEM_SEPE+"bin"+STR_SYSTEM_SEPE+line.substring(index+"__TOMCATPATH__".length());
			}

			content.append(line);
			content.append("\r\n");
		}
		filebr.close();
		File newFile = new File("newShortcut.bat");
		writeToFile(newFile,content.toString());
	}
	
	
    
	/**
	 * Rewrites startreporter in one pass. The line with "JRUN_HOME=" becomes a TOMCAT_HOME
	 * assignment, and every other JRUN_HOME mention is renamed.
	 */
	private void modifyStartreporter() throws Exception {
		showProgress("Modify file  startreporter");
		File file = new File(strStartreporterPath + STR_SYSTEM_SEPE
				+ "startreporter");
		BufferedReader filebr = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuffer content = new StringBuffer();
		int jrunState = 0;
		while ((line = filebr.readLine()) != null) {
			if (line.indexOf("JRUN_HOME=") != -1) {
				line = "TOMCAT_HOME=" + strTomcatPath;
			}
			if (line.indexOf("JRUN_HOME") != -1) {
				line = line.replaceAll("JRUN_HOME", "TOMCAT_HOME");
			}
			// At the line with "f_StartJRun ()", the new function is emitted once, and jrunState 1
			// then drops the following lines. Copying resumes at the first line containing "# Main
			// Body", which is kept. A line reading just "f_StartJRun" becomes a call to the new
			// function.
			if(line.indexOf("f_StartJRun ()")!=-1){
				jrunState = 1;
				line = "f_StartTomcat () {\n"+
				"################\n"+
				"\techo \"\"\n"+
				"\techo \"##########################################\"\n"+
				"\techo \"# Netcool/Reporter 2.2 - Tomcat 5.5.26 Server #\"\n"+
				"\techo \"##########################################\"\n"+
				"\techo \"\"\n"+"\n"+
				"\tCWD=`pwd`\n"+
				"\tcd $TOMCAT_HOME/bin\n"+
				"\t\n"+
				"\techo \"Attempting to start Tomcat server...\"\n"+
				"\t\n"+
				"\t./startup.sh\n"+
				"\tif [ $? -ne 0 ]; then\n"+
				"\t\techo \"Failed to start Tomcat server.\"\n"+
				"\t\texit 1\n"+
				"\tfi\n"+"\n"+
				"\tcd $CWD\n"+			
				"}"+"\n"+"\n"+"###############";
				content.append(line);
				content.append("\n");	
			}
			if(line.indexOf("# Main Body")!=-1){
				jrunState = 0;
			}
			if("f_StartJRun".equalsIgnoreCase(line.trim())){
				line = "f_StartTomcat";
			}
			if(jrunState==0){
				content.append(line);
				content.append("\n");
			}
		}
		filebr.close();
		writeToFile(file, content.toString());
	}
	
	/**
	 * Inserts newLine after the skipline-th line, counting from the first line containing flag as
	 * line one; with 3, it goes after the flag line and the two following it. The file is left
	 * alone when newLine already occurs in it, so reruns add nothing. Since skipline reaches zero
	 * only once, at most one line is inserted, and none if flag is absent.
	 */
	private void addFileNewLine(File file,String flag,int skipline,String newLine) throws Exception{
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String currLine0 = null;
		boolean hasNewLine = false;
		while((currLine0=reader.readLine())!=null){
			if(currLine0.indexOf(newLine)!=-1){
				hasNewLine = true;
				break;
			}
		}
		reader.close();
		
		if(!hasNewLine){
			reader = new BufferedReader(new FileReader(file));
			StringBuffer content = new StringBuffer();
			String currLine = null;
			boolean start = false;
			while((currLine=reader.readLine())!=null){
				content.append(currLine);
				content.append("\n");
				if(currLine.indexOf(flag)!=-1){
					start = true;
				}
				if(start){
					skipline --;
				}
				if(skipline==0){
					content.append(newLine);
					content.append("\n");
				}
			}
			reader.close();
			PrintWriter out = new PrintWriter(new FileWriter(file));
			out.print(content);
			out.close();
		}
	}
	
	
	/**
	 * Same single pass as modifyStartreporter. Here the dropped region starts at "f_StopJRun ()"
	 * and ends before the line containing "f_StopReporter ()", which is kept.
	 */
	private void modifyStopreporter() throws Exception {
		showProgress("Modify file  stopreporter");
		File file = new File(strStartreporterPath + STR_SYSTEM_SEPE
				+ "stopreporter");
		BufferedReader filebr = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuffer content = new StringBuffer();
		int jrunState = 0;
		while ((line = filebr.readLine()) != null) {
			if (line.indexOf("JRUN_HOME=") != -1) {
				line = "TOMCAT_HOME=" + strTomcatPath;
			}
			if (line.indexOf("JRUN_HOME") != -1) {
				line = line.replaceAll("JRUN_HOME", "TOMCAT_HOME");
			}
			if(line.indexOf("f_StopJRun ()")!=-1){
				jrunState = 1;
				line = "f_StopTomcat () {\n"+
				"################\n"+
				"\techo \"\"\n"+
				"\techo \"##########################################\"\n"+
				"\techo \"# Netcool/Reporter 2.2 - Tomcat 5.5.26 Server #\"\n"+
				"\techo \"##########################################\"\n"+
				"\techo \"\"\n"+"\n"+
				"\tCWD=`pwd`\n"+
				"\tcd $TOMCAT_HOME/bin\n"+
				"\t\n"+
				"\techo \"Attempting to stop Tomcat server...\"\n"+
				"\t\n"+
				"\t./shutdown.sh\n"+
				"\tif [ $? -ne 0 ]; then\n"+
				"\t\techo \"Failed to stop Tomcat server.\"\n"+
				"\t\texit 1\n"+
				"\tfi\n"+"\n"+
				"\tcd $CWD\n"+			
				"}"+"\n"+"\n"+"###############";
				content.append(line);
				content.append("\n");	
			}
			if(line.indexOf("f_StopReporter ()")!=-1){
				jrunState = 0;
			}
			if("f_StopJRun".equalsIgnoreCase(line.trim())){
				line = "f_StopTomcat";
			}
			
			if(jrunState==0){
				content.append(line);
				content.append("\n");
			}
		}
		filebr.close();
		writeToFile(file, content.toString());
	}

	/**
	 * Scans server/infosrvorg for lines mentioning "reportershutdown" (any case). In each, it
	 * takes the text before "/bin" in the first word containing it, e.g.
	 * "/opt/r/bin/reportershutdown" gives "/opt/r". The last such line wins, and "" means none was
	 * found. main calls it only on non-Windows systems.
	 */
	private String getReporterhome(String infohome) throws Exception{
		BufferedReader rdr = null;
		String reporterHome = "";
		rdr = new BufferedReader(new FileReader(infohome
				+ STR_SYSTEM_SEPE + "server"
				+ STR_SYSTEM_SEPE + "infosrvorg"));
		String currentLine = null;
		while ((currentLine = rdr.readLine()) != null) {
			if (currentLine.toLowerCase().indexOf("reportershutdown")!=-1) {
				StringTokenizer stringTokenizer = new StringTokenizer(currentLine," ");
				while(stringTokenizer.hasMoreTokens()){
					String str = stringTokenizer.nextToken();
					if(str.indexOf("/bin")!=-1){
						reporterHome = str.substring(0,str.indexOf("/bin"));
						break;
					}
				}
			}
		}
		rdr.close();
		return reporterHome;
	}
	
	
	/**
	 * Always prompts, with no system property, and uses the same recursive retry as the other
	 * check methods. checkValidForNTStartreporter decides validity.
	 */
	private void checkNTStartreporter(String strInputAgain) throws Exception {
		strStartreporterPath = readInput(strInputAgain, STR_INPUT_NT_STARTREPORTER);
		if (strStartreporterPath != null
				&& strStartreporterPath.endsWith(STR_SYSTEM_SEPE)) {
			strStartreporterPath = strStartreporterPath.substring(0, (strStartreporterPath
					.length() - 1));
		}
		if (strStartreporterPath != null) {
			File fStartreporter = new File(strStartreporterPath);
			if (fStartreporter.isDirectory()) {
				if (!checkValidForNTStartreporter(strStartreporterPath)) {
					checkNTStartreporter(strStartreporterPath
							+ STR_INVALID_STARTREPORTER_MESSAGE);
				}
			} else {
				checkNTStartreporter(strStartreporterPath + STR_INPUT_AGAIN);
			}
		}
	}
	
	/**
	 * Depth-first search for a folder whose name matches and which holds the Reporter Server
	 * subfolder. The return ends only the current level, so a later match found by a caller
	 * replaces the earlier one. A folder that cannot be listed is skipped.
	 */
	private void getNtStartreporterPath(File dir)throws Exception{
		if(dir.isDirectory()){
			File[] dirs = dir.listFiles();
			for(int i=0;dirs!=null&&i<dirs.length;i++){
				if(dirs[i].getName().indexOf("Netcool Reporter 2.2")!=-1){
					String tmp = dirs[i].getAbsolutePath();
					File fReporterServer = new File(tmp+STR_SYSTEM_SEPE+"Reporter Server");
					if(fReporterServer.isDirectory()){
						strStartreporterPath = tmp;
						return;
					}
				}
				// Every entry is searched, including a matching folder that lacks the subfolder,
				// so the whole user home tree may be walked.
				getNtStartreporterPath(dirs[i]);
			}
		}
	}

	/**
	 * Overwrites or appends content exactly as given, adding no line break.
	 */
	private void writeToFile(File file,String content,boolean append) throws Exception{
		FileWriter fw = new FileWriter(file,append);
		PrintWriter pw = new PrintWriter(fw);
		pw.print(content);
		fw.close();
		pw.close();
	}
	
	private void writeToFile(File file,String content) throws Exception{
		writeToFile(file,content,false);
	}
	
    /**
     * Reads lines of the form LOCALE_LANGUAGE|x and LOCALE_COUNTRY|y (any case) from
     * server/cluster.conf. The last of each wins, and missing ones default to "en" and "US", so
     * the result always contains "_", e.g. "fr_FR".
     */
    private String getLocale(String infohome) throws Exception{
    	BufferedReader rdr = null;
    	String language = "en";
    	String country = "US";

		rdr = new BufferedReader(new FileReader(infohome+STR_SYSTEM_SEPE+"server"+STR_SYSTEM_SEPE+"cluster.conf"));
		String currentLine = null;
		while ((currentLine = rdr.readLine()) != null){
           	if(currentLine.trim().toUpperCase().startsWith("LOCALE_LANGUAGE")){
           		language = currentLine.substring(currentLine.toUpperCase().indexOf("LOCALE_LANGUAGE|")
           				+ "LOCALE_LANGUAGE|".length()).trim();
			}
           	if(currentLine.trim().toUpperCase().startsWith("LOCALE_COUNTRY")){
           		country = currentLine.substring(currentLine.toUpperCase().indexOf("LOCALE_COUNTRY|")
           				+ "LOCALE_COUNTRY|".length()).trim();
			}
		}
		rdr.close();
		return language+"_"+country;
    }
    
    private List readBackupSql(File backupSqlFile) throws Exception{
		BufferedReader filebr = new BufferedReader(new FileReader(backupSqlFile));
		String line = null;
		List list = new ArrayList();
		while ((line = filebr.readLine()) != null) {
			if(line.toLowerCase().startsWith("update")){
				list.add(line);
			}
		}
		filebr.close();
		return list;
    }
    
	
	//the function to do the rollback
	
	private void rollbackDurInstall(int rollbackLevel){
		// Undoes install steps in reverse install order: conf edits (7), fix-pack files (6),
		// start/stop scripts (5), the old server (4), Tomcat (3), web server (2), WEB-INF and new
		// files (1). A step whose vec* field is still null never started, so it is skipped even
		// when the level covers it.
		if (vecConf != null&&rollbackLevel>=ROLLBACK_SEVEN) {
			// Configuration files come back from their single backup copies; a name listed twice
			// is simply restored twice.
			showProgress(STR_ROLLBACK_CONF);
			rollback(strVICPath, vecConf,"");
		}
		// Fix-pack archives are restored newest first.
		if (vecVICList.size()>0&&rollbackLevel>=ROLLBACK_SIX) {
			showProgress(STR_ROLLBACK_VIC);
			for(int i=vecVICList.size()-1;i>=0;i--){
				rollback(strVICPath, (Vector)vecVICList.get(i),"");
			}
		}
		// This step runs at level FIVE or higher whether or not processStartreporter began;
		// rollback ignores a null list. On Windows, the new shortcut folder is deleted as well.
		if(rollbackLevel>=ROLLBACK_FIVE){
			showProgress(STR_ROLLBACK_STARTREPORTER);
			if(isNT){
				rollback(strStartreporterPath, vecStartreporter,"startreporter");
				delAllDir(new File(strStartreporterPath+STR_SYSTEM_SEPE+STR_TOMCAT55));
			}else{
				rollback(strStartreporterPath, vecStartreporter,"startreporter");
			}
		}
		// On Unix, the strJrunPath tree is always restored from vpatch/jrun here. On Windows it is
		// restored only when it was removed, and both services are recreated if they existed.
		if(rollbackLevel>=ROLLBACK_FOUR){
			if(!isNT){
				showProgress(STR_ROLLBACK_JRUN);
				rollbackJrun();
			}else{
				if(removeJrun){
					showProgress(STR_ROLLBACK_JRUN);
					rollbackJrun();
					if(jrunIsService){
						try {
							createJrunDefaultService();
							createJrunAdminService();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// With no backup of this tree, it is deleted outright, after its Windows service is
		// removed when one was installed.
		if (vecTomcat != null&&rollbackLevel>=ROLLBACK_THREE) {
			showProgress(STR_ROLLBACK_TOMCAT);
			if(isNT&&tomcatIsService){
				try {
					removeTomcatService();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			delAllDir(new File(strTomcatPath));
		}		
		// Windows restores only the backed-up files. Unix clears the tree except infospc, copies
		// the full backup back and resets permissions.
		if (vecApache != null&&rollbackLevel>=ROLLBACK_TWO) {
			showProgress(STR_ROLLBACK_APACHE);
			if (isNT) {
				rollback(strApachePath, vecApache, "apache");
			} else {
				delAllDir(new File(strApachePath),"infospc");
				File fDir = new File(strVICPath + STR_SYSTEM_SEPE
						+ STR_BACKUP_PATH + STR_SYSTEM_SEPE + "vpatch_"
						+ STR_N_PATCHNUMBER + STR_SYSTEM_SEPE + "apache");
				File tDir = new File(strApachePath);
				try {
					copyFile(fDir, tDir, null);
					addChmod755(strApachePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (vecWEBINF != null&&rollbackLevel>=ROLLBACK_ONE) {
			showProgress(STR_ROLLBACK_WEBINF);
			delAllDir(new File(strWEBINFPath));
		}
		// New files are deleted at any level from ONE up, even when no list field was set.
		if(rollbackLevel>=ROLLBACK_ONE){
			deleteNewFiles();
		}
		
		
	}
		
		/**
		 * Reads backuppath.txt for the -r patch number. Keys must start their lines, and each
		 * value runs to the end of the line, e.g. "apachePath=/r/apache" sets strApachePath. A
		 * missing file leaves the fields unchanged, and read errors are only reported.
		 */
		private void processReadPath() {
			try {
				showProgress("Starting read the path from file backuppath.txt");
				File f = new File(strVICPath+STR_SYSTEM_SEPE +STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_R_PATCHNUMBER+STR_SYSTEM_SEPE+"backuppath.txt");
				if (f.exists()) {
					BufferedReader rdr = new BufferedReader(new FileReader(f));
					String currentLine = null;
					while ((currentLine = rdr.readLine()) != null) {
						if (currentLine.startsWith("tomcatPath=")) {
							strTomcatPath = currentLine.substring(currentLine.indexOf("tomcatPath=")
									+ "tomcatPath=".length(), currentLine
									.length());
							showProgress("strTomcatPath==" + strTomcatPath);
						}
						if (currentLine.startsWith("apachePath=")) {
							strApachePath = currentLine.substring(currentLine.indexOf("apachePath=")
									+ "apachePath=".length(), currentLine
									.length());
							showProgress("strApachePath==" + strApachePath);
						}
						if (currentLine.startsWith("jrunPath=")) {
							strJrunPath = currentLine.substring(currentLine.indexOf("jrunPath=")
									+ "jrunPath=".length(), currentLine
									.length());
							showProgress("strJrunPath==" + strJrunPath);
						}
						if (currentLine.startsWith("startreporterPath=")) {
							strStartreporterPath = currentLine.substring(currentLine.indexOf("startreporterPath=")
									+ "startreporterPath=".length(), currentLine
									.length());
							showProgress("startreporterPath==" + strStartreporterPath);
						}
						if (currentLine.startsWith("WEBINFPath=")) {
							strWEBINFPath = currentLine.substring(currentLine.indexOf("WEBINFPath=")
									+ "WEBINFPath=".length(), currentLine
									.length());
							showProgress("strWEBINFPath==" + strWEBINFPath);
						}
						if (currentLine.startsWith("tomcatIsService=")) {
							tomcatIsService = "true".equalsIgnoreCase(currentLine.substring(currentLine.indexOf("tomcatIsService=")
									+ "tomcatIsService=".length(), currentLine
									.length()));
							showProgress("tomcatIsService==" + tomcatIsService);
						}
						if (currentLine.startsWith("jrunIsService=")) {
							jrunIsService = "true".equalsIgnoreCase(currentLine.substring(currentLine.indexOf("jrunIsService=")
									+ "jrunIsService=".length(), currentLine
									.length()));
							showProgress("jrunIsService==" + jrunIsService);
						}
						
						
					}
					rdr.close();
				}
			} catch (Exception e) {
				showProgress("Read file failure:"+e.getLocalizedMessage());
			}
		}	
	
	
	/**
	 * Restores everything from the backup folders, in a fixed order: start/stop scripts, the
	 * strJrunPath tree, removal of strTomcatPath, the strApachePath tree, the top-level infospc
	 * backups, WEB-INF, then new files. Unlike rollbackDurInstall, it copies whole backup folders
	 * instead of using entry lists.
	 */
	private void processRollback(String patchNumber) throws Exception {
		File fDir = null;
		File tDir = null;
		showProgress(STR_ROLLBACK_STARTREPORTER);//start roll back startreporter file
		fDir = new File(strVICPath + STR_SYSTEM_SEPE+ STR_BACKUP_PATH + STR_SYSTEM_SEPE + "vpatch_"+patchNumber + STR_SYSTEM_SEPE + "startreporter");
		tDir = new File(strStartreporterPath);
		// On Windows the backup holds the old shortcut subfolder, so copying it back recreates
		// that folder before the new shortcut folder is deleted.
		copyFile(fDir, tDir, null);
		
		if(isNT){// delete the Tomcat shortcut
			delAllDir(new File(strStartreporterPath+STR_SYSTEM_SEPE+STR_TOMCAT55));
		}

		if(!isNT){
			showProgress(STR_ROLLBACK_JRUN);//start roll back JRun file
			fDir = new File(strVICPath + STR_SYSTEM_SEPE+ STR_BACKUP_PATH + STR_SYSTEM_SEPE + "vpatch_"+patchNumber + STR_SYSTEM_SEPE + "jrun");
			tDir = new File(strJrunPath);
			copyFile(fDir, tDir, null);	
			addChmod755(strJrunPath);
		}else{
			// A path field holding NO_JRUN or NO_APACHE2059, as processBackupPath writes, means
			// that part was left untouched, so it is skipped.
			if(!"NO_JRUN".equalsIgnoreCase(strJrunPath)){
				showProgress(STR_ROLLBACK_JRUN);//start roll back JRun file
				fDir = new File(strVICPath + STR_SYSTEM_SEPE+ STR_BACKUP_PATH + STR_SYSTEM_SEPE + "vpatch_"+patchNumber + STR_SYSTEM_SEPE + "jrun");
				tDir = new File(strJrunPath);
				copyFile(fDir, tDir, null);	
				if(jrunIsService){
					createJrunDefaultService();
					createJrunAdminService();
				}
			}
		}

		showProgress(STR_ROLLBACK_TOMCAT);//start roll back Tomcat file
		if(isNT&&tomcatIsService){
			removeTomcatService();
		}
		delAllDir(new File(strTomcatPath));
		
		if(!isNT){
			showProgress(STR_ROLLBACK_APACHE);//start roll back Apache file
			// Clears the tree except infospc and WEB-INF, which the backup also excluded, then
			// copies the backup back and resets permissions.
			delAllDir(new File(strApachePath),"infospc","WEB-INF");
			fDir = new File(strVICPath + STR_SYSTEM_SEPE+ STR_BACKUP_PATH + STR_SYSTEM_SEPE + "vpatch_"+patchNumber + STR_SYSTEM_SEPE + "apache");
			tDir = new File(strApachePath);
			copyFile(fDir, tDir, null);
			addChmod755(strApachePath);
		}else{
			if(!"NO_APACHE2059".equalsIgnoreCase(strApachePath)){
				showProgress(STR_ROLLBACK_APACHE);//start roll back Apache file
				fDir = new File(strVICPath + STR_SYSTEM_SEPE+ STR_BACKUP_PATH + STR_SYSTEM_SEPE + "vpatch_"+patchNumber + STR_SYSTEM_SEPE + "apache");
				tDir = new File(strApachePath);
				copyFile(fDir, tDir, null);
			}
		}
		
		showProgress(STR_ROLLBACK_VIC);//start roll back vic files
		fDir = new File(strVICPath + STR_SYSTEM_SEPE+ STR_BACKUP_PATH + STR_SYSTEM_SEPE + "vpatch_"+patchNumber);
		String[] fileNames = fDir.list();
		// Every top-level backup entry is copied back over strVICPath, recursively for folders,
		// except the step folders, backup_/rollback_ logs and .txt files such as backuppath.txt
		// and newFileList.txt. For example, "vpatch_n/server/x.conf" returns to
		// strVICPath/server/x.conf.
		for (int i = 0; i < fileNames.length; i++) {
			String string = fileNames[i];
			if(!string.equalsIgnoreCase("WEB-INF")
					&&!string.equalsIgnoreCase("apache")
					&&!string.equalsIgnoreCase("tomcat")
					&&!string.equalsIgnoreCase("jrun")
					&&!string.equalsIgnoreCase("startreporter")
					&&!(string.indexOf("backup_")!=-1&&string.endsWith(".log"))
					&&!(string.indexOf("rollback_")!=-1&&string.endsWith(".log"))
					&&!string.endsWith(".txt")){
				fDir = new File(strVICPath + STR_SYSTEM_SEPE+ STR_BACKUP_PATH + STR_SYSTEM_SEPE + "vpatch_"+patchNumber + STR_SYSTEM_SEPE + string);
				tDir = new File(strVICPath + STR_SYSTEM_SEPE+string);
				copyFile(fDir, tDir, null);
			}
		}
		
		showProgress(STR_ROLLBACK_WEBINF);//start roll back WEB-INF files
		delAllDir(new File(strWEBINFPath));
		
		// Uses the same upward delete walk as deleteNewFiles. The list itself is deleted
		// afterwards, so a second rollback has no new files to remove.
		File listFile = new File(strVICPath+STR_SYSTEM_SEPE +STR_BACKUP_PATH + STR_SYSTEM_SEPE+"vpatch_"+patchNumber +STR_SYSTEM_SEPE + STR_NEWFILE);
		FileReader fr =null;
		BufferedReader br =null;
		if(listFile.exists()){
			fr = new FileReader(listFile);
			br = new BufferedReader(fr);
			boolean isEnd = true;
			String line = null;
			while(isEnd){
				line = br.readLine();
				if(line==null){
					isEnd = false;
					continue;
				}
				line=line+STR_SYSTEM_SEPE;
				int i = line.lastIndexOf(STR_SYSTEM_SEPE);
				while(i!=-1){
					line=line.substring(0,i);
					File file = new File(line);
					String[] files = file.list();
					if(file.exists()&&(files==null||files.length==0)){
						file.delete();
					}
					i = line.lastIndexOf(STR_SYSTEM_SEPE);
				}
			}
		}
		if(br!=null) br.close();
		if(fr!=null) fr.close();
		if(listFile.exists()) listFile.delete();
	}	

    /**
     * Recursive copy that skips entries named exceptFile (any case) at every depth; a null
     * exceptFile skips nothing. Missing folders are created and files are overwritten. Progress
     * uses the rollback label, and copyFile2 below is the same walk with the backup label.
     */
    private void copyFile(File fromFile, File toFile,String exceptFile) throws Exception {
    	if(!toFile.exists()   &&   fromFile.isDirectory()) {
    		toFile.mkdirs();
    	}
    	if (fromFile.isDirectory()) {
    		File[] files = fromFile.listFiles();
    		for (int i = 0; i < files.length; i++) {
    			File file = files[i];
    		    if(!file.getName().equalsIgnoreCase(exceptFile)){
    		    	File newToFile = new File(toFile.getAbsolutePath() + System.getProperty("file.separator") + file.getName());
    		    	copyFile(file, newToFile,exceptFile);
    		    }
    		}
    	}else if (fromFile.isFile()) {
			showProgress(STR_ROLLBACK + fromFile.getName());
            FileInputStream input = new FileInputStream(fromFile);
            FileOutputStream output = new FileOutputStream(toFile);
            byte[] b = new byte[5120];
            int len;
            while ((len = input.read(b)) != -1)
                output.write(b, 0, len);
            
            output.flush();
            output.close();
            input.close();
        }
    }
    
    private void copyFile2(File fromFile, File toFile,String exceptFile) throws Exception {
    	if(!toFile.exists()   &&   fromFile.isDirectory()) {
    		toFile.mkdirs();
    	}
    	if (fromFile.isDirectory()) {
    		File[] files = fromFile.listFiles();
    		for (int i = 0; i < files.length; i++) {
    			File file = files[i];
    		    if(!file.getName().equalsIgnoreCase(exceptFile)){
    		    	File newToFile = new File(toFile.getAbsolutePath() + System.getProperty("file.separator") + file.getName());
					copyFile2(file, newToFile,exceptFile);
    		    }
    		}
    	}else if (fromFile.isFile()) {
			showProgress(STR_BACKUP_FILE + fromFile.getName());
            FileInputStream input = new FileInputStream(fromFile);
            FileOutputStream output = new FileOutputStream(toFile);
            byte[] b = new byte[5120];
            int len;
            while ((len = input.read(b)) != -1)
                output.write(b, 0, len);
            
            output.flush();
            output.close();
            input.close();
        }
    }
    
    /**
     * Same walk as copyFile2, with two excluded names.
     */
    private void copyFile2(File fromFile, File toFile,String exceptFile,String exceptFile2) throws Exception {
    	if(!toFile.exists()   &&   fromFile.isDirectory()) {
    		toFile.mkdirs();
    	}
    	if (fromFile.isDirectory()) {
    		File[] files = fromFile.listFiles();
    		for (int i = 0; i < files.length; i++) {
    			File file = files[i];
    		    if(!file.getName().equalsIgnoreCase(exceptFile)&&!file.getName().equalsIgnoreCase(exceptFile2)){
    		    	File newToFile = new File(toFile.getAbsolutePath() + System.getProperty("file.separator") + file.getName());
					copyFile2(file, newToFile,exceptFile, exceptFile2);
    		    }
    		}
    	}else if (fromFile.isFile()) {
			showProgress(STR_BACKUP_FILE + fromFile.getName());
            FileInputStream input = new FileInputStream(fromFile);
            FileOutputStream output = new FileOutputStream(toFile);
            byte[] b = new byte[5120];
            int len;
            while ((len = input.read(b)) != -1)
                output.write(b, 0, len);
            
            output.flush();
            output.close();
            input.close();
        }
    }
    
    
    /**
     * Creates the backup folder if it is missing. Returns true only when a vpatch_<n> folder
     * exists (name compared ignoring case) and holds at least one entry whose name lacks ".log". A
     * folder containing only logs counts as absent.
     */
    private boolean hasExistPatch(String patchNumber){
    	boolean result = false;
    	File fDir = new File(strVICPath + STR_SYSTEM_SEPE + STR_BACKUP_PATH);
    	if(!fDir.exists()){
    		fDir.mkdirs();
    	}
    	File[] dirNames = fDir.listFiles();
    	for(int i=0;i<dirNames.length;i++){
			String string = dirNames[i].getName();
			if(dirNames[i].isDirectory()&&string.equalsIgnoreCase("vpatch_"+patchNumber)){
				String[] allFiles = dirNames[i].list();
				for(int j=allFiles.length;j-->0;){
					if(allFiles[j].indexOf(".log")<0){
						result = true;
						break;
					}
				}
				break;
			}
		}
    	return result;
    }
    
    /**
     * An empty first answer means Y. After an invalid answer, an empty reply is refused as well,
     * because the loop then requires Y or N. Only N exits.
     */
    private void processConfirmContinuePatch() throws Exception {
    	String prompt = "The install location of Netcool/Reporter is '"+strVICPath+"',\n"+" do you want to continue? " +
    			"(Y/N default is Y).";
    	String strContinue  = readInput(null,
				prompt);
		if ( strContinue != null && strContinue.trim().length()>0)
			while ((!strContinue.equalsIgnoreCase("Y"))	&&(!strContinue.equalsIgnoreCase("N")))
				{
					strContinue = readInput("Invalid input!",
						prompt);
				}
    	if ("N".equalsIgnoreCase(strContinue))
			exitSys();
    }
    
    /**
     * Same answer rules as processConfirmContinuePatch, applied to the start-menu folder.
     */
    private void processConfirmContinueStartMenu() throws Exception {
    	String prompt = "The physical path to the directory where your Netcool Reporter 2.2 is located in start menu is '"+strStartreporterPath+"',\n"+" do you want to continue? " +
    			"(Y/N default is Y).";
    	String strContinue  = readInput(null,
				prompt);
		if ( strContinue != null && strContinue.trim().length()>0)
			while ((!strContinue.equalsIgnoreCase("Y"))	&&(!strContinue.equalsIgnoreCase("N")))
				{
					strContinue = readInput("Invalid input!",
						prompt);
				}
    	if ("N".equalsIgnoreCase(strContinue))
			exitSys();
    }
    
    /**
     * Stops the install when Universal.conf already has usetomcat=true.
     */
    private void processCheckIsSecondPatch() throws Exception {
    	if(isUseTomcat(strVICPath)){
			showProgress("Your product is for Tomcat already. There is no need to install this patch.");
			exitSys();	
     	}
	}
    
    /**
     * The last line starting with "build no" (any case, after trimming) wins, and its value is the
     * text after the first ':'. Returns "" when no such line exists.
     */
    private String getBuildNo(String path) throws Exception{
    	String buildNo = "";
    	BufferedReader rdr = null;
		rdr = new BufferedReader(new FileReader(path+STR_SYSTEM_SEPE+"Version.html"));
		String currentLine = null;
		while ((currentLine = rdr.readLine()) != null){
			if(currentLine.trim().toLowerCase().startsWith("build no")){
				buildNo = currentLine.substring(currentLine.toLowerCase().indexOf(":")
						+ ":".length()).trim();	
			}
		}
		debug("BUILD_NO=="+buildNo);
		rdr.close();
		return buildNo;
    }
    
    private void processCheckBuildNo() throws Exception {
    	BUILD_NO = getBuildNo(strVICPath);
    	if(BUILD_NO==null) exitSys();
    	String bStr = BUILD_NO.substring(0,BUILD_NO.indexOf("_")).replaceAll("\\.", "");
    	debug("bStr=="+bStr);
    	double bInt = Double.parseDouble(bStr);
    	debug("bInt=="+bInt);
    	if(bInt<2204){
			showProgress("This patch must be applied over Netcool Reporter fix pack 2.2.0.4 or higher.");
			exitSys();
    	}
	}
    
    /**
     * Only the first usetomcat= line counts, and the result is true only for "true" in any case.
     */
    private boolean isUseTomcat(String infohome) throws Exception{
		BufferedReader rdr = null;
        String useTomcat = "";
		rdr = new BufferedReader(new FileReader(infohome
				+ STR_SYSTEM_SEPE + "Universal.conf"));
		String currentLine = null;
		while ((currentLine = rdr.readLine()) != null) {
			if (currentLine.trim().toLowerCase().startsWith("usetomcat=")) {
                useTomcat = currentLine.substring(
                        currentLine.toLowerCase().indexOf("usetomcat=")
                                + "usetomcat=".length()).trim();
				break;
			}
		}
		rdr.close();
		if ("true".equalsIgnoreCase(useTomcat)) {
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * With no existing backup for the number, it returns true without asking. Otherwise an empty
     * answer means N, and only Y returns true.
     */
    private boolean continuePatch(String patchNumber) throws Exception{
    	boolean result = true;
    	String strContinue = "Y";
    	if(hasExistPatch(patchNumber)){
    		String prompt = "The patch with the number of '" + patchNumber
			+ "' has existed, "	+ "\n"
			+ "do you want to continue?(Y/N default is N), enter exit to quit the installation. \n"
			+"Make sure you have saved the backup "
			+"directory (vpatch_"+patchNumber+") " 
			+"or you will not be able to rollback to the previous patch installation.";
			strContinue = readInput( null,prompt);
			if (strContinue != null && strContinue.trim().length()>0) {
				while ((!strContinue.equalsIgnoreCase("Y"))	&& (!strContinue.equalsIgnoreCase("N")) && (!strContinue.equalsIgnoreCase("exit"))) {
					strContinue = readInput("Invalid input!",prompt);
				}
			} else{
				strContinue = "N";
			}
    	}
		if (strContinue.equalsIgnoreCase("N") || strContinue.equalsIgnoreCase("exit"))
			result = false;
    	return result;
    }
    
	/**
	 * Redirects System.err to the new log file for the rest of the run, so stack traces printed
	 * later land there too; the folder is created first. If the file cannot be opened, logging
	 * stays off and the run continues.
	 */
	private void createLogFile(String filename) {
		File file = new File(filename);
		File fDir = file.getParentFile();
		if (!fDir.exists()) fDir.mkdirs();
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(file);
			PrintStream ps = new PrintStream(fout);
			System.setErr(ps);
			bWLog = true;
		} catch (Exception e) {
			bWLog = false;
		}
	}
		
	/**
	 * Makes sure rollback.txt exists in the working directory, then exits with -1. Only a fully
	 * successful install or rollback deletes that file, so its presence marks an unfinished run.
	 */
	private void exitSys(){
		try
		{
			File rollbatt = new File("rollback.txt");
			if(!rollbatt.exists()){
				rollbatt.createNewFile();
			}
		}catch (Exception e){
		}
		System.exit(-1);
	}
	
	private void debug(String msg){
		if(debug){
			System.out.println(msg);
		}
	}
	
	public static void main(String[] args) {
		vecConf = new Vector();
		// The separator must be set before any path is built or compared.
		String strSepe = System.getProperty("file.separator");
		if (strSepe != null)
			STR_SYSTEM_SEPE = strSepe;
		isNT = isNT();
		PatchForReplaceApacheTomcat pfrat = new PatchForReplaceApacheTomcat();
		try {
			// The marker is created before anything else and removed only at the end of a
			// successful run.
			File rollbat = new File("rollback.txt");
			if(!rollbat.exists()){
				rollbat.createNewFile();
			}
			if (!pfrat.checkParamValid(args)) {
				System.out.println(STR_ARGS);
				System.exit(-1);
			}
			pfrat.getDate();
			pfrat.checkVICPath( null);
			// A running server ends the program here, before any file changes.
			if(!pfrat.stopServer()){
				pfrat.HandleError(STR_SHUTDOWN_SERVER,DONT_ROLLBACK);
			}
			pfrat.processConfirmContinuePatch();
			if (STR_N_PATCHNUMBER != null){
				//check whether is the second fixpack
				pfrat.processCheckIsSecondPatch();
				//check build no
				pfrat.processCheckBuildNo();
				// On Unix, the reporter home comes from server/infosrvorg, and strApachePath from
				// strVICPath up to its last "apache", e.g. "/r/apache/htdocs/infospc" gives
				// "/r/apache". Each is prompted for only when the derived value is invalid.
				// strApachePath must be set before checkTomcatPath builds its default.
				if (!isNT) {
					strReporterHome = pfrat.getReporterhome(strVICPath);
					if(!pfrat.checkIsReporterHome(strReporterHome)){
						pfrat.checkReporterHome(null);
					}
					strApachePath = strVICPath.substring(0,strVICPath.lastIndexOf("apache")+"apache".length());
					if(!pfrat.checkValidForApache(strApachePath)){
						pfrat.checkApachePath(null);
					}
				}else{
					pfrat.checkNTApache(null,STR_HAVE_INSTALLED_APACHE);
					if(pfrat.hadApache){
						pfrat.checkApachePath(null);
					}
				}
				pfrat.checkTomcatPath(null);
				
				if(isNT){
					pfrat.checkNTTomcat(null,STR_TOMCAT_AS_SERVICE);
				}
				
				if(isNT){
					pfrat.checkNTJRun(null,STR_UNINSTALL_JRUN);
				}
	
				if(!isNT||(isNT&&pfrat.removeJrun)){
					pfrat.checkJrunPath( null);
				}
				if (!isNT) {
					// Unix start/stop scripts live in the reporter home's bin folder. On Windows,
					// the user home is searched for the start-menu folder before any prompt.
					strStartreporterPath = strReporterHome+STR_SYSTEM_SEPE+"bin";
				}else{
					pfrat.showProgress("Starting check the physical path to the directory where Netcool Reporter 2.2 is located in start menu ......");
					String userhome = System.getProperty("user.home");
					if(userhome!=null){
						pfrat.getNtStartreporterPath(new File(userhome));
					}
					if(!pfrat.checkValidForNTStartreporter(strStartreporterPath)){
						pfrat.checkNTStartreporter(null);
					}

					pfrat.processConfirmContinueStartMenu();
				}
				//check the patch number is exist
				if(!pfrat.continuePatch(STR_N_PATCHNUMBER)){
				}else{
					// This branch runs only when continuePatch agreed. Declining skips the whole
					// install and ends normally, leaving rollback.txt in place.
					String logFilename = strVICPath+STR_SYSTEM_SEPE +STR_BACKUP_PATH+STR_SYSTEM_SEPE+"vpatch_"+STR_N_PATCHNUMBER+ STR_SYSTEM_SEPE + "backup_"
					+ strTempDate+ ".log";
					// The log goes inside the vpatch folder before any backup is made, and
					// STR_FAIL is changed to point at it.
					pfrat.createLogFile(logFilename);
					STR_FAIL = "The setup process is not completed. \nPlease review the log file: "+logFilename;
					pfrat.showProgress(STR_START);
					// Steps run in ascending rollback-level order, so the level a failing step
					// passes covers that step and every one before it.
					if(STR_WEBINF_PATCH!=null){
						pfrat.processWEBINFPatch(STR_WEBINF_PATCH);
					}
					if (STR_APACHE_PATCH != null) {
						if (!isNT) {
							pfrat.processUnixApachePatch(STR_APACHE_PATCH);
						}else if(pfrat.hadApache){
							pfrat.processNTApachePatch(STR_APACHE_PATCH);
						}
					}
	
					if (STR_TOMCAT_PATCH != null) {
						pfrat.processTomcatPatch(STR_TOMCAT_PATCH);
					}
					
					if (!isNT){
						pfrat.processJRunPatch();
					}else if(pfrat.removeJrun){
						pfrat.processJRunPatch();
					}
					
					pfrat.processStartreporter();
					pfrat.processBackupPath();
					
					if (patchMap!=null&&patchMap.size()>0) {
						pfrat.processFPPatch(patchMap);
					}	
					if (STR_CONF_PATCH != null) {
						pfrat.processConf(STR_CONF_PATCH);
					}					
					// The marker is removed before the final 60 s pause, so the run already counts
					// as complete during it.
					File rollbatt = new File("rollback.txt");
					if(rollbatt.exists()){
						rollbatt.delete();
					}
					Thread.sleep(60000);
					pfrat.showProgress(STR_COMPLETED);
					pfrat.showProgress(STR_INSTALLATION_SUCCESS);

				}
			}
			// Rollback mode asks the user to confirm the web server is stopped and makes sure a
			// backup exists for the number. It then opens a rollback log, reloads the recorded
			// paths and restores.
			if(STR_R_PATCHNUMBER!=null){
				pfrat.checkNTApacheContinue(null,"Please Note: You must stop your web server before proceeding.(C)ontinue, or enter exit to quit the installation.");
                pfrat.processInitOldBuildNo(STR_R_PATCHNUMBER);
                pfrat.createLogFile(strVICPath + STR_SYSTEM_SEPE
						+ STR_BACKUP_PATH + STR_SYSTEM_SEPE + "vpatch_"+STR_R_PATCHNUMBER+ STR_SYSTEM_SEPE + "rollback_"
						+ strTempDate + ".log");
						pfrat.showProgress(STR_RB);
						pfrat.processReadPath();
						pfrat.processRollback(STR_R_PATCHNUMBER);
						File rollbatt = new File("rollback.txt");
						if(rollbatt.exists()){
							rollbatt.delete();
						}
						pfrat.showProgress(STR_COMPLETED);
						pfrat.showProgress(STR_ROLLBACK_SUCCESS);
			}					
		} catch (Exception e) {
			// Exceptions not handled inside a step arrive here and end the program without any
			// rollback.
			e.printStackTrace();
			pfrat.showProgress(e.getLocalizedMessage());
			pfrat.exitSys();
		}
	}	
}
