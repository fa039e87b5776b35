// Stand-in for the pro.gravit launcher library: the logged-in player.
package pro.gravit.launcher.base.profiles;

import java.util.UUID;

public final class PlayerProfile {
    public String username;
    public UUID uuid;

    public PlayerProfile() {}

    public PlayerProfile(String username, UUID uuid) {
        this.username = username;
        this.uuid = uuid;
    }
}
