package kafka.tier.store;

/**
 * One version of an object in the store; a delete marker is a version too.
 */
public class VersionInformation {
    private final String versionId;

    public VersionInformation(String versionId) {
        this.versionId = versionId;
    }

    public String getVersionId() {
        return versionId;
    }
}
