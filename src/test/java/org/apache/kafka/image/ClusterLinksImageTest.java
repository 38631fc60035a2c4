/*
 * Tests for ClusterLinksImage. write must hand out one batch holding one ClusterLinkRecord per
 * link, carrying the name and, when present, the tenant prefix. linksForTenant answers from the
 * tenant map, and isEmpty and toString treat that map apart from the link maps.
 */
package org.apache.kafka.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.metadata.ClusterLinkRecord;
import org.apache.kafka.metadata.ClusterLink;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.junit.jupiter.api.Test;

public class ClusterLinksImageTest {
    /**
     * One link has a tenant prefix and one does not; the one without must come out with a null
     * tenantPrefix.
     */
    private static final ClusterLink TENANT_LINK = new ClusterLink("east", Uuid.randomUuid(), Optional.of("acme"));
    private static final ClusterLink PLAIN_LINK = new ClusterLink("west", Uuid.randomUuid(), Optional.empty());

    /**
     * Collects each batch that write passes to its consumer, in order.
     */
    private static List<List<ApiMessageAndVersion>> batches(ClusterLinksImage image) {
        List<List<ApiMessageAndVersion>> batches = new ArrayList<>();
        image.write(batches::add);
        return batches;
    }

    @Test
    public void writeHandsOutOneBatchWithOneRecordPerLink() {
        Map<Uuid, ClusterLink> byId = new HashMap<>();
        byId.put(TENANT_LINK.linkId(), TENANT_LINK);
        byId.put(PLAIN_LINK.linkId(), PLAIN_LINK);
        Map<String, ClusterLink> byName = new HashMap<>();
        byName.put(TENANT_LINK.linkName(), TENANT_LINK);
        byName.put(PLAIN_LINK.linkName(), PLAIN_LINK);
        ClusterLinksImage image = new ClusterLinksImage(byId, byName,
            Collections.singletonMap("acme", Collections.singleton("east")));

        List<List<ApiMessageAndVersion>> batches = batches(image);
        assertEquals(1, batches.size());
        Map<Uuid, ClusterLinkRecord> records = new HashMap<>();
        // Records are keyed by link id, so the test does not depend on their order within the
        // batch.
        for (ApiMessageAndVersion message : batches.get(0)) {
            ClusterLinkRecord record = (ClusterLinkRecord) message.message();
            records.put(record.clusterLinkId(), record);
        }
        assertEquals(2, records.size());
        assertEquals("east", records.get(TENANT_LINK.linkId()).clusterLinkName());
        assertEquals("acme", records.get(TENANT_LINK.linkId()).tenantPrefix());
        assertEquals("west", records.get(PLAIN_LINK.linkId()).clusterLinkName());
        assertNull(records.get(PLAIN_LINK.linkId()).tenantPrefix());
        assertEquals(Set.of("east"), image.linksForTenant("acme"));
        // An unknown tenant gives an empty set, not null.
        assertEquals(Collections.emptySet(), image.linksForTenant("unknown"));

        // Even the empty image writes one batch, with no records in it.
        assertEquals(List.of(List.of()), batches(ClusterLinksImage.EMPTY));
    }

    @Test
    public void isEmptyIgnoresTenantEntriesAndToStringOmitsAnEmptyTenantPart() {
        // Only the tenant map is filled, yet isEmpty reports true, and toString prints the entry
        // as acme:[east].
        ClusterLinksImage tenantsOnly = new ClusterLinksImage(Collections.emptyMap(), Collections.emptyMap(),
            Collections.singletonMap("acme", Collections.singleton("east")));
        assertTrue(tenantsOnly.isEmpty());
        assertTrue(tenantsOnly.toString().contains("linkNamesByTenant=acme:[east]"));

        ClusterLinksImage noTenants = new ClusterLinksImage(Collections.singletonMap(PLAIN_LINK.linkId(), PLAIN_LINK),
            Collections.singletonMap(PLAIN_LINK.linkName(), PLAIN_LINK), Collections.emptyMap());
        // With links but no tenants, isEmpty is false and toString leaves the tenant part out.
        assertFalse(noTenants.isEmpty());
        assertFalse(noTenants.toString().contains("linkNamesByTenant"));
    }
}
