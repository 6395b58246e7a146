/*
 * Static helpers drive a page that corrects a study across the dotcom network, one step at a time.
 * Each step writes JavaScript that marks its status cell. Locking, fetching objects, setting the
 * owner, pushing objects and obsoleting the study all return null on success or a MessageBox
 * describing the failure. checkResult then shows OK or FAILED and, on failure, ends the page with
 * a Back button. Fetching and pushing run in background threads, and the calling request writes
 * spaces while it waits.
 */
package mellevex.dotcom.multihub;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.ObsoleteStudyTraversal;
import mellevex.dotcom.SetOwnerTraversal;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Button;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;
import mellevex.util.MessageBox;
import mellevex.util.MultipartRequest;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.Format;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

/*
  Static methods to perform actions for changing objects of studies on dotcom network.
*/
public class CorrectionTool {

    // ==================================
    // static methods
    // ==================================
    public static void printJS(JspWriter out, String jscript) throws IOException {
	// The flush makes each status change reach the client at once instead of waiting until the
	// slower steps that follow are done.
	out.println("<script language=\"JavaScript\">");
	out.println(jscript);
	out.println("</script>");
	out.flush();
    } 
    
    /*
      Change the color of the step id contained in <td> tag with id to 'processing'- black.
    */
    public static void nextStep(JspWriter out, String id) throws IOException{
	printJS(out, "changeStyleColor('"+id+"', 'black');");
    }

    /*
      Change the result of the step id contained in <td> tag with id to 'OK' or 'FAILED'.
      If failed - write message containing 'Back' button and close the 'body' and 'html'
      block of html output and return false, otherwise return true.
    */
    public static boolean checkResult(JspWriter out, MessageBox msg, String idDone, String idRes) throws IOException{
	// A null MessageBox is the success signal from the step functions in this class.
	if(msg == null){
	    printJS(out, "writeTD('"+idRes+"','<span class=FontOK>OK</span>');");
	    return true;
	}
	printJS(out, "writeTD('"+idRes+"','<font color=red>FAILED</font>');");
	msg.addButton(new Button(idDone, "BUTTON_BACK", "BUTTON_BACK_TITLE"));
	msg.print(out);
	// This closes the HTML document, so after a false return the caller must write nothing more to
	// the page.
	out.println("</CENTER></BODY></HTML>");
	return false;
    }

    /*To lock all devices in studyComparator
      Return a MessageBox if failed, null otherwise.
    */
    public static MessageBox systemLock(StudyComparator studycomparator, IMSession imSession){
	// lock all devices involved in comparison
	Vector<Properties> info = new Vector<Properties>();

	String title = LocalizedMessage.getSimpleMessage("CORRECTION_TOOL_LOCK_ERROR_TITLE");
	try {
	    // A true result from lock means every device was locked. On a false result the entries
	    // collected in info are listed below, while an exception only yields a generic message
	    // without devices.
	    if (studycomparator.lock("Break", imSession._sid, true, imSession, info))
		return null;
	} catch(Throwable t) {
	    MessageBox msgb = new MessageBox(title, "60%");
	    String msg = "<H2><BR>" + 
		LocalizedMessage.getSimpleMessage("CORRECTION_TOOL_LOCK_ERROR_MSG") + 
		"<BR><BR></H2>";
	    msgb.setMessage(msg);
	    return msgb;
	}

	StringBuffer msg = new StringBuffer();
	msg.append("<H2>");

	// Each Properties entry in info contributes one line naming its DEVICE value.
	for (Properties prop : info) {
	    String dev = prop.getProperty("DEVICE");
	    msg.append("<BR>" + 
		       LocalizedMessage.getCompoundMessage("CORRECTION_TOOL_LOCK_ERROR_DEVICE",
							   new Format[] { null }, 
							   new Object[] { dev }, 
							   false) + 
		       "<P>\n");
	}
	msg.append("</H2>");

	MessageBox msgb = new MessageBox(title, "60%");
	msgb.setMessage(msg.toString());

	return msgb;
    }

    public static MessageBox getObjectsFrom(File dataF, String study, String session, String curDevId, boolean getImages, boolean getReports, Set<ObjectData> oData, String user, String target) {
	IMSession imsession = IMSession.getSession();
	ObjectGetter og = new ObjectGetter(study, session, curDevId);

	og.setAddShortcuts(true);
	og.setAddReports(getReports);
	og.setAddImages(getImages);
	// When images are requested, images already named in oData are excluded, so only the missing
	// ones are fetched; reports and shortcuts are not filtered this way.
	if (getImages && (oData != null)) {
	    for (ObjectData obj : oData) {
		og.addExcept(obj.getName());
	    }
	}
	if (user != null) og.setUser(user);
	if (target != null) og.setTargetHub(target);

	try {
	    GetObjectsThread got = new GetObjectsThread(og, dataF);
	    // Without an output stream the call simply waits. Otherwise it joins in 60-second slices
	    // and writes a space after each one, so the client keeps receiving data during a long
	    // fetch.
	    got.start();
	    if(imsession.out == null) got.join();
	    else 
		do{
		    got.join(60000);
		    imsession.out.print(" ");
		    imsession.out.flush();
		} while(got.isAlive());
    
	    // A false result with no recorded exception is still turned into an error, so every
	    // failure reaches the MessageBox path.
	    if(!got.getResult()){
		Exception e = got.getException();
		if(e == null) e = new IMException("Getting objects failed");
		throw e;
	    }
	} catch (Exception exc) {
	    String title = LocalizedMessage.getSimpleMessage("CORRECTION_TOOL_GET_OBJECTS_ERROR_TITLE");
	    MessageBox msgb = new MessageBox(title, "60%");
	    StringBuffer msg = new StringBuffer(512);
	    msg.append("<H2><BR>");
	    msg.append(LocalizedMessage.getCompoundMessage("CORRECTION_TOOL_GET_OBJECTS_ERROR_MSG",
							   new Format[] { null }, 
							   new Object[] { curDevId },
							   false));
	    // The stack trace goes inside an HTML comment, where it is in the page source but not
	    // displayed.
	    msg.append("<BR><BR></H2>\n<!-- \n").append(Helper.throwable2String(exc)).append("\n-->\n");
	    msgb.setMessage(msg.toString());
	    return msgb;
	}

	return null;
    }

    /*To set owner of the study.
      Return a MessageBox if failed, null otherwise
    */
    public static MessageBox setOwnerTo(IMSession imSession, String leader, String uid) {
	try {
	    (new SetOwnerTraversal(uid, leader)).doAndCall(imSession);
	} catch(Throwable t) {
	    String title = LocalizedMessage.getSimpleMessage("CORRECTION_TOOL_SET_OWNER_ERROR_TITLE");
	    MessageBox msgb = new MessageBox(title, "60%");
	    StringBuffer msg = new StringBuffer(512);
	    msg.append("<H2><BR>");
	    msg.append(LocalizedMessage.getCompoundMessage("CORRECTION_TOOL_SET_OWNER_ERROR_MSG",
							   new Format[] { null }, 
							   new Object[] { leader },
							   false));
	    msg.append("<BR><BR></H2>\n<!-- \n").append(Helper.throwable2String(t)).append("\n-->\n");
	    msgb.setMessage(msg.toString());
	    return msgb;
	}

	return null;
    }

    public static MessageBox putObjectsTo(JspWriter out, String target, final String session, MultipartRequest mpR) {
	StringBuffer outBuffer = new StringBuffer();
	try {
	    String server = DotcomConfig.getConfig().getServerNameTowards(target);
	    // When the next server towards the target is only a relay, cEndDevice tells it the final
	    // hub.
	    if(!target.equals(server))
		mpR.addParam("cEndDevice", target, 0);
	    
	    PutObjectsThread rmiPutObjectsRequest = new PutObjectsThread(server, mpR);
	    
	    
	    rmiPutObjectsRequest.start();
	    // The timer counts down 200 ms per sleep, so after 300 polls (60000 / 200) a space is
	    // written to keep the response alive.
	    int timer = 60000;
	    Status putStatus = Status.IN_PROGRESS;
	    boolean putRunning;
	    do{
		if(timer <= 0){
		    out.print(" ");
		    out.flush();
		    timer = 60000;
	}
		Thread.sleep(200);
		timer-=200;
	    
		// Read before the status: a put that had ended by then and left no done file failed.
		putRunning = rmiPutObjectsRequest.isAlive();
		// Each poll asks the target hub, through rmiCheckPutStatus, whether its done file exists
		// yet.
		putStatus = (Status)RMISubstitute.invokeThere(null, server, CorrectionTool.class, "rmiCheckPutStatus", new Object[]{target, session});
	    }while(putStatus == Status.IN_PROGRESS && putRunning);

	    // The loop also ends when the put thread has stopped while the status is still
	    // IN_PROGRESS. That case, like an ERROR status, is reported as a failure here.
	    if(putStatus != Status.COMPLETED) throw new IMException("Result failed");
	    return null;


	} catch(Throwable t) {
	    String title = LocalizedMessage.getSimpleMessage("CORRECTION_TOOL_PUT_OBJECTS_ERROR_TITLE");
	    MessageBox msgb = new MessageBox(title, "60%");
	    StringBuffer msg = new StringBuffer(512);
	    msg.append("<H2><BR>");
	    msg.append(LocalizedMessage.getCompoundMessage("CORRECTION_TOOL_PUT_OBJECTS_ERROR_MSG",
							   new Format[] { null }, 
							   new Object[] { target },
							   false));
	    msg.append("<BR><BR></H2>").append(outBuffer);
	    msgb.setMessage(msg.toString());
	    return msgb;
	}

    }

    public static Status rmiCheckPutStatus(RMISubstitute.RMIContext rc, String target, String session)
	throws IMException, ClassNotFoundException, SQLException, IOException
    {
	// Calls are forwarded one server at a time towards the target. Only the target hub itself
	// reads the local marker file.
	if(target.equals(DotcomConfig.selfId()) == false){
	    String server = DotcomConfig.getConfig().getServerNameTowards(target);
	    return (Status)RMISubstitute.invokeThere(null, server, CorrectionTool.class, "rmiCheckPutStatus", new Object[]{target, session});
	}

	File fLocation = new File(IMEnvBase.getEnv("TMP") + "/chmput." + session);
	File fDone = new File(fLocation, "done");
	// A missing done file means the put is still running. After trimming, content of exactly DONE
	// means success, and anything else means error.
	if(fDone.exists() == false) return Status.IN_PROGRESS;
	
	String content = Helper.readTextFile(fDone.getAbsolutePath()).trim();
	if("DONE".equals(content)) return Status.COMPLETED;
	return Status.ERROR;
    }

    public static MessageBox obsoleteStudy(IMSession imSession, String uid, String session, Set<String> keeps, String user, String target){
	String result = null;
	try{	 
	    result = (new ObsoleteStudyTraversal(uid, session, user, target, keeps)).doAndCall(imSession);
	    // The traversal's combined text is searched for the error marker that doJob appends on
	    // each failure; a null result is also a failure.
	    if(result == null || result.indexOf("#RESULT: ERROR") != -1)
		throw new IMException("Result failed");
	} catch(Throwable t) {
	    Helper.ERRORLOG("obsoleteStudy exception:"+Helper.throwable2String(t));
	    String title = LocalizedMessage.getSimpleMessage("CORRECTION_TOOL_OBSOLETE_ERROR_TITLE");
	    MessageBox msgb = new MessageBox(title, "60%");
	    StringBuffer msg = new StringBuffer(512);
	    msg.append("<H2><BR>");
	    msg.append(LocalizedMessage.getSimpleMessage("CORRECTION_TOOL_OBSOLETE_ERROR_MSG"));
	    // If doAndCall threw, result is still null and StringBuffer appends the text "null" inside
	    // the comment.
	    msg.append("<BR><BR></H2>\n<!-- \n").append(result).append("\n-->\n");
	    msgb.setMessage(msg.toString());
	    return msgb;
	}
	return null;
    }
    
    /**
     * Runs the object fetch off the request thread so the caller can keep the connection alive.
     * result and exception are meant to be read only after the thread has finished.
     */
    static class GetObjectsThread extends Thread{
	ObjectGetter objgetter;
	File tarFile;
	Exception exception;
	boolean result;
	GetObjectsThread(ObjectGetter getter, File tarFile){
	    objgetter = getter; this.tarFile = tarFile;
	    result = false;
	    exception=null;
	}
	public void run(){
	    try{
		objgetter.getObjects(tarFile);
		// An empty archive file counts as success without validation, since it holds nothing to
		// check.
		if(tarFile.length() == 0){ result = true; return; }
		// tar tzf lists a gzipped archive, and a nonzero exit code means the file cannot be read
		// as one.
		String[] command = { "tar", "tzf", tarFile.getAbsolutePath() };
		if(Helper.runCommandEx(command, null).getExitCode() != 0) throw new IMException(tarFile.getAbsolutePath()+" is not a valid tar file");
		result = true;
	    }catch(Exception e){
		exception = e;
	    }
	}
	boolean getResult(){ return result; }
	Exception getException(){ return exception; }
    }
}
