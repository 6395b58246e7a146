/*
 * Holds tasks in a TreeSet ordered by compareByPriority, tagged with a nanoTime-based id. The
 * TreeSet keeps only the first of any tasks for which compareByPriority returns 0.
 */
package mellevex.taskd;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * <P><BR>
 * A scheduled tree holds tasks ordered by their priority.</P>
 */
class ScheduledTree {
	
  private static final Comparator<TaskObject> COMPARATORPRI = new Comparator<TaskObject>() {
    public int compare(TaskObject t1, TaskObject t2) {
    	return t1.compareByPriority(t2);
    }
    public boolean equals(TaskObject t1, TaskObject t2) {
      return t1.equalsByPriority(t2);
    }
  };
  public TreeSet<TaskObject> m_tree;
  public long m_id;
    
  public ScheduledTree() {
    m_tree = new TreeSet<TaskObject>(COMPARATORPRI);
    m_id = System.nanoTime();
  }
  
}
