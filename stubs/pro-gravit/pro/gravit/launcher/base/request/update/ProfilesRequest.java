// Stand-in for the pro.gravit launcher library: list of profiles ("profiles").
package pro.gravit.launcher.base.request.update;

import pro.gravit.launcher.base.events.request.ProfilesRequestEvent;
import pro.gravit.launcher.base.request.Request;

public final class ProfilesRequest extends Request<ProfilesRequestEvent> {
    @Override
    public String getType() { return "profiles"; }

    @Override
    public Class<ProfilesRequestEvent> getEventClass() { return ProfilesRequestEvent.class; }
}
