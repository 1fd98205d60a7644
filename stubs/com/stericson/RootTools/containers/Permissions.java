// Stand-in for the RootTools library's file permissions holder (com.stericson.RootTools, not served
// by Maven Central): the owner, group and other rights of a file, as "rwx" strings.
package com.stericson.RootTools.containers;

public class Permissions {

    private final String userPermissions;
    private final String groupPermissions;
    private final String otherPermissions;

    public Permissions(String userPermissions, String groupPermissions, String otherPermissions) {
        this.userPermissions = userPermissions;
        this.groupPermissions = groupPermissions;
        this.otherPermissions = otherPermissions;
    }

    public String getUserPermissions() {
        return userPermissions;
    }

    public String getGroupPermissions() {
        return groupPermissions;
    }

    public String getOtherPermissions() {
        return otherPermissions;
    }
}
