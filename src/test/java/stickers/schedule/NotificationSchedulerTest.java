/*
 * Checks that building MainActivity leaves three unique WorkManager works enqueued and unfinished,
 * backed by exactly three pending JobScheduler jobs whose services the package manager can
 * resolve.
 */
package stickers.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import fenlario.com.stickers.MainActivity;
import fenlario.com.stickers.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {

    @After
    public void clearStartupState() {
        // Runs after every test, failed or not, so startup state from one test does not carry into
        // the next.
        TestSupport.clearStartupState();
    }

    @Test
    public void homeSchedulesAllThreeWorks() throws Exception {
        TestSupport.startStubServer();
        TestSupport.startProviders();
        Robolectric.buildActivity(MainActivity.class).setup();
        WorkManager wm = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        String[] names = {"werhg4efh5h", "notification_offline", "notification_new_sticker"};
        // Scheduling is not finished when setup returns, so this polls until every name has a
        // WorkInfo and exactly three jobs are pending.
        TestSupport.waitFor(() -> {
            for (String name : names) {
                if (wm.getWorkInfosForUniqueWork(name).get().isEmpty()) return false;
            }
            return jobs.getAllPendingJobs().size() == 3;
        });
        for (String name : names) {
            List<WorkInfo> infos = wm.getWorkInfosForUniqueWork(name).get();
            assertEquals(1, infos.size());
            // isFinished is true only for succeeded, failed and cancelled work, so each work must
            // still be waiting or running.
            assertFalse(infos.get(0).getState().isFinished());
        }
        // JobScheduler runs them through WorkManager's service, which the manifest must declare
        for (JobInfo job : jobs.getAllPendingJobs()) {
            // getServiceInfo throws NameNotFoundException for an undeclared component, so the
            // result is dropped and only that throw can fail the test.
            RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(job.getService(), 0);
        }
    }
}
