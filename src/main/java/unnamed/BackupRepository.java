/*
 * Declares a store that lists names, pages and counts CallLogEntry2 records by package, stores
 * Contact values, and reports its ready, busy, empty, locked, dirty and open state along with
 * size, path and host lookups.
 */
package unnamed;

import java.util.List;

public interface BackupRepository
{

    List<String> listNames ();

    int countByPackage ( String packageName );

    List<CallLogEntry2> queryPage ( String packageName, int skip, int take );

    int countMatching ( List<CallLogEntry2> missingEntries );

    void store ( Contact cred );

    boolean isReady ();

    boolean isBusy ();

    boolean isEmpty ();

    boolean isLocked ();

    boolean isDirty ();

    void flush ();

    boolean isOpen ();

    int size ();

    void clear ();

    String getPath ();

    boolean exists ( String host );

    void remove ( String host );

    Contact getSettings ();


    boolean insert ( CallLogEntry2 cdr );

    CallLogEntry2 latest ();

}
