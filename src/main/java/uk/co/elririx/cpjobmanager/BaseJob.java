package uk.co.elririx.cpjobmanager;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * The base job object. Derived classes can extend this object to add more attributes/func to each job instance
 */
public abstract class BaseJob implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The reference number for this job specific to the instance (i.e. device)
     */
    @Expose
    public String InternalJobReference = "";

    /**
     * The date time the job started on this device
     */
    @Expose
    public String DateStarted = "";

    /**
     * The timezone local to the mobile device creating this job
     */
    @Expose
    public int TimeZoneOffset;

    /**
     * The app version at the time of job creation
     */
    @Expose
    public String AppVersion = "";

    /**
     * Any status flags for the app at the time of job creation
     */
    @Expose
    public int AppStatusFlags = 0;

    /**
     * The name/ID of the welder profile to use to create this job
     */
    @Expose
    public String WelderProfile = "";

    /**
     * The name/ID of the welder
     */
    @Expose
    public String Welder = "";

    /**
     * The operator name/ID currently logged into the device
     */
    @Expose
    public String OperatorName;

    /**
     * The geo location coords of the position when the job was created (optional)
     */
    @Expose
    public String Longitude = "";
    /**
     * Location fields are text and stay empty while no position is recorded.
     */
    @Expose
    public String Latitude = "";
    @Expose
    public String LocationProvider = "";
    /**
     * Starts at -1 and keeps it until an accuracy is set.
     */
    @Expose
    public int Accuracy = -1;

}
