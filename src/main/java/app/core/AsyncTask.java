package app.core;

/**
 * Subclasses report through callback, which TaskRunner.execute sets before doInBackground runs on
 * a pool thread.
 */
public abstract class AsyncTask<Q extends AsyncTask.TaskParams, P extends AsyncTask.TaskResult> {

    //内部接口 开始异步任务所需要的参数 Q必须实现此接口
    public interface TaskParams {
    }

    //内部接口 task任务完成时的输出结果
    public interface TaskResult {
    }

    //内部接口 定义回调接口 记录任务的生命周期
    public interface TaskCallback<R> {
        void onStart();

        void onSuccess(R result);

        void onError(int code, String message);
    }

    //task参数
    public Q params;

    //callback
    public TaskCallback<P> callback;

    /**
     * 抽象方法后台工作
     * @param params 参数
     */
    public abstract void doInBackground(Q params);
}
