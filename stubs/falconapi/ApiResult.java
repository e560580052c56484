// Stand-in for falconapi.ApiResult of the backend client library (absent): one answer of the
// backend. error is the failure type (server, network, changed, params) when isSuccessful is false.
package falconapi;

public final class ApiResult {
    private final boolean successful;
    private final long code;
    private final String body;
    private final String error;
    private final String errorMsg;

    ApiResult(boolean successful, long code, String body, String error, String errorMsg) {
        this.successful = successful;
        this.code = code;
        this.body = body;
        this.error = error;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccessful() { return successful; }

    public long getCode() { return code; }

    public String getBody() { return body; }

    public String getError() { return error; }

    public String getErrorMsg() { return errorMsg; }

    public void destroy() {
    }

    @Override public String toString() {
        return "ApiResult{" + successful + "," + code + "," + error + "}";
    }
}
