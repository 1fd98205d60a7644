/*
 * Reads the device's accounts from Android's AccountManager, which is obtained once in the
 * constructor, and reports them either as a count or as NameTypePart entries copying each
 * account's name and type.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class SystemAccountSource implements AccountSource {

    AccountManager accountManager;

    public SystemAccountSource(Context context) {
        accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

    }

    @Override
    public void addAccount(NameTypePart accountEntry) {

    }

    @Override
    public int countAccounts() {
        // Each call queries AccountManager again, so the count reflects the accounts present at
        // that moment; a null array counts as 0.
        Account[] accounts = accountManager.getAccounts();
        if (accounts != null) {
            return accounts.length;
        }
        return 0;
    }

    @Override
    public List<NameTypePart> listAccounts() {
        LinkedList<NameTypePart> objects = new LinkedList<NameTypePart>();
        // Entries follow the order of the returned array, and a null array yields an empty list
        // rather than null.
        Account[] accounts = accountManager.getAccounts();
        if (accounts != null) {
            for (Account account : accounts) {
                NameTypePart accountEntry = new NameTypePart();
                accountEntry.setName(account.name);
                accountEntry.setType(account.type);
                objects.add(accountEntry);
            }
        }
        return objects;
    }
}
