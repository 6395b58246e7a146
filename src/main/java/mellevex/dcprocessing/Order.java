/*
 * Holds an order's uid, the name used for its attachment, and whether its priority counts as high.
 */
package mellevex.dcprocessing;

import mellevex.types.enumeration.IMTypepr;

public class Order {
  
  String m_uid;
  String m_attOrderName; // Attachment order name (may be user-specified)
  boolean stat = false;

  public Order(String uid, String attOrderName, String priority)  {
    m_uid = uid;
    // A null or empty attachment name falls back to the uid.
    m_attOrderName = ( (attOrderName != null) && !("".equals(attOrderName)) ? attOrderName : uid);
    stat = IMTypepr.isHighPriority(priority);
  }
  
  String getUID(){
    return m_uid;
  }
  
  String getAttachmentOrderName() {
    return m_attOrderName;
  } // end getAttachmentOrderName()
  
  boolean isStat() {
    return stat;
  } // end isStat
  
}
