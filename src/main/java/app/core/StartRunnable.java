/*
 * Holds a task callback so that its onStart event can be posted to another thread and delivered
 * there.
 */
package app.core;

public class StartRunnable implements Runnable{

    public final AsyncTask.TaskCallback callback;

    public StartRunnable(AppExecutors appExecutors,AsyncTask.TaskCallback callback){
        this.callback=callback;
    }

    @Override
    public void run() {
        // Posted by MainThreadCallback.onStart; forwards the start event.
        callback.onStart();
    }
}
