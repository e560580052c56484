/*
 * Runs an AsyncTask's doInBackground on the host's thread pool and routes the task's lifecycle
 * reports back through the host's main Handler. execute stores the params on the task and replaces
 * the caller's callback with a MainThreadCallback, so each onStart, onSuccess or onError the task
 * reports is re-posted as a runnable for the original callback. Every path casts host to
 * AppExecutors, so any other ExecutorHost fails with ClassCastException. execute itself never
 * calls onStart; the task reports every stage.
 */
package app.core;

public class TaskRunner {

    /**
     * 创建线程池的Host
     */
    public ExecutorHost host;

    //执行任务
    public <T extends AsyncTask.TaskParams, R extends AsyncTask.TaskResult> void execute(final AsyncTask<T, R> task, T params, AsyncTask.TaskCallback<R> callback) {
        task.params=params;
        task.callback=new MainThreadCallback<R>(callback,this);
        AppExecutors host= (AppExecutors) this.host;
        host.executor.execute(new Runnable() {
            @Override
            public void run() {
                task.doInBackground(task.params);
            }
        });
    }

    public static final class MainThreadCallback<V extends AsyncTask.TaskResult> implements AsyncTask.TaskCallback<V>{

        public final AsyncTask.TaskCallback<V> callback;

        public final TaskRunner taskRunner;

        public MainThreadCallback(AsyncTask.TaskCallback<V> callback,TaskRunner taskRunner){
            this.callback=callback;
            this.taskRunner=taskRunner;
        }

        @Override
        public void onStart() {
            AppExecutors host= (AppExecutors) taskRunner.host;
            host.mainHandler.post(new StartRunnable(host,callback));
        }

        @Override
        public void onSuccess(V result) {
            AppExecutors host= (AppExecutors) taskRunner.host;
            host.mainHandler.post(new SuccessRunnable(host,callback,result));
        }

        @Override
        public void onError(int code, String message) {
            AppExecutors host= (AppExecutors) taskRunner.host;
            host.mainHandler.post(new ErrorRunnable(host,callback,code,message));
        }
    }

    /////////////////////helper///////////////////////

    public static TaskRunner instance;

    public TaskRunner(ExecutorHost host){
        this.host=host;
    }

    //获取单例
    public static TaskRunner getInstance(){
        // Lazily creates the shared runner with a new AppExecutors; later calls return that same
        // instance.
        if(instance==null){
            instance=new TaskRunner(new AppExecutors());
        }
        return instance;
    }
}
