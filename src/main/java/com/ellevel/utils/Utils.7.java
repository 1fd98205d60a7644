package com.ellevel.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class Utils {
    private static byte key[] = {};

    public static String getAppsPreviewFileName(Context context) {
        StringBuilder fileName = new StringBuilder();

        fileName.append(Utils.getWorkingDirectoryFromPreferences(context));
        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }
        fileName.append("apps.html");
        File file = new File(fileName.toString());
        // If file doesn't exists, then create it
        if (!file.exists()) {
            File dir = new File(file.getParent());
            dir.mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e("ElleVel", e.getMessage(), e);
            }
        }
        return fileName.toString();
    }


    public static void writeImage(byte[] photo, String path, String fileName) {
        if( photo == null ) return;

        File file = new File(path, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(photo);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
        }
    }

    /**
     * Reads attachment from file
     *
     * @param path The file path
     * @return byte array from file attachment
     */
    public static byte[] readAttachment(String path, Context context) {
        byte[] attachmentBuffer = null;
        File file;

        try {
            if (!path.startsWith("file://")) return attachmentBuffer;

            file = new File(getAttachmentsDirectory(context) + path.substring("file://".length()));
            if ((file != null) && file.exists()) {
                attachmentBuffer = FileUtils.readFileToByteArray(file);
            }
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            log2File(e.getMessage());
        }

        return attachmentBuffer;
    }

    public static void writeAttachment(byte[] photo, String fileName, Context context) {
        File file = new File(getAttachmentsDirectory(context), fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(photo);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.e("ElleVel", e.getMessage(), e);
            log2File(e.getMessage());
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            log2File(e.getMessage());
        }
    }

    public static void writeStream(InputStream stream, String path, String fileName) {
        File file = new File(path, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buff = new byte[4096];
            int count;
            while ((count = stream.read(buff)) != -1) fos.write(buff, 0, count);
            fos.flush();
            fos.close();
            stream.close();
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
        }
    }

    public static void writeToStream(InputStream in, OutputStream out) {
        try {
            byte[] buff = new byte[4096];
            int count;
            while ((count = in.read(buff)) != -1) out.write(buff, 0, count);
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
        }
    }

    public static boolean fileExists(String fileName) {
        if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
            return false;
        }
        File file = new File(fileName);
        return file.exists();
    }

    public static boolean waitTillFileExists(String fileName, int limit) {
        if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
            return false;
        }
        File file = new File(fileName);
        int l = limit / 10;
        while (!file.exists()) {
            if (l > 0) l--;
            else break;
            SystemClock.sleep(10);
        }

        return file.exists();
    }

    public static boolean fileExistsAndNonEmpty(String fileName) {
        if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
            return false;
        }

        File file = new File(fileName);
        if (!file.exists()) {
            return false;
        }

        Scanner scanner = null;
        try {
            scanner = new Scanner(new File(fileName));
            while (scanner.hasNextLine()) {
                if (org.apache.commons.lang.StringUtils.isNotEmpty(scanner.nextLine())) return true;
            }
        } catch (FileNotFoundException e) {
            Log.e("ElleVel", e.getMessage(), e);
            log2File(e.getMessage());
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return false;
    }

    // Retrieve the id from the content uri
    public static String getIdFromUri(Uri uri) {
        return (uri == null) ? null : uri.getLastPathSegment().trim();
    }

    public static String getAccount(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccounts();
        String account = null;
        for (Account acct : accounts) {
            if (acct.type.equalsIgnoreCase("com.google")) {
                account = acct.name;
                break;
            }
        }
        return account;
    }

    public static String[] getAccounts(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccounts();
        ArrayList<String> acctList = new ArrayList<String>();
        for (Account acct : accounts) {
            if (acct.type.equalsIgnoreCase("com.google")) {
                acctList.add(acct.name);
            }
        }
        return acctList.toArray(new String[acctList.size()]);
    }

    public static Account[] getAccountsFull(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccounts();
        ArrayList<Account> acctList = new ArrayList<Account>();
        for (Account acct : accounts) {
            if (acct.type.equalsIgnoreCase("com.google")) {
                acctList.add(acct);
            }
        }
        return acctList.toArray(new Account[acctList.size()]);
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Clean filename to remove illegal characters
     *
     * @param fileName file name to clean
     * @return cleaned filename
     */
    public static String cleanFileName(String fileName) {
        StringBuilder buf = new StringBuilder();
        char ch;

        for (int i = 0; i < fileName.length(); i++) {
            ch = fileName.charAt(i);
            if ((Arrays.binarySearch(illegalChars, ch) >= 0) || (!(Character.isLetter(ch) || Character.isDigit(ch)))) {
                continue;
            } else {
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    static final int[] illegalChars = {};

        public static boolean isSignedWithKey(Context context, String key, Class<?> class1) {
        PackageInfo pinfo;
        boolean rc = false;
        try {
            ComponentName comp = new ComponentName(context, class1);
            pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            rc = key.equals(pinfo.signatures[0].toCharsString());
        } catch (PackageManager.NameNotFoundException e) {
            rc = false;
        }
        return rc;


    }

    public static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        PackageManager pm = ctx.getPackageManager();
        try {
            ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);

            debuggable = 0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (PackageManager.NameNotFoundException e) {
            /* debuggable variable will remain false */
        }

        return debuggable;
    }

    /**
     * Check if activity runs in the android simulator - checks for "Android" as operator
     */
    public static boolean isEmulator(Context ctx) {

        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperatorName();

        return (false == "Android".equals(networkOperator)) ? false : true;
    }

    public static boolean isLocalized() {
        Locale locale = Locale.getDefault();
        String localStr = locale.toString();
        boolean localized = true;


        if(!"".equalsIgnoreCase(locale.getLanguage())) {
            if(localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.contains("unknown") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("")
                    ) {

                localized = true;
            } else {
                localized = false;
            }
        }


        return localized;
    }

    public static boolean isScreenAppLocalized() {
        Locale locale = Locale.getDefault();
        String localStr = locale.toString();
        boolean localized = true;


        if("".equalsIgnoreCase(locale.getLanguage())) {
            if(localStr.equals("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.startsWith("") ||
                    localStr.contains("unknown")
                    ) {

                localized = true;
            } else {
                localized = false;
            }
        }


        return localized;
    }

    public static boolean isAutoAppLocalized() {
        Locale locale = Locale.getDefault();
        String localStr = locale.toString();
        return (localStr.equals(""));


    }

    public static boolean isRightToLeft() {
        Locale locale = Locale.getDefault();
        String localStr = locale.toString();
        boolean isRight = false;


        if(localStr.startsWith("")  ) {

          isRight = true;
        }

        return isRight;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getDefaultSmsApp(Context context) {
        String defLocalSms = null;
        defLocalSms = Telephony.Sms.getDefaultSmsPackage(context);
        return defLocalSms;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void changeDefaultSmsApp(String packagename, Context context) {
        Utils.log2File("changeDefaultSmsApp: " + packagename);
        try {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packagename);
            context.startActivity(intent);
        } catch (Exception e) {
            Utils.log2File(e);
            Log.e("ElleVel", e.getMessage(), e);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static void addIncludeStoppedPacksFlag(Intent intent) {
      intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    }

    public static String getDeviceInfo() {
        String ds = "Device-infos:";

        ds += ("\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
        ds += ("\n OS API Level: " + Build.VERSION.SDK);
        ds += ("\n Device: " + Build.DEVICE);

        ds += ("\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")");

        return ds;
    }


    public static Notification createForegroundNotification(Context context, int iconResource, String title, String text) {

        Notification.Builder builder = new Notification.Builder(context);
        builder.setAutoCancel(false);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(iconResource);
        builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), 0));
        builder.setOngoing(true);
        builder.setNumber(100);
        Notification note = builder.getNotification();
        return note;
    }

    public static byte[] xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte)(a[i] ^ key[i%key.length]);
        }
        return out;
    }

    public static String xorWithKeyBase64(byte[] in) {


        byte[] key = Utils.makeSimpleKey(in);
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte)(in[i] ^ key[i%key.length]);
        }

        return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);

    }
    public static String xorWithKeyToBase64(String s) {

        byte[] in = s.getBytes();
        byte[] key = Utils.makeSimpleKey(in);
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte)(in[i] ^ key[i%key.length]);
        }

        return android.util.Base64.encodeToString(out, android.util.Base64.NO_WRAP);

    }


    public static String xorWithKeyFromBase64(String in) {


        byte[] srcBytes = android.util.Base64.decode(in, android.util.Base64.NO_WRAP);
        byte[] key = makeSimpleKey(srcBytes);
        byte[] result = xorWithKey(srcBytes,key);
        return new String(result);


    }

    public static String xorWithKeyFromBase64(byte[] in) {


        byte[] srcBytes = android.util.Base64.decode(new String(in), android.util.Base64.NO_WRAP);
        byte[] key = makeSimpleKey(srcBytes);
        byte[] result = xorWithKey(srcBytes,key);
        return new String(result);


    }

    public static byte[] makeSimpleKey(byte[] in) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = (byte)(i%2);
        }
        return(out);
    }

    public static String generateSubscriptionString(boolean hasSubscription) {
        StringBuilder s = null;
        Random random = null;

        random = new Random();

        s = new StringBuilder();

        s.append(random.nextInt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(6)), 16)));
        s.append(random.nextInt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(6)), 16)));
        int pos = Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(3)), 16) + random.nextInt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(9)), 16));
        s.append(pos);
        for (int x = 4; x < 11; x++) {
            if (x != (pos + 1)) {
                s.append(random.nextInt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(6)), 16)));
            } else {
                if (hasSubscription) {
                    s.append(xorWithKeyFromBase64(key).charAt(5));
                } else {
                    s.append(xorWithKeyFromBase64(key).charAt(11));
                }
            }
        }
        return Utils.xorWithKeyToBase64(s.toString());


    }

    public static boolean verifySubscriptionString(String s) {
        boolean result = false;
        if (!org.apache.commons.lang.StringUtils.isEmpty(s)) {
            s = Utils.xorWithKeyFromBase64(s);

            int pos = Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(3)), 16) - Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(5)), 16);

            pos = Integer.parseInt(Character.toString(s.charAt(pos)));

            if (s.charAt(pos) == Utils.xorWithKeyFromBase64(key).charAt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(5)), 16))), 16))) {
                result = true;
            }
        }
        return result;


    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                // could use a for loop, but we're only dealing with a single byte
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public static String hash256(String message) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(message.getBytes());
        return bytesToHex(messageDigest.digest());

    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (byte byt : bytes) result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
        return result.toString();
    }

    public static String generatePayloadString() {
        int position;
        StringBuilder s = null;
        String reversedHex = null;

        Random random = new Random();

        s = new StringBuilder(RandomStringUtils.randomNumeric(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(10)), 16) * 4));

        position = random.nextInt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(6)), 16) * 2) + (Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(7)), 16) * 2 + 1);
        reversedHex = Integer.toString(position);
        bytesToHex(key);

        s.setCharAt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(9)), 16), reversedHex.charAt(0));
        s.setCharAt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(8)), 16), reversedHex.charAt(1));

        s.setCharAt(position, Integer.toString(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(2)), 16)).charAt(0));

        return Utils.xorWithKeyToBase64(s.toString());

    }


    public static boolean verifyVerifyPayloadString(String value) {
        boolean result = false;
        String s = null;
        if (!org.apache.commons.lang.StringUtils.isEmpty(value)) {
            s = RandomStringUtils.randomNumeric(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(10)), 16) * 3);

            if (!org.apache.commons.lang.StringUtils.isEmpty(s)) {

                bytesToHex(key);

                value = Utils.xorWithKeyFromBase64(value);
                int pos = NumberUtils.stringToInt(value.charAt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(9)))) +
                        "" + value.charAt(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(8)))));
                result = Character.toString(value.charAt(pos)).equals(Integer.toString(Integer.parseInt(Character.toString(xorWithKeyFromBase64(key).charAt(2)), 16)));
            }
        } // not empty

        return result;

    }

    public static String encodeBase64String(String s) {
        return android.util.Base64.encodeToString(s.getBytes(), android.util.Base64.NO_WRAP);

    }

    public static String decodeBase64String(String s) {
        return new String(android.util.Base64.decode(s, android.util.Base64.NO_WRAP));
    }

    public static String getAppsDataStorageFileName(Context context, boolean zip) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(getStorageDirectory(context));

        if (!fileName.toString().endsWith(File.separator)) {
            fileName.append(File.separator);
        }

        if (!zip) {
            fileName.append("unzipped_");
        }

        fileName.append("appsdata.bkp");
        return fileName.toString();
    }


    public static List<String> getAppsFileNames(Context context) {

        List<String> items = new ArrayList<String>();

        String dataDirectory = getAppsDirectory(context);
        Utils.log2File("apps directory: " + dataDirectory);
        File f = new File(dataDirectory.toString());
        if (f != null) {
            File[] files = f.listFiles();
            if (files != null) {
                Utils.log2File("files/dirs: " + files.length);
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    Utils.log2File(file.getName());
                    if (!file.isDirectory()) {
                        items.add(file.getName());
                    }
                }
            }
        }
        return items;
    }

    public static List<String> getAppsDataFileNames(Context context) {

        List<String> items = new ArrayList<String>();

        String dataDirectory = getAppsDataDirectory(context);
        Utils.log2File("apps data directory: " + dataDirectory);
        File f = new File(dataDirectory.toString());
        if (f != null) {
            File[] files = f.listFiles();
            if (files != null) {
                Utils.log2File("files/dirs: " + files.length);
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    Utils.log2File(file.getName());
                    if (!file.isDirectory()) {
                        items.add(file.getName());
                    }
                }
            }
        }
        return items;
    }

    public static boolean isBackupsNoSafe(int backupsNo) {
        return (backupsNo >= 2);
    }

    public static void saveCloudSafetyState(int cloudBackupsNo, Context context) {
        if(cloudBackupsNo > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences(context);
            if (cloudBackupsNo == 1) {
                setPreferenceIntValue(sharedPreferences, "safety_Level", 1);
            } else {
                setPreferenceIntValue(sharedPreferences, "safety_Level", 2);
            }
        }
    }

}
