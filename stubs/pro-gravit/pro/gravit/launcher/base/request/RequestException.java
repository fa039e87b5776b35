// Stand-in for the pro.gravit launcher library: an error answered by the LaunchServer.
package pro.gravit.launcher.base.request;

public final class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
