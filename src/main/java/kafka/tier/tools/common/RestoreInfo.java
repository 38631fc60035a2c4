package kafka.tier.tools.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The JSON inputs and outputs of the tier partition state restore tool. An input file holds a
 * list of entries, each naming a replica's tier partition state file to restore; fields that the
 * tool does not use are ignored. The output file lists each restored entry with the
 * TierPartitionForceRestore event emitted for it.
 */
public class RestoreInfo {
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .enable(SerializationFeature.INDENT_OUTPUT);

    /** What the comparator was asked to validate for a partition. */
    public static class ComparatorInputInfo {
        public Boolean freezeMergedLogStartOffset;

        @Override
        public String toString() {
            return "ComparatorInputInfo(freezeMergedLogStartOffset=" + freezeMergedLogStartOffset + ")";
        }
    }

    /** The state file that the comparator chose, and whether it passed validation. */
    public record Choice(Path path, boolean validationSuccess) {
    }

    /** An entry written by the comparator and reviewed by an administrator. */
    public record RestoreComparatorInput(ComparatorInputInfo input, Choice choice) {
        public static List<RestoreComparatorInput> readJsonFromFile(Path path) throws IOException {
            return MAPPER.readValue(path.toFile(), new TypeReference<List<RestoreComparatorInput>>() { });
        }
    }

    /** How the restore event fences the partition. */
    public record FenceEventInfo(Boolean freezeMergedLogStartOffset) {
    }

    /** An entry written by hand: the state file and the fence event info. */
    public record RestoreRawInput(Path path, FenceEventInfo fenceEventInfo) {
        public static List<RestoreRawInput> readJsonFromFile(Path path) throws IOException {
            return MAPPER.readValue(path.toFile(), new TypeReference<List<RestoreRawInput>>() { });
        }
    }

    public record RestoreComparatorOutput(RestoreComparatorInput input, String restoreEvent) {
        public static void writeJsonToFile(List<RestoreComparatorOutput> outputs, FileOutputStream out) throws IOException {
            MAPPER.writeValue(out, outputs);
        }
    }

    public record RestoreRawOutput(RestoreRawInput input, String restoreEvent) {
        public static void writeJsonToFile(List<RestoreRawOutput> outputs, FileOutputStream out) throws IOException {
            MAPPER.writeValue(out, outputs);
        }
    }
}
