/*
 * Reads accounts from the platform AccountManager taken from the supplied context. Each account
 * becomes an OrgAccount that carries its name and type. A null array from the manager gives a
 * count of zero or an empty list.
 */
package com.ellevel.dao;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.ellevel.model.OrgAccount;

import java.util.LinkedList;
import java.util.List;

public class AccountDAOImpl implements AccountDAO {
    AccountManager manager;

    public AccountDAOImpl(Context applicationContext) {
        manager = (AccountManager) applicationContext.getSystemService(Context.ACCOUNT_SERVICE);
    }

    @Override
    public int getAmount() {
        int result = 0;
        // Each call asks the manager again, so this count can differ from a later getAccounts list
        // if accounts change in between.
        Account[] list = manager.getAccounts();
        if (list != null) {
            result = list.length;
        }
        return result;
    }

    @Override
    public List<OrgAccount> getAccounts() {
        LinkedList<OrgAccount> accounts = new LinkedList<OrgAccount>();
        Account[] list = manager.getAccounts();
        if (list != null) {
            for (Account accout : list) {
                OrgAccount orgAccount = new OrgAccount();
                orgAccount.setName(accout.name);
                orgAccount.setType(accout.type);
                accounts.add(orgAccount);
            }
        }
        return accounts;
    }

    @Override
    public void push(OrgAccount account) {
        //TODO - Implement this. Add/Restore accounts.
    }
}
