package mellevex.dotcom;

import mellevex.dcprocessing.StudyRemover;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.OperLogEntry;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

/**
   A traversal of the dotcom-network that removes a study from the specified hub.
   Subclass of DotcomTraversal, implements the function <code>obsoleteStudy</code>, which

   <ol>
   <li>If the hub is one of the hubs to check, verify that the study directory contains no files missing from the ls-file of the session.
   If it does, an error is returned.
   <li>Send entry to operator-log file
   <li>Set the specified study <b>OBSOLETE</b> or <b>DELETE</b>, depending on configuration, on the specified target
   <li>Remove all shortcuts to this study
   </ol>
   @see mellevex.dotcom.DotcomTraversal
*/
public 
class ObsoleteStudyTraversal extends DotcomTraversal{
    /**Uid of study that has to be obsoleted*/
    private String m_study;
    /**SessionId, needed to find ls-file of the study*/
    private String m_session;
    /**User, who initiated obsoleting study*/
    private String m_user;
    /**Destination, to where study shall be obsoleted*/
    private String m_target;
   /**Ids of the hubs on which the study directory is checked for new objects*/
    private String[] m_keepHubs;

    /**Empty constructor, the parameters are set by readParams*/
    protected 
	ObsoleteStudyTraversal(){}

    public 	
	ObsoleteStudyTraversal(String study, String session, String user, String target, Set<String> keepHubs){
	m_study = study;
	m_session = session;
	m_user = user;
	m_target = target;
	if(keepHubs == null) m_keepHubs = null;
	else this.m_keepHubs = keepHubs.toArray(new String[0]);
    }
    
    /**
       If you are DBOnly, you aren't a leaf for this traversal, otherwise you are.
       If the own device cannot be determined, you are treated as a leaf.
    */
    protected boolean 
	amILeaf(){
	try{
	    DotcomDevice self = DotcomConfig.selfDevice();
	    return(!self.isDbOnly());
	}
	catch(IMException e){
	    Helper.ERRORLOG("ObsoleteStudyTraversal.amILeaf", "EXCEPTION: "+Helper.throwable2String(e));
	    return(true);
	} 
    }

    /**
       The important method doJob inherited from DotcomTraversal. If you are the target hub, it does nothing.
       If not, it
       <ol>
       <li>Checks the study directory for files that are not in the ls-file (only on the hubs to check)
       <li>If there are none, it sets the given study obsolete or deleted, depending on configuration
       <li>Removes all shortcuts to the given study
       </ol>
       If something goes wrong in any of these methods, error is returned.
       The returned text describes the steps done and ends with "#RESULT: OK" or "#RESULT: ERROR". 
    */
    protected String 
	doJob(IMSession imsession, boolean lastHub, boolean errorMsg){
	Helper.DEBUG("ObsoleteStudyTraversal runs, user: "+m_user+
		" ,target: "+ m_target+" ,study: "+ m_study);
	if(!lastHub)
	    return ("");
	DotcomDevice self;
	try{
	    self = DotcomConfig.selfDevice();
	}catch (IMException e){
	    Helper.ERRORLOG("ObsoleteStudyTraversal.doJob", "EXCEPTION: "+Helper.throwable2String(e));
	    return("");
	}
	String result="";
	if(self.getId().equals(m_target)){
	    return ("");
	}
    
	Syslog operLogger= new Syslog("cmh_obsolete", 0,IMEnvBase.getEnv("LOG_OPER_FACILITY"));
	String patientName = null, studyMod = null;

	try(PreparedStatement statement = IMEnv.getDB().prepareStatement("select * from "+IMEnvBase.getEnv("STUDYTBL")+
						  " where STYIUID=?")){
	    statement.setString(1, m_study);
	    ResultSet rs = statement.executeQuery();
	    if(rs.first()){
		patientName = rs.getString("PNAME");
		studyMod = rs.getString("MODALITY");
	    } }catch(SQLException exc){Helper.DEBUG("SQL error in obsoleteStudy.jsp"+
						    " when collecting log properties:",
						    Helper.throwable2String(exc));}
	boolean check = false ;
	if(m_keepHubs != null)
	    for(int i = 0; i < m_keepHubs.length; i++)
		if(self.getId().equals(m_keepHubs[i])){check = true; break;}
	String message;
	if(check)  message = "Check for new objects";
	else  message = "Do not check new objects";

	OperLogEntry obsLogger = new OperLogEntry(OperLogEntry.LEVEL.STUDY, "cmhdelete");
	obsLogger.setField(OperLogEntry.FIELD.USER, m_user);
	obsLogger.setField(OperLogEntry.FIELD.STUDY,   m_study);
	obsLogger.setField(OperLogEntry.FIELD.PNAME,     patientName);
	obsLogger.setField(OperLogEntry.FIELD.MODALITY,studyMod);
	obsLogger.setField(OperLogEntry.FIELD.HOST, m_target);
	obsLogger.setField(OperLogEntry.FIELD.MESSAGE, message);
	obsLogger.log(operLogger, 6);

	String uid = m_study;
	String root =  RepositoryHandler.getLocation(RepositoryHandler.DATA, uid);
	    String lsFileName = IMEnvBase.getEnv("TMP") + "/multihub." + m_session + ".ls";
	    File tmpdir = new File(IMEnvBase.getEnv("TMP") +"/getobjects."+m_session);
	    if(!tmpdir.getName().equals("getobjects."+m_session))
		return("#RESULT: ERROR: Invalid session");
	    if(tmpdir.exists())
		lsFileName = new File(tmpdir, "objects.all.ls").getAbsolutePath();
	    String[] files;
	    Set lsFiles = new TreeSet();
	    File f;
	    if(check){
		try(BufferedReader br = new BufferedReader(new FileReader(lsFileName))){
		    String line= null;
		    while(null!=(line=br.readLine()))
			lsFiles.add(line);
		}catch(IOException e){
		    obsLogger.setField(OperLogEntry.FIELD.MESSAGE, "Ls file "+lsFileName+" could not be read");
		    obsLogger.log(operLogger, 3);
		    return("#RESULT: ERROR: Ls file could not be read"); 
		}
		f = new File(root);
		files = f.list();
		if(files == null){
		    obsLogger.setField(OperLogEntry.FIELD.MESSAGE, "Error listing study directory");
		    obsLogger.log(operLogger, 3);
		    return("#RESULT: ERROR: Error listing study directory");
		}
		for(int i=0; i<files.length;i++){
		    if(!files[i].startsWith("."))
			if(!lsFiles.contains(files[i])){
			    obsLogger.setField(OperLogEntry.FIELD.MESSAGE, "new file in study directory "+files[i]);
			    obsLogger.log(operLogger, 3);
			    return("#RESULT: ERROR: new file in study directory "+files[i]);
			}
		}
	    }
	
	String loguser = m_user;
	if(loguser == null) loguser = imsession.regID;
	if(loguser == null) loguser = "system";

	    //allow configuration of cmd hub delete mode
	MultihubDeleteMode mhdMode = MultihubDeleteMode.OBSOLETE;
	try{
	    mhdMode = DotcomConfig.getConfig().getMultihubDeleteMode();
	}catch(IMException e){};
	Helper.DEBUG("ObsoleteStudyTraversal", "Multi-hub delete mode: "+mhdMode);
	if(mhdMode == MultihubDeleteMode.NUKE){
	    //Delete the study
	    Helper.DEBUG("ObsoleteStudyTraversal", "Deleting "+uid);
	    result += "Deleting study ["+loguser+"]";
	    if(!StudyRemover.nukeStudy(null, uid, null, loguser, false)){
		obsLogger.setField(OperLogEntry.FIELD.MESSAGE, "An error occured while deleting study");
		obsLogger.log(operLogger, 3);
		return(result+"#RESULT: ERROR");
	    }
	}else{
	    //Set the study obsolete
	    Helper.DEBUG("ObsoleteStudyTraversal", "Setting "+uid+" obsolete");
	    result += "Start setting study obsolete ["+loguser+"]";
	    if(!StudyRemover.obsoleteStudy(null, uid, null, loguser)){
		obsLogger.setField(OperLogEntry.FIELD.MESSAGE, "An error occured while setting study obsolete");
		obsLogger.log(operLogger, 3);
		return(result+"#RESULT: ERROR");
	    }
	    
	}
	result += "Remove shortcuts if any [" + loguser + "]";
	String query="select STYIUID,FOLDER from "+IMEnvBase.getEnv("STUDYTBL")+" where SRCSTUDY=?"+
		    " AND SRCSTUDY != STYIUID";
	try(PreparedStatement s = IMEnv.getDB().prepareStatement(query)){
	    s.setString(1, uid);
	    ResultSet shortcuts = s.executeQuery();
	    while(shortcuts.next()){
		StudyRemover.removeStudy(null, shortcuts.getString("STYIUID"), shortcuts.getString("FOLDER"),
					 loguser, true);
	    }
	}catch(SQLException e){
	    Helper.ERRORLOG("cmhdelete", "SQL error when removing shortcuts for "+uid+": "+Helper.throwable2String(e));
	    return(result+"#RESULT: ERROR");
	}	    

	result += "#RESULT: OK";
	Helper.DEBUG("ObsoleteStudyTraversal result: " + result);
	if(tmpdir.exists()){
	    final String workDirPath = tmpdir.getAbsolutePath();
	    (new Thread(new Runnable(){
		    public void run(){
			Helper.DEBUG("ObsoleteStudyTraversal:: Removing workdir: "+workDirPath);
			Helper.removeDirectoryRecursively(workDirPath);
		    }
		})).start();
	}
	return result;
    }
    
    /**
       @return the dotcom devices stored in the state of the study
    */
    protected String[] 
	getChildren(){
	StoreState ss = new StoreState(m_study);
	try{
	    ss.load();
	}catch(IMException e){
	    Helper.ERRORLOG("ObsoleteStudyTraversal.getAllChilds", "EXCEPTION: "+Helper.throwable2String(e));
	}
	return(ss.getDotcomDevices(true));
    }

    /**Inherited method for the dotcom-infrastructure*/

    public void 
	readParams( IMSession imsession)throws IOException{
	MultipartRequest mpRequest = imsession.getMpRequest();
	m_study = mpRequest.getParameter("cStudy");
	m_session = mpRequest.getParameter("cSession");
	m_user = mpRequest.getParameter("cUser");
	m_target = mpRequest.getParameter("cTarget");
	m_keepHubs = mpRequest.getParameterValues("cKeepHubs");
    }

    protected void 
	addParams(IMSession imsession){
	MultipartRequest mpR = imsession.getMpRequestForIssue();
	//add existing parameters
	mpR.addOrReplaceParam("cStudy", m_study, 0);
	mpR.addOrReplaceParam("cSession", m_session, 0);
	mpR.addOrReplaceParam("cUser", m_user==null?"":m_user, 0);
	mpR.addOrReplaceParam("cTarget", m_target, 0);
	if((mpR.getParameter("cKeepHubs") == null) && (m_keepHubs != null))
	    for(int i = 0; i < m_keepHubs.length; i++)
		mpR.addParam("cKeepHubs", m_keepHubs[i], 0);
    }
}
