/*
 * Static helpers shared across the app: folders under external storage, two preference stores,
 * support and unlock dialogs, upload-service setup, SmartForm loading and URL tracking. The
 * app-wide PREFS_NAME store holds the install ID and one pending unlock code per zone. Vibrate,
 * speech and wrench descriptions use each activity's own preferences instead. requireAccessCode
 * drives the unlock flow: getZoneUnlockCode creates or reuses a zone's public code through
 * UnlockCode, the dialog checks the typed reply with UnlockCode.Verify, and useZoneUnlockCode
 * clears the code so the next prompt issues a new one. Upload addresses pass through
 * ApplyTrackingDetailsToUrl before use.
 */
package uk.co.elririx.smarttorque.objects;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.gson.GsonBuilder;

import java.io.File;

import uk.co.elririx.cpbluetoothandroid.bluetooth.IBluetoothDevice;
import uk.co.elririx.cphelpers.InputStreamHelper;
import uk.co.elririx.cphelpers.objects.RandomString;
import uk.co.elririx.cphelpers.objects.Version;
import uk.co.elririx.cpstatus.helpers.NetworkHelper;
import uk.co.elririx.cpuploader.UploadService;
import uk.co.elririx.smartforms.objects.SmartForm;
import uk.co.elririx.smarttorque.Config;
import uk.co.elririx.smarttorque.R;
import uk.co.elririx.smarttorque.base.BaseTorqueJob;
import uk.co.elririx.smarttorque.managers.WelderManager;

public class Common {

    public static final String TAG = "SmartTorque_main";
    public static final String TAG_UPLOAD_SERVICE = "SmartTorque_upload";
    /**
     * Folder layout on external storage is SmartTorque with Welders, Pending and Uploads beneath
     * it.
     */
    public static final String DIR_ROOT = "SmartTorque";
    public static final String DIR_WELDER = "Welders";
    /**
     * App-wide preference file holding the InstallID entry and the ZoneKey_<zone> entries. The
     * per-activity settings further down use a different store.
     */
    public static final String PREFS_NAME = "SmartTorquePrefs";
    public static final String DIR_PENDING = "Pending";
    public static final String DIR_UPLOAD = "Uploads";
    /**
     * Format template: the first %s takes the operation name and the second takes further query
     * parameters already joined with '&'.
     */
    public static final String URL_WELDER_LOGIN_URL = Config.DEFAULT_SERVER + "WelderHandler.axd?format=Json&operation=%s&%s";
    public static final String SUPPORT_NUMBER = "+441632960000";
    public static final String URL_DIAGNOSTICS = Config.DEFAULT_SERVER + "JointManagerAjaxHandler.axd?operation=save_debug_log";
    /**
     * Already carries a query string, so ApplyTrackingDetailsToUrl can append its parameters with
     * '&'.
     */
    public static final String URL_JOINTMANAGER_UPLOAD = Config.DEFAULT_SERVER + "JointManagerAjaxHandler.axd?operation=import_job_file&verboseimport=True";
    /**
     * Matched case-insensitively by isProductVersionTested.
     */
    public static final String[] TESTED_VERSIONS = {"2.42"};

    public static final int RESULT_SELF_DESTRUCT = 3;
    public static final int REQUEST_CAMERA_PIC = 2;
    public static final int REQUEST_SMARTFORMS = 8;

    public static final int MAX_IMAGE_SIZE = 1280;

    public static final long[] VIBRATE_PATTERN_FAIL = new long[] { 0, 1000, 250, 1000 };
    public static final long[] VIBRATE_PATTERN_SUCCESS = new long[] { 0, 250, 250, 250, 250, 250, 250 };

    /**
     * Casting available blocks to long before multiplying keeps large volumes from overflowing
     * int. Dividing by 1048576 gives whole mebibytes, truncated. Example: 1,000,000 blocks of 4096
     * bytes is 4,096,000,000 bytes, which returns 3906.
     */
    public static long getFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) stat.getAvailableBlocks() * stat.getBlockSize() / 1048576;
    }

    /**
     * Unlike the other folder getters, this one does not create the directory.
     */
    public static File getRoot() {
        return new File(Environment.getExternalStorageDirectory(), DIR_ROOT);
    }

    /**
     * mkdirs also creates the SmartTorque parent. Its result is ignored, so the returned folder
     * may not exist if creation fails.
     */
    public static File getWelderRoot() {
        File folder = new File(getRoot(), DIR_WELDER);
        folder.mkdirs();
        return folder;
    }

    /**
     * Generates and commits a random ID on first use. The recursive call then re-reads the
     * preference, so every caller gets the persisted value rather than a fresh one.
     */
    public static String getInstallID(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = settings.getString("InstallID", "");
        if (stored.length() > 0) {
            return stored;
        } else {
            SharedPreferences.Editor editor = settings.edit();
            RandomString generator = new RandomString(10);
            editor.putString("InstallID", generator.nextString());
            editor.commit();
            return getInstallID(context);
        }
    }

    /**
     * Does nothing on devices without telephony. The call starts only if CALL_PHONE is already
     * granted; otherwise the Yes button silently does nothing, because no permission request is
     * made here. Showing the dialog needs a context able to host windows, such as an Activity;
     * failures are caught and logged.
     */
    public static void phoneSupport(final Context context){
        try{
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                new AlertDialog.Builder(context).setTitle(context.getResources().getText(R.string.app_name)).setCancelable(false).setIcon(android.R.drawable.ic_dialog_info).setMessage(context.getResources().getText(R.string.contactSupportConfirm)).setNegativeButton(context.getResources().getText(R.string.no).toString(), null).setPositiveButton(context.getResources().getText(R.string.yes).toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + SUPPORT_NUMBER));
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                context.startActivity(callIntent);
                            }
                        }
                        catch(Exception ex) {
                            Log.v(TAG, ex.getMessage());

                        }
                    }
                }).create().show();
            }
        }
        catch (Exception e){
            Log.e(TAG, "Error setting up phone support", e);
        }
    }

    /**
     * Keys are per zone, e.g. zone 4 uses "ZoneKey_4". Only the public code is stored; the private
     * reply is recomputed from it by UnlockCode. The same code is returned on every call until
     * useZoneUnlockCode empties it.
     */
    public static String getZoneUnlockCode(Context context, int zone){
        SharedPreferences settings = context.getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
        String key = String.format("ZoneKey_%d", zone);
        String unlockCode = settings.getString(key, "");
        if(!unlockCode.isEmpty()) return unlockCode;
        else {
            UnlockCode code = UnlockCode.getNextUnlockCode(zone);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, code.PublicKey);
            editor.commit();
            return getZoneUnlockCode(context, zone);
        }
    }

    /**
     * Writes an empty string instead of removing the key. getZoneUnlockCode treats empty as
     * missing, so the next request generates a new code.
     */
    public static void useZoneUnlockCode(Context context, int zone){
        String key = String.format("ZoneKey_%d", zone);
        SharedPreferences settings = context.getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, "");
        editor.commit();
    }

    public static void requireAccessCode(int zone, Context context, RequireAccessCodeCallback callback)
    {
        requireAccessCode(R.string.unlockCodeDescription, zone, context, callback);
    }

    /**
     * Shows the zone's public code in the title and asks for a numeric reply. The callback gets
     * true after a correct reply, and false after the invalid-code alert is acknowledged or when
     * the dialog is cancelled. Choosing contact support dismisses the dialog without calling the
     * callback, because a button dismiss does not fire the cancel listener.
     */
    public static void requireAccessCode(int descriptionResource, int zone, Context context, RequireAccessCodeCallback callback)
    {
        // Fetched once so that the title and the later Verify call use the same public code.
        final String code = getZoneUnlockCode(context, zone);

        // Final copies let the anonymous listeners below capture these values.
        final Context currentContext = context;
        final RequireAccessCodeCallback saveCallback = callback;
        final int zoneID = zone;
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(context.getResources().getText(R.string.unlockCode) + ": " + code);
        alertDialog.setMessage(context.getResources().getText(descriptionResource));
        alertDialog.setView(input);
        alertDialog.setCancelable(true);
        alertDialog.setIcon(android.R.drawable.ic_dialog_info);
        alertDialog.setNeutralButton(context.getResources().getText(R.string.contactSupport),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Common.phoneSupport(currentContext);
                    }
                });
        alertDialog.setPositiveButton(context.getResources().getText(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // On success the code is consumed before the callback runs, so a later
                        // prompt for this zone shows a new code.
                        if (UnlockCode.Verify(code, input.getText().toString())) {
                            Common.useZoneUnlockCode(currentContext, zoneID);
                            saveCallback.execute(true);
                        } else {
                            // A wrong reply leaves the stored code in place, so a retry shows the
                            // same public code.
                            new AlertDialog.Builder(currentContext)
                                    .setTitle(currentContext.getResources().getText(R.string.app_name))
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(currentContext.getResources().getText(R.string.invalidUnlockCode))
                                    .setPositiveButton(currentContext.getResources().getText(R.string.ok).toString(), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            saveCallback.execute(false);
                                        }
                                    })
                                    .create().show();
                        }
                    }
                });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                saveCallback.execute(false);
            }
        });
        alertDialog.show();
    }
    /**
     * The delegate is static inside UploadService and must be set before the service starts.
     * Calling this again replaces it. The delegate keeps the context passed here for its network
     * checks.
     */
    public static void startUploadService(final Context context){
        if(context == null) throw new IllegalArgumentException("Context must not be null");
        UploadService.setDelegate(new UploadService.UploadServiceDelegate() {
            @Override
            public String getUploadAddress(Context context, File f) {
                // Ignores the file and rebuilds the tracked address on each call, so the current
                // install ID and welder are always included.
                return ApplyTrackingDetailsToUrl(context, URL_JOINTMANAGER_UPLOAD);
            }
            @Override
            public boolean isNetworkAvailable() {
                return NetworkHelper.isNetworkAvailable(context);
            }
            @Override
            public File getDirectoryToCheck() {
                return getUploadRoot();
            }
            @Override
            public void addLogEntry(String text) {
                Log.i(TAG_UPLOAD_SERVICE, text);
            }
            @Override
            public String getChannelId() {
                return "uk.co.elririx.smarttorque.uploadservice.channelid";
            }
            @Override
            public int getNotifyIcon() {
                return R.drawable.ic_torquebw;
            }
        });
        context.startService(new Intent(context, UploadService.class));
    }
    /**
     * Parses the installed package's versionName. Any failure yields a default Version instead of
     * throwing.
     */
    public static Version getVersion(Context context)
    {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new Version(pInfo.versionName);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return new Version();
        }
    }

    /**
     * The job's raw resource ID selects which form definition is loaded.
     */
    public static SmartForm getSmartFormFromJob(Context context, BaseTorqueJob job){
        return getSmartFormFromResource(context, job.getResourceFile());
    }

    /**
     * Reads the raw JSON, parses it with Gson and turns on validation. Any failure returns null,
     * including a missing resource, bad JSON, or empty text (Gson then yields null and setting
     * EnableValidation throws), so callers must check for null. The null and pretty-printing
     * options affect only output, not this parse.
     */
    public static SmartForm getSmartFormFromResource(Context context, int resourceId){
        try {
            String json = InputStreamHelper.toString(context.getResources().openRawResource(resourceId));
            com.google.gson.Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
            SmartForm form = gson.fromJson(json, SmartForm.class);
            form.EnableValidation = true;
            return form;
        }
        catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * activity.getPreferences is private to that activity class, so a value saved from one
     * activity is not seen from another.
     */
    private static void setSettingBoolean(Activity activity, String settingName, boolean value){
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editable = settings.edit();
        editable.putBoolean(settingName, value);
        editable.commit();
    }

    private static boolean getSettingBoolean(Activity activity, String settingName, boolean defaultValue){
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        return settings.getBoolean(settingName, defaultValue);
    }

    /**
     * Defaults to true until explicitly turned off; speech below behaves the same way.
     */
    public static boolean getVibrateEnabled(Activity activity){
        return getSettingBoolean(activity, "enable_vibrate", true);
    }

    public static void setVibrateEnabled(Activity activity, boolean enable){
        setSettingBoolean(activity, "enable_vibrate", enable);
    }

    public static boolean getSpeechEnabled(Activity activity){
        return getSettingBoolean(activity, "enable_speech", true);
    }

    public static void setSpeechEnabled(Activity activity, boolean enable){
        setSettingBoolean(activity, "enable_speech", enable);
    }

    /**
     * Keyed by device name, so devices sharing a name share one description.
     */
    public static void saveTorqueWrenchDescription(Activity activity, IBluetoothDevice device, String description)
    {
        SharedPreferences.Editor editable = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editable.putString(device.getName(), description);
        editable.commit();
    }

    public static String getTorqueWrenchDescription(Activity activity, IBluetoothDevice device)
    {
        // Falls back to the device name when no description has been saved.
        return activity.getPreferences(Context.MODE_PRIVATE).getString(device.getName(), device.getName());
    }

    /**
     * Appends install ID, app, platform, welder and a fixed version value, all joined with '&', so
     * the input must already contain a query string. Values are inserted as they are. If anything
     * throws, the partly built URL is returned.
     */
    public static String ApplyTrackingDetailsToUrl(Context context, String url){
        String result = url;
        try {
            result += String.format("&installid=%s", getInstallID(context));
            result += "&app=SMARTTORQUE";
            result += "&platform=Android";
            // Skips the welder parameter when no welder is signed in or the caller already
            // supplied one, which avoids duplicates.
            if (!result.contains("welder=") && WelderManager.getInstance().getWelder() != null) {
                result += String.format("&welder=%s", WelderManager.getInstance().getWelder().Reference);
            }
            result += String.format("&version=%s", "1.7");
            return result;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * A null or unlisted version returns false.
     */
    public static boolean isProductVersionTested(String version){
        for(String tested : TESTED_VERSIONS){
            if(tested.equalsIgnoreCase(version)) return true;
        }
        return false;
    }

    /**
     * Builds the same SmartTorque/Uploads path independently of getRoot and creates any missing
     * folders on every call.
     */
    public static File getUploadRoot(){
        File root = new File(new File(Environment.getExternalStorageDirectory(), Common.DIR_ROOT), DIR_UPLOAD);
        root.mkdirs();
        return root;
    }

    /**
     * Pending job folder, created on demand like the upload folder.
     */
    public static File getJobRootPath(){
        File root = new File(new File(Environment.getExternalStorageDirectory(), DIR_ROOT), DIR_PENDING);
        root.mkdirs();
        return root;
    }

    /**
     * Receives the unlock result: true only after a verified code.
     */
    public interface RequireAccessCodeCallback
    {
        void execute(boolean response);
    }
}
