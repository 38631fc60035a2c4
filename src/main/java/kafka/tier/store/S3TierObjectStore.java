package kafka.tier.store;

import java.io.File;
import java.nio.file.Paths;

import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.profiles.ProfileFile;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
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
        S3ClientBuilder builder = S3Client.builder().forcePathStyle(true);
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
        client.putObject(PutObjectRequest.builder().bucket(bucket).key(metadata.toPath(prefix, fileType)).build(),
            RequestBody.fromFile(file));
    }

    @Override
    public void close() {
        client.close();
    }
}
