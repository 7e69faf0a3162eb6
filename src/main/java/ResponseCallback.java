/**
 * Callback that receives a status code and a result object.
 */
public interface ResponseCallback {

    void handle(int status, Object data);

}
