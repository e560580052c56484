// Stand-in for falconapi.AsyncCallback of the backend client library (a native binding, absent):
// receives the answer to ApiAgent.callApi.
package falconapi;

public interface AsyncCallback {
    void callback(ApiResult result);
}
