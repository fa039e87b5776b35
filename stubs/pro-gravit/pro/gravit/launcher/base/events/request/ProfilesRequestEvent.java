// Stand-in for the pro.gravit launcher library: answer to ProfilesRequest.
package pro.gravit.launcher.base.events.request;

import java.util.List;

import pro.gravit.launcher.base.profiles.ClientProfile;

public final class ProfilesRequestEvent {
    public List<ClientProfile> profiles;

    public ProfilesRequestEvent() {}

    public ProfilesRequestEvent(List<ClientProfile> profiles) {
        this.profiles = profiles;
    }
}
