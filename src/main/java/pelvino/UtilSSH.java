/*
 * Runs remote commands and copies files over SSH/SFTP with JSch, checks reachability by ping, and
 * uploads a file over FTP with Apache Commons Net. Each public instance operation first calls
 * openSession, which drops any previously connected session and opens a new password session on
 * port 22. The operation disconnects that session when it finishes. Results come back as an int
 * code, 0 or the remote exit status on success and negative on failure, plus a text in
 * _strResponse read through getResponse. Because _session, _execList and _strResponse are instance
 * fields, overlapping calls on one instance overwrite each other's state.
 */
package pelvino;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class UtilSSH {

   /**
    * Current JSch session, replaced on every openSession call and null until the first one.
    */
   private Session _session = null;

   /**
    * User, password and host of the last successful connect; they are assigned only after connect
    * returns, so a failed attempt keeps the earlier values, and toString prints user and host but
    * masks the password.
    */
   private String _strUsr  = "";
   private String _strPwd  = "";
   private String _strHostIP = "";
   /**
    * Status text of the last operation; execCmd and the copy methods set it on both success and
    * failure, openSession only on failure.
    */
   private String _strResponse = "";
   /**
    * Standard output lines of the last execCmd, cleared at its start even if the connection then
    * fails; getExecList hands out this live list itself.
    */
   private List<String> _execList = new ArrayList<String>();

   public String getResponse() { return _strResponse; }
   public List<String> getExecList() { return _execList; }

   /**
    * Returns 0 when connected or -1 with the host, user and exception message in _strResponse;
    * every public caller returns that -1 unchanged.
    */
   private int openSession(String strUsr, String strPwd, String strHostIP) {
      try {
         JSch jsh = new JSch();
         // With StrictHostKeyChecking set to "yes" below, connect fails for a host missing from
         // this known_hosts file or whose key differs, which ends as -1.
         jsh.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
         // The old session is disconnected before its reference is overwritten so its connection
         // is not left open.
         if (_session != null) {
            if (_session.isConnected()) {
               _session.disconnect();
            }
         }
         _session = jsh.getSession(strUsr, strHostIP, 22);

         Properties cfg = new Properties();
         cfg.put("StrictHostKeyChecking", "yes");
         _session.setConfig(cfg);
         _session.setPassword(strPwd);
         _session.connect();
         _strUsr = strUsr;
         _strPwd = strPwd;
         _strHostIP = strHostIP;
         return 0;
      }
      catch (Exception ex) {
        _strResponse = "openSession: Exception: IP=" + strHostIP
                                       + " User=" + strUsr
                                       + " Msg=" + ex.getMessage();
        return -1;
      }
   }

   // eg. strCmd = "ls -l *.xml; echo "
   public int execCmd(String strCmd, String strUsr, String strPwd, String strHostIP) {
      // Returns the remote exit status, -1 if the session could not be opened, or -10 if opening
      // the channel or reading its output fails.
      int retExit = 0;
      _execList.clear();
      int retOpen = openSession( strUsr, strPwd, strHostIP);
      if (retOpen < 0) {
         return retOpen;
      }
      try {
         Channel channel = _session.openChannel("exec");
         ChannelExec channelEx = (ChannelExec)channel;
         channelEx.setCommand(strCmd);

         // The remote command gets no standard input.
         channel.setInputStream(null);
         channelEx.setOutputStream(System.out);

         // Error output goes to this process's stderr and is never collected into _execList.
         channelEx.setErrStream(System.err);

         InputStream  in = channel.getInputStream();

         // A timeout of 0 passed to connect means no connect timeout.
         channel.connect(0);
         BufferedReader  inBuffered = new BufferedReader(new InputStreamReader(in));
         // Polls every 20 ms: drains all lines ready now, sleeps, and repeats until the remote
         // side closes the channel.
         while (!channel.isClosed()) {
            while (inBuffered.ready()) {
               _execList.add(inBuffered.readLine());
            }
            UtilMisc.sleepMilliSecs(20);
         }
         // Output that arrived between the last poll and the close is still buffered; without this
         // drain the final lines would be lost.
         while (inBuffered.ready()) {
            String strLine = inBuffered.readLine();
            _execList.add(strLine);
         }
         // Read only after the loop because the exit status is known once the channel has closed.
         retExit = channel.getExitStatus();
         channel.disconnect();
         _session.disconnect();
      }
      catch (Exception ex) {
         // Lines read before the failure stay in _execList.
         _session.disconnect();
         _strResponse = "execCmd: Exception: Cmd=" + strCmd
                       + " IP=" + strHostIP
                       + " Msg=" + ex.getMessage();
         return -10;
      }
      // For example, three collected lines give "execCmd: Cached 3 Lines Cmd=... IP=...".
      _strResponse = "execCmd: Cached " + _execList.size() + " Lines "
                     + "Cmd=" + strCmd
                     + " IP=" + strHostIP;
      return retExit;
   }

   /**
    * Starts the system ssh client as root on the host, sends one directory listing, echoes
    * whatever output is ready to the console, then sends exit and waits for the process to end;
    * returns 0, or -1 on an exception.
    */
   private int sshDirect(String strHostIP) {
      try {
         String sshCmd = "ssh root@" + strHostIP;
         Process  proc = Runtime.getRuntime().exec(sshCmd);
         PrintStream  out = new PrintStream(proc.getOutputStream());
         BufferedReader  in = new BufferedReader(new InputStreamReader(proc.getInputStream ()));
         out.println("ls -lA /");
         while (in.ready()) {
             String s = in.readLine();
             System.out.println(s);
         }
         out.println("exit");
         proc.waitFor ();
         return 0;
      }
      catch (Exception ex) {
         _strResponse = "checkNewFiles: Exception: " + ex.getMessage();
        return -1;
      }
   }

   public int remoteCopyFrom(String strRemotePath, String strLocalPath, String strUsr, String strPwd, String strHostIP)
   {
      // Downloads one file over SFTP; returns 0, -1 if the session fails, -3 if the local folder
      // cannot be made, -10 on an SFTP error, or -11 on any other exception.
      int retExit = 0;
      int retOpen = openSession( strUsr, strPwd, strHostIP);
      if (retOpen < 0) { return retOpen; }
      // Because of the short-circuit, makeDirectoryFromFile runs only when the local path has a
      // folder part.
      if (UtilFile.getDirectoryFromFile(strLocalPath) != null && UtilFile.makeDirectoryFromFile(strLocalPath) < 0) {
         _strResponse = "remoteCopyFrom: Cannot create local folder for " + strLocalPath;
         return -3;
      }
      try {
         Channel channel = _session.openChannel("sftp");
         ChannelSftp channelSftp = (ChannelSftp)channel;
         channelSftp.connect();
         channelSftp.get(strRemotePath, strLocalPath);
         channelSftp.disconnect();
         _session.disconnect();
      }
      catch (SftpException ex) {
         _session.disconnect();
         _strResponse = "remoteCopyFrom: Exception: File " + strRemotePath + " -> " + strLocalPath
                                          + " IP=" + strHostIP
                                          + " Msg=" + ex.getMessage();
         return -10;
      }
      catch (Exception ex) {
         _session.disconnect();
         _strResponse = "remoteCopyFrom: Exception: File " + strRemotePath + " -> " + strLocalPath
                                          + " IP=" + strHostIP
                                          + " Msg=" + ex.getMessage();
         return -11;
      }
      // The reported size is taken from the local file after the download.
      long numBytes = UtilFile.getFileSize(strLocalPath);
      String strSize = UtilString.createSizeText(numBytes, 3);
      _strResponse = "remoteCopyFrom: File " + strRemotePath + " -> " + strLocalPath + " " + strSize + " IP=" + strHostIP;
      return retExit;
   }

   public int remoteCopyTo(String strRemotePath, String strLocalPath, String strUsr, String strPwd, String strHostIP) {
      // Uploads one file over SFTP with the same return codes as remoteCopyFrom.
      int retExit = 0;
      int retOpen = openSession( strUsr, strPwd, strHostIP);
      if (retOpen < 0) { return retOpen; }
      if (UtilFile.getDirectoryFromFile(strLocalPath) != null && UtilFile.makeDirectoryFromFile(strLocalPath) < 0) {
         _strResponse = "remoteCopyTo: Cannot create local folder for " + strLocalPath;
         return -3;
      }
      try {
         Channel channel = _session.openChannel("sftp");
         ChannelSftp channelSftp = (ChannelSftp)channel;
         channelSftp.connect();
         // Only the immediate parent folder is created; SFTP mkdir makes one level, so a missing
         // higher level makes put fail and the method returns -10.
         String strRemoteDir = UtilFile.getDirectoryFromFile(strRemotePath);
         if (strRemoteDir != null) {
            // create the remote target directory when missing
            try {
               // stat throws SftpException when the path does not exist, which serves as the
               // existence test.
               channelSftp.stat(strRemoteDir);
            } catch (SftpException exStat) {
               channelSftp.mkdir(strRemoteDir);
            }
         }
         channelSftp.put(strLocalPath, strRemotePath);
         channelSftp.disconnect();
         _session.disconnect();
      }
      catch (SftpException ex) {
         _session.disconnect();
         _strResponse = "remoteCopyTo: Exception: File " + strRemotePath + " -> " + strLocalPath
                                          + " IP=" + strHostIP
                                          + " Msg=" + ex.getMessage();
         return -10;
      }
      catch (Exception ex) {
         _session.disconnect();
         _strResponse = "remoteCopyTo: Exception: File " + strRemotePath + " -> " + strLocalPath
                                          + " IP=" + strHostIP
                                          + " Msg=" + ex.getMessage();
         return -11;
      }
      // The size in the message is that of the local source file.
      long numBytes = UtilFile.getFileSize(strLocalPath);
      String strSize = UtilString.createSizeText(numBytes, 3);
      _strResponse = "remoteCopyTo: File " + strRemotePath + " -> " + strLocalPath + " " + strSize + " IP=" + strHostIP;
      return retExit;
   }

   public String toString() {
      return "SSH Client Usr="
             + _strUsr
             + " pwd=****"
             + " HostIP=" + _strHostIP
             + "  "
             + _execList.size() + " Lines";
   }

   /**
    * Sends one echo request, with "-n" on Windows and "-c" elsewhere, and answers true only when
    * UtilMisc.execCmd returns 0; any exception gives false.
    */
   public static boolean checkIPviaPing(String strHostIP) {
      try {
         String strCmd  = "";
         String strOS = System.getProperty("os.name");
         if (strOS.startsWith("Windows")) {
            strCmd = "ping -n 1 " + strHostIP;
         } else {
            strCmd = "ping -c 1 " + strHostIP;
         }
         UtilMisc util = new UtilMisc();
         int retExit = util.execCmd(strCmd);
         if (retExit != 0) {
            return false;
         } else {
            return true;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Uploads a file over FTP into the folder "/" + strProd. The stored name is the extracted name,
    * "_", getNowPrefix() and the original extension, sent as binary. Returns 0, -2 if login is
    * refused, -3 if the reply after login is not a positive completion, -4 if the server refuses
    * the store, or -1 on any exception.
    */
   public static int fileUpload(String strFn, String strProd)
   {
      FTPClient ftp = new FTPClient();
      try {
         // Host and port come from the system properties pelvino.ftpHost and pelvino.ftpPort, each
         // with a built-in default (port 21).
         String strHost = System.getProperty("pelvino.ftpHost", "203.0.113.10");
         String strUsr = "upload@files.example";
         String strPwd = "FTP_PASSWORD_PLACEHOLDER";
         ftp.connect(strHost, Integer.getInteger("pelvino.ftpPort", 21));
         // A refused login still gets a logout before the disconnect.
         if (ftp.login(strUsr, strPwd) == false) {
            ftp.logout();
            ftp.disconnect();
            return -2;
         }
         // The reply code checked is the one from the login exchange.
         int reply = ftp.getReplyCode();
         if (FTPReply.isPositiveCompletion(reply) == false) {
            ftp.disconnect();
            return -3;
         }
         // Passive mode makes the client open the data connection to the server.
         ftp.enterLocalPassiveMode();
         ftp.setFileType(FTP.BINARY_FILE_TYPE);
         ftp.changeWorkingDirectory("/" + strProd);
         InputStream input = new FileInputStream(strFn);
         String strName = UtilFile.extractFileName(strFn);
         String strExt = UtilFile.extractFileExtension(strFn);
         // If extractFileName gives "Log" and the extension is "txt", the stored name is "Log_"
         // plus getNowPrefix() plus ".txt".
         strName += "_" + UtilFile.getNowPrefix() + "." + strExt;
         int ret = 0;
         // The finally block closes the local stream even when storeFile throws.
         try {
            if (ftp.storeFile(strName, input) == false) ret = -4;
         } finally {
            input.close();
         }
         ftp.logout();
         ftp.disconnect();
         return ret;
      } catch (Exception ex) {
         ex.printStackTrace();
         if (ftp.isConnected()) {
            try {
               ftp.disconnect();
            } catch (Exception exDisc) {
               exDisc.printStackTrace();
            }
         }
         return -1;
      }
   }

   /**
    * Manual run: uploads one file into the ODWS folder and pings two addresses, ignoring every
    * result.
    */
   public static void main(String argv[]) {
      String strFn = "C:/Database/ODWS/Log.txt";
      fileUpload(strFn, "ODWS");

      checkIPviaPing("10.10.12.16");
      checkIPviaPing("10.10.12.5");
   }

}
