package mellevex.taskd;

/** Static facts about the task daemon for code that may run inside or outside it. */
public class TaskToolbox {

  /** The relative priority that STAT studies are queued with (normal tasks have 0). */
  private static final int STAT_STUDY_REL_PRIORITY = 10;

  /** True when this VM is the task daemon (Taskd.main runs here). */
  public static boolean isInTaskdVM() {
    return Taskd.s_inTaskdVM;
  }

  public static int getStatStudyRelPriority() {
    return STAT_STUDY_REL_PRIORITY;
  }
}
