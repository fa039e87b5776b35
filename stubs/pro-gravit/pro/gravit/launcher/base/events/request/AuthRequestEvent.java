// Stand-in for the pro.gravit launcher library: answer to AuthRequest.
package pro.gravit.launcher.base.events.request;

import pro.gravit.launcher.base.profiles.PlayerProfile;

public final class AuthRequestEvent {
    public PlayerProfile playerProfile;
    public String accessToken;
    public OAuthRequestEvent oauth;

    public static final class OAuthRequestEvent {
        public String accessToken;
    }
}
