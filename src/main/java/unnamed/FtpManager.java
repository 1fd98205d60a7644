package unnamed;

import android.app.Service;
import android.content.Context;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The receiving side of a clone: a small FTP server (Apache FtpServer) that the sending phone
 * uploads its backup to. It announces its events to CloneService and CloneActivity as
 * ACTION_CLONE_PROGRESS broadcasts: kind 0 when the sender connects, 10 when a file starts
 * arriving, 11 (with the file name) when a file has arrived.
 * The port is read from the system property "ellevel.clone.ftpPort" (default 2121); the server
 * listens on this device's address (NetworkUtils.getIpAddress).
 */
public class FtpManager {

    public static final String PORT_PROPERTY = "ellevel.clone.ftpPort";
    static final int DEFAULT_PORT = 2121;
    static final String USER = "anonymous";
    static final String PASSWORD = "clone@ellevel";

    private static FtpManager instance;

    private Context context;
    private FtpServer server;
    private File remoteDirectory;

    public static synchronized FtpManager getInstance() {
        if (instance == null) {
            instance = new FtpManager();
        }
        return instance;
    }

    public static int getPort() {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    /**
     * Starts the server for the given clone service (a running one is stopped first).
     */
    public synchronized void attachService(Service service) {
        stopServer();
        context = service.getApplicationContext();
        remoteDirectory = new File(context.getCacheDir(), "clone_ftp");
        remoteDirectory.mkdirs();
        try {
            FtpServerFactory serverFactory = new FtpServerFactory();

            ListenerFactory listenerFactory = new ListenerFactory();
            listenerFactory.setPort(getPort());
            listenerFactory.setServerAddress(NetworkUtils.getIpAddress(context));
            listenerFactory.setDataConnectionConfiguration(
                    new DataConnectionConfigurationFactory().createDataConnectionConfiguration());
            serverFactory.addListener("default", listenerFactory.createListener());

            UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
            BaseUser user = new BaseUser();
            user.setName(USER);
            user.setHomeDirectory(remoteDirectory.getAbsolutePath());
            List<Authority> authorities = new ArrayList<Authority>();
            authorities.add(new WritePermission());
            user.setAuthorities(authorities);
            userManager.save(user);
            serverFactory.setUserManager(userManager);

            Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
            ftplets.put("clone", new CloneFtplet());
            serverFactory.setFtplets(ftplets);

            server = serverFactory.createServer();
            server.start();
            BackupFileUtils.writeLog("FtpManager listening on port " + getPort());
        } catch (FtpException e) {
            BackupFileUtils.logException(e);
            server = null;
        }
    }

    /**
     * The folder the received files are written to.
     */
    public String getRemoteDirectory() {
        return remoteDirectory == null ? "" : remoteDirectory.getAbsolutePath();
    }

    /**
     * The backup has arrived: the server is closed (off the caller's thread, which may be the
     * one delivering the server's own events).
     */
    public synchronized void finishTransfer() {
        final FtpServer finished = server;
        server = null;
        if (finished != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    finished.stop();
                }
            }).start();
        }
    }

    private synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private void sendEvent(byte kind, String fileName) {
        Context target = context;
        if (target != null) {
            target.sendBroadcast(BackupFileUtils.buildCloneEvent(true, kind, -1, -1, fileName));
        }
    }

    private class CloneFtplet extends DefaultFtplet {

        @Override
        public FtpletResult onConnect(FtpSession session) throws FtpException, IOException {
            sendEvent((byte) 0, "");
            return super.onConnect(session);
        }

        @Override
        public FtpletResult onLogin(FtpSession session, FtpRequest request) throws FtpException, IOException {
            // only the sending phone, which knows the clone password, may log in
            if (!PASSWORD.equals(request.getArgument())) {
                return FtpletResult.DISCONNECT;
            }
            return super.onLogin(session, request);
        }

        @Override
        public FtpletResult onUploadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
            sendEvent((byte) 10, new File(request.getArgument()).getName());
            return super.onUploadStart(session, request);
        }

        @Override
        public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException, IOException {
            // a file counts as arrived only when the server confirmed the whole transfer
            if ("STOR".equalsIgnoreCase(request.getCommand()) && reply.getCode() == FtpReply.REPLY_226_CLOSING_DATA_CONNECTION) {
                sendEvent((byte) 11, new File(request.getArgument()).getName());
            }
            return super.afterCommand(session, request, reply);
        }
    }
}
