/*
 * Static helpers that build a ContactsDAOImpl from an Android component, passing that component
 * both as the source of the ContentResolver and as the context argument; no instance state is
 * kept.
 */
package unnamed;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import com.ellevel.dao.ContactsDAO;
import com.ellevel.dao.ContactsDAOImpl;

/**
 * Contact Source Factory Class
 * <p/>
 * Constructs Contact Source objects
 */

public class ContactSourceFactory
{

    public static ContactsDAO createForActivity(final Activity pActivity)
    {

        return new ContactsDAOImpl(pActivity.getContentResolver(), pActivity);

    }

    /**
     * Same as createForActivity, but passes pUpdate on to the three-argument constructor.
     */
    public static ContactsDAO createForActivityWithFlag(final Activity pActivity, final boolean pUpdate)
    {

        return new ContactsDAOImpl(pActivity.getContentResolver(), pActivity, pUpdate);

    }

    public static ContactsDAO createForService(final Service pService)
    {

        return new ContactsDAOImpl(pService.getContentResolver(), pService);

    }

    /**
     * Covers any Context, and Activity and Service are both Contexts, so the other factories are
     * narrower forms of this call.
     */
    public static ContactsDAO createForContext(final Context pContext)
    {

        return new ContactsDAOImpl(pContext.getContentResolver(), pContext);

    }

}
