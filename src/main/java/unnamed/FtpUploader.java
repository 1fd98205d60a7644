/*
 * Uploads one local file through an FtpClient that is already connected, storing it under its bare
 * file name. The outcome and any IOException are written to the BackupFileUtils log. Once the
 * input stream has been opened, the finally block closes it.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sends one local file over a connected FtpClient, under its own file name.
 */
public class FtpUploader {

    private final FtpClient client;

    public FtpUploader(FtpClient client) {
        this.client = client;
    }

    /**
     * Returns false without contacting the server when the path is missing, names a directory, or
     * the client is disconnected. Otherwise it returns storeFile's own result, and a path such as
     * /a/b/x.zip is stored as x.zip.
     */
    public boolean upload(String filePath) {
        File file = new File(filePath);
        if (!file.isFile() || !client.isConnected()) {
            BackupFileUtils.writeLog("FtpUploader cannot send " + filePath);
            return false;
        }
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            boolean stored = client.storeFile(file.getName(), in);
            BackupFileUtils.writeLog("FtpUploader " + file.getName() + ": " + stored);
            return stored;
        } catch (IOException e) {
            BackupFileUtils.logException(e);
            return false;
        } finally {
            // The stream stays null when FileInputStream could not be opened, so there is nothing
            // to close in that case.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }
}
