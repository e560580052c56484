/*
 * Checks TaskRunner's delivery rule under Robolectric: whatever a task reports through its
 * callback on the worker is posted to the main looper and arrives unchanged. The helper run()
 * starts one task and waits on its latch until the background report has been made. It then
 * asserts that nothing has been delivered yet and idles the main looper so the posted event runs.
 * One test covers the success, error and onStart paths.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A use case runs on the pool and its callback events arrive, unchanged, on the main thread. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskRunnerTest {

    static final class Params implements AsyncTask.TaskParams {
        final int code;
        Params(int code) { this.code = code; }
    }

    static final class Result implements AsyncTask.TaskResult {
        final String text;
        Result(String text) { this.text = text; }
    }

    /** Reports success for code 0, an error for a positive code, and the failure signal onStart otherwise. */
    static final class Task extends AsyncTask<Params, Result> {
        /**
         * Counted down after the callback call, so the test thread knows the report has been made
         * on the worker.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile Thread worker;

        @Override
        public void doInBackground(Params params) {
            worker = Thread.currentThread();
            // Example: code 7 produces the error message "failed 7", which the recorder stores as
            // "error 7 failed 7".
            if (params.code == 0) callback.onSuccess(new Result("ok"));
            else if (params.code > 0) callback.onError(params.code, "failed " + params.code);
            else callback.onStart();
            done.countDown();
        }
    }

    static final class Recorder implements AsyncTask.TaskCallback<Result> {
        final List<String> events = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();

        @Override public void onStart() { record("start"); }
        @Override public void onSuccess(Result result) { record("success " + result.text); }
        @Override public void onError(int code, String message) { record("error " + code + " " + message); }

        private void record(String event) {
            events.add(event);
            threads.add(Thread.currentThread());
        }
    }

    private Recorder run(int code) throws InterruptedException {
        Task task = new Task();
        Recorder recorder = new Recorder();
        TaskRunner.getInstance().execute(task, new Params(code), recorder);
        // The false that await returns on timeout is ignored; if the worker hangs, the asserts
        // below fail instead.
        task.done.await(5, TimeUnit.SECONDS);
        // The main looper runs posted work only when idled, so an event recorded here would mean
        // it was delivered on the worker thread.
        assertEquals("nothing arrives before the main looper runs", 0, recorder.events.size());
        shadowOf(Looper.getMainLooper()).idle();
        return recorder;
    }

    @Test
    public void successErrorAndFailureSignalArriveOnTheMainThread() throws Exception {
        Recorder success = run(0);
        Recorder error = run(7);
        Recorder failure = run(-1);

        assertEquals(List.of("success ok"), success.events);
        assertEquals(List.of("error 7 failed 7"), error.events);
        assertEquals(List.of("start"), failure.events);
        for (Recorder r : List.of(success, error, failure)) {
            // Each recorder got exactly one event, so its first thread is its only delivery
            // thread.
            assertSame(Looper.getMainLooper().getThread(), r.threads.get(0));
        }
    }
}
