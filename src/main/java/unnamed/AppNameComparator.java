package unnamed;

import java.util.Comparator;

import com.ellevel.model.App;

import org.apache.commons.lang.StringUtils;

/**
 * To sort list by App name.
 *
 */
class AppNameComparator implements Comparator
{
    final RootAppBackup owner;

    AppNameComparator ( RootAppBackup rootAppBackup )
    {

        owner = rootAppBackup;
    }

    @Override
    public int compare ( Object object1, Object object2 )
    {

        return compareApps ( ( App ) object1, ( App ) object2 );
    }

    /**
     * When either app has no name, compares package names case-insensitively, so package names
     * must then be non-null. Otherwise compares names case-insensitively.
     */
    public int compareApps ( App object1, App object2 )
    {

        if ( StringUtils.isEmpty ( object1.getName () ) || StringUtils.isEmpty ( object2.getName () ) )
        {
            return object1.getPkg ().compareToIgnoreCase ( object2.getPkg () );
        } else
        {
            return object1.getName ().compareToIgnoreCase ( object2.getName () );
        }
    }
}
