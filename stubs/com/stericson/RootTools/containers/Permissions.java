// Stand-in for the RootTools library's file permissions holder (com.stericson.RootTools, not served
// by Maven Central): the rwx strings of a file's owner, group and others, as "ls -l" shows them.
package com.stericson.RootTools.containers;

public class Permissions {

    private String user;
    private String group;
    private String other;

    public String getUserPermissions() {
        return user;
    }

    public void setUserPermissions(String user) {
        this.user = user;
    }

    public String getGroupPermissions() {
        return group;
    }

    public void setGroupPermissions(String group) {
        this.group = group;
    }

    public String getOtherPermissions() {
        return other;
    }

    public void setOtherPermissions(String other) {
        this.other = other;
    }
}
