package mellevex.taskd;

import mellevex.util.CreateTaskFile;
import mellevex.util.Helper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * <P>
 * <I>This class maintains the context of the job of an IMScript. Its methods
 * are accessible from the run method of IMScript objects.</I>
 * </P><P>
 * The context of a job (a set of tasks) is a sequential ID of all tasks in the job.
 * If a task creates new sub tasks it calls the methods like
 * {@link #createChildTask(String, String, String, String) createChildTask}.
 * These methods create new tasks for the same job by automatically maintaining
 * the job ID. That means, the job id of the created sub task will be the job ID
 * of the executed task and the sub ID will be build by appending the sub ID of
 * the executed task with a child number starting with 1. Different priorities
 * for different type of subtasks have different child numbers (see also
 * {@link #createChildTask(String priorityType, String command) createChildTask}).
 * </P>
 */
public class IMScriptContext implements Serializable {

  private static final long serialVersionUID = -5995023731015434664L;
  private String m_jobID = null;
  private String m_subJobID = null;
  private final String m_peerJobInfo;
  private final int m_peerRelativePriority;
  private JobInfo m_jobInfo;
  private final HashMap<String,ChildType> m_childMap;

  /**
   * Finds a {@link ChildType}. If the {@link ChildType} does not exist, create
   * a new one.
   */
  ChildType getChildType(String priorityType) {
    ChildType theChildType = m_childMap.get(priorityType);
    if (theChildType == null) {
      theChildType = new ChildType(m_childMap.size() + 1);
      m_childMap.put(priorityType, theChildType);
    }
    return theChildType;
  }
  
  /**
   * Finds a {@link ChildType} for a given priority type and sets the number of
   * the next free child.
   */
  public void setChildID(String priorityType, int iChildNum) {
    ChildType theChildType = m_childMap.get(priorityType);
    if (theChildType == null || theChildType.getChildNum() != iChildNum) {
      theChildType = new ChildType(iChildNum);
      m_childMap.put(priorityType, theChildType);
    }
  }

  /**
   * Constructor. It creates a new JOB ID since there is non from the
   * parent task (the task which creates the tasks).
   */
  public IMScriptContext() {
    this(0);
  }

  /**
   * Constructor. It creates a new JOB ID since there is non from the
   * parent task (the task which creates the tasks).
   */
  public IMScriptContext(int iRelativePriority) {
    m_childMap = new HashMap<String,ChildType>();
    generateNewJobID();
    m_subJobID = null;
    m_jobInfo = null;
    m_peerJobInfo = null;
    m_peerRelativePriority = iRelativePriority;
  }
  
  /**
   * Constructor. It uses the given jobID and subJobID. If sub tasks are created
   * the child ID will start with 1.
   */
  public IMScriptContext(String jobID, String subJobID) {
    m_jobID = jobID;
    m_subJobID = subJobID;
    m_childMap = new HashMap<String,ChildType>();
    m_peerJobInfo = null;
    m_peerRelativePriority = 0;
  }
  
  /**
   * Constructor. It takes the jobinfo as argument. Creates children with the same jobinfo
   * unless a specific jobinfo is specified in the createChildTask function.
   * Generates a new job ID.
   */
  public IMScriptContext(JobInfo jobInfo) {
    this();
    m_jobInfo = jobInfo;
  }
  
  /**
   * Constructor. It uses the given jobID. If sub tasks are created the child ID will start
   * with 1. Creates children with the jobInfo unless a specific jobInfo is specified in the
   * createChildTask function. Creates children with relative priority peerRelativePriority.
   * Used for the job context read from the header fields of HTTP requests.
   */
  IMScriptContext(String jobID, String jobInfo, int peerRelativePriority) {
    m_jobID = jobID;
    m_peerJobInfo = jobInfo;
    m_peerRelativePriority = peerRelativePriority;
    m_childMap = new HashMap<String,ChildType>();
  }
  
  /**
   * Get a JobContext from the header fields of an HttpServletRequest.
   * If the request carries no IMJobID header, a new context is created.
   */
  public static IMScriptContext readJobContextFrom(HttpServletRequest req) {
    Helper.DEBUG("jobcontext", "Reading JOB context from HTTP request");
    String jobID = req.getHeader("IMJobID");
    if (jobID == null) {
      Helper.DEBUG("jobcontext", "There is no JOB context in the HTTP request");
      return new IMScriptContext();
    }
    String jobInfo = req.getHeader("IMJobInfo");
    
    int relativePriority = 0;
    try {
      relativePriority = Integer.parseInt(req.getHeader("IMJobRelativePriority"));
    } catch (Throwable ex) {
      // Don't care
    }
    
    Helper.DEBUG("jobcontext", "JOB context read from HTTP request : " + jobID +  " [" +jobInfo + "; " + relativePriority + "] ");
    return new IMScriptContext(jobID, jobInfo, relativePriority);
  }

  /**
   * Add the JOB context to the Properties args.
   * Adds JobID to arguments in an HTTP header request. Inside the Taskd VM
   * the job information and relative priority of the job are added as well.
   */
  public static void addJobContextTo(String jobID, Properties args) {
    if (jobID == null) {
      // No job context, set nothing.
      return;
    }
    args.setProperty("IMJobID", jobID);

    if (!TaskToolbox.isInTaskdVM()) {
      // Outside the Taskd VM there is no job info to add.
      return;
    }
    
    String jobinfo = Taskd.getJobInfo(jobID);
    String priority = Taskd.getRelPriority(jobID);
    
    Helper.DEBUG("jobcontext", "Adding JOB context to HTTP request: " + jobID +  " [" +jobinfo + "; " + priority + "] ");
    if (!"".equals(jobinfo)) {
      args.setProperty("IMJobInfo", jobinfo);
    }
    if (!"0".equals(priority)) {
      args.setProperty("IMJobRelativePriority", priority);
    }
  }

  /**
   * Add the JOB context to the Properties args.
   * Adds JobID to arguments in an HTTP header request.
   */
  public void addJobContextTo(Properties args) {
    addJobContextTo(m_jobID,args);
  }

  /**
   * Gets the ID of the current Job
   * @return The ID of the current Job.
   */
  public String getJobId(){
    return m_jobID;
    }
  
  /**
   * Create a new task within the current job context. The new task gets the
   * same job ID as the current task and a subJob ID which is the subJob ID
   * of the current task combined with the next available child ID (counting
   * upwards from 1). The caller can specify an optional jobInfo, if not, it
   * will use the same jobInfo as the current job, if there is one.
   * Creates a task for child priority type priorityType.
   * If childNum is provided, it will be used as child number of the new child task. Otherwise it will be incremented
   * automatically. Should ONLY be used when the parent task creating children is to be restarted, and the
   * children has already been created. Do NOT use this in other scenarios, JobID collisions may occur.
   * @param priorityType 
   * @param command the command to execute next
   * @param args the arguments to pass to the command
   * @param scriptVersion
   * @param jobInfo
   * @param childNum Number of the child (to not increment the number and continue from previous count)
   * @return true if task created successfully, false if task creation failed
   */
  public boolean createChildTask(String priorityType, String command, String args, String scriptVersion,String jobInfo, String childNum) {
    if(priorityType == null ||
        command == null) {
      Helper.ERRORLOG("IMScript.createChildScript","No priorityType or command!");
      return false;
    }
    
    if(childNum == null) {
      ChildType theChildType = getChildType(priorityType);
      childNum = "" + theChildType.getChildNum();
    }

    String subJobID = null;

    if (m_subJobID != null) {
      int separatorIndex = m_subJobID.indexOf('_');
      String numPart = "";
      String childPart;
      if (separatorIndex == -1) {
        numPart = m_subJobID;
        childPart = "";
      } else {
        numPart = m_subJobID.substring(0, separatorIndex);
        childPart = m_subJobID.substring(separatorIndex);
      }

      int scriptNum = 0;

      try {
        scriptNum = Integer.parseInt(numPart);
      } catch (Throwable e) {
        // Don't care
      }

      ++scriptNum;
      
      if (childNum != null) {
        childPart += "_" + childNum;
      }
	   
      subJobID = scriptNum + childPart;
    }
	 
    if (jobInfo == null) {
      // If it was provided by the caller, then it takes precedence.
      // Otherwise, this depends on what kind of IMScriptContext is in use.
      if (m_peerJobInfo != null) {
        // Use the one received in the HTTP headers.
        jobInfo = m_peerJobInfo;
      } else if (m_jobInfo != null){
        // Use the jobinfo the IMScriptContext was constructed with.
        jobInfo = m_jobInfo.getJobInfo();
      }
    }
    return (CreateTaskFile.createTaskFileNative(priorityType, command, args, scriptVersion, m_jobID, subJobID, jobInfo, m_peerRelativePriority) == 0);
  }
  
  public boolean createChildTask(String priorityType, String command) {
    return createChildTask(priorityType,command,null,null, null, null);
  }
  public boolean createChildTask(String priorityType, String command, String args) {
    return createChildTask(priorityType, command, args, null, null, null);
  }

  public boolean createChildTask(String priorityType, String command, String args, String scriptVersion) {
    return createChildTask(priorityType, command, args, scriptVersion, null, null);
  }
  public boolean createChildTask(String priorityType, String command, String args, String scriptVersion, String jobInfo) {
    return createChildTask(priorityType, command, args, scriptVersion, jobInfo, null);
  }

  public void generateNewJobID() {
    String jobID = CreateTaskFile.generateJobIDNative();
    if(jobID == null) {
      Helper.ERRORLOG("IMScriptContext", "Job ID generated is null");
    } else {
      m_jobID = jobID;
    }
  }

  /** Who started a job and what it does; its text goes with the job's tasks as their job info. */
  public static class JobInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String m_user;
    private final String m_description;

    public JobInfo(String user, String description) {
      m_user = user;
      m_description = description;
    }

    public String getJobInfo() {
      return m_user == null ? m_description : m_description + " [user: " + m_user + "]";
    }
  }
}
