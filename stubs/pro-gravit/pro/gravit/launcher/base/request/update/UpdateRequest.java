// Stand-in for the pro.gravit launcher library: hashed tree of an update dir ("update").
package pro.gravit.launcher.base.request.update;

import pro.gravit.launcher.base.events.request.UpdateRequestEvent;
import pro.gravit.launcher.base.request.Request;

public final class UpdateRequest extends Request<UpdateRequestEvent> {
    public final String dirName;

    public UpdateRequest(String dirName) {
        this.dirName = dirName;
    }

    @Override
    public String getType() { return "update"; }

    @Override
    public Class<UpdateRequestEvent> getEventClass() { return UpdateRequestEvent.class; }
}
