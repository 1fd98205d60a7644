package unnamed;

/**
 * Checks, before a clone backup starts, that the receiving phone's clone server answers at the
 * address the user typed: a full log-in, then the connection is closed again (the backup opens
 * its own).
 */
public class CloneFtpClient {

    public boolean connect(String host) {
        FtpClient client = new FtpClient();
        boolean connected = client.connect(host);
        client.disconnect();
        return connected;
    }
}
