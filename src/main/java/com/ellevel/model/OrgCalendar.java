/*
 * Holds one calendar's settings as twenty string fields and converts them to the delimited byte
 * format and to an HTML table row. printToStream writes every field as UTF-8 followed by
 * Constans.DELIMITER, then Constans.END, and fromBytes reads twenty tokens back in exactly that
 * order. Number-like and flag-like values such as color, visible or maxReminders are kept as text,
 * with no parsing or checking on either side. Emptiness depends only on name and displayName, and
 * the HTML row shows only name, displayName and timezone.
 */
package com.ellevel.model;

import android.util.Log;

import com.ellevel.gui.Constans;
import com.ellevel.utils.ByteTokenizer;
import com.ellevel.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;

public class OrgCalendar {

    /**
     * The fields are listed in the same order used on the wire by printToStream and fromBytes. A
     * new field must go at the same position in both methods.
     */
    private String id;
    private String accountName;
    private String accountType;
    /**
     * Together with displayName, this field decides isEmpty.
     */
    private String name;
    private String displayName;
    private String color;
    private String accessLevel;
    private String visible;
    private String syncEvents;
    private String location;
    /**
     * One of only three fields that toHtml shows.
     */
    private String timezone;
    private String ownerAccount;
    private String canOrganizerRespond;
    private String canModifyTimeZone;
    private String canPartiallyUpdate;
    private String maxReminders;
    private String allowedReminders;
    private String allowedAvailability;
    private String allowedAttendeeTypes;
    private String deleted;

    /**
     * Assigns tokens by position: the first is id, the fifth displayName, the eleventh timezone
     * and the twentieth deleted. A record written by printToStream round-trips because both
     * methods walk the same list; bytes in any other order fill the wrong fields.
     */
    public OrgCalendar fromBytes(byte[] input) {
        ByteTokenizer bt = new ByteTokenizer(input, Constans.DELIMITER);
        id = new String(bt.nexToken());
        accountName = new String(bt.nexToken());
        accountType = new String(bt.nexToken());
        name = new String(bt.nexToken());
        displayName = new String(bt.nexToken());
        color = new String(bt.nexToken());
        accessLevel = new String(bt.nexToken());
        visible = new String(bt.nexToken());
        syncEvents = new String(bt.nexToken());
        location = new String(bt.nexToken());
        timezone = new String(bt.nexToken());
        ownerAccount = new String(bt.nexToken());
        canOrganizerRespond = new String(bt.nexToken());
        canModifyTimeZone = new String(bt.nexToken());
        canPartiallyUpdate = new String(bt.nexToken());
        maxReminders = new String(bt.nexToken());
        allowedReminders = new String(bt.nexToken());
        allowedAvailability = new String(bt.nexToken());
        allowedAttendeeTypes = new String(bt.nexToken());
        deleted = new String(bt.nexToken());

        return this;
    }

    /**
     * Each field is written only when non-empty, but its delimiter is always written, so positions
     * stay fixed. Example: with only id 3 and name Work set, the output is 3, three delimiters,
     * Work, seventeen more delimiters (twenty in all), then END.
     */
    public void printToStream(OutputStream out) {
        try {
            if (StringUtils.isNotEmpty(id)) {
                out.write(id.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(accountName)) {
                out.write(accountName.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(accountType)) {
                out.write(accountType.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(name)) {
                out.write(name.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(displayName)) {
                out.write(displayName.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(color)) {
                out.write(color.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(accessLevel)) {
                out.write(accessLevel.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(visible)) {
                out.write(visible.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(syncEvents)) {
                out.write(syncEvents.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(location)) {
                out.write(location.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(timezone)) {
                out.write(timezone.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(ownerAccount)) {
                out.write(ownerAccount.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(canOrganizerRespond)) {
                out.write(canOrganizerRespond.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(canModifyTimeZone)) {
                out.write(canModifyTimeZone.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(canPartiallyUpdate)) {
                out.write(canPartiallyUpdate.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(maxReminders)) {
                out.write(maxReminders.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(allowedReminders)) {
                out.write(allowedReminders.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(allowedAvailability)) {
                out.write(allowedAvailability.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(allowedAttendeeTypes)) {
                out.write(allowedAttendeeTypes.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);

            if (StringUtils.isNotEmpty(deleted)) {
                out.write(deleted.getBytes("UTF-8"));
            }
            out.write(Constans.DELIMITER);
            // END follows the twentieth field's delimiter, so the record ends with a delimiter and
            // then END, as in OrgAccount.
            out.write(Constans.END);
        } catch (UnsupportedEncodingException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        } catch (IOException e) {
            Log.e("ElleVel", e.getMessage(), e);
            Utils.log2File(e.getMessage());
        }
    }

    /**
     * A calendar counts as empty only when both name and displayName are empty; either one alone
     * is enough to keep it.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(name) && StringUtils.isEmpty(displayName);
    }

    @Override
    public String toString() {
        String s = "";
        s += "id " + id + "\n";
        s += "name " + name + "\n";
        s += "displayName " + displayName + "\n";
        return s;
    }

    /**
     * Unlike App and OrgAccount rows, noRow only picks the stripe (even rows are shaded) and is
     * not printed as a cell. A null field appears as the text null, because StringBuilder.append
     * renders null that way.
     */
    public String toHtml(int noRow) {
        StringBuilder sb = new StringBuilder();
        if (noRow % 2 == 0) {
            sb.append("<TR style=\"background-color:lightblue;\">");
        } else {
            sb.append("<TR>");
        }

        sb.append("<TD style=\"white-space: nowrap\">");
        sb.append(name);
        sb.append("</TD>");

        sb.append("<TD style=\"white-space: nowrap\">");
        sb.append(displayName);
        sb.append("</TD>");

        sb.append("<TD style=\"white-space: nowrap\">");
        sb.append(timezone);
        sb.append("</TD>");

        sb.append("</TR>");
        return sb.toString();
    }

    /**
     * The accessors pass stored strings through unchanged. After fromBytes, fields hold non-null
     * strings, because each is built with new String, while fields never set stay null.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Stored as the text that was read or set, not as a parsed color value.
     */
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getSyncEvents() {
        return syncEvents;
    }

    public void setSyncEvents(String syncEvents) {
        this.syncEvents = syncEvents;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getOwnerAccount() {
        return ownerAccount;
    }

    public void setOwnerAccount(String ownerAccount) {
        this.ownerAccount = ownerAccount;
    }

    public String getCanOrganizerRespond() {
        return canOrganizerRespond;
    }

    public void setCanOrganizerRespond(String canOrganizerRespond) {
        this.canOrganizerRespond = canOrganizerRespond;
    }

    public String getCanModifyTimeZone() {
        return canModifyTimeZone;
    }

    public void setCanModifyTimeZone(String canModifyTimeZone) {
        this.canModifyTimeZone = canModifyTimeZone;
    }

    public String getCanPartiallyUpdate() {
        return canPartiallyUpdate;
    }

    public void setCanPartiallyUpdate(String canPartiallyUpdate) {
        this.canPartiallyUpdate = canPartiallyUpdate;
    }

    /**
     * Kept as text, so a caller that needs a number must parse it and handle the empty string that
     * an unset field becomes after a write and read.
     */
    public String getMaxReminders() {
        return maxReminders;
    }

    public void setMaxReminders(String maxReminders) {
        this.maxReminders = maxReminders;
    }

    public String getAllowedReminders() {
        return allowedReminders;
    }

    public void setAllowedReminders(String allowedReminders) {
        this.allowedReminders = allowedReminders;
    }

    public String getAllowedAvailability() {
        return allowedAvailability;
    }

    public void setAllowedAvailability(String allowedAvailability) {
        this.allowedAvailability = allowedAvailability;
    }

    public String getAllowedAttendeeTypes() {
        return allowedAttendeeTypes;
    }

    public void setAllowedAttendeeTypes(String allowedAttendeeTypes) {
        this.allowedAttendeeTypes = allowedAttendeeTypes;
    }

    /**
     * The last field on the wire. A field added after it must be appended in both fromBytes and
     * printToStream.
     */
    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }
}
