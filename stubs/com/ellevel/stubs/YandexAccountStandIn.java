// Stand-in for the Yandex account on the phone (the account type "com.yandex" that the Yandex apps
// add to the account manager, holding an OAuth token), which can't be had here: link() puts such
// an account into the account manager with a token handed over by the Yandex.Disk stand-in
// (YandexDiskServer.issueToken), as the Yandex sign-in would, and reports it linked.
package com.ellevel.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class YandexAccountStandIn {

	public static final String ACCOUNT_TYPE = "com.yandex";
	public static final String TOKEN_TYPE = "oauth";

	private YandexAccountStandIn() {
	}

	public static Account link(Context context, String login) {
		Account account = new Account(login, ACCOUNT_TYPE);
		AccountManager accountManager = AccountManager.get(context);
		accountManager.addAccountExplicitly(account, null, null);
		accountManager.setAuthToken(account, TOKEN_TYPE, YandexDiskServer.issueToken());
		return account;
	}
}
