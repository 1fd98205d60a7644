package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.ellevel.model.Wifi;
import com.ellevel.utils.RootUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;

/**
 * Works on a copy of the device's supplicant config in the app storage directory. applyConfig must
 * run first: it picks the active system file and makes the copy that getNetworkCount, getNetworks,
 * addNetworks and deleteConfig use.
 */
public class WpaSupplicantConfig implements WifiConfigStore {

    private static final String WPA_SUPPLICANT_MISC_PATH = "/data/misc/wifi/wpa_supplicant.conf";
    private static final String BCM_CONFIG_PATH = "/data/wifi/bcm_supp.conf";
    private static final String WPA_MISC_PATH = "/data/misc/wifi/wpa.conf";
    private static final String ETC_WPA_SUPPLICANT_PATH = "/etc/wifi/wpa_supplicant.conf";
    private static final String SYSTEM_ETC_WPA_SUPPLICANT_PATH = "/system/etc/wifi/wpa_supplicant.conf";
    private static final String WPA_SUPPLICANT_FILE_NAME = "wpa_supplicant.conf";
    private static final String BCM_CONFIG_FILE_NAME = "bcm_supp.conf";
    private static final String WPA_CONFIG_FILE_NAME = "wpa.conf";
    private static final String CTRL_INTERFACE = "ctrl_interface";
    private static final String UPDATE_CONFIG = "update_config";

    private Context context;
    private boolean replaceExisting;

    // Default path
    private static String activePath = WPA_SUPPLICANT_MISC_PATH;
    /**
     * Both are static, so every instance shares the file chosen by the most recent applyConfig
     * call on any instance.
     */
    private static String activeName = WPA_SUPPLICANT_FILE_NAME;
    private String errorMessage;
    String pendingPath = null;
    String lastPath = null;

    public WpaSupplicantConfig(Context context) {
        this.context = context;
    }

    public WpaSupplicantConfig(Context context, boolean replaceExisting) {
        this(context);
        this.replaceExisting = replaceExisting;
    }

    @Override
    public boolean applyConfig() {
        boolean configFileExist = false;
        // Resetting to the default makes every call probe in the same order: wpa_supplicant.conf,
        // then bcm_supp.conf, then wpa.conf. The first candidate whose copy appears becomes
        // active.
        activePath = WPA_SUPPLICANT_MISC_PATH;
        activeName = WPA_SUPPLICANT_FILE_NAME;
        // This pause makes every call take at least one second before any copy starts.
        SystemClock.sleep(1000);
        String backupConfigPath = BackupFileUtils.getStorageDirectory(context) + activeName;
        // The old copy is removed first, so waitForFile can only succeed on a file this copy
        // produced.
        if (BackupFileUtils.fileExists(backupConfigPath)) {
            BackupFileUtils.deleteFile(backupConfigPath);
        }
        copyActiveTo(backupConfigPath);
        // Whether the copy appeared, not whether the system file exists, decides if this candidate
        // is used.
        configFileExist = BackupFileUtils.waitForFile(backupConfigPath, 1000);

        if (!configFileExist) {
            activePath = BCM_CONFIG_PATH;
            activeName = BCM_CONFIG_FILE_NAME;
            backupConfigPath = BackupFileUtils.getStorageDirectory(context) + activeName;
            if (BackupFileUtils.fileExists(backupConfigPath)) {
                BackupFileUtils.deleteFile(backupConfigPath);
            }
            copyActiveTo(backupConfigPath);
            configFileExist = BackupFileUtils.waitForFile(backupConfigPath, 1000);
        }

        if (!configFileExist) {
            activePath = WPA_MISC_PATH;
            activeName = WPA_CONFIG_FILE_NAME;
            backupConfigPath = BackupFileUtils.getStorageDirectory(context) + activeName;
            if (BackupFileUtils.fileExists(backupConfigPath)) {
                BackupFileUtils.deleteFile(backupConfigPath);
            }
            copyActiveTo(backupConfigPath);
            configFileExist = BackupFileUtils.waitForFile(backupConfigPath, 1000);
        }

        // When all three candidates fail, activePath and activeName stay on the wpa.conf entries.
        if (!configFileExist) {
            BackupFileUtils.writeLog("WIFI configuration not found");
            errorMessage = "wifi_config_not_found";
        }
        return configFileExist;
    }

    @Override
    public int getNetworkCount() {
        String supplicantFileToBackup = BackupFileUtils.getStorageDirectory(context) + activeName;
        // A missing copy, or one with only blank lines, counts as zero networks and records
        // "wifi_file_not_exist".
        if (!BackupFileUtils.fileHasNonEmptyLine(supplicantFileToBackup)) {
            errorMessage = "wifi_file_not_exist";
            return 0;
        }
        return parseNetworks(supplicantFileToBackup).size();
    }

    @Override
    public List<Wifi> getNetworks() {
        String supplicantFileToBackup = BackupFileUtils.getStorageDirectory(context) + activeName;
        if (!BackupFileUtils.fileHasNonEmptyLine(supplicantFileToBackup)) {
            errorMessage = "wifi_file_not_exist";
            return Collections.emptyList();
        }
        return parseNetworks(supplicantFileToBackup);
    }


    @Override
    public int addNetworks(List<Wifi> networks) {
        String supplicantFileToBackup = BackupFileUtils.getStorageDirectory(context) + activeName;
        if (!BackupFileUtils.fileHasNonEmptyLine(supplicantFileToBackup)) {
            errorMessage = "wifi_file_not_exist";
            return 0;
        }
        int addedNetworkCount = 0;
        boolean syncConfig = false;
        // Header and networks are both read before the copy is deleted, because the file is
        // rebuilt from these two lists.
        ArrayList<String> configLines = readHeaderLines(supplicantFileToBackup);
        ArrayList<Wifi> existingNetworks = parseNetworks(supplicantFileToBackup);

        // add the networks
        BackupFileUtils.deleteFile(supplicantFileToBackup);
        // Matching uses Wifi equality. With replaceExisting, the old entry is removed and
        // the new one is appended; otherwise duplicates are skipped and not counted. Example:
        // existing [A,B], incoming [B2,C] with B2 equal to B gives [A,B2,C] and 2 when replacing,
        // or [A,B,C] and 1 when not.
        for (Wifi network : networks) {
            if (existingNetworks.contains(network)) {
                if (replaceExisting) {
                    existingNetworks.remove(network);
                } else {
                    continue;
                }
            }
            existingNetworks.add(network);
            addedNetworkCount++;
            syncConfig = true;
        }
        // With nothing added, neither file is written, and the storage copy deleted above is not
        // recreated.
        if (syncConfig) {
            if (!writeConfig(configLines, existingNetworks, supplicantFileToBackup)) {
                return 0;
            }
            // keep a copy of the current system file
            RootUtils.cpAsRootExtra(activePath, activePath + ".bkp", true, "a");
            // The system file is overwritten only after its previous content has been copied to
            // activePath plus ".bkp".
            RootUtils.cpAsRoot(supplicantFileToBackup, activePath, true);
            // wait for the file copy to finish
            SystemClock.sleep(1000);
            // now set correct rights
            RootUtils.runCmdAsRoot("chmod 660 " + activePath, true);
        }
        return addedNetworkCount;
    }

    @Override
    public void deleteConfig() {
        // Removes only the storage copy; the system file is not touched.
        BackupFileUtils.deleteFile(BackupFileUtils.getStorageDirectory(context) + activeName);
    }

    /**
     * Use the shell to copy the active wpa_supplicant file to the given path.
     *
     * @param destinationPath the destination path in the storage directory.
     */
    private void copyActiveTo(String destinationPath) {
        RootUtils.cpAsRoot(activePath, destinationPath, true);
    }

    /**
     * Reads in the first half of the config file, up to the first line containing "network".
     *
     * @param filePath A {@link String} for the Wifi configuration file path.
     * @return A non-null {@link ArrayList} with the non-network lines, an empty array is file not
     * found or first part is empty.
     */
    private ArrayList<String> readHeaderLines(String filePath) {
        ArrayList<String> headerLines = new ArrayList<String>();
        Scanner sc = null;
        try {
            sc = new Scanner(new File(filePath));
            String line = "";
            while (sc.hasNextLine()) {
                line = sc.nextLine();
                // The header ends at the first line containing "network" anywhere in it, and that
                // line is not kept.
                if (line.contains("network")) {
                    break;
                }
                headerLines.add(line);
            }
            // line holds the last line read: the "network" line if one was found, which adds a
            // blank separator before the blocks. If no such line exists, a separator is added only
            // when the file's last line is not empty.
            if (StringUtils.isNotEmpty(line)) {
                headerLines.add("");
            }
        } catch (FileNotFoundException e) {
            Log.e("ElleVel", e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        } finally {
            if (sc != null) {
                sc.close();
            }
        }
        return headerLines;
    }

    /**
     * Parse a wpa_supplicant.conf file
     *
     * @param filePath A {@link String} for the Wifi configuration file path.
     * @return A non-null {@link ArrayList<Wifi>} with the networks configurations.
     */
    private ArrayList<Wifi> parseNetworks(String filePath) {
        ArrayList<Wifi> networkConfigurations = new ArrayList<Wifi>();
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(new File(filePath)));
            networkConfigurations = parseStream(bufferedInputStream);
        } catch (FileNotFoundException e) {
            Log.e("ElleVel", e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    Log.e("ElleVel", e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                }
            }
        }
        return networkConfigurations;
    }

    /**
     * Parses the network blocks of a wpa_supplicant configuration.
     *
     * @param inputStream the configuration content
     * @return the parsed networks
     */
    public static ArrayList<Wifi> parseStream(InputStream inputStream) {
        ArrayList<Wifi> ssidSettingsArray = new ArrayList<Wifi>();
        Scanner sc = null;
        Wifi currentSsidSettings = null;
        try {
            sc = new Scanner(inputStream);

            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                // Block starts and ssid lines must begin the trimmed line; other keys match by
                // substring, and the first test that matches wins. A line starting with
                // "network=" starts a new block.
                if (line.trim().startsWith("network=")) {
                    currentSsidSettings = new Wifi();
                } else if (line.trim().startsWith("ssid=") && !line.contains("bssid=")) {
                    currentSsidSettings.setSsid(valueAfterEquals(line));
                } else if (line.contains("psk=")) {
                    currentSsidSettings.setPsk(valueAfterEquals(line));
                } else if (line.contains("key_mgmt=")) {
                    currentSsidSettings.setKey_mgmt(valueAfterEquals(line));
                } else if (line.contains("priority=")) {
                    currentSsidSettings.setPriority(valueAfterEquals(line));
                } else if (line.contains("}")) {
                    // A block is kept only when a line containing "}" is reached, so a block that
                    // is never closed is dropped.
                    ssidSettingsArray.add(currentSsidSettings);
                }
            }
        } finally {
            if (sc != null) {
                sc.close();
            }
        }
        return ssidSettingsArray;
    }

    /**
     * Writes the header lines followed by every network configuration to the given file.
     * Errors are logged.
     *
     * @param configLines the header lines of the configuration.
     * @param networks A non-null {@link ArrayList<Wifi>} with the networks configurations.
     * @param filePath A {@link String} for the Wifi configuration file path.
     * @return true if the whole file was written.
     */

    private static boolean writeConfig(ArrayList<String> configLines, ArrayList<Wifi> networks,
                                       String filePath) {
        BufferedOutputStream bufferedOutputStream = null;
        boolean written = false;
        try {
            // FileOutputStream truncates an existing file, so the result holds only what is
            // written below.
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(filePath));
            // Write the header lines
            for (String header : configLines) {
                // Null header entries are skipped, and each written header gets a trailing
                // newline.
                if (header != null) {
                    bufferedOutputStream.write(header.getBytes());
                    bufferedOutputStream.write("\n".getBytes());
                }
            }
            // Write every network configuration
            for (Wifi network : networks) {
                network.printToStream(bufferedOutputStream);
            }
            written = true;
        } catch (FileNotFoundException e) {
            Log.e("ElleVel", e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            BackupFileUtils.writeLog(e.getMessage());
        } finally {
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    written = false;
                    Log.e("ElleVel", e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                }
            }
        }
        return written;
    }

    /**
     * @param line A wpa_supplicant.conf line
     * @return The Value after the = in a Line
     */
    private static String valueAfterEquals(String line) {
        String result = "";
        if (StringUtils.isNotEmpty(line) && line.contains("=")) {
            // Everything after the first '=' is kept, including quotes and any later '='. Example:
            // psk="a=b" gives "a=b" with its quotes.
            result = line.substring(line.indexOf("=") + 1);
        }
        return result;
    }

    /**
     * Backup an existing file
     *
     * @param originalFilePath file to be backuped
     * @return true if the file was copied to the backup
     */
    private static boolean backupFile(String originalFilePath) {
        File origFile = new File(originalFilePath);
        // existing config file ?
        if (origFile.exists()) {
            // The timestamp is appended to the full path, for example "/x/wpa.conf" becomes
            // "/x/wpa.conf_yyyy_MM_dd_HH_mm_ss". Two backups within the same second share one
            // name.
            File backupFile = new File(timestampedName(originalFilePath));
            try {
                backupFile.createNewFile();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
            if (backupFile.exists()) {
                // copyFile deletes its source after a successful copy, so when this returns true
                // the file at originalFilePath no longer exists.
                return copyFile(origFile, backupFile);
            }
        }
        return false;
    }

    /**
     * Timestamp to be used as suffix
     *
     * @param prefix the filename to be prefixed
     * @return the filename with timestamp
     */
    private static String timestampedName(String prefix) {
        Date date = new Date();
        // the format of your date
        SimpleDateFormat sdf = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss");
        String timestamp = sdf.format(date);
        return prefix + timestamp;
    }

    /**
     * Perform a filecopy and delete the source afterwards
     *
     * @param src  the src file
     * @param dest the destination
     * @return if the copy succeeds or not
     */
    public static boolean copyFile(File src, File dest) {
        BufferedInputStream reader = null;
        BufferedOutputStream writer = null;
        byte[] buffer = new byte[1024];
        int bytes_read;
        try {
            reader = new BufferedInputStream(new FileInputStream(src));
            // false truncates an existing destination instead of appending to it.
            writer = new BufferedOutputStream(new FileOutputStream(dest, false));
            do {
                // read bytes
                bytes_read = reader.read(buffer);
                // write if not at the end of the file
                if (bytes_read != -1) {
                    writer.write(buffer, 0, bytes_read);
                }
            } while (bytes_read != -1);
        } catch (IOException ex) {
            Log.e("ElleVel", ex.getMessage(), ex);
            BackupFileUtils.writeLog(ex.getMessage());
            return false;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ex) {
                Log.e("ElleVel", ex.getMessage(), ex);
                BackupFileUtils.writeLog(ex.getMessage());
                return false;
            }
        }
        // The source is deleted only after both streams have closed without error; any failure
        // returns false before this point.
        src.delete();
        return true;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
