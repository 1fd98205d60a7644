// Stand-in for the Microsoft Live SDK (com.microsoft.live, not served): the callback of
// LiveAuthClient.initialize / login / logout.
package com.microsoft.live;

public interface LiveAuthListener {
	void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

	void onAuthError(LiveAuthException exception, Object userState);
}
