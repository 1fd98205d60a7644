package unnamed;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.InputStream;

/**
 * The sending side of a clone: an FTP connection (commons-net) to the receiving phone's clone
 * server (FtpManager), logged in and set to binary, passive transfers.
 */
public class FtpClient {

    private static final int TIMEOUT = 15000;

    private final FTPClient ftp = new FTPClient();

    public boolean connect(String host) {
        disconnect();
        try {
            ftp.setConnectTimeout(TIMEOUT);
            ftp.setDefaultTimeout(TIMEOUT);
            ftp.connect(host, FtpManager.getPort());
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())
                    || !ftp.login(FtpManager.USER, FtpManager.PASSWORD)) {
                BackupFileUtils.writeLog("FtpClient refused by " + host + ": " + ftp.getReplyString());
                disconnect();
                return false;
            }
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();
            return true;
        } catch (IOException e) {
            BackupFileUtils.logException(e);
            disconnect();
            return false;
        }
    }

    public boolean isConnected() {
        return ftp.isConnected();
    }

    /**
     * Stores the stream under the given name in the server's folder.
     */
    public boolean storeFile(String remoteName, InputStream in) throws IOException {
        return ftp.storeFile(remoteName, in);
    }

    public void disconnect() {
        if (ftp.isConnected()) {
            try {
                ftp.logout();
            } catch (IOException e) {
                // the server may already have closed the session
            }
            try {
                ftp.disconnect();
            } catch (IOException e) {
                BackupFileUtils.logException(e);
            }
        }
    }
}
