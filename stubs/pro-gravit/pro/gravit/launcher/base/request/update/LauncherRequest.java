// Stand-in for the pro.gravit launcher library: launcher check request ("launcher").
package pro.gravit.launcher.base.request.update;

import pro.gravit.launcher.base.events.request.LauncherRequestEvent;
import pro.gravit.launcher.base.request.Request;
import pro.gravit.launcher.core.api.features.CoreFeatureAPI;

public final class LauncherRequest extends Request<LauncherRequestEvent> {
    public CoreFeatureAPI.UpdateVariant variant;

    @Override
    public String getType() { return "launcher"; }

    @Override
    public Class<LauncherRequestEvent> getEventClass() { return LauncherRequestEvent.class; }
}
