package uk.co.elririx.smarttorque;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.UUID;

import uk.co.elririx.cphelpers.AboutScreenHelper;
import uk.co.elririx.cphelpers.AboutScreenHelper.AboutElementsDataAdapter.AboutElement;
import uk.co.elririx.cphelpers.MessageBoxHelper;
import uk.co.elririx.cpjobmanager.JobManager;
import uk.co.elririx.cpstatus.StatusManager;
import uk.co.elririx.smartforms.SmartFormManager;
import uk.co.elririx.smartforms.objects.Operator;
import uk.co.elririx.smarttorque.base.BaseActivity;
import uk.co.elririx.smarttorque.base.BaseTorqueJob;
import uk.co.elririx.smarttorque.managers.WelderManager;
import uk.co.elririx.smarttorque.objects.Common;
import uk.co.elririx.smarttorque.objects.JobPreUseCheck;
import uk.co.elririx.smarttorque.objects.JobTorque;

/**
 * The main screen, opened once a welder and profile are chosen. Starts torque jobs, pre-use
 * checks and diagnostics.
 */
public class MainActivity extends BaseActivity implements SmartFormManager.SmartFormManagerDelegate {

    SmartFormManager smartFormManager = new SmartFormManager(this, this, Common.REQUEST_SMARTFORMS);

    /**
     * The job whose details the form is capturing. It becomes the context job once the form is
     * complete.
     */
    BaseTorqueJob newJob;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        StatusManager.getInstance().setContext(this, R.id.status_label);

        Common.startUploadService(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The vibrate and speech settings, then this screen's own items
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_about) {
            showAbout();
            return true;
        } else if (item.getItemId() == R.id.action_logout) {
            WelderManager.getInstance().logout();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onTorqueJob(View v) {
        startJob(JobTorque.class);
    }

    public void onPreUseCheck(View v) {
        startJob(JobPreUseCheck.class);
    }

    public void onDiagnostics(View v) {
        startActivity(new Intent(this, Diagnostics.class));
    }

    /**
     * Creates the job for the current welder and profile, then captures its details with the
     * job's form. The job starts from SmartFormCaptureComplete.
     */
    private void startJob(Class<? extends BaseTorqueJob> jobClass) {
        try {
            WelderManager.Welder welder = WelderManager.getInstance().getWelder();
            WelderManager.WelderProfile profile = WelderManager.getInstance().getProfile();

            JobManager.NewJobConfig config = new JobManager.NewJobConfig();
            config.Welder = welder.Reference;
            config.WelderProfile = profile.Reference;
            config.AppVersion = Common.getVersion(this).toString();
            config.AppStatusFlags = StatusManager.getInstance().getStatusFlags();
            config.OperatorName = welder.Name;

            newJob = JobManager.getInstance().createNewJob(jobClass, config);

            smartFormManager.captureFormData(new Operator(Common.getWelderRoot(), UUID.fromString(profile.Reference)), Common.getSmartFormFromJob(this, newJob));
        } catch (Exception e) {
            Log.e(Common.TAG, "Error creating job", e);
            new MessageBoxHelper(this).showMessageBox(e.getMessage());
        }
    }

    @Override
    public void SmartFormCaptureComplete(SmartFormManager.SmartFormManagerDelegateResult result) {
        try {
            smartFormManager.mapResultToObject(this, newJob, result);

            JobManager.getInstance().setContextJob(newJob);
            startActivity(new Intent(this, DoTorque.class));
        } catch (Exception e) {
            Log.e(Common.TAG, "Error starting job", e);
            new MessageBoxHelper(this).showMessageBox(e.getMessage());
        }
    }

    private void showAbout() {
        WelderManager.Welder welder = WelderManager.getInstance().getWelder();
        WelderManager.WelderProfile profile = WelderManager.getInstance().getProfile();

        AboutScreenHelper.showAbout(this, new AboutElement[] {
                new AboutElement(getResources().getString(R.string.aboutVersion), Common.getVersion(this).toString()),
                new AboutElement(getResources().getString(R.string.aboutInstallId), Common.getInstallID(this)),
                new AboutElement(getResources().getString(R.string.aboutWelder), welder.Name),
                new AboutElement(getResources().getString(R.string.aboutCompany), profile.Company)
        });
    }
}
