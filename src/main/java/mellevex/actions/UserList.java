package mellevex.actions;

import mellevex.exception.IMException;
import mellevex.exception.IMGeneralException;
import mellevex.exception.IMListFileReadException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.QueryPart;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.jsputil.CopyUserToolbox;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.lists.GenericUserList;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMMultiValProperties;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;
import mellevex.util.LockMgr;
import mellevex.util.Syslog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Create and maintain user list - extends GenericUserList and provide further traits for managing 
 * user filter lists specifying dependent actions like prefetch and archive.
 */
public class UserList extends GenericUserList {
	/**
	 * Filter name string constants.
	 */
	public final static String PREFETCHFILTERNAME = "prefetch";
	public final static String PREFETCHLITEFILTERNAME = "prefetch-lite";
	public final static String ACCESSFILTERNAME = ".access";
	public final static String ARCHIVEFILTERNAME = ".archive";

	protected static final boolean DEBUG = false;
	protected static Syslog m_logger = new Syslog("UserList", 0, IMEnvBase.getEnv("LOG_FACILITY"));

	/**
	 * For some protections and thread access to list
	 */
	static LockMgr m_lockManager = new LockMgr();
	/**
	 * The key joins user and list with '_'. Every caller on the same pair shares one lock, and
	 * release must use the same pair.
	 */
	public static void acquireListLock(String user, String list){ m_lockManager.lock(user+"_"+list); }
	public static void releaseListLock(String user, String list){ m_lockManager.release(user+"_"+list);}

	//debug print method - currently not used
	protected static void DEBUG(String mess) {
	}

	//all actions in the system
	DcAction[] actionsAll = DcActionManager.getActions();
	/**
	 * Lives in the same folder as the list file, named <list>.tmprec.
	 */
	public String getListTmpFileName()	{ return getListFolderName(m_type, user) + "/" + list + ".tmprec";	}	

	//all actions related to this user
	DcAction[] actionsDependsOnRigths;
	public void setListUserRights(String rights){
		Vector<DcAction> stateChangers = new Vector<DcAction>();
		for (int i=0; i<actionsAll.length; i++) {
			// An action is kept when its required-rights string occurs anywhere inside rights. The
			// order follows actionsAll.
			if(-1 != rights.indexOf(actionsAll[i].getReqRights())){
				stateChangers.add(actionsAll[i]);
			}
		}
		actionsDependsOnRigths = stateChangers.toArray(new DcAction[stateChangers.size()]);
	}

	public void setList(String a_list) {
		super.setList(a_list);
		for (int i=0; i<actionsAll.length; i++) {
			// Every action, not only the rights-dependent ones, is told the new list, so all of
			// them address the same user and list.
			actionsAll[i].setList(user, a_list);
		}		
	}

	// Actions
	//........
	/**
	 * returns the FID of action to use for the current list.
	 * @return
	 */
	public String[] getActionsFIDarray() { 
		// Stays null until setListUserRights has run. Callers get null here, not an empty array.
		if(actionsDependsOnRigths==null)
			return null;
		String[] FIDs = new String[actionsDependsOnRigths.length];
		for (int i=0; i<actionsDependsOnRigths.length; i++) {
			FIDs[i]=actionsDependsOnRigths[i].getFID(); 
		}
		return FIDs; 
	}

	public String[] getActionsNameArray() { 
		if(actionsDependsOnRigths==null)
			return null;
		String[] Names = new String[actionsDependsOnRigths.length];
		for (int i=0; i<actionsDependsOnRigths.length; i++) {
			// Builds the message key from the action name, e.g. "Auto Route" gives key
			// "ACTIONS_AUTO_ROUTE".
			Names[i]=LocalizedMessage.getSimpleMessage("ACTIONS_" + actionsDependsOnRigths[i].getName().toUpperCase().replace(" ", "_")); 
		}
		return Names; 
	}

	/**
	 * Returns the names of the enabled actions afforded by the current list.
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<String> getEnabledActionsNameList() { 
		if(actionsDependsOnRigths==null){
			Helper.DEBUG("getEnabledActionsNameList", "NULL");
			return null;
		}
		List<String> Names = new ArrayList();
		for (int i=0; i<actionsDependsOnRigths.length; i++) {
			Helper.DEBUG("getEnabledActionsNameList", "Found: "+actionsDependsOnRigths[i].getName());
			if(actionsDependsOnRigths[i].isEnable()){
				Helper.DEBUG("getEnabledActionsNameList", "Enabled ");
				Names.add(actionsDependsOnRigths[i].getName()); 
			}
		}
		return Names; 
	}

	public String getActionsStates() { 
		if(user==null||list==null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<actionsDependsOnRigths.length; i++) {
			// Produces one token per action, each with a leading space, e.g. " on off" for two
			// actions.
			sb.append(actionsDependsOnRigths[i].isEnable()?" on":" off"); 
		}
		return sb.toString(); 
	}

	public void acquireListLock(){ acquireListLock(this.user, this.list); }
	public void releaseListLock(){ releaseListLock(this.user, this.list); }

	/**
	 * Update and safe enable disable action and write them to action directory - activated at
	 * exist of save drawer of Lists
	 * @param sequence
	 * @param session
	 * @return true on success, false else.
	 */
	public boolean updateActions(String sequence, IMSession session){
		IMRequest im_request = new IMRequest(session, false);
		im_request.loadContext(sequence);
		// Settings are saved from im_request, built from the sequence context, but the
		// ActionApply<name> flags are read from the session's own request. Both must be filled for
		// this to work.
		IMRequest imr = session.imRequest;

		//get the enabled and apply actions
		List<String> actionsNames = getEnabledActionsNameList();
		// if all configured actions are applied we do not need to generate the diff file
		boolean generateActionsDiffFileList = false;
		// With no enabled actions this returns true without calling save(), so the list itself is
		// not written.
		if(actionsNames == null || actionsNames.size() == 0){
			//no changes needs because no actions configured
			return true;
		}else{
			for(int i = 0; i < actionsNames.size(); i++){
				String actionName = actionsNames.get(i);
				String appyActionValue = imr.getVal("ActionApply" + actionName);
				Helper.DEBUG("lists.jsp - SaveOverWriteActions", "enabled action: " + actionName + " ,apply: " + appyActionValue);
				if(!"Yes".equals(appyActionValue)){
					//not all actions enabled are to apply - generate the diff file
					generateActionsDiffFileList = true;
				}
			}
		}


		//copy filter to tmpfile
		File listFile = new File(getListFileName());
		File originalListFile = new File(getListTmpFileName());


		// The list file is copied to the .tmprec file before save() so every failure path below
		// can rename it back. When no list file exists yet, nothing is copied and those restores
		// are skipped.
		try { if(listFile.exists())	Helper.copy(listFile, originalListFile); 
		}catch (IOException ioex)	{
			Helper.DEBUG("EXCEPTION in userList.updateActions: ", Helper.throwable2String(ioex));
			return false;
		}


		//save the list with new settings
		save(getListType(), im_request, session);		


		//if only some actions are configured, write the recovery file for the other configured show the current state
		if(generateActionsDiffFileList){
			//when not all changes are applied always generate CurrentState files
			// if one of them cannot be generated, abort
			boolean generatingDiffFilesFailed = false;
			// Current-state tmp files are generated only for enabled actions whose flag is not
			// "Yes". This must happen before generateAddList below. Any Throwable is caught and
			// the loop goes on, so every action is tried before the single restore.
			for(int i = 0; i < actionsDependsOnRigths.length; i++){
				//first check is the action is configured, then if it is to apply
				if(actionsDependsOnRigths[i].isEnable()){
					String actionName = actionsDependsOnRigths[i].getName();
					//test if the the action should no be applied and generate tmp CurrentState
					String appyActionValue = imr.getVal("ActionApply" + actionName);
					if(!"Yes".equals(appyActionValue)){
						try{
							actionsDependsOnRigths[i].generateCurrentStateTmpFile(session);
						}catch(Throwable t){
							generatingDiffFilesFailed = true;
						}
					}
				}
			}

			//if some of the CurrentState-files could not created 
			// restore the original list and fail
			if(generatingDiffFilesFailed){
				//rename the tmprec file to rec file to restore the original state					
				if(originalListFile != null && originalListFile.exists())
					originalListFile.renameTo(listFile);					
				return false;
			}
		}

		//check all actions for processing
		try{
			// Only IMListFileReadException triggers the restore and false. Other exceptions from
			// generateAddList leave this method without restoring the list file.
			for (int i = 0; i < actionsDependsOnRigths.length ; i++)
			{
				Helper.DEBUG("getEnabledActionsNameList", "Found: "+actionsDependsOnRigths[i].getName());
				if(actionsDependsOnRigths[i].isEnable()){
					String actionName = 	actionsDependsOnRigths[i].getName();
					//if actual action is to apply generate the state file
					String appyActionValue = imr.getVal("ActionApply" + actionName);
					if("Yes".equals(appyActionValue)){
						actionsDependsOnRigths[i].generateAddList(session);			
					}
				}
			}

		}catch (IMListFileReadException e){			
			//rename the tmprec file to rec file to restore the original state				
			if(originalListFile != null && originalListFile.exists())
				originalListFile.renameTo(listFile);				
			return false;
		}

		//if some actions are only partly applied, databases are in the generated state and 
		//we have to restore initial states.
		if(generateActionsDiffFileList){
			// After the add lists are written, the state tmp files of the actions that were not
			// applied are renamed back. This is the counterpart of the generation step above.
			for(int i = 0; i < actionsDependsOnRigths.length; i++){
				//first check is the action is configured, then if it is applied
				if(actionsDependsOnRigths[i].isEnable()){
					String actionName = actionsDependsOnRigths[i].getName();
					//test if the the action was applied and restore initial state
					String appyActionValue = imr.getVal("ActionApply" + actionName);
					if(!"Yes".equals(appyActionValue)){
						actionsDependsOnRigths[i].renameStateTmpFile(session);
					}
				}
			}
		}		

		//the list keeps its new settings: the copy of the original is no longer needed
		if(originalListFile != null && originalListFile.exists())
			originalListFile.delete();			

		return true;
	}


	/**
	 * Rename function renames the list and related actions to a new List name.
	 * @param newListname
	 * @param session
	 * @throws IOException 
	 */
	public void rename(String newListname, IMSession session) throws IOException {
		//if no list selected/created - no save- activity
		if(list==null)
			return;
		// The system archive filter is backed up and proliferated before anything is renamed.
		if("@system".equals(user) && ".archive".equals(list)){
			//before renaming the system filter we make a backup 
			File dir = new File(IMEnvBase.getEnv("USERS_DATA")+"/@system/filters/backup");
			if(!dir.exists()){
				dir.mkdir();
			}
			File bakRecordFile = new File(dir, "backup.archive."+System.currentTimeMillis()+".deleted.rec");

			String header = "# this filter was removed by renaming to "+newListname+" by "+session.getRegID()
					+" at "+DicomSrvToolbox.getCurrentDate()+"\n";
			Helper.writeTextFile(bakRecordFile.getAbsolutePath(), header+getListContent4Backup(bakRecordFile.getAbsolutePath()));

			CopyUserToolbox.proliferate(bakRecordFile.getAbsolutePath());
		}
		// For list type 0, action entries are renamed before super.rename changes the list itself.
		if(m_type == 0){
			//rename action entries
			for(int i = 0; i < actionsAll.length; i++)
				actionsAll[i].rename(newListname);
		}

		//list renaming
		super.rename(newListname, session);		
	}
	
	
	public String getListContent4Backup(String bakRecordFileName) throws IOException{
		
		// Strips ".rec", so ".../backup.archive.<millis>.deleted.rec" gives the base
		// ".../backup.archive.<millis>.deleted" for the compound copies.
		String bakRecordFileNameLess =bakRecordFileName;
		if(bakRecordFileNameLess.endsWith(".rec")){
			bakRecordFileNameLess = bakRecordFileNameLess.substring(0, bakRecordFileNameLess.length()-4);
		}
		
		IMMultiValProperties mvp = new IMMultiValProperties(); 			
		mvp.recRead(getListFileName());
		//if this is a compoundlist, we also backup the compounds lists.
		if(mvp.containsKey("cCompoundLists")){		
			String[] compounds= mvp.getPropertyArray("cCompoundLists");
			UserList userlist = new UserList();
			userlist.setUser(user);
			// One UserList is reused for each compound. Each compound file is copied beside the
			// backup as <backup>.comp<i>.rec, and the property is rewritten to point at these
			// copies. Only the in-memory properties change; the live list file is left as it was.
			for(int i=0 ; i < compounds.length ; i++){
				userlist.setList(compounds[i]);
				compounds[i] = bakRecordFileNameLess+".comp"+i+".rec";
				Helper.copy(new File(userlist.getListFileName()), new File(compounds[i]));
				proliferateFile(compounds[i]);
			}
			mvp.setPropertyArray("cCompoundLists", compounds);
		}
		
		OutputStream content = new ByteArrayOutputStream(); 
		mvp.recSave(content);
		String listContent  = content.toString();
		content.close();
		return listContent;
		
	}

	/**
	 * Delete function removes the list and related actions.
	 * @param session
	 * @return list of files that should be proliferated
	 * @throws IOException 
	 * @throws IMGeneralException 
	 */
	public List<String> delete(IMSession session, boolean writeBackup) throws IMGeneralException, IOException {
		//if no list selected/created - no delete- activity
		if(list==null || user== null)
			return new ArrayList();
		
		// A list referenced by a compound list is refused with an exception before any file is
		// touched.
		if(!isDeletable(m_type, user, list)){
			throw new IMGeneralException("This list cannot be deleted, because it is referenced by at least one compound list!", 
			"cases/lists.jsp", "Delete error", "/cases/lists.jsp");		
		}
		Vector proliferateFiles = new Vector();
		// A backup is written only when writeBackup is true. Its path is returned along with the
		// deleted files so the caller can proliferate it.
		if("@system".equals(user) && ".archive".equals(list) && writeBackup){
			//before deleting the system filter we make a backup 
			File dir = new File(IMEnvBase.getEnv("USERS_DATA")+"/@system/filters/backup");
			if(!dir.exists()){
				dir.mkdir();
			}
			File bakRecordFile = new File(dir,
					"backup.archive."+System.currentTimeMillis()+".deleted.rec");
			
			String header = "# this filter was deleted by "+session.getRegID()
					+" at "+DicomSrvToolbox.getCurrentDate()+"\n";
			Helper.writeTextFile(bakRecordFile.getAbsolutePath(), header+getListContent4Backup(bakRecordFile.getAbsolutePath()));
			proliferateFiles.add(bakRecordFile.getAbsolutePath());
		}
		proliferateFiles.addAll(super.delete(session));	
		if(m_type == 0){ 
			//delete also the action files
			for(int i = 0; i < actionsAll.length ; i++){
				String delFile = actionsAll[i].delete();
				if(delFile != null)
					proliferateFiles.add(delFile);
			}
		}
		return proliferateFiles;
	}

	public static void backupArchiveList(IMSession session) throws IMGeneralException, IOException{
		UserList filter = new UserList();
		filter.setUser("@system");
		filter.setList(ARCHIVEFILTERNAME);
		
		File origRecordFile = new File(filter.getListFileName());
		File dir = new File(IMEnvBase.getEnv("USERS_DATA")+"/@system/filters/backup");
		if(!dir.exists()){
			dir.mkdir();
		}
		File newBakRecordFile = new File(dir,
				"backup.archive."+System.currentTimeMillis()+".created.rec");
		
		//if filter exists we have to backup
		String header = "";
		
		// For an existing filter, the whole backup content goes into the header text. The old list
		// is then deleted with writeBackup false, so delete() writes no second backup.
		if(origRecordFile.exists()){
			header = "# this filter was replaced by "+session.getRegID()
					+" at "+DicomSrvToolbox.getCurrentDate()+"\n"
					+filter.getListContent4Backup(newBakRecordFile.getAbsolutePath());
			proliferateFiles(filter.delete(session, false));
		}else{
			header = "# a new filter was placed by "+session.getRegID()
					+" at "+DicomSrvToolbox.getCurrentDate()+"\n";
		}
				
		//put the backup file to the other servers
		Helper.writeTextFile(newBakRecordFile.getAbsolutePath(), header);
		proliferateFile(newBakRecordFile.getAbsolutePath());
		
	}

	/**
	 * Return a filter clause for the sql query for the currently set filter list.
	 * @return filter clause, maybe empty String
	 */
	public String getFilterClause(){		
		if(!exists()){
			return "";
		}
		String compoundRecordsClause = "";
		// Each compound calls getFilterClause on its own list, so nested compounds are resolved
		// recursively.
		if(isCompound()){
			//we handle compound lists - this is a recursive usage of this method 
			// in  case of compound.compound.compound....
			UserList compound = new UserList();
			compound.setUser(user);
			IMProperties mvp = new IMProperties(); 			
			mvp.recRead(getListFileName());
			String compoundNames = mvp.getProperty("cCompoundLists");
			StringTokenizer st = new StringTokenizer(compoundNames, "\n");
			String clause;
			while(st.hasMoreTokens()){
				compound.setList(st.nextToken());				
				clause = compound.getFilterClause();
				// The leading "AND" is cut so each compound clause can sit inside " OR (...)". For
				// example, compounds giving " AND a=1" and " AND b=2" build " OR (a=1) OR (b=2)",
				// which becomes "((a=1) OR (b=2))".
				if(clause.startsWith(" AND")||compoundRecordsClause.startsWith("AND ")){
					clause = clause.substring(4).trim();
				}
				if(clause.length() > 0)
					compoundRecordsClause += " OR ("+clause+")";
			}
			if(compoundRecordsClause.length() > 0)
				compoundRecordsClause="("+compoundRecordsClause.substring(3).trim()+")";
		}
		// The field manager comes from the session bound to the current thread.
		IMSession session = IMSession.getSession();
		String filterClause = IMType.createFilterClause(getListFileName(), 
				this.getDefaultFieldManager(session)).trim();
		if(filterClause.startsWith(" AND")||filterClause.startsWith("AND ")){
			filterClause = filterClause.substring(4).trim();
		}
		// The own filter is ANDed after the compound part. With own filter "c=3" the result is "
		// AND ((a=1) OR (b=2)) AND c=3". The result is either empty or starts with " AND ".
		if(filterClause.length() > 0 && compoundRecordsClause.length() > 0){
			compoundRecordsClause = compoundRecordsClause+" AND " + filterClause;
		}else{
			compoundRecordsClause = compoundRecordsClause+filterClause;
		}
		if(compoundRecordsClause.length() > 0){
			compoundRecordsClause = " AND " + compoundRecordsClause;
		}
		return compoundRecordsClause;
	}


	/**
	 * Return a filter clause for the sql query and the according table, necessary to query this filter for current 
	 * set filter list.
	 * @return filter clause, maybe empty String
	 */
	
	public static String[] getFilterClauseWithTables(String userName, String listFileName){
		// When the list file is missing, both the clause and the tables are empty strings.
		String[] result = new String[]{"",""};
		
		
		if(!(new File(listFileName).exists())){
			return result;
		}
		StringBuffer compoundRecordsClause = new StringBuffer("");
		StringBuffer tables = new StringBuffer("");


		IMProperties mvp = new IMProperties(); 			
		mvp.recRead(listFileName);
		
		if(mvp.containsKey("cCompoundLists")){
			//we handle compound lists - this is a recursive usage of this method 
			// in  case of compound.compound.compound....
			UserList compound = new UserList();
			compound.setUser(userName);
			String compoundNames = mvp.getProperty("cCompoundLists");
			StringTokenizer st = new StringTokenizer(compoundNames, "\n");
			
			String[] clausesAndTables = null;
			while(st.hasMoreTokens()){
				compound.setList(st.nextToken());				
				clausesAndTables = compound.getFilterClauseWithTables();
				if(clausesAndTables[0].startsWith(" AND")||clausesAndTables[0].startsWith("AND ")){
					clausesAndTables[0] = clausesAndTables[0].substring(4).trim();
				}
				if(clausesAndTables[0].length() > 0){
					compoundRecordsClause.append(" OR (" + clausesAndTables[0] + ")");
					tables.append(";" + clausesAndTables[1]);
				}
			}
			if(compoundRecordsClause.length() > 0)
				compoundRecordsClause = new StringBuffer ("(" + 
						compoundRecordsClause.substring(3).trim() +")");
		}


		String[] clausesAndTables = IMType.createFilterClauseWithTables(listFileName);
		if(clausesAndTables[0].startsWith(" AND")||clausesAndTables[0].startsWith("AND ")){
			clausesAndTables[0] = clausesAndTables[0].substring(4).trim();
		}


		if(clausesAndTables[0].length() > 0 && compoundRecordsClause.length() > 0){
			compoundRecordsClause.append(" AND "+clausesAndTables[0]);
		}else{
			compoundRecordsClause.append(clausesAndTables[0]);
		}
		// The own tables are always appended, but tables of a compound are added only when its
		// clause is non-empty. The result is ';'-separated with a leading ';', e.g. ";t1;t2".
		// result[1] is set only when some clause exists.
		tables.append(";" + clausesAndTables[1]);

		if(compoundRecordsClause.length() > 0){
			result[0] = " AND " + compoundRecordsClause;
			result[1] = tables.toString();

		}

		return result;

	}
	
	public String[] getFilterClauseWithTables(){
		return getFilterClauseWithTables(user, getListFileName());
	}	


	/** 
	 * Check implicitly if the study refereed to by the passed study UID is matching this filter.
	 * Here we make use of the WorklistResults selection syntax to determine the result.
	 * @param studyUID
	 * @return True on match, else false
	 * @throws IMException
	 */
	public boolean isMatching(String studyUID) throws IMException {
		// The study matches when the list's worklist query, narrowed to this STYIUID, returns at
		// least one row. A fresh IMSession is used for the query. A null UID becomes the text
		// "null" through String.valueOf.
		WorklistTableParams listParams = new WorklistTableParams(user, list, false);
		WorklistResult result = new WorklistResult(new IMSession(null), listParams);
		// quotes are doubled so the UID stays inside the SQL string literal
		result.addToWhereClause(new QueryPart(" AND STYIUID='"+String.valueOf(studyUID).replace("'", "''")+"'"));
		if(result.next()){
			return true;
		}else {
			return false;
		}
	}


}
