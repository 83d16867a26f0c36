/*
 * Lets a user enter remote credentials and a local password, then downloads and saves the matching
 * welder record. onDownload checks that every required field is filled and that both local
 * passwords match, then starts DownloadWelderAsync with the trimmed username and password. The
 * task downloads the welder through WelderManager and sets its Password to the local password. It
 * then saves the welder and shows a confirmation that closes the screen with RESULT_OK. Download
 * and save errors are shown in message boxes, and the screen stays open.
 */
package uk.co.elririx.smarttorque;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import uk.co.elririx.cphelpers.MessageBoxHelper;
import uk.co.elririx.smarttorque.base.BaseActivity;
import uk.co.elririx.smarttorque.managers.WelderManager;
import uk.co.elririx.smarttorque.objects.Common;

@SuppressWarnings("FieldCanBeLocal")
public class AddNewUser extends BaseActivity {
    /**
     * Each ID must name a TextView in activity_add_new_user, because onDownload looks every one up
     * and reads its text.
     */
    private int[] requiredFields = new int[] { R.id.username, R.id.password, R.id.localpassword, R.id.localpasswordconfirm };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_user);

        setTitle(getResources().getText(R.string.welderAdd).toString());
    }

    /**
     * Every field's error is cleared before checking, so a field that is now filled loses its old
     * "required" error. The match check only runs when errorCount is 0. For example, "abc" against
     * "abd" marks the confirm field and starts no download.
     */
    public void onDownload(View v) {
        int errorCount = 0;
        for (int _field : requiredFields) {
            TextView textView = findViewById(_field);
            textView.setError(null);
            if (textView.getText().toString().length() == 0) {
                textView.setError(getResources().getText(R.string.thisFieldIsRequired).toString());
                errorCount++;
            }
        }
        if (errorCount == 0) {
            EditText localPasswordField = findViewById(R.id.localpassword);
            EditText localPasswordConfirmField = findViewById(R.id.localpasswordconfirm);

            localPasswordConfirmField.setError(null);
            if (!localPasswordField.getText().toString().equals(localPasswordConfirmField.getText().toString())) {
                localPasswordConfirmField.setError(getResources().getText(R.string.passwordsDoNotMatch).toString());
            }else {
                // Username and password are trimmed, but the local passwords are compared
                // untrimmed, so " a" and "a" count as different.
                String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
                String password = ((EditText) findViewById(R.id.password)).getText().toString().trim();

                // The credentials go in as one two-element array; doInBackground reads [0][0] as
                // the username and [0][1] as the password.
                new DownloadWelderAsync().execute(new String[][] { { username, password } });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean shouldCheckForPermissions() {
        return false;
    }

    /// <summary>
    /// Background thread to download the new Welder.
    /// </summary>
    class DownloadWelderAsync extends AsyncTask<String[], Void, WelderManager.Welder> {
        /**
         * Built with the activity as its context when the task is constructed; onPostExecute
         * dismisses it whatever the result.
         */
        ProgressDialog _dialog = new ProgressDialog(AddNewUser.this);

        @Override
        protected void onPreExecute() {
            _dialog.setMessage(getResources().getText(R.string.downloadingWelder).toString());
            // Not cancelable, so the form can't be used again while the download is running.
            _dialog.setCancelable(false);
            _dialog.show();
            super.onPreExecute();
        }

        @Override
        protected WelderManager.Welder doInBackground(String[]... welderDetails) {
            try {
                // A WelderException is shown using its error description, and any other exception
                // using its message. Both paths return null, so onPostExecute skips the save.
                final WelderManager.Welder _welder = WelderManager.getInstance().DownloadWelder(AddNewUser.this, welderDetails[0][0], welderDetails[0][1]);
                final EditText _localPassword = findViewById(R.id.localpassword);
                // The text view is read inside the posted Runnable, on the UI thread, and that
                // text overwrites the downloaded Password.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _welder.Password = _localPassword.getText().toString();
                    }
                });

                return _welder;

            }catch(final WelderManager.WelderException e){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new MessageBoxHelper(AddNewUser.this).showMessageBox(e.getErrorDescription(), null, null);
                    }
                });

            }catch(final Exception e){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new MessageBoxHelper(AddNewUser.this).showMessageBox(e.getMessage(), null, null);
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(WelderManager.Welder welder) {
            // A null result means the download failed and its message was already shown, so only
            // the progress dialog is dismissed.
            if(welder != null){
                try {
                    // A save failure is shown in a message box instead of the confirmation.
                    WelderManager.getInstance().SaveWelder(welder);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MessageBoxHelper.MessageBoxCallback callback = new MessageBoxHelper.MessageBoxCallback() {
                                @Override
                                public void execute(boolean dlgResult) {
                                    // Only a true result from the confirmation box closes the
                                    // screen with RESULT_OK.
                                    if (dlgResult) {
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            };

                            new MessageBoxHelper(AddNewUser.this).showMessageBox(getResources().getString(R.string.downloadedWelder), callback);
                        }
                    });
                } catch(Exception e){
                    Log.e(Common.TAG, "Error adding welder", e);
                    new MessageBoxHelper(AddNewUser.this).showMessageBox(e.getMessage(), null, null);
                }
            }

            _dialog.dismiss();
            super.onPostExecute(welder);
        }
    }
}
