/*
 * Carries an error code and message to a callback's onError when run; MainThreadCallback posts it
 * so onError runs on the Handler's thread.
 */
package app.core;

public class ErrorRunnable implements Runnable{

    public final AsyncTask.TaskCallback callback;

    public final int code;

    public final String message;

    public ErrorRunnable(AppExecutors appExecutors,AsyncTask.TaskCallback callback,int code,String message){
        this.callback=callback;
        this.code=code;
        this.message=message;
    }

    @Override
    public void run() {
        callback.onError(code,message);
    }
}
