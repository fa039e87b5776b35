// Stand-in for the pro.gravit launcher library: answer to UpdateRequest.
package pro.gravit.launcher.base.events.request;

import pro.gravit.launcher.core.hasher.HashedDir;

public final class UpdateRequestEvent {
    public HashedDir hdir;
    /** Base url of the dir's files, ends with '/'. */
    public String url;

    public UpdateRequestEvent() {}

    public UpdateRequestEvent(HashedDir hdir, String url) {
        this.hdir = hdir;
        this.url = url;
    }
}
