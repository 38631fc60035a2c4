/*
 * Implements the tier object store over an AWS SDK v2 S3 client that the constructor builds once
 * from the config's region, credentials file, bucket and prefix. Each put and get asks the
 * metadata object for the full key and passes the store prefix so that it is prepended. Listing
 * and version deletion take keys relative to that prefix, and add or strip the prefix themselves.
 * All calls share the one client, which close releases.
 */
package kafka.tier.store;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.profiles.ProfileFile;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.DeleteObjectsResponse;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsRequest;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/**
 * The tier object store on S3, with path-style access. The endpoint is the SDK's own setting
 * (AWS_ENDPOINT_URL_S3 or the system property aws.endpointUrlS3) when one is given. A credentials
 * file, when set, is read as an AWS profile file; otherwise the SDK's default credentials apply.
 */
public class S3TierObjectStore implements TierObjectStore {
    private final S3Client client;
    private final String bucket;
    private final String prefix;

    public S3TierObjectStore(TierObjectStoreConfig config) {
        // Path-style addressing puts the bucket in the URL path rather than in the host name.
        S3ClientBuilder builder = S3Client.builder().forcePathStyle(true);
        // With no region set, the builder resolves one through the SDK's default region lookup.
        if (config.region != null) {
            builder.region(Region.of(config.region));
        }
        if (config.credFilePath != null) {
            builder.credentialsProvider(ProfileCredentialsProvider.builder()
                .profileFile(ProfileFile.builder().content(Paths.get(config.credFilePath))
                    .type(ProfileFile.Type.CREDENTIALS).build())
                .build());
        }
        this.client = builder.build();
        this.bucket = config.bucket;
        this.prefix = config.prefix;
    }

    @Override
    public void putObject(ObjectStoreMetadata metadata, File file, FileType fileType) {
        // The metadata builds the whole key, prefix included, and the body is streamed from the
        // file.
        client.putObject(PutObjectRequest.builder().bucket(bucket).key(metadata.toPath(prefix, fileType)).build(),
            RequestBody.fromFile(file));
    }

    @Override
    public void putBuffer(ObjectStoreMetadata metadata, ByteBuffer buffer, FileType fileType) {
        // Only the bytes between the buffer's position and its limit are sent.
        client.putObject(PutObjectRequest.builder().bucket(bucket).key(metadata.toPath(prefix, fileType)).build(),
            RequestBody.fromRemainingByteBuffer(buffer));
    }

    @Override
    public ByteBuffer getObject(ObjectStoreMetadata metadata, FileType fileType) {
        // No version id is given, so S3 returns the current version, and the whole object is held
        // in memory.
        return client.getObjectAsBytes(b -> b.bucket(bucket).key(metadata.toPath(prefix, fileType))).asByteBuffer();
    }

    /**
     * Keys are given and returned relative to the store's prefix.
     */
    @Override
    public Map<String, List<VersionInformation>> listObject(String keyPrefix, boolean getVersionInfo) {
        Map<String, List<VersionInformation>> objects = new HashMap<>();
        if (!getVersionInfo) {
            // The paginator fetches each page as it is iterated. Keys come back with the store
            // prefix, so cutting prefix.length() characters makes them relative: with prefix "p/",
            // the key "p/segments/a" becomes "segments/a".
            client.listObjectsV2Paginator(ListObjectsV2Request.builder().bucket(bucket).prefix(prefix + keyPrefix).build())
                .contents().forEach(object -> objects.put(object.key().substring(prefix.length()), new ArrayList<>()));
            return objects;
        }
        client.listObjectVersionsPaginator(ListObjectVersionsRequest.builder().bucket(bucket).prefix(prefix + keyPrefix).build())
            .forEach(page -> {
                // Versions and delete markers of one key collect in the same list, and within a
                // page, versions are added before markers.
                page.versions().forEach(v -> objects.computeIfAbsent(v.key().substring(prefix.length()), k -> new ArrayList<>())
                    .add(new VersionInformation(v.versionId())));
                page.deleteMarkers().forEach(m -> objects.computeIfAbsent(m.key().substring(prefix.length()), k -> new ArrayList<>())
                    .add(new VersionInformation(m.versionId())));
            });
        return objects;
    }

    @Override
    public void deleteVersions(List<KeyAndVersion> keys) {
        List<ObjectIdentifier> objects = keys.stream()
            .map(k -> ObjectIdentifier.builder().key(prefix + k.key()).versionId(k.versionId()).build())
            .collect(Collectors.toList());
        DeleteObjectsResponse response = client.deleteObjects(DeleteObjectsRequest.builder().bucket(bucket)
            .delete(Delete.builder().objects(objects).build()).build());
        // DeleteObjects reports per-key failures in the response instead of throwing, so they are
        // checked here; hasErrors tells a returned error list apart from an absent one.
        if (response.hasErrors() && !response.errors().isEmpty()) {
            throw new IllegalStateException("Objects were not deleted: " + response.errors());
        }
    }

    @Override
    public void close() {
        client.close();
    }
}
