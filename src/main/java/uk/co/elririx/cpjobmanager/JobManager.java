package uk.co.elririx.cpjobmanager;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uk.co.elririx.cphelpers.StringHelper;

/**
 * The job manager will be used to carry out various functions on jobs in a consistent and reliable manner
 * All job objects derived from base job will be usable by the manager
 */
public class JobManager {

    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    /**
     * Created on first getInstance and shared after; root path, log callback and context job live
     * on this one object.
     */
    private static JobManager instance = null;

    /**
     * Creates a log message
     */
    public interface JobManagerLogCallback {
        void onMessageCallback(String message);
    }

    /**
     * The configuration for the job
     */
    public static class NewJobConfig {
        /* The app version at the time of job creation*/
        public String AppVersion;
        /* Any status flags for the app at the time of job creation */
        public int AppStatusFlags;
        /* The name/ID of the welder profile to use to create this job */
        public String WelderProfile;
        /* The name/ID of the welder */
        public String Welder;
        /* The operator name/ID currently logged into the device */
        public String OperatorName;
    }

    /**
     * Each job folder holds its JSON in this file; getPendingJobs deletes any job folder without
     * it.
     */
    private final String FILE_JOB = "job.dat";
    private final int BUFFER_SIZE = 65536;

    private File rootPath;
    private JobManagerLogCallback logCallback = null;

    // Single instance only
    private JobManager() {

    }

    public static JobManager getInstance() {
        if (instance == null) {
            instance = new JobManager();
        }
        return instance;
    }

    /**
     * Call this method to add an optional logger to receive message from the job processor. Leave this method un-used to ignore messages from the processor
     */
    public void setLogCallback(JobManagerLogCallback cb) {
        logCallback = cb;
    }

    /**
     * Set the job root path in the file system, this should be set if using any file methods in the manager
     */
    public void setRootPath(File root) {
        // Jobs are stored as root/class simple name/job reference/job.dat. Every file method
        // throws while this is null.
        rootPath = root;
    }

    private BaseJob contextJob = null;

    public BaseJob getContextJob() {
        return contextJob;
    }

    public void setContextJob(BaseJob job) {
        contextJob = job;
    }

    /**
     * Creates a new job
     **/
    @SuppressWarnings("unchecked")
    public <T extends BaseJob> T createNewJob(Class<T> jobClass, NewJobConfig jobConfig) throws Exception {
        // Needs an accessible no-argument constructor on jobClass, or this throws.
        T newJob = jobClass.newInstance();
        newJob.InternalJobReference = UUID.randomUUID().toString();

        // Set date time and timezone
        Date now = new Date();
        // Day-first local time with no zone; the offset is kept separately in TimeZoneOffset. The
        // English locale keeps the digits ASCII.
        newJob.DateStarted = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(now);
        newJob.TimeZoneOffset = getCurrentTimezoneOffset();

        // With no config the user fields keep their defaults: empty strings, except OperatorName,
        // which stays null.
        if (jobConfig != null) {
            // User properties
            newJob.AppVersion = StringHelper.isNullOrEmpty(jobConfig.AppVersion) ? "" : jobConfig.AppVersion;
            newJob.AppStatusFlags = jobConfig.AppStatusFlags;
            newJob.Welder = StringHelper.isNullOrEmpty(jobConfig.Welder) ? "" : jobConfig.Welder;
            newJob.WelderProfile = StringHelper.isNullOrEmpty(jobConfig.WelderProfile) ? "" : jobConfig.WelderProfile;
            newJob.OperatorName = StringHelper.isNullOrEmpty(jobConfig.OperatorName) ? "" : jobConfig.OperatorName;
        }

        return newJob;
    }

    /**
     * Will save a job object
     */
    public void saveJob(Context context, BaseJob jobObject) throws Exception {

        saveJob(context, jobObject, jobObject.InternalJobReference);

    }

    /**
     * Will save a job object with the given job reference
     */
    public void saveJob(Context context, BaseJob jobObject, String jobReference) throws Exception {

        // Don't save anything blank.
        if (jobObject.InternalJobReference.isEmpty())
            return;

        // The folder is named after the runtime class's simple name, so same-named classes in
        // different packages share it.
        File rootFolder = getPendingRoot(context, jobObject.getClass().getSimpleName());

        // Create job folder.
        File jobFolder = new File(rootFolder, jobReference);
        // An existing folder is reused and its job.dat overwritten.
        jobFolder.mkdirs();

        // Save job data.
        String jobData = getJsonFromJob(jobObject);
        PrintWriter pw = new PrintWriter(new File(jobFolder, FILE_JOB));
        pw.println(jobData);
        pw.close();

        addLog(String.format("Job %s saved OK", jobObject.InternalJobReference));
    }

    /**
     * Will return a job object
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseJob> T getJob(Context context, Class jobClass, String jobReference) throws Exception {

        // Nothing for blank entries.
        if (jobReference.isEmpty())
            return null;

        // jobClass must be the class the job was saved as, since its simple name selects the
        // folder.
        File jobFolder = new File(getPendingRoot(context, jobClass.getSimpleName()), jobReference);
        File jobFile = new File(jobFolder, FILE_JOB);

        if (!jobFile.exists())
            return null;

        // Read or parse failures return null, the same result as a missing file.
        try {
            FileInputStream input = new FileInputStream(jobFile);
            String jobData = convertStreamToString(input);
            input.close();
            return (T) getJobFromJson(jobData, jobClass);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Will delete a job object
     */
    public void deleteJob(Context context, Class jobClass, String jobReference) throws Exception {
        // Nothing is deleted if the job can't be loaded. The folder removed is the one named by
        // the loaded job's InternalJobReference.
        BaseJob job = getJob(context, jobClass, jobReference);
        deleteJob(context, job);
    }

    /**
     * Will delete a job object
     */
    public void deleteJob(Context context, BaseJob jobObject) throws Exception {

        if (jobObject == null)
            return;

        File rootFolder = getPendingRoot(context, jobObject.getClass().getSimpleName());

        File packageFolder = new File(rootFolder, jobObject.InternalJobReference);
        deleteRecursive(packageFolder);
    }

    public String[] getPendingJobs(Context context, Class jobClass) throws Exception {

        // The job processor needs to retrieve all relevant pending jobs based on given job class
        List<String> pendingJobs = new ArrayList<>();

        File pendingJobsFolder = getPendingRoot(context, jobClass.getSimpleName());

        if (pendingJobsFolder.exists()) {

            for (File file : pendingJobsFolder.listFiles()) {

                if (!file.isDirectory()) // Will only contains directories for each job.
                    continue;

                File jobFile = new File(file, FILE_JOB);

                if (!jobFile.exists()) // Test if the job object exists.
                {
                    // Job object doesn't exist so we delete the package folder.
                    addLog(String.format("Deleting unused package %s", file.getName()));
                    deleteRecursive(file);
                    continue;
                }

                addLog(String.format("Found pending package %s", file.getName()));
                pendingJobs.add(file.getName());

            }
        }

        // Entries are folder names, i.e. job references, in listFiles order.
        return pendingJobs.toArray(new String[pendingJobs.size()]);
    }

    /**
     * Saves the job, zips its folder's files into reference.zip in destinationFolder, overwriting
     * any such file, then deletes the job folder.
     */
    public File compressJob(Context context, BaseJob job, File destinationFolder) throws Exception {
        // Make sure the job is saved first.
        saveJob(context, job);

        // Destination file.
        File destinationFile = new File(destinationFolder, String.format("%s.zip", job.InternalJobReference));
        // Source folder/files.
        File jobFolder = new File(getPendingRoot(context, job.getClass().getSimpleName()), job.InternalJobReference);

        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destinationFile)));
        byte data[] = new byte[BUFFER_SIZE];
        int byteCount;

        for (File file : jobFolder.listFiles()) {

            addLog(String.format("Adding file to zip: %s", file.getAbsolutePath()));

            // Entries are stored by bare file name, so the archive has no folder prefix.
            ZipEntry entry = new ZipEntry(file.getName());
            zos.putNextEntry(entry);

            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream origin = new BufferedInputStream(fis, BUFFER_SIZE);
            // read returns -1 at end of file; only the first byteCount bytes of the buffer are
            // valid each pass.
            while ((byteCount = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                zos.write(data, 0, byteCount);
            }

            origin.close();
            fis.close();
        }
        // Closing finishes the last entry and writes the zip directory; the archive is incomplete
        // before this.
        zos.close();

        // The job folder is removed only after the zip exists; the job then survives only in the
        // archive.
        if (!destinationFile.exists()) {
            throw new Exception("Destination file did not exist");
        }
        // Destination file exists, therefore we will remove the original job content files.
        deleteJob(context, job);
        return destinationFile;
    }

    /**
     * Will tell the job processor to get the first pending job and restore it.
     * If no saved job is found, returns new instance of new job class requested.
     * If multiple saved jobs of the same class are found, deletes them all and returns new instance
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseJob> T restoreSingleInstance(Context context, Class<T> jobType) throws Exception {

        // Fallback result for zero or several pending jobs; it is not saved here.
        T returnJob = getInstance().createNewJob(jobType, null);

        String[] jobs = getInstance().getPendingJobs(context, jobType);

        // Several pending jobs are all deleted and the new job returned. With exactly one, it is
        // loaded, and a load failure returns null instead of the new job.
        if (jobs.length > 1) {

            // We need to tidy the job instances before continuing. We can't interrupt 2 jobs.
            for (String jobRef : jobs) {

                getInstance().deleteJob(context, getInstance().getJob(context, jobType, jobRef));

            }

        } else if (jobs.length == 1) {

            // We only have 1 job to restore from the state bundle.
            returnJob = getInstance().getJob(context, jobType, jobs[0]);

        }

        return returnJob;
    }

    /**
     * Clones a job object
     */
    public BaseJob cloneJob(BaseJob jobToClone) {

        // Clone for the purposes of properties and relationship fields; the job ID is kept.
        if (jobToClone == null)
            return null;

        // Get json from job.
        String jobData = getJsonFromJob(jobToClone);
        // Round trip through JSON, so only @Expose fields are copied; others take the class
        // defaults.
        if (jobData == null || jobData.length() == 0)
            return null;

        // Restore a new instance from the json.
        return getJobFromJson(jobData, jobToClone.getClass());
    }

    /**
     * Gets a file within a job folder
     */
    public File getJobFile(Context context, BaseJob forJob, String filename) throws Exception {

        // Generates a filename for the given job.
        File jobFolder = new File(getPendingRoot(context, forJob.getClass().getSimpleName()), forJob.InternalJobReference);
        // Only builds the path; the class folder is created but not the job folder or file.
        return new File(jobFolder, filename);
    }

    /* ----- Private Methods ----- */

    @SuppressWarnings("unchecked")
    private BaseJob getJobFromJson(String json, Class jobType) {

        if (json == null || json.length() == 0)
            return null;

        try {
            // Gson skips the unknown _Type property; the class comes from the caller.
            return (BaseJob) GSON.fromJson(json, jobType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private String getJsonFromJob(BaseJob jobObject) {

        JsonElement jsonObj = GSON.toJsonTree(jobObject);
        // Records the runtime class's simple name alongside the fields.
        jsonObj.getAsJsonObject().addProperty("_Type", jobObject.getClass().getSimpleName());

        return GSON.toJson(jsonObj);
    }

    private File getPendingRoot(Context context, String folderName) throws Exception {

        checkSetup(context);

        File pendingJobsFolder = new File(rootPath, folderName);
        // Even read-only calls such as getJob leave this class folder behind.
        pendingJobsFolder.mkdirs(); // Create if doesn't exist.
        return pendingJobsFolder;
    }

    private void deleteRecursive(File item) {
        if (!item.exists())
            return;

        if (item.isDirectory()) {
            for (File child : item.listFiles())
                deleteRecursive(child);
        }
        // Children go first because a non-empty directory can't be deleted; failed deletes are not
        // reported.
        item.delete();
    }

    private int getCurrentTimezoneOffset() {

        // Return time zone offset from UTC in milliseconds.
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);

        // Offset in milliseconds at the current instant, so daylight saving is included. Example:
        // UTC+1 gives 3600000.
        return tz.getOffset(cal.getTimeInMillis());

    }

    /**
     * Returns a stream as a string object
     */
    private String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        // readLine strips line endings; each line gets "\n" back, so the text always ends with a
        // newline.
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    private void checkSetup(Context context) throws Exception {

        if (rootPath == null)
            throw new Exception("Root path has not been set. This must be set before use");

    }

    private void addLog(String message) {
        if (logCallback != null)
            logCallback.onMessageCallback(message);
    }

}
