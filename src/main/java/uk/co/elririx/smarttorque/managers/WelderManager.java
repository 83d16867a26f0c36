package uk.co.elririx.smarttorque.managers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import uk.co.elririx.smarttorque.objects.Common;

public class WelderManager {
    private static WelderManager instance = null;

    private Welder m_welder = null;
    private WelderProfile m_profile = null;

    protected WelderManager() { }

    /**
     * Returns the singleton instance of the manager
     */
    public static WelderManager getInstance() {
        if (WelderManager.instance == null) {
            WelderManager.instance = new WelderManager();
        }

        return WelderManager.instance;
    }

    /**
     * Attempts to download a welder from the host
     * @param context application context
     * @param username username to authenticate with
     * @param password password corresponding to the username
     * @throws Exception
     */
    public Welder DownloadWelder(Context context, String username, String password) throws Exception {
        // download the welder object from the server
        Welder welder = (Welder) GetRemoteData(context, new TypeToken<Welder>(){}.getType(), "get_welder", String.format("username=%s&password=%s", URLEncoder.encode(username, "UTF-8"), URLEncoder.encode(password, "UTF-8")));

        // download the profiles for the current welder
        Collection<WelderProfile> profiles = (Collection<WelderProfile>) GetRemoteData(context, new TypeToken<Collection<WelderProfile>>(){}.getType(), "get_profiles", String.format("welder=%s", welder.Reference));

        // attach the profile object to the welder object
        welder.Profiles = profiles.toArray(new WelderProfile[profiles.size()]);

        return welder;
    }

    /**
     * Attempts to download an updated version of a welder from the host
     * @param context application context
     * @param reference reference of the welder to download
     * @throws Exception
     */
    public Welder DownloadWelder(Context context, String reference) throws Exception {
        // download the welder object from the server
        Welder welder = (Welder) GetRemoteData(context, new TypeToken<Welder>(){}.getType(), "get_welder", String.format("reference=%s", reference));

        // download the profiles for the current welder
        Collection<WelderProfile> profiles = (Collection<WelderProfile>) GetRemoteData(context, new TypeToken<Collection<WelderProfile>>(){}.getType(), "get_profiles", String.format("welder=%s", welder.Reference));

        // attach the profile object to the welder object
        welder.Profiles = profiles.toArray(new WelderProfile[profiles.size()]);

        return welder;
    }

    /**
     * Serializes a welder to the file system
     * @param welder welder to serialize to the file system
     * @throws Exception
     */
    public void SaveWelder(Welder welder) throws Exception {
        if (welder == null) {
            return;
        }

        File welderFile = getWelderFile(welder.Username);
        if (welderFile == null) {
            throw new IOException("Invalid welder username");
        }
        FileOutputStream fos = new FileOutputStream(welderFile);
        try {
            fos.write(new GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(welder).getBytes());
        } finally {
            fos.close();
        }
    }

    /**
     * Removes a welder from the file system
     * @param welder welder object to be deleted
     */
    public void DeleteWelder(Welder welder) {
        if (welder == null) {
            return;
        }

        File welderFile = getWelderFile(welder.Username);
        if (welderFile == null) {
            return;
        }
        welderFile.delete();
    }

    /**
     * Returns the file for a welder, or null if it would fall outside the welder folder
     * @param username username of the welder
     */
    private static File getWelderFile(String username) {
        File root = Common.getWelderRoot();
        File file = new File(root, String.format("%s.dat", username));
        try {
            String rootPath = root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.startsWith(rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file;
    }

    /**
     * Returns an array of all welders stored on the file system
     * @throws Exception
     */
    public Welder[] getWelders() throws Exception {
        ArrayList<Welder> welders = new ArrayList<>();

        File[] files = Common.getWelderRoot().listFiles();
        if (files == null) {
            return welders.toArray(new Welder[welders.size()]);
        }

        for (File file : files) {
            if (!file.getName().endsWith(".dat")) {
                continue;
            }

            // read welder object back into memory
            StringBuilder text = new StringBuilder();
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
            }
            finally {
                if (br != null) {
                    br.close();
                }
            }

            // ensure we parsed some text
            if (text.length() <= 0) {
                continue;
            }

            Welder welder = new GsonBuilder().serializeNulls().setPrettyPrinting().create().fromJson(text.toString(), Welder.class);
            if (welder != null) {
                welders.add(welder);
            }
        }

        return welders.toArray(new Welder[welders.size()]);
    }

    /**
     * Checks for updates to all welders
     * @param context application context
     */
    public void RefreshWelders(Context context) {
        try {
            for (Welder w : getWelders()) {
                try {
                    Welder updated = DownloadWelder(context, w.Reference);
                    if (updated != null) {
                        w.CopyTo(updated);
                        SaveWelder(updated);
                    }
                }
                catch (WelderException ex) {
                    Log.w(Common.TAG, "WelderManager.RefreshWelders: (WelderException) Error refreshing welder", ex);
                    // check for invalid welder using error codes from the server
                    int code = ex.getErrorCode();
                    if (code == 1 || code == 3) {
                        // delete the locally stored welder
                        DeleteWelder(w);
                    }
                }
                catch (Exception ex) {
                    Log.e(Common.TAG, "WelderManager.RefreshWelders: (Exception) Error refreshing welder", ex);
                    return;
                }
            }
        }
        catch (Exception ex) {
            Log.e(Common.TAG, "WelderManager.RefreshWelders: Error refreshing welders", ex);
        }
    }

    /**
     * Makes a HTTP request to the server and parses the results into an object of the requested type
     * @param context application context
     * @param type type of object required
     * @param action method to request from the server
     * @param parameters parameters to append to the URL
     * @throws Exception
     */
    private Object GetRemoteData(Context context, Type type, String action, String parameters) throws Exception {
        String url = String.format(Common.URL_WELDER_LOGIN_URL, action, parameters);
        url = Common.ApplyTrackingDetailsToUrl(context, url);

        Request request = new Request.Builder()
                .url(url)
                .build();

        OkHttpClient http = new OkHttpClient();
        Response response = http.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException(String.format("Server error %d", response.code()));
        }

        String json = response.body().string();
        Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();

        try {
            // check for error
            RemoteError error = gson.fromJson(json, RemoteError.class);
            if (error.Error != null && error.Error.length() > 0) {
                throw new WelderException(error.Error);
            }
        } catch (JsonSyntaxException e) {
            // not parseable as an error object; check for a plain object holding only an error
            try {
                JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
                if (jsonObject.size() == 1 && jsonObject.get("Error") != null) {
                    Log.e(Common.TAG, "Json parsing error", e);
                }
            }
            catch (Exception e2) {
                // DO NOTHING
            }
        }

        // use gson to convert json -> objects
        return new Gson().fromJson(json, type);
    }

    public Welder getWelder() {
        return m_welder;
    }

    public void setWelder(Welder welder) {
        m_welder = welder;
    }

    public WelderProfile getProfile() {
        return m_profile;
    }

    public void setProfile(WelderProfile welderProfile) {
        m_profile = welderProfile;
    }

    public boolean isAuthenticated() {
        return m_welder != null && m_profile != null;
    }

    public void logout() {
        m_welder = null;
        m_profile = null;
    }

    @Override
    public String toString() {
        String output = "";

        if (isAuthenticated()) {
            output += String.format("WELDER=%s\r\n", m_welder.Reference);
            output += String.format("PROFILE=%s\r\n", m_profile.Reference);
        }

        return output;
    }

    public static class Welder implements Serializable {
        private static final long serialVersionUID = -3614846693928577865L;
        public String Name;
        public String Username;
        public String Password;
        public String Reference;
        public WelderProfile[] Profiles;

        @Override
        public String toString() {
            return this.Name;
        }

        public boolean isBypass() {
            return this.Profiles == null || this.Profiles.length == 0;
        }

        public static Welder createBypass(String company) {
            Welder welder = new Welder();
            welder.Name = company;
            welder.Reference = company;
            return welder;
        }

        public void CopyTo(Welder w) {
            w.Password = this.Password;
        }
    }

    public static class WelderProfile implements Serializable {
        private static final long serialVersionUID = -3512049681662525590L;
        public String Company;
        public String Group;
        public String SubGroup;
        public String Reference;
        public String Account;
        public String Supervisor;

        public String AssetOwner;

        public static WelderProfile createBypass(String company) {
            WelderProfile profile = new WelderProfile();
            profile.Company = company;
            return profile;
        }
    }

    class RemoteError {
        public String Error;
    }

    public static class WelderException extends Exception {
        private int _errorCode;
        private String _errorDescription;

        public WelderException(String message) {
            super(message);
            try {
                String[] pieces = message.split(":");
                if (pieces.length == 2) {
                    setErrorCode(Integer.parseInt(pieces[0]));
                    setErrorDescription(pieces[1]);
                }
            } catch (Exception e) {
                Log.w(Common.TAG, "Error creating welder exception", e);
                setErrorCode(0);
                setErrorDescription(message);
            }
        }

        public int getErrorCode() {
            return this._errorCode;
        }

        private void setErrorCode(int value) {
            this._errorCode = value;
        }

        public String getErrorDescription() {
            return this._errorDescription;
        }

        private void setErrorDescription(String value) {
            this._errorDescription = value;
        }
    }
}
