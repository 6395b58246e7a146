package mellevex.http;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.http.rmi.RMIException;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox.DeviceType;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * This class is a part of RMI services implementation based on JSP pages. 
 * <BR>
 * The caller side serializes the call with invokeThere and posts it to
 * /dotcom/rmiSubstitute.jsp of the destination device, where invokeHere
 * executes it and writes the serialized result back.
 */
public class RMISubstitute {
	
	/**
	 * All reserved keys for communication between REMOTE OBJECTS (RMIProxy) and REMOTE EXECUTOR (RMISubstitute)
	 */

	private static final String CONTEXT = "invokeContext";
	private static final String CLASSNAME = "invokeClassName";
	private static final String METHODNAME = "invokeMethodName";
	/** Contains result code for response, one of RC_* values */
	private static final String RESULTCODE = "invokeResultCode";
	/** Caller failed the IP address check, the error text is the response content */
	private static final String RC_AUTHFAILED = "invokeAuthFailed";
	/** Invocation has thrown an exception, which is the response content */
	private static final String RC_EXECFAILED = "invokeExecFailed";
	/** Serialization has failed locally */
	private static final String RC_RESSERFAILED = "resultSerializationFailed";
	/** Value returned by the method call, which is the response content */
	private static final String RC_SUCCESS = "invokeSucceeded";

	/** INVERSION MAP FOR REMOTE DEVICE TYPES */
	private static final Map<DeviceType, DeviceType> DEV_TYPE_INVERTER = new HashMap<DeviceType, DeviceType>();
	
	static {
		DEV_TYPE_INVERTER.put(DeviceType.CHILD, DeviceType.PARENT);
		DEV_TYPE_INVERTER.put(DeviceType.PARENT, DeviceType.CHILD);
		DEV_TYPE_INVERTER.put(DeviceType.HL7, DeviceType.PARENT);
	}
	
	/** Returns list of inverted device types from given symbol list (e.g. "CP") */
	private static String getValidCallingDevices(String calledDevTypes) {
		StringBuilder result = new StringBuilder();
		for (char c : calledDevTypes.toCharArray()) {
			DeviceType d = DeviceType.getByCodeStr(String.valueOf(c));
			if (d == null)
				continue;
			d = DEV_TYPE_INVERTER.get(d);
			if (d == null)
				continue;
			result.append(d.getCode());
		}
		return result.toString();
	}

	/** Returns inverted device type, e.g. returns DeviceType.PARENT for DeviceType.CHILD */
	public static DeviceType getInvertedDeviceType(DeviceType devT) {
		return DEV_TYPE_INVERTER.get(devT);
	}
	
	/**
	 * Inverts remote objects invocation request and returns the result to the caller
	 * @param request On this object caller sets a content with the call data
	 * @param response On this object caller adds header with result code and sets a content of response
	 * @param out JspWriter to write back the result in case of failure
	 */
	public static void invokeHere(HttpServletRequest request, HttpServletResponse response, JspWriter out) {
		byte[] call = new byte[request.getContentLength()];
		try {
			try {
	    		if (DotcomToolbox.checkIPAddress(request.getRemoteAddr(), "CP") == null)
	    			throw new Exception("Checking IP address " + request.getRemoteAddr() + " failed.");
    		} catch(Throwable t) {
        		response.setHeader(RESULTCODE, RC_AUTHFAILED);
        		out.println(Helper.toString(t));
				return;
	    	}
			InputStream is = request.getInputStream();
			for (int offset = 0; offset < call.length; ) {
				int read = is.read(call, offset, call.length-offset);
				if (read == -1)
					throw new IOException("End of stream after " + offset + " bytes.");

				offset+= read;
			}
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(call));
			final Object[] parameters = (Object[]) ois.readObject();
			String validCallingDeviceTypes = "CP";
			if (parameters.length == 2 && parameters[1] instanceof RmiExecutable) {
				RmiExecutable executable = (RmiExecutable) parameters[1];
				String calledDevTypes = executable.getDevTypesToCall();
				validCallingDeviceTypes = getValidCallingDevices(calledDevTypes);
			}
			try {
	    		if (DotcomToolbox.checkIPAddress(request.getRemoteAddr(), validCallingDeviceTypes) == null)
	    			throw new Exception("Checking IP address " + request.getRemoteAddr() + " failed.");
    		} catch(Throwable t) {
        		response.setHeader(RESULTCODE, RC_AUTHFAILED);
        		out.println(Helper.toString(t));
				return;
	    	}
			
			RMIContext context = (RMIContext) parameters[0];
			if(!context.addDevID(DotcomConfig.selfId())){
		    	String error = "Circle detected. Devices: " + Helper.toString(context.m_lDevices) + "->" + DotcomConfig.selfId();
		    	Helper.ERRORLOG(error);
				throw new IMException(error);
		    }
			
			try {
				new IMSession(context.m_userID);
			} catch (Throwable t){
				Helper.ERRORLOG("Failed to get userID from RMIContext(DEVID=" + context.getCallerDevice() 
						+ ", CLASSNAME=" + request.getHeader(CLASSNAME)
						+ ", METHODNAME=" + request.getHeader(METHODNAME)
						+ "): " + Helper.toString(t));
			}
			
			// Assistant has strictly defined interface using RMIExecutable.
			// Otherwise, reconstruct method to call
			ByteArrayOutputStream resultBaos = new ByteArrayOutputStream();
			Serializable result;
			boolean success;
			
			try {
				success = true;
				if (parameters.length == 2 && parameters[1] instanceof RmiExecutable)
					result = ((RmiExecutable) parameters[1]).run(context);
				else {
					Class<?> cl;
					cl = Class.forName(request.getHeader(CLASSNAME));
					result = invokeMethod(cl,
							request.getHeader(METHODNAME), parameters);
				}
			} catch(Exception e) {
				success = false;
				Throwable ex = e;
				if (ex instanceof InvocationTargetException) {
					Throwable cause = ((InvocationTargetException) ex).getCause();
					if (cause != null)
						ex = (cause instanceof Exception) ? cause : new Exception(cause);
				}
				if (!(ex instanceof RMIException))
					ex = new RMIException((Exception) ex);
				result = ex;
			}
			
			new ObjectOutputStream(resultBaos).writeObject(result);
			byte[] resultBytes = resultBaos.toByteArray();
			response.setHeader(RESULTCODE, success ? RC_SUCCESS : RC_EXECFAILED);
			response.getOutputStream().write(resultBytes);
        } catch(Throwable e) {
        	response.setHeader(RESULTCODE, RC_RESSERFAILED);
        	Helper.defaultCatch(e);
        }
	}

	// Method choice is made by three factors:<BR> 
	// - number of args, or arity<BR>
	// - declared type of args (the first one must be RMIContext: only RMI functions can be called)<BR>
	// - actual (runtime) type of args (a primitive declared type takes its wrapper)<BR>
	// Argument array can contain nulls, their runtime type is treated as unknown
	private static Serializable invokeMethod(Class<?> cl,
			String methodName, Object[] parameters) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException,
			SecurityException, NoSuchMethodException {
		Class<?>[] argClasses = new Class[parameters.length];
		for(int i = 0; i < parameters.length; i++)
			if (parameters[i] == null)
				argClasses[i] = null;
			else
				argClasses[i] = parameters[i].getClass();
		
		Method m = null;
		for (Method method : cl.getMethods()) {
			if (!method.getName().equals(methodName))
				continue;
			Class<?>[] types = method.getParameterTypes();
            if (types.length != argClasses.length || types[0] != RMIContext.class)
            	continue;

            boolean compat = true;
            for (int i = 0; i < types.length; ++i) {
            	if (argClasses[i] == null)
            		continue;
            		if (MethodType.methodType(types[i]).wrap().returnType().isAssignableFrom(argClasses[i]))
            			continue;
            		compat = false;
            		break;
            }
            if (!compat)
            	continue;

            if (m != null)
            	throw new RuntimeException("Multiple matching methods found for call " + methodName + Helper.toString(argClasses));

            m = method;
        }
		if (m == null)
			throw new RuntimeException("No matching method found for call " + methodName + Helper.toString(argClasses));

		return (Serializable) m.invoke(null, parameters);
	}

	/**
	 * Invokes the calling method (class and method name are taken from the stack) on the destination device.<br>
	 * RMI functions should be public static with an {@link RMIContext} first and arguments matching those passed in args.<br>
	 * @param context the {@link RMIContext} this call is part of, or <code>null</code> to create a new one
	 * @param invokeDevID the destination device to execute call 
	 * @param args arguments to pass to the destination device
	 * @return the result of the call performed on the destination device
	 * @exception IOException
	 * @exception IMException
	 * @exception ClassNotFoundException
	 * @exception SQLException
	 */
	public static Serializable redirectCall(RMIContext context, String invokeDevID, Object[] args) 
		throws SQLException, IMException, IOException, ClassNotFoundException {
		java.lang.StackTraceElement[] stack = java.lang.Thread.currentThread().getStackTrace();
		java.lang.StackTraceElement caller = stack[2];
		String invokeMethodName;
		Class<?> invokeClass;
		
		invokeMethodName = caller.getMethodName();
			
		invokeClass = Class.forName(caller.getClassName());
		
		return invokeThere(context, invokeDevID, invokeClass, invokeMethodName, args);
	}
	
	/**
	 * This method should be used for RMI methods that return result
	 * @param context the {@link RMIContext} this call is part of, or <code>null</code> to create a new one
	 * @param clientDevID device, where the data should be transferred 
	 * @param invokeClass class of the method, that would be invoked
	 * @param invokeMethodName method name, that would be invoked
	 * @param args array of parameters for replication of the call on other device
	 * @return result of the call performed from remote site
	 * @throws RMIException if RMI executing has failed at remote site
	 */
	public static Serializable invokeThere(RMIContext context, String clientDevID, Class<?> invokeClass, String invokeMethodName, Object[] args) 
																							throws SQLException, IMException, IOException, ClassNotFoundException {
	    if (context == null)
			context = new RMIContext();
		if (context.m_lDevices.contains(clientDevID)) {
			String error = "Circle detected. Class=" + invokeClass.getName() + ", methodName=" + invokeMethodName + "," +
					"devices: " + Helper.toString(context.m_lDevices) + "->" + clientDevID;
			Helper.ERRORLOG(error);
			throw new IMException(error);
		}
		HttpSettings destination = new HttpSettings(clientDevID);
		
		String page = "/dotcom/rmiSubstitute.jsp";

		Object[] totalCall = new Object[args.length + 1];
		totalCall[0] = context;
		int i = 1;
		for (Object o : args)
			totalCall[i++] = o;
		ByteArrayOutputStream call = new ByteArrayOutputStream();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
	    new ObjectOutputStream(call).writeObject(totalCall);

	    // executing remote webpage
	    IMRemoteHttpCommand cmd = new IMRemoteHttpCommand(destination.getScheme(), destination.getHost(), destination.getPort(), page);
	    java.util.Properties requestHeaders = new java.util.Properties();
	    String className = invokeClass.getCanonicalName();
	    if (className == null)
	    	throw new IMException("Invalid class to call: " + invokeClass);
		requestHeaders.setProperty(CONTEXT, context.toString());
	    requestHeaders.setProperty(CLASSNAME, className);
	    requestHeaders.setProperty(METHODNAME, invokeMethodName);

	    java.util.Properties responseHeaders = new java.util.Properties();
	    if (!cmd.getToStream(result, call.toByteArray(), requestHeaders, responseHeaders))
	    	throw new IMException("HTTP page " + page + " could not be get from " + clientDevID); 

	    // analyzing status of execution remote webpage
	    String code = responseHeaders.getProperty(RESULTCODE);
	    if (RC_SUCCESS.equals(code)) {
	    	// result is found. Executing has finished with no errors. We can just revive it and return
		    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(result.toByteArray()));
		    return (Serializable) ois.readObject();
		} else if (RC_EXECFAILED.equals(code)) {
	    	// exception is found. Executing has finished with errors at remote site. The exception will be thrown
		    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(result.toByteArray()));
		    throw (RMIException) ois.readObject();
	    } else {
	    	// Remote site refused to execute RMI call or serialization has failed at remote site, exception has been thrown locally
	    	String errmsg = new String(result.toByteArray());
	    	if (RC_AUTHFAILED.equals(code)) {
		    	Helper.ERRORLOG("the device \"" + clientDevID + "\" refused to execute commands: " + errmsg);
		    	throw new IMException("the device \"" + clientDevID + "\" refused to execute commands: " + errmsg);

	    	} else if (RC_RESSERFAILED.equals(code)) {
				Helper.DEBUG("the device \"" + clientDevID + "\" failed to return the result for command: " + errmsg);
				throw new IMException("the device \"" + clientDevID + "\" failed to return the result for commands: " + errmsg);

		    }
	    	throw new IMException("Invalid result code received: " + code);
	    }
	}
	
	/**
	 * This method should be used for RMI calls carried by an {@link RmiExecutable}
	 * @param context the {@link RMIContext} this call is part of, or <code>null</code> to create a new one
	 * @param clientDevID device, where the data should be transferred 
	 * @param exec RMI handler, that is ready to be transferred to remote device
	 * @return result of the call performed from remote site
	 */
	public static Serializable invokeThere(RMIContext context, String clientDevID, RmiExecutable exec) 
		throws SQLException, IMException, IOException, ClassNotFoundException {
	    
		if (context == null)
			context = new RMIContext();
		
		if (context.m_lDevices.contains(clientDevID)) {
			String error = "Circle detected. Class=" + exec.getClass().getName() + ", methodName=run, " +
					"devices: " + Helper.toString(context.m_lDevices) + "->" + clientDevID;
			Helper.ERRORLOG(error);
			throw new IMException(error);
		}
		HttpSettings destination = new HttpSettings(clientDevID);
		
		String page = "/dotcom/rmiSubstitute.jsp";

        Object[] totalCall = new Object[] {context, exec};
        ByteArrayOutputStream call = new ByteArrayOutputStream();
        ByteArrayOutputStream result = new ByteArrayOutputStream();

        new ObjectOutputStream(call).writeObject(totalCall);

        // executing remote webpage
        IMRemoteHttpCommand cmd = new IMRemoteHttpCommand(destination.getScheme(), destination.getHost(), destination.getPort(), page);
        java.util.Properties requestHeaders = new java.util.Properties();
		requestHeaders.setProperty(CONTEXT, context.toString());

        java.util.Properties responseHeaders = new java.util.Properties();
        if (!cmd.getToStream(result, call.toByteArray(), requestHeaders, responseHeaders))
        	throw new IMException("HTTP page " + page + " could not be get from " + clientDevID); 

	    // analyzing status of execution remote webpage
        String code = responseHeaders.getProperty(RESULTCODE);
        if (RC_SUCCESS.equals(code)) {
	    	// result is found. Executing has finished with no errors. We can just revive it and return
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(result.toByteArray()));
            return (Serializable) ois.readObject();
        }
	    	
    	// Remote site refused to execute RMI call or executing has failed at remote site, exception has been thrown locally
    	String errmsg = new String(result.toByteArray());
    	if (RC_AUTHFAILED.equals(code)) {
	    	Helper.ERRORLOG("the device \"" + clientDevID + "\" refused to execute commands: " + errmsg);
	    	throw new IMException("the device \"" + clientDevID + "\" refused to execute commands: " + errmsg); 

    	} else if (RC_EXECFAILED.equals(code)) {
    		RMIException ex = (RMIException) new ObjectInputStream(new ByteArrayInputStream(result.toByteArray())).readObject();
    		Helper.DEBUG("the device \"" + clientDevID + "\" failed to execute command: " + ex);
    		throw ex;
	    }
		throw new IMException("Invalid result code received: " + code);
	}

	/**
	 * The context of a chain of calls between devices: the devices visited, in order (the first is
	 * the one that started the chain), and the user on whose behalf the calls run.
	 */
	public static class RMIContext implements Serializable {

		private static final long serialVersionUID = 1L;

		public final List<String> m_lDevices = new ArrayList<String>();
		public final String m_userID;

		/** Starts a chain on this device, for the user of the current session. */
		public RMIContext() throws IMException {
			m_lDevices.add(DotcomConfig.selfId());
			IMSession session = IMSession.getSession();
			m_userID = session == null ? null : session.regID;
		}

		/** Adds the device to the chain; false, adding nothing, when the chain has visited it already. */
		public boolean addDevID(String deviceId) {
			return !m_lDevices.contains(deviceId) && m_lDevices.add(deviceId);
		}

		/** The device the call came from: the one before the last in the chain. */
		public String getCallerDevice() {
			return m_lDevices.size() < 2 ? null : m_lDevices.get(m_lDevices.size() - 2);
		}

		@Override
		public String toString() {
			return "RMIContext[user=" + m_userID + ", devices=" + String.join("->", m_lDevices) + "]";
		}
	}
}
