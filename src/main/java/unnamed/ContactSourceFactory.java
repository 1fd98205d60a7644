package unnamed;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

/**
 * Contact Source Factory Class
 * <p/>
 * Constructs Contact Source objects
 */

public class ContactSourceFactory
{

    public static ContactSource createForActivity(final Activity pActivity)
    {

        return new ContactSourceImpl(pActivity.getContentResolver(), pActivity);

    }

    public static ContactSource createForActivityWithFlag(final Activity pActivity, final boolean pUpdate)
    {

        return new ContactSourceImpl(pActivity.getContentResolver(), pActivity, pUpdate);

    }

    public static ContactSource createForService(final Service pService)
    {

        return new ContactSourceImpl(pService.getContentResolver(), pService);

    }

    public static ContactSource createForContext(final Context pContext)
    {

        return new ContactSourceImpl(pContext.getContentResolver(), pContext);

    }

}
