package mellevex.http;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.security.Security;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The web server of a hub: embedded Tomcat serving $IM_HOME/src/main/webapp with JSP, on
 * WEB_ADDRESS:WEB_PORT (default 127.0.0.1:8080), and the image streamer's WebSocket endpoint.
 */
public class WebServer {

	public static void main(String[] args) throws Exception {
		// The "BC" provider, with which TabBean reads the licence key.
		Security.addProvider(new BouncyCastleProvider());
		String address = IMEnvBase.getEnv("WEB_ADDRESS");
		String port = IMEnvBase.getEnv("WEB_PORT");
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(IMEnvBase.getEnv("TMP") + "/tomcat");
		Connector connector = new Connector();
		connector.setPort(port == null ? 8080 : Integer.parseInt(port));
		connector.setProperty("address", address == null ? "127.0.0.1" : address);
		// Multipart requests (MultipartRequest) of any size and number of parts, on every page.
		connector.setMaxPostSize(-1);
		connector.setMaxPartCount(-1);
		tomcat.setConnector(connector);
		Context context = tomcat.addWebapp("", new File(IMEnvBase.getEnv("IM_HOME") + "/src/main/webapp").getAbsolutePath());
		context.setAllowCasualMultipartParsing(true);
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		context.addApplicationListener(ImageStreamEndpoint.Deploy.class.getName());
		tomcat.start();
		tomcat.getServer().await();
	}
}
