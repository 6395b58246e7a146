package mellevex.taskd;

import java.io.Serializable;

/**
 * The child number of one priority type in a job context: every child task of that type gets it
 * as the last part of its sub-job id, so that different types have different child numbers.
 */
class ChildType implements Serializable {

  private static final long serialVersionUID = 1L;
  private final int m_childNum;

  ChildType(int childNum) {
    m_childNum = childNum;
  }

  int getChildNum() {
    return m_childNum;
  }
}
