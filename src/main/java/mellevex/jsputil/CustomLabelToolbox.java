package mellevex.jsputil;

import mellevex.util.Helper;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * Custom label Toolbox. All calls in this class are static.
 * 
 */
public class CustomLabelToolbox {

	private static final String INVALIDCHARS = "\"'<>\\/";            

	
	private static final String REGEXP_ALPHANUMERIC = "[^"+INVALIDCHARS.replace("\\", "\\\\")+"]*";
	private static final String REGEXP_INVALIDCHARS = "["+INVALIDCHARS.replace("\\", "\\\\")+"]";

	/**
	 * Validates the new label's chars. The label:
	 * 1. must not be empty
	 * 2. must not contain the following characters: " ' < > \ /
	 * 
	 * @return null if OK. String with the error if not.
	 */
	public static String validateLabel(String label) {
		if (null==label || "".equals(label.trim())) {
			return LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_LABEL_EMPTY");
		}
		if (!label.matches(REGEXP_ALPHANUMERIC)) {
			return LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_LABEL_INVALID_CHAR") + 
				INVALIDCHARS.substring(0,1) + " " + INVALIDCHARS.substring(1,2) + " " + 
				INVALIDCHARS.substring(2,3) + " " + INVALIDCHARS.substring(3,4) + " " +
				INVALIDCHARS.substring(4,5) + " " + INVALIDCHARS.substring(5,6);
		}
		return null;
	}

	/**
	 * Simply removes the invalid chars.
	 * 
	 * @return The new string without the invalid chars. None othe original parameters gets 
	 * modified. Return null for null.
	 */
	public static String removeInvalidChars(String s) {
		if (null==s) return null;
		return s.replaceAll(REGEXP_INVALIDCHARS,"");
	}

	/**
	 * writes the error header - generic
	 */
	public static void writeErrorHeader(JspWriter out, String action) throws IOException {
	    out.println("<center> <b>"+LocalizedMessage.getSimpleMessage("GENERAL_ERROR_TITLE")+"!</b><br><br>");
	}
	
	/**
	 * writes the error for a given field
	 */
	public static void writeLabelError(JspWriter out, String action, String colid, String whathappened) throws IOException {
	    out.println(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_LABEL_COLID")+": "+colid+"<br>");
	    out.println(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_EXPRESSION_PROBLEM")+": <b>"+whathappened+"</b><br>");
	    if ("save".equals(action)) {
	    	out.println(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_LABEL_REVERTING")+"<br><br>");
	    } else {
			out.println(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_LABEL_INSERT_VALID")+"<br><br>");
	    }
	}
	/**
	 * writes the error for a given expression
	 */
	public static void writeExpressionError(JspWriter out, String action, String colid, String expression, String whathappened) throws IOException {
	    
		out.println(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_EXPRESSION_COLID")+": "+colid+"<br>");
	    out.println(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_EXPRESSION_EXPRESSION")+": "+expression+"<br>");
	    out.println(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_EXPRESSION_PROBLEM")+": <b>"+whathappened+"</b><br>");
	    if ("save".equals(action)) {
			out.println(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_EXPRESSION_REVERTING")+"<br><br>");
	    } else {
			out.println(LocalizedMessage.getSimpleMessage("EXCEPTION_ERROR_EXPRESSION_INSERT_VALID")+"<br><br>");
	    }
	}

	
	/**
	 * writes the form footer
	 */
	public static void writeErrorFooter(JspWriter out, String cTable, String action, String colid, String label, String expression) throws IOException {
	    out.println("&nbsp;&nbsp;<a href=\"labels.jsp?cTable="+cTable);
		//if we are saving a new field: send the newly added field. else... do a simple go back
	    if ("saveNewCalc".equals(action)) {
		    out.println("&op=NewCalcField&colid="+Helper.URLEncodeUTF8(colid)+"&exp="+Helper.URLEncodeUTF8(expression)+"&label="+Helper.URLEncodeUTF8(label));
	    } 
		out.println("\">");
		out.println(JSHelper.getJsLocalizedButton("BUTTON_BACK", "BUTTON_NULL", false));
		out.println("</a></form></center>");
	}

}
