package app.core;

public class CompleteRunnable implements Runnable{

    public final AsyncTask.TaskCallback callback;

    public CompleteRunnable(AppExecutors appExecutors,AsyncTask.TaskCallback callback){
        this.callback=callback;
    }

    @Override
    public void run() {
        // Posted by MainThreadCallback.onStart; forwards the start event.
        callback.onStart();
    }
}
