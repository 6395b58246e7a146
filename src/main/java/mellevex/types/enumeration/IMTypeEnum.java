package mellevex.types.enumeration;

import mellevex.types.IMType;

import javax.servlet.http.HttpServletRequest;

/** The base of the enumerated field types. */
public class IMTypeEnum extends IMType {

	/** The submitted value of the part of the field: the request parameter &lt;fName&gt;_&lt;part&gt;. */
	public String getParameterValue(HttpServletRequest req, String fName, String part) {
		return req.getParameter(fName + "_" + part);
	}
}
