package unnamed;

import android.content.DialogInterface;

/**
 * OK button of a plain information dialog: the dialog just closes.
 */
class TitleOkListener implements DialogInterface.OnClickListener
{
    public void onClick(DialogInterface dialog, int which)
    {
    }
}
