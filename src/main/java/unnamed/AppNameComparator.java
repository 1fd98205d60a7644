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
     * When both apps have no name, compares package names case-insensitively, so package names
     * must then be non-null. An app with no name sorts before an app with a name. Otherwise
     * compares names case-insensitively.
     */
    public int compareApps ( App object1, App object2 )
    {

        if ( StringUtils.isEmpty ( object1.getName () ) && StringUtils.isEmpty ( object2.getName () ) )
        {
            return object1.getPkg ().compareToIgnoreCase ( object2.getPkg () );
        } else if ( StringUtils.isEmpty ( object1.getName () ) || StringUtils.isEmpty ( object2.getName () ) )
        {
            return StringUtils.isEmpty ( object1.getName () ) ? -1 : 1;
        } else
        {
            return object1.getName ().compareToIgnoreCase ( object2.getName () );
        }
    }
}
