/*
 * Shows an informational alert with the given message resource, a fixed title and the info icon,
 * and one OK button that cancels it; each call builds a new dialog on the given context.
 */
package jp.mellevio.stereoroidpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

class MessageDialog {
	public void show(Context context, int messageId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(messageId);
        dialog.setTitle(R.string.sample_irda_info);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setNegativeButton(R.string.sample_irda_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // キャンセルボタン押下時
                dialog.cancel();
            }
        });
        dialog.create();
        dialog.show();
	}
}
