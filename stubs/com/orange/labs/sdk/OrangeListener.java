// Stand-in for the Orange cloud SDK (com.orange.labs.sdk, not served): the callbacks of the asynchronous calls.
package com.orange.labs.sdk;

import com.orange.labs.sdk.exception.OrangeAPIException;

public interface OrangeListener {
	interface Success<T> {
		void onResponse(T response);
	}

	interface Error {
		void onErrorResponse(OrangeAPIException exception);
	}
}
