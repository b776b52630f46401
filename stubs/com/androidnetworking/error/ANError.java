// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves: the error
// handed to onError for a failed request, a non-2xx reply or a body that is not JSON.
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable cause) {
        super(cause);
    }
}
