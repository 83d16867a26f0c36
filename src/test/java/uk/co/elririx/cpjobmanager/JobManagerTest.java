/*
 * Exercises JobManager's file-backed job store inside a temporary folder. It covers creating a job
 * from a config, saving and reloading it, cloning, compressing it to a zip, deleting it, restoring
 * a single pending job and pruning folders that hold no job file. JobManager is a shared instance,
 * so each test first points it at a fresh "pending" folder; this is why every pending list starts
 * empty.
 */
package uk.co.elririx.cpjobmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JobManagerTest {
    public static class SampleJob extends BaseJob {
        @Expose
        public String Notes = "";
        public String NotSaved = "";
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final JobManager manager = JobManager.getInstance();

    @Before
    public void setUp() throws Exception {
        manager.setRootPath(folder.newFolder("pending"));
    }

    @Test
    public void jobIsCreatedSavedFoundClonedCompressedAndDeleted() throws Exception {
        JobManager.NewJobConfig config = new JobManager.NewJobConfig();
        config.AppVersion = "1.7.0";
        config.Welder = "W1";
        SampleJob job = manager.createNewJob(SampleJob.class, config);
        job.Notes = "north flange";
        job.NotSaved = "lost";
        assertEquals("W1", job.Welder);
        // A config without a profile leaves WelderProfile as "" rather than null.
        assertEquals("", job.WelderProfile);

        manager.saveJob(null, job);
        assertArrayEquals(new String[] { job.InternalJobReference }, manager.getPendingJobs(null, SampleJob.class));
        SampleJob loaded = manager.getJob(null, SampleJob.class, job.InternalJobReference);
        assertEquals("north flange", loaded.Notes);
        assertEquals("", loaded.NotSaved);

        SampleJob clone = (SampleJob) manager.cloneJob(job);
        // The clone keeps the same internal reference as the original.
        assertEquals(job.InternalJobReference, clone.InternalJobReference);

        File uploads = folder.newFolder("uploads");
        File zip = manager.compressJob(null, job, uploads);
        assertEquals(job.InternalJobReference + ".zip", zip.getName());
        try (ZipFile archive = new ZipFile(zip)) {
            assertTrue(archive.getEntry("job.dat") != null);
        }
        // Compressing takes the job off the pending list. The zip is named after the job's
        // reference and holds job.dat.
        assertEquals(0, manager.getPendingJobs(null, SampleJob.class).length);

        // The job is saved again, so there is a pending job for deleteJob to remove.
        manager.saveJob(null, job);
        manager.deleteJob(null, SampleJob.class, job.InternalJobReference);
        assertNull(manager.getJob(null, SampleJob.class, job.InternalJobReference));
    }

    @Test
    public void restoreSingleInstanceKeepsOneJobAndDropsSeveral() throws Exception {
        SampleJob only = manager.createNewJob(SampleJob.class, null);
        manager.saveJob(null, only);
        assertEquals(only.InternalJobReference, manager.restoreSingleInstance(null, SampleJob.class).InternalJobReference);

        SampleJob second = manager.createNewJob(SampleJob.class, null);
        manager.saveJob(null, second);
        // With two jobs pending, the result is a new job whose reference differs from both, and
        // both saved jobs are gone.
        SampleJob restored = manager.restoreSingleInstance(null, SampleJob.class);
        assertNotEquals(only.InternalJobReference, restored.InternalJobReference);
        assertNotEquals(second.InternalJobReference, restored.InternalJobReference);
        assertEquals(0, manager.getPendingJobs(null, SampleJob.class).length);
    }

    @Test
    public void folderWithoutJobFileIsRemovedFromPendingList() throws Exception {
        // This is the layout the listing reads: each job type has a folder named after its class
        // under the root, and one folder per job inside it.
        File orphan = new File(new File(new File(folder.getRoot(), "pending"), "SampleJob"), "orphan");
        assertTrue(orphan.mkdirs());
        assertEquals(0, manager.getPendingJobs(null, SampleJob.class).length);
        // Listing the pending jobs also deletes a job folder that has no job file.
        assertFalse(orphan.exists());
    }
}
