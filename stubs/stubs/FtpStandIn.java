/*
 * Stand-in for the FTP upload server of UtilSSH.fileUpload, on this machine (Apache FtpServer does the work).
 * One user with write rights; its home folder holds one folder per product.
 * Settings for the code: pelvino.ftpHost=127.0.0.1, pelvino.ftpPort=<port>.
 * Start: java stubs.FtpStandIn <port> <home folder> <user> <password>
 */
package stubs;

import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpStandIn {

	private FtpServer _server;

	public FtpStandIn(int nPort, String strHome, String strUsr, String strPwd) throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(nPort);
		serverFactory.addListener("default", listenerFactory.createListener());
		UserManager userMgr = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName(strUsr);
		user.setPassword(strPwd);
		user.setHomeDirectory(strHome);
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		userMgr.save(user);
		serverFactory.setUserManager(userMgr);
		_server = serverFactory.createServer();
		_server.start();
	}

	public void stop() {
		_server.stop();
	}

	public static void main(String[] args) throws Exception {
		new FtpStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("FtpStandIn on 127.0.0.1:" + args[0]);
	}
}
