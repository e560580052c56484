/*
 * Delivers a task result to a callback's onSuccess when run; MainThreadCallback posts it through
 * the host's main Handler.
 */
package app.core;

public class SuccessRunnable implements Runnable{

    public final AsyncTask.TaskCallback callback;

    public final AsyncTask.TaskResult result;

    public SuccessRunnable(AppExecutors appExecutors,AsyncTask.TaskCallback callback,AsyncTask.TaskResult result){
        this.callback=callback;
        this.result=result;
    }

    @Override
    public void run() {
        callback.onSuccess(result);
    }
}
