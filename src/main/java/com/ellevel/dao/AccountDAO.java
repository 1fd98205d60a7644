/*
 * Contract for reading device accounts as OrgAccount models and writing them back.
 */
package com.ellevel.dao;

import com.ellevel.model.OrgAccount;

import java.util.List;

public interface AccountDAO {
    int getAmount();
    List<OrgAccount> getAccounts();
    void push(OrgAccount account);
}
