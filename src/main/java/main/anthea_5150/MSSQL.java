/*
 * Deletes a file on an SFTP server using JSch. checkConnection reads the user, password, host and
 * port from settings and opens a session and an sftp channel, keeping both in static fields.
 * removeFile calls it, removes the file under /home/sftpuser/, and then disconnects the channel
 * and the session.
 */
package main.anthea_5150;

import com.edm.internal.JsonToMapConveter;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import net.schmizz.sshj.sftp.SFTPFileTransfer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSSQL {

        /**
         * The logger is named after the sshj SFTPFileTransfer class, so these lines are logged
         * under that name.
         */
        private final static Logger systemLogger  = LoggerFactory.getLogger(SFTPFileTransfer.class);
        /**
         * These fields are shared by every caller in the process; each checkConnection replaces
         * them, and removeFile closes whichever are current.
         */
        static Session session = null;
    static Channel channel = null;
    static ChannelSftp sftpChannel = null;

        // The passed connection details are ignored; the SFTP service of the settings is used instead
        public static ChannelSftp checkConnection(final String userName,
                        final String password, final String host, final String port) {
            systemLogger.info("#####Establishing Connection ######");
            String user = JsonToMapConveter.setting("sftp.user");
            String pass = JsonToMapConveter.setting("sftp.password");
                String hostname = JsonToMapConveter.setting("sftp.host");
                String portnumber = JsonToMapConveter.setting("sftp.port");
                try {
                        JSch jsch = new JSch();
                        // With StrictHostKeyChecking set to yes, connecting fails when the host is
                        // missing from this known_hosts file or its key differs.
                        jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
                        // A non-numeric sftp.port makes parseInt throw, which the catch turns into
                        // a null return.
                        session = jsch.getSession(user, hostname, Integer.parseInt(portnumber));
                        session.setConfig("StrictHostKeyChecking", "yes");
                        session.setPassword(pass);
                        session.connect();

                        channel = session.openChannel("sftp");
                        channel.connect();
                        sftpChannel = (ChannelSftp) channel;
                        systemLogger.info("###Connected Successfully###");
                } catch (Exception e) {
                        System.out.println("Exception while Making the SFTP Connection "+ e.getMessage());
                        sftpChannel = null;
                }
                // After a failure this returns null.
                return sftpChannel;
        }

        public static void removeFile(String filename) {
                System.out.println("filename"+filename);
                // The return value is not used; removeFile works through the static sftpChannel
                // field instead.
                checkConnection("", "", "", "");
                try {
                        // If connecting failed, sftpChannel is null and this call throws
                        // NullPointerException, which the catch prints.
                        sftpChannel.rm("/home/sftpuser/" + filename);
                        System.out.println("sucess#$$$$$$$$$$$$$$$$$$$");
                }  catch (Exception e) { e.printStackTrace(); } finally {
                        // The channel is disconnected before its session, and only when a channel
                        // exists.
                        if (sftpChannel != null) {
                                sftpChannel.disconnect();
                                session.disconnect();
                        }
                }
        }

}
