/*
 * Priority values arrive as numeric codes 10/20/30, as names HIGH/MED/LOW, or as procedure words
 * such as STAT and ROUTINE, and three static tables translate between them. PROCEDURE_PROPERTIES
 * first maps procedure words to names, SQL_PROPERTIES turns names or codes into codes, and
 * DISPLAY_PROPERTIES gives the message keys for display; unknown values fall back to medium. input
 * renders the codes in VALUE_ORDER as a select, convertNewValue reads the request parameter back,
 * and getMaxPriority merges a stored priority with a new one.
 */
package mellevex.types.enumeration;

import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

/**
 * Type for processing the priority ('pr') attribute
 */
public class IMTypepr extends IMTypeEnum 
{
    /**
     * Message keys by code and by name, so both forms display the same text.
     */
    static protected Properties DISPLAY_PROPERTIES = new Properties();
    static
    {
        DISPLAY_PROPERTIES.setProperty("10", "IMTYPEPR_HIGH");
        DISPLAY_PROPERTIES.setProperty("20", "IMTYPEPR_MEDIUM");
        DISPLAY_PROPERTIES.setProperty("30", "IMTYPEPR_LOW");

        DISPLAY_PROPERTIES.setProperty("HIGH", "IMTYPEPR_HIGH");
        DISPLAY_PROPERTIES.setProperty("MED", "IMTYPEPR_MEDIUM");
        DISPLAY_PROPERTIES.setProperty("LOW", "IMTYPEPR_LOW");
    }

    static protected Properties SQL_PROPERTIES = new Properties();
    static
    {
        SQL_PROPERTIES.setProperty("HIGH", "10");
        SQL_PROPERTIES.setProperty("MED", "20");
        SQL_PROPERTIES.setProperty("LOW", "30");

        SQL_PROPERTIES.setProperty("10", "10");
        SQL_PROPERTIES.setProperty("20", "20");
        SQL_PROPERTIES.setProperty("30", "30");
    }

    /**
     * Maps procedure priority words to names; STAT counts as HIGH and ROUTINE as MED.
     */
    static protected Properties PROCEDURE_PROPERTIES = new Properties();
    static
    {
        PROCEDURE_PROPERTIES.setProperty("STAT", "HIGH");
        PROCEDURE_PROPERTIES.setProperty("HIGH", "HIGH");
        PROCEDURE_PROPERTIES.setProperty("MEDIUM", "MED");
        PROCEDURE_PROPERTIES.setProperty("ROUTINE", "MED");
        PROCEDURE_PROPERTIES.setProperty("LOW", "LOW");
    }
        
    /**
     * Codes offered by input and enumValues, in this order.
     */
    static protected String VALUE_ORDER[] =
    {
        "10",
        "20",
        "30",
    };

    public static boolean isHighPriority(String v) {
        // True for "10" and "HIGH"; false for the other priorities and for unknown values.
        return "10".equals(SQL_PROPERTIES.getProperty(v));
    }
    
    public String displayText(String value)
    {
        // Blank values display as medium. Otherwise procedure words become names first, and codes
        // pass through unchanged. For example, "ROUTINE" becomes MED and shows the medium text,
        // "10" shows the high text, and an unknown word shows the medium text.
        String _value = (null == value || value.length() == 0 ? "MED" :
                             PROCEDURE_PROPERTIES.getProperty(value, value));

        return LocalizedMessage.getSimpleMessage(DISPLAY_PROPERTIES.getProperty(_value, DISPLAY_PROPERTIES.getProperty("MED")));
    }

    public String input(String fieldName, String value, boolean bMandatory, 
                        IMSession theSession, Properties prDecor) 
        throws IOException 
    {
        // The qi_ prefix is removed for the element id, while the name keeps the full field name
        // plus "_pr".
        int prefixLength = fieldName.startsWith("qi_") ? 3 : 0;
        String fName = fieldName.substring(prefixLength);

        boolean emptyInit = prDecor != null && "true".equals(prDecor.getProperty("enforceBlankInit"));
        
        StringBuilder strb = new StringBuilder("<SELECT id=\"" + fName + "\" name=\"" + fieldName + "_pr\">\n");

        // Without enforceBlankInit, a blank value preselects code 20; with it, a blank option
        // comes first and is selected. Only codes match an option, so a name such as "HIGH"
        // preselects nothing.
        if(!emptyInit && (value == null || "".equals(value)))
            value = SQL_PROPERTIES.getProperty("MED");

        if(emptyInit)
        {
            strb.append("  <OPTION value=\"\" selected>- - -</option>\n");
        }
    
        for(int i = 0; i < VALUE_ORDER.length; i++) 
        {
            String curValue = VALUE_ORDER[i];
            String displayValue = LocalizedMessage.getSimpleMessage(DISPLAY_PROPERTIES.getProperty(curValue));
            String select = (curValue.equals(value) ? " SELECTED" : "");
            
            strb.append("  <OPTION value=\"" + curValue + "\"" +select + ">" + Helper.htmlEncode(displayValue, true) + "</option>\n");
        }

        strb.append("</SELECT><script language=javascript>registerInput(\""
                    + fName + "\", \"select\");</script>");

        return strb.toString();
    }


    public String convertInput(Properties hField) 
    {
        StringBuffer retBuf = new StringBuffer();

        // Values are joined in the enumeration order of Properties, which is not defined;
        // convertNewValue passes a single entry, so its value is returned as is.
        for(Enumeration enu = hField.propertyNames(); enu.hasMoreElements(); ) 
        {
            String key = (String) enu.nextElement();
            String val = hField.getProperty(key);           
            retBuf.append(val);
        } //for(Enumeration enu = hField.propertyNames(); enu.hasMoreElements(); ) 

        return retBuf.toString();
    }


    public String convertNewValue(HttpServletRequest request, String fName)
    {
        Properties hField = new Properties();
        hField.setProperty("pr", getParameterValue(request, fName, "pr"));
        return convertInput(hField);
    }

                
    protected String createModFileTag(String pfx, String fName, String newValue)
    {
        // No modification tag is produced for this type.
        return "";
    }
    
    public void printSelectField(JspWriter out, String idis, String classis, String qe_fieldName, IMBaseFieldManager fldManager)
        throws IOException
    {
        out.println("&nbsp;");
    }
    /**
     * Convert a priority value to its SQL code
     * @return the medium priority code if the value is blank or not recognised
     */
    public String convertSQL(String value) 
    {
        // A blank value becomes MED and so "20", "STAT" becomes HIGH and so "10", "30" stays "30",
        // and an unknown word gives "20".
        String SQL_value = (null == value || value.trim().length() == 0 ? "MED" : value);
        SQL_value = PROCEDURE_PROPERTIES.getProperty(SQL_value, SQL_value);
        SQL_value = SQL_PROPERTIES.getProperty(SQL_value, SQL_PROPERTIES.getProperty("MED"));
        
        return SQL_value;
    }

    public String[] enumValues()
    {
        return VALUE_ORDER;
    }	
        
    public static String getMaxPriority(String sPr_DB, String sPr_Col)
    {
        // Without a new column value, the stored value is kept, or MED if there is none.
        if(sPr_Col == null) return sPr_DB == null ? "MED" : sPr_DB;
        
        // The new value must be a procedure word or a name; codes such as "10" and unknown words
        // count as MED.
        String sPr = PROCEDURE_PROPERTIES.getProperty(sPr_Col, "MED");
        // Equal values, or no stored value, keep the new one; HIGH on either side wins; every
        // other mix gives MED. For example, stored LOW with new ROUTINE gives MED, while LOW with
        // LOW stays LOW. Results are names, not codes.
        if(sPr_DB == null || sPr_DB.equals(sPr))
            return sPr;
        else if(sPr_DB.equals("HIGH") || sPr.equals("HIGH"))
            return "HIGH";
        else
            return "MED";
    } // getMaxPriority
        
}
