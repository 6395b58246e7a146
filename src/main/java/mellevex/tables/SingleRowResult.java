/*
 * Wraps one row's properties as a Result that always reports exactly one row and reads field
 * values from that property set. It reuses the field manager, table parameters, required fields
 * and record source of an existing Result. The static sort methods reorder arrays of such rows in
 * place by string field values.
 */
package mellevex.tables;

import mellevex.util.Helper;
import mellevex.util.IMMultiValProperties;

/**
 * This is a "fake" result class. This class imitates a result set coming from
 * a search as if it were searched by an ID. There is only one row in the result
 * displayed.
 */
public class SingleRowResult extends Result {

  IMMultiValProperties m_rowProps;
  private final String [] m_idFields;
  private boolean m_isAccessible;
  
  public SingleRowResult(Result result, IMMultiValProperties rowProps, long rowNum, 
                         String [] idFields, boolean isAccessible) {
    super(result.m_fieldManager, result.m_tableParams, result.m_requiredFields);

    m_idFields = idFields;
    m_rowProps = rowProps;
    setRecordSource(result.getRecordSource());
    m_rowNum = rowNum;
    m_isAccessible = isAccessible;
  }
  
  @Override
  public int countAll() {
    return 1;
  }
  
  @Override
  public boolean generateResult() {
    return true;
  }

  protected String getFieldValue(String name,String dflt) {
    return m_rowProps.getProperty(name, dflt);
  }

  protected String [] getFieldValues(String name) {
    return m_rowProps.getPropertyArray(name);
  }

  protected boolean nextRow() {
    throw new RuntimeException("The method \"nextRow\" must not be called for a SingleRowResult.");
  }

  /**
   * Swaps rows i and j only when they are out of order: larger value first when ascending, smaller
   * first when descending. Equal values never swap, so the sort is stable. A missing field counts
   * as the empty string, and String.compareTo makes "10" sort before "9".
   */
  private static void check(SingleRowResult[] rows, String sort, int i, 
      int j, boolean ascend) {

    String val1 = rows[i].getFieldValue(sort, "");
    String val2 = rows[j].getFieldValue(sort, "");
    if (val1.equals(val2)) {
      
    } else {
      if ((val1.compareTo(val2) > 0) == ascend) {
        SingleRowResult tempRow = rows[i];
        rows[i] = rows[j];
        rows[j] = tempRow;  
      }
    }
    
  }

  /** Sort by a specified sorting key
   */
  public static void sort(SingleRowResult[] rows, String key) {
    // Only "a_" means ascending; any other two characters mean descending. The field name follows
    // them, and a key shorter than two characters makes substring throw.
    boolean ascend = key.startsWith("a_");
      String sort = key.substring(2);
      for (int i=0; i<rows.length; i++) {
        // Bubble sort: each pass runs from the end down to i, carrying the lowest (ascending)
        // value to position i.
        for (int j= rows.length - 1; j>i; j--) {
  	  check(rows, sort, j - 1, j, ascend);
        }
      }
  }

  public static void sort(SingleRowResult[] rows, String[] keys) {
    if (keys == null) {
      return ;
    }
    // Keys are applied last to first; because each pass is stable, keys[0] becomes the primary
    // order.
    for (int i = keys.length - 1; i > -1; i--) {
      sort(rows, keys[i]);
    }
  }

  public boolean isAccessible() {
    return m_isAccessible ;
  }
  
  public String [] getIDFields() {
    return m_idFields;
  }
  
  public String toString() {
    return super.toString() + "(" +Helper.toString(m_rowProps)+")";
  }
}
