// Stand-in for the Microsoft Live SDK (com.microsoft.live, not served; its service is gone): the sign-in states
// reported to a LiveAuthListener.
package com.microsoft.live;

public enum LiveStatus {
	UNKNOWN,
	CONNECTED,
	NOT_CONNECTED
}
