/*
 * Backs up and restores the Wi-Fi network blocks of a wpa_supplicant-style config file on a rooted
 * Android device. init must run first: it opens a root shell and copies the first config that can
 * be pulled into the app cache directory, trying the main supplicant path, then bcm_supp.conf,
 * then wpa.conf. In replace mode it also queues an ls -l to record the device file's owner. get
 * and getAmount parse that cached copy. pushWifis merges new networks into it, rewrites it and
 * copies it back over the device file, keeping a .bkp copy first. The active path and name are
 * static, so every instance sees the choice made by the latest init.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.ellevel.R;
import com.ellevel.dao.WifiDAO;
import com.ellevel.model.Wifi;
import com.ellevel.utils.RootUtils;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.containers.Permissions;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Shell;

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
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;

public class WifiConfigBackup implements WifiDAO {

    /**
     * Primary location, polled by init up to ten times before the fallbacks are tried.
     */
    private static final String miscWifiSupplicantPath = "/data/misc/wifi/wpa_supplicant.conf";
    private static final String bcmSupplicantPath = "/data/wifi/bcm_supp.conf";
    private static final String miscWifiWpaPath = "/data/misc/wifi/wpa.conf";
    private static final String etcWifiSupplicantPath = "/etc/wifi/wpa_supplicant.conf";
    private static final String systemWifiSupplicantPath = "/system/etc/wifi/wpa_supplicant.conf";

    /**
     * Names for the local cached copy, paired with the device path that init selects.
     */
    private static final String supplicantFileName = "wpa_supplicant.conf";
    private static final String bcmSupplicantFileName = "bcm_supp.conf";
    private static final String wpaFileName = "wpa.conf";
    private static final String ctrlInterfaceKey = "ctrl_interface";
    private static final String updateConfigKey = "update_config";

    /**
     * Static and package-visible, so every instance shares the device path chosen by the most
     * recent init.
     */
    static String activeConfigPath = miscWifiSupplicantPath;
    private static String activeConfigName = supplicantFileName;
    /**
     * False for the one-argument constructor, which makes init reject a pulled file with no header
     * lines. True for the two-argument constructor, which makes init record the device file's
     * permissions and owner instead.
     */
    private boolean inspectOnly;
    /**
     * When true, pushWifis replaces a matching existing network instead of skipping it.
     */
    private boolean replaceExisting;
    /**
     * Root shell opened by init. It stays null if RootTools.getShell fails, and then the owner
     * lookup is not queued.
     */
    Shell shellSession;
    /**
     * Read by pushWifis, which waits up to five seconds for it to become true before returning.
     */
    boolean finished = false;
    /**
     * Recorded in inspect mode: fileStat directly by init, owner later by OwnerLookupCommand when
     * its ls -l completes. pushWifis uses owner for chown.
     */
    Permissions fileStat;
    StringPair owner;
    /**
     * The context in which this instance of the backup service is currently running in.
     */
    private Context context;
	/**
	 * Returned by getErrors. It holds either a status key such as wifi_config_not_found or a
	 * message passed to setErrors.
	 */
	private String statusMessage;
	
    public WifiConfigBackup(final Context context) {
        this.context = context;
        this.inspectOnly = false;
    }

    /**
     * Restore constructor: it enables the owner lookup in init and sets whether matching networks
     * are replaced.
     */
    public WifiConfigBackup(final Context context, final boolean replaceExisting) {
        this(context);
        this.replaceExisting = replaceExisting;
        this.inspectOnly = true;
    }

    @Override
    public boolean init() {
        // Clears any stale copy so that a failed pull cannot leave old data for get or pushWifis.
        String localFilePath = BackupFileUtils.getCacheDirectory(context) + activeConfigName;
        if (BackupFileUtils.fileExists(localFilePath)) {
            BackupFileUtils.deleteFile(localFilePath);
        }

        boolean configPulled = false;
        boolean fileExists = false;
        int attempts = 0;

        // Without this reset, a fallback file chosen by an earlier init would persist into this
        // one.
        activeConfigPath = miscWifiSupplicantPath;
        activeConfigName = supplicantFileName;
        
        try {
			// Errors are only logged here; a null shell later causes the owner lookup to be
			// skipped.
			shellSession = RootTools.getShell(true);
		} catch (IOException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		} catch (TimeoutException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		} catch (RootDeniedException e) {
			Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
		}

        // Polls for the primary file for up to ten one-second rounds. Once the file exists, the
        // loop pulls it once and exits whether or not the pull worked. If the file is missing
        // throughout, the loop runs 10 times with about 10 s of sleep and configPulled stays
        // false.
        while (!fileExists) {
            fileExists = RootTools.exists(miscWifiSupplicantPath);
            if (fileExists) {
                if (BackupFileUtils.fileExists(localFilePath)) {
                    BackupFileUtils.deleteFile(localFilePath);
                }

                configPulled = pullConfig(localFilePath);

                // In backup mode, waits a second and rejects the copy if readHeaderLines returns
                // nothing, which happens only for an empty or unopenable file; the fallbacks are
                // then tried.
                if (configPulled && !inspectOnly) {
                    SystemClock.sleep(1000);
                    ArrayList<String> fileHeaderComments = readHeaderLines(localFilePath);
                    if(fileHeaderComments == null || fileHeaderComments.size() == 0) {
                    	configPulled = false;
                    }
                }
            } else {
                SystemClock.sleep(1000);
            }

            // attempts is incremented after each round, so the tenth failed probe ends the loop.
            attempts++;
            if (fileExists || attempts >= 10) {
                break;
            }
        }

        // check other file type: BCM
        if (!configPulled) {
            // Unlike the primary path, success here comes from BackupFileUtils.waitForFile on the
            // local copy, not from the return value of pullConfig.
            if (RootTools.exists(bcmSupplicantPath)) {
                activeConfigPath = bcmSupplicantPath;
                activeConfigName = bcmSupplicantFileName;
                localFilePath = BackupFileUtils.getCacheDirectory(context) + activeConfigName;

                if (BackupFileUtils.fileExists(localFilePath)) {
                    BackupFileUtils.deleteFile(localFilePath);
                }
                pullConfig(localFilePath);
                configPulled = BackupFileUtils.waitForFile(localFilePath, 1000);
                if(configPulled) {
                    // Only the single local file is chmodded here, whereas pullConfig's fallback
                    // chmods its whole parent directory.
                    RootUtils.runCmdAsRoot("chmod 666 " + localFilePath, true);
                    if (!inspectOnly) {
                        SystemClock.sleep(1000);
                        ArrayList<String> fileHeaderComments = readHeaderLines(localFilePath);
                        if(fileHeaderComments == null || fileHeaderComments.size() == 0) {
                        	configPulled = false;
                        }
                    }
                }
            }
        }

        // check other file type: WPA
        if (!configPulled) {
            // Same steps as the bcm fallback, tried only when both earlier sources failed.
            if (RootTools.exists(miscWifiWpaPath)) {
                activeConfigPath = miscWifiWpaPath;
                activeConfigName = wpaFileName;
                localFilePath = BackupFileUtils.getCacheDirectory(context) + activeConfigName;

                if (BackupFileUtils.fileExists(localFilePath)) {
                    BackupFileUtils.deleteFile(localFilePath);
                }
                pullConfig(localFilePath);
                configPulled = BackupFileUtils.waitForFile(localFilePath, 1000);
                if(configPulled) {
                    RootUtils.runCmdAsRoot("chmod 666 " + localFilePath, true);
                    if (!inspectOnly) {
                        SystemClock.sleep(1000);
                        ArrayList<String> fileHeaderComments = readHeaderLines(localFilePath);
                        if(fileHeaderComments == null || fileHeaderComments.size() == 0) {
                        	configPulled = false;
                        }
                    }
                }
            }
        }

        // activeConfigPath now holds the last candidate that existed, or the primary path if none
        // did.
        if (!configPulled) {
        	BackupFileUtils.writeLog("WIFI configuration not found");
            statusMessage = "wifi_config_not_found";
        }

        // Runs even when nothing was pulled. The ls -l is queued on the shell and completes
        // asynchronously, so owner may still be null when init returns.
        if (inspectOnly) {
            fileStat = RootTools.getFilePermissionsSymlinks(activeConfigPath);
            try {
                OwnerLookupCommand cmd = new OwnerLookupCommand(this, 0, "ls -l " + activeConfigPath);
                // Without an open root shell the lookup is skipped and the status is set to the
                // root-access string resource.
                if (shellSession != null && !shellSession.isClosed()) {
                	shellSession.add(cmd);
                } else {
                	setErrors(context.getResources().getString(R.string.rootShellAccessProblem));
                }
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            } catch (IllegalStateException e) {
                Log.e("ElleVel", e.getMessage(), e);
                BackupFileUtils.writeLog(e.getMessage());
            }
        }

        return configPulled;
    }

    /**
     * Extracts owner and group from the first line of ls -l output, and returns an empty pair,
     * never null, when there is no usable line. The link-count column is optional: for "-rw-rw----
     * system wifi 1234 ..." parts[1] is alphabetic, so user=system and group=wifi; for "-rw-rw----
     * 1 system wifi ..." parts[1] is "1", so indexes 2 and 3 give the same result.
     */
    StringPair parseFileOwner(final List<String> fileListResult) {
        StringPair stringPair = new StringPair();

        if (fileListResult.size() > 0) {
            String strFile = fileListResult.get(0);
            BackupFileUtils.writeLog(strFile);
            if (StringUtils.isNotEmpty(strFile)) {
                // Splitting on runs of spaces keeps padded columns from producing empty tokens
                // between fields.
                String[] parts = strFile.split("[ ]+");
                if (parts != null && parts.length > 2) {
                    int userIndex = 2;
                    int groupIndex = 3;

                    if (StringUtils.isNotEmpty(parts[1]) && StringUtils.isAlpha(parts[1])) {
                        userIndex = 1;
                        groupIndex = 2;
                    }

                    if (StringUtils.isNotEmpty(parts[userIndex])) {
                        stringPair.setFirst(parts[userIndex].trim());
                    }
                    if (StringUtils.isNotEmpty(parts[groupIndex])) {
                        stringPair.setSecond(parts[groupIndex].trim());
                    }
                }
            }
        }
        return stringPair;
    }

    /**
     * Turns one rwx triplet into its octal digit by the presence of each letter, in any position.
     * "rw-" gives 4+2 = 6, "r-x" gives 5, and null or "---" gives 0.
     */
    String toOctalPermissions(final String permissions) {
        Integer sum = 0;

        if (StringUtils.contains(permissions, "r")) {
            sum += 4;
        }
        if (StringUtils.contains(permissions, "w")) {
            sum += 2;
        }
        if (StringUtils.contains(permissions, "x")) {
            sum += 1;
        }
        return sum.toString();
    }

    @Override
    public int getAmount() {
    	// Reads the cached copy made by init, and returns 0 with a status key when
    	// BackupFileUtils.fileHasNonEmptyLine rejects it.
    	String localFilePath = BackupFileUtils.getCacheDirectory(context) + activeConfigName;

        if (!BackupFileUtils.fileHasNonEmptyLine(localFilePath)) {
            statusMessage = "wifi_file_not_exist";
            return 0;
        }

        ArrayList<Wifi> networks = parseNetworks(localFilePath);
        // The whole file is parsed only to count blocks, and the count includes empty blocks,
        // which pushWifis later drops.
        return networks.size();
    }

    @Override
    public List<Wifi> get() {
    	// Same precondition as getAmount; the empty list returned on failure is immutable.
    	String localFilePath = BackupFileUtils.getCacheDirectory(context) + activeConfigName;

        if (!BackupFileUtils.fileHasNonEmptyLine(localFilePath)) {
            statusMessage = "wifi_file_not_exist";
            return Collections.emptyList();
        }

        return parseNetworks(localFilePath);
    }

    /**
     * Restore path: merges networks into the cached copy, rewrites it and pushes it over the
     * device file. The result counts networks added or replaced plus empty existing blocks
     * dropped. Example: existing [A, empty] and new [A, B] with replaceExisting false gives: empty
     * dropped (1), A skipped, B added (2), returns 2.
     */
    @Override
    public int pushWifis(final List<Wifi> networks) {
        String localFilePath = BackupFileUtils.getCacheDirectory(context) + activeConfigName;
        if(!BackupFileUtils.fileHasNonEmptyLine(localFilePath))
        {
            statusMessage = "wifi_file_not_exist";
            return 0;
        }

        // Both reads must happen before the delete below, which removes the only local copy of the
        // pulled file.
        ArrayList<String> fileHeaderComments = readHeaderLines(localFilePath);
        ArrayList<Wifi> existingNetworks = parseNetworks(localFilePath);

        BackupFileUtils.deleteFile(localFilePath);

        boolean networkAdded;
        int count = 0;
        ArrayList<Wifi> allNetworks = new ArrayList<Wifi>();
        // copy existing networks
        for (Wifi existingNetork : existingNetworks) {
    		// Empty existing blocks are left out of the rewrite but counted, so cleaning them up
    		// alone makes count positive.
    		if(!existingNetork.isEmpty()) {
    			allNetworks.add(existingNetork);
    		} else {
    			count++;
    		}
		}
        // add new networks
        for(Wifi newNetwork : networks) {
            // Empty incoming networks are never added and do not count.
            if(newNetwork.isEmpty()) {
                continue;
            }
            
            networkAdded = false;
            // Matching relies on Wifi.equals. In replace mode the old entry is removed and the new
            // one appended, so it moves to the end of the file.
            if(allNetworks.contains(newNetwork)) {
                if (replaceExisting) {
                	allNetworks.remove(newNetwork);
                	allNetworks.add(newNetwork);
                    networkAdded = true;
                }
            } else {
            	allNetworks.add(newNetwork);
                networkAdded = true;
            }
            if(networkAdded) {
                count++;
            }
        }

        // When nothing changed, neither the device file nor its .bkp copy is touched.
        if(count > 0) {
            // A failed rewrite returns 0 even though count was positive, and nothing is pushed.
            if (!writeConfig(fileHeaderComments, allNetworks, localFilePath)) {
                return 0;
            }
            // Keeps a .bkp sibling of the current device file before it is overwritten.
            RootUtils.cpAsRootExtra(activeConfigPath, activeConfigPath + ".bkp", true, "a");
            // The return value of pushConfig is ignored, and ownership is adjusted after a
            // one-second pause.
            pushConfig(localFilePath);
            SystemClock.sleep(1000);

            // Restores the owner and group recorded by init's ls -l. Without both, the file gets
            // mode 660 instead, and in that branch no listing is queued.
            if (owner != null && StringUtils.isNotEmpty(owner.getFirst()) && StringUtils.isNotEmpty(owner.getSecond())) {
                RootUtils.runCmdAsRoot("chown " + owner.getFirst() + ":" + owner.getSecond() + " " + activeConfigPath, true);
                SystemClock.sleep(1000);
                try {
                    ListingCommand cmd = new ListingCommand(this, 0, "ls -l " + activeConfigPath);
                    shellSession.add(cmd);
                } catch (IOException e) {
                    Log.e("ElleVel", e.getMessage(), e);
                    BackupFileUtils.writeLog(e.getMessage());
                }
            } else {
                RootUtils.runCmdAsRoot("chmod 660 " + activeConfigPath, true);
            }
        }

        // Waits while finished is false, for at most five one-second sleeps (attempts 0 to 4),
        // then returns regardless.
        int attempts = 0;
        while (!finished && attempts++ < 5) {
            SystemClock.sleep(1000);
        }

        return count;
    }

    @Override
    public void clean() {
        // Removes the copies in the storage and cache directories, then the whole cache directory.
        String localPath = BackupFileUtils.getStorageDirectory(context) + activeConfigName;
        BackupFileUtils.deleteFile(localPath);

        localPath = BackupFileUtils.getCacheDirectory(context) + activeConfigName;
        if (BackupFileUtils.fileExists(localPath)) {
            BackupFileUtils.deleteFile(localPath);
        }
        
        BackupFileUtils.deleteRecursively(BackupFileUtils.getCacheDirectory(context));
    }

    /**
     * Copies the device file to toLocation as root. If that fails and "Android/data" occurs after
     * the path's start, the same tail is retried under three other roots in order, and the first
     * success wins. For example, /storage/emulated/0/Android/data/pkg/cache/wpa_supplicant.conf
     * becomes /storage/emulated/legacy/Android/data/pkg/cache/wpa_supplicant.conf, then
     * /storage/sdcard0/..., then /data/media/0/....
     */
    private boolean pullConfig(final String toLocation) {
        boolean result = false;

        result = RootTools.copy(activeConfigPath, toLocation, "", false);

        if (result) {
            String parentPath = toLocation.substring(0, toLocation.lastIndexOf("/"));
            // Mode 666 lets the app read and later overwrite the copy without root.
            RootUtils.runCmdAsRoot("chmod -R 666 " + toLocation, true);
        } else {
            int idx = toLocation.indexOf("Android/data");
            if (idx > 0) {
                String androidDataPath = "/storage/emulated/legacy/" + toLocation.substring(idx);
                result = RootTools.copy(activeConfigPath, androidDataPath, "", false);

                if (!result) {
                    androidDataPath = "/storage/sdcard0/" + toLocation.substring(idx);
                    result = RootTools.copy(activeConfigPath, androidDataPath, "", false);
                }

                if (!result) {
                    androidDataPath = "/data/media/0/" + toLocation.substring(idx);
                    result = RootTools.copy(activeConfigPath, androidDataPath, "", false);
                }

                if (result) {
                    String parentPath = androidDataPath.substring(0, androidDataPath.lastIndexOf("/"));
                    // On the alternate-root path the whole parent directory is made 666
                    // recursively.
                    RootUtils.runCmdAsRoot("chmod -R 666 " + parentPath, true);
                }
            }
        }

        return result;
    }

    /**
     * Mirror of pullConfig: copies the local file over the device file, and when the direct copy
     * fails, tries the same alternate roots in the same order as sources.
     */
    private boolean pushConfig(final String fromLocation) {
        boolean result = false;
        
        result = RootTools.copy(fromLocation, activeConfigPath, "", false);

        if (!result) {
            int idx = fromLocation.indexOf("Android/data");
            if (idx > 0) {
                String androidDataPath = "/storage/emulated/legacy/" + fromLocation.substring(idx);
                result = RootTools.copy(androidDataPath, activeConfigPath, "", false);

                if (!result) {
                    androidDataPath = "/storage/sdcard0/" + fromLocation.substring(idx);
                    result = RootTools.copy(androidDataPath, activeConfigPath, "", false);
                }

                if (!result) {
                    androidDataPath = "/data/media/0/" + fromLocation.substring(idx);
                    result = RootTools.copy(androidDataPath, activeConfigPath, "", false);
                }
            }
        }

        return result;
    }
    
    /**
     * Returns every line before the first one containing "network" anywhere, plus a blank
     * separator when the last line read is non-empty. For example, "ctrl_interface=wlan0",
     * "update_config=1", "network={" yields those two lines and "". The list is empty only for an
     * empty or unopenable file.
     */
    private ArrayList<String> readHeaderLines(final String localFilePath) {
        ArrayList<String> fileHeaderComments = new ArrayList<String>();
        Scanner fileScanner = null;
        try {
        	String line = "";
            fileScanner = new Scanner(new File(localFilePath));
            while (fileScanner.hasNextLine()) {
                line = fileScanner.nextLine();
                if(!line.contains("network")) {
                	fileHeaderComments.add(line);
                } else {
                	break;
                }
            }
            if(StringUtils.isNotEmpty(line)) {
            	fileHeaderComments.add("");
            }
        } catch(FileNotFoundException e1) {
			Log.e("ElleVel", e1.getMessage(), e1);
			BackupFileUtils.writeLog(e1.getMessage());
		} finally {
            if (fileScanner != null) {
                fileScanner.close();
            }
        }
        return fileHeaderComments;
    }

    /**
     * Delegates to parseNetworkStream; a missing file is logged and yields an empty list.
     */
    private ArrayList<Wifi> parseNetworks(final String localFilePath) {
        ArrayList<Wifi> networks = new ArrayList<Wifi>();
        BufferedInputStream inStream = null;
        try {
            inStream = new BufferedInputStream(new FileInputStream(new File(localFilePath)));
            networks = parseNetworkStream(inStream);
        } catch (FileNotFoundException e) {
            Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    Log.e("ElleVel", e.getMessage(), e);
        			BackupFileUtils.writeLog(e.getMessage());
                }
            }
        }
        return networks;
    }

    /**
     * Line-based parser: a trimmed line starting with "network" opens a new Wifi, key lines fill
     * its fields, and any line containing "}" appends it to the result. Values are kept raw after
     * the first "=", so ssid="Home" is stored with its quotes.
     */
    public static ArrayList<Wifi> parseNetworkStream(final InputStream inStream) {
        ArrayList<Wifi> networks = new ArrayList<Wifi>();
        Wifi currentNetwork = null;
        Scanner fileScanner = null;

        try {

            String line = "";
            fileScanner = new Scanner(inStream);

            while (fileScanner.hasNextLine()) {

                line = fileScanner.nextLine();

                if (line.trim().startsWith("network")) {
                    currentNetwork = new Wifi();
                } else if (line.trim().startsWith("ssid=")) {
                    // ssid is matched on the trimmed line start, so scan_ssid= and bssid= lines,
                    // which also contain "ssid=", reach their own branches.
                    currentNetwork.setSsid(extractValue(line));
                } else if (line.contains("psk=")) {
                	currentNetwork.setPsk(extractValue(line));
                } else if (line.contains("key_mgmt=")) {
                	currentNetwork.setKey_mgmt(extractValue(line));
                } else if (line.contains("priority=")) {
                	currentNetwork.setPriority(extractValue(line));
                } else if (line.contains("scan_ssid=")) {
                	currentNetwork.setScanSsid(extractValue(line));
                } else if (line.contains("bssid=")) {
                	currentNetwork.setBssid(extractValue(line));
                } else if (line.contains("eap=")) {
                	currentNetwork.setEap(extractValue(line));
                } else if (line.contains("pin=")) {
                	currentNetwork.setPin(extractValue(line));
                } else if (line.contains("pcsc=")) {
                	currentNetwork.setPcsc(extractValue(line));
                } else if (line.contains("phase1=")) {
                	currentNetwork.setPhase1(extractValue(line));
                } else if (line.contains("phase2=")) {
                	currentNetwork.setPhase2(extractValue(line));
                } else if (line.contains("sim_num=")) {
                	currentNetwork.setSimNum(extractValue(line));
                } else if (line.contains("proactive_key_caching=")) {
                	currentNetwork.setProactiveKeyCaching(extractValue(line));
                } else if (line.contains("proto=")) {
                	currentNetwork.setProto(extractValue(line));
                } else if (line.contains("pairwise=")) {
                	currentNetwork.setPairwise(extractValue(line));
                } else if (line.contains("group=")) {
                	currentNetwork.setGroup(extractValue(line));
                } else if (line.contains("auth_alg=")) {
                	currentNetwork.setAuthAlg(extractValue(line));
                } else if (line.contains("wpa_ptk_rekey=")) {
                	currentNetwork.setWpaPtkRekey(extractValue(line));
                } else if (line.contains("anonymous_identity=")) {
                	// The else-if order matters here: anonymous_identity= is tested before
                	// identity=, which it contains, so it does not reach the identity setter.
                	currentNetwork.setAnonymousIdentity(extractValue(line));
                } else if (line.contains("password=")) {
                	currentNetwork.setPassword(extractValue(line));
                } else if (line.contains("identity=")) {
                	currentNetwork.setIdentity(extractValue(line));
                } else if (line.contains("wep_key0=")) {
                	currentNetwork.setWepKey0(extractValue(line));
                } else if (line.contains("wep_key1=")) {
                	currentNetwork.setWepKey1(extractValue(line));
                } else if (line.contains("wep_key2=")) {
                	currentNetwork.setWepKey2(extractValue(line));
                } else if (line.contains("wep_tx_keyidx=")) {
                	currentNetwork.setWepTxKeyIdx(extractValue(line));
                } else if (line.contains("frequency=")) {
                	currentNetwork.setFrequency(extractValue(line));
                } else if (line.contains("disabled=")) {
                    if (currentNetwork != null) {
                    	currentNetwork.setDisabled(extractValue(line));
                    }
                } else if (line.contains("}")) {
                    // Any line containing "}" closes the current block.
                    networks.add(currentNetwork);
                }
            }
        } finally {
            if (fileScanner != null) {
                fileScanner.close();
            }
        }

        return networks;
    }

    /**
     * Writes each non-null header line followed by a newline, then each non-null network via
     * Wifi.printToStream. It returns false if opening, writing or closing fails, in which case a
     * partial file may remain.
     */
    private static boolean writeConfig(final ArrayList<String> headerLines, final ArrayList<Wifi> networks,
            final String filePath) {

        BufferedOutputStream out = null;
        boolean written = true;
        try {
            out = new BufferedOutputStream(new FileOutputStream(filePath));

            for (String headerLine : headerLines) {
                if (headerLine != null) {
                    out.write(headerLine.getBytes());
                    out.write("\n".getBytes());
                }
            }

            for (Wifi network : networks) {
                if (network != null) {
                	network.printToStream(out);
                }
            }

        } catch (FileNotFoundException e1) {
            written = false;
            Log.e("ElleVel", e1.getMessage(), e1);
			BackupFileUtils.writeLog(e1.getMessage());
        } catch (IOException e) {
            written = false;
            Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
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
     * Returns everything after the first "=", untrimmed. For example, psk="a=b" gives "a=b" with
     * its quotes, and a line without "=" gives an empty string.
     */
    private static String extractValue(final String line) {
        if (StringUtils.isNotEmpty(line) && line.contains("=")) {
            return line.substring(line.indexOf("=") + 1);
        }
        return "";
    }

    /**
     * Copies filePath to a timestamped sibling. Because copyFile deletes its source on success,
     * the original is moved rather than copied. Returns false if the source is missing or the
     * destination cannot be created.
     */
    private static boolean backupFile(final String filePath) {

        File sourceFile = new File(filePath);

        if (!sourceFile.exists()) {
            return false;
        }

        File destFile = new File(timestampedName(filePath));
        try {
            destFile.createNewFile();
        } catch (IOException e1) {
            Log.e("ElleVel", e1.getMessage(), e1);
			BackupFileUtils.writeLog(e1.getMessage());
        }

        if (!destFile.exists()) {
            return false;
        }

        return copyFile(sourceFile, destFile);
    }

    /**
     * Appends the current local time formatted as _yyyy_MM_dd_HH_mm_ss, so two calls in the same
     * second give the same name.
     */
    private static String timestampedName(final String path) {

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss");
        return path + dateFormat.format(date);
    }

    /**
     * Streams the source into destFile in 1024-byte chunks, truncating destFile first, then
     * deletes the source. It returns false, without deleting, when any read, write or close fails.
     */
    public static boolean copyFile(final File sourceFile, final File destFile) {

        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;

        boolean failed = false;
        try {
            inStream = new BufferedInputStream(new FileInputStream(sourceFile));
            outStream = new BufferedOutputStream(new FileOutputStream(destFile, false));

            final byte buffer[] = new byte[1024];
            int len;
            do {
                len = inStream.read(buffer);
                if (len != -1) {
                    outStream.write(buffer, 0, len);
                }
            } while (len != -1);

        } catch (IOException e) {
            failed = true;
            Log.e("ElleVel", e.getMessage(), e);
			BackupFileUtils.writeLog(e.getMessage());
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                failed = true;
                Log.e("ElleVel", e.getMessage(), e);
				BackupFileUtils.writeLog(e.getMessage());
            }
        }

        if (failed) {
            return false;
        }

        sourceFile.delete();
        return true;
    }

	/**
	 * getErrors and setErrors share statusMessage with the status keys set by init, getAmount, get
	 * and pushWifis.
	 */
	@Override
	public String getErrors() {
		return statusMessage;
	}
	
	@Override
	public void setErrors(String message) {
		statusMessage = message;
	}
}
