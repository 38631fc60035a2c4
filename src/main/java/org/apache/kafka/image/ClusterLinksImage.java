/*
 * Holds an immutable snapshot of cluster links as three read-only maps: links by ID, links by
 * name, and the link names for each tenant. write turns each link in the ID map into a
 * ClusterLinkRecord at the highest supported record version and hands them to the consumer as one
 * batch. Equality and hashing use all three maps, while isEmpty checks only the two link maps.
 */
package org.apache.kafka.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.metadata.ClusterLinkRecord;
import org.apache.kafka.common.metadata.MetadataRecordType;
import org.apache.kafka.metadata.ClusterLink;
import org.apache.kafka.server.common.ApiMessageAndVersion;

/**
 * Represents the metadata image of Cluster links configuration.
 * This image consists of maps of links by ID and by name, and of link names by tenant.
 */
public class ClusterLinksImage {
    /**
     * Shared instance built from three empty maps, so isEmpty returns true and write emits an
     * empty batch.
     */
    public static final ClusterLinksImage EMPTY = new ClusterLinksImage(Collections.emptyMap(),
        Collections.emptyMap(),
        Collections.emptyMap());

    private final Map<Uuid, ClusterLink> linksById;

    private final Map<String, ClusterLink> linksByName;

    private final Map<String, Set<String>> linkNamesByTenant;

    public ClusterLinksImage(Map<Uuid, ClusterLink> linksById,
                             Map<String, ClusterLink> linksByName,
                             Map<String, Set<String>> linkNamesByTenant) {
        // unmodifiableMap wraps the caller's map as a read-only view rather than copying it, so
        // later changes the caller makes still show through here.
        this.linksById = Collections.unmodifiableMap(linksById);
        this.linksByName = Collections.unmodifiableMap(linksByName);
        this.linkNamesByTenant = Collections.unmodifiableMap(linkNamesByTenant);
    }

    public boolean isEmpty() {
        // The tenant map is not checked, so an image holding only tenant entries still counts as
        // empty.
        return linksById.isEmpty() && linksByName.isEmpty();
    }

    public Map<Uuid, ClusterLink> linksById() {
        return linksById;
    }

    public Map<String, ClusterLink> linksByName() {
        return linksByName;
    }

    public Set<String> linksForTenant(String tenant) {
        // A tenant with no entry yields an immutable empty set instead of null.
        return linkNamesByTenant.getOrDefault(tenant, Collections.emptySet());
    }

    public void write(Consumer<List<ApiMessageAndVersion>> out) {
        List<ApiMessageAndVersion> batch = new ArrayList<>();
        // Records come from linksById alone and follow its iteration order; linksByName and the
        // tenant map add nothing to the output.
        for (ClusterLink link : linksById.values()) {
            // An absent tenant prefix is written as a null field.
            batch.add(new ApiMessageAndVersion(new ClusterLinkRecord()
                .setClusterLinkName(link.linkName())
                .setClusterLinkId(link.linkId())
                .setTenantPrefix(link.tenantPrefix().orElse(null)),
                MetadataRecordType.CLUSTER_LINK_RECORD.highestSupportedVersion()));
        }
        // The consumer gets exactly one call per write, even when the list is empty.
        out.accept(batch);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClusterLinksImage)) return false;
        ClusterLinksImage other = (ClusterLinksImage) o;
        return linksById.equals(other.linksById) && linksByName.equals(other.linksByName)
            && linkNamesByTenant.equals(other.linkNamesByTenant);
    }

    @Override
    public int hashCode() {
        return Objects.hash(linksById, linksByName, linkNamesByTenant);
    }

    @Override
    public String toString() {
        // The tenant section is left out entirely when that map is empty.
        String tenantLinkNames = linkNamesByTenant.isEmpty() ? "" :
            ", linkNamesByTenant=" + linkNamesByTenant.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(", "));
        return "ClusterLinksImage(" +
            "linksById=" + linksById.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(", ")) +
            ", linksByName=" + linksByName.entrySet().stream()
                .map(e -> e.getKey() + ":" + e.getValue())
                .collect(Collectors.joining(", ")) +
            tenantLinkNames +
            ")";
    }
}
