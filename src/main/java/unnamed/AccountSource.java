/*
 * Adds, lists and counts accounts, each held as a NameTypePart entry.
 */
package unnamed;

import java.util.List;

public interface AccountSource {

    void addAccount(NameTypePart accountEntry);

    List<NameTypePart> listAccounts();

    int countAccounts();
}
