package uk.co.elririx.cphelpers;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a message in a dialog titled with the app name. The dialog cannot be cancelled, so the
 * answer always reaches the callback given for it.
 */
public class MessageBoxHelper {

    private final Context context;

    public MessageBoxHelper(Context context) {
        this.context = context;
    }

    /**
     * Shows the text with an OK button.
     */
    public void showMessageBox(String text) {
        showMessageBox(text, null);
    }

    /**
     * Shows the text with an OK button; OK calls callback.execute(true).
     */
    public void showMessageBox(String text, MessageBoxCallback callback) {
        AlertDialog.Builder builder = createBuilder(text);
        builder.setPositiveButton(context.getResources().getText(R.string.ok), (dialog, which) -> {
            if (callback != null) {
                callback.execute(true);
            }
        });
        builder.create().show();
    }

    /**
     * Asks Yes or No: Yes calls yes.execute(true), No calls no.execute(false). Callers may pass one
     * callback for both and branch on the value. With neither callback there is nothing to
     * answer, so the text is shown with OK only.
     */
    public void showMessageBox(String text, MessageBoxCallback yes, MessageBoxCallback no) {
        if (yes == null && no == null) {
            showMessageBox(text);
            return;
        }
        AlertDialog.Builder builder = createBuilder(text);
        builder.setPositiveButton(context.getResources().getText(R.string.yes), (dialog, which) -> {
            if (yes != null) {
                yes.execute(true);
            }
        });
        builder.setNegativeButton(context.getResources().getText(R.string.no), (dialog, which) -> {
            if (no != null) {
                no.execute(false);
            }
        });
        builder.create().show();
    }

    private AlertDialog.Builder createBuilder(String text) {
        return new AlertDialog.Builder(context)
                .setTitle(context.getResources().getText(R.string.app_name))
                .setMessage(text)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(false);
    }

    public interface MessageBoxCallback {
        void execute(boolean result);
    }
}
