// Stand-in for the RootTools library's exception (com.stericson.RootTools, not served by Maven
// Central) thrown when no root shell is granted.
package com.stericson.RootTools.exceptions;

public class RootDeniedException extends Exception {

    private static final long serialVersionUID = 1L;

    public RootDeniedException(String error) {
        super(error);
    }
}
