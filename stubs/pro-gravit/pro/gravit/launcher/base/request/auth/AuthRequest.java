// Stand-in for the pro.gravit launcher library: login request ("auth").
package pro.gravit.launcher.base.request.auth;

import pro.gravit.launcher.base.events.request.AuthRequestEvent;
import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.base.request.auth.password.AuthPassword;

public final class AuthRequest extends Request<AuthRequestEvent> {
    private static volatile boolean providersRegistered;

    public final String login;
    public final AuthPassword password;
    public final String authId;
    public final boolean getSession;
    public final ConnectTypes authType;

    public AuthRequest(String login, AuthPassword password, String authId, boolean getSession, ConnectTypes authType) {
        // This check exists only in the stub; the library's constructor just stores its fields.
        if (!providersRegistered) throw new IllegalStateException("Провайдеры авторизации не зарегистрированы");
        this.login = login;
        this.password = password;
        this.authId = authId;
        this.getSession = getSession;
        this.authType = authType;
    }

    /** Must run before the first AuthRequest is built. */
    public static void registerProviders() {
        providersRegistered = true;
    }

    @Override
    public String getType() { return "auth"; }

    @Override
    public Class<AuthRequestEvent> getEventClass() { return AuthRequestEvent.class; }

    public enum ConnectTypes { CLIENT, API }
}
