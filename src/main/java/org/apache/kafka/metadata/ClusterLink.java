/*
 * Holds a cluster link's name, id and optional tenant prefix as an immutable value that is
 * compared by all three fields.
 */
package org.apache.kafka.metadata;

import java.util.Objects;
import java.util.Optional;

import org.apache.kafka.common.Uuid;

/**
 * A cluster link as held by the metadata image: its name, its id and the prefix of the tenant
 * that owns it, if any.
 */
public class ClusterLink {
    private final String linkName;
    private final Uuid linkId;
    private final Optional<String> tenantPrefix;

    public ClusterLink(String linkName, Uuid linkId, Optional<String> tenantPrefix) {
        this.linkName = linkName;
        this.linkId = linkId;
        this.tenantPrefix = tenantPrefix;
    }

    public String linkName() {
        return linkName;
    }

    public Uuid linkId() {
        return linkId;
    }

    public Optional<String> tenantPrefix() {
        return tenantPrefix;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClusterLink)) return false;
        ClusterLink other = (ClusterLink) o;
        // All three fields are compared, the same fields that hashCode hashes, so equal links
        // always hash alike.
        return linkName.equals(other.linkName) && linkId.equals(other.linkId)
            && tenantPrefix.equals(other.tenantPrefix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(linkName, linkId, tenantPrefix);
    }

    @Override
    public String toString() {
        // An absent tenant prefix prints as empty, which looks the same as an empty-string prefix.
        return "ClusterLink(" +
            "linkName=" + linkName +
            ", linkId=" + linkId +
            ", tenantPrefix=" + tenantPrefix.orElse("") +
            ")";
    }
}
