/*
 * Dumps the main log buffer, keeping only error-level lines, and the whole crash buffer. If either
 * holds text, it writes them to the file log and to Crashlytics, then clears logcat. Nothing is
 * sent through the task callback, and the request values carry no data.
 */
package app.nodeline.usecase

import android.text.TextUtils
import app.core.AsyncTask
import app.core.util.FileLogger
import com.crashlytics.android.Crashlytics
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * Collects the error and crash logs from logcat and reports them.
 */
class LogCollectUseCase : AsyncTask<LogCollectUseCase.LogCollectRequestValues, LogCollectUseCase.LogCollectResponseValues>() {

    override fun doInBackground(params: LogCollectRequestValues) {

        val error = StringBuilder()
        val crash = StringBuilder()
        try {
            val logcatError = arrayOf("logcat", "-d", "-b", "main", "-v", "time")
            val logcatCrash = arrayOf("logcat", "-d", "-b", "crash", "-v", "time")

            // The -d flag makes logcat print the buffer and exit, so the read loop ends at the end
            // of the stream instead of following new output.
            var process: Process? = Runtime.getRuntime().exec(logcatError)
            if (process?.inputStream != null) {
                val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    // With -v time the level tag follows a space, so this keeps the E/ level
                    // lines.
                    if (line!!.contains(" E/")) {
                        error.append(line).append("\n")
                    }
                }
                // The stream is read to its end before waitFor, so the child never blocks on a
                // full output pipe.
                process.waitFor()
                bufferedReader.close()
                process.destroy()
            }

            process = Runtime.getRuntime().exec(logcatCrash)
            if (process?.inputStream != null) {
                val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    crash.append(line).append("\n")
                }
                process.waitFor()
                bufferedReader.close()
                process.destroy()
            }
        } catch (exception: IOException) {
        }

        // An IOException from either exec ends collection early, but whatever was read by then is
        // still reported here.
        if (!TextUtils.isEmpty(error) || !TextUtils.isEmpty(crash)) {
            FileLogger.log("Main Log: $error \n CrashLog: $crash")

            //Report the logs together with a forced exception
            try {
                Crashlytics.log("Main: $error \n Crash: $crash")
                // The ArithmeticException thrown here becomes the recorded non-fatal.
                val i = 1 / 0
            } catch (exp: Exception) {
                Crashlytics.logException(exp)
            }

            //Clean Logcat
            try {
                // Clearing the buffers keeps the next run from reporting the same lines again.
                Runtime.getRuntime().exec("logcat -c")
            } catch (ignored: Exception) {
            }
        }

    }

    class LogCollectRequestValues : TaskParams

    class LogCollectResponseValues : TaskResult
}
