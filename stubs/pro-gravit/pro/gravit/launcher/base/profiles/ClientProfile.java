// Stand-in for the pro.gravit launcher library: a game profile as the server lists it.
package pro.gravit.launcher.base.profiles;

import java.util.List;

import pro.gravit.launcher.base.profiles.optional.OptionalFile;
import pro.gravit.launcher.core.hasher.FileNameMatcher;

public final class ClientProfile {
    private String title;
    private String dir;
    private String info;
    private List<String> displayTags;
    private String coverImage;
    private String assetDir;
    private List<String> update;
    private List<String> updateExclusions;
    private List<String> assetUpdate;
    private List<OptionalFile> optional;

    public String getTitle() { return title; }

    public String getDir() { return dir; }

    public String getInfo() { return info; }

    public List<String> getDisplayTags() { return displayTags == null ? List.of() : displayTags; }

    public String getCoverImage() { return coverImage; }

    public String getAssetDir() { return assetDir; }

    public List<OptionalFile> getOptional() { return optional == null ? List.of() : optional; }

    public FileNameMatcher getClientUpdateMatcher() { return new FileNameMatcher(update, updateExclusions); }

    public FileNameMatcher getAssetUpdateMatcher() { return new FileNameMatcher(assetUpdate, List.of()); }
}
