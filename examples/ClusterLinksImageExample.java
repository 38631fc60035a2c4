import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.image.ClusterLinksImage;
import org.apache.kafka.metadata.ClusterLink;

/**
 * Builds a metadata image of three cluster links, two of them under tenant "acme", prints the
 * links of that tenant and of an unknown one, then prints each record that the image writes out.
 */
public class ClusterLinksImageExample {
    public static void main(String[] args) {
        Map<Uuid, ClusterLink> linksById = new HashMap<>();
        Map<String, ClusterLink> linksByName = new HashMap<>();
        Map<String, Set<String>> linkNamesByTenant = new HashMap<>();
        for (ClusterLink link : new ClusterLink[] {
            new ClusterLink("acme-east", Uuid.randomUuid(), Optional.of("acme")),
            new ClusterLink("acme-west", Uuid.randomUuid(), Optional.of("acme")),
            new ClusterLink("shared", Uuid.randomUuid(), Optional.empty())}) {
            linksById.put(link.linkId(), link);
            linksByName.put(link.linkName(), link);
            link.tenantPrefix().ifPresent(tenant ->
                linkNamesByTenant.computeIfAbsent(tenant, t -> new java.util.TreeSet<>()).add(link.linkName()));
        }
        ClusterLinksImage image = new ClusterLinksImage(linksById, linksByName, linkNamesByTenant);

        System.out.println("linksForTenant(acme) = " + image.linksForTenant("acme"));
        System.out.println("linksForTenant(unknown) = " + image.linksForTenant("unknown"));
        image.write(batch -> batch.forEach(record -> System.out.println("record: " + record)));
    }
}
