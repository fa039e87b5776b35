// Stand-in for the pro.gravit launcher library: runtime start-up (request service for DebugProperties.ADDRESS).
package pro.gravit.launcher.runtime.debug;

import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.RequestService;

public final class DebugMain {
    private DebugMain() {}

    /** Creates a request service with a fresh session for the current ADDRESS. */
    public static void initialize() {
        RequestService service = new RequestService(DebugProperties.ADDRESS);
        service.connect();
        Request.setRequestService(service);
    }
}
