// Stand-in for the pro.gravit launcher library: selects the profile on the server ("setProfile").
package pro.gravit.launcher.base.request.auth;

import pro.gravit.launcher.base.events.request.SetProfileRequestEvent;
import pro.gravit.launcher.base.profiles.ClientProfile;
import pro.gravit.launcher.base.request.Request;

public final class SetProfileRequest extends Request<SetProfileRequestEvent> {
    /** Profile title. */
    public final String client;

    public SetProfileRequest(ClientProfile profile) {
        this.client = profile.getTitle();
    }

    @Override
    public String getType() { return "setProfile"; }

    @Override
    public Class<SetProfileRequestEvent> getEventClass() { return SetProfileRequestEvent.class; }
}
